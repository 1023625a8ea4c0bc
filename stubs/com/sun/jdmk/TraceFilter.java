package com.sun.jdmk;

import javax.management.Notification;
import javax.management.NotificationFilter;

/**
 * Stand-in for the JDMK class of this name, which no registry serves: selects the trace
 * notifications of its levels and types, by the rule Trace.isSelected applies to all filters.
 */
public class TraceFilter implements NotificationFilter
{
    private int levels;
    private int types;

    public TraceFilter(int levels, int types)
    {
        this.levels = levels;
        this.types = types;
    }

    public int getLevels()
    {
        return levels;
    }

    public int getTypes()
    {
        return types;
    }

    public boolean isNotificationEnabled(Notification notification)
    {
        if (!(notification instanceof TraceNotification)) {
            return false;
        }
        TraceNotification trace = (TraceNotification) notification;
        boolean levelSelected = ((trace.level == Trace.LEVEL_TRACE) && (levels != 0))
            || ((levels & trace.level) != 0);
        return levelSelected && ((types & trace.type) != 0);
    }
}
