/*
 * Stand-in for the Domino server's Java API: creates sessions. A session made here runs with
 * the server's identity (ServerName of the data directory's notes.ini), which has full access to
 * the server's databases; a trusted session is the same.
 */
package lotus.domino;

public class NotesFactory {

    public static Session createSession() throws NotesException {
        return lotus.domino.local.Session.forServer();
    }

    public static Session createTrustedSession() throws NotesException {
        return lotus.domino.local.Session.forServer();
    }
}
