package com.pelrara.sync.admin.rest.api;

import com.pelrara.sync.logging.XLog;

/**
 * Holds an offset and a count parsed from an inclusive "start-end" range.
 */
public class Range {
	private Integer start; // start index
	private Integer limit; // limit the number of elements returned

	/**
	 * Parses a range of the form start-end. For example,
	 * "11-20", "0-49", etc.
	 * @param range HTTP "Range" header value
	 */
	public Range(String range) {
		// Input that does not split into exactly two parts leaves both fields null. A leading
		// minus sign also changes the count: "-5-10" splits into three parts.
		String[] parsed = range.split("-");

		if (parsed.length != 2) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest(
					"com.pelrara.sync.admin.rest.api",
					"Range",
					"<init>",
					29,
					0,
					"Range has an unexpected format. Correct format would be " +
					"1-10");
			}

			return;
		}
		try{
			// A start that does not parse becomes 0, so the limit below is then the end value plus
			// 1.
			start = Integer.valueOf(parsed[0]);
		}
		catch(NumberFormatException nfe){
			start = 0;
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror(
					"com.pelrara.sync.admin.rest.api",
					"Range",
					"<init>",
					40,
					0,
					"Range object may not have been initialised properly due to incorrect input format. Correct format " +
					"would be 1-10",
					nfe);
			}	
	    }
		
		try{
			limit = Integer.valueOf(parsed[1]);
			// The end is inclusive, so "11-20" gives start 11 and limit 10, and "0-49" gives start
			// 0 and limit 50. If end is less than start, the limit is zero or negative.
			limit = limit - start + 1; // end is inclusive
		}
		catch(NumberFormatException nfe){
			// An end that does not parse gives a limit of 1, meaning a single element.
			limit = 1;
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror(
					"com.pelrara.sync.admin.rest.api",
					"Range",
					"<init>",
					53,
					0,
					"Range object may not have been initialised properly due to incorrect input format. Correct format " +
					"would be 1-10", nfe);
			}	
		}
		
	}

	/**
	 * Returns the start offset
	 * @return start offset
	 */
	public Integer getStart() {
		return start;
	}

	/**
	 * Returns the limit
	 * @return limit
	 */
	public Integer getLimit() {
		return limit;
	}
}
