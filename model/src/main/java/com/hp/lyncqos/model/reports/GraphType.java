package com.hp.lyncqos.model.reports;

/**
 * Java class for GraphType.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;simpleType name="GraphType"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="bar"/&gt;
 *     &lt;enumeration value="pie"/&gt;
 *     &lt;enumeration value="none"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 *
 */
public enum GraphType {

    /**
     * Constant names are spelled exactly as the schema values, so renaming one makes it differ
     * from the schema.
     */
    bar,
    pie,
    none

}
