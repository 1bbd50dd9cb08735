/*
 * Tracks one account's queue lock: which thread holds it and how many threads are registered to
 * take it. Callers first count themselves with beforeSecure, then call secure. secure waits on
 * this object's monitor until the holder releases or a configured timeout passes, at which point
 * the lock is broken and taken anyway. release clears the holder only for the owning thread and
 * wakes all waiters. An entry with no holder and no waiters reports itself inactive.
 */
package com.pelrara.sync.TSS.QMgr;

import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.Stats;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QLockInfo
{
    private final TSSAccountID m_accountID;
    private Thread             m_holder;
    /**
     * Incremented by beforeSecure and decremented when secure finishes, whether it returns or
     * throws.
     */
    private int                m_numWaiters;

    public QLockInfo(final TSSAccountID accountID)
    {
        Assertion.isNotNull(accountID);
        m_accountID = accountID;
    }

    public Thread getThread()
    {
        return m_holder;
    }

    public TSSAccountID getAccountId()
    {
        return m_accountID;
    }

    public int getNumWaiters()
    {
        return m_numWaiters;
    }

    public synchronized boolean isActive()
    {
        // Counting waiters keeps an entry active between beforeSecure and the moment the waiting
        // thread becomes holder.
        return m_holder != null || m_numWaiters != 0;
    }

    public synchronized void beforeSecure()
    {
        ++m_numWaiters;
    }

    public synchronized void secure()
    {
        try
        {
            Thread self = Thread.currentThread();

            // Without this check, a thread that already holds the lock would wait on itself until
            // the timeout broke its own lock.
            Assertion.t(m_holder != self,
                        "recursive call to secure lock");

            //how long, in milliseconds, that we'll wait for a lock
            final int timeout = Configuration.NTS_INTERNAL_QLOCK_CONTENTION_TIMEOUT.getInt() * 1000;
            // The setting is in seconds, so a value of 30 gives 30000 ms. The deadline is fixed
            // once, so repeated wakeups do not extend it.
            final long endDate = System.currentTimeMillis() + timeout;

            boolean done = false;
            // The holder is re-checked after every wakeup because notifyAll wakes every waiter,
            // and once one takes the lock the rest wait again.
            while (!done && m_holder != null)
            {
                // An interrupt ends only the current wait; the exception is swallowed and the loop
                // resumes, so secure still returns only with the lock held.
                try
                {
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.QMgr", "QLockInfo", "secure", 103, 0,
                                         "QLockInfo.secure waiting on lock contention m_accountID=" + m_accountID + ", m_holder=" + (null == m_holder ? "null" : m_holder.getName()));

                    // Once the deadline has passed, the current holder is ignored and this thread
                    // takes the lock; the old holder's later release then only logs.
                    if (endDate < System.currentTimeMillis())
                    {
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.QMgr", "QLockInfo", "secure", 107, 0,
                                             "QLockInfo.secure breaking lock on " + timeout
                                             + " millisecond timeout m_accountID=" + m_accountID + ", m_holder=" + (null == m_holder ? "null" : m_holder.getName()));

                        Stats.inc("QLock.Broken");
                        //log it if its configured
                        String skipRegExPerUser = Configuration.NTS_STATS_PER_USER_REGEX.getString();
                        // An empty pattern setting turns per-account counting off; otherwise
                        // find() counts the account when the pattern matches any part of its
                        // string form.
                        if ("".equals(skipRegExPerUser) == false)
                        {
                            //get the pattern object from the cache
                            ConfigurationPatternCache cache = ConfigurationPatternCache.getInstance();
                            Pattern p = cache.getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
                            if (null != p)
                            {
                                Matcher m = p.matcher(m_accountID.toString());
                                if (m.find())
                                    Stats.inc("QLock.Broken." + m_accountID);
                            }
                        }
                        done = true;
                    } else
                    {
                        // Waiting gives up this monitor so release can run; on waking, the loop
                        // checks the holder and the deadline again.
                        this.wait(timeout);
                    }
                }catch(InterruptedException e)
                {
                }
            }
            m_holder = self;
        }
        finally
        {
            // Balances the increment from beforeSecure, including when the assertion throws.
            --m_numWaiters;
        }
    }

    public synchronized void release()
    {
        // A thread whose lock was broken by a timeout no longer matches the holder, so its release
        // leaves the new holder in place.
        if (Thread.currentThread() == m_holder)
        {
            m_holder = null;
        }
        else if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.QMgr", "QLockInfo", "release", 145, 0,
                             "QLockInfo.release releasing lock that was already broken: currentThread="
                             + Thread.currentThread() + ", m_holder=" + (null == m_holder ? "null" : m_holder.getName()));
        }

        // Runs on every release so waiting threads re-check the holder.
        this.notifyAll();
    }
}
