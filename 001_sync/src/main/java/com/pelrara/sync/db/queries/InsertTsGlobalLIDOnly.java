package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** 
 * Query statement that inserts the global LID number and domain into the table.
 */
public final class InsertTsGlobalLIDOnly extends com.pelrara.sync.db.AbstractUpdateStatement
{


	/** SQL string for DB2 */
	private final static String s_SQLDB2 = "INSERT INTO ts_global (DOMNAME,LID,START_UP_TIME,HEART_BEAT)VALUES(?,?,current timestamp ,current timestamp )";
	/** SQL string for SQLServer */
	private final static String s_SQLServer = "INSERT INTO ts_global (DOMNAME,LID,START_UP_TIME,HEART_BEAT)VALUES(?,?,current_timestamp ,current_timestamp )";
	/** SQL string for Cloudscape */
	private final static String s_SQLCloudscape = "INSERT INTO ts_global (DOMNAME,LID,START_UP_TIME,HEART_BEAT)VALUES(?,?,current timestamp ,current timestamp )";
    /** SQL string for MySQL */
    private final static String s_MySQL = "INSERT INTO ts_global (DOMNAME,LID,START_UP_TIME,HEART_BEAT)VALUES(?,?,current_timestamp ,current_timestamp )";

	/** Table Name being used in this query */
    private final static String tableName;


	/** domain name to inserted. */
    private final String m_name;
	/** LID Number to insert into table. */
    private final long m_lid;


    static
    {
        String tempName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(ts_global)(DOMNAME,LID,START_UP_TIME,HEART_BEAT)values(?,?,@sysdate,@sysdate)");
        tableName = tempName;
    }

    /** 
     * Gets the SQL string executed by this query depending on the type of 
     * database being supported by the users server.
     * 
     * @return String SQL query string
     */
     public String getSqlString()
    {
        // SQL Server and MySQL spell the timestamp keyword current_timestamp, while DB2 and
        // Cloudscape use current timestamp; any database not recognised as one of the first three
        // falls back to the DB2 text.
        if(isSQLServer())
            return s_SQLServer;
        else if(isMySQL())
            return s_MySQL;
        else
            return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
    }


   /** 
    * Execute the query to insert the LID information into the table with the
    * production data source.
    * 
	* @param domain     the Notes domain to insert into table.
	* @param lid        the GLID to insert into table.
    * @exception        PersistenceException
    */
    public static int execute(String domain,long lid)
        throws PersistenceException
    {
        // A fresh instance is built for each call, so the domain and LID are fixed for that one
        // execution and instances are never shared between calls.
        InsertTsGlobalLIDOnly q = new InsertTsGlobalLIDOnly(domain,lid);
        return q.executeStatement(false, false);
    }

   /** 
    * Execute the query to insert the LID information into the table with the
    * enterprise migration tool.
    * 
	* @param domain     the Notes domain to insert into table.
	* @param lid        the GLID to insert into table.
    * @exception        PersistenceException
    */
    public static int executeEnterpriseMigration(String domain,long lid)
        throws PersistenceException
    {
        // The migration executor is installed as the default for this thread only, before the
        // statement is built and run, so that this insert goes through it rather than the
        // production data source.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InsertTsGlobalLIDOnly q = new InsertTsGlobalLIDOnly(domain,lid);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            // The reset runs in finally so that a failing insert does not leave the migration
            // executor in place for later statements on the same thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Execute the query to insert the LID information into the table with the
    * production data source, using the given exception filter.
    * 
	* @param domain             the Notes domain to insert into table.
	* @param lid                the GLID to insert into table.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception                PersistenceException
    */
    public static int execute(String domain,long lid, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        InsertTsGlobalLIDOnly q = new InsertTsGlobalLIDOnly(domain,lid);
        return q.executeStatement(exceptionFilter, false, false);
    }

   /** 
    * Execute the query to insert the LID information into the table using the
    * enterprise migration tool.
    * 
	* @param domain             the Notes domain to insert into table.
	* @param lid                the GLID to insert into table.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception                PersistenceException
    */
    public static int executeEnterpriseMigration(String domain,long lid, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        // Same thread-default swap as the overload without a filter; the exceptionFilter is
        // applied only to this one execution.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InsertTsGlobalLIDOnly q = new InsertTsGlobalLIDOnly(domain,lid);
        int ret;
        try
        {
            ret = q.executeStatement(exceptionFilter, false, false);
        }
        finally
        {
            // The reset runs even when the filter lets the exception through, so the thread always
            // goes back to its default executor.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Constructor.
    * 
	* @param name   the Notes domain to insert into table.
	* @param lid    the GLID to insert into table.
    */
    public InsertTsGlobalLIDOnly(String name,long lid)
    {
        m_name = name;
        m_lid = lid;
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
        // Parameter indexes follow the column order in the SQL: 1 is DOMNAME and 2 is LID; both
        // timestamp columns are filled by the database, not bound here.
        statement.setString(1,m_name);
        statement.setLong(2,m_lid);
    }

}
