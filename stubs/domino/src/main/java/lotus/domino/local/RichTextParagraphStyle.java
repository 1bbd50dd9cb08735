/*
 * Stand-in for the Domino server's Java API: lotus.domino.RichTextParagraphStyle, the paragraph
 * attributes of rich text (alignment and margins).
 */
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.NotesException;

class RichTextParagraphStyle implements lotus.domino.RichTextParagraphStyle {

    private int alignment;
    private int firstLineLeftMargin;
    private int leftMargin;
    private int rightMargin;

    @Override
    public void setAlignment(int alignment) throws NotesException {
        this.alignment = alignment;
    }

    @Override
    public void setFirstLineLeftMargin(int margin) throws NotesException {
        firstLineLeftMargin = margin;
    }

    @Override
    public void setLeftMargin(int margin) throws NotesException {
        leftMargin = margin;
    }

    @Override
    public void setRightMargin(int margin) throws NotesException {
        rightMargin = margin;
    }

    @Override
    public String toString() {
        return "RichTextParagraphStyle[alignment=" + alignment + ", margins=" + firstLineLeftMargin + "/" + leftMargin + "/" + rightMargin + "]";
    }

    /**
     * Unlike Domino, where recycle frees the native object behind this one and it must not be used
     * afterwards, the body here is empty, so the style keeps working.
     */
    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }
}
