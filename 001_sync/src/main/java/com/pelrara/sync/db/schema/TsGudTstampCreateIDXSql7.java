/*
 * Builds and runs the CREATE INDEX statement for IDX_TS_GUD_TSTAMP_7 on ts_gud_timestamp, choosing
 * the text that fits the connected database. Each static entry point creates a fresh instance and
 * calls the inherited executeStatement, which takes the text from getSqlString and binds values
 * through setParameters. The enterprise-migration entry points set an
 * EnterpriseMigrationStatementExecutor as the thread's default executor before the call and reset
 * it in a finally block, so that setting lasts only for that one execution.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGudTstampCreateIDXSql7 extends AbstractUpdateStatement {

    /**
     * DB2 variant: PCTFREE 10 leaves 10 percent of each index page free, the same headroom as the
     * SQL Server fillfactor of 90, which fills pages to 90 percent; TS_CACHE3 is descending in
     * every variant.
     */
    private static final String s_SQLDB2 = "CREATE INDEX IDX_TS_GUD_TSTAMP_7 ON " //$NON-NLS-1$
        + "ts_gud_timestamp (TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_GUD_RECORD_ID," //$NON-NLS-1$
        + "TS_CACHE3 DESC) PCTFREE 10 "; //$NON-NLS-1$

    private static final String s_SQLServer = "CREATE INDEX IDX_TS_GUD_TSTAMP_7 ON " //$NON-NLS-1$
        + "ts_gud_timestamp (TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_GUD_RECORD_ID," //$NON-NLS-1$
        + "TS_CACHE3 DESC) with fillfactor = 90"; //$NON-NLS-1$

    private static final String s_MySQL = "CREATE INDEX IDX_TS_GUD_TSTAMP_7 ON " //$NON-NLS-1$
        + "ts_gud_timestamp (TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_GUD_RECORD_ID," //$NON-NLS-1$
        + "TS_CACHE3 DESC)"; //$NON-NLS-1$

    private static final String s_SQLCloudscape = "CREATE INDEX IDX_TS_GUD_TSTAMP_7 ON " //$NON-NLS-1$
        + "ts_gud_timestamp (TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_GUD_RECORD_ID," //$NON-NLS-1$
        + "TS_CACHE3 DESC)"; //$NON-NLS-1$
    private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_TS_GUD_TSTAMP_7 ON " //$NON-NLS-1$
                                            + "ts_gud_timestamp (TS_ACCOUNT_ID,TS_TYPE_FIELD_ID,TS_FOLDER_GUD_RECORD_ID," //$NON-NLS-1$
                                            + "TS_CACHE3 DESC)"; //$NON-NLS-1$


    public String getSqlString() {
        final String stmtString;
        // AS400 is tested before plain DB2, so it gets the text without PCTFREE even if isDB2
        // would also be true for that connection.
        if (isAS400DB2()) {
            stmtString = s_SQLDB2AS400;
        } else if (isDB2()) {
            stmtString = s_SQLDB2;
        } else if (isCloudscape()) {
            stmtString = s_SQLCloudscape;
        } else if (isMySQL()) {
            stmtString = s_MySQL;
        } else { // SQLServer
            // Any database that none of the four checks matches gets the SQL Server fillfactor
            // syntax.
            stmtString = s_SQLServer;
        }
        return stmtString;
    }

    /**
     * No variant contains placeholders, so there is nothing to bind.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    public static int execute() throws PersistenceException {
        TsGudTstampCreateIDXSql7 stmt = new TsGudTstampCreateIDXSql7();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // The executor is installed before executeStatement runs, and the finally block removes it
        // even if the statement throws, so later work on this thread does not keep the migration
        // executor.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsGudTstampCreateIDXSql7 stmt = new TsGudTstampCreateIDXSql7();
        // The -1 only makes ret definitely assigned; if executeStatement throws, the exception
        // propagates after the reset and -1 is never returned.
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
        TsGudTstampCreateIDXSql7 stmt = new TsGudTstampCreateIDXSql7();
        // Passes the filter to the inherited executeStatement overload, with the same flags as the
        // unfiltered execute.
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(final ISQLExceptionFilter filter) throws PersistenceException {
        // Same per-thread executor scoping as the unfiltered migration method, but the second flag
        // passed here is true.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsGudTstampCreateIDXSql7 stmt = new TsGudTstampCreateIDXSql7();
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
