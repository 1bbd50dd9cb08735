/*
 * Reads, creates and updates settings documents built on the PolicyTraveler form in a Domino
 * database, where orgid "0" selects the default document and any other orgid selects the document
 * whose Fullname matches it. An update resolves the database and document, then walks the request
 * properties, maps each key to an existing item name through getTypeMap, converts the value by
 * that item's type and writes it through replaceItemValue. replaceItemValue records the old and
 * new field values for usage auditing, and the document is saved once after every property has
 * been written. The lookup helpers hand back documents whose collections are already recycled.
 */
package com.pelrara.sync.admin.dao.nsf;

import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DevProfileConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;

/**
 * Static helper methods for reading, creating and updating the default settings
 * and device access settings documents.
 * There is no state information maintained.
 */
public class 
NSFDefaultSettingsImplUtil 
{
	// packagename
	protected static final String className = "com.pelrara.sync.admin.dao.nsf";
	// classname
	protected static final String thisClassName = "NSFDefaultSettingsImplUtil";
	/**
	 * Keys matched case-insensitively in updateSettingsDocument and sent to
	 * processIncludeExcludeNames instead of the type map; the constant is also used as the item
	 * name written.
	 */
	public static final String INCLUDENAMES = "includeNames";
	public static final String EXCLUDENAMES = "excludeNames";

	/**
	 * @param ltDB - the traveler database, opened when null
	 * @param queryParams - a map containing the fields to update
	 * @param orgid - organization id, "0" for the default settings
	 * @param isJunit - true when running test cases, source of the user name for security logging purposes.
	 */
	public static void
	updateSettingsDocument(Database ltDB, Properties queryParams, String orgid, boolean isJunit) throws Exception {
		Document settingsDoc =null;
		// A null database is replaced by the one from NsfUtils, so callers may pass null.
		if (null == ltDB) 
			ltDB = NsfUtils.getTravelerNSF();
		// For any orgid other than "0", create is true, so an organization with no settings
		// document gets one on its first update.
		if("0".equals(orgid))
			settingsDoc =  getDefaultSettingsDocument(ltDB);
		else
			settingsDoc =  getDeviceAccessSettingsDocument(ltDB, orgid, true);
		NSFDefaultSettingsImplUtil.updateSettingsDocument(queryParams, settingsDoc, isJunit);
	}
	
	/**
	 * Applies every property to settingsDoc and saves once at the end; any exception thrown inside
	 * the loop leaves save() unreached.
	 */
	public static void
	updateSettingsDocument(Properties queryParams, Document settingsDoc, boolean isJunit) throws NotesException, Exception {
		
		// Stays "Unknown" for test runs or when the session lookup throws; it is used only in
		// audit records.
		String userName = "Unknown";
		if(!isJunit)
			/* Resolve the effective user name through the Dispatch session */
			try{
				userName = Dispatch.getDispatchThreadData().getNotesSessionFromContextInfo().getEffectiveUserName();
			}catch(NotesException e){
				//ignoring as this is necessary only for security logging purposes.
			}
		
		// A missing document is logged and the method returns without throwing, so the caller sees
		// no error.
		if(null == settingsDoc){
			if(XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror(className, thisClassName, "updateSettingsDocument", 110, 0, "no default settings document found to be updated");
			return;
		}
		// Built once from the items already on the document, so an item written during this loop
		// does not become a valid key for later entries.
		Map<String, Integer> defaultSettingsTypeMap = getTypeMap(settingsDoc);
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest(className, thisClassName, "updateSettingsDocument", 118, 0, "Starting to update default settings in "+"LotusTraveler.nsf");
		Iterator<?> it = queryParams.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			// Null or empty keys are skipped rather than rejected.
			if(null == key || key.isEmpty()) continue;
			String value= (String) queryParams.get(key);
			Object correctFormatValue;
			if(INCLUDENAMES.equalsIgnoreCase(key))
				processIncludeExcludeNames(settingsDoc, value, INCLUDENAMES, userName);
			else if(EXCLUDENAMES.equalsIgnoreCase(key))
				processIncludeExcludeNames(settingsDoc, value, EXCLUDENAMES, userName);
			else{
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest(className, thisClassName, "updateSettingsDocument", 140, 0, "updating " + key +" = "+value+" for default settings in "+"LotusTraveler.nsf");
				if("".equals(key))
					continue;
				// An exact match is tried first, then a case-insensitive scan; a key that differs
				// only in case, such as "DEVPFOO" for a stored "devPFoo", is rewritten to the
				// stored spelling so the existing item is replaced.
				if(!defaultSettingsTypeMap.containsKey(key)){
					String dominoKey = getDominokeyFromTypeMap(key, defaultSettingsTypeMap);
					if(null == dominoKey || dominoKey.isEmpty()){
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest(className, thisClassName, "updateSettingsDocument", 151, 0, "Unable to update default settings. Document property "+key+" Not Found in "+"LotusTraveler.nsf");
						// Aborts the whole update; replacements made earlier in this call stay
						// unsaved by this method.
						throw new Exception("Unable to update default settings. Document property "+key+" Not Found in "+"LotusTraveler.nsf");
					}
					key = dominoKey;
				}
				int type = defaultSettingsTypeMap.get(key);
				if(Item.NUMBERS == type){
					// A non-numeric value throws NumberFormatException, which also aborts before
					// save.
					correctFormatValue = Integer.parseInt(value);
					replaceItemValue(userName, settingsDoc, key, (Integer)correctFormatValue);
					/**
					 * Peak start and end times also update their time input fields,
					 * peak days are split into the selected day flags,
					 * and each wipe count key updates its matching input field.
					 */
					if (key.equalsIgnoreCase(DevProfileConstants.PEAKSTARTTIME[0]) || key.equalsIgnoreCase(DevProfileConstants.PEAKENDTIME[0])) {
						// The value is split into hours and minutes: 540 gives hour 9 and min 0,
						// so the date-time string is "Today 9:0:00".
						int time = (Integer)correctFormatValue;
						int hour = time /60;
						int min = time % 60;
						DateTime datetime = Dispatch.getDispatchThreadData().getNotesSessionEither().createDateTime("Today "+hour+":"+min+":00");
						if (key.equalsIgnoreCase(DevProfileConstants.PEAKSTARTTIME[0])) 
							replaceItemValue(userName, settingsDoc, "devPPeakStartTimeInput", datetime);
						else 
							replaceItemValue(userName, settingsDoc, "devPPeakEndTimeInput", datetime);
						// The DateTime is recycled only after it has been written to the input
						// field.
						ContentStore.recycleDominoObject(datetime);
					}
					if (key.equalsIgnoreCase(DevProfileConstants.PEAKDAYS[0])) {
						Vector<String> days = new Vector<String>();
						int daysTotal = (Integer) correctFormatValue;
						// Greedy split over 64, 32, 16, 8, 4, 2 and 1, each taken at most once: 65
						// gives "64" and "1", and any value of 127 or more gives all seven.
						for (int i = 64; i > 0; i = i / 2) {
							if (daysTotal >= i) {
								days.add(String.valueOf(i));
								daysTotal = daysTotal - i;
							}
						}
						replaceItemValue(userName, settingsDoc, "devPPeakDaysInput", days);
					}
					
					// These input fields receive the original string, not the parsed Integer.
					if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[0])) 
						replaceItemValue(userName, settingsDoc, "devPwipeLocalInpt", value);
					else if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[1])) 
						replaceItemValue(userName, settingsDoc, "devPs60wipeLocalInpt", value);
					else if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[2])) 
						replaceItemValue(userName, settingsDoc, "devPapplwipeLocalInpt", value);
					else if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[3])) 
						replaceItemValue(userName, settingsDoc, "devPandroidwipeLocalInpt", value);
					else if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[4])) 
						replaceItemValue(userName, settingsDoc, "devPwpwipeLocalInpt", value);
					else if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[5])) 
						replaceItemValue(userName, settingsDoc, "devPbbwipeLocalInpt", value);
					else if (key.equalsIgnoreCase(DevProfileConstants.ApplWipeCount_Keys[3])) 
						replaceItemValue(userName, settingsDoc, "devPandroidappwipeLocalInpt", value);
					else if (key.equalsIgnoreCase(DevProfileConstants.ApplWipeCount_Keys[6])) 
						replaceItemValue(userName, settingsDoc, "devPapplAppwipeLocalInpt", value);
					
				}else if(Item.NAMES == type){
					// Split on commas with StringTokenizer, so tokens keep surrounding spaces: "a,
					// b" becomes "a" and " b".
					Vector list = getItems(value, ",");
					replaceItemValue(userName, settingsDoc, key, list);
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest(className, thisClassName, "updateSettingsDocument", 235, 0, "updated " + key +" for default settings in "+"LotusTraveler.nsf");
				}else if(Item.TEXT == type){
					// A text value containing a colon is stored as a list split on colons ("x:y"
					// becomes "x", "y"); otherwise it is stored as one string and mirrored to its
					// limit input field.
					int index = value.indexOf(':');
					if(index == -1){
						replaceItemValue(userName, settingsDoc, key, value);
						/**
						 * Update the matching limit input field
						 */
						if(key.equalsIgnoreCase("devPEmailFLimit")){
							replaceItemValue(userName, settingsDoc, "mailLimitInput", value);
						}else if(key.equalsIgnoreCase("devPcalPLimit")){
							replaceItemValue(userName, settingsDoc, "calPLimitInput", value);
						}else if(key.equalsIgnoreCase("devPcalFLimit")){
							replaceItemValue(userName, settingsDoc, "calFLimitInput", value);
						}else if(key.equalsIgnoreCase("devPJournalLimit")){
							replaceItemValue(userName, settingsDoc, "journalLimitInput", value);
						}
						//^ inner if ends
					}else{
						Vector list = getItems(value, ":");
						replaceItemValue(userName, settingsDoc, key, list);
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest(className, thisClassName, "updateSettingsDocument", 265, 0, "updated " + key +" for default settings in "+"LotusTraveler.nsf");

					}//^if else cond ends
				}
			}
		}//^ while ends here
		// Only this save persists the changes; replaceItemValue itself never saves.
		settingsDoc.save();
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest(className, thisClassName, "updateSettingsDocument", 274, 0, "saved updated default settings to " + "LotusTraveler.nsf");
	}
		

	/**
	 * Every character of the separator acts as a delimiter, and empty tokens are dropped, so an
	 * empty string yields an empty vector and "a,,b" yields two entries.
	 */
	private static Vector<String>
	getItems(String itemsList, String seperator){
		StringTokenizer tokens = new StringTokenizer(itemsList, seperator);
		 Vector<String> v = new Vector<String>();
		   while(tokens.hasMoreElements()){
			   String data = tokens.nextToken();
			   v.add(data);
		   }
		   return v;
	}
	
	/**
	 * Replaces the whole item with the given names instead of merging them with what is stored;
	 * names are canonicalized first, then de-duplicated in input order. A NotesException is logged
	 * and rethrown.
	 */
	private static void
	processIncludeExcludeNames(Document settingsDoc, String namesList, String key, String userName) throws NotesException, CAException{
		try{
			if(INCLUDENAMES.equalsIgnoreCase(key)){
				Vector<String> iNames = new Vector<String>();
				String addIncludeNames[] = RestUtil.getNames(namesList);
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest(className, thisClassName, "processIncludeExcludeNames", 311, 0, addIncludeNames.length + " includenames to be added");
				for(String name:addIncludeNames){
					name = DominoUtil.getCanonicalizedUserName(name);
					if(!iNames.contains(name)){
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest(className, thisClassName, "processIncludeExcludeNames", 317, 0, "adding "+name+" to includenames for default settings in "+"LotusTraveler.nsf");
						iNames.add(name);
					}
				}
				replaceItemValue(userName, settingsDoc, key, iNames);
			}else{
				Vector<String> eNames = new Vector<String>();
				String addExcludeNames[] = RestUtil.getNames(namesList);
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest(className, thisClassName, "processIncludeExcludeNames", 329, 0, addExcludeNames.length + " excludenames to be added");
				for(String name:addExcludeNames){
					name = DominoUtil.getCanonicalizedUserName(name);
					if(!eNames.contains(name)){
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest(className, thisClassName, "processIncludeExcludeNames", 335, 0, "adding "+name+" to excludenames for default settings in "+"LotusTraveler.nsf");
						eNames.add(name);
					}
				}
				replaceItemValue(userName, settingsDoc, key, eNames);
			}
		}catch(NotesException e){
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest(className, thisClassName, "processIncludeExcludeNames", 347, 0, "Error saving include/exclude names into "+"LotusTraveler.nsf", e);
			throw e;
		}
		
	}
	
	/**
	 * Only items whose names start with "devP" or end with "HA" are collected, keyed by exact
	 * spelling; any other request key later fails the lookup in updateSettingsDocument.
	 */
	private static Map<String, Integer>
	getTypeMap(Document settingsDoc) throws NotesException{
		Map<String, Integer> defaultSettingsTypeMap = new HashMap<String, Integer>();
		Vector<?> allItems = settingsDoc.getItems();
		for(int i=0; i<allItems.size(); i++){
			Item item = (Item)allItems.elementAt(i);
			String itemname = item.getName();
			if(itemname.startsWith("devP") || itemname.endsWith("HA")){
				defaultSettingsTypeMap.put(itemname, item.getType());
				ContentStore.recycleDominoObject(item);
			}
		}
		return defaultSettingsTypeMap;
	}

	/**
	 * Captures the field value before and after the replace so both can go into the audit record;
	 * the Item returned by replaceItemValue is recycled at once. The document is not saved here.
	 */
	private static void
	replaceItemValue(String userName, Document settingsDoc, String key, Object value) throws NotesException, CAException {
		ContentStore cs = new ContentStore();
		Value oldValue = cs.getField(settingsDoc, key);
		ContentStore.recycleDominoObject(settingsDoc.replaceItemValue(key, value));
		Value newValue = cs.getField(settingsDoc, key);
		// Log setting change to security log
		if (XLogManager.getInstance().isLoggingUsage())
			XLogAuditRecord.auditDefaultSettingChanged(userName,key,oldValue.toString(),newValue.toString());
	}
	
	/**
	 * Unlike updateSettingsDocument there is no "Unknown" fallback: a failing session lookup
	 * throws. The document is saved after this single change.
	 */
	public static void
	saveSetting(Document settingsDoc, String key, Object value) throws NotesException, CAException {		
		/* Resolve the effective user name through the Dispatch session */
		String userName = Dispatch.getDispatchThreadData().getNotesSessionFromContextInfo().getEffectiveUserName();
		NSFDefaultSettingsImplUtil.replaceItemValue(userName, settingsDoc, key, value);
		settingsDoc.save();
	}
	
	/**
	 * When Configuration.isInstallLotusLive() is true the search also requires Fullname "Default";
	 * otherwise the first PolicyTraveler document found is used. Returns null when the search
	 * finds nothing.
	 */
	public static Document
	getDefaultSettingsDocument(Database ltDB) throws NotesException{
		String searchQuery = "";
		if(Configuration.isInstallLotusLive())
			searchQuery = "Form"+" = \""+"PolicyTraveler"+"\" & "+"Fullname = \"Default\""; 
		else
			searchQuery = "Form"+" = \""+"PolicyTraveler"+"\"";
		
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest(className, thisClassName, "getDefaultSettingsDocument", 432, 0, searchQuery);
		DocumentCollection settingsDC = NsfUtils.search(ltDB, searchQuery);
		if(settingsDC.getCount() == 0){
			if(XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning(className, thisClassName, "getDefaultSettingsDocument", 436, 0, "No Device Default Settings Found in "+"LotusTraveler.nsf");
			return null;
		}
		// The first document is kept and the collection recycled before returning.
		Document doc = settingsDC.getFirstDocument();
		ContentStore.recycleDominoObject(settingsDC);
		return doc;
	}
	
	public static Document
	getDeviceAccessSettingsDocument(Database ltDB, String orgid, boolean create) throws NotesException{
		// For "0" the create flag has no effect.
		if("0".equals(orgid))
			return getDefaultSettingsDocument(ltDB);
		// escape the organization id so it stays a literal inside the formula
		String safeOrgid = (null == orgid) ? null : orgid.replace("\\", "\\\\").replace("\"", "\\\"");
		String searchQuery = "Form"+" = \""+"PolicyTraveler"+"\" &"+"Fullname = \"" + safeOrgid + "\"";
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest(className, thisClassName, "getDeviceAccessSettingsDocument", 467, 0, searchQuery);
		DocumentCollection settingsDC = NsfUtils.multiSearch(ltDB, searchQuery);
		if(settingsDC.getCount() == 0){
			ContentStore.recycleDominoObject(settingsDC);
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest(className, thisClassName, "getDeviceAccessSettingsDocument", 472, 0, "No Device Acess Settings exist yet"+"LotusTraveler.nsf"+"for organization " + orgid);
			// With create false the caller receives null and must handle it.
			if(create)
				return createDeviceAccessSettingsDoc(ltDB, orgid);
			else
				return null;	
		}
		Document doc = settingsDC.getFirstDocument();
		ContentStore.recycleDominoObject(settingsDC);
		return doc;
	}
	
	/**
	 * Sets the form, computes form fields with raiseError false so validation problems do not
	 * throw, then sets Fullname and saves. The saved document is recycled and reopened by its
	 * UNID, and the new handle is registered with ContentStore before being returned.
	 */
	public static Document
	createDeviceAccessSettingsDoc(Database ltDB, String orgid) throws NotesException{
		Document doc = ltDB.createDocument();
		ContentStore.addDominoObject(doc);
		ContentStore.recycleDominoObject(doc.replaceItemValue("Form", "PolicyTraveler"));
		doc.computeWithForm(false, false);
		doc.replaceItemValue("Fullname", orgid);
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest(className, thisClassName, "createDeviceAccessSettingsDoc", 501, 0, "Device Acess Settings created in "+"LotusTraveler.nsf"+"for organization " + orgid);
		String unid = doc.getUniversalID();
		doc.save();
		ContentStore.recycleDominoObject(doc);
		doc = ltDB.getDocumentByUNID(unid);
		ContentStore.addDominoObject(doc);
		return doc;
	}
	
	
	/**
	 * Linear case-insensitive scan; returns null when nothing matches, and when several stored
	 * names differ only in case, HashMap iteration order decides which is returned.
	 */
	private static String
	getDominokeyFromTypeMap(String key, Map<String, Integer> defaultSettingsTypeMap){
		Iterator<Map.Entry<String, Integer>> typeIt = defaultSettingsTypeMap.entrySet().iterator();
		while(typeIt.hasNext()){
			Map.Entry<String, Integer> entry = typeIt.next();
			String dominoKey = entry.getKey();
			if(key.equalsIgnoreCase(dominoKey))
				return dominoKey;
		}
		return null;
	}
	
}
