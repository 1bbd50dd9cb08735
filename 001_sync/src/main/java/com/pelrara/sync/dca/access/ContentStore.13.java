package com.pelrara.sync.dca.access;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.BackEndMonitorFilter;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.ISyncConstants;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import lotus.domino.Database;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.local.Document;

/**
 * Content store backed by a Domino database.
 *
 */
public class ContentStore implements IDominoConstants {
	private URI uri = null;

	private String databaseName = null;
	private String serverName = null;
	private Credential actingUser = null;

	private String defaultFolder; // default parent folder

	/**
	 * Cache from folder name to folder UNID, filled by getFolderUnid.
	 */
	private final Hashtable<String,String> folderMapping = new Hashtable<String,String> ();

	final static String crlf = ISyncConstants.CRLF;

	private boolean overQuota = false;
	/**
	 * Set only after a quota check completes without a Notes error, and used to skip later checks.
	 */
	private boolean quotaChecked = false;
	
	/**
	 * Set a specific Domino Folder into the passed document.
	 * @param doc the Notes document to put in Folder
	 * @param folderName the folder name to put it in
	 * @throws CAException
	 */
	public void setFolder(lotus.domino.Document doc, String folderName) throws CAException {

		try {
			if (null == doc || !doc.isValid() || null == folderName) {
				String debugInfo = "Invalid parameters, Doc=" + doc + ", FolderName=<" + folderName + ">" + crlf + this.toString();
				throw new CAException((short) 135, (short) 2, "", debugInfo);
			}
			try {
				boolean bRemoveFolderIsNeeded = false;
				// Moving a document to ($SoftDeletions) deletes it, except for Notice, Appointment
				// and ILNT_Appointment forms. Those fall through to the view branch below and are
				// left where they are.
				if ("($SoftDeletions)".equalsIgnoreCase(folderName)) {
					String form = "";
					form = getFieldAsString(doc,"Form");
					bRemoveFolderIsNeeded = !"Notice".equals(form) &&
					!"Appointment".equals(form) &&
					!"ILNT_Appointment".equals(form);
				}
				
				if (bRemoveFolderIsNeeded) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setFolder", 8416, 0,
								"Calling doc.remove, doc = " + doc + ", FolderName=<" + folderName + ">");
					}					
					doc.remove(true);
				} else if ("($Drafts)".equalsIgnoreCase(folderName) ||
					"($Sent)".equalsIgnoreCase(folderName) ||					
					"($SoftDeletions)".equalsIgnoreCase(folderName)) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setFolder", 8425, 0,
								"setFolder doc = " + doc + " ignored for FolderName=<" + folderName + "> since it is a view," +
								" processing continues");
					}
				} else {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setFolder", 8430, 0,
								"Calling doc.putInFolder, doc = " + doc + ", FolderName=<" + folderName + ">");
					}
					doc.putInFolder(folderName, true);
				}
			} catch (NotesException ne) {
				// Notes error 4005 from the folder operation is logged and swallowed. Every other
				// Notes error is rethrown and mapped to a CAException by the outer handler.
				if (ne.id == 4005) {
						String debugInfo = "Notes Exception (4005) caught on doc.putInFolder(foldername, true) ignored, processing continues., Doc=" + doc + ", FolderName=<" + folderName + ">";
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setFolder", 8440, 0, debugInfo, ne);
					}
				} else {
					throw ne;
				}
			}
		} catch (NotesException ne) {
			String debugInfo = "Notes Exception, DOC=" + doc + ", FolderName=<" + folderName + ">" + crlf + this.toString();
			short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
			if ( 36 == errcode ) {
				throw new CanceledSyncException(debugInfo,ne);
			} else if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setFolder", 8468, 0, debugInfo, ne);
			}
			throw new CAException((short) 135, errcode, debugInfo,ne);
		}
	}

	/**
	 * Set the URI of this ContentStore
	 * @param value the new URI
	 */
	public void setURI(URI value) {
		this.uri = value;
	}

	/**
	 * Implements toString to print contents for logging.
	 * @return a verbose description of this content store
	 */
	@Override
	public String toString() {

		StringBuilder buffer = new StringBuilder(256);

		// 1. Content Store Info
		buffer.append("--- Domino ContentStore ---:");
		buffer.append(crlf).append("Server=").append(serverName);
		buffer.append(", DB=").append(databaseName);
		buffer.append(", Acting User=").append(getActingUserName());

		// Only the password length is logged, never its value. A missing user or password prints
		// "Pwd=NULL".
		String temp = ( null != this.actingUser ) ? this.actingUser.getPassword() : null;
		if (null == temp) {
			buffer.append(" (Pwd=NULL)");
		} else {
			buffer.append(" (Pwd len=").append( temp.length() ).append(')');
		}

		return buffer.toString();
	}

	/**
	 * Update a list of domino documents.
	 * @param docs - the list of documents to update
	 * @throws CAException
	 */
	public void updateDocument(List<lotus.domino.Document> docs) throws CAException {

		// A null list is a no-op. Documents are saved one at a time, so a CAException stops the
		// loop with the earlier documents already saved.
		if (null != docs) {
			for (Iterator<lotus.domino.Document> iterator = docs.iterator(); iterator.hasNext();) {
				lotus.domino.Document aDoc = iterator.next();
				updateDocument(aDoc);
			}
		}

		return;
	}

	/**
	 * Update a specific domino document.
	 * @param doc the domino document to update
	 * @throws CAException
	 */
	public void updateDocument(lotus.domino.Document doc) throws CAException {
		this.updateDocument(doc, true, false);
	}

	/**
	 * Update a specific document. Handle any exceptions from domino and throw a CAException.
	 * See javadoc for lotus.domino.Document save for details on force and responseFlag
	 *
	 * @param doc the Notes document
	 * @param force whether to force the save
	 * @param responseFlag whether to make this document a response
	 * @return true if document saved else false
	 * @throws CAException
	 */
	public boolean updateDocument(lotus.domino.Document doc, boolean force, boolean responseFlag) throws CAException {

		try {
			// 1. Basics
			if (null == doc || !doc.isValid()) {
				String debugInfo = "Invalid DOC=" + doc + crlf + this.toString();
				throw new CAException((short) 136, (short) 2, "", debugInfo);
			}

			// 2. Confirm Authority
			ACLMgr acl = null;
			// The ACL is cached per Traveler user in UserCacheManager, so the database ACL is read
			// only the first time a user updates a document. With no dbInfo on the dispatch
			// thread, acl stays null and the update is refused as an access violation.
			DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
			if ( null != dbInfo ) {
                acl = UserCacheManager.getInstance().getDbAcl( dbInfo.getTravelerUser() );
                if ( null == acl ) {
                    acl = new ACLMgr( this.getDatabase(), dbInfo.getLoginUserCN(), true );
                    UserCacheManager.getInstance().setDbAcl( dbInfo.getTravelerUser(), acl );
                }
			}
			if (null == acl || !acl.hasUpdateAccess()) {
				String debugInfo = "Access Violation, DOC=" + doc + "DBInfo:," + Dispatch.getDispatchThreadData().getDbInfo() + ", ACL:" + acl + crlf + this.toString();
				throw new CAException((short) 136, (short) 6, "", debugInfo);
			}

			// 3. Update document
			boolean result = false;
			// A forced save uses the one-argument save. responseFlag is only passed when force is
			// false.
			if (force) {
				result = doc.save(force);
			} else {
				result = doc.save(force, responseFlag);
			}

			// if the document isn't saved, fake a change and try to save it again
			if (!result && (force || responseFlag)) {
				// Saving again right after a failed save needs the document to look changed, so
				// the field is written back with its own value and then removed, leaving the
				// stored content as it was. A missing value is treated as the empty string so the
				// write still succeeds.
				String knownFieldNameValue = doc.getItemValueString("DCA_test_save");
				if (null == knownFieldNameValue) {
					knownFieldNameValue = "";
				}
				doc.replaceItemValue("DCA_test_save",knownFieldNameValue);
				doc.removeItem("DCA_test_save");
				
				if (force) {
					result = doc.save(force);
				} else {
					result = doc.save(force, responseFlag);
				}
				
				// A second failure is only an error when force or responseFlag was set; with both
				// false, a false result is returned to the caller without throwing.
				if (!result && (force || responseFlag)) {
					String debugInfo = "Doc not saved, DOC=" + doc + crlf + this.toString();
					throw new CAException((short) 136, (short) 23, "", debugInfo);
				}
			}
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8652, 0, "Document " + (result? "" : "not "  ) + "saved, UNID=" + doc.getUniversalID() + " on " + doc.getParentDatabase() );
			}

			return result;
		} catch (NotesException ne) {
			String debugInfo = "Notes Exception, DOC=" + doc + crlf + this.toString();
			short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
			// Every handler here maps status 36 to CanceledSyncException instead of CAException.
			// This lets the cancellation escape the usual error path, and it is never logged as
			// SEVERE.
			if ( 36 == errcode ) {
				throw new CanceledSyncException(debugInfo,ne);
			} else if ("Remote system no longer responding".equalsIgnoreCase(ne.text)) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8679, 0, debugInfo, ne);
				}
			} else {
				try {
					// A "Field is too large" failure gets one more save attempt, after dropping
					// $NTTrack and making RIMCSTrack a non-summary item. The retry only happens if
					// one of these changes was actually made.
					if ( ( null != ne.text ) && ne.text.contains( "Field is too large" ) ) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8687, 0, "Remove tracking field if present and attempt save again: " + DominoConfig.dumpDocumentToString( doc ) );
						}
						
						boolean retrySave = false;
						if ( doc.hasItem("$NTTrack") ) {
							doc.removeItem( "$NTTrack" );
							retrySave = true;
						}
						if ( doc.hasItem( "RIMCSTrack" ) ) {
							Item item = doc.getFirstItem( "RIMCSTrack" );
							if ( null != item ) {
								item.setSummary( false );
								// The item handle is recycled right away because the document is
								// saved again below while this handle is still held.
								item.recycle();
								retrySave = true;
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8705, 0, "Changed RIMCSTrack to non-summary field" );
								}
							}
						}
						
						if ( retrySave ) {
							
							boolean result = false;
							if (force) {
								result = doc.save(force);
							} else {
								result = doc.save(force, responseFlag);
							}							
							
							if (result) {
								
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8722, 0, "Document saved after Tracking field removed, UNID=" + doc.getUniversalID() + " on " + doc.getParentDatabase() );
								}
								
								return true;
							}
						}
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "updateDocument", 8731, 0, "Unable to remove tracking field", e);
					}
				}
			}
			// A mail-rule rejection is reported with its own status 40 instead of the code mapped
			// from the Notes id, so callers can tell it apart from other save failures.
			if (null != ne.text && ne.text.contains("Document has been rejected by mail rule")) {
				throw new CAException((short) 136, (short) 40, ne.text, debugInfo, ne);
			}
			throw new CAException((short) 136, errcode, ne.text, debugInfo, ne);
		}
	}

	
	/**
	 * Get the default folder for the store.
	 * @return the default folder for the store
	 */
	public String getDefaultFolder() {		
		return defaultFolder;
		
	}

	/**
	 * Set the default folder for the store.
	 * @param folder the folder name
	 */
	public void setDefaultFolder(String folder) {
		defaultFolder = folder;
	}

	/**
	 * @param dominoFolderName - folder name to query
	 * @param sbParentFolderUnid - StringBuilder to return the UNID of the parent folder
	 * @param sbParentFolderName - StringBuilder to return the Domino name of the parent folder
	 * @return CAF formatted name of the specific folder
	 */
	public String getChildFolderName(final String dominoFolderName, final StringBuilder sbParentFolderUnid, final StringBuilder sbParentFolderName) {
		String completeFolderName = BackEndMonitorFilter.dom2cafFolderName(dominoFolderName);
		String currentFolderName = "";
		String strParentFolderUnid = "";
		String strParentFolderName = completeFolderName;
		
		if (null != completeFolderName) {
			// The search only runs when a backslash appears after the first character. It walks
			// the separators from right to left until a parent with a known UNID is found.
			// Example: for "A\B\C" it first tries parent "A\B" with child "C". If that lookup
			// fails, it tries parent "A", and the child becomes "B\C".
			if (completeFolderName.lastIndexOf('\\') > 0) {
				int index = 0;
				while (((index = strParentFolderName.lastIndexOf('\\')) > 0) &&
					   (0 == strParentFolderUnid.length()			  )) {
					//For the delimiter case, use values for children and parents
					currentFolderName = completeFolderName.substring(index+1);
					strParentFolderName = strParentFolderName.substring(0, index);
					try {
						strParentFolderUnid = getFolderUnid(strParentFolderName);
					} catch (CAException cae) {
						//Do nothing, loop simply continues
					}
				}
			}
		}
			
		// If no parent was resolved, the whole name is returned as the child and the parent
		// outputs are filled with empty strings.
		if (0 == strParentFolderUnid.length()) {
			//Only parents for non-delimeter
			//case (Or if no parent could be found)
			currentFolderName = completeFolderName;
			strParentFolderName = "";
		}
		
		// The StringBuilders are output parameters and are appended to, not cleared, so callers
		// should pass empty builders.
		if (null != sbParentFolderUnid) {
			sbParentFolderUnid.append(strParentFolderUnid);
		}
		if (null != sbParentFolderName) {
			sbParentFolderName.append(strParentFolderName);
		}
		
		return currentFolderName;
	}
	
	/**
	 * @param folderName - folder name for which the UNID should be found
	 * @return folderUnid
	 * @throws CAException
	 */
	private String getFolderUnid(final String folderName) throws CAException {
		String folderUNID = "";

		long bTime = System.currentTimeMillis();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "getFolderUnid", 8833, 0, folderName );
		}		
		
		try {
			//Cannot map null or empty strings to a folder UNID
			if ( null == folderName || folderName.isEmpty() ) { 
				return folderUNID; 
			}
		    
			//Query the mapping cache for the folder to see if it has already been searched
			String objUNID = folderMapping.get( folderName );
			if ( null != objUNID && !objUNID.isEmpty() ) {
				folderUNID = objUNID;
			}
								
			//Folder cannot be found in cache, look up folder id and store UNID to the folder
			if ( folderUNID.isEmpty() ) {
				NativeAccess nAccess	= Dispatch.getNativeAccess();
				DominoDBInfo dbInfo		= Dispatch.getDispatchThreadData().getDbInfo();

				folderUNID = nAccess.getDominoFolderUnid( dbInfo, folderName );
				// A null, empty or "0" UNID from the native lookup is treated as folder not found.
				if ( null == folderUNID || folderUNID.isEmpty() || "0".equals( folderUNID ) ) {
					throw new Exception( "Folder '" + folderName + "' could not be found in the Domino user mailfile.");
				}
				folderMapping.put( folderName, folderUNID );
			} 
			
		}
		catch ( Exception ex ) {
			String debugInfo = " Folder=" + folderName + " UNID=" + folderUNID;
			// Every failure, including the not-found case above, becomes a CAException with status
			// 23.
			throw new CAException((short) 136, (short) 23, ex.getLocalizedMessage(), debugInfo, ex);
		} 
		finally {
				long eTime = System.currentTimeMillis();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "getFolderUnid", 8873, 0, " Folder=" + folderName + " UNID=" + folderUNID + " Delta=" + (eTime-bTime) );
				}
		}

		return folderUNID;
	}
	
	/**
	 * @param folderUNID
	 * @return folderName
	 * @throws CAException
	 */
	public String getFolderNameFromUNID(final String folderUNID) throws CAException {
		//Folder UNIDs might be passed in without a value
		if ( null == folderUNID || folderUNID.isEmpty() ) { 
			return "" ; 
		} else if ("OutboxUNID".equalsIgnoreCase(folderUNID)) {
			return "Outbox";
		} else if ("InboxUNID".equalsIgnoreCase(folderUNID)) {
			return "($Inbox)";
		} else if ("SentUNID".equalsIgnoreCase(folderUNID)) {
			return "($Sent)";
		} else if ("DraftsUNID".equalsIgnoreCase(folderUNID)) {
			return "($Drafts)";
		} else if ("TrashUNID".equalsIgnoreCase(folderUNID)) {
			return "($SoftDeletions)";
		} else if ("JunkUNID".equalsIgnoreCase(folderUNID)) {
			return "($JunkMail)";
		}

		String folderName = "";

		long bTime = System.currentTimeMillis();
		lotus.domino.Document doc = null;
		try {
			doc = getDocumentByGUID(folderUNID);
			if ( null != doc ) {
				 folderName = doc.getItemValueString( "$TITLE" );
				 // $TITLE may hold "Name|Alias", and only the part before the first '|' is
				 // returned. An index of 0 leaves the title unchanged.
				 int indexAlias = folderName.indexOf('|');
				 if (indexAlias > 0) {
					 folderName = folderName.substring(0, indexAlias);
				 }
			}
		} catch (NotesException ne) {
			String debugInfo =
				"Notes Exception id=" + ne.id + " " + ne.text +
				" Folder=" + folderName +
				" UNID=" + folderUNID;

			short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
			if ( 36 == errcode ) {
				throw new CanceledSyncException(debugInfo,ne);
			} else if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getFolderNameFromUNID", 8945, 0, debugInfo, ne);
			}

			throw new CAException((short) 136, errcode, ne.text, debugInfo, ne);
		} catch (Exception e) {
			String debugInfo =
				"Exception id=" + e.getLocalizedMessage() +
				" Folder=" + folderName +
				" UNID=" + folderUNID;
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getFolderNameFromUNID", 8952, 0, debugInfo, e);
			}

			throw new CAException((short) 136, (short) 23, e.getLocalizedMessage(), debugInfo, e);
		} finally {
				// This only affects the value shown in the exit log. It cannot change what is
				// returned, because the return below reads the local variable after the finally
				// block has run.
				if (null == folderName) {
						folderName = "";
				}
				// The folder document is recycled on every path, including failures.
				recycleDominoObject(doc);
				long eTime = System.currentTimeMillis();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "getFolderNameFromUNID", 8963, 0, " Folder=" + folderName + " UNID=" + folderUNID + " Delta=" + (eTime-bTime) );
				}
		}

		return folderName;
	}

	/**
	 * Check whether we have a connection to Domino.
	 * @return true if we have a database whose server is reachable, otherwise, false.
	 */
	private boolean canConnectToDomino() {

		boolean canConnect = true;
		DominoServerPingInfo serverPingInfo = null;

		// 1. Confirm Domino database is not null
		try {
			// a. Verify database
			if ( null == this.getDatabase() ) {
				// If the database is null, see if we can ping the server
				if ( null != this.getServerName() ) {
					serverPingInfo = DominoServerPingInfo.getReachable( this.getServerName() );
					canConnect = serverPingInfo.isReachable();
				}
				canConnect = false;
			} else {
				// b. Verify server can be contacted
				String tempServer = this.getDatabase().getServer();
				if ( null != tempServer ) {
					serverPingInfo = DominoServerPingInfo.getReachable( tempServer );
					canConnect = serverPingInfo.isReachable();
				} else {
					canConnect = false;
				}
			}
		} catch ( NotesException ne ) {
			String debugInfo = "Notes Exception serverPingInfo=" + serverPingInfo + crlf + this.toString();
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "canConnectToDomino", 9007, 0, debugInfo + " " + ne);
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "canConnectToDomino", 9008, 0, "", ne);
			}
			
			canConnect = false;
		}

		return canConnect;
	}
	
	/**
	 * Checks if the store is overquota. Returns false if not overquota or unlimited size allowed in mailfile.
	 * Returns the last known state on exceptions, or if the database is NULL.
	 * @return true if the database is over its quota
	 */
	public boolean isOverQuota() {
		Database mailFile = getDatabase();
		if (mailFile == null) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "isOverQuota", 9027, 0, "Quota check is being called when database is null");
			}
			return overQuota;
		}

		// Once a check completes, the result is kept for the life of this store, so a later change
		// in quota is not noticed. A failed check leaves quotaChecked false and returns the
		// previous value.
		if (quotaChecked) {
			return overQuota;
		}
		
		try {
			int quotaLimit = mailFile.getSizeQuota();
			//Quota of zero means unlimited size
			if (quotaLimit > 0) {
				NativeAccess nAccess = NativeAccess.getInstance();
				long exceedsQuotaBytes = nAccess.getQuotaOverage(this.serverName, this.databaseName);
				if (exceedsQuotaBytes > 0L) {
					overQuota = true;
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "isOverQuota", 9046, 0, "Database " + this.databaseName + " is over the quota limit by " + exceedsQuotaBytes + " bytes.");
					}
				}
			}
			//Quota check completed successfully, no need to check it again
			quotaChecked = true;
		} catch (NotesException e) {
			//Leave quotaChecked as false so the check is retried on the next call
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "isOverQuota", 9054, 0, "Notes Exception when checking the database quota", e);
			}
		}
		
		return overQuota;		
	}
	
	/**
	 * Sums the value lengths of $SealData items. The result starts at -1 and stays -1 when there
	 * are none, and is also -1 plus any total reached before a Notes error. Example: one 100-byte
	 * $SealData item gives 99.
	 */
	public int getEncryptedSize(lotus.domino.Document doc)  {
		
		int encryptLength = -1;

		try {
			List<Item> itemsV = doc.getItems();
			for (Iterator<Item> items = itemsV.iterator(); items.hasNext(); ) {
				Item item = items.next();
				if (null != item) {
					if ( null != item.toString() ) {
						
						if ("$SealData".equalsIgnoreCase(item.getName() ) ) {
							encryptLength = encryptLength + item.getValueLength() ;
						}
						// Each item is recycled after it is inspected so native handles do not
						// build up over large documents.
						recycleDominoObject(item);
					}
				}
			} 
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getEncryptedSize", 9094, 0, "noteId=" + doc.getNoteID() + " Encrypted Length=" + encryptLength);
			}

		} catch (NotesException ne) {
			short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
			if ( 36 == errcode ) {
				throw new CanceledSyncException("Getting encrypted size",ne);
			} else if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getEncryptedSize", 9103, 0, ne);
			}
		}
		return encryptLength;
	}
	
	/**
	 * Check whether the given document is encrypted.
	 * @return true if the document is encrypted, otherwise false
	 */
	public boolean isEncrypted(lotus.domino.Document doc) {
		// Errors other than status 36 are logged and the document is reported as not encrypted. A
		// null document is also reported as not encrypted.
		boolean bEncrypted = false;
		if (null != doc) {
			try {
				bEncrypted = doc.isEncrypted();
			} catch (NotesException ne) {
				short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
				if ( 36 == errcode ) {
					throw new CanceledSyncException("Checking if document is encrypted",ne);
				} else if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "isEncrypted", 9131, 0, ne);
				}
			}
		}
		return bEncrypted;
	}

}
