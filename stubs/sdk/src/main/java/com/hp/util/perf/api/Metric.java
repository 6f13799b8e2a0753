// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util.perf.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose calls are measured, under the given operation name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Metric {

    /** Name of the measured operation. */
    String op();
}
