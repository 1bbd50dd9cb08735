/*
 * Stand-in for the Domino server's Java API: the local (in-process) implementation of
 * lotus.domino.Document, working against the plain-text data directory.
 */
package lotus.domino.local;

public abstract class Document implements lotus.domino.Document {
}
