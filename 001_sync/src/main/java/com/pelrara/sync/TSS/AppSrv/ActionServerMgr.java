package com.pelrara.sync.TSS.AppSrv;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionException;
import com.pelrara.sync.TSS.Action.ActionMgr;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionView;
import com.pelrara.sync.db.ITransactionListener;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SessionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class extends ActionMgr, and is meant to be the base class for all managers who are
 * collecting actions to send to the device.
 */
public abstract class ActionServerMgr extends ActionMgr implements ITransactionListener
{
	// set this to true when you are retrying a failed sync
	private boolean m_ignoreExceptionsForRetry;
	// we use m_batchExceptions to specify that we want to group all consecutive
	// exceptions into a batch
	private boolean m_batchExceptions;
	// the batch
	private ActionException m_batchedException;

	// set to true by add(ActionView, int) when a positive buffer size is given,
	// reset to false by add(ActionObject)
	private boolean m_dropIfBufferSizeOverflows;

	/**
	 * Null means no listener is registered; the first addAfterCommit registers one and the
	 * transaction end clears it again.
	 */
	private List<ActionObject> actionsToAddAfterCommit;
	
	public void addAfterCommit(ActionObject ao) throws PersistenceException {
		if (actionsToAddAfterCommit == null) {
			actionsToAddAfterCommit = new ArrayList<ActionObject>();
			// Registers once per pending list, so a run of adds inside one transaction does not
			// register the listener twice.
			TransactionManager.addTransactionListener(this);
		}
		actionsToAddAfterCommit.add(ao);
	}

	public final void addAfterCommit(ActionView view) throws PersistenceException {
		addAfterCommit(view.getActionObject());
	}
	
	@Override
	public void onTransactionEnd(boolean success) {
		if (success) {
			// Actions queued in a failed transaction are dropped; in either case the list is reset
			// so the next transaction starts empty.
			for (int i = 0; i < actionsToAddAfterCommit.size(); i++) {
				add(actionsToAddAfterCommit.get(i));
			}
		}
		actionsToAddAfterCommit = null;
	}

	@Override
	public void add(ActionObject ao)
	{
		// A plain add clears the overflow flag set by the buffered add, so only an unbroken run of
		// buffered adds keeps it set.
		m_dropIfBufferSizeOverflows = false;
		addForBatch(ao);
	}

	/**
	 * Adds the action and, if a positive buffer size is given, sets the flag
	 * saying don't exceed the current buffer size.
	 *  
	 * @param ao
	 *    The actionObject to add.
	 * @param bufferSize
	 *    The result of calling SpecificFieldCache.get().next().getInitBufferSize()
	 * @throws IOException
	 */
	public void add(ActionView ao, int bufferSize)
		throws IOException
	{
		// Once set, the flag stays set for later calls, even when the buffer size is zero or
		// negative.
		if (! m_dropIfBufferSizeOverflows)
		{
			if (bufferSize > 0)
				m_dropIfBufferSizeOverflows = true;
		}
		addForBatch(ao.getActionObject());
	}

	@Override
	abstract public int sendAction(ActionObject ao);

	public void addToActionResponseList(ActionObject[] ao, String[] ack)
	{
		SessionInfo session = this.getSession();
		// ack is indexed in step with ao, so it must be at least as long as ao.
		for (int i = 0; i < ao.length; i++) {
			session.addResponseListItem(ao[i].getDeviceRecordID(),
					ao[i].getInfoType(), ao[i].getFolder(), ack[i]);
		}
	}

	/**
	 * This is a replacement for add(ActionObject).
	 * If m_batchExceptions==true, then add(exceptiondata) -> batchedexception,
	 * but add(some other actionobject) first flushes any batched exception
	 * and then adds the action.
	 * @param ao
	 *   The actionobject to add.
	 */
	private synchronized void addForBatch(ActionObject ao)
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.AppSrv", "ActionServerMgr", "addForBatch", 164, 0, ao);
		}
		// VERY IMPORTANT that all code that calls add() should do the
		// appropriate querying of m_ignoreExceptionsForRetry BEFORE
		// doing heavy computations to find out what ao should be.
		// This routine is only meant to be a catch-all in case we
		// missed other code paths in the calling code.
		// -50 is the exception data action type
		if (ao.getActionType() != ActionConstants.ACTION_EXCEPTION)
		{
			// Flushes the pending batch first so the exceptions reach the device ahead of the
			// action that came after them.
			if (m_batchedException != null)
			{
				super.add(m_batchedException);
				m_batchedException = null;
			}
			super.add(ao);
			return;
		}

		// Assert: ao is an exception object, so do the exception handling
		if (m_ignoreExceptionsForRetry)
		{
			// no-op
			return;
		}

		// With batching off, each exception is passed on by itself; retry suppression above takes
		// priority over both paths.
		if (! m_batchExceptions)
		{
			// add the exception in the ordinary manner
			super.add(ao);
			return;
		}
		
		
		// Assert: we are going to batch the exceptions, so add ao to the batched exception
		if (m_batchedException == null)
		{
			// The first exception starts the batch and later ones are appended to it until a
			// non-exception action or batchExceptions flushes it.
			m_batchedException = new ActionException(ao);
		}
		else
		{
			m_batchedException.addException(new ActionException(ao));
		}
	}

	/**
	 * Call this method to notify this object that we are in a retry,
	 * and we will probably encounter errors again, so exceptions are dropped.
	 * @param ignore
	 *   Boolean value saying whether to ignore exceptions. If you are processing 
	 *   retry data, then set this to true. Otherwise, set it to false.
	 */
	public void ignoreExceptionsForRetry(boolean ignore)
	{
		m_ignoreExceptionsForRetry = ignore;
	}

	/**
	 * This method lets you change add's behavior.  If batch is true,
	 * then consecutive exceptions are grouped into one batched exception
	 * instead of being sent one by one. Any pending batch is flushed first.
	 * 
	 * @param batch
	 *   Boolean value saying whether to batch exceptions. 
	 */
	public void batchExceptions(boolean batch)
	{
		// The pending batch is flushed before the mode changes, so no exceptions are lost when
		// batching is turned off.
		if (m_batchExceptions && m_batchedException != null)
		{
			super.add(m_batchedException.getActionObject());
			m_batchedException = null;
		}
		m_batchExceptions = batch;
	}


}
