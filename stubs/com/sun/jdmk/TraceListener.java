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
        out.println(Trace.getLevel(trace.level) + ' ' + Trace.getType(trace.type) + ' '
            + trace.className + ' ' + trace.methodName + ' '
            + ((trace.getMessage() != null) ? trace.getMessage() : trace.exception));
    }
}
