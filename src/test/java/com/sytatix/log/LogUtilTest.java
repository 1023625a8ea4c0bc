/*
 * Tests the stack-trace helpers of LogUtil and its rotating file output stream. getStackTrace and
 * getLineInfo give a short marker instead of the full answer when called again soon after, unless
 * forced with true or the threshold is set to zero; the test restores 500 afterwards. The stream
 * moves the old file away when opened to overwrite and, given a start date and a period, when a
 * period boundary passes.
 */
package com.sytatix.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

import com.sytatix.TestSupport;

public class LogUtilTest {
    @Test
    public void stackTracesAreThrottledUnlessOverridden() {
        Exception e = new Exception("boom");
        String full = LogUtil.getStackTrace(e);
        assertTrue(full.startsWith("java.lang.Exception: boom\n\tat "));
        // The second call, right after the first, gets only the first line and a marker.
        assertEquals("java.lang.Exception: boom (excessive getStackTrace() usage)", LogUtil.getStackTrace(e));
        assertEquals(full, LogUtil.getStackTrace(e, true));
        // getLineInfo, on its first call here, is throttled as well, coming straight after the
        // stack-trace calls.
        assertEquals("(excessive getLineInfo() usage)", LogUtil.getLineInfo(2));
        String caller = LogUtilTest.class.getName() + ".stackTracesAreThrottledUnlessOverridden(";
        // Depth 1 with force names this test method as the caller: class name, a period, method
        // name and an opening parenthesis.
        assertTrue(LogUtil.getLineInfo(1, true).startsWith(caller));

        LogUtil.setStackTraceThreshold(0);
        try {
            assertTrue(LogUtil.getLineInfo(2).startsWith(caller));
        } finally {
            LogUtil.setStackTraceThreshold(500);
        }
    }

    /**
     * Opens a rotating stream with an optional start date and timeout and no further settings,
     * writes the text and closes it, so each call is one opening of the file.
     */
    private static void write(String path, boolean append, Date startDate, Long timeout, String text)
            throws Exception {
        OutputStream out = LogUtil.getRotatingFileOutputStream(path, append, startDate, timeout, null, null);
        out.write(text.getBytes());
        out.close();
    }

    @Test
    public void appendReopensTheFileAndOverwriteRotatesItAway() throws Exception {
        File dir = Files.createTempDirectory("append").toFile();
        String path = new File(dir, "app.log").getPath();
        write(path, true, null, null, "one\n");
        write(path, true, null, null, "two\n");
        write(path, false, null, null, "three\n");

        String base = TestSupport.read(new File(path));
        // Each opened file begins with a generated-at header ending in a parenthesis; the third
        // opening, not appending, moved the file holding one and two to the .1 name.
        assertTrue(base, base.startsWith("# generated at ") && base.endsWith(")\nthree\n"));
        assertTrue(TestSupport.read(new File(path + ".1")).endsWith(")\none\ntwo\n"));
    }

    @Test
    public void timeRotationFollowsThePeriodsFromTheStartDate() throws Exception {
        File dir = Files.createTempDirectory("time").toFile();
        File file = new File(dir, "app.log");
        long now = System.currentTimeMillis();
        // The period began a second ago and ends in a second, sooner than the timeout.
        OutputStream out = LogUtil.getRotatingFileOutputStream(file.getPath(), true,
                new Date(now - 3000), Long.valueOf(2000), null, null);
        out.write("first\n".getBytes());
        // Sleeping 1.4 s crosses the boundary at start plus two periods, so the second write first
        // moves the file holding first to .1.
        Thread.sleep(1400);
        out.write("second\n".getBytes());
        out.close();

        assertTrue(TestSupport.read(new File(dir, "app.log.1")).endsWith("first\n"));
        String base = TestSupport.read(file);
        assertTrue(base.endsWith("second\n"));
        assertFalse(base.contains("first"));

        // Before a start date that is still to come, the file is kept.
        File later = new File(dir, "later.log");
        out = LogUtil.getRotatingFileOutputStream(later.getPath(), true,
                new Date(now + 3600000), Long.valueOf(86400000), null, null);
        out.write("one\n".getBytes());
        out.write("two\n".getBytes());
        out.close();
        // Before the start date no rotation happens, so no .0 file is created and both writes stay
        // in one file.
        assertFalse(new File(dir, "later.log.0").exists());
        assertTrue(TestSupport.read(later).endsWith(")\none\ntwo\n"));
    }
}
