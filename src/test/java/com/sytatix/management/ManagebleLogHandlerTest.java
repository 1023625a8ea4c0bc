/*
 * Tests ManagebleLogHandler, which records logged messages and answers a search set through
 * setters: threshold, category and text patterns, an exception pattern, and the offset and size of
 * the result set. getSelectedMessages lists the matches newest first. The helpers strip the
 * leading bracketed field and any exception part before comparing. The last test covers the system
 * property operations of ManagebleRuntime.
 */
package com.sytatix.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import com.sytatix.TestSupport;
import com.sytatix.log.Log;

public class ManagebleLogHandlerTest {
    /**
     * Removes the first bracketed field and everything from a space, bracket and newline onward,
     * where an exception's trace begins, leaving the severity, category and text.
     */
    private static String[] texts(String[] messages) {
        String[] texts = new String[messages.length];
        for (int i = 0; i < messages.length; i++) {
            texts[i] = messages[i].replaceFirst("^<[^>]+> ", "").replaceFirst(" <\n(?s).*", "");
        }
        return texts;
    }

    private static void assertSelected(ManagebleLogHandler handler, String... expected) {
        assertEquals(String.join("|", expected), String.join("|", texts(handler.getSelectedMessages())));
    }

    @Test
    public void keepsTheLoggedMessagesNewestFirstAndSearchesThem() throws Exception {
        // Constructing the handler registers it, since no explicit registration follows.
        ManagebleLogHandler handler = new ManagebleLogHandler(Log.SEVERITY_DEBUG, 100);
        Log log = Log.instance("app");
        log.log("starting", Log.SEVERITY_INFO);
        log.subLog("db").log("queue [full]", Log.SEVERITY_WARNING);
        log.subLog("db").log("connection lost", new IOException("reset"), Log.SEVERITY_ERROR);
        log.log("tick", Log.SEVERITY_DEBUG);
        // Delivery is asynchronous, so the test waits until all four messages are recorded.
        TestSupport.await("four messages", () -> handler.getSize() == 4);

        // The search starts at info.
        assertSelected(handler, "<Error> <app.db> <connection lost>", "<Warning> <app.db> <queue [full]>",
                "<Info> <app> <starting>");
        handler.setSearchThresholdString("warning");
        assertSelected(handler, "<Error> <app.db> <connection lost>", "<Warning> <app.db> <queue [full]>");

        // A regex must match the whole category or text; an invalid one is a substring.
        handler.setSearchThresholdString("debug");
        handler.setSearchCategory("db");
        assertSelected(handler);
        // db alone matches no whole category, but app\.d. matches app.db; [full fails to compile,
        // so it is looked for as plain text.
        handler.setSearchCategory("app\\.d.");
        handler.setSearchString("[full");
        assertSelected(handler, "<Warning> <app.db> <queue [full]>");

        // Messages without an exception pass the exception filter.
        handler.resetSearchVars();
        handler.setSearchException("(?s)java.io.IOException: reset.*");
        assertSelected(handler, "<Error> <app.db> <connection lost>", "<Warning> <app.db> <queue [full]>",
                "<Info> <app> <starting>");
        handler.setSearchException("java.lang.IllegalStateException");
        // Only the error carries an exception, and that exception is no IllegalStateException, so
        // the error drops out while the others still pass.
        assertSelected(handler, "<Warning> <app.db> <queue [full]>", "<Info> <app> <starting>");

        handler.resetSearchVars();
        // Offset 1 skips the newest match, the error, and size 1 keeps only the warning.
        handler.setSearchResultsetOffset(1);
        handler.setSearchResultsetSize(1);
        assertSelected(handler, "<Warning> <app.db> <queue [full]>");
    }

    @Test
    public void aNewThresholdChangesWhatIsKept() throws Exception {
        ManagebleLogHandler handler = new ManagebleLogHandler(Log.SEVERITY_DEBUG, 100);
        handler.setThresholdString("Error");
        assertEquals("Error", handler.getThresholdString());
        Log log = Log.instance("threshold");
        // With the threshold at error the warning is not recorded, so exactly one message arrives.
        log.log("ignored", Log.SEVERITY_WARNING);
        log.log("kept", Log.SEVERITY_ERROR);
        TestSupport.await("the error", () -> handler.getSize() == 1);
        assertTrue(handler.getSelectedMessages()[0].endsWith("<Error> <threshold> <kept>"));
    }

    @Test
    public void theRuntimeSetsListsAndRemovesSystemProperties() {
        ManagebleRuntime runtime = new ManagebleRuntime();
        runtime.setSystemPropertiesMapping("runtime.test", "on");
        String[] properties = runtime.getSystemPropertiesMapping();
        // The mapping lists name=value pairs sorted by name, each name strictly after the one
        // before.
        assertTrue(java.util.Arrays.asList(properties).contains("runtime.test=on"));
        for (int i = 1; i < properties.length; i++) {
            assertTrue(properties[i - 1].split("=")[0].compareTo(properties[i].split("=")[0]) < 0);
        }
        runtime.removeSystemPropertiesMapping("runtime.test");
        // Removal clears the JVM system property itself.
        assertEquals(null, System.getProperty("runtime.test"));
    }
}
