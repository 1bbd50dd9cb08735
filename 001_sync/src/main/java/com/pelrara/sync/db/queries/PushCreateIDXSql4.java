/*
 * Creates index IDX_PUSH_4 on the push table's (TS_ACCOUNT_ID, TS_DEVICE_ID) columns, in the SQL
 * dialect of the current database. getSqlString picks the text, and the static execute methods
 * each build one instance and run it. The EnterpriseMigration variants wrap the run in a
 * thread-default EnterpriseMigrationStatementExecutor that is reset in finally. The filter
 * overloads pass an ISQLExceptionFilter through to executeStatement.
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

public final class PushCreateIDXSql4 extends AbstractUpdateStatement
{
    /**
     * PCTFREE 10 leaves 10 percent of each index page free.
     */
    private final static String s_SQLDB2 = 
    		"CREATE INDEX IDX_PUSH_4 "+
    		"ON push (TS_ACCOUNT_ID,TS_DEVICE_ID) "+
    		"PCTFREE 10 " ;
    /**
     * Fillfactor 90 fills pages to 90 percent, the same 10 percent free space as the DB2 text.
     */
    private final static String s_SQLServer = 
    		"CREATE INDEX IDX_PUSH_4 "+
    		"ON push (TS_ACCOUNT_ID,TS_DEVICE_ID) " +
    		"with fillfactor = 90";
    private final static String s_SQLCloudscape = 
    		"CREATE INDEX IDX_PUSH_4 "+
    		"ON push (TS_ACCOUNT_ID,TS_DEVICE_ID)" ;
    private final static String s_MySQL = 
    		"CREATE INDEX IDX_PUSH_4 "+
    		"ON push (TS_ACCOUNT_ID,TS_DEVICE_ID)" ;
    private final static String s_SQLDB2AS400 = 
    		"CREATE INDEX IDX_PUSH_4 "+
    		"ON push (TS_ACCOUNT_ID,TS_DEVICE_ID)" ;
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("CREATE INDEX @index(IDX_PUSH_4)ON @tab(PUSH)(TS_ACCOUNT_ID,TS_DEVICE_ID)@PCTFREE(10)");

    public String getSqlString() 
     {
    	// Checks run in order and the first match wins. A database that matches none of the four
    	// tests falls through to the DB2 text.
    	if (isSQLServer())
      	    return s_SQLServer;
    	if (isMySQL())
      	    return s_MySQL;
      	if (isAS400DB2())
      	    return s_SQLDB2AS400;
      	// The else only pairs with this test, but each earlier test returns, so it still acts as
      	// the final default.
      	if (isCloudscape())
      	    return s_SQLCloudscape;
      	else
      		return s_SQLDB2;
     }
    
	/**
	 * @throws PersistenceException
	 */
	public static int execute() throws PersistenceException
	{
		PushCreateIDXSql4 q = new PushCreateIDXSql4();
		return q.executeStatement(false, false);
	}

	/**
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration() throws PersistenceException
	{
        // Installed before construction so executeStatement runs through the migration executor;
        // the finally block removes it even if the create fails.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );        
		
		PushCreateIDXSql4 q = new PushCreateIDXSql4();
		int ret;
		try
		{
	    	ret = q.executeStatement(false, false);
		} finally
		{
	    	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * @param filter
	 * @throws PersistenceException
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException
	{
		PushCreateIDXSql4 q = new PushCreateIDXSql4();
		return q.executeStatement(filter, false, false);
	}

	/**
	 * @param filter
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
	{
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );        
		
		PushCreateIDXSql4 q = new PushCreateIDXSql4();
		int ret;
		try
		{
	    	ret = q.executeStatement(filter, false, false);
		} finally
		{
	    	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * There are no placeholders in any dialect's text, so nothing is bound.
	 */
	protected void setParameters(PreparedStatement statement)
			throws SQLException {

	
	}


}
