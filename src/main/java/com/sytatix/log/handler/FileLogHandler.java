package com.sytatix.log.handler;

import com.sytatix.log.AbstractLogHandler;
import com.sytatix.log.LogUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This <code>LogHandler</code> writes to a (rotating) file. Its configuration
 * parameters begin with <code>log.file.</code>:
 *
 * <ul>
 * <li><code>log.file.threshold</code>: Severity threshold of this handler.</li>
 * <li><code>log.file.path</code>: Destination filename. Default value is
 * <code>file.log</code>.</li>
 * <li><code>log.file.rotate.startdate</code>: Time string of the form HH:mm
 * or mm at which the log file is rotated.</li>
 * <li><code>log.file.rotate.append</code>: Possible values, one of
 * <code>true</code>,<code>false</code>. If set to <code>true</code> the log
 * messages are appended to the logfile. Default value is
 * <code>true</code>.</li>
 * <li><code>log.file.rotate.timeout</code>: Rotation timeout. If parameter
 * value is not set or 0 no timeout is used.</li>
 * <li><code>log.file.rotate.size</code>: Rotation size. If parameter value is
 * not set or 0 no size is used.</li>
 * <li><code>log.file.rotate.files</code>: Number of rotated files. If
 * parameter value is not set or 0 no number is used.</li>
 * </ul>
 */
public class FileLogHandler extends AbstractLogHandler {
    static {
        // An instance is built as soon as the class is loaded. The constructor is protected, so
        // this is the only instance the class creates itself.
        new FileLogHandler();
    }

    private PrintStream out;

    protected FileLogHandler() {
        // The key passed up names the property that holds this handler's severity threshold.
        super("log.file.threshold");
    }

    /**
     * Initializes FileLogHandler attributes.
     *
     * @param cfg configuration
     * @throws IOException
     */
    protected void init(Properties cfg) throws IOException {
        // init can run more than once, so the stream from the previous configuration is closed
        // before a new one is opened.
        if (out != null)
            out.close();

        String path = cfg.getProperty("log.file.path", "file.log");
        // Only "true", in any case, means append. Any other value overwrites the file, and a
        // missing value appends.
        boolean append = cfg.getProperty("log.file.rotate.append", "true")
                .equalsIgnoreCase(String.valueOf(true));

        Date startDate = null;
        long rotateTimeout = 0;
        long rotateSize = 0;
        int rotateFiles = 0;
        String sString = null;

        try {
            sString = cfg.getProperty("log.file.rotate.startdate");
            if (sString != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                StringTokenizer tokenizer = new StringTokenizer(sString, ":");
                // A lone "mm" means that minute in the previous hour. For example, at 14:37 the
                // value "15" gives 13:15 today. At hour 0 the lenient Calendar rolls back to 23 on
                // the day before.
                if (tokenizer.countTokens() == 1) {
                    calendar.set(Calendar.HOUR_OF_DAY, calendar
                            .get(Calendar.HOUR_OF_DAY) - 1);
                    calendar.set(Calendar.MINUTE, Integer.parseInt(tokenizer
                            .nextToken()));
                } else if (tokenizer.countTokens() == 2) {
                    // "HH:mm" means that time today, which may lie in the past or the future. With
                    // no tokens or more than two, the start is the current minute.
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokenizer
                            .nextToken()));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(tokenizer
                            .nextToken()));
                }

                startDate = calendar.getTime();
            }

        } catch (NumberFormatException nfe) {
            // A bad value is reported and the setting keeps its default. Each of the four settings
            // fails on its own without affecting the others.
            synchronized (System.err) {
                System.err.println("can not parse: " + sString);
                nfe.printStackTrace();
            }
        }

        try {
            sString = cfg.getProperty("log.file.rotate.timeout", "0");
            rotateTimeout = Long.parseLong(sString);

        } catch (NumberFormatException nfe) {
            synchronized (System.err) {
                System.err.println("can not parse: " + sString);
                nfe.printStackTrace();
            }
        }

        try {
            sString = cfg.getProperty("log.file.rotate.size", "0");
            rotateSize = Long.parseLong(sString);

        } catch (NumberFormatException nfe) {
            synchronized (System.err) {
                System.err.println("can not parse: " + sString);
                nfe.printStackTrace();
            }
        }

        try {
            sString = cfg.getProperty("log.file.rotate.files", "0");
            rotateFiles = Integer.parseInt(sString);

        } catch (NumberFormatException nfe) {
            synchronized (System.err) {
                System.err.println("can not parse: " + sString);
                nfe.printStackTrace();
            }
        }

        // Zero becomes null for the timeout, size and file count, so "not set" and "0" reach the
        // stream alike. Negative values are passed through unchanged.
        this.out = new PrintStream(LogUtil.getRotatingFileOutputStream(path,
                append, startDate, rotateTimeout == 0 ? null : new Long(
                rotateTimeout), rotateSize == 0 ? null
                : new Long(rotateSize), rotateFiles == 0 ? null : new Integer(
                rotateFiles)));
    }

    /**
     * Returns null until init has run.
     */
    protected PrintStream getPrintStream() {
        return out;
    }
}
