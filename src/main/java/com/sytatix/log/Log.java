package com.sytatix.log;

import java.util.StringTokenizer;

/**
 *	Instead of using System.out.println(), developers should consider using
 *	Log.  Messages are placed on an asynchronous queue and delivered by a
 *	background thread to the registered LogHandlers.
 *	<p>
 *	Log instances are identified by categories, usually built from a 
 *	class name.  For example, if you're developing a class called 
 *	com.sytatix.www.WebCrawler, you can instantiate a Log object as
 *	
 *	 Log log = Log.instance(com.sytatix.www.WebCrawler.class);
 *
 *  <p>
 *	Once a Log instance is instantiated it is very easy to post debug
 *	messages.  For example:
 *	
 *	long start = System.currentTimeMillis();
 *	log.log("Server start ok", Log.SEVERITY_DEBUG);
 *	this.doSomethingSuperExpensive();
 *	long duration = System.currentTimeMillis() - start;
 *	log.log("doSomethingSuperExpensive() took " + duration + " ms", Log.SEVERITY_DEBUG);
 *
 *	If prudent, the above can be optimized to:
 *	
 *	long start = System.currentTimeMillis();
 *	log.log("Server start ok", Log.SEVERITY_DEBUG);
 *	this.doSomethingSuperExpensive();
 *	if(this.log.isLoggable(Log.SEVERITY_DEBUG)){
 *		long duration = System.currentTimeMillis() - start;
 *		log.log("doSomethingSuperExpensive() took " + duration + " ms", Log.SEVERITY_DEBUG);
 *	}
 *
 *	Operations that are expensive can be guarded this way so that
 *	messages are only built when some handler will receive them.
 *	<p>
 *	The top level Log is obtained with:
 *	
 *	Log tlLog = Log.instance();
 *	
 *	Its category is empty; sub logs created from it carry only their
 *	own category names.
 */
public class Log {
	/**
     *	This constant indicates that this Log object will be logging messages as debugging
     *  information, every single thing that is declared CONSTANT will almost certainly flood 
     *	the log handler.
	 */
	public final static int SEVERITY_DEBUG = 511;

	/**
     *	This constant decribes the behaviour of app use.
	 */
	public final static int SEVERITY_VERBOSE = 255;

    /**
     *	This constant decribes the behaviour of the application on a global scale,
     *  things that are, ideally, done regardless.
     */
	public final static int SEVERITY_INFO = 127;

	/**
     *	This constant indicates something potentially bad may have happened,
     *  or something bad already had happened, but the application can recover
     *  fully from this situation.
	 */
	public final static int SEVERITY_WARNING = 63;

	/**
     *	This constant indicates something bad has happened, the application
     *  cannot recover from this situation, it can, however, fullfill some
     *  part of its purpose, but not all of it.  You can never have partial
     *  success, but it may be possible for some pieces of an application to
     *  succeed in a limited-service perspective.
	 */
	public final static int SEVERITY_ERROR = 31;

	/**
     *	This constant denotes the notice severity, ranked between error and critical.
	 */
	public final static int SEVERITY_NOTICE = 15;

	/**
     *	This constant indicates something immensely bad has has happened, like
     *  OutOfMemoryError() or an assert() was hit.  It is probable that even the
     *  smallest amount of services cannot be produced by the application,
     *  no way on Earth the application can go on unless further action is
     *  taken either by the calling application (if there's a human watching)
     *  or by a human.
	 */
	public final static int SEVERITY_CRITICAL = 7;

	/**
     *	This constant indicates something horrendously destructive has happenened.
     *  The world is now falling apart, the developers are peering from their
     *  windows in expectation of the impeding doom.  Any activitiy taken from
     *  this point forward will probably result in more failures than the 
     *  actual healing of the failure.
	 */
	public final static int SEVERITY_ALERT = 3;

	/**
     *	Like the title implies... an EMERGENCY situation has come to pass.  Whatever
     *  this application does from here on out WILL make things worse unless coded to
     *  fix this problem.
	 */
	public final static int SEVERITY_EMERGENCY = 1;
	
	/**
     *	Internal use only.  Prevents "new Object[0]" noise
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	
	/**
     *	Internal use only
	 */
	private static LogThread logThread = new LogThread();
	
	/**
     *	Internal use only
	 */
	private String category;
	
	/**
     *	Internal use only
	 */
	private static final LogQueue queue = new LogQueue(1000);
	
	/**
     *	Internal use only
	 */
	private static final Object waiter = new Object();
	
	/**
     *	Internal use only
	 */
	private static int id = 0;

	/**
     *	Internal use only: true from the pop of a message until its handlers have had it
	 */
	private static boolean delivering = false;

	static {
        try {
	        // Loads and initializes LogUtil when Log is initialized; any failure is ignored.
	        Class.forName(LogUtil.class.getName());
        } catch (Throwable t) {
        }
        try {
	        // On shutdown, wait until the queued messages have been processed.
	        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
		        public void run()
		        {
			        // Without a live processor nothing would empty the queue, and the wait below
			        // would not end.
			        Log.checkThread();
			        synchronized (waiter) {
				        while (!queue.isEmpty() || delivering) {
					        try {
                                        // run notifies after every delivery, and the loop
                                        // re-checks until the queue is empty and the last popped
                                        // message has reached its handlers. The processor is a
                                        // daemon, so without this hook queued messages would be
                                        // lost at exit.
                                        waiter.wait();
					        } catch (InterruptedException ie) {
					        }
				        }
			        }
		        }
	        }, "shutdown"));
        } catch (Throwable ignore) {
        }
	}

	/**
     *	Generates a Log object whose category is the fully qualified name of the
     *  given class, for example "com.sytatix.www.WebCrawler".
     *	@param cls	the class to derive the category from
     *	@return		an initialized Log data structure based on the category passed
	 */
	public static Log instance(Class cls){
		String name     = cls.getName();
		StringTokenizer st = new StringTokenizer(name, ".");
		String parts [] = new String[st.countTokens()];
		
		for(int i = 0; i < parts.length; i++){
			parts[i] = st.nextToken();
		}
		
		return new Log(parts);
	}
	
	/**
     *	Can be used to generate a Log instance using a tossed-in string
     *  such as "category", "mc383", etc.  This method will 
     *  make sure that any periods that are declared as part of the category
     *  name will be replaced by an underscore.
	 *	<p>
	 *	For example, a thread may create its own log object based on
	 *	    <code>
	 *      Log.instance(Thread.currentThread().getName())
	 *      </code>
	 *  @param category	the name of the category you wish to log of
	 *  @return			an initialized Log data structure based on the category passed
	 */
	public static Log instance(String category) {
		// A single part, so every period becomes an underscore: "a.b" gives the category "a_b".
		String [] parts = {category};
		return new Log(parts);
	}
	
	/**
     * 	Creates the top-level Log instance, whose category is empty.
     *
     *	@return	an initialized Log data structure with an empty category
	 */ 
	public static Log instance(){
		return new Log(EMPTY_STRING_ARRAY);
	}
	
	/**
     *	Creates a Log for a sub-category of this Log's category.  Each word is
     *  appended to this category, separated by periods; periods inside a word
     *  are replaced by underscores.
     *    
     *	@param cat		an array of words to sublog of
     *	@return			an initialized Log data structure based on the category passed
	 */
	public Log subLog(String []cat){
		// Example: category "com.x" with {"a.b", "c"} gives "com.x.a_b.c". An empty array gives
		// "com.x." with a trailing period.
		StringBuffer buf = new StringBuffer();
		
		for(int i=0;i<cat.length;i++){
			buf.append(cat[i].replace('.', '_'));
			if(i < cat.length - 1)
				buf.append(".");
		}
		
		// The top-level Log has an empty category, so no leading period is added.
		if(this.category.equals(""))
			return new Log(buf.toString());
		else
			return new Log(this.category.concat(".").concat(buf.toString()));
	}
	
	public boolean isLoggable(int severity){
		// Each severity is a run of low bits (1, 3, 7, ... 511), and every level contains all more
		// severe ones. Loggable means every bit of severity is in the union of handler thresholds.
		// With threshold 63, error (31) passes because 63 & 31 = 31, while info (127) fails
		// because 63 & 127 = 63.
		return (LogHandlerManager.getThreshold() & severity) == severity;
	}
	
	/**
     *	Creates a Log for a sub-category of this Log's category.  Periods in
     *  the given name are replaced by underscores.
     *	<p>
     *	This method has no performance improvement over {@link #subLog(String[])}
     *  except to increase case readability.
     *    
     *	@param cat		the subcategory to sublog of
     *	@return			an initialized Log data structure based on the category passed
	 */
	public Log subLog(String cat){
		if(this.category.equals(""))
			return new Log(cat.replace('.', '_'));
		else
			return new Log(this.category.concat(".").concat(cat.replace('.', '_')));
	}
	
	/**
     *	Invokes a log message for this Log category.
     *
     *	@param msg			the message to log
     *  @param severity		the severity to log the message under
	 */
	public void log(String msg, int severity){
		// The check comes first, so no message object is built for severities that no handler
		// takes.
		if (isLoggable(severity)){
			// Makes sure a processor thread is running before the message is queued.
			checkThread();
			logThread.setMessage(this.category, msg, null, severity);
		}
	}
	/**
     *	Invokes a log message for this Log category.
     *
     *	@param msg			the message to log
     *  @param throwable	the throwable associated with the event
     *  @param severity		the severity to log the message under
	 */
	public void log(String msg, Throwable throwable, int severity){
		if (isLoggable(severity)){
			checkThread();
			logThread.setMessage(this.category, msg, throwable, severity);
		}
	}
	/**
     *	Invokes a log message for this Log category.
     *
     *  @param throwable	the throwable associated with the event
     *  @param severity		the severity to log the message under
	 */
	public void log(Throwable throwable, int severity){
		if (isLoggable(severity)){
			checkThread();
			logThread.setMessage(this.category, null, throwable, severity);
		}
	}
	
	/**
     *	Should not be called, instances of Log objects are created via {@link #instance(String)}
     *
     *	@param category     a string that denotes the category associated with this class.
     *                      this class does not test the case where category is non 
     *						null and not properly formatted
	 */
	private Log(String category) {
		super();
		this.category = category;
	}
	
	/**
     *	Should not be called, instances of Log objects are creted via {@link #instance(String)}
     *
     *	@param cat          an array of strings that denote the category associated 
     *						with this class
	 */
	private Log(String []cat){
		super();
		StringBuffer buf = new StringBuffer();
		
		for(int i=0;i<cat.length;i++){
			// Same joining as subLog; an empty array gives the empty top-level category.
			buf.append(cat[i].replace('.', '_'));
			if(i < cat.length - 1)
				buf.append(".");
		}

		this.category = buf.toString();
	}
	
	/**
     *	Internal use for transporting log message in the system.
	 */
	private static class LogMessage{
		/**
         *	Used internally to store the main category to which this message
         *  is logged to.
		 */
		private String category;
		
		/**
         *  Stores the text of a log message.
		 */
		private String message;
		
		/**
         * Stores the severity of this log message.
		 */
		private int severity;
		
		/**
         *	Stores the throwable being tranported with the message track.
		 */
		private java.lang.Throwable throwable;
	}
	
	/**
     *	Used as the thread for processing log messages.
	 */
	private static class LogThread extends Thread{
		public void setMessage(String category, String message, Throwable throwable, int severity){
			LogMessage msg = new LogMessage();
			msg.category = category;
			msg.message = message;
			msg.throwable = throwable;
			msg.severity = severity;
            // Push and notify happen under waiter so that a processor waiting in getMessage, or
            // the shutdown hook, sees the change. The queue holds at most 1000 messages; beyond
            // that the oldest are dropped.
            synchronized (waiter) {
	            queue.push(msg);
	            waiter.notifyAll();
            }
		}
		
		/**
         *	Internal use only.  This method is used to extract a message from the 
         *  LogQueue, waiting until one is available.
         *	@return	the first element of the queue, or null if it could not be taken
		 */
		private LogMessage getMessage(){
			LogMessage msg = null;
            synchronized (waiter) {
	            // This loops because wait also returns on timeout or interrupt; the 60-second
	            // timeout only re-checks the queue.
	            while (queue.isEmpty()) {
		            try {
	                    waiter.wait(60000);
		            } catch (InterruptedException e) {
		            }
	            }
            
	            try {
		            // The queue is known to be non-empty here, so msg stays null only if pop
		            // throws.
		            msg = (LogMessage) queue.pop();
		            delivering = true;
	            } catch (EmptyLogQueueException eleqe) {
				} finally {
                    // Wakes the shutdown hook so it can re-check whether the queue is now empty.
                    waiter.notifyAll();
	            }
			}
			return msg;
		}
		
		public void run(){
			LogMessage message;
			while(true){
				message = this.getMessage();
				// A null message ends this thread; the next log call starts a new one through
				// checkThread.
				if(message == null)
					break;
				// Handlers are looked up per message, so registrations made after queuing still
				// apply. LogHandlerManager never edits a returned array in place, so iterating it
				// outside that lock sees a fixed list.
				LogHandler[] handlers = LogHandlerManager.getHandlers(message.severity);
				try {
					for(int i = 0; i < handlers.length; i++){
						// A handler that fails keeps neither this thread nor the other handlers
						// from the message.
						try {
							handlers[i].log(message.category, message.message, message.throwable, message.severity);
						} catch (RuntimeException re) {
							LogUtil.logInternalException(re);
						}
					}
				} finally {
					// The message has reached its handlers: the shutdown hook may go on.
					synchronized (waiter) {
						delivering = false;
						waiter.notifyAll();
					}
				}
			}
		}
	}

	private static synchronized void checkThread(){
        // Synchronized so that concurrent callers start at most one thread. The thread created by
        // the field initializer is never started, so the first call always replaces it. Names run
        // "LOG Processor[0]", "[1]" and so on, and a daemon thread does not keep the JVM running.
        if (!logThread.isAlive()) {
            logThread = new LogThread();
            logThread.setName("LOG Processor[" + id++ + "]");
	        logThread.setPriority(Thread.MIN_PRIORITY);
	        logThread.setDaemon(true);
	        logThread.start();
        }
	}
}
