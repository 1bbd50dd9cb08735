/*
 * Holds a table of named SELECT statements and a main method that hands the table to the inherited
 * buildFiles generator. Each row pairs a query name and description with SQL text, where tables
 * are written as @tab(...) markers, plus a typed parameter list and a typed result list. The
 * queries read ACCOUNT, guidmap, BANNEDDOC, TS_SYNC_TIMESTAMP_FOLDER and TS_GUD_TIMESTAMP, and
 * more than half of them bind an account id as a parameter. Some nest subqueries on guidmap, for
 * instance to find type -26 rows whose FOLDER has no type -27 row with a matching BACKEND_GUID for
 * the same account. Nothing in the class runs SQL; static main is its only behaviour.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

/**
 * Query maker class: builds SELECT queries.
 */
public class CAFSelectMake extends QueriesMake
{
    /**
     * Protected and empty because generation goes through the static main and needs no instance;
     * outside the package only a subclass can reach this constructor.
     */
    protected CAFSelectMake()
    {
    }

    protected final static String[][] s_query = {
/* name, comment, sql expression, parameters, results */
{ "SelectDatabaseTSCloud","SQL_QUERY_GET_DATABASE_TS_CLOUD ","SELECT CURRENT_TIMESTAMP from @tab(GUIDNEXT)","","Timestamp ts" },
{ "TestTableExistence","Runs a DUMMY SELECT on GUIDNEXT table","SELECT GUIDNEXT FROM @tab(GUIDNEXT)","","long guidNext" },
{ "SelecttsAccountIDFromName","Retrieves the tsAccountID from the login name","SELECT ACCOUNT_ID FROM @tab(ACCOUNT) where LOGIN_NAME_HASH=? AND LOGIN_NAME=?","hash loginName, String loginName","long tsAccountID" },
{ "SelectNameAll","Retrieves all the the login names","SELECT LOGIN_NAME FROM @tab(ACCOUNT)","","String loginName" },
{ "SelectNameFromAccountID","Retrieves the login name from the accountId","SELECT LOGIN_NAME FROM @tab(ACCOUNT) where ACCOUNT_ID=?","long accountID","String loginName" },
{ "SelectUsersNotPrimeSyncedSince","Selects the login names for users that haven't primesynced since given date","SELECT LOGIN_NAME FROM @tab(ACCOUNT) where ACCOUNT_ID IN (SELECT DISTINCT TS_ACCOUNT_ID FROM @tab(TS_SYNC_TIMESTAMP_FOLDER) @derbyindex(IDX_TS_SYNC_TSP_F_4) where TS_LAST_SYNC_TIME_HR < ?)","long timeOfLastPrimesyncHr","String userId" },
{ "SelectGUIDFromAccountIdLGUID","SQL_QUERY_MAPPING_GET_GUID_FROM_LONG ","SELECT BACKEND_GUID, TS_ACCOUNT_ID, TYPE, FOLDER, FCOUNT FROM @tab(guidmap) where TS_ACCOUNT_ID=? and CAF_GUID = ?","long accountId, long lguid","String guid, long tsAccountID, int infoType, String folder, int fcount" },
{ "SelectFolderTypeforGuid","Selects the folder and info type for the given guid","SELECT FOLDER, TYPE FROM @tab(guidmap) where TS_ACCOUNT_ID = ? and BACKEND_GUID = ?","long tsAccountID, String guid","String folder, int infotype" },
{ "SelectFolderFromLGUID","Selects the folder for the given lguid","SELECT FOLDER FROM @tab(guidmap) where TS_ACCOUNT_ID = ? and CAF_GUID = ?","long tsAccountID, long lguid","String folder" },
{ "SelectLGUIDFromGUID","Selects the LGUID and folder from GUID","SELECT CAF_GUID, FOLDER FROM @tab(guidmap) where TS_ACCOUNT_ID = ? and BACKEND_GUID = ? and TYPE= ?","long tsAccountID, String guid, int type","long lguid, String folder" },
{ "SelectGUIDFromLGUID","Selects the GUID and folder from LGUID","SELECT BACKEND_GUID FROM @tab(guidmap) where TS_ACCOUNT_ID = ? and CAF_GUID = ? and TYPE= ?","long tsAccountID, long lguid, int type","String guid" },
{ "SelectGUIDAndLGUIDFromFolder","Selects the GUID and LGUID from folder","SELECT BACKEND_GUID, CAF_GUID FROM @tab(guidmap) where TS_ACCOUNT_ID = ? and TYPE=? and FOLDER = ?","long tsAccountID, int type, String folder","String guid, long lguid" },
{ "SelectGUIDAndLGUIDFromFolderInSyncOrder","Selects the GUID and LGUID from folder ordered by sync time in device descending","SELECT BACKEND_GUID, CAF_GUID FROM @tab(guidmap) g inner join @tab(TS_GUD_TIMESTAMP) on CAF_GUID = TS_GUD_RECORD_ID where g.TS_ACCOUNT_ID = ? and TYPE = ? and FOLDER = ? and TS_CACHE1 = ? order by TS_MOD_TIME_IN_DEVICE ASC","long tsAccountID, int type, String folder, int role","String guid, long lguid" },
{ "SelectGUIDForAccountAndType","Selects LGUID and UNID from GuidMap for a particular type and account","SELECT CAF_GUID, BACKEND_GUID FROM @tab(guidmap) where TS_ACCOUNT_ID = ? and TYPE= ?","long tsAccountID, int type","long lguid, String guid" },
{ "SelectAllForAccount","Selects the cafGUID, backendGUID, folder and info type for the given accountId","SELECT CAF_GUID, BACKEND_GUID, FOLDER, TYPE, PCOUNT, FCOUNT FROM @tab(guidmap) where TS_ACCOUNT_ID = ?","long tsAccountID","long cafGUID, String guid, String folder, int infotype, int pcount, int fcount" },
{ "NullFolderMappingsByUser","Select to find all emails with null folders for a user","select e.folder, e.backend_guid, e.caf_guid, e.ts_account_id from @tab(guidmap) e where e.type=-26 and e.ts_account_id=? and not exists (select * from @tab(guidmap) f where f.type=-27 and f.ts_account_id=e.ts_account_id and f.backend_guid=e.folder)","long tsAccountID","String folder, String guid, long lguid, long accountId" },
{ "NullFolderMappingsAllUsers","Select to find all emails with null folders for all users","select e.folder, e.backend_guid, e.caf_guid, a.account_id from @tab(ACCOUNT) a inner join @tab(guidmap) e on a.account_id=e.ts_account_id and e.type=-26 where not exists (select * from @tab(guidmap) f where f.type=-27 and f.ts_account_id=e.ts_account_id and f.backend_guid=e.folder)","","String folder, String guid, long lguid, long accountId" },
{ "NullFolderNamesByUser","Select to find all folder records with a null name for a user","select f.backend_guid, f.caf_guid, f.ts_account_id from @tab(guidmap) f where f.type=-27 and f.ts_account_id=? and f.folder in ('',' ')","long tsAccountID","String guid, long lguid, long accountId" },
{ "NullFolderNamesAllUsers","Select to find all folder records with a null name for all users","select f.backend_guid, f.caf_guid, f.ts_account_id from @tab(guidmap) f where f.type=-27 and f.folder in ('',' ')","","String guid, long lguid, long accountId" },
{ "MaxUsersWithFolderProblems","Select to find a given number of accounts with folder problems","select @top(?rowLimit) a.login_name from @tab(ACCOUNT) a where exists (select * from @tab(guidmap) f where a.account_id=f.ts_account_id and f.type=-27 and f.folder in ('',' ')) or exists(select * from @tab(guidmap) e where a.account_id=e.ts_account_id and e.type=-26 and not exists (select * from @tab(guidmap) f where f.type=-27 and f.ts_account_id=e.ts_account_id and f.backend_guid=e.folder)) @fetch(?rowLimit)","RowLimit rowLimit","String loginName" },
{ "GUIDMAPSelectByGUID","Selects the cafGUID, backendGUID, folder and info type for the given accountId","SELECT CAF_GUID, BACKEND_GUID, TS_ACCOUNT_ID, TYPE, FOLDER, FCOUNT FROM @tab(guidmap) where  TS_ACCOUNT_ID = ?  and BACKEND_GUID = ?","long tsAccountID, String guid","long cafGUID, String guid, long tsAccountID, int infotype, String folder, int fcount" },
{ "SelectOrphanedGuidmap","This class retrieves a list of guidmap entries with accountIds that are not present in the account table","select DISTINCT TS_ACCOUNT_ID from @tab(GUIDMAP) where TS_ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long tsAccountId" },
{ "CountAllGuidmap","Counts all of the records in the guidmap table","select count(*) from @tab(GUIDMAP)","","long count" },
{ "BannedDocObjSelectByAccountId","Selects Banned Doc by account","SELECT BACKEND_GUID, TS_ACCOUNT_ID, TYPE, PCOUNT, FCOUNT, LASTUPDATED FROM @tab(BANNEDDOC) where FCOUNT >= ? and TS_ACCOUNT_ID = ? ","int fcount, long tsAccountID","String guid, long tsAccountID, int infotype, int pcount, int fcount, Timestamp lastUpdated" },
{ "BannedDocObjSelectByAccountIdByUnid","Selects Banned Doc by account and Unid","SELECT BACKEND_GUID, TS_ACCOUNT_ID, TYPE, PCOUNT, FCOUNT, LASTUPDATED FROM @tab(BANNEDDOC) where TS_ACCOUNT_ID = ? and BACKEND_GUID= ?","long tsAccountID, String BACKEND_GUID","String guid, long tsAccountID, int infotype, int pcount, int fcount, Timestamp lastUpdated" },
{ "BannedDocObjSelectAllByAccountId","Selects all Banned Docs by account","SELECT BACKEND_GUID, TS_ACCOUNT_ID, TYPE, PCOUNT, FCOUNT, LASTUPDATED FROM @tab(BANNEDDOC) where TS_ACCOUNT_ID = ? ","long tsAccountID","String guid, long tsAccountID, int infotype, int pcount, int fcount, Timestamp lastUpdated" },
{ "BannedDocObjSelectAll","Selects all Banned Docs","SELECT BACKEND_GUID, TS_ACCOUNT_ID, TYPE, PCOUNT, FCOUNT, LASTUPDATED FROM @tab(BANNEDDOC)","","String guid, long tsAccountID, int infotype, int pcount, int fcount, Timestamp lastUpdated" },
{ "SelectOrphanedBannedDoc","This class retrieves a list of banneddoc entries with accountIds that are not present in the account table","select DISTINCT TS_ACCOUNT_ID from @tab(BANNEDDOC) where TS_ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long tsAccountId" },
{ "CountAllBanneddoc","Counts all of the records in the banneddoc table","select count(*) from @tab(BANNEDDOC)","","int count" },
    };

    /**
     * Generates the query classes from s_query into com.pelrara.sync.db.queries; run it again after
     * editing any row.
     */
    public static void main(String[] argv)
            throws IOException
    {
        // Sends the table, the target package and three flags to the generator. The second
        // argument, true here, is the only argument that differs from the update maker's call, and
        // that maker's rows carry no result column. Parameter and result types sit inside plain
        // strings, so the Java compiler does not check a row's types or column counts against its
        // SQL when this class is built.
        buildFiles(s_query, true, "com.pelrara.sync.db.queries", false, true);
    }
}
