/*
 * Sets TS_TAGGED_FOR_SLOW_SYNC to 0 on every ts_record_mapping row of one account and device that
 * carries a given tag number. The static execute methods build an instance from the three
 * arguments and run it through the inherited executeStatement. The enterprise-migration variants
 * wrap that call in a thread-default EnterpriseMigrationStatementExecutor, which is reset in
 * finally. The filter overloads pass an ISQLExceptionFilter along.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

/**
 * UpdateRecordMappingClearTag
 */
public final class UpdateRecordMappingClearTag extends AbstractUpdateStatement {
    /**
     * This statement can match many rows. With tagNumber 3, rows tagged 3 become 0 while rows
     * tagged 5 are left alone. With tagNumber 0, the matched rows already hold 0 and keep it.
     */
    private final static String s_SQL = "UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=0 WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TAGGED_FOR_SLOW_SYNC=?";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0 where ts_account_id=? and ts_device_id=? and ts_tagged_for_slow_sync=?");


    public String getSqlString() {
        return s_SQL;
    }

    public static int execute(long accountId, long deviceId, int tagNumber) throws com.pelrara.sync.db.PersistenceException {
        UpdateRecordMappingClearTag q = new UpdateRecordMappingClearTag(accountId, deviceId, tagNumber);
        return q.executeStatement(false, false);
    }

    /**
     * The reset sits in finally, so the migration executor does not stay as this thread's default
     * after a PersistenceException.
     */
    public static int executeEnterpriseMigration(long accountId, long deviceId, int tagNumber) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingClearTag q = new UpdateRecordMappingClearTag(accountId, deviceId, tagNumber);
        try {
            return q.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static int execute(long accountId, long deviceId, int tagNumber, com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException {
        UpdateRecordMappingClearTag q = new UpdateRecordMappingClearTag(accountId, deviceId, tagNumber);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long accountId, long deviceId, int tagNumber, com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingClearTag q = new UpdateRecordMappingClearTag(accountId, deviceId, tagNumber);
        try {
            return q.executeStatement(filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    private final long m_accountId;
    private final long m_deviceId;
    private final int m_tagNumber;

    public UpdateRecordMappingClearTag(long accountId, long deviceId, int tagNumber) {
        m_accountId = accountId;
        m_deviceId = deviceId;
        m_tagNumber = tagNumber;
    }

    /**
     * Bind order follows the WHERE clause: account, then device, then the tag number that is
     * compared with TS_TAGGED_FOR_SLOW_SYNC.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_deviceId);
        statement.setInt(3, m_tagNumber);
    }
}
