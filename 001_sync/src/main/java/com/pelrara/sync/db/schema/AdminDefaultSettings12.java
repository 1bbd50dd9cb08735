/*
 * Adds the VARCHAR(1) column EMAILFENABLEHA to defaultsettings. The database-specific ALTER TABLE
 * text comes from getSqlString and is run through the inherited executeStatement. The static
 * methods create a new instance per call. The two enterprise-migration methods set an
 * EnterpriseMigrationStatementExecutor as the thread default only around that call, resetting it
 * in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettings12 extends AbstractUpdateStatement {

    private final static String s_SQLDB2 = "ALTER TABLE defaultsettings ADD EMAILFENABLEHA VARCHAR(1)";
    
    private final static String s_SQLServer = "ALTER TABLE defaultsettings ADD EMAILFENABLEHA VARCHAR(1)";
    
    private final static String s_MySQL = "ALTER TABLE defaultsettings ADD EMAILFENABLEHA VARCHAR(1)";
    
    private final static String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD EMAILFENABLEHA VARCHAR(1)";
    
    /**
     * The AS/400 variant is the only one with extra text, a CCSID clause after the column type.
     */
    private final static String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD EMAILFENABLEHA VARCHAR(1)  CCSID 1208 ";
    
    public AdminDefaultSettings12() {
        super();
    }

    @Override
    public String getSqlString() {
        // The order matters only for AS/400, which is checked first so it wins over isDB2().
        // Cloudscape and MySQL follow, and every other database gets the s_SQLServer statement.
        if (isAS400DB2()) {
            return s_SQLDB2AS400;
        } else if (isDB2())
            return s_SQLDB2;
        else if (isCloudscape())
            return s_SQLCloudscape;
        else if (isMySQL())
            return s_MySQL;
        else
            return s_SQLServer;
    }

    public static int execute() throws PersistenceException {
        AdminDefaultSettings12 stmt = new AdminDefaultSettings12();
        return stmt.executeStatement(false, true);
    }

    /**
     * This method is used to execute the AdminDefaultSettings12 during Enterprise migration.
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // The executer is swapped in before executeStatement and restored in finally, so an
        // exception cannot leave it set for the thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminDefaultSettings12 stmt = new AdminDefaultSettings12();
        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return ret;
    }

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminDefaultSettings12 stmt = new AdminDefaultSettings12();
        // Passes the caller's filter to executeStatement; the two flags are the same as in the
        // unfiltered execute().
        return stmt.executeStatement(filter, false, true);
    }

    /**
     * This method is used to execute the AdminDefaultSettings12 during Enterprise migration.
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminDefaultSettings12 stmt = new AdminDefaultSettings12();
        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
        return ret;
    }

    /**
     * Nothing to bind: each SQL string is a fixed ALTER TABLE with no parameter markers.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // N/A
    }
}
