package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncAuth;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;

/**
 * This interface represents a session of synchronization in SyncML DS.  It
 * provides methods to manage the synchronizations of the session, to query
 * the client's capabilities, to supply server commands, and to receive
 * commands from the client.
 */
public interface SyncSessionDS extends SyncSessionCommon {

    /**
     * Returns true if the client supports the &lt;NumberOfChanges&gt; element
     * in alerts.
     * @return true if the client supports the &lt;NumberOfChanges&gt; element
     * in alerts
     * @throws SyncException for implementation-specific problems
     */
    public boolean clientSupportsNumberOfChanges() throws SyncException;

    /**
     * Get the list of outstanding gets that should be sent by the server in
     * this session.
     * @return an array of Get commands, normally null
     * @throws SyncException for implementation-specific problems
     */
    public SyncGet[] getServerGets() throws SyncException;

    /**
     * Indicates that a synchronization has been alerted, and creates an object
     * to represent it in this session.
     * @return an object to indicate the synchronization
     * @throws SyncException for implementation-specific problems
     */
    public SyncSyncDS alertSync() throws SyncException;

    /**
     * Removes the given synchronization from the synchronizations to be
     * performed in this session.
     * @param sync the <code>SyncSyncDS</code> to remove
     * @throws SyncException for implementation-specific problems
     */
    public void removeSync(SyncSyncDS sync) throws SyncException;

    /**
     * Return a list of all outstanding synchronizations to perform in this
     * session.
     * @return a list of {@link SyncSyncDS} objects
     * @throws SyncException for implementation-specific problems
     */
    public SyncSyncDS[] getSyncs() throws SyncException;

    /**
     * Indicate that a DevInf Item has been received from the client.
     * @param item the item being received
     * @param type the type of data being received
     * @throws SyncException for implementation-specific problems
     */
    public void prereceiveDevInfItem(SyncItem item, String type)
            throws SyncException;

    /**
     * Receive a list of display alert strings to display to the user.
     * Implementors may choose to ignore these if the synchronization is
     * automated.
     * @param items a list of <code>SyncItems</code> representing the Alert to
     * be displayed
     * @return a <code>SyncStatus</code> indicating whether the display was
     * successful; this may be null to omit the status
     * @throws SyncException for error in handling this data
     */
    public SyncStatus receiveDisplayAlert(SyncItem[] items)
            throws SyncException;

    /**
     * Receive a list of "put" data from the client.
     * @param lang the language in which the Put was sent
     * @param cred the credentials accompanying the put
     * @param mimeType the mime type of the data
     * @param items the list of items being received
     * @return a list of <code>SyncStatuses</code> indicating the status of
     * these items; these may be null to omit the status
     * @throws SyncException for error in handling this data
     */
    public SyncStatus[] receivePut(String lang, SyncAuth cred,
            String mimeType, SyncItem[] items) throws SyncException;

    /**
     * Receive a Get command from the client.
     * @param msgID the message that contained this Get command
     * @param cmdID the command ID of this Get command
     * @param noResults indicates whether this Get indicates that no Results
     * should be sent.
     * @param lang the language in which the Get was sent
     * @param cred the credentials accompanying the Get
     * @param mimeType the mime type of the requested results
     * @param items the list of items being received
     * @return a list of <code>SyncStatuses</code> indicating the status of
     * this Get; these may be null to omit the status
     * @throws SyncException for error in handling this data
     */
    public SyncStatus[] receiveGet(String msgID, String cmdID,
            boolean noResults, String lang, SyncAuth cred, String mimeType,
            SyncItem[] items) throws SyncException;

    /**
     * Indicate that a list of items is being deleted.
     * @param archive whether this is an archiving delete
     * @param sftdel whether this is a soft delete
     * @param cred the credentials accompanying the delete
     * @param items the list of items being deleted
     * @return a list of <code>SyncStatuses</code> indicating the status of
     * these deletes; these may be null to omit the status
     * @throws SyncException for error in handling this data
     */
    public SyncStatus[] receiveDelete(boolean archive, boolean sftdel,
            SyncAuth cred, SyncItem[] items) throws SyncException;

    /**
     * Indicate that a list of items is being copied.
     * @param cred the credentials accompanying the copy
     * @param items the list of items being copied
     * @return a list of <code>SyncStatuses</code> indicating the status of
     * these copies; these may be null to omit the status
     * @throws SyncException for error in handling this data
     */
    public SyncStatus[] receiveCopy(SyncAuth cred, SyncItem[] items)
            throws SyncException;

    /**
     * Indicate that a list of items is being moved.
     * @param cred the credentials accompanying the move
     * @param items the list of items being moved
     * @return a list of <code>SyncStatuses</code> indicating the status of
     * these moves; these may be null to omit the status
     * @throws SyncException for error in handling this data
     */
    public SyncStatus[] receiveMove(SyncAuth cred, SyncItem[] items)
            throws SyncException;

    /**
     * Indicate that a list of items is being executed.
     * @param cred the credentials accompanying the exec
     * @param items the list of items being executed
     * @return a list of <code>SyncStatuses</code> indicating the status of
     * these executions; these may be null to omit the status
     * @throws SyncException for error in handling this data
     */
    public SyncStatus[] receiveExec(SyncAuth cred, SyncItem[] items)
            throws SyncException;

    /**
     * Get the list of results that the server has to send.
     * @return a list of {@link SyncResults} objects, normally null
     * @throws SyncException for implementation-specific problems
     */
    public SyncResults[] getServerResults() throws SyncException;

}
