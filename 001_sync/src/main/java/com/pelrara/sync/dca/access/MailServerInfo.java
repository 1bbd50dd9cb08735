package com.pelrara.sync.dca.access;

import java.sql.Timestamp;

/********************************************************************************
 * Represents the information related to a mail server such as server host name,
 * status, workload index and last ping time.
 ********************************************************************************/
public class MailServerInfo {
	
	/**
	 * Long.MAX_VALUE marks an unset ping time, so unpinged servers sort last in ping comparisons.
	 */
	public static final long INVALID_PING_TIME = Long.MAX_VALUE; //Just used to serve as the initial value
	public static final int INVALID_WORKLOAD_INDEX = Integer.MAX_VALUE; //Just used to serve as the initial value
	public static final Timestamp TIMESTAMP_ZERO = new Timestamp(0L);

	public String mailServerName = null;
	public int status = 0;
	public long pingTime = INVALID_PING_TIME;
	public int workloadIndex = INVALID_WORKLOAD_INDEX;
	public Timestamp lastUpdated = TIMESTAMP_ZERO;
	
	public MailServerInfo() {}

	public MailServerInfo(String mailServer, int newStatus, int workLoad, long newPingTime) {
		mailServerName = mailServer;
		status = newStatus;
		pingTime = newPingTime;
		workloadIndex = workLoad;
	}

	public MailServerInfo(String mailServer) {
		mailServerName = mailServer;
	}

	public String getServerName() {
		return mailServerName;
	}

	public void setServerName(String serverName) {
		mailServerName = serverName;
	}

	/**
	 * A status counts as reachable when its raw error code is 0 or 2526.
	 */
	public static boolean isReachable(int status) {
		return (0 == NativeAccess.RAWBLK(status) || 2526 == NativeAccess.RAWBLK(status));
	}

	public boolean isReachable() {
		return isReachable(this.status);
	}

	public int getStatus() {
		return status;
	}
	
	public void setStatus(final int newStatus) {
		status = newStatus;
	}
	
	public long getPingTime() {
		return pingTime;
	}
	
	public void setPingTime(long newPingTime) {
		pingTime = newPingTime;
	}
	
	public int getWorkloadIndex() {
		return workloadIndex;
	}
	
	public void setWorkloadIndex(int workloadIndex) {
		this.workloadIndex = workloadIndex;
	}
	
	public Timestamp getLastUpdated() {
		return lastUpdated;
	}
	
	public long getLastUpdatedAsLong() {
		return lastUpdated.getTime();
	}
	
	/**
	 * Sets the lastUpdated time to the current time
	 */
	public void setLastUpdatedToNow() {
		lastUpdated = new Timestamp(System.currentTimeMillis());
	}
	
	public void setLastUpdated(Timestamp newLastUpdated) {
		lastUpdated = newLastUpdated;
	}

	public void setLastUpdated(long newLastUpdated) {
		lastUpdated = new Timestamp(newLastUpdated);
	}

	/**
	 * Orders by server name. A null argument gives -1, and a null name on this object gives 0
	 * against another null name and -1 otherwise.
	 */
	public int compareTo(MailServerInfo msInfo) {
		int retCompare = -1;
		if (null == msInfo) { 
			return retCompare;
		} 
		if (null != this.getServerName()) {
			// A set name sorts after a null name.
			retCompare = (null == msInfo.getServerName()) ? 1 : this.getServerName().compareTo(msInfo.getServerName());
		} else {
			retCompare = (null == msInfo.getServerName()) ? 0 : -1;
		}
		return retCompare;
	}

	/**
	 * Orders by status, then by ping time: servers with a zero status sort before those with a
	 * non-zero one, and among servers with a zero status the lower ping time comes first.
	 */
	public int comparePingTimes(MailServerInfo msInfo) {
		int retCompare = 0;
		
		// First check if we were able to ping this server successfully. If we can compare pings
		if ((0 == status) && (0 == msInfo.getStatus())) {
			retCompare = Long.valueOf(this.pingTime).compareTo(msInfo.getPingTime());	
		} 
		
		//if one was pingable and other wasn't
		if (0 == retCompare) {
			//this server couldn't be pinged and msInfo server could so set greater than
			if ((0 != status) && (0 == msInfo.getStatus())) {
				retCompare = 1;
			//this server could be pinged and msInfo server couldn't so set less than
			} else if ((0 == status) && (0 != msInfo.getStatus())) {
				retCompare = -1;
			}
		}
		
		//If past this point and they could both be pinged, compare to see which is better
		if (0 == retCompare && isReachable() && msInfo.isReachable()) { 
			retCompare = Long.valueOf(pingTime).compareTo(msInfo.getPingTime());
		}

		return retCompare;
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder(512);
		sb.append("ServerName=")
		  .append(mailServerName);
		sb.append(", Status=")
		  .append(Integer.toHexString(status));
		
		sb.append(", PingTime=");
		if (INVALID_PING_TIME == this.pingTime) {
			sb.append("N/A");
		} else {
			sb.append(this.pingTime);
			sb.append("ms");
		}
		sb.append(", LoadIndex=");
		if (INVALID_WORKLOAD_INDEX == this.workloadIndex) {
			sb.append("N/A");
			
		} else {
			sb.append(this.workloadIndex);			
		}
		
		sb.append(", LastUpdated=");
		if (TIMESTAMP_ZERO.equals(this.lastUpdated))  {
			sb.append("N/A");
			
		} else {
			sb.append(this.lastUpdated);			
		}

		return sb.toString();
	}
}
