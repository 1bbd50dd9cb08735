/*
 * Stand-in for the installer program that hosts the product's installer custom code (the panels
 * and actions of com.pelrara.sync.install): it plays the installer's part. It runs the install
 * sequence (or the uninstall sequence) of Project over the custom code in the installer's order,
 * keeps the installer variables and substitutes them (Host), shows the panels in a window or on
 * the console, or runs silently from a response file, and stops when the custom code calls
 * abortInstallation. The variables of an installation are saved for its uninstaller.
 *
 *   java installstub.Installer [-i gui|console|silent] [-f response-file] [-debug]
 *   java installstub.Installer [-i gui|console|silent] [-f response-file] -uninstall [folder]
 *
 * A response file holds VAR=value lines (installer variables, without the $ signs). The exit code
 * is 0 after a finished run, the code given to abortInstallation, or 1 when the user exits.
 */
package installstub;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomCodePanel;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class Installer {

    /** One entry of an install or uninstall sequence. */
    static final class Step {

        enum Kind { PANEL, INSTALL, UNINSTALL, TASK }

        interface Task {
            void run(Host host) throws Exception;
        }

        final Kind kind;
        final String name;
        final Predicate<Host> when;
        final Task task;
        private Object instance;

        Step(Kind kind, String name, Predicate<Host> when, Task task) {
            this.kind = kind;
            this.name = name;
            this.when = when;
            this.task = task;
        }

        /** The custom code object; one per step for the whole run, as the installer keeps it. */
        Object instance() throws ReflectiveOperationException {
            if (instance == null) {
                instance = Class.forName(name).getDeclaredConstructor().newInstance();
            }
            return instance;
        }
    }

    private final Host host;
    private final Ui ui;
    private final boolean uninstall;
    private final File uninstaller;
    /** Set by the runner's own install steps that failed; decides $INSTALL_SUCCESS$. */
    int failures;
    /** Set once files are being installed; the log then goes to $INSTALL_LOG_DESTINATION$. */
    boolean installing;
    List<String> installedFiles = new ArrayList<>();

    private Installer(Host host, Ui ui, boolean uninstall, File uninstaller) {
        this.host = host;
        this.ui = ui;
        this.uninstall = uninstall;
        this.uninstaller = uninstaller;
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /** Runs the installer (or the uninstaller) with the command line's arguments. */
    public static int run(String... args) {
        String mode = GraphicsEnvironment.isHeadless() ? "console" : "gui";
        File response = null;
        File uninstaller = null;
        boolean uninstall = false;
        boolean debug = false;
        for (int i = 0; i < args.length; i++) {
            if ("-i".equals(args[i]) && i + 1 < args.length) {
                mode = args[++i].toLowerCase();
            } else if ("-f".equals(args[i]) && i + 1 < args.length) {
                response = new File(args[++i]);
            } else if ("-uninstall".equals(args[i])) {
                uninstall = true;
                uninstaller = new File(i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : ".");
            } else if ("-debug".equals(args[i])) {
                debug = true;
            } else {
                System.err.println("usage: installstub.Installer [-i gui|console|silent] [-f response-file] [-debug]"
                        + " [-uninstall [uninstaller folder]]");
                return 2;
            }
        }
        boolean silent = "silent".equals(mode);
        Host host = new Host();
        if (debug) {
            host.log.echo = System.err;
        }
        File temp = null;
        try {
            if (uninstall) {
                uninstaller = uninstallerFile(uninstaller);
                for (Map.Entry<Object, Object> e : host.readSaved(uninstaller).entrySet()) {
                    String key = e.getKey().toString();
                    if (!key.startsWith("lax.") && !key.startsWith(Project.FILES)) {
                        host.setVariable(key, e.getValue());
                    }
                }
            }
            temp = Files.createTempDirectory("installer").toFile();
            host.setVariable("INSTALLER_UI", silent ? "SILENT" : mode.toUpperCase());
            host.setVariable("INSTALLER_LAUNCH_DIR", System.getProperty("user.dir"));
            host.setVariable("INSTALLER_TEMP_DIR", temp.getPath());
            if (response != null) {
                host.readResponseFile(response);
            }
        } catch (IOException e) {
            System.err.println("installer: " + e.getMessage());
            return 2;
        }
        Ui ui = silent ? Ui.silent(host) : "console".equals(mode) ? new Console(host) : new Window(host);
        Installer installer = new Installer(host, ui, uninstall, uninstaller);
        if (uninstall) {
            installer.readInstalledFiles();
        }
        List<Step> steps = uninstall ? Project.uninstall(installer) : Project.install(installer);
        int code = installer.run(steps);
        installer.writeLog(silent && code == 0);
        ui.close();
        deleteTree(temp);
        return code;
    }

    /** The uninstaller's file: given, or the one .lax file in the given folder. */
    private static File uninstallerFile(File given) throws IOException {
        if (given.isFile()) {
            return given;
        }
        File[] lax = given.listFiles((dir, name) -> name.endsWith(".lax"));
        if (lax == null || lax.length != 1) {
            throw new IOException("no uninstaller (.lax file) in " + given.getAbsolutePath());
        }
        return lax[0];
    }

    Host host() {
        return host;
    }

    File uninstaller() {
        return uninstaller;
    }

    private void readInstalledFiles() {
        try {
            String files = host.readSaved(uninstaller).getProperty(Project.FILES, "");
            for (String f : files.split(File.pathSeparator)) {
                if (!f.isEmpty()) {
                    installedFiles.add(f);
                }
            }
        } catch (IOException e) {
            host.log.add("ERROR", "uninstaller", e.toString());
        }
    }

    private int run(List<Step> steps) {
        Deque<Integer> shown = new ArrayDeque<>();
        int i = 0;
        try {
            while (i < steps.size()) {
                Step step = steps.get(i);
                if (!step.when.test(host)) {
                    i++;
                    continue;
                }
                if (step.kind != Step.Kind.PANEL) {
                    runStep(step);
                    i++;
                    continue;
                }
                CustomCodePanel panel = (CustomCodePanel) instance(step);
                Ui.Nav nav = panel == null ? Ui.Nav.SKIP : ui.show(panel, !shown.isEmpty(), lastPanel(steps, i));
                if (nav == Ui.Nav.EXIT) {
                    host.log.add("INFO", "installer", "The user exited.");
                    return 1;
                } else if (nav == Ui.Nav.PREVIOUS) {
                    if (!shown.isEmpty()) {
                        i = shown.pop();
                    }
                } else {
                    if (nav == Ui.Nav.NEXT) {
                        shown.push(i);
                    }
                    i++;
                }
            }
            return 0;
        } catch (InstallAbort a) {
            host.log.add("INFO", "installer", "Ended by abortInstallation, exit code " + a.exitCode + ".");
            return a.exitCode;
        }
    }

    private static boolean lastPanel(List<Step> steps, int index) {
        for (int i = index + 1; i < steps.size(); i++) {
            if (steps.get(i).kind == Step.Kind.PANEL) {
                return false;
            }
        }
        return true;
    }

    private Object instance(Step step) {
        try {
            return step.instance();
        } catch (ReflectiveOperationException | LinkageError e) {
            host.log.add("ERROR", step.name, "cannot load the custom code: " + e);
            failures++;
            return null;
        }
    }

    private void runStep(Step step) throws InstallAbort {
        try {
            if (step.kind == Step.Kind.TASK) {
                step.task.run(host);
                return;
            }
            CustomCodeAction action = (CustomCodeAction) instance(step);
            if (action == null) {
                return;
            }
            host.log.add("INFO", step.name, step.kind == Step.Kind.INSTALL ? "install" : "uninstall");
            if (step.kind == Step.Kind.INSTALL) {
                action.install(host);
            } else {
                action.uninstall(host);
            }
        } catch (Throwable t) {
            if (t instanceof InstallAbort) {
                throw (InstallAbort) t;
            }
            host.log.add("ERROR", step.name, Ui.stackTrace(t));
            failures++;
        }
    }

    /** The install log goes to $INSTALL_LOG_DESTINATION$ once files were installed, else to the launch folder. */
    private void writeLog(boolean quiet) {
        File dir = new File(host.substitute("$INSTALL_LOG_DESTINATION$"));
        if (uninstall ? !dir.isDirectory() : !installing) {
            dir = new File(host.substitute("$INSTALLER_LAUNCH_DIR$"));
        }
        File file = new File(dir, uninstall ? "uninstall.log" : host.substitute("$INSTALL_LOG_NAME$"));
        try {
            host.log.write(file);
            if (!quiet) {
                System.out.println("Log: " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            System.err.println("installer: cannot write the log " + file + ": " + e.getMessage());
        }
    }

    static void deleteTree(File root) {
        if (root == null || !root.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // left for the system's temporary folder cleanup
        }
    }
}
