/*
 * Runs the "Client" admin command: it reads a subcommand and its arguments in order, hands each
 * request to the ClientManager singleton, and turns the manager's return code into a printed
 * message and an exit code. Exit code 0 means success or no change, 1 means bad usage, 2 means a
 * bad user or group entry, and 4 means the manager refused the operation. Each subcommand that
 * really changes client data calls tellOtherServersToRefresh. That method sends a "Client Refresh"
 * command to the other servers, but only when HADR is active.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.ClientManager;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.MsgResource;

public class Client extends AbstractAddinCommand {

	/**
	 * Set from the first parameter and then used to pick a branch. If no parameters are given it
	 * is never assigned, so it stays null and the final else branch reports the missing subcommand
	 * using the command name.
	 */
	private String subCommand;

	public Client() {
		// Passes the command name and the message keys for help and usage text to the base add-in
		// command.
		super("Client", "NTS_HELP_CLIENT", "NTS_USAGE_CLIENT");
	}

	/**
	 * Returns rc, and each later failure overwrites the value set by an earlier one. For example,
	 * in AddAssignment with entries "x,y": if x gets RC_INVALID_VERSION (rc 4) and y then throws
	 * NTSBadUserException, the method returns 2, not 4.
	 */
	public int process(){
		int rc = 0;
		String msg = null;
		try {
			// Parameters are read in order, so the subcommand must come before the type, level and
			// user list that the branches read next.
			if (hasMoreParameters()) {
				subCommand = nextParameter();
			}
			// Subcommand names are matched without regard to case, so "show" and "SHOW" both reach
			// this branch.
			if ("Show".equalsIgnoreCase(subCommand)) {
				String clientTypeStr = "*";
				// The client type filter is read only when exactly one parameter remains. "Client
				// Show X" filters on X, but "Client Show X Y" ignores both and uses "*".
				if (1 == this.getRemainingParameterCount()) {
					clientTypeStr = nextParameter();
				}
				ClientManager.getInstance().printStatus(this, clientTypeStr, false);

			} else if ("Refresh".equalsIgnoreCase(subCommand)) {
				// The option may be missing. The check below accepts null as well as FULL and
				// PATCH in any case, and passes the value to loadMap unchanged.
				String updateOption = nextParameter();
				if (null == updateOption || "FULL".equalsIgnoreCase(updateOption) || "PATCH".equalsIgnoreCase(updateOption)) {
					boolean bDBChanged = ClientManager.getInstance().loadMap(updateOption);
					// Other servers are told to refresh only when loadMap reports a change in the
					// database. A refresh that finds nothing new sends nothing.
					if (bDBChanged) {
						msg = "Clients were refreshed successfully and there were changes.";
						tellOtherServersToRefresh();
					} else {
						msg = "Clients were refreshed successfully and there were no changes.";
					}
					// The message is traced at FINEST before it goes to the admin output, so the
					// log holds the same text the user saw.
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Client", "process", 66, 0, msg);
					}
					printMessage(msg);

				} else {
				// An option other than FULL or PATCH ends here with rc 1. The usage message is
				// built from subCommand, not from the rejected option.
				msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
				printMessage(msg);
				this.usage();
				rc = 1 ;
				}	
			} else if ("Promote".equalsIgnoreCase(subCommand)) {
				// Promote needs exactly two more parameters, type then level. Any other count
				// prints usage and returns 1 without calling the manager.
				if (2 == this.getRemainingParameterCount()) {
					String type = nextParameter();
					String level = nextParameter();
					int rcCommand = ClientManager.getInstance().promote(type, level);
                     // Only RC_SUCCESS triggers a broadcast. RC_SUCCESS_NO_CHANGE is reported but
                     // leaves rc at 0, and every other code, including unexpected ones, sets rc to
                     // 4 with the numeric code shown in the message.
                     if (ClientManager.RC_SUCCESS == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was promoted.";
						tellOtherServersToRefresh();
				 	} else if (ClientManager.RC_SUCCESS_NO_CHANGE == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was not promoted because it is already the default.";
					} else if (ClientManager.RC_INVALID_VERSION == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was not promoted because the level is invalid.";
						rc = 4;
					} else if (ClientManager.RC_INVALID_CLIENT_TYPE == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was not promoted because the client type is invalid.";
						rc = 4;
					} else if (ClientManager.RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was not promoted because it was not found.";
						rc = 4;
					} else if (ClientManager.RC_PROMOTE_PROHIBITED_BY_VERSIONS == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was not promoted because all of the servers are not at the required level.";
						rc = 4;
					} else {
						msg = "Level " + level + " for the client type " + type + " was not promoted because of an unknown error (" + rcCommand + ").";
						rc = 4;
					}
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Client", "process", 127, 0, msg);
					}
					printMessage(msg);

				} else {
					msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
					printMessage(msg);
					this.usage();
					rc = 1 ;
				}	

			} else if ("Delete".equalsIgnoreCase(subCommand)) {
				// Delete uses the same shape as Promote: exactly two parameters, one manager call,
				// and one message for each return code.
				if (2 == this.getRemainingParameterCount()) {
					String type = nextParameter();
					String level = nextParameter();
					int rcCommand = ClientManager.getInstance().delete(type, level);
				    if (ClientManager.RC_SUCCESS == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was deleted.";
						tellOtherServersToRefresh();
					} else if (ClientManager.RC_SUCCESS_NO_CHANGE == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was not deleted because it was already deleted.";
					} else if (ClientManager.RC_INVALID_VERSION == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was not deleted because the level is invalid.";
						rc = 4;
					} else if (ClientManager.RC_INVALID_CLIENT_TYPE == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was not deleted because the client type is invalid.";
						rc = 4;
					} else if (ClientManager.RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was not deleted because it was not found.";
						rc = 4;
					} else if (ClientManager.RC_DELETE_DEFAULT_NOT_ALLOWED == rcCommand) {
						msg = "Level " + level + " for the client type " + type + " was not deleted because it is currently the default, and the default cannot be deleted.";
						rc = 4;
					} else {
						msg = "Level " + level + " for the client type " + type + " was not deleted because of an unknown error (" + rcCommand + ").";
						rc = 4;
					}
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Client", "process", 188, 0, msg);
					}
					printMessage(msg);

				} else {
					msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
					printMessage(msg);
					this.usage();
					rc = 1 ;
				}	
			} else if ("AddAssignment".equalsIgnoreCase(subCommand)) {
				// More than two parameters are needed: type, level, and at least one user or
				// group. Everything after the level is read as one string of comma-separated
				// entries.
				if (2 < this.getRemainingParameterCount()) {
					String type = nextParameter();
					String level = nextParameter();
					// This flag is set when any entry is added, so the other servers get a single
					// refresh after the loop instead of one per entry.
					boolean bTellOtherServersToRefresh = false;
				    // Splitting "a, b" gives "a" and " b". The trim inside the loop turns the
				    // second into "b" before it is normalized.
				    String [] userOrGroupIds = getAllRemainingParameters().split(",");
				    int rcCommand;
				    for(String userOrGroupId : userOrGroupIds) {
                        try {
                            userOrGroupId = normalizeUserOrGroup(userOrGroupId.trim());
                            // Each entry becomes the logging context before its manager call, so
                            // trace lines can be matched to the user or group being handled.
                            XLog.setLoggingContext(userOrGroupId);
                            rcCommand = ClientManager.getInstance().addAssignment(type, level, userOrGroupId);
                            if (ClientManager.RC_SUCCESS == rcCommand) {
                                msg = "User or group " + userOrGroupId + " was added to the assignment list for the client type " + type + " and level " + level + ".";
                                bTellOtherServersToRefresh = true;
                            } else if (ClientManager.RC_SUCCESS_NO_CHANGE == rcCommand) {
                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because it was already in the assignment list.";
                            } else if (ClientManager.RC_INVALID_VERSION == rcCommand) {
                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because the level is invalid.";
                                rc = 4;
                            } else if (ClientManager.RC_INVALID_USER_OR_GROUP == rcCommand) {
                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because the user or group is invalid.";
                                rc = 4;
                            } else if (ClientManager.RC_INVALID_CLIENT_TYPE == rcCommand) {
                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because the client type is invalid.";
                                rc = 4;
                            } else if (ClientManager.RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND == rcCommand) {
                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because the level for the client type was not found.";
                                rc = 4;
                            } else {
                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because of an unknown error (" + rcCommand + ").";
                                rc = 4;
                            }
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Client", "process", 266, 0, msg);
                            }
                            printMessage(msg);
                        } catch (NTSBadUserException ex) {
                            rc = 2;
                        }
				    }
				    // The broadcast happens after the whole list is processed. Changes that
				    // succeeded are still shared even if other entries failed.
				    if (bTellOtherServersToRefresh) {
						tellOtherServersToRefresh();
					}

				} else {
					msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
					printMessage(msg);
					this.usage();
					rc = 1 ;
				}	
			} else if ("RemoveAssignment".equalsIgnoreCase(subCommand)) {
				if (2 < this.getRemainingParameterCount()) {
					String type = nextParameter();
					String level = nextParameter();
					boolean bTellOtherServersToRefresh = false;
					String remaining = getAllRemainingParameters();
					int rcCommand;
					// Only a remainder that is exactly "*" clears the whole list in one call. A
					// "*" inside a longer list such as "a,*" goes through the per-entry path.
					if ("*".equals(remaining)) {
						rcCommand = ClientManager.getInstance().removeAssignment(type, level, "*");
						if (ClientManager.RC_SUCCESS == rcCommand) {
							msg = "All users and groups were removed from the assignment list for the client type " + type + " and level " + level + ".";
							bTellOtherServersToRefresh = true;
						} else if (ClientManager.RC_SUCCESS_NO_CHANGE == rcCommand) {
							msg = "No users or groups were removed from the assignment list for the client type " + type + " and level " + level + " because there were no users or groups in the assignment list.";
						} else if (ClientManager.RC_INVALID_VERSION == rcCommand) {
							msg = "No users or groups were removed from the assignment list for the client type " + type + " and level " + level + " because the level is invalid.";
							rc = 4;
						} else if (ClientManager.RC_INVALID_USER_OR_GROUP == rcCommand) {
							msg = "No users or groups were removed from the assignment list for the client type " + type + " and level " + level + " because * is invalid.";
							rc = 4;
						} else if (ClientManager.RC_INVALID_CLIENT_TYPE == rcCommand) {
							msg = "No users or groups were removed from the assignment list for the client type " + type + " and level " + level + " because the client type is invalid.";
							rc = 4;
						} else if (ClientManager.RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND == rcCommand) {
							msg = "No users or groups were removed from the assignment list for the client type " + type + " and level " + level + " because the level for the client type was not found.";
							rc = 4;
						} else {
							msg = "No users or groups were removed from the assignment list for the client type " + type + " and level " + level + " because of an unknown error (" + rcCommand + ").";
							rc = 4;
						}
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Client", "process", 346, 0, msg);
						}
						printMessage(msg);
						
					} else {
					    // Each entry goes through the same trim, normalize and set-context steps
					    // as in AddAssignment before removeAssignment is called.
					    String [] userOrGroupIds = remaining.split(",");
					    for(String userOrGroupId : userOrGroupIds) {
	                        try {
	                            userOrGroupId = normalizeUserOrGroup(userOrGroupId.trim());
	                            XLog.setLoggingContext(userOrGroupId);
	                            rcCommand = ClientManager.getInstance().removeAssignment(type, level, userOrGroupId);
	                            if (ClientManager.RC_SUCCESS == rcCommand) {
	                                msg = "User or group " + userOrGroupId + " was removed from the assignment list for the client type " + type + " and level " + level + ".";
	                                bTellOtherServersToRefresh = true;
	                            } else if (ClientManager.RC_SUCCESS_NO_CHANGE == rcCommand) {
	                                msg = "User or group " + userOrGroupId + " was not removed from the assignment list for the client type " + type + " and level " + level + " because it was not in the assignment list.";
	                                rc = 4;
	                            } else if (ClientManager.RC_INVALID_VERSION == rcCommand) {
	                                msg = "User or group " + userOrGroupId + " was not removed from the assignment list for the client type " + type + " and level " + level + " because the level is invalid.";
	                                rc = 4;
	                            } else if (ClientManager.RC_INVALID_USER_OR_GROUP == rcCommand) {
	                                msg = "User or group " + userOrGroupId + " was not removed from the assignment list for the client type " + type + " and level " + level + " because the user or group is invalid.";
	                                rc = 4;
	                            } else if (ClientManager.RC_INVALID_CLIENT_TYPE == rcCommand) {
	                                msg = "User or group " + userOrGroupId + " was not removed from the assignment list for the client type " + type + " and level " + level + " because the client type is invalid.";
	                                rc = 4;
	                            } else if (ClientManager.RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND == rcCommand) {
	                                msg = "User or group " + userOrGroupId + " was not removed from the assignment list for the client type " + type + " and level " + level + " because the level for the client type was not found.";
	                                rc = 4;
	                            } else {
	                                msg = "User or group " + userOrGroupId + " was not removed from the assignment list for the client type " + type + " and level " + level + " because of an unknown error (" + rcCommand + ").";
	                                rc = 4;
	                            }
	                            if (XLog.isLoggable(XLog.FINEST)) {
	                                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Client", "process", 410, 0, msg);
	                            }
	                            printMessage(msg);
	                        } catch (NTSBadUserException ex) {
	                            rc = 2;
	                        }
					    }
					}
					// The broadcast runs in both the "*" case and the list case whenever anything
					// was removed.
					if (bTellOtherServersToRefresh) {
						tellOtherServersToRefresh();
					}

				} else {
					msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
					printMessage(msg);
					this.usage();
					rc = 1 ;
				}	
			} else if ("SetAssignment".equalsIgnoreCase(subCommand)) {
				// SetAssignment replaces the list. It first removes every assignment with "*",
				// then adds the new entries one by one.
				if (2 < this.getRemainingParameterCount()) {
					String type = nextParameter();
					String level = nextParameter();
					boolean bTellOtherServersToRefresh = false;
					// The list is cleared before any new entry is checked. If every add then
					// fails, the list stays empty, and the broadcast still goes out because the
					// clear succeeded.
					int rcCommandDelete = ClientManager.getInstance().removeAssignment(type, level, "*");
					if (ClientManager.RC_SUCCESS == rcCommandDelete) {
						bTellOtherServersToRefresh = true;
					} else if (ClientManager.RC_INVALID_VERSION == rcCommandDelete) {
						msg = "The assignment list was not changed for the client type " + type + " and level " + level + " because the level is invalid.";
						rc = 4;
					} else if (ClientManager.RC_INVALID_USER_OR_GROUP == rcCommandDelete) {
						msg = "The assignment list was not changed for the client type " + type + " and level " + level + " because * is invalid.";
						rc = 4;
					} else if (ClientManager.RC_INVALID_CLIENT_TYPE == rcCommandDelete) {
						msg = "The assignment list was not changed for the client type " + type + " and level " + level + " because the client type is invalid.";
						rc = 4;
					} else if (ClientManager.RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND == rcCommandDelete) {
						msg = "The assignment list was not changed for the client type " + type + " and level " + level + " because the level for the client type was not found.";
						rc = 4;
					} else if (ClientManager.RC_SUCCESS_NO_CHANGE != rcCommandDelete) {
						msg = "The assignment list was not changed for the client type " + type + " and level " + level + " because of an unknown error (" + rcCommandDelete + ").";
						rc = 4;
					}
					// Testing rc for 4 works because nothing before this point in the branch
					// changes rc. Any failure of the clear skips all the adds.
					if (4 == rc) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Client", "process", 488, 0, msg);
						}
						printMessage(msg);

					} else {
					    // The entries are read only after the clear has succeeded. They are split
					    // and normalized the same way as in AddAssignment.
					    String [] userOrGroupIds = getAllRemainingParameters().split(",");
					    int rcCommandAdd;
					    for(String userOrGroupId : userOrGroupIds) {
	                        try {
	                            userOrGroupId = normalizeUserOrGroup(userOrGroupId.trim());
	                            XLog.setLoggingContext(userOrGroupId);
	                            rcCommandAdd = ClientManager.getInstance().addAssignment(type, level, userOrGroupId);
	                            if (ClientManager.RC_SUCCESS == rcCommandAdd) {
	                                msg = "User or group " + userOrGroupId + " was added to the assignment list for the client type " + type + " and level " + level + ".";
	                                bTellOtherServersToRefresh = true;
	                            } else if (ClientManager.RC_SUCCESS_NO_CHANGE == rcCommandAdd) {
	                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because it was already in the assignment list.";
	                            } else if (ClientManager.RC_INVALID_VERSION == rcCommandAdd) {
	                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because the level is invalid.";
	                                rc = 4;
	                            } else if (ClientManager.RC_INVALID_USER_OR_GROUP == rcCommandAdd) {
	                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because the user or group is invalid.";
	                                rc = 4;
	                            } else if (ClientManager.RC_INVALID_CLIENT_TYPE == rcCommandAdd) {
	                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because the client type is invalid.";
	                                rc = 4;
	                            } else if (ClientManager.RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND == rcCommandAdd) {
	                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because the level for the client type was not found.";
	                                rc = 4;
	                            } else {
	                                msg = "User or group " + userOrGroupId + " was not added to the assignment list for the client type " + type + " and level " + level + " because of an unknown error (" + rcCommandAdd + ").";
	                                rc = 4;
	                            }
	                            if (XLog.isLoggable(XLog.FINEST)) {
	                                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Client", "process", 552, 0, msg);
	                            }
	                            printMessage(msg);
	                        } catch (NTSBadUserException ex) {
	                            rc = 2;
	                        }
					    }
					}
					// The flag may already be set by a successful clear, so a refresh is sent even
					// when no entry could be added.
					if (bTellOtherServersToRefresh) {
						tellOtherServersToRefresh();
					}

				} else {
					msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
					printMessage(msg);
					this.usage();
					rc = 1 ;
				}	
			} else {
				// No subcommand gives the usage message with the command name, and an unknown
				// subcommand gives a different message that names it. Both return 1.
				if (null == subCommand) {
					msg = MsgResource.getMessage("NTS_ADMN_509", getName());
				} else {
					msg = MsgResource.getMessage("NTS_ADMN_003", subCommand);
				}
				printMessage(msg);
				this.usage();
				rc = 1 ;
			}
		} catch (Exception ex) {
			// Any exception not handled inside the branches goes to printException, and its return
			// value becomes the exit code.
			rc = this.printException(ex);
		}
		return rc ;
	}
	protected AbstractAddinCommand.Remoteability getRemoteability() {
		// This command is marked LocalOnly. Other servers learn about changes only through the
		// explicit refresh broadcast below.
		return AbstractAddinCommand.Remoteability.LocalOnly;
	}
	
	/**
	 * Called after a successful change. It does nothing unless HADRUtil.isHADR() is true.
	 */
	public void tellOtherServersToRefresh() {
		if (HADRUtil.isHADR()) {
			
			try {
				// A new Client instance carries the remote request, so this command's parameters
				// and subCommand are not changed.
				Client remoteClientRefresh = new Client();
				// Replies from the other servers are ignored, so the local command does not handle
				// their results.
				remoteClientRefresh.setIgnoreRemoteResponses(true);
				// The parameter string has no FULL or PATCH option. Receiving servers therefore
				// run Refresh with no option given.
				remoteClientRefresh.setParameters("Client Refresh");
				NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(remoteClientRefresh);
				this.sendToOtherServers(cmd);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Client", "tellOtherServersToRefresh", 633, 0, "Error trying to tell other servers to refresh their client data.", e);
				}
			}
			
		}
	}
}
