/*
 * Deletes every sendmail row for one account id, whatever the device. The structure matches the
 * device-level delete: static helpers build an instance, setParameters binds the single id, and
 * the int from the inherited executeStatement is returned. The statement can run with an
 * ISQLExceptionFilter, or under an EnterpriseMigrationStatementExecutor that is set as the thread
 * default and reset in finally.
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
 * Statement: DELETE FROM sendmail WHERE TS_ACCOUNT_ID=?
 */
public final class SendMailDeleteUserSql extends AbstractUpdateStatement
{
    public static int execute( 
      final long accountId )
    throws  PersistenceException
    {
        SendMailDeleteUserSql q = new SendMailDeleteUserSql( accountId );
        // Uses the same false, true flags as the device-level delete, and returns the result of
        // executeStatement as is.
        return q.executeStatement(false, true);
    }
    
    /**
     * Executes the statement using an Enterprise SQL Executer.
     */
    public static int executeEnterpriseMigration( 
      final long accountId )
    throws  PersistenceException
    {
        // The thread default is swapped before the statement is created and run, then reset in
        // finally. This keeps the change from reaching later work on the same thread, even if the
        // delete throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailDeleteUserSql q = new SendMailDeleteUserSql( accountId );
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
      final ISQLExceptionFilter filter )
    throws  PersistenceException
    {
        SendMailDeleteUserSql q = new SendMailDeleteUserSql( accountId );
        // The filter goes to executeStatement; everything else matches the unfiltered execute.
        return q.executeStatement(filter, false, true);
    }
    
    /**
     * Executes the statement with the given SQL exception filter using an Enterprise SQL Executer.
     */
    public static int executeEnterpriseMigration( 
      final long accountId,
      final ISQLExceptionFilter filter )
    throws  PersistenceException
    {
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SendMailDeleteUserSql q = new SendMailDeleteUserSql( accountId );
        try {
        return q.executeStatement(filter, false, true);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public SendMailDeleteUserSql( 
      final long accountId )
    {
        this.m_accountId = accountId;
    }
    
    @Override
	protected void setParameters(final PreparedStatement statement) throws SQLException
    {
        int c = 0;
        // There is only one placeholder, at index 1.
        statement.setLong(++c, this.m_accountId);
    }

    private final long m_accountId;

    @Override
	public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * With no device condition, one call removes the account's rows for all of its devices.
     */
    private static final String s_SQL =
      "DELETE FROM sendmail "
    + "WHERE TS_ACCOUNT_ID=?";
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    		"delete from @tab(SENDMAIL)"
    		+ "where TS_ACCOUNT_ID=?");


}
