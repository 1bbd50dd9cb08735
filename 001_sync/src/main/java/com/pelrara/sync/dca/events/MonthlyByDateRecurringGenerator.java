package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Fits a monthly rule on days of the month to the event dates: every n months on one or more
 * dates, for example the 15th. The caller turns a rule every 12 months into a yearly one.
 */
public class MonthlyByDateRecurringGenerator extends TSSRecurringGenerator
{
	/**
	 * The day of the month with the most dates sets the spacing: its longest run of equal month
	 * differences. That interval and its factors are tried with that day alone; each further day
	 * with at least two dates is then added, in order of frequency, when it makes the rule score
	 * better. The best scoring rule is kept.
	 */
	@Override
	public TSSRecurring generate( Calendar cal )
	{
		Map<Integer, List<Date>> daysOfMonth = splitIntoDaysOfMonth( dates );
		List<Integer> days = new ArrayList<Integer>( daysOfMonth.keySet() );
		// The first key is taken as the day with the most dates. An empty dates list fails here.
		List<Date> mainDayDates = daysOfMonth.get( days.get( 0 ) );

		int[] cluster = findBiggestClusterByMonth( mainDayDates );
		// A month difference below 1 is raised to 1, so interval 1 is always tried.
		int months = cluster[2] < 1 ? 1 : cluster[2];
		Date anchor = mainDayDates.get( cluster[0] );
		debugData.add( "month cluster on day " + days.get( 0 ) + " " + cluster[0] + "-" + cluster[1] + " every " + months + " months" );

		boolean haveResult = false;
		for( Integer factor : calculateFactors( months ) )
		{
			int interval = factor.intValue() < 1 ? 1 : factor.intValue();
			Date start = alignedStart( anchor, interval );
			int mask = javaDayOfMonthToTssDayOfMonth( days.get( 0 ).intValue() );
			haveResult = tryRule( cal, start, interval, mask, haveResult );
			// An efficiency of 1.0 is a perfect fit, so no other rule is tried.
			if( efficiency >= 1.0f )
			{
				return tssRecurring;
			}
			for( int i = 1; i < days.size(); i++ )
			{
				if( daysOfMonth.get( days.get( i ) ).size() < 2 )
				{
					// the days are ordered by count, so no later day has more dates
					break;
				}
				// Without a result yet (the rule was too sparse to cover the dates), the candidate
				// is kept as the base for the next one.
				boolean hadResult = haveResult;
				float before = efficiency;
				int candidate = mask | javaDayOfMonthToTssDayOfMonth( days.get( i ).intValue() );
				haveResult = tryRule( cal, start, interval, candidate, haveResult );
				// The candidate day is kept when it gives the first result or scores strictly
				// better. A tie leaves the mask unchanged.
				if( !hadResult || efficiency > before )
				{
					mask = candidate;
				}
				if( efficiency >= 1.0f )
				{
					return tssRecurring;
				}
			}
		}
		return tssRecurring;
	}

	/**
	 * The start of the rule: the first date when its month lies a whole number of intervals
	 * before the anchor's month, else the same day in the month before it that does.
	 */
	private Date alignedStart( Date anchor, int interval )
	{
		Date first = dates.get( 0 );
		int months = EventUtil.monthsBetween( tmpCal, first, anchor );
		// Example: first date in January, anchor in August, interval 3. That is 7 months,
		// remainder 1, so the start moves back 2 months to November.
		int remainder = months % interval;
		if( remainder == 0 )
		{
			return first;
		}
		tmpCal.setTime( first );
		// Calendar.add clamps the day to the target month's length. For example, the 31st moved
		// back 2 months from January becomes November 30.
		tmpCal.add( Calendar.MONTH, remainder - interval );
		return tmpCal.getTime();
	}

	/**
	 * Scores one monthly rule from start to the last date; keeps it only when it scores better
	 * than the best so far.
	 * @return whether there is a result now
	 */
	private boolean tryRule( Calendar cal, Date start, int interval, int daysOfMonth, boolean haveResult )
	{
		if( haveResult )
		{
			// The best rule so far is saved before tssRecurring is replaced, so restoreState can
			// bring it back.
			saveState();
		}
		tssRecurring = new TSSRecurring();
		tssRecurring.setFrequency( TSSRecurring.FREQUENCY_MONTHLY );
		tssRecurring.setInterval( interval );
		tssRecurring.setDaysOfMonth( daysOfMonth );
		tssRecurring.setStartDateTime( EventUtil.javaDate2TssDate( start, cal ) );
		// The rule ends at the last entry of dates, so dates must be in ascending order.
		tssRecurring.setEndDateTime( EventUtil.javaDate2TssDate( dates.get( dates.size() - 1 ), cal ) );

		boolean solved = solve();
		debugData.add( "monthly interval " + interval + " daysOfMonth " + Integer.toHexString( daysOfMonth ) + ": "
				+ ( solved ? "efficiency " + efficiency : "no fit" ) );

		if( haveResult )
		{
			// A tie keeps the earlier rule.
			if( !solved || efficiency <= backupEfficiency )
			{
				restoreState();
			}
			return true;
		}
		if( !solved )
		{
			// With no earlier result and no fit, the rule is null and efficiency is 0, so generate
			// can return null.
			tssRecurring = null;
			efficiency = 0.0f;
		}
		return solved;
	}
}
