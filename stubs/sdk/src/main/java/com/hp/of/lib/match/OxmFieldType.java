// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

/**
 * The type of a match field, as reported by {@link MatchField#getFieldType()}. The basic
 * (OpenFlow-defined) types are {@link OxmBasicFieldType}.
 */
public interface OxmFieldType {
}
