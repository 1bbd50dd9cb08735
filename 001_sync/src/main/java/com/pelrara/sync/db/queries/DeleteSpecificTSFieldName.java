/*
 * Deletes ts_field_name rows only when both the TS_FIELD_NAME_ID and the TS_FIELD_NAME match. Each
 * static helper builds a single-use instance and runs the inherited executeStatement with both
 * flags false, with or without an ISQLExceptionFilter. The executeEnterpriseMigration helpers set
 * an EnterpriseMigrationStatementExecutor as the thread default for that one call and reset it in
 * finally. setParameters binds the id and the name held by the instance.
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

public final class DeleteSpecificTSFieldName extends AbstractUpdateStatement {

  private static final String s_SQL;

  private static final String tableName;
  static {
    s_SQL = "DELETE FROM ts_field_name WHERE TS_FIELD_NAME_ID=? AND TS_FIELD_NAME=?";
    String s_sql_lower = "delete from @tab(TS_FIELD_NAME)where TS_FIELD_NAME_ID=? and TS_FIELD_NAME=?";
    // tableName is computed once at class load from the @tab(...) copy of this delete.
    // getSqlString still returns s_SQL.
    tableName = SqlCalendarUtils.getTableNameFromSQL(s_sql_lower);
  }

  public String getSqlString() {
    return s_SQL;
  }

  public static int execute(long fieldNameId, String fieldName)
      throws PersistenceException {
    DeleteSpecificTSFieldName q = null;
    q = new DeleteSpecificTSFieldName(fieldNameId, fieldName);
    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(long fieldNameId, String fieldName)
      throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSpecificTSFieldName q = null;
    q = new DeleteSpecificTSFieldName(fieldNameId, fieldName);
    int ret = 0;
    try {
      ret = q.executeStatement(false, false);
    } finally {
      // The reset sits in finally so that an exception from the delete cannot leave the migration
      // executer installed on this thread.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(long fieldNameId, String fieldName, ISQLExceptionFilter filter)
      throws PersistenceException {
    DeleteSpecificTSFieldName q = null;
    q = new DeleteSpecificTSFieldName(fieldNameId, fieldName);
    return q.executeStatement(filter, false, false);
  }

  public static int executeEnterpriseMigration(long fieldNameId, String fieldName,
      ISQLExceptionFilter filter) throws PersistenceException {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    DeleteSpecificTSFieldName q = null;
    q = new DeleteSpecificTSFieldName(fieldNameId, fieldName);
    int ret = 0;
    try {
      ret = q.executeStatement(filter, false, false);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  /**
   * The id and the name are stored in the same order as their placeholders.
   */
  public DeleteSpecificTSFieldName(long FIELD_NAME_ID, String FIELD_NAME) {
    m_fieldNameId = FIELD_NAME_ID;
    m_fieldName = FIELD_NAME;
  }

  protected void setParameters(PreparedStatement statement) throws SQLException {
    statement.setLong(1, m_fieldNameId);
    // Both conditions must hold. execute(5, "subject") removes a row with id 5 only if its name is
    // "subject"; a row with id 5 and any other name stays, and that call returns whatever
    // executeStatement reports.
    statement.setString(2, m_fieldName);
  }

  private final long m_fieldNameId;

  private final String m_fieldName;
}
