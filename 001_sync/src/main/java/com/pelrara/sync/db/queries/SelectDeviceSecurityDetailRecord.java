/*
 * Reads security-policy and state rows for a device from the device table. It matches the device
 * id exactly and the username with SQL LIKE, and can also limit the rows to one organization. Each
 * static helper builds an instance, runs it through the inherited executeStatement, and then reads
 * the inherited result list either whole or one row at a time through nextRow. The base class
 * calls getSqlString, setParameters and buildResultRowObject, so the placeholders in the SQL, the
 * bindings in setParameters and the column positions in buildResultRowObject must stay in step.
 * The enterprise-migration helpers install a different default statement executor only around the
 * execute call.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SecurityDeviceRecordsResultSet;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Retrieves records from the DEVICE table
 */
public final class SelectDeviceSecurityDetailRecord extends AbstractListSelectStatement<SelectDeviceSecurityDetailRecord.ResultRow>{

   /**
    * Selects 90 columns. Each column's position in this list is the index buildResultRowObject
    * reads it by, so adding, removing or reordering a column means renumbering every getter after
    * it. For example, DEVPAPPROVALENABLE is the 21st name and is read as rs.getString(21). The two
    * placeholders are bound by setParameters in order: device id, then username pattern.
    */
   private static final String s_SQL = "SELECT ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALDATE,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,"
                                      +"DEVPAPPROVALENABLE"+","
                                      +"DEVPAPPROVALNUMBER"+","
                                      +"DEVPSCEACTION"+","
                                      +"DEVPSCENCRYPT"+","
                                      +"DEVPAPPLENCRYPTION"+","
                                      +"DEVPBANCAMERA"+","
                                      +"DEVPBANCAMERAACTION"+","
                                      +"DEVPBANUNSECURE"+","
                                      +"DEVPBANUNSECUREACTION"+","
                                      +"DEVPENCRYPTION"+","
                                      +"DEVPINACTIVITY"+","
                                      +"DEVPMAXATT"+","
                                      +"DEVPPWACTION"+","
                                      +"DEVPPWCOMPLEX"+","
                                      +"DEVPPWCOMPLEXNUM"+","
                                      +"DEVPPWCONSECNUM"+","
                                      +"DEVPPWENABLE"+","
                                      +"DEVPPWEXPIRATION"+","
                                      +"DEVPPWHISTORY"+","
                                      +"DEVPPWINACTION"+","
                                      +"DEVPPWLEN"+","
                                      +"DEVPPWMAXREPEATEDCHAR"+","
                                      +"DEVPPWREQALPHANUMERIC"+","
                                      +"DEVPPWREQUPPERLOWER"+","
                                      +"DEVPPWTYPE"+","
                                      +"DEVPPWTACTION"+","
                                      +"DEVPWIPEENABLE"+","
                                      +"DEVPWIPELOCAL"+","
                                      +"DEVICE_CONN_TIME"+","
                                      +"DEVICE_LEVEL"+","
                                      +"DEVICE_PROVIDER"+","
                                      +"DEVICE_TYPE"+","
                                      +"DEVICEID"+","
                                      +"FAILEDREASONCODE"+","
                                      +"LASTSYNCTIME"+","
                                      +"NOTIFICATIONTYPE"+","
                                      +"SECPOLICYLEVEL"+","
                                      +"SECURITYPENDING"+","
                                      +"SMSADDRESS"+","
                                      +"USERNAME"+","
                                      +"WIPECONFIRMED"+","
                                      +"WIPEREQUESTED"+","
                                      +"WIPESUPPORTED"+","
                                      +"DEVPEXTERNALDOMAIN"+","
                                      +"EXTEMAILSUPPORTED"+","
                                      +"POLICY_COMPLIANCE"+","
                                      +"ACCESS_STATUS"+","
                                      +"DEVICE_WIPE_OPTIONS"+","
                                      +"WIPE_REQUEST_STATUS"+","
                                      +"DEVCDEVICEENCRYPTED"+","
                                      +"DEVCCOMPLEXPWSUPPORT"+","
                                      +"DEVCDEVICEENCRYPTIONSUPPORT"+","
                                      +"DEVCBANCAMERASUPPORT"+","
                                      +"DEVPAPPLEVELPW"+","
                                      +"DEVPDISABLELOCALPWSTORAGE"+","
                                      +"DEVPDISABLECOPYTOCLIPBOARD"+","
                                      +"DEVPDISABLEEXPORTATTACHMENTS"+","
                                      +"APPLLEVELPWSUPPORT"+","
                                      +"DEVPAPPLEVELPWTIMEOUT"+","
                                      +"DEVPAPPLEVELPWWIPEENABLE"+","
                                      +"DEVPAPPLEVELPWWIPECOUNT"+","
                                      +"DEVPAPPLEVELPWSTRENGTH"+","
                                      +"DEVPAPPLEVELPWLEN"+","
                                      +"DEVPAPPLEVELPWEXPIRATION"+","
                                      +"DEVPAPPLEVELPWHISTORY"+","
                                      +"DEVPAPPLEVELPWCOMPLEX"+","
                                      +"REGISTRATION_TIME"+","
                                      +"MOD_TIME"+","
                                      +"EMAIL_INTERNET"+","
                                      +"DELETION_STATE"
                                      +" FROM device WHERE DEVICEID=? AND USERNAME LIKE ?";

   // iterator over the results; created lazily by nextRow()
   private Iterator<ResultRow> s_it = null;
   /**
    * Computed once at class load by passing this separate query text to getTableNameFromSQL. The
    * result is used only as the key to getCalendarInstanceForTable for columns 87 and 88, so
    * editing the column list in s_SQL does not change it.
    */
   private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("Select ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALDATE,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,DEVPAPPROVALENABLE,DEVPAPPROVALNUMBER,DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,DEVPENCRYPTION,DEVPINACTIVITY,DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,DEVPPWEXPIRATION,DEVPPWHISTORY,DEVPPWINACTION,DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,DEVPWIPEENABLE,DEVPWIPELOCAL,DEVICE_CONN_TIME,DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,DEVICEID,FAILEDREASONCODE,LASTSYNCTIME,NOTIFICATIONTYPE,SECPOLICYLEVEL,SECURITYPENDING,SMSADDRESS,USERNAME,WIPECONFIRMED,WIPEREQUESTED,WIPESUPPORTED,DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,DEVCDEVICEENCRYPTED,DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,DEVPAPPLEVELPW,DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,DEVPDISABLEEXPORTATTACHMENTS,APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,DEVPAPPLEVELPWWIPEENABLE,DEVPAPPLEVELPWWIPECOUNT,DEVPAPPLEVELPWSTRENGTH,DEVPAPPLEVELPWLEN,DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,DEVPAPPLEVELPWCOMPLEX,REGISTRATION_TIME,MOD_TIME,EMAIL_INTERNET,DELETION_STATE from @tab(DEVICE)where DEVICEID=? and USERNAME like ?");   
   /**
    * With an organization id, the SQL gains a third placeholder, giving "... USERNAME LIKE ? AND
    * ORGID=?". setParameters binds it under the same null test on m_orgid, so both tests must
    * change together or the placeholder count and the bindings will differ.
    */
   @Override
   public String getSqlString() {
      // A query for one organization adds its ORGID to the WHERE clause.
      return( null == m_orgid ? s_SQL : s_SQL + " AND ORGID=?" );
   }
   
   /** Value object to hold the results from this class */
   public static final class ResultRow extends SecurityDeviceRecordsResultSet { }
   
   /**
    * Called by the base class for each result row and maps columns strictly by position 1 to 90 in
    * s_SQL order. Columns read with getLong or getInt yield 0 for SQL NULL under JDBC, so a
    * missing value and a stored zero look the same in the row.
    */
   @Override
   protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {
      final ResultRow rrow = new ResultRow();
      // A null result set gives null instead of a row, and the row object made just above is
      // discarded.
      if( null == rs ) return( null );
      rrow.account_id = rs.getLong(1 );
      
      rrow.appFlags = rs.getInt(2 );
      rrow.appFlagsFailed = rs.getInt(3 );
      rrow.approvalDate = rs.getLong(4 );
      rrow.approvalFlag = rs.getString(5 );
      rrow.approverID = rs.getString(6 );
      rrow.asLimited = rs.getString(7 );
      
      rrow.autoAppWipe = rs.getString(8 );
      rrow.banned = rs.getString(9 );
      rrow.devCSCEncrypt = rs.getString(10 );
      rrow.devCencryption = rs.getString(11 );
      rrow.devCerrCode = rs.getString(12 );
      
      rrow.devCinactivity = rs.getString(13 );
      rrow.devCinactivityV = rs.getString(14 );
      rrow.devCpwEnable = rs.getString(15 );
      rrow.devCpwLen = rs.getString(16 );
      rrow.devCpwLenV = rs.getString(17 );
      
      rrow.devCpwSternV = rs.getString(18 );
      rrow.devCpwStren = rs.getString(19 );
      rrow.devCwipeLocal = rs.getString(20 );
      rrow.devPApprovalEnable = rs.getString(21 );
      rrow.devPApprovalNumber = rs.getString(22 );

      rrow.devPSCEAction = rs.getString(23 );
      rrow.devPSCEncrypt = rs.getString(24 );
      rrow.devPapplEncryption = rs.getString(25 );
      rrow.devPbanCamera = rs.getString(26 );
      rrow.devPbanCameraAction = rs.getString(27 );
      
      rrow.devPbanUnsecure = rs.getString(28 );
      rrow.devPbanUnsecureAction = rs.getString(29 );
      rrow.devPencryption = rs.getString(30 );
      rrow.devPinactivity = rs.getString(31 );
      rrow.devPmaxAtt = rs.getString(32 );
      
      rrow.devPpwAction = rs.getString(33 );
      rrow.devPpwComplex = rs.getString(34 );
      rrow.devPpwComplexNum = rs.getString(35 );
      rrow.devPpwConsecNum = rs.getString(36 );
      rrow.devPpwEnable = rs.getString(37 );
      
      rrow.devPpwExpiration = rs.getString(38 );
      rrow.devPpwHistory = rs.getString(39 );
      rrow.devPpwInaction = rs.getString(40 );
      rrow.devPpwLen = rs.getString(41 );
      rrow.devPpwMaxRepeatedChar =  rs.getString(42 );
      
      rrow.devPpwReqAlphanumeric = rs. getString(43 );
      rrow.devPpwReqUpperLower = rs. getString(44 );
      rrow.devPpwType = rs.getString(45 );
      rrow.devPpwTaction = rs.getString(46 );
      rrow.devPwipeEnable = rs.getString(47 );
      
      rrow.devPwipeLocal = rs.getString(48 );
      rrow.device_conn_time = rs.getLong(49 );
      rrow.device_level = rs.getString(50 );
      rrow.device_provider = rs.getString(51 );
      rrow.device_type = rs.getString(52 );
      
      rrow.deviceid = rs.getString(53 );
      rrow.failedReasonCode = rs.getInt(54 );
      rrow.lastSyncTime = rs.getLong(55 );
      rrow.notificationType = rs.getString(56 );
      rrow.secPolicyLevel = rs.getString(57 );
      
      rrow.securityPending = rs.getString(58 );
      rrow.smsAddress = rs.getString(59 );
      rrow.username = rs.getString(60 );
      rrow.wipeConfirmed = rs.getLong(61);
      rrow.wipeRequested = rs.getLong(62 );
      
      rrow.wipeSupported = rs.getString(63 );
      
      rrow.devPExternalDomain = rs.getString(64);
      rrow.extEmailSupported = rs.getString(65 );
   
      // POLICY_COMPLIANCE, ACCESS_STATUS, FAILEDREASONCODE and DELETION_STATE are read as ints and
      // the time-like columns as longs, while most policy flags are read as strings. A type change
      // in the table needs the matching getter here.
      rrow.policy_compliance = rs.getInt(66);
      rrow.access_status = rs.getInt(67);
      rrow.device_wipe_options = rs.getString(68);
      
      rrow.wipe_request_status = rs.getString(69);
      rrow.devCdeviceEncrypted = rs.getString(70);
      rrow.devCcomplexPwSupport = rs.getString(71);
      rrow.devCdeviceEncryptionSupport = rs.getString(72);
      rrow.devCBanCameraSupport = rs.getString(73);
      
      // device table app level password policy attributes 
      rrow.devPAppLevelPw = rs.getString(74);
      rrow.devPdisableLocalPwStorage = rs.getString(75);
      rrow.devPdisableCopyToClipboard = rs.getString(76);
      rrow.devPdisableExportAttachments = rs.getString(77);
      rrow.applLevelPwSupport = rs.getString(78);
      rrow.devPAppLevelPwTimeout = rs.getString(79);
      rrow.devPappLevelPwWipeEnable = rs.getString(80);
      rrow.devPappLevelPwWipeCount = rs.getString(81);
      rrow.devPAppLevelPwStrength = rs.getString(82);
      rrow.devPAppLevelPwLen = rs.getString(83);
      rrow.devPAppLevelPwExpiration = rs.getString(84);
      rrow.devPAppLevelPwHistory = rs.getString(85);
      rrow.devPAppLevelPwComplex = rs.getString(86);
      
      // Both timestamps are read with the calendar looked up for tableName, so the driver builds
      // them in that calendar's time zone rather than the JVM default. The lookup is repeated for
      // each column of each row.
      rrow.registration_time = rs.getTimestamp(87, SqlCalendarUtils.getCalendarInstanceForTable(tableName) );
      rrow.mod_time = rs.getTimestamp(88,SqlCalendarUtils.getCalendarInstanceForTable(tableName) );
      rrow.email = rs.getString(89 );
      rrow.deletion_state = rs.getInt(90);

      return rrow;
   }

   /**
    * execute and get one row
    * @param deviceid input; deviceid
    * @param username input; username
    * @return ResultRow containing deviceid, username
    *@throws PersistenceException
    */
   public static ResultRow getOneRow(final String deviceid, final String username) throws PersistenceException {
      // Returns only the first row the query produced, or null when nothing matched. If the
      // username pattern holds wildcards and several rows match, the rest are ignored.
      final SelectDeviceSecurityDetailRecord q = new SelectDeviceSecurityDetailRecord(deviceid, username);
      // The first argument comes from the auto-commit setting in Configuration. Every caller in
      // this class passes true as the second.
      q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      return( q.nextRow());
   }
   
   /**
    * execute and get one row using the enterprise migration statement executor
    * @param deviceid input; deviceid
    * @param username input; username
    * @return ResultRow containing deviceid, username
    *@throws PersistenceException
    */
   public static ResultRow getOneRowEnterpriseMigration(final String deviceid, final String username) throws PersistenceException {
      // Installed before the query object is built and executed, so the executeStatement below
      // goes through the migration executor instead of the usual default.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      final SelectDeviceSecurityDetailRecord q = new SelectDeviceSecurityDetailRecord(deviceid, username);
      try {
         q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      } finally {
         // Reset in finally so that a PersistenceException from the execute does not leave the
         // migration executor installed as the default for later statements.
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
	      // nextRow runs after the reset and walks the results of the execute above.
	      return( q.nextRow());
      }
   /**
    * execute and get an array, if there would be.
    * @param deviceid input, may be null
    * @param username input, may be null
    * @return array of SelectDeviceSecurityDetailRecord.ResultRow
    * @throws PersistenceException
    */
   public static SelectDeviceSecurityDetailRecord.ResultRow[] getArray(
         final String deviceid, final String username) throws PersistenceException {
      // Delegates to getArrayList, so this overload applies no organization filter.
      final List<ResultRow> v = getArrayList(deviceid,  username);
      // The array is sized to the list, so no matching rows gives a zero-length array.
      return( v.toArray( new SelectDeviceSecurityDetailRecord.ResultRow[v.size()]));
   }
   
   /**
    * execute and get an array of the rows of one organization, if there would be.
    * @param deviceid input, may be null
    * @param username input, may be null
    * @param orgid input; organization id
    * @return array of SelectDeviceSecurityDetailRecord.ResultRow
    * @throws PersistenceException
    */
   public static SelectDeviceSecurityDetailRecord.ResultRow[] getArray(
         final String deviceid, final String username, final long orgid) throws PersistenceException {
      // The three-argument constructor sets m_orgid, which adds the ORGID condition and its third
      // bound parameter to this query.
      final SelectDeviceSecurityDetailRecord q = new SelectDeviceSecurityDetailRecord(deviceid, username, orgid);
      q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      final List<ResultRow> v = q.getResults();
      return( v.toArray( new SelectDeviceSecurityDetailRecord.ResultRow[v.size()]));
   }
   
   /**
    * execute and get an list, if there would be.
    * @param deviceid input, may be null
    * @param username input, may be null
    * @return List of SelectDeviceSecurityDetailRecord.ResultRow
    * @throws PersistenceException
    */
   public static List<ResultRow> getArrayList( final String deviceid, final String username) 
   	                                                  throws PersistenceException {
      final SelectDeviceSecurityDetailRecord q = new SelectDeviceSecurityDetailRecord(deviceid, username);
      q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      // Returns the whole result list after the execute, rather than the single row getOneRow
      // gives.
      return( q.getResults());
   }
   
   /**
    * Runs this instance with the default executor, so a caller holding the object can then read
    * rows through nextRow or getResults.
    */
   public void execute() throws PersistenceException {
       executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
   }
   
   /** execute and get an list using the enterprise migration statement executor, if there would be.
    *  @param deviceid input, may be null
    * @param username input, may be null
    * @return List of SelectDeviceSecurityDetailRecord.ResultRow
    * @throws PersistenceException
    */
   public static List<ResultRow> getArrayListEnterpriseMigration( final String deviceid, final String username)
   	                                                  throws PersistenceException {
      // The same set, execute and reset sequence as getOneRowEnterpriseMigration, but it returns
      // every row instead of the first.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      final SelectDeviceSecurityDetailRecord q = new SelectDeviceSecurityDetailRecord(deviceid, username);
      try {
         q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
      } finally {
         StatementExecuter.resetThreadDefaultStatementExecuter();
      }
	      return( q.getResults());
   }
   
   private final String m_deviceid;
   private final String m_username;
   /**
    * Boxed so that null means no organization filter. getSqlString and setParameters both test it,
    * and only the three-argument constructor sets it to a value.
    */
   private final Long m_orgid;
   
   /**
    * @param deviceid input; deviceid
    * @param username input; username pattern used with LIKE
    */
   public SelectDeviceSecurityDetailRecord(final String deviceid, final String username) {
      m_deviceid = deviceid;
      m_username = username;
      // Without an org id the SQL keeps only its two placeholders.
      m_orgid = null;
   }
   
   /**
    * @param deviceid input; deviceid
    * @param username input; username pattern used with LIKE
    * @param orgid input; organization id the rows must have
    */
   public SelectDeviceSecurityDetailRecord(final String deviceid, final String username, final long orgid) {
      m_deviceid = deviceid;
      m_username = username;
      // The long is autoboxed, so any org id passed here, including 0, turns the ORGID filter on.
      m_orgid = orgid;
   }
   
   @Override
   protected void setParameters(PreparedStatement statement) throws SQLException {
      // Parameter positions follow the placeholder order in getSqlString: device id first,
      // username pattern second, ORGID third when present.
      statement.setString(1, m_deviceid );
      // Bound as a LIKE pattern, so '%' and '_' in the value act as wildcards. For example, "jo%"
      // matches every username starting with "jo", while a value with no wildcard matches the name
      // as written.
      statement.setString(2, m_username);
      if( null != m_orgid ) {
         // Bound only when getSqlString appended " AND ORGID=?", so the third index exists exactly
         // when this runs.
         statement.setLong(3, m_orgid);
      }
   }
   
   /** Get the next row from the call to retrieve the array
    * @return the next SelectDeviceSecurityDetailRecord.ResultRow from the list
    */
   public ResultRow nextRow() {
      // The iterator is made on the first call only, so successive calls step through the list one
      // row at a time instead of restarting.
      if( s_it == null ) {
         s_it = getResults().iterator();
      }
      // Once the rows run out, every further call returns null, the same value an empty result
      // gives on the first call.
      if( ! s_it.hasNext()) {
         return( null );
      }
      return( s_it.next());
   }
   
}
