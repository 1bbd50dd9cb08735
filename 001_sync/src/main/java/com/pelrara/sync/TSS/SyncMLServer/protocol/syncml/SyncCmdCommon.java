package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import org.w3c.dom.Element;

/**
 * This class defines external interface to classes representing command elements
 * in SyncML messages.
 */
public interface SyncCmdCommon
{
	public boolean expectingStatus(String msgID, String cmdID) throws SyncException;
	public boolean expectingResults(String msgID, String cmdID)
		throws SyncException;
	public SyncStatus receiveStatus(SyncStatus sStat)
		throws SyncException;
	public SyncStatus[] receiveResults(String msgRef, String cmdRef,
		String mimeType, SyncItem[] items)
			throws SyncException;
	/**
	 * Returns whether the command's element was reduced by reduceBy. The unit is up to the
	 * implementing class.
	 */
	public boolean shrinkCmd(String msgID, String cmdID,
		Element elem, int reduceBy) throws SyncException;
	public boolean removeFromResponse(String msgID, String cmdID)
		throws SyncException;

	/**
	 * Resets flag(s) inside of a command object signaling that a chunked data
	 * transfer may need to be resent due to an interruption.
	 * @return success
	 */
	public boolean resetChunkForRetry() throws SyncException;
}
