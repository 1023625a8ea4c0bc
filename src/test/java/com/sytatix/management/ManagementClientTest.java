/*
 * Starts one agent for the whole class: the runtime and log handlers plus three Item MBeans, one
 * giving a value, one throwing and one giving null, reachable through an RMI connector on a free
 * port. Each test runs RmiManagementClient with host and port put first and compares what it
 * prints, covering agent listing by pattern, member listing, reads, writes and invocations,
 * failure handling, date and array formats, help, and a port with no agent. Every test talks to
 * the same agent, so a value written in one test stays for the others.
 */
package com.sytatix.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sytatix.TestSupport;
import com.sytatix.log.Log;

/** The client program in a child JVM against an agent in this JVM. */
public class ManagementClientTest {
    /**
     * A standard MBean interface that exposes Value and Numbers as read-only attributes.
     */
    public interface ItemMBean {
        String getValue();

        long[] getNumbers();
    }

    public static class Item implements ItemMBean {
        private final String value;

        Item(String value) {
            this.value = value;
        }

        public String getValue() {
            // The value fail makes reading the attribute throw, which gives the client a failing
            // agent.
            if ("fail".equals(value)) {
                throw new IllegalStateException("item failed");
            }
            return value;
        }

        public long[] getNumbers() {
            return new long[] {1, 2};
        }
    }

    private static int port;
    private static ManagementCommunicator connector;
    private static ManagebleRuntime runtime = new ManagebleRuntime();
    private static ManagebleLogHandler logHandler = new ManagebleLogHandler(Log.SEVERITY_DEBUG, 100);

    @BeforeClass
    public static void startAgent() throws Exception {
        ManagementFactory.init("Test");
        ManagementHelper.registerMBean("Test:type=runtime", runtime, ManagebleRuntimeMBean.class);
        ManagementHelper.registerMBean("Test:type=log", logHandler, ManagebleLogHandlerMBean.class);
        // The index turns into the names a, b and c, so b is the failing item and c gives null.
        String[] values = {"A", "fail", null};
        for (int i = 0; i < values.length; i++) {
            ManagementFactory.getMBeanServer().registerMBean(
                    new StandardMBean(new Item(values[i]), ItemMBean.class),
                    new ObjectName("Test:type=item,name=" + (char) ('a' + i)));
        }
        // Waiting for this one message means the log handler holds exactly this entry when the
        // client later reads its selected messages.
        Log.instance("agent").log("agent started", Log.SEVERITY_INFO);
        TestSupport.await("the log message", () -> logHandler.getSize() == 1);
        // A free port is found by briefly binding a server socket to port 0.
        port = TestSupport.freePort();
        connector = ManagementFactory.createRmiConnector(port);
        ManagementFactory.attachCommunicator(connector);
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        connector.stop();
    }

    private static String client(String... args) throws Exception {
        // Every call is aimed at this agent, and the test's own arguments follow.
        List<String> all = new ArrayList<>(Arrays.asList("-host", "localhost", "-port", String.valueOf(port)));
        all.addAll(Arrays.asList(args));
        return TestSupport.runJava(null, RmiManagementClient.class.getName(), all.toArray(new String[0]));
    }

    @Test
    public void listsTheAgentsAfterShowingTheHelp() throws Exception {
        String out = client("-showhelp");
        assertTrue(out, out.startsWith("Usage: java com.sytatix.management.RmiManagementClient [options]\n"));
        // After the help come all registered object names in canonical form with their keys
        // sorted, in order, including the server delegate and the connector's own entry.
        assertTrue(out, out.endsWith("\nJMImplementation:type=MBeanServerDelegate\n"
                + "Management:protocol=rmi,type=communicator\n"
                + "Test:name=a,type=item\nTest:name=b,type=item\nTest:name=c,type=item\n"
                + "Test:type=log\nTest:type=runtime\n"));
        // A pattern selects only the names that match it.
        assertEquals("Test:name=a,type=item\nTest:name=b,type=item\nTest:name=c,type=item\n",
                client("-agent", "Test:type=item,*"));
    }

    @Test
    public void listsReadableWritableAndInvocableMembers() throws Exception {
        String readable = client("-agent", "Test:type=runtime", "-type", "r");
        // Each member line is the name and the type, and a blank line ends each agent's block.
        assertTrue(readable, readable.startsWith("Test:type=runtime\nActiveThreadCount int\n"));
        assertTrue(readable, readable.endsWith("\nVersion java.lang.String\n\n"));
        String writable = client("-agent", "Test:type=log", "-type", "w", "-format.hidenewline");
        assertTrue(writable, writable.contains("\nSearchString java.lang.String\n"));
        assertTrue(writable, writable.endsWith("\nThresholdString java.lang.String\n"));
        // Size has no setter, so it is missing from the writable list.
        assertFalse(writable, writable.contains("\nSize int"));
        // Operations list their parameter types separated by commas, and gc takes none.
        assertEquals("Test:type=runtime\nexit int\ngc\nhalt int\n"
                + "removeSystemPropertiesMapping java.lang.String\n"
                + "setSystemPropertiesMapping java.lang.String,java.lang.String\n\n",
                client("-agent", "Test:type=runtime", "-type", "o"));
    }

    @Test
    public void readsWritesAndInvokes() throws Exception {
        assertEquals("Test:type=runtime Version 1.3\n",
                client("-agent", "Test:type=runtime", "-type", "r", "-method", "Version"));
        // A write prints nothing, and the read that follows shows the new value.
        assertEquals("", client("-agent", "Test:type=log", "-type", "w", "-method", "SearchResultsetSize",
                "-param", "7"));
        assertEquals("Test:type=log SearchResultsetSize 7\n",
                client("-agent", "Test:type=log", "-type", "r", "-method", "SearchResultsetSize"));
        // A void operation's result prints as null, and the property appears in this JVM because
        // the agent runs here.
        assertEquals("Test:type=runtime setSystemPropertiesMapping null\n",
                client("-agent", "Test:type=runtime", "-type", "o", "-method", "setSystemPropertiesMapping",
                        "-signature", "java.lang.String,java.lang.String", "-param", "client.test,yes"));
        assertEquals("yes", System.getProperty("client.test"));
    }

    @Test
    public void aFailingAgentEndsTheRunUnlessFailuresAreSkipped() throws Exception {
        // The items are read in order: a prints its value, b throws, its error text is printed and
        // the run stops before c.
        String out = client("-agent", "Test:type=item,*", "-type", "r", "-method", "Value");
        assertTrue(out, out.startsWith("Test:name=a,type=item Value A\n"));
        assertTrue(out, out.contains("item failed"));
        assertFalse(out, out.contains("name=c"));
        // With failures skipped and the agent hidden, a prints A, b prints nothing, and c's null
        // is shown as NONE.
        assertEquals("Value A\nValue NONE\n", client("-agent", "Test:type=item,*", "-type", "r",
                "-method", "Value", "-skipfailures", "-format.hideagent", "-format.replacenull", "NONE"));
    }

    @Test
    public void formatsDatesAndArrays() throws Exception {
        long activation = runtime.getSystemActivationDate().getTime();
        // -format.date.millis prints the date as epoch milliseconds and wins over the yyyy pattern
        // that is also given.
        assertEquals(activation + "\n", client("-agent", "Test:type=runtime", "-type", "r",
                "-method", "SystemActivationDate", "-format.hideagent", "-format.hidemethod",
                "-format.date.millis", "-format.date", "yyyy"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With a pattern and a time zone, the date is printed by SimpleDateFormat in that zone,
        // matching the formatter built here.
        assertEquals("SystemActivationDate " + format.format(runtime.getSystemActivationDate()) + "\n",
                client("-agent", "Test:type=runtime", "-type", "r", "-method", "SystemActivationDate",
                        "-format.hideagent", "-format.date", "yyyy-MM-dd HH:mm:ss.SSS",
                        "-format.date.timezone", "UTC"));
        String messages = client("-agent", "Test:type=log", "-type", "r", "-method", "SelectedMessages",
                "-format.hidemethod", "-format.hidenewline");
        // An array prints one element per line after the agent line; -format.hidenewline drops the
        // blank line that otherwise ends the block, as the Numbers output shows.
        assertTrue(messages, messages.matches("Test:type=log\n<[^>]+> <Info> <agent> <agent started>\n"));
        assertEquals("Test:name=a,type=item Numbers\n1\n2\n\n", client("-agent", "Test:name=a,type=item",
                "-type", "r", "-method", "Numbers"));
    }

    @Test
    public void helpAndDetailedHelp() throws Exception {
        String help = client("-help");
        // The plain help lists each option with its default and prints no MBean names.
        assertTrue(help, help.contains("\n    -port <int>               specifies the rmi connector listen port\n"
                + "                              default is 1099\n"));
        assertFalse(help, help.contains("Test:"));
        String detailed = client("-detailedhelp");
        assertTrue(detailed, detailed.startsWith("Usage: java com.sytatix.management.RmiManagementClient"));
        assertTrue(detailed, detailed.contains("\ndetailed help:\n    -agent\n"));
    }

    @Test
    public void noAgentOnThePortIsACommunicationFailure() throws Exception {
        String out = TestSupport.runJava(null, RmiManagementClient.class.getName(),
                "-port", String.valueOf(TestSupport.freePort()));
        // With nothing listening on the port, the client prints a
        // ManagementCommunicationException.
        assertTrue(out, out.startsWith("com.sytatix.management.ManagementCommunicationException: "));
    }
}
