package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFNestedException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.SyncTypeNotConfiguredException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.caf.util.EmptyEnum;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ModDocContainer;
import com.pelrara.sync.dca.access.ModDocInfo;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeProcessor;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Monitors the Domino back end for documents that have to be synchronized.
 */
public class BackEndMonitor
  extends AbstractBackEndMonitor
  implements IDominoConstants
{

	/**
	 * Retrieves objects to be synced, the objects are returned in the enumeration.
	 *
	 * @param backendDB MappedURI
	 * @param outSyncAnchorLastNextValue Timestamp
	 * @param outSyncNext Timestamp
	 * @param cafSession CAFSession
	 * @param firstSync boolean
	 * @param earliestDateInterested Timestamp
	 * @return IEnumObject
	 * @exception CAFException Thrown when the changes cannot be retrieved.
	 */
	@Override
	public IEnumObject getUpdates(MappedURI backendDB, Timestamp outSyncAnchorLastNextValue, Timestamp outSyncNext, CAFSession cafSession, boolean firstSync, Timestamp earliestDateInterested) throws CAFException {

		ContentStore cs = null;
		Thread thread = Thread.currentThread();
		String origThreadName = thread.getName();
		int infoTypeRequested = 0;
		int retDocCount=0;
		int skipDocCount=0;
		DominoDBInfo dbInfo = null;

		try {

			// Verify processing is is required to continue
			if (Dispatch.isQuitRequested(false)) {
				throw new CanceledSyncException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by BackendMonitor.getUpdates");
			}

			// Get database information for processing
			dbInfo = Dispatch.getDispatchThreadData().getDbInfo();

			String folderName = backendDB.getFolderName();

			infoTypeRequested = backendDB.getInformationType();

			// A null earliestDateInterested is passed on as 0.
			long longEarliestInterested = (null == earliestDateInterested) ? 0 : earliestDateInterested.getTime();

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
				346, 0,"infoType="+infoTypeRequested+"; firstSync="+firstSync+" startdate("+outSyncAnchorLastNextValue.getTime()+")="+outSyncAnchorLastNextValue+" EarliestDate("+longEarliestInterested+")="+earliestDateInterested);
			}

			// outSyncNext must not be null because it is set later to report the next anchor. The
			// check comes after dbInfo is read but before the database is opened.
			if (null == outSyncNext) {
				CAFException cafEx = new CAFException("outSyncNext was null");
				cafEx.setComponentName("DCA.BackEndMonitor.getUpdatesT");
				throw cafEx;
			}

			cs = new ContentStore(cafSession);
			MappedURI uri = new MappedURI(backendDB);
			cs.setURI(uri);

			NativeAccess access = Dispatch.getNativeAccess();

			BackEndMonitorEnum changes = new BackEndMonitorEnum(cafSession);
			changes.setFirstSync(firstSync);
			BackEndMonitorFilter filter = new BackEndMonitorFilter();

			Credential cred = cafSession.getCredential(backendDB);

			SyncObjStore syncObjStore = BackEndManager.getSyncObjStore(cafSession);

			// The canonical name is looked up only once per store. The credential is then switched
			// to it so the change list is read for the matching user.
			if (syncObjStore.getCanonicalName() == null) {
				// Obtain Canonical username from the user preferences
				syncObjStore.setCanonicalName(cafSession.getUserPreference(cred.getUsername()));
				syncObjStore.setUserName(cred.getUsername());
			}

			// Use the canonical name in the credential so that the change list is read for the correct user.
			if (syncObjStore.getCanonicalName() != null) {
				cred.setCredentials(syncObjStore.getCanonicalName(), cred.getPassword());
			}

			boolean processingEmail = false;

			try {
				processingEmail = (infoTypeRequested == -26) ;

				cs.open(dbInfo.getServer(), dbInfo.getPath(), cred);

				cs.setReplica(dbInfo);

				changes.setContentStore(cs);
			} catch (CAException ex) {
				ex.appendCatchInfo((short) 501, null);
				ex.setCaErrorType((short) 2);
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
						436, 0,ex);
				}

				String msg = MsgResource.getMessage("ESM_DCA_503",backendDB,cred.getUsername(),ex.toString());
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
							439, 0,msg,ex);
				}

				cs = null;
				throw new CAFNestedException("getUpdates::open database", ex);
			}

			// Init the filter class for later use

			filter.init();

			filter.setTimeFilter( outSyncAnchorLastNextValue );
			filter.setEarliestDateInterested(earliestDateInterested);
			filter.setFolderNamesFilter(folderName);
			filter.setInfoTypeLookup(infoTypeRequested);

			changes.setFilter(filter);

			boolean folderExist = true;
			if (processingEmail) {
				// Mark the folders as processed when the Inbox is requested
				if(syncObjStore.getProcessedFolders() == false) {
					if(folderName !=null ){
						if(folderName.equals("Inbox"))
						{
							String[] allFolderNames=new String[1];
							allFolderNames[0]= "($Inbox)";

							syncObjStore.setProcessedFolders(true);
						}
					}

				}//end of outer if
			} // end of if processing email

			try {
				if ( access != null )
				{
					if (access.isInitialized()) {
						// Use native access to get list of modified GUIDs
						DispatchThreadData dispThreadData = Dispatch.getDispatchThreadData();
						ModDocContainer modDocContainer = dispThreadData.getModDocContainer();

						if (null != modDocContainer) {
							// A cached container from an earlier call on this thread is reused
							// only if it matches this request; it is rebuilt when a first sync
							// asks for another info type, when the first-sync flag differs, or
							// when its start anchor is later than this filter's last sync anchor,
							// because it could then miss changes.
							if ( (firstSync && (modDocContainer.getInfoType() != infoTypeRequested)) || (firstSync != modDocContainer.isFirstSync()) || (modDocContainer.getStartAnchor()  > filter.getSyncAnchorLast())) {
								modDocContainer = null;
							}
						}

						if (modDocContainer == null) {
							boolean usingConstantFolderUNIDs = false;
							// Determine if the account uses constant folderUNIDs or if it should be converted to use them.
							// If FeatureGatekeeper was turned on, this will migrate to using Constant FolderUNIDs and 
							// update the account as long as the account has no "move" in progress and
							// the limit of concurrent migrations has not been exceeded. 
							try {
								UserCacheManager.AccountIdCached acctId = UserCacheManager.getInstance().getAccountIdCached(dbInfo.getTravelerUser());
								usingConstantFolderUNIDs = acctId.hasConstantFolderUNIDs();
								// An account switches to constant folder UNIDs only when the
								// feature is on for the user. On a first folder sync (-27) it is
								// just marked, since the account has no data yet. Otherwise it is
								// migrated only when no move is in progress and the migration
								// counter could be raised.
								if (!usingConstantFolderUNIDs && 
										Gatekeeper.FOLDER_USE_CONSTANT_FOLDER_UNIDS.isFeatureEnabled(dbInfo.getTravelerUser())) 
								{
									if (firstSync && (-27 == infoTypeRequested)) {
										// Sync account has no data, so mark it to use Constant UNID format
										acctId.setHasConstantFolderUNIDs(true);
										usingConstantFolderUNIDs = true;
									}
									else if (!acctId.isMoveInProgress() && Dispatch.incConstantUNIDsMigrationCount() && 
											Gatekeeper.FOLDER_USE_CONSTANT_FOLDER_UNIDS_MIGRATION.isFeatureEnabled(dbInfo.getTravelerUser())) 
									{
										if (migrateToConstantUNIDs(acctId.accountId)) {
											acctId.setHasConstantFolderUNIDs(true);
											usingConstantFolderUNIDs = true;
										}
										// The counter is lowered whether the migration worked or
										// not. It is not lowered if migrateToConstantUNIDs throws,
										// because no finally block guards it.
										Dispatch.decConstantUNIDsMigrationCount();
									}
								}
							}
							catch (PersistenceException e) 
							{
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates", 
											555, 0, e);
								}

							}

							// The container is built with the same anchor, first-sync flag, info
							// type and earliest time that are checked above, so a later call can
							// decide whether to reuse it.
							modDocContainer = new ModDocContainer(backendDB,cs, filter.getSyncAnchorLast(), firstSync, infoTypeRequested, longEarliestInterested, usingConstantFolderUNIDs);

							int status = access.getModifiedDocList(modDocContainer, dbInfo.getServer(), dbInfo.getPath(), syncObjStore.getCanonicalName(), filter.getSyncAnchorLast(), infoTypeRequested, firstSync, dbInfo.isDelegate());

							// Verify processing is is still required to continue
							if (Dispatch.isQuitRequested(false)) {
								throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by BackendMonitor.getUpdates");
							}
							
							// A status of 413 ends the sync as canceled. Any other non-zero status
							// restarts monitoring of the user (disable, then enable) before
							// failing, so a later sync builds a fresh list.
							if (413 == status) {
								throw new CanceledSyncException("Sync canceled. Code="+Integer.toHexString(status)+". MDC="+modDocContainer);
							} else if (0 != status) {
								// Internal error was encountered processing the list so restart monitoring of the user.
								MasterMonitor.getInstance().disable(dbInfo.getTravelerUser(), false, false);
								MasterMonitor.getInstance().enable(dbInfo.getTravelerUser());
								throw new CAFNestedException("Problem getting changes "+"status("+Integer.toHexString(status)+")="+ Dispatch.getNativeAccess().getAPIErrorString(status) + " MDC="+modDocContainer);
							}

							// Now do some processing after the getModifiedDocList
							// 1) If account not check for null folders, do so and update the account
							// 2) If not firstsync, then handle migration of any delayed
							// scans for changes to folders (SoftDeletions, JunkMail, Groups)
							try {
								UserCacheManager.AccountIdCached acctId = UserCacheManager.getInstance().getAccountIdCached(dbInfo.getTravelerUser());

								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates", 588, 0, "acctIdCacheRcd="+acctId);
								}
								// Only one caller at a time may run the null-folder check, through
								// the Dispatch counter. The account flag is cleared only when the
								// check returns normally, so a failed check is tried again on a
								// later sync.
								if (acctId.isCheckForNullFolder()) {
									if (Dispatch.incCheckNullFolders()) {
										try {
											checkForNullFolders(acctId,modDocContainer, cs);
											acctId.setCheckForNullFolders(false);
										}
										finally {
											Dispatch.decCheckNullFolders();
										}
									}
								}
								// On a normal sync, the trash, junk and personal-groups scans
								// follow their gatekeeper switches. Turning a feature on scans
								// that folder once and stores the result. Turning it off clears
								// the flag, so switching it on again scans the folder again.
								if (!firstSync) {
									boolean isTrashSyncEnabled = Gatekeeper.TRASH_SYNC.isFeatureEnabled(dbInfo, dbInfo.getTravelerUser());
									if (isTrashSyncEnabled && !acctId.hasMigratedTrashFolder()) {
										boolean bMigrated = getFolderUpdates("($SoftDeletions)", cs, dbInfo, modDocContainer);
										acctId.setHasMigratedTrashFolder(bMigrated);
										Stats.inc("DCA.Trash.Enable.Count");
									}
									else if (!isTrashSyncEnabled && acctId.hasMigratedTrashFolder()) {
										acctId.setHasMigratedTrashFolder(false);
										Stats.inc("DCA.Trash.Disable.Count");
									}
									boolean isJunkSyncEnabled = Gatekeeper.JUNK_SYNC.isFeatureEnabled(dbInfo.getTravelerUser());
									if (isJunkSyncEnabled && !acctId.hasMigratedJunkFolder()) {
										boolean bMigrated = getFolderUpdates("($JunkMail)", cs, dbInfo, modDocContainer);
										acctId.setHasMigratedJunkFolder(bMigrated);
										Stats.inc("DCA.Junk.Enable.Count");
									}
									else if (!isJunkSyncEnabled && acctId.hasMigratedJunkFolder()) {
										acctId.setHasMigratedJunkFolder(false);
										Stats.inc("DCA.Junk.Disable.Count");
									}

									// The groups scan also needs the Dispatch group counter.
									// Cached sync data is cleared after either change of the
									// groups setting.
									if (!acctId.hasMigratedGroups() && Gatekeeper.CONTACT_PERSONAL_GROUPS.isFeatureEnabled(dbInfo, dbInfo.getTravelerUser()) && Dispatch.incGroupCount()) {
										try {
											boolean bMigrated = getFolderUpdates("(Groups)", cs, dbInfo, modDocContainer);
											acctId.setHasMigratedGroups(bMigrated);
											// Clear cached sync data of the user
											UserCacheManager.getInstance().clearSyncData(dbInfo.getTravelerUser());
											Stats.inc("DCA.Groups.Enable.Count");
										}
										finally {
											Dispatch.decGroupCount();
										}
									}
									else if (acctId.hasMigratedGroups() && !Gatekeeper.CONTACT_PERSONAL_GROUPS.isFeatureEnabled(dbInfo, dbInfo.getTravelerUser())) {
										acctId.setHasMigratedGroups(false);
										UserCacheManager.getInstance().clearSyncData(dbInfo.getTravelerUser());
										Stats.inc("DCA.Groups.Disable.Count");
									}
								}
								else if (-27 == infoTypeRequested) {
									// If doing initial full sync of folders just mark the monitored folders as migrated
									if (!acctId.hasMigratedTrashFolder() && Gatekeeper.TRASH_SYNC.isFeatureEnabled(dbInfo, dbInfo.getTravelerUser())) {
										acctId.setHasMigratedTrashFolder(true);
									}
									if (!acctId.hasMigratedJunkFolder() && Gatekeeper.JUNK_SYNC.isFeatureEnabled(dbInfo.getTravelerUser())) {
										acctId.setHasMigratedJunkFolder(true);
									}

								}
							}
							catch (DBConnectionsAllUsedException e) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", 
											"getUpdates", 686, 0, e);
								}
							}
							catch (PersistenceException e) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", 
											"getUpdates", 690, 0, e);
								}
							}
							// The container is stored on the thread data only after these steps,
							// so a later call can reuse it.
							modDocContainer.setInfoType(infoTypeRequested);

							folderExist = modDocContainer.getFolderExist();

							List<ModDocInfo> modDocList = modDocContainer.getModDocList();

							dispThreadData.setModDocContainer(modDocContainer);

							// Only the -28 entries are walked here. They are profile documents,
							// whose name is read from field -401.
							modDocList = modDocContainer.getAllDocsByInfoType(-28);

							for (int i=0; i<modDocList.size();i++) {
								// Verify processing is is required to continue
								if (Dispatch.isQuitRequested(false)) {
									throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by BackendMonitor.getUpdates");
								}
								ModDocInfo mdi = modDocList.get(i);
								// Append the account id & unid to thread name so that the thread name reflects the doc that is 
								// being processed, then restore thread name.
								try {
									// The thread name carries the document UNID and the account ID
									// while each document is handled. The finally block puts the
									// name back even if handling fails.
									thread.setName(origThreadName + "[" + mdi.getUNID() + "][" + cafSession.getAccountID() + "]");
									Map<Integer, Object> fieldMap = mdi.getFieldMappings();
									String profileName = (String) fieldMap.get(-401);
									// A changed traveler policy profile clears the user's cache
									// and queues the user again.
									if ((null != profileName) && (profileName.indexOf("travelerprofile_") >= 0)) {
										if (XLog.isLoggable(XLog.FINER)) {
											XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", 
													"getUpdates", 725, 0, "Traveler Policy profile (travelerprofile) has been modified so clearing old cache settings and requeueing for a new PrimeSync.");
										}
										UserCacheManager.getInstance().clear(cs.getActingUserName());
										ChangeProcessor.getInstance().submitChange(cs.getActingUserName());
									}
									// If the out of office profile has been modified, update all devices' serviceability flags to true in domino devices profile associated with this user
									else if ((null != profileName) && ((profileName.contains("outofofficeprofile")) && (!profileName.contains("inotesoutofofficeprofile")))) {
										DominoDeviceProfileAccess ddProfileAccess = null;
										try {
											ddProfileAccess = new DominoDeviceProfileAccess(dbInfo); 
											Set<String> deviceSet = ListenerStore.getInstance().getDevices(cs.getActingUserName());
											Iterator<String> deviceItr = deviceSet.iterator();  	
									  	while (deviceItr.hasNext()) {
									  	    String deviceID = deviceItr.next();
									  	    ddProfileAccess.updateServiceabilityFlags(deviceID, cafSession.getTssDeviceType() , (byte) 1);	// serviceable = true
									    }
										} catch (Exception ne) {
											// Problem updating the profile, just log the exception
											if (XLog.isLoggable(XLog.SEVERE)) {
												XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", 
														"getUpdates", 755, 0, ne);
											}
										}
									} // end else if (profileName = out of office
								}
								finally {
									thread.setName(origThreadName);
								}
							}

							// Verify processing is is still required to continue
							if (Dispatch.isQuitRequested(false)) {
								throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by BackendMonitor.getUpdates mdc="+modDocContainer);
							}
						} // if (modDocContainer == null)

						// Whether the container was reused or rebuilt, the caller's outSyncNext is
						// moved to the container's until-anchor, so the next call starts where
						// this list ends.
						outSyncNext.setTime(modDocContainer.getUntilAnchor());

						if (firstSync && (-27 == infoTypeRequested)) {
							// Add a dummy Outbox folder on the initial folder sync
							int dummmyModifedTimeSecs = (int)(((modDocContainer.getUntilAnchor() != 0) ? modDocContainer.getUntilAnchor() : System.currentTimeMillis()) / 1000);
							int dummmyModifedTimeMSecs = 0;
							ModDocInfo outbox = modDocContainer.add(11111, "OutboxUNID", -27, false, false, false, true, false, dummmyModifedTimeSecs, dummmyModifedTimeMSecs, "", false, null, null, null );		
							outbox.putItem(-302,"Outbox");
							outbox.putItem(-303,"Outbox");
						}

						// The last sync anchor is stored under the server name followed by the
						// database name, and it is saved before the results are converted.
						syncObjStore.setSyncAnchorLast(cs.getServerName() + cs.getDatabaseName(), modDocContainer.getUntilAnchor());

						// call function to process results
						int[] returnedCounts = convertMDI2SyncObjs(modDocContainer,  cs, infoTypeRequested, earliestDateInterested);
						retDocCount += returnedCounts[0];
						skipDocCount += returnedCounts[1];

						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
             808, 0, "Filter Information - "+filter.toString());
						}
					} // if (access.isinitialized)
				} // if (access...
			} // try
			catch (ComponentStoppedException componentStoppedException) {
				throw componentStoppedException;
			}
			catch (CAException caEx) {
				caEx.appendCatchInfo((short) 501, null);
				caEx.setCaErrorType((short) 2);
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
						841, 0, MsgResource.getMessage("ESM_DCA_504", cs.getDatabase(),filter.toString(),caEx.getMessage()),caEx);
				}

				cs = null;
				// Task code 310 means no configuration mapping exists for this info type. It
				// becomes SyncTypeNotConfiguredException so the caller can tell it apart from
				// other failures.
				if (caEx.getCaTaskCode() == 310) {
					throw new SyncTypeNotConfiguredException("No configuration mapping available: " + caEx.getDebugInfo(), infoTypeRequested, caEx);
				}
				throw new CAFNestedException("getUpdates::get modified GUIDs", caEx);
			}

			// Get out of here (return changes) only if folderExist == true ; if false and infoTypeRequested == Email then
			// code below should return empty Enum.
			if (folderExist || (infoTypeRequested != -26)) {
				return changes;
			}
			else {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates",
							875, 0, "Email Folder("+folderName+") is removed");
				}
				retDocCount=0;
				return new com.pelrara.sync.caf.util.EmptyEnum();
			}
		} // end of outer try
		finally {
			// The original thread name is restored on every exit, including exceptions.
			thread.setName(origThreadName);
			if (XLog.isLoggable(XLog.FINER)) {
				XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", "getUpdates", 
				885, 0, "Returned documents Count= " +retDocCount + (((skipDocCount>0) ? " Skipped Documents="+skipDocCount: "")) + " for infoType(" +infoTypeRequested + ")=" + ActionConstants.infoTypeToString(infoTypeRequested));
			}
		}/// end of finally
	}



}
