/*
 * Stand-in for lotus.notes.internal.MessageQueue, a Domino server message queue (MQ$<TASK>, which
 * "tell <task> <text>" at the console fills): the members the product calls. The queues live in the
 * server console and are reached over the task's link (dominostub.server.ConsoleLink).
 * Return codes: 0, 1119 (no message within the wait), 1122 (no such queue), 1123 (a queue of that
 * name exists), 1126 (the queue was asked to quit).
 */
package lotus.notes.internal;

import dominostub.server.ConsoleLink;

public class MessageQueue {
    /** open option: create the queue, which this object then owns (0: open an existing one). */
    private static final int MQ_OPEN_CREATE = 1;
    /** get option: wait for a message. */
    private static final int MQ_WAIT_FOR_MSG = 1;
    /** No such queue (this object has none open). */
    private static final int ERR_NO_SUCH_MQ = 1122;

    private String name;

    public MessageQueue() {
    }

    /** Opens the named queue, or creates it with MQ_OPEN_CREATE. */
    public int open(String queueName, int options) {
        int rc = ConsoleLink.get().openQueue(queueName, MQ_OPEN_CREATE == (options & MQ_OPEN_CREATE));
        if (0 == rc) {
            name = queueName;
        }
        return rc;
    }

    /** Closes the queue; the creator's close deletes it. */
    public int close(int options) {
        if (null == name) {
            return ERR_NO_SUCH_MQ;
        }
        int rc = ConsoleLink.get().closeQueue(name);
        name = null;
        return rc;
    }

    /**
     * Takes the oldest message into buffer (cut to maxLength characters).
     * @param waitOptions MQ_WAIT_FOR_MSG to wait up to timeoutMs for one (0: no limit), 0 not to wait
     */
    public int get(StringBuffer buffer, int maxLength, int waitOptions, int timeoutMs) {
        if (null == name) {
            return ERR_NO_SUCH_MQ;
        }
        long wait = (MQ_WAIT_FOR_MSG == (waitOptions & MQ_WAIT_FOR_MSG)) ? ((timeoutMs > 0) ? timeoutMs : -1) : 0;
        Object[] r = ConsoleLink.get().getMessage(name, wait);
        int rc = (Integer) r[0];
        if (0 == rc) {
            String message = (String) r[1];
            buffer.setLength(0);
            buffer.append(message, 0, Math.min(message.length(), maxLength));
        }
        return rc;
    }

    /** Adds the first length characters of message to the queue. */
    public int put(int priority, String message, int length, int timeoutMs, int options) {
        if (null == name) {
            return ERR_NO_SUCH_MQ;
        }
        return ConsoleLink.get().putMessage(name, message.substring(0, Math.min(length, message.length())));
    }

    /** Asks the queue's reader to quit: isQuitPending turns true and get returns 1126. */
    public int putQuitMsg() {
        if (null == name) {
            return ERR_NO_SUCH_MQ;
        }
        return ConsoleLink.get().putQuit(name);
    }

    public boolean isQuitPending() {
        return (null != name) && ConsoleLink.get().isQuitPending(name);
    }
}
