/*
 * Test handler that records each message as severity, category and text joined by spaces, in a
 * synchronized list because delivery comes from another thread; await blocks until enough messages
 * have arrived and returns a copy.
 */
package com.sytatix.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sytatix.TestSupport;

/** A handler that keeps "severity category message" for each message it is given. */
public class RecordingHandler implements LogHandler {
    /**
     * Public and not final, so a test can change it and register the handler again.
     */
    public int threshold;
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public RecordingHandler(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public void log(String category, String message, Throwable throwable, int severity) {
        messages.add(severity + " " + category + " " + message);
    }

    public List<String> await(int count) throws InterruptedException {
        TestSupport.await(count + " messages", () -> messages.size() >= count);
        return new ArrayList<>(messages);
    }
}
