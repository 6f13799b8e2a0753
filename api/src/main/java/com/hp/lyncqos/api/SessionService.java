/*
 * Takes a list of parsed SessionMessageDTO values and handles them through process.
 */
package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.SessionMessageDTO;

import java.util.List;

public interface SessionService {
    
    /**
     * Parser
     * @param messages
     */
    void process(List<SessionMessageDTO> messages);

}
