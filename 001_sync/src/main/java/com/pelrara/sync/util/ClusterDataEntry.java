/*
 * Pairs a user name and mail database path with the state of that user's mail server. The
 * constructor normalises the server name and path. refreshMailSeverInfo copies the last-updated
 * time, ping time and status from the shared MailServerStore entry for the same server. equals and
 * hashCode both work on the three fields and ignore case. compareTo orders entries by the same
 * three fields, but compares them with case.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.dca.access.MailServerInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.push.MailServerStore;

public class ClusterDataEntry 
		extends MailServerInfo 
		implements Comparable<ClusterDataEntry> {
	
	private final String userName;
	private final String dbPath;
	
	public ClusterDataEntry(String _userName, String serverName, String _dbPath) {
		// Both values are normalised once, here, so equals, hashCode and compareTo all see only
		// the fixed forms of the server name and path.
		super(Dispatch.fixServerName(serverName));
		this.userName = _userName;
		this.dbPath = DominoDBInfo.fixDatabasePath(_dbPath);
	}
	
	public String getUserName() {
		return this.userName;
	}

	public String getDbPath() {
		return this.dbPath;
	}

	public void refreshMailSeverInfo() {
		// The store is looked up by this entry's server name, and only the three status fields are
		// copied over; the user name and path stay as they are.
		setFields(MailServerStore.getInstance().getServerInfo(getServerName()));
	}

	private void setFields(MailServerInfo msInfo) {
		this.setLastUpdated(msInfo.getLastUpdated());
		this.setPingTime(msInfo.getPingTime());
		this.setStatus(msInfo.getStatus());	
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("ClusterDataEntry{");
		sb.append(super.toString());
		sb.append(", userName=").append(this.userName);
		sb.append(", dbPath=").append(this.dbPath);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the same three fields that equals compares, hashed ignoring case as equals
		// compares them.
		result = prime * result + ((null == this.dbPath) ? 0 : StringUtil.foldedHash(this.dbPath));
		result = prime * result + ((null == this.userName) ? 0 : StringUtil.foldedHash(this.userName));
		result = prime * result + ((null == getServerName()) ? 0 : StringUtil.foldedHash(getServerName()));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean bEqual = false;
		
		if ((null != obj) && this.getClass() == obj.getClass()) {
			ClusterDataEntry other = (ClusterDataEntry) obj;
			
			// All three fields must be non-null and match ignoring case, so the result is false
			// whenever either side has a null field.
			if ((null != this.userName) && (null != other.userName) 
				&& this.userName.equalsIgnoreCase(other.userName)
					&& (null != this.dbPath) && (null != other.dbPath) 
					&& this.dbPath.equalsIgnoreCase(other.dbPath))
					if ((null != this.getServerName()) && (null != other.getServerName()) 
						&& this.getServerName().equalsIgnoreCase(other.getServerName())) {
					bEqual = true;
			}	
		}
		return bEqual;
	}
	
	public int compareTo(ClusterDataEntry clusterDataEntry) {
		int retCompare = -1;
		
		if (null == clusterDataEntry) {
			return retCompare;
		}
		
		// Case-sensitive ordering by user name, then path, then server name; the first non-zero
		// result is returned. When either user name is null, the result is 0 if the argument's is
		// null, otherwise -1.
		if ((null != this.userName) && (null != clusterDataEntry.getUserName())) {
			retCompare = this.userName.compareTo(clusterDataEntry.getUserName());
		} else retCompare = (null == clusterDataEntry.getUserName()) ? 0 : -1;
		
		if (0 == retCompare) {
			if (null != this.dbPath) {
				retCompare = this.dbPath.compareTo(clusterDataEntry.getDbPath());
			} else retCompare = (null == clusterDataEntry.getDbPath()) ? 0 : -1;	
		}
		
		if (0 == retCompare) {
			if (null != this.mailServerName) {
				retCompare = this.mailServerName.compareTo(clusterDataEntry.getServerName());
			} else retCompare = (null == clusterDataEntry.getServerName()) ? 0 : -1;	
		}
		
		if (0 == retCompare) {
			super.compareTo(clusterDataEntry);
		}
		
		return retCompare;
	}
	
}
