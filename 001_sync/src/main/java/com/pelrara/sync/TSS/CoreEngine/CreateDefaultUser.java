/*
 * Finds or creates the account id for a user name, so that concurrent callers for the same name do
 * the check-and-create one at a time. createDefaultLazyAccount registers each caller in a shared
 * per-name counter map and then waits on that name's counter. It then either creates an account
 * directly or asks the user cache for an id, creating one when the cache answers -1. createAccount
 * inserts the row, may wait, refreshes the cache entry and returns whichever id the cache then
 * resolves.
 */
package com.pelrara.sync.TSS.CoreEngine;

import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.queries.InsertAccount;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;

import java.util.HashMap;
import java.util.Map;

public final class CreateDefaultUser {
    /**
     * Maps a user name to the number of callers currently inside createDefaultLazyAccount for it;
     * every read or change happens while holding this map's lock.
     */
    static Map<String, GateCounter> accountsPendingCreate = new HashMap();

    private CreateDefaultUser() {
    }

    /**
     * Counts the callers for one name, starting at 1 for the caller that creates it; its monitor
     * is the per-name lock.
     */
    protected static class GateCounter {
        private int count = 1;

        public GateCounter() {
        }

        public void increment() {
            ++this.count;
        }

        public void decrement() {
            --this.count;
        }

        public int getCount() {
            return this.count;
        }
    }

    public static long createDefaultLazyAccount(String userName) throws PersistenceException {
        long accountId = 0L;
        GateCounter gateCounter = null;
        // Two threads asking for the same name get the same counter: the first puts it with count
        // 1, the second raises it to 2.
        synchronized(accountsPendingCreate) {
            gateCounter = accountsPendingCreate.get(userName);
            if (gateCounter == null) {
                gateCounter = new GateCounter();
                accountsPendingCreate.put(userName, gateCounter);
            } else {
                gateCounter.increment();
            }
        }

        // Only callers for the same name block each other here; other names proceed in parallel.
        synchronized(gateCounter) {
            String newUserName = DominoDBInfo.renameUserNameIfChanged(userName);
            // A non-null result from the rename check skips the cache lookup and creates a new
            // account for the name as passed in.
            if (null != newUserName) {
                accountId = createAccount(userName);
            } else {
                try {
                    accountId = UserCacheManager.getInstance().getAccountId(userName);
                } catch (DBConnectionsAllUsedException e) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "CreateDefaultUser", "createDefaultLazyAccount", 122, 0, e);
                    }
                    throw e;
                }
            }

            // -1 is the cache's answer for no account, so the account is created while the
            // per-name lock is still held.
            if (-1L == accountId) {
                accountId = createAccount(userName);
            }
        }

        // Continuing the two-thread example, the first caller drops the count to 1 and leaves the
        // entry; the second drops it to 0 and removes it, so a later caller starts a fresh
        // counter.
        synchronized(accountsPendingCreate) {
            gateCounter.decrement();
            if (gateCounter.getCount() <= 0) {
                accountsPendingCreate.remove(userName);
            }

            return accountId;
        }
    }

    public static long createAccount(String loginName) throws PersistenceException {
        long accountId = ServerUIDManager.getUID();
        TSSDate now = Heartbeat.getInstance().databaseTSSDate();
        // Stamps the new row with the database heartbeat time; the assertion requires exactly one
        // inserted row.
        int count = InsertAccount.execute(accountId, loginName, now.getTime(), 0L, TravelerReplicaInfo.INVALID_REPLICA_ID, 0L);
        Assertion.t(count == 1, "Insert account failed");

        try {
            // Waits only when the config switch and the gatekeeper feature are both on, skipping
            // the monitor user on that install type; with base 1000 and random 500 it sleeps 1000
            // to 1499 ms, and an interrupt ends the wait early.
            if (Configuration.NTS_ACTIVE_ACTIVE_USER_REGISTRATION_USE_DELAY.getBoolean() && (!Configuration.isInstallLotusLive() || !Configuration.NTS_SAAS_MONITOR_USERID.getString().equalsIgnoreCase(loginName)) && Gatekeeper.ACTIVE_ACTIVE_USE_DELAYS.isFeatureEnabled()) {
                Thread.sleep(Configuration.NTS_ACTIVE_ACTIVE_USER_REGISTRATION_BASE_DELAY.getLong() + (long)(Math.random() * (double)Configuration.NTS_ACTIVE_ACTIVE_USER_REGISTRATION_RANDOM_DELAY.getLong()));
            }
        } catch (InterruptedException e) {
        }

        DominoDBInfo dbInfo = UserCacheManager.getInstance().getDBInfo(loginName);
        // Clearing the cached entry would drop its DB info, so the info is read first and put back
        // when set.
        UserCacheManager.getInstance().clear(loginName);
        if (null != dbInfo && dbInfo.isSet()) {
            UserCacheManager.getInstance().setDBInfo(loginName, dbInfo);
        }

        long tempAccountId = UserCacheManager.getInstance().getAccountId(loginName);
        // When the cache resolves the name to another id, that id is returned and the user is not
        // added to the traveler database.
        if (tempAccountId != accountId) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.TSS.CoreEngine", "CreateDefaultUser", "createAccount", 198, 0, "Account for user " + loginName + " was created with ID " + accountId + " but resolved to " + tempAccountId + ".  Using resolved value.");
            }

            accountId = tempAccountId;
        } else {
            UpdateTravelerDB.getInstance().addUser(accountId, loginName);
        }

        return accountId;
    }
}
