/*
 * Keeps recent log messages in memory so a management console can read and filter them. log()
 * pushes each message onto the front of a linked list, and getSelectedMessages walks that list
 * from newest to oldest, applies the search fields set through the MBean setters, and renders each
 * match with LogMessage.toString. Old messages are trimmed only once the list holds at least
 * bufferCapacity entries and the collector has cleared one of the soft references made for each
 * message, so memory pressure decides when they go. Both methods lock on this instance, and the
 * description maps supply attribute and operation text for a management wrapper.
 */
package com.sytatix.management;

import com.sytatix.log.Log;
import com.sytatix.log.LogHandler;
import com.sytatix.log.LogHandlerManager;
import com.sytatix.log.LogUtil;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Because the interface is named after the class plus MBean, JMX exposes each getter and setter
 * pair as an attribute and resetSearchVars as an operation.
 */
public class ManagebleLogHandler implements LogHandler,
        ManagebleLogHandlerMBean, ManagementHelperInterface {
    /**
     * Capture threshold in the Log.SEVERITY_* encoding, changed only through setThresholdString.
     */
    private int threshold;

    /**
     * Size from which trimming becomes possible; the list can grow past it until a soft reference
     * is cleared.
     */
    private int bufferCapacity;

    /**
     * Each entry wraps a fresh Object that nothing else refers to, so the collector may clear it
     * whenever memory runs short.
     */
    private List referentList; // keeps the SoftReferences reachable so they get enqueued

    /**
     * Messages with the newest at the head; log adds at the front and removes from the back,
     * always while holding the lock on this.
     */
    private LinkedList linkedList;

    /**
     * Receives the soft references once the collector clears them; each one polled in log allows
     * the oldest message to be dropped.
     */
    private ReferenceQueue queue;

    // model bean
    private String description;

    /**
     * Keys are attribute names without the get or set prefix, for example SearchCategory for
     * getSearchCategory.
     */
    private Map attributeDescriptionMap;

    private Map operationDescriptionMap;

    private Map operationParameterNameMap;

    private Map operationParameterDescriptionMap;

    // search
    private String searchThresholdString;

    /**
     * Maximum number of entries getSelectedMessages returns; 0 means no limit.
     */
    private int searchResultsetSize;

    /**
     * Number of matching messages skipped before any is returned.
     */
    private int searchResultsetOffset;

    private String searchCategory;

    private String searchString;

    private String searchException;

    /**
     * The search fields get their defaults, then the handler registers itself, and only after that
     * are the description maps filled.
     */
    public ManagebleLogHandler(int threshold, int bufferCapacity) {
        this.threshold = threshold;
        this.bufferCapacity = bufferCapacity;
        referentList = new ArrayList();
        linkedList = new LinkedList();
        queue = new ReferenceQueue();

        resetSearchVars();

        // register this
        LogHandlerManager.registerHandler(this);

        description = "Gives access to the internal logging system";
        attributeDescriptionMap = new HashMap();
        attributeDescriptionMap
                .put(
                        "SearchThresholdString",
                        "Search threshold, valid values are Debug, Verbose, Info, Warning, Error, Notice, Critical, Alert and Emergency");
        attributeDescriptionMap.put("SearchResultsetSize",
                "Maximum number of log messages that can be returned");
        attributeDescriptionMap
                .put("SearchResultsetOffset",
                        "Number of log messages that can be skipped");
        attributeDescriptionMap
                .put("SearchCategory",
                        "Filter on the category of log messages. JDK1.3 implementation is String.indexOf, JDK1.4 implementation is Patter.matches (regex).");
        attributeDescriptionMap
                .put("SearchException",
                        "Filter on the exceptions of log messages. JDK1.3 implementation is String.indexOf, JDK1.4 implementation is Patter.matches (regex).");
        attributeDescriptionMap
                .put("SearchString",
                        "Filter on the body of log messages. JDK1.3 implementation is String.indexOf, JDK1.4 implementation is Patter.matches (regex).");
        attributeDescriptionMap.put("SelectedMessages",
                "List of log messages that match the search criteria");
        attributeDescriptionMap
                .put(
                        "ThresholdString",
                        "Capturing threshold, valid values are Debug, Verbose, Info, Warning, Error, Notice, Critical, Alert and Emergency");
        attributeDescriptionMap.put("Size",
                "Number of in-memory log messages");
        attributeDescriptionMap.put("BufferCapacity",
                "Minimum number of messages that are kept in memory");

        operationDescriptionMap = new HashMap();
        operationDescriptionMap.put("resetSearchVars",
                "Resets all search criteria");

        // resetSearchVars takes no parameters, so both parameter maps stay null and their getters
        // return null.
        operationParameterNameMap = null;
        operationParameterDescriptionMap = null;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getBufferCapacity() {
        return bufferCapacity;
    }

    public void setBufferCapacity(int newCapacity) {
        bufferCapacity = newCapacity;
    }

    /**
     * Each call adds exactly one soft reference and one message, and the loop drops one oldest
     * message for each cleared reference. Example with capacity 2: three calls with nothing
     * cleared leave size 3. If two references are then cleared, the next call removes two messages
     * (3 to 2, then 2 to 1) and adds one, leaving 2.
     */
    public void log(String category, String msg, Throwable throwable,
                    int severity) {
        synchronized (this) {
            Reference cleared;
            // The size test comes first, so below capacity the queue is not polled and cleared
            // references wait in it for a later call.
            while (linkedList.size() >= bufferCapacity
                    && (cleared = queue.poll()) != null) {
                // The cleared reference has done its work and leaves the list too.
                referentList.remove(cleared);
                linkedList.removeLast();
            }
            referentList.add(new SoftReference(new Object(), queue));
            linkedList.addFirst(new LogMessage(System.currentTimeMillis(),
                    category, msg, throwable, severity));
        }
    }

    /**
     * Defaults are an Info threshold, 100 results, no offset, and empty filters that accept every
     * message.
     */
    public void resetSearchVars() {
        searchThresholdString = "info";
        searchResultsetSize = 100;
        searchResultsetOffset = 0;
        searchCategory = "";
        searchString = "";
        searchException = "";
    }

    /**
     * Stops as soon as searchResultsetSize matches are collected, unless that is 0. Example with
     * offset 2 and size 3: the first two matching messages, which are the newest, are skipped, and
     * the third to fifth are returned.
     */
    public String[] getSelectedMessages() {
        List list = new ArrayList();
        boolean selected;
        LogMessage message;
        // Parsed once per call; an unknown name is treated as Info.
        int searchThreshold = getSeverity(searchThresholdString);
        int skipCount = 0;

        synchronized (this) {
            Iterator iterator = linkedList.iterator();
            while (iterator.hasNext()
                    && (searchResultsetSize == 0 || list.size() < searchResultsetSize)) {

                message = (LogMessage) iterator.next();

                selected = false;

                // A message passes only when every bit of its severity is also set in the search
                // threshold value.
                if ((message.severity & searchThreshold) == message.severity) {
                    selected = true;
                    // A null or empty filter leaves this field unfiltered.
                    if (searchCategory != null && !searchCategory.equals("")) {
                        try {
                            // Regex matches must cover the whole string, so the pattern app\..*
                            // accepts the category app.db but the pattern db does not. Only if the
                            // call throws, for example on an invalid pattern, does the check fall
                            // back to a substring test.
                            selected = ManagebleLogHandlerMatcher.matches(
                                    searchCategory, message.category);// jdk14
                        } catch (Throwable t) {
                            selected = (message.category.indexOf(searchCategory) != -1);
                        }

                    }
                    // Messages with no body skip this filter and stay selected.
                    if (selected && searchString != null
                            && !searchString.equals("") && message.msg != null) {
                        try {
                            selected = ManagebleLogHandlerMatcher.matches(
                                    searchString, message.msg);// jdk14
                        } catch (Throwable t) {
                            selected = (message.msg.indexOf(searchString) != -1);
                        }
                    }
                    // Only messages that carry a throwable are tested against the exception
                    // filter; the rest pass.
                    if (selected && searchException != null
                            && !searchException.equals("")
                            && message.getThrowableString() != null) {
                        try {
                            selected = ManagebleLogHandlerMatcher.matches(
                                    searchException, message.getThrowableString());// jdk14
                        } catch (Throwable t) {
                            selected = (message.getThrowableString().indexOf(
                                    searchException) != -1);
                        }
                    }

                    // The offset counts only messages that passed every filter, and skipped
                    // messages do not count toward the result size.
                    if (selected && skipCount < searchResultsetOffset) {
                        skipCount++;
                        selected = false;
                    }

                    if (selected) {
                        list.add(message);
                    }
                }
            }
        }

        // Rendering happens after the lock is released, using LogMessage.toString.
        String[] array = new String[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = String.valueOf(list.get(i));
        }
        return array;
    }

    public String getThresholdString() {
        return getSeverityString(threshold);
    }

    /**
     * The threshold is set before the handler registers again, so the registration sees the new
     * value.
     */
    public void setThresholdString(String severityString) {
        threshold = getSeverity(severityString);
        // re-register this
        LogHandlerManager.registerHandler(this);
    }

    /**
     * Counts every buffered message, including those beyond bufferCapacity that are still waiting
     * to be trimmed.
     */
    public int getSize() {
        return linkedList.size();
    }

    public String getSearchThresholdString() {
        // Normalizes the stored text, for example DEBUG gives Debug and foo gives Info.
        return getSeverityString(getSeverity(searchThresholdString));
    }

    public void setSearchThresholdString(String severityString) {
        searchThresholdString = severityString;
    }

    public int getSearchResultsetSize() {
        return searchResultsetSize;
    }

    public void setSearchResultsetSize(int size) {
        // A negative size becomes 0, which means no limit.
        searchResultsetSize = Math.max(0, size);
    }

    public int getSearchResultsetOffset() {
        return searchResultsetOffset;
    }

    public void setSearchResultsetOffset(int offset) {
        // A negative offset becomes 0.
        searchResultsetOffset = Math.max(0, offset);
    }

    public String getSearchCategory() {
        return searchCategory;
    }

    public void setSearchCategory(String category) {
        searchCategory = category;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String string) {
        searchString = string;
    }

    public String getSearchException() {
        return searchException;
    }

    public void setSearchException(String exception) {
        searchException = exception;
    }

    /**
     * Reverse of getSeverity for the nine named levels; any other value gives None.
     */
    protected static String getSeverityString(int severityInInt) {
        String severityString = "None";
        switch (severityInInt) {
            case Log.SEVERITY_DEBUG:
                severityString = "Debug";
                break;
            case Log.SEVERITY_VERBOSE:
                severityString = "Verbose";
                break;
            case Log.SEVERITY_INFO:
                severityString = "Info";
                break;
            case Log.SEVERITY_WARNING:
                severityString = "Warning";
                break;
            case Log.SEVERITY_ERROR:
                severityString = "Error";
                break;
            case Log.SEVERITY_NOTICE:
                severityString = "Notice";
                break;
            case Log.SEVERITY_CRITICAL:
                severityString = "Critical";
                break;
            case Log.SEVERITY_ALERT:
                severityString = "Alert";
                break;
            case Log.SEVERITY_EMERGENCY:
                severityString = "Emergency";
                break;
        }
        return severityString;
    }

    /**
     * Matching ignores case; an unknown name falls back to Info rather than failing.
     */
    protected static int getSeverity(String severityString) {
        if (severityString.equalsIgnoreCase("debug")) {
            return Log.SEVERITY_DEBUG;
        }
        if (severityString.equalsIgnoreCase("verbose")) {
            return Log.SEVERITY_VERBOSE;
        }
        if (severityString.equalsIgnoreCase("info")) {
            return Log.SEVERITY_INFO;
        }
        if (severityString.equalsIgnoreCase("warning")) {
            return Log.SEVERITY_WARNING;
        }
        if (severityString.equalsIgnoreCase("error")) {
            return Log.SEVERITY_ERROR;
        }
        if (severityString.equalsIgnoreCase("notice")) {
            return Log.SEVERITY_NOTICE;
        }
        if (severityString.equalsIgnoreCase("critical")) {
            return Log.SEVERITY_CRITICAL;
        }
        if (severityString.equalsIgnoreCase("alert")) {
            return Log.SEVERITY_ALERT;
        }
        if (severityString.equalsIgnoreCase("emergency")) {
            return Log.SEVERITY_EMERGENCY;
        }
        return Log.SEVERITY_INFO;
    }

    public Map getAttributeDescriptionMap() {
        return attributeDescriptionMap;
    }

    public String getDescription() {
        return description;
    }

    public Map getOperationDescriptionMap() {
        return operationDescriptionMap;
    }

    public Map getOperationParameterDescriptionMap() {
        return operationParameterDescriptionMap;
    }

    public Map getOperationParameterNameMap() {
        return operationParameterNameMap;
    }

    /**
     * Snapshot of the arguments of one log call, kept in linkedList.
     */
    private static class LogMessage {
        private long time;

        private String category;

        private String msg;

        private Throwable throwable;

        /**
         * Stack-trace text filled on first use, so repeated searches and renderings build it only
         * once per message.
         */
        private String throwableCache;

        private int severity;

        public LogMessage(long time, String category, String msg,
                          Throwable throwable, int severity) {
            this.time = time;
            this.category = category;
            this.msg = msg;
            this.throwable = throwable;
            this.severity = severity;
        }

        /**
         * Returns null when the message has no throwable.
         */
        public String getThrowableString() {
            if (throwableCache == null && throwable != null) {
                throwableCache = LogUtil.getStackTrace(throwable, true);
            }
            return throwableCache;
        }

        /**
         * Produces, for example, <date> <Warning> <db> <timeout>; a stack trace goes on a new line
         * inside the last brackets, and a message with neither body nor throwable gives <empty
         * message> with no date or category.
         */
        public String toString() {
            if (msg == null) {
                if (throwable != null) {
                    return "<" + new Date(time) + "> <" + getSeverityString(severity) + "> <"
                            + category + "> <\n" + getThrowableString() + ">";
                }
                return "<empty message>";
            }
            if (throwable != null) {
                return "<" + new Date(time) + "> <" + getSeverityString(severity) + "> <"
                        + category + "> <" + msg + "> <\n" + getThrowableString() + ">";
            }
            return "<" + new Date(time) + "> <" + getSeverityString(severity) + "> <"
                    + category + "> <" + msg + ">";
        }
    }
}
