/*
 * Declares what ManagebleRuntime exposes through JMX. Under the standard MBean naming rule,
 * getters such as getFreeMemory become read-only attributes, while exit, halt, gc and the property
 * methods become operations.
 */
package com.sytatix.management;

import java.util.Date;

public interface ManagebleRuntimeMBean {
    public void exit(int status);

    public void halt(int status);

    public long getTotalMemory();

    public long getFreeMemory();

    public void gc();

    public String[] getSystemPropertiesMapping();

    public void removeSystemPropertiesMapping(String key);

    public void setSystemPropertiesMapping(String key, String value);

    public Date getSystemActivationDate();

    public Date getSystemDate();

    public int getActiveThreadCount();

    public long getMaxMemory();

    public int getAvailableProcessors();

    public String getVersion();
}
