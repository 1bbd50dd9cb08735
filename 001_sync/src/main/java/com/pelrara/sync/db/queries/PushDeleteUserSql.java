/*
 * Deletes every push row for one account, whatever its device. The account id is held in a final
 * field and bound as the single parameter. The static execute methods build an instance and return
 * the result of executeStatement. The EnterpriseMigration variants wrap the run in a
 * thread-default EnterpriseMigrationStatementExecutor that is reset in finally, and the filter
 * overloads pass an ISQLExceptionFilter to executeStatement.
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

public final class PushDeleteUserSql extends AbstractUpdateStatement
{
	/**
	 * With no device condition, this removes everything the device delete would for any device
	 * under the account.
	 */
	private static final String s_SQL = 
          "DELETE FROM push " +
          "WHERE TS_ACCOUNT_ID=?"  ;
    
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(PUSH)where ts_account_id=?");

	public String getSqlString() 
    {
	       return s_SQL; 
    }

	 /**
     * 
     * @param accountid
     */
	public static int execute(long accountid) throws PersistenceException 
    {
      	PushDeleteUserSql q = new  PushDeleteUserSql(accountid);
    	return q.executeStatement(false, true);
    }

	 /**
     * 
     * @param accountid
     */
	public static int executeEnterpriseMigration(long accountid) throws PersistenceException 
    {
        // Installed before the statement is built and run, so this delete goes through the
        // migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );        
        
      	PushDeleteUserSql q = new  PushDeleteUserSql(accountid);
      	int ret;
      	try
      	{
    	ret = q.executeStatement(false, true);
    	} finally
    	{
	        // Reset in finally so the migration executor is removed from this thread even if the
	        // delete throws.
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
        return ret;
    }
    
    
    /**
     * 
     * @param accountid
     */
	public static int execute(long accountid, ISQLExceptionFilter filter) throws PersistenceException 
    {
      	PushDeleteUserSql q = new  PushDeleteUserSql(accountid);
    	return q.executeStatement(filter, false, true);
    }
    
    
	/**
     * 
     * @param accountid
     */
	public static int executeEnterpriseMigration(long accountid, ISQLExceptionFilter filter) throws PersistenceException 
    {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );        
        
      	PushDeleteUserSql q = new  PushDeleteUserSql(accountid);
      	int ret;
      	try
      	{
    	ret = q.executeStatement(filter, false, true);
    	} finally
    	{
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
        return ret;
    }

    private final long m_accountid;

  
    /**
     * Constructor.
     */
    public PushDeleteUserSql(long accountid)
    {
    	  m_accountid = accountid;
    }

	protected void setParameters(PreparedStatement statement)
			throws SQLException {
		      // Binds the account id to the only placeholder.
		      statement.setLong( 1,  m_accountid);

	}


}
