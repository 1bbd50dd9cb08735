/*
 * Creates IDX_TS_RECORD_MAP_6 on ts_record_mapping over TS_DEVICE_ID and TS_CHANGE_DATA, with a
 * single statement text for all databases. Each static entry point creates a fresh instance and
 * calls the inherited executeStatement, which takes the text from getSqlString. The migration
 * variants set an EnterpriseMigrationStatementExecutor as the thread's default executor for the
 * call and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsRecordMapCreateIDXSql6 extends AbstractUpdateStatement {

    /**
     * Shared by all databases; unlike the multi-variant index statements it has no PCTFREE or
     * fillfactor clause.
     */
    private static final String s_SQL = "CREATE INDEX IDX_TS_RECORD_MAP_6 ON ts_record_mapping (TS_DEVICE_ID,TS_CHANGE_DATA)"; //$NON-NLS-1$

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Nothing to bind, since the statement has no placeholders.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    public static int execute() throws PersistenceException {
        TsRecordMapCreateIDXSql6 stmt = new TsRecordMapCreateIDXSql6();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // The executor is installed before the statement runs and removed in finally, so a failure
        // still restores the thread default.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsRecordMapCreateIDXSql6 stmt = new TsRecordMapCreateIDXSql6();
        // The -1 only satisfies definite assignment; a thrown exception leaves after the reset
        // without returning it.
        int ret = -1;
        try {
            ret = stmt.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(final ISQLExceptionFilter filter) throws PersistenceException {
        TsRecordMapCreateIDXSql6 stmt = new TsRecordMapCreateIDXSql6();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(final ISQLExceptionFilter filter) throws PersistenceException {
        // Same scoping as above, with the filter passed and the second flag true.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsRecordMapCreateIDXSql6 stmt = new TsRecordMapCreateIDXSql6();
        int ret  = -1;
        try {
            ret = stmt.executeStatement(filter, false, true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
}
