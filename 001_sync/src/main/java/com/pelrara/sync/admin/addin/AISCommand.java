package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.TravelerServerInfo;

/**
 * Command 	: AIS
 * Subcommand: Promote
 * 			   Show
 */
public class AISCommand extends AbstractAddinCommand
{	
	private String subCommand;
	String userId;
	TravelerServerInfo monitorTSI;
	/**
	 * Only Promote may be forwarded to another server; every other subcommand, Show included,
	 * stays local-only.
	 */
	private static final String[] remoteableSubcommands = new String[] {
		"Promote"
	};	
	
	public AISCommand() {
		super("AIS", "NTS_HELP_AIS", "NTS_HELP_AIS_USAGE");
	}
	
	@Override
	public int process()
	{
		// Return codes: 0 success, 1 usage shown or bad input, 2 bad user, 4 promote changed
		// nothing.
		int rc = 0;
		String msg = null;
				
		// IllegalArgumentException gets the NTS_ADMN_509 message before the generic handler, so it
		// must stay the first catch.
		try {
			if (this.hasMoreParameters()) {
				this.subCommand = this.nextParameter();
				// If we want to support subcommands with values they go here
				if ("Help".equalsIgnoreCase(this.subCommand) ||
					"?".equals(this.subCommand)) {
					this.usage();
					rc = 1;
				} else if ("Show".equalsIgnoreCase(this.subCommand)) {
					this.show();
				} else if ("Promote".equalsIgnoreCase(this.subCommand)) {
					rc = this.promote();
				} else {
					msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
					this.printMessage(msg);
					this.usage();
					rc = 1;
				}
			} else {
				msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
				this.printMessage(msg);
				this.usage();
				rc = 1;
			}
			
		} catch (IllegalArgumentException iaex) {
			msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
			rc = this.printException(msg, iaex);
			
		} catch (Exception ex) {
			rc = this.printException(ex);			
		}
		
		return rc;
	}

	/**
	 * Promote a user to first sync for adaptive initial sync.  
	 */
	private int promote() {
		int rc = 0;
		
		try {
			if (this.hasMoreParameters()) {
				// For the user ID require the rest of the command line, so a user ID containing
				// spaces works without a quoting mechanism.
				this.userId = this.getAllRemainingParameters();
				// A user ID that is only Help or ? shows usage instead of being promoted.
				if (!"Help".equalsIgnoreCase(userId) &&
					!"?".equals(userId)) {
					this.normalizeUser(this.userId, null, dbInfo, false, false);
					// From here on userId holds the normalized Traveler user name, so later
					// lookups, logging and remote sends all use that form.
					this.userId = dbInfo.getTravelerUser();
					
					XLog.setLoggingContext(userId);
					
					// A command that arrived from another server is always run here, which keeps
					// it from being forwarded again.
					if (HADRUtil.isHADR() &&
						!isRemotelyIssuedCommand())							
					{
						// Send it to the user's monitor server when that is a remote server.
						try {
							monitorTSI = getRemoteServerForUser(userId, true);
							// No monitor, or a monitor that is this server, means the promote runs
							// locally.
							if (monitorTSI  == null ||
								monitorTSI.isLocalServer())
							{
								if (TravelerServerInfo.getNumberServers() > 1 &&
									XLog.isLoggable(XLog.FINEST))  {
									XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AISCommand", "promote", 125, 0, "Monitor not found or is local server, processing command locally");
								}
								rc = this.processPromoteLocally();
							} else {
								if (XLog.isLoggable(XLog.FINEST))  {
									XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AISCommand", "promote", 115, 0, "Sending " + 
											this.getName() + " " + "promote " + this.userId + 
											" to " + monitorTSI.getName());
								}						
								// The remote command is built from this object, so its subcommand
								// and user ID travel with it; commandComplete later reads
								// monitorTSI, which must be set before the send.
								NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
								cmd.setLogContextUser(userId);
								this.sendToServer(monitorTSI, cmd);
								// Asynch command. Get return code later
								rc = this.getAsyncRC();
							}
						} catch (UserPermBoundException e)
						{
							if (XLog.isLoggable(XLog.FINEST))  {
								XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AISCommand", "promote", 132, 0, "Monitor is permanently bound, process locally");
							}
							rc = this.processPromoteLocally();
						}						
					}
					else 
					{
						if (XLog.isLoggable(XLog.FINEST))  {
							XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AISCommand", "promote", 138, 0, "Processing command locally");
						}
						rc = this.processPromoteLocally();
					}
				} else {
					this.usage();
					rc = 1;
				}
			} else {
				this.usage();
				rc = 1;
			}
		} catch (NTSBadUserException bux) {
			// The bad-user path prints nothing here and just returns 2.
			rc = 2;
		} catch (Exception ex) {
            rc = printException( ex );			
		}
	
		return rc;
	}

	/**
	 * Process locally. Whether this is a HA deployment and an actual remote send was done or
	 * not, this routine just forces promotion to sync the user.
	 * 
	 * <p>
	 * Note user validation and normalization was previously done
	 */
	private int processPromoteLocally() {
		int changes;
		int rc = 0;

		try {
			// A positive count means at least one change, zero means nothing was promoted (rc 4),
			// and a negative count maps to rc 2 without a message.
			changes = AISManager.getInstance().forcePromoteUser(UserCacheManager.getInstance().getAccountId(userId), userId);
			if (0 < changes) {
				this.printMessage(MsgResource.getMessage("NTS_ADDIN_AIS_PROMOTE_SUCCESS", userId));
			} else if (0 == changes) {
				this.printMessage(MsgResource.getMessage("NTS_ADDIN_AIS_PROMOTE_FAIL", userId));
				// User was not promoted
				rc = 4;
			} else {
				rc = 2;
			}
		} catch (PersistenceException e) {
            rc = printException( e );
		}
		
		return rc;
	}
	

	/*
	 * Display the status of adaptive initial sync
	 */
	private void show() {
		AISManager.getInstance().printStatus(out, false, locale);
	}

	@Override
	public void commandComplete(ServerCommandTracker tracker)
	{
		XLog.setLoggingContext(userId);
		if (XLog.isLoggable(XLog.FINEST))  {
			XLog.zIMPLentering("com.pelrara.sync.admin.addin", "AISCommand", "commandComplete", 209, 0, tracker.getCommand().toString());
		}
		super.commandComplete(tracker);
		
		// The response is looked up by the server the send went to, so monitorTSI must still be
		// the same object.
		NTSRemoteTellCommand remoteTell = (NTSRemoteTellCommand) tracker.getServerResponse(monitorTSI);
		// With no response the promote falls back to local, and the user always gets a promote
		// whether or not the remote send worked.
		if (remoteTell == null) {
			// This means we couldn't do the send. 
			this.printMessage(
					MsgResource.getMessage("NTS_ADDIN_REMOTE_SEND_FAILED_DO_LOCAL",
							this.getInputCommand(),
							this.userId,
							monitorTSI.getName()));

			// Do the promote locally instead
			setAsyncRC(processPromoteLocally());
		} else {
			super.setAsyncRC(remoteTell.getRc());
		}
	}
	
	@Override
	protected AbstractAddinCommand.Remoteability getRemoteability() {
		// Check the subcommand here to make this message/not message decision
		String subcommand = peakNextParameter();
		if (subcommand != null) {
			for (String remoteable : remoteableSubcommands)
			{
				if (remoteable.equalsIgnoreCase(subcommand)) {
					return AbstractAddinCommand.Remoteability.Any;
				}
			}
		}
		return AbstractAddinCommand.Remoteability.LocalOnly;
	}
	
	@Override
	public long getRemoteTimeout()
	{
		// If this command expects a reply from the tell command, be sure that
		//  the remote timeout is longer than the status interval. Be a little longer
		//  than that (10%).
		return Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100; 
	}
}
