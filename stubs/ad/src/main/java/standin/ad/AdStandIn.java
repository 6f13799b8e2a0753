// Stand-in for Active Directory (not a real one): an in-memory LDAP directory for the app's LDAP jobs.
package standin.ad;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

/**
 * The domain example.com of ad.ldif, served over LDAP at 127.0.0.1:389 by UnboundID's in-memory
 * directory server, with what Active Directory does for the app's queries: a simple bind with
 * user@domain (the user's userPrincipalName), searches only after a bind, a text SID
 * (S-1-5-21-...) matched against the binary objectSid, and objectCategory=group / person taken
 * as the category's schema DN.
 */
public final class AdStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 389;
    public static final String DOMAIN = "example.com";
    public static final String BASE = "DC=example,DC=com";

    private final InMemoryDirectoryServer server;

    private AdStandIn(InMemoryDirectoryServer server) {
        this.server = server;
    }

    /** Loads ad.ldif and listens on 127.0.0.1:389. */
    public static AdStandIn start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                java.net.InetAddress.getByName(HOST), PORT, null));
        try (InputStream schema = AdStandIn.class.getResourceAsStream("/ad-schema.ldif")) {
            config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(schema)));
        }
        config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH);
        AdInterceptor interceptor = new AdInterceptor();
        config.addInMemoryOperationInterceptor(interceptor);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        interceptor.server = server;
        try (InputStream ldif = AdStandIn.class.getResourceAsStream("/ad.ldif")) {
            server.importFromLDIF(true, new LDIFReader(ldif));
        }
        server.startListening();
        return new AdStandIn(server);
    }

    /** The directory, to add or delete entries while it runs. */
    public InMemoryDirectoryServer directory() {
        return server;
    }

    /** Closes the listener and its connections. */
    public void stop() {
        server.shutDown(true);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Active Directory stand-in for domain " + DOMAIN + " listening on ldap://"
                + HOST + ":" + PORT + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    /** The binary form of a text SID, e.g. S-1-5-21-1-2-3-513. */
    public static byte[] sid(String text) {
        String[] parts = text.split("-");
        int count = parts.length - 3;
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * count);
        b.put((byte) Integer.parseInt(parts[1]));
        b.put((byte) count);
        long authority = Long.parseLong(parts[2]);
        for (int i = 5; i >= 0; i--) {
            b.put((byte) (authority >>> (8 * i)));
        }
        b.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 3; i < parts.length; i++) {
            b.putInt((int) Long.parseLong(parts[i]));
        }
        return b.array();
    }

    /** Does what AD does with binds and filters before the directory sees them. */
    static final class AdInterceptor extends InMemoryOperationInterceptor {

        volatile InMemoryDirectoryServer server;

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            String name = bind.getBindDN();
            // Only userPrincipalName is searched for a name with "@". Active Directory also
            // accepts sAMAccountName@domain for a user without a userPrincipalName; here such a
            // name finds no entry and the bind goes on unchanged.
            if (name.contains("@") && !DN.isValidDN(name)) {
                SearchResultEntry user = server.searchForEntry(BASE, SearchScope.SUB,
                        Filter.createEqualityFilter("userPrincipalName", name));
                if (user != null) {
                    request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue(),
                            bind.getControls()));
                }
            }
        }

        @Override
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
            Filter filter = request.getRequest().getFilter();
            Filter adFilter = adFilter(filter);
            if (!adFilter.equals(filter)) {
                SearchRequest search = request.getRequest().duplicate();
                search.setFilter(adFilter);
                request.setRequest(search);
            }
        }

        /**
         * The rewrite descends only into AND filters, so an objectSid or objectCategory equality
         * inside an OR or NOT filter reaches the directory unchanged. Active Directory resolves
         * both forms anywhere in a filter.
         */
        private static Filter adFilter(Filter filter) {
            switch (filter.getFilterType()) {
            case Filter.FILTER_TYPE_AND:
                List<Filter> parts = new ArrayList<Filter>();
                for (Filter part : filter.getComponents()) {
                    parts.add(adFilter(part));
                }
                return Filter.createANDFilter(parts);
            case Filter.FILTER_TYPE_EQUALITY:
                String attribute = filter.getAttributeName();
                String value = filter.getAssertionValue();
                if (attribute.equalsIgnoreCase("objectSid") && value.startsWith("S-")) {
                    return Filter.createEqualityFilter(attribute, sid(value));
                }
                if (attribute.equalsIgnoreCase("objectCategory") && !value.contains("=")) {
                    return Filter.createEqualityFilter(attribute,
                            "CN=" + value + ",CN=Schema,CN=Configuration," + BASE);
                }
                return filter;
            default:
                return filter;
            }
        }
    }
}
