/*
 * Stand-in for the Domino HTTP task ("load http"), run by the console (Console) in its own JVM in
 * the data directory. Jetty hosts the product's web application (its WEB-INF/web.xml, found on the
 * class path, or the path given) at the root, with the HTML directory domino/html as document root,
 * on the port of the Server document's HTTP_Port (names.nsf; 80 when unset), bound to loopback.
 * SignInHandler does Domino's sign-in, ChunkedBodyHandler sends a body the application chunks
 * itself as Domino does. Domino's OSGi part: the workspace's config.ini
 * (domino/workspace/.config) becomes system properties, an embedded Equinox framework starts and
 * the product's bundle activator (traveler.admin.Activator) is started with its BundleContext.
 * The task's queue MQ$HTTP takes: quit | osgi <command> [arguments] | dump config.
 *
 * Usage (from Console): java dominostub.server.HttpTask [path of web.xml]
 */
package dominostub.server;

import dominostub.data.NotesIni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.webapp.WebAppContext;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public final class HttpTask {
    static final String QUEUE = "MQ$HTTP";
    private static final String PREFIX = "HTTP Server: ";
    /** The product's bundle activator. */
    static final String ACTIVATOR_CLASS = "com.pelrara.sync.traveler.admin.Activator";

    private final File dataDir;
    private Server server;
    private WebAppContext webApp;
    private Framework framework;
    private BundleActivator activator;
    private OsgiConsole osgiConsole;
    private int port;
    private String descriptor;

    private HttpTask(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(System.getProperty("domino.data", ".")).getCanonicalFile();
        ConsoleLink link = ConsoleLink.get();
        if (0 != link.openQueue(QUEUE, true)) {
            link.print(PREFIX + "The HTTP task is already running");
            System.exit(1);
        }
        HttpTask task = new HttpTask(dir);
        int rc = 0;
        try {
            task.start((args.length > 0) ? args[0] : null);
            task.serve();
        } catch (Exception e) {
            link.print(PREFIX + "Unable to start: " + e);
            e.printStackTrace();
            rc = 1;
        } finally {
            task.stop();
            link.closeQueue(QUEUE);
            link.print(PREFIX + "Shutdown");
        }
        System.exit(rc);
    }

    private void start(String webXmlPath) throws Exception {
        ConsoleLink link = ConsoleLink.get();
        startOsgi();

        if (null != webXmlPath) {
            descriptor = new File(webXmlPath).getAbsoluteFile().toURI().toString();
        } else {
            URL url = HttpTask.class.getClassLoader().getResource("WEB-INF/web.xml");
            if (null == url) {
                throw new IOException("No WEB-INF/web.xml on the class path");
            }
            descriptor = url.toExternalForm();
        }
        File html = new File(dataDir, "domino/html");
        html.mkdirs();

        String httpPort = new DirectoryLookup().findServer(null).text("HTTP_Port").trim();
        port = httpPort.isEmpty() ? 80 : (int) Double.parseDouble(httpPort);

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Only the loopback address is bound, so the pages are reachable from this machine alone,
        // unlike a Domino server, whose HTTP task listens on the machine's network addresses.
        connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        connector.setPort(port);
        server.addConnector(connector);
        webApp = new WebAppContext();
        webApp.setContextPath("/");
        webApp.setDescriptor(descriptor);
        webApp.setResourceBase(html.getPath());
        // One class loader for the task and its web application, as in the product's bundle: the
        // servlets see the activator's BundleContext.
        webApp.setClassLoader(HttpTask.class.getClassLoader());
        SignInHandler signIn = new SignInHandler(NotesIni.get("ServerName"));
        ChunkedBodyHandler chunked = new ChunkedBodyHandler();
        chunked.setHandler(webApp);
        signIn.setHandler(chunked);
        server.setHandler(signIn);
        server.start();
        link.print(PREFIX + "Started, listening on port " + port + " for " + descriptor);
    }

    /** Domino's OSGi runtime: config.ini as system properties, Equinox, the product's activator. */
    private void startOsgi() throws Exception {
        File configArea = new File(dataDir, "domino/workspace/.config");
        File configIni = new File(configArea, "config.ini");
        if (configIni.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(configIni)) {
                props.load(in);
            }
            for (String key : props.stringPropertyNames()) {
                if (null == System.getProperty(key)) {
                    System.setProperty(key, props.getProperty(key));
                }
            }
        }
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("osgi.configuration.area", configArea.toURI().toString());
        config.put("osgi.instance.area", new File(dataDir, "domino/workspace").toURI().toString());
        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
        framework = factory.newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        osgiConsole = new OsgiConsole(context);
        try {
            activator = (BundleActivator) Class.forName(ACTIVATOR_CLASS).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            ConsoleLink.get().print(PREFIX + ACTIVATOR_CLASS + " is not on the class path");
            return;
        }
        activator.start(context);
    }

    /** Runs the commands put into MQ$HTTP until quit or the server's shutdown. */
    private void serve() {
        ConsoleLink link = ConsoleLink.get();
        while (!link.isTerminateRequested()) {
            Object[] r = link.getMessage(QUEUE, 500);
            int rc = (Integer) r[0];
            if (ServerState.ERR_MQ_TIMEOUT == rc) {
                continue;
            }
            if (0 != rc) {
                return;
            }
            String text = ((String) r[1]).trim();
            String[] words = text.split("\\s+", 2);
            if ("quit".equalsIgnoreCase(words[0])) {
                return;
            } else if ("osgi".equalsIgnoreCase(words[0])) {
                osgiConsole.execute((words.length > 1) ? words[1] : "help");
            } else if ("dump".equalsIgnoreCase(words[0]) && (words.length > 1) && "config".equalsIgnoreCase(words[1].trim())) {
                dumpConfig();
            } else {
                link.print(PREFIX + "Unknown command: " + text + " (quit | osgi <command> | dump config)");
            }
        }
    }

    /** Writes the task's configuration to httpcfg.txt in the diagnostics directory. */
    private void dumpConfig() {
        String logDir = NotesIni.get("logfile_dir");
        File dir = ((null != logDir) && !logDir.isEmpty()) ? new File(logDir) : new File(dataDir, "TECHNICAL_SUPPORT");
        dir.mkdirs();
        File out = new File(dir, "httpcfg.txt");
        File tmp = new File(dir, "httpcfg.txt.tmp");
        try (PrintWriter w = new PrintWriter(tmp, StandardCharsets.UTF_8.name())) {
            w.println("HTTP configuration of " + NotesIni.get("ServerName") + " (" + new Date() + ")");
            w.println("Port: " + port);
            w.println("Web application: " + descriptor);
            w.println("Document root: " + webApp.getResourceBase());
            w.println("Sign-in: HTTP Basic against names.nsf");
            ServletMapping[] mappings = webApp.getServletHandler().getServletMappings();
            if (null != mappings) {
                for (ServletMapping m : mappings) {
                    ServletHolder holder = webApp.getServletHandler().getServlet(m.getServletName());
                    w.println("Servlet " + m.getServletName() + " (" + (null == holder ? "" : holder.getClassName()) + "): "
                            + String.join(", ", m.getPathSpecs()));
                }
            }
        } catch (IOException e) {
            ConsoleLink.get().print(PREFIX + "Unable to write " + out + ": " + e);
            return;
        }
        // Whoever waits for the file sees it only once it is complete.
        if (!tmp.renameTo(out)) {
            ConsoleLink.get().print(PREFIX + "Unable to write " + out);
            return;
        }
        ConsoleLink.get().print(PREFIX + "Configuration written to " + out);
    }

    private void stop() {
        try {
            if (null != server) {
                server.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (null != activator) {
                activator.stop(framework.getBundleContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (null != framework) {
                framework.stop();
                framework.waitForStop(10000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
