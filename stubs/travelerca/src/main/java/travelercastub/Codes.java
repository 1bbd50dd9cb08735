/*
 * Stand-in for the native library travelerca (libtravelerca.so): the status codes its functions
 * return (the Domino status numbers the product's callers test for) and their texts
 * (jniGetAPIErrorString).
 */
package travelercastub;

import dominostub.server.ConsoleLink;

final class Codes {

    static final int NOERROR = 0;
    /** A file (database, program, notes.ini) does not exist. */
    static final int ERR_NOEXIST = 259;
    /** The operation was cancelled (the session's threads were cancelled, or the server quits). */
    static final int ERR_CANCEL = 413;
    /** A note item is not there. */
    static final int ERR_ITEM_NOT_FOUND = 546;
    /** The user may not open the database. */
    static final int ERR_NOACCESS = 582;
    /** The database is over its size quota. */
    static final int ERR_QUOTA_EXCEEDED = 766;
    /** A parameter the function cannot work with. */
    static final int ERR_INVALID_PARAM = 1805;
    /** A server other than this one (the stand-in serves only its own databases). */
    static final int ERR_SERVER_NOT_RESPONDING = 2055;
    /** The database is marked out of service. */
    static final int ERR_OUT_OF_SERVICE = 2543;
    /** A document that is not in the database. */
    static final int ERR_NOTE_NOT_FOUND = 4091;
    /** A folder that is not in the database. */
    static final int ERR_FOLDER_NOT_FOUND = 4005;
    /** The server is not trusted by the mail server. */
    static final int ERR_NOT_TRUSTED = 6123;
    /** The ID file password is wrong. */
    static final int ERR_BAD_PASSWORD = 6408;
    /** The user has no ID file in the mail file or the vault. */
    static final int ERR_NO_ID_FILE = 6402;
    /** A program that ran out of its time. */
    static final int ERR_TIMEOUT = 1119;

    private Codes() {
    }

    static String text(int status) {
        switch (status & ~0xc000) {
        case NOERROR:
            return "No error";
        case ERR_NOEXIST:
            return "File does not exist";
        case ERR_CANCEL:
            return "Operation stopped at your request";
        case ERR_ITEM_NOT_FOUND:
            return "Note item not found";
        case ERR_NOACCESS:
            return "You are not authorized to access that database";
        case ERR_QUOTA_EXCEEDED:
            return "Unable to write to database because database would exceed its disk quota";
        case ERR_INVALID_PARAM:
            return "Invalid parameter";
        case ERR_SERVER_NOT_RESPONDING:
            return "Server not responding";
        case ERR_OUT_OF_SERVICE:
            return "Database is out of service";
        case ERR_NOTE_NOT_FOUND:
            return "Invalid universal id or the document has been deleted";
        case ERR_FOLDER_NOT_FOUND:
            return "Folder not found";
        case ERR_NOT_TRUSTED:
            return "The server is not trusted by the mail server";
        case ERR_BAD_PASSWORD:
            return "Wrong password";
        case ERR_NO_ID_FILE:
            return "No ID file was found for the user";
        case ERR_TIMEOUT:
            return "The program did not finish in time";
        default:
            return ConsoleLink.statusText(status);
        }
    }
}
