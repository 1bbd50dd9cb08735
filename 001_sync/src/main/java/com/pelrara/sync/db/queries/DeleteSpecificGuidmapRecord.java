/*
 * Deletes guidmap rows keyed by a numeric CAF_GUID within one TS_ACCOUNT_ID. Each static helper
 * builds a single-use instance and runs the inherited executeStatement with both flags false, with
 * or without an ISQLExceptionFilter. The executeEnterpriseMigration helpers set an
 * EnterpriseMigrationStatementExecutor as the thread default just for that call and reset it in
 * finally. setParameters binds the two longs held by the instance.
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

public final class DeleteSpecificGuidmapRecord extends AbstractUpdateStatement {

  private static final String s_SQL;

  private static final String tableName;
  static {
    s_SQL = "DELETE FROM guidmap WHERE CAF_GUID=? AND TS_ACCOUNT_ID=?";
    String s_sql_lower = "delete from @tab(guidmap)where caf_guid=? and ts_account_id=?";
    // tableName is worked out once at class load from the @tab(...) form of the same delete.
    // getSqlString returns s_SQL itself.
    tableName = SqlCalendarUtils.getTableNameFromSQL(s_sql_lower);
  }

  public String getSqlString() {
    return s_SQL;
  }

  public static int execute(long caf_guid, long accountId) throws PersistenceException {
    DeleteSpecificGuidmapRecord q = null;
    q = new DeleteSpecificGuidmapRecord(caf_guid, accountId);
    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(long caf_guid, long accountId)
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSpecificGuidmapRecord q = null;
    q = new DeleteSpecificGuidmapRecord(caf_guid, accountId);
    int ret = 0;
    try {
      ret = q.executeStatement(false, false);
    } finally {
      // The finally block restores the thread default even if the delete fails, so later
      // statements on this thread use the normal executer.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(long caf_guid, long accountId, ISQLExceptionFilter filter)
      throws PersistenceException {
    DeleteSpecificGuidmapRecord q = null;
    q = new DeleteSpecificGuidmapRecord(caf_guid, accountId);
    return q.executeStatement(filter, false, false);
  }

  public static int executeEnterpriseMigration(long caf_guid, long accountId,
      ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSpecificGuidmapRecord q = null;
    q = new DeleteSpecificGuidmapRecord(caf_guid, accountId);
    int ret = 0;
    try {
      ret = q.executeStatement(filter, false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  /**
   * The two arguments are stored in the order they are bound: the guid first, then the account.
   */
  public DeleteSpecificGuidmapRecord(long cafGuid, long accountId) {
    m_cafGuid = cafGuid;
    m_accountId = accountId;
  }

  protected void setParameters(PreparedStatement statement) throws SQLException {
    statement.setLong(1, m_cafGuid);
    // Both values are primitive longs, so neither key can be null. execute(7001, 42) deletes only
    // rows with CAF_GUID=7001 and TS_ACCOUNT_ID=42, and leaves the same guid under other accounts
    // untouched.
    statement.setLong(2, m_accountId);
  }

  private final long m_cafGuid;

  private final long m_accountId;
}
