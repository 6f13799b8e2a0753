// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.err.ErrorCode;
import com.hp.of.lib.err.ErrorType;

/**
 * An ERROR message: a datapath refused a request. Immutable.
 */
public class OfmError implements OpenflowMessage {

    private final ProtocolVersion version;
    private final ErrorType errorType;
    private final ErrorCode errorCode;
    private final String errorMessage;

    public OfmError(ProtocolVersion version, ErrorType errorType, ErrorCode errorCode,
                    String errorMessage) {
        this.version = version;
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public ProtocolVersion getVersion() {
        return version;
    }

    @Override
    public MessageType getType() {
        return MessageType.ERROR;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /** The code; its enum depends on the type (e.g. ECodeFlowModFailed). */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The text the datapath sent with the error. */
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "OfmError{" + version + " " + errorType + "/" + errorCode + ": " + errorMessage + "}";
    }

    @Override
    public String toDebugString() {
        return "ERROR " + version + "\n  type: " + errorType + "\n  code: " + errorCode
                + "\n  message: " + errorMessage;
    }
}
