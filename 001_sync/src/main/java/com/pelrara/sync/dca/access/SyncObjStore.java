package com.pelrara.sync.dca.access;

import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.InsertInvMap;
import com.pelrara.sync.db.queries.SelectInvMapByDevUID;
import com.pelrara.sync.dca.SyncObjWithDate;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import lotus.domino.Document;

/**
* SyncObjStore is the handle to the Content Store.  It holds summary
* data about the user mailfile that we keep and use "in memory".  It also
* holds other runtime state data, resync queues, and anything else
* required to maintain access to the Content Store 
* across multiple sync/getchanges calls.
* <p>
* The objects stored in this class are currently limited to SyncObjWithDate
* objects. For the moment this class is 
* just a store for this data, with no logic attached.
*/
public class SyncObjStore {
	
	// Name of the Canonical name of the user. 
	private String canonicalName;
	/**
	 * Set via setUserName; null until then.
	 */
	private String username;
	
	/***
	 * data is a table of lists of SyncObj.
	 * The key is the info type and the value is a list of SyncObj.  
	 */
	private final Map<String,List<SyncObjWithDate>> data;
	/**
	 * Maps "server:database" to the GUIDs of documents queued for resync; every access is guarded
	 * by synchronizing on this map.
	 */
	private final Map<String,List<String>> resynclist;
	private boolean processedFolders;
	private final Set<Integer> alreadyDone;
	private boolean processedEvents;
	private final Map<String,Long>databases;
	private final Set<String> inviteAlreadySent; // invitations already sent for this appointment (store by unid)
	private final Set<String> TAFAlreadySent; // tentatice accepted notification already sent for this appointment (store by unid)
	private final CAFSession session;
	private static final String DBSEP = ":";
	
	public SyncObjStore(CAFSession session) {
		this.resynclist = new HashMap<String,List<String>>();
		this.processedFolders = false;
		// The dedup sets are synchronized wrappers because they may be updated from several
		// threads during a sync.
		this.alreadyDone = Collections.synchronizedSet(new HashSet<Integer>());
		this.processedEvents = false;
		this.data = new Hashtable<String,List<SyncObjWithDate>>();
		this.databases = new Hashtable<String,Long>();
		this.inviteAlreadySent = Collections.synchronizedSet(new HashSet<String>());
		this.TAFAlreadySent = Collections.synchronizedSet(new HashSet<String>());
		this.session = session;
	}
	
	/**
	 * put an int that has already been done into the table
	 * @param id int that identifies an item that has been added
	 */
	public void addToAlreadyDone(final Integer id) {
		this.alreadyDone.add(id);
	}
	
	// save the documents queued for resync, then clear the store
	public void close() {
		String servdb = "";
		String prevservdb = "";
		String server = "";
		String database = "";
		ContentStore cs = null;
		StringTokenizer st = null;
		// The resync queue is flushed under its lock so resync() cannot add a key to the map while
		// it is being walked.
		synchronized(this.resynclist) {
			if(!this.resynclist.isEmpty()) {
				Iterator<String> enumeration = this.resynclist.keySet().iterator();
				servdb = "";
				prevservdb = "";
				while (enumeration.hasNext()) {
					servdb = enumeration.next();
					try {
						// A new ContentStore is opened only when the server/database key changes,
						// or after an error nulled the previous one.
						if((cs == null) || (servdb.compareToIgnoreCase(prevservdb)!=0)) {
							// Keys are split on ":" into server and database; a server or path
							// containing ":" would split wrongly.
							st = new StringTokenizer(servdb, DBSEP);
							server   = st.nextToken();
							database = st.nextToken();
							cs = new ContentStore(this.session);
							cs.open(server,database);
							prevservdb = servdb;
						}
						Iterator<String> dociter = this.resynclist.get(servdb).iterator();
						while (dociter.hasNext()) {
							// A failure on one document is logged and skipped so the rest of that
							// database's queue is still saved.
							try {
								String guid = dociter.next();
								Document doc = cs.getDocumentByGUID(guid);
					    		if (doc != null) {
					    			cs.updateDocument(doc);
					    		}
					    		ContentStore.recycleDominoObject(doc);
							} catch (Exception e) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.dca.access", "SyncObjStore", "close", 127, 0, "Could not Save Document",e);
								}
							}
						}
					} catch (CanceledSyncException cse) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.access", "SyncObjStore", "close", 134, 0, cse);
						}
						// Dropping the store after a failure forces a fresh open for the next key
						// instead of reusing a broken handle.
						cs = null;
					} catch (Exception ex) {
						cs = null;
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.dca.access", "SyncObjStore", "close", 140, 0, ex);
						}	
					}
				}
				this.resynclist.clear();
			}
		} // this.resynclist
		
		// TAFAlreadySent is not cleared here, so tentative-accept notifications stay recorded
		// after close.
		this.data.clear();
		this.databases.clear();
		this.alreadyDone.clear();
		this.inviteAlreadySent.clear();
	}

	/**
	 * addDatabase
	 * @param uri the uri of the database being added (in lower case)
	 */
	public void addDatabase(final String uri) {
		if (uri!=null) {
			// Database keys are lowercased with a fixed locale so lookups are case-insensitive and
			// do not vary with the default locale.
			String key = uri.toLowerCase(Locale.ENGLISH);
			Long syncanchor = this.databases.get(key);
			// An existing anchor is kept; only an unseen database starts at anchor 0.
			if (syncanchor==null) {
				syncanchor =Long.valueOf(0l);
				this.databases.put(key, syncanchor);
			}
		}
	}
	
	/**
	 * getCanonicalName - get the CanonicalName of the user
	 * @return the Canonical name of the user
	 */
	public String getCanonicalName() {
		return this.canonicalName;
	}

	/**
	 * get a list of SyncObj from the list.  If there are more than "count" 
	 * in the list then only return the first "count".  If folderName is 
	 * not null then only return items that have the folder name specified
	 * CURRENTLY IGNORED
	 * @param inFolderName the folder name of objects to be returned
	 * @param infotype the informationType of the objects to be returned
	 * @param count objects to be returned 
	 * @return a list of objects on the list
	 */
	public List<SyncObjWithDate> get(final String inFolderName, final int infotype, final int count) {
		String foldername = inFolderName;
		if(foldername == null) foldername = "";
		
		int getcount = 0;
		
		int i = 0;
		int syncobjectcount = 0;
		List<SyncObjWithDate> syncobjects = null;
		List<SyncObjWithDate> returnlist  = new ArrayList<SyncObjWithDate>();
		
		// Items are stored under the info type as a decimal string, matching the key built in
		// put().
		syncobjects =  this.data.get(Integer.toString(infotype));
		if (syncobjects != null) {
			syncobjectcount = syncobjects.size();
			// Items are removed from the head of the stored list, so each object is handed out
			// only once; with 5 queued and count 3, the first 3 are returned and 2 remain.
			for(i=0;(getcount < count) & (i < syncobjectcount);++i) {
				returnlist.add(syncobjects.remove(0));
				getcount++;
			}
			if (syncobjects.isEmpty()) {
				// this is not an error. this occurs for all info types
				// that are not returned by the sync() method. however,
				// we should make sure that any info types that are returned
				// by sync() are handled at some point when this method is
				// called.  ie, none of the info types are left in the db 
				// at the end of all calls to getchanges().
				this.data.remove(Integer.toString(infotype));
			}
		}
		
		// Callers get null, not an empty list, when nothing was returned, including when count is
		// 0 or less.
		if (getcount == 0) {
			returnlist  = null;
		}
		
		if ((null != returnlist) && (XLog.isLoggable(XLog.FINEST))) {
			if (XLog.isLoggable(XLog.FINEST)) {
			    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "SyncObjStore", "get", 235, 0,
						"Foldername = " + foldername + "  Infotype= " + infotype + " Count = " + count + " Size of returned list = " + returnlist.size());
			}
		}

		return returnlist;
	}
	
	/**
	 * get the last sync anchor for the specified database uri
	 * @param database the database for which the sync anchor is required
	 * @return the last sync anchor or 0 if not found.
	 */
	public long getSyncAnchorLast(final String database) {
		// A null database throws NullPointerException here, unlike hasDatabase which returns
		// false.
		final Long syncAnchorLast = this.databases.get(database.toLowerCase(Locale.ENGLISH));
		if(syncAnchorLast != null){
			return syncAnchorLast.longValue();
		}
		return 0; 
	}

	/**
	 * Get the unid for this devunid
	 * @param devunid the device side unique identifier
	 * @return the server side unid mapped to the devunid, or null if none
	 */
	public String getUnid(String devunid) {
		String retval;
		if (devunid==null) {
			final String mthd = "getUnid";
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "SyncObjStore", mthd, 271, 0, "devunid parm is null");
			}
			return null;
		}
		// Device ids longer than 200 characters are never looked up and are treated as unmapped.
		if (devunid.length() > 200) {
			final String mthd = "getUnid";
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "SyncObjStore", mthd, 279, 0, "devunid > 200", devunid.length());
			}
			return null;
		}
		try {
			final SelectInvMapByDevUID.ResultRow rr = 
				SelectInvMapByDevUID.getOneRow(
					this.session.getAccountID(), 
					devunid);
			// The server uid is copied into a new String before returning.
			retval = rr == null ? null : new String(rr.serveruid);
			if (XLog.isLoggable(XLog.FINEST)) {
				final String mthd = "getUnid";
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "SyncObjStore", mthd, 287, 0, retval);
			}
			return retval;  
		} catch (DBConnectionsAllUsedException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.dca.access", "SyncObjStore", "getUnid", 293, 0, e);
			}
			return null;
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				final String mthd = "getUnid";
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "SyncObjStore", mthd, 298, 0, e);
			}
			return null;
		}
	}
	
	/**
	 * Get the user name
	 * @return the user name
	 */
	public String getUserName() {
		return this.username;
	}
	
	/**
	 * has Database
	 * @param uri the uri of the database being checked (in lower case)
	 * @return true if the database was set, otherwise false
	 */
	public boolean hasDatabase(final String uri) {
		if (uri!=null) {
			return this.databases.containsKey(uri.toLowerCase(Locale.ENGLISH));
		} else {
			return false;
		}
	}
	
	public boolean isAlreadyDone(final Integer id) {
		return alreadyDone.contains(id);
	}

	/***
	 * put a SyncObj to the list.
	 * Nothing gets Chunked!
	 * @param syncObjWithDate object to be put into the list
	 */
	public void put(final SyncObjWithDate syncObjWithDate) {
		final SyncObj syncObj = syncObjWithDate.getSyncObj();
		if (syncObj != null) {
			final int infotype = syncObj.getInformationType();
			final String key = Integer.toString(infotype);
			// Check-then-put on a Hashtable is not atomic; concurrent puts of a new info type
			// could each create a list and one would be lost.
			if (!this.data.containsKey(key)) {
				this.data.put(key, new ArrayList<SyncObjWithDate>());
			}
			this.data.get(key).add(syncObjWithDate);
		}
	}
	
	/***
	 * put a SyncObj to the list with a folder name
	 * Nothing gets Chunked!
	 * @param syncObjWithDate object to be put into the list
	 * @param folder the folder's name
	 */
	public void put(final SyncObjWithDate syncObjWithDate, String folder) {
		// The folder and action type are written onto the shared SyncObj before it is queued, so
		// the caller's object is changed.
		syncObjWithDate.getSyncObj().setParentFolderName(folder);
		this.put(syncObjWithDate);
	}
	
	/***
	 * put a SyncObj to the list with a folder name and a given action type
	 * Nothing gets Chunked!
	 * @param syncObjWithDate object to be put into the list
	 * @param folder the folder's name
	 * @param actionType action to be performed in the object
	 */	
	public void put(final SyncObjWithDate syncObjWithDate, final String folder, final short actionType) {
		syncObjWithDate.getSyncObj().setActionType(actionType);
		this.put(syncObjWithDate, folder);
	}
		
	/**
	 * Put the unid mapping in the database. If it already exists, then don't put it.
	 * @param devunid the device side unid
	 * @param unid the server side unid
	 */
	public void putUnid(String devunid, String unid) throws PersistenceException {
		if (devunid != null) {
			// A device id equal to the server id needs no mapping and is skipped.
			if (!devunid.equals(unid)) {
				long accountid = this.session.getAccountID();
				// An account id of 0 cannot own a mapping, so nothing is inserted.
				if (0 != accountid) {
					// If we already retrieved this unid mapping, then don't put it in again!
					final SelectInvMapByDevUID.ResultRow[] device = 
						SelectInvMapByDevUID.getArray(accountid, devunid);
					// The insert happens only when no row exists, so duplicate calls leave one
					// mapping; the check and insert are not atomic across threads.
					if (device.length == 0) {
						InsertInvMap.execute(accountid, devunid, unid);
					}
				} else {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.dca.access", "SyncObjStore", "putUnid", 426, 0,
								"Accountid is not unique and is found to be 0. cannot create mapping for devunid:"+devunid);
					}
				}
			} else {
				final String mthd = "putUnid";
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.dca.access", "SyncObjStore", mthd, 431, 0, "devunid=unid",unid);
				}
			}
		} else {
			final String mthd = "putUnid";
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "SyncObjStore", mthd, 436, 0, "devunid is null for "+unid);
			}
		}
	}

	/**
	 * resync
	 * @param server name of the server
	 * @param database path
	 * @param GUID guid of document
	 */
	public void resync(String server, String database, String GUID) {
		// The key format "server:database" must match the split done in close().
		final StringBuilder sb = new StringBuilder(server);
		sb.append(DBSEP).append(database);
		final String key = sb.toString();
		
		List<String> resync = null;
		
		synchronized(this.resynclist) {
			resync = this.resynclist.get(key);
			if (resync==null) {
				resync = new ArrayList<String>();
				this.resynclist.put(key, resync);
			}
			resync.add(GUID);
		}
	}
	
	/**
	 * set the User name
	 */
	public void setUserName(String username) {
		this.username = username;
	}
	
	/**
	 * set the CanonicalName of the user
	 * @param canonicalName the name must come from a totally trusted source
	 */
	public void setCanonicalName(String canonicalName) {
		// The name is stored as given with no checks.
		this.canonicalName = canonicalName;
	}
	
	/**
	 * set the last sync anchor for the specified database uri
	 * @param database the database for which the sync anchor is set
	 * @param value - the new value
	 */
	public void setSyncAnchorLast(final String database, final long value) {
		this.databases.put(database.toLowerCase(Locale.ENGLISH), Long.valueOf(value));
	}
	
	/**
	 * set the processed folders flag. set this to true to indicate that
	 * Folders have been processed in getChanges.
	 * @param b the value. if true then Folders have been processed.
	 */
	public void setProcessedFolders(final boolean b) {
		this.processedFolders = b;
	}
	
	/**
	 * get the processed folders flag.
	 * @return the value.
	 */
	public boolean getProcessedFolders() {
		return this.processedFolders;
	}

	/**
	 * set the processed events flag. set this to true to indicate that
	 * Events have been processed in getChanges.
	 * @param b the value. if true then Events have been processed.
	 */
	public void setProcessedEvents(final boolean b) {
		this.processedEvents = b;
	}
	
	/**
	 * get the processed events flag.
	 * @return the value.
	 */
	public boolean getProcessedEvents() {
		return this.processedEvents;
	}

	/**
	 * @param apptUNID the appointment unid for which invitations have been or are about to be sent.
	 */
	public void inviteSent(final String apptUNID) {
		this.inviteAlreadySent.add(apptUNID);
	}
	
	public boolean isInviteAlreadySent(final String apptUNID) {
		return inviteAlreadySent.contains(apptUNID);
	}

	/**
	 * @param apptUNID the appointment unid for which tentatice accepted notification has been or are about to be sent.
	 */
	public void TAFSent(final String apptUNID) {
		this.TAFAlreadySent.add(apptUNID);
	}
	
	public boolean isTAFAlreadySent(final String apptUNID) {
		return TAFAlreadySent.contains(apptUNID);
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(512);
		
		sb.append("SyncObjStore={Data(" + this.data.size() + ")={");
		
		if (!this.data.isEmpty()) {
			boolean bFirst = true;
			
			for (String key : this.data.keySet()) {
				if (!bFirst) {
					sb.append(", ");
				} else {
					bFirst = false;
				}
				
				sb.append(key).append('(').append(this.data.get(key).size()).append(')');
			}
		}
		
		sb.append("}, databases(" + this.databases.size() + ")}");
		
		synchronized(this.resynclist) {
			sb.append(", resynclist(" + this.resynclist.size() + ")}");
		}

		sb.append(", alreadyDone(" + this.alreadyDone.size() + ")}");
		sb.append(", inviteAlreadySent(" + this.inviteAlreadySent.size() + ")}");
		

		sb.append('}');
		
		return sb.toString();
		
	}
}
