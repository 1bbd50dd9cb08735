package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceIdFromTsSyncTimestamp;
import com.pelrara.sync.db.queries.SelectRealDevicesByAccountID;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.UserLoggingContext;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.Reaper;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.servlet.WorkManager_WebPages;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DeviceProfileCmds;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * NTS console command to delete user(s).
 */
public class DeleteUser extends AbstractAddinCommand {
	String devIdParam;
	String userId;
	boolean isQueue;
	TravelerServerInfo remoteTSI;
	boolean preserveFolderIDsOverride = true;
	/** Whether, in the cloud, a StopSync return code of 2 aborts the delete */
	boolean stopSyncAbortForBadUserForCloud = true;

	/** Default constructor. */
	public DeleteUser() {
		super("Delete", "NTS_HELP_903");
	}

	/**
	 * Allows subclasses to use the default processing logic in this class for
	 * commands that delete traveler user's data.
	 * @param name the command name
	 * @param helpId the message ID of the help message for this command
	 */
	DeleteUser(String name, String helpId) {
		super(name, helpId);
	}

	/**
	 * Delete the user(s).
	 * @return exit code
	 */
	@Override
	public int process() {
		int rc = 0;
		try {
			// At least a device ID and a user are required; with fewer, usage is printed and 1 is
			// returned.
			if (getRemainingParameterCount() < 2) {
				// Missing arguments - print the Usage
				String msg = MsgResource.getMessage("NTS_ADMN_509", getName());
				printMessage(msg);
				usage();
				rc = 1;
				return rc;
			}

			// "Queue" is taken as a keyword only when more than two parameters remain, so the
			// device ID and user still follow it.
			if (getRemainingParameterCount() > 2 && "Queue".equalsIgnoreCase(peakNextParameter())) {
				nextParameter();
				isQueue = true;
			}

			devIdParam = nextParameter();

			// Check first parameter
			int rcDeviceIdValidation = isDeviceIdValid(devIdParam);
			if (0 != rcDeviceIdValidation) {
				return rcDeviceIdValidation;
			}

			// Process the User from input
			userId = getAllRemainingParameters();
			normalizeUser(userId, devIdParam, dbInfo, false, true);

			// Confirm the account login name hash for the given user and the user found by lookup
			if ((null != userId && !userId.isEmpty()) && (null != devIdParam && !devIdParam.isEmpty())) {
				verifyAccountLoginNameHash(userId);
				
				if (userId != dbInfo.getTravelerUser()) {
					verifyAccountLoginNameHash(dbInfo.getTravelerUser());
				}
			}
			
			// Check if the given user differs from the user that lookup found
			if ((null != userId && !userId.isEmpty()) && (null != devIdParam && !devIdParam.isEmpty()) &&
				!userId.equals(dbInfo.getTravelerUser())) {
				// A known account ID for the given user means it can be used verbatim
				UserCacheManager.AccountIdCached aid = UserCacheManager.getInstance().getAccountIdCached(userId);
				if (aid.accountId != -1L) {
					// Use the User ID that this command was invoked with, not the one that lookup resolved
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DeleteUser", "process", 132, 0,
							"Using Verbatim user ID (" + userId + ") with account ID " + aid.accountId +
							" instead of the user ID that lookup found (" + dbInfo.getTravelerUser() + ").");
					}
					
					// Inject the verbatim user into the dbinfo structure
					dbInfo.setUser(userId, null);
					// Usage is then reported under the name as typed, matching what was injected
					// into dbInfo.
					setUsageUserId(userId);
				} else {
					userId = dbInfo.getTravelerUser();
				}
			} else {
				// Continue processing with what the lookup found
				userId = dbInfo.getTravelerUser();
			}
			
			// Set the logging context for the user & device to print output
			XLog.setLoggingContext(userId, devIdParam);

			try {
				// This will tell us the correct server OR detect that the monitor is permanently bound to the local server
				remoteTSI = getRemoteServerForUser(userId, true);

				// Are we processing on a remote server?
				if (HADRUtil.isHADR() && !isRemotelyIssuedCommand() && remoteTSI != null
				        && !remoteTSI.isLocalServer()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DeleteUser", "process", 154, 0,
						        "Forwarding " + getName() + " command to server " + remoteTSI.getName());
					}

					NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
					cmd.setLogContextUser(userId);

					// Leave the db data cleanup to the remote server
					disableDeleteDbDataOnCleanup();

					sendToServer(remoteTSI, cmd);
					// The result comes back later through commandComplete, which also runs the
					// local part.
					rc = getAsyncRC();
					return rc;
				}

				if (TravelerServerInfo.getNumberServers() > 1 && XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DeleteUser", "process", 168, 0,
						"Monitor not found or is local server");
				}

				// Check if active-active is not enabled, then process locally and bail out
				if (!Gatekeeper.ACTIVE_ACTIVE_ENABLED.isFeatureEnabled()) {
					rc = processLocally();
					return rc;
				}

				// A site of -1 means the site could not be determined, and the command then runs
				// locally.
				int siteCalculated = getUserCalculatedSite(userId);

				// Check if an error was returned getting the site
				// Is the user meant to be serviced on this same site
				if (-1 == siteCalculated || DominoConfig.getSaaSSiteLocationId() == siteCalculated) {
					// Operation is performed locally
					remoteTSI = TravelerServerInfo.getLocalServerInfo();
					rc = processLocally();
					return rc;
				}

				// Find a server on the user's site to send the command to
				remoteTSI = determineSiteDestination(userId, siteCalculated);
				// A null result means no server on that site is available, which returns 4 below.
				if (null != remoteTSI) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DeleteUser", "process", 188, 0,
						        "Sending " + getName() + " to " + remoteTSI.getName());
					}

					NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
					cmd.setLogContextUser(userId);

					// Leave the db data cleanup to the remote server
					disableDeleteDbDataOnCleanup();

					sendToServer(remoteTSI, cmd);
					rc = getAsyncRC();
					return rc;
				}

				printMessage("Unable to find a server on site " + siteCalculated + " to service this command");
				return 4;
			} catch (UserPermBoundException e) {
				// Monitor is permanently bound, so process locally and bail out
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DeleteUser", "process", 216, 0,
					        "Monitor is permanently bound, process locally");
				}

				rc = processLocally();
				return rc;
			}
		} catch (NTSBadUserException bux) {
			// An unresolvable user returns 2 without printing an exception.
			rc = 2;
		} catch (Exception ex) {
			// any exception that gets here is one we didn't expect or handle.
			rc = printException(ex);
		}

		return rc;
	}

	/**
	 * Gets the status message reported while the command runs
	 * @return String the status message that describes the operational status
	 */
	@Override
	protected String getStatusMessage() {
		// ResetUser reuses this command, so the progress message follows the actual subclass.
		if (this instanceof ResetUser) {
			return MsgResource.getMessage("NTS_RESET_USER_IN_PROGRESS", userId);
		} else {
			return MsgResource.getMessage("NTS_DELETE_USER_IN_PROGRESS", userId);
		}
	}

	/**
	 * Overridden to issue local processing upon remote error conditions.
	 * @param tracker the command tracker to obtain status/return code of command execution from
	 */
	@Override
	public void commandComplete(ServerCommandTracker tracker) {
		// Restore the logging context on this thread
		XLog.setLoggingContext(userId, devIdParam);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.addin", "DeleteUser", "commandComplete", 266, 0, tracker.getCommand()
			        .toString());
		}

		super.commandComplete(tracker);

		boolean isCleanup = false;

		// Check for remote send failure and attempt local processing
		if (null != remoteTSI && null == tracker.getServerResponse(remoteTSI) &&
		    !tracker.getAckedServers().contains(remoteTSI)) {
			printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_SEND_FAILED_DO_LOCAL", getInputCommand(), userId,
			        remoteTSI.getName()));
			// Clearing the remote server makes processLocally treat this server as the monitor and
			// do the monitor cleanup.
			remoteTSI = null;
			isCleanup = true;
		}

		// Remote stuff first
		int rcResponders = 0;
		Set<TravelerServerInfo> responders = tracker.getRespondedServers();
		if (!responders.isEmpty()) {
			// Each responder's result is kept only if it is worse, so the overall result is the
			// highest code returned.
			for (TravelerServerInfo tsi : responders) {
				NTSRemoteTellCommand remoteTellCmd = (NTSRemoteTellCommand) tracker.getServerResponse(tsi);
				rcResponders = Math.max(rcResponders, remoteTellCmd.getRc());
			}
		}

		// Always do local processing
		printMessage(MsgResource.getMessage("NTS_ADDIN_LOCAL_PROCESSING"));
		// Local processing runs even after a successful remote run, to clear whatever this server
		// holds for the user.
		int rcLocal = processLocally();
		printMessage(MsgResource.getMessage("NTS_ADDIN_LOCAL_PROCESSING_DONE", getName()));

		// Because we're doing both, the RC is the worse of the remote and local ones
		setAsyncRC(Math.max(rcResponders, rcLocal));

		// Cleanup runs only after a failed send, when no remote server has done it.
		if (isCleanup) {
			if (isCleanupIfNeededEnabled) {
				cleanupIfNeeded();
			}
		}
	}

	/**
	 * For reset commands
	 */
	public void disablePreserveFolderIDs() {
		preserveFolderIDsOverride = false;
	}

	/**
	 * Allows a caller to disable the safety in cloud which will stop sync, but abort the delete
	 * if the user is not in the valid user list.
	 * This is safe to use when the user is in a valid cloud user list.
	 */
	public void disableCloudStopSyncBadUserSafety() {
		stopSyncAbortForBadUserForCloud = false;
	}

	/**
	 * Does the local processing for this delete user command.
	 * @return status code.
	 */
	private int processLocally() {
		int rc = 0;
		StatusRunnable statusRunnable = null;

		// Don't start the thread if running in a servlet environment
		if (isFormatText() && !XLogManager.getInstance().isServletEnv()) {
			// Set up and start a thread for sending status messages.
			statusRunnable = new StatusRunnable(Thread.currentThread().getName(), this);
			// The status thread only prints progress; it is stopped in the finally block below on
			// every exit path.
			ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null,
			        "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
		}

		try {
			if (!XLogManager.getInstance().isServletEnv()) {
				String msg = null;

				// Device reaping, profile removal and listener reloading happen only when no
				// remote server handles the user or that server is this one.
				boolean shouldDoMonitorCleanup = null == remoteTSI || remoteTSI.isLocalServer();
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DeleteUser", "processLocally", 341, 0,
						"shouldDoMonitorCleanup=" + shouldDoMonitorCleanup);
				}

				/*
				 * If there is an currently running sync activity for the user,
				 * we need to stop those running devices first.
				 */

				if (1 == LogonGate.getInstance()
				        .checkDeleteUser(userId, true /* start delete */)) {
					// A StopSync return code other than 0, 2 or 3 aborts the delete;
					// in the cloud, 2 aborts it as well unless that safety is disabled.
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DeleteUser", "processLocally", 351, 0,
						        "Sync is in progress, so executing an implicit StopSync command for device "
						                + devIdParam + " and user " + userId);
					}

					// Stopping sync here frees the logon gate for the user before startDeleteUser
					// waits on it.
					int stopSyncRC = stopSync(devIdParam, userId);
					if ((0 != stopSyncRC && 2 != stopSyncRC && 3 != stopSyncRC) ||
					    (Configuration.isInstallLotusLive() && stopSyncAbortForBadUserForCloud &&
					     2 == stopSyncRC)) {
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DeleteUser", "processLocally", 366, 0,
							        "StopSync failed with an error code (" + stopSyncRC +
							                ") that is aborting the rest of the delete.");
						}
						return stopSyncRC;
					}

					/*
					 * Devices of the user whose DS thread is registered but
					 * idle block this request; execute an implicit StopSync
					 * for each of them.
					 */
					if (!"*".equals(devIdParam)) {
						// Devices are listed under the user that lookup stored in dbInfo, which
						// may differ from the name used elsewhere.
						Set<String> devIdSet = PushServer.getInstance().getDevices(dbInfo.getTravelerUser());
						if (!devIdSet.isEmpty()) {
							// Save the current logging context so it can be restored
							UserLoggingContext loggingContext = XLog.getLoggingContextCopy();
							try {
								for (String devId : devIdSet) {
									// Set up logging context for this device
									XLog.setLoggingContext(userId, devId);

									// Thread tokens are keyed by user ID plus device ID
									// concatenated. Only idle DS threads are stopped; busy ones
									// are left for the thread wait below.
									Set<String> tokens = ThreadPool.getInstance().getThreadTokens(
									        ThreadPool.THREAD_TYPE_DS, userId + devId);
									if (!tokens.isEmpty()) {
										for (String token : tokens) {
											if (!ThreadPool.getInstance().isThreadBusy(
											        ThreadPool.THREAD_TYPE_DS, token)) {
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest(
													        "com.pelrara.sync.admin.addin",
													        "DeleteUser",
													        "processLocally",
													        402,
													        0,
													        "Sync is in progress for device " + devId +
													                " which blocks this request, but the DS thread (token " +
													                token + ") is idle, so executing an implicit " +
													                "StopSync" + " command for device " + devId +
													                " and user " + userId);
												}

												int stopSyncInnerRC = stopSync(devId, userId);
												// The same abort rule as the first StopSync applies
												// to each device stopped here.
												if ((0 != stopSyncInnerRC &&
												     2 != stopSyncInnerRC && 3 != stopSyncInnerRC) ||
												    (Configuration.isInstallLotusLive() &&
												     stopSyncAbortForBadUserForCloud && 2 == stopSyncInnerRC)) {
													if (XLog.isLoggable(XLog.FINE)) {
														XLog.zIMPLfine(
														        "com.pelrara.sync.admin.addin",
														        "DeleteUser",
														        "processLocally",
														        420,
														        0,
														        "StopSync failed with an error code (" +
														                stopSyncInnerRC +
														                ") that is aborting the rest of the delete.");
													}
													return stopSyncInnerRC;
												}
											} else {
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest(
													        "com.pelrara.sync.admin.addin",
													        "DeleteUser",
													        "processLocally",
													        427,
													        0,
													        "Sync is in progress for device " + devId +
													                " which blocks this request, and the DS thread (token " +
													                token + ") is NOT idle, so NOT executing an " +
													                "implicit " + "StopSync" + " command for device " +
													                devId + " and user " + userId);
												}
											}
										}
									}
								}
							} finally {
								// This restores the caller's context even when a StopSync failure
								// returns early.
								XLog.restoreLoggingContext(loggingContext);
							}
						}
					}
				}

				if (null != statusRunnable) {
					// Exclude the StatusRunnable thread from the wait, once it has started,
					// unless the dispatcher is shutting down.
					Set<String> s = new HashSet<String>();
					Thread srThread = statusRunnable.getRunningThread();
					// The status thread may not have started yet, so this polls every 10 ms until
					// it has a thread. Without that thread's name, the wait could block on it for
					// its whole timeout. An interrupt or a dispatcher quit stops the polling.
					while (null == srThread && !Dispatch.isQuitRequested(false)) {
						try {
							Thread.sleep(10);
							srThread = statusRunnable.getRunningThread();
						} catch (InterruptedException e) {
							break;
						}
					}
					if (null != srThread) {
						s.add(srThread.getName());
					}
					// The result is ignored: once the timeout passes, the delete goes ahead even
					// if threads remain.
					waitForNonSyncThreads(devIdParam, userId, s);
				} else {
					waitForNonSyncThreads(devIdParam, userId, null);
				}

				/*
				 * Wait for device to finish syncing and also
				 * ensure no other threads are accessing this user
				 * for the duration of the delete user operation.
				 */
				if (0 == LogonGate.getInstance().startDeleteUser(userId, getTimeoutInMillis())) {
					try {
						// Now that the delete user call has started, and
						// we've stopped any blocked devices from above, if
						// any devices are still in sync then issue the
						// final StopSync call.
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
							        "com.pelrara.sync.admin.addin",
							        "DeleteUser",
							        "processLocally",
							        481,
							        0,
							        "To ensure that no syncs are running, executing an implicit StopSync command for device "
							                + devIdParam + " and user " + userId);
						}
						// This final StopSync catches any sync that started after the earlier
						// stops, while the gate now blocks new ones.
						int stopSyncRC = stopSync(devIdParam, userId);
						if ((0 != stopSyncRC && 2 != stopSyncRC && 3 != stopSyncRC) ||
						    (Configuration.isInstallLotusLive() && stopSyncAbortForBadUserForCloud &&
						     2 == stopSyncRC)) {
							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DeleteUser", "processLocally", 497, 0,
								        "StopSync failed with an error code (" + stopSyncRC +
								                ") that is aborting the rest of the delete.");
							}
							return stopSyncRC;
						}

						/*
						 * Set up device information
						 */

						boolean allDevices = "*".equals(devIdParam);

						if (shouldDoMonitorCleanup) {
							// Folder IDs are kept only for ResetUser, with the configuration
							// enabled and the override not disabled.
							boolean preserveFolderIDs = (this instanceof ResetUser &&
							                             Configuration.NTS_KEEP_FOLDER_IDS_ON_RESET.getBoolean() && preserveFolderIDsOverride);

							// Device and security profiles are removed only by a real delete; a
							// reset keeps them.
							if (!(this instanceof ResetUser)) {
								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DeleteUser", "processLocally", 511, 0,
									        "Deleting device profile{s}.");
								}
								DeviceProfileCmds deleteProfile = new DeviceProfileCmds();
								deleteProfile.deleteDevProfileCmd(dbInfo, devIdParam);
								deleteProfile.deleteSecurityProfile(dbInfo, devIdParam);
							}

							/*
							 * Start deleting device.
							 * Set up a device list
							 */

							Set<String> devIdSet = new HashSet<String>();
							if (allDevices) {
								devIdSet = PushServer.getInstance().getDevices(userId);
							} else if (!PushServer.getInstance().hasDevice(userId, devIdParam)) {
								msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_007_WITH_USER", locale,
								        devIdParam, userId);
							} else {
								devIdSet.add(devIdParam);
							}

							// An empty set still leads to a reap, because the backing store may
							// hold devices that PushServer does not know about.
							if (devIdSet.isEmpty()) {
								/*
								 * PushServer knows no device to delete, so check the
								 * database for devices and attempt the delete anyway.
								 */
								boolean deviceDeleted = false;
								boolean devicePresent = false;
								if (allDevices) {
									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine(
										        "com.pelrara.sync.admin.addin",
										        "DeleteUser",
										        "processLocally",
										        543,
										        0,
										        "Delete all devices specified, but PushServer is not aware of devices for user. Will attempt to delete user anyway.");
									}

									// Look for devices for the user in the backing store

									List<SelectRealDevicesByAccountID.ResultRow> devices = SelectRealDevicesByAccountID.getArrayList(UserCacheManager.getInstance().getAccountId(userId));
									// A device found in the backing store only decides the
									// reported message; the reap runs in either case.
									if (null != devices && !devices.isEmpty()) {
										devicePresent = true;
									}

									if (isQueue) {
										// For delete user w/ queue, go thru the register/queue/unregister sequence
										rc = processReapQueue(rc, null, true, preserveFolderIDs,
										        "Reap.User.DeleteUserProcess");

										// Only report a deleted device if one was found in the backing store
										if (devicePresent) {
											deviceDeleted = true;
										}
									} else {
										if (PushServer.getInstance().reapUser(userId, true, preserveFolderIDs,
										        "Reap.User.DeleteUserProcess")) {
											if (devicePresent) {
												deviceDeleted = true;
											}

										} else {
											rc = 4;
										}
									}
								} else {
									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine(
										        "com.pelrara.sync.admin.addin",
										        "DeleteUser",
										        "processLocally",
										        582,
										        0,
										        "Delete device specified, but PushServer is not aware of device "
										                + devIdParam + ".  Will attempt to delete anyway.");
									}

									List<SelectDeviceIdFromTsSyncTimestamp.ResultRow> device =
									        SelectDeviceIdFromTsSyncTimestamp.getArrayList(userId, devIdParam);
									if (null != device && !device.isEmpty()) {
										devicePresent = true;
									}

									if (isQueue) {
										rc = processReapQueue(rc, devIdParam, true, preserveFolderIDs,
										        "Reap.User.DeleteUserProcess");
										if (devicePresent) {
											deviceDeleted = true;
										}
									} else {
										if (Reaper.getInstance().reapDevice(userId, devIdParam, true,
										        "Reap.Device.DeleteUserProcess") && 3 != rc) {
											if (devicePresent) {
												deviceDeleted = true;
											}
										} else {
											rc = 4;
										}
									}
								}

								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DeleteUser", "processLocally", 621, 0,
									        "deviceDeleted=" + deviceDeleted + " isQueue=" + isQueue);
								}

								// If nothing was deleted, the result is 3, which also covers a
								// successful reap of a user with no stored devices.
								if (deviceDeleted) {
									msg = MsgResource.getDeviceMessage("NTS_ADMN_108", locale,
									        WorkManager_WebPages.getTranslatedCommand(locale, getInputCommand()
									                .toString()), devIdParam, userId);
								} else {
									// The message may already be set by the device check above
									if (null == msg) {
										msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_006", locale, userId);									
									}
									// Code 3 here is separate from the error code 4 set for a
									// failed reap; a failed reap also ends with 3 when nothing was
									// deleted.
									rc = 3;
								}

								// Spit out the message and get out
								printMessage(msg);
								return rc;
							} else {
								Iterator<String> i = devIdSet.iterator();
								while (i.hasNext()) {
									// Set up logging context for this device
									String devId = i.next();
									XLog.setLoggingContext(userId, devId);

									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DeleteUser", "processLocally", 647, 0,
										        "Deleting device " + devId + " for user " + userId);
									}

									// In queue mode, each device's result replaces the previous
									// rc, so the last device's outcome wins.
									if (isQueue) {
										// For delete user w/ queue, go thru the register/queue/unregister sequence
										rc = processReapQueue(rc, devId, true, preserveFolderIDs,
										        "Reap.User.DeleteUserProcess");

										msg = MsgResource.getDeviceMessage("NTS_ADMN_108", locale,
										        WorkManager_WebPages.getTranslatedCommand(locale, getInputCommand()
										                .toString()), devId, userId);
									} else {
										if (PushServer.getInstance().reapDevice(userId, devId, preserveFolderIDs)) {
											msg = MsgResource.getDeviceMessage("NTS_ADMN_108", locale,
											        WorkManager_WebPages.getTranslatedCommand(locale, getInputCommand()
											                .toString()), devId, userId);
										} else {
											msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(),
											        Boolean.valueOf(false));
											// A failed device does not stop the loop; the
											// remaining devices are still reaped and rc stays 4
											// unless queue mode overwrites it.
											rc = 4;
										}
									}
									printMessage(msg);
								}
							}
						}

						// Caches are cleared even when monitor cleanup was skipped, so this server
						// drops stale state for the user.
						HADRUtil.clearCaches(userId);


						// With a single device removed, the user's remaining listeners are
						// reloaded from the database.
						if (shouldDoMonitorCleanup && !allDevices) {
							// Load the listener records for this user from the database
							ListenerStore.getInstance().getAllRecordsForUserFromDB(userId);
						}

						UserCacheManager.getInstance().clear(userId);
					} finally {
						/*
						 * We must free the reservation in the logon gate.
						 */
						LogonGate.getInstance().completeDeleteUser(userId);
					}
				} else {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DeleteUser", "processLocally", 691, 0,
						        "Timed out because of pending Logon Gate actions: " +
						                LogonGate.getInstance().getPendingActions(userId));
					}
					printMessage(MsgResource.getMessage("NTS_ADMN_515", userId));
					rc = 6;
				}
			}
		} catch (DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "DeleteUser", "processLocally", 700, 0, e);
			}
			// Running out of database connections returns 4, like other persistence failures, but
			// is logged only at info level.
			rc = 4;
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DeleteUser", "processLocally", 705, 0, e);
			}
			rc = 4;
		} finally {
			if (null != statusRunnable) {
				// This waits up to 10 seconds for the status thread to end.
				statusRunnable.shutdown(10000L);
			}
		}

		return rc;
	}

	/**
	 * Do an implicit, local-only StopSync for the given device and user.
	 * 
	 * @return status code
	 */
	private int stopSync(String devId, String userId) {
		// Save the current logging context so it can be updated and restored
		UserLoggingContext loggingContext = XLog.getLoggingContextCopy();

		try {
			StringBuilder sbCmd = new StringBuilder("StopSync");
			sbCmd.append(' ').append(devId).append(' ').append(userId);

			ByteArrayOutputStream stopSyncOut = new ByteArrayOutputStream();
			PrintStream stopSyncPrintS = null;
			try {
				// UTF-8 output keeps non-ASCII user names intact in the logged StopSync output.
				stopSyncPrintS = new PrintStream(stopSyncOut, false, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DeleteUser", "stopSync", 754, 0, uee);
				}

				// Just use the default one
				stopSyncPrintS = new PrintStream(stopSyncOut);
			}

			StopSync stopSync = new StopSync();
			// Local-only execution keeps the inner StopSync from being forwarded to another
			// server.
			stopSync.setLocalOnly(true);

			// Suppress audit log for this since we are doing a StopSync internally as part of delete processing
			stopSync.disableAudit();
			// And also suppress the lookup cache refresh
			stopSync.disableLookupRefresh();

			// Run StopSync in-process
			int stopSyncRC = stopSync.execute(sbCmd, getLocale(), stopSyncPrintS, getFormat());
			// The stream is flushed so that the buffer holds all output before it is logged.
			stopSyncPrintS.flush();

			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DeleteUser", "stopSync", 764, 0, "StopSync rc=" + stopSyncRC +
				        " and results=" + stopSyncOut);
			}

			stopSyncPrintS.close();
			return stopSyncRC;
		} finally {
			// StopSync may change the logging context, so the caller's context is restored on
			// every path.
			XLog.restoreLoggingContext(loggingContext);
		}
	}

	/**
	 * Wait for any threads associated with the user to finish, or time out.
	 * The purpose here is to allow the implicit stop sync to finish, but if
	 * all threads that are trying to talk to the user don't finish within the
	 * timeout, the delete user command proceeds anyway.
	 * @param deviceId the device ID
	 * @param _userId the user ID
	 * @param threadNamesToExclude names of threads not to wait for, may be <code>null</code>
	 * @return <code>false</code> if all threads finished within the timeout, <code>true</code> if threads remain
	 */
	private boolean waitForNonSyncThreads(String deviceId, String _userId, Set<String> threadNamesToExclude) {
		long timeStart = System.currentTimeMillis();
		long msWaitRemaining = Configuration.NTS_TELL_COMMAND_DELETE_WAIT_FOR_THREADS_TIMEOUT.getLong();

		int[] threadTypes = new int[] { ThreadPool.THREAD_TYPE_WORKER_SYSTEM, ThreadPool.THREAD_TYPE_WORKER_DEVICE, ThreadPool.THREAD_TYPE_TC };
		boolean hasThreads = ThreadPool.getInstance().hasThreadForUser(threadTypes, _userId, deviceId, true /* wait */,
		        false /* checkTrackers */, threadNamesToExclude);
		// A dispatcher quit or the end of the time budget ends the wait even if threads remain.
		while (hasThreads && 0 < msWaitRemaining && !Dispatch.isQuitRequested(false)) {
			try {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DeleteUser", "waitForNonSyncThreads", 801, 0,
					        "Waiting up to " + msWaitRemaining + "ms more for non-sync threads to finish");
				}

				// Chunk out any amount of time remaining in one second chunks
				long sleepTime = 1000 > msWaitRemaining ? msWaitRemaining : 1000;
				// The slice is subtracted before sleeping, so an interrupted sleep still uses up
				// its share and the loop always ends.
				msWaitRemaining -= sleepTime;
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				// That's ok
			}

			hasThreads = ThreadPool.getInstance().hasThreadForUser(threadTypes, _userId, deviceId, true /* wait */,
			        false /* checkTrackers */, threadNamesToExclude);
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "DeleteUser", "waitForNonSyncThreads", 815, 0, "hasThreads=" +
			        hasThreads, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
		}

		return hasThreads;
	}

	/**
	 * Add a delete user command to the reap queue
	 * @param rc
	 * @param deviceId - if <code>null</code>, it is a delete for all devices for the user.  Otherwise deviceId is used for the reap.
	 * @param isDeleteDbData
	 * @param preserveFolderIds
	 * @param statName
	 * @return status code
	 */
	public int processReapQueue(int rc, String deviceId, boolean isDeleteDbData, boolean preserveFolderIds,
	        String statName) {
		// The tracker is notified by the reaper when the queued work finishes, which wakes the
		// wait below early.
		TellCommandDeleteQueueTracker tracker = new TellCommandDeleteQueueTracker();
		if (null == deviceId) {
			Reaper.getInstance().enqueueReapUser(userId, isDeleteDbData, preserveFolderIds, statName, tracker);
		} else {
			Reaper.getInstance().enqueueReapDevice(userId, deviceId, isDeleteDbData, statName, tracker);
		}

		long timeTaken = System.currentTimeMillis();
		// Results are 5 on a wait failure, 8 on timeout and 9 when the dispatcher quits; otherwise
		// the incoming rc is returned.
		while (!tracker.isDone()) {

			try {
				synchronized (tracker) {
					// The wait is bounded, so timeout and quit are checked at least once every
					// interval, even without a notify.
					tracker.wait(Configuration.NTS_TELL_COMMAND_WAIT_INTERVAL.getLong());
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DeleteUser", "processReapQueue", 846, 0, e);
				}
				rc = 5;
				return rc;
			}

			// Check for timeout.
			if (System.currentTimeMillis() - timeTaken > Configuration.NTS_TELL_COMMAND_TIMEOUT.getLong()) {
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.admin.addin", "DeleteUser", "processReapQueue", 853, 0,
					        "Queue delete timeout userId=" + userId + " timeTaken=" + (System.currentTimeMillis() -
					                timeTaken) + " timeout=" +
					        Configuration.NTS_TELL_COMMAND_TIMEOUT.getLong());
				}
				rc = 8;
				break;
			}

			if (Dispatch.isQuitRequested()) {
				rc = 9;
				break;
			}

		}

		return rc;
	}

	@Override
	protected Remoteability getRemoteability() {
		// This class forwards itself explicitly in process, so the generic remote dispatch must
		// not forward it again.
		return Remoteability.LocalOnly;
	}

	@Override
	public long getRemoteTimeout() {
		// Some time after the status interval at which this command will attempt to cancel and fail
		return Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100L;
	}
	
	@Override
	protected void cleanupIfNeeded() {
		// Attempt cleanup at user level if no devices.
		PushServer.getInstance().reapUserWithNoDevices(userId, deleteDbDataOnCleanup, 
				this instanceof ResetUser && Configuration.NTS_KEEP_FOLDER_IDS_ON_RESET.getBoolean() && preserveFolderIDsOverride,
				"Reap.User.DeleteUserCleanup", isQueue);
	}
}
