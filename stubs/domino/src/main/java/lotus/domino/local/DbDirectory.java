/*
 * Stand-in for the Domino server's Java API: lotus.domino.DbDirectory, the databases (.nsf files)
 * of this server's data directory.
 */
package lotus.domino.local;

import dominostub.data.DataDirectory;
import dominostub.data.Nsf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lotus.domino.NotesException;

class DbDirectory implements lotus.domino.DbDirectory {

    private final Session session;
    private final String server;

    DbDirectory(Session session, String server) {
        this.session = session;
        this.server = server;
    }

    private void checkServer() throws NotesException {
        if (!Session.isLocal(server)) {
            throw new NotesException(Errors.SERVER_NOT_RESPONDING, "Server " + server + " is not responding");
        }
    }

    @Override
    public lotus.domino.Database openDatabaseByReplicaID(String replicaId) throws NotesException {
        checkServer();
        List<File> files;
        try (Stream<java.nio.file.Path> s = Files.walk(DataDirectory.root().toPath())) {
            files = s.filter(p -> p.toString().toLowerCase().endsWith(".nsf") && Files.isRegularFile(p)).map(java.nio.file.Path::toFile)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw Database.io(e);
        }
        for (File f : files) {
            if (Nsf.of(f).replicaId().equalsIgnoreCase(replicaId.trim())) {
                Database d = new Database(session, server, DataDirectory.relative(f));
                d.open();
                return d;
            }
        }
        return null;
    }

    @Override
    public lotus.domino.Database createDatabase(String dbfile) throws NotesException {
        checkServer();
        Nsf nsf = Nsf.of(dbfile);
        if (nsf.exists()) {
            throw new NotesException(Errors.DATABASE_OPEN, "Database " + dbfile + " already exists");
        }
        try {
            nsf.create("");
        } catch (IOException e) {
            throw Database.io(e);
        }
        Database d = new Database(session, server, dbfile);
        d.open();
        // a new database's access list: its creator is manager, -Default- is designer
        lotus.domino.ACL acl = d.getACL();
        acl.createACLEntry(session.user(), lotus.domino.ACL.LEVEL_MANAGER);
        acl.createACLEntry("-Default-", lotus.domino.ACL.LEVEL_DESIGNER);
        acl.save();
        return d;
    }

    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }
}
