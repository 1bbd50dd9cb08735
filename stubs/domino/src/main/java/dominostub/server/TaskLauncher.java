/*
 * Stand-in for the Domino program that runs a Java server add-in in its own JVM (the sync task's
 * loader, and RunJava). It loads the add-in class; one with a static int main(String[]) is run by
 * calling it on this thread, and its return code is the process's exit code (-13: load it again);
 * any other add-in is made with its no-argument constructor and run on its own thread, where
 * JavaServerAddin.run calls runNotes. The process ends when the add-in returns.
 *
 * Usage (from Console): java dominostub.server.TaskLauncher <add-in class> [arguments]
 */
package dominostub.server;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public final class TaskLauncher {
    private TaskLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Class<?> addinClass = Class.forName(args[0]);
        String[] addinArgs = Arrays.copyOfRange(args, 1, args.length);
        Method main = null;
        try {
            main = addinClass.getMethod("main", String[].class);
        } catch (NoSuchMethodException e) {
            // no main of its own: run it as a thread
        }
        int rc = 0;
        if ((null != main) && Modifier.isStatic(main.getModifiers()) && (int.class == main.getReturnType())) {
            rc = (Integer) main.invoke(null, (Object) addinArgs);
        } else {
            Thread addin = (Thread) addinClass.getDeclaredConstructor().newInstance();
            addin.start();
            addin.join();
        }
        System.exit(rc);
    }
}
