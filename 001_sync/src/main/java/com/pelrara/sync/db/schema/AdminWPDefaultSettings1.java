/*
 * Adds the integer column DEVPWPINACTIVITY, with a default of 30, to defaultsettings, and runs the
 * change through the inherited executeStatement. One SQL text serves every database. The
 * enterprise-migration entry points set a migration executor as the thread default around the
 * single call and reset it in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminWPDefaultSettings1 extends AbstractUpdateStatement {

    /**
     * Unlike the neighbouring settings statements, there is no per-database variant here; INTEGER
     * DEFAULT 30 is accepted as written everywhere this runs.
     */
    private static final String s_SQL = "ALTER TABLE defaultsettings ADD DEVPWPINACTIVITY INTEGER DEFAULT 30";

    @Override
    public String getSqlString() {
        // This always returns the same text, so isAS400DB2, isDB2 and the other checks play no
        // part in this class.
        return s_SQL;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {}

    public static int execute() throws PersistenceException {
        AdminWPDefaultSettings1 stmt = new AdminWPDefaultSettings1();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminWPDefaultSettings1 stmt = new AdminWPDefaultSettings1();

        int ret;
        try {
            ret = stmt.executeStatement(false, false);
        } finally {
            // The finally block ensures that an exception from executeStatement cannot leave the
            // migration executor as this thread's default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
        AdminWPDefaultSettings1 stmt = new AdminWPDefaultSettings1();
        // The filter goes straight to executeStatement, which applies it to any error from the
        // ALTER.
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        AdminWPDefaultSettings1 stmt = new AdminWPDefaultSettings1();

        int ret;
        try {
            ret = stmt.executeStatement(filter, false, true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
}
