/*
 * Holds the adaptive initial sync settings for one account and PIM type: the earliest date of
 * interest, kept as epoch milliseconds in startTime, and a state kept as its AISState int code.
 * Getters and setters convert between these stored forms and Date or AISState objects.
 */
package com.pelrara.sync.TSS.AdaptiveInitialSync;

import java.util.Date;

public class AISInfo {
	public long accountId;
	public String userName;
	public int pimType;
	public long startTime;
	/**
	 * New records start in INITIAL_STATE, code 10.
	 */
	public int aisState = AISState.INITIAL_STATE.getInt();
	
	public AISInfo() {	
	}
	
	public AISInfo(long accountId, int pimType, Date earliestDateInterested, AISState aisState) {
		this.accountId = accountId;
		this.pimType = pimType;
		this.startTime = earliestDateInterested.getTime();
		this.aisState = aisState.getInt();
	}	

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public int getPimType() {
		return pimType;
	}

	public void setPimType(int pimType) {
		this.pimType = pimType;
	}
	
	public Date getEarliestDateInterested() {
		// Returns a new Date on each call, so changing it does not alter startTime.
		return new Date(startTime);
	}

	public void setEarliestDateInterested(Date earliestDateInterested) {
		this.startTime = earliestDateInterested.getTime();
	}

	public AISState getAISState() {
		return AISState.fromInt(aisState);
	}

	public void setAISState(AISState aisState) {
		this.aisState = aisState.getInt();
	}

	@Override
	public String toString() {
		return String.format("[Account=%s, Pim=%d, State=%s, EarliestDate=%s]",
				Long.valueOf(accountId), 
				Integer.valueOf(pimType), 
				getAISState().toString(), 
				getEarliestDateInterested().toString());
	}
	
}
