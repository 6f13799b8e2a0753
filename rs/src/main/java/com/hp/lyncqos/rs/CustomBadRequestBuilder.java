/*
 * Builds a WebApplicationException that already carries a 400 Bad Request response with a JSON
 * body holding an error code and a description. A caller creates the builder with an ErrorCode and
 * text, calls build(), and throws the result, so JAX-RS sends that prepared response. Each
 * ErrorCode constant maps to the lowercase string written into the body.
 */
package com.hp.lyncqos.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class CustomBadRequestBuilder {

	  private static final String ERROR_DESCRIPTION = "error_description";
	  public static final String ERROR_CODE = "error_code";
	  
	  
	  /**
	   * The prepared response travels inside the exception. The constructor is package-private, so
	   * outside code gets instances only through build().
	   */
	  public static class CustomBadRequest extends WebApplicationException {
	    private static final long serialVersionUID = 2373588029787928348L;

	    CustomBadRequest(ObjectNode error) {
	      super(Response.status(Response.Status.BAD_REQUEST).entity(error.toString()).type(MediaType.APPLICATION_JSON).build());
	    }
	  }

	  /**
	   * Each constant holds the wire string used as the error_code value.
	   */
	  public enum ErrorCode {
	    INVALID_PARAM("invalid_parameter"), 
	    INVALID_FORMAT("invalid_format"),
	    MISSING_PARAM("missing_parameter"),
	    NOT_LICENSED("not_licensed"),
	    NOT_ALLOWED("not_allowed"),
	    NO_DATA("no_data"),
	    RUNTIME_ERROR("runtime_error"),
	    DB_ERROR("db_error");

	    private String codeString;

	    ErrorCode(String code) {
	      codeString = code;
	    }

	    public String getCodeString() {
	      return codeString;
	    }
	  }

	  String errorDescription;
	  ErrorCode errorCode;

	  public CustomBadRequestBuilder(ErrorCode code, String description){

		  errorCode = code;
		  errorDescription = description;
	  }

	  /**
	   * For MISSING_PARAM and the text "x missing", the body is
	   * {"error_code":"missing_parameter","error_description":"x missing"}.
	   */
	  public CustomBadRequest build() {
		  ObjectMapper mapper = new ObjectMapper();
		  ObjectNode errorNode = mapper.createObjectNode();
		  // Reads the enum's private field directly, which is allowed because the enum is nested
		  // in this class.
		  errorNode.put(ERROR_CODE, errorCode.codeString);
		  errorNode.put(ERROR_DESCRIPTION, errorDescription);
		  return new CustomBadRequest(errorNode);
	  }

}
