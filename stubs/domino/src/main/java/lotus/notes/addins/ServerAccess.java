/*
 * Stand-in for lotus.notes.addins.ServerAccess, the kinds of access to a Domino server that
 * DominoServer.checkServerAccess tests: the members the product calls.
 */
package lotus.notes.addins;

public final class ServerAccess {
    /** Remote server administration (console commands, admin pages). */
    public static final int REMOTE_ADMIN = 1;

    private ServerAccess() {
    }
}
