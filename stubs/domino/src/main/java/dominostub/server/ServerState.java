/*
 * Stand-in for the Domino server's shared task state: the named message queues (MQ$<TASK>), the
 * tasks' status lines ("show tasks") and the statistics tasks post. The console (Console) holds one
 * for every task process; a process that runs without a console holds its own (ConsoleLink).
 * Each queue and status line belongs to an owner (a task's connection) and goes when it goes.
 */
package dominostub.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class ServerState {
    /** No message came within the wait. */
    static final int ERR_MQ_TIMEOUT = 1119;
    /** No queue of that name exists. */
    static final int ERR_NO_SUCH_MQ = 1122;
    /** A queue of that name exists already (create). */
    static final int ERR_MQ_EXISTS = 1123;
    /** The queue was asked to quit. */
    static final int ERR_MQ_QUITTING = 1126;

    /** The text of a status code this server returns. */
    static String text(int status) {
        switch (status) {
        case ERR_MQ_TIMEOUT:
            return "Timed out waiting for a message queue message";
        case ERR_NO_SUCH_MQ:
            return "No such message queue";
        case ERR_MQ_EXISTS:
            return "A message queue of that name already exists";
        case ERR_MQ_QUITTING:
            return "The message queue is quitting";
        default:
            return "Error code " + status + " (0x" + Integer.toHexString(status) + ")";
        }
    }

    private static final class Queue {
        final Object owner;
        final Deque<String> messages = new ArrayDeque<String>();
        boolean quit;

        Queue(Object owner) {
            this.owner = owner;
        }
    }

    private final Map<String, Queue> queues = new HashMap<String, Queue>();
    private final Map<Integer, String[]> statusLines = new LinkedHashMap<Integer, String[]>();
    private final Map<Integer, Object> statusOwners = new HashMap<Integer, Object>();
    private final Map<String, String> stats = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private int nextStatusId = 1;

    private static String key(String name) {
        return name.toUpperCase(Locale.ENGLISH);
    }

    /** Opens (create false) or creates (create true) the queue. */
    synchronized int open(Object owner, String name, boolean create) {
        Queue q = queues.get(key(name));
        if (!create) {
            return (null == q) ? ERR_NO_SUCH_MQ : 0;
        }
        if (null != q) {
            return ERR_MQ_EXISTS;
        }
        queues.put(key(name), new Queue(owner));
        return 0;
    }

    /** Closing by the creator deletes the queue; anyone else only lets go of it. */
    synchronized int close(Object owner, String name) {
        Queue q = queues.get(key(name));
        if (null == q) {
            return ERR_NO_SUCH_MQ;
        }
        if (q.owner == owner) {
            queues.remove(key(name));
            notifyAll();
        }
        return 0;
    }

    synchronized int put(String name, String message) {
        Queue q = queues.get(key(name));
        if (null == q) {
            return ERR_NO_SUCH_MQ;
        }
        if (q.quit) {
            return ERR_MQ_QUITTING;
        }
        q.messages.addLast(message);
        notifyAll();
        return 0;
    }

    /**
     * Takes the oldest message, waiting up to waitMs for one (negative: for ever, 0: not at all).
     * @return { return code, message }
     */
    synchronized Object[] get(String name, long waitMs) {
        long end = (waitMs > 0) ? System.currentTimeMillis() + waitMs : 0;
        while (true) {
            Queue q = queues.get(key(name));
            if (null == q) {
                return new Object[] { ERR_NO_SUCH_MQ, "" };
            }
            if (q.quit) {
                return new Object[] { ERR_MQ_QUITTING, "" };
            }
            if (!q.messages.isEmpty()) {
                return new Object[] { 0, q.messages.removeFirst() };
            }
            long left = (waitMs < 0) ? 0 : end - System.currentTimeMillis();
            if ((0 == waitMs) || ((waitMs > 0) && (left <= 0))) {
                return new Object[] { ERR_MQ_TIMEOUT, "" };
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return new Object[] { ERR_MQ_TIMEOUT, "" };
            }
        }
    }

    synchronized boolean isQuitPending(String name) {
        Queue q = queues.get(key(name));
        return (null != q) && q.quit;
    }

    synchronized int putQuit(String name) {
        Queue q = queues.get(key(name));
        if (null == q) {
            return ERR_NO_SUCH_MQ;
        }
        q.quit = true;
        notifyAll();
        return 0;
    }

    /** Names of all queues, for a server shutdown. */
    synchronized List<String> queueNames() {
        return new ArrayList<String>(queues.keySet());
    }

    synchronized int createStatusLine(Object owner, String taskName) {
        int id = nextStatusId++;
        statusLines.put(id, new String[] { taskName, "" });
        statusOwners.put(id, owner);
        return id;
    }

    synchronized void setStatusLine(int id, String text) {
        String[] line = statusLines.get(id);
        if (null != line) {
            line[1] = text;
        }
    }

    synchronized void deleteStatusLine(int id) {
        statusLines.remove(id);
        statusOwners.remove(id);
    }

    /** { task name, status } of every status line, oldest first. */
    synchronized List<String[]> statusLines() {
        List<String[]> lines = new ArrayList<String[]>();
        for (String[] line : statusLines.values()) {
            lines.add(line.clone());
        }
        return lines;
    }

    synchronized void stat(String facility, String name, String value) {
        stats.put(facility + "." + name, value);
    }

    /** Statistics whose name starts with prefix (all for an empty one), sorted by name. */
    synchronized Map<String, String> stats(String prefix) {
        Map<String, String> found = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> e : stats.entrySet()) {
            if (e.getKey().regionMatches(true, 0, prefix, 0, prefix.length())) {
                found.put(e.getKey(), e.getValue());
            }
        }
        return found;
    }

    /** The owner has gone: its queues and status lines go with it. */
    synchronized void dropOwner(Object owner) {
        for (Iterator<Queue> it = queues.values().iterator(); it.hasNext();) {
            if (it.next().owner == owner) {
                it.remove();
            }
        }
        for (Iterator<Map.Entry<Integer, Object>> it = statusOwners.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Object> e = it.next();
            if (e.getValue() == owner) {
                statusLines.remove(e.getKey());
                it.remove();
            }
        }
        notifyAll();
    }
}
