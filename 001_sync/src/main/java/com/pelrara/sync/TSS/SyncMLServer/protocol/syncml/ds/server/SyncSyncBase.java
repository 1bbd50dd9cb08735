/*
 * Decides when the server side of a sync may receive or send items, from the alert and final flags
 * in SyncSyncDSBase plus two refresh checks that subclasses supply.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncSyncDSBase;

import java.io.Serializable;

public abstract class SyncSyncBase extends SyncSyncDSBase implements SyncSync, Serializable {
  private static final long serialVersionUID = 2391892086783400322L;
 
  protected abstract boolean refreshRequired() throws SyncException;
  
  protected abstract boolean refreshRequiredKnownByClient() throws SyncException;

  /**
   * No alert sent gives false before refreshRequired is called; with the alert sent and a refresh
   * required but unknown to the client, the result is false even if no final has arrived.
   */
  public boolean readyToReceive() throws SyncException {
    if (!alertSent()) {
      return false;
    } else if (refreshRequired() && !refreshRequiredKnownByClient()) {
      // don't receive until the client knows a refresh is required
      return false;
    } else {
      return !syncFinalReceived();
    }
  }
  
  /**
   * True only between receiving the client's final Sync and sending our own final.
   */
  public boolean readyToSend() throws SyncException {
    return syncFinalReceived() && !syncFinalSent();
  }
}
