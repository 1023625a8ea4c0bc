/*
 * Captures System.out, loads StdOutLogHandler so it registers with the settings shipped on the
 * class path, and checks the printed form: a leading bracketed field, then the severity name,
 * category and text, with an exception's stack trace in one more bracket after a newline.
 */
package com.sytatix.log.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.sytatix.TestSupport;
import com.sytatix.log.Log;

public class StdOutLogHandlerTest {
    @Test
    public void loadingTheClassPrintsWithTheShippedSettings() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            Class.forName("com.sytatix.log.handler.StdOutLogHandler");
            Log log = Log.instance("stdout");
            // The log.properties on the class path sets the threshold to info.
            assertFalse(log.isLoggable(Log.SEVERITY_VERBOSE));
            log.log("hello", Log.SEVERITY_INFO);
            log.log("broken", new IllegalStateException("bad"), Log.SEVERITY_ERROR);
            TestSupport.await("the output", () -> bytes.toString().contains("bad"));
        } finally {
            // System.out is restored even when the wait fails, so later tests print normally.
            System.setOut(stdout);
        }
        String out = bytes.toString();
        assertTrue(out, out.matches("(?s)<[^>]+> <Info> <stdout> <hello>\n"
                + "<[^>]+> <Error> <stdout> <broken> <\njava.lang.IllegalStateException: bad\n\tat .*"));
    }
}
