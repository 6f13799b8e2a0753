// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.of.lib.instr;

/**
 * An OpenFlow action, made by {@link ActionFactory}. Cast it to the view of its type
 * ({@link ActOutput}, {@link ActSetField}, {@link ActSetQueue}) to read its value. Two actions
 * are equal when they have the same type and value.
 */
public interface Action {

    ActionType getActionType();
}
