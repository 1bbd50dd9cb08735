package com.pelrara.sync.push;

import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.Stats;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A named delay queue that also keeps a map of its objects so they can be checked for and removed.
 */
public final class DelayQueue {

    /**
     * Holds the elements ordered by expiry; enqueue and remove keep it in step with obj2DqeMap.
     */
    private final java.util.concurrent.DelayQueue<DelayQueueElement> dq = new java.util.concurrent.DelayQueue<DelayQueueElement>();

    /**
     * Keyed by the caller's object through its equals and hashCode. It backs contains() and
     * remove(), and the duplicate check that keeps an object from being queued twice.
     */
    private final Map<Object, DelayQueueElement> obj2DqeMap = Collections.synchronizedMap(new HashMap<Object, DelayQueueElement>());

    private final String name;

    /**
     * Best guess of the head of the java.util.concurrent.DelayQueue. It is set whenever DelayQueueElement.getDelay() is called and cleared
     * after each dequeue.
     */
    DelayQueueElement dqeHead = null;

    /**
     * The last enqueue time in nanoseconds, used to keep expiration times increasing if the system clock does not advance or is turned
     * backwards.
     */
    private long enqueueTime = 0;

    /**
     * The last dequeued element, used to check whether elements were dequeued in the correct order.
     */
    private DelayQueueElement dqeLastDequeued = null;

    /**
     * A private inner class that is used as the DelayQueue element.
     */
    private final class DelayQueueElement implements Delayed, Comparator<DelayQueueElement> {

        /**
         * Wall-clock milliseconds; expireTimeNanos is derived from the same clock, not from
         * System.nanoTime, so both can be turned into a Date.
         */
        final long enqueuedTime = System.currentTimeMillis(); // for information only and for interactive debugging

        /**
         * Epoch milliseconds times 1,000,000. Around 1.7e12 ms this gives about 1.7e18, which is
         * within the long range of about 9.2e18.
         */
        long expireTimeNanos; // Time at which this object expires.

        Object obj;

        DelayQueueElement(long _delayTime,
                Object _obj) {
            this.expireTimeNanos = _delayTime;
            this.obj = _obj;
        }

        /**
         * Return the remaining delay for this object in the given unit. This is java.util.concurrent.Delayed.getDelay().
         * 
         * @see java.util.concurrent.Delayed#getDelay(java.util.concurrent.TimeUnit)
         * @param unit
         *            The unit of the returned delay.
         * @return The current delay in units, approximately.
         */
        public long getDelay(TimeUnit unit) {

            // This method is generally called on the head of the queue, so remember this element as the head.

            synchronized(DelayQueueElement.this) {
                // Records this element as the head because the queue asks the head for its delay.
                // dequeue clears this after each take.
                DelayQueue.this.dqeHead = this; // this is the best guess for head object
            }

            long currentTimeNanos = System.currentTimeMillis() * 1000000;

            if (TimeUnit.NANOSECONDS.equals(unit)) {
                return this.expireTimeNanos - currentTimeNanos;
            } else if (TimeUnit.MICROSECONDS.equals(unit)) {
                // Integer division truncates toward zero. For example, 1,999,999 ns remaining
                // gives 1 µs, and -500,000 ns gives 0 ms, which the queue treats as expired.
                return (this.expireTimeNanos - currentTimeNanos) / 1000;
            } else if (TimeUnit.MILLISECONDS.equals(unit)) {
                return (this.expireTimeNanos - currentTimeNanos) / 1000000;
            } else if (TimeUnit.SECONDS.equals(unit)) {
                return (this.expireTimeNanos - currentTimeNanos) / 1000000000;
            } else {
                // Any other unit, such as MINUTES, still gets a nanosecond value.
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.push", "DelayQueue$DelayQueueElement", "getDelay", 96, 0, "Unsupported unit: " + unit
                            + ".  Nanoseconds will be used.");
                }
                return this.expireTimeNanos - currentTimeNanos;
            }
        }

        /**
         * Compares by expiration time; the earlier expiration is the smaller. A null argument is smaller than this element.
         * 
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         * @param that
         *            The element to compare with.
         * @return -1, 0 or 1.
         */
        public int compareTo(Delayed that) {

            if (null == that) {
                return 1;
            }

            // Only DelayQueueElements are compared here; any other Delayed throws
            // ClassCastException. Equal expiry times return 0, and the queue's order between such
            // ties is unspecified.
            if (this.expireTimeNanos < ((DelayQueueElement) that).expireTimeNanos) {
                return -1;
            } else if (this.expireTimeNanos > ((DelayQueueElement) that).expireTimeNanos) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Compares two elements by expiration time; null is smaller than any element.
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         * @param dqe1
         *            The first element.
         * @param dqe2
         *            The second element.
         * @return -1, 0 or 1.
         */
        public int compare(DelayQueueElement dqe1,
                DelayQueueElement dqe2) {

            // Nulls sort first: two nulls are equal, and a null is smaller than any element.
            if (null == dqe1) {
                if (null == dqe2) {
                    return 0;
                }
                return -1;
            }
            if (null == dqe2) {
                return 1;
            }

            return dqe1.compareTo(dqe2);
        }

        /**
         * Returns details about this DelayQueueElement as a string, including the dequeue time, the enqueue time and the object being held
         * in the DelayQueue.
         * 
         * @return A string briefly desribing the DelayQueueElement.
         */
        public String toString() {
            // A new format is made per call because SimpleDateFormat instances are not thread-safe
            // to share.
            return toString(new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS z]", Locale.ENGLISH));
        }

        /**
         * Returns details about this DelayQueueElement as a string, including the dequeue time, the enqueue time and the object being held
         * in the DelayQueue.
         * 
         * @param dateFormat
         *            For classes that call this method continuously in a loop (like the DelayQueue status logging message) creating a
         *            SimpleDateFormat for every DelayQueueElement is costly. (If a SimpleDateFormat for each DelayQueueElement isn't
         *            needed, the code can call the toString() method that has no paramaters.)
         * @return A string briefly desribing the DelayQueueElement.
         */
        public String toString(DateFormat dateFormat) {
            // Dividing by 1,000,000 turns the nanosecond expiry back into milliseconds for Date.
            return new StringBuilder().append("{ dequeues at ").append(this.expireTimeNanos).append(" ").append(
                    dateFormat.format(new Date(this.expireTimeNanos / 1000000))).append(", enqueued at ").append(this.enqueuedTime)
                    .append(" ").append(dateFormat.format(new Date(this.enqueuedTime))).append(", ").append(this.obj).append(" }").toString();
        }
    }

    /**
     * Initializes the DelayQueue class and assigns the passed-in name to the Delay Queue.
     * 
     * @param _name
     *            A name to assign to this Delay Queue (used for debugging purposes)
     */
    public DelayQueue(String _name) {
        this.name = _name;
    }

    /**
     * Return the expiration time of the current head guess.
     * 
     * @return if non-zero the expiration time of the expected head, in nanoseconds since midnight, January 1, 1970 UTC
     */
    public long getDelayQueueHeadExpireTime() {
        // Zero means no head guess, either because nothing has been asked since the last dequeue
        // or because the queue has never been polled.
        long expireTimeNanos = 0L;
        synchronized (DelayQueue.this) {
            if (null != DelayQueue.this.dqeHead) {
                expireTimeNanos = DelayQueue.this.dqeHead.expireTimeNanos;
            }
        }
        return expireTimeNanos;
    }

    /**
     * Returns the name of this DelayQueue.
     */
    public String getName() {
        return this.name;
    }

    /**
     * DelayQueue has no contains() method, so this will allow a quick check to determine if a object exists in the DelayQueue.
     * 
     * @param o
     *            Object to use to search
     * @return An boolean of whether or not the object is in the DelayQueue
     */
    public boolean contains(Object o) {
        return obj2DqeMap.containsKey(o);
    }

    /**
     * Gets a list containing all the Objects in the DelayQueue.
     * 
     * @return A List containing all the objects currently in the DelayQueue
     */
    public List<Object> getAllObjects() {
        List<Object> listAll = new ArrayList<Object>();
        // A new list; later queue changes do not show up in it.
        listAll.addAll(obj2DqeMap.keySet());
        return listAll;
    }

    /**
     * Enqueue this object on the delay queue. The delay time is specified in this call.
     * 
     * @param msDelta
     *            The number of milliseconds from now after which the object can be dequeued. If msDelta is negative, it will be zero.
     * @param o
     *            The custom object to be placed into the DelayQueue
     * @return False if the DelayQueue already contains the object, otherwise true.
     */
    public synchronized boolean enqueue(long msDelta,
            Object o) {

        // An equal object already queued keeps its original expiry; it is not rescheduled.
        if (contains(o)) { // Check first if the object already exists in the DelayQueue
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push", "DelayQueue", "enqueue", 197, 0, "Could not enqueue " + o + " for " + msDelta
                        + " ms from now because it is already in the queue.");
            }
            return false;
        }

        long _msDelta = msDelta;
        if (0 > _msDelta) {
            _msDelta = 0;
        }

        // Convert the delay to an actual time of expiration, which is the non-relative value by which this item is compared to others.
        long currentTimeNanos = System.currentTimeMillis() * 1000000;

        // Add to the nanoseconds whatever is first needed to make this MINIMALLY semantically correct in the event the system time changes
        long adjustedNanos = 0L;
        // Keeps each new base time past the last one when the clock has not advanced or has gone
        // back. For example, after an enqueue at 5,000,000,000 ns, a second enqueue in the same
        // millisecond gets adjustedNanos 1 and base 5,000,000,001. If the clock then reads
        // 4,998,000,000, adjustedNanos is 2,000,001 and the base becomes 5,000,000,002.
        if (this.enqueueTime >= currentTimeNanos) {
            adjustedNanos = (this.enqueueTime - currentTimeNanos) + 1;
            this.enqueueTime = this.enqueueTime + 1;
        } else {
            this.enqueueTime = currentTimeNanos;
        }

        // For an msDelta above roughly 7.5e12 ms, msDelta * 1,000,000 plus the current time
        // exceeds the long range and wraps negative, so such an element is already expired.
        DelayQueueElement dqe = new DelayQueueElement(currentTimeNanos + (_msDelta * 1000000) + adjustedNanos, o);

        // The map is filled before the offer, so contains() reports the object slightly before dq
        // holds it, and length() can briefly trail lengthOfMap().
        obj2DqeMap.put(o, dqe);
        this.dq.offer(dqe);

        long dqSize = this.dq.size();

        // The peak count and time are updated only when the new size beats the recorded peak for
        // this queue name.
        if (dqSize > Stats.getStat("DelayQueue.Peak.Count." + this.name).getLongValue()) {
            Stats.setStat("DelayQueue.Peak.Count." + this.name, dqSize);
            Stats.setStat("DelayQueue.Peak.Time." + this.name, new Date().toString());
        }

        return true;
    }

    /**
     * Removes DelayQueueElement object based from the given Object
     * 
     * @param o
     *            Object to use in order to search and remove.
     * @return True if the object was removed from the DelayQueue, false otherwise.
     */
    public synchronized boolean remove(Object o) {
        DelayQueueElement dqe = null;
        boolean removed = false;

        synchronized(dq) {
            // An object not in the map returns false without touching dq.
            dqe = obj2DqeMap.remove(o);
            if (dqe != null) {
                try {
                    // Matching uses Object.equals, and DelayQueueElement does not override it, so
                    // only this exact element is removed, not others with the same expiry.
                    removed = dq.removeAll(Collections.singletonList(dqe));

                    if (!removed && XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.push", "DelayQueue", "remove", 260, 0, "remove from queue of " + dqe + " Failed");
                    }
                } catch (ConcurrentModificationException concurrentModEx) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.push", "DelayQueue", "remove", 265, 0, "ConcurrentModificationException on remove(" + o + ") "
                                + "removed=" + removed + " " + concurrentModEx);
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Dequeue a object off the delay queue, blocking until an object has expired.
     * <p>
     * As a work around for Java bug 6207984, if the java.util.concurrent.DelayQueue is empty but the map still holds objects, one of those
     * objects is taken out of the map and returned right away.
     * 
     * @return The object previously added to the DelayQueue.
     * @throws InterruptedException
     *             (Triggered by a call to <code>interrupt()</code>) An attempt to shutdown the calling thread normally.
     */
    public Object dequeue() throws InterruptedException {
        DelayQueueElement dqe;

        synchronized(this) {
            // Runs when dq is empty but the map is not. The first key in HashMap iteration order
            // is returned at once, so which object comes back is unspecified and its delay is
            // ignored.
            if ((0 == this.dq.size()) && (this.dq.size() != obj2DqeMap.size())) {
                List<DelayQueueElement> lostElements = new ArrayList<DelayQueueElement>();

                Set<Object> mapKeys = null;
                mapKeys = obj2DqeMap.keySet();
                if (null != mapKeys) {
                    for (Iterator<Object> keyIterator = mapKeys.iterator(); keyIterator.hasNext();) {
                        lostElements.add(obj2DqeMap.get(keyIterator.next()));
                    }
                }

                if (!lostElements.isEmpty()) {
                    DelayQueueElement delayQueueObj = lostElements.get(0);
                    obj2DqeMap.remove(delayQueueObj.obj);

                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.push", "DelayQueue", "dequeue", 298, 0, "Bypassing Java DelayQueue bug 6207984. obj="
                                + delayQueueObj + " obj2DqeMap=" + obj2DqeMap);
                    }
                    return delayQueueObj.obj; 
                }
            }
        }

        // Called outside synchronized(this), so a blocked dequeue does not hold the lock that
        // enqueue and remove need.
        dqe = this.dq.take();

        // How late the take happened, in nanoseconds. For example, taking an element 2.5 s after
        // its expiry gives 2,500,000,000, which is recorded in the histogram as 2 seconds after
        // truncation.
        long dequeuedDelta = (System.currentTimeMillis() * 1000000) - dqe.expireTimeNanos;

        // Check to see whether things were dequeued in the correct order.. This should NEVER happen
        if ((null != this.dqeLastDequeued) && (this.dqeLastDequeued.expireTimeNanos > dqe.expireTimeNanos)) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.push", "DelayQueue", "dequeue", 311, 0, this.name
                        + ": DelayQueue elements were dequeued in the wrong order.  " + dqe + " was just dequeued after "
                        + this.dqeLastDequeued);
            }
            Stats.inc("DelayQueue.Count.WrongOrder." + this.name);
        }
        this.dqeLastDequeued = dqe;

        synchronized(this) {
            // Until the next getDelay call, getDelayQueueHeadExpireTime returns 0.
            this.dqeHead = null;
        }

        // Remove this item from the obj2DqeMap map, so contains() won't include it.
        Object obj = dqe.obj;
        // Until this line runs, contains(obj) is still true and enqueue refuses the same object.
        obj2DqeMap.remove(obj);

        Stats.addToHistogram("DelayQueue.DequeueDelayTime." + this.name + "." + obj.getClass().getSimpleName() + ".",
                Stats.DELAYQUEUE_DEQUEUE_DELAY_HISTOGRAM_BOUNDARIES, Stats.DELAYQUEUE_DEQUEUE_DELAY_HISTOGRAM_BOUNDARIES_NAMES,
                (int) (dequeuedDelta / 1000000000));

        return obj;
    }

    /**
     * Return the length (the count) of the current delay queue.
     * 
     * @return length (count) of the current delay queue.
     */
    public int length() {
        return this.dq.size();
    }

    /**
     * Return the length (the count) of the internal object to element map.
     * 
     * @return length (count) of the internal map
     */
    public int lengthOfMap() {
        return obj2DqeMap.size();
    }

    /** 
     * Clear all the entries for this delay queue.
     */
    public void clear() {
        this.dq.clear();
        obj2DqeMap.clear();
    }

    /**
     * Return the delay queue entries unsorted and the map entries sorted by dequeue time.
     * 
     * @return String containing the status details
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(4096);
        synchronized(this) {
            List<DelayQueueElement> sortedSet = new ArrayList<DelayQueueElement>();
            sortedSet.addAll(obj2DqeMap.values());
            // Sorts by compareTo, which means earliest expiry first.
            Collections.sort(sortedSet);

            sb.append("DelayQueue(").append(this.name).append(", ")
                    .append(this.dq.size()).append(" object(s), Head: ").append(this.dqeHead).append(')');
            // dq.toString lists elements in internal heap order, not by expiry.
            sb.append(ISyncConstants.CRLF).append("   all(unsorted) = ").append(this.dq.toString());
            sb.append(ISyncConstants.CRLF).append("   obj2DqeMap(").append(obj2DqeMap.size()).append(" objects, sorted) = ").append(
                    sortedSet);
        }

        return sb.toString();
    }

    /**
     * Prints the status of this delay queue to the Domino console.
     * 
     * @param tellCmd
     *            The AbstractAddinCommand instance that can be used for printing messages to the Domino console.
     */
    public void printStatus(AbstractAddinCommand tellCmd) {
        // One format is reused for every element printed below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS z]", Locale.ENGLISH);

        synchronized(this) {
            List<DelayQueueElement> sortedSet = new ArrayList<DelayQueueElement>();
            sortedSet.addAll(obj2DqeMap.values());

            try {
                // If sorting throws, the list stays in map order and is still printed.
                Collections.sort(sortedSet);
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.push", "DelayQueue", "printStatus", 399, 0, "Exception sorting DelayQueueElements, "
                            + "so the DelayQueueElements will be left unsorted", e);
                }
                tellCmd.printMessage("Exception sorting DelayQueueElements, so the DelayQueueElements will be left unsorted: " + e);
            }

            tellCmd.printMessage("DelayQueue (Name: " + this.name + ", Size: " + this.dq.size() + " object(s), Head: " + this.dqeHead
                    + ", Current Date: " + (new Date()) + ")");

            for (Iterator<DelayQueueElement> iterDQ = this.dq.iterator(); iterDQ.hasNext();) {
                tellCmd.printMessage("    " + iterDQ.next().toString(dateFormat));
            }

            tellCmd.printMessage("");

            tellCmd.printMessage("  obj2DqeMap (Object To DelayQueueElement Map) (" + obj2DqeMap.size() + " objects sorted by dequeue time)");

            for (Iterator<DelayQueueElement> iterDQSorted = sortedSet.iterator(); iterDQSorted.hasNext();) {
                tellCmd.printMessage("    " + iterDQSorted.next().toString(dateFormat));
            }
        }
    }
}
