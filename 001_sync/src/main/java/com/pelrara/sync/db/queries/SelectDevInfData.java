/*
 * Looks up the TS_SHORT_VALUE bytes of ts_gud_timestamp rows matching an account id, a record id
 * and a type field id. A query object holds the three ids. During the inherited executeStatement
 * it picks the SQL text for the running database in getSqlString, binds the ids in setParameters
 * and turns each result row into a ResultRow in buildResultRowObject. The static helpers build a
 * query, execute it, and return either the first row via nextRow or the whole list. The
 * EnterpriseMigration variants do the same under a thread default statement executor that they
 * install and then remove.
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

public final class SelectDevInfData extends AbstractListSelectStatement<SelectDevInfData.ResultRow> {

	private static final String s_SQLDB2 = "SELECT TS_SHORT_VALUE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_TYPE_FIELD_ID=?";
	private static final String s_SQLServer = "SELECT TS_SHORT_VALUE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_TYPE_FIELD_ID=?"; 
	/**
	 * The Derby optimizer hint is an SQL line comment, so the carriage return is needed to end it;
	 * without it the WHERE clause would be commented out as well.
	 */
	private static final String s_SQLCloudscape = "SELECT TS_SHORT_VALUE FROM ts_gud_timestamp " + " --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 " + "\r" + " WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_TYPE_FIELD_ID=?"; 
	private static final String s_MySQL = "SELECT TS_SHORT_VALUE FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_TYPE_FIELD_ID=?"; 

	@Override
	public String getSqlString()
	{
		// Checked in this order, so SQL Server wins over MySQL and Cloudscape, and any other
		// database gets the DB2 text.
		if (isSQLServer())
		    return s_SQLServer;
		else if(isMySQL())
			return s_MySQL;
		else
			return isCloudscape()?s_SQLCloudscape:s_SQLDB2;
	}

	/**
	 * Computed once when the class is initialized, from a marked-up copy of the query handed to
	 * SqlCalendarUtils.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
			"select ts_short_value from @tab(ts_gud_timestamp)@derbyindex(IDX_TS_GUD_TSTAMP_2)where ts_account_id=? and ts_gud_record_id=? and ts_type_field_id=?");

	public static final class ResultRow implements Cloneable {
		public byte [] tsShortValue;

		@Override
		public String toString()
		{
			// Concatenating a byte array prints its type and identity hash, not its bytes.
			return "tsShortValue="+tsShortValue;
		}

		/**
		 * Object.clone is shallow, so the copy shares the same byte array as the original; the
		 * catch cannot fire because the class implements Cloneable.
		 */
		public ResultRow copy()
		{
			try {
				return (ResultRow) clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	@Override
	protected ResultRow buildResultRowObject( ResultSet rs ) throws SQLException
	{
		ResultRow rrow = new ResultRow();

		// A null result set yields null instead of the row allocated above.
		if (null == rs) return null;

		// Read by position, so TS_SHORT_VALUE must stay the first select-list item; an SQL NULL
		// gives a null array.
		rrow.tsShortValue = rs.getBytes(1);

		return rrow;
	} 

	/**
	 * Per-instance cursor for nextRow, created lazily from getResults on its first call.
	 */
	private Iterator<ResultRow> s_it = null;

	public static ResultRow getOneRow( long tsAccountId, long tsGudRecordId, long typeFieldId ) throws PersistenceException
	{
		SelectDevInfData q = new SelectDevInfData( tsAccountId, tsGudRecordId, typeFieldId );
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// Returns only the first matching row, or null when nothing matched.
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration( long tsAccountId, long tsGudRecordId, long typeFieldId ) throws PersistenceException
	{
		// Installed before executing and removed in finally, so the calling thread does not keep
		// the migration executor even when executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDevInfData q = new SelectDevInfData( tsAccountId, tsGudRecordId, typeFieldId );
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray( long tsAccountId,long tsGudRecordId,long typeFieldId ) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(tsAccountId,tsGudRecordId,typeFieldId);

		// No matching rows gives a zero-length array.
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList( long tsAccountId,long tsGudRecordId,long typeFieldId ) throws PersistenceException
	{
		SelectDevInfData q = new SelectDevInfData( tsAccountId, tsGudRecordId, typeFieldId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
	/**
	 * For callers that construct the query themselves and then read it through nextRow or
	 * getResults.
	 */
	public void execute() throws PersistenceException 
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration( long tsAccountId,long tsGudRecordId,long typeFieldId ) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDevInfData q = new SelectDevInfData( tsAccountId, tsGudRecordId, typeFieldId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	private final long m_tsAccountId;
	private final long m_tsGudRecordId;
	private final long m_typeFieldId;

	public SelectDevInfData(long tsAccountId,long tsGudRecordId,long typeFieldId )
	{
		m_tsAccountId = tsAccountId;
		m_tsGudRecordId = tsGudRecordId;
		m_typeFieldId = typeFieldId;
	}   

	@Override
	protected void setParameters( PreparedStatement statement ) throws SQLException 
	{
		// Bind order must match the placeholders: account, record, then type field.
		statement.setLong(1,m_tsAccountId);
		statement.setLong(2,m_tsGudRecordId);
		statement.setLong(3,m_typeFieldId);
	}

	public ResultRow nextRow()
	{
		// Each call advances the same iterator; once it is exhausted every later call returns
		// null, because the iterator is never rebuilt.
		if( s_it == null ) s_it = getResults().iterator();
		if( ! s_it.hasNext() )
			return null;
		else
			return s_it.next();
	}

}
