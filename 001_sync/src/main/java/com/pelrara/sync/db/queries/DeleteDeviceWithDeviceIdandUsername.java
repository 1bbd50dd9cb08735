/*
 * Deletes the device row that matches both a device id and a username, both bound as strings.
 * setParameters binds them in placeholder order. The static methods build one instance per call
 * and pass it to executeStatement, optionally with an ISQLExceptionFilter and optionally with an
 * EnterpriseMigrationStatementExecutor set as the thread default for that call.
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
 * Sql:
 * DELETE FROM @tab(DEVICE)
 * WHERE  deviceid = ? AND username = ?
 */
public final class DeleteDeviceWithDeviceIdandUsername extends AbstractUpdateStatement{

    /**
     * Both conditions must hold, so a row with a matching device id but a different username is
     * left in place.
     */
    private static final String s_SQL = "DELETE FROM device " +
                                           "WHERE DEVICEID=? AND USERNAME=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(DEVICE)"+
                                                            "where deviceid=? AND username=?");
    
    @Override
    public String getSqlString() {
        return s_SQL;
    }
    
    private final String m_deviceId;
    private final String m_username;
    
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // DEVICEID is bound with setString, so the id goes in as text. Index 1 is DEVICEID and
        // index 2 is USERNAME, matching s_SQL.
        statement.setString(1, m_deviceId);
        statement.setString(2, m_username);
    }
    
    public DeleteDeviceWithDeviceIdandUsername( String deviceId, String username ) {
    	m_deviceId = deviceId;
        m_username = username;
    }
    
    public static int execute(String deviceId, String username) throws PersistenceException{
        DeleteDeviceWithDeviceIdandUsername q = new DeleteDeviceWithDeviceIdandUsername(deviceId, username);
        // The second executeStatement flag is true here, while the bind and cal_instance_map
        // deletes pass false. Every overload in this class uses false, true.
        return q.executeStatement(false, true);
    }
    
    public static int executeEnterpriseMigration(String deviceId, String username) throws PersistenceException{
        // Set before the statement runs and reset in finally, so the thread default is cleared
        // even if executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteDeviceWithDeviceIdandUsername q = new DeleteDeviceWithDeviceIdandUsername(deviceId, username);
        try {
            return q.executeStatement(false, true);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int execute(String deviceId, String username, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteDeviceWithDeviceIdandUsername q = new DeleteDeviceWithDeviceIdandUsername(deviceId, username);
        return q.executeStatement(filter,false, true);
    }
    
    public static int executeEnterpriseMigration(String deviceId, String username, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteDeviceWithDeviceIdandUsername q = new DeleteDeviceWithDeviceIdandUsername(deviceId, username);
        try {
            return q.executeStatement(filter,false, true);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
}
