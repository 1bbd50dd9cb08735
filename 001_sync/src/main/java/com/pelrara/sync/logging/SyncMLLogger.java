package com.pelrara.sync.logging;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.push.Latch;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.push.messaging.Message;
import com.pelrara.sync.servlet.ActiveSyncConstants;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.servlet.NTSServletResponseSerializable;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.ThreadNamer;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

/**
  * Saves the http body of the request and response
  */
public final class SyncMLLogger
    {
    public static final int DOCUMENT_TYPE_SYNCML      = 0;
    public static final int DOCUMENT_TYPE_ACTIVESYNC  = 1;
    static final int        MAX_SESSIONID_LENGTH      = 120;
    static final int        MAX_USERID_LENGTH         = 40;
    static final int        MAX_DEVICEID_LENGTH       = 40;

    // Data between these start and end tags is base-64 decoded by decodeOpaqueData(...)
    static final String     OPAQUE_START_TAG          = "<OpaqueData>";
    static final String     OPAQUE_END_TAG            = "</OpaqueData>";
    static final String     MIME_START_TAG            = "<MIME>";
    static final String     MIME_END_TAG              = "</MIME>";

    /** Class lock object for collecting, or shifting and logging */
    final static Object LOCK_COLLECT_OR_SHIFTING = new Object();

    /** If true, files are being collected or shifted, so no log(...) calls can proceed */
    static boolean bCollectingOrShifting = false;

    /** How many threads are in the middle of writing log files, under protection of LOCK_COLLECT_OR_SHIFTING */
    static int numWriting = 0;

    /** 
      * The calculation to determine the filename of the log file is:
      *
      * logFileNameBase + encodeFilename(user, device, session, msg, direction, extension)
      */
    private static String logFileNameBase = "./";

    /** Set by config */
    static boolean append = true;

    /**
     * Set by config, the number of bytes after which the log files are shifted.
     * A value less than zero is replaced by the default value of 0 (unlimited).
     */
    static int limit = 0;

    /** Set by config */
    static int count = 1;

    /** Set by config */
    static String pattern = null;

    /** Set by config */
    static int maxage = 90;

    final static Object LOCK_SHIFT_DATE_DIGITS = new Object();

    /** By default, do not shift the output folder based on the date */
    static final int DEFAULT_SHIFT_DATE_DIGITS = 0;

    /** By default, do not shift the output folder based on the date */
    static int shiftDateDigits = DEFAULT_SHIFT_DATE_DIGITS;

    /** Check the system date/time a maximum of once an second */
    private static final long SHIFT_DATE_CHECK_INTERVAL = 1000;

    /** The system time in milliseconds at which the system date/time was last checked */
    private static long shiftDateCurrentTime = System.currentTimeMillis() - SHIFT_DATE_CHECK_INTERVAL;

    /** Used to check the system date every second */
    private static final SimpleDateFormat sdfYMDHMS = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);

    /** The current date/time to attach to the log files folder name */
    private static String shiftDateCurrentStr = null;

    /** How many bytes have been written to the log file */
    static long written = 0;

    /** Object lock to protect 'written' field */
    final static Object LOCK_WRITTEN = new Object();

    /** The recent log folders, newest first */
    static File[] files = null; // 0 through (count - 1) inclusive

    /** Object lock to protect 'files' array */
    final static Object LOCK_FILES = new Object();

    /** Delay queue thread, used to shift/collect log files in a separate thread */
    private static XMLLoggerDelayQueueRunnable dqRunnable = null;

    /** Lock object to synchronize creation and removal of dqRunnable */
    private final static Object LOCK_DQ_THREAD = new Object();

    /** Used to latch collect requests */
    final static Latch latch = new Latch("SyncMLLogger");

    public static final String FILE_PREFIX_DATE_FORMAT = "MMdd'-'HHmm'-'ssSSS";

    /** Used to parse the filename */
    final static FileHandler.DateTimeSubstitution dts = new FileHandler.DateTimeSubstitution();

    public static final String DELAY_QUEUE_THREAD_NAME_BASE = "XMLLogger-DelQ";

    /** Do not allow instantiation of this class */
    private SyncMLLogger()
        {
        }

    /** 
      * Start the content logging facility, making it ready to record data in files.
      * 
      * Calling this method after the content logging facility has been started reloads the settings
      * and restarts the delay queue thread.
      *
      */
    public static void startup()
        {
        if ( XLog.isLoggable(XLog.FINEST) )
            XLog.zIMPLentering("com.pelrara.sync.logging", "SyncMLLogger", "startup", 124, 0);

        final long timeStart = System.currentTimeMillis();
        // The configuration keys use the XMLLogger prefix, not this class's name.
        String cname = "com.pelrara.sync.logging.XMLLogger";

        // get the append mode
        append = LogManagerUtils.getBooleanProperty(cname + ".append", true);
    
        // Gets the log file name
        pattern = XLogManager.logDirectory + LogManagerUtils.getStringProperty(cname + ".pattern", "%h/xml/xml_%g");

        // Gets the file size limit
        limit = LogManagerUtils.getIntProperty(cname + ".limit", 0 /* no limit */);
        // A negative limit would make no sense, so it falls back to unlimited.
        if ( limit < 0 )
            limit = 0;

        // Gets the number of files for rotation.
        count = LogManagerUtils.getIntProperty(cname + ".count", 1 /* need at least 1 for 0-based arrays */);
        // The files array is indexed from 0 to count-1, so at least one slot is required.
        if ( count <= 0 )
            count = 1;

        // Gets the maximum XML age, in days
        maxage = LogManagerUtils.getIntProperty(cname + ".maxage", 90);

        // Gets the number of digits of the date with which to shift the output folder name, if any
        shiftDateDigits = LogManagerUtils.getIntProperty(cname + ".shiftdatedigits", DEFAULT_SHIFT_DATE_DIGITS);

        // Adjust the list of files
        files = new File[count];

        // Nothing is set up until the logging settings are loaded. log() calls before then would
        // go to the current folder.
        if ( XLogManager.isSettingsLoadCompleted() )
            {
            try
                {
                List<String> listExistingFiles = new ArrayList<>();
                File fParent = null;

                // Old folders can only be found when the pattern has the %g generation token. That
                // token is turned into ".*" so every generation of the name matches.
                if ( -1 != pattern.indexOf("%g") )
                    {
                    File fLeaf = new File(FileHandler.parseFileName(pattern, count, 0, 0, true, false, dts)); // localizeFolderByTimeZone = true, localizeFolderByLocale = false
                    fParent = fLeaf.getParentFile();
                    String baseFileName = fLeaf.getName().replaceAll("%g", ".*");

                    if ( 0 < baseFileName.length() )
                        {
                        String fileNameRegEx = "^" + baseFileName; // Note: The baseFileName is a regex as well
                        Pattern patt = Pattern.compile(fileNameRegEx, Pattern.CANON_EQ | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                        String existingFiles[] = fLeaf.getParentFile().list();
                        if ( null != existingFiles )
                            {
                            for ( int i = 0; i < existingFiles.length; i++ )
                                {
                                File fExisting = new File(fParent, existingFiles[i]);

                                if ( null != patt )
                                    {
                                    java.util.regex.Matcher matchRegEx = patt.matcher(existingFiles[i]);
                                    if ( ! matchRegEx.find() )
                                        continue; // The file does not match the expected filename pattern
                                    }

                                listExistingFiles.add(fExisting.getName());
                                }
                            }
                        }
                    }
    
                if ( ( ! listExistingFiles.isEmpty() ) && (null != fParent) )
                    {
                    // Sorting by name puts the oldest first, assuming the generated names sort in
                    // time order. The extras beyond count are deleted from the front.
                    Collections.sort(listExistingFiles);
                    int countToDelete = listExistingFiles.size() - count;
                    if ( 0 < countToDelete )
                        {
                        for ( int i = 0; i < countToDelete; i++ )
                            {
                            File f = new File(fParent, listExistingFiles.get(i));
                            if ( ! FileUtils.deleteFileOrDir(f) )
                                {
                                if ( XLog.isLoggable(XLog.SEVERE) )
                                    XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "startup", 195, 0, f + " could not be deleted");
                                }
                            }
                        }
    
                    // Slot 0 gets the newest existing folder, so the array holds the folders
                    // newest first.
                    for ( int i = 0; ( i < listExistingFiles.size() ) && ( i < count /* prevent a possible ArrayIndexOutOfBoundsException */ ); i++ )
                        files[i] = new File(fParent, listExistingFiles.get(listExistingFiles.size() - i - 1));
                    }

                // If no earlier folder was found, a fresh current folder name is generated.
                if ( null == files[0] )
                    files[0] = new File(FileHandler.parseFileName(pattern, count, 0, 0, false, true, dts));
                }
            catch ( Exception e )
                {
                if ( XLog.isLoggable(XLog.SEVERE) )
                    XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "startup", 217, 0, "Exception initializaing SyncMLLogger", e);
                }

            if ( append )
                {
                // A plain file under the current folder's name cannot take log files, so a new
                // folder is rotated in.
                if ( files[0].exists() && (! files[0].isDirectory()) )
                    shiftFiles(true); // Block caller
                else if ( ( ! files[0].exists() ) && (! files[0].mkdirs()) )
                    {
                    if ( XLog.isLoggable(XLog.SEVERE) )
                        XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "startup", 231, 0, "Could not open directory " + files[0]);
                    }
                else if ( 0 < shiftDateDigits )
                    {
                    // Parse the date from this[0]. Expect it to look like: xml_100614-0946 or log_100614-0946, etc
                    // Direct manipulation of 0th element here OK, as shiftFiles() is not run in a DelayQueueDequeueRunnable in start up (always done in foreground) 
                    String _dirName = files[0].getName();
                    // The folder name's date suffix seeds the shift key. A restart on the same
                    // day/hour then keeps writing to this folder instead of shifting at the first
                    // log() call.
                    int indexUnderscore = _dirName.indexOf('_');
                    if ( -1 != indexUnderscore )
                        {
                        // Remove all dashes from the part after the underscore: xml_100614-0946 => 1006140946
                        String dateString = _dirName.substring(indexUnderscore + 1).replaceAll("-", "");
                        shiftDateCurrentStr = dateString; 
                        // The key is cut to the configured digit count, for example "1006140946"
                        // with 6 digits becomes "100614", to match the prefix taken from sdfYMDHMS
                        // in log().
                        if ( shiftDateDigits < shiftDateCurrentStr.length() )
                            shiftDateCurrentStr = shiftDateCurrentStr.substring(0, shiftDateDigits);
                        }
                    } // end else if ( 0 < shiftDateDigits )
                }
            else
                shiftFiles(true); // Block caller

            // Here, files[0] is not null
            long timeStartDirSize = System.currentTimeMillis();
            // The size limit counts the bytes already in a reused folder, so appending does not
            // reset the rotation threshold.
            written = FileUtils.getDirSize(files[0]);
            if ( XLog.isLoggable(XLog.FINEST) )
                XLog.zIMPLexiting("com.pelrara.sync.logging", "SyncMLLogger", "startup", 257, 0,
                                "Took " + (System.currentTimeMillis() - timeStartDirSize) + "ms to calculate that " + written + " bytes of XML files " +
                                "already exist");

            updateLogFilenameBase(); // Must follow call to shiftFiles(true)

            // Any earlier dequeue thread is stopped first, so a restart never leaves two threads
            // running queued shifts and collects.
            synchronized ( LOCK_DQ_THREAD )
                {
                if ( null != dqRunnable )
                    dqRunnable.shutdown(10000);
                Object startupLockObj = new Object();
                dqRunnable = new XMLLoggerDelayQueueRunnable(startupLockObj);
                dqRunnable.startup();
                // The thread is started while this lock is held, so its notify in run() cannot
                // come before this wait. The wait is bounded at 10s in case the thread never
                // signals.
                synchronized ( startupLockObj )
                    {
                    new Thread(dqRunnable).start();
                    try { startupLockObj.wait(10000); } catch ( InterruptedException ie ) { /* continue */ }
                    }
                }
            } // end if ( XLogManager.isSettingsLoadCompleted() )

        if ( XLog.isLoggable(XLog.FINEST) )
            XLog.zIMPLexiting("com.pelrara.sync.logging", "SyncMLLogger", "startup", 306, 0,
                            "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        } // end public static void startup()


    /** 
      * Prepare to stop the content logging facility, waiting (blocking) for the specified number of max milliseconds.
      *
      * On exit from this method the logging facility may be restarted.
      *
      */
    public static void shutdown(long msTimeToWait)
        {
        if ( XLog.isLoggable(XLog.FINEST) )
            XLog.zIMPLentering("com.pelrara.sync.logging", "SyncMLLogger", "shutdown", 318, 0, "Wait up to " + msTimeToWait + "ms");

        final long timeStart = System.currentTimeMillis();
        long timeRemaining = msTimeToWait;

        synchronized ( LOCK_DQ_THREAD )
            {
            if ( null != dqRunnable )
                {
                timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
                dqRunnable.shutdown(timeRemaining);
                dqRunnable = null;
                }
            } // end synchronized ( LOCK_DQ_THREAD )

        // Callers blocked in collect() are released once the queue thread is gone, since their
        // runnable may never run.
        latch.finishAll(false); // false = Do not interrupt

        if ( XLog.isLoggable(XLog.FINEST) )
            XLog.zIMPLexiting("com.pelrara.sync.logging", "SyncMLLogger", "shutdown", 331, 0, "Wait up to " + msTimeToWait + "ms",
                            "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        } // public static void shutdown(long msTimeToWait)


    /** Whether SyncML XML logging is enabled for the specified user. */
    public static boolean isLogging(String userid)
        {
        // The userid is ignored. Logging is global, controlled by the FINEST level and the
        // configuration flag.
        return ( XLog.isLoggable(XLog.FINEST) && Configuration.NTS_LOG_FINEST_INCLUDES_XML.getBoolean());
        }

    /** Save request content. */
    public static void log(
            String user, String device, String session, String msg,
            boolean isRequest,
            int docType,
            Document doc,
            NTSServletRequestSerializable sReq,
            NTSServletResponseSerializable sRes,
            boolean bLogSerializableObject)
        {        
        log(createLogRecord(user, device, session, msg, isRequest, docType, doc, sReq, sRes, bLogSerializableObject));
        }

    /** Save request content. */
    public static SyncMLLogRecord createLogRecord(
            String user, String device, String session, String msg,
            boolean isRequest,
            int docType,
            Document doc,
            NTSServletRequestSerializable sReq,
            NTSServletResponseSerializable sRes,
            boolean bLogSerializableObject)
        {

        final SyncMLLogRecord lr = new SyncMLLogRecord();
    
        try
            {
            long action = 0L;
            String contentTypeLC = null;
            byte[] body = null;
            final byte pushMsgType;

            // Fields come from the request or the response that matches the direction. If neither
            // is present, pushMsgType is set to 2 so the final field is still assigned.
            if ( isRequest && (null != sReq) )
                {
                action = sReq.requestAction;
                contentTypeLC = sReq.contentType;
                body = sReq.body;
                pushMsgType = sReq.pushMsgType;
                }
            else if ( (! isRequest) && (null != sRes) )
                {
                action = sRes.action;
                contentTypeLC = sRes.contentType;
                body = sRes.body;
                pushMsgType = sRes.pushMsgType;
                }
            else
                pushMsgType = 2;

            if ( null != contentTypeLC )
                contentTypeLC = contentTypeLC.toLowerCase(Locale.ENGLISH);

            final StringBuilder sbDirection = new StringBuilder(64);
            // The direction becomes part of the file name, for example "out_APNS_200" for an APNS
            // response with status 200, or "in" for any request.
            if ( isRequest )
                sbDirection.append("in");
            else
                {
                sbDirection.append("out");
                if ( null != sRes )
                    {
                    sbDirection.append('_');
                    if ( sRes.isSMSMessage )
                        sbDirection.append("SMS_");
                    else switch (sRes.manufacturerProviderId)
                        {
                        case 200:
                        case 201:
                        case 210:
                        case 211:
                        case 220:
                        case 221:
                        case 300:
                        case 302:
                        case 600:
                        case 602:
                            sbDirection.append("APNS_");
                            break;
                        case 110:
                            sbDirection.append("FCM_");
                            break;
                        case 400:
                        case 402:
                        case 500:
                        case 502:
                            sbDirection.append("MPNS_");
                            break;
                        default:
                            break;
                        }
                    sbDirection.append(sRes.status);
                    }
                }

            String fileExtension = ".xml";
            if ( (null != contentTypeLC) && contentTypeLC.contains("text/html") )
                fileExtension = ".html";
            else if ( (null != contentTypeLC) && contentTypeLC.contains("application/json") )
                fileExtension = ".json";
            lr.logFileName = encodeFilename(user, device, session, msg, sbDirection.toString(), fileExtension);
    
            if ( null != doc )
                {
                lr.logData = SyncMLPrivacyFilter.maskData(docType, doc);
                } // end if ( null != doc )
            else if ( (null != body) && (1 <= body.length) )
                {
                // Action 2048 carries push message bytes. Unless the body is JSON, it is rendered
                // through Message rather than treated as text.
                if ( 2048L == action )
                    {
                    if ( (null != contentTypeLC) && contentTypeLC.contains("application/json") )
                        lr.logData = new String(body);
                    else
                        lr.logData = "<Push>" + Message.getLoggingStringFromMessageBytes(pushMsgType, body) + "</Push>";
                    }
                else if ( (128L == action) || (512L == action) || (131072L == action) )
                    lr.logData = new String(body, "UTF-8").replaceAll("<!DOCTYPE profiledocument SYSTEM \"deviceConfig\\.dtd\" >", "<!--<!DOCTYPE profiledocument SYSTEM \"deviceConfig\\.dtd\" >-->")
                                     .replaceAll("<!DOCTYPE profiledocument SYSTEM \"deviceConfig\\.dtd\">", "<!--<!DOCTYPE profiledocument SYSTEM \"deviceConfig\\.dtd\">-->")
                                     .replaceAll("<\\?xml version=\"1\\.0\" encoding=\"UTF-8\"\\?>", "<!--<\\?xml version=\"1\\.0\" encoding=\"UTF-8\"\\?>-->");
                else if ( (null != contentTypeLC) && (contentTypeLC.contains("text/html") || contentTypeLC.contains("text/xml")) )
                    lr.logData = new String(body, "UTF-8");
                else
                    lr.logData = "<NonXMLContent>" + new String(body, "UTF-8") + "</NonXMLContent>";
                }
            else if ( (null != sRes) && sRes.isAborted )
                lr.logData = "<aborted/>"; /* do not store because the http request was cancelled */
            else
                lr.logData = "<blank/>";
            // JSON output gets no header comment, so the file stays parseable JSON. This matches
            // log() skipping the timestamp for .json files.
            if ( (null == contentTypeLC) || (! contentTypeLC.contains("application/json")) )
                {
                prependHeaders(lr, sReq, sRes, bLogSerializableObject);
                }
            }
         catch ( Exception e )
            {
            if ( XLog.isLoggable(XLog.SEVERE) )
                XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "createLogRecord", 548, 0, e); /* do not interrupt SyncML */
            }
        
        return lr;
        }

    public static void prependHeaders(SyncMLLogRecord lr, NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, boolean bLogSerializableObject)
        {
        // Headers come from the request when both are present. The response's status and headers
        // are only used when there is no request.
        if ( (null == lr) || ( null == sReq && null == sRes ) )
            return;
        try
            {
            final StringBuilder sb = new StringBuilder(4096);
            if ( bLogSerializableObject )
                {
                if ( (null != sReq) )
                    sb.append("<!--").append(sReq).append("-->").append(ISyncConstants.CRLF);
                if ( (null != sRes) )
                    sb.append("<!--").append(sRes).append("-->").append(ISyncConstants.CRLF);
                }

            sb.append("<!--").append(ISyncConstants.CRLF);

            if ( null != sReq )
                {
                sb.append(sReq.method).append(' ').append(sReq.requestURI);
                if ( (null != sReq.queryString) && (! sReq.queryString.isEmpty()) )
                    {
                    sb.append('?').append(sReq.queryString);
                    ActiveSyncConstants.EncodedURIData eurid = ActiveSyncConstants.parseEncodedURI(sReq.queryString);
                    if ( (null != eurid) && eurid.isValid )
                        sb.append(" (").append(eurid).append(')');
                    }
                }
            else if ( null != sRes )
                sb.append(sRes.status);
            sb.append(ISyncConstants.CRLF);

            Map<String,String> headers = null;
            if ( null != sReq )
                headers = sReq.headers;
            else if ( null != sRes )
                headers = sRes.headers;
            if ( (null != headers) && (! headers.isEmpty()) )
                {
                Iterator<Map.Entry<String,String>> iter = headers.entrySet().iterator();
                while ( iter.hasNext() )
                    {
                    Map.Entry<String,String> entry = iter.next();
                    String key = entry.getKey();
                    if ( null != key )
                        sb.append(key).append(": ");
                    sb.append(entry.getValue())
                        .append(ISyncConstants.CRLF);
                    }
                }

            sb.append("-->")
                .append(ISyncConstants.CRLF);

            // The header block goes in front of the body, so it appears first in the file.
            lr.logData = sb.toString() + lr.logData;
            }
        catch ( Exception e )
            {
            if ( XLog.isLoggable(XLog.SEVERE) )
                XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "prependHeaders", 647, 0, e);
            }
        }

    
    /**
     * Log a request/response pair to the XML and/or http logs
     */
    public static void log(SyncMLLogRecord responseLog)
        {
        // Incomplete records, for example from a createLogRecord failure, are dropped.
        if ( responseLog == null || responseLog.logData == null || responseLog.logFileName == null )
            return;

        for ( ; ; )
            {
            synchronized ( LOCK_COLLECT_OR_SHIFTING )
                {
                // This waits while a shift or collect runs. An interrupt drops the record rather
                // than writing into a folder that may be moving.
                if ( bCollectingOrShifting )
                    {
                    try { LOCK_COLLECT_OR_SHIFTING.wait(); } catch ( InterruptedException ie ) { return; }
                    }
                else
                    break;
                }
            }

        // At most one thread checks the clock per interval. With shiftDateDigits=6 and
        // "yyMMddHHmmss", the key is yyMMdd, so the folder shifts once per day. With 10 it shifts
        // once per minute.
        synchronized ( LOCK_SHIFT_DATE_DIGITS )
            {
            // Shift the date as needed
            if ( 0 < shiftDateDigits )
                {
                long t = System.currentTimeMillis();
                if ( (shiftDateCurrentTime + SHIFT_DATE_CHECK_INTERVAL) <= t )
                    {
                    shiftDateCurrentTime = t;
                    String dCurrent = sdfYMDHMS.format( new Date(t) );
                    if ( shiftDateDigits < dCurrent.length() )
                        dCurrent = dCurrent.substring(0, shiftDateDigits);

                    if ( null == shiftDateCurrentStr )
                        shiftDateCurrentStr = dCurrent;
                    else if ( ! shiftDateCurrentStr.equals(dCurrent) )
                        {
                        shiftDateCurrentStr = dCurrent;
                        AccessController.doPrivileged( new PrivilegedAction<Object>()
                            {
                            public Object run()
                                {
                                // Blocking here means the new folder exists before this record is
                                // written. The caller holds LOCK_SHIFT_DATE_DIGITS, so other
                                // writers wait behind it too.
                                shiftFiles(true); // Block caller
                                return null;
                                }
                            } );
                        }
                    }
                } // end if ( 0 < shiftDateDigits )
            }


        // The counter is raised only after the collect/shift check and the date-shift block. A
        // shift started from the date block runs inline and waits for numWriting to reach zero, so
        // raising it earlier would deadlock against this same thread.
        synchronized ( LOCK_COLLECT_OR_SHIFTING ) { numWriting++; }

        try
            {
            // The file name holds user/device/ subfolders, so the full path is built from the
            // current base folder at write time.
            PrintStream logFile = FileUtils.openOutputFilePrintStream(logFileNameBase + responseLog.logFileName);

            if ( XLog.isLoggable(XLog.FINE) )
                XLog.zIMPLfine("com.pelrara.sync.logging", "SyncMLLogger", "log", 739, 0, "XML Log: " + responseLog.logFileName);

            // Write the data, followed by a timestamp comment unless it is JSON
            if ( logFile != null )
                {
                try
                    {
                    logFile.println(responseLog.logData);
                    if ( ! responseLog.logFileName.toLowerCase(Locale.ENGLISH).endsWith(".json") )
                        logFile.print("<!--" + new Date() + "-->");
                    // This counts characters, not encoded bytes, and excludes the timestamp
                    // comment. The limit is therefore approximate.
                    synchronized ( LOCK_WRITTEN ) { written += responseLog.logData.length(); }
                    }
                finally
                    {
                    logFile.flush();
                    logFile.close();
                    }
                }

            // Shift files if necessary
            synchronized ( LOCK_WRITTEN )
                {
                // A limit of 0 means no size-based shifting. The shift is queued rather than run
                // inline, and the byte count is cleared at once inside shiftFiles().
                if ( limit > 0 && written >= limit )
                    {
                    AccessController.doPrivileged( new PrivilegedAction<Object>()
                        {
                        public Object run()
                            {
                            shiftFiles();
                            return null;
                            }
                        } );
                    }
                }
            } // end try
        catch (Exception ex)
            {
            if ( XLog.isLoggable(XLog.SEVERE) )
                XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "log", 788, 0, "Error writing to XML log file " + logFileNameBase + responseLog.logFileName, ex);
            }
        finally
            {
            // This always runs, even after a write error, so the count cannot leak. A shifter
            // waiting for numWriting to reach zero is woken only while one is pending.
            synchronized ( LOCK_COLLECT_OR_SHIFTING )
                {
                numWriting--;
                if ( bCollectingOrShifting )
                    LOCK_COLLECT_OR_SHIFTING.notifyAll();
                }
            }
        }


    /*
     * Take the xml and replace any opaque data fields with the
     * base-64 decoded data.
     */
    public static String decodeOpaqueData(String xmldoc)
        {
        // OpaqueData is decoded first, then MIME, each on the output of the step before.
        String rv = decodeOpaqueDataHelper(xmldoc, OPAQUE_START_TAG, OPAQUE_END_TAG);
        return decodeOpaqueDataHelper(rv, MIME_START_TAG, MIME_END_TAG);
        }

    private static String decodeOpaqueDataHelper(String xmldoc, String tagStart, String tagEnd)
        {
        int startIndex = -1;
        int endIndex = 0;
        StringWriter results = new StringWriter();

        try
            {
            // Each pass copies the text up to and including the start tag, then decodes the body
            // up to the matching end tag. endIndex marks where the next copy resumes.
            while ((startIndex = xmldoc.indexOf(tagStart, endIndex)) > -1)
                {
                startIndex += tagStart.length();
                results.append(xmldoc.substring(endIndex, startIndex));
                endIndex = xmldoc.indexOf(tagEnd, startIndex);
                // If there is no end tag after this start tag, the body is copied through as it is
                // and the search goes on past the start tag.
                if (endIndex < startIndex)
                    {
                    endIndex = startIndex;
                    continue;
                    }
   
                // See if this is a devinf (wbxml) blob
                int locUrix = xmldoc.lastIndexOf("<LocURI>", startIndex);
                int devInfx = -1;
                boolean isDevInf = false;
                if (locUrix > -1)
                    {
                    devInfx = xmldoc.indexOf("devinf", locUrix);
                    if (devInfx > -1 && devInfx < startIndex)
                        isDevInf = true;
                    }
   
                // append the decoded opaque data
                if (isDevInf)
                    {
                    try
                        {
                        Document devInfDoc = DevInfDTD.WBXML.decode(Base64.decode(xmldoc.substring(startIndex, endIndex)));
                        XML.encode(devInfDoc, results);
                        } // try
                    catch (Exception ex)
                        {
                        // Format pretty
                        XML.xmlout(xmldoc.substring(startIndex, endIndex), new PrintWriter(results));
                        }
                    } // if isDevInf
                else
                    XML.xmlout(new String(Base64.decode(xmldoc.substring(startIndex, endIndex))), new PrintWriter(results));
                }
            } // try
        catch (Exception e)
            {
            if ( XLog.isLoggable(XLog.SEVERE) )
                XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "decodeOpaqueDataHelper", 892, 0, e);
            // On any other error the whole document is returned unchanged, so partly decoded
            // output is never returned.
            return xmldoc;
            }

        results.append(xmldoc.substring(endIndex, xmldoc.length()));
        results.flush();
        return results.toString();
        }

    public static String encodeFilename(String user, String device, String session, String msg, String direction, String extension)
        {
        final StringBuilder encodedFileName = new StringBuilder(72);

        // Each part is cut to a fixed length, for example user 40, device 40, session 120. This
        // keeps the path built as user/device/session_msgdirection.ext within limits.
        String commonName = FileUtils.extractCommonName(user);
        if ( commonName.length() > MAX_USERID_LENGTH )
            commonName = commonName.substring(0, MAX_USERID_LENGTH);
        encodedFileName.append(FileUtils.removeIllegalChars(commonName)).append('/');

        if ( device.length() > MAX_DEVICEID_LENGTH )
            device = device.substring(0, MAX_DEVICEID_LENGTH);
        encodedFileName.append(FileUtils.removeIllegalChars(device)).append('/'); 

        if ( session.length() > MAX_SESSIONID_LENGTH )
            session = session.substring(0, MAX_SESSIONID_LENGTH);
        encodedFileName.append(FileUtils.removeIllegalChars(session)).append('_')
            .append(FileUtils.removeIllegalChars(msg)).append(FileUtils.removeIllegalChars(direction))
            .append( extension );

        return encodedFileName.toString();
        }


    /**
     * Shift the old log files.
     */
    static void shiftFiles()
        {
        shiftFiles(false); // Do not block caller
        }


    /**
     * Shift the old log files.
     */
    static void shiftFiles(boolean bBlockCaller)
        {
        // Resetting the byte count before the work runs stops the next log() calls from each
        // queueing another shift while this one waits in the delay queue.
        synchronized ( LOCK_WRITTEN ) { written = 0; } // Prevent re-entered calls to shift files - must check again within runnable

        // The runnable and LOCK_COLLECT_OR_SHIFTING are used to ensure no other threads are writing old log files
        // that we are deleting
        final Runnable runnable = new Runnable()
            {
            public void run()
                {
                File file1Tmp = null;

                synchronized ( LOCK_COLLECT_OR_SHIFTING )
                    {
                    // The flag is set before the writers drain. New log() calls block at the flag
                    // while the writers already inside finish.
                    bCollectingOrShifting = true;
                    try
                        {
                        // Writers raise numWriting under this lock and lower it in a finally
                        // block. Waiting for zero therefore means no thread still has a file open
                        // in a folder that is about to be deleted or renamed.
                        while ( 0 < numWriting )
                            { try { LOCK_COLLECT_OR_SHIFTING.wait(); } catch ( InterruptedException ie ) { return; } }

                        // The count is cleared again here, after all writers have drained. Bytes
                        // written while this runnable was queued, or when the caller is blocked on
                        // a second thread, would otherwise trigger a second shift right away.
                        synchronized ( LOCK_WRITTEN ) { written = 0; } // Prevent re-entered calls to shift files - necessary in either case (one thread or two threads)

                        // Remember the current folder, so that it can be zipped after leaving the synchronized block
                        // This aids in locking and minimizing the size of syncronization blocks with respect to LOCK_COLLECT_OR_SHIFTING
                        if ( 1 < count )
                            file1Tmp = files[0]; 

                        // We will delete the last file in list, don't care if files[count - 1] is null
                        try
                            {    
                            // This is the oldest slot. It is deleted before the array shifts down,
                            // so the slot that falls off the end has already been removed from
                            // disk.
                            if ( null != files[count - 1] )
                                {
                                File fLast = files[count - 1];
                                if ( ! FileUtils.deleteFileOrDir(fLast) )
                                    {
                                    if ( XLog.isLoggable(XLog.SEVERE) )
                                        XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "run", 1154, 0, fLast + " could not be deleted");
                                    }
                                } /* OK if the oldest file is null */
    
                            // Shift all the file names, except if there is only one file - then don't change the filename
                            // This also and keeps the zip folders from having the same name as the most recent folder
                            if ( 1 < count )
                                {
                                // Remove xml files that are older than max age from files[]
                                if ( 0 < maxage )
                                    {
                                    long lastModifiedCutoffTime = System.currentTimeMillis() - (maxage * 24L /* hours */ * 60L /* minutes */ * 60L /* seconds */ * 1000L /* ms */);
                                    // Scanning goes from oldest to newest and stops at the first
                                    // recent entry. Only a contiguous run of old folders at the
                                    // tail is removed, and slot 0 is never touched. With maxage=90
                                    // the cutoff is now minus 90*86,400,000 ms.
                                    for ( int i = count - 1; i >= 1; i-- )
                                        {
                                        if ( null == files[i] )
                                            continue;
                                        if ( files[i].lastModified() < lastModifiedCutoffTime )
                                            { files[i].delete(); files[i] = null; } // ends if
                                        else // It was modified recently
                                            break;
                                        } // ends for
                                    }

                                File[] filesNew = new File[count];
                                // Copy unblocking follows - filesNew is local so no lock protection necessary
                                System.arraycopy(files, 0, filesNew, 1, count - 1);
                                files = filesNew;
                                if ( null != files[1] )
                                    files[1] = new File(files[1].getParent(), files[1].getName() + ".zip"); // The previous folder is zipped below
                                } // if ( 1 < count )
                            } // end try
                        catch ( Exception e )
                            {
                            if ( XLog.isLoggable(XLog.SEVERE) )
                                XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "run", 1199, 0, "Exception shifting the files in files[] with count=" + count, e);
                            }
    
                        // Create the new file0
                        try
                            {    
                            files[0] = new File(FileHandler.parseFileName(pattern, count, 0, 0, false, true, dts));
                            }
                        catch ( Exception e )
                            {
                            if ( XLog.isLoggable(XLog.SEVERE) )
                                XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "run", 1211, 0, "Exception creating files[0]: " + files[0] + " with count=" + count, e);
                            }
    
                        // The base path must be recomputed from the new files[0]. Writers released
                        // by notifyAll would otherwise still write into the old folder.
                        updateLogFilenameBase(); // Must follow FileHandler.parseFileName(...) call
                        }
                    finally
                        {
                        // This clears in finally so a failed shift never leaves log() callers
                        // blocked forever.
                        bCollectingOrShifting = false;
                        LOCK_COLLECT_OR_SHIFTING.notifyAll();
                        }
                    } // end synchronized ( LOCK_COLLECT_OR_SHIFTING )


                // Zip the previous folder
                if ( (1 < count) && (null != file1Tmp) && file1Tmp.exists() && file1Tmp.isDirectory() )
                    {
                    try
                        {
                        if ( ! FileUtils.zipDir(file1Tmp, file1Tmp /* zip and delete old dir */) )
                            {
                            if ( XLog.isLoggable(XLog.SEVERE) )
                                XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "run", 1235, 0, "Unable to zip " + file1Tmp + " to " + file1Tmp + ".zip");
                            }
                        }
                    catch ( Exception e )
                        {
                        if ( XLog.isLoggable(XLog.SEVERE) )
                            XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "run", 1240, 0, "Exception zipping " + file1Tmp, e);
                        }
                    }
                } // end public void run()
            }; // end final Runnable runnable = new Runnable()


        // A blocking call runs on the caller's thread. Otherwise the shift goes to the delay queue
        // thread, which must already exist.
        if ( bBlockCaller )
            runnable.run();
        else
            dqRunnable.enqueueObject(0, runnable);

        } // static void shiftFiles()


    static void updateLogFilenameBase()
        {
        // With no current folder, files fall back to the process working folder.
        logFileNameBase = "./"; // Current folder
        if ( null == files[0] )
            return;
        logFileNameBase = files[0].getAbsolutePath().trim();
        // A trailing separator is added so the relative file name can simply be appended.
        if ( (0 < logFileNameBase.length()) && (logFileNameBase.charAt(logFileNameBase.length() - 1) != '/') )
            logFileNameBase += '/'; // This needs to be OS independent!  
        }


    /**
     * Collect the current log files into the subfolder 'dir' of the parent of the log folder, then zip them.
     * If 'dir' is null or the log folder has no files, the log folder is deleted instead.
     *
     * @param oldestFileTimestamp
     *
     */
    public static void collect(final String dir, final boolean bOnline, final long oldestFileTimestamp)
        {
        final Runnable runnable = new Runnable()
            {
            public void run()
                {
                boolean bZipXML = false;
                File f2 = null;

                synchronized (LOCK_COLLECT_OR_SHIFTING)
                    {
                    bCollectingOrShifting = true;
                    try
                        {
                        while ( 0 < numWriting )
                            {
                            try { LOCK_COLLECT_OR_SHIFTING.wait(); }
                            catch ( InterruptedException ie )
                                { return; }
                            }

                        // The parent of the current folder holds every rotated generation, so a
                        // collect moves all of them.
                        final File f = files[0].getParentFile();
    
                        // File.delete() only removes an empty folder. Success means there is
                        // nothing to collect.
                        if ( f.exists() )
                            f.delete(); // Only removed if the folder is empty
    
                        if ( f.exists() )
                            {
                            // A move needs a target and at least one file. Otherwise the whole log
                            // tree is deleted.
                            if ( (null != dir) && FileUtils.dirHasAFile(f) )
                                {
                                f2 = new File(f.getParent() + File.separator + dir + File.separator + f.getName());
                                // A rename is tried first. If it fails, for example across file
                                // systems, the files are copied, limited to those no older than
                                // oldestFileTimestamp.
                                if ( ! f.renameTo(f2) )
                                    {
                                    if ( XLog.isLoggable(XLog.INFO) )
                                        XLog.zIMPLinfo("com.pelrara.sync.logging", "SyncMLLogger", "run", 1008, 0, f + " could not be renamed to " + f2 + ", so the files will be copied instead");
                                    if ( FileUtils.copyFiles(f, f2, null /* no filter */, true /* new names */, oldestFileTimestamp, true) )
                                        bZipXML = true;
                                    else if ( XLog.isLoggable(XLog.SEVERE) )
                                        XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "run", 1017, 0, f + " could not be renamed or copied to " + f2);
                                    }
                                else
                                    bZipXML = true;
                                }
                            else if ( ! FileUtils.deleteDir(f) )
                                {
                                if ( XLog.isLoggable(XLog.SEVERE) )
                                    XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "run", 994, 0, f + " could not be deleted");
                                }
                            }
    
                        // The rotation list restarts with only a fresh current folder, since all
                        // earlier generations have been moved or deleted.
                        files = new File[count];
                        files[0] = new File(FileHandler.parseFileName(pattern, count, 0, 0, false, true, dts));

                        updateLogFilenameBase();

                        synchronized ( LOCK_WRITTEN ) { written = 0; }
                        } // try
                    catch (Exception e)
                        {
                        if ( XLog.isLoggable(XLog.SEVERE) )
                            XLog.zIMPLerror("com.pelrara.sync.logging", "SyncMLLogger", "run", 1039, 0, "Exception collecting files", e);
                        }
                    finally
                        {
                        bCollectingOrShifting = false;
                        LOCK_COLLECT_OR_SHIFTING.notifyAll();
                        }
                    } // end synchronized (LOCK_COLLECT_OR_SHIFTING)

 
                // Zip the collected folder outside the lock
                if ( bZipXML && (null != f2) && f2.exists() && f2.isDirectory() )
                    FileUtils.zipDir(f2, f2, oldestFileTimestamp);
                } // public void run()
            }; // final Runnable runnable = new Runnable()


        if ( bOnline )
            {
            // The latch is registered before queueing, so a fast finish cannot be missed. The
            // caller then waits at most 15 minutes.
            latch.start(runnable);
            dqRunnable.enqueueObject(0, runnable);
            latch.latch(runnable, 15L * 60 * 1000); // Do not wait for longer than 15 minutes
            }
        else
            runnable.run(); // Do not syncronize with the dequeue runnable thread, as it can hang

        } // end public static void collect(...)


    /**
     * This is a single background thread that runs queued shift and collect runnables in order.
     */
    final static class XMLLoggerDelayQueueRunnable extends DelayQueueDequeueRunnable
        {
        final Object startupLockObj;

        public XMLLoggerDelayQueueRunnable(Object _startupLockObj)
            {
            super(DELAY_QUEUE_THREAD_NAME_BASE);
            startupLockObj = _startupLockObj;
            }

        public void run()
            {
            try
                { 
                final StringBuilder threadName = new StringBuilder(DELAY_QUEUE_THREAD_NAME_BASE);
                ThreadNamer.generateThreadName(threadName);
                Thread.currentThread().setName( threadName.toString() );

                // The thread is named before startup() is released, and run() notifies even if
                // naming fails.
                Dispatch.destroyDispatchThreadData(); // This code is called only once per thread
                }
            finally
                { synchronized ( startupLockObj ) { startupLockObj.notifyAll(); } }

            super.run();
            }

        public void processDequeuedObject(Object obj)
            {
            final Runnable runnable = (Runnable)obj;

            try
                {
                runnable.run();
                }
            finally
                { SyncMLLogger.latch.finish(runnable, Boolean.TRUE); } // notify blocked callers even if exception occurs 
            } // end public void processDequeuedObject(Object obj)

        } // end final static class XMLLoggerDelayQueueRunnable extends DelayQueueDequeueRunnable


    } // end public final class SyncMLLogger
