/*
 * Checked exception for SyncML processing that can carry an integer code and a wrapped exception,
 * which it keeps in its own field instead of passing it to the superclass as the cause.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import java.io.PrintWriter;

public class SyncException extends Exception
{
	private static final long serialVersionUID = 5905011807476156546L;

	private Exception		exception	= null;
	/**
	 * Stays 0 unless it is given to the constructor or set with setExcCode.
	 */
	private int				excCode;

	public SyncException()
	{
		super();
	}

	public SyncException(String msg)
	{
		super(msg);
	}

	public SyncException(String msg, int excCode)
	{
		super(msg);
		this.excCode = excCode;
	}

	public SyncException(Exception exception)
	{
		super();
		this.exception = exception;
	}

	public SyncException(String msg, Exception exception)
	{
		super(msg);
		this.exception = exception;
	}

	public void setExcCode(int exCode)
	{
		excCode = exCode;
	}

	public int getExcCode()
	{
		return excCode;
	}

	/**
	 * Return wrapped exception (Exception)
	 * 
	 * @return Exception
	 */
	public Exception getException()
	{
		return exception;
	}

	public void printStackTrace(PrintWriter s)
	{
		// The wrapped exception's trace is printed first, then this exception's own trace.
		if (exception != null) exception.printStackTrace(s);
		super.printStackTrace(s);
	}

	public void printStackTrace()
	{
		if (exception != null) exception.printStackTrace();  
		super.printStackTrace();
	}
}
