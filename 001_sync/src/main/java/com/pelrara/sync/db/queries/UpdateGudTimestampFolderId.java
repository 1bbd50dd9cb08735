/*
 * Moves every ts_gud_timestamp row of one account from one folder record id to another with a
 * single UPDATE that may touch many rows. Static execute and executeEnterpriseMigration entry
 * points build an instance from the three ids and run it through the inherited executeStatement.
 * The migration variants install an EnterpriseMigrationStatementExecutor for the current thread
 * and reset it in a finally block. The variants that take an ISQLExceptionFilter pass it through
 * on each call.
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

public final class UpdateGudTimestampFolderId
extends AbstractUpdateStatement
{

    /**
     * TS_FOLDER_GUD_RECORD_ID appears on both sides: the SET placeholder takes the new id and the
     * last WHERE placeholder takes the old one. For example, new 42, account 7 and old 10 move all
     * of account 7's rows in folder 10 to folder 42. If new equals old, the matching rows are
     * rewritten with their current value.
     */
    private static final String s_SQL =
    "UPDATE ts_gud_timestamp SET TS_FOLDER_GUD_RECORD_ID=? WHERE TS_ACCOUNT_ID=? AND TS_FOLDER_GUD_RECORD_ID=?";

    private static final String tableName =
    SqlCalendarUtils.getTableNameFromSQL(
    "update @tab(ts_gud_timestamp)set ts_folder_gud_record_id=? where ts_account_id=? and ts_folder_gud_record_id=?");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    public static int execute(
        long newFolderGudRecordId,
        long accountId,
        long oldFolderGudRecordId
    )
    throws PersistenceException
    {
        // Arguments are new id, account id, then old id, the same order as the placeholders.
        // Swapping the first and third would move rows in the opposite direction.
        UpdateGudTimestampFolderId q = new UpdateGudTimestampFolderId(
            newFolderGudRecordId,
            accountId,
            oldFolderGudRecordId
        );

        return q.executeStatement( false, false );
    }

    /**
     * Runs the update with the enterprise migration statement executer installed on the current thread.
     */
    public static int executeEnterpriseMigration(
        long newFolderGudRecordId,
        long accountId,
        long oldFolderGudRecordId
    )
    throws PersistenceException
    {
        // Use the enterprise migration statement executer on this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        UpdateGudTimestampFolderId q = new UpdateGudTimestampFolderId(
            newFolderGudRecordId,
            accountId,
            oldFolderGudRecordId
        );

        int ret;
        try
        {
            // Even if this throws, the finally below resets the thread default before control
            // leaves the method.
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
        long newFolderGudRecordId,
        long accountId,
        long oldFolderGudRecordId,
        ISQLExceptionFilter filter
    )
    throws PersistenceException
    {
        UpdateGudTimestampFolderId q = new UpdateGudTimestampFolderId(
            newFolderGudRecordId,
            accountId,
            oldFolderGudRecordId
        );

        // The filter reaches executeStatement directly and is never stored on the instance.
        return q.executeStatement( filter, false, false );
    }

    /**
     * Runs the update with the enterprise migration statement executer installed on the current thread.
     */
    public static int executeEnterpriseMigration(
        long newFolderGudRecordId,
        long accountId,
        long oldFolderGudRecordId,
        ISQLExceptionFilter filter
    )
    throws PersistenceException
    {
        // Use the enterprise migration statement executer on this thread
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        UpdateGudTimestampFolderId q = new UpdateGudTimestampFolderId(
            newFolderGudRecordId,
            accountId,
            oldFolderGudRecordId
        );

        int ret;
        try
        {
            ret = q.executeStatement( filter, false, false );
        }
        finally
        {
            // Always restore the default statement executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    private final long m_newFolderGudRecordId;
    private final long m_accountId;
    private final long m_oldFolderGudRecordId;

    public UpdateGudTimestampFolderId(
        long newFolderGudRecordId,
        long accountId,
        long oldFolderGudRecordId
    )
    {
        m_newFolderGudRecordId = newFolderGudRecordId;
        m_accountId = accountId;
        m_oldFolderGudRecordId = oldFolderGudRecordId;
    }

    @Override
    protected void setParameters( PreparedStatement statement )
    throws SQLException
    {
        // Index 1 is the SET value; indices 2 and 3 are the WHERE account id and old folder id.
        statement.setLong( 1, m_newFolderGudRecordId );
        statement.setLong( 2, m_accountId );
        statement.setLong( 3, m_oldFolderGudRecordId );
    }

}
