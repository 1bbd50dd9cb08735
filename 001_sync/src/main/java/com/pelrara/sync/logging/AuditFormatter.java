package com.pelrara.sync.logging;

import com.pelrara.sync.util.ISyncConstants;

import java.util.logging.Handler;

/**
 * The AuditFormatter class formats audit records to be written to the audit log: one line per
 * record in the layout of ActivityFormatter.formatAudit.
 */
public class AuditFormatter extends ActivityFormatter {

    @Override
    public String getHead(Handler h) {
        // When the head is disabled an empty string is returned, so no header block is written.
        if (isGetHeadDisabled) {
            return "";
        }
        StringBuilder buffer = new StringBuilder(2048);
        // The Traveler information comes first, then the column description lines, each marked
        // with '#'.
        appendHeadTravelerInfo(buffer);
        buffer.append('#');
        buffer.append(ISyncConstants.CRLF);
        // The column order here describes the line layout produced by formatAudit(). Update both
        // together.
        buffer.append("# [TimeStamp] [Type] [User] [Details]");
        buffer.append(ISyncConstants.CRLF);
        // These type names must match the types written in the audit records.
        buffer.append("# Type: Configuration=value (notes.ini, server document, etc.) changed, TellCommand=tell command, WebCommand=Command run through the servlet web page, DefaultSettings=Traveler's default setting for a device changed, DeviceSecurity=Security (wipe, locked, etc.) changed");
        buffer.append(ISyncConstants.CRLF);
        buffer.append("#       DeviceApproval=Approval state for a device changed, Profile=User or device profile (Domino policy, device preferences, etc.) changed, Device=User or device was added or deleted, System=Server started or stopped, Debug=A debug message");
        buffer.append(ISyncConstants.CRLF);
        buffer.append('#');
        buffer.append(ISyncConstants.CRLF);
        return buffer.toString();
    }

    /**
     * Audit records are usage records (XLogAuditRecord extends XLogUsageRecord), so they come
     * here from ActivityFormatter.format and get the audit layout instead of the usage one.
     */
    @Override
    protected String formatUsage(XLogUsageRecord usage) {
        return formatAudit(usage);
    }

} // AuditFormatter
