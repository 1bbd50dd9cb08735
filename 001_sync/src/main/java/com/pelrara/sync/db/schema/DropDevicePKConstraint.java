/*
 * Removes the PK_DEVICE primary-key constraint from the device table. The class supplies only the
 * statement text and an empty binder. The static methods create a new instance per call and
 * delegate to the inherited executeStatement, optionally under a thread-wide migration executer.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropDevicePKConstraint extends AbstractUpdateStatement {
   
    /**
     * Names the constraint explicitly, so the database rejects the statement if device has no
     * constraint called PK_DEVICE.
     */
    private final static String s_SQL = "ALTER TABLE device DROP CONSTRAINT PK_DEVICE " ;

    public String getSqlString() {
        return s_SQL;
    }

    public static int execute() throws PersistenceException {
        DropDevicePKConstraint stmt = new DropDevicePKConstraint();
        return stmt.executeStatement(false, true);
    }
     
    /**
     * Unlike the filtered migration variant below, this one passes false for both executeStatement
     * flags.
     */
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Set before the statement is created and run; the finally below resets it whether or not
        // the run throws.
        StatementExecuter.setThreadDefaultStatementExecuter(
                    new EnterpriseMigrationStatementExecutor());        
        DropDevicePKConstraint stmt = new DropDevicePKConstraint();
        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
     

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropDevicePKConstraint stmt = new DropDevicePKConstraint();
        return stmt.executeStatement(filter, false, true);
    }
     
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
                throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        DropDevicePKConstraint stmt = new DropDevicePKConstraint();
        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;  
    }  

    /**
     * No bind step is needed because the SQL is a constant.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
