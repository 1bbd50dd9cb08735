package com.pelrara.sync.dca;

/**
 * Holds the record ID and filter date of a GUID identified
 * domino calendar entry, formatted by toString for log statements.
 */
public class CGudRecordDetails {
	
	private final long lGuidRecordID;
	private final long lFilterDate;

	public CGudRecordDetails(long lGuidRecordID, long lFilterDate) {
		this.lGuidRecordID = lGuidRecordID;
		this.lFilterDate = lFilterDate;
	}

	public long getGuidRecordID() {
		return lGuidRecordID;
	}

	public long getFilterDate() {
		return lFilterDate;
	}
	
	@Override
	public String toString() {
		// Uses a tab separator so log lines keep the ID and filter date in separate columns.
		return "ID: " + Long.toString(lGuidRecordID) + "\tFilter Date: "
				+ Long.toString(lFilterDate);
	}

}
