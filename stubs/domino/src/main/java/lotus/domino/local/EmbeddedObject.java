/*
 * Stand-in for the Domino server's Java API: lotus.domino.EmbeddedObject, a file attachment of a
 * document (an ATTACHMENT item, "$FILE", whose value is "<base64 content> <file name>").
 */
package lotus.domino.local;

import dominostub.data.NoteItem;

import java.util.Base64;
import java.util.Vector;

import lotus.domino.NotesException;

class EmbeddedObject implements lotus.domino.EmbeddedObject {

    private final Document doc;
    private final NoteItem item;

    EmbeddedObject(Document doc, NoteItem item) {
        this.doc = doc;
        this.item = item;
    }

    static String fileName(NoteItem i) {
        String v = i.values.get(0).toString();
        int sp = v.indexOf(' ');
        return sp < 0 ? "" : v.substring(sp + 1);
    }

    static byte[] content(NoteItem i) {
        String v = i.values.get(0).toString();
        int sp = v.indexOf(' ');
        return Base64.getMimeDecoder().decode(sp < 0 ? v : v.substring(0, sp));
    }

    /** An attachment item for a file. */
    static NoteItem attachment(String fileName, byte[] content) {
        NoteItem i = new NoteItem("$FILE", "ATTACHMENT");
        i.values.add(Base64.getEncoder().encodeToString(content) + " " + fileName);
        return i;
    }

    private NoteItem data() throws NotesException {
        if (!doc.note().items.contains(item)) {
            throw new NotesException(Errors.REMOVED, "Object has been removed or recycled: attachment " + fileName(item));
        }
        return item;
    }

    @Override
    public String getName() throws NotesException {
        return fileName(data());
    }

    /**
     * Always EMBED_ATTACHMENT in this stub; the real class also gives EMBED_OBJECT or
     * EMBED_OBJECTLINK for embedded OLE objects and links.
     */
    @Override
    public int getType() throws NotesException {
        data();
        return EMBED_ATTACHMENT;
    }

    @Override
    public void remove() throws NotesException {
        doc.note().items.remove(data());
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
