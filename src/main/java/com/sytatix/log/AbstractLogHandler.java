package com.sytatix.log;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 *	AbstractLogHandler handles all default behavior expected from a log
 *	handler.  Each handler should extend AbstractLogHandler except for
 *	rare occasions where the provided functionality is not applicable.
 *	This class loads its configuration through {@link LogConfig} and
 *	implements the Observer interface to allow for runtime reconfiguration.
 *
 */
public abstract class AbstractLogHandler implements LogHandler, Observer {
	
	/**
	 *	Sole constructor.
	 *	
	 *	@param configName	the name of the property associated with this handler
	 */
	protected AbstractLogHandler(String configName){
		super();
		
		try{
			// configName must be set before init and registerHandler, because getThreshold reads
			// it during registration.
			this.configName = configName;
			// The thread config names the properties location for this thread; when it is null,
			// the default location is used. A value that is not a String raises the
			// ClassCastException caught below.
			this.props =  LogConfig.getProperties((String)LogConfig.getThreadConfig());
            // Observing the same location makes update run whenever that configuration is
            // reloaded.
            LogConfig.registerObserver(this, (String)LogConfig.getThreadConfig());
				
			// Registration happens only after init returns. An IOException from init leaves the
			// handler unregistered, with no output.
			this.init(this.props);
			LogHandlerManager.registerHandler(this);
		}catch(IOException ioe){
		}catch(ClassCastException cce){
            // The thread config is expected to name a properties location.
            cce.printStackTrace();
        }
        
	}
	
    /**
     *  Called on instantiation and on every configuration refresh.
     *  This method is responsible for loading the configuration, if the method does not throw
     *  any kind of exception the LogHandler is then added to the pool responding to the params
     *  specified in {@link #getThreshold}
     *
     *  @param props  the configuration properties for this LogHandler
     *  @throws IOException when the properties are not complete or valid
     */
    protected abstract void init(Properties props) throws IOException;
	
    /**
     *	Each LogHandler instance is responsible for implementing this method to setup
     *  the PrintStream.  This method is directly responsible for the after effects of
     *  {@link #init}
     *  @return a valid PrintStream, if null is returned, this message will be dropped.
     */
    protected abstract java.io.PrintStream getPrintStream();
	
	/**
     *	Writes the message to the PrintStream returned by {@link #getPrintStream}.
     *	Nothing is written when both message and throwable are null.
	 */
	public void log(String category, String message, Throwable throwable, int severity)
	{
		// Severities that match no constant keep the label "None".
		String sev = "None";

		switch(severity)
		{
		case Log.SEVERITY_DEBUG:
			sev = "Debug";
        	break;	
        case Log.SEVERITY_VERBOSE:
			sev = "Verbose";
			break;
		case Log.SEVERITY_INFO:
			sev = "Info";
			break;	
		case Log.SEVERITY_WARNING:
			sev = "Warning";
			break;
		case Log.SEVERITY_ERROR:
			sev = "Error";
			break;
		case Log.SEVERITY_NOTICE:
			sev = "Notice";
			break;
		case Log.SEVERITY_CRITICAL:
			sev = "Critical";
			break;
		case Log.SEVERITY_ALERT:
			sev = "Alert";
			break;
		case Log.SEVERITY_EMERGENCY:
			sev = "Emergency";
			break;
		}

        // A null stream drops the message. Output looks like "<date> <Warning> <com.x> <text>",
        // with the stack trace on the following lines when a throwable is given.
        java.io.PrintStream out = this.getPrintStream();

        if (out != null){
            if(message == null){
                if (throwable != null)
                    out.println("<" + new Date() + "> <" + sev + "> <" + category 
                        + "> <\n" + LogUtil.getStackTrace(throwable) + ">");
            }else
            {
                if(throwable != null){
                    out.println("<" + new Date() + "> <" + sev + "> <" + category + "> <" + message
                        + "> <\n" + LogUtil.getStackTrace(throwable) + ">");
                }else
                    out.println("<" + new Date() + "> <" + sev + "> <" + category + "> <" + message + ">");
            }
        }
	}
    
    /**
     *  Used internally to return the "default" threshold
     *  @return SEVERITY_INFO as the "default" severity
     */
    protected int getDefaultThreshold(){
        return Log.SEVERITY_INFO;
    }
	
	/**
     *	Whenever this object boots or is reconfigured, this
     *  is the method that will be called to determine what
     *  properties this object should be responding to.
	 *  @return	an integer bitmask denoting the severities that this LogHandler responds to.
	 */
	public int getThreshold() {
        // The property named by configName holds a level word, matched ignoring case; a missing or
        // unknown word gives the default. Each constant contains all more severe ones, so
        // "warning" yields 63, which also covers error through emergency.
        String level = props.getProperty(this.configName);

        if (level == null)
            return this.getDefaultThreshold();

		if(level.equalsIgnoreCase("debug"))
			return Log.SEVERITY_DEBUG;
        else if(level.equalsIgnoreCase("verbose"))
            return Log.SEVERITY_VERBOSE;
		else if(level.equalsIgnoreCase("info"))
			return Log.SEVERITY_INFO;
		else if(level.equalsIgnoreCase("warning"))
			return Log.SEVERITY_WARNING;
		else if(level.equalsIgnoreCase("error"))
			return Log.SEVERITY_ERROR;
		else if(level.equalsIgnoreCase("notice"))
			return Log.SEVERITY_NOTICE;
		else if(level.equalsIgnoreCase("critical"))
			return Log.SEVERITY_CRITICAL;
		else if(level.equalsIgnoreCase("alert"))
			return Log.SEVERITY_ALERT;
		else if(level.equalsIgnoreCase("emergency"))
			return Log.SEVERITY_EMERGENCY;
        else
            return this.getDefaultThreshold();
	}
	
	/**
     *	Called by {@link LogConfig} whenever this handler's corresponding properties file
     *	has been changed.
	 */
	public void update(Observable o, Object arg) {
		if(o instanceof LogConfig){
			// props is replaced before init runs, so the getThreshold call inside registerHandler
			// sees the new level. registerHandler drops the earlier registration first, so a
			// reload does not duplicate the handler.
			this.props = ((LogConfig)o).getProperties();
            try{
			    this.init(this.props);
            	LogHandlerManager.registerHandler(this);
            }catch(IOException ioe){
                // When init fails, registerHandler is skipped and the handler keeps its previous
                // pools.
                ioe.printStackTrace();
            }
		}
	}
	
    /**
     *  Augments the default toString() to include its property, for debugging
     *  purposes only.
     *  @return a String representation of this object
     */
    public String toString(){
        return super.toString() + "[" + this.configName + "]";
    }
	
	private String configName;
	private Properties props;
}
