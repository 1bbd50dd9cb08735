package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Simple record mapping update.
 */
public final class UpdateAndTagRecordMapping extends AbstractUpdateStatement
{
    /**
     * Besides setting the tag and device record ID, this copies TIME_SENT into
     * TS_TIME_SYNC_IN_DEVICE and clears the three change flags to 0. So a tagged mapping reads as
     * having no pending read, move or data change.
     */
    private static final String s_SQL =
        "UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=?,TS_TIME_SYNC_IN_DEVICE=TIME_SENT,TS_DEVICE_RECORD_ID=?," +
        "TS_CHANGE_READ=0,TS_CHANGE_MOVE=0,TS_CHANGE_DATA=0 "+
        "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

    /**
     * The template must match s_SQL, including the column-to-column copy and the zero assignments,
     * so the derived table name stays right.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=?,ts_time_sync_in_device=time_sent,ts_device_record_id=?,"+
        "ts_change_read=0,ts_change_move=0,ts_change_data=0 "+
        "where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Bound to TS_TAGGED_FOR_SLOW_SYNC as an int, exactly as passed.
     */
    private final int m_highBit;

    private final String m_drid;

    private final long m_accountId;

    private final long m_gudRecordId;

    private final long m_deviceId;

    /**
     * Executes this prepared statement.
     * 
     * @param highBit
     * @param drid
     * @param accountId
     * @param gudRecordId
     * @param deviceId
     * @return a <code>int</code> value
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int execute(int highBit, String drid, long accountId, long gudRecordId,
        long deviceId)
        throws PersistenceException
    {
        UpdateAndTagRecordMapping q = new UpdateAndTagRecordMapping(highBit, drid, accountId, gudRecordId, deviceId);
        // A row is matched only when account, GUD record and device IDs all match; the return
        // value is the number of mappings changed.
        return q.executeStatement(false, false);
    }

    /**
     * Executes this prepared statement.
     * 
     * @param highBit
     * @param drid
     * @param accountId
     * @param gudRecordId
     * @param deviceId
     * @return a <code>int</code> value
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int executeEnterpriseMigration(int highBit, String drid, long accountId, long gudRecordId,
        long deviceId)
        throws PersistenceException
    {
        // The executor swap is per thread and is undone in finally whether or not the update
        // succeeds.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateAndTagRecordMapping q = new UpdateAndTagRecordMapping(highBit, drid, accountId, gudRecordId, deviceId);
        int ret;
        try
        {
            ret = q.executeStatement(false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Executes this prepared statement.
     * 
     * @param highBit
     * @param drid
     * @param accountId
     * @param gudRecordId
     * @param deviceId
     * @return a <code>int</code> value
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int execute(int highBit, String drid, long accountId, long gudRecordId,
        long deviceId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdateAndTagRecordMapping q = new UpdateAndTagRecordMapping(highBit, drid, accountId, gudRecordId, deviceId);
        return q.executeStatement(filter, false, false);
    }

    /**
     * Executes this prepared statement.
     * 
     * @param highBit
     * @param drid
     * @param accountId
     * @param gudRecordId
     * @param deviceId
     * @return a <code>int</code> value
     * @throws PersistenceException
     *             if a error occurs during execution
     */
    public static int executeEnterpriseMigration(int highBit, String drid, long accountId, long gudRecordId,
        long deviceId, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        // Filtered form of the migration call; same set, run and reset order.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateAndTagRecordMapping q = new UpdateAndTagRecordMapping(highBit, drid, accountId, gudRecordId, deviceId);
        int ret;
        try
        {
            ret = q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public UpdateAndTagRecordMapping(int highBit, String drid, long accountId, long gudRecordId,
        long deviceId)
    {
        m_highBit = highBit;
        m_drid = drid;
        m_accountId = accountId;
        m_gudRecordId = gudRecordId;
        m_deviceId = deviceId;
    }

    @Override
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        // Positions follow the placeholders: the two SET values first, then the three WHERE keys.
        statement.setInt(1, m_highBit);
        statement.setString(2, m_drid);
        statement.setLong(3, m_accountId);
        statement.setLong(4, m_gudRecordId);
        statement.setLong(5, m_deviceId);
    }
}
