/*
 * Looks up the rows of ts_gud_timestamp that match an account id, a gud record id and a type field
 * id, and maps each row into a ResultRow. The SQL text is chosen per database dialect when the
 * statement runs, and setParameters binds the three ids held by the instance. The static helpers
 * build an instance, execute it and return the first row, a list or an array. The
 * EnterpriseMigration variants install a thread-default executor before executing and reset it in
 * a finally block. nextRow walks the fetched results lazily through one iterator per instance.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectDevInfAndAnchorsGudRecord extends AbstractListSelectStatement<SelectDevInfAndAnchorsGudRecord.ResultRow> {
	private static final String s_SQLDB2;
	private static final String s_SQLServer;
	private static final String s_SQLCloudscape;
	private static final String s_MySQL;

	/**
	 * The dialects are tested in this order: SQL Server, then MySQL, then Cloudscape, with DB2 as
	 * the fallback. Only the Cloudscape text differs; the other three return the same string.
	 */
	public String getSqlString() {
		if (isSQLServer()) {
			return s_SQLServer;
		} else if(isMySQL()){
			return s_MySQL;
		} else {
			return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
		}
	}

	private static final String tableName;

	private Iterator<ResultRow> s_it = null;
	static {
		// This template, with its @tab and @derbyindex markers, is used only to derive tableName
		// and is then overwritten with the plain SQL.
		String SQL = "select ts_gud_record_id,ts_folder_field_id,ts_mod_time_in_gud,ts_mod_time_in_device,ts_logical_del,ts_short_value,ts_folder_gud_record_id from @tab(ts_gud_timestamp)@derbyindex(IDX_TS_GUD_TSTAMP_2)where ts_account_id=? and ts_gud_record_id=? and ts_type_field_id=?";
		tableName = SqlCalendarUtils.getTableNameFromSQL(SQL);
		SQL = "SELECT TS_GUD_RECORD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_LOGICAL_DEL,TS_SHORT_VALUE,TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_TYPE_FIELD_ID=?";
		s_SQLDB2 = SQL;
		s_SQLServer = SQL;
		s_MySQL = SQL;
		// The --DERBY-PROPERTIES hint is a SQL line comment, so the \r after it is required.
		// Without it the WHERE clause would become part of the comment and the query would return
		// every row.
		SQL = "SELECT TS_GUD_RECORD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_LOGICAL_DEL," +
			"TS_SHORT_VALUE,TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp "+
			" --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r "+
			"WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_TYPE_FIELD_ID=?";
		s_SQLCloudscape = SQL;
	}

	public static final class ResultRow implements Cloneable {
		// Row parameters == element names
		public long tsGudRecordId;
		public long tsFolderFieldId;
		public long tsModTimeInGud;
		public long tsModTimeInDevice;
		public int tsLogicalDel;
		public byte [] tsShortValue;
		public long tsFolderGudRecordId;
	
		public String toString() {
			return "tsGudRecordId=" + tsGudRecordId +
				"\ntsFolderFieldId=" + tsFolderFieldId +
				"\ntsModTimeInGud=" + tsModTimeInGud +
				"\ntsModTimeInDevice=" + tsModTimeInDevice +
				"\ntsLogicalDel=" + tsLogicalDel +
				"\ntsShortValue=" + tsShortValue +
				"\ntsFolderGudRecordId=" + tsFolderGudRecordId;
		}
		
		/**
		 * Because the class implements Cloneable, clone succeeds. It copies field references, so
		 * tsShortValue is the same byte array in the copy and in the original.
		 */
		public ResultRow copy() {
			try {
				return (ResultRow)this.clone();
			} catch (CloneNotSupportedException e) { }
			return null;
		}
	}

	/**
	 * The result set indexes must follow the column order of the SELECT. If rs is null, the method
	 * returns null and the allocated row is discarded.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null == rs) {
			return null;
		}
		
		// Row parameters == resultset indexes
		rrow.tsGudRecordId = rs.getLong(1);
		rrow.tsFolderFieldId = rs.getLong(2);
		rrow.tsModTimeInGud = rs.getLong(3);
		rrow.tsModTimeInDevice = rs.getLong(4);
		rrow.tsLogicalDel = rs.getInt(5);
		// JDBC returns null from getBytes for SQL NULL, but getLong and getInt return 0. A NULL
		// numeric column is therefore indistinguishable from 0.
		rrow.tsShortValue = rs.getBytes(6);
		rrow.tsFolderGudRecordId = rs.getLong(7);
		return rrow;
	}



	/** the member variable for the query parameter p0 */
	private final long m_ACCOUNTID;
	/** the member variable for the query parameter p1 */
	private final long m_tsGudRecordId;
	/** the member variable for the query parameter p2 */
	private final long m_typeFieldId;

	// -------------------------- 
	//  Public Methods
	// --------------------------

	/**
	 * retrieve the first row
	 */
	public static ResultRow getOneRow(
		long ACCOUNTID, long tsGudRecordId, long typeFieldId) throws PersistenceException {
		SelectDevInfAndAnchorsGudRecord q = new SelectDevInfAndAnchorsGudRecord(ACCOUNTID, tsGudRecordId, typeFieldId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	 * retrieve the first row (Enterprise Migration)
	 */
	public static ResultRow getOneRowEnterpriseMigration(
		long ACCOUNTID, long tsGudRecordId, long typeFieldId) throws PersistenceException {
		// The executor is set before the instance is built, and reset in finally, so a failing
		// executeStatement does not leave it as the thread's default. nextRow reads the results
		// only after the reset.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDevInfAndAnchorsGudRecord q = new SelectDevInfAndAnchorsGudRecord(ACCOUNTID, tsGudRecordId, typeFieldId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 *  retrieve a list of all entries in an array
	 */
	public static ResultRow[] getArray(
		long ACCOUNTID, long tsGudRecordId, long typeFieldId
	) throws PersistenceException {
		List<ResultRow> v = getArrayList(ACCOUNTID, tsGudRecordId, typeFieldId);
		// Sizing the array to the list lets toArray fill it directly. For example, 3 rows give a
		// ResultRow[3].
		return v.toArray(new ResultRow[v.size()]);
	}


	/**
	 * retrieve a list of all entries
	 */
	public static List<ResultRow> getArrayList(long ACCOUNTID, long tsGudRecordId, long typeFieldId) throws PersistenceException {
		SelectDevInfAndAnchorsGudRecord q = new SelectDevInfAndAnchorsGudRecord(ACCOUNTID, tsGudRecordId, typeFieldId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	/**
	 * build a query and execute.  Results are retrieved
	 * using successive calls to nextRow().
	 */
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	/**
	 * retrieve a list of all entries (Enterprise Migration)
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(
		long ACCOUNTID, long tsGudRecordId, long typeFieldId) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDevInfAndAnchorsGudRecord q = new SelectDevInfAndAnchorsGudRecord(ACCOUNTID, tsGudRecordId, typeFieldId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	/**
	 * constructor for SelectDevInfAndAnchorsGudRecord
	 */
	public SelectDevInfAndAnchorsGudRecord(
	    long ACCOUNTID, long tsGudRecordId, long typeFieldId ) {
		m_ACCOUNTID = ACCOUNTID;
		m_tsGudRecordId = tsGudRecordId;
		m_typeFieldId = typeFieldId;
	}

	/**
	 * @return the next result of this SelectDevInfAndAnchorsGudRecord, or null
	 *         if the result set is exhausted.
	 */
	public ResultRow nextRow() {
		// The iterator is created once per instance on the first call. Once it is exhausted, every
		// later call returns null.
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return s_it.next();
	}

	/**
	 * The bind order must match the placeholders: account id first, then gud record id, then type
	 * field id.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_ACCOUNTID);
		statement.setLong(2, m_tsGudRecordId);
		statement.setLong(3, m_typeFieldId);
	}
}
