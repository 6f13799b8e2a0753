/*
 * Exposes REST endpoints under "subnetlist" to list, add, update and delete locations through
 * LocationBWQosService. Each location is a named group of one to eight subnets with a bandwidth
 * template name and DSCP and VLAN PCP values for audio, video and application sharing. Add and
 * update bodies are JSON arrays, and each element goes through the same steps in order:
 * validateFields checks its keys, getSubnetFromJson turns it into a SubnetListDTO, the count and
 * value ranges are checked, the overlap check runs against stored subnets, and then the service
 * stores it and event log entries are written. GET responses are built by serializeSubnetList,
 * serializeSubnets, serializeSubnet and serializeDSCP, which write exactly the keys the parsers
 * read, so a returned location element can be sent back in a PUT array. The only fields are static
 * constants; each call builds its own ObjectMapper and looks up the service with the inherited
 * get().
 */
package com.hp.lyncqos.ui.rs;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.DefaultDSCP;
import com.hp.lyncqos.model.dto.DefaultVlanPcp;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.lyncqos.ui.rs.customexceptions.MissingArgumentException;
import com.hp.lyncqos.ui.rs.customexceptions.VLSMDuplicateExcpeption;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.util.ip.Subnet;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Location Resource class. For CRUD operations of Location QOS Settings
 * Defines JAX-RS APIs for Location QOS Settings
 */
@Path("subnetlist")
public class SubnetListResource extends ControllerResource {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(SubnetListResource.class);
    /**
     * Top-level key that wraps the array of location objects in the GET response.
     */
    private static final String SUBNET_LIST = "subnetlist";
    /**
     * Top-level key that wraps the array of name objects in the /names response.
     */
    private static final String SUBNET_LISTS_NAME  = "subnetlistnames";
    /**
     * Appended to a media type's value to form the VLAN PCP key that sits beside that type's DSCP
     * key inside the "dscp" object.
     */
    private static final String VPCP  = "_pri";

    //Json field
    private static final String SUBNETS  = "subnets";
    /**
     * Key of a subnet's address: written from toShortString() and read back as text to build the
     * "address/mask" string given to Subnet.valueOf.
     */
    private static final String NET_ADDRESS  = "ipaddress";
    /**
     * Key of a subnet's prefix length: written as the mask's one-bit count and read back as an int
     * that is appended after "/".
     */
    private static final String NET_MASK = "mask";
    /**
     * Limit on stored locations. addSubnetList refuses an element once the freshly fetched count
     * is 15 or more, so at most 15 can be stored through this resource.
     */
    private static final int    MAX_SUBNET_LISTS  = 15 ;

    /**
     * Upper bound on subnets per location, enforced on both add and update together with a lower
     * bound of one.
     */
    private static final int    MAX_SUBNETS  = 8 ;
    private static final String DSCP = "dscp";
    /**
     * The "name" key. It is the location's identity for the duplicate check on add, the existence
     * check on update, the lookup on delete and the self-exclusion in checkForUpdateIPOverlap.
     */
    private static final String LOCATIONNAME = "name";

    /**
     * Serves as both the JSON key and, through messageDetail, the text shown when that key is
     * missing.
     */
    private static final String bandwidthTemplateName = "bandwidthTemplateName";


    /**
     * Returns every stored location wrapped as {"subnetlist":[...]}. If the service throws, the
     * response is a 500 with an error body and nothing is serialized.
     */
    @GET
    @Produces(APPLICATION_JSON)
    public Response getSubnetList(){

        LOGGER.info("REST API: inside /getsubnets: getSubnetList() method ");

        LocationBWQosService lyncQoS;

        lyncQoS = get(LocationBWQosService.class);
        List<SubnetListDTO> subnets = null;

        try{
        subnets = lyncQoS.getAllSubnetList();

        }catch(final Exception ex){
            LOGGER.error("Get subnet list  exception: {}", ex.getMessage());
            return ok("{ \"error\": \"Could not retrieve Location.\"}").status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();

        }

        // Each element carries name, bandwidthTemplateName, subnets and dscp, which are exactly
        // the four keys getFieldsToValidate allows and requires.
        ObjectNode subnetNode  = serializeSubnetList(subnets);
        return Response.ok(subnetNode.toString()).build();
    }

    /**
     * The response is an empty 200 only when every element of the array passes all checks and is
     * stored. For each element the order is: key check, location limit, name duplicate, subnet
     * count, DSCP and PCP ranges, IP overlap, store, then event log.
     */
    @POST
    @Produces(APPLICATION_JSON)
    public Response addSubnetList(final String subnetListInfo){

        LOGGER.info("REST API: Adding Location QOS Settings ");
        final ObjectMapper mapper = new ObjectMapper();
        JsonNode subnetsJson = parse(mapper, subnetListInfo,"Subnet List configurations");
        // Jackson's iterator yields the elements of an array node, or the values of an object
        // node, so each yielded node is treated as one location.
        Iterator<JsonNode> jsonIterator = subnetsJson.iterator();

        // Each element of the body is handled as one location, in order. An error returns at once,
        // and locations already added earlier in the same request stay stored.
        while(jsonIterator.hasNext()){

            JsonNode toValidate = jsonIterator.next();
            try {
                // validateFields removes matched keys from the list it is given, so a new list is
                // built for every element instead of sharing one.
                validateFields(getFieldsToValidate(),toValidate);
            } catch (MissingArgumentException ex) {
                LOGGER.error("Add Locations QOS exception: {}", ex.getMessage());
                return ok("{ \"error\": \"Could not add Location.\""+ex.getMessage()+"\"}").status
                        (HttpURLConnection.HTTP_BAD_REQUEST)
                        .build();
            } catch(IllegalArgumentException ex){
                LOGGER.error("Add Locations  exception: {}", ex.getMessage());
                return ok("{ \"error\": \"Could not add Location.\""+ex.getMessage()+"\"}").status
                (HttpURLConnection.HTTP_BAD_REQUEST)
                .build();
            }

            // The service is looked up again for each element through the inherited get().
            LocationBWQosService lyncQoS = get(LocationBWQosService.class);

            List<SubnetListDTO> alreadyPresentSubnet = new ArrayList<>()   ;

            // If the fetch fails, alreadyPresentSubnet stays an empty list, so the limit and
            // overlap checks below see no stored locations.
            try{
                alreadyPresentSubnet = lyncQoS.getAllSubnetList();

                }catch(final Exception ex){
                    LOGGER.error("Error fetching Locations");

                }

            // The count is fetched again for every element, so locations added earlier in this
            // request count toward the limit of 15.
            if(alreadyPresentSubnet.size() >= MAX_SUBNET_LISTS){
                LOGGER.error("Location QOS settings cannot be added. Already at Max size [{}]",alreadyPresentSubnet.size());
                return ok("{ \"error\":\" Location QOS settings cannot be added, already "
                        + "at max size\"}").status
                        (HttpURLConnection.HTTP_INTERNAL_ERROR)
                        .build();
            }

            // Conversion happens only after the key check, so all four keys exist here, though
            // their values can still be off. For example, a non-numeric "mask" reads as 0 through
            // asInt().
            final SubnetListDTO subnet = getSubnetFromJson(toValidate);
            final String groupName = subnet.getName();
            // A location with the same name fails the element with a 500; changing an existing
            // location has to go through PUT.
            final SubnetListDTO group  = lyncQoS.getSubnetListByName(groupName);
            if(null != group){
                LOGGER.error("Location QOS settings  [{}] already present",groupName);
                return ok("{ \"error\": \"Location QOS settings" +
                        ""+groupName+" is already present\"}").status
                        (HttpURLConnection.HTTP_INTERNAL_ERROR)
                        .build();
            }

            // A location needs between 1 and MAX_SUBNETS (8) subnets. A missing or non-array
            // "subnets" field is parsed as an empty list and is rejected here.
            if(subnet.getSubnets().size() > MAX_SUBNETS || subnet.getSubnets().isEmpty()){
                LOGGER.error("Subnets size is invlaid: Size [{}]",subnet.getSubnets().size());
                if(subnet.getSubnets().isEmpty()){
                    return ok("{ \"error\":\"Subnets Cannot be empty\"}").status
                                (HttpURLConnection.HTTP_INTERNAL_ERROR)
                                .build();                    
                }

                return ok("{ \"error\":\" Subnets cannot exceed  "+MAX_SUBNETS+"\"}").status
                        (HttpURLConnection.HTTP_INTERNAL_ERROR)
                        .build();

            }

            // getDSCPDTOfromJson always creates one DscpDTO for each of audio, video and
            // application sharing, so this loop checks three entries per element.
            final Set<DscpDTO> dscps = subnet.getDscps();
            for(final DscpDTO dscp:dscps){

                // DSCP is a 6-bit field, so 0 to 63 are the only valid values.
                if(dscp.getDscpValue() > 63 || dscp.getDscpValue() < 0){
                    LOGGER.error("Invalid DSCP Value [{}] [{}]",dscp.getMediaType().getValue(),dscp.getDscpValue());
                    return ok("{ \"error\":\"Invalid Value for Media type "+dscp.getMediaType().getValue()+" \"}").status
                                (HttpURLConnection.HTTP_INTERNAL_ERROR)
                                .build();
                }

                // The VLAN PCP is a 3-bit 802.1p field, so 0 to 7 are the only valid values.
                if(dscp.getVlanPcp() > 7 || dscp.getVlanPcp() < 0){
                    LOGGER.error("Invalid DSCP priortiy Value [{}] [{}]",dscp.getMediaType().getValue(),dscp.getVlanPcp());
                    return ok("{ \"error\":\"Invalid Value for Media type "+dscp.getMediaType().getValue()+" \"}").status(HttpURLConnection.HTTP_INTERNAL_ERROR)
                                .build();
                }
            }
            // Runs only after the size and value checks pass, and before anything is stored, so a
            // conflict leaves storage unchanged.
            try {
                // The new subnets are compared against the subnets of every stored location. Since
                // the list was fetched for this element, it also includes locations stored earlier
                // in the same request.
                checkForIPOverlapAdd(alreadyPresentSubnet, subnet.getSubnets());
            } catch (VLSMDuplicateExcpeption ex) {
                LOGGER.error("Duplicate subnet present");
                return ok("{ \"error\": \"Could not Add Location,"+ex.getMessage()+"\"\"}")
                        .status(500).build();
            }

            try{
                // Storage is written only here. Every step before it only reads, so a rejected
                // element leaves nothing behind.
                lyncQoS.addSubnetList(subnet);

            }catch(final Exception ex){
                LOGGER.error("Add Location exception: {}", ex.getMessage());
                // The failure is recorded in the configuration event log as well as the
                // application log, and then a 500 is returned.
                EventLogUtils.logErrorEvent(String.format(
                        "Location [%s] add failed.", subnet.getName()
                ), EventLogArea.CONFIGURATION);

                return ok("{ \"error\": \"Could not add Location.\""+ex.getMessage()+"\"}").status(500).build();

            }

            /* Log Event */
            List<Subnet> subnets = subnet.getSubnets();

            // One info event per subnet is written only after a successful store. For example, a
            // location with two subnets produces two "added" events.
            Iterator<Subnet> subIterator = subnets.iterator();

            while (subIterator.hasNext()) {
                Subnet s = subIterator.next();
                EventLogUtils.logInfoEvent(String.format("Location [%s] added with subnet [%s].",
                                                         subnet.getName(), s.toString()),
                                                         EventLogArea.CONFIGURATION);

            }            
        }
        
        return ok().build()  ;
    }

    /**
     * Changes locations that already exist, found by their "name" key. Unlike add, there is no
     * location-count limit and no duplicate-name rejection; instead, a missing name returns 400.
     */
    @PUT
    @Produces(APPLICATION_JSON)
    public Response updateSubnetList(final String subnetListInfo){

        LOGGER.debug("REST API: Update Subnets");

        final ObjectMapper mapper = new ObjectMapper();
        JsonNode subnetsJson = parse(mapper, subnetListInfo,"Subnet List configurations");

        Iterator<JsonNode> jsonIterator = subnetsJson.iterator();

        // Same per-element flow as add. Earlier elements stay updated if a later one fails.
        while(jsonIterator.hasNext()){

            JsonNode toValidate = jsonIterator.next();
            try {
                // Same allowed and required keys as on add, with a fresh list from
                // getFieldsToValidate for each element.
                validateFields(getFieldsToValidate(),toValidate);
            } catch (MissingArgumentException ex) {
                LOGGER.error("Update Location  exception: {}", ex.getMessage());
                return ok("{ \"error\": \"Could not Update Subnet List.\""+ex.getMessage()+"\"}").status
                        (HttpURLConnection.HTTP_BAD_REQUEST)
                        .build();
            } catch(IllegalArgumentException ex){
                LOGGER.error("Update Location  exception: {}", ex.getMessage());
                return ok("{ \"error\": \"Could not Update Subnet List.\""+ex.getMessage()+"\"}").status
                (HttpURLConnection.HTTP_BAD_REQUEST)
                .build();
            }

            // The whole element is converted before the existence check, so a name that is not
            // stored fails only after parsing its subnets and DSCP values.
            final SubnetListDTO subnet = getSubnetFromJson(toValidate)  ;
            final LocationBWQosService lyncQoS = get(LocationBWQosService.class);

            final String groupName = subnet.getName();

            //Existence Check

            final SubnetListDTO group  = lyncQoS.getSubnetListByName(groupName);

            // The name is the lookup key, so PUT can only change an existing location. It cannot
            // rename one or create one.
            if(null == group){
                LOGGER.error("Group [{}] Not present",groupName);
                return ok("{ \"error\": \" Group"+
                        ""+groupName+" is Not present\"}").status(400).build();
            }

            // Same bound as on add: an empty list gives "Subnets Cannot be empty", and more than 8
            // subnets gives the limit message; both return 500.
            if(subnet.getSubnets().size() > MAX_SUBNETS || subnet.getSubnets().isEmpty()){
                LOGGER.error("Subnets size is invlaid: Size [{}]",subnet.getSubnets().size());
                if(subnet.getSubnets().isEmpty()){
                    return ok("{ \"error\":\"Subnets Cannot be empty\"}").status
                                    (HttpURLConnection.HTTP_INTERNAL_ERROR)
                                    .build();
                }
                return ok("{ \"error\":\" Subnets cannot exceed  "+MAX_SUBNETS+"\"}").status
                            (HttpURLConnection.HTTP_INTERNAL_ERROR)
                            .build();

            }

            final Set<DscpDTO> dscps = subnet.getDscps();
            for(final DscpDTO dscp:dscps){

                // The same 0 to 63 DSCP and 0 to 7 PCP ranges as on add.
                if(dscp.getDscpValue() > 63 || dscp.getDscpValue() < 0){
                    LOGGER.error("Invalid DSCP Value [{}] [{}]",dscp.getMediaType().getValue(),dscp.getDscpValue());
                    return ok("{ \"error\":\"Invalid Value for Media type "+dscp.getMediaType().getValue()+" \"}").status
                                (HttpURLConnection.HTTP_INTERNAL_ERROR)
                                .build();
                }

                if(dscp.getVlanPcp() > 7 || dscp.getVlanPcp() < 0){
                    LOGGER.error("Invalid DSCP priortiy Value [{}] [{}]",dscp.getMediaType().getValue(),dscp.getVlanPcp());
                    return ok("{ \"error\":\"Invalid Value for Media type "+dscp.getMediaType().getValue()+" \"}").status
                                (HttpURLConnection.HTTP_INTERNAL_ERROR)
                                .build();
                }
            }

            List<SubnetListDTO> alreadyPresentSubnet = new ArrayList<>()  ;

            // The list is fetched after validation. A failed fetch leaves it empty, which skips
            // the overlap check.
            try{
                alreadyPresentSubnet = lyncQoS.getAllSubnetList();

                }catch(final Exception ex){
                    LOGGER.error("Error fetching subnet list");

                }

            try {
                // The stored location with this name is left out of the comparison, so
                // resubmitting its current subnets unchanged does not count as an overlap.
                checkForUpdateIPOverlap(alreadyPresentSubnet, subnet);
            } catch (VLSMDuplicateExcpeption ex) {
                LOGGER.error("Duplicate subnet present");
                return ok("{ \"error\": \"Could not Add Location,"+ex.getMessage()+"\"\"}")
                        .status(500).build();
            }

            try{
                // Gets the complete DTO built from the element, including template name, subnets
                // and DSCP values, not only the changed fields.
                lyncQoS.updateSubnetList(subnet);
                

            }catch(final Exception ex){
                LOGGER.error("Update Location  exception: {}", ex.getMessage());
                EventLogUtils.logErrorEvent(String.format(
                        "Location [%s] update failed.", subnet.getName()
                ), EventLogArea.CONFIGURATION);
                return ok("{ \"error\": \"Could not Update Location.\""+ex.getMessage()+"\"}").status(500).build();

            }
            
            /* Log Event */
            List<Subnet> subnets = subnet.getSubnets();
            // One "updated" event is written per subnet in the submitted list, after the service
            // call returns.
            Iterator<Subnet> subIterator = subnets.iterator();
            
            while (subIterator.hasNext()) {
                Subnet s = subIterator.next();
                EventLogUtils.logInfoEvent(String.format("Location [%s] updated with subnet [%s].",
                                                         subnet.getName(), s.toString()),
                                                         EventLogArea.CONFIGURATION);

            }
        }

        return ok().build()  ;

    }


    @DELETE
    @Produces(APPLICATION_JSON)
    public Response deleteSubnetList(final String grpNames){

        LOGGER.debug("REST API: Delete Location QOS Settings");

        final ObjectMapper mapper = new ObjectMapper();
        JsonNode subnetsJson = parse(mapper, grpNames,"Subnet List configurations");

        // All names are collected before any delete. Deletion then stops at the first unknown name
        // or failure, and names deleted before it stay deleted.
        List<String> grpsToDelete = new ArrayList<>();

        Iterator<JsonNode> itr = subnetsJson.iterator();

        while(itr.hasNext()){

            final JsonNode grpToDelete = itr.next();
            // path() never returns null; a missing "name" key yields the text of a missing node.
            grpsToDelete.add(grpToDelete.path(LOCATIONNAME).asText());

        }
        for(String name: grpsToDelete){

            if(null == name){
                LOGGER.error("Delete Location QOS Settings - Name is null");
                return ok("{ \"error\": \"Could not Delete subnetListDTO," +
                        " Name cannot be null}").status(400).build();
            }

            final LocationBWQosService lyncQoS = get(LocationBWQosService.class);
            // Each name must match a stored location, or the request stops with a 400 naming it.
            // Names earlier in the body have already been deleted by then.
            final SubnetListDTO group  = lyncQoS.getSubnetListByName(name);
            if(null == group){
                LOGGER.error("Location QOS Settings [{}] Not present.May be a stale entry from Database",name);
                return ok("{ \"error\":\" Location QOS Settings "+name+" is Not present,"
                        + " May be a stale entry from Database\"}").status(400).build();
            }

            try{
                // The success event is written only after deleteSubnetList returns without
                // throwing.
                lyncQoS.deleteSubnetList(name);
                EventLogUtils.logInfoEvent(String.format("Location [%s] deleted successfully.",
                                                         name),
                                           EventLogArea.CONFIGURATION);
                

            }catch(final Exception ex){
                LOGGER.error("Delete Location  exception: {}", ex.getMessage());
                EventLogUtils.logErrorEvent(String.format("Location [%s] delete failed.", name),
                                            EventLogArea.CONFIGURATION);
                return ok("{ \"error\": \"Could not Delete Location.\""+ex.getMessage()+"\"}").status(500).build();

            }

        }
        

        return ok().build()  ;

    }

    @GET
    @Path("/names")
    @Produces(APPLICATION_JSON)
    public Response getSubnetListNames(){

        LOGGER.info("REST API: inside /getSubnets: getSubnetListName() method");
        LocationBWQosService lyncQoS;

        lyncQoS = get(LocationBWQosService.class);
        List<SubnetListDTO> subnets = null;

        try{
            // A service failure returns 500 before any JSON is built.
            subnets = lyncQoS.getAllSubnetList();

        }catch(final Exception ex){
            LOGGER.error("Get subnet name list  exception: {}", ex.getMessage());
            return ok("{ \"error\": \"Could not retrieve Subnet List.\"}").status(500).build();

        }

        // Guards a null result from the service. An empty result still returns 200 with an empty
        // "subnetlistnames" array.
        if(null == subnets){
            LOGGER.error("Get subnet name list  is null ");
            return ok("{ \"error\": \"Could not retrieve Subnet List.\"}").status(500).build();
        }

        final ObjectMapper mapper = new ObjectMapper();
        final ArrayNode nameArray = mapper.createArrayNode();

        if(!subnets.isEmpty()){
            for(final SubnetListDTO sub :subnets){
                final ObjectNode subnet_name_node= mapper.createObjectNode();
                // Only the name is copied. Subnets, template and DSCP values are left out of this
                // listing.
                subnet_name_node.put(LOCATIONNAME,sub.getName());
                nameArray.add(subnet_name_node);
            }

        }

        final ObjectNode name  = mapper.createObjectNode();
        name.put(SUBNET_LISTS_NAME,nameArray);

        return Response.ok(name.toString()).build();


    }

    /**
     * Returns defaults under the same "dscp" object and keys that serializeDSCP writes.
     */
    @GET
    @Path("/defaultdscp")
    @Produces(APPLICATION_JSON)
    public Response getDefaultDSCPValues(){

        LOGGER.info("REST API: inside /getsubnets: getSubnetList() method ");
        final ObjectMapper mapper = new ObjectMapper();
        ObjectNode subnets = mapper.createObjectNode();
        ObjectNode dscps = mapper.createObjectNode();
        // The three keys match the DSCP keys that serializeDSCP writes for stored locations.
        dscps.put(SessionMediaType.AUDIO.getValue(),DefaultDSCP.AUDIO);
        dscps.put(SessionMediaType.VIDEO.getValue(),DefaultDSCP.VIDEO);
        dscps.put(SessionMediaType.APPLICATION_SHARING.getValue(),DefaultDSCP.APPLICATION_SHARING);
        subnets.put(DSCP,dscps);
        return Response.ok(subnets.toString()).build();
    }

    /**
     * Uses the same "dscp" object and "_pri" key suffix that serializeDSCP writes, so a client can
     * read defaults and stored values the same way.
     */
    @GET
    @Path("/defaultpcp")
    @Produces(APPLICATION_JSON)
    public Response getDefaultPCPValues(){

        LOGGER.info("REST API: inside /getsubnets: getSubnetList() method ");
        final ObjectMapper mapper = new ObjectMapper();
        ObjectNode subnets = mapper.createObjectNode();
        ObjectNode dscps = mapper.createObjectNode();
        dscps.put(SessionMediaType.AUDIO.getValue()+VPCP,DefaultVlanPcp.AUDIO);
        dscps.put(SessionMediaType.VIDEO.getValue()+VPCP,DefaultVlanPcp.VIDEO);
        dscps.put(SessionMediaType.APPLICATION_SHARING.getValue()+VPCP,DefaultVlanPcp.APPLICATION_SHARING);
        subnets.put(DSCP,dscps);
        return Response.ok(subnets.toString()).build();
    }

    //Helper Methods//
    private ObjectNode serializeSubnetList(final List<SubnetListDTO> subnetList){
        final ObjectMapper mapper = new ObjectMapper();
        ArrayNode  subnetArray = mapper.createArrayNode();

        for(SubnetListDTO subnet : subnetList){

            final ObjectNode subnetNode = serializeSubnets(mapper, subnet);
            subnetArray.add(subnetNode);
        }

        ObjectNode subnets = mapper.createObjectNode();
        subnets.put(SUBNET_LIST,subnetArray);

        return subnets    ;

    }

    /**
     * Builds one location object with name, template name, a "subnets" array and a "dscp" object.
     * These are the four keys the parsers read back.
     */
    private ObjectNode serializeSubnets(final ObjectMapper mapper, SubnetListDTO subnets){


        final ObjectNode subnetNode = mapper.createObjectNode();
        subnetNode.put(LOCATIONNAME, subnets.getName());
        subnetNode.put(bandwidthTemplateName, subnets.getBandwidthTemplateName());

        List<Subnet> subnetList = subnets.getSubnets();
        final ArrayNode subnetArray = mapper.createArrayNode();
        for (Subnet subnet : subnetList) {
            // Subnets are written in the order the DTO returns them.
            subnetArray.add(serializeSubnet(mapper, subnet));
        }
        subnetNode.put(SUBNETS, subnetArray);

        final ObjectNode dscpNode = serializeDSCP(mapper,subnets);
        subnetNode.put(DSCP,dscpNode);

        return subnetNode   ;
    }


    private ObjectNode serializeSubnet(final ObjectMapper mapper, final Subnet subNet){

        final ObjectNode subnetNode = mapper.createObjectNode();

        subnetNode.put(NET_ADDRESS, subNet.getAddress().toShortString());
        subnetNode.put(NET_MASK, subNet.getMask().getOneBitCount());

        return subnetNode   ;

    }


    /**
     * Only audio, video and application sharing are written; other media types are skipped. Each
     * writes two keys: the type value for DSCP, and the type value plus "_pri" for VLAN PCP.
     */
    private ObjectNode serializeDSCP(final ObjectMapper mapper,final SubnetListDTO dscp){

        final ObjectNode dscpNode = mapper.createObjectNode();

        for(final SessionMediaType type: SessionMediaType.values()){
            if(type.equals(SessionMediaType.AUDIO) || type.equals(SessionMediaType.VIDEO)
                    || type.equals(SessionMediaType.APPLICATION_SHARING)){
                // Each type gets its stored DSCP value from getDscpValue(type) and its PCP from
                // getVlanPcp(type), placed under the plain key and the "_pri" key.
                dscpNode.put(type.getValue(), dscp.getDscpValue(type));
                dscpNode.put(type.getValue() + VPCP, dscp.getVlanPcp(type));
            }



        }

        return dscpNode   ;

    }

    //Json to DTO
    private SubnetListDTO getSubnetFromJson(final JsonNode subnetJson){

        // path() never returns null, so a missing key yields a missing node instead of a
        // NullPointerException. The callers run validateFields first, so all four keys are
        // present.
        final String name = subnetJson.path(LOCATIONNAME).asText();
        final String tempName = subnetJson.path(bandwidthTemplateName).asText();
        final JsonNode subnetListNode = subnetJson.path(SUBNETS);
        // A "subnets" value that is not an array becomes an empty list, which the add and update
        // count checks then reject.
        List<Subnet> subnets  = getSubnetListsFromJson(subnetListNode);

        final JsonNode dscpNode = subnetJson.path(DSCP);
        final Set<DscpDTO> dscps = getDSCPDTOfromJson(dscpNode);

        // Packs name, template name, subnet list and DSCP set into one DTO, which is passed whole
        // to the service on add and update.
        final SubnetListDTO locationQOSSettings = new SubnetListDTO(name,tempName,subnets,dscps);
        
        return locationQOSSettings;
    }


    private List<Subnet> getSubnetListsFromJson(JsonNode subnetListNode){

        List<Subnet> subnets = new ArrayList<>();
        if(!subnetListNode.isMissingNode() && subnetListNode.isArray()){

            // Elements are read in array order, so the stored subnet order follows the request
            // body.
            Iterator<JsonNode> subnetNodeArray= subnetListNode.elements();

            while(subnetNodeArray.hasNext()){
                JsonNode subnetNode = subnetNodeArray.next();

                if(!subnetNode.isMissingNode()){
                    final String ipAdd_txt = subnetNode.path(NET_ADDRESS).asText();
                    final int mask = subnetNode.path(NET_MASK).asInt();
                    // Any exception Subnet.valueOf throws on bad text is not caught here and
                    // propagates out of getSubnetFromJson to the calling endpoint.
                    final Subnet subnet = Subnet.valueOf(ipAdd_txt+ "/" + mask);
                    subnets.add(subnet);

                }

            }
        }
        
        return subnets  ;

    }


    /**
     * Reads the keys that serializeDSCP writes. A missing key reads as 0 through asInt(), which
     * passes the range checks. DscpDTOs are kept in a HashSet.
     */
    private Set<DscpDTO> getDSCPDTOfromJson(final JsonNode dscpNode){

        Set<DscpDTO> dscpSet = new HashSet<>();

        for(final SessionMediaType type: SessionMediaType.values()){
            if(type.equals(SessionMediaType.AUDIO) || type.equals(SessionMediaType.VIDEO)
                    || type.equals(SessionMediaType.APPLICATION_SHARING)){
                // The DSCP value is read from the media type's value key. For example, the audio
                // entry uses the audio type's value as key and that value plus "_pri" for its
                // priority.
                final int value  = dscpNode.path(type.getValue()).asInt();
                final int priority = dscpNode.path(type.getValue() + VPCP).asInt();

                // Exactly three entries are built: audio, video and application sharing. Any other
                // media type in SessionMediaType is skipped.
                final DscpDTO dscp = new DscpDTO(type,value,priority);
                dscpSet.add(dscp);
            }


        }

        return dscpSet  ;


    }

    /**
     * Lists the four keys that a location element must contain and may contain, no more and no
     * fewer.
     */
    private List<String> getFieldsToValidate(){
        // Copied into an ArrayList because validateFields removes entries, and the fixed-size list
        // from Arrays.asList would throw on remove().
        List<String> fields =new ArrayList<String>();
        fields.addAll(Arrays.asList(LOCATIONNAME,bandwidthTemplateName, DSCP, SUBNETS));
        return fields;
    }
    
    /**
     * Fails fast on any key outside the allowed set, then reports every allowed key that never
     * appeared. fieldsToCheck is consumed by remove(), so callers must pass a fresh mutable list
     * each time. If "dscp" and "subnets" are both absent, the message is "Parameter Missing
     * dscp,subnets".
     */
    private void validateFields(List<String> fieldsToCheck,
                                       JsonNode toValidate) throws MissingArgumentException,
                                                                IllegalArgumentException{

        // Walks the keys actually present in the element, in the order Jackson keeps them.
        Iterator<String> fields = toValidate.fieldNames();
        
        while(fields.hasNext()){
            String field = fields.next();
            if(!fieldsToCheck.contains(field)){
                // An unknown key fails the element at once, before the check for missing keys
                // runs. For example, a stray "vlan" key gives "Parameter vlan is invalid".
                throw new IllegalArgumentException("Parameter "+field+" is invalid");
            }

            // After the loop, the list holds only the allowed keys that never appeared in the
            // element.
            fieldsToCheck.remove(field);
        }

        if(!fieldsToCheck.isEmpty() && !fieldsToCheck.isEmpty()){
            String tmpMsg = "Parameter Missing ";
            // Missing keys are listed in the order getFieldsToValidate adds them, with the name
            // key shown as "LocationName".
            for(String missingField:fieldsToCheck){
                tmpMsg = tmpMsg + messageDetail(missingField) + ",";
            }

            // Strips the trailing comma left by the loop above.
            tmpMsg= tmpMsg.substring(0, tmpMsg.lastIndexOf(",")); 
            throw new MissingArgumentException(tmpMsg);

        }

    }
    
    /**
     * Maps a JSON key to the name shown in error text; only the location name key is renamed.
     */
    private String messageDetail(String missingField){
        // Three of the four keys map to themselves. Any key outside the allowed four gives
        // "Incorrect field", although validateFields only passes allowed keys.
        switch(missingField){
        case(LOCATIONNAME):
            return "LocationName";
        case(bandwidthTemplateName):
            return bandwidthTemplateName;
        case(DSCP):
            return DSCP;
        case(SUBNETS):
            return SUBNETS;
            
        default:
            return "Incorrect field";   
        }
    }

    /**
     * Used on update. Subnets of the list with the same name are left out, so a location does not
     * clash with its own current subnets when they are replaced.
     */
    private void checkForUpdateIPOverlap
(final List<SubnetListDTO> subnetLists,final SubnetListDTO toCheck) throws VLSMDuplicateExcpeption{
        
        // With no stored lists there is nothing to overlap with.
        if(subnetLists.isEmpty()){
            return;
        }
        
        // Gathers the subnets of every other stored location into one flat list before the
        // pairwise check.
        List<Subnet> subnetsPresent = new ArrayList<>();
        for(SubnetListDTO subnetlist:subnetLists){

            // The names are matched with exact equals, so a location whose name differs only in
            // letter case still takes part in the comparison.
            if(subnetlist.getName().equals(toCheck.getName())){
                continue;
            }

            subnetsPresent.addAll(subnetlist.getSubnets());

        }

        checkForIPOverlap(subnetsPresent, toCheck.getSubnets());

    }

    /**
     * Used on add. Every stored list takes part, since a new name has no subnets stored yet.
     */
    private void checkForIPOverlapAdd(final List<SubnetListDTO> subnetLists, 
                                   final List<Subnet> toCheck) throws VLSMDuplicateExcpeption{
        
        if(subnetLists.isEmpty()){
            return;
        }
        
        // Flattens every stored location's subnets into one list, so the new subnets are compared
        // against all of them.
        List<Subnet> subnetsPresent = new ArrayList<>();
        for(SubnetListDTO subnetlist:subnetLists){

            subnetsPresent.addAll(subnetlist.getSubnets());

        }

        // Any overlap surfaces as VLSMDuplicateExcpeption, which addSubnetList turns into a 500
        // response.
        checkForIPOverlap(subnetsPresent, toCheck);

    }

    /**
     * Compares every new subnet against every stored one, which takes n times m checks. It throws
     * on the first conflicting pair, giving the stored subnet first and the new subnet second.
     */
    private void checkForIPOverlap(List<Subnet> subnetsPresent, 
                                   List<Subnet> toCheck)
                                                  throws VLSMDuplicateExcpeption{
        
        for(Subnet subnetToCheck:toCheck){

            for(Subnet subnet:subnetsPresent){
                
                // The containment test runs in both directions, so a stored subnet that encloses
                // the new one and a new subnet that encloses a stored one are both rejected,
                // whichever is the larger.
                if(subnet.contains(subnetToCheck.getEquivalentIpRange())||
                                subnetToCheck.contains(subnet.getEquivalentIpRange())){
                    throw new VLSMDuplicateExcpeption(subnet.toString(),
                                                      subnetToCheck.toString());    
                }
               
            }

        }

    }
    
}
