package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateListenerTakeOwnership extends AbstractUpdateStatement {
	
	/**
	 * No SEQ guard here, unlike the SMS address update, so the last writer wins SERVER_ID and
	 * FIRST_RUNS for every row of that account and device.
	 */
	private static final String s_SQL = 
		"UPDATE push SET SERVER_ID=?,FIRST_RUNS=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";
		
	/**
	 * tableName is unused in this class and must mirror the table named in s_SQL.
	 */
	private static final String tableName = 
		SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)SET SERVER_ID=?,FIRST_RUNS=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=?");
		
	public String getSqlString() {
		return s_SQL;
	}
	
	/**
	 * Executes this UpdateListenerTakeOwnership statement with the given parameters.
	 * 
	 * <pre>Sets the owning server (SERVER_ID) and the FIRST_RUNS count
	 * of the listener
	 * </pre>
	 * 
	 * 
	 * @param serverId
	 * @param firstRuns
	 * @param tsAccountId
	 * @param tsDeviceId
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int execute(long serverId, int firstRuns, long tsAccountId, long tsDeviceId) throws PersistenceException{
        UpdateListenerTakeOwnership q = new UpdateListenerTakeOwnership(serverId, firstRuns, tsAccountId, tsDeviceId);
        // Returns the number of rows changed; zero means no listener exists for the account and
        // device.
        return q.executeStatement(false, true);
    }
    
	/**
	 * Executes this UpdateListenerTakeOwnership statement with the given parameters for an Enterprise migration.
	 * 
	 * <pre>Sets the owning server (SERVER_ID) and the FIRST_RUNS count
	 * of the listener
	 * </pre>
	 * 
	 * @param serverId
	 * @param firstRuns
	 * @param tsAccountId
	 * @param tsDeviceId
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(long serverId, int firstRuns, long tsAccountId, long tsDeviceId) throws PersistenceException{
	    // The thread default executor is set before construction and reset in finally, so an
	    // exception from executeStatement cannot leave the migration executor active on this
	    // thread.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateListenerTakeOwnership q = new UpdateListenerTakeOwnership(serverId, firstRuns, tsAccountId, tsDeviceId);
        int ret;
		try {
		    ret = q.executeStatement(false, true);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * As execute(serverId, firstRuns, tsAccountId, tsDeviceId) except that the passed
     * exception filter will be used to filter out selected SQLExceptions that would
     * otherwise be thrown as a PersistenceException. 
     *  
     * @param serverId
     * @param firstRuns
     * @param tsAccountId
     * @param tsDeviceId
     * @param filter
     * @return update count
     * @throws PersistenceException
     */
    public static int execute(long serverId, int firstRuns, long tsAccountId, long tsDeviceId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdateListenerTakeOwnership  q = new UpdateListenerTakeOwnership(serverId, firstRuns, tsAccountId, tsDeviceId);
        return q.executeStatement(filter, false, true);
    }

	/**
	 * As executeEnterpriseMigration(serverId, firstRuns, tsAccountId, tsDeviceId) except that the passed
	 * exception filter will be used to filter out selected SQLExceptions that would
	 * otherwise be thrown as a PersistenceException. 
	 *
	 * @param serverId
	 * @param firstRuns
	 * @param tsAccountId
	 * @param tsDeviceId
	 * @param filter
	 * @return update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(long serverId, int firstRuns, long tsAccountId, long tsDeviceId, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
	    // Same ordering as the unfiltered migration variant; the filter is only handed to
	    // executeStatement.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateListenerTakeOwnership  q = new UpdateListenerTakeOwnership(serverId, firstRuns, tsAccountId, tsDeviceId);
        int ret;
		try {
		    ret = q.executeStatement(filter, false, true);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    private final long m_serverId; 
    private final int m_firstRuns; 
    private final long m_tsAccountId; 
    private final long m_tsDeviceId; 
    
    public UpdateListenerTakeOwnership(long serverId, int firstRuns, long tsAccountId, long tsDeviceId) {
		m_serverId = serverId; 
		m_firstRuns = firstRuns; 
		m_tsAccountId = tsAccountId; 
		m_tsDeviceId = tsDeviceId; 
	}

	protected void setParameters(PreparedStatement statement)
		throws SQLException {
			// Parameters must match s_SQL order: SERVER_ID, FIRST_RUNS, then the account and
			// device keys in the WHERE clause.
			statement.setLong(1, m_serverId);
			// firstRuns is bound with setInt because the field is an int; widening it to long
			// would need setLong here too.
			statement.setInt(2, m_firstRuns);
			statement.setLong(3, m_tsAccountId);
			statement.setLong(4, m_tsDeviceId);
	}
	

    

}
