package com.pelrara.sync.push.messaging;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.DelayQueue;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.util.ThreadPool;

import java.util.Date;

/**
 * Implemented as a Singleton and acts as an access point for the internal
 * DelayQueue that stores DiscoveryQueueElements.
 */
public final class DiscoveryQueue {

    /**
     * Handles retrieval of objects from the internal DelayQueue.
     */
    DiscoveryDelayQueueRunnable discoveryDelayQueueRunnable = null;

    /**
     * Implementation of the singleton.
     */
    private static final DiscoveryQueue instance = new DiscoveryQueue();

    /**
     * Singleton ctor.
     */
    private DiscoveryQueue() {
        super();
    }

    /**
     * @return the singleton instance of this class
     */
    public static DiscoveryQueue getInstance() {
        return instance;
    }

    /**
     * Starts the dispatch thread. A previously started dispatch thread is
     * shut down first.
     */
    public void startup() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.push.messaging", "DiscoveryQueue", "startup", 67, 0);
        }

        // Called before the consumer thread is started.
        MainTaskUtil.setInitializationStatusMessage(null, true);

        if (null != discoveryDelayQueueRunnable) {
            // Gives an earlier consumer up to 10 s to end before a new runnable and thread replace
            // it.
            discoveryDelayQueueRunnable.shutdown(10 * 1000);
        }

        discoveryDelayQueueRunnable = new DiscoveryDelayQueueRunnable();
        discoveryDelayQueueRunnable.startup();

        // The runnable's run() executes on a pool thread. startup() on the runnable does not start
        // it.
        ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DELQ, null, null, "DiscoveryQueue", null, false, discoveryDelayQueueRunnable, null, null);

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "DiscoveryQueue", "startup", 77, 0);
        }
    }

    /**
     * Shuts down the dispatch thread and drops the internal runnable in
     * preparation for {@link #startup()}.
     * @param msTimeToWait
     *            the maximum amount of time to wait for the internal Thread to
     *            end
     */
    public void shutdown(long msTimeToWait) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.push.messaging", "DiscoveryQueue", "shutdown", 89, 0, "Wait up to " + msTimeToWait + "ms");
        }

        long timeStart = System.currentTimeMillis();

        if (null != discoveryDelayQueueRunnable) {
            discoveryDelayQueueRunnable.shutdown(msTimeToWait);
            // Dropping the runnable makes getDiscoveryDelayQueue() and updateDiscoveryDelayQueue()
            // act as not started until startup() is called again.
            discoveryDelayQueueRunnable = null;
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "DiscoveryQueue", "shutdown", 96, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: "
                + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /**
     * Prints all the internal information for the internal Delay Queue and
     * all queued Objects, via the tellCmd object.
     * @param tellCmd
     *            the command object to use to log
     */
    public void printStatus(AbstractAddinCommand tellCmd) {
        tellCmd.printMessage("########## Heartbeat Discovery Queue (" + new Date() + ") ##########");
        tellCmd.flushOutputStream();

        if (null != discoveryDelayQueueRunnable) {
            discoveryDelayQueueRunnable.printStatus(tellCmd);
        }
    }

    /**
     * @return the current DiscoveryDelayQueue. This may return
     *         <code>null</code> if {@link #shutdown(long)} has been called or
     *         {@link #startup()} hasn't.
     */
    public DelayQueue getDiscoveryDelayQueue() {
        if (null == discoveryDelayQueueRunnable) {
            return null;
        }
        return discoveryDelayQueueRunnable.getDelayQueue();
    }

    /**
     * Updates the DiscoveryDelayQueue for the given user and device. The
     * listener's current DiscoveryQueueElement is taken from the listener and
     * removed from the DiscoveryDelayQueue. Then, if its current interval is
     * greater than 0, the same element is set on the listener again and
     * re-enqueued in the DiscoveryDelayQueue. This method is <b>NOT</b>
     * thread-safe on a per-Listener basis.
     * @param userID
     *            String identifying the user
     * @param deviceID
     *            String identifying the user's device
     * @param timeSubtraction
     *            the amount of time, in ms, subtracted from the current
     *            interval when re-enqueuing the element.
     */
    public void updateDiscoveryDelayQueue(String userID, String deviceID, long timeSubtraction) {
        if (null == userID || null == deviceID) {
            return;
        }

        final Listener listener = ListenerStore.getInstance().getRecord(userID, deviceID);

        if (null == listener) {
            return;
        }

        // get the current element & make it null for setting it later
        DiscoveryQueueElement dqe = listener.getAndRemoveDiscoveryQueueElement();
        if (null == dqe) {
            return;
        }

        if (null == discoveryDelayQueueRunnable) {
            return;
        }

        // remove the current element
        if (!discoveryDelayQueueRunnable.removeObject(dqe)) {
            // A failed removal counts as unexpected only when neither the 8 nor the 4 notification
            // bit is set; otherwise it is logged at FINEST.
            if ((((8) & listener.getNotificationType()) != (8)) && ((((4) & listener.getNotificationType()) != (4)))) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "DiscoveryQueue", "updateDiscoveryDelayQueue", 175, 0, "DiscoveryQueueElement " + dqe
                        + " could not be removed from the DiscoveryDelayQueue with listener: " + listener.toString(true), new Exception("check the caller"));
                }
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DiscoveryQueue", "updateDiscoveryDelayQueue", 169, 0, "DiscoveryQueueElement " + dqe
                        + " could not be removed from the DiscoveryDelayQueue with listener notification type of " + listener.getNotificationType());
                }
            }
        }

        final int currentInterval = dqe.getCurrentInterval();
        // Only a positive interval is re-enqueued. With 0 or less, the element stays off the
        // listener and only its enqueue time is reset.
        if (currentInterval > 0) {
            // set the current element
            listener.setDiscoveryQueueElement(dqe);
            dqe.setTimeEnqueued(Utilities.getSysTime());
            // add in the next element
            if (!discoveryDelayQueueRunnable.enqueueObject((currentInterval * 1000L) - timeSubtraction, dqe)) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "DiscoveryQueue", "updateDiscoveryDelayQueue", 190, 0, "DiscoveryQueueElement " + dqe
                        + " was not enqueued with listener: " + listener);
                }
                // 0 marks the element as not waiting in the queue. The listener still holds it
                // after a failed enqueue.
                dqe.setTimeEnqueued(0);
            }
        } else {
            dqe.setTimeEnqueued(0);
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "DiscoveryQueue", "updateDiscoveryDelayQueue", 197, 0, "DiscoveryQueueElement " + dqe
                    + " was not enqueued because the currenInterval (" + currentInterval + " seconds) is less than or equal to zero with listener: " + listener, new Exception(
                    "check the caller"));
            }
        }
    }

    /**
     * This class runs within an internal thread to continually process
     * DiscoveryQueueElements that have been added to the internal DelayQueue.
     */
    final class DiscoveryDelayQueueRunnable extends DelayQueueDequeueRunnable {
        /**
         * Sole ctor.
         */
        public DiscoveryDelayQueueRunnable() {
            super("DiscDelQ");
        }

        @Override
        public void run() {
            // Tags the pool thread name so this consumer can be told apart in thread dumps.
            Thread.currentThread().setName(Thread.currentThread().getName() + "[Disc]");
            super.run();
        }

        @Override
        public void processDequeuedObject(Object obj) {
            // Assumes only DiscoveryQueueElements are enqueued; anything else throws
            // ClassCastException, which run() logs.
            DiscoveryQueueElement dqe = (DiscoveryQueueElement) obj;
            Listener listener = ListenerStore.getInstance().getRecord(dqe.getUserID(), dqe.getDeviceID());
            if (null == listener) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "DiscoveryQueue$DiscoveryDelayQueueRunnable", "processDequeuedObject", 249, 0,
                        "Listener could not be found for user (" + dqe.getUserID() + ") and device (" + dqe.getDeviceID() + "), so this DiscoveryQueueElement (" + dqe + ") will be ignored");
                }
                return;
            } else {
                XLog.setLoggingContext(listener.getUserID(), listener.getDeviceName());
                // Compared by identity: an element replaced or removed on the listener after it
                // was enqueued is stale and dropped.
                if (dqe != listener.getDiscoveryQueueElement()) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "DiscoveryQueue$DiscoveryDelayQueueRunnable", "processDequeuedObject", 259, 0,
                            "The dequeueued DiscoveryQueueElement is no longer associated with this listener, so this DiscoveryQueueElement will be ignored");
                    }
                    return;
                }
                // send message using the active sync method
                if ((((8) & listener.getNotificationType()) == (8))) {
                    // With the 8 bit set, one message is sent and the element is not re-enqueued
                    // here.
                    MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 1, 0));
                }

                // send message using the legacy method.
                else {
                    int nextInterval = dqe.getNextInterval(listener, 0);
                    // A next interval below 1 ends discovery unless the 4 bit is set: the element
                    // is detached and the current interval is sent as the optimal value.
                    if ((1 > nextInterval) && ((((4) & listener.getNotificationType()) != (4)))) {
                        listener.setDiscoveryQueueElement(null);
                        MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgOptimalHeartbeatInterval(listener, dqe.getCurrentInterval()));
                    } else if ((((4) & listener.getNotificationType()) == (4))) {
                        // With the 4 bit set, an HTTP message is sent and nothing is re-enqueued;
                        // the time is cleared to match.
                        dqe.setTimeEnqueued(0);
                        MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHTTP(listener, (byte) 0, null));
                    } else {
                        // The same element is re-enqueued for the next interval (seconds to ms).
                        // The interval message is sent even if the enqueue fails.
                        dqe.setTimeEnqueued(Utilities.getSysTime());
                        if (!enqueueObject(nextInterval * 1000L, dqe)) {
                            if (XLog.isLoggable(XLog.WARNING)) {
                                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "DiscoveryQueue$DiscoveryDelayQueueRunnable", "processDequeuedObject", 307, 0,
                                    "DiscoveryQueueElement " + dqe + " was not enqueued with listener: " + listener);
                            }
                            dqe.setTimeEnqueued(0);
                        }
                        MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHeartbeatDiscoveryInterval(listener, nextInterval));
                    }
                }
            }
        }
    }
}
