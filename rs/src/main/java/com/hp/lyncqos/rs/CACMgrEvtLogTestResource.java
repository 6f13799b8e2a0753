/*
 * Exposes a REST resource under the path "cacmgrtest" that reads and sets whether event logging is
 * on in CACService. POST expects a body such as {"log_status":{"status":"true"}}. It checks the
 * wrapper object and the status field, reads the status as true or false in any letter case, and
 * passes the flag to the service. GET asks the same service and returns the flag in the same
 * nested shape. Replies are built with ok() inherited from ControllerResource, and bad input gets
 * status 400 with a small JSON error object.
 */
package com.hp.lyncqos.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.CACService;
import com.hp.sdn.rs.misc.ControllerResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("cacmgrtest")
public class CACMgrEvtLogTestResource extends ControllerResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(CACMgrEvtLogTestResource.class);
	/**
	 * Outer key that wraps the payload in both the request body and the GET response.
	 */
	private static final String LOG_STATUS = "log_status";
	private static final String STATUS = "status";
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateLoggingStatus(String logStatus)
	{		
		@SuppressWarnings("unchecked")
		List<String> fields = new ArrayList<String>();
		fields.addAll( Arrays.asList(STATUS) );
		
		ObjectMapper mapper = new ObjectMapper();
		
		JsonNode logStatusJsonNode = parse(mapper, logStatus, "Evt Log Status");
		JsonNode logStatusNode = logStatusJsonNode.get(LOG_STATUS);
		// get returns null when the key is absent, so both that and a missing node mean the
		// wrapper is not there.
		if(logStatusNode == null || logStatusNode.isMissingNode())
		{
			LOGGER.error("Invalid Evt Log data format");
			return ok("{ \"error\": \"Invalid Evt Log data format.\"}").status(400).build();
		}	
		
	    // fieldNames on a non-object node such as {"log_status":"true"} yields no names, so that
	    // shape also ends in the missing-argument error.
	    Iterator<String> fieldsPresent = logStatusNode.fieldNames();
	    while(fieldsPresent.hasNext()){
	        String field = fieldsPresent.next();
	        if( fields.contains(field)){
	            fields.remove(field);
	        }
	    }
	    if(!fields.isEmpty()){
	    	LOGGER.error("Could not update Evt Log Status- Missing Argument {}", fields.get(0));
	    	return ok("{ \"error\": \"Could not update Evt Log Status- Missing Argument "+fields.get(0)+"\"}").status(400).build();
	    }
		// asText turns a JSON boolean true into "true", so the status may be sent either as a
		// boolean or as a string.
		String state = logStatusNode.get(STATUS).asText();
	    
	    boolean status = false;
	    // Only "true" or "false", in any case, gets past this check; a value such as "yes" or "1"
	    // returns 400 before the service is called.
	    if(state.equalsIgnoreCase("true"))
	    	status = true;
	    else if(state.equalsIgnoreCase("false"))
	    	status = false;
	    else
	    {
	    	LOGGER.error("Could not update Evt Log Status- Bad Status {}", state);
	    	return ok("{ \"error\": \"Could not update Evt Log Status- Bad Status \"}").status(400).build();	    	
	    }
		
	    // The service is looked up on each request through the inherited get.
	    CACService service = get(CACService.class);
	    service.enableDisableEventLogging(status);
		LOGGER.info("REST API: Updated EvtLog Status as {}", status);
		return ok().build();
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response isEventLogEnabled()
	{
		LOGGER.info("REST API: Getting CAC mgr EVT log status");
		boolean status = false;
		try
		{
			CACService service = get(CACService.class);
			status = service.isEventLoggingEnabled();
			LOGGER.info("REST API: CAC mgr EVT log status {}", status);
			// The reply mirrors the POST shape with a real boolean, for example
			// {"log_status":{"status":false}}.
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode data = mapper.createObjectNode();
			ObjectNode root = mapper.createObjectNode();
			data.put(STATUS, status);
			root.put(LOG_STATUS, data);
			return ok(root.toString()).build();	
		}
		catch(Exception e)
		{
			LOGGER.error("Could not get EvtLog status - {}", e.getMessage());
			return ok("{ \"error\": \"Could not get EvtLog Status "+e.getMessage()+" \"}").status(400).build();	    	
		}
	}

}
