// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

import java.util.List;

import com.hp.of.lib.ProtocolVersion;

/**
 * An OpenFlow match: a list of fields. Two matches are equal when they have the same version
 * and the same fields in the same order.
 */
public interface Match {

    ProtocolVersion getVersion();

    /** The fields, in the order they were added. Not modifiable. */
    List<MatchField> getMatchFields();
}
