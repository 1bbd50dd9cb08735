/*
 * Inserts one row into ts_record_mapping from ten caller-supplied account, record, device, timing
 * and byte-array values. Each static method builds an immutable instance and calls the inherited
 * executeStatement, with getSqlString supplying the SQL and setParameters binding the ten fields
 * in column order. Two entry points run on the thread's current default executer, one with and one
 * without an ISQLExceptionFilter. The two executeEnterpriseMigration entry points install a new
 * EnterpriseMigrationStatementExecutor as the thread default for that one call and reset it in a
 * finally block.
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

/**
 * A SQL Insert statement.
 * 
 *   INSERT INTO ts_record_mapping (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,
TIME_SENT,TS_REMEMBER,TS_CHANGE_DATA,TS_TYPE_FIELD_ID,TS_FOLDER_GUD_RECORD_ID)
 *     VALUES(?,?,?,?,?,?,?,?,?,?)
 */
public final class InsertRecordMapping extends AbstractUpdateStatement {
    /**
     * Ten columns and ten placeholders with no literals, so placeholder n is column n.
     * TS_TYPE_FIELD_ID is filled from m_tsTypeId, and TS_FOLDER_GUD_RECORD_ID is filled from
     * m_tsFolderGudRecId.
     */
    private final static String s_SQL =
          "INSERT INTO ts_record_mapping "
        + "(TS_ACCOUNT_ID,"
        + "TS_GUD_RECORD_ID,"
        + "TS_DEVICE_ID,"
        + "TS_DEVICE_RECORD_ID,"
        + "TS_TIME_SYNC_IN_DEVICE,"
        + "TIME_SENT,"
        + "TS_REMEMBER,"
        + "TS_CHANGE_DATA,"
        + "TS_TYPE_FIELD_ID,"
        + "TS_FOLDER_GUD_RECORD_ID)"
        + "VALUES(?,?,?,?,?,?,?,?,?,?)";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL (
            "insert into @tab(ts_record_mapping)" +
            "(ts_account_id,ts_gud_record_id,ts_device_id,ts_device_record_id,ts_time_sync_in_device,time_sent,ts_remember,ts_change_data,ts_type_field_id,ts_folder_gud_record_id)" +
            "values(?,?,?,?,?,?,?,?,?,?)");

    private final long   m_accountId;
    private final long   m_gudRecordId;
    private final long   m_deviceId;
    /**
     * The one string column here, bound with setString to TS_DEVICE_RECORD_ID; the other
     * identifiers are longs.
     */
    private final String m_deviceRecordId;
    private final long   m_timeSyncInDevice;
    private final long   m_timeSent;
    /**
     * Bound with setBytes to TS_REMEMBER. The constructor keeps the caller's array reference
     * rather than a copy, so changes to that array before execution change what is bound.
     */
    private final byte[] m_tsRemember;
    /**
     * An int, unlike the surrounding long fields, and bound with setInt to TS_CHANGE_DATA, so it
     * is limited to the 32-bit range.
     */
    private final int   m_tsChangeData;
    private final long   m_tsTypeId;
    private final long   m_tsFolderGudRecId;

    //=============  Connectivity Methods
    public String getSqlString() {
        // Public here, wider than the protected access the sibling statement classes give this
        // method, so code outside the package can read the SQL text; it returns the same constant
        // for every instance.
        return s_SQL;
    }

    //=============  Static Execute Methods.
    public static int execute(long accountId,
                              long gudRecordId,
                              long deviceId,
                              String deviceRecordId,
                              long timeSyncInDevice,
                              long timeSent,
                              byte[] tsRemember,
                              int tsChangeData,
                              long tsTypeId,
                              long tsFolderGudRecId) throws PersistenceException
    {
        // Plain path: the thread's default executer is left as it is, and the result of
        // executeStatement is returned directly.
        InsertRecordMapping q =  new InsertRecordMapping(accountId,
                                                         gudRecordId,
                                                         deviceId,
                                                         deviceRecordId,
                                                         timeSyncInDevice,
                                                         timeSent,
                                                         tsRemember,
                                                         tsChangeData,
                                                         tsTypeId,
                                                         tsFolderGudRecId);
        return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration(long accountId,
                              long gudRecordId,
                              long deviceId,
                              String deviceRecordId,
                              long timeSyncInDevice,
                              long timeSent,
                              byte[] tsRemember,
                              int tsChangeData,
                              long tsTypeId,
                              long tsFolderGudRecId) throws PersistenceException {
        // Installed before executeStatement so the migration executor is in effect for this
        // insert. The finally block below removes it again.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertRecordMapping q =  new InsertRecordMapping(accountId,
                                                         gudRecordId,
                                                         deviceId,
                                                         deviceRecordId,
                                                         timeSyncInDevice,
                                                         timeSent,
                                                         tsRemember,
                                                         tsChangeData,
                                                         tsTypeId,
                                                         tsFolderGudRecId);
        // Declared outside the try so the value can be returned after the finally block has reset
        // the thread's default.
        int ret;
        try {
            ret = q.executeStatement(false, false);
        }
        finally {
            // Runs whether the insert succeeds or throws, so this thread does not keep the
            // migration executor for later statements.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    public static int execute(long accountId,
                              long gudRecordId,
                              long deviceId,
                              String deviceRecordId,
                              long timeSyncInDevice,
                              long timeSent,
                              byte[] tsRemember,
                              int tsChangeData,
                              long tsTypeId,
                              long tsFolderGudRecId,
                              ISQLExceptionFilter filter) throws PersistenceException
    {
        // Same row as the first execute, with filter forwarded to the three-argument
        // executeStatement overload.
        InsertRecordMapping q =  new InsertRecordMapping(accountId,
                                                         gudRecordId,
                                                         deviceId,
                                                         deviceRecordId,
                                                         timeSyncInDevice,
                                                         timeSent,
                                                         tsRemember,
                                                         tsChangeData,
                                                         tsTypeId,
                                                         tsFolderGudRecId);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long accountId,
                              long gudRecordId,
                              long deviceId,
                              String deviceRecordId,
                              long timeSyncInDevice,
                              long timeSent,
                              byte[] tsRemember,
                              int tsChangeData,
                              long tsTypeId,
                              long tsFolderGudRecId,
                              ISQLExceptionFilter filter) throws PersistenceException {
        // Same set, execute and reset order as the non-filter migration variant; only the
        // executeStatement overload differs.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertRecordMapping q =  new InsertRecordMapping(accountId,
                                                         gudRecordId,
                                                         deviceId,
                                                         deviceRecordId,
                                                         timeSyncInDevice,
                                                         timeSent,
                                                         tsRemember,
                                                         tsChangeData,
                                                         tsTypeId,
                                                         tsFolderGudRecId);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        }
        finally {
            // Always resets, even when the filtered execution throws, so the temporary default is
            // confined to this call.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    //=============  Constructor
    /**
     * Constructor for InsertRecordMapping.
     */
    public InsertRecordMapping(long accountId,
                               long gudRecordId,
                               long deviceId,
                               String deviceRecordId,
                               long timeSyncInDevice,
                               long timeSent,
                               byte[] tsRemember,
                               int tsChangeData,
                               long tsTypeId,
                               long tsFolderGudRecId)
    {
        // Each argument is stored without validation or conversion; a null deviceRecordId or
        // tsRemember is kept and bound as null.
        m_accountId = accountId;
        m_gudRecordId = gudRecordId;
        m_deviceId = deviceId;
        m_deviceRecordId = deviceRecordId;
        m_timeSyncInDevice = timeSyncInDevice;
        m_timeSent = timeSent;
        m_tsRemember = tsRemember;
        m_tsChangeData = tsChangeData;
        m_tsTypeId = tsTypeId;
        m_tsFolderGudRecId = tsFolderGudRecId;
    }

    // --------------------   Inherit Interface -----------------------
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // JDBC indexes start at 1, and i is advanced after each bind. For example, TS_REMEMBER is
        // bound at index 7 and TS_CHANGE_DATA at index 8, and i ends at 11 after the tenth bind,
        // one past the last placeholder.
        int i = 1;

        // @TS_ACCOUNT_ID
        statement.setLong(i++, m_accountId);

        // @TS_GUD_RECORD_ID
        statement.setLong(i++, m_gudRecordId);

        // @TS_DEVICE_ID
        statement.setLong(i++, m_deviceId);

        // @TS_DEVICE_RECORD_ID
        statement.setString(i++, m_deviceRecordId);

        // @TS_TIME_SYNC_IN_DEVICE
        statement.setLong(i++, m_timeSyncInDevice);

        // @TIME_SENT
        statement.setLong(i++, m_timeSent);

        // @TS_REMEMBER
        statement.setBytes(i++, m_tsRemember);

        // @TS_CHANGE_DATA
        statement.setInt(i++, m_tsChangeData);

        // @TS_TYPE_FIELD_ID
        statement.setLong(i++, m_tsTypeId);

        // @TS_FOLDER_GUD_RECORD_ID
        statement.setLong(i++, m_tsFolderGudRecId);
    }
}
