/*
 * Writes a per-user diagnostic dump into a timestamped log file under the log directory's dumps
 * folder. process() turns the typed name into the canonical user and then either runs
 * processLocally() on this server or forwards the command to the server or site that serves the
 * user. commandComplete() stores the forwarded result, or runs the dump here if the send failed.
 * processLocally() writes the in-memory and mail-file sections through dumpNonDBData() and
 * dumpDominoData(), then the database sections, each guarded so that one failure does not stop the
 * rest. currentSectionName is shared with a status thread through getStatusMessage().
 * dumpGuidmap() must run before dumpRecords(), which reads the folder maps and banned set it
 * fills.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.Filters.EvaluateVal;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.SendMailCacheManager;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.admin.dto.DeviceAccess;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SelectSqlRunner;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.SelectAllFieldNameMappings;
import com.pelrara.sync.db.queries.SelectAllForAccount;
import com.pelrara.sync.db.queries.SelectAllInvMap;
import com.pelrara.sync.db.queries.SelectBindingForUser;
import com.pelrara.sync.db.queries.SelectDelegationInfoForCNname;
import com.pelrara.sync.db.queries.SelectDevicesByAccountID;
import com.pelrara.sync.db.queries.SelectDevicesWithGudRecord;
import com.pelrara.sync.db.queries.SelectFullDeviceRecords;
import com.pelrara.sync.db.queries.SelectFullGudRecords;
import com.pelrara.sync.db.queries.SelectGudByAccountAndType;
import com.pelrara.sync.db.queries.SelectOrphanedItems;
import com.pelrara.sync.db.queries.SelectOrphanedTSGudTimestamps;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.DominoChangeTracker;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.ProfileNoteIdCacheManager;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.BindManager;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.servlet.RequestTimesManager;
import com.pelrara.sync.servlet.WorkManager_WebPages;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.BannedDocObject;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DefaultSettings;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DeviceProfileCmds;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Murmur2;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import lotus.domino.Document;

/**
 * Add-in command that builds the user dump; the superclass supplies parameter parsing, dbInfo,
 * locale, output helpers and the remote send machinery used below. The instance fields carry state
 * between process(), commandComplete(), processLocally() and the dump helpers.
 */
public class DumpUser extends AbstractAddinCommand {
	//==============================================================
	// Fields
	//==============================================================
	
	String userId;
	/**
	 * Name of the section being written, or null between sections. Each section sets it before
	 * writing and clears it in a finally block, and getStatusMessage() reads it to report progress
	 * while the dump runs.
	 */
	String currentSectionName = null;
	/**
	 * Server picked by process() for forwarding. commandComplete() uses it to choose the server
	 * response and to name the server when a failed send falls back to a local run. process() also
	 * sets it to the local server when the user's site is unknown or is this server's own site.
	 */
	TravelerServerInfo remoteTSI;

	//==============================================================
	// Constructors
	//==============================================================

    public DumpUser() {
        // Registers the command under the name "Dump", with "NTS_HELP_905" as its help message
        // key.
        super("Dump", "NTS_HELP_905");
    }
    
//==============================================================
//Main process method
//==============================================================
	
    @Override
    public int process() {
        // Return codes are 0 for success, 1 for a missing parameter or a help request, 2 for a
        // rejected user, and 4 when no server on the user's site is found. Other exceptions return
        // the value of printException. Otherwise the result is the local dump's code or the
        // asynchronous code of a forwarded run.
        int rc = 0;
        
        try {
        	// With no user given, the error naming the entered command and the usage text are
        	// printed, and 1 is returned before dbInfo is touched.
        	if (!hasMoreParameters()) {
	        	printMessage(MsgResource.getMessage("NTS_ADMN_509", getInputCommand()));
	        	usage();
	        	rc = 1;
	        	return rc;
        	}
        	// All remaining parameters are taken together as the user name. "Help" in any case, or
        	// "?", shows the usage text instead.
        	userId = getAllRemainingParameters();
        	if ("Help".equalsIgnoreCase(userId) || "?".equals(userId)) {
				usage();
				rc = 1;
				return rc;
			}
        	
        	// normalizeUser fills dbInfo for the typed name, and the canonical name read back from
        	// it replaces what was typed. The file name, the log context and every later query
        	// therefore use the same form. If the user is rejected with NTSBadUserException, the
        	// outer handler returns 2.
        	normalizeUser(userId, null, dbInfo, false, false);
        	userId = dbInfo.getTravelerUser();
        	XLog.setLoggingContext(userId);
        	
        	// Runs here when the server is not in an HADR setup, or when the command arrived from
        	// another server rather than from the servlet, so that a command forwarded to this
        	// server is not forwarded again.
        	if (!HADRUtil.isHADR() || (isRemotelyIssuedCommand() && !isSentByServlet())) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DumpUser", "process", 238, 0, "Processing command locally");
				}
				rc = processLocally();
				return rc;
			}
        	
        	try {
				// Find the remote server (or local monitor) for this user.
				remoteTSI = getRemoteServerForUser(userId, true);

				// If that monitor is local, we'll process the command here, else send it remotely:
				
				if (remoteTSI != null && !remoteTSI.isLocalServer()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DumpUser", "process", 172, 0, "Sending " + getName() + " to " + remoteTSI.getName());
					}
					// The user's monitor is on another server, so this command is wrapped in a
					// remote tell that carries the user as its log context, and it is sent there.
					// commandComplete() later stores either the remote return code or the result
					// of a local retry.
					NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
					cmd.setLogContextUser(userId);
					
					// Done before the send in both forwarding paths. cleanupIfNeeded(), which a
					// fallback run in commandComplete() may call, passes deleteDbDataOnCleanup to
					// reapUserWithNoDevices.
					disableDeleteDbDataOnCleanup();
					
					sendToServer(remoteTSI, cmd);
	
					// getAsyncRC gives the code that commandComplete stores through setAsyncRC for
					// this forwarded run.
					rc = getAsyncRC();
					return rc;
				} else {
					// Here the monitor was not found or is on this server; this is logged only
					// when more than one server is known.
					if (TravelerServerInfo.getNumberServers() > 1 && XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DumpUser", "process", 183, 0, "Monitor not found or is local server");
					}
				}
				
				//if we are in a single site environment, go local
				if (!Gatekeeper.ACTIVE_ACTIVE_ENABLED.isFeatureEnabled()){
					rc = processLocally();
					return rc;
				}
				
				// getUserCalculatedSite returns -1 when the site cannot be determined; any other
				// value is compared with this server's SaaS site id. In both the unknown case and
				// the matching case, remoteTSI is set to the local server before the dump runs
				// here.
				int siteCalculated = getUserCalculatedSite(userId);			
					
				//if we can't determine user site, go local
				if (-1 == siteCalculated){
					remoteTSI = TravelerServerInfo.getLocalServerInfo();
					rc = processLocally();
					return rc;
				}
				//if the user site is the site of this server, go local
				if (DominoConfig.getSaaSSiteLocationId() == siteCalculated){
					remoteTSI = TravelerServerInfo.getLocalServerInfo();
					rc = processLocally();
					return rc;
				}
				
				//find a server on the user's site
				remoteTSI = determineSiteDestination(userId, siteCalculated);

				//remoteTSI will be null if we couldn't determine a site destination
				if (null != remoteTSI) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DumpUser", "process", 203, 0, "Sending " + getName() + " to " + remoteTSI.getName());
					}
					NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
					cmd.setLogContextUser(userId);
					
					disableDeleteDbDataOnCleanup();
					
					sendToServer(remoteTSI, cmd);

					rc = getAsyncRC();
					return rc;
				} else {
					//site destination could not be determined, return rc=4
					printMessage("Unable to find a server on site " + siteCalculated + " to service this command");
					// Return code 4 is used only for this case, after the operator is told which
					// site had no server to take the command.
					return 4;
				}
			} catch (UserPermBoundException e) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DumpUser", "process", 232, 0, "Monitor is permanently bound, process locally");
				}
				// When the user's monitor is permanently bound, the dump runs on this server
				// instead of being forwarded.
				rc = processLocally();
				return rc;
			}
        	
		} catch (NTSBadUserException bux) {
            // The handler prints nothing itself; return code 2 is the only signal.
            rc = 2;
            return rc;
        } catch (Exception ex) {
			// printException reports the failure and supplies the return code.
			rc = printException(ex);
			return rc;
		}
    }
    
    /**
     * @return The status message to show while processing.
     */
    @Override
    protected String getStatusMessage() {
    	// The field is copied into a local once, so that the null check and the message use the
    	// same value. The dump side resets the field to null at the end of every section, possibly
    	// between the check and the read.
    	String _currentSectionName = currentSectionName;
    	if (null != _currentSectionName) {
    		return MsgResource.getMessage("NTS_USER_DUMP_IN_PROGRESS_WITH_SECTION", userId, _currentSectionName);
    	}
    	return MsgResource.getMessage("NTS_USER_DUMP_IN_PROGRESS", userId);
    }
    
    /**
     * Process the received RemoteTellCommand.
	 * @param tracker the tell command tracker.
	 * @see com.pelrara.sync.hadr.ServerCommandListener#commandComplete(com.pelrara.sync.hadr.ServerCommandTracker)
	 */
    @Override
    public void commandComplete(ServerCommandTracker tracker) {

    	// The user is set as the logging context before any logging. The superclass then records
    	// completion before the response is inspected.
    	XLog.setLoggingContext(userId);
    	if (XLog.isLoggable(XLog.FINEST)) {
    		XLog.zIMPLentering("com.pelrara.sync.admin.addin", "DumpUser", "commandComplete", 289, 0, tracker.getCommand().toString());
    	}
    	
    	super.commandComplete(tracker);

    	// Use the local server info if the tell was sent from the servlet to the local server,
    	// else use the remote server info saved during process().
    	TravelerServerInfo targetTSI = isSentByServlet() ? TravelerServerInfo.getLocalServerInfo() : remoteTSI;
    	
    	// A null response means the tell produced no result from the target server. The dump is
    	// then done here and its code is stored with setAsyncRC, followed by cleanup only when
    	// isCleanupIfNeededEnabled is set. Otherwise the remote return code is passed through
    	// unchanged.
    	NTSRemoteTellCommand remoteTell = (NTSRemoteTellCommand)tracker.getServerResponse(targetTSI);
    	
    	if (remoteTell == null) {//Send failed. Do it locally

    		printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_SEND_FAILED_DO_LOCAL", getInputCommand(), userId, remoteTSI.getName()));
    		
    		setAsyncRC(processLocally());
    		
    		if (this.isCleanupIfNeededEnabled) {
    			cleanupIfNeeded();
    		}
    	} else {
        	setAsyncRC(remoteTell.getRc());
    	}
    }

	//==============================================================
	// Utility methods
	//==============================================================

    static final String BANNED_DOC_FORMAT = "BACKEND_GUID: %-32s  TYPE: %-8s  PCOUNT: %-9d  FCOUNT: %-20s  LAST_UPDATED: %-32s";
    /**
     * Used by formatRecordDateValue and dumpUserPreferences for all record times. Its time zone is
     * never set, so it formats in the JVM default zone, which matches the "local time zone" line
     * that dumpRecords prints. As an instance field, it is not shared between command instances.
     */
    final SimpleDateFormat dateFormatter=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
    /**
     * Header timestamps in processLocally are written in GMT through this zone.
     */
    private static final TimeZone tzGMT = TimeZone.getTimeZone("GMT");

    /**
     * Sync-state labels. dumpRecords writes them in brackets after each device line and also uses
     * them as keys in its state-count maps, and dumpRecordCountsLine looks them up through the
     * same constants. Both outputs therefore stay consistent if a label changes.
     */
    private static final String STATE_BANNED = "Banned";
    private static final String STATE_FILTERED = "Filtered";
    private static final String STATE_OUT_OF_DATE = "OOD";
    private static final String STATE_PENDING_DEVICE_ACKNOWLEDGEMENT = "PDevAck";
    private static final String STATE_UP_TO_DATE = "U2D";

    /**
     * Passed to BannedDocManager.getAllDocuments along with the result kept in bannedDocsAll.
     * dumpGuidmap reads bannedDocsBanned to mark banned LGUIDs, and dumpBannedDoc prints both
     * lists.
     */
    final List<BannedDocObject> bannedDocsBanned = new ArrayList<BannedDocObject>();
    final List<BannedDocObject> bannedDocsCandidate = new ArrayList<BannedDocObject>();
    /**
     * Null until the first fetch. processLocally and dumpBannedDoc each fetch only while it is
     * null, so the banned-document query runs once per dump unless it returns null.
     */
    List<BannedDocObject> bannedDocsAll = null;
    
    /**
     * Writes the whole dump file and returns its code. Sections run in a fixed order, each in its
     * own try block: an exception prints a message and sets rc from printException, and the next
     * section still runs. rc therefore ends as the code of the last section that failed, or as the
     * value from dumpNonDBData when no later section fails. Only a failure outside the sections,
     * such as opening the file, returns early and skips the footer.
     */
    private int processLocally() {
        int rc = 0;
        
        // The dump is done in two phases: first the non-DB data, then the DB information.
        
        StatusRunnable statusRunnable = null;
        
		// Status reporting is set up only for text output. A StatusRunnable, given this thread's
		// name and this command, is started on the thread pool; the outer finally stops it.
		if (this.isFormatText()) {
			statusRunnable = new StatusRunnable(Thread.currentThread().getName(), this);
			
			ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null, "Status for "+Thread.currentThread().getName(), 
					null, false, statusRunnable, null, null);
		}
        try {
            // Creates the dumps folder under the log directory on first use; mkdirs also creates
            // any missing parent folders.
            File fileDumpDir = new File(XLogManager.logDirectory + "dumps");
            if (!fileDumpDir.exists()) {
                fileDumpDir.mkdirs();
            }

            String fileName;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss", locale);
            // The file name is <customer>.<user>.<yyyyMMdd.HHmmss>.log when the SaaS customer id
            // is non-empty, and <user>.<yyyyMMdd.HHmmss>.log otherwise. Illegal characters are
            // removed from the customer id, and the user is encoded for file names. The stamp
            // stops at seconds, so two dumps of one user in the same second produce the same name.
            if (null != dbInfo.getSaaSCustomerId() && 0 < dbInfo.getSaaSCustomerId().length()) {
            	fileName = XLogManager.logDirectory + "dumps" + FS + FileUtils.removeIllegalChars(dbInfo.getSaaSCustomerId()) + "." + encodeUserForFileName(userId) + "." + dateFormat.format(new Date()) + ".log";
            } else {
            	fileName = XLogManager.logDirectory + "dumps" + FS + encodeUserForFileName(userId) + "." + dateFormat.format(new Date()) + ".log";
            }
			
			PrintStream fileOut = FileUtils.openOutputFilePrintStream(fileName);
            
			// Account id for the user. The check further down treats -1 as having no account, and
			// then every account-keyed section is skipped.
			long accountId = UserCacheManager.getInstance().getAccountId(userId);
			
        	SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
        	sdf.setTimeZone(tzGMT);

        	// The header line carries the user and the current time, followed by
        	// printTravelerDumpHeader's lines, whose times are in GMT through sdf.
        	fileOut.println("############### Traveler user dump for " + userId + " (" + new Date() + ") ###############");
        	printTravelerDumpHeader(fileOut, sdf, userId);
			fileOut.println();
			fileOut.flush();
			
			// The non-database part runs first, and its return code is the starting rc. The
			// finally clears the section name even if that part throws.
			try {
				rc = dumpNonDBData(fileOut, userId, dbInfo);
			} finally {
				currentSectionName = null;
			}
			
            // Every section below follows the same pattern: set currentSectionName, print a header
            // with the current time and a legend, write the data, flush, and reset the name in
            // finally. Flushing after each section keeps the text already written in the file if a
            // later section fails.
            try {
            	currentSectionName = "Field Mappings";
            	fileOut.println();
            	fileOut.println("########## Field Mappings ("+new Date()+") ##########");
            	fileOut.println("Description: Mapping of internal Traveler Properties to Unique Identifiers.");
            	// Lists every internal field name with its numeric id. Later sections print these
            	// ids (Type, Folder, TS_TYPE_FIELD_ID), so the reader can look them up here.
            	dumpFieldMappings(fileOut);
            	fileOut.println();
            	fileOut.flush();
			} catch (Exception e) {
				rc = printException("   Error encountered while dumping field mappings.", e);
			} finally {
				currentSectionName = null;
			}
            
            try {
            	currentSectionName = "Account Table";
            	// The account id shown in this header is -1 when the user has no account row; the
            	// table is still queried by login name in that case.
            	fileOut.println("########## Account Table (Account ID: "+accountId+") ("+new Date()+") ##########");
            	// Prints Murmur2.hash64 of the user name, so that the LOGIN_NAME_HASH column in
            	// the result can be checked against it.
            	fileOut.println("Description: Account Table entries associated with user name "+userId+" which has hash "+Murmur2.hash64(userId)+".");
            	fileOut.println("             There should always be one and only one entry for the user name, so if there is more than one result here, something is wrong in the table.");
            	fileOut.println("             ACCOUNT_ID - User's account ID.");
            	fileOut.println("             LOGIN_NAME - User's user name.");
            	fileOut.println("             LOGIN_NAME_HASH - Hash of LOGIN_NAME used for better DB performance.");
            	fileOut.println("             LAST_TIME_LOGIN - Obsolete.");
            	fileOut.println("             FAILED_LOGIN - Obsolete.");
            	fileOut.println("             REPLICA_ID - Replica ID of the user's mail file.");
            	fileOut.println("             FLAGS - Bits used for various operations. "
    					+ "Has Migrated Trash is 1. "
    					+ "Has Migrated Junk is 2. "
    					+ "Has Migrated Groups is 4. "
    					+ "Traveler User Move in Progress is 8. "
    					+ "Traveler User Move has Failed is 16.");
            	fileOut.println("                     Traveler User Move has Succeeded is 32. "
    					+ "Has Constant Folder UNIDs is 64. "
    					+ "DbFoldersCheck will run on the next prime sync is 128. "
    					+ "Traveler User Move in Succeeded Pending is 256.");
            	// String overload: LOGIN_NAME is matched against the user name as a quoted
            	// literal.
            	dumpRecordsFromTable(fileOut, "account", "LOGIN_NAME", userId);
            	fileOut.println();
            	fileOut.flush();
			} catch (Exception e) {
				rc = printException("   Error encountered while dumping the account records.", e);
			} finally {
				currentSectionName = null;
			}
            
            try {
            	currentSectionName = "Database Security Records";
				fileOut.println("########## Database Security Records ("+new Date()+") ##########");
				fileOut.println("Description: All Security Records for this user.  Security Record Store should have cached all the records for this user as the user should have been bound to this server prior to running this dump,");
				fileOut.println("             but this provides a mechanism to double check that the cache correctly reflects the database data for this user.");
				fileOut.println("             USER_ID - User's user name.");
				fileOut.println("             DEVICE_ID - User's device's ID.");
				fileOut.println("             SMS_ADDRESS - SMS address for the device (should NOT be the email address of the user).");
				fileOut.println("             NONCE - One time use security code used for validating security actions.");
				fileOut.println("             SECURITY_APP_FLAG - Flags that are currently being enforced.  1=Wipe Device, 2=Wipe Application, 4=Wipe Storage Card, 8=Lock, 16=Unlock (unused), 32=Banned.");
				fileOut.println("             CREATION_TIME - Time that the security record was created.");
				fileOut.println("             REQUEST_TIME - Time that the current flags were requested.");
				fileOut.println("             EXECUTION_TIME - Time the device received the current flags.");
				fileOut.println("             SECURITY_APP_FLAG_FAILED - Flags that the device received but was unable to enforce.");
				fileOut.println("             SECURITY_REASON_CODE - The reason why the flags that the device received were unable to be enforced.");
				fileOut.println("             REQUESTER_ID - User name who requested the current flags.");
				fileOut.println("             APPROVAL_FLAG - Whether or not device approval is required.  0=None, 1=Pending, 2=Approved, 4=Auto Approved, 8=Denied, 16=Not Required.");
				fileOut.println("             APPROVER_ID - Who approved the device.");
				fileOut.println("             APPROVAL_TIME - Time that the device was approved.");
				dumpRecordsFromTable(fileOut, "sec_records", "USER_ID", userId);
				fileOut.println();
				fileOut.flush();
			} catch (Exception e) {
				rc = printException("   Error encountered while dumping the database security records.", e);
			} finally {
				currentSectionName = null;
			}
            
			// Every section from here through Change History needs the account id.
			if (-1 != accountId) {
				if (!TransactionManager.isCloudscape()) {
					try {
						currentSectionName = "Administration Users Table";
						fileOut.println("########## Administration Users Table ("+new Date()+") ##########");
						fileOut.println("Description: All rows from the USERS table for this user.");
						dumpRecordsFromTable(fileOut, "users", "ACCOUNT_ID", accountId);
						fileOut.println();
						fileOut.flush();
					} catch (Exception e) {
						rc = printException("   Error encountered while dumping administration device table.", e);
					} finally {
						currentSectionName = null;
					}
					try {
						currentSectionName = "Administration Device Table";
						fileOut.println("########## Administration Device Table ("+new Date()+") ##########");
						fileOut.println("Description: All rows from the DEVICE table for this user.");
						fileOut.println("             This data is mostly a reflection of parts of the security records used for convenience in various parts of the system.");
						dumpRecordsFromTable(fileOut, "device", "ACCOUNT_ID", accountId);
						fileOut.println();
						fileOut.flush();
					} catch (Exception e) {
						rc = printException("   Error encountered while dumping administration device table.", e);
					} finally {
						currentSectionName = null;
					}
				}
				
				// Bindings exist only in HADR setups.
				if (HADRUtil.isHADR()) {
					try {
						currentSectionName = "Bindings";
						fileOut.println("########## Bindings ("+new Date()+") ##########");
						fileOut.println("Description: The bindings for the user.");
						fileOut.println("             ACCOUNT_ID - User's account ID.");
						fileOut.println("             DEVICE_ID - 1 is used to track the master monitor, so this should always be 1.  Any other values represent DB rows that are orphaned.");
						// print, not println: a note giving the hostname for each bound server id
						// is appended to this same line, and the println after the loop ends it. A
						// server id with no known server adds nothing.
						fileOut.print  ("             SERVER_ID - ID of the server to which the user is bound.");
						
	            		// Server ids are resolved with TravelerServerInfo.findServerByLid; the
	            		// bind table itself is dumped just below.
	            		List<SelectBindingForUser.ResultRow> sb = SelectBindingForUser.getArrayList(accountId);
	            		for (SelectBindingForUser.ResultRow rr : sb) {
	            			TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(rr.serverId);
	            			if (null != tsi) {
	    						fileOut.print("  SERVER_ID "+rr.serverId+" is "+tsi.getHostname()+".  A full listing of the SERVER_ID mappings can be found in the HADR section of the systemdump.");
	            			}
	            		}
						fileOut.println();
						
						fileOut.println("             LOCKED - The time after which the binding can be changed.");
						fileOut.println("             LOCK_TYPE - The type of the bind.  0x00 for Soft (can be moved), 0x01 for Hard (cannot be moved) and 0x02 for Load Balanced Recently (recently moved and cannot be moved again for a period of time as specified by the load balancing algorithm or "+Configuration.NTS_ROUTE_BIND_HOLD_TIME.getNotesIniName()+").");
						fileOut.println("             SERVER_VERSION - The minimum DB Schema version that the user requires.  The user is not permitted to be load balanced to a server running a lower DB Schema version.");
						dumpRecordsFromTable(fileOut, "bind", "ACCOUNT_ID", accountId);
						fileOut.println();
						fileOut.flush();
					} catch (Exception e) {
						rc = printException("   Error encountered while dumping the bindings for the user.", e);
					} finally {
						currentSectionName = null;
					}
				}
				
				try {
					currentSectionName = "PUSH Records";
					fileOut.println("########## PUSH Records ("+new Date()+") ##########");
					fileOut.println("Description: Push details for each device for the user.  This is the raw database data.  The interpreted data would be in the Push Status section.");
					fileOut.println("             SERVER_ID - ID of the server to which the user is bound.");
					fileOut.println("             TS_ACCOUNT_ID - User's DB account ID.  This account ID is the one used for DB queries and is rarely seen in the visible parts of the system where the user name is seen instead.");
					fileOut.println("             TS_DEVICE_ID - User's DB device's ID.  This device ID is the one used for DB queries and is rarely seen in the visible parts of the system where the TS_DEVICE_NAME is seen instead.");
					fileOut.println("             SMS_ADDRESS - SMS email address of the device being used for push messages.");
					fileOut.println("             APPSTOSYNC - Applications this device wants to be pushed changes for.  1=Mail, 2=Calendar, 3=To Do, 4=Contacts, 5=Journal.");
					fileOut.println("             NOTIFICATION_TYPE - Type of push in use.  0x01=SMS, 0x02=TCP, 0x04=HTTP, 0x08=Exchange ActiveSync, 0x10=Manufacturer (APNS or FCM).");
					fileOut.println("             CHANGE_FLAGS - Bits for each application (and folder where applicable) showing which changes are pending for that application.  For interpretation of the bits, see the Push Status section.");
					fileOut.println("             MANUFACTURER_PROVIDER_ID - Which manufacturer's infrastructure should be used to send the manufacturer push message.");
					fileOut.println("                                        110=FCM");
					fileOut.println("                                        200=APNS_APPLE_TODO_PRODUCTION, 201=APNS_APPLE_TODO_PRODUCTION_SANDBOX");
					fileOut.println("                                        210=APNS_APPLE_VERSE_CITRIX_PRODUCTION, 211=APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX");
					fileOut.println("                                        220=APNS_APPLE_VERSE_IBM_PRODUCTION, 221=APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX");
					fileOut.println("                                        300=APNS_MAAS360_PRODUCTION, 302=APNS_MAAS360_DEVELOPMENT");
					fileOut.println("                                        600=APNS_THIRD_PARTY_PRODUCTION, 602=APNS_THIRD_PARTY_DEVELOPMENT");
					fileOut.println("             MANUFACTURER_ADDRESS - The key that the device has registered with the manufacturer's infrastructure which this server will use to send the push message.");
					fileOut.println("             OFFLINE_TIME - The time in milliseconds when the push state was changed to offline.  If the device is offline for more than the specified number of days, it is eligible for removal from the system.");
					fileOut.println("                            The specified number of days is based on User Cleanup Timeout on the Traveler tab in the Server Document and possibly overridden by "+Configuration.NTS_PUSH_CLEANUP_TIMEOUT.getNotesIniName()+" in notes.ini.");
					fileOut.println("             LAST_OPTIMAL_INTERVAL - The last time the optimal heartbeat value was found.  Once found, it will use the locally optimal value for a period of time after which a new optimal interval is calculated.");
					fileOut.println("             SEQ - Number used to coordinate access from different Traveler servers.");
					fileOut.println("             FIRST_RUNS - Number of syncs remaining to track documents for possible banishment after a server crash or moving the user from another server to this server.");
					fileOut.println("                          The value always starts as "+Configuration.NTS_BANNED_DOC_SYNCS.getNotesIniName()+" syncs and decreases until zero at which point documents are no longer being tracked for possible banishment.");
					fileOut.println("             CLIENT_UUID - The unique ID for differentiating push messages between multiple accounts on the same device.");
					fileOut.println("             PROTOCOL_VERSION - The push protocol version the device is using.");
					// The push table is keyed by TS_ACCOUNT_ID rather than by the ACCOUNT_ID
					// column used in the tables above.
					dumpRecordsFromTable(fileOut, "push", "TS_ACCOUNT_ID", accountId);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping the PUSH records.", e);
				} finally {
					currentSectionName = null;
				}
				
				try {
					currentSectionName = "TS_SYNC_TIMESTAMP Records";
					fileOut.println("########## TS_SYNC_TIMESTAMP Records ("+new Date()+") ##########");
					fileOut.println("Description: Details (including last sync and how many syncs) for each device for the user.");
					fileOut.println("             TS_ACCOUNT_ID - User's DB account ID.  This account ID is the one used for DB queries and is rarely seen in the visible parts of the system where the user name is seen instead.");
					fileOut.println("             TS_DEVICE_ID - User's DB device's ID.  This device ID is the one used for DB queries and is rarely seen in the visible parts of the system where the TS_DEVICE_NAME is seen instead.");
					fileOut.println("             TS_DEVICE_TYPE_GENERIC - Generic DeviceType. Traveler classifies all devices into groups (generic) and then optionally sub-groups (specific).  For example, iOS8 and iOS9 are specific types of iOS devices.  This is the generic type.");
					fileOut.println("             TS_DEVICE_TYPE_SPECIFIC - Specific DeviceType. Traveler classifies all devices into groups (generic) and then optionally sub-groups (specific).  For example, iOS8 and iOS9 are specific types of iOS devices.  This is the specific type.");
					fileOut.println("                                       If there are no sub-groups or one has not been identified, this will be the same as the generic value.");
					fileOut.println("             TS_DEVICE_NAME - User's device's ID.  This device ID is the one reported by the device and used in most visible parts of the system.");
					fileOut.println("                                                   \"primesync\" is a special device ID used internally for Traveler's prime sync processing.  It is associated with the user and does not directly correspond to any real device.");
					fileOut.println("             TS_DEVICE_DESCRIPTION - Description of the device.  This may contain up to 3 sections separated by a colon.  The first section is the free form text description reported by the device.");
					fileOut.println("                                     The second section is the user-agent, device OS, or a combination of the two.  The third section is the Traveler version of code installed (omitted if not a Verse mobile app client).");
					fileOut.println("             TS_TIME_SYNC_IN_GUD - The last time the device synced.  This does not apply to the special primesync device.");
					fileOut.println("             TS_SYNC_COUNT - The number of times the device has synced.  This does not apply to the special primesync device.");
					dumpRecordsFromTable(fileOut, "ts_sync_timestamp", "TS_ACCOUNT_ID", accountId);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping the TS_SYNC_TIMESTAMP records.", e);
				} finally {
					currentSectionName = null;
				}
				
				try {
					currentSectionName = "TS_SYNC_TIMESTAMP_FOLDER Records";
					
					// Builds the data-type legend from OreDB's field ids at run time, such as
					// "Contact=<id>, EMail=<id>, Event(Calendar)=<id>, ...". The printed numbers
					// therefore match this database's field mapping.
					StringBuilder sbDataTypes = new StringBuilder(256);
			    	sbDataTypes.append("Contact");
			    	sbDataTypes.append('=');
			    	sbDataTypes.append(OreDB.getFieldID("Contact").getValue());
			    	sbDataTypes.append(", ");
			    	sbDataTypes.append("EMail");
			    	sbDataTypes.append('=');
			    	sbDataTypes.append(OreDB.getFieldID("EMail").getValue());
			    	sbDataTypes.append(", ");
			    	sbDataTypes.append("Event");
			    	sbDataTypes.append("(Calendar)=");
			    	sbDataTypes.append(OreDB.getFieldID("Event").getValue());
			    	sbDataTypes.append(", ");
			    	sbDataTypes.append("Folder");
			    	sbDataTypes.append('=');
			    	sbDataTypes.append(OreDB.getFieldID("Folder").getValue());
			    	sbDataTypes.append(", ");
			    	sbDataTypes.append("Note");
			    	sbDataTypes.append("(Journal)=");
			    	sbDataTypes.append(OreDB.getFieldID("Note").getValue());
			    	sbDataTypes.append(" and ");
			    	sbDataTypes.append("Task");
			    	sbDataTypes.append("(To Do)=");
			    	sbDataTypes.append(OreDB.getFieldID("Task").getValue());
			    	sbDataTypes.append('.');
			    	
					fileOut.println("########## TS_SYNC_TIMESTAMP_FOLDER Records ("+new Date()+") ##########");
					fileOut.println("Description: Prime sync details per data type for the last time the user's mail database was checked for changes.");
					fileOut.println("             TS_ACCOUNT_ID - User's DB account ID.  This account ID is the one used for DB queries and is rarely seen in the visible parts of the system where the user name is seen instead.");
					fileOut.println("             TS_TYPE_FIELD_ID - Data type.  "+sbDataTypes.toString());
					fileOut.println("             TS_LAST_SYNC_TIME - The last time (in milliseconds since the start of 1970) the user's mail database was checked for changes for the data type.");
					fileOut.println("             TS_LAST_SYNC_TIME_HR - A calculated value based on TS_LAST_SYNC_TIME used for internal data handling only.");
					dumpRecordsFromTable(fileOut, "ts_sync_timestamp_folder", "TS_ACCOUNT_ID", accountId);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping the TS_SYNC_TIMESTAMP_FOLDER records.", e);
				} finally {
					currentSectionName = null;
				}
				
				try {
					currentSectionName = "Meta Information";
					fileOut.println("########## Meta Information ("+new Date()+") ##########");
					fileOut.println("Description: The Anchor and DevInf information stored corresponding to each of the devices synchronized.");
					dumpMetaInfo(fileOut, accountId);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping meta information.", e);
				} finally {
					currentSectionName = null;
				}
				
				try {
					currentSectionName = "Invitation Mappings";
					fileOut.println("########## Invitation Mappings ("+new Date()+") ##########");
					fileOut.println("Description: Mapping of invitations where the Device UNID (Unique Identifier) is different than the Server UNID.");
					fileOut.println("             This should almost always be empty as the server should immediately force a resync of the item to update the UNIDs to make them match.");
					dumpInvInfo(fileOut, accountId);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping invitation mappings.", e);
				} finally {
					currentSectionName = null;
				}
				
				try {
					currentSectionName = "SendMail Cache";
					fileOut.println("########## SendMail Cache ("+new Date()+") ##########");
					fileOut.println("Description: Mail identifiers for mails that have been sent by this user's devices.");
					fileOut.println("             These mail identifiers can be used to detect duplicate mails being sent and not send them again.");
					fileOut.println("             Only certain devices require this duplicate mail detection, so this section being empty does not necessarily indicate that no mails have been sent by the user.");
					dumpSendMailCache(fileOut, accountId);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping invitation mappings.", e);
				} finally {
					currentSectionName = null;
				}

				try {
					currentSectionName = "Adaptive Initial Sync";
					fileOut.println("########## Adaptive Initial Sync (AIS) ("+new Date()+") ##########");
					// The feature is checked for this user; when the gatekeeper has it off, only a
					// one-line notice is written.
					if (Gatekeeper.ADAPTIVE_INITIAL_SYNC.isFeatureEnabled(userId)) {
						fileOut.println("Description: Adaptive Initial Sync status.  Shown is the per application state as well as the date the state was set.");
						fileOut.println("             INITIAL_STATE - Waiting for the devices to sync the initial, restricted set of data.");
						fileOut.println("             INITIAL_COMPLETED_STATE - The devices have completed the sync of the initial, restricted set of data and are now eligible for promotion.");
						fileOut.println("             PROMOTE_NEXT_PS_STATE - Ready to be promoted to the full device settings for all devices on the next prime sync.");
						fileOut.println("             PROMOTED_STATE - Prime sync and device syncs are running to apply the full device settings to all devices.");
						fileOut.println("             NORMAL_STATE - AIS completed and the devices are using their respective device settings.");
						dumpAIS(fileOut, userId, accountId);
					} else {
						fileOut.println("Adaptive Initial Sync is disabled.");
					}
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping invitation mappings.", e);
				} finally {
					currentSectionName = null;
				}

				// Adaptive Filter Sync
				try {
					currentSectionName = "Adaptive Filter Sync";
					fileOut.println("########## Adaptive Filter Sync (AFS) ("+new Date()+") ##########");
					// Same per-user gatekeeper check as for Adaptive Initial Sync, with a one-line
					// notice when the feature is off.
					if (Gatekeeper.ADAPTIVE_FILTER_SYNC.isFeatureEnabled(userId)) {
						fileOut.println("Description: Adaptive Filter Sync status.  Shown is the per device per application state as well as the current number of days and last updated time.");
						fileOut.println("             PROMOTED_STATE - promotion has completed and waiting on the device sync to complete.");
						fileOut.println("             PROMOTE_NEXT_PS_STATE - the next prime sync can do the next promotion.");
						fileOut.println("             PROMOTED_DS_COMPLETED_STATE - device sync for the last promotion has completed.");
						fileOut.println("             NORMAL_STATE - AFS completed and the device is using its respective device settings.");
						fileOut.println("             The normal flow is PROMOTED_STATE to PROMOTED_DS_COMPLETED_STATE to PROMOTE_NEXT_PS_STATE and then repeat those three states until the number of days reaches the device setting at which point the state changes to NORMAL_STATE.");
						dumpAFS(fileOut, userId, accountId);
					} else {
						fileOut.println("Adaptive Filter Sync is disabled.");
					}
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping invitation mappings.", e);
				} finally {
					currentSectionName = null;
				}

				try {
					currentSectionName = "Database Usage";
					fileOut.println("########## Database Usage ("+new Date()+") ##########");
					fileOut.println("Description: Information about how many records the user has in the Traveler database.  The more records a user has, the more capacity the user is consuming.");
					fileOut.println("             After the record counts, the current filters are included.  If a user has a large number of records, it may be caused by filter settings that are unintended or undesireable.");
					dumpDbUsage(fileOut, userId, accountId);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping database usage.", e);
				} finally {
					currentSectionName = null;
				}
				
                // Fetches the banned-document lists before the GUID map, so that dumpGuidmap can
                // read bannedDocsBanned. dumpBannedDoc then reuses the same result instead of
                // querying again.
                if (null == bannedDocsAll) {
                	bannedDocsAll = BannedDocManager.getInstance().getAllDocuments(accountId, bannedDocsBanned, bannedDocsCandidate);
                }
                // dumpGuidmap fills these from the folder records (name to LGUID and LGUID to
                // name) and from the banned documents (their LGUIDs). dumpRecords reads them, and
                // they are cleared once the Records section succeeds.
                Map<String, Long> mapFolderName2LGUID = new HashMap<String, Long>();
                Map<Long, String> mapFolderLGUID2Name = new HashMap<Long, String>();
                // Set is being used because some lguids will be duplicated in the map and we only
                // want to map each lguid once.
                Set<Long> setBannedLGUID = new HashSet<Long>();
                
				try {
					currentSectionName = "GUID (Global Unique Identifier) Map";
					fileOut.println("########## GUID (Global Unique Identifier) Map ("+new Date()+") ##########");
					fileOut.println("Description: Table showing all the documents from the user's mail database that could be synchronized with at least one device.");
					fileOut.println("             LGUID is the Local GUID that the device and server are using as the key.");
					fileOut.println("             BACKEND_GUID is the Domino UNID.  If you look at the document properties in the Notes client on the beanie hat (last) tab, this is the concatenation of the first two rows with the leading 2 characters and middle colon removed from each row.");
					fileOut.println("             FOLDER is the folder that Traveler considers the mail to be in.  While Domino allows a document to be in multiple folders, the mobile devices do not, so Traveler considers the document to only be in this one folder (normally the most recent).");
					fileOut.println("             If a document on a device is missing, you can look to see if it is listed here or not.  And if the document is listed, you can see if the folder assigned is the one expected and being synced.");
					// Must run before Banned Documents and Records, because it fills the three
					// collections declared above.
					dumpGuidmap(fileOut, accountId, mapFolderName2LGUID, mapFolderLGUID2Name, setBannedLGUID);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping the GUID MAP", e);
				} finally {
					currentSectionName = null;
				}

				try {
					currentSectionName = "Banned Documents";
					// dumpBannedDoc writes its own header, and only when there is at least one
					// banned or candidate document, so an empty list leaves only a blank line.
					dumpBannedDoc(fileOut, accountId);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping the Banned Documents", e);
				} finally {
					currentSectionName = null;
				}

				try {
					currentSectionName = "Records";
					fileOut.println("########## Records ("+new Date()+") ##########");
					fileOut.println("Description: Mapping of the User's Device to Unique IDs");
					// Uses the folder maps and the banned set from dumpGuidmap; they are emptied
					// right after, once this section no longer needs them.
					dumpRecords(fileOut, accountId, mapFolderName2LGUID, mapFolderLGUID2Name, setBannedLGUID);
                    mapFolderName2LGUID.clear();
                    mapFolderLGUID2Name.clear();
                    setBannedLGUID.clear();
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping the device mapping records.", e);
				} finally {
					currentSectionName = null;
				}

				try {
					currentSectionName = "Orphaned TS_RECORD_MAPPING Records";
					fileOut.println("########## Orphaned TS_RECORD_MAPPING Records ("+new Date()+") ##########");
					fileOut.println("Description: Every entry in the database table TS_GUD_TIMESTAMP should have a corresponding entry in the TS_RECORD_MAPPING table.");
					fileOut.println("             This list shows records that exist in TS_RECORD_MAPPING but not in TS_GUD_TIMESTAMP.");
					dumpOrphanedRecordsTSRecordMapping(fileOut, accountId);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping the TS_RECORD_MAPPING records.", e);
				} finally {
					currentSectionName = null;
				}

				try {
					currentSectionName = "Orphaned TS_GUD_TIMESTAMP Records";
					fileOut.println("########## Orphaned TS_GUD_TIMESTAMP Records ("+new Date()+") ##########");
					fileOut.println("Description: Every entry in the database table TS_GUD_TIMESTAMP should have a corresponding entry in the TS_RECORD_MAPPING table.");
					fileOut.println("             This list shows records that exist in TS_GUD_TIMESTAMP but not in TS_RECORD_MAPPING.");
					dumpOrphanedRecordsTSGudTimestamps(fileOut, accountId);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping the TS_GUD_TIMESTAMP records.", e);
				} finally {
					currentSectionName = null;
				}

				try {
					currentSectionName = "DbFoldersCheck";
					fileOut.println("########## Null or missing folders (DbFoldersCheck) ("+new Date()+") ##########");
					fileOut.println("Description: The FOLDER field of all Folder records in GUIDMAP should be non-null, and");
					fileOut.println("             the FOLDER field of all Email records in GUIDMAP should point to a Type: Folder record.");
					fileOut.println("             This indicates whether the user has GUIDMAP rows that have bad FOLDER values.");
					// Runs the DbFoldersCheck command as if "DbFoldersCheck Show <user>" had been
					// typed, writing its text output straight into the dump file. Auditing is
					// turned off, and the command is told that the dump called it.
					DbFoldersCheck dbFoldersCheck = new DbFoldersCheck();
					StringBuilder sbCmd = new StringBuilder("DbFoldersCheck");
					sbCmd.append(' ').append("Show").append(' ').append(userId);
					dbFoldersCheck.disableAudit();
					dbFoldersCheck.setCalledByDump(true);
					dbFoldersCheck.execute(sbCmd, locale, fileOut, "text");
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while showing the null or missing folders.", e);
				} finally {
					currentSectionName = null;
				}

				try {
					currentSectionName = "Change History";
					fileOut.println("########## Change History ("+new Date()+") ##########");
					fileOut.println("Description: Information about all Domino records that have synchronized to the device over a certain time interval.");
					fileOut.println("             Set the value NTS_DOMINO_CHANGE_TRACKER_LIFETIME_DAYS to the number of days of history to keep.  Or set to 0 to keep all history or -1 to disable the history tracker.");
					dumpChangeHistory(fileOut, accountId);
					fileOut.println();
					fileOut.flush();
				} catch (Exception e) {
					rc = printException("   Error encountered while dumping change history.", e);
				} finally {
					currentSectionName = null;
				}
				
				} // if (-1 != accountId)
			
				// Approval policy is written outside the account check, so it appears even when
				// the user has no account row, but only when the install check in Configuration
				// returns true.
				if (Configuration.isInstallLotusLive()) {
					try {
						currentSectionName = "Approval Policy Settings";
						fileOut.println("########## Approval Policy Settings ("+new Date()+") ##########");
						fileOut.println("Description: Approval policy settings enforced by customer admin");
						dumpApprovalPolicy(fileOut);
						fileOut.println();
						fileOut.flush();
					} catch (Exception e) {
						rc = printException("   Error encountered while dumping approval policy.", e);
					} finally {
						currentSectionName = null;
					}
				}
				
				fileOut.println();
				fileOut.println();
	            // The completion line marks a finished file; a dump stopped by an exception
	            // outside the sections does not get it.
	            fileOut.println("User Dump completed at " + new Date() + ".");
	            fileOut.flush();
	            fileOut.close();
	            
	            // For XML output, the absolute path of the dump file is added to the result under
	            // DumpFileName.
	            File outFile = new File(fileName);
	            if (isFormatXml()) {
	            	getXMLBuilder().addValue(null, getName(), "DumpFileName",
	    	  				outFile.getAbsolutePath());
	            }
	            // The plain message is used for a locally issued command when the server is not
	            // HADR or the server name is not to be shown. Otherwise the _REMOTE variant also
	            // names this server, so the reader knows which server holds the file.
	            String msg = (!isRemotelyIssuedCommand() && (!HADRUtil.isHADR() || !isShowServerNameInMsg())) ? 
	            		 MsgResource.getDeviceMessage("NTS_ADMN_103_FILE", locale,
	    	                    WorkManager_WebPages.getTranslatedCommand(locale, getInputCommand().toString()), userId,
	    	                    outFile) :
	    	            MsgResource.getDeviceMessage("NTS_ADMN_103_FILE_REMOTE", locale,
	    	           		 WorkManager_WebPages.getTranslatedCommand(locale, getInputCommand().toString()), userId,
	    	           		outFile, TravelerServerInfo.getLocalServerInfo().getName());
	            if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DumpUser", "processLocally", 1106, 0, msg);
	            // The message naming the file goes to the command output, and to the log at
	            // FINEST.
	            printMessage(msg);
			
		} catch (Exception e) {
			rc = printException(e);
			return rc;
		} finally {
			// Stops the status thread whether the dump finished or failed, passing 10000L as the
			// wait limit.
			if (null != statusRunnable) {
				statusRunnable.shutdown(10000L);
			}
		}
        
        return rc;
    }
    
    /**
     * Writes the sections that do not come from the sync database tables: the show-user output,
     * delegates, the state of in-memory managers, and then the mail-file data through
     * dumpDominoData. It sets the userId field from _userId, so later helpers that read userId use
     * this user. _dbInfo may be null, in which case the inherited dbInfo is used for the
     * gatekeeper section. The code returned is dumpDominoData's result, because that assignment
     * replaces any code set by earlier failures here.
     */
    public int dumpNonDBData(PrintStream fileOut, String _userId, DominoDBInfo _dbInfo) {
    	int rc=0;
    	
    	userId = _userId;
        // Saved so that, at the end, an idTCRM that is non-null and differs from this value can be
        // finished through TellCommandResultsManager.cmdResultFinish.
        String savedIdTCRM = idTCRM;

        try {
        	currentSectionName = "User";
			fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
			fileOut.println("Description: Gives a quick snap shot of the user and any devices.");
			fileOut.println("             The first section shows the validation state of the user.  If there is a configuration issue, it will be mentioned here.");
			fileOut.println("             The second section is information about the user that would apply to any device.");
			fileOut.println("             The third section is information about each device.");
			fileOut.println("             \"Auto Sync User State\" should not be confused with \"Auto Sync Connection State\".  User State is for active monitoring of the user's mail database.");
			fileOut.println("             Connection State is for whether or not a particular device has a current push connection to the server.");
			fileOut.println("             The mail replica information contains if the server is reachable or not and");
			fileOut.println("             displays the ACL information for the user and Traveler server.");
			fileOut.println();
			fileOut.flush();
        	
			dumpShow(fileOut, userId);
        	
        } catch (Exception e) {
        	rc = printException("   Error encountered while executing " + currentSectionName
    				+ " command for user.", e);
        } finally {
        	currentSectionName = null;
        }
        
        // Delegate listings are skipped when the user name itself contains "!!", the
        // delegate!!owner form described in the section's legend.
        if (!userId.contains("!!")) {
        	try {
        		currentSectionName = "Delegate Users";

        		// The % wildcards match any LOGIN_NAME that contains the user name, so the user is
        		// found both as a delegate and as a mail file owner. Each match gets its own full
        		// show-user output. Nothing is written, not even the header, when there are no
        		// matches.
        		List<SelectDelegationInfoForCNname.ResultRow> rrs = SelectDelegationInfoForCNname.getArrayList("%"+userId+"%");
        		if (null != rrs && !rrs.isEmpty()) {
        			fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
        			fileOut.println("Description: Users whose LOGIN_NAME is in the format delegateCN!!mailFileOwnerCN where the user name "+userId+" is either the delegate or the mail file owner.");
        			fileOut.println();
            		for (SelectDelegationInfoForCNname.ResultRow rr : rrs) {
            			fileOut.println("--- Delegate User: "+rr.loginName+" ("+new Date()+") ---");
                		dumpShow(fileOut, rr.loginName);
            		}
        			fileOut.flush();
        		}
        		
        	} catch (Exception e) {
        		rc = printException("   Error encountered while dumping " + currentSectionName + ".", e);
        	} finally {
        		currentSectionName = null;
        	}
        }
        
        try {
			// The Security, Push, Alerts, Threads, Logon Gate, User Cache, Bind Manager and
			// Request Times sections print the live state of in-memory managers for this user, not
			// database rows.
			currentSectionName = "Security Status";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
			fileOut.flush();
			dumpSecurityStatus(fileOut);
        } catch (Exception e) {
        	rc = printException("   Error encountered while dumping " + currentSectionName + ".", e);
        } finally {
        	currentSectionName = null;
        }

        try {
			currentSectionName = "Push Status";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
			fileOut.println("Description: State information regarding push.  This includes whether or not the mail database is actively being monitored for changes,");
			fileOut.println("             the last time the mail database was checked, whether or not a prime sync is pending to check any mail database changes, and push message flow information.");
			fileOut.flush();
			dumpPushStatus(fileOut);
			fileOut.println();
			fileOut.flush();
        } catch (Exception e) {
        	rc = printException("   Error encountered while dumping " + currentSectionName + ".", e);
        } finally {
        	currentSectionName = null;
        }

        try {
			currentSectionName = "Alerts";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
			fileOut.flush();
			dumpAlertStatus(fileOut);
			fileOut.println();
			fileOut.flush();
        } catch (Exception e) {
        	rc = printException("   Error encountered while dumping " + currentSectionName + ".", e);
        } finally {
        	currentSectionName = null;
        }
        
        try {
        	
        	// Gatekeeper features are dumped only when the Configuration install check used
        	// elsewhere in this file is true. If the lookup data is not set and its stored code is
        	// NativeAccess.RC_VALUSER_INTERNALERR, the lookup is repeated once before the dump.
        	// This section prints no header of its own.
        	if (Configuration.isInstallLotusLive()) {
        		DominoDBInfo dbInfoLocal = (null == _dbInfo) ? dbInfo : _dbInfo;
        		if (!dbInfoLocal.isSet()) {
        			int lookupUserRC = dbInfoLocal.getLookupReturnCode();
					if (NativeAccess.RC_VALUSER_INTERNALERR == lookupUserRC) {
						//try the lookup again
			        	lookupUserRC = Dispatch.getNativeAccess().lookupUser(userId, false, dbInfoLocal, true, false, true, "GateKeeperDumpUser");
			        }
        		}
        		currentSectionName = "Gatekeeper Features";
				
	        	Gatekeeper.dump(fileOut, dbInfoLocal);
        	}
			
        } catch (Exception e) {
        	rc = printException("   Error encountered while dumping " + currentSectionName + ".", e);
        } finally {
        	currentSectionName = null;
        }

        try {
        	currentSectionName = "Threads";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Stacks for any running threads assigned to this user.");
	    	fileOut.println("             Included with many threads are details about how long the thread has been running.  A PS thread running over 60 minutes or any other thread running over 10 minutes would be suspicious but not necessarily a problem.");
			fileOut.flush();
			dumpThreads(fileOut);
			fileOut.println();
			fileOut.flush();
        } catch (Exception e) {
        	rc = printException("   Error encountered while dumping " + currentSectionName + ".", e);
        } finally {
        	currentSectionName = null;
        }

        try {
        	currentSectionName = "Logon Gate";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: List of actions that might be preventing other actions from running.");
			fileOut.flush();
			LogonGate.getInstance().printUserStatus(fileOut, userId);
			fileOut.println();
			fileOut.flush();
		} catch (Exception e) {
			rc = printException("   Error encountered while dumping " + currentSectionName + ".", e);
		} finally {
			currentSectionName = null;
		}

        try {
        	currentSectionName = "User Cache";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Currently cached information about a user's Access Control List, Domino database information, and preferences.");
			fileOut.flush();
			dumpUserCache(fileOut);
			fileOut.println();
			fileOut.flush();
		} catch (Exception e) {
			rc = printException("   Error encountered while dumping " + currentSectionName + ".", e);
		} finally {
			currentSectionName = null;
		}

        try {
        	currentSectionName = "Bind Manager";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Information about a user's state for any recent bind changes.  If there are no recent bind changes of concern, this should be empty.");
			fileOut.flush();
			dumpBindManager(fileOut);
			fileOut.println();
			fileOut.flush();
		} catch (Exception e) {
			rc = printException("   Error encountered while dumping " + currentSectionName + ".", e);
		} finally {
			currentSectionName = null;
		}

        try {
        	currentSectionName = "Request Times Manager";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Information about a user's requests.  This is used to manage requests that are stale or arrive to the server out of order.");
			fileOut.println("             The data is the deviceId+operationKey and then the time in epoch and human-readable formats.");
			fileOut.flush();
			dumpRequestTimesManager(fileOut);
			fileOut.println();
			fileOut.flush();
		} catch (Exception e) {
			rc = printException("   Error encountered while dumping " + currentSectionName + ".", e);
		} finally {
			currentSectionName = null;
		}

        // Assigns rc rather than keeping an earlier failure code, so this method returns whatever
        // dumpDominoData returns.
        rc = dumpDominoData(fileOut, _userId);
		
        if (null != idTCRM && !idTCRM.equals(savedIdTCRM)) {
			TellCommandResultsManager.getInstance().cmdResultFinish(idTCRM);
		}

		return rc;
    }
    
    /**
     * Opens the user's mail database once to learn whether it can be reached, then writes each
     * mail-file section. Domino status 0 means available. Any other status builds errorMsg from
     * the status in hex and its API text, and each section that needs the database prints errorMsg
     * instead of its data. Returns 5 after a CAException in a profile section, printException's
     * value after other failures, and 0 otherwise, keeping only the last failure's code.
     */
    private int dumpDominoData(PrintStream fileOut, String _userId) {
    	int rc = 0;
        boolean bDatabaseAvailable = false;
        String errorMsg = "";
        try {
    		// normalizeUser is repeated only when dbInfo has not been filled, which also covers
    		// direct calls to dumpNonDBData for a user whose dbInfo is empty.
    		if (!dbInfo.isSet()) {
    			normalizeUser(_userId, null, dbInfo, false, false);
    		}
    		
    		// Opens through the dispatch thread data with failover, passing
    		// NativeAccess.useUserSession for the login CN. The open status is then read back from
    		// the same thread data rather than from a return value.
    		Dispatch.getDispatchThreadData().getDatabaseWithFailover(dbInfo.getServer(), dbInfo.getPath(), false, NativeAccess.useUserSession(dbInfo.getLoginUserCN()));
    		int domStatus = Dispatch.getDispatchThreadData().getDatabaseOpenStatus();
    		String dominoStatusMessage = Dispatch.getNativeAccess().getAPIErrorString(domStatus);
    		
    		// Any non-zero Domino status counts as unavailable.
    		bDatabaseAvailable = (0 == domStatus);
            if (!bDatabaseAvailable) {
            	errorMsg = "             "+MsgResource.getDeviceMessage("ESM_WEB_005_SC", locale, dbInfo.getTravelerUser(), Integer.toHexString(Dispatch.getDispatchThreadData().getDatabaseOpenStatus()), dominoStatusMessage);
            }
        } catch (Exception e) {
        	rc = printException("   Error encountered while opening the user's mail file.", e);
        } finally {
        	currentSectionName = null;
        }

        try {
        	currentSectionName = "Domino Inbox Folder UNID";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Domino can have multiple inbox folders, this show the inbox that Domino using.");
	    	fileOut.flush();
	    	if (bDatabaseAvailable) {
        		if (!dbInfo.isSet()) {
        			normalizeUser(_userId, null, dbInfo, false, false);
        		}
	    		// The inbox UNID comes from NativeAccess using dbInfo, which is normalized again
	    		// first if it is not set.
	    		String inboxUnid = Dispatch.getNativeAccess().getDominoInboxUnid(dbInfo);
				fileOut.println("Domino's Inbox Unid: "+inboxUnid);
	    	} else {
				fileOut.println(errorMsg);
	    	}
			fileOut.println();
			fileOut.flush();
        } catch (Exception e) {
        	rc = printException("   Error encountered while get user's inbox.", e);
        } finally {
        	currentSectionName = null;
        }
        
        try {
        	currentSectionName = "iNotes Profile";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Dumping the raw values from the user's iNotes profile document.");
	    	fileOut.println("             MailSaveOpt is the user's preference to save sent mail or not (0 do not save, otherwise (not present or other value) save).");
			fileOut.flush();
        	if (bDatabaseAvailable) {
				// Each profile section opens a new ContentStore on the mail database.
				// recycleDominoObject is called after printing, whether or not a profile was
				// found.
				ContentStore cs = new ContentStore();
	    		
				// Open the user's mail database
        		if (!dbInfo.isSet()) {
        			normalizeUser(_userId, null, dbInfo, false, false);
        		}
				cs.open(dbInfo.getServer(), dbInfo.getPath());
		    	Document iNotesProfile = cs.getProfileDoc("inotesprofile", null, false);
		    	
				fileOut.println();
		    	if (null != iNotesProfile) {
		    		fileOut.println(DominoConfig.dumpDocumentToString(iNotesProfile));
		    	} else {
					fileOut.println("There is no iNotes profile for the user.");
		    	}
		    	
		    	ContentStore.recycleDominoObject(iNotesProfile);
			} else {
				fileOut.println(errorMsg);
	    	}
			fileOut.println();
			fileOut.flush();
        } catch (CAException caEx) {
    		rc = 5;
			fileOut.println("   Error encountered while dumping the iNotes profile. " + caEx.getMessage());
        } catch (Exception ex) {
        	rc = printException("   Error encountered while dumping the iNotes profile. ", ex);
        } finally {
        	currentSectionName = null;
        }
        
        try {
        	currentSectionName = "Calendar Profile";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Dumping the raw values from the user's Calendar profile document.");
	    	fileOut.flush();
	    	if (bDatabaseAvailable) {
	    		ContentStore cs = new ContentStore();
	    		
	    		// Open the user's mail database
        		if (!dbInfo.isSet()) {
        			normalizeUser(_userId, null, dbInfo, false, false);
        		}
				cs.open(dbInfo.getServer(), dbInfo.getPath());
				Document calendarProfile = cs.getProfileDoc("calendarprofile", null, false);

				fileOut.println();
				if (null != calendarProfile) {
		    		fileOut.println(DominoConfig.dumpDocumentToString(calendarProfile));
		    	} else {
		    		fileOut.println("There is no Calendar profile for the user.");
		    	}
				
				ContentStore.recycleDominoObject(calendarProfile);
	    	} else {
				fileOut.println(errorMsg);
	    	}
			fileOut.println();
			fileOut.flush();
        } catch (CAException caEx) {
    		rc = 5;
			fileOut.println("   Error encountered while dumping the Calendar profile. " + caEx.getMessage());
        } catch (Exception ex) {
        	rc = printException("   Error encountered while dumping the Calendar profile.", ex);
        } finally {
        	currentSectionName = null;
        }
        
        try {
        	currentSectionName = "Out of Office Profile";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Dumping the raw values from the user's Out of Office profile document.");
	    	fileOut.flush();
	    	if (bDatabaseAvailable) {
	    		ContentStore cs = new ContentStore();
	    		
	    		// Open the user's mail database
        		if (!dbInfo.isSet()) {
        			normalizeUser(_userId, null, dbInfo, false, false);
        		}
				cs.open(dbInfo.getServer(), dbInfo.getPath());
		    	Document oooProfile = cs.getProfileDoc("outofofficeprofile", null, false);
		    	
				fileOut.println();
		    	if (null != oooProfile) {
		    		fileOut.println(DominoConfig.dumpDocumentToString(oooProfile));
		    	} else {
					fileOut.println("There is no Out of Office profile for the user.");
		    	}

				ContentStore.recycleDominoObject(oooProfile);
	    	} else {
				fileOut.println(errorMsg);
	    	}
			fileOut.println();
			fileOut.flush();
        } catch (CAException caEx) {
    		rc = 5;
			fileOut.println("   Error encountered while dumping the Out of Office profile. " + caEx.getMessage());
        } catch (Exception ex) {
        	rc = printException("   Error encountered while dumping the Out of Office profile.", ex);
        } finally {
        	currentSectionName = null;
        }
        
        try {
        	currentSectionName = "iNotes Out of Office Profile";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Dumping the raw values from the user's iNotes Out of Office profile document.");
	    	fileOut.flush();
	    	if (bDatabaseAvailable) {
	    		ContentStore cs = new ContentStore();
	    		
	    		// Open the user's mail database
        		if (!dbInfo.isSet()) {
        			normalizeUser(_userId, null, dbInfo, false, false);
        		}
				cs.open(dbInfo.getServer(), dbInfo.getPath());
		    	Document iNotesOOOProfile = cs.getProfileDoc("inotesoutofofficeprofile", null, false);
		    	
				fileOut.println();
		    	if (null != iNotesOOOProfile) {
		    		fileOut.println(DominoConfig.dumpDocumentToString(iNotesOOOProfile));
		    	} else {
					fileOut.println("There is no iNotes Out of Office profile for the user.");
		    	}
		    	
		    	ContentStore.recycleDominoObject(iNotesOOOProfile);
				} else {
					fileOut.println(errorMsg);
	    	}
			fileOut.println();
			fileOut.flush();
        } catch (CAException caEx) {
    		rc = 5;
			fileOut.println("   Error encountered while dumping the iNotes Out of Office profile. " + caEx.getMessage());
        } catch (Exception ex) {
        	rc = printException("   Error encountered while dumping the iNotes Out of Office profile.", ex);
        } finally {
        	currentSectionName = null;
        }
        
        try {
        	currentSectionName = "User Preferences";
	    	fileOut.println("########## "+currentSectionName+"("+new Date()+") ##########");
	    	fileOut.println("Description: Dumps the user preferences from the NTSPreferences");
			fileOut.flush();
	    	// User preferences, device profiles and security policy status are read only when the
	    	// mail database opened.
	    	if (bDatabaseAvailable) {
	    		dumpUserPreferences(fileOut);
			} else {
				fileOut.println(errorMsg);
	    	}
			fileOut.println();
			fileOut.flush();
        } catch (Exception e) {
        	rc = printException("   Error encountered while dumping User Preferences.", e);
        } finally {
        	currentSectionName = null;
        }
        
        try {
        	currentSectionName = "Device Profiles";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Profile documents exist in the user's mail database to store information about each device's preferences and security settings.");
	    	fileOut.println("             The Policy Profile stores information about Domino policies that might influence the previous profiles' values.");
	    	fileOut.println("             If there is not a Policy Profile, the settings came from the Traveler server defaults.");
	    	fileOut.println("             If there is a Policy Profile, the policy is being utilized if devPmaxAtt exists and not being utilized if devPmaxAtt does not exist.");
	    	fileOut.println("             Policy Profiles are not applied to device profiles for any type of Outlook client.");
	    	fileOut.println("             The profiles persist across a reset tell command or the inactive after some number of days reset; this allows the device to have the same basic settings if it is reinstalled or becomes active again.");
	    	fileOut.println("             The profiles are deleted using the delete or deleteprofile tell commands.");
	    	fileOut.println("             ApplsToSync (Applications to Synchronize): 1=Mail, 2=Calendar, 3=To Do, 4=Contacts, 5=Journal.");
			fileOut.flush();
	    	if (bDatabaseAvailable) {
	    		dumpDeviceProfiles(fileOut);
			} else {
				fileOut.println(errorMsg);
	    	}
			fileOut.println();
			fileOut.flush();
        } catch (Exception e) {
        	rc = printException("   Error encountered while dumping device profiles.", e);
        } finally {
        	currentSectionName = null;
        }
        
        try {
        	currentSectionName = "Security Policy Status";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Status of devices complying with any assigned security policy settings.");
	    	if (bDatabaseAvailable) {
	    		dumpSecurityPolicyStatus(fileOut);
	    	} else {
				fileOut.println(errorMsg);
	    	}
			fileOut.println();
			fileOut.flush();
        } catch (Exception e) {
        	rc = printException("   Error encountered while dumping security policy status.", e);
        } finally {
        	currentSectionName = null;
        }
        
        try {
        	currentSectionName = "Profile Note ID Cache";
	    	fileOut.println("########## "+currentSectionName+" ("+new Date()+") ##########");
	    	fileOut.println("Description: Profile document note IDs cached by the system to limit the number of Domino database accesses.");
			fileOut.flush();
    		if (!dbInfo.isSet()) {
    			normalizeUser(_userId, null, dbInfo, false, false);
    		}
			// Printed even when the mail database could not be opened; the key is the primary path
			// passed through DominoDBInfo.fixDatabasePath.
			ProfileNoteIdCacheManager.getInstance().printUserStatus(fileOut, DominoDBInfo.fixDatabasePath(dbInfo.getPrimaryPath()));
        	fileOut.println();
			fileOut.flush();
        } catch (Exception e) {
        	rc = printException("   Error encountered while dumping " + currentSectionName + ".", e);
        } finally {
        	currentSectionName = null;
        }
        
        return rc;
    }
    
    /**
     * Lists invitations whose device UNID differs from the server UNID, one "DeviceUNID: ...
     * ServerUNID: ..." line each. A blank line follows even when there are none.
     */
    private void dumpInvInfo(PrintStream fileOut, long accountId) throws PersistenceException {
    	List<SelectAllInvMap.ResultRow> rrs = SelectAllInvMap.getArrayList(accountId);
    	for (SelectAllInvMap.ResultRow rr : rrs){
            StringBuilder sb = new StringBuilder(150);
			sb.append("   DeviceUNID:");
			sb.append(rr.devuid);
			sb.append("   ServerUNID:");
			sb.append(rr.serveruid);
			
			fileOut.println(sb.toString());
		}
		fileOut.println();
    }
    
    /**
     * Runs SELECT * on the table for a numeric key. For example, table "push", key "ts_account_id"
     * and value 42 give "SELECT * from push where TS_ACCOUNT_ID=42". Any failure is written into
     * the dump as text together with the SQL used, so one bad table does not end the section or
     * the dump.
     */
    private void dumpRecordsFromTable(PrintStream fileOut, String table, String whereKey, long whereValue) {
    	String sql = "SELECT * from "+table.toLowerCase(Locale.ENGLISH)+" where "+whereKey.toUpperCase(Locale.ENGLISH)+"="+whereValue;
		SelectSqlRunner ss = new SelectSqlRunner(sql);
		try {
			// Executed through TransactionManager with the configured auto-commit setting; the
			// runner supplies the rows already formatted for display.
			TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			fileOut.println();
			fileOut.append(ss.getResultsToDisplay());
			fileOut.println();
		} catch (Exception e) {
			fileOut.println();
			fileOut.append("Unable to dump table "+table+" using SQL="+sql+": "+e.toString());
			fileOut.println();
		}
    }

    private void dumpRecordsFromTable(PrintStream fileOut, String table, String whereKey, String whereValue) {
    	// String overload: the value is put in single quotes with each quote doubled, so a'b
    	// becomes 'a''b' and the literal ends where intended. The table name is lower-cased and
    	// the key upper-cased with the English locale, so the conversion does not depend on the
    	// server's default locale.
    	String sql = "SELECT * from "+table.toLowerCase(Locale.ENGLISH)+" where "+whereKey.toUpperCase(Locale.ENGLISH)+"='"+whereValue.replaceAll("'", "''")+"'";
		SelectSqlRunner ss = new SelectSqlRunner(sql);
		try {
			TransactionManager.execute(ss, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
			fileOut.println();
			fileOut.append(ss.getResultsToDisplay());
			fileOut.println();
		} catch (Exception e) {
			fileOut.println();
			fileOut.append("Unable to dump table "+table+" using SQL="+sql+": "+e.toString());
			fileOut.println();
		}
    }

    /**
     * Print the contents of the TS_RECORD_MAPPING table for orphaned items
     */
    private void dumpOrphanedRecordsTSRecordMapping(PrintStream fileOut, long accountId) throws PersistenceException {
    	// Nothing at all is written when there are no orphans. Otherwise the output is a count
    	// line, one line per row with its device and record ids, times and slow-sync tag, and a
    	// trailing blank line.
    	List<SelectOrphanedItems.ResultRow> rrs = SelectOrphanedItems.getArrayList(accountId);
    	if (null != rrs && !rrs.isEmpty()) {
			fileOut.println("Orphaned Items ("+rrs.size()+"):");
    		
        	if (XLog.isLoggable(XLog.FINE)) {
        		XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DumpUser", "dumpOrphanedRecordsTSRecordMapping", 1905, 0, "User "+accountId+" has " + rrs.size() + " orphaned TS_RECORD_MAPPING Items");
			}
    		
        	for (SelectOrphanedItems.ResultRow result : rrs){
        		StringBuilder sb = new StringBuilder(150);
    			sb.append("TS_DEVICE_ID:");
    			sb.append(result.tsDeviceID);
    			sb.append("   TS_GUD_RECORD_ID:");
    			sb.append(result.tsGudRecordId);
    			sb.append("   TS_DEVICE_RECORD_ID:");
    			sb.append(result.tsDeviceRecordId);
    			sb.append("   TIME_SENT:");
    			sb.append(result.timeSent);
    			sb.append("   TAGGED_FOR_SLOW_SYNC:");
    			sb.append(result.tsTaggedForSS);
    			sb.append("   TIME_SYNC_IN_DEVICE:");
    			sb.append(result.tsTimeSyncInDevice);
    			
    			fileOut.println(sb.toString());
    		}
    		fileOut.println();
    	}
    }

    /**
     * Print the orphaned records of the TS_GUD_TIMESTAMP table
     */
    private void dumpOrphanedRecordsTSGudTimestamps(PrintStream fileOut, long accountId) throws PersistenceException {
    	// Same layout as the TS_RECORD_MAPPING orphan list, with the GUD record id and
    	// logical-delete value per row; an empty result writes nothing.
    	List<SelectOrphanedTSGudTimestamps.ResultRow> rrs = SelectOrphanedTSGudTimestamps.getArrayList(accountId);
    	if (null != rrs && !rrs.isEmpty()) {
        	if (XLog.isLoggable(XLog.FINE)) {
        		XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DumpUser", "dumpOrphanedRecordsTSGudTimestamps", 1941, 0, "User "+accountId+" has " + rrs.size() + " orphaned TS_GUD_TIMESTAMP Items");
			}
    		
			fileOut.println("Orphaned TS_GUD_TIMESTAMP Items ("+rrs.size()+"):");
    		for (SelectOrphanedTSGudTimestamps.ResultRow result : rrs){
        		StringBuilder sb = new StringBuilder(150);
    			sb.append("   TS_GUD_RECORD_ID:");
    			sb.append(result.tsGudRecordId);
    			sb.append("   TS_LOG_DEL:");
    			sb.append(result.tsLogicalDel);

    			fileOut.println(sb.toString());
    		}
    		fileOut.println();
    	}
    }

    /**
     * Prints each id and name separated by two tabs, in the order the query returns them.
     */
    private void dumpFieldMappings(PrintStream fileOut) throws PersistenceException{
    	List<SelectAllFieldNameMappings.ResultRow> mappings = SelectAllFieldNameMappings.getArrayList();
    	for (SelectAllFieldNameMappings.ResultRow mapping : mappings){
    		fileOut.println("  " + mapping.tsFieldNameId + "\t\t" + mapping.tsFieldName);
		}
    }
    
    /**
     * Prints every GUID map row of the account and fills the three collections passed in, for use
     * by dumpRecords. For an email row with a non-empty folder, the FOLDER value is a folder's
     * GUID: the line gets a Notes doclink, and the mail is counted under that value. All other
     * rows are counted by type. For folder rows, whose FOLDER value is the folder name, the method
     * records GUID to name, name to LGUID and LGUID to name. The counts are then printed per type
     * and per mail folder.
     */
    private void dumpGuidmap(PrintStream fileOut, long accountId, Map<String, Long> mapFolderName2LGUID,
    		Map<Long, String> mapFolderLGUID2Name, Set<Long> setBannedLGUID) throws PersistenceException{
    	fileOut.println("----- GUIDMAP Table ("+new Date()+") -----");
    	List<SelectAllForAccount.ResultRow> rrs = SelectAllForAccount.getArrayList(accountId);
    	// The doclink needs the short server name; for example, CN=mail1/O=Org becomes mail1.
    	String serverName = canonicalNameToServer(dbInfo.getServer());
    	StringBuilder sbOut = new StringBuilder();
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		Map<String, Integer> emailCounts = new HashMap<String, Integer>();
		Map<String, String> mapGuidToName = new HashMap<String, String>();
		// Mail counted under the folder value "-100" has no folder row to name it, so this entry
		// labels it All Documents.
		mapGuidToName.put(String.valueOf(-100), "All Documents");
		
        // Set is being used because some guids will be duplicated in the map and we only
        // want to map each guid once.
        Set<String> setBannedUNID = new HashSet<String>();
        // UNIDs of banned documents. Each is removed once its first LGUID is found, so later rows
        // with the same UNID are not added again.
        if (null != bannedDocsBanned && !bannedDocsBanned.isEmpty()) {
        	for (BannedDocObject bdo : bannedDocsBanned) {
        		setBannedUNID.add(bdo.guid);
        	}
        }
        
    	for (SelectAllForAccount.ResultRow result : rrs){
    	    sbOut.setLength(0);
            // Only email rows with a folder take the doclink branch; an email without a folder
            // falls through and is counted by type like any other row.
            if (result.folder != null && result.folder.length() > 0 && result.infotype == ActionConstants.FIELD_TYPE_EMAIL_ID) {
                sbOut.append(String.format(
                		"LGUID: %-9d  BACKEND_GUID: %-32s  TYPE: %-8s  FOLDER: %-32s  DOCLINK:%-130s ",
                				result.cafGUID,
                				result.guid,
                				ActionConversion.newToOldType(result.infotype),
                				result.folder,
                				createDocLink(result, serverName, dbInfo)));
			    Integer val = emailCounts.get(result.folder);
    			emailCounts.put(result.folder, val == null ? 1 : val.intValue() + 1);
            } else {
                sbOut.append(String.format(
                		"LGUID: %-9d  BACKEND_GUID: %-32s  TYPE: %-8s  FOLDER: %-32s",
                				result.cafGUID,
                				result.guid,
                				ActionConversion.newToOldType(result.infotype),
                				result.folder));
				Integer val = counts.get(Integer.valueOf(result.infotype));
				counts.put(Integer.valueOf(result.infotype), val == null ? 1 : val.intValue() + 1);
	            if (ActionConstants.FIELD_TYPE_FOLDER_ID == result.infotype) {
	                mapGuidToName.put(result.guid, result.folder);
	                mapFolderName2LGUID.put(result.folder, result.cafGUID);
	                mapFolderLGUID2Name.put(result.cafGUID, result.folder);					
	            }
            }
    		fileOut.println(sbOut.toString());
            // Moves a banned UNID into setBannedLGUID under this row's LGUID. dumpRecords then
            // tags that LGUID [banned] and gives its device rows the Banned state.
            if (!setBannedUNID.isEmpty() && setBannedUNID.contains(result.guid)) {
            	setBannedLGUID.add(result.cafGUID);
            	setBannedUNID.remove(result.guid);
            }
    	}
    	
        fileOut.println();
        fileOut.println("----- GUIDMAP Counts ("+new Date()+") -----");
		for (Map.Entry<Integer,Integer> e: counts.entrySet()) {
			fileOut.println("  "+ActionConversion.newToOldType(e.getKey().intValue())+": "+e.getValue());
		}
		for (Map.Entry<String,Integer> e: emailCounts.entrySet()) {
			// A mail folder whose GUID matches no folder row prints "null" as its name.
			fileOut.println("  "+ e.getKey() +" ("+mapGuidToName.get(e.getKey())+"): "+e.getValue());
		}
    }
    
    /**
     * Fetches the lists only if processLocally has not already done so, and prints nothing when
     * bannedDocsAll is null or empty. Otherwise it prints a header with the total, a legend, and
     * separate blocks for banned and candidate documents, each row laid out by BANNED_DOC_FORMAT.
     */
    private void dumpBannedDoc(PrintStream fileOut, long accountId) {
    	if (null == bannedDocsAll) {
    		bannedDocsAll = BannedDocManager.getInstance().getAllDocuments(accountId, bannedDocsBanned, bannedDocsCandidate);
    	}
    	if (null != bannedDocsAll && !bannedDocsAll.isEmpty()){
			fileOut.println("########## Banned Documents ("+bannedDocsAll.size()+") ("+new Date()+") ##########");
			fileOut.println("Description: List of documents that have been banned along with a list of documents that are candidates for being banned.");
        	fileOut.println("             BACKEND_GUID is the Domino UNID.  If you look at the document properties in the Notes client on the beanie hat (last) tab, this is the concatenation of the first two rows with the leading 2 characters and middle colon removed from each row.");
        	fileOut.println("             TYPE is the data type.");
        	fileOut.println("             PCOUNT is the Processing Count.  A non-zero value means indicates the document is being processed and would be a candidate for being banned if the server crashes.");
        	fileOut.println("             FCOUNT is the Failure Count.  This is how many times the server has crashed while this document was being processed.  Once the document is banned, this count is replaced with the time it was banned (in number of minutes since 1970).");
        	fileOut.println("             LAST_UPDATED is time the banned state was most recently updated.");
        	if (!bannedDocsBanned.isEmpty()) {
	    		fileOut.println("----- Banned Documents ("+bannedDocsBanned.size()+") -----");
	    		for (BannedDocObject bannedDocMap : bannedDocsBanned) {
	    			fileOut.println(String.format(BANNED_DOC_FORMAT, bannedDocMap.guid, ActionConversion.newToOldType(bannedDocMap.infotype), bannedDocMap.pcount, bannedDocMap.getFailureCountAsString(), bannedDocMap.lastUpdated));
	    		}
        	}
        	if (!bannedDocsCandidate.isEmpty()) {
	    		fileOut.println("----- Candidate Documents ("+bannedDocsCandidate.size()+") -----");
	    		for (BannedDocObject bannedDocMap : bannedDocsCandidate) {
	    			fileOut.println(String.format(BANNED_DOC_FORMAT, bannedDocMap.guid, ActionConversion.newToOldType(bannedDocMap.infotype), bannedDocMap.pcount, bannedDocMap.getFailureCountAsString(), bannedDocMap.lastUpdated));
	    		}
        	}
    	}
    }

    public static String createDocLink(SelectAllForAccount.ResultRow resultRow, String serverName, DominoDBInfo dbinfo) {
        StringBuilder sb = new StringBuilder(100);
        sb.append("Notes://");
        sb.append(serverName);
        sb.append('/');
        sb.append(dbinfo.getPath());
        sb.append('/');
        sb.append(resultRow.folder);
        sb.append('/');
        sb.append(resultRow.guid);
        return sb.toString();
    }
    
    /**
     * Strips the canonical prefix. In "CN=mail1/O=Org" the first slash is at index 8, so
     * characters 3 to 7 give "mail1". A name without a "cn=" prefix (in any case) is returned as
     * is, and so is "CN=/O=Org", whose slash at index 3 fails the i > 3 test. null stays null.
     */
    private String canonicalNameToServer(String server){
    	if (server == null) return null;

    	if (server.toLowerCase(Locale.ENGLISH).startsWith("cn=")){
    		int i = server.indexOf('/');
    		if (i > 3){
    			return server.substring(3,i);
    		}
    	}
    	
    	return server;
    }
	
	/**
	 * Prints each GUD record of the account followed by one line per device, and tags every mapped
	 * device line with a sync state. It counts states per device, type and folder, collects
	 * non-custom folder rows, and tracks the oldest and newest mail date per folder, then prints
	 * those summaries. It reads the folder maps and the banned set filled by dumpGuidmap. If they
	 * are empty, the per-folder counts and time ranges are not printed and no record is treated as
	 * banned.
	 */
	private void dumpRecords(PrintStream fileOut, long accountId, Map<String, Long> mapFolderName2LGUID,
			Map<Long, String> mapFolderLGUID2Name, Set<Long> setBannedLGUID) throws PersistenceException{
		
    	List<SelectDevicesByAccountID.ResultRow> devices =  SelectDevicesByAccountID.getArrayList(accountId);
        
        fileOut.println("----- Devices ("+new Date()+") -----");
        Map<Long, String> mapDeviceId2Name = new HashMap<Long, String>();
        Map<String, Long> mapDeviceName2Id = new HashMap<String, Long>();
        List<String> sortedListDeviceNames = new ArrayList<String>();
        // Every device is listed, but the internal "primesync" and "Intera" names get no column.
        // Only the other devices enter the name/id maps and the sorted list that fixes the column
        // order. A name seen twice keeps the later device id in mapDeviceName2Id and appears twice
        // in the list.
        for (SelectDevicesByAccountID.ResultRow device : devices) {
            fileOut.println("  " + device.deviceId + " time: " + device.timeSyncInGud + ": " + device.deviceName + ": " + device.deviceDescription);
            //exclude special device names used by the system
            if (!"primesync".equalsIgnoreCase(device.deviceName) &&
            		!"Intera".equalsIgnoreCase(device.deviceName)) {
            	sortedListDeviceNames.add(device.deviceName);
                mapDeviceName2Id.put(device.deviceName, Long.valueOf(device.deviceId));
                mapDeviceId2Name.put(Long.valueOf(device.deviceId), device.deviceName);
            }
        }
        if (!sortedListDeviceNames.isEmpty()) {
        	Collections.sort(sortedListDeviceNames);
        }
        
        List<String> listNonCustomFolders = new ArrayList<String>();
        Map<Long, Long> mapFolder2MinTime = new HashMap<Long, Long>();
        Map<Long, Long> mapFolder2MaxTime = new HashMap<Long, Long>();
        
        fileOut.println();
        fileOut.println("----- Records ("+new Date()+") -----");
        
        fileOut.println("The following are the record information that apply across all devices:");
        fileOut.println("LGUID (Local Global Unique IDentifier) - Record ID that is mapped to the UNID"); //TS_GUD_RECORD_ID
        fileOut.println("ModTimeInGud (Modified Time in GUD) - System time in seconds of when the record was updated"); //TS_MODTIMEINGUD
        fileOut.println("ModTimeInDevice (Modified Time in Device) - Time modified on a device (in seconds)"); //TS_MODTIMEINDEVICE
        fileOut.println("ModTimeInBe (Modified Time in BackEnd) - Time modified on the mail server (in milliseconds)"); //TS_MODTIMEINBE
        fileOut.println("FolderGudRecordId (Folder GUD Record IDentifier) - LGUID for the parent folder (0 if no parent or N/A)"); //TS_FOLDER_GUD_RECORD_ID
        fileOut.println("Cache1 (varies depending on record Type):"); //TS_CACHE1
        fileOut.println("   Folder: Role 1=inbox, 2=drafts, 3=sent, 4=outbox, 5=trash, 12=custom");
        fileOut.println("   Email: Priority 1=low, 2=normal, 3=high");
        fileOut.println("   Event: ");
        fileOut.println("      Non-Repeating: start time");
        fileOut.println("      Repeating:");
        fileOut.println("         All instances in the past: start time of the last instance");
        fileOut.println("         All instances in the future: start time of the first instance");
        fileOut.println("         Some instances in the past and future: start time of the first instance before the current time");
        fileOut.println("   Task: Priority 1=high, 2=normal, 3=low");
        fileOut.println("   Note: not used");
        fileOut.println("   Contact: not used");
        fileOut.println("Cache2 (varies depending on record Type):"); //TS_CACHE2
        fileOut.println("   Folder: not used");
        fileOut.println("   Email: 0=unread, 1=read");
        fileOut.println("   Event: ");
        fileOut.println("      Non-Repeating: end time");
        fileOut.println("      Repeating:");
        fileOut.println("         All instances in the past: start time of the last instance");
        fileOut.println("         All instances in the future: start time of the second instance");
        fileOut.println("         Some instances in the past and future: start time of the first instance after the current time");
        fileOut.println("   Task: Status 1=incomplete, 2=complete");
        fileOut.println("   Note: not used");
        fileOut.println("   Contact: 0=individual, 1=group");
        fileOut.println("Cache3 (varies depending on record Type):"); //TS_CACHE3
        fileOut.println("   Folder: not used");
        fileOut.println("   Email: either received date, sent date (sent items) or mod date (drafts) depending on which folder the mail is in");
        fileOut.println("   Event: ");
        fileOut.println("      Non-Repeating: end time (same as Cache2)");
        fileOut.println("      Repeating: start time of the last instance");
        fileOut.println("   Task: Due date time or max value for recurring or no due date provided");
        fileOut.println("   Note: modification time");
        fileOut.println("   Contact: not used");
        fileOut.println("Type - Data type from the Field Mapping"); //TS_TYPE_FIELD_ID
        fileOut.println("Folder - Folder identifier from the Field Mapping"); //TS_FOLDER_FIELD_ID
        fileOut.println("Hashcode - Hash code used for duplicate resolution"); //TS_HASHCODE
        fileOut.println("");
        fileOut.println("The following are the record information that apply per device:");
        fileOut.println("Number:String - Database ID (Number) for the Device : ID or Name (String) for the Device"); //TS_DEVICE_ID : TS_DEVICE_NAME
        fileOut.println("timeSyncInDevice - Time in seconds used to compare with the ModTimeInGud time."); //TS_TIME_SYNC_IN_DEVICE
        fileOut.println("                   If this time is less than the ModTimeInGud time, this record is considered \"Out of Date\" (OOD) and needs to be synced to the device.");
        fileOut.println("                   If this time matches the ModTimeInGud time and DeviceRecordId is null, this record was not actually synced to the device because it was filtered out.");
        fileOut.println("timeSent - Time in seconds of when the record was last modified when the record was last synced to the device."); //TS_TIME_SENT
        fileOut.println("           If this time is non-zero and DeviceRecordId is null, this record was not actually synced to the device because it was filtered out.");
        fileOut.println("DeviceRecordId - The device's LGUID"); //TS_DEVICE_RECORD_ID
        fileOut.println("tsTaggedForSlowSync - Pending Change "+"0=NONE, 2=EMAIL_CHANGE, 3=EMAIL_SOFT_DEL, 4=FOLDER_CHANGE, 5=CONTACTS_CHANGE, 6=CALENDAR_CHANGE, 7=CONTACTS_SOFT_DEL, 8=CALENDAR_SOFT_DEL,"); //TS_TAGGED_FOR_SLOW_SYNC
        fileOut.println("                                     9=EMAIL_ADD, 10=FOLDER_ADD, 11=CONTACTS_ADD, 12=CALENDAR_ADD, 13=NOTE_ADD, 14=TASK_ADD, 15=NOTE_CHANGE, 16=TASK_CHANGE, 17=NOTE_SOFT_DEL, 18=TASK_SOFT_DEL");
        fileOut.println("mChangeData (varies depending on record Type):"); //TS_CHANGE_DATA
        fileOut.println("   Folder: 0=not subscribed/not syncing, 3=subscribed/syncing");
        fileOut.println("   Email: 0=inside the filter range, 1=outside the filter range");
        fileOut.println("   Event: not used");
        fileOut.println("   Task: not used");
        fileOut.println("   Note: not used");
        fileOut.println("   Contact: not used");
        fileOut.println("mChangeMove (varies depending on record Type):"); //TS_CHANGE_MOVE
        fileOut.println("   Folder: not used");
        fileOut.println("   Email: 0=not just a move change, 1=just a move change");
        fileOut.println("   Event: not used");
        fileOut.println("   Task: not used");
        fileOut.println("   Note: not used");
        fileOut.println("   Contact: not used");
        fileOut.println("mChangeRead (varies depending on record Type):"); //TS_CHANGE_READ
        fileOut.println("   Folder: not used");
        fileOut.println("   Email: 0=not just a read change, 1=just a read change");
        fileOut.println("   Event: not used");
        fileOut.println("   Task: not used");
        fileOut.println("   Note: not used");
        fileOut.println("   Contact: not used");
        fileOut.println("mFolder - Always the same as FolderGudRecordId?"); //TS_FOLDER_FIELD_ID
        fileOut.println("mType - Data type from the Field Mapping"); //TS_TYPE_FIELD_ID
        fileOut.println("[Sync State] (calculated based on the appropriate set of record values):");
    	fileOut.println("   "+STATE_OUT_OF_DATE+": Out of Date and should sync to the device on the next sync.");
    	fileOut.println("   "+STATE_PENDING_DEVICE_ACKNOWLEDGEMENT+": Pending Device Acknowledgement that the device successfully received the item on the previous sync.");
    	fileOut.println("   "+STATE_UP_TO_DATE+": Up To Date and is already successfully synced to the device.");
    	fileOut.println("   "+STATE_BANNED+": Banned and will not sync.");
    	fileOut.println("   "+STATE_FILTERED+": Filtered out and should not sync to the device.  Not all items that are filtered out have a Traveler database record, so there may be more items filtered out than this count of database records indicates.  If \"GUIDMAP Counts\" has more total records than a device shows here, those seemingly missing items have been filtered out without a database record.");
        fileOut.println();

        // The local-zone line describes dateFormatter, which formats in the JVM default zone. The
        // offset is in minutes; for example, a zone 5 hours behind UTC prints -300.
        TimeZone localTz = Calendar.getInstance().getTimeZone();
        Date now = new Date();
        fileOut.println("All dates shown here are in 24 hour time using the local time zone of "+localTz.getDisplayName(localTz.inDaylightTime(now), TimeZone.LONG)+" which is offset from UTC by "+(localTz.getOffset(now.getTime()) / 60000)+" minutes.");
        
        // Stays -1 when OreDB has no Devicemetainfo field id. Each record's type is compared with
        // this value below to skip meta-info records that have no device row.
        FieldID deviceMetaInfoTypeFieldID = OreDB.getFieldID("Devicemetainfo");
        long deviceMetaInfoType = -1;
        if (null != deviceMetaInfoTypeFieldID) {
        	deviceMetaInfoType = deviceMetaInfoTypeFieldID.getValue();
        }

        TimeZone userTimeZone = null;
        DeviceFilters deviceFilters = null;
        // Device filters are built only when preferences exist; without them, the filter step
        // below is skipped and every qualifying unmapped record is reported. The user's time zone
        // comes from the "!TimezoneID" preference, falling back to SessionInfo's default.
        NTSPreferences	preferences = UserCacheManager.getInstance().getPreferences(userId, true);
        if (preferences != null) {
        	deviceFilters = new DeviceFilters(userId	, new TSSAccountID(accountId), preferences.getAllDeviceFilters());
        	
        	Map<String, Object> userPreferences = preferences.getUserPreference();
        	if (userPreferences != null) {
        		userTimeZone = (TimeZone)userPreferences.get("!TimezoneID");
        	}
        }
        if (userTimeZone == null) {
        	userTimeZone = SessionInfo.getDefaultTimeZone();
        	if (XLog.isLoggable(XLog.FINE)) {
    			XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DumpUser", "dumpRecords", 2332, 0, "Could not determine the user's preferred time zone, so using the SessionInfo default time zone: "+userTimeZone);
    		}
        }
        
        fileOut.println("User time zone is "+userTimeZone.getDisplayName(userTimeZone.inDaylightTime(now), TimeZone.LONG)+" which is offset from UTC by "+(userTimeZone.getOffset(now.getTime()) / 60000)+" minutes.");
        fileOut.println("User device filter time offset is "+DeviceFilters.getDeviceFilterTimeOffsetForUser(userId)+" seconds.");
        fileOut.println();

        // Calendar in the user's time zone and the command locale, handed to filter evaluation so
        // that date filters are judged in the user's time.
        Calendar cal = Calendar.getInstance(userTimeZone, getLocale());

		// Counts are keyed by device id, then data type, then folder key, then state label. For
		// example, two out-of-date mails in one folder on device 7 end up as 7 -> mail type ->
		// <folder LGUID> -> OOD = 2.
		Map<Long, Map<Integer, Map<Long, Map<String, Long>>>> mapStateCountsPerDevicePerTypePerFolderPerState = new HashMap<Long, Map<Integer, Map<Long, Map<String, Long>>>>();
		
		// All GUD records are read first, and then one device-row query runs per record inside the
		// transaction below.
		List<SelectFullGudRecords.ResultRow> gs =  SelectFullGudRecords.getArrayList(accountId);
		StringBuilder sb = new StringBuilder(256);
        try {
        	int recordCount = 0;
        	// The per-record queries run in a transaction that is committed and restarted after
        	// every 100 records (after records 100, 200, ...) and committed once more at the end.
        	// The finally always calls rollbackTransaction. A PersistenceException is only logged
        	// at INFO, so the listing stops at that record while the summaries below still print
        	// from what was gathered.
        	TransactionManager.startTransaction();
        	for (SelectFullGudRecords.ResultRow r : gs){
        		recordCount++;
				sb.delete(0, sb.length());
				
        		sb.append("LGUID: ").append(r.tsGudRecordId);
				// Times are in seconds except ModTimeInBe, which is in milliseconds; Cache3 is
				// treated as milliseconds only for task records. Cache1 and Cache2 go through the
				// same formatter, so small values such as folder roles print as plain numbers
				// while large ones also get a date.
				formatRecordDateValue(sb, " ModTimeInGud: ", r.tsModTimeInGud, false);
                formatRecordDateValue(sb, " ModTimeInDevice: ", r.tsModTimeInDevice, false);
                formatRecordDateValue(sb, " ModTimeInBe: ", r.tsModTimeInBe, true);
				sb.append(" FolderGudRecordId: ").append(r.tsFolderGudRecordId);
				formatRecordDateValue(sb, " Cache1: ", r.tsCache1, false);
				formatRecordDateValue(sb, " Cache2: ", r.tsCache2, false);
				formatRecordDateValue(sb, " Cache3: ", r.tsCache3, ActionConstants.FIELD_TYPE_TASK_ID == OreDB.fieldIdToScaType(new FieldID(r.tsTypeFieldId)));
				formatRecordType(sb, r.tsTypeFieldId);
				sb.append(" Folder: ").append(r.tsFolderFieldId).append(" Hashcode: ").append(r.tsHashcode);
				boolean isDeleted = false;
				boolean isBanned = false;
				// A logically deleted record is tagged [deleted] even if it is banned; only
				// records that are not deleted can be tagged [banned].
				if (CoreDB.isLogicalDel(r.tsLogicalDel)) {
					sb.append(" [deleted]");
					isDeleted = true;
				} else if (!setBannedLGUID.isEmpty() && setBannedLGUID.contains(r.tsGudRecordId)) {
					sb.append(" [banned]");
					isBanned = true;
				}
     
				fileOut.println(sb);
				// Folder records with a role of 1 to 5 in Cache1 are copied into the Non-Custom
				// Folder Records list; the line is taken from sb before sb is cleared.
				if (ActionConstants.FIELD_TYPE_FOLDER_ID == OreDB.fieldIdToScaType(new FieldID(r.tsTypeFieldId))) {
				    if (2L == r.tsCache1 || 1L == r.tsCache1 || 4L == r.tsCache1 || 3L == r.tsCache1 || 5L == r.tsCache1) {
				        listNonCustomFolders.add(sb.toString());
				    }
				}

                // Mail dates for the per-folder time range skip deleted and banned records and
                // those with a zero Cache3. Folders are keyed by FolderGudRecordId, the parent
                // folder's LGUID.
                if (!isDeleted && !isBanned && 0L < r.tsCache3) {
                	if (ActionConstants.FIELD_TYPE_EMAIL_ID == OreDB.fieldIdToScaType(new FieldID(r.tsTypeFieldId))) {
                		Long lMin = mapFolder2MinTime.get(r.tsFolderGudRecordId);
                		if (null == lMin || r.tsCache3 < lMin) {
                			mapFolder2MinTime.put(r.tsFolderGudRecordId, r.tsCache3);
                		}
                		Long lMax = mapFolder2MaxTime.get(r.tsFolderGudRecordId);
                		if (null == lMax || r.tsCache3 > lMax) {
                			mapFolder2MaxTime.put(r.tsFolderGudRecordId, r.tsCache3);
                		}
                	}
                }

				sb.delete(0, sb.length());
 	            
	            // Skip devices if there are none
	            if (!devices.isEmpty()) {
	                // One row for each device that maps this record; the type is also converted to
	                // its SCA id for the filter and state decisions.
	                List<SelectFullDeviceRecords.ResultRow> rrList = SelectFullDeviceRecords.getArrayList(accountId, r.tsGudRecordId);
					FieldID fieldId = new FieldID(r.tsTypeFieldId);
	                int infoTypeSCAID = ValuePair.gudFieldIDToSCAIDforType(fieldId);

	                // Lines the rows up with the sorted device names: slot i holds the row for the
	                // i-th name, or null. A row whose device is not one of the named columns, such
	                // as primesync, is ignored here.
	                SelectFullDeviceRecords.ResultRow[] rrArray = new SelectFullDeviceRecords.ResultRow[sortedListDeviceNames.size()];
	                for (int i = 0; i < rrArray.length; i++) {
	                	long deviceId = mapDeviceName2Id.get(sortedListDeviceNames.get(i)).longValue();
	                	for (SelectFullDeviceRecords.ResultRow rr : rrList) {
	                        if (deviceId == rr.deviceID) {
	                        	rrArray[i] = rr;
	                        	break;
	                        }	                		
	                	}
	                }
	                for (int i = 0; i < rrArray.length; i++) {
	                    // For a device with no row, the record is reported missing only if it is
	                    // expected there. Deleted and meta-info records are skipped. So are
	                    // records with no row on any named device (isOrphaned) and records that
	                    // some device maps as SyncML or SyncMLdevInf; the scan stops at the first
	                    // such row.
	                    if (null == rrArray[i]) {
	                        // Skip logically deleted records and device meta-info records.
	                        if (CoreDB.isLogicalDel(r.tsLogicalDel) || deviceMetaInfoType == r.tsTypeFieldId) {
	                            continue;
	                        }
	                        // Skip records with no mapping on any device and the special internal items (devInf and anchors).
	                        boolean isSpecialLguid = false;
	                        boolean isOrphaned = true;
	                        for (int k = 0; k < rrArray.length && !isSpecialLguid; k++) {
	                            if (null != rrArray[k]) {
	                            	isOrphaned = false;
	                                isSpecialLguid = 
	                                        "SyncML".equalsIgnoreCase(rrArray[k].mDeviceRecordId)  ||
	                                        "SyncMLdevInf".equalsIgnoreCase(rrArray[k].mDeviceRecordId);
	                            }
	                        }
	                        if (isOrphaned || isSpecialLguid) {
	                            continue;
	                        }
	                        // Skip records that the device's filters exclude.
	                        if (deviceFilters != null) {
	            	        	FilterNode filterNode = deviceFilters.getFilterNode(sortedListDeviceNames.get(i), OreDB.fieldIDToFieldName(fieldId), // map the Field ID to the right one for filters
	            	        			false);                		
	                        	SessionInfo sessionInfo = new SessionInfo(new TSSAccountID(accountId));
	                        	sessionInfo.setLoginName(userId);
	                        	sessionInfo.setCalendar(cal);
	                        	
	            				EvaluateVal	val = FilterCacheEngine.evaluateStrategicGenericFilter(sessionInfo, 
	            						sortedListDeviceNames.get(i), infoTypeSCAID, filterNode, r, cal);
	            				if (val != null && !val.isResp()) {
	            					continue;
	            				}
	                        }
	                        // Otherwise a line names the device and states that its DB record is
	                        // missing for this LGUID.
	                        sb.append("  ").append(mapDeviceName2Id.get(sortedListDeviceNames.get(i))).append(": ").append(sortedListDeviceNames.get(i));
	                        sb.append(" DB record was not found for this device.  LGUID: ").append(r.tsGudRecordId);
	                        formatRecordType(sb, r.tsTypeFieldId);
	                    } else {
						    // A mapped device prints its row's times, device record id, slow-sync
						    // tag, change flags, folder and type.
						    sb.append("  ").append(rrArray[i].deviceID).append(": ").append(sortedListDeviceNames.get(i));
						    formatRecordDateValue(sb, " timeSyncInDevice: ", rrArray[i].mTimeSyncInDevice, false);
	                        formatRecordDateValue(sb, " timeSent: ", rrArray[i].mTimeSent, false);
	                        sb.append(" DeviceRecordId: ").append(rrArray[i].mDeviceRecordId);
	                        sb.append(" tsTaggedForSlowSync: ").append(rrArray[i].mTsTaggedForSlowSync); 
						    sb.append(" mChangeData: ").append(rrArray[i].mChangeData);
						    sb.append(" mChangeMove: ").append(rrArray[i].mChangeMove);
	                        sb.append(" mChangeRead: ").append(rrArray[i].mChangeRead);
	                        sb.append(" mFolder:").append(rrArray[i].mFolderGudRecordId);
	                        sb.append(" mType:").append(rrArray[i].mTypeFieldId);
	
                            // The special SyncML anchor and devInf records get no sync state.
                            if (!"SyncML".equalsIgnoreCase(rrArray[i].mDeviceRecordId)  &&
                            	!"SyncMLdevInf".equalsIgnoreCase(rrArray[i].mDeviceRecordId)) {
	                        	String state;
			                    // The state is chosen by the first match. Banned if the LGUID is
			                    // in setBannedLGUID. If ModTimeInGud equals timeSyncInDevice:
			                    // Filtered for an email with mChangeData 1 or for any row without
			                    // a DeviceRecordId, otherwise U2D when the slow-sync tag is 0,
			                    // otherwise PDevAck. If the times differ: Filtered only for an
			                    // email with mChangeData 1 and no DeviceRecordId, otherwise OOD.
			                    // For example, both times 1000 with DeviceRecordId "5" and tag 9
			                    // give PDevAck, while a timeSyncInDevice of 900 gives OOD.
			                    if (!setBannedLGUID.isEmpty() && setBannedLGUID.contains(r.tsGudRecordId)) {
			                    	state = STATE_BANNED;
			                    } else if (r.tsModTimeInGud == rrArray[i].mTimeSyncInDevice) {
	                            	if ((ActionConstants.FIELD_TYPE_EMAIL_ID == infoTypeSCAID && 1 == rrArray[i].mChangeData) ||
	                            			null == rrArray[i].mDeviceRecordId) {
	                            		state = STATE_FILTERED;
	                            	} else if (0 == rrArray[i].mTsTaggedForSlowSync) {
			                    		state = STATE_UP_TO_DATE;
			                    	} else {
			                    		state = STATE_PENDING_DEVICE_ACKNOWLEDGEMENT;                    		
			                    	}
		                    	} else {
		                    		if (ActionConstants.FIELD_TYPE_EMAIL_ID == infoTypeSCAID && 1 == rrArray[i].mChangeData && null == rrArray[i].mDeviceRecordId) {
		                    			state = STATE_FILTERED;
		                    		} else {
			                        	state = STATE_OUT_OF_DATE;
		                    		}
			                    }
	                            sb.append(" [");
			                    sb.append(state);
			                    sb.append(']');

	                            // Creates each missing level of the count map on first use, then
	                            // adds one to the count for this state.
	                            Map<Integer, Map<Long, Map<String, Long>>> mapStateCountsPerTypePerFolderPerState = mapStateCountsPerDevicePerTypePerFolderPerState.get(Long.valueOf(rrArray[i].deviceID));
	                            if (null == mapStateCountsPerTypePerFolderPerState) {
	                            	mapStateCountsPerTypePerFolderPerState = new HashMap<Integer, Map<Long, Map<String, Long>>>();
	                            	mapStateCountsPerDevicePerTypePerFolderPerState.put(Long.valueOf(rrArray[i].deviceID), mapStateCountsPerTypePerFolderPerState);
	                            }
								
	                            Map<Long, Map<String, Long>> mapStateCountsPerFolderPerState = mapStateCountsPerTypePerFolderPerState.get(Integer.valueOf(infoTypeSCAID));
	                            if (null == mapStateCountsPerFolderPerState) {
	                            	mapStateCountsPerFolderPerState = new HashMap<Long, Map<String, Long>>();
	                            	mapStateCountsPerTypePerFolderPerState.put(Integer.valueOf(infoTypeSCAID), mapStateCountsPerFolderPerState);
	                            }

	                            // Folder records are counted under folder 0
	                            Long folderKey = (ActionConstants.FIELD_TYPE_FOLDER_ID == infoTypeSCAID) ? Long.valueOf(0) : Long.valueOf(rrArray[i].mFolderGudRecordId);
	                            // Types other than folders use the row's mFolderGudRecordId as the
	                            // key. dumpRecordCounts_Folders later finds mail buckets through
	                            // the LGUIDs in mapFolderName2LGUID, while
	                            // dumpRecordCounts_NoFolders reads only key 0.
	                            Map<String, Long> mapStateCountsPerState = mapStateCountsPerFolderPerState.get(folderKey);
	                            if (null == mapStateCountsPerState) {
	                            	mapStateCountsPerState = new HashMap<String, Long>();
	                            	mapStateCountsPerFolderPerState.put(folderKey, mapStateCountsPerState);
	                            }
								
	                            Long stateCount = mapStateCountsPerState.get(state);
	                            if (null == stateCount) {
	                            	mapStateCountsPerState.put(state, Long.valueOf(1));
	                            } else {
	                            	mapStateCountsPerState.put(state, Long.valueOf(stateCount.longValue() + 1));
	                            }
                            }
	                    }
	                    fileOut.println(sb);
						
	                    sb.delete(0, sb.length());
	                }                    
	                
	            }
	            sb.append("------------------------------------------------------------------------------------------");
	            fileOut.println(sb);
	            sb.setLength(0);
	            
	            if (0 == (recordCount % 100)) {
	            	TransactionManager.commitTransaction();
	            	TransactionManager.startTransaction();
	            }
        	}
        	TransactionManager.commitTransaction();
        } catch (PersistenceException e) {
        	if (XLog.isLoggable(XLog.INFO)) {
        		XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "DumpUser", "dumpRecords", 2616, 0, e);
        	}
        } finally {
        	TransactionManager.rollbackTransaction();
        }
        
        fileOut.println();
        fileOut.println("----- Non-Custom Folder Records ("+new Date()+") -----");
        fileOut.println("The non-custom folders should always have one and only one record unless Trash is disabled at which point Trash may not have a record.");
        fileOut.println("If there are multiple folders with the same role (Cache1) that are not marked for deletion (do not have \"[deleted]\" at the end),");
        fileOut.println("there is a problem with the folder records for the user and a reset * for the user is most likely needed.");
        fileOut.println();
        fileOut.println("The following are the record information that apply across all devices:");
        fileOut.println("LGUID (Local Global Unique IDentifier) - Record ID that is mapped to the UNID"); //TS_GUD_RECORD_ID
        fileOut.println("ModTimeInGud (Modified Time in GUD) - System time in seconds of when the record was updated"); //TS_MODTIMEINGUD
        fileOut.println("ModTimeInDevice (Modified Time in Device) - Time modified on a device (in seconds)"); //TS_MODTIMEINDEVICE
        fileOut.println("ModTimeInBe (Modified Time in BackEnd) - Time modified on the mail server (in milliseconds)"); //TS_MODTIMEINBE
        fileOut.println("FolderGudRecordId (Folder GUD Record IDentifier) - LGUID for the parent folder (0 if no parent or N/A)"); //TS_FOLDER_GUD_RECORD_ID
        fileOut.println("Cache1 (varies depending on record Type):"); //TS_CACHE1
        fileOut.println("   Folder: Role 1=inbox, 2=drafts, 3=sent, 4=outbox, 5=trash, 12=custom");
        fileOut.println("Cache2 (varies depending on record Type):"); //TS_CACHE2
        fileOut.println("   Folder: not used");
        fileOut.println("Cache3 (varies depending on record Type):"); //TS_CACHE3
        fileOut.println("   Folder: not used");
        fileOut.println("Type - Data type from the Field Mapping"); //TS_TYPE_FIELD_ID
        fileOut.println("Folder - Folder identifier from the Field Mapping"); //TS_FOLDER_FIELD_ID
        fileOut.println("Hashcode - Hash code used for duplicate resolution"); //TS_HASHCODE
        fileOut.println();
        // Non-custom folder lines are printed as collected, in GUD record order.
        for (String s : listNonCustomFolders){
            fileOut.println(s);
        }
        
        fileOut.println();
        fileOut.println("----- Record Counts Per Device Per Data Type Per Folder Per Sync State ("+new Date()+") -----");
        fileOut.println("A count of the records in each sync state in each folder (only mail uses folders) per data type for each device.");
        fileOut.println("Folders with no records are omitted.");
        fileOut.println();
    	fileOut.println("Sync States:");
    	fileOut.println("   "+STATE_OUT_OF_DATE+": Out of Date and should sync to the device on the next sync.");
    	fileOut.println("   "+STATE_PENDING_DEVICE_ACKNOWLEDGEMENT+": Pending Device Acknowledgement that the device successfully received the item on the previous sync.");
    	fileOut.println("   "+STATE_UP_TO_DATE+": Up To Date and is already successfully synced to the device.");
    	fileOut.println("   "+STATE_BANNED+": Banned and will not sync.");
    	fileOut.println("   "+STATE_FILTERED+": Filtered out and should not sync to the device.  Not all items that are filtered out have a Traveler database record, so there may be more items filtered out than this count of database records indicates.  If \"GUIDMAP Counts\" has more total records than a device shows here, those seemingly missing items have been filtered out without a database record.");
        // Devices are reported in HashMap key order, and only those with at least one counted
        // state appear. For each device, folders, events, contacts, tasks and notes each print one
        // total, then mail prints per folder, sorted by name.
        for (Long devDbId : mapStateCountsPerDevicePerTypePerFolderPerState.keySet()) {
        	fileOut.println();
        	fileOut.println("--- Device "+devDbId+" ("+mapDeviceId2Name.get(devDbId)+") ---");
        	
        	Map<Integer, Map<Long, Map<String, Long>>> mapStateCountsPerTypePerFolderPerState = mapStateCountsPerDevicePerTypePerFolderPerState.get(devDbId);

            dumpRecordCounts_NoFolders(fileOut, mapStateCountsPerTypePerFolderPerState, ActionConstants.FIELD_TYPE_FOLDER_ID);
            dumpRecordCounts_NoFolders(fileOut, mapStateCountsPerTypePerFolderPerState, ActionConstants.FIELD_TYPE_EVENT_ID);
            dumpRecordCounts_NoFolders(fileOut, mapStateCountsPerTypePerFolderPerState, ActionConstants.FIELD_TYPE_CONTACT_ID);
            dumpRecordCounts_NoFolders(fileOut, mapStateCountsPerTypePerFolderPerState, ActionConstants.FIELD_TYPE_TASK_ID);
            dumpRecordCounts_NoFolders(fileOut, mapStateCountsPerTypePerFolderPerState, ActionConstants.FIELD_TYPE_NOTE_ID);

            dumpRecordCounts_Folders(fileOut, mapStateCountsPerTypePerFolderPerState, ActionConstants.FIELD_TYPE_EMAIL_ID, mapFolderName2LGUID);
        }
        
        fileOut.println();
        fileOut.println("----- Mail Record Time Range Per Folder ("+new Date()+") -----");
        fileOut.println("The oldest and newest dates of mails per folder. The date (Cache3 in the Records subsection above) is the received date, sent date (sent items) or mod date (drafts) depending on which folder the mail is in.");
        fileOut.println("If the newest date is too far in the past, that is indicative of an issue preventing prime sync from running.");
        fileOut.println("If the oldest date is M days and the largest filter is N days resulting in a gap from M back to N, that is indicative of APAR LO93596 (as long as you know there should be mails in that gap).");
        fileOut.println("   The APAR is only applicable to users with multiple devices and different mail filter values.");
        fileOut.println("   The largest mail filter (ignoring any possible accumulation limits) is calculated in the Database Usage section above.  For this APAR, the accumulation limits are applicable, so you will have to take those limits (found in the User section above) into account.");
        fileOut.println("   All folders use the same filters so Inbox should be the folder checked, but the information is given per folder in case that information is useful for other analysis.");
        fileOut.println("   If there is such a gap, the device(s) with filters larger than M will need to be reset.  The device(s) should be reset individually; do not reset all the user's devices.");
        fileOut.println();
        dumpFolderTimeRange(fileOut, mapFolder2MinTime, mapFolder2MaxTime, mapFolderName2LGUID, mapFolderLGUID2Name);
    }

    /**
     * Prints one line for the type from its key-0 bucket, which holds folder records and the
     * records whose folder id is 0.
     */
    private void dumpRecordCounts_NoFolders(PrintStream fileOut, Map<Integer, Map<Long, Map<String, Long>>> mapStateCountsPerTypePerFolderPerState, int typeId) {
    	if (null != mapStateCountsPerTypePerFolderPerState && !mapStateCountsPerTypePerFolderPerState.isEmpty()){
            dumpRecordCountsLine(fileOut, typeId, mapStateCountsPerTypePerFolderPerState.get(Integer.valueOf(typeId)), 0L, null);
    	}
    }
    
    private void dumpRecordCounts_Folders(PrintStream fileOut, Map<Integer, Map<Long, Map<String, Long>>> mapStateCountsPerTypePerFolderPerState, int typeId,
    		Map<String, Long> mapFolderName2LGUID) {
    	// Needs the folder names from dumpGuidmap. Folders are printed sorted by name; a failed
    	// sort is only logged, and the unsorted order is kept. Each folder's LGUID selects its
    	// bucket, and folders with no counted records print nothing.
    	if (null != mapFolderName2LGUID && !mapFolderName2LGUID.isEmpty()) {
        	if (null != mapStateCountsPerTypePerFolderPerState && !mapStateCountsPerTypePerFolderPerState.isEmpty()){
    			List<String> listFolderNames = new ArrayList<String>();
    			listFolderNames.addAll(mapFolderName2LGUID.keySet());
    			try {
    				Collections.sort(listFolderNames);
    			} catch (Exception e) {
            		if (XLog.isLoggable(XLog.FINE)) {
            			XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DumpUser", "dumpRecordCounts_Folders", 2754, 0, "Exception sorting the folder names, so the output will be unsorted", e);
            		}
    			}
    			
    			Map<Long, Map<String, Long>> mapStateCountsPerFolderPerState = mapStateCountsPerTypePerFolderPerState.get(Integer.valueOf(typeId)); 
    			for (String folderName : listFolderNames) {
                	dumpRecordCountsLine(fileOut, typeId, mapStateCountsPerFolderPerState, mapFolderName2LGUID.get(folderName), folderName);
    			}
        	}
    	}
    }
    
    /**
     * Formats one summary line. The total counts OOD, PDevAck, U2D and Filtered but not Banned,
     * and a bucket whose total is 0 prints nothing even if it holds banned records. For example,
     * OOD=2 and U2D=5 in folder Inbox with LGUID 123 give "Inbox (123): 7 (OOD=2 U2D=5)". When
     * folderId is null or 0, the label is the type name instead.
     */
    private void dumpRecordCountsLine(PrintStream fileOut, int typeId, Map<Long, Map<String, Long>> mapStateCountsPerFolderPerState, Long folderId, String folderName) {
    	if (null != mapStateCountsPerFolderPerState && !mapStateCountsPerFolderPerState.isEmpty()) {
    		Map<String, Long> mapStateCountsPerState = mapStateCountsPerFolderPerState.get(folderId);
    		if (null != mapStateCountsPerState && !mapStateCountsPerState.isEmpty()) {
    			Long longBanned = mapStateCountsPerState.get(STATE_BANNED);
		    	long countBanned = (null == longBanned) ? 0L : longBanned.longValue();
    			Long longFiltered = mapStateCountsPerState.get(STATE_FILTERED);
		    	long countFiltered = (null == longFiltered) ? 0L : longFiltered.longValue();
    			Long longOOD = mapStateCountsPerState.get(STATE_OUT_OF_DATE);
		    	long countOOD = (null == longOOD) ? 0L : longOOD.longValue();
    			Long longPendingDevAck = mapStateCountsPerState.get(STATE_PENDING_DEVICE_ACKNOWLEDGEMENT);
		    	long countPendingDevAck = (null == longPendingDevAck) ? 0L : longPendingDevAck.longValue();
    			Long longU2D = mapStateCountsPerState.get(STATE_UP_TO_DATE);
		    	long countU2D = (null == longU2D) ? 0L : longU2D.longValue();
		    	
		    	long countTotal = countFiltered + countOOD + countPendingDevAck + countU2D;
		    	if (1L > countTotal) {
		    		return;
		    	}

    			StringBuilder sbStateCounts = new StringBuilder(128);
    			if (null == folderId || 0L == folderId.longValue()) {
        			sbStateCounts.append(OreDB.fieldIDToFieldName(OreDB.scaTypeToFieldId(typeId)));
    			} else {
        			sbStateCounts.append(folderName);
        			sbStateCounts.append(" (");
        			sbStateCounts.append(folderId);
        			sbStateCounts.append(')');
    			}
    			sbStateCounts.append(": ");
    			sbStateCounts.append(countTotal);
    			sbStateCounts.append(" (");
    			if (0L != countOOD) {
    				sbStateCounts.append(STATE_OUT_OF_DATE);
    				sbStateCounts.append('=');
    				sbStateCounts.append(countOOD);
    				sbStateCounts.append(' ');
    			}
    			if (0L != countPendingDevAck) {
    				sbStateCounts.append(STATE_PENDING_DEVICE_ACKNOWLEDGEMENT);
    				sbStateCounts.append('=');
    				sbStateCounts.append(countPendingDevAck);
    				sbStateCounts.append(' ');
    			}
    			if (0L != countU2D) {
    				sbStateCounts.append(STATE_UP_TO_DATE);
    				sbStateCounts.append('=');
    				sbStateCounts.append(countU2D);
    				sbStateCounts.append(' ');
    			}
    			if (0L != countFiltered) {
    				sbStateCounts.append(STATE_FILTERED);
    				sbStateCounts.append('=');
    				sbStateCounts.append(countFiltered);
    				sbStateCounts.append(' ');
    			}
    			if (0L != countBanned) {
    				sbStateCounts.append(STATE_BANNED);
    				sbStateCounts.append('=');
    				sbStateCounts.append(countBanned);
    				sbStateCounts.append(' ');
    			}

    			// Drops the space after the last non-zero count. The total is at least 1, so at
    			// least one count was appended and the removed character is always that space. A
    			// Banned count is appended only when some other state is also present.
    			sbStateCounts.setLength(sbStateCounts.length() - 1);
    			sbStateCounts.append(')');
            	fileOut.println(sbStateCounts.toString());
    		}
    	}
    }

    private void dumpFolderTimeRange(PrintStream fileOut, Map<Long, Long> mapFolder2MinTime, Map<Long, Long> mapFolder2MaxTime,
    		Map<String, Long> mapFolderName2LGUID, Map<Long, String> mapFolderLGUID2Name) {
    	// Prints nothing unless both time maps and both folder maps are non-empty. Folders come
    	// from the name map, sorted where possible, and each line reads like "Inbox (123): Oldest:
    	// <value> (<date>), Newest: <value> (<date>)", or ends in "No records" when the folder has
    	// no dated mail. The values are treated as seconds.
    	if (null != mapFolder2MinTime && !mapFolder2MinTime.isEmpty() &&
    		null != mapFolder2MaxTime && !mapFolder2MaxTime.isEmpty() &&
    		null != mapFolderName2LGUID && !mapFolderName2LGUID.isEmpty() &&
    		null != mapFolderLGUID2Name && !mapFolderLGUID2Name.isEmpty()) {
    		List<String> listFolderNames = new ArrayList<String>();
    		listFolderNames.addAll(mapFolderName2LGUID.keySet());

    		try {
        		Collections.sort(listFolderNames);
        	} catch (Exception e) {
        		if (XLog.isLoggable(XLog.FINE)) {
        			XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DumpUser", "dumpFolderTimeRange", 2897, 0, "Exception sorting the folder names, so the output will be unsorted", e);
        		}
    		}
        	
        	for (String folderName : listFolderNames) {
				Long folderLGUID = mapFolderName2LGUID.get(folderName);
    			if (null == folderLGUID) {
    				continue;
    			}
    			
				StringBuilder sb = new StringBuilder(256);
    			sb.append(folderName);
    			sb.append(" (");
    			sb.append(folderLGUID);
    			sb.append("):");

    			Long lMin = mapFolder2MinTime.get(folderLGUID);
    			if (null != lMin) {
    				formatRecordDateValue(sb, " Oldest: ", lMin, false);
    				sb.append(", ");
    			}
    			Long lMax = mapFolder2MaxTime.get(folderLGUID);
    			if (null != lMax) {
    				formatRecordDateValue(sb, " Newest: ", lMax, false);
    			}
    			if (null == lMin && null == lMax) {
    				sb.append(" No records");
    			}
    			fileOut.println(sb.toString());
        	}
        }
    }

    /**
     * Appends " Type: <id> (<field name>)", with the name taken from OreDB's mapping for that id.
     */
    private void formatRecordType(StringBuilder sb, long recordFieldId) {
        FieldID fieldId = new FieldID(recordFieldId);
        sb.append(" Type: ").append(recordFieldId).append(" (").append(OreDB.fieldIDToFieldName(fieldId)).append(')');
    }
    
    /**
     * Appends the label and the raw value. The formatted date follows in parentheses when the
     * value in milliseconds (or seconds times 1000) exceeds 31536000000. For example, the seconds
     * value 1600000000 becomes 1600000000000 ms and gets a date, while a role value of 2 becomes
     * 2000 ms and stays a plain number. Returns the same builder for chaining.
     */
    private StringBuilder formatRecordDateValue(StringBuilder sb, String eyeCatcher, long timeVal, boolean timeValUnitsAreMilliSeconds) {
        long normalizedTimeVal = timeValUnitsAreMilliSeconds ? timeVal : timeVal * 1000;

    	sb.append(eyeCatcher);
        sb.append(timeVal);
        
        // Format only values later than one year after 1970 as dates/times; smaller values are not treated as dates.
        if (normalizedTimeVal > 31536000000L) {
        	sb.append(" (").append(dateFormatter.format(new Date(normalizedTimeVal))).append(')');
        }
        return sb;
    }    

    /**
     * For each Devicemetainfo GUD record, the method prints a separator and the devices that map
     * the record (device id, GUD record id, device record id), or a note that none does. It then
     * prints the anchor and resume data decoded from the record's value, taken from shortValue
     * when present and otherwise from OreDB.getBinaryRecord. An IOException is printed into the
     * dump, and the loop moves on to the next record.
     */
    private void dumpMetaInfo(PrintStream fileOut, long accountId) throws PersistenceException{
    	FieldID metaInf = CoreDB.getFieldID("Devicemetainfo") ;
    	SelectGudByAccountAndType q = new SelectGudByAccountAndType(accountId, metaInf.getValue());
        q.execute();
        for (SelectGudByAccountAndType.ResultRow r2 = q.nextRow(); r2!= null;r2 = q.nextRow()){
            try {
                fileOut.println("--------------------------------------------");
				List<SelectDevicesWithGudRecord.ResultRow> rrs = SelectDevicesWithGudRecord.getArrayList(accountId, r2.tsGudRecordID);
				if(rrs != null && !rrs.isEmpty()){
					fileOut.println("Device:");
	                for (SelectDevicesWithGudRecord.ResultRow r : rrs){
	                    fileOut.println(r.deviceID+" - "+r2.tsGudRecordID+" - "+r.deviceRecordId);
	                }
				} else
					fileOut.println("Device: No Corresponding Device");
                byte[] binary = null;
                if (r2.shortValue != null){
                	binary = r2.shortValue;
                } else {
                	binary = OreDB.getBinaryRecord(accountId, null, r2.tsGudRecordID);
                }
                Iterator<ValuePair> iter = UserRecord.deserializeFromGUD(binary);
                while (iter.hasNext()){
                    ValuePair pair = iter.next();
                    // Only the anchor and resume-info entries are printed; other value pairs are
                    // ignored.
                    if ("!syncml-anchors".equals( pair.getSCAFieldValue())){
                        dumpAnchors(fileOut, pair);
                    } else if ("!syncml-resume-info".equals(pair.getSCAFieldValue())){
                        dumpResumeSyncData(fileOut, pair);
                    }
                }
            } catch (IOException e) {
                fileOut.println(e);
            }
            
        }

    }

    /**
     * Reads (database, anchor) pairs of modified-UTF-8 strings until no bytes remain, so the
     * layout must match how the pairs were written. A truncated pair ends in an IOException, which
     * is printed after the complete pairs already written.
     */
    private void dumpAnchors(PrintStream anOut, ValuePair aValuePair){
        try {
            anOut.println("----- Anchors -----");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(aValuePair.getValue().getByteValue()));
            while (in.available() != 0){
                String db = in.readUTF();
                String anchor = in.readUTF();
                anOut.println("\tDB = "+db+", New anchor = "+anchor);
            }
            in.close();
        } catch (IOException e) {
            anOut.println(e);
        }
    }
    
    /**
     * Layout: a UTF session id, an int count, then four UTF strings per entry (database, last
     * anchor, sync type, interrupted flag). A count larger than the data makes readUTF throw, and
     * the IOException is printed after the entries already written.
     */
    private void dumpResumeSyncData(PrintStream anOut, ValuePair aValuePair){
        try {
            anOut.println("----- Resume Sync -----");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(aValuePair.getValue().getByteValue()));
            String oldSessionIDForResume = in.readUTF();
            anOut.println("\tSessionID for resume = "+oldSessionIDForResume);
            int anchorCount = in.readInt();
            for (int i = 0; i < anchorCount; i++){
                String db = in.readUTF();
                String anchor = in.readUTF();
                String syncType = in.readUTF();
                String interruptPreviousSync = in.readUTF();
                anOut.println("\tDB = "+db+", Last anchor = "+anchor+", Sync type (alert code) = "+syncType+", Last sync was interrupted = "+interruptPreviousSync);
            }
            in.close();
        } catch (IOException e) {
            anOut.println(e);
        }
    }
    
    /**
     * Prints the user's preferences sorted by name through a TreeSet. A value that parses as a
     * long above 31536000000 is treated as milliseconds and gets a formatted date; values that do
     * not parse are left as they are. Values longer than 300 characters keep only their last 300;
     * for example, a 1000-character value prints from index 700.
     */
    private void dumpUserPreferences(PrintStream anOut){
    	NTSPreferences preferences = UserCacheManager.getInstance().getPreferences(userId, true, true);
    	if (null != preferences) {
        	Map<String,Object> userPrefs = preferences.getUserPreference();
        	
        	Set<String> keys = new TreeSet<String>();
        	keys.addAll(userPrefs.keySet());

        	for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
            	String fieldName = iter.next();
            	Object value = userPrefs.get(fieldName);
            	String fieldValue;
            	if (null == value) {
            		fieldValue = "null";
            	} else {
                	fieldValue = value.toString();
                	try {
    					long time = Long.parseLong(fieldValue);
    					if (time > 31536000000L) {
    	        			StringBuilder sb = new StringBuilder(fieldValue.length() + 30);
    	        			sb.append(fieldValue);
    	        			sb.append(" (");
                			sb.append(dateFormatter.format(new Date(time)));
                			sb.append(')');
                			fieldValue = sb.toString();
    					}
                	} catch (Exception e) {
                		//ignore the exception
                	}
            	}
            	anOut.println(String.format("\t%-40s\t%s", fieldName, (fieldValue.length() > 300) ? fieldValue.substring(fieldValue.length() - 300) : fieldValue));
        	}
    	}
    }
    
    private void dumpDeviceProfiles(PrintStream anOut){
    	DeviceProfileCmds devProfileCommand = new DeviceProfileCmds();
        // Hands the dump stream and this.userId to DeviceProfileCmds, which writes the profile
        // details itself.
        devProfileCommand.dumpDevProfileInfo(anOut, userId);
    }
    
    private void dumpSecurityPolicyStatus(PrintStream anOut){
    	DeviceProfileCmds devProfileCmd = new DeviceProfileCmds();
    	// Writes the policy status for all of the user's devices ("*"), through a
    	// GenericTellCommand that wraps the dump stream.
    	devProfileCmd.getDevicePolicyStatus( new GenericTellCommand(anOut), userId, "*", false, locale );
    }
    
    private void dumpSecurityStatus(PrintStream anOut){
        // The security record store prints this user's records through the wrapped stream,
        // followed by a blank line.
        SecurityRecordStore.getInstance().printUserStatus(new GenericTellCommand(anOut), userId);
        anOut.println();
    }
    
    /**
     * Runs the show-user command for the given name, which is not always this.userId, into a
     * memory buffer and then copies the buffer to the dump in one piece. Auditing, lookup refresh
     * and cleanup are disabled for this nested run, and its output format is text.
     */
    private void dumpShow(PrintStream anOut, String _userId) {
    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
    	PrintStream ps = new PrintStream(bout);
    	
    	ShowUser showUser = new ShowUser();
        StringBuilder sbCmd = new StringBuilder("User");
        sbCmd.append(' ').append(_userId);
    	showUser.disableAudit();
    	showUser.disableLookupRefresh();
    	showUser.disableCleanupIfNeeded();
    	showUser.execute(sbCmd, locale, ps, "text");
    	anOut.println(bout.toString());
    }
    
    private void dumpPushStatus(PrintStream anOut){
        // The push, alert, thread, bind and request-time helpers all follow one pattern: the
        // manager's singleton prints this user's status into a GenericTellCommand that wraps the
        // dump stream.
        PushServer.getInstance().printUserStatus(new GenericTellCommand(anOut), userId);
    }
    
    private void dumpAlertStatus(PrintStream anOut){
		AlertManager.getInstance().printUserStatus(new GenericTellCommand(anOut), userId);
	}

    private void dumpThreads(PrintStream anOut){
        ThreadPool.getInstance().printUserStatus(new GenericTellCommand(anOut), userId);
    }
    
    /**
     * Prints what the user cache holds. If the account id lookup fails because no DB connections
     * are free, or with a persistence error, the failure is logged and replaced by a note in the
     * dump, and the cached ACL, database info and preferences are still printed.
     */
    private void dumpUserCache(PrintStream anOut) {
    	try {
			anOut.println("AccountId: "+UserCacheManager.getInstance().getAccountIdCached(userId));
		} catch (DBConnectionsAllUsedException e) {
        	if (XLog.isLoggable(XLog.INFO)) {
    			XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "DumpUser", "dumpUserCache", 3206, 0, e);
    		}
			anOut.println("AccountID: Unable to retrieve, DBConnectionsAllUsedException.");
		} catch (PersistenceException e) {
        	if (XLog.isLoggable(XLog.SEVERE)) {
    			XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DumpUser", "dumpUserCache", 3211, 0, e);
    		}
			anOut.println("AccountID: Unable to retrieve, PersistenceException.");
		}
		anOut.println("Cached ACL: "+UserCacheManager.getInstance().getDbAcl(userId));
        anOut.println("Cached DominoDBInfo: "+UserCacheManager.getInstance().getDBInfo(userId));
        // Passes false to getPreferences, unlike the preference readers above, which pass true.
        anOut.println("Cached Preferences: "+CRLF+UserCacheManager.getInstance().getPreferences(userId, false));
    }
    
    private void dumpBindManager(PrintStream anOut){
        BindManager.getInstance().printUserStatus(new GenericTellCommand(anOut), userId);
    }
    
    private void dumpRequestTimesManager(PrintStream anOut){
        RequestTimesManager.getInstance().printUserStatus(new GenericTellCommand(anOut), userId);
    }

    private void dumpDbUsage(PrintStream anOut, String loginName, long accountId) throws PersistenceException {
    	// Runs DbUsage's per-user report into the dump stream, followed by a blank line.
    	DbUsage dbUsage = new DbUsage();
    	dbUsage.setOutputStream(anOut);
    	dbUsage.dumpUserInfo(loginName, accountId);
    	anOut.println();
    }
    
    private void dumpSendMailCache(PrintStream anOut, long accountId) {
    	SendMailCacheManager.getInstance().printStatusUser(anOut, accountId);
    }
    
    private void dumpAIS(PrintStream anOut, String userName, long accountId) {
    	AISManager.getInstance().printStatusUser(anOut, userName, accountId);
    }
    
    private void dumpAFS(PrintStream anOut, String userName, long accountId) {
    	AFSManager.getInstance().printStatusUser(anOut, userName, accountId);
    }

    private void dumpChangeHistory(PrintStream anOut, long accountId) {
    	// The tracker is reported only when NTS_DOMINO_CHANGE_TRACKER_SUPPORT is on. A lifetime of
    	// 0 or less is described as keeping all history, and a positive value as that many days;
    	// for example, 30 prints "30 days worth".
    	int changeHistoryPeriod = Configuration.NTS_DOMINO_CHANGE_TRACKER_LIFETIME_DAYS.getInt();
    	anOut.println();
    	if (Configuration.NTS_DOMINO_CHANGE_TRACKER_SUPPORT.getBoolean()) {
    		if (changeHistoryPeriod <= 0) {
    			anOut.println("Change history tracking is recording all changes and never purging any records.");
    		} else {
    			anOut.println("Change history tracking is recording "+changeHistoryPeriod+" days worth of change history.");
    		}
    		DominoChangeTracker.printStatus(anOut, accountId);
    	} else {
			anOut.println("Change history tracking is disabled.");
    	}
    	anOut.println();
    }
    
    private void dumpApprovalPolicy(PrintStream anOut) {

    	// Needs the SaaS customer id. The settings come from the customer config document when
    	// MDMAPI_DEVICEACCESS_CONFIG is on and MDMAPI_DEVICEACCESS_MIGRATE is off, and from the
    	// device access settings otherwise. Missing keys print the defaults 0, 1 and an empty
    	// address, and an empty property set is reported as no approval required.
    	String custId = dbInfo.getSaaSCustomerId();
    	if (null != custId) {
    		Properties props = new Properties();
    		if (Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.isFeatureEnabled(dbInfo, dbInfo.getTravelerUser()) &&
			!Gatekeeper.MDMAPI_DEVICEACCESS_MIGRATE.isFeatureEnabled(dbInfo, dbInfo.getTravelerUser())) {
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.admin.addin", "DumpUser", "dumpApprovalPolicy", 3293, 0,
						"retrieving approval policy settings from customer config");
				}
    			DefaultSettings.getInstance().getSettingsFromConfigDoc(props, custId);
    		} else {
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.admin.addin", "DumpUser", "dumpApprovalPolicy", 3299, 0,
						"retrieving approval policy settings from DB2");
				}
    			DefaultSettings.getInstance().getDeviceAccessSettings(props, custId);
    		}
    		if (!props.isEmpty()) {
    	    	anOut.println(DeviceAccess.APPROVAL_ENABLE + "=" + props.getProperty(DevProfileConstants.APPROVALENABLED[0], "0"));
    	    	anOut.println(DeviceAccess.APPROVAL_NUMBER + "=" + props.getProperty(DevProfileConstants.APPROVALNUMBER[0], "1"));
    	    	anOut.println(DeviceAccess.APPROVAL_ADDRESS + "=" + props.getProperty(DevProfileConstants.APPROVALNOTIFY[0], ""));
    		} else {
    	    	anOut.println("Customer document not found. Approval not required.");
    		}
    	} else {
	    	anOut.println("Customer id not found.");
    	}
    	anOut.println();
    }    
    
	/**
	 * Identify the AddinCommand's remotability for both local and remote processing. 
	 */
	@Override
	protected Remoteability getRemoteability() {
		//This can only be processed locally
		return Remoteability.LocalOnly;
	}
	 
	/**
	 * Remote callers wait this long: the status interval times 1100, which is times 1000 plus a
	 * 10% margin, so an interval of 60 gives 66000.
	 */
	@Override
	public long getRemoteTimeout() {
		//Wait 10% longer than the total time the dispatcher would use for checking status updates
		return (Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100);
	}
	
    /**
     * Reaps the user when no devices remain, passing deleteDbDataOnCleanup. commandComplete calls
     * this after a local fallback only if isCleanupIfNeededEnabled is set.
     */
    @Override
	protected void cleanupIfNeeded() {
        PushServer.getInstance().reapUserWithNoDevices(userId, deleteDbDataOnCleanup, false, "Reap.User.DumpUser", false);
    }
}
