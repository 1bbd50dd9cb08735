/*
 * Single shared registry that maps each account ID to its QLockInfo and hands out per-account
 * locks. Every lookup and change to the table runs under the table's monitor. The possibly long
 * wait for the lock itself happens outside it, so other accounts are not blocked.
 */
package com.pelrara.sync.TSS.QMgr;

import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.logging.XLog;

import java.util.HashMap;
import java.util.Map;

public final class QLockMgr
{
    /**
     * Raw map from account ID to QLockInfo, guarded by synchronizing on the map itself.
     */
    private final Map                   lockTable    = new HashMap();
    private static final QLockMgr instance     = new QLockMgr();

    private QLockMgr()
    {
    }

    static public QLockMgr getInstance()
    {
        return instance;
    }

    public void getLock(TSSAccountID accountID)
    {
        QLockInfo p = null;

        synchronized (lockTable)
        {
            p = (QLockInfo) lockTable.get(accountID);
            if (p == null)
            {
                p = new QLockInfo(accountID);
                lockTable.put(accountID, p);
            }
            // Registering as a waiter while the table is still locked makes the entry active, so
            // purgeLock cannot drop it before secure runs.
            p.beforeSecure();
        }

        // Called outside the table monitor so a thread waiting here does not stop others from
        // locking different accounts.
        p.secure();
    }

    public void returnLock(TSSAccountID accountID)
    {
        synchronized (lockTable)
        {
            QLockInfo p = (QLockInfo) lockTable.get(accountID);
            // Returning a lock for an account with no entry, such as one never taken or already
            // purged, is ignored apart from a log line.
            if (p == null)
            {
                if (XLog.isLoggable(XLog.FINE))
                    XLog.zIMPLfine("com.pelrara.sync.TSS.QMgr", "QLockMgr", "returnLock", 87, 0,
                                   "QLockMgr.returnLock lock missing for this accountID=" + accountID + ", ignoring");
                return;
            }

            p.release();
        }
    }

    public boolean isActive(TSSAccountID accountID)
    {
        synchronized (lockTable)
        {
            QLockInfo p = (QLockInfo) lockTable.get(accountID);
            return p != null && p.isActive();
        }
    }

    public void purgeLock(TSSAccountID accountID)
    {
        synchronized (lockTable)
        {
            QLockInfo p = (QLockInfo) lockTable.get(accountID);
            // Only inactive entries are removed, so a holder or registered waiter never loses its
            // entry.
            if (p != null && !p.isActive())
            {
                lockTable.remove(accountID);
            }
        }
    }
}
