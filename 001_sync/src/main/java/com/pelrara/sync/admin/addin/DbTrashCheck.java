/*
 * Implements an admin command that finds devices with trash folder record issues and either lists
 * them (Show) or resets each one (Repair). process reads a subcommand and a required maximum
 * count, then hands off to processShow or processRepair. Both methods fetch rows from
 * SelectTrashFolderEnablementIssues, sort them by login name, and walk them until maxCount is
 * reached. countCurrent and countTotal are instance fields so that getStatusMessage can report
 * progress while a run is under way; a StatusRunnable is given this command for text output.
 * setCalledByDump has to be called before process to suppress that status thread and the banner
 * messages.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectTrashFolderEnablementIssues;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DbTrashCheck extends AbstractAddinCommand {
	boolean calledByDump = false;
	String subCommand = null;
	/**
	 * Caps how many devices one run lists or resets; it stays Integer.MAX_VALUE when "*" is given.
	 * The limit is checked after a device is handled, so a value of 0 or below still handles one
	 * device: countCurrent becomes 1 and 0 <= 1 breaks the loop.
	 */
	int maxCount = Integer.MAX_VALUE;
	/**
	 * countCurrent and countTotal are reset at the start of each Show or Repair run, and
	 * getStatusMessage reads them to report progress.
	 */
	int countCurrent = 0;
	int countTotal = 0;
	
	public DbTrashCheck() {
		super("DbTrashCheck", "NTS_HELP_DBTRASH_CHECK", "NTS_HELP_DBTRASH_CHECK_USAGE");
		super.setDebugCommand(true);
	}
	
	/**
	 * Marks this command as being run on behalf of a dump command.
	 * @param dumpIsCaller true if the status thread and the normal start and completion messages
	 * of this command are to be suppressed. This is false by default.
	 */
	public void setCalledByDump(boolean dumpIsCaller) {
		this.calledByDump = dumpIsCaller;
	}

	@Override
	public int process() {
		int rc = 0;
		String msg = null;
		
		try {
			// Get the subcommand and the required maximum count ("*" for no limit).
			subCommand = nextParameter();
			// The count is consumed for every subcommand except help, so a missing or bad count is
			// reported before the subcommand itself is checked. For example, "Foo" alone gives
			// NTS_ADMN_509, while "Foo 5" parses and then gives NTS_ADMN_003.
			if (!"Help".equalsIgnoreCase(subCommand) && !"?".equals(subCommand)) {
					String maxParam = nextParameter();
					if (null == maxParam || maxParam.isEmpty()) {
						msg = MsgResource.getMessage("NTS_ADMN_509", getName());
						printMessage(msg);
						usage();
						rc = 1;
						return rc;
					}
					// "*" leaves maxCount unlimited. Any text that parseInt rejects, such as
					// "ten", prints usage and returns 1.
					if (!"*".equalsIgnoreCase(maxParam)) {
						try {
							maxCount = Integer.parseInt(maxParam);
						} catch (Exception e) {
							msg = MsgResource.getMessage("NTS_ADMN_509", getName());
							printMessage(msg);
							usage();
							rc = 1;
							return rc;
						}
					}
			}
			
			if ("Help".equalsIgnoreCase(subCommand) || "?".equals(subCommand)) {
				usage();
			} else {
				if ("Show".equalsIgnoreCase(subCommand)) {
					rc = processShow();
				} else if ("Repair".equalsIgnoreCase(subCommand)) {
					rc = processRepair();
				} else {
					if (null == subCommand) {
						msg = MsgResource.getMessage("NTS_ADMN_509", getName());
					} else {
						msg = MsgResource.getMessage("NTS_ADMN_003", subCommand);
					}
					printMessage(msg);
					usage();
					rc = 1;
				}
			}
		} catch (Exception ex) {
			// Any exception not handled inside the subcommand methods goes to printException,
			// whose value becomes the return code.
			rc = printException(ex);
		}
		
		return rc;
	}

	public int processShow() {
		StatusRunnable statusRunnable = null;
		// The status thread is started only for text output and not on behalf of a dump. The
		// finally block shuts it down by passing 10000 to shutdown, even when a database exception
		// ends the run.
		if (!calledByDump && isFormatText()) {
			// only start up a thread for some commands with text response
			statusRunnable = new StatusRunnable(Thread
					.currentThread().getName(), this);
			ThreadPool
					.getInstance()
					.run(4, null, null,
							"Status for " + Thread.currentThread().getName(),
							null, false, statusRunnable, null, null);
		}
		
		try {
			// Resetting the counters here means a reused instance does not report numbers left
			// over from an earlier run.
			countCurrent = 0;
			countTotal = 0;
			
			if (!calledByDump) {
				printMessage("Traveler Database is checking the trash folder records for all devices...");
			}
			
			List<SelectTrashFolderEnablementIssues.ResultRow> rrs = SelectTrashFolderEnablementIssues
					.getArrayList();
			if (!rrs.isEmpty()) {
				countTotal = rrs.size();
				
				printMessage("");
				printMessage(countTotal + " devices have trash folder record issues and may need to be reset.");
	
				try {
					// Sorts by loginName in ascending order with null names first, for example
					// [null, "amy", "bob"]. If sorting throws, the failure is logged and the rows
					// are printed in the order the query returned them instead of aborting.
					Collections.sort(rrs,
							new Comparator<SelectTrashFolderEnablementIssues.ResultRow>() {
								public int compare(
										SelectTrashFolderEnablementIssues.ResultRow a,
										SelectTrashFolderEnablementIssues.ResultRow b) {
									if (null == a.loginName) {
										if (null == b.loginName) {
											return 0;
										}
										return -1;
									} else if (null == b.loginName) {
										return 1;
									}
									return a.loginName.compareTo(b.loginName);
								}
							});
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog
								.zIMPLinfo("com.pelrara.sync.admin.addin",
										"DbTrashCheck", "processShow", 197, 0,
										"Exception sorting users, so the users will be processed in an unsorted order",
										e);
					}
				}
				
				for (SelectTrashFolderEnablementIssues.ResultRow rr : rrs) {
					countCurrent++;
					printMessage("   User " + rr.loginName + " has device " + rr.deviceName + " which may need to be reset.");
					
					// The check comes after printing, so a maxCount of 3 prints exactly three
					// devices.
					if (maxCount <= countCurrent) {
						break;
					}
				}

				if (!calledByDump) {
					// This summary uses the full row count, the same value as countTotal, not the
					// number printed before the limit.
					printMessage(rrs.size() + " devices have trash folder record issues and may need to be reset.");
				}
			} else {
				printMessage("");
				printMessage("No devices found with trash folder record issues.");
			}
			
			if (!calledByDump) {
				printMessage("");
				printMessage("Command DbTrashCheck Show complete.");
			}
			
		} catch (DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "DbTrashCheck",
						"processShow", 227, 0, e);
			}
			printMessage("Unable to execute command due to a DBConnectionsAllUsedException.");
			return 0;
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DbTrashCheck",
						"processShow", 232, 0, e);
			}
			printMessage("Unable to execute command due to a PersistenceException.");
			return 0;
		} finally {
			if (null != statusRunnable) {
				statusRunnable.shutdown(10000); 
			}
		}
		
		return 0;
	}
	
	public int processRepair() {
		StatusRunnable statusRunnable = null;
		if (!calledByDump && isFormatText()) {
			// only start up a thread for some commands with text response
			statusRunnable = new StatusRunnable(Thread
					.currentThread().getName(), this);
			ThreadPool
					.getInstance()
					.run(4, null, null,
							"Status for " + Thread.currentThread().getName(),
							null, false, statusRunnable, null, null);
		}
		
		try {
			countCurrent = 0;
			countTotal = 0;
			
			if (!calledByDump) {
				printMessage("Traveler Database is checking the trash folder records for all devices...");
			}
			
			List<SelectTrashFolderEnablementIssues.ResultRow> rrs = SelectTrashFolderEnablementIssues
					.getArrayList();
			if (!rrs.isEmpty()) {
				countTotal = rrs.size();
				
				printMessage("");
				printMessage(countTotal + " devices have trash folder record issues and will be reset.");
	
				try {
					Collections.sort(rrs,
							new Comparator<SelectTrashFolderEnablementIssues.ResultRow>() {
								public int compare(
										SelectTrashFolderEnablementIssues.ResultRow a,
										SelectTrashFolderEnablementIssues.ResultRow b) {
									if (null == a.loginName) {
										if (null == b.loginName) {
											return 0;
										}
										return -1;
									} else if (null == b.loginName) {
										return 1;
									}
									return a.loginName.compareTo(b.loginName);
								}
							});
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog
								.zIMPLinfo("com.pelrara.sync.admin.addin",
										"DbTrashCheck", "processRepair", 309, 0,
										"Exception sorting users, so the users will be processed in an unsorted order",
										e);
					}
				}
				
				for (SelectTrashFolderEnablementIssues.ResultRow rr : rrs) {
					countCurrent++;
					printMessage("   User " + rr.loginName + " has device " + rr.deviceName + " which will be reset.");
					
					// Each reset runs ResetUser on the command text "Reset <deviceName>
					// <loginName>". Its output is captured in a byte buffer and only written to
					// the log at FINE level, so the admin sees only the one-line notice above.
					StringBuilder sbCmd = new StringBuilder();
					sbCmd.append("Reset");
					sbCmd.append(" " + rr.deviceName);
					sbCmd.append(" " + rr.loginName);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream printStream = new PrintStream(baos);
					ResetUser resetUser = new ResetUser();
					resetUser.disableAudit();
					resetUser.disableLookupRefresh();
					resetUser.disableCloudStopSyncBadUserSafety();
					resetUser.execute(sbCmd, Locale.ENGLISH, printStream, "true");
					if (XLog.isLoggable(XLog.FINE)) {
						XLog
								.zIMPLfine("com.pelrara.sync.admin.addin",
										"DbTrashCheck", "processRepair", 331, 0,
										baos.toString());
					}
					
					// The loop also stops when Dispatch reports a quit request. That check happens
					// only after the current device's reset has finished.
					if (maxCount <= countCurrent || com.pelrara.sync.dca.dispatch.Dispatch.isQuitRequested()) {
						break;
					}
				}

				printMessage("");
				// The limit text is chosen when countCurrent reached maxCount. For example, with
				// 10 devices and a maxCount of 4 it prints "4 out of 10 ... maximum 4". A stop on
				// a quit request uses the plain text.
				if (maxCount <= countCurrent) {
					printMessage(countCurrent + " out of " + countTotal + " devices had trash folder record issues and were reset.  Not all " + countTotal + " devices were reset as the maximum " + maxCount + " devices with trash folder issues was reached.");
				} else {
					printMessage(countCurrent + " out of " + countTotal + " devices had trash folder record issues and were reset.");
				}
			} else {
				printMessage("");
				printMessage("No devices found with trash folder record issues.");
			}
			
			if (!calledByDump) {
				printMessage("");
				printMessage("Command DbTrashCheck Repair complete.");
			}
			
		} catch (DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "DbTrashCheck",
						"processRepair", 367, 0, e);
			}
			printMessage("Unable to execute command due to a DBConnectionsAllUsedException.");
			return 0;
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DbTrashCheck",
						"processRepair", 372, 0, e);
			}
			printMessage("Unable to execute command due to a PersistenceException.");
			return 0;
		} finally {
			if (null != statusRunnable) {
				statusRunnable.shutdown(10000); 
			}
		}
		
		return 0;
	}
	
	@Override
	protected String getStatusMessage() {
		// Only Repair includes the current and total counts; every other subcommand gets the
		// generic in-progress message with the subcommand name.
		if ("Repair".equalsIgnoreCase(subCommand)) {
			return MsgResource.getMessage("NTS_DBTRASH_CHECK_IN_PROGRESS_WITH_COUNT",
					subCommand, Integer.valueOf(countCurrent), Integer.valueOf(countTotal));
		}
		return MsgResource.getMessage("NTS_DBTRASH_CHECK_IN_PROGRESS",
				subCommand);
	}
	
	@Override
	protected Remoteability getRemoteability() {
		return Remoteability.Any;
	}
	
}
