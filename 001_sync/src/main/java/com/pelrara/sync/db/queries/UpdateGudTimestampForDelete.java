/*
 * Marks one ts_gud_timestamp row, matched by account id and record id, as deleted. It writes two
 * modification times, sets TS_LOGICAL_DEL to the literal 3 and sets TS_SHORT_VALUE to NULL. Only
 * four values are bound, because the marker and the NULL are fixed in the SQL text and callers
 * cannot choose them. Entry points follow the same pattern as the other timestamp updates: plain
 * execute, a filtered overload, and migration variants that install and then reset the thread's
 * statement executer.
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

public final class UpdateGudTimestampForDelete
extends AbstractUpdateStatement
{

    /**
     * Because TS_LOGICAL_DEL and TS_SHORT_VALUE are literals, the placeholders are just two times
     * and then two ids, which is why setParameters stops at index 4. TS_MOD_TIME_IN_BE, the
     * hashcode, the cache columns and the folder id are left untouched.
     */
    private static final String s_SQL =
    "UPDATE ts_gud_timestamp"
  + " SET TS_MOD_TIME_IN_GUD=?,TS_MOD_TIME_IN_DEVICE=?,TS_LOGICAL_DEL=3,TS_SHORT_VALUE=NULL"
  + " WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";

    private static final String tableName =
    SqlCalendarUtils.getTableNameFromSQL(
    "update @tab(ts_gud_timestamp)"
  + "set ts_mod_time_in_gud=?,ts_mod_time_in_device=?,ts_logical_del=3,ts_short_value=NULL"
  + " where ts_account_id=? and ts_gud_record_id=?");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute(
            long modTimeInGud,
            long modTimeInDevice,
            long accountId,
            long gudRecordId)
    throws PersistenceException
    {
        // Each call gets its own instance, so the four values are not shared between calls.
        UpdateGudTimestampForDelete q = new UpdateGudTimestampForDelete(
            modTimeInGud,
            modTimeInDevice,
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
            long accountId,
            long gudRecordId)
    throws PersistenceException
    {
        // Use the enterprise migration statement executer on this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        UpdateGudTimestampForDelete q = new UpdateGudTimestampForDelete(
            modTimeInGud,
            modTimeInDevice,
            accountId,
            gudRecordId
        );

        int ret;
        try
        {
            // If this throws, the finally still resets the thread's default executer before the
            // exception propagates.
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
            long accountId,
            long gudRecordId,
            ISQLExceptionFilter filter)
    throws PersistenceException
    {
        UpdateGudTimestampForDelete q = new UpdateGudTimestampForDelete(
            modTimeInGud,
            modTimeInDevice,
            accountId,
            gudRecordId
        );

        // The filter applies to this call only; it is not part of the instance.
        return q.executeStatement( filter, false, false );
    }

    /**
     * Runs the update with the enterprise migration statement executer installed on the current thread.
     */
    public static int executeEnterpriseMigration(
            long modTimeInGud,
            long modTimeInDevice,
            long accountId,
            long gudRecordId,
            ISQLExceptionFilter filter)
    throws PersistenceException
    {
        // Use the enterprise migration statement executer on this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        UpdateGudTimestampForDelete q = new UpdateGudTimestampForDelete(
            modTimeInGud,
            modTimeInDevice,
            accountId,
            gudRecordId
        );

        int ret;
        try
        {
            // The reset in the finally runs whether or not the filtered execution throws.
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
    private final long m_accountId;
    private final long m_gudRecordId;

    public UpdateGudTimestampForDelete(
            long modTimeInGud,
            long modTimeInDevice,
            long accountId,
            long gudRecordId)
    {
        // Only the values for the four placeholders are kept; the delete marker needs no field
        // because it is fixed in the SQL text.
        m_modTimeInGud = modTimeInGud;
        m_modTimeInDevice = modTimeInDevice;
        m_accountId = accountId;
        m_gudRecordId = gudRecordId;
    }

    @Override
    protected void setParameters( PreparedStatement statement )
    throws SQLException
    {
        // Indices 1 and 2 fill the two SET times, and 3 and 4 fill the WHERE account id and record
        // id.
        statement.setLong( 1, m_modTimeInGud );
        statement.setLong( 2, m_modTimeInDevice );
        statement.setLong( 3, m_accountId );
        statement.setLong( 4, m_gudRecordId );
    }

}
