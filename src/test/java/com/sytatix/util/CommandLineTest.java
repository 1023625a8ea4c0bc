/*
 * Tests the static CommandLine parser: options and parameters are defined, parse fills in values,
 * and the getters read them back. Definitions are re-added before each test. A later parse
 * replaces earlier values, as the second parse shows. A missing required parameter prints the
 * generated help to System.out and throws IllegalArgumentException.
 */
package com.sytatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

public class CommandLineTest {
    @Before
    public void define() {
        CommandLine.addRequiredParameter("input", "file to read");
        CommandLine.addOption("verbose", "print more");
        // Name, value label, a description whose newline becomes a second indented help line, and
        // the default "3".
        CommandLine.addOption("level", "n", "how deep to go\nat most 9", "3");
        CommandLine.addOption("a-rather-long-option-name", "value", "described below");
    }

    @Test
    public void parsesOptionsValuesDefaultsAndRequiredParameters() {
        // "-verbose" takes no value, so "in.txt" becomes the required input, while the long option
        // takes "x".
        CommandLine.parse(CommandLineTest.class, new String[] {"-verbose", "in.txt", "-a-rather-long-option-name", "x"});
        assertEquals("in.txt", CommandLine.getString("input"));
        assertTrue(CommandLine.hasArgument("verbose"));
        // A flag counts as present but has no string value.
        assertEquals(null, CommandLine.getString("verbose"));
        // The level option was not given, so its default "3" is read as an int.
        assertEquals(3, CommandLine.getInt("level"));
        assertEquals("x", CommandLine.getProperties().getProperty("a-rather-long-option-name"));

        // The earlier input "in.txt" is replaced, and "5" overrides the default.
        CommandLine.parse(CommandLineTest.class, new String[] {"-level", "5", "other.txt"});
        assertEquals(5L, CommandLine.getLong("level"));
        assertEquals("other.txt", CommandLine.getString("input"));
    }

    @Test
    public void aMissingRequiredParameterPrintsTheHelpAndFails() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The help is written to System.out, so it is captured here and restored in finally.
        System.setOut(new PrintStream(bytes, true));
        try {
            CommandLine.parse(CommandLineTest.class, new String[] {"-verbose"});
            fail("input is required");
        } catch (IllegalArgumentException expected) {
        } finally {
            System.setOut(stdout);
        }
        // Thirty spaces: a four-space indent plus a 26-wide name column. "<input>" fills 7 and is
        // padded with 19 spaces. The 34-character long option overflows the column, so its
        // description moves to the next line under this pad.
        String pad = "                              ";
        assertEquals("Usage: java com.sytatix.util.CommandLineTest <input> [options]\n"
                + "\nwhere required parameters are:\n"
                + "    <input>                   file to read\n"
                + "\nwhere options include:\n"
                + "    -help                     print this help message and exit\n"
                + "    -showhelp                 print this help message and continue\n"
                + "    -verbose                  print more\n"
                + "    -level <n>                how deep to go\n" + pad + "at most 9\n"
                + "    -a-rather-long-option-name <value>\n" + pad + "described below\n\n",
                bytes.toString());
    }
}
