package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

/**
 * Defines the action object for a sync alert.
 */
public final class ActionAlertSync extends ActionView
{
	private static final long serialVersionUID = 1110132893871537348L;

	/**
	 * Settings are stored as key/value pairs: the key in the first list, its value at the same
	 * position in the second list, found by getSearchValue.
	 */
	final private static String TIMEOUT = "!timeout";
	
	/** Sync definition: sync server to client to server. */
	public final static int SYNC_BOTH_WAYS = 0;
	/** Sync definition: sync server to client. */
	public final static int SYNC_SERVER_TO_CLIENT = 1;
	/** Sync definition: sync client to server. */
	public final static int SYNC_CLIENT_TO_SERVER = 2;

	/** Sync type definition: refresh sync. */
	public final static int SYNC_REFRESH = 0;
	/** Sync type definition: fast sync. */
	public final static int SYNC_FAST = 1;

	/**
	 * ctor for a TSS Folder Alert object.
	 * @param folder The folder for the alert
	 */
	public ActionAlertSync( final String folder, final String infoTypeID, final int timeout )
	{
		super(ActionConstants.ACTION_ALERT_SYNC, new DeviceRecordID(), TSSDate.TSSDATE0, folder, infoTypeID );

		// Timeout is always the first pair, so it is set even when the caller passes 0.
		setTimeout( timeout );
	}
    
    /** Constructor from an ActionObject (like one extracted from an ActionStream)  */
    public ActionAlertSync(ActionObject ao) {
        super(ao); 
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_ALERT_SYNC);
    }

	/**
	 * Sets the timeout.
	 */
	private void setTimeout( final int timeout )
	{
		addFirstElement( TIMEOUT );
		addSecondElement( timeout );
	}
	
	/**
	 * Sets the sync direction.
	 */
	public void setSyncDirection( final int syncDirection )
	{
		// Calling a setter twice adds a second pair; the getter reads whichever index
		// getSearchValue finds.
		addFirstElement( "!sync_direction" );
		addSecondElement( syncDirection );
	}
	
	/**
	 * Sets refresh or fast sync.
	 */
	public void setSyncType( final boolean isRefreshSync )
	{
		addFirstElement( "!sync_type" );
		addSecondElement( isRefreshSync );
	}
	
	/**
	 * Sets the slow sync or resume indicator.
	 */
	public void setSlowSyncOrResume( final boolean isSlowSyncOrResume )
	{
		addFirstElement( "!sync_slowOrResume" );
		addSecondElement( isSlowSyncOrResume );
	}

	
	/**
	 * Gets the timeout.
	 */
	public int getTimeout()
	{
		// A missing timeout reads as 0, a missing direction as -1, and missing booleans as false.
		final int timeoutIndex = getSearchValue( TIMEOUT );
		if ( timeoutIndex < 0 )
		{
			return 0;
		}
		else
		{
			return secondIntAt( timeoutIndex );
		}
	}
	
	/**
	 * Gets the sync direction, or -1 if none is set.
	 */
	public int getSyncDirection()
	{
		final int syncDirIndex = getSearchValue( "!sync_direction" );
		if ( syncDirIndex < 0 )
		{
			return -1;
		}
		else
		{
			return secondIntAt( syncDirIndex );
		}
	}
	
	/**
	 * Gets the refresh or fast sync indicator.
	 */
	public boolean isRefresh()
	{
		final int syncDirIndex = getSearchValue( "!sync_type" );
		if ( syncDirIndex < 0 )
		{
			return false;
		}
		else
		{
			return secondBooleanAt( syncDirIndex );
		}
	}
	
	/**
	 * Gets the slow sync or resume indicator.
	 */
	public boolean isSlowSyncOrResume()
	{
		final int syncDirIndex = getSearchValue( "!sync_slowOrResume" );
		if ( syncDirIndex < 0 )
		{
			return false;
		}
		else
		{
			return secondBooleanAt( syncDirIndex );
		}
	}
}
