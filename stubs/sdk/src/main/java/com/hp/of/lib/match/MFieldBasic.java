// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.match;

/**
 * A basic match field, as made by {@link FieldFactory}. Each one also implements the view of
 * its type: {@link MFieldBasicIp}, {@link MFieldBasicPort}, {@link MfbEthType},
 * {@link MfbIpProto}, {@link MfbVlanVid} or {@link MFieldBasicInt}.
 */
public interface MFieldBasic extends MatchField {
}
