package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.DeleteGuidMappingWhereAccountIdLGUID;
import com.pelrara.sync.db.queries.SelectFolderTypeforGuid;
import com.pelrara.sync.db.queries.SelectGUIDForAccountAndType;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.BannedDocObject;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * ModDocContainer holds the list of document changes found between a start
 * anchor and an until anchor. InfoType tells which kind of data the changes
 * belong to, like Mail, Calendar, Address book, To do etc.
 */
public class ModDocContainer implements IDominoConstants {

	final MappedURI m_backendDB;
	final ContentStore m_cs;
	private final List<ModDocInfo> modDocList = new ArrayList<ModDocInfo>();
	private final boolean folderExist;
	private final long startAnchor;
	private long untilAnchor = 0;
	private int infoType = 0;
	private final boolean firstSync;
	private boolean finished = false;
	private final long earliestDateInterested;
	private Map<String, Long> folderMap = null;
	private final boolean trashSyncEnabled;
	private final boolean ghostedCalendarSyncEnabled;

	private final boolean useConstantFolderUNIDs;

	private List<BannedDocObject> bannedDocuments = null;

	/**
	 * On the first sync of the folder type, every folder mapping stored for the account is loaded
	 * into folderMap. add() removes each UNID it sees, and getAllDocsByInfoType deletes whatever
	 * is left as an orphan. If the load fails, the error is only logged and folderMap stays null.
	 */
	public ModDocContainer(MappedURI backendDB, ContentStore cs,
			long currentStartTime, boolean firstSync, int infoType,
			long earliestDate, boolean useConstantFolderUNIDs) {
		m_backendDB = backendDB;
		m_cs = cs;
		startAnchor = currentStartTime;
		untilAnchor = startAnchor;
		this.firstSync = firstSync;
		this.infoType = infoType;
		this.trashSyncEnabled = Gatekeeper.TRASH_SYNC
				.isFeatureEnabled(cs.getActingUserName());
		this.ghostedCalendarSyncEnabled = Gatekeeper.CALENDAR_IOS_GHOSTING
				.isFeatureEnabled(cs.getActingUserName())
				|| Gatekeeper.CALENDAR_SYNCML_GHOSTING
						.isFeatureEnabled(cs.getActingUserName());
		this.useConstantFolderUNIDs = useConstantFolderUNIDs;
		this.folderExist = true;
		earliestDateInterested = earliestDate;
		try {
			if (this.firstSync && this.infoType == ActionConstants.FIELD_TYPE_FOLDER_ID) {
				folderMap = Collections.synchronizedMap(new HashMap<String, Long>());
				
				List<SelectGUIDForAccountAndType.ResultRow> folderRecords = SelectGUIDForAccountAndType
						.getArrayList(m_cs.getCafSession().getAccountID(),
								ActionConstants.FIELD_TYPE_FOLDER_ID);
				
				for (SelectGUIDForAccountAndType.ResultRow folderRecord : folderRecords) {
					folderMap.put(folderRecord.guid, folderRecord.lguid);
				}
				
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access",
							"ModDocContainer", "<init>", 113, 0,
							"Added the following folder records to the folderMap: "
									+ folderMap);
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access",
						"ModDocContainer", "<init>", 118, 0,
						"Failed to cleanup potential folder ids that could be orphans.", e);
			}
		}

	}

	public ModDocInfo add(int noteID, String unid, int docInfoType,
			boolean isDeleteOp, boolean isSoftDeleted, boolean isUnread,
			boolean isModDocChange, boolean isUnreadOnlyChange,
			int modifiedTimeSec, int modifiedTimeMSec, String docForm,
			boolean isFolderMove, String currentFolderUNID,
			String removeFolderUNID, String apptUNID) {
		boolean rc = true;
		ModDocInfo mdi = null;
		boolean bWorkingIsFolderMove = isFolderMove;

		// A missing CAF session means the sync was reaped. This throw is outside the try below, so
		// the CanceledSyncException reaches the caller instead of being logged.
		if (null == m_cs.getCafSession()) {
			String userName = Dispatch.getDispatchThreadData()
					.getDbInfo().getTravelerUser();
			int cancelledThreads = Dispatch.getNativeAccess()
					.cancelCurrentThread();
			throw new CanceledSyncException("Prime sync got reaped, cancelled "
					+ cancelledThreads + " threads for the user " + userName);
		}

		try {
			String workingFolderUNID = currentFolderUNID;
			String workingRemoveFolderUNID = removeFolderUNID;
			int workingInfoType = docInfoType;
			String skipReason = "";

			// Every added change also updates the session's last access time.
			setLastAccessTime();

			boolean needToSkipFolderChange = false;
			boolean needToSkipAllChanges = false;

			boolean isEmailWithNoFolderInfo = ModDocInfo
					.isEmailChangeWithoutFolderInfo(workingInfoType,
							workingFolderUNID, workingRemoveFolderUNID,
							bWorkingIsFolderMove, isDeleteOp);
			boolean isEmailFolderMoveWithoutCurrentFolder = bWorkingIsFolderMove
					&& !isDeleteOp && ActionConstants.FIELD_TYPE_EMAIL_ID == workingInfoType
					&& null == workingFolderUNID;

			if (isDeleteOp || isSoftDeleted || isEmailWithNoFolderInfo
					|| isEmailFolderMoveWithoutCurrentFolder
					|| ActionConstants.FIELD_TYPE_EVENT_ID == workingInfoType ||"Notice".equalsIgnoreCase(docForm)) {
				// Check if folder info is unknown, try getting it from database
				SelectFolderTypeforGuid.ResultRow rr = null;
				List<SelectFolderTypeforGuid.ResultRow> rrList = null;
				try {
					rrList = SyncDataStore
							.getInstance()
							.getFolderTypesForSyncObj(m_backendDB,
									m_cs.getCafSession().getAccountID(), unid);
					
					// Iterate through the list of GUID mappings and try to find one with 
					// the same folder type, otherwise just store the first one.
					if ((rrList != null) && (!rrList.isEmpty())) {
						// Prefers a mapping of the same type; if several match, the last one wins.
						// With no match the first row is used.
						for(SelectFolderTypeforGuid.ResultRow rrCurrent : rrList) {
							if(rrCurrent.infotype == workingInfoType) {
								rr = rrCurrent;
							}
						}
						if(rr == null) {
							rr = rrList.get(0);
						}
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.access",
									"ModDocContainer", "add", 222, 0,
									"Found [Folder:'" + rr.folder + "' Type:"
											+ rr.infotype + "] for guid:" + unid);
						}
							
					}
				} catch (NullPointerException npe) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.access",
								"ModDocContainer", "add", 227, 0,
								"Assume that Database connection was reaped and mark this sync for being canceled on adding UNID="
										+ unid + ", MDC=" + this, npe);
					}

					// Cancel the current thread.
					Dispatch.getNativeAccess().cancelCurrentThread();
				}

				if ((rrList != null) && (null != rr) && (null != rr.folder)) {
					// Update the removeFolderUNID for deletes that use the soft
					// delete
					if (isFolderMove && isSoftDeleted) {
						if (null == workingRemoveFolderUNID
								|| workingRemoveFolderUNID.equals("")) {
							workingRemoveFolderUNID = rr.folder;
						}
					}
					// Update the current folder unid for email change
					// operation
					if (isEmailWithNoFolderInfo && rr.folder.length() > 0
							&& ActionConstants.FIELD_TYPE_EMAIL_ID == rr.infotype) {
						workingFolderUNID = rr.folder;
					}

					// Email folder move without a current folder
					if (isEmailFolderMoveWithoutCurrentFolder) 
					{
						String localRemoveFolderUNID = (null == workingRemoveFolderUNID) ? ""
								: workingRemoveFolderUNID;						
						// A null folder being left is compared as "". If the stored folder differs
						// and has the same type, the document already lives elsewhere: the move is
						// ignored and the change keeps the stored folder.
						if (!localRemoveFolderUNID.equals(rr.folder)
								&& rr.infotype == workingInfoType) 
						{
							// The document is known in another folder, so
							// ignore the folder move
							needToSkipFolderChange = true;
							workingFolderUNID = rr.folder;
							workingRemoveFolderUNID = null;
							skipReason = "Invalid Move:";
						}
					}

					// Update the infoTypes for deletes
					if (isDeleteOp) {
						workingInfoType = rr.infotype;
					} else { // Logic to handle a document that has multiple PIM
						// types
						for(SelectFolderTypeforGuid.ResultRow rrCurrent : rrList) {
							if(rrCurrent.infotype != workingInfoType) {
								ModDocInfo mdi2 = add(noteID, unid,
										rrCurrent.infotype, true, false,
										isUnread, isModDocChange, false,
										modifiedTimeSec, modifiedTimeMSec,
										docForm, bWorkingIsFolderMove,
										workingFolderUNID,
										workingRemoveFolderUNID, null);
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.access",
											"ModDocContainer", "add", 283, 0,
											"Created a delete for record " + unid + " that changed PIM type from " + rrCurrent.infotype + " to " + workingInfoType + ".  mdi2=" + mdi2);
								}
							}
						}
					}
				}

				// Check for un-mapped documents. Only applicable for deletes
				if (!isFirstSync()
						&& isDeleteOp && null == rr && !"Notice".equalsIgnoreCase(docForm)) {
					needToSkipAllChanges = true;
					skipReason = "Document not known to Traveler:";
				}
				// Check for email change add whose folder info is not known
				if (!isFirstSync() && isEmailWithNoFolderInfo && (null==workingFolderUNID || workingFolderUNID.isEmpty()) && 
						!"Notice".equalsIgnoreCase(docForm)) {
					DominoDBInfo dbInfo = Dispatch
							.getDispatchThreadData().getDbInfo();
					StringBuilder sbFolderUNID = new StringBuilder();
					if (!isDeleteOp && Dispatch.getNativeAccess().findFolderForNoteId(dbInfo.getServer(), dbInfo.getPath(), noteID, sbFolderUNID) &&
							sbFolderUNID.length() > 0) 
					{
						workingFolderUNID = sbFolderUNID.toString();
					} else {
						// Cannot determine folder info - so skip the add
						needToSkipAllChanges = true;
						skipReason = "Folder for document not known to Traveler:";
					}
				}

				rr = null; // Help GC with the rest of the operations.
			}

			if (Configuration.NTS_BANNED_DOC_APPTUNID.getBoolean()
					&& Configuration.NTS_BANNED_DOC_LIMIT.getInt() > 0) {
				// Loaded once per container, and only when both settings allow it.
				if (null == bannedDocuments) {
					// Load the banned documents if they were not loaded yet
					bannedDocuments = BannedDocManager.getInstance()
							.getAllDocuments();
				}

				if (!bannedDocuments.isEmpty()) {
					for (BannedDocObject bannedDocObj : bannedDocuments) {
						// If the parent document is banned, don't add
						// any child MDI
						if (null != apptUNID
								&& apptUNID
										.equalsIgnoreCase(bannedDocObj.guid)) {
							// This assigns rather than ORs. A matching entry that is not banned
							// clears a skip set by the checks above, and only the first match
							// counts.
							needToSkipAllChanges = bannedDocObj.isBanned();
							skipReason = "Parent Document(" + apptUNID
									+ ") is banned";
							break;
						}
					}
				}
			}

			if (needToSkipFolderChange) {
				bWorkingIsFolderMove = false;

				// This replaces any earlier skip decision, including the banned one. The move is
				// always dropped, but the whole change is skipped only when nothing else remains:
				// no delete, no content change and no unread-only change.
				needToSkipAllChanges = needToSkipFolderChange && !isDeleteOp
						&& !isModDocChange && !isUnreadOnlyChange;
				if (!needToSkipAllChanges
						&& XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest(
									"com.pelrara.sync.dca.access",
									"ModDocContainer",
									"add",
									348, 0,
									"Ignoring folder move b/c "
											+ skipReason
											+ " UNID="
											+ unid
											+ " NoteID="
											+ Integer.toHexString(noteID)
											+ ", infoType"
											+ workingInfoType
											+ ", form="
											+ docForm
											+ ", Deleted="
											+ isDeleteOp
											+ ", SoftDeleted="
											+ isSoftDeleted
											+ ", Unread="
											+ isUnread
											+ ", unreadOnlyChange="
											+ isUnreadOnlyChange
											+ ", modDocChange=("
											+ isModDocChange
											+ "), folderMoveChange="
											+ isFolderMove
											+ ", Modified Time("
											+ new Date(
													modifiedTimeSec * 1000L
															+ modifiedTimeMSec)
											+ " currentFolderUNID="
											+ currentFolderUNID
											+ " removeFolderUNID="
											+ removeFolderUNID);
				}
			}

			if (!needToSkipAllChanges) {
				mdi = new ModDocInfo(noteID, unid, workingInfoType, isDeleteOp,
						isSoftDeleted, isUnread, isModDocChange,
						isUnreadOnlyChange, modifiedTimeSec, modifiedTimeMSec,
						docForm, bWorkingIsFolderMove, workingFolderUNID,
						workingRemoveFolderUNID, apptUNID);
				
				// Incremental content changes only. The delay is clamped at 0 and recorded in
				// whole seconds. Example: untilAnchor 1,000,000 and last modified 995,500 give
				// 4,500 ms, recorded as 4.
				if (!isFirstSync() && mdi.isModDocChange()) {
					long diffTime = untilAnchor - mdi.getLastModifiedDate();
					if (diffTime < 0) {
						diffTime = 0;
					}

					Stats.addToHistogram("DCA.ChangeDelayCount.",
							Stats.DCA_CHANGE_DELAY_HISTOGRAM_BOUNDARIES,
							Stats.DCA_CHANGE_DELAY_HISTOGRAM_BOUNDARIES_NAMES,
							(int) (diffTime / 1000));
				}

				rc = modDocList.add(mdi);
			} else {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access",
							"ModDocContainer", "add",
							378, 0, "Skipping b/c "
									+ skipReason + " UNID=" + unid
									+ " NoteID=" + Integer.toHexString(noteID)
									+ ", infoType=" + workingInfoType
									+ ", form=" + docForm + ", DeleteOp="
									+ isDeleteOp + ", SoftDeleted="
									+ isSoftDeleted + ", Unread=" + isUnread
									+ ", unreadOnlyChange=" + isUnreadOnlyChange
									+ ", modDocChange=" + isModDocChange
									+ ", folderMoveChange=" + isFolderMove
									+ ", Modified Time="
									+ new Date(modifiedTimeSec * 1000L
											+ modifiedTimeMSec)
									+ ", currentFolderUNID=" + currentFolderUNID
									+ ", removeFolderUNID=" + removeFolderUNID);
				}
			}
			if (!rc && (null != mdi)) {
				Iterator<ModDocInfo> iter = modDocList.iterator();
				while (iter.hasNext()) {
					ModDocInfo oldMdi = iter.next();
					if (oldMdi.hashCode() == mdi.hashCode()) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.access",
									"ModDocContainer", "add", 395, 0,
									"Error adding Duplicate MDI. " + "OldMDI="
											+ oldMdi.toString() + "\n"
											+ "NewMDI=" + mdi.toString());
						}
					}
				}
			}

			// Remove all UNIDs from the prime sync folder map found in
			// the current changes.
			if (firstSync && infoType == ActionConstants.FIELD_TYPE_FOLDER_ID) 
			{
				folderMap.remove(unid);
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed; the caller then gets null, as it does for a
			// skipped change.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access",
						"ModDocContainer", "add", 410, 0, e);
			}
		}
		return mdi;
	}

	/**
	 * Returns false, and logs, when the change is absent or the removal throws.
	 */
	public boolean remove(Object mdi) {
		boolean rc = false;

		try {
			rc = modDocList.remove(mdi);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access",
						"ModDocContainer", "remove", 433, 0,
						"Error on removing MDI from changed list mdi=" + mdi,
						e);
			}
		} finally {
			if (!rc) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access",
							"ModDocContainer", "remove", 439, 0,
							" Failure to remove MDI=" + mdi);
				}
			}
		}
		return rc;
	}

	public boolean getFolderExist() {
		return this.folderExist;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(256);

		str.append(" ModDocContainer=").append("{");
		str.append("InfoType=").append(this.infoType).append(" ");

		str.append("startAnchor=").append("(")
				.append(new Date(this.startAnchor)).append(",");
		str.append(this.startAnchor).append(") ");

		str.append("untilAnchors=").append("(")
				.append(new Date(this.untilAnchor)).append(',');
		str.append(this.untilAnchor).append(")");
		str.append(".size()=").append(getCount()).append("' ");

		str.append("folderExist='").append(this.folderExist).append("' ");
		str.append("FirstSync='").append(this.firstSync).append("' ");
		str.append("Finished='").append(this.finished).append("' ");
		str.append("useConstantFolderUNIDs='").append(this.useConstantFolderUNIDs).append("'");
		str.append("}");

		return str.toString();
	}

	public String toStringAll() {
		StringBuilder str = new StringBuilder(toString());

		int count = 0;
		Iterator<ModDocInfo> iterator = modDocList.iterator();
		while (iterator.hasNext()) {
			str.append("\nmodDocInfos[" + (count++) + "] = " + iterator.next());
		}
		return str.toString();
	}

	public List<ModDocInfo> getModDocList() {
		return this.modDocList;
	}

	public int getCount() {
		return this.modDocList.size();
	}

	/**
	 * Builds a new list on every call. The folder type may first add missing folders and, on a
	 * prime sync, delete orphan folder mappings.
	 */
	public List<ModDocInfo> getAllDocsByInfoType(int reqInfoType) {
		List<ModDocInfo> docs = new ArrayList<ModDocInfo>();
		if (modDocList != null) {
			if (reqInfoType != ActionConstants.FIELD_TYPE_FOLDER_ID)
			{
				Iterator<ModDocInfo> iter = modDocList.iterator();

				while (iter.hasNext()) {
					ModDocInfo mdi = iter.next();
					if (mdi.getInfoType() == reqInfoType) {
						docs.add(mdi);
					} else if ((ActionConstants.FIELD_TYPE_PROFILE_ID != reqInfoType)
							&& (mdi.isDeleted())) {
						docs.add(mdi);
					}
				}
			} else {
				// Only Check for folder existence on Incrementals
				if (Configuration.NTS_PRIMESYNC_VERIFY_FOLDER.getBoolean()
						&& !isFirstSync()) {
					ensureFoldersExist();
				}

				// Add the matching MDIs in sorted order
				Iterator<ModDocInfo> iter = modDocList.iterator();
				// The TreeSet puts folders in ModDocInfo's natural order. A change that compares
				// equal to one already in the set is kept only once.
				SortedSet<ModDocInfo> sortedDocs = new TreeSet<ModDocInfo>();

				while (iter.hasNext()) {
					ModDocInfo mdi = iter.next();
					if (mdi.getInfoType() == reqInfoType || mdi.isDeleted()) {
						sortedDocs.add(mdi);
					}
				}
				docs.addAll(sortedDocs);
				sortedDocs.clear();
				sortedDocs = null;

				// Folders still in folderMap were stored but not seen in this prime sync. Their
				// mappings are deleted by LGUID. The try wraps the whole loop, so the first
				// database failure stops all remaining deletes. folderMap is not cleared, so a
				// second call repeats the deletes.
				if (firstSync) {
					Set<Map.Entry<String, Long>> entries = folderMap.entrySet();

					try {
						for (Map.Entry<String, Long> folder : entries) {
							long lguid = folder.getValue();

							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.dca.access",
										"ModDocContainer",
										"getAllDocsByInfoType",
										572, 0,
										"Removing orphan folder record, lguid="
												+ lguid + ", UNID="
												+ folder.getKey());
							}

							DeleteGuidMappingWhereAccountIdLGUID.execute(
									m_cs.getCafSession().getAccountID(), lguid);
						}
					} catch (DBConnectionsAllUsedException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.access",
									"ModDocContainer",
									"getAllDocsByInfoType",
									578, 0, e);
						}
					} catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.dca.access",
									"ModDocContainer",
									"getAllDocsByInfoType",
									582, 0, e);
						}
					}
				}
			}

			// Returned changes leave the container, so each change is handed out once. Deletes of
			// any type go to the first type requested (the profile type excepted).
			modDocList.removeAll(docs);
		} // if (modDocList != null)
		return docs;
	}

	public int getInfoType() {
		return this.infoType;
	}

	public void setInfoType(int newInfoType) {
		this.infoType = newInfoType;
	}

	public long getStartAnchor() {
		return this.startAnchor;
	}

	public long getUntilAnchor() {
		return this.untilAnchor;
	}

	public long getEarliestDateInterested() {
		return this.earliestDateInterested;
	}

	public void setUntilAnchor(int untilAnchorSec, int untilAnchorMSec) {
		// The long multiply keeps large second counts from overflowing int. Example: 1,700,000,000
		// s and 250 ms give 1,700,000,000,250.
		long newUntil = (untilAnchorSec * 1000L + untilAnchorMSec);

		if (newUntil < startAnchor) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.dca.access",
						"ModDocContainer", "setUntilAnchor", 654, 0,
						"Error Invalid Timestamp(" + newUntil + ", "
								+ new Date(newUntil)
								+ ") was returned from Domino. "
								+ Dispatch.getDispatchThreadData()
										.getDbInfo() + this);
			}
		}

		// ** Anything less than 2 days in the past is considered
		// acceptable **
		if ((startAnchor - 172800000L) < newUntil) {
			this.untilAnchor = newUntil;
		} else {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.dca.access",
						"ModDocContainer", "setUntilAnchor", 666, 0,
						"The new until time(" + newUntil + ")="
								+ new Date(newUntil)
								+ " is invalid compare to current start time("
								+ startAnchor + ")=" + new Date(startAnchor));
			}
		}
	}

	public boolean isFirstSync() {
		return this.firstSync;
	}

	public void setLastAccessTime() {
		if (m_cs.getCafSession() != null) {
			m_cs.getCafSession().setLastAccessTime();
		}
	}

	public void setFinished() {
		this.finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Finds email folders that have no stored mapping and adds a folder change for each. Only
	 * folder changes earlier in the list stop a lookup, and each email folder is looked up at most
	 * once. A database failure skips only that folder.
	 */
	public void ensureFoldersExist() {
		Set<String> folderUnids = new HashSet<String>();
		List<ModDocInfo> newFoldersMDI = new ArrayList<ModDocInfo>();
		for (ModDocInfo mdi : getModDocList()) {
			if (mdi.getInfoType() == ActionConstants.FIELD_TYPE_FOLDER_ID) {
				folderUnids.add(mdi.getUNID());
			} else if (mdi.getInfoType() == ActionConstants.FIELD_TYPE_EMAIL_ID) {
				String folderUnid = mdi.getCurrentFolderUNID();
				if ((null != folderUnid) && (!folderUnids.contains(folderUnid))) {
					folderUnids.add(folderUnid);

					try {
						SelectFolderTypeforGuid.ResultRow rr = SyncDataStore
								.getInstance()
								.getFolderTypeForSyncObj(
										m_backendDB,
										m_cs.getCafSession().getAccountID(),
										folderUnid);

						if (null == rr) {
							// Folder not known to Traveler, build an MDI
							// for it.
							ModDocInfo mdiAddFolder = buildMDI(folderUnid);
							if (null != mdiAddFolder) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.dca.access",
											"ModDocContainer",
											"ensureFoldersExist",
											739, 0,
											"Added unknown Folder mdi="
													+ mdiAddFolder);
								}
								newFoldersMDI.add(mdiAddFolder);
							} else {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.dca.access",
											"ModDocContainer",
											"ensureFoldersExist",
											744, 0,
											"Unknown folder for mdi=" + mdi
													+ " in ModDocContainer="
													+ this);
								}
								Stats.inc("PrimeSync.Count.NoFolder");
							}
						}
					} catch (DBConnectionsAllUsedException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.access",
									"ModDocContainer",
									"ensureFoldersExist",
									751, 0, e);
						}
					} catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.dca.access",
									"ModDocContainer",
									"ensureFoldersExist",
									755, 0, e);
						}
					}
				}
			}
		}

		// New changes are appended after the loop, since adding inside it would break the
		// iteration over modDocList.
		if (!newFoldersMDI.isEmpty()) {
			modDocList.addAll(newFoldersMDI);
		}
	}

	/**
	 * Returns null when there is no UNID, no database info, no document, an empty or hidden title,
	 * an unparsable note ID, or a handled exception.
	 */
	private ModDocInfo buildMDI(String folderUnid) {
		ModDocInfo folderMdi = null;

		if (null != folderUnid) {
			// Get the database information
			DominoDBInfo dbInfo = Dispatch
					.getDispatchThreadData().getDbInfo();

			if (null != dbInfo) {
				try {
					// The store must be open on this thread's database before the lookup by GUID.
					m_cs.open(dbInfo.getServer(), dbInfo.getPath());

					Document folder = m_cs.getDocumentByGUID(folderUnid);
					if (null != folder) {
						String title = folder.getItemValueString("$TITLE");
						if (null != title) {
							// Keep only the part of the title before '|'
							if (title.indexOf('|') > 0) {
								String titleNames[] = title.split("\\|");
								title = titleNames[0];
							}

							if (!title.isEmpty()
									&& !ContentStore.isHiddenFolder(title)) {
								// Split into seconds and milliseconds for the constructor.
								// Example: 1,700,000,000,250 gives 1,700,000,000 and 250.
								long longModDocTime = m_cs
										.getLastModified(folder).getTime();

								// Build a folder MDI that carries the folder
								// title
								try {
									folderMdi = new ModDocInfo(
											ContentStore.getIntNoteId(folder),
											folderUnid, ActionConstants.FIELD_TYPE_FOLDER_ID,
											false,
											false,
											false,
											true,
											false,
											(int) (longModDocTime / 1000),
											(int) (longModDocTime % 1000),
											"",
											false,
											null,
											null, null);
									folderMdi.putItem(-302, title);
								} catch (NumberFormatException numberFormatEx) {
									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine("com.pelrara.sync.dca.access",
												"ModDocContainer",
												"buildMDI", 807, 0,
												"Error creating the folder " + folderUnid, numberFormatEx);
									}

									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine("com.pelrara.sync.dca.access",
												"ModDocContainer",
												"buildMDI", 808, 0,
												"Invalid noteId for " + DominoConfig.dumpDocumentToString(folder));
									}

									folderMdi = null;
								}
							}
						}

						// Help in GC of the retrieved folder docObj.
						ContentStore.recycleDominoObject(folder);
						folder = null;
					}
				} catch (CanceledSyncException cse) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.dca.access",
								"ModDocContainer", "buildMDI",
								819, 0, cse);
					}
				} catch (CAException cae) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.access",
								"ModDocContainer", "buildMDI",
								823, 0,
								"Exception: " + cae + " for user " + dbInfo,
								cae);
					}
				} catch (NotesException notesEx) {
					String logString = "Notes Exception(" + notesEx.id
							+ ")='" + notesEx.text + "' on folderId '"
							+ folderUnid + "' for user "
							+ dbInfo;

					// Error 4091 is only logged at FINE level
					if (4091 == notesEx.id) {
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.dca.access",
									"ModDocContainer", "buildMDI",
									831, 0,
									logString, notesEx);
						}
					} else if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.access",
								"ModDocContainer", "buildMDI",
								835, 0,
								logString, notesEx);
					}

				}
			}
		}

		return folderMdi;
	}

	public boolean getTrashSyncEnabled() {
		return this.trashSyncEnabled;
	}
	
	public boolean getGhostedCalendarSyncEnabled() {
		return this.ghostedCalendarSyncEnabled;
	}
	
	public boolean getUseConstantFolderUNIDs() {
		return this.useConstantFolderUNIDs;
	}
}
