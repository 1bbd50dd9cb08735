/*
 * Counts holders of a lease and, for each increment and decrement, records the caller's base
 * thread name, the time, and an Exception that captures the stack. isSameThread uses these records
 * to tell whether the current thread already holds a lease it has not released, and when it does,
 * it logs the matching records with their stacks. Every change to the count and the lists locks on
 * the instance.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProfileGateLease
{
	/**
	 * Is 1 right after construction, since the constructor counts its creator as the first holder.
	 */
	int leaseCount = 0;
	final List<LeaseCallerInfo> listCallersInc = new ArrayList<LeaseCallerInfo>();
	final List<LeaseCallerInfo> listCallersDec = new ArrayList<LeaseCallerInfo>();

	final class LeaseCallerInfo
	{
	        final long time = System.currentTimeMillis();
		final String threadName;
		final Exception exc;
		
		LeaseCallerInfo()
		{
			threadName = getBaseThreadName();
			// Created only to capture the caller's stack for later logging; it is never thrown.
			exc = new Exception();
		}
	}
	
	public ProfileGateLease()
	{
		incrementLease();
	}
	
	public int incrementLease()
	{
		synchronized(this)
		{
			// For debugging
			listCallersInc.add(new LeaseCallerInfo());
			++leaseCount;
			return leaseCount;
		}
	}
	
	public int decrementLease()
	{
		synchronized(this)
		{
			// For debugging
			listCallersDec.add(new LeaseCallerInfo());
			--leaseCount;
			return leaseCount;
		}
	}

	public boolean isSameThread()
	{
		synchronized(this)
		{
			// Early false: when releases overall match or exceed takes, no thread can still hold a
			// lease.
			if	(listCallersDec.size() >= listCallersInc.size())
				return	false;
			
			String baseThreadName = getBaseThreadName();
			
			List<LeaseCallerInfo> _listCallersInc = new ArrayList<LeaseCallerInfo>();
			List<LeaseCallerInfo> _listCallersDec = new ArrayList<LeaseCallerInfo>();
			
			// Matching ignores case and any bracketed suffix, so Worker-1[a] and worker-1[b] count
			// as one thread; the thread that built the lease, with one increment and no decrement,
			// gets true.
			for	(LeaseCallerInfo lci : listCallersInc)
				if	(baseThreadName.equalsIgnoreCase(lci.threadName))
					_listCallersInc.add(lci);
			for	(LeaseCallerInfo lci : listCallersDec)
				if	(baseThreadName.equalsIgnoreCase(lci.threadName))
					_listCallersDec.add(lci);

			// For the same thread, if there are more increments than decrements, return true
			boolean rv = (_listCallersInc.size() > _listCallersDec.size());
			if	(!rv)	return	rv;
			
			// Month, day and milliseconds, used only to print each record's time in the log lines
			// below.
			String format = "MM/dd HH:mm:ss.SSS";
			SimpleDateFormat sdfDate = new SimpleDateFormat(format, Locale.ENGLISH);

			if	(XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.util", "ProfileGateLease", "isSameThread", 118, 0, "Contention detected for the device profile access gate (inc=" + _listCallersInc.size() +", dec=" + _listCallersDec.size() +").  The same thread is trying to access the device profile without the previous call being complete.  Current stack:", new Exception());
			for	(LeaseCallerInfo lci : _listCallersInc)
				if	(XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.util", "ProfileGateLease", "isSameThread", 124, 0, "   Increment: Thread=" + lci.threadName + ", Time=" + sdfDate.format(new Date(lci.time)), lci.exc);
			for	(LeaseCallerInfo lci : _listCallersDec)
				if	(XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.util", "ProfileGateLease", "isSameThread", 129, 0, "   Decrement: Thread=" + lci.threadName + ", Time=" + sdfDate.format(new Date(lci.time)),  lci.exc);
			return	rv;
		}
	}
	
	/**
	 * Cuts the name at the first '[', so Sync-7[user] becomes Sync-7; a name without one is
	 * returned whole.
	 */
	String getBaseThreadName()
	{
		String currentThreadName = Thread.currentThread().getName();
		
		// Remove everything past the first [ (if one exists)
		int indexBracket = currentThreadName.indexOf('[');
		if	(-1 != indexBracket)	return	currentThreadName.substring(0, indexBracket);
	
		return	currentThreadName;	
	}
}
