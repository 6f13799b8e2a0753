/*
 * Names the three operations that can be applied to a subnet list.
 */
package com.hp.lyncqos.model;

public enum SubnetListOperationType {
	ADD, UPDATE, DELETE
}
