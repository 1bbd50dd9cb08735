/*
 * Stand-in for the Domino server's Java API: per-thread initialisation of the Domino runtime.
 * The stand-in keeps no native per-thread state, so sinitThread/stermThread only count the
 * nesting of the calls on the current thread.
 */
package lotus.domino;

public class NotesThread extends Thread {

    private static final ThreadLocal<int[]> INITS = ThreadLocal.withInitial(() -> new int[1]);

    public static void sinitThread() {
        INITS.get()[0]++;
    }

    public static void stermThread() {
        int[] n = INITS.get();
        if (n[0] > 0) {
            n[0]--;
        }
    }
}
