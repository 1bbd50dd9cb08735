/*
 * Gives a Results command its default behaviour: after sending, it waits for one status and never
 * for results, and it rejects any incoming results. Receiving a status clears that wait.
 * normalizeMsgID rewrites the pending outgoing message ID of the attached chunk queue, if there is
 * one.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.tss.ChunkedItemQueue;
import com.pelrara.sync.logging.XLog;

import java.io.Serializable;

/**
 * This class provides a base for <code>SyncResults</code> commands.  The actual
 * Results command is left unimplemented.
 */
public abstract class SyncResultsBase implements SyncResults, Serializable {

    private static final long serialVersionUID = 6108271016260438356L;

    /**
     * Starts true, so expectingStatus reports true for any message or command ID until the first
     * receiveStatus call.
     */
    private boolean expectingStatus = true;
    
    protected ChunkedItemQueue chunked = null;
    protected boolean isSmall = false;

    public String getMimeType() throws SyncException {
        return null;
    }

    public boolean expectingStatus(String msgID, String cmdID)
            throws SyncException {
        return expectingStatus;
    }

    public boolean expectingResults(String msgID, String cmdID)
            throws SyncException {
        return false;
    }

    public SyncStatus receiveStatus(SyncStatus status) throws SyncException {
        // The flag is cleared whatever the status code is, so a failure status ends the wait just
        // as a success does.
        expectingStatus = false;
        return null;
    }

    public void normalizeMsgID(String msgID) {
        if (this.chunked != null) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds",
                        "SyncResultsBase", "normalizeMsgID", 68, 0,
                        "Normalizing Result:" + this.chunked.outgoingPendingMsgID
                                + " to " + msgID);
            }
            // With no chunk queue the call does nothing; otherwise a pending ID of "3" becomes the
            // given msgID, such as "5".
            this.chunked.outgoingPendingMsgID = msgID;
        }
    }

    public SyncStatus[] receiveResults(String msgRef, String cmdRef,
            String mimeType, SyncItem[] items) throws SyncException {
        // Subclasses that accept incoming results must override this.
        throw new UnsupportedOperationException();
    }

}
