package com.sytatix.log;

/**
 *	LogHandler defines an implementing object as a destination for log data.
 *  Implementing objects can be as rudamentary as a File storing the log data on
 *  disk in a track record or as complicated as a multicast connection
 *  to multiple network endpoints.  Anything you can think of, really.
 *	<p>
 *	When a LogHandler implementing object gets registered
 *	({@link com.sytatix.log.AbstractLogHandler} implements this 
 *	process in its own constructor - thus every LogHandler
 *	gets it for free just be extending {@link com.sytatix.log.AbstractLogHandler}), 
 *	it MUST return one integer from getThreshold().  This integer is a bitmask
 *	compared against the following values:
 *
 *	{@link com.sytatix.log.Log#SEVERITY_DEBUG}
 *  {@link com.sytatix.log.Log#SEVERITY_VERBOSE}
 *	{@link com.sytatix.log.Log#SEVERITY_INFO}
 *	{@link com.sytatix.log.Log#SEVERITY_WARNING}
 *	{@link com.sytatix.log.Log#SEVERITY_ERROR}
 *	{@link com.sytatix.log.Log#SEVERITY_NOTICE}
 *	{@link com.sytatix.log.Log#SEVERITY_CRITICAL}
 *	{@link com.sytatix.log.Log#SEVERITY_ALERT}
 *	{@link com.sytatix.log.Log#SEVERITY_EMERGENCY}
 *	<p>
 *	This allows for the log messages to be routed based on a
 *	classification of importance placed into the Log objects.
 *	<p>
 *	The severity is integral and to the point but the category is also
 *	very important. This allows for the handler to differentiate between
 *	the category that a log message is coming from and that category's severity.
 *
 */
public interface LogHandler
{
    /**
     *	This is called when a LogHandler is registered with
     *  {@link com.sytatix.log.LogHandlerManager}.
     *  @return	an integer of bound properties against the SEVERITY_* constants
     */
    int getThreshold();

    /**
     *	This is the method that Log instances interface with to message
     *  the LogHandler.  When Log#log is called, the background log thread
     *  will eventually call this method on each matching LogHandler.
     *  @param category the category of the Log, usually a String representation of the
     *                  included fully qualified class name
     *  @param message  the message to be displayed
     *  @param throwable a throwable object associated with the message, may be null
     *  @param severity a constant from the SEVERITY_* interface fields
     *  @see com.sytatix.log.Log#SEVERITY_DEBUG
     *  @see com.sytatix.log.Log#SEVERITY_VERBOSE
     *  @see com.sytatix.log.Log#SEVERITY_INFO
     *  @see com.sytatix.log.Log#SEVERITY_WARNING
     *  @see com.sytatix.log.Log#SEVERITY_ERROR
     *  @see com.sytatix.log.Log#SEVERITY_NOTICE
     *  @see com.sytatix.log.Log#SEVERITY_CRITICAL
     *  @see com.sytatix.log.Log#SEVERITY_ALERT
     *  @see com.sytatix.log.Log#SEVERITY_EMERGENCY
     */
    void log(String category, String message, java.lang.Throwable throwable, int severity);
}
