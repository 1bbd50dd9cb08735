/*
 * Server subclass that plugs in a RAM-backed session manager and TSSSession instances. It hooks
 * saving and ending so that TSSSession's own work runs before the base class's handling.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncServerBase;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncSessionMgrBase;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncSessionMgrRam;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncSessionSyncMLCommonBase;

class TSSServer extends SyncServerBase {
   
    TSSServer() throws SyncException{}
    
	protected SyncSessionMgrBase getSessionMgr()
    {
        // Each call returns a new manager instance.
        return new SyncSessionMgrRam();
    }
    
	protected SyncSessionSyncMLCommonBase newSession()
    {
        return new TSSSession();
    }

    /**
     * The cast assumes the session was created by newSession; any other type throws
     * ClassCastException.
     */
    public void saveSession(SyncSessionCommon session)
        throws SyncException
    {
        ((TSSSession)session).saveSession();
        // Runs only if the TSSSession step did not throw, so a SyncException there skips the base
        // save.
        super.saveSession(session);
    }

    public void endSession(SyncSessionCommon session, boolean abortedByClient)
        throws SyncException
    {
        ((TSSSession)session).endSession(abortedByClient);
        super.endSession(session, abortedByClient);
    }
}
