package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.Assertion;

/**
 * Maps the action for the response to an alert sync.
 */
public final class ActionAlertSyncResponse extends ActionView {
	
	private static final long serialVersionUID = 5055494316135918235L;
	
	/**
	 * Stored as a key/value pair like the ActionAlertSync settings.
	 */
	final private static String FINISHED = "!finished";
		
	/**
	 * ctor
	 */
	public ActionAlertSyncResponse( final boolean finished ) {
		super( ActionConstants.ACTION_ALERT_SYNC_RESPONSE );
		
		setFinished( finished );
	}
	
	/** Constructor from an ActionObject (like one extracted from an ActionStream)  */
	public ActionAlertSyncResponse(ActionObject ao) {
		super( ao );
		
		Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_ALERT_SYNC_RESPONSE);
	}
	
	/**
	 * Sets the finished flag.
	 */
	private void setFinished( final boolean finished )
	{
		addFirstElement( FINISHED );
		addSecondElement( finished );
	}

	/**
	 * Gets the finished flag.
	 */
	public boolean isFinished()
	{
		final int finishedIndex = getSearchValue( FINISHED );
		if ( finishedIndex < 0 )
		{
			// An action without the flag, such as one read from a stream that omitted it, counts
			// as finished.
			return true;
		}
		else
		{
			return secondBooleanAt( finishedIndex );
		}
	}
}
