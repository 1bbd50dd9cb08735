package com.pelrara.sync.admin.dto;

import org.apache.commons.json.JSONArray;

/**
 * One page of push status records already converted to JSON objects, with the total number of
 * records the page was taken from (for the navigation links and Content-Range).
 */
public class PushStatusJSON {

	private final JSONArray psi;
	/**
	 * Counts all matching records, not psi.length(): a page of 20 taken from 135 records has
	 * totalSize 135.
	 */
	private final int totalSize;

	public PushStatusJSON(JSONArray psi, int totalSize) {
		this.psi = psi;
		this.totalSize = totalSize;
	}

	public JSONArray getPsi() {
		return psi;
	}

	public int getTotalSize() {
		return totalSize;
	}
}
