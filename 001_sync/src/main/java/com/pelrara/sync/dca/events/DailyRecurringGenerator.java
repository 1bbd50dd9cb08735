package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fits a daily rule to the event dates: every n days, or every weekday.
 */
public class DailyRecurringGenerator extends TSSRecurringGenerator
{
	/**
	 * The interval of the longest run of equal day differences is taken as the spacing; it and
	 * its factors are tried as intervals, and for an interval of one day with no date on a
	 * weekend, every weekday is tried as well. The best scoring rule is kept.
	 */
	@Override
	public TSSRecurring generate( Calendar cal )
	{
		// As the debug line shows, cluster[0] and cluster[1] are the indexes of the first and last
		// date of the run, and cluster[2] is its spacing in days.
		int[] cluster = findBiggestCluster( dates );
		// A spacing below one is raised to 1, the smallest daily interval.
		int clusterInterval = cluster[2] < 1 ? 1 : cluster[2];
		Date anchor = dates.get( cluster[0] );
		debugData.add( "day cluster " + cluster[0] + "-" + cluster[1] + " every " + clusterInterval + " days" );

		// Any date on a Saturday or Sunday rules out the every-weekday rule. The day is read in
		// the time zone of tmpCal.
		boolean onWeekend = false;
		for( Date date : dates )
		{
			tmpCal.setTime( date );
			int dayOfWeek = tmpCal.get( Calendar.DAY_OF_WEEK );
			if( dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY )
			{
				onWeekend = true;
				break;
			}
		}

		boolean haveResult = false;
		List<Integer> factors = calculateFactors( clusterInterval );
		for( Integer factor : factors )
		{
			int interval = factor.intValue() < 1 ? 1 : factor.intValue();
			Date start = alignedStart( anchor, interval );
			haveResult = tryRule( cal, start, interval, TSSRecurring.DAYSOFWEEK_NONE, haveResult );
			// A perfect efficiency ends the search, since no later rule can score higher.
			if( efficiency >= 1.0f )
			{
				break;
			}
			if( interval == 1 && !onWeekend )
			{
				haveResult = tryRule( cal, start, 1, TSSRecurring.DAYSOFWEEK_WEEKDAY, haveResult );
				if( efficiency >= 1.0f )
				{
					break;
				}
			}
		}
		return tssRecurring;
	}

	/**
	 * The start of the rule: the first date when it lies a whole number of intervals before the
	 * anchor, else the day before it that does, so the rule's days fall on the anchor's days.
	 */
	private Date alignedStart( Date anchor, int interval )
	{
		Date first = dates.get( 0 );
		int days = EventUtil.daysBetween( tmpCal, first, anchor );
		// For example, with interval 7 and the anchor 10 days after the first date, the remainder
		// is 3. The start then moves 4 days before the first date, so it lies 14 days before the
		// anchor.
		int remainder = days % interval;
		if( remainder == 0 )
		{
			return first;
		}
		tmpCal.setTime( first );
		tmpCal.add( Calendar.DAY_OF_MONTH, remainder - interval );
		return tmpCal.getTime();
	}

	/**
	 * Scores one daily rule from start to the last date; keeps it only when it scores better
	 * than the best so far.
	 * @return whether there is a result now
	 */
	private boolean tryRule( Calendar cal, Date start, int interval, short daysOfWeek, boolean haveResult )
	{
		// The best rule so far is saved before tssRecurring is replaced, so a worse rule can be
		// undone.
		if( haveResult )
		{
			saveState();
		}
		tssRecurring = new TSSRecurring();
		tssRecurring.setFrequency( TSSRecurring.FREQUENCY_DAILY );
		tssRecurring.setInterval( interval );
		tssRecurring.setDaysOfWeek( daysOfWeek );
		tssRecurring.setStartDateTime( EventUtil.javaDate2TssDate( start, cal ) );
		tssRecurring.setEndDateTime( EventUtil.javaDate2TssDate( dates.get( dates.size() - 1 ), cal ) );

		boolean solved = solve();
		debugData.add( "daily interval " + interval + " daysOfWeek " + daysOfWeek + ": "
				+ ( solved ? "efficiency " + efficiency : "no fit" ) );

		if( haveResult )
		{
			// On a tie the earlier rule is kept.
			if( !solved || efficiency <= backupEfficiency )
			{
				restoreState();
			}
			return true;
		}
		// With no earlier result, a failed fit leaves no rule and zero efficiency.
		if( !solved )
		{
			tssRecurring = null;
			efficiency = 0.0f;
		}
		return solved;
	}
}
