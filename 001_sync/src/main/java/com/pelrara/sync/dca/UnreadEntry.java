/*
 * Immutable pair of a note id and its read flag, both fixed at construction.
 */
package com.pelrara.sync.dca;

public class UnreadEntry {

	private final int noteId;
	private final boolean read;


	public UnreadEntry(int theNoteId,boolean theRead)
	{
		noteId = theNoteId;
		read = theRead;
	}
	
	public int getNoteId() {
		return noteId;
	}
	public boolean isRead() {
		return read;
	}
}
