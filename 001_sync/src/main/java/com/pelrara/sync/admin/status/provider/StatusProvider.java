package com.pelrara.sync.admin.status.provider;

import com.pelrara.sync.admin.status.StatusObject;

import java.util.List;

/**
 * Interface for all status provider objects.  This interface allows a modular approach to reporting the 
 * status of components contained within Traveler.
 * 
 */
public interface StatusProvider {
	
	//time definitions for getDelay
	public static final long DELAY_ONE_MINUTE = 1000*60;
	/**
	 * These are int products widened to long; the week value, 604800000, still fits in an int.
	 */
	public static final long DELAY_ONE_HOUR = 1000*60*60;	//60 minutes
	public static final long DELAY_ONE_DAY = 1000*60*60*24;
	/**
	 * Larger multiples such as 25 days would overflow int before widening unless a factor were
	 * long.
	 */
	public static final long DELAY_ONE_WEEK = 1000*60*60*24*7;
	
	/**
	 * Called when status manager is starting up.  Useful for registering event handlers.
	 */
	public void initialize();

	/**
	 * Called when the status manager (or the server) is shutting down.
	 */
	public void terminate();

	/**
	 * Gets the status for a status provider object.
	 * 
	 * @param ignoreFilters if set to true don't use the filtering logic (return everything).
	 * @return a list of status objects to report to the administrator.
	 */
	public List<StatusObject> getStatus(boolean ignoreFilters);
	
	/**
	 * Returns the number of milliseconds to delay before next polling for status.  Generally this is in
	 * the form of <#> * 1000 * 60 * (60) for number of minutes or 1000 * 60 * 60 * 24 for number of days.
	 * @return the number of milliseconds to delay before next polling for status.
	 */
	public long getDelay();
	
	/**
	 * Provides a callback when a user has been reaped.
	 * 
	 * @param userName the user who is being reaped.
	 */
	public void userReaped(String userName);

	/**
	 * Provides a callback when a server has been reaped.
	 * 
	 * @param serverName the server which is being reaped.
	 */
	public void serverReaped(String serverName);

}
