/*
 * Reads, for one account, one type field and one device, the timestamp rows whose TS_CACHE3 is at
 * or below a bound and that have a device-side record mapping. It joins ts_gud_timestamp with
 * ts_record_mapping on account and record id. The executor runs getSqlString, binds the four
 * stored values through setParameters, and builds each row with buildResultRowObject. Static
 * helpers create a query, execute it, and return the first row, a list or an array. The
 * enterprise-migration variants run the same query under a thread-scoped executor that they
 * restore afterwards.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance is one parameterised query; the four filter values are fixed at construction and
 * the results are held by the base class once executeStatement has run.
 */
final public class GudSelectSoftDeletesForType
    extends AbstractListSelectStatement<GudSelectSoftDeletesForType.ResultRow> {
  // ResultRow and constructors near end of file

  private static final String s_SQLDB2 = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp " //$NON-NLS-1$
          + " T " + ",ts_record_mapping " 
          + " M WHERE(T.TS_ACCOUNT_ID=?)AND(T.TS_TYPE_FIELD_ID=?)AND(T.TS_CACHE3<=?)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NOT NULL)"; //$NON-NLS-1$
  private static final String s_SQLServer = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp " //$NON-NLS-1$
          + " T " + ",ts_record_mapping " 
          + " M WHERE(T.TS_ACCOUNT_ID=?)AND(T.TS_TYPE_FIELD_ID=?)AND(T.TS_CACHE3<=?)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NOT NULL)"; //$NON-NLS-1$
  /**
   * Only this variant adds a Derby optimizer hint forcing index IDX_TS_GUD_TSTAMP_6; the hint is
   * an SQL line comment, so the trailing \r ends it and keeps ",ts_record_mapping" part of the
   * statement.
   */
  private static final String s_SQLCloudscape = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp " //$NON-NLS-1$
          + " T " + " --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_6 \r " + ",ts_record_mapping " 
          + " M WHERE(T.TS_ACCOUNT_ID=?)AND(T.TS_TYPE_FIELD_ID=?)AND(T.TS_CACHE3<=?)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NOT NULL)"; //$NON-NLS-1$
  private static final String s_MySQL = "SELECT T.TS_GUD_RECORD_ID,T.TS_ACCOUNT_ID,T.TS_TYPE_FIELD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,M.TS_REMEMBER,T.TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp " //$NON-NLS-1$
          + " T " + ",ts_record_mapping " 
          + " M WHERE(T.TS_ACCOUNT_ID=?)AND(T.TS_TYPE_FIELD_ID=?)AND(T.TS_CACHE3<=?)AND(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)AND(M.TS_DEVICE_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NOT NULL)"; //$NON-NLS-1$
  /**
   * The checks run in order SQL Server, MySQL, Cloudscape, and any other database falls through to
   * the DB2 text, which is identical to the SQL Server and MySQL strings.
   */
  public String getSqlString() {
    if(isSQLServer()) {
      return s_SQLServer;
    }
    if(isMySQL()) {
      return s_MySQL;
    }
    if(isCloudscape()) {
      return s_SQLCloudscape;
    }
    else {
      return s_SQLDB2;
    }
  }
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,t.ts_mod_time_in_gud,t.ts_mod_time_in_device,t.ts_logical_del,m.ts_device_record_id,m.ts_time_sync_in_device,m.ts_remember,t.ts_folder_gud_record_id from @tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_6),@tab(ts_record_mapping;m)where(t.ts_account_id=?)and(t.ts_type_field_id=?)and(t.ts_cache3<=?)and(m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id)and(m.ts_device_id=?)and(m.ts_device_record_id is not null)");
  /**
   * These four values fill the four placeholders in the order account, type field, cache bound,
   * device.
   */
  private final long m_tsAccountId;
  private final long m_tsTypeFieldId;
  private final long m_tsCache3;
  private final long m_tsDeviceId;

  /**
   * @param rs
   *                  Is a resultset with the cursor advanced to the right row
   */
  protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
    // The row is allocated before the null check, so a null result set yields null and the new row
    // is discarded.
    ResultRow rrow = new ResultRow();
    if(null == rs)
      return null;
    // Column indexes follow the select list exactly; by JDBC rules getLong and getInt return 0 for
    // SQL NULL, so a missing folder id reads as 0, while getString and getBytes return null.
    rrow.tsGudRecordId = rs.getLong(1);
    rrow.tsAccountId = rs.getLong(2);
    rrow.tsTypeFieldId = rs.getLong(3);
    rrow.tsModTimeInGud = rs.getLong(4);
    rrow.tsModTimeInDevice = rs.getLong(5);
    rrow.tsLogicalDel = rs.getInt(6);
    rrow.mDeviceRecordId = rs.getString(7);
    rrow.mTimeSyncInDevice = rs.getLong(8);
    rrow.mRemember = rs.getBytes(9);
    rrow.tsFolderGudRecordId = rs.getLong(10);
    return rrow;
  }

  /**
   * Executes immediately and returns the first matching row, or null when nothing matches.
   */
  public static GudSelectSoftDeletesForType.ResultRow getOneRow(long tsAccountId,
                                                                long tsTypeFieldId, long tsCache3,
                                                                long tsDeviceId) throws PersistenceException {
    GudSelectSoftDeletesForType q = new GudSelectSoftDeletesForType(tsAccountId, tsTypeFieldId,
                                                                    tsCache3, tsDeviceId);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.nextRow();
  }

  /**
   * Get a single row for enterprise migration tool.
   */
  public static GudSelectSoftDeletesForType.ResultRow getOneRowEnterpriseMigration(long tsAccountId,
                                                                                   long tsTypeFieldId,
                                                                                   long tsCache3,
                                                                                   long tsDeviceId) throws PersistenceException {
    // The thread default is switched before the query is built and executed, so this call goes
    // through the migration executor.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    GudSelectSoftDeletesForType q = new GudSelectSoftDeletesForType(tsAccountId, tsTypeFieldId,
                                                                    tsCache3, tsDeviceId);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    finally {
      // Resetting in finally restores the thread's executor even when execution throws; nextRow
      // afterwards only reads rows already fetched.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.nextRow();
  }

  /**
   * Delegates to getArrayList and copies the list into a correctly sized array; an empty result
   * gives a zero-length array.
   */
  public static GudSelectSoftDeletesForType.ResultRow[] getArray(long tsAccountId,
                                                                 long tsTypeFieldId,
                                                                 long tsCache3, long tsDeviceId)
      throws PersistenceException {
    List<ResultRow> v = getArrayList(tsAccountId, tsTypeFieldId, tsCache3, tsDeviceId);
    return v.toArray(new GudSelectSoftDeletesForType.ResultRow[v.size()]);
  }

  public static List<ResultRow> getArrayList(long tsAccountId, long tsTypeFieldId, long tsCache3,
                                                    long tsDeviceId) throws PersistenceException {
    GudSelectSoftDeletesForType q = new GudSelectSoftDeletesForType(tsAccountId, tsTypeFieldId,
                                                                    tsCache3, tsDeviceId);
    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    return q.getResults();
  }

  /**
   * Runs the query on this instance with the configured auto-commit setting, after which nextRow
   * or getResults can read the rows.
   */
  public void execute() throws PersistenceException {
    executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  }

  /**
   * Get all rows for enterprise migration tool.
   */
  public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountId,
                                                                       long tsTypeFieldId,
                                                                       long tsCache3, long tsDeviceId)
      throws PersistenceException {
    // Same executor swap and restore as getOneRowEnterpriseMigration, but returns every row.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    GudSelectSoftDeletesForType q = new GudSelectSoftDeletesForType(tsAccountId, tsTypeFieldId,
                                                                    tsCache3, tsDeviceId);
    try {
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return q.getResults();
  }

  public GudSelectSoftDeletesForType(long tsAccountId, long tsTypeFieldId, long tsCache3,
                                     long tsDeviceId) {
    m_tsAccountId = tsAccountId;
    m_tsTypeFieldId = tsTypeFieldId;
    m_tsCache3 = tsCache3;
    m_tsDeviceId = tsDeviceId;
  }

  /**
   * Indexes 1 to 4 must match the placeholder order in every SQL variant: account, type field,
   * TS_CACHE3 upper bound, device.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException {
    statement.setLong(1, m_tsAccountId);
    statement.setLong(2, m_tsTypeFieldId);
    statement.setLong(3, m_tsCache3);
    statement.setLong(4, m_tsDeviceId);
  }
  /**
   * Per-instance cursor over the results, created on the first nextRow call.
   */
  private Iterator<ResultRow> s_it = null;

  /**
   * Successive calls walk the result list one row at a time and return null once it is exhausted.
   * For example, with two rows the calls return the first row, then the second, then null. The
   * query must have been executed before the first call, since the iterator is taken from
   * getResults then.
   */
  public ResultRow nextRow() {
    if(s_it == null)
      s_it = getResults().iterator();
    if(!s_it.hasNext())
      return null;
    else return s_it.next();
  }
  /**
   * Adds no members; all row fields are inherited from GudSelect.ResultRow.
   */
  public static final class ResultRow extends GudSelect.ResultRow {}
}
