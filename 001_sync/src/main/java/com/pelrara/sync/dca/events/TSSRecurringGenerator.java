package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import lotus.domino.Database;
import lotus.domino.Document;

/**
 * Base of the generators that fit a recurrence rule to a list of event dates; each subclass tries
 * one repeat kind and scores how well it matches.
 */
public abstract class TSSRecurringGenerator
{
	/*
	 * The kinds of generators that can be tried, used to build the search order
	 */
	private static final byte DAILY = 0;
	private static final byte WEEKLY = 1;
	private static final byte MONTHLYBYDATE = 2;
	private static final byte MONTHLYBYDAY = 3;


	/**
	 * Dates are the observed occurrences; getDayDifferences and determineHint treat them as
	 * ordered in time.
	 */
	List<Date> dates;
	private TimeZone timezone;
	Calendar tmpCal;
	Set<Date> cancels;
	Set<Date> backupCancels;
	Set<RecurrenceSolver.Reschedule> reschedules;
	Set<RecurrenceSolver.Reschedule> backupReschedules;
	Set<Date> hits;	// This is the list of occurrences that actually exist in the db and that still exist in our recurrence rule
	Set<Date> backupHits;
	float efficiency;
	float backupEfficiency;
	int maxPossibleHits;
	float maxPossibleEfficiency;
	RepeatInfo repeatInfo;
	RepeatInfo backupRepeatInfo;
	TSSRecurring tssRecurring;
	TSSRecurring backupTssRecurring;
	protected List<String> debugData = new ArrayList<String>();

	/**
	 * Returns a subclass of TSSRecurringGenerator and prepares it with the given data
	 */
	public static final TSSRecurringGenerator generate( TimeZone timezone, List<Date> dates,
			String repeatUnitHint, DeviceType deviceType ) throws ComponentStoppedException
	{
		TSSRecurringGenerator retval;

		/**
		 *               SUN MON TUE WED THR FRI SAT
		 * Symbian:       1   2   3   4   5   6   7
		 * J2ME,TPIM,FEP: 0(1)1   2   3   4   5   6
		 */
		SortedMap<Float, TSSRecurringGenerator> recgenMap = new TreeMap<Float, TSSRecurringGenerator>();

		// set the first day of the week based on the device platform
		Calendar cal = new GregorianCalendar( timezone );
		// Symbian devices count weeks from Monday, the others from Sunday, so week-based results
		// depend on this setting.
		int firstDayOfWeek = deviceType.isSymbianDevice() ? Calendar.MONDAY : Calendar.SUNDAY;
		cal.setFirstDayOfWeek( firstDayOfWeek );
		// Shared GMT calendar that every generator gets as scratch space for date conversions.
		GregorianCalendar reUse = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ) );
		reUse.setFirstDayOfWeek( firstDayOfWeek );

		// Counts how many dates share the most frequent time of day; the others can only be
		// matched by reschedules.
		int maxPossibleHits = getMaxPossibleHits( dates, cal );
		// The best score any rule could reach: every date off the common time is charged as a
		// reschedule. For example, 10 dates with 9 at the same time give 250 / (250 + 25) = 0.909.
		float maxPossibleEfficiency = calculateEfficiency( dates.size(),
				(dates.size() - maxPossibleHits), 0 );

		// When a gap of several years suggests a corrupted date, only the monthly generators are
		// tried.
		boolean useMonthyForGap = checkForLargeGap( dates, cal);

		byte order[];
		if( useMonthyForGap ) {
			order = new byte[] { MONTHLYBYDATE, MONTHLYBYDAY };
		}
		else {
			if( repeatUnitHint == null )
			{
				// With fewer than two dates, or a medium spacing, the hint stays null and the
				// default weekly-first order is used.
				repeatUnitHint = determineHint( dates );
			}

		        if( "D".equals( repeatUnitHint ))
			{
				/*
				 * Note, we don't initialize the generator to use the repeat unit hint
				 * b/c it may be incorrect and we would like to do some additional
				 * testing here.
				 */
				order = new byte[]{ DAILY, WEEKLY, MONTHLYBYDATE, MONTHLYBYDAY };
			}
			else if( "W".equals( repeatUnitHint ))
			{
				order = new byte[]{ WEEKLY, DAILY, MONTHLYBYDATE, MONTHLYBYDAY };
			}
			else if( "MD".equals( repeatUnitHint ) || "YD".equals( repeatUnitHint ) || "Y".equals( repeatUnitHint ))
			{
				/*
				 * Again the repeat unit hint may be wrong, so just move Monthly by date
				 * to the front of the order of searched generators.
				 */
				order = new byte[]{ MONTHLYBYDATE, DAILY, WEEKLY, MONTHLYBYDAY };
			}
			else if( "MP".equals( repeatUnitHint ))
			{
				order = new byte[]{ MONTHLYBYDAY, DAILY, WEEKLY, MONTHLYBYDATE };
			}
			else
			{
				order = new byte[]{ WEEKLY, DAILY, MONTHLYBYDATE, MONTHLYBYDAY };
			}
		}
		// Generators run in order; the first with efficiency exactly 1.0 is returned at once, so
		// the order decides ties between perfect fits.
		for( int index = 0; index < order.length; index++ ) {
			switch (order[ index ]) {
				case DAILY: {
					TSSRecurringGenerator recGen = getDailyGenerator(deviceType);
					recGen.setTimezone( timezone );
					recGen.setCalendar( cal );
					recGen.setDates(dates);
					recGen.setMaxPossibleHits(maxPossibleHits);
					recGen.setMaxPossibleEfficiency(maxPossibleEfficiency);
					recGen.generate(reUse);
					float efficiency = recGen.getEfficiency();
					if (efficiency == 1.0f) {
						return recGen;
					} else {
						// Generators are keyed by efficiency, so an equal score from a later
						// generator replaces an earlier one.
						recgenMap.put(new Float(efficiency), recGen);
					}
					break;
				}
				case WEEKLY: {
					TSSRecurringGenerator recGen = getWeeklyGenerator(deviceType);
					recGen.setTimezone( timezone );
					recGen.setCalendar( cal );
					recGen.setDates(dates);
					recGen.setMaxPossibleHits(maxPossibleHits);
					recGen.setMaxPossibleEfficiency(maxPossibleEfficiency);
					recGen.generate(reUse);
					float efficiency = recGen.getEfficiency();
					if (efficiency == 1.0f) {
						return recGen;
					} else {
						recgenMap.put(new Float(efficiency), recGen);
					}
					break;
				}
				case MONTHLYBYDATE: {
					TSSRecurringGenerator recGen = new MonthlyByDateRecurringGenerator();
					recGen.setTimezone( timezone );
					recGen.setCalendar( cal );
					recGen.setDates(dates);
					recGen.setMaxPossibleHits(maxPossibleHits);
					recGen.setMaxPossibleEfficiency(maxPossibleEfficiency);
					recGen.generate(reUse);
					float efficiency = recGen.getEfficiency();
					// Convert MONTHLYBYDATE recurrence to YEARLYBYDATE recurrence.
					TSSRecurring tssRecurring = recGen.getTSSRecurring();
					// A monthly rule whose interval is a multiple of 12 becomes yearly. For
					// example, an interval of 24 months becomes an interval of 2 with a
					// month-of-year mask.
					if (tssRecurring != null && tssRecurring.getInterval() % 12 == 0) {
						tssRecurring.setFrequency((byte) 4);
						tssRecurring.setInterval(tssRecurring.getInterval() / 12);
						tssRecurring.setMonthsOfYear(calculateMonthsOfYear(
								tssRecurring.getStartFormat(), cal, reUse));
					}
					if (efficiency == 1.0f) {
						return recGen;
					} else {
						recgenMap.put(new Float(efficiency), recGen);
					}
					break;
				}
				case MONTHLYBYDAY: {
					if (deviceType.isSymbianDevice()) {
						Map<?, ?> ctcap = null;
						Map<?, ?> calCaps = null;

						// Devices whose vCalendar capabilities list X-NOBYDAY are never offered a
						// by-day monthly rule.
						DispatchThreadData dtData = Dispatch.getDispatchThreadData();
						Map<String, Object> devInfoMap = dtData.getCAFSession().getDeviceInformation();
						if (devInfoMap != null) {
							ctcap = (Map<?, ?>) devInfoMap.get("CTCap");
							if (ctcap != null) {
								calCaps = (Map<?, ?>) ctcap.get("text/x-vcalendar");
								if (calCaps != null && calCaps.containsKey("X-NOBYDAY")) {
									// This client doesn't support the MONTHLYBYDAY format
									break;
								}
							}
						}
					}

					TSSRecurringGenerator recGen = new MonthlyByDayRecurringGenerator();
					recGen.setTimezone( timezone );
					recGen.setCalendar( cal );
					recGen.setDates(dates);
					recGen.setMaxPossibleHits(maxPossibleHits);
					recGen.setMaxPossibleEfficiency(maxPossibleEfficiency);
					recGen.generate(reUse);
					float efficiency = recGen.getEfficiency();
					// Convert MONTHLYBYDAY recurrence to a yearly recurrence.
					TSSRecurring tssRecurring = recGen.getTSSRecurring();
					// Same yearly conversion as for monthly by date.
					if (tssRecurring != null && tssRecurring.getInterval() % 12 == 0) {
						tssRecurring.setFrequency((byte) 4);
						tssRecurring.setInterval(tssRecurring.getInterval() / 12);
						tssRecurring.setMonthsOfYear(calculateMonthsOfYear(
								tssRecurring.getStartFormat(), cal, reUse));
					}
					if (efficiency == 1.0f) {
						return recGen;
					} else {
						recgenMap.put(new Float(efficiency), recGen);
					}
					break;
				}
			}
		}
		// The highest efficiency sorts last in the TreeMap.
		Float maxEfficiency = recgenMap.lastKey();
		retval = recgenMap.get( maxEfficiency );
		return retval;
	}
	/*
	 * Returns the month of the recurrence start as a bit mask, 1 << N, where N
	 * is the month of the year (Jan is 0). The month is taken from the start
	 * format directly unless the day of month is at either edge of the month,
	 * in which case it is recalculated from the start date in the given calendar.
	 */
	private static short calculateMonthsOfYear(TSSDateFormat startFormat,
			Calendar cal, Calendar reUse) {

		// Days 2 to 27 cannot change month under a time zone shift, so the stored month is used.
		// Day 1 and days 28 and later are recomputed in the device calendar. For example, month 3
		// gives the mask 1 << 3 = 8.
		if (startFormat.getMonthDay() > 1 && startFormat.getMonthDay() < 28) {
			return (short)(1 << startFormat.getMonth());
		} else {
			Date dt = startFormat.getDate(reUse);
			// This changes the time of the shared calendar passed in.
			cal.setTime(dt);
			return (short)(1 << cal.get(Calendar.MONTH));
		}
	}

	private static TSSRecurringGenerator getWeeklyGenerator( DeviceType deviceType )
	{
		if( deviceType.isSymbianDevice() )
		{
			return new SymbianWeeklyRecurringGenerator();
		}
		else
		{
			return new WeeklyRecurringGenerator();
		}
	}

	private static TSSRecurringGenerator getDailyGenerator( DeviceType deviceType )
	{
		if( deviceType.isSymbianDevice() )
		{
			return new SymbianDailyRecurringGenerator();
		}
		else
		{
			return new DailyRecurringGenerator();
		}
	}

	/**
	 * Suggests a repeat unit from the average spacing of the dates. This assumes the list is
	 * ordered with the first date earliest.
	 */
	private static String determineHint( List<Date> ds )
	{
		int count = ds.size();
		Date first, last;
		long density;
		String retval;

		if( count < 2 ) {
			// not enough to determine anything
			retval = null;
		} else {
			first = ds.get( 0 );
			last = ds.get( count-1 );
			// Average seconds between consecutive dates. For example, 3 dates 62 days apart give
			// 31 days, 2678400 seconds, which is not above the limit, so no hint is given.
			density = ((last.getTime() - first.getTime())/(count-1)) / 1000;
			if( density > 2678400 /* 31 days*/ ) {
				/*
				 * this is a low-density event
				 * monthly might be better
				 */
				retval = "MD";
			} else if( density <= 86400 /* just 1 day*/ ) {
				/*
				 * this is a high-density event
				 * maybe it is daily
				 */
				retval = "D";
			} else {
				/*
				 * don't give any suggestion
				 */
				retval = null;
			}
		}
		return retval;
	}

	/**
	 * sets the maximum hits possible for the data
	 * @param max
	 */
	public final void setMaxPossibleHits( int max ) {
		maxPossibleHits = max;
	}

	/**
	 * Sets the most efficient search result we could expect for the search values.
	 * A value of 1.0 means we would not accept any dates that would force a reschedule
	 * or cancel.
	 * @param maxPossibleEfficiency
	 */
	public final void setMaxPossibleEfficiency(float maxPossibleEfficiency) {
		this.maxPossibleEfficiency = maxPossibleEfficiency;
	}

	public final void setDates( List<Date> dates ) {
		this.dates = dates;
	}

	public final TSSRecurring getTSSRecurring() {
		return tssRecurring;
	}

	public final Set<Date> getCancels() {
		return cancels;
	}

	public final Set<RecurrenceSolver.Reschedule> getReschedules() {
		return reschedules;
	}

	public final List<Date> getDates() {
		return dates;
	}

	public final Set<Date> getHits() {
		return hits;
	}

	public float getEfficiency() {
		return efficiency;
	}

	public final void setTimezone( TimeZone t ) {
		timezone = t;
	}

	public final void setCalendar( Calendar cal ) {
		tmpCal = cal;
	}

	/**
	 * Subclasses fill tssRecurring and call solve(); the argument is the shared GMT scratch
	 * calendar.
	 */
	public abstract TSSRecurring generate( Calendar cal ) throws ComponentStoppedException;

	public final List<Date> getCalculatedInstanceDates() {
		return repeatInfo.calculateInstanceDates();
	}

	/**
	 * Scores the current tssRecurring against the observed dates and fills cancels, reschedules,
	 * hits and efficiency. Returns false when the rule cannot be built, yields too few instances,
	 * or would split an occurrence across days.
	 */
	protected final boolean solve()
    {
        RepeatInfo newRepeatInfo = null;

        try {
            newRepeatInfo = RepeatInfo.fromTSSRecurring(tssRecurring, false, tmpCal);
        }
        catch (Exception e) {
            return false;
        }

		List<Date> calculatedDates = newRepeatInfo.calculateInstanceDates();
		// A rule producing fewer instances than observed dates can never cover them all.
		if( calculatedDates.size() < dates.size() )
		{
			// the calculated dates did not produce enough instances for the actual data
			return false;
		}

		RecurrenceSolver solver = new RecurrenceSolver( tssRecurring, timezone, calculatedDates, dates );
		solver.solve();

		if( willCauseMultiDay( calculatedDates, solver.getCancels(), solver.getReschedules() ) ) {
			/*
			 * we would generate multiday events, so bail
			 */
			return false;
		}

		// The solver picks one time of day, which is then applied to both the start and the until
		// date of the rule.
		Date time = solver.getTime();
		// the time of day is fixed now, apply it to the start and end of the recurrence

		Calendar reUse =  new GregorianCalendar( TimeZone.getTimeZone( "GMT" ) );
		tssRecurring.setStartDateTime( EventUtil.javaDate2TssDate(
				EventUtil.setTimeOfDate(tmpCal, EventUtil.tssDate2JavaDate(
				tssRecurring.getStartFormat()), time), reUse) );
		tssRecurring.setEndDateTime( EventUtil.javaDate2TssDate(
				EventUtil.setTimeOfDate(tmpCal, EventUtil.tssDate2JavaDate(
				tssRecurring.getUntilFormat() ), time), reUse) );
		// The rule is rebuilt so that the instance dates carry the time just applied.
		repeatInfo = RepeatInfo.fromTSSRecurring(tssRecurring, false, tmpCal);

		cancels = solver.getCancels();

		/*
		 * trim any cancel dates from the start and end of the chain to make sure that
		 * we can tell when the event ends in the UI
		 */
		List<Date> calculatedInstanceDates = repeatInfo.calculateInstanceDates();

        Set<Date> trimmedDates = new HashSet<Date>();

		// Leading cancelled instances are dropped by moving the start to the first kept instance.
		// Otherwise the rule would begin on a date that never occurs.
		for(Iterator<Date> it = calculatedInstanceDates.iterator(); it.hasNext(); )
		{
			Date d = it.next();
			if( !cancels.contains( d ) )
			{
                tssRecurring.setStartDateTime(EventUtil.javaDate2TssDate(d, reUse));
				break;
			}
			else
			{
                trimmedDates.add(d);
			}
		}

		// The same is done from the end, so the until date is the last kept instance.
		for( ListIterator<Date> it = calculatedInstanceDates.listIterator(calculatedInstanceDates.size());
				it.hasPrevious();)
		{
			Date d = it.previous();
			if( !cancels.contains( d ) )
			{
				tssRecurring.setEndDateTime( EventUtil.javaDate2TssDate( d, reUse ) );
				break;
			}
			else
			{
                trimmedDates.add(d);
			}
		}

        // Trimmed dates now lie outside the rule, so they no longer count as cancels.
        cancels.removeAll( trimmedDates );
        calculatedInstanceDates.removeAll( trimmedDates );

		reschedules = solver.getReschedules();

		hits = new TreeSet<Date>();
		// The trimmed dates were removed from this list above, so they are not counted as hits.
		for(Iterator<Date> it = calculatedInstanceDates.iterator(); it.hasNext();)
		{
			Date d = it.next();

			/**
			 * Domino time is not guaranteed to be accurate down to the seconds
			 * for instances, so an exact match cannot be relied upon.
			 * Dates with the correct time of day are added into "hits" and
			 * cancel and rescheduled dates are removed from them.
			 */
			hits.add( EventUtil.setTimeOfDate( tmpCal, d, time ) );
		}
		hits.removeAll( cancels);

		for( Iterator<RecurrenceSolver.Reschedule> it = reschedules.iterator(); it.hasNext(); )
		{
			RecurrenceSolver.Reschedule r = it.next();
			hits.remove( r.getRecurrenceId());
		}
		// The score is divided by the best possible score, so 1.0 means as good as the data
		// allows, not that no changes were needed.
		float realEfficiency = calculateEfficiency( dates.size(), reschedules.size(),
				cancels.size() );
		efficiency = realEfficiency / maxPossibleEfficiency;

		return true;
	}

	/**
	 * Determines how "harmful" this canceling is with respect to calculating
	 * recurrance efficiency
	 * 1.0f has no effect and should represent the "base" weight
	 */
	public static float weightOfCancels = 1.0f;
	/**
	 * determines how "harmful" this rescheduling is with respect to calculating
	 * recurrance efficiency
	 * 1.0f has no effect and should represent the "base" weight
	 */
	public static float weightOfReschedules = 25.0f;/* a value of 25 weighs a reschedule 25 times more than a cancel*/

	/**
	 * Score in (0, 1]: n weighted dates over themselves plus weighted reschedules and cancels. For
	 * example, n=10, r=1, c=0 gives 250/275 = 0.909; n=10, r=0, c=2 gives 250/252 = 0.992. A
	 * reschedule therefore costs 25 times as much as a cancel.
	 */
	private static final float calculateEfficiency( final int n, final int r, final int c )
	{
		/**
		 * Efficiency calculation
		 * reschedules are more of a problem than cancels so they get a bigger negative
		 * number (the weights tweak this a bit)
		 */
		// split out for easier debugging:
		float d = n;
		float r1 = r;
		float c1 = c;
		float efficiency = (d*weightOfReschedules)/((d*weightOfReschedules)+(r1*weightOfReschedules)+(c1*weightOfCancels));
		return efficiency;
	}

	/**
	 * Keeps the current result by reference and clears the fields, so a subclass can try another
	 * rule and call restoreState if that one scores worse.
	 */
	protected final void saveState()
	{
		backupCancels = cancels;
		backupReschedules = reschedules;
		backupHits = hits;
		backupEfficiency = efficiency;
		backupRepeatInfo = repeatInfo;
		backupTssRecurring = tssRecurring;

		cancels = null;
		reschedules = null;
		hits = null;
		repeatInfo = null;
		tssRecurring = null;
		efficiency = 0.0f;
	}

	protected final void restoreState()
	{
		cancels = backupCancels;
		reschedules = backupReschedules;
		hits = backupHits;
		repeatInfo = backupRepeatInfo;
		tssRecurring = backupTssRecurring;
		efficiency = backupEfficiency;
	}

	/**
	 * A reschedule that moves an occurrence to another day is rejected when the target day already
	 * holds a kept instance, because two instances would then share it.
	 */
	private final boolean willCauseMultiDay( List<Date> calculatedDates, Set<Date> cancelDates,
			Set<RecurrenceSolver.Reschedule> rescheduleSet )
	{
		Set<Date> datesThatCantBeRescheduledTo = new HashSet<Date>( calculatedDates );
		datesThatCantBeRescheduledTo.removeAll( cancelDates );

		for( Iterator<RecurrenceSolver.Reschedule> it = rescheduleSet.iterator(); it.hasNext();)
		{
			RecurrenceSolver.Reschedule r = it.next();
			if( EventUtil.daysBetween( tmpCal, r.getRecurrenceId(), r.getNewDate() ) != 0 &&
					datesThatCantBeRescheduledTo.contains( r.getNewDate() ) )
			{
				// this would cause a single event to split and be multi-day
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns one entry per consecutive pair, so the result has one element fewer than the list. A
	 * list with no dates fails on the first next() call.
	 */
	protected final List<Integer> getDayDifferences( List<Date> dateList )
	{
		List<Integer> diffs = new ArrayList<Integer>( dateList.size() );

		Iterator<Date> firstIt = dateList.iterator();
		Iterator<Date> secondIt = dateList.iterator();
		// the second iterator runs one date ahead of the first
		secondIt.next();

		while( firstIt.hasNext() && secondIt.hasNext() )
		{
			Date first = firstIt.next();
			Date second = secondIt.next();

			Integer daysBetween = new Integer(EventUtil.daysBetween( tmpCal, first, second ));

			diffs.add( daysBetween );
		}
		return diffs;
	}

	protected final List<Integer> getMonthDifferences( List<Date> dateList )
	{
		List<Integer> diffs = new ArrayList<Integer>( dateList.size() );

		Iterator<Date> firstIt = dateList.iterator();
		Iterator<Date> secondIt = dateList.iterator();
		// the second iterator runs one date ahead of the first
		secondIt.next();

		while( firstIt.hasNext() && secondIt.hasNext() )
		{
			Date first = firstIt.next();
			Date second = secondIt.next();

			Integer monthsBetween = new Integer(EventUtil.monthsBetween( tmpCal, first, second ));

			diffs.add( monthsBetween );
		}
		return diffs;
	}

	protected int getMaxFactor()
	{
		/*
		 * any factor over this generates too large of a recurrance instance count for a recurrance
		 * this can be changed by subclasses b/c it may be OK for that other client
		 */
		return 128;
	}

	/**
	 * Returns num (if below the limit) and its divisors below the limit, largest first. For
	 * example, 12 gives [12, 6, 4, 3, 2, 1]; for num of 128 or more, num itself is left out.
	 */
	protected final List<Integer> calculateFactors( int num )
	{
		int maxFactor = getMaxFactor();
		List<Integer> factors = new ArrayList<Integer>();
		if( num < maxFactor )
		{
			factors.add( Integer.valueOf( num ) );
		}
		for( int i = (num/2)+1; i > 0; i-- )
		{
			if( i < maxFactor )
			{
				if( num % i == 0 )
				{
					Integer f = new Integer( i );
					if( !factors.contains( f ) )
					{
						factors.add( f );
					}
				}
			}
		}
		return factors;
	}

	protected final Map<Integer, List<Date>> splitIntoDaysOfWeek( List<Date> dateList )
	{
		// Groups the dates by Calendar day of week, using the time zone and first day of week of
		// tmpCal.
		final Map<Integer, List<Date>> daysOfWeek = new HashMap<Integer, List<Date>>( dateList.size() );

		for( Date date : dateList )
		{
			tmpCal.setTime( date );
			int dayOfWeek = tmpCal.get( Calendar.DAY_OF_WEEK );
			List<Date> datesOnDayOfWeek = daysOfWeek.get( dayOfWeek );
			if( datesOnDayOfWeek == null )
			{
				datesOnDayOfWeek = new ArrayList<Date>();
				daysOfWeek.put( new Integer( dayOfWeek ), datesOnDayOfWeek );
			}
			datesOnDayOfWeek.add( date );
		}
		/**
		 * Sort the daysOfWeek map by values (will need to create a new map) with the biggest
		 * sets first
		 */
		Map<Integer, List<Date>> sortedDaysOfWeek = new TreeMap<Integer, List<Date>>( new Comparator<Integer>()
			{
				// The comparator reads the sizes from the unsorted map, so every key passed to
				// putAll must already be in daysOfWeek. Ties fall back to the key, so days with
				// equal counts are not merged.
				public int compare( Integer o1, Integer o2 ) {
					List<Date> o1dates =  daysOfWeek.get(o1);
					List<Date> o2dates =  daysOfWeek.get(o2);
					/**
					 * TreeMap ultimately only uses compareTo to order the entries
					 * We want the biggest lists' keys first,
					 * thus bigger list should compare less than
					 */
					if( o1dates.size() > o2dates.size() )
					{
						return -1;
					}
					if( o1dates.size() < o2dates.size() )
					{
						return 1;
					}
					return o1.compareTo( o2 );
				}
			} );
		sortedDaysOfWeek.putAll( daysOfWeek );
		return sortedDaysOfWeek;
	}

	/**
	 * Groups the dates by (day of week, week of month); the most frequent pair comes first.
	 */
	protected final Map<Point, List<Date>> splitIntoDayOfWeekAndWeekOfMonthPairs( List<Date> dateList )
	{
		final Map<Point, List<Date>> dayOfWeekAndWeekOfMonthPairs = new HashMap<Point, List<Date>>();

		for( Date date : dateList )
		{
			tmpCal.setTime( date );
			int dayOfWeek = tmpCal.get( Calendar.DAY_OF_WEEK );
			int dayOfMonth = tmpCal.get( Calendar.DAY_OF_MONTH );
			int weekOfMonth = TSSRecurringGenerator.getWeekOfMonth( dayOfMonth );

			/**
			 * x is the day of week, y is the week of month
			 */
			Point dayOfWeekAndWeekOfMonthPair = new Point( dayOfWeek, weekOfMonth );

			List<Date> datesOnDayOfWeekAndWeekOfMonth = dayOfWeekAndWeekOfMonthPairs.get( dayOfWeekAndWeekOfMonthPair );
			if( datesOnDayOfWeekAndWeekOfMonth == null )
			{
				datesOnDayOfWeekAndWeekOfMonth = new ArrayList<Date>();
				dayOfWeekAndWeekOfMonthPairs.put( dayOfWeekAndWeekOfMonthPair, datesOnDayOfWeekAndWeekOfMonth );
			}
			datesOnDayOfWeekAndWeekOfMonth.add( date );

			// A date in week 4 that is also the last such weekday of its month also counts as week
			// 5, so "last Friday" rules can match. For example, a Friday on the 25th of a 30-day
			// month is added under both 4 and 5.
			if( weekOfMonth == 4 && (tmpCal.getActualMaximum( Calendar.DAY_OF_MONTH ) - dayOfMonth) < 7 )
			{
				// also add this pair with the y as 5 (last week of the month)
				dayOfWeekAndWeekOfMonthPair = new Point( dayOfWeek, 5 );

				datesOnDayOfWeekAndWeekOfMonth = dayOfWeekAndWeekOfMonthPairs.get( dayOfWeekAndWeekOfMonthPair );
				if( datesOnDayOfWeekAndWeekOfMonth == null )
				{
					datesOnDayOfWeekAndWeekOfMonth = new ArrayList<Date>();
					dayOfWeekAndWeekOfMonthPairs.put( dayOfWeekAndWeekOfMonthPair, datesOnDayOfWeekAndWeekOfMonth );
				}
				datesOnDayOfWeekAndWeekOfMonth.add( date );
			}
		}
		/**
		 * Sort the pairs map by values (will need to create a new map) with the biggest
		 * sets first
		 */
		Map<Point, List<Date>> sortedDayOfWeekAndWeekOfMonthPairs = new TreeMap<Point, List<Date>>(
				new Comparator<Point>()
					{
						public int compare( Point p1, Point p2 ) {
							List<Date> p1dates =  dayOfWeekAndWeekOfMonthPairs.get(p1);
							List<Date> p2dates =  dayOfWeekAndWeekOfMonthPairs.get(p2);
							/**
							 * TreeMap ultimately only uses compareTo to order the entries
							 * We want the biggest lists' keys first,
							 * thus bigger list should compare less than
							 */
							if( p1dates.size() > p2dates.size() )
							{
								return -1;
							}
							if( p1dates.size() < p2dates.size() )
							{
								return 1;
							}
							// Equal sizes are ordered by week of month, then by day of week, so
							// distinct pairs never compare equal and nothing is lost in the
							// TreeMap.
							if( p1.getY() != p2.getY() )
							{
								return (new Double(p1.getY())).compareTo(new Double(p2.getY()));
							}
							else
							{
								return (new Double(p1.getX())).compareTo(new Double(p2.getX()));
							}
						}
					} );
		sortedDayOfWeekAndWeekOfMonthPairs.putAll( dayOfWeekAndWeekOfMonthPairs );
		return sortedDayOfWeekAndWeekOfMonthPairs;
	}

	/**
	 * @returns sorted map with keys are days of the month ordered by number of
	 * occurrences on each day (biggest first)
	 */
	protected final Map<Integer, List<Date>> splitIntoDaysOfMonth( List<Date> dateList )
	{
		// Keys are days 1 to 31; the most frequent day comes first after sorting.
		final Map<Integer, List<Date>> daysOfMonth = new HashMap<Integer, List<Date>>();

		for( Date date : dateList )
		{
			tmpCal.setTime( date );
			int dayOfMonth = tmpCal.get( Calendar.DAY_OF_MONTH );
			List<Date> datesOnDayOfMonth = daysOfMonth.get( dayOfMonth );
			if( datesOnDayOfMonth == null )
			{
				datesOnDayOfMonth = new ArrayList<Date>();
				daysOfMonth.put( new Integer( dayOfMonth ), datesOnDayOfMonth );
			}
			datesOnDayOfMonth.add( date );

			/**
			 * handle short months, a date on the last day of the month is also included
			 * for the later days of the month that this month does not have
			 */
			if( dayOfMonth >= 28 )
			{
				int maxDayOfMonth = tmpCal.getActualMaximum( Calendar.DAY_OF_MONTH );

				// A date on the last day of a short month also counts for the days that month
				// lacks. For example, 28 February in a non-leap year is added under 29, 30 and 31,
				// so a rule for the 31st can match it.
				if( dayOfMonth == maxDayOfMonth )
				{
					// add the days that are not the last day of the month to the
					// end of the days
					for( int otherPossibleDayOfMonth = dayOfMonth+1; otherPossibleDayOfMonth < 32; otherPossibleDayOfMonth++ )
					{
						datesOnDayOfMonth = daysOfMonth.get( new Integer( otherPossibleDayOfMonth ) );
						if( datesOnDayOfMonth == null )
						{
							datesOnDayOfMonth = new ArrayList<Date>();
							daysOfMonth.put( new Integer( otherPossibleDayOfMonth ), datesOnDayOfMonth );
						}
						datesOnDayOfMonth.add( date );
					}
				}
			}
		}
		/**
		 * Sort the daysOfMonth map by values (will need to create a new map) with the biggest
		 * sets first
		 */
		Map<Integer, List<Date>> sortedDaysOfMonth = new TreeMap<Integer, List<Date>>( new Comparator<Integer>()
			{
				public int compare( Integer o1, Integer o2 ) {
					List<Date> o1dates =  daysOfMonth.get(o1);
					List<Date> o2dates =  daysOfMonth.get(o2);
					/**
					 * TreeMap ultimately only uses compareTo to order the entries
					 * We want the biggest lists' keys first,
					 * thus bigger list should compare less than
					 */
					if( o1dates.size() > o2dates.size() )
					{
						return -1;
					}
					if( o1dates.size() < o2dates.size() )
					{
						return 1;
					}
					return o1.compareTo( o2 );
				}
			} );
		sortedDaysOfMonth.putAll( daysOfMonth );
		return sortedDaysOfMonth;
	}

	/*
	 * This weired conversion is based on definition of constants MON, TUE, WED etc.
	 * in TSSRecurring. The bit value doesn't follow the sequence of value assigned to
	 * java Calendar day of week constants.
	 */
	public static final short javaDayOfWeekToTssDayOfWeek( int javaDayOfWeek )
	{
		// The TSS weekday values are bit flags starting at Monday = 1; any input that is not a
		// Calendar weekday returns -99.
		switch( javaDayOfWeek )
		{
			case Calendar.MONDAY:
			{
				return 1;
			}
			case Calendar.TUESDAY:
			{
				return 2;
			}
			case Calendar.WEDNESDAY:
			{
				return 4;
			}
			case Calendar.THURSDAY:
			{
				return 8;
			}
			case Calendar.FRIDAY:
			{
				return 16;
			}
			case Calendar.SATURDAY:
			{
				return 32;
			}
			case Calendar.SUNDAY:
			{
				return 64;
			}
		}

		return (short)-99;
	}

	protected static final short javaWeekOfMonthToTssWeekOfMonth( int javaWeekOfMonth )
	{
		// Week 1 to 5 maps to the bit flags 1, 2, 4, 8, 16; any other value returns -99.
		switch( javaWeekOfMonth )
		{
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			case 4:
				return 8;
			case 5:
				return 16;
		}
		return (short)-99;
	}

	/**
	 * Rounds up dayOfMonth / 7. For example, days 1 to 7 give 1, day 8 gives 2, day 28 gives 4 and
	 * day 29 gives 5.
	 */
	protected static final int getWeekOfMonth( int dayOfMonth )
	{
		int weekOfMonth = dayOfMonth / 7;
		if( (dayOfMonth % 7) != 0 )
		{
			weekOfMonth++;
		}
		return weekOfMonth;
	}

	/**
	 * Moves cal to the given weekday in the given week of its current month and returns that day.
	 * The calendar passed in is changed.
	 */
	protected static final int getDayOfMonth( Calendar cal, int dayOfWeek, int weekOfMonth )
	{
		/**
		 * walk through the days in the month matching the dayOfWeek with the dayOfWeek passed
		 * in
		 */
		cal.set( Calendar.DAY_OF_MONTH, 1 );

		while( cal.get( Calendar.DAY_OF_WEEK ) != dayOfWeek )
		{
			cal.add( Calendar.DAY_OF_MONTH, 1 );
			/*
			 * no need to check for overflow b/c
			 * every day of week occurs within the first
			 * seven days of any month
			 */
		}
		if( weekOfMonth != 1 )
		{
			/*
			 * and add 7 days for each week we need to move forward
			 */
			cal.add( Calendar.DAY_OF_MONTH, 7 * (weekOfMonth - 1) );
		}

		return cal.get( Calendar.DAY_OF_MONTH );
	}

	/**
	 * Day 1 maps to bit 0, so day 3 gives 4 and day 31 gives 1 << 30.
	 */
	protected static final int javaDayOfMonthToTssDayOfMonth( int javaDayOfMonth )
	{
		return 1 << (javaDayOfMonth - 1);
	}

	/**
	 * Finds the longest run of equal consecutive day differences. The returned start and exclusive
	 * end index the differences list, so the dates covered run from start to end inclusive. For
	 * example, diffs [7,7,7,14] give {0, 3, 7}.
	 */
	protected final int[] findBiggestCluster( List<Date> occurrences )
	{
		List<Integer> dayDifferences = getDayDifferences( occurrences );

		int biggestStart = 0, biggestEnd = -1, biggestInterval = 0;
		int currentStart = 0, currentEnd = 0, currentInterval = 0;

		int index = 0;

		for( Iterator<Integer> i = dayDifferences.iterator(); i.hasNext(); )
		{
			int diff = i.next().intValue();
			// The first difference always starts a run, because currentInterval begins at 0; a
			// leading run of zero differences is treated as the continuation.
			if( diff != currentInterval )
			{
				/*
				 * we have a new interval
				 */
				currentEnd = index - 1;

				// A strictly larger run is required, so among runs of equal length the earliest
				// wins.
				if( (currentEnd - currentStart) > (biggestEnd - biggestStart) )
				{
					/*
					 * this current range is our new biggest cluster
					 */
					biggestStart = currentStart;
					biggestEnd = currentEnd;
					biggestInterval = currentInterval;
				}

				currentStart = index;
				currentInterval = diff;
			}
			index++;
		}

		// do a check on the last cluster
		currentEnd = index - 1;

		if( (currentEnd - currentStart) > (biggestEnd - biggestStart) )
		{
			/*
			 * this current range is our new biggest cluster
			 */
			biggestStart = currentStart;
			biggestEnd = currentEnd;
			biggestInterval = currentInterval;
		}

		// this returns a 3 element array: the start of the span, the
		// exclusive end of the span and the interval of the span
		return new int[]{ biggestStart, biggestEnd+1, biggestInterval };
	}

	/**
	 * Same scan as findBiggestCluster, with month differences instead of day differences.
	 */
	protected final int[] findBiggestClusterByMonth( List<Date> occurrences )
	{
		List<Integer> monthDifferences = getMonthDifferences( occurrences );

		int biggestStart = 0, biggestEnd = -1, biggestInterval = 0;
		int currentStart = 0, currentEnd = 0, currentInterval = 0;

		int index = 0;

		for( Iterator<Integer> i = monthDifferences.iterator(); i.hasNext(); )
		{
			int diff = i.next().intValue();
			if( diff != currentInterval )
			{
				/*
				 * we have a new interval
				 */
				currentEnd = index - 1;

				if( (currentEnd - currentStart) > (biggestEnd - biggestStart) )
				{
					/*
					 * this current range is our new biggest cluster
					 */
					biggestStart = currentStart;
					biggestEnd = currentEnd;
					biggestInterval = currentInterval;
				}

				currentStart = index;
				currentInterval = diff;
			}
			index++;
		}

		// do a check on the last cluster
		currentEnd = index - 1;

		if( (currentEnd - currentStart) > (biggestEnd - biggestStart) )
		{
			/*
			 * this current range is our new biggest cluster
			 */
			biggestStart = currentStart;
			biggestEnd = currentEnd;
			biggestInterval = currentInterval;
		}

		// this returns a 3 element array: the start of the span, the
		// exclusive end of the span and the interval of the span
		return new int[]{ biggestStart, biggestEnd+1, biggestInterval };
	}

	public String toString()
	{
		// Share of the best possible hit count, shown only in the debug text.
		float hitEfficiency = hits == null ? 0 : (float)(hits.size()) / maxPossibleHits;
		StringBuilder sb = new StringBuilder( 750 );

		sb.append( "<TSSRecurringGenerator efficiency=\"" ).append( efficiency )
			.append( "\">\n" )
			.append( "<Class>\n" )
			.append( getClass() )
			.append( "\n</Class>\n" )
			.append( "<TimeZone>\n" )
			.append( timezone )
			.append( "\n</TimeZone>\n" )
			.append( "<TSSRecurring>\n" )
			.append( tssRecurring )
			.append( "\n</TSSRecurring>\n" )
			.append( "<Dates count=\"" )
			.append( dates.size() )
			.append( "\">\n" ).append( dates )
			.append( "\n</Dates>\n" )
			.append( "<Cancels count=\"" )
			.append( cancels == null ? 0 : cancels.size() )
			.append( "\">\n" ).append( cancels )
			.append( "\n</Cancels>\n" )
			.append( "<Reschedules count=\"" )
			.append( reschedules == null ? 0 : reschedules.size() )
			.append( "\">\n" ).append( reschedules )
			.append( "\n</Reschedules>\n" )
			.append( "<Hits count=\"" )
			.append( hits == null ? 0 : hits.size() )
			.append( "\" maxpossiblehits=\"" )
			.append( maxPossibleHits )
			.append( "\" hitEfficiency=\"" )
			.append( hitEfficiency )
			.append( "\">\n" ).append( hits )
			.append( "\n</Reschedules>\n" )
			.append( "<DebugData>\n" )
			.append( debugData )
			.append( "\n</DebugData>\n" )
			.append( "</TSSRecurringGenerator>" );

		return sb.toString();
	}

	/*
	 * Returns how many of the given dates share the most frequent time of day,
	 * which is the most hits any generated recurrence can get.
	 */
	private static final int getMaxPossibleHits( List<Date> dates, Calendar cal )
	{
		int seconds;
		Integer mostFrequest;
		int numOccurrences;
		int hour;
		int minute;
		int second;

		OccurrenceCounter occurrenceCounter = new OccurrenceCounter();
		for( Iterator<Date> i = dates.iterator(); i.hasNext(); )
		{
			Date date = i.next();
			cal.setTime( date );

			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			second = cal.get(Calendar.SECOND);
			// Seconds since midnight. For example, 09:30:00 gives 34200.
			seconds = (hour * 60 + minute) *60 + second;

			occurrenceCounter.addOccurrence( seconds );
		}

		mostFrequest = (Integer)occurrenceCounter.getMostFrequentOccurrence();
		numOccurrences = occurrenceCounter.getNumberOfOccurrences( mostFrequest );

		return numOccurrences;
	}

	/**
	 * Checks whether the dates of an event have a gap of too many years between
	 * them and, if so, whether there are fewer dates than months in the range, in
	 * which case only the monthly generators should be used.
	 * @note This method modifies cal object passed in.
	 */
	private static final boolean checkForLargeGap( List<Date> dates, Calendar cal )
	{
		boolean rc = false;
		int year1Months = 0, year2Months = 0, gap = 0, maxGap = 0;

		if (null != dates && dates.size() > 1) {
			Iterator<Date> i = dates.iterator();
			Date date = i.next();
			cal.setTime(date);
			year1Months = cal.get(Calendar.YEAR)*12 + cal.get(Calendar.MONTH);

			while (i.hasNext()) {
				date = i.next();
				cal.setTime(date);
				year2Months = cal.get(Calendar.YEAR)*12 + cal.get(Calendar.MONTH);
				// Whole years between consecutive dates. For example, 30 months apart gives 2.
				gap = Math.abs((year2Months-year1Months)/12);
				if (gap > maxGap) {
					maxGap = gap;
				}
				year1Months = year2Months;
			}

			// A configured value of 0 or less turns this check off.
			if ( 0 < Configuration.NTS_CALENDAR_RRULE_CALC_GAP_YEARS.getInt()
					&& maxGap >= Configuration.NTS_CALENDAR_RRULE_CALC_GAP_YEARS.getInt())
			{
				int numOfInstances = dates.size();
				cal.setTime( dates.get( 0 ));
				int months1 = cal.get(Calendar.YEAR)*12 + cal.get(Calendar.MONTH);
				cal.setTime( dates.get( numOfInstances - 1 ));
				int months2 = cal.get(Calendar.YEAR)*12 + cal.get(Calendar.MONTH);
				int numOfMonths = Math.abs(months2-months1);
				// Forces monthly only when there are fewer dates than months spanned, that is,
				// when the dates are sparser than one per month.
				if (numOfInstances < numOfMonths) {
					/* Will use MONTHLY by date or day to do the recurrence generation.
					 */
					rc = true;
				}
			}

		    if( (rc || maxGap > 10) && XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo( "com.pelrara.sync.dca.events",
					"TSSRecurringGenerator",
					"checkForLargeGap",
					1110, 0,
					"Gap of " + maxGap + " years may indicate corrupted date in " +
					"event. Forced monthly: " + rc );
		    }
		}

		return rc;
	}

	/**
	 * Determines the parent document of the event series the given document
	 * belongs to by following the parent UNIDs.
	 * If the given doc is the parent, it is returned.
	 * If the parent of a document in the chain has been deleted, that document
	 * is returned as the parent.
	 */
	public static final Document getParent(final Document doc) throws Exception
	{
		final Database db = doc.getParentDatabase();
		Document parent = doc;
		String parentUnid = null;
		while( true )
		{
			parentUnid = parent.getParentDocumentUNID();

			if( parentUnid == null || parentUnid.equals("") )
			{
				break;
			}
			else
			{
				// This first lookup only tests whether the parent exists and is recycled straight
				// away; the parent is fetched again below.
				Document t = db.getDocumentByUNID( parentUnid );
				ContentStore.addDominoObject( t );

				boolean bParentDeleted = (t==null || t.isValid() == false);

				ContentStore.recycleDominoObject( t );

				if( !bParentDeleted )
				{
					parent = db.getDocumentByUNID( parentUnid );
					ContentStore.addDominoObject( parent );
				}
				else
				{
					/*
					 * a parent of deleted child does not exist
					 * so this child is really the parent of another chain
					 */
					if( XLog.isLoggable(XLog.SEVERE) )
					{
						XLog.zIMPLerror( "com.pelrara.sync.dca.events",
								"TSSRecurringGenerator",
								"getParent",
								1208, 0,
								"parent of " + parent + " was deleted" );
					}
					break;
				}
			}
		}

		// The returned document is registered with ContentStore again, including when it is the
		// document passed in.
		ContentStore.addDominoObject( parent );
		return parent;
	}
}
