package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
*
* Creates a unique index on ts_gud_timestamp.
*
*/
public final class TsGudTstampCreateIDXSql2
    extends AbstractUpdateStatement
{
    /**
     * Unique on (account, record, type field): each account, GUD record and type field can have at
     * most one timestamp row. Creating the index fails if duplicates are already present. PCTFREE
     * 10 leaves 10% of each index page empty for inserts.
     */
    private static final String s_SQLDB2 =
        "CREATE UNIQUE INDEX IDX_TS_GUD_TSTAMP_2 "
        + "ON ts_gud_timestamp (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_TYPE_FIELD_ID) "
        + "PCTFREE 10 ";

    /**
     * fillfactor = 90 fills pages to 90%, the SQL Server equivalent of DB2's PCTFREE 10.
     */
    private static final String s_SQLServer =
        "CREATE UNIQUE INDEX IDX_TS_GUD_TSTAMP_2 "
        + "ON ts_gud_timestamp (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_TYPE_FIELD_ID) "
        + "with fillfactor = 90";
    /**
     * MySQL, Cloudscape and AS/400 get the same key with no fill setting. The column order must
     * match across variants so lookups by account prefix use the index.
     */
    private static final String s_MySQL =
        "CREATE UNIQUE INDEX IDX_TS_GUD_TSTAMP_2 "
        + "ON ts_gud_timestamp (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_TYPE_FIELD_ID)";
    private static final String s_SQLCloudscape =
            "CREATE UNIQUE INDEX IDX_TS_GUD_TSTAMP_2 "
            + "ON ts_gud_timestamp (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_TYPE_FIELD_ID)";      

    private static final String s_SQLDB2AS400 =
    	"CREATE UNIQUE INDEX IDX_TS_GUD_TSTAMP_2 "
        + "ON ts_gud_timestamp (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_TYPE_FIELD_ID)";

    /**
     * @see com.pelrara.sync.db.AbstractStatement#getSqlString()
     */

    public String getSqlString() 
    {
		// The AS/400 check must come before isDB2() so AS/400 does not get the PCTFREE clause.
		// Unmatched databases fall through to the SQL Server text.
		return isAS400DB2() ? s_SQLDB2AS400 : (isDB2() ? s_SQLDB2 : (isCloudscape() ? s_SQLCloudscape : (isMySQL() ? s_MySQL : s_SQLServer)));
    } 

    /**
    * @see com.pelrara.sync.db.AbstractStatement#setParameters(PreparedStatement)
    */
    protected void setParameters(PreparedStatement p_statement) throws SQLException 
    {
 	
    } 

    /**
    * Convenience method to do most common execution of the statement.
    * @return int number of rows updated.
    * @exception PersistenceException
    */

    public static int execute() throws PersistenceException 
    {
        TsGudTstampCreateIDXSql2 stmt = new TsGudTstampCreateIDXSql2();
        return stmt.executeStatement(false, true);
    } 

		/**
		 * Installs the migration executor for this thread only, runs with the second flag false,
		 * and resets the executor in finally even on failure.
		 */
		public static int executeEnterpriseMigration() throws PersistenceException
		{
			StatementExecuter p_statementExecuter = new EnterpriseMigrationStatementExecutor();
			
			StatementExecuter.setThreadDefaultStatementExecuter(p_statementExecuter);
			
			TsGudTstampCreateIDXSql2 stmt = new TsGudTstampCreateIDXSql2();
			
			int ret;
			
	    	try
	    	{
	    		ret = stmt.executeStatement(false, false);
	    	}
	    	finally
	    	{
	    		StatementExecuter.resetThreadDefaultStatementExecuter();
	    	}
	    	
	    	return ret;
		}

    /**
    * Convenience method to do most common execution of the statement with a filter of exceptions to ignore.
    * This intended to be used in cases where the statement should succeed but is expected to throw certain
    * SQL Exceptions that can be ignored.
    * @param p_filter filter deciding which SQL exceptions are ignored.
    * @return int number of rows updated.
    * @exception PersistenceException
    */

    public static int execute(com.pelrara.sync.db.ISQLExceptionFilter p_filter) throws PersistenceException 
    {
        TsGudTstampCreateIDXSql2 stmt = new TsGudTstampCreateIDXSql2();
        return stmt.executeStatement(p_filter, false, true);
    } 

		/**
		 * Filtered migration variant: passes true as the second flag, like execute(p_filter), and
		 * always resets the thread executor.
		 */
		public static int executeEnterpriseMigration(com.pelrara.sync.db.ISQLExceptionFilter p_filter) throws PersistenceException
		{
			StatementExecuter p_statementExecuter = new EnterpriseMigrationStatementExecutor();
			
			StatementExecuter.setThreadDefaultStatementExecuter(p_statementExecuter);
			
			TsGudTstampCreateIDXSql2 stmt = new TsGudTstampCreateIDXSql2();
			
			int ret;
			
	    	try
	    	{
	    		ret = stmt.executeStatement(p_filter, false, true);
	    	}
	    	finally
	    	{
	    		StatementExecuter.resetThreadDefaultStatementExecuter();
	    	}
	    	
	    	return ret;
		}

}
