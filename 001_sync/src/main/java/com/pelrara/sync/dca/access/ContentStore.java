package com.pelrara.sync.dca.access;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.BannedDocObject;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.ClusterData;
import com.pelrara.sync.util.ClusterDataEntry;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.Version;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.local.Document;

public class ContentStore implements IDominoConstants
{
    private boolean isOpen = false;
    private URI uri = null;
    private String databaseKey = null;
    private String databaseName = null;
    private String serverName = null;
    private Credential actingUser = null;
    private String actingUserName = null;
    private CAFSession cafSession = null;
    private String defaultFolder;
    private String $AlarmViewUNID = null;
    private final Hashtable<String, String> folderMapping = new Hashtable<String, String>();

    final static String crlf = ISyncConstants.CRLF;
    final static String VIEW = ", View=";
    final static String DOC = ", DOC=";
    final static String UNID = " UNID=";
    final static String FOLDERLABEL = " Folder=";
    final static String INVALIDDOC = "Invalid DOC=";
    final static String NOTESEXCEPTION = "Notes Exception";
    final static int FOLDER = 1;
    final static int VIEW_SENT = 2;
    final static int VIEW_DRAFTS = 3;
    final static int CATEGORY = 4;
    final static int VIEW_TRASH = 5;

    //name formats
    public static final int NAME_CANONICAL = 0;
    public static final int NAME_ABBREV = 1;
    public static final int NAME_COMMON = 2;
    public static final int NAME_RFC821 = 3;

    public static final int RTF_IGNORE  = 0;
    public static final int RTF_REPLACE = 1;


    public static enum RichTextRetrieve {
        AS_HTML,
        AS_PLAIN_TEXT,
        AS_FORMATTED_PLAIN_TEXT
    }


    // RFC822 Attachment content disposition types
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String CONTENT_DISPOSITION_ATTACHMENT = "attachment";
    public static final String CONTENT_DISPOSITION_INLINE = "inline";
    // RFC822 Attachment content types
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_TYPE_MULTIPART = "multipart";
    public static final String CONTENT_TYPE_TEXT = "text";
    public static final String CONTENT_TYPE_SUBTYPE_PLAIN = "plain";
    public static final String CONTENT_TYPE_SUBTYPE_HTML = "html";


    /**
     * The quoted prefix is emitted literally in front of the formatted date.
     */
    public static final String DOMINO_DATE_FORMAT = "'Stats.Time.Current  'MM/dd/yyyy kk:mm:ss zzz";

    private boolean overQuota = false;  /* Indicates whether mailbox is over quota or not */
    private boolean quotaChecked = false;

    private final List<Base> mimeEntitiesCME = new ArrayList<Base>();
    private final List<Base> mimeHeadersCME = new ArrayList<Base>();
    private final List<Base> streamsCME = new ArrayList<Base>();

    List<String> origFileNamesSFSR = null;
    private boolean origFileNamesSFSRChecked = false;

    private List<BannedDocObject> bannedDocuments = null;   /* Reference to a list of blocked docs */

    /** Date-time fields that may be limited. */
    public final static List<String> DateFieldsToLimit = new ArrayList<String>();


    // Build the list of date-time fields that we may want to limit
    static
    {
        DateFieldsToLimit.add("CalendarDateTime");
        DateFieldsToLimit.add("STARTDATETIME");
        DateFieldsToLimit.add("RepeatInstanceDates");
        DateFieldsToLimit.add("RepeatDates");
        DateFieldsToLimit.add("RepeatEndDates");
        DateFieldsToLimit.add("ILNT_CalendarDateTime");
    }

    /**
     * Default constructor, takes server, database and user from the current dispatch thread's database info.
     */
    public ContentStore()
    {
        DispatchThreadData dispatch = Dispatch.getDispatchThreadData();

        DominoDBInfo info = dispatch.getDbInfo();

        // If no database info is set, server, database and user stay null.
        if (null != info && info.isSet())
        {
            serverName = Dispatch.fixServerName(info.getServer());
            databaseName = DominoDBInfo.fixDatabasePath(info.getPath());
            actingUserName = info.getLoginUserCN();
        }
    }

    public ContentStore(CAFSession newCafsession)
    {
        this();
        cafSession = newCafsession;
        // The session's base credential user name overrides the login name taken from the thread's
        // database info.
        if (null != cafSession && null != cafSession.getBaseCredentials())
        {
            this.actingUserName = cafSession.getBaseCredentials().getUsername();
        }
    }


    /**
     * Get the mail.box for the servers of the given database, or for the servers
     * in the configured override list.
     *
     * @param info database info whose servers are searched.
     * @return the opened mail box database, or null if none was found.
     */
    public static Database getMailDotBox(DominoDBInfo info)
    {
        // Without usable info the search falls back to the empty server name, unless an override
        // list is configured.
        if (null != info && info.isSet())
            return getMailDotBox(null, info);
        else
            return getMailDotBox("", null);
    }

    /**
     * Get the mail.box from the configured override server list if one is set,
     * otherwise from the given server, or from the replicas (or server) of the
     * given database.
     *
     * @param mailServer Which server, or null to use the database's replicas.
     * @param info database info used when mailServer is null.
     * @return the opened mail box database, or null if none was found.
     */
    private static Database getMailDotBox(String mailServer, DominoDBInfo info)
    {
        Database mail = null;

        // A configured override list takes precedence over both the given server and the
        // database's replicas. Blank tokens are passed through as they are.
        String mailServerList = Configuration.NTS_OUTBOX_MAIL_SERVERS.getString();
        if (null != mailServerList && !mailServerList.isEmpty())
        {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getMailDotBox", 323, 0, "Using mail server override list: " + mailServerList);
            //Use this server list instead, comma seperated
            StringTokenizer st = new StringTokenizer(mailServerList, ",");
            while (st.hasMoreTokens())
            {
                String server = st.nextToken().trim();
                mail = getMailDotBoxByServer(server);
                if (null != mail)
                    break;
            }
        }
        else
        {
            // Use everything else...
            if (null != mailServer)
            {
                mail = getMailDotBoxByServer(mailServer);
            }
            else
            {
                List<ClusterDataEntry> nodes = ClusterData.getReplicas(info, true);
                // With no replicas known, only the database's own server is tried, and only if it
                // has a name.
                if (null == nodes || nodes.isEmpty())
                {
                    // This branch is reached only with info non-null, because the public overload
                    // passes null info together with a non-null mailServer.
                    if (null != info.getServer())
                    {
                        mail = getMailDotBoxByServer(info.getServer());
                    }
                }
                else
                {
                    int i = 0;
                    while (i < nodes.size() && null == mail)
                    {
                        ClusterDataEntry node = (ClusterDataEntry)nodes.get(i);
                        mail = getMailDotBoxByServer(node.getServerName());
                        i++;
                    }
                }
            }
        }

        return mail;
    }

    /**
     * Try to open mail.box, mail1.box ... mail10.box on the given server.
     * @param mailServer the server name.
     * @return null if failed.
     */
    private static Database getMailDotBoxByServer(String mailServer)
    {

        String workingMailServerName = mailServer;
        Database mail = null;
        String mbox = "";  //the name of the mail file
        DispatchThreadData dispatch = Dispatch.getDispatchThreadData();

        try
        {
            // A local server is opened with an empty server name. If the locality check fails, the
            // name is left as given.
            if (isMailServerLocal(mailServer))
                workingMailServerName = "";
        }
        catch (Exception ex)
        {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getMailDotBoxByServer", 392, 0, ex);
        }

        boolean foundDb = false;

        // On SaaS mail servers the plain mail.box is skipped and the search starts at mail1.box
        int startingIndex = (Configuration.isSaasMailServer() ? 1 : 0);

        // Up to eleven names are tried, mail.box and then mail1.box through mail10.box, or ten
        // names on SaaS servers. The loop stops at the first one that opens, and open errors just
        // move on to the next name.
        for (int i = startingIndex; (i <= 10) && !foundDb; i++)
        {
            mbox = "mail" + (i == 0 ? "" : i) + ".box";
            mail = dispatch.getDatabaseNoFailover(workingMailServerName, mbox, true, dispatch.isUserSessionActive());
            try
            {
                foundDb = (mail != null) && (mail.isOpen() || mail.open());
            }
            catch (Exception e)
            {
                //do nothing here.  Just continue.
            }
        }

        if (foundDb)
        {
            if (XLog.isLoggable(XLog.FINER))
                XLog.zIMPLfiner("com.pelrara.sync.dca.access", "ContentStore", "getMailDotBoxByServer", 419, 0, "Opened database " + mbox + " on server " + mailServer);
            return mail;
        }
        if (XLog.isLoggable(XLog.INFO))
            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "getMailDotBoxByServer", 423, 0, "Failed to open any mail#.box db on server " + mailServer);
        return null;
    }

    /**
     * Keep track of domino objects used by the DispatchThreadData thread.
     */
    public static void addDominoObject(Base notesObject)
    {
        if (null == notesObject)
            return;

        boolean bIsDocument = isDocument(notesObject);
        // A document check runs first, so an object is never classed as both types.
        boolean bIsDatabase = !bIsDocument && isDatabase(notesObject);
        if (bIsDocument || bIsDatabase)
        {
            if (Configuration.NTS_DEBUG_DOMINO_OBJECTS_STATS.getBoolean())
            {
                DispatchThreadData dtData = Dispatch.getDispatchThreadData();
                // A non-null return means the object was already registered, so a second
                // registration does not count a new open.
                String previousMapping = dtData.addDominoItem(notesObject);
                // Count only the first registration of a document
                if (null == previousMapping)
                {
                    if (bIsDocument)
                        Stats.inc("DCA.DOCUMENT_OPEN.Total");
                }
            }
            else
            {
                if (bIsDocument)
                    Stats.inc("DCA.DOCUMENT_OPEN");
            }
        }
    }

    /**
     * Builds a key based on the items being stored. If this is a database then the key
     * will be the servername and db path, else the object's string form (or its hash code if that is empty).
     */
    public static String getDominoObjectKey(Base notesObject)
    {
        String key = null;
        if (null != notesObject)
        {
            key = notesObject.toString();
            if (isDatabase(notesObject))
            {
                Database db = (Database)notesObject;
                try
                {
                    // Databases are keyed by server and path so that separate handles to the same
                    // database map to one key.
                    key = db.getServer() + "!!" + db.getFilePath();
                }
                catch (NotesException notesEx)
                {
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getDominoObjectKey", 483, 0, "NotesException trying to access database " + db, notesEx);
                    //Just use the toString on db
                    key = notesObject.toString();
                }
            }

            // An empty string key would collide across objects, so the hash code is used instead.
            if ("".equals(key))
                key = Integer.toString(notesObject.hashCode());
        }

        return key;
    }

    /**
     * Determine if this is a document.
     */
    private static boolean isDocument(Base notesObject)
    {
        if (null == notesObject)
            return false;
        if (notesObject instanceof Document || notesObject instanceof lotus.domino.Document)
            return true;
        else
        {
            //Check for cso objects
            String className = notesObject.getClass().getName();
            // Class-name matching catches the remote (cso) implementations, which may not be
            // loadable types here. The comparison is case-insensitive and locale-fixed.
            if (className.toLowerCase(Locale.ENGLISH).startsWith("lotus.domino.cso."))
            {
                // log warning if CSO object detected in Domino 14 or later
                boolean isDomino14OrLater = Version.versionCompare(Version.parseDominoVersionString(Version.getDominoVersion(), false), "13.999.999") == 1;
                if (isDomino14OrLater && XLog.isLoggable(XLog.WARNING))
                    XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ContentStore", "isDocument", 520, 0, "Domino no longer supports lotus.domino.cso.* objects: " + notesObject + " (" + className + ")");
                if ("lotus.domino.cso.Document".equalsIgnoreCase(className))
                    return true;
            }
        }
        return false;
    }

    /**
     * Determine if this is a database.
     */
    private static boolean isDatabase(Base notesObject)
    {
        if (null == notesObject)
            return false;
        if (notesObject instanceof lotus.domino.local.Database || notesObject instanceof Database)
            return true;
        else
        {
            //Check for cso objects
            String className = notesObject.getClass().getName();
            if (className.toLowerCase(Locale.ENGLISH).startsWith("lotus.domino.cso."))
            {
                // log warning if CSO object detected in Domino 14 or later
                boolean isDomino14OrLater = Version.versionCompare(Version.parseDominoVersionString(Version.getDominoVersion(), false), "13.999.999") == 1;
                if (isDomino14OrLater && XLog.isLoggable(XLog.WARNING))
                    XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ContentStore", "isDatabase", 557, 0, "Domino no longer supports lotus.domino.cso.* objects: " + notesObject + " (" + className + ")");
                if ("lotus.domino.cso.Database".equalsIgnoreCase(className))
                    return true;
            }
        }
        return false;
    }

    /**
     * Called before the domino item is actually deleted.
     */
    public static boolean deletingDominoItem(Base notesObject)
    {
        boolean bRemoved = false;
        String stackTrace = null;
        if (null != notesObject)
        {
            if (isDocument(notesObject))
                Stats.inc("DCA.DOCUMENT_CLOSE");
            // With debug stats off, nothing is tracked and every non-null object reports removed.
            // With stats on, a document or database that was never registered logs a warning
            // carrying a stack trace.
            if (Configuration.NTS_DEBUG_DOMINO_OBJECTS_STATS.getBoolean())
            {
                DispatchThreadData dtData = Dispatch.getDispatchThreadData();
                stackTrace = dtData.removeDominoItem(notesObject);
                bRemoved = null != stackTrace;
                if (!bRemoved)
                {
                    if (isDocument(notesObject) || isDatabase(notesObject))
                    {
                        Exception ex = new Exception("Releasing Domino Item that was not Allocated notesObject=" + notesObject);
                        if (XLog.isLoggable(XLog.WARNING))
                            XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ContentStore", "deletingDominoItem", 605, 0, ex);
                    }
                }
            }
            else
            {
                bRemoved = true;
            }
        }
        return bRemoved;
    }

    /**
     * Recycles the passed in domino objects and removes them from the collection.
     */
    public static boolean recycleDominoObjects(Collection<Base> notesObjects)
    {
        boolean bRemoved = true;
        if (null != notesObjects && !notesObjects.isEmpty())
        {
            for (Base notesObj : notesObjects)
            {
                // The result is true only if every object was removed, and all objects are
                // recycled even after one fails. The collection is cleared afterwards, so it must
                // be modifiable.
                bRemoved &= recycleDominoObject(notesObj);
            }
            notesObjects.clear();
        }
        return bRemoved;
    }

    /**
     * recycles the passed in domino object and removes it from the current list.
     */
    public static boolean recycleDominoObject(Base notesObject)
    {
        boolean bRemoved = false;
        boolean bIsDocument = false, bIsDatabase = false;
        try
        {
            if (null != notesObject)
            {
                bIsDocument = isDocument(notesObject);
                bIsDatabase = !bIsDocument && isDatabase(notesObject);
                if (bIsDatabase)
                    Stats.inc("DCA.DB_CLOSE");
                if (bIsDocument)
                {
                    // Only documents are unregistered from the thread tracking. Databases are
                    // counted as closed but never removed from the tracked items.
                    bRemoved = deletingDominoItem(notesObject);
                }
                notesObject.recycle();
            }

            //If this is not a document or database then set it as removed
            if (!bIsDocument && !bIsDatabase)
                bRemoved = true;
        }
        catch (NotesException notesEx)
        {
            String debugInfo = "Recycling Domino object";
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Status code 36 is rethrown as CanceledSyncException so that a cancelled sync aborts
            // instead of being logged. Other recycle failures are logged, and false is returned
            // for documents.
            if (36 == errcode)
            {
                throw new CanceledSyncException("Recycling Domino object",notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "recycleDominoObject", 684, 0, "Recycling Domino object", notesEx);
            }
        }

        return bRemoved;
    }


    /**
     * Recycle a Domino doc.
     *
     * @param document Domino doc to be closed.
     */
    public void closeDocument(lotus.domino.Document document)
    {
        if (document != null)
        {
            recycleDominoObject(document);
            // Nulling the parameter affects only this local copy. The caller's reference is left
            // unchanged.
            document = null;
        }
    }

    public void closeDocuments(List<lotus.domino.Document> documents)
    {
        if (documents != null)
        {
            Iterator<lotus.domino.Document> iterator = documents.iterator();
            while (iterator.hasNext())
            {
                lotus.domino.Document aDoc = iterator.next();
                closeDocument(aDoc);
            }
        }
    }

    public void closeDocuments(DocumentCollection collection)
    {
        recycleDominoObject(collection);
        collection = null;
    }


     /**
      * Converts a Notes DateTime to java date. If a time part exists
      * the value is converted as is. If there is no time part, the date
      * is converted as 00:00:00 GMT of that day.
      * @param date Domino date time.
      * @return Java Date based on input.
      */
     private Date safeToJavaDate(DateTime date)
     {
         Date value = null;
         try
         {
             String time = date.getTimeOnly();
             if (time == null || time.equals(""))
             {
                 // A date-only value is pinned to midnight GMT so that it converts to the same
                 // instant regardless of the JVM's default zone. The temporary DateTime is
                 // recycled right after conversion.
                 DateTime workingDate = date.getParent().createDateTime(date.getDateOnly() + " 00:00:00 GMT");
                 value = workingDate.toJavaDate();
                 recycleDominoObject(workingDate);
                 workingDate = null;
             }
             else
             {
                 value = date.toJavaDate();
             }
         }
         catch (NotesException notesEx)
         {
             String debugInfo = "Converting Notes DateTime to Java Date";
             short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
             // Status code 36 is turned into CanceledSyncException so that cancellation
             // propagates. Any other NotesException is logged and null is returned.
             if (36 == errcode)
             {
                 throw new CanceledSyncException("Converting Notes DateTime to Java Date",notesEx);
             }
             if (XLog.isLoggable(XLog.SEVERE))
             {
                 XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "safeToJavaDate", 767, 0, "Converting Notes DateTime to Java Date", notesEx);
             }
         }

         return value;
     }

     /**
      * Converts a Notes DateTime to java date. If a time part exists
      * the value is converted as is. If there is no time part, the date
      * is converted as 12:00:00 GMT (noon) of that day.
      * @param date Domino date time.
      * @return Java Date based on input, null if the date part is empty.
      */
     private Date safeToJavaDateMidDay(DateTime date)
     {
         Date value = null;
         try
         {
             String time = date.getTimeOnly();
             if (time == null || time.equals(""))
             {
                 String dateOnly = date.getDateOnly();
                 if(XLog.isLoggable(XLog.FINEST))
                     XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "safeToJavaDateMidDay", 787, 0, dateOnly);
                 // An empty date part yields null instead of building a DateTime from " 12:00:00
                 // GMT".
                 if(dateOnly != null && !dateOnly.isEmpty())
                 {
                     // Noon GMT keeps the calendar day unchanged for any time zone within 12 hours
                     // of GMT when displayed locally.
                     DateTime workingDate = date.getParent().createDateTime(dateOnly + " 12:00:00 GMT");
                     value = workingDate.toJavaDate();
                     recycleDominoObject(workingDate);
                     workingDate = null;
                 }
                 else
                 {
                     if(XLog.isLoggable(XLog.FINEST))
                         XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "safeToJavaDateMidDay", 793, 0, "Invalid data", dateOnly);
                 }
             }
             else
             {
                 value = date.toJavaDate();
             }
         }
         catch (NotesException notesEx)
         {
             String debugInfo = "Converting Notes DateTime to Java Date";
             short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
             if (36 == errcode)
             {
                 throw new CanceledSyncException("Converting Notes DateTime to Java Date",notesEx);
             }
             if (XLog.isLoggable(XLog.SEVERE))
             {
                 XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "safeToJavaDateMidDay", 817, 0, "Converting Notes DateTime to Java Date", notesEx);
             }
         }
         return value;
     }

     /**
      * A date that is Anniversary/birthday like. The date is shifted by its
      * time zone (and daylight saving) and then set to 11:59 GMT, or 10:59 GMT
      * for time zones of -7 and below.
      * @param date Domino DateTime object.
      * @return null if an exception was thrown or the date part is empty.
      */
     private Date safeToJavaDateAnniversaryStart(DateTime date)
     {
         if (XLog.isLoggable(XLog.FINEST))
             XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "safeToJavaDateAnniversaryStart", 831, 0, date);
         Date value = null;
         try
         {
             String dateOnly = date.getDateOnly();
             if (dateOnly != null && !dateOnly.isEmpty())
             {
                 Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

                 // Get the offset of the time zone of the date we were given
                 int timezone = date.getTimeZone();
                 if (XLog.isLoggable(XLog.FINEST))
                     XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "safeToJavaDateAnniversaryStart", 846, 0, "timezone = " + timezone);

                 int adjustMinutes = 0;
                 // Offsets within -16..16 are taken as whole hours. Larger magnitudes are split,
                 // so the last two digits become the hour offset and the leading digits become
                 // adjustMinutes. For example, 530 gives hour 30 and minutes 5, and -530 gives
                 // "-5" as minutes (-5) and hour -30.
                 if (timezone > 16 || timezone < -16)
                 {
                     // Offset with more than two digits: split off the last two digits
                     int modifyed = timezone;
                     try
                     {
                         boolean negative = false;
                         if (modifyed < 0)
                         {
                             negative = true;
                         }
                         String intStr = String.valueOf(timezone);
                         // Any value outside -16..16 has at least two digits, so substring(length
                         // - 2) below never underflows. A two-digit value such as 17 leaves
                         // adjustMinutes at 0.
                         if (intStr.length() >= 3)
                         {
                             String minutes = intStr.substring(0, (intStr.length() - 2));
                             adjustMinutes = Integer.parseInt(minutes);
                         }
                         intStr = intStr.substring((intStr.length() - 2));
                         // The last two digits never carry the minus sign, so the sign is restored
                         // from the flag taken before splitting.
                         timezone = Integer.parseInt(intStr);
                         //restore sign
                         if (negative)
                             timezone = -timezone;

                         if (XLog.isLoggable(XLog.FINEST))
                             XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "safeToJavaDateAnniversaryStart", 866, 0, "modifyed tz=" + timezone + ", adjustMinutes=" + adjustMinutes);
                     }
                     catch (NumberFormatException numex)
                     {
                         if (XLog.isLoggable(XLog.SEVERE))
                             XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "safeToJavaDateAnniversaryStart", 870, 0, "timezone=" + date.getTimeZone(), numex);
                     }
                 }

                 // Hour 11, or 10 for time zones of -7 and below
                 int hourOfDay = 11;
                 // Timezone holds the offset after any split above, so a split value can land on
                 // either side of the -7 threshold.
                 if (timezone <= -7)
                     hourOfDay = 10;

                 // Correct for timezone, since no method is supplied to convert
                 // automatically to another time zone.
                 int adust = -timezone;
                 adjustMinutes = -adjustMinutes;

                 // Account for daylight savings
                 boolean isDaylightSaving = date.isDST();
                 if (isDaylightSaving)
                     adust += 1;

                 if (XLog.isLoggable(XLog.FINEST))
                     XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "safeToJavaDateAnniversaryStart", 885, 0, "adjust=" + adust);

                 // These adjustHour and adjustMinute calls mutate the caller's DateTime, not a
                 // copy.
                 date.adjustHour(adust);
                 date.adjustMinute(adjustMinutes);

                 // Only the calendar day of the shifted instant matters, because hour, minute,
                 // second and millisecond are overwritten next. The result is always hh:59:00.000
                 // GMT on that day.
                 reUse.setTime(date.toJavaDate());

                 // Assign the hour of the day and reset the minutes, etc.
                 reUse.set(Calendar.HOUR_OF_DAY, hourOfDay);
                 reUse.set(Calendar.MINUTE, 59);
                 reUse.set(Calendar.SECOND, 0);
                 reUse.set(Calendar.MILLISECOND, 0);

                 value = reUse.getTime();
             }
             else
             {
                 if (XLog.isLoggable(XLog.FINEST))
                     XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "safeToJavaDateAnniversaryStart", 840, 0, "Invalid data", dateOnly);
             }
         }
         catch (Exception notesEx)
         {
             if (XLog.isLoggable(XLog.SEVERE))
             {
                 XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "safeToJavaDateAnniversaryStart", 899, 0, notesEx);
             }
         }

         return value;
     }



}
