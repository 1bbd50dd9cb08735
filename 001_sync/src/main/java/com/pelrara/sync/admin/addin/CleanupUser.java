package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.CleanupGudTimestampCompletedDeletes;
import com.pelrara.sync.db.queries.CleanupRecordMapCompletedDeletes;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.SelectOrphanedTSGudTimestamps;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

/**
 * CleanupUser performs database deletion operations to remove data associated with a particular user
 */
public class CleanupUser extends AbstractAddinCommand {

    // Constructor for CleanupUser command
    public CleanupUser() {
        super("CleanupUser", 
              "NTS_HELP_CLEANUP_USER");
        // Marked as a debug command.
        setDebugCommand(true);
    }

    @Override
    public int process() {
        int rc = 0;
        
        try {

            // Normalize the user
            normalizeUser(getAllRemainingParameters(), null, dbInfo, false, true);
            // Initialize log context
            XLog.setLoggingContext(dbInfo.getTravelerUser());
            String userId = dbInfo.getTravelerUser();
            
            String msg;
            
            // Get AccountId 
            long accountId = UserCacheManager.getInstance().getAccountId(userId);
            
            // Make sure we have the accountId
            if (-1L != accountId) {
                int rm, gt, or;
                rm = CleanupRecordMapCompletedDeletes.execute(accountId);
                gt = CleanupGudTimestampCompletedDeletes.execute(accountId);
                or = cleanupOrphaned(accountId);
                if ((rm + gt + or) == 0) {
                    msg = MsgResource.getMessage("NTS_ADMN_111", userId);
                }
                else {
                    // Counts are given in the order GUD timestamps, record map, orphaned, e.g.
                    // "3:5:0", which differs from the order they are run.
                    msg = MsgResource.getMessage("NTS_ADMN_110", 
                            Integer.toString(gt)+":"+Integer.toString(rm)+":"+Integer.toString(or), 
                            userId);
                }
            }
            else {
                msg = MsgResource.getMessage("NTS_ADMN_504", getInputCommand(), userId);
                rc = 2;
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "CleanupUser", "process", 68, 0, msg);
            }
            printMessage(msg);
        } 
        catch (NTSBadUserException bux) {
            rc = 2;
        } 
        catch (Exception ex) {
            rc = printException(ex);
        }
                

        // Return RC
        return rc;
    }

    /**
     * @param accountId
     * @return count of orphaned GUD timestamp rows matching accountId that were deleted
     * @throws PersistenceException
     */
    private int cleanupOrphaned(
        long accountId
    ) throws PersistenceException {
        int i = 0;
        // Orphaned TS_GUD rows for the passed accountId
        SelectOrphanedTSGudTimestamps.ResultRow[] rrs = SelectOrphanedTSGudTimestamps.getArray(accountId);
        
        // Make sure we have something
        if (null == rrs) {
            // A null result means nothing was found, so 0 rows are reported.
            return i;
        }
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.addin", "CleanupUser", "cleanupOrphaned", 96, 0, rrs.length);
        }
        // Loop through array and delete the rows
        for (SelectOrphanedTSGudTimestamps.ResultRow rr : rrs) {
            // Only rows with TS_LOGICAL_DEL set are deleted
            if (rr.tsLogicalDel != 0L) {
                // Adds the row count each delete reports, so the total is rows removed, not rows
                // examined.
                i += DeleteGudTimestampByID.execute(accountId, rr.tsGudRecordId);
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "CleanupUser", "cleanupOrphaned", 104, 0, i);
        }
        return i;
    }

    @Override
    protected Remoteability getRemoteability() {
        return Remoteability.LocalOnly;
    }

}
