/*
 * Builds and runs a single-row INSERT into the push table from eleven caller-supplied values, with
 * SEQ fixed at 0 in the SQL text. Each static entry point constructs an immutable instance holding
 * those values and calls the inherited executeStatement. getSqlString supplies the SQL, and
 * setParameters binds the fields to its placeholders in column order. The executeMoveManager and
 * executeEnterpriseMigration variants first install a different per-thread default
 * StatementExecuter and restore it in a finally block, so the swap covers only this one statement.
 * Overloads taking an ISQLExceptionFilter pass it unchanged to executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A SQL Insert statement.
 * 
 *   INSERT INTO push (SERVER_ID,TS_ACCOUNT_ID,TS_DEVICE_ID,SMS_ADDRESS,NOTIFICATION_TYPE,CHANGE_FLAGS,OFFLINE_TIME,LAST_OPTIMAL_INTERVAL,SEQ,APPSTOSYNC,MANUFACTURER_PROVIDER_ID,MANUFACTURER_ADDRESS)
 *     VALUES(?,?,?,?,?,?,?,?,0,?,?,?)
 */
public final class InsertListenerMove extends AbstractUpdateStatement {
    /**
     * Twelve columns but only eleven placeholders: SEQ takes the literal 0, so every row inserted
     * here starts with SEQ = 0 and callers cannot set it. Because of that literal, placeholder
     * positions fall behind column positions after LAST_OPTIMAL_INTERVAL. For example, APPSTOSYNC
     * is column 10 but placeholder 9, and MANUFACTURER_ADDRESS is column 12 but placeholder 11.
     * Adding, removing or reordering a column here needs the same change to the bind order in
     * setParameters.
     */
    private final static String s_SQL =
        "INSERT INTO push "
      + "(SERVER_ID,"
      + "TS_ACCOUNT_ID,"
      + "TS_DEVICE_ID,"
      + "SMS_ADDRESS,"
      + "NOTIFICATION_TYPE,"
      + "CHANGE_FLAGS,"
      + "OFFLINE_TIME,"
      + "LAST_OPTIMAL_INTERVAL,"
      + "SEQ,"
      + "APPSTOSYNC,"
      + "MANUFACTURER_PROVIDER_ID,"
      + "MANUFACTURER_ADDRESS)"
      + "VALUES(?,?,?,?,?,?,?,?,0,?,?,?)";
    /**
     * Row values captured once in the constructor; all are final, so an instance describes exactly
     * one row and its scalar values cannot change between construction and execution.
     */
    private final long m_serverId;
    private final long m_tsAccountId;
    private final long m_tsDeviceId;
    private final String m_smsAddress;
    /**
     * Bound with setShort, so NOTIFICATION_TYPE is limited to the Java short range of -32768 to
     * 32767; any narrowing from a wider type happens at the caller, before it reaches this class.
     */
    private final short m_notificationType;
    /**
     * Bound with setBytes to CHANGE_FLAGS. The constructor keeps the caller's array reference
     * rather than a copy, so writing to that array before the statement runs changes the bytes
     * that get bound.
     */
    private final byte[] m_changeFlags;
    private final long m_offlineTime;
    private final int m_lastOptimalInterval;
    private final String m_appsToSync;
    private final int m_manufacturerProviderId;
    private final String m_manufacturerAddress;
	
    /**
     * Returns the SQL String to execute for this statement.
     * @return String
     */
    protected String getSqlString() {
        // Returns the same constant for every instance; setParameters relies on the placeholder
        // order of this exact text.
        return s_SQL;
    }

    //=============  Static Execute Methods.
    public static int execute(long serverId,
                              long tsAccountId,
                              long tsDeviceId,
                              String smsAddress,
                              short notificationType,
                              byte[] changeFlags,
                              long offlineTime,
                              int lastOptimalInterval,
                              String appsToSync,
                              int manufacturerProviderId,
                              String manufacturerAddress)
        throws PersistenceException
    {
        // Plain path: leaves the thread's default StatementExecuter untouched, unlike the
        // executeMoveManager and executeEnterpriseMigration variants below.
        InsertListenerMove q =  new InsertListenerMove(serverId,
                                                       tsAccountId,
                                                       tsDeviceId,
                                                       smsAddress,
                                                       notificationType,
                                                       changeFlags,
                                                       offlineTime,
                                                       lastOptimalInterval,
                                                       appsToSync,
                                                       manufacturerProviderId,
                                                       manufacturerAddress);
        // Returns executeStatement's int result as is; a PersistenceException from it propagates
        // straight to the caller, since there is nothing to restore on this path.
        return q.executeStatement(false, false);
    }

    /**
     * Same row as the overload above, plus a filter that is forwarded to executeStatement.
     */
    public static int execute(long serverId,
                              long tsAccountId,
                              long tsDeviceId,
                              String smsAddress,
                              short notificationType,
                              byte[] changeFlags,
                              long offlineTime,
                              int lastOptimalInterval,
                              String appsToSync,
                              int manufacturerProviderId,
                              String manufacturerAddress,
                              ISQLExceptionFilter filter)
        throws PersistenceException
    {
        InsertListenerMove q =  new InsertListenerMove(serverId,
                                                       tsAccountId,
                                                       tsDeviceId,
                                                       smsAddress,
                                                       notificationType,
                                                       changeFlags,
                                                       offlineTime,
                                                       lastOptimalInterval,
                                                       appsToSync,
                                                       manufacturerProviderId,
                                                       manufacturerAddress);
        // The filter goes to the three-argument executeStatement overload, so whatever it does
        // with SQL errors is decided there, not in this class.
        return q.executeStatement(filter, false, false);
    }

    public static int executeMoveManager(long serverId,
                                         long tsAccountId,
                                         long tsDeviceId,
                                         String smsAddress,
                                         short notificationType,
                                         byte[] changeFlags,
                                         long offlineTime,
                                         int lastOptimalInterval,
                                         String appsToSync,
                                         int manufacturerProviderId,
                                         String manufacturerAddress)
        throws PersistenceException
    {
        // Installs the move-manager executer as this thread's default before executeStatement, so
        // that executer is in effect for the insert. It has to be undone afterwards, which the
        // finally block below does.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertListenerMove q = new InsertListenerMove(serverId,
                                                      tsAccountId,
                                                      tsDeviceId,
                                                      smsAddress,
                                                      notificationType,
                                                      changeFlags,
                                                      offlineTime,
                                                      lastOptimalInterval,
                                                      appsToSync,
                                                      manufacturerProviderId,
                                                      manufacturerAddress);
        // Declared outside the try so the result can still be returned after the finally block has
        // restored the thread's default executer.
        int ret;
        try {
            ret = q.executeStatement(false, false);
        }
        finally {
            // Runs even when executeStatement throws, so a failed insert does not leave this
            // thread on the move-manager executer for later, unrelated statements.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Same as the executeMoveManager overload above, except that filter is forwarded to
     * executeStatement while the move-manager executer is installed.
     */
    public static int executeMoveManager(long serverId,
                                         long tsAccountId,
                                         long tsDeviceId,
                                         String smsAddress,
                                         short notificationType,
                                         byte[] changeFlags,
                                         long offlineTime,
                                         int lastOptimalInterval,
                                         String appsToSync,
                                         int manufacturerProviderId,
                                         String manufacturerAddress,
                                         ISQLExceptionFilter filter)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertListenerMove q = new InsertListenerMove(serverId,
                                                      tsAccountId,
                                                      tsDeviceId,
                                                      smsAddress,
                                                      notificationType,
                                                      changeFlags,
                                                      offlineTime,
                                                      lastOptimalInterval,
                                                      appsToSync,
                                                      manufacturerProviderId,
                                                      manufacturerAddress);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Same insert, run while an enterprise-migration executer is this thread's default.
     */
    public static int executeEnterpriseMigration(long serverId,
                                                 long tsAccountId,
                                                 long tsDeviceId,
                                                 String smsAddress,
                                                 short notificationType,
                                                 byte[] changeFlags,
                                                 long offlineTime,
                                                 int lastOptimalInterval,
                                                 String appsToSync,
                                                 int manufacturerProviderId,
                                                 String manufacturerAddress)
        throws PersistenceException
    {
        // Creates a new EnterpriseMigrationStatementExecutor on every call, whereas the
        // move-manager variants obtain theirs through MoveManagerStatementExecuter.getExecuter().
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertListenerMove q = new InsertListenerMove(serverId,
                                                      tsAccountId,
                                                      tsDeviceId,
                                                      smsAddress,
                                                      notificationType,
                                                      changeFlags,
                                                      offlineTime,
                                                      lastOptimalInterval,
                                                      appsToSync,
                                                      manufacturerProviderId,
                                                      manufacturerAddress);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        }
        finally {
            // Restores the thread's default whether the insert succeeded or threw, so the fresh
            // executor is dropped and cannot affect later statements on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Enterprise-migration variant with an ISQLExceptionFilter; the set, execute and reset order
     * is the same as in the overload above.
     */
    public static int executeEnterpriseMigration(long serverId,
                                                 long tsAccountId,
                                                 long tsDeviceId,
                                                 String smsAddress,
                                                 short notificationType,
                                                 byte[] changeFlags,
                                                 long offlineTime,
                                                 int lastOptimalInterval,
                                                 String appsToSync,
                                                 int manufacturerProviderId,
                                                 String manufacturerAddress,
                                                 ISQLExceptionFilter filter)
        throws PersistenceException
    {
        // Set before the try and reset in its finally, so the migration executor is in effect for
        // exactly this one executeStatement call.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertListenerMove q = new InsertListenerMove(serverId,
                                                      tsAccountId,
                                                      tsDeviceId,
                                                      smsAddress,
                                                      notificationType,
                                                      changeFlags,
                                                      offlineTime,
                                                      lastOptimalInterval,
                                                      appsToSync,
                                                      manufacturerProviderId,
                                                      manufacturerAddress);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    //=============  Constructor
    /**
     * Constructor for InsertListenerMove.
     */
    public InsertListenerMove(long serverId,
                              long tsAccountId,
                              long tsDeviceId,
                              String smsAddress,
                              short notificationType,
                              byte[] changeFlags,
                              long offlineTime,
                              int lastOptimalInterval,
                              String appsToSync,
                              int manufacturerProviderId,
                              String manufacturerAddress)
    {
        // Stores each argument as given, with no validation or defaulting; null strings or a null
        // array are kept and reach setParameters as null.
        m_serverId = serverId;
        m_tsAccountId = tsAccountId;
        m_tsDeviceId = tsDeviceId;
        m_smsAddress = smsAddress;
        m_notificationType = notificationType;
        m_changeFlags = changeFlags;
        m_offlineTime = offlineTime;
        m_lastOptimalInterval = lastOptimalInterval;
        m_appsToSync = appsToSync;
        m_manufacturerProviderId = manufacturerProviderId;
        m_manufacturerAddress = manufacturerAddress;
    }

    // --------------------   Inherit Interface -----------------------
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // JDBC parameter indexes start at 1, and i is advanced after every bind, so the order of
        // the calls below is the mapping to placeholders. There are eleven binds for eleven
        // placeholders, ending with i at 12, and APPSTOSYNC lands at index 9 because SEQ has no
        // placeholder.
        int i = 1;
        // @SERVER_ID
        statement.setLong(i++, m_serverId);

        // @TS_ACCOUNT_ID
        statement.setLong(i++, m_tsAccountId);

        // @TS_DEVICE_ID
        statement.setLong(i++, m_tsDeviceId);

        // @SMS_ADDRESS
        statement.setString(i++, m_smsAddress);

        // @NOTIFICATION_TYPE
        statement.setShort(i++, m_notificationType);

        // @CHANGE_FLAGS
        statement.setBytes(i++, m_changeFlags);

        // @OFFLINE_TIME
        statement.setLong(i++, m_offlineTime);

        // @LAST_OPTIMAL_INTERVAL
        statement.setInt(i++, m_lastOptimalInterval);

        // @APPSTOSYNC
        statement.setString(i++, m_appsToSync);

        // @MANUFACTURER_PROVIDER_ID
        statement.setInt(i++, m_manufacturerProviderId);

        // @MANUFACTURER_ADDRESS
        statement.setString(i++, m_manufacturerAddress);
    }
}
