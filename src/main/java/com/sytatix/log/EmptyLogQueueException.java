package com.sytatix.log;

import java.util.EmptyStackException;

/**
 *	EmptyLogQueueException is thrown by LogQueue to indicate
 *	that the queue is empty
 *
 */
public class EmptyLogQueueException extends EmptyStackException{
}
