package com.pelrara.sync.admin.dto;

/**
 * Result of a move request or of a move lookup for a subscriber. A lookup fills only the
 * registration flag; a move or move action fills the return code and message, and the move state
 * ("Succeeded", "inProgress", "Failed") when one is known.
 */
public class MoveInfo {

	/**
	 * All fields are final and set only by the six-argument constructor, which the other two
	 * delegate to.
	 */
	private final String subscriberId;
	/**
	 * "true" when the user has an account on this server, "false" otherwise; null when unknown.
	 */
	private final String isRegistered;
	private final String user;
	private final int returnCode;
	private final String returnMessage;
	private final String moveState;

	/**
	 * Lookup result: no return code or move state.
	 */
	public MoveInfo(String subscriberId, String isRegistered, String user) {
		// Return code 0 is no HTTP status; it marks a result where no move was done, with a null
		// message and state.
		this(subscriberId, isRegistered, user, 0, null, null);
	}

	/**
	 * Move result without a move state.
	 */
	public MoveInfo(String subscriberId, String isRegistered, String user, int returnCode, String returnMessage) {
		this(subscriberId, isRegistered, user, returnCode, returnMessage, null);
	}

	public MoveInfo(String subscriberId, String isRegistered, String user, int returnCode, String returnMessage,
			String moveState) {
		this.subscriberId = subscriberId;
		this.isRegistered = isRegistered;
		this.user = user;
		this.returnCode = returnCode;
		this.returnMessage = returnMessage;
		this.moveState = moveState;
	}

	public String getisRegistered() {
		return isRegistered;
	}

	/**
	 * An HTTP status (HttpURLConnection.HTTP_*).
	 */
	public int getReturnCode() {
		return returnCode;
	}

	public String getReturnMessage() {
		return returnMessage;
	}

	public String getMoveState() {
		return moveState;
	}

	@Override
	public String toString() {
		// subscriberId and user have no getters, so this is the only place they are read.
		return "MoveInfo [subscriberId=" + subscriberId + ", isRegistered=" + isRegistered + ", user=" + user //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", returnCode=" + returnCode + ", returnMessage=" + returnMessage + ", moveState=" + moveState + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
