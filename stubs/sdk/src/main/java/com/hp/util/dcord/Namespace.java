// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.dcord;

/**
 * Name of a distributed map. Equal names are equal namespaces.
 */
public final class Namespace {

    private final String name;

    private Namespace(String name) {
        if (name == null)
            throw new IllegalArgumentException("null namespace");
        this.name = name;
    }

    public static Namespace valueOf(String name) {
        return new Namespace(name);
    }

    /**
     * Returns the namespace of the given class's replicated state, named after the class.
     */
    public static Namespace forReplicatedProcess(Class<?> type) {
        return new Namespace(type.getName());
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Namespace && ((Namespace) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
