/*
 * Feeds label/count pairs to the Jasper fill engine one row at a time. next() advances the
 * iterator taken at construction and keeps the pair in current. getFieldValue() maps field "Name"
 * to the pair's first element and "Value" to its second.
 */
package com.hp.lyncqos.bl.reports;

import com.hp.lyncqos.api.reports.UniformPair;

import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class StatisticsCustomDataSource<A, B> implements JRDataSource {

    Iterator<UniformPair<A,B>> iter;
    UniformPair<A,B> current;

    static <A, B> StatisticsCustomDataSource<A, B> create(Iterable<UniformPair<A,B>> dataRequested) {
        return new StatisticsCustomDataSource<A, B>(dataRequested);
    }

    /**
     * The iterator is taken once, so this source can be walked only a single time.
     */
    StatisticsCustomDataSource(Iterable<UniformPair<A,B>> dataRequested) {
        iter = dataRequested.iterator();
    }

    public boolean next() throws JRException {
        if(iter.hasNext()) {
            current = iter.next();
            return true;
        }
        return false;
    }

    public Object getFieldValue(JRField field) throws JRException {
        // Before the first successful next() every field reads as null; unknown field names also
        // give null.
        if (current == null)
            return null;

        Object value = null;
        String fieldName = field.getName();

        if("Name".equals(fieldName)) {
            value = current.getFirst();
        } 
        else if ("Value".equals(fieldName)) {
            value = current.getSecond();
        }
        return value;
    }

}
