/*
 * Deletes the sendmail rows for one account and device pair. Each static entry point builds an
 * instance holding the two ids, and that instance's setParameters binds them to getSqlString's
 * placeholders. The entry points return the int from the inherited executeStatement. Overloads
 * accept an optional ISQLExceptionFilter. The EnterpriseMigration forms run the statement with an
 * EnterpriseMigrationStatementExecutor set as the thread's default executor, and reset it in a
 * finally block.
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

/**
 * Statement: DELETE FROM sendmail WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?
 */
public final class SendMailDeleteDeviceSql extends AbstractUpdateStatement
{
    public static int execute( 
      final long accountId,
      final long deviceId )
    throws  PersistenceException
    {
        SendMailDeleteDeviceSql q = new SendMailDeleteDeviceSql( accountId,
							    deviceId );
        // The flags are false, true, whereas the inserts in this package pass false, false. The
        // int from executeStatement is passed back unchanged.
        return q.executeStatement(false, true);
    }
    
    /**
     * Executes the statement using an Enterprise SQL Executer.
     */
    public static int executeEnterpriseMigration( 
      final long accountId,
      final long deviceId )
    throws  PersistenceException
    {
        // The default executor applies to the whole thread, so the finally block restores it
        // whether the delete returns or throws. It is set before the instance is created.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailDeleteDeviceSql q = new SendMailDeleteDeviceSql( accountId,
							    deviceId );
        try {
        	return q.executeStatement(false, true);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Executes the statement with the given SQL exception filter.
     */
    public static int execute( 
      final long accountId,
      final long deviceId,
      final ISQLExceptionFilter filter )
    throws  PersistenceException
    {
        SendMailDeleteDeviceSql q = new SendMailDeleteDeviceSql( accountId,
							    deviceId );
        // The filter is handed to executeStatement along with the same flags as the unfiltered
        // form.
        return q.executeStatement(filter, false, true);
    }
    
    /**
     * Executes the statement with the given SQL exception filter using an Enterprise SQL Executer.
     */
    public static int executeEnterpriseMigration( 
      final long accountId,
      final long deviceId,
      final ISQLExceptionFilter filter )
    throws  PersistenceException
    {
    	// Combines the filter overload with the thread-default executor swap, which is reset in
    	// finally as in the other EnterpriseMigration form.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailDeleteDeviceSql q = new SendMailDeleteDeviceSql( accountId,
							    deviceId );
        try {
        return q.executeStatement(filter, false, true);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public SendMailDeleteDeviceSql( 
      final long accountId,
      final long deviceId )
    {
        this.m_accountId = accountId;
        this.m_deviceId = deviceId;
    }
    
    @Override
	protected void setParameters(final PreparedStatement statement) throws SQLException
    {
        // Indexes start at 1: the account id fills the first placeholder and the device id the
        // second, matching s_SQL.
        int c = 0;
        statement.setLong(++c, this.m_accountId);
        statement.setLong(++c, this.m_deviceId);
    }

    private final long m_accountId;
    private final long m_deviceId;

    @Override
	public String getSqlString()
    {
        return s_SQL;
    }

    private static final String s_SQL =
      "DELETE FROM sendmail "
    + "WHERE TS_ACCOUNT_ID=? "
    + "AND TS_DEVICE_ID=?";
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    		"delete from @tab(SENDMAIL)"
    		+ "where TS_ACCOUNT_ID=? "
    		+ "and TS_DEVICE_ID=?");


}
