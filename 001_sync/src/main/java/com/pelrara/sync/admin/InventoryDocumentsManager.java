package com.pelrara.sync.admin;

import com.ibm.domino.saas.dirsvc.JSaaSDirInventoryContext;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import lotus.domino.Session;

/**
 * Caches values looked up from the SaaS directory inventory context.
 */
public final class InventoryDocumentsManager {
    /*
     * Traveler service manager pool url. Null until it has been determined.
     */
    private static String serviceManagerPool = null;

    /*
     * The data center schedule offset for Traveler devices. Integer.MAX_VALUE
     * until it has been determined.
     */
    private static int dataCenterScheduleOffset = Integer.MAX_VALUE;

    /**
     * Resets both cached values so the next getter call looks them up again.
     */
    public static void clear() {
        serviceManagerPool = null;
        dataCenterScheduleOffset = Integer.MAX_VALUE;
    }

    /*
     * Returns a url of the service manager pool, or null if it is not
     * available.
     */
    public static String getServiceManagerPool() {
        if (null != serviceManagerPool) {
            return serviceManagerPool;
        }

        // Outside that install type the pool stays null, and every call checks the configuration
        // again, since only a non-null result is cached.
        if ((Configuration.isInstallLotusLive()) && !Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean()) {
            try {
                Session session = Dispatch.getDispatchThreadData().getNotesSessionEither();
                JSaaSDirInventoryContext ctx = new JSaaSDirInventoryContext();
                // A failed lookup leaves the field null, so the next call tries again.
                serviceManagerPool = ctx.getServiceManagerPoolURL(session, ctx.getSite(session));
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    final String methodName = "getServiceManagerPool";
                    XLog.zIMPLerror("com.pelrara.sync.admin", "InventoryDocumentsManager", methodName, 59, 0,
                                    "Service Manager Pool URL could not be determined.", e);
                }
            }
        }

        return serviceManagerPool;
    }

    /*
     * Returns the data center schedule offset for Traveler devices. Returns 0
     * if the offset could not be determined.
     */
    public static int getDataCenterScheduleOffset() {
        // Integer.MAX_VALUE marks an unknown offset, so a real offset of that value could never be
        // cached.
        if (Integer.MAX_VALUE != dataCenterScheduleOffset) {
            return dataCenterScheduleOffset;
        }

        if ((Configuration.isInstallLotusLive()) && !Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean()) {
            try {
                Session session = Dispatch.getDispatchThreadData().getNotesSessionEither();
                JSaaSDirInventoryContext ctx = new JSaaSDirInventoryContext();
                dataCenterScheduleOffset = ctx.getDataCenterScheduleOffset(session, ctx.getSite(session));
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    final String methodName = "getDataCenterScheduleOffset";
                    XLog.zIMPLerror("com.pelrara.sync.admin", "InventoryDocumentsManager", methodName, 92, 0,
                                    "Data Center Schedule Offset could not be determined, so no offset will be used.", e);
                }
                // Zero is returned without being cached, so the lookup is retried on the next
                // call.
                return 0;
            }
        }
        else {
            // Outside that install type the offset is fixed at 0 and cached.
            dataCenterScheduleOffset = 0;
        }

        return dataCenterScheduleOffset;
    }
}
