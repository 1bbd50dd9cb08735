/*
 * Maps content types and info types to the TSSType subclass that converts items, and routes items
 * between SyncML SyncItems and the server's action records and objects. A static block indexes a
 * fixed list of type instances at class load, by a 'mimeType:version' key and by virtual info
 * type. Incoming items go through toAction, which picks a type from the item's content type or
 * from the device's DevInf Tx and Tx-Pref data, then calls the type's toActionRecord. Outgoing
 * objects go through fromAction, which picks a type from Rx-Pref, Rx or the server-preferred type,
 * then calls fromActionObject. DevInf is read as nested maps keyed by 'DataStore', 'CTCap' and the
 * client URI.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.SyncMLServer.parser.ISO8601;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.w3c.dom.Element;

public abstract class TSSType {

    /**
     * Keyed by 'mimeType:verCT', plus one key per alternate MIME type with the same version. A
     * later type registering the same key replaces an earlier one.
     */
    private final static Map<String, TSSType> byMimeType = new HashMap<String, TSSType>();
    /**
     * Holds one type per virtual info type, taken only from types whose serverPref() is true. If
     * two such types share a virtual info type, the later one in the types array wins.
     */
    private final static Map<String, TSSType> byVirtualInfoTypeWithServerTxPref = new HashMap<String, TSSType>();
    /**
     * Lists every type claiming a virtual info type, in the order of the types array. The first
     * entry is the last-resort choice in getInfoTypesAndFoldersFromVirtual.
     */
    private final static Map<String, TSSType[]> byVirtualInfoType = new HashMap<String, TSSType[]>();
    /**
     * Filled once by the static block from each type's infoTypes(), without duplicates. Its order
     * follows the HashSet, not the types array.
     */
    private static String[] allRealInfoTypes = null; 

    /**
     * Must stay declared above the static block, because static initializers run in textual order
     * and the block iterates this array. Array order decides which type wins on shared keys.
     */
    private static TSSType[] types = new TSSType[] {
	new TSSTypeVCard2(),
	new TSSTypeVCard3(),
	new TSSTypeVCard4(),
	new TSSTypeVCal(),
	new TSSTypeICal(),
	new TSSTypeICalRFC2445(),
	new TSSTypeTextPlain(),
	new TSSTypeOMAEmail(),
	new TSSTypeMessageRFC822(),
	new TSSTypeFolder(),
    };

    static final String TYPE_EVENT_TASK = "EventTask";
    static final String TYPE_NOKIA9500_EMAIL = "Nokia9500Email";
    static final String TYPE_WM_EMAIL = "WMEmail";
    static final String TYPE_SYMBIAN_EMAIL = "SymbianEmail";

    static
    {
        HashSet<String> realInfoTypeSet = new HashSet<String>();
        HashSet<String> virtualInfoTypeSet = new HashSet<String>();
        
	for (TSSType type: types) {
	    // Example: a type whose mimeType() is 'a/b' and which keeps the default verCT() is stored
	    // under 'a/b:1.0'.
	    byMimeType.put(type.mimeType() + ":" + type.verCT(), type);
	    String[] altMimeTypes = type.alternateMimeTypes();
	    if (altMimeTypes!=null) {
	        for (String altMimeType : altMimeTypes) {
	            byMimeType.put(altMimeType + ":" + type.verCT(), type);
	        }
	    }
	    String[] infoTypes = type.infoTypes();
	    String[] virtualInfoTypes = type.virtualInfoTypes();
            if (type.serverPref()) {
		for (String virtualInfoType: virtualInfoTypes) {
		    byVirtualInfoTypeWithServerTxPref.put(virtualInfoType, type);
		}
	    }
            for (String virtualInfoType: virtualInfoTypes) {
    	        virtualInfoTypeSet.add(virtualInfoType);
	    }
	    for (String infoType: infoTypes) {

                realInfoTypeSet.add(infoType);
    	    }
            for (String virtualInfoType: virtualInfoTypes) {
		TSSType[] forThisInfoType = byVirtualInfoType.get(virtualInfoType);
		if (forThisInfoType==null) {
		    forThisInfoType = new TSSType[] { type };
		} else {
		    // The array is grown by copying, so each virtual info type keeps its types in
		    // registration order.
		    TSSType[] newForThisInfoType = new TSSType[forThisInfoType.length + 1];
		    System.arraycopy(forThisInfoType, 0, newForThisInfoType, 0, forThisInfoType.length);
		    newForThisInfoType[forThisInfoType.length] = type;
		    forThisInfoType = newForThisInfoType;
		}
		byVirtualInfoType.put(virtualInfoType, forThisInfoType);
	    }
	}
	
	allRealInfoTypes = realInfoTypeSet.toArray(new String[realInfoTypeSet.size()]);
    }
    
    /**
     * Wraps a SyncStatus. The String constructor builds the status from a code, as toAction does
     * with '412' for each failure it detects.
     */
    static class TypeException extends Exception {

        private static final long serialVersionUID = -4791469443821761433L;
        SyncStatus status;

        TypeException(SyncStatus status) {
            this.status = status;
        }

        TypeException(String statusCode) {
            this(new SyncStatus(statusCode));
        }
    }

    /**
     * Resolves a possibly virtual info type and folder into real info type and folder pairs. The
     * type is chosen in this order: the datastore's Tx-Pref, then any type listed in Tx, then the
     * first server-preferred type, then the first registered type. Matching compares only the base
     * content type with each candidate's CTCap-aware mimeType. An info type with no registered
     * types is returned unchanged as a single pair.
     */
    static String[][] getInfoTypesAndFoldersFromVirtual(String clientURI, String virtualInfoType, String virtualFolder, Map devinf, DeviceType deviceType) {
	TSSType[] typesForVirtual = byVirtualInfoType.get(virtualInfoType);
	String[][] tsstype = null;
	if (null != typesForVirtual && 0 != typesForVirtual.length) {
	    String txpref = null;
	    Set txs = null;
	    // devinf, its DataStore map and the datastore for clientURI may each be absent, and then
	    // only the server-preference fallbacks apply. Here Tx-Pref is read as a content-type
	    // string and Tx as a set of strings.
	    if (devinf != null) {
        	Map dsmap = (Map)devinf.get("DataStore");
        	if (dsmap != null) {
            	    Map ds = (Map) dsmap.get(clientURI); // Find the datastore using
                                     // the uri provided
        	    if (ds != null) {
            	        txpref = (String)ds.get("Tx-Pref");
            	        txs = (Set) ds.get("Tx");
        	    }
                }		
	    }
	    TSSType type = null;
            if (txpref!=null) {
	        try {
		    // getBaseType drops parameters, so 'a/b; charset=x' compares as 'a/b'.
		    MimeType mtype = new MimeType(txpref);
        	    String basetype = mtype.getBaseType();
		    for (TSSType element: typesForVirtual) {
		        if (basetype.equals(element.mimeType(virtualInfoType, devinf, deviceType))) {
	        	    type = element;
	        	    break;
		        }
		    }
	        } catch (MimeTypeParseException e) {
	            if (XLog.isLoggable(XLog.SEVERE)) {
	        	XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "getInfoTypesAndFoldersFromVirtual", 0xa3, 0, e);
		    }
	        }
	    }
	    
	    
	    if (type==null && txs!=null) {
		Iterator i = txs.iterator();
		// Every Tx type is checked; a later match replaces an earlier one
		while (i.hasNext()) {
		    try {
        		// Unparseable entries are logged and skipped without ending the loop.
        		MimeType mtype = new MimeType((String)i.next());
        		String basetype = mtype.getBaseType();
			for (TSSType element: typesForVirtual) {
			    if (basetype.equals(element.mimeType(virtualInfoType, devinf, deviceType))) {
	        		type = element;
	        		break;
			    }
			}
    		    } catch (MimeTypeParseException e) {
		        if (XLog.isLoggable(XLog.SEVERE)) {
	        	    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "getInfoTypesAndFoldersFromVirtual", 185, 0, e);
			}
    		    }
		}
	    }
	    if (type==null) {
		for (TSSType element: typesForVirtual) {
		    if (element.serverPref()) {
	        	type = element;
	        	break;
		    }
		}
		if (type==null) {
            
		    // Never out of range, since the length check above rejects an empty array.
		    type = typesForVirtual[0];
		}
	    }
            tsstype = type.infoTypesAndFoldersFromVirtual(virtualInfoType, virtualFolder, deviceType);
	}
	else
	{
	    //For when we don't need to do the lookup in the matrix found above 
	    //When we're given infotypes that are not virtual
	    String[][] returnValue = { {virtualInfoType, virtualFolder} };
	    tsstype = returnValue;
	}
	return tsstype;
    }

    // Run this through a set of tests to determine the TSSType to use
    protected static ActionRecord toAction(String mimeType, 
                                      String version, 
                                      String serverURI, 
                                      String clientURI, 
                                      String infoType, 
                                      String folder, 
                                      DeviceRecordID id, 
                                      SyncItem item, 
                                      boolean isAdd, 
                                      Map prefItems, 
                                      DeviceType deviceType
                                     ) throws Exception 
    {
	// Determine the type to use ... fail if we can't determine
	ActionRecord outActionObject = null;
	// Resolution order: an explicit mimeType plus version, then mimeType alone with an empty
	// version, then the datastore's Tx entries, then Tx-Pref. Each failure to find devinf, a
	// datastore, a matching entry, a type or a content-type string throws TypeException with
	// status '412'.
	TSSType tssType = null;
	Map<String, String> txMatched = null;

	Map devinf = deviceType.getDevInfMap();
        
        if (null==devinf)
        {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "toAction", 0xe9, 0, "DevInf is null for mimeType " + mimeType + ", version " + version + ", serverURI " + serverURI + " and clientURI " + clientURI);
	    }
	    throw new TypeException( "412" );
        }

	if (null != mimeType && null != version) {
	    // The lookup key is 'mimeType:version'. On a miss, byMimeType falls back to a unique
	    // prefix match on mimeType.
	    tssType = byMimeType(mimeType, version, infoType);
	} else {
	    if (null != mimeType)
		tssType = byMimeType(mimeType, "", infoType);
            
	    if (null == tssType) {
		Map datastore = getDataStore(devinf, clientURI);
                if (null == datastore)
                {
                    if (XLog.isLoggable(XLog.SEVERE)) {
        		XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "toAction", 0x105, 0, "DataStore is null for mimeType " + mimeType + ", version " + version + ",  serverURI " + serverURI + " and clientURI " + clientURI);
		    }
		    throw new TypeException( "412" );
                }

		Set<Map<String, String>> tx = getTx(datastore);
                
                // see if one matches that of our mimeType
		if (null != tx && !tx.isEmpty()) {
                    
                    // With one Tx entry, or no content type to compare, the first entry the set's
                    // iterator yields is used. Otherwise only an entry whose CTType equals
                    // mimeType exactly is taken.
                    if (1 == tx.size() || null == mimeType || mimeType.isEmpty())
                    {
                        txMatched = tx.iterator().next();
                        
                    } else {
                        
                        for (Map<String, String> txMap : tx) {
                            if (mimeType.equals(txMap.get("CTType"))) {
                                txMatched = txMap;
                                break;
                            }
                        }
                    }
                }
                
		if (null == txMatched) {
		    // Reached when Tx is missing, empty or has no exact match. Tx-Pref is read here as a
		    // map holding CTType and VerCT.
		    txMatched = getTxPref(datastore);
		}
                
                if (null == txMatched) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
        		XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "toAction", 0x12b, 0, "Tx matched is null for mimeType " + mimeType + ", version " + version + ",  serverURI " + serverURI + " and clientURI " + clientURI);
		    }
		    throw new TypeException( "412" );
                }
                
		// The type is looked up from the entry's CTType and VerCT, so the item's own mimeType
		// plays no part in this lookup.
		tssType = byMimeType(txMatched, infoType);
	    }
	}
        
        if (null == tssType)
        {
            if (XLog.isLoggable(XLog.SEVERE)) {
        	XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "toAction", 0x136, 0, "TSSType is null for mimeType " + mimeType + ", version " + version + ",  serverURI " + serverURI + " and clientURI " + clientURI);
	    }
	    throw new TypeException( "412" );
        }

        String mTypeStr = null;
        // The item's own non-empty content type takes precedence over the matched Tx entry when
        // building the MimeType, even when the type itself was resolved from Tx.
        if (null != mimeType && !mimeType.isEmpty())
        {
            mTypeStr = mimeType;
        }
        else if (null != txMatched)
        {
            mTypeStr = txMatched.get("CTType");
        }

        if (null == mTypeStr || mTypeStr.isEmpty())
        {
            if (XLog.isLoggable(XLog.SEVERE)) {
        	XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "toAction", 0x147, 0, "CTType in TxPref is null or empty ("+ mTypeStr +") for mimeType " + mimeType + ", version " + version + ",  serverURI " + serverURI + " and clientURI " + clientURI);
	    }
	    throw new TypeException( "412" );
        }

        // A malformed string throws MimeTypeParseException, which reaches the caller because
        // toAction declares Exception.
        MimeType mtype = new MimeType(mTypeStr);

        Map ctcap = getCTCap(devinf, mTypeStr);
	// A missing CTCap entry is only logged, and null is passed on to toActionRecord.
	if(null == ctcap)
	{
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "toAction", 0x151, 0, "CTCap is null for for mimeType " + mimeType + ", version " + version + ",  serverURI " + serverURI + " and clientURI " + clientURI);
	    }
        }

        outActionObject = tssType.toActionRecord(serverURI, infoType, folder, item, id, mtype, isAdd, ctcap, prefItems, deviceType);
        
	return outActionObject;
    }

    /**
     * Chooses the type for sending to the client. It tries the datastore's Rx-Pref, then each Rx
     * entry in set order, accepting a type only if it lists infoType among its virtual info types.
     * Failing that, it uses the server-preferred type for infoType. It may return null when none
     * of these match, and infoType must not be null.
     */
    private static TSSType findType(String clientURI, String infoType, Map devinf, int aoInfoType) {

	if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "findType", 0x15a, 0, clientURI, infoType, aoInfoType);
	}

	// Virtual email info types are remapped to Folder (-27) or EMail (-26) by the action object's info type
	if((infoType.equals(TYPE_WM_EMAIL) || infoType.equals(TYPE_SYMBIAN_EMAIL) || infoType.equals("EMail") ))
	{
	    // The name is remapped only when aoInfoType equals the folder or email constant; otherwise
	    // it is left as given.
	    if(aoInfoType == ActionConstants.FIELD_TYPE_FOLDER_ID)
		infoType = "Folder";
	    else
		if(aoInfoType == ActionConstants.FIELD_TYPE_EMAIL_ID)
	    infoType = "EMail";
	}

	// Convert the infotype to the type, if any, used by the client
	Map datastore = getDataStore(devinf, clientURI);
	Map<String, String> rxpref = getRxPref(datastore);
	if (rxpref != null) {
	    TSSType type = byMimeType(rxpref, infoType);
	    type = checkInfoTypeSupport(infoType, type);
	    if (type != null) {
		return type;
	    }
	}
	
	Set<Map<String, String>> rx = getRx(datastore);
	if (rx != null) {
	    for (Map<String,String> rxMap : rx) {
		TSSType type = byMimeType(rxMap, infoType);
		type = checkInfoTypeSupport(infoType, type);
		if (type != null) {
		    return type;
		}
	    }
	}


	return byVirtualInfoTypeWithServerTxPref(infoType);
    }

    
    /**
     * If the infotype isn't valid, return null
     */
    private static TSSType checkInfoTypeSupport( String infoType, TSSType type ){
	// Scans every virtual info type without stopping at a match. A null type returns null at once,
	// after a trace log.
	boolean found = false;

	if(type == null){
	    if(XLog.isLoggable(XLog.FINEST)){
		XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "checkInfoTypeSupport", 0x191, 0, infoType);
	    }
	    return null;
	}

	for(int i = 0; i < type.virtualInfoTypes().length; i++){
	    if(type.virtualInfoTypes()[i].equals(infoType)){
		found = true;
	    }
	}

	if(!found)
	    return null;

	return type;
    }

    /**
     * Converts an ActionObject into the SyncItem. It picks the type with findType using the
     * object's info type ID and stores the CTCap-aware content type in item.mimeType. The type
     * then fills the item using that CTCap entry and the device's request charset.
     */
    public static void fromAction(String clientURI, String serverURI, String infoType, String folder, 
                                  ActionObject ao, SyncItem item, Map prefItems, DeviceType deviceType) throws Exception
    {
	TSSType type = findType(clientURI, infoType, deviceType.getDevInfMap(), ao.getInfoTypeID());
        Map devinf = deviceType.getDevInfMap();

        // Set before the CTCap lookup because that lookup is keyed by the content type actually
        // chosen, which may be an alternate.
        item.mimeType = type.mimeType(infoType, devinf, deviceType);
        Map ctcap = getCTCap(devinf, item.mimeType);
	// A missing CTCap entry is only logged, and fromActionObject receives null.
	if(null == ctcap)
	{
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "fromAction", 0x1ad, 0, "ctcap was null for mimetype: " + item.mimeType);
	    }
	    
        }
	type.fromActionObject(serverURI, infoType, folder, ao, item, ctcap, prefItems, deviceType.getRequestCharset(), deviceType);
	
        
    }

    /**
     * Resolves with findType, passing 0 as the action-object info type, and returns that type's
     * CTCap-aware content type.
     */
    static String getMimeType(String clientURI, String infoType, Map devinf, DeviceType deviceType) {
	TSSType type = findType(clientURI, infoType, devinf, 0);
        return type.mimeType(infoType, devinf, deviceType);
    }

    /**
     * Hands the CTCap entry for the chosen content type, which may be null, and the caller's
     * collection to the type's setFields.
     */
    public static void setFields(String clientURI, String infoType, Map devinf, DeviceType deviceType, Collection<String> asf)
    {
	TSSType type = findType(clientURI, infoType, devinf, 0);
    	type.setFields(getCTCap(devinf, type.mimeType(infoType, devinf, deviceType)), asf);
    }

    /**
     * Returns null when devinf, its CTCap map or the entry for mimeType is missing.
     */
    private static Map getCTCap(Map devinf, String mimeType) {
	if (devinf == null)
	    return null;
	Map ctcaps = (Map)devinf.get("CTCap");
	if (ctcaps == null)
	    return null;
	return (Map)ctcaps.get(mimeType);
    }

    /**
     * Returns null when devinf, its DataStore map or the entry for clientURI is missing.
     */
    private static Map getDataStore(Map devinf, String clientURI) {
	if (devinf == null)
	    return null;
	Map datastores = (Map)devinf.get("DataStore");
	if (datastores == null)
	    return null;
	return (Map) datastores.get(clientURI);
    }

    /**
     * Rx-Pref is read as a map with CTType and VerCT keys, the shape byMimeType(Map, String)
     * expects.
     */
    private static Map<String,String> getRxPref(Map datastore) {
	if (datastore == null)
	    return null;
	return (Map)datastore.get("Rx-Pref");
    }

    private static Set<Map<String,String>> getRx(Map datastore) {
	if (datastore == null)
	    return null;
	return (Set)datastore.get("Rx");
    }

    private static Map<String, String> getTxPref(Map datastore) {
        if (datastore == null)
            return null;
        return (Map) datastore.get("Tx-Pref");
    }
    
    private static Set<Map<String, String>> getTx(Map datastore) {
        if (datastore == null)
            return null;
        return (Set) datastore.get("Tx");
    }

    /**
     * Reads CTType and VerCT from the map, so xPref must not be null.
     */
    public static TSSType byMimeType(Map<String,String> xPref, String infoType) {
	return byMimeType(xPref.get("CTType"), xPref.get("VerCT"), infoType);
    }

    /**
     * Tries the exact 'ctType:verCT' key first. On a miss it collects every key beginning with
     * ctType and uses one only if exactly one matches; with zero or several matches it returns
     * null. Example: ctType 'a/b', verCT '2.0' and keys 'a/b:1.0' and 'c/d:1.0' give one prefix
     * match, so the 'a/b' type is returned despite the version mismatch. The infoType argument
     * plays no part in the lookup.
     */
    public static TSSType byMimeType(String ctType, String verCT, String infoType) {
	// String concatenation turns a null ctType or verCT into the text 'null' in the key.
	TSSType type = byMimeType.get(ctType + ":" + verCT);
        
        // if we can't find the type based upon ctType:verCT, then attempt to find single match based upon just ctType
        if (null == type && null != ctType && !ctType.isEmpty())
        {
            Set<String> keys = byMimeType.keySet();
            Set<String> keysMatched = new HashSet<String>();
            for (String key : keys) {
                if (key.startsWith(ctType))
                {
                    keysMatched.add(key);
                }
            }
            
            if (1 == keysMatched.size())
            {
                String key = keysMatched.iterator().next();
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "byMimeType", 0x21c, 0, "Type '" + ctType + "' and Version '" + verCT + "' did not match a byMimeType key, but using just the Type, we found exactly one key match, so we will use that one match: " + key);
		}
                type = byMimeType.get(key);
            }
        }
	return type;
    }

    private static TSSType byVirtualInfoTypeWithServerTxPref(String infoType) {
	return byVirtualInfoTypeWithServerTxPref.get(infoType);
    }

    /**
     * Returns null for a virtual info type that no registered type claims.
     */
    static TSSType[] byInfoType(String virtualInfoType) {
	return byVirtualInfoType.get(virtualInfoType);
    }

    /**
     * Returns the array built at class load itself, not a copy.
     */
    static String[] allRealInfoTypes() {
	return allRealInfoTypes;
    }
    
    /**
     * For email and folder objects, and only when the device supports hierarchical sync for email,
     * this sets exactly one parent field on the item; other items are left unchanged. A missing or
     * empty folder ID gives sourceParent '/', and folder ID '0' gives targetParent '/'. A folder
     * already on the device gives its ID as targetParent, and any other folder ID becomes
     * sourceParent.
     */
    public static void addParent(SyncItem item, ActionObject ao, DeviceType deviceType)
    {
        // -26 is the email info type, -27 the folder info type
        boolean isEmail = ao.getInfoTypeID() == ActionConstants.FIELD_TYPE_EMAIL_ID||
                          ao.getInfoTypeID() == ActionConstants.FIELD_TYPE_FOLDER_ID;

        // Add parent
        if (isEmail && deviceType.supportsTagForEmail("SupportHierarchicalSync"))
        {
            if (null == ao.getFolderRecordID() || ao.getFolderRecordID().isEmpty())
            {
                // Only email objects are logged. A folder object without a parent ID falls back to
                // '/' without a log entry.
                if (ao.getInfoTypeID() == ActionConstants.FIELD_TYPE_EMAIL_ID &&
                    XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "addParent", 0x2d4, 0, "Email with LGUID " + ao.getRecordID() + " does not have a valid folder ID ("+ ao.getFolderRecordID() +")."  + "  The SourceParent is being set to / which will probably not work properly.");
		}
                item.sourceParent = "/";
            } 
            else if ("0".equals(ao.getFolderRecordID())) // root folderRecordID = 0
            {
                if (ao.getInfoTypeID() == ActionConstants.FIELD_TYPE_EMAIL_ID &&
                    XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "addParent", 0x2c0, 0, "Email with LGUID " + ao.getRecordID() + " does not have a valid folder ID ("+ ao.getFolderRecordID() +")."  + "  The TargetParent is being set to / which will probably not work properly.");
		}
                item.targetParent = "/";
            } 
            else if (ao.isFolderInDevice())
            {
                item.targetParent = ao.getFolderRecordID();
            } else {
                item.sourceParent = ao.getFolderRecordID();
	    }
    	}
    }

    /**
     * Primary content type. The static block combines it with verCT() to form the registration
     * key.
     */
    abstract String mimeType();

    /**
     * Returns the primary type if devinf or CTCap is missing or CTCap lists it. Otherwise it
     * returns the first alternate that CTCap lists, or else the primary. Example: primary 'x' is
     * absent, alternates are {'y','z'} and CTCap has only 'z', so 'z' is returned.
     */
    String mimeType(String infoType, Map devinf, DeviceType deviceType) {
	String mimeType = mimeType();
	if(XLog.isLoggable(XLog.FINEST)){
	    XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "mimeType", 0x23a, 0, infoType, mimeType);
	}

	if (devinf == null) return mimeType;
	Map ctcaps = (Map)devinf.get("CTCap");
	if (ctcaps == null) return mimeType;

	if (ctcaps.containsKey(mimeType)) {
	    return mimeType;
	} else {
	    String[] altMimeTypes = alternateMimeTypes();

	    if (altMimeTypes != null) {
		for (String element : altMimeTypes) {
      
		    if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSType", "mimeType", 0x24f, 0, "altMimeTypes[i]=" + element);
		    }

		    if (ctcaps.containsKey(element)) {
			return element;
		    }
		}
	    }
	}
	return mimeType;
    }

    /**
     * No alternates by default, so only the primary key is registered.
     */
    String[] alternateMimeTypes() {
	return null;
    }

    /**
     * Default version, which makes the default registration key 'mimeType:1.0'.
     */
    String verCT() {
	return "1.0";
    }

    abstract String[] infoTypes();

    /**
     * Defaults to the real info types, so a type is indexed under the same names in both places
     * unless it overrides this.
     */
    String[] virtualInfoTypes() {
	return infoTypes();
    }

    /**
     * True makes the type the fallback when client preferences select nothing, as used by the
     * static block, getInfoTypesAndFoldersFromVirtual and findType.
     */
    abstract boolean serverPref();

    /**
     * By default a virtual info type and folder map to themselves as a single pair.
     */
    String[][] infoTypesAndFoldersFromVirtual(String virtualInfoType, String virtualFolder, DeviceType deviceType)
    {
	return new String[][] { { virtualInfoType, virtualFolder } }; 
    }

    /**
     * Parses the version string as an ISO 8601 timestamp and returns null when the parser yields
     * null.
     */
    static TSSDate getModTime(String version) {
        Date date = ISO8601.parse(version);
	if (date==null) return null;
	return new TSSDate(date);
    }

    ActionRecord toActionRecord(String serverURI, String infoType, String folder, 
                                SyncItem item, DeviceRecordID id, MimeType mimeType, 
                                boolean isAdd, 
				Map ctcap, Map prefItems, DeviceType deviceType) throws Exception
    {
        // The modification time comes from item.version and may be null.
        return toActionRecord(serverURI, infoType, folder, item, id, getModTime(item.version), mimeType, isAdd, ctcap, prefItems, deviceType);
    }

    abstract ActionRecord toActionRecord(String serverURI, String infoType, String folder, 
                                         SyncItem item, DeviceRecordID id, TSSDate modTime, 
                                         MimeType mimeType, boolean isAdd, 
					Map ctcap, Map prefItems, DeviceType deviceType) throws Exception;

    abstract void fromActionObject (
	String serverURI, 
	String infoType, 
	String folder, 
	ActionObject ao, 
	SyncItem item,
	Map ctcap,
        Map prefItems,
        String requestCharset,
	DeviceType deviceType
    ) throws Exception;

    abstract void setFields(Map ctcap, Collection<String> asf);

    abstract void addProperties(Element e, DeviceType deviceType);
}
