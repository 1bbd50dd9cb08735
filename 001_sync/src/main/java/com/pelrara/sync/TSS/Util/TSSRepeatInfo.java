/*
 * Expands a recurrence rule held in a TSSRecurring into a sorted list of occurrence dates.
 * calculateInstanceDates moves a cursor calendar back to the start of the first day, week, month
 * or year block. It then steps the cursor by the interval and asks a helper for each frequency for
 * the dates inside each block, merging them into one DateSeries. Every date goes through
 * DateSeries.addDate, which gives it the rule's start time of day and keeps it only inside the
 * series window, so the set holds each instant once. The injected tmpCal is shared scratch state
 * whose time many methods overwrite, and the finished list is cached in instanceDates.
 */
package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class TSSRepeatInfo implements Cloneable {// TODO need to support clone
    protected TSSRecurring tssRecurring = null;
    /**
     * Supplies the time zone and first day of week for every calendar built here, and doubles as a
     * scratch calendar, so its time value does not survive a calculation.
     */
    protected Calendar tmpCal = null;
    protected Date startTime = null;
    protected Date endTime = null;
    /**
     * Cached result: null until the first successful calculation, and reset to null when one
     * throws, so the next call computes again.
     */
    protected List<Date> instanceDates = null;

    /**
     * Collects the dates of one block inside an inclusive window from start to end, where a null
     * end means no upper limit; the HashSet stores the same instant once even when blocks produce
     * it twice.
     */
    protected final class DateSeries {
        private final Date start;
        private final Date end;
        private final Set<Date> dates;
        int starthour;
        int startminute;
        int startsecond;

        public DateSeries(Date start, Date end) {
            this.start = start;

            // Reads the time of day through the shared tmpCal; for a start at 09:30:00, every
            // later date is moved to 09:30:00 on its own day, while its milliseconds stay as they
            // were.
            tmpCal.setTime(start);
            starthour = tmpCal.get(Calendar.HOUR_OF_DAY);
            startminute = tmpCal.get(Calendar.MINUTE);
            startsecond = tmpCal.get(Calendar.SECOND);

            this.end = end;
            dates = new HashSet<Date>();
        }

        public void addDate(Date date) {
            // Updating instances to have correct time with respect to base.
            tmpCal.setTime(date);
            tmpCal.set(Calendar.HOUR_OF_DAY, starthour);
            tmpCal.set(Calendar.MINUTE, startminute);
            tmpCal.set(Calendar.SECOND, startsecond);
            Date curDate = tmpCal.getTime();

            // Every block calendar is derived from the start calendar and keeps its time of day,
            // so a date on the first or last day of a window compares equal to the bound rather
            // than crossing it, and the inclusive checks keep it.
            if (curDate.compareTo(start) >= 0 && (end == null || curDate.compareTo(end) <= 0)) {
                dates.add(curDate);
            }
        }

        /**
         * Re-filters the other series through this window, which is how dates before the rule
         * start or after the until date get dropped.
         */
        public void addSeries(DateSeries otherDates) {
            Iterator<Date> i = otherDates.iterator();
            while (i.hasNext()) {
                Date date = i.next();
                addDate(date);
            }
        }

        public Iterator<Date> iterator() {
            return dates.iterator();
        }

        public Set<Date> getSet() {
            return dates;
        }

        public String toString() {
            return dates.toString();
        }

        public int size() {
            return dates.size();
        }
    }

    public TSSRepeatInfo(TSSRecurring tssRecurring, Calendar tmpCal) {
        this.tssRecurring = tssRecurring;
        this.tmpCal = tmpCal;
    }

    /**
     * Returns the cached list when there is one; otherwise computes, sorts and caches it, and
     * returns null if any exception is raised along the way.
     */
    public final List<Date> calculateInstanceDates() {
        try {
            if (instanceDates != null) {
                return instanceDates;
            }

            instanceDates = new ArrayList<Date>();
            // The start value is decoded with a GMT calendar but placed into a calendar in
            // tmpCal's zone, so the block arithmetic below runs in local days.
            Calendar startCalendar = new GregorianCalendar(tmpCal.getTimeZone());
            GregorianCalendar gregCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            // Calendar.setTime(null) throws a NullPointerException, so a rule without a start
            // format ends in the catch block and the method returns null.
            startCalendar.setTime(tssRecurring.getStartFormat() == null ? null
                    : tssRecurring.getStartFormat().getDate(gregCal));
            startCalendar.setFirstDayOfWeek(tmpCal.getFirstDayOfWeek());
            // A minimum of one day makes the week that contains January 1 week one, which sets how
            // WEEK_OF_YEAR steps resolve in the weekly loop.
            startCalendar.setMinimalDaysInFirstWeek(1);

            startTime = startCalendar.getTime();

            int frequency = tssRecurring.getFrequency();
            int interval = tssRecurring.getInterval();

            Calendar endCalendar = null;
            endTime = null;
            if (tssRecurring.hasUntilDate()) {
                // endCalendar is the shared tmpCal itself, so endTime is copied out as a Date
                // right away; later DateSeries calls overwrite tmpCal's time.
                endCalendar = tmpCal;
                endCalendar.setTime(tssRecurring.getUntilFormat() == null ? null
                        : tssRecurring.getUntilFormat().getDate(gregCal));
                endCalendar.setMinimalDaysInFirstWeek(1);

                endTime = endCalendar.getTime();
            }

            // The master window runs from the rule start to the until date, or has no upper limit,
            // and clips the dates of every block.
            DateSeries series = new DateSeries(startTime, endTime);

            // find the beginning of the current timeperiod
            Calendar block = startCalendar;

            // frequency: 1 daily, 2 weekly, 3 monthly, 4 yearly
            if (frequency == 2) {
                // Weekly blocks begin on the first day of the week; if setting that day resolves
                // to a date after the start, stepping back seven days makes sure the block never
                // begins after the start.
                Date d1 = block.getTime();
                block.set(Calendar.DAY_OF_WEEK, block.getFirstDayOfWeek());
                Date d2 = block.getTime();
                if (d2.after(d1)) {
                    block.add(Calendar.DAY_OF_MONTH, -7);
                }
            } else if (frequency == 3) {
                // Monthly blocks begin on day 1 and yearly blocks on January 1, each keeping the
                // start time of day.
                block.set(Calendar.DAY_OF_MONTH, 1);
            } else if (frequency == 4) {
                block.set(Calendar.DAY_OF_YEAR, 1);
            }

            GregorianCalendar newcal = new GregorianCalendar(tmpCal.getTimeZone());
            newcal.setFirstDayOfWeek(tmpCal.getFirstDayOfWeek());
            // Every loop below stops once the cursor reaches maxDate, whatever the count or until
            // date would allow.
            Date maxDate = DateUtil.getLastDayEnd(newcal);
            if (frequency == 1) {
                // In the daily loop, any nonzero days-of-week value only means that Saturdays and
                // Sundays are skipped; which bits are set does not matter. With interval 1 and a
                // Friday start, it keeps Friday, skips Saturday and Sunday, and keeps Monday.
                short daysOfWeek = tssRecurring.getDaysOfWeek();

                while (block.getTime().before(maxDate)) {
                    if (tssRecurring.hasUntilDate()) {
                        // With an until date, the loop ends as soon as the cursor passes endTime.
                        if (!(endTime.compareTo(block.getTime()) >= 0)) {
                            break;
                        }
                    } else {
                        // Without one, the count is compared with the dates actually kept, so
                        // skipped weekend days do not use up the count.
                        if (!(series.size() < tssRecurring.getCount())) {
                            break;
                        }
                    }
                    boolean addDate = true;

                    if (daysOfWeek > 0) {
                        int day = block.get(Calendar.DAY_OF_WEEK);
                        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                            addDate = false;
                        }
                    }
                    if (addDate) {
                        series.addDate(block.getTime());
                    }
                    // Moves ahead by interval days, so interval 2 visits every other day.
                    block.add(Calendar.DAY_OF_MONTH, interval);
                }
            }

            if (frequency == 2) {
                while (block.getTime().before(maxDate)) {
                    // repeat up until maxDate

                    if (tssRecurring.hasUntilDate()) {
                        if (!(endTime.compareTo(block.getTime()) >= 0)) {
                            break;
                        }
                    } else {
                        // The count is checked once per block, so one week can push the size past
                        // the count; the trim after sorting removes the excess.
                        if (!(series.size() < tssRecurring.getCount())) {
                            break;
                        }
                    }

                    // Produces the selected weekdays within the seven days that start at the
                    // cursor.
                    DateSeries weeklySeries = calculateInstanceDatesForWeekly(block);
                    series.addSeries(weeklySeries);

                    block.add(Calendar.WEEK_OF_YEAR, interval);
                    // Pins the cursor back to the first day of the week, so each block spans
                    // exactly one week from that day.
                    block.set(Calendar.DAY_OF_WEEK, block.getFirstDayOfWeek());
                }
            }

            if (frequency == 3) {
                while (block.getTime().before(maxDate)) {
                    if (tssRecurring.hasUntilDate()) {
                        if (!(endTime.compareTo(block.getTime()) >= 0)) {
                            break;
                        }
                    } else {
                        if (!(series.size() < tssRecurring.getCount())) {
                            break;
                        }
                    }
                    // Returns null when the rule sets neither days of month nor a week and day
                    // combination.
                    DateSeries monthlySeries = calculateInstanceDatesForMonthly(block);
                    series.addSeries(monthlySeries);

                    block.add(Calendar.MONTH, interval);
                    // Keeps monthly blocks on day 1, so each block covers a whole month.
                    block.set(Calendar.DAY_OF_MONTH, 1);
                }
            }
            if (frequency == 4) {
                while (block.getTime().before(maxDate)) {
                    if (tssRecurring.hasUntilDate()) {
                        if (!(endTime.compareTo(block.getTime()) >= 0)) {
                            break;
                        }
                    } else {
                        if (!(series.size() < tssRecurring.getCount())) {
                            break;
                        }
                    }
                    DateSeries yearlySeries = calculateInstanceDatesForYearly(block);
                    series.addSeries(yearlySeries);
                    block.add(Calendar.YEAR, interval);
                    // Keeps yearly blocks on January 1.
                    block.set(Calendar.DAY_OF_YEAR, 1);
                }
            }

            // Sorts the merged set in ascending order. Without an until date, dates are removed
            // from the end until the count fits: with count 5 and Monday, Wednesday and Friday
            // weekly, two blocks give six dates and the trim leaves five.
            instanceDates = new ArrayList<Date>(series.getSet());
            Collections.sort(instanceDates);
            if (!tssRecurring.hasUntilDate()) {
                for (int i = instanceDates.size(); i > tssRecurring.getCount(); i--) {
                    instanceDates.remove(i - 1);
                }
            }
            return instanceDates;
        } catch (Exception e) {
            // Clears the cache so a failed calculation is not returned later, and logs the
            // exception at SEVERE level.
            instanceDates = null;
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "TSSRepeatInfo", "calculateInstanceDates", 271, 0, e);
            }
        }
        return null;
    }

    private final DateSeries calculateInstanceDatesForWeekly(Calendar block) {
        return calculateInstanceDatesForDaysOfWeek(block);
    }

    /**
     * A days-of-month rule takes precedence over a week-of-month and day-of-week rule; when
     * neither is set, the result is null.
     */
    private final DateSeries calculateInstanceDatesForMonthly(Calendar block) {

        if (tssRecurring.getDaysOfMonth() != 0) {
            return calculateInstanceDatesForDaysOfMonth(block);
        } else if (tssRecurring.getWeeksOfMonth() != 0 && tssRecurring.getDaysOfWeek() != 0) {
            return calculateInstanceDatesForWeeksOfMonthAndDaysOfWeekInMonth(block);
        }

        return null;
    }

    /**
     * Builds the window from January 1 to the year's last day. Bit i of the months mask selects
     * Calendar month i (bit 0 is January), and each selected month is expanded with the monthly
     * rule, so a mask of 0x0005 gives January and March.
     */
    private final DateSeries calculateInstanceDatesForYearly(Calendar block) {
        Calendar tmp = (Calendar)block.clone();

        // The end is read before the start because tmp is reused; reversing the order would put
        // both bounds on the same day.
        tmp.set(Calendar.DAY_OF_YEAR, tmp.getActualMaximum(Calendar.DAY_OF_YEAR));
        Date end = tmp.getTime();
        tmp.set(Calendar.DAY_OF_YEAR, tmp.getActualMinimum(Calendar.DAY_OF_YEAR));
        Date start = tmp.getTime();

        DateSeries series = new DateSeries(start, end);
        short monthsOfYear = tssRecurring.getMonthsOfYear();

        int[] javaMonths = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

        for (int i = 0; i < 12; i++) {
            int monthMask = (1 << i);

            if ((monthsOfYear & monthMask) != 0) {
                tmp.set(Calendar.MONTH, javaMonths[i]);
                tmp.set(Calendar.DAY_OF_MONTH, 1);

                DateSeries monthlyDates;

                monthlyDates = calculateInstanceDatesForMonthly(tmp);

                series.addSeries(monthlyDates);
            }
        }

        return series;
    }

    /**
     * Bit n of the days mask selects day n+1, so 0x5 gives days 1 and 3.
     */
    private final DateSeries calculateInstanceDatesForDaysOfMonth(Calendar block) {
        Calendar tmp = (Calendar)block.clone();

        int maxDayOfMonth = tmp.getActualMaximum(Calendar.DAY_OF_MONTH);

        tmp.set(Calendar.DAY_OF_MONTH, maxDayOfMonth);
        Date end = tmp.getTime();
        tmp.set(Calendar.DAY_OF_MONTH, tmp.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date start = tmp.getTime();

        DateSeries series = new DateSeries(start, end);
        int daysOfMonth = tssRecurring.getDaysOfMonth();
        // Starts with all bits set and clears each bit the loop tests; afterwards it holds only
        // the bits for days this month lacks.
        int checkedMask = 0xffffffff;

        for (int day = 0; day < maxDayOfMonth; day++) {
            int dayMask = (1 << (day));
            checkedMask -= dayMask;

            if ((daysOfMonth & dayMask) != 0) {
                tmp.set(Calendar.DAY_OF_MONTH, day + 1);
                series.addDate(tmp.getTime());
            }
        }
        // A requested day past the month's length is moved to its last day. For day 31 (bit 30) in
        // April, bit 30 stays in checkedMask, so April 30 is added.
        if ((checkedMask & daysOfMonth) != 0) {
            // add end of month
            CAFSession cafSession = Dispatch.getDispatchThreadData().getCAFSession();

            // A thread without a dispatch session also gets the last-day entry.
            if (null == cafSession || !cafSession.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian()) {
                tmp.set(Calendar.DAY_OF_MONTH, maxDayOfMonth);
                series.addDate(tmp.getTime());
            } // SyncML devices exclude the last day of month entry
        }

        return series;
    }

    /**
     * Week bits 0x01 to 0x08 select the first to fourth week and 0x10 the last. The low seven day
     * bits pick specific weekdays, while 0x100, 0x200 or both select the nth weekend day, the nth
     * weekday or the nth day of the month.
     */
    private final DateSeries calculateInstanceDatesForWeeksOfMonthAndDaysOfWeekInMonth(Calendar block) {
        Calendar tmp = (Calendar)block.clone();

        tmp.set(Calendar.DAY_OF_MONTH, tmp.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date end = tmp.getTime();
        tmp.set(Calendar.DAY_OF_MONTH, tmp.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date start = tmp.getTime();

        DateSeries series = new DateSeries(start, end);
        byte weeksOfMonth = tssRecurring.getWeeksOfMonth();

        byte[] tssWeeksOfMonthMask = { 0x01, 0x02, 0x04, 0x08, 0x10 };
        int daysOfWeek = tssRecurring.getDaysOfWeek(); // this includes the 9th and 10th bits

        // check the other 7 bits, if any, are set
        if ((daysOfWeek & 0x7F) != 0) {
            for (int i = 0; i < 5; i++) {
                int dayOfWeekInMonth = 0;
                if (tssWeeksOfMonthMask[i] == 0x10) {
                    // The last-week window covers the month's final seven days, such as days 25 to
                    // 31 of a 31-day month, and -1 makes DAY_OF_WEEK_IN_MONTH choose the last
                    // matching weekday.
                    tmp.set(Calendar.DAY_OF_MONTH, tmp.getActualMaximum(Calendar.DAY_OF_MONTH) - 6);
                    dayOfWeekInMonth = -1;
                } else {
                    // Week i covers days 7i+1 to 7i+7 and ordinal i+1; for i = 2 that is days 15
                    // to 21 and the third occurrence.
                    tmp.set(Calendar.DAY_OF_MONTH, (7 * i) + 1);
                    dayOfWeekInMonth = i + 1;
                }

                if ((weeksOfMonth & tssWeeksOfMonthMask[i]) != 0) {
                    DateSeries weeklyDates;

                    weeklyDates = calculateInstanceDatesForDaysOfWeekInMonth(tmp, dayOfWeekInMonth);
                    series.addSeries(weeklyDates);
                }
            }
        }

        // With both flags set, the nth entry is simply day n of the month, for example day 2 for
        // week bit 0x02, and the last entry is the month's final day.
        if ((daysOfWeek & 0x300) == 0x300) {
            for (int i = 0; i < 5; i++) {
                if ((weeksOfMonth & tssWeeksOfMonthMask[i]) != 0) {
                    if (tssWeeksOfMonthMask[i] == 0x10) {
                        tmp.set(Calendar.DAY_OF_MONTH, tmp.getActualMaximum(Calendar.DAY_OF_MONTH));
                    } else {
                        tmp.set(Calendar.DAY_OF_MONTH, i + 1);
                    }
                    series.addDate(tmp.getTime());
                }
            }
        } else if ((daysOfWeek & 0x200) == 0x200) {
            // nth or last weekday
            for (int i = 0; i < 5; i++) {
                // Counts Monday to Friday from day 1 until the count reaches i+1. In a month that
                // starts on Saturday, the second weekday is day 4, because day 3 is the first
                // Monday.
                if ((weeksOfMonth & tssWeeksOfMonthMask[i]) != 0) {
                    if (tssWeeksOfMonthMask[i] == 0x10) {
                        tmp.set(Calendar.DAY_OF_MONTH, tmp.getActualMaximum(Calendar.DAY_OF_MONTH));
                        int currentDayOfWeek = tmp.get(Calendar.DAY_OF_WEEK);
                        while (currentDayOfWeek == Calendar.SATURDAY || currentDayOfWeek == Calendar.SUNDAY) {
                            tmp.add(Calendar.DAY_OF_MONTH, -1);
                            currentDayOfWeek = tmp.get(Calendar.DAY_OF_WEEK);
                        }
                    } else {
                        int currentWeekday = 0;
                        tmp.set(Calendar.DAY_OF_MONTH, 1);
                        int currentDayOfWeek = tmp.get(Calendar.DAY_OF_WEEK);
                        if (currentDayOfWeek != Calendar.SATURDAY && currentDayOfWeek != Calendar.SUNDAY) {
                            currentWeekday++;
                        }

                        while (currentWeekday != i + 1) {
                            tmp.add(Calendar.DAY_OF_MONTH, 1);
                            currentDayOfWeek = tmp.get(Calendar.DAY_OF_WEEK);
                            if (currentDayOfWeek != Calendar.SATURDAY && currentDayOfWeek != Calendar.SUNDAY) {
                                currentWeekday++;
                            }
                        }
                    }
                    series.addDate(tmp.getTime());
                }
            }
        } else if ((daysOfWeek & 0x100) == 0x100) {
            // nth or last weekend day
            for (int i = 0; i < 5; i++) {
                if ((weeksOfMonth & tssWeeksOfMonthMask[i]) != 0) {
                    if (tssWeeksOfMonthMask[i] == 0x10) {
                        // Steps back from the month's end until it reaches a Saturday or Sunday.
                        tmp.set(Calendar.DAY_OF_MONTH, tmp.getActualMaximum(Calendar.DAY_OF_MONTH));
                        int currentDayOfWeek = tmp.get(Calendar.DAY_OF_WEEK);
                        while (!(currentDayOfWeek == Calendar.SATURDAY || currentDayOfWeek == Calendar.SUNDAY)) {
                            tmp.add(Calendar.DAY_OF_MONTH, -1);
                            currentDayOfWeek = tmp.get(Calendar.DAY_OF_WEEK);
                        }
                    } else {
                        // Counts Saturdays and Sundays from day 1. In a month that starts on
                        // Wednesday, the first weekend day is day 4.
                        int currentWeekendDay = 0;
                        tmp.set(Calendar.DAY_OF_MONTH, 1);
                        int currentDayOfWeek = tmp.get(Calendar.DAY_OF_WEEK);
                        if (currentDayOfWeek == Calendar.SATURDAY || currentDayOfWeek == Calendar.SUNDAY) {
                            currentWeekendDay++;
                        }

                        while (currentWeekendDay != i + 1) {
                            tmp.add(Calendar.DAY_OF_MONTH, 1);
                            currentDayOfWeek = tmp.get(Calendar.DAY_OF_WEEK);
                            if (currentDayOfWeek == Calendar.SATURDAY || currentDayOfWeek == Calendar.SUNDAY) {
                                currentWeekendDay++;
                            }
                        }
                    }
                    series.addDate(tmp.getTime());
                }
            }
        }
        return series;
    }

    /**
     * Each selected weekday is resolved with DAY_OF_WEEK_IN_MONTH, giving its nth occurrence or,
     * for -1, its last. A second Wednesday always falls within days 8 to 14, so it lands inside
     * the seven-day window.
     */
    private final DateSeries calculateInstanceDatesForDaysOfWeekInMonth(Calendar block, int dayOfWeekInMonth) {
        Calendar tmp = (Calendar)block.clone();

        // Moves six days forward to read the end, then back again, so tmp returns to the block
        // date before the weekday fields are set.
        tmp.add(Calendar.DAY_OF_MONTH, 6);
        Date end = tmp.getTime();
        tmp.add(Calendar.DAY_OF_MONTH, -6);
        Date start = tmp.getTime();
        DateSeries series = new DateSeries(start, end);

        // The bits map 0x01 Monday through 0x10 Friday, 0x20 Saturday and 0x40 Sunday.
        short daysOfWeek = tssRecurring.getDaysOfWeek();

        if ((daysOfWeek & 0x40) != 0) {
            tmp.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            tmp.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth);
            series.addDate(tmp.getTime());
        }

        if ((daysOfWeek & 0x20) != 0) {
            tmp.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            tmp.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth);
            series.addDate(tmp.getTime());
        }

        if ((daysOfWeek & 0x01) != 0) {
            tmp.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            tmp.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth);
            series.addDate(tmp.getTime());
        }

        if ((daysOfWeek & 0x02) != 0) {
            tmp.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            tmp.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth);
            series.addDate(tmp.getTime());
        }

        if ((daysOfWeek & 0x04) != 0) {
            tmp.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            tmp.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth);
            series.addDate(tmp.getTime());
        }

        if ((daysOfWeek & 0x08) != 0) {
            tmp.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            tmp.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth);
            series.addDate(tmp.getTime());
        }

        if ((daysOfWeek & 0x10) != 0) {
            tmp.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            tmp.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth);
            series.addDate(tmp.getTime());
        }

        return series;
    }

    /**
     * The window runs from the block date through six days later. tmpCal has the first day of week
     * used to align blocks, so setting DAY_OF_WEEK lands inside the same week.
     */
    private final DateSeries calculateInstanceDatesForDaysOfWeek(Calendar block) {
        Calendar tmp = (Calendar)block.clone();

        // get the start date
        Date start = tmp.getTime();

        Calendar endCal = (Calendar)block.clone();

        endCal.add(Calendar.DAY_OF_MONTH, 6);
        Date end = endCal.getTime();

        DateSeries series = new DateSeries(start, end);

        short daysOfWeek = tssRecurring.getDaysOfWeek();

        if ((daysOfWeek & 0x40) != 0) {
            // tmpCal is reloaded before each weekday because the previous set and addDate both
            // moved its time.
            tmpCal.setTime(tmp.getTime());
            tmpCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            series.addDate(tmpCal.getTime());
        }

        if ((daysOfWeek & 0x20) != 0) {
            tmpCal.setTime(tmp.getTime());
            tmpCal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            series.addDate(tmpCal.getTime());
        }

        if ((daysOfWeek & 0x01) != 0) {
            tmpCal.setTime(tmp.getTime());
            tmpCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            series.addDate(tmpCal.getTime());
        }

        if ((daysOfWeek & 0x02) != 0) {
            tmpCal.setTime(tmp.getTime());
            tmpCal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            series.addDate(tmpCal.getTime());
        }

        if ((daysOfWeek & 0x04) != 0) {
            tmpCal.setTime(tmp.getTime());
            tmpCal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            series.addDate(tmpCal.getTime());
        }

        if ((daysOfWeek & 0x08) != 0) {
            tmpCal.setTime(tmp.getTime());
            tmpCal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            series.addDate(tmpCal.getTime());
        }

        if ((daysOfWeek & 0x10) != 0) {
            tmpCal.setTime(tmp.getTime());
            tmpCal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            series.addDate(tmpCal.getTime());
        }

        return series;
    }

}
