package com.pelrara.sync.dca.events;

import java.io.Serializable;

/**
 * The response of one invitee for a single instance of a repeating meeting, with the sequence
 * number of the response notice.
 */
public class InviteeStatusException implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Never changed after construction; an update puts a new object in the exception map. seqNum
	 * may be null, and readers treat null as 0.
	 */
	private final byte status;
	private final Integer seqNum;

	public InviteeStatusException(byte status, Integer seqNum) {
		this.status = status;
		this.seqNum = seqNum;
	}

	public byte getStatus() {
		return status;
	}

	public Integer getSeqNum() {
		return seqNum;
	}

	@Override
	public String toString() {
		return InviteeStatus.getStatusString(status) + " (seq# " + seqNum + ")";
	}
}
