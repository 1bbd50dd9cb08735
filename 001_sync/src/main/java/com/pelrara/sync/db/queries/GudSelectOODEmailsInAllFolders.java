/*
 * Fetches, for one device id and one type field id, mapping rows whose TS_TIME_SYNC_IN_DEVICE is
 * 0, each joined to its timestamp row on account id and record id, capped at a row limit.
 * getSqlString picks one of five dialect-specific SQL texts and writes the limit into the text as
 * a literal, while setParameters binds only the device and type ids. buildResultRowObject turns
 * each result row into a ResultRow. The static helpers build a query, execute it and return the
 * first row, a list or an array. The enterprise-migration variants swap the thread's default
 * statement executor in around execution. nextRow walks the fetched results one at a time, so a
 * statement must run before it is called.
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

public final class GudSelectOODEmailsInAllFolders extends AbstractListSelectStatement<GudSelectOODEmailsInAllFolders.ResultRow>
{
   /**
    * DB2 text: the two plain ? markers are JDBC parameters, but ?ROWLIMIT is not; it is replaced
    * as text before use, so a limit of 50 ends the query with "fetch first 50 rows only".
    */
   private static final String s_SQLDB2 = "SELECT "
   + "T.TS_GUD_RECORD_ID,"
   + "T.TS_ACCOUNT_ID,"
   + "T.TS_TYPE_FIELD_ID,"
   + "T.TS_FOLDER_FIELD_ID,"
   + "T.TS_MOD_TIME_IN_GUD,"
   + "T.TS_MOD_TIME_IN_DEVICE,"
   + "T.TS_LOGICAL_DEL,"
   + "T.TS_SHORT_VALUE,"
   + "M.TS_DEVICE_RECORD_ID,"
   + "M.TS_TIME_SYNC_IN_DEVICE,"
   + "M.TS_REMEMBER,"
   + "T.TS_CACHE1,"
   + "T.TS_CACHE2,"
   + "T.TS_CACHE3,"
   + "T.TS_FOLDER_GUD_RECORD_ID,"
   + "M.TS_CHANGE_READ,"
   + "M.TS_CHANGE_MOVE,"
   + "M.TS_CHANGE_DATA "       
   + "FROM ts_record_mapping  M "        
   + ",ts_gud_timestamp  T "
   + "WHERE"
   + "(M.TS_DEVICE_ID=?)AND"
   + "(M.TS_TYPE_FIELD_ID=?)AND"
   + "(M.TS_TIME_SYNC_IN_DEVICE=0)AND"
   + "(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)"
   + "ORDER BY TS_GUD_RECORD_ID DESC fetch first ?ROWLIMIT rows only";

   /**
    * SQL Server puts the limit at the front as TOP(n) instead of at the end, so this text carries
    * no trailing limit clause.
    */
   private static final String s_SQLServer = "SELECT "
	   + "TOP(?ROWLIMIT) "
   + "T.TS_GUD_RECORD_ID,"
   + "T.TS_ACCOUNT_ID,"
   + "T.TS_TYPE_FIELD_ID,"
   + "T.TS_FOLDER_FIELD_ID,"
   + "T.TS_MOD_TIME_IN_GUD,"
   + "T.TS_MOD_TIME_IN_DEVICE,"
   + "T.TS_LOGICAL_DEL,"
   + "T.TS_SHORT_VALUE,"
   + "M.TS_DEVICE_RECORD_ID,"
   + "M.TS_TIME_SYNC_IN_DEVICE,"
   + "M.TS_REMEMBER,"
   + "T.TS_CACHE1,"
   + "T.TS_CACHE2,"
   + "T.TS_CACHE3,"
   + "T.TS_FOLDER_GUD_RECORD_ID,"
   + "M.TS_CHANGE_READ,"
   + "M.TS_CHANGE_MOVE,"
   + "M.TS_CHANGE_DATA "       
   + "FROM ts_record_mapping  M "        
   + ",ts_gud_timestamp  T "        
   + "WHERE"
   + "(M.TS_DEVICE_ID=?)AND"
   + "(M.TS_TYPE_FIELD_ID=?)AND"
   + "(M.TS_TIME_SYNC_IN_DEVICE=0)AND"
   + "(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)"
   + "ORDER BY TS_GUD_RECORD_ID DESC ";
	
   /**
    * Derby text: each --DERBY-PROPERTIES hint is an SQL line comment, and the \r ends it so the
    * table name after it stays part of the query. The hints fix the join order and force the given
    * index on the mapping table. This variant has no ORDER BY.
    */
   private static final String s_SQLCloudscape = "SELECT "
   + "T.TS_GUD_RECORD_ID,"
   + "T.TS_ACCOUNT_ID,"
   + "T.TS_TYPE_FIELD_ID,"
   + "T.TS_FOLDER_FIELD_ID,"
   + "T.TS_MOD_TIME_IN_GUD,"
   + "T.TS_MOD_TIME_IN_DEVICE,"
   + "T.TS_LOGICAL_DEL,"
   + "T.TS_SHORT_VALUE,"
   + "M.TS_DEVICE_RECORD_ID,"
   + "M.TS_TIME_SYNC_IN_DEVICE,"
   + "M.TS_REMEMBER,"
   + "T.TS_CACHE1,"
   + "T.TS_CACHE2,"
   + "T.TS_CACHE3,"
   + "T.TS_FOLDER_GUD_RECORD_ID,"
   + "M.TS_CHANGE_READ,"
   + "M.TS_CHANGE_MOVE,"
   + "M.TS_CHANGE_DATA "       
   + "FROM "        
   + " --DERBY-PROPERTIES joinOrder=FIXED \r"
   + " ts_record_mapping  M "
   + " --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_8 \r"
   + " ,ts_gud_timestamp  T "
   + "WHERE"
   + "(M.TS_DEVICE_ID=?)AND"
   + "(M.TS_TYPE_FIELD_ID=?)AND"
   + "(M.TS_TIME_SYNC_IN_DEVICE=0)AND"
   + "(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)fetch first ?ROWLIMIT rows only";

   /**
    * MySQL text: the limit becomes a trailing "limit n" after the descending order on record id.
    */
   private static final String s_MySQL = "SELECT "
   + "T.TS_GUD_RECORD_ID,"
   + "T.TS_ACCOUNT_ID,"
   + "T.TS_TYPE_FIELD_ID,"
   + "T.TS_FOLDER_FIELD_ID,"
   + "T.TS_MOD_TIME_IN_GUD,"
   + "T.TS_MOD_TIME_IN_DEVICE,"
   + "T.TS_LOGICAL_DEL,"
   + "T.TS_SHORT_VALUE,"
   + "M.TS_DEVICE_RECORD_ID,"
   + "M.TS_TIME_SYNC_IN_DEVICE,"
   + "M.TS_REMEMBER,"
   + "T.TS_CACHE1,"
   + "T.TS_CACHE2,"
   + "T.TS_CACHE3,"
   + "T.TS_FOLDER_GUD_RECORD_ID,"
   + "M.TS_CHANGE_READ,"
   + "M.TS_CHANGE_MOVE,"
   + "M.TS_CHANGE_DATA "       
   + "FROM ts_record_mapping  M "        
   + ",ts_gud_timestamp  T "
   + "WHERE"
   + "(M.TS_DEVICE_ID=?)AND"
   + "(M.TS_TYPE_FIELD_ID=?)AND"
   + "(M.TS_TIME_SYNC_IN_DEVICE=0)AND"
   + "(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)"
   + "ORDER BY TS_GUD_RECORD_ID DESC limit ?ROWLIMIT";
	
   /**
    * AS400 text: same selection and descending order as the DB2 text, and only the trailing limit
    * text differs.
    */
   private static final String s_SQLDB2AS400 = "SELECT "
   + "T.TS_GUD_RECORD_ID,"
   + "T.TS_ACCOUNT_ID,"
   + "T.TS_TYPE_FIELD_ID,"
   + "T.TS_FOLDER_FIELD_ID,"
   + "T.TS_MOD_TIME_IN_GUD,"
   + "T.TS_MOD_TIME_IN_DEVICE,"
   + "T.TS_LOGICAL_DEL,"
   + "T.TS_SHORT_VALUE,"
   + "M.TS_DEVICE_RECORD_ID,"
   + "M.TS_TIME_SYNC_IN_DEVICE,"
   + "M.TS_REMEMBER,"
   + "T.TS_CACHE1,"
   + "T.TS_CACHE2,"
   + "T.TS_CACHE3,"
   + "T.TS_FOLDER_GUD_RECORD_ID,"
   + "M.TS_CHANGE_READ,"
   + "M.TS_CHANGE_MOVE,"
   + "M.TS_CHANGE_DATA "       
   + "FROM ts_record_mapping  M "        
   + ",ts_gud_timestamp  T "        
   + "WHERE"
   + "(M.TS_DEVICE_ID=?)AND"
   + "(M.TS_TYPE_FIELD_ID=?)AND"
   + "(M.TS_TIME_SYNC_IN_DEVICE=0)AND"
   + "(M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)"
   + "ORDER BY TS_GUD_RECORD_ID DESC setMaxRows ?ROWLIMIT";

   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
   		"select @top(?rowLimit)"
   		+"t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,t.ts_folder_field_id,"
   		+"t.ts_mod_time_in_gud,t.ts_mod_time_in_device,t.ts_logical_del,t.ts_short_value,"
   		+ "m.ts_device_record_id,m.ts_time_sync_in_device,m.ts_remember,t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,"
   		+ "m.ts_change_read,m.ts_change_move,m.ts_change_data from "
   		+"@derbyfixed()@tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_8)"
   	    +",@tab(ts_gud_timestamp;t)"
   		+"where(m.ts_device_id=?)and(m.ts_type_field_id=?)and(m.ts_time_sync_in_device=0)"
   		+"and(m.ts_account_id=t.ts_account_id "
   		+"and m.ts_gud_record_id=t.ts_gud_record_id)@notderby(ORDER BY TS_GUD_RECORD_ID DESC)@fetch(?rowLimit)"
   	);
  
   /**
    * String.replace swaps every occurrence of the marker, and each dialect text holds one. The
    * value is not range-checked, so a limit of 0 or a negative number goes into the SQL as it
    * stands.
    */
   private String replaceRowLimitParm(String sqlText)
   {
	   return sqlText.replace("?ROWLIMIT", String.valueOf(m_rowLimit));
   }
   
   @Override
   public String getSqlString()
   {
      // Dialects are tested in this order: SQL Server, MySQL, AS400, then Cloudscape; any other
      // database gets the DB2 text.
      if (isSQLServer())
      {
         return replaceRowLimitParm(s_SQLServer);
      }
      else if (isMySQL())
      {
      	return replaceRowLimitParm(s_MySQL);
      }
      else if (isAS400DB2())
      {
         return replaceRowLimitParm(s_SQLDB2AS400);
      }        
      return replaceRowLimitParm(isCloudscape() ? s_SQLCloudscape : s_SQLDB2);
   }
   
   /**
    * The iterator is created on the first nextRow call and kept, so each later call moves on one
    * row instead of starting over.
    */
   private Iterator<ResultRow> s_it = null;
   
   public static final class ResultRow extends GudSelect.ResultRow 
   {
   }
   
   @Override
   protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
   {
      ResultRow rrow = new ResultRow();
      // A null result set gives null rather than a row with default values.
      if (null == rs) return null;
      
      // Columns are read by position, 1 to 18, in the order of the select lists. A column added to
      // or moved in any of the five texts must keep this order, or values land in the wrong
      // fields.
      rrow.tsGudRecordId = rs.getLong(1);
      rrow.tsAccountId = rs.getLong(2);
      rrow.tsTypeFieldId = rs.getLong(3);
      rrow.tsFolderFieldId = rs.getLong(4);
      rrow.tsModTimeInGud = rs.getLong(5);
      rrow.tsModTimeInDevice = rs.getLong(6);
      rrow.tsLogicalDel = rs.getInt(7);
      rrow.tsShortValue = rs.getBytes(8);
      rrow.mDeviceRecordId = rs.getString(9);
      rrow.mTimeSyncInDevice = rs.getLong(10);
      rrow.mRemember = rs.getBytes(11);
      rrow.tsCache1 = rs.getLong(12);
      rrow.tsCache2 = rs.getLong(13);
      rrow.tsCache3 = rs.getLong(14);
      rrow.tsFolderGudRecordId = rs.getLong(15);
      rrow.mChangeRead = rs.getInt(16);
      rrow.mChangeMove = rs.getInt(17);
      rrow.mChangeData = rs.getInt(18);
      return rrow;
   }
   
   public static ResultRow getOneRow(long tsDeviceId, long tsTypeFieldId, int rowLimit) throws PersistenceException
   {
      GudSelectOODEmailsInAllFolders q = new GudSelectOODEmailsInAllFolders(tsDeviceId, tsTypeFieldId, rowLimit);
      // Auto-commit follows the configured setting. nextRow then returns the first fetched row, or
      // null when nothing matched.
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
      return q.nextRow();
   }
   
   /**
   * @param tsDeviceId long
   * @param tsTypeFieldId long
   * @param rowLimit int
   * @return ResultRow
   * @throws PersistenceException
   */
	public static ResultRow getOneRowEnterpriseMigration (
		long tsDeviceId,
		long tsTypeFieldId, int rowLimit)
		throws PersistenceException {
			// The executor is set for the current thread before execution. The finally block
			// resets it even if execution throws, so later statements on this thread do not keep
			// using it.
			StatementExecuter.setThreadDefaultStatementExecuter(
				new EnterpriseMigrationStatementExecutor());
			GudSelectOODEmailsInAllFolders q = new GudSelectOODEmailsInAllFolders(tsDeviceId, tsTypeFieldId, rowLimit);
			try {
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			// This runs after the reset and only reads results that were already fetched, so it no
			// longer depends on the migration executor.
			return q.nextRow();
		}
   
	/**
	 * Convenience method that just returns an array of ResultRow
	 * instead of an iterator
	 * 
	 * @return ResultRow[]
	 * @throws PersistenceException
	 */
	public static ResultRow[] getArray(long tsDeviceId, long tsTypeFieldId, int rowLimit) throws PersistenceException {
		List<ResultRow> v = getArrayList(tsDeviceId, tsTypeFieldId, rowLimit);
		// The array is sized to the list, so toArray fills it in place in the list's order.
		return v.toArray(new ResultRow[v.size()]);
	}
	  
	/**
	 * Convenience method that just returns a list of ResultRow
	 * instead of an iterator
	 * 
	 * @return List of ResultRow
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayList(long tsDeviceId, long tsTypeFieldId, int rowLimit) throws PersistenceException {
		GudSelectOODEmailsInAllFolders q = new GudSelectOODEmailsInAllFolders(tsDeviceId, tsTypeFieldId, rowLimit);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// Returns every fetched row, up to the row limit, without touching the nextRow iterator.
		return q.getResults();
	}

	/**
	 * Runs the statement on an instance the caller built, after which nextRow or getResults can
	 * read the rows.
	 */
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	/**
	 * Convenience method that just returns a list of ResultRow
	 * instead of an iterator used for enterprise migration
	 * 
	 * @return List of ResultRow
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(long tsDeviceId, long tsTypeFieldId, int rowLimit) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(
				new EnterpriseMigrationStatementExecutor());
		GudSelectOODEmailsInAllFolders q = new GudSelectOODEmailsInAllFolders(tsDeviceId, tsTypeFieldId, rowLimit);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	
   /**
    * @param tsDeviceId
    * @param tsTypeFieldId
    * @param rowLimit
    */
   public GudSelectOODEmailsInAllFolders(long tsDeviceId, long tsTypeFieldId, int rowLimit)
   {
      // The ids and the limit are final. getSqlString reads the limit and setParameters reads the
      // ids, so one instance always issues the same query.
      this.m_tsDeviceId = tsDeviceId;
      this.m_tsTypeFieldId = tsTypeFieldId;
      this.m_rowLimit = rowLimit;
   }
   
   /**
    * Just sets the ts_device_id and ts_type_field_id parms in the 
    * prepared statement. This statement has no CLOB params.
    */
   @Override
   protected void setParameters(PreparedStatement statement) throws SQLException
   {
      // Index 1 is the device id and index 2 the type field id, matching the two ? markers in the
      // WHERE clause. No third parameter is bound because the limit is already literal text.
      statement.setLong( 1, this.m_tsDeviceId);
      statement.setLong( 2, this.m_tsTypeFieldId);
   }

   public ResultRow nextRow()
   {
      // getResults is read only once, here, and later calls reuse the same iterator.
      if (s_it == null)
      {
         s_it = getResults().iterator();
      }

      if (!s_it.hasNext())
      {
         // Once the rows run out, this and every later call return null. With a limit of 3 and
         // three matches, the fourth call returns null.
         return null;
      }
      
      return s_it.next();
   }
   
   private final long m_tsDeviceId;
   private final long m_tsTypeFieldId;
   private final int m_rowLimit;
}
