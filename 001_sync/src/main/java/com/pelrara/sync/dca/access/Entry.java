/*
 * Entry holds one synchronized Domino item for a single processing pass: the document that was
 * opened or created, the document that acts as its master, and the child documents sorted into
 * slave, other-slave, notice-child, obsolete and temporary rich-text lists. Construction goes
 * through init and openDocument into setDocument, which normalizes the form name, picks converter
 * info, and for compound entries resolves the master and children through findLinkedDocs and
 * findChildDocs. Calendar ghost documents are linked or unlinked from their invites during that
 * scan. Callers then change documents and call update or delete to save, and must finish with
 * close, which releases every held document and records how long the entry lived. Flags such as
 * guid, deletedFlag and newEntryFlag are set while loading and read later by getStatusObject and
 * toString.
 */
package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.DeleteInvInfo;
import com.pelrara.sync.db.queries.SelectFolderTypeforGuid;
import com.pelrara.sync.dca.BackEndMonitorFilter;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.CalendarEvent;
import com.pelrara.sync.dca.events.EventInstanceSeqData;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.dca.events.TimeZoneUtil;
import com.pelrara.sync.dca.fieldmap.ConverterInfo;
import com.pelrara.sync.dca.fieldmap.ConverterRegistry;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.ISyncLogUserData;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

/**
 * Only access to the extra map is synchronized; every other field is read and written without
 * locking. The two toString methods supply the ISyncLogUserData dump that error paths append as
 * debug info.
 */
public class Entry implements ISyncLogUserData, IDominoConstants {
	/**
	 * Document the entry was opened or created from. For a child of a compound entry it differs
	 * from masterDoc, and it is null when loading failed and the entry became a deletion.
	 */
	private Document processedDoc = null;

	/**
	 * Root document of the item. For non-compound entries it is the same object as processedDoc;
	 * update saves it, delete removes it and close closes it.
	 */
	private Document masterDoc = null;

	/**
	 * Children whose form equals docFormName, or event children (with 'i' in $CSFlags) of an
	 * Appointment. Created lazily, so null means none; update saves them before the master.
	 */
	private List<Document> slaveDocs = null;

	/**
	 * Subset of otherSlaveDocs holding event children. close only drops this reference because the
	 * same objects are closed through otherSlaveDocs.
	 */
	private List<Document> noticeChildDocs = null;

	/**
	 * Children with a different form, such as notices; close closes them, but update never saves
	 * them.
	 */
	private List<Document> otherSlaveDocs = null;

	/**
	 * Filled only through addMultiNoticeDoc; closed by close and listed by toString.
	 */
	private List<Document> multiNoticeDocs = null;

	/**
	 * Former slaves moved here by removeAllSlaveDocs; update and delete remove them permanently,
	 * and restoreAllSlaveDocs moves them back.
	 */
	protected List<Document> obsoleteDocs = null;

	// temporary copies of events with rich text body with inline images
	protected List<Document> richTextCopyDocs = null;

	/**
	 * Second Entry built by setAssociatedDocument or handed in by a caller; close closes it before
	 * this entry's own documents.
	 */
	private Entry associatedDoc = null;

	/**
	 * Set by findChildDocs when any matching slave is encrypted; removeAllSlaveDocs hands the
	 * value over to anyObsoleteEncrypted and restoreAllSlaveDocs hands it back.
	 */
	private boolean anySlaveEncrypted = false;

	private boolean anyObsoleteEncrypted = false;

	/**
	 * Set by findChildDocs when any slave has OnlineMeeting "1"; moves between the slave and
	 * obsolete flags the same way as the encryption flag.
	 */
	private boolean anySlaveOnlineMeeting = false;

	private boolean anyObsoleteOnlineMeeting = false;

	/**
	 * Set once any slave has $PreventReplies "1"; no shown code clears it again.
	 */
	private boolean anyPreventReplies = false;

	/**
	 * UNID the entry reports under: the master's UNID for compound children, the caller's GUID
	 * otherwise, or a null GUID starting with NULLGUID.
	 */
	private String guid = null;

	/**
	 * When set by setReturnGUIDtoNull, getReturnGUID returns this instead of guid.
	 */
	private String returnguid = null;

	/**
	 * Form name after setDocument's normalization, where ILNT_Appointment and qualifying repeating
	 * notices become "Appointment"; null for deleted entries.
	 */
	private String docFormName = null;

	/**
	 * Item type constant; replaced from converter info in setDocument and from the stored folder
	 * row in GetFolderName.
	 */
	private int infoType = 0;

	/**
	 * Cleared when the entry should be skipped, for example a calendar child whose parent is still
	 * an invite, or a failure while scanning modification dates.
	 */
	private boolean isValid = true;

	/**
	 * Hexadecimal note ID string as used by getDocumentByID; noteID below is the same number
	 * parsed.
	 */
	private String noteIDStr = null;

	/**
	 * Zero means the note ID is unknown; update fills it from the master once the document has
	 * been saved.
	 */
	private int noteID = 0;

	/**
	 * True only after createDocument or createReplyDocument; every load path sets it false.
	 */
	private boolean newEntryFlag = false;

	/**
	 * Taken from converter info; when true setDocument resolves master and children through
	 * findLinkedDocs instead of treating the document as its own master.
	 */
	private boolean compoundEntryFlag = true;

	/**
	 * Marks the entry as a deletion; status building and toString read it through isDeleted.
	 */
	private boolean deletedFlag = false;

	/**
	 * Set only together with deletedFlag by setToDeleted and never cleared here, so a later
	 * setDocument keeps the entry deleted even when the document itself loads.
	 */
	private boolean trustDeleteFlag = false;

	/**
	 * Read state from the change record; unreadSet tells whether it came from such a record at
	 * all.
	 */
	private boolean unread = false;

	private boolean unreadSet = false;

	/**
	 * When true, update skips saving the master and original documents and skips every folder
	 * assignment.
	 */
	private boolean onlyUnreadStateChange = false;

	/**
	 * statusType values: STATUS_EMAILSENT makes getStatusObject return a ForceDeleteStatus, any
	 * other value a plain Status.
	 */
	public static final int STATUS_REGULAR = 0;

	public static final int STATUS_EMAILSENT = 2;

	private int statusType = STATUS_REGULAR;

	/**
	 * When true, update does not save the master or the original document.
	 */
	private boolean useMailSend = false;

	private boolean doNotSend = false;

	/**
	 * Folders the master, and the slaves of compound entries, are put into by update.
	 * setMainFolderName(String) inserts at the front, so index 0 is the most recently added name.
	 */
	private List<String> folderNameList = null;

	/**
	 * additionalFoldersDocList and additionalFoldersNameList are parallel: element i of one pairs
	 * with element i of the other, and readers stop at the shorter list.
	 */
	private List<Document> additionalFoldersDocList = null;

	private List<String> additionalFoldersNameList = null;

	/**
	 * Computed by setMainFolderName(); after that it is never null, falling back to
	 * CAF_NO_FOLDER_FLAG.
	 */
	private String mainFolderName = "";

	/**
	 * Neither the empty no-folder flag nor the "." wildcard is ever recorded by
	 * setMainFolderName(String).
	 */
	public static final String CAF_NO_FOLDER_FLAG = "";

	public static final String CAF_FOLDER_WILDCARD_FLAG = ".";

	/**
	 * All document access goes through this store; close sets it to null, so no method that
	 * touches documents works after close.
	 */
	private ContentStore cs = null;

	/**
	 * Named values attached by callers; both accessors lock on the map itself.
	 */
	private final AbstractMap<String, Object> extra = new HashMap<String, Object>();

	static final String crlf = ISyncConstants.CRLF;

	/**
	 * Tracks note IDs already handled in this session; createEntry consults it so notes pulled in
	 * as children of an earlier entry are not processed again.
	 */
	private SyncObjStore sessioninfo = null;

	private boolean needMerge = false;

	/**
	 * Prefix that marks a GUID naming no document; isNullGuid tests for it and setReturnGUIDtoNull
	 * builds values with it.
	 */
	private static final String NULLGUID = "X";

	private boolean resync = false;

	/**
	 * Copied into the returned status by getStatusObject only when non-empty.
	 */
	private String userErrorMessage = "";

	/**
	 * Converter settings for the template and form; null for deleted entries.
	 */
	private ConverterInfo converterInfo = null;

	/**
	 * One Random per thread, seeded from the clock. The class lock plus the 10 ms sleep forces
	 * threads that initialize together to do so at least 10 ms apart, so their millisecond seeds
	 * differ.
	 */
	private static final ThreadLocal<Random> rand = new ThreadLocal<Random>() {
		@Override
		protected Random initialValue() {
			synchronized (Entry.class) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
				return new Random(new Date().getTime());
			}
		}
	};

	/**
	 * Zero means unknown, and getLastModified then asks the store. For events and tasks loaded
	 * from a change batch it holds the latest modification date among the master and its slaves.
	 */
	private long documentModificationDate = 0;

	/**
	 * htmlBody and fullRetrieve are passed to DCADocument when createReplyDocument decrypts an
	 * original message.
	 */
	private boolean htmlBody = false;

	private boolean fullRetrieve = false;

	private Status decryptStatus = null;

	private boolean signed = false;

	private boolean encrypted = false;

	/**
	 * Second status describing the original message of a reply or forward; getStatusObject
	 * attaches it, and update refreshes its timestamp after saving the original.
	 */
	private Status extraStatus = null;

	/**
	 * Message being replied to or forwarded; update saves it once and then closes it or removes it
	 * again.
	 */
	private Document originalDoc = null;

	/**
	 * Decrypted copy of an encrypted original, used as the source of the reply message.
	 */
	private Document unencryptedCopy = null;

	private boolean attendeeChangeAS = false;

	private boolean repeatingChairChange = false;

	private boolean excludeEventFromAll = false;

	private boolean preventReplies = false;

	private boolean doNotUpdate = false;

	/**
	 * UNID of the master when it is a ghost document; cleared when the ghost linkage is removed,
	 * which also makes getRealEventUNID return null.
	 */
	private String ghostDocUNID = null;

	/**
	 * UNID of the invite that the ghost document stands in for, read from ILNT_GhostInviteUNID.
	 */
	private String realEventUNID = null;

	private boolean eventHasAttachments = false;

	/**
	 * Construction time; close records the elapsed whole minutes in a histogram.
	 */
	private final long bornTime;

	/**
	 * First time zone found by findChildDocs on a slave that has calendar dates in the current
	 * year.
	 */
	private String timezoneToUse = null;

	/**
	 * Private constructor for internal use, e.g. for associated documents.
	 */
	private Entry() {
		// Leaves every field at its default, cs included; setAssociatedDocument assigns cs
		// directly before calling setDocument, because nothing here can.
		this.bornTime = System.currentTimeMillis();
	}

	/**
	 * With createDoc true a new master document is created at once; otherwise the caller sets or
	 * creates a document later.
	 */
	public Entry(ContentStore cs, int infoType, boolean createDoc) throws CAException {
		this.bornTime = System.currentTimeMillis();
		init(cs, infoType, createDoc);
	}

	/**
	 * Opens an existing document by UNID; a null-prefixed GUID turns the entry into a deletion
	 * without touching the store.
	 */
	public Entry(String itemGUID, ContentStore cs) throws CAException {
		// force the new entry flag to false since we should be initializing
		// with a GUID
		this.bornTime = System.currentTimeMillis();
		newEntryFlag = false;
		init(itemGUID, cs, true);
	}

	/**
	 * Returns null when the note was already handled in this session, for example as a slave of an
	 * earlier entry, so callers must check the result.
	 */
	public static Entry createEntry(ModDocInfo docInfo, List<ModDocInfo> docList, ContentStore cs, SyncObjStore syncObjStore)
			throws CAException {
		Entry entry = null;
		if (!syncObjStore.isAlreadyDone(docInfo.getNoteID())) {
			entry = new Entry(docInfo, docList, cs, syncObjStore);
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "createEntry", 314, 0,
						"already processed noteId " + Integer.toHexString(docInfo.getNoteID()));
			}
		}
		return entry;
	}

	/**
	 * Builds an entry from one change record: deletions are opened by UNID and then forced to
	 * deleted, other changes are opened by hex note ID.
	 */
	private Entry(ModDocInfo docinfo, List<ModDocInfo> docList, ContentStore cs, SyncObjStore syncObjStore) throws CAException {
		this.bornTime = System.currentTimeMillis();
		setSessionInfo(syncObjStore);
		newEntryFlag = false;
		unread = docinfo.isUnread();
		unreadSet = true;
		// The note ID is kept as a hex string because openDocument hands it to getDocumentByID;
		// for example note 2310 becomes "906".
		noteIDStr = Integer.toHexString(docinfo.getNoteID());
		noteID = docinfo.getNoteID();
		onlyUnreadStateChange = docinfo.isUnreadOnlyChange();
		if (docinfo.getDeleted()) {
			init(docinfo.getUNID(), cs, true);
			// Called after init because setDocument clears deletedFlag when the stub still loads;
			// setting both delete flags here keeps the entry a deletion.
			setToDeleted();
		} else {
			// Don't want setDocument() failures in init() to set this entry to
			// be deleted if it
			// was an add; want an entry marked as deleted only if docinfo
			// indicates so
			deletedFlag = false;

			// deletedFlag was cleared just above so only a failed load inside setDocument can mark
			// this entry deleted.
			init(noteIDStr, cs, false);
		}

		// For events and tasks the master and every slave are marked already done, so their own
		// change records in the same batch do not produce second entries.
		if (!isDeleted() && (getInfoType() == ActionConstants.FIELD_TYPE_EVENT_ID || getInfoType() == ActionConstants.FIELD_TYPE_TASK_ID)) {
			try {
				Set<Integer> entryNoteIDs = new HashSet<Integer>();
				Integer entryNoteID = Integer.valueOf(ContentStore.getIntNoteId(masterDoc));
				entryNoteIDs.add(entryNoteID);
				// don't process the note we're importing
				sessioninfo.addToAlreadyDone(entryNoteID.intValue());
				if (slaveDocs != null) {
					Iterator<Document> i = slaveDocs.iterator();
					while (i.hasNext()) {
						Document slave = i.next();
						entryNoteID = Integer.valueOf(ContentStore.getIntNoteId(slave));
						entryNoteIDs.add(entryNoteID);
						// don't process the note we're importing
						sessioninfo.addToAlreadyDone(entryNoteID.intValue());
					}
				}
				// Example: master record modified at 1000 and a slave's record in docList at 1500
				// gives 1500; records for notes outside this entry are ignored.
				documentModificationDate = docinfo.getLastModifiedDate();
				// if any of this master event's children saved a later mod
				// date, use it
				for (int i = 0; i < docList.size(); i++) {
					ModDocInfo mdi = docList.get(i);
					if (mdi != null) {
						Integer mdiNoteID = Integer.valueOf(mdi.getNoteID());
						if (entryNoteIDs.contains(mdiNoteID)) {
							long tModDate = mdi.getLastModifiedDate();
							if (tModDate > documentModificationDate) {
								documentModificationDate = tModDate;
							}
						}
					}
				}
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "<init>", 384, 0, ex);
				}
				// On any failure the record's own date is used and the entry is marked invalid so
				// it is skipped.
				documentModificationDate = docinfo.getLastModifiedDate();
				isValid = false;
			}
		} else {
			documentModificationDate = docinfo.getLastModifiedDate();
		}
	}

	/**
	 * If getGUID fails the error is only logged and guid keeps its previous value while masterDoc
	 * is already replaced.
	 */
	public final void setMasterDoc(Document doc) {
		try {
			masterDoc = doc;
			guid = cs.getGUID(masterDoc);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "setMasterDoc", 404, 0, e);
			}
		}
	}

	public final boolean isUnread() {
		return unread;
	}

	public final boolean isUnreadSet() {
		return unreadSet;
	}

	public final boolean isOnlyUnreadStateChange() {
		return onlyUnreadStateChange;
	}

	public final Entry getAssociatedDocument() {
		return associatedDoc;
	}

	public final int getNoteID() {
		return noteID;
	}

	/**
	 * Creates a document, links it as a response of the master and tracks it as a slave; returns
	 * null with nothing changed when the store yields no document.
	 */
	public final Document addNewSlaveDoc() throws CAException {
		Document newSlave = null;
		newSlave = cs.createDocument();
		if (newSlave != null) {
			cs.linkDocuments(masterDoc, newSlave);
			// All good, so we'll hang on to it.
			addSlaveDoc(newSlave);
		}
		return newSlave;
	}

	/**
	 * Creates the slave list on first use and returns the same document for chaining.
	 */
	public final Document addSlaveDoc(Document doc) {
		if (slaveDocs == null) {
			slaveDocs = new ArrayList<Document>();
		}
		slaveDocs.add(doc);
		return doc;
	}

	public final Document addMultiNoticeDoc(Document doc) {
		if (multiNoticeDocs == null) {
			multiNoticeDocs = new ArrayList<Document>();
		}
		multiNoticeDocs.add(doc);
		return doc;
	}

	public final List<Document> getMultiNoticeDocs() {
		return multiNoticeDocs;
	}

	/**
	 * A null folder name is ignored; otherwise the document and name are appended together so the
	 * two lists stay index-aligned.
	 */
	public final void assignFolderToDoc(Document document, String folderName) {
		if (folderName != null) {
			if (additionalFoldersDocList == null) {
				additionalFoldersDocList = new ArrayList<Document>();
			}
			additionalFoldersDocList.add(document);
			if (additionalFoldersNameList == null) {
				additionalFoldersNameList = new ArrayList<String>();
			}
			additionalFoldersNameList.add(folderName);
		}
	}

	/**
	 * Must be the last call on an entry: it closes the associated entry and every held document,
	 * deletes temporary rich-text copies, records the duration and clears cs.
	 */
	public final void close() {
		noticeChildDocs = null;
		if (associatedDoc != null) {
			associatedDoc.close();
		}
		cs.closeDocument(originalDoc);
		cs.closeDocument(processedDoc);
		cs.closeDocument(masterDoc);
		cs.closeDocuments(slaveDocs);
		cs.closeDocuments(obsoleteDocs);
		cs.closeDocuments(otherSlaveDocs);
		cs.closeDocuments(multiNoticeDocs);
		// Delete any temporary documents copies of events with rich text body
		// with inline images.
		if (richTextCopyDocs != null) {
			// A failure deleting the temporary copies is only logged, so the rest of close still
			// runs.
			try {
				cs.deleteDocument(richTextCopyDocs, true, false);
				richTextCopyDocs = null;
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "close", 598, 0,
							"Unable to delete rich text temporary documents.", e);
				}
			}
		}
		// let's log the time since construction so we can
		// see the typical/max durations of processing documents
		String threadPoolType = "Unk";
		// A thread-pool type of zero or below, or one without a name, is recorded under "Unk".
		int type = ThreadPool.getInstance().getCurrentType();
		if (0 < type) {
			threadPoolType = ThreadPool.getInstance().getTypeName(type);
			if (null == threadPoolType) {
				threadPoolType = "Unk";
			}
		}
		// Duration is counted in whole minutes: 150000 ms gives 2. The histogram key combines the
		// info type name and the thread-pool type.
		Stats.addToHistogram(
				"DCA.DocProcessingDuration." + ActionConstants.infoTypeToString(this.infoType) + "." + threadPoolType + ".",
				Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES,
				(int) ((System.currentTimeMillis() - this.bornTime) / 60000L));
		// Cleared after all closes because the closes above need the store.
		cs = null;
		sessioninfo = null;
		converterInfo = null;
	}

	/**
	 * Creates a fresh master, stamps a new-format $MessageID, saves it and marks the entry new. A
	 * Notes error while stamping is only logged and the document still becomes the master.
	 */
	public final void createDocument() throws CAException {
		masterDoc = cs.createDocument();
		// set $MessageID to the newer Notes format
		// irrespective of Domino Version
		try {
			String messageId = cs.createMessageId(masterDoc, true);
			masterDoc.replaceItemValue("$MessageID", messageId);
			cs.updateDocument(masterDoc);
		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "createDocument", 642, 0,
						"Exception replacing $MessageId with new Notes-format one", ne);
			}
		}
		// For a new document the processed and master documents are the same object.
		processedDoc = masterDoc;
		guid = cs.getGUID(masterDoc);
		newEntryFlag = true;
		deletedFlag = false;
	}

	/**
	 * Builds the master as a reply or forward of the document named by originalGUID. A missing
	 * original or any Notes error falls back to a plain new document; luid appears only in the
	 * exit log.
	 */
	public final void createReplyDocument(String originalGUID, long luid, boolean inReplyTo, SyncObj syncObj) throws CAException {
		// An original left from an earlier call is closed before being replaced.
		if (originalDoc != null) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "createReplyDocument", 672, 0,
						"The original reply document object has not been initialized properly.  It should be null and is now " + originalDoc);
			}
			cs.closeDocument(originalDoc);
		}
		originalDoc = cs.getDocumentByGUID(originalGUID);

		if (null != originalDoc) {
			try {
				long timeCreateReplyStarted = System.currentTimeMillis();
				// Decryption is attempted only for an encrypted original when sync field -288 is
				// absent or not "1" and the sync data holds field -284 or -285; otherwise the
				// reply is built straight from the original.
				RawValue rv = syncObj.getData().getFieldValue(-288);
				if (originalDoc.isEncrypted()
						&& ((null != rv && !"1".equals(rv.toString()))
								|| (null == rv))
						&& (syncObj.getData().containsField(-284) || syncObj.getData().containsField(-285))) {

					// If mail is encrypted we need to decrypt it or it won't be
					// in proper reply format.
					String strNoteId = originalDoc.getNoteID();
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "createReplyDocument", 690, 0,
								"originalDoc is encrypted, noteID=" + strNoteId);
					}
					int noteId = ContentStore.getIntNoteId(originalDoc);
					// DCADocument describes the note to native code by server, database and
					// integer note ID.
					DCADocument dcaDocument = new DCADocument(cs.getServerName(), cs.getDatabaseName(), noteId, hasHtmlBody(), false,
							isFullRetrieve(), cs.getCafSession(), getInfoType());
					// Close document before calling native methods.
					cs.closeDocument(originalDoc);

					// The native call uses the session's base password and the acting user name;
					// on success the UNID of the decrypted copy is read back from dcaDocument.
					String password = cs.getCafSession().getBaseCredentials().getPassword();
					Status status = Dispatch.getNativeAccess().processEncryptedNote(8,
							dcaDocument, cs.getActingUserName(), password);

					if (32 == status.getErrorCode()) {
						// No credentials to decrypt: the document is still
						// encrypted so the reply message will not include the
						// original message.
						originalDoc = cs.getDocumentByID(strNoteId);
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "createReplyDocument", 706, 0,
									"Original doc was encrypted but we do not have the credentials to decrypt; "
											+ "creating reply without decrypting original content, original UNID=" + originalDoc.getUniversalID());
						}
						masterDoc = originalDoc.createReplyMessage(false);
					} else {
						// Both branches reopen the original by its saved note ID because its
						// handle was closed before the native call.
						originalDoc = cs.getDocumentByID(strNoteId);
						// got it, create reply
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
									"com.pelrara.sync.dca.access",
									"Entry",
									"createReplyDocument",
									715,
									0,
									"Creating reply from unencrypted copy, original UNID=" + originalDoc.getUniversalID() + ", copy UNID="
											+ dcaDocument.getReturnUnid());
						}
						// The reply is built from the decrypted copy, which stays referenced
						// through unencryptedCopy.
						unencryptedCopy = cs.getDocumentByGUID(dcaDocument.getReturnUnid());
						masterDoc = unencryptedCopy.createReplyMessage(false);
					}
				} else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "createReplyDocument", 723, 0,
								"Creating reply from original doc, original UNID=" + originalDoc.getUniversalID());
					}
					masterDoc = originalDoc.createReplyMessage(false);
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "createReplyDocument", 726, 0, "Took "
							+ (System.currentTimeMillis() - timeCreateReplyStarted) + "ms for createReplyMessage(false) to complete");
				}

				// Everything in this block runs only when a reply message was produced; the else
				// branch falls back to a plain document.
				if (null != masterDoc) {
					// Actively track live Domino objects
					ContentStore.addDominoObject(masterDoc);

					// A reply references the message it answers, a forward
					// drops the inherited $Ref.
					if (inReplyTo) {
						// A reply gets In_Reply_To set to the original's $MessageID.
						String origMsgId = cs.getFieldAsString(originalDoc, "$MessageID");
						cs.setField(masterDoc, "In_Reply_To", origMsgId);
					} else {
						cs.removeField(masterDoc, "$Ref");
					}

					// Copies the $Orig and $RFSaveInfo items from the original into the new
					// message.
					cs.copyField(originalDoc, masterDoc, "$Orig", "$RFSaveInfo");

					// Set $RespondedTo item on the original doc to indicate
					// either replied (0x0001) or forwarded (0x0002).
					int respondedTo = 0;
					// Existing bits are kept: a stored "1" followed by a forward gives 1 | 2 = 3.
					// A value that is not a number counts as 0.
					if (cs.hasField(originalDoc, "$RespondedTo")) {
						try {
							respondedTo = Integer.parseInt(cs.getFieldAsString(originalDoc, "$RespondedTo"));
						} catch (NumberFormatException ne) {
							respondedTo = 0;
						}
					}
					if (inReplyTo) {
						respondedTo |= 0x0001;
					} else {
						respondedTo |= 0x0002;
					}
					// The original's new $RespondedTo value is saved later in update; the extra
					// status set next lets the returned status report the original message as
					// well.
					cs.setField(originalDoc, "$RespondedTo", String.valueOf(respondedTo));

					// The original doc field changes are saved in update()
					// as a separate operation since extra status is being set
					// below.
					setExtraStatus(originalGUID, cs.getLastModified(originalDoc), ActionConstants.FIELD_TYPE_EMAIL_ID, true);
				} else {
					// Failed to create a reply message, create a plain
					// document
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "createReplyDocument", 779, 0,
								"createReplyMessage(false) returned a null Document");
					}
					masterDoc = cs.createDocument();
				}
			} catch (NotesException ne) {
				// Failed to create a reply message, create a plain document
				masterDoc = cs.createDocument();
			}
		} else {
			// No original found for the GUID, so a plain document becomes the master.
			masterDoc = cs.createDocument();
		}

		// set $MessageID to the newer Notes format
		// irrespective of Domino version
		try {
			// Runs on every path, including the fallbacks, so each new master gets a new-format
			// $MessageID.
			String messageId = cs.createMessageId(masterDoc, true);
			masterDoc.replaceItemValue("$MessageID", messageId);
			cs.updateDocument(masterDoc);
		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "createReplyDocument", 802, 0,
						"Exception replacing $MessageId with new Notes-format one", ne);
			}
		}
		processedDoc = masterDoc;
		// Note ID is parsed as hex; for example "1F2" gives 498.
		noteID = Integer.parseInt(ContentStore.getStringNoteId(processedDoc), 16);
		guid = cs.getGUID(masterDoc);
		newEntryFlag = true;
		deletedFlag = false;
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "Entry", "createReplyDocument", 811, 0, "originalGUID=" + originalGUID,
					"luid=" + luid, "inReplyTo=" + inReplyTo, "replyDoc=" + masterDoc);
		}
	}

	/**
	 * Deletes the master, moves slaves to trash (permanent false), removes obsolete documents and
	 * temporary copies permanently, marks the entry deleted and returns its modification date.
	 */
	public final Date delete(boolean permanent) throws CAException, CanceledSyncException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "Entry", "delete", 823, 0, "permanent=" + permanent);
		}
		Date lastModifiedDate = null;
		if (masterDoc != null) {
			// Appointments of type 3 only lose their CalendarDateTime
			// fields instead of being deleted.
			String form = cs.getFieldAsString(masterDoc, "Form");
			// For an Appointment or ILNT_Appointment with AppointmentType "3", only the calendar
			// date items are removed and the document itself is kept.
			if (("Appointment".equalsIgnoreCase(form) || "ILNT_Appointment".equalsIgnoreCase(form))
					&& "3".equals(cs.getFieldAsString(masterDoc, "AppointmentType"))) {
				cs.removeField(masterDoc, "CalendarDateTime");
				cs.removeField(masterDoc, "ILNT_CalendarDateTime");
				cs.updateDocument(masterDoc);
			} else {
				cs.deleteDocument(masterDoc, permanent, true);
			}
		}
		if (slaveDocs != null) {
			cs.deleteDocument(slaveDocs, false, false);
		}
		if (obsoleteDocs != null) {
			cs.deleteDocument(obsoleteDocs, true, false);
		}
		// Delete any temporary documents copies of events with rich text body
		// with inline images.
		if (richTextCopyDocs != null) {
			cs.deleteDocument(richTextCopyDocs, true, false);
			richTextCopyDocs = null;
		}
		// Runs even when masterDoc is null, so an entry without documents still reports as
		// deleted.
		setToDeleted();
		// Uses the batch modification date when known, else the store's, else the current time.
		lastModifiedDate = getLastModified();
		return lastModifiedDate;

	}

	/**
	 * Drops the references without closing any document, so the caller owns closing them; with
	 * both slave lists null a later findLinkedDocs scans children again.
	 */
	public final void clearLinkedDocs() {
		slaveDocs = null;
		otherSlaveDocs = null;
		obsoleteDocs = null;
		multiNoticeDocs = null;
		richTextCopyDocs = null;
		noticeChildDocs = null;
	}

	/**
	 * Chooses the master for docToProcess and sets guid, then collects children unless an earlier
	 * step already did. Notes errors are mapped to CanceledSyncException or CAException.
	 */
	public final void findLinkedDocs(Document docToProcess, String itemGUID) throws CAException {
		if (docToProcess != null) {
			try {
				masterDoc = null;
				String masterUNID = docToProcess.getParentDocumentUNID();
				// A document without a parent is its own master and keeps the caller's GUID.
				if (masterUNID == null || masterUNID.equals("")) {
					masterDoc = docToProcess;
					guid = itemGUID;
				} else {
					// we'll trap to make sure it's valid as a master doc
					try {
						// Lookup failures are swallowed so they are handled like a missing parent
						// below.
						masterDoc = cs.getDocumentByGUID(masterUNID);
					} catch (Exception e) {
					}
					// Missing parent or deletion stub: processedDoc becomes the master. The equals
					// check keeps the handle still used as processedDoc from being closed.
					if (masterDoc == null || cs.isDeleted(masterDoc)) {
						if (null != masterDoc && !masterDoc.equals(processedDoc)) {
							cs.closeDocument(masterDoc);
						}
						// parent doc not found or is a deletion stub, assume
						// this is the parent.
						masterDoc = processedDoc;
						guid = itemGUID;
					} else {
						String masterDocForm = cs.getFieldAsString(masterDoc, "Form");
						// Parent with the same form: the child belongs to it and the entry reports
						// under the parent's UNID.
						if (masterDocForm != null && masterDocForm.equals(getDocFormName())) {
							guid = masterUNID;
						} else {
							boolean useNoticeAsMaster = false;
							// Parent without a form: the processed document becomes master and
							// also its own only slave, and the child scan is skipped by returning
							// early.
							if (masterDocForm == null) {
								// The master document exists but has no form;
								// we'll make this doc the master
								cs.closeDocument(masterDoc);
								masterDoc = docToProcess;
								guid = itemGUID;
								slaveDocs = new ArrayList<Document>();
								slaveDocs.add(docToProcess);
								return;
							}
							else if ("Notice".equalsIgnoreCase(masterDocForm)
									&& "Appointment".equalsIgnoreCase(getDocFormName())) {
								// A Notice parent of an Appointment child serves as master only
								// when findChildDocs finds a child with calendar dates; that call
								// also fills the slave lists.
								useNoticeAsMaster = findChildDocs();
								if (useNoticeAsMaster) {
									guid = masterUNID;
									if (XLog.isLoggable(XLog.INFO)) {
										XLog.zIMPLinfo(
												"com.pelrara.sync.dca.access",
												"Entry",
												"findLinkedDocs",
												972,
												0,
												"special appointment case, master is Notice but has children on calendar. Guid="
														+ itemGUID + ", masterunid=" + masterUNID);
									}

									// Check for repair of event during repeating
									// when invite has been received but
									// has never responded.
									if (guid.equals(cs.getFieldAsString(masterDoc, "ApptUNID"))
											&& Gatekeeper.CALENDAR_AUTO_EVENT_REPAIR.isFeatureEnabled(cs.getActingUserName())) {
										// Runs when the notice's ApptUNID equals its own UNID and
										// the repair feature is enabled for the acting user.
										repairParent();
									}
								} else {
									// We have a child entry but the parent
									// document is still an invite. Ignore
									// child document for now.
									isValid = false;
									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine("com.pelrara.sync.dca.access", "Entry", "findLinkedDocs", 985, 0,
												"Child event document id=" + itemGUID + " ignored, parent still a notice");
									}

									// Check for repair of event when invite has
									// been received but never responded.
									if ("I".equalsIgnoreCase(cs.getFieldAsString(masterDoc, "NoticeType"))
											&& Gatekeeper.CALENDAR_AUTO_EVENT_REPAIR.isFeatureEnabled(cs.getActingUserName())) {
										// Repair here applies to a parent with NoticeType "I" when
										// the feature is enabled for the acting user.
										repairParent();
									}

								}
							}
							// In every other case the processed document becomes master; the
							// parent handle is closed unless it is processedDoc.
							if (!useNoticeAsMaster) {
								if (null != masterDoc && !masterDoc.equals(processedDoc)) {
									cs.closeDocument(masterDoc);
								}
								masterDoc = docToProcess;
								guid = itemGUID;
							}

						}
					}
				}
				// Skipped when either list is already filled, which keeps findChildDocs from
				// running twice in the notice-master case.
				if (slaveDocs == null && otherSlaveDocs == null) {
					findChildDocs();
				}
			} catch (NotesException notesEx) {
				// The debug text embeds this entry's dump, so toString must not depend on state
				// that failed to load.
				String debugInfo = "NotesException" + crlf + toString();
				short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
				// No more traffic allowed
				if (36 == errcode) {
					throw new CanceledSyncException(debugInfo, notesEx);
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "findLinkedDocs", 1044, 0, notesEx);
					}
					throw new CAException((short) 201, errcode, notesEx.text, debugInfo, notesEx);
				}
			}

		}
	}

	/*
	 * Collects the child documents of the master document and maintains the
	 * linkage between ghost documents and the events they ghost. Returns true
	 * if any child document has dates on the calendar.
	 */
	private boolean findChildDocs() throws NotesException, CAException {
		// hasDatesOnCalendar is the return value; the flags below collect what the scan finds and
		// drive ghost link removal after the loop.
		boolean hasDatesOnCalendar = false;
		DocumentCollection coll = null;
		boolean processingGhostEvent = false;
		Document ghostedInviteDoc = null;
		boolean isValidParentDoc = false;
		boolean isGhostRepeating = false;
		boolean repeatingNeverAccepted = false;
		boolean cancelAllFound = false;
		boolean removeAllFound = false;
		boolean checkForConflicts = false;
		int countOfCanceledInstances = 0;
		// A master carrying ILNT_GhostInviteUNID is a ghost document; its children are then read
		// from the ghosted invite, not from the ghost.
		if (cs.hasField(masterDoc, "ILNT_GhostInviteUNID")) {
			processingGhostEvent = true;
			ghostDocUNID = cs.getGUID(masterDoc);
			realEventUNID = cs.getFieldAsString(masterDoc, "ILNT_GhostInviteUNID");
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1076, 0, "Processing ghost document " + ghostDocUNID
						+ " with realEventUNID " + realEventUNID);
			}
			// The invite must load, be valid and not be deleted for the ghost linkage to stay.
			ghostedInviteDoc = cs.getDocumentByGUID(realEventUNID);
			// verify the ghost link and invite agree
			isValidParentDoc = (null != ghostedInviteDoc) && ghostedInviteDoc.isValid() && !ghostedInviteDoc.isDeleted();

			// make sure this is a repeating event and if so that ghosting is
			// allowed
			isGhostRepeating = isValidParentDoc && EventUtil.isRepeating(ghostedInviteDoc, cs);
			// The linkage is dropped when the invite is gone, refuses ghosting, or the ghosting
			// feature is off; the ghost entry becomes a deletion and loses its link and calendar
			// items.
			if (!isValidParentDoc || !canBeGhostedNonRepeating(ghostedInviteDoc)
					|| !Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(cs.getActingUserName())) {
				// The parent doc can no longer be ghosted, remove the ghost
				// linkage.
				ghostDocUNID = null;
				setToDeleted();
				cs.removeField(masterDoc, "ILNT_GhostInviteUNID");
				cs.removeField(masterDoc, "ILNT_CalendarDateTime");
				cs.updateDocument(masterDoc);
				hasDatesOnCalendar = false;
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1111, 0, "Removing ghost document.");
				}
			} else {
				String parentNoticeType = cs.getFieldAsString(ghostedInviteDoc, "NoticeType");
				String parentBusyPriority = cs.getFieldAsString(ghostedInviteDoc, "$BusyPriority");
				repeatingNeverAccepted = isGhostRepeating
						&& ("I".equalsIgnoreCase(parentNoticeType)
								|| "L".equalsIgnoreCase(parentNoticeType) || (null == parentBusyPriority && ("R"
								.equalsIgnoreCase(parentNoticeType) || "S"
									.equalsIgnoreCase(parentNoticeType))));
				// Responses are read only when the session supports ghosting; otherwise coll stays
				// null and the child loop is skipped.
				if (ghostedInviteDoc != null
						&& (cs.getCafSession().getTSSSession().isPrimeSync() || cs.getCafSession().supportsCalendarGhosting(true))) {
					coll = ghostedInviteDoc.getResponses();
				}
			}
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1116, 0, "Processing document "
						+ masterDoc.getUniversalID());
			}
			// Only non-ghost masters ask the store for conflict handling when iterating children.
			coll = masterDoc.getResponses();
			checkForConflicts = true;
		}
		// Notice maxima start at 0 and invite maxima at -1, so a lone unanswered invite with
		// sequence 0 still raises the invite maximum to 0.
		int maxNoticeSeqNumber = 0;
		int maxInviteSeqNumber = -1;
		if (coll != null) {
			// The second argument to getFirstDocument is true for both kinds of master; only
			// checkForConflicts varies.
			Document aSlave = cs.getFirstDocument(coll, true, checkForConflicts);
			while (aSlave != null) {
				// tempDoc keeps the handle of a skipped child so it can be recorded and closed
				// after advancing; accepted children set it to null because a list now owns them.
				Document tempDoc = aSlave;
				if (!aSlave.isValid()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1134, 0, "Ignoring invalid slave doc "
								+ aSlave.getUniversalID() + " noteId " + ContentStore.getIntNoteId(aSlave));
					}
				} else if (cs.isDeleted(aSlave)) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1139, 0, "Ignoring deleted slave doc "
								+ aSlave.getUniversalID() + " noteId " + ContentStore.getIntNoteId(aSlave));
					}
				} else if (aSlave.hasItem("$Conflict")) {
					// Automatically delete ghosts of notices which are
					// ghost linked and conflicts
					try {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1146, 0,
									"Check whether conflict slave doc is ghost linked invitation " + aSlave.getUniversalID() + " noteId "
											+ ContentStore.getIntNoteId(aSlave));
						}
						// A conflict copy that is an invite notice linked to a ghost other than
						// the master's has that ghost deleted and its own link removed; errors
						// here are only logged.
						if (cs.hasField(aSlave, "ILNT_GhostUNID")
								&& "Notice".equalsIgnoreCase(cs.getFieldAsString(aSlave, "Form"))
								&& "I".equalsIgnoreCase(cs.getFieldAsString(aSlave, "NoticeType"))) {
							String conflictGhostLink = cs.getFieldAsString(aSlave, "ILNT_GhostUNID");
							String masterGhostLink = cs.getFieldAsString(masterDoc, "ILNT_GhostUNID");
							if (masterGhostLink == null || masterGhostLink.equals(conflictGhostLink) == false) {
								Document ghostToDelete = cs.getDocumentByGUID(conflictGhostLink);
								cs.removeField(aSlave, "ILNT_GhostUNID");
								cs.updateDocument(aSlave);
								cs.deleteDocument(ghostToDelete, true, false);
								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1161, 0, "Deleted ghost doc "
											+ conflictGhostLink + " and removed ghost linkage from conflict doc");
								}
							}
						}
					} // just log possible errors while trying to remove ghost
						// from conflict notice
					catch (CAException ignoreErr) {
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1168, 0,
									"Ignore errors to removing ghost from conflict documents", ignoreErr);
						}

					}
				}

				else {
					String slaveDocNoticeType = cs.getFieldAsString(aSlave, "NoticeType");
					// Children with NoticeType "0" are skipped and later closed like invalid or
					// deleted ones.
					if ("0".equals(slaveDocNoticeType)) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1176, 0, "Ignoring slave doc "
									+ aSlave.getUniversalID() + " with notice type " + slaveDocNoticeType + " noteId "
									+ ContentStore.getIntNoteId(aSlave));
						}
					} else {
						tempDoc = null;
						String slaveDocForm = cs.getFieldAsString(aSlave, "Form");
						String CSFlags = cs.getFieldAsString(aSlave, "$CSFlags");
						// An 'i' in $CSFlags marks an event child, which counts as a slave of an
						// Appointment master even when its form differs.
						boolean isEventChild = (null != CSFlags && CSFlags.indexOf('i') != -1);
						if ((slaveDocForm != null)
								&& (slaveDocForm.equals(getDocFormName()) || (isEventChild && "Appointment"
										.equalsIgnoreCase(getDocFormName())))) {
							if (slaveDocs == null) {
								slaveDocs = new ArrayList<Document>();
							}
							if (aSlave.isEncrypted()) {
								anySlaveEncrypted = true;
							}
							if ("1".equals(cs.getFieldAsString(aSlave, "OnlineMeeting"))) {
								anySlaveOnlineMeeting = true;
							}
							// if any of the slaves is prevented from replies,
							// set flag to prevent from replies on inbox
							if ("1".equals(cs.getFieldAsString(aSlave, "$PreventReplies"))) {
								anyPreventReplies = true;
							}
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1209, 0,
										"Adding slave doc " + aSlave.getUniversalID() + " with notice type " + slaveDocNoticeType
												+ ", form name " + slaveDocForm + ", isEventChild=" + isEventChild + ", isEncrypted="
												+ aSlave.isEncrypted());
							}
							slaveDocs.add(aSlave);
							Value datesOnCalendar = cs.getField(aSlave, "CalendarDateTime");
							// Any slave with calendar dates makes the result true; the time zone
							// check runs only while timezoneToUse is still null and the
							// configuration flag is on.
							if (datesOnCalendar != null && datesOnCalendar.size() > 0) {
								hasDatesOnCalendar = true;
								if ((null == timezoneToUse)
										&& (Configuration.NTS_TIMEZONE_FIND_FOR_CURRENT_YEAR.getBoolean() == true)) {
									String timezoneStr = cs.getFieldAsString(aSlave, "StartTimeZone");
									if ((null != timezoneStr) && (false == timezoneStr.isEmpty())) {
										// only check timezone fields for the
										// current year
										List<Date> dates = datesOnCalendar.getValues();
										// Date.getYear returns the year minus 1900 on both sides,
										// so the comparison still matches the current calendar
										// year.
										int currentYear = new Date().getYear();
										for (Date date : dates) {
											if (date.getYear() == currentYear) {
												timezoneToUse = TimeZoneUtil.checkForDeviceTimzoneTZID(masterDoc, cs, timezoneStr);
												break;
											}
										}
									}
								}
							}
						} else {
							// Event children that are not slaves go into both otherSlaveDocs and
							// noticeChildDocs.
							if (otherSlaveDocs == null) {
								otherSlaveDocs = new ArrayList<Document>();
							}
							if (isEventChild && noticeChildDocs == null) {
								noticeChildDocs = new ArrayList<Document>();
							}
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1252, 0,
										"Adding other slave doc " + aSlave.getUniversalID() + " with notice type " + slaveDocNoticeType
												+ ", form name " + slaveDocForm);
							}
							otherSlaveDocs.add(aSlave);
							if (isEventChild) {
								noticeChildDocs.add(aSlave);
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1258, 0,
											"Adding noticeChildDoc " + aSlave.getUniversalID() + " with notice type " + slaveDocNoticeType
													+ ", form name " + slaveDocForm);
								}
							}
							// Check if this child document is an invite. If yes,
							// add the dates in Invite to Ghost Doc.
							if (processingGhostEvent) {
								// For ghosts, track the highest SequenceNum or UpdateSeq among
								// notices; an unanswered invite (no RespActTaken, no ILNT_Action)
								// lifts the invite maximum to the running notice maximum. Example:
								// a notice with 2, then an invite with 1, gives both maxima 2.
								if ("Notice".equalsIgnoreCase(slaveDocForm)) {
									int seqMaxThisNotice = Math.max(cs.getFieldAsInteger(aSlave, "SequenceNum"),
											cs.getFieldAsInteger(aSlave, "UpdateSeq"));
									maxNoticeSeqNumber = Math.max(maxNoticeSeqNumber, seqMaxThisNotice);
									if (("I".equals(slaveDocNoticeType) || "L"
											.equals(slaveDocNoticeType)) && (false == cs.hasField(aSlave, "RespActTaken"))
											&& (false == cs.hasField(aSlave, "ILNT_Action"))
											&& (maxNoticeSeqNumber > maxInviteSeqNumber)) {
										maxInviteSeqNumber = maxNoticeSeqNumber;
									}
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1280, 0,
												maxNoticeSeqNumber + ", " + seqMaxThisNotice + ", " + maxInviteSeqNumber);
									}
								}
								// Rescheduled dates from every invite-type child are merged into
								// the ghost document.
								if ("I".equalsIgnoreCase(slaveDocNoticeType)
										|| "L".equalsIgnoreCase(slaveDocNoticeType)) {
									addDatesToGhostingDoc(aSlave, masterDoc);
								}

								// count the canceled instances of a repeating
								// ghosted event
								if (isGhostRepeating && "C".equalsIgnoreCase(slaveDocNoticeType)) {
									// Each cancel notice overwrites the count with its own
									// RepeatDates size rather than adding to it.
									Value cancelDates = cs.getField(aSlave, "RepeatDates");
									if (null != cancelDates) {
										countOfCanceledInstances = cancelDates.size();
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1298, 0,
													"count of canceled instances: " + countOfCanceledInstances);
										}
									}
								}
							}
						}
						// check for cancel all
						if (EventUtil.isCancelAll(aSlave, cs, false)) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1308, 0, "Cancel all notice found");
							}
							// Checked for every accepted child, whether it was filed as a slave or
							// another child.
							cancelAllFound = true;
						}
					}
				}
				// The next child is fetched before the skipped one is recorded as already done and
				// closed.
				aSlave = cs.getNextDocument(coll, true, true);
				if (null != tempDoc) {
					if (null != getSessionInfo()) {
						getSessionInfo().addToAlreadyDone(ContentStore.getIntNoteId(tempDoc));
					} else {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1322, 0,
									"Could not add noteId " + ContentStore.getIntNoteId(tempDoc) + " to alreadyDone list");
						}
					}
					cs.closeDocument(tempDoc);
				}
			}

			// all instances canceled counts as a cancel all
			if (!cancelAllFound && countOfCanceledInstances > 0) {
				// Example: a cancel notice listing 3 dates and a master with 3 RepeatDates counts
				// as a cancel of the whole series.
				Value eventDates = cs.getField(masterDoc, "RepeatDates");
				if ((null != eventDates) && (countOfCanceledInstances >= eventDates.size())) {
					cancelAllFound = true;
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1337, 0,
								"cancelAllFound set based on countOfCanceledInstances of " + countOfCanceledInstances);
					}
				}
			}

			// Check for remove all in the last other slave document
			if (!cancelAllFound && (null != otherSlaveDocs) && (false == otherSlaveDocs.isEmpty())) {
				// Only the last other-child document is tested in remove mode.
				int ndx = otherSlaveDocs.size() - 1;
				Document checkLastDocRemove = otherSlaveDocs.get(ndx);
				if (EventUtil.isCancelAll(checkLastDocRemove, cs, true)) {
					removeAllFound = true;
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1349, 0, "Remove all notice found");
					}
				}
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1352, 0, "repeatingNeverAccepted: "
						+ repeatingNeverAccepted);
			}

			ContentStore.recycleDominoObject(coll);
		}
		// A normal master still linked to a ghost drops it when it has calendar dates, a
		// remove-all was found, it is an Appointment with CalendarDateTime, or it is a cancel
		// notice.
		if (!processingGhostEvent && masterDoc.hasItem("ILNT_GhostUNID")) {
			// The parent no longer needs a ghost, remove the ghost document
			// and the linkage to it
			if (hasDatesOnCalendar || removeAllFound
					|| (masterDoc.hasItem("CalendarDateTime") && "Appointment".equalsIgnoreCase(cs.getFieldAsString(masterDoc, "Form")))
					|| ("Notice".equalsIgnoreCase(cs.getFieldAsString(masterDoc, "Form"))
							&& "C".equalsIgnoreCase(cs.getFieldAsString(masterDoc, "NoticeType")))) {
				String unidOfGhostDoc = cs.getFieldAsString(masterDoc, "ILNT_GhostUNID");
				Document ghostDoc = cs.getDocumentByGUID(unidOfGhostDoc);
				if (null != ghostDoc && ghostDoc.isValid()) {
					cs.removeField(masterDoc, "ILNT_GhostUNID");
					if (removeAllFound) {
						cs.setField(masterDoc, "ILNT_Action", "CANCEL");
					}
					cs.updateDocument(masterDoc);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1377, 0,
								"Removed linkage to ghost document from parent.");
					}
					// When deleting the ghost fails it is unlinked from the invite instead, so it
					// no longer refers to it.
					try {
						cs.deleteDocument(ghostDoc, true, false);
					} catch (Exception ext) {
						// Some problem deleting the ghost doc, remove
						// linkage to the invite doc
						cs.removeField(ghostDoc, "ILNT_GhostInviteUNID");
						cs.removeField(ghostDoc, "ILNT_CalendarDateTime");
						cs.updateDocument(ghostDoc);
					}
				}
				ContentStore.recycleDominoObject(ghostDoc);
			}
		} else {
			if (processingGhostEvent) {

				// For a ghost entry the linkage is removed when the invite now shows dates, is
				// canceled or removed, was declined or removed while not repeating, or as a
				// repeating event no longer qualifies.
				if (hasDatesOnCalendar || cancelAllFound || removeAllFound
						|| isDeclinedOrRemovedNonRepeat(ghostedInviteDoc, maxNoticeSeqNumber, maxInviteSeqNumber)
						|| (isGhostRepeating && !canBeGhostedRepeating(ghostedInviteDoc, repeatingNeverAccepted))) {
					ghostDocUNID = null;
					setToDeleted();
					cs.removeField(masterDoc, "ILNT_GhostInviteUNID");
					cs.removeField(masterDoc, "ILNT_CalendarDateTime");
					cs.updateDocument(masterDoc);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1410, 0,
								"Removing ghost linkage to parent event");
					}
					hasDatesOnCalendar = false;
				}

				// A surviving ghost whose invite lacks the back-link gets it written; the invite
				// is saved through the three-argument updateDocument, whose false result is
				// handled as a conflict.
				if (null != ghostDocUNID && false == cs.hasField(ghostedInviteDoc, "ILNT_GhostUNID")) {
					cs.setField(ghostedInviteDoc, "ILNT_GhostUNID", ghostDocUNID);
					if (cancelAllFound) {
						cs.setField(masterDoc, "ILNT_Action", "CANCEL");
					}
					if (cs.updateDocument(ghostedInviteDoc, false, false)) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1428, 0,
									"Adding ghost link to parent document.");
						}
						// The ghost link is stored on the parent now, the
						// saved DB entry is no longer needed.
						try {
							// Once the invite holds the link, the stored database record for it is
							// deleted; a pool shortage is logged at info and persistence errors at
							// severe, and neither stops the scan.
							DeleteInvInfo.execute(cs.getCafSession().getAccountID(), EventUtil.getGhostDocDBKey(realEventUNID));
						} catch (DBConnectionsAllUsedException e) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1435, 0, e);
							}
						} catch (PersistenceException e) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1439, 0, e);
							}
						}
					} else {
						// A conflict occured, the document wasn't saved.
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1444, 0,
									"Document not saved due to conflict, could not add ghost link to parent doc.");
						}
					}
				}
			}
		}
		ContentStore.recycleDominoObject(ghostedInviteDoc);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "Entry", "findChildDocs", 1450, 0, hasDatesOnCalendar);
		}
		return hasDatesOnCalendar;
	}

	/**
	 * Returns the merge flag set by setNeedMerge.
	 */
	public final boolean getbMerge() {
		return needMerge;
	}

	public final ContentStore getContentStoreContext() {
		return cs;
	}

	public final ConverterInfo getConverterInfo() {
		return converterInfo;
	}

	public final String getDocFormName() {
		return docFormName;
	}

	public final void setDocFormName(String s) {
		docFormName = s;
	}

	/**
	 * Returns null for names never stored.
	 */
	public final Object getExtraInfo(String name) {
		Object o;
		synchronized (extra) {
			o = extra.get(name);
		}
		return o;
	}

	public final String getGUID() {
		return guid;
	}

	/**
	 * A null-GUID override wins over the real GUID when one was set.
	 */
	public final String getReturnGUID() {
		if (returnguid != null) {
			return returnguid;
		} else {
			return guid;
		}
	}

	public final int getInfoType() {
		return infoType;
	}

	public final void setInfoType(int iType) {
		infoType = iType;
	}

	/**
	 * Order of sources: the batch modification date, then the store's date for processedDoc, then
	 * the current time; store errors are swallowed.
	 */
	public final Date getLastModified() {
		Date ret = null;
		try {
			if (documentModificationDate == 0) {
				ret = cs.getLastModified(processedDoc);
			} else {
				ret = new Date(documentModificationDate);
			}
		} catch (CAException e) {
		}
		if (ret == null) {
			ret = new Date();
		}
		return ret;
	}

	/**
	 * Always asks the store for processedDoc and ignores the batch date; falls back to the current
	 * time.
	 */
	public final Date getRealLastModified() {
		Date ret = null;
		try {
			ret = cs.getLastModified(processedDoc);
		} catch (Exception e) {
		}
		if (ret == null) {
			ret = new Date();
		}
		return ret;
	}

	public final long getLastModifiedAsLong() {
		return documentModificationDate;
	}

	public final String getMainFolderName() {
		return mainFolderName;
	}

	public final Document getMasterDoc() {
		return masterDoc;
	}

	public final Document getOriginalDoc() {
		return originalDoc;
	}

	public final Document getUnencryptedCopy() {
		return unencryptedCopy;
	}

	public final List<Document> getObsoleteDocs() {
		return obsoleteDocs;
	}

	/**
	 * Null documents are ignored; every copy added here is deleted permanently by close, delete or
	 * update.
	 */
	public final void addRichTextCopyDoc(Document doc) {
		if (null != doc) {
			if (null == richTextCopyDocs) {
				richTextCopyDocs = new ArrayList<Document>();
			}
			richTextCopyDocs.add(doc);
		}
	}

	/**
	 * No effect on a null document or an empty list. Example: [a, b] with c gives [a, c]; b is not
	 * closed here.
	 */
	public final void replaceLastRichTextCopyDoc(Document doc) {
		if ((null != doc) && (null != richTextCopyDocs) && (false == richTextCopyDocs.isEmpty())) {
			richTextCopyDocs.set(richTextCopyDocs.size() - 1, doc);
		}
	}

	public final Document getProcessedDoc() {
		return processedDoc;
	}

	public final List<Document> getSlaveDocs() {
		return slaveDocs;
	}

	/**
	 * Returns the live list when only one kind exists and a new combined list when both exist;
	 * null when neither exists.
	 */
	public final List<Document> getAllChildDocs() {
		if (noticeChildDocs == null) {
			return slaveDocs; // children only
		} else if (slaveDocs == null) {
			return noticeChildDocs; // notice children only
		} else {
			// children and notice children
			List<Document> allChildDocs = new ArrayList<Document>(slaveDocs);
			allChildDocs.addAll(noticeChildDocs);
			return allChildDocs;
		}
	}

	public final List<Document> getOtherSlaveDocs() {
		return otherSlaveDocs;
	}

	/**
	 * Builds the sync status for syncObj: ForceDeleteStatus when the email was sent, reporting
	 * getReturnGUID, plus the user message and the original message's extra status when present.
	 */
	public final Status getStatusObject(short stype, short serr, SyncObj syncObj) {
		Status status = null;

		switch (statusType) {
		case STATUS_EMAILSENT:
			status = new ForceDeleteStatus(stype, serr);
			break;

		default:
			status = new Status(stype, serr);
			break;
		}

		status.setLGUID(syncObj.getLGUID());
		status.setGUID(getReturnGUID(), syncObj.getDatabaseURI());
		status.setActionType(syncObj.getActionType());

		// The database URI is cast to MappedURI to carry the parent folder; the same URI object
		// was already handed to the status above.
		if (syncObj.getParentFolderGuid() != null) {
			((MappedURI) syncObj.getDatabaseURI()).setFolderName(syncObj.getParentFolderGuid());
		}

		if ((null != userErrorMessage) && (0 < userErrorMessage.length())) {
			status.setUserMessage(userErrorMessage);
		}
		if (extraStatus != null) {
			status.addExtraStatus(extraStatus);
		}
		return status;
	}

	public final SyncObjStore getSessionInfo() {
		return sessioninfo;
	}

	public final boolean getUseMailSend() {
		return useMailSend;
	}

	public final boolean getDoNotSend() {
		return doNotSend;
	}

	public final boolean getExcludeEventFromAll() {
		return excludeEventFromAll;
	}

	public final String getPreferredTimezoneStr() {
		return timezoneToUse;
	}

	public final boolean getPreventRepliesFromInbox() {
		return preventReplies;
	}

	public final boolean hasAttachments() {
		return eventHasAttachments;
	}

	public final boolean isValid() {
		return isValid;
	}

	public final void setValid(boolean bisValid) {
		isValid = bisValid;
	}

	/**
	 * Converter info must come from the template and type before createDocument runs, since
	 * compound flag and form name are read from it.
	 */
	private final void init(ContentStore contentStore, int infoType, boolean createDoc) throws CAException {
		cs = contentStore;
		converterInfo = ConverterRegistry.getConverterInfo(contentStore.getDesignTemplateName(), infoType);
		this.infoType = infoType;
		compoundEntryFlag = converterInfo.isCompoundEntry();
		docFormName = converterInfo.getDocFormName();
		if (createDoc) {
			createDocument();
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "init", 1947, 0, "A new Entry has been initialized " + this.toString());
		}
	}

	/**
	 * useGUID true treats the identifier as a UNID, false as a hex note ID.
	 */
	private final void init(String itemGUID, ContentStore contentStore, boolean useGUID) throws CAException {
		cs = contentStore;
		openDocument(itemGUID, useGUID);
	}

	/**
	 * @return Returns the resync flag.
	 */
	public final boolean needsResync() {
		return resync;
	}

	/**
	 * @return Returns the userErrorMessage.
	 */
	public final String getUserErrorMessage() {
		return userErrorMessage;
	}

	/**
	 * @param newUserErrorMessage
	 *            The userErrorMessage to set.
	 */
	public void setUserErrorMessage(String newUserErrorMessage) {
		userErrorMessage = newUserErrorMessage;
	}

	/**
	 * @return true if any of the obsolete slaves was encrypted
	 */
	public boolean anyObsoleteSlaveEncrypted() {
		return anyObsoleteEncrypted;
	}

	/**
	 * @return true if any of the obsolete slaves was an online meeting
	 */
	public boolean anyObsoleteOnlineMeeting() {
		return anyObsoleteOnlineMeeting;
	}

	/**
	 * @return true if any slave is prevented from replies
	 */
	public boolean anyPreventReplies() {
		return anyPreventReplies;
	}

	public final boolean isCompoundEntry() {
		return compoundEntryFlag;
	}

	public final boolean isDeleted() {
		return deletedFlag;
	}

	public final boolean isNewEntry() {
		return newEntryFlag;
	}

	/**
	 * Tests the entry's own guid, not the return GUID.
	 */
	public boolean isNullGuid() {
		return isNullGuid(guid);
	}

	/**
	 * Utility api to check if given GUID is a Null GUID.
	 * 
	 * @param GUID
	 * @return true if the GUID starts with the null GUID prefix
	 */
	public final static boolean isNullGuid(String GUID) {
		// Null is not a null GUID; "X123" is.
		if (GUID == null) {
			return false;
		}
		return GUID.startsWith(NULLGUID);
	}

	/**
	 * A null identifier throws; a null-prefixed GUID becomes a deletion without store access;
	 * anything else is loaded and passed to setDocument.
	 */
	private final void openDocument(String itemGUID, boolean useGUID) throws CAException {
		String workingGUID = itemGUID;
		if (workingGUID == null) {
			String debugInfo = "ItemGUID is NULL" + crlf + toString();
			throw new CAException((short) 201, (short) 24, "", debugInfo);
		} else if (isNullGuid(workingGUID)) {
			// setDocument is skipped on this path, so guid is kept as given.
			guid = workingGUID;
			setToDeleted();
			// setDocument is not called in this case, initialize the
			// fields it would set.
			newEntryFlag = false;
			compoundEntryFlag = false;
			docFormName = null;
			converterInfo = null;
			return;
		} else {
			try {
				if (useGUID) {
					processedDoc = cs.getDocumentByGUID(workingGUID);
					noteIDStr = ContentStore.getStringNoteId(processedDoc);
				} else {
					// When loaded by note ID, workingGUID is replaced with the document's UNID for
					// setDocument.
					noteIDStr = workingGUID;
					processedDoc = cs.getDocumentByID(workingGUID);
					workingGUID = cs.getGUID(processedDoc);
				}
				// A missing or empty note ID leaves noteID 0; "1A" gives 26.
				if (null != noteIDStr && noteIDStr.length() > 0) {
					noteID = Integer.valueOf(noteIDStr, 16).intValue();
				} else {
					noteID = 0;
				}
			} catch (NumberFormatException numEx) {
				// A bad hex note ID only clears the ID; the loaded document still reaches
				// setDocument.
				String debugInfo = "NumberFormatException converting NoteId=" + noteIDStr + " " + numEx.getLocalizedMessage() + crlf
						+ toString();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "openDocument", 2136, 0, debugInfo, numEx);
				}
				noteIDStr = null;
				noteID = 0;
			} catch (CAException cae) {
				// Load failure: the entry becomes a deletion unless the server cannot be pinged,
				// in which case the error is rethrown so an outage is not taken for a deleted
				// document.
				if (null != processedDoc) {
					ContentStore.recycleDominoObject(processedDoc);
				}
				processedDoc = null;
				deletedFlag = true;

				// Check for server not reachable; otherwise the document is
				// treated as deleted.
				DominoServerPingInfo pingInfo = DominoServerPingInfo.getReachable(cs.getServerName());
				if (!pingInfo.isReachable()) {
					String msg = MsgResource.getDeviceMessage("NTS_ADDIN_MAIL_REPLICAS_IS_NOT_REACHABLE", Locale.ENGLISH,
							cs.getServerName(), Integer.toHexString(pingInfo.getStatus()), Dispatch.getNativeAccess()
									.getAPIErrorString(pingInfo.getStatus()));
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.dca.access", "Entry", "openDocument", 2159, 0, msg);
					}
					// Return this in the CAF status.
					throw cae;
				} else if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.access", "Entry", "openDocument", 2152, 0, "Treating document as deleted GUID="
							+ workingGUID);
				}
			}
		}
		// Also reached after a swallowed load failure; processedDoc is then null and setDocument
		// marks the entry deleted.
		setDocument(processedDoc, workingGUID);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "Entry", "openDocument", 2166, 0, itemGUID, processedDoc, noteIDStr);
		}
	}

	/**
	 * Moves all slaves to the obsolete list, which update then deletes; the encryption and
	 * online-meeting flags are handed over, replacing the obsolete ones.
	 */
	public void removeAllSlaveDocs() {
		if (slaveDocs != null) {
			if (obsoleteDocs == null) {
				obsoleteDocs = new ArrayList<Document>();
			}
			obsoleteDocs.addAll(slaveDocs);
			slaveDocs = null;
			anyObsoleteEncrypted = anySlaveEncrypted;
			anyObsoleteOnlineMeeting = anySlaveOnlineMeeting;
			anySlaveEncrypted = false;
			anySlaveOnlineMeeting = false;
		} else if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "removeAllSlaveDocs", 2192, 0, "slaveDocs = null");
		}
	}

	/**
	 * Undoes removeAllSlaveDocs, appending obsolete documents to the slaves and handing the flags
	 * back.
	 */
	public void restoreAllSlaveDocs() {
		if (obsoleteDocs != null) {
			if (slaveDocs == null) {
				slaveDocs = new ArrayList<Document>();
			}
			slaveDocs.addAll(obsoleteDocs);
			obsoleteDocs = null;
			anySlaveEncrypted = anyObsoleteEncrypted;
			anySlaveOnlineMeeting = anyObsoleteOnlineMeeting;
			anyObsoleteEncrypted = false;
			anyObsoleteOnlineMeeting = false;
		} else if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "restoreAllSlaveDocs", 2219, 0, "obsoleteDocs = null");
		}
	}

	/**
	 * Removes the first matching name from folderNameList and from additionalFoldersNameList; the
	 * additional document list is left as it is.
	 */
	public void removeFolderFromList(String foldername) {
		if (folderNameList != null) {
			folderNameList.remove(foldername);
		}
		if (additionalFoldersNameList != null) {
			additionalFoldersNameList.remove(foldername);
		}
	}

	/**
	 * Recycles the current handle before reopening.
	 */
	public void reopenDocument(String globalUid) throws CAException {
		reopenDocument(globalUid, true);
	}

	/**
	 * @param globalUid
	 * @param bRecycleOld
	 *            Only set to 'false' if the mailfile connection is about to be
	 *            closed.
	 * @throws CAException
	 */
	public void reopenDocument(String globalUid, boolean bRecycleOld) throws CAException {
		// Reloads by UNID and makes it the master as well; slave lists are untouched. On failure
		// the entry becomes a deletion and the error is rethrown with this entry's dump appended.
		try {
			// Close reference to current document.
			if (bRecycleOld) {
				ContentStore.recycleDominoObject(processedDoc);
			}
			processedDoc = cs.getDocumentByGUID(globalUid);
			masterDoc = processedDoc;
		} catch (CAException caEx) {
			processedDoc = null;
			setToDeleted();
			String debugInfo = " Document could not be reopened. Doc=" + globalUid + crlf + toString();
			caEx.appendDebugInfo(debugInfo);
			throw caEx;
		}
	}

	/**
	 * Re-open original doc.
	 * 
	 * @throws CAException
	 */
	public void reopenOrigDocument() throws CAException {
		// The UNID is read before closing because the handle cannot be used afterwards; a failed
		// reopen leaves originalDoc null and throws.
		if (null != originalDoc) {
			try {
				// Close reference to current original doc.
				String originalUNID = originalDoc.getUniversalID();
				cs.closeDocument(originalDoc);
				originalDoc = cs.getDocumentByGUID(originalUNID);
			} catch (Exception e) {
				originalDoc = null;
				throw new CAException("Original document could not be reopened." + crlf + toString(), e);
			}
		}
	}

	public final void setNeedMerge(boolean merge) {
		needMerge = merge;
	}

	public final void setExtraInfo(String name, Object info) {
		synchronized (extra) {
			extra.put(name, info);
		}
	}

	/**
	 * Setting both flags makes the deletion stick through later setDocument calls.
	 */
	public final void setToDeleted() {
		deletedFlag = true;
		trustDeleteFlag = true;
	}

	public final void setAssociatedDocument(Document doc) {
		// The associated entry shares this entry's store; a failing setDocument is logged and the
		// partly set entry is kept.
		associatedDoc = new Entry();
		associatedDoc.cs = cs;
		try {
			associatedDoc.setDocument(doc);
		} catch (CAException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "setAssociatedDocument", 2369, 0, e);
			}
		}
	}

	public final void setAssociatedDocument(Entry doc) {
		associatedDoc = doc;
	}

	/**
	 * Derives the GUID from the document itself before delegating.
	 */
	public final void setDocument(Document doc) throws CAException {
		setDocument(doc, cs.getGUID(doc));
	}

	/**
	 * Loads pDoc into the entry: decides deletion, normalizes the form, picks converter info,
	 * resolves master and children, then recomputes the main folder name.
	 */
	private final void setDocument(Document pDoc, String itemGUID) throws CAException {
		processedDoc = pDoc;
		// Deletion when the document is null, is a deletion stub with empty toString, was trusted
		// as deleted, or is deleted while trash sync is off for the acting user.
		if ((processedDoc == null)
				|| (processedDoc.toString().isEmpty() && cs.isDeleted(processedDoc))
				|| (trustDeleteFlag && deletedFlag)
				|| (cs.isDeleted(processedDoc) && !Gatekeeper.TRASH_SYNC.isFeatureEnabled(cs.getActingUserName()))) {
			// Force the entry to be treated as a deletion if the document
			// doesn't load for some reason
			// don't process trash notes
			guid = itemGUID;
			setToDeleted();
			newEntryFlag = false;
			compoundEntryFlag = false;
			docFormName = null;
			converterInfo = null;
		} else {
			// A loaded document clears both deletedFlag and newEntryFlag; trustDeleteFlag was
			// already checked above.
			deletedFlag = false;
			newEntryFlag = false;
			docFormName = cs.getDocFormTypeName(processedDoc);

			if ("ILNT_Appointment".equalsIgnoreCase(docFormName)) {
				docFormName = "Appointment";
			}
			if ("Notice".equalsIgnoreCase(docFormName) && cs.hasField(processedDoc, "NoticeType")) {
				String noticeType = cs.getFieldAsString(processedDoc, "NoticeType");
				// only treat a repeating notice as appointment if it is not
				// an invite or a decline, and if CSFlags is absent or
				// contains 'c'.
				if ((!"R".equalsIgnoreCase(noticeType) || !cs.getCafSession().getTssDeviceType().isAppleActiveSyncDevice())
						&& !"I".equalsIgnoreCase(noticeType)
						&& !"D".equalsIgnoreCase(noticeType)
						&& (!cs.hasField(processedDoc, "$CSFlags") || cs.getFieldAsString(processedDoc, "$CSFlags").contains("c"))
						&& EventUtil.isRepeating(processedDoc, cs)) {
					docFormName = "Appointment";
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.dca.access", "Entry", "setDocument", 2457, 0,
								"special case appointment handling of master with Notice form value, guid=" + guid + ".");
					}
				}
			}
			// Without converter info for the form the entry is non-compound and infoType keeps its
			// earlier value.
			converterInfo = ConverterRegistry.getConverterInfo(cs.getDesignTemplateName(), docFormName);
			if (converterInfo != null) {
				compoundEntryFlag = converterInfo.isCompoundEntry();
				infoType = converterInfo.getInfoType();
			} else {
				compoundEntryFlag = false;
			}

			// Banned documents or children of banned parents throw, so the client receives a
			// status for them.
			if (cs.isParentBanned(processedDoc)) {
				String debugInfo = "Skipping Document(" + cs.getGUID(processedDoc) + ") because either it is " + "banned or its parent "
						+ cs.getFieldAsString(processedDoc, "ApptUNID") + " is banned.";
				// Need to throw CAF Status so that client knows about this.
				throw new CAException((short) 511, (short) 41, debugInfo, "");
			} else {
				// Compound forms resolve master and children; others are their own master.
				if (compoundEntryFlag) {
					findLinkedDocs(processedDoc, itemGUID);
				} else {
					guid = itemGUID;
					masterDoc = processedDoc;

					// A ghosted parent notice that was declined, removed or
					// canceled no longer needs its ghost: remove the linkage
					// from the ghost document.
					if ("Notice".equalsIgnoreCase(docFormName) && cs.hasField(masterDoc, "ILNT_GhostUNID")
							&& itemGUID.equals(cs.getFieldAsString(masterDoc, "ApptUNID"))) {
						// Reached for a parent notice (ApptUNID equal to its own UNID) that is
						// linked to a ghost.
						String nType = cs.getFieldAsString(masterDoc, "NoticeType");
						boolean removeGhost = false;
						String unidGhost = "";
						String orgStatus = cs.getFieldAsString(masterDoc, "ORGStatus");
						unidGhost = cs.getFieldAsString(masterDoc, "ILNT_GhostUNID");

						// For types R, D, or S with ORGStatus missing or "5", the ghost is dropped
						// when no unapplied notice remains, or for a non-repeating R whose notices
						// reach at most the master's SequenceNum; e.g. notices max 2 and master 3.
						if ("R".equalsIgnoreCase(nType)
								|| "D".equalsIgnoreCase(nType)
								|| ("S".equalsIgnoreCase(nType) && (null == orgStatus || "5"
										.equalsIgnoreCase(orgStatus)))) {
							List<Document> childDocs = new ArrayList<Document>();
							List<Document> noticeDocs = new ArrayList<Document>();
							int noticeDocMaxSeqNum = EventUtil.getEventLists(cs, masterDoc, childDocs, noticeDocs);

							boolean repeat = EventUtil.isRepeating(masterDoc, cs);

							Map<Date, EventInstanceSeqData> eventSeqNumbers = new HashMap<Date, EventInstanceSeqData>();
							CalendarEvent.getEventSeqNumbers(masterDoc, childDocs, cs, repeat, eventSeqNumbers, null, null, null);

							eventSeqNumbers = null != eventSeqNumbers && !eventSeqNumbers.isEmpty() ? eventSeqNumbers : null;
							List<Document> notices = CalendarEvent.removeOODNotices(cs, noticeDocs, false, new ArrayList<String>(),
									eventSeqNumbers, repeat, false);
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "setDocument", 2526, 0,
										"Number of unapplied: " + (null != notices ? notices.size() : 0));
							}
							// removeOODNotices returning null counts as no unapplied notices.
							removeGhost = (null == notices || notices.isEmpty())
									|| (!repeat && "R".equalsIgnoreCase(nType) && noticeDocMaxSeqNum <= cs.getFieldAsInteger(masterDoc,
											"SequenceNum"));
							cs.closeDocuments(childDocs);
							cs.closeDocuments(noticeDocs);
						}
						// A cancel notice always drops the ghost linkage; the ghost document
						// survives but loses its invite link and calendar items.
						if (removeGhost || "C".equalsIgnoreCase(nType)) {
							Document ghost = cs.getDocumentByGUID(unidGhost);
							if (null != ghost && false == cs.isDeleted(ghost) && cs.hasField(ghost, "ILNT_GhostInviteUNID")) {
								cs.removeField(ghost, "ILNT_GhostInviteUNID");
								cs.removeField(ghost, "ILNT_CalendarDateTime");
								cs.updateDocument(ghost);
							}
						}
					}
				}
			}

			// Events, tasks and contacts are not kept in folders, so any recorded folder names are
			// cleared.
			if ((getInfoType() == ActionConstants.FIELD_TYPE_EVENT_ID)
					|| (getInfoType() == ActionConstants.FIELD_TYPE_TASK_ID)
					|| (getInfoType() == ActionConstants.FIELD_TYPE_CONTACT_ID)) {
				folderNameList = null;
			}

		}
		// Runs on both branches, so mainFolderName is recomputed for deletions too.
		setMainFolderName();
	}

	/**
	 * Email uses the store's default folder first; otherwise the first recorded folder. Deleted,
	 * email and folder entries without a name then ask the sync database; anything still null
	 * becomes the no-folder flag.
	 */
	private final void setMainFolderName() {
		mainFolderName = null;

		if (!isDeleted()) {
			if (getInfoType() == ActionConstants.FIELD_TYPE_EMAIL_ID) {
				// use the default folder
				mainFolderName = cs.getDefaultFolder();
				if (null != mainFolderName) {
					return;
				}
			}

			if (folderNameList != null && !folderNameList.isEmpty()) {
				mainFolderName = folderNameList.get(0);
				return;
			}
		}
		if (isDeleted() || (getInfoType() == ActionConstants.FIELD_TYPE_EMAIL_ID)
				|| (getInfoType() == ActionConstants.FIELD_TYPE_FOLDER_ID)) {
			try {
				// don't know how, so go back to the database.
				mainFolderName = GetFolderName(cs, getGUID(), this);
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "setMainFolderName", 2627, 0, ex);
				}
			}
		}
		if (mainFolderName == null) {
			mainFolderName = CAF_NO_FOLDER_FLAG;
		}
	}

	public void setAnyObsoleteOnlineMeeting(boolean _anyObsoleteOnlineMeeting) {
		anyObsoleteOnlineMeeting = _anyObsoleteOnlineMeeting;
	}

	/**
	 * Looks up the stored folder for guid; with no usable row the default folder is returned and a
	 * null default marks oEntry invalid, otherwise the name is converted and oEntry's infoType
	 * taken from the row. Exceptions are logged and yield null.
	 */
	public static String GetFolderName(ContentStore cs, String guid, Entry oEntry) {
		String strFolderName = null;
		try {
			MappedURI uri = new MappedURI(cs.getURI());
			SelectFolderTypeforGuid.ResultRow rr;
			rr = SyncDataStore.getInstance().getFolderTypeForSyncObj(uri, cs.getCafSession().getAccountID(), guid);
			if ((rr == null) || (rr.folder == null) || rr.folder.isEmpty()) {
				// fall back to the default folder.
				strFolderName = cs.getDefaultFolder();
				if ((null == strFolderName) && (null != oEntry)) {
					oEntry.setValid(false);
				}
			} else {
				strFolderName = BackEndMonitorFilter.caf2domFolderName(rr.folder);
				if (null != oEntry) {
					oEntry.setInfoType(rr.infotype);
				}
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "GetFolderName", 2692, 0,
						"No folder information available from document. CAF foldername=" + (rr != null ? rr.folder : "null")
								+ ", domino foldername=" + strFolderName);
			}
			rr = null;
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "GetFolderName", 2698, 0, ex);
			}
		}
		return strFolderName;
	}

	/**
	 * Wildcard, empty and Outbox names are not recorded; others go to the front, so adding "Inbox"
	 * then "Work" gives ["Work", "Inbox"].
	 */
	public final void setMainFolderName(String folderName) {
		// wildcard, empty and Outbox folder names are not recorded
		if ((folderName != null) && (folderName.equals(CAF_FOLDER_WILDCARD_FLAG) == false) && (folderName.equals(CAF_NO_FOLDER_FLAG) == false)
				&& (folderName.equals("Outbox") == false)) {

			if (folderNameList == null) {
				folderNameList = new ArrayList<String>();
			}
			folderNameList.add(0, folderName);
		}
	}

	public final void setResync() {
		resync = true;
	}

	/**
	 * A value of 0 uses a random long, which may be negative ("X-123"); other values are used
	 * directly, so 42 gives "X42".
	 */
	public final void setReturnGUIDtoNull(long other) {
		if (other == 0) {
			returnguid = NULLGUID + rand.get().nextLong();
		} else {
			returnguid = NULLGUID + other;
		}
	}

	public final void setSessionInfo(SyncObjStore sos) {
		sessioninfo = sos;
	}

	public final void setStatusType(int type) {
		statusType = type;
	}

	public final void setUseMailSend(boolean useMailSend) {
		this.useMailSend = useMailSend;
	}

	public final void setDoNotSend(boolean doNotSend) {
		this.doNotSend = doNotSend;
	}

	public final void setDoNotUpdate(boolean _doNotUpdate) {
		doNotUpdate = _doNotUpdate;
	}

	/**
	 * @param newOnlyUnreadStateChange
	 */
	public final void setOnlyUnreadStateChange(boolean newOnlyUnreadStateChange) {
		onlyUnreadStateChange = newOnlyUnreadStateChange;
	}

	public void setExcludeEventFromAll(boolean excludeFromAll) {
		this.excludeEventFromAll = excludeFromAll;
	}

	public void setPreventReplies(boolean prevent) {
		this.preventReplies = prevent;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.eventHasAttachments = hasAttachments;
	}

	/**
	 * Uses the global privacy settings of the log manager.
	 */
	@Override
	public final String toString() {
		return this.toString(XLogManager.getInstance().getPrivacyInfo());
	}

	/**
	 * Labels the entry new before deleted before update; linked documents are listed only for
	 * compound entries, and folder pairs stop at the shorter list.
	 */
	@Override
	public final String toString(SessionPrivacyInfo privacySettings) {
		StringBuilder buffer = new StringBuilder(256);
		Iterator<Document> iterator = null;
		if (isNewEntry()) {
			buffer.append("--- New Domino Entry: --- ");
		} else if (isDeleted()) {
			buffer.append("--- Deleted Domino Entry --- ");
		} else {
			buffer.append("--- Update of Domino Entry --- ");
		}
		buffer.append(" GUID=");
		buffer.append(getGUID());
		buffer.append(", noteId=");
		buffer.append(Integer.toHexString(getNoteID()));
		buffer.append(", InfoType=");
		buffer.append(getInfoType());
		buffer.append(", Form=");
		buffer.append(getDocFormName());
		buffer.append(" UnreadSet=");
		buffer.append(unreadSet);
		buffer.append(", Unread=");
		buffer.append(unread);
		buffer.append(", UnreadChangeOnly=");
		buffer.append(onlyUnreadStateChange);
		buffer.append(crlf);
		if (processedDoc == null) {
			buffer.append("Processed Doc=NULL");
			buffer.append(crlf);
		}
		if (isCompoundEntry()) {
			buffer.append("Linked Documents: ");
			buffer.append(crlf);
			buffer.append("Master Doc=");
			if (masterDoc != null) {
				buffer.append(masterDoc.toString());
			} else {
				buffer.append("null");
			}
			buffer.append(crlf);
			if (slaveDocs != null) {
				buffer.append("Slave Docs=");
				iterator = slaveDocs.iterator();
				while (iterator.hasNext()) {
					Document aDoc = iterator.next();
					if (aDoc != null) {
						buffer.append(aDoc.toString());
						buffer.append(", ");
					}
				}
			} else {
				buffer.append("No Slave Docs");
			}
			buffer.append(crlf);
			if (obsoleteDocs != null) {
				buffer.append("Obsolete Docs=");
				iterator = obsoleteDocs.iterator();
				while (iterator.hasNext()) {
					Document aDoc = iterator.next();
					if (aDoc != null) {
						buffer.append(aDoc.toString());
						buffer.append(", ");
					}
				}
			} else {
				buffer.append("No Obsolete Docs");
			}
			buffer.append(crlf);
			if (otherSlaveDocs != null) {
				buffer.append("Other Slave Docs=");
				iterator = otherSlaveDocs.iterator();
				while (iterator.hasNext()) {
					Document aDoc = iterator.next();
					if (aDoc != null) {
						buffer.append(aDoc.toString());
						buffer.append(", ");
					}
				}
			} else {
				buffer.append("No Other Slave Docs");
			}
			buffer.append(crlf);
			if (multiNoticeDocs != null) {
				buffer.append("Multi Notice Docs=");
				iterator = multiNoticeDocs.iterator();
				while (iterator.hasNext()) {
					Document aDoc = iterator.next();
					if (aDoc != null) {
						buffer.append(aDoc.toString());
						buffer.append(", ");
					}
				}
				buffer.append(crlf);
			}
		}
		buffer.append("Main Folder Name used by Sync Server: ");
		buffer.append(getMainFolderName());
		buffer.append(crlf);
		if (folderNameList != null) {
			buffer.append("All Domino Folders assigned to this Entry:");
			buffer.append(crlf);
			Iterator<String> iteratorNames = folderNameList.iterator();
			while (iteratorNames.hasNext()) {
				String folder = iteratorNames.next();
				buffer.append("Folder=");
				buffer.append(folder);
				buffer.append(crlf);
			}
		} else {
			buffer.append("No Domino Folders assigned to this Entry");
			buffer.append(crlf);
		}
		if ((additionalFoldersDocList != null) && (additionalFoldersNameList != null)) {
			buffer.append("Additional Domino folders assigned to individual documents of this Entry:");
			buffer.append(crlf);
			Iterator<Document> iteratorDocs = additionalFoldersDocList.iterator();
			Iterator<String> iteratorNames = additionalFoldersNameList.iterator();
			while (iteratorDocs.hasNext() && iteratorNames.hasNext()) {
				Document aDoc = iteratorDocs.next();
				String folder = iteratorNames.next();
				if (aDoc != null) {
					buffer.append("Doc=");
					buffer.append(aDoc.toString());
					buffer.append(", Folder=");
					buffer.append(folder);
					buffer.append(crlf);
				}
			}
		}
		buffer.append("---------------------------");
		buffer.append(crlf);
		return buffer.toString();
	}

	/**
	 * Saves slaves before the master, then the original message, deletes obsolete and temporary
	 * documents, assigns folders and returns getLastModified.
	 */
	public final Date update() throws CAException {
		long timeStarted = System.currentTimeMillis();
		// doNotUpdate skips every save and deletion, including obsolete documents and temporary
		// copies.
		if (doNotUpdate) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "Entry", "update", 3084, 0, "No attendee update changes to save for event.");
			}
			return getLastModified();
		}
		// save the slave docs before the master
		if (slaveDocs != null) {
			cs.updateDocument(slaveDocs);
		}
		// Mail-send entries and unread-only changes skip the master and original saves below.
		if (!useMailSend) {
			if (!onlyUnreadStateChange) {
				cs.updateDocument(masterDoc);
				// Update the original mail message as well.
				if (originalDoc != null) {
					try {
						// If the save revived a deleted original, it is removed again permanently;
						// otherwise its handle is closed.
						boolean wasDeleted = originalDoc.isDeleted();
						try {
							cs.updateDocument(originalDoc);
							// The extra status takes the saved original's time; on failure the
							// current time is cut to a multiple of 10 ms, so 1234567 becomes
							// 1234560.
							if (null != extraStatus) {
								try {
									extraStatus.setLastModifiedTime(new Timestamp(cs.getLastModified(originalDoc).getTime()));
								} catch (Exception ex) {
									if (XLog.isLoggable(XLog.SEVERE)) {
										XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "update", 3128, 0, ex);
									}
									extraStatus.setLastModifiedTime(new Timestamp(System.currentTimeMillis() / 10 * 10));
								}
							}
						} catch (CAException cae) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.dca.access", "Entry", "update", 3136, 0, "Original doc not updated, "
										+ cae.toString());
							}
						}

						if (wasDeleted && !originalDoc.isDeleted()) {
							originalDoc.remove(true);
						} else {
							cs.closeDocument(originalDoc);
						}
					} catch (NotesException ne) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "update", 3151, 0, ne);
						}
					}
					// Cleared in every case so the original is processed at most once.
					originalDoc = null;
				}
				// A new master gets its note ID only after being saved.
				if (0 == noteID) {
					// Might as well have noteId.
					try {
						noteIDStr = ContentStore.getStringNoteId(masterDoc);
						noteID = Integer.parseInt(noteIDStr, 16);
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "update", 3166, 0, e);
						}
					}
				}
			}
		}
		if (obsoleteDocs != null) {
			cs.deleteDocument(obsoleteDocs, true, false);
		}
		// Delete any temporary documents copies of events with rich text body
		// with inline images.
		if (richTextCopyDocs != null) {
			cs.deleteDocument(richTextCopyDocs, true, false);
			richTextCopyDocs = null;
		}
		// A CAException during folder assignment is swallowed and skips the remaining assignments.
		if (!onlyUnreadStateChange) {
			try {
				if (folderNameList != null) {
					Iterator<String> iteratorNames = folderNameList.iterator();
					while (iteratorNames.hasNext()) {
						String folder = iteratorNames.next();
						cs.setFolder(masterDoc, folder);
						if (isCompoundEntry()) {
							if (slaveDocs != null) {
								cs.setFolder(slaveDocs, folder);
							}
						}
					}
				}
				if ((additionalFoldersDocList != null) && (additionalFoldersNameList != null)) {
					Iterator<Document> iteratorDocs = additionalFoldersDocList.iterator();
					Iterator<String> iteratorNames = additionalFoldersNameList.iterator();
					while (iteratorDocs.hasNext() && iteratorNames.hasNext()) {
						Document doc = iteratorDocs.next();
						String folder = iteratorNames.next();
						if ((doc != null) && (folder != null)) {
							cs.setFolder(doc, folder);
						}
					}
				}
			} catch (CAException e) {
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "Entry", "update", 3234, 0,
					"Elapsed time: " + (System.currentTimeMillis() - timeStarted) + "ms");
		}
		return getLastModified();
	}

	/**
	 * @return the htmlBody
	 */
	public final boolean hasHtmlBody() {
		return htmlBody;
	}

	/**
	 * @param isHtmlBody
	 *            the htmlBody to set
	 */
	public final void setHtmlBody(boolean isHtmlBody) {
		this.htmlBody = isHtmlBody;
	}

	/**
	 * @return the fullRetrieve
	 */
	public final boolean isFullRetrieve() {
		return fullRetrieve;
	}

	/**
	 * Returns null once the ghost linkage has been removed.
	 */
	public final String getRealEventUNID() {
		if (null != ghostDocUNID) {
			return realEventUNID;
		}
		return null;
	}

	/**
	 * @param fullRetrieve
	 *            the fullRetrieve to set
	 */
	public final void setFullRetrieve(boolean fullRetrieve) {
		this.fullRetrieve = fullRetrieve;
	}

	/**
	 * @return the decryptStatus
	 */
	public final Status getDecryptStatus() {
		return decryptStatus;
	}

	/**
	 * @param dStatus
	 *            the decryptStatus to set
	 */
	public final void setDecryptStatus(Status dStatus) {
		this.decryptStatus = dStatus;
	}

	/**
	 * @return the signed
	 */
	public final boolean isSigned() {
		return signed;
	}

	/**
	 * @param bSigned
	 *            the signed to set
	 */
	public final void setSigned(boolean bSigned) {
		this.signed = bSigned;
	}

	/**
	 * @return the encrypted
	 */
	public final boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * @param bEncrypted
	 *            the encrypted to set
	 */
	public final void setEncrypted(boolean bEncrypted) {
		this.encrypted = bEncrypted;
	}

	/**
	 * @return true if this is an attendee change and client does not need to
	 *         check the sequence number
	 */
	public final boolean isASAttendeeChange() {
		return attendeeChangeAS;
	}

	/**
	 * @param attChange
	 */
	public final void setASAttendeeChange(boolean attChange) {
		attendeeChangeAS = attChange;
	}

	/**
	 * @return true if this is a repeating event and the chair has changed
	 */
	public final boolean isRepeatingChairChange() {
		return repeatingChairChange;
	}

	/**
	 * 
	 * @param isRepeatingChairChange
	 *            is repeating event and chair has changed
	 */
	public final void setRepeatingChairChange(boolean isRepeatingChairChange) {
		repeatingChairChange = isRepeatingChairChange;
	}

	/**
	 * Status codes and timestamp come from the arguments; the URI carries only the info type.
	 */
	public final void setExtraStatus(String guid, Date lastModified, int infoType, boolean syncToOtherDevices) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "Entry", "setExtraStatus", 3348, 0, guid, lastModified, infoType, syncToOtherDevices);
		}
		// Create a separate Status object for the original document, with
		// the given GUID and infotype.
		extraStatus = new Status((short) 1, (short) 1);
		MappedURI muri = new MappedURI(new URI());
		muri.setInformationType(infoType);
		extraStatus.setGUID(guid, muri);
		extraStatus.setLastModifiedTime(new Timestamp(lastModified.getTime()));
		extraStatus.setExtraStatusSyncsToOtherDevices(syncToOtherDevices);

	}

	/**
	 * Repeating documents always qualify; a non-repeating one does not if it is an Appointment
	 * with CalendarDateTime or a cancel notice.
	 */
	private boolean canBeGhostedNonRepeating(Document doc) throws CAException {
		boolean rc = true;

		if (!EventUtil.isRepeating(doc, cs)) {
			String form = cs.getFieldAsString(doc, "Form");
			String noticeType = cs.getFieldAsString(doc, "NoticeType");
			if (("Appointment".equalsIgnoreCase(form) && cs.hasField(doc, "CalendarDateTime"))
					|| ("Notice".equalsIgnoreCase(form) && "C"
							.equalsIgnoreCase(noticeType))) {
				rc = false;
			}
		}
		return rc;
	}

	/**
	 * True only for a non-repeating Notice of type R, or S with ORGStatus missing or "5", whose
	 * sequence is at least the notice maximum and above the invite maximum; e.g. notices 4,
	 * invites 3, parent 4 gives true.
	 */
	private boolean isDeclinedOrRemovedNonRepeat(Document parentDoc, int maxSeqNum, int maxInviteSeqNum) throws CAException {

		boolean rc = false;

		if (!EventUtil.isRepeating(parentDoc, cs)) {
			String form = cs.getFieldAsString(parentDoc, "Form");
			String noticeType = cs.getFieldAsString(parentDoc, "NoticeType");
			String orgStatus = cs.getFieldAsString(parentDoc, "ORGStatus");
			// the parent sequence number must be at least the highest notice
			// sequence number and greater than the highest invite one.
			int maxParentSeqNum = Math.max(cs.getFieldAsInteger(parentDoc, "SequenceNum"),
					cs.getFieldAsInteger(parentDoc, "UpdateSeq"));
			if ("Notice".equalsIgnoreCase(form)
					&& ("R".equalsIgnoreCase(noticeType) || ("S"
							.equalsIgnoreCase(noticeType) && ((null == orgStatus) || ("5"
							.equalsIgnoreCase(orgStatus)))))
					&& (maxParentSeqNum >= maxSeqNum) && (maxParentSeqNum > maxInviteSeqNum)) {
				// Need to remove ghost. Parent doc no longer qualifies.
				rc = true;
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "isDeclinedOrRemovedNonRepeat", 3414, 0, "remove ghost. maxparent="
							+ maxParentSeqNum + ", maxSeqNum=" + maxSeqNum);
				}

			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "Entry", "isDeclinedOrRemovedNonRepeat", 3416, 0, rc, maxParentSeqNum);
			}
		}
		return rc;

	}

	/**
	 * Accepted events always qualify. A never-accepted parent of type R or S qualifies only if an
	 * unapplied notice of type I, U or L remains; other never-accepted types qualify.
	 */
	private boolean canBeGhostedRepeating(Document doc, boolean repeatNeverAccepted) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "Entry", "canBeGhostedRepeating", 3434, 0, repeatNeverAccepted);
		}
		List<Document> notices = null;
		boolean rc = false;
		try {
			if (repeatNeverAccepted) {
				String parentNoticeType = cs.getFieldAsString(doc, "NoticeType");
				if ("R".equalsIgnoreCase(parentNoticeType)
						|| "S".equalsIgnoreCase(parentNoticeType)) {
					Map<Date, EventInstanceSeqData> eventSeqNumbers = new HashMap<Date, EventInstanceSeqData>();
					// Sequence numbers come from all children, notice children included; an empty
					// map is passed on as null.
					CalendarEvent.getEventSeqNumbers(masterDoc, getAllChildDocs(), cs, true, eventSeqNumbers, null, null, null);
					eventSeqNumbers = null != eventSeqNumbers && !eventSeqNumbers.isEmpty() ? eventSeqNumbers : null;
					List<Document> noticesToCheck = CalendarEvent.removeOODNotices(cs, otherSlaveDocs, false, new ArrayList<String>(),
							eventSeqNumbers, true, false);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "canBeGhostedRepeating", 3456, 0, "Number of unapplied: "
								+ (null != noticesToCheck ? noticesToCheck.size() : 0));
					}
					if (null != noticesToCheck && !noticesToCheck.isEmpty()) {
						for (Document noticeDoc : noticesToCheck) {
							String noticeType = cs.getFieldAsString(noticeDoc, "NoticeType");
							if ("I".equals(noticeType)
									|| "U".equals(noticeType)
									|| "L".equals(noticeType)) {
								rc = true;
								break;
							}
						}
					}
				} else {
					rc = true;
				}
			} else {
				// rc is set before fetching notices, which are only logged, so a Notes error after
				// this point still allows ghosting.
				rc = true;
				notices = EventUtil.getNotices(cs.getFieldAsString(doc, "ApptUNID"), cs);
				if (!notices.isEmpty()) {
					for (ListIterator<Document> noticeIterator = notices.listIterator(); noticeIterator.hasNext();) {
						Document noticeDoc = noticeIterator.next();
						String form = cs.getFieldAsString(noticeDoc, "Form");
						String noticeType = cs.getFieldAsString(noticeDoc, "NoticeType");
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "canBeGhostedRepeating", 3499, 0, "Form: " + form
									+ ", NoticeType: " + noticeType + ", UNID: " + cs.getGUID(noticeDoc));
						}
					}
				}
			}

		} catch (NotesException ex) {
			// Notes errors are only logged and leave rc as it was when they occurred.
			if (ex.id == 4812) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "canBeGhostedRepeating", 3509, 0,
							"Unexpected parent unprocessed scenario. Allow ghosting.");
				}
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "Entry", "canBeGhostedRepeating", 3513, 0,
							"Unable to determine if event can be ghosted. NotesException id=" + ex.id);
				}
			}
		} catch (CAException caex) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "canBeGhostedRepeating", 3518, 0,
						"UNable to determine if event can be ghosted.", caex);
			}

			// Store errors deny ghosting.
			rc = false;
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "Entry", "canBeGhostedRepeating", 3521, 0, rc);
		}
		return rc;
	}

	/*
	 * Inserts the rescheduled dates of a notice into the ghost document.
	 * Returns false if the notice has no rescheduled dates or could not be
	 * processed.
	 */
	private boolean addDatesToGhostingDoc(Document notice, Document ghostDoc) throws CAException {
		// On a shutdown request a ComponentStoppedException is rethrown; other failures are logged
		// and return false.
		boolean rc = true;
		String noticeUNID = "";
		try {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.dca.access", "Entry", "addDatesToGhostingDoc", 3539, 0, cs.getGUID(notice),
						cs.getGUID(ghostDoc));
			}
			noticeUNID = cs.getGUID(notice);
			// Notices without rescheduled dates change nothing.
			if (false == cs.hasField(notice, "RescheduleInstanceDates")) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.dca.access", "Entry", "addDatesToGhostingDoc", 3544, 0, false, "No RescheduleInstanceDates");
				}
				return false;
			}
			// periodically check to see if we've been shut down
			// so we don't run for a long time looping
			if (Dispatch.isQuitRequested()) {
				throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue()))
						+ " detected by Entry.addDatesToGhostingDoc");
			}

			// Get the field values on the ghost doc.
			Value ghostRepeatingInstanceDates = cs.getField(ghostDoc, "RepeatInstanceDates");
			// The inner loop runs up to the ghost's original date count even after insertions add
			// more dates.
			int initialGhostRepeatingDatesSize = (null == ghostRepeatingInstanceDates) ? 0 : ghostRepeatingInstanceDates.size();

			Value ghostRepeatDates = cs.getField(ghostDoc, "RepeatDates");
			Value ghostCalendarDateTimes = cs.getField(ghostDoc, "ILNT_CalendarDateTime");
			Value ghostStartDateTimes = cs.getField(ghostDoc, "STARTDATETIME");
			Value ghostEndDateTimes = cs.getField(ghostDoc, "EndDateTime");

			// Get the rescheduled dates from the notice.
			Value origDatesFromNotice = cs.getField(notice, "RescheduleInstanceDates");
			Value newStartDates = cs.getField(notice, "RescheduleStartDateTimes");
			Value newEndDates = cs.getField(notice, "RescheduleEndDateTimes");

			boolean updated = false;

			// Need to look through all dates in rescheduledInstanceDates, if a
			// new date is not present add it
			// and the rescheduledStartAndEnd dates
			for (int i = 0; null != ghostRepeatingInstanceDates && i < origDatesFromNotice.size(); i++) {
				// Skipped when the ghost has no RepeatInstanceDates. Each new date goes before the
				// first later ghost date at the same index in all five lists, or is appended at
				// the last index; ghost [Mar 1, Mar 8] plus Mar 5 gives [Mar 1, Mar 5, Mar 8].
				Date origDateFromNotice = (Date) origDatesFromNotice.getValueAt(i);
				if (null != origDateFromNotice && ghostRepeatingInstanceDates.findValueIndex(origDateFromNotice) == -1) {
					for (int y = 0; y < initialGhostRepeatingDatesSize; y++) {
						// periodically check to see if we've been shut down
						// so we don't run for a long time looping
						if (Dispatch.isQuitRequested()) {
							throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009",
									Long.valueOf(Stats.getStat("PID").getLongValue()))
									+ " detected by Entry.addDatesToGhostingDoc");
						}

						Date origDateFromGhost = (Date) ghostRepeatingInstanceDates.getValueAt(y);
						if (origDateFromNotice.before(origDateFromGhost)) {
							ghostRepeatingInstanceDates.insertValue(origDateFromNotice, y);
							ghostRepeatDates.insertValue(newStartDates.getValueAt(i), y);
							ghostCalendarDateTimes.insertValue(newStartDates.getValueAt(i), y);
							ghostStartDateTimes.insertValue(newStartDates.getValueAt(i), y);
							ghostEndDateTimes.insertValue(newEndDates.getValueAt(i), y);
							updated = true;
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "addDatesToGhostingDoc", 3605, 0, "adding date"
										+ origDateFromNotice);
							}
							break;
						} else if (y == ghostRepeatingInstanceDates.size() - 1) {
							// Reached when the new date is not before the last ghost date, so it
							// goes to the end.
							ghostRepeatingInstanceDates.appendValue(origDateFromNotice);
							ghostRepeatDates.appendValue(newStartDates.getValueAt(i));
							ghostCalendarDateTimes.appendValue(newStartDates.getValueAt(i));
							ghostStartDateTimes.appendValue(newStartDates.getValueAt(i));
							ghostEndDateTimes.appendValue(newEndDates.getValueAt(i));
							updated = true;
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "addDatesToGhostingDoc", 3621, 0, "adding date"
										+ origDateFromNotice);
							}

						}
					}
				}
			}
			// The ghost is written and saved only when a date was added.
			if (updated) {
				cs.setField(ghostDoc, "RepeatInstanceDates", ghostRepeatingInstanceDates);
				cs.setField(ghostDoc, "RepeatDates", ghostRepeatDates);
				cs.setField(ghostDoc, "ILNT_CalendarDateTime", ghostCalendarDateTimes);
				cs.setField(ghostDoc, "STARTDATETIME", ghostStartDateTimes);
				cs.setField(ghostDoc, "EndDateTime", ghostEndDateTimes);

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "addDatesToGhostingDoc", 3633, 0, "repeatinstancedates "
							+ ghostRepeatingInstanceDates);
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "addDatesToGhostingDoc", 3634, 0, "repeatdates " + ghostRepeatDates);
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "addDatesToGhostingDoc", 3635, 0, "ghostcalendardatetime "
							+ ghostCalendarDateTimes);
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "addDatesToGhostingDoc", 3636, 0, "startdatetime "
							+ ghostStartDateTimes);
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "addDatesToGhostingDoc", 3637, 0, "enddatetime " + ghostEndDateTimes);
				}

				cs.updateDocument(ghostDoc);
			}

		} catch (ComponentStoppedException e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "Entry", "addDatesToGhostingDoc", 3643, 0, "shutdown called");
			}
			// The stop is rethrown wrapped in a new exception that names this method.
			throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue()))
					+ " detected by Entry.addDatesToGhostingDoc", e);
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "Entry", "addDatesToGhostingDoc", 3650, 0, "Unable to process notice " + noticeUNID,
						ex);
			}
			rc = false;
		}
		return rc;
	}

	/*
	 * Changes invitation form to appointment form in case event no longer
	 * requires ghosting
	 */
	private void repairParent() {
		try {
			// Rewrites the form and NoticeType, removes CalendarDateTime for repeating events and
			// saves; failures are only logged.
			cs.setField(masterDoc, "Form", "Appointment");
			cs.setField(masterDoc, "NoticeType", "A");
			if (EventUtil.isRepeating(masterDoc, cs)) {
				// Remove all Cal Date Times
				cs.removeField(masterDoc, "CalendarDateTime");
			}
			cs.updateDocument(masterDoc);
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "Entry", "repairParent", 3669, 0, "Parent form changed to appointment.");
			}

		} catch (CAException changeEx) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "Entry", "repairParent", 3673, 0, "Parent form change to appointment failed.",
						changeEx);
			}
		}
	}
}
