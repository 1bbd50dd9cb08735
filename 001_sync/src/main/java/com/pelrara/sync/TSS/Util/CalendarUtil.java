package com.pelrara.sync.TSS.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * The weekday constants are single bits, so a set of days packs into one int mask; DAILY and the
 * other types are plain enum-like values, not bits.
 */
public final class CalendarUtil {	
	public static final int DAILY = 1;
	public static final int WEEKLY = 2;
	public static final int MONTHLY = 3;
	public static final int YEARLY = 4;

	// Days of the week
	public static final int MONDAY = 1;
	public static final int TUESDAY = 2;
	public static final int WEDNESDAY = 4;
	public static final int THURSDAY = 8;
	public static final int FRIDAY = 16;
	public static final int SATURDAY = 32;
	public static final int SUNDAY = 64;

	private CalendarUtil() {
	}

	/**
	 * 
	 * @param validDays If type is weekly, valid days of the week is set on this
	 * @param startDate start date
	 * @param count how many traversed along
	 * @param interval skip interval/length
	 * @param type Daily or weekly
	 * @return last date, or null for other types
	 */
	public static Calendar getLastDateByCount( int validDays, 
			  								   Date startDate, 
			  								   int count, 
			  								   int interval,
			  								   int type ) {
		Calendar currentDate = null;
		
		if ( CalendarUtil.DAILY == type )
			 currentDate = getDaily( startDate, interval, count );
			 
		else if ( CalendarUtil.WEEKLY == type )
			 currentDate = getWeekly( startDate, interval, validDays, count );
			 
		return currentDate;
	}


	/**
	 * Counts count occurrences, each interval days apart, starting on startDate and returning the
	 * last one. For example, start Mon, interval 2, count 3 gives Mon, Wed, Fri. A count of 0 or
	 * less returns the day before startDate.
	 */
	private static Calendar getDaily( Date startDate, final int interval_,
								      final int count  ) { 
		final Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDate);
		
		Calendar currentDate = (Calendar)startCal.clone();
		int occurences = 0, skipCount = 0;
		// An interval below 1 is treated as 1, so the skip countdown can never go negative.
		int interval = (interval_ < 1)? 1: interval_;

		while( occurences < count ){
			if( 0 == skipCount ){  // count occurence
				skipCount = interval - 1;
				
				occurences++;  // next occurrence
				
			} else {
				skipCount--;
			}
			
			// Get next day
			currentDate.add(Calendar.DATE, 1);
		}
		
		// back up to last skipped date
		currentDate.add(Calendar.DATE, -1);
		
		return currentDate;
	}	
	
	/**
	 * The interval counts whole weeks: a week ends on the latest valid weekday in the mask, using
	 * Sunday as the end of the week. Occurrences are counted only in weeks that are not skipped.
	 * An empty mask never matches any day, so a positive count loops forever.
	 */
	private static Calendar getWeekly( Date startDate, final int interval_,
						 			   final int validDays, 
						 			   final int count ){ 
		final Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDate);
		
		Calendar currentDate = (Calendar)startCal.clone();
		int occurences = 0, skipCount = 0;
		int interval = (interval_ < 1)? 1: interval_;

		int lastDayFromPattern = 
			((SUNDAY & validDays) == SUNDAY)? SUNDAY:
			((SATURDAY & validDays) == SATURDAY)? SATURDAY:
			((FRIDAY & validDays) == FRIDAY)? FRIDAY:
			((THURSDAY & validDays) == THURSDAY)? THURSDAY:
			((WEDNESDAY & validDays) == WEDNESDAY)? WEDNESDAY:
			((TUESDAY & validDays) == TUESDAY)? TUESDAY:
			((MONDAY & validDays) == MONDAY)? MONDAY: -1;

		while( occurences < count ){
			final int calDay = currentDate.get(Calendar.DAY_OF_WEEK);
			final int day = fromCalDay(calDay);
			
			if( (validDays & fromCalDay(calDay)) != 0 ){	
				if( 0 == skipCount ){
					// Only the last pattern day of a counted week starts the skip of interval-1
					// weeks.
					if( day == lastDayFromPattern ){
						skipCount = interval - 1; 
					}
					
					occurences++; // next occurrence
					
				} else if( day == lastDayFromPattern ) {
					// In skipped weeks, only the week-ending pattern day decrements the skip, so
					// whole weeks are skipped.
					skipCount--;
				}
			}
			currentDate.add(Calendar.DATE, 1);
		}
		
		// back up to last valid date
		currentDate.add(Calendar.DATE, -1);
		
		return currentDate;
	}
	
	/**
	 * Converts from java days definitions to packed days definitions
	 * 
	 * @param aCalDay Calendar day
	 * @return mapped packed day
	 */
	public static int fromCalDay( final int aCalDay )
		{
			// Any value that is not a Calendar weekday maps to -1.
			int day = -1;
			
			switch( aCalDay )
				{
					case Calendar.SUNDAY:
						day = SUNDAY;
						break;
						
					case Calendar.MONDAY:
						day = MONDAY;
						break;
						
					case Calendar.TUESDAY:
						day = TUESDAY;
						break;
						
					case Calendar.WEDNESDAY:
						day = WEDNESDAY;
						break;
						
					case Calendar.THURSDAY:
						day = THURSDAY;
						break;
						
					case Calendar.FRIDAY:
						day = FRIDAY;
						break;
						
					case Calendar.SATURDAY:
						day = SATURDAY;
						break;
						
				} // switch
			
			return day;
		} // fromCalDay
	
	/**
	 * Assume space separated list of weekdays, with first two letter codes as followes:
	 * SU - Sunday
	 * MO - Monday
	 * TU - Tuesday
	 * WE - Wendsday
	 * TH - Thursday
	 * FR - Friday
	 * SA - Saturday
	 * 
	 * @param aPattern pattern holding weekdays
	 * @return packed intergal holding bitset integral of weekly flags 
	 */
	public static int fromPattern( final String aPattern ) {		
		// Tokens are case sensitive and unknown tokens are ignored; an empty or null-free blank
		// string gives 0. A null pattern throws.
		final StringTokenizer st = new StringTokenizer(aPattern, " ");
		int days = 0;
		while(st.hasMoreTokens()) {
			final String token = st.nextToken().trim();
			if( null == token || 0 == token.length() ) continue;
			
			if( "MO".equals(token) ) {
				days |= MONDAY;
			} else if( "TU".equals(token) ) {
				days |= TUESDAY;
			} else if( "WE".equals(token) ) {
				days |= WEDNESDAY;
			} else if( "TH".equals(token) ) {
				days |= THURSDAY;
			} else if( "FR".equals(token) ) {
				days |= FRIDAY;
			} else if( "SA".equals(token) ) {
				days |= SATURDAY;
			} else if( "SU".equals(token) ) {
				days |= SUNDAY;
			} 
		}
		
		return days;
	}
}
