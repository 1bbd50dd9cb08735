/*
 * Drops the TS_FIELD_FILTER column from TS_SYNC_TIMESTAMP. The class supplies the ALTER TABLE text
 * and an empty binder to AbstractUpdateStatement. Each static method makes its own instance, and
 * the two migration methods wrap execution in a set and reset of the thread's default executer.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropFieldFilterColumn extends AbstractUpdateStatement {
   
    /**
     * Constant DDL with no markers, so it is identical on every call.
     */
    private final static String s_SQL = "ALTER TABLE TS_SYNC_TIMESTAMP DROP COLUMN TS_FIELD_FILTER" ;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Unfiltered run; returns whatever int executeStatement reports.
     */
    public static int execute() throws PersistenceException {
        DropFieldFilterColumn stmt = new DropFieldFilterColumn();
        return stmt.executeStatement(false, true);
    }
     
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Must be set before executeStatement and cleared afterwards, which the try and finally
        // below guarantee even on failure.
        StatementExecuter.setThreadDefaultStatementExecuter(
                    new EnterpriseMigrationStatementExecutor());        
        DropFieldFilterColumn stmt = new DropFieldFilterColumn();
        int ret;
        try {
            // Both flags are false here, while the filtered variant passes false then true.
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
     

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropFieldFilterColumn stmt = new DropFieldFilterColumn();
        return stmt.executeStatement(filter, false, true);
    }
     
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
                throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        DropFieldFilterColumn stmt = new DropFieldFilterColumn();
        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;  
    }  

    /**
     * Nothing to bind, since the SQL contains no parameters.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
