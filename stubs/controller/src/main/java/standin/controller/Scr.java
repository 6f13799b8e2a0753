// Part of the stand-in for the SDN controller (not the real one): does what Felix SCR does for the
// app's components, read from the OSGI-INF descriptors that maven-scr-plugin writes.
package standin.controller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates each component, binds its references to every provider of their interface (host
 * services and other components' services), passes its properties to activate, activates in
 * dependency order and deactivates in the reverse order.
 */
public class Scr {

    private static final Logger LOG = LoggerFactory.getLogger(Scr.class);

    /** One reference of a component, as its descriptor declares it. */
    static final class Ref {
        String name;
        String iface;
        String cardinality;
        String bind;
        String unbind;

        boolean mandatory() {
            return cardinality.startsWith("1");
        }

        boolean multiple() {
            return cardinality.endsWith("n");
        }
    }

    /** One component, as its descriptor declares it. */
    static final class Component {
        String name;
        String implementation;
        String activate = "activate";
        String deactivate = "deactivate";
        final List<String> provides = new ArrayList<>();
        final List<Ref> refs = new ArrayList<>();
        final Map<String, Object> properties = new LinkedHashMap<>();
        final List<Map.Entry<Ref, Object>> bound = new ArrayList<>();
        Object instance;
    }

    private final ClassLoader loader;
    private final Map<String, List<Object>> providers = new HashMap<>();
    private final List<Component> pending = new ArrayList<>();
    private final List<Component> active = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();

    public Scr(ClassLoader loader, Map<Class<?>, Object> hostServices) {
        this.loader = loader;
        for (Map.Entry<Class<?>, Object> e : hostServices.entrySet()) {
            providersOf(e.getKey().getName()).add(e.getValue());
        }
    }

    /** Reads every OSGI-INF/*.xml component descriptor on the class path. */
    public void load() throws Exception {
        // Descriptors are found by scanning every OSGI-INF folder on the class path, whereas SCR
        // reads only the descriptor files that a bundle's Service-Component manifest header names.
        Enumeration<URL> dirs = loader.getResources("OSGI-INF");
        while (dirs.hasMoreElements()) {
            for (InputStream in : descriptors(dirs.nextElement())) {
                try (InputStream xml = in) {
                    pending.add(parse(xml));
                }
            }
        }
        LOG.info("{} components found", pending.size());
    }

    private static List<InputStream> descriptors(URL dir) throws IOException, URISyntaxException {
        List<InputStream> result = new ArrayList<>();
        if ("jar".equals(dir.getProtocol())) {
            JarFile jar = ((JarURLConnection) dir.openConnection()).getJarFile();
            for (JarEntry entry : Collections.list(jar.entries())) {
                // Only the descriptors at the top of OSGI-INF, as for a directory (not metatype/).
                if (entry.getName().startsWith("OSGI-INF/") && entry.getName().indexOf('/', 9) < 0
                        && entry.getName().endsWith(".xml")) {
                    result.add(jar.getInputStream(entry));
                }
            }
        } else {
            File[] files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".xml"));
            for (File f : files == null ? new File[0] : files) {
                result.add(f.toURI().toURL().openStream());
            }
        }
        return result;
    }

    private static Component parse(InputStream xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        Document doc = factory.newDocumentBuilder().parse(xml);
        Element root = doc.getDocumentElement();
        Component c = new Component();
        c.name = root.getAttribute("name");
        if (root.hasAttribute("activate")) {
            c.activate = root.getAttribute("activate");
        }
        if (root.hasAttribute("deactivate")) {
            c.deactivate = root.getAttribute("deactivate");
        }
        c.implementation = ((Element) root.getElementsByTagName("implementation").item(0)).getAttribute("class");
        NodeList provides = root.getElementsByTagName("provide");
        for (int i = 0; i < provides.getLength(); i++) {
            c.provides.add(((Element) provides.item(i)).getAttribute("interface"));
        }
        NodeList refs = root.getElementsByTagName("reference");
        for (int i = 0; i < refs.getLength(); i++) {
            Element e = (Element) refs.item(i);
            Ref r = new Ref();
            r.name = e.getAttribute("name");
            r.iface = e.getAttribute("interface");
            r.cardinality = e.hasAttribute("cardinality") ? e.getAttribute("cardinality") : "1..1";
            r.bind = e.hasAttribute("bind") ? e.getAttribute("bind") : "bind" + r.name;
            r.unbind = e.hasAttribute("unbind") ? e.getAttribute("unbind") : null;
            c.refs.add(r);
        }
        NodeList props = root.getElementsByTagName("property");
        for (int i = 0; i < props.getLength(); i++) {
            Element e = (Element) props.item(i);
            c.properties.put(e.getAttribute("name"), value(e.getAttribute("type"), e.getAttribute("value")));
        }
        // Only component.name is added here, while SCR also sets component.id on every component's
        // properties.
        c.properties.put("component.name", c.name);
        return c;
    }

    private static Object value(String type, String value) {
        switch (type) {
        case "Integer":
            return Integer.valueOf(value);
        case "Long":
            return Long.valueOf(value);
        case "Boolean":
            return Boolean.valueOf(value);
        // Any other declared type, such as Double, Float, Short, Byte or Character, stays a String
        // here, whereas SCR converts it. Only the value attribute is read, so SCR's multi-valued
        // properties given in the element body are not seen.
        default:
            return value;
        }
    }

    private List<Object> providersOf(String iface) {
        return providers.computeIfAbsent(iface, k -> new ArrayList<>());
    }

    /**
     * Activates every component whose mandatory references can be satisfied, each after the
     * components that provide them. Returns the names of those that could not be activated
     * or whose activation failed.
     */
    public List<String> activateAll() throws Exception {
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Component c : new ArrayList<>(pending)) {
                if (satisfied(c)) {
                    pending.remove(c);
                    progress = true;
                    try {
                        // Every satisfied component is activated at once here, whereas SCR delays
                        // a component that provides a service until that service is first
                        // requested, unless the component is marked immediate.
                        activate(c);
                    } catch (Exception e) {
                        LOG.error("activating {} failed", c.name, e);
                        failed.add(c.name);
                    }
                }
            }
        }
        List<String> left = new ArrayList<>(failed);
        for (Component c : pending) {
            left.add(c.name);
        }
        return left;
    }

    private boolean satisfied(Component c) {
        for (Ref r : c.refs) {
            if (r.mandatory() && providersOf(r.iface).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void activate(Component c) throws Exception {
        c.instance = loader.loadClass(c.implementation).getDeclaredConstructor().newInstance();
        for (Ref r : c.refs) {
            List<Object> found = providersOf(r.iface);
            // The first provider in registration order is taken for a unary reference, with host
            // services ahead of components, whereas SCR picks the provider with the highest
            // service.ranking.
            for (Object service : r.multiple() ? found : found.subList(0, Math.min(1, found.size()))) {
                bind(c, r, service);
            }
        }
        Method m = method(c.instance.getClass(), c.activate, true);
        if (m != null) {
            invoke(m, c.instance, c.properties);
        }
        active.add(c);
        LOG.info("component active: {}", c.name);
        for (String iface : c.provides) {
            providersOf(iface).add(c.instance);
            // Dynamic references of active components learn of the new service, as under SCR.
            for (Component other : active) {
                for (Ref r : other.refs) {
                    // Every reference is treated as dynamic, because parse never reads the policy
                    // attribute. Under SCR, a static reference of an active component is not bound
                    // to a new service: a reluctant one ignores it and a greedy one reactivates
                    // the component.
                    if (other != c && r.iface.equals(iface)
                            && (r.multiple() || providersOf(iface).size() == 1)) {
                        bind(other, r, c.instance);
                    }
                }
            }
        }
    }

    private void bind(Component c, Ref r, Object service) throws Exception {
        if (!call(c, r.bind, service)) {
            throw new IllegalStateException("no bind method " + r.bind + " in " + c.implementation);
        }
        c.bound.add(new AbstractMap.SimpleEntry<Ref, Object>(r, service));
    }

    /** Calls the component's bind or unbind method of that name for the service; false if none. */
    private static boolean call(Component c, String name, Object service) throws Exception {
        for (Class<?> k = c.instance.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // SCR passes the service alone, or the service and its properties.
                if (m.getName().equals(name) && m.getParameterCount() >= 1
                        && m.getParameterTypes()[0].isInstance(service)) {
                    m.setAccessible(true);
                    if (m.getParameterCount() == 1) {
                        invoke(m, c.instance, service);
                    } else {
                        // An empty map is passed, whereas SCR passes the service's registration
                        // properties.
                        invoke(m, c.instance, service, new HashMap<String, Object>());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /** Finds the activate or deactivate method: one taking the properties map, or none. */
    private static Method method(Class<?> type, String name, boolean mapAllowed) {
        for (Class<?> k = type; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && (m.getParameterCount() == 0
                        || (mapAllowed && m.getParameterCount() == 1 && m.getParameterTypes()[0] == Map.class))) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static void invoke(Method m, Object target, Object... args) throws Exception {
        try {
            if (m.getParameterCount() == 0) {
                m.invoke(target);
            } else {
                m.invoke(target, args);
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    /** The active component of the given implementation class, or null. */
    public Object component(String implementation) {
        for (Component c : active) {
            if (c.implementation.equals(implementation)) {
                return c.instance;
            }
        }
        return null;
    }

    /**
     * Deactivates every active component, the last activated first, and then unbinds its
     * references, as SCR does (so what its bind methods registered elsewhere goes too).
     */
    public void deactivateAll() {
        for (int i = active.size() - 1; i >= 0; i--) {
            Component c = active.get(i);
            Method m = method(c.instance.getClass(), c.deactivate, false);
            try {
                if (m != null) {
                    invoke(m, c.instance);
                }
            } catch (Exception e) {
                LOG.warn("deactivating {} failed: {}", c.name, e.toString());
            }
            for (int j = c.bound.size() - 1; j >= 0; j--) {
                Map.Entry<Ref, Object> b = c.bound.get(j);
                try {
                    if (b.getKey().unbind != null) {
                        call(c, b.getKey().unbind, b.getValue());
                    }
                } catch (Exception e) {
                    LOG.warn("unbinding {} from {} failed: {}", b.getKey().name, c.name, e.toString());
                }
            }
        }
        active.clear();
    }
}
