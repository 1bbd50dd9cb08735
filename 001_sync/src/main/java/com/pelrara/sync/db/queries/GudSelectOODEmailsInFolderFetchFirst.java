package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Get the first rowLimit OOD of the gud_timestamp for type email and given folder id
 * where the folderId is the ts_folder_gud_record_id (gsk of folder) not ts_folder_field_id, i.e. gudid of folder not mobile folder id.
 */


public final class GudSelectOODEmailsInFolderFetchFirst extends AbstractListSelectStatement<GudSelectOODEmailsInFolderFetchFirst.ResultRow> {

    private static final String s_SQLDB2 = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_FOLDER_GUD_RECORD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)ORDER BY TS_GUD_RECORD_ID DESC fetch first ?ROWLIMIT rows only";

    private static final String s_SQLServer = "SELECT TOP(?ROWLIMIT) T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_FOLDER_GUD_RECORD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)ORDER BY TS_GUD_RECORD_ID DESC ";

    /**
     * This variant carries a Derby index hint and has no ORDER BY, so which rows fall inside the
     * limit is not tied to descending record id as in the other variants; the hint comment is
     * ended by the carriage return before the next table.
     */
    private static final String s_SQLCloudscape = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_9 \r ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_FOLDER_GUD_RECORD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)fetch first ?ROWLIMIT rows only";

    private static final String s_MySQL = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_FOLDER_GUD_RECORD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)ORDER BY TS_GUD_RECORD_ID DESC limit ?ROWLIMIT";

    private static final String s_SQLDB2AS400 = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_FOLDER_GUD_RECORD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)ORDER BY TS_GUD_RECORD_ID DESC setMaxRows ?ROWLIMIT";

    /**
     * The table name is taken from the portable template form of the query, whose markers stand
     * for the per-database differences spelled out in the literal strings above.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select @top(?rowLimit)t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,t.ts_folder_field_id,t.ts_mod_time_in_gud,t.ts_mod_time_in_device,t.ts_logical_del,t.ts_short_value,m.ts_device_record_id,m.ts_time_sync_in_device,m.ts_remember,t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_read,m.ts_change_move,m.ts_change_data from @tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_9),@tab(ts_gud_timestamp;t)where(m.ts_device_id=?)and(m.ts_type_field_id=?)and(m.ts_folder_gud_record_id=?)and(m.ts_time_sync_in_device=0)and(m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id)@notderby(ORDER BY TS_GUD_RECORD_ID DESC)@fetch(?rowLimit)");

    private String replaceRowLimitParm(String s) {
        // The row limit is spliced into the SQL text as a decimal number rather than bound, so
        // only the three ? markers in setParameters are real parameters; for example a limit of 50
        // turns "fetch first ?ROWLIMIT rows only" into "fetch first 50 rows only".
        return s.replace("?ROWLIMIT", String.valueOf(m_rowLimit));
    }

    @Override
    public String getSqlString() {
        // SQL Server, MySQL, AS400 DB2 and Cloudscape are checked in this order, and any other
        // database gets the DB2 text with "fetch first".
        if (isSQLServer()) {
            return replaceRowLimitParm(s_SQLServer);
        } else if (isMySQL()) {
            return replaceRowLimitParm(s_MySQL);
        } else if (isAS400DB2()) {
            return replaceRowLimitParm(s_SQLDB2AS400);
        } else if (isCloudscape()) {
            return replaceRowLimitParm(s_SQLCloudscape);
        }
        return replaceRowLimitParm(s_SQLDB2);
    }

    /**
	 * Iterator used to iterate over the result set
	 */
	private Iterator<ResultRow> s_it = null;

    private final long m_tsDeviceId;

    private final long m_tsTypeFieldId;

    private final long m_tsFolderGudRecordId;

	/**
	 * The number of rows the query may return; it is written straight into the SQL text by
	 * replaceRowLimitParm.
	 */
	private final int m_rowLimit;

    /**
     * static Object representing the result of the select
     * This is inheriting the fields from GUD select.
     * All of these Fields{*}tsGudRecordId{*} tsAccountId{*} tsTypeFieldId{*} tsFolderFieldId{*}
     * tsModTimeInGud{*} tsModTimeInDevice{*} tsLogicalDel{*} tsShortValue{*} tsCache1{*} tsCache2{*}
     * tsCache3{*} tsFolderGudRecordId{*} are the fields of the GUD table we will need for the OOD strategy.
     */
    public static final class ResultRow extends GudSelect.ResultRow {
    }

    /**
     * @param rs
     *            - the resultSet from which the Object will be created.
     * @return - An Object representing the current row of the resultSet.
     * @throws SQLException
     *             - from the access to the ResultSet
     */
    @Override
    protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {
        // The row object is made before the null check, so a null result set still allocates it
        // but yields null.
        final ResultRow ans = new ResultRow();
        if (null == rs) {
            return null;
        }

        // The column indexes follow the select list order of every SQL variant; adding or moving a
        // column in one string means changing all of them and these reads together.
        ans.tsGudRecordId = rs.getLong(1);
        ans.tsAccountId = rs.getLong(2);
        ans.tsTypeFieldId = rs.getLong(3);
        ans.tsFolderFieldId = rs.getLong(4);
        ans.tsModTimeInGud = rs.getLong(5);
        ans.tsModTimeInDevice = rs.getLong(6);
        // The flag and change columns are read with getInt, so an SQL NULL there comes back as 0,
        // as it does for the getLong columns.
        ans.tsLogicalDel = rs.getInt(7);
        ans.tsShortValue = rs.getBytes(8);
        ans.mDeviceRecordId  = rs.getString(9);
        ans.mTimeSyncInDevice = rs.getLong(10);
        ans.mRemember = rs.getBytes(11);
        ans.tsCache1 = rs.getLong(12);
        ans.tsCache2 = rs.getLong(13);
        ans.tsCache3 = rs.getLong(14);
        ans.tsFolderGudRecordId = rs.getLong(15);
        ans.mChangeRead = rs.getInt(16);
        ans.mChangeMove = rs.getInt(17);
        ans.mChangeData = rs.getInt(18);
        return ans;
    }

    /**
     * This method returns the first record of the executed statement. If no record is found in executed statement then it will return a null.
     */
    public static ResultRow getOneRow(long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId, int rowLimit) throws PersistenceException {
        GudSelectOODEmailsInFolderFetchFirst stmt = new GudSelectOODEmailsInFolderFetchFirst(tsDeviceId, tsTypeFieldId, tsFolderGudRecordId, rowLimit);
        stmt.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        // Only the first of up to rowLimit fetched rows is returned, or null when none match.
        return stmt.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId, int rowLimit) throws PersistenceException {
        // The migration executor is installed for the current thread only for the run of the
        // statement; the finally block restores the default even when execution throws, so later
        // statements on the thread do not pick it up.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        GudSelectOODEmailsInFolderFetchFirst stmt = new GudSelectOODEmailsInFolderFetchFirst(tsDeviceId, tsTypeFieldId, tsFolderGudRecordId, rowLimit);
        try {
            stmt.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        // The rows have already been read by executeStatement, so this runs after the thread
        // default is reset.
        return stmt.nextRow();
    }

    /**
     * This method will run through the resultSet and save all the records into an array. If no record is found it will return an Array with no elements in it.
     */
    public static ResultRow[] getArray(long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId, int rowLimit) throws PersistenceException {
        List<ResultRow> al = getArrayList(tsDeviceId, tsTypeFieldId, tsFolderGudRecordId, rowLimit);
        // An empty result gives an empty array, not null.
        return al.toArray(new ResultRow[al.size()]);
    }

    public static List<ResultRow> getArrayList(long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId, int rowLimit) throws PersistenceException {
        GudSelectOODEmailsInFolderFetchFirst stmt = new GudSelectOODEmailsInFolderFetchFirst(tsDeviceId, tsTypeFieldId, tsFolderGudRecordId, rowLimit);
        // Execute the statement
        stmt.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return stmt.getResults();
    }

    public void execute() throws PersistenceException {
        // Runs the query with the configured auto-commit setting so the caller can then read rows
        // through nextRow or getResults.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * This method will run through the resultSet and save all the records into a list. If no record is found it will return a list with no elements in it.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId, int rowLimit) throws PersistenceException {
        // The same thread-scoped executor swap as in getOneRowEnterpriseMigration, undone in the
        // finally block below.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        GudSelectOODEmailsInFolderFetchFirst stmt = new GudSelectOODEmailsInFolderFetchFirst(tsDeviceId, tsTypeFieldId, tsFolderGudRecordId, rowLimit);
        // Execute the statement
        try {
            stmt.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return stmt.getResults();
    }


    /**
     * @param tsDeviceId
     *            - The device id for which the service is being run
     * @param tsTypeFieldId
     *            - The type of items we want to find in the OOD (All types are defined in SynchField)
     */
    public GudSelectOODEmailsInFolderFetchFirst(long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId, int rowLimit) {
        super();
        m_tsDeviceId = tsDeviceId;
        m_tsTypeFieldId = tsTypeFieldId;
        m_tsFolderGudRecordId = tsFolderGudRecordId;
        m_rowLimit = rowLimit;
    }

    /**
     * Set the parameters of the statement.
     */
    @Override
    protected void setParameters(final PreparedStatement ps) throws SQLException {
        // The bind order matches the WHERE clause: device id, type field id, then folder gud
        // record id.
        ps.setLong(1, m_tsDeviceId);
        ps.setLong(2, m_tsTypeFieldId);
        ps.setLong(3, m_tsFolderGudRecordId);
    }

	/**
	 * Each call hands out the next fetched row and returns null once the rows run out; the
	 * iterator is built on the first call and never reset, so rows are not handed out again.
	 */
	public GudSelectOODEmailsInFolderFetchFirst.ResultRow nextRow() {
		// The iterator is an instance field despite its name, so each statement object keeps its
		// own position.
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return s_it.next();
	}
}
