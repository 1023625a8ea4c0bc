package com.sytatix.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *	LogHandlerManager acts as a catalog to log routing data.  Handlers
 *	are grouped per severity based on the bitmask that LogHandler
 *	implementations return when {@link LogHandler#getThreshold()} is
 *	called.  Each severity field denotes a pool of handlers that are
 *	notifed of log messages through {@link LogHandler#log(String, String,
 *	Throwable, int)}.  A combined bitmask of all registered severities is
 *	kept so that Log can cheaply decide whether a message is wanted.
 * 
 */
public class LogHandlerManager
{
    /**
     *  Null representation of an array for indicating that no LogHandlers
     *  register themselves for certian levels.
     */
    private final static LogHandler[] EMPTY_LOG_HANDLER_ARRAY = new LogHandler[0];

    /**
     *  Holds an array of LogHandler implementing debug messages
     */
    private static LogHandler [] debug = EMPTY_LOG_HANDLER_ARRAY;
	/**
     *  Holds an array of LogHandler implementing verbose messages
	 */
	private static LogHandler [] verbose = EMPTY_LOG_HANDLER_ARRAY;
	/**
     *  Holds an array of LogHandler implementing info messages
	 */
	private static LogHandler [] info = EMPTY_LOG_HANDLER_ARRAY;
	/**
     *  Holds an array of LogHandler implementing warning messages
	 */
	private static LogHandler [] warning = EMPTY_LOG_HANDLER_ARRAY;
	/**
     *  Holds an array of LogHandler implementing error messages
	 */
	private static LogHandler [] error = EMPTY_LOG_HANDLER_ARRAY;
	/**
     *  Holds an array of LogHandler implementing notice messages
	 */
	private static LogHandler [] notice = EMPTY_LOG_HANDLER_ARRAY;
	/**
     *  Holds an array of LogHandler implementing critical messages
	 */
	private static LogHandler [] critical = EMPTY_LOG_HANDLER_ARRAY;
	/**
     *  Holds an array of LogHandler implementing alert messages
	 */
	private static LogHandler [] alert = EMPTY_LOG_HANDLER_ARRAY;
	/**
     *  Holds an array of LogHandler implementing emergency messages
	 */
	private static LogHandler [] emergency = EMPTY_LOG_HANDLER_ARRAY;
	/**
     *  Internal use for storing the threshold bitmask
	 */
	private static int th = 0;
	
	/**
     *  Returns an integer represeting a logical ORing of all of the 
     *  SEVERITIES that this manager listens to.
     *  @return an integer bitmask representing the bitmask banding of LogHandler implementations
	 */
	public synchronized static int getThreshold(){
		// Read on every Log.log call through isLoggable, and shares the class lock with
		// registration.
		return th;
	}
	
	private static synchronized void updateThreshold(){
		// Because the levels nest, the union equals the widest registered level: pools for 31 and
		// 127 give 127.
		th = 0;
		// debug
		if(debug.length > 0)
			th |= Log.SEVERITY_DEBUG;
        // verbose
        if(verbose.length > 0)
			th |= Log.SEVERITY_VERBOSE;
		// info
		if(info.length > 0)
			th |= Log.SEVERITY_INFO;
		// warning
		if(warning.length > 0)
			th |= Log.SEVERITY_WARNING;
		// error
		if(error.length > 0)
			th |= Log.SEVERITY_ERROR;
		// notice
		if(notice.length > 0)
			th |= Log.SEVERITY_NOTICE;
		// critical
		if(critical.length > 0)
			th |= Log.SEVERITY_CRITICAL;
		// alert
		if(alert.length > 0)
			th |= Log.SEVERITY_ALERT;
		// emergency
		if(emergency.length > 0)
			th |= Log.SEVERITY_EMERGENCY;
	}

	/**
	 *	Registers a LogHandler implementing object to receive log messages
	 *	for every severity covered by its threshold.  Any previous
	 *	registration of the same handler is replaced.
     * 
	 *  @param handler the LogHandler implemented instance
	 */
	public static synchronized void registerHandler(LogHandler handler){
        // Removing first keeps a handler at most once per pool and lets a changed threshold drop
        // pools it no longer covers.
        deRegisterHandler(handler);

		// Read once, so every pool below is judged on the same value.
		int level = handler.getThreshold();

		// debug
		if((level | Log.SEVERITY_DEBUG) == level){
			// The test means every bit of the constant is set in level. Example: level 63 joins
			// warning, error, notice, critical, alert and emergency, but not info, since 63 | 127
			// = 127.
			List h = new ArrayList(Arrays.asList(debug));
			h.add(handler);
			// Each change builds a new array instead of editing the old one, so arrays already
			// returned by getHandlers do not change under the log thread.
			debug = new LogHandler[h.size()];
			debug = (LogHandler[]) h.toArray(debug);
		}

        if((level | Log.SEVERITY_VERBOSE) == level){
			List h = new ArrayList(Arrays.asList(verbose));
			h.add(handler);
			verbose = new LogHandler[h.size()];
			verbose = (LogHandler[]) h.toArray(verbose);
        }
        
		if((level | Log.SEVERITY_INFO) == level){
			List h = new ArrayList(Arrays.asList(info));
			h.add(handler);
			info = new LogHandler[h.size()];
			info = (LogHandler[]) h.toArray(info);
		}

		if((level | Log.SEVERITY_WARNING) == level){
			List h = new ArrayList(Arrays.asList(warning));
			h.add(handler);
			warning = new LogHandler[h.size()];
			warning = (LogHandler[]) h.toArray(warning);
		}

		if((level | Log.SEVERITY_ERROR) == level){
			List h = new ArrayList(Arrays.asList(error));
			h.add(handler);
			error = new LogHandler[h.size()];
			error = (LogHandler[]) h.toArray(error);
		}

		if((level | Log.SEVERITY_NOTICE) == level){
			List h = new ArrayList(Arrays.asList(notice));
			h.add(handler);
			notice = new LogHandler[h.size()];
			notice = (LogHandler[]) h.toArray(notice);
		}

		if((level | Log.SEVERITY_CRITICAL) == level){
			List h = new ArrayList(Arrays.asList(critical));
			h.add(handler);
			critical = new LogHandler[h.size()];
			critical = (LogHandler[]) h.toArray(critical);
		}

		if((level | Log.SEVERITY_ALERT) == level){
			List h = new ArrayList(Arrays.asList(alert));
			h.add(handler);
			alert = new LogHandler[h.size()];
			alert = (LogHandler[]) h.toArray(alert);
		}
		
		if((level | Log.SEVERITY_EMERGENCY) == level){
			List h = new ArrayList(Arrays.asList(emergency));
			h.add(handler);
			emergency = new LogHandler[h.size()];
			emergency = (LogHandler[]) h.toArray(emergency);
		}

		updateThreshold();
	}

	/**
     *  Removes a LogHandler implementing object from every severity
     *  pool it was registered with.
     *  @param handler the handler to remove
	 */
	public static synchronized void deRegisterHandler(LogHandler handler){

		List h = new ArrayList(Arrays.asList(debug));
		// remove drops the first element equal to handler. registerHandler keeps one copy per
		// pool, so one removal is enough; a pool without the handler is left as it was.
		h.remove(handler);
		debug = new LogHandler[h.size()];
		debug = (LogHandler[]) h.toArray(debug);

		h = new ArrayList(Arrays.asList(verbose));
		h.remove(handler);
		verbose = new LogHandler[h.size()];
		verbose = (LogHandler[]) h.toArray(verbose);
        
		h = new ArrayList(Arrays.asList(info));
		h.remove(handler);
		info = new LogHandler[h.size()];
		info = (LogHandler[]) h.toArray(info);

		h = new ArrayList(Arrays.asList(warning));
		h.remove(handler);
		warning = new LogHandler[h.size()];
		warning = (LogHandler[]) h.toArray(warning);

		h = new ArrayList(Arrays.asList(error));
		h.remove(handler);
		error = new LogHandler[h.size()];
		error = (LogHandler[]) h.toArray(error);

		h = new ArrayList(Arrays.asList(notice));
		h.remove(handler);
		notice = new LogHandler[h.size()];
		notice = (LogHandler[]) h.toArray(notice);

		h = new ArrayList(Arrays.asList(critical));
		h.remove(handler);
		critical = new LogHandler[h.size()];
		critical = (LogHandler[]) h.toArray(critical);

		h = new ArrayList(Arrays.asList(alert));
		h.remove(handler);
		alert = new LogHandler[h.size()];
		alert = (LogHandler[]) h.toArray(alert);
		
		h = new ArrayList(Arrays.asList(emergency));
		h.remove(handler);
		emergency = new LogHandler[h.size()];
		emergency = (LogHandler[]) h.toArray(emergency);

		updateThreshold();
	}

    /**
     *  Returns an array of LogHandler instances that are to be notified
     *  of a particular level.  The log thread calls this for every
     *  message it delivers.
     *  @param severity the severity to retrieve
     *  @return an array of LogHandlers
     */
    public static synchronized LogHandler[] getHandlers(int severity){
		// Checked from widest to narrowest, and the first constant whose bits are all in severity
		// wins. The order matters: checked narrowest first, info (127) would match emergency,
		// since 127 | 1 = 127. Example: 31 fails 511 through 63 and returns the error pool.
		if((severity | Log.SEVERITY_DEBUG) == severity)
			return debug;

        if((severity | Log.SEVERITY_VERBOSE) == severity)
			return verbose;
        
		if((severity | Log.SEVERITY_INFO) == severity)
			return info;
		
		if((severity | Log.SEVERITY_WARNING) == severity)
			return warning;

		if((severity | Log.SEVERITY_ERROR) == severity)
			return error;

		if((severity | Log.SEVERITY_NOTICE) == severity)
			return notice;

		if((severity | Log.SEVERITY_CRITICAL) == severity)
			return critical;

		if((severity | Log.SEVERITY_ALERT) == severity)
			return alert;

		if((severity | Log.SEVERITY_EMERGENCY) == severity)
			return emergency;
        
        // A severity without the lowest bit, such as 100, matches no constant and gets no
        // handlers.
        return EMPTY_LOG_HANDLER_ARRAY;
	}
}
