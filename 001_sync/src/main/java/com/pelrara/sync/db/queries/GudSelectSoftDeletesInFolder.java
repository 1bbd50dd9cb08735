/*
 * Runs one parameterised join of ts_gud_timestamp with ts_record_mapping. For one account, type
 * field and folder, it selects the timestamp rows whose ts_cache3 is at or below a bound and that
 * have a non-null device record id mapped for one device. getSqlString picks the SQL text for the
 * current database, setParameters binds the five constructor values, and buildResultRowObject
 * turns each result row into a ResultRow. Static helpers build a query, execute it and return
 * either its first row or all rows; the enterprise-migration helpers set a thread default
 * statement executer only around that execution. nextRow keeps one iterator per instance, so
 * repeated calls step through the results.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

//
//       SQL Statement:
//       
//      select  t.ts_gud_record_id, t.ts_account_id, t.ts_type_field_id, t.ts_mod_time_in_gud,
//             t.ts_mod_time_in_device, t.ts_logical_del, m.ts_device_record_id, m.ts_time_sync_in_device,
//             m.ts_remember, t.ts_folder_gud_record_id
//       from   $ts_gud_timestamp t [DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_7], $ts_record_mapping m
//       where  (t.ts_account_id                       =        ?)
//       and    (t.ts_type_field_id                    =        ?)
//       and    (t.ts_folder_gud_record_id             =        ?)
//       and    (t.ts_cache3                           <=       ?)
//       and    (m.ts_device_id                        =        ?)
//       and    (m.ts_device_record_id                 is not null)
//       and    (m.ts_account_id                       =        t.ts_account_id and
//               m.ts_gud_record_id                    =        t.ts_gud_record_id)
//      
//

public final class GudSelectSoftDeletesInFolder extends AbstractListSelectStatement<GudSelectSoftDeletesInFolder.ResultRow>
{
	/**
	 * The checks run in order SQL Server, MySQL, Cloudscape, and any other database falls through
	 * to the DB2 text; only the Cloudscape text differs, by carrying the Derby index hint.
	 */
	@Override
	public String getSqlString()
	{
		if(isSQLServer())
		{
			return
				s_SQLServer;
		}
		else if(isMySQL())
		{
			return
				s_MySQL;
		}
		else if(isCloudscape())
		{
			return
				s_SQLCloudscape;
		}
		else
		{
			return
				s_SQLDB2;
		}
	}
	/**
	 * Placeholder order is account, type field, folder, ts_cache3 upper bound (inclusive, via <=),
	 * device id; setParameters binds in that same order, so moving a condition here means
	 * renumbering there.
	 */
	private static final String s_SQLDB2 = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp  T ,ts_record_mapping  M WHERE(T.TS_ACCOUNT_ID=?)AND(T.TS_TYPE_FIELD_ID=?)AND(T.TS_FOLDER_GUD_RECORD_ID=?)AND(T.TS_CACHE3<=?)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NOT NULL)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";
	private static final String s_SQLServer = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp  T ,ts_record_mapping  M WHERE(T.TS_ACCOUNT_ID=?)AND(T.TS_TYPE_FIELD_ID=?)AND(T.TS_FOLDER_GUD_RECORD_ID=?)AND(T.TS_CACHE3<=?)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NOT NULL)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";
	/**
	 * The Derby index hint is written as an SQL line comment, so the carriage return after it is
	 * what ends the comment; without it the rest of the FROM list and the whole WHERE clause would
	 * be commented out.
	 */
	private static final String s_SQLCloudscape = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp  T  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_7 \r ,ts_record_mapping  M WHERE(T.TS_ACCOUNT_ID=?)AND(T.TS_TYPE_FIELD_ID=?)AND(T.TS_FOLDER_GUD_RECORD_ID=?)AND(T.TS_CACHE3<=?)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NOT NULL)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";
	private static final String s_MySQL = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp  T ,ts_record_mapping  M WHERE(T.TS_ACCOUNT_ID=?)AND(T.TS_TYPE_FIELD_ID=?)AND(T.TS_FOLDER_GUD_RECORD_ID=?)AND(T.TS_CACHE3<=?)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NOT NULL)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,t.ts_mod_time_in_gud,t.ts_mod_time_in_device,t.ts_logical_del,m.ts_device_record_id,m.ts_time_sync_in_device,m.ts_remember,t.ts_folder_gud_record_id from @tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_7),@tab(ts_record_mapping;m)where(t.ts_account_id=?)and(t.ts_type_field_id=?)and(t.ts_folder_gud_record_id=?)and(t.ts_cache3<=?)and(m.ts_device_id=?)and(m.ts_device_record_id is not null)and(m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id)");

	/**
	 *
	 * This class is a wrapper around what GUD_TIMESTAMP and RECORD_MAPPING returns from a select.
	 *
	 */
	public static final class ResultRow extends GudSelect.ResultRow
	{
	}

	/**
	 * Columns are read by position 1 to 10 in SELECT list order, so changing the column list means
	 * renumbering every read here; getLong and getInt give 0 for an SQL NULL.
	 */
	@Override
	protected ResultRow buildResultRowObject(ResultSet _rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();

		// A null result set yields a null row instead of an exception.
		if(null == _rs)
			return null;

		rrow.tsGudRecordId = _rs.getLong(1); // don't need to check wasNull
		rrow.tsAccountId = _rs.getLong(2); // don't need to check wasNull
		rrow.tsTypeFieldId = _rs.getLong(3); // don't need to check wasNull
		rrow.tsModTimeInGud = _rs.getLong(4); // don't need to check wasNull
		rrow.tsModTimeInDevice = _rs.getLong(5); // don't need to check wasNull
		rrow.tsLogicalDel = _rs.getInt(6); // don't need to check wasNull

		// Read as a String, so an SQL NULL would stay null, although the WHERE clause already
		// excludes null device record ids.
		rrow.mDeviceRecordId = _rs.getString(7);

		rrow.mTimeSyncInDevice = _rs.getLong(8); // don't need to check wasNull
		// Raw bytes; getBytes returns null for an SQL NULL.
		rrow.mRemember = _rs.getBytes(9);

		rrow.tsFolderGudRecordId = _rs.getLong(10); // don't need to check wasNull

		return rrow;
	}
	
	/**
	 * Returns only the first matching row, or null when nothing matches; any further rows are not
	 * returned by this helper.
	 */
	public static ResultRow getOneRow(long _tsAccountId, long _tsTypeFieldId, long _tsFolderGudRecordId, long _tsCache3, long _tsDeviceId) throws com.pelrara.sync.db.PersistenceException
	{
		GudSelectSoftDeletesInFolder q = new GudSelectSoftDeletesInFolder(_tsAccountId, _tsTypeFieldId, _tsFolderGudRecordId, _tsCache3, _tsDeviceId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long _tsAccountId, long _tsTypeFieldId, long _tsFolderGudRecordId, long _tsCache3, long _tsDeviceId) throws com.pelrara.sync.db.PersistenceException
	{
		// The executer is installed for the current thread before the query object is built, and
		// the finally block resets it even when execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		GudSelectSoftDeletesInFolder q = new GudSelectSoftDeletesInFolder(_tsAccountId, _tsTypeFieldId, _tsFolderGudRecordId, _tsCache3, _tsDeviceId);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// The row is read after the reset, outside the try block.
		return q.nextRow();
	}
	
	/**
	 * Copies the list into an array sized to it; for example three matching rows give an array of
	 * length 3 in result order, and none gives length 0.
	 */
	public static ResultRow[] getArray(long _tsAccountId, long _tsTypeFieldId, long _tsFolderGudRecordId, long _tsCache3, long _tsDeviceId) throws com.pelrara.sync.db.PersistenceException
	{
		List<ResultRow> v = getArrayList(_tsAccountId, _tsTypeFieldId, _tsFolderGudRecordId, _tsCache3, _tsDeviceId);
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList(long _tsAccountId, long _tsTypeFieldId, long _tsFolderGudRecordId, long _tsCache3, long _tsDeviceId) throws com.pelrara.sync.db.PersistenceException
	{
		GudSelectSoftDeletesInFolder q = new GudSelectSoftDeletesInFolder(_tsAccountId, _tsTypeFieldId, _tsFolderGudRecordId, _tsCache3, _tsDeviceId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	/**
	 * Lets a caller holding an instance run it with the configured auto-commit flag and then read
	 * rows through nextRow or getResults.
	 */
	public void execute() throws com.pelrara.sync.db.PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	/**
	 * Same executer handling as getOneRowEnterpriseMigration, but it returns every row instead of
	 * the first.
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(long _tsAccountId, long _tsTypeFieldId, long _tsFolderGudRecordId, long _tsCache3, long _tsDeviceId) throws com.pelrara.sync.db.PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		GudSelectSoftDeletesInFolder q = new GudSelectSoftDeletesInFolder(_tsAccountId, _tsTypeFieldId, _tsFolderGudRecordId, _tsCache3, _tsDeviceId);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	/**
	 * The filter values are stored in final fields, so one instance always runs the same filter.
	 */
	public GudSelectSoftDeletesInFolder(long _tsAccountId, long _tsTypeFieldId, long _tsFolderGudRecordId, long _tsCache3, long _tsDeviceId)
	{
		super();

		m_tsAccountId = _tsAccountId;
		m_tsTypeFieldId = _tsTypeFieldId;
		m_tsFolderGudRecordId = _tsFolderGudRecordId;
		m_tsCache3 = _tsCache3;
		m_tsDeviceId = _tsDeviceId;
	}

	/**
	 * Indices 1 to 5 must match the placeholder order in each SQL string.
	 */
	@Override
	protected void setParameters(java.sql.PreparedStatement _statement) throws SQLException
	{
		_statement.setLong(1,m_tsAccountId);
		_statement.setLong(2,m_tsTypeFieldId);
		_statement.setLong(3,m_tsFolderGudRecordId);
		_statement.setLong(4,m_tsCache3);
		_statement.setLong(5,m_tsDeviceId);
	}
	
	private final long m_tsAccountId, m_tsTypeFieldId, m_tsFolderGudRecordId, m_tsCache3, m_tsDeviceId;

	/**
	 * For singlerow type query
	 */

	private Iterator<ResultRow> s_it = null;
	/**
	 * The first call creates an iterator over getResults and later calls advance it; for example,
	 * with two rows the calls return row one, row two, then null, and null on every call after
	 * that.
	 */
	public ResultRow nextRow()
	{
		if (s_it == null)
			s_it = getResults().iterator();

		if (!s_it.hasNext())
			return null;
		else
		{
			return s_it.next();
		}
	}
}
