package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the single-character, nullable APPLSHA column to defaultsettings; the SQL is chosen by
 * database type.
 */
public final class AdminDefaultSettings1 extends AbstractUpdateStatement {
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD APPLSHA VARCHAR(1)";
    
    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD APPLSHA VARCHAR(1)";
    
    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD APPLSHA VARCHAR(1)";
    
    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD APPLSHA VARCHAR(1)";
 
    /**
     * Only the AS/400 DB2 variant appends a CCSID clause.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD APPLSHA VARCHAR(1) "+" CCSID 1208 ";

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
     */
    public String getSqlString() {
        // The AS/400 check precedes DB2; the final else covers SQL Server and any other unmatched
        // type.
        if (isAS400DB2()) {
            return s_SQLDB2AS400;
        } else if (isDB2()) {
            return s_SQLDB2;
        } else if (isCloudscape()) {
            return s_SQLCloudscape;
        } else if (isMySQL()) {
            return s_MySQL;
        }else
            return s_SQLServer;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

   

 
    /**
     * Executes the AdminDefaultSettings1 statement.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute() throws PersistenceException {
        // A new statement instance per call.
        AdminDefaultSettings1 stmt = new AdminDefaultSettings1();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes the AdminDefaultSettings1 statement with the enterprise
     * migration statement executor set for the current thread.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // The thread-local executor must be reset afterwards, which the finally block guarantees
        // even on failure.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AdminDefaultSettings1 stmt = new AdminDefaultSettings1();
        try {
            // The second flag is false here but true in the filtered migration overload.
            ret = stmt.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Executes the AdminDefaultSettings1 statement, passing SQL errors
     * through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminDefaultSettings1 stmt = new AdminDefaultSettings1();
        return stmt.executeStatement(filter, false, true);
    }

    /**
     * Executes the AdminDefaultSettings1 statement with the enterprise
     * migration statement executor set for the current thread, passing
     * SQL errors through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        // Same set and reset around execution, with SQL errors routed through the filter.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AdminDefaultSettings1 stmt = new AdminDefaultSettings1();
        try {
            ret = stmt.executeStatement(filter, false, true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

   
}
