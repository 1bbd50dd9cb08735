/*
 * Stand-in for lotus.notes.addins.util.EventTimer, a repeating interval timer of a server add-in:
 * the members the product calls.
 */
package lotus.notes.addins.util;

public class EventTimer {
    private final long intervalMs;
    private long due;

    /**
     * @param intervalMs the interval
     * @param elapsedAtStart true if the first isElapsed is true at once, false after one interval
     */
    public EventTimer(int intervalMs, boolean elapsedAtStart) {
        this.intervalMs = intervalMs;
        this.due = System.currentTimeMillis() + (elapsedAtStart ? 0 : intervalMs);
    }

    /** True once per interval: when the interval has passed, the timer starts the next one. */
    public boolean isElapsed() {
        long now = System.currentTimeMillis();
        if (now < due) {
            return false;
        }
        due = now + intervalMs;
        return true;
    }
}
