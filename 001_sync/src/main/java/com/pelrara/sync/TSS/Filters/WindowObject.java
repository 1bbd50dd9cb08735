package com.pelrara.sync.TSS.Filters;

import com.pelrara.sync.logging.XLog;

import java.util.Date;

@SuppressWarnings("unused")

public class WindowObject {
	private long m_minWindow = 0;
	private long m_maxWindow = 0;
	
	
	public WindowObject(long minWindow, long maxWindow) {
		m_minWindow = minWindow;
		m_maxWindow = maxWindow;
	}
	
	
	/**
	 * Private Method to get the Max Window
	 * @return long representing the max window time
	 */
	private long getMaxWindow() {
		return m_maxWindow;
	}
	
	/**
	 * Private Method to get the Min Window
	 * @return long representing the min window time
	 */
	private long getMinWindow() {
		return m_minWindow;
	}
	
	/**
	 * Public method to do an andWith with WindowObjects.
	 * if no overlap, sets both min and max to zero, which is error state
	 * @param andWO - WindowObject to work on
	 */
	public void andWith(WindowObject andWO) {
		
		// Intervals overlap only if each starts no later than the other ends; touching bounds
		// still count as overlap.
		if (m_maxWindow < andWO.getMinWindow() || m_minWindow > andWO.getMaxWindow()) {
			//No overlap
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.Filters", "WindowObject", "andWith", 120, 0,
					"No overlap in andWith");
			}
			//This is an error state for zero.
			m_maxWindow = 0;
			m_minWindow = 0;
			return;
		}
		// On overlap the result is the intersection, e.g. [10,50] and [30,80] give [30,50].
		if (m_maxWindow > andWO.getMaxWindow()) {
			m_maxWindow = andWO.getMaxWindow();
		}
		if (m_minWindow < andWO.getMinWindow()) {
			m_minWindow = andWO.getMinWindow();
		}
	}
	
	/**
	 * Checks to ensure that the passed value lies between
	 * the internal min/max time values.  Returns true if they
	 * are, false otherwise
	 */
	public boolean isWithinBounds(long todayTime) {
		if (todayTime > m_minWindow && todayTime < m_maxWindow)
			return true;
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Min:" + m_minWindow + " Max:" + m_maxWindow + "\n");
		sb.append(new Date(m_minWindow) + " " + new Date(m_maxWindow));
					
		return sb.toString();
	}


	public long minValue() {
		return m_minWindow;
	}


	public long maxValue() {
		return m_maxWindow;
	}
	
	/**
	 * Widens to the span covering both windows, including any gap between them, e.g. [10,20] or
	 * [40,50] gives [10,50].
	 */
	public void orWith(WindowObject orWO) {
		if (m_minWindow > orWO.getMinWindow()) 
			m_minWindow = orWO.getMinWindow();
		if (m_maxWindow < orWO.getMaxWindow())
			m_maxWindow = orWO.getMaxWindow();
	}


	/**
	 * If maxDate falls within this window widened by 100000 ms on each side, the window's max is
	 * returned, otherwise maxDate unchanged; e.g. with [1000000,2000000], 950000 yields 2000000.
	 */
	public long findMaxDate(long maxDate) {
		//100000 ms tolerance on both window bounds
		if (maxDate + 100000 > m_minWindow) {
			if (maxDate - 100000 < m_maxWindow) 
				return m_maxWindow;
			else
				return maxDate;
		}
		return maxDate;
	}
	
}
