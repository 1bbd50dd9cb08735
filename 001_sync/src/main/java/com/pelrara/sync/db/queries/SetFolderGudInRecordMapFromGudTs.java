/*
 * Copies the folder gud record ID from ts_gud_timestamp into the ts_record_mapping rows that have
 * one type field ID and a TS_TIME_SYNC_IN_DEVICE of 0, and returns executeStatement's int result.
 * A correlated subquery pairs mapping rows with timestamp rows by account ID and gud record ID.
 * Static helpers bind the type field ID and run with both flags false, optionally with an
 * ISQLExceptionFilter. The EnterpriseMigration variants set a migration statement executer as the
 * thread default only around the run.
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

public final class SetFolderGudInRecordMapFromGudTs
  extends AbstractUpdateStatement
{
  //  Note:  In the absence of a unique index, if there are more than one record mappings for a record
  //  within a folder, then there may also be more than one gud timestamp record for the record;  Only
  //  one folder gud can be returned so its possible this query will set the wrong folder gud.
  //  @dynamic-sql
  private static final String s_SQL = "UPDATE ts_record_mapping "+
                " M SET M.TS_FOLDER_GUD_RECORD_ID=(SELECT TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp"+
                " WHERE TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID)"+
                "WHERE M.TS_TYPE_FIELD_ID=? AND M.TS_TIME_SYNC_IN_DEVICE=0";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping;m)set m.ts_folder_gud_record_id=(select ts_folder_gud_record_id from @tab(ts_gud_timestamp)where ts_account_id=m.ts_account_id and ts_gud_record_id=m.ts_gud_record_id)where m.ts_type_field_id=? and M.TS_TIME_SYNC_IN_DEVICE=0");

  /**
   * Mapping rows with no matching ts_gud_timestamp row get NULL, because the scalar subquery
   * yields no value. Rows with a nonzero TS_TIME_SYNC_IN_DEVICE or another type field ID are left
   * untouched.
   */
  public String getSqlString()
  {
    return "UPDATE ts_record_mapping "+
                " M SET M.TS_FOLDER_GUD_RECORD_ID=(SELECT TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp"+
                " WHERE TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID)"+
                "WHERE M.TS_TYPE_FIELD_ID=? AND M.TS_TIME_SYNC_IN_DEVICE=0";
  }

  /**
   * Example: with tsTypeFieldId 5, only mapping rows of type 5 whose TS_TIME_SYNC_IN_DEVICE is 0
   * are rewritten.
   */
  public static int execute(long tsTypeFieldId)
    throws PersistenceException
  {
    SetFolderGudInRecordMapFromGudTs q = new SetFolderGudInRecordMapFromGudTs(tsTypeFieldId);
    return q.executeStatement(false,false);
  }

  public static int executeEnterpriseMigration(long tsTypeFieldId)
    throws PersistenceException
  {
    // Reset in finally, so the migration executer does not stay the thread default after this
    // call, even if the update throws.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SetFolderGudInRecordMapFromGudTs q = new SetFolderGudInRecordMapFromGudTs(tsTypeFieldId);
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

  public static int execute(long tsTypeFieldId,ISQLExceptionFilter filter)
    throws PersistenceException
  {
    SetFolderGudInRecordMapFromGudTs q = new SetFolderGudInRecordMapFromGudTs(tsTypeFieldId);
    return q.executeStatement(filter,false,false);
  }

  public static int executeEnterpriseMigration(long tsTypeFieldId,ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SetFolderGudInRecordMapFromGudTs q = new SetFolderGudInRecordMapFromGudTs(tsTypeFieldId);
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

  private final long m_tsTypeFieldId;

  public SetFolderGudInRecordMapFromGudTs(long tsTypeFieldId)
  {
    m_tsTypeFieldId = tsTypeFieldId;
  }

  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    // The single placeholder is the type field ID in the outer WHERE clause.
    statement.setLong(1,m_tsTypeFieldId);
  }

}
