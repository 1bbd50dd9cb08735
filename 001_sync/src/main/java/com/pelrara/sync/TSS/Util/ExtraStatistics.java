package com.pelrara.sync.TSS.Util;

import java.util.Map;

/**
 * Statistics kept for one client session and exported at logout.
 */
public interface ExtraStatistics {

	/**
	 * The current statistics as name/value pairs.
	 */
	Map<String, Object> toValuePairs();
}
