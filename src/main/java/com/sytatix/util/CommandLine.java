/*
 * Keeps a static registry of positional parameters and options, then turns a command line into
 * values that the typed getters and getProperties read. Callers register keys with
 * addRequiredParameter and addOption, and then call parse. parse fills argumentValueMap and builds
 * props from defaults overridden by given values, and it handles the help flags. All state is
 * static and shared by every caller, and parse does not clear values left by an earlier call.
 * printHelp prints the class passed to the latest parse, with descriptions aligned at column
 * DESCRIPTION_X.
 */
package com.sytatix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class CommandLine
{
    /**
     * Constants
     */
    private static final int DESCRIPTION_X = 30;

    private static Class mainClass;
    /**
     * Names of positional parameters in the order their values must appear on the command line.
     */
    private static List requiredParameterOrderList = new ArrayList();
    private static Map requiredParameterMap = new HashMap();
    /**
     * Option keys in first-registration order, which is the order help lists them in.
     */
    private static List optionDisplayOrderList = new ArrayList();
    /**
     * Option key to description; a key being present here is what makes "-key" a known option.
     */
    private static Map optionMap = new HashMap();
    /**
     * Option key to argument label; presence here means the option consumes the next command-line
     * word as its value.
     */
    private static Map optionValueMap = new HashMap();
    private static Map optionDefaultMap = new HashMap();
    /**
     * Values actually given; a flag option is stored with a null value, so use hasArgument to test
     * for it.
     */
    private static Map argumentValueMap = new HashMap();
    private static Properties props;

    /**
     * Registered before any caller's options, so these two flags are always listed first in help.
     */
    static
    {
        addOption("help", "print this help message and exit");
        addOption("showhelp", "print this help message and continue");
    }

    /**
     * Clears the key from every description, value and default map, so re-registering it replaces
     * its earlier settings; the order lists are left as they are, and the contains checks keep a
     * key from being listed twice.
     */
    private static void check(String key)
    {
        optionMap.remove(key);
        optionValueMap.remove(key);
        optionDefaultMap.remove(key);
        requiredParameterMap.remove(key);
    }

    public static void addRequiredParameter(String key, String description)
    {
        check(key);
        if (!requiredParameterOrderList.contains(key))
        {
            requiredParameterOrderList.add(key);
        }
        requiredParameterMap.put(key, description);
    }

    public static void addOption(String key, String description)
    {
        check(key);
        if (!optionDisplayOrderList.contains(key))
        {
            optionDisplayOrderList.add(key);
        }
        optionMap.put(key, description);
    }

    public static void addOption(String key, String argument, String description)
    {
        check(key);
        if (!optionDisplayOrderList.contains(key))
        {
            optionDisplayOrderList.add(key);
        }
        optionMap.put(key, description);
        optionValueMap.put(key, argument);
    }

    public static void addOption(String key, String argument, String description, String defaultValue)
    {
        check(key);
        if (!optionDisplayOrderList.contains(key))
        {
            optionDisplayOrderList.add(key);
        }
        optionMap.put(key, description);
        optionValueMap.put(key, argument);
        optionDefaultMap.put(key, defaultValue);
    }

    public static boolean hasArgument(String key)
    {
        return argumentValueMap.containsKey(key);
    }

    /**
     * Returns the given value, falling back to the registered default, or null if neither exists
     * (a given flag also yields its default or null).
     */
    public static String getString(String key)
    {
        if (hasArgument(key))
        {
            return (String)argumentValueMap.get(key);
        }
        else
        {
            return (String)optionDefaultMap.get(key);
        }
    }

    public static void setArgument(String key, String value)
    {
        argumentValueMap.put(key, value);
    }

    public static long getLong(String key)
    {
        // A missing value gives 0, while a non-numeric value throws NumberFormatException from the
        // parse call.
        return (getString(key) == null) ? 0L : Long.parseLong(getString(key));
    }

    public static int getInt(String key)
    {
        return (getString(key) == null) ? 0 : Integer.parseInt(getString(key));
    }

    public static short getShort(String key)
    {
        return (getString(key) == null) ? (short)0 : Short.parseShort(getString(key));
    }

    public static double getDouble(String key)
    {
        return (getString(key) == null) ? 0 : Double.parseDouble(getString(key));
    }

    /**
     * The value is parsed as a float and widened to double.
     */
    public static double getFloat(String key)
    {
        return (getString(key) == null) ? 0 : Float.parseFloat(getString(key));
    }

    public static void parse(Class theClass, String[] arguments) throws IllegalArgumentException
    {
        mainClass = theClass;
        int i = 0;

        // Put arguments into argument map
        for (int j = 0; j < arguments.length; j ++)
        {
            String currentArg = arguments[j];
            // An option that takes a value reads the next word; for ["-port","80"], port=80 is
            // stored and j skips "80". If "-port" is the last word, ++j goes out of bounds, the
            // exception is swallowed, and nothing is stored.
            if (currentArg.startsWith("-") && optionValueMap.containsKey(currentArg.substring(1)))
            {
                try
                {
                    argumentValueMap.put(currentArg.substring(1), arguments[++j]);
                } catch (ArrayIndexOutOfBoundsException e){}
            }
            else if (currentArg.startsWith("-") && optionMap.containsKey(currentArg.substring(1)))
            {
                argumentValueMap.put(currentArg.substring(1), null);
            }
            else
            {
                // Any other word, including an unknown "-x", fills the next positional slot.
                // Surplus words are dropped silently, but i still counts them because i++ runs
                // before get throws.
                try
                {
                    argumentValueMap.put(requiredParameterOrderList.get(i++), currentArg);
                } catch (IndexOutOfBoundsException e){}
            }
        }

        // Initialize property map and override
        props = new Properties();
        // Defaults go in first so that given values overwrite them; null flag values are skipped
        // because Properties, a Hashtable, rejects null values.
        props.putAll(optionDefaultMap);
        for (Iterator iterator = argumentValueMap.entrySet().iterator(); iterator.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (entry.getValue() == null) continue;
            props.put(entry.getKey(), entry.getValue());
        }

        // Print help
        if (hasArgument("showhelp"))
        {
            printHelp();
        }
        else if (hasArgument("help"))
        {
            printHelp();
            System.exit(0);
        }

        // Check for the right number of parameters
        if (i < requiredParameterOrderList.size())
        {
            printHelp();
            throw new IllegalArgumentException("Invalid arguments given");
        }
    }

    public static Properties getProperties()
    {
        return props;
    }

    public static void printHelp()
    {
        StringBuffer help = new StringBuffer();
        help.append("Usage: java " + mainClass.getName());
        for (Iterator iterator = requiredParameterOrderList.iterator(); iterator.hasNext(); )
        {
            String key = (String)iterator.next();
            help.append(" <" + key + ">");
        }
        if (optionMap.size() > 0)
        {
            help.append (" [options]");
        }
        help.append("\n");

        if (requiredParameterOrderList.size() > 0)
        {
            help.append("\nwhere required parameters are:\n");
            for (Iterator iterator = requiredParameterOrderList.iterator(); iterator.hasNext(); )
            {
                StringBuffer buf = new StringBuffer();
                String key = (String)iterator.next();
                buf.append("    <" + key + ">");
                if (buf.length() >= DESCRIPTION_X)
                {
                    buf.append("\n");
                    if (requiredParameterMap.get(key) != null)
                    {
                        char[] space = new char[DESCRIPTION_X];
                        Arrays.fill(space, ' ');
                        buf.append(space);
                        buf.append(fit((String)requiredParameterMap.get(key)) + "\n");
                    }
                }
                else
                {
                    if (requiredParameterMap.get(key) != null)
                    {
                        char[] space = new char[DESCRIPTION_X - buf.length()];
                        Arrays.fill(space, ' ');
                        buf.append(space);
                        buf.append(fit((String)requiredParameterMap.get(key)));
                    }
                    buf.append("\n");
                }
                help.append(buf.toString());
            }
        }

        if (optionDisplayOrderList.size() > 0)
        {
            help.append("\nwhere options include:\n");
            for (Iterator iterator = optionDisplayOrderList.iterator(); iterator.hasNext(); )
            {
                StringBuffer buf = new StringBuffer();
                String key = (String)iterator.next();
                buf.append("    -" + key);
                if (optionValueMap.containsKey(key))
                {
                    buf.append(" <" + optionValueMap.get(key) + ">");
                }
                // A null or empty description prints only the option label and its argument, with
                // no padding.
                if (buf.length() >= DESCRIPTION_X && optionMap.get(key) != null && !((String)optionMap.get(key)).equals(""))
                {
                    char[] space = new char[DESCRIPTION_X];
                    Arrays.fill(space, ' ');
                    buf.append("\n");
                    buf.append(space);
                    buf.append(fit((String)optionMap.get(key)) + "\n");
                }
                else if (optionMap.get(key) != null && !((String)optionMap.get(key)).equals(""))
                {
                    char[] space = new char[DESCRIPTION_X - buf.length()];
                    Arrays.fill(space, ' ');
                    buf.append(space);
                    buf.append(fit((String)optionMap.get(key)) + "\n");
                }
                else
                {
                    buf.append("\n");
                }
                help.append(buf.toString());
            }
        }

        System.out.println(help.toString());
    }

    /**
     * Indents each line after an embedded newline to the description column: "a\nb" becomes "a\n"
     * plus 30 spaces plus "b". i then jumps past the inserted spaces so they are not scanned
     * again.
     */
    private static String fit(String description)
    {
        char[] space = new char[DESCRIPTION_X];
        Arrays.fill(space, ' ');
        StringBuffer result = new StringBuffer(description);
        for (int i = 0; i < result.length(); i ++)
        {
            if (result.charAt(i) == '\n')
            {
                result.insert(i + 1, space);
                i += space.length;
            }
        }
        return result.toString();
    }
}
