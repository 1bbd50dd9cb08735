/*
 * Formats usage log output by building on ActivityFormatter: getHead writes a commented header
 * block, and formatUsage delegates to the two-argument form. The header starts with the server
 * information from appendHeadTravelerInfo. It then adds lines that begin with '#', each ended by
 * CRLF, naming the columns and listing the codes for sync types, HA events, audit types, return
 * codes and the eighteen change counters.
 */
package com.pelrara.sync.logging;

import com.pelrara.sync.util.ISyncConstants;

import java.util.logging.Handler;

/**
 * The UsageFormatter class formats usage information to be written to the usage log.
 *   
 */
public class UsageFormatter extends ActivityFormatter {

    /* (non-Javadoc)
     * @see com.pelrara.sync.logging.ActivityFormatter#getHead(java.util.logging.Handler)
     */
    @Override
	public String getHead(Handler h) {
  		// When the head is disabled, the log gets no header at all.
  		if (isGetHeadDisabled) {
		  return "";
		}
    	// Sized to hold the whole header text without growing.
    	StringBuilder buffer = new StringBuilder(4096);
    	appendHeadTravelerInfo( buffer ); 
    	// A bare '#' line sets the legend apart from the server information above and from the
    	// records below.
    	buffer.append('#');
        buffer.append(ISyncConstants.CRLF);
        // Readers of the log match columns by this list, so it has to stay in step with the fields
        // formatUsage writes.
        buffer.append("# [TimeStamp] [Device and Server IP Addresses or Administrative Action] [Thread] [User] [Database or Action] [Type] [Return Code] [Time (ms)] [User Agent] [Device ID] [Changes (Device to Server) (18)] [Changes (Server to Device) (18)] [Summary of Changes (only present if there are non-zero Changes)]");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("# Type (Sync):  ps=Prime Sync, dm=Device Manual, dp=Device Push, sp=Server Push");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("# Type (HA):    NewServer=Server added to the pool, Removed=Server removed from the pool, Alive=Server was dead and now is alive, Dead=Server was alive and now is dead, Reachable=Server was not responding to connections from this server but now is responding, Unreachable=Server was responding to connections from this server but now is not responding");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("# Type (Audit): Configuration=value (notes.ini, server document, etc.) changed, TellCommand=tell command, WebCommand=Command run through the servlet web page, DefaultSettings=Traveler's default setting for a device changed, DeviceSecurity=Security (wipe, locked, etc.) changed");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("#               DeviceApproval=Approval state for a device changed, Profile=User or device profile (Domino policy, device preferences, etc.) changed, Device=User or device was added or deleted, System=Server started or stopped, Debug=A debug message");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("# Return Code:  200=OK");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("#               301=Routed by the Load Balancer, 302=Routed by the Heartbeat detecting a dead server, 303=Routed by the remote server to this server, 304=Routed by the remote server to the remote server");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("#               350=Server Alive, 351=Server Dead, 352=Server Added, 353=Server Removed");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("#               360=Server Reachable, 361=Server Unreachable, 362=Servlet Reachable, 363=Servlet Unreachable");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("#               408=Request Timeout (Device did not respond before the Server timed out the session), 409=Conflict (Device started a new session which caused this session to be aborted), 449=Exchange ActiveSync Provision Required First");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("#               500=Unknown Error, 503=Server Busy");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("# Changes:      Mail-Add Mail-Update Mail-Delete Contact-Add Contact-Update Contact-Delete Calendar-Add Calendar-Update Calendar-Delete ToDo-Add ToDo-Update ToDo-Delete Journal-Add Journal-Update Journal-Delete Folder-Add Folder-Update Folder-Delete");
        buffer.append(ISyncConstants.CRLF);
        buffer.append('#');
        buffer.append(ISyncConstants.CRLF);
        return buffer.toString();
    }

    @Override
    protected String formatUsage(XLogUsageRecord usage) {
        // Delegates to the two-argument ActivityFormatter form, always passing true.
        return formatUsage( usage , true );
    }


} // UsageFormatter
