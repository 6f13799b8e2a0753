// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.msg;

/**
 * The outcome, to come, of a message sent to a datapath.
 */
public interface MessageFuture {

    /** The outcome of the request. */
    enum Result {
        /** No outcome yet. */
        UNSATISFIED,
        /** The datapath accepted the request. */
        SUCCESS,
        /** The datapath answered with an error message ({@link #reply()} is an OfmError). */
        OFM_ERROR,
        /** The request failed with an exception ({@link #cause()}). */
        EXCEPTION,
        /** No answer came in time. */
        TIMEOUT;

        public boolean isSuccess() {
            return this == SUCCESS;
        }

        public boolean isFailure() {
            return this == OFM_ERROR || this == EXCEPTION || this == TIMEOUT;
        }
    }

    /**
     * Waits up to the given time for the outcome.
     *
     * @param ms the longest wait, in milliseconds
     * @return true if the outcome is known, false if the wait timed out
     */
    boolean await(long ms) throws InterruptedException;

    /** The outcome so far. */
    Result result();

    /** The datapath's reply (an OfmError on OFM_ERROR), or null. */
    OpenflowMessage reply();

    /** The exception on EXCEPTION, or null. */
    Throwable cause();

    /** A one-line description of what went wrong, or null on success. */
    String problemString();
}
