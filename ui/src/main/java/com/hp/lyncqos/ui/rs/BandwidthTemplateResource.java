/*
 * Serves bandwidth templates over REST under the bandwidthtemplates path. GET lists full templates
 * or only their names, PUT adds one, POST updates one, and DELETE removes one by name, each
 * through a LocationBWQosService looked up per request. Add and update expect a JSON object whose
 * bandwidthtemplate member holds exactly six fields, checked by validateFields before any value is
 * read. WAN bandwidth travels as megabits in JSON and as bits in the DTO. Problems found here are
 * answered with status 400 and a JSON error body, and failed service calls are also written to the
 * configuration event log.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.LocationBWQosService;
import com.hp.lyncqos.bl.util.EventLogUtils;
import com.hp.lyncqos.model.dto.BandwidthTemplateDTO;
import com.hp.lyncqos.model.dto.BandwidthTemplateDTO.CACMode;
import com.hp.lyncqos.model.dto.EventLogArea;
import com.hp.lyncqos.ui.rs.customexceptions.MissingArgumentException;
import com.hp.sdn.rs.misc.ControllerResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST APIs for configuring bandwidth template list
 * 
 */
@Path("bandwidthtemplates")
public class BandwidthTemplateResource extends ControllerResource {

	private static final Logger LOGGER = LoggerFactory.getLogger(BandwidthTemplateResource.class);

	/**
	 * Name of the top-level member in PUT and POST bodies that wraps the template fields.
	 */
	private static final String BANDWIDTH_TEMPLATE = "bandwidthtemplate";
    /**
     * Top-level key holding the array in the full GET listing.
     */
    private static final String BANDWIDTH_TEMPLATES = "bandwidthTemplates";
    /**
     * This key and the five below it serve two purposes: they are the field names written by the
     * GET listing, and they are the six names a PUT or POST template must contain, no more and no
     * fewer.
     */
    private static final String BANDWIDTH_TEMPLATE_NAME_KEY = "bandwidthTemplateName";
	private static final String WAN_BANDWIDTH = "wanBandwidth";
    private static final String CAC_MODE = "cacMode";
    private static final String AUDIO_ALLOC = "audioAllocation";
    private static final String VIDEO_ALLOC = "videoAllocation";
    private static final String APPSHAR_ALLOC = "appSharingAllocation";
    /**
     * Top-level key holding the array returned by the names endpoint.
     */
    private static final String BANDWIDTH_TEMPLATE_NAMES = "bandwidthTemplateNames";
    
   
    /**
     * Factor between the megabit values exchanged in JSON and the bit values held by the DTO. A
     * request value of 1.5 becomes 1,500,000.0, and a stored 1,500,000 is listed as "1.5".
     */
    private static final double MB_TO_BITS = 1000 * 1000;

    /**
     * Add and delete refuse these names, comparing without regard to case, so "small" is rejected
     * just like "Small".
     */
    private static final String[] DEFAULT_TEMPLATES = {"Large", "Medium", "Small", "None"};
    
    /**
	 * Get all the Bandwidth Template Information.
	 * 
	 * @return bandwidth templates
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllBandwidthTemplates() throws Exception {

		LOGGER.debug("REST API: Get All Bandwidth Templates");

		try {

			LocationBWQosService bandwidthTemplateService = get(LocationBWQosService.class);
			ObjectMapper mapper = new ObjectMapper();

			ObjectNode root = mapper.createObjectNode();
			ArrayNode nodes = mapper.createArrayNode();

			List<BandwidthTemplateDTO> bwTempList = bandwidthTemplateService.getAllBandwidthTemplates();
			
			// A null list from the service yields 200 with no body rather than an empty array,
			// while an empty list yields {"bandwidthTemplates":[]}.
			if (null == bwTempList) {
				return ok().build();
			}
			

			for (BandwidthTemplateDTO entry : bwTempList) {
				ObjectNode node = mapper.createObjectNode();
				node.put(BANDWIDTH_TEMPLATE_NAME_KEY, entry.getBandwidthTemplateName());
				// Converts stored bits back to megabits for display, so 2,000,000 bits is shown as
				// "2.0".
				double bw = entry.getWanBandwidth()/MB_TO_BITS;
				String wanBandwidth = Double.toString(bw);

				double audio =entry.getAudioAllocation();
                double video = entry.getVideoAllocation();
                double appShare = entry.getAppSharingAllocation();
                
                String audioAllocation=null, videoAllocation=null, appAllocation=null;
				// Every entry must carry a CAC mode, because getValue and equals are called on it
				// with no null check.
				node.put(CAC_MODE, entry.getCacMode().getValue());
                // In COUNT mode WAN bandwidth is shown as "NA" and allocations are printed as
                // whole numbers, so 3.0 becomes "3" and 2.6 rounds to "3". Other modes keep the
                // full double text, so 3.0 stays "3.0".
                if (entry.getCacMode().equals(BandwidthTemplateDTO.CACMode.COUNT)) {
				    wanBandwidth = "NA";
                    audioAllocation = String.format("%.0f", audio);
                    videoAllocation = String.format("%.0f", video);
                    appAllocation = String.format("%.0f", appShare) ;
                }
                else {

                    audioAllocation = Double.toString(audio);
                    videoAllocation= Double.toString(video);
                    appAllocation = Double.toString(appShare);
                }
				// All numeric values are written as JSON strings, not JSON numbers.
				node.put(WAN_BANDWIDTH, wanBandwidth);
				node.put(AUDIO_ALLOC, audioAllocation);
				node.put(VIDEO_ALLOC, videoAllocation);
				node.put(APPSHAR_ALLOC, appAllocation);
				nodes.add(node);
			}

			root.put(BANDWIDTH_TEMPLATES, nodes);
			return ok(root.toString()).build();
			

		} catch (Exception ex) {
			// Any failure is logged by message only and rethrown unchanged, so it propagates to
			// the JAX-RS runtime.
			LOGGER.error("Config: Get All Bandwidth Template exception: {}",
					ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Lists only the template names under bandwidthTemplateNames, in the order the service returns
	 * them. A null list again gives 200 with no body.
	 */
	@GET
   @Produces(MediaType.APPLICATION_JSON)
   @Path("names")
   public Response getAllBandwidthTemplateNames() throws Exception {

       LOGGER.debug("REST API: Get All Bandwidth Template Names");

       try {

           LocationBWQosService bandwidthTemplateService = get(LocationBWQosService.class);
           ObjectMapper mapper = new ObjectMapper();

           ObjectNode root = mapper.createObjectNode();
           ArrayNode nodes = mapper.createArrayNode();

           List<String> bwTempNameList = bandwidthTemplateService.getAllBandwidthTemplateNames();
           
           if (null == bwTempNameList) {
               return ok().build();
           }
           

           for (String entry : bwTempNameList) {
               nodes.add(entry);
           }

           root.put(BANDWIDTH_TEMPLATE_NAMES, nodes);
           return ok(root.toString()).build();
           

       } catch (Exception ex) {
           LOGGER.error("Config: Get All Bandwidth Template Names exception: {}",
                   ex.getMessage());
           throw ex;
       }
   }
	

    /**
     * Adds a template from a body shaped like {"bandwidthtemplate":{...six fields...}}. It returns
     * 200 with no body on success. It returns 400 with an error JSON when the wrapper is absent, a
     * field is missing or unknown, the name is reserved, or the service call throws.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response addBandwidthTemplateConfiguration(String bandwidthtemplate) throws Exception {

        LOGGER.debug("REST API: Adding Bandwidth Template Configuration");

        try {

            LocationBWQosService bandwidthtemplateService = get(LocationBWQosService.class);
          
            // A fresh mutable list is built on each call because validateFields removes entries as
            // it matches them; a bare Arrays.asList view would reject remove.
            List<String> fields = new ArrayList<String>();
            fields.addAll(Arrays.asList(BANDWIDTH_TEMPLATE_NAME_KEY, WAN_BANDWIDTH, CAC_MODE, AUDIO_ALLOC,VIDEO_ALLOC,APPSHAR_ALLOC));

            ObjectMapper mapper = new ObjectMapper();
            
            JsonNode bwTemplatesJson = parse(mapper, bandwidthtemplate, "Bandwidth Template");

            // path, unlike get, returns a missing node instead of null when the member is absent,
            // and the isMissingNode test below relies on that.
            JsonNode templateNode = bwTemplatesJson.path(BANDWIDTH_TEMPLATE);
            
            if(!templateNode.isMissingNode())
            {
                // Validate the template fields first; if they are wrong, return without adding the entry.
                try {
                    // Once validation passes, all six fields are present, so none of the get calls
                    // below can return null.
                    validateFields(fields, templateNode);
                } catch (MissingArgumentException ex) { //Missing error
                    LOGGER.error("Add Bandwidth Template exception: {}", ex.getMessage());
                    return ok("{ \"error\": \"Could not add Bandwidth Template. " + ex.getMessage() + "\"}").status(400).build();
                   
                } catch (IllegalArgumentException ex) { //Illegal error
                    LOGGER.error("Add Bandwidth Template exception: {}", ex.getMessage());
                    return ok("{ \"error\": \"Could not add Bandwidth Template. " + ex.getMessage() + "\"}").status(400).build();
                   
                }
                
                String bwTempName = templateNode.get(BANDWIDTH_TEMPLATE_NAME_KEY).asText();
                
                // Check for reserved names for default templates
                for(String tempName : DEFAULT_TEMPLATES) {
                    // The error text uses the canonical spelling, so a request naming "LARGE"
                    // reports Large as reserved.
                    if (bwTempName.equalsIgnoreCase(tempName)) {
                        LOGGER.error("Add Bandwidth Template Error: Template Name [{}] reserved", tempName);
                        return ok("{ \"error\": \"Could not add Bandwidth Template. " + 
                                 "Template Name  " + tempName + " is reserved "+ "\"}").status(400).build();
                    }
                }
                
                // asDouble converts numbers and numeric text; text that is not a number becomes
                // 0.0 instead of raising an error.
                Double wanBW = templateNode.get(WAN_BANDWIDTH).asDouble();
                //convert Mbits to bits
                wanBW = wanBW * MB_TO_BITS;
                CACMode cacMode = CACMode.getEnum(templateNode.get(CAC_MODE).asText());
                Double audioAlloc = templateNode.get(AUDIO_ALLOC).asDouble();
                Double videoAlloc = templateNode.get(VIDEO_ALLOC).asDouble();
                Double appShAlloc = templateNode.get(APPSHAR_ALLOC).asDouble();
                
                // COUNT mode stores a WAN bandwidth of 0.0 whatever was sent, which matches the
                // "NA" shown by the GET listing.
                if(cacMode.equals(CACMode.COUNT))
                {
                    wanBW=0.0;
                }

                BandwidthTemplateDTO bwTempDto = new BandwidthTemplateDTO(bwTempName, wanBW, cacMode, audioAlloc, videoAlloc, appShAlloc);
                
                try{
                    // Any exception from the service, runtime ones included, is caught here. It
                    // becomes a 400 carrying the exception message, plus an error event naming the
                    // template.
                    bandwidthtemplateService.addBandwidthTemplateConfiguration(bwTempDto);
                   
                }catch(Exception ex){
                    LOGGER.error("Add Bandwidth Template exception: {}", ex.getMessage());
                    //Log Event
                    EventLogUtils.logErrorEvent(String.format("Bandwidth Template [%s] add failed.", bwTempName), EventLogArea.CONFIGURATION);
                    return ok("{ \"error\": \"Could not add Bandwidth Template. " + ex.getMessage() + "\"}").status(400).build();
                }
               
            }
            else 
            {
                return ok("{ \"error\": \"Invalid Bandwidth Template data format.\"}").status(400).build();
            }
        }
        catch(RuntimeException e) {
            // Runtime exceptions not handled above, such as those from parsing or the service
            // lookup, are rethrown without the error log written for checked exceptions.
            throw e;
        }
        catch (Exception ex) {
            LOGGER.error("Config: Add Bandwidth Template exception: {}", ex.getMessage());
            throw ex;
        }
        // Reached only after the service call succeeded, because every other path has already
        // returned or thrown.
        return ok().build();
    }
    
    /**
     * Updates a template using the same body shape, field validation, megabit conversion and COUNT
     * handling as the add method, with "update" in its error texts.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateBandwidthTemplateConfiguration(String bandwidthtemplate) throws Exception {

        LOGGER.info("REST API: Updating Bandwidth Template Configuration");

        try {

            LocationBWQosService bandwidthTemplateService = get(LocationBWQosService.class);
          
            List<String> fields = new ArrayList<String>();
            fields.addAll(Arrays.asList(BANDWIDTH_TEMPLATE_NAME_KEY, WAN_BANDWIDTH, CAC_MODE, AUDIO_ALLOC,VIDEO_ALLOC,APPSHAR_ALLOC));

            ObjectMapper mapper = new ObjectMapper();
            
            JsonNode bwTemplatesJson = parse(mapper, bandwidthtemplate, "Bandwidth Templates");

            JsonNode templateNode = bwTemplatesJson.path(BANDWIDTH_TEMPLATE);
            
            if(!templateNode.isMissingNode())
            {
                // Validate the template fields first; if they are wrong, return without updating the entry.
                try {
                    validateFields(fields, templateNode);
                } catch (MissingArgumentException ex) { //Missing error
                    LOGGER.error("Update Bandwidth Template exception: {}", ex.getMessage());
                    return ok("{ \"error\": \"Could not update Bandwidth Template. " + ex.getMessage() + "\"}").status(400).build();
                   
                } catch (IllegalArgumentException ex) { //Illegal error
                    LOGGER.error("Update Bandwidth Template exception: {}", ex.getMessage());
                    return ok("{ \"error\": \"Could not update Bandwidth Template. " + ex.getMessage() + "\"}").status(400).build();
                   
                }
                
                
                
                String bwTempName = templateNode.get(BANDWIDTH_TEMPLATE_NAME_KEY).asText();
                
                Double wanBW = templateNode.get(WAN_BANDWIDTH).asDouble();
                //convert Mbits to bits
                wanBW = wanBW * MB_TO_BITS;
                
                CACMode cacMode = CACMode.getEnum(templateNode.get(CAC_MODE).asText());
                Double audioAlloc = templateNode.get(AUDIO_ALLOC).asDouble();
                Double videoAlloc = templateNode.get(VIDEO_ALLOC).asDouble();
                Double appShAlloc = templateNode.get(APPSHAR_ALLOC).asDouble();
                
                if(cacMode.equals(CACMode.COUNT))
                {
                    wanBW=0.0;
                }

                BandwidthTemplateDTO bwTempDto = new BandwidthTemplateDTO(bwTempName, wanBW, cacMode, audioAlloc, videoAlloc, appShAlloc);
                
                try{
                    // A service failure becomes a 400 with the exception message and an "update
                    // failed" error event naming the template.
                    bandwidthTemplateService.updateBandwidthTemplateConfiguration(bwTempDto);
                   
                }catch(Exception ex){
                    LOGGER.error("Update Bandwidth Template exception: {}", ex.getMessage());
                    //Log Event
                    EventLogUtils.logErrorEvent(String.format("Bandwidth Template [%s] update failed.", bwTempName), EventLogArea.CONFIGURATION);
                    return ok("{ \"error\": \"Could not update Bandwidth Template. " + ex.getMessage() + "\"}").status(400).build();
                }
               
            }
            else 
            {
                return ok("{ \"error\": \"Invalid Bandwidth Template data format.\"}").status(400).build();
            }
        }
        catch(RuntimeException e) {
            throw e;
        }
        catch (Exception ex) {
            LOGGER.error("Config: Update Bandwidth Template exception: {}", ex.getMessage());
            throw ex;
        }
        // Reached only when the service update completed without throwing.
        return ok().build();
    }

    
    		
    /**
     * Deletes the template named in the URL path. Reserved default names are refused with 400
     * before the service is called.
     */
    @DELETE
    @Path("{templateName}") 
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteBandwidthTemplate(@PathParam("templateName") String templateName) {
        
        LOGGER.info("REST API: Delete Bandwidth Template Name ");
        
        try {
            
            LocationBWQosService service = get(LocationBWQosService.class);
            
            // Check for reserved names for default templates
            for(String tempName : DEFAULT_TEMPLATES) {
                if (templateName.equalsIgnoreCase(tempName)) {
                    LOGGER.error("Delete Bandwidth Template Error: Template Name [{}] reserved", tempName);
                    return ok("{ \"error\": \"Could not Delete Bandwidth Template. " + 
                             "Template Name  " + tempName + " is reserved "+ "\"}").status(400).build();
                }
            }
            
            // Delete from Config
            service.deleteBandwidthTemplate(templateName);
            
        } catch (Exception ex) {
            // Any service failure is logged, recorded as an error event and answered with 400, so
            // the success event below is written only after a completed delete.
            log.error("Delete Bandwidth Template exception: {}", ex.getMessage());
            //Log Event 
            EventLogUtils.logErrorEvent(String.format("Bandwidth Template [%s] delete failed.", templateName), EventLogArea.CONFIGURATION);
            return ok("{ \"error\": \"Could not Delete Bandwidth Template. " + ex.getMessage() + "\"}").status(400).build();
        }
        
        //Log Event 
        EventLogUtils.logInfoEvent(String.format("Bandwidth Template [%s] deleted successfully.", templateName), EventLogArea.CONFIGURATION);
        return ok().build();
    }
    

    
    /**
     * Requires the node's field names to be exactly fieldsToCheck. An unknown name throws
     * IllegalArgumentException immediately, for example "Parameter foo is invalid", and in that
     * case the missing check never runs. Each matched name is removed from the list, so whatever
     * remains afterwards is missing. The caller's list is consumed by this call.
     */
    private void validateFields(List<String> fieldsToCheck, JsonNode toValidate) throws MissingArgumentException, IllegalArgumentException {
        Iterator<String> fields = toValidate.fieldNames();

        while (fields.hasNext()) {
            String field = fields.next();

            if (!fieldsToCheck.contains(field)) {
                throw new IllegalArgumentException("Parameter " + field + " is invalid");
            }
            fieldsToCheck.remove(field);
        }
        
        // If wanBandwidth and videoAllocation are absent, the message built here is "Parameter
        // Missing wanBandwidth,videoAllocation".
        if(!fieldsToCheck.isEmpty()) {

            String tmpMsg = "Parameter Missing ";
                    
            for (String missingField : fieldsToCheck) {
                tmpMsg += messageDetail(missingField)+",";
            }
                
            // Cuts off the trailing comma after the last name. The list is non-empty here, so a
            // comma is always found.
            tmpMsg = tmpMsg.substring(0,tmpMsg.lastIndexOf(","));
            throw new MissingArgumentException(tmpMsg);
        }
    }
                                                                
    /**
     * Maps each of the six known keys to itself and any other name to "Incorrect field".
     */
    private String messageDetail(String missingField){
        switch(missingField){
            case BANDWIDTH_TEMPLATE_NAME_KEY: 
                return BANDWIDTH_TEMPLATE_NAME_KEY;
            case WAN_BANDWIDTH: 
                return WAN_BANDWIDTH;
            case CAC_MODE: 
                return CAC_MODE;
            case AUDIO_ALLOC: 
                return AUDIO_ALLOC;
            case VIDEO_ALLOC: 
                return VIDEO_ALLOC;
            case APPSHAR_ALLOC: 
                return APPSHAR_ALLOC;
            default:    //incorrect params     
                return "Incorrect field";
        }
    }
    
}
