/*
 * Stand-in for lotus.notes.addins.DominoServer, a Domino server as seen from a task: the members
 * the product calls. Console commands go to this server's console (dominostub.server.Console);
 * domain, names lists and access come from the directory (names.nsf, dominostub.server.DirectoryLookup);
 * a design refresh works on the data store's databases (dominostub.data.Nsf).
 */
package lotus.notes.addins;

import dominostub.data.DataDirectory;
import dominostub.data.NotesIni;
import dominostub.data.Nsf;
import dominostub.data.ViewRule;
import dominostub.server.ConsoleLink;
import dominostub.server.DirectoryLookup;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import lotus.domino.NotesException;

public class DominoServer {
    /** NotesException id: the server's console cannot be reached. */
    private static final int ERR_SERVER_NOT_RESPONDING = 4701;

    /** The server's name; null for this server. */
    private final String serverName;

    /** This server. */
    public DominoServer() {
        this(null);
    }

    /** The named server (null: this server). */
    public DominoServer(String serverName) {
        this.serverName = serverName;
    }

    /** The server's name in canonical form (CN=.../O=...). */
    public String getCanonicalName() throws NotesException {
        DirectoryLookup directory = new DirectoryLookup();
        return directory.canonical(directory.isLocalServer(serverName) ? NotesIni.get("ServerName") : serverName);
    }

    /** Runs a command at this server's console, as if typed there. */
    public void sendConsoleCommand(String command) throws NotesException {
        if ((null != serverName) && !serverName.isEmpty() && !new DirectoryLookup().isLocalServer(serverName)) {
            throw new NotesException(ERR_SERVER_NOT_RESPONDING, "Server " + serverName + " is not responding");
        }
        try {
            ConsoleLink.get().command(command.trim());
        } catch (IOException e) {
            throw new NotesException(ERR_SERVER_NOT_RESPONDING, e.getMessage(), e);
        }
    }

    /** The server's Domino domain: notes.ini Domain for this server, its Server document's otherwise. */
    public String getDomain() throws NotesException {
        DirectoryLookup directory = new DirectoryLookup();
        if (directory.isLocalServer(serverName)) {
            return NotesIni.get("Domain");
        }
        return directory.findServer(serverName).text("Domain");
    }

    /** The names list of a user or server: the name, its wildcard forms and its groups. */
    public Collection<String> getNamesList(String name) throws NotesException {
        return new DirectoryLookup().namesList(name);
    }

    /**
     * Whether the user has the access to this server: for ServerAccess.REMOTE_ADMIN, the user or
     * one of its groups is an Administrator in the Server document.
     */
    public boolean checkServerAccess(String user, int accessType) throws NotesException {
        if (ServerAccess.REMOTE_ADMIN != accessType) {
            return false;
        }
        DirectoryLookup directory = new DirectoryLookup();
        return directory.listed(directory.findServer(serverName), "Administrator", directory.namesList(user));
    }

    /**
     * Refreshes the design of a database of this server from its template: the views of the
     * template (the .ntf in the data directory whose template name the database inherits from)
     * replace the database's views. A database that inherits from no template keeps its design.
     */
    public void refreshDesignFromServer(String dbPath, String templateServer, boolean inherit) throws NotesException {
        Nsf db = Nsf.of(dbPath);
        if (!db.exists()) {
            throw new NotesException(DirectoryLookup.ERR_NOT_FOUND, "Database " + dbPath + " does not exist");
        }
        String templateName = db.template();
        if (templateName.isEmpty()) {
            return;
        }
        Nsf template = findTemplate(DataDirectory.root(), templateName);
        if (null == template) {
            throw new NotesException(DirectoryLookup.ERR_NOT_FOUND, "Template " + templateName + " of " + dbPath + " not found");
        }
        List<ViewRule> views = template.views();
        try {
            db.change(d -> {
                d.viewRules().clear();
                d.viewRules().addAll(views);
            });
        } catch (IOException e) {
            throw new NotesException(DirectoryLookup.ERR_NOT_FOUND, "Database " + dbPath + " cannot be written: " + e, e);
        }
    }

    /** The template (.ntf) under the directory whose template name is the one given. */
    private static Nsf findTemplate(File dir, String templateName) {
        File[] files = dir.listFiles();
        if (null == files) {
            return null;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                Nsf found = findTemplate(f, templateName);
                if (null != found) {
                    return found;
                }
            } else if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(".ntf") && templateName.equalsIgnoreCase(Nsf.of(f).templateName())) {
                return Nsf.of(f);
            }
        }
        return null;
    }
}
