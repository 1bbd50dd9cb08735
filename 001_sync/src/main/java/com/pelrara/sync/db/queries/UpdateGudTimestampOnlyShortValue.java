/*
 * Replaces only TS_SHORT_VALUE in ts_gud_timestamp and leaves the modification times, the delete
 * marker and the other columns as they were. The row match is narrower than in the other timestamp
 * updates here. Besides account id and record id, it also requires TS_TYPE_FIELD_ID and
 * TS_FOLDER_FIELD_ID to equal the given values, so a mismatch on either updates no row. Static
 * entry points build an instance and run it through the inherited executeStatement. The migration
 * variants swap the thread's statement executer and reset it in a finally block.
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

public final class UpdateGudTimestampOnlyShortValue
extends AbstractUpdateStatement
{

    /**
     * There is one SET placeholder followed by four WHERE placeholders. For example, a record
     * whose type field id is 5 is left unchanged if typeFieldId is passed as 6.
     */
    private static final String s_SQL =
    "UPDATE ts_gud_timestamp SET TS_SHORT_VALUE=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=?";

    private static final String tableName =
    SqlCalendarUtils.getTableNameFromSQL(
    "update @tab(ts_gud_timestamp)set ts_short_value=? where ts_account_id=? and ts_gud_record_id=? and ts_type_field_id=? and ts_folder_field_id=?");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute(
        byte[] shortValue,
        long accountId,
        long gudRecordId,
        long typeFieldId,
        long tsFolderFieldId
    )
    throws PersistenceException
    {
        // shortValue comes first because it fills placeholder 1; the four match values follow in
        // WHERE order.
        UpdateGudTimestampOnlyShortValue q = new UpdateGudTimestampOnlyShortValue(
        	shortValue,
            accountId,
            gudRecordId,
            typeFieldId,
            tsFolderFieldId
        );

        return q.executeStatement( false, false );
    }

    /**
     * Runs the update with the enterprise migration statement executer installed on the current thread.
     */
    public static int executeEnterpriseMigration(
        byte[] shortValue,
        long accountId,
        long gudRecordId,
        long typeFieldId,
        long tsFolderFieldId
    )
    throws PersistenceException
    {
        // Use the enterprise migration statement executer on this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        UpdateGudTimestampOnlyShortValue q = new UpdateGudTimestampOnlyShortValue(
        	shortValue,
            accountId,
            gudRecordId,
            typeFieldId,
            tsFolderFieldId
        );

        int ret;
        try
        {
            // The finally resets the thread default executer even if this throws
            // PersistenceException.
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
        byte[] shortValue,
        long accountId,
        long gudRecordId,
        long typeFieldId,
        long tsFolderFieldId,
        ISQLExceptionFilter filter
    )
    throws PersistenceException
    {
        UpdateGudTimestampOnlyShortValue q = new UpdateGudTimestampOnlyShortValue(
            shortValue,
            accountId,
            gudRecordId,
            typeFieldId,
            tsFolderFieldId
        );

        // The filter is forwarded to executeStatement for this call and is not held by the
        // instance.
        return q.executeStatement( filter, false, false );
    }

    /**
     * Runs the update with the enterprise migration statement executer installed on the current thread.
     */
    public static int executeEnterpriseMigration(
        byte[] shortValue,
        long accountId,
        long gudRecordId,
        long typeFieldId,
        long tsFolderFieldId,
        ISQLExceptionFilter filter
    )
    throws PersistenceException
    {
        // Use the enterprise migration statement executer on this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        UpdateGudTimestampOnlyShortValue q = new UpdateGudTimestampOnlyShortValue(
                shortValue,
            accountId,
            gudRecordId,
            typeFieldId,
            tsFolderFieldId
        );

        int ret;
        try
        {
            // Same reset-in-finally sequence as the unfiltered migration variant.
            ret = q.executeStatement( filter, false, false );
        }
        finally
        {
            // Always restore the default statement executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * The array reference is stored without copying, so later changes to the caller's array before
     * execution show up in the bound value.
     */
    private final byte[] m_shortValue;
    private final long m_accountId;
    private final long m_gudRecordId;
    private final long m_typeFieldId;
    private final long m_tsFolderFieldId;

    public UpdateGudTimestampOnlyShortValue(
        byte[] shortValue,
        long accountId,
        long gudRecordId,
        long typeFieldId,
        long tsFolderFieldId
    )
    {
        m_shortValue = shortValue;
        m_accountId = accountId;
        m_gudRecordId = gudRecordId;
        m_typeFieldId = typeFieldId;
        m_tsFolderFieldId = tsFolderFieldId;
    }

    @Override
    protected void setParameters( PreparedStatement statement )
    throws SQLException
    {
        // setBytes binds the new value at index 1, and setLong binds indices 2 to 5 to account,
        // record, type field and folder field ids in that order.
        statement.setBytes( 1, m_shortValue );
        statement.setLong( 2, m_accountId );
        statement.setLong( 3, m_gudRecordId );
        statement.setLong( 4, m_typeFieldId );
        statement.setLong( 5, m_tsFolderFieldId );
    }

}
