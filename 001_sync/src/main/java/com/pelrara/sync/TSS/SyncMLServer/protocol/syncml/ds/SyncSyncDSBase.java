/*
 * Holds per-database sync state shared by server-side SyncML data-sync implementations and
 * supplies default answers for the SyncSyncDS interface. Progress is kept as boolean flags that
 * start false and that the public setters only turn true, while the alert's message and command
 * IDs record when an alert went out. Incoming statuses are routed by command name to three
 * abstract handlers that subclasses implement. Incomplete large-object alert items are collected
 * lazily in a transient list, so that list is not serialized with the other state.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncAuth;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class SyncSyncDSBase implements SyncSyncDS, Serializable {
  private static final long serialVersionUID = 2511389397550716604L;
  
  /**
   * Once a public setter has turned one of these flags true, nothing here turns it back, except
   * syncSent through the protected setSyncSent(boolean).
   */
  private boolean syncReceived = false;
  private boolean syncFinalReceived = false;
  private boolean syncSent = false;
  private boolean syncFinalSent = false;
  private boolean anchorsSaved = false;
  
  /**
   * alertSent() looks only at the message ID, so an alert counts as sent exactly when
   * alertSentMsgID is non-null.
   */
  protected String alertSentMsgID = null;
  protected String alertSentCmdID = null;

  protected int maxObjSize = 0; // 0 means not set

  // large object alert items that are not yet complete
  private transient List<SyncItem> incompleteLargeObjectAlertItems = null;
  
  public SyncAuth alertCred() throws SyncException {
    // for now, just do without credentials
    return null;
  }

  public boolean alertSent() throws SyncException {
    return alertSentMsgID != null;
  }

  public void setAlertSent(String msgID, String cmdID) throws SyncException {
    alertSentMsgID = msgID;
    alertSentCmdID = cmdID;
  }

  /**
   * Both arguments must be non-null, since equals is called on them, and the server and client
   * URIs must both match.
   */
  public boolean urisMatch(String serverURI, String clientURI) throws SyncException {
    return serverURI.equals(getServerURI()) && clientURI.equals(getClientURI());
  }

  /**
   * return items to then use if client responds back saying it is ready to receive more data
   * 
   * @return the incomplete large object alert items, or null if there are none
   * @throws SyncException
   */
  public SyncItem[] getIncompleteLargeObjectAlertItems() throws SyncException {
    // Null means nothing was added since construction or since deserialization, because the
    // transient list comes back as null.
    if (incompleteLargeObjectAlertItems == null) {
      return null;
    }

    // Each call copies into a new array sized to the list, in add order; two added items give a
    // two-element array.
    SyncItem[] large_items = new SyncItem[incompleteLargeObjectAlertItems.size()];
    return incompleteLargeObjectAlertItems.toArray(large_items);
  }

  protected void addIncompleteLargeObjectAlertItem(final SyncItem incompleteLargeObjectItem) {
    if (incompleteLargeObjectAlertItems == null) {
      incompleteLargeObjectAlertItems = new ArrayList<SyncItem>();
    }
    
    incompleteLargeObjectAlertItems.add(incompleteLargeObjectItem);
  }

  public void setMaxObjSize(int value) throws SyncException {
    maxObjSize = value;
  }
  
  public int getMaxObjSize() {
    return maxObjSize;
  }

  public SyncAuth sendCred() throws SyncException {
    return null;
  }

  // dispatches status by the command it refers to
  public SyncStatus receiveStatus(SyncStatus status) throws SyncException {
    // returns null for commands not handled here
    if ("Alert".equals(status.cmd)) {
      return receiveAlertStatus(status);
    } else if ("Sync".equals(status.cmd)) {
      return receiveSyncStatus(status);
    } else if ("Add".equals(status.cmd) || "Replace".equals(status.cmd) || "Delete".equals(status.cmd) ||
         "Copy".equals(status.cmd) || "Move".equals(status.cmd)) {
      // All five item commands go to the same handler, which receives the status unchanged.
      return receiveSyncCmdStatus(status);
    } else {
      // Names match case-sensitively, so "alert", an unknown command or a null cmd all end here
      // with a null status; equals is called on the constants, so a null cmd does not throw.
      return null;
    }
  }
  
  protected abstract SyncStatus receiveAlertStatus(SyncStatus status) throws SyncException;
  protected abstract SyncStatus receiveSyncStatus(SyncStatus status) throws SyncException;
  protected abstract SyncStatus receiveSyncCmdStatus(SyncStatus status) throws SyncException;
  
  public boolean syncReceived() throws SyncException {
    return syncReceived;
  }
  
  public boolean syncFinalReceived() throws SyncException {
    return syncFinalReceived;
  }
  
  public void setSyncReceived() throws SyncException {
    syncReceived = true;
  }
  
  public void setSyncFinalReceived() throws SyncException {
    syncFinalReceived = true;
  }
  
  public boolean syncSent() throws SyncException {
    return syncSent;
  }

  public boolean syncFinalSent() throws SyncException {
    return syncFinalSent;
  }

  /**
   * Unlike the public setSyncSent(), this lets a subclass clear the flag as well as set it.
   */
  protected void setSyncSent(boolean value) {
    syncSent = value;
  }
  
  public void setSyncSent() throws SyncException {
    syncSent = true;
  }

  public void setSyncFinalSent() throws SyncException {
    syncFinalSent = true;
  }

  public boolean anchorsSaved() throws SyncException {
    return anchorsSaved;
  }
  
  public void setAnchorsSaved() throws SyncException {
    anchorsSaved = true;
  }
  
  /**
   * No Results command is expected here, and receiveResults below throws
   * UnsupportedOperationException, so a subclass that takes Results must override both.
   */
  public boolean expectingResults(String msgID, String cmdID) throws SyncException {
    return false;
  }

  public SyncStatus[] receiveResults(String msgRef, String cmdRef, String mimeType, SyncItem[] items) throws SyncException {
    throw new UnsupportedOperationException();
  }
}
