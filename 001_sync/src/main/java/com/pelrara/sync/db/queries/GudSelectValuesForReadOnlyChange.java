/*
 * Looks up the joined mapping and timestamp values of one record and returns them as ResultRow
 * objects. The record is picked by account, device and device-side record id. getSqlString picks
 * one of four dialect strings, setParameters binds the three ids held by the instance, and
 * buildResultRowObject turns each result row into a ResultRow by column position. The static
 * helpers build an instance, run executeStatement and return the first row, an array or a list.
 * The EnterpriseMigration variants install a thread default statement executer for the run and
 * remove it afterwards, and nextRow hands out the results one per call.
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

public final class GudSelectValuesForReadOnlyChange extends AbstractListSelectStatement<GudSelectValuesForReadOnlyChange.ResultRow> {
   /**
    * The DB2, SQL Server and MySQL strings are identical: the join keeps only timestamp rows whose
    * account id and record id match the mapping row selected by the three placeholders.
    */
   private static final String s_SQLDB2 =
      "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,M.TS_CHANGE_MOVE FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_DEVICE_RECORD_ID=? AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID";

   private static final String s_SQLServer =
      "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,M.TS_CHANGE_MOVE FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_DEVICE_RECORD_ID=? AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID";

   // DERBY-PROPERTIES index=
   private static final String s_SQLCloudscape =
      "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,M.TS_CHANGE_MOVE FROM ts_record_mapping  M  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_2 \r ,ts_gud_timestamp  T  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_DEVICE_RECORD_ID=? AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID";

   private static final String s_MySQL =
      "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,T.TS_LOGICAL_DEL,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,T.TS_TYPE_FIELD_ID,M.TS_CHANGE_MOVE FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_DEVICE_RECORD_ID=? AND T.TS_ACCOUNT_ID=M.TS_ACCOUNT_ID AND T.TS_GUD_RECORD_ID=M.TS_GUD_RECORD_ID";

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "select t.ts_gud_record_id,t.ts_mod_time_in_gud,t.ts_mod_time_in_device,t.ts_logical_del," + "m.ts_time_sync_in_device,t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id," + "t.ts_type_field_id," + "m.ts_change_move from @tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_2),@tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_2)where m.ts_account_id=? and m.ts_device_id=? and m.ts_device_record_id=? and t.ts_account_id=m.ts_account_id and t.ts_gud_record_id=m.ts_gud_record_id");

   @Override
   public String getSqlString() {
      // The checks run in this order and the first true one wins; any database not matched, DB2
      // included, gets s_SQLDB2.
      if (isSQLServer()) {
         return s_SQLServer;
      }
      else if (isMySQL()) {
         return s_MySQL;
      }
      else if (isCloudscape()) {
         // Only this string carries DERBY-PROPERTIES index hints. Each hint ends in \r because a
         // -- comment runs to the end of the line and would otherwise swallow the rest of the
         // query.
         return s_SQLCloudscape;
      }
      else {
         return s_SQLDB2;
      }
   }

   /**
    * Created by the first nextRow call and then kept, so each later call continues from where the
    * previous one stopped instead of starting over.
    */
   private Iterator<ResultRow> s_it = null;
   private final long m_tsAccountId;
   private final long m_tsDeviceId;
   private final String m_tsDeviceRecordId;

   /**
    * Adds no members: every field that buildResultRowObject fills is declared in
    * GudSelect.ResultRow, and this subclass only gives the query its own row type.
    */
   public static final class ResultRow extends GudSelect.ResultRow {
   }

   @Override
   protected ResultRow buildResultRowObject(ResultSet rs) throws java.sql.SQLException
   {
      ResultRow rrow = new ResultRow();
      // A null ResultSet yields null, even though rrow has already been created.
      if (null == rs) {
         return null;
      }
      // Indexes follow the SELECT list order, so reordering the SELECT means renumbering here.
      // Columns 4 and 11 are read as int and the rest as long.
      rrow.tsGudRecordId = rs.getLong(1);
      rrow.tsModTimeInGud = rs.getLong(2);
      rrow.tsModTimeInDevice = rs.getLong(3);
      rrow.tsLogicalDel = rs.getInt(4);
      rrow.mTimeSyncInDevice = rs.getLong(5);
      rrow.tsCache1 = rs.getLong(6);
      rrow.tsCache2 = rs.getLong(7);
      rrow.tsCache3 = rs.getLong(8);
      rrow.tsFolderGudRecordId = rs.getLong(9);
      rrow.tsTypeFieldId = rs.getLong(10);
      rrow.mChangeMove = rs.getInt(11);
      return rrow;
   }

   /**
    * Returns the first matching row, or null when the query finds none, because nextRow returns
    * null once the iterator has no more rows.
    */
   public static ResultRow getOneRow(long tsAccountId, long tsDeviceId, String tsDeviceRecordId) throws PersistenceException {
      GudSelectValuesForReadOnlyChange q = new GudSelectValuesForReadOnlyChange(tsAccountId, tsDeviceId, tsDeviceRecordId);
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      return q.nextRow();
   }

   public static ResultRow getOneRowEnterpriseMigration(long tsAccountId, long tsDeviceId, String tsDeviceRecordId) throws PersistenceException {
      // Set before executeStatement and reset in finally, so the executer leaves the thread even
      // if execution throws; the row is read only after the reset.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      GudSelectValuesForReadOnlyChange q = new GudSelectValuesForReadOnlyChange(tsAccountId, tsDeviceId, tsDeviceRecordId);
      try {
         q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return q.nextRow();
   }

   public static ResultRow[] getArray(long tsAccountId, long tsDeviceId, String tsDeviceRecordId) throws PersistenceException {
      List<ResultRow> v = getArrayList(tsAccountId, tsDeviceId, tsDeviceRecordId);
      // Sizing the array to the list lets toArray fill it directly; an empty list gives a
      // zero-length array.
      return v.toArray(new ResultRow[v.size()]);
   }

   public static List<ResultRow> getArrayList(long tsAccountId, long tsDeviceId, String tsDeviceRecordId) throws PersistenceException {
      GudSelectValuesForReadOnlyChange q = new GudSelectValuesForReadOnlyChange(tsAccountId, tsDeviceId, tsDeviceRecordId);
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      return q.getResults();
   }

   /**
    * Instance form of the static helpers, for a caller that builds the query itself and then reads
    * rows through nextRow.
    */
   public void execute() throws PersistenceException {
      executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
   }
   
   public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountId, long tsDeviceId, String tsDeviceRecordId) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      GudSelectValuesForReadOnlyChange q = new GudSelectValuesForReadOnlyChange(tsAccountId, tsDeviceId, tsDeviceRecordId);
      try {
         q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      }
      finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
      return q.getResults();
   }

   public GudSelectValuesForReadOnlyChange(long tsAccountId, long tsDeviceId, String tsDeviceRecordId) {
      m_tsAccountId = tsAccountId;
      m_tsDeviceId = tsDeviceId;
      m_tsDeviceRecordId = tsDeviceRecordId;
   }

   @Override
   protected void setParameters(PreparedStatement statement) throws java.sql.SQLException {
      // Binding order must match the placeholders, which appear in the same order in all four
      // strings: account id, device id, then the device record id as a string.
      statement.setLong(1, m_tsAccountId);
      statement.setLong(2, m_tsDeviceId);
      statement.setString(3, m_tsDeviceRecordId);
   }

   public ResultRow nextRow() {
      if (null == s_it) s_it = getResults().iterator();
      if (!s_it.hasNext()) return null;
      return  s_it.next();
   }
}
