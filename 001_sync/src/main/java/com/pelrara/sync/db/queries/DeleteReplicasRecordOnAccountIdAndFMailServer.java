/*
 * Deletes the rows of the replicas table that match one account id and one FMAILSERVER value. Each
 * static helper builds a single-use instance and calls the inherited executeStatement with both
 * flags false; any ISQLExceptionFilter given is passed through. The constructor stores the two
 * keys, and setParameters binds them when the statement runs. The executeEnterpriseMigration
 * helpers first set an EnterpriseMigrationStatementExecutor as the thread default executer and
 * reset it afterwards.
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

public final class DeleteReplicasRecordOnAccountIdAndFMailServer extends AbstractUpdateStatement {

  private static final String s_SQL;

  private static final String tableName;
  static {
    s_SQL = "DELETE FROM replicas WHERE ACCOUNT_ID=? AND FMAILSERVER=?";
    String s_sql_lower = "delete from @tab(replicas)where account_id=? and fmailserver=?";
    // tableName is computed once, at class load, from a lower-case copy of the same delete that
    // wraps the table in the @tab(...) marker. getSqlString returns s_SQL, not that copy.
    tableName = SqlCalendarUtils.getTableNameFromSQL(s_sql_lower);
  }

  public String getSqlString() {
    return s_SQL;
  }

  public static int execute(long accountId, String FMAILSERVER)
      throws PersistenceException {
    DeleteReplicasRecordOnAccountIdAndFMailServer q = null;
    q = new DeleteReplicasRecordOnAccountIdAndFMailServer(accountId, FMAILSERVER);
    // The int from executeStatement is returned unchanged; the same is true of every helper below.
    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(long accountId, String FMAILSERVER)
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteReplicasRecordOnAccountIdAndFMailServer q = null;
    q = new DeleteReplicasRecordOnAccountIdAndFMailServer(accountId, FMAILSERVER);
    int ret = 0;
    try {
      ret = q.executeStatement(false, false);
    } finally {
      // The reset is in finally, so a PersistenceException from executeStatement does not leave
      // the migration executer as this thread's default for later statements.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(long accountId, String FMAILSERVER, ISQLExceptionFilter filter)
      throws PersistenceException {
    DeleteReplicasRecordOnAccountIdAndFMailServer q = null;
    q = new DeleteReplicasRecordOnAccountIdAndFMailServer(accountId, FMAILSERVER);
    return q.executeStatement(filter, false, false);
  }

  public static int executeEnterpriseMigration(long accountId, String FMAILSERVER, ISQLExceptionFilter filter)
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteReplicasRecordOnAccountIdAndFMailServer q = null;
    q = new DeleteReplicasRecordOnAccountIdAndFMailServer(accountId, FMAILSERVER);
    int ret = 0;
    try {
      ret = q.executeStatement(filter, false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  /**
   * Both keys are required, so each instance deletes only within a single account.
   */
  public DeleteReplicasRecordOnAccountIdAndFMailServer(long accountId, String FMAILSERVER) {
    m_accountId = accountId;
    m_fMailServer = FMAILSERVER;
  }

  protected void setParameters(PreparedStatement statement) throws SQLException {
    // The binding order must match the placeholders in s_SQL. For example, execute(42, "mx1")
    // binds 1 to 42 and 2 to "mx1", which deletes only rows with ACCOUNT_ID=42 and
    // FMAILSERVER='mx1'.
    statement.setLong(1, m_accountId);
    statement.setString(2, m_fMailServer);
  }

  private final long m_accountId;

  private final String m_fMailServer;
}
