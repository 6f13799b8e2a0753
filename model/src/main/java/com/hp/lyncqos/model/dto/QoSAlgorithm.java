/*
 * Single-constant set of QoS algorithms; VEGA_DSCP is the only option.
 */
package com.hp.lyncqos.model.dto;

public enum QoSAlgorithm {
    VEGA_DSCP
}
