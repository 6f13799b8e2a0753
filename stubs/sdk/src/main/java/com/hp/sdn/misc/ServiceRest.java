// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.misc;

import com.hp.util.ip.IpAddress;

import java.net.URI;

/**
 * REST client for calls to the other controllers of the team.
 */
public interface ServiceRest {

    /**
     * @return a token for the requests that follow
     */
    String login();

    URI uri(IpAddress address, String path, QueryParameter... parameters);

    ResponseData post(String token, URI uri, byte[] body);

    ResponseData put(String token, URI uri, byte[] body);

    ResponseData delete(String token, URI uri, byte[] body);
}
