package com.pelrara.sync.dca.events;

import com.pelrara.sync.logging.XLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Object containing the exception/override dates along with any minimalDiff 
 * changes for those dates.
 *
 */
public class UnprocessedDates
{
	/**
	 * Each map is guarded by locking on itself; the all-instances override fields are not locked.
	 */
	final Map<Date, Byte> statusMap=new HashMap<Date, Byte>(); 
	final Map<Date, Byte> transparencyMap=new HashMap<Date, Byte>();
	/**
	 * A null override means none is set; once set, it takes precedence over the per-date maps.
	 */
	Byte allInstancesOverrideStatus = null;
	Byte allInstancesOverrideTransparency = null;

	/**
	 * Add a transparency/exception date to the set of trans. exceptions
	 * 
	 * @param _transparency transparency
	 * @param _dateTime of exception
	 */
	public void addAttendeeTransparency(byte _transparency, Date _dateTime)
	{
		synchronized (transparencyMap) {
			// A later call for the same date replaces the earlier transparency; there is no value
			// that removes it.
			transparencyMap.put( _dateTime, Byte.valueOf(_transparency) );
		}
	}

	/**
	 * Add a status/exception date to the set of status exceptions;
	 * a status of 0 removes the exception for the date.
	 * 
	 * @param _status status
	 * @param _dateTime of exception
	 */
	public void addEventStatus(byte _status, Date _dateTime)
	{
		synchronized (statusMap)
		{
			// Status 0 removes the date's entry instead of storing it, so getEventStatus then
			// falls back to the working status.
			if (_status == 0 )
				statusMap.remove(_dateTime);
			else
				statusMap.put( _dateTime, Byte.valueOf(_status) );
		}
	}

	/**
	 * See if there is a transparency exception for the specified date
	 * 
	 * @param _dateTime to search transparency exceptions for
	 * @param _workingTransparency a transparency value to return if none can be found
	 * @return a transparency value for the specified date
	 */
	public Byte getTransparency(Date _dateTime, Byte _workingTransparency)
	{
		Byte result;

		//an override for all instances takes precedence
		if (null != allInstancesOverrideTransparency) 
			result=allInstancesOverrideTransparency;
		else
		{
			synchronized (transparencyMap)
			{
				// A null date never matches and yields the working transparency.
				if (null != _dateTime && transparencyMap.containsKey(_dateTime))
					result = transparencyMap.get( _dateTime );
				else
					result = _workingTransparency;
			}
		}

		return result;
	}

	/**
	 * See if the event is marked tentative by any tentative exception dates
	 * 
	 * @param _dateTime to search transparency exceptions for
	 * @return true if all instances are overridden or a transparency exception exists for the specified date
	 */
	public boolean isTentativeBusyStatus(Date _dateTime)
	{
		// Any all-instances transparency override counts as tentative, whatever its value.
		if (null != allInstancesOverrideTransparency)
		{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.dca.events", "UnprocessedDates", "isTentativeBusyStatus", 75, 0, 
					_dateTime, "allInstancesOverrideTransparency=" + allInstancesOverrideTransparency );
			
			return true;
		}
		else
		{
			synchronized (transparencyMap)
			{
				// Any stored transparency for the date counts as tentative, whatever its value.
				if (null != _dateTime && transparencyMap.containsKey(_dateTime))
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLexiting("com.pelrara.sync.dca.events", "UnprocessedDates", "isTentativeBusyStatus", 82, 0, 
							_dateTime, "TENTATIVE");
					
					return true;
				}
				else
					return false;
			}
		}
	}

	/**
	 * See if there is an Event status exception for the specified date
	 * 
	 * @param _dateTime to search event status exceptions for
	 * @param _workingStatus an EventStatus value to return if none can be found
	 * @return a EventStatus value for the specified date
	 */
	public Byte getEventStatus(Date _dateTime, Byte _workingStatus)
	{
		// The override wins even when the date is null.
		if (null != allInstancesOverrideStatus) // check override for all dates
			return allInstancesOverrideStatus;

		synchronized (statusMap)
		{
			if (null != _dateTime && statusMap.containsKey(_dateTime))
				return statusMap.get( _dateTime );
			else 
				return _workingStatus;
		}
	}

	/**
	 * Sets a transparency that overrides the transparency of all instances.
	 * @param _newBustTransparency
	 */
	public void setAllInstancesTransparencyOverride(byte _newBustTransparency) 
	{
		allInstancesOverrideTransparency = Byte.valueOf(_newBustTransparency);
	}

	/**
	 * Sets an event status that overrides the status of all instances.
	 * @param _newStatus
	 */
	public void setAllInstancesEventStatusOverride(byte _newStatus)
	{
		allInstancesOverrideStatus = Byte.valueOf(_newStatus);
	}

	public String toString(){
		StringBuffer buf = new StringBuffer(300);
		
		buf.append("--- UnprocessedDates ---:").append( Event.crlf );
		// "False" is printed when no override is set; otherwise the override value is printed.
		buf.append("allInstancesOverrideTransparency: ").append( null == allInstancesOverrideTransparency ? "False" : allInstancesOverrideTransparency ).append( Event.crlf );
		synchronized (transparencyMap){
			if ( transparencyMap.isEmpty() ){
				buf.append("transparency map: empty").append( Event.crlf );
			} else {
				Iterator<Date> theEntries = transparencyMap.keySet().iterator();
				while( theEntries.hasNext() ){
					Date aDate = theEntries.next();
					Byte val = transparencyMap.get( aDate );
					
					buf.append("Date: ").append( aDate ).append(", Transparency: ").append( val ).append( Event.crlf );
				}
			}
		}
		
		buf.append("allInstancesOverrideEventStatus: ").append( null == allInstancesOverrideStatus ? "False" : allInstancesOverrideStatus ).append( Event.crlf );
		synchronized ( statusMap ) {
			if ( statusMap.isEmpty() ) {
				buf.append("event status map: empty").append( Event.crlf );
			} else {
				Iterator<Date> theEntries = statusMap.keySet().iterator();
				while( theEntries.hasNext() ){
					Date aDate = theEntries.next();
					Byte val = statusMap.get( aDate );
					
					buf.append("Date: ").append( aDate ).append(", Event Status: ").append( val ).append( Event.crlf );
				}
			}
		}

		return buf.toString();
	}
	
	/**
	 * Debugging aid to dump relevant overrides for a particular date.
	 * @param date
	 */
	public void dumpEntry( final Date date) {
		// Returns at once unless FINEST logging is on, so nothing is built otherwise.
		if ( !XLog.isLoggable(Level.FINEST) )
			return;
		
		final StringBuffer output = new StringBuffer(300);
		if ( date == null ) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "UnprocessedDates", "dumpEntry", 183, 0,
						"Date is null, should not occur.");
			return;
		}
	
		output.append("UnprocessedDates for ").append(date.toString());
		// The length after the header is kept so that a log line is written only when some
		// override was appended.
		int initalLength = output.length(); 
		if (null != allInstancesOverrideTransparency) {
			output.append(" allInstancesOverrideTransparency: ").append(allInstancesOverrideTransparency);
		} else { 
			// A per-date transparency is shown only when no all-instances override exists,
			// matching the lookup order of getTransparency.
			synchronized ( transparencyMap ){
				if ( transparencyMap.containsKey(date) )
					output.append(" transparency: ").append( transparencyMap.get( date ) );
			}
		}
		
		if (null != allInstancesOverrideStatus) {
			output.append("; allInstancesOverrideStatus: ").append(allInstancesOverrideStatus);
		} else { 
			synchronized ( statusMap ){
				if ( statusMap.containsKey(date) )
					output.append(";  event status: ").append( statusMap.get( date ) );
			}
		}
		
		if ( output.length() > initalLength)
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "UnprocessedDates", "dumpEntry", 219, 0,
						output.toString());
		
	}
}
