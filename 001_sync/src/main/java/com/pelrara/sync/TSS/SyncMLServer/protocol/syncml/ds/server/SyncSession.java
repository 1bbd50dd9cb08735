/*
 * Server-side session interface that adds to SyncSessionDS a check for whether map commands are
 * still pending.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncSessionDS;

public interface SyncSession extends SyncSessionDS
{
  // methods for mapping
  public boolean expectingPendingMaps() throws SyncException;
}
