package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Fits a monthly rule on a weekday in given weeks of the month to the event dates: every n
 * months on, for example, the second Wednesday or the last Friday. The caller turns a rule every
 * 12 months into a yearly one.
 */
public class MonthlyByDayRecurringGenerator extends TSSRecurringGenerator
{
	/**
	 * The (weekday, week of month) pair with the most dates sets the weekday and the spacing:
	 * the longest run of equal month differences of its dates. That interval and its factors are
	 * tried with that week alone; each further week of the same weekday with at least two dates
	 * is then added, in order of frequency, when it makes the rule score better. The best scoring
	 * rule is kept.
	 */
	@Override
	public TSSRecurring generate( Calendar cal )
	{
		Map<Point, List<Date>> pairs = splitIntoDayOfWeekAndWeekOfMonthPairs( dates );
		List<Point> keys = new ArrayList<Point>( pairs.keySet() );
		Point mainPair = keys.get( 0 );
		List<Date> mainPairDates = pairs.get( mainPair );
		// Every rule tried uses this one weekday; pairs of other weekdays are only skipped.
		short dayOfWeek = javaDayOfWeekToTssDayOfWeek( mainPair.x );

		int[] cluster = findBiggestClusterByMonth( mainPairDates );
		int months = cluster[2] < 1 ? 1 : cluster[2];
		Date anchor = mainPairDates.get( cluster[0] );
		debugData.add( "month cluster on day " + mainPair.x + " of week " + mainPair.y + " " + cluster[0] + "-" + cluster[1]
				+ " every " + months + " months" );

		boolean haveResult = false;
		for( Integer factor : calculateFactors( months ) )
		{
			int interval = factor.intValue() < 1 ? 1 : factor.intValue();
			// Each interval gets its own start, and the week mask starts again from the main
			// pair's week.
			Date start = alignedStart( anchor, interval );
			byte weeks = (byte) javaWeekOfMonthToTssWeekOfMonth( mainPair.y );
			haveResult = tryRule( cal, start, interval, dayOfWeek, weeks, haveResult );
			if( efficiency >= 1.0f )
			{
				return tssRecurring;
			}
			for( int i = 1; i < keys.size(); i++ )
			{
				Point pair = keys.get( i );
				if( pairs.get( pair ).size() < 2 )
				{
					// the pairs are ordered by count, so no later pair has more dates
					break;
				}
				// The loop uses continue rather than break, because later pairs with the main
				// weekday may still have two or more dates.
				if( pair.x != mainPair.x )
				{
					continue;
				}
				// Without a result yet (the rule was too sparse to cover the dates), the candidate
				// is kept as the base for the next one.
				boolean hadResult = haveResult;
				float before = efficiency;
				// The week bits are ORed together, so the candidate covers every week kept so far
				// plus this one.
				byte candidate = (byte)( weeks | javaWeekOfMonthToTssWeekOfMonth( pair.y ) );
				haveResult = tryRule( cal, start, interval, dayOfWeek, candidate, haveResult );
				if( !hadResult || efficiency > before )
				{
					weeks = candidate;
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
	 * before the anchor's month, else the first day of the month before it that does.
	 */
	private Date alignedStart( Date anchor, int interval )
	{
		Date first = dates.get( 0 );
		int months = EventUtil.monthsBetween( tmpCal, first, anchor );
		int remainder = months % interval;
		if( remainder == 0 )
		{
			return first;
		}
		tmpCal.setTime( first );
		// The start moves to the 1st before going back. This avoids clamping to a shorter month
		// and leaves that whole month for the rule to find its weekday. For example, January 31
		// moved back 2 months becomes November 1.
		tmpCal.set( Calendar.DAY_OF_MONTH, 1 );
		tmpCal.add( Calendar.MONTH, remainder - interval );
		return tmpCal.getTime();
	}

	/**
	 * Scores one monthly rule from start to the last date; keeps it only when it scores better
	 * than the best so far.
	 * @return whether there is a result now
	 */
	private boolean tryRule( Calendar cal, Date start, int interval, short daysOfWeek, byte weeksOfMonth, boolean haveResult )
	{
		if( haveResult )
		{
			saveState();
		}
		tssRecurring = new TSSRecurring();
		tssRecurring.setFrequency( TSSRecurring.FREQUENCY_MONTHLY );
		tssRecurring.setInterval( interval );
		tssRecurring.setDaysOfWeek( daysOfWeek );
		tssRecurring.setWeeksOfMonth( weeksOfMonth );
		tssRecurring.setStartDateTime( EventUtil.javaDate2TssDate( start, cal ) );
		tssRecurring.setEndDateTime( EventUtil.javaDate2TssDate( dates.get( dates.size() - 1 ), cal ) );

		boolean solved = solve();
		debugData.add( "monthly interval " + interval + " daysOfWeek " + daysOfWeek + " weeksOfMonth " + weeksOfMonth + ": "
				+ ( solved ? "efficiency " + efficiency : "no fit" ) );

		if( haveResult )
		{
			if( !solved || efficiency <= backupEfficiency )
			{
				restoreState();
			}
			return true;
		}
		if( !solved )
		{
			tssRecurring = null;
			efficiency = 0.0f;
		}
		return solved;
	}
}
