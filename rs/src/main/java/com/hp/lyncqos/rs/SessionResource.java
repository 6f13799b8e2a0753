/*
 * Accepts POSTed session messages at the "session" path. A request is rejected unless the
 * application is ACTIVE and, when the node is teamed, this node is LEADER. After that, callers
 * that are not services are checked against registered servers by remote address, and the body is
 * parsed into session messages and handed to the session processor. The two state checks answer
 * with status 500; every later outcome, success or error, answers with 200 and is told apart only
 * by its JSON-style body.
 */
package com.hp.lyncqos.rs;

import com.hp.lyncqos.api.LyncHAService;
import com.hp.lyncqos.api.LyncSDNManagerRegistrationService;
import com.hp.lyncqos.api.ParserService;
import com.hp.lyncqos.api.SessionService;
import com.hp.lyncqos.model.dto.LyncServerDTO;
import com.hp.lyncqos.model.dto.SessionMessageDTO;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.sdn.rs.misc.ControllerResource;
import com.hp.sdn.system.SystemRole;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("session")
public class SessionResource extends ControllerResource {

    public static final String COULD_NOT_RECOGNIZE_MESSAGE_ERROR = "Server could not recognize the given message.";
    public static final String CALL_ID_RESPONSE_TEMPLATE = "{ \"callid:\": \"%s\"} ";
    public static final String ERROR_MESSAGE_TEMPLATE = "{\"message:\":\"%s\"}";
    public static final String END_CALL_SESSION_NOT_FOUND = "session could not be found";
    public static final String END_CALL_UPDATE_ERROR = "session could not be ended";
    public static final String UNREGISTERED_SERVER_ERROR = "unregistered server";
    public static final String SESSION_ID_EMPTY_ERROR = "Session id is empty";
    
    /**
     * Built once per resource instance from ok() with the status then overridden to 500, so these
     * two responses are the only non-200 replies.
     */
    private final Response APP_NOT_ACTIVE = ok("Net Optimizer not active")
    		.status(500).build();
    
    private final Response APP_NODE_NOT_LEADER = ok("Net Optimizer node is not leader")
    		.status(500).build();
    
    private static final String APP_LYNCQOS_ID = "com.hp.lyncqos";
    

    @POST
    public Response handleMessage(@Context HttpServletRequest req, String message){
		AppService appSvc = get(AppService.class);
		// Checked first, so no parsing or other service lookups happen while the application is
		// not ACTIVE.
		if(appSvc.state(APP_LYNCQOS_ID) != Application.State.ACTIVE) {
			log.error("Aruba Optimizer App is not active.");
			return APP_NOT_ACTIVE;
		}
		
		LyncHAService haSvc = get(LyncHAService.class);
		// A node that is not teamed skips the role check; a teamed node accepts messages only as
		// LEADER.
		if(haSvc.isTeamed() && haSvc.getRole() != SystemRole.LEADER) {
			log.error("Aruba Optimizer App node is not leader.");
			return APP_NODE_NOT_LEADER;
		}
    		
    	ParserService parser = get(ParserService.class);
        LyncSDNManagerRegistrationService sdnManagerService = get(LyncSDNManagerRegistrationService.class);

        try{
        	
            // Only registered servers can send session messages
            if(!isService()){
                // Non-service callers are identified only by remote address, and the true flag is
                // passed to the lookup unchanged. A null result yields an error body with status
                // 200, not a rejection status.
                LyncServerDTO lyncServer = sdnManagerService.getServerByIp(req.getRemoteAddr(), true);
                if(lyncServer == null){
                    log.info("[Aruba Optimizer App] Message from {} was denied.", req.getRemoteAddr());
                    return ok(String.format(ERROR_MESSAGE_TEMPLATE, UNREGISTERED_SERVER_ERROR))
                            .status(200).build();
                }
            }               

            // Parse the session message(s)
            List<SessionMessageDTO> sessionMessages = parser.parseSession(message);
            
            // If there was any error parsing the message(s), return an error.
            if(sessionMessages == null || sessionMessages.isEmpty()){
            	log.info("[Aruba Optimizer App] Unreconizable Message Type");
            	log.error("Message Content \n" + message);
                return ok(String.format(ERROR_MESSAGE_TEMPLATE, COULD_NOT_RECOGNIZE_MESSAGE_ERROR))
                        .status(200).build();
            } else {
            	log.info("[Aruba Optimizer App] Message received and successfully parsed");
            	log.info(message);
            }
            // The session id is the first message's id up to the first underscore, so an id of
            // "abc_2" gives "abc". An id starting with "_" yields an empty string and takes the
            // error branch below, and a null id throws and reaches the catch.
            String sessionId = sessionMessages.get(0).getId().split("_")[0];
            if (sessionId != null && !sessionId.isEmpty()) {
            	// Pass the messages to the session processer
                SessionService sessionProcesser = get(SessionService.class);
            	sessionProcesser.process(sessionMessages);
            	return ok(String.format(CALL_ID_RESPONSE_TEMPLATE,sessionId)).status(200).build();
            }
            log.error(SESSION_ID_EMPTY_ERROR);
            return ok(String.format(ERROR_MESSAGE_TEMPLATE, SESSION_ID_EMPTY_ERROR))
                    .status(200).build();
        } catch (Exception e){
        	log.info("[Aruba Optimizer App] Error while parsing Session message.");
        	log.error("Message Content \n" + message);
        	log.error("Exception :{}" ,e);
        }
        return ok("Error parsing session message").status(200).build();
    }	
	
}
