package com.hp.lyncqos.model.reports;

/**
 * Java class for Report.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;simpleType name="Report"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="mos"/&gt;
 *     &lt;enumeration value="qoe"/&gt;
 *     &lt;enumeration value="topTenLowestMos"/&gt;
 *     &lt;enumeration value="topTenHighUnacceptableCalls"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 *
 */
public enum Report {

    /**
     * Each constant carries the heading text used for its report column.
     */
    mos("MOS"),
    qoe("QOE"),
    topTenLowestMos("Top ten switches with Lowest average MOS score"),
    topTenHighUnacceptableCalls("Top ten switches with highest unacceptable calls");

    public final String columnHeader;

    private Report(final String colHdr) {
        columnHeader = colHdr;
    }

    /**
     * Matches the constant name case-sensitively, never the column header. An unknown or null
     * value returns null instead of throwing, so callers must check.
     */
    public static Report fromValue(String v) {
        for (Report t : Report.values()) {
            if (t.name().equals(v)) {
                return t;
            }
        }
        return null;
    }

    public String getColumnHeader() {
        return columnHeader;
    }

}
