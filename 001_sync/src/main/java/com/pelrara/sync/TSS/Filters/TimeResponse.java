/*
 * Holds the result of a time-based filter evaluation: a boolean response, an operator code and
 * expression string, and a list of occurrence dates. Once a strategy is set, constructWindows
 * turns each occurrence into a min/max window by offsetting a calendar in the given time zone.
 * calculateEvaluationFromWindows then tests whether a timestamp falls strictly inside any of those
 * windows.
 */
package com.pelrara.sync.TSS.Filters;

import com.pelrara.sync.logging.XLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unchecked")
public class TimeResponse {
	private ArrayList<Date> occurences = null;
	protected  ArrayList<WindowObject> windows = null;
	private AbstractFilterStrategy strategy = null;
	/**
	 * Public and read directly by callers; the static factories set it to give a plain true or
	 * false result.
	 */
	public boolean response = false;
	private int operator = -1;
	private String exprValue = null;
	
	/**
	 * ArrayList.clone is shallow, so the copy gets its own lists but shares the Date and
	 * WindowObject instances, and the strategy object itself is shared.
	 */
	public TimeResponse( TimeResponse timeResp ) {
		response = timeResp.response;
		operator = timeResp.operator;
		exprValue = timeResp.exprValue;
		strategy = timeResp.strategy;
		if ( timeResp.windows != null )
			windows = ( ArrayList<WindowObject> )timeResp.windows.clone();
		if ( timeResp.occurences != null )
			occurences = ( ArrayList<Date> )timeResp.occurences.clone();		
	}
	
	public TimeResponse() {
	}
	
	public void createRelativeStrategy() {
		strategy = new RelativeStrategy( this );
	}
	
	public AbstractFilterStrategy getStrategy() {
		return strategy;
	}
	
	@Override
	public String toString() {
		// Sizes the buffer at 20 characters per occurrence plus 50, so 3 occurrences give an
		// initial capacity of 110; the builder grows if that is too small.
		final StringBuilder buf = new StringBuilder( occurences != null ? occurences.size() * 20 + 50 : 50 );
		buf.append( "Response:" );
		buf.append( response );
		buf.append( " Strat:" );
		buf.append( strategy );
		buf.append( '\n' );
		if (occurences != null) {
    		for ( int i = 0; i < occurences.size(); i++ ) {
    			TimeZone tz = null;
    			// Without a strategy time zone, dates print through Date.toString in the JVM
    			// default zone.
    			if ( strategy != null )
    				tz = strategy.getTimeZone();
    			Date date = occurences.get( i );
    			if ( tz != null) {
    				DateFormat df = new SimpleDateFormat( "EEE, MMM dd yyyy HH:mm:ss zzzz", Locale.ENGLISH );
    				df.setTimeZone( tz );
    				buf.append( df.format( date ) ).append( '\n' );
    			} else {
    				buf.append( date ).append( '\n' );
    			}
    		}
    		buf.append( "!!!!!!!!!!!!!!!\n" );
		}
		if ( strategy == null ) {
			buf.append( "\nno strategy set\n" );
		} else {
			buf.append( "strategy:" ).append( strategy.toString() );
		}
		return (buf.toString());
	}

	public static TimeResponse getTrueResponse() {
		TimeResponse resp = new TimeResponse();
		resp.response = true;
		return resp;
	}
		
	public static TimeResponse getTimeResponse(boolean b) {
		TimeResponse resp = new TimeResponse();
		resp.response = b;
		return resp;
	}
	
	public void setOperator( int operator ) {
		this.operator = operator;
	}
	
	public int getOperator() {
		return operator;
	}
	
	public void setExprValue(String exprValue) {
		this.exprValue = exprValue;
	}
	
	public String getExprValue() {
		return exprValue;
	}
	
	/**
	 * Requires the strategy to be set, for example through createRelativeStrategy, and does
	 * nothing when no occurrence was added. Each call appends one window per occurrence to any
	 * windows already present.
	 */
	public void constructWindows(TimeZone tz) {
		if (occurences == null)
			return;
		
		if (windows == null )
			windows = new ArrayList<WindowObject>(occurences.size());
		Iterator<Date> it = occurences.iterator();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeZone(tz);
		while (it.hasNext()) {
			long value = it.next().getTime();
			cal.setTimeInMillis(value);
			strategy.offsetToMinBounds(cal);
			long minWindow = cal.getTimeInMillis();
			
			// The calendar is reset to the occurrence before the second offset, so the max bound
			// is computed from the original time and not from the shifted min.
			cal.setTimeInMillis(value);
			strategy.offsetToMaxBounds(cal);
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.Filters", "TimeResponse", "constructWindows", 233, 0,
					"MinWindow:" + minWindow + " (" + new Date(minWindow) + "), MaxWindow:"+cal.getTimeInMillis() + " (" + cal.getTime() + ")");
			}

			windows.add(new WindowObject(minWindow,cal.getTimeInMillis()));
		}
		
	}
	
	public boolean calculateEvaluationFromWindows(long today) {
		// No windows built yet counts as false.
		if (windows == null)
			return false;
		Iterator<WindowObject> it = windows.iterator();
		while (it.hasNext()) {
			WindowObject wo = it.next();
			// Both bounds are exclusive: with min 100 and max 200, a today of 100 or 200 gives
			// false and 150 gives true.
			if (wo.minValue() < today && wo.maxValue() > today) {
				return true;
			}
		}
		return false;
	}
	
	public void addCloneOccurence(Date d) {
		if (occurences == null)
			occurences = new ArrayList<Date>();
		// Stores a copy so later changes to the caller's Date do not alter the stored occurrence.
		occurences.add((Date)d.clone());
	}
	
}
