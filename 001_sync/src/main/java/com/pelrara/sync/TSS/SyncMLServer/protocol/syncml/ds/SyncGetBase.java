package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncAuth;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * This class provides a base for <code>SyncGet</code> commands.  The actual
 * get command is left unimplemented.
 */
public abstract class SyncGetBase implements SyncGet, Serializable {

    private static final long serialVersionUID = 1967152760878491735L;

    private boolean expectingStatus;

    private boolean expectingResults;

    public boolean noResp() throws SyncException {
        return false;
    }

    public boolean noResults() throws SyncException {
        return false;
    }

    public String lang() throws SyncException {
        return null;
    }

    public SyncAuth cred() throws SyncException {
        return null;
    }

    public void cmdSent(String msgID, String cmdID) throws SyncException {
        // The expectation flags are set only when the command is actually sent, and from the
        // overridable noResp() and noResults(), so a subclass that suppresses the response or the
        // results expects nothing.
        expectingStatus = !noResp();
        expectingResults = !noResults();
    }

    public boolean shrinkCmd(String msgID, String cmdID, Element cmd,
        int neededSavings) throws SyncException {
        return false;
    }

    public boolean expectingStatus(String msgID, String cmdID)
        throws SyncException {
        return expectingStatus;
    }

    public boolean expectingResults(String msgID, String cmdID)
        throws SyncException {
        return expectingResults;
    }

    public SyncStatus receiveStatus(SyncStatus status) throws SyncException {
        expectingStatus = false;
        // A non-2xx status means the Get will not be answered, so it stops waiting for results as
        // well.
        if (!status.isSuccess()) {
            expectingResults = false;
        }
        // Returning null means no status is sent back in reply to this status.
        return null;
    }

    /**
     * Indicate that the last results have been received.  This sets
     * expectingResults to false so that no further results are expected for
     * this get.
     */
    protected void receivedAllResults() {
        this.expectingResults = false;
    }
}
