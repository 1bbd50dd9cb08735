package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the nullable DEVPCALPLIMIT VARCHAR(4) column to defaultsettings, with one SQL string per
 * database type.
 */
public final class AdminDefaultCalPLIMIT extends AbstractUpdateStatement {
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPCALPLIMIT VARCHAR(4)";
    
    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPCALPLIMIT VARCHAR(4)";
    
    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPCALPLIMIT VARCHAR(4)";
    
    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPCALPLIMIT VARCHAR(4)";
  
    /**
     * The AS/400 DB2 form is the only one that appends a CCSID clause.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPCALPLIMIT VARCHAR(4) "+" CCSID 1208 ";

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
     */
    public String getSqlString() {
        // The AS/400 check must come before the DB2 check; any other type falls back to the SQL
        // Server text.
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
     * Executes the AdminDefaultCalPLIMIT statement.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute() throws PersistenceException {
        // Each invocation uses its own statement object.
        AdminDefaultCalPLIMIT stmt = new AdminDefaultCalPLIMIT();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes the AdminDefaultCalPLIMIT statement with the enterprise
     * migration statement executor set for the current thread.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // The executor is thread-scoped, so it is reset in the finally block even if the ALTER
        // fails.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AdminDefaultCalPLIMIT stmt = new AdminDefaultCalPLIMIT();
        try {
            // This passes (false, false), whereas the filtered migration variant passes (false,
            // true).
            ret = stmt.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Executes the AdminDefaultCalPLIMIT statement, passing SQL errors
     * through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminDefaultCalPLIMIT stmt = new AdminDefaultCalPLIMIT();
        return stmt.executeStatement(filter, false, true);
    }

    /**
     * Executes the AdminDefaultCalPLIMIT statement with the enterprise
     * migration statement executor set for the current thread, passing
     * SQL errors through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        // Mirrors the overload without a filter; the reset in finally keeps the thread default
        // from leaking.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AdminDefaultCalPLIMIT stmt = new AdminDefaultCalPLIMIT();
        try {
            ret = stmt.executeStatement(filter, false, true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }
    
    
}
