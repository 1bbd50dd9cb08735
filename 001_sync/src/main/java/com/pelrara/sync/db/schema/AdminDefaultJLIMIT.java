package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the nullable DEVPJOURNALLIMIT VARCHAR(4) column to defaultsettings, with one SQL string per
 * database type.
 */
public final class AdminDefaultJLIMIT extends AbstractUpdateStatement {
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPJOURNALLIMIT VARCHAR(4)";
    
    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPJOURNALLIMIT VARCHAR(4)";
    
    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPJOURNALLIMIT VARCHAR(4)";
    
    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPJOURNALLIMIT VARCHAR(4)";
  
    /**
     * Only the AS/400 DB2 form adds a CCSID clause.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPJOURNALLIMIT VARCHAR(4) "+" CCSID 1208 ";

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
     */
    public String getSqlString() {
        // Keep AS/400 ahead of DB2 in this chain; any type not listed gets the SQL Server
        // statement.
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
     * Executes the AdminDefaultJLIMIT statement.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute() throws PersistenceException {
        // Each call creates its own statement instance.
        AdminDefaultJLIMIT stmt = new AdminDefaultJLIMIT();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes the AdminDefaultJLIMIT statement with the enterprise
     * migration statement executor set for the current thread.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // This overrides the executor for this thread only; the override must be cleared in
        // finally so it does not affect later statements.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AdminDefaultJLIMIT stmt = new AdminDefaultJLIMIT();
        try {
            // This passes (false, false), while the filtered migration overload passes (false,
            // true).
            ret = stmt.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Executes the AdminDefaultJLIMIT statement, passing SQL errors
     * through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminDefaultJLIMIT stmt = new AdminDefaultJLIMIT();
        return stmt.executeStatement(filter, false, true);
    }

    /**
     * Executes the AdminDefaultJLIMIT statement with the enterprise
     * migration statement executor set for the current thread, passing
     * SQL errors through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        // Same set, execute and reset sequence, with errors passed through the filter.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AdminDefaultJLIMIT stmt = new AdminDefaultJLIMIT();
        try {
            ret = stmt.executeStatement(filter, false, true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

  
    
}
