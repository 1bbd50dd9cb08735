/*
 * Updates one ts_gud_timestamp row, matched by account id and record id, setting ten columns in a
 * single statement. Each static entry point builds an instance whose final fields hold the twelve
 * values, then runs it through the inherited executeStatement. getSqlString supplies the SQL text
 * and setParameters binds the values by position. The executeEnterpriseMigration variants install
 * an EnterpriseMigrationStatementExecutor as the current thread's default executer before running.
 * They reset that default in a finally block, so the swap lasts for one call. Overloads that take
 * an ISQLExceptionFilter pass it to executeStatement on that call instead of storing it.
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

public final class UpdateGudTimestamp
extends AbstractUpdateStatement
{

    /**
     * There are ten SET placeholders followed by two WHERE placeholders, twelve in all.
     * setParameters binds them purely by position, so reordering columns here means renumbering
     * the indices there. For example, TS_ACCOUNT_ID is the eleventh ? and is bound at index 11.
     */
    private static final String s_SQL = 
    "UPDATE ts_gud_timestamp SET TS_MOD_TIME_IN_GUD=?,TS_MOD_TIME_IN_DEVICE=?,TS_MOD_TIME_IN_BE=?,TS_LOGICAL_DEL=?,TS_HASHCODE=?,TS_SHORT_VALUE=?,TS_CACHE1=?,TS_CACHE2=?,TS_CACHE3=?,TS_FOLDER_GUD_RECORD_ID=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";

    private static final String tableName =
    SqlCalendarUtils.getTableNameFromSQL(
    "update @tab(ts_gud_timestamp)set ts_mod_time_in_gud=?,ts_mod_time_in_device=?,ts_mod_time_in_be=?,ts_logical_del=?,ts_hashcode=?,ts_short_value=?,ts_cache1=?,ts_cache2=?,ts_cache3=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=?");

    @Override
    public String getSqlString()
    {
        // Every instance returns the same constant; instances differ only in the values
        // setParameters binds.
        return s_SQL;
    }

    public static int execute(
        long modTimeInGud,
        long modTimeInDevice,
        long modTimeInBE,
        int logicalDel,
        int hashcode,
        byte[] shortValue,
        long cache1,
        long cache2,
        long cache3,
        long folderGudRecordId,
        long accountId,
        long gudRecordId
    )
    throws PersistenceException
    {
        // A new instance is built on every call, so calls never share parameter values.
        UpdateGudTimestamp q = new UpdateGudTimestamp(
            modTimeInGud,
            modTimeInDevice,
            modTimeInBE,
            logicalDel,
            hashcode,
            shortValue,
            cache1,
            cache2,
            cache3,
            folderGudRecordId,
            accountId,
            gudRecordId
        );

        // Both flags are false here, as in every entry point of this class, and the int from
        // executeStatement is returned unchanged.
        return q.executeStatement( false, false );
    }

    /**
     * Runs the update with the enterprise migration statement executer installed on the current thread.
     */
    public static int executeEnterpriseMigration(
        long modTimeInGud,
        long modTimeInDevice,
        long modTimeInBE,
        int logicalDel,
        int hashcode,
        byte[] shortValue,
        long cache1,
        long cache2,
        long cache3,
        long folderGudRecordId,
        long accountId,
        long gudRecordId
    )
    throws PersistenceException
    {
        // Use the enterprise migration statement executer on this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        UpdateGudTimestamp q = new UpdateGudTimestamp(
            modTimeInGud,
            modTimeInDevice,
            modTimeInBE,
            logicalDel,
            hashcode,
            shortValue,
            cache1,
            cache2,
            cache3,
            folderGudRecordId,
            accountId,
            gudRecordId
        );

        // Declared outside the try so that the value assigned inside can be returned after the
        // finally has run.
        int ret;
        try
        {
            // If this throws PersistenceException, the finally still resets the thread default
            // before the exception leaves. Without the reset, later statements on this thread
            // would keep using the migration executer.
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
        long modTimeInBE,
        int logicalDel,
        int hashcode,
        byte[] shortValue,
        long cache1,
        long cache2,
        long cache3,
        long folderGudRecordId,
        long accountId,
        long gudRecordId,
        ISQLExceptionFilter filter
    )
    throws PersistenceException
    {
        UpdateGudTimestamp q = new UpdateGudTimestamp(
            modTimeInGud,
            modTimeInDevice,
            modTimeInBE,
            logicalDel,
            hashcode,
            shortValue,
            cache1,
            cache2,
            cache3,
            folderGudRecordId,
            accountId,
            gudRecordId
        );

        // The filter is handed to executeStatement for this call only; the instance itself carries
        // no filter.
        return q.executeStatement( filter, false, false );
    }

    /**
     * Runs the update with the enterprise migration statement executer installed on the current thread.
     */
    public static int executeEnterpriseMigration(
        long modTimeInGud,
        long modTimeInDevice,
        long modTimeInBE,
        int logicalDel,
        int hashcode,
        byte[] shortValue,
        long cache1,
        long cache2,
        long cache3,
        long folderGudRecordId,
        long accountId,
        long gudRecordId,
        ISQLExceptionFilter filter
    )
    throws PersistenceException
    {
        // Use the enterprise migration statement executer on this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        UpdateGudTimestamp q = new UpdateGudTimestamp(
            modTimeInGud,
            modTimeInDevice,
            modTimeInBE,
            logicalDel,
            hashcode,
            shortValue,
            cache1,
            cache2,
            cache3,
            folderGudRecordId,
            accountId,
            gudRecordId
        );

        int ret;
        try
        {
            // The try/finally matches the unfiltered migration variant; only the filter argument
            // differs.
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
    private final long m_modTimeInBE;
    private final int m_logicalDel;
    private final int m_hashcode;
    /**
     * The caller's array reference is stored as passed, not copied. Changing its contents before
     * the statement runs changes the bytes that are bound.
     */
    private final byte[] m_shortValue;
    private final long m_cache1;
    private final long m_cache2;
    private final long m_cache3;
    private final long m_folderGudRecordId;
    private final long m_accountId;
    private final long m_gudRecordId;

    /**
     * Parameters follow the SET column order and end with account id and record id, mirroring
     * placeholder order.
     */
    public UpdateGudTimestamp(
        long modTimeInGud,
        long modTimeInDevice,
        long modTimeInBE,
        int logicalDel,
        int hashcode,
        byte[] shortValue,
        long cache1,
        long cache2,
        long cache3,
        long folderGudRecordId,
        long accountId,
        long gudRecordId
    )
    {
        m_modTimeInGud = modTimeInGud;
        m_modTimeInDevice = modTimeInDevice;
        m_modTimeInBE = modTimeInBE;
        m_logicalDel = logicalDel;
        m_hashcode = hashcode;
        m_shortValue = shortValue;
        m_cache1 = cache1;
        m_cache2 = cache2;
        m_cache3 = cache3;
        m_folderGudRecordId = folderGudRecordId;
        m_accountId = accountId;
        m_gudRecordId = gudRecordId;
    }

    @Override
    protected void setParameters( PreparedStatement statement )
    throws SQLException
    {
        // JDBC indices start at 1. Indices 1 to 10 fill the SET list in s_SQL order, and 11 and 12
        // fill the WHERE clause.
        statement.setLong( 1, m_modTimeInGud );
        statement.setLong( 2, m_modTimeInDevice );
        statement.setLong( 3, m_modTimeInBE );
        // logicalDel and hashcode are bound with setInt to match their int fields; the other
        // numeric values use setLong.
        statement.setInt( 4, m_logicalDel );
        statement.setInt( 5, m_hashcode );
        // The short value is the only byte array and is bound with setBytes at the sixth
        // placeholder.
        statement.setBytes( 6, m_shortValue );
        statement.setLong( 7, m_cache1 );
        statement.setLong( 8, m_cache2 );
        statement.setLong( 9, m_cache3 );
        statement.setLong( 10, m_folderGudRecordId );
        statement.setLong( 11, m_accountId );
        statement.setLong( 12, m_gudRecordId );
    }

}
