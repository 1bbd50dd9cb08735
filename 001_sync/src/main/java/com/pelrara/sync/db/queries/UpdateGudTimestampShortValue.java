/*
 * Writes a new TS_SHORT_VALUE together with TS_MOD_TIME_IN_GUD and TS_MOD_TIME_IN_DEVICE for one
 * ts_gud_timestamp row, matched by account id and record id alone. Unlike
 * UpdateGudTimestampOnlyShortValue, it also stamps the two times and does not check type or folder
 * field ids. The delete marker, hashcode, caches and folder id stay as they are. Static entry
 * points build an instance and run it through the inherited executeStatement. The migration
 * variants install an EnterpriseMigrationStatementExecutor for the current thread and reset it in
 * a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateGudTimestampShortValue
extends AbstractUpdateStatement
{

    /**
     * There are three SET placeholders followed by two WHERE placeholders, so setParameters binds
     * indices 1 to 5 in exactly this order.
     */
    private static final String s_SQL =
    "UPDATE ts_gud_timestamp SET TS_MOD_TIME_IN_GUD=?,TS_MOD_TIME_IN_DEVICE=?,TS_SHORT_VALUE=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";

    private static final String tableName =
    SqlCalendarUtils.getTableNameFromSQL(
    "update @tab(ts_gud_timestamp)set ts_mod_time_in_gud=?,ts_mod_time_in_device=?,ts_short_value=? where ts_account_id=? and ts_gud_record_id=?");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute(
        long modTimeInGud,
        long modTimeInDevice,
        byte[] shortValue,
        long accountId,
        long gudRecordId
    )
    throws PersistenceException
    {
        // The argument order follows the placeholders: the two times, then the short value, then
        // the two ids.
        UpdateGudTimestampShortValue q = new UpdateGudTimestampShortValue(
            modTimeInGud,
            modTimeInDevice,
            shortValue,
            accountId,
            gudRecordId
        );

        return q.executeStatement( false, false );
    }

    /**
     * Runs the update with the enterprise migration statement executer installed on the current thread.
     */
    public static int executeEnterpriseMigration(
        long modTimeInGud,
        long modTimeInDevice,
        byte[] shortValue,
        long accountId,
        long gudRecordId
    )
    throws PersistenceException
    {
        // Use the enterprise migration statement executer on this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        UpdateGudTimestampShortValue q = new UpdateGudTimestampShortValue(
            modTimeInGud,
            modTimeInDevice,
            shortValue,
            accountId,
            gudRecordId
        );

        int ret;
        try
        {
            // If this throws, the finally still resets the thread's default executer so it does
            // not leak into later statements.
            ret = q.executeStatement( false, false );
        }
        finally
        {
            // Always restore the default statement executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    public static int execute(
        long modTimeInGud,
        long modTimeInDevice,
        byte[] shortValue,
        long accountId,
        long gudRecordId,
        ISQLExceptionFilter filter
    )
    throws PersistenceException
    {
        UpdateGudTimestampShortValue q = new UpdateGudTimestampShortValue(
            modTimeInGud,
            modTimeInDevice,
            shortValue,
            accountId,
            gudRecordId
        );

        // The filter is passed for this call only; the instance keeps no reference to it.
        return q.executeStatement( filter, false, false );
    }

    /**
     * Runs the update with the enterprise migration statement executer installed on the current thread.
     */
    public static int executeEnterpriseMigration(
        long modTimeInGud,
        long modTimeInDevice,
        byte[] shortValue,
        long accountId,
        long gudRecordId,
        ISQLExceptionFilter filter
    )
    throws PersistenceException
    {
        // Use the enterprise migration statement executer on this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        UpdateGudTimestampShortValue q = new UpdateGudTimestampShortValue(
            modTimeInGud,
            modTimeInDevice,
            shortValue,
            accountId,
            gudRecordId
        );

        int ret;
        try
        {
            // The reset in the finally runs on both normal return and exception, as in the
            // unfiltered migration variant.
            ret = q.executeStatement( filter, false, false );
        }
        finally
        {
            // Always restore the default statement executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    private final long m_modTimeInGud;
    private final long m_modTimeInDevice;
    /**
     * The caller's array is kept by reference, so its contents at execution time are what get
     * bound.
     */
    private final byte[] m_shortValue;
    private final long m_accountId;
    private final long m_gudRecordId;

    public UpdateGudTimestampShortValue(
        long modTimeInGud,
        long modTimeInDevice,
        byte[] shortValue,
        long accountId,
        long gudRecordId
    )
    {
        m_modTimeInGud = modTimeInGud;
        m_modTimeInDevice = modTimeInDevice;
        m_shortValue = shortValue;
        m_accountId = accountId;
        m_gudRecordId = gudRecordId;
    }

    @Override
    protected void setParameters( PreparedStatement statement )
    throws SQLException
    {
        // Indices 1 and 2 take the times, index 3 the short value via setBytes, and indices 4 and
        // 5 the WHERE account id and record id.
        statement.setLong( 1, m_modTimeInGud );
        statement.setLong( 2, m_modTimeInDevice );
        statement.setBytes( 3, m_shortValue );
        statement.setLong( 4, m_accountId );
        statement.setLong( 5, m_gudRecordId );
    }

}
