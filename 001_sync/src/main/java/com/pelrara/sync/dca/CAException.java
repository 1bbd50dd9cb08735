/*
 * Defines an exception that records which operation failed as a numeric task code, along with an
 * error code and an error type, and builds text reports from them. Each constructor that takes a
 * task code writes a "Throw:" entry into catchInfo through setThrowInfo. While PROVIDE_DEBUG_INFO
 * is on, those constructors also start a debug buffer. Code that catches and rethrows can add
 * "Catch:" entries with appendCatchInfo and more lines with appendDebugInfo. getDetailSummary,
 * which toString and getStatus both use, and getShortSummary read this shared state at call time.
 * They map codes to names through the private switch helpers and add a formatted message when the
 * stored Throwable is a NotesException.
 */
package com.pelrara.sync.dca;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.util.MsgResource;

import lotus.domino.NotesException;

/**
 * The task codes below are grouped by hundreds, one range per section heading. The values are
 * shorts and are turned back into names only by getCaErrorTaskDescr.
 */
public class CAException extends CAFException
{
    private static final long serialVersionUID = 1L;

    // ----------------------------------------
    // ---- Task codes ------------------------
    // ----------------------------------------

    public static final short TASK_UNDEFINED = (short) 0;

    /**
     * Each value here must match a case in getCaErrorTaskDescr; a code without a case prints as
     * "Unknown" in every report.
     */
    public static final short TASK_CS_APPEND_TO_FIELD = (short) 101;

    public static final short TASK_CS_CLOSE_DB = (short) 102;

    public static final short TASK_CS_CLOSE_DOC = (short) 103;

    public static final short TASK_CS_CREATE_DOC = (short) 104;

    public static final short TASK_CS_CREATE_ENTRY = (short) 105;

    public static final short TASK_CS_DELETE_DOC = (short) 106;

    public static final short TASK_CS_GET_ALL_DOCS = (short) 107;

    public static final short TASK_CS_GET_CREATED_DATE = (short) 108;

    public static final short TASK_CS_GET_TEMPLATE_NAME = (short) 109;

    public static final short TASK_CS_GET_ENTRY_BY_GUID = (short) 110;

    public static final short TASK_CS_GET_DOC_BY_GUID = (short) 111;

    public static final short TASK_CS_GET_DOC_BY_KEY = (short) 112;

    public static final short TASK_CS_GET_FIELD_NY_GUID = (short) 113;

    public static final short TASK_CS_GET_FIELD = (short) 114;

    public static final short TASK_CS_GET_FIELD_AS_DATE = (short) 115;

    public static final short TASK_CS_GET_FIELD_AS_INT = (short) 116;

    public static final short TASK_CS_GET_FIELD_AS_STR = (short) 117;

    public static final short TASK_CS_GET_FIRST_DOC = (short) 118;

    public static final short TASK_CS_GET_GUID = (short) 119;

    public static final short TASK_CS_GET_LAST_MOD_DATE = (short) 120;

    public static final short TASK_CS_GET_LINKED_DOCS = (short) 121;

    public static final short TASK_CS_GET_MOD_DOCS = (short) 122;

    public static final short TASK_CS_GET_NEXT_DOC = (short) 123;

    public static final short TASK_CS_GET_PARENT_DOC = (short) 124;

    public static final short TASK_CS_GET_PARENT_GUID = (short) 125;

    public static final short TASK_CS_IS_DELETED = (short) 126;

    public static final short TASK_CS_IS_BETWEEN_DATES = (short) 127;

    public static final short TASK_CS_LINK_DOCS = (short) 128;

    public static final short TASK_CS_OPEN_DB = (short) 129;

    public static final short TASK_CS_SET_FIELD_AS_INT = (short) 130;

    public static final short TASK_CS_SET_FIELD_AS_DATE = (short) 131;

    public static final short TASK_CS_SET_FIELD_AS_STR = (short) 132;

    public static final short TASK_CS_SET_FIELD_AS_VALUE = (short) 133;

    public static final short TASK_CS_SET_FIELD_AS_VECTOR = (short) 134;

    public static final short TASK_CS_SET_FOLDER = (short) 135;

    public static final short TASK_CS_UPDATE_DOC = (short) 136;

    public static final short TASK_CS_ADD_GARBAGE = (short) 137;

    public static final short TASK_ACL_CHECK = (short) 138;

    public static final short TASK_CS_IS_VALID = (short) 139;

    public static final short TASK_CS_GET_SYS_ENV = (short) 140;

    public static final short TASK_CS_REMOVE_FIELD = (short) 141;

    public static final short TASK_CS_HAS_FIELD = (short) 142;

    public static final short TASK_CS_GET_FOLDER = (short) 143;

    public static final short TASK_CS_GET_TIMESTAMP = (short) 144;

    public static final short TASK_CS_SET_USERNAME_FIELD = (short) 145;

    public static final short TASK_CS_GET_ATTACHMENTS = (short) 146;

    public static final short TASK_CS_SET_ATTACHMENTS = (short) 147;
    
    public static final short TASK_CS_ENABLE_FOLDER = (short) 148;
    
    public static final short TASK_CS_GET_CANONICAL_NAME = (short) 149;
    
    public static final short TASK_CS_READ_DOCUMENT = (short) 150;
    
    public static final short TASK_CS_GET_VALUE = (short) 151;
    
    public static final short TASK_CS_GET_RT_FIELD_AS_STR = (short)152;
    
    public static final short TASK_CS_CLEAR_ATTACH        = (short)153;
    
    public static final short TASK_CS_IS_DRAFT            = (short)154;
    
    public static final short TASK_CS_SEND_MAIL           = (short)155;
    
    // ----------------------------------------
    // ---- Entry

    public static final short TASK_ENTRY_INIT = (short) 201;

    // ----------------------------------------
    // ---- Value
    public static final short TASK_VALUE_INIT = (short) 301;

    public static final short TASK_VALUE_CONVERT = (short) 302;

    // ---- Converter
    public static final short TASK_CONV_INIT = (short) 303;

    public static final short TASK_CONV_EXPORT_DOC = (short) 304;

    public static final short TASK_CONV_IMPORT_DOC = (short) 305;

    public static final short TASK_CONV_CREATE_CUSTOM = (short) 306;

    public static final short TASK_CONV_GET_DOC_FORM_TYPE = (short) 307;

    public static final short TASK_CONV_GET_INFO_TYPE = (short) 308;

    public static final short TASK_CONV_INFO_INIT = (short) 309;

    public static final short TASK_CONV_REG_GET_INFO = (short) 310;

    public static final short TASK_CONV_REG_ADD_INFO = (short) 311;

    // ---- Custom export / import

    public static final short TASK_CUSTOM_EXPORT_DOC = (short) 312;

    public static final short TASK_CUSTOM_IMPORT_DOC = (short) 313;

    // ----------------------------------------
    // ---- Entry loaders

    public static final short TASK_ENTY_LOADER_PUT = (short) 401;
    
    public static final short TASK_MAP_DIR_ENTRY_LOADER = (short) 402;
    
    public static final short TASK_MAP_ENTRY_LOADER = (short) 403;

    public static final short TASK_SYNC_DIR_ENTRY_LOADER = (short) 404;

    // ----------------------------------------
    // ---- BEMon

    public static final short TASK_BEMON_UPDATES_DIRECT = (short) 501;

    public static final short TASK_BEMON_GET_NEXT_DOC = (short) 502;

    public static final short TASK_BEMON_GET_CHANGED = (short) 503;

    public static final short TASK_BEMON_GET_GUIDS = (short) 504;

    public static final short TASK_BEMON_STARTUP_URI = (short) 505;

    public static final short TASK_BEMON_GET_ENTRY = (short) 508;

    public static final short TASK_BEMON_READ = (short) 509;

    public static final short TASK_BEMON_GET_NEXT_FOLDER = (short) 510;
    
    public static final short TASK_ENTRY_SET_DOCUMNET = (short) 511;
    
    // ----------------------------------------
    // ---- CAMon

    public static final short TASK_CAMON_PUT_ENTRY = (short) 806;

    public static final short TASK_CAMON_STARTUP_URI = (short) 807;

    public static final short TASK_CAMON_PUT_UPDATES = (short) 810;

//  ----------------------------------------
//  ---- BEMan
    
    public static final short TASK_BEMAN_STARTUP_URI =      (short)601;
    
    public static final short TASK_BEMAN_STARTUP_CONVERTER =(short)602;
    
    public static final short TASK_BEMAN_STARTUP_DLL =      (short)603;
    
    public static final short TASK_BEMAN_SHUTDOWN_DLL =     (short)604;
    
    public static final short TASK_BEMAN_VAL_DB_ACCESS =    (short)605;
    
    public static final short TASK_BEMAN_HARD_DELETE =          (short)606;
    
//    ----------------------------------------
//    ---- Native connection
    
    public static final short TASK_NATIVE_STARTUP        = (short)701;
    
    public static final short TASK_NATIVE_SHUTDOWN       = (short)702;
    
    public static final short TASK_NATIVE_GET_MOD_LIST   = (short)704;
    
    public static final short TASK_NATIVE_GET_NEXT_DOC   = (short)705;
    
    public static final short TASK_NATIVE_VAL_PWD        = (short)706;
    
    public static final short TASK_NATIVE_VAL_DB_ACCESS  = (short)707;
    
    public static final short TASK_NATIVE_VAL_ITEM_ACCESS= (short)708;
    
    public static final short TASK_NATIVE_GET_ALL_FOLDERS= (short)709;
    
    public static final short TASK_NATIVE_GET_FOLDER_INFO= (short)710;
    
    public static final short TASK_NATIVE_GET_DEFAULT_FORM=(short)711;
    
    public static final short TASK_NATIVE_READ_HTML      = (short)712;
    
    public static final short TASK_NATIVE_GET_CHANGED_DBS= (short)713;
    // --------------------------------------------------------
    // ---- Item Profiler ------------
    public static final short TASK_PROFILE_OPEN_DB   = (short)801;
      
    /**
     * The profiler codes 801 to 803 share the 800 range with the CAMon codes 806, 807 and 810
     * above, so a new code in either group must avoid all of those values.
     */
    public static final short TASK_PROFILE_READ      = (short)802;
      
    public static final short TASK_PROFILE_WRITE     = (short)803;
    // --------------------------------------------------------

    // ----------------------------------------
    // ---- Instance Variables
    // ----------------------------------------
    private short caErrorCode = 0;

    /**
     * Stays 0 unless setCaErrorType is called, and getCaErrorTypeDescr maps only 1, 2 and 3, so an
     * exception whose type was never set reports its type as "Unknown".
     */
    private short caErrorType = 0;

    /**
     * Set by the constructors that take a task code and by setCaTaskCode; the two String-only
     * constructors leave it at 0.
     */
    private short caTaskCode = 0;
    
    /**
     * Non-null only when a constructor was given a Throwable. The summaries and getNotesException
     * test it with instanceof, which is false for null, so a missing cause just drops the Notes
     * message.
     */
    private final Throwable throwable;

    /**
     * Stays null for the two String-only constructors, so appendCatchInfo does nothing for them
     * and the summaries omit the throw/catch trail. The other constructors create it in
     * setThrowInfo with one "Throw:" entry, and later catch entries extend that same line.
     */
    private StringBuilder catchInfo = null;

    /**
     * Holds debug lines separated by the platform line separator. Stays null when
     * PROVIDE_DEBUG_INFO is false or a String-only constructor was used, and then getDebugInfo
     * returns null.
     */
    private StringBuilder debugInfo = null;

    /**
     * This is a compile-time constant, so the code inside every "if (PROVIDE_DEBUG_INFO)" block
     * runs for every task-code constructor. Setting it to false would also drop the Debug Info
     * section from getDetailSummary.
     */
    private static final boolean PROVIDE_DEBUG_INFO = true;

    /**
     * Holds the text last passed to setThrowInfo; getInfoStr turns a null here into an empty
     * string.
     */
    private String infoStr = null;

    /**
     * platform line separator
     */
    static final String crlf = System.getProperty("line.separator");

    // ---------------------------------------
    // ---- Constructors ---------------------
    
    public CAException(short caErrorTaskThrow, 
                      short caErrorCode, String caErrorTextThrow)
    {
        super(caErrorTextThrow);
        caTaskCode  = caErrorTaskThrow;
        this.caErrorCode = caErrorCode;
        throwable = null;
        // Builds the first trail entry. For example, task 129 with text "db missing" gives "Throw:
        // TASK_CS_OPEN_DB (db missing)".
        setThrowInfo(caErrorTaskThrow, caErrorTextThrow);
        if (PROVIDE_DEBUG_INFO)
        {
            // An empty buffer still makes getDetailSummary print the Debug Info header and footer,
            // because that section is skipped only when the buffer is null.
            debugInfo = new StringBuilder();
        }
    }
    
    public CAException(short caErrorTaskThrow, 
                       short caErrorCode, String caErrorTextThrow,
                       Throwable throwable)
    {
        super(caErrorTextThrow);
        caTaskCode  = caErrorTaskThrow;
        this.caErrorCode = caErrorCode;
        // The Throwable is stored in the field only and is not handed to super here, unlike the
        // String-and-Throwable constructor.
        this.throwable = throwable;
        setThrowInfo(caErrorTaskThrow, caErrorTextThrow);
        if (PROVIDE_DEBUG_INFO)
        {
            debugInfo = new StringBuilder();
            if (throwable != null) 
            {
                // Replaces this exception's own stack trace with the cause's, so a printed trace
                // shows where the cause arose. Here that happens only inside the debug block.
                setStackTrace(throwable.getStackTrace());
            }
        }
    }
    
    public CAException(short caErrorTaskThrow, 
                      short caErrorCode, String caErrorTextThrow,
                      String debugInfoStr)
    
    {
        super(caErrorTextThrow);
        caTaskCode  = caErrorTaskThrow;
        this.caErrorCode = caErrorCode;
        this.throwable = null;
        setThrowInfo(caErrorTaskThrow, caErrorTextThrow);
        if (PROVIDE_DEBUG_INFO)
        {
            debugInfo = new StringBuilder();
            // The buffer is empty at this point, so appendDebugInfo adds no separator before the
            // first line.
            appendDebugInfo(debugInfoStr);
        }
    }
    
    public CAException(short caErrorTaskThrow, 
                      short caErrorCode, String caErrorTextThrow,
                      String debugInfoStr, Throwable throwable)
    
    {
        super(caErrorTextThrow);
        caTaskCode  = caErrorTaskThrow;
        this.caErrorCode = caErrorCode;
        this.throwable = throwable;
        // Unlike the second constructor, this copies the cause's stack trace whether or not debug
        // info is enabled.
        if (throwable != null) 
        {
            setStackTrace(throwable.getStackTrace());
        }
        setThrowInfo(caErrorTaskThrow, caErrorTextThrow);
        if (PROVIDE_DEBUG_INFO)
        {
            debugInfo = new StringBuilder();
            appendDebugInfo(debugInfoStr);
        }
    }
    
    /**
     * Carries only a message. The task code and error code stay 0 and both buffers stay null, so
     * getDetailSummary prints just the header, the "Unknown 0" line and the footer.
     */
    public CAException(String calErrorTextThrow)
    {
        super(calErrorTextThrow);
        throwable = null;
    }

    public CAException(String calErrorTextThrow, Throwable e)
    {
        // Passes the cause to the superclass as well as keeping it in the field, so the
        // Notes-specific summary text also works for this constructor.
        super(calErrorTextThrow, e);
        throwable = e;
    }
    
    /**
     * Appends ", Catch: NAME (info)" to the trail without a line break. After one throw and two
     * catches the trail reads "Throw: A (x), Catch: B, Catch: C (y)". A null or empty info string
     * drops the parentheses, and a null trail makes the call do nothing.
     */
    public void appendCatchInfo(short taskCode, String newInfoStr)
    {
      if (catchInfo != null)
      {
       catchInfo.append(", Catch: ");
       catchInfo.append(getCaErrorTaskDescr(taskCode));
       if (newInfoStr != null && newInfoStr.length()>0)
           catchInfo.append(" (" + newInfoStr + ")");
      }
    }
    
    public String getInfoStr()
    {
        return (infoStr == null) ? "" : infoStr;
    }

    /**
     * Puts the line separator only between entries, never before the first one. A null argument is
     * appended as the text "null", which is how StringBuilder handles null. The call does nothing
     * when the buffer was never created.
     */
    public void appendDebugInfo(String debugInfoStr)
    {
      if (debugInfo != null)
      {
          if (debugInfo.length() > 0) debugInfo.append(crlf);
          debugInfo.append(debugInfoStr);
      }
    }
    
    public short getCaErrorCode()
    {
       return caErrorCode;
    }

    /**
     * Turns a task code back into its constant's name for the reports. Any value without a case,
     * including TASK_UNDEFINED (0), yields "Unknown", so a newly added constant needs its own case
     * here to show up by name.
     */
    private static String getCaErrorTaskDescr(short task)
    {
       String str = null;
       switch (task)
       {
         case 101:    str = "TASK_CS_APPEND_TO_FIELD"; break;
         case 102:    str = "TASK_CS_CLOSE_DB"; break;
         case 103:    str = "TASK_CS_CLOSE_DOC"; break;
         case 104:    str = "TASK_CS_CREATE_DOC"; break;
         case 105:    str = "TASK_CS_CREATE_ENTRY"; break;
         case 106:    str = "TASK_CS_DELETE_DOC"; break;
         case 107:    str = "TASK_CS_GET_ALL_DOCS"; break;
         case 108:    str = "TASK_CS_GET_CREATED_DATE"; break;
         case 109:    str = "TASK_CS_GET_TEMPLATE_NAME"; break;
         case 110:    str = "TASK_CS_GET_ENTRY_BY_GUID"; break;
         case 111:    str = "TASK_CS_GET_DOC_BY_GUID"; break;
         case 112:    str = "TASK_CS_GET_DOC_BY_KEY"; break;
         case 113:    str = "TASK_CS_GET_FIELD_NY_GUID"; break;
         case 114:    str = "TASK_CS_GET_FIELD"; break;
         case 115:    str = "TASK_CS_GET_FIELD_AS_DATE"; break;
         case 116:    str = "TASK_CS_GET_FIELD_AS_INT"; break;
         case 117:    str = "TASK_CS_GET_FIELD_AS_STR"; break;
         case 118:    str = "TASK_CS_GET_FIRST_DOC"; break;
         case 119:    str = "TASK_CS_GET_GUID"; break;
         case 120:    str = "TASK_CS_GET_LAST_MOD_DATE"; break;
         case 121:    str = "TASK_CS_GET_LINKED_DOCS"; break;
         case 122:    str = "TASK_CS_GET_MOD_DOCS"; break;
         case 123:    str = "TASK_CS_GET_NEXT_DOC"; break;
         case 124:    str = "TASK_CS_GET_PARENT_DOC"; break;
         case 125:    str = "TASK_CS_GET_PARENT_GUID"; break;
         case 126:    str = "TASK_CS_IS_DELETED"; break;
         case 127:    str = "TASK_CS_IS_BETWEEN_DATES"; break;
         case 128:    str = "TASK_CS_LINK_DOCS"; break;
         case 129:    str = "TASK_CS_OPEN_DB"; break;
         case 130:    str = "TASK_CS_SET_FIELD_AS_INT"; break;
         case 131:    str = "TASK_CS_SET_FIELD_AS_DATE"; break;
         case 132:    str = "TASK_CS_SET_FIELD_AS_STR"; break;
         case 133:    str = "TASK_CS_SET_FIELD_AS_VALUE"; break;
         case 134:    str = "TASK_CS_SET_FIELD_AS_VECTOR"; break;
         case 135:    str = "TASK_CS_SET_FOLDER"; break;
         case 136:    str = "TASK_CS_UPDATE_DOC"; break;
         case 137:    str = "TASK_CS_ADD_GARBAGE"; break;
         case 138:    str = "TASK_ACL_CHECK"; break;
         case 139:    str = "TASK_CS_IS_VALID"; break;
         case 140:    str = "TASK_CS_GET_SYS_ENV"; break;
         case 141:    str = "TASK_CS_REMOVE_FIELD"; break;
         case 142:    str = "TASK_CS_HAS_FIELD"; break;
         case 143:    str = "TASK_CS_GET_FOLDER"; break;
         case 144:    str = "TASK_CS_GET_TIMESTAMP"; break;
         case 145:    str = "TASK_CS_SET_USERNAME_FIELD"; break;
         case 146:    str = "TASK_CS_GET_ATTACHMENTS"; break;
         case 147:    str = "TASK_CS_SET_ATTACHMENTS"; break;
         case 148:    str = "TASK_CS_ENABLE_FOLDER"; break;
         case 149:    str = "TASK_CS_GET_CANONICAL_NAME"; break;
         case 150:    str = "TASK_CS_READ_DOCUMENT"; break;
         case 151:    str = "TASK_CS_GET_VALUE"; break;
         case 152:    str = "TASK_CS_GET_RT_FIELD_AS_STR"; break;
         case 201:    str =  "TASK_ENTRY_INIT"; break;
         case 301:    str =  "TASK_VALUE_INIT"; break;
         case 302:    str =  "TASK_VALUE_CONVERT"; break;
         case 303:    str =  "TASK_CONV_INIT"; break;
         case 304:    str =  "TASK_CONV_EXPORT_DOC"; break;
         case 305:    str =  "TASK_CONV_IMPORT_DOC"; break;
         case 306:    str =  "TASK_CONV_CREATE_CUSTOM"; break;
         case 307:    str =  "TASK_CONV_GET_DOC_FORM_TYPE"; break;
         case 308:    str =  "TASK_CONV_GET_INFO_TYPE"; break;
         case 309:    str =  "TASK_CONV_INFO_INIT"; break;
         case 310:    str =  "TASK_CONV_REG_GET_INFO"; break;
         case 311:    str =  "TASK_CONV_REG_ADD_INFO"; break;
         case 312:    str =  "TASK_CUSTOM_EXPORT_DOC"; break;
         case 313:    str =  "TASK_CUSTOM_IMPORT_DOC"; break;
         case 401:    str =  "TASK_ENTY_LOADER_PUT"; break;
         case 402:    str =  "TASK_MAP_DIR_ENTRY_LOADER"; break;
         case 403:    str =  "TASK_MAP_ENTRY_LOADER"; break;
         case 404:    str =  "TASK_SYNC_DIR_ENTRY_LOADER"; break;
         case 501:    str =  "TASK_BEMON_UPDATES_DIRECT"; break;
         case 502:    str =  "TASK_BEMON_GET_NEXT_DOC"; break;
         case 503:    str =  "TASK_BEMON_GET_CHANGED"; break;
         case 504:    str =  "TASK_BEMON_GET_GUIDS"; break;
         case 505:    str =  "TASK_BEMON_STARTUP_URI"; break;
         case 508:    str =  "TASK_BEMON_GET_ENTRY"; break;
         case 509:    str =  "TASK_BEMON_READ"; break;
         case 510:    str =  "TASK_BEMON_GET_NEXT_FOLDER"; break;
         case 601:    str =  "TASK_BEMAN_STARTUP_URI"; break;
         case 602:    str =  "TASK_BEMAN_STARTUP_CONVERTER"; break;
         case 603:    str =  "TASK_BEMAN_STARTUP_DLL"; break;
         case 604:    str =  "TASK_BEMAN_SHUTDOWN_DLL"; break;
         case 605:    str =  "TASK_BEMAN_VAL_DB_ACCESS"; break;
         case 606:    str =  "TASK_BEMAN_HARD_DELETE"; break;
         case 701:    str =  "TASK_NATIVE_STARTUP"; break;
         case 702:    str =  "TASK_NATIVE_SHUTDOWN"; break;
         case 704:    str =  "TASK_NATIVE_GET_MOD_LIST"; break;
         case 705:    str =  "TASK_NATIVE_GET_NEXT_DOC"; break;
         case 706:    str =  "TASK_NATIVE_VAL_PWD"; break;
         case 707:    str =  "TASK_NATIVE_VAL_DB_ACCESS"; break;
         case 708:    str =  "TASK_NATIVE_VAL_ITEM_ACCESS"; break;
         case 709:    str =  "TASK_NATIVE_GET_ALL_FOLDERS"; break;
         case 710:    str =  "TASK_NATIVE_GET_FOLDER_INFO"; break;
         case 711:    str =  "TASK_NATIVE_GET_DEFAULT_FORM"; break;
         case 713:    str =  "TASK_NATIVE_GET_CHANGED_DBS"; break;
         case 801:    str =  "TASK_PROFILE_OPEN_DB"; break;
         case 802:    str =  "TASK_PROFILE_READ"; break;
         case 803:    str =  "TASK_PROFILE_WRITE"; break;
         case 806:    str =  "TASK_CAMON_PUT_ENTRY"; break;
         case 807:    str =  "TASK_CAMON_STARTUP_URI"; break;
         case 810:    str =  "TASK_CAMON_PUT_UPDATES"; break;
         default:
          str = "Unknown"; break;
       }
       return str;
    }
    
    public short getCaErrorType()
    {
        return caErrorType;
    }

    /**
     * Only types 1, 2 and 3 have names; 0, the field default, and any other value give "Unknown".
     */
    private static String getCaErrorTypeDescr(short type)
    {
        String str = null;
        switch (type)
        {
            case 1:
                str = "OK";
                break;
            case 2:
                str = "ERROR";
                break;
            case 3:
                str = "WARNING";
                break;
            default:
                str = "Unknown";
                break;
        }
        return str;
    }

    /**
     * Returns null rather than an empty string when no debug buffer exists, so callers that
     * concatenate the result must allow for that.
     */
    public String getDebugInfo()
    {
        String str = null;
        if (debugInfo != null) str = debugInfo.toString();
        return str;
    }

    /**
     * Builds the full multi-line report in a fixed order: the throw/catch trail, a header, the
     * type name with the numeric code and its Status text, an optional Notes message, an optional
     * debug section, and a closing line of asterisks.
     */
    public String getDetailSummary()
    {
        StringBuilder buffer = new StringBuilder(256);
        if (catchInfo != null) buffer.append(catchInfo.toString());
        buffer.append(crlf + "*** Content Adapter Exception ***" + crlf);
        // With type 2 and code 5 this line reads "ERROR 5 (" followed by whatever
        // Status.errorCode2Text returns for 5, then ")".
        buffer.append(getCaErrorTypeDescr(caErrorType) + " " + caErrorCode
               + " (" + Status.errorCode2Text(caErrorCode) + ")" + crlf);
        
        NotesException notesEx = null;
        if(throwable instanceof NotesException)
      	  notesEx = (NotesException)throwable;
      	if(null != notesEx) 
        {
      	    // The Notes error id is printed in hexadecimal, so an id of 4005 is passed to the
      	    // message as "fa5", together with the exception's text.
      	    String msg = MsgResource.getMessage("NTS_ADMN_511",
      	    	                                Integer.toHexString(notesEx.id),
      	    	                                notesEx.text);
      	    buffer.append(msg).append(crlf);
            
        }
        // Only a null buffer skips this section, so an exception created with debug info on but
        // never given a line still prints an empty Debug Info block.
        if (debugInfo != null)
        {
            buffer.append("--- Debug Info ------------:" + crlf);
            buffer.append(getDebugInfo());
            buffer.append("---------------------------" + crlf);
        }
        buffer.append("**********************************");
        return buffer.toString();
    }
    
    /**
     * Returns the stored Throwable only when it is a NotesException; for any other cause, or none,
     * it returns null.
     */
    public NotesException getNotesException()
    {
    	NotesException notesEx = null;
    	
    	if(throwable instanceof NotesException)
      	  notesEx = (NotesException)throwable;
    	  	
    	return notesEx;
    }
    
    /**
     * Builds a compact form: "CAError= " and the code, then ", " and the Notes message if there is
     * one, then a line break. For example, code 12 with no Notes cause gives "CAError= 12"
     * followed by the separator, then the trail line if the trail exists.
     */
    public String getShortSummary()
    {
    	StringBuilder buffer = new StringBuilder();
        buffer.append("CAError= ").append(caErrorCode);
        
        NotesException notesEx = null;
        if(throwable instanceof NotesException)
      	  notesEx = (NotesException)throwable;
      	if(null != notesEx) 
        {
      	    buffer.append(", ");
      	    String msg = MsgResource.getMessage("NTS_ADMN_511",
      	    	                                Integer.toHexString(notesEx.id),
      	    	                                notesEx.text);
      	    buffer.append(msg);
        }
        buffer.append(crlf);
        
        if (catchInfo != null) buffer.append(catchInfo.toString() + crlf);
        
        return buffer.toString();
    }
    /**
     * Return the most relevant status for this exception.
     * 
     * @return the status built from error type, error code and detail summary
     */
    public Status getStatus() {

        Status status = null;
        // The description is the whole detail summary, including any debug lines, because toString
        // delegates to getDetailSummary.
        String description = this.toString();
        status = new Status(caErrorType, caErrorCode, description);
        return status;
    }
    
    /**
     * Same text as toString, which is the detail summary.
     */
    public String getSummary()
    {
        return toString();
    }

    /**
     * The summaries and getStatus read the field when they are called, so a code changed after
     * construction appears in every later report.
     */
    public void setCaErrorCode(short caErrorCode)
    {
        this.caErrorCode = caErrorCode;
    }

    /**
     * Use 1, 2 or 3 to get a named type in the reports; any other value prints "Unknown".
     */
    public void setCaErrorType(short caErrorType)
    {
        this.caErrorType = caErrorType;
    }

    /**
     * Called once from each constructor that takes a task code, and from nowhere else in this
     * class. It creates the trail when it is missing and also sets infoStr, which getInfoStr
     * returns. The separator check only matters if the trail already holds text.
     */
    private void setThrowInfo(short taskCode, String infoStr)
    {
         this.infoStr = infoStr;
         if (catchInfo == null)
         {
           catchInfo = new StringBuilder();
         }
         if (catchInfo.length()>0) catchInfo.append(crlf);
         catchInfo.append("Throw: ");
         catchInfo.append(getCaErrorTaskDescr(taskCode));
         if (infoStr != null && infoStr.length()>0)
             catchInfo.append(" (" + infoStr + ")");
    }
    
    /**
     * Because this returns the multi-line detail report instead of the usual
     * class-name-and-message form, anything that prints or logs the exception through toString
     * shows the full report.
     */
    @Override
    public String toString()
    {
       return getDetailSummary();
    }

    public short getCaTaskCode()
    {
        return caTaskCode;
    }

    /**
     * Changes only the stored code. The "Throw:" name already written into the trail stays as it
     * was at construction, so after this call the trail and getCaTaskCode can disagree.
     */
    public void setCaTaskCode(short taskCode)
    {
        this.caTaskCode = taskCode;
    }
}
