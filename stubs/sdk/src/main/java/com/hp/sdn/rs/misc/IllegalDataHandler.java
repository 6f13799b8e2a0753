// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.rs.misc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Turns an {@link IllegalArgumentException} into a 400 response with an error body.
 */
public class IllegalDataHandler {

    public Response toResponse(IllegalArgumentException e) {
        ObjectNode body = new ObjectMapper().createObjectNode();
        body.put("error", e.getMessage());
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(body.toString())
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
