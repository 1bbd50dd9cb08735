/*
 * Drops the PK_GRADUATED_SYNC primary-key constraint from graduated_sync. The class supplies this
 * constant statement and no parameters. Static helpers construct an instance and run it, and the
 * migration helpers temporarily make an EnterpriseMigrationStatementExecutor the calling thread's
 * default.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DropGraduatedSyncPK extends AbstractUpdateStatement {
   
    /**
     * The constraint name is fixed, so the statement fails at the database if graduated_sync has
     * no constraint with that name.
     */
    private final static String s_SQL = "ALTER TABLE graduated_sync DROP CONSTRAINT PK_GRADUATED_SYNC" ;

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Flags false then true, no filter, and the current executer.
     */
    public static int execute() throws PersistenceException {
        DropGraduatedSyncPK stmt = new DropGraduatedSyncPK();
        return stmt.executeStatement(false, true);
    }
     
    public static int executeEnterpriseMigration() throws PersistenceException {
        // Set before the run, with the finally below resetting it even when executeStatement
        // throws.
        StatementExecuter.setThreadDefaultStatementExecuter(
                    new EnterpriseMigrationStatementExecutor());        
        DropGraduatedSyncPK stmt = new DropGraduatedSyncPK();
        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
     

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        DropGraduatedSyncPK stmt = new DropGraduatedSyncPK();
        return stmt.executeStatement(filter, false, true);
    }
     
    /**
     * Filtered migration run; the filter goes straight to the base class.
     */
    public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
                throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
                new EnterpriseMigrationStatementExecutor());
        DropGraduatedSyncPK stmt = new DropGraduatedSyncPK();
        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;  
    }  

    /**
     * Empty, because the SQL takes no parameters.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }
}
