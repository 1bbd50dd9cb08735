/*
 * Stand-in for the Domino server's Java API: the error numbers (NotesException.id) the stand-in
 * throws, with the meaning the product's callers give them.
 */
package lotus.domino.local;

final class Errors {

    /** A document that is not in the database (unknown universal id or note id, or deleted). */
    static final int NOT_FOUND = 4091;
    /** An object (an item) that was removed from its document. */
    static final int REMOVED = 4376;
    /** A folder operation that cannot be done. */
    static final int FOLDER = 4005;
    /** A server other than this one: it does not respond (the stand-in serves only its own databases). */
    static final int SERVER_NOT_RESPONDING = 2055;
    /** A database that cannot be opened (missing file, no access). */
    static final int DATABASE_OPEN = 4060;
    /** A value of a type an item cannot hold. */
    static final int BAD_VALUE = 4000;
    /** A date/time text that cannot be read. */
    static final int INVALID_DATE = 4045;
    /** A data file that cannot be read or written. */
    static final int IO = 4001;
    /** A calendar entry or notice that does not exist. */
    static final int CALENDAR_NOT_FOUND = 4812;
    /** A calendar action that the entry's state does not allow. */
    static final int CALENDAR_ACTION = 4814;
    /** A formula the stand-in does not evaluate. */
    static final int FORMULA = 4002;

    private Errors() {
    }
}
