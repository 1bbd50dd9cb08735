/*
 * Stand-in for the Domino server's Java API: the local (in-process) implementation of
 * lotus.domino.Database, working against the plain-text data directory.
 */
package lotus.domino.local;

public abstract class Database implements lotus.domino.Database {
}
