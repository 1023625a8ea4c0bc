package com.sytatix.log.handler;

import com.sytatix.log.AbstractLogHandler;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

/**
 * This <code>LogHandler</code> writes to <code>System.out</code>. Its
 * configuration parameters begin with <code>log.stdout.</code>:
 *
 * <ul>
 * <li><code>log.stdout.threshold</code>: Severity threshold of this
 * handler.</li>
 * </ul>
 */
public class StdOutLogHandler extends AbstractLogHandler {
    static {
        // An instance is created when the class loads, as in FileLogHandler.
        new StdOutLogHandler();
    }

    protected StdOutLogHandler() {
        super("log.stdout.threshold");
    }

    /**
     * Initializes StdOutLogHandler attributes.
     *
     * @param cfg configuration
     * @throws IOException
     */
    protected void init(Properties cfg) throws IOException {
    }

    /**
     * Always System.out, so init has nothing to open or close.
     */
    protected PrintStream getPrintStream() {
        return System.out;
    }
}
