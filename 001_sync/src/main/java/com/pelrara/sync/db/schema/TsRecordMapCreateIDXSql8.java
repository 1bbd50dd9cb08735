/*
 * Creates IDX_TS_RECORD_MAP_8 on ts_record_mapping over device, type field and device sync time,
 * with TS_GUD_RECORD_ID descending, using one text for every database. The static entry points
 * each create an instance and call the inherited executeStatement, which reads the text via
 * getSqlString. The migration entry points install an EnterpriseMigrationStatementExecutor as the
 * thread default for the one call and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsRecordMapCreateIDXSql8 extends AbstractUpdateStatement {

    /**
     * TS_GUD_RECORD_ID is the last key column and is descending; the text carries no fill-factor
     * clause for any database.
     */
    private static final String s_SQL = "CREATE INDEX IDX_TS_RECORD_MAP_8 ON ts_record_mapping (TS_DEVICE_ID,TS_TYPE_FIELD_ID,TS_TIME_SYNC_IN_DEVICE,TS_GUD_RECORD_ID DESC)"; //$NON-NLS-1$

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * The statement has no placeholders, so the body is empty.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    public static int execute() throws PersistenceException {
        TsRecordMapCreateIDXSql8 stmt = new TsRecordMapCreateIDXSql8();
        return stmt.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration() throws PersistenceException {
        // Resetting in finally keeps the migration executor from staying the thread default after
        // this call, whether it succeeds or throws.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsRecordMapCreateIDXSql8 stmt = new TsRecordMapCreateIDXSql8();
        // -1 is never returned: a throw propagates after the reset.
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
        TsRecordMapCreateIDXSql8 stmt = new TsRecordMapCreateIDXSql8();
        return stmt.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(final ISQLExceptionFilter filter) throws PersistenceException {
        // Same thread-default scoping, with the filter passed on and the second flag true.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        TsRecordMapCreateIDXSql8 stmt = new TsRecordMapCreateIDXSql8();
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
