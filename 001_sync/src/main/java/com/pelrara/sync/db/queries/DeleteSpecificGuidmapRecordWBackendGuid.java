/*
 * Deletes the guidmap rows that match a string BACKEND_GUID within one TS_ACCOUNT_ID. It is keyed
 * by the other guid column, where DeleteSpecificGuidmapRecord uses CAF_GUID. Each static helper
 * builds a single-use instance and calls the inherited executeStatement with both flags false,
 * optionally passing an ISQLExceptionFilter. The executeEnterpriseMigration helpers set an
 * EnterpriseMigrationStatementExecutor as the thread default before the call and reset it in
 * finally.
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

public final class DeleteSpecificGuidmapRecordWBackendGuid extends AbstractUpdateStatement {

  private static final String s_SQL;

  private static final String tableName;
  static {
    s_SQL = "DELETE FROM guidmap WHERE BACKEND_GUID=? AND TS_ACCOUNT_ID=?";
    String s_sql_lower = "delete from @tab(guidmap)where backend_guid=? and ts_account_id=?";
    // tableName is derived once, when the class loads, from a lower-case @tab(...) copy of this
    // delete. The SQL actually executed is s_SQL.
    tableName = SqlCalendarUtils.getTableNameFromSQL(s_sql_lower);
  }

  public String getSqlString() {
    return s_SQL;
  }

  public static int execute(String backend_guid, long accountId) throws PersistenceException {
    DeleteSpecificGuidmapRecordWBackendGuid q = null;
    q = new DeleteSpecificGuidmapRecordWBackendGuid(backend_guid, accountId);
    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(String backend_guid, long accountId)
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSpecificGuidmapRecordWBackendGuid q = null;
    q = new DeleteSpecificGuidmapRecordWBackendGuid(backend_guid, accountId);
    int ret = 0;
    try {
      ret = q.executeStatement(false, false);
    } finally {
      // Resetting in finally keeps a failed migration delete from leaving its executer as this
      // thread's default.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(String backend_guid, long accountId, ISQLExceptionFilter filter)
      throws PersistenceException {
    DeleteSpecificGuidmapRecordWBackendGuid q = null;
    q = new DeleteSpecificGuidmapRecordWBackendGuid(backend_guid, accountId);
    return q.executeStatement(filter, false, false);
  }

  public static int executeEnterpriseMigration(String backend_guid, long accountId,
      ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSpecificGuidmapRecordWBackendGuid q = null;
    q = new DeleteSpecificGuidmapRecordWBackendGuid(backend_guid, accountId);
    int ret = 0;
    try {
      ret = q.executeStatement(filter, false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  /**
   * backendGuidIn is stored as given. Unlike the account id, it can be null.
   */
  public DeleteSpecificGuidmapRecordWBackendGuid(String backendGuidIn, long accountId) {
    m_backend_guid = backendGuidIn;
    m_accountId = accountId;
  }

  protected void setParameters(PreparedStatement statement) throws SQLException {
    // The string key is bound first and the long second, matching s_SQL. For example,
    // execute("ab12", 42) deletes only rows where BACKEND_GUID='ab12' and TS_ACCOUNT_ID=42. With a
    // null guid bound as SQL NULL, the equality matches nothing.
    statement.setString(1, m_backend_guid);
    statement.setLong(2, m_accountId);
  }

  private final String m_backend_guid;

  private final long m_accountId;
}
