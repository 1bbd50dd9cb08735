package com.pelrara.sync.db;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.util.LimitedLinkedHashMap;
import com.pelrara.sync.db.queries.DeleteCalInstanceMapByAppt;
import com.pelrara.sync.db.queries.DeleteGuidMappingWhereAccountIdLGUID;
import com.pelrara.sync.db.queries.InsertGuidMappingInsertLong;
import com.pelrara.sync.db.queries.SelectDatabaseTSCloud;
import com.pelrara.sync.db.queries.SelectFolderFromLGUID;
import com.pelrara.sync.db.queries.SelectFolderTypeforGuid;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.db.queries.UpdateFolderNameWhereAccountIdLGUID;
import com.pelrara.sync.db.queries.UpdateMappingRemapLong;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @brief SyncDataStore : used as a data store access object for the sync integration subtree.
 */
public class SyncDataStore
{
    /**
     * Initial capacity given to each cache; the upper bound comes from configuration in
     * MAX_CACHE_SIZE.
     */
    private static final int LGUID_CACHE_SIZE = 100;
    private static final int MAX_CACHE_SIZE = Configuration.NTS_MAX_GUID_CACHE.getInt();

    /**
     * In memory caches of the GUID mappings, keyed by account and lguid or by account, guid and info type.
     */
    final protected LimitedLinkedHashMap<String, SelectGUIDFromAccountIdLGUID.ResultRow> lguidCache = new LimitedLinkedHashMap<String, SelectGUIDFromAccountIdLGUID.ResultRow>(
            LGUID_CACHE_SIZE, MAX_CACHE_SIZE);
    /**
     * Both caches are guarded by the lguidCache monitor, never by their own; any new access to
     * guidCache must also synchronize on lguidCache or the two maps can drift apart.
     */
    final protected LimitedLinkedHashMap<String, SelectLGUIDFromGUID.ResultRow> guidCache = new LimitedLinkedHashMap<String, SelectLGUIDFromGUID.ResultRow>(
            LGUID_CACHE_SIZE, MAX_CACHE_SIZE);

    /**
     * Eager singleton, so both caches are process-wide and shared by every account and thread.
     */
    private static final SyncDataStore instance = new SyncDataStore();

    /**
     * Hidden default constructor.
     */
    protected SyncDataStore()
    {
    }

    /**
     * getInstance : Static method to always return the same instance of this class.
     *
     * @return Static reference to the sole instance of this class.
     */
    static public SyncDataStore getInstance()
    {
        return instance;
    }

    /**
     * Get the database timestamp.
     *
     * @return Database timestamp.
     */
    public final Timestamp getDatabaseTimeStamp()
    {
        // Stays null when the query fails, because the exception is logged and swallowed; callers
        // must handle a null timestamp.
        Timestamp result = null;
        try
        {
            SelectDatabaseTSCloud.ResultRow rr = SelectDatabaseTSCloud.getOneRow();
            result = rr.ts;
        }
        catch (Exception e)
        {
            final String msg = MsgResource.getMessage("ESM_PRST_003", e.getMessage()); //$NON-NLS-1$
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.db", "SyncDataStore", "getDatabaseTimeStamp", 122, 0, msg, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                    "getDatabaseTimeStamp", 125, 0, result); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * 
     * @param accountId Database ID of the accounts table
     * @param lguid Long ID of the mapped item
     * @return GUID and folder if it's guid is mapped, null otherwise.
     * @throws PersistenceException
     */
    public final SelectGUIDFromAccountIdLGUID.ResultRow getGUIDFromLGuid(long accountId, long lguid) throws PersistenceException
    {
        SelectGUIDFromAccountIdLGUID.ResultRow retval = null;
        long timeStarted = System.currentTimeMillis(); // debug timing

        // The value -1 is rejected before the cache or database are touched; any other account id,
        // including 0, is passed through.
        if (-1 == accountId)
        {
            throw new PersistenceException("Invalid Account Id " + accountId);
        }

        // Only the lookup is locked; the database read below runs unlocked, so two threads that
        // miss at the same time both query and both store, with the later put winning.
        synchronized (lguidCache)
        {
            retval = lguidCache.get(generateLGuidCacheKey(accountId, lguid)); // try the cache first
        }

        if (retval != null)
        {
            if (XLog.isLoggable(XLog.FINEST))
            { // logging
                XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                        "getGUIDFromLGuid", 160, 0, "retval=" + retval, "lguid=" + lguid, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "found in cache? yes", //$NON-NLS-1$
                        "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
            } // logging
            return retval;
        }

        // A null result is not cached, so an unmapped lguid is looked up in the database again on
        // every call.
        retval = SelectGUIDFromAccountIdLGUID.getOneRow(accountId, lguid);

        if (retval != null)
        {
            synchronized (lguidCache)
            {
                lguidCache.put(generateLGuidCacheKey(accountId, lguid), retval); // save to the cache

                // update the other cache - might as well so we don't do the same query twice
                if (retval.guid != null && !"".equals(retval.guid)) //$NON-NLS-1$
                {
                    // stuff into the cache
                    SelectLGUIDFromGUID.ResultRow saveVal = new SelectLGUIDFromGUID.ResultRow();
                    saveVal.lguid = lguid;
                    saveVal.folder = retval.folder;
                    // The reverse key uses the account id stored in the row, not the accountId
                    // argument, so the two caches agree only while those match.
                    guidCache.put(
                            generateGuidCacheKey(retval.tsAccountID, retval.guid, retval.infoType),
                            saveVal);
                }
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        { // logging
            XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", "getGUIDFromLGuid", //$NON-NLS-1$ //$NON-NLS-2$
                    183, 0, "retval=" + retval, "lguid=" + lguid, "found in cache? no", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
        } // logging
        return retval;
    }

    /**
     * 
     * @param guid
     * @param tsAccountID
     * @param infoType
     * @return LGUID and folder if it's guid is mapped, null otherwise.
     * @throws PersistenceException
     */
    public final SelectLGUIDFromGUID.ResultRow getLongFromGUID(String guid, final long tsAccountID, final int infoType)
            throws PersistenceException
    {
        SelectLGUIDFromGUID.ResultRow retval = null;
        long timeStarted = System.currentTimeMillis(); // debug timing

        // Locks lguidCache even though guidCache is read, following the single-monitor rule both
        // caches share.
        synchronized (lguidCache)
        {
            retval = guidCache.get(generateGuidCacheKey(tsAccountID, guid, infoType));
        }
        if (retval != null)
        {
            if (XLog.isLoggable(XLog.FINEST))
            { // logging
                XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                        "getLongFromGUID", 214, 0, "guid=" + guid, "retval from lguidCache", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "retval=" + retval, "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
            } // logging
            return retval;
        }

        // Unlike getGUIDFromLGuid, a database hit here is not written back to either cache, so
        // repeated misses keep querying until some other path fills the cache.
        retval = SelectLGUIDFromGUID.getOneRow(tsAccountID, guid, infoType);

        if (XLog.isLoggable(XLog.FINEST))
        { // logging
            XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                    "getLongFromGUID", 221, 0, "guid=" + guid, "retval from Select", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "retval=" + retval, "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
        } // logging

        return retval;
    }
    
    

    // delete the in-memory cache
    public final boolean clearCacheForAccount(long tsAccountID)
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                    "clearCacheForAccount", 236, 0, tsAccountID); //$NON-NLS-1$
        }

        // Have to go through and delete each one manually. Put things together in object we are trying to remove.
        boolean found = false;
        // Entries are collected first and removed afterwards, because removing from guidCache
        // while iterating its entry set would break the iteration.
        List<Map.Entry<String, SelectLGUIDFromGUID.ResultRow>> deleteMe = new ArrayList<Map.Entry<String, SelectLGUIDFromGUID.ResultRow>>();
        synchronized (lguidCache)
        {
            // flush all the entries for this accountID 
            for (Map.Entry<String, SelectLGUIDFromGUID.ResultRow> guidEntry : guidCache.entrySet())
            {
                // Keys are prefixed with the account id followed by ">>", so account 12 matches
                // "12>>..." but not "123>>..."; the delimiter is what prevents that prefix clash.
                if (guidEntry.getKey().startsWith(tsAccountID + ">>"))
                    deleteMe.add(guidEntry);
            }
            
            // Only guidCache is scanned, so lguidCache entries for rows that never had a guid, or
            // whose reverse entry was evicted, remain; the result reports only what the guid cache
            // held.
            if(!deleteMe.isEmpty()) found = true;

            for (Map.Entry<String, SelectLGUIDFromGUID.ResultRow> guidEntry : deleteMe)
            {
                // The lguid stored in the reverse entry locates the matching forward entry; both
                // go in the same locked section so neither map sees the other half-cleared.
                lguidCache.remove(generateLGuidCacheKey(tsAccountID, guidEntry.getValue().lguid));
                guidCache.remove(guidEntry.getKey());
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                    "clearCacheForAccount", 262, 0, found); //$NON-NLS-1$
        }
        return found;
    }

    /**
     * Removes the mapping from DB, memory.
     * 
     * @param accountId
     * @param lguid
     * @throws PersistenceException
     */
    public final void removeMapping(long accountId, long lguid) throws PersistenceException
    {
        long timeStarted = System.currentTimeMillis(); // debug timing

        SelectGUIDFromAccountIdLGUID.ResultRow inmem = null;
        if (-1 == accountId)
        {
            throw new PersistenceException("Invalid Account Id " + accountId);
        }

        synchronized (lguidCache)
        {
            // we will have to delete from guid and from lguid cache
            inmem = lguidCache.remove(generateLGuidCacheKey(accountId, lguid));
            if (inmem != null)
            {
                guidCache.remove(generateGuidCacheKey(accountId, inmem.guid, inmem.infoType));
            }
        }

        // deal with meetings
        if (inmem != null)
        {
            // The extra calendar cleanup depends on the cached row, so it runs only when the
            // mapping was present in lguidCache.
            if (inmem.infoType == ActionConstants.FIELD_TYPE_EVENT_ID)

            {
                DeleteCalInstanceMapByAppt.execute(inmem.tsAccountID, inmem.guid);
            }
        }

        // from the DB
        DeleteGuidMappingWhereAccountIdLGUID.execute(accountId, lguid);

        if (XLog.isLoggable(XLog.FINEST))
        { // logging
            XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", "removeMapping", //$NON-NLS-1$ //$NON-NLS-2$
                    299, 0, "lguid=" + lguid, "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
        } // logging
    }

    /**
     * Inserts the mapping data in DB and cache.
     * 
     * @param guid
     * @param infoType
     * @param accountId
     * @param folder
     * @param lguid
     * @return
     * @throws PersistenceException
     */
    public final boolean insertMappingData(final String guid, final int infoType, final long accountId,
            final String folder, long lguid) throws PersistenceException
    {
        boolean retval = false;
        long timeStarted = System.currentTimeMillis(); // debug timing

        // The caches are updated before the database insert; if the insert throws, the new
        // mapping is taken out of them again.
        synchronized (lguidCache)
        {
            SelectGUIDFromAccountIdLGUID.ResultRow saveVal = new SelectGUIDFromAccountIdLGUID.ResultRow();
            saveVal.guid = guid;
            saveVal.tsAccountID = accountId;
            saveVal.folder = folder;
            saveVal.infoType = infoType;
            lguidCache.put(generateLGuidCacheKey(accountId, lguid), saveVal);

            // update the other cache
            if (guid != null && !"".equals(guid)) //$NON-NLS-1$
            {
                SelectLGUIDFromGUID.ResultRow saveVal2 = new SelectLGUIDFromGUID.ResultRow();
                saveVal2.lguid = lguid;
                saveVal2.folder = folder;
                guidCache.put(generateGuidCacheKey(accountId, guid, infoType), saveVal2);
            }
        }

        try
        {
            // Blank or null folders are stored as a single space, while the caches keep the value
            // as passed, so a cached folder and a freshly read one can differ in this case.
            InsertGuidMappingInsertLong.execute(lguid, guid, infoType, accountId, changeBlankToSpace(folder));
            retval = true;
        }
        catch (PersistenceException persistenceEx)
        {
            synchronized (lguidCache)
            {
                lguidCache.remove(generateLGuidCacheKey(accountId, lguid));
                guidCache.remove(generateGuidCacheKey(accountId, guid, infoType));
            }
            // A duplicate key cancels the sync; any other failure is rethrown
            if (persistenceEx.isDuplicateKeyException())
            {
                CanceledSyncException cancelSyncEx = new CanceledSyncException("Canceling sync because of "
                        + persistenceEx.getMessage() + " for accountId(" + accountId + ") InfoType(" + infoType
                        + ") Domino Unid(" + guid + ")", persistenceEx);
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                            "insertMappingData", 355, 0, persistenceEx); //$NON-NLS-1$
                }
                throw cancelSyncEx;
            }
            else
            {
                throw persistenceEx;
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        { // logging
            XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                    "insertMappingData", 361, 0, "retval=" + retval, "lguid=" + lguid, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "guid=" + guid, "accountId=" + accountId, "infoType=" + infoType, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "folder=" + folder, "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
        } // logging
        return retval;
    }

    /**
     * Remaps the entry in the DB and cache. Inserts the new data if it does not already exist in the mapping table.
     * 
     * @param oldguid
     * @param oldfolder
     * @param oldlguid
     * @param newguid
     * @param newfolder
     * @param newType
     * @param newlguid
     * @param accountID
     * @return
     * @throws PersistenceException
     */
    public final boolean remapMappingData(final String oldguid, final String oldfolder, final long oldlguid,
            final String newguid, final String newfolder, final int newType, final long newlguid, final long accountID)
            throws PersistenceException
    {
        boolean retval = false;
        long timeStarted = System.currentTimeMillis(); // debug timing

        // The cache drops the old lguid and old guid entries, then gets the new mapping.
        synchronized (lguidCache)
        {
            SelectGUIDFromAccountIdLGUID.ResultRow inmem = lguidCache.remove(generateLGuidCacheKey(accountID, oldlguid));
            if (inmem != null)
            {
                guidCache.remove(generateGuidCacheKey(accountID, inmem.guid, inmem.infoType));
            }

            SelectGUIDFromAccountIdLGUID.ResultRow saveVal = new SelectGUIDFromAccountIdLGUID.ResultRow();
            saveVal.guid = newguid;
            saveVal.tsAccountID = accountID;
            saveVal.folder = newfolder;
            saveVal.infoType = newType;
            lguidCache.put(generateLGuidCacheKey(accountID, newlguid), saveVal);

            // update the other cache
            if (newguid != null && !"".equals(newguid)) //$NON-NLS-1$
            {
                SelectLGUIDFromGUID.ResultRow saveVal2 = new SelectLGUIDFromGUID.ResultRow();
                saveVal2.lguid = newlguid;
                saveVal2.folder = newfolder;
                guidCache.put(generateGuidCacheKey(accountID, newguid, newType), saveVal2);
            }
        }

        int i = 0;
        
        try
        {
            // The update matches on oldguid only; oldfolder and oldlguid are used just for
            // logging.
            i = UpdateMappingRemapLong.execute(newlguid, newguid, newType, newfolder, accountID, oldguid);
        }
        catch (PersistenceException persistenceEx)
        {
            synchronized (lguidCache)
            {
                lguidCache.remove(generateLGuidCacheKey(accountID, newlguid));
                guidCache.remove(generateGuidCacheKey(accountID, newguid, newType));
            }
            // A duplicate key cancels the sync; any other failure is rethrown
            if (persistenceEx.isDuplicateKeyException())
            {
                CanceledSyncException cancelSyncEx = new CanceledSyncException("Canceling sync because of "
                        + persistenceEx.getMessage() + " for accountId(" + accountID + ") InfoType(" + newType
                        + ") Domino Unid(" + newguid + ")", persistenceEx);
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                            "remapMappingData", 430, 0, persistenceEx); //$NON-NLS-1$
                }
                throw cancelSyncEx;
            }
            else
            {
                throw persistenceEx;
            }
        }
        // If there are no rows that were updated then this entry was not present in the db. So inserting it anew
        if (i == 0)
        {
            if (XLog.isLoggable(XLog.FINE))
            {
                XLog.zIMPLfine("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                        "remapMappingData", 444, 0, "Item is not present in GUIDMAP.  Going to insert the values instead");
            }
            // The fallback insert repeats the cache puts and can itself turn a duplicate key into
            // CanceledSyncException.
            retval = insertMappingData(newguid, newType, accountID, newfolder, newlguid);
        }
        else
        {
            retval = true;
        }

        if (XLog.isLoggable(XLog.FINEST))
        { // logging
            XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", "remapMappingData",
                    452, 0, "retval=" + retval, "oldguid=" + oldguid, "oldfolder=" + oldfolder,
                    "oldlguid=" + oldlguid, "newguid=" + newguid, "newfolder=" + newfolder, "newlguid=" + newlguid,
                    "accountID=" + accountID, "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms");
        } // logging
        return retval;
    }

    /**
     * Returns all folder and type rows mapped to the given guid.
     * 
     * @param muri
     * @param accountID
     * @param guid
     * @return the rows found, or null if the guid is null or nothing is mapped
     * @throws PersistenceException
     */
    public final List<SelectFolderTypeforGuid.ResultRow> getFolderTypesForSyncObj(final MappedURI muri,
            final long accountID, final String guid) throws PersistenceException
    {
        if (guid == null)
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                        "getFolderTypesForSyncObj", 484, 0, "guid=null"); //$NON-NLS-1$
            }
            return null;
        }
        long timeStarted = System.currentTimeMillis(); // debug timing

        List<SelectFolderTypeforGuid.ResultRow> rrs = SelectFolderTypeforGuid.getArrayList(accountID, guid);

        // An empty list is reported as null, so callers only need a null check.
        if (rrs != null && !rrs.isEmpty())
        {
            return rrs;
        }
        if (XLog.isLoggable(XLog.FINEST))
        { // logging
            XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                    "getFolderTypesForSyncObj", 494, 0, "Null result rows", "guid=" + guid, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
        } // logging
        return null;
    }

    /**
     * Returns the first folder and type row mapped to the given guid that has a folder, or the last row if none has one.
     * 
     * @param muri
     * @param accountID
     * @param guid
     * @return the row found, or null if the guid is null or nothing is mapped
     * @throws PersistenceException
     */
    public final SelectFolderTypeforGuid.ResultRow getFolderTypeForSyncObj(final MappedURI muri, final long accountID, final String guid)
            throws PersistenceException
    {
        if (guid == null)
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                        "getFolderTypeForSyncObj", 521, 0, "guid=null"); //$NON-NLS-1$
            }
            return null;
        }
        long timeStarted = System.currentTimeMillis(); // debug timing

        List<SelectFolderTypeforGuid.ResultRow> rrs = SelectFolderTypeforGuid.getArrayList(accountID, guid);

        if (rrs != null && !rrs.isEmpty())
        {
            SelectFolderTypeforGuid.ResultRow rr = null;
            // Picks the first row with a non-empty folder; if none has one, rr ends up as the last
            // row, so for rows A(""), B(null) the result is B.
            for (SelectFolderTypeforGuid.ResultRow rrCurrent : rrs)
            {
                rr = rrCurrent;
                // Look for the first one with a folder
                if (rr.folder == null || rr.folder.isEmpty())
                {
                    continue;
                }
                break;
            }

            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                        "getFolderTypeForSyncObj", 547, 0, "Folder:'" + rr.folder + "' Type:" + rr.infotype, "guid=" //$NON-NLS-1$ //$NON-NLS-2$
                                + guid, "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            return rr;
        }
        if (XLog.isLoggable(XLog.FINEST))
        { // logging
            XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", //$NON-NLS-1$ //$NON-NLS-2$
                    "getFolderTypeForSyncObj", 531, 0, "Null result rows", "guid=" + guid, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
        } // logging
        return null;
    }

    public final boolean updateFolderName(final long accountId, final String folder, final long lguid)
            throws PersistenceException
    {
        boolean retval = false;
        long timeStarted = System.currentTimeMillis(); // debug timing

        SelectFolderFromLGUID.ResultRow rr = SelectFolderFromLGUID.getOneRow(accountId, lguid);

        // The update is skipped when the stored folder already equals the new one; a missing row
        // still issues an update, which may touch nothing, and the method still returns true.
        if (null == rr || null == rr.folder || !rr.folder.equals(folder))
        {
            UpdateFolderNameWhereAccountIdLGUID.execute(folder, accountId, lguid);
        }

        retval = true;

        synchronized (lguidCache)
        {
            SelectGUIDFromAccountIdLGUID.ResultRow saveVal = lguidCache.get(generateLGuidCacheKey(accountId, lguid));
            if (null != saveVal)
            {
                // The cached row object is changed in place, so the put that follows only
                // refreshes its position in the map, not its contents.
                saveVal.folder = folder;
                lguidCache.put(generateLGuidCacheKey(accountId, lguid), saveVal);

                if (null != saveVal.guid && !saveVal.guid.isEmpty())
                {
                    SelectLGUIDFromGUID.ResultRow saveVal2 = guidCache.get(generateGuidCacheKey(saveVal.tsAccountID,
                            saveVal.guid, saveVal.infoType));
                    if (null != saveVal2)
                    {
                        saveVal2.folder = folder;
                        guidCache.put(generateGuidCacheKey(saveVal.tsAccountID, saveVal.guid, saveVal.infoType),
                                saveVal2);
                    }
                }
            }
        }
        if (XLog.isLoggable(XLog.FINEST))
        { // logging
            XLog.zIMPLexiting("com.pelrara.sync.db", "SyncDataStore", "updateFolderName",
                    598, 0, "folder=" + folder, "lguid" + lguid, "retval=" + retval,
                    "elapsed time=" + (System.currentTimeMillis() - timeStarted) + "ms");
        } // logging

        return retval;
    }

    /**
     * Converts null or "" to " " before the value is stored; any other string is passed unchanged.
     */
    private final String changeBlankToSpace(String s)
    {
        return (null != s && !s.isEmpty()) ? s : " "; //$NON-NLS-1$
    }

    /**
     * Helper to generate the cache key for the lguid cache.
     * 
     * @param accountId
     * @param lguid
     * @return
     */
    private String generateLGuidCacheKey(long accountId, long lguid)
    {
        // For example, account 7 and lguid 42 give "7>>42".
        return Long.toString(accountId) + ">>" + Long.toString(lguid); //$NON-NLS-1$
    }

    /**
     * Helper to generate the cache key for the guid cache.
     * 
     * @param accountId
     * @param backEndGuid The ID of the object in the Backend System.
     * @param infoType
     * @return
     */
    private String generateGuidCacheKey(long accountId, String backEndGuid, int infoType)
    {
        // For example, account 7, guid "abc" and infoType 3 give "7>>abc>>3"; a null guid produces
        // "7>>null>>3".
        return Long.toString(accountId) + ">>" + backEndGuid + ">>" + Integer.toString(infoType); //$NON-NLS-1$
    }
}
