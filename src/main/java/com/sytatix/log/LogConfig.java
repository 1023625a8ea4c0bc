package com.sytatix.log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 *	The LogConfig object pools all of the Properties objects
 *	for the Log classes to listen to.  This object also implements the 
 *	Observer pattern to update Log listeners when the configuration changes.
 *
 */
public class LogConfig extends Observable {

    /**
     * Per-thread location string read by AbstractLogHandler. Threads that set nothing get null,
     * which resolves to the default location.
     */
    private static ThreadLocal threadConfig = new ThreadLocal();

    public static Object getThreadConfig()
    {
        return threadConfig.get();
    }
    public static void setThreadConfig(Object config)
    {
        threadConfig.set(config);
    }

	/**
     *  Internal use only, used as a constructor, should only be used as 
     *  part of the repository structure.
	 */
	protected LogConfig(URL location) throws IOException{
		super();
		this.location = location;
		// Loads at once, so a LogConfig never exists without properties; an unreadable location
		// fails construction.
		this._refresh();
	}
	
    /**
     *  @return the location this configuration is loaded from.
     */
    public URL getURL()
    {
        return this.location;
    }

    /**
     *  Internal use only, used by the underlying API to force a
     *  reload of this properties set.  Also notifies all
     *  observers so they can reload their memory structures
     *  based on the new configuration data.
     */
    private void _refresh() throws java.io.IOException
    {
        synchronized (this)
        {
            Properties pps = new Properties();
            InputStream in = this.location.openStream();
            try {
                pps.load(in);
            } finally {
                in.close();
            }
        
            long lastmodified = getLastModified(this.location);
            // A time of 0 means unknown. Storing now plus 5 minutes (300000 ms) makes the poller,
            // which then compares against the current time, reload about every 5 minutes instead
            // of on every 3-second pass.
            if (lastmodified == 0L) {
	            lastmodified = System.currentTimeMillis() + (5000L * 60);
            }
            this.lastModified.put(this.location.toExternalForm(), new Long(lastmodified));
        
            this.properties = pps;
            // setChanged is required, or notifyObservers does nothing. Observers run on this
            // thread while the lock on this config is held.
            this.setChanged();
            this.notifyObservers();
        }

    }
	

	/**
     *  Retrieves a single property from this configuration.
     *  @param prop the property name
     *  @return the property value, or null if it is not set
	 */
	private String _get(String prop){
        return this.properties.getProperty(prop);
	}
	
    /**
     *  Method for retrieiving a single property from the default properties object
     *  @param	property	the property to search for in the default properties file
     *  @return the property value, or null if it is not set
     *  @exception java.io.IOException when a problem occurs reading the underlying URL location
	 */
	public static String get(String property) throws IOException 
	{
        // A null location resolves to the default in getURL.
        return get(property, (String)null);
	}

	public static String get(String property, String location) throws IOException 
	{
        return get(property, getURL(location));
	}
	
	public static String get(String property, URL location) throws IOException 
	{
        return getConfig(location)._get(property);
	}
	
    /**
     *  Method forcing a reload of the default log.properties file.
     *  The observers are then pinged to allow them to update their memory structures
     *  based on the new log.properties configuration file.
     *  @exception java.io.IOException when a problem occurs reading the underlying URL location
     */
    public static void refresh() throws IOException 
    {
        refresh((String)null);
    }

    public static void refresh(String location) throws IOException 
    {
        refresh(getURL(location));
    }
    
    public static void refresh(URL location) throws IOException 
    {
        getConfig(location)._refresh();
    }
    

    /**
     *  Registers an observer too be posted to whenever the default log.properties
     *  file is reloaded.
     *  @param observer the observer to notify
     */
    public static void registerObserver(Observer observer) {
        registerObserver(observer, (String)null);
	}

    public static void deregisterObserver(Observer observer) {
        deregisterObserver(observer, (String)null);
	}

    public static void registerObserver(Observer observer, String location) {
        try
        {
        	registerObserver(observer, getURL(location));
        } catch (MalformedURLException mue) {
        }
	}

    public static void deregisterObserver(Observer observer, String location) {
        try
        {
        	deregisterObserver(observer, getURL(location));
        } catch (MalformedURLException mue) {
        }
	}
    public static void registerObserver(Observer observer, URL location) {
        try
        {
            // An unreadable location is ignored here, and the observer is not added.
            getConfig(location).addObserver(observer);
	        // Started after the observer is added, so the poller's first pass finds an observer
	        // and does not stop at once.
	        checkThread();
        } catch (java.io.IOException ioe) {
        }
	}

    public static void deregisterObserver(Observer observer, URL location) {
        try
        {
            getConfig(location).deleteObserver(observer);
        } catch (java.io.IOException ioe) {
        }
	}
	
	/**
     *  Returns the properties for a different properties object
     *  @param  location the properties object default location
     *	@return	the properties method loaded into local memory
	 */
	public static Properties getProperties(String location) throws IOException {
        return getConfig(getURL(location)).properties;
	}
	
    /**
     *  Gets the properties that are currently loaded in memory
     *	@return	the loaded properties
	 */
	public Properties getProperties(){
		return this.properties;
	}
	
    private static URL getURL(String location) throws MalformedURLException {
    	// The default is the system property com.sytatix.log.properties, or else
    	// "log.properties".
    	if(location == null)
    	{
        	try{
				location = System.getProperty("com.sytatix.log.properties") == null ? "log.properties" : System.getProperty("com.sytatix.log.properties");
        	}catch(SecurityException se){
            	se.printStackTrace();
				location = "log.properties";
        	}
	    }

	    // Results are cached by location string, so a file created after the first lookup is not
	    // picked up for that string.
	    if (urlCache.containsKey(location)) {
		    return (URL) urlCache.get(location);
	    }
	    URL url = null;
	    
	    // Order: an existing file, then a classpath resource through LogConfig's class loader,
	    // then a file URL for the path anyway, which fails only when opened.
	    File f = new File(location);
	    if (f.exists()) {
		    url = f.toURL();
	    }
	    
        if (url == null)
        	url = LogConfig.class.getClassLoader().getResource(location);

        if (url == null)
        	url = f.toURL();
	        
        if (url == null) throw new MalformedURLException();

        urlCache.put(location, url);
        
        return url;
    }
	
	private static long getLastModified(URL url) {
		try {
			// Returns 0 when the time is unknown: a missing file, a connection without the header,
			// or an I/O error.
			if (url.getProtocol().equals("file")) {
				return new File(url.getFile()).lastModified();
		    } else {
			    return url.openConnection().getLastModified();
		    }
		} catch (IOException ioe) {
            return 0L;
		}
	}
	
	private static synchronized LogConfig getConfig(URL location) throws java.io.IOException {
		// Configs are keyed by URL external form. The first request loads the file, and a failed
		// load caches nothing, so the next request tries again.
		LogConfig config = (LogConfig) repository.get(location.toExternalForm());
		if(config == null)
		{
			config = new LogConfig(location);
			repository.put(location.toExternalForm(), config);
		}
		return config;
	}
	
	private URL location;
	private Properties properties;
	private static ConfigUpdater updateThread = new ConfigUpdater();
	private static int id = 0;
	private static class ConfigUpdater extends Thread{
		private volatile boolean observers;
		
		private ConfigUpdater(){
			super();
			// Starts true so that the first pass runs.
			this.observers = true;
		}
		
		/**
         *	Periodically checks the last-modified time of every observed
         *  configuration and refreshes those that changed.  The thread
         *  ends once no configuration has observers left.
		 */
		public void run(){
			Enumeration configs;
			long lastmodified;
			long now;
			LogConfig config;
			while(this.observers){
				// Reset on every pass, before the configs are listed. It stays false only when no
				// config has observers and none was registered since, which ends the thread;
				// registerObserver sets it again or restarts the thread through checkThread.
				this.observers = false;
				configs = repository.elements();
				while(configs.hasMoreElements()){
					config = (LogConfig) configs.nextElement();
					if(config.countObservers() > 0){
						
						lastmodified = ((Long)lastModified.get(config.getURL().toExternalForm())).longValue();
						
						// When the last-modified time cannot be determined,
						// the current time is used instead.
						now = getLastModified(config.getURL());
						if (now == 0L) {
							now = System.currentTimeMillis();
						}
						
						// Refreshes only when the source time has moved past the stored one.
						// Example: stored 1000 and file time 2000 gives a reload, after which 2000
						// is stored.
						if(lastmodified < now)
						{
							try{
								config._refresh();
							}catch(IOException ioe){
							}
						}
						this.observers = true;
					}
				}
				
				try{
					synchronized(this) {
						// Polls every 3 seconds.
						wait(3000);
					}
				}catch(InterruptedException ie){
				}
			}
		}
	}
    /**
     * Synchronized so that at most one updater is started; it runs as a daemon at minimum
     * priority.
     */
    private static synchronized void checkThread() {
        // A live updater may be about to end after a pass that found no observers; this keeps it.
        updateThread.observers = true;
        if (!updateThread.isAlive()) {
	        updateThread = new ConfigUpdater();
            updateThread.setName("LOG ConfigUpdater[" + id++ + "]");
	        updateThread.setPriority(Thread.MIN_PRIORITY);
	        updateThread.setDaemon(true);
	        updateThread.start();
        }
    }
	
    private static Hashtable repository = new Hashtable();
	private static Hashtable lastModified = new Hashtable();
	private static Hashtable urlCache = new Hashtable();
}
