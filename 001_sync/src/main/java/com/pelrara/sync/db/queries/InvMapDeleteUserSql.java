package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** 
 * SQL statement used to remove invitation information for users. 
 */
public final class InvMapDeleteUserSql extends com.pelrara.sync.db.AbstractUpdateStatement
{


	/** SQL string */
	private final static String s_SQL = "DELETE FROM inv_map WHERE TS_ACCOUNT_ID=?";

	/** Table Name being used in this query */
    private final static String tableName;


	/** long number of the account ID */
    private final long m_accountid;


    static
    {
        String tempName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(INV_MAP)where ts_account_id=?");
        tableName = tempName;
    }

    /** 
     * Gets the SQL string executed by this query.
     * 
     * @return String SQL query string
     */
     public String getSqlString()
    {
        return s_SQL;
    }


   /** 
    * Execute the query statement to delete invitation information for a user account.
    * 
    * @param accountid  the account ID
    * @return   int 
    * @exception PersistenceException
    */
    public static int execute(long accountid)
        throws PersistenceException
    {
        InvMapDeleteUserSql q = new InvMapDeleteUserSql(accountid);
        // The second flag is true only for this delete, unlike every insert and update in this
        // package, which pass false, false.
        return q.executeStatement(false, true);
    }

   /** 
    * Execute the enterprise migrating query statements to delete invitation information for a user account.
    * 
    * @param accountid  the account ID
    * @return   int 
    * @exception PersistenceException
    */
    public static int executeEnterpriseMigration(long accountid)
        throws PersistenceException
    {
        // The migration executor is the thread default only for the duration of this delete.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InvMapDeleteUserSql q = new InvMapDeleteUserSql(accountid);
        int ret;
        try
        {
            ret = q.executeStatement(false, true);
        }
        finally
        {
            // The reset runs in finally so that a failed delete still restores the thread's
            // default executor.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Execute the query statement to delete invitation information for a user account.
    * This method is similar to the one above except it allows the calling method
    * to pass an exception filter
    * 
    * @param accountid  the account ID
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @return   int 
    * @exception PersistenceException
    */
    public static int execute(long accountid, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        InvMapDeleteUserSql q = new InvMapDeleteUserSql(accountid);
        return q.executeStatement(exceptionFilter, false, true);
    }

   /** 
    * Execute the enterprise migrating query statements to delete invitation information for a user account.
    * 
    * @param accountid  the account ID
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @return   int 
    * @exception PersistenceException
    */
    public static int executeEnterpriseMigration(long accountid, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        // Same as the overload without a filter, but the exceptionFilter decides which SQL
        // exceptions are allowed.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InvMapDeleteUserSql q = new InvMapDeleteUserSql(accountid);
        int ret;
        try
        {
            ret = q.executeStatement(exceptionFilter, false, true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /**
    * Constructor to create the statement for a user account. 
    * 
    * @param accountid  the account ID
    */
    public InvMapDeleteUserSql(long accountid)
    {
        m_accountid = accountid;
    }


   /** 
    * method to set query parameters
    * 
	* @param 			statement object pointer that will be used on setting
    *                   the query parameters.
	* @exception 		SQLException
    */
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        // The account ID is the only parameter; every inv_map row with that TS_ACCOUNT_ID is
        // deleted, and zero rows is a valid result.
        statement.setLong(1,m_accountid);
    }

}
