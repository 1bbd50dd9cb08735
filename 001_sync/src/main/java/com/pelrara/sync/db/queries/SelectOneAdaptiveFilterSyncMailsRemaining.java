package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class for executing a pre compiled statement
 */
public final class SelectOneAdaptiveFilterSyncMailsRemaining
        extends AbstractListSelectStatement<SelectOneAdaptiveFilterSyncMailsRemaining.ResultRow>
{

    /**
     * ?ROWLIMIT is not a JDBC marker; replaceRowLimitParm turns it into literal text before the
     * statement is prepared, so only the four plain ? markers are bound.
     */
    private static final String s_SQLDB2 = "SELECT TS_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=? AND TS_CHANGE_DATA=1 fetch first ?ROWLIMIT rows only";

    // Microsoft SQL Server specific
    private static final String s_SQLServer = "SELECT TOP(?ROWLIMIT) TS_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=? AND TS_CHANGE_DATA=1 ";    
    // Derby specific
    private static final String s_SQLCloudscape = "SELECT TS_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=? AND TS_CHANGE_DATA=1 fetch first ?ROWLIMIT rows only";    
    // MySQL specific
    private static final String s_MySQL = "SELECT TS_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=? AND TS_CHANGE_DATA=1 limit ?ROWLIMIT" ;
    // AS400 specific
    private static final String s_SQLDB2AS400 = "SELECT TS_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=? AND TS_CHANGE_DATA=1 setMaxRows ?ROWLIMIT";

    // The row limit is written into the SQL text rather than bound as a parameter
    private String replaceRowLimitParm( String sqlText )
    {
        // The limit goes into the SQL as a number, so each distinct rowLimit yields a different
        // statement text; a rowLimit of 25 gives "fetch first 25 rows only" on DB2, "TOP(25)" on
        // SQL Server and "limit 25" on MySQL. No range check is made, so zero or a negative value
        // is written as given.
        return sqlText.replace( "?ROWLIMIT", String.valueOf( m_rowLimit ) );
    }

    /**
     * Computed once when the class loads; it is never read inside this class.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select @top(?rowLimit)ts_gud_record_id from @tab(ts_record_mapping)where ts_account_id=? and ts_device_id=? and ts_type_field_id=? and ts_folder_gud_record_id=? and ts_change_data=1 @fetch(?rowLimit)" );

    @Override
    public String getSqlString()
    {
        // Checks run in order SQL Server, MySQL, AS400, Cloudscape; anything else falls through to
        // the DB2 text.
        if(isSQLServer())
            return replaceRowLimitParm( s_SQLServer );
        if ( isMySQL() )
            return( replaceRowLimitParm( s_MySQL ) );      
        // AS400 must be checked before the final fallback, or it would receive the DB2 fetch-first
        // text.
        if ( isAS400DB2() )
            return( replaceRowLimitParm( s_SQLDB2AS400 ) );      
        // The Cloudscape and DB2 texts are the same, so either branch gives the same SQL.
        return replaceRowLimitParm( isCloudscape() ? s_SQLCloudscape :  s_SQLDB2 );
    }

    /**
	 * Result row object for the prepared statement call
	 */
	public final static class ResultRow implements  Cloneable {
		/**
		 * Creates a new ResultRow Instance
		 */
		public ResultRow() {
			super();
		}

		/**
		 * The column value of TS_GUD_RECORD_ID
		 * return type: long
		 */
		public long gudRecordId;
		/**
		* Create a string representation of this row
		*
		* @return a string representation of this row
		*/
		@Override
		public String toString() {
			return 		"gudRecordId=" + gudRecordId 
			;
		}

		public ResultRow copy() {
			try {
				// ResultRow implements Cloneable, so the catch branch is not reached.
				return (ResultRow)this.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	/**
	 * Build a result row for the prepared statement call
	 *
	 * @return the row built from the current position of the result set, or null if there is no result set
	 */
	@Override
    protected ResultRow buildResultRowObject(java.sql.ResultSet rs)
		throws java.sql.SQLException
	{
		ResultRow rrow = new ResultRow();


		// The row is allocated before this check, so a null result set still creates and drops one
		// object.
		if(null == rs)
			return null;

		// getLong returns 0 for an SQL NULL, so a null record id cannot be told apart from 0 here.
		rrow.gudRecordId = rs.getLong(1);

		return rrow;
	}
	/**
	 * Helper static method that executes an instance of the Statement, returning a single row if available
	 */
	public static ResultRow getOneRow(/*IN*/ long accountId,
		/*IN*/ long tsDeviceId,
		/*IN*/ long typeFieldId,
		/*IN*/ long parentGudRecordID,
		/*IN*/ int rowLimit)
        throws PersistenceException
	{
		SelectOneAdaptiveFilterSyncMailsRemaining q = new SelectOneAdaptiveFilterSyncMailsRemaining(accountId, tsDeviceId, typeFieldId, parentGudRecordID, rowLimit);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}
	/**
	 * Helper static method that executes an instance of the Statement with the enterprise migration
	 * executor, returning a single row if available
	 */
	public static ResultRow getOneRowEnterpriseMigration(	/*IN*/ long accountId,
		/*IN*/ long tsDeviceId,
		/*IN*/ long typeFieldId,
		/*IN*/ long parentGudRecordID,
		/*IN*/ int rowLimit)
        throws PersistenceException
	{
		// The migration executor applies to this thread only, and the finally block restores the
		// default even when execute fails.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectOneAdaptiveFilterSyncMailsRemaining q = new SelectOneAdaptiveFilterSyncMailsRemaining(accountId, tsDeviceId, typeFieldId, parentGudRecordID, rowLimit);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Rows are read after the reset, so only execute runs under the migration executor.
		return q.nextRow();
	}
	/**
	 * Helper static method that executes an instance of the Statement, returning all rows as an array
	 */
	public static ResultRow[] getArray(	/*IN*/ long accountId,
		/*IN*/ long tsDeviceId,
		/*IN*/ long typeFieldId,
		/*IN*/ long parentGudRecordID,
		/*IN*/ int rowLimit)
        throws PersistenceException
	{
		List<ResultRow> v = getArrayList( accountId, tsDeviceId, typeFieldId, parentGudRecordID, rowLimit );
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Helper static method that executes an instance of the Statement, returning all rows as a list
	 */
	public static List<ResultRow> getArrayList(	/*IN*/ long accountId,
		/*IN*/ long tsDeviceId,
		/*IN*/ long typeFieldId,
		/*IN*/ long parentGudRecordID,
		/*IN*/ int rowLimit)
        throws PersistenceException
	{
		SelectOneAdaptiveFilterSyncMailsRemaining q = new SelectOneAdaptiveFilterSyncMailsRemaining(accountId, tsDeviceId, typeFieldId, parentGudRecordID, rowLimit);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
	public void execute()	throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	public static List<ResultRow> getArrayListEnterpriseMigration(		/*IN*/ long accountId,
		/*IN*/ long tsDeviceId,
		/*IN*/ long typeFieldId,
		/*IN*/ long parentGudRecordID,
		/*IN*/ int rowLimit	)
        throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectOneAdaptiveFilterSyncMailsRemaining q = new SelectOneAdaptiveFilterSyncMailsRemaining(accountId, tsDeviceId, typeFieldId, parentGudRecordID, rowLimit);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	/**
	 * Instance field despite the s_ prefix; each query object has its own cursor.
	 */
	private Iterator<ResultRow> s_it = null;

	private final long m_accountId;
	private final long m_tsDeviceId;
	private final long m_typeFieldId;
	private final long m_parentGudRecordID;
	/**
	 * Used only in the SQL text, never bound as a parameter.
	 */
	private final int m_rowLimit;
	public SelectOneAdaptiveFilterSyncMailsRemaining( 
        long accountId,
		long tsDeviceId,
		long typeFieldId,
		long parentGudRecordID,
		int rowLimit
	)
	{
		super();
		m_accountId = accountId;
		m_tsDeviceId = tsDeviceId;
		m_typeFieldId = typeFieldId;
		m_parentGudRecordID = parentGudRecordID;
		m_rowLimit = rowLimit;
	}

	@Override
    protected void setParameters(PreparedStatement statement)
		throws java.sql.SQLException
	{
		// The bind order of account, device, type field and folder record matches the order of the
		// ? markers in every variant; rowLimit is not bound.
		statement.setLong(1, m_accountId);
		statement.setLong(2, m_tsDeviceId);
		statement.setLong(3, m_typeFieldId);
		statement.setLong(4, m_parentGudRecordID);
	}

	/**
	 * Lazily iterates the cached results; returns null when none remain.
	 */
	public ResultRow nextRow()
	{
		if (s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}
