/*
 * Deletes ts_sync_timestamp_folder rows that match one TS_ACCOUNT_ID and one TS_TYPE_FIELD_ID.
 * Each static helper builds a single-use instance and calls the inherited executeStatement with
 * both flags false, passing any ISQLExceptionFilter along. The executeEnterpriseMigration helpers
 * set an EnterpriseMigrationStatementExecutor as the thread default before running and reset it in
 * finally. The constructor stores the two longs, and setParameters binds them.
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

public final class DeleteSpecificTSSyncTimestampFolder extends AbstractUpdateStatement {

  private static final String s_SQL;

  private static final String tableName;
  static {
    s_SQL = "DELETE FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?";
    String s_sql_lower = "delete from @tab(TS_SYNC_TIMESTAMP_FOLDER)where TS_ACCOUNT_ID=? and TS_TYPE_FIELD_ID=?";
    // tableName is derived once, at class load, from a @tab(...) copy of the delete. The statement
    // actually executed is s_SQL.
    tableName = SqlCalendarUtils.getTableNameFromSQL(s_sql_lower);
  }

  public String getSqlString() {
    return s_SQL;
  }

  /**
   * The second argument, folderIdIn, is the value matched against TS_TYPE_FIELD_ID.
   */
  public static int execute(long accountId, long folderIdIn)
      throws PersistenceException {
    DeleteSpecificTSSyncTimestampFolder q = null;
    q = new DeleteSpecificTSSyncTimestampFolder(accountId, folderIdIn);
    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(long accountId, long folderIdIn)
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSpecificTSSyncTimestampFolder q = null;
    q = new DeleteSpecificTSSyncTimestampFolder(accountId, folderIdIn);
    int ret = 0;
    try {
      ret = q.executeStatement(false, false);
    } finally {
      // The finally block restores the thread default whether or not executeStatement throws.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(long accountId, long folderIdIn, ISQLExceptionFilter filter)
      throws PersistenceException {
    DeleteSpecificTSSyncTimestampFolder q = null;
    q = new DeleteSpecificTSSyncTimestampFolder(accountId, folderIdIn);
    return q.executeStatement(filter, false, false);
  }

  public static int executeEnterpriseMigration(long accountId, long folderIdIn,
      ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSpecificTSSyncTimestampFolder q = null;
    q = new DeleteSpecificTSSyncTimestampFolder(accountId, folderIdIn);
    int ret = 0;
    try {
      ret = q.executeStatement(filter, false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  /**
   * The argument order is account first, then folderIdIn, and the fields keep that order.
   */
  public DeleteSpecificTSSyncTimestampFolder(long accountId, long folderIdIn) {
    m_TS_ACCOUNT_ID = accountId;
    m_TS_TYPE_FIELD_ID = folderIdIn;
  }

  protected void setParameters(PreparedStatement statement) throws SQLException {
    statement.setLong(1, m_TS_ACCOUNT_ID);
    // The account id goes to placeholder 1 and folderIdIn to placeholder 2. For example,
    // execute(42, 3) deletes only rows with TS_ACCOUNT_ID=42 and TS_TYPE_FIELD_ID=3. Passing the
    // arguments swapped would target account 3 instead.
    statement.setLong(2, m_TS_TYPE_FIELD_ID);
  }

  private final long m_TS_ACCOUNT_ID;

  private final long m_TS_TYPE_FIELD_ID;
}
