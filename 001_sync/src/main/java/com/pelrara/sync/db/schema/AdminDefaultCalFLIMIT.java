package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the nullable DEVPCALFLIMIT VARCHAR(4) column to defaultsettings; the SQL text varies by
 * database type.
 */
public final class AdminDefaultCalFLIMIT extends AbstractUpdateStatement {
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPCALFLIMIT VARCHAR(4)";
    
    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPCALFLIMIT VARCHAR(4)";
    
    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPCALFLIMIT VARCHAR(4)";
    
    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPCALFLIMIT VARCHAR(4)";
  
    /**
     * Only the AS/400 DB2 variant adds a CCSID clause to the column definition.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPCALFLIMIT VARCHAR(4) "+" CCSID 1208 ";

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
     */
    public String getSqlString() {
        // Test AS/400 before DB2 so the CCSID form is chosen on that platform. Unmatched types get
        // the SQL Server string.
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
     * Executes the AdminDefaultCalFLIMIT statement.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute() throws PersistenceException {
        // A new instance per call, so no state is shared between executions.
        AdminDefaultCalFLIMIT stmt = new AdminDefaultCalFLIMIT();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes the AdminDefaultCalFLIMIT statement with the enterprise
     * migration statement executor set for the current thread.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // The thread default executor is replaced here and must be restored in the finally block,
        // or the override leaks into later work on this thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AdminDefaultCalFLIMIT stmt = new AdminDefaultCalFLIMIT();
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
     * Executes the AdminDefaultCalFLIMIT statement, passing SQL errors
     * through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminDefaultCalFLIMIT stmt = new AdminDefaultCalFLIMIT();
        return stmt.executeStatement(filter, false, true);
    }

    /**
     * Executes the AdminDefaultCalFLIMIT statement with the enterprise
     * migration statement executor set for the current thread, passing
     * SQL errors through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        // Same set, execute and reset sequence as above; the filter only affects how SQL errors
        // are handled.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AdminDefaultCalFLIMIT stmt = new AdminDefaultCalFLIMIT();
        try {
            ret = stmt.executeStatement(filter, false, true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }
}
