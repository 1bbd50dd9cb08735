/*
 * Writes one device row's policy-compliance columns, matched on device id and user name, and
 * stamps MOD_TIME with the database's current time. Four dialect-specific UPDATE texts differ only
 * in how MOD_TIME is produced, and getSqlString picks one per database. Each static entry point
 * builds an immutable instance holding all 24 bind values and hands it to the inherited
 * executeStatement. The migration variants install an EnterpriseMigrationStatementExecutor as the
 * thread default for that one call, and always reset it afterwards. setParameters must bind values
 * in exactly the placeholder order shared by all four texts: 20 strings, then 2 ints, then the two
 * WHERE keys.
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
 * Immutable, single-use UPDATE for the device table; every column value is fixed at construction.
 */
public final class UpdateDevicePolicyCompliance extends AbstractUpdateStatement {

	/**
	 * Default text, also used for any database not matched in getSqlString; subtracting "current
	 * timezone" from "current timestamp" turns the server's local time into UTC, so MOD_TIME is
	 * stored in UTC.
	 */
	private static final String s_SQLDB2 =  "UPDATE device " +
			"SET " +
      		"DEVPPWENABLE=?," +
      		"DEVPSCENCRYPT=?," +
      		"DEVPBANCAMERA=?," +
      		"DEVCPWENABLE=?," +
      		"DEVCSCENCRYPT=?," +
      		"DEVCERRCODE=?," +
      		"DEVCPWSTREN=?," +
      		"DEVCINACTIVITY=?," +
      		"DEVPENCRYPTION=?," +
      		"SECURITYPENDING=?," +
      		"ASLIMITED=?," +
      		"SECPOLICYLEVEL=?," +
      		"EXTEMAILSUPPORTED=?," +
      		"DEVPEXTERNALDOMAIN=?," +
      		"DEVCWIPELOCAL=?," +
      		"DEVCDEVICEENCRYPTED=?," +
      		"DEVCCOMPLEXPWSUPPORT=?," +
      		"DEVCDEVICEENCRYPTIONSUPPORT=?," +
      		"DEVCENCRYPTION=?," +
      		"DEVCBANCAMERASUPPORT=?," +
	        "POLICY_COMPLIANCE=?," +
	        "DELETION_STATE=?," +
	        "MOD_TIME=current timestamp - current timezone " +
            "WHERE DEVICEID=? AND USERNAME=?"; 

	/**
	 * Same 24 placeholders in the same order as the default text; only MOD_TIME differs, and
	 * GETUTCDATE() already returns UTC, so no timezone arithmetic is needed.
	 */
	private static final String s_SQLServer =  "UPDATE device " +
			"SET " +
      		"DEVPPWENABLE=?," +
      		"DEVPSCENCRYPT=?," +
      		"DEVPBANCAMERA=?," +
      		"DEVCPWENABLE=?," +
      		"DEVCSCENCRYPT=?," +
      		"DEVCERRCODE=?," +
      		"DEVCPWSTREN=?," +
      		"DEVCINACTIVITY=?," +
      		"DEVPENCRYPTION=?," +
      		"SECURITYPENDING=?," +
      		"ASLIMITED=?," +
      		"SECPOLICYLEVEL=?," +
      		"EXTEMAILSUPPORTED=?," +
      		"DEVPEXTERNALDOMAIN=?," +
      		"DEVCWIPELOCAL=?," +
      		"DEVCDEVICEENCRYPTED=?," +
      		"DEVCCOMPLEXPWSUPPORT=?," +
      		"DEVCDEVICEENCRYPTIONSUPPORT=?," +
      		"DEVCENCRYPTION=?," +
      		"DEVCBANCAMERASUPPORT=?," +
	        "POLICY_COMPLIANCE=?," +
	        "DELETION_STATE=?," +
	        "MOD_TIME=GETUTCDATE() " +
            "WHERE DEVICEID=? AND USERNAME=?"; 

	/**
	 * Same placeholders and order as the others, but MOD_TIME takes "current timestamp" with no
	 * timezone adjustment, so here it holds the server's local time rather than UTC.
	 */
	private static final String s_SQLCloudscape =  "UPDATE device " +
			"SET " +
      		"DEVPPWENABLE=?," +
      		"DEVPSCENCRYPT=?," +
      		"DEVPBANCAMERA=?," +
      		"DEVCPWENABLE=?," +
      		"DEVCSCENCRYPT=?," +
      		"DEVCERRCODE=?," +
      		"DEVCPWSTREN=?," +
      		"DEVCINACTIVITY=?," +
      		"DEVPENCRYPTION=?," +
      		"SECURITYPENDING=?," +
      		"ASLIMITED=?," +
      		"SECPOLICYLEVEL=?," +
      		"EXTEMAILSUPPORTED=?," +
      		"DEVPEXTERNALDOMAIN=?," +
      		"DEVCWIPELOCAL=?," +
      		"DEVCDEVICEENCRYPTED=?," +
      		"DEVCCOMPLEXPWSUPPORT=?," +
      		"DEVCDEVICEENCRYPTIONSUPPORT=?," +
      		"DEVCENCRYPTION=?," +
      		"DEVCBANCAMERASUPPORT=?," +
	        "POLICY_COMPLIANCE=?," +
	        "DELETION_STATE=?," +
	        "MOD_TIME=current timestamp " +
            "WHERE DEVICEID=? AND USERNAME=?"; 

	/**
	 * Same placeholders and order; UTC_TIMESTAMP(6) gives UTC with six fractional-second digits.
	 */
	private static final String s_MySQL =  "UPDATE device " +
			"SET " +
      		"DEVPPWENABLE=?," +
      		"DEVPSCENCRYPT=?," +
      		"DEVPBANCAMERA=?," +
      		"DEVCPWENABLE=?," +
      		"DEVCSCENCRYPT=?," +
      		"DEVCERRCODE=?," +
      		"DEVCPWSTREN=?," +
      		"DEVCINACTIVITY=?," +
      		"DEVPENCRYPTION=?," +
      		"SECURITYPENDING=?," +
      		"ASLIMITED=?," +
      		"SECPOLICYLEVEL=?," +
      		"EXTEMAILSUPPORTED=?," +
      		"DEVPEXTERNALDOMAIN=?," +
      		"DEVCWIPELOCAL=?," +
      		"DEVCDEVICEENCRYPTED=?," +
      		"DEVCCOMPLEXPWSUPPORT=?," +
      		"DEVCDEVICEENCRYPTIONSUPPORT=?," +
      		"DEVCENCRYPTION=?," +
      		"DEVCBANCAMERASUPPORT=?," +
	        "POLICY_COMPLIANCE=?," +
	        "DELETION_STATE=?," +
	        "MOD_TIME=UTC_TIMESTAMP(6) " +
            "WHERE DEVICEID=? AND USERNAME=?"; 

	// Parse out table name from SQL
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)" +
			"SET " +
      		"devPpwEnable=?," +
      		"devPSCEncrypt=?," +
      		"devPbanCamera=?," +
      		"devCpwEnable=?," +
      		"devCSCEncrypt=?," +
      		"devCerrCode=?," +
      		"devCpwStren=?," +
      		"devCinactivity=?," +
      		"devPencryption=?," +
      		"securityPending=?," +
      		"asLimited=?," +
      		"secPolicyLevel=?," +
      		"extEmailSupported=?," +
      		"devPExternalDomain=?," +
      		"devCwipeLocal=?," +
      		"devCdeviceEncrypted=?," +
      		"devCcomplexPwSupport=?," +
      		"devCdeviceEncryptionSupport=?," +
      		"devCencryption=?," +
      		"devCBanCameraSupport=?," +
	        "POLICY_COMPLIANCE=?," +
	        "DELETION_STATE=?," +
	        "mod_time=@sysdateutc " +
            "WHERE deviceid=? AND username=?");

	/**
	 * Checks the dialect in a fixed order: SQL Server, then MySQL, then Cloudscape; anything else
	 * falls through to the default text. For example, a MySQL connection that is not also reported
	 * as SQL Server gets s_MySQL. Adding a dialect means adding a text that keeps the same
	 * placeholder order as setParameters.
	 */
	public String getSqlString() {
		if (isSQLServer()) {
			return s_SQLServer;
		}
		else if (isMySQL()) {
			return s_MySQL;
		}
		else if (isCloudscape()) {
			return s_SQLCloudscape;
		}
		else {	// Default; works OK for most db's
			return s_SQLDB2;
		}		
	}

	/**
	 * One field per SET placeholder, in the same order as the SQL; each is passed to setString
	 * unchanged, with no trimming or validation.
	 */
	private final String m_devPpwEnable;
	private final String m_devPSCEncrypt;
	private final String m_devPbanCamera;
	private final String m_devCpwEnable;
	private final String m_devCSCEncrypt;
	private final String m_devCerrCode;
	private final String m_devCpwStren;
	private final String m_devCinactivity;
	private final String m_devPencryption;
	private final String m_security_pending;
	private final String m_as_limited;
	private final String m_secPolicyLevel;
	private final String m_extEmailSupported;
	private final String m_devPExternalDomain;
	private final String m_devCwipeLocal;
	private final String m_devCdeviceEncrypted;
	private final String m_devCcomplexPwSupport;
	private final String m_devCdeviceEncryptionSupport;
	private final String m_devCencryption;
	private final String m_devCBanCameraSupport;
	/**
	 * Held as primitives, so these two columns can never be bound as null, unlike the string
	 * columns above.
	 */
	private final int m_POLICY_COMPLIANCE;
	private final int m_DELETION_STATE;
	/**
	 * These two fields fill the final two placeholders (23 and 24) and pick the row; the UPDATE
	 * touches whichever rows match both values, possibly none.
	 */
	private final String m_deviceid;
	private final String m_user_name;

	/**
	 * Builds the statement and runs it under whatever executer the thread already has, returning
	 * the int that executeStatement produces.
	 */
	public static int execute(String devPpwEnable,
      		String devPSCEncrypt,
      		String devPbanCamera,
      		String devCpwEnable,
      		String devCSCEncrypt,
      		String devCerrCode,
      		String devCpwStren,
      		String devCinactivity,
      		String devPencryption,
      		String security_pending,
      		String as_limited,
      		String secPolicyLevel,
      		String extEmailSupported,
      		String devPExternalDomain,
      		String devCwipeLocal,
      		String devCdeviceEncrypted,
      		String devCcomplexPwSupport,
      		String devCdeviceEncryptionSupport,
      		String devCencryption,
      		String devCBanCameraSupport,
	        int POLICY_COMPLIANCE,
	        int DELETION_STATE,
	        String deviceid,
            String user_name) throws PersistenceException {
	// The argument order must match the constructor exactly; every parameter except two is a
	// String, so swapping two of them still compiles but writes values to the wrong columns.
	UpdateDevicePolicyCompliance q = new  UpdateDevicePolicyCompliance(
					devPpwEnable,
		      		devPSCEncrypt,
		      		devPbanCamera,
		      		devCpwEnable,
		      		devCSCEncrypt,
		      		devCerrCode,
		      		devCpwStren,
		      		devCinactivity,
		      		devPencryption,
		      		security_pending,
		      		as_limited,
		      		secPolicyLevel,
		      		extEmailSupported,
		      		devPExternalDomain,
		      		devCwipeLocal,
		      		devCdeviceEncrypted,
		      		devCcomplexPwSupport,
		      		devCdeviceEncryptionSupport,
		      		devCencryption,
		      		devCBanCameraSupport,
			        POLICY_COMPLIANCE,
			        DELETION_STATE,
			        deviceid,
		            user_name);
	// Same flags as every other entry point in this class; only the exception filter and the
	// thread-default executer vary between them.
	return q.executeStatement(false, true);
	}
	/**
	 * Executes the statement with the enterprise migration statement executer set as the thread default.
	 */
	public static int executeEnterpriseMigration(String devPpwEnable,
      		String devPSCEncrypt,
      		String devPbanCamera,
      		String devCpwEnable,
      		String devCSCEncrypt,
      		String devCerrCode,
      		String devCpwStren,
      		String devCinactivity,
      		String devPencryption,
      		String security_pending,
      		String as_limited,
      		String secPolicyLevel,
      		String extEmailSupported,
      		String devPExternalDomain,
      		String devCwipeLocal,
      		String devCdeviceEncrypted,
      		String devCcomplexPwSupport,
      		String devCdeviceEncryptionSupport,
      		String devCencryption,
      		String devCBanCameraSupport,
	        int POLICY_COMPLIANCE,
	        int DELETION_STATE,
	        String deviceid,
            String user_name) throws PersistenceException {
		// The executer is installed before the try and applies to statements run on this thread
		// until it is reset.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			UpdateDevicePolicyCompliance q = new  UpdateDevicePolicyCompliance(
					devPpwEnable,
		      		devPSCEncrypt,
		      		devPbanCamera,
		      		devCpwEnable,
		      		devCSCEncrypt,
		      		devCerrCode,
		      		devCpwStren,
		      		devCinactivity,
		      		devPencryption,
		      		security_pending,
		      		as_limited,
		      		secPolicyLevel,
		      		extEmailSupported,
		      		devPExternalDomain,
		      		devCwipeLocal,
		      		devCdeviceEncrypted,
		      		devCcomplexPwSupport,
		      		devCdeviceEncryptionSupport,
		      		devCencryption,
		      		devCBanCameraSupport,
			        POLICY_COMPLIANCE,
			        DELETION_STATE,
			        deviceid,
		            user_name);
			// Runs while the migration executer is the thread default, so this statement goes
			// through that executer and not the usual one.
			ret = q.executeStatement(false, true);
		} finally {
			// Runs in finally, so the thread default is restored both on normal return and when
			// executeStatement throws PersistenceException; without it, later statements on a
			// pooled thread would keep using the migration executer.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	/**
	 * This method executes the statement using the given SQL exception filter.
	 */
	public static int execute(String devPpwEnable,
      		String devPSCEncrypt,
      		String devPbanCamera,
      		String devCpwEnable,
      		String devCSCEncrypt,
      		String devCerrCode,
      		String devCpwStren,
      		String devCinactivity,
      		String devPencryption,
      		String security_pending,
      		String as_limited,
      		String secPolicyLevel,
      		String extEmailSupported,
      		String devPExternalDomain,
      		String devCwipeLocal,
      		String devCdeviceEncrypted,
      		String devCcomplexPwSupport,
      		String devCdeviceEncryptionSupport,
      		String devCencryption,
      		String devCBanCameraSupport,
	        int POLICY_COMPLIANCE,
	        int DELETION_STATE,
	        String deviceid,
            String user_name, ISQLExceptionFilter filter) throws PersistenceException {
	// Same construction as the filterless overload; only the executeStatement call below differs.
	UpdateDevicePolicyCompliance q = new  UpdateDevicePolicyCompliance(
					devPpwEnable,
		      		devPSCEncrypt,
		      		devPbanCamera,
		      		devCpwEnable,
		      		devCSCEncrypt,
		      		devCerrCode,
		      		devCpwStren,
		      		devCinactivity,
		      		devPencryption,
		      		security_pending,
		      		as_limited,
		      		secPolicyLevel,
		      		extEmailSupported,
		      		devPExternalDomain,
		      		devCwipeLocal,
		      		devCdeviceEncrypted,
		      		devCcomplexPwSupport,
		      		devCdeviceEncryptionSupport,
		      		devCencryption,
		      		devCBanCameraSupport,
			        POLICY_COMPLIANCE,
			        DELETION_STATE,
			        deviceid,
		            user_name);
	// The filter is handed to the inherited executeStatement, which decides how SQLExceptions are
	// handled.
	return q.executeStatement(filter, false, true);
	}

	/**
	 * Executes the statement with the enterprise migration statement executer set as the thread default,
	 * using the given SQL exception filter.
	 */
	public static int executeEnterpriseMigration(String devPpwEnable,
      		String devPSCEncrypt,
      		String devPbanCamera,
      		String devCpwEnable,
      		String devCSCEncrypt,
      		String devCerrCode,
      		String devCpwStren,
      		String devCinactivity,
      		String devPencryption,
      		String security_pending,
      		String as_limited,
      		String secPolicyLevel,
      		String extEmailSupported,
      		String devPExternalDomain,
      		String devCwipeLocal,
      		String devCdeviceEncrypted,
      		String devCcomplexPwSupport,
      		String devCdeviceEncryptionSupport,
      		String devCencryption,
      		String devCBanCameraSupport,
	        int POLICY_COMPLIANCE,
	        int DELETION_STATE,
	        String deviceid,
            String user_name, ISQLExceptionFilter filter) throws PersistenceException {
		// Combines the migration executer with a caller-supplied filter; set-before-try and
		// reset-in-finally work the same way as the filterless migration variant.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			UpdateDevicePolicyCompliance q = new  UpdateDevicePolicyCompliance(
					devPpwEnable,
		      		devPSCEncrypt,
		      		devPbanCamera,
		      		devCpwEnable,
		      		devCSCEncrypt,
		      		devCerrCode,
		      		devCpwStren,
		      		devCinactivity,
		      		devPencryption,
		      		security_pending,
		      		as_limited,
		      		secPolicyLevel,
		      		extEmailSupported,
		      		devPExternalDomain,
		      		devCwipeLocal,
		      		devCdeviceEncrypted,
		      		devCcomplexPwSupport,
		      		devCdeviceEncryptionSupport,
		      		devCencryption,
		      		devCBanCameraSupport,
			        POLICY_COMPLIANCE,
			        DELETION_STATE,
			        deviceid,
		            user_name);
			// Filter and flags are the same as in the non-migration filtered overload; only the
			// thread's executer differs.
			ret = q.executeStatement(filter, false, true);
		} finally {
			// Restores the thread default even if the filtered execution throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Only stores the arguments; nothing is bound or run until executeStatement calls
	 * setParameters.
	 */
	public UpdateDevicePolicyCompliance(String devPpwEnable,
      		String devPSCEncrypt,
      		String devPbanCamera,
      		String devCpwEnable,
      		String devCSCEncrypt,
      		String devCerrCode,
      		String devCpwStren,
      		String devCinactivity,
      		String devPencryption,
      		String security_pending,
      		String as_limited,
      		String secPolicyLevel,
      		String extEmailSupported,
      		String devPExternalDomain,
      		String devCwipeLocal,
      		String devCdeviceEncrypted,
      		String devCcomplexPwSupport,
      		String devCdeviceEncryptionSupport,
      		String devCencryption,
      		String devCBanCameraSupport,
	        int POLICY_COMPLIANCE,
	        int DELETION_STATE,
	        String deviceid,
            String user_name) {
		// Each assignment below matches one placeholder position.
		super();
		m_devPpwEnable = devPpwEnable;
		m_devPSCEncrypt = devPSCEncrypt;
		m_devPbanCamera = devPbanCamera;
		m_devCpwEnable = devCpwEnable;	
		m_devCSCEncrypt = devCSCEncrypt;	
		m_devCerrCode = devCerrCode;
		m_devCpwStren = devCpwStren;
		m_devCinactivity = devCinactivity;
		m_devPencryption = devPencryption;

		m_security_pending = security_pending;
		m_as_limited = as_limited;
		m_secPolicyLevel = secPolicyLevel;	
		m_extEmailSupported = extEmailSupported;	
		m_devPExternalDomain = devPExternalDomain;	
		m_devCwipeLocal = devCwipeLocal;
		m_devCdeviceEncrypted = devCdeviceEncrypted;
		m_devCcomplexPwSupport = devCcomplexPwSupport;
		m_devCdeviceEncryptionSupport = devCdeviceEncryptionSupport;
		m_devCencryption = devCencryption;
		m_devCBanCameraSupport = devCBanCameraSupport;
		m_POLICY_COMPLIANCE = POLICY_COMPLIANCE;
		m_DELETION_STATE = DELETION_STATE;
		m_deviceid = deviceid;
		m_user_name = user_name;
	}


	/**
	 * JDBC parameter indexes start at 1, and each index++ moves to the next placeholder. Working
	 * through the order: the 20 string fields use 1 to 20, m_POLICY_COMPLIANCE is 21,
	 * m_DELETION_STATE is 22, m_deviceid is 23 and m_user_name is 24. That final 24 must equal the
	 * number of question marks in every dialect text.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		int index = 1;
		statement.setString(index++, m_devPpwEnable);
		statement.setString(index++, m_devPSCEncrypt);
		statement.setString(index++, m_devPbanCamera);
		statement.setString(index++, m_devCpwEnable);
		statement.setString(index++, m_devCSCEncrypt);
		statement.setString(index++, m_devCerrCode);
		statement.setString(index++, m_devCpwStren);
		statement.setString(index++, m_devCinactivity);
		statement.setString(index++, m_devPencryption);

		statement.setString(index++, m_security_pending);
		statement.setString(index++, m_as_limited);
		statement.setString(index++, m_secPolicyLevel);
		statement.setString(index++, m_extEmailSupported);
		statement.setString(index++, m_devPExternalDomain);
		statement.setString(index++, m_devCwipeLocal);
		statement.setString(index++, m_devCdeviceEncrypted);
		statement.setString(index++, m_devCcomplexPwSupport);
		statement.setString(index++, m_devCdeviceEncryptionSupport);
		statement.setString(index++, m_devCencryption);
		statement.setString(index++, m_devCBanCameraSupport);

		// Bound with setInt because these two columns are filled from ints; moving them would
		// shift every later index and send the WHERE keys to the wrong placeholders.
		statement.setInt(index++, m_POLICY_COMPLIANCE);
		statement.setInt(index++, m_DELETION_STATE);

		// The WHERE keys come last because they follow all the SET placeholders in the SQL text.
		statement.setString(index++, m_deviceid);
		statement.setString(index++, m_user_name);
	}
}
