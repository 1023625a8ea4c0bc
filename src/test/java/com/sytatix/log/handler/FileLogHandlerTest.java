/*
 * Checks that loading FileLogHandler registers a handler configured from a per-thread
 * log.properties with a warning threshold, a target path and size-based rotation. Ten warnings
 * written past the 300-byte limit must leave a rotated file with a header and only warning lines.
 */
package com.sytatix.log.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.sytatix.TestSupport;
import com.sytatix.log.Log;
import com.sytatix.log.LogConfig;

public class FileLogHandlerTest {
    @Test
    public void loadingTheClassWritesToTheRotatingFile() throws Exception {
        File dir = Files.createTempDirectory("file").toFile();
        File file = new File(dir, "app.log");
        File config = TestSupport.write(new File(dir, "log.properties"),
                "log.file.threshold=warning\nlog.file.path=" + file.getPath()
                        + "\nlog.file.rotate.size=300\nlog.file.rotate.files=2\n");
        LogConfig.setThreadConfig(config.getPath());
        Class.forName("com.sytatix.log.handler.FileLogHandler");

        Log log = Log.instance("file");
        log.log("skipped", Log.SEVERITY_INFO);
        for (int i = 1; i <= 10; i++) {
            log.log("message " + i, Log.SEVERITY_WARNING);
        }
        // Writing happens on another thread, so the test waits for the last message; readQuietly
        // turns a failed read into an empty string so the wait just tries again.
        TestSupport.await("the last message", () -> file.exists() && readQuietly(file).contains("message 10"));

        String[] names = dir.list();
        Arrays.sort(names);
        // The three names are the base file, one rotated file and log.properties itself, which
        // sits in the same directory.
        assertEquals(3, names.length);
        assertEquals("app.log", names[0]);
        assertTrue(names[1].startsWith("app.log."));
        String rotated = TestSupport.read(new File(dir, names[1]));
        assertTrue(rotated.startsWith("# generated at ") && rotated.contains("<Warning> <file> <message"));
        // The info message was below the warning threshold and is not in the rotated file.
        assertFalse(rotated.contains("skipped"));
    }

    private static String readQuietly(File file) {
        try {
            return TestSupport.read(file);
        } catch (Exception e) {
            return "";
        }
    }
}
