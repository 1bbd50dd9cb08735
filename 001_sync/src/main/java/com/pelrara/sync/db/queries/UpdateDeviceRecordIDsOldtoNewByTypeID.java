/*
 * Rewrites the device-side record ID in ts_record_mapping from an old value to a new one, limited
 * to mappings whose GUD record has a ts_gud_timestamp row of the given type field for the same
 * account. Instead of zeroing the device sync time, each matched row keeps the larger of
 * TS_TIME_SYNC_IN_DEVICE and TIME_SENT. The static entry points build an instance, and the base
 * class's executeStatement binds the five values through setParameters into the dialect-specific
 * statement chosen by getSqlString. The migration variants swap in an
 * EnterpriseMigrationStatementExecutor as the thread default for the run and reset it in a finally
 * block.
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

/**
 * Replaces an old device record ID with a new one in the record mapping for
 * records of the given type field, keeping the later of the device sync time
 * and the sent time.
 */
public final class UpdateDeviceRecordIDsOldtoNewByTypeID extends AbstractUpdateStatement
{

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
                                  "update @tab(ts_record_mapping)set ts_device_record_id=?,ts_time_sync_in_device=(CASE "+
                       "WHEN ts_time_sync_in_device>time_sent THEN ts_time_sync_in_device "+
                                   "ELSE time_sent END)"+
                            "where ts_account_id=? "+
                              "and ts_device_id=? "+
                              "and ts_device_record_id=?"+
                              " and exists"+
                                       "(select 1 from @tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_2)"+
                                         "where t.ts_account_id=@tab(ts_record_mapping).ts_account_id"+
                                          " and t.ts_gud_record_id=@tab(ts_record_mapping).ts_gud_record_id" +
                                          " and t.ts_type_field_id=?)");
  
  /**
   * statement stored object
   */
  private final String m_newDeviceRecordId , m_oldDeviceRecordId;
  /**
   * m_typeID binds the last placeholder, the type field the EXISTS subquery requires.
   */
  private final long m_accountId , m_deviceId, m_typeID;

  public static int execute(String newDeviceRecordID, long accountID,
                                long deviceId, String oldDeviceRecordId,
                                 long typeID)
      throws PersistenceException
  {
    UpdateDeviceRecordIDsOldtoNewByTypeID q = new UpdateDeviceRecordIDsOldtoNewByTypeID(newDeviceRecordID, accountID, deviceId,oldDeviceRecordId,typeID);
    return q.executeStatement(false, false);
  }

  public static int executeEnterpriseMigration(String newDeviceRecordID, long accountID,
                                                   long deviceId, String oldDeviceRecordId,
                                                   long typeID)
      throws PersistenceException
  {
    StatementExecuter mes = new EnterpriseMigrationStatementExecutor();
    // Installed before the instance is built and reset in the finally below, so the migration
    // executer does not stay the thread default after this call, even when executeStatement
    // throws.
    StatementExecuter.setThreadDefaultStatementExecuter( mes );
    UpdateDeviceRecordIDsOldtoNewByTypeID q = new UpdateDeviceRecordIDsOldtoNewByTypeID(newDeviceRecordID, accountID, deviceId,oldDeviceRecordId,typeID);
    int ret;
    try{
     ret = q.executeStatement(false, false);
    }finally{
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(String newDeviceRecordID, long accountID,
                                long deviceId, String oldDeviceRecordId,
                                long typeID, ISQLExceptionFilter exceptionFilter)
      throws PersistenceException
  {
    UpdateDeviceRecordIDsOldtoNewByTypeID q = new UpdateDeviceRecordIDsOldtoNewByTypeID(newDeviceRecordID, accountID, deviceId,oldDeviceRecordId,typeID);
    // The filter is handed to executeStatement along with the statement; how a SQLException is
    // treated is decided by the base class and the filter.
    return q.executeStatement(exceptionFilter, false, false);
  }

  public static int executeEnterpriseMigration(String newDeviceRecordID, long accountID,
                                                   long deviceId, String oldDeviceRecordId,
                                                   long typeID, ISQLExceptionFilter exceptionFilter)
      throws PersistenceException
  {
    StatementExecuter mes = new EnterpriseMigrationStatementExecutor();
    StatementExecuter.setThreadDefaultStatementExecuter( mes );
    UpdateDeviceRecordIDsOldtoNewByTypeID q = new UpdateDeviceRecordIDsOldtoNewByTypeID(newDeviceRecordID, accountID, deviceId,oldDeviceRecordId,typeID);
    int ret;
    try{
      ret=q.executeStatement(exceptionFilter, false, false);
    }finally{
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public UpdateDeviceRecordIDsOldtoNewByTypeID(String newDeviceRecordID, long accountID,
                                                   long deviceId, String oldDeviceRecordId,
                                                   long typeID)
  {
    m_newDeviceRecordId = newDeviceRecordID;
    m_accountId = accountID;
    m_deviceId = deviceId;
    m_oldDeviceRecordId = oldDeviceRecordId;
    m_typeID = typeID;
  }

  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
    // Placeholders 1 to 4 bind in the same order as in UpdateDeviceRecordIDsOldtoNewAndOOD;
    // placeholder 5 is the type field inside the EXISTS subquery, last because it appears last in
    // the text.
    statement.setString( 1, m_newDeviceRecordId );
    statement.setLong(2, m_accountId);
    statement.setLong(3, m_deviceId);
    statement.setString( 4, m_oldDeviceRecordId );
    statement.setLong(5, m_typeID);
  }

  /**
   * The CASE keeps the later of the two times: with TS_TIME_SYNC_IN_DEVICE 500 and TIME_SENT 700
   * the column becomes 700, with 900 and 700 it stays 900, and on a tie the strict > picks
   * TIME_SENT, which is the same value. The EXISTS subquery correlates on account and GUD record
   * ID, so a mapping row without a timestamp row of the given type is left unchanged.
   */
  private static final String s_SQLDB2 =
         "UPDATE ts_record_mapping "  +
         "SET TS_DEVICE_RECORD_ID=?,"+
         "TS_TIME_SYNC_IN_DEVICE=" +
                      "(CASE " +
                      "WHEN TS_TIME_SYNC_IN_DEVICE>TIME_SENT " +
                      "THEN TS_TIME_SYNC_IN_DEVICE "+
					                "ELSE TIME_SENT "+
                      "END"+
                     ")" +
        "WHERE TS_ACCOUNT_ID=? "+
         "AND TS_DEVICE_ID=? " +
         "AND TS_DEVICE_RECORD_ID=? "+
         "AND EXISTS"+
            "(SELECT 1 FROM ts_gud_timestamp  T " +
             "WHERE T.TS_ACCOUNT_ID=ts_record_mapping .TS_ACCOUNT_ID "+
             "AND T.TS_GUD_RECORD_ID=ts_record_mapping .TS_GUD_RECORD_ID"+
             " AND T.TS_TYPE_FIELD_ID=?)";

  /**
   * Identical in text to the DB2 statement, kept as its own constant for the SQL Server branch.
   */
  private static final String s_SQLServer =
        "UPDATE ts_record_mapping "  +
        "SET TS_DEVICE_RECORD_ID=?,"+
        "TS_TIME_SYNC_IN_DEVICE=" +
        "(CASE " +
          "WHEN TS_TIME_SYNC_IN_DEVICE>TIME_SENT " +
          "THEN TS_TIME_SYNC_IN_DEVICE "+
					"ELSE TIME_SENT "+
        "END"+
        ")" +
        "WHERE TS_ACCOUNT_ID=? "+
        "AND TS_DEVICE_ID=? " +
        "AND TS_DEVICE_RECORD_ID=? "+
        "AND EXISTS"+
          "(SELECT 1 FROM ts_gud_timestamp  T " +
            "WHERE T.TS_ACCOUNT_ID=ts_record_mapping .TS_ACCOUNT_ID "+
            "AND T.TS_GUD_RECORD_ID=ts_record_mapping .TS_GUD_RECORD_ID"+
             " AND T.TS_TYPE_FIELD_ID=?)";


/**
 * The --DERBY-PROPERTIES comment asks Derby to use index IDX_TS_GUD_TSTAMP_2 for the subquery; the
 * \r ends that SQL line comment, and without it the rest of the WHERE clause would fall inside the
 * comment.
 */
private static final String s_SQLCloudscape =
     "UPDATE ts_record_mapping "  +
     "SET TS_DEVICE_RECORD_ID=?,"+
     "TS_TIME_SYNC_IN_DEVICE=" +
     "(CASE " +
     "WHEN TS_TIME_SYNC_IN_DEVICE>TIME_SENT " +
     "THEN TS_TIME_SYNC_IN_DEVICE "+
		 "ELSE TIME_SENT "+
     "END"+
     ")" +
     "WHERE TS_ACCOUNT_ID=? "+
     "AND TS_DEVICE_ID=? " +
     "AND TS_DEVICE_RECORD_ID=? "+
     "AND EXISTS"+
     "(SELECT 1 FROM ts_gud_timestamp  T  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r" +
     " WHERE T.TS_ACCOUNT_ID=ts_record_mapping .TS_ACCOUNT_ID "+
     "AND T.TS_GUD_RECORD_ID=ts_record_mapping .TS_GUD_RECORD_ID"+
     " AND T.TS_TYPE_FIELD_ID=?)";

 /**
  * Also the same text as the DB2 form, returned on the MySQL branch.
  */
 private static final String s_MySQL =
      "UPDATE ts_record_mapping "  +
      "SET TS_DEVICE_RECORD_ID=?,"+
      "TS_TIME_SYNC_IN_DEVICE=" +
      "(CASE " +
      "WHEN TS_TIME_SYNC_IN_DEVICE>TIME_SENT " +
      "THEN TS_TIME_SYNC_IN_DEVICE "+
                 "ELSE TIME_SENT "+
      "END"+
      ")" +
      "WHERE TS_ACCOUNT_ID=? "+
      "AND TS_DEVICE_ID=? " +
      "AND TS_DEVICE_RECORD_ID=? "+
      "AND EXISTS"+
          "(SELECT 1 FROM ts_gud_timestamp  T " +
           "WHERE T.TS_ACCOUNT_ID=ts_record_mapping .TS_ACCOUNT_ID "+
           "AND T.TS_GUD_RECORD_ID=ts_record_mapping .TS_GUD_RECORD_ID"+
           " AND T.TS_TYPE_FIELD_ID=?)";

  @Override
  public String getSqlString()
  {
	  // Checks run in order: SQL Server first, then MySQL, then Cloudscape, and any other database
	  // gets the DB2 statement.
	  if( isSQLServer() )
		  return s_SQLServer;
	  if( isMySQL() )
		  return s_MySQL;
	  
	  return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
  }
}
