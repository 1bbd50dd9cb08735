package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncAuth;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncCmdCommon;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;

/**
 * This interface declares a Get command in SyncML DS.  A Get command queries
 * data on the other side of the SyncML connection.  After the Get command is
 * sent, it may be answered by a series of Results objects.
 */
public interface SyncGet extends SyncCmdCommon {

    /**
     * Returns true if this Get command specifies that no status should be
     * sent in response to it.
     * @return true if no status should be sent in response to this command.
     * @throws SyncException for protocol/implementation-specific problems
     */
    public boolean noResp() throws SyncException;

    /**
     * Returns true if this Get should not generate results.
     * @return true if this Get will not generate results
     * @throws SyncException for protocol/implementation-specific problems
     */
    public boolean noResults() throws SyncException;

    /**
     * Returns the language in which to generate the results.
     * @return the language code of the return values, according to RFC 1766
     * @throws SyncException for protocol/implementation-specific problems
     */
    public String lang() throws SyncException;

    /**
     * Returns any credentials for this Get command.  If this Get is not
     * authenticated, this method should return null.
     * @return the credentials for this Get request.
     * @throws SyncException for protocol/implementation-specific problems
     */
    public SyncAuth cred() throws SyncException;

    /**
     * Returns the preferred MIME type for results.
     * @return the MIME type of the format desired for the Results, according
     * to RFC 2045.
     * @throws SyncException for protocol/implementation-specific problems
     */
    public String mimeType() throws SyncException;

    /**
     * Returns a list of items to send with this Get command.  These may be
     * null.
     * @return a list of items to send with this command.
     * @throws SyncException for protocol/implementation-specific problems
     */
    public SyncItem[] items() throws SyncException;

    /**
     * Indicates that this command has been packaged into the given outgoing
     * SyncML message.  The message and command references can then be used
     * with expectingStatus(), expectingResults() and shrinkCmd().
     *
     * @param msgID the message reference that contains this command
     * @param cmdID the command reference that contains this command
     * @throws SyncException for protocol/implementation-specific problems
     */
    public void cmdSent(String msgID, String cmdID) throws SyncException;
}
