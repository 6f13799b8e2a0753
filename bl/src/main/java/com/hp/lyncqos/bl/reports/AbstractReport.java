/*
 * Builds JasperReports design objects for reports that share one page layout, and exports filled
 * reports to PDF files in an output directory. createReport sets up the page, three named text
 * styles, four String parameters and the title band from standardTitle. createTableReport,
 * createChartReport, createPieChart and createBarChart start from that base and add a detail band
 * or a summary-band chart. The table builder finds the styles by the names createReport
 * registered, and the chart builders find their chart as the first element of the summary band.
 * returnPdfLocation writes a filled report under getReportOutputDir and reads the file back
 * through getCachedReport, which accepts only names that pass isValidFile.
 */
package com.hp.lyncqos.bl.reports;

import com.hp.lyncqos.api.reports.UniformPair;
import com.hp.lyncqos.model.reports.Report;

import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.charts.JRCategoryDataset;
import net.sf.jasperreports.charts.design.JRDesignCategoryDataset;
import net.sf.jasperreports.charts.design.JRDesignCategorySeries;
import net.sf.jasperreports.charts.design.JRDesignPieDataset;
import net.sf.jasperreports.charts.design.JRDesignPiePlot;
import net.sf.jasperreports.engine.JRChartDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignChart;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class, implementing all methods that are general for all reports (that
 * is; general look of the report, column headers, etc).
 *
 */
public class AbstractReport {
    
    private static final Logger log = LoggerFactory.getLogger(AbstractReport.class);
    
    /**
     * Font size passed to createReport when no size is given; chart type 9 uses
     * PIE_CHART_FONT_SIZE instead.
     */
    public static final int DEFAULT_FONT_SIZE = 7;
    public static final int PIE_CHART_FONT_SIZE = 8;
    
    /**
     * These names must match the $P{...} references in standardTitle, which createReport declares
     * as String parameters before the title band is built.
     */
    public static final String REPORT_TITLE_PARAM = "ReportTitle";
    public static final String REPORT_START_TIME = "ReportStartTime";
    public static final String REPORT_END_TIME = "ReportEndTime";
    public static final String REPORT_LOCATION = "ReportLocation";
    
    /**
     * Not final, so it can be reassigned within the package; it is joined directly to a file name,
     * so it must end with a path separator.
     */
    static String DEFAULT_REPORT_OUTPUT_DIR = "/tmp/";
    
    public static final String TIME_FIELD = "Time";
    public static final String NAME_FIELD = "Name";
    public static final String VALUE_FIELD = "Value";
    
    /**
     * Each %s is filled with a field name, e.g. String.format(VALUE_EXPRESSION_FORMAT, "Value")
     * gives "$F{Value}"; the two time formats wrap the field in new Date(...), so that field
     * should hold epoch milliseconds.
     */
    public static final String TIME_EXPRESSION_FORMAT = "new Date($F{%s})";
    public static final String STIME_EXPRESSION_FORMAT = "new SimpleDateFormat(\"dd-M-yyyy HH:mm:ss\").format(new Date($F{%s}))";
    public static final String VALUE_EXPRESSION_FORMAT = "$F{%s}";
    
    public static final int DEFAULT_DB_QUERY_LIMIT = 50000;
    /**
     * Volatile so a value written by one thread is seen by others; it starts at
     * DEFAULT_DB_QUERY_LIMIT.
     */
    protected static volatile int DB_QUERY_LIMIT = DEFAULT_DB_QUERY_LIMIT;
    
    /**
     * The band is 150 high; the location flag adds a "Location:" row at y 65 and moves the
     * separator line from y 75 down to y 85 so it sits below that row.
     */
    protected final JRDesignBand standardTitle(JRDesignStyle normalStyle, JRDesignStyle boldStyle, boolean location) {
        // Title
        JRDesignBand band = new JRDesignBand();
        band.setHeight(150);
        
        JRDesignTextField date = new JRDesignTextField();
        initElement(date, 21, 0, 80, 16);
        date.setHorizontalAlignment(net.sf.jasperreports.engine.type.HorizontalAlignEnum.LEFT);
        date.setVerticalAlignment(net.sf.jasperreports.engine.type.VerticalAlignEnum.TOP);
        date.setStyle(boldStyle);
        date.setFontSize(9);
        JRDesignExpression dateExp = new JRDesignExpression();
        dateExp.setText("\"Created: \"");
        date.setExpression(dateExp);
        band.addElement(date);
        
        date = new JRDesignTextField();
        initElement(date, 63, 0, 200, 16);
        date.setHorizontalAlignment(net.sf.jasperreports.engine.type.HorizontalAlignEnum.LEFT);
        date.setVerticalAlignment(net.sf.jasperreports.engine.type.VerticalAlignEnum.TOP);
        date.setStyle(normalStyle);
        date.setFontSize(9);
        dateExp = new JRDesignExpression();
        // The timestamp is computed by the report expression when the report is filled, not when
        // this design is built.
        dateExp.setText("new SimpleDateFormat(\"EEE d MMM yyyy hh:mm:ss a z\").format(GregorianCalendar.getInstance().getTime())");
        date.setExpression(dateExp);
        band.addElement(date);
        
        // Report title text
        JRDesignTextField textField = new JRDesignTextField();
        // Blank instead of the text "null" when the parameter was not supplied at fill time.
        textField.setBlankWhenNull(true);
        initElement(textField, 0, 11, 500, 30);
        textField.setHorizontalAlignment(net.sf.jasperreports.engine.type.HorizontalAlignEnum.CENTER);
        textField.setVerticalAlignment(net.sf.jasperreports.engine.type.VerticalAlignEnum.BOTTOM);
        textField.setStyle(normalStyle);
        textField.setFontSize(18);
        JRDesignExpression expression = new JRDesignExpression();
        expression.setText("$P{ReportTitle}");
        textField.setExpression(expression);
        band.addElement(textField);
        
        // From: TIME
        textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        initElement(textField, 21, 50, 50, 16);
        textField.setHorizontalAlignment(net.sf.jasperreports.engine.type.HorizontalAlignEnum.LEFT);
        textField.setVerticalAlignment(net.sf.jasperreports.engine.type.VerticalAlignEnum.BOTTOM);
        textField.setStyle(boldStyle);
        textField.setFontSize(9);
        expression = new JRDesignExpression();
        expression.setText("\"From: \"");
        textField.setExpression(expression);
        band.addElement(textField);
        textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        initElement(textField, 53, 50, 200, 16);
        textField.setHorizontalAlignment(net.sf.jasperreports.engine.type.HorizontalAlignEnum.LEFT);
        textField.setVerticalAlignment(net.sf.jasperreports.engine.type.VerticalAlignEnum.BOTTOM);
        textField.setStyle(normalStyle);
        textField.setFontSize(9);
        expression = new JRDesignExpression();
        expression.setText("$P{ReportStartTime}");
        textField.setExpression(expression);
        band.addElement(textField);
        
        // To: TIME
        textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        initElement(textField, 260, 50, 50, 16);
        textField.setHorizontalAlignment(net.sf.jasperreports.engine.type.HorizontalAlignEnum.RIGHT);
        textField.setVerticalAlignment(net.sf.jasperreports.engine.type.VerticalAlignEnum.BOTTOM);
        textField.setStyle(boldStyle);
        textField.setFontSize(9);
        expression = new JRDesignExpression();
        expression.setText("\"To: \"");
        textField.setExpression(expression);
        band.addElement(textField);
        textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        initElement(textField, 315, 50, 200, 16);
        textField.setHorizontalAlignment(net.sf.jasperreports.engine.type.HorizontalAlignEnum.LEFT);
        textField.setVerticalAlignment(net.sf.jasperreports.engine.type.VerticalAlignEnum.BOTTOM);
        textField.setStyle(normalStyle);
        textField.setFontSize(9);
        expression = new JRDesignExpression();
        expression.setText("$P{ReportEndTime}");
        textField.setExpression(expression);
        band.addElement(textField);
        
        // Both branches end with a full-width (555) separator line; only its y position and the
        // extra label/value pair differ.
        if (location) {
        
        textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        initElement(textField, 21, 65, 60, 16);
        textField.setHorizontalAlignment(net.sf.jasperreports.engine.type.HorizontalAlignEnum.LEFT);
        textField.setVerticalAlignment(net.sf.jasperreports.engine.type.VerticalAlignEnum.BOTTOM);
        textField.setStyle(boldStyle);
        textField.setFontSize(9);
        expression = new JRDesignExpression();
        expression.setText("\"Location: \"");
        textField.setExpression(expression);
        band.addElement(textField);
        
        textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        initElement(textField, 70, 65, 200, 16);
        textField.setHorizontalAlignment(net.sf.jasperreports.engine.type.HorizontalAlignEnum.LEFT);
        textField.setVerticalAlignment(net.sf.jasperreports.engine.type.VerticalAlignEnum.BOTTOM);
        textField.setStyle(normalStyle);
        textField.setFontSize(9);
        expression = new JRDesignExpression();
        expression.setText("$P{ReportLocation}");
        textField.setExpression(expression);
        band.addElement(textField);
        
        // Separator line
        JRDesignLine line = new JRDesignLine();
        initElement(line, 0, 85, 555, 0);
        band.addElement(line);
        
        } else {
            // Separator line
            JRDesignLine line = new JRDesignLine();
            initElement(line, 0, 75, 555, 0);
            band.addElement(line);
        }
        return band;
    }
    
    /**
     * The style's name is the key that createTableReport later looks up in the design's style map,
     * so renaming it in createReport breaks that lookup.
     */
    protected JRDesignStyle createTextStyle(String base, String actualFont, int fontSize) {
        JRDesignStyle textStyle = new JRDesignStyle();
        textStyle.setName(base);
        textStyle.setFontName("DejaVu Sans");
        textStyle.setDefault(true);
        textStyle.setFontSize(fontSize);
        // The PDF font, Cp1252 encoding and no-embedding settings only affect PDF export.
        textStyle.setPdfFontName(actualFont);
        textStyle.setPdfEncoding("Cp1252");
        textStyle.setPdfEmbedded(false);
        return textStyle;
    }
    
    /**
     * Coordinates are relative to the containing band or frame.
     */
    protected void initElement(JRDesignElement element, int x, int y, int width, int height) {
        element.setX(x);
        element.setY(y);
        element.setWidth(width);
        element.setHeight(height);
    }
    
    /**
     * Besides the position, sets the given foreground colour over a fixed dark grey (51,51,51)
     * background; OPAQUE mode is what makes the background get painted.
     */
    protected void initElement(JRDesignElement element, int x, int y, int width, int height, Color forecolor) {
        initElement(element, x, y, width, height);
        element.setForecolor(forecolor);
        element.setBackcolor(new Color(51, 51, 51));
        element.setMode(net.sf.jasperreports.engine.type.ModeEnum.OPAQUE);
    }
    
    /**
     * The name is what $F{name} expressions refer to, and the class must match what the data
     * source returns for that name.
     */
    protected JRDesignField createField(String name, Class<?> valueClass) {
        JRDesignField field = new JRDesignField();
        field.setName(name);
        field.setValueClass(valueClass);
        return field;
    }
    
    /**
     * A null band is replaced with an empty one, so the design always has a column footer; the
     * page footer and summary setters below follow the same rule.
     */
    protected void setColumnFooter(JasperDesign design, JRDesignBand band) {
        JRDesignBand columnFooter = band;
        if (columnFooter == null) {
            columnFooter = new JRDesignBand();
        }
        design.setColumnFooter(columnFooter);
    }
    
    protected void setPageFooter(JasperDesign design, JRDesignBand band) {
        JRDesignBand pageFooter = band;
        if (pageFooter == null) {
            pageFooter = new JRDesignBand();
        }
        design.setPageFooter(pageFooter);
    }
    
    protected void setSummary(JasperDesign design, JRDesignBand band) {
        JRDesignBand summaryBand = band;
        if (summaryBand == null) {
            summaryBand = new JRDesignBand();
        }
        design.setSummary(summaryBand);
    }
    
    /**
     * Uses DEFAULT_FONT_SIZE for all three text styles.
     */
    protected JasperDesign createReport(boolean location) throws JRException {
        return createReport(DEFAULT_FONT_SIZE, location);
    }
    
    protected JasperDesign createReport(int fontSize, boolean location) throws JRException {
        // Set up jasper design
        JasperDesign jasperDesign = new JasperDesign();
        jasperDesign.setName("Aruba Optimizer App Report Design");
        // A4 portrait in points: 595 wide minus the 20-point left and right margins leaves the
        // 555-point column width used for every full-width element.
        jasperDesign.setPageWidth(595);
        jasperDesign.setPageHeight(842);
        jasperDesign.setColumnWidth(555);
        jasperDesign.setColumnSpacing(0);
        jasperDesign.setLeftMargin(20);
        jasperDesign.setRightMargin(20);
        jasperDesign.setTopMargin(30);
        jasperDesign.setBottomMargin(30);
        jasperDesign.setName("Template Report");
        
        // Text normal, bold and italic styles
        JRDesignStyle normalStyle = createTextStyle("Sans_Normal", "Helvetica",
                fontSize);
        jasperDesign.addStyle(normalStyle);
        
        JRDesignStyle boldStyle = createTextStyle("Sans_Bold", "Helvetica-Bold",
                fontSize);
        jasperDesign.addStyle(boldStyle);
        
        JRDesignStyle italicStyle = createTextStyle("Sans_Italic", "Helvetica-Oblique",
                fontSize);
        jasperDesign.addStyle(italicStyle);
        
        // Report title
        JRDesignParameter parameter = new JRDesignParameter();
        parameter.setName(REPORT_TITLE_PARAM);
        parameter.setValueClass(String.class);
        jasperDesign.addParameter(parameter);
        
        // Report start time
        parameter = new JRDesignParameter();
        parameter.setName(REPORT_START_TIME);
        parameter.setValueClass(String.class);
        jasperDesign.addParameter(parameter);
        
        // Report end time
        parameter = new JRDesignParameter();
        parameter.setName(REPORT_END_TIME);
        parameter.setValueClass(String.class);
        jasperDesign.addParameter(parameter);
        
        parameter = new JRDesignParameter();
        parameter.setName(REPORT_LOCATION);
        parameter.setValueClass(String.class);
        jasperDesign.addParameter(parameter);
        
        // Standard title
        JRDesignBand title = standardTitle(normalStyle, boldStyle, location);
        jasperDesign.setTitle(title);
        
        return jasperDesign;
    }
    
    /**
     * Reset per report with SYSTEM calculation, so the engine does not derive the value from an
     * expression.
     */
    protected JRDesignVariable createVariable(String name) {
        JRDesignVariable variable = new JRDesignVariable();
        variable.setName(name);
        variable.setResetType(ResetTypeEnum.REPORT);
        variable.setCalculation(CalculationEnum.SYSTEM);
        return variable;
    }
    
    /**
     * Replaces any expression already set on the text field.
     */
    private void addExpressionToDesignElement(JRDesignTextField textField, String expressionTest) {
        JRDesignExpression expression = new JRDesignExpression();
        expression.setText(expressionTest);
        textField.setExpression(expression);
    }
    
    /**
     * Each column gets a bold header cell inside a dark frame in the page header, which repeats on
     * every page, plus a field, a same-named variable and a text cell in the detail band. Column
     * widths share the 555-point row in proportion to size + 1.
     */
    protected JasperDesign createTableReport(List<CustomColumn> columns, boolean location) throws
            JRException {
        // Initialise report design
        JasperDesign tableReport = createReport(location);
        Color reportColor = new Color(51, 51, 51);
        
        // Header band holding the column titles
        JRDesignBand band = new JRDesignBand();
        band.setHeight(20);
        
        JRDesignFrame frame = new JRDesignFrame();
        initElement(frame, 0, 5, 555, 15, reportColor);
        band.addElement(frame);
        
        // Determine the width by size for each column
        float totalSize = 0f;
        for (int i = 0; i < columns.size(); i++) {
            CustomColumn cc = columns.get(i);
            totalSize += cc.size;
            totalSize += 1f;
        }
        
        // For an empty list this is 555/0, which is Infinity in float arithmetic; the loop below
        // does not run, so no cell uses it.
        float widthPerSize = 555f / totalSize;
        
        // These names were registered by createTextStyle in createReport; if a name changed, the
        // lookup would return null.
        JRStyle boldStyle = tableReport.getStylesMap().get("Sans_Bold");
        JRStyle normalStyle = tableReport.getStylesMap().get("Sans_Normal");
        
        JRDesignBand dataBand = new JRDesignBand();
        dataBand.setHeight(20);
        
        int start = 0;
        int width = 0;
        for (int i = 0; i < columns.size(); i++) {
            CustomColumn cc = columns.get(i);
            JRDesignStaticText staticText = new JRDesignStaticText();
            // The cast truncates, e.g. (3 × 79.29) = 237 and (4 × 79.29) = 317, so the cells can
            // end a few points short of 555.
            width = (int) ((cc.size + 1) * widthPerSize);
            initElement(staticText, start, 0, width, 15, Color.white);
            staticText.setStyle(boldStyle);
            staticText.setText(cc.header);
            frame.addElement(staticText);
            
            // Declaring a field with the same name twice would make addField throw JRException, so
            // fieldName must be unique among the columns.
            JRDesignField field = createField(cc.fieldName, cc.fieldClass);
            tableReport.addField(field);
            
            JRDesignVariable variable = createVariable(cc.fieldName);
            tableReport.addVariable(variable);
            
            JRDesignTextField textField = new JRDesignTextField();
            initElement(textField, start, 4, width, 15);
            textField.setHorizontalAlignment(net.sf.jasperreports.engine.type.HorizontalAlignEnum.LEFT);
            textField.setStyle(normalStyle);
            
            // fieldExpressionFormat must contain one %s, which receives the field name, e.g.
            // "$F{%s}" becomes "$F{Duration}".
            addExpressionToDesignElement(textField, String.format(cc.fieldExpressionFormat,
                    cc.fieldName));
            
            dataBand.addElement(textField);
            
            // Cells are laid left to right; the header cell and the data cell of a column share
            // the same start and width, so they line up.
            start += width;
        }
        
        // The header frame is set only after the loop has filled it with every column title.
        tableReport.setPageHeader(band);
        
        // An empty column header band, because the column titles live in the page header.
        band = new JRDesignBand();
        tableReport.setColumnHeader(band);
                
        // Separator line
        JRDesignLine line = new JRDesignLine();
        // FLOAT positioning moves the row separator down if a data cell above it grows.
        initElement(line, 0, 19, 555, 0);
        line.setForecolor(new Color(128, 128, 128));
        line.setPositionType(net.sf.jasperreports.engine.type.PositionTypeEnum.FLOAT);
        dataBand.addElement(line);
        
        ((JRDesignSection) tableReport.getDetailSection()).addBand(dataBand);
        
        // The table report gets empty footers and summary.
        setColumnFooter(tableReport, null);
        
        setPageFooter(tableReport, null);
        
        setSummary(tableReport, null);
        
        return tableReport;
    }
    
    /**
     * Subclasses and getCachedReport build file paths from this value.
     */
    protected static String getReportOutputDir() {
        return DEFAULT_REPORT_OUTPUT_DIR;
    }
    
    /**
     * An empty print is swapped for the placeholder from getEmptyDataPDF before export. The pair
     * holds the name and the cached file on success; both are null if export fails or a
     * NullPointerException occurs.
     */
    protected UniformPair<String, File> returnPdfLocation(JasperPrint print, String cacheName) {
        JasperPrint report = print;
        List<JRPrintPage> pages = report.getPages();
        // A print can have a first page that holds no elements, so both cases are checked.
        if (pages.isEmpty()) {
            report = getEmptyDataPDF();
        } else {
            // to understand if there is any data
            JRPrintPage firstPage = pages.get(0);
            if (firstPage.getElements().isEmpty()) {
                report = getEmptyDataPDF();
            }
        }
        
        String name = null;
        File file = null;
        try {
            // The file name is the cache name plus ".pdf" in the output directory, and an existing
            // file with that name is overwritten.
            JasperExportManager.exportReportToPdfFile(report, getReportOutputDir() + cacheName + ".pdf");
            name = cacheName;
            // The file is looked up again rather than built from the path; if cacheName fails
            // isValidFile the pair holds the name with a null file.
            file = getCachedReport(name);
        } catch (JRException e) {
            log.error("Error saving report: {}", e);
        } catch (NullPointerException e) {
            // Reached, for example, when cacheName is null or the output directory cannot be
            // listed, since File.listFiles then returns null.
            log.error("Could not load file: {}", e);
        }
        
        return new UniformPair<String, File>(name, file);
    }
    
    /*
     * Gets cached report from directory if exists, null if it does not.
     */
    protected static File getCachedReport(String location) {
        // A name that fails isValidFile never reaches the file system, and null is returned.
        if (isValidFile(location)) {
            File dir = new File(getReportOutputDir());
            final String desiredFileName = location + ".pdf";
            // Lists only entries whose name is exactly location + ".pdf", so the result has at
            // most one element.
            File[] retrievedFiles = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.equals(desiredFileName);
                }
            });
            // No match means the report is not cached yet.
            if (retrievedFiles.length == 0) {
                return null;
            } else {
                return retrievedFiles[0];
            }
        } else {
            return null;
        }
    }
    
    /*
     * Validates if a filename is "safe".
     */
    static boolean isValidFile(String location) {
        // A name without a hyphen is rejected, e.g. "report" fails while "report-42" passes.
        if (!location.contains("-")) {
            return false;
        }
        // Path separators and ".." are rejected before the pattern check, so the name cannot leave
        // the output directory.
        if (location.contains("..") || location.contains("\\") || location.contains("/")) {
            return false;
        }
        // Letters, digits and hyphens only, over the whole string; an empty string does not match
        // because of the +.
        String filenamepattern = "^[A-Za-z0-9-]+$";
        Pattern pattern = Pattern.compile(filenamepattern);
        Matcher matcher = pattern.matcher(location);
        return matcher.matches();
    }
    
    /**
     * Prints some information about the report if no data was found at all
     */
    protected static JasperPrint getEmptyDataPDF() {
        // Builds the placeholder as an already-filled print with one page and one text element, so
        // no design or data source is needed.
        JRDesignStyle normalStyle = new JRDesignStyle();
        
        JRPrintPage page = new net.sf.jasperreports.engine.base.JRBasePrintPage();
        JasperPrint jasperPrint = new JasperPrint();
        jasperPrint.setName("NoReport");
        jasperPrint.setPageWidth(595);
        jasperPrint.setPageHeight(842);

        JRPrintText text = new net.sf.jasperreports.engine.base.JRBasePrintText(jasperPrint.getDefaultStyleProvider());
        text.setX(40);
        text.setY(150);
        // Placed at x 40 with width 555, so the text box reaches the 595-point page edge.
        text.setWidth(555);
        text.setHeight(200);
        // The text height equals the box height, so the text is laid out over the full 200 points.
        text.setTextHeight(text.getHeight());
        text.setHorizontalAlignment(HorizontalAlignEnum.JUSTIFIED);
        text.setLineSpacingFactor(1.329241f);
        text.setLeadingOffset(-4.076172f);
        text.setStyle(normalStyle);
        text.setFontSize(14);
        text.setText("No data available with given parameters.");
        page.addElement(text);
        jasperPrint.addPage(page);
        return jasperPrint;
    }
    
    /**
     * Describes one table column for createTableReport: header text, field name and class, the
     * expression format filled with the field name, and a relative size for its width.
     */
    protected static class CustomColumn {
        
        public final String header;
        public final String fieldName;
        public final Class<?> fieldClass;
        public final String fieldExpressionFormat;
        public final int size;
        
        public CustomColumn(String header, String fieldName, Class<?> fieldClass, String fieldExpressionFormat, int size) {
            this.header = header;
            this.fieldName = fieldName;
            this.fieldClass = fieldClass;
            this.fieldExpressionFormat = fieldExpressionFormat;
            this.size = size;
        }
        
    }
    
    /**
     * The summary band holds a single chart, which createPieChart and createBarChart later fetch
     * as element 0. Type 9 uses the larger pie font size and hides the legend; type 12 gets a
     * shorter chart shifted right and an extra Time field.
     */
    protected JasperDesign createChartReport(byte chartType, boolean location) throws JRException {
        JasperDesign chartDesign;
        // The type value decides the font size here, the legend, the geometry and the fields
        // below.
        if (chartType == 9) {
            chartDesign = createReport(PIE_CHART_FONT_SIZE, location);
        } else {
            chartDesign = createReport(location);
        }
        
        JRDesignBand band = new JRDesignBand();
        band.setHeight(510);
        
        JRDesignChart chart = new JRDesignChart(chartDesign, chartType);
        chart.setShowLegend(chartType != 9);
        // E.g. type 12 gives x 16, y 32, 450 × 350; any other type gives x 6, y 32, 450 × 450.
        initElement(chart, chartType == 12 ? 16 : 6, 32, 450,
                chartType == 12 ? 350 : 450);
        
        // Add fields & variables
        if (chartType != 12) {
            // Name and Value back the key and value expressions that createPieChart adds.
            JRDesignField field = createField(NAME_FIELD, String.class);
            chartDesign.addField(field);
            
            field = createField(VALUE_FIELD, Long.class);
            chartDesign.addField(field);
        } else {
            //THIS PART IS FOR BAR CHART ONLY. IT HAS TO MATCH THE CHART
            JRDesignField field = createField(NAME_FIELD, String.class);
            chartDesign.addField(field);
            
            field = createField(TIME_FIELD, Long.class);
            chartDesign.addField(field);
            
            field = createField(VALUE_FIELD, Long.class);
            chartDesign.addField(field);
        }
        
        // Placed in the summary band, so the chart is drawn once after all records, not per row.
        band.addElement(chart);
        
        setSummary(chartDesign, band);
        
        return chartDesign;
    }
    
    /**
     * The chart depends on fields Name (String) and Value (Long) coming from the data source.
     */
    protected JasperDesign createPieChart(boolean location) throws JRException {
        JasperDesign pieChartReport = createChartReport((byte) 9, location);
        
        // Depends on createChartReport having put the chart as the first element of the summary
        // band.
        JRDesignChart pieChart = (JRDesignChart) pieChartReport.getSummary().getElements()[0];
        JRDesignPiePlot piePlot = (JRDesignPiePlot) pieChart.getPlot();
        // The pie label tokens are {0} section key, {1} value and {2} percentage, e.g. "Audio
        // (40%) (120)".
        piePlot.setLabelFormat("{0} ({2}) ({1})");
        
        JRChartDataset ds = pieChart.getDataset();
        // Built from the chart's current dataset, so its existing dataset settings carry over to
        // the pie dataset.
        JRDesignPieDataset pieDs = new JRDesignPieDataset(ds);
        
        JRDesignExpression expression = new JRDesignExpression();
        expression.setText(String.format(VALUE_EXPRESSION_FORMAT, NAME_FIELD));
        pieDs.setKeyExpression(expression);
        
        expression = new JRDesignExpression();
        expression.setText(String.format(VALUE_EXPRESSION_FORMAT, VALUE_FIELD));
        pieDs.setValueExpression(expression);
        
        // Replaces the chart's dataset so the key and value expressions take effect.
        pieChart.setDataset(pieDs);
        
        // REPORT evaluation time waits until every record has been read, so the chart covers the
        // whole data set.
        pieChart.setEvaluationTime(EvaluationTimeEnum.REPORT);
        // Loaded by class name when the report is filled, so this class must be on the classpath
        // under exactly this name.
        pieChart.setCustomizerClass("com.hp.lyncqos.bl.reports.PieChartCustomizer");
        
        // The summary band already holds the chart, so only the footers are set to empty bands
        // here.
        setColumnFooter(pieChartReport, null);
        
        setPageFooter(pieChartReport, null);
        
        return pieChartReport;
    }

    /**
     * Each of the three series takes its key from Name, its category from Time formatted as
     * "dd-M-yyyy HH:mm:ss", and its value from Value. The design needs fields Name (String), Time
     * (Long) and Value (Long), which createChartReport adds for type 12.
     */
    protected JasperDesign createBarChart(Report reportName, boolean location) throws JRException {
        String expressionText;
        JasperDesign barChartReport = createChartReport((byte) 12, location);
        JRDesignChart barChart = (JRDesignChart) barChartReport.getSummary().getElements()[0];
        JRCategoryDataset ds = (JRCategoryDataset) barChart.getDataset();
        // Built from the chart's existing category dataset, so its settings carry over.
        JRDesignCategoryDataset barDs = new JRDesignCategoryDataset(ds);
        
        JRDesignCategorySeries catSeries = new JRDesignCategorySeries();
        
        JRDesignExpression exp = new JRDesignExpression();
        // The series key decides which stack segment a row's value goes into.
        expressionText = String.format(VALUE_EXPRESSION_FORMAT, NAME_FIELD);
        exp.setText(expressionText);
        catSeries.setSeriesExpression(exp);
        
        exp = new JRDesignExpression();
        // Each distinct formatted timestamp becomes its own category on the axis, to the second.
        expressionText = String.format(STIME_EXPRESSION_FORMAT, TIME_FIELD);
        exp.setText(expressionText);
        catSeries.setCategoryExpression(exp);
        
        exp = new JRDesignExpression();
        expressionText = String.format(VALUE_EXPRESSION_FORMAT, VALUE_FIELD);
        exp.setText(expressionText);
        catSeries.setValueExpression(exp);
        
        JRDesignCategorySeries catSeries2 = new JRDesignCategorySeries();
        
        exp = new JRDesignExpression();
        expressionText = String.format(VALUE_EXPRESSION_FORMAT, NAME_FIELD);
        exp.setText(expressionText);
        catSeries2.setSeriesExpression(exp);
        
        exp = new JRDesignExpression();
        expressionText = String.format(STIME_EXPRESSION_FORMAT, TIME_FIELD);
        exp.setText(expressionText);
        catSeries2.setCategoryExpression(exp);
        
        exp = new JRDesignExpression();
        expressionText = String.format(VALUE_EXPRESSION_FORMAT, VALUE_FIELD);
        exp.setText(expressionText);
        catSeries2.setValueExpression(exp);
        
        JRDesignCategorySeries catSeries3 = new JRDesignCategorySeries();
        
        exp = new JRDesignExpression();
        expressionText = String.format(VALUE_EXPRESSION_FORMAT, NAME_FIELD);
        exp.setText(expressionText);
        catSeries3.setSeriesExpression(exp);
        
        exp = new JRDesignExpression();
        expressionText = String.format(STIME_EXPRESSION_FORMAT, TIME_FIELD);
        exp.setText(expressionText);
        catSeries3.setCategoryExpression(exp);
        
        exp = new JRDesignExpression();
        expressionText = String.format(VALUE_EXPRESSION_FORMAT, VALUE_FIELD);
        exp.setText(expressionText);
        catSeries3.setValueExpression(exp);
        
        // Series are added in this order, which is the order the dataset holds them.
        barDs.addCategorySeries(catSeries);
        barDs.addCategorySeries(catSeries2);
        barDs.addCategorySeries(catSeries3);

        // Replaces the chart's dataset so these series take effect.
        barChart.setDataset(barDs);
        
        barChart.setEvaluationTime(EvaluationTimeEnum.REPORT);
        // Like the pie customizer, loaded by class name when the report is filled.
        barChart.setCustomizerClass("com.hp.lyncqos.bl.reports.StackedBarChartCustomizer");
        
        // The summary band holds the chart; only the column and page footers are set to empty
        // bands.
        setColumnFooter(barChartReport, null);
        
        setPageFooter(barChartReport, null);
        
        return barChartReport;
    }
    
}
