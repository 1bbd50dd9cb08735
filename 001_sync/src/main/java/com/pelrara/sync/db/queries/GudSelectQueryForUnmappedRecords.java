/*
 * Finds the live rows of ts_gud_timestamp for one account and type field that have no
 * ts_record_mapping row for a given device, i.e. records not yet mapped to that device. The three
 * ids are fixed at construction, and setParameters binds them to the query text chosen by
 * getSqlString for the current database. buildResultRowObject turns each result row into a
 * ResultRow. The static helpers run the statement with the configured auto-commit flag and return
 * the first row, an array or a list. The EnterpriseMigration variants set a thread-wide default
 * statement executer before running the statement and reset it afterwards.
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

/**
 * Provide the ability to execute a Query via SQL
 * SELECT
 *   T.TS_GUD_RECORD_ID, 
 * 	 T.TS_TYPE_FIELD_ID, 
 *   T.TS_FOLDER_FIELD_ID, 
 *   T.TS_MOD_TIME_IN_GUD, 
 *   T.TS_MOD_TIME_IN_DEVICE, 
 *   T.TS_SHORT_VALUE, 
 *   T.TS_CACHE1, 
 *   T.TS_CACHE2, 
 *   T.TS_CACHE3, 
 *   T.TS_FOLDER_GUD_RECORD_ID
 *  FROM @tab(ts_gud_timestamp; T) @derbyIndex(IDX_TS_GUD_TSTAMP_7)
 *  WHERE (T.TS_ACCOUNT_ID=?) AND (T.TS_TYPE_FIELD_ID=?)
 *    AND (NOT EXISTS (SELECT 1 FROM @tab(ts_record_mapping; MM) @derbyConstraint(PK_TS_RECORD_MAP) 
 *      WHERE (T.TS_ACCOUNT_ID=MM.TS_ACCOUNT_ID) AND (T.TS_GUD_RECORD_ID=MM.TS_GUD_RECORD_ID)
 *      AND MM.TS_DEVICE_ID=?)) AND (T.TS_LOGICAL_DEL = 0)
 */
public final class GudSelectQueryForUnmappedRecords 
				extends AbstractListSelectStatement<GudSelectQueryForUnmappedRecords.ResultRow> {

	/**
	 * The DB2, SQL Server and MySQL strings hold the same SQL; only the Cloudscape string differs
	 * from them.
	 */
	private static final String s_SQLDB2 = "SELECT T.TS_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID," +
			 								"T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_SHORT_VALUE," +
			 								"T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID " +
			 								"FROM ts_gud_timestamp  T WHERE(T.TS_ACCOUNT_ID=?)" +
			 								"AND(T.TS_TYPE_FIELD_ID=?)" +
			 								"AND(NOT EXISTS(SELECT 1 FROM ts_record_mapping  MM " +
			 								"WHERE T.TS_ACCOUNT_ID=MM.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=MM.TS_GUD_RECORD_ID " +
			 								"AND MM.TS_DEVICE_ID=?))AND(T.TS_LOGICAL_DEL=0)";
	private static final String s_SQLServer = "SELECT T.TS_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID," +
			 								"T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_SHORT_VALUE," +
			 								"T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID " +
			 								"FROM ts_gud_timestamp  T WHERE(T.TS_ACCOUNT_ID=?)" +
			 								"AND(T.TS_TYPE_FIELD_ID=?)" +
			 								"AND(NOT EXISTS(SELECT 1 FROM ts_record_mapping  MM " +
			 								"WHERE T.TS_ACCOUNT_ID=MM.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=MM.TS_GUD_RECORD_ID " +
			 								"AND MM.TS_DEVICE_ID=?))AND(T.TS_LOGICAL_DEL=0)";
	/**
	 * Each --DERBY-PROPERTIES comment forces an index or constraint for Derby and ends with \r
	 * because an SQL line comment runs to the end of the line; without that break the WHERE clause
	 * after it would become part of the comment.
	 */
	private static final String s_SQLCloudscape = "SELECT T.TS_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_SHORT_VALUE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID" +
			" FROM ts_gud_timestamp  T" +
			"  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_7 \r" +
			" WHERE(T.TS_ACCOUNT_ID=?)AND(T.TS_TYPE_FIELD_ID=?)AND(NOT EXISTS(SELECT 1 FROM ts_record_mapping  MM " +
			" --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r" +
			" WHERE T.TS_ACCOUNT_ID=MM.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=MM.TS_GUD_RECORD_ID AND MM.TS_DEVICE_ID=?))" +
			"AND(T.TS_LOGICAL_DEL=0)";
	private static final String s_MySQL =  "SELECT T.TS_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,T.TS_FOLDER_FIELD_ID," +
			 								"T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_SHORT_VALUE," +
			 								"T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID " +
			 								"FROM ts_gud_timestamp  T WHERE(T.TS_ACCOUNT_ID=?)" +
			 								"AND(T.TS_TYPE_FIELD_ID=?)" +
			 								"AND(NOT EXISTS(SELECT 1 FROM ts_record_mapping  MM " +
			 								"WHERE T.TS_ACCOUNT_ID=MM.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=MM.TS_GUD_RECORD_ID " +
			 								"AND MM.TS_DEVICE_ID=?))AND(T.TS_LOGICAL_DEL=0)";
	
	/**
	 * The checks run in order SQL Server, MySQL, Cloudscape, so any other database gets the DB2
	 * text.
	 */
	public String getSqlString() {
		if (isSQLServer())
			return s_SQLServer;
		if (isMySQL())
			return s_MySQL;
		if (isCloudscape())
			return s_SQLCloudscape;
		else
			return s_SQLDB2;
	}

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select t.ts_gud_record_id,t.ts_type_field_id,t.ts_folder_field_id,t.ts_mod_time_in_gud,t.ts_mod_time_in_device,t.ts_short_value,t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id from @tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_7)where(t.ts_account_id=?)and(t.ts_type_field_id=?)and(not exists(select 1 from @tab(ts_record_mapping;mm)@derbyconstraint(PK_TS_RECORD_MAP)where t.ts_account_id=mm.ts_account_id and t.ts_gud_record_id=mm.ts_gud_record_id and mm.ts_device_id=?))and(t.ts_logical_del=0)");
	
	public static final class ResultRow extends GudSelect.ResultRow{}; 
	/**
	 * Created on the first nextRow call and kept on the instance, so each later call continues
	 * from where the previous one stopped.
	 */
	private Iterator<ResultRow> s_it = null;
	final private long m_tsAccountId;
	final private long m_tsTypeFieldId;
	final private long m_tsDeviceId;
	
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		// The row is built before the null check, so a null ResultSet yields null rather than an
		// empty row.
		ResultRow rrow = new ResultRow();
		if (null == rs) {
			return null;
		}
		
		// Reads columns 1 to 10 by position, so this order must match the SELECT list in every SQL
		// variant; tsShortValue is the only column read as bytes.
		int idx = 1;
		
		rrow.tsGudRecordId = rs.getLong(idx++);
		rrow.tsTypeFieldId = rs.getLong(idx++);
		rrow.tsFolderFieldId = rs.getLong(idx++);
		rrow.tsModTimeInGud = rs.getLong(idx++);
		rrow.tsModTimeInDevice = rs.getLong(idx++);
		rrow.tsShortValue = rs.getBytes(idx++);
		rrow.tsCache1 = rs.getLong(idx++);
		rrow.tsCache2 = rs.getLong(idx++);
		rrow.tsCache3 = rs.getLong(idx++);
		rrow.tsFolderGudRecordId = rs.getLong(idx++);
		
		return rrow;
	}
	
	/**
	 * Returns the first matching row, or null when nothing matches; any further rows are ignored.
	 */
	public static final ResultRow getOneRow(final long tsAccountId,final long tsTypeFieldId,final long tsDeviceId)
		throws PersistenceException{
		GudSelectQueryForUnmappedRecords q = new GudSelectQueryForUnmappedRecords(tsAccountId,tsTypeFieldId,tsDeviceId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.nextRow();		
	}

	public static final ResultRow getOneRowEnterpriseMigration(final long tsAccountId,final long tsTypeFieldId,final long tsDeviceId)
		throws PersistenceException{
		// The executer is set before the query object is built. The reset is in finally so the
		// thread default is restored even when execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		GudSelectQueryForUnmappedRecords q = new GudSelectQueryForUnmappedRecords(tsAccountId,tsTypeFieldId,tsDeviceId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Runs only after the thread default has been reset.
		return q.nextRow();		
	}	
	
	/** whoever calls this should promote the exception */
	public static final ResultRow[]	getArray(final long tsAccountId,final long tsTypeFieldId, final long tsDeviceId)
		throws PersistenceException {
		// The array is sized to the list, so an empty result gives a zero-length array rather than
		// null.
		List<ResultRow> v= getArrayList(tsAccountId,tsTypeFieldId,tsDeviceId);
		return v.toArray(new ResultRow[v.size()]);
	}		
	
	public static final List<ResultRow> getArrayList(final long tsAccountId,final long tsTypeFieldId, final long tsDeviceId)
		throws PersistenceException {
		GudSelectQueryForUnmappedRecords q = new GudSelectQueryForUnmappedRecords(tsAccountId,tsTypeFieldId,tsDeviceId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}
	/**
	 * Lets a caller that built its own instance run it and then read rows through nextRow or
	 * getResults.
	 */
	public void execute() 
	throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static final List<ResultRow> getArrayListEnterpriseMigration(final long tsAccountId,final long tsTypeFieldId, final long tsDeviceId)
		throws PersistenceException { 
		// This is the same set, execute and reset-in-finally pattern as
		// getOneRowEnterpriseMigration, but it returns the whole list.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		GudSelectQueryForUnmappedRecords q = new GudSelectQueryForUnmappedRecords(tsAccountId,tsTypeFieldId,tsDeviceId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	
	public GudSelectQueryForUnmappedRecords(final long tsAccountId,final long tsTypeFieldId, final long tsDeviceId) {
		super();
		m_tsAccountId = tsAccountId;
		m_tsTypeFieldId = tsTypeFieldId;
		m_tsDeviceId = tsDeviceId;
	}

	/**
	 * The bind order must match the placeholders. Account and type field fill the outer WHERE, and
	 * the device id fills the third placeholder inside NOT EXISTS.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) 
	throws SQLException {
		int idx = 1;
		statement.setLong(idx++, m_tsAccountId);
		statement.setLong(idx++, m_tsTypeFieldId);
		statement.setLong(idx++, m_tsDeviceId);
	}
	
	/**
	 * Example: with two results, the first two calls return them in order, and the third and any
	 * later call return null.
	 */
	public ResultRow nextRow() {
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return s_it.next();
	}
}
