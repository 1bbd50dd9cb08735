package com.pelrara.sync.push;

import com.pelrara.sync.db.queries.TravelerReplicasByAccountId;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * TravelerReplicaInfo is a holder class for Traveler data source information - i.e. which replica ids correspond to which
 * accounts on which Traveler server.
 */
public class TravelerReplicaInfo {
	/**
	 * A public, non-final static, so any caller can reassign it; equals compares by value, not by
	 * reference.
	 */
	public static String INVALID_REPLICA_ID = "";
	public static long INVALID_SERVER_ID = -1;
	public long serverId = INVALID_SERVER_ID;
	public long accountId = -1;
	public String replicaId = INVALID_REPLICA_ID;

	public TravelerReplicaInfo() {

	}

	public TravelerReplicaInfo(long travelerServerId, long acctId,
			String replId) {
		this.serverId = travelerServerId;
		this.accountId = acctId;
		this.replicaId = replId;
	}

	public long getAccountId() {
		return accountId;
	}

	public String getReplicaId() {
		return replicaId;
	}

	public void setReplicaId(String replId) {
		replicaId = replId;
	}

	public long getServerId() {
		return serverId;
	}

	public static List<TravelerReplicaInfo> getTravelerReplicaInfoList( List<TravelerReplicasByAccountId.ResultRow> rows ) {
		List<TravelerReplicaInfo> triList = new ArrayList<TravelerReplicaInfo>();
		for( TravelerReplicasByAccountId.ResultRow row : rows ) {
			TravelerReplicaInfo tri = new TravelerReplicaInfo(row.serverId, row.accountId, row.replicaId );
			triList.add(tri);
		}
		return triList;
	}

	/**
	 * Hash code built from the server id, account id and replica id, consistent with equals.
	 */
	@Override
	public int hashCode() {

		final int prime = 17;
		int result = 1;

		// Casting the longs to int keeps only the low 32 bits; ids that differ only in their high
		// bits give the same hash but stay unequal.
		result = prime * result + (int) (serverId);
		result = prime * result + (int) (accountId);
		result = prime * result + ((replicaId == null) ? 0 : replicaId.hashCode());

		return result;
	}

	/**
	 * Two instances are equal when their server id, account id and replica id match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} // end if
		
		if (obj == null) {
			return false;
		} // end if

		if (!(obj instanceof TravelerReplicaInfo)) {
			return false;
		} // end if

		final TravelerReplicaInfo other = (TravelerReplicaInfo) obj;
		
		if (accountId != other.accountId) {
			return false;
		} // end if
	
		// Null-safe replica comparison: two null replica ids count as equal, and null never equals
		// a non-null id.
		if (null != replicaId) {
			if (!replicaId.equals(other.replicaId)) {
				return false;
			}
		}
		
		if(null == replicaId && null != other.replicaId) {
			return false;
		}

		return (serverId == other.serverId);
	}
	
	/**
	 * This method enables a better inspection of both the contents of the object, as well
	 * as inspecting the servers and accounts that it belongs to.
	 * 
	 * @return A local String representation of the data in this object.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("TravelerReplicaInfo: serverId=").append(serverId);
		// Looks up the server on every call, so toString can be more costly than a plain field
		// dump.
		TravelerServerInfo tsi = com.pelrara.sync.util.TravelerServerInfo.findServerByLid(serverId);
		if( null != tsi ) {
			sb.append(", Server Name=").append(tsi.getHostname());
		}
		sb.append(", accountId=").append(accountId);
		sb.append(" and replicaId=").append(replicaId);
		return sb.toString();
	}
}
