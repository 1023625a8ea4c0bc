/*
 * Tests LogConfig, which finds logging properties in a file chosen per thread, by a system
 * property or by URL, and reloads a changed file for the handlers and observers that use it. The
 * checks cover how a threshold word is parsed, a reload after the file's modification time moves,
 * the closing of each stream a load opens, and, in a child JVM, an observer added while the
 * polling thread winds down. The per-thread file is cleared after each test so it cannot leak into
 * others.
 */
package com.sytatix.log;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.sytatix.TestSupport;

public class LogConfigTest {
    /**
     * A handler whose threshold comes from the log.test.threshold key; it needs no setup and
     * writes to no stream, and constructing it is enough for LogHandlerManager to take up its
     * threshold.
     */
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
        // The modification time is moved a minute ahead, so the change is seen even when the
        // rewrite falls within the same timestamp tick as the first write.
        file.setLastModified(System.currentTimeMillis() + 60000);
        // The reload runs on another thread, so the test polls until the manager's threshold turns
        // to warning; the single handler under error then shows the handler was registered again
        // and not added twice.
        TestSupport.await("the reload", () -> LogHandlerManager.getThreshold() == Log.SEVERITY_WARNING);
        assertEquals(Log.SEVERITY_WARNING, handler.getThreshold());
        assertEquals(1, LogHandlerManager.getHandlers(Log.SEVERITY_ERROR).length);
    }

    @Test
    public void theSystemPropertyNamesTheDefaultFile() throws Exception {
        File file = TestSupport.write(File.createTempFile("log", ".properties"), "log.test.threshold=error\n");
        // With this property set, LogConfig.get without a URL reads this file.
        System.setProperty("com.sytatix.log.properties", file.getPath());
        assertEquals("error", LogConfig.get("log.test.threshold"));
    }

    @Test
    public void everyLoadClosesTheStreamItReads() throws Exception {
        // Streams opened minus streams closed, kept in a one-element array so the anonymous
        // classes can change it.
        final int[] open = {0};
        URL url = new URL(null, "memory:log.properties", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    public void connect() {
                    }

                    public InputStream getInputStream() {
                        open[0]++;
                        return new ByteArrayInputStream("log.test.threshold=debug\n".getBytes()) {
                            public void close() {
                                open[0]--;
                            }
                        };
                    }
                };
            }
        });
        LogConfig.refresh(url);
        LogConfig.refresh(url);
        assertEquals("debug", LogConfig.get("log.test.threshold", url));
        // However many streams the two refreshes and the get open, a count back at zero means each
        // one was closed.
        assertEquals(0, open[0]);
    }

    /** Observes a file, stops observing, and observes it again while the poller is about to end. */
    public static class LateObserver {
        public static void main(String[] args) throws Exception {
            File file = new File(args[0]);
            Observer first = (config, arg) -> { };
            LogConfig.registerObserver(first, file.getPath());
            Thread.sleep(500);
            LogConfig.deregisterObserver(first, file.getPath());
            // The pass at 3 s finds no observers; the poller ends after its next 3-second wait.
            Thread.sleep(4000);
            CountDownLatch reloaded = new CountDownLatch(1);
            LogConfig.registerObserver((config, arg) -> reloaded.countDown(), file.getPath());
            file.setLastModified(System.currentTimeMillis() + 60000);
            System.out.println("reloaded " + reloaded.await(8, TimeUnit.SECONDS));
        }
    }

    @Test
    public void anObserverAddedAsThePollerEndsStillGetsReloads() throws Exception {
        File file = TestSupport.write(File.createTempFile("log", ".properties"), "log.test.threshold=info\n");
        // The child prints whether the late observer saw the reload within eight seconds, so a
        // poller that ended without noticing the new observer gives false.
        assertEquals("reloaded true\n", TestSupport.runJava(null, LateObserver.class.getName(), file.getPath()));
    }
}
