/*
 * Exception carrying a root cause attached after construction through setRoot. Its message falls
 * back to the root's message when none was given. Its stack trace output appends the root's trace
 * under "Caused by: " only when debug, read from LogUtil at construction, is true.
 * ManagementCommunicationException inherits all of this.
 */
package com.sytatix.management;

import com.sytatix.log.LogUtil;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Generic root exception for all MXS management communication related exceptions
 * 
 */
public class ManagementException extends Exception {
	public ManagementException() {
		try {
			// Any Throwable from the lookup is swallowed, leaving debug false.
			debug = LogUtil.isStackTraceDebugEnabled();
		} catch (Throwable t) {
			// ignore
		}
	}

	public ManagementException(String message) {
		super(message);
		try {
			debug = LogUtil.isStackTraceDebugEnabled();
		} catch (Throwable t) {
			// ignore
		}
	}

	public Throwable getRoot() {
		return root;
	}

	public void setRoot(Throwable root) {
		this.root = root;
		// A message set earlier wins; otherwise the root's message is copied.
		if (getMessage() == null) this.message = root.getMessage(); 
	}

	public String getMessage() {
		return message != null ? message : super.getMessage();
	}

	public void printStackTrace(PrintStream s) {
		if (root == null || root == this) {
			super.printStackTrace(s);
			return;
		}
		// Locking the stream keeps both traces together when other threads write to it.
		synchronized (s) {
			super.printStackTrace(s);
			if (debug) {
				s.print("Caused by: ");
				root.printStackTrace(s);
			}
		}
	}

	public void printStackTrace() {
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintWriter s) {
		if (root == null || root == this) {
			super.printStackTrace(s);
			return;
		}
		synchronized (s) {
			super.printStackTrace(s);
			if (debug) {
				s.print("Caused by: ");
				root.printStackTrace(s);
			}
		}
	}
	
	public String toString() {
		return getMessage() == null ? getClass().getName() 
			: new StringBuffer(getClass().getName()).
				append(": ").
				append(getMessage()).toString();
	}
	
	private boolean debug = false;
	private transient Throwable root;
	private String message;
}
