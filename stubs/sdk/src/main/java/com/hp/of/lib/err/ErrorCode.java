// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.err;

/**
 * The code of an OpenFlow error message; each error type has its own enum of codes.
 */
public interface ErrorCode {
}
