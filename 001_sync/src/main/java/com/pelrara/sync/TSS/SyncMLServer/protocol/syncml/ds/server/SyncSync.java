/*
 * Server-side sync interface that adds to SyncSyncDS the handling of Map command items, returning
 * one status for the whole batch of items.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncSyncDS;

public interface SyncSync extends SyncSyncDS
{
  public SyncStatus receiveMap(SyncItem[] items) throws SyncException;
}
