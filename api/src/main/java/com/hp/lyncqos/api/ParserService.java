package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.SessionMessageDTO;

import java.util.List;

/**
 * To parse the lync client registrar messages
 */
public interface ParserService {
    
    /**
     * description: Parses the lync client registrar sdp message
     * @param Sdp message string 
     * @return A list of SessionMessageDTO
     */
    public List<SessionMessageDTO> parseSession(String sdpMessageResult) throws Exception;    

}
