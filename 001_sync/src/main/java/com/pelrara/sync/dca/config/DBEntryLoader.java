/*
 * Abstract loader that moves records between a document store, reached through one ContentStore,
 * and DBEntry objects, leaving the field mapping to subclasses through copyDoc2Entry and
 * copyEntry2Doc. init must run first, since it opens the store on the given server and database.
 * Lookups, deletes and writes find a document by the subclass's search key in the subclass's view.
 * Reading can be done all at once into a list, or step by step through two cursors: one over all
 * documents and one over a named view. Each document read is closed right after it is copied into
 * an entry.
 */
package com.pelrara.sync.dca.config;

import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.util.CanceledSyncException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.ViewEntryCollection;

public abstract class DBEntryLoader {
	private String dbName = null;
	private String dbServer = null;
	private Credential dbCredential = null;
	/**
	 * Shared by every method and opened by init.
	 */
	ContentStore cs = new ContentStore();
	
	public abstract DBEntry copyDoc2Entry(Document document, ContentStore cs) throws CAException;
	public abstract void copyEntry2Doc(DBEntry entry, Document doc, ContentStore cs) throws CAException;
		
	/**
	 * Cursor for getFirstEntry/getNextEntry; null when no walk is in progress or after the walk
	 * has run out.
	 */
	DocumentCollection currentCollectionPointer =null;
	/**
	 * Cursor for getFirstViewEntry/getNextViewEntry, kept apart from the all-documents cursor.
	 */
	ViewEntryCollection currentViewPointer = null;
	
	/**
	 * line separator
	 */
	static final String crlf =System.getProperty("line.separator");
	protected static final String FIELD_FORM = "Form";
	
	
	/**
	 * Looks the document up by the entry's search key in the subclass's view; if nothing is found
	 * the call does nothing.
	 */
	public void deleteEntry(DBEntry entry) throws CAException {
		if (cs != null) {
			Document doc = cs.getDocumentByKey(getSearchKey(entry), getDbViewName());
			if (doc != null) {
				cs.deleteDocument(doc);
			}
		}
	}
	
	public List<DBEntry> getAllEntries() throws CAException{
		List<DBEntry> entries = new ArrayList<DBEntry>();
		if (cs != null) {
			DocumentCollection collection = cs.getAllDocuments();
			Document nextdoc;
			// The next document is fetched before the current one is closed, so the collection is
			// stepped forward while the current document is still open.
			for (Document doc = cs.getFirstDocument(collection);
			doc != null; doc = nextdoc) {
				DBEntry entry = copyDoc2Entry(doc, cs);
				entries.add(entry);
				
				nextdoc = cs.getNextDocument(collection);
				cs.closeDocument(doc);
			}
			// The collection is closed once the loop runs out of documents; an empty store yields
			// an empty list.
			cs.closeDocuments(collection);
		} // if cs
		return entries;
	}
	
	protected Credential getDbCredential() {
		return dbCredential;
	}

	protected abstract String getDbFormName();
	
	protected String getDbName() {
		return dbName;
	}
	
	protected String getDbServer() {
		return dbServer;
	}
	
	protected abstract String getDbViewName();
	
	/**
	 * Returns null when no document matches; the key is used as given, not built with
	 * getSearchKey.
	 */
	public DBEntry getEntryByKey(String key) throws CAException {
		DBEntry entry = null;
		Document doc = null;
		if (cs != null) {
			doc = cs.getDocumentByKey(key, getDbViewName());
			if (doc != null) {
				entry = copyDoc2Entry(doc, cs);
				cs.closeDocument(doc);
			} 
		} 
		return entry;
	}
	
	/**
	 * Starts a walk over every document and replaces any earlier all-documents cursor, which
	 * getNextEntry then continues from. Returns null for an empty store.
	 */
	public DBEntry getFirstEntry() throws CAException {
		DBEntry entry = null;
		if (cs != null) {

			currentCollectionPointer = cs.getAllDocuments();
			if (currentCollectionPointer != null) {
				Document doc = cs.getFirstDocument(currentCollectionPointer);
				if (doc != null) {
					entry = copyDoc2Entry(doc, cs);
					cs.closeDocument(doc);
				}
			}

		}
		return entry;
	}
	
	
	/**
	 * Same as getFirstEntry but over the documents of the named view, with its own cursor, so a
	 * view walk and an all-documents walk can run side by side.
	 */
	public DBEntry getFirstViewEntry(String view_name) throws CAException {
		DBEntry entry = null;
		if (cs !=null) {
			currentViewPointer = cs.getDocumentsInView(view_name);
			if (currentViewPointer != null) {
				Document doc = cs.getFirstDocument(currentViewPointer);
				if (doc != null) {
					entry = copyDoc2Entry(doc, cs);
					cs.closeDocument(doc);				
				}
			}
		}
		return entry;		
	}
	
	
	/**
	 * Needs getFirstEntry first. Once the collection runs out it is closed and the cursor cleared,
	 * so this and later calls return null until getFirstEntry starts again.
	 */
	public DBEntry getNextEntry() throws CAException {
		DBEntry entry = null;
		if (cs != null && currentCollectionPointer != null) {

			Document doc = cs.getNextDocument(currentCollectionPointer);
			if (doc != null) {
				entry = copyDoc2Entry(doc, cs);
				cs.closeDocument(doc);				
			}else {
				cs.closeDocuments(currentCollectionPointer);
				currentCollectionPointer = null;
			}

		}
		return entry;
	}
	
	
	
	/**
	 * When the view runs out, this closes and clears the view cursor.
	 */
	public DBEntry getNextViewEntry() throws CAException {
		// Needs getFirstViewEntry first; at the end the view cursor is released with
		// recycleDominoObject rather than closeDocuments.
		DBEntry entry = null;
		if (cs != null && currentViewPointer != null) {

			Document doc = cs.getNextDocument(currentViewPointer);
			if (doc != null) {
				entry = copyDoc2Entry(doc, cs);
				cs.closeDocument(doc);				
			}else {
				ContentStore.recycleDominoObject(currentViewPointer);
				currentViewPointer = null;
			}

		}
		return entry;
	}
	
	protected abstract String getSearchKey(DBEntry entry) throws CAException;
	
	/**
	 * Must run before any read or write, as it opens the store; the names are also kept for
	 * getDbName and getDbServer.
	 */
	public void init(String database, String server) throws CAException, CanceledSyncException {
		dbName=database;
		dbServer= server;
		cs.open(server, database);
	}
	
	
	/**
	 * Writes each entry in list order through putEntry; a failing entry stops the loop and leaves
	 * the earlier ones written.
	 */
	public void putAllEntries(List<DBEntry> entries) throws CAException {
		if (cs != null) {
			Iterator<DBEntry> entryIterator = entries.listIterator();
			while (entryIterator.hasNext()) {
				DBEntry entry = entryIterator.next();
				putEntry(entry);
			} //while entries
		}
	}

	public void putEntry(DBEntry entry) throws CAException {
		if (cs != null) {
			Document doc = null;
			try {
				// A CAException from the lookup is taken as not found, and a new document is
				// created; a lookup that returns null instead ends in CAException 401/23.
				doc = cs.getDocumentByKey(getSearchKey(entry), getDbViewName());
			}
			catch (CAException ex) {
				doc = cs.createDocument();
			}
			if (doc == null) throw new CAException((short) 401, (short) 23,"","");
			copyEntry2Doc(entry, doc, cs);

			// Form is set after copyEntry2Doc, so the loader's form name wins over any Form value
			// the mapping wrote.
			cs.setField(doc, FIELD_FORM, getDbFormName());
			cs.updateDocument(doc);
			
			cs.closeDocument(doc);
		}
	}
	
	public void setDbCredential(Credential newDbCredential) {
		dbCredential = newDbCredential;
	}
	
	public void setDbName(String newDbName) {
		dbName = newDbName;
	}
	
	public void setDbServer(String newDbServer) {
		dbServer = newDbServer;
	}
}
