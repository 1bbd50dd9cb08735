/*
 * Loads every row of the device table for one account and exposes each row as a ResultRow object
 * with public fields. The SELECT list fixes the column order, and buildResultRowObject reads the
 * columns by position in that same order, from 1 to 91. Callers either create an instance and call
 * one of the execute methods, or use a static helper that builds, executes and returns the results
 * in one step. The MoveManager and EnterpriseMigration variants install a thread default
 * StatementExecuter around the execution and always reset it in a finally block. nextRow then
 * walks the fetched results one row at a time through an iterator that each instance keeps.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

public final class MoveSelectAllDevice extends AbstractListSelectStatement<MoveSelectAllDevice.ResultRow>
{

	/**
	 * Selects 91 columns filtered by a single ACCOUNT_ID placeholder. Each column's position in
	 * this list is the index buildResultRowObject passes to the ResultSet getters, so adding,
	 * removing or reordering a column means renumbering every later getter there. A ResultRow
	 * field of matching type is needed as well.
	 */
	private final static String s_SQL = "SELECT ACCOUNT_ID,ORGID,APPFLAGS,APPFLAGSFAILED,"
			+ "APPROVALDATE,APPROVALFLAG,APPROVERID,ASLIMITED,"
			+ "AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,"
			+ "DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,"
			+ "DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,"
			+ "DEVCWIPELOCAL,DEVPAPPROVALENABLE,DEVPAPPROVALNUMBER,"
			+ "DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,"
			+ "DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,"
			+ "DEVPBANUNSECUREACTION,DEVPENCRYPTION,DEVPINACTIVITY,"
			+ "DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,"
			+ "DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,"
			+ "DEVPPWEXPIRATION,DEVPPWHISTORY,DEVPPWINACTION,"
			+ "DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,"
			+ "DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,"
			+ "DEVPWIPEENABLE,DEVPWIPELOCAL,DEVICE_CONN_TIME,"
			+ "DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,"
			+ "DEVICEID,FAILEDREASONCODE,LASTSYNCTIME,"
			+ "NOTIFICATIONTYPE,SECPOLICYLEVEL,SECURITYPENDING,"
			+ "SMSADDRESS,USERNAME,WIPECONFIRMED,"
			+ "WIPEREQUESTED,WIPESUPPORTED,DEVPEXTERNALDOMAIN,"
			+ "EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,"
			+ "DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,DEVCDEVICEENCRYPTED,"
			+ "DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,"
			+ "DEVPAPPLEVELPW,DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,"
			+ "DEVPDISABLEEXPORTATTACHMENTS,APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,"
			+ "DEVPAPPLEVELPWWIPEENABLE,DEVPAPPLEVELPWWIPECOUNT,DEVPAPPLEVELPWSTRENGTH,"
			+ "DEVPAPPLEVELPWLEN,DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,"
			+ "DEVPAPPLEVELPWCOMPLEX,"
			+ "DELETION_STATE,REGISTRATION_TIME,MOD_TIME,EMAIL_INTERNET " + "FROM device WHERE ACCOUNT_ID=?";
	@Override
	protected String getSqlString()
	{
		// The query text is one static constant, so every instance runs the same statement and
		// only the bound account id differs.
		return s_SQL;
	}

	/**
	 * This is a per-instance cursor over getResults(), created lazily by the first nextRow call
	 * and never reset. Repeated nextRow calls therefore advance through the list rather than
	 * restarting at the first row.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Holds the values of one device row. Numeric columns use long or int, the two date-time
	 * columns use Timestamp, and the rest are Strings. All fields are public and mutable, and the
	 * class has no constructor logic.
	 */
	public final static class ResultRow implements Cloneable
	{
		public long account_id;
		public long orgid;
		public int appflags;
		public int appflagsfailed;
		/**
		 * Read with getLong, so a SQL NULL in APPROVALDATE appears here as 0 rather than as a
		 * missing value.
		 */
		public long approvalDate;
		public String approvalflag;
		public String approverid;
		public String aslimited;
		public String autoappwipe;
		public String banned;
		public String devcscencrypt;
		public String devcencryption;
		public String devcerrcode;
		public String devcinactivity;
		public String devcinactivityv;
		public String devcpwenable;
		public String devcpwlen;
		public String devcpwlenv;
		public String devcpwsternv;
		public String devcpwstren;
		public String devcwipelocal;
		public String devpapprovalenable;
		public String devpapprovalnumber;
		public String devpsceaction;
		public String devpscencrypt;
		public String devpapplencryption;
		public String devpbancamera;
		public String devpbancameraaction;
		public String devpbanunsecure;
		public String devpbanunsecureaction;
		public String devpencryption;
		public String devpinactivity;
		public String devpmaxatt;
		public String devppwaction;
		public String devppwcomplex;
		public String devppwcomplexnum;
		public String devppwconsecnum;
		public String devppwenable;
		public String devppwexpiration;
		public String devppwhistory;
		public String devppwinaction;
		public String devppwlen;
		public String devppwmaxrepeatedchar;
		public String devppwreqalphanumeric;
		public String devppwrequpperlower;
		public String devppwtype;
		public String devppwtaction;
		public String devpwipeenable;
		public String devpwipelocal;
		public long device_conn_time;
		public String device_level;
		public String device_provider;
		public String device_type;
		public String deviceid;
		public int failedreasoncode;
		public long lastsynctime;
		public String notificationtype;
		public String secpolicylevel;
		public String securitypending;
		public String smsaddress;
		public String username;
		public long wipeconfirmed;
		public long wiperequested;
		public String wipesupported;
		public String devpexternaldomain;
		public String extemailsupported;
		public int policy_compliance;
		public int access_status;
		public String device_wipe_options;
		public String wipe_request_status;
		public String devcdeviceencrypted;
		public String devccomplexpwsupport;
		public String devcdeviceencryptionsupport;
		public String devcbancamerasupport; 
		public String devpapplevelpw;
		public String devpdisablelocalpwstorage;
		public String devpdisablecopytoclipboard;
		public String devpdisableexportattachments;
		public String appllevelpwsupport;
		public String devpapplevelpwtimeout;
		public String devpapplevelpwwipeenable;
		public String devpapplevelpwwipecount;
		public String devpapplevelpwstrength;
		public String devpapplevelpwlen;
		public String devpapplevelpwexpiration;
		public String devpapplevelpwhistory;
		public String devpapplevelpwcomplex;
		
		public int deletion_state;
		/**
		 * Like mod_time, this is read with getTimestamp, so it is null when the column is SQL
		 * NULL. The primitive fields cannot show NULL this way.
		 */
		public Timestamp registration_time;
		public Timestamp mod_time;
		public String email_internet;
		
		
		/**
		 * Builds one "name=value" line per field, 91 lines in the same order as the SELECT list,
		 * with no trailing newline. Null String and Timestamp fields print as "null".
		 */
		public String toString()
		{
	return "account_id="+account_id+"\n"+
	"orgid="+orgid+"\n"+
	"appflags="+appflags+"\n"+
	"appflagsfailed="+appflagsfailed+"\n"+
	"approvalDate="+approvalDate+"\n"+
	"approvalflag="+approvalflag+"\n"+
	"approverid="+approverid+"\n"+
	"aslimited="+aslimited+"\n"+
	"autoappwipe="+autoappwipe+"\n"+
	"banned="+banned+"\n"+
	"devcscencrypt="+devcscencrypt+"\n"+
	"devcencryption="+devcencryption+"\n"+
	"devcerrcode="+devcerrcode+"\n"+
	"devcinactivity="+devcinactivity+"\n"+
	"devcinactivityv="+devcinactivityv+"\n"+
	"devcpwenable="+devcpwenable+"\n"+
	"devcpwlen="+devcpwlen+"\n"+
	"devcpwlenv="+devcpwlenv+"\n"+
	"devcpwsternv="+devcpwsternv+"\n"+
	"devcpwstren="+devcpwstren+"\n"+
	"devcwipelocal="+devcwipelocal+"\n"+
	"devpapprovalenable="+devpapprovalenable+"\n"+
	"devpapprovalnumber="+devpapprovalnumber+"\n"+
	"devpsceaction="+devpsceaction+"\n"+
	"devpscencrypt="+devpscencrypt+"\n"+
	"devpapplencryption="+devpapplencryption+"\n"+
	"devpbancamera="+devpbancamera+"\n"+
	"devpbancameraaction="+devpbancameraaction+"\n"+
	"devpbanunsecure="+devpbanunsecure+"\n"+
	"devpbanunsecureaction="+devpbanunsecureaction+"\n"+
	"devpencryption="+devpencryption+"\n"+
	"devpinactivity="+devpinactivity+"\n"+
	"devpmaxatt="+devpmaxatt+"\n"+
	"devppwaction="+devppwaction+"\n"+
	"devppwcomplex="+devppwcomplex+"\n"+
	"devppwcomplexnum="+devppwcomplexnum+"\n"+
	"devppwconsecnum="+devppwconsecnum+"\n"+
	"devppwenable="+devppwenable+"\n"+
	"devppwexpiration="+devppwexpiration+"\n"+
	"devppwhistory="+devppwhistory+"\n"+
	"devppwinaction="+devppwinaction+"\n"+
	"devppwlen="+devppwlen+"\n"+
	"devppwmaxrepeatedchar="+devppwmaxrepeatedchar+"\n"+
	"devppwreqalphanumeric="+devppwreqalphanumeric+"\n"+
	"devppwrequpperlower="+devppwrequpperlower+"\n"+
	"devppwtype="+devppwtype+"\n"+
	"devppwtaction="+devppwtaction+"\n"+
	"devpwipeenable="+devpwipeenable+"\n"+
	"devpwipelocal="+devpwipelocal+"\n"+
	"device_conn_time="+device_conn_time+"\n"+
	"device_level="+device_level+"\n"+
	"device_provider="+device_provider+"\n"+
	"device_type="+device_type+"\n"+
	"deviceid="+deviceid+"\n"+
	"failedreasoncode="+failedreasoncode+"\n"+
	"lastsynctime="+lastsynctime+"\n"+
	"notificationtype="+notificationtype+"\n"+
	"secpolicylevel="+secpolicylevel+"\n"+
	"securitypending="+securitypending+"\n"+
	"smsaddress="+smsaddress+"\n"+
	"username="+username+"\n"+
	"wipeconfirmed="+wipeconfirmed+"\n"+
	"wiperequested="+wiperequested+"\n"+
	"wipesupported="+wipesupported+"\n"+
	"devpexternaldomain="+devpexternaldomain+"\n"+
	"extemailsupported="+extemailsupported+"\n"+
	"policy_compliance="+policy_compliance+"\n"+	
	"access_status="+access_status+"\n"+
	"device_wipe_options="+device_wipe_options+"\n"+
	"wipe_request_status="+wipe_request_status+"\n"+
	"devcdeviceencrypted="+devcdeviceencrypted+"\n"+
	"devccomplexpwsupport="+devccomplexpwsupport+"\n"+
	"devcdeviceencryptionsupport="+devcdeviceencryptionsupport+"\n"+
	"devcbancamerasupport="+devcbancamerasupport+"\n"+ 
	"devpapplevelpw="+devpapplevelpw+"\n"+
	"devpdisablelocalpwstorage="+devpdisablelocalpwstorage+"\n"+
	"devpdisablecopytoclipboard="+devpdisablecopytoclipboard+"\n"+
	"devpdisableexportattachments="+devpdisableexportattachments+"\n"+
	"appllevelpwsupport="+appllevelpwsupport+"\n"+
	"devpapplevelpwtimeout="+devpapplevelpwtimeout+"\n"+
	"devpapplevelpwwipeenable="+devpapplevelpwwipeenable+"\n"+
	"devpapplevelpwwipecount="+devpapplevelpwwipecount+"\n"+
	"devpapplevelpwstrength="+devpapplevelpwstrength+"\n"+
	"devpapplevelpwlen="+devpapplevelpwlen+"\n"+
	"devpapplevelpwexpiration="+devpapplevelpwexpiration+"\n"+
	"devpapplevelpwhistory="+devpapplevelpwhistory+"\n"+
	"devpapplevelpwcomplex="+devpapplevelpwcomplex+"\n"+
	"deletion_state="+deletion_state+"\n"+
	"registration_time="+registration_time+"\n"+
	"mod_time="+mod_time+"\n"+
	"email_internet="+email_internet;
		}

		/**
		 * Uses Object.clone, which makes a shallow copy. The two Timestamp fields of the copy
		 * therefore refer to the same objects as the original, and changing one of them through
		 * setTime would affect both rows.
		 */
		public ResultRow copy()
		{
			try
			{
				return (ResultRow)clone();
			}
			catch (CloneNotSupportedException e)
			{
				// The class implements Cloneable, so clone cannot throw CloneNotSupportedException
				// here, and this null return is not reached in practice.
				return null;
			}
		}
	}


	/**
	 * Maps the row under the ResultSet's current cursor position. It does not advance the cursor,
	 * so moving through the rows is up to the caller.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		// The row object is allocated before the null check, so when rs is null it is simply
		// discarded and the method returns null.
		MoveSelectAllDevice.ResultRow rrow = new MoveSelectAllDevice.ResultRow();
		if (null == rs)
			return null;
		 // For getLong and getInt, JDBC returns 0 when the column is SQL NULL. For example, a NULL
		 // ACCOUNT_ID gives account_id 0, which cannot be told apart from a stored 0.
		 rrow.account_id = rs.getLong(1);
		 rrow.orgid = rs.getLong(2);
		 rrow.appflags = rs.getInt(3);
		 rrow.appflagsfailed = rs.getInt(4);
		 rrow.approvalDate = rs.getLong(5);
		 rrow.approvalflag = rs.getString(6);
		 rrow.approverid = rs.getString(7);
		 rrow.aslimited = rs.getString(8);
		 rrow.autoappwipe = rs.getString(9);
		 rrow.banned = rs.getString(10);
		 rrow.devcscencrypt = rs.getString(11);
		 rrow.devcencryption = rs.getString(12);
		 rrow.devcerrcode = rs.getString(13);
		 rrow.devcinactivity = rs.getString(14);
		 rrow.devcinactivityv = rs.getString(15);
		 rrow.devcpwenable = rs.getString(16);
		 rrow.devcpwlen = rs.getString(17);
		 rrow.devcpwlenv = rs.getString(18);
		 rrow.devcpwsternv = rs.getString(19);
		 rrow.devcpwstren = rs.getString(20);
		 rrow.devcwipelocal = rs.getString(21);
		 rrow.devpapprovalenable = rs.getString(22);
		 rrow.devpapprovalnumber = rs.getString(23);
		 rrow.devpsceaction = rs.getString(24);
		 rrow.devpscencrypt = rs.getString(25);
		 rrow.devpapplencryption = rs.getString(26);
		 rrow.devpbancamera = rs.getString(27);
		 rrow.devpbancameraaction = rs.getString(28);
		 rrow.devpbanunsecure = rs.getString(29);
		 rrow.devpbanunsecureaction = rs.getString(30);
		 rrow.devpencryption = rs.getString(31);
		 rrow.devpinactivity = rs.getString(32);
		 rrow.devpmaxatt = rs.getString(33);
		 rrow.devppwaction = rs.getString(34);
		 rrow.devppwcomplex = rs.getString(35);
		 rrow.devppwcomplexnum = rs.getString(36);
		 rrow.devppwconsecnum = rs.getString(37);
		 rrow.devppwenable = rs.getString(38);
		 rrow.devppwexpiration = rs.getString(39);
		 rrow.devppwhistory = rs.getString(40);
		 rrow.devppwinaction = rs.getString(41);
		 rrow.devppwlen = rs.getString(42);
		 rrow.devppwmaxrepeatedchar = rs.getString(43);
		 rrow.devppwreqalphanumeric = rs.getString(44);
		 rrow.devppwrequpperlower = rs.getString(45);
		 rrow.devppwtype = rs.getString(46);
		 rrow.devppwtaction = rs.getString(47);
		 rrow.devpwipeenable = rs.getString(48);
		 rrow.devpwipelocal = rs.getString(49);
		 rrow.device_conn_time = rs.getLong(50);
		 rrow.device_level = rs.getString(51);
		 rrow.device_provider = rs.getString(52);
		 rrow.device_type = rs.getString(53);
		 rrow.deviceid = rs.getString(54);
		 rrow.failedreasoncode = rs.getInt(55);
		 rrow.lastsynctime = rs.getLong(56);
		 rrow.notificationtype = rs.getString(57);
		 rrow.secpolicylevel = rs.getString(58);
		 rrow.securitypending = rs.getString(59);
		 rrow.smsaddress = rs.getString(60);
		 rrow.username = rs.getString(61);
		 rrow.wipeconfirmed = rs.getLong(62);
		 rrow.wiperequested = rs.getLong(63);
		 rrow.wipesupported = rs.getString(64);
		 rrow.devpexternaldomain = rs.getString(65);
		 rrow.extemailsupported = rs.getString(66);
		 rrow.policy_compliance = rs.getInt(67);
		 rrow.access_status = rs.getInt(68);
		 rrow.device_wipe_options = rs.getString(69);
		 rrow.wipe_request_status = rs.getString(70);
		 rrow.devcdeviceencrypted = rs.getString(71);
		 rrow.devccomplexpwsupport = rs.getString(72);
		 rrow.devcdeviceencryptionsupport = rs.getString(73);
		 rrow.devcbancamerasupport = rs.getString(74); 
		 rrow.devpapplevelpw = rs.getString(75);
		 rrow.devpdisablelocalpwstorage = rs.getString(76);
		 rrow.devpdisablecopytoclipboard = rs.getString(77);
		 rrow.devpdisableexportattachments = rs.getString(78);
		 rrow.appllevelpwsupport = rs.getString(79);
		 rrow.devpapplevelpwtimeout = rs.getString(80);
		 rrow.devpapplevelpwwipeenable = rs.getString(81);
		 rrow.devpapplevelpwwipecount = rs.getString(82);
		 rrow.devpapplevelpwstrength = rs.getString(83);
		 rrow.devpapplevelpwlen = rs.getString(84);
		 rrow.devpapplevelpwexpiration = rs.getString(85);
		 rrow.devpapplevelpwhistory = rs.getString(86);
		 rrow.devpapplevelpwcomplex = rs.getString(87);
		 // Indexes 88 to 91 match the last four SELECT columns, DELETION_STATE, REGISTRATION_TIME,
		 // MOD_TIME and EMAIL_INTERNET. That makes 91 the highest valid index for this query.
		 rrow.deletion_state = rs.getInt(88);
		 rrow.registration_time = rs.getTimestamp(89);
		 rrow.mod_time = rs.getTimestamp(90);
		 rrow.email_internet = rs.getString(91);
		 
		return rrow;
	}
	
	/**
	 * Runs the query with the configured auto-commit setting and returns the first result through
	 * nextRow, or null when the account has no device rows. Any further rows are dropped along
	 * with the local instance.
	 */
	public static MoveSelectAllDevice.ResultRow getOneRow(
	long accountId
	) throws PersistenceException
	{
		MoveSelectAllDevice q = new MoveSelectAllDevice(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	 * Converts the list from getArrayList into an array of exactly v.size() elements. If the
	 * account has no rows and the list is empty, a zero-length array is returned.
	 */
	public static MoveSelectAllDevice.ResultRow[] getArray(
	long accountId
	) throws PersistenceException
	{
		List<MoveSelectAllDevice.ResultRow> v = getArrayList(
	accountId
	);
		return v.toArray(new MoveSelectAllDevice.ResultRow[v.size()]);
	}

	/**
	 * Runs on whatever StatementExecuter is the thread default at the time of the call. That is
	 * why the MoveManager and EnterpriseMigration array helpers can route this method by setting
	 * the default first.
	 */
	public static List<MoveSelectAllDevice.ResultRow> getArrayList(
	long accountId
	) throws PersistenceException
	{
		MoveSelectAllDevice q = new MoveSelectAllDevice(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
	
	/**
	 * Instance form of the static helpers. The results become available through getResults or
	 * nextRow on this same object.
	 */
	public void execute() throws PersistenceException
  {
    this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  }
  
	/**
	 * Unlike execute, this passes true as the first executeStatement argument instead of the
	 * configured NTS_DB_AUTO_COMMIT value.
	 */
	public void executeMoveManager() throws PersistenceException {
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			this.executeStatement(true, false);
		} finally {
			// The reset runs in finally, so the MoveManager executer does not remain the default
			// for later statements on this thread, even when executeStatement throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	/**
	 * Wraps getArrayList between setting and resetting the thread default executer. The result is
	 * converted to an array only after the reset.
	 */
	public static MoveSelectAllDevice.ResultRow[] getArrayMoveManager(
			long accountId) throws PersistenceException {
			List<MoveSelectAllDevice.ResultRow> v;
			try {
				StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
				v = getArrayList(accountId);
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return v.toArray(new MoveSelectAllDevice.ResultRow[v.size()]);
		}

		public static List<MoveSelectAllDevice.ResultRow> getArrayListMoveManager(
			long accountId) throws PersistenceException {
			// The executer is installed before the try block and before the instance is
			// constructed. Only the executeStatement call is covered by the finally reset.
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			
			MoveSelectAllDevice q = new MoveSelectAllDevice(accountId);
			try {
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			// getResults is called after the thread default has already been reset.
			return q.getResults();
		}
		
		public static MoveSelectAllDevice.ResultRow getOneRowMoveManager(
			long accountId) throws PersistenceException {
			// Same sequence as getArrayListMoveManager, except that nextRow returns only the first
			// fetched row, or null when there are none.
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			MoveSelectAllDevice q = new MoveSelectAllDevice(accountId);
			try {
				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
			return q.nextRow();
		}
  /**
   * Mirrors executeMoveManager, but builds a fresh EnterpriseMigrationStatementExecutor for each
   * call instead of fetching a shared executer. Here too auto-commit is passed as true rather than
   * the configured value.
   */
  public void executeEnterpriseMigration() throws PersistenceException
  {
    try {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		this.executeStatement(true, false);
	} finally {
		StatementExecuter.resetThreadDefaultStatementExecuter();
	}
  }
  /**
   * Sets a new EnterpriseMigrationStatementExecutor as the thread default, delegates to
   * getArrayList, resets the default in finally, and then copies the list into an array.
   */
  public static MoveSelectAllDevice.ResultRow[] getArrayEnterpriseMigration(
  		long accountId
  	) throws PersistenceException
  	{
  		List<MoveSelectAllDevice.ResultRow> v;
  		try {
  			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
  			v = getArrayList(accountId);
  		} finally {
  			StatementExecuter.resetThreadDefaultStatementExecuter();
  		}
  		return v.toArray(new MoveSelectAllDevice.ResultRow[v.size()]);
  	}
    public static List<MoveSelectAllDevice.ResultRow> getArrayListEnterpriseMigration(
  		long accountId
  		) throws PersistenceException
  		{
  			// As in the MoveManager list variant, installing the executer and constructing the
  			// instance both happen outside the try, and only the execution is guarded by the
  			// reset.
  			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
  			MoveSelectAllDevice q = new MoveSelectAllDevice(accountId);
  			try {
  				q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
  			} finally {
  				StatementExecuter.resetThreadDefaultStatementExecuter();
  			}
  			return q.getResults();
  		}
    
    /**
     * Runs the account query through a new EnterpriseMigrationStatementExecutor. It returns the
     * first row or null, calling nextRow after the thread default has been reset.
     */
    public static MoveSelectAllDevice.ResultRow getOneRowEnterpriseMigration(
    		long accountId
    	) throws PersistenceException
    	{
    		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    		MoveSelectAllDevice q = new MoveSelectAllDevice(accountId);
    		try {
    			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    		} finally {
    			StatementExecuter.resetThreadDefaultStatementExecuter();
    		}
    		return q.nextRow();
    	}
	
	/**
	 * The only query parameter. It is fixed at construction and bound into the WHERE clause by
	 * setParameters.
	 */
	private final long m_accountId;
	/**
	 * Only stores the account id. No database work happens until one of the execute methods runs.
	 */
	public MoveSelectAllDevice(
	long accountId
	)
	{
		m_accountId = accountId;
	}
	
	
		@Override
		protected void setParameters(PreparedStatement statement)
				throws SQLException {
			// Binds the account id to placeholder 1, the single "?" in the WHERE clause. A second
			// placeholder added to the SQL would need its own binding here.
			statement.setLong(1, m_accountId);
		}

	/**
	 * Returns the next row on each call and null once the results run out. It relies on
	 * getResults, so it should be called only after the statement has been executed.
	 */
	public ResultRow nextRow()
	{
		// The iterator is captured on first use. If the instance is executed again, later calls
		// keep walking the list captured earlier rather than fresh results.
		if (s_it == null) s_it = getResults().iterator();

		if (!s_it.hasNext()) return null;

		return s_it.next();
	}
}
