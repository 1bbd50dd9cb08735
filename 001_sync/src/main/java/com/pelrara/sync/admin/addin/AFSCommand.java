/*
 * Handles the AFS admin command. process reads one subcommand and then either prints usage, prints
 * the AFSManager status, or promotes a user's device. Promote validates the device name and
 * normalizes the user. In an HADR setup it forwards the command to the user's remote server, and
 * otherwise it calls AFSManager locally. promote sets userId, deviceName and monitorTSI, which
 * processPromoteLocally and commandComplete read later. Codes set here are 1 for usage, 2 for a
 * bad user or missing account, 4 when nothing is promoted and 11 for an unknown device. Other
 * codes come from validation, the remote server or printException.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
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

public class AFSCommand extends  AbstractAddinCommand {
    
	private String  subCommand;
	String userId;
	String deviceName;
	TravelerServerInfo monitorTSI;
	
	/**
	 * Subcommands that getRemoteability lets run on another server. They are matched
	 * case-insensitively, so every other subcommand stays local.
	 */
	private static final String[] remoteableSubcommands = {"Promote"};
	
    public AFSCommand()
    {
        super("AFS", "NTS_HELP_AFS", "NTS_HELP_AFS_USAGE");
        setDebugCommand(true);
    }
   
    @Override
    public int process() 
    {
        int rc = 0;
        String msg = null;
        
        try
        {
        	if (hasMoreParameters() == true) {
        		subCommand = nextParameter();

        		// Only Help is matched case-insensitively; "?" must match exactly. Both print
        		// usage and return 1, as an unknown or missing subcommand does.
        		if ("Help".equalsIgnoreCase(subCommand) || "?".equals(subCommand)) {
        			usage();
        			rc = 1;
        		}
                else if ("Show".equalsIgnoreCase(subCommand)) {
                    show();
                }
                else if ("Promote".equalsIgnoreCase(subCommand)) {
                    rc = promote();
                }
        		else {
        			msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
        			printMessage(msg);
        			usage();
        			rc = 1;
        		}        		
        	}
        	else {
        		msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
        		printMessage(msg);
        		usage();
        		rc = 1;
        	}
        }
        
        catch(IllegalArgumentException iaex)
        {
        	// Any IllegalArgumentException thrown while handling the subcommand is reported with
        	// the same message as an unknown subcommand, together with the exception.
        	msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
        	rc = printException(msg, iaex);
        }
        catch(Exception ex)
        {
            rc = printException(ex);
        }
        return rc;
    }
    
    private int promote() {
    	int rc = 0;
    	
    	try {
    		// Verify our input then switch user context
    		if (getRemainingParameterCount() >= 2) {    			
                deviceName = nextParameter();
                // Validation runs before the Help check, but its result is used only when the
                // device name is not Help or "?".
                int rcDeviceIdValidation = isDeviceIdValid(deviceName);
                userId = getAllRemainingParameters();
                
                if ("Help".equalsIgnoreCase(deviceName) || "?".equals(deviceName)) {
                    usage();
                    rc = 1;
                }
                // Check for a rc from the isDeviceIdValid method as we need to 
                // fail this command if the device id is bad
                else if(0 != rcDeviceIdValidation){
                	rc = rcDeviceIdValidation;
                }
    		    // check if remote server is needed
                else {
                    normalizeUser(userId, deviceName, dbInfo, false, false);
                    // normalizeUser fills dbInfo. userId is then replaced by the normalized
                    // traveler user, so logging, remote routing and the local lookup all use the
                    // same form.
                    userId = dbInfo.getTravelerUser(); // reset this whether remote or local
                    XLog.setLoggingContext(userId);
                    
                    // A command that came from another server is never forwarded again, so it
                    // always runs here.
                    if(HADRUtil.isHADR() && isRemotelyIssuedCommand() == false){
                        try {
                            monitorTSI = getRemoteServerForUser(userId, true);
                            // A null monitor or the local server falls through to local
                            // processing.
                            if (monitorTSI != null && monitorTSI.isLocalServer() == false) { // got a valid remote server, send to it
                                if ( XLog.isLoggable ( XLog.FINEST ) ) {
                                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AFSCommand", "promote", 123, 0, "Sending " + getName() 
                                            + " promote device " + deviceName + " for user " + userId 
                                            + " to " + monitorTSI.getName());
                                }
                                
                                NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
                                cmd.setLogContextUser(userId);
                                sendToServer(monitorTSI, cmd);
                                
                                // The remote result arrives through commandComplete, which stores
                                // it with setAsyncRC; getAsyncRC reads that stored code.
                                rc = getAsyncRC();
                            }
                            else {
                                if (( TravelerServerInfo.getNumberServers() > 1 ) && XLog.isLoggable(XLog.FINEST))  {
                                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AFSCommand", "promote", 134, 0, "Monitor not found or is local server, processing command locally");
                                }
                                rc = processPromoteLocally();
                            }
                        }
                        catch( UserPermBoundException e ) {
                            // A permanently bound user is handled on this server instead of being
                            // forwarded.
                            if(XLog.isLoggable( XLog.FINEST )){
                                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AFSCommand", "promote", 141, 0, "Monitor is permanently bound, process locally");
                            }
                            rc = processPromoteLocally();
                        }
                    }
                    else {
                        if (XLog.isLoggable(XLog.FINEST)){
                            XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "AFSCommand", "promote", 147, 0, "Processing command locally");
                        }
                        rc = processPromoteLocally();
                    }
                }
    		}
    		else {
    			usage();
    			rc = 1;
    		}
    	}
    	catch(NTSBadUserException bux) {
    		// A bad user gives code 2 without printing anything here, which is the same code as a
    		// missing account in processPromoteLocally.
    		rc = 2;
    	}
    	catch(Exception ex) {
    		rc = printException(ex);
    	}
		
		return rc;
    }
    
    private int processPromoteLocally(){
        int rc = 0;
        
        try {
            // Reads the userId and deviceName fields that promote sets, so promote must run first.
            // For example, account 0 gives 2, and a known account with an unknown device gives 11.
            long accountId = UserCacheManager.getInstance().getAccountId( userId );
            if ( accountId < 1 ) {
                rc = 2;
            }
            else{
                long deviceId = UserCacheManager.getInstance().getDeviceIdCached(userId, accountId, deviceName);
                if ( deviceId < 1) {
                	// device not found in this user's devices
                	rc = 11;
                }
                else {
                    int changes = AFSManager.getInstance().forcePromoteUserDevice(accountId, deviceId, userId);
                    // Any positive change count is success with code 0. A count of zero or less
                    // prints the failure message and returns 4.
                    if (changes > 0) {
                        printMessage(MsgResource.getMessage("NTS_ADDIN_AFS_PROMOTE_SUCCESS", deviceName, userId));
                    } 
                    else{
                        // no device was promoted
                        printMessage(MsgResource.getMessage("NTS_ADDIN_AFS_PROMOTE_FAIL", deviceName, userId));
                        rc = 4;
                    }
                }
            }
        }
        catch( PersistenceException e ) {
            rc = printException(e);
        }
        return rc;
    }
    
    private void show(){
    	// Writes the status to this command's output in its locale. process leaves rc at 0 for
    	// Show.
    	AFSManager.getInstance().printStatus(out, false, locale);
    }
    
    /**
     * Delivers the final result of the remote command.  This method gets the
     * NTSRemoteTellCommand from the tracker for the monitor server, and sets the
     * return code of this command to that remote command's return code.  If no
     * response was received, the command is processed locally.
     * 
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#commandComplete(com.pelrara.sync.hadr.ServerCommandTracker)
     */
    @Override
    public void commandComplete(ServerCommandTracker tracker) {
        XLog.setLoggingContext(userId);
        if ( XLog.isLoggable(XLog.FINEST )) {
            XLog.zIMPLentering("com.pelrara.sync.admin.addin", "AFSCommand", "commandComplete", 229, 0,
                tracker.getCommand().toString());
        }
        super.commandComplete(tracker);

        // The reply is looked up for monitorTSI, the server that promote forwarded to.
        NTSRemoteTellCommand remoteTell = (NTSRemoteTellCommand) tracker.getServerResponse(monitorTSI);
        if (remoteTell == null) {
            // cmd was not actually sent or send to remote server failed, do locally
            printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_SEND_FAILED_DO_LOCAL", getInputCommand(), userId, monitorTSI.getName()));
            // With no reply, the local promote runs and its code becomes the async result.
            setAsyncRC(processPromoteLocally());
        }
        else {
            setAsyncRC(remoteTell.getRc());
        }
    }
    
    @Override
    protected Remoteability getRemoteability()  
    {       
        // Peeks without consuming the parameter, so process can still read the subcommand
        // afterwards. No parameter, or any subcommand other than Promote, gives LocalOnly.
        String subcommand = peakNextParameter();
        if (subcommand != null){  
            for(String remoteable : remoteableSubcommands){
                if(remoteable.equalsIgnoreCase(subcommand)){
                    return Remoteability.Any;
                }
            }
        }
        return Remoteability.LocalOnly;  
    }

    @Override
    public long getRemoteTimeout()
    {
        // For example, an interval of 30 gives 30 × 1100 = 33000, which is 1.1 times the interval
        // scaled by 1000.
        return (Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100);
    }

}
