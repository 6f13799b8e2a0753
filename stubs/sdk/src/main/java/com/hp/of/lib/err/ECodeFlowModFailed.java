// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.err;

/**
 * Error codes of {@link ErrorType#FLOW_MOD_FAILED}.
 */
public enum ECodeFlowModFailed implements ErrorCode {
    UNKNOWN,
    TABLE_FULL,
    BAD_TABLE_ID,
    EPERM,
    BAD_COMMAND,
    BAD_FLAGS,
    UNSUPPORTED_ACTION_LIST
}
