/*
 * Tests for the management factory, with one JUnit run that starts it under the name "Factory".
 * One test checks that the helper publishes an MBean's descriptions and wraps a duplicate
 * registration. Another checks that an RMI connector starts when attached and refuses clients once
 * stopped. A third checks that an HTML adaptor answers only to the right Basic credentials. All
 * tests share the factory state set up once in init, so a name registered in one test stays taken
 * for the rest of the run.
 */
package com.sytatix.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sytatix.TestSupport;

public class ManagementFactoryTest {
    @BeforeClass
    public static void init() throws Exception {
        // Runs once before any test, so the server queried below is the one every test attaches
        // to.
        ManagementFactory.init("Factory");
    }

    @Test
    public void theHelperRegistersTheDescribedMBeanAndWrapsItsFailures() throws Exception {
        ManagementHelper.registerMBean("Factory:type=runtime", new ManagebleRuntime(), ManagebleRuntimeMBean.class);

        MBeanInfo info = ManagementFactory.getMBeanServer().getMBeanInfo(new ObjectName("Factory:type=runtime"));
        assertEquals("Manages the Java Virtual Machine", info.getDescription());
        // Only the attribute named Version is checked; if no such attribute exists, the loop
        // asserts nothing.
        for (int i = 0; i < info.getAttributes().length; i++) {
            if (info.getAttributes()[i].getName().equals("Version")) {
                assertEquals("Current management system version", info.getAttributes()[i].getDescription());
            }
        }
        MBeanOperationInfo[] operations = info.getOperations();
        // Signature parameters are checked by position, so the order name then value, and status
        // for exit, is part of what is tested.
        for (int i = 0; i < operations.length; i++) {
            if (operations[i].getName().equals("setSystemPropertiesMapping")) {
                assertEquals("Sets a system property", operations[i].getDescription());
                assertEquals("name", operations[i].getSignature()[0].getName());
                assertEquals("value", operations[i].getSignature()[1].getName());
            }
            if (operations[i].getName().equals("exit")) {
                assertEquals("status", operations[i].getSignature()[0].getName());
            }
        }

        // Registering the same name a second time must fail, and the helper's exception must carry
        // the JMX cause through getRoot.
        try {
            ManagementHelper.registerMBean("Factory:type=runtime", new ManagebleRuntime(),
                    ManagebleRuntimeMBean.class);
            fail("the name is taken");
        } catch (ManagementHelperException e) {
            assertTrue(e.getRoot() instanceof InstanceAlreadyExistsException);
        }
    }

    @Test
    public void theRmiConnectorIsRegisteredStartedAndStopped() throws Exception {
        // A port found free at this moment avoids clashing with a listener already bound on a
        // fixed port.
        int port = TestSupport.freePort();
        ManagementCommunicator connector = ManagementFactory.createRmiConnector(port);
        ManagementFactory.attachCommunicator(connector);
        // Attaching alone must start the connector; nothing here calls start.
        assertTrue(connector.isActive());
        RmiManagementClient client = new RmiManagementClient("localhost", port);
        // Index 0 assumes the RMI connector is the first name matching the pattern.
        assertEquals("Management:protocol=rmi,type=communicator",
                client.getNames("Management:type=communicator,*")[0]);
        client.getRemoteMBeanServer().disconnect();

        connector.stop();
        assertFalse(connector.isActive());
        // Once the connector is stopped, opening a client on the same port must fail with
        // ManagementCommunicationException.
        try {
            new RmiManagementClient("localhost", port);
            fail("the connector is offline");
        } catch (ManagementCommunicationException expected) {
        }
    }

    /**
     * Sends one GET to the adaptor's root and returns the status code; credentials are
     * "user:password", sent Base64-encoded as Basic authorization, and null sends no header.
     */
    private static int get(int port, String credentials, StringBuffer body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
        // A connection kept open would hold the adaptor's stop.
        connection.setRequestProperty("Connection", "close");
        if (credentials != null) {
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        // getResponseCode returns 401 without throwing, while getInputStream would throw on an
        // error status, so the body is read only on 200.
        int status = connection.getResponseCode();
        if (status == 200) {
            try (InputStream in = connection.getInputStream()) {
                // The "\\A" delimiter makes next() return the whole stream as one token; an empty
                // body would make next() throw.
                body.append(new java.util.Scanner(in).useDelimiter("\\A").next());
            }
        }
        return status;
    }

    @Test
    public void theHtmlAdaptorShowsTheMBeansOnlyWithTheCredentials() throws Exception {
        int port = TestSupport.freePort();
        ManagementCommunicator adaptor = ManagementFactory.createHtmlAdaptor("admin", "secret", port);
        ManagementFactory.attachCommunicator(adaptor);
        try {
            StringBuffer body = new StringBuffer();
            // The same buffer is passed to every call, but only the 200 call appends to it, so it
            // holds just the authorized page.
            assertEquals(401, get(port, null, body));
            assertEquals(401, get(port, "admin:wrong", body));
            assertEquals(200, get(port, "admin:secret", body));
            // The page must list the adaptor's own registration; on failure the body is shown as
            // the message.
            assertTrue(body.toString(), body.indexOf("protocol=html") > 0);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            adaptor.stop();
        }
    }
}
