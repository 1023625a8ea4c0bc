/*
 * Matches whole strings against regular expressions and reuses the most recently compiled pattern
 * when the same regex comes again. The single cache slot is shared by all callers and guarded by
 * the synchronized getPattern.
 */
package com.sytatix.management;

import java.util.regex.Pattern;

/**
 * Isolated JDK 1.4 dependency.
 */
public class ManagebleLogHandlerMatcher {
    private static String lastRegex;

    private static Pattern lastPattern;

    private static synchronized Pattern getPattern(String regex) {
        if (lastRegex != null && lastRegex.equals(regex)) {
            return lastPattern;
        }

        lastPattern = Pattern.compile(regex);
        lastRegex = regex;
        return lastPattern;
    }

    public static boolean matches(String regex, String input) {
        // Compile errors propagate to the caller.
        return getPattern(regex).matcher(input).matches();
    }
}
