/*
 * Part of the stand-in for the installer host (see Installer): the installer project, that is the
 * order in which the installer runs the product's custom panels and actions, and the installer's
 * own steps between them (running commands whose output the custom code reads as
 * $EXECUTE_STDOUT_x$, finding the Domino data directory and running processes, installing the
 * files, writing the uninstaller).
 *
 * Install: find the Domino directories and what is installed, the panels that check the system
 * and choose the directories, read the Domino version, the user and the options, the summary;
 * then install the files and run the install actions. Uninstall runs the actions' uninstall in
 * the reverse order of the install actions.
 */
package installstub;

import static installstub.Installer.Step.Kind.INSTALL;
import static installstub.Installer.Step.Kind.PANEL;
import static installstub.Installer.Step.Kind.TASK;
import static installstub.Installer.Step.Kind.UNINSTALL;

import installstub.Installer.Step;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Project {

    private static final String CODE = "com.pelrara.sync.install.";
    /** Key of the installed files' list in the uninstaller's file. */
    static final String FILES = "installstub.files";

    private static final Predicate<Host> ALWAYS = h -> true;
    private static final Predicate<Host> UNIX = h -> !Host.WINDOWS;
    private static final Predicate<Host> WINDOWS = h -> Host.WINDOWS;
    private static final Predicate<Host> SOURCE = h -> h.isSet("SOURCE");
    private static final Predicate<Host> IN_USE = h -> h.isSet("DOMINO_APP_INUSE") || h.isSet("DOMINO_SRVC_INUSE");

    private final List<Step> steps = new ArrayList<>();

    private Project() {
    }

    private Project panel(String name, Predicate<Host> when) {
        steps.add(new Step(PANEL, CODE + name, when, null));
        return this;
    }

    private Project action(String name, Predicate<Host> when) {
        steps.add(new Step(INSTALL, CODE + name, when, null));
        return this;
    }

    private Project uninstall(String name, Predicate<Host> when) {
        steps.add(new Step(UNINSTALL, CODE + name, when, null));
        return this;
    }

    private Project task(String name, Predicate<Host> when, Step.Task task) {
        steps.add(new Step(TASK, name, when, task));
        return this;
    }

    private Project execute(String suffix, Predicate<Host> when, String... command) {
        return task("execute " + String.join(" ", command), when, h -> execute(h, suffix, command));
    }

    static List<Step> install(Installer installer) {
        boolean silent = "SILENT".equals(installer.host().substitute("$INSTALLER_UI$"));
        Predicate<Host> version = silent ? h -> !h.isSet("DOMINO_VERSION") : ALWAYS;
        Project p = new Project();
        if (silent) {
            p.action("SilentInstallCustomRegistryAction", ALWAYS);
        }
        p.action("LinuxSetPartitionAction", UNIX)
                .action("SetPartitionAction", WINDOWS)
                .task("find the Domino data directory", ALWAYS, Project::findDataDirectory)
                .action("ConsumePartitionAction", ALWAYS)
                .action("ValidateNTSAction", ALWAYS)
                .execute("WHOAMI", UNIX, "whoami");
        if (silent) {
            p.action("SilentInstallAction", ALWAYS);
        } else {
            p.panel("CustomWelcomePanel", ALWAYS)
                    .panel("LinuxCheckRootUserPanel", UNIX)
                    .panel("FixpackPrereqPanel", ALWAYS)
                    .panel("CustomNTSBackrevPanel", ALWAYS)
                    .panel("LinuxPartitionedServerPanel", UNIX)
                    .panel("CustomInputDirectoryPanel", ALWAYS)
                    .panel("CustomPartitionedDataDirectoryPanel", ALWAYS)
                    .panel("CustomNotesINIDirPanel", ALWAYS);
        }
        p.action("MakeTravelerAvailableAction", version.and(SOURCE))
                .action("NormalizeWindowsPathAction", version.and(WINDOWS))
                .execute("1", version, "$prop.java.home$$/$bin$/$java", "-cp", "$prop.java.class.path$",
                        "-Ddomino.data=$USER_MAGIC_FOLDER_2$",
                        "-Ddomino.data.dir=$USER_MAGIC_FOLDER_2$", CODE + "DominoVersion", "-d", "$DOMINO_VERSION_DIRECTORY$")
                .action("DominoVersionAction", version);
        if (silent) {
            p.action("SilentInstallDominoVersionAction", ALWAYS);
        } else {
            p.panel("ValidateDominoVersionPanel", ALWAYS).panel("ValidateDominoUP1Panel", ALWAYS);
        }
        p.execute("DOM_ARCH", UNIX, "$USER_MAGIC_FOLDER_1$$/$jvm$/$bin$/$java", "-version")
                .action("DominoArchitectureAction", UNIX)
                .execute("LS", UNIX, "ls", "-l", "$NOTES_INI_DIR$$/$notes.ini")
                .action("LinuxValidateUserAndGroupAction", UNIX);
        if (silent) {
            p.action("SilentInstallSummaryAction", ALWAYS)
                    .task("find running Domino files", ALWAYS, Project::findFilesInUse)
                    .action("SilentInstallInUseAction", IN_USE);
        } else {
            p.panel("LinuxUsernamePanel", UNIX)
                    .panel("CustomOptionPanel", ALWAYS)
                    .panel("CustomExternalUrlChoicePanel", ALWAYS)
                    .panel("CustomExternalUrlPanel", ALWAYS)
                    .panel("CustomSummaryPanel", ALWAYS)
                    .task("find running Domino files", ALWAYS, Project::findFilesInUse)
                    .panel("LinuxDominoRunningPanel", UNIX.and(IN_USE))
                    .panel("CustomFilesInUsePanel", WINDOWS);
        }
        p.task("install the files", ALWAYS, h -> installFiles(installer))
                .action("MigrationAction", ALWAYS)
                .action("PartitionManagerAction", ALWAYS)
                .action("PropertyFileAction", ALWAYS)
                .action("LinuxFilePermissionsAction", UNIX)
                .action("UninstallRegistryAction", WINDOWS)
                .task("finish the installation", ALWAYS, h -> finish(installer));
        if (silent) {
            p.action("SilentInstallFinishAction", ALWAYS);
        } else {
            p.panel("CustomFinishPanel", ALWAYS);
        }
        return p.steps;
    }

    static List<Step> uninstall(Installer installer) {
        boolean silent = "SILENT".equals(installer.host().substitute("$INSTALLER_UI$"));
        Project p = new Project();
        if (silent) {
            p.uninstall("SilentInstallAction", ALWAYS).uninstall("SilentInstallSummaryAction", ALWAYS);
        } else {
            p.panel("UninstallWelcomePanel", ALWAYS)
                    .panel("CustomUninstallDataDirectoriesPanel", ALWAYS)
                    .panel("CustomUninstallSummaryPanel", ALWAYS);
        }
        p.uninstall("UninstallRegistryAction", WINDOWS)
                .uninstall("LinuxFilePermissionsAction", UNIX)
                .uninstall("PropertyFileAction", ALWAYS)
                .uninstall("PartitionManagerAction", ALWAYS)
                .uninstall("MigrationAction", ALWAYS)
                .task("remove the files", ALWAYS, h -> removeFiles(installer));
        if (silent) {
            p.uninstall("SilentInstallFinishAction", ALWAYS);
        } else {
            p.panel("CustomUninstallFinishPanel", ALWAYS);
        }
        return p.steps;
    }

    // ---- the installer's own steps

    /** The default data directory is taken as the Domino partition when it exists. */
    private static void findDataDirectory(Host h) {
        String dataPath = h.substitute("$DEFAULT_DOMINO_DATA_DIRECTORY$");
        h.setVariable("DATA_PATH", dataPath);
        h.setVariable("DATA_PATH_EXISTS", String.valueOf(new File(dataPath).isDirectory()));
    }

    /** $DOMINO_APP_INUSE$: the Domino server program when a process runs it. */
    private static void findFilesInUse(Host h) {
        Path server = Paths.get(h.substitute("$USER_MAGIC_FOLDER_1$"), h.substitute("$DOMINO_APP_NAME$"))
                .toAbsolutePath().normalize();
        boolean running = ProcessHandle.allProcesses().anyMatch(process -> process.info().command()
                .map(c -> Paths.get(c).toAbsolutePath().normalize().equals(server)).orElse(false));
        h.setVariable("DOMINO_APP_INUSE", running ? server.toString() : "");
    }

    /** Runs a command; its output and exit code become $EXECUTE_STDOUT_x$, $EXECUTE_STDERR_x$, $EXECUTE_EXITCODE_x$. */
    private static void execute(Host h, String suffix, String... command) throws IOException, InterruptedException {
        String[] line = new String[command.length];
        for (int i = 0; i < command.length; i++) {
            line[i] = h.substitute(command[i]);
        }
        File dir = new File(h.substitute("$INSTALLER_TEMP_DIR$"));
        File out = File.createTempFile("execute", ".out", dir);
        File err = File.createTempFile("execute", ".err", dir);
        String stdout = "";
        String stderr;
        String exitCode;
        try {
            Process process = new ProcessBuilder(line).redirectOutput(out).redirectError(err).start();
            if (!process.waitFor(300, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
            stdout = new String(Files.readAllBytes(out.toPath()), Charset.defaultCharset());
            stderr = new String(Files.readAllBytes(err.toPath()), Charset.defaultCharset());
            exitCode = String.valueOf(process.exitValue());
        } catch (IOException e) {
            stderr = e.getMessage();
            exitCode = "-1";
        }
        h.setVariable("EXECUTE_STDOUT_" + suffix, stdout);
        h.setVariable("EXECUTE_STDERR_" + suffix, stderr);
        h.setVariable("EXECUTE_EXITCODE_" + suffix, exitCode);
        String shown = String.join(" ", line);
        h.log.add("INFO", "execute " + (shown.length() > 200 ? shown.substring(0, 200) + "..." : shown), "exit code " + exitCode);
    }

    /**
     * Installs the product's files: $SOURCE$/program into the Domino program directory and
     * $SOURCE$/data into the (first) data directory, when $SOURCE$ is given; writes the uninstaller.
     */
    private static void installFiles(Installer installer) throws IOException {
        Host h = installer.host();
        installer.installing = true;
        if (h.isSet("SOURCE")) {
            copyTree(installer, new File(h.substitute("$SOURCE$"), "program"), new File(h.substitute("$USER_MAGIC_FOLDER_1$")));
            copyTree(installer, new File(h.substitute("$SOURCE$"), "data"), new File(h.substitute("$USER_MAGIC_FOLDER_2$")));
        }
        writeUninstaller(installer);
    }

    private static void copyTree(Installer installer, File from, File to) throws IOException {
        if (!from.isDirectory()) {
            return;
        }
        Path root = from.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            Path target = to.toPath().resolve(root.relativize(f).toString());
            Files.createDirectories(target.getParent());
            Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            installer.installedFiles.add(target.toAbsolutePath().toString());
        }
        installer.host().log.add("INFO", "install the files", files.size() + " files from " + from + " to " + to);
    }

    /** The uninstaller: $USER_MAGIC_FOLDER_3$/$UNINSTALLER_NAME$.lax with the installation's variables. */
    private static void writeUninstaller(Installer installer) throws IOException {
        Host h = installer.host();
        Map<String, String> extra = new HashMap<>();
        extra.put("lax.nl.current.vm", Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        extra.put(FILES, String.join(File.pathSeparator, installer.installedFiles));
        h.saveVariables(new File(h.substitute("$USER_MAGIC_FOLDER_3$$/$$UNINSTALLER_NAME$.lax")), extra);
    }

    private static void finish(Installer installer) throws IOException {
        installer.host().setVariable("INSTALL_SUCCESS", installer.failures == 0 ? "SUCCESS" : "NONFATAL_ERROR");
        writeUninstaller(installer);
    }

    /**
     * Removes the installed files and the uninstaller, unless the Server feature stays
     * ($FEATURE_UNINSTALL_LIST$ without Server: other partitions still use it).
     */
    private static void removeFiles(Installer installer) {
        Host h = installer.host();
        if (!h.substitute("$FEATURE_UNINSTALL_LIST$").toLowerCase().contains("server")) {
            h.log.add("INFO", "remove the files", "the Server feature stays installed");
            return;
        }
        Path program = Paths.get(h.substitute("$USER_MAGIC_FOLDER_1$")).toAbsolutePath();
        Path data = Paths.get(h.substitute("$USER_MAGIC_FOLDER_2$")).toAbsolutePath();
        for (String name : installer.installedFiles) {
            Path file = Paths.get(name);
            file.toFile().delete();
            // the folders below the program and data directories that the files leave empty
            for (Path dir = file.getParent(); dir != null && !dir.equals(program) && !dir.equals(data)
                    && (dir.startsWith(program) || dir.startsWith(data)) && dir.toFile().delete(); dir = dir.getParent()) {
                h.log.add("INFO", "remove the files", "removed " + dir);
            }
        }
        File uninstaller = installer.uninstaller();
        uninstaller.delete();
        uninstaller.getAbsoluteFile().getParentFile().delete();
        h.log.add("INFO", "remove the files", installer.installedFiles.size() + " files and the uninstaller");
    }
}
