package com.sytatix.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.sytatix.TestSupport;

public class LogConfigTest {
    static class ConfiguredHandler extends AbstractLogHandler {
        ConfiguredHandler() {
            super("log.test.threshold");
        }

        protected void init(Properties props) {
        }

        protected PrintStream getPrintStream() {
            return null;
        }
    }

    @After
    public void clearThreadConfig() {
        LogConfig.setThreadConfig(null);
    }

    @Test
    public void aChangedFileIsReloadedAndReRegistersItsHandlers() throws Exception {
        File file = TestSupport.write(File.createTempFile("log", ".properties"), "log.test.threshold=loud\n");
        LogConfig.setThreadConfig(file.getPath());
        ConfiguredHandler handler = new ConfiguredHandler();
        // An unknown word gives the default, info.
        assertEquals(Log.SEVERITY_INFO, LogHandlerManager.getThreshold());

        TestSupport.write(file, "log.test.threshold=Warning\n");
        file.setLastModified(System.currentTimeMillis() + 60000);
        TestSupport.await("the reload", () -> LogHandlerManager.getThreshold() == Log.SEVERITY_WARNING);
        assertEquals(Log.SEVERITY_WARNING, handler.getThreshold());
        assertEquals(1, LogHandlerManager.getHandlers(Log.SEVERITY_ERROR).length);
    }

    @Test
    public void theSystemPropertyNamesTheDefaultFile() throws Exception {
        File file = TestSupport.write(File.createTempFile("log", ".properties"), "log.test.threshold=error\n");
        System.setProperty("com.sytatix.log.properties", file.getPath());
        assertEquals("error", LogConfig.get("log.test.threshold"));
    }
}
