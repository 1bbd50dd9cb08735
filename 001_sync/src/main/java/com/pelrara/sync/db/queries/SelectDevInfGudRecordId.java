/*
 * Lists the TS_GUD_RECORD_ID values of ts_gud_timestamp rows for one account and one type field
 * id. The query object keeps both ids. As the inherited executeStatement runs, it chooses the
 * dialect's SQL in getSqlString, binds the ids in setParameters and maps each row's first column
 * to a long in buildResultRowObject. Static helpers run one query and return the first row, an
 * array or the list. The EnterpriseMigration variants wrap execution in a thread default statement
 * executor that is reset afterwards.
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

public final class SelectDevInfGudRecordId extends AbstractListSelectStatement<SelectDevInfGudRecordId.ResultRow> {

	private static final String s_SQLDB2 = "SELECT TS_GUD_RECORD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?";	
	private static final String s_SQLServer = "SELECT TS_GUD_RECORD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?"; 
	/**
	 * The carriage return ends the --DERBY-PROPERTIES line comment that asks for
	 * IDX_TS_GUD_TSTAMP_6; without it the WHERE clause would be swallowed by the comment.
	 */
	private static final String s_SQLCloudscape = "SELECT TS_GUD_RECORD_ID FROM ts_gud_timestamp " + " --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_6 " + "\r" + " WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?"; 
	private static final String s_MySQL = "SELECT TS_GUD_RECORD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?"; 
	@Override
		public String getSqlString()
		{
			// SQL Server is tested first, then MySQL, then Cloudscape; anything else falls through
			// to the DB2 text.
			if (isSQLServer())
			    return s_SQLServer;
			else if(isMySQL())
				return s_MySQL;
			else
				return isCloudscape()?s_SQLCloudscape:s_SQLDB2;
		}

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
			"select ts_gud_record_id from @tab(ts_gud_timestamp)@derbyindex(IDX_TS_GUD_TSTAMP_6)where ts_account_id=? and ts_type_field_id=?");

	public static final class ResultRow implements Cloneable {
		public long tsGudRecordId;

		@Override
		public String toString()
		{
			return "tsGudRecordId="+tsGudRecordId;
		}

		/**
		 * The only field is a long, so the clone is independent of the original; the null return
		 * cannot happen since the class is Cloneable.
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

		// Returns null for a missing result set, discarding the row created above.
		if (null == rs) return null;

		// getLong returns 0 for an SQL NULL, so a null record id reads the same as 0.
		rrow.tsGudRecordId = rs.getLong(1);

		return rrow;
	} 


	/**
	 * Cursor shared by successive nextRow calls on this instance; built on first use from
	 * getResults.
	 */
	private Iterator<ResultRow> s_it = null;

	public static ResultRow getOneRow( long ACCOUNTID, long typeFieldId ) throws PersistenceException
	{
		SelectDevInfGudRecordId q = new SelectDevInfGudRecordId( ACCOUNTID,typeFieldId );
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// The SQL has no ORDER BY, so which row comes first is up to the database; null when none
		// matched.
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration( long ACCOUNTID, long typeFieldId ) throws PersistenceException
	{
		// Set before executing and reset in finally, so the migration executor never outlives this
		// call on the thread, even on failure.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDevInfGudRecordId q = new SelectDevInfGudRecordId( ACCOUNTID,typeFieldId );
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray( long ACCOUNTID,long typeFieldId ) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(ACCOUNTID,typeFieldId);

		// An empty result becomes a zero-length array.
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList( long ACCOUNTID,long typeFieldId ) throws PersistenceException
	{
		SelectDevInfGudRecordId q = new SelectDevInfGudRecordId( ACCOUNTID,typeFieldId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
	/**
	 * Runs the query on an instance built directly, before nextRow or getResults is used.
	 */
	public void execute() throws PersistenceException 
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration( long ACCOUNTID,long typeFieldId ) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDevInfGudRecordId q = new SelectDevInfGudRecordId( ACCOUNTID,typeFieldId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	private final long m_ACCOUNTID;
	private final long m_typeFieldId;

	public SelectDevInfGudRecordId(long ACCOUNTID,long typeFieldId)
	{
		m_ACCOUNTID = ACCOUNTID;
		m_typeFieldId = typeFieldId;
	}   

	@Override
	protected void setParameters( PreparedStatement statement ) throws SQLException 
	{
		// Placeholders are bound in order: account id first, type field id second.
		statement.setLong(1,m_ACCOUNTID);
		statement.setLong(2,m_typeFieldId);
	}

	public ResultRow nextRow()
	{
		// Returns rows one per call in list order, then null for every call after the last.
		if( s_it == null ) s_it = getResults().iterator();
		if( ! s_it.hasNext() )
			return null;
		else
			return s_it.next();
	}

}
