/*
 * Declares what the handler exposes through JMX. Under the standard MBean naming rule, each get
 * and set pair becomes a writable attribute such as SearchCategory, a getter alone becomes a
 * read-only attribute such as Size, and resetSearchVars becomes an operation.
 */
package com.sytatix.management;

public interface ManagebleLogHandlerMBean {
    public String getSearchThresholdString();

    public void setSearchThresholdString(String severityString);

    public int getSearchResultsetSize();

    public void setSearchResultsetSize(int size);

    public int getSearchResultsetOffset();

    public void setSearchResultsetOffset(int offset);

    public String getSearchCategory();

    public void setSearchCategory(String category);

    public String getSearchString();

    public void setSearchString(String string);

    public String getSearchException();

    public void setSearchException(String exception);

    /**
     * Read-only; every read runs a fresh search.
     */
    public String[] getSelectedMessages();

    public String getThresholdString();

    public void setThresholdString(String severityString);

    public int getSize();

    public int getBufferCapacity();

    public void setBufferCapacity(int newCapacity);

    public void resetSearchVars();
}
