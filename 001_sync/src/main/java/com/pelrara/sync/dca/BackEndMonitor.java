package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.CompanionDevice;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.CAFSessionManager;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.filters.FromLongGUIDFilter;
import com.pelrara.sync.caf.filters.GetActiveSyncAttachmentsFilter;
import com.pelrara.sync.caf.filters.GetAndroidAttachmentsFilter;
import com.pelrara.sync.caf.filters.GetDataItemsObjectsFilter;
import com.pelrara.sync.caf.filters.GetFilterInfo;
import com.pelrara.sync.caf.filters.GetFullAndroidAttachmentsFilter;
import com.pelrara.sync.caf.filters.MoveStatusFilter;
import com.pelrara.sync.caf.filters.PutFilterInfo;
import com.pelrara.sync.caf.filters.ToLongGUIDFilter;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.dca.fieldmap.ConverterInfo;
import com.pelrara.sync.util.ISyncConstants;
import java.util.Random;

/**
 * Chooses which filters handle data item and status requests, based on the device
 * and protocol of the current session.
 */
public class BackEndMonitor extends AbstractBackEndMonitor implements IDominoConstants {
    private int numberOfItems = 5;
    static final String crlf = ISyncConstants.CRLF;
    public boolean standalone_debugging = false;
    static final Random rand = new Random(System.currentTimeMillis());
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final BackEndMonitor self_instance = new BackEndMonitor();
    private static ConverterInfo emailConverterInfo = null;
    private boolean deleteButPending = false;

    public static class FolderlessEmail implements Cloneable {
        public String folder;
        public String guid;
        public long lguid;
        public long accountId;
    }

    public static class NamelessFolder implements Cloneable {
        public String guid;
        public long lguid;
        public long accountId;
    }

    public static BackEndMonitor getInstance() {
        return self_instance;
    }

    @Override
    public IEnumObject getGetDataItemsFilters(IEnumObject guids, GetFilterInfo fi) throws ComponentStoppedException {
        IEnumObject result;

        CAFSession session = CAFSessionManager.getInstance().getSession(fi.getCafSessionToken());

        // Checked before the protocol so these SyncML devices get the Android attachment chain
        // rather than the superclass filters.
        if (session.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian()) {
            // Filters wrap inside out: GUIDs become long GUIDs, then data item objects are
            // fetched, then attachments are handled.
            result = new GetAndroidAttachmentsFilter(new GetDataItemsObjectsFilter(new ToLongGUIDFilter(guids, fi), fi), fi);
        } else if (ActionConstants.SyncProtocol.SYNCML.equals(session.getProtocolType())) {
            result = super.getGetDataItemsFilters(guids, fi);
        } else {
            {
            	result = new GetActiveSyncAttachmentsFilter(new GetDataItemsObjectsFilter(new ToLongGUIDFilter(guids, fi), fi), fi);
            }
        }

        return result;
    }

    @Override
    public IEnumObject getGetFullDataItemsFilters(IEnumObject guids, GetFilterInfo fi) {
        IEnumObject result;

        CAFSession session = CAFSessionManager.getInstance().getSession(fi.getCafSessionToken());

        // The first branch applies to SyncML devices other than Windows Mobile and Symbian, and to
        // any device that supports attachment streaming, so both get full attachments through
        // GetFullAndroidAttachmentsFilter. Order matters: a streaming-capable SyncML session must
        // match here before the plain SyncML branch.
        if (session.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian() || CompanionDevice.supportsAttachmentStreaming(session.getTssDeviceType(), session.getUserAgent(), session.getProtocolType())) {
        	result = new GetFullAndroidAttachmentsFilter(new GetDataItemsObjectsFilter(new ToLongGUIDFilter(guids, fi), fi), fi);
        } else if (null != session.getUserAgent() && session.getUserAgent().startsWith("TravelerCompanion")) {
            result = new GetActiveSyncAttachmentsFilter(new GetDataItemsObjectsFilter(new ToLongGUIDFilter(guids, fi), fi), fi);
        } else if (ActionConstants.SyncProtocol.SYNCML.equals(session.getProtocolType())) {
            result = super.getGetFullDataItemsFilters(guids, fi);
        } else {
        	result = new GetActiveSyncAttachmentsFilter(new GetDataItemsObjectsFilter(new ToLongGUIDFilter(guids, fi), fi), fi);
        }

        return result;
    }

    @Override
    public IEnumObject getPutUpdatesStatusFilters(IEnumObject stats, PutFilterInfo fi) throws ComponentStoppedException {
        IEnumObject result;

        result = new MoveStatusFilter(stats, fi);
        // The move status filter runs first in the chain, and the superclass filters then wrap its
        // output.
        result = super.getPutUpdatesStatusFilters(result, fi);

        return result;
    }
    
    @Override
    public IEnumObject getPutUpdatesObjectFilters(IEnumObject guids, PutFilterInfo fi) {
        // Update objects only need their long GUIDs turned back into GUIDs; no superclass filters
        // are added.
        return new FromLongGUIDFilter(guids, fi);
    }
}
