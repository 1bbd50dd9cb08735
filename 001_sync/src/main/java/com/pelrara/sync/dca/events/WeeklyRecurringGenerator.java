package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Fits a weekly rule to the event dates: every n weeks on one or more days of the week.
 */
public class WeeklyRecurringGenerator extends TSSRecurringGenerator
{
	/**
	 * The weekday with the most dates sets the spacing: its longest run of equal differences,
	 * in weeks. That interval and its factors are tried with the most frequent weekday alone;
	 * each further weekday with at least two dates is then added, in order of frequency, when it
	 * makes the rule score better. The best scoring rule is kept.
	 */
	@Override
	public TSSRecurring generate( Calendar cal )
	{
		// The days are ordered by their number of dates. This needs at least one date: with none,
		// days is empty and get(0) throws.
		Map<Integer, List<Date>> daysOfWeek = splitIntoDaysOfWeek( dates );
		List<Integer> days = new ArrayList<Integer>( daysOfWeek.keySet() );
		List<Date> mainDayDates = daysOfWeek.get( days.get( 0 ) );

		int[] cluster = findBiggestCluster( mainDayDates );
		// cluster[2] is the difference in days and cluster[0] the index of the cluster's first
		// date. A 21-day spacing gives 3 weeks, so intervals of 3 and its factors are tried. A
		// spacing under 7 days gives 0, raised to 1.
		int weeks = cluster[2] / 7;
		if( weeks < 1 )
		{
			weeks = 1;
		}
		Date anchor = mainDayDates.get( cluster[0] );
		debugData.add( "week cluster on day " + days.get( 0 ) + " " + cluster[0] + "-" + cluster[1] + " every " + weeks + " weeks" );

		boolean haveResult = false;
		for( Integer factor : calculateFactors( weeks ) )
		{
			int interval = factor.intValue() < 1 ? 1 : factor.intValue();
			Date start = alignedStart( anchor, interval );
			short mask = javaDayOfWeekToTssDayOfWeek( days.get( 0 ).intValue() );
			// Each factor starts again from the main weekday alone.
			haveResult = tryRule( cal, start, interval, mask, haveResult );
			// At 1.0 the search stops and the current rule is returned.
			if( efficiency >= 1.0f )
			{
				return tssRecurring;
			}
			for( int i = 1; i < days.size(); i++ )
			{
				if( daysOfWeek.get( days.get( i ) ).size() < 2 )
				{
					// the days are ordered by count, so no later day has more dates
					break;
				}
				// Without a result yet (the rule was too sparse to cover the dates), the candidate
				// is kept as the base for the next one.
				boolean hadResult = haveResult;
				// The score of the best rule so far. A candidate day is kept only when it raises
				// this.
				float before = efficiency;
				// Each weekday is one bit, so or-ing adds the day to the rule.
				short candidate = (short)( mask | javaDayOfWeekToTssDayOfWeek( days.get( i ).intValue() ) );
				haveResult = tryRule( cal, start, interval, candidate, haveResult );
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
		// Null when no rule could be solved.
		return tssRecurring;
	}

	/**
	 * The start of the rule: the first date when its week lies a whole number of intervals
	 * before the anchor's week, else the same weekday in the week before it that does, so the
	 * rule's weeks are the anchor's weeks.
	 */
	private Date alignedStart( Date anchor, int interval )
	{
		Date first = dates.get( 0 );
		// Example: the first date's week is 5 weeks before the anchor's and the interval is 3. The
		// remainder is 2, so the start moves back 7 * (2 - 3) = 7 days, to 6 weeks before the
		// anchor.
		int weeks = EventUtil.daysBetween( tmpCal, startOfWeek( first ), startOfWeek( anchor ) ) / 7;
		int remainder = weeks % interval;
		if( remainder == 0 )
		{
			return first;
		}
		// tmpCal is shared and startOfWeek has just moved it, so it is set again here.
		tmpCal.setTime( first );
		tmpCal.add( Calendar.DAY_OF_MONTH, 7 * ( remainder - interval ) );
		return tmpCal.getTime();
	}

	private Date startOfWeek( Date date )
	{
		tmpCal.setTime( date );
		// This uses the calendar's own first day of week and takes at most six steps back.
		while( tmpCal.get( Calendar.DAY_OF_WEEK ) != tmpCal.getFirstDayOfWeek() )
		{
			tmpCal.add( Calendar.DAY_OF_MONTH, -1 );
		}
		return tmpCal.getTime();
	}

	/**
	 * Scores one weekly rule from start to the last date; keeps it only when it scores better
	 * than the best so far.
	 * @return whether there is a result now
	 */
	private boolean tryRule( Calendar cal, Date start, int interval, short daysOfWeek, boolean haveResult )
	{
		if( haveResult )
		{
			// The best rule is saved before tssRecurring is replaced, so it can be put back.
			saveState();
		}
		tssRecurring = new TSSRecurring();
		tssRecurring.setFrequency( TSSRecurring.FREQUENCY_WEEKLY );
		tssRecurring.setInterval( interval );
		tssRecurring.setDaysOfWeek( daysOfWeek );
		tssRecurring.setStartDateTime( EventUtil.javaDate2TssDate( start, cal ) );
		// The rule ends on the last event date.
		tssRecurring.setEndDateTime( EventUtil.javaDate2TssDate( dates.get( dates.size() - 1 ), cal ) );

		boolean solved = solve();
		debugData.add( "weekly interval " + interval + " daysOfWeek " + daysOfWeek + ": "
				+ ( solved ? "efficiency " + efficiency : "no fit" ) );

		if( haveResult )
		{
			// Only a strictly better score replaces the saved rule. On a tie the earlier, simpler
			// rule stays.
			if( !solved || efficiency <= backupEfficiency )
			{
				restoreState();
			}
			// True even when the new rule was rejected, since the restored rule still stands.
			return true;
		}
		if( !solved )
		{
			// A failed first try leaves no rule and the lowest score, so the next candidate is
			// compared against 0.
			tssRecurring = null;
			efficiency = 0.0f;
		}
		return solved;
	}
}
