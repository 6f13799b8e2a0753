package com.hp.lyncqos.ui.rs;

import com.hp.sdn.rs.misc.ControllerResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Lync StaticQosTemplateResource resource to get all possible static Qos Template.
 *
 */
@Path("staticqostemplate")
public class StaticQosTemplateResource extends ControllerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticQosTemplateResource.class);
    public static final String STATICQOS_ERROR_MSG = "Resource not found";
    public static final String STATICQOS_EXCEPTION_MSG = "Exception while fetching details from Json File";
    /**
     * The key includes a trailing colon, so clients read the field named "message:".
     */
    public static final String ERROR_MESSAGE_TEMPLATE = "{\"message:\":\"%s\"}";


    /**
     * Get All Static Qos Template API
     *
     * @return http status code object and message.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStaticTemplate() {
        LOGGER.debug("REST API: Get All Staticqos Templates");

        ClassLoader classLoader = getClass().getClassLoader();
        // The resource is read from the class path as a stream, so it need not be a plain file. A
        // missing resource ends in the generic exception branch.
        StringBuffer responseObject = new StringBuffer();
        try (InputStream stream = classLoader.getResourceAsStream("Staticqostemplate.json");
                BufferedReader reader=new BufferedReader(new InputStreamReader(
                stream, StandardCharsets.UTF_8))) {
            String jsonData = null;
            // Line breaks are dropped. JSON treats them as whitespace, so the content stays
            // equivalent.
            while((jsonData = reader.readLine())!=null) {
                responseObject.append(jsonData);
            }
        }
        catch (FileNotFoundException exp) {

            LOGGER.error("Config: Get All Staticqos Template exception: {}", exp.getMessage());

            // Errors are still answered with 200 and a JSON message, so clients must inspect the
            // body.
            return ok(String.format(ERROR_MESSAGE_TEMPLATE, STATICQOS_ERROR_MSG)).status(200)
                    .build();
        }
        catch (Exception expMsg) {
            LOGGER.error("Config: Get All Staticqos Template exception: {}", expMsg.getMessage());

            return ok(String.format(ERROR_MESSAGE_TEMPLATE, STATICQOS_EXCEPTION_MSG)).status(200)
                    .build();
        }

        return ok(responseObject.toString()).build();
    }

}
