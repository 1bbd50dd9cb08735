/*
 * Fetches, for one device and type field, the joined ts_record_mapping and ts_gud_timestamp rows
 * whose TS_TIME_SYNC_IN_DEVICE is 0, capped at a caller-given row limit. getSqlString picks a SQL
 * text for the detected database and writes the limit into it; setParameters binds the two ids;
 * buildResultRowObject maps each row by column position. The static helpers build an instance, run
 * it with the configured auto-commit flag and return the first row, a list or an array. The
 * enterprise-migration helpers install a thread-default executor only while the statement runs.
 * nextRow walks the fetched results one at a time.
 */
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

public final class GudSelectOODPimRecordsOrderByGudRec extends AbstractListSelectStatement<GudSelectOODPimRecordsOrderByGudRec.ResultRow>
	{
		// Order: SQL Server, DB2, MySQL, Cloudscape/Derby, DB2 on AS/400
		private static final String[] s_SqlString={
				"SELECT TOP(?ROWLIMIT) T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_MOD_TIME_IN_BE,T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)ORDER BY M.TS_GUD_RECORD_ID DESC ",
				"SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_MOD_TIME_IN_BE,T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)ORDER BY M.TS_GUD_RECORD_ID DESC fetch first ?ROWLIMIT rows only",
				"SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_MOD_TIME_IN_BE,T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)ORDER BY M.TS_GUD_RECORD_ID DESC limit ?ROWLIMIT",
				"SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_MOD_TIME_IN_BE,T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM  --DERBY-PROPERTIES joinOrder=FIXED \r ts_record_mapping  M  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_8 \r ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)fetch first ?ROWLIMIT rows only",
				"SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_MOD_TIME_IN_BE,T.TS_LOGICAL_DEL,T.TS_SHORT_VALUE,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_READ,M.TS_CHANGE_MOVE,M.TS_CHANGE_DATA FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND(M.TS_TIME_SYNC_IN_DEVICE=0)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)ORDER BY M.TS_GUD_RECORD_ID DESC setMaxRows ?ROWLIMIT"};
		/**
		 * Derived once at class load from a database-neutral template of the same query, whose
		 * macros mirror the five texts above; only the resulting table name is kept.
		 */
		private static final String tableName=SqlCalendarUtils.getTableNameFromSQL("select @top(?rowLimit)t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,t.ts_folder_field_id,t.ts_mod_time_in_gud,t.ts_mod_time_in_device,t.ts_mod_time_in_be,t.ts_logical_del,t.ts_short_value,m.ts_device_record_id,m.ts_time_sync_in_device,m.ts_remember,t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_read,m.ts_change_move,m.ts_change_data from @derbyfixed()@tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_8),@tab(ts_gud_timestamp;t)where(m.ts_device_id=?)and(m.ts_type_field_id=?)and(m.ts_time_sync_in_device=0)and(m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id)@notderby(order by m.ts_gud_record_id desc)@fetch(?rowLimit)");
		/**
		 * Textual substitution, not binding: with rowLimit 50, "limit ?ROWLIMIT" becomes "limit
		 * 50". The result then holds only the two '?' markers that setParameters binds.
		 */
		private String replaceRowLimitParm(String sqlText)
	{
		sqlText = sqlText.replace("?ROWLIMIT",String.valueOf(m_rowLimit));
		return sqlText;
	}
		/**
		 * Checks run in a fixed order that differs from the array order: SQL Server uses 0, MySQL
		 * 2, AS/400 DB2 4 and Cloudscape/Derby 3. Any database matching none of these gets the DB2
		 * text at index 1.
		 */
		public String getSqlString()
	{
		int i;
		String result;
		if(isSQLServer())
	{
		i = 0;
		result = replaceRowLimitParm(s_SqlString[i]);
		return result;
	}
		if(isMySQL())
	{
		i = 2;
		result = replaceRowLimitParm(s_SqlString[i]);
		return result;
	}
		if(isAS400DB2())
	{
		i = 4;
		result = replaceRowLimitParm(s_SqlString[i]);
		return result;
	}
		if(isCloudscape())
	{
		// The Derby text forces join order and the IDX_TS_RECORD_MAP_8 index through property
		// comments, each ended by \r so the SQL after it is still read. It has no ORDER BY, so its
		// row order is not made explicit the way the other texts make it.
		i = 3;
		result = replaceRowLimitParm(s_SqlString[i]);
		return result;
	} else
	{
		i = 1;
		result = replaceRowLimitParm(s_SqlString[i]);
		return result;
	}
	}
		/**
		 * Adds nothing to the inherited row fields; it exists so this query has its own row type.
		 */
		public static final class ResultRow extends GudSelect.ResultRow
	{
	}
		/**
		 * Per-instance cursor over the fetched results despite its prefix; null until the first
		 * nextRow call.
		 */
		private Iterator<ResultRow> s_it;
		protected ResultRow buildResultRowObject(ResultSet rs)
		                    throws SQLException
	{
		// Columns are read by position 1 to 19, so this order must match the select list in every
		// SQL text. Reordering either side silently swaps fields. Per JDBC, getLong and getInt
		// return 0 for SQL NULL.
		int i = 1;
		ResultRow rrow = new ResultRow();
		// A null result set yields a null row instead of a filled one.
		if(null == rs)
	{
		return null;
	} else
	{
		rrow.tsGudRecordId = rs.getLong(i++);
		rrow.tsAccountId = rs.getLong(i++);
		rrow.tsTypeFieldId = rs.getLong(i++);
		rrow.tsFolderFieldId = rs.getLong(i++);
		rrow.tsModTimeInGud = rs.getLong(i++);
		rrow.tsModTimeInDevice = rs.getLong(i++);
		rrow.tsModTimeInBe = rs.getLong(i++);
		rrow.tsLogicalDel = rs.getInt(i++);
		rrow.tsShortValue = rs.getBytes(i++);
		rrow.mDeviceRecordId = rs.getString(i++);
		rrow.mTimeSyncInDevice = rs.getLong(i++);
		rrow.mRemember = rs.getBytes(i++);
		rrow.tsCache1 = rs.getLong(i++);
		rrow.tsCache2 = rs.getLong(i++);
		rrow.tsCache3 = rs.getLong(i++);
		rrow.tsFolderGudRecordId = rs.getLong(i++);
		rrow.mChangeRead = rs.getInt(i++);
		rrow.mChangeMove = rs.getInt(i++);
		rrow.mChangeData = rs.getInt(i++);
		return rrow;
	}
	}
		/**
		 * Runs the query for up to rowLimit rows but hands back only the first one, or null when
		 * nothing matched.
		 */
		public static ResultRow getOneRow(long tsDeviceId, long tsTypeFieldId, int rowLimit)
		                    throws PersistenceException
	{
		GudSelectOODPimRecordsOrderByGudRec q = new GudSelectOODPimRecordsOrderByGudRec(tsDeviceId, tsTypeFieldId, rowLimit);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}
		public static ResultRow getOneRowEnterpriseMigration(long tsDeviceId, long tsTypeFieldId, int rowLimit)
		                    throws PersistenceException
	{
		// The executor is set before the statement runs. The finally block resets it even if
		// execution throws, so later statements on this thread do not keep using the migration
		// executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		GudSelectOODPimRecordsOrderByGudRec q = new GudSelectOODPimRecordsOrderByGudRec(tsDeviceId, tsTypeFieldId, rowLimit);
		try
	{
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	finally
	{
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}
		// Reads rows that were already fetched, so it is unaffected by the executor reset above.
		return q.nextRow();
	}
		public static ResultRow[] getArray(long tsDeviceId, long tsTypeFieldId, int rowLimit)
		                    throws PersistenceException
	{
		List<ResultRow> v = getArrayList(tsDeviceId, tsTypeFieldId, rowLimit);
		// The array is sized to the list, so toArray fills it in place.
		return v.toArray(new ResultRow[v.size()]);
	}
		public static List<ResultRow> getArrayList(long tsDeviceId, long tsTypeFieldId, int rowLimit)
		                    throws PersistenceException
	{
		GudSelectOODPimRecordsOrderByGudRec q = new GudSelectOODPimRecordsOrderByGudRec(tsDeviceId, tsTypeFieldId, rowLimit);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
		/**
		 * Lets a caller that built the instance directly run it, then read the rows with nextRow
		 * or getResults.
		 */
		public void execute()
	                throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
		public static List<ResultRow> getArrayListEnterpriseMigration(long tsDeviceId, long tsTypeFieldId, int rowLimit)
		                    throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		GudSelectOODPimRecordsOrderByGudRec q = new GudSelectOODPimRecordsOrderByGudRec(tsDeviceId, tsTypeFieldId, rowLimit);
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
		public GudSelectOODPimRecordsOrderByGudRec(long tsDeviceId, long tsTypeFieldId, int rowLimit)
	{
		// Stores the ids and limit only; nothing touches the database until the statement is
		// executed.
		s_it = null;
		m_tsDeviceId = tsDeviceId;
		m_tsTypeFieldId = tsTypeFieldId;
		m_rowLimit = rowLimit;
	}
		protected void setParameters(PreparedStatement statement)
		                    throws SQLException
	{
		// Every SQL variant has the device id marker first and the type field id marker second.
		int i = 1;
		statement.setLong(i++, m_tsDeviceId);
		statement.setLong(i++, m_tsTypeFieldId);
	}
		public ResultRow nextRow()
	{
		// The iterator is made lazily on the first call, so later calls continue from where the
		// last one stopped. Once the rows run out, each call returns null.
		if(s_it == null)
		s_it = getResults().iterator();
		if(!s_it.hasNext())
	{
		return null;
	} else
	{
		return s_it.next();
	}
	}
		private final long m_tsDeviceId;
		private final long m_tsTypeFieldId;
		private final int m_rowLimit;
	}
