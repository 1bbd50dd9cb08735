package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.addin.DumpDoc;
import com.pelrara.sync.admin.addin.MarkOutOfDate;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.GuidMapResultSet;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.BannedDocObjSelectAll;
import com.pelrara.sync.db.queries.BannedDocObjSelectAllByAccountId;
import com.pelrara.sync.db.queries.BannedDocObjSelectByAccountId;
import com.pelrara.sync.db.queries.BannedDocObjSelectByAccountIdByUnid;
import com.pelrara.sync.db.queries.DeleteBannedDocByUnid;
import com.pelrara.sync.db.queries.GUIDMAPSelectByGUID;
import com.pelrara.sync.db.queries.InsertBannedDoc;
import com.pelrara.sync.db.queries.UpdateBannedDocPCountDecrementByUnid;
import com.pelrara.sync.db.queries.UpdateBannedDocPCountIncrementByUnid;
import com.pelrara.sync.db.queries.UpdateBannedDocSetFCount;
import com.pelrara.sync.db.queries.UpdateBannedDocSetFCountClearPCount;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Class for managing the database side of Banned Documents
 */
public final class BannedDocManager {
    /**
     * Accounts that started a sync and have not yet been counted; this set also serves as the lock
     * that guards both maps below.
     */
    private final Set<Long> setAccountIds = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Reverse lookup used by incrementBannedDocs(String); it is read and written only while
     * holding setAccountIds.
     */
    private final Map<String, Long> mapUserId2AccountId = new HashMap<String, Long>();
    private final Map<Long, String> mapAccountId2UserId = new HashMap<Long, String>();

    private static final BannedDocManager instance = new BannedDocManager();

    private BannedDocManager() {
    }

    /**
     * Returns the current instance.
     * @return BannedDocManager
     *
     */
    public static BannedDocManager getInstance() {
        return instance;
    }

    /**
     * Converts the current time into minutes so it can be stored as the fcount, which is an int.
     * The result is never less than the banned doc limit.
     * @return int
     */
    public static int convertNowTimeToFcount() {
        Date today = new Date();
        // Epoch minutes fit in an int for a long time, while milliseconds would overflow. For
        // example, 1,700,000,000,000 ms / 1000 / 60 = 28,333,333 minutes.
        int fcount = (int)(today.getTime()/1000/60);  //Minutes
        if (XLog.isLoggable(XLog.FINEST) ) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "BannedDocManager", "convertNowTimeToFcount", 97, 0, fcount, Configuration.NTS_BANNED_DOC_LIMIT.getInt());
        }
        // The value is clamped to at least the limit, so a stored time always satisfies isBanned()
        // (fcount >= limit) even when the clock is wrong.
        return (fcount > Configuration.NTS_BANNED_DOC_LIMIT.getInt() ? fcount : Configuration.NTS_BANNED_DOC_LIMIT.getInt());
    }
    /**
     * Add the account ID to the set.  This is used when a user starts a sync (or DO sync), so we can track who
     * is no longer syncing and increate the count of Banned Docs.
     * @param accountId long
     * @param userId String
     * @return boolean  true if the account ID was added.
     *
     */
    public boolean addAccountId(final long accountId, String userId) {
        boolean rc = false;

        // A limit below 1 turns the whole banned-doc feature off, and the same guard appears in
        // every public entry point.
        if (1 > Configuration.NTS_BANNED_DOC_LIMIT.getInt()) {
            return false;
        }

        if ((0 == accountId) || (null == userId) || (userId.isEmpty())) {
            return false;
        }
        // All three structures are updated under one lock so the set and both maps stay consistent
        // with each other.
        synchronized (setAccountIds) {
            rc = setAccountIds.add(accountId);
            // The result is true only if the set gained the id and neither map already held the
            // key, so a repeated add returns false.
            rc &= (null == mapUserId2AccountId.put(userId, accountId));
            rc &= (null == mapAccountId2UserId.put(accountId, userId));
        }
        return rc;
    }

    /**
     * Deletes all the banned doc records of the passed in account id.  This will NOT remove the account id
     * from the Set, if it exists.
     * @param accountId long
     * @return int number of rows deleted
     *
     */
    public int deleteAllByAccount(final long accountId) {
        int count = 0;
        List<BannedDocObject> bannedDocs = getBannedDocsForUser(accountId);
        for (BannedDocObject bannedDoc : bannedDocs) {
            count += deleteDocument(bannedDoc);
        }
        return count;
    }
    /**
     * Deletes the passed in banned doc object.  This will NOT remove the account id from the Set, if it exists.
     * @param bannedDoc BannedDocObject
     * @return int number of rows deleted
     *
     */
    public int deleteDocument(final BannedDocObject bannedDoc) {
        // Stats and MarkOutOfDate run only when a row was really deleted, so a repeated or failed
        // delete leaves the counters unchanged.
        int deleted = deleteDocument(bannedDoc.tsAccountID, bannedDoc.guid);
        if (deleted>0) {
            if (bannedDoc.isBanned())
            {
                //This document has been banned
                Stats.addToStat(Stats.BANNED_DOC_COUNT_BANNED_REMOVED, deleted);

                // Create an adhoc MarkOutOfDate to tell the database we no longer want the doc
                ByteArrayOutputStream markOutOfDateOutS = new ByteArrayOutputStream();
                PrintStream markOutOfDatePrintS = null;
                try {
                    // The output goes to an in-memory stream that is discarded; the fallback to
                    // the platform charset matters only for writing it.
                    markOutOfDatePrintS = new PrintStream(markOutOfDateOutS, false, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    if ( XLog.isLoggable(XLog.SEVERE) ) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "BannedDocManager", "deleteDocument", 153, 0, uee);
                    }
                    markOutOfDatePrintS = new PrintStream(markOutOfDateOutS);
                }
                StringBuilder sbCmd = new StringBuilder("MarkOutOfDate");
                sbCmd.append(" ").append(bannedDoc.guid);
                // The command is "MarkOutOfDate <unid> * <accountId>".
                sbCmd.append(" ").append('*');
                sbCmd.append(" ").append(bannedDoc.tsAccountID);
                MarkOutOfDate markoutOfDate = new MarkOutOfDate();
                markoutOfDate.disableAudit();
                markoutOfDate.disableLookupRefresh();
                markoutOfDate.execute(sbCmd, Locale.ENGLISH, markOutOfDatePrintS, "text");
                markOutOfDatePrintS.close();
            } else {
                //This document fit into the definition of a 'candidate', but 'deleteDocument' was called instead of setDocumentAsBanned.
                Stats.addToStat(Stats.BANNED_DOC_COUNT_CANDIDATE_PREFIX + bannedDoc.fcount, (deleted*-1), false);
            }
        }
        return deleted;
    }
    /**
     * Deletes the passed in banned doc unid and accountId.
     * @param accountId long
     * @param unid String
     * @return int number rows deleted
     */
    public int deleteDocument(final long accountId, final String unid) {
        int count = 0;
        try {
            // Database errors are logged and reported as 0 rows, so callers cannot tell "not
            // found" from "failed".
            count = DeleteBannedDocByUnid.execute(accountId, unid);
        }
        catch (Exception ex) {
            if ( XLog.isLoggable(XLog.SEVERE) ) {
                XLog.zIMPLerror("com.pelrara.sync.util", "BannedDocManager", "deleteDocument", 186, 0, "Exception for accountId=" + accountId, ex);
            }
        }
        return count;
    }

    /**
     * Removes the passed in account id from the set (normally called right after an increment)
     * @param accountId long
     * @return boolean true if it existed in the set
     */
    public boolean removeAccountId(final long accountId) {
        boolean rc = false;

        if (1 > Configuration.NTS_BANNED_DOC_LIMIT.getInt()) {
            return false;
        }

        if (0 == accountId) {
            return false;
        }
        synchronized (setAccountIds) {
            rc = setAccountIds.remove(accountId);

            // The user-id mapping is dropped only when the id was in the set, which keeps the maps
            // in step with the set.
            if (rc) {
                String userId = mapAccountId2UserId.remove(Long.valueOf(accountId));
                if ((null != userId) && (false == userId.isEmpty())) {
                    mapUserId2AccountId.remove(userId);
                }
            }

        }
        return rc;
    }

    /**
     * This will increment all the candidate docs and move any candidate doc reaching the banned doc limit to
     * 'banned doc'.  This will also remove the user from the set.
     * @param userId String
     */
    public void incrementBannedDocs(final String userId) {

        if (1 > Configuration.NTS_BANNED_DOC_LIMIT.getInt()) {
            return;
        }

        long accountId = 0;
        synchronized (setAccountIds) {
            // The lookup happens under the set lock because the maps themselves are plain
            // HashMaps.
            Long l = mapUserId2AccountId.get(userId);
            if (null != l) {
                accountId = l.longValue();
            }
        }
        if (0 == accountId) {
            return;
        }

        incrementBannedDocs(accountId);

    }
    /**
     * This will increment all the candidate docs and move any candidate doc reaching the banned doc limit to
     * 'banned doc'.  This will also remove the user from the set.
     * @param accountId long
     */
    public void incrementBannedDocs(final long accountId) {
        // Removing first means each account is incremented at most once per addAccountId call, and
        // the return value also acts as the feature-enabled check.
        if (removeAccountId(accountId) == false) {
            //The account id no longer existed in the list, so don't bother.
            return;
        }

        final long timeStart = System.currentTimeMillis();
        int countBanned = 0;
        int countIncremented = 0;

        //It has to be in the set, so increment the failure and remove the p-count for all the docs we got for this set.
        try {
            //Select all the documents that belong to this account; those at or above NTS_BANNED_DOC_LIMIT are skipped
            List<BannedDocObjSelectAllByAccountId.ResultRow> bannedrrs = BannedDocObjSelectAllByAccountId.getArrayList(accountId);

            for (BannedDocObjSelectAllByAccountId.ResultRow bannedrr : bannedrrs) {
                // Rows already banned hold a timestamp in fcount, and incrementing them would
                // corrupt it.
                if (bannedrr.fcount >= Configuration.NTS_BANNED_DOC_LIMIT.getInt()) {
                    continue;
                }
                // For example, with a limit of 3, a candidate at fcount 2 becomes banned, while
                // one at fcount 1 moves to 2.
                if ((bannedrr.fcount + 1) >= Configuration.NTS_BANNED_DOC_LIMIT.getInt()) {
                    //Escalate this document to be Banned
                    UpdateBannedDocSetFCountClearPCount.execute(convertNowTimeToFcount(), accountId, bannedrr.guid);

                    DumpDoc.performBanDocDump(bannedrr.guid,accountId);

                    Stats.addToStat(Stats.BANNED_DOC_COUNT_CANDIDATE_PREFIX + bannedrr.fcount, -1, false);
                    Stats.addToStat(Stats.BANNED_DOC_COUNT_BANNED, 1);
                    ++countBanned;
                } else {
                    //Just increment the failure count and clear the p count
                    UpdateBannedDocSetFCountClearPCount.execute(bannedrr.fcount + 1, accountId, bannedrr.guid);

                    Stats.addToStat(Stats.BANNED_DOC_COUNT_CANDIDATE_PREFIX + bannedrr.fcount, -1, false);
                    Stats.addToStat(Stats.BANNED_DOC_COUNT_CANDIDATE_PREFIX + (bannedrr.fcount + 1), 1);

                    ++countIncremented;
                }
            }
        } catch (Exception e) {
            if ( XLog.isLoggable(XLog.SEVERE) ) {
                XLog.zIMPLerror("com.pelrara.sync.util", "BannedDocManager", "incrementBannedDocs", 298, 0, "Unable to increment banned docs for accountID " + accountId, e);
            }
        }
        if ( XLog.isLoggable(XLog.FINEST) ) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "BannedDocManager", "incrementBannedDocs", 301, 0, "countBanned=" + countBanned, "countIncremented=" + countIncremented, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /**
     * This method should be called whenever we start processing a document.  If the session has first runs, it will
     * either create a new banned doc object entry or increment the p count for the unid
     * @param unid String
     * @param infoType int
     * @param cafSession caf session - can be null.
     * @return boolean true if a banned doc entry was created or its p count incremented
     */
    public boolean startProcesingDoc(final String unid, final int infoType, final CAFSession cafSession)
    {
        if ((null == unid) || unid.isEmpty()) {
            return false;
        }
        //Determine the account Id, first preference is the CAFSession
        long accountId = UserCacheManager.INVALID_ACCOUNT_ID;
        if (null != cafSession)
        {
            accountId = cafSession.getAccountID();
            // An account id of 0 means "unknown", so it falls back to the dispatch thread's user.
            if (0 == accountId) {
                accountId = UserCacheManager.INVALID_ACCOUNT_ID;
            }
        }
        if (UserCacheManager.INVALID_ACCOUNT_ID == accountId)
        {
            try {
                accountId = UserCacheManager.getInstance().getAccountId(Dispatch.getDispatchThreadData().getDbInfo().getTravelerUser());
            } catch (Exception e) {
                if ( XLog.isLoggable(XLog.SEVERE) ) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "BannedDocManager", "startProcesingDoc", 340, 0, "Exception getting the account ID", e);
                }
            }
        }

        if (UserCacheManager.INVALID_ACCOUNT_ID != accountId)
        {
            // The doc info is recorded for the thread even when ban tracking is off;
            // endProcessingDoc clears it.
            Dispatch.getDispatchThreadData().setDocInfo(accountId, unid, infoType);
            if ((null != cafSession)
                    && (Configuration.NTS_BANNED_DOC_LIMIT.getInt() > 0)
                    && (cafSession.getFirstRuns() > 0)) {
                int count = 0;
                try {
                   // The code tries to increment an existing row first and inserts a new row only
                   // when exactly one row was not updated.
                   count = UpdateBannedDocPCountIncrementByUnid.execute(accountId, unid);
                   if (1 == count) {
                       return true;
                   }
                } catch (Exception ex) {
                    if ( XLog.isLoggable(XLog.FINE) ) {
                        XLog.zIMPLfine("com.pelrara.sync.util", "BannedDocManager", "startProcesingDoc", 364, 0, "Exception on UpdateBannedDocPCountIncrementByUnid for unid " + unid + " for accountId=" + accountId, ex);
                    }
                }
                try {
                    InsertBannedDoc.execute(unid, infoType, accountId, 1);
                    return true;
                } catch (Exception ex) {
                    if ( XLog.isLoggable(XLog.FINE) ) {
                        XLog.zIMPLfine("com.pelrara.sync.util", "BannedDocManager", "startProcesingDoc", 375, 0, "Exception on InsertBannedDoc for unid " + unid + " for accountId=" + accountId, ex);
                    }
                }
            }
        }
        return false;
    }

    /**
     * This method should be called whenever we finish processing a document (success).  If the document has a
     * banned doc entry, it will either Delete the banned doc object entry or decrement the p count for the unid.
     * @param unid String
     * @param cafSession from the session.  (can be null)
     * @throws PersistenceException
     */
    public void endProcessingDoc(final String unid, final CAFSession cafSession) throws PersistenceException
    {
        // The thread's doc info is cleared before any early return, so it never leaks to the next
        // document.
        Dispatch.getDispatchThreadData().clearDocInfo();

        if ((null == unid) || unid.isEmpty()) {
            return;
        }
        if (null == cafSession) {
            return;
        }

        long accountId = cafSession.getAccountID();

        if ((-1 == accountId) || (0 == accountId)) {
            return;
        }

        //Determine the ban-doc record for this document
        BannedDocObject bannedDoc = getDocumentByUnid(accountId, unid);

        if (null != bannedDoc)
        {
            // A pcount of 1 or less means this was the last outstanding processing pass, so the
            // whole record is removed.
            if (1 >= bannedDoc.pcount)
            {

                //Delete it.
                deleteDocument(bannedDoc);
            }
            else {
                //Decrement it
                UpdateBannedDocPCountDecrementByUnid.execute(accountId, unid);
            }
        }
    }

    /**
     * This will return a list of BannedDocs (the record may or may not be a banned doc, based upon the failure count) for this account ID.
     * @param accountId long
     * @return List
     */
    public List<BannedDocObject> getBannedDocsForUser(final long accountId) {

        List<BannedDocObject> bannedDoc = new ArrayList<BannedDocObject>();

        try {
            // The query is given the limit, which presumably splits results by fcount, so it may
            // not return every row for the account.
            bannedDoc.addAll(BannedDocObjSelectByAccountId.getArrayList(Configuration.NTS_BANNED_DOC_LIMIT.getInt(), accountId));
        }
        catch (Exception ex) {
            if ( XLog.isLoggable(XLog.SEVERE) ) {
                XLog.zIMPLerror("com.pelrara.sync.util", "BannedDocManager", "getBannedDocsForUser", 437, 0, "Exception for accountId=" + accountId, ex);
            }
        }
        return bannedDoc;
    }
    /**
     * This will return an array (list) of all docs in the database.
     * @return List
     */
    public List<BannedDocObject> getAllDocuments() {

        List<BannedDocObject> bannedDoc = new ArrayList<BannedDocObject>();

        try {
            bannedDoc.addAll(BannedDocObjSelectAll.getArrayList());
        }
        catch (Exception ex) {
            if ( XLog.isLoggable(XLog.SEVERE) ) {
                XLog.zIMPLerror("com.pelrara.sync.util", "BannedDocManager", "getAllDocuments", 456, 0, ex);
            }
        }
        return bannedDoc;
    }
    /**
     * This will return an array (list) of all docs in the database.  It will populate
     * the passed in array lists with the docs of that type if they are not null.
     * @param bannedDocs to be filled with banned docs
     * @param candidateDocs to be filled with candidate docs
     * @return List
     */
    public List<BannedDocObject> getAllDocuments(List<BannedDocObject> bannedDocs, List<BannedDocObject> candidateDocs) {
        return getAllDocuments(-1, bannedDocs, candidateDocs);
    }

    /**
     * This will return an array (list) of all docs in the database for a selected user
     * @param accountId a specific user to be returned, or -1 for all users
     * @param bannedDocs to be filled with banned docs
     * @param candidatesDocs to be filled with candidate docs
     * @return List
     */
    public List<BannedDocObject> getAllDocuments(final long accountId, List<BannedDocObject> bannedDocs, List<BannedDocObject> candidatesDocs) {
        List<BannedDocObject> allDoc = new ArrayList<BannedDocObject>();

        try {
            // An accountId of -1 selects rows from every account.
            if (-1 == accountId) {
                allDoc.addAll(BannedDocObjSelectAll.getArrayList());
            } else {
                allDoc.addAll(BannedDocObjSelectAllByAccountId.getArrayList(accountId));
            }
        }
        catch (Exception ex) {
            if ( XLog.isLoggable(XLog.SEVERE) ) {
                XLog.zIMPLerror("com.pelrara.sync.util", "BannedDocManager", "getAllDocuments", 499, 0, ex);
            }
        }

        if (false == allDoc.isEmpty()) {
            for (BannedDocObject bannedDoc : allDoc) {
                // Banned and candidate states are exclusive because they are the two sides of the
                // same limit check.
                if (bannedDoc.isBanned()) {
                    if (null != bannedDocs) {
                        bannedDocs.add(bannedDoc);
                    }
                } else if (bannedDoc.isCandidate()) {
                    if (null != candidatesDocs) {
                        candidatesDocs.add(bannedDoc);
                    }
                }
            }
        }
        return allDoc;
    }

    /**
     * This will return a single BannedDoc (the record may or may not be a banned doc, based upon the failure count) for this account ID
     * and this unid.
     * @param accountId long
     * @param unid String
     * @return BannedDocObject
     */
    public BannedDocObject getDocumentByUnid(long accountId, String unid) {
        BannedDocObject bannedDoc = null;
        try {
            bannedDoc = BannedDocObjSelectByAccountIdByUnid.getOneRow(accountId, unid);
        }
        catch (Exception ex) {
            if ( XLog.isLoggable(XLog.SEVERE) ) {
                XLog.zIMPLerror("com.pelrara.sync.util", "BannedDocManager", "getDocumentByUnid", 536, 0, "Error getting banned document object for unid " + unid + " for accountId " + accountId, ex);
            }
        }
        return bannedDoc;
    }

    /**
     * This function will mark the specified document as banned.  It could either exist thus far as a 'p' count, a 'f' count, or it could be new.
     * @param accountId long
     * @param unid String
     * @param infoType int
     * @return int number of records affected
     * @throws PersistenceException
     */
    public int setDocumentAsBanned(final long accountId, final String unid, int infoType) throws PersistenceException
    {
        BannedDocObject bannedDocObj = getDocumentByUnid(accountId, unid);

        int count = 0;

        // A new document is inserted as a candidate first and then escalated, so both paths share
        // the update below.
        if (null == bannedDocObj) {
            //Insert a new one with this unid and ACCOUNTID
            count = InsertBannedDoc.execute(unid, infoType, accountId, 1);

            //Verify we can get it
            bannedDocObj = getDocumentByUnid(accountId, unid);
            if (null == bannedDocObj) {
                return 0;
            }
        }

        if (false == bannedDocObj.isBanned()) {
            //Set the Fcount to the current time in minutes (at least NTS_BANNED_DOC_LIMIT) and PCOUNT = 0
            count = UpdateBannedDocSetFCountClearPCount.execute(convertNowTimeToFcount(), accountId, unid);

            if (count > 0) {
                // Only the candidate bucket that matches the old fcount is decremented.
                Stats.addToStat(Stats.BANNED_DOC_COUNT_CANDIDATE_PREFIX + bannedDocObj.fcount, (count*-1), false);
                Stats.addToStat(Stats.BANNED_DOC_COUNT_BANNED, count);
            }
        }else{
            count = 1;  //Already banned.
        }
        return count;

    }
    /**
     * This function will remove the specified document as banned.
     * @param bannedDoc (accountId long, unid String)
     * @return int number of records affected
     * @throws PersistenceException
     */
    public int removeDocumentAsBanned(final BannedDocObject bannedDoc) throws PersistenceException
    {

        int count = 0;

        //Reset the failure count to 0
        count = UpdateBannedDocSetFCount.execute(0, bannedDoc.tsAccountID, bannedDoc.guid);

        if (count > 0) {
            if (bannedDoc.isBanned()) {
                Stats.addToStat(Stats.BANNED_DOC_COUNT_BANNED_REMOVED, count);
            } else {
                Stats.addToStat(Stats.BANNED_DOC_COUNT_CANDIDATE_PREFIX + bannedDoc.fcount, (count*-1), false);
            }
        }
        return count;
    }

    private static final String ALARM_NAME = "PurgeBannedDocs";
    /**
     * This starts the purge cycle by scheduling the purge alarm.  The alarm removes old candidates and banned docs
     * that no longer have a mapping entry, and then reschedules itself.
     */
    public static void startPurgeCycle() {

        // The first purge runs 60 seconds after start, and later ones use the configured interval.
        WallClock.getInstance().addAlarm(ALARM_NAME, 60, alarmable);
    }

    /**
     * The purge alarm; it reschedules itself every NTS_BANNED_DOC_PURGE_INTERVAL_SEC seconds.
     */
    private static WallClock.Alarmable alarmable = new WallClock.Alarmable() {
        public void alarmCallback() {

            if (Dispatch.isQuitRequested()) {
                if ( XLog.isLoggable(XLog.FINEST) ) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", "BannedDocManager", "alarmCallback", 627, 0, "Quit has been requested, so this alarm is being aborted");
                }
                return;
            }
            try {
                // Select all of the documents and process them based on their state and last update
                final List<BannedDocObject> allDocs = BannedDocManager.getInstance().getAllDocuments();

                // Multiplying a long keeps the day-to-milliseconds conversion from overflowing; 30
                // days, for example, equals 2,592,000,000 ms.
                final long purgeTime = System.currentTimeMillis() - (Configuration.NTS_BANNED_DOC_MAX_AGE_DAYS.getLong() * 24 * 60 * 60 * 1000);
                final Timestamp purgeTimestamp = new Timestamp(purgeTime);

                for (BannedDocObject docMap : allDocs) {

                    // Old candidates are purged by age, while banned docs are purged only once
                    // their mapping row is gone, whatever their age.
                    if (docMap.isCandidate() && purgeTimestamp.after(docMap.lastUpdated)) {
                        //Candidate, and old enough
                        BannedDocManager.getInstance().deleteDocument(docMap);
                    }
                    else if (docMap.isBanned()) {
                        //Is the 'banned doc' still in our mapping DB?
                        GuidMapResultSet guidMap = GUIDMAPSelectByGUID.getOneRow(docMap.tsAccountID, docMap.guid);
                        if (null == guidMap) {
                            //No longer mapped, so remove it.
                            BannedDocManager.getInstance().deleteDocument(docMap);
                        }
                    }
                }
            } catch (DBConnectionsAllUsedException dbConnectionsAllUsedEx) {
                if ( XLog.isLoggable(XLog.INFO) ) {
                    XLog.zIMPLinfo("com.pelrara.sync.util", "BannedDocManager", "alarmCallback", 657, 0, dbConnectionsAllUsedEx);
                }
            } catch (PersistenceException e) {
                if ( XLog.isLoggable(XLog.SEVERE) ) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "BannedDocManager", "alarmCallback", 661, 0, e);
                }
            }
            finally {
                // The alarm is rescheduled in finally so errors do not stop the cycle; the early
                // quit return skips this and ends it.
                WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_BANNED_DOC_PURGE_INTERVAL_SEC.getInt(), this);
            }
        }
        public void alarmShutdown() {
        }
    };

    /*
     * This checks to see if the admin has created a "ToBeBanned.txt" file which contains documents to be Banned.
     * Each line is "accountId;unid;infoType"; lines starting with '#' are ignored.
     */
    public void processToBeBanned() {
        File banFile = new File(XLogManager.logDirectory + "ToBeBanned.txt");

        if (banFile.exists()) {
            BufferedReader br;
            String line;
            String[] parm;
            try {
                br = new BufferedReader(new FileReader(banFile));
                line = br.readLine();
                while (line != null) {
                    //Process the ToBeBanned Doc line
                    line = line.trim();

                    // Blank lines and lines starting with '#' are skipped; trimming first allows
                    // leading whitespace.
                    if (false == line.isEmpty() && ('#' != line.charAt(0))) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.util", "BannedDocManager", "processToBeBanned", 700, 0, "Banning document:" + line);
                        }

                        // Any bad line throws and stops processing, and the file is then not
                        // deleted, so lines already handled are applied again next time.
                        parm = line.split(";");
                        final long accountId = Long.valueOf(parm[0]);
                        final String unid = parm[1];
                        final int infoType = Integer.parseInt(parm[2]);
                        setDocumentAsBanned(accountId, unid, infoType);
                    }
                    line = br.readLine();
                }
                br.close();
                // Now delete the file
                banFile.delete();
            } catch(Exception ex) {
                if ( XLog.isLoggable(XLog.FINEST) ) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", "BannedDocManager", "processToBeBanned", 714, 0, "Exception reading ToBeBanned file", ex);
                }
            }
        }
    }
}
