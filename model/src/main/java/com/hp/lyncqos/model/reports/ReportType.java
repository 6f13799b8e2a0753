package com.hp.lyncqos.model.reports;

/**
 * Java class for ReportType.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ReportType"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="graph"/&gt;
 *     &lt;enumeration value="table"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 *
 */
public enum ReportType {

    /**
     * Constant names equal the schema values exactly, so renaming one makes it differ from the
     * schema enumeration.
     */
    graph,
    table

}
