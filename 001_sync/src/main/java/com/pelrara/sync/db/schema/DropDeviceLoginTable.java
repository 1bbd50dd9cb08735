/*
 * Drops the DEVICE_LOGIN table by handing fixed SQL to the AbstractUpdateStatement machinery. Each
 * static entry point builds a fresh instance and runs it. The two migration variants first make an
 * EnterpriseMigrationStatementExecutor the calling thread's default.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropDeviceLoginTable extends AbstractUpdateStatement {
   
    /**
     * Plain DDL with no placeholders, so nothing needs binding before the run.
     */
    private final static String s_SQL = "DROP TABLE DEVICE_LOGIN" ;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Passes false then true to executeStatement and returns its int result unchanged.
     */
    public static int execute() throws PersistenceException {
        DropDeviceLoginTable stmt = new DropDeviceLoginTable();
        return stmt.executeStatement(false, true);
    }
     
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Reset in the finally block, so a thrown PersistenceException cannot leave the migration
        // executer as this thread's default.
        StatementExecuter.setThreadDefaultStatementExecuter(
                    new EnterpriseMigrationStatementExecutor());        
        DropDeviceLoginTable stmt = new DropDeviceLoginTable();
        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
     

    /**
     * Same run as execute() with the filter passed through to the base class.
     */
    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropDeviceLoginTable stmt = new DropDeviceLoginTable();
        return stmt.executeStatement(filter, false, true);
    }
     
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
                throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        DropDeviceLoginTable stmt = new DropDeviceLoginTable();
        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;  
    }  

    /**
     * Empty because the SQL has no parameter markers to fill.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
