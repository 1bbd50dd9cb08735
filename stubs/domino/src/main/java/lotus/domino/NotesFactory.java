/*
 * Stand-in for the Domino server's Java API: creates sessions. A session made here runs with
 * the server's identity (ServerName of the data directory's notes.ini).
 */
package lotus.domino;

public class NotesFactory {

    public static Session createSession() throws NotesException {
        throw new NotesException(4000, "not yet");
    }

    public static Session createTrustedSession() throws NotesException {
        throw new NotesException(4000, "not yet");
    }
}
