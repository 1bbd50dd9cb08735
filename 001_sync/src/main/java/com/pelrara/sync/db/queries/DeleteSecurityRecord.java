/*
 * Deletes the sec_records rows that match both a USER_ID and a DEVICE_ID. Each static helper
 * builds a single-use instance and runs the inherited executeStatement with both flags false,
 * passing any ISQLExceptionFilter along. The executeEnterpriseMigration helpers wrap that call by
 * setting an EnterpriseMigrationStatementExecutor as the thread default and resetting it in
 * finally. setParameters supplies the two stored keys in placeholder order.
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

public final class DeleteSecurityRecord extends AbstractUpdateStatement {

  private static final String s_SQL;

  private static final String tableName;

  static {
    s_SQL = "DELETE FROM sec_records WHERE USER_ID=? AND DEVICE_ID=?";
    String s_sql_lower = "DELETE FROM @tab(SEC_RECORDS)where USER_ID=? and DEVICE_ID=?";
    // The derived tableName comes from a copy that names the table in upper case inside the
    // @tab(...) marker. The statement actually run is s_SQL.
    tableName = SqlCalendarUtils.getTableNameFromSQL(s_sql_lower);
  }

  public String getSqlString() {
    return s_SQL;
  }

  public static int execute(String userId, String deviceId) throws PersistenceException {
    DeleteSecurityRecord q = null;
    q = new DeleteSecurityRecord(userId, deviceId);
    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(String userId, String deviceId)
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSecurityRecord q = null;
    q = new DeleteSecurityRecord(userId, deviceId);
    int ret = 0;
    try {
      ret = q.executeStatement(false, false);
    } finally {
      // The reset is done in finally, so a thrown PersistenceException cannot leave the migration
      // executer as the thread default.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(String userId, String deviceId, ISQLExceptionFilter filter)
      throws PersistenceException {
    DeleteSecurityRecord q = null;
    q = new DeleteSecurityRecord(userId, deviceId);
    return q.executeStatement(filter, false, false);
  }

  public static int executeEnterpriseMigration(String userId, String deviceId,
      ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSecurityRecord q = null;
    q = new DeleteSecurityRecord(userId, deviceId);
    int ret = 0;
    try {
      ret = q.executeStatement(filter, false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  /**
   * Both values are kept as given; nothing is trimmed or checked for null.
   */
  public DeleteSecurityRecord(String userId, String deviceId) {
    m_userId = userId;
    m_deviceId = deviceId;
  }

  protected void setParameters(PreparedStatement statement) throws SQLException {
    // Index 1 must be the user and index 2 the device to match s_SQL. For example, execute("u1",
    // "d9") deletes only the row pair USER_ID='u1', DEVICE_ID='d9', and leaves u1's other devices
    // in place.
    statement.setString(1, m_userId);
    statement.setString(2, m_deviceId);
  }

  private final String m_userId;

  private final String m_deviceId;
}
