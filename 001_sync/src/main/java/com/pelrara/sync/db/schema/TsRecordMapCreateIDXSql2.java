/*
 * Builds and runs the CREATE INDEX statement for IDX_TS_RECORD_MAP_2 on ts_record_mapping over
 * account, device, device record and GUD record ids, choosing the text that fits the connected
 * database. Every static entry point creates its own instance and hands control to the inherited
 * executeStatement, which reads the text through getSqlString and binds nothing through
 * setParameters. The migration entry points make an EnterpriseMigrationStatementExecutor the
 * thread's default for the one call and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsRecordMapCreateIDXSql2 extends AbstractUpdateStatement {

    /**
     * DB2 reserves 10 percent free space per page with PCTFREE 10; SQL Server's fillfactor 90
     * gives the same 10 percent; MySQL, Cloudscape and AS400 use plain text.
     */
    private static final String s_SQLDB2 = "CREATE INDEX IDX_TS_RECORD_MAP_2 ON " //$NON-NLS-1$
        + "ts_record_mapping (TS_ACCOUNT_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID," //$NON-NLS-1$
        + "TS_GUD_RECORD_ID) PCTFREE 10 "; //$NON-NLS-1$

    private static final String s_SQLServer = "CREATE INDEX IDX_TS_RECORD_MAP_2 ON " //$NON-NLS-1$
        + "ts_record_mapping (TS_ACCOUNT_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID," //$NON-NLS-1$
        + "TS_GUD_RECORD_ID) with fillfactor = 90"; //$NON-NLS-1$

    private static final String s_MySQL = "CREATE INDEX IDX_TS_RECORD_MAP_2 ON " //$NON-NLS-1$
        + "ts_record_mapping (TS_ACCOUNT_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID," //$NON-NLS-1$
        + "TS_GUD_RECORD_ID)"; //$NON-NLS-1$

    private static final String s_SQLCloudscape = "CREATE INDEX IDX_TS_RECORD_MAP_2 ON " //$NON-NLS-1$
        + "ts_record_mapping (TS_ACCOUNT_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID," //$NON-NLS-1$
        + "TS_GUD_RECORD_ID)"; //$NON-NLS-1$
    private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_TS_RECORD_MAP_2 ON " //$NON-NLS-1$
                                            + "ts_record_mapping (TS_ACCOUNT_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID," //$NON-NLS-1$
                                            + "TS_GUD_RECORD_ID)"; //$NON-NLS-1$


    public String getSqlString() {
        final String stmtString;
        // The AS400 check comes first so that connection gets the text without PCTFREE even if
        // isDB2 would also be true for it.
        if (isAS400DB2()) {
            stmtString = s_SQLDB2AS400;
        } else if (isDB2()) {
            stmtString = s_SQLDB2;
        } else if (isCloudscape()) {
            stmtString = s_SQLCloudscape;
        } else if (isMySQL()) {
            stmtString = s_MySQL;
        } else { // SQLServer
            // Every database not recognized by the four checks lands here and gets fillfactor
            // syntax.
            stmtString = s_SQLServer;
        }
        return stmtString;
    }

    /**
     * No placeholders appear in any variant, so the body stays empty.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    public static int execute() throws PersistenceException {
        TsRecordMapCreateIDXSql2 stmt = new TsRecordMapCreateIDXSql2();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // Install the migration executor before running; the finally below restores the thread
        // default even when executeStatement throws, so other statements on this thread are
        // unaffected.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsRecordMapCreateIDXSql2 stmt = new TsRecordMapCreateIDXSql2();
        // Initial -1 is only for definite assignment; on an exception it is never returned.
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
        TsRecordMapCreateIDXSql2 stmt = new TsRecordMapCreateIDXSql2();
        // The filter goes to the inherited executeStatement overload; the flags match the
        // unfiltered execute.
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(final ISQLExceptionFilter filter) throws PersistenceException {
        // Same executor scoping as above, except the filter is passed and the second flag is true.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsRecordMapCreateIDXSql2 stmt = new TsRecordMapCreateIDXSql2();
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
