/*
 * Stand-in for the Domino server's Java API: the databases of a server's data directory.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface DbDirectory extends Base {
    Database openDatabaseByReplicaID(String replicaId) throws NotesException;
    Database createDatabase(String dbfile) throws NotesException;
}
