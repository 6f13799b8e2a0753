// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.rs.misc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.api.ServiceNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

import javax.ws.rs.core.Response;

/**
 * Base of the REST resources: service lookup, responses and JSON input.
 */
public abstract class ControllerResource {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * @return the service registered in {@link ServiceLocator#INSTANCE} under the class
     * @throws ServiceNotFoundException if none is registered
     */
    protected <T> T get(Class<T> serviceClass) {
        T service = ServiceLocator.INSTANCE.get(serviceClass);
        if (service == null) {
            throw new ServiceNotFoundException("Service not found: " + serviceClass.getName());
        }
        return service;
    }

    /**
     * @return whether the request comes from another controller or service rather than a user;
     *         never for this stand-in
     */
    protected boolean isService() {
        return false;
    }

    protected Response.ResponseBuilder ok() {
        return Response.ok();
    }

    protected Response.ResponseBuilder ok(String entity) {
        return Response.ok(entity);
    }

    /**
     * @param what names the input in the error message
     * @throws IllegalArgumentException if the input is not JSON
     */
    protected JsonNode parse(ObjectMapper mapper, String input, String what) {
        JsonNode root;
        try {
            root = mapper.readTree(input);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to parse " + what + ": " + e.getMessage(), e);
        }
        if (root == null || root.isMissingNode()) {
            throw new IllegalArgumentException("No " + what + " given");
        }
        return root;
    }

    /**
     * @return the root object's member named rootField
     * @throws IllegalArgumentException if the input is not JSON or has no such member
     */
    protected JsonNode parseForRootNode(ObjectMapper mapper, String input, String rootField,
            String what) {
        JsonNode node = parse(mapper, input, what).get(rootField);
        if (node == null) {
            throw new IllegalArgumentException("Missing " + rootField + " in " + what);
        }
        return node;
    }
}
