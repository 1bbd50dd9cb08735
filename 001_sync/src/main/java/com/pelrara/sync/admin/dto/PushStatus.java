package com.pelrara.sync.admin.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One page of push status records and the total number of records the page was taken from.
 * The push command serializes it back to the servlet, so it must stay serializable.
 */
public class PushStatus implements Serializable {

	private static final long serialVersionUID = -1683720560117498442L;

	/**
	 * Java serialization also needs the list object itself to be serializable, or writing fails
	 * with NotSerializableException.
	 */
	private final List<PushStatusInfo> psi;
	private final int totalSize;

	/**
	 * All records in one page: the total is the number of records given.
	 */
	public PushStatus(List<PushStatusInfo> psi) {
		// A null list gives a total of 0, while getPsi still returns null.
		this(psi, (null == psi) ? 0 : psi.size());
	}

	public PushStatus(List<PushStatusInfo> psi, int totalSize) {
		this.psi = psi;
		this.totalSize = totalSize;
	}

	public List<PushStatusInfo> getPsi() {
		return psi;
	}

	public int getTotalSize() {
		return totalSize;
	}
}
