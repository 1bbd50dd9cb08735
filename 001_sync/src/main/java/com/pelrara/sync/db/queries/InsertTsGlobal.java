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
 * <pre>
 * This class represents the following SQL statement:
 *
 * Template:
 * INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)
 *              values(?,?,?,?,?,?,?,?,?,?,@sysdate,@sysdate,?,?,?)
 *
 * DB2:
 * INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)
 *              values(?,?,?,?,?,?,?,?,?,?,current timestamp ,current timestamp ,?,?,?)
 *
 * Sql Server:
 * INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)
 *              values(?,?,?,?,?,?,?,?,?,?,current_timestamp ,current_timestamp ,?,?,?)
 *
 * Cloudscape:
 * INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)
 *              values(?,?,?,?,?,?,?,?,?,?,current timestamp ,current timestamp ,?,?,?)
 *
 * MySQL:
 * INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)
 *              values(?,?,?,?,?,?,?,?,?,?,current_timestamp ,current_timestamp ,?,?,?)
 * </pre>
 */
public final class InsertTsGlobal extends AbstractUpdateStatement {

    /**
     * The DB2 and Cloudscape strings are identical and write "current timestamp" with a space.
     * Keep the columns and placeholders in step with setParameters and with the other dialect
     * strings.
     */
    private static final String s_SQLDB2 =
        "INSERT INTO ts_global (DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES," +
        "START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)" +
        "VALUES(?,?,?,?,?,?,?,?,?,?,current timestamp ,current timestamp ,?,?,?)";
    /**
     * SQL Server and MySQL spell the clock function "current_timestamp" with an underscore.
     * Otherwise this text matches the DB2 string character for character.
     */
    private static final String s_SQLServer =
        "INSERT INTO ts_global (DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES," +
        "START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)" +
        "VALUES(?,?,?,?,?,?,?,?,?,?,current_timestamp ,current_timestamp ,?,?,?)";
    private static final String s_SQLCloudscape =
        "INSERT INTO ts_global (DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES," +
        "START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)" +
        "VALUES(?,?,?,?,?,?,?,?,?,?,current timestamp ,current timestamp ,?,?,?)";
    /**
     * There are fifteen columns but only thirteen placeholders, because START_UP_TIME and
     * HEART_BEAT are filled by the database clock rather than bound.
     */
    private static final String s_MySQL =
        "INSERT INTO ts_global (DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES," +
        "START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)" +
        "VALUES(?,?,?,?,?,?,?,?,?,?,current_timestamp ,current_timestamp ,?,?,?)";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "insert into @tab(ts_global)" +
      "(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)" +
      "values(?,?,?,?,?,?,?,?,?,?,@sysdate,@sysdate,?,?,?)");

    /**
     * The fields hold the bind values in setParameters order. They are final, so one instance
     * always inserts the same row.
     */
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
    private final long m_status;
    private final String m_buildLevel;
    private final int m_site;

    /**
     * SQL Server is tested first, then MySQL, then Cloudscape. Any other database falls through to
     * the DB2 text, so a new dialect needs its own branch here before the final default.
     */
    public String getSqlString() {
        return isSQLServer() ? s_SQLServer : (isMySQL() ? s_MySQL :
           ( isCloudscape() ? s_SQLCloudscape : s_SQLDB2));

    }

    /**
     * See {@link InsertTsGlobal} for details on what SQL statement will be generated.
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
     * @param status the status informaion
     * @param buildLevel the build level of the SS server
     * @param site the site id
     * @return The number of rows affected (should be 1).
     * @exception com.pelrara.sync.db.PersistenceException if an error occurred
     * executing the statement.
     */
    public static int execute(String name, String hostname, String ip, int port, int servletPort, long lid,
        long version, int ai, long numberUsers, long numberDevices, long status, String buildLevel, int site)
    throws PersistenceException {
        // A fresh statement object is built per call, so concurrent callers never share bind
        // state.
        InsertTsGlobal q;
        q = new InsertTsGlobal(name, hostname, ip, port, servletPort, lid, version, ai, numberUsers, numberDevices, status, buildLevel, site);
        // Both flags are passed as false on every path in these classes. Their meaning lives in
        // AbstractUpdateStatement.
        return q.executeStatement(false, false);
    }

    /**
     * See {@link InsertTsGlobal} for details on what SQL statement will be generated.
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
     * @param status the status informaion
     * @param buildLevel the build level of the SS server
     * @param site the site id
     * @return The number of rows affected (should be 1).
     * @exception com.pelrara.sync.db.PersistenceException if an error occurred
     * executing the statement.
     */
    public static int executeEnterpriseMigration(String name, String hostname, String ip, int port, int servletPort, long lid,
        long version, int ai, long numberUsers, long numberDevices, long status, String buildLevel, int site)
    throws PersistenceException {
            // This installs a per-thread executor before the statement is built. Any statement
            // this thread runs until the reset below goes through the migration executor.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            // Construction and execution both sit inside the try, so the thread default is
            // restored even when the insert throws.
            try {
            InsertTsGlobal q =
                new InsertTsGlobal(name, hostname, ip, port, servletPort, lid, version, ai, numberUsers, numberDevices, status, buildLevel, site);
            return q.executeStatement(false, false);
        }
        finally {
            // Without this reset, the migration executor would stay on a pooled thread and
            // redirect later, unrelated statements.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * See {@link InsertTsGlobal} for details on what SQL statement will be generated.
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
     * @param status the status informaion
     * @param buildLevel the build level of the SS server
     * @param site the site id
     * @param filter used to determine what exceptions we want to ignore
     * @return The number of rows affected (should be 1).
     * @exception com.pelrara.sync.db.PersistenceException if an error occurred
     * executing the statement.
     */
    public static int execute(String name, String hostname, String ip, int port, int servletPort, long lid,
        long version, int ai, long numberUsers, long numberDevices, long status, String buildLevel, int site,
        ISQLExceptionFilter filter)
    throws PersistenceException {
        InsertTsGlobal q;
        q = new InsertTsGlobal(name, hostname, ip, port, servletPort, lid, version, ai, numberUsers, numberDevices, status, buildLevel, site);
        // The filter decides which SQLExceptions are swallowed. When one is ignored, the returned
        // count may not be 1.
        return q.executeStatement( filter, false, false);
    }

    /**
     * See {@link InsertTsGlobal} for details on what SQL statement will be generated.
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
     * @param status the status informaion
     * @param buildLevel the build level of the SS server
     * @param site the site id
     * @param filter used to determine what exceptions we want to ignore
     * @return The number of rows affected (should be 1).
     * @exception com.pelrara.sync.db.PersistenceException if an error occurred
     * executing the statement.
     */
    public static int executeEnterpriseMigration(String name, String hostname, String ip, int port, int servletPort, long lid,
        long version, int ai, long numberUsers, long numberDevices, long status, String buildLevel, int site,
        ISQLExceptionFilter filter)
    throws PersistenceException {
            // The same thread-scoped swap as the unfiltered migration overload. It must stay
            // paired with the reset in finally.
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            try {
            InsertTsGlobal q =
                new InsertTsGlobal(name, hostname, ip, port, servletPort, lid, version, ai, numberUsers, numberDevices, status, buildLevel, site);
            return q.executeStatement( filter, false, false);

        }
        finally {
            // The reset runs whether the filter ignores the error or the error propagates.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public InsertTsGlobal(String name, String hostname, String ip, int port, int servletPort, long lid, long version, int ai,
        long numberUsers, long numberDevices, long status, String buildLevel, int site)
    {
        // The constructor does no validation. Null strings go straight to setString, and the
        // driver decides how to handle them.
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
        m_status = status;
        m_buildLevel = buildLevel;
        m_site = site;
    }

    /**
     * The indexes count placeholders, not columns. Index 11 is STATUS because the two timestamp
     * columns take no placeholder. For example, DOMNAME=1 through NUM_DEVICES=10, then STATUS=11,
     * BUILD_LEVEL=12 and SITE=13.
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
        statement.setLong(11, m_status);
        statement.setString(12, m_buildLevel);
        statement.setInt(13, m_site);
    }
}
