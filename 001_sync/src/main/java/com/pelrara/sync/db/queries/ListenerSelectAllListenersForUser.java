package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ListenerResultSet;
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
 * Specialized form of the AbstractListSelectStatment. This satement
 * is to be used when a query that returns zero or more rows with
 * multiple columns is required.
 * Statement Name:
 * SelectAllListenersForUser
 * TABLES ACCESSED:
 * PUSH
 * Statement Description:
 * Return All fields for all the Listeners for a given ACCOUNT_ID.
 * Each row of the result is mapped into a ResultRow accessible by
 * the 'nextRow()' method call.
 */
public final class ListenerSelectAllListenersForUser extends AbstractListSelectStatement<ListenerSelectAllListenersForUser.ResultRow>
{
	// Strings for the statement

	private static final String s_SQL = "SELECT "
		+ "SERVER_ID,TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,"
		+ "CHANGE_FLAGS,OFFLINE_TIME,LAST_OPTIMAL_INTERVAL,APPSTOSYNC,SEQ,FIRST_RUNS,"
		+ "MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS,CLIENT_UUID,PROTOCOL_VERSION"      
		+ " FROM push" + " WHERE TS_ACCOUNT_ID=?";
	
	/** This String contains the table names used in this query */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select SERVER_ID,TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,CHANGE_FLAGS,OFFLINE_TIME,LAST_OPTIMAL_INTERVAL,APPSTOSYNC,SEQ,FIRST_RUNS,MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS,CLIENT_UUID,PROTOCOL_VERSION"      
		+ " from @tab(push)"
		+	"where TS_ACCOUNT_ID=?" );
	
	public String getSqlString()  { return s_SQL; }	
		
	
	/**
	 * A class used to return the results from this query.
	 */
	public static final class ResultRow extends ListenerResultSet
	{
	}
	
	/**
	 * Next Results Builder
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		// Columns are read by position 1 to 15 in the order of s_SQL, so adding or reordering a
		// column means renumbering every read below. A null ResultSet gives null instead of a row.
		ResultRow rrow = new ResultRow();   
		if (null == rs) {return null;}                         
		rrow.serverId = rs.getLong(1);                      
		rrow.tsAccountId = rs.getLong(2);                      
		rrow.tsDeviceId = rs.getLong(3);                      
		rrow.smsAddress = rs.getString(4);                      
		// getShort and getInt return 0 for SQL NULL, so a missing value cannot be told apart from
		// a stored zero here.
		rrow.notificationType = rs.getShort(5);
		// CHANGE_FLAGS is read as raw bytes; a SQL NULL gives a null array.
		rrow.changeFlags = rs.getBytes(6);                      
		rrow.offlineTime = rs.getLong(7);                      
		rrow.lastOptimalInterval = rs.getInt(8);                      
		rrow.appsToSync = rs.getString(9);                      
		rrow.seq = rs.getLong(10);                      
		rrow.firstRuns = rs.getInt(11);                      
		rrow.manufacturerProviderId = rs.getShort(12);                      
		rrow.manufacturerAddress = rs.getString(13);                      
		rrow.clientUUID = rs.getString(14);                      
		rrow.protocolVersion = rs.getShort(15);                      
		return rrow;
	}                                            
	
	/**
	 * Returns one row from the result set where statement variables defined as:
	 * @param tsAccountId The parameter 'TS_ACCOUNT_ID' to be used on this execution of this SQL statement.
	 * @return The associated query set for the 'tsAccountId'.
	 * @throws com.pelrara.sync.db.PersistenceException
	 */
	public static ResultRow getOneRow(final long tsAccountId) throws PersistenceException
	{
		// Only the first listener row is returned even though an account may have one row per
		// device.
		ListenerSelectAllListenersForUser q = new ListenerSelectAllListenersForUser(tsAccountId);
		// Unlike the login-account query, the second flag is true for every execution path of this
		// statement.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.nextRow();
	}
	
	/**
	 * This method is for use during enterprise migration.
	 * Returns one row from the result set where statement variables defined as:
	 * @param tsAccountId The parameter 'TS_ACCOUNT_ID' to be used on this execution of this SQL statement.
	 * @return The associated query set for the 'tsAccountId'.
	 * @throws com.pelrara.sync.db.PersistenceException
	 */
	public static ResultRow getOneRowEnterpriseMigration(final long tsAccountId) throws PersistenceException
	{
	    // set stmt exec to special executer that uses database for enterprise migration
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// The migration executor is set before construction and always reset in finally, so an
		// exception during execution cannot leave it attached to the thread.
		ListenerSelectAllListenersForUser q = new ListenerSelectAllListenersForUser(tsAccountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally {
			// reset stmt executor in threadlocal storage
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}	
	
	/**
	 * Returns all the rows from the result set as an array. These are arguments used on this execution of this SQL statement.
	 * @param tsAccountId The parameter 'TS_ACCOUNT_ID' to be used on this execution of this SQL statement.
	 * @return The associated query set for the 'tsAccountId'.
	 * @throws com.pelrara.sync.db.PersistenceException
	 */
	public static ResultRow[] getArray(final long tsAccountId) throws PersistenceException
	{
		// Returns a zero-length array when the account has no listeners.
		List<ResultRow> v = getArrayList( tsAccountId );
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Returns all the rows from the result set as a List. These are arguments used on this execution of this SQL statement.
	 * @param tsAccountId The parameter 'TS_ACCOUNT_ID' to be used on this execution of this SQL statement.
	 * @return The associated query set for the 'tsAccountId'.
	 * @throws com.pelrara.sync.db.PersistenceException
	 */
	public static List<ResultRow> getArrayList(final long tsAccountId) throws PersistenceException
	{
		ListenerSelectAllListenersForUser q = new ListenerSelectAllListenersForUser(tsAccountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);		
		return q.getResults();
	}
	/**
	 * Runs this instance so results can be read afterwards through nextRow or getResults.
	 */
	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	
	/**
	 * This method is for use during enterprise migration.
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(final long tsAccountId) throws PersistenceException
	{
	    // set stmt exec to special executer that uses database for enterprise migration
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		ListenerSelectAllListenersForUser q = new ListenerSelectAllListenersForUser(tsAccountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally {
			// reset stmt executor in threadlocal storage
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}	
	
	
	/** This iterator is used in the nextRow method */
	private Iterator<ResultRow> s_it = null;
	/**
	 * Constructor for this Listeners SQL statement.
	 * @param tsAccountId Constructor for this SQL statement.
	 */
	public ListenerSelectAllListenersForUser(final long tsAccountId)
	{
		// Stored once and bound as the only parameter every time the statement runs.
		m_tsAccountId = tsAccountId;
	}
	/** The private statement var. required to be set to the above required param */
	private final long m_tsAccountId;
		
	/** @see com.pelrara.sync.db.AbstractListSelectStatement#setParameters(PreparedStatement) */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		statement.setLong( 1, m_tsAccountId );		
	}

	/**
	 * Uses an internal iterator to return the next row in the query's result set.
	 * @return The next row in the query's result set. will be 'null' if no more rows exist.
	 */
	public ResultRow nextRow() { 
		// The first call snapshots the results into an iterator; later calls walk it and return
		// null when exhausted.
		if ( s_it == null ) {
			s_it = this.getResults().iterator();
		}
		if ( !s_it.hasNext() ) { return null; }
		
		return s_it.next();
	
	}

}
