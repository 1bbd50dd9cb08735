package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncCmdCommon;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;

/**
 * This interface declares a Results command in SyncML DS.  A Results command
 * answers a Get command and returns the actual results for the Get.  There may
 * be multiple Results commands for a single Get.
 */
public interface SyncResults extends SyncCmdCommon {

    /**
     * Get the message reference of the command these results answer.  This
     * is an optional parameter for a SyncML Results command.
     * @return the referenced message ID.
     * @throws SyncException for protocol- or implementation-specific errors
     */
    public String getMsgRef() throws SyncException;

    /**
     * Get the command reference of the command these results answer.  This
     * is a parameter for a SyncML Results command.
     * @return the referenced command ID.
     * @throws SyncException for protocol- or implementation-specific errors
     */
    public String getCmdRef() throws SyncException;

    /**
     * Get the MIME type of this Results command.  This may be null.
     * @return the MIME type with which this command is being sent.
     * @throws SyncException for protocol- or implementation-specific errors
     */
    public String getMimeType() throws SyncException;

    /**
     * Get the target reference with which this Results is being sent.  This
     * is an optional parameter for a SyncML Results command.  The data store
     * may choose to leave it null.
     * @return the target reference in which this command is being sent.
     * @throws SyncException for protocol- or implementation-specific errors
     */
    public String getTargetRef() throws SyncException;

    /**
     * Get the source reference with which this Results is being sent.  This
     * is an optional parameter for a SyncML Results command.  The data store
     * may choose to leave it null.
     * @return the source reference in which this command is being sent.
     * @throws SyncException for protocol- or implementation-specific errors
     */
    public String getSourceRef() throws SyncException;

    /**
     * Get the list of items with which this Results is being sent.
     * @return the list of items in which this command is being sent.
     * @throws SyncException for protocol- or implementation-specific errors
     */
    public SyncItem[] getItems() throws SyncException;

    /**
     * Indicates that this command has been packaged into the given outgoing
     * SyncML message.  The message and command references can then be used
     * with expectingStatus() and shrinkCmd().
     *
     * @param msgID the message reference that contains this command
     * @param cmdID the command reference that contains this command
     * @throws SyncException for protocol-specific problems
     */
    public void cmdSent(String msgID, String cmdID) throws SyncException;

}
