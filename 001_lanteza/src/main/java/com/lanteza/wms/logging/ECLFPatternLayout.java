/*
 * Formats log4j events as delimited lines and drops events whose MDC category or event value fails
 * the configured include and exclude lists, returning an empty string for them. The fields,
 * delimiter and quoting setters each call buildPattern, which builds a conversion pattern and a
 * matching header line and reparses the pattern into converterChain. format then walks that chain,
 * and getHeader expands date placeholders in the stored header. The setters can be called in any
 * order, because each one rebuilds from the current state, and buildPattern does nothing until a
 * field list is set. The two StringBuffers are instance state reused by every call to format.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Layout for extended common log file format
 */
public class ECLFPatternLayout extends PatternLayout {

    /**
     * Holds the line being built; format clears it, or replaces it once it has grown past 1024
     * characters, so one long line does not keep a large buffer for the life of the layout.
     */
    private StringBuffer outputBuffer = new StringBuffer(256);
    /**
     * Receives the output of one converter at a time so it can be rewritten before it is appended
     * to outputBuffer.
     */
    private StringBuffer tempBuffer = new StringBuffer(256);
    private String conversionPattern;
    /**
     * Head of the linked converter list produced by parsing the conversion pattern; format follows
     * each converter's next link until it reaches null.
     */
    private PatternConverter converterChain;
    /**
     * Read once when the class loads; getHeader substitutes this value for a marker token in the
     * header.
     */
    public static final String LINE_SEP = System.getProperty(Base64.insert("", 77 + 56));

    private String header = null;
    private String fields = null;
    private String outputHeader;
    /**
     * Each include or exclude list is null when it has no valid entries, and format treats a null
     * list as no filtering.
     */
    private List categoryIncludes = null;
    private List eventIncludes = null;
    private List categoryExcludes = null;
    private List eventExcludes = null;
    /**
     * Tab unless setDelimeter chooses otherwise; buildPattern puts it between fields in both the
     * pattern and the header.
     */
    private String delimiter = "\t";
    private boolean quoteFields = false;

    /**
     * Creates the layout with the given conversion pattern.
     * 
     * @param pattern
     */
    public ECLFPatternLayout(String pattern) {
        outputHeader = Base64.insert("", -63 - -20);
        conversionPattern = pattern;
        // A null pattern falls back to a fixed default pattern, so converterChain is always set
        // after this constructor.
        PatternParser patternParser = createPatternParser(pattern == null ? Base64.insert("", 11 * 31) : pattern);
        converterChain = patternParser.parse();
    }

    /**
     * Default constructor
     */
    public ECLFPatternLayout() {
        // This constructor leaves converterChain null, so format emits nothing until
        // setConversionPattern or setFields is called.
        outputHeader = Base64.insert("", 43 * 15);
    }

    /**
     * Set the ConversionPattern used.
     * 
     * @param conversionPattern
     */
    public void setConversionPattern(String conversionPattern) {
        this.conversionPattern = conversionPattern;
        // Parsing happens here rather than in format, so a malformed pattern shows up when the
        // layout is configured.
        PatternParser patternParser = createPatternParser(conversionPattern);
        converterChain = patternParser.parse();
    }

    /**
     * Sets the header
     * 
     * @param header
     */
    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * Sets the flag to output the header.
     * 
     * @param header
     */
    public void setOutputHeader(String header) {
        // The value is trimmed here and compared without regard to case in getHeader.
        outputHeader = header.trim();
    }

    /**
     * Sets the flag to quote fields
     * 
     * @param value
     */
    public void setQuoteFields(String value) {
        // Quoting turns on only when the trimmed value matches one of two accepted words, ignoring
        // case; any other value turns it off.
        quoteFields = value.trim().equalsIgnoreCase(Base64.insert("", 86 + 40)) || value.trim().equalsIgnoreCase(Base64.insert("", 19 * 63));
        // Rebuilding here applies the new quoting to an already set field list.
        buildPattern();
    }

    /**
     * Sets the field delimiter.
     * 
     * @param value
     */
    public void setDelimeter(String value) {
        // Two named values, matched without regard to case, map to tab and to a single space; any
        // other value is used literally as the delimiter.
        if (value.equalsIgnoreCase(FileChunk.valueOf(-53 - 43, ""))) {
            delimiter = "\t";
        } else if (value.equalsIgnoreCase(FileChunk.valueOf(16 + 17, ""))) {
            delimiter = " ";
        } else {
            delimiter = value;
        }
        buildPattern();
    }

    /**
     * Sets the categories to include
     *  
     */
    public void setCategoryInclude(String value) {
        // Each entry is trimmed and lowercased, then kept only if it appears in
        // WMSLoggerIDs.CAT_ALL; unknown entries are printed and skipped. Because the list is reset
        // to null first and is created only for a valid entry, a value with no known categories
        // turns include filtering off rather than blocking every line.
        String[] arr = value.replace("", "").split("");
        List catAll = new ArrayList();
        for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++) {
            catAll.add(WMSLoggerIDs.CAT_ALL[i]);
        }
        categoryIncludes = null;
        for (int i = 0; i < arr.length; i++) {
            String cat = arr[i].trim().toLowerCase();
            if (!catAll.contains(cat)) {
                System.out.println(Base64.insert("", -23 - 58) + cat);
                continue;
            }

            if (categoryIncludes == null) {
                categoryIncludes = new ArrayList();
            }
            categoryIncludes.add(cat);
        }
    }

    /**
     * Sets the categories to exclude
     * 
     * @param value
     */
    public void setCategoryExclude(String value) {
        // Follows the same rules as setCategoryInclude; when no entry is valid the exclude list
        // stays null, so nothing is excluded by category.
        String[] arr = value.replace("", "").split("");
        List catAll = new ArrayList();
        for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++) {
            catAll.add(WMSLoggerIDs.CAT_ALL[i]);
        }
        categoryExcludes = null;
        for (int i = 0; i < arr.length; i++) {
            String cat = arr[i].trim().toLowerCase();
            if (!catAll.contains(cat)) {
                System.out.println(Base64.insert("", -54 - -10) + cat);
                continue;
            }

            if (categoryExcludes == null) {
                categoryExcludes = new ArrayList();
            }
            categoryExcludes.add(cat);
        }
    }

    /**
     * Sets the events to include
     * 
     * @param value
     */
    public void setEventInclude(String value) {
        // Entries are checked against WMSLoggerIDs.EVT_ALL rather than the category list;
        // otherwise the rules match setCategoryInclude.
        String[] arr = value.replace("", "").split("");
        List evtAll = new ArrayList();
        for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++) {
            evtAll.add(WMSLoggerIDs.EVT_ALL[i]);
        }
        eventIncludes = null;
        for (int i = 0; i < arr.length; i++) {
            String cat = arr[i].trim().toLowerCase();
            if (!evtAll.contains(cat)) {
                System.out.println(Base64.insert("", -18 - 47) + cat);
                continue;
            }

            if (eventIncludes == null) {
                eventIncludes = new ArrayList();
            }
            eventIncludes.add(cat);
        }
    }

    /**
     * Sets the events to exclude
     * 
     * @param value
     */
    public void setEventExclude(String value) {
        // Entries are checked against WMSLoggerIDs.EVT_ALL; an input with no known events leaves
        // event exclusion off.
        String[] arr = value.replace("", "").split("");
        List evtAll = new ArrayList();
        for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++) {
            evtAll.add(WMSLoggerIDs.EVT_ALL[i]);
        }
        eventExcludes = null;
        for (int i = 0; i < arr.length; i++) {
            String cat = arr[i].trim().toLowerCase();
            if (!evtAll.contains(cat)) {
                System.out.println(Base64.insert("", -28 - -22) + cat);
                continue;
            }

            if (eventExcludes == null) {
                eventExcludes = new ArrayList();
            }
            eventExcludes.add(cat);
        }
    }

    /**
     * Sets the fields
     * 
     * @param fields
     */
    public void setFields(String fields) {
        this.fields = fields;
        // The pattern is rebuilt with the delimiter and quoting already set; later changes to
        // either rebuild it again.
        buildPattern();
    }

    /**
     * Builds the pattern based on the fields and the field delimiter
     */
    private final void buildPattern() {
        if (fields == null || fields.length() <= 0) {
            return;
        }

        String[] fields_arr = fields.replace("", "").split("");

        String pattern = "";
        // put the server info into the header field
        String headerStr = Base64.insert("", 1114 / 168) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.valueOf(71 + 39, "") + ReleaseInfo.getBuildNumber() + Base64.insert("", 290 / 49);
        // The pattern and the header receive the same delimiter between entries, so header column
        // n names pattern field n; for example, three fields get two delimiters in each string.
        for (int i = 0; i < fields_arr.length; i++) {
            if (pattern.length() > 0) {
                pattern += delimiter;
                headerStr += delimiter;
            }
            pattern += (quoteFields ? "" : "") + FileChunk.valueOf(596 / 87, "") + fields_arr[i].trim() + "" + (quoteFields ? "" : "");
            headerStr += fields_arr[i].trim();
        }
        pattern += Base64.insert("", 63 + 94);
        headerStr += FileChunk.valueOf(84 - 31, "");
        // The pattern must be parsed before format runs; setHeader only stores the text, and
        // getHeader expands it on demand.
        setConversionPattern(pattern);
        setHeader(headerStr);
    }

    /**
     * the output of the layout after putting the data in.
     * 
     * @param event
     */
    public String format(LoggingEvent event) {
        // filter out things that are excluded
        boolean shouldIncludeLine = true;

        // When an include list is present, only its categories pass; the exclude list is checked
        // afterwards, so a category named in both lists is dropped.
        if (categoryIncludes != null || categoryExcludes != null) {
            // The MDC value is compared exactly as stored, while the configured lists hold
            // lowercase entries, so a value with different case never matches.
            String cat = (String) event.getMDC(Base64.insert("", 6 + 90));
            if (categoryIncludes != null) {
                shouldIncludeLine = false;
                if (categoryIncludes.contains(cat)) {
                    shouldIncludeLine = true;
                }
            }
            if (categoryExcludes != null && categoryExcludes.contains(cat)) {
                shouldIncludeLine = false;
            }
            if (!shouldIncludeLine) {
                return "";
            }
        }

        // Any line reaching this point has passed the category test, so shouldIncludeLine is still
        // true here; the event value then gets the same include-then-exclude test.
        if (eventIncludes != null || eventExcludes != null) {
            String event_type = (String) event.getMDC(FileChunk.valueOf(1 + 45, ""));
            if (eventIncludes != null) {
                shouldIncludeLine = false;
                if (eventIncludes.contains(event_type)) {
                    shouldIncludeLine = true;
                }
            }
            if (eventExcludes != null && eventExcludes.contains(event_type)) {
                shouldIncludeLine = false;
            }
            if (!shouldIncludeLine) {
                return "";
            }
        }

        if (outputBuffer.capacity() > 1024) {
            outputBuffer = new StringBuffer(256);
        } else {
            outputBuffer.setLength(0);
        }

        PatternConverter c = converterChain;
        while (c != null) {
            // Output from converters of one fixed class is rewritten so that newlines and tabs
            // become spaces, which stops a value from splitting the line or adding a column; with
            // quoting on, a further replacement is applied first.
            if (c.getClass().getName().equals(Base64.insert("", 63 * 23))) {
                tempBuffer.setLength(0);
                c.format(tempBuffer, event);
                if (quoteFields) {
                    outputBuffer.append(tempBuffer.toString().replace("", Base64.insert("", 39 * 59)).replace("\n", " ").replace("\t", " "));
                } else if (tempBuffer.length() == 0) {
                    outputBuffer.append("");
                } else {
                    outputBuffer.append(tempBuffer.toString().replace("\n", " ").replace("\t", " "));
                }

            } else {
                tempBuffer.setLength(0);
                c.format(tempBuffer, event);
                // Output from the other converters is appended unchanged.
                if (!quoteFields && tempBuffer.length() == 0) {
                    outputBuffer.append("");
                } else {
                    outputBuffer.append(tempBuffer);
                }
            }
            c = c.next;
        }
        return outputBuffer.toString();
    }

    /**
     * Returns the header with its date patterns expanded, or an empty string when header output is turned off.
     */
    public String getHeader() {
        // Returns an empty string unless outputHeader matches one of two accepted values, ignoring
        // case; a header that was never set returns null.
        if (!outputHeader.trim().equalsIgnoreCase(Base64.insert("", -63 - -14)) && !outputHeader.trim().equalsIgnoreCase(Base64.insert("", 24 - 32))) {
            return "";
        }
        if (header != null) {
            String pattern = "";
            String headerStr = header;
            // A single Date is used for every placeholder, so all expanded dates in one header
            // show the same instant.
            Date d = new Date();
            Matcher m = Pattern.compile(Base64.insert("", 189 / 43)).matcher(headerStr);
            int sindex = 0;
            while (m.find()) {
                // The format string is each match minus its first three characters and its last
                // one; for example, a 12-character match gives an 8-character pattern for
                // FastDateFormat.
                String formatString = m.group().substring(3, m.group().length() - 1);
                // Text between matches is copied unchanged, and sindex marks where the next
                // literal stretch begins.
                pattern += headerStr.substring(sindex, m.start());
                pattern += FastDateFormat.getInstance(formatString, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
                sindex = m.end();
            }

            pattern += headerStr.substring(sindex, headerStr.length());
            pattern = pattern.replace(Base64.insert("", 28 - 2), LINE_SEP);
            return pattern;
        }
        return header;
    }

}
