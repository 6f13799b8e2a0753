/*
 * Manages LDAP profiles over REST under the ldap path: it lists stored profiles with a live
 * reachability status, adds a profile from a JSON body, deletes one by name and checks whether an
 * unsaved profile is reachable. The add and status handlers share one flow: parse the body with
 * the inherited parse helper, run validateFields to require exactly the five profile keys, copy
 * the values into an LdapDTO and hand it to the LdapProfileService obtained from the controller.
 * Bad input and service failures come back as HTTP 400 with a JSON error body, and add outcomes
 * and delete failures are also recorded through EventLogUtils under the configuration area.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.LdapProfileService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.LdapDTO;
import com.hp.lyncqos.ui.rs.customexceptions.MissingArgumentException;
import com.hp.sdn.rs.misc.ControllerResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("ldap")
public class LdapResource extends ControllerResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(LdapResource.class);

    /**
     * These keys serve both as the accepted request fields in validateFields and as the response
     * fields, so renaming one changes both the input and the output format.
     */
    private static final String LDAP_PROFILES = "ldapprofiles";
    private static final String LDAP_PROFILE_KEY = "profileName";
    private static final String LDAP_USERNAME_KEY = "username";
    private static final String LDAP_PASSWORD_KEY = "password";
    private static final String LDAP_IP_ADDRESS_KEY = "ipAddress";
    private static final String LDAP_DOMAIN_KEY = "domain";
    private static final String LDAP_PROFILE_STATUS_KEY = "profileStatus";
    private static final String REACHABLE = "Reachable";
    private static final String UNREACHABLE = "Unreachable";

    /**
     * Builds one JSON object per stored profile under "ldapprofiles". The reachability is computed
     * fresh for each profile during the request rather than read from storage.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllLDAPProfiles() throws Exception {
        LOGGER.info("REST API: Get LDAP Profiles");
        String ldapProfileStatus = UNREACHABLE;
        try {
            LdapProfileService service = get(LdapProfileService.class);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode root = mapper.createObjectNode();
            ArrayNode nodes = mapper.createArrayNode();
            List<LdapDTO> list = service.getLDAPProfiles();
            // A null list yields 200 with no body at all, while an empty list yields
            // {"ldapprofiles":[]}.
            if (list == null) {
                return ok().build();
            }
            for (int i = 0; i < list.size(); i++) {
                LdapDTO entry = list.get(i);
                ObjectNode node = mapper.createObjectNode();

                node.put(LDAP_PROFILE_KEY, entry.getProfileName());
                node.put(LDAP_USERNAME_KEY, entry.getUsername());
                // The password key is always written as an empty string, so stored passwords are
                // not returned in this listing.
                node.put(LDAP_PASSWORD_KEY, "");
                node.put(LDAP_IP_ADDRESS_KEY, entry.getIpAddress());
                node.put(LDAP_DOMAIN_KEY, entry.getDomain());
                // One reachability check is made per profile, in list order, and each result
                // overwrites the shared status variable before it is written.
                ldapProfileStatus = service.isLDAPReachable(entry) ? REACHABLE : UNREACHABLE;
                node.put(LDAP_PROFILE_STATUS_KEY, ldapProfileStatus);
                nodes.add(node);
            }

            root.put(LDAP_PROFILES, nodes);
            return ok(root.toString()).build();
        } catch (Exception ex) {
            LOGGER.error("Config: Get LDAP Profiles exception: {}", ex.getMessage());
            throw ex;
        }

    }

    /**
     * The profile is read from the request body string. Validation errors and service failures
     * return 400, while failures while fetching the service or parsing propagate.
     */
    @PUT
    @Path("{ldapprofile}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addLDAPProfile(String ldapprofile) throws Exception {
        LOGGER.info("REST API: Adding new LDAP Profile");
        // These start empty so the failure event in the outer catch can still format a name when
        // an error occurs before the body is read, giving "LDAP Profile [] add failed.".
        String profileName = "";
        String username = "";
        String password = "";
        String ipAddress = "";
        String domain = "";
        try {
            LdapProfileService service = get(LdapProfileService.class);
            ObjectMapper mapper = new ObjectMapper();
            List<String> fields = new ArrayList<>();
            JsonNode ldapprofileJson;
            ldapprofileJson = parse(mapper, ldapprofile, "LDAP Profile");
            try {
                // Validate Fields
                fields.addAll(Arrays.asList(LDAP_PROFILE_KEY, LDAP_USERNAME_KEY, LDAP_PASSWORD_KEY, LDAP_IP_ADDRESS_KEY,
                        LDAP_DOMAIN_KEY));
                // Both an unknown key and a missing key end the request here with 400 and the
                // exception text in the error body. No event log entry is written for these.
                validateFields(fields, ldapprofileJson);
            } catch (MissingArgumentException ex) {
                LOGGER.error("Add LDAP Profile exception: {}", ex.getMessage());
                return ok("{ \"error\": \"Could not add LDAP Profile. " + ex.getMessage() + "\"}").status(400).build();
            } catch (IllegalArgumentException ex) {
                LOGGER.error("Add LDAP Profile exception: {}", ex.getMessage());
                return ok("{ \"error\": \"Could not add LDAP Profile. " + ex.getMessage() + "\"}").status(400).build();
            }
            // Get values from Json
            profileName = ldapprofileJson.get(LDAP_PROFILE_KEY).asText();
            username = ldapprofileJson.get(LDAP_USERNAME_KEY).asText();
            password = ldapprofileJson.get(LDAP_PASSWORD_KEY).asText();
            ipAddress = ldapprofileJson.get(LDAP_IP_ADDRESS_KEY).asText();
            domain = ldapprofileJson.get(LDAP_DOMAIN_KEY).asText();
            // Create DTO and pass to add.
            LdapDTO ldapProfile = new LdapDTO();
            ldapProfile.setProfileName(profileName);
            ldapProfile.setUsername(username);
            ldapProfile.setPassword(password);
            ldapProfile.setIpAddress(ipAddress);
            ldapProfile.setDomain(domain);
            try {
                // A service failure is reported as 400 and recorded as an error event. Only when
                // no exception occurs is the success event below written.
                service.addLDAPProfile(ldapProfile);
            } catch (Exception ex) {
                LOGGER.error("Add LDAP Profile exception: {}", ex.getMessage());
                EventLogUtils.logErrorEvent(String.format("LDAP Profile [%s] add failed.", profileName), EventLogArea.CONFIGURATION);
                return ok("{ \"error\": \"Could not add LDAP Profile. " + ex.getMessage() + "\"}").status(400).build();
            }
            EventLogUtils.logInfoEvent(String.format("LDAP Profile [%s] added successfully.", profileName), EventLogArea.CONFIGURATION);
            return ok().build();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
            LOGGER.error("Config: Add LDAP Profile exception: {}", ex.getMessage());
            EventLogUtils.logErrorEvent(String.format("LDAP Profile [%s] add failed.", profileName), EventLogArea.CONFIGURATION);
            throw ex;
        }
    }


    /**
     * Any exception from fetching the service or deleting is turned into 400 with an error event.
     * Success returns an empty 200 and writes no event.
     */
    @DELETE
    @Path("{profilename}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteLDAPProfile(@PathParam("profilename") String profileName) {
        LOGGER.info("REST API: Delete LDAP Profile ");
        try {
            LdapProfileService service = get(LdapProfileService.class);
            service.deleteLDAPProfile(profileName);
        } catch (Exception ex) {
            log.error("Delete LDAP Profile exception: {}", ex.getMessage());
            EventLogUtils.logErrorEvent(String.format("LDAP Profile [%s] delete failed.", profileName), EventLogArea.CONFIGURATION);
            return ok("{ \"error\": \"Could not Delete LDAP Profile. " + ex.getMessage() + "\"}").status(400).build();
        }
        return ok().build();
    }

    /**
     * Applies the same validation as the add handler, but only tests reachability of the supplied
     * values and stores nothing. The response is {"profileStatus":"Reachable"} or "Unreachable".
     */
    @GET
    @Path("status/{ldapprofile}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLDAPProfileStatus(String ldapprofile) throws Exception {
        LOGGER.info("REST API: Get LDAP Profile Status");
        try {
            LdapProfileService service = get(LdapProfileService.class);
            ObjectMapper mapper = new ObjectMapper();
            List<String> fields = new ArrayList<>();
            boolean ldapServerReachable = false;
            JsonNode ldapprofileJson;

            ldapprofileJson = parse(mapper, ldapprofile, "LDAP Profile");
            try {
                fields.addAll(Arrays.asList(LDAP_PROFILE_KEY, LDAP_USERNAME_KEY, LDAP_PASSWORD_KEY, LDAP_IP_ADDRESS_KEY,
                        LDAP_DOMAIN_KEY));
                validateFields(fields, ldapprofileJson);
            } catch (MissingArgumentException ex) {
                LOGGER.error("Get LDAP Profile Status exception: {}", ex.getMessage());
                return ok("{ \"error\": \"Could not get LDAP Profile Status . " + ex.getMessage() + "\"}").status(400).build();
            } catch (IllegalArgumentException ex) {
                LOGGER.error("Get LDAP Profile Status exception: {}", ex.getMessage());
                return ok("{ \"error\": \"Could not get LDAP Profile Status . " + ex.getMessage() + "\"}").status(400).build();
            }

            String profileName = ldapprofileJson.get(LDAP_PROFILE_KEY).asText();
            String username = ldapprofileJson.get(LDAP_USERNAME_KEY).asText();
            String password = ldapprofileJson.get(LDAP_PASSWORD_KEY).asText();
            String ipAddress = ldapprofileJson.get(LDAP_IP_ADDRESS_KEY).asText();
            String domain = ldapprofileJson.get(LDAP_DOMAIN_KEY).asText();
            // Create DTO and pass to Reachable For Test.
            LdapDTO ldapProfile = new LdapDTO();
            ldapProfile.setProfileName(profileName);
            ldapProfile.setUsername(username);
            ldapProfile.setPassword(password);
            ldapProfile.setIpAddress(ipAddress);
            ldapProfile.setDomain(domain);
            ObjectMapper mp = new ObjectMapper();
            ObjectNode rt = mp.createObjectNode();
            try {
                // An exception thrown by the check becomes 400, which is distinct from an
                // unreachable result returned as 200.
                ldapServerReachable = service.isLDAPReachable(ldapProfile);
                if (ldapServerReachable) {
                    rt.put(LDAP_PROFILE_STATUS_KEY, REACHABLE);
                }
                else {
                    rt.put(LDAP_PROFILE_STATUS_KEY, UNREACHABLE);
                }
                return ok(rt.toString()).build();
            } catch (Exception ex) {
                LOGGER.error("Get LDAP Profile Status exception: {}", ex.getMessage());
                return ok("{ \"error\": \"Could not get LDAP Profile Status . " + ex.getMessage() + "\"}").status(400).build();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
            LOGGER.error("Config: Get LDAP Profile Status exception: {}", ex.getMessage());
            throw ex;
        }
    }

    /**
     * This method validates LDAP parameters.
     */
    private void validateFields(List<String> fieldsToCheck, JsonNode toValidate) throws MissingArgumentException, IllegalArgumentException {
        // Walks the JSON object's own keys and removes each one from the caller's list. The list
        // is therefore consumed, and each handler builds a fresh list per call.
        Iterator<String> fields = toValidate.fieldNames();
        while (fields.hasNext()) {
            String field = fields.next();
            // The first unknown key stops validation immediately, so a body with both an extra key
            // and a missing key reports only the extra one, for example "Parameter port is
            // invalid".
            if (!fieldsToCheck.contains(field)) {
                throw new IllegalArgumentException("Parameter " + field + " is invalid");
            }
            fieldsToCheck.remove(field);
        }
        // Whatever remains in the list was never seen in the body. With only profileName, username
        // and ipAddress sent, the list holds password and domain, and the loop builds "Parameter
        // Missing password,domain,".
        if (!fieldsToCheck.isEmpty()) {
            String tmpMsg = "Parameter Missing ";
            for (String missingFields : fieldsToCheck) {
                tmpMsg += messageDetail(missingFields) + ",";
            }
            // Cuts the trailing comma, turning the example into "Parameter Missing
            // password,domain".
            tmpMsg = tmpMsg.substring(0, tmpMsg.lastIndexOf(","));
            throw new MissingArgumentException(tmpMsg);
        }


    }

    /**
     * Returns each of the five known keys unchanged for the missing-field message. Any other name
     * yields "Incorrect field".
     */
    private String messageDetail(String missingField) {
        switch (missingField) {
            case LDAP_PROFILE_KEY:
                return LDAP_PROFILE_KEY;
            case LDAP_USERNAME_KEY:
                return LDAP_USERNAME_KEY;
            case LDAP_PASSWORD_KEY:
                return LDAP_PASSWORD_KEY;
            case LDAP_IP_ADDRESS_KEY:
                return LDAP_IP_ADDRESS_KEY;
            case LDAP_DOMAIN_KEY:
                return LDAP_DOMAIN_KEY;
            default:
                return "Incorrect field";
        }
    }
}
