/*
 * Lists the adaptive initial sync states with fixed int codes, 0 to 2 and then 10 and 11; fromInt
 * maps a stored code back and throws IllegalArgumentException for any other code, such as 3.
 */
package com.pelrara.sync.TSS.AdaptiveInitialSync;

public enum AISState {
	NORMAL_STATE (0),
	PROMOTED_STATE (1),
	PROMOTE_NEXT_PS_STATE (2),
	INITIAL_STATE (10),
	INITIAL_COMPLETED_STATE (11);
	
	private final int value;
	AISState(int value) {
		this.value = value;
	}
	
	public int getInt() {
		return value;
	}
	
	public static AISState fromInt(int value) {
		for (AISState s : values()) {
			if (value == s.getInt()) {
				return s;
			}
		}
	    throw new IllegalArgumentException(value + " is not a valid AISState");
	}
}
