// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

/**
 * A match being built; see {@link MatchFactory#createMatch}.
 */
public interface MutableMatch extends Match {

    /** Appends a field; returns this match. */
    MutableMatch addField(MatchField field);

    /** An immutable copy of this match. */
    Match toImmutable();
}
