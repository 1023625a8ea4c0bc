/*
 * Provides throttled stack-trace and caller-line helpers, and builds a log file stream that
 * rotates by size and time. getStackTrace and getLineInfo share the static timestamp. Each full
 * trace pushes it STACKTRACE_THRESHOLD milliseconds ahead, and until then calls without override
 * get a short placeholder unless debug mode is on. getRotatingFileOutputStream returns a
 * RotatingOutputStream whose callbacks treat the named file as the active object and its siblings
 * with a dot and a numeric suffix as rotated ones. RotatingFileObject wraps one such file: it
 * checks or writes the '#' header and counts the bytes written.
 */
package com.sytatix.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class LogUtil
{

    /**
     * Milliseconds during which later traces are throttled after one is produced. It is read from
     * com.sytatix.log.stacktrace.threshold with a default of 500, and zero turns throttling off.
     * If the property fails to parse, the error is printed and the field keeps 0.
     */
    private static long STACKTRACE_THRESHOLD;
    /**
     * When true, throttling is bypassed and logInternalException prints. It is read with
     * Boolean.getBoolean, so only the property text "true", in any case, enables it.
     */
    private static boolean STACKTRACE_DEBUG;

    static {
        try {
            STACKTRACE_THRESHOLD = Long.parseLong(System.getProperty("com.sytatix.log.stacktrace.threshold", "500"));
        } catch ( Exception e ) {
            synchronized ( System.err ) {
                System.err.println("can not read stacktrace threshold from system properties:");
                e.printStackTrace(System.err);
            }
        }
        try {
            STACKTRACE_DEBUG = Boolean.getBoolean("com.sytatix.log.stacktrace.debug");
        } catch ( Exception e ) {
            synchronized ( System.err ) {
                System.err.println("can not read stacktrace debug flag from system properties:");
                e.printStackTrace(System.err);
            }
        }
    }

    public static void setStackTraceThreshold(final long val) { STACKTRACE_THRESHOLD = val; }

    public static long getStackTraceThreshold() { return STACKTRACE_THRESHOLD; }

    public static void setStackTraceDebugEnabled(final boolean val) { STACKTRACE_DEBUG = val; }

    public static boolean isStackTraceDebugEnabled() { return STACKTRACE_DEBUG; }

    // time until which full stack traces are throttled
    private static long timestamp;

    public static String getStackTrace(final Throwable e) {
        return getStackTrace(e, false);
    }

    /**
     * Returns the printed trace of e, or the one-line placeholder "e (excessive getStackTrace()
     * usage)" when called again within the threshold window; override or debug mode forces the
     * full trace. Only a full trace moves the window: with a threshold of 500, a trace at time
     * 1000 throttles calls up to and including 1500. A null e returns null and leaves the window
     * alone, but inside a throttled window it yields the placeholder starting with "null".
     */
    public static String getStackTrace(final Throwable e, final boolean override) {
        long now = System.currentTimeMillis();
        if ( !override && !STACKTRACE_DEBUG && (timestamp >= now) ) {
            if ( STACKTRACE_THRESHOLD != 0 ) return e + " (excessive getStackTrace() usage)";
        }
        if ( e != null ) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            timestamp = now + STACKTRACE_THRESHOLD;
            return sw.toString();
        }
        else return null;
    }

    /**
     * Shortcut for getLineInfo(offset, false). Through it, offset 1 is this method and offset 2 is
     * its caller.
     */
    public static String getLineInfo(final int offset) {
        return getLineInfo(offset, false);
    }

    /**
     * Returns the text of one stack frame chosen by offset, or "" when offset runs past the
     * deepest frame. It repeats the throttle test before building a trace, so a throttled call
     * creates no Exception. It also passes override on so that the test inside getStackTrace gives
     * the same answer. Offset 0 names this method, since the Exception is created here.
     */
    public static String getLineInfo(final int offset, final boolean override) {
        long now = System.currentTimeMillis();
        if ( !override && !STACKTRACE_DEBUG && (timestamp >= now) ) {
            if ( STACKTRACE_THRESHOLD != 0 )
                return "(excessive getLineInfo() usage)";
        }
        String trace = getStackTrace(new Exception(), override);
        // printStackTrace puts each frame on its own line as a tab followed by "at ". The first
        // match is the innermost frame.
        int pos = trace.indexOf("\tat ");
        // An offset past the deepest frame leaves pos at -1 and gives "".
        for (int i = 0; i < offset && pos >= 0; i++) pos = trace.indexOf("\tat ", pos + 1);
        // Skipping the four characters of "\tat " leaves the frame text up to the end of its line.
        if ( pos >= 0 )
            return trace.substring(pos + 4, trace.indexOf("\n", pos));
        else
            return "";
    }

    /**
     * Reports failures inside the logging helpers only when debug mode is on; otherwise they are
     * dropped silently. Both the header and the trace go to System.err under its lock, so other
     * writers that hold that lock cannot interleave.
     */
    static void logInternalException(final Throwable e) {
        if (STACKTRACE_DEBUG) {
            synchronized (System.err) {
                System.err.println("Internal log exception:");
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a rotating stream over filepath, or over file.log inside it when filepath names a
     * directory. The active file keeps the base name, and rotation renames it to base.N with N one
     * above the highest suffix found. startDate, timeout, maxSize and maxActiveObjects pass
     * straight to RotatingOutputStream, where null disables that rule. append decides whether an
     * existing file is reused on the first write.
     */
    public static RotatingOutputStream getRotatingFileOutputStream(String filepath,
                                                                   boolean append,
                                                                   Date startDate,
                                                                   Long timeout,
                                                                   Long maxSize,
                                                                   Integer maxActiveObjects )
        throws IOException {
        File file = new File(filepath);
        if ( file.isDirectory() ) {
            file = new File(file, "file.log");
        }
        // Each callback rebuilds the File from this path and lists the parent directory again, so
        // the directory is rescanned on every call.
        final String absolutePath = file.getAbsolutePath();
        return
            new RotatingOutputStream(startDate, timeout, maxSize, maxActiveObjects)
            {
                // Deletes the oldest rotated files until at most newActiveObjects matching files
                // remain. The base file is keyed at Integer.MAX_VALUE, so it sorts last and is
                // removed only after every numbered file. Example: with a limit of 2 and file.log,
                // file.log.0 and file.log.3 present, the map holds 0, 3 and MAX, and only
                // file.log.0 is deleted. Names whose suffix is not an integer are logged, kept,
                // and not counted toward the limit.
                public void expungeRotatingObjects(int newActiveObjects) {
                    File afile = new File(absolutePath);
                    File parent = afile.getParentFile();
                    final String filename = afile.getName();
                    File[] list = parent.listFiles(new FilenameFilter()
                        {
                            public boolean accept(File dir, String name) {
                                String prefix = filename + ".";
                                // Matches the base name itself, or the base name plus a dot
                                // followed by at least one more character; the suffix is parsed
                                // later.
                                return (name.length() > prefix.length() && name.startsWith(prefix)) ||
                                       name.equals(filename);
                            }
                        }
                    );
                    SortedMap map = new TreeMap();
                    for (int i = 0; list != null && i < list.length; i++) {
                        String name = list[i].getName();
                        if ( name.equals(filename) ) {
                            map.put(new Integer(Integer.MAX_VALUE), list[i]);
                            continue;
                        }
                        try {
                            map.put(new Integer(name.substring(name.lastIndexOf('.') + 1)), list[i]);
                        } catch ( NumberFormatException e ) {
                            logInternalException(e);
                        }
                    }
                    // firstKey is the smallest sequence, which is the oldest rotation. The entry
                    // leaves the map whether or not delete succeeds, so the loop always ends.
                    while ( map.size() > newActiveObjects ) {
                        ((File) map.remove(map.firstKey())).delete();
                    }
                }

                // On first use, picks the file to keep writing when append is set: the base file
                // if it exists, otherwise the highest-numbered rotated file. It returns null
                // without append, when nothing matches, or when the chosen file's header is
                // invalid; in each case the caller then creates a fresh object.
                public RotatingObject findRotatingObject() throws IOException {
                    if ( append ) {
                        File afile = new File(absolutePath);
                        File parent = afile.getParentFile();
                        final String filename = afile.getName();
                        File[] list = parent.listFiles(new FilenameFilter()
                            {
                                public boolean accept(File dir, String name) {
                                    String prefix = filename + ".";
                                    return (name.length() > prefix.length() &&
                                            name.startsWith(prefix)
                                           ) || name.equals(filename);
                                }
                            }
                        );
                        File result = null;
                        int sequence = -1;
                        for (int i = 0; list != null && i < list.length; i++) {
                            String name = list[i].getName();
                            if ( name.equals(filename) ) {
                                result = list[i];
                                // The base file wins whatever order listFiles returns, so the scan
                                // can stop here.
                                break;
                            }
                            try {
                                int seq = Integer.parseInt(name.substring(name.lastIndexOf('.') + 1));
                                if ( seq > sequence ) {
                                    sequence = seq;
                                    result = list[i];
                                }
                            } catch ( NumberFormatException e ) {
                                logInternalException(e);
                            }
                        }
                        if ( result != null ) try {
                            return new RotatingFileObject(result);
                        } catch ( IOException e ) { logInternalException(e); }
                    }
                    return null;
                }

                // Moves the active file aside and opens a new one under the base name. Example:
                // with file.log and file.log.4 present, getMaxSequence gives 4 and file.log
                // becomes file.log.5. With only file.log present it gives 0, so the new name is
                // file.log.1. With nothing present it gives null, and suffix 0 is tried. If the
                // base file is still in place after renameTo, the constructor reopens it and
                // checks its header.
                public RotatingObject createRotatingObject() throws IOException {
                    Integer maxSeq = getMaxSequence();
                    File file = new File(absolutePath);
                    file.renameTo(new File(absolutePath + "." + ( maxSeq == null ? 0 : maxSeq.intValue() + 1 )));
                    return new RotatingFileObject(file);
                }

                // Returns the largest numeric suffix among matching files, 0 when only the base
                // file matches, or null when nothing matches. Suffixes that do not parse are
                // logged and skipped.
                private Integer getMaxSequence() {
                    Integer result = null;
                    File afile = new File(absolutePath);
                    File parent = afile.getParentFile();
                    final String filename = afile.getName();
                    File[] list = parent.listFiles(new FilenameFilter()
                        {
                            public boolean accept(File dir, String name) {
                                String prefix = filename + ".";
                                return (name.length() > prefix.length() &&
                                        name.startsWith(prefix)) ||
                                       name.equals(filename);
                            }
                        }
                    );
                    for (int i = 0; list != null && i < list.length; i++) {
                        String name = list[i].getName();
                        if ( name.equals(filename) ) {
                            if ( result == null ) result = new Integer(0);
                            continue;
                        }
                        try {
                            int seq = Integer.parseInt(name.substring(name.lastIndexOf('.') + 1));
                            if ( result == null || seq > result.intValue() )
                                result = new Integer(seq);
                        } catch ( NumberFormatException e ) {
                            logInternalException(e);
                        }
                    }
                    return result;
                }
            };
    }

    /**
     * Wraps one log file. When opened, an existing file must start with '#', then " generated at "
     * and a creation time in milliseconds, or an IOException is thrown. A missing file is created
     * with that header. Writes go through a counting wrapper opened in append mode.
     */
    static class RotatingFileObject implements RotatingOutputStream.RotatingObject
    {
        private final File file;
        private final long creationTime;
        private final OutputStream os;

        /**
         * Bytes in the file as this object sees them, updated by the wrapper stream. It starts
         * from the length before any header is written, so the header of a newly created file is
         * not counted.
         */
        long size;

        private final static char MAGIC_CHAR = '#';
        private final static String PREFIX = " generated at ";

        public RotatingFileObject(File file) throws IOException {
            this.file = file;
            this.size = file.length();
            if ( file.exists() ) { // metainformation shall exist
                BufferedReader br = new BufferedReader(new FileReader(file.getAbsoluteFile()));
                int ch = br.read();
                if ( ch != MAGIC_CHAR ) { br.close(); throw new IOException("incorrect file format"); }
                String str = br.readLine();
                br.close();
                if ( !str.startsWith(PREFIX) ) throw new IOException("file does not have prefix: " + PREFIX);
                try {
                    str = str.substring(PREFIX.length());
                    // Only the first token after the prefix is parsed; the bracketed date that
                    // follows it is for human readers.
                    StringTokenizer st = new StringTokenizer(str, " ");
                    creationTime = Long.parseLong(st.nextToken());
                } catch ( RuntimeException e ) {
                    throw new IOException(e.getMessage());
                }
            }
            else { // create file
                creationTime = System.currentTimeMillis();
                // Writes the header through its own truncating stream and closes it before the
                // append stream below is opened.
                PrintStream ps = new PrintStream(new FileOutputStream(file.getAbsolutePath(), false));
                ps.println(MAGIC_CHAR + PREFIX + creationTime + " (" + new Date(creationTime) + ")");
                ps.close();
            }
            final FileOutputStream stream = new FileOutputStream(file.getAbsolutePath(), true);
            // counts written bytes so that size() stays current
            this.os = new OutputStream() {
                public void close() throws IOException { stream.close(); }
                public void flush() throws IOException { stream.flush(); }
                public void write(byte[] b) throws IOException { stream.write(b); size += b.length;}
                public void write(byte[] b, int off, int len) throws IOException { stream.write(b, off, len); size += len; }
                public void write(int b) throws IOException { stream.write(b); size += 1; }
            };
        }

        public long getCreationTime() throws IOException { return creationTime; }

        public OutputStream getOutputStream() throws IOException { return os; }

        public long size() throws IOException { return size; }
    }
}
