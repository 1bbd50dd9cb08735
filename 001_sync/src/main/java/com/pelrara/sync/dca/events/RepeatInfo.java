package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.TSS.Util.DateUtil;
import com.pelrara.sync.TSS.Util.TSSRepeatInfo;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import lotus.domino.Document;

/**
 * DCA implementation of a recurrence.
 *
 */
public class RepeatInfo extends TSSRepeatInfo
{
	public static final String DOM_ORGREPEAT = "OrgRepeat";
	public static final String DOM_REPEATS = "Repeats";

	static final String DOM_REPEATADJUST = "RepeatAdjust";
	static final String DOM_REPEATFOR = "RepeatFor";
	static final String DOM_REPEATFORUNIT = "RepeatForUnit";
	static final String DOM_REPEATHOW = "RepeatHow";
	static final String DOM_REPEATINTERVAL = "RepeatInterval";
	static final String DOM_REPEATSTARTDATE = "RepeatStartDate";
	static final String DOM_REPEATUNIT = "RepeatUnit";
	static final String DOM_REPEATUNTIL = "RepeatUntil";
	static final String DOM_REPEATINSTANCEDATES = "RepeatInstanceDates";
	static final String DOM_REPEAT_WEEKENDS = "RepeatWeekends";
	static final String DOM_REPEATFROMEND = "RepeatFromEnd";
	static final String DOM_REPEATDATES = "RepeatDates";

	static final String DOM_ORGREPEAT_ONE = "1";

	static final String DOM_REPEATADJUST_FIRSTWEEK = "1";
	static final String DOM_REPEATADJUST_FOURTHWEEK = "4";
	static final String DOM_REPEATADJUST_FRIDAY = "5";
	static final String DOM_REPEATADJUST_LASTWEEK = "5";
	static final String DOM_REPEATADJUST_MONDAY = "1";
	static final String DOM_REPEATADJUST_SATURDAY = "6";
	static final String DOM_REPEATADJUST_SECONDWEEK = "2";
	static final String DOM_REPEATADJUST_SUNDAY = "7";
	static final String DOM_REPEATADJUST_THIRDWEEK = "3";
	static final String DOM_REPEATADJUST_THURSDAY = "4";
	static final String DOM_REPEATADJUST_TUESDAY = "2";
	static final String DOM_REPEATADJUST_WEDNESDAY = "3";

	static final String DOM_REPEATHOW_FOR = "F";
	static final String DOM_REPEATHOW_UNTIL = "U";
	static final String DOM_REPEATUNIT_DAILY = "D";
	static final String DOM_REPEATUNIT_WEEKLY = "W";
	static final String DOM_REPEATUNIT_MONTHLYBYDATE = "MD";
	static final String DOM_REPEATUNIT_MONTHLYBYDAY = "MP";
	static final String DOM_REPEATUNIT_YEARLY = "YD";
	static final String DOM_REPEATUNIT_ANNIVERSARY = "Y";
	static final String DOM_REPEATUNIT_CUSTOM = "C";
	static final String DOM_REPEATFORUNIT_DAY = "D";
	static final String DOM_REPEATFORUNIT_WEEK = "W";
	static final String DOM_REPEATFORUNIT_MONTH = "M";
	static final String DOM_REPEATFORUNIT_YEAR = "Y";
	static final String DOM_REPEAT_WEEKENDS_NO = "X";
	static final String DOM_REPEAT_WEEKENDS_FRIDAY = "F";

	static final String crlf = System.getProperty("line.separator"); //Define line separator for messages 

	public RepeatInfo(TSSRecurring _tssRecurring, Calendar _tmpCal)
	{
		super(_tssRecurring, _tmpCal);
	}

	/**
	 * Factory method.  Creates a RepeatInfo object based on the specified TSSRecurring object.
	 * <p/>
	 * The TSSRecurring object may be changed during this process if it does not satisfy any 
	 * internal Domino/Notes constraints such as a recurrence with no UNTIL/COUNT, or a MONTHLY 
	 * frequency with every day of the week in a single week of the month.
	 * 
	 * @param _tssRecurring TSSRecurring object which to use as the basis for the RepeatInfo object to be created
	 * @param _isAllDayEvent not used
	 * @param _tmpCal Calendar instance whose TimeZone is used for the instance calculations
	 * @return RepeatInfo object containing a TSSRecurring object equivalent to the one specified
	 */
	public static final RepeatInfo fromTSSRecurring(TSSRecurring _tssRecurring, boolean _isAllDayEvent, Calendar _tmpCal)
	{
		// The cap comes from configuration and also bounds the yearly limit, which is clamped to
		// the range 2 to this value.
		final int	MAX_ENTRIES_DAILY_CAL = Configuration.NTS_INTERNAL_MAXIMUM_RECUR_LIMIT.getInt();

		// A count of 0 together with no UNTIL means unbounded; the count is set here so instance
		// calculation below always terminates.
		if ( ! _tssRecurring.hasUntilDate() && (_tssRecurring.getCount() == 0) )
		{
			//Neither COUNT nor UNTIL is set; limit the count to avoid creating events of infinite length.
			//	Yearly recurrences use their own configured limit.
			//
			if ( _tssRecurring.getFrequency() == 4 )  
				_tssRecurring.setCount( Configuration.NTS_INTERNAL_YEARLY_RECUR_LIMIT.getIntRange(2, MAX_ENTRIES_DAILY_CAL) );
			else
				_tssRecurring.setCount(MAX_ENTRIES_DAILY_CAL);  
		}
	
		/*
		 * A MONTHLY recurrence on every day of the week within a single one of the first four weeks
		 * 	is mapped to a days-of-month mask instead.
		 */
		final int _daysOfWeek = _tssRecurring.getDaysOfWeek();
		// Only the low byte of the weeks mask is kept, so the switch below sees bits 1, 2, 4 and 8
		// as the first four weeks.
		final byte _weeksOfMonth = _tssRecurring.getWeeksOfMonth();
		// Frequency 3 is monthly; the mapping only applies when a week is selected and the
		// days-of-week mask is exactly 768.
		if (_tssRecurring.getFrequency() == 3 && _weeksOfMonth != 0 && _daysOfWeek == 768)
		{
			switch (_weeksOfMonth)
			{
			// For example, weeks mask 2 becomes days-of-month mask 2, and the weeks and
			// days-of-week masks are cleared.
			case 1:
			case 2:
			case 4:
			case 8:
				//we should really do a permutation of this, but for the purpose of ICS -> TSS -> ICS, this capture should suffice
				_tssRecurring.setDaysOfMonth(_weeksOfMonth); 
				_tssRecurring.setWeeksOfMonth((byte)0);
				_tssRecurring.setDaysOfWeek((short)0);
			}
		}

		// The RepeatInfo is built only after the TSSRecurring has been adjusted, because it is
		// constructed from the current state.
		RepeatInfo theRepeatInfo = new RepeatInfo(_tssRecurring, _tmpCal);

		/*
		 * Check that the last instance date does not lie beyond the last supported day.
		 */
		List<Date> _allInstances = theRepeatInfo.calculateInstanceDates(); 
		// The log is only a warning; an empty list still reaches the get below, which throws for
		// index -1.
		if (_allInstances.isEmpty() && XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.dca.events", "RepeatInfo", "fromTSSRecurring", 132, 0, 
					"the TSSRecurring object does not generate any occurences.  Ignore the upcoming NoSuchElementException.  RepeatInfo = " + theRepeatInfo);
		
		// The list is taken to be in chronological order, so its last element is the final
		// occurrence.
		Date lastInst = _allInstances.get(_allInstances.size()-1);

		/* 
		 * If our original settings would generate an occurrence after the last supported day,
		 * 	clip it there and create a newer RepeatInfo object.
		 */
		Calendar tmpCal = new GregorianCalendar( _tmpCal.getTimeZone() );
		// The last supported day is computed in the caller's time zone so the comparison matches
		// the instance dates.
		Date maxInstance = DateUtil.getLastDayEnd( tmpCal ); 
		
		if ( lastInst.after( maxInstance )) //clip it
		{
			// The end date is converted using a GMT calendar, while the new RepeatInfo still uses
			// the caller's calendar.
			tmpCal = new GregorianCalendar(TimeZone.getTimeZone("GMT")); 
			// The count must be cleared before the end date is set, otherwise the count would
			// still bound the recurrence instead of the clip date.
			_tssRecurring.setCount(0); //reset count, the end date/time limits the recurrence instead
			_tssRecurring.setEndDateTime( EventUtil.javaDate2TssDate(maxInstance, tmpCal) );
			
			// A new RepeatInfo is built so its instance dates reflect the clipped end date.
			theRepeatInfo = new RepeatInfo(_tssRecurring, _tmpCal);
		}

		return theRepeatInfo;
	}	

	/**
	 * Returns the same TSSRecurring instance that fromTSSRecurring may have modified.
	 */
	final TSSRecurring toTSSRecurring()
	{
		return tssRecurring;
	}

	/**
	 * Writes the recurrence into the Domino document fields; the frequency values 1 to 4 are
	 * daily, weekly, monthly and yearly.
	 */
	final void toDomino(Entry _calEnt, Document _newDoc, ContentStore _cs)
	throws CAException
	{
		_cs.setField(_newDoc, RepeatInfo.DOM_ORGREPEAT, RepeatInfo.DOM_ORGREPEAT_ONE);
		_cs.setField(_newDoc, RepeatInfo.DOM_REPEATS, RepeatInfo.DOM_ORGREPEAT_ONE);

		final Date startDateTime = EventUtil.tssDate2JavaDate( tssRecurring.getStartFormat() );		
		_cs.setField( _newDoc, RepeatInfo.DOM_REPEATSTARTDATE, startDateTime, tmpCal.getTimeZone() );
		
		_cs.setField(_newDoc, RepeatInfo.DOM_REPEATINTERVAL, Integer.toString(tssRecurring.getInterval()));

		// This default is overwritten only for a daily recurrence with days of week set.
		_cs.setField(_newDoc, RepeatInfo.DOM_REPEAT_WEEKENDS, "D");

		if (tssRecurring.getFrequency() == 1) 
		{
			_cs.setField(_newDoc, RepeatInfo.DOM_REPEATUNIT, RepeatInfo.DOM_REPEATUNIT_DAILY);

			if (tssRecurring.getDaysOfWeek() != 0) 
				_cs.setField(_newDoc, RepeatInfo.DOM_REPEAT_WEEKENDS, RepeatInfo.DOM_REPEAT_WEEKENDS_NO);
		
			_cs.setField(_newDoc, RepeatInfo.DOM_REPEATFORUNIT, RepeatInfo.DOM_REPEATFORUNIT_DAY);
		} 
		else if (tssRecurring.getFrequency() == 2) 
		{
			_cs.setField(_newDoc, RepeatInfo.DOM_REPEATUNIT, RepeatInfo.DOM_REPEATUNIT_WEEKLY);

			Value repAdj = getWeeklyRepeatAdjustValue();	
			_cs.setField(_newDoc, RepeatInfo.DOM_REPEATADJUST, repAdj);

			_cs.setField(_newDoc, RepeatInfo.DOM_REPEATFORUNIT, RepeatInfo.DOM_REPEATFORUNIT_WEEK);
		} 
		else if (tssRecurring.getFrequency() == 3) 
		{
			// The days-of-month mask is tested first, which the 768 mapping in fromTSSRecurring
			// depends on.
			if (tssRecurring.getDaysOfMonth() != 0) 
			{
				//MONTHLY BYDATE 
				_cs.setField(_newDoc, RepeatInfo.DOM_REPEATUNIT, RepeatInfo.DOM_REPEATUNIT_MONTHLYBYDATE);

				Value repAdj = getMonthlyByDateRepeatAdjustValue();
				_cs.setField(_newDoc, RepeatInfo.DOM_REPEATADJUST, repAdj);
			} 
			else if ( tssRecurring.getWeeksOfMonth() != 0 && tssRecurring.getDaysOfWeek() != 0 )
			{
				// Weeks mask 16 is the fifth bit; with days mask 768 it is written as a by-date
				// repeat counted from the end.
				if ((tssRecurring.getDaysOfWeek() == 768) && (tssRecurring.getWeeksOfMonth() == 16))
				{
					_cs.setField(_newDoc, RepeatInfo.DOM_REPEATUNIT, RepeatInfo.DOM_REPEATUNIT_MONTHLYBYDATE);
					_cs.setField(_newDoc, RepeatInfo.DOM_REPEATADJUST, RepeatInfo.DOM_REPEATADJUST_FIRSTWEEK);
					_cs.setField(_newDoc, RepeatInfo.DOM_REPEATFROMEND, RepeatInfo.DOM_REPEATADJUST_FIRSTWEEK);
				}
				else
				{
					//MONTHLY BYDAY
					_cs.setField(_newDoc, RepeatInfo.DOM_REPEATUNIT, RepeatInfo.DOM_REPEATUNIT_MONTHLYBYDAY);
					
					Value repAdj = getMonthlyByDayRepeatAdjustValue();
					_cs.setField(_newDoc, RepeatInfo.DOM_REPEATADJUST, repAdj);
				}
			}
			// Written for every monthly recurrence, even when neither mask is set and no
			// RepeatAdjust is written.
			_cs.setField(_newDoc, RepeatInfo.DOM_REPEATFORUNIT, RepeatInfo.DOM_REPEATFORUNIT_MONTH);
		} 
		else if (tssRecurring.getFrequency() == 4) 
		{
			// The repeat unit chosen for yearly recurrences depends on the design template of the
			// store.
			final String designTemplate = _cs.getDesignTemplateName();

			/**
			 * The iNotes60 and iNotes5 templates represent a yearly repeating appointment as an anniversary;
			 * all other templates use the YD repeat unit.
			 */
			if ("iNotes60".equals(designTemplate) || "iNotes5".equals(designTemplate))
				_cs.setField(_newDoc, RepeatInfo.DOM_REPEATUNIT, RepeatInfo.DOM_REPEATUNIT_ANNIVERSARY);
			else
				_cs.setField(_newDoc, RepeatInfo.DOM_REPEATUNIT, RepeatInfo.DOM_REPEATUNIT_YEARLY);

			_cs.setField(_newDoc, RepeatInfo.DOM_REPEATFORUNIT, RepeatInfo.DOM_REPEATFORUNIT_YEAR);
		} 

		/*
		 * Add the instance dates
		 */
		Value startDates = new Value(3);
		List<Date> allInstances = calculateInstanceDates();
		startDates.getValues().addAll(allInstances);
		// The new-entry flag of the calendar entry is passed along with the instance dates.
		_cs.setField(_newDoc, RepeatInfo.DOM_REPEATINSTANCEDATES, startDates, tmpCal.getTimeZone(), false, _calEnt.isNewEntry());

		/*
		 * Parse the UNTIL tag or set based on the calculated last instance date
		 */
		if (tssRecurring.hasUntilDate())
		{
			_cs.setField(_newDoc, RepeatInfo.DOM_REPEATHOW, RepeatInfo.DOM_REPEATHOW_UNTIL);
			// The UNTIL date of the recurrence is written as given.
			_cs.setField(_newDoc, RepeatInfo.DOM_REPEATUNTIL, EventUtil.tssDate2JavaDate(tssRecurring.getUntilFormat()),tmpCal.getTimeZone());
		} 
		else
		{
			// With no UNTIL date the last calculated instance is written as the until date, so
			// RepeatHow is "U" in both branches.
			_cs.setField(_newDoc, RepeatInfo.DOM_REPEATHOW, RepeatInfo.DOM_REPEATHOW_UNTIL);
			// This relies on the instance list being non-empty, as fromTSSRecurring already
			// requires.
			_cs.setField(_newDoc, RepeatInfo.DOM_REPEATUNTIL, allInstances.get(allInstances.size() - 1), tmpCal.getTimeZone());
		}
	}

	/**
	 * Returns the indexes (0 = Sunday .. 6 = Saturday) of the days of week
	 * set in the TSS object.
	 * 
	 * @return byte[]
	 */
	private final byte[] getDaysOfWeekArray() 
	{
		short values        = tssRecurring.getDaysOfWeek();
		boolean[] valArray = new boolean[7]; //init to all false//Working Value Array
		
		// Bit 0x40 maps to index 0 and bits 0x01 to 0x20 to indexes 1 to 6, so the TSS bit order
		// is not the index order.
		if ( (short)(values & 0x40) == 0x40 )
			valArray[0] = true;
		if ( (short)(values & 0x01) == 0x01 )
			valArray[1] = true;
		if ( (short)(values & 0x02) == 0x02 )
			valArray[2] = true;
		if ( (short)(values & 0x04) == 0x04 )
			valArray[3] = true;
		if ( (short)(values & 0x08) == 0x08 )
			valArray[4] = true;
		if ( (short)(values & 0x10) == 0x10 )
			valArray[5] = true;
		if ( (short)(values & 0x20) == 0x20 )
			valArray[6] = true;
		
		int retArrayLen = 0;
		for (int i = 0; i < 7; i++) 
		{
			if (valArray[i])
				retArrayLen++;
		}

		// Two passes size the array exactly, so the result has one entry per set bit and is empty
		// when the mask is 0.
		byte[] retArray = new byte[retArrayLen];
		for (byte i = 0, j = 0; i < 7; i++) 
		{
			if (valArray[i])
				retArray[j++] = i;
		}

		return retArray;
	}

	/**
	 * Returns the Weekly Repeat Adjust Value holding one entry
	 * per day of week set in the TSS object.
	 * 
	 * @return Value
	 */
	private final Value getWeeklyRepeatAdjustValue() 
	{
		byte[] values = getDaysOfWeekArray();

		Value adjVal = new Value(7);
		// Each entry is the day index as a string, for example mask 0x41 gives "0" and "1".
		for (int i = 0; i < values.length; i++)
			adjVal.appendValue(values[i] + "");

		return adjVal;
	}

	/**
	 * Returns a Value holding the days of month set in the bit mask
	 * of the TSS object.
	 * 
	 * @return Value
	 */
	private final Value getMonthlyByDateRepeatAdjustValue() 
	{
		Value adjVal = new Value(7);

		int daysOfMonth = tssRecurring.getDaysOfMonth();
		// Bit i-1 stands for day i of the month, for example mask 5 gives "1" and "3".
		for (int i = 1; i < 32; i++)
			if(((daysOfMonth>>>(i-1))&1)==1)
				adjVal.appendValue(Integer.toString(i));
		
		return adjVal;
	}

	/**
	 * Produces an array of the indexes (0 .. 4) of all of the weeks of month set
	 * 
	 * @return byte[]
	 */
	private final byte[] getWeeksOfMonthArray() 
	{
		// Only bits 0x01 to 0x10 are read; higher bits are ignored.
		short values        = (short)tssRecurring.getWeeksOfMonth();
		boolean[] valArray = new boolean[5];;	//init to all false//Working Value Array
		
		if ( (short)(values & 0x01) == 0x01 )
			valArray[0] = true;
		if ( (short)(values & 0x02) == 0x02 )
			valArray[1] = true;
		if ( (short)(values & 0x04) == 0x04 )
			valArray[2] = true;
		if ( (short)(values & 0x08) == 0x08 )
			valArray[3] = true;
		if ( (short)(values & 0x10) == 0x10 )
			valArray[4] = true;
		
		int retArrayLen = 0;
		for (int i = 0; i < 5; i++) 
		{
			if (valArray[i])
				retArrayLen++;
		}

		byte[] retArray = new byte[retArrayLen];
		for (byte i = 0, j = 0; i < 5; i++) 
		{
			if (valArray[i])
				retArray[j++] = (byte)i;
		}
		return retArray;
	}

	/**
	 * Returns a Value containing the monthly by day repeat adjust values
	 *  in the form "week.day" for every combination of week and day set.
	 *  
	 * @return Value
	 */
	private final Value getMonthlyByDayRepeatAdjustValue() 
	{
		Value adjVal = new Value( 7 );

		byte[] weeks = getWeeksOfMonthArray();
		byte[] days = getDaysOfWeekArray();

		for (byte i = 0; i < weeks.length; i++) 
		{
			for (byte j = 0; j < days.length; j++) 
			{
				// The week is 1-based and the day 0-based, for example weeks mask 2 with day bit
				// 0x01 gives "2.1".
				byte week = (byte) (weeks[i] + 1);
				byte day = days[j];
				adjVal.appendValue(week + "." + day);
			}
		}
		
		return adjVal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() 
	{
		return	"<RepeatInfo>" + "\n"
			+ 	"<TimeZone>" + "\n"
			+ 		tmpCal.getTimeZone() + "\n"
			+	"</TimeZone>" + "\n"
			+	"<TSSRecurring>" + "\n"
			+		tssRecurring + "\n"
			+	"</TSSRecurring>" + "\n"			
			+ "</RepeatInfo>";
	}
}
