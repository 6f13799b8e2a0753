// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

/**
 * One field of a {@link Match}. Cast it to the view of its field type (e.g.
 * {@link MFieldBasicIp} for IPV4_SRC) to read its value.
 */
public interface MatchField {

    /** The field type; an {@link OxmBasicFieldType} for basic fields. */
    OxmFieldType getFieldType();
}
