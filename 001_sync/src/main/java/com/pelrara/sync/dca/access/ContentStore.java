package com.pelrara.sync.dca.access;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.IActionTypes;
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
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.fieldmap.Value;
import lotus.domino.Item;
import lotus.domino.Name;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.dca.BackEndManager;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import lotus.domino.RichTextItem;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.JSoupUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectFolderTypeforGuid;
import com.pelrara.sync.dca.BackEndMonitorFilter;
import java.sql.Timestamp;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.TravelerServerInfo;
import java.util.Map;
import java.util.Vector;
import lotus.domino.MIMEEntity;
import lotus.domino.Stream;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.admin.MainTaskUtil;
import lotus.domino.MIMEHeader;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.TSS.Util.MIMEUtil;
import com.pelrara.sync.caf.transforms.CafMailTransforms;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.util.CompanionUrlBuilder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import lotus.domino.EmbeddedObject;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.dca.events.TimeZoneUtil;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import com.pelrara.sync.caf.MimeCodec;
import com.pelrara.sync.caf.hook.AttachmentHookHolder;
import com.pelrara.sync.caf.hook.TravelerAttachmentOutput;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import java.io.IOException;
import java.io.InputStream;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParameterList;
import com.pelrara.sync.util.Gatekeeper;
import lotus.domino.NotesCalendar;
import com.pelrara.sync.util.BannedDocManager;
import lotus.domino.Session;

public class ContentStore implements IDominoConstants
{
    private boolean isOpen = false;
    private URI uri = null;
    private String databaseKey = null;
    /** The name of the Domino DB with which we've got an open connection. */
    private String databaseName = null;
    /** Server on which the DB identified by databaseName lives. */
    private String serverName = null;
    private Credential actingUser = null;
    private String actingUserName = null;
    //the caf session that we are working with
    private CAFSession cafSession = null;
    private String defaultFolder;
    private String $AlarmViewUNID = null;
    /**
	 * Cache from folder name to folder UNID, filled by getFolderUnid.
	 */
    private final Hashtable<String, String> folderMapping = new Hashtable<String, String>();

    /**
	 * Ends each debug message line before the store's own toString is appended.
	 */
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


    /**
     * Selects the format used when a rich text field is read back as a string.
     */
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
    /**
	 * Set only after a quota check completes without a Notes error, and used to skip later checks.
	 */
    private boolean quotaChecked = false;

    /**
     * Every MIMEEntity obtained while building the MIME body is added here, so the finally block
     * can recycle it whether the build succeeds or throws.
     */
    private final List<Base> mimeEntitiesCME = new ArrayList<Base>();
    private final List<Base> mimeHeadersCME = new ArrayList<Base>();
    private final List<Base> streamsCME = new ArrayList<Base>();

    //which attachments we should add back.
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
                        ClusterDataEntry node = nodes.get(i);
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

    // add canonical, abbreviated and RFC 822 representations of the names
    /**
     * @param names Value
     * @return Value
     */
    public Value convertName(Value names) throws CAException {
        // get name objects to give us the canonical and abbreviated forms
        List<String> vnames = names.getValues();
        Iterator<String> nameIterator = vnames.iterator();
        List<Object> canonical = new ArrayList<>(vnames.size());
        List<Object> abbreviated = new ArrayList<>(vnames.size());
        List<Object> rfc822 = new ArrayList<>(vnames.size());
        try {
            StringBuilder tempSB = new StringBuilder();
            StringBuilder rfcBuilder = new StringBuilder();
            while (nameIterator.hasNext()) {
                String name = nameIterator.next();
                name = name.trim();

                // An entry with both '<' and '"' is stored unchanged in all three lists, so the
                // three lists always stay the same length as the input and index-aligned with it.
                if ((name.indexOf('<') >= 0) && (name.indexOf('"') >= 0)) {
                    // entries that already hold a quoted phrase and an address are kept as they are
                    canonical.add(name);
                    abbreviated.add(name);
                    rfc822.add(name);
                    continue;
                }

                // A name may carry a domain, e.g.:
                // CN=Jane Sample/OU=Unit/O=Org@mail.example
                // So we strip the domain part out before letting Notes try to determine the canonical and abbreviated names
                String domain = null;
                // The domain is split off only when the entry holds "CN=" and an '@' after the
                // first character, so a plain address such as "user@host" still goes to createName
                // whole. Everything after the first '@' becomes the domain and is appended again
                // to each of the three forms.
                if ((name.indexOf("CN=") >= 0) && (name.indexOf('@') > 0)) {
                    int loc = name.indexOf('@');
                    domain = name.substring(loc + 1);
                    name = name.substring(0, loc);
                }
                Name dominoname = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(name);
                String canon = dominoname.getCanonical();
                if (domain == null) {
                    canonical.add(canon);
                } else {
                    // One builder is reused for every name; resetting its length first keeps text
                    // from the previous name out of the result.
                    tempSB.setLength(0);
                    canonical.add(tempSB.append(canon).append('@').append(domain).toString());
                }
                String abb = dominoname.getAbbreviated();
                if (domain == null) {
                    abbreviated.add(abb);
                } else {
                    tempSB.setLength(0);
                    abbreviated.add(tempSB.append(abb).append('@').append(domain).toString());
                }
                String addr822 = dominoname.getAddr821();
                // build the RFC 822 form, with the quoted phrase when there is one
                rfcBuilder.setLength(0);
                boolean hasQuotedName = false;
                // With no RFC 821 address, the RFC 822 form comes from the abbreviated name
                // without the domain; the domain is appended afterwards by the else-branch below.
                if ((addr822 == null) || (addr822.length() == 0)) {
                    addr822 = names.nameToRfc822(abb);
                } else {
                    String phrase = dominoname.getAddr822Phrase();
                    hasQuotedName = (phrase != null) && (phrase.length() > 0);
                    if (hasQuotedName) {
                        rfcBuilder.append('"').append(phrase);
                        if (domain != null) {
                            rfcBuilder.append('@').append(domain);
                        }
                        rfcBuilder.append("\" <");
                    }
                }
                rfcBuilder.append(addr822);
                if (hasQuotedName) {
                    rfcBuilder.append('>');
                } else if (domain != null) {
                    rfcBuilder.append('@').append(domain);
                }
                rfc822.add(rfcBuilder.toString());
                // Each Name is recycled inside the loop, so a long list does not hold many native
                // handles at once. An exception before this line skips the recycle for that name.
                recycleDominoObject(dominoname);
            }
            // Each list is stored under its own key: canonical under 8, abbreviated under 7 and
            // RFC 822 under 9. The two-argument convertName relies on this mapping.
            names.addAlternateRepresentation(canonical, 8);
            names.addAlternateRepresentation(abbreviated, 7);
            names.addAlternateRepresentation(rfc822, 9);
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception in convertName, name="+names;
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 becomes a CanceledSyncException instead of a CAException. Every Notes
            // error handler in this class checks for it first, ahead of logging.
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "convertName", 1016, 0, debugInfo, notesEx);
            }
            throw new CAException((short) 114, (short) 7, notesEx.text, debugInfo, notesEx);
        }
        return names;
    }

    /**
     * Maps convertto to a stored representation: 0 selects canonical (8), 3 selects RFC 822 (9),
     * and any other value selects abbreviated (7). The full conversion runs only when that
     * representation is not yet stored, so repeated calls reuse the first result.
     */
    public Value convertName(Value names, int convertto) throws CAException {
        int convertdata = 7;
        if (convertto == 0) {
            convertdata = 8;
        } else if (convertto == 3) {
            convertdata = 9;
        }

        if (names.getAlternateRepresentation(convertdata) == null) {
            convertName(names);
        }
        names.convertData(convertdata);
        return names;
    }

    // copy a document
    public lotus.domino.Document copyDocument(lotus.domino.Document doc) throws CAException {
    	lotus.domino.Document retdoc = null;
        try {
            retdoc = doc.copyToDatabase(getDatabase());
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC="+doc+crlf+toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "copyDocument", 1083, 0, debugInfo, notesEx);
            }
            throw new CAException((short) 104, errcode, notesEx.text, debugInfo, notesEx);
        }
        // The copy is registered only on success. When copyToDatabase throws, the method leaves
        // through the exception and nothing is registered.
        addDominoObject(retdoc);
        return retdoc;
    }

    /**
     * @param fromDoc
     * @param toDoc
     * @param fromField
     * @param toField
     *            when null, the item is copied under its own name.
     */
    public void copyField(lotus.domino.Document fromDoc, lotus.domino.Document toDoc, String fromField, String toField) throws CAException {
        try {
            Item item = fromDoc.getFirstItem(fromField);
            // Items of type 1084 or 1085 are never copied. A missing item is skipped without an
            // error, so copying an absent field does nothing.
            if (null != item && (item.getType() != 1084 && item.getType() != 1085)) {
                if (toField == null) {
                    toDoc.copyItem(item);
                } else {
                    toDoc.copyItem(item, toField);
                }
                recycleDominoObject(item);
            }
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception: ";
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "copyField", 1132, 0, debugInfo, notesEx);
            }
            throw new CAException((short) 305, errcode, notesEx.text, debugInfo, notesEx);
        }

        return;
    }

    public lotus.domino.Document createDocument() throws CAException {
        lotus.domino.Document document = null;
        try {
            document = getDatabase().createDocument();
            // The CAException thrown here is not a NotesException, so it passes the catch below
            // unchanged and is not logged.
            if (document == null || !document.isValid()) {
                String debugInfo = "Doc could not be create, DOC="+document+crlf+toString();
                throw new CAException((short) 104, (short) 2, "", debugInfo);
            }
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC="+document+crlf+toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "createDocument", 1172, 0, debugInfo, notesEx);
            }
            throw new CAException((short) 104, errcode, notesEx.text, debugInfo, notesEx);
        }
        addDominoObject(document);
        return document;
    }

    public String createFolder(String requestedParentUNID, String requestedFolderName) throws CAException {
        long sTime = System.currentTimeMillis();
        String newFolderUNID = "";
        StringBuilder newFolderName = new StringBuilder();
        try {
            // A null or empty parent UNID creates a top-level folder. Otherwise the parent's
            // $TITLE is prefixed with a backslash, e.g. parent "Work" plus "Q1" gives "Work\Q1". A
            // parent with an empty title also yields a top-level name.
            if (null != requestedParentUNID && !"".equals(requestedParentUNID)) {
                lotus.domino.Document doc = getDocumentByGUID(requestedParentUNID);
                if (null == doc) {
                    String errorText = "Error creating folder '"+requestedFolderName+"', requestedParentUNID="+requestedParentUNID+" not found";
                    throw new CAException((short) 104, (short) 2, errorText, "");
                }

                String parentFolderName = doc.getItemValueString("$TITLE");
                recycleDominoObject(doc);
                if (null != parentFolderName && 0 < parentFolderName.length()) {
                    newFolderName.append(parentFolderName);
                    newFolderName.append('\\');
                }
            }
            newFolderName.append(requestedFolderName);
            getDatabase().enableFolder(newFolderName.toString());
            newFolderUNID = getFolderUnid(newFolderName.toString());
        } catch (CAException caEx) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "createFolder", 1223, 0, caEx.getLocalizedMessage(), caEx);
            }
            throw caEx;
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception: requestedParentUNID="+requestedParentUNID+" requestedFolderName="+requestedFolderName+crlf+toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "createFolder", 1237, 0, debugInfo, notesEx);
            }
            throw new CAException((short) 104, errcode, notesEx.text, debugInfo, notesEx);
        } finally {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "createFolder", 1242, 0, "Creating folder "+newFolderName.toString()+" UNID="+newFolderUNID+" took "+(System.currentTimeMillis() - sTime)+" mSecs");
            }
        }
        return newFolderUNID;
    }

	public void deleteDocument(List<lotus.domino.Document> documents) throws CAException {
        deleteDocument(documents, false, true);
    }

	public void deleteDocument(List<lotus.domino.Document> documents, boolean bPermanentlyDelete, boolean checkUserACL) throws CAException {
        // Each non-null document is recycled right after its delete attempt, so the caller must
        // not use the list's documents afterwards. Null entries are skipped; a null list throws.
        if (null != documents) {
            Iterator<lotus.domino.Document> iterator = documents.iterator();
            while (iterator.hasNext()) {
                lotus.domino.Document aDoc = iterator.next();
                if (null != aDoc) {
                    deleteDocument(aDoc, bPermanentlyDelete, checkUserACL);
                    recycleDominoObject(aDoc);
                }
            }
        } else {
            String debugInfo = "Invalid Doc List, DOC LIST="+documents+crlf+toString();
            throw new CAException((short) 106, (short) 2, "", debugInfo);
        }
    }

	public void deleteDocument(lotus.domino.Document document) throws CAException {
        deleteDocument(document, false, true);
    }

	public void deleteDocument(lotus.domino.Document document, boolean bPermanentlyDelete, boolean checkUserACL) throws CAException {
        try {
            // A document already in the trash is removed again only when a permanent delete is
            // requested or the session syncs the trash. Otherwise nothing is done, and no log
            // entry is written.
            if (document != null && document.isValid() && (bPermanentlyDelete || (!isDeleted(document)) || getCafSession().supportsTrashSync())) {
                String docUnid = document.getUniversalID();
                Database docDb = document.getParentDatabase();
                ACLMgr aclMgr = null;
                if (checkUserACL) {
                    // The ACL manager is cached per Traveler user and built once from this store's
                    // database. If no DB info is on the thread, no ACL check takes place even when
                    // checkUserACL is true.
                    DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
                    if (null != dbInfo) {
                        aclMgr = UserCacheManager.getInstance().getDbAcl(dbInfo.getTravelerUser());
                        if (null == aclMgr) {
                            aclMgr = new ACLMgr(getDatabase(), dbInfo.getLoginUserCN(), true);
                            UserCacheManager.getInstance().setDbAcl(dbInfo.getTravelerUser(), aclMgr);
                        }
                    }
                }
                if (null != aclMgr && !aclMgr.hasDeleteAccess()) {
                    String debugInfo = "Access violation, DOC="+document+crlf+toString();
                    throw new CAException((short) 106, (short) 6, "", debugInfo);
                }

                boolean success = false;
                // This is called before the removal is attempted, so it has already run even when
                // the removal then fails.
                deletingDominoItem(document);
                // The document's own trash flag decides between permanent removal and moving it to
                // the trash. The argument true forces the removal.
                if (bPermanentlyDelete || document.isDeleted()) {
                	// document is being permanently deleted or is already in the trash
                    success = document.removePermanently(true);
                } else {
                	// move the document to the trash
                    success = document.remove(true);
                }
                if (!success) {
                    String debugInfo = "Doc could not be removed, DOC="+document+crlf+toString();
                    throw new CAException((short) 106, (short) 23, "", debugInfo);
                }
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "deleteDocument", 1378, 0, "Document deleted, UNID="+docUnid+" on "+docDb+" PermanentlyDelete="+bPermanentlyDelete);
                }
            } else if (document == null || !isDeleted(document)) {
                String debugInfo = "Invalid DOC="+document+crlf+toString();
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "deleteDocument", 1388, 0, debugInfo);
                }
            }
        } catch (NotesException notesEx) {
            // Notes errors are ignored; the document is left in place
        }

    }

    public void changeToAbbreviatedNames(Value value) {

        if (value != null && value.getValues() != null) {

            List<Object> data = value.getValues();

            // Entries are replaced in place in the value's own list. Any entry that fails,
            // including a non-String element, is logged and left unchanged, and the loop goes on
            // with the next entry.
            for (int i = 0; i < data.size(); i++) {
                try {
                    String name = (String) data.get(i);
                    String abbreviatedName = getAbbreviatedName(name);
                    if (!name.equals(abbreviatedName)) {
                        data.set(i, abbreviatedName);
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "changeToAbbreviatedNames", 1420, 0, e);
                    }
                }
            }
        }
    }

    /**
     * Resolves a canonical name to its abbreviated form
     *
     * @param canonicalName
     * @return abbreviatedName, or canonicalName if it can't be resolved
     */
    public String getAbbreviatedName(String canonicalName) {

        // Null and empty input is returned as given, without creating a Notes Name.
        if (canonicalName != null && !canonicalName.isEmpty()) {
            String abbreviatedName = null;
            Name name;
            try {
                name = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(canonicalName);
                abbreviatedName = name.getAbbreviated();
                recycleDominoObject(name);
            } catch (NotesException notesEx) {
                // if we failed to resolve then we just return the canonicalName
                abbreviatedName = canonicalName;
            }
            return abbreviatedName;
        } else {
            return canonicalName;
        }
    }

    public String getActingUserName() {
        return actingUserName;
    }

    public int getDocumentSize(lotus.domino.Document doc) {
        // Returns 0 for a null document or on a Notes error, so 0 does not always mean an empty
        // document.
        int size = 0;

        if (null != doc) {
            try {
                size = doc.getSize();
            } catch (NotesException ex) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "getDocumentSize", 1490, 0, "Error getting document size. NotesException: id=" + ex.id + " text=" + ex.text + " Exception=" + ex);
                }
            }
        }
        return size;
    }

    public DocumentCollection getAllDocuments() throws CAException {
        DocumentCollection collection = null;

        try {
            // The returned collection is not registered with addDominoObject here, unlike the
            // documents from copyDocument and createDocument.
            collection = getDatabase().getAllDocuments();
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC COLLECTION="+collection+crlf+toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getAllDocuments", 1522, 0, debugInfo, notesEx);
            }

            throw new CAException((short) 107, errcode, notesEx.text, debugInfo, notesEx);
        }

        return collection;
    }

    public void getAttachment(DCADocument dcaDocument) {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                    1549, 0, "dcaDocument=" + dcaDocument);

        long sTime = System.currentTimeMillis();
        try {
            NativeAccess nAccess = Dispatch.getNativeAccess();

            if (dcaDocument.hasRetrievedAttachments()) {
                List<AttachmentObj> removeAttList = new ArrayList<AttachmentObj>();
                List<AttachmentObj> atts = dcaDocument.getAttachments();
                if (null != atts && !atts.isEmpty()) {
                    long sizeAlreadyIncluded = 0;
                    long maxAdminSize = dcaDocument.getMaxSizeAttachmentAdmin();
                    long maxUserSize = cafSession.getAttachmentFilterSize();
                    long maxSingleSize = dcaDocument.getMaxSingleInlineAttachmentSize();

                    for(AttachmentObj att : atts) {

                        // Attachments that already hold data are left as they are and do not count
                        // toward sizeAlreadyIncluded.
                        if (!att.hasData()) {
                            // attachments do not have data set yet

                            long fileSize = att.getSize();

                            // Data is pulled inline only while the running total stays under both
                            // the user filter size and the admin maximum, the single file is under
                            // its own cap, and the whole MIME message is not being streamed. For
                            // example, with a 100000-byte user limit and 60000 bytes already
                            // included, a 50000-byte file is skipped, but a later 30000-byte file
                            // still fits.
                            if (((sizeAlreadyIncluded + fileSize) <= maxUserSize) &&
                                    ((sizeAlreadyIncluded + fileSize) <= maxAdminSize) &&
                                    fileSize <= maxSingleSize &&
                                    !dcaDocument.isStreamFullMime()) {
                                if (this.getCafSession().getTssDeviceType().isAppleSyncMLDevice()) {
                                    // Apple SyncML devices get the attachment data streamed later
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest(
                                                "com.pelrara.sync.dca.access",
                                                "ContentStore",
                                                "getAttachment",
                                                1579,
                                                0,
                                                "Attachment data will be streamed later b/c the " + fileSize +
                                                        " size is under the limits (sizeAlreadyIncluded=" + sizeAlreadyIncluded +
                                                        ", maxAdminSize=" + maxAdminSize +
                                                        ", maxUserSize=" + maxUserSize +
                                                        ", maxSingleSize=" + maxSingleSize + "): " + att);
                                } else {
                                    // stream the attachment data into the attachment object now
                                    AttachmentStreamConnector attConnector = new AttachmentStreamConnector(Dispatch.getDispatchThreadData().getDbInfo(), att.getReferenceId());
                                    // The attachment is streamed into memory, so the whole file is
                                    // held as a byte array on the attachment object.
                                    attConnector.setAction(0);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    BufferedOutputStream bos = new BufferedOutputStream(baos);
                                    attConnector.setOutputStream(bos);

                                    int rc = Dispatch.getNativeAccess().streamAttachment(attConnector);

                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest(
                                                "com.pelrara.sync.dca.access",
                                                "ContentStore",
                                                "getAttachment",
                                                1593,
                                                0,
                                                "Streamed attachment data into the attachment object b/c the " + fileSize +
                                                        " size is under the limits and the device does not support streaming" +
                                                        " (sizeAlreadyIncluded=" + sizeAlreadyIncluded +
                                                        ", maxAdminSize=" + maxAdminSize +
                                                        ", maxUserSize=" + maxUserSize +
                                                        ", maxSingleSize=" + maxSingleSize + "): " + att +
                                                ".  Streaming rc=" + Integer.toHexString(rc) +
                                                " RefId=" +att.getReferenceId()+
                                                " baos.size="+baos.size()+
                                                " elapsed time="+(System.currentTimeMillis()-sTime)+"ms");

                                    // The data is read from baos without flushing bos, and
                                    // streamAttachment's return code is only logged, so a failed
                                    // stream still stores whatever bytes reached baos.
                                    att.setData(baos.toByteArray());
                                    // Once the data is inline the attachment is marked not
                                    // streamable.
                                    att.setStreamable(false);
                                }
                                // The running total grows on both branches, so on Apple SyncML
                                // devices an attachment left for later streaming still uses up the
                                // inline budget of the attachments after it.
                                sizeAlreadyIncluded += fileSize;
                            } else {
                                if (dcaDocument.isStreamFullMime()) {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                                                1610, 0, "Skipping attachment b/c the entire MIME message is being streamed later");
                                } else {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                                                1614, 0, "Skipping attachment b/c the " + fileSize +
                                                        " size is over a limit (sizeAlreadyIncluded=" + sizeAlreadyIncluded +
                                                        ", maxAdminSize=" + maxAdminSize +
                                                        ", maxUserSize=" + maxUserSize +
                                                        ", maxSingleSize=" + maxSingleSize + "): " + att);

                                    // Only embedded attachments on SyncML devices lose
                                    // streamability; other attachments over a limit keep their
                                    // current streamable setting.
                                    if (this.getCafSession().getTssDeviceType().isSyncMLDevice() && att.getIsEmbedded())
                                    {
                                        // embedded attachments over a limit are not streamable for SyncML devices
                                        att.setStreamable(false);
                                    }
                                }
                            }
                        }
                    }
                }

                // removeAttList is never added to in this method, so this removal has no effect as
                // written.
                if (!removeAttList.isEmpty() && null != atts)
                    atts.removeAll(removeAttList);
            } else if (!dcaDocument.hasRetrievedAttachments()) {
                // When attachments have not been retrieved yet, native access loads them onto the
                // document; no size limits are applied here.
                nAccess.getAttachment(dcaDocument);
            } else {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                            1642, 0, "Have already retrieved the attachments");
            }
        // in case of canceled, then re-throw, so we can stop the sync
        } catch (CanceledSyncException canceledSyncEx) {
            // A canceled sync is rethrown so the whole sync stops. Any other exception is only
            // logged, and the method returns normally.
            throw(canceledSyncEx);
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                        1651, 0, "serverName=" + serverName + ", databaseName=" + databaseName +
                                ", and dcaDocument=" + dcaDocument, ex);
        }

        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "getAttachment",
                    1655, 0, "Took " + (System.currentTimeMillis() - sTime) + " mSecs", "dcaDocument=" + dcaDocument);
    }

    public CAFSession getCafSession() {
        return cafSession;
    }

    public String getCanonicalName(String abbreviatedName) {
        // Null and empty names come back unchanged without creating a Notes Name.
        if (null == abbreviatedName ||
                abbreviatedName.isEmpty())
            return abbreviatedName;

        String canonicalName = null;
        try {
            Name name = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(abbreviatedName);
            canonicalName = name.getCanonical();

            // The Name is recycled here only when getCanonical succeeds; on a NotesException it is
            // not recycled.
            recycleDominoObject(name);
        } catch (NotesException notesEx) {
            // If the name cannot be parsed, the input is returned as given rather than failing.
            canonicalName = abbreviatedName;
        }

        return canonicalName;
    }

    public java.util.Date getCreated(lotus.domino.Document document) throws CAException
    {
        java.util.Date created = null;

        try {
            // Null or invalid documents are rejected with code 108/2 before any Notes call.
            if ((document == null) || (!document.isValid())) {
                String debugInfo = "Invalid DOC=" + document + crlf + this.toString();
                throw new CAException((short) 108, (short) 2, "", debugInfo);
            }

            DateTime mod = document.getCreated();
            if (mod != null) {
                created = safeToJavaDate(mod);

                recycleDominoObject(mod);
            }

            // A created date that is missing or cannot be converted is an error (108/11), so
            // callers never get null.
            if (null == created) {
                String debugInfo = "Invalid Modification Date of DOC=" + document + crlf + this.toString();
                throw new CAException((short) 108, (short) 11, "", debugInfo);
            }

            return created;
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 from the Domino status map turns into a CanceledSyncException. All
            // other codes become a CAException. The same rule is followed in every catch block
            // below.
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getCreated", 1753, 0, debugInfo, notesEx);

                throw new CAException((short) 108, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    public lotus.domino.Database getDatabase() {
        lotus.domino.Database database = null;
        // A database handle cached by key is used first; the key is cleared when it no longer
        // resolves.
        if (null != databaseKey)
            database = Dispatch.getDispatchThreadData().getDatabaseByKey(databaseKey);

        if (null == database) {
            databaseKey = null;
            // Configuration decides whether the database is opened with or without failover to
            // another server.
            if (Configuration.isMailServersAlgorithmRequiresLocal())
                database = Dispatch.getDispatchThreadData().getDatabaseNoFailover(serverName, databaseName, false, NativeAccess.useUserSession(this.getActingUserName()));
            else
                database = Dispatch.getDispatchThreadData().getDatabaseWithFailover(serverName, databaseName, false, NativeAccess.useUserSession(this.getActingUserName()));

            if (null == database) {
                String userName = this.getActingUserName();
                // When the open fails, the user's DB usable time is reset to 0.
                if (null != userName &&
                        !userName.isEmpty())
                    UserCacheManager.getInstance().setDBUsableTime(userName, 0L);
            } else {
                // The key is stored only after a successful open, so the next call can reuse the
                // handle.
                databaseKey = Dispatch.getDispatchThreadData().getDatabaseKey(database);
            }
        }

        return database;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public java.lang.String getDesignTemplateName()throws CAException {

        // A default template name set on BackEndManager takes priority over the database's own
        // design template.
        java.lang.String templateName = BackEndManager.getInstance().getDefaultTemplateName();
        if (null == templateName) {
            try {
                // If getDatabase returns null, this throws a NullPointerException rather than a
                // CAException.
                templateName = this.getDatabase().getDesignTemplateName();
            } catch (NotesException notesEx) {
                String debugInfo = "Notes Exception, TemplateName=" + templateName + crlf + this.toString();
                short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                if (36 == errcode) {
                    throw new CanceledSyncException(debugInfo, notesEx);
                } else {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getDesignTemplateName",
                                1842, 0, debugInfo, notesEx);

                    throw new CAException((short) 109, errcode, notesEx.text, debugInfo, notesEx);
                }
            }
        }
        return templateName;
    }

    public String getDocFormTypeName(lotus.domino.Document document) throws CAException
    {
        String docFormTypeName = null;
        docFormTypeName = this.getFieldAsString(document,  "Form");
        // Documents with no Form field fall back to $TITLE, and the result may still be null.
        if(docFormTypeName == null) {
            docFormTypeName = this.getFieldAsString(document,  "$TITLE");
        }

        return docFormTypeName;
    }

    public lotus.domino.Document getDocumentByGUID(String itemGUID)throws CAException {
        lotus.domino.Document document = null;

        // A null or empty GUID returns null without opening the database.
        if (null == itemGUID ||
                0 == itemGUID.length())
            return document;

        // The GUID is passed through getDominoFolderGUID before the UNID lookup.
        itemGUID = getDominoFolderGUID(itemGUID);
        try {
            // Error 4091 returns null only when Domino can still be reached; otherwise it is
            // reported as an error. Error 4434 always returns null.
            document = this.getDatabase().getDocumentByUNID(itemGUID);
        } catch (NotesException notesEx) {
            // the document could not be opened although the server is reachable
            if (notesEx.id == 4091 && this.canConnectToDomino())
                return null;

            // ignore notfound error (4434)
            if (notesEx.id==4434)
                return null;

            String debugInfo = "Notes Exception, DOC=" + document + ", GUID=" + itemGUID + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                // This path logs at FINEST, unlike the other getters, which log at SEVERE before
                // throwing.
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getDocumentByGUID", 1927,
                            0, debugInfo, notesEx);

                throw new CAException((short) 111, errcode, notesEx.text, debugInfo, notesEx);
            }
        }

        if (null != document) {
            Stats.inc("DCA.DOCUMENT_OPEN.Unid");

            // Opened documents are registered through addDominoObject.
            ContentStore.addDominoObject(document);
        }

        return document;
    }

    public lotus.domino.Document getDocumentByID(String itemNoteID) throws CAException {

        lotus.domino.Document document = null;

        try {
            // The open counter is bumped even when no document is found.
            document = this.getDatabase().getDocumentByID(itemNoteID);

            Stats.inc("DCA.DOCUMENT_OPEN.NoteId");

            if (document != null) {
                if (!document.isValid()) {
                    String debugInfo = "Invalid DOC=" + document + ", Note ID=" + itemNoteID + crlf + this.toString();
                    throw new CAException((short) 111, (short) 2, "", debugInfo);
                }
            }

        } catch (NotesException notesEx) {

            //ignore notfound error
            if (notesEx.id!=4091) {
                String debugInfo = "Notes Exception, DOC=" + document + ", Note ID=" + itemNoteID + crlf + this.toString();
                short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                if (36 == errcode) {
                    throw new CanceledSyncException(debugInfo, notesEx);
                } else {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getDocumentByID",
                                1982, 0, debugInfo, notesEx);

                    throw new CAException((short) 111, errcode, notesEx.text, debugInfo, notesEx);
                }
            }
        }
        // The document is passed to addDominoObject even when it is null.
        ContentStore.addDominoObject(document);
        return document;
    }

    public lotus.domino.Document getDocumentByKey(String searchKey, String viewName) throws CAException {

        lotus.domino.Document document = null;
        lotus.domino.View view = null;
        try {
            view = this.getDatabase().getView(viewName);
            if (view == null) {
                String debugInfo = "Invalid view=" + view + ", DOC=" + document + ", View=" + viewName + crlf + this.toString();
                throw new CAException((short) 112, (short) 2, "", debugInfo);
            }

            document = view.getDocumentByKey(searchKey);

            Stats.inc("DCA.DOCUMENT_OPEN.Key");

            // The view is recycled once the lookup is done. If getDocumentByKey throws, the view
            // is not recycled.
            recycleDominoObject(view);
            view = null;

            if (document != null) {
                if (!document.isValid()) {
                    String debugInfo = "Invalid DOC=" + document + ", View=" + viewName + crlf + this.toString();
                    throw new CAException((short) 112, (short) 2, "", debugInfo);
                }
            }

        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document + ", View=" + viewName + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getDocumentByKey", 2049, 0, debugInfo, notesEx);

                throw new CAException((short) 112, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
        ContentStore.addDominoObject(document);

        return document;
    }

    public lotus.domino.ViewEntryCollection getDocumentsInView(String viewname) throws CAException {

        lotus.domino.ViewEntryCollection collection = null;

        try {

            // A missing view returns a null collection, unlike getDocumentByKey, which throws.
            lotus.domino.View v = this.getDatabase().getView(viewname);
            if (v != null) {
                collection = v.getAllEntries();
            }

        } catch (NotesException notesEx) {

            String debugInfo = "Notes Exception, ViewName=" + viewname + ", DOC COLLECTION=" + collection + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getDocumentsInView",
                            2088, 0, debugInfo, notesEx);

                throw new CAException((short) 107, errcode, notesEx.text, debugInfo, notesEx);
            }
        }

        return collection;
    }

    public Value getField(lotus.domino.Document document, String fieldName)
            throws CAException {

        return getField(document, fieldName, false);
    }

    public Value getField(lotus.domino.Document document, String fieldName,
                          boolean isAnniversary) throws CAException {
        Value val = null;
        try {
            if (document == null) {
                String debugInfo = "Invalid DOC=" + document + ", field=" + fieldName + crlf + this.toString();
                throw new CAException((short) 114, (short) 2, "", debugInfo);
            }

            // The first item with this name is used. Whether a missing item gives null or an empty
            // Value depends on getValue.
            Item it = document.getFirstItem(fieldName);
            val = getValue(it, fieldName, isAnniversary);

            recycleDominoObject(it);

            return val;
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getField", 2160, 0, debugInfo, notesEx);

                throw new CAException((short) 114, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    public java.util.Date getFieldAsDate(lotus.domino.Document document, String fieldName)
            throws CAException {

        return getFieldAsDate(document, fieldName, false);
    }

    public java.util.Date getFieldAsDate(lotus.domino.Document document, String fieldName,
                                         boolean isAnniversary) throws CAException {

        java.util.Date value = null;
        try {

            if (document == null) {
                String debugInfo = "Invalid DOC=" + document + ", field=" + fieldName + ", Date=" + value + crlf + this.toString();
                throw new CAException((short) 115, (short) 2, "", debugInfo);
            }

            Item item = document.getFirstItem(fieldName);
            if (item != null) {
                // Only DATETIMES items are read, and only the first value; any other type gives
                // null.
                if (item.getType() == Item.DATETIMES) {
                    List<Base> allValues = item.getValues();
                    DateTime dateTime = (DateTime) allValues.get(0);
                    if (dateTime != null) {
                        if (!isAnniversary) {
                            value = safeToJavaDate(dateTime);
                        } else {
                            // Anniversary fields are converted by safeToJavaDateAnniversaryStart
                            // instead of safeToJavaDate.
                            value = safeToJavaDateAnniversaryStart(dateTime);
                        }
                    }
                    // Every value returned by getValues is recycled, not just the one that was
                    // read.
                    recycleDominoObjects(allValues);
                }

                recycleDominoObject(item);
            }
            return value;

        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + ", Date=" + value + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getFieldAsDate",
                            2254, 0, debugInfo, notesEx);

                throw new CAException((short) 115, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    public int getFieldAsInteger(lotus.domino.Document document, String fieldName)
            throws CAException {
        int value = 0;
        try {
            if (document == null) {
                String debugInfo = "Invalid DOC=" + document + ", field=" + fieldName + ", int=" + value + crlf + this.toString();
                throw new CAException((short) 116, (short) 2, "", debugInfo);
            }

            // A missing field gives 0 rather than an error, so 0 cannot be told apart from an
            // absent field.
            if (document.hasItem(fieldName))
                value = document.getItemValueInteger(fieldName);

            return value;
        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + ", int=" + value + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getFieldAsInteger",
                            2309, 0, debugInfo, notesEx);

                throw new CAException((short) 116, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

//**********************************************************************
// PUBLIC API
//**********************************************************************
	public String getFieldAsString(lotus.domino.Document document, String fieldName)
	throws CAException
	{

		final String	zMethod		= "getFieldAsString";

		// Stays null when the item is absent, so callers must tell "no field" (null) apart from an
		// empty value.
		String	value = null;

		try
		{

			if ((document == null))
			{

				String debugInfo =	"Invalid DOC=" + document +
									", field=" + fieldName + crlf + this;

				throw new CAException(	(short) 117, (short) 2,
										"", debugInfo );
			}

			if (document.hasItem(fieldName))
			{
				value = document.getItemValueString(fieldName);
			}

		}
		catch (NotesException notesEx)
		{
			String debugInfo =	"Notes Exception, DOC=" + document +
								", field=" + fieldName + crlf + this;

			// Status 36 means the sync was canceled. It is rethrown unlogged as
			// CanceledSyncException so that callers stop instead of treating it as a field error.
			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2360, 0, debugInfo, notesEx );
				}

				throw new CAException(	(short) 117,
					errcode,
					notesEx.text,
					debugInfo,
					notesEx );
			}
		}

		return value;
	}

	/**
	 * puts the list of items back into a ;-delimited string.
	 */
	public String getFieldAsTextListString(lotus.domino.Document	document, String fieldName)
	throws CAException
	{
		final String	zMethod		= "getFieldAsTextListString";

		// An absent field yields "", not null. A list such as ["a","b","c"] becomes "a;b;c". Items
		// that themselves contain ';' cannot be split apart again.
		StringBuilder	value = new StringBuilder();

		try
		{
			if ((document == null))
			{

				String debugInfo =	"Invalid DOC=" + document +
									", field=" + fieldName + crlf + this;

				throw (new CAException(	(short) 117,
					(short) 2, "",
					debugInfo));
			}

			if (document.hasItem(fieldName))
			{
				boolean itemsInTheValue = false;

				List<String> items = document.getItemValue(fieldName);

				for (String item : items)
				{
					// A separator goes in only before the second and later items, so there is
					// never a leading or trailing ';'.
					if(itemsInTheValue)
					{
						value.append(';');
					}

					value.append(item);

					itemsInTheValue = true;
				}

			}
		}
		catch (NotesException notesEx)
		{

			String debugInfo =	"Notes Exception, DOC=" + document +
								", field=" + fieldName + crlf + this;

				short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
				if( 36 == errcode )
				{
					throw new CanceledSyncException( debugInfo, notesEx );
				}
				else
				{
					if ( XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2423, 0, debugInfo, notesEx );
					}

					throw new CAException(	(short) 117,
						errcode,
						notesEx.text,
						debugInfo,
						notesEx);
				}
		}

		return value.toString();
	}

	/**
	 * Return the first Document in the specified DocumentCollection. Note that this
	 * is a "smart" method in that it automatically skips over documents that have a
	 * $Conflict field, unless the "returnConflicts" parameter is set.
	 */
	public lotus.domino.Document getFirstDocument(DocumentCollection collection)
	throws CAException
	{
		return getFirstDocument( collection, false );
	}

	public lotus.domino.Document getFirstDocument(DocumentCollection collection, boolean returnInvalidDocs)
	throws CAException
	{
			return getFirstDocument( collection, returnInvalidDocs, false );
	}

	/**
	 * Walks forward from the first document until one is acceptable, and returns null when the
	 * collection runs out. An invalid document is either returned as it is or raises error 2,
	 * depending on returnInvalidDocs.
	 */
	public lotus.domino.Document getFirstDocument(	DocumentCollection collection,
										boolean returnInvalidDocs,
										boolean	returnConflicts )
    throws CAException
	{
			final String	zMethod	=	"getFirstDocument";

			lotus.domino.Document doc = null;

    		try
    		{
    			if(collection == null)
    			{

					String debugInfo =	"Invalid Collection=" + collection + ", DOC=" + doc
										+ crlf + this;

					throw (new CAException( (short) 118,
											(short) 2,
											"",
											debugInfo ));

    			}

    			doc = collection.getFirstDocument();
    			while (doc != null)
				{
					if (doc.isValid() == false)
					{
						if( returnInvalidDocs )
						{
							return doc;
						}
						else
						{
							String debugInfo =	"Invalid DOC=" + doc + crlf + this;

							throw (new CAException( (short) 118,
													(short) 2,
													"",
													debugInfo ));
						}
					}

					if( returnConflicts || (hasField(doc, "$Conflict") == false) )
						break;

					// Moves the collection's own cursor with the same flags, so the next loop pass
					// checks the document getNextDocument already accepted. That document may be
					// null, which ends the loop.
					doc = getNextDocument(collection, returnInvalidDocs, returnConflicts);
				}
			}
			catch (NotesException e)
			{
				String debugInfo =	"Notes Exception, Collection=" + collection + ", DOC=" + doc
									+ crlf + this;

				short errcode = Status.getErrorCodeBasedOffDominoStatus( e.id );

				if( 36 == errcode )
				{
					throw new CanceledSyncException( debugInfo, e );
				}
				else
				{
					if ( XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2502, 0, debugInfo, e );
					}

					throw (new CAException( (short) 118,
											errcode,
											e.text,
											debugInfo,
											e ));
				}
			}

			// Runs even when doc is null, because an empty collection or all-conflict collection
			// reaches here with no document.
			addDominoObject( doc );

			return doc;
    }

	/**
	 * Unlike the DocumentCollection version, an invalid document always raises error 23 here, and
	 * conflict documents are always skipped.
	 */
	public lotus.domino.Document getFirstDocument(ViewEntryCollection collection)
	throws CAException
	{
			final String	zMethod	=	"getFirstDocument";

			lotus.domino.Document doc = null;

    		try
    		{
    			if(collection == null)
    			{
					String debugInfo =	"Invalid Collection=" + collection + ", DOC=" + doc
										+ crlf + this;


					throw (new CAException( (short) 118,
											(short) 2,
											"",
											debugInfo ));

    			}

    			ViewEntry ve = collection.getFirstEntry();

				if(ve != null)
					doc = ve.getDocument();

				if(doc != null)
				{
					if (doc.isValid() == false)
					{
						String debugInfo =	"Invalid DOC=" + doc + crlf + this;

						throw (new CAException( (short) 118,
											(short) 23,
											"",
											debugInfo ));
					}

					// getNextDocument keeps skipping any further conflict documents, so a run of
					// several conflicts in a row at the start is handled.
					if(hasField(doc, "$Conflict"))
					{
						// this is an RR-conflict document, skip it.
						doc = getNextDocument(collection);
					}
				}
			}
			catch (NotesException e)
			{

				String debugInfo =	"Notes Exception, Collection=" + collection + ", DOC=" + doc
									+ crlf + this;


				short errcode = Status.getErrorCodeBasedOffDominoStatus( e.id );
				if( 36 == errcode )
				{
					throw new CanceledSyncException( debugInfo, e );
				}
				else
				{
					if ( XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2566, 0, debugInfo, e );
					}

					throw (new CAException( (short) 118,
											errcode,
											e.text,
											debugInfo,
											e ));
				}
			}

			addDominoObject(doc);

    		return doc;
	}

	public String getGUID(lotus.domino.Document	doc) throws CAException
	{
		final String	zMethod		= "getGUID";

		String	guid = null;

		try
		{
			// An invalid document is rejected before getUniversalID is called on it.
			if (doc == null || doc.isValid() == false)
			{
				String debugInfo =	"Invalid DOC=" + doc + crlf + this;

				throw (new CAException( (short) 119,
										(short) 23,
										"",
										debugInfo ));
			}

			guid = doc.getUniversalID();
		}
		catch (NotesException notesEx)
		{
			String debugInfo =	"Notes Exception, DOC=" + doc +	crlf + this;

			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2610, 0, debugInfo, notesEx );
				}

				throw (new CAException(	(short) 119,
					errcode,
					notesEx.text,
					debugInfo,
					notesEx));
			}
		}
		return guid;
	}

	/**
	 * Convert the string noteIDs to integers used internally to track NoteIDs
	 */
	static public int getIntNoteId( lotus.domino.Document doc )
	throws CAException
	{
		final String   zMethod = "getIntNoteId";

		int noteId = 0;

		final String strNoteId = getStringNoteId( doc );

		if( (null == strNoteId) || strNoteId.isEmpty() )
		{
			noteId = 0;
		}
		else
		{
			String hexNoteIDToUse = strNoteId;

			try
			{
				// The note ID string is hexadecimal.
				noteId = Integer.valueOf( hexNoteIDToUse, 16 );
            }
            catch( NumberFormatException numberFormatEx )
            {
    			if ( XLog.isLoggable( XLog.SEVERE ))
    			{
                    XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2628, 0, "Exception on converted noteId of " + hexNoteIDToUse, numberFormatEx );
                }
            }
		}

		return noteId;
	}

	static public String getStringNoteId(lotus.domino.Document doc)
	throws CAException
	{
		final String	zMethod		= "getStringNoteId";

		// Starts as "" so a null document returns an empty string rather than null.
		String	strNoteId = "";

		try
		{
			if (doc != null)
			{
				strNoteId = doc.getNoteID();
			}
		}
		catch (NotesException notesEx)
		{
			String debugInfo =	"Notes Exception(" + notesEx.id + ")=" + notesEx.text +
								"  DOC=" + doc;
									
			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2662, 0, debugInfo, notesEx );
				}

				CAException	caEx = new CAException( (short) 120,
													errcode,
													notesEx.text,
													debugInfo,
													notesEx );

				// Gives the wrapped exception the Notes stack, so logs point at the failing Domino
				// call rather than this throw site.
				caEx.setStackTrace(notesEx.getStackTrace());

				throw caEx;
			}
		}

		return strNoteId;
	}

	/**
	 * Never returns null. Without a document, or when the document's date cannot be read, it uses
	 * the database's modification date. Failing that, it uses the current time.
	 */
	public Date getLastModified(lotus.domino.Document doc) throws CAException
	{
		final String	zMethod			= "getLastModified";

		Date	modified = null;

		DateTime	mod = null;

		try
		{
			if (doc != null)
			{
				try
				{
					mod = doc.getLastModified();
				}
				catch (NotesException e)
				{					
					// fall back on the database's modification date.
					mod = getDatabase().getLastModified();
				}
			}
			else
			{
				mod = getDatabase().getLastModified();
			}

			if (mod != null)
			{
				modified = mod.toJavaDate();
				// The Java Date has been copied out by this point, so the Domino DateTime can be
				// recycled.
				recycleDominoObject( mod );
			}
		}
		catch (NotesException notesEx)
		{
			String debugInfo =	"Notes Exception, DOC=" + doc +	crlf + this;

			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2722, 0, debugInfo, notesEx );
				}

				throw (new CAException( (short) 120,
					errcode,
					notesEx.text,
					debugInfo,
					notesEx));
			}
		}
		finally
		{
			// Runs in finally. Because of that, the fallback value is also set on paths that end
			// by throwing.
			if(	modified == null)
			{
				// Make sure this returns NOT NULL
				modified = new Date();
			}
		}

		return modified;
	}

	public lotus.domino.Document getNextDocument(DocumentCollection collection)
	throws CAException
	{

		return this.getNextDocument( collection, false );
	}

	public lotus.domino.Document getNextDocument(DocumentCollection collection, boolean returnInvalidDocs)
	throws CAException
	{

		return this.getNextDocument( collection, returnInvalidDocs, false );
	}

	/**
	 * Same rules as getFirstDocument. Conflict documents are skipped unless returnConflicts is
	 * set, and the result is null at the end of the collection.
	 */
	public lotus.domino.Document getNextDocument(	DocumentCollection collection,
										boolean returnInvalidDocs,
										boolean	returnConflicts)
    throws CAException
    {
		final String	zMethod = "getNextDocument";

		lotus.domino.Document doc = null;

		try
		{
			{
				if(collection == null)
				{
					String debugInfo =	"Invalid Collection, DOC=" + doc + crlf + this;

					throw (new CAException( (short) 123,
											(short) 2,
											"",
											debugInfo ));
				}

				do
				{
					doc = collection.getNextDocument();
					if (doc != null)
					{
						if(doc.isValid() == false)
						{
							if( returnInvalidDocs )
							{
								return doc;
					    	}
							else
							{
								String debugInfo =	"Invalid DOC=" + doc + crlf + this;

								throw (new CAException( (short) 123,
														(short) 23,
														"",
														debugInfo ));
							}
						}
					}
				} while ((doc != null) &&
					(	returnConflicts == false)
						&& hasField(doc, "$Conflict"));
			}
		}
		catch(NotesException notesEx)
		{
			String debugInfo =	"Notes Exception, DOC=" + doc + crlf + this;

			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2814, 0, debugInfo, notesEx );
				}

				throw (new CAException( (short) 123,
										errcode,
										notesEx.text,
										debugInfo,
										notesEx ));
			}
		}

		addDominoObject( doc );

		return doc;
    }

	public lotus.domino.Document getNextDocument(ViewEntryCollection collection)
	throws CAException
	{
		final String	zMethod = "getNextDocument";

		lotus.domino.Document doc = null;

		try
		{
			if(collection == null)
			{
				String debugInfo =	"Invalid Collection, DOC=" + doc + crlf + this;

				throw (new CAException( (short) 123,
										(short) 2,
										"",
										debugInfo ));
			}

			do
			{
				ViewEntry ve = collection.getNextEntry();
				if (ve != null)
				{
					doc = ve.getDocument();
				}
				else
				{
					// Resets doc so that the loop ends once there are no entries left. Without
					// this, the previous conflict document would loop forever.
					doc = null;
				}

				if (doc != null)
				{
					if(doc.isValid() == false)
				    {
						String debugInfo =	"Invalid DOC=" + doc + crlf + this;

						throw (new CAException( (short) 123,
												(short) 23,
												"",
												debugInfo ));
					}
				}
			} while (	(doc != null) && hasField(doc, "$Conflict") );
		}
		catch(NotesException notesEx)
		{
			String debugInfo =	"Notes Exception, DOC=" + doc + crlf + this;

			short errcode = Status.getErrorCodeBasedOffDominoStatus( notesEx.id );
			if( 36 == errcode )
			{
				throw new CanceledSyncException( debugInfo, notesEx );
			}
			else
			{
				if ( XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", zMethod, 2887, 0, debugInfo, notesEx );
				}

				throw (new CAException( (short) 123,
										errcode,
										notesEx.text,
										debugInfo,
										notesEx ));
			}
		}

		addDominoObject(doc);

		return doc;

	}

	public lotus.domino.Document getProfileDoc(	String	profileName,
									String	profileUser,
									boolean	create )
	throws CAException
	{
		lotus.domino.Document doc = null;

		// need to be sure that server name, etc are not null
		if((null == serverName) || (null == databaseName) || (null == profileName))
		{
			String debugInfo =	"Invalid parameters "
				+ ", Profile Name=" + profileName
				+ ", Profile User=" + profileUser
				+ crlf + this;

			throw (new CAException(	(short) 112,
									(short) 2, "", debugInfo));
		}

		doc = Dispatch.getNativeAccess().getProfileDoc(	serverName,
														getDatabase(),
														profileName,
				                                        profileUser,
														create );
		addDominoObject(doc);

		return doc;
	}

	/**
	 * Never throws. A Notes failure returns null or whatever text was read before the failure. A
	 * null doc reaches getFirstItem and raises NullPointerException, which is not caught.
	 */
	public String getPlainTextBody(lotus.domino.Document doc, String bodyItemName)
	{
		String	plainTextBody = null;

		try
		{
			Item item = doc.getFirstItem(bodyItemName);

			if(null != item)
			{
				try
				{
					// Hopefully the RT field...
					//
					plainTextBody = ((RichTextItem)item).getUnformattedText();
				}
				catch(ClassCastException cce)
				{
					// OK, plain text field...
					//
					if (doc.hasItem(bodyItemName))
					{
						plainTextBody = doc.getItemValueString(bodyItemName);
					}
				}

				// On the rich-text path the item is recycled. If that path throws a
				// NotesException, recycling is skipped.
				recycleDominoObject(item);
			}
		}
		catch(NotesException e)
		{
			// The body is optional; go on without it.
		}

		if(	(null != plainTextBody) &&
            (plainTextBody.length() > Configuration.NTS_BODY_THRESHOLD.getLong()))
		{
			if(XLog.isLoggable(XLog.FINE))
			{
				final String zMethod = "getPlainTextBody";
				
				XLog.zIMPLfine(
					"com.pelrara.sync.dca.access",
					"ContentStore",
					zMethod,
					2967,
					0,
					"Truncating body from "
					+ plainTextBody.length()
					+ " bytes, down to NTS_BODY_THRESHOLD ("
					+ Configuration.NTS_BODY_THRESHOLD.getLong()
					+ ") bytes.");
			}

			// Cuts the text to NTS_BODY_THRESHOLD characters. The length is counted in chars, not
			// encoded bytes, despite the log wording. For example, with a threshold of 1000, a
			// 1500-char body keeps its first 1000 chars.
			plainTextBody = plainTextBody.substring(0, Configuration.NTS_BODY_THRESHOLD.getInt());
		}

		return plainTextBody;
	}

	/**
	 * Defaults the retrieval mode to AS_PLAIN_TEXT. infoType is passed through unchanged.
	 */
	public	String	getRichTextFieldAsString(lotus.domino.Document doc, String rtFieldName, int infoType)
	throws CAException
	{
		return getRichTextFieldAsString( doc,
                                         rtFieldName,
                                         RichTextRetrieve.AS_PLAIN_TEXT,
                                         infoType );
	}

    /**
     * Reads a rich text field as a string. Where the device and field call for it,
     * the body is converted by the native layer to HTML or plain text; otherwise the
     * unformatted text of the item is returned. Returns null if the document has no
     * such field.
     */
    public String getRichTextFieldAsString(lotus.domino.Document doc,
                                            String rtFieldName,
                                            RichTextRetrieve retrieveAs,
                                            int infoType) throws CAException {

        String rtString = null;
        try {
            if (doc == null) {
                String debugInfo = "Invalid DOC=" + doc + ", field=" +
                    rtFieldName + crlf + this.toString();
                throw new CAException((short) 152,
                                (short) 2,
                                "", debugInfo);
            }

            if (doc != null && doc.hasItem(rtFieldName)) {
                // HTML is requested from the native layer only for the four body-like fields, and
                // only when the device supports HTML mail or is a WP device.
                boolean getItemAsHtml = retrieveAs ==
                    RichTextRetrieve.AS_HTML &&
                    ("Header".equalsIgnoreCase(rtFieldName) ||
                     "Footer".equalsIgnoreCase(rtFieldName) ||
                     "Body".equalsIgnoreCase(rtFieldName) ||
                     "$BODY".equalsIgnoreCase(rtFieldName)) &&
                    (getCafSession().supportsHtmlEmail() ||
                     getCafSession().getTssDeviceType().isWPDevice());

                // The native conversion runs only for documents whose note ID is not "0". Because
                // && binds tighter than ||, this test means: HTML is wanted, or the field is MIME
                // and the Outlook exclusion allows it. Outlook devices never take this path for
                // Body or $BODY unless getItemAsHtml is true.
                if (!"0".equals(doc.getNoteID()) &&
                   (getItemAsHtml || isFieldMime(doc, rtFieldName) &&
                    (!getCafSession().getTssDeviceType().isOutlookDevice() ||
                    !"Body".equalsIgnoreCase(rtFieldName) &&
                    !"$BODY".equalsIgnoreCase(rtFieldName)))) {
                    boolean fullRetrieve = false;

                    DCADocument dcaDocument = new DCADocument(serverName,
                                databaseName,
                                getIntNoteId(doc),
                                getItemAsHtml,
                                 !getItemAsHtml,
                                 false,
                                cafSession,
                                infoType);
                    dcaDocument.setItemName(rtFieldName);
                    dcaDocument.setWantsAttachments(false);
                    dcaDocument.setDocSize(getDocumentSize(doc));

                    int notesErrorCode = Dispatch.getNativeAccess().convertBodyToHtml(dcaDocument);

                    // These status codes are not treated as conversion failures.
                    if (0 != notesErrorCode &&
                        546    != notesErrorCode &&
                        15097  != notesErrorCode &&
                        14409  != notesErrorCode &&
                        14938  != notesErrorCode &&
                        47706  != notesErrorCode) {
                        CAException caEx = new CAException((short) 712,
                                        (short) 0,
                                        null,
                                        "convertBodyToHtml Status=" + Integer.toHexString(notesErrorCode) +
                                        " Document=" + doc + " itemName=" + rtFieldName);
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                                            "getRichTextFieldAsString",
                                            3054,
                                            0,
                                            caEx);
                        }

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                             "getRichTextFieldAsString",
                                             3055,
                                             0,
                                             "Document=" + DominoConfig.dumpDocumentToString(doc));
                        }
                    } else if (("Body".equalsIgnoreCase(rtFieldName) ||
                                "$BODY".equalsIgnoreCase(rtFieldName)) &&
                               (retrieveAs == RichTextRetrieve.AS_PLAIN_TEXT ||
                                retrieveAs == RichTextRetrieve.AS_FORMATTED_PLAIN_TEXT) &&
                               dcaDocument.hasField(DCADocument.BODY_PLAIN)) {
                        Value itemValue = dcaDocument.getFieldValue(DCADocument.BODY_PLAIN);
                        // A field that exists but has no converted value yields "" rather than
                        // null, so the fallback read below is skipped.
                        rtString = null != itemValue ? itemValue.toString() : "";
                    } else {
                        Value itemValue = dcaDocument.getFieldValue(rtFieldName);
                        rtString = null != itemValue ? itemValue.toString() : "";
                    }
                } else {
                     // This branch handles Outlook Body and $BODY. HTML is fetched only when
                     // formatted plain text is wanted and calendar conversion is enabled. That
                     // HTML is then reduced to text at the configured width.
                     if (("Body".equalsIgnoreCase(rtFieldName) ||
                           "$BODY".equalsIgnoreCase(rtFieldName)) &&
                           getCafSession().getTssDeviceType().isOutlookDevice()) {
                           try {
                               boolean fullRetrieve = false;
                               boolean getHtml = retrieveAs ==
                                 RichTextRetrieve.AS_FORMATTED_PLAIN_TEXT &&
                                 Configuration.NTS_CALENDAR_CONVERSION_ENABLE.getBoolean();

                               DCADocument dcaDocument = new DCADocument(serverName,
                                    databaseName,
                                    getIntNoteId(doc),
                                    getHtml,
                                    !getHtml,
                                    false,
                                    cafSession,
                                    infoType);
                               dcaDocument.setItemName(rtFieldName);
                               dcaDocument.setWantsAttachments(false);
                               dcaDocument.setDocSize(getDocumentSize(doc));

                               int notesErrorCode = Dispatch.getNativeAccess().convertBodyToHtml(dcaDocument);
                               // This uses the same accepted status codes as the HTML path. On
                               // failure rtString stays null and the direct item read below is
                               // used.
                               if (0 != notesErrorCode &&
                                  546 != notesErrorCode &&
                                   15097 != notesErrorCode &&
                                   14409 != notesErrorCode &&
                                   14938 != notesErrorCode &&
                                   47706 != notesErrorCode) {
                                   CAException caEx = new CAException((short) 712,
                                           (short) 0,
                                           null,
                                           "convertBodyToPlainText Status=" + Integer.toHexString(notesErrorCode) +
                                           " Document=" + doc + " itemName=" + rtFieldName);
                                   if (XLog.isLoggable(XLog.SEVERE)) {
                                       XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                                                       "getRichTextFieldAsString",
                                                       3103,
                                                       0,
                                                       caEx);
                                   }

                                   if (XLog.isLoggable(XLog.FINEST)) {
                                       XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                                        "getRichTextFieldAsString",
                                                        3104,
                                                        0,
                                                        "Document=" + DominoConfig.dumpDocumentToString(doc));
                                   }
                               } else {
                                   Value itemValue = dcaDocument.getFieldValue(rtFieldName);
                                   if (null != itemValue) {
                                       rtString = itemValue.toString();
                                       if (getHtml) {
                                            rtString = JSoupUtil.convertHtml2FormattedText(rtString,
                                              Configuration.NTS_CALENDAR_CONVERSION_WIDTH.getInt());
                                       }
                                   }
                        }
                     } catch (Exception ex) {
                         if (XLog.isLoggable(XLog.FINEST)) {
                             XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                              "getRichTextFieldAsString",
                                              3128,
                                              0,
                                              "Exception trying to convert from rich text to plain: " + ex);
                         }
                    }
                 }

                    // This is reached when no conversion path produced a value. For a rich text
                    // item its unformatted text is used. For a missing item the result is "".
                    if (rtString == null) {
                        // If still nothing, just grab the item
                        Item item = doc.getFirstItem(rtFieldName);
                        RichTextItem rtItem;

                        try {
                            rtItem = (RichTextItem) item;
                            if (rtItem != null) {
                                rtString = rtItem.getUnformattedText();
                                recycleDominoObject(rtItem);
                            } else {
                                rtString = "";
                            }
                        } catch (ClassCastException e) {
                            rtString = doc.getItemValueString(rtFieldName);
                        }

                        // The item is recycled in every case. In the rich text case the same
                        // object has already been recycled through rtItem.
                        recycleDominoObject(item);
                    }
                }
            }
            return rtString;
        }
        catch (NotesException notesEx) {
            String debugInfo = "Notes Exception" + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 means the sync was canceled, so it is rethrown as a
            // CanceledSyncException rather than wrapped in a CAException.
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            else {
                if (XLog.isLoggable(XLog.SEVERE)) {
                   XLog.zIMPLerror ("com.pelrara.sync.dca.access", "ContentStore",
                   "getRichTextFieldAsString",
                   3183, 0, debugInfo, notesEx);
                }

                throw new CAException((short) 152,
                                      errcode,
                                      notesEx.text, debugInfo, notesEx);
            }
        }
    }

    /**
     * Reads a calendar rich text field via getRichTextFieldAsString. Plain text read
     * from a field that is not rich text is converted from HTML to text, and HTML
     * results are passed through JSoupUtil.checkAndAddHTMLToBody.
     *
     * @param doc
     * @param rtFieldName
     * @param retrieveAs
     * @param infoType
     * @return
     * @throws CAException
     */
    public String getRichTextCalendarFieldAsString(lotus.domino.Document doc, String rtFieldName,
        RichTextRetrieve retrieveAs, int infoType) throws CAException {

        // Post-processing applies only to non-empty results. Null and "" are returned unchanged.
        String rtString = getRichTextFieldAsString(doc, rtFieldName, retrieveAs, infoType);

        // Do the html2text conversion if we should.
        if ((rtString != null) &&
            !rtString.isEmpty() &&
            RichTextRetrieve.AS_PLAIN_TEXT.equals(retrieveAs) &&
            !isFieldRichText(doc, rtFieldName)) {
            rtString = JSoupUtil.convertHtml2Text(rtString, JSoupUtil.WhitelistType.CALENDAR);
        }
        else if ((rtString != null) &&
            !rtString.isEmpty() &&
            RichTextRetrieve.AS_HTML.equals(retrieveAs)) {
            rtString = JSoupUtil.checkAndAddHTMLToBody(rtString);
        }

        return rtString;
    } // getRichTextCalendarFieldAsString

    public String getServerName() {
        return this.serverName;
    }

    public URI getURI() {
        return this.uri;
    }

    public Value getValue(Item item, String itemName) {
        return getValue(item, itemName, false);
    }

    /**
     * Converts a Domino item into a Value tagged with the upper-cased field name. It returns null
     * for a null item, for type 14, and for unhandled types. It also returns null when a
     * NotesException or CAException is raised, because these are logged and swallowed here.
     * isAnniversary changes only how date-time values are converted.
     */
    public Value getValue(Item item, String itemName, boolean isAnniversary) {
        Value value = null;

        try {
            if (null != item && 14 != item.getType()) {
                // An explicit itemName takes precedence over the item's own name. It is also the
                // name checked for $TUA and Subject below.
                String fieldName = (null == itemName) ? item.getName() : itemName;
                boolean isDebugCommentField = Configuration.NTS_BVT.getBoolean() &&
                    "Comment".equalsIgnoreCase(fieldName);
                List allValues = item.getValues();

                if (null == allValues) {
                    if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                       "getValue",
                                       3289,
                                       0,
                                       "DEBUG_COMMENT_FIELD: allValues is null");
                    }

                    // No values: create an empty value of the item's type
                    switch (item.getType()) {
                    case 1280:
                        if (item.isNames() || item.isReaders() || item.isAuthors()) {
                            value = new Value(8);
                        } else {
                            value = new Value(7);
                        }

                        break;

                    case 1024:
                        value = new Value(4);
                        break;

                    case 768:
                        value = new Value(5);
                        break;

                    case 1:
                        value = new Value(6);
                        break;

                    case 1074:
                    case 1075:
                    case 1076:
                        value = new Value(8);
                        break;

                    default:
                        value = new Value(7);
                        break;
                    }
                }
                else {
                  int type1 = item.getType();

                  if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                      XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                     "getValue",
                                     3339,
                                     0,
                                     "DEBUG_COMMENT_FIELD: allValues is not null and type=" + type1);
                  }

                  // A TEXT or RFC822TEXT item whose first value is a DateTime is handled as
                  // DATETIMES. The list must be non-empty before get(0) is called.
                  if ((type1 == 1280 ||
                       type1 == 1282) &&
                      !allValues.isEmpty() &&
                      allValues.get(0) instanceof DateTime) {
                      type1 = 1024;

                      if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                          XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                         "getValue",
                                         3347,
                                         0,
                                         "DEBUG_COMMENT_FIELD: type converted to DATETIMES");
                      }
                  }

                  switch (type1) {
                  case 1280:

                      // Names, readers and authors items have no break here. They fall through
                      // into the name cases and are converted by convertName.
                      if (!item.isNames() && !item.isReaders() && !item.isAuthors()) {
                          // Normal text field, new STRING is with a list full of String elements

                          value = new Value(7, allValues);

                          if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                              XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                             "getValue",
                                             3361,
                                             0,
                                             "DEBUG_COMMENT_FIELD: type is TEXT; create a text value with a list full of String elements."+
                                             "  value=" + value);
                          }

                          break;
                      }

                   case 1074:
                   case 1075:
                   case 1076:
                        value = new Value(8, allValues);

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3378,
                                           0,
                                           "DEBUG_COMMENT_FIELD: value before convertName=" + value);
                        }

                        value = convertName(value, 1);

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3383,
                                           0,
                                           "DEBUG_COMMENT_FIELD: value after convertName=" + value);
                        }

                        break;

                    case 1:
                        RichTextItem rtItem = (RichTextItem) item;
                        String textValue = rtItem.getUnformattedText();

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3476,
                                           0,
                                           "DEBUG_COMMENT_FIELD: type is RICHTEXT and textValue=" + textValue);
                        }

                        value = new Value(textValue, 6);

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3481,
                                           0,
                                           "DEBUG_COMMENT_FIELD: type is RICHTEXT and value=" + value);
                        }

                        break;

                    case 4:
                        // $TUA keeps only its first value, as a raw value
                        if ("$TUA".equalsIgnoreCase(itemName)) {
                            if (allValues != null && !allValues.isEmpty()) {
                                value = new Value(7, new RawValue((String) allValues.get(0)), 7);
                            }

                            break;
                        }

                        value = new Value(7, allValues);
                        break;

                    case 1024:

                        List timeValues = new ArrayList();
                        Iterator iterator = allValues.iterator();

                        while (iterator.hasNext()) {
                            DateTime dateTime = null;
                            Object anElement = iterator.next();

                            // Elements that are not DateTime are skipped without error.
                            try {
                                dateTime = (DateTime) anElement;
                            } catch (ClassCastException ex) {
                                dateTime = null;
                            }

                            if (dateTime != null) {
                                Date tmpDate;

                                // Birthday and Anniversary fields are read as mid-day dates.
                                if ("Birthday".equals(fieldName) || "Anniversary".equals(fieldName)) {
                                    tmpDate = safeToJavaDateMidDay(dateTime);
                                } else {
                                    if (isAnniversary) {
                                        tmpDate = safeToJavaDateAnniversaryStart(dateTime);
                                    } else {
                                        tmpDate = safeToJavaDate(dateTime);
                                    }

                                    // A failed conversion sets value to a text "1". Because value
                                    // is then non-null, the date list below is discarded for the
                                    // whole item, even though later elements are still processed.
                                    if (null == tmpDate) {
                                        value = new Value("1", 7);
                                    }
                                }

                                if (null != tmpDate) {
                                    timeValues.add(tmpDate);
                                }
                            }

                            // Each DateTime is recycled after conversion, including those whose
                            // conversion failed.
                            recycleDominoObject(dateTime);
                        }

                        if (null == value) {
                            value = new Value(4, timeValues);
                        }

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3457,
                                           0,
                                           "DEBUG_COMMENT_FIELD: type is DATETIMES and value=" + value);
                        }

                        break;

                    case 768:

                        value = new Value(5, allValues);

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3467,
                                           0,
                                           "DEBUG_COMMENT_FIELD: type is NUMBERS and value=" + value);
                        }

                        break;

                    case 1282: {
                      StringBuilder sbDebugData = new StringBuilder(0xC8); // 200

                      try {
                          sbDebugData.append("Reading a RFC822TEXT Item(");

                          // The Subject text is masked in the debug log when privacy setting -242
                          // is marked private.
                          if ("Subject".equalsIgnoreCase(itemName) &&
                              null != XLogManager.getInstance().getPrivacyInfo() && XLogManager.getInstance().getPrivacyInfo().isPrivate(-242)) {
                              sbDebugData.append(itemName).append(")=").append("@@@ Sensitive Data Removed @@@");
                          } else {
                              sbDebugData.append(itemName).append(")=").append(item.getText());
                          }

                          // A date-time value read from this item ends the case here, because this
                          // break leaves the switch. Otherwise execution falls to the plain text
                          // value below.
                          DateTime dt = item.getDateTimeValue();
                          if (dt != null) {
                              List values = new ArrayList();
                              values.add(dt.toJavaDate());

                              value = new Value(3, values);
                              recycleDominoObject(dt);
                              break;
                          }
                      }
                      catch (NotesException notesEx) {
                          // Status 4045 and 4468 are expected for this read and are logged only at
                          // FINEST. Other codes are logged as errors, except cancellation (error
                          // code 36), which is rethrown.
                          if ((4045 != notesEx.id) && (4468 != notesEx.id)) {
                              short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                              if (36 == errcode) {
                                  throw new CanceledSyncException("DebugData:" + sbDebugData.toString(), notesEx);
                              }

                              if (XLog.isLoggable(XLog.SEVERE)) {
                                  XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                                                  "getValue",
                                                  3523,
                                                  0,
                                                  "Exception " + notesEx.toString() + " DebugData:" + sbDebugData.toString(),
                                                  notesEx);
                              }
                          } else if (XLog.isLoggable(XLog.FINEST)) {
                              XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                               "getValue",
                                               3528,
                                               0,
                                               "Exception " + notesEx.toString() + " DebugData:" + sbDebugData.toString(),
                                               notesEx);
                          }
                      }
                      catch (Exception exc) {
                          if (XLog.isLoggable(XLog.SEVERE)) {
                              XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                                              "getValue",
                                              3534,
                                              0,
                                              "Exception " + exc.toString() + " DebugData:" + sbDebugData.toString(),
                                              exc);
                          }
                      }

                      if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                          XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                         "getValue",
                                         3539,
                                         0,
                                         "DEBUG_COMMENT_FIELD: type is RFC822TEXT and value=" + value);
                      }

                      // This is reached whenever no date-time value was produced, including after
                      // a caught exception.
                      value = new Value(7, allValues);
                      break;
                  }

                  // Unhandled item types leave value null.
                  default:
                      if ("From".equals(fieldName) &&
                          XLog.isLoggable(XLog.FINEST)) {
                          XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3569,
                                           0,
                                           "DEFAULT IS FROM");
                      }

                      if (XLog.isLoggable(XLog.FINEST)) {
                          XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3571,
                                           0,
                                           "TYPE=" + item.getType());
                      }

                      break;
                  }

                  // Recycle remaining Notes objects:
                  for (int i = 0; i < allValues.size(); i++) {
                      Object object = allValues.get(i);

                      if (object instanceof lotus.domino.Base) {
                          recycleDominoObject((lotus.domino.Base) object);
                      }
                  }
                }

                if (null != value) {
                    // Locale.ENGLISH keeps the upper-casing independent of the default locale. For
                    // example, it avoids the Turkish dotted capital I.
                    value.setFieldName(fieldName.toUpperCase(Locale.ENGLISH));
                }
            }
        }
        catch (NotesException notesEx) {
             String debugInfo = "Warning: Notes Exception occurred when reading " + itemName + "=" + item +
                 " Notes Exception(" + notesEx.id + ")=" + notesEx.text;

            if (XLog.isLoggable(XLog.FINER)) {
                XLog.zIMPLfiner("com.pelrara.sync.dca.access", "ContentStore",
                                "getValue",
                                3605,
                                0,
                                debugInfo);
            }
        } catch (CAException caEx) {
            String debugInfo = "Warning: CA Exception occurred when reading " + itemName + "=" + item;

            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                                "getValue",
                                3614,
                                0,
                                debugInfo,
                                caEx);
            }
        }

        return value;
    }

    /**
     * Returns whether the document has the named item. A null document throws CAException 142, and
     * cancellation (error code 36) becomes a CanceledSyncException.
     */
    public boolean hasField(lotus.domino.Document document, String fieldName) throws CAException
    {
        boolean result = false;
        try
        {
            if (null == document)
            {
                String debugInfo = "Invalid DOC=" + document + ", field=" + fieldName +
                    crlf + this.toString();
                throw new CAException((short) 142,
                                (short) 2,
                                "", debugInfo);
            }
            result = document.hasItem(fieldName);
        }
        catch (NotesException notesEx)
        {
            String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode)
            {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            else
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror ("com.pelrara.sync.dca.access",
                                    "ContentStore",
                                    "hasField",
                                    3658,
                                    0,
                                    debugInfo,
                                    notesEx);
                }
                throw new CAException((short) 142, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
        return result;
    }

    public boolean isFieldRichText(lotus.domino.Document document, String fieldName) throws CAException {

        boolean result = false;

        try {

            // Validate parameters
            if (document == null) {
                String debugInfo = "Invalid DOC=" + document + ", field=" + fieldName + crlf + toString();
                // Throw an DCA IF CAFException
                throw new CAException((short) 142, (short) 2, "", debugInfo);
            } // endif

            if (document.hasItem(fieldName)) {

                Item tempItem = document.getFirstItem(fieldName);
                // The item is recycled right after its type is read to free its native handle.
                result = (tempItem.getType() == Item.RICHTEXT);
                // Recycle the item object
                recycleDominoObject(tempItem);
            }

            return result;

        } catch (NotesException notesEx) {

            String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + crlf + toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 means the sync was canceled; it is rethrown unchecked instead of
            // wrapped in a CAException.
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "isFieldRichText", 3706, 0, debugInfo,
                        notesEx);
            } // Return an ICSync CAFException
            throw new CAException((short) 142, errcode, notesEx.text, debugInfo, notesEx);
        }
    }

    public static boolean isFieldMime(lotus.domino.Document document, String fieldName) {

        boolean isMime = false;
        // A null document or field name returns false without calling Notes; Notes errors other
        // than 36 are logged and also give false.
        if (null != document && null != fieldName) {
            try {
                Item docItem = document.getFirstItem(fieldName);
                if (null != docItem) {
                    isMime = (docItem.getType() == Item.MIME_PART);
                    docItem.recycle();
                }
            } catch (NotesException notesEx) {
                String debugInfo = "Document=" + document + " fieldName=" + fieldName;
                short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                if (36 == errcode) {
                    throw new CanceledSyncException(debugInfo, notesEx);
                }
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "isFieldMime", 3743, 0, debugInfo,
                            notesEx);
                }
            }
        }// endif
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "isFieldMime", 3746, 0, document, fieldName,
                    isMime);
        }
        return (isMime);
    }// end isFieldMime()

    public boolean isDeleted(lotus.domino.Document document) throws CAException {

        if (document == null) {
            String debugInfo = "Invalid DOC=NULL" + crlf + toString();
            throw new CAException((short) 126,
                    (short) 2,
                    "",
                    debugInfo);
        }
        // Starts as true so that any exception from the Notes calls reports the document as
        // deleted.
        boolean deleted = true;
        try {
            deleted = document.isDeleted();
            if (!deleted) {
                // A document not flagged as deleted but with size zero is also treated as deleted.
                int s = document.getSize();
                // when document is deleted the size is zero.
                // If the size is greater than zero the document is not deleted.
                deleted = (s == 0);
            }
        // NOTE: We do not throw out the ICS Error. We only want to check if it
        // is deleted. If this call throws, that implies it does not exist in
        // the database, and this method will still return true.
        } catch (Exception e) {
            deleted = true;
        }
        return deleted;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isDocReadOnly(lotus.domino.Document doc) {
        boolean isReadOnlyDoc = false;
        if (null != doc) {
            String docForm = null;
            try {
                docForm = getDocFormTypeName(doc);
                // Only appointments carrying a SourceName item count as read-only; any failure is
                // logged and reports writable.
                if ("Appointment".equalsIgnoreCase(docForm) && doc.hasItem("SourceName")) {
                    isReadOnlyDoc = true;
                }
            } catch (CAException caEx) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ContentStore", "isDocReadOnly", 3822, 0,
                            "Problem processing document=" + doc, caEx);
                }
            } catch (NotesException notesEx) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ContentStore", "isDocReadOnly", 3826, 0,
                            "Problem processing document=" + doc, notesEx);
                }
            }// catch
        }// endif doc NULL

        return isReadOnlyDoc;
    }// end isDocReadOnly()

    public void linkDocuments(lotus.domino.Document masterDoc, lotus.domino.Document slaveDoc) throws CAException {

        // Both documents are needed; either one null throws a CAException with code 2.
        if (masterDoc != null && slaveDoc != null) {
            try {
                // The slave document becomes a response to the master document.
                slaveDoc.makeResponse(masterDoc);
            } catch (NotesException notesEx) {

                String debugInfo = "Notes Exception, MasterDoc=" + masterDoc + ", SlaveDoc=" + slaveDoc + crlf
                        + toString();
                short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                if (36 == errcode) {
                    throw new CanceledSyncException(debugInfo, notesEx);
                }

                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "linkDocuments", 3862, 0, debugInfo,
                            notesEx);
                } // Return an ICSync CAFException
                throw new CAException((short) 128, errcode, notesEx.text, debugInfo, notesEx);
            }

        } else {
            String debugInfo =
                    "Invalid Parameter, MasterDoc=" + masterDoc + ", SlaveDoc=" + slaveDoc + crlf + toString();
            // Throw an DCA IF CAFException
            throw new CAException((short) 128, (short) 2, "", debugInfo);
        } // endif
    }

    private int getFolderType(String folder_name) {
        // Names not listed here, including user folders, stay type 1; matching ignores case.
        int type = 1; // Allow to be put in user defined folders by default

        if (folder_name.compareToIgnoreCase("($Inbox)") == 0) {
            type = 1;
        } else if (folder_name.compareToIgnoreCase("($Sent)") == 0) {
            type = 2;
        } else if (folder_name.compareToIgnoreCase("Outbox") == 0) { // "Outbox" is treated like the inbox here
            type = 1;
        }

        else if (folder_name.compareToIgnoreCase("($Drafts)") == 0) {
            type = 3;
        } else if (folder_name.compareToIgnoreCase("($SoftDeletions)") == 0) {
            type = 5;
        }

        return (type);
    }

    public static String deviceFolderToCAFFolder(String folderName) {
        String result = folderName;
        String folder, subfolder = "";
        // Only the part before the first '/' is mapped; the '/' and the rest are kept, e.g.
        // "draft/Old" becomes "Drafts/Old". A leading '/' (index 0) leaves the whole name as the
        // folder.
        int i = folderName.indexOf('/');
        if (i > 0) {
            subfolder = folderName.substring(i, folderName.length());
            folder = folderName.substring(0, i);
        } else {
            folder = folderName;
        }
        // Names that match none of these come back unchanged.
        if (folder.compareToIgnoreCase("Inbox") == 0) {
            result = "Inbox" + subfolder;
        } else if (folder.compareToIgnoreCase("Drafts") == 0) {
            result = "Drafts" + subfolder;
        } else if (folder.compareToIgnoreCase("Draft") == 0) {
            result = "Drafts" + subfolder;
        } else if (folder.compareToIgnoreCase("Sent") == 0) {
            result = "Sent Items" + subfolder;
        } else if (folder.compareToIgnoreCase("Sent Items") == 0) {
            result = "Sent Items" + subfolder;
        }
        return result;
    }

    private void includeInView(ContentStore cs, lotus.domino.Document document, String viewType) {
        // Remove this view from 'ExcludeFromView'
        try {
            if (cs.hasField(document, "ExcludeFromView")) {
                Value exview = cs.getField(document, "ExcludeFromView");
                int loc = exview.findValueIndex(viewType);
                // The view code is removed only when present; an empty list deletes the item
                // instead of storing an empty value.
                if (loc >= 0) {
                    exview.removeValueAt(loc);
                    if (exview.size() > 0) {
                        cs.setField(document, "ExcludeFromView", exview);
                    } else {
                        cs.removeField(document, "ExcludeFromView");
                    }
                }
            }
        } catch (CAException ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "includeInView", 3987, 0,
                        "Exception setting excludeFromView value. doc=" + document + " Exception=" + ex.toString(), ex);
            }
        }
    }

    private void excludeFromView(ContentStore cs, lotus.domino.Document document, String viewType) {
        // Add this view to 'ExcludeFromView'
        try {
            if (cs.hasField(document, "ExcludeFromView")) {
                Value exview = getField(document, "ExcludeFromView");
                int loc = exview.findValueIndex(viewType);
                // The code is appended only if absent, so the list holds no duplicates.
                if (loc < 0) {
                    exview.appendValue(viewType);
                    setField(document, "ExcludeFromView", exview);
                }
            } else {
                // With no item yet, a single-value item is created holding only this view code.
                setField(document, "ExcludeFromView", viewType);
            }
        } catch (CAException ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "excludeFromView", 4021, 0,
                        "Exception setting excludeFromView value. doc=" + document + " Exception=" + ex.toString(), ex);
            }
        }
    }

    // Description - Move a mail document between the folders named in the sync object
    // Parameters - the content store, the sync object and the backend database
    // Returns - a Status object defining whether the operation worked.
    // /////////////////////////////////////////////////////////////////////////////////////////
    public Status moveDocumentToFolder(ContentStore cs, SyncObj syncObj, MappedURI backendDB) throws CAException {

        // Starts as a failure; only branches that finish their work set type and code to 1, so
        // unmatched folder pairs return failure.
        Status status = new Status((short) 2, (short) 2);
        status.setActionType(syncObj.getActionType());
        status.setLGUID(syncObj.getLGUID());
        status.setGUID(syncObj.getGUID(), backendDB);

        // The last-modified time is read before the move, so the status holds the time from before
        // this change.
        Entry currentEntry = new Entry(syncObj.getGUID(), cs);
        Date lastModifiedDate = currentEntry.getLastModified();
        Timestamp ts = new Timestamp(lastModifiedDate.getTime());
        status.setLastModifiedTime(ts);

        // With a missing source or destination nothing is moved and the failure status is
        // returned.
        if ((syncObj.getSourceFolderName() != null) && (syncObj.getDestinationFolderName() != null)) {

            lotus.domino.Document document = null;
            String form = null;
            // Folder names arrive as UNIDs; each is resolved to a name, then mapped from a device
            // spelling to a CAF spelling, e.g. "sent/Work" becomes "Sent Items/Work".
            String sourceFolder = deviceFolderToCAFFolder(getFolderNameFromUNID(syncObj.getSourceFolderName()));
            String targetFolder = deviceFolderToCAFFolder(getFolderNameFromUNID(syncObj.getDestinationFolderName()));

            try {

                document = cs.getDocumentByGUID(syncObj.getGUID());

                // Verify the document is not deleted, unless trash sync is supported
                if ((document != null) && ((!document.isDeleted()) || getCafSession().supportsTrashSync())) {

                    // Names starting with '@' are CAF folder names;
                    // translate them to Domino folder names.
                    if ((null != sourceFolder) && (0 < sourceFolder.length()) && ('@' == sourceFolder.charAt(0))) {
                        sourceFolder = BackEndMonitorFilter.caf2domFolderName(sourceFolder);
                    }
                    if ((null != targetFolder) && (0 < targetFolder.length()) && ('@' == targetFolder.charAt(0))) {
                        targetFolder = BackEndMonitorFilter.caf2domFolderName(targetFolder);
                    }

                    int source_folder_type = 0;
                    int target_folder_type = 0;
                    form = document.getItemValueString("Form");
                    // Journal entries are typed 4 whatever their folder names, so they always take
                    // the "Categories" branch and never the folder branches below.
                    if (form != null && form.compareToIgnoreCase("JournalEntry") == 0) {
                        source_folder_type = 4;
                        target_folder_type = 4;
                    } else {

                        // Type 1 covers the inbox, "Outbox" and every user-defined folder, so most
                        // moves fall into the type 1 branches.
                        source_folder_type = this.getFolderType(sourceFolder);
                        target_folder_type = this.getFolderType(targetFolder);
                    }

                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "moveDocumentToFolder", 4095, 0,
                                "Domino Folder names for UNID=" + syncObj.getGUID() + " Destination Folder=('"
                                        + targetFolder + "'," + syncObj.getDestinationFolderName() + ", type="
                                        + target_folder_type + ") Source Folder=('" + sourceFolder + "',"
                                        + syncObj.getSourceFolderName() + ", type=" + source_folder_type + ")");
                    }
                    boolean hasPostedDate = document.hasItem("PostedDate");

                    // Journal entries keep their folder in the "Categories" item, so only the
                    // first category equal to the source folder (case-insensitive) is renamed, and
                    // the document is saved once before the loop stops.
                    if (source_folder_type == 4) {
                        List<String> cats = document.getItemValue("Categories");
                        if (null != cats) {
                            for (int i = 0; i < cats.size(); i++) {
                                if (cats.get(i).compareToIgnoreCase(sourceFolder) == 0) {
                                    cats.set(i, targetFolder);
                                    document.replaceItemValue("Categories", cats);
                                    updateDocument(document);
                                    status.setType((short) 1);
                                    status.setErrorCode((short) 1);
                                    break;
                                }// endif
                            }// end for
                        }// endif cats

                    } else if (source_folder_type == 1 & target_folder_type == 1) {
                        // moving item between "user-defined" folders
                        if (false == "Outbox".equalsIgnoreCase(targetFolder)) {
                            if (null != targetFolder && targetFolder.length() > 0) {
                                document.putInFolder(targetFolder);
                            }
                        }

                        if (false == "Outbox".equalsIgnoreCase(sourceFolder)) {
                            document.removeFromFolder(sourceFolder);
                        }

                        status.setType((short) 1);
                        status.setErrorCode((short) 1);

                    } else if (source_folder_type == 2 & target_folder_type == 1) {
                        // change of folder from Sent to user-defined:
                        // place the object in the specified folder

                        if (false == "Outbox".equalsIgnoreCase(targetFolder)) {
                            if (null != targetFolder && targetFolder.length() > 0) {
                                document.putInFolder(targetFolder);
                            }
                        }
                        status.setType((short) 1);
                        status.setErrorCode((short) 1);

                    } else if (source_folder_type == 3 & target_folder_type == 1) {
                        // moving a draft to a user defined folder
                        // add the draft view to ExcludeFromView
                        if (false == "Outbox".equalsIgnoreCase(targetFolder)) {
                            // The draft view is hidden by adding "D" to ExcludeFromView and saving
                            // before the folder placement.
                            excludeFromView(cs, document, "D");
                            updateDocument(document);

                            if (null != targetFolder && targetFolder.length() > 0) {
                                document.putInFolder(targetFolder);
                            }
                        }
                        status.setType((short) 1);
                        status.setErrorCode((short) 1);

                    } else if (source_folder_type == 3 & target_folder_type == 2) {
                        // moving a draft to Sent
                        // set the posted date if there is none

                        if (false == hasPostedDate) {

                            // The literal date only seeds the DateTime object; setNow() then
                            // replaces it with the current time.
                            DateTime datetime = Dispatch.getDispatchThreadData().getNotesSessionEither()
                                    .createDateTime("01/01/1970");
                            datetime.setNow();

                            document.replaceItemValue("PostedDate", datetime);
                            updateDocument(document);

                            status.setType((short) 1);
                            status.setErrorCode((short) 1);

                            // Recycled only after replaceItemValue and the save, so the document
                            // no longer needs the native object.
                            recycleDominoObject(datetime);
                        }

                    } else if (source_folder_type == 1 & target_folder_type == 2) {
                        // moving an entry from the user-defined folder to Sent
                        // set the posted date field to current date if there is none
                        // remove the Delivered date field
                        // remove the sent view from ExcludeFromView

                        if (removeDocumentFromFolder(document, sourceFolder)) {

                            // An existing PostedDate is kept; only a missing one is stamped with
                            // the current time.
                            if (false == hasPostedDate) {

                                DateTime datetime = Dispatch.getDispatchThreadData().getNotesSessionEither()
                                        .createDateTime("01/01/1970");
                                datetime.setNow();
                                document.replaceItemValue("PostedDate", datetime);
                                recycleDominoObject(datetime);
                            }

                            if (document.hasItem("DeliveredDate")) {
                                document.removeItem("DeliveredDate");
                            }
                            // Removing "S" from ExcludeFromView lets the document show in the sent
                            // view.
                            includeInView(cs, document, "S");

                            updateDocument(document);

                            status.setType((short) 1);
                            status.setErrorCode((short) 1);
                        }

                    }

                    else if (source_folder_type == 1 & target_folder_type == 3) {
                        // moving an entry to Drafts
                        // remove the posted and delivered dates
                        // remove the ExcludeFromView to the draft (both drafts and appointments)

                        if (removeDocumentFromFolder(document, sourceFolder)) {

                            if (hasPostedDate) {
                                document.removeItem("PostedDate");
                            }

                            if (document.hasItem("DeliveredDate")) {
                                document.removeItem("DeliveredDate");
                            }

                            // Both the draft ("D") and appointment ("A") exclusions are cleared,
                            // so the entry shows in both views.
                            includeInView(cs, document, "D");
                            includeInView(cs, document, "A");

                            updateDocument(document);

                            status.setType((short) 1);
                            status.setErrorCode((short) 1);
                        }

                    }

                    else if (source_folder_type == 2 & target_folder_type == 3) {
                        // moving an entry from Sent to Drafts
                        // remove the posted and delivered dates
                        // remove the ExcludeFromView to the draft

                        if (hasPostedDate) {
                            document.removeItem("PostedDate");
                        }

                        if (document.hasItem("DeliveredDate")) {
                            document.removeItem("DeliveredDate");
                        }

                        includeInView(cs, document, "D");

                        updateDocument(document);

                        status.setType((short) 1);
                        status.setErrorCode((short) 1);
                    }

                    else if ((source_folder_type == 1 | source_folder_type == 3 | source_folder_type == 2) & target_folder_type == 5) {
                        // moving an entry to trash
                        // delete the document
                        if (emailDeleteAllowed(syncObj, currentEntry)) {
                            document.remove(true);
                        } else {
                            // remove from the source folder
                            removeDocumentFromFolder(currentEntry.getMasterDoc(), sourceFolder);
                        }// endif
                        status.setType((short) 1);
                        status.setErrorCode((short) 1);
                    }

                    else if (source_folder_type == 5
                            & (target_folder_type == 1 | target_folder_type == 3 | target_folder_type == 2)) {
                        // moving an entry from trash, then replace as necessary

                        // restore the document
                        if (false == "Outbox".equalsIgnoreCase(targetFolder)) {

                            // The formula is run against this document before any view or folder
                            // change, so the later steps act on a restored document.
                            Dispatch.getDispatchThreadData().getNotesSessionEither().evaluate("@UndeleteDocument",
                                    document);

                            // Sent and draft targets are views driven by ExcludeFromView, not
                            // folders, so only the user-defined target calls putInFolder.
                            if (target_folder_type == 2) {
                                includeInView(cs, document, "S");
                                updateDocument(document);
                            } else if (target_folder_type == 3) {
                                includeInView(cs, document, "D");
                                updateDocument(document);
                            } else {

                                if (null != targetFolder && targetFolder.length() > 0) {
                                    document.putInFolder(targetFolder);
                                }
                            }
                            status.setType((short) 1);
                            status.setErrorCode((short) 1);
                        }// endif
                    } // end else if
                }
                // The GUID is set again after the move so that the status carries it even when the
                // document was missing or skipped.
                status.setGUID(syncObj.getGUID(), backendDB);

            } catch (NotesException notesEx) {

                status.setType((short) 2);
                status.setErrorCode(Status.getErrorCodeBasedOffDominoStatus(notesEx.id));

                // If Id is 4091, report a force delete status.
                if ((notesEx.id == 4091)) {

                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "moveDocumentToFolder", 4342, 0,
                                "NotesException:" + notesEx, notesEx);
                    }
                    status = new ForceDeleteStatus(status);
                } else {
                    // Error code 36 is not reported in the status; it is rethrown as a
                    // CanceledSyncException so the sync stops.
                    if (36 == status.getErrorCode()) {
                        throw new CanceledSyncException(
                                "Exception on folder move doc=" + document + " sourceFolder=" + sourceFolder
                                        + " targetFolder=" + targetFolder, notesEx);
                    }
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "moveDocumentToFolder", 4352, 0,
                                "Exception on folder move doc=" + document + " sourceFolder=" + sourceFolder
                                        + " targetFolder=" + targetFolder + " Exception=" + notesEx.toString(),
                                notesEx);
                    }
                }// else not the cancel excep
                status.setGUID(syncObj.getGUID(), backendDB);
            } finally {

                // Recycle the document object
                recycleDominoObject(document);
            } // outer finally
        }// end if

        else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "moveDocumentToFolder", 4055, 0,
                        syncObj.getSourceFolderName(), syncObj.getDestinationFolderName());
            }
        }// end else
        return status;

    }// end moveDocumentToFolder()

    /*
     * Decides whether an e-mail item may be deleted from the database. Notices and appointments are
     * instead removed from their folder or marked for resync, and false is returned.
     */
    public boolean emailDeleteAllowed(SyncObj syncObj, Entry currentEntry) {
        boolean rc = true; // default return value
        // Only information type -26 is checked; for any other type deletion is always allowed.
        if (ActionConstants.FIELD_TYPE_EMAIL_ID == syncObj.getInformationType()) {
            try {
                String form = getFieldAsString(currentEntry.getMasterDoc(), "Form");
                if ("Notice".equalsIgnoreCase(form) || "Appointment".equalsIgnoreCase(form)
                        || "ILNT_Appointment".equalsIgnoreCase(form)) {
                    // A Notice on a Windows Mail device is not deleted; the entry is flagged for
                    // resync instead.
                    if ("Notice".equalsIgnoreCase(form)
                            && getCafSession().getTssDeviceType().isWindowsMailDevice()) {
                        // Windows Mail devices: send a resync back to the device instead of deleting
                        currentEntry.setResync();
                        rc = false;
                    } else {
                        // Without trash sync, or on a BlackBerry device with action type 4, the
                        // item is taken out of its recorded folder instead of deleted.
                        if (false == getCafSession().supportsTrashSync()
                                || (getCafSession().getTssDeviceType().isBBDevice()
                                && syncObj.getActionType() == IActionTypes.ACTIONTYPE_DELETE)) {
                            String sourceFolder = "";
                            SelectFolderTypeforGuid.ResultRow r2 =
                                    SyncDataStore.getInstance().getFolderTypeForSyncObj(null,
                                    getCafSession().getAccountID(), getGUID(currentEntry.getMasterDoc()));
                            if (null != r2 && null != r2.folder && !r2.folder.isEmpty()) {
                                sourceFolder = deviceFolderToCAFFolder(getFolderNameFromUNID(r2.folder));
                                // Safe only because the row's folder was checked as non-empty
                                // above; an empty mapped name would throw here and be caught
                                // below.
                                if ('@' == sourceFolder.charAt(0)) {
                                    sourceFolder = BackEndMonitorFilter.caf2domFolderName(sourceFolder);
                                }
                            }// endif valid folder folder unid
                            // With no folder found from the data store, the inbox is used as the
                            // folder to remove from.
                            if (null == sourceFolder || true == sourceFolder.isEmpty()) {
                                // We were unable to locate the original folder name of the notice from the folder
                                // unid. We'll just delete it from the Inbox.
                                sourceFolder = "($Inbox)";
                            }// endif no sourceFolder
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "emailDeleteAllowed", 4436, 0,
                                        "remove notice from folder(folderunid) " + sourceFolder + "("
                                        + (null != r2 ? r2.folder : "") + ")");
                            }// endif finest
                            // Remove the item from its source folder
                            if (removeDocumentFromFolder(currentEntry.getMasterDoc(), sourceFolder)) {
                                updateDocument(currentEntry.getMasterDoc());
                            }// endif
                        }
                        // False is returned for every Notice or appointment reaching this branch,
                        // even when trash sync is on and nothing was removed.
                        rc = false;
                    }// endelse notice item
                }// endif email notice/appointment item
            } catch (Exception error) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "emailDeleteAllowed", 4449, 0,
                            "emailDeleteAllowed: Exception caught: should not occur, but no harmful results ", error);
                }// endif
            }// catch
        }// endif email
        return rc;
    }

	public boolean removeDocumentFromFolder(lotus.domino.Document document,
			String sourceFolder) {
		// Outbox is matched case-insensitively and the call reports success without touching the
		// document.
		if("Outbox".equalsIgnoreCase(sourceFolder)){
			// Never remove from the Outbox
			return true;
		}
		boolean result = false;
		// Any failure is logged and reported as false; the caller gets no exception.
		try {
			document.removeFromFolder(sourceFolder);
			result = true;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "removeDocumentFromFolder", 4482, 0, e);
			}
		}

		return result;
	}

	public void saveDbInfo(URI newURI, Credential userCred) {
	  uri = newURI;
      String db = uri.getPath();
      // The path is expected to start with a separator, which is dropped; an empty path makes
      // substring throw.
      databaseName = db.substring(1, db.length());
	  serverName = uri.getHost();
	  // A null credential keeps the previously stored acting user.
	  if(userCred != null){
		actingUser = userCred;
		actingUserName = actingUser.getUsername();
	  }
		
	}

	public void open(String newServerName, String newDBName) throws CAException, CanceledSyncException {
		serverName = Dispatch.fixServerName(newServerName);
		databaseName = DominoDBInfo.fixDatabasePath(newDBName);
		DispatchThreadData dtData = Dispatch.getDispatchThreadData();
		Database database = null;
		try {
			try {
				// Failures from getDatabase are only logged; a null or unopened database falls
				// through to the status lookup below, which turns it into the thrown exception.
				database = getDatabase();
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "open", 4541, 0, "Unexpected error " + this, ex);
				}
			}
			if ((database != null) && database.isOpen()) {
				isOpen = true;
				// After a successful open the stored names are replaced with the ones the database
				// reports, so they reflect the actual file path and server even if the caller
				// passed a different form.
				databaseName = DominoDBInfo.fixDatabasePath(database.getFilePath());
				serverName = Dispatch.fixServerName(database.getServer());
			} else {
				// Get the details about the error
				int status = dtData.getDatabaseOpenStatus();
				// Status 413 is treated as a cancellation of the sync rather than an open failure,
				// so the caller sees CanceledSyncException instead of CAException.
				if (413 == status) {
					throw new CanceledSyncException("Open of '" + databaseName + "' on '" + serverName + "' was canceled");
				}
				
				String statusMsg = Dispatch.getNativeAccess().getAPIErrorString(status);

				String debugInfo = "Invalid DB: Status(0x'" + Integer.toHexString(status) + "')='" + statusMsg + "' when opening '" + databaseName + "' on server '" + serverName + "' for user '" + dtData.getNotesSessionEither().getEffectiveUserName() + "'" + crlf + toString();

				throw new CAException((short) 129, //
						Status.getErrorCodeBasedOffDominoStatus(status),//
						"Could not open database(" + databaseName + ") on '" + serverName + "' with status (0x'" + Integer.toHexString(status) + "') '" + statusMsg +"' for user '" + dtData.getNotesSessionEither().getEffectiveUserName() + "'", debugInfo);
			}
		} catch (NotesException notesEx) {
			String debugInfo = "Notes Exception, DB=" + database + crlf + toString();
		    short status = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
		    // A Notes error that maps to code 36 is likewise reported as a cancellation and is not
		    // logged as SEVERE.
		    if(36 == status){
			   	throw new CanceledSyncException(debugInfo,notesEx);
		    }	
		    else {
		    	if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "open", 4586, 0, debugInfo, notesEx);
				}
		    	throw new CAException((short) 129, status, notesEx.text, debugInfo, notesEx);
		    }
		}
	}

	public void open(String newServerName, String newDBName, Credential userCred) throws CAException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "open", 4593, 0, newServerName, newDBName, userCred);
		}

		// Change to local representation of param
		if(userCred != null){
		  actingUser = userCred;
		  actingUserName = actingUser.getUsername();
		}

		// If all params are valid, do the simple open
		if ((newServerName != null) && (newDBName != null) && (userCred != null)) {
			open(newServerName, newDBName);
			// The acting user name is canonicalized only after a successful open, since open can
			// throw first.
			actingUserName = getCanonicalName(actingUserName);
		} else {
			String debugInfo = toString();
			throw new CAException((short) 129, (short) 24,
					"failed to open database " + newDBName + " on " + newServerName, debugInfo);
		}
	}

	public void sendMail(lotus.domino.Document docToSend) throws CAException, NotesException {
		//
		// Validate parameters and setup
		//
		if (null == docToSend) {
			throw new CAException((short) 155, (short) 2, "", "Invalid paramter Docuumnet =" + docToSend);
		}

		// Set mailer field and compute with form. In case they haven't already.
		setField(docToSend, "$Mailer",getMailerString());
		updateDocument(docToSend);
		
		// $Abstract is removed and the document saved before the mailbox copy is made, so the copy
		// made by copyAllItems does not carry it.
		if(docToSend.hasItem("$Abstract")){
			docToSend.removeItem("$Abstract");
			updateDocument(docToSend);
		}
		
		Database mailBox = getMailDotBox(serverName, null);
		if (null == mailBox) {
			throw new CAException((short) 155, (short) 23, "", "Could not open outgoing mailbox");
		}
        
		// A message id is created only if none exists, so resending keeps the original id.
		if(!docToSend.hasItem("$MessageID")) {
			String messageId = createMessageId(docToSend);
			docToSend.replaceItemValue("$MessageID", messageId);
			updateDocument(docToSend);
		}
		updateDocument(docToSend);
		
		String docToSendUnid = docToSend.getUniversalID();
		int noteId = getIntNoteId(docToSend);
		Database db = docToSend.getParentDatabase();
		// The document handle is closed here before setKeepSent runs; any use of the old reference
		// after this point would act on a released object, which is why the variable is nulled.
		closeDocument(docToSend);
		docToSend = null;

		// The native call takes server, path, note id and UNID captured before the document was
		// closed; docToSend is then reloaded by UNID so later reads see the state written by
		// setKeepSent rather than the stale handle.
		Dispatch.getNativeAccess().setKeepSent(db.getServer(), db.getFilePath(),
				noteId, docToSendUnid);
		docToSend = getDocumentByGUID(docToSendUnid);
 
		lotus.domino.Document sentDoc = mailBox.createDocument();
	    
	    // TODO - Copy just the appropriate items. 
		docToSend.copyAllItems(sentDoc, true);
		
		// The copy in the outgoing mailbox is given the same UNID as the source document, so the
		// sent copy and the original share one identity.
		sentDoc.setUniversalID(docToSend.getUniversalID());
		if(Configuration.isInstallLotusLive()){
            sentDoc.replaceItemValue("$MailHygiened", "0") ;
        }
		// Clear the RFSaveInfo field if it exists
		if (hasField(sentDoc, "$RFSaveInfo")) {
			removeField(sentDoc, "$RFSaveInfo");
		}

		updateDocument(sentDoc);
		
		// Recipient fields are read only when FINEST logging is on, avoiding the extra item reads
		// otherwise.
		if (XLog.isLoggable(XLog.FINEST)) {
			String to = getFieldAsString(sentDoc, "SendTo");
			String cc = getFieldAsString(sentDoc, "CopyTo");
			String bcc = getFieldAsString(sentDoc, "BlindCopyTo");
			String recipients = getFieldAsString(sentDoc, "Recipients");
			String msgId = getFieldAsString(sentDoc, "$MessageID");
			String keepSent = getFieldAsString(sentDoc, "$KeepSent");
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "sendMail", 4746, 0, "Sent Doc " + sentDoc 
						+", Subject=" + sentDoc.getItemValueString("Subject") 
						+ ((null == to || to.isEmpty()) ? "" : ", To=" + to) 
						+ ((null == cc || cc.isEmpty()) ? "" : ", CC=" + cc) 
						+ ((null == bcc || bcc.isEmpty()) ? "" : ", BCC=" + bcc) 
						+ ((null == recipients || recipients.isEmpty()) ? "" : ", Recipients=" + recipients) 
						+ ", msgId:="+msgId
						+ ", keepSent=" + keepSent);
			}
		}

		recycleDominoObject(sentDoc);
		
		// Set the posted date in the original if it has none yet
		Date postedDate = getFieldAsDate(docToSend, "PostedDate");
		if(null == postedDate){
			setField(docToSend, "PostedDate", new Date());
		}
		
		updateDocument(docToSend);
	}

	public void sendNotice(lotus.domino.Document docToSend) throws CAException, NotesException {
		//
		// Validate parameters and setup
		//
		if (null == docToSend) {
			throw new CAException((short) 155, (short) 2, "", "Invalid paramter Docuumnet =" + docToSend);
		}
		setField(docToSend, "$Mailer",getMailerString());
		// Remove field ILNT_GhostUNID
		removeField(docToSend,"ILNT_GhostUNID");
		updateDocument(docToSend);

		Database mailBox = getMailDotBox(serverName, null);
		if (null == mailBox) {
			throw new CAException((short) 155, (short) 23, "", "Could not open outgoing mailbox");
		}
	    
	    // TODO - Need recycling for this new document.    
		lotus.domino.Document mdbNotice = mailBox.createDocument();
		            
	    
	    // TODO - Copy just the appropriate items. 
		docToSend.copyAllItems(mdbNotice, true);
		String unid = docToSend.getUniversalID();
		// When DCA_UID_BACK is present its value becomes the notice UNID instead of the source
		// document's own UNID.
		if(docToSend.hasItem("DCA_UID_BACK")){
		   mdbNotice.setUniversalID(docToSend.getItemValueString("DCA_UID_BACK"));
		} else {
		   mdbNotice.setUniversalID(unid);
		}
		 if(Configuration.isInstallLotusLive()){
	        	mdbNotice.replaceItemValue("$MailHygiened", "0");
	        }
		mdbNotice.save();
	}
	

	private String getMailerString() {
		StringBuilder sbMailer = new StringBuilder(256);
		// Falls back to the thread's dispatch session when no session is stored; with neither, all
		// device details stay null and only the base text, version and time are written.
		CAFSession _cafSession = null != cafSession ? cafSession : Dispatch.getDispatchThreadData().getCAFSession();
		String 		deviceId = null == _cafSession ? null : _cafSession.getDeviceId();
		DeviceType	deviceType = null == _cafSession ? null : _cafSession.getTssDeviceType();
		String		deviceDescription = null == _cafSession ? null : _cafSession.getDevicePreference("devPinfo");

		if (null != deviceType && deviceType.isOutlookDevice()) {
			sbMailer.append("IBM mail support for Microsoft Outlook ");
		} else {
			sbMailer.append("Traveler ");
		}
		sbMailer.append(Version.getVersion());

		if (Configuration.NTS_MAILER_SERVER.getBoolean()) {
			sbMailer.append(" on server ");
			sbMailer.append(TravelerServerInfo.getLocalServerInfo().getName());
		}
		if (Configuration.NTS_MAILER_DEVICE.getBoolean()) {

			// The device clause appears if any one of the three values is known, so deviceId may
			// still be null and be appended as such.
			if (null != deviceId || null != deviceType || null != deviceDescription) {
				sbMailer.append(" on behalf of device with id ");
				// Outlook device ids are written in full; other ids are shortened by
				// StringUtil.removeMiddle.
				if (null != deviceType && deviceType.isOutlookDevice()) {
					sbMailer.append(deviceId);
				}else {
					sbMailer.append(StringUtil.removeMiddle(deviceId));
				}
				if (null != deviceType && !deviceType.isDeviceGeneric(0)) {
					sbMailer.append(", type ");
					sbMailer.append(deviceType.getSpecificDeviceType());
					sbMailer.append(" (");
					sbMailer.append(deviceType.getStatSuffix());
					sbMailer.append(')');
				}
				if (null != deviceDescription && !deviceDescription.isEmpty()) {
					sbMailer.append(" and description ");
					sbMailer.append(deviceDescription);
				}
			}
		}
		// TODO - Translate?
		sbMailer.append(" at ");
		sbMailer.append(StringUtil.getCurrentTimeString(true));
		sbMailer.append(" by ");
		// The thread name ends the string, for example "Traveler <version> at <time> by <thread>".
		sbMailer.append(Thread.currentThread().getName());
		
		return sbMailer.toString();
	}
	
	
	/**
	 * Generates failed document
	 * 
	 * @param encrypt
	 * @param origMsg
	 * @param errorCode
	 * @param failedRecipients
	 * @param draftSave
	 */
	public lotus.domino.Document generateFailedMsg(boolean encrypt, lotus.domino.Document origMsg,
			short errorCode, Map<Integer, List<String>> failedRecipients,
			boolean draftSave) throws CAException {
		String subject;
		Vector<Object> from;

		try {
			subject = getFieldAsString(origMsg, "Subject");
			DominoDBInfo dbinfo = Dispatch.getDispatchThreadData().getDbInfo();
			// For a delegate the failure notice goes to the mail owner rather than to the From
			// value of the original.
			if(dbinfo.isDelegate()){
				from = new Vector<Object>();
				from.add(dbinfo.getMailOwnerCN());
			}else{
				from = origMsg.getItemValue("From");
			}
		} catch (NotesException notesEx) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "generateFailedMsg", 4935, 0, "Unable to generate failed message. NotesException{" + notesEx.id + "), " + notesEx.text);
			}

			// Not much to do here.. If we don't notify the user, then the message may get lost.
			return null;
		}
		
		return generateFailedMsg(encrypt, subject, from, errorCode,failedRecipients,draftSave);
	}
	
	/**
	 * Generates failed document based on error code
	 * 
	 * @param encrypt		-- Flag indicating whether failed or send operation
	 * @param subject		-- Subject line from the original document
	 * @param from			-- Author of the document
	 * @param errorCode		-- Error code associated with the failure
	 * @param failedRecipients	-- Key is the encryption security code, value is list of failed recipients (applies only if encrypted)
	 * @param draftSave		-- Flag indicating whether draft save or send/encrypt operation
	 */
	public lotus.domino.Document generateFailedMsg(boolean encrypt, String subject,
			Vector<Object> from, short errorCode,
			Map<Integer, List<String>> failedRecipients, boolean draftSave) throws CAException {
		List<Base> mimeEntities;
		List<Base> streams;
		StringBuilder failedMsg = new StringBuilder("");
		lotus.domino.Document failedMemo = null;

		try {
			Integer secErr;
		
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "generateFailedMsg", 4952, 0, "Generating failed message to " + from + ", failedRecipients=" + failedRecipients + ", locale=" + getCafSession().getLocale());
			}
			// Generate failed message
			failedMemo = createDocument();
			failedMemo.replaceItemValue("Form", "Memo");
			failedMemo.computeWithForm(false, false);

			String msgStr, subjStr;
			// Error code 40 selects its own message pair before the encrypt flag is considered.
			if (errorCode == 40) {
				msgStr = MsgResource.getDeviceMessage("ESM_DCA_334", getCafSession().getLocale());
				subjStr = MsgResource.getDeviceMessage("ESM_DCA_334_EXT", getCafSession().getLocale(), subject);
			} else if (encrypt) {
				msgStr = MsgResource.getDeviceMessage("ESM_DCA_318", getCafSession().getLocale());
				subjStr = MsgResource.getDeviceMessage("ESM_DCA_318_EXT", getCafSession().getLocale(), subject);
			} else {
				msgStr = MsgResource.getDeviceMessage("ESM_DCA_320", getCafSession().getLocale());
				subjStr = MsgResource.getDeviceMessage("ESM_DCA_320_EXT", getCafSession().getLocale(), subject);
			}
			failedMsg.append(msgStr);
			failedMsg.append("\n\n");

			// Code -1 marks encryption failures; here failedRecipients is dereferenced without a
			// null check, so it must be non-null for this code.
			if (errorCode == -1) {
				// Encryption-related errors. For readability, assume putting up a dialog will be impractical, so add
				// an explanation of needed steps
				failedMsg.append(MsgResource.getDeviceMessage("NTS_ENCRYPTION_FAILURE_HEADER", getCafSession().getLocale(), subject));

				String msgKey = null;
				// Each security error key adds one paragraph listing its recipients; 1 and 32, and
				// 16, 64 and 4211, share a message, and unknown keys use the unexpected-failure
				// text.
				for(Iterator<Integer> iterator = failedRecipients.keySet().iterator(); iterator.hasNext();) {
					secErr = iterator.next();
					List<String> failures = failedRecipients.get(secErr);

					switch (secErr) {
					case 0:
						msgKey = "NTS_ENCRYPTION_FAILURE_NOCERT";
						break;
					case 1:
					case 32:
						msgKey = "NTS_ENCRYPTION_FAILURE_BAD_CERT";
						break;
					case 2:
						msgKey = "NTS_ENCRYPTION_FAILURE_UNTRUSTED";
						break;
					case 4:
						msgKey = "NTS_ENCRYPTION_FAILURE_NOT_ALLOWED";
						break;
					case 16:
					case 64:
					case 4211:
						msgKey = "NTS_ENCRYPTION_FAILURE_MISMATCH";
						break;
					case 128:
						msgKey = "NTS_ENCRYPTION_FAILURE_EXPIRED";
						break;
					default:
						msgKey = "NTS_ENCRYPTION_FAILURE_UNEXPECTED";
						break;
					}

					failedMsg.append("\n\n");
					failedMsg.append(MsgResource.getDeviceMessage(msgKey, getCafSession().getLocale(), failures));
				}
			} else {
				// Collect the failed recipients of all entries
				List<String> allFailedRecipients = null;
				// Outside the encryption case failedRecipients may be null, and the message then
				// receives a null recipient list.
				if(failedRecipients != null){
					allFailedRecipients = new ArrayList<String>();
					for(Iterator<List<String>> itor = failedRecipients.values().iterator(); itor.hasNext();) {
						List<String> failures = itor.next();
						allFailedRecipients.addAll(failures);
					}
				}
				switch(errorCode) {
				case 8:
				case 32:
					// Draft saves use message variants that do not list recipients.
					if (!draftSave) {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_321", getCafSession().getLocale(), subject, allFailedRecipients));
					} else {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_324", getCafSession().getLocale(), subject));
					}
					break;
				case 33:
					if (!draftSave) {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_322", getCafSession().getLocale(), subject, allFailedRecipients));
					} else {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_325", getCafSession().getLocale(), subject));
					}
					break;
				case 40:
					failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_335", getCafSession().getLocale(), subject));
					break;
				default:
					if (!draftSave) {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_323", getCafSession().getLocale(), subject, allFailedRecipients, errorCode));
					} else {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_326", getCafSession().getLocale(), subject, errorCode));
					}
					break;
				}
			}

			// Each replaceItemValue returns an Item that is recycled at once, since only the
			// document is kept.
			recycleDominoObject(failedMemo.replaceItemValue("Subject", subjStr));
			recycleDominoObject(failedMemo.replaceItemValue("SendTo", from));
			recycleDominoObject(failedMemo.replaceItemValue("Recipients", from));
			recycleDominoObject(failedMemo.replaceItemValue("From", from));

			mimeEntities = new ArrayList<Base>();
			streams = new ArrayList<Base>();

			try {
				Stream stream = getStream();
				streams.add(stream);

				MIMEEntity mimeBody = failedMemo.createMIMEEntity();
				mimeEntities.add(mimeBody);

				// Right-to-left locales wrap the body in a paragraph with dir="rtl".
				if (SyncLocale.isLocaleRightToLeft(getCafSession().getLocale())) {
					stream.writeText("<p dir=\"rtl\">" + failedMsg.toString() + "</p>");
				} else {
					stream.writeText(failedMsg.toString());
				}
				mimeBody.setContentFromText(stream, "text/html; charset=UTF-8", MIMEEntity.ENC_IDENTITY_8BIT);
				// The stream is closed before closeMIMEEntities commits the Body; the finally
				// block recycles the stream and entity even if writing fails.
				stream.close();
				failedMemo.closeMIMEEntities(true, "Body");
			} finally {
				recycleDominoObjects(streams);
				recycleDominoObjects(mimeEntities);
			}

			// Set the posted date on the failed memo
			setField(failedMemo, "PostedDate", new Date());
			updateDocument(failedMemo);

		} catch (NotesException notesEx) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "generateFailedMsg", 5127, 0, "Unable to generate failed message", notesEx);
			}

			// On failure the partly built memo is dropped and null is returned.
			failedMemo = null;
			// Not much to do here. If we don't notify the user, then the message may get lost
		}

		// Add the memo to the list of objects to be recycled
		addDominoObject(failedMemo);

		return failedMemo;
	}
	
	/**
	 * Send meeting message. See message code below for message type
	 * 
	 * @param subject
	 * @param username
	 * @param msgCode
	 * @param locale
	 * @param deviceName
	 */
	public void sendMeetingMsg(String subject, String username, short msgCode,
			Locale locale, String deviceName) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "sendMeetingMsg", 5153, 0, msgCode);
		}
		String message, msgId;

		// Pick the message for the message code
		if (msgCode == 0) {
			msgId = "ESM_DCA_327";
			message = MsgResource.getDeviceMessage(msgId, locale, subject);
		} else if (msgCode == 2) {
			msgId = "ESM_DCA_330";
			message = MsgResource.getDeviceMessage(msgId, locale, subject);
		}
		else if (msgCode == 3) {
			msgId = "ESM_DCA_333";
			message = MsgResource.getDeviceMessage(msgId, locale, subject, deviceName);
		}
		else {
			msgId = "ESM_DCA_328";
			message = MsgResource.getDeviceMessage(msgId, locale, subject);
		}

		if (SyncLocale.isLocaleRightToLeft(locale)) {
			message = "<p dir=\"rtl\">" + message + "</p>";
		}

		Vector<Object> toList = new Vector<Object>();
		toList.add(username);

		// The recipient and sender are the same user, so the notice is sent to that user.
		sendMailMessage(subject, toList, username, "text/html; charset=UTF-8", message, true);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "sendMeetingMsg", 5191, 0);
		}
	}


    /**
     * Sends a MIME mail built from the given values and removes the stored copy unless saveInSent
     * is true. Any failure is only logged as a warning, so callers never see an exception and
     * cannot tell whether the mail went out.
     */
    public void sendMailMessage(String subject, Vector<Object> toList, String fromField, String contentType, String body, boolean saveInSent) {
        // Log the interface and parms
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "sendMailMessage", 5214, 0, "Subject=" + subject + ", toList=" + toList + ", fromField=" + fromField + ", saveInSent=" + saveInSent + ", body=" + body);
        }

        lotus.domino.Document mailDoc = null;

        try {
            // Create Notes document and set up items to format mail message
            mailDoc = createDocument();
            // Form is set to Memo before computeWithForm so the form logic runs against a memo;
            // the explicit items written after it then replace anything the form computed for
            // those names.
            recycleDominoObject(mailDoc.replaceItemValue("Form", "Memo"));
            mailDoc.computeWithForm(false, false);
            recycleDominoObject(mailDoc.replaceItemValue("Subject", subject));
            // SendTo and Recipients both receive the same list, so the routed recipients match the
            // addressed ones.
            recycleDominoObject(mailDoc.replaceItemValue("SendTo", toList));
            recycleDominoObject(mailDoc.replaceItemValue("Recipients", toList));
            recycleDominoObject(mailDoc.replaceItemValue("From", fromField));

            // Every stream and MIME entity created here is collected so the inner finally can
            // recycle them, even when writing the body fails partway.
            List<Base> mimeEntities = new ArrayList<Base>();
            List<Base> streams = new ArrayList<Base>();
            try {
                // Write the message body as MIME with the given content type
                Stream stream = getStream();
                streams.add(stream);

                MIMEEntity mimeBody = mailDoc.createMIMEEntity();
                mimeEntities.add(mimeBody);
                stream.writeText(body);

                // The body is written as 8-bit identity with the caller's content type, so the
                // content type has to match the text actually passed in.
                mimeBody.setContentFromText(stream, contentType, MIMEEntity.ENC_IDENTITY_8BIT);

                stream.close();
                // The MIME entities are closed and saved into the Body item before the document is
                // updated; if this step is skipped, the MIME content is not stored with the
                // message.
                mailDoc.closeMIMEEntities(true, "Body");
            }
            finally {
                recycleDominoObjects(streams);
                recycleDominoObjects(mimeEntities);
            }

            // Set date, and send message.
            setField(mailDoc, "PostedDate", new Date());
            updateDocument(mailDoc);
            // The UNID is read before sending because the document is fetched again by that id
            // afterwards.
            String unid = mailDoc.getUniversalID();
            sendMail(mailDoc);

            // Remove the sent message unless it is to be kept in the user's sent folder
            mailDoc = getDocumentByGUID(unid);
            if (!saveInSent) mailDoc.remove(true);
        } catch (Exception sendEx) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ContentStore", "sendMailMessage", 5264, 0, "Failed to send generate message with subject '" + subject + "' to " + toList + ".", sendEx);
            }
        } finally {
            recycleDominoObject(mailDoc);
        }
    }



    public Value readDocument(String fieldName, lotus.domino.Document document, DCADocument dcaDocument, Entry entry) throws CAException
       {

        Status   status = new Status((short) 1, (short) 1);
        Value    returnValue   = null;
        NativeAccess nAccess   = Dispatch.getNativeAccess();


        try {

            /* Figure out what field was requested */
            if ("ComposedDate".equalsIgnoreCase(fieldName))
               {
               // Only when the ComposedDate item is missing is the creation date returned in its
               // place. If the item exists, returnValue stays null here.
               if ( !document.hasItem("ComposedDate") ) {
                  Date createdDate = getCreated(document);
                  List<Object> timeValues = new ArrayList<Object>(1);
                  timeValues.add(createdDate);
                  returnValue = new Value(3, timeValues);
                  returnValue.setFieldName("ComposedDate".toUpperCase(Locale.ENGLISH));
               }
            }
            else if ("Body".equalsIgnoreCase(fieldName))
               {

                // Check for MIME body
                boolean         isEncrypted = false;
                boolean         isSigned = false;
                isEncrypted = document.isEncrypted();
                isSigned = document.isSigned();
                if ( !isSigned ) {
                   // A Sign item equal to "1" also counts as signed, even when Notes does not
                   // report the document as signed.
                   String signField = document.getItemValueString("Sign");
                   if ( signField != null && "1".equals(signField) ) {
                      isSigned = true;
                   }
                }
                // Set the encrypted flag and signed flag so TUA can receive status
                // (encrypted or not and signed or not)
                entry.setSigned(isSigned);
                entry.setEncrypted(isEncrypted);
                boolean         isDraft = isDraft(document);

                // Check if the field is stored as MIME.
                String bodyItemName = "$BODY";
                if ( document.hasItem("Body")) {
                   bodyItemName = "Body";
                }

                boolean         isMime = isFieldMime(document, bodyItemName);
                boolean deviceHtmlSupport = false;                          // device supports HTML?

                // HTML goes only to mail entries (info type -26) whose request wants HTML. Drafts
                // get HTML only on Outlook devices. The two checks below can still switch it off.
                if (dcaDocument.wantsHtmlBody() &&
                    (ActionConstants.FIELD_TYPE_EMAIL_ID == entry.getInfoType()) &&
                    ( !isDraft || cafSession.getTssDeviceType().isOutlookDevice() ))
                       deviceHtmlSupport = true;

                // No HTML body for invitations on ActiveSync or Symbian devices
                if ( (ActionConstants.SyncProtocol.ACTIVESYNC == cafSession.getProtocolType() ||
                      cafSession.getTssDeviceType().isSymbianDevice()) &&
                    ( "Notice".equals(entry.getDocFormName()) ||
                      "Appointment".equals(entry.getDocFormName()) ||
                      "ILNT_Appointment".equals(entry.getDocFormName())) )
                   deviceHtmlSupport = false;
                   
                // Do not set HTML flag for invitation without a body
                if ( ("Notice".equals(entry.getDocFormName()) ||
                     "Appointment".equals(entry.getDocFormName()) ||
                     "ILNT_Appointment".equals(entry.getDocFormName())) &&
                     !document.hasItem("Body") && !document.hasItem("$BODY") )
                   deviceHtmlSupport = false;

                // The request's HTML flag is replaced with the device decision. Everything after
                // this point, and the final entry flag, reads the updated value.
                dcaDocument.setWantsHtmlBody(deviceHtmlSupport);


                boolean streamFullMime=false;
                //If the mail message body is of MIME format and
                //1) Full MIME streaming to the device is enabled in the configuration
                //2) The device supports streamFullMime
                //3) The document is a mail item
                //4) The document is not a notice
                //Then attach the whole MIME body as an attachment to the mime document
                if( isMime && 
                	Configuration.NTS_MIME_STREAM_TO_DEVICE.getBoolean() && 
                	cafSession.getTssDeviceType().isDeviceThatSupportsFullStreamMIME() && 
                	entry.getInfoType() == ActionConstants.FIELD_TYPE_EMAIL_ID && 
                    (!"Notice".equals(entry.getDocFormName())))
                	streamFullMime = true;

                // Check S/MIME support for signed/encrypted end-to-end
                boolean smimeSignedorSealed = nAccess.isSMIMESignedOrSealed(dcaDocument);
                boolean smimeEncryptedEndToEnd = false;
                boolean smimeSignedEndToEnd = false;
                // End-to-end S/MIME flags are set only when the document is S/MIME signed or
                // sealed and the entry supports S/MIME. Otherwise both stay false.
                if (smimeSignedorSealed && isSMIMESupported(entry)) {
                    smimeEncryptedEndToEnd = dcaDocument.isSMIMEEncrypted();
                    smimeSignedEndToEnd = dcaDocument.isSMIMESigned();
                }


                // if document is encrypted and the NTS & ES are using "EncryptEmail"
                // Process S/MIME-encrypted emails using the ConvertBodyToPlainText API
                // S/MIME signed-only emails should fall-through and be processed by ConvertBodyToHtml API. 
                if ( isEncrypted && !smimeEncryptedEndToEnd && cafSession.supportsEncryptedEmail() && entry.isFullRetrieve() ) {
                    String pwd = cafSession.getBaseCredentials().getPassword();
                    if ( cafSession.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian() ) {
                        dcaDocument.setWantsPlainTextBody(true); // SyncML devices get a plain text body
                    }
                    status = nAccess.processEncryptedNote(1, 
                                                            dcaDocument, actingUserName, pwd);
                    entry.setDecryptStatus(status);
                    entry.setSigned(dcaDocument.isSigned());
                } else if ( (!isEncrypted || smimeEncryptedEndToEnd || smimeSignedEndToEnd) && 
                             (dcaDocument.wantsHtmlBody() || isMime)) {
                    // Invitations without an item name use the body item for the conversion
                    boolean clearItemName = false;
                    // When an invitation has no item name, the conversion is pointed at the body
                    // item. clearItemName records this so the name can be reset after conversion,
                    // and it also stops full-MIME streaming for these documents.
                    if ( dcaDocument.getItemName().isEmpty() &&
                         ( "Notice".equals(entry.getDocFormName()) ||
                           "Appointment".equals(entry.getDocFormName()) ||
                           "ILNT_Appointment".equals(entry.getDocFormName()) ) ) {
                        dcaDocument.setItemName(bodyItemName);
                        clearItemName = true;
                    }

                    // Stream the full MIME body when possible; S/MIME documents are only
                    // streamed when the device supports S/MIME or for end-to-end S/MIME.
                    boolean convertMime = true;
                    boolean doStreamMime = false;
                    
                    // Streaming is allowed for full-MIME candidates that are either not S/MIME or
                    // are supported S/MIME, and always for end-to-end S/MIME, except when an
                    // invitation item name was borrowed above.
                    if ( streamFullMime && ( !dcaDocument.isSMIMEEncrypted() && !dcaDocument.isSMIMESigned() || isSMIMESupported(entry) ) ||
                         smimeEncryptedEndToEnd || smimeSignedEndToEnd ) 
                        if ( !clearItemName ) 
                            doStreamMime = true;
                    
                    if ( doStreamMime) { 
                        String mimeType = "";
                        String encoding = "";
                        MIMEHeader mimeHdr = null;
                        MIMEEntity mimeBody = null;
                        int docSize = 0;
                        
                        List<Base> mimeEntities = new ArrayList<Base>();
                        List<Base> mimeHeaders = new ArrayList<Base>();
                        try {
                            mimeBody = document.getMIMEEntity("Body");
                            mimeEntities.add(mimeBody);
                            // Only non-text MIME bodies are streamed. A text body keeps
                            // convertMime true and is converted to HTML below.
                            if ( isMime && mimeBody != null && ! "text".equalsIgnoreCase(mimeBody.getContentType()) ) { // Non-text MIME types
                                // Disable mail conversion:
                                Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(false);
    
                                mimeHdr = mimeBody.getNthHeader("Content-Type");
                                mimeHeaders.add(mimeHdr);
                                if( mimeHdr != null ){
                                    mimeType = mimeHdr.getHeaderValAndParams(true);
                                }
                                // A missing or empty Content-Type header means streaming is not
                                // possible, so the body falls back to conversion.
                                if ( null != mimeType && !mimeType.isEmpty() ) {
                                    int encodingBody = mimeBody.getEncoding();
                                    switch ( encodingBody ) {
                                        case lotus.domino.MIMEEntity.ENC_QUOTED_PRINTABLE: encoding = "quoted-printable"; break;
                                        case lotus.domino.MIMEEntity.ENC_BASE64: encoding = "base64"; break;
                                        case lotus.domino.MIMEEntity.ENC_IDENTITY_7BIT: encoding = "7bit"; break;
                                        case lotus.domino.MIMEEntity.ENC_IDENTITY_8BIT: encoding = "8bit"; break;
                                        case lotus.domino.MIMEEntity.ENC_IDENTITY_BINARY: encoding = "binary"; break;
                                        // For ENC_NONE or any unknown encoding, the encoding
                                        // string stays empty, and in that case no encoding is set
                                        // on the document further down.
                                        case lotus.domino.MIMEEntity.ENC_NONE:
                                        default:
                                            break;
                                    }
                                    // The attachment size is the whole note's size, not the size
                                    // of the MIME body alone.
                                    docSize = document.getSize();
                                    convertMime = false;
                                } else {
                                    convertMime = true;
                                }
                            }
                            document.closeMIMEEntities();
                        } catch (Exception ex) {
                            // If any exception is caught, set convertMime to true;
                            // This time the MIME content will be converted to HTML
                            if (!XLog.isLoggable(XLog.SEVERE)) {
                                convertMime = true;
                            } else {
                                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5494, 0, "Exception caught while processing MIME message for full-body streaming; this message will be processed with this feature disabled.", ex);
                                convertMime = true;
                            }
                        } finally {
                            recycleDominoObjects(mimeHeaders);
                            recycleDominoObjects(mimeEntities);
                        }
                  
                        if (!convertMime) {
                            dcaDocument.setStreamFullMimeContentType(mimeType);
                            if ( ! encoding.isEmpty() )
                                dcaDocument.setStreamFullMimeEncoding(encoding);
                            
                            AttachmentObj att = new AttachmentObj(); 
                            att.setReferenceId(document.getUniversalID());
                            att.setMimeType(mimeType);
                            // End-to-end S/MIME bodies are named SMIME.p7m; all other streamed
                            // bodies are named body.mime.
                            if ( smimeEncryptedEndToEnd || smimeSignedEndToEnd )
                                att.setName("SMIME.p7m");
                            else
                                att.setName("body.mime");
                    
                            att.setStreamable(true);
                            att.setSize(docSize);
                    
                            dcaDocument.setRetrievedAttachments(true);
                            dcaDocument.addAttachmentObj(att);
                            dcaDocument.setStreamFullMime(true); // mark the body as streamed full MIME
                        } else {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5543, 0, "Stream MIME body processing failed; this message will be processed with this feature disabled.");
                            }

                            // When end-to-end S/MIME encrypted streaming fails, HTML conversion is
                            // skipped. The body is decrypted instead, but only if the
                            // Notes-encrypted and full-retrieve conditions hold; if they do not,
                            // no body is produced here.
                            if ( smimeEncryptedEndToEnd ) { 
                                   // The S/MIME encrypted emails should be processed by ConvertBodyToPlainText API
                                   if ( isEncrypted && cafSession.supportsEncryptedEmail() && entry.isFullRetrieve() ) {
                                      String pwd = cafSession.getBaseCredentials().getPassword();
                                      if ( cafSession.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian() ) {
                                          dcaDocument.setWantsPlainTextBody(true); // SyncML devices get a plain text body
                                      }
                                      status = nAccess.processEncryptedNote(1, 
                                                          dcaDocument, actingUserName, pwd);
                                      entry.setDecryptStatus(status);
                                      entry.setSigned(dcaDocument.isSigned());
                                   }
                                   convertMime = false;
                            } else
                                convertMime = true;
                        }
                    }
                    
                    if (convertMime) {
                        dcaDocument.setDocSize(this.getDocumentSize(document));
                        dcaDocument.setMime(isMime);
                        int rc = nAccess.convertBodyToHtml(dcaDocument);
    
                        // Now we clear the item name that was set before calling convertBodyToHTML or not
                        if ( clearItemName ) dcaDocument.setItemName("");
                        // Return code 413 aborts the whole sync. Codes 0, 546 and 14409 are
                        // accepted as success. Codes 570, 14938 and 47706 replace the body with a
                        // localized device message. Any other code is only logged, and processing
                        // goes on without a body.
                        if (413 == rc) {
    					    String debugInfo = "Sync canceled. Code=" + 
    						    Integer.toHexString(rc) + ". DCADocument=" + dcaDocument;
    						throw new CanceledSyncException(debugInfo);
                        }
                        // Process return code; continue on success and the tolerated codes
                        else if ( (0 != rc) && 
                                  (546 != rc) &&
                                  (14409 != rc) ) {
                           if ( 570 == rc ) {
                              StringBuilder newPlainTextMailBody = new StringBuilder();
                              newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DCA_336", cafSession.getLocale()));
                              dcaDocument.setTextField(DCADocument.BODY_PLAIN, newPlainTextMailBody.toString());
                           } else if ( 14938 == rc ) {
                              StringBuilder newPlainTextMailBody = new StringBuilder();
                              newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DCA_337", cafSession.getLocale()));
                              dcaDocument.setTextField(DCADocument.BODY_PLAIN, newPlainTextMailBody.toString());
                           } else if ( 47706 == rc ) { // Attachment Type Not Allowed
                              String plainTextBody = null;
                              // Option to read plaintext body when attachment type not allowed.
                              if ( Configuration.NTS_READ_PLAINTEXT_BODY_FOR_DISALLOWED_TYPES.getBoolean() ) {
                                 plainTextBody = getPlainTextBody(document, bodyItemName);
                              }
                              if ( null == plainTextBody ) {
                                 StringBuilder newPlainTextMailBody = new StringBuilder();
                                 newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DCA_337", cafSession.getLocale()));
                                 plainTextBody = newPlainTextMailBody.toString();
                              }
                              dcaDocument.setTextField(DCADocument.BODY_PLAIN, plainTextBody);
                           } else {
                                  CAException caEx = new CAException((short) 712, (short)0, null,
                                                                                         "convertBodyToHtml Status="+Integer.toHexString(rc));
                                  if (XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5628, 0, caEx);
                                  if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5629, 0, "Document=" + DominoConfig.dumpDocumentToString(document));
                           }
                        }
                    }

                }

                entry.setHtmlBody(dcaDocument.wantsHtmlBody());

                returnValue = dcaDocument.getFieldValue(fieldName);
                // If the device did not get HTML, an HTML body produced by MIME processing is
                // turned into plain text. A streamed full-MIME body is left alone, because its
                // Body field still has to be delivered.
                if ( dcaDocument.isMimeProcessedBody() ) {
                    // If the HTML body is not wanted, replace it with a plain text body

                    if ( !dcaDocument.wantsHtmlBody() && !dcaDocument.isStreamFullMime() ) {
                        boolean bHasBodyPlain = dcaDocument.hasField(DCADocument.BODY_PLAIN);
                        // The HTML from Body is converted only when no plain body exists yet.
                        // Either way Body is removed and the HTML flag is cleared.
                        if ( !bHasBodyPlain ) {

                           // Body_plain is not already set; set it using value in "Body".
                           Object bodyObj = dcaDocument.removeField("Body");
                           if(null != bodyObj){
                              String plainText = JSoupUtil.convertHtml2Text(bodyObj.toString());
                              dcaDocument.setTextField(DCADocument.BODY_PLAIN, plainText);
                              returnValue = dcaDocument.getFieldValue(DCADocument.BODY_PLAIN);
                           }
                           dcaDocument.setGotHtmlBody(false);
                       }
                    }
                    if ( !dcaDocument.wantsHtmlBody() &&  dcaDocument.hasField("Body") && !dcaDocument.isStreamFullMime()) {
                    // we don't want to remove body field if full MIME streamed
                        dcaDocument.removeField("Body");
                        dcaDocument.setGotHtmlBody(false);
                    }
                    // The entry's HTML flag is overwritten with whether an HTML body actually
                    // remains, replacing the value set just above.
                    entry.setHtmlBody(dcaDocument.getGotHtmlBody());
                }

                // Fix up attachments using the $TUA value
                Vector<String> tuaVector = document.getItemValue("$TUA");
                String tuaValue = null;
                // Only the first $TUA value is used. If the item is missing or empty, null is
                // passed on.
                if ((tuaVector != null) && (!tuaVector.isEmpty()))
                    tuaValue = tuaVector.get(0);
                dcaDocument.fixUpAttachments(tuaValue);

                if ( null == returnValue ) {
                    returnValue = dcaDocument.getFieldValue(DCADocument.BODY_PLAIN); // Last ditch attempt
                }

                // As a last fallback, plain text is read straight from the body item. This is
                // skipped for encrypted or streamed documents, which are handled elsewhere.
                if ( null == returnValue && document.hasItem(bodyItemName) && !isEncrypted && !dcaDocument.isStreamFullMime() ) {
                   String plainTextBody = getPlainTextBody(document, bodyItemName);
                   if ( null != plainTextBody ) {
                      dcaDocument.setTextField(DCADocument.BODY_PLAIN, plainTextBody);
                      returnValue = new Value(plainTextBody, 6);
                   }
                   if ( MainTaskUtil.runningJunit ) dcaDocument.junitValidate(cafSession);
                }

                if ( null == returnValue && XLog.isLoggable(XLog.FINEST) ) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5703, 0, "No Body for document " + document + " DCADocument=" + dcaDocument);
                }
            }
            else if ("Form".equalsIgnoreCase(fieldName)) {
                if ( document.hasItem("Form") )
                  returnValue = getField(document, "Form");
                // A missing or empty Form is returned as an empty Value named Form, never as null.
                if ( returnValue == null || returnValue.toString().isEmpty() ) {
                  returnValue = new Value("", 7);
                  returnValue.setFieldName("Form");
                }
            } 
            else if ("@USERNAME".equalsIgnoreCase(fieldName)) {
                returnValue = new Value(getActingUserName(), 8);
                returnValue.setFieldName("@USERNAME");
            }
            else if ("@URI".equalsIgnoreCase(fieldName)) {
                returnValue = new Value(getURI().toString(), 7);
                returnValue.setFieldName("@URI");
            }
            else if ("@GUID".equalsIgnoreCase(fieldName)) {
                returnValue = new Value(getGUID(document), 7);
                returnValue.setFieldName("@GUID");
            }
            else if ("StatusUpdate".equalsIgnoreCase(fieldName) && dcaDocument.wantsHtmlBody()) {
    			if ( document.hasItem("StatusUpdate") ) {
        			dcaDocument.setDocSize(this.getDocumentSize(document));
        			int rc = nAccess.convertBodyToHtml(dcaDocument);
        			if(rc == 0)
        				returnValue = dcaDocument.getFieldValue(dcaDocument.getItemName());
        			if ( returnValue == null || returnValue.toString().isEmpty() )
        				returnValue = new Value(document.getItemValueString("StatusUpdate"), 7);
    			}
            }
            else
               returnValue = getField(document, fieldName);

        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document;
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if ( 36 == errcode ) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }

            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5771, 0, debugInfo, notesEx);
            // The document dump is wrapped in its own try so that a failure while logging cannot
            // replace the original Notes error.
            try {
                if (XLog.isLoggable(XLog.FINE))  XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5775, 0, DominoConfig.dumpDocumentToString(document));
            } catch (Exception nothing) { }
            throw new CAException((short) 150, errcode, notesEx.text, debugInfo, notesEx);

        }
        return returnValue;
    }

    // remove specified field from document if present
    public boolean checkAndRemoveField(lotus.domino.Document document, String fieldName) throws CAException {
        
        if( hasField( document, fieldName ) ) {
            removeField( document, fieldName );
            return true;
        } else {
            return false;
        }
    }

   // remove specified field from document
   public void removeField(lotus.domino.Document document, String fieldName) throws CAException
   {
        try {

            // A null or invalid document is rejected with CAException 141 before any Notes call is
            // made.
            if ( null == document || ! document.isValid())
                {
                String debugInfo = "Invalid DOC="+document+", field="+fieldName+crlf+toString();
                throw new CAException((short) 141, (short) 2, "", debugInfo);
                }

            // remove field from document
            document.removeItem(fieldName);

        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC="+document+", field="+fieldName+crlf+toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 cancels the sync instead of being reported as an ordinary failure to
            // remove the field.
            if ( 36 == errcode ) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }

            if (XLog.isLoggable(XLog.SEVERE))  XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "removeField", 5841, 0, debugInfo, notesEx);
            throw new CAException((short) 141, errcode, notesEx.text, debugInfo, notesEx);
            }
        }

   /**
    *	Clears the attachments of the document through native access.
    *	@param doc A non-null reference to the Lotus Domino Document.
    */

   public void clearAttachments(lotus.domino.Document doc) throws CAException {
      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "clearAttachments", 5855, 0, doc); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      }

      NativeAccess na = Dispatch.getNativeAccess();
      int status = -1;

      // Without native access nothing is cleared and no error is raised. The exit log then shows
      // status -1.
      if (na != null) {
         try {
            status = na.clearAttachments(getServerName(), getDatabaseName(), doc.getUniversalID());
         } catch (lotus.domino.NotesException ne) {
            String comment = "Notes Exception, DOC=" + doc + ", " + crlf + toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
            // Error code 36 becomes a CanceledSyncException so the sync is treated as cancelled
            // and not as a failed write.
            if (36 == errcode) {
               throw new CanceledSyncException(comment, ne);
            }

            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "clearAttachments", 5872, 0, comment, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            }
            throw new CAException((short) 153, errcode, ne.text, comment, ne);
         }
      }

      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "clearAttachments", 5877, 0, status); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      }
   }

   /**
    *	Writes each attachment in the list to the document through native access.
    *	@param doc The Lotus Domino document. (i.e. the receiver of the attachments)
    *	@param listAtts The attachments to write.
    */

   public void setAttachment(lotus.domino.Document doc, java.util.List<AttachmentObj> listAtts) throws CAException {
      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "setAttachment", 5897, 0, doc, listAtts); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      }

      NativeAccess na = Dispatch.getNativeAccess();

      if (na != null) {
         Iterator<AttachmentObj> iterate = listAtts.iterator();
         while (iterate.hasNext()) {
            AttachmentObj aobj = iterate.next();
            try {
               int status = na.putAttachment(getServerName(), getDatabaseName(), doc.getUniversalID(), aobj.getData(), aobj.getSize(), aobj.getName());

               // Any nonzero status from putAttachment stops the loop. Attachments written before
               // it stay on the document.
               if (0 != status) {
                  String comment = "Error setting attachment data Status= 0x'" + Integer.toHexString(status) + "', tDOC=" + doc + ", name=" + aobj.getName() + ", size=" + aobj.getSize() + crlf + toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                  throw new CAException((short) 147, Status.getErrorCodeBasedOffDominoStatus(status), "", comment); //$NON-NLS-1$
               }

            } catch (NotesException ne) {
               short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
               if (36 == errcode) {
                  throw new CanceledSyncException("During set attachments", ne); //$NON-NLS-1$
               }

               if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setAttachment", 5967, 0, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
               }
               throw new CAException((short) 147, errcode, ne.text, ne);
            } // end catch ne
         } // end while iterate
      } else {
         String comment = "Error setting all attachments, DOC=" + doc + crlf + toString(); //$NON-NLS-1$
         throw new CAException((short) 147, (short) 23, "", comment); //$NON-NLS-1$
      }
   }


   public void setField(lotus.domino.Document doc, String field, int i) throws CAException {

      try {
         // The null check sits inside the try so the same failure code applies. It is thrown as a
         // CAException and is not caught by the NotesException handler.
         if (doc == null) {
            String comment = "Invalid DOC=" + doc + ", field=" + field + ", int=" + i + crlf + toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            throw new CAException((short) 130, (short) 2, "", comment); //$NON-NLS-1$
         }

         Integer in = Integer.valueOf(i);

         doc.replaceItemValue(field, in);
      } catch (NotesException ne) {
         String comment = "Notes Exception, DOC=" + doc + ", field=" + field + ", int=" + i + crlf + toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
         short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
         if (36 == errcode) {
            throw new CanceledSyncException(comment, ne);

         }

         if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setField", 6024, 0, comment, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
         }
         throw new CAException((short) 130, errcode, ne.text, comment, ne);
      }
   }

   public void setField(lotus.domino.Document doc, String field, Value value) throws CAException {
      // These overloads delegate to the seven-argument setField, passing null or false for
      // whatever the caller did not supply.
      setField(doc, field, value, null, false, null, false);
   }

   public void setField(lotus.domino.Document doc, String field, Value value, SyncObj syncObj) throws CAException {
      setField(doc, field, value, null, false, syncObj, false);
   }

   public void setField(lotus.domino.Document doc, String field, Value value, TimeZone tz, boolean overwriteRichText, boolean isNewEntry) throws CAException {
      setField(doc, field, value, tz, overwriteRichText, null, isNewEntry);
   }

   /**
    *	Copy MIME headers from the source MIME entity to the destination MIME entity.
    */

   public void copyHeaders(MIMEEntity meSrc, MIMEEntity meDst) {
      try {
         Vector allAttHeaders = meSrc.getHeaderObjects();
         for (int i = 0; i < allAttHeaders.size(); i++) {
            MIMEHeader h = (MIMEHeader) allAttHeaders.elementAt(i);
            // X-Notes-Item and X-MIMETrack are left out of the copy, compared without regard to
            // case. Every other header is recreated on the destination with its value and
            // parameters.
            if (!h.getHeaderName().equalsIgnoreCase("X-Notes-Item") && !h.getHeaderName().equalsIgnoreCase("X-MIMETrack")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               MIMEHeader mh = meDst.createHeader(h.getHeaderName());
               // A null header from createHeader is only logged at FINEST. That header is dropped
               // and copying carries on with the rest.
               if (null == mh) {
                  if (XLog.isLoggable(XLog.FINEST)) {
                     XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "copyHeaders", 6095, 0, "Could not create MIMEHeader " + h.getHeaderName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                  }
               } else {
                  mh.setHeaderValAndParams(h.getHeaderValAndParams());
                  mimeHeadersCME.add(mh);
               }
            }
         }
      } catch (NotesException ne) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "copyHeaders", 6107, 0, "Caught NotesException copying headers", ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
         }
      }
   }

   /**
    *	Copy MIME attachments from the source MIME entities to the
    *	destination parent MIME entity.
    */

   public void copyAttachments(java.util.List<MIMEEntity> listAtts, MIMEEntity parentDst, Stream s) {
      try {
         for (int i = 0; i < listAtts.size(); i++) {
            MIMEEntity me = listAtts.get(i);
            MIMEHeader mhCT = me.getNthHeader("Content-Type"); //$NON-NLS-1$
            if (null == mhCT) {
               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "copyAttachments", 6131, 0, "Skipping due to no Content-Type in headers:" + crlf + me.getHeaders()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
               }
            } else {
               // Entities without a Content-Type header are skipped because there would be no
               // content type to give setContentFromBytes.
               MIMEEntity meAttachDst = parentDst.createChildEntity();
               // The new entity is recorded before headers and content are copied, so it is still
               // tracked if a later call throws and the loop is abandoned.
               mimeEntitiesCME.add(meAttachDst);
               copyHeaders(me, meAttachDst);

               me.getContentAsBytes(s, false);
               // The source entity's own Content-Type value and encoding are passed through, so
               // the copied bytes are stored exactly as they were encoded in the source.
               meAttachDst.setContentFromBytes(s, mhCT.getHeaderValAndParams(), me.getEncoding());
               // The one Stream is shared by every attachment in the loop. Truncating it here
               // empties it, so the next entity's bytes are not appended to this entity's bytes.
               s.truncate();
            }
         }
      } catch (NotesException ne) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "copyAttachments", 6146, 0, "Caught NotesException copying attachments", ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
         }
      }
   }

   /**
    * The root comes first in the list, so callers may drop index 0 or remove the root to get only
    * the descendants.
    */
   private java.util.List<MIMEEntity> getAllMIMEEntities(MIMEEntity me) {
      java.util.List<MIMEEntity> listME = new ArrayList<MIMEEntity>();
      if (null != me) {
         listME.add(me);
         getAllMIMEEntitiesHelper(me, listME);
      }
      return listME;
   }

   /**
    * Adds the children in depth-first pre-order: each child is followed by its own subtree before
    * its next sibling. A NotesException ends the walk of the current entity's remaining children,
    * but entries already added are kept.
    */
   private void getAllMIMEEntitiesHelper(MIMEEntity me, java.util.List<MIMEEntity> listME) {
      try {
         for (MIMEEntity meChild = me.getFirstChildEntity(); null != meChild; meChild = meChild.getNextSibling()) {
            listME.add(meChild);
            getAllMIMEEntitiesHelper(meChild, listME);
         }
      } catch (NotesException ne) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getAllMIMEEntitiesHelper", 6198, 0, "Caught NotesException searching for MIME entities", ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
         }
      }
   }

   /**
    * Returns a list that is never null and is empty for a null or non-multipart entity.
    * Descendants are searched depth-first in document order, at any depth.
    */
   public java.util.List<MIMEEntity> findAttachments(MIMEEntity me, String attDisp) {
      java.util.List<MIMEEntity> listME = null;
      java.util.List<MIMEEntity> listAtts = new ArrayList<MIMEEntity>();
      try {
         if (null != me) {
            String ct = me.getContentType();
            if ("multipart".equalsIgnoreCase(ct)) { //$NON-NLS-1$
               listME = getAllMIMEEntities(me);
               // The root multipart entity is taken out, so only descendants can be returned as
               // attachments.
               listME.remove(me);

               MIMEEntity meChild;
               for (Iterator<MIMEEntity> it = listME.iterator(); it.hasNext();) {
                  meChild = it.next();
                  try {
                     MIMEHeader mhDisposition = meChild.getNthHeader("Content-Disposition"); //$NON-NLS-1$
                     // Only the header value is compared, lowercased with the English locale.
                     // attDisp must already be lowercase to match. For example, a value of
                     // "Attachment; filename=a.txt" matches "attachment" because it starts at
                     // index 0, while "inline" does not.
                     if (null != mhDisposition &&
                           mhDisposition.getHeaderVal().toLowerCase(Locale.ENGLISH).indexOf(attDisp) == 0    // the disposition value must start with attDisp
                     ) {
                        listAtts.add(meChild);
                     }
                  } catch (NotesException ne) {
                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "findAttachments", 6243, 0, "Caught NotesException searching for " + attDisp + " attachments: " + meChild, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
                     }
                  }
               }
            }
         }
      } catch (NotesException ne) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "findAttachments", 6250, 0, "Caught NotesException getting Content-Type for " + me, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
         }
      }
      return listAtts;
   }

   /**
    * Returns null when meToSearch is null or when neither an HTML nor a plain text entity
    * qualifies.
    */
   public MIMEEntity findEmailTextME(MIMEEntity meToSearch) {
      MIMEEntity meEmailText = null; // either plain or HTML text

      java.util.List<MIMEEntity> listME = getAllMIMEEntities(meToSearch);
      MIMEEntity meEmailTextTemp = null; // first plain text entity, used when no HTML is found

      for (Iterator<MIMEEntity> it = listME.iterator(); it.hasNext();) {
         MIMEEntity meChild = it.next();
         try {
            // We do NOT want to return an attachment
            // to the caller as the email text.  This
            // method is only interested in message
            // text (some "body").
            if (!meToSearch.equals(meChild) &&
                  (!"text".equalsIgnoreCase(meChild.getContentType()) || //$NON-NLS-1$
                  null != meChild.getNthHeader("Content-Disposition")) //$NON-NLS-1$
            ) {
               continue;
            }

            String subt = meChild.getContentSubType();
            // HTML wins at once. A plain entity is used only when no HTML text entity is found
            // anywhere in the tree.
            if ("html".equalsIgnoreCase(subt)) { //$NON-NLS-1$
               meEmailText = meChild;
               break;
            }
            // Only the first plain entity found is kept, so a later plain part cannot replace it.
            if (null == meEmailTextTemp && "plain".equalsIgnoreCase(subt)) { //$NON-NLS-1$
               meEmailTextTemp = meChild;
            }
         } catch (NotesException ne) {
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "findEmailTextME", 6292, 0, "Caught NotesException searching for email text", ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            }
         }
      }
      if (null == meEmailText) {
         meEmailText = meEmailTextTemp;
      }
      return meEmailText;
   }

   /**
    * Produces output only when native debugging is configured and FINEST logging is on. It has no
    * effect on the document's content.
    */
   private void dumpMIME(lotus.domino.Document doc, String desc) {
      if (!Configuration.NTS_DEBUG_NATIVE.getBoolean()) {
         return;
      }

      if (!XLog.isLoggable(XLog.FINEST)) {
         return;
      }

      SessionPrivacyInfo spi = XLogManager.getInstance().getPrivacyInfo();
      // The numbers passed to isPrivate pick which privacy settings apply. With no privacy info,
      // nothing is masked.
      boolean subjPriv = spi != null && spi.isPrivate(-242);
      boolean bodyPriv = spi != null && (spi.isPrivate(-306) ||
                                         spi.isPrivate(-243) ||
                                         spi.isPrivate(-276));

      try {
         MIMEEntity me;
         if (null != (me = doc.getMIMEEntity())) {
            // A private subject hides all the headers of the top entity, not only the subject
            // line.
            String headers = subjPriv ? "@@@ Sensitive Data Removed @@@" : crlf + me.getHeaders(); //$NON-NLS-1$
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6329, 0, desc + " has Content-Type: " + me.getContentType() + "/" + me.getContentSubType() + ", Encoding: " + me.getEncoding() + ", Headers: " + headers); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
            }

            String ct = me.getContentType();
            if ("multipart".equalsIgnoreCase(ct)) { //$NON-NLS-1$
               // Print out the top-level preamble portion (there is no boundary)

               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6333, 0, "Preamble:" + crlf + me.getPreamble()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
               }

               // Skip the first ME, it has already been dumped above,
               // and make sure each child is not null.

               java.util.List<MIMEEntity> listME = getAllMIMEEntities(me);
               MIMEEntity meChild;
               String bStart, bEnd;
               // Starting at 1 skips the root, which getAllMIMEEntities always puts first.
               for (int i = 1; i < listME.size(); i++) {
                  meChild = listME.get(i);
                  if (null != meChild) {
                     bStart = (meChild.getBoundaryStart() != null) ? meChild.getBoundaryStart() : ""; //$NON-NLS-1$
                     bEnd = (meChild.getBoundaryEnd() != null) ? meChild.getBoundaryEnd() : ""; //$NON-NLS-1$

                     String printBodyText;
                     // Attachments are logged only as a byte count, and their content never
                     // appears in the log.
                     if (!("text".equalsIgnoreCase(meChild.getContentType())) || (null != meChild.getNthHeader("Content-Disposition"))) { //$NON-NLS-1$
                        // This is an attachment, so only get the number of bytes.
                        try {
                           Stream s = getStream();
                           meChild.getContentAsBytes(s, false);
                           ByteArrayOutputStream baos = new ByteArrayOutputStream();
                           s.getContents(baos);
                           int baosSize = baos.size();
                           printBodyText = crlf + crlf + ((0 < baosSize) ? (baosSize + " bytes omitted") : ""); //$NON-NLS-1$ //$NON-NLS-2$
                           // This Stream is closed and recycled here. If anything above throws, it
                           // is neither closed nor recycled.
                           s.close();
                           recycleDominoObject(s);
                        } catch (Exception unknown) {
                           printBodyText = crlf + crlf + "UNKNOWN NUMBER bytes omitted"; //$NON-NLS-1$
                        }
                     } else {
                        if (bodyPriv) {
                           // A private body logs only the text length in place of the text.
                           printBodyText = crlf + crlf + "@@@ Sensitive Data Removed @@@ Length: " + meChild.getContentAsText().length(); //$NON-NLS-1$
                        } else {
                           printBodyText = crlf + crlf + meChild.getContentAsText();
                        }
                     }

                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6382, 0, "MIMEEntity:" + crlf + bStart + meChild.getHeaders() + printBodyText + bEnd); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
                     }
                  }

               }
            } else {
               if (bodyPriv) {
                  if (XLog.isLoggable(XLog.FINEST)) {
                     XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6390, 0, "Content: " + "@@@ Sensitive Data Removed @@@ Length: " + me.getContentAsText().length()); //$NON-NLS-1$ //$NON-NLS-2$
                  }
               } else if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6394, 0, "Content:" + crlf + me.getContentAsText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
               }
            }
         } else {
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6400, 0, desc + " is not MIME"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            }
         }
      } catch (NotesException ne) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6405, 0, "Caught NotesException dumping MIME for " + desc + " for UNID " + doc, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
         }
      } finally {
         // closeMIMEEntities runs on every path after the body, including when a NotesException
         // happened. Any failure in it is only logged.
         try {
            doc.closeMIMEEntities();
         } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6415, 0, "Exception caught closing MIME entities", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            }
         }
      }
   };

    /** Method: setSFSRBody
     * @param document - created SF/SR
     * @param originalDoc - original email
     * @param entry - sync entry
     * @param fieldName - field to be added.
     * @param value     - value of the field to be added.
     * @param tz - used for any date/times which are in date item
     * @param overwriteRichText - whether to overwrite rich text items
     * @param syncObj the SyncObj
     * @param isNewEntry - whether the entry is new
     * @throws CAException
     *
     * handles case where remote user wants SmartForward or SmartReply
     */
    public void setSFSRBody(lotus.domino.Document document,
                            lotus.domino.Document originalDoc,
                            Entry entry,
                            String fieldName, Value value, TimeZone tz,
                            boolean overwriteRichText,
                            SyncObj syncObj, boolean isNewEntry)
        throws CAException
    {
        // Holds every scratch document created by this call. The outer finally passes this list to
        // deleteDocument, so scratch documents are removed even when an exception escapes.
        final List<lotus.domino.Document> tempDocs = new ArrayList<lotus.domino.Document>();

        try
        {
            // A null document, or a Value with no entries, has nothing to merge, so the request
            // fails before any scratch document is created.
            if (document == null
                ||
                (value == null || value.getValueCount() <= 0))
            {
                String debugInfo = "Invalid DOC=" + document + ", field="
                    + fieldName + ISyncConstants.CRLF + toString();
                throw new CAException((short) 133,
                                      (short) 2, "",
                                      debugInfo);
            }

            //Data in Value is from an respond to a forward/replyto

            final lotus.domino.Document tempDocument = createDocument();
            // Registered before anything else can throw, so the outer finally always removes it.
            tempDocs.add(tempDocument);
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6459, 0,
                    "tempDocument to hold new response: " + tempDocument);

            //convert the Value into tempDocument

            // we don't want ANY conversion to MIME, otherwise files
            // converted to MIME will be converted back when we access contents again!
            Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(false);

            // Conversion to MIME was switched off just before this call, so the new text keeps its
            // native form in tempDocument.
            setField(tempDocument, fieldName, value, tz,
                     overwriteRichText, syncObj, isNewEntry);

            // The branch depends on how the original mail's Body is stored. MIME bodies are
            // rebuilt entity by entity. Rich text bodies are merged with appendRTItem in the else
            // branch.
            if (isFieldMime(originalDoc, "Body"))
            {
                // MIME exceptions are caught so MIME cleanup still occurs
                boolean mimeClosed = false;
                // MIME errors are logged and not rethrown, so the method returns normally even if
                // the MIME body was not rebuilt. The finally block still closes the entities and
                // recycles the tracked objects.
                try
                {
                    // first, get rid of objects to track in the cleanup,
                    // in case any were left over from an earlier problem.

                    recycleDominoObjects(mimeHeadersCME);
                    // The lists are fields and can still hold objects from an earlier call that
                    // failed before its cleanup ran. Emptying them first keeps those objects out
                    // of this run's tracking.
                    recycleDominoObjects(mimeEntitiesCME);
                    recycleDominoObjects(streamsCME);

                    // Dumps both inputs before any change, to help trace the MIME structure.
                    dumpMIME(tempDocument, "SFSR request");
                    dumpMIME(originalDoc, "original email");

                    // Object Lifecycle:
                    //    all objects are tracked in our general cleanup
                    //    list, and thus are recycled just before leaving
                    //    this block!

                    // key MIME references
                    MIMEEntity origME = originalDoc.getMIMEEntity();
                    // The original entity is tracked like all the others and is recycled in the
                    // finally block.
                    mimeEntitiesCME.add(origME);
                    final MIMEEntity tempME = tempDocument.getMIMEEntity();
                    mimeEntitiesCME.add(tempME);

                    // other variables used
                    Stream contentStream = getStream();
                    // A single Stream is shared by every content read and write below. Each use
                    // must truncate it afterwards, or the next read would pick up leftover bytes.
                    streamsCME.add(contentStream);
                    byte[] newHtmlTextBytes = null;
                    //find our inline text section of the tempDocument request body
                    MIMEEntity reqTextHtmlME = findEmailTextME(tempME);
                    //default encoding & charset for the new email text section
                    int reqEncoding = 1725;
                    // If the request has no text section, the new body is labelled UTF-8.
                    String reqCharset = "UTF-8";
                    // The request's own charset and encoding are kept so the merged body is
                    // written back in that same charset and encoding.
                    if (null != reqTextHtmlME)
                    {
                        mimeEntitiesCME.add(reqTextHtmlME);
                        reqEncoding = reqTextHtmlME.getEncoding();
                        reqCharset = reqTextHtmlME.getCharset();
                        // A missing or empty charset label is treated as UTF-8.
                        if (null == reqCharset || reqCharset.isEmpty())
                        {
                            if (XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6533, 0,
                                    "no charset found for SFSR request, so assuming UTF-8");
                            reqCharset = "UTF-8";
                        }
                        else
                        {
                            //replace gb2312 with the more complete gbk charset
                            reqCharset = reqCharset.replaceAll("[Gg][Bb]2312", "GBK");
                        }
                        //extract bytes from the request body for later concatenation.
                        reqTextHtmlME.getContentAsBytes(contentStream, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        contentStream.getContents(baos);
                        // Emptied right away so the original mail's content can be read into the
                        // same stream.
                        contentStream.truncate(); //get ready for re-use
                        newHtmlTextBytes = baos.toByteArray();
                        // An empty text section is handled the same as a missing one.
                        // newHtmlTextBytes stays null, and the original text alone becomes the
                        // body.
                        if (null != newHtmlTextBytes && newHtmlTextBytes.length > 0)
                        {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6551, 0,
                                "SFSR request text section has Content-Type: " +
                                reqTextHtmlME.getContentType() + '/' + reqTextHtmlME.getContentSubType() +
                                "; charset=" + reqCharset + " with " + newHtmlTextBytes.length +
                                " bytes of data, encoding=" + reqEncoding);
                            //if the email text body was text/plain, wrap it for html properly
                            if ("plain".equalsIgnoreCase(reqTextHtmlME.getContentSubType()))
                            {
                                ByteArrayOutputStream htmlText = new ByteArrayOutputStream();
                                htmlText.write("<html><body><pre>".getBytes(reqCharset));
                                htmlText.write(newHtmlTextBytes);
                                htmlText.write("</pre></body></html>".getBytes(reqCharset));
                                newHtmlTextBytes = htmlText.toByteArray();
                            }
                        }
                        else
                        {
                            newHtmlTextBytes = null;
                            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6569, 0,
                                "SFSR request associated with original mail " + originalDoc + " has no body text");
                        }
                    }
                    else if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6574, 0,
                        "SFSR request associated with original mail " + originalDoc + " has no text section");

                    //find our inline text section of the original email we're attaching to the body
                    MIMEEntity origTextHtmlME = findEmailTextME(origME);
                    // When the original mail has no text section, only the new text is used, and
                    // newHtmlTextBytes may stay null.
                    if (null != origTextHtmlME)
                    {
                        mimeEntitiesCME.add(origTextHtmlME);
                        String origCharset = origTextHtmlME.getCharset();
                        if (null == origCharset || origCharset.isEmpty())
                        {
                            if (XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6585, 0,
                                    "no charset found for original email, so assuming UTF-8");
                            origCharset = "UTF-8";
                        }
                        else
                        {
                            //replace gb2312 with the more complete gbk charset
                            origCharset = origCharset.replaceAll("[Gg][Bb]2312", "GBK");
                        }
                        //extract bytes from the original email body for later concatenation.
                        origTextHtmlME.getContentAsBytes(contentStream, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        contentStream.getContents(baos);
                        // Emptied so the stream is clear when the body is written later.
                        contentStream.truncate(); //get ready for re-use
                        if (0 < baos.size())
                        {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6600, 0,
                                "original request text section has Content-Type: " +
                                origTextHtmlME.getContentType() + '/' + origTextHtmlME.getContentSubType() +
                                "; charset=" + origCharset + " with " + baos.size() +
                                " bytes of body data, encoding=" + origTextHtmlME.getEncoding());
                            byte[] origHtmlTextBytes = null;
                            //if the original mail charset isn't the same as the SFSR request,
                            //convert the original text to the charset of the SFSR request
                            if (!reqCharset.equalsIgnoreCase(origCharset))
                            {
                                if (XLog.isLoggable(XLog.FINEST))
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6609, 0,
                                        "converting original text from " + origCharset + " to " + reqCharset);
                                origHtmlTextBytes = baos.toString(origCharset).getBytes(reqCharset);
                            }
                            else
                                origHtmlTextBytes = baos.toByteArray();
                            //if the original email text body was text/plain, wrap it for html properly
                            if ("plain".equalsIgnoreCase(origTextHtmlME.getContentSubType()))
                            {
                                ByteArrayOutputStream htmlText = new ByteArrayOutputStream();
                                htmlText.write("<pre>".getBytes(reqCharset));
                                htmlText.write(origHtmlTextBytes);
                                htmlText.write("</pre>".getBytes(reqCharset));
                                origHtmlTextBytes = htmlText.toByteArray();
                            }
                            else
                                origHtmlTextBytes = MIMEUtil.getHTMLBody(origHtmlTextBytes, reqCharset);
                            //if there is no new body, just use the original body
                            if (null == newHtmlTextBytes)
                            {
                                if (XLog.isLoggable(XLog.FINEST))
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6635, 0,
                                        "No new email text, so using just the original email text");
                                newHtmlTextBytes = origHtmlTextBytes;
                            }
                            else
                            {
                                //if we can find </body> in the new email text, insert the body section of the original
                                //email there.  If there's no </body> just append the original email at the end of the new text.
                                int endBodyHtmlIdx = StringUtil.lastIndexOfCI(newHtmlTextBytes, "</body>".getBytes(reqCharset), 0);
                                if (endBodyHtmlIdx > 0)
                                {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6644, 0,
                                            "Inserting original email text before SFSR body end tag at index " + endBodyHtmlIdx);
                                    ByteArrayOutputStream htmlText = new ByteArrayOutputStream();
                                    htmlText.write(Arrays.copyOfRange(newHtmlTextBytes, 0, endBodyHtmlIdx));
                                    htmlText.write(origHtmlTextBytes); //use just the body
                                    htmlText.write(Arrays.copyOfRange(newHtmlTextBytes, endBodyHtmlIdx, newHtmlTextBytes.length));
                                    newHtmlTextBytes = htmlText.toByteArray();
                                }
                                else
                                {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6655, 0,
                                            "Appending original email text to SFSR text");
                                    //no new html body found, just add in the original email text
                                    ByteArrayOutputStream htmlText = new ByteArrayOutputStream();
                                    htmlText.write(newHtmlTextBytes);
                                    htmlText.write(origHtmlTextBytes);
                                    newHtmlTextBytes = htmlText.toByteArray();
                                }
                            }
                        }
                        else if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6665, 0,
                            "original mail " + originalDoc + " associated with SFSR request has no body text");
                    }
                    else if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6670, 0,
                        "original mail " + originalDoc + " associated with SFSR request has no text section");

                    //copy the original mail attachments:
                    //first, identify the various types of attachments in the original

                    //Inline Attachments from the SFSR request and the original mail are always sent
                    List<MIMEEntity> inlines;
                    //Copy them both to the reply mail
                    inlines = findAttachments(tempME, "inline");
                    // Inline parts of both mails are always carried over, since the merged HTML
                    // can refer to them.
                    inlines.addAll(findAttachments(origME, "inline"));

                    //Non-Inline Attachments from the SFSR request, if any, are always sent
                    List<MIMEEntity> noninlines;
                    noninlines = findAttachments(tempME, "attachment");

                    // Which original non-inline attachments are kept depends on the device type.
                    // On ActiveSync, field -284 being present means SmartReply and all are
                    // dropped; otherwise it is SmartForward and all are kept. On SyncML, other
                    // than WM and Symbian, only those named in the ref-id list (-289) are kept. On
                    // any other device none are kept.
                    if (getCafSession().getTssDeviceType().isActiveSyncDevice())
                    {
                        //If we have in-progress smartreply, do not add the original non-inline attachments to SFSR
                        String smartReply = syncObj.getData().getFieldValueAsString(-284);
                        if (null != smartReply)
                        {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6688, 0,
                                "Skipping all non-inline attachments from the original mail for EAS SmartReply");
                        }
                        //Add all the original non-inline attachments for sending a smartforward.
                        else
                        {
                            List<MIMEEntity> origAtts = findAttachments(origME, "attachment");
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6693, 0,
                                "Adding " + origAtts.size() + " original non-inline attachments to the "
                                            + noninlines.size() + " new non-inline attachments for EAS SmartForward");
                            noninlines.addAll(origAtts);
                        }
                    }
                    //Devices which are neither EAS nor WM nor Symbian devices send in the ref ids of the original
                    //attachments to keep with the original email body
                    else if (getCafSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian())
                    {
                        String keepRefIds = syncObj.getData().getFieldValueAsString(-289);
                        // Called before the empty check, so origFileNamesSFSR is filled for this
                        // request. The contains() calls below depend on that.
                        setOrigFileNamesFromRefIds(keepRefIds);
                        if (null != keepRefIds && !keepRefIds.isEmpty())
                        {
                            List<MIMEEntity> origAtts = findAttachments(origME, "attachment");
                            //For each attachment in the original mail
                            for (int i = 0; i < origAtts.size(); i++)
                            {
                                MIMEEntity att = origAtts.get(i);
                                String attNameCT = "";
                                String attNameCD = "";
                                //search for the attachment name in the Content-Type header and Content-Disposition header
                                MIMEHeader attHdr = att.getNthHeader("Content-Type");
                                // The file name can appear in Content-Type (name) or in
                                // Content-Disposition (filename). Both are normalised the same
                                // way, and the attachment is kept if either one matches.
                                attNameCT = (null == attHdr ? "" : attHdr.getParamVal("name"));
                                if (!attNameCT.isEmpty())
                                {
                                    // Removes one matching pair of outer quotes, single or double.
                                    // Example: "\"a.pdf\"" becomes a.pdf. A lone quote character
                                    // is left as it is.
                                    if (attNameCT.length() >= 2 && "'\"".indexOf(attNameCT.charAt(0)) >= 0
                                        && "'\"".indexOf(attNameCT.charAt(attNameCT.length()-1)) >= 0)
                                        attNameCT = attNameCT.substring(1, attNameCT.length()-1);
                                    attNameCT = MIMEUtil.decodeRfc2047(attNameCT);
                                    attNameCT = AttachmentObj.fixFileName(attNameCT);
                                    // Lowercased with ENGLISH and trimmed, so the comparison is
                                    // case-insensitive and the result does not depend on the
                                    // server's locale.
                                    attNameCT = attNameCT.toLowerCase(Locale.ENGLISH).trim();
                                }
                                attHdr = att.getNthHeader("Content-Disposition");
                                attNameCD = (null == attHdr ? "" : attHdr.getParamVal("filename"));
                                if (!attNameCD.isEmpty())
                                {
                                    if (attNameCD.length() >= 2 && "'\"".indexOf(attNameCD.charAt(0)) >= 0
                                        && "'\"".indexOf(attNameCD.charAt(attNameCD.length()-1)) >= 0)
                                        attNameCD = attNameCD.substring(1, attNameCD.length()-1);
                                    attNameCD = MIMEUtil.decodeRfc2047(attNameCD);
                                    attNameCD = AttachmentObj.fixFileName(attNameCD);
                                    attNameCD = attNameCD.toLowerCase(Locale.ENGLISH).trim();
                                }
                                //if either type of filename is in the list of attachments that should be kept, add the attachment
                                if (origFileNamesSFSR.contains(attNameCT) || origFileNamesSFSR.contains(attNameCD))
                                {
                                    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6785, 0,
                                        "Adding original attachment '" + attNameCT + "' or '" + attNameCD + "' because it is in the fileRefId list to keep");
                                    //add the attachment to the set that will be stored in the email
                                    noninlines.add(att);
                                }
                                else
                                    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6791, 0,
                                        "Skipping original attachment '" + attNameCT + "' because it is not in the fileRefId list to keep");
                            }
                        }
                        else
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6709, 0,
                                "Skipping all non-inline attachments from the original mail because fileRefId list is empty");
                    }
                    //for all other devices ignore all original non-inline attachments in the SFSR
                    else
                    {
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6799, 0,
                            "Skipping all non-inline attachments from the original mail because the device type does not support SFSR");
                    }

                    //delete the original document body and attachments from the new document
                    document.removeItem("Body");

                    // create the entity to hold the mail body MIME
                    final MIMEEntity outdocME = document.createMIMEEntity();
                    mimeEntitiesCME.add(outdocME);

                    //set the same headers in our newly created document body
                    //as were in the request retrieved from the request email from the user
                    copyHeaders(tempME,outdocME);

                    //multipart/related MIME Entity (child of multipart/mixed if there are attached files)
                    MIMEEntity mrelME = null;
                    //MIME Entity for the text body
                    MIMEEntity textME = null;

                    //	if attachmentFiles (noninline) files present,
                    //		create multipart/mixed as typeParent and a sub-part as textParent
                    //  else if inline attachments present,
                    //		create multipart/related for textParent
                    //  otherwise just use typeParent and body part

                    if (!noninlines.isEmpty())
                    {
                        MIMEHeader mmixHdr = outdocME.getNthHeader("Content-Type");
                        if (null == mmixHdr)
                            mmixHdr = outdocME.createHeader("Content-Type");
                        mimeHeadersCME.add(mmixHdr);
                        mmixHdr.setHeaderVal("multipart/mixed");
                        mrelME = outdocME.createChildEntity();
                        mimeEntitiesCME.add(mrelME);
                        // Non-inline attachments become siblings of mrelME under the
                        // multipart/mixed part.
                        copyAttachments(noninlines, outdocME, contentStream);
                    }
                    else
                    {
                        mrelME = outdocME;
                    }

                    // And now, we create a multipart/related structure for the
                    // "Related" format attachments
                    if (!inlines.isEmpty())
                    {
                        MIMEHeader mrelHdr = mrelME.getNthHeader("Content-Type");
                        if (null == mrelHdr)
                            mrelHdr = mrelME.createHeader("Content-Type");
                        mimeHeadersCME.add(mrelHdr);
                        mrelHdr.setHeaderVal("multipart/related");
                        textME = mrelME.createChildEntity();
                        mimeEntitiesCME.add(textME);
                        copyAttachments(inlines, mrelME, contentStream);
                    }
                    else
                    {
                        textME = mrelME;
                    }

                    //now copy the body itself

                    String contentType = reqCharset.isEmpty() ? "text/html" : "text/html; charset=" + reqCharset;
                    // If both mails had no text, newHtmlTextBytes is still null at this point.
                    contentStream.write(newHtmlTextBytes);
                    textME.setContentFromBytes(contentStream, contentType, 1730);
                    contentStream.truncate();

                    // The content is set with one encoding code and then re-encoded with the
                    // request's own encoding, or the default chosen earlier.
                    textME.encodeContent(reqEncoding);

                    // force the close of the transient MIME stuff
                    // and mark it closed manually so the finally block
                    // knows
                    document.closeMIMEEntities(true);
                    originalDoc.closeMIMEEntities(false);
                    tempDocument.closeMIMEEntities(false);
                    mimeClosed = true;
                    dumpMIME(document, "rebuilt Smart Forward/Reply");

                    //create link between documents and save them
                    final lotus.domino.Document origDoc = entry.getOriginalDoc();
                    if (null != origDoc)
                    {
                        linkDocuments(origDoc, document);
                        updateDocument(origDoc);
                    }
                    updateDocument(document);
                    closeDocument(document);
                    // MIME conversion is turned back on only on this success path. If an exception
                    // is caught above, the setting stays off.
                    Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(true);
                    // Scratch documents are deleted here already. The outer finally deletes the
                    // same list again.
                    deleteDocument(tempDocs, true, false);
                }
                catch (Exception ex)
                {
                    if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6898, 0,
                        "Exception caught building SFSR from original mail " + originalDoc + " using MIME", ex);
                }
                finally
                {
                    // Reached only when the build failed before closing. Every document is closed
                    // without saving, so a half-built MIME tree is not written.
                    if (!mimeClosed)
                    {
                        //close the MIME entities if we haven't already
                        try
                        {
                            document.closeMIMEEntities(false);
                            originalDoc.closeMIMEEntities(false);
                            tempDocument.closeMIMEEntities(false);
                        }
                        catch (Exception e)
                        {
                            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6912, 0,
                                "Exception caught while closing MIME entities", e);
                        }
                    }

                    recycleDominoObjects(mimeHeadersCME);
                    recycleDominoObjects(mimeEntitiesCME);
                    recycleDominoObjects(streamsCME);
                }
            }
            else
            {
                // These markers say the note holds native MIME. They are removed before the save
                // so that tempDocument is handled as rich text below.
                Item item;
                item = tempDocument.getFirstItem("$NoteHasNativeMime");
                if (null != item) item.remove();
                item = tempDocument.getFirstItem("$MIMETrack");
                if (null != item) item.remove();
                item = tempDocument.getFirstItem("MIME_Version");
                if (null != item) item.remove();

                // Saved while MIME conversion is off, before conversion is turned back on.
                tempDocument.save(true, false);

                Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(true);

                // The cast assumes setField left Body as rich text. Any other item type throws
                // ClassCastException here.
                final RichTextItem tempDocumentBody = (RichTextItem) tempDocument
                    .getFirstItem("Body");

                //separate the new text from the original body
                tempDocumentBody.appendText(crlf);
                // Each save makes earlier Body handles stale, so Body is fetched again after every
                // save.
                tempDocument.save(true, false);

                //tempDocumentBody could be invalid after save, get it again
                RichTextItem tempDocumentBody2
                    = (RichTextItem) tempDocument.getFirstItem("Body");

                String originalFormType = getFieldAsString(originalDoc, "Form");

                //when the original mail is encrypted, only append a replacement message
                if (originalDoc.isEncrypted())
                {
                    if (getCafSession().getTssDeviceType().isActiveSyncDevice())
                    {
                        CompanionUrlBuilder companionUrl =
                            new CompanionUrlBuilder( syncObj.getUserID(),
                                                     Long.toString(syncObj
                                                                   .getParentFolderLguid()),
                                                     cafSession.getDeviceId(),
                                                     cafSession
                                                     .getExternalServerURL());

                        StringBuilder newPlainTextMailBody = new StringBuilder();
                        CafMailTransforms.generateReplacementMessage(cafSession.getTssDeviceType(),
                                                                     ActionConstants.FIELD_TYPE_EMAIL_ID,
                                                                     "ESM_DEVICE_100",
                                                                     companionUrl,
                                                                     syncObj.getLGUID(),
                                                                     cafSession.getLocale(),
                                                                     null,
                                                                     newPlainTextMailBody);
                        tempDocumentBody2.appendText(newPlainTextMailBody
                                                    .toString());
                    }
                    else
                    {
                        tempDocumentBody2.appendText( MsgResource.getDeviceMessage( "ESM_DEVICE_130", cafSession.getLocale()));
                    }
                }
                else if (originalDoc.hasItem("Body"))
                {
                    // The original mail is copied into a scratch document, so attachments can be
                    // removed without changing the original.
                    lotus.domino.Document originalDocCopy = createDocument();
                    tempDocs.add(originalDocCopy);
                    originalDoc.copyAllItems(originalDocCopy, true);

                    //ADDING ORIGINAL DOCUMENT PARTS HERE
                    final String copyDocUNID = originalDocCopy.getUniversalID();
                    Item docCopyBodyItem = originalDocCopy.getFirstItem("Body");

                    Set<EmbeddedObject> setRemoveEOs = new HashSet<EmbeddedObject>();

                    //For an ActiveSync SmartReply, remove the original non-inline attachments
                    if (getCafSession().getTssDeviceType().isActiveSyncDevice()
                        && null != syncObj.getData().getFieldValueAsString(-284))
                    {
                        // On an ActiveSync SmartReply, every embedded object whose type code is
                        // 1454 is queued for removal.
                        Vector<Object> embeddedObjects; // note: must be Vector for embeddedObjects!
                        embeddedObjects = originalDocCopy.getEmbeddedObjects();

                        if (!embeddedObjects.isEmpty())
                        {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7019, 0,
                                "Removing all original non-inline attachments from EAS SmartReply");
                            for (int i = 0; i < embeddedObjects.size(); i++)
                            {
                                EmbeddedObject embeddedObject = (EmbeddedObject) embeddedObjects.get(i);
                                if (EmbeddedObject.EMBED_ATTACHMENT == embeddedObject.getType())
                                {
                                    setRemoveEOs.add(embeddedObject);
                                }
                            }
                        }
                    }
                    //SyncML devices other than WM and Symbian send the ids of the original attachments to keep.
                    //The filenames in the refids are used to decide which original non-inline attachments
                    //to keep; all others are removed.
                    else if (getCafSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian())
                    {
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7039, 0,
                            "Saving originalDocCopy, with UNID: " + copyDocUNID + " before readDocument");
                        // The copy is saved first, because DCADocument opens it by UNID below.
                        updateDocument(originalDocCopy);
                        //we need to read the document into a DCADocument so we can generate a list of attachments to iterate over
                        final DCADocument dcaDocument = new DCADocument(getServerName(), getDatabaseName(), copyDocUNID, true, false, true, getCafSession(), entry.getInfoType());
                        final Entry dummyEntry = new Entry(ContentStore.this, entry.getInfoType(), false);
                        dummyEntry.setDocFormName(entry.getDocFormName());
                        dummyEntry.setFullRetrieve(true);
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7055, 0,
                            "Read originalDocCopy to generate attachment list");
                        readDocument(fieldName, originalDocCopy, dcaDocument, dummyEntry);
                        // Body is fetched again because readDocument may have invalidated the
                        // handle taken before it.
                        docCopyBodyItem = originalDocCopy.getFirstItem("Body");
                        //if we have attachment objects generated, check each one to see whether we should keep or remove it
                        if (dcaDocument.hasRetrievedAttachments())
                        {
                            //For SFSR, we get the refIds from the sync item
                            String keepRefIds = syncObj.getData().getFieldValueAsString(-289);
                            setOrigFileNamesFromRefIds(keepRefIds);
                            for (final AttachmentObj attachment : dcaDocument.getAttachments())
                            {
                                final String aname = attachment.getSourceName();
                                //inline attachments are always kept along with the email body
                                if (!attachment.getIsEmbedded())
                                {
                                    // The name is lowercased with ENGLISH, the same as the MIME
                                    // path, to match the keep list. When no ref ids were sent,
                                    // every non-inline attachment is removed.
                                    if (null != keepRefIds && !keepRefIds.isEmpty()
                                        && origFileNamesSFSR.contains(aname.toLowerCase(Locale.ENGLISH)))
                                    {
                                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7099, 0,
                                            "Keeping original attachment '" + aname + "' because it is in the fileRefId list to keep");
                                    }
                                    else
                                    {
                                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7082, 0,
                                            "Removing original attachment '" + aname + "' because " + (null != keepRefIds && !keepRefIds.isEmpty()
                                                ? "it is not in the fileRefId list to keep" : "removing all non-inlines because the fileRefId list is empty"));
                                        EmbeddedObject eo = originalDocCopy.getAttachment(aname);
                                        if (null != eo)
                                            setRemoveEOs.add(eo);
                                        else
                                          if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7094, 0,
                                              "Could not find embedded object for original attachment '" + aname + "'");
                                    }
                                }
                                else
                                    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7105, 0,
                                        "Keeping original attachment '" + aname + "' because it is inline");
                            }
                        }
                    }

                    //docCopyBodyItem could be a RichTextItem or a text item at this time.
                    //Its contents are appended to the body of tempDocument.
                    boolean removedEOs = false;
                    List<EmbeddedObject> embeddedObjects = null;
                    if (!setRemoveEOs.isEmpty())
                    {
                        // a RichTextItem holds its own embedded objects, otherwise take them from the document
                        if (Item.RICHTEXT == docCopyBodyItem.getType())
                            embeddedObjects = ((RichTextItem) docCopyBodyItem).getEmbeddedObjects();
                        else
                                embeddedObjects = originalDocCopy.getEmbeddedObjects();
                        for (EmbeddedObject eo : embeddedObjects)
                        {
                            if (setRemoveEOs.contains(eo))
                            {
                                //for rich text, append a description of the removed attachment
                                if (Item.RICHTEXT == docCopyBodyItem.getType())
                                {
                                    // A line break is added before the first removal note only, so
                                    // consecutive notes stay together.
                                    if (!removedEOs) ((RichTextItem) docCopyBodyItem).appendText(crlf);
                                    ((RichTextItem) docCopyBodyItem).appendText(crlf + MsgResource.getDeviceMessage(
                                        "ESM_DCA_338", cafSession.getLocale(),
                                        eo.getName(), StringUtil.normalizeCanonicalAddress(cafSession.getUserId())));
                                }
                                eo.remove();
                                removedEOs = true;
                            }
                        }
                    }
                    // Rich text is appended with its formatting. Any other item type gets only its
                    // text.
                    if (Item.RICHTEXT == docCopyBodyItem.getType())
                    {
                        tempDocumentBody2.appendRTItem((RichTextItem) docCopyBodyItem);
                    }
                    else
                    {
                        //it is a plain text item, so get the contents
                        // and append them to the tempDocumentBody (corresponding to the new Body item)
                        if (removedEOs)
                        {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7166, 0,
                                "Saving originalDocCopy, with UNID: " + copyDocUNID + " after removing embeddedObjects");
                            // A non-rich-text body is read with getText. It needs a save and a
                            // fresh handle, because the removals made the old handle stale.
                            updateDocument(originalDocCopy);
                            //the body item will be invalid after the save, and hence we have to
                            //get a fresh handle on it.
                            docCopyBodyItem = originalDocCopy.getFirstItem("Body");
                        }
                        String textBody = docCopyBodyItem.getText();
                        if (null != textBody)
                        {
                            tempDocumentBody2.appendText(textBody);
                        }
                    }

                    recycleDominoObject( docCopyBodyItem );

                }
                else if ("Notice".equalsIgnoreCase(originalFormType))
                {
                    String comments =
                        getRichTextCalendarFieldAsString(originalDoc,
                                                         "StatusUpdate",
                                                         RichTextRetrieve.AS_PLAIN_TEXT,
                                                         getInfoTypeFromDocument(originalDoc));
                    if ( null != comments )
                    {
                        tempDocumentBody2.appendText(comments);
                    }
                }

                // Saved so the appended parts are written before Body is fetched again and copied
                // into the target.
                tempDocument.save(true, false);

                tempDocumentBody2 = (RichTextItem) tempDocument
                    .getFirstItem("Body");

                // first delete any previous body field, then append the new body
                document.removeItem("Body");

                RichTextItem newDocumentBody = document.createRichTextItem("Body");

                newDocumentBody.appendRTItem(tempDocumentBody2);

                //create link between documents and save it after the above setproperty on body
                final lotus.domino.Document origDoc = entry.getOriginalDoc();
                if (null != origDoc)
                {
                    linkDocuments(origDoc, document);
                    updateDocument(origDoc);
                }

                //remap the mapping data to the new document's UNID
                if (IActionTypes.ACTIONTYPE_UPDATE == syncObj.getActionType() )
                {
                    try
                    {
                        SyncDataStore.getInstance().remapMappingData(syncObj.getGUID(), syncObj.getFolderName(), syncObj.getLGUID(), document.getUniversalID(), syncObj .getParentFolderGuid(),
                            ActionConstants.FIELD_TYPE_EMAIL_ID, syncObj.getLGUID(), cafSession.getAccountID());
                    }
                    catch (PersistenceException e)
                    {
                        if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7230, 0, e);
                    }
                }

                if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7235, 0,
                    "Saving SFSR: " + document);
                updateDocument(document);
                recycleDominoObject(newDocumentBody);
                recycleDominoObject(tempDocumentBody2);
                closeDocument(document);
            }

        }
        catch (NotesException notesEx)
        {
            final String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + ISyncConstants.CRLF + toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 means the sync was cancelled. It is rethrown as CanceledSyncException
            // instead of CAException, so callers can stop without handling it as a data error.
            if (36 == errcode)
            {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7258, 0, debugInfo, notesEx);
            throw new CAException((short) 133, errcode,
                                  notesEx.text, debugInfo, notesEx);
        }
        finally
        {
            deleteDocument(tempDocs, true, false);
        }

    }
  
  public void setField(lotus.domino.Document document, String fieldName, Value value, TimeZone tz, boolean overwriteRichText, SyncObj syncObj, boolean isNewEntry) throws CAException
  {
    //Note that the input document above is passed by reference, so when it is modified inside this method
    //It also gets modified outside, in the calling method. So, any field updates to the 
    //document, which happen inside this method also gets reflected in the caller
    try
    {
      // A null document is reported as a CAException before any work is done, rather than failing
      // later with a NullPointerException.
      if (document == null)
      {
        String extendedDebugInfo = "Invalid DOC=" + document + ", field=" + fieldName + crlf + this.toString();
        throw new CAException((short) 133, (short) 2, "", extendedDebugInfo);
      }
      
      // A null or empty Value leaves the document untouched. The existing item is neither cleared
      // nor removed.
      if (value != null && value.getValueCount() > 0)
      {
        // Value type codes: 3 and 4 are date lists, 6 is rich text, 8 is names
        int valueType = value.getType();
        if (valueType == 4 || valueType == 3)
        {		
          List<Date> timeValues = value.getValues();
          List<Base> dateTimeValues = new Vector<Base>();
          Iterator<Date> iterator = timeValues.iterator();
          int offset = 0;

          if (tz != null)
          {
            // The offset is computed once from the zone's raw offset. Daylight saving is chosen
            // per value further down.
            offset = TimeZoneUtil.getLotusTimeZoneOffset(tz.getRawOffset());
          }
          
          //Provide a maximum interval so we don't get huge amounts of calendar entries if it gets infinite recurrences
          int intervals = 0;
          int prefInterval = Configuration.NTS_INTERNAL_MAXIMUM_RECUR_LIMIT.getInt();
          int totalInterval = value.size();
          
          // Truncation only applies to new entries with at least the configured recurrence limit
          // of values. The loop body runs at most once in effect: it caps totalInterval at
          // prefInterval whenever DateFieldsToLimit is non-empty, whatever the field name. If
          // DateFieldsToLimit is empty, nothing is capped.
          for(int arrayCount = 0; isNewEntry && totalInterval >= prefInterval && arrayCount < DateFieldsToLimit.size(); arrayCount++){
            totalInterval = prefInterval;
            if (XLog.isLoggable(XLog.FINER) && ("CalendarDateTime".equalsIgnoreCase(fieldName) || "ILNT_CalendarDateTime".equalsIgnoreCase(fieldName))) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setField",
                                 7312,
                                 0,
                                 "Calendar entries being truncated from " + value.size() + " down to " + prefInterval);
              }
            }
          }
          
          
          // The intervals counter also counts skipped epoch values, so with a cap of 100 and two
          // zero dates among the first 100, only 98 DateTime values are written.
          while (iterator.hasNext() && intervals < totalInterval)
          {
            intervals++;
            
            DateTime dateTime;
            Date time = iterator.next();
            
            //Skip epoch values of type 3
            if(time.getTime()==0 && value.getType() == 3){
              continue;
            }
            
            if ("Birthday".equals(fieldName) || "Anniversary".equals(fieldName) )
            {
              //Here, we add a full 12 hours, then take the GMT date and set it in Domino
              //as a date/time zone independent value.
              //No need to play around with whether or not we're in daylight savings time.
              Date safeTime = new Date((time.getTime()+43200000L));
              dateTime = Dispatch.getDispatchThreadData().getNotesSessionEither().createDateTime(safeTime);
              GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
              gc.setTime(safeTime);
              //Minutes, Seconds and Milliseconds are irrelevant
              dateTime.setLocalDate(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH)+1, gc.get(Calendar.DATE)); //<-- +1 to MONTH because of GC's 0-value.
              
              dateTime.setAnyTime();
            }
            else
            {
              dateTime = Dispatch.getDispatchThreadData().getNotesSessionEither().createDateTime(time);
            }
            
            if (tz != null)
            {
              // Daylight time is judged from the original instant, not from the shifted birthday
              // time, so both branches use the same DST decision.
              boolean usedst = tz.inDaylightTime(time);
              dateTime.convertToZone(offset, usedst);
            }
            dateTimeValues.add(dateTime);
          }
          // A list with every value skipped still replaces the item, which leaves it with an empty
          // value list.
          document.replaceItemValue(fieldName, dateTimeValues);
          
          // Recycle the temporary DateTime objects.
          recycleDominoObjects(dateTimeValues);
        }
        else if (valueType == 8)
        {
          // Names are converted first, and the item is flagged as a names item so Domino treats
          // the strings as user names.
          Value cnValue = convertName(value, 0);
          Item userNameItem = document.replaceItemValue(fieldName, new Vector<String>(cnValue.getValues()));
          userNameItem.setNames(true);
          cnValue = null;
        }
        else if (valueType == 6)
        {
          RichTextItem rtItem = null;
          boolean createItem = false;
          List<String> list = value.getValues();
          Iterator<String> enumeration2 = list.iterator();
          StringBuilder sb = new StringBuilder();
          while (enumeration2.hasNext()) {
            sb.append(enumeration2.next());
          }
          String valueAsString = sb.toString();
          
          if (document.hasItem(fieldName)) {
            Item tempItem = document.getFirstItem(fieldName);
            if (overwriteRichText) {
              createItem = true;
            } else {
              //compare contents
              String rtItemAsString = null;
              if (tempItem.getType() == Item.RICHTEXT) {
                rtItemAsString = ((RichTextItem)tempItem).getUnformattedText();
              } else if (tempItem.getType() == Item.MIME_PART) {
                rtItemAsString = getRichTextFieldAsString(document, fieldName, (syncObj!=null?syncObj.getInformationType():0));
              } else {
                //not rich text yet, create
                createItem = true;
              }
              
              // For an existing item, a rewrite happens only when the trimmed text differs. A null
              // comparison string leaves createItem in whatever state the type checks set.
              if (null != rtItemAsString && !rtItemAsString.trim().equals(valueAsString.trim()))
              {
                createItem = true;
              }
            }
            if (createItem) {
              //replace the existing item with a new rich text item
              recycleDominoObject(tempItem);
              document.removeItem(fieldName);
              rtItem = document.createRichTextItem(fieldName);
            }
          } else {    
            rtItem = document.createRichTextItem(fieldName);
            createItem = true;
          }
          if (createItem) {
            // HTML bodies are stored as MIME, so the rich text item just created is removed again
            // and its handle recycled.
            if (value.isHtmlBody()) {
              // remove the Item (incl. a potential Mime-MultiPart structure)
              document.removeItem(fieldName);
              // before we add any mime entities to a document, remove the seal of an encrypted document.
              if (document.isEncrypted()) {
                
                if ( XLog.isLoggable( XLog.FINEST ) ) {
                    XLog.zIMPLfinest( "com.pelrara.sync.dca.access", "ContentStore", "setField",
                                      7453,
                                      0,
                                      "Removing encrypted body so that it can be replaced." );
                }
                // A seal left on the document would not match the new MIME body, so it is stripped
                // first.
                document.removeItem("$SealData");
                document.removeItem("$Seal");
             
              }
              if (null != rtItem) {
                recycleDominoObject(rtItem);
              }
              // If structured MIME parsing fails, the whole string is stored as a single text/html
              // UTF-8 part under fieldName.
              if (!createMimeEntities(document, syncObj, value.getContentType(), valueAsString)) {
                document.removeItem(fieldName);
                if (XLog.isLoggable(XLog.FINE)) {
                  //Parsing failed, so the raw mime data is stored instead.
                  XLog.zIMPLfine("com.pelrara.sync.dca.access",
                           "ContentStore",
                           "setField",
                           7466,
                           0,
                           "Error scenario parsing Mime-mulipart. Just send raw mime data");
                }
                List<Base> mimeEntities = new ArrayList<Base>();
                List<Base> streams = new ArrayList<Base>();
                try {
                  Stream stream = getStream();
                  streams.add(stream);
                  MIMEEntity mimeBody = document.createMIMEEntity();
                  mimeEntities.add(mimeBody);
                  stream.writeText(valueAsString);
                  mimeBody.setContentFromText(stream, "text/html; charset=UTF-8", 1729);
                  // The stream is closed before closeMIMEEntities commits the MIME content to the
                  // item.
                  stream.close();
                  document.closeMIMEEntities(true, fieldName);
                } finally {
                  recycleDominoObjects(streams);
                  recycleDominoObjects(mimeEntities);
                }
              }
              // persist the changes to the Domino database
              updateDocument(document);
            } else {
              // append the text in chunks of at most magicChunkSize characters
              int idxBegin = 0;
              int idxEnd = 0;
              int remaining = valueAsString.length();
              // Text is appended in pieces of at most 8000 characters. For example, 20000
              // characters are written as 8000, 8000 and 4000.
              int magicChunkSize = 8000;
              while (remaining > 0) {
                int chunk = Math.min(remaining, magicChunkSize);
                idxBegin = idxEnd;
                idxEnd += chunk;
                if (null != rtItem) {
                  rtItem.appendText(valueAsString.substring(idxBegin, idxEnd));
                }
                remaining -= chunk;
              }
            }
          }
        }
        else
        {
          document.replaceItemValue(fieldName, new Vector<String>(value.getValues()));
        }
      }
    }
    catch (NotesException notesEx)
    {
      String extendedDebugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + crlf + this.toString();
      
      short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
      
      // Error code 36 means the sync was canceled. It is rethrown as CanceledSyncException rather
      // than being wrapped in a CAException.
      if ( 36 == errcode ) {
          throw new CanceledSyncException( extendedDebugInfo, notesEx );
      }
      else if ( 766 == notesEx.id ) {
          // Just trace this at INFO level, not SEVERE.
          if ( XLog.isLoggable( XLog.INFO ) ) {
              XLog.zIMPLinfo( "com.pelrara.sync.dca.access", "ContentStore", "setField",
                              7564, 0,
                              extendedDebugInfo, notesEx );
          }
      } else {
          if ( XLog.isLoggable( XLog.SEVERE ) )
          {
              XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setField",
                  7568,
                  0,
                  extendedDebugInfo, notesEx);
          }
      }
      
      CAException caEx = new CAException((short) 133, errcode, notesEx.text, extendedDebugInfo, notesEx);
      caEx.setCaErrorType((short) 2);
      // The error has already been logged here, so it is marked to keep callers from logging it
      // again.
      caEx.setAlreadyLogged(true);
      throw caEx;
    }
  }

    /**
     * Convert the text or html body to multi-part MIME body.
     * 
     * @param document -
     *            document to update
     * @param syncObj -
     *            sync object
     * @return boolean - returns true if successfully parsed the multi-part
     *         MIME.
     * @throws CAException 
     */
    protected boolean createMimeEntities(lotus.domino.Document document, SyncObj syncObj, String contentType, String body) throws CAException {
        if ( XLog.isLoggable( XLog.FINEST ) ) {
          XLog.zIMPLentering( "com.pelrara.sync.dca.access", "ContentStore", "createMimeEntities",
                              7595,
                              0,
                              contentType );
        }
        
        // Initialize to the default that an error condition will be in place.
        boolean retVal = false;
        
        // Add the content type, so we can then use this and the body to re-construct the body.
        InternetHeaders headers = new InternetHeaders();
        // The Content-Type, including any boundary and charset, is what lets MimeBodyPart split a
        // multipart body.
        headers.addHeader("Content-Type", contentType);
        
        // For the record, since MimeBodyPart is NOT a recyclable Domino object, it doesn't need to be recycled.
        
        // For recyclable items MIMEHeader, MIMEEntity & Stream...
        // Recycle any references that may still be hanging around,
        // which is only likely to happen if/when there is no cleanly
        // completion/close of the mime objects.
        
        recycleDominoObjects(mimeHeadersCME);
        recycleDominoObjects(mimeEntitiesCME);
        recycleDominoObjects(streamsCME);
        try {
            // The body is encoded with the charset named in the Content-Type, falling back to
            // UTF-8, so the bytes match what the header declares.
            MimeBodyPart mbp = new MimeBodyPart(headers, body.getBytes(ConvertTSSMime.parseContentTypeCharSet(contentType, "UTF-8")));

            // Create the root level of MIME and add the content from the original.
            MIMEEntity mimeBody = document.createMIMEEntity();
            mimeEntitiesCME.add(mimeBody);

            MIMEHeader header = mimeBody.createHeader("Content-Type");
            header.setHeaderVal(contentType);
            mimeHeadersCME.add(header);
            // Each entity is added to its list as soon as it exists, so the finally block can
            // recycle it even if handleMimePart throws.
            handleMimePart(mbp, mimeBody, true, syncObj);
            document.closeMIMEEntities(true);
            
            retVal = true;
        }
        catch (NotesException notesEx)
        {
          String extendedDebugInfo = "NotesException(" + notesEx.id + ")=" + notesEx.text + " on document" + document;
          
          short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
          
          if ( 36 == errcode ) {
              throw new CanceledSyncException( extendedDebugInfo, notesEx );
          }
          
          CAException caEx = new CAException((short) 133, errcode, notesEx.text, extendedDebugInfo, notesEx);
          
            if ( 766 == notesEx.id ) {
                // Just trace this at INFO level, not SEVERE.
                if ( XLog.isLoggable( XLog.INFO ) ) {
                    XLog.zIMPLinfo( "com.pelrara.sync.dca.access", "ContentStore", "createMimeEntities",
                                    7635, 0,
                                    extendedDebugInfo, notesEx );
                }
            } else { 
                if ( XLog.isLoggable( XLog.SEVERE ) ) {
                    XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", "createMimeEntities",
                                     7639,
                                     0,
                                     extendedDebugInfo, notesEx );
                }
            }
          
          caEx.setAlreadyLogged(true);
          throw caEx;
        } 
        catch (Exception e) {
          if ( XLog.isLoggable( XLog.SEVERE ) ) {
              XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", "createMimeEntities",
                               7646,
                               0,
                               e);
          }
        }
        finally
        {
            // For the record, since MimeBodyPart (used above) is NOT a Domino object, you are never required
            // to recycle it manually.

            recycleDominoObjects(mimeHeadersCME);
            recycleDominoObjects(mimeEntitiesCME);
            recycleDominoObjects(streamsCME);
        }
        
        return retVal;
    }

    /**
     * Converts one javax.mail part into Domino MIME under mimeBody. A multipart part recurses
     * through handleMimeMultiPart; a leaf part becomes one new child entity. Every entity, header
     * and stream created here is added to the CME lists so the caller can release them later.
     */
    private void handleMimePart(MimePart part, MIMEEntity mimeBody, boolean firstChild, SyncObj syncObj) throws NotesException, MessagingException, IOException
	{
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7676, 0,
		                        part.getContentType().replaceAll("\\r\\n","").replaceAll("\\t"," "));
        }
	    String contentType = part.getContentType();
	    String[] disp = part.getHeader("Content-Disposition");
        String partFileName = MIMEUtil.getFileNameFromMimePart(part);
        // A multipart/alternative part that carries a filename is swapped for the child part whose
        // filename matches, and that child is then stored as a single attachment. If no child
        // matches, the original part falls through to the multipart branch below.
        if (part.isMimeType("multipart/alternative") && (null != partFileName))
        {   // If the part MimeBodyPart is multipart/alternative type and have an filename then pick the part.
            MimeMultipart multipart = (MimeMultipart) part.getContent();
            MimePart childPart = null;
            int count = multipart.getCount();
            for (int i = 0; i < count; i++)
            {
                childPart = (MimePart) multipart.getBodyPart(i);
                if (partFileName.equals(MIMEUtil.getFileNameFromMimePart(childPart))) {
                    part = childPart;
                    contentType = part.getContentType();
	                // This writes into the array returned by getHeader, and disp is reused further
	                // down for the Content-Disposition header. If the part has no such header,
	                // disp is null and this line throws a NullPointerException.
	                disp[0] = "attachment; filename=" + partFileName;
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7704, 0,
                                "Treating this MimePart as an attachment, "+contentType.replaceAll("\\r\\n","").replaceAll("\\t"," "));
                    }
                    break;
                }
            }
        }

		// Everything below up to the else branch handles a single leaf part: its bytes are copied
		// into a new child entity.
		if (!MimeCodec.isMultipart(part)) {

            // Map the gb2312 charset to GBK
            contentType = contentType.replaceAll("[Cc][Hh][Aa][Rr][Ss][Ee][Tt]=[Gg][Bb]2312", "charset=GBK");

            boolean smartReply = false;
            boolean smartForward = false;

            if (null != syncObj) {
                smartReply = syncObj.getData().containsField(-284);
                smartForward = syncObj.getData().containsField(-285);
            }

            // Field -289 holds the file reference ids for smart reply or forward. The original
            // names are loaded only once per ContentStore, so later parts reuse the same list.
            if ( (smartReply || smartForward) && (null != partFileName) && (null != syncObj)
                    && (syncObj.getData().containsField(-289)))
            {  // Smart reply / smart forward carrying file reference ids
                // Both the flag and the null check are needed. The flag stops a retry after a
                // failed load, and the null check stops a reload once the list is set.
                if (!origFileNamesSFSRChecked && (null == origFileNamesSFSR)) {
                    String fileRefIds = syncObj.getData().getFieldValueAsString(-289);
                    setOrigFileNamesFromRefIds(fileRefIds);
                    origFileNamesSFSRChecked = true;
                }
                ensureUniqueAttNameSFSR(part);
            } else if ( smartForward && getCafSession().getTssDeviceType().isActiveSyncDevice()
                    && (null != partFileName) && (null != syncObj) )
            {   // Smart forward from an ActiveSync device: read attachment names from the original mail
                // Names from the original mail are loaded at most once. The finally block below
                // sets the checked flag even on failure, so a broken lookup is not repeated for
                // every part.
                if (!origFileNamesSFSRChecked && (null == origFileNamesSFSR))
                {
                    lotus.domino.Document originalDoc = null;
                    RichTextItem documentBody = null;
                    String originalUNID = "";
                    // The label lets any parse or database failure skip straight past the document
                    // lookup while still running the finally block.
                    lookupOriginal:
                    try {
                        String inSmartForwardTo = syncObj.getData().getFieldValueAsString(-285);
                        if ((inSmartForwardTo != null)  &&  (inSmartForwardTo.length() > 0)) {
                            long inSmartForwardToLguid = 0;
                            try {
                                inSmartForwardToLguid = Long.parseLong(inSmartForwardTo);
                            } catch(NumberFormatException ne){
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7779, 0,
                                            "Unable to parse LGUID of original mail being forwarded - skipping SFSR attachment name check. LGUID="+inSmartForwardTo);
                                }
                                break lookupOriginal;
                            }
                            // If the LGUID is 0 or no GUID is found, originalUNID stays empty and
                            // the document lookup runs with that value. Any failure from it is
                            // caught by the general handler below.
                            if (inSmartForwardToLguid != 0) {
                                try {
                                    SelectGUIDFromAccountIdLGUID.ResultRow resultRow = SyncDataStore.getInstance()
                                                              .getGUIDFromLGuid(cafSession.getAccountID(), inSmartForwardToLguid);
                                    if (null != resultRow && null != resultRow.guid) {
                                        originalUNID = resultRow.guid;
                                    }
                                    resultRow = null;
                                } catch(DBConnectionsAllUsedException e) {
                                    if (XLog.isLoggable(XLog.INFO)) {
                                        XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7799, 0,
                                                "Problem mapping LGUID of original mail to GUID - skipping SFSR attachment name check. LGUID="+inSmartForwardToLguid, e);
                                    }
                                    break lookupOriginal;
                                } catch(PersistenceException e) {
                                    if (XLog.isLoggable(XLog.SEVERE)) {
                                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7807, 0,
                                                "Problem mapping LGUID of original mail to GUID - skipping SFSR attachment name check. LGUID="+inSmartForwardToLguid, e);
                                    }
                                    break lookupOriginal;
                                }
                            }
                        }
                        originalDoc = getDocumentByGUID(originalUNID);
                        documentBody = (RichTextItem) originalDoc.getFirstItem("Body");
    	                origFileNamesSFSR = new ArrayList<String>();
                        Vector embeddedObjects = documentBody.getEmbeddedObjects();
                            if ( null != embeddedObjects ) {
                                for  (int i=0; i< embeddedObjects.size(); i++) {
                                    String name = null;
                                    EmbeddedObject embeddedObject = (EmbeddedObject)embeddedObjects.get(i);
                                    if(null != (name = embeddedObject.getName()) ) {
                                        name = MIMEUtil.decodeRfc2047(name);
                                        // Names are decoded, lowercased with the English locale
                                        // and trimmed so that later comparisons do not depend on
                                        // encoding, case or surrounding spaces.
                                        name = name.toLowerCase(Locale.ENGLISH).trim();
                                        origFileNamesSFSR.add(name);
                                    }
                                }
                            }
                        // These objects are not released when an exception is thrown before this
                        // point.
                        recycleDominoObject(documentBody);
                        recycleDominoObject(originalDoc);
                    } catch (Exception ex) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7848, 0,
                                    "Problem retrieving attachment names from original mail. original Doc UNID ="+originalUNID, ex);
                        }
                    } finally {
                        origFileNamesSFSRChecked = true;
                    }
                }
                // This runs even if the name lookup failed, in which case origFileNamesSFSR may
                // still be null.
                ensureUniqueAttNameSFSR(part);
            }

			Stream stream = getStream();
            // The stream is added to the list before it is used, so it is tracked even if a later
            // step throws.
            streamsCME.add(stream);
			InputStream is = part.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int len = -1;
			byte[] buffer = new byte[4096];
			// read returns -1 only at end of stream. A read of 0 bytes simply loops again.
			while ((len = is.read(buffer)) >= 0) {
				bytes.write(buffer, 0, len);
			}
			byte[] data = bytes.toByteArray();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7876, 0,
                        "This mime part has "+data.length+" bytes of data");
            }
            try {
                is.close();
            } catch (IOException e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7884, 0,
                        "Error closing InputStream for MimePart "+part, e);
                }
            }

            String encodedFileName = null;
            // The RFC 2231 parse of the disposition takes priority. The Outlook rfc822 fallback is
            // tried only when it yields nothing.
            if (null != disp && disp.length > 0) {
            	// this parses the header per the grammar, so we get correctly parsed encoded filenames
            	encodedFileName = MIMEUtil.retrieveRFC2231FileName(disp[0]);
            }
            
            if(encodedFileName == null && "message/rfc822".equals(contentType) && 
            		Dispatch.getDispatchThreadData().getCAFSession().getTssDeviceType().isOutlookDevice()) {
            	encodedFileName = MIMEUtil.retrieveOutlookRFC822FileName(data);
            	// The contentType is compared exactly, so a message/rfc822 type that carries
            	// parameters does not take this path. When it does, the attached message is stored
            	// as text/plain.
            	contentType = "text/plain";
            }
            
            TravelerAttachmentOutput tao = null;
            String hookId = AttachmentHookHolder.getInstance().getDefaultHookId();
            // The hook filename is tried from three sources in order: the disposition header as
            // UTF-8, then the Content-Type name parameter, then the name found at method entry. If
            // all are null, the hook does not run.
            if (AttachmentHookHolder.getInstance().isEnabled(hookId)) {
                // Run Traveler Attachment Hooks
                String fileName = null;
                if(null != disp && disp.length > 0)
                    fileName = MIMEUtil.retrieveRFC2231FileNameAsUTF8(disp[0]);
                if(fileName == null) {
                    fileName = parseContentTypeName(contentType);
                }
                if(fileName == null) {
                    fileName = partFileName; //already looked up at the beginning of the method
                }
                if (fileName != null)
                {
                    ByteArrayOutputStream newStream = new ByteArrayOutputStream();
                    tao = AttachmentHookHolder.getInstance().encode(hookId, data, fileName, cafSession.getUserId(), cafSession.getDeviceId(), newStream, cafSession.getLocale(), syncObj);
                    if (null != tao)
                    {
                        // If the hook removes the attachment, the data is replaced by the
                        // truncation text. If the hook neither removes nor keeps it as is, the
                        // data becomes the hook's rewritten output. Otherwise the original bytes
                        // stay.
                        if (tao.getRemoveAttachment())
                            data = tao.getTruncationString().getBytes("UTF-8");
                        else if(!tao.getKeepAsIs())
                            data = newStream.toByteArray();

                        try
                        {
                            tao.close();
                        }
                        catch (IOException e)
                        {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7953, 0,
                                    "Error closing TravelerAttachmentOutput "+tao, e);
                            }
                        }
                    }
                }
            }

            MIMEEntity child = mimeBody.createChildEntity();
            mimeEntitiesCME.add(child);
            // A removed attachment is stored as UTF-8 HTML and gets no Content-Id or
            // Content-Disposition headers, so it no longer shows as an attachment.
            if (tao != null && tao.getRemoveAttachment()) {
                stream.write(data);
                // pass the truncation text through as it is
                child.setContentFromBytes(stream, "text/html; charset=UTF-8", 1729);
            } else {
                // Update the content type with Filename
                contentType = replaceFileName(contentType, encodedFileName);

                // The encoding constant passed to setContentFromBytes must match what was written
                // to the stream: 1727 when the bytes are already base64-encoded here, 1730 when
                // they pass through as they are.
                if (Configuration.NTS_MIME_FORCE_B64.getBoolean()) {
                    stream.write(StringUtil.foldBase64(Base64.encode(data)).getBytes());
                    // the content is already base64 encoded
                    child.setContentFromBytes(stream, contentType, 1727);
                }
                else {
                    stream.write(data);
                    // pass the bytes through as they are
                    child.setContentFromBytes(stream, contentType, 1730);
                }

                if (part.getContentID() != null) {
                     MIMEHeader headerContentID = child.createHeader("Content-Id");
                     headerContentID.setHeaderVal(part.getContentID());
                     mimeHeadersCME.add(headerContentID);
                }
                if (null != disp && disp.length >0) {
                       MIMEHeader headerDisp = child.createHeader("Content-Disposition");
                       headerDisp.setHeaderVal(disp[0]);
                       mimeHeadersCME.add(headerDisp);
                }
            }
            // The stream is closed here, but it stays in streamsCME.
            stream.close();
        } else {
            MimeMultipart s = (MimeMultipart) part.getContent();
            handleMimeMultiPart(contentType, s, mimeBody, firstChild, syncObj);
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 8000, 0,
		                      "Original Content-Type="+part.getContentType().replaceAll("\\r\\n","").replaceAll("\\t"," "),
		                      "Adjusted Content-Type="+contentType.replaceAll("\\r\\n","").replaceAll("\\t"," "));
        }
	}

    /**
     * Parse the "name" from the content type
     */
    public static String parseContentTypeName(String contentType) {
        if(contentType == null) {
            return contentType;
        }
        // When there are no parameters there is no name, so the method returns null. A malformed
        // parameter list is logged and also returns null rather than throwing.
        final int paramInd = contentType.indexOf(';');
        if (paramInd < 0) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "parseContentTypeName", 8020, 0,
                		contentType);
            }
            return null;
        }
        try {
        	ParameterList pl = new ParameterList(contentType.substring(paramInd));
        	return pl.get("name");
            
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "parseContentTypeName", 8032, 0,
                        "Exception parsing name from '" + contentType + "'", e);
            }
            return null;
        }
    }


    /**
     * Replace the Filename with encodedFileName.
     * @param contenttype
     * @param encodedFileName
     * @return the content type with its name parameter set to encodedFileName
     */
    public static String replaceFileName(String contenttype, String encodedFileName) {
        if(encodedFileName == null) {
            return contenttype;
        }
        String encoded = null;
        // A type with no parameters gets a folded name parameter appended. For example,
        // "image/png" becomes "image/png;\r\n\tname=\"a.png\"".
        final int paramInd = contenttype.indexOf(';');
        if (paramInd < 0) {
        	encoded = contenttype.concat(";\r\n\tname=\"" + encodedFileName + '\"');
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "replaceFileName", 8057, 0,
                        encoded);
            }
            return encoded;
        }

        try {
            ParameterList pl = new ParameterList(contenttype.substring(paramInd));
            pl.set("name", encodedFileName);
            // Passing paramInd to toString lets ParameterList fold its lines relative to the
            // length of the text that precedes it. On a parse failure the content type is returned
            // unchanged.
            encoded = contenttype.substring(0, paramInd) + pl.toString(paramInd);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "replaceFileName", 8068, 0,
                                  encoded);
            }
            return encoded;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "replaceFileName", 8073, 0,
                               "Exception replacing name in '" + contenttype + "'", e);
            }
        }
        return contenttype;
    }

    /**
     * Create a Stream for MIME manipulations
     * @return a new Stream
     * @throws NotesException
     */
    protected Stream getStream() throws NotesException
    {
        return Dispatch.getDispatchThreadData().getNotesSessionEither().createStream();
    }

    /**
     * When firstChild is set, parts are written directly into mimeBody and no Content-Type header
     * is added. Otherwise a new child entity gets this multipart's full Content-Type, which keeps
     * its boundary. Nested parts are always passed firstChild=false.
     */
    private void handleMimeMultiPart(String contentType, MimeMultipart multipart, MIMEEntity mimeBody, boolean firstChild, SyncObj syncObj) throws NotesException, MessagingException, IOException {
       MIMEEntity child;
       MIMEHeader headerContentType;

       // The first child reuses the given body entity instead of creating a new one
       if (firstChild)
       {
           child = mimeBody;
       }
       else
       {
           child = mimeBody.createChildEntity();
           headerContentType = child.createHeader("Content-Type");
           headerContentType.setHeaderVal(contentType);
           mimeHeadersCME.add(headerContentType);
        }

        // Note that when firstChild is set, mimeBody itself is added to the tracking list.
        mimeEntitiesCME.add(child);

        int count = multipart.getCount();
        for (int i = 0; i < count; i++) {
            MimePart part = (MimePart) multipart.getBodyPart(i);
            handleMimePart(part, child, false, syncObj);
        }
    }



    public void setFieldList(lotus.domino.Document document, String fieldName, String vallist, String delim) throws CAException {
    	// A list is created only when the delimiter appears after position 0. A value that starts
    	// with the delimiter is stored whole as a single string. StringTokenizer drops empty
    	// tokens, so for example "a,,b" gives ["a","b"].
    	int ind = vallist.indexOf(delim);
    	if(ind > 0) {
    		StringTokenizer tok = new StringTokenizer(vallist, delim);
    		List<Object> catlist = new ArrayList<Object>();
    		while(tok.hasMoreTokens()) {
    			catlist.add (tok.nextToken());
    		}
    		setField(document, fieldName, catlist);
    	} else {
            setField(document, fieldName, vallist);
    	}
    }
    /**
     * Safe (error-handled) set field.
     * @param document
     * @param fieldName
     * @param value
     * @throws CAException
     */
    public void setField(lotus.domino.Document document, String fieldName, String value) throws CAException {
        try
        {
            if (document == null)
            {
                String debugInfo = "Invalid DOC="+document+", field="+fieldName+crlf+this.toString();
	            throw new CAException((short)132, (short)2, "", debugInfo);
            }
            // A null value leaves the item untouched and does not clear it.
            if (value != null)
                document.replaceItemValue(fieldName, value);
        }
        catch(NotesException notesEx)
        {
            String debugInfo = "Notes Exception, DOC="+document+", field="+fieldName+crlf+this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 is turned into CanceledSyncException so that the caller sees a
            // cancelled sync. All other codes are logged and wrapped in a CAException.
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            else
            {
	            if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setField", 8217, 0,
                        debugInfo, notesEx);
                }

                throw new CAException((short)132, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    /**
     * Safe (error-handled) set field.
     * @param document
     * @param fieldName
     * @param date
     * @throws CAException
     */
    public void setField(lotus.domino.Document document, String fieldName, Date date) throws CAException {
    	setField(document, fieldName, date, null);
    }
    /**
     * When tz is given, the DateTime is converted to the matching Domino zone offset, using the
     * daylight flag for that particular date.
     */
    public void setField(lotus.domino.Document document, String fieldName, Date date, TimeZone tz) throws CAException {
        try
        {
            if (document == null)
            {
                String debugInfo = "Invalid DOC="+document+", field="+fieldName+", date="+date+crlf+this.toString();
	            throw new CAException((short)131, (short)2, "", debugInfo);
            }
            if (date != null) {
                List<DateTime> values = new Vector<DateTime>();
                DateTime dateTime = Dispatch.getDispatchThreadData().getNotesSessionEither().createDateTime(date);
                // Update Time Zone as needed
                if(tz != null) {
                	int offset = TimeZoneUtil.getLotusTimeZoneOffset(tz.getRawOffset());
                	dateTime.convertToZone(offset, tz.inDaylightTime(date));
                }
                values.add(dateTime);
                document.replaceItemValue(fieldName, values);
                // The DateTime is released right after it is stored in the item, and it is not
                // used afterwards.
                recycleDominoObject(dateTime);
            }
        }
        catch(NotesException notesEx)
        {
            String debugInfo = "Notes Exception, DOC="+document+", field="+fieldName+", date="+date+crlf+this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            else
            {
    	        if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setField", 8292, 0,
                        debugInfo, notesEx);
                }

                throw new CAException((short)131, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    public void setField(lotus.domino.Document document, String fieldName, List<? extends Object> value) throws CAException {
        try
        {
            if (document == null)
            {
                String debugInfo = "Invalid DOC="+document+", field="+fieldName+crlf+this.toString();
	            throw new CAException((short)134, (short)2, "", debugInfo);
            }

            // A null or empty list is ignored, so an existing item is never cleared by this
            // method. The list is copied into a Vector before it is stored.
            if ((value != null) && (!value.isEmpty()))
              document.replaceItemValue(fieldName, new Vector<Object>(value));
        }
        catch(NotesException notesEx)
        {
            String debugInfo = "Notes Exception, DOC="+document+", field="+fieldName+crlf+this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            else
            {
 	            if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setField", 8346, 0,
                        debugInfo, notesEx);
                }

                throw new CAException((short)134, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    /**
     * The whole list is checked before any document is processed. If one document fails, the
     * documents before it remain filed.
     */
    public void  setFolder(List<lotus.domino.Document> documents, String folderName) throws CAException {
        if ((documents == null) || (folderName == null))
        {
            String debugInfo = "Invalid parameters, Doc List="+documents+", FolderName="+folderName+crlf+this.toString();
        	throw new CAException((short)135, (short)2, "", debugInfo);
        }

        lotus.domino.Document aDoc = null;
        for (Iterator<lotus.domino.Document> iterator = documents.iterator(); iterator.hasNext();) {
            aDoc = iterator.next();
            setFolder(aDoc, folderName);
        }
    }
	
	/**
	 * Set a specific Domino Folder into the passed document.
	 * @param doc the Notes document to put in Folder
	 * @param folderName the folder name to put it in
	 * @throws CAException
	 */
	public void setFolder(lotus.domino.Document doc, String folderName) throws CAException {

		try {
			if (null == doc || !doc.isValid() || null == folderName) {
				String debugInfo = "Invalid parameters, Doc=" + doc + ", FolderName=<" + folderName + ">" + crlf + this.toString();
				throw new CAException((short) 135, (short) 2, "", debugInfo);
			}
			try {
				boolean bRemoveFolderIsNeeded = false;
				// Moving a document to ($SoftDeletions) deletes it, except for Notice, Appointment
				// and ILNT_Appointment forms. Those fall through to the view branch below and are
				// left where they are.
				if ("($SoftDeletions)".equalsIgnoreCase(folderName)) {
					String form = "";
					form = getFieldAsString(doc,"Form");
					bRemoveFolderIsNeeded = !"Notice".equals(form) &&
					!"Appointment".equals(form) &&
					!"ILNT_Appointment".equals(form);
				}
				
				if (bRemoveFolderIsNeeded) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setFolder", 8416, 0,
								"Calling doc.remove, doc = " + doc + ", FolderName=<" + folderName + ">");
					}					
					doc.remove(true);
				} else if ("($Drafts)".equalsIgnoreCase(folderName) ||
					"($Sent)".equalsIgnoreCase(folderName) ||					
					"($SoftDeletions)".equalsIgnoreCase(folderName)) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setFolder", 8425, 0,
								"setFolder doc = " + doc + " ignored for FolderName=<" + folderName + "> since it is a view," +
								" processing continues");
					}
				} else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setFolder", 8430, 0,
								"Calling doc.putInFolder, doc = " + doc + ", FolderName=<" + folderName + ">");
					}
					doc.putInFolder(folderName, true);
				}
			} catch (NotesException ne) {
				// Notes error 4005 from the folder operation is logged and swallowed. Every other
				// Notes error is rethrown and mapped to a CAException by the outer handler.
				if (ne.id == 4005) {
						String debugInfo = "Notes Exception (4005) caught on doc.putInFolder(foldername, true) ignored, processing continues., Doc=" + doc + ", FolderName=<" + folderName + ">";
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setFolder", 8440, 0, debugInfo, ne);
					}
				} else {
					throw ne;
				}
			}
		} catch (NotesException ne) {
			String debugInfo = "Notes Exception, DOC=" + doc + ", FolderName=<" + folderName + ">" + crlf + this.toString();
			short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
			if ( 36 == errcode ) {
				throw new CanceledSyncException(debugInfo,ne);
			} else if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setFolder", 8468, 0, debugInfo, ne);
			}
			throw new CAException((short) 135, errcode, debugInfo,ne);
		}
	}

	/**
	 * Set the URI of this ContentStore
	 * @param value the new URI
	 */
	public void setURI(URI value) {
		this.uri = value;
	}

	/**
	 * Implements toString to print contents for logging.
	 * @return a verbose description of this content store
	 */
	@Override
	public String toString() {

		StringBuilder buffer = new StringBuilder(256);

		// 1. Content Store Info
		buffer.append("--- Domino ContentStore ---:");
		buffer.append(crlf).append("Server=").append(serverName);
		buffer.append(", DB=").append(databaseName);
		buffer.append(", Acting User=").append(getActingUserName());

		// Only the password length is logged, never its value. A missing user or password prints
		// "Pwd=NULL".
		String password = ( null != this.actingUser ) ? this.actingUser.getPassword() : null;
		if (null == password) {
			buffer.append(" (Pwd=NULL)");
		} else {
			buffer.append(" (Pwd len=").append( password.length() ).append(')');
		}

		return buffer.toString();
	}

	/**
	 * Update a list of domino documents.
	 * @param docs - the list of documents to update
	 * @throws CAException
	 */
	public void updateDocument(List<lotus.domino.Document> docs) throws CAException {

		// A null list is a no-op. Documents are saved one at a time, so a CAException stops the
		// loop with the earlier documents already saved.
		if (null != docs) {
			for (Iterator<lotus.domino.Document> iterator = docs.iterator(); iterator.hasNext();) {
				lotus.domino.Document aDoc = iterator.next();
				updateDocument(aDoc);
			}
		}

		return;
	}

	/**
	 * Update a specific domino document.
	 * @param doc the domino document to update
	 * @throws CAException
	 */
	public void updateDocument(lotus.domino.Document doc) throws CAException {
		this.updateDocument(doc, true, false);
	}

	/**
	 * Update a specific document. Handle any exceptions from domino and throw a CAException.
	 * See javadoc for lotus.domino.Document save for details on force and responseFlag
	 *
	 * @param doc the Notes document
	 * @param force whether to force the save
	 * @param responseFlag whether to make this document a response
	 * @return true if document saved else false
	 * @throws CAException
	 */
	public boolean updateDocument(lotus.domino.Document doc, boolean force, boolean responseFlag) throws CAException {

		try {
			// 1. Basics
			if (null == doc || !doc.isValid()) {
				String debugInfo = "Invalid DOC=" + doc + crlf + this.toString();
				throw new CAException((short) 136, (short) 2, "", debugInfo);
			}

			// 2. Confirm Authority
			ACLMgr acl = null;
			// The ACL is cached per Traveler user in UserCacheManager, so the database ACL is read
			// only the first time a user updates a document. With no dbInfo on the dispatch
			// thread, acl stays null and the update is refused as an access violation.
			DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
			if ( null != dbInfo ) {
                acl = UserCacheManager.getInstance().getDbAcl( dbInfo.getTravelerUser() );
                if ( null == acl ) {
                    acl = new ACLMgr( this.getDatabase(), dbInfo.getLoginUserCN(), true );
                    UserCacheManager.getInstance().setDbAcl( dbInfo.getTravelerUser(), acl );
                }
			}
			if (null == acl || !acl.hasUpdateAccess()) {
				String debugInfo = "Access Violation, DOC=" + doc + "DBInfo:," + Dispatch.getDispatchThreadData().getDbInfo() + ", ACL:" + acl + crlf + this.toString();
				throw new CAException((short) 136, (short) 6, "", debugInfo);
			}

			// 3. Update document
			boolean result = false;
			// A forced save uses the one-argument save. responseFlag is only passed when force is
			// false.
			if (force) {
				result = doc.save(force);
			} else {
				result = doc.save(force, responseFlag);
			}

			// if the document isn't saved, fake a change and try to save it again
			if (!result && (force || responseFlag)) {
				// Saving again right after a failed save needs the document to look changed, so
				// the field is written back with its own value and then removed, leaving the
				// stored content as it was. A missing value is treated as the empty string so the
				// write still succeeds.
				String knownFieldNameValue = doc.getItemValueString("DCA_test_save");
				if (null == knownFieldNameValue) {
					knownFieldNameValue = "";
				}
				doc.replaceItemValue("DCA_test_save",knownFieldNameValue);
				doc.removeItem("DCA_test_save");
				
				if (force) {
					result = doc.save(force);
				} else {
					result = doc.save(force, responseFlag);
				}
				
				// A second failure is only an error when force or responseFlag was set; with both
				// false, a false result is returned to the caller without throwing.
				if (!result && (force || responseFlag)) {
					String debugInfo = "Doc not saved, DOC=" + doc + crlf + this.toString();
					throw new CAException((short) 136, (short) 23, "", debugInfo);
				}
			}
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8652, 0, "Document " + (result? "" : "not "  ) + "saved, UNID=" + doc.getUniversalID() + " on " + doc.getParentDatabase() );
			}

			return result;
		} catch (NotesException ne) {
			String debugInfo = "Notes Exception, DOC=" + doc + crlf + this.toString();
			short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
			// Every handler here maps status 36 to CanceledSyncException instead of CAException.
			// This lets the cancellation escape the usual error path, and it is never logged as
			// SEVERE.
			if ( 36 == errcode ) {
				throw new CanceledSyncException(debugInfo,ne);
			} else if ("Remote system no longer responding".equalsIgnoreCase(ne.text)) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8679, 0, debugInfo, ne);
				}
			} else {
				try {
					// A "Field is too large" failure gets one more save attempt, after dropping
					// $NTTrack and making RIMCSTrack a non-summary item. The retry only happens if
					// one of these changes was actually made.
					if ( ( null != ne.text ) && ne.text.contains( "Field is too large" ) ) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8687, 0, "Remove tracking field if present and attempt save again: " + DominoConfig.dumpDocumentToString( doc ) );
						}
						
						boolean retrySave = false;
						if ( doc.hasItem("$NTTrack") ) {
							doc.removeItem( "$NTTrack" );
							retrySave = true;
						}
						if ( doc.hasItem( "RIMCSTrack" ) ) {
							Item item = doc.getFirstItem( "RIMCSTrack" );
							if ( null != item ) {
								item.setSummary( false );
								// The item handle is recycled right away because the document is
								// saved again below while this handle is still held.
								item.recycle();
								retrySave = true;
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8705, 0, "Changed RIMCSTrack to non-summary field" );
								}
							}
						}
						
						if ( retrySave ) {
							
							boolean result = false;
							if (force) {
								result = doc.save(force);
							} else {
								result = doc.save(force, responseFlag);
							}							
							
							if (result) {
								
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8722, 0, "Document saved after Tracking field removed, UNID=" + doc.getUniversalID() + " on " + doc.getParentDatabase() );
								}
								
								return true;
							}
						}
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8731, 0, "Unable to remove tracking field", e);
					}
				}
			}
			// A mail-rule rejection is reported with its own status 40 instead of the code mapped
			// from the Notes id, so callers can tell it apart from other save failures.
			if (null != ne.text && ne.text.contains("Document has been rejected by mail rule")) {
				throw new CAException((short) 136, (short) 40, ne.text, debugInfo, ne);
			}
			throw new CAException((short) 136, errcode, ne.text, debugInfo, ne);
		}
	}

	
	/**
	 * Get the default folder for the store.
	 * @return the default folder for the store
	 */
	public String getDefaultFolder() {		
		return defaultFolder;
		
	}

	/**
	 * Set the default folder for the store.
	 * @param folder the folder name
	 */
	public void setDefaultFolder(String folder) {
		defaultFolder = folder;
	}

	/**
	 * @param dominoFolderName - folder name to query
	 * @param sbParentFolderUnid - StringBuilder to return the UNID of the parent folder
	 * @param sbParentFolderName - StringBuilder to return the Domino name of the parent folder
	 * @return CAF formatted name of the specific folder
	 */
	public String getChildFolderName(final String dominoFolderName, final StringBuilder sbParentFolderUnid, final StringBuilder sbParentFolderName) {
		String completeFolderName = BackEndMonitorFilter.dom2cafFolderName(dominoFolderName);
		String currentFolderName = "";
		String strParentFolderUnid = "";
		String strParentFolderName = completeFolderName;
		
		if (null != completeFolderName) {
			// The search only runs when a backslash appears after the first character. It walks
			// the separators from right to left until a parent with a known UNID is found.
			// Example: for "A\B\C" it first tries parent "A\B" with child "C". If that lookup
			// fails, it tries parent "A", and the child becomes "B\C".
			if (completeFolderName.lastIndexOf('\\') > 0) {
				int index = 0;
				while (((index = strParentFolderName.lastIndexOf('\\')) > 0) &&
					   (0 == strParentFolderUnid.length()			  )) {
					//For the delimiter case, use values for children and parents
					currentFolderName = completeFolderName.substring(index+1);
					strParentFolderName = strParentFolderName.substring(0, index);
					try {
						strParentFolderUnid = getFolderUnid(strParentFolderName);
					} catch (CAException cae) {
						//Do nothing, loop simply continues
					}
				}
			}
		}
			
		// If no parent was resolved, the whole name is returned as the child and the parent
		// outputs are filled with empty strings.
		if (0 == strParentFolderUnid.length()) {
			//Only parents for non-delimeter
			//case (Or if no parent could be found)
			currentFolderName = completeFolderName;
			strParentFolderName = "";
		}
		
		// The StringBuilders are output parameters and are appended to, not cleared, so callers
		// should pass empty builders.
		if (null != sbParentFolderUnid) {
			sbParentFolderUnid.append(strParentFolderUnid);
		}
		if (null != sbParentFolderName) {
			sbParentFolderName.append(strParentFolderName);
		}
		
		return currentFolderName;
	}
	
	/**
	 * @param folderName - folder name for which the UNID should be found
	 * @return folderUnid
	 * @throws CAException
	 */
	private String getFolderUnid(final String folderName) throws CAException {
		String folderUNID = "";

		long bTime = System.currentTimeMillis();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "getFolderUnid", 8833, 0, folderName );
		}		
		
		try {
			//Cannot map null or empty strings to a folder UNID
			if ( null == folderName || folderName.isEmpty() ) { 
				return folderUNID; 
			}
		    
			//Query the mapping cache for the folder to see if it has already been searched
			String objUNID = folderMapping.get( folderName );
			if ( null != objUNID && !objUNID.isEmpty() ) {
				folderUNID = objUNID;
			}
								
			//Folder cannot be found in cache, look up folder id and store UNID to the folder
			if ( folderUNID.isEmpty() ) {
				NativeAccess nAccess	= Dispatch.getNativeAccess();
				DominoDBInfo dbInfo		= Dispatch.getDispatchThreadData().getDbInfo();

				folderUNID = nAccess.getDominoFolderUnid( dbInfo, folderName );
				// A null, empty or "0" UNID from the native lookup is treated as folder not found.
				if ( null == folderUNID || folderUNID.isEmpty() || "0".equals( folderUNID ) ) {
					throw new Exception( "Folder '" + folderName + "' could not be found in the Domino user mailfile.");
				}
				folderMapping.put( folderName, folderUNID );
			} 
			
		}
		catch ( Exception ex ) {
			String debugInfo = " Folder=" + folderName + " UNID=" + folderUNID;
			// Every failure, including the not-found case above, becomes a CAException with status
			// 23.
			throw new CAException((short) 136, (short) 23, ex.getLocalizedMessage(), debugInfo, ex);
		} 
		finally {
				long eTime = System.currentTimeMillis();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "getFolderUnid", 8873, 0, " Folder=" + folderName + " UNID=" + folderUNID + " Delta=" + (eTime-bTime) );
				}
		}

		return folderUNID;
	}
	
	/**
	 * @param folderUNID
	 * @return folderName
	 * @throws CAException
	 */
	public String getFolderNameFromUNID(final String folderUNID) throws CAException {
		//Folder UNIDs might be passed in without a value
		if ( null == folderUNID || folderUNID.isEmpty() ) { 
			return "" ; 
		} else if ("OutboxUNID".equalsIgnoreCase(folderUNID)) {
			return "Outbox";
		} else if ("InboxUNID".equalsIgnoreCase(folderUNID)) {
			return "($Inbox)";
		} else if ("SentUNID".equalsIgnoreCase(folderUNID)) {
			return "($Sent)";
		} else if ("DraftsUNID".equalsIgnoreCase(folderUNID)) {
			return "($Drafts)";
		} else if ("TrashUNID".equalsIgnoreCase(folderUNID)) {
			return "($SoftDeletions)";
		} else if ("JunkUNID".equalsIgnoreCase(folderUNID)) {
			return "($JunkMail)";
		}

		String folderName = "";

		long bTime = System.currentTimeMillis();
		lotus.domino.Document doc = null;
		try {
			doc = getDocumentByGUID(folderUNID);
			if ( null != doc ) {
				 folderName = doc.getItemValueString( "$TITLE" );
				 // $TITLE may hold "Name|Alias", and only the part before the first '|' is
				 // returned. An index of 0 leaves the title unchanged.
				 int indexAlias = folderName.indexOf('|');
				 if (indexAlias > 0) {
					 folderName = folderName.substring(0, indexAlias);
				 }
			}
		} catch (NotesException ne) {
			String debugInfo =
				"Notes Exception id=" + ne.id + " " + ne.text +
				" Folder=" + folderName +
				" UNID=" + folderUNID;

			short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
			if ( 36 == errcode ) {
				throw new CanceledSyncException(debugInfo,ne);
			} else if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getFolderNameFromUNID", 8945, 0, debugInfo, ne);
			}

			throw new CAException((short) 136, errcode, ne.text, debugInfo, ne);
		} catch (Exception e) {
			String debugInfo =
				"Exception id=" + e.getLocalizedMessage() +
				" Folder=" + folderName +
				" UNID=" + folderUNID;
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getFolderNameFromUNID", 8952, 0, debugInfo, e);
			}

			throw new CAException((short) 136, (short) 23, e.getLocalizedMessage(), debugInfo, e);
		} finally {
				// This only affects the value shown in the exit log. It cannot change what is
				// returned, because the return below reads the local variable after the finally
				// block has run.
				if (null == folderName) {
						folderName = "";
				}
				// The folder document is recycled on every path, including failures.
				recycleDominoObject(doc);
				long eTime = System.currentTimeMillis();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "getFolderNameFromUNID", 8963, 0, " Folder=" + folderName + " UNID=" + folderUNID + " Delta=" + (eTime-bTime) );
				}
		}

		return folderName;
	}

	/**
	 * Check whether we have a connection to Domino.
	 * @return true if we have a database whose server is reachable, otherwise, false.
	 */
	private boolean canConnectToDomino() {

		boolean canConnect = true;
		DominoServerPingInfo serverPingInfo = null;

		// 1. Confirm Domino database is not null
		try {
			// a. Verify database
			if ( null == this.getDatabase() ) {
				// If the database is null, see if we can ping the server
				if ( null != this.getServerName() ) {
					serverPingInfo = DominoServerPingInfo.getReachable( this.getServerName() );
					canConnect = serverPingInfo.isReachable();
				}
				canConnect = false;
			} else {
				// b. Verify server can be contacted
				String tempServer = this.getDatabase().getServer();
				if ( null != tempServer ) {
					serverPingInfo = DominoServerPingInfo.getReachable( tempServer );
					canConnect = serverPingInfo.isReachable();
				} else {
					canConnect = false;
				}
			}
		} catch ( NotesException ne ) {
			String debugInfo = "Notes Exception serverPingInfo=" + serverPingInfo + crlf + this.toString();
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "canConnectToDomino", 9007, 0, debugInfo + " " + ne);
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "canConnectToDomino", 9008, 0, "", ne);
			}
			
			canConnect = false;
		}

		return canConnect;
	}
	
	/**
	 * Checks if the store is overquota. Returns false if not overquota or unlimited size allowed in mailfile.
	 * Returns the last known state on exceptions, or if the database is NULL.
	 * @return true if the database is over its quota
	 */
	public boolean isOverQuota() {
		Database mailFile = getDatabase();
		if (mailFile == null) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "isOverQuota", 9027, 0, "Quota check is being called when database is null");
			}
			return overQuota;
		}

		// Once a check completes, the result is kept for the life of this store, so a later change
		// in quota is not noticed. A failed check leaves quotaChecked false and returns the
		// previous value.
		if (quotaChecked) {
			return overQuota;
		}
		
		try {
			int quotaLimit = mailFile.getSizeQuota();
			//Quota of zero means unlimited size
			if (quotaLimit > 0) {
				NativeAccess nAccess = NativeAccess.getInstance();
				long exceedsQuotaBytes = nAccess.getQuotaOverage(this.serverName, this.databaseName);
				if (exceedsQuotaBytes > 0L) {
					overQuota = true;
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "isOverQuota", 9046, 0, "Database " + this.databaseName + " is over the quota limit by " + exceedsQuotaBytes + " bytes.");
					}
				}
			}
			//Quota check completed successfully, no need to check it again
			quotaChecked = true;
		} catch (NotesException e) {
			//Leave quotaChecked as false so the check is retried on the next call
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "isOverQuota", 9054, 0, "Notes Exception when checking the database quota", e);
			}
		}
		
		return overQuota;		
	}
	
	/**
	 * Sums the value lengths of $SealData items. The result starts at -1 and stays -1 when there
	 * are none, and is also -1 plus any total reached before a Notes error. Example: one 100-byte
	 * $SealData item gives 99.
	 */
	public int getEncryptedSize(lotus.domino.Document doc)  {
		
		int encryptLength = -1;

		try {
			List<Item> itemsV = doc.getItems();
			for (Iterator<Item> items = itemsV.iterator(); items.hasNext(); ) {
				Item item = items.next();
				if (null != item) {
					if ( null != item.toString() ) {
						
						if ("$SealData".equalsIgnoreCase(item.getName() ) ) {
							encryptLength = encryptLength + item.getValueLength() ;
						}
						// Each item is recycled after it is inspected so native handles do not
						// build up over large documents.
						recycleDominoObject(item);
					}
				}
			} 
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getEncryptedSize", 9094, 0, "noteId=" + doc.getNoteID() + " Encrypted Length=" + encryptLength);
			}

		} catch (NotesException ne) {
			short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
			if ( 36 == errcode ) {
				throw new CanceledSyncException("Getting encrypted size",ne);
			} else if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getEncryptedSize", 9103, 0, ne);
			}
		}
		return encryptLength;
	}
	
	/**
	 * Check whether the given document is encrypted.
	 * @return true if the document is encrypted, otherwise false
	 */
	public boolean isEncrypted(lotus.domino.Document doc) {
		// Errors other than status 36 are logged and the document is reported as not encrypted. A
		// null document is also reported as not encrypted.
		boolean bEncrypted = false;
		if (null != doc) {
			try {
				bEncrypted = doc.isEncrypted();
			} catch (NotesException ne) {
				short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
				if ( 36 == errcode ) {
					throw new CanceledSyncException("Checking if document is encrypted",ne);
				} else if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "isEncrypted", 9131, 0, ne);
				}
			}
		}
		return bEncrypted;
	}
	
	/**
	 * @return The $Alarms view UNID, cached after the first lookup
	 */
	public String get$AlarmUNID() {
		Database database = getDatabase ();
		if (null != database) {
			try {
				// The UNID is cached only once a lookup yields non-null, so a failed or null
				// lookup is tried again on the next call. If there is no database, whatever is
				// already cached is returned.
				if (null == $AlarmViewUNID) {
	                long sTime = System.currentTimeMillis();
					$AlarmViewUNID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "$Alarms");
	                long deltaTimeMSec = System.currentTimeMillis() - sTime;
	                
	                // The time is recorded in whole seconds, so 2500 ms counts as 2.
	                Stats.addToHistogram("GetAlarm.Time.Histogram.",
	                    Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES,
	                    (int) (deltaTimeMSec / 1000));
				}
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "get$AlarmUNID", 9163, 0, "error getting alarms view unid");
				}
			}
		}

		return $AlarmViewUNID;
	}
	
	public static StringBuilder getStackDump() {
        StringBuilder sbStack = new StringBuilder();
        
        StackTraceElement[] stackTraceElt = Thread.currentThread().getStackTrace();
        // Frames 0-2 are getStackTrace, this method and its direct caller, so the dump starts at
        // the caller's caller.
        for (int i = 3; i < stackTraceElt.length; ++i) {
            sbStack.append("\tat ").append(stackTraceElt[i]).append('\n');
        }
        
        return sbStack;
    }
	
    /**
     * Determines whether document is a draft. A draft is a document
     * that has not been posted yet.  Being in the Drafts folder is 
     * not enough for a document to be a draft. Instead, a doc is a 
     * draft if all of the following hold:
     * <li>it has no PostedDate</li>
     * <li>it has no MessageType</li>
     * <li>ExcludeFromView doesn't contain "D" (deleted) or "A" (archived)</li>
     * @param doc
     * @return true if doc is a draft
     */
    public boolean isDraft(lotus.domino.Document doc) {
    	if(null == doc)
    		return false;
    	
    	try {
    		// The fields are read through a fresh instance. Any failure is logged and reported as
    		// "not a draft".
    		ContentStore cs = new ContentStore();
			return isDraft(cs.getFieldAsString(doc, "ExcludeFromView"), cs.getFieldAsString(doc, "PostedDate"), cs.getFieldAsString(doc, "MessageType"));
		} catch (Exception caEx) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "isDraft", 9203, 0, caEx);
			}       					
		}
    	
    	return false;
    }
    
    /**
     * Determines whether document is a draft. A draft is a document
     * that has not been posted yet.  Being in the Drafts folder is 
     * not enough for a document to be a draft. Instead, a doc is a 
     * draft if all of the following hold:
     * <li>it has no PostedDate</li>
     * <li>it has no MessageType</li>
     * <li>ExcludeFromView doesn't contain "D" (deleted) or "A" (archived)</li>
     * @param dcaDocument
     * @return true if doc is a draft
     */
    public boolean isDraft(DCADocument dcaDocument) {
    	if(null == dcaDocument)
    		return false;
    	
    	ContentStore cs = new ContentStore();
    	
    	try {
    		// getFieldAsSummary reads whichever item was named by the last setItemData call, so
    		// each set must come right before its read.
    		dcaDocument.setItemData("ExcludeFromView", 7);
    		Value valExcludeFromView = cs.getFieldAsSummary(dcaDocument);
    		dcaDocument.setItemData("PostedDate", 7);
    		Value valPostedDate = cs.getFieldAsSummary(dcaDocument);
    		dcaDocument.setItemData("MessageType", 7);
    		Value valMessageType = cs.getFieldAsSummary(dcaDocument);
    		
			return isDraft(
					null == valExcludeFromView ? null : valExcludeFromView.toString(), 
					null == valPostedDate ? null : valPostedDate.toString(), 
					null == valMessageType ? null : valMessageType.toString());
		} catch (CAException caEx) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "isDraft", 9236, 0, caEx);
			}       					
		}
    	
    	return false;
    }

	/**
	 * Any non-null PostedDate, even an empty one, rules out a draft. MessageType counts only when
	 * non-empty.
	 */
	private boolean isDraft(String excludeFromView, String postedDate, String messageType) {
		if(null != postedDate) {
			return false;
		}
		
		if(null != messageType && !messageType.isEmpty()) {
			return false;
		}
		
		if(null == excludeFromView || excludeFromView.isEmpty()) {
			return true;
		}

		// ExcludeFromView is split on commas and each entry is searched for the letter, so "X,DA"
		// excludes for both 'D' and 'A'. An empty or null value means nothing is excluded.
		List<String> listExcludeFromView = Arrays.asList(excludeFromView.split(","));
		
		return (false == isExcludeFromView(listExcludeFromView,'A')) && (false == isExcludeFromView(listExcludeFromView,'D'));
	}

	private boolean isExcludeFromView(List<String> listExcludeFromView, char checkCharacter) {
		if(null != listExcludeFromView) {
			for (String strExclude : listExcludeFromView) {
				if((null != strExclude) && (-1 != strExclude.indexOf(checkCharacter))){
					return true;
				}
			}
		}
		
		return false;
	}
	
    /**
     * @param document the document
     * @param attachments the attachments
     * @return the document
     * @throws CAException
     */
    public lotus.domino.Document setAttachments (lotus.domino.Document document, List<AttachmentObj> attachments) throws CAException {
		// An empty list returns the document untouched and without a save. A null list throws.
		if (!attachments.isEmpty()) {
			List<Base> mimeEntities = new ArrayList<Base>();
			List<Base> mimeHeaders = new ArrayList<Base>();
			List<Base> streams = new ArrayList<Base>();
            try {
	            String strUNID = getGUID(document);
	            
				try {
					for (int i = 0; i < attachments.size(); i++) {
						// Domino handles from the last attachment are recycled before new ones are
						// made, so at most one attachment's objects are held at a time.
						recycleDominoObjects(streams);
						recycleDominoObjects(mimeHeaders);
						recycleDominoObjects(mimeEntities);
						
			            AttachmentObj attachment = attachments.get (i);
	
				    	// Body is fetched again for every attachment because its handle was
				    	// recycled at the end of the previous pass.
				    	MIMEEntity mimeBody = document.getMIMEEntity ("Body");
				    	mimeEntities.add(mimeBody);
		
				    	MIMEEntity mimeChild = mimeBody.createChildEntity();
				    	mimeEntities.add(mimeChild);
					    if (null != mimeChild) {
					    	MIMEHeader mimeHeaderType = mimeChild.createHeader ("Content-Type");
					    	mimeHeaders.add(mimeHeaderType);
						    mimeHeaderType.setHeaderVal (attachment.getMimeType());
						    
					    	MIMEHeader mimeHeaderDisp = mimeChild.createHeader ("Content-Disposition");
					    	mimeHeaders.add(mimeHeaderDisp);
						    // The filename parameter is added only when the name is non-empty;
						    // otherwise the disposition is bare "inline" or "attachment".
						    mimeHeaderDisp.setHeaderVal ((attachment.getIsEmbedded() ? "inline" : "attachment") + ((null == attachment.getName() || attachment.getName().isEmpty()) ? "" : "; filename=\"" + attachment.getEncodedName() + "\""));
		
					    	MIMEHeader mimeHeaderCID = mimeChild.createHeader ("Content-ID");
					    	mimeHeaders.add(mimeHeaderCID);
						    // Embedded parts get "<cid:" ids and other parts plain "<" ids, so the
						    // body can refer to them.
						    mimeHeaderCID.setHeaderVal ((attachment.getIsEmbedded() ? "<cid:" : "<") + attachment.getReferenceId() + ">");
	
						    Stream stream = getStream();
						    streams.add(stream);
						    stream.write (attachment.getData());
						    mimeChild.setContentFromBytes (stream, attachment.getMimeType(), 1730);
						    
						    stream.close ();
					    }
					    recycleDominoObjects(streams);
					    recycleDominoObjects(mimeHeaders);
					    recycleDominoObjects(mimeEntities);
					}
				} finally {
				    recycleDominoObjects(streams);
				    recycleDominoObjects(mimeHeaders);
				    recycleDominoObjects(mimeEntities);
				}

				// MIME changes are only kept once the entities are closed, so this must come
				// before the save.
				document.closeMIMEEntities(true);
				updateDocument(document);
				// After the save the handle is closed and the document is reopened by UNID so the
				// caller gets a fresh handle. If no UNID was found, the closed handle is returned.
				closeDocument(document);
				if(null != strUNID) {
					document = getDocumentByGUID(strUNID);
				}
				
            } catch (NotesException ex) {
    			if (XLog.isLoggable(XLog.FINEST)) {
    				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setAttachments", 9381, 0, "Notes exception processing file/in-line attachments", ex);
    			}       					
            }
		}
	
		return document;
    }
    
    /**
     * @param document the document
     * @param hasMimeBody whether the body is MIME
     */
    public void removeAttachments (lotus.domino.Document document, boolean hasMimeBody) {
		if (XLog.isLoggable(XLog.FINEST)) {
    		XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9398, 0, "hasMimeBody=" + hasMimeBody);
    	}

		Set<Base> mimeEntities = new HashSet<Base>();
        try {
	        Item itemBody = document.getFirstItem("Body");

	        MIMEEntity mimeBody = document.getMIMEEntity ("Body");
	    	if(null != mimeBody)
	    		mimeEntities.add(mimeBody);
	        if ((hasMimeBody) && (null != mimeBody)) {
	        	if (XLog.isLoggable(XLog.FINEST)) {
		            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9415, 0, "Remove multipart attachment");
	        	}

    	        // remove the embedded attachments and keep the body
    	        Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(false);
	            String contentType = mimeBody.getContentType ();
	            if (contentType.toLowerCase(Locale.ENGLISH).startsWith ("multipart")) {
	            	List<MIMEEntity> listMIMEEntities = getAllMIMEEntities(mimeBody);
	            	// With the root taken out, index 0 is the first child, normally the message
	            	// text, so the loop starts at 1 to keep it.
	            	listMIMEEntities.remove(mimeBody);
	            	for (int i = 1; i < listMIMEEntities.size(); i++) {
	                    MIMEEntity meChild = listMIMEEntities.get(i);
	                    if(null != meChild) {
	                        mimeEntities.add(meChild);
		                    String headers = meChild.getHeaders ();
		                    // Headers are lowercased, so the match ignores case. It needs the
		                    // trailing semicolon, so a bare "attachment" disposition with no
		                    // parameters is left in place.
		                    if ((null != headers) && (headers.toLowerCase(Locale.ENGLISH).contains ("content-disposition: attachment;"))) {
		                    	meChild.remove ();
		                    }
	                    }
	                }
	            	document.save (true, true);
	            }
	            Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(true);
	            document.closeMIMEEntities ();
	        } else if ((null != itemBody) && (itemBody.getType() == Item.RICHTEXT)) {
	        	if (XLog.isLoggable(XLog.FINEST)) {
		            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9454, 0, "Remove EmbeddedObject.EMBED_ATTACHMENT.");
	        	}

                // An embedded object handle may already be invalid (error 4376); in that case
                // the remaining objects are skipped and one retry is made with a fresh body item.
                boolean needsRetry = true;
                int retryCount = 0;
                
                // At most two passes are made. A second pass happens only when some object failed
                // with 4376 in the first pass.
                while(needsRetry && retryCount < 2) {
                    needsRetry = false;
                    
                    if(retryCount > 0) {
                    	if (XLog.isLoggable(XLog.FINEST)) {
    		                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9470, 0, "Retrying: retryCount=" + retryCount);
                    	}

                        //get new handle
                        itemBody = document.getFirstItem("Body");
                        // When the reread Body is missing or is no longer rich text there is
                        // nothing left to clean, so the loop ends.
                        if(null == itemBody || itemBody.getType() != Item.RICHTEXT) {
                            recycleDominoObject(itemBody);
                            break;
                        }
                    }
                    
                    RichTextItem rtItem = (RichTextItem) itemBody;
                    Vector embeddedObjects = rtItem.getEmbeddedObjects();

                    if(!embeddedObjects.isEmpty()) {
                        boolean failedPreviously = false;

                        for (int i = 0; i < embeddedObjects.size(); i++) {
                            EmbeddedObject embeddedObject = (EmbeddedObject)embeddedObjects.get(i);
                            try {
                                if (embeddedObject.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
                                    embeddedObject.remove();

                                    // recycle
                                    embeddedObject.recycle();
                                }
                            } catch (NotesException badObject) {
                                // Only 4376 is tolerated. Any other Notes error releases the item
                                // and leaves the method through the outer handler.
                                if (badObject.id != 4376) {
                                    recycleDominoObject(itemBody);
                                    throw badObject;
                                }
                                
                                // Only the first 4376 in a pass counts toward the retry, so
                                // several stale handles still give one retry.
                                if(!failedPreviously) {                                
                                    ++retryCount;
                                    needsRetry = true;
                                    failedPreviously = true;
                                }
                                
                                if (XLog.isLoggable(XLog.FINE)) {
                                    XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9512, 0, "Skipped removed/recycled EmbeddedObject. failedPreviously=" + failedPreviously + ", index=" + i);
                                }
                            }
                        }
		        
                        // Save with the embedded objects removed
                        document.save(true, true);
                    }
                    
                    recycleDominoObject(itemBody);
                }
	        }
        } catch (NotesException ex) {
        	final String debugInfo = "Failed removing attachments";
			short errcode = Status.getErrorCodeBasedOffDominoStatus(ex.id);
	        // Status 36 aborts the whole sync. Every other Notes error is logged and the document
	        // is left as it is.
	        if (36 == errcode) {
	        	throw new CanceledSyncException(debugInfo, ex);
	        } else {
	        	if (XLog.isLoggable(XLog.SEVERE)) {
	        		XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9530, 0, debugInfo, ex);
	        	}
	        }
        } finally {
		    // Every MIME entity touched, root and children, is recycled even when the method exits
		    // on an error.
		    recycleDominoObjects(mimeEntities);
        }
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "removeAttachments", 9536, 0);
		}       					
    }
    
    /**
     * @param document the document
     * @param strBody the body text to write
     * @param attachList the attachments to write
     * @return the document
     */
    public lotus.domino.Document setMIMEPartAttachments (lotus.domino.Document document, String strBody, List<AttachmentObj> attachList) {
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "setMIMEPartAttachments", 9551, 0);
        }

		List<Base> mimeEntities = new ArrayList<Base>();
		List<Base> streams = new ArrayList<Base>();

		try {
            // Remove the current body and write the new attachments
		    document.removeItem("Body");
		    
		    MIMEEntity taskBody = document.createMIMEEntity ("Body");
		    mimeEntities.add(taskBody);

		    Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(false);

		    MIMEEntity taskChild = taskBody.createChildEntity();
		    mimeEntities.add(taskChild);
		    if (null != taskChild) {
			    Stream stream = getStream();
			    streams.add(stream);
			    // The text is written as UTF-8 plain text, matching the declared charset.
			    stream.writeText (strBody);
			    taskChild.setContentFromText (stream, "text/plain; charset=\"UTF-8\"", 1725);
			    stream.close ();
	
			    // The attachment names are collected only when finest logging is on. The list is
			    // still walked by setAttachments below, so it must not be null.
			    if (XLog.isLoggable (XLog.FINEST)) {
			        StringBuilder sb = new StringBuilder();
			        sb.append("Add MIME part attachments: ");
			    	
			    	for (AttachmentObj attach : attachList) { 
			            sb.append(attach.getName());
			            sb.append(',');
			    	}
			        if (XLog.isLoggable (XLog.FINEST)) {
	    		        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setMIMEPartAttachments", 9585, 0, sb.toString());
			        }
				}
	
			    // document saved in setAttachments
			    document = setAttachments (document, attachList);
			    
	    	    Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(true);
			    document.closeMIMEEntities (true);
		    }
		    
		} catch (NotesException ex) {
	        final String debugInfo = "Setting MIME part attachments";
	        short errcode = Status.getErrorCodeBasedOffDominoStatus(ex.id);
	        // Cancellation status is rethrown so the sync stops. Other errors leave the document
	        // with whatever body was written so far.
	        if (36 == errcode) {
	            throw new CanceledSyncException(debugInfo, ex);
	        } else {
	            if (XLog.isLoggable(XLog.SEVERE)) {
	                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
	                    "setMIMEPartAttachments", 9600, 0, debugInfo, ex);
	            }
	        }
        } catch (CAException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                    "setMIMEPartAttachments", 9604, 0, e);
            }
		} finally {
			recycleDominoObjects(streams);
			recycleDominoObjects(mimeEntities);
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "setMIMEPartAttachments", 9611, 0);
    	}       					

		return document;
    }

    private String createMessageId(lotus.domino.Document doc) {
        return createMessageId(doc, false);
    }

    public String createMessageId(lotus.domino.Document doc, boolean forceNew) {
        StringBuilder sbMessageId = new StringBuilder();
        
        try {
            String strMessageId = doc.getItemValueString("$MessageID");
            if (null == strMessageId || strMessageId.isEmpty() || forceNew) {
                long sendMailTime = System.currentTimeMillis();
                
                sbMessageId.append(doc.getUniversalID());
                // Build the message ID from the UNID and the current time
                sbMessageId.insert(24, '.');
                sbMessageId.insert(16, "-ON");
                sbMessageId.insert(8, '.');
                sbMessageId.insert(0, "<OF");
                // The millisecond timestamp keeps IDs built from the same UNID apart, so forceNew
                // gives a new ID on each call. An existing non-empty $MessageID without forceNew
                // leaves the builder empty, and null is returned.
                sbMessageId.append('-').append(sendMailTime);
                sbMessageId.append("@LocalDomain>");
            }
        } catch (NotesException notesEx) {
            final String debugInfo = "Creating message ID";
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                        "createMessageId", 9667, 0, debugInfo, notesEx);
                }
            }
        }
        
        return 0 == sbMessageId.length() ? null : sbMessageId.toString();
    }

    public void setReplica (DominoDBInfo dbInfo) {
	    Database database = getDatabase();
	    if (null != database) {
    	    try {
    	        String replicaId = database.getReplicaID();
    	        // The replica ID is stored in the user cache, the given info and the dispatch
    	        // thread's info so all three agree. Database errors are logged and do not stop the
    	        // sync.
    	        UserCacheManager.getInstance().setReplicaId(dbInfo.getTravelerUser(),
    	            replicaId);
    	        dbInfo.setReplicaId(replicaId);
    	        
    	        // Also update the dispatch thread's DB info
                DominoDBInfo dtdDBInfo =
                    Dispatch.getDispatchThreadData().getDbInfo();
                if (null != dtdDBInfo) {
                    dtdDBInfo.setReplicaId(replicaId);
                }
    	    } catch (DBConnectionsAllUsedException e) {
    	        if (XLog.isLoggable(XLog.INFO)) {
    	            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
    	                "setReplica", 9698, 0, e);
    	        }
    	    } catch (PersistenceException e) {
    	        if (XLog.isLoggable(XLog.SEVERE)) {
    	            XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
    	                "setReplica", 9702, 0, e);
    	        }
    	    } catch (NotesException notesEx) {
                final String debugInfo = "Setting replica ID";
                short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                // Status 36 means the sync was cancelled and is propagated. Any other Notes error
                // is only logged.
                if (36 == errcode) {
                    throw new CanceledSyncException(debugInfo, notesEx);
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                            "setReplica", 9712, 0, debugInfo, notesEx);
                    }
                }
            }
	    }
    }
    
    public NotesCalendar getNotesCal () throws NotesException {
        return Dispatch.getDispatchThreadData().getNotesSessionEither().getCalendar(getDatabase());
    }    
    
    /**
     * Determines whether the input folder name is a special folder.
     * @param folderName the folder name to check
     * @return true if the folder is a special folder
     */
    public static boolean isSpecialFolder(String folderName) {
        // && binds tighter than ||, so the gatekeeper switch affects only ($JunkMail). The other
        // four names are always special. Matching ignores case, and null gives false.
        return "($Inbox)".equalsIgnoreCase(folderName) ||
                "($Sent)".equalsIgnoreCase(folderName) ||
                "($Drafts)".equalsIgnoreCase(folderName) ||
                "($SoftDeletions)".equalsIgnoreCase(folderName) ||
                "($JunkMail)".equalsIgnoreCase(folderName) && Gatekeeper.JUNK_SYNC.isFeatureEnabled();
    }
    
    /**
     * Determines whether the input folder name is a hidden folder
     * @param folderName the folder name to check
     * @return true if the folder is a hidden folder
     */
    public static boolean isHiddenFolder(String folderName) {
        // folderName must not be null. An empty name is not hidden. Special folders are excluded
        // even though they are parenthesised.
        return folderName.length() > 0 && folderName.charAt(0) == '(' &&
                folderName.endsWith(")") && !isSpecialFolder(folderName);
    }
    
    /**
     * Gets information type from Domino document, e.g., Contact, Task, Calendar, etc.
     * @param doc the Domino document
     * @return the information type, or -26 if it can't be determined
     */
    public static int getInfoTypeFromDocument(lotus.domino.Document doc) {
        // -26 is returned for a null, invalid or formless document, for an unrecognised form, and
        // when reading the form fails.
        int infoType = ActionConstants.FIELD_TYPE_EMAIL_ID;
        try {
            if (null != doc && doc.isValid()) {
                String form = doc.getItemValueString("Form");
                if (null != form && !form.isEmpty()) {
                    // Form names are compared ignoring case. Both appointment forms map to the
                    // same type.
                    if ("Appointment".equalsIgnoreCase(form)||
                        "ILNT_Appointment".equalsIgnoreCase(form)) {
                        infoType = ActionConstants.FIELD_TYPE_EVENT_ID;
                    } else if ("Person".equalsIgnoreCase(form)) {
                        infoType = ActionConstants.FIELD_TYPE_CONTACT_ID;
                    } else if ("Task".equalsIgnoreCase(form)) {
                        infoType = ActionConstants.FIELD_TYPE_TASK_ID;
                    } else if ("JournalEntry".equalsIgnoreCase(form) && "CleanSheet".equalsIgnoreCase(form)) {
                        infoType = ActionConstants.FIELD_TYPE_NOTE_ID;
                    }
                }
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                    "getInfoTypeFromDocument", 9797, 0,
                    "Exception on getting form for " + doc, ex);
            }
        }
        
        return infoType;
    }

    /**
     * Check whether mail server is same as me.
     *
     * @param mailServer server name to check
     * @return true if the mail server is same as this server, false otherwise
     */
    public static boolean isMailServerLocal(String mailServer) {
        if (null == mailServer) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "isMailServerLocal", 9813, 0, 
                		"Input server name is null");
            return false;
        }

        // A cheap string match against both configured server names is tried first; the Domino
        // Name comparison below runs only when that fails.
        boolean bIsLocal = mailServer.equalsIgnoreCase(DominoConfig.getServerName()) ||
                mailServer.equalsIgnoreCase(DominoConfig.getServerCanonicalName());

        if (!bIsLocal) {
            Name currentServerName = null;
            Name mailServerName = null;
            try {
                Session notesSession = Dispatch.getDispatchThreadData().getNotesSessionEither();
                currentServerName = notesSession.createName(DominoConfig.getServerName());
                if (null != currentServerName) {
                    mailServerName = notesSession.createName(mailServer);
                    if (null != mailServerName) {
                        // Comparing abbreviated forms lets canonical and abbreviated spellings of
                        // the same server match.
                        bIsLocal = mailServerName.getAbbreviated().
                            equalsIgnoreCase(currentServerName.getAbbreviated());
                    } else {
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "isMailServerLocal", 9837, 0,
                            	"Cannot create Name object for input server name '" + mailServer + "'");
                    }
                } else {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "isMailServerLocal", 9842, 0,
                        	"Cannot create Name object for local server name '" + DominoConfig.getServerName() + "'");
                }
            } catch (Exception ex) {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "isMailServerLocal", 9847, 0, 
                    	"Exception on mail server '" + mailServer + "'", ex);
            } finally {
                /* free allocated domino objects */
                ContentStore.recycleDominoObject(mailServerName);
                ContentStore.recycleDominoObject(currentServerName);
            }
        }
        return bIsLocal;
    }

    /**
     * Check if SMIME supported on the entry
     * @param entry
     * 	Entry to check for S/MIME
     * @return
     * 	true if supported, false otherwise
     */
    public boolean isSMIMESupported(Entry entry) {
		// S/MIME needs device support, an info type of -26 and a form other than Notice; all three
		// must hold.
		return (getCafSession().supportsDeviceSMIME() &&
				ActionConstants.FIELD_TYPE_EMAIL_ID == entry.getInfoType() && !"Notice".equalsIgnoreCase(entry.getDocFormName()));
    }

    /**
     * Gets the master field name as a summary field
     *
     * @param dcaDocument
     *            A Domino Document
     * @return Value A DCA value for the field or null if it does not exist
     */
    public Value getFieldAsSummary(DCADocument dcaDocument) throws CAException {
        // A nonzero native result means failure, and null is returned without reading the field.
        if (0 != Dispatch.getNativeAccess().getFieldAsSummary(dcaDocument)) {
            return null;
        }

        // The returned value is labelled with the item name so callers know which field it came
        // from.
        Value value = dcaDocument.getFieldValue(dcaDocument.getItemName());
        if (null != value) {
            value.setFieldName(dcaDocument.getItemName());
        }
        return value;
    }

    /**
     * Gets Domino Folder GUID for system folder GUID
     *
     * @return Domino Folder GUID
     */
    public String getDominoFolderGUID(String inGUID) {
        // Any id that is not one of the five symbolic names is passed back unchanged, and so is
        // the input if the native lookup throws.
        String retGUID = inGUID;

        try {

            if ("InboxUNID".equalsIgnoreCase(inGUID)) {
                retGUID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "($Inbox)");
            } else if ("SentUNID".equalsIgnoreCase(inGUID)) {
                retGUID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "($Sent)");
            } else if ("DraftsUNID".equalsIgnoreCase(inGUID)) {
                retGUID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "($Drafts)");
            } else if ("TrashUNID".equalsIgnoreCase(inGUID)) {
                retGUID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "($SoftDeletions)");
            } else if ("JunkUNID".equalsIgnoreCase(inGUID)) {
                retGUID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "($JunkMail)");
            }

        } catch (CAException ex) {

            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getDominoFolderGUID", 9934, 0, ex);
        }
        return retGUID;
    }

    /**
     * Gets the system folder unid's from the folder name
     *
     * @param folderName
     *            The name of the folder to get the unid for
     */
    public String getConstantFolderUNID(String folderName) {
        // An unknown folder name yields the empty string, not null; this is the reverse of the
        // symbolic names used in getDominoFolderGUID.
        String retGUID = "";

        if ("($Inbox)".equalsIgnoreCase(folderName)) {
            retGUID = "InboxUNID";
        } else if ("($Sent)".equalsIgnoreCase(folderName)) {
            retGUID = "SentUNID";
        } else if ("($Drafts)".equalsIgnoreCase(folderName)) {
            retGUID = "DraftsUNID";
        } else if ("($SoftDeletions)".equalsIgnoreCase(folderName)) {
            retGUID = "TrashUNID";
        } else if ("($JunkMail)".equalsIgnoreCase(folderName)) {
            retGUID = "JunkUNID";
        }
        return retGUID;
    }

    /**
     * This method is to check whether the doc belongs to the banned list
     * @param unid
     * 		unid of the doc
     * @return boolean
     *      true if the doc belongs to the banned list, false otherwise
     */
    public boolean isBanned (String unid) {

    	boolean bIsBanned = false;

    	// A null or empty unid is never banned, and no banned list is loaded for it.
    	if ((unid == null) || (unid.isEmpty())) { return bIsBanned; }

    	// NTS_BANNED_DOC_LIMIT controls if check for isBanned() is enabled
        if (Configuration.NTS_BANNED_DOC_LIMIT.getInt() <= 0)
        	{ return bIsBanned; }

        // The banned list is loaded once per instance and cached; documents banned after that are
        // not seen by this instance.
        if (null == this.bannedDocuments) {
			this.bannedDocuments = BannedDocManager.getInstance().getAllDocuments();
	   	}

        if (!this.bannedDocuments.isEmpty()) {
        	Iterator iterator = this.bannedDocuments.iterator();
    		while (iterator.hasNext()) {
    			BannedDocObject bannedDocObj = (BannedDocObject) iterator.next();
   				// Comparison ignores case; the first matching entry decides, and its own banned
   				// flag is returned, so a listed but unbanned entry yields false.
   				if (unid.equalsIgnoreCase(bannedDocObj.guid)) {
   					bIsBanned = bannedDocObj.isBanned();
   					break;
   				}
    		}
        }

    	return bIsBanned;
    }

    /**
     * This method is to check whether the parent/appt doc of a doc belongs to the banned list
     * @param doc
     * 		doc for which we want to check the parent apt doc
     * @return boolean
     *      true if the doc belongs to the banned list, false otherwise
     */
    public boolean isParentBanned (lotus.domino.Document doc) {

    	boolean bIsBanned = false;
    	String apptunid = null;

    	// return false if NTS_BANNED_DOC_APPTUNID is disabled
    	if (doc == null || !(Configuration.NTS_BANNED_DOC_APPTUNID.getBoolean()))
        	{ return bIsBanned; }

    	try {
    		// for orphan meetings, ApptUNID may be missing and ILNT_ApptUNID is used instead
    		apptunid = doc.getItemValueString("ApptUNID");
    		// An empty ApptUNID counts as missing, so the ILNT_ApptUNID item is tried as well.
    		if (null == apptunid || apptunid.isEmpty()) {
    			apptunid = doc.getItemValueString("ILNT_ApptUNID");
    		}

    		if ((null != apptunid) && (!apptunid.isEmpty())) {
    			bIsBanned = this.isBanned(apptunid);
        	}
    	} catch (Exception ex) {
            if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "isParentBanned", 10018, 0,
  		      		"Exception processing document " + doc,
  		      		ex);
        }

    	return bIsBanned;
    }

    /**
     * Fills the list of original attachment file names from a comma separated list of file reference ids.
     *   If the list is already filled, it is only trimmed to the number of given reference ids.
     * @param refIdsListStr
     *      comma separated file reference ids
     */
    private void setOrigFileNamesFromRefIds(String refIdsListStr) {
    	if (null == refIdsListStr || refIdsListStr.isEmpty()) { return; }

    	List<String> tempList = Arrays.asList(refIdsListStr.split(","));
    	// The list is built only once per instance; file references with no decodable name are
    	// skipped, so the list can hold fewer entries than there are ids.
    	if (null == this.origFileNamesSFSR) {
    		this.origFileNamesSFSR = new ArrayList<String>();
    		for (String fileRefId : tempList) {
    			String decodedFileName = AttachmentObj.getReferenceFileName(fileRefId);
    			if (null != decodedFileName) {
    				// decodes things like =?windows-1251?B?0uTx8u7s7vfz6y5yYXI=?=
    				decodedFileName = MIMEUtil.decodeRfc2047(decodedFileName);
    				// lower case, because we will compare later and generate unique lower case name
    				decodedFileName = decodedFileName.toLowerCase(Locale.ENGLISH).trim();
    				if (XLog.isLoggable(XLog.FINEST))
    					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setOrigFileNamesFromRefIds", 10068, 0,
 				    			"Adding file name '" + decodedFileName
 				    			+ "' for fileRefId " + fileRefId);
    				this.origFileNamesSFSR.add(decodedFileName);
    			} else {
    				if (XLog.isLoggable(XLog.FINE))
    					XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "setOrigFileNamesFromRefIds", 10073, 0,
 		    				"Did not find file name for fileRefId " + fileRefId);
    			}
    		}
    	} else {
    		// trim the list to the number of given reference ids by cutting the last entries
    		while (this.origFileNamesSFSR.size() > tempList.size()) {
    			this.origFileNamesSFSR.remove(origFileNamesSFSR.size() - 1);
    		}
    	}
    	
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "setOrigFileNamesFromRefIds", 10086, 0,
    				"origFileNamesSFSR(" + this.origFileNamesSFSR.size() + ")=" + this.origFileNamesSFSR);
    }

    /**
     * This method is to check whether the attachment is not a duplicate of previously saved attachment.
     *   If duplicate, it will fix it by appending 001, 002 etc to the name.
     * @param part
     *      actual MIME part that is created for every part, regardless of encryption (i.e. encrypted names)
     */
    private void ensureUniqueAttNameSFSR(MimePart part) {
    	// Without a filled name list there is nothing to compare against, so the part keeps its
    	// name untouched.
    	if ((null == part) || (null == this.origFileNamesSFSR)) {
    	    if (XLog.isLoggable(XLog.FINE))
    	    	XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "ensureUniqueAttNameSFSR", 10144, 0,
 	    			"Part is null or list of filenames is empty");
    		return;
    	}
    	String retFileName = "";
    	try {

        	String origFileName = part.getFileName();
			if (null != origFileName && !origFileName.isEmpty()) {
				// lower case so that uniqueness check is not case sensitive
				origFileName = origFileName.toLowerCase(Locale.ENGLISH).trim();
				retFileName = origFileName;
		        String partFileNameFileOnly = retFileName;
		        String fileType = "";
		        // The split is on the last dot, so "a.tar.gz" keeps ".gz" as its type and "a.tar"
		        // as the base; a name without a dot gets no type and the number goes at the end,
		        // as "readme.001".
		        int index = retFileName.lastIndexOf('.');
		        if (index > -1) {
		        	partFileNameFileOnly = retFileName.substring(0, index);
		        	fileType = retFileName.substring(index);
		        }
		        // Appends .001 up to .999 until the name is absent from the list; after 999 tries
		        // the last candidate is used even if still taken. Example: "report.pdf" taken,
		        // becomes "report.001.pdf", then "report.002.pdf".
		        for (int i = 0; (this.origFileNamesSFSR.contains(retFileName)) && (i < 999) ; i++) {
		        	String num = String.format("%03d", i + 1);
		        	retFileName = partFileNameFileOnly + "." + num + fileType;
		        }
		        part.setFileName(retFileName);
		        // A renamed part is recorded so later parts cannot reuse it; an unchanged name is
		        // not added again, since it either came from the list already or was free.
		        if (!origFileName.equals(retFileName)) {
		        	this.origFileNamesSFSR.add(retFileName);
		        }
        	}
    	} catch (MessagingException ex) {
    	    if (XLog.isLoggable(XLog.INFO))
    	    	XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "ensureUniqueAttNameSFSR", 10139, 0,
 	    			"Problem fixing attachment name - leaving as-is. retFileName=" + retFileName, ex);
    	}
    }



}
