/*
 * Tests the core logging path. Log instances build categories and pass messages to
 * LogHandlerManager, which pools registered handlers by threshold and delivers on another thread,
 * so each check waits for a recording handler to fill. The tests cover threshold pools and
 * loggability, category naming, a handler that throws, the bounded LogQueue under concurrent
 * producers and, in a child JVM, that queued messages are still written after main returns.
 * Registration is global, so both shared handlers are deregistered after every test.
 */
package com.sytatix.log;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.sytatix.TestSupport;

public class LogTest {
    /**
     * Recorders at two thresholds: warnings should get warning and more severe messages,
     * everything gets all of them.
     */
    private final RecordingHandler warnings = new RecordingHandler(Log.SEVERITY_WARNING);
    private final RecordingHandler everything = new RecordingHandler(Log.SEVERITY_DEBUG);

    @After
    public void deregister() {
        LogHandlerManager.deRegisterHandler(warnings);
        LogHandlerManager.deRegisterHandler(everything);
    }

    @Test
    public void messagesReachTheHandlersWhoseThresholdCoversThem() throws Exception {
        LogHandlerManager.registerHandler(warnings);
        LogHandlerManager.registerHandler(everything);
        Log log = Log.instance(LogTest.class).subLog("part.one");

        log.log("started", Log.SEVERITY_INFO);
        log.log("failed", new IOException("disk"), Log.SEVERITY_ERROR);

        // Each entry is the severity constant's int value, the category and the text; the period
        // in the subLog name became an underscore, while the class name keeps its periods.
        assertEquals(asList("127 com.sytatix.log.LogTest.part_one started",
                "31 com.sytatix.log.LogTest.part_one failed"), everything.await(2));
        // Only the error reaches warnings, since info lies outside its threshold.
        assertEquals(asList("31 com.sytatix.log.LogTest.part_one failed"), warnings.await(1));
    }

    @Test
    public void aFailingHandlerDoesNotKeepTheMessageFromTheOthers() throws Exception {
        RecordingHandler failing = new RecordingHandler(Log.SEVERITY_DEBUG) {
            public void log(String category, String message, Throwable throwable, int severity) {
                throw new IllegalStateException("handler failed");
            }
        };
        LogHandlerManager.registerHandler(failing);
        LogHandlerManager.registerHandler(everything);
        try {
            Log log = Log.instance("failing");
            log.log("one", Log.SEVERITY_INFO);
            log.log("two", Log.SEVERITY_INFO);
            // The second handler still gets both messages, although the one registered before it
            // throws on each.
            assertEquals(asList("127 failing one", "127 failing two"), everything.await(2));
        } finally {
            LogHandlerManager.deRegisterHandler(failing);
        }
    }

    @Test
    public void thresholdsFillNestedPoolsAndDecideWhatIsLoggable() {
        Log log = Log.instance("pools");
        // With no handler registered nothing is loggable, not even emergency.
        assertFalse(log.isLoggable(Log.SEVERITY_EMERGENCY));

        LogHandlerManager.registerHandler(warnings);
        assertEquals(Log.SEVERITY_WARNING, LogHandlerManager.getThreshold());
        assertTrue(log.isLoggable(Log.SEVERITY_ERROR));
        assertFalse(log.isLoggable(Log.SEVERITY_INFO));
        // getHandlers returns the pool for one severity: warnings is in the emergency pool but not
        // in the info pool, and 100 gets an empty array.
        assertEquals(asList(warnings), asList(LogHandlerManager.getHandlers(Log.SEVERITY_EMERGENCY)));
        assertEquals(0, LogHandlerManager.getHandlers(Log.SEVERITY_INFO).length);
        assertEquals(0, LogHandlerManager.getHandlers(100).length);

        // Registering again with a narrower threshold replaces the earlier pools.
        warnings.threshold = Log.SEVERITY_ERROR;
        LogHandlerManager.registerHandler(warnings);
        assertEquals(asList(warnings), asList(LogHandlerManager.getHandlers(Log.SEVERITY_ERROR)));
        assertEquals(0, LogHandlerManager.getHandlers(Log.SEVERITY_WARNING).length);

        LogHandlerManager.deRegisterHandler(warnings);
        // With no handler left, the manager's threshold drops to zero.
        assertEquals(0, LogHandlerManager.getThreshold());
    }

    @Test
    public void categoriesJoinWordsAndReplaceTheirPeriods() throws Exception {
        LogHandlerManager.registerHandler(everything);

        Log.instance("a.b").log("one", Log.SEVERITY_INFO);
        Log.instance().subLog(new String[] {"c.d", "e"}).log("two", Log.SEVERITY_INFO);
        Log.instance().subLog("f").subLog("g.h").log("three", Log.SEVERITY_INFO);

        // A dotted name passed to instance or held in one subLog array element has its periods
        // replaced; separate words, whether array elements or chained subLog calls, are joined
        // with periods.
        assertEquals(asList("127 a_b one", "127 c_d.e two", "127 f.g_h three"), everything.await(3));
    }

    @Test
    public void queueIsFirstInFirstOutAndDropsTheOldestPastItsSize() throws Exception {
        LogQueue queue = new LogQueue(3);
        for (int i = 1; i <= 5; i++) {
            queue.push(Integer.valueOf(i));
        }
        // Five pushes into a queue of three drop the two oldest, 1 and 2.
        assertEquals(2, queue.getDropped());
        // 3 is now at the end that pop takes from, and search counts positions from that end
        // starting at one.
        assertEquals(1, queue.search(Integer.valueOf(3)));
        // Shrinking the queue to two drops 3, the oldest, so pop yields 4 and then 5.
        queue.setMaxSize(2);
        assertEquals(asList(4, 5), asList(queue.pop(), queue.pop()));
        try {
            queue.pop();
            fail("an empty queue has nothing to pop");
        } catch (EmptyLogQueueException expected) {
        }

        // Producers pushing at once into a size-limited queue.
        final LogQueue shared = new LogQueue(10);
        Thread[] producers = new Thread[4];
        for (int i = 0; i < producers.length; i++) {
            producers[i] = new Thread(() -> {
                for (int j = 0; j < 20000; j++) {
                    shared.push("m");
                }
            });
            producers[i].start();
        }
        for (int i = 0; i < producers.length; i++) {
            producers[i].join();
        }
        // 4 producers times 20000 pushes into a queue of ten must leave ten items and count the
        // other 79990 as dropped; a push lost to a race would change either figure.
        assertEquals(10, shared.size());
        assertEquals(80000 - 10, shared.getDropped());
    }

    /** A user's program: it logs and returns from main at once. */
    public static class ExitingProgram {
        public static void main(String[] args) throws Exception {
            // Loading the class is what registers the standard output handler with the manager.
            Class.forName("com.sytatix.log.handler.StdOutLogHandler");
            // A slow destination after the standard output one.
            LogHandlerManager.registerHandler(new RecordingHandler(Log.SEVERITY_DEBUG) {
                public void log(String category, String message, Throwable throwable, int severity) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    System.out.println("slow " + message);
                }
            });
            Log log = Log.instance("exit");
            for (int i = 1; i <= 3; i++) {
                // main returns right after these debug messages, leaving them queued behind a
                // handler that sleeps 200 ms for each one.
                log.log("message " + i, Log.SEVERITY_DEBUG);
            }
        }
    }

    @Test
    public void everyQueuedMessageIsWrittenBeforeTheProgramExits() throws Exception {
        // The working directory's log.properties takes the place of the shipped one (info).
        File directory = Files.createTempDirectory("exit").toFile();
        // A debug threshold lets the standard output handler print the debug messages, and the
        // child JVM runs in this directory.
        TestSupport.write(new File(directory, "log.properties"), "log.stdout.threshold=debug\n");
        String out = TestSupport.runJava(directory, ExitingProgram.class.getName());
        for (int i = 1; i <= 3; i++) {
            // Both handlers must have written all three messages, including the slow one, which
            // needs about 600 ms after main has returned.
            assertTrue(out, out.contains("<Debug> <exit> <message " + i + ">"));
            assertTrue(out, out.contains("slow message " + i));
        }
    }
}
