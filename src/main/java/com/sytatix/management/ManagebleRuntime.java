/*
 * Exposes the running JVM to a management console. Memory figures, processor and thread counts,
 * system properties and dates are readable as attributes, and exit, halt, gc and property edits
 * are available as operations; each is a direct call to Runtime or System. The constructor records
 * the activation time and fills maps of descriptions keyed by attribute and operation name.
 * Parameter names and parameter descriptions are kept as arrays aligned by position.
 */
package com.sytatix.management;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Following the JMX naming rule, getters of ManagebleRuntimeMBean become attributes and its other
 * methods become operations.
 */
public class ManagebleRuntime implements ManagementHelperInterface,
        ManagebleRuntimeMBean {
    private Runtime runtime;

    /**
     * Fixed at construction; every call returns this same Date object.
     */
    private Date activationDate;

    // model bean
    private String description;

    private Map attributeDescriptionMap;

    private Map operationDescriptionMap;

    private Map operationParameterNameMap;

    private Map operationParameterDescriptionMap;

    public ManagebleRuntime() {
        runtime = Runtime.getRuntime();
        activationDate = new Date(System.currentTimeMillis());

        description = "Manages the Java Virtual Machine";
        attributeDescriptionMap = new HashMap();
        attributeDescriptionMap.put("FreeMemory",
                "Amount of free memory in the system");
        attributeDescriptionMap.put("TotalMemory",
                "Total amount of memory in the Java virtual machine");
        attributeDescriptionMap
                .put("MaxMemory",
                        "Maximum amount of memory that the Java virtual machine will attempt to use");
        attributeDescriptionMap
                .put("AvailableProcessors",
                        "Number of processors available to the Java virtual machine");
        attributeDescriptionMap.put("SystemPropertiesMapping",
                "All system properties");
        attributeDescriptionMap.put("ActiveThreadCount",
                "Number of active threads");
        attributeDescriptionMap.put("SystemDate", "Current system date");
        attributeDescriptionMap.put("SystemActivationDate",
                "Date of management system activation");
        attributeDescriptionMap.put("Version",
                "Current management system version");

        operationDescriptionMap = new HashMap();
        operationDescriptionMap
                .put(
                        "exit",
                        "Terminates the currently running Java virtual machine by initiating its shutdown sequence");
        operationDescriptionMap.put("halt",
                "Forcibly terminates the currently running Java virtual machine");
        operationDescriptionMap.put("gc", "Runs the garbage collector");
        operationDescriptionMap.put("removeSystemPropertiesMapping",
                "Removes a system property");
        operationDescriptionMap.put("setSystemPropertiesMapping",
                "Sets a system property");

        // Arrays list parameters by position, so for setSystemPropertiesMapping index 0 is name
        // and index 1 is value, matching the description array of the same length.
        operationParameterNameMap = new HashMap();
        operationParameterNameMap.put("exit", new String[]{"status"});
        operationParameterNameMap.put("halt", new String[]{"status"});
        operationParameterNameMap.put("removeSystemPropertiesMapping",
                new String[]{"name"});
        operationParameterNameMap.put("setSystemPropertiesMapping",
                new String[]{"name", "value"});
        operationParameterDescriptionMap = new HashMap();
        operationParameterDescriptionMap
                .put(
                        "exit",
                        new String[]{"Termination status. By convention, a nonzero status code indicates abnormal termination."});
        operationParameterDescriptionMap
                .put(
                        "halt",
                        new String[]{"Termination status. By convention, a nonzero status code indicates abnormal termination. If the exit (equivalently, System.exit) method has already been invoked then this status code will override the status code passed to that method."});
        // A null entry means the parameter has no description text.
        operationParameterDescriptionMap.put("removeSystemPropertiesMapping",
                new String[]{null});
        operationParameterDescriptionMap.put("setSystemPropertiesMapping",
                new String[]{null, null});
    }

    /**
     * Runs the shutdown hooks before the JVM stops; halt below skips them.
     */
    public void exit(int status) {
        runtime.exit(status);
    }

    public void halt(int status) {
        runtime.halt(status);
    }

    /**
     * Only a request; the collector may do little or nothing.
     */
    public void gc() {
        runtime.gc();
    }

    /**
     * Value is in bytes, like the other memory getters.
     */
    public long getFreeMemory() {
        return runtime.freeMemory();
    }

    public long getTotalMemory() {
        return runtime.totalMemory();
    }

    /**
     * Copies the entries into an array and sorts them by key, so java.version comes before
     * user.dir, for example. Each entry is rendered by its toString, which gives key=value for
     * system properties. A key that is not Comparable, or keys of mixed types, make the sort throw
     * ClassCastException.
     */
    public String[] getSystemPropertiesMapping() {
        Map map = System.getProperties();

        Map.Entry[] entryArray = new Map.Entry[map.size()];
        entryArray = (Map.Entry[]) map.entrySet().toArray(entryArray);
        Arrays.sort(entryArray, new Comparator() {
            public int compare(Object o1, Object o2) {
                Map.Entry entry1 = (Map.Entry) o1;
                Map.Entry entry2 = (Map.Entry) o2;
                return ((Comparable) entry1.getKey())
                        .compareTo(entry2.getKey());
            }
        });

        String[] array = new String[map.size()];
        for (int i = 0; i < entryArray.length; i++) {
            array[i] = entryArray[i].toString();
        }

        return array;
    }

    /**
     * Edits the live system properties directly; an unknown key leaves them unchanged.
     */
    public void removeSystemPropertiesMapping(String key) {
        System.getProperties().remove(key);
    }

    /**
     * System.setProperty throws NullPointerException for a null key or value and
     * IllegalArgumentException for an empty key.
     */
    public void setSystemPropertiesMapping(String key, String value) {
        System.setProperty(key, value);
    }

    public Date getSystemActivationDate() {
        return activationDate;
    }

    /**
     * Builds a new Date on every call, unlike the activation date.
     */
    public Date getSystemDate() {
        return new Date(System.currentTimeMillis());
    }

    /**
     * Thread.activeCount is only an estimate for the current thread's group.
     */
    public int getActiveThreadCount() {
        return Thread.activeCount();
    }

    public String getDescription() {
        return description;
    }

    public Map getAttributeDescriptionMap() {
        return attributeDescriptionMap;
    }

    public Map getOperationDescriptionMap() {
        return operationDescriptionMap;
    }

    public Map getOperationParameterNameMap() {
        return operationParameterNameMap;
    }

    public Map getOperationParameterDescriptionMap() {
        return operationParameterDescriptionMap;
    }

    public int getAvailableProcessors() {
        return runtime.availableProcessors();
    }

    /**
     * Runtime.maxMemory returns Long.MAX_VALUE when there is no inherent limit.
     */
    public long getMaxMemory() {
        return runtime.maxMemory();
    }

    /**
     * The version text comes from ManagementHelper.
     */
    public String getVersion() {
        return ManagementHelper.getVersion();
    }
}
