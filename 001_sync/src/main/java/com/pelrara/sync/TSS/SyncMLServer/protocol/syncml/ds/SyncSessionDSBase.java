package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds;

import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncAuth;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncSessionSyncMLCommonBase;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class provides a base for <code>SyncSessionDS</code> classes.  Creating
 * the syncs and supplying the client's DevInf is left to the extending class.
 */
public abstract class SyncSessionDSBase extends SyncSessionSyncMLCommonBase
        implements SyncSessionDS, Serializable {

    private static final long serialVersionUID = 6872257509491662345L;

    /**
     * A list of syncs that this session will be handling.
     */
    private final List<SyncSyncDS> syncs = new ArrayList<SyncSyncDS>();

    /**
     * Returns the client's <code>DevInf</code> as it was received from the
     * client.
     * @return a <code>DevInf</code> XML object, or null if no
     * <code>DevInf</code> was ever given
     */
    protected abstract Element getDevInf();

    /**
     * Set the devInf by parsing it into the cached devInf map.  A null
     * devInf leaves the cached map unchanged.
     * @param devinf the DevInf element to parse
     */
    protected void setDevInf(Element devinf) {
        // A null element is ignored so that any map already parsed is kept.
        if (devinf == null)
            return;
        devInfMap = DevInfDTD.parseDevInf(devinf);
    }

    /**
     * The cached copy of the parsed DevInf from the client.  This may be null.
     */
    private transient Map<String, Object> devInfMap;

    /**
     * Returns a map representing the parsed <code>DevInf</code> received from
     * the client, parsing it on first use.
     * @return the devInf map, as described by {@link DevInfDTD}.  This may be
     * null if there was no devInf XML object received.
     */
    private Map<String, Object> getDevInfMap() {
        // The map is parsed lazily. When getDevInf() returns null the map stays null, and the
        // parse is tried again on every later call.
        if (devInfMap == null) {
            setDevInf(getDevInf());
        }
        return devInfMap;
    }

    public boolean clientSupportsNumberOfChanges() {
        // A SyncML 1.0 client is treated as lacking support regardless of its DevInf, and the
        // DevInf is not parsed at all in that case.
        if (getRequestInfo().getVerProto().equals(
                SyncMLDSConstants.VERPROTO10)) {
            return false;
        }
        Map<String, Object> _devInfMap = getDevInfMap();
        if (_devInfMap == null)
            return false;
        // Unboxing the Boolean on return assumes the parsed map always contains this key; a
        // missing entry would throw NullPointerException.
        Boolean b = (Boolean) _devInfMap.get("SupportNumberOfChanges");
        return b;
    }

    /**
     * Returns true if the client's DevInf indicates support for large
     * objects.  SyncML 1.0 clients never support them.
     * @return true if the client supports large objects
     */
    public boolean clientSupportsLargeObjs() {
        if (getRequestInfo().getVerProto().equals(
                SyncMLDSConstants.VERPROTO10)) {
            return false;
        }

        Map<String, Object> _devInfMap = getDevInfMap();
        if (_devInfMap == null)
            return false;
        // As in clientSupportsNumberOfChanges(), a missing key would make the unboxing on return
        // throw.
        Boolean b = (Boolean) _devInfMap.get("SupportLargeObjs");
        return b;
    }

    /**
     * Get a sync object for synchronizing.  Any adaptation to specific storage
     * mechanisms should be performed by objects returned from this method.
     * @return a newly created sync object
     */
    protected abstract SyncSyncDS createSync();

    /**
     * Add a <code>SyncSyncDS</code> object to the list of syncs to perform in
     * this session.
     * @param sync the sync object to add
     */
    protected void addSync(SyncSyncDS sync) {
        syncs.add(sync);
    }

    public SyncSyncDS alertSync() {
        // The new sync is registered with the session before it is returned, so getSyncs()
        // includes it at once.
        SyncSyncDS sync = createSync();
        addSync(sync);
        return sync;
    }

    public void removeSync(SyncSyncDS sync) {
        // This relies on the sync objects' equals(); if nothing matches, the list is left
        // unchanged.
        syncs.remove(sync);
    }

    public SyncSyncDS[] getSyncs() {
        // A copy is returned, so callers may call removeSync() while iterating over the result.
        return syncs.toArray(new SyncSyncDS[syncs.size()]);
    }

    public void prereceiveDevInfItem(SyncItem item, String type) {
    }

    public SyncStatus receiveDisplayAlert(SyncItem[] items) {
        return null;
    }

    /**
     * Sent when a deletion is received.  Not supported by default.
     * @param archive whether this is an archiving delete
     * @param sftdel whether this is a soft delete
     * @param cred the credentials accompanying the delete
     * @param items the list of items to delete
     * @return a single <code>COMMAND_NOT_IMPLEMENTED</code> status
     */
    public SyncStatus[] receiveDelete(boolean archive, boolean sftdel,
            SyncAuth cred, SyncItem[] items) {
        return new SyncStatus[] { new SyncStatus(SyncStatus.COMMAND_NOT_IMPLEMENTED) };
    }

    /**
     * Sent when a copy is received.  Not supported by default.
     * @param cred the credentials accompanying the copy
     * @param items the list of items to copy
     * @return a single <code>COMMAND_NOT_IMPLEMENTED</code> status
     */
    public SyncStatus[] receiveCopy(SyncAuth cred, SyncItem[] items) {
        return new SyncStatus[] { new SyncStatus(SyncStatus.COMMAND_NOT_IMPLEMENTED) };
    }

    public SyncStatus[] receiveMove(SyncAuth cred, SyncItem[] items) {
        // As with delete and copy, a single COMMAND_NOT_IMPLEMENTED status is returned for the
        // whole batch, whatever the number of items.
        return new SyncStatus[] { new SyncStatus(SyncStatus.COMMAND_NOT_IMPLEMENTED) };
    }

    public SyncStatus[] receiveExec(SyncAuth cred, SyncItem[] items) {
        return new SyncStatus[] { new SyncStatus(SyncStatus.COMMAND_NOT_IMPLEMENTED) };
    }
}
