/*
 * An exception that can carry a root cause and adopts the root's message when it has none of its
 * own. The root's stack trace is printed after "Caused by: " only when the stack-trace debug flag
 * read from LogUtil at construction was true; if reading the flag fails, it stays false.
 */
package com.sytatix.management;

import com.sytatix.log.LogUtil;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ManagementHelperException extends Exception
{
	private boolean debug;

	/**
	 * Transient, so the root is lost when the exception is serialized.
	 */
	private transient Throwable root;

	private String message;

	public ManagementHelperException()
	{
		try
		{
			debug = LogUtil.isStackTraceDebugEnabled();
		}
		catch (Throwable t)
		{
		}
	}

	public ManagementHelperException(String message)
	{
		super(message);
		try
		{
			debug = LogUtil.isStackTraceDebugEnabled();
		}
		catch (Throwable t)
		{
		}
	}

	public Throwable getRoot()
	{
		return root;
	}

	/**
	 * The root's message is copied only while no message exists, so a message given to the
	 * constructor is kept.
	 */
	public void setRoot(Throwable root)
	{
		this.root = root;
		if (getMessage() == null)
		{
			message = root.getMessage();
		}
	}

	public String getMessage()
	{
		return (message != null) ? message : super.getMessage();
	}

	public void printStackTrace(PrintStream ps)
	{
		if (root == null || root == this)
		{
			super.printStackTrace(ps);
		}
		else
		{
			// Locking the stream keeps both traces together when other threads lock the same
			// stream while printing.
			synchronized (ps)
			{
				super.printStackTrace(ps);
				if (debug)
				{
					ps.print("Caused by: ");
					root.printStackTrace(ps);
				}
			}
		}
	}

	public void printStackTrace()
	{
		this.printStackTrace(System.err);
	}

	public void printStackTrace(PrintWriter pw)
	{
		if (root == null || root == this)
		{
			super.printStackTrace(pw);
		}
		else
		{
			synchronized (pw)
			{
				super.printStackTrace(pw);
				if (debug)
				{
					pw.print("Caused by: ");
					root.printStackTrace(pw);
				}
			}
		}
	}

	public String toString()
	{
		return (getMessage() == null) ? getClass().getName() : getClass().getName() + ": "
				+ getMessage();
	}
}
