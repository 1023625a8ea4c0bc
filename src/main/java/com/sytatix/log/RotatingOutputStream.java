/*
 * Presents one OutputStream over a series of rotating objects supplied by a subclass. It switches
 * to a new object when a write would exceed maxSize or when the current object's time period has
 * run out. Every write first calls checkRotatingObject with its byte count. On first use that
 * finds or creates the current object, then applies the size rule before the time rule. Subclasses
 * supply find, create and expunge, and expunge trims stored objects to maxActiveObjects.
 */
package com.sytatix.log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public abstract class RotatingOutputStream extends OutputStream
{
    /**
     * A null value in any of these four fields disables its rule. startDate aligns time periods,
     * timeout is the period length in milliseconds, maxSize is the byte limit and maxActiveObjects
     * is the number of objects kept.
     */
    private Date startDate;
    private Long timeout;
    private Long maxSize;
    private Integer maxActiveObjects;

    private RotatingObject rotatingObject;
    /**
     * Deadline for the current object, computed on the first timed write and cleared whenever the
     * object is replaced.
     */
    private Long expirationTime;

    public RotatingOutputStream()
     throws IOException {
        this(null, null, null, null);
    }

    public RotatingOutputStream(Long maxSize,
                                Integer maxActiveObjects)
     throws IOException {
        this(null, null, maxSize, maxActiveObjects);
    }

    public RotatingOutputStream(Date startDate,
                                Long timeout,
                                Integer maxActiveObjects)
     throws IOException {
        this(startDate, timeout, null, maxActiveObjects);
    }

    public RotatingOutputStream(Date startDate,
                                Long timeout,
                                Long maxSize,
                                Integer maxActiveObjects)
     throws IOException {
        this.startDate = startDate;
        this.timeout = timeout;
        this.maxSize = maxSize;
        this.maxActiveObjects = maxActiveObjects;
    }

    /**
     * Close and flush do nothing before the first write, since no object exists yet.
     */
    public void close() throws IOException
    { if (rotatingObject != null) rotatingObject.getOutputStream().close(); }

    public void flush() throws IOException 
    { if (rotatingObject != null) rotatingObject.getOutputStream().flush(); }

    public void write(byte[] b) throws IOException
    { checkRotatingObject(b.length); rotatingObject.getOutputStream().write(b); }

    public void write(byte[] b, int off, int len) throws IOException
    { checkRotatingObject(len); rotatingObject.getOutputStream().write(b, off, len); }

    public void write(int b) throws IOException
    { checkRotatingObject(1); rotatingObject.getOutputStream().write(b); }

    /**
     * A write that triggers rotation goes whole into the new object, even when inc alone exceeds
     * maxSize. Example: with maxSize 1000, size 990 and a 20-byte write, 1010 > 1000, so the
     * object is replaced before the bytes are written. The time rule is checked only when the size
     * rule did not rotate on this call.
     */
    void checkRotatingObject(long inc) throws IOException {
        if ( rotatingObject == null ) {
            // An IOException from the lookup is swallowed and treated as finding nothing, so a
            // fresh object is created.
            try { rotatingObject = findRotatingObject(); } catch ( IOException e ) { }
            if ( rotatingObject == null ) rotatingObject = createRotatingObject();
            if ( maxActiveObjects != null ) expungeRotatingObjects(maxActiveObjects.intValue());
        }
        if ( maxSize != null && rotatingObject.size() + inc > maxSize.longValue() ) {
            rotatingObject.getOutputStream().close();
            rotatingObject = createRotatingObject();
            // The new object's expiry is computed from its own creation time.
            expirationTime = null;
            if ( maxActiveObjects != null ) expungeRotatingObjects(Math.max(0, maxActiveObjects.intValue()));
        }
        else if ( timeout != null ) {
            long current = System.currentTimeMillis();
            // Without startDate the deadline is the creation time plus timeout; an object that is
            // already older than that rotates on this write.
            if ( expirationTime == null ) {
                long creationTime = rotatingObject.getCreationTime();
                if ( current >= creationTime + timeout.longValue() )
                    expirationTime = new Long(current);
                else if ( startDate != null ) {
                    // start of the current period, aligned to startDate
                    long time = 0;
                    if ( current > startDate.getTime() ) {
                        // Example: startDate 00:00, timeout one hour and now 02:30 give a period
                        // start of 02:00. An object created before that rotates now; otherwise it
                        // expires at 03:00. Before startDate, the object expires at startDate.
                        time += timeout.longValue() * ((current - startDate.getTime()) / timeout.longValue());
                    }
                    time += startDate.getTime();
                    if ( time > current ) expirationTime = new Long(time);
                    else if ( time > creationTime ) expirationTime = new Long(current);
                    else expirationTime = new Long(time + timeout.longValue());
                }
                else expirationTime = new Long(creationTime + timeout.longValue());
            }
            // Timed rotation closes the old object before creating the new one. It clears the
            // deadline so the next write recomputes it from the new creation time.
            if ( current >= expirationTime.longValue() ) {
                expirationTime = null;
                rotatingObject.getOutputStream().close();
                rotatingObject = createRotatingObject();
                if ( maxActiveObjects != null ) expungeRotatingObjects(Math.max(0, maxActiveObjects.intValue()));
            }
        }
    }

    /**
     * Called with the number of objects to keep, once the object is set up on first use and after
     * every rotation.
     */
    public abstract void expungeRotatingObjects(int newCount) throws IOException;

    public abstract RotatingObject findRotatingObject() throws IOException;

    public abstract RotatingObject createRotatingObject() throws IOException;

    /**
     * One stored log target. Its creation time drives timed rotation, its size drives the size
     * limit, and its stream receives every byte written.
     */
    public interface RotatingObject
    {
        long getCreationTime() throws IOException;
        long size() throws IOException;
        OutputStream getOutputStream() throws IOException;
    }
}
