/*
 * Copies the type field ID from ts_gud_timestamp into every ts_record_mapping row, pairing rows by
 * account ID and gud record ID, and returns executeStatement's int result. The statement has no
 * parameters, so the static helpers just create an instance and run it with both flags false,
 * optionally with an ISQLExceptionFilter. The EnterpriseMigration variants set a migration
 * statement executer as the thread default only for the run.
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

public final class SetTypeInRecordMapFromGudTs
  extends AbstractUpdateStatement
{
    //  @dynamic-sql
  private static final String s_SQL = "UPDATE ts_record_mapping "+
                " M SET M.TS_TYPE_FIELD_ID=(SELECT TS_TYPE_FIELD_ID FROM ts_gud_timestamp"+
                " WHERE TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID)";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping;m)set m.ts_type_field_id=(select ts_type_field_id from @tab(ts_gud_timestamp)where ts_account_id=m.ts_account_id and ts_gud_record_id=m.ts_gud_record_id)");

  /**
   * There is no WHERE clause, so every mapping row is rewritten. Rows without a matching
   * ts_gud_timestamp row get NULL as their type field ID.
   */
  public String getSqlString()
  {
    return "UPDATE ts_record_mapping "+
                " M SET M.TS_TYPE_FIELD_ID=(SELECT TS_TYPE_FIELD_ID FROM ts_gud_timestamp"+
                " WHERE TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID)";
  }

  public static int execute()
    throws PersistenceException
  {
    SetTypeInRecordMapFromGudTs q = new SetTypeInRecordMapFromGudTs();
    return q.executeStatement(false,false);
  }

  public static int executeEnterpriseMigration()
    throws PersistenceException
  {
    // The finally reset restores the thread's default executer even when the update fails.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SetTypeInRecordMapFromGudTs q = new SetTypeInRecordMapFromGudTs();
    int ret;
    try
    {
      ret = q.executeStatement(false,false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(ISQLExceptionFilter filter)
    throws PersistenceException
  {
    SetTypeInRecordMapFromGudTs q = new SetTypeInRecordMapFromGudTs();
    return q.executeStatement(filter,false,false);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SetTypeInRecordMapFromGudTs q = new SetTypeInRecordMapFromGudTs();
    int ret;
    try
    {
      ret = q.executeStatement(filter,false,false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }


  public SetTypeInRecordMapFromGudTs()
  {
  }

  /**
   * Empty because the SQL has no placeholders to bind.
   */
  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
  }

}
