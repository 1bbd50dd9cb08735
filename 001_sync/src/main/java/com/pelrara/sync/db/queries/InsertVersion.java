package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** 
 * Query statement that inserts the version information into the table using 
 * insert statement.
 */
public final class InsertVersion extends com.pelrara.sync.db.AbstractUpdateStatement
{


	/** SQL string */
	private final static String s_SQL = "INSERT INTO schemaversion (SCHEMAVERSION,MAXVERSION,DATAVERSION)VALUES(?,?,?)";

	/** Table Name being used in this query */
    private final static String tableName;


	/** schema version information to build the sql statement with. */
    private final String m_schemaVersion;
	/** max version information to build the sql statement with. */
    private final String m_maxVersion;
	/** data version information to build the sql statement with. */
    private final String m_dataVersion;


    static
    {
        String tempName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(schemaversion)(schemaversion,maxversion,dataversion)VALUES(?,?,?)");
        tableName = tempName;
    }

    /** 
     * Gets the SQL string executed by this query.
     * 
     * @return String SQL query string
     */
     public String getSqlString()
    {
        // A single SQL text is used for every database type, because this insert has no
        // vendor-specific keywords.
        return s_SQL;
    }


   /** 
    * Execute the query to insert the version information into the table with the
    * production data source.
    * 
	* @param schemaVersion  the schema version information to insert into table.
	* @param maxVersion     the max version information to insert into table.
	* @param dataVersion    the data version information to insert into table.
    * @exception            PersistenceException
    */
    public static int execute(String schemaVersion,String maxVersion,String dataVersion)
        throws PersistenceException
    {
        InsertVersion q = new InsertVersion(schemaVersion,maxVersion,dataVersion);
        return q.executeStatement(false, false);
    }

   /** 
    * Execute the query to insert the version information into the table using the
    * enterprise migration tool.
    * 
	* @param schemaVersion  the schema version information to insert into table.
	* @param maxVersion     the max version information to insert into table.
	* @param dataVersion    the data version information to insert into table.
    * @exception            PersistenceException
    */
    public static int executeEnterpriseMigration(String schemaVersion,String maxVersion,String dataVersion)
        throws PersistenceException
    {
        // The migration executor is set as this thread's default before the statement runs, so the
        // insert uses it instead of the production data source.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InsertVersion q = new InsertVersion(schemaVersion,maxVersion,dataVersion);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            // The reset sits in finally so that a failure cannot leave the migration executor on
            // the thread for the next statement.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Execute the query to insert the version information into the table with the
    * production data source, using the given exception filter.
    * 
	* @param schemaVersion      the schema version information to insert into table.
	* @param maxVersion         the max version information to insert into table.
	* @param dataVersion        the data version information to insert into table.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception            PersistenceException
    */
    public static int execute(String schemaVersion,String maxVersion,String dataVersion, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        InsertVersion q = new InsertVersion(schemaVersion,maxVersion,dataVersion);
        return q.executeStatement(exceptionFilter, false, false);
    }

   /** 
    * Execute the query to insert the version information into the table using the
    * enterprise migration tool.
    * 
	* @param schemaVersion      the schema version information to insert into table.
	* @param maxVersion         the max version information to insert into table.
	* @param dataVersion        the data version information to insert into table.
    * @param exceptionFilter    the filter to check if exceptions are allowed by this filter.
    * @exception            PersistenceException
    */
    public static int executeEnterpriseMigration(String schemaVersion,String maxVersion,String dataVersion, ISQLExceptionFilter exceptionFilter)
        throws PersistenceException
    {
        // Same thread-default swap as the overload without a filter, with the exceptionFilter
        // passed through to the execution.
        StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        InsertVersion q = new InsertVersion(schemaVersion,maxVersion,dataVersion);
        int ret;
        try
        {
            ret = q.executeStatement(exceptionFilter, false, false);
        }
        finally
        {
            // The thread's default executor is always restored, even when the execute call throws.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

   /** 
    * Constructor.
    * 
	* @param schemaVersion  the schema version information to insert into table.
	* @param maxVersion     the max version information to insert into table.
	* @param dataVersion    the data version information to insert into table.
    */
    public InsertVersion(String schemaVersion,String maxVersion,String dataVersion)
    {
        m_schemaVersion = schemaVersion;
        m_maxVersion = maxVersion;
        m_dataVersion = dataVersion;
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
        // The bind order must match the column list SCHEMAVERSION, MAXVERSION, DATAVERSION; all
        // three are bound as strings.
        statement.setString(1,m_schemaVersion);
        statement.setString(2,m_maxVersion);
        statement.setString(3,m_dataVersion);
    }

}
