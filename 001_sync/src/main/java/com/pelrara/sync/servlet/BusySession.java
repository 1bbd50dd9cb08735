package com.pelrara.sync.servlet;

import com.pelrara.sync.logging.XLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class is the base class for a busy session
 */
@SuppressWarnings( "nls" )
public abstract class BusySession {

	/** key to store a BusySession object in the ThreadLocal storage */
	public static final Object THREAD_DATA_KEY = "BUSY";

	/** the # of times we've successfully sent signal busy */
	protected int busyCount = 0;
	/** do we know if it's a slow sync */
	protected boolean slowSync = true;
	/** a timestamp, when to send signalBusy */
	protected long timeout = 0;
	/** is this busy session still in progress */
	protected boolean isActive = true;

	/** java Date instance we use in getTimeString() */	
	private final Date date = new Date();
	/** date format we use in getTimeString() */	
	private static final String format = "MM/dd HH:mm:ss.SSS";
	/** SimpleDateFormat instance we use in getTimeString() */	
	private SimpleDateFormat sdfDate = null;

	/** serializable version of request */
	public NTSServletRequestSerializable sReq = null;
	/** serializable version of response */
	public NTSServletResponseSerializable sRes = null;
	
	/**
	 * Keeps its own clone of the response and marks only the clone as a busy response, so the
	 * caller's object is never flagged. Later changes the caller makes are not seen here unless
	 * update is called.
	 */
	protected BusySession( NTSServletRequestSerializable _sReq,
			               NTSServletResponseSerializable _sRes,
			               boolean slowSyncReq )
	{
		slowSync = slowSyncReq;
		sReq = _sReq;
		try
		{
			sRes = _sRes.clone();
			sRes.busyResponse = true;
		}
		catch (CloneNotSupportedException e)
		{
			// If cloning fails, the caller's response is shared as-is and busyResponse is not set
			// on it.
			if ( XLog.isLoggable( XLog.SEVERE ) )
			{
				XLog.zIMPLerror(
						"com.pelrara.sync.servlet", "BusySession",
						"<init>", 53, 0,
						"Failed to clone sRes, so sRes will be used as-is",
						e );
			}
			sRes = _sRes;
		}
		// A null argument is only logged here; construction still completes with the null field.
		if ( null == sReq && XLog.isLoggable( XLog.SEVERE ) )
		{
			XLog.zIMPLerror(
					"com.pelrara.sync.servlet", "BusySession",
					"<init>", 59, 0,
					"sReq is null and never should be at this point",
					new Exception( "check the caller who passed in null" ));
		}
		if ( null == sRes && XLog.isLoggable( XLog.SEVERE ) )
		{
			XLog.zIMPLerror(
					"com.pelrara.sync.servlet", "BusySession",
					"<init>", 64, 0,
					"sRes is null and never should be at this point",
					new Exception( "check the caller who passed in null" ));
		}
	}

	/**
	 * increment busy count 
	 */
	protected void incBusyCount() {
		busyCount++;
	}

	/**
	 * Method: Getter
	 * 
	 * @return the busyCount
	 */
	public int getBusyCount() {
		return busyCount;
	}

	/**
	 * Method: Getter
	 * 
	 * @return the timeout
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Method: Setter
	 * 
	 * @param _timeout the timeout to set in milliseconds
	 */
	public void setTimeout(long _timeout) {
		this.timeout = _timeout;
	}

	/**
	 * Set the isActive flag to check if this busy session is still active and needs more busy responses
	 * 
	 * @param _isActive the isActive to set
	 */
	protected void setActive(boolean _isActive) {
		this.isActive = _isActive;
	}
	
	/**
	 * update the serializable response (we'll be sending it often while waiting for the work to be complete)
	 * 
	 * @param resp the NTSServletResponseSerializable, a clone of which we should save
	 */
	public void update( NTSServletResponseSerializable resp )
	{
		try
		{
			// Clones and marks a fresh copy before replacing sRes, so sRes is always either the
			// old value or a fully marked new one.
			NTSServletResponseSerializable tmp = resp.clone();
			tmp.busyResponse = true;
			sRes = tmp;
		}
		catch ( CloneNotSupportedException e )
		{
			// On clone failure, the previous sRes is kept unchanged.
			if ( XLog.isLoggable( XLog.SEVERE ) )
			{
				XLog.zIMPLerror(
						"com.pelrara.sync.servlet", "BusySession",
						"update", 111, 0, e );
			}
		}
	}
	
	/**
	 * called if the work isn't done so the client doesn't time out
	 */
	public abstract void signalBusy();
	
	/**
	 * converts time millis to a string
	 * 
	 * @param time current time millis
	 * @return time string
	 */
	protected String getTimeString( long time )
	{
		// Locking on the per-instance Date serializes use of both the shared Date and the
		// SimpleDateFormat, neither of which may be used by two threads at once. The formatter is
		// created lazily on first use.
		synchronized ( date )
		{
			if ( null == sdfDate )
			{
				// Locale.ENGLISH keeps the output the same whatever the server's default locale
				// is. The pattern gives text such as "03/07 14:05:09.123".
				sdfDate = new SimpleDateFormat( format, Locale.ENGLISH );
			}
			date.setTime( time );
			return sdfDate.format( date );
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder( 256 );
		// Reads sRes directly, so this requires sRes to be non-null.
		sb.append( "BusySession: sRes.operationKey=" ).append( sRes.operationKey );
		sb.append( ", busyCount=" ).append( busyCount );
		// Optional fields are appended only when they carry information: slowSync when true,
		// timeout when positive, and strings when non-empty.
		if ( slowSync ) sb.append( ", slowSync=" ).append( slowSync );
		if ( 0 < timeout ) sb.append( ", timeout=" ).append( timeout );
		if ( null != sRes.app && !sRes.app.isEmpty() ) sb.append( ", sRes.app=" ).append( sRes.app );
		if ( null != sRes.collectionId && !sRes.collectionId.isEmpty() ) sb.append( ", sRes.collectionId=" ).append( sRes.collectionId );
		if ( null != sRes.syncKey && !sRes.syncKey.isEmpty() ) sb.append( ", sRes.syncKey=" ).append( sRes.syncKey );
		// Shows the age of the response in milliseconds, from the current time minus sRes.time,
		// followed by its absolute time from getTimeString.
		sb.append( ", sRes.time=" ).append( System.currentTimeMillis() - sRes.time ).append( "ms ago at " ).append( getTimeString( sRes.time ));
		return sb.toString();
	}

}
