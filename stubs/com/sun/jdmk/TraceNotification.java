package com.sun.jdmk;

import javax.management.Notification;

/**
 * Stand-in for the JDMK class of this name, which no registry serves: the notification that
 * Trace.send builds and hands to the registered listeners.
 */
public class TraceNotification extends Notification
{
    public long globalSequenceNumber;
    public int level;
    public int type;
    public String className;
    public String methodName;
    public Throwable exception;

    public TraceNotification(Object source, long sequenceNumber, long globalSequenceNumber,
        int level, int type, String className, String methodName, String info,
        Throwable exception)
    {
        super("jdmk.trace", source, sequenceNumber, System.currentTimeMillis(), info);
        this.globalSequenceNumber = globalSequenceNumber;
        this.level = level;
        this.type = type;
        this.className = className;
        this.methodName = methodName;
        this.exception = exception;
    }
}
