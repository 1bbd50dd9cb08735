/*
 * Stand-in for lotus.notes.addins.JavaServerAddin, the base class of a Domino server add-in task
 * written in Java: the members the product calls. The add-in runs on its own thread (run calls
 * runNotes); its console text, status line and statistics go to the server console over the task's
 * link (dominostub.server.ConsoleLink), and it learns there that the server wants it to terminate.
 */
package lotus.notes.addins;

import dominostub.data.DataDirectory;
import dominostub.server.ConsoleLink;

import java.io.File;

public abstract class JavaServerAddin extends Thread {
    private volatile boolean running = true;

    /** notes.ini state seen by the last OSGetEnvironmentSequence call. */
    private static long environmentStamp = Long.MIN_VALUE;
    private static int environmentSequence = 0;

    /** The add-in's work; returns when the add-in ends. */
    public abstract void runNotes();

    @Override
    public void run() {
        try {
            runNotes();
        } finally {
            running = false;
        }
    }

    /** Marks the add-in as stopped: addInRunning turns false. */
    public void stopAddin() {
        running = false;
    }

    public boolean addInRunning() {
        return running;
    }

    /** True once the server has asked its tasks to terminate. */
    public boolean AddInShouldTerminate() {
        return ConsoleLink.get().isTerminateRequested();
    }

    /** True once the add-in has to end: the server asked, or the add-in was stopped. */
    public boolean shouldTerminate() {
        return AddInShouldTerminate() || !running;
    }

    /** Gives other threads a turn. */
    public void OSPreemptOccasionally() {
        Thread.yield();
    }

    /** Creates the task's line in "show tasks"; returns its handle (never 0). */
    public int AddInCreateStatusLine(String taskName) {
        return ConsoleLink.get().createStatusLine(taskName);
    }

    public void AddInSetStatusLine(int handle, String text) {
        ConsoleLink.get().setStatusLine(handle, text);
    }

    public void AddInDeleteStatusLine(int handle) {
        ConsoleLink.get().deleteStatusLine(handle);
    }

    /** Console text is a format string: "%%" stands for "%". */
    private static String consoleText(String text) {
        return text.replace("%%", "%");
    }

    public void PrintConsoleText(String text) {
        ConsoleLink.get().print(consoleText(text));
    }

    /** Shows the message on the console (the server log's copy). */
    public void AddInLogMessageText(String text) {
        ConsoleLink.get().print(consoleText(text));
    }

    /** Shows the error on the console, followed by the text of its status code when not 0. */
    public void AddInLogErrorText(String text, int status) {
        ConsoleLink.get().print(consoleText(text) + ((0 == status) ? "" : ": " + OSLoadString(status)));
    }

    /**
     * Posts a statistic, shown by "show stat" at the console.
     * @param valueType 0 for a number, 1 for text
     */
    public int StatUpdate(String facility, String statName, short flags, short valueType, Object value) {
        ConsoleLink.get().stat(facility, statName, String.valueOf(value));
        return 0;
    }

    /** The text of a status code this server returns. */
    public String OSLoadString(int status) {
        return ConsoleLink.statusText(status);
    }

    /** A number that changes whenever notes.ini changes. */
    public int OSGetEnvironmentSequence() {
        File ini = new File(DataDirectory.root(), "notes.ini");
        long stamp = ini.lastModified() * 31 + ini.length();
        synchronized (JavaServerAddin.class) {
            if (stamp != environmentStamp) {
                environmentStamp = stamp;
                environmentSequence++;
            }
            return environmentSequence;
        }
    }
}
