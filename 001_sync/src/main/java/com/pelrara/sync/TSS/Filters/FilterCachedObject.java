package com.pelrara.sync.TSS.Filters;

import com.pelrara.sync.db.GudSelect;

/**
 * The three cached values (TS_CACHE1..3) of an item, as FilterCacheEngine.calculateGudCacheValues
 * fills them, read for filter evaluation. Their meaning depends on the item type:
 * <ul>
 * <li>mail: priority, read flag, received date in seconds</li>
 * <li>event: start of the instance at or before today, the following instance, the last
 * occurrence (all in seconds)</li>
 * <li>task: priority, completion state plus one (0 not set), due date in milliseconds</li>
 * <li>contact: 1 in the second value for a group</li>
 * </ul>
 */
public class FilterCachedObject {

	private final long cached1;
	private final long cached2;
	private final long cached3;

	public FilterCachedObject(long cached1, long cached2, long cached3) {
		this.cached1 = cached1;
		this.cached2 = cached2;
		this.cached3 = cached3;
	}

	public FilterCachedObject(long[] gudCaches) {
		// The array needs at least three entries; only the first three are read.
		this(gudCaches[0], gudCaches[1], gudCaches[2]);
	}

	public FilterCachedObject(GudSelect.ResultRow r) {
		this(r.tsCache1, r.tsCache2, r.tsCache3);
	}

	public long getCached1() {
		return cached1;
	}

	public long getCached2() {
		return cached2;
	}

	public long getCached3() {
		return cached3;
	}

	public long getEmailPriority() {
		return cached1;
	}

	public long getEmailReadStatus() {
		return cached2;
	}

	public long getEmailReceivedDate() {
		// Seconds, unlike the task due date.
		return cached3;
	}

	public long getTaskPriority() {
		return cached1;
	}

	public long getTaskCompleteState() {
		// 0 means not set; other values are the completion state plus one.
		return cached2;
	}

	public long getTaskDueDate() {
		// Milliseconds, unlike the mail and event dates in seconds; compare in the same unit.
		return cached3;
	}

	public long getContactGroupState() {
		return cached2;
	}

	@Override
	public String toString() {
		return "[" + cached1 + "," + cached2 + "," + cached3 + "]";
	}
}
