/*
 * Runs the "Move" admin command, which reads its first parameter as a subcommand keyword and sends
 * it to a matching branch in process(). Most branches check how many parameters are left and then
 * call MoveUserCommand static helpers, the MoveUserManager singleton, MoveUserMultiple, TDSUtil or
 * the Db2 DAO request methods, and print the result. Branches that take a user name pass it
 * through normalizeUser into the inherited dbInfo and read the canonical Traveler user back before
 * acting. When a branch is called from a servlet, it clears the message stream, writes a
 * serialized result object and returns MESSAGE_BYTE_ARRAY_STRING instead of rc. The
 * MoveUserCommand built by the most recent single-user branch is kept in a field, so that
 * responseReceived can later pass database credentials on to it.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.dao.db2.Db2MoveDaoImpl;
import com.pelrara.sync.admin.dao.db2.Db2UidDaoImpl;
import com.pelrara.sync.admin.dto.MoveInfo;
import com.pelrara.sync.db.MoveUserCommand;
import com.pelrara.sync.db.MoveUserManager;
import com.pelrara.sync.db.MoveUserMultiple;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.TDSUtil;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Admin command for moving Traveler users to another database server
 * 
 * <br>
 */
public class MoveUser extends AbstractAddinCommand {

	/**
	 * Destination server name, taken from the second parameter of the subcommands that need one;
	 * it is reassigned on every such call.
	 */
	private String destination;
	/**
	 * User argument as typed, then overwritten with dbInfo.getTravelerUser() once normalizeUser
	 * has filled the inherited dbInfo.
	 */
	private String user;
	/**
	 * Result of the last createConnection, executeMove, deleteMove or validateMove call; process()
	 * never uses it to set rc.
	 */
	private boolean isSuccess = false;
	/**
	 * Most recent single-user MoveUserCommand; stays null until a Test, Force, PreserveTargetData,
	 * Delete, Validate or single-user User branch creates one, and responseReceived relies on it.
	 */
	private MoveUserCommand muc = null;
	/**
	 * Printed by the N= forms of User and Cleanup when the multi-user move reports success, with
	 * moveFailed as the matching failure text.
	 */
	private static final String moveCompleted = "Move User command completed.";
	private static final String moveFailed = "Move User command failed.";

	/**
	 * Initialize a new instance of this class
	 */
	public MoveUser() {
		// Registers the command name "Move" with the help and usage message keys that usage()
		// prints.
		super("Move", "NTS_HELP_MOVE_USER", "NTS_HELP_MOVE_USAGE");
		setDebugCommand(true);
	}
	
	/**
	 * Process this command's main logic and return an exit code
	 * 
	 * @return the exit code for this command
	 */
	@Override
	public int process() {
		// Only two cases set rc to 1: no parameters at all, or the Subscriber branch missing a
		// parameter; every other usage error still returns 0.
		int rc = 0;
		String firstParm = "";
		try {
			// Incorrect usage, no parameter specified
			if (!hasMoreParameters()) {
				rc = 1;
				printMessage("Move User: Incorrect usage, no parameters specified.");
				usage();
			}
			else {
				// Keywords are matched ignoring case, except "?"; an unknown keyword matches no
				// branch and returns 0 silently.
				firstParm = nextParameter();
				if ("Help".equalsIgnoreCase(firstParm) || "?".equals(firstParm)) {
					printMessage("Usage");
					usage();
				}
				else if ("Quit".equalsIgnoreCase(firstParm)) {
					if (hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, too many parameters.");
						usage();
					}
					else {
						// Only sets the static isQuitRequested flag and reports completion; this
						// method neither waits for nor confirms that any running move stops.
						com.pelrara.sync.db.MoveUserCommand.isQuitRequested = true;
						printMessage("Move User: quit command completed.");
					}
				}
				else if ("Show".equalsIgnoreCase(firstParm)) {
					if (hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, too many parameters.");
						usage();
					}
					else {		
						// Prints the static summary from MoveUserCommand first, then lets the
						// manager print its own state through this command instance.
						printMessage(MoveUserCommand.showMove());
						MoveUserManager.getInstance().showMove(this);
						printMessage("Move User: show command completed.");
					}
				}
				else if ("ShowProgress".equalsIgnoreCase(firstParm)) {
					if (hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, too many parameters.");
						usage();
					}
					else {
						printMessage(MoveUserCommand.showProgress());
						printMessage("Move User: showProgress command completed.");
					}
				}
				else if ("ShowFailed".equalsIgnoreCase(firstParm)) {
					if (hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, too many parameters.");
						usage();
					}
					else {
						printMessage(MoveUserCommand.showFailed());
						printMessage("Move User: showFailed command completed.");
					}
				}
				else if ("ShowSucceededPending".equalsIgnoreCase(firstParm)) {
					if (hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, too many parameters.");
						usage();
					}
					else {
						printMessage(MoveUserCommand.showSucceededPending());
						printMessage("Move User: showSucceeded command completed.");
					}
				}
				else if ("ShowSucceeded".equalsIgnoreCase(firstParm)) {
					if (hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, too many parameters.");
						usage();
					}
					else {
						printMessage(MoveUserCommand.showSucceeded());
						printMessage("Move User: showSucceeded command completed.");
					}
				}
				else if ("showExcluded".equalsIgnoreCase(firstParm)) {
					if (hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, too many parameters.");
						usage();
					}
					else {
						// An empty exclude-list setting is shown as a fixed message instead of a
						// blank line.
						printMessage("Move User: " + (Configuration.NTS_MOVE_EXCLUDE_LIST.getString().isEmpty()?"Exclude List is Empty.":Configuration.NTS_MOVE_EXCLUDE_LIST.getString()));
						printMessage("Move User: showExclude command succeeded.");
					}
				}
				else if ("Clearall".equalsIgnoreCase(firstParm)) {
					if (hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, too many parameters.");
						usage();
					}
					else {
						// clearAll reports its outcome as a boolean, and only the message changes;
						// rc stays 0 either way.
						if (MoveUserCommand.clearAll()) {
							printMessage("Move User: clearAll command completed.");
						}
						else {
							printMessage("Move User: clearAll command failed.");
						}
					}
				}
				else if ("CountActiveTDS".equalsIgnoreCase(firstParm)) {
					if (hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, too many parameters.");
						usage();
					}
					else {
						// A negative count means the TDS lookup failed; zero or more is a real
						// count, and the trailing boolean chooses active (true) or inactive
						// (false) users, as the messages show.
						int c = TDSUtil.getCurrentAssignedUsers(0,0,null,true);
						if (c >= 0) {
							printMessage("Move User: Found " + c + " Active users assigned to this Traveler environment.");
							// The count is echoed back in the form the Test subcommand's N= option
							// accepts, so a result of 12 prints "test HOME N=12".
							printMessage("Move User: Use test HOME N=" + c + " to obtain the list of users.");
							printMessage("Move User: countActiveTDS command completed.");
						}
						else {
							printMessage("Move User: Error occurred retrieving data from TDS.");
							printMessage("Move User: countActiveTDS command failed.");
						}
					}
				}
				else if ("CountInactiveTDS".equalsIgnoreCase(firstParm)) {
					if (hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, too many parameters.");
						usage();
					}
					else {
						int c = TDSUtil.getCurrentAssignedUsers(0,0,null,false);
						if (c >= 0) {
							printMessage("Move User: Found " + c + " Inactive users assigned to this Traveler environment.");
							printMessage("Move User: countInactiveTDS command completed.");
						}
						else {
							printMessage("Move User: Error occurred retrieving data from TDS.");
							printMessage("Move User: countInactiveTDS command failed.");
						}
					}
				}
				else if ("TestConnections".equalsIgnoreCase(firstParm)) {
					if (hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, too many parameters.");
						usage();
					}
					else {
						// A single boolean covers every cluster; the console message only points
						// to the logs to find out which database failed.
						boolean _isSuccess = MoveUserCommand.checkDBConnections();
						if (_isSuccess) {
							printMessage("Move User: This server successfully connected to the database of all clusters in this site.");
						}
						else {
							printMessage("Move User: This server failed to connect to a database for a cluster in this site. Check the NTSActivity logs for more info.");
						}
					}
				}
				else if ("Clear".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						// All remaining parameters are joined, so user names that contain spaces
						// reach normalizeUser intact.
						user = getAllRemainingParameters();								
						normalizeUser(user, null, dbInfo, true, false);
						user = dbInfo.getTravelerUser();
						if (MoveUserCommand.clearFlag(user)) {
							printMessage("Move User: Clear command succeeded.");
						}
						else {
							printMessage("Move User: Clear command failed.");
						}
					}
				}
				else if ("CompleteServer".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						String subscriberId = getAllRemainingParameters();	
						// The subscriber id is the rest of the line; the manager returns a
						// MoveInfo that is either serialized for a servlet caller or printed as
						// text.
						MoveInfo retMoveInfo = MoveUserManager.getInstance().completeMove(subscriberId);
						if (super.isSentByServlet()) {
							clearMessageStream();
							printObjectToString(retMoveInfo);
							// Returning this constant instead of rc tells the base class that the
							// message stream holds a serialized object, not text lines.
							return MESSAGE_BYTE_ARRAY_STRING;
						} else {
							printMessage(retMoveInfo.toString());
						}
					}							
				}
				else if ("CompleteServlet".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						// CompleteServlet needs three values in order: primary server, subscriber
						// id, then customer id from the rest of the line; it prints nothing once
						// the request is sent.
						final String primaryServer = nextParameter();
						if (!hasMoreParameters()) {
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						}
						else {
							String subscriberId = nextParameter();
							if (!hasMoreParameters()) {
								printMessage("Move User: Incorrect usage, not enough parameters.");
								usage();
							}
							else {
								String customerId = getAllRemainingParameters();	
								Db2MoveDaoImpl.sendRequest(primaryServer, subscriberId, customerId);
							}
						}
					}							
				}
				else if ("Fail".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						String subscriberId = getAllRemainingParameters();	
						// Mirrors CompleteServer, but asks the manager to mark the move as failed
						// instead of completed.
						MoveInfo retMoveInfo = MoveUserManager.getInstance().failMove(subscriberId);
						if (super.isSentByServlet()) {
							clearMessageStream();
							printObjectToString(retMoveInfo);
							return MESSAGE_BYTE_ARRAY_STRING;
						} else {
							printMessage(retMoveInfo.toString());
						}
					}							
				}
				else if ("MoveFailed".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						user = getAllRemainingParameters();								
						normalizeUser(user, null, dbInfo, true, false);
						user = dbInfo.getTravelerUser();
						// Only sets the fail flag for the normalized user; MoveSucceeded below
						// does the same with the success flag.
						if (MoveUserCommand.failFlag(user)) {
							printMessage("Move User: fail flag set.");
						}
						else {
							printMessage("Move User: fail flag failed to be set.");
						}
					}
				}
				else if ("MoveSucceeded".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						user = getAllRemainingParameters();								
						normalizeUser(user, null, dbInfo, true, false);
						user = dbInfo.getTravelerUser();
						if (MoveUserCommand.successFlag(user)) {
							printMessage("Move User: success flag set.");
						}
						else {
							printMessage("Move User: success flag failed to be set.");
						}
					}
				}
				else if ("Uid".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						// The count defaults to 50 and can only be lowered: "Uid 10" gives 10,
						// "Uid 200" gives 50, and text that is not a number is logged and leaves
						// 50. A negative number makes the loop run zero times.
						int count = 50;
						List<Long> unidList = new ArrayList<Long>(); 
						try {
							count = Math.min(count, Integer.valueOf(getAllRemainingParameters()));
						} catch (Exception e) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.admin.addin", "MoveUser", "process", 442, 0, e);
							}
						}
						// The loop gives up after the third PersistenceException, so the list can
						// hold fewer UIDs than count; UIDs obtained before the stop are kept.
						int exceptionLimit = 3;
						for (int i = 0; i < count; i++) {
							try {
								unidList.add(ServerUIDManager.getUID());
							} catch (PersistenceException e) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.admin.addin", "MoveUser", "process", 454, 0, e.getMessage());
								}
								if (--exceptionLimit < 1) {
									break;
								}
							}
						}
						// A servlet caller gets only the serialized list; console output adds the
						// table of known servers before the UIDs.
						if (super.isSentByServlet()) {
							clearMessageStream();
							printObjectToString(unidList);
							return MESSAGE_BYTE_ARRAY_STRING;
						} else {
							printMessage("Servers:");
							for (TravelerServerInfo tsi : TravelerServerInfo.getServers()) {
								printMessage("LID="+tsi.getLid()+" Name="+tsi.getName()+" IP="+tsi.getIp()+" HostName="+tsi.getHostname());
							}							
							printMessage("Unid List:");
							int i = 0;
							// A failure while printing is logged, and the remaining UIDs are not
							// printed.
							try {
								for (; i < unidList.size(); i++) {
									printMessage(unidList.get(i).toString());
								}
							} catch (Exception e) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.admin.addin", "MoveUser", "process", 486, 0, e);
								}
							}
						}
					}							
				}
				else if ("UidServlet".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						// UidServlet reads the target server and then a single count parameter;
						// anything after the count is ignored.
						final String primaryServer = nextParameter();
						if (!hasMoreParameters()) {
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						} else {
							try {
								int count = 50;
								try {
									// Only NumberFormatException is caught here, so a bad count is
									// logged and stays 50, as in the Uid branch.
									count = Math.min(count, Integer.valueOf(nextParameter()));
								} catch (NumberFormatException e) {
									if (XLog.isLoggable(XLog.SEVERE)) {
										XLog.zIMPLerror("com.pelrara.sync.admin.addin", "MoveUser", "process", 520, 0, "UID Count will default to 50." + e.getMessage());
									}
								}
								// The result is cast to LinkedList; any exception from the request
								// or the cast is handled by the outer catch, which logs it and
								// falls through without serialized output.
								final LinkedList<Long> lguids = (LinkedList<Long>) Db2UidDaoImpl.sendRequest(primaryServer, String.valueOf(count));
								// A null or empty result is only logged; it is still serialized
								// and returned to the caller.
								if (null == lguids || lguids.isEmpty()) {
									if (XLog.isLoggable(XLog.SEVERE)) {
										XLog.zIMPLerror("com.pelrara.sync.admin.addin", "MoveUser", "process", 528, 0, "LinkedList lguids is empty after sending api request for Uids to target "+primaryServer);
									}
								}
								clearMessageStream();
								printObjectToString(lguids);
								return MESSAGE_BYTE_ARRAY_STRING;
							} catch (Exception e) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.admin.addin", "MoveUser", "process", 539, 0, e.getMessage());
								}
							}
						}
					}							
				}
				else if ("Test".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						destination = nextParameter();
						if (!hasMoreParameters()) {
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						}
						else {
							user = getAllRemainingParameters();
							// N= selects a range instead of a single user: "N=5" gives start 0 and
							// count 5, and "N=10,5" gives start 10 and count 5. "N=,5" has its
							// comma at index 0, so the whole ",5" is parsed, fails, and prints
							// usage.
							if (user.startsWith("N=") || user.startsWith("n=")) {
								String n = user.substring(2);
								int count = 0;
								int start = 0;
								try {
									int i = n.indexOf(',');
									if (i >0) {
										start = Integer.valueOf(n.substring(0, i));
										count = Integer.valueOf(n.substring(i+1));
									} else {
										count = Integer.valueOf(n);
									}
								} catch (NumberFormatException ne) {
									printMessage("Move User: Incorrect usage, N= followed by invalid number.");
									usage();
									return rc;
								}
								// The Test form only lists the users that could be moved, through
								// getUserList(true), and the object's state; it does not move
								// anyone.
								MoveUserMultiple mum = new MoveUserMultiple(start, count, destination);
								printMessage("Move User: Movable users found: " + mum.getUserList(true));
								printMessage(mum.toString());
								printMessage("Move User: Test command completed.");
							}
							else {
								// For a single user, Test only opens a connection to the
								// destination database and prints the command's state.
								normalizeUser(user, null, dbInfo, true, false);
								user = dbInfo.getTravelerUser();								
								muc = new MoveUserCommand(user, destination);
								isSuccess = muc.createConnection();
								if (isSuccess) {
									printMessage("Move User: Test connection succeeded to destination database server");
								}
								else {
									printMessage("Move User: Test connection failed to destination database server");
								}
								printMessage(muc.toString());
							}
						}
					}
				}
				else if ("Force".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						destination = nextParameter();
						if (!hasMoreParameters()) {
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						}
						else {
							user = getAllRemainingParameters();								
							normalizeUser(user, null, dbInfo, true, false);
							user = dbInfo.getTravelerUser();								
							// Same path as a single-user User move, but with constructor flags
							// (true, false); PreserveTargetData below passes (false, true).
							muc = new MoveUserCommand(user, destination, true, false);
							isSuccess = muc.executeMove();
						}
					}
				}
				else if ("PreserveTargetData".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						destination = nextParameter();
						if (!hasMoreParameters()) {
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						}
						else {
							user = getAllRemainingParameters();								
							normalizeUser(user, null, dbInfo, true, false);
							user = dbInfo.getTravelerUser();								
							muc = new MoveUserCommand(user, destination, false, true);
							isSuccess = muc.executeMove();
						}
					}
				}
				else if ("Delete".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						destination = nextParameter();
						if (!hasMoreParameters()) {
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						}
						else {
							user = getAllRemainingParameters();							
							normalizeUser(user, null, dbInfo, true, false);
							user = dbInfo.getTravelerUser();								
							muc = new MoveUserCommand(user, destination);
							// Deletes the user's move through the two-argument MoveUserCommand,
							// with deleteMove given true.
							isSuccess = muc.deleteMove(true);
						}
					}
				}
				else if ("Subscriber".equalsIgnoreCase(firstParm)) {
					// Validate the subscriber's move with the target
					if (!hasMoreParameters()) {
						rc = 1;
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						destination = nextParameter();
						if (!hasMoreParameters()) {
							rc = 1;
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						}
						else {
							String subscriber = getAllRemainingParameters();								
							// Unlike the user-based branches, the subscriber string goes to the
							// manager unnormalized, and the returned MoveInfo is always printed as
							// text.
							printMessage(MoveUserManager.getInstance().validateMove(subscriber, destination, true).toString());
						}
					}
				}
				else if ("Validate".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						destination = nextParameter();
						if (!hasMoreParameters()) {
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						}
						else {
							user = getAllRemainingParameters();								
							normalizeUser(user, null, dbInfo, true, false);
							user = dbInfo.getTravelerUser();								
							muc = new MoveUserCommand(user, destination);
							// Validate goes through a MoveUserCommand instance; ValidateAPI and
							// ExecuteAPI call the manager's validateMove instead, with false and
							// true respectively.
							isSuccess = muc.validateMove(true);
							if (isSuccess) {
								printMessage("Move User: Move data validation succeeded with target server.");
							}
							else {
								printMessage("Move User: Move data validation failed with target server.");
							}
						}
					}
				}
				else if ("ValidateAPI".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						destination = nextParameter();
						if (!hasMoreParameters()) {
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						}
						else {
							user = getAllRemainingParameters();								
							normalizeUser(user, null, dbInfo, true, false);
							user = dbInfo.getTravelerUser();								
							// The only difference between this branch and ExecuteAPI is the false
							// passed as the third argument.
							MoveInfo retMoveInfo = MoveUserManager.getInstance().validateMove(user, destination, false);
							if (super.isSentByServlet()) {
								clearMessageStream();
								printObjectToString(retMoveInfo);
								return MESSAGE_BYTE_ARRAY_STRING;
							} else {
								printMessage(retMoveInfo.toString());
							}
						}
					}
				}
				else if ("ExecuteAPI".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						destination = nextParameter();
						if (!hasMoreParameters()) {
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						}
						else {
							user = getAllRemainingParameters();								
							normalizeUser(user, null, dbInfo, true, false);
							user = dbInfo.getTravelerUser();								
							MoveInfo retMoveInfo = MoveUserManager.getInstance().validateMove(user, destination, true);
							if (super.isSentByServlet()) {
								clearMessageStream();
								printObjectToString(retMoveInfo);
								return MESSAGE_BYTE_ARRAY_STRING;
							} else {
								printMessage(retMoveInfo.toString());
							}
						}
					}
				}
				else if ("User".equalsIgnoreCase(firstParm)) {
					// Move a single user, or several users with N=
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						destination = nextParameter();
						if (!hasMoreParameters()) {
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						}
						else {
							user = getAllRemainingParameters();
							// The same N= parsing as in Test applies here, and a bad number
							// returns early with rc 0.
							if (user.startsWith("N=") || user.startsWith("n=")) {
								String n = user.substring(2);
								int count = 0;
								int start = 0;
								try {
									int i = n.indexOf(',');
									if (i >0) {
										start = Integer.valueOf(n.substring(0, i));
										count = Integer.valueOf(n.substring(i+1));
									} else {
										count = Integer.valueOf(n);
									}
								} catch (NumberFormatException ne) {
									printMessage("Move User: Incorrect usage, N= followed by invalid number.");
									usage();
									return rc;
								}
								MoveUserMultiple mum = new MoveUserMultiple(start, count, destination);
								// The install type chooses the source of the user list: TDS-based
								// moves when true, the account table otherwise. User passes true
								// to the TDS method, while Cleanup passes false.
								if (Configuration.isInstallLotusLive()) {
									if (mum.executeMultipleMovesUsingTDS(true)) {
										printMessage(moveCompleted);
									} else {
										printMessage(moveFailed);
									}
								} else {
									if (mum.executeMultipleMovesUsingAccountTable()) {
										printMessage(moveCompleted);
									} else {
										printMessage(moveFailed);
									}									
								}
							}
							else {
								normalizeUser(user, null, dbInfo, true, false);
								user = dbInfo.getTravelerUser();								
								// A single-user move keeps this MoveUserCommand in muc, so
								// responseReceived can reach it while the move waits for
								// credentials.
								muc = new MoveUserCommand(user, destination);
								isSuccess = muc.executeMove();
							}
						}
					}
				}
				else if ("Cleanup".equalsIgnoreCase(firstParm)) {
					if (!hasMoreParameters()) {
						printMessage("Move User: Incorrect usage, not enough parameters.");
						usage();
					}
					else {
						destination = nextParameter();
						if (!hasMoreParameters()) {
							printMessage("Move User: Incorrect usage, not enough parameters.");
							usage();
						}
						else {
							user = getAllRemainingParameters();
							if (user.startsWith("N=") || user.startsWith("n=")) {
								String n = user.substring(2);
								int count = 0;
								int start = 0;
								try {
									int i = n.indexOf(',');
									if (i >0) {
										start = Integer.valueOf(n.substring(0, i));
										count = Integer.valueOf(n.substring(i+1));
									} else {
										count = Integer.valueOf(n);
									}
								} catch (NumberFormatException ne) {
									printMessage("Move User: Incorrect usage, N= followed by invalid number.");
									usage();
									return rc;
								}
								// Cleanup accepts only the N= range form; on the account-table
								// path it runs the same call as User.
								MoveUserMultiple mum = new MoveUserMultiple(start, count, destination);
								if (Configuration.isInstallLotusLive()) {
									if (mum.executeMultipleMovesUsingTDS(false)) {
										printMessage(moveCompleted);
									} else {
										printMessage(moveFailed);
									}
								} else {
									if (mum.executeMultipleMovesUsingAccountTable()) {
										printMessage(moveCompleted);
									} else {
										printMessage(moveFailed);
									}									
								}
							}
							else {
								// A plain user name is rejected here, unlike in User, and the
								// method returns with rc 0.
								printMessage("Move User: Incorrect usage, the command must include N=##.");
								usage();
								return rc;
							}
						}
					}
				}
			}	
		}
		catch (Exception e) {
			// Any exception from a branch ends up here: its message is printed and logged, and rc
			// keeps whatever value it had.
			printMessage(e.getMessage() + " " + e.getStackTrace());
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin", "MoveUser", "process", 937, 0, e);
			}
		}
		return rc;
	}
	/**
	 * Passes the received credentials and driver/URL to the last single-user MoveUserCommand; if
	 * none has been created on this instance, they are ignored.
	 */
	public void responseReceived(String[] creds, String db2Driver, String db2URL) {
		if (null != muc) {
			muc.responseReceived(creds, db2Driver, db2URL);
		}
	}
	
	@Override
	public void commandComplete(ServerCommandTracker tracker) {
		// Adds nothing beyond the base class behaviour.
		super.commandComplete(tracker);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#getRemoteability()
	 */
	@Override
	protected Remoteability getRemoteability() {
		// Declares the command LocalOnly through the base class's remoteability hook.
		return Remoteability.LocalOnly;
	}
}
