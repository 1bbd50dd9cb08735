/*
 * Creates IDX_TS_RECORD_MAP_5 on ts_record_mapping over account, device and the slow-sync tag
 * column, using one statement text for every database. The static entry points each create an
 * instance and call the inherited executeStatement, which reads the text through getSqlString. The
 * migration entry points make an EnterpriseMigrationStatementExecutor the thread default for the
 * one call and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsRecordMapCreateIDXSql5 extends AbstractUpdateStatement {

    /**
     * One text for every database: no fill-factor clause, so each database uses its default page
     * fill.
     */
    private static final String s_SQL = "CREATE INDEX IDX_TS_RECORD_MAP_5 ON ts_record_mapping (TS_ACCOUNT_ID,TS_DEVICE_ID,TS_TAGGED_FOR_SLOW_SYNC)"; //$NON-NLS-1$

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * The statement has no placeholders, so nothing is bound.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    public static int execute() throws PersistenceException {
        TsRecordMapCreateIDXSql5 stmt = new TsRecordMapCreateIDXSql5();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // The finally below resets the thread default even if executeStatement throws, so the
        // migration executor does not stay in place for later work on the thread.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsRecordMapCreateIDXSql5 stmt = new TsRecordMapCreateIDXSql5();
        // -1 is never returned; an exception propagates after the reset instead.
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
        TsRecordMapCreateIDXSql5 stmt = new TsRecordMapCreateIDXSql5();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(final ISQLExceptionFilter filter) throws PersistenceException {
        // Same scoping as the unfiltered version, with the filter passed and the second flag true.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsRecordMapCreateIDXSql5 stmt = new TsRecordMapCreateIDXSql5();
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
