/*
 * Runs one fixed SELECT over the defaultsettings table and turns each returned row into a
 * ResultRow that has one public field per selected column. The overrides give an
 * AbstractListSelectStatement what it works from: the SQL text, an empty parameter step, and the
 * mapping of one ResultSet row to a ResultRow by column position. Static helpers build a fresh
 * instance, run it with the auto-commit flag read from Configuration, and return the first row, a
 * List or an array. The EnterpriseMigration variants make a migration executor the calling
 * thread's default only while the statement executes. After execution, nextRow walks the results
 * one at a time through an iterator kept on the instance.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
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
 * Selects the default settings from the defaultsettings table.
 */
public final class SelectDefaultSettings
    extends AbstractListSelectStatement<SelectDefaultSettings.ResultRow>
{
    /**
     * Lists 153 columns in exactly the order buildResultRowObject reads them, because each value
     * is fetched by its 1-based position. Inserting, removing or reordering a column here without
     * shifting every later index there would put values into the wrong fields, or could make an
     * int read hit a non-numeric column. For example, position 97 is NOKIASECURITY and is read
     * into nokiaSecurity by getString(97). There is no WHERE clause and there are no placeholders,
     * so every row of the table is returned and setParameters has nothing to bind.
     */
    private static final String s_SQL = "SELECT DEVPANDROIDBANUNSECURE,DEVPANDROIDBANUNSECUREACTION,DEVPANDROIDINACTIVITY,DEVPANDROIDPWACTION,DEVPANDROIDPWENABLE,DEVPANDROIDPWLENGTH,DEVPANDROIDPWREQALPHANUMERIC,DEVPANDROIDWIPEENABLE,DEVPANDROIDWIPELOCAL,DEVPANDROIDWIPELOCALINPT,DEVPAPPLBANCAMERA,DEVPAPPLBANCAMERAACTION,DEVPAPPLBANUNSECURE,DEVPAPPLBANUNSECUREACTION,DEVPAPPLENCRYPTION,DEVPAPPLINACTIVITY,DEVPAPPLPWACTION,DEVPAPPLPWCOMPLEX,DEVPAPPLPWCOMPLEXNUM,DEVPAPPLPWENABLE,DEVPAPPLPWEXPIRATION,DEVPAPPLPWHISTORY,DEVPAPPLPWLENGTH,DEVPAPPLPWREQALPHANUMERIC,DEVPAPPLS,DEVPAPPLWIPEENABLE,DEVPAPPLWIPELOCAL,DEVPAPPLWIPELOCALINPT,DEVPATTACH,DEVPATTACHS,DEVPATTACHSINPT,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,DEVPBTRUNC,DEVPBTRUNCENABLE,DEVPBTRUNCINPT,DEVPCALF,DEVPCALFENABLE,DEVPCALFINPT,DEVPEMAILF,DEVPCALP,DEVPCALPENABLE,DEVPCALPINPT,DEVPEMAILFENABLE,DEVPEMAILFINPT,DEVPIMPORTANCE,DEVPINACTIVITY,DEVPJOURNF,DEVPJOURNFENABLE,DEVPJOURNFINPT,DEVPLOGL,DEVPLOGS,DEVPMAXATT,DEVPPWACTION,DEVPPWENABLE,DEVPPWINACTION,DEVPPWSACTION,DEVPPWSTREN,DEVPPWTACTION,DEVPPWTYPE,DEVPS60BANUNSECURE,DEVPS60BANUNSECUREACTION,DEVPS60INACTIVITY,DEVPS60PWACTION,DEVPS60PWCONSECNUM,DEVPS60PWENABLE,DEVPS60PWEXPIRATION,DEVPS60PWHISTORY,DEVPS60PWLENGTH,DEVPS60PWMAXREPEATEDCHAR,DEVPS60PWREQALPHANUMERIC,DEVPS60PWREQUPPERLOWER,DEVPS60SCEACTION,DEVPS60SCENCRYPT,DEVPS60WIPEENABLE,DEVPS60WIPELOCAL,DEVPS60WIPELOCALINPT,DEVPSCEACTION,DEVPSCENCRYPT,DEVPTODOF,DEVPWIPEENABLE,DEVPWIPELOCAL,DEVPWIPELOCALINPT,DEVPAPPROVALNUMBER,DEVPAPPROVALENABLE,DEVPANDROIDEXTDOMAINVALIDATION,DEVPANDROIDEXTDOMAIN,DEVPANDROIDEXTDOMAINMESSAGE,DEVPS60ENCRYPTION,DEVPPEAKOPERATIONTYPE,DEVPOFFPEAKOPERATIONTYPE,DEVPPEAKDAYS,DEVPPEAKENDTIME,DEVPPEAKSTARTTIME,DEVPALLOWROAMING,DEVPDISABLESYNCWHENLOWBATTERY,NOKIASECURITY,FULLNAME,PLCYDESCR,APPLSHA,PEAKOPERATIONTYPEHA,OFFPEAKOPERATIONTYPEHA,PEAKDAYSHA,PEAKSTARTTIMEHA,PEAKENDTIMEHA,DISABLESYNCWHENLOWBATTERYHA,ALLOWROAMINGHA,BTRUNCENABLEHA,ATTACHHA,ATTACHSHA,EMAILFENABLEHA,IMPORTANCEHA,CALPENABLEHA,CALFENABLEHA,JOURNFENABLEHA,TODOFHA,LOGLHA,LOGSHA,DEVPEMAILFLIMIT,DEVPCALPLIMIT,DEVPCALFLIMIT,DEVPJOURNALLIMIT,DEVPANDROIDAPPPW,DEVPANDROIDAPPPWTO,DEVPANDROIDAPPPWWIPECOUNT,DEVPANDROIDPWMINLETTERS,DEVPANDROIDPWMINLCASE,DEVPANDROIDPWNONLETTERS,DEVPANDROIDPWMINNUMERIC,DEVPANDROIDPWMINSYMBOLS,DEVPANDROIDPWMINUCASE,DEVPANDROIDENCRYPTION,DEVPANDROIDENCRYPTACTION,DEVPANDROIDPWTYPE,DEVPANDROIDPWHISTORY,DEVPANDROIDPWEXPIRATION,DEVPANDROIDBANCAMERA,DEVPANDROIDLOCALPWSTORAGE,DEVPANDROIDCLIPBOARD,DEVPANDROIDEXPORTATTACHMENTS,DEVPANDROIDAPPWIPEENABLE,DEVPWPINACTIVITY,DEVPWPPWACTION,DEVPWPPWCOMPLEX,DEVPWPPWCOMPLEXNUM,DEVPWPPWENABLE,DEVPWPPWEXPIRATION,DEVPWPPWHISTORY,DEVPWPPWLENGTH,DEVPWPPWREQALPHANUMERIC,DEVPWPWIPEENABLE,DEVPWPWIPELOCAL,DEVPNOATTACHMENTS FROM defaultsettings ";

    /**
     * Real name of the table.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT devPandroidbanUnsecure,devPandroidbanUnsecureAction,devPandroidinactivity,devPandroidpwAction,devPandroidpwEnable,devPandroidpwLength,devPandroidpwReqAlphanumeric,devPandroidwipeEnable,devPandroidwipeLocal,devPandroidwipeLocalInpt,devPapplbanCamera,devPapplbanCameraAction,devPapplbanUnsecure,devPapplbanUnsecureAction,devPapplEncryption,devPapplinactivity,devPapplpwAction,devPapplpwComplex,devPapplpwComplexNum,devPapplpwEnable,devPapplpwExpiration,devPapplpwHistory,devPapplpwLength,devPapplpwReqAlphanumeric,devPappls,devPapplwipeEnable,devPapplwipeLocal,devPapplwipeLocalInpt,devPattach,devPattachS,devPattachSInpt,devPbanUnsecure,devPbanUnsecureAction,devPbTrunc,devPbTruncEnable,devPbTruncInpt,devPcalF,devPcalFEnable,devPcalFInpt,devPEmailF,devPcalP,devPcalPEnable,devPcalPInpt,devPEmailFEnable,devPEmailFInpt,devPimportance,devPinactivity,devPJournF,devPJournFEnable,devPJournFInpt,devPlogL,devPlogS,devPmaxAtt,devPpwAction,devPpwEnable,devPpwInAction,devPpwSAction,devPpwStren,devPpwTaction,devPpwType,devPs60banUnsecure,devPs60banUnsecureAction,devPs60inactivity,devPs60pwAction,devPs60pwConsecNum,devPs60pwEnable,devPs60pwExpiration,devPs60pwHistory,devPs60pwLength,devPs60pwMaxRepeatedChar,devPs60pwReqAlphanumeric,devPs60pwReqUpperLower,devPs60SCEAction,devPs60SCEncrypt,devPs60wipeEnable,devPs60wipeLocal,devPs60wipeLocalInpt,devPSCEAction,devPSCEncrypt,devPToDoF,devPwipeEnable,devPwipeLocal,devPwipeLocalInpt,devPApprovalNumber,devPApprovalEnable,devPandroidextDomainvalidation,devpandroidextdomain,devpandroidextdomainmessage,devPs60Encryption,devPPeakOperationType,devPOffPeakOperationType,devPPeakDays,devPPeakEndTime,devPPeakStartTime,devPAllowRoaming,devPDisableSyncWhenLowBattery,nokiaSecurity,FullName,PlcyDescr,applsHA,PeakOperationTypeHA,OffPeakOperationTypeHA,PeakDaysHA,PeakStartTimeHA,PeakEndTimeHA,DisableSyncWhenLowBatteryHA,AllowRoamingHA,bTruncEnableHA,attachHA,attachSHA,EmailFEnableHA,importanceHA,calPEnableHA,calFEnableHA,JournFEnableHA,ToDoFHA,logLHA,logSHA,devPEmailFLimit,devPcalPLimit,devPcalFLimit,devPJournalLimit,devPandroidAppPw,devPandroidAppPwTO,devPandroidappPwWipeCount,devPandroidpwMinLetters,devPandroidpwMinLCase,devPandroidpwNonLetters,devPandroidpwMinNumeric,devPandroidpwMinSymbols,devPandroidpwMinUCase,devPandroidencryption,devPandroidEncryptAction,devPandroidpwType,devPandroidpwHistory,devPandroidpwExpiration,devPandroidbanCamera,devPandroidLocalPwStorage,devPandroidClipboard,devPandroidExportAttachments,devPandroidappWipeEnable,devPwpinactivity,devPwppwAction,devPwppwComplex,devPwppwComplexNum,devPwppwEnable,devPwppwExpiration,devPwppwHistory,devPwppwLength,devPwppwReqAlphanumeric,devPwpwipeEnable,devPwpwipeLocal,devPNoAttachments FROM @tab(DEFAULTSETTINGS)");

    /**
     * Takes no arguments because the statement has no parameters. Each static helper creates its
     * own instance per call, so helper calls never share a result list or a nextRow cursor.
     */
    public SelectDefaultSettings()
    {
        super();
    }
    
    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Holds a row of returned data after execution of select
     * statements
     */
    public static final class ResultRow
        implements Cloneable
    {
        /**
         * Fields are declared in the same order as the SELECT columns, and each field's type
         * matches the getter used for it. String fields come from getString and hold null for SQL
         * NULL. Int fields come from getInt and hold 0 for SQL NULL, so a stored 0 can't be told
         * apart from a missing value once the row is built.
         */
        public String devPandroidbanUnsecure;
        public String devPandroidbanUnsecureAction;
        public int devPandroidinactivity;
        public String devPandroidpwAction;
        public String devPandroidpwEnable;
        public int devPandroidpwLength;
        public String devPandroidpwReqAlphanumeric;
        public String devPandroidwipeEnable;
        public int devPandroidwipeLocal;
        public String devPandroidwipeLocalInpt;
        public String devPapplbanCamera;
        public String devPapplbanCameraAction;
        public String devPapplbanUnsecure;
        public String devPapplbanUnsecureAction;
        public String devPapplEncryption;
        public int devPapplinactivity;
        public String devPapplpwAction;
        public String devPapplpwComplex;
        public int devPapplpwComplexNum;
        public String devPapplpwEnable;
        public int devPapplpwExpiration;
        public int devPapplpwHistory;
        public int devPapplpwLength;
        public String devPapplpwReqAlphanumeric;
        public String devPappls;
        public String devPapplwipeEnable;
        public int devPapplwipeLocal;
        public String devPapplwipeLocalInpt;
        public String devPattach;
        public int devPattachS;
        public String devPattachSInpt;
        public String devPbanUnsecure;
        public String devPbanUnsecureAction;
        public int devPbTrunc;
        public String devPbTruncEnable;
        public String devPbTruncInpt;
        public int devPcalF;
        public String devPcalFEnable;
        public String devPcalFInpt;
        /**
         * Filled from position 40, which in s_SQL sits between the DEVPCALF group and DEVPCALP,
         * not next to DEVPEMAILFENABLE and DEVPEMAILFINPT at 44 and 45.
         */
        public int devPEmailF;
        public int devPcalP;
        public String devPcalPEnable;
        public String devPcalPInpt;
        public String devPEmailFEnable;
        public String devPEmailFInpt;
        public String devPimportance;
        public int devPinactivity;
        public int devPJournF;
        public String devPJournFEnable;
        public String devPJournFInpt;
        public String devPlogL;
        public int devPlogS;
        public int devPmaxAtt;
        public String devPpwAction;
        public String devPpwEnable;
        public String devPpwInAction;
        public String devPpwSAction;
        public String devPpwStren;
        public String devPpwTaction;
        public String devPpwType;
        public String devPs60banUnsecure;
        public String devPs60banUnsecureAction;
        public int devPs60inactivity;
        public String devPs60pwAction;
        public String devPs60pwConsecNum;
        public String devPs60pwEnable;
        public int devPs60pwExpiration;
        public int devPs60pwHistory;
        public int devPs60pwLength;
        public int devPs60pwMaxRepeatedChar;
        public String devPs60pwReqAlphanumeric;
        public String devPs60pwReqUpperLower;
        public String devPs60SCEAction;
        public String devPs60SCEncrypt;
        public String devPs60wipeEnable;
        public int devPs60wipeLocal;
        public String devPs60wipeLocalInpt;
        public String devPSCEAction;
        public String devPSCEncrypt;
        public String devPToDoF;
        public String devPwipeEnable;
        public int devPwipeLocal;
        public String devPwipeLocalInpt;
        public int devPApprovalNumber;
        public String devPApprovalEnable;
        public String devPandroidextDomainvalidation;
        public String devpandroidextdomain;
        public String devpandroidextdomainmessage;
        public String devPs60Encryption;
        /**
         * This field and the six after it, positions 90 through 96, are all read with getInt.
         */
        public int devPPeakOperationType;
        public int devPOffPeakOperationType;
        public int devPPeakDays;
        public int devPPeakEndTime;
        public int devPPeakStartTime;
        public int devPAllowRoaming;
        public int devPDisableSyncWhenLowBattery;
        public String nokiaSecurity;
        public String FullName;
        public String PlcyDescr;
        /**
         * The names ending in HA, positions 100 through 118, are all held as String whatever their
         * counterparts without the suffix use. For example, PeakDaysHA is a String while
         * devPPeakDays is an int.
         */
        public String applsHA;
        public String PeakOperationTypeHA;
        public String OffPeakOperationTypeHA;
        public String PeakDaysHA;
        public String PeakStartTimeHA;
        public String PeakEndTimeHA;
        public String DisableSyncWhenLowBatteryHA;
        public String AllowRoamingHA;
        public String bTruncEnableHA;
        public String attachHA;
        public String attachSHA;
        public String EmailFEnableHA;
        public String importanceHA;
        public String calPEnableHA;
        public String calFEnableHA;
        public String JournFEnableHA;
        public String ToDoFHA;
        public String logLHA;
        public String logSHA;
        /**
         * The four Limit values, positions 119 to 122, are held as String and read with getString,
         * not as numbers.
         */
        public String devPEmailFLimit;
        public String devPcalPLimit;
        public String devPcalFLimit;
        public String devPJournalLimit;
        public String devPandroidAppPw;
        /**
         * This field and the seven after it, positions 124 through 131, are read with getInt, so
         * NULL in any of them becomes 0.
         */
        public int devPandroidAppPwTO;
        public int devPandroidappPwWipeCount;
        public int devPandroidpwMinLetters;
        public int devPandroidpwMinLCase;
        public int devPandroidpwNonLetters;
        public int devPandroidpwMinNumeric;
        public int devPandroidpwMinSymbols;
        public int devPandroidpwMinUCase;
        public String devPandroidencryption;
        public String devPandroidEncryptAction;
        public String devPandroidpwType;
        public int devPandroidpwHistory;
        public int devPandroidpwExpiration;
        public String devPandroidbanCamera;
        public String devPandroidLocalPwStorage;
        public String devPandroidClipboard;
        public String devPandroidExportAttachments;
        public String devPandroidappWipeEnable;
        public int devPwpinactivity;
        public String devPwppwAction;
        public String devPwppwComplex;
        public int devPwppwComplexNum;
        public String devPwppwEnable;
        public int devPwppwExpiration;
        public int devPwppwHistory;
        public int devPwppwLength;
        public String devPwppwReqAlphanumeric;
        public String devPwpwipeEnable;
        public int devPwpwipeLocal;
        /**
         * Filled from position 153, the final column in s_SQL and the highest index
         * buildResultRowObject reads.
         */
        public int devPNoAttachments;

        /**
         * Writes one name=value pair per field in declaration order, with a newline after each
         * pair except the last. StringBuilder writes a null String field as the text null and an
         * int field in decimal. For example, a row whose first column is NULL and third column is
         * 15 starts with devPandroidbanUnsecure=null, and the third line reads
         * devPandroidinactivity=15. Any field added to the class has to be added here as well, or
         * it won't appear in the output.
         */
        @Override
        public String toString()
        {
            return new StringBuilder()
                .append("devPandroidbanUnsecure=").append(this.devPandroidbanUnsecure).append('\n')
                .append("devPandroidbanUnsecureAction=").append(this.devPandroidbanUnsecureAction).append('\n')
                .append("devPandroidinactivity=").append(this.devPandroidinactivity).append('\n')
                .append("devPandroidpwAction=").append(this.devPandroidpwAction).append('\n')
                .append("devPandroidpwEnable=").append(this.devPandroidpwEnable).append('\n')
                .append("devPandroidpwLength=").append(this.devPandroidpwLength).append('\n')
                .append("devPandroidpwReqAlphanumeric=").append(this.devPandroidpwReqAlphanumeric).append('\n')
                .append("devPandroidwipeEnable=").append(this.devPandroidwipeEnable).append('\n')
                .append("devPandroidwipeLocal=").append(this.devPandroidwipeLocal).append('\n')
                .append("devPandroidwipeLocalInpt=").append(this.devPandroidwipeLocalInpt).append('\n')
                .append("devPapplbanCamera=").append(this.devPapplbanCamera).append('\n')
                .append("devPapplbanCameraAction=").append(this.devPapplbanCameraAction).append('\n')
                .append("devPapplbanUnsecure=").append(this.devPapplbanUnsecure).append('\n')
                .append("devPapplbanUnsecureAction=").append(this.devPapplbanUnsecureAction).append('\n')
                .append("devPapplEncryption=").append(this.devPapplEncryption).append('\n')
                .append("devPapplinactivity=").append(this.devPapplinactivity).append('\n')
                .append("devPapplpwAction=").append(this.devPapplpwAction).append('\n')
                .append("devPapplpwComplex=").append(this.devPapplpwComplex).append('\n')
                .append("devPapplpwComplexNum=").append(this.devPapplpwComplexNum).append('\n')
                .append("devPapplpwEnable=").append(this.devPapplpwEnable).append('\n')
                .append("devPapplpwExpiration=").append(this.devPapplpwExpiration).append('\n')
                .append("devPapplpwHistory=").append(this.devPapplpwHistory).append('\n')
                .append("devPapplpwLength=").append(this.devPapplpwLength).append('\n')
                .append("devPapplpwReqAlphanumeric=").append(this.devPapplpwReqAlphanumeric).append('\n')
                .append("devPappls=").append(this.devPappls).append('\n')
                .append("devPapplwipeEnable=").append(this.devPapplwipeEnable).append('\n')
                .append("devPapplwipeLocal=").append(this.devPapplwipeLocal).append('\n')
                .append("devPapplwipeLocalInpt=").append(this.devPapplwipeLocalInpt).append('\n')
                .append("devPattach=").append(this.devPattach).append('\n')
                .append("devPattachS=").append(this.devPattachS).append('\n')
                .append("devPattachSInpt=").append(this.devPattachSInpt).append('\n')
                .append("devPbanUnsecure=").append(this.devPbanUnsecure).append('\n')
                .append("devPbanUnsecureAction=").append(this.devPbanUnsecureAction).append('\n')
                .append("devPbTrunc=").append(this.devPbTrunc).append('\n')
                .append("devPbTruncEnable=").append(this.devPbTruncEnable).append('\n')
                .append("devPbTruncInpt=").append(this.devPbTruncInpt).append('\n')
                .append("devPcalF=").append(this.devPcalF).append('\n')
                .append("devPcalFEnable=").append(this.devPcalFEnable).append('\n')
                .append("devPcalFInpt=").append(this.devPcalFInpt).append('\n')
                .append("devPEmailF=").append(this.devPEmailF).append('\n')
                .append("devPcalP=").append(this.devPcalP).append('\n')
                .append("devPcalPEnable=").append(this.devPcalPEnable).append('\n')
                .append("devPcalPInpt=").append(this.devPcalPInpt).append('\n')
                .append("devPEmailFEnable=").append(this.devPEmailFEnable).append('\n')
                .append("devPEmailFInpt=").append(this.devPEmailFInpt).append('\n')
                .append("devPimportance=").append(this.devPimportance).append('\n')
                .append("devPinactivity=").append(this.devPinactivity).append('\n')
                .append("devPJournF=").append(this.devPJournF).append('\n')
                .append("devPJournFEnable=").append(this.devPJournFEnable).append('\n')
                .append("devPJournFInpt=").append(this.devPJournFInpt).append('\n')
                .append("devPlogL=").append(this.devPlogL).append('\n')
                .append("devPlogS=").append(this.devPlogS).append('\n')
                .append("devPmaxAtt=").append(this.devPmaxAtt).append('\n')
                .append("devPpwAction=").append(this.devPpwAction).append('\n')
                .append("devPpwEnable=").append(this.devPpwEnable).append('\n')
                .append("devPpwInAction=").append(this.devPpwInAction).append('\n')
                .append("devPpwSAction=").append(this.devPpwSAction).append('\n')
                .append("devPpwStren=").append(this.devPpwStren).append('\n')
                .append("devPpwTaction=").append(this.devPpwTaction).append('\n')
                .append("devPpwType=").append(this.devPpwType).append('\n')
                .append("devPs60banUnsecure=").append(this.devPs60banUnsecure).append('\n')
                .append("devPs60banUnsecureAction=").append(this.devPs60banUnsecureAction).append('\n')
                .append("devPs60inactivity=").append(this.devPs60inactivity).append('\n')
                .append("devPs60pwAction=").append(this.devPs60pwAction).append('\n')
                .append("devPs60pwConsecNum=").append(this.devPs60pwConsecNum).append('\n')
                .append("devPs60pwEnable=").append(this.devPs60pwEnable).append('\n')
                .append("devPs60pwExpiration=").append(this.devPs60pwExpiration).append('\n')
                .append("devPs60pwHistory=").append(this.devPs60pwHistory).append('\n')
                .append("devPs60pwLength=").append(this.devPs60pwLength).append('\n')
                .append("devPs60pwMaxRepeatedChar=").append(this.devPs60pwMaxRepeatedChar).append('\n')
                .append("devPs60pwReqAlphanumeric=").append(this.devPs60pwReqAlphanumeric).append('\n')
                .append("devPs60pwReqUpperLower=").append(this.devPs60pwReqUpperLower).append('\n')
                .append("devPs60SCEAction=").append(this.devPs60SCEAction).append('\n')
                .append("devPs60SCEncrypt=").append(this.devPs60SCEncrypt).append('\n')
                .append("devPs60wipeEnable=").append(this.devPs60wipeEnable).append('\n')
                .append("devPs60wipeLocal=").append(this.devPs60wipeLocal).append('\n')
                .append("devPs60wipeLocalInpt=").append(this.devPs60wipeLocalInpt).append('\n')
                .append("devPSCEAction=").append(this.devPSCEAction).append('\n')
                .append("devPSCEncrypt=").append(this.devPSCEncrypt).append('\n')
                .append("devPToDoF=").append(this.devPToDoF).append('\n')
                .append("devPwipeEnable=").append(this.devPwipeEnable).append('\n')
                .append("devPwipeLocal=").append(this.devPwipeLocal).append('\n')
                .append("devPwipeLocalInpt=").append(this.devPwipeLocalInpt).append('\n')
                .append("devPApprovalNumber=").append(this.devPApprovalNumber).append('\n')
                .append("devPApprovalEnable=").append(this.devPApprovalEnable).append('\n')
                .append("devPandroidextDomainvalidation=").append(this.devPandroidextDomainvalidation).append('\n')
                .append("devpandroidextdomain=").append(this.devpandroidextdomain).append('\n')
                .append("devpandroidextdomainmessage=").append(this.devpandroidextdomainmessage).append('\n')
                .append("devPs60Encryption=").append(this.devPs60Encryption).append('\n')
                .append("devPPeakOperationType=").append(this.devPPeakOperationType).append('\n')
                .append("devPOffPeakOperationType=").append(this.devPOffPeakOperationType).append('\n')
                .append("devPPeakDays=").append(this.devPPeakDays).append('\n')
                .append("devPPeakEndTime=").append(this.devPPeakEndTime).append('\n')
                .append("devPPeakStartTime=").append(this.devPPeakStartTime).append('\n')
                .append("devPAllowRoaming=").append(this.devPAllowRoaming).append('\n')
                .append("devPDisableSyncWhenLowBattery=").append(this.devPDisableSyncWhenLowBattery).append('\n')
                .append("nokiaSecurity=").append(this.nokiaSecurity).append('\n')
                .append("FullName=").append(this.FullName).append('\n')
                .append("PlcyDescr=").append(this.PlcyDescr).append('\n')
                .append("applsHA=").append(this.applsHA).append('\n')
                .append("PeakOperationTypeHA=").append(this.PeakOperationTypeHA).append('\n')
                .append("OffPeakOperationTypeHA=").append(this.OffPeakOperationTypeHA).append('\n')
                .append("PeakDaysHA=").append(this.PeakDaysHA).append('\n')
                .append("PeakStartTimeHA=").append(this.PeakStartTimeHA).append('\n')
                .append("PeakEndTimeHA=").append(this.PeakEndTimeHA).append('\n')
                .append("DisableSyncWhenLowBatteryHA=").append(this.DisableSyncWhenLowBatteryHA).append('\n')
                .append("AllowRoamingHA=").append(this.AllowRoamingHA).append('\n')
                .append("bTruncEnableHA=").append(this.bTruncEnableHA).append('\n')
                .append("attachHA=").append(this.attachHA).append('\n')
                .append("attachSHA=").append(this.attachSHA).append('\n')
                .append("EmailFEnableHA=").append(this.EmailFEnableHA).append('\n')
                .append("importanceHA=").append(this.importanceHA).append('\n')
                .append("calPEnableHA=").append(this.calPEnableHA).append('\n')
                .append("calFEnableHA=").append(this.calFEnableHA).append('\n')
                .append("JournFEnableHA=").append(this.JournFEnableHA).append('\n')
                .append("ToDoFHA=").append(this.ToDoFHA).append('\n')
                .append("logLHA=").append(this.logLHA).append('\n')
                .append("logSHA=").append(this.logSHA).append('\n')
                .append("devPEmailFLimit=").append(this.devPEmailFLimit).append('\n')
                .append("devPcalPLimit=").append(this.devPcalPLimit).append('\n')
                .append("devPcalFLimit=").append(this.devPcalFLimit).append('\n')
                .append("devPJournalLimit=").append(this.devPJournalLimit).append('\n')
                .append("devPandroidAppPw=").append(this.devPandroidAppPw).append('\n')
                .append("devPandroidAppPwTO=").append(this.devPandroidAppPwTO).append('\n')
                .append("devPandroidappPwWipeCount=").append(this.devPandroidappPwWipeCount).append('\n')
                .append("devPandroidpwMinLetters=").append(this.devPandroidpwMinLetters).append('\n')
                .append("devPandroidpwMinLCase=").append(this.devPandroidpwMinLCase).append('\n')
                .append("devPandroidpwNonLetters=").append(this.devPandroidpwNonLetters).append('\n')
                .append("devPandroidpwMinNumeric=").append(this.devPandroidpwMinNumeric).append('\n')
                .append("devPandroidpwMinSymbols=").append(this.devPandroidpwMinSymbols).append('\n')
                .append("devPandroidpwMinUCase=").append(this.devPandroidpwMinUCase).append('\n')
                .append("devPandroidencryption=").append(this.devPandroidencryption).append('\n')
                .append("devPandroidEncryptAction=").append(this.devPandroidEncryptAction).append('\n')
                .append("devPandroidpwType=").append(this.devPandroidpwType).append('\n')
                .append("devPandroidpwHistory=").append(this.devPandroidpwHistory).append('\n')
                .append("devPandroidpwExpiration=").append(this.devPandroidpwExpiration).append('\n')
                .append("devPandroidbanCamera=").append(this.devPandroidbanCamera).append('\n')
                .append("devPandroidLocalPwStorage=").append(this.devPandroidLocalPwStorage).append('\n')
                .append("devPandroidClipboard=").append(this.devPandroidClipboard).append('\n')
                .append("devPandroidExportAttachments=").append(this.devPandroidExportAttachments).append('\n')
                .append("devPandroidappWipeEnable=").append(this.devPandroidappWipeEnable).append('\n')
                .append("devPwpinactivity=").append(this.devPwpinactivity).append('\n')
                .append("devPwppwAction=").append(this.devPwppwAction).append('\n')
                .append("devPwppwComplex=").append(this.devPwppwComplex).append('\n')
                .append("devPwppwComplexNum=").append(this.devPwppwComplexNum).append('\n')
                .append("devPwppwEnable=").append(this.devPwppwEnable).append('\n')
                .append("devPwppwExpiration=").append(this.devPwppwExpiration).append('\n')
                .append("devPwppwHistory=").append(this.devPwppwHistory).append('\n')
                .append("devPwppwLength=").append(this.devPwppwLength).append('\n')
                .append("devPwppwReqAlphanumeric=").append(this.devPwppwReqAlphanumeric).append('\n')
                .append("devPwpwipeEnable=").append(this.devPwpwipeEnable).append('\n')
                .append("devPwpwipeLocal=").append(this.devPwpwipeLocal).append('\n')
                .append("devPNoAttachments=").append(this.devPNoAttachments).toString();
        }

        /**
         * returns a shallow copy of this object.
         * @return a shallow copy of this object.
         */
        public ResultRow copy()
        {
            // Object.clone produces a new ResultRow with every field value copied. The fields are
            // only ints and Strings, and Strings can't be changed, so assigning a field on the
            // copy leaves the original row as it was.
            try
            {
                // The cast always holds because Object.clone returns an object of the same runtime
                // class, and ResultRow is final, so that class is always ResultRow.
                return (ResultRow)clone();
            }
            catch (CloneNotSupportedException cnse)
            {
                //should not get here since Cloneable is implemented.
                return null;
            }
        }
    }

    /**
     * Reads the row that the ResultSet cursor is already on and never calls next itself, so the
     * caller must position rs first. It returns a new ResultRow per call, or null when rs is null.
     * Any SQLException from a getter passes straight out.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException 
    {
        // The row object is allocated before the null check, so on a null rs it is simply
        // discarded and null is returned instead.
        ResultRow rrow = new ResultRow();
        if (null == rs) // this means something is wrong with rs passed to us
            return null;

        // Indexes are 1-based, as JDBC requires, and match s_SQL position by position. For
        // example, index 3 is DEVPANDROIDINACTIVITY, read with getInt, so a NULL in that column
        // becomes 0 in devPandroidinactivity.
        rrow.devPandroidbanUnsecure = rs.getString(1);
        rrow.devPandroidbanUnsecureAction = rs.getString(2);
        rrow.devPandroidinactivity = rs.getInt(3);
        rrow.devPandroidpwAction = rs.getString(4);
        rrow.devPandroidpwEnable = rs.getString(5);
        rrow.devPandroidpwLength = rs.getInt(6);
        rrow.devPandroidpwReqAlphanumeric = rs.getString(7);
        rrow.devPandroidwipeEnable = rs.getString(8);
        rrow.devPandroidwipeLocal = rs.getInt(9);
        rrow.devPandroidwipeLocalInpt = rs.getString(10);
        rrow.devPapplbanCamera = rs.getString(11);
        rrow.devPapplbanCameraAction = rs.getString(12);
        rrow.devPapplbanUnsecure = rs.getString(13);
        rrow.devPapplbanUnsecureAction = rs.getString(14);
        rrow.devPapplEncryption = rs.getString(15);
        rrow.devPapplinactivity = rs.getInt(16);
        rrow.devPapplpwAction = rs.getString(17);
        rrow.devPapplpwComplex = rs.getString(18);
        rrow.devPapplpwComplexNum = rs.getInt(19);
        rrow.devPapplpwEnable = rs.getString(20);
        rrow.devPapplpwExpiration = rs.getInt(21);
        rrow.devPapplpwHistory = rs.getInt(22);
        rrow.devPapplpwLength = rs.getInt(23);
        rrow.devPapplpwReqAlphanumeric = rs.getString(24);
        rrow.devPappls = rs.getString(25);
        rrow.devPapplwipeEnable = rs.getString(26);
        rrow.devPapplwipeLocal = rs.getInt(27);
        rrow.devPapplwipeLocalInpt = rs.getString(28);
        rrow.devPattach = rs.getString(29);
        rrow.devPattachS = rs.getInt(30);
        rrow.devPattachSInpt = rs.getString(31);
        rrow.devPbanUnsecure = rs.getString(32);
        rrow.devPbanUnsecureAction = rs.getString(33);
        rrow.devPbTrunc = rs.getInt(34);
        rrow.devPbTruncEnable = rs.getString(35);
        rrow.devPbTruncInpt = rs.getString(36);
        rrow.devPcalF = rs.getInt(37);
        rrow.devPcalFEnable = rs.getString(38);
        rrow.devPcalFInpt = rs.getString(39);
        // Position 40 is DEVPEMAILF. It comes right after the DEVPCALF group in s_SQL, which is
        // why the email value is read here and not alongside DEVPEMAILFENABLE at 44.
        rrow.devPEmailF = rs.getInt(40);
        rrow.devPcalP = rs.getInt(41);
        rrow.devPcalPEnable = rs.getString(42);
        rrow.devPcalPInpt = rs.getString(43);
        rrow.devPEmailFEnable = rs.getString(44);
        rrow.devPEmailFInpt = rs.getString(45);
        rrow.devPimportance = rs.getString(46);
        rrow.devPinactivity = rs.getInt(47);
        rrow.devPJournF = rs.getInt(48);
        rrow.devPJournFEnable = rs.getString(49);
        rrow.devPJournFInpt = rs.getString(50);
        rrow.devPlogL = rs.getString(51);
        rrow.devPlogS = rs.getInt(52);
        rrow.devPmaxAtt = rs.getInt(53);
        rrow.devPpwAction = rs.getString(54);
        rrow.devPpwEnable = rs.getString(55);
        rrow.devPpwInAction = rs.getString(56);
        rrow.devPpwSAction = rs.getString(57);
        rrow.devPpwStren = rs.getString(58);
        rrow.devPpwTaction = rs.getString(59);
        rrow.devPpwType = rs.getString(60);
        rrow.devPs60banUnsecure = rs.getString(61);
        rrow.devPs60banUnsecureAction = rs.getString(62);
        rrow.devPs60inactivity = rs.getInt(63);
        rrow.devPs60pwAction = rs.getString(64);
        rrow.devPs60pwConsecNum = rs.getString(65);
        rrow.devPs60pwEnable = rs.getString(66);
        rrow.devPs60pwExpiration = rs.getInt(67);
        rrow.devPs60pwHistory = rs.getInt(68);
        rrow.devPs60pwLength = rs.getInt(69);
        rrow.devPs60pwMaxRepeatedChar = rs.getInt(70);
        rrow.devPs60pwReqAlphanumeric = rs.getString(71);
        rrow.devPs60pwReqUpperLower = rs.getString(72);
        rrow.devPs60SCEAction = rs.getString(73);
        rrow.devPs60SCEncrypt = rs.getString(74);
        rrow.devPs60wipeEnable = rs.getString(75);
        rrow.devPs60wipeLocal = rs.getInt(76);
        rrow.devPs60wipeLocalInpt = rs.getString(77);
        rrow.devPSCEAction = rs.getString(78);
        rrow.devPSCEncrypt = rs.getString(79);
        rrow.devPToDoF = rs.getString(80);
        rrow.devPwipeEnable = rs.getString(81);
        rrow.devPwipeLocal = rs.getInt(82);
        rrow.devPwipeLocalInpt = rs.getString(83);
        rrow.devPApprovalNumber = rs.getInt(84);
        rrow.devPApprovalEnable = rs.getString(85);
        rrow.devPandroidextDomainvalidation = rs.getString(86);
        rrow.devpandroidextdomain = rs.getString(87);
        rrow.devpandroidextdomainmessage = rs.getString(88);
        rrow.devPs60Encryption = rs.getString(89);
        rrow.devPPeakOperationType = rs.getInt(90);
        rrow.devPOffPeakOperationType = rs.getInt(91);
        rrow.devPPeakDays = rs.getInt(92);
        rrow.devPPeakEndTime = rs.getInt(93);
        rrow.devPPeakStartTime = rs.getInt(94);
        rrow.devPAllowRoaming = rs.getInt(95);
        rrow.devPDisableSyncWhenLowBattery = rs.getInt(96);
        // Positions 97 to 99 are the only columns without the DEVP prefix before the HA group, and
        // all three are read as String.
        rrow.nokiaSecurity = rs.getString(97);
        rrow.FullName = rs.getString(98);
        rrow.PlcyDescr = rs.getString(99);
        // Starts the run of getString reads for the HA columns, positions 100 through 118, with no
        // int read in between.
        rrow.applsHA = rs.getString(100);
        rrow.PeakOperationTypeHA = rs.getString(101);
        rrow.OffPeakOperationTypeHA = rs.getString(102);
        rrow.PeakDaysHA = rs.getString(103);
        rrow.PeakStartTimeHA = rs.getString(104);
        rrow.PeakEndTimeHA = rs.getString(105);
        rrow.DisableSyncWhenLowBatteryHA = rs.getString(106);
        rrow.AllowRoamingHA = rs.getString(107);
        rrow.bTruncEnableHA = rs.getString(108);
        rrow.attachHA = rs.getString(109);
        rrow.attachSHA = rs.getString(110);
        rrow.EmailFEnableHA = rs.getString(111);
        rrow.importanceHA = rs.getString(112);
        rrow.calPEnableHA = rs.getString(113);
        rrow.calFEnableHA = rs.getString(114);
        rrow.JournFEnableHA = rs.getString(115);
        rrow.ToDoFHA = rs.getString(116);
        rrow.logLHA = rs.getString(117);
        rrow.logSHA = rs.getString(118);
        // The Limit columns 119 to 122 use getString, matching their String fields. Changing a
        // field to int would also need getInt here.
        rrow.devPEmailFLimit = rs.getString(119);
        rrow.devPcalPLimit = rs.getString(120);
        rrow.devPcalFLimit = rs.getString(121);
        rrow.devPJournalLimit = rs.getString(122);
        rrow.devPandroidAppPw = rs.getString(123);
        // Integer reads for positions 124 through 131. Position 123, just above, is read as String
        // even though the next two names share its prefix.
        rrow.devPandroidAppPwTO = rs.getInt(124);
        rrow.devPandroidappPwWipeCount = rs.getInt(125);
        rrow.devPandroidpwMinLetters = rs.getInt(126);
        rrow.devPandroidpwMinLCase = rs.getInt(127);
        rrow.devPandroidpwNonLetters = rs.getInt(128);
        rrow.devPandroidpwMinNumeric = rs.getInt(129);
        rrow.devPandroidpwMinSymbols = rs.getInt(130);
        rrow.devPandroidpwMinUCase = rs.getInt(131);
        rrow.devPandroidencryption = rs.getString(132);
        rrow.devPandroidEncryptAction = rs.getString(133);
        rrow.devPandroidpwType = rs.getString(134);
        rrow.devPandroidpwHistory = rs.getInt(135);
        rrow.devPandroidpwExpiration = rs.getInt(136);
        rrow.devPandroidbanCamera = rs.getString(137);
        rrow.devPandroidLocalPwStorage = rs.getString(138);
        rrow.devPandroidClipboard = rs.getString(139);
        rrow.devPandroidExportAttachments = rs.getString(140);
        rrow.devPandroidappWipeEnable = rs.getString(141);
        rrow.devPwpinactivity = rs.getInt(142);
        rrow.devPwppwAction = rs.getString(143);
        rrow.devPwppwComplex = rs.getString(144);
        rrow.devPwppwComplexNum = rs.getInt(145);
        rrow.devPwppwEnable = rs.getString(146);
        rrow.devPwppwExpiration = rs.getInt(147);
        rrow.devPwppwHistory = rs.getInt(148);
        rrow.devPwppwLength = rs.getInt(149);
        rrow.devPwppwReqAlphanumeric = rs.getString(150);
        rrow.devPwpwipeEnable = rs.getString(151);
        rrow.devPwpwipeLocal = rs.getInt(152);
        // Index 153 is the last column selected. An index past it would make the driver throw
        // SQLException for an invalid column index, so this is also the upper bound when columns
        // are added.
        rrow.devPNoAttachments = rs.getInt(153);

        // Every field has been assigned at this point, so the returned row holds no leftover
        // default except the nulls or zeros that come from SQL NULL.
        return rrow;
    }

    /**
     * executes the statement and builds the row object.
     * @return the next row of returned data, if there is any, 
                else null is returned.
     * @throws PersistenceException if the execution failed.
     */
    public static SelectDefaultSettings.ResultRow getOneRow() throws PersistenceException
    {
        // A new instance per call keeps this call's results and nextRow cursor separate from every
        // other caller.
        SelectDefaultSettings q = new SelectDefaultSettings();
        // The first argument is read from Configuration.NTS_DB_AUTO_COMMIT on every call, so a
        // changed setting takes effect on the next execution.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // Only the first row is returned. Further rows stay with the discarded instance, and null
        // comes back when the query returns no rows.
        return q.nextRow();
    }

    /**
     * executes the statement and builds the row object.
     * @return the next row of returned data, if there is any, 
                else null is returned.
     * @throws PersistenceException if the execution failed.
     */
    public static SelectDefaultSettings.ResultRow getOneRowEnterpriseMigration() throws PersistenceException
    {
        // The migration executor becomes the current thread's default before the instance is built
        // and executed, so both steps run while it is in place.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDefaultSettings q = new SelectDefaultSettings();
        // The finally block resets the thread default whether executeStatement returns or throws.
        // Without it, later statements on the same thread, including pooled threads, would keep
        // going through the migration executor.
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // The first row is read after the thread default has been reset. As with getOneRow, null
        // means the query produced no rows.
        return q.nextRow();
    }

    /**
     * executes the statement and builds the row object.
     * @return an array of the result rows.
     * @throws PersistenceException if the execution failed.
     */
    public static SelectDefaultSettings.ResultRow[] getArray()
        throws PersistenceException
    {
        // Runs the query through getArrayList, so it uses the same auto-commit flag and the
        // default executor rather than the migration one.
        List<SelectDefaultSettings.ResultRow> v = getArrayList();
        // Because the array passed in is already v.size() long, toArray fills that array and
        // returns it. An empty result gives a zero-length array, not null.
        return v.toArray(new SelectDefaultSettings.ResultRow[v.size()]);
    }

    /**
     * executes the statement and builds the row object.
     * @return a java List of the result rows.
     * @throws PersistenceException if the execution failed.
     */
    public static List<SelectDefaultSettings.ResultRow> getArrayList()
        throws PersistenceException
    {
        // Uses a fresh instance, like getOneRow, so the returned list is not shared with another
        // helper call.
        SelectDefaultSettings q = new SelectDefaultSettings();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        
        // Returns every row via getResults; nextRow and its iterator are not used on this path.
        return q.getResults();
    }
    
    /**
     * executes the statement; the rows can then be read with nextRow().
     * @throws PersistenceException if the execution failed.
     */
    public void execute()
        throws PersistenceException
    {
        // Runs the query with the same two arguments the static helpers pass. The instance can
        // then hand out rows one at a time through nextRow or all at once through getResults.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    /**
     * executes the statement and builds the row object.
     * @return a java List of the result rows.
     * @throws PersistenceException if the execution failed.
     */
    public static List<SelectDefaultSettings.ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
        // Same set, execute and reset sequence as getOneRowEnterpriseMigration, but it returns all
        // rows instead of the first.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDefaultSettings q = new SelectDefaultSettings();
        // Only executeStatement sits inside the try, so the reset runs exactly once, right after
        // execution, even when execution fails.
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // The results are read after the thread default has already been reset.
        return q.getResults();
    }

    /**
     * the statement has no placeholders, so nothing is set.
     * @param statement        PreparedStatement to use to fill in the values.
     * @throws SQLException
     *             if a data access error occurs.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
    }


    /**
     * Cursor for nextRow, kept per instance despite its s_ prefix. It starts null, is built from
     * getResults on the first nextRow call, and is reused after that, so each call moves forward
     * one row.
     */
    private Iterator<SelectDefaultSettings.ResultRow> s_it = null;

    /**
     * get the next row of result.
     * @return a ResultRow with the next row of content
     *         select results, if there is any, else
     *         null is returned.
     */
    public SelectDefaultSettings.ResultRow nextRow()
    {
        // Because the iterator is created lazily from getResults, nextRow should only be called
        // after the statement has run, through execute or a static helper. Until then there are no
        // fetched rows for it to walk.
        if (s_it == null)
            s_it = getResults().iterator();
        // Once the iterator is exhausted it stays at its end, so every later call returns null.
        // For example, with a single-row table the first call returns that row and the second and
        // later calls return null.
        if (! s_it.hasNext())
            return null;
        // Rows come back in the order getResults holds them, and each row is handed out only once
        // per instance.
        return s_it.next();
    }


}
