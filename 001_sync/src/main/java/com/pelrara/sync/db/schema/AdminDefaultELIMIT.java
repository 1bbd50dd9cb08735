package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Adds the nullable DEVPEMAILFLIMIT VARCHAR(4) column to defaultsettings; the SQL is chosen by
 * database type.
 */
public final class AdminDefaultELIMIT extends AbstractUpdateStatement {
    private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPEMAILFLIMIT VARCHAR(4)";
    
    private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPEMAILFLIMIT VARCHAR(4)";
    
    private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPEMAILFLIMIT VARCHAR(4)";
    
    private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPEMAILFLIMIT VARCHAR(4)";
  
    /**
     * Only the AS/400 DB2 variant carries a CCSID clause.
     */
    private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPEMAILFLIMIT VARCHAR(4) "+" CCSID 1208 ";

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
     */
    public String getSqlString() {
        // AS/400 is tested first so it is not handled by the plain DB2 branch; unknown types use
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
     * Executes the AdminDefaultELIMIT statement.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute() throws PersistenceException {
        // A fresh statement per call.
        AdminDefaultELIMIT stmt = new AdminDefaultELIMIT();
        return stmt.executeStatement(false, true);
    }

    /**
     * Executes the AdminDefaultELIMIT statement with the enterprise
     * migration statement executor set for the current thread.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // The thread default executor is changed for the duration of this call; the finally block
        // restores it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AdminDefaultELIMIT stmt = new AdminDefaultELIMIT();
        try {
            // The second flag is false here, unlike the filtered migration overload.
            ret = stmt.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Executes the AdminDefaultELIMIT statement, passing SQL errors
     * through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminDefaultELIMIT stmt = new AdminDefaultELIMIT();
        return stmt.executeStatement(filter, false, true);
    }

    /**
     * Executes the AdminDefaultELIMIT statement with the enterprise
     * migration statement executor set for the current thread, passing
     * SQL errors through the given filter.
     * 
     * @return the number of rows affected
     * @throws PersistenceException if the statement fails
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        // Same thread-scoped set and reset; SQL errors go through the given filter.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        int ret = 0;

        AdminDefaultELIMIT stmt = new AdminDefaultELIMIT();
        try {
            ret = stmt.executeStatement(filter, false, true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }
   
   
}
