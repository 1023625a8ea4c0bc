package com.sytatix.log;

import java.util.Stack;

/**
 *	LogQueue implements a FIFO message queue.  Log messages get shipped
 *	off to the log thread through this queue.  When a maximum size is set,
 *	the oldest messages are dropped once the queue grows beyond it.
 *	<p>
 *	Note that this extends Stack, but behaves as a queue.  The methods
 *	keep their Stack names:
 *		<p>
 *		push -		appends a message at the end of the queue
 *		pop -		removes and returns the first element of the queue
 *		peek -		does NOT modify the structure, this returns
 *					the first element (element 0)
 *		search -	returns the 1-based position of an object
 *					in the queue, or -1 if it is absent
 */
public class LogQueue extends Stack {
    /**
     * -1 means no limit.
     */
    private int maxSize;
    private int dropped;

    public LogQueue() {
        this(-1);
    }

    public LogQueue(int maxSize) {
        super();

        this.maxSize = maxSize;
        this.dropped = 0;
    }

    public void setMaxSize(int maxSize) {
        if (maxSize < 0) {
            // Any negative size turns the limit off.
            this.maxSize = -1;
        } else {
            this.maxSize = maxSize;
            // Shrinking the limit trims the queue at once.
            checkSize();
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getDropped() {
        return this.dropped;
    }

    /**
     * Synchronized so that the size read and the range removed belong together while others push
     * or pop.
     */
    private synchronized void checkSize() {
        if (maxSize == -1) return;

        int s = size();
        // Example: maxSize 1000 with 1001 elements gives s = 1, so element 0, the oldest, is
        // removed and dropped becomes 1.
        s -= maxSize;
        if (s > 0) {
            dropped += s;
            removeRange(0, s);
        }
    }

    public Object push(Object item) {
        // Appends at the end, while pop takes from index 0, which makes the order first in, first
        // out.
        addElement(item);
        checkSize();
        return item;
    }

    public synchronized Object pop() {
        Object object = peek();
        removeElementAt(0);
        return object;
    }

    public synchronized Object peek() {
        int len = size();
        if (len > 0)
            return elementAt(0);
        // An empty queue throws EmptyLogQueueException, which is an EmptyStackException.
        throw new EmptyLogQueueException();
    }

    public boolean empty() {
        return size() == 0;
    }

    public synchronized int search(Object o) {
        int i = indexOf(o);
        if (i >= 0) {
            // Positions are 1-based from the front, not from the top as in Stack.
            return i + 1;
        }
        return -1;
    }
}
