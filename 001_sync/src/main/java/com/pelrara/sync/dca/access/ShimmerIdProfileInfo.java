package com.pelrara.sync.dca.access;

import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;

import java.util.Date;

import lotus.domino.Document;

/**
 * ShimmerIdProfileInfo contains information related to a TRAVELER users shimmer id information. This data is
 * retrieved from the TRAVELER user's mail server as a profile document. The Profile Name is "$ShimmerID". 
 */
public final class ShimmerIdProfileInfo {
	// data attributes
	private String updatedBy = "";
	private long lastModified = 0;
	private boolean bHasIdFile = false;

	/**
	 * Get the ShimmerIdProfileInfo
	 * @param dbInfo 
	 * 				{@link DominoDBInfo} for the database of interest
	 * @return The ShimmerIdProfileInfo instance discovered for the database
	 */
	public static ShimmerIdProfileInfo getInfo(DominoDBInfo dbInfo) {
		// The instance is returned even when opening the database or reading the profile fails;
		// the fields then keep their defaults ("", 0, false).
		final ShimmerIdProfileInfo shimmerIdProfileInfo = new ShimmerIdProfileInfo();
		
		// open the database
		final ContentStore cs = new ContentStore();
		
		try {
			cs.open(dbInfo.getServer(), dbInfo.getPath());
			
			// The profile document is recycled right after its three values are read, releasing
			// the Domino native handle.
			Document docProfile = cs.getProfileDoc("$ShimmerID", null, true);
			shimmerIdProfileInfo.updatedBy = cs.getFieldAsString(docProfile, "$UpdatedBy");
			// Any failure before this line leaves lastModified at 0, which toString shows as the
			// epoch.
			shimmerIdProfileInfo.lastModified = cs.getLastModified(docProfile).getTime();
			shimmerIdProfileInfo.bHasIdFile = cs.hasField(docProfile, "$File");
			ContentStore.recycleDominoObject(docProfile);
			docProfile = null;
		} catch (CanceledSyncException cse) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ShimmerIdProfileInfo", "getInfo", 57, 0, cse);
			}
		} catch (CAException caEx) { // Task Code, message and Exception
			final String msg = MsgResource.getMessage("ESM_AUTH_002", dbInfo.getTravelerUser(), caEx.toString());

			// Task code 129 is logged at INFO; every other content access failure is logged as a
			// warning.
			if (129 == caEx.getCaTaskCode()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ShimmerIdProfileInfo", "getInfo", 65, 0, msg, caEx);
				}
			} else {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ShimmerIdProfileInfo", "getInfo", 69, 0, msg, caEx);
				}
			}
		}

		return shimmerIdProfileInfo;
	}

	
	private ShimmerIdProfileInfo() {
	}

	/**
	 * get time that the profile was last modified
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * get updated by field. this is the dominoe name that last updated the profile document
	 */
	public String getUpdatedBy() {
		return updatedBy;
	}

	/**
	 * has Attached Id file item
	 */
	public boolean hasIdFile() {
		return bHasIdFile;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(256);
		
		buffer.append("ShimmerIdProfileInfo= {ProfileName=").append("$ShimmerID");
		buffer.append(", UpdatedBy=").append(this.updatedBy);
		buffer.append(", LastModified=").append(new Date(this.lastModified));
		buffer.append(", has_Id_file=").append(this.bHasIdFile);
		buffer.append('}');
		
		return buffer.toString();
	}

}
