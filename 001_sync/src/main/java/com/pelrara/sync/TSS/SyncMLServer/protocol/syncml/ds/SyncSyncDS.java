package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncAuth;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncCmdCommon;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;

/**
 * Per-database state of one sync exchange; the base classes below track the alert, sync, final and
 * anchor flags as one-way latches for each sync.
 */
public interface SyncSyncDS extends SyncCmdCommon
{
  // methods for alert command received and sent
  public SyncStatus receiveAlert(String code, SyncItem item, SyncAuth cred) throws SyncException;
  public String alertCode() throws SyncException;
  public SyncItem alertItem() throws SyncException;
  public SyncAuth alertCred() throws SyncException;     // null if no response credential
  public boolean alertSent() throws SyncException;
  /**
   * The alert counts as sent once msgID is non-null, so passing null here clears that state in the
   * base class.
   */
  public void setAlertSent(String msgID, String cmdID) throws SyncException;
  /**
   * Both URIs must match exactly and must be non-null, because equals is called on the arguments.
   */
  public boolean urisMatch(String serverURI, String clientURI) throws SyncException;
  public String getServerURI() throws SyncException;
  public String getClientURI() throws SyncException;
  
  // return items to then use if client responds back saying it is ready to receive more data
  public SyncItem[] getIncompleteLargeObjectAlertItems() throws SyncException;
  
  /**
   * A size of 0 means no limit has been set.
   */
  public void setMaxObjSize(int size) throws SyncException;

  // after the alert command has been exchanged with the client
  public boolean readyToReceive() throws SyncException;
  public SyncStatus startReceive() throws SyncException;
  public void receiveAdd(SyncItem[] items) throws SyncException;
  public void receiveReplace(SyncItem[] items) throws SyncException;
  public void receiveDelete(SyncItem[] items, boolean sftdel, boolean archive) throws SyncException;
  public void receiveCopy(SyncItem[] items) throws SyncException;
  public void receiveMove(SyncItem[] items) throws SyncException;
  public void receiveMoveReplace(SyncItem[] items) throws SyncException;
  public void endReceiveItems() throws SyncException;
  
  // after the items have been received
  public SyncStatus[] getAddStatuses(SyncItem[] items) throws SyncException;
  public SyncStatus[] getReplaceStatuses(SyncItem[] items) throws SyncException;
  public SyncStatus[] getDeleteStatuses(SyncItem[] items, boolean sftdel, boolean archive) throws SyncException;
  public SyncStatus[] getCopyStatuses(SyncItem[] items) throws SyncException;
  public SyncStatus[] getMoveStatuses(SyncItem[] items) throws SyncException;
  public void endReceive() throws SyncException;

  /**
   * True once the client's final Sync has arrived and ours has not gone out yet.
   */
  public boolean readyToSend() throws SyncException; // was final received and final has not been sent

  public void startSend() throws SyncException;
  
  public SyncAuth sendCred() throws SyncException;

  // used before preparing to iterate through the changes
  public int getNumberOfChanges() throws SyncException;
  
  /**
   * Advances the cursor used by all the sendCurrent methods; false means no record is left.
   */
  public boolean sendIterateToNextRecord(int estimatedRemainingMsgSize, int maxCount) throws SyncException;
  public boolean sendCurrentIsAdd() throws SyncException;
  public boolean sendCurrentIsReplace() throws SyncException;
  public boolean sendCurrentIsSftDel() throws SyncException;
  public SyncAuth sendCurrentCred() throws SyncException;
  public boolean sendCurrentIsMove() throws SyncException;
  public String sendCurrentMimeType() throws SyncException;
  public SyncItem[] sendCurrentItems() throws SyncException;
  /**
   * Records the message and command IDs so a later Status can be matched to this change.
   */
  public void sendCurrentSent(String msgID, String cmdID) throws SyncException;
  public void endSend(String msgID, String cmdID) throws SyncException;
  
  public boolean sendHasMore() throws SyncException;
  
  // methods for status command received and sent
  public SyncStatus receiveStatus(SyncStatus status) throws SyncException;
  public boolean expectingStatus(String msgID, String cmdID) throws SyncException;
  public boolean expectingSyncStatus() throws SyncException;
  
  // methods for sync command received and sent
  public boolean syncReceived() throws SyncException;
  public boolean syncFinalReceived() throws SyncException;
  public void setSyncReceived() throws SyncException;
  public void setSyncFinalReceived() throws SyncException;
  public boolean syncSent() throws SyncException;
  public boolean syncFinalSent() throws SyncException;
  public void setSyncSent() throws SyncException;
  public void setSyncFinalSent() throws SyncException;

  // methods for sync anchors
  public boolean anchorsSaved() throws SyncException;
  public void setAnchorsSaved() throws SyncException;
  
  public void saveAnchors() throws SyncException;

  // clean up for this sync
  public void endSync() throws SyncException;

  // useful info after synchronization is complete
  public String getDB();
  public boolean doneRetrieval();
  public boolean isSlowSyncing();
}
