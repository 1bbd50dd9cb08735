/*
 * Counts how many times each integer value is recorded and ranks the values by count.
 * addOccurrence updates a tally in a shared map and the getters read it, with every map access
 * locked on the map itself. The ranking is a TreeSet whose comparator looks up counts in that same
 * map each time it compares.
 */
package com.pelrara.sync.dca.events;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

class OccurrenceCounter {

    /**
     * Maps each recorded value to its count, which is at least 1; a value never recorded is absent
     * rather than stored as 0.
     */
    protected final Map<Integer, Integer> occurrences = new HashMap<Integer, Integer>();
     
    public void addOccurrence(Integer i) {
        synchronized (occurrences) {
            final Integer numOccurrences = occurrences.get(i);
            if (numOccurrences == null) {
                occurrences.put(i, Integer.valueOf(1));
            } else {
                occurrences.put(i, Integer.valueOf(numOccurrences.intValue() + 1));
            }
        }
    }

    public int getNumberOfOccurrences(Integer i) {
        final Integer numOccurrences;
        synchronized (occurrences) {
            numOccurrences = occurrences.get(i);
        }
        if (numOccurrences == null) {
            return 0;
        }

        return numOccurrences.intValue();
    }

    public String toString() {
        synchronized (occurrences) {
            return "OccurenceCounter[ " + occurrences + " ]";
        }
    }

    public SortedSet<Integer> getOccurrencesInDescendingCountOrder() {
        final Comparator<Integer> countComparator = new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2) {
                final Integer i1;
                final Integer i2;
                synchronized (occurrences) {
                    i1 = occurrences.get(o1);
                    i2 = occurrences.get(o2);
                }

                // Comparing i2 to i1 puts larger counts first, e.g. counts {5:1, 7:3, 2:3} rank as
                // 2, 7, 5; both lookups are non-null because every key comes from the map.
                final int i = i2.compareTo(i1);

                if (i != 0) {
                    return i;
                }

                // higher counts appear first in the SortedSet, sorted lowest to highest in the case of a tie, hence the
                //  backwards comparison
                return o1.compareTo(o2);
            }
        };

        final SortedSet<Integer> set = new TreeSet<Integer>(countComparator);
        synchronized (occurrences) {
            for (Iterator<Integer> i = occurrences.keySet().iterator(); i.hasNext(); set.add(i.next())) {
            }
        }
        return set;
    }

    /**
     * Returns the highest-count value, the smallest value winning a tie; with nothing counted the
     * iterator is empty and next throws NoSuchElementException.
     */
    public Object getMostFrequentOccurrence() {
        return getOccurrencesInDescendingCountOrder().iterator().next();
    }
}
