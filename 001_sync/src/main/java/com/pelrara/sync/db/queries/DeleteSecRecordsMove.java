/*
 * Deletes all rows of sec_records for one USER_ID, whatever their other columns hold. Each static
 * helper builds a single-use instance and runs the inherited executeStatement with both flags
 * false. The helpers come in three pairs, each with and without an ISQLExceptionFilter. The plain
 * pair uses the thread's current executer. The executeMoveManager pair first sets the executer
 * returned by MoveManagerStatementExecuter.getExecuter(), and the executeEnterpriseMigration pair
 * first sets a new EnterpriseMigrationStatementExecutor. Each pair that sets an executer resets
 * the thread default in finally, so the change covers only that one statement.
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

public final class DeleteSecRecordsMove extends AbstractUpdateStatement {

  private static final String s_SQL;

  static {
    // Only USER_ID is constrained. If user "u1" has three rows, execute("u1") removes all three,
    // where DeleteSecurityRecord would remove only the row for one DEVICE_ID.
    s_SQL = "DELETE FROM sec_records WHERE USER_ID=?";
  }
  protected String getSqlString() {
    return s_SQL;
  }

  public static int execute(String userId) throws PersistenceException {
    DeleteSecRecordsMove q = null;
    q = new DeleteSecRecordsMove(userId);
    return q.executeStatement(false, false);
  }

  public static int execute(String userId, ISQLExceptionFilter filter) throws PersistenceException {
    DeleteSecRecordsMove q = null;
    q = new DeleteSecRecordsMove(userId);
    return q.executeStatement(filter, false, false);
  }

  public static int executeMoveManager(String userId) throws PersistenceException {
    // This takes its executer from MoveManagerStatementExecuter.getExecuter() rather than
    // constructing one, as the migration helpers do.
    StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
    DeleteSecRecordsMove q = null;
    q = new DeleteSecRecordsMove(userId);
    int ret = 0;
    try {
      ret = q.executeStatement(false, false);
    } finally {
      // The reset runs even when executeStatement throws, so the move-manager executer never
      // outlives this call on the thread.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int executeMoveManager(String userId, ISQLExceptionFilter filter)
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
    DeleteSecRecordsMove q = null;
    q = new DeleteSecRecordsMove(userId);
    int ret = 0;
    try {
      ret = q.executeStatement(filter, false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int executeEnterpriseMigration(String userId) throws PersistenceException {
    // Each call constructs a fresh EnterpriseMigrationStatementExecutor before the thread default
    // is set.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSecRecordsMove q = null;
    q = new DeleteSecRecordsMove(userId);
    int ret = 0;
    try {
      ret = q.executeStatement(false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int executeEnterpriseMigration(String userId, ISQLExceptionFilter filter)
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSecRecordsMove q = null;
    q = new DeleteSecRecordsMove(userId);
    int ret = 0;
    try {
      ret = q.executeStatement(filter, false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public DeleteSecRecordsMove(String userId) {
    m_userId = userId;
  }

  protected void setParameters(PreparedStatement statement) throws SQLException {
    // A null userId is still passed to setString. If the driver binds it as SQL NULL, USER_ID=NULL
    // matches no row and nothing is deleted.
    statement.setString(1, m_userId);
  }

  private final String m_userId;
}
