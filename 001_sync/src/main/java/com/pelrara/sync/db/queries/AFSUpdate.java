/*
 * Updates AFS_STATE and FILTER_DAYS in the adaptive_filter_sync rows that match an account, device
 * and PIM type, and has the database stamp LAST_UPDATED with its current time. Each static execute
 * method builds an instance from the five values and calls the inherited executeStatement.
 * getSqlString supplies the text for the current database, and setParameters binds the values. The
 * executeEnterpriseMigration variants set an EnterpriseMigrationStatementExecutor as the thread's
 * default executor for the call and reset it afterwards.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AFSUpdate extends AbstractUpdateStatement
{
	/**
	 * SQL Server and MySQL write the timestamp function as current_timestamp, while the DB2 and
	 * Cloudscape texts write current timestamp with a space. LAST_UPDATED is therefore filled by
	 * the database and is never bound as a parameter.
	 */
	private static final String s_SQLServer = "UPDATE adaptive_filter_sync SET AFS_STATE=?,FILTER_DAYS=?,LAST_UPDATED=current_timestamp  WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND PIM_TYPE=?";
	private static final String s_DB2 = "UPDATE adaptive_filter_sync SET AFS_STATE=?,FILTER_DAYS=?,LAST_UPDATED=current timestamp  WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND PIM_TYPE=?";
	private static final String s_Cloudscape = "UPDATE adaptive_filter_sync SET AFS_STATE=?,FILTER_DAYS=?,LAST_UPDATED=current timestamp  WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND PIM_TYPE=?";
	private static final String s_MySQL = "UPDATE adaptive_filter_sync SET AFS_STATE=?,FILTER_DAYS=?,LAST_UPDATED=current_timestamp  WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND PIM_TYPE=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("Update @tab(ADAPTIVE_FILTER_SYNC)set AFS_STATE=?,FILTER_DAYS=?,LAST_UPDATED=@sysdate where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? and PIM_TYPE=?");

	private final int m_afsState;
	private final int m_filterDays;
	private final long m_accountId;
	private final long m_deviceId;
	private final int m_pimType;

	public String getSqlString()
	{
		// Dialects are checked in the order SQL Server, MySQL, Cloudscape. Any other database
		// falls through to the DB2 text, so a new dialect gets DB2 syntax unless a branch is added
		// here.
		if (this.isSQLServer())
			return s_SQLServer;
		else if (this.isMySQL()) {
			return s_MySQL;
	    } else if (this.isCloudscape()) {
			return s_Cloudscape;	    	
		} else {
			return s_DB2;
		}
	}

	/**
	 * execute plain update statement
	 */
	public static int execute(int afsState, int filterDays, long accountId, long deviceId, int pimType )
	throws PersistenceException {
		AFSUpdate q = new AFSUpdate(afsState, filterDays, accountId, deviceId, pimType);
		return q.executeStatement(false /*for_batch*/, false/*retry*/);
	}
	
	/**
	 * execute plain update statement using special EnterpriseMigrationStatementExecuter
	 */
	public static int executeEnterpriseMigration(int afsState, int filterDays, long accountId, long deviceId, int pimType )
	throws PersistenceException {
		// The executor is set before the try block. Once it is set, the finally block resets the
		// thread default whether the update succeeds or throws.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
		try {
			AFSUpdate q = new AFSUpdate(afsState, filterDays, accountId, deviceId, pimType);
			return q.executeStatement(false /*for_batch*/, false/*retry*/);			
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * execute update statement user results from passed in filter.
	 */
	public static int execute(int afsState, int filterDays, long accountId, long deviceId, int pimType,ISQLExceptionFilter filter )
		throws PersistenceException {
			AFSUpdate q = new AFSUpdate(afsState, filterDays, accountId, deviceId, pimType);
			// Unlike the plain overload, this one hands the caller's filter to executeStatement,
			// along with the same false batch and retry flags.
			return q.executeStatement(filter, false /*for_batch*/, false /*retry*/);
	}

	/**
	 * execute update statement using special EnterpriseMigrationStatementExecuter, results from passed in filter.
	 */
	public static int executeEnterpriseMigration(int afsState, int filterDays, long accountId, long deviceId, int pimType,ISQLExceptionFilter filter )
		throws PersistenceException {
			StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
			try {
				AFSUpdate q = new AFSUpdate(afsState, filterDays, accountId, deviceId, pimType);
				return q.executeStatement(filter, false /*for_batch*/, false /*retry*/);
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
	}

	public AFSUpdate( int afsState, int filterDays, long accountId, long deviceId, int pimType ) {
		super();
		m_afsState = afsState;
		m_filterDays = filterDays;
		m_accountId = accountId;
		m_deviceId = deviceId;
		m_pimType = pimType;
	}

	protected void setParameters(PreparedStatement statement)
			throws SQLException {
		// Indexes follow the placeholder order: the two SET values first (1, 2), then the three
		// WHERE keys (3 to 5). Reordering the columns in the SQL means reordering these binds too.
		statement.setInt	( 1, m_afsState);
		statement.setInt	( 2, m_filterDays);
		statement.setLong	( 3, m_accountId);
		statement.setLong	( 4, m_deviceId);
		statement.setInt	( 5, m_pimType);
	}
}
