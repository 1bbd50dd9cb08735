package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the DATAVERSION column to an existing schemaversion table. SchemaVersionCreateSql already
 * includes this column, so this applies only to tables created without it.
 */
public final class SchemaVersionAddDataVersion extends AbstractUpdateStatement {
    
    private static final String s_SQLDB2 = "ALTER TABLE schemaversion ADD DATAVERSION VARCHAR(50)";
    private static final String s_SQLServer = "ALTER TABLE schemaversion ADD DATAVERSION VARCHAR(50)";
    private static final String s_MySQL = "ALTER TABLE schemaversion ADD DATAVERSION VARCHAR(50)";
    private static final String s_SQLCloudscape = "ALTER TABLE schemaversion ADD DATAVERSION VARCHAR(50)";
    /**
     * Only AS/400 differs, by adding CCSID 1208 to the new column; every other branch returns the
     * same text.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE schemaversion ADD DATAVERSION VARCHAR(50)  CCSID 1208 ";

    public String getSqlString() {
        // AS/400 is checked before DB2, so it takes the CCSID variant.
        if (isAS400DB2()) {
            return s_SQLDB2AS400 + "";
        }
        else
    	if (isDB2()) {
    		return s_SQLDB2 + "";
    	} else {
	        if (isCloudscape()) {
	            return s_SQLCloudscape + "";
	        }
	        else if (isMySQL()) {
	            return s_MySQL + "";
	        }
	        else {
	            return s_SQLServer + "";
	        }
    	}
    }

    /**
     * The statement text is complete, so no parameters are set.
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException{
    }
    
    /**
     * Executes the statement.
     * @throws com.pelrara.sync.db.PersistenceException
     * @return int the value returned by executeStatement.
     */
    static public int execute() throws PersistenceException {
        SchemaVersionAddDataVersion stmt = new SchemaVersionAddDataVersion();
        return stmt.executeStatement(false, true);
    }
    
    /**
     * Executes the statement with an EnterpriseMigrationStatementExecutor set as
     * the thread's default statement executer, resetting the default afterwards.
     * @see com.pelrara.sync.db.StatementExecuter#setThreadDefaultStatementExecuter
     * @throws com.pelrara.sync.db.PersistenceException
     * @return int the value returned by executeStatement.
     */
    static public int executeEnterpriseMigration() throws PersistenceException {
        // This is thread-scoped state, and the finally block must reset it even if the ALTER
        // fails.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        SchemaVersionAddDataVersion stmt = new SchemaVersionAddDataVersion();
        int ret;
        try
        {
            // This passes false as the second flag, unlike the filtered migration variant.
            ret = stmt.executeStatement(false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    
    /**
     * Executes the statement, passing the given filter to the statement executer.
     * @param filter the ISQLExceptionFilter passed to the statement executer.
     * @see com.pelrara.sync.db.ISQLExceptionFilter
     * @throws com.pelrara.sync.db.PersistenceException
     * @return int the value returned by executeStatement.
     */
    static public int execute(ISQLExceptionFilter filter) throws PersistenceException {
        SchemaVersionAddDataVersion stmt = new SchemaVersionAddDataVersion();
        return stmt.executeStatement( filter, false, true );
    }
    
    /**
     * Executes the statement with an EnterpriseMigrationStatementExecutor set as
     * the thread's default statement executer, passing the given filter, and
     * resets the default afterwards.
     * @param filter the ISQLExceptionFilter passed to the statement executer.
     * @see com.pelrara.sync.db.ISQLExceptionFilter
     * @see com.pelrara.sync.db.StatementExecuter#setThreadDefaultStatementExecuter
     * @throws com.pelrara.sync.db.PersistenceException
     * @return int the value returned by executeStatement.
     */
    static public int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        SchemaVersionAddDataVersion stmt = new SchemaVersionAddDataVersion();
        
        int ret;
        try
        {
            // The second flag is true here.
            ret = stmt.executeStatement( filter, false, true );
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return ret;
    }
}
