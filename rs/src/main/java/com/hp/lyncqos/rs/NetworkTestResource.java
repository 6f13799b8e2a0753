/*
 * Exposes a REST resource under the path "networktest" that reads and sets an idle timeout held by
 * the network service. POST expects a body such as {"idleTimeOut":{"idleTime":"30"}}. It checks
 * the wrapper and the field, parses the value as an int, and applies it locally. Then, only if
 * this controller is teamed and is the leader, it forwards the same raw body to the team. GET
 * returns the current value in the same nested shape, and bad input or failures get status 400
 * with a JSON error object.
 */
package com.hp.lyncqos.rs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.api.CreateException;
import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.VegaNetworkService;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.sdn.system.SystemRole;

import java.nio.charset.Charset;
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

@Path("networktest")
public class NetworkTestResource extends ControllerResource{
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkTestResource.class);	
	/**
	 * The outer wrapper key; the inner key below differs only by the "Out" suffix, so the two are
	 * easy to swap by mistake.
	 */
	private static final String IDLE_TIMEOUT_KEY = "idleTimeOut";
	private static final String IDLE_TIME_KEY = "idleTime";
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateIdleTimeout(String timeout)
	{
		
		@SuppressWarnings("unchecked")
		List<String> fields = new ArrayList<String>();
		// Required inner fields. Each one found in the payload is removed, so anything left means
		// a missing argument.
		fields.addAll( Arrays.asList(IDLE_TIME_KEY) );
		
		ObjectMapper mapper = new ObjectMapper();
		
		JsonNode idleTimeoutNode = parse(mapper, timeout, "Idle Timeout");
		JsonNode timeoutNode = idleTimeoutNode.get(IDLE_TIMEOUT_KEY);
		if(timeoutNode == null || timeoutNode.isMissingNode())
		{
			LOGGER.error("Invalid Idle Timeout data format");
			return ok("{ \"error\": \"Invalid Idle Timeout data format.\"}").status(400).build();
		}	
		
	    // A non-object wrapper yields no field names and so fails as a missing argument.
	    Iterator<String> fieldsPresent = timeoutNode.fieldNames();
	    while(fieldsPresent.hasNext()){
	        String field = fieldsPresent.next();
	        if( fields.contains(field)){
	            fields.remove(field);
	        }
	    }
	    if(!fields.isEmpty()){
	    	LOGGER.error("Could not update Idle timeout- Missing Argument {}", fields.get(0));
	    	return ok("{ \"error\": \"Could not update Idle timeout- Missing Argument "+fields.get(0)+"\"}").status(400).build();
	    }
		// asText accepts both the number 30 and the string "30".
		String time = timeoutNode.get(IDLE_TIME_KEY).asText();
	    
	    int idleTime = -1;
	    try
	    {
	    	// parseInt rejects decimals like "30.5", blank text and values outside the int range.
	    	// No range check follows, so zero or negative values reach the service.
	    	idleTime = Integer.parseInt(time);
	    	
	    }
	    catch(NumberFormatException ne)
	    {
	    	LOGGER.error("Could not update Idle timeout- Bad Idle Timeout Format {}",ne.getMessage());
	    	return ok("{ \"error\": \"Could not update Idle timeout- Bad Idle Timeout Format \"}").status(400).build();	    	
	    }
		
	    // The timeout is applied locally before any propagation, and a later propagation failure
	    // does not undo it.
	    VegaNetworkService service = get(VegaNetworkService.class);
	    service.updateIdleTimeOut(idleTime);
		LOGGER.info("REST API: Updated Idle Timeout as {}", idleTime);
		
		LyncHAService haSvc = get(LyncHAService.class);
		try
		{
			// Forwarding happens only when teamed and in the LEADER role; in every other case the
			// update stays local.
			if(haSvc.isTeamed() && haSvc.getRole().equals(SystemRole.LEADER))
			{
				// The client's raw body is re-sent as UTF-8 bytes rather than the parsed value, so
				// team members receive exactly what the client posted.
				haSvc.propogatePost("/lyncqos/v1.0/networktest", timeout.getBytes(Charset.forName("UTF-8")));
			}
		}
		catch(CreateException e)
		{
			// A propagation failure is only logged, and the client still gets 200.
			LOGGER.error("Could not propagate Idle timeout to team - {}", e.getMessage());
		}
		return ok().build();
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCurrentIdleTimeout()
	{
		LOGGER.info("REST API: Getting Idle Timeout");
		int idleTimeout = -1;
		try
		{
			VegaNetworkService service = get(VegaNetworkService.class);
			idleTimeout = service.getIdleTimeOut();
			LOGGER.info("REST API: Got idle timeout as {}", idleTimeout);
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode data = mapper.createObjectNode();
			ObjectNode root = mapper.createObjectNode();
			// For a timeout of 30 the reply is {"idleTimeOut":{"idleTime":30}}, with the value as
			// a JSON number.
			data.put(IDLE_TIME_KEY, idleTimeout);
			root.put(IDLE_TIMEOUT_KEY, data);
			return ok(root.toString()).build();	
		}
		catch(Exception e)
		{
			// Any exception from the lookup or the service call becomes a 400 whose error text
			// includes the exception message.
			LOGGER.error("Could not get Idle timeout - {}", e.getMessage());
			return ok("{ \"error\": \"Could not get Idle timeout "+e.getMessage()+" \"}").status(400).build();	    	
		}
	}

}
