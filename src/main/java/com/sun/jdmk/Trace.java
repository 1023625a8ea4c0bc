package com.sun.jdmk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Trace class generates notifications about agent operations.
 */
public class Trace
{
    /**
    * Trace level
    */
    public final static int LEVEL_TRACE = 1;
    /**
    * Debug level
    */
    public final static int LEVEL_DEBUG = 2;

    /**
    * MBeanServer info
    */
    public final static int INFO_MBEANSERVER = 1;
    /**
    * MLet info
    */
    public final static int INFO_MLET = 2;
    /**
    * monitor info
    */
    public final static int INFO_MONITOR = 4;
    /**
    * timer info
    */
    public final static int INFO_TIMER = 8;
    /**
    * HTML protocol adaptor info
    */
    public final static int INFO_ADAPTOR_HTML = 16;
    /**
    * misc info
    */
    public final static int INFO_MISC = 32;
    /**
    * SNMP info
    */
    public final static int INFO_SNMP = 64;
    /**
    * notification info
    */
    public final static int INFO_NOTIFICATION = 128;
    /**
    * RMI connector info
    */
    public final static int INFO_CONNECTOR_RMI = 256;
    /**
    * HTTP connector info
    */
    public final static int INFO_CONNECTOR_HTTP = 512;
    /**
    * SNMP adaptor info
    */
    public final static int INFO_ADAPTOR_SNMP = 1024;
    /**
    * HTTPS connector info
    */
    public final static int INFO_CONNECTOR_HTTPS = 2048;
    /**
    * discovery info
    */
    public final static int INFO_DISCOVERY   = 4096;
    /**
    * Heart Beat info
    */
    public final static int INFO_HEARTBEAT   = 8192;
    /**
    * Relation info
    */
    public final static int INFO_RELATION    = 16384;
    /**
    * Model MBean info
    */
    public final static int INFO_MODELMBEAN  = 32768;

    /**
    * adaptors and connectors info
    */
    public final static int INFO_ADAPTOR_CONNECTOR = 
        INFO_ADAPTOR_HTML | INFO_ADAPTOR_SNMP | INFO_CONNECTOR_HTTP |
        INFO_CONNECTOR_RMI | INFO_CONNECTOR_HTTPS;

    /**
    * all info
    */
    public static int INFO_ALL = 0xffff;

    /**
     * Every change and every walk of this list locks on it.
     */
    private static ArrayList listeners = new ArrayList();
    /**
     * These fields hold the union of the levels and types of all registered filters. send checks
     * them before building any notification.
     */
    private static int selectedLevels = 0;
    private static int selectedTypes = 0;
    
    /**
     * Sequence counters keyed by type. Key 0 is an extra counter that every send advances,
     * whatever its type.
     */
    private static HashMap type_seq = new HashMap(20);

    protected static final String UNKOWNTYPE    = "Unknown type";

    /**
     * This is the listener installed by parseTraceProperties. It is replaced on each call that
     * finds something to trace.
     */
    private static TraceListener traceListener = null;

    private Trace() {};

    /**
     * Adds a listener.
     * @param listener The listener to add
     * @param handback A handback
     * @exception IllegalArgumentException The listener is null
     */
    public static void addNotificationListener(
        TraceListener listener, Object handback)
        throws IllegalArgumentException
    {

           if (listener == null) {
                throw new IllegalArgumentException(
                    "A listener should be specified.");
            }

        // Registered with LEVEL_TRACE and all types, whatever the listener wants.
        synchronized(listeners) {
            listeners.add(
                new ListenerInfo(listener, new TraceFilter(LEVEL_TRACE,INFO_ALL),
                                 handback));
        }

        updateSelected(LEVEL_TRACE,INFO_ALL);
    }

    /**
     * Adds a listener.
     * @param listener  The listener to add
     * @param filter    The filter to apply
     * @param handback  A handback
     * @exception IllegalArgumentException If the listener is null 
     * or the filter is incorrect.
     */
    public static void addNotificationListener(
        NotificationListener listener,NotificationFilter filter, 
        Object handback) throws IllegalArgumentException 
    {
        if (listener == null) {
            throw new IllegalArgumentException(
                "A listener should be specified.");
        }
        TraceFilter myFilter;
        if ( filter == null ){
                // A null filter means all types at LEVEL_DEBUG, unlike the other overload, which
                // uses LEVEL_TRACE.
                myFilter = new TraceFilter(LEVEL_DEBUG, INFO_ALL );
        } 
        else if (filter instanceof TraceFilter) {
                myFilter = (TraceFilter) filter;
        } else {
            throw new IllegalArgumentException(
                 "The filter should be an instance of the class TraceFilter.");
        }

        synchronized(listeners) {
            listeners.add(new ListenerInfo(listener, myFilter, handback));
        }

        // The selection widens by this filter's levels and types.
        updateSelected(myFilter.getLevels(), myFilter.getTypes());
    }

    /**
     * Distributes a TraceNotification to the registered listeners,
     * taking into account the filters.
     * @param traceNotification The TraceNotification to send
     */
    private static void distribute(TraceNotification traceNotification)
    {
        // Java locks are reentrant, so the removal and the nested send below can re-enter this
        // lock from the same thread.
        synchronized(listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                ListenerInfo li = (ListenerInfo) listeners.get(i);
                if (li.filter == null || 
                    li.filter.isNotificationEnabled(traceNotification)) {
                    try {
                        li.listener.handleNotification(traceNotification,li.handback);
                    }
                    catch (Exception e) {
                        // A listener that throws is removed before its error is traced, so it does
                        // not receive the trace of its own failure. The exception never reaches
                        // the sender.
                        removeNotificationListener(li.listener);
                        // The next listener has moved down into this index.
                        i--;
                        if (isSelected(
                                LEVEL_DEBUG,
                                INFO_MISC)) {
                            Trace.send(LEVEL_DEBUG,
                                       INFO_MISC,
                                       "Trace",
                                       "distribute",
                                       e);
                        }
                        // A notification exception shouldn't be thrown
                    }
                }
            }
        }       
    }

    /**
     * Only a single level is named. LEVEL_TRACE | LEVEL_DEBUG (3) gives "Unkown level".
     */
    static String getLevel(int level)
    {
        String traceLevel = null;
        switch(level) {
            case LEVEL_TRACE:     
                traceLevel = "LEVEL_TRACE";
                break;

            case LEVEL_DEBUG:
                traceLevel = "LEVEL_DEBUG";
                break;

            default:              
                traceLevel = "Unkown level"; 
                break;
        }

        return traceLevel;
    }

    /**
     * Returns 1 on the first call for a type, then 2, 3 and so on. After Long.MAX_VALUE it
     * restarts at 1, so it never returns 0 or a negative number.
     */
    private static synchronized long getSeq(int trace_type)
    {
                
        Integer type = new Integer(trace_type);                
        Long seq_t = (Long)type_seq.get(type);
        if (seq_t == null){
                seq_t = new Long(0);
                type_seq.put(type,seq_t);
        }

        long seq = seq_t.longValue();
        if (seq == Long.MAX_VALUE ) {
                seq = 1;
        } else {
                seq++;
        }

        type_seq.put(type,new Long(seq));
        return seq;

    }

    /**
     * Only single types and INFO_ADAPTOR_CONNECTOR (16|256|512|1024|2048 = 3856) are named. Any
     * other combination gives "".
     */
    static String getType(int type)
    {
        String traceType = "";
        switch(type) {
            case INFO_MBEANSERVER:
                traceType = "INFO_MBEANSERVER";
                break;

            case INFO_MLET:        
                traceType = "INFO_MLET";
                break;

            case INFO_MONITOR:     
                traceType = "INFO_MONITOR"; 
                break;

            case INFO_TIMER:       
                traceType = "INFO_TIMER"; 
                break;

            case INFO_ADAPTOR_HTML:
                traceType = "INFO_ADAPTOR_HTML";
                break;

            case INFO_MISC:        
                traceType = "INFO_MISC";
                break;

            case INFO_SNMP:        
                traceType = "INFO_SNMP"; 
                break;

            case INFO_NOTIFICATION:
                traceType = "INFO_NOTIFICATION";
                break;

            case INFO_CONNECTOR_RMI:
                traceType = "INFO_CONNECTOR_RMI";
                break;

            case INFO_CONNECTOR_HTTP:
                traceType = "INFO_CONNECTOR_HTTP";
                break;

            case INFO_ADAPTOR_SNMP:
                traceType = "INFO_ADAPTOR_SNMP";
                break;

            case INFO_CONNECTOR_HTTPS:
                traceType = "INFO_CONNECTOR_HTTPS";
                break;

            case INFO_DISCOVERY:
                traceType = "INFO_DISCOVERY";
                break;

            case INFO_HEARTBEAT:
                traceType = "INFO_HEARTBEAT";
                break;

            case INFO_RELATION:
                traceType = "INFO_RELATION";
                break;

            case INFO_MODELMBEAN:
                traceType = "INFO_MODELMBEAN";
                break;

            case INFO_ADAPTOR_CONNECTOR:
                traceType = "INFO_ADAPTOR_CONNECTOR";
                break;

            default:               
                break;
        }

        return traceType;
    }

    /** 
     * Checks if the given level and type are valid.
     * @param level The level check
     * @param type The type to check 
     */

    static boolean JDMKSelectedCheck(int level, int type)
    {
        // The level must be 1, 2 or 3, and the type must have no bit outside INFO_ALL. For
        // example, 0x10000 | 0xffff is 0x1ffff, not 0xffff, so it fails. INFO_ALL is not final, so
        // changing it changes this check.
        return  ((level == LEVEL_TRACE) || 
                 (level == LEVEL_DEBUG) ||
                 (level == (LEVEL_TRACE | LEVEL_DEBUG))) &
                ((type | INFO_ALL) == INFO_ALL);
    }

    /** 
     * Checks if tracing is allowed for the given level and type.
     * @param level The level check
     * @param type The type to check 
     */

    public static boolean isSelected(int level, int type)
    {
        boolean levelSelected;
        boolean typeSelected;

        // LEVEL_TRACE passes whenever any level is selected, so a listener that only wants debug
        // traces still lets trace-level sends through. Each listener's own filter then decides
        // what it receives.
        if ((level == LEVEL_TRACE) && (selectedLevels != 0)) {
                levelSelected = true;
        } else {
                levelSelected = (selectedLevels & level) != 0;
        }
        // Any shared bit is enough, so a combined type passes if one of its bits is selected.
        typeSelected = (selectedTypes & type) != 0;

        return levelSelected & typeSelected;
    }
    
    /**
     * Parses the system properties and defines the listeners 
     * and filters for tracing.
     * @exception IOException The system properties cannot be correctly parsed 
     */
    public static void parseTraceProperties() throws IOException
    {
         parseTraceProperties(null,null);
    }

    /**
     * Parses the given properties, or the system properties if none are
     * given, and defines the listeners and filters for tracing.
     * @param props The properties to parse
     * @param loader A classloader
     * @exception IOException Cannot parse the properties
     */
    public static void parseTraceProperties(Properties props,ClassLoader loader) 
        throws IOException 
    {
        int levels = 0;
        int types  = 0;

        // Except for TRACE_OUTPUT, only whether a key is present matters. Its value is ignored, so
        // INFO_TIMER=false still enables timer traces.
        Properties sysProps = (props != null) ? props: System.getProperties();

        String trace = sysProps.getProperty("TRACE_OUTPUT");

        if (sysProps.getProperty("LEVEL_TRACE") != null) levels = levels | 
                                                          LEVEL_TRACE;
        if (sysProps.getProperty("LEVEL_DEBUG") != null) levels = levels | 
                                                          LEVEL_DEBUG;

        if (sysProps.getProperty("INFO_ADAPTOR_HTML") != null) types = types | 
                                                                INFO_ADAPTOR_HTML;
        if (sysProps.getProperty("INFO_CONNECTOR_HTTP") != null) types = types | 
                                                                  INFO_CONNECTOR_HTTP;
        if (sysProps.getProperty("INFO_CONNECTOR_HTTPS") != null) types = types | 
                                                                   INFO_CONNECTOR_HTTPS;
        if (sysProps.getProperty("INFO_CONNECTOR_RMI") != null) types = types | 
                                                                 INFO_CONNECTOR_RMI;
        if (sysProps.getProperty("INFO_ADAPTOR_SNMP") != null) types = types | 
                                                                INFO_ADAPTOR_SNMP;
        if (sysProps.getProperty("INFO_ADAPTOR_CONNECTOR") != null) types = types |
                                                              INFO_ADAPTOR_CONNECTOR;
        if (sysProps.getProperty("INFO_DISCOVERY") != null) types =  types |
                                                              INFO_DISCOVERY;
        if (sysProps.getProperty("INFO_MBEANSERVER") != null) types = types | 
                                                               INFO_MBEANSERVER;
        if (sysProps.getProperty("INFO_MLET") != null) types = types | INFO_MLET;
        if (sysProps.getProperty("INFO_SNMP") != null) types = types | INFO_SNMP;
        if (sysProps.getProperty("INFO_MONITOR") != null) types = types | 
                                                           INFO_MONITOR;
        if (sysProps.getProperty("INFO_TIMER") != null) types = types | 
                                                         INFO_TIMER;
        if (sysProps.getProperty("INFO_NOTIFICATION") != null) types = types | 
                                                                INFO_NOTIFICATION;
        if (sysProps.getProperty("INFO_HEARTBEAT") != null) types =  types |
                                                              INFO_HEARTBEAT;
        if (sysProps.getProperty("INFO_RELATION") != null) types =  types |
                                                              INFO_RELATION;
        if (sysProps.getProperty("INFO_MODELMBEAN") != null) types =  types |
                                                               INFO_MODELMBEAN;

        if (sysProps.getProperty("INFO_MISC") != null) types = types | INFO_MISC;
        // Checked last, so INFO_ALL replaces any individual types set above.
        if (sysProps.getProperty("INFO_ALL") != null) types = INFO_ALL;

        // With nothing configured, any existing traceListener is left in place.
        if ((trace == null) && (levels == 0) && (types == 0)) {
            // There is nothing to trace
            return;
        }
        // Define defaults
        //
        if (levels == 0) levels = LEVEL_TRACE;
        // TRACE_OUTPUT alone therefore traces LEVEL_TRACE for all types.
        if (types  == 0) types  = INFO_ALL;

        TraceFilter jdmkFilter = new TraceFilter(levels, types);

        // In case parse is called several times
        //
        removeNotificationListener(traceListener);

        // An empty TRACE_OUTPUT is handled the same as an unset one.
        if ((trace == null) || (trace.equals(""))) {
            traceListener = new TraceListener();

        } else {
            traceListener = new TraceListener(trace);
        }

        Trace.addNotificationListener(traceListener, jdmkFilter, null);

    }

    /**
     * Removes all the listeners.
     */

    public static void removeAllListeners()
    {
        // With the masks zeroed, isSelected is false for everything until a listener is added
        // again.
        synchronized(listeners) {
            listeners.clear();
        }
        // There are no more listeners so all trace are deactivated
        //
        selectedLevels = 0;
        selectedTypes  = 0;
    }

    /**
     * Removes a listener. 
     * @param listener The listener to remove  
    */

    public static void removeNotificationListener(NotificationListener listener)
    {
        synchronized(listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                // Matching is by identity, and only the first registration of the listener is
                // removed.
                if (((ListenerInfo) listeners.get(i)).listener == listener) {
                    listeners.remove(i);
                    break;
                }
            }
        }

        synchronized(listeners) {
            // Update select fields
            //
            for (int i = 0; i < listeners.size(); i++) {
                ListenerInfo li = (ListenerInfo) listeners.get(i);
                // Every remaining filter is ORed back into the masks, so they still cover each
                // remaining listener.
                updateSelected(li.filter.getLevels(), li.filter.getTypes());
            }
        }
    }

    static boolean selectedCheck(int level, int type)
    {
        // Applies the same rule as JDMKSelectedCheck.
        return  ((level == LEVEL_TRACE) || 
                 (level == LEVEL_DEBUG) ||
                 (level == (LEVEL_TRACE | LEVEL_DEBUG))) &
                ((type | INFO_ALL) == INFO_ALL);

    }

    /**
     * Sends a trace as a TraceNotification.
     * @param level The trace level
     * @param type The trace type
     * @param className The class name of the class sending the notification
     * @param methodName The name of the method sending the notification
     * @param info An informational message.
     */

    public static boolean send(int level, int type, String className,
        String methodName, String info)
    {
        boolean result = false;

        // When nothing is selected, no notification is built and no sequence number is used up.
        if (isSelected(level, type)) {
            // The first number comes from the counter for this type, the second from counter 0. No
            // type constant is 0, so the two counters never collide.
            distribute(new TraceNotification("Trace",
                getSeq(type),
                getSeq(0),
                level, type, className,
                methodName, info,
                null));
            result = true;
        }

        return result;
    }

    /**
     * Sends a trace as a TraceNotification.
     * @param level The trace level
     * @param type The trace type
     * @param className The class name of the class sending the notification
     * @param methodName The name of the method sending the notification
     * @param thr The exception to send along
     */
    public static boolean send(int level, int type, String className,
        String methodName, Throwable thr)
    {
        boolean result = false;

        if (isSelected(level, type)) {
            distribute(new TraceNotification("Trace",
                           getSeq(type),
                           getSeq(0),
                           level, type, className,
                           methodName, null,
                           thr));
            result = true;

        }

        return result;
    }

    /**
     * Updates the trace levels and types.
     * @param levels The selected levels
     * @param types The selected types
     */    
    private static void updateSelected(int levels, int types)
    {
        // Only widens the masks. removeAllListeners is the only place they are reset.
        selectedLevels = selectedLevels | levels;
        selectedTypes  = selectedTypes | types;
    }

    /**
     * One registration. The add methods never store a null filter, though distribute still accepts
     * one.
     */
    private static class ListenerInfo
    {
        public NotificationListener listener;
        public TraceFilter filter;
        public Object handback;

        public ListenerInfo(NotificationListener l,
                            TraceFilter f,
                            Object h)
        {
            listener = l;
            filter   = f;
            handback = h;
        }
    }
}
