package com.pelrara.sync.dca.access;

import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lotus.domino.ACL;
import lotus.domino.Database;
import lotus.domino.NotesException;

/**
 * This class is used to check a server's and user's ACL setting for
 * a database.
 *
 */
public final class ACLMgr
{
    // true for user, false for server
    private boolean isUser = true;

    /** Canonical Name that the session is running as */
    public String   canonicalName = null;

    // ACL levels: 0 no access, 1 depositor, 2 reader, 3 author, 4 editor, 5 designer, 6 manager
    private int     dbAccessLevel = 0;
    /**
     * Stays at manager level unless getDatabaseAccess runs for a user session, so a server-session
     * instance never narrows the Internet-level checks below.
     */
    private int     dbInternetLevel = 6;

    private boolean readAccess = false;
    private boolean createAccess = false;
    private boolean updateAccess = false;
    private boolean deleteAccess = false;
    private boolean copyAccess = false;
    private boolean calendarDelegate = false;

    /**
     * Sets full access for all capabilities as a user.
     */
    public ACLMgr()
    {
        // The no-argument instance grants every capability at manager level for both ACL and
        // Internet level, so every has*Access check returns true whatever the user flag.
        isUser = true;
        readAccess = true;
        createAccess = true;
        updateAccess = true;
        deleteAccess = true;
        copyAccess = true;
        calendarDelegate = true;
        dbAccessLevel = 6;
        dbInternetLevel = 6;
    }

    /**
     * Initialize a new ACL Manager.
     * @param database the database that the session is trying to access.
     * @param inCanonicalName the name that the session is running with.
     * @param isUserCheck true if this is a user authenticated session, false if a server session.
     * @throws CAException
     * @throws CanceledSyncException
     */
    public ACLMgr(Database database, String inCanonicalName, boolean isUserCheck) throws CAException, CanceledSyncException
    {
        // Must be set before getDatabaseAccess, which reads it to decide whether to query the ACL
        // Internet level.
        isUser = isUserCheck;
        try
        {
            canonicalName = inCanonicalName;
            getDatabaseAccess(database);

            // we may be running as Common Name
            // or user only has Internet Name only access (but not both (public doc exception)).
            // look up full common name
            if (isUserCheck && !hasReadAccess() && !calendarDelegate)
            {
                // The fallback runs only for user sessions that got neither read access nor
                // calendar delegation under the given name. The alternate names come from the
                // ($Users) view on the database's own server.
                List<String> usersCNList = getFullNames(canonicalName, database.getServer());
                if (null != usersCNList)
                {
                    // Stops at the first name that grants read access. That name stays in
                    // canonicalName, and the access fields hold the results for it. Each call to
                    // getDatabaseAccess overwrites every access field.
                    for (int i = 0; i < usersCNList.size() && !hasReadAccess(); ++i)
                    {
                        canonicalName = usersCNList.get(i);
                        
                        if (XLog.isLoggable(XLog.FINEST))
                        {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ACLMgr", "<init>", 79, 0, "trying new CN name: " + canonicalName);
                        }
                        
                        getDatabaseAccess(database);
                    }
                    
                    // hasReadAccess() takes its user flag from the dispatch thread data, not from
                    // isUserCheck, so the Internet level counts here only when a user session is
                    // active on this thread.
                    if (hasReadAccess())
                    {
                        // Keep the matching CN name and warn that a different name was needed for access.
                        if (!Configuration.isInstallLotusLive())
                        {
                            if (XLog.isLoggable(XLog.WARNING))
                            {
                                XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ACLMgr", "<init>", 87, 0, MsgResource.getDeviceMessage("ESM_WEB_047_USER_ACCESS_ACL_DIFF_NAME", Locale.ENGLISH, database.getFileName(), database.getServer(), inCanonicalName, canonicalName));
                            }
                        }
                        else
                        {
                            if (XLog.isLoggable(XLog.WARNING))
                            {
                                XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ACLMgr", "<init>", 92, 0, MsgResource.getDeviceMessage("ESM_WEB_047_USER_ACCESS_ACL_DIFF_NAME_SC", Locale.ENGLISH, inCanonicalName, canonicalName));
                            }
                        }
                    }
                    else
                    {
                        // no access any way... back to original name for display reasons
                        canonicalName =  inCanonicalName;
                    }
                }
            }
        }
        catch (NotesException notesEx)
        {
            // toString() reports whatever name and flags were in place when the exception was
            // thrown, which may be a fallback name.
            String debugInfo = "NotesException" + ISyncConstants.CRLF + toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Status 36 is turned into a cancel, not a CAException, so callers can tell an aborted
            // sync from an access failure.
            if(36 == errcode)
                throw new CanceledSyncException(debugInfo, notesEx);

            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ACLMgr", "<init>", 112, 0,
                                notesEx);
            }

            throw new CAException((short) 138,
                                      errcode,
                                      notesEx.text,
                                      debugInfo, notesEx);
        }
    }

    /**
     * Query the database for the ACL for the session information
     * @param database
     * @throws CAException when there is a problem with the database, session, or access attempt.
     * @throws CanceledSyncException when a cancel of the sync operation has been requested.
     */
    private void getDatabaseAccess(Database database) throws CAException, CanceledSyncException
    {
        try
        {
            // Privileges are kept as a bit mask. Bit 2 grants delete, bit 0x100 grants copy, and
            // all of 448 (0x40|0x80|0x100) are needed for calendar delegation.
            int dbPriviledges = 0;
            
            // When ACL optimization is enabled assume manager access with
            // delete and copy rights and editor Internet level
            if (Configuration.isInstallLotusLive() && Configuration.NTS_ACL_OPTIMIZATION.getBoolean())
            {
                // Under the optimization no ACL is queried. 258 is 0x100|2, so copy and delete are
                // granted, but calendar delegation stays false because 0x40 and 0x80 are not set.
                dbAccessLevel = 6;
                dbPriviledges = 258;
                dbInternetLevel = 4;
            }
            else
            {
                // Queried under canonicalName, which the constructor may have replaced with a
                // fallback full name.
                dbAccessLevel = database.queryAccess(canonicalName);
                dbPriviledges = database.queryAccessPrivileges(canonicalName);
                if (isUser)
                {
                    ACL tmpACL = database.getACL();
                    // An out-of-range Internet level is treated as no access (0), so every
                    // Internet-gated check fails for it.
                    dbInternetLevel = tmpACL.getInternetLevel();
                    if (!isValidAccessLevel(dbInternetLevel))
                        dbInternetLevel = 0;

                    // Counts sessions per Internet level using the same msg id names, for example
                    // "DCA.ACL_InternetLevel.NTS_ACL_EDITOR".
                    Stats.inc("DCA.ACL_InternetLevel." + getAccessLevelMsgId(dbInternetLevel));
                }
            }

            // set attributes based on these queries
            // set up read access
            readAccess = (dbAccessLevel == 2 ||
                          dbAccessLevel == 3 ||
                          dbAccessLevel == 4 ||
                          dbAccessLevel == 5 ||
                          dbAccessLevel == 6);

            // set up create access
            createAccess = (dbAccessLevel == 1 ||
                            dbAccessLevel == 3 ||
                            dbAccessLevel == 4 ||
                            dbAccessLevel == 5 ||
                            dbAccessLevel == 6);

            // set up update access
            updateAccess = (dbAccessLevel == 1 ||
                            dbAccessLevel == 3 ||
                            dbAccessLevel == 4 ||
                            dbAccessLevel == 5 ||
                            dbAccessLevel == 6);

            // set up delete access
            deleteAccess = ((dbPriviledges & 2)>0);

            // set up copy access
            copyAccess = ((dbPriviledges & 0x100)>0);
            
            // Mask 448 = 0x40|0x80|0x100. All three bits must be set, and the gatekeeper feature
            // must also be enabled for this name.
            int calendarBitsRequired = 448;
            // set up Calendar Delegation access
            calendarDelegate = (((dbPriviledges & calendarBitsRequired) == calendarBitsRequired) && 
                                  Gatekeeper.IMSMO_ALLOW_DELEGATION.isFeatureEnabled(canonicalName)) ;
            
        }
        catch (NotesException notesEx)
        {
            // Stay empty if the server or path cannot be read, so the message and the reachability
            // check still get a value.
            String serverName = "";
            String fileName = "";
            try
            {
                serverName = database.getServer();
                fileName = database.getFilePath();
            }
            catch (NotesException notesEx2)
            {
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.dca.access", "ACLMgr", "getDatabaseAccess", 176, 0,
                                   notesEx2);
                }
            }

            short statusErrorCode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);

            // Example message: "NotesException(4000) text on Database 'mail/x.nsf' on server
            // 'srv'".
            String debugInfo = "NotesException(" + notesEx.id + ") " + notesEx.text +
                           " on Database '"+fileName+"'" +
                           " on server '"+serverName + "'";

            if(36 == statusErrorCode)
                 throw new CanceledSyncException(debugInfo, notesEx);

            // Defaults to reachable, so a failed ping still reports the original Notes status, not
            // 37.
            boolean bReachable = true;
            try
            {
                bReachable = DominoServerPingInfo.isReachable(serverName);
            }
            catch (Exception ex)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ACLMgr", "getDatabaseAccess", 193, 0,
                                    "Exception calling DominoServerPingInfo.isReachable("+serverName + ")", ex);
                }
            }


            if (!bReachable)
            {
                if (XLog.isLoggable(XLog.INFO))
                {
                    XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ACLMgr", "getDatabaseAccess", 197, 0,
                                   debugInfo, notesEx);
                }

                // An unreachable server overrides the Notes-derived status with 37, and is logged
                // only at INFO.
                statusErrorCode = 37;
            }
            else
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ACLMgr", "getDatabaseAccess", 202, 0,
                                    notesEx);
                }
            }


            CAException       caEx = new CAException((short) 138,
                                      statusErrorCode,
                                      notesEx.text,
                                      debugInfo, notesEx);
            // The CA error type is set only on exceptions from this method. The constructor's own
            // NotesException path leaves it unset.
            caEx.setCaErrorType((short) 2);

            throw caEx;
        }
    }

    /**
     * Check the ACL for the session to see if this session has read 
     * write access to the database.
     *
     * @return true if the session has read/write access, false otherwise.
     */
    public boolean hasReadWriteAccess()
    {
        // The no-argument checks decide from the current dispatch thread's session whether the
        // Internet level applies. Results can therefore differ between threads for the same
        // instance.
        return (hasReadWriteAccess(Dispatch.getDispatchThreadData().isUserSessionActive()));
    }

    /**
     * Check the ACL for the session to see if this session has read 
     * write access to the database.
     * @param user true, Internet level access checked if browser is accessing (accessMode considered)
     * @return true if the session has read/write access, false otherwise.
     */
    public boolean hasReadWriteAccess(boolean user)
    {
        if (user)
        {
            // A user session also needs Internet level Editor (4) or higher. Server sessions rely
            // on the ACL level and privileges alone.
            return (readAccess && createAccess && updateAccess && deleteAccess &&
                    ((dbInternetLevel == 4) ||
                     (dbInternetLevel == 5) ||
                     (dbInternetLevel == 6)));
        }
        else
        {
            return (readAccess && createAccess && updateAccess && deleteAccess);
        }
    }

    /**
     * Check the ACL for the session to see if this session has read 
     * access to the database.
     *
     * @return true if the session has read access, false otherwise.
     */
    public boolean hasReadAccess()
    {
        return (hasReadAccess(Dispatch.getDispatchThreadData().isUserSessionActive()));
    }

    /**
     * Check the ACL for the session to see if this session has read 
     * access to the database.
     * @param user true, Internet level access checked if browser is accessing (accessMode considered)
     * @return true if the session has read access, false otherwise.
     */
    public boolean hasReadAccess(boolean user)
    {
        if (user)
        {
            // Read needs Internet level Reader (2) or higher, while create, update, delete and
            // copy need Editor (4) or higher.
            return (readAccess && ((dbInternetLevel == 2) ||
                                   (dbInternetLevel == 3) ||
                                   (dbInternetLevel == 4) ||
                                   (dbInternetLevel == 5) ||
                                   (dbInternetLevel == 6)));
        }
        else
        {
            return (readAccess);
        }
    }

    /**
     * Check the ACL for the session to see if this session has create 
     * access to the database.
     *
     * @return true if the session has create access, false otherwise.
     */
    public boolean hasCreateAccess()
    {
        return (hasCreateAccess(Dispatch.getDispatchThreadData().isUserSessionActive()));
    }

    /**
     * Check the ACL for the session to see if this session has create 
     * access to the database.
     * @param user true, Internet level access checked if browser is accessing (accessMode considered)
     * @return true if the session has create access, false otherwise.
     */
    public boolean hasCreateAccess(boolean user)
    {
        if (user)
        {
            return (createAccess &&
                    ((dbInternetLevel == 4) ||
                     (dbInternetLevel == 5) ||
                     (dbInternetLevel == 6)));
        }
        else
        {
            return (createAccess);
        }
    }

    /**
     * Check the ACL for the session to see if this session has copy 
     * access to the database.
     *
     * @return true if the session has copy access, false otherwise.
     */
    public boolean hasCopyAccess()
    {
        return (hasCopyAccess(Dispatch.getDispatchThreadData().isUserSessionActive()));
    }

    /**
     * Check the ACL for the session to see if this session has copy 
     * access to the database.
     * @param user true, Internet level access checked if browser is accessing (accessMode considered)
     * @return true if the session has copy access, false otherwise.
     */
    public boolean hasCopyAccess(boolean user)
    {
        if (user)
        {
            return (copyAccess &&
                    ((dbInternetLevel == 4) ||
                     (dbInternetLevel == 5) ||
                     (dbInternetLevel == 6)));
        }
        else
        {
            return (copyAccess);
        }
    }

    /**
     * Check the ACL for the session to see if this session has 
     * update access to the database.
     *
     * @return true if the session has update access, false otherwise.
     */
    public boolean hasUpdateAccess()
    {
        return (hasUpdateAccess(Dispatch.getDispatchThreadData().isUserSessionActive()));
    }

    /**
     * Check the ACL for the session to see if this session has update 
     * access to the database.
     * @param user true, Internet level access checked if browser is accessing (accessMode considered)
     * @return true if the session has update access, false otherwise.
     */
    public boolean hasUpdateAccess(boolean user)
    {
        if (user)
        {
            return (updateAccess &&
                    ((dbInternetLevel == 4) ||
                     (dbInternetLevel == 5) ||
                     (dbInternetLevel == 6)));
        }
        else
        {
            return (updateAccess);
        }
        
    }

    /**
     * Check the ACL for the session to see if this session has delete 
     * access to the database.
     *
     * @return true if the session has delete access, false otherwise.
     */
    public boolean hasDeleteAccess()
    {
        return (hasDeleteAccess(Dispatch.getDispatchThreadData().isUserSessionActive()));
    }

    /**
     * Check the ACL for the session to see if this session has delete 
     * access to the database.
     * @param user true, Internet level access checked if browser is accessing (accessMode considered)
     * @return true if the session has delete access, false otherwise.
     */
    public boolean hasDeleteAccess(boolean user)
    {
        if (user)
        {
            return (deleteAccess &&
                    ((dbInternetLevel == 4) ||
                     (dbInternetLevel == 5) ||
                     (dbInternetLevel == 6)));
        }
        else
        {
            return (deleteAccess);
        }
        
    }

    /**
     * Check the ACL for the session to see if this session has Editor 
     * access to the database.
     *
     * @return true if the session has Editor access, false otherwise.
     */
    public boolean hasEditorAccess()
    {
        return (hasEditorAccess(Dispatch.getDispatchThreadData().isUserSessionActive()));
    }

    /**
     * Check the ACL for the session to see if this session has Editor 
     * access to the database.
     * @param user true, Internet level access checked if browser is accessing (accessMode considered)
     * @return true if the session has Editor access, false otherwise.
     */
    public boolean hasEditorAccess(boolean user)
    {
        // These use >= where the other checks list levels one by one. The results match only while
        // levels stay in 0..6, which getDatabaseAccess enforces for the Internet level.
        return  ((dbAccessLevel >= 4) &&
                 ((dbInternetLevel >= 4) || !user));
        
    }

    /**
     * Check the ACL for the session to see if this session has Manager 
     * access to the database.
     *
     * @return true if the session has Manager access, false otherwise.
     */
    public boolean hasManagerAccess()
    {
        return (hasManagerAccess(Dispatch.getDispatchThreadData().isUserSessionActive()));
    }

    /**
     * Check the ACL for the session to see if this session has Manager 
     * access to the database.
     * @param user true, Internet level access checked if browser is accessing (accessMode considered)
     * @return true if the session has Manager access, false otherwise.
     */
    public boolean hasManagerAccess(boolean user)
    {
        // Manager access for a user needs Internet level 6 as well. Under the optimization the
        // Internet level is 4, so this returns false for user sessions.
        return (dbAccessLevel >= 6 &&
                ((dbInternetLevel >= 6) || !user));
    }
    
    /**
     * Check the ACL for the session to see if this session has only Calendar only delegation access
     * to the database
     * @return true if the session has Calendar only access, false otherwise.
     */
    public boolean hasCalendarOnlyAccess()
    {
    	return (hasCalendarOnlyAccess(Dispatch.getDispatchThreadData().isUserSessionActive()));
    }
    
    public boolean hasCalendarOnlyAccess(boolean user)
    {
    	// Calendar-only access ignores the ACL level. It needs the delegation bits plus Internet
    	// level Editor or higher for users.
    	return (calendarDelegate && ((dbInternetLevel >= 4) || !user));
    }
    
    /**
     * Get the access level that this session has for the database.
     * @return the access level that this session has for the database.
     */
    public int getAccessLevel()
    {
        return (dbAccessLevel);
    }
    
    /**
     * Get the Internet Access level that this session has for the database.
     * @return the Internet level access that this session has for the database.
     */
    public int getInternetLevel()
    {
        return (dbInternetLevel);
    }
    
    /**
     * If the Internet level access is less than editor and the override is
     * configured then we will use the Server Session.
     * @return true if the Server Session ACL should be used, false if the User Session ACL should be checked.
     */
   public boolean useServerSession()
    {
        // When this is true, callers use the server session whenever the Internet level is below
        // Editor (4).
        return ((dbInternetLevel < 4) && 
                Configuration.NTS_USER_SESSION_OVERRIDE_INTERNET.getBoolean());
    }
    
    /**
     * Check a given ACL Access level and return true if it is valid.
     *
     */
    public static boolean isValidAccessLevel(int level)
    {
        // Only 0..6 (no access through manager) are accepted.
        switch (level)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return (true);

            default:
                return (false);
        }        
    }
    
    /**
     * Get the resource msg id for the given access level.
     * @param level the ACL level to get the resource msg id for.
     * @return the resource msg id for the given access level.
     */
    public static String getAccessLevelMsgId(int level)
    {
        String levelStr;
        switch (level)
        {
            case 1:
                levelStr = "NTS_ACL_DEPOSITOR";
                break;

            case 2:
                levelStr = "NTS_ACL_READER";
                break;

            case 3:
                levelStr = "NTS_ACL_AUTHOR";
                break;
                
            case 4:
                levelStr = "NTS_ACL_EDITOR";
                break;

            case 5:
                levelStr = "NTS_ACL_DESIGNER";
                break;

            case 6:
                levelStr = "NTS_ACL_MANAGER";
                break;

            // Level 0 and any out-of-range value both map to no access.
            default:
                levelStr = "NTS_ACL_NOACCESS";
                break;
        }

        return (levelStr);
    }

    /**
     * Get the access level for this session as a String.
     * @param locale the locale to get the String in.
     * @return the access level for this session as a String.
     */
    public String getAccessLevelString(Locale locale)
    {
        // Set ACL Level message.
        String levelStr = getAccessLevelMsgId(dbAccessLevel);
        // Server sessions show only the ACL level. User sessions append ",<Internet level>", for
        // example "Editor,Reader".
        StringBuilder  retStr = new StringBuilder(MsgResource.getDeviceMessage(levelStr, locale));
        
        // Set InternetLevel message.
        if (isUser)
        {
            levelStr = getAccessLevelMsgId(dbInternetLevel);
            retStr.append(',').append(MsgResource.getDeviceMessage(levelStr, locale));
        }
            
        return (retStr.toString());
    }

    /**
     * Look up the full names of the given name in the server's ($Users) view.
     * @param currentCN current canonical name
     * @param serverName the server name
     * @return the full names found, or null if none were found.
     */
    private List<String> getFullNames(String currentCN, String serverName) 
    {
        List<String> userFullNames = null;
        
        String[] nameSpacesServer = { "($Users)" };
        String[] namesUser = {currentCN};
        String[] itemsServer =     { "FullName", "$$NoteID" };
        String[] uniqueItemsServer = {"$$NoteID"};
        // Results come back keyed by server. Each entry is a list of per-match item maps, filled
        // in by nameLookup.
        Map<String, List<Map<String, List<String>>>> resultsServer = new HashMap<String, List<Map<String, List<String>>>>();
        Dispatch.getNativeAccess().nameLookup(serverName, 
                                              false,
                                              8,
                                              nameSpacesServer, 
                                              namesUser, 
                                              itemsServer,
                                              uniqueItemsServer, 
                                              0,
                                              25,
                                              resultsServer,
                                              "ACLMgr");
         
        // Only the FullName list from the last non-null match is kept. Earlier matches are
        // overwritten, and null is returned if there were no results.
        for (String keyServer : resultsServer.keySet())
        {      
            List<Map<String, List<String>>> results1  = resultsServer.get(keyServer);

            for (Map<String, List<String>> resultsMap : results1)
            {
                if (null != resultsMap)
                {
                    userFullNames = resultsMap.get("FullName");
                }
            }
        }

        return userFullNames;
    }
    
    
    @Override
    public String toString()
    {
    	StringBuilder buffer = new StringBuilder(160);
        buffer.append("ACLMgr: ");
        buffer.append("Canonical Name=");
        buffer.append(canonicalName);
        buffer.append(isUser ? ", User" : ", Server");
        buffer.append(", ACL Level=");
        buffer.append(dbAccessLevel);
        buffer.append(", ACL Internet Level=");
        buffer.append(dbInternetLevel);
        buffer.append(", Read=");
        buffer.append(readAccess);
        buffer.append(", Create=");
        buffer.append(createAccess);
        buffer.append(", Update=");
        buffer.append(updateAccess);
        buffer.append(", Delete=");
        buffer.append(deleteAccess);
        buffer.append(", Copy=");
        buffer.append(copyAccess);
        buffer.append(", Calendar Delegate=");
        buffer.append(calendarDelegate);
        return (buffer.toString());
	}
	
    public String getCapabilitiesString(Locale locale)
    {
        StringBuilder capabilities = new StringBuilder(128);
        
        // should only be using user session for checking capabilities for Internet actiavted users
        // that do not have NTS_USER_SESSION_OVERRIDE_INTERNET set
        boolean user = isUser && NativeAccess.useUserSession(canonicalName) && !useServerSession();
        if(hasCreateAccess(user))
        { 
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_CREATE", locale));
        }
        
        if(hasUpdateAccess(user))
        {
            if(capabilities.length()>0)
                capabilities.append(',');
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_UPDATE", locale));
        }
        if(hasReadAccess(user))
        {
            if(capabilities.length()>0)
                capabilities.append(',');
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_READ", locale));
        }
        if(hasDeleteAccess(user))
        {
            if(capabilities.length()>0)
                capabilities.append(',');
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_DELETE", locale));
        }
        if(hasCopyAccess(user))
        {
            if(capabilities.length()>0)
                capabilities.append(',');
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_COPY", locale));
        }
        
        // An empty result becomes the localized "none" message, never an empty string.
        if(capabilities.length()==0)
        {
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_NONE", locale));
        }
        
        return (capabilities.toString());
        
    }

    public String getMissingCapabilitiesString(Locale locale)
    {
        StringBuilder capabilities = new StringBuilder(128);
        
        // should only be using user session for checking capabilities for Internet actiavted users
        // that do not have NTS_USER_SESSION_OVERRIDE_INTERNET set
        boolean user = isUser && NativeAccess.useUserSession(canonicalName) && !useServerSession();
        // Lists the capabilities that are absent, in the same order and with the same user flag as
        // getCapabilitiesString.
        if(!hasCreateAccess(user))
        {            
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_CREATE", locale));
        }
        if(!hasUpdateAccess(user))
        {
            if(capabilities.length()>0)
                capabilities.append(',');
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_UPDATE", locale));
        }
        if(!hasReadAccess(user))
        {
            if(capabilities.length()>0)
                capabilities.append(',');
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_READ", locale));
        }
        if(!hasDeleteAccess(user))
        {
            if(capabilities.length()>0)
                capabilities.append(',');
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_DELETE", locale));
        }
        if(!hasCopyAccess(user))
        {
            if(capabilities.length()>0)
                capabilities.append(',');
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_COPY", locale));
        }
        if(capabilities.length()==0)
        {
            capabilities.append(MsgResource.getDeviceMessage("NTS_ACL_CAPABILITY_NONE", locale));
        }
        
        return (capabilities.toString());
        
    }
	
}
