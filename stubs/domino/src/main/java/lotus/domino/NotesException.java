/*
 * Stand-in for the Domino server's Java API: the exception every Domino call throws, with the
 * public error number (id) and message (text) the callers read.
 */
package lotus.domino;

public class NotesException extends Exception {

    private static final long serialVersionUID = 1L;

    public int id;

    public String text;

    public NotesException() {
        super();
    }

    public NotesException(int id, String text) {
        super(text);
        this.id = id;
        this.text = text;
    }

    public NotesException(int id, String text, Throwable cause) {
        super(text, cause);
        this.id = id;
        this.text = text;
    }
}
