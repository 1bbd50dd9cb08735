package com.pelrara.sync.TSS.Filters;

import java.util.Calendar;

/**
 * The answer of a filter (or a part of one) for an item: whether the item passes. Date
 * conditions are decided by FilterCacheEngine at the evaluation time already, so every answer is
 * a plain boolean and AND/OR combine them directly.
 */
public class EvaluateVal {

	/**
	 * Not final: andWith and orWith change it in place, which also changes any node that cached
	 * this object.
	 */
	private boolean resp;

	public EvaluateVal(boolean resp) {
		this.resp = resp;
	}

	/**
	 * True if the item passes.
	 */
	public boolean isResp() {
		return resp;
	}

	/**
	 * True if this answer is the given boolean, which lets AND stop at the first false and OR at
	 * the first true.
	 */
	public boolean isBooleanWithValue(boolean value) {
		return resp == value;
	}

	/**
	 * Combines this answer with another of the same AND clause. The calendar is the evaluation
	 * time both answers were decided at.
	 */
	public void andWith(EvaluateVal other, Calendar cal) {
		// The calendar does not take part in the result.
		resp = resp && other.resp;
	}

	/**
	 * Combines this answer with another of the same OR clause.
	 */
	public void orWith(EvaluateVal other, Calendar cal) {
		resp = resp || other.resp;
	}

	@Override
	public String toString() {
		return "EvaluateVal[" + resp + "]";
	}
}
