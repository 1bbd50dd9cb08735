/*
 * Keeps one device's SyncML session state: stored anchors, client versions, resume records,
 * preference settings and the client's device info. The backend exchange is queued. doWork appends
 * incoming actions to inputActions, and receiveAction takes them off in order, throwing when an
 * exception action comes next. fetchPrefItems sends three retrieval requests through the
 * subclass's sendAction and reads each reply until end of sequence, filling the maps and
 * preference fields. setAnchor and setClientVersion stage new values, and saveMetaInfo merges them
 * and writes them back under an ordered latch. startRequest must run first, because both of those
 * methods normalize clientURI().
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionException;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionMgr;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.ActionRetrieveBackup;
import com.pelrara.sync.TSS.Action.ActionRetrieveRecords;
import com.pelrara.sync.TSS.Action.ActionView;
import com.pelrara.sync.TSS.Action.UpdateDeviceMetaInfo;
import com.pelrara.sync.TSS.Action.UpdateDevicePreference;
import com.pelrara.sync.TSS.Action.UpdatePreference;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.Normalizer;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.OrderedLatchManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class SyncSessionCommon {
	/**
	 * Filled from stored anchors in fetchPrefItems and merged with nextAnchors in saveMetaInfo, so
	 * keys may be raw database URIs or the short codes that setAnchor uses.
	 */
	protected Map<String, String> lastAnchors = Collections.synchronizedMap(new java.util.HashMap<String,String>());

	/**
	 * Filled together with lastAnchors by UpdateDeviceMetaInfo.loadAnchors; nothing else in this
	 * class reads it.
	 */
	protected Map<String, Integer> retrieveAmount = Collections.synchronizedMap(new java.util.HashMap<String,Integer>());

	/**
	 * Holds database to client version; loadClientVersions adds to it and saveMetaInfo rewrites it
	 * in full.
	 */
	protected final Map<String, String> lastClientVersions = new ConcurrentHashMap<String, String>();
	
	/**
	 * Set as the first step of loadResumeInfo, so once non-null every later loadResumeInfo call
	 * returns at once, even if that first read failed partway.
	 */
	protected String oldSessionIDForResume = null;
	/**
	 * Stays null until loadResumeInfo replaces it, together with the next map, by fresh maps.
	 */
	protected Map<String, String> oldLastAnchorsForResume = null;
	protected Map<String, String> oldSyncTypesForResume = null;
	/**
	 * Unlike the two maps above, allocated up front and never replaced, so loadResumeInfo only
	 * adds to it.
	 */
	protected Map<String, String> oldInterruptedSessions = Collections.synchronizedMap(new java.util.HashMap<String,String>());	

	//Map<deviceDbURI, sftDeletesHolder>
	protected final Map<String, SftDeletesHolder> unackSftDelFromMetaInf = Collections.synchronizedMap(new java.util.HashMap<String,SftDeletesHolder>());

	/**
	 * Set by doWork when an exception of type 10 arrives and never cleared here; it changes the
	 * level that receiveAction passes to its empty-queue assertion.
	 */
	protected boolean tssSessionGone = false;

	/**
	 * The only key this class stores is "!TimezoneID", and a later timezone record overwrites an
	 * earlier one.
	 */
	protected final Map<String, Object> prefItems = Collections.synchronizedMap(new java.util.HashMap<String,Object>());

	/**
	 * Once true, fetchPrefItems does nothing, so all three retrieval rounds run at most once per
	 * session unless one throws.
	 */
	protected boolean prefItemsFetched = false;
	/**
	 * When true, fetchPrefItems stops after the timezone round, so device meta info, device
	 * preferences and generateDevInfGet are never looked at.
	 */
	protected boolean accountNewOrReset = false;

	/**
	 * sync source session clientUri
	 */
	private transient String deviceName;

	/**
	 * Client device info as XML text; both load paths in fetchPrefItems assign it only while it is
	 * still null, so the first value found wins.
	 */
	protected String clientDevInf = null;
	/**
	 * The five preference fields are copied as text from the device preference record and stay
	 * null when the record lacks the field.
	 */
	private String prefSyncDirection = null;
	private String prefSyncContacts = null;
	private String prefSyncCalendar = null;
	private String prefSyncTasks = null;
	private String prefSyncNotes = null;
	
	/**
	 * Set by fetchPrefItems when no device info was found in the meta-info round; this class never
	 * clears it.
	 */
	protected transient boolean generateDevInfGet = false;

	/**
	 * Returns null until startRequest has run.
	 */
	protected String clientURI() {
		return deviceName;
	}
	
	/**
	 * Staged anchors for this session, merged into lastAnchors only when saveMetaInfo runs.
	 */
	protected final Map<String,String> nextAnchors = Collections.synchronizedMap(new java.util.HashMap<String,String>());

	/**
	 * Set by setAnchor and setClientVersion and never cleared here; it gates the anchor, client
	 * version and device info fields in saveMetaInfo.
	 */
	protected transient boolean saveMetaInfo = false;
	
	/**
	 * Keyed by the raw client database name, without the dbMapping translation that nextAnchors
	 * gets.
	 */
	private final Map<String,String> nextClientVersions = Collections.synchronizedMap(new java.util.HashMap<String,String>());
		
	/**
	 * Takes effect only when saveMetaInfo is also set and clientDevInf is non-null.
	 */
	protected boolean needToSaveClientDevInf = false;
	
	/**
	 * Makes saveMetaInfo call saveResumeSyncMetaInfo, unless delayFinal() is true.
	 */
	protected transient boolean saveResumeMetaInfo = false;
	
	/**
	 * Null until getIgnoreDBData runs; while null, only blank folder names count as ignored.
	 */
	protected IgnoreDBCollection myIgnoreDBCollectionData = null;
	
	/**
	 * These static URI groups are shared by every session, filled once in the static block and not
	 * read elsewhere in this class.
	 */
	protected final static java.util.Set<String> uriMail = new java.util.HashSet<String>();

	protected final static java.util.Set<String> uriCalendar = new java.util.HashSet<String>();

	protected final static java.util.Set<String> uriContacts = new java.util.HashSet<String>();

	protected final  static java.util.Set<String> uriTasks = new java.util.HashSet<String>();

	protected final static java.util.Set<String> uriJournal = new java.util.HashSet<String>();

	/**
	 * Maps a client database URI to the short key setAnchor stores anchors under; URIs without an
	 * entry are stored under themselves.
	 */
	protected final static java.util.Map<String, String> dbMapping = new java.util.HashMap<String, String>();

	/**
	 * One set per session: each devinf parse replaces what this session stored before.
	 */
	protected final transient java.util.Set<String> storedDatastores = Collections.synchronizedSet(new java.util.HashSet<String>());


	static {
		uriMail.add("WMEmail/*");
		uriMail.add("./EMail/*");
		uriMail.add("DevMail");
		uriMail.add("./SymbianEmail/*");

		uriCalendar.add("./Event/Events");
		uriCalendar.add("DevEvents");
		uriCalendar.add("./EventTask/Unfiled");

		uriContacts.add("./Contact/Unfiled");
		uriContacts.add("DevContacts");

		uriTasks.add("./Task/Tasks");
		uriTasks.add("DevTasks");
		
		uriJournal.add("./Note/Unfiled");
		uriJournal.add("DevJournal");
		uriJournal.add("Note/Unfiled");

		dbMapping.put("WMEmail/*", "1");
		dbMapping.put("./Note/Unfiled", "2");
		dbMapping.put("./Task/Tasks", "3");
		dbMapping.put("./Event/Events", "4");
		dbMapping.put("./Contact/Unfiled", "5");
		dbMapping.put("DevJournal", "6");
		dbMapping.put("DevContacts", "7");
		dbMapping.put("DevTasks", "8");
		dbMapping.put("DevMail", "9");
		dbMapping.put("DevEvents", "A");
		dbMapping.put("./SymbianEmail/*", "B");
		dbMapping.put("Note/Unfiled", "C");
		dbMapping.put("./EventTask/Unfiled", "D");
	}

	/**
	 * @param arrayList
	 *            folders to ignore
	 */
	protected void getIgnoreDBData(java.util.Collection<String> arrayList) {
		// Replaces any earlier ignore collection instead of adding to it.
		myIgnoreDBCollectionData = new IgnoreDBCollection(arrayList);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss",
					"SyncSessionCommon", "getIgnoreDBData", 187, 0,
					myIgnoreDBCollectionData);
		}
	}

	public boolean isIgnoreDB(String pimType, String folderName) {
		// A null or blank folder is reported as ignored before any ignore list is consulted, even
		// when none is loaded.
		if (folderName==null || folderName.trim().isEmpty()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss",
						"SyncSessionCommon", "isIgnoreDB", 204, 0,
						"pimType=" + pimType, "folder=" + folderName,
						true);
			}
			return true;
		}

		// With no ignore list loaded, every non-blank folder is synced.
		if (myIgnoreDBCollectionData == null) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss",
						"SyncSessionCommon", "isIgnoreDB", 211, 0,
						"pimType=" + pimType, "folder=" + folderName, false);
			}

			return false;
		}

		boolean rv = myIgnoreDBCollectionData.isIgnorePIMFolder(pimType, folderName);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss",
					"SyncSessionCommon", "isIgnoreDB", 216, 0,
					"pimType=" + pimType, "folder=" + folderName, rv);
		}

		return rv;
	}
	
	/**
	 * Reads a count written as a decimal string, then for each database its name, an id count as a
	 * decimal string, and that many pairs of strings. For example "1","contacts","2" followed by
	 * four strings gives one holder with two deletes. A holder is put only after its loop ends, so
	 * a truncated or malformed stream keeps the earlier holders and drops the partial one. The
	 * exception is logged and not thrown.
	 */
	protected void loadUnackSftDeletesForResume(DataInputStream data) {
		try {
			int count = Integer.parseInt(data.readUTF());

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
						"SyncSessionCommon", "loadUnackSftDeletesForResume", 231, 0,
						"Loaded syncs count " + count);
			}

			for (int i = 0; i < count; i ++) {
				String db = data.readUTF();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
							"SyncSessionCommon", "loadUnackSftDeletesForResume", 235, 0,
							"loaded db = " + db);
				}
				
				SftDeletesHolder holder = new SftDeletesHolder(db);
				
				int idCount = Integer.parseInt(data.readUTF());
				
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
							"SyncSessionCommon", "loadUnackSftDeletesForResume", 238, 0,
							"Loaded id count " + idCount);
				}
				
				for (int cnt = 0; cnt < idCount; cnt++){
					// Each delete is built from two consecutive strings, always with the flag
					// false.
					SftDelDTO sftDel = new SftDelDTO(data.readUTF(), data.readUTF(), false);
					
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
								"SyncSessionCommon", "loadUnackSftDeletesForResume", 242, 0,
								"loaded sftDel " + sftDel);
					}
					
					holder.addSftDel(sftDel);
				}
				
				// A second section for the same database replaces the earlier holder.
				unackSftDelFromMetaInf.put(db, holder);
			}

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss",
						"SyncSessionCommon", "loadUnackSftDeletesForResume", 250, 0,
						e);
			}
		}
	}

	/**
	 * Reads pairs of modified-UTF-8 strings, the same layout saveMetaInfo writes, and adds them to
	 * lastClientVersions without clearing it; a later pair for the same database overwrites. If
	 * the stream ends mid-pair, the half-read key is dropped and earlier pairs stay.
	 */
	public void loadClientVersions(RawValue value) {
		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"SyncSessionCommon", "loadClientVersions", 264, 0,
					"clientversions field: " + 
					StringUtil.bytesToHexDump(value.getByteValue()));
		}
		DataInputStream in = new DataInputStream(
				new ByteArrayInputStream(value.getByteValue()));
		
		try {
			// available() on a byte-array stream is the count of unread bytes, so the loop ends
			// exactly at the end of the buffer.
			while(in.available() != 0) {
				String db = in.readUTF();
				String version = in.readUTF(); 
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
							"SyncSessionCommon", "loadClientVersions", 276, 0,
							"got saved version: " + db + ": " + version);
				}
				lastClientVersions.put(db, version);
			}
		} catch(EOFException eof) {
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss",
						"SyncSessionCommon", "loadClientVersions", 286, 0,
						e);;
			}
		}
	}
	
	/**
	 * Layout is the session id, a four-byte entry count read with readInt, four strings per
	 * database (anchor, sync type, interrupted session), then the soft-delete section. An early
	 * end of stream keeps every entry read so far.
	 */
	public void loadResumeInfo(RawValue value) {
		if ( oldSessionIDForResume != null ) {
			// warning: already loaded before
			return;
		}
		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"SyncSessionCommon", "loadResumeInfo", 304, 0,
					"resume info field: " + 
					(new String(value.getByteValue())));
		}
		DataInputStream in = new DataInputStream(
				new ByteArrayInputStream(value.getByteValue()));
		
		try {
			oldSessionIDForResume = in.readUTF();
			// The two resume maps are created only after the session id reads, so a failure on
			// that first read leaves them null.
			oldLastAnchorsForResume = Collections.synchronizedMap(new java.util.HashMap<String,String>());
			oldSyncTypesForResume = Collections.synchronizedMap(new java.util.HashMap<String,String>());
			
			int anchorCount = in.readInt();
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLfinest( "com.pelrara.sync.TSS.SyncMLServer.tss", "SyncSessionCommon",
						"loadResumeInfo", 312, 0, 
						"anchorCount " + anchorCount );
			}
			for( int i=0; i<anchorCount; ++i ) {
				String db = in.readUTF();
				String anchor = in.readUTF();
				String syncType = in.readUTF();
				String interruptedSession = in.readUTF();
				
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
							"SyncSessionCommon", "loadResumeInfo", 319, 0,
							"got saved resume info: " + db + ": " + anchor + ": " + syncType + ": " + interruptedSession);
				}
				
				oldLastAnchorsForResume.put(db, anchor);
				oldSyncTypesForResume.put(db, syncType);
				oldInterruptedSessions.put(db, interruptedSession);
			}

			// load unacknowledged sftDeletes for resume sync
			loadUnackSftDeletesForResume(in);
			
		} catch(EOFException eof) {
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss",
						"SyncSessionCommon", "loadResumeInfo", 333, 0,
						e);;
			}
		}
	}
	
	/**
	 * Runs three request/reply rounds in a fixed order: timezone, device meta info, then device
	 * preferences. Each sends one action and reads replies until end of sequence. If receiveAction
	 * throws on an exception action, the method exits with prefItemsFetched still false, so a
	 * later call repeats every round.
	 */
	protected void fetchPrefItems()
		throws IOException, SyncException
	{
		if ( prefItemsFetched )
			return;
		
		java.util.Collection<String> asf;
		ActionObject ao;
		
		// get user settings
		asf = new java.util.ArrayList<String>();
		asf.add("!TimezoneID");
		
		ActionRetrieveRecords arr = new ActionRetrieveRecords( "Preference", "Preference" );
		arr.setFields(asf);
		// Each sendAction is paired with reads that drain its reply, so the next round starts on a
		// clean queue.
		sendAction(arr);
		ao = receiveAction();
		while ( !ao.isEndOfSequenceEx() ) {
			UpdatePreference up = new UpdatePreference( ao );

			RawValue value;
			
			value = up.findFieldValue("!TimezoneID");
			if ( value != null ) {
				// The timezone is taken from the value's event form; with several preference
				// records the last one wins.
				prefItems.put("!TimezoneID", value.getTSSEvent( null ).getPrefTimeZone());
			}

			ao = receiveAction();
		}
		
		//for new or all reset account, no need to get meta from db
		if(accountNewOrReset){
			// The flag is set on this early exit too, so new or reset accounts also skip later
			// calls.
			prefItemsFetched = true;
			return;
		}
		// get device meta info
		String normalizedDeviceName = Normalizer
		.normalizeDeviceName(clientURI());
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"SyncSessionCommon", "fetchPrefItems", 376, 0,
					"retrieve device meta info");
		}
		// Becomes true only when an anchors field is seen; it later decides whether the preference
		// record is used as a fallback for device info, anchors and client versions.
		boolean gotDevicemetainfo = false;
		ActionRetrieveBackup arb = new ActionRetrieveBackup( -234, -254 );
		arb.addSearchDeviceRecordID(new DeviceRecordID("SyncML"));
		sendAction(arb);
		ao = receiveAction();
		while ( !ao.isEndOfSequenceEx() ) {
			// Actions of other types are consumed and skipped.
			if (ao.getActionType()== ActionConstants.ACTION_INSERT_RECORD) {
				UpdateDeviceMetaInfo ar = new UpdateDeviceMetaInfo(ao);
				// A second record is only logged; its fields are still processed, so its anchors
				// and versions merge over the first.
				if (gotDevicemetainfo) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss",
								"SyncSessionCommon", "fetchPrefItems", 392, 0,
								"Duplicate DevInf record located.");
					}						
				}
				
				java.util.List<String> listDevMetaInfo = new java.util.ArrayList<String>();
				for (int i=0, count = ar.getFieldCount(); i < count; i++) {
					String field = ar.getFieldName(i);
					listDevMetaInfo.add(field);
					
					RawValue value = ar.getFieldValue(i);
					if (field.equals("!syncml-devinf10")) {
						if (clientDevInf == null) {
							if ( XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
										"SyncSessionCommon", "fetchPrefItems", 405, 0,
										"got client devinf from db");
							}
							byte[] clientDevInfBytes = value.getByteValue();
							// If the first byte is above 3, the value is kept as text. Otherwise
							// it is decoded as WBXML with the device-info DTD and re-encoded as
							// XML. A decode failure is logged and leaves clientDevInf null.
							if( clientDevInfBytes[0] > 3 ) {
								clientDevInf = value.toString();
							} else {
								try {
									clientDevInf = XML.encode(
											DevInfDTD.WBXML.decode(new ByteArrayInputStream(clientDevInfBytes)));							
								}
								catch ( Exception e ) {
									if ( XLog.isLoggable(XLog.SEVERE)) {
										XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss",
												"SyncSessionCommon", "fetchPrefItems", 419, 0,
												e);
									}
								}
							}
						}
					} else if (field.equals("!syncml-anchors")) {
						gotDevicemetainfo =true;
						UpdateDeviceMetaInfo.loadAnchors(value, lastAnchors,
								retrieveAmount);
					} else if (field.equals("!syncml-clientversions")) {
						loadClientVersions(value);
					} else if ( field.equals("!syncml-resume-info")) {
						// Resume info is loaded only from this meta-info record, never from the
						// preference record below.
						loadResumeInfo(value);						
					}
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
							"SyncSessionCommon", "fetchPrefItems", 438, 0,
							"retrieved device meta info for " + normalizedDeviceName +
							": " + listDevMetaInfo);
				}				
			}
			ao = receiveAction();
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"SyncSessionCommon", "fetchPrefItems", 441, 0,
					"@client devinf = " + clientDevInf);
		}
		
		// This check runs before the preference round, so device info that is found only in the
		// preference record still leaves generateDevInfGet set.
		if(null == clientDevInf || clientDevInf.equals("")){
			generateDevInfGet = true;
		} 
		// Likewise, storedDatastores is refreshed only from device info found so far.
		getStoredDatastores();
		
		// get device prefs
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"SyncSessionCommon", "fetchPrefItems", 448, 0,
					"retrieve device preferences");
		}
		// No search id is added here; each inserted record is wrapped with the normalized device
		// name.
		arb = new ActionRetrieveBackup( -234, -253 );
		sendAction(arb);
		ao = receiveAction();
		while ( !ao.isEndOfSequenceEx() ) {
			if (ao.getActionType()== ActionConstants.ACTION_INSERT_RECORD) {
				java.util.List<String> listDevPrefs = new java.util.ArrayList<String>();
				ActionRecord ar = new UpdateDevicePreference(ao, normalizedDeviceName);
				for (int i=0, count = ar.getFieldCount(); i < count; i++) {
					String field = ar.getFieldName(i);
					listDevPrefs.add(field);
					
					RawValue value = ar.getFieldValue(i);
					// The five sync preferences are read whether or not meta info was found; the
					// log list gets both the field name and a labelled value.
					if (field.equals("!sync_direction")) {
						prefSyncDirection = value.toString();
						listDevPrefs.add("SYNC_DIRECTION:" + prefSyncDirection);
					} else if (field.equals("!sync_SyncCon")) {
						prefSyncContacts = value.toString();
						listDevPrefs.add("SYNC_CONTACTS:" + prefSyncContacts);
					} else if (field.equals("!sync_SyncCal")) {
						prefSyncCalendar = value.toString();
						listDevPrefs.add("SYNC_CALENDAR:" + prefSyncCalendar);
					} else if (field.equals("!sync_SyncTas")) {
						prefSyncTasks = value.toString();
						listDevPrefs.add("SYNC_TASKS:" + prefSyncTasks);
					} else if (field.equals("!sync_SyncNot")) {
						prefSyncNotes = value.toString();
						listDevPrefs.add("SYNC_NOTES:" + prefSyncNotes);
					} else if(!gotDevicemetainfo){
						//if no sync meta info, try to get from devicePref
						if(field.equals("!syncml-devinf10")){
							listDevPrefs.add("devinf field: " + StringUtil.bytesToHexDump(value.getByteValue()));
							if (clientDevInf == null) {
								if ( XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
											"SyncSessionCommon", "fetchPrefItems", 498, 0,
											"got client devinf from db");
								}
								byte[] clientDevInfBytes = value.getByteValue();
								// Same text or WBXML choice as in the meta-info round.
								if( clientDevInfBytes[0] > 3 ) {
									clientDevInf = value.toString();
								} else {
									try {
										clientDevInf = XML.encode(
												DevInfDTD.WBXML.decode(new ByteArrayInputStream(clientDevInfBytes)));							
									}
									catch ( Exception e ) {
										if ( XLog.isLoggable(XLog.SEVERE)) {
											XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss",
													"SyncSessionCommon", "fetchPrefItems", 513, 0,
													e);
										}
									}
								}
							}							
						} else if (field.equals("!syncml-anchors")) {
							UpdateDeviceMetaInfo.loadAnchors(value, lastAnchors,
									retrieveAmount);
						} else if (field.equals("!syncml-clientversions")) {
							loadClientVersions(value);
						}
					}
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
							"SyncSessionCommon", "fetchPrefItems", 528, 0,
							"retrieved device preferences for " + normalizedDeviceName +
							": " + listDevPrefs);
				}				
			}
			ao = receiveAction();
		}
		
		// Set only after all three rounds complete without an exception.
		prefItemsFetched = true;
	}

	/**
	 * Like the four accessors below, returns null until fetchPrefItems has found the matching
	 * field.
	 */
	protected final String prefSyncDirection() {
		return prefSyncDirection;
	}

	protected final String prefSyncContacts() {
		return prefSyncContacts;
	}

	protected final String prefSyncCalendar() {
		return prefSyncCalendar;
	}

	protected final String prefSyncTasks() {
		return prefSyncTasks;
	}

	protected final String prefSyncNotes() {
		return prefSyncNotes;
	}


	/**
	 * When true, saveMetaInfo skips writing resume meta info.
	 */
	public abstract boolean delayFinal();
	
	/**
	 * Called by receiveAction with the first exception message just before it throws.
	 */
	protected abstract void addWarningDisplayAlert(final String description);
	
	/**
	 * Takes the next entry from the action queue.
	 * 
	 * @return The next action.
	 * @throws SyncException if the next action is an exception action.
	 */
	public ActionObject receiveAction() throws SyncException {
		// The level argument is FINE once tssSessionGone is set and null while the session is
		// valid.
		Assertion.t(!inputActions.isEmpty(), "inputAction queue is empty",
		isTSSSessionValid() ? null : Level.FINE);

		// Takes the head of the queue, so actions come back in the order doWork added them.
		ActionObject actionObj = inputActions.remove(0);
		// Only the first message and type of the exception action are used.
		if (actionObj.getActionType() == ActionConstants.ACTION_EXCEPTION) {
			ActionException exc = new ActionException(actionObj);
			addWarningDisplayAlert( exc.getExceptionMessage(0) );
			throw new SyncException(exc.getExceptionMessage(0), exc.getExceptionType(0));
		} else {
			return actionObj;
		}
	}

	/**
	 * Filled by doWork and drained by receiveAction.
	 */
	protected final transient List<ActionObject> inputActions = new LinkedList<ActionObject>();

	/**
	 * Every action, exception actions included, is queued in arrival order, so receiveAction later
	 * throws on an exception action. Each exception action is also scanned across all its
	 * exceptions for the type that marks the session gone.
	 */
	public final void doWork(ActionMgr src, ActionObject[] ao) {
		for (ActionObject element : ao) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
						"SyncSessionCommon", "doWork", 624, 0,
						"recvAction: " + ActionConstants.actionToString( element.getActionType()));
			}
			inputActions.add(element);

			if (element.getActionType() == ActionConstants.ACTION_EXCEPTION) {
				ActionException ae = new ActionException(element);
				for (int ii = 0; ii < ae.getExceptionCount(); ii++) {
					// exception type 10 marks the TSS session as gone
					if (ae.getExceptionType(ii) == 10) {
						tssSessionGone = true;
					}
				}
			}
		}
	}

	/**
	 * Each request sent through this is followed by receiveAction calls that read its reply.
	 */
	protected abstract void sendAction(final ActionView action) throws IOException;

	/**
	 * If clientDevInf is null or fails to parse, the previous contents of this session's set
	 * are kept. Otherwise the set is cleared and filled with the SourceRef of each top-level
	 * DataStore element. Each session has its own set.
	 */
	protected final void getStoredDatastores() {
		Element devinf = null;

		if ( clientDevInf != null ) {
			try {
				devinf = XML.decode(new StringReader(clientDevInf))
				.getDocumentElement();
			} catch ( Exception e ) {
				if ( XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss",
							"SyncSessionCommon", "getStoredDatastores", 658, 0,
							e);
				}
				return;
			}

			storedDatastores.clear();
			// Only direct children of the root element are scanned.
			for ( Node n = devinf.getFirstChild(); n != null; n = n.getNextSibling() ) {
				if ( ( n.getNodeType() == Node.ELEMENT_NODE ) && ( "DataStore".equals(n.getLocalName()) ) ) {
					// Repeated SourceRef values collapse into one entry of the set.
					storedDatastores.add(XML.getXMLContents((Element)n,"SourceRef"));
				}
			}
		}
	}

	/**
	 * Must run before fetchPrefItems and saveMetaInfo, which both normalize clientURI().
	 */
	public void startRequest( String clientUri ) {
		this.deviceName = clientUri;
	}

	protected abstract String getUserName();
	
	protected abstract String getDeviceName();

	public boolean tssSessionGone(){
		return tssSessionGone;
	}

	boolean isTSSSessionValid(){
		return !tssSessionGone;
	}

	protected void setAnchor( String clientDb, String nextAnchor )
	{
		String map = dbMapping.get(clientDb);
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss",
					"SyncSessionCommon", "setAnchor", 708, 0,
					map, clientDb, nextAnchor);
		}
		
		nextAnchors.put(null==map ? clientDb : map, nextAnchor);
		
		saveMetaInfo = true;
	}
	
	/**
	 * Staged versions are merged into lastClientVersions and written out by saveMetaInfo.
	 */
	protected void setClientVersion( String clientDb, String nextClientVersion ) {
		nextClientVersions.put(clientDb, nextClientVersion );
		saveMetaInfo = true;
	}
	
    /**
     * Collects changed fields into parallel lists and sends them in one update. With lastAnchors
     * {"5":"a"} and nextAnchors {"3":"b"}, lastAnchors becomes both entries. Passing true
     * serializes only {"3":"b"}; false serializes both. The flag is also passed to
     * UpdateDeviceMetaInfo.
     */
    protected void saveMetaInfo( boolean onlyChangedAnchors )
		throws IOException, SyncException
	{
		java.util.List<String> fields = new java.util.ArrayList<String>();
		java.util.List<RawValue> values = new java.util.ArrayList<RawValue>();
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss",
					"SyncSessionCommon", "saveMetaInfo", 727, 0,
					"onlyChangedAnchors=" + onlyChangedAnchors, 
					"saveMetaInfo=" + saveMetaInfo,
					"needToSaveClientDevInf=" + needToSaveClientDevInf,
					"saveResumeMetaInfo=" + saveResumeMetaInfo,
					"delayFinal=" + delayFinal());
		}

		if(saveMetaInfo && !nextAnchors.isEmpty()){
			// The merge happens before serializing, so the full-anchor branch includes the new
			// values.
			lastAnchors.putAll(nextAnchors);
			RawValue newValue = UpdateDeviceMetaInfo.serializeAnchors(onlyChangedAnchors ? nextAnchors : lastAnchors);
			
			fields.add("!syncml-anchors");
			values.add(newValue);
		}
		// Client versions are always written in full, whatever onlyChangedAnchors says, in the
		// pair layout that loadClientVersions reads.
		if ( saveMetaInfo && !nextClientVersions.isEmpty() ) {
			lastClientVersions.putAll(nextClientVersions);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream( bytes );
			for( Map.Entry<String,String> entry : lastClientVersions.entrySet() ) {
				data.writeUTF(entry.getKey());
				data.writeUTF(entry.getValue());
				if(XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
							"SyncSessionCommon", "saveMetaInfo", 747, 0,
							"saving client version for " +
							entry.getKey() + ": " + entry.getValue());
				}
			}
			fields.add("!syncml-clientversions");
			values.add(new RawValue(bytes.toByteArray()));
		}
		// Device info is stored as XML text, which fetchPrefItems later reads back through its
		// text branch when the first byte is above 3.
		if ( saveMetaInfo && needToSaveClientDevInf && clientDevInf != null ) {
			fields.add("!syncml-devinf10");
			values.add(new RawValue(clientDevInf ));
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
						"SyncSessionCommon", "saveMetaInfo", 756, 0,
						"saving client devinf");
			}
		}
		// The subclass adds the resume fields to the same lists; if that fails, the failure is
		// logged and the other fields are still saved.
		if ( saveResumeMetaInfo && !delayFinal() ) {
			try {
				saveResumeSyncMetaInfo( fields, values, false );
			} catch (Exception e) {
				if ( XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss",
							"SyncSessionCommon", "saveMetaInfo", 766, 0,
							"Resume sync meta-info failed to be saved", e);
				}
			}
		}
		
		// With nothing to write, no latch is taken and no request is sent.
		if(fields.isEmpty()){
			return;
		}
		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"SyncSessionCommon", "saveMetaInfo", 775, 0,
					"saving Meta Info to dev meta info");
		}
		// The key combines user and device, so saves for the same device are ordered; the wait is
		// bounded at 50000 ms.
		String latchKey = getUserName()+"_"+getDeviceName()+"_SaveMetaInfo";
		long timeLatchStart = System.currentTimeMillis();
		Object latchObject = OrderedLatchManager.getInstance().start(ORDERED_LATCH_SET_NAME, 
				latchKey, 50000L);
		
		// A null latch means the wait ran out; the message reports how long it actually took.
		if(null == latchObject){
			throw new SyncException("Failed to get the Latch to save device meta info after waiting for " + (System.currentTimeMillis() - timeLatchStart) + "ms");
		}
		
		try{
			sendAction(new UpdateDeviceMetaInfo(fields, values, Normalizer
				.normalizeDeviceName(clientURI()), onlyChangedAnchors));
		}finally{
		  // The latch is released even if sendAction throws, and it is released before the end
		  // marker is sent and the reply is read.
		  OrderedLatchManager.getInstance().finish(ORDERED_LATCH_SET_NAME, 
				  latchKey, latchObject, true);
		}
		
		// The end marker is followed by reading exactly one reply action.
		sendAction(ActionLastRecordSent.ACTION);
		
		ActionObject ao = receiveAction();
		if ( ao.getActionType() == ActionConstants.ACTION_EXCEPTION ) {
			ActionException exc =
				new ActionException( ao );
			throw new SyncException( exc.getExceptionMessage(0), exc.getExceptionType(0) );
		}
	}

    /**
     * saveMetaInfo calls this with isFinal false and the same field and value lists it is
     * building.
     */
    protected abstract void saveResumeSyncMetaInfo(List<String> fields,
            List<RawValue> values, boolean isFinal) throws IOException, SyncException;

	/**
	 * One latch set name shared by all sessions, with keys made per user and device.
	 */
	private static final String ORDERED_LATCH_SET_NAME = "SyncSessionCommon-UpdateMetaInfo";
}
