/*
 * Stand-in for the OSGi console of the Domino HTTP task ("tell http osgi <command> [arguments]"):
 * runs the command through the CommandProvider services registered in the task's framework (method
 * _<command> taking a CommandInterpreter); "help" lists their help. Output goes to the server console.
 */
package dominostub.server;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Runs one console command line against the CommandProvider services in the given bundle context:
 * the first provider, in the order the framework returns them, with a public
 * _<command>(CommandInterpreter) method gets the call. Output is buffered and handed to the server
 * console one line at a time.
 */
final class OsgiConsole {
    private final BundleContext context;

    OsgiConsole(BundleContext context) {
        this.context = context;
    }

    private List<CommandProvider> providers() {
        List<CommandProvider> found = new ArrayList<CommandProvider>();
        try {
            ServiceReference<?>[] refs = context.getServiceReferences(CommandProvider.class.getName(), null);
            if (null != refs) {
                for (ServiceReference<?> ref : refs) {
                    found.add((CommandProvider) context.getService(ref));
                }
            }
        } catch (InvalidSyntaxException e) {
            // no filter is given
        }
        return found;
    }

    /** Runs one command line; returns false when no provider knows the command. */
    boolean execute(String line) {
        Interpreter ci = new Interpreter(line.trim().split("\\s+"));
        String command = ci.nextArgument();
        if (null == command) {
            return true;
        }
        List<CommandProvider> providers = providers();
        if ("help".equalsIgnoreCase(command)) {
            for (CommandProvider provider : providers) {
                ci.print(provider.getHelp());
            }
            ci.println();
            return true;
        }
        for (CommandProvider provider : providers) {
            Method m;
            try {
                m = provider.getClass().getMethod("_" + command, CommandInterpreter.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                m.setAccessible(true);
                m.invoke(provider, ci);
            } catch (InvocationTargetException e) {
                ci.printStackTrace(e.getCause());
            } catch (IllegalAccessException e) {
                ci.printStackTrace(e);
            }
            ci.println();
            return true;
        }
        ConsoleLink.get().print("OSGi: unknown command " + command);
        return false;
    }

    /** The arguments of one command, and its output to the server console line by line. */
    private final class Interpreter implements CommandInterpreter {
        private final String[] args;
        private int next;
        private final StringBuilder line = new StringBuilder();

        Interpreter(String[] args) {
            this.args = args;
        }

        @Override
        public String nextArgument() {
            while ((next < args.length) && args[next].isEmpty()) {
                next++;
            }
            return (next < args.length) ? args[next++] : null;
        }

        @Override
        public Object execute(String cmd) {
            return OsgiConsole.this.execute(cmd);
        }

        @Override
        public void print(Object o) {
            String text = String.valueOf(o);
            int nl;
            while ((nl = text.indexOf('\n')) >= 0) {
                line.append(text, 0, nl);
                ConsoleLink.get().print(line.toString());
                line.setLength(0);
                text = text.substring(nl + 1);
            }
            line.append(text);
        }

        @Override
        public void println() {
            if (line.length() > 0) {
                print("\n");
            }
        }

        @Override
        public void println(Object o) {
            print(o + "\n");
        }

        @Override
        public void printStackTrace(Throwable t) {
            println(t);
            for (StackTraceElement e : t.getStackTrace()) {
                println("\tat " + e);
            }
        }

        @Override
        public void printDictionary(Dictionary<?, ?> dic, String title) {
            println(title);
            for (Enumeration<?> keys = dic.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                println("  " + key + " = " + dic.get(key));
            }
        }

        @Override
        public void printBundleResource(Bundle bundle, String resource) {
            URL url = bundle.getEntry(resource);
            if (null == url) {
                println(resource + " not found in " + bundle.getSymbolicName());
                return;
            }
            try (InputStream in = url.openStream()) {
                println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                printStackTrace(e);
            }
        }
    }
}
