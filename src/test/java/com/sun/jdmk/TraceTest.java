/*
 * Tests the two outputs of Trace. Properties choose the levels and information types whose traces
 * go to a file. TraceFilter chooses which notification listeners get each trace. send returns
 * whether the trace was emitted. A listener that throws is reported as a debug-level miscellaneous
 * trace and dropped, while later listeners still get their traces. Listeners are static state, so
 * each test ends by removing all of them.
 */
package com.sun.jdmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.After;
import org.junit.Test;

import com.sytatix.TestSupport;

public class TraceTest {
    @After
    public void removeListeners() {
        Trace.removeAllListeners();
    }

    @Test
    public void tracePropertiesSendSelectedTracesToTheOutputFile() throws Exception {
        File out = File.createTempFile("trace", ".log");
        out.deleteOnExit();
        Properties props = new Properties();
        props.setProperty("TRACE_OUTPUT", out.getPath());
        // The enabled level and type are given as keys with empty values, and INFO_TIMER is not
        // among them.
        props.setProperty("LEVEL_DEBUG", "");
        props.setProperty("INFO_MISC", "");
        Trace.parseTraceProperties(props, null);

        assertTrue(Trace.send(Trace.LEVEL_DEBUG, Trace.INFO_MISC, "Agent", "start", "hello"));
        // INFO_TIMER was not enabled, so send reports false and writes nothing for it.
        assertFalse(Trace.send(Trace.LEVEL_DEBUG, Trace.INFO_TIMER, "Agent", "tick", "skipped"));

        // A file line is the level name, the type name, the class, the method and the message,
        // separated by single spaces and ended by the platform line separator.
        assertEquals("LEVEL_DEBUG INFO_MISC Agent start hello" + System.lineSeparator(),
                TestSupport.read(out));
    }

    @Test
    public void filtersChooseTheListenersAndAThrowingListenerIsRemoved() {
        final List timer = new ArrayList();
        final List misc = new ArrayList();
        final List failing = new ArrayList();
        final List after = new ArrayList();
        Trace.addNotificationListener(collector(timer, false),
                new TraceFilter(Trace.LEVEL_DEBUG, Trace.INFO_TIMER), null);
        Trace.addNotificationListener(collector(misc, false),
                new TraceFilter(Trace.LEVEL_DEBUG, Trace.INFO_MISC), null);
        Trace.addNotificationListener(collector(failing, true),
                new TraceFilter(Trace.LEVEL_TRACE, Trace.INFO_TIMER), null);
        Trace.addNotificationListener(collector(after, false),
                new TraceFilter(Trace.LEVEL_TRACE, Trace.INFO_TIMER), null);

        // LEVEL_TRACE passes a filter that selects any level.
        Trace.send(Trace.LEVEL_TRACE, Trace.INFO_TIMER, "Timer", "tick", "one");
        Trace.send(Trace.LEVEL_TRACE, Trace.INFO_TIMER, "Timer", "tick", "two");

        assertEquals(2, timer.size());
        // The failing listener got only the first trace, because it threw on that one and was
        // removed before the second send.
        assertEquals(1, failing.size());
        // The listener after the failing one still gets both.
        assertEquals(2, after.size());
        // The failure itself is traced as LEVEL_DEBUG INFO_MISC.
        assertEquals(1, misc.size());
        // The notification about the listener failure names distribute as its method and carries
        // the listener's exception.
        TraceNotification error = (TraceNotification) misc.get(0);
        assertEquals("distribute", error.methodName);
        assertTrue(error.exception instanceof IllegalStateException);
    }

    /**
     * Builds a listener that records each notification and, when fail is set, throws after
     * recording, so the list size shows how many deliveries it got.
     */
    private static NotificationListener collector(final List received, final boolean fail) {
        return new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                received.add(notification);
                if (fail) {
                    throw new IllegalStateException("listener failed");
                }
            }
        };
    }
}
