/*
 * Writes 39 column values and a fresh UTC modification time into every row of the device table
 * whose deviceid and username match the two key arguments. Callers use one of four static entry
 * points. They differ only in whether an ISQLExceptionFilter is passed on and whether an
 * EnterpriseMigrationStatementExecutor is installed around the call. Each one builds an immutable
 * instance from its 41 arguments and calls the inherited executeStatement. That method takes its
 * SQL text from getSqlString and fills it through setParameters. The constructor arguments, the
 * fields, the placeholders in all four SQL strings and the bind indexes must all keep the same
 * order.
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
 * Statement template:
 * <pre>UPDATE @tab(DEVICE)
 * SET
 *   devPpwLen=?,
 *   devPbanCameraAction=?,
 *   devPpwExpiration=?,
 *   devPbanCamera=?,
 *   devPpwReqUpperLower=?,
 *   devPmaxAtt=?,
 *   devPpwReqAlphanumeric=?,
 *   devPpwComplexNum=?,
 *   devPApprovalEnable=?,
 *   devPApprovalNumber=?,
 *   devPinactivity=?,
 *   devPpwComplex=?,
 *   devPwipeLocal=?,
 *   devPpwEnable=?,
 *   devPbanUnsecureAction=?,
 *   devPbanUnsecure=?,
 *   devPpwHistory=?,
 *   devPpwAction=?,
 *   devPapplEncryption=?,
 *   devPwipeEnable=?,
 *   extEmailSupported=?,
 *   devPExternalDomain=?,
 *   devPAppLevelPw=?,
 *   devPdisableLocalPwStorage=?,
 *   devPdisableCopyToClipboard=?,
 *   devPdisableExportAttachments=?,
 *   devPpwType=?,
 *   devPencryption=?,
 *   applLevelPwSupport=?,
 *   devPAppLevelPwTimeout=?,
 *   devPappLevelPwWipeEnable=?,
 *   devPappLevelPwWipeCount=?,
 *   devPSCEncrypt=?,
 *   POLICY_COMPLIANCE=?,
 *   devPAppLevelPwLen=?,
 *   devPAppLevelPwStrength=?,
 *   devPAppLevelPwExpiration=?,
 *   devPAppLevelPwHistory=?,
 *   DELETION_STATE=?,
 *   mod_time=@sysdateutc 
 * WHERE
 *   deviceid=? AND
 *   username=?
 * </pre>
 */
@SuppressWarnings( { "unused", "nls", "boxing" } )
public final class UpdateDevicePolicySettings extends AbstractUpdateStatement {
    
    // DB2 text, which getSqlString also returns for any database that none of its other checks
    // recognises. Each of the four strings is the Javadoc template with @tab(DEVICE) written out
    // as device and the column names upper-cased. They differ only in the MOD_TIME expression:
    // here it is the DB2 idiom that subtracts the current timezone offset from the local timestamp
    // to get UTC. Adding or removing a column means editing all four strings, the template given
    // to getTableNameFromSQL, the fields, the constructor, the four entry points and
    // setParameters.
    private static final String s_SQLDB2 = "UPDATE device SET DEVPPWLEN=?,DEVPBANCAMERAACTION=?,DEVPPWEXPIRATION=?,DEVPBANCAMERA=?,DEVPPWREQUPPERLOWER=?,DEVPMAXATT=?,DEVPPWREQALPHANUMERIC=?,DEVPPWCOMPLEXNUM=?,DEVPAPPROVALENABLE=?,DEVPAPPROVALNUMBER=?,DEVPINACTIVITY=?,DEVPPWCOMPLEX=?,DEVPWIPELOCAL=?,DEVPPWENABLE=?,DEVPBANUNSECUREACTION=?,DEVPBANUNSECURE=?,DEVPPWHISTORY=?,DEVPPWACTION=?,DEVPAPPLENCRYPTION=?,DEVPWIPEENABLE=?,EXTEMAILSUPPORTED=?,DEVPEXTERNALDOMAIN=?,DEVPAPPLEVELPW=?,DEVPDISABLELOCALPWSTORAGE=?,DEVPDISABLECOPYTOCLIPBOARD=?,DEVPDISABLEEXPORTATTACHMENTS=?,DEVPPWTYPE=?,DEVPENCRYPTION=?,APPLLEVELPWSUPPORT=?,DEVPAPPLEVELPWTIMEOUT=?,DEVPAPPLEVELPWWIPEENABLE=?,DEVPAPPLEVELPWWIPECOUNT=?,DEVPSCENCRYPT=?,POLICY_COMPLIANCE=?,DEVPAPPLEVELPWLEN=?,DEVPAPPLEVELPWSTRENGTH=?,DEVPAPPLEVELPWEXPIRATION=?,DEVPAPPLEVELPWHISTORY=?,DELETION_STATE=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
    // SQL Server variant, where GETUTCDATE() stamps MOD_TIME with the server's current UTC date
    // and time. Its 41 placeholders must line up with the DB2 string one for one, because
    // setParameters binds the same indexes whichever string getSqlString returns. For example,
    // index 34 must be POLICY_COMPLIANCE here as well.
    private static final String s_SQLServer = "UPDATE device SET DEVPPWLEN=?,DEVPBANCAMERAACTION=?,DEVPPWEXPIRATION=?,DEVPBANCAMERA=?,DEVPPWREQUPPERLOWER=?,DEVPMAXATT=?,DEVPPWREQALPHANUMERIC=?,DEVPPWCOMPLEXNUM=?,DEVPAPPROVALENABLE=?,DEVPAPPROVALNUMBER=?,DEVPINACTIVITY=?,DEVPPWCOMPLEX=?,DEVPWIPELOCAL=?,DEVPPWENABLE=?,DEVPBANUNSECUREACTION=?,DEVPBANUNSECURE=?,DEVPPWHISTORY=?,DEVPPWACTION=?,DEVPAPPLENCRYPTION=?,DEVPWIPEENABLE=?,EXTEMAILSUPPORTED=?,DEVPEXTERNALDOMAIN=?,DEVPAPPLEVELPW=?,DEVPDISABLELOCALPWSTORAGE=?,DEVPDISABLECOPYTOCLIPBOARD=?,DEVPDISABLEEXPORTATTACHMENTS=?,DEVPPWTYPE=?,DEVPENCRYPTION=?,APPLLEVELPWSUPPORT=?,DEVPAPPLEVELPWTIMEOUT=?,DEVPAPPLEVELPWWIPEENABLE=?,DEVPAPPLEVELPWWIPECOUNT=?,DEVPSCENCRYPT=?,POLICY_COMPLIANCE=?,DEVPAPPLEVELPWLEN=?,DEVPAPPLEVELPWSTRENGTH=?,DEVPAPPLEVELPWEXPIRATION=?,DEVPAPPLEVELPWHISTORY=?,DELETION_STATE=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
    // Cloudscape variant, where MOD_TIME is set to current timestamp with no timezone arithmetic,
    // unlike the DB2 text. It keeps the same 39 SET placeholders followed by the two WHERE
    // placeholders, so the shared binding still lines up.
    private static final String s_SQLCloudscape = "UPDATE device SET DEVPPWLEN=?,DEVPBANCAMERAACTION=?,DEVPPWEXPIRATION=?,DEVPBANCAMERA=?,DEVPPWREQUPPERLOWER=?,DEVPMAXATT=?,DEVPPWREQALPHANUMERIC=?,DEVPPWCOMPLEXNUM=?,DEVPAPPROVALENABLE=?,DEVPAPPROVALNUMBER=?,DEVPINACTIVITY=?,DEVPPWCOMPLEX=?,DEVPWIPELOCAL=?,DEVPPWENABLE=?,DEVPBANUNSECUREACTION=?,DEVPBANUNSECURE=?,DEVPPWHISTORY=?,DEVPPWACTION=?,DEVPAPPLENCRYPTION=?,DEVPWIPEENABLE=?,EXTEMAILSUPPORTED=?,DEVPEXTERNALDOMAIN=?,DEVPAPPLEVELPW=?,DEVPDISABLELOCALPWSTORAGE=?,DEVPDISABLECOPYTOCLIPBOARD=?,DEVPDISABLEEXPORTATTACHMENTS=?,DEVPPWTYPE=?,DEVPENCRYPTION=?,APPLLEVELPWSUPPORT=?,DEVPAPPLEVELPWTIMEOUT=?,DEVPAPPLEVELPWWIPEENABLE=?,DEVPAPPLEVELPWWIPECOUNT=?,DEVPSCENCRYPT=?,POLICY_COMPLIANCE=?,DEVPAPPLEVELPWLEN=?,DEVPAPPLEVELPWSTRENGTH=?,DEVPAPPLEVELPWEXPIRATION=?,DEVPAPPLEVELPWHISTORY=?,DELETION_STATE=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";
    // MySQL variant, where UTC_TIMESTAMP(6) gives the current UTC time with six fractional-second
    // digits, that is, microseconds. The rest of the text is identical to the other three dialect
    // strings.
    private static final String s_MySQL = "UPDATE device SET DEVPPWLEN=?,DEVPBANCAMERAACTION=?,DEVPPWEXPIRATION=?,DEVPBANCAMERA=?,DEVPPWREQUPPERLOWER=?,DEVPMAXATT=?,DEVPPWREQALPHANUMERIC=?,DEVPPWCOMPLEXNUM=?,DEVPAPPROVALENABLE=?,DEVPAPPROVALNUMBER=?,DEVPINACTIVITY=?,DEVPPWCOMPLEX=?,DEVPWIPELOCAL=?,DEVPPWENABLE=?,DEVPBANUNSECUREACTION=?,DEVPBANUNSECURE=?,DEVPPWHISTORY=?,DEVPPWACTION=?,DEVPAPPLENCRYPTION=?,DEVPWIPEENABLE=?,EXTEMAILSUPPORTED=?,DEVPEXTERNALDOMAIN=?,DEVPAPPLEVELPW=?,DEVPDISABLELOCALPWSTORAGE=?,DEVPDISABLECOPYTOCLIPBOARD=?,DEVPDISABLEEXPORTATTACHMENTS=?,DEVPPWTYPE=?,DEVPENCRYPTION=?,APPLLEVELPWSUPPORT=?,DEVPAPPLEVELPWTIMEOUT=?,DEVPAPPLEVELPWWIPEENABLE=?,DEVPAPPLEVELPWWIPECOUNT=?,DEVPSCENCRYPT=?,POLICY_COMPLIANCE=?,DEVPAPPLEVELPWLEN=?,DEVPAPPLEVELPWSTRENGTH=?,DEVPAPPLEVELPWEXPIRATION=?,DEVPAPPLEVELPWHISTORY=?,DELETION_STATE=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";
    // Computed once when the class is initialised, by handing the template with its @tab(DEVICE)
    // and @sysdateutc markers to SqlCalendarUtils.getTableNameFromSQL. Any exception thrown there
    // surfaces as an ExceptionInInitializerError on first use of the class, before any entry point
    // can run. When a column changes, this template text must be edited along with the four
    // dialect strings.
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET devPpwLen=?,devPbanCameraAction=?,devPpwExpiration=?,devPbanCamera=?,devPpwReqUpperLower=?,devPmaxAtt=?,devPpwReqAlphanumeric=?,devPpwComplexNum=?,devPApprovalEnable=?,devPApprovalNumber=?,devPinactivity=?,devPpwComplex=?,devPwipeLocal=?,devPpwEnable=?,devPbanUnsecureAction=?,devPbanUnsecure=?,devPpwHistory=?,devPpwAction=?,devPapplEncryption=?,devPwipeEnable=?,extEmailSupported=?,devPExternalDomain=?,devPAppLevelPw=?,devPdisableLocalPwStorage=?,devPdisableCopyToClipboard=?,devPdisableExportAttachments=?,devPpwType=?,devPencryption=?,applLevelPwSupport=?,devPAppLevelPwTimeout=?,devPappLevelPwWipeEnable=?,devPappLevelPwWipeCount=?,devPSCEncrypt=?,POLICY_COMPLIANCE=?,devPAppLevelPwLen=?,devPAppLevelPwStrength=?,devPAppLevelPwExpiration=?,devPAppLevelPwHistory=?,DELETION_STATE=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

    // The values for SET placeholders 1 to 33 and 35 to 38 are held as Strings and bound with
    // setString, whatever type the database column has. This class does no conversion, so any
    // coercion happens in the driver or the database. Every field is final and assigned only in
    // the constructor, so an instance never changes after it is built.
    private final String m_devPpwLen;
    private final String m_devPbanCameraAction;
    private final String m_devPpwExpiration;
    private final String m_devPbanCamera;
    private final String m_devPpwReqUpperLower;
    private final String m_devPmaxAtt;
    private final String m_devPpwReqAlphanumeric;
    private final String m_devPpwComplexNum;
    private final String m_devPApprovalEnable;
    private final String m_devPApprovalNumber;
    private final String m_devPinactivity;
    private final String m_devPpwComplex;
    private final String m_devPwipeLocal;
    private final String m_devPpwEnable;
    private final String m_devPbanUnsecureAction;
    private final String m_devPbanUnsecure;
    private final String m_devPpwHistory;
    private final String m_devPpwAction;
    private final String m_devPapplEncryption;
    private final String m_devPwipeEnable;
    private final String m_extEmailSupported;
    private final String m_devPExternalDomain;
    private final String m_devPAppLevelPw;
    private final String m_devPdisableLocalPwStorage;
    private final String m_devPdisableCopyToClipboard;
    private final String m_devPdisableExportAttachments;
    private final String m_devPpwType;
    private final String m_devPencryption;
    private final String m_applLevelPwSupport;
    private final String m_devPAppLevelPwTimeout;
    private final String m_devPappLevelPwWipeEnable;
    private final String m_devPappLevelPwWipeCount;
    private final String m_devPSCEncrypt;
    // One of only two int fields, bound with setInt at index 34. Being a primitive, it always
    // carries a number and can never be null, unlike the String fields beside it.
    private final int m_POLICY_COMPLIANCE;
    private final String m_devPAppLevelPwLen;
    private final String m_devPAppLevelPwStrength;
    private final String m_devPAppLevelPwExpiration;
    private final String m_devPAppLevelPwHistory;
    // The second int field, bound with setInt at index 39. That is the last SET placeholder, since
    // MOD_TIME that follows it is computed by the database and takes no parameter.
    private final int m_DELETION_STATE;
    // Together with m_user_name this forms the WHERE key, bound at indexes 40 and 41. A row
    // changes only when both columns equal these values. If either value differs from every stored
    // row, the UPDATE simply matches nothing. Under standard SQL a key bound as NULL never
    // satisfies the equality either.
    private final String m_deviceid;
    // Bound at index 41 to the USERNAME column, despite the underscore in the field name.
    private final String m_user_name;

    // Copies each argument into the field at the same position and does nothing else: no
    // validation, trimming or defaults. Null Strings and any int values therefore reach
    // setParameters exactly as given. The arguments follow the SET column order, with the two int
    // values at positions 34 and 39 and the two key values last. This keeps the mapping from
    // argument to placeholder positional throughout.
    public UpdateDevicePolicySettings(
            String aDevPpwLen,
            String aDevPbanCameraAction,
            String aDevPpwExpiration,
            String aDevPbanCamera,
            String aDevPpwReqUpperLower,
            String aDevPmaxAtt,
            String aDevPpwReqAlphanumeric,
            String aDevPpwComplexNum,
            String aDevPApprovalEnable,
            String aDevPApprovalNumber,
            String aDevPinactivity,
            String aDevPpwComplex,
            String aDevPwipeLocal,
            String aDevPpwEnable,
            String aDevPbanUnsecureAction,
            String aDevPbanUnsecure,
            String aDevPpwHistory,
            String aDevPpwAction,
            String aDevPapplEncryption,
            String aDevPwipeEnable,
            String aExtEmailSupported,
            String aDevPExternalDomain,
            String aDevPAppLevelPw,
            String aDevPdisableLocalPwStorage,
            String aDevPdisableCopyToClipboard,
            String aDevPdisableExportAttachments,
            String aDevPpwType,
            String aDevPencryption,
            String aApplLevelPwSupport,
            String aDevPAppLevelPwTimeout,
            String aDevPappLevelPwWipeEnable,
            String aDevPappLevelPwWipeCount,
            String aDevPSCEncrypt,
            int aPOLICY_COMPLIANCE,
            String aDevPAppLevelPwLen,
            String aDevPAppLevelPwStrength,
            String aDevPAppLevelPwExpiration,
            String aDevPAppLevelPwHistory,
            int aDELETION_STATE,
            String aDeviceid,
            String aUser_name ) {
        // Each field receives the argument at the same position. Swapping two String arguments
        // here, or at a call site, still compiles, because all of them share one type. The value
        // would then be written into the neighbouring column with no error at runtime.
        m_devPpwLen = aDevPpwLen;
        m_devPbanCameraAction = aDevPbanCameraAction;
        m_devPpwExpiration = aDevPpwExpiration;
        m_devPbanCamera = aDevPbanCamera;
        m_devPpwReqUpperLower = aDevPpwReqUpperLower;
        m_devPmaxAtt = aDevPmaxAtt;
        m_devPpwReqAlphanumeric = aDevPpwReqAlphanumeric;
        m_devPpwComplexNum = aDevPpwComplexNum;
        m_devPApprovalEnable = aDevPApprovalEnable;
        m_devPApprovalNumber = aDevPApprovalNumber;
        m_devPinactivity = aDevPinactivity;
        m_devPpwComplex = aDevPpwComplex;
        m_devPwipeLocal = aDevPwipeLocal;
        m_devPpwEnable = aDevPpwEnable;
        m_devPbanUnsecureAction = aDevPbanUnsecureAction;
        m_devPbanUnsecure = aDevPbanUnsecure;
        m_devPpwHistory = aDevPpwHistory;
        m_devPpwAction = aDevPpwAction;
        m_devPapplEncryption = aDevPapplEncryption;
        m_devPwipeEnable = aDevPwipeEnable;
        m_extEmailSupported = aExtEmailSupported;
        m_devPExternalDomain = aDevPExternalDomain;
        m_devPAppLevelPw = aDevPAppLevelPw;
        m_devPdisableLocalPwStorage = aDevPdisableLocalPwStorage;
        m_devPdisableCopyToClipboard = aDevPdisableCopyToClipboard;
        m_devPdisableExportAttachments = aDevPdisableExportAttachments;
        m_devPpwType = aDevPpwType;
        m_devPencryption = aDevPencryption;
        m_applLevelPwSupport = aApplLevelPwSupport;
        m_devPAppLevelPwTimeout = aDevPAppLevelPwTimeout;
        m_devPappLevelPwWipeEnable = aDevPappLevelPwWipeEnable;
        m_devPappLevelPwWipeCount = aDevPappLevelPwWipeCount;
        m_devPSCEncrypt = aDevPSCEncrypt;
        // The int arguments sit at positions 34 and 39 of 41, which are also their bind indexes in
        // setParameters.
        m_POLICY_COMPLIANCE = aPOLICY_COMPLIANCE;
        m_devPAppLevelPwLen = aDevPAppLevelPwLen;
        m_devPAppLevelPwStrength = aDevPAppLevelPwStrength;
        m_devPAppLevelPwExpiration = aDevPAppLevelPwExpiration;
        m_devPAppLevelPwHistory = aDevPAppLevelPwHistory;
        m_DELETION_STATE = aDELETION_STATE;
        // The key values come last here, just as the WHERE placeholders come last in every dialect
        // string.
        m_deviceid = aDeviceid;
        m_user_name = aUser_name;
    }

    // Plain entry point: builds an instance and runs it through executeStatement with no exception
    // filter and no executer override. Example: a call with deviceid "D1" and username "u1"
    // rewrites the 39 listed columns and MOD_TIME of every device row whose DEVICEID is 'D1' and
    // whose USERNAME is 'u1'. Rows with other keys are left alone.
    public static int execute(    String aDevPpwLen,
                                  String aDevPbanCameraAction,
                                  String aDevPpwExpiration,
                                  String aDevPbanCamera,
                                  String aDevPpwReqUpperLower,
                                  String aDevPmaxAtt,
                                  String aDevPpwReqAlphanumeric,
                                  String aDevPpwComplexNum,
                                  String aDevPApprovalEnable,
                                  String aDevPApprovalNumber,
                                  String aDevPinactivity,
                                  String aDevPpwComplex,
                                  String aDevPwipeLocal,
                                  String aDevPpwEnable,
                                  String aDevPbanUnsecureAction,
                                  String aDevPbanUnsecure,
                                  String aDevPpwHistory,
                                  String aDevPpwAction,
                                  String aDevPapplEncryption,
                                  String aDevPwipeEnable,
                                  String aExtEmailSupported,
                                  String aDevPExternalDomain,
                                  String aDevPAppLevelPw,
                                  String aDevPdisableLocalPwStorage,
                                  String aDevPdisableCopyToClipboard,
                                  String aDevPdisableExportAttachments,
                                  String aDevPpwType,
                                  String aDevPencryption,
                                  String aApplLevelPwSupport,
                                  String aDevPAppLevelPwTimeout,
                                  String aDevPappLevelPwWipeEnable,
                                  String aDevPappLevelPwWipeCount,
                                  String aDevPSCEncrypt,
                                  int aPOLICY_COMPLIANCE,
                                  String aDevPAppLevelPwLen,
                                  String aDevPAppLevelPwStrength,
                                  String aDevPAppLevelPwExpiration,
                                  String aDevPAppLevelPwHistory,
                                  int aDELETION_STATE,
                                  String aDeviceid,
                                  String aUser_name )
                           throws PersistenceException {
        // A new instance is created for each call, so no state is shared between calls. Two
        // threads calling at once each bind their own values.
        UpdateDevicePolicySettings    q = new UpdateDevicePolicySettings(
                                                                              aDevPpwLen,
                                                                              aDevPbanCameraAction,
                                                                              aDevPpwExpiration,
                                                                              aDevPbanCamera,
                                                                              aDevPpwReqUpperLower,
                                                                              aDevPmaxAtt,
                                                                              aDevPpwReqAlphanumeric,
                                                                              aDevPpwComplexNum,
                                                                              aDevPApprovalEnable,
                                                                              aDevPApprovalNumber,
                                                                              aDevPinactivity,
                                                                              aDevPpwComplex,
                                                                              aDevPwipeLocal,
                                                                              aDevPpwEnable,
                                                                              aDevPbanUnsecureAction,
                                                                              aDevPbanUnsecure,
                                                                              aDevPpwHistory,
                                                                              aDevPpwAction,
                                                                              aDevPapplEncryption,
                                                                              aDevPwipeEnable,
                                                                              aExtEmailSupported,
                                                                              aDevPExternalDomain,
                                                                              aDevPAppLevelPw,
                                                                              aDevPdisableLocalPwStorage,
                                                                              aDevPdisableCopyToClipboard,
                                                                              aDevPdisableExportAttachments,
                                                                              aDevPpwType,
                                                                              aDevPencryption,
                                                                              aApplLevelPwSupport,
                                                                              aDevPAppLevelPwTimeout,
                                                                              aDevPappLevelPwWipeEnable,
                                                                              aDevPappLevelPwWipeCount,
                                                                              aDevPSCEncrypt,
                                                                              aPOLICY_COMPLIANCE,
                                                                              aDevPAppLevelPwLen,
                                                                              aDevPAppLevelPwStrength,
                                                                              aDevPAppLevelPwExpiration,
                                                                              aDevPAppLevelPwHistory,
                                                                              aDELETION_STATE,
                                                                              aDeviceid,
                                                                              aUser_name );
        // Returns the int from executeStatement unchanged. All four entry points pass the same two
        // boolean flags, false then true, so the overloads behave alike apart from the filter and
        // the executer.
        return q.executeStatement( false, true );
    }



    // Same update as the plain execute, but run while an EnterpriseMigrationStatementExecutor is
    // registered through StatementExecuter as the thread default. The statement is therefore
    // carried out by that executer rather than by whichever default would otherwise apply. The
    // argument list is identical to execute, so a caller can switch between the two without
    // reordering anything.
    public static int executeEnterpriseMigration(    String aDevPpwLen,
                                                     String aDevPbanCameraAction,
                                                     String aDevPpwExpiration,
                                                     String aDevPbanCamera,
                                                     String aDevPpwReqUpperLower,
                                                     String aDevPmaxAtt,
                                                     String aDevPpwReqAlphanumeric,
                                                     String aDevPpwComplexNum,
                                                     String aDevPApprovalEnable,
                                                     String aDevPApprovalNumber,
                                                     String aDevPinactivity,
                                                     String aDevPpwComplex,
                                                     String aDevPwipeLocal,
                                                     String aDevPpwEnable,
                                                     String aDevPbanUnsecureAction,
                                                     String aDevPbanUnsecure,
                                                     String aDevPpwHistory,
                                                     String aDevPpwAction,
                                                     String aDevPapplEncryption,
                                                     String aDevPwipeEnable,
                                                     String aExtEmailSupported,
                                                     String aDevPExternalDomain,
                                                     String aDevPAppLevelPw,
                                                     String aDevPdisableLocalPwStorage,
                                                     String aDevPdisableCopyToClipboard,
                                                     String aDevPdisableExportAttachments,
                                                     String aDevPpwType,
                                                     String aDevPencryption,
                                                     String aApplLevelPwSupport,
                                                     String aDevPAppLevelPwTimeout,
                                                     String aDevPappLevelPwWipeEnable,
                                                     String aDevPappLevelPwWipeCount,
                                                     String aDevPSCEncrypt,
                                                     int aPOLICY_COMPLIANCE,
                                                     String aDevPAppLevelPwLen,
                                                     String aDevPAppLevelPwStrength,
                                                     String aDevPAppLevelPwExpiration,
                                                     String aDevPAppLevelPwHistory,
                                                     int aDELETION_STATE,
                                                     String aDeviceid,
                                                     String aUser_name )
                                    throws PersistenceException {
        // The executer is installed before the instance is built and outside the try. The
        // constructor only assigns fields, so nothing of this class's own can throw between this
        // call and the try whose finally undoes it.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        // Construction is the same as in execute. Only the executer setting that surrounds it
        // differs.
        UpdateDevicePolicySettings    q = new UpdateDevicePolicySettings(
                                                                              aDevPpwLen,
                                                                              aDevPbanCameraAction,
                                                                              aDevPpwExpiration,
                                                                              aDevPbanCamera,
                                                                              aDevPpwReqUpperLower,
                                                                              aDevPmaxAtt,
                                                                              aDevPpwReqAlphanumeric,
                                                                              aDevPpwComplexNum,
                                                                              aDevPApprovalEnable,
                                                                              aDevPApprovalNumber,
                                                                              aDevPinactivity,
                                                                              aDevPpwComplex,
                                                                              aDevPwipeLocal,
                                                                              aDevPpwEnable,
                                                                              aDevPbanUnsecureAction,
                                                                              aDevPbanUnsecure,
                                                                              aDevPpwHistory,
                                                                              aDevPpwAction,
                                                                              aDevPapplEncryption,
                                                                              aDevPwipeEnable,
                                                                              aExtEmailSupported,
                                                                              aDevPExternalDomain,
                                                                              aDevPAppLevelPw,
                                                                              aDevPdisableLocalPwStorage,
                                                                              aDevPdisableCopyToClipboard,
                                                                              aDevPdisableExportAttachments,
                                                                              aDevPpwType,
                                                                              aDevPencryption,
                                                                              aApplLevelPwSupport,
                                                                              aDevPAppLevelPwTimeout,
                                                                              aDevPappLevelPwWipeEnable,
                                                                              aDevPappLevelPwWipeCount,
                                                                              aDevPSCEncrypt,
                                                                              aPOLICY_COMPLIANCE,
                                                                              aDevPAppLevelPwLen,
                                                                              aDevPAppLevelPwStrength,
                                                                              aDevPAppLevelPwExpiration,
                                                                              aDevPAppLevelPwHistory,
                                                                              aDELETION_STATE,
                                                                              aDeviceid,
                                                                              aUser_name );
        // The try wraps only the execution, which is the step declared to throw
        // PersistenceException. The return value passes through the finally unchanged.
        try {
            return q.executeStatement( false, true );
        } finally {
            // Runs on a normal return and when executeStatement throws. In either case, later
            // statements on this thread are not left using the migration executer.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }


    // Same as the first execute, except that aFilter is handed to the three-argument
    // executeStatement. This class never inspects the filter itself. Every other argument is
    // stored and bound exactly as in the filterless overload.
    public static int execute(    String aDevPpwLen,
                                  String aDevPbanCameraAction,
                                  String aDevPpwExpiration,
                                  String aDevPbanCamera,
                                  String aDevPpwReqUpperLower,
                                  String aDevPmaxAtt,
                                  String aDevPpwReqAlphanumeric,
                                  String aDevPpwComplexNum,
                                  String aDevPApprovalEnable,
                                  String aDevPApprovalNumber,
                                  String aDevPinactivity,
                                  String aDevPpwComplex,
                                  String aDevPwipeLocal,
                                  String aDevPpwEnable,
                                  String aDevPbanUnsecureAction,
                                  String aDevPbanUnsecure,
                                  String aDevPpwHistory,
                                  String aDevPpwAction,
                                  String aDevPapplEncryption,
                                  String aDevPwipeEnable,
                                  String aExtEmailSupported,
                                  String aDevPExternalDomain,
                                  String aDevPAppLevelPw,
                                  String aDevPdisableLocalPwStorage,
                                  String aDevPdisableCopyToClipboard,
                                  String aDevPdisableExportAttachments,
                                  String aDevPpwType,
                                  String aDevPencryption,
                                  String aApplLevelPwSupport,
                                  String aDevPAppLevelPwTimeout,
                                  String aDevPappLevelPwWipeEnable,
                                  String aDevPappLevelPwWipeCount,
                                  String aDevPSCEncrypt,
                                  int aPOLICY_COMPLIANCE,
                                  String aDevPAppLevelPwLen,
                                  String aDevPAppLevelPwStrength,
                                  String aDevPAppLevelPwExpiration,
                                  String aDevPAppLevelPwHistory,
                                  int aDELETION_STATE,
                                  String aDeviceid,
                                  String aUser_name,
                                  ISQLExceptionFilter aFilter )
                           throws PersistenceException {
        // Identical construction in all four entry points. Only the code around executeStatement
        // changes from one to the next.
        UpdateDevicePolicySettings    q = new UpdateDevicePolicySettings(
                                                                              aDevPpwLen,
                                                                              aDevPbanCameraAction,
                                                                              aDevPpwExpiration,
                                                                              aDevPbanCamera,
                                                                              aDevPpwReqUpperLower,
                                                                              aDevPmaxAtt,
                                                                              aDevPpwReqAlphanumeric,
                                                                              aDevPpwComplexNum,
                                                                              aDevPApprovalEnable,
                                                                              aDevPApprovalNumber,
                                                                              aDevPinactivity,
                                                                              aDevPpwComplex,
                                                                              aDevPwipeLocal,
                                                                              aDevPpwEnable,
                                                                              aDevPbanUnsecureAction,
                                                                              aDevPbanUnsecure,
                                                                              aDevPpwHistory,
                                                                              aDevPpwAction,
                                                                              aDevPapplEncryption,
                                                                              aDevPwipeEnable,
                                                                              aExtEmailSupported,
                                                                              aDevPExternalDomain,
                                                                              aDevPAppLevelPw,
                                                                              aDevPdisableLocalPwStorage,
                                                                              aDevPdisableCopyToClipboard,
                                                                              aDevPdisableExportAttachments,
                                                                              aDevPpwType,
                                                                              aDevPencryption,
                                                                              aApplLevelPwSupport,
                                                                              aDevPAppLevelPwTimeout,
                                                                              aDevPappLevelPwWipeEnable,
                                                                              aDevPappLevelPwWipeCount,
                                                                              aDevPSCEncrypt,
                                                                              aPOLICY_COMPLIANCE,
                                                                              aDevPAppLevelPwLen,
                                                                              aDevPAppLevelPwStrength,
                                                                              aDevPAppLevelPwExpiration,
                                                                              aDevPAppLevelPwHistory,
                                                                              aDELETION_STATE,
                                                                              aDeviceid,
                                                                              aUser_name );
        // aFilter goes first, ahead of the same false, true flags that the filterless overloads
        // use.
        return q.executeStatement( aFilter, false, true );
    }



    // Combines both variations: the migration executer is installed around the call, and aFilter
    // is passed through to executeStatement.
    public static int executeEnterpriseMigration(    String aDevPpwLen,
                                                     String aDevPbanCameraAction,
                                                     String aDevPpwExpiration,
                                                     String aDevPbanCamera,
                                                     String aDevPpwReqUpperLower,
                                                     String aDevPmaxAtt,
                                                     String aDevPpwReqAlphanumeric,
                                                     String aDevPpwComplexNum,
                                                     String aDevPApprovalEnable,
                                                     String aDevPApprovalNumber,
                                                     String aDevPinactivity,
                                                     String aDevPpwComplex,
                                                     String aDevPwipeLocal,
                                                     String aDevPpwEnable,
                                                     String aDevPbanUnsecureAction,
                                                     String aDevPbanUnsecure,
                                                     String aDevPpwHistory,
                                                     String aDevPpwAction,
                                                     String aDevPapplEncryption,
                                                     String aDevPwipeEnable,
                                                     String aExtEmailSupported,
                                                     String aDevPExternalDomain,
                                                     String aDevPAppLevelPw,
                                                     String aDevPdisableLocalPwStorage,
                                                     String aDevPdisableCopyToClipboard,
                                                     String aDevPdisableExportAttachments,
                                                     String aDevPpwType,
                                                     String aDevPencryption,
                                                     String aApplLevelPwSupport,
                                                     String aDevPAppLevelPwTimeout,
                                                     String aDevPappLevelPwWipeEnable,
                                                     String aDevPappLevelPwWipeCount,
                                                     String aDevPSCEncrypt,
                                                     int aPOLICY_COMPLIANCE,
                                                     String aDevPAppLevelPwLen,
                                                     String aDevPAppLevelPwStrength,
                                                     String aDevPAppLevelPwExpiration,
                                                     String aDevPAppLevelPwHistory,
                                                     int aDELETION_STATE,
                                                     String aDeviceid,
                                                     String aUser_name,
                                                     ISQLExceptionFilter aFilter )
                                    throws PersistenceException {
        // Same ordering as the other migration method: install the executer, build the instance,
        // then execute inside try, so that the finally below removes the executer.
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
        // The constructor cannot throw, so the executer installed just above is always followed by
        // the try that clears it.
        UpdateDevicePolicySettings    q = new UpdateDevicePolicySettings(
                                                                              aDevPpwLen,
                                                                              aDevPbanCameraAction,
                                                                              aDevPpwExpiration,
                                                                              aDevPbanCamera,
                                                                              aDevPpwReqUpperLower,
                                                                              aDevPmaxAtt,
                                                                              aDevPpwReqAlphanumeric,
                                                                              aDevPpwComplexNum,
                                                                              aDevPApprovalEnable,
                                                                              aDevPApprovalNumber,
                                                                              aDevPinactivity,
                                                                              aDevPpwComplex,
                                                                              aDevPwipeLocal,
                                                                              aDevPpwEnable,
                                                                              aDevPbanUnsecureAction,
                                                                              aDevPbanUnsecure,
                                                                              aDevPpwHistory,
                                                                              aDevPpwAction,
                                                                              aDevPapplEncryption,
                                                                              aDevPwipeEnable,
                                                                              aExtEmailSupported,
                                                                              aDevPExternalDomain,
                                                                              aDevPAppLevelPw,
                                                                              aDevPdisableLocalPwStorage,
                                                                              aDevPdisableCopyToClipboard,
                                                                              aDevPdisableExportAttachments,
                                                                              aDevPpwType,
                                                                              aDevPencryption,
                                                                              aApplLevelPwSupport,
                                                                              aDevPAppLevelPwTimeout,
                                                                              aDevPappLevelPwWipeEnable,
                                                                              aDevPappLevelPwWipeCount,
                                                                              aDevPSCEncrypt,
                                                                              aPOLICY_COMPLIANCE,
                                                                              aDevPAppLevelPwLen,
                                                                              aDevPAppLevelPwStrength,
                                                                              aDevPAppLevelPwExpiration,
                                                                              aDevPAppLevelPwHistory,
                                                                              aDELETION_STATE,
                                                                              aDeviceid,
                                                                              aUser_name );
        try {
            // Same three-argument call as the filtered execute. Only the surrounding executer
            // setting differs.
            return q.executeStatement( aFilter, false, true );
        } finally {
            // Clears the thread-default executer on every exit path, including when
            // executeStatement throws. The next statement on this thread then runs without the
            // migration executer.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }


    // Overrides the base-class hook that fills a PreparedStatement built from getSqlString's text,
    // and binds all 41 placeholders by position. Every dialect string has the same placeholder
    // order, so this one routine serves all four. MOD_TIME has no placeholder, which is why index
    // 39, DELETION_STATE, is followed directly by 40, DEVICEID.
    @Override
    protected void setParameters( PreparedStatement aStatement )
                           throws SQLException {
        // JDBC parameter indexes start at 1, and index n must be the n-th question mark in the SQL
        // text. For example, index 1 is DEVPPWLEN, index 21 is EXTEMAILSUPPORTED and index 33 is
        // DEVPSCENCRYPT.
        aStatement.setString( 1, m_devPpwLen );
        aStatement.setString( 2, m_devPbanCameraAction );
        aStatement.setString( 3, m_devPpwExpiration );
        aStatement.setString( 4, m_devPbanCamera );
        aStatement.setString( 5, m_devPpwReqUpperLower );
        aStatement.setString( 6, m_devPmaxAtt );
        aStatement.setString( 7, m_devPpwReqAlphanumeric );
        aStatement.setString( 8, m_devPpwComplexNum );
        aStatement.setString( 9, m_devPApprovalEnable );
        aStatement.setString( 10, m_devPApprovalNumber );
        aStatement.setString( 11, m_devPinactivity );
        aStatement.setString( 12, m_devPpwComplex );
        aStatement.setString( 13, m_devPwipeLocal );
        aStatement.setString( 14, m_devPpwEnable );
        aStatement.setString( 15, m_devPbanUnsecureAction );
        aStatement.setString( 16, m_devPbanUnsecure );
        aStatement.setString( 17, m_devPpwHistory );
        aStatement.setString( 18, m_devPpwAction );
        aStatement.setString( 19, m_devPapplEncryption );
        aStatement.setString( 20, m_devPwipeEnable );
        // Index 21 is the only SET column without the DEVP prefix until index 29,
        // APPLLEVELPWSUPPORT, and it is easy to skip when counting.
        aStatement.setString( 21, m_extEmailSupported );
        aStatement.setString( 22, m_devPExternalDomain );
        aStatement.setString( 23, m_devPAppLevelPw );
        aStatement.setString( 24, m_devPdisableLocalPwStorage );
        aStatement.setString( 25, m_devPdisableCopyToClipboard );
        aStatement.setString( 26, m_devPdisableExportAttachments );
        aStatement.setString( 27, m_devPpwType );
        aStatement.setString( 28, m_devPencryption );
        aStatement.setString( 29, m_applLevelPwSupport );
        aStatement.setString( 30, m_devPAppLevelPwTimeout );
        aStatement.setString( 31, m_devPappLevelPwWipeEnable );
        aStatement.setString( 32, m_devPappLevelPwWipeCount );
        aStatement.setString( 33, m_devPSCEncrypt );
        // setInt for the int field: POLICY_COMPLIANCE is the 34th column in the SET list of every
        // dialect string.
        aStatement.setInt( 34, m_POLICY_COMPLIANCE );
        aStatement.setString( 35, m_devPAppLevelPwLen );
        aStatement.setString( 36, m_devPAppLevelPwStrength );
        aStatement.setString( 37, m_devPAppLevelPwExpiration );
        aStatement.setString( 38, m_devPAppLevelPwHistory );
        // DELETION_STATE is the 39th and last bound SET column. MOD_TIME comes next in the SQL but
        // is filled by the database.
        aStatement.setInt( 39, m_DELETION_STATE );
        // WHERE values: 40 is DEVICEID and 41 is USERNAME. Binding them the other way round would
        // make the statement look for a device id equal to the user name, and it would usually
        // match nothing.
        aStatement.setString( 40, m_deviceid );
        aStatement.setString( 41, m_user_name );
    }


    // Chooses the dialect text with the inherited checks in a fixed order: SQL Server, then MySQL,
    // then Cloudscape. The first check that succeeds wins. For example, on a MySQL connection
    // isSQLServer is false and isMySQL is true, so the UTC_TIMESTAMP(6) text is returned.
    @Override
    public String getSqlString() {
        // Checked first, so a connection that answers true here gets the GETUTCDATE() text
        // whatever the later checks would say.
        if ( isSQLServer() ) {
            return( s_SQLServer );
        } else if ( isMySQL() ) {
            // Reached only when the SQL Server check has failed.
            return( s_MySQL );
        } else if ( isCloudscape() ) {
            // Reached only after both the SQL Server and the MySQL checks have failed. It returns
            // the text whose MOD_TIME is current timestamp.
            return( s_SQLCloudscape );
        } else {
            // Default branch: any database that the three checks above don't recognise receives
            // the DB2 text and its timezone-subtracting MOD_TIME expression.
            return( s_SQLDB2 );
        }
    }


}
