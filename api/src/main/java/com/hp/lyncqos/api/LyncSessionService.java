package com.hp.lyncqos.api;

import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.SessionMessageStatus;
import com.hp.lyncqos.model.dto.EndSessionMessageDTO;
import com.hp.lyncqos.model.dto.FlowDTO;
import com.hp.lyncqos.model.dto.QualityUpdateMessageDTO;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;
import com.hp.lyncqos.model.dto.SessionTableDTO;
import com.hp.lyncqos.model.dto.StartSessionMessageDTO;

import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages Lyncserver sessions
 * 
 */
public interface LyncSessionService {
    
    /**
     * Direction of a concurrent user license change, passed to updateConcurrentUser.
     */
    public enum LicenseChangeEvent {
        ADD,
        DELETE
    }
    
    public List<SessionTableDTO> getSessionTable( SessionCriteriaDTO sessionCriteria );
    
    public void createNewSession(StartSessionMessageDTO startSessionMessage) throws ParseException;
    
    /**
     * 
     * @param endSession message parameter
     * @return Session 
     */
    public Session endSession(EndSessionMessageDTO endSessionMessage) throws Exception;
    
    /**
     * 
     * @param sessionId
     * @return SessionsTableDTO
     */
    public SessionTableDTO findSessionById( String sessionId ) throws Exception;

    public void updateSessionPorts(StartSessionMessageDTO sessionMesage) throws Exception;
    
    public void updateQuality(QualityUpdateMessageDTO qualityupdateMesage) throws Exception;
    
    /**
     * Method to get Session by Session Id
     * @param - session id for which the Session has to be retrieved
     * @return the session which match the session id
     */
    Session getSessionById(String sessionId) throws Exception;
    
    List<Session> getSessionsByCallStatus(String callStatus) throws Exception;

    /**
     * will add the session to the listener and add it to the observer pattern 
     * @param sessionListener
     */
    public void addListener(SessionListener sessionListener); 
    
    /**
     * remove from the list 
     * @param sessionListener
     */
    public void removeListener(SessionListener sessionListener); 

    /**
     * 
     * @param sessionId
     * @return
     */
    public boolean sessionsMapAdd(String sessionId);
    
    /**
     * Updates the tracked message status for one session from three flags; sessionsMapGet returns
     * that status.
     */
    public boolean sessionsMapUpdate(String sessionId, boolean startReceived, boolean endReceived, boolean quReceived);

    public SessionMessageStatus sessionsMapGet(String sessionId);
    
    public void sessionsMapDelete(String sessionId);

    /**
     * Exposes the whole status map keyed by session id; sessionsMapGet reads a single entry.
     */
    public Map<String, SessionMessageStatus> getSessionsMap();

    /**
     * Update the concurrency status, the event is used by the license to increment or decrement the concurrency user count
     * @param session - active session in QoS
     */
    public void addConcurrentUser(Session session);
    
    /**
     * Update the concurrency status, the event is used by the license to decrement the concurrency user count
     * @param session - active session in QoS
     */
    public void deleteConcurrentUser(Session session);
    
    /**
     * Three ways to apply QoS: the default, with an explicit bandwidth and failover flag, or local
     * with a failover flag. Each returns the resulting flows.
     */
    List<FlowDTO> applyQoS(Session session);
    
    List<FlowDTO> applyQos(Session session, double bandwidthRequirement, boolean failover);

    List<FlowDTO> applyQoSLocal(Session session, boolean failover);

    /**
     * These two method names differ only in letter case and take the same argument. Check which
     * one a caller needs before changing either.
     */
    void disableQoS(Session session);
    
    void disableQos(Session session);

    /**
     * Ends a session by id alone, without the end message that endSession takes.
     */
    public void endSessionAbnormal(String sessionId)throws Exception ;
    
    public void updateCalleeActiveSession(Session s);
    
    public void updateCallerActiveSession (Session sessionDTO);
    
    /**
     * Takes an explicit ADD or DELETE. addConcurrentUser and deleteConcurrentUser cover the same
     * two directions.
     */
    void updateConcurrentUser(Session sessionDTO, LicenseChangeEvent action);

    public List<Session> getAllActiveSessions() throws Exception;
    
    public void deleteActiveSession(Session session) throws Exception;
    
    /**
     * Session ids involving the given IP. Being a set, each id appears at most once.
     */
    public Set<String> getSessionsForIP(String ip);
    
}
