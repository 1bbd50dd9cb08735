package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Makes ROW_ID the primary key of schemaversion. It fails if the table already has duplicate
 * ROW_ID values, for example two rows that both took the default of 1.
 */
public final class SchemaVersionPK extends AbstractUpdateStatement {
    
    private static final String s_SQLDB2 = "ALTER TABLE schemaversion ADD CONSTRAINT PK_SCHEMA PRIMARY KEY(ROW_ID) PCTFREE 10 ";
    private static final String s_SQLServer = "ALTER TABLE schemaversion ADD CONSTRAINT PK_SCHEMA PRIMARY KEY(ROW_ID) with fillfactor = 90";
    private static final String s_MySQL = "ALTER TABLE schemaversion ADD CONSTRAINT PK_SCHEMA PRIMARY KEY(ROW_ID)";
    private static final String s_SQLCloudscape = "ALTER TABLE schemaversion ADD CONSTRAINT PK_SCHEMA PRIMARY KEY(ROW_ID)";
    /**
     * Only the DB2 and SQL Server variants set free space: PCTFREE 10 on DB2 and fillfactor 90 on
     * SQL Server, which both leave about 10 percent of each page free.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE schemaversion ADD CONSTRAINT PK_SCHEMA PRIMARY KEY(ROW_ID)";

    public String getSqlString() {
        // AS/400 is checked first, so it gets the text without PCTFREE.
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
     * There are no parameters to set.
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException{
    }
    
    /**
     * Executes the statement.
     * @throws com.pelrara.sync.db.PersistenceException
     * @return int the value returned by executeStatement.
     */
    static public int execute() throws PersistenceException {
        SchemaVersionPK stmt = new SchemaVersionPK();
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
        // This is scoped to the thread. The finally block resets it, so an exception cannot leave
        // the migration executer installed.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        SchemaVersionPK stmt = new SchemaVersionPK();
        int ret;
        try
        {
            // The second flag is false, unlike the filtered variant.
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
        SchemaVersionPK stmt = new SchemaVersionPK();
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
        
        SchemaVersionPK stmt = new SchemaVersionPK();
        
        int ret;
        try
        {
            ret = stmt.executeStatement( filter, false, true );
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return ret;
    }
}
