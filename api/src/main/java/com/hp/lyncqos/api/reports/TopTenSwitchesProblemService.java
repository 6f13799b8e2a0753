package com.hp.lyncqos.api.reports;

import com.hp.lyncqos.model.Session;
import com.hp.lyncqos.model.dto.SessionQoe;
import com.hp.lyncqos.model.reports.Report;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * This component serves the different TopTenSwitchesProblemGenerator with the new reports and it manages the
 * correspondent calendar that are created every time again.
 */
public interface TopTenSwitchesProblemService {

    /**
     * Create and return the corresponding Report file and its pdfKey from the passed Report Model.
     * If all generated files are no longer available or the number of reports exceed the threshold, the report
     * file is not generated and the returned file is null.
     *
     * @param report       report model with the needed data to generate the report file.
     * @param startDate    calendar of startDate to filter in the report table.
     * @param endDate      calendar of endDate to filter in the report table.
     * @param qoeThreshold QoE threshold used as filter.
     * @return a Pair with the pdfKey and the corresponding generated file (null if the ReportFileData wasn't generated).
     * @throws Exception
     */
    UniformPair<String, File> generateReport(Report report, Calendar startDate, Calendar endDate, Double qoeThreshold)
            throws Exception;

    /**
     * Create and return the corresponding Report file and its pdfKey from the passed Report Model.
     * If all generated files are no longer available or the number of reports exceed the threshold, the report
     * file is not generated and the returned file is null.
     *
     * @param report       report model with the needed data to generate the report file.
     * @param startDate    calendar of startDate to filter in the report table.
     * @param endDate      calendar of endDate to filter in the report table.
     * @param sessionQoe   qoe of the session
     * @return a Pair with the pdfKey and the corresponding generated file (null if the ReportFileData wasn't generated).
     * @throws Exception
     */
    UniformPair<String, File> generateReport(Report report, Calendar startDate, Calendar endDate, SessionQoe sessionQoe)
            throws Exception;

    List<Session> getSessions(long startTime, long endTime) throws Exception;

}
