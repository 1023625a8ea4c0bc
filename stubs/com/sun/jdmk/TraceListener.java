package com.sun.jdmk;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Stand-in for the JDMK class of this name, which no registry serves: writes one line per trace
 * notification to System.out, or appends it to a file.
 */
public class TraceListener implements NotificationListener
{
    private PrintStream out;

    public TraceListener()
    {
        out = System.out;
    }

    public TraceListener(String file) throws IOException
    {
        out = new PrintStream(new FileOutputStream(file, true), true);
    }

    public void handleNotification(Notification notification, Object handback)
    {
        TraceNotification trace = (TraceNotification) notification;
        out.println(new StringBuffer().append(Trace.getLevel(trace.level)).append(' ')
            .append(Trace.getType(trace.type)).append(' ').append(trace.className)
            .append(' ').append(trace.methodName).append(' ')
            .append((trace.getMessage() != null) ? (Object) trace.getMessage() : trace.exception).toString());
    }
}
