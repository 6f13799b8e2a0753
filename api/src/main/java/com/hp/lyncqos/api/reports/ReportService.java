/*
 * Declares one report operation, which returns a String and a File together in a UniformPair.
 */
package com.hp.lyncqos.api.reports;

import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.lyncqos.model.reports.GraphType;
import com.hp.lyncqos.model.reports.Report;
import com.hp.lyncqos.model.reports.ReportType;

import java.io.File;
import java.util.Calendar;

public interface ReportService {

    /**
     * Any failure comes back as a checked Exception, so callers must catch it or rethrow it.
     */
    UniformPair<String, File> getReport(Report report, Calendar startDate, Calendar endDate, ReportType reportType, GraphType graphType, SubnetListDTO subnetListDTO) throws Exception;

}
