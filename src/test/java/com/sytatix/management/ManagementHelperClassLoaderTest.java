/*
 * Checks that the helper class loader refuses classes found in its own URLs, delegates everything
 * else to the loader it hides, and takes blocked classes from a separate loader when one is given.
 */
package com.sytatix.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.net.URL;

import org.junit.Test;

import com.sytatix.log.Log;

public class ManagementHelperClassLoaderTest {
    /**
     * The location that holds the compiled tests, so this test class lies inside the loader's
     * URLs.
     */
    private static final URL[] TEST_CLASSES = {
        ManagementHelperClassLoaderTest.class.getProtectionDomain().getCodeSource().getLocation()
    };

    @Test
    public void classesInItsUrlsAreBlockedOrTakenFromTheNonBlockingLoader() throws Exception {
        ClassLoader application = getClass().getClassLoader();
        String testClass = ManagementHelperClassLoaderTest.class.getName();

        ManagementHelperClassLoader blocking = new ManagementHelperClassLoader(TEST_CLASSES, application, false);
        try {
            blocking.loadClass(testClass);
            fail("a class in its URLs is blocked");
        } catch (ClassNotFoundException expected) {
        }
        // Everything else comes from the hidden parent.
        assertSame(Log.class, blocking.loadClass(Log.class.getName()));
        // The application loader is used for delegation but not reported as the parent, and
        // resources from the blocked URLs are hidden too.
        assertNull(blocking.getParent());
        assertNull(blocking.getResource(testClass.replace('.', '/') + ".class"));
        assertEquals(application.getResource("log.properties"), blocking.getResource("log.properties"));

        // With the application loader as the fourth argument, the blocked class is taken from it,
        // so the very same Class object comes back.
        ManagementHelperClassLoader nonBlocking = new ManagementHelperClassLoader(TEST_CLASSES, application, false,
                application);
        assertSame(ManagementHelperClassLoaderTest.class, nonBlocking.loadClass(testClass));
    }
}
