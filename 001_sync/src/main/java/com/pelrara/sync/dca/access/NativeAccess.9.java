package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Util.JSoupUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.addin.InvalidUserException;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

//**************************************************************************************
/**
 * Access layer for native Domino functions.
 */
public class NativeAccess implements IDominoConstants
//**************************************************************************************
{
	/** Serializes the encryption API calls in validateNotesIdPassword() when configured to do so. */
	private final Object LOCK_ENCRYPTION_API_CALLS = new Object(); 
	
	//**************************************************************************************
	//         Methods
	//**************************************************************************************
	public int doesDatabaseExist (String server, String database, String user)
	{
        // Native access cannot be performed on remote servers when the mail server algorithm requires local
        if(Configuration.isMailServersAlgorithmRequiresLocal() && null != server && !server.isEmpty() && !DominoConfig.getServerCanonicalName().equalsIgnoreCase(server))
        {
            if (XLog.isLoggable (XLog.FINEST))
            {
                XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "doesDatabaseExist", 5971, 0,
                        "Cannot open database '" + database + "' on remote server '" + server + "' because this server '" + DominoConfig.getServerCanonicalName() + "' requires local");
            }
            return 544;
        }
		
		// Open as user while a user session is active
		int fDbFlags = Dispatch.getDispatchThreadData().isUserSessionActive() ? 16384 : 0;
		return doesDatabaseExist (server, database, user, fDbFlags, 0);
	}

    public int doesDatabaseExist (String server, String database, String user, int fDbFlags, int optionFlags)
    {
        // 413 is returned unchanged if native access is not initialized.
        int nDbStat = 413;
        
        if(isInitialized())
        {
            // Cache the DB open on the jni thread...
            Dispatch.getDispatchThreadData().ensureJNIThreadInited();
            // When the thread already processed this database, the cached open status is returned
            // instead of opening it again through native code.
            if (Dispatch.getDispatchThreadData().needToProcessDatabase(database))
            {
            	nDbStat = jniDoesDatabaseExist (server, database, user, fDbFlags, optionFlags);
            }
            else
            {
                nDbStat = Dispatch.getDispatchThreadData().getDatabaseOpenStatus();
            }
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "doesDatabaseExist", 6009, 0, "DbOpenStatus=" + Integer.toHexString(nDbStat), "serverName=" + server, "dbPath=" + database, "userName=" + user, "options=" + Integer.toHexString(fDbFlags), "options2=" + Integer.toHexString(optionFlags) );
            }
        }
        return nDbStat;
    }

    protected native int jniDoesDatabaseExist (String server, String database, String user, int options, int options2);
	
	
    public int getOutOfOffice(OutOfOfficeObj ooo)
    {
        int status = 413;
        // The JNI session is started before the initialization check, unlike the other methods, so
        // it runs even when the result will be 413.
        Dispatch.getDispatchThreadData().ensureJNISessionStarted();
        if (isInitialized())
        {
            status = jniGetOutOfOffice( getUniqueToken(), ooo.getUserCN(), ooo.getMailServer(), ooo.getMailFile(), ooo, 
            							!Configuration.NTS_OOO_LOG_FORMAT_ERROR.getBoolean());
            if(0 != status && XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo ("com.pelrara.sync.dca.access", "NativeAccess", "getOutOfOffice", 6059, 0, "unexpected returned status " + Integer.toHexString(status)
                		+ " for mailOwner='" + ooo.getUserCN() + (ooo.getMailServer() != null ? "' on mail server '" + ooo.getMailServer() + "'" : "'")
                		+ (Configuration.NTS_OUTLOOK_ONLY.getBoolean() ? ", NTS_OUTLOOK_ONLY=true" : ""));
            }
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "getOutOfOffice", 6066, 0, "oooValues=" + ooo);
        }
        
        return status;
    }

	private native int jniGetOutOfOffice(String humanReadableContext, String szUser, String server, String inbox, OutOfOfficeObj ooo,
			boolean suppressParseException);
    
    public int setOutOfOffice(OutOfOfficeObj ooo)
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6101, 0, ooo.toString());
        }
        
        Dispatch.getDispatchThreadData().ensureJNISessionStarted();
        boolean stateChange = false;
        boolean otherChange = false;
        
        // since the client can send HTML, we need to convert
        if ("HTML".equalsIgnoreCase(ooo.getBodyType())) {
        	if (XLog.isLoggable(XLog.FINEST))
            {
        		XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6110, 0, "HTML body found for out of office message, converting to plain text for Domino");
            }
        	ooo.setBody(JSoupUtil.convertHtml2Text(ooo.getBody()));
        	ooo.setBodyType("TEXT");
        }
        
        // Domino needs CRLF instead of LF
        ooo.setBody(ooo.getBody().replaceAll("(?<!\\r)\\n", "\r\n"));
        // Truncation runs after the CRLF expansion so the limit applies to the length actually
        // sent; a cut can still split a CRLF pair at the final position.
        if (ooo.getBody().length() > 15992) {
        	if (XLog.isLoggable(XLog.INFO)) {
        		XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6126, 0, "OOO body was too large and will be truncated.");
        	}
        	ooo.setBody(ooo.getBody().substring(0, 15992));
        }
        if (ooo.getSubject().length() > 257) {
        	if (XLog.isLoggable(XLog.INFO)) {
        		XLog.zIMPLinfo("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6135, 0, "OOO subject was too large and will be truncated.");
        	}
        	ooo.setSubject(ooo.getSubject().substring(0, 257));
        }
        
        // The current settings are read back before writing so that unchanged values skip the
        // native calls entirely and the state toggle is issued only when it differs.
        OutOfOfficeObj oldOOO = new OutOfOfficeObj(ooo.getUserCN(), ooo.getMailServer(), ooo.getMailFile());
        int status = oldOOO.getOutOfOffice();
        
        if (0 == status)
        {
            //Determine what changed.
            stateChange = (ooo.getState() == oldOOO.getState()) ? false : true;
            otherChange = ooo.didOtherFieldsChange(oldOOO);
        }
        else
        {
            if (XLog.isLoggable(XLog.FINEST) )
            {
                XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6153, 0, "Could not get old out of office settings. Going to assume change and attempt to set new values.");
            }
            // When the current settings cannot be read, both flags are forced so that a full write
            // and a state write always follow.
            stateChange = true;
            otherChange = true;
        }
        
        if(!stateChange && !otherChange)
        {
            if (XLog.isLoggable(XLog.FINEST) )
            {
                XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6160, 0, "Not setting out of office values as they are unchanged");
            }           
            return 0;
        }
        
        //If any other values have changed, set all values.
        if(otherChange)
        {
            // Times without a '.' are passed through unchanged, including any 'T' separator.
            String startTime = ooo.getStartTime();
            if (null != startTime && startTime.contains("."))
            {
                // Turns an ISO value such as "2024-01-02T10:00:00.000Z" into "2024-01-02
                // 10:00:00". The cut index is taken from the unreplaced string, which is fine
                // because replacing 'T' with a space keeps the length unchanged.
                startTime = startTime.replace('T', ' ').substring(0, startTime.indexOf('.'));
            }
            String endTime = ooo.getEndTime();
            if (null != endTime && endTime.contains("."))
            {
                endTime = endTime.replace('T', ' ').substring(0, endTime.indexOf('.'));
            }
            // -100 tells the native side to use the server time zone
            int timeZone = -100;
            int dstObserved = -100;
            
            TimeZone tz = null;
            // An empty time zone string leaves tz null, so the -100 markers are passed on and the
            // server zone is used. A non-empty but unknown ID makes TimeZone return GMT rather
            // than null, so offsets of 0 are sent instead.
            if (!ooo.getTimeZone().isEmpty())
            {
                tz = TimeZone.getTimeZone(ooo.getTimeZone());
            }
            
            if(null != tz)
            {
                // Java raw offset is milliseconds east of UTC; the native side takes whole hours
                // with the sign flipped. Example: UTC+5:30 gives -19800000 / 3600000 = -5, so the
                // half hour is dropped by integer division.
                timeZone = -tz.getRawOffset() / 3600000;
                // DST savings are negated and converted to hours the same way; a zone with no DST
                // yields 0, and a 3600000 ms saving yields -1.
                dstObserved = (-tz.getDSTSavings()) / 3600000;
                if(XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6193, 0, "Time zone was found to be " + tz.getDisplayName()+ " (offset = " + timeZone + ", dst = " + dstObserved + ")");
                }
            }
            else
            {
                if(XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6198, 0, "Time zone could not be found for setting OOO, using server time zone.");
                }
            }
            
            if (XLog.isLoggable(XLog.FINEST) )
            {
                XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "setOutOfOffice", 6203, 0, "Setting out of office values: " + ooo);
            }
            
        	status = jniSetOutOfOffice (ooo.getUserCN(), ooo.getMailServer(), ooo.getState(), ooo.getSubject(), 
        			ooo.getFirstLine(), ooo.getBody(), startTime, endTime, timeZone, dstObserved, ooo.getIndefinite(), ooo.getExternal());
        }
        
        //Set the state after setting all other values.
        if (stateChange)
        {
            status = jniSetOOOState(ooo.getUserCN(), ooo.getMailServer(), ooo.getState());
        }
        
        return status;
    }

	private native int jniSetOutOfOffice(String szUser, String server, int state, String subject, String firstline,
    		String body, String startTime, String endTime, int timeZone, int dstObserved, int hasIndefiniteEndDate, int external);

	private native int jniSetOOOState(String szUser, String server, int state);
	
	
	/**
	 * Sets the keep sent item in folder option against the sent item in a mailfile
	 * @param szServer U-Name or U-Hier format Domino server name.
	 * @param szDatabase simple mailfile name hosted by the Domino server, at this level should be a mailfile but the API calls it a database.
	 * @param iNoteID This is a numeric identifier in Domino that is required to locate the server note from the database 
	 * @param szUnid This is another note identifier which is used to make certain that the replica ids match (community clusters)
	 * @return error code 
	 */
	public int setKeepSent (String szServer, String szDatabase, int iNoteID, String szUnid)
	{
        int retStatus = 413;
        if(isInitialized())
        {
        	Dispatch.getDispatchThreadData().ensureJNISessionStarted();
        	retStatus = jniSetKeepSent(getUniqueToken(), szServer, szDatabase, iNoteID, szUnid);
        }
        return retStatus;
	}
	
	protected native int jniSetKeepSent(String humanReadableContext, String szServer, String szDatabase, int iNoteID, String szUnid);
	
	
	public String getDominoFolderUnid(DominoDBInfo dbInfo, String subName)  
	   throws CAException
	{
        // The builder is filled by the native call; when native access is not initialized an empty
        // string is returned and no exception is thrown.
        StringBuilder fullUnid = new StringBuilder("");
        if(isInitialized())
        {
        	Dispatch.getDispatchThreadData().ensureJNISessionStarted();
           
    		int nStatus = jniGetDominoFolderUnid(getUniqueToken(), dbInfo.getServer(), dbInfo.getPath(), subName, fullUnid);
            // Any non-zero native status becomes a CAException carrying the mapped error code and
            // the folder name.
            if (0 != nStatus)
            {
                throw new CAException((short) 710, Status.getErrorCodeBasedOffDominoStatus(nStatus), "Folder Name='" + subName + "'");  
            }
            if(XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "getDominoFolderUnid", 6300, 0, "Unid=" + fullUnid.toString(), "Name='" + subName + "'");
            }
        }
        return fullUnid.toString();
	}
	
	protected native int jniGetDominoFolderUnid(String humanReadableContext, String szServer, String szMailFile, String subName, StringBuilder folderUnid);
	

	public String getDominoInboxUnid(DominoDBInfo dbInfo)  
		throws CAException
	{
		// The inbox is looked up by its folder name through the same path as any other folder.
		return getDominoFolderUnid(dbInfo, "($Inbox)");
	}

	
	public int removeDeleteStubs(DominoDBInfo dbInfo)
	{
		// Returns 0 both when nothing was removed and when native access is not initialized.
		int count = 0;
        if(isInitialized())
        {
        	Dispatch.getDispatchThreadData().ensureJNISessionStarted();
    		count = jniRemoveDeleteStubs(getUniqueToken(), dbInfo.getServer(), dbInfo.getPath());
            if (XLog.isLoggable (XLog.FINEST))
            {
                XLog.zIMPLexiting ("com.pelrara.sync.dca.access", "NativeAccess", "removeDeleteStubs", 6326, 0, "DeleteStubCount=" + count, "dbInfo=" + dbInfo);
            }
        }
        return count;
	}

	protected native int jniRemoveDeleteStubs(String humanReadableContext, String szServer, String szDBPath);
	
	/** Will validate a user's Notes ID password.
	 * @return The Status of the validation.
	 */
	public Status validateNotesIdPassword(String server, String mailFile, String user, String idPassword)
	{
        Status status = new Status((short) 1, (short) 1);       
        if(isInitialized())
        {
            // On the LotusLive install no validation happens, and the returned status stays at its
            // initial (1, 1) value.
            if (!Configuration.isInstallLotusLive())
            {
                // Don't call the API with a null or empty password.
                if (null != idPassword && 0 != idPassword.length())
                {
                    Dispatch.getDispatchThreadData().ensureJNISessionStarted();
                    
                    int nReturnStatus = 0;          // Assume success
                    
                    // When the debug setting is on, passwords matching the configured pattern
                    // short-circuit to a bad-password status without touching the native API; an
                    // empty pattern disables the check.
                    if (Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_ENABLED.getBoolean() && !"".equals(Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_REGEX.getString()))
                    {
                    	Pattern badPasswordRegExPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_REGEX, true);
                    	if (null != badPasswordRegExPattern)
                    	{
                    		if (badPasswordRegExPattern.matcher(idPassword).find())
                    		{
                                if (XLog.isLoggable (XLog.FINE))
                                {
                                	XLog.zIMPLfine ("com.pelrara.sync.dca.access", "NativeAccess", "validateNotesIdPassword", 6368, 0, 
                                			"Skipping validateNotesIdPassword call and returning ERR_SECURE_BADPASSWORD for known bad password");
                                }
                                nReturnStatus = 6408; // ie. 0x1908
                    		}
                    	}
                    }
                    
                    if (0 == nReturnStatus)
                    {
                        // If we get ready to make the api call then perform it
                        // -- unless we encounter a transient error during which time we may need to make the call multiple times.
                        int remainingRetries = Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_RETRY_COUNT.getInt();
                        
                        // The loop makes at least one call unless quit is already requested, in
                        // which case nReturnStatus stays 0 and is reported as success. Otherwise
                        // it performs at most 1 + retry-count calls; a retry count of 0 or less
                        // means a single attempt.
                        while (! Dispatch.isQuitRequested() )   // check for quit as a safeguard
                        {
                            if (Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_SYNCHRONIZED.getBoolean())
                            {
                                // A single instance-wide lock serializes the native validation
                                // across threads only when the setting is on; otherwise calls may
                                // run concurrently.
                                synchronized (LOCK_ENCRYPTION_API_CALLS)
                                {
                                    nReturnStatus = jniValidateNotesIdPassword(getUniqueToken(), server, mailFile, user, idPassword, Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean(), isIDVaultCrossDomainForUser(user));
                                }
                            }
                            else
                            {
                                nReturnStatus = jniValidateNotesIdPassword(getUniqueToken(), server, mailFile, user, idPassword, Configuration.NTS_ENCRYPTION_IN_MEMORY_ID_FILE_API_ENABLED.getBoolean(), isIDVaultCrossDomainForUser(user));
                            }
                            
                            // The loop exits on success, when retries are exhausted, or when quit
                            // is requested after the call, so a shutdown is never delayed by
                            // another sleep.
                            if (0 == nReturnStatus || 0 >= remainingRetries || Dispatch.isQuitRequested() )
                                break;
                            
                            try
                            {
                                long sleepTime = Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_RETRY_WAIT.getLong();
                                if (0 < sleepTime)
                                {
                                    if (XLog.isLoggable (XLog.FINEST))
                                    {
                                        XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "validateNotesIdPassword", 6406, 0, "jniValidateNotesIdPassword failed with rc=0x" + Integer.toHexString(nReturnStatus)
                                                    + ", but " + remainingRetries + " retries remain, so trying again after waiting for " + sleepTime + "ms.");
                                    }
                                    Thread.sleep(sleepTime);
                                } else
                                {
                                    if (XLog.isLoggable (XLog.FINEST))
                                    {
                                        XLog.zIMPLfinest ("com.pelrara.sync.dca.access", "NativeAccess", "validateNotesIdPassword", 6413, 0, "jniValidateNotesIdPassword failed with rc=0x" + Integer.toHexString(nReturnStatus)
                                                    + ", but " + remainingRetries + " retries remain, so trying again immediately.");
                                    }
                                }
                            }
                            catch (Exception e)
                            {} // ignore failure to sleep and continue
                            finally
                            {
                                // Decrementing in finally counts the retry even when the sleep is
                                // interrupted or throws, so the loop stays bounded.
                                --remainingRetries;
                            }
                        }
                    }
                    
                    setStatusFromDominoStatus (nReturnStatus, status);
                }
                else
                {
                    // A null or empty password is rejected here without calling native code.
                    status.setType((short) 2);
                    status.setErrorCode((short) 32);
                }
            }
        }
        else
        {
            // This branch runs when native access is not initialized, not when the password is
            // missing; it sets an action type instead of an error code.
            status.setType((short) 2);
            status.setActionType ((short) 37); 
        }
        if(XLog.isLoggable(XLog.FINEST))
        {
        	XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "validateNotesIdPassword", 6437, 0, "status=" + status, "server=" + server, "database=" + mailFile, "user=" + user, 
        			null != idPassword && !idPassword.isEmpty() ?  "Password is set" : "Password='" + idPassword + "'");
        }
        
        return status;
	}
	
	protected native int jniValidateNotesIdPassword(String humanReadableContext, String server, String mailFile, String userName, String idPassword,
													boolean inMemoryIdFileApi, boolean crossDomain);

	/**
	 * Extracts an HTML message for any user validation exceptions that occured during
	 * a client request protocol handler processing.
	 * @param dbInfo Domino database information that was populated by NTS during client request processing.
	 * @param failureMsgHtml A pre-allocated failure message StringBuilder (should be empty) 
	 * that is used to populate the failure message that will be serialized back to the client. 
	 * @param htmlLocale The locale to write the errors in
	 * @return True if the exception/error was not serious, false if a serious error/exception occured.
	 */
	@SuppressWarnings("deprecation")
	public static boolean getValidateUserFailureMessgeFromDBInfo( DominoDBInfo dbInfo, StringBuilder failureMsgHtml, Locale htmlLocale)
	{
		// Defaults to serious; each path sets it to true only for the conditions it treats as
		// minor.
		boolean bNoSeriousError = false;
		int causeOfValidateFailure = 0;
		String sSkype = "unknown"; //Initialized so we don't get a FindBugs "Possible null pointer dereference" warning.

		InvalidUserException defInvalidUserX = dbInfo.getValidationException();

		// A recorded validation exception takes precedence over the lookup return code, which is
		// examined only when there is no exception.
		if( defInvalidUserX != null)
		{
			causeOfValidateFailure = defInvalidUserX.getErrorType();
			sSkype = defInvalidUserX.getTravelerServerName();
			
			switch( causeOfValidateFailure) 
			{
				// Type 0 means no failure, and no message is appended.
				case 0:
					bNoSeriousError = true;
					break;

				case 10:
					bNoSeriousError = true;
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_014", htmlLocale, dbInfo.getPath()));
					break;
					
				case 11:
					bNoSeriousError = true;
					ACLMgr userAclMgr = UserCacheManager.getInstance().getDbAcl(dbInfo.getTravelerUser());
					if(!Configuration.isInstallLotusLive())
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage(
								"ESM_WEB_047_USER_ACCESS_ACL_DIFF_NAME", htmlLocale, 
								dbInfo.getPath(), dbInfo.getDisplayServerName(), dbInfo.getTravelerUser(),
								null != userAclMgr ? userAclMgr.canonicalName : "Null")); 
					}
					else
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_047_USER_ACCESS_ACL_DIFF_NAME_SC", htmlLocale, 
								dbInfo.getTravelerUser(), null != userAclMgr ? userAclMgr.canonicalName : "Null"));
					}
					break;

				case 12:
					bNoSeriousError = true;
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_051_USER_BLOCKED_FROM_SENDING_MAIL", htmlLocale, 
							dbInfo.getTravelerUser())); 
					break;

				case 107:
					bNoSeriousError = true;
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_012", htmlLocale, dbInfo.getDisplayServerName()) );
					break;

				// Cases 106, 103, 104 and 105 and the default append a message but leave the
				// result marked serious.
				case 106:
					if(!Configuration.isInstallLotusLive())
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_011", htmlLocale, dbInfo.getDisplayServerName(), dbInfo.getPath()));
					}
					else
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_011_SCN", htmlLocale, dbInfo.getDisplayServerName(), dbInfo.getPath()));
	                }
					break;

				case 103:
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_013", htmlLocale, dbInfo.getPath()));
					break;
					
				case 104:
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_006", htmlLocale, dbInfo.getPath(), sSkype));
					break;
					
				case 105:
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_008", htmlLocale, dbInfo.getTravelerUser(), dbInfo.getPath()));
					break;
					
				case 102:
				case 108:
					// The open status comes from the current dispatch thread, so this is accurate
					// only when it is called on the thread that attempted the open.
					int errStatus = Dispatch.getDispatchThreadData().getDatabaseOpenStatus();
					// A zero status would render as "0" with no description, so 2055 is
					// substituted to keep the message meaningful.
					if (0 == errStatus)     // Just in case the correct code was fumbled
					{
						errStatus = 2055;
					}
					String dominoStatusDesc = Dispatch.getNativeAccess().getAPIErrorString(errStatus);
					
					if(!Configuration.isInstallLotusLive())
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_005", htmlLocale, dbInfo.getPath(), 
								dbInfo.getDisplayServerName(), Integer.toHexString(errStatus), dominoStatusDesc, sSkype));
					}
					else
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_005_SC", htmlLocale, dbInfo.getTravelerUser(), 
		    					 															Integer.toHexString(errStatus), dominoStatusDesc));
                    }
	    					break;
						
				default:
					failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_009", htmlLocale, dbInfo.getTravelerUser()));
					break;
			}
		}
		else
		{
			int rc = dbInfo.getLookupReturnCode(); 
			if (rc != 0)
			{
				// An inactive subscriber state is reported ahead of the specific return code 36,
				// whatever the code is.
				if (! dbInfo.isSaaSSubscriberStateActive())
				{
					String subscriberStatus = dbInfo.getSaaSSubscriberState(); 
					failureMsgHtml.append(MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_SAAS_NOT_ACTIVE", htmlLocale, dbInfo.getTravelerUser(), subscriberStatus));
				}
				else if (rc == 36)
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_028", htmlLocale, dbInfo.getLoginUserCN() ));
					}
					else
					{
						failureMsgHtml.append(MsgResource.getDeviceMessage("ESM_WEB_004", htmlLocale, dbInfo.getTravelerUser()));
					}
			}
			else
			{
				// A zero lookup code with no exception is the only success path on this side.
				bNoSeriousError = true;
			}
		}
		return bNoSeriousError;
	}

}
