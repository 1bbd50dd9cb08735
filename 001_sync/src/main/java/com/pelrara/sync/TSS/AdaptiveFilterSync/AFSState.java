/*
 * Lists the adaptive filter sync states, each tied to a fixed int code from 0 to 3; callers store
 * the code, and fromInt maps it back.
 */
package com.pelrara.sync.TSS.AdaptiveFilterSync;

public enum AFSState {
	NORMAL_STATE (0),
	PROMOTED_STATE (1),
	PROMOTE_NEXT_PS_STATE (2),
	PROMOTED_DS_COMPLETED_STATE (3),
	;
	
	private final int value;
	AFSState(int value) {
		this.value = value;
	}
	
	public int getInt() {
		return value;
	}
	
	public static AFSState fromInt(int value) {
		for (AFSState s : values()) {
			if (value == s.getInt()) {
				return s;
			}
		}
	    throw new IllegalArgumentException(value + " is not a valid AFSState");
	}
}
