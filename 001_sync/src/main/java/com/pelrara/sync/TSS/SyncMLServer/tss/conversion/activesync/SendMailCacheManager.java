/*
 * Records each account, device and mail id triple in a database table so a send can be detected as
 * already done, and deletes old rows on a repeating wall-clock alarm. A sender calls exists before
 * sending and add afterwards. When the insert fails, add calls exists again to tell a duplicate
 * row from a real failure. startPurgeCycle schedules the first alarm, and alarmCallback runs
 * expireCache and then schedules the next alarm itself. The two share timeTaken so the next wait
 * is shortened by the time the purge used. All operations except the two status printers return
 * early or do nothing when the configuration flag is off.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectAllUserBindingsForServer;
import com.pelrara.sync.db.queries.SendMailClear;
import com.pelrara.sync.db.queries.SendMailCount;
import com.pelrara.sync.db.queries.SendMailInsert;
import com.pelrara.sync.db.queries.SendMailList;
import com.pelrara.sync.db.queries.SendMailListForUser;
import com.pelrara.sync.db.queries.SendMailPurgeForAccountIdAndOlderThan;
import com.pelrara.sync.db.queries.SendMailPurgeOlderThan;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncConstants;

import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * The Send Mail Cache is used to make sure that only one copy of an outbound
 * sent message ever makes it out of the gateway even if multiple devices
 * attempt to send it at the same time.  This is subject to races.
 * 
 * When a message is requested to be sent, it is done in two steps.
 * 1-  Check is the account/device/mail combo already exists in the cache.
 * if so, don't send the mail, because someone else probably already sent them.
 * If not in cache;
 * 2-  Add the account/device/mail combo to the cache and then send the mail.
 * 
 * The cache is purged by a cleanup function based upon configuration settings.
 *
 */
public final class SendMailCacheManager implements WallClock.Alarmable {

    /**
     * Alarm name used both for the first alarm and for every rescheduled one.
     */
    private static final String ALARM_NAME = "ExpireSendMailCache";

    /**
     * Milliseconds spent by the last per-account purge loop, written by expireCache and read by
     * alarmCallback to compute the next delay. It is reset to zero when the purge throws, and it
     * is left unchanged when the single-statement purge branch runs.
     */
    private long timeTaken = 0;

    /**
     * Eager singleton created when the class loads; the private constructor keeps it the only
     * instance.
     */
    private static final SendMailCacheManager instance = new SendMailCacheManager();

    private SendMailCacheManager() {
        // Do nothing
    }

    public static SendMailCacheManager getInstance() {
        return instance;
    }

    /**
     * Callers call this on each operation rather than keeping the value, so each call decides from
     * the setting's value at that moment.
     */
    public boolean isEnabled() {
        return Configuration.NTS_SENDMAILCACHE_ENABLED.getBoolean();
    }

    /**
     * Returns false when disabled, so callers go ahead and send. Otherwise it counts matching
     * rows, and any count above zero means the triple is already recorded. Persistence errors
     * propagate to the caller, unlike in add.
     */
    public boolean exists(long accountId, long deviceId, String uniqueMailId)
            throws PersistenceException {
        if (!isEnabled()) {
            return false;
        } else {
            return SendMailCount.getOneRow(accountId, deviceId, uniqueMailId).mailCount > 0;
        }
    }

    /**
     * Returns true only when the insert reports at least one row. Returns false when disabled or
     * when any persistence error occurs. Errors are logged here, never thrown.
     */
    public boolean add(long accountId, long deviceId, String uniqueMailId) {
        if (!isEnabled())
            return false;

        boolean addWorked = false;
        try {
            int insertCount = SendMailInsert.execute(accountId, deviceId, uniqueMailId);
            if (insertCount > 0) {
                addWorked = true;
            }
        } catch (DBConnectionsAllUsedException e) {
            // No connection available; log it and report the add as not done.
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "SendMailCacheManager", "add", 116, 0, e);
            }
        } catch (PersistenceException ex) {
            // The insert may have failed because the entry already exists
            try {
                // A duplicate row from a concurrent sender is expected and logged at info level.
                // Any other failure is logged as severe. Both paths return false.
                if (exists(accountId, deviceId, uniqueMailId)) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                                "SendMailCacheManager", "add", 124, 0,
                                "Failed to insert accountId=" + accountId + ", deviceId=" + deviceId
                                        + ", uniqueMailId=" + uniqueMailId
                                        + " because it already exists.  "
                                        + "There is a gap between when exists was checked and when this insert is "
                                        + "done after actually sending the mail, and that gap was hit in this case.  "
                                        + "In particular, if there was something holding up multiple sends "
                                        + "that all got released at the same time (such as a latch timeout), "
                                        + "there may be multiple sends that happen simultaneously and hit "
                                        + "this timing gap.", ex);
                    }
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                                "SendMailCacheManager", "add", 131, 0,
                                "Failed to insert accountId=" + accountId + ", deviceId="
                                        + deviceId + ", uniqueMailId=" + uniqueMailId, ex);
                    }
                }
            } catch (DBConnectionsAllUsedException e) {
                // No connection available; log it and report the add as not done.
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                            "SendMailCacheManager", "add", 137, 0, e);
                }
            } catch (PersistenceException ex2) {
                // The first log reports the original insert failure (ex), and the second reports
                // the failed existence check (ex2).
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                            "SendMailCacheManager", "add", 141, 0,
                            "Failed to insert accountId=" + accountId + ", deviceId=" + deviceId
                                    + ", uniqueMailId=" + uniqueMailId, ex);
                }
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                            "SendMailCacheManager", "add", 143, 0,
                            "Failed to check exists after the insert failed for accountId="
                                    + accountId + ", deviceId=" + deviceId + ", uniqueMailId="
                                    + uniqueMailId, ex2);
                }
            }
        }

        return addWorked;
    }

    /**
     * Deletes rows older than the configured lifetime, measured against database time rather than
     * local time, and returns how many were deleted. If an unexpected exception ends the
     * per-account loop, the count accumulated so far is still returned. If the single-statement
     * purge throws, it returns zero.
     */
    public int expireCache() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                    "SendMailCacheManager", "expireCache", 158, 0);
        }

        int count = 0;

        try {
            if (isEnabled()) {
                // Lifetime is in minutes. For example, a lifetime of 30 gives a cutoff of database
                // time minus 1,800,000 ms.
                Timestamp expirationTime = new Timestamp(Heartbeat.getInstance()
                        .databaseTimeMillis()
                        - 60000L * Configuration.NTS_SENDMAILCACHE_LIFETIME.getInt());

                // Only when both the install flag and the active-active feature are on does it
                // purge account by account. It does so for the accounts bound to this server,
                // pacing the deletes instead of issuing one large delete.
                if (Configuration.isInstallLotusLive()
                        && Gatekeeper.ACTIVE_ACTIVE_ENABLED.isFeatureEnabled()) {
                    List<SelectAllUserBindingsForServer.ResultRow> resultList =
                            SelectAllUserBindingsForServer.getArrayList(Heartbeat.getInstance()
                                    .getServerLid());
                    // The interval setting is in minutes. For example, 15 becomes 900,000 ms.
                    long SENDMAIL_INTERVAL_MS = Configuration.NTS_SENDMAILCACHE_EXPINTERVAL
                            .getLong()
                            * 60L * 1000L;
                    long deleteWaitTime = Configuration.NTS_SENDMAILCACHE_DEFAULT_DELETE_WAIT
                            .getLong();

                    // This scaling isn't perfect, nor does it account for any significant growth in the
                    // list between the select array above and the actual processing below, so this has
                    // the potential to spike rather than distribute if the DB is in trouble and growing.
                    if (deleteWaitTime * resultList.size() > SENDMAIL_INTERVAL_MS) {
                        // Shrinks the per-account pause so the total pausing fits inside one
                        // interval. For example, a 100 ms wait across 20,000 accounts is 2,000,000
                        // ms, more than 900,000, so the wait becomes 45 ms. An empty list makes
                        // the product zero, so this division never sees zero.
                        deleteWaitTime = SENDMAIL_INTERVAL_MS / resultList.size();
                    }
                    int countIndividual = 0;
                    timeTaken = System.currentTimeMillis();
                    for (SelectAllUserBindingsForServer.ResultRow rr : resultList) {
                        try {
                            countIndividual =
                                    SendMailPurgeForAccountIdAndOlderThan.execute(rr.accountId,
                                            expirationTime);
                            // The pause follows only accounts that actually had rows deleted, so
                            // accounts with nothing to purge cost no sleep time. An interrupted
                            // sleep falls to the outer catch, which ends the whole loop.
                            if (0 < countIndividual) {
                                count += countIndividual;
                                if (0 < deleteWaitTime) {
                                    Thread.sleep(deleteWaitTime);
                                }
                            }
                        } catch (PersistenceException e) {
                            // A failure for one account is logged and the loop moves on to the
                            // next account.
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                                        "SendMailCacheManager", "expireCache", 217,
                                        0, e);
                            }
                        }

                        // Checked after every account so shutdown is not held up by a long list.
                        // The early return skips the exit log and the timeTaken update.
                        if (Dispatch.isQuitRequested(false)) {
                            return count;
                        }
                    }
                    timeTaken = System.currentTimeMillis() - timeTaken;
                } else {
                    // One delete across all accounts; this branch leaves timeTaken as it was.
                    count = SendMailPurgeOlderThan.execute(expirationTime);
                }
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "SendMailCacheManager", "expireCache", 232, 0, e);
            }
            // Zero makes alarmCallback wait the full interval before the next purge.
            timeTaken = 0;
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                    "SendMailCacheManager", "expireCache", 236, 0, count);
        }

        return count;
    }

    /**
     * The first delay of 60 is in the same units as the rescheduled delay, which is interval
     * minutes times 60. When disabled, no alarm is added, so no purging happens.
     */
    public void startPurgeCycle() {
        if (isEnabled()) {
            WallClock.getInstance().addAlarm(ALARM_NAME, 60, this);
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "SendMailCacheManager", "startPurgeCycle", 246,
                        0, "SendMail Cache Manager is enabled.  "
                                + "Objects expire after "
                                + Configuration.NTS_SENDMAILCACHE_LIFETIME.getInt()
                                + " minutes.  Expiration checks at "
                                + Configuration.NTS_SENDMAILCACHE_EXPINTERVAL.getInt()
                                + " minute intervals.");
            }
        } else {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "SendMailCacheManager", "startPurgeCycle", 252,
                        0, "SendMail Cache Manager is NOT enabled.");
            }
        }
    }

    @Override
    public void alarmCallback() {
        // Returning here skips rescheduling, so the purge cycle ends on shutdown.
        if (Dispatch.isQuitRequested()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "SendMailCacheManager", "alarmCallback", 261,
                        0,
                        "Quit has been requested, so this alarm is being aborted");
            }
            return;
        }

        // If the flag was turned off since the last alarm, nothing is rescheduled. The cycle then
        // stays stopped until startPurgeCycle runs again.
        if (isEnabled()) {
            try {
                long count = expireCache();

                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                            "SendMailCacheManager", "alarmCallback", 270, 0,
                            "Cache expired " + count + " records and took " + timeTaken + "ms");
                }
            } finally {
                // Runs in finally so the next alarm is set even if the purge throws. For example,
                // a 15-minute interval and a timeTaken of 120,000 ms give 900 − 120 = 780. A purge
                // longer than the interval, or a negative timeTaken, schedules the alarm with
                // delay 0.
                if (Configuration.NTS_SENDMAILCACHE_EXPINTERVAL.getLong() * 60L * 1000L >= timeTaken
                        && 0 <= timeTaken) {
                    WallClock.getInstance().addAlarm(
                            ALARM_NAME,
                            Configuration.NTS_SENDMAILCACHE_EXPINTERVAL.getInt() * 60L
                                    - timeTaken / 1000L, this);
                } else {
                    WallClock.getInstance().addAlarm(ALARM_NAME, 0, this);
                }
            }
        }
    }

    @Override
    public void alarmShutdown() {
        // no action required
    }

    /**
     * Lists every row whether or not the cache is enabled. On a database error the failure is
     * logged, and nothing is written because the query runs before any output.
     */
    public void printStatus(PrintStream out) {
        try {
            SendMailList.ResultRow[] rrs = SendMailList.getArray();

            out.append("SendMailCacheManager (").append(new Date() + "): ")
                    .append(Integer.toString(rrs.length)).append(" entries in the cache.").append(
                            ISyncConstants.CRLF);
            // Flushes the summary line before the row listing is built.
            out.flush();

            // Fixed column widths keep the header and rows aligned.
            String formatString = "%-13s   %-13s   %-25s  %s";
            out.append(String.format(formatString, "TS_ACCOUNT_ID", "TS_DEVICE_ID", "TIME SENT",
                    "MAIL_ID")).append(ISyncConstants.CRLF);
            for (SendMailList.ResultRow record : rrs) {
                out.append(
                        String.format(formatString, record.accountId, record.deviceId,
                                record.timesent, record.mailId)).append(ISyncConstants.CRLF);
            }
            out.append(ISyncConstants.CRLF);
        } catch (DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "SendMailCacheManager", "printStatus", 311, 0, e);
            }
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "SendMailCacheManager", "printStatus", 315, 0, e);
            }
        }
    }

    /**
     * Same listing for a single account, without the device-independent summary line or the
     * account column.
     */
    public void printStatusUser(PrintStream out, long accountId) {
        try {
            SendMailListForUser.ResultRow[] rrs = SendMailListForUser.getArray(accountId);

            String formatString = "%-13s   %-25s  %s";
            out.append(String.format(formatString, "TS_DEVICE_ID", "TIME SENT", "MAIL_ID"))
                    .append(ISyncConstants.CRLF);
            for (SendMailListForUser.ResultRow record : rrs) {
                out.append(
                        String.format(formatString, record.deviceId, record.timesent, record.mailId))
                        .append(ISyncConstants.CRLF);
            }
            out.append(ISyncConstants.CRLF);
        } catch (DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "SendMailCacheManager", "printStatusUser", 336, 0, e);
            }
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "SendMailCacheManager", "printStatusUser", 340, 0, e);
            }
        }
    }

    /**
     * Deletes every row and returns the number deleted. Returns 0 when disabled or when the delete
     * fails, and that failure is not logged.
     */
    public int clear() {
        int count = 0;
        if (isEnabled()) {
            try {
                count = SendMailClear.execute();
            } catch (PersistenceException e) {
                return 0;
            }
        }
        return count;
    }
}
