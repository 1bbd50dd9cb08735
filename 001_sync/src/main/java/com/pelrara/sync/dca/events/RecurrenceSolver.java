/*
 * Aligns the dates a recurrence rule predicts (calculatedDates) with the dates that actually occur
 * (actualDates) and turns the differences into cancels and reschedules. solve() must run first: it
 * recursively pairs the two lists, anchoring on the longest run of same-day matches. It then picks
 * the most common time of day among correctly placed dates and applies that time to the cancels
 * and reschedule IDs. getReschedules, getCancels and getTime return null until solve has run, and
 * every step shares one scratch calendar in the given time zone.
 */
package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

final class RecurrenceSolver {

    /**
     * Pairs a predicted date (recurrenceId) with the date the instance actually took place on;
     * only newDate can change after construction.
     */
    class Reschedule {

        private final Date recurrenceId;
        private Date newDate;

        public Reschedule( Date recurrenceId, Date newDate) {
            this.recurrenceId = recurrenceId;
            this.newDate = newDate;
        }

        public final Date getRecurrenceId() {
            return recurrenceId;
        }

        public final Date getNewDate() {
            return newDate;
        }

        public void setNewDate(Date _newDate) {
            newDate = _newDate;
        }

        public String toString() {
            return "[ " + recurrenceId + " -> " + newDate + " ]";
        }
    }

    /**
     * Orders reschedules in the TreeSet. If either entry is unmoved, the two are ordered by
     * recurrence ID. Moves to an earlier date come before moves to a later one; earlier moves sort
     * by ascending recurrence ID and later moves by descending ID. Any other pair compares as 0,
     * and a TreeSet keeps only one of two entries that compare as 0, e.g. two forward moves with
     * the same recurrence ID.
     */
    private static final Comparator<Reschedule> eventComparator = new Comparator<Reschedule>() {
        public final int compare( Reschedule r1, Reschedule r2) {
            final long e1s = r1.getRecurrenceId().getTime();
            final long e1e = r1.getNewDate().getTime();
            final long e2s = r2.getRecurrenceId().getTime();
            final long e2e = r2.getNewDate().getTime();

            if ( ( e1s == e1e) || ( e2s == e2e)) {
                if ( e1s > e2s ) {
                    return 1;
                } else if ( e1s < e2s ) {
                    return -1;
                }
            } else if (( e1s > e1e) && ( e2s < e2e )) {
                return -1; // backward move goes first
            } else if (( e1s < e1e) && ( e2s > e2e )) {
                return 1; // backward move goes first
            } else if (( e1s > e1e) && ( e2s > e2e ) ) {
                if ( e1s < e2s ) {
                    return -1;
                } else if ( e1s > e2s ) {
                    return 1;
                }
            } else if (( e1s < e1e) && ( e2s < e2e ) ) {
                if ( e1s < e2s ) {
                    return 1;
                } else if ( e1s > e2s ) {
                    return -1;
                }
            }

            return 0;
        }
    };

    private final List<Date> calculatedDates;
    private final List<Date> actualDates;
    private final TimeZone timezone;
    /**
     * Scratch calendar in the solver's time zone, shared by solve, findBestTime,
     * findBiggestCluster and the EventUtil helpers they call.
     */
    private final Calendar tmpCal;
    private final TSSRecurring tssRecurring;

    private SortedSet<Reschedule> reschedules;
    private Set<Date> cancels;

    /**
     * Actual dates that landed on the same day as their paired calculated date; they vote on the
     * time of day and may become time-only reschedules.
     */
    private List<Date> datesOnCorrectDay;
    private Date dateWithBestTime;

    RecurrenceSolver( TSSRecurring tssRecurring, TimeZone timezone, List<Date> calculatedDates, List<Date> actualDates) {
        this.timezone = timezone;
        tmpCal = new GregorianCalendar( timezone);

        this.calculatedDates = calculatedDates;
        this.actualDates = actualDates;
        this.tssRecurring = tssRecurring;
    }

    void solve() {
        // Fresh collections on each call, so solve can be run again; the recursion fills them with
        // dates that still carry their own times.
        reschedules = new TreeSet<Reschedule>(eventComparator);
        cancels = new TreeSet<Date>();
        datesOnCorrectDay = new ArrayList<Date>();

        // Covers both full lists; two empty lists have equal length differences (-1), so nothing
        // is paired and the best time falls back to midnight.
        solve( 0, calculatedDates.size() - 1, 0, actualDates.size() - 1);

        dateWithBestTime = findBestTime();

        Set<Date> cancelsWithTime = new TreeSet<Date>();
        for (final Iterator<Date> i = cancels.iterator(); i.hasNext();) {
            final Date cancelDate = i.next();
            // Cancels and reschedule IDs go through EventUtil.setTimeOfDate with the chosen best
            // time, so this must follow findBestTime.
            cancelsWithTime.add(EventUtil.setTimeOfDate(tmpCal, cancelDate, dateWithBestTime));
        }

        cancels = cancelsWithTime;

        SortedSet<Reschedule> reschedulesWithTime = new TreeSet<Reschedule>(eventComparator);
        for (final Iterator<Reschedule> i = reschedules.iterator(); i.hasNext();) {
            final Reschedule r = i.next();
            final Date recurrenceIdDate = r.getRecurrenceId();
            final Date newDate = r.getNewDate();
            // recurrenceId is final, so each entry is rebuilt with the adjusted ID into a new set,
            // keeping its newDate unchanged.
            reschedulesWithTime.add(new Reschedule(EventUtil.setTimeOfDate(tmpCal, recurrenceIdDate, dateWithBestTime), newDate));
        }

        reschedules = reschedulesWithTime;

        Calendar cal1 = new GregorianCalendar(timezone);
        // Correct-day dates whose time differs from the best time become time-only reschedules:
        // with a best time of 09:00, an actual date at 10:30 yields a move from 09:00 that day to
        // 10:30.
        for (final Iterator<Date> i = datesOnCorrectDay.iterator(); i.hasNext();) {
            Date actualDate = i.next();
            if (!EventUtil.timeIsEqual(cal1, dateWithBestTime, actualDate)) {
                reschedules.add(new Reschedule(EventUtil.setTimeOfDate(tmpCal, actualDate, dateWithBestTime), actualDate));
            }
        }
    }

    Date getTime() {
        return dateWithBestTime;
    }

    /**
     * Each correct-day date votes with its time of day in seconds since midnight, e.g. 09:00 is
     * 32400. The highest count wins, the earliest time wins a tie, and 0 (midnight) is used when
     * no date is on its correct day. The winning value is split back into fields, e.g. 37800 gives
     * 10 h, 30 min, 0 s, and set on the recurrence's start date.
     */
    private Date findBestTime() {
        final OccurrenceCounter occurrenceCounter = new OccurrenceCounter();
        for (final Iterator<Date> i = datesOnCorrectDay.iterator(); i.hasNext();) {
            final Date date = i.next();
            tmpCal.setTime(date);
            final int hour = tmpCal.get(Calendar.HOUR_OF_DAY);
            final int minute = tmpCal.get(Calendar.MINUTE);
            final int second = tmpCal.get(Calendar.SECOND);

            int seconds = ((hour * 60) + minute) * 60 + second;
            occurrenceCounter.addOccurrence(Integer.valueOf(seconds));
        }
        final int seconds;
        if (datesOnCorrectDay.isEmpty()) {
            seconds = 0;
        } else {
            seconds = ((Integer) occurrenceCounter.getMostFrequentOccurrence()).intValue();
        }
        final int hour = seconds / 3600;
        final int minute = (seconds - (hour * 60 * 60)) / 60;
        final int second = seconds - (hour * 60 * 60) - (minute * 60);
        Date _dateWithBestTime = (Date) EventUtil.tssDate2JavaDate(tssRecurring.getStartFormat()).clone();
        tmpCal.setTime(_dateWithBestTime);
        tmpCal.set(Calendar.HOUR_OF_DAY, hour);
        tmpCal.set(Calendar.MINUTE, minute);
        tmpCal.set(Calendar.SECOND, second);
        _dateWithBestTime = tmpCal.getTime();

        return _dateWithBestTime;
    }

    SortedSet<Reschedule> getReschedules() {
        return reschedules;
    }

    Set<Date> getCancels() {
        return cancels;
    }

    /**
     * Resolves calculated[calculatedBegin..calculatedEnd] against actual[actualBegin..actualEnd];
     * both ranges are inclusive, and an empty range has end = begin - 1. Equal-length ranges pair
     * one-to-one. Otherwise the longest same-day run is fixed and the ranges on either side are
     * solved recursively; if there is no match at all, a greedy walk pairs or cancels the dates.
     */
    private void solve(final int calculatedBeginIndex, final int calculatedEndIndex, final int actualBeginIndex,
            final int actualEndIndex) {
        // With equal counts, the i-th calculated date pairs with the i-th actual date: the same
        // day means it is correctly placed, a different day means a reschedule.
        if ((calculatedEndIndex - calculatedBeginIndex) == (actualEndIndex - actualBeginIndex)) {
            for (int i = 0; i <= actualEndIndex - actualBeginIndex; i++) {
                final Date calculatedDate = calculatedDates.get(calculatedBeginIndex + i);
                final Date actualDate = actualDates.get(actualBeginIndex + i);

                final int daysBetween = EventUtil.daysBetween(tmpCal, calculatedDate, actualDate);
                if (daysBetween == 0) {
                    datesOnCorrectDay.add(actualDate);
                } else {
                    reschedules.add(new Reschedule(calculatedDate, actualDate));
                }
            }
        } else {
            // The lengths differ and no calculated date is left, so some actual dates have nothing
            // to pair with; this is raised as a RuntimeException listing both ranges and both
            // lists.
            if (calculatedBeginIndex > calculatedEndIndex) {
                final StringBuilder sb = new StringBuilder();
                sb.append("calculatedBeginIndex");
                sb.append(" (");
                sb.append(calculatedBeginIndex);
                sb.append(')');
                sb.append(" > ");
                sb.append("calculatedEndIndex");
                sb.append(" (");
                sb.append(calculatedEndIndex);
                sb.append(')');
                sb.append('\n');
                sb.append("actualBeginIndex is ").append(actualBeginIndex);
                sb.append(" and ").append(" actualEndIndex is ").append( actualEndIndex).append('\n');

                sb.append("calculatedDates = ");
                sb.append(calculatedDates);
                sb.append('\n');
                sb.append("actualDates = ");
                sb.append(actualDates);
                sb.append('\n');
                throw new RuntimeException(sb.toString());
            }

            // No actual dates remain, so every remaining calculated date is cancelled.
            if (actualBeginIndex > actualEndIndex) {
                for (int i = calculatedBeginIndex; i <= calculatedEndIndex; i++) {
                    final Date javaDate = calculatedDates.get(i);
                    cancels.add(javaDate);
                }
            } else {
                // Returns {calculated start, actual start, size} of the longest same-day run; a
                // size of 0 means no tested pair fell on the same day.
                final int[] cluster = findBiggestCluster(calculatedBeginIndex, calculatedEndIndex, actualBeginIndex,
                        actualEndIndex);

                final int calculatedClusterStart = cluster[0];
                final int actualClusterStart = cluster[1];
                final int clusterSize = cluster[2];

                if (clusterSize > 0) {
                    for (int i = 0; i < clusterSize; i++) {
                        final Date actualDate = actualDates.get(actualClusterStart + i);
                        datesOnCorrectDay.add(actualDate);
                    }

                    // Recurses into the part after the run, then the part before it; each call
                    // runs only when at least one of its two ranges is non-empty.
                    if (((calculatedClusterStart + clusterSize) <= calculatedEndIndex)
                            || ((actualClusterStart + clusterSize) <= actualEndIndex)) {
                        solve(calculatedClusterStart + clusterSize, calculatedEndIndex,
                                actualClusterStart + clusterSize, actualEndIndex);
                    }

                    if (calculatedBeginIndex <= (calculatedClusterStart - 1)
                            || (actualBeginIndex <= (actualClusterStart - 1))) {
                        solve(calculatedBeginIndex, calculatedClusterStart - 1, actualBeginIndex, actualClusterStart - 1);
                    }
                } else {
                    // The greedy walk runs while the remaining counts differ. Calculated date c1
                    // is rescheduled to the next actual date a1 if a1 comes before the following
                    // calculated date c2; otherwise c1 is cancelled. E.g. calculated Mon2 and Mon3
                    // a week apart, with actual Tue2 the day after Mon2: Tue2 is before Mon3, so
                    // Mon2 moves to Tue2 and Mon3 is cancelled.
                    int calculatedCurrentIndex = calculatedBeginIndex;
                    int actualCurrentIndex = actualBeginIndex;

                    while (((calculatedEndIndex - calculatedCurrentIndex) != (actualEndIndex - actualCurrentIndex))
                            && (actualCurrentIndex <= actualEndIndex)) {
                        final Date c1 = calculatedDates.get(calculatedCurrentIndex);
                        final Date c2 = calculatedDates.get(calculatedCurrentIndex + 1);
                        final Date a1 = actualDates.get(actualCurrentIndex);
                        if (a1.before(c2)) // reschedule c1 to a1
                        {
                            reschedules.add(new Reschedule(c1, a1));
                            ++calculatedCurrentIndex;
                            ++actualCurrentIndex;
                        } else // a1 is not before c2, cancel c1
                        {
                            cancels.add(c1);
                            ++calculatedCurrentIndex;
                        }
                    }

                    // Once the remaining counts match, the leftover dates pair up in order as
                    // reschedules, without a same-day check.
                    while (actualCurrentIndex <= actualEndIndex) {
                        final Date calculatedDate = calculatedDates.get(calculatedCurrentIndex);
                        final Date actualDate = actualDates.get(actualCurrentIndex);

                        reschedules.add(new Reschedule(calculatedDate, actualDate));
                        ++calculatedCurrentIndex;
                        ++actualCurrentIndex;
                    }

                    // Any calculated dates still unpaired are cancelled.
                    while (calculatedCurrentIndex <= calculatedEndIndex) {
                        final Date calculatedDate = calculatedDates.get(calculatedCurrentIndex);
                        cancels.add(calculatedDate);
                        ++calculatedCurrentIndex;
                    }
                }
            }
        }
    }

    /**
     * Walks both ranges backward from their ends, extending a run while the current pair falls on
     * the same day. A pair is tested only when the calculated range has at least as many dates as
     * the actual range on both sides of it. Otherwise the actual index steps if it has more dates
     * on its left, and the calculated index steps if it has fewer dates on its right.
     */
    private int[] findBiggestCluster(int calculatedBeginIndex, int calculatedEndIndex, int actualBeginIndex,
            int actualEndIndex) {
        int calculatedCurrentIndex = calculatedEndIndex;
        int actualCurrentIndex = actualEndIndex;

        boolean popCalculated = true;
        boolean popActual = true;
        boolean inCluster = false;
        int calculatedClusterEnd = 0;
        int actualClusterEnd = 0;
        int clusterSize = 0;
        int bestCalculatedClusterEnd = 0;
        int bestActualClusterEnd = 0;
        int bestClusterSize = 0;

        Date calculatedDate = calculatedDates.get(calculatedCurrentIndex);
        Date actualDate = actualDates.get(actualCurrentIndex);

        while ((calculatedCurrentIndex >= calculatedBeginIndex) && (actualCurrentIndex >= actualBeginIndex)) {
            popCalculated = false;
            popActual = false;

            // # of elements on either side of the current positions
            final int calculatedLeft = calculatedCurrentIndex - calculatedBeginIndex;
            final int actualLeft = actualCurrentIndex - actualBeginIndex;
            final int calculatedRight = calculatedEndIndex - calculatedCurrentIndex;
            final int actualRight = actualEndIndex - actualCurrentIndex;

            // prevent activation if not enough elements are remaining in either array
            if ((calculatedLeft >= actualLeft) && (calculatedRight >= actualRight)) {
                // check if dates fall on the same day
                final int daysBetween = EventUtil.daysBetween(tmpCal, calculatedDate, actualDate);

                if (daysBetween == 0) {
                    if (!inCluster) {
                        calculatedClusterEnd = calculatedCurrentIndex;
                        actualClusterEnd = actualCurrentIndex;
                        inCluster = true;
                    }

                    popCalculated = true;
                    popActual = true;
                } else {
                    // dates do not match
                    if (inCluster) {
                        // The current index is just below the run, so end minus current is the
                        // run's length; only a strictly longer run replaces the best, so a tie
                        // keeps the run found first, nearest the ends.
                        clusterSize = calculatedClusterEnd - calculatedCurrentIndex;
                        if (clusterSize > bestClusterSize) {
                            bestClusterSize = clusterSize;
                            bestCalculatedClusterEnd = calculatedClusterEnd;
                            bestActualClusterEnd = actualClusterEnd;
                        }

                        inCluster = false;
                    }
                    // Steps past whichever date is later, so both sides keep moving toward earlier
                    // dates.
                    final int compareResult = calculatedDate.compareTo(actualDate);
                    if (compareResult < 0) // calculated date is before actual date, pop actual
                    {
                        popActual = true;
                    } else if (compareResult > 0) {
                        popCalculated = true;
                    }
                }
            } else if (calculatedLeft < actualLeft) {
                popActual = true;
            } else if (calculatedRight < actualRight) {
                popCalculated = true;
            }

            if (popCalculated && (--calculatedCurrentIndex >= calculatedBeginIndex)) {
                calculatedDate = calculatedDates.get(calculatedCurrentIndex);
            }

            if (popActual && (--actualCurrentIndex >= actualBeginIndex)) {
                actualDate = actualDates.get(actualCurrentIndex);
            }
        }

        // A run still open when the loop stops is closed here; its last step decremented both
        // indices, so end minus current is still its length.
        if (inCluster) {
            clusterSize = calculatedClusterEnd - calculatedCurrentIndex;
            if (clusterSize > bestClusterSize) {
                bestClusterSize = clusterSize;
                bestCalculatedClusterEnd = calculatedClusterEnd;
                bestActualClusterEnd = actualClusterEnd;
            }

            inCluster = false;
        }

        // Converts the run's end indices to start indices; with no run, size 0 yields {1, 1, 0},
        // and the caller checks only the size.
        final int[] retVal = { bestCalculatedClusterEnd - bestClusterSize + 1,
                bestActualClusterEnd - bestClusterSize + 1, bestClusterSize };

        return retVal;
    }
}
