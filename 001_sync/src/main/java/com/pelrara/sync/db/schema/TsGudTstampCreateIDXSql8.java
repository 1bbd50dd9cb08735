/*
 * Builds and runs the CREATE INDEX statement for IDX_TS_GUD_TSTAMP_8 on ts_gud_timestamp over
 * TS_ACCOUNT_ID and TS_LOGICAL_DEL, with per-database text. The static entry points each create a
 * fresh instance, and the inherited executeStatement reads its text through getSqlString. The
 * migration variants put an EnterpriseMigrationStatementExecutor in place as the thread default
 * for the one call and always reset it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsGudTstampCreateIDXSql8 extends AbstractUpdateStatement {

    /**
     * PCTFREE 10 here and fillfactor 90 for SQL Server both leave about 10 percent of each page
     * free; the other variants set no fill option.
     */
    private static final String s_SQLDB2 = "CREATE INDEX IDX_TS_GUD_TSTAMP_8 ON " //$NON-NLS-1$
        + "ts_gud_timestamp (TS_ACCOUNT_ID,TS_LOGICAL_DEL) PCTFREE 10 "; //$NON-NLS-1$

    private static final String s_SQLServer = "CREATE INDEX IDX_TS_GUD_TSTAMP_8 ON " //$NON-NLS-1$
        + "ts_gud_timestamp (TS_ACCOUNT_ID,TS_LOGICAL_DEL) with fillfactor = 90"; //$NON-NLS-1$

    private static final String s_MySQL = "CREATE INDEX IDX_TS_GUD_TSTAMP_8 ON " //$NON-NLS-1$
        + "ts_gud_timestamp (TS_ACCOUNT_ID,TS_LOGICAL_DEL)"; //$NON-NLS-1$

    private static final String s_SQLCloudscape = "CREATE INDEX IDX_TS_GUD_TSTAMP_8 ON " //$NON-NLS-1$
        + "ts_gud_timestamp (TS_ACCOUNT_ID,TS_LOGICAL_DEL)"; //$NON-NLS-1$
    private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_TS_GUD_TSTAMP_8 ON " //$NON-NLS-1$
                                            + "ts_gud_timestamp (TS_ACCOUNT_ID,TS_LOGICAL_DEL)"; //$NON-NLS-1$


    public String getSqlString() {
        final String stmtString;
        // AS400 must be checked before the general DB2 test so it gets the text without PCTFREE.
        if (isAS400DB2()) {
            stmtString = s_SQLDB2AS400;
        } else if (isDB2()) {
            stmtString = s_SQLDB2;
        } else if (isCloudscape()) {
            stmtString = s_SQLCloudscape;
        } else if (isMySQL()) {
            stmtString = s_MySQL;
        } else { // SQLServer
            // Reached by every database not matched above, not only SQL Server.
            stmtString = s_SQLServer;
        }
        return stmtString;
    }

    /**
     * The statement has no placeholders, so nothing is bound.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    public static int execute() throws PersistenceException {
        TsGudTstampCreateIDXSql8 stmt = new TsGudTstampCreateIDXSql8();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // Setting the thread default before executeStatement and resetting it in finally keeps the
        // migration executor from leaking to later statements on the same thread, even when
        // execution fails.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsGudTstampCreateIDXSql8 stmt = new TsGudTstampCreateIDXSql8();
        // -1 is never returned: a throw skips the return and propagates after the reset.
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
        TsGudTstampCreateIDXSql8 stmt = new TsGudTstampCreateIDXSql8();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(final ISQLExceptionFilter filter) throws PersistenceException {
        // Same thread-default scoping as the unfiltered migration method, but the filter is passed
        // on and the second flag is true.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsGudTstampCreateIDXSql8 stmt = new TsGudTstampCreateIDXSql8();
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
