package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This class represents the following SQL statement:<br>
 *     INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)<br>
 *     values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)<br>
 */
public final class InsertTsGlobalAllFields extends AbstractUpdateStatement {

    /**
     * One SQL text serves every database because all fifteen values, including both timestamps,
     * are bound from Java. No dialect clock function is used.
     */
    private static final String s_SQL =
        "INSERT INTO ts_global (DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES," +
        "START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "insert into @tab(ts_global)" +
      "(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)" +
      "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

    private final String m_name;
    private final String m_hostname;
    private final String m_ip;
    private final int m_port;
    private final int m_servletPort;
    private final long m_lid;
    private final long m_version;
    private final int m_ai;
    private final long m_numberUsers;
    private final long m_numberDevices;
    /**
     * The two timestamps come from the caller, which lets a copied row keep its original start-up
     * and heart-beat times.
     */
    private final Timestamp m_START_UP_TIME;
    private final Timestamp m_HEART_BEAT;
    private final long m_status;
    private final String m_buildLevel;
    private final int m_site;

    /**
     * The text does not depend on the database type, unlike InsertTsGlobal, which embeds the
     * database's own timestamp function.
     */
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * See {@link InsertTsGlobalAllFields} for details on what SQL statement will be generated.
     * @param name The unique name associated with this server.
     * @param hostname The host associated with this server.
     * @param ip The ip associated with this server.
     * @param port The port that this server is listening on
     * @param servletPort The servlet port of this server
     * @param lid The life id associated with this SS.
     * @param version the db schema version
     * @param ai the archive indicator
     * @param numberUsers current number of registered users
     * @param numberDevices the current number of devices for these users
     * @param START_UP_TIME when the ss was finished loading rebooting
     * @param HEART_BEAT the last time we told db we were ok
     * @param status the status informaion
     * @param buildLevel the build level of the SS server
     * @param site the site id
     * @return The number of rows affected (should be 1).
     * @exception com.pelrara.sync.db.PersistenceException if an error occurred
     * executing the statement.
     */
    public static int execute(String name, String hostname, String ip, int port, int servletPort, long lid,
        long version, int ai, long numberUsers, long numberDevices,  Timestamp START_UP_TIME,  Timestamp HEART_BEAT,
        long status, String buildLevel, int site)
    throws PersistenceException {
        InsertTsGlobalAllFields q;
        q = new InsertTsGlobalAllFields(name, hostname, ip, port, servletPort, lid, version, ai,
                            numberUsers, numberDevices, START_UP_TIME, HEART_BEAT,
                            status, buildLevel, site);
        // The flags are the same as in every other execute path in these classes.
        return q.executeStatement(false, false);
    }

    public static int executeEnterpriseMigration(String name, String hostname, String ip, int port, int servletPort, long lid,
        long version, int ai, long numberUsers, long numberDevices,  Timestamp START_UP_TIME,  Timestamp HEART_BEAT,
        long status, String buildLevel, int site)
    throws PersistenceException {
            // This sets a thread-local default executor. It is only undone by the reset in the
            // finally block below.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            try {
                InsertTsGlobalAllFields q =
                    new InsertTsGlobalAllFields(name, hostname, ip, port, servletPort, lid, version, ai,
                                        numberUsers, numberDevices, START_UP_TIME, HEART_BEAT,
                                        status, buildLevel, site);
                return q.executeStatement(false, false);
        }
        finally {
            // This restores the thread's executor so later statements on this thread do not keep
            // using the migration executor.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * See {@link InsertTsGlobalAllFields} for details on what SQL statement will be generated.
     * @param name The unique name associated with this server.
     * @param hostname The host associated with this server.
     * @param ip The ip associated with this server.
     * @param port The port that this server is listening on
     * @param servletPort The servlet port of this server
     * @param lid The life id associated with this SS.
     * @param version the db schema version
     * @param ai the archive indicator
     * @param numberUsers current number of registered users
     * @param numberDevices the current number of devices for these users
     * @param START_UP_TIME when the ss was finished loading rebooting
     * @param HEART_BEAT the last time we told db we were ok
     * @param status the status informaion
     * @param buildLevel the build level of the SS server
     * @param site the site id
     * @param filter used to determine what exceptions we want to ignore
     * @return The number of rows affected (should be 1).
     * @exception com.pelrara.sync.db.PersistenceException if an error occurred
     * executing the statement.
     */
    public static int execute(String name, String hostname, String ip, int port, int servletPort, long lid,
        long version, int ai, long numberUsers, long numberDevices,  Timestamp START_UP_TIME,  Timestamp HEART_BEAT,
        long status, String buildLevel, int site, ISQLExceptionFilter filter)
    throws PersistenceException {
        InsertTsGlobalAllFields q;
        q = new InsertTsGlobalAllFields(name, hostname, ip, port, servletPort, lid, version, ai,
                            numberUsers, numberDevices, START_UP_TIME, HEART_BEAT,
                            status, buildLevel, site);
        // Exceptions the filter accepts are ignored, so the result may be less than 1.
        return q.executeStatement( filter, false, false );
    }

    public static int executeEnterpriseMigration(String name, String hostname, String ip, int port, int servletPort, long lid,
        long version, int ai, long numberUsers, long numberDevices,  Timestamp START_UP_TIME,  Timestamp HEART_BEAT,
        long status, String buildLevel, int site, ISQLExceptionFilter filter)
    throws PersistenceException {
            // The same thread-scoped executor swap as the unfiltered migration overload.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            try {
                InsertTsGlobalAllFields q =
                    new InsertTsGlobalAllFields(name, hostname, ip, port, servletPort, lid, version, ai,
                                        numberUsers, numberDevices, START_UP_TIME, HEART_BEAT,
                                        status, buildLevel, site);
                return q.executeStatement( filter, false, false);

            }
            finally {
                // The reset is guaranteed even if construction or execution throws.
                StatementExecuter.resetThreadDefaultStatementExecuter();
            }
    }

    public InsertTsGlobalAllFields(String name, String hostname, String ip, int port, int servletPort, long lid, long version, int ai,
                          long numberUsers, long numberDevices, Timestamp START_UP_TIME, Timestamp HEART_BEAT,
                          long status, String buildLevel, int site) {
        super();
        m_name = name;
        m_hostname = hostname;
        m_ip = ip;
        m_port = port;
        m_servletPort = servletPort;
        m_lid = lid;
        m_version = version;
        m_ai = ai;
        m_numberUsers = numberUsers;
        m_numberDevices = numberDevices;
        m_START_UP_TIME = START_UP_TIME;
        m_HEART_BEAT = HEART_BEAT;
        m_status = status;
        m_buildLevel = buildLevel;
        m_site = site;
    }

    /**
     * There is one placeholder per column here, so index n is the nth column in s_SQL. The
     * timestamps go to 11 and 12 and push STATUS to 13.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setString(1, m_name);
        statement.setString(2, m_hostname);
        statement.setString(3, m_ip);
        statement.setInt(4, m_port);
        statement.setInt(5, m_servletPort);
        statement.setLong(6, m_lid);
        statement.setLong(7, m_version);
        statement.setInt(8, m_ai);
        statement.setLong(9, m_numberUsers);
        statement.setLong(10, m_numberDevices);
        // A null Timestamp is passed straight to the driver.
        statement.setTimestamp(11, m_START_UP_TIME);
        statement.setTimestamp(12, m_HEART_BEAT);
        statement.setLong(13, m_status);
        statement.setString(14, m_buildLevel);
        statement.setInt(15, m_site);

    }
}
