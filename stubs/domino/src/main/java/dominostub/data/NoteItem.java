/*
 * Stand-in for the Domino server's data store: one item of a document: its name, type (the
 * lotus.domino.Item type names: TEXT, NUMBERS, DATETIMES, NAMES, READERS, AUTHORS, RICHTEXT,
 * MIME_PART, ATTACHMENT, ...), flags and values. Values are String (text, names, rich text as its
 * plain text, a MIME part as its RFC 822 text, an attachment as "<base64> <file name>"),
 * Double (numbers) or Stamp (date/times).
 */
package dominostub.data;

import java.util.ArrayList;
import java.util.List;

public final class NoteItem {

    public final String name;
    public String type;
    public boolean summary = true;
    public boolean encrypted;
    public boolean signed;
    public final List<Object> values = new ArrayList<Object>();

    public NoteItem(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public NoteItem copy(String newName) {
        NoteItem c = new NoteItem(newName, type);
        c.summary = summary;
        c.encrypted = encrypted;
        c.signed = signed;
        c.values.addAll(values);
        return c;
    }

    /** True for the types whose values are text. */
    public boolean isText() {
        return !"NUMBERS".equals(type) && !"DATETIMES".equals(type);
    }
}
