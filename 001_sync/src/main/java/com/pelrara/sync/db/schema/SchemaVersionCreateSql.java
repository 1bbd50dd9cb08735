package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Creates schemaversion. ROW_ID defaults to 1, so an insert that omits it gets 1, and once
 * SchemaVersionPK keys on ROW_ID, a second such insert is rejected.
 */
public final class SchemaVersionCreateSql extends AbstractUpdateStatement {
    
    private static final String s_SQLDB2 = "CREATE TABLE schemaversion (SCHEMAVERSION VARCHAR(50),MAXVERSION VARCHAR(50),DATAVERSION VARCHAR(50),ROW_ID INTEGER NOT NULL DEFAULT 1) IN TRAVELERTS ";
    private static final String s_SQLServer = "CREATE TABLE schemaversion (SCHEMAVERSION VARCHAR(50),MAXVERSION VARCHAR(50),DATAVERSION VARCHAR(50),ROW_ID INTEGER NOT NULL DEFAULT 1)";
    private static final String s_MySQL = "CREATE TABLE schemaversion (SCHEMAVERSION VARCHAR(50),MAXVERSION VARCHAR(50),DATAVERSION VARCHAR(50),ROW_ID INTEGER NOT NULL DEFAULT 1)";
    private static final String s_SQLCloudscape = "CREATE TABLE schemaversion (SCHEMAVERSION VARCHAR(50),MAXVERSION VARCHAR(50),DATAVERSION VARCHAR(50),ROW_ID INTEGER NOT NULL DEFAULT 1)";
    /**
     * On AS/400 each text column carries CCSID 1208, and on DB2 the table goes into TRAVELERTS.
     */
    private static final String s_SQLDB2AS400 = "CREATE TABLE schemaversion (SCHEMAVERSION VARCHAR(50)  CCSID 1208 ,MAXVERSION VARCHAR(50)  CCSID 1208 ,DATAVERSION VARCHAR(50)  CCSID 1208 ,ROW_ID INTEGER NOT NULL DEFAULT 1)";

    public String getSqlString() {
        // AS/400 must be tested before DB2, because both would match the DB2 branch otherwise.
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
	            // Unmatched databases fall through to the SQL Server text.
	            return s_SQLServer + "";
	        }
    	}
    }

    /**
     * No placeholders exist, so nothing is bound.
     */
    protected void setParameters( PreparedStatement statement ) throws SQLException{
    }
    
    /**
     * Executes the statement.
     * @throws com.pelrara.sync.db.PersistenceException
     * @return int the value returned by executeStatement.
     */
    static public int execute() throws PersistenceException {
        SchemaVersionCreateSql stmt = new SchemaVersionCreateSql();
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
        // The per-thread default executer is installed here and removed in finally on every exit
        // path.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        SchemaVersionCreateSql stmt = new SchemaVersionCreateSql();
        int ret;
        try
        {
            // The second flag is false here, while the filtered variant passes true.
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
        SchemaVersionCreateSql stmt = new SchemaVersionCreateSql();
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
        
        SchemaVersionCreateSql stmt = new SchemaVersionCreateSql();
        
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
