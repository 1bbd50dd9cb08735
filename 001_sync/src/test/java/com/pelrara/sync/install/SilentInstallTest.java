/*
 * Drives the installer runner in process against temporary program, data and registry directories,
 * then reads back notes.ini and registry property files to see what each install, upgrade or
 * uninstall changed. Each test writes a response file of key=value lines that the runner takes
 * with -f. The read helper loads notes.ini and the registry as java.util.Properties. The console
 * test swaps System.in and System.out for an input that answers panels with Enter and a buffer it
 * inspects, and restores both in a finally block.
 */
package com.pelrara.sync.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import installstub.Installer;

/**
 * Runs a silent install into a Domino program and data directory of its own and the uninstall
 * from it, through the installer runner, as an administrator runs them, and checks what the
 * install actions wrote and the uninstall removed; and a console install on missing directories.
 */
class SilentInstallTest
{
    /**
     * Loading notes.ini as Properties works because its lines are key=value. The [Notes] header
     * line is read as a key with an empty value, which no assertion looks at.
     */
    private static Properties read(Path file) throws IOException
    {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file))
        {
            p.load(in);
        }
        return p;
    }

    /** The partition table is static; the installer runs each install in a new process. */
    @BeforeEach
    void newInstallerProcess()
    {
        // Several installs run in this one JVM, so without this, partitions registered by an
        // earlier test would remain in the static table during the next one.
        PartitionManager.removeAll();
    }

    @Test
    void silentInstallSetsUpTheServerAndUninstallRemovesIt(@TempDir Path dir) throws Exception
    {
        Path program = Files.createDirectories(dir.resolve("domino"));
        Path data = Files.createDirectories(dir.resolve("notesdata"));
        // Each install test creates the same empty server and http files in the program directory
        // and an empty httpd.cnf in each data directory.
        Files.createFile(program.resolve("server"));
        Files.createFile(program.resolve("http"));
        Files.createFile(data.resolve("httpd.cnf"));
        // ServerTasks starts as Replica,Router,HTTP. After the install, HTTP is expected to be
        // replaced by TRAVELER; after the uninstall, that task is dropped, leaving Replica,Router.
        Path notesIni = Files.write(data.resolve("notes.ini"), Arrays.asList("[Notes]", "ServerTasks=Replica,Router,HTTP"));
        // INSTALLED_DOMINO_VERSION gives the version outright. The upgrade test leaves it out, so
        // there the runner has to find the version itself.
        Path response = Files.write(dir.resolve("install.properties"), Arrays.asList(
                "ACCEPT_LICENSE=true", "BYPASS_ROOT_CHECK=true", "INSTALLED_DOMINO_VERSION=14.0.0",
                "LINUX_USER_NAME=root", "LINUX_GROUP_NAME=root",
                "DOMINO_PROGRAM_DIRECTORY=" + program, "DOMINO_DATA_DIRECTORY_1=" + data,
                "REGISTRY_LOCATION=" + dir, "INSTALLER_LAUNCH_DIR=" + dir));

        // Exit code 0 means the silent install finished. The fatal-error test expects -1 instead.
        assertEquals(0, Installer.run("-i", "silent", "-f", response.toString()));
        Properties ini = read(notesIni);
        assertEquals("Replica,Router,TRAVELER", ini.getProperty("ServerTasks"));
        assertEquals("true", ini.getProperty("NTS_NEW_INSTALL"));
        assertEquals("ON_PREMISE", ini.getProperty("NTS_INSTALLATION_TYPE"));
        assertTrue(Files.isRegularFile(data.resolve("traveler/util/travelerUtil")));
        // The numbered registry file is created in REGISTRY_LOCATION and must hold the data
        // directory among its values.
        assertTrue(read(dir.resolve(".com.pelrara.traveler.registry1")).containsValue(data.toString()));

        // The uninstall reuses the same response file, adding -uninstall with the _uninstall
        // folder under the program directory.
        assertEquals(0, Installer.run("-i", "silent", "-f", response.toString(), "-uninstall",
                program.resolve("_uninstall").toString()));
        ini = read(notesIni);
        assertEquals("Replica,Router", ini.getProperty("ServerTasks"));
        // Every NTS_ key the install added must be gone, not only the two checked above.
        assertFalse(ini.stringPropertyNames().stream().anyMatch(k -> k.startsWith("NTS_")));
        assertFalse(Files.exists(data.resolve("traveler")));
        assertFalse(Files.exists(dir.resolve(".com.pelrara.traveler.registry1")));
    }

    /**
     * An older install on a partitioned server is upgraded: the runner reads the Domino version with
     * DominoVersion -d (no version in the response file), the migration removes an old library and
     * the install sets up both data directories.
     */
    @Test
    void silentUpgradeOfAPartitionedServerReadsTheDominoVersionMigratesAndSetsUpBothDataDirectories(@TempDir Path dir) throws Exception
    {
        Path program = Files.createDirectories(dir.resolve("domino"));
        Files.createFile(program.resolve("server"));
        Files.createFile(program.resolve("http"));
        Path[] data = { Files.createDirectories(dir.resolve("data1")), Files.createDirectories(dir.resolve("data2")) };
        for (Path d : data)
        {
            Files.createFile(d.resolve("httpd.cnf"));
            // Both notes.ini files carry Release 14.0.0, the same number the log is later expected
            // to report as detected.
            Files.write(d.resolve("notes.ini"), Arrays.asList("[Notes]", "ServerName=CN=server1/O=example", "ServerTasks=Replica,HTTP",
                    "FaultRecovery_Build=Release 14.0.0"));
        }
        // An old library jar under the program directory's Traveler/lib folder; the migration is
        // expected to delete it.
        Path oldLibrary = Files.createFile(Files.createDirectories(program.resolve("Traveler/lib")).resolve("jsoup-1.7.3.jar"));
        // The registry describes an existing 11.0.1 install with partitions 1 and 2, each pointing
        // at one of the data directories, and the log is then expected to report an upgrade.
        Path registry = Files.write(dir.resolve(".com.pelrara.traveler.registry1"), Arrays.asList(
                "Lotus.IBMLotusNotesTraveler.Server.Version=11.0.1", "Lotus.IBMLotusNotesTraveler.Server.Build=201912120000",
                "Lotus.IBMLotusNotesTraveler.ProgramPath=" + program, "Lotus.IBMLotusNotesTraveler.Partitions=1,2",
                "Lotus.IBMLotusNotesTraveler.1.DataPath=" + data[0], "Lotus.IBMLotusNotesTraveler.1.NotesINIDir=" + data[0],
                "Lotus.IBMLotusNotesTraveler.1.Server=1", "Lotus.IBMLotusNotesTraveler.2.DataPath=" + data[1],
                "Lotus.IBMLotusNotesTraveler.2.NotesINIDir=" + data[1], "Lotus.IBMLotusNotesTraveler.2.Server=1"));
        Path response = Files.write(dir.resolve("install.properties"), Arrays.asList(
                "ACCEPT_LICENSE=true", "BYPASS_ROOT_CHECK=true", "LINUX_USER_NAME=root", "LINUX_GROUP_NAME=root",
                "DOMINO_PROGRAM_DIRECTORY=" + program, "DOMINO_DATA_DIRECTORY_1=" + data[0], "DOMINO_DATA_DIRECTORY_2=" + data[1],
                "REGISTRY_LOCATION=" + dir, "INSTALLER_LAUNCH_DIR=" + dir));

        assertEquals(0, Installer.run("-i", "silent", "-f", response.toString()));
        // The install log is written under the program directory. Its text is passed as the
        // assertion message, so a failure shows what the runner did.
        String log = new String(Files.readAllBytes(program.resolve("Traveler/install.log")));
        assertTrue(log.contains("Domino version detected: 14.0.0"), log);
        assertTrue(log.contains("SERVER_INSTALL_TYPE: upgrade"), log);
        assertFalse(Files.exists(oldLibrary));
        // Only the old major version is checked: whatever the new version string is, it must no
        // longer start with 11.
        assertFalse(read(registry).getProperty("Lotus.IBMLotusNotesTraveler.Server.Version").startsWith("11."));
        for (Path d : data)
        {
            Properties ini = read(d.resolve("notes.ini"));
            // HTTP is replaced in each partition's ServerTasks, leaving Replica,TRAVELER.
            assertEquals("Replica,TRAVELER", ini.getProperty("ServerTasks"), d.toString());
            assertEquals("ON_PREMISE", ini.getProperty("NTS_INSTALLATION_TYPE"), d.toString());
        }
    }

    /** The partitions of a new partitioned install take their numbers from notes.ini's PartitionNumber. */
    @Test
    void silentPartitionedInstallNumbersThePartitionsAsTheirNotesIniDoes(@TempDir Path dir) throws Exception
    {
        Path program = Files.createDirectories(dir.resolve("domino"));
        Files.createFile(program.resolve("server"));
        Files.createFile(program.resolve("http"));
        Path[] data = { Files.createDirectories(dir.resolve("data3")), Files.createDirectories(dir.resolve("data5")) };
        for (Path d : data)
        {
            Files.createFile(d.resolve("httpd.cnf"));
            // substring(4) cuts the leading "data" from the folder name, so data3 and data5 get
            // PartitionNumber 3 and 5.
            Files.write(d.resolve("notes.ini"), Arrays.asList("[Notes]", "ServerTasks=Replica,HTTP",
                    "PartitionNumber=" + d.getFileName().toString().substring(4)));
        }
        Path response = Files.write(dir.resolve("install.properties"), Arrays.asList(
                "ACCEPT_LICENSE=true", "BYPASS_ROOT_CHECK=true", "INSTALLED_DOMINO_VERSION=14.0.0",
                "LINUX_USER_NAME=root", "LINUX_GROUP_NAME=root", "DOMINO_PROGRAM_DIRECTORY=" + program,
                "DOMINO_DATA_DIRECTORY_1=" + data[0], "DOMINO_DATA_DIRECTORY_2=" + data[1],
                "REGISTRY_LOCATION=" + dir, "INSTALLER_LAUNCH_DIR=" + dir));

        assertEquals(0, Installer.run("-i", "silent", "-f", response.toString()));
        Properties registry = read(dir.resolve(".com.pelrara.traveler.registry1"));
        // The partitions are expected to be numbered 3,5 from notes.ini, not 1,2 from the order of
        // the DOMINO_DATA_DIRECTORY_n keys.
        assertEquals("3,5", registry.getProperty("Lotus.IBMLotusNotesTraveler.Partitions"), registry.toString());
        assertEquals(data[0].toString(), registry.getProperty("Lotus.IBMLotusNotesTraveler.3.DataPath"));
        assertEquals(data[1].toString(), registry.getProperty("Lotus.IBMLotusNotesTraveler.5.DataPath"));
    }

    /** An upgrade whose registry is the older unnumbered file keeps that file, updated. */
    @Test
    void silentUpgradeKeepsAnUnnumberedRegistryFile(@TempDir Path dir) throws Exception
    {
        Path program = Files.createDirectories(dir.resolve("domino"));
        Path data = Files.createDirectories(dir.resolve("notesdata"));
        Files.createFile(program.resolve("server"));
        Files.createFile(program.resolve("http"));
        Files.createFile(data.resolve("httpd.cnf"));
        Files.write(data.resolve("notes.ini"), Arrays.asList("[Notes]", "ServerTasks=Replica,HTTP"));
        // This registry file name has no trailing 1. The check below reads this same path, so the
        // upgrade must update the file in place rather than write a numbered one.
        Path registry = Files.write(dir.resolve(".com.pelrara.traveler.registry"), Arrays.asList(
                "Lotus.IBMLotusNotesTraveler.Server.Version=11.0.1", "Lotus.IBMLotusNotesTraveler.ProgramPath=" + program,
                "Lotus.IBMLotusNotesTraveler.Partitions=1", "Lotus.IBMLotusNotesTraveler.1.DataPath=" + data,
                "Lotus.IBMLotusNotesTraveler.1.NotesINIDir=" + data, "Lotus.IBMLotusNotesTraveler.1.Server=1"));
        Path response = Files.write(dir.resolve("install.properties"), Arrays.asList(
                "ACCEPT_LICENSE=true", "BYPASS_ROOT_CHECK=true", "INSTALLED_DOMINO_VERSION=14.0.0",
                "LINUX_USER_NAME=root", "LINUX_GROUP_NAME=root", "DOMINO_PROGRAM_DIRECTORY=" + program,
                "DOMINO_DATA_DIRECTORY_1=" + data, "REGISTRY_LOCATION=" + dir, "INSTALLER_LAUNCH_DIR=" + dir));

        assertEquals(0, Installer.run("-i", "silent", "-f", response.toString()));
        assertFalse(read(registry).getProperty("Lotus.IBMLotusNotesTraveler.Server.Version").startsWith("11."));
    }

    /**
     * A silent install that stops on a fatal error reports it in the exit code: the owner of notes.ini
     * (uid 4242) has no account in /etc/passwd and the response file names no user.
     */
    @Test
    void silentInstallStoppedOnAFatalErrorExitsWithAFailureCode(@TempDir Path dir) throws Exception
    {
        Path program = Files.createDirectories(dir.resolve("domino"));
        Path data = Files.createDirectories(dir.resolve("notesdata"));
        Files.createFile(program.resolve("server"));
        Files.createFile(program.resolve("http"));
        Files.createFile(data.resolve("httpd.cnf"));
        Path notesIni = Files.write(data.resolve("notes.ini"), Arrays.asList("[Notes]", "ServerTasks=Replica,Router,HTTP"));
        // Setting the owner uses the unix attribute view. Unlike the other response files, the one
        // below has no LINUX_USER_NAME or LINUX_GROUP_NAME.
        Files.setAttribute(notesIni, "unix:uid", 4242);
        Path response = Files.write(dir.resolve("install.properties"), Arrays.asList(
                "ACCEPT_LICENSE=true", "BYPASS_ROOT_CHECK=true", "INSTALLED_DOMINO_VERSION=14.0.0",
                "DOMINO_PROGRAM_DIRECTORY=" + program, "DOMINO_DATA_DIRECTORY_1=" + data,
                "REGISTRY_LOCATION=" + dir, "INSTALLER_LAUNCH_DIR=" + dir));

        // The expected exit code is -1, and nothing may have been installed into the data
        // directory.
        assertEquals(-1, Installer.run("-i", "silent", "-f", response.toString()));
        assertFalse(Files.exists(data.resolve("traveler")));
    }

    /**
     * A console install where the user presses Enter on the default Domino directories, which are
     * missing, stays on the directory panel: its check opens a message window, which the console
     * cannot show. (It went on with an empty program directory and logged to /Traveler.)
     */
    @Test
    void consoleInstallOnMissingDirectoriesStaysOnTheDirectoryPanel(@TempDir Path dir) throws Exception
    {
        // Only default directories are given, and they are never created. There are no program or
        // data directory keys, so the console panels offer these missing defaults.
        Path response = Files.write(dir.resolve("install.properties"), Arrays.asList(
                "DEFAULT_DOMINO_DIRECTORY=" + dir.resolve("domino"), "DEFAULT_DOMINO_DATA_DIRECTORY=" + dir.resolve("notesdata"),
                "REGISTRY_LOCATION=" + dir, "INSTALLER_LAUNCH_DIR=" + dir));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Enter on each panel (at most 5) until the directory panel is shown again or the next one
        // is shown, then the end of the input (the user's exit), before any file is installed.
        InputStream enter = new InputStream()
        {
            // Counts the Enter presses handed out. The count is capped at 5 so that a panel that
            // keeps coming back can't loop forever.
            private int lines;

            @Override
            public int read()
            {
                // out is the buffer that System.out is redirected to below, so each answer depends
                // on what the installer has printed so far.
                String shown = out.toString();
                // With a limit of -1, split keeps trailing empty pieces, so more than two pieces
                // means the program directory prompt was printed at least twice, that is, the
                // directory panel was shown again. The notes.ini prompt means the next panel came
                // up.
                boolean answered = shown.split("Domino program directory:", -1).length > 2 || shown.contains("notes.ini directory:");
                // Returning -1 ends the input, which stands for the user exiting.
                return answered || ++lines > 5 ? -1 : '\n';
            }

            @Override
            public int read(byte[] b, int off, int len)
            {
                // Hands out one byte per call, so every read checks the output again before
                // answering, even when the caller asks for a block.
                int c = read();
                if (c < 0)
                {
                    return -1;
                }
                b[off] = (byte) c;
                return 1;
            }
        };
        // The real streams are saved so the finally block can put them back even if the run
        // throws.
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        int code;
        System.setIn(enter);
        // Autoflush makes printed prompts reach the buffer promptly, where the input stream looks
        // for them.
        System.setOut(new PrintStream(out, true));
        try
        {
            code = Installer.run("-i", "console", "-f", response.toString());
        }
        finally
        {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        String shown = out.toString();
        // The expected exit code is 1, neither the 0 of a finished install nor the -1 of a fatal
        // error.
        assertEquals(1, code, shown);
        assertTrue(shown.contains("The panel's check opened a message window"), shown);
        // The next panel's prompt must never appear, which shows the run stayed on the directory
        // panel.
        assertFalse(shown.contains("notes.ini directory:"), shown);
        // The log must be in dir, the INSTALLER_LAUNCH_DIR and REGISTRY_LOCATION of the response
        // file.
        assertTrue(Files.isRegularFile(dir.resolve("install.log")), shown);
    }
}
