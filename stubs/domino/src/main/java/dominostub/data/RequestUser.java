/*
 * Stand-in for the Domino server's HTTP task: the user signed in on the request the current
 * thread serves (canonical name), set by the HTTP task's sign-in for the length of the request
 * and read by com.ibm.domino.osgi.core.context.ContextInfo and the DAS RestService.
 */
package dominostub.data;

public final class RequestUser {

    private static final ThreadLocal<String> USER = new ThreadLocal<String>();

    private RequestUser() {
    }

    /** Sets the signed-in user of this thread's request (null: anonymous). */
    public static void set(String canonicalName) {
        USER.set(canonicalName);
    }

    /** The signed-in user of this thread's request, or null when anonymous. */
    public static String get() {
        return USER.get();
    }

    public static void clear() {
        USER.remove();
    }
}
