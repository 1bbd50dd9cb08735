package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.EnumOnEnumerator;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CafDB extends CoreDB {
	private boolean serverSends = false;
	private final SyncObj generateUpdateSyncObject(List<ValuePair> values, 
	        List<String[]> optionValues, long gudID, FieldID infoType, 
	        FieldID folder, TSSDate modTimeInDevice, UserRecord oldRecord) {
        // When only changed fields are sent, a field is kept if it is missing from the old record
        // or its value differs. Fields present only in the old record are not reported.
        if (Configuration.NTS_INTERNAL_CAFDB_PUTUPDATES_ONLY_CHANGED_FIELDS.getBoolean() &&
                oldRecord != null) {
            Map<FieldID,ValuePair> oldValues = oldRecord.getValuePairs();
            List<ValuePair> changedValues = new ArrayList<ValuePair>();
            Iterator<ValuePair> i = values.iterator();
            while (i.hasNext()) {
                ValuePair vp = i.next();
                ValuePair oldVp = oldValues.get(vp.getGUDFieldID());
                if (oldVp == null || !oldVp.getValue().equals(vp.getValue())) {
                    changedValues.add(vp);
                }
            }
            // Returns null when nothing changed, so callers must handle a null result and send no
            // update.
            if (changedValues.isEmpty()) {
                return null;
            }
            values = changedValues;
        }
        // Action type 2 is used for the update object, and 4 is used for deletes below.
        SyncObj syncObj = makeSyncObj(values, optionValues, 
                (short) 2, infoType, 
                folder, modTimeInDevice, oldRecord);
        syncObj.setLGUID(gudID);
        return syncObj;
    }
    /**
     * Each row of ids is read as {GUDRecordID, unused, type FieldID, folder FieldID}. Delete
     * objects carry no values, and their timestamp is the current date.
     */
    private final IEnumObject generateDeleteSyncObject(Object[][] ids) {
        ArrayList<Object> syncObjects = new ArrayList<Object>();
        for (Object[] element : ids) {
            SyncObj syncObj = makeSyncObj(new ArrayList<ValuePair>(), new ArrayList<String[]>(), 
                    (short) 4, (FieldID)element[2], (FieldID)element[3], 
                    new TSSDate(), null);
            syncObj.setLGUID(((GUDRecordID)element[0]).getValue());
            syncObjects.add(syncObj);
        } 
        return new EnumOnEnumerator(syncObjects.iterator()); 
    }
    /**
     * This is only a heuristic, since plain text made of letters and digits whose length is a
     * multiple of 4 also passes. Callers must be able to accept a mistaken decode.
     */
    private static boolean isBase64EncodedGuess(byte[] b) {
        // Base64 text always comes in whole 4-character blocks, so any other length is rejected at
        // once. An empty array passes this check and the loop, so it is reported as base64.
        if (0 != (b.length%4)) {
            return false;
        }
        for (int i=0; i<b.length; i++) {
            if ('+' == b[i]) {
                continue;
            }
            if ('/' == b[i]) {
                continue;
            }
            if (b[i] >= '0' && b[i] <= '9') {
                continue;
            }
            if (b[i] >= 'A' && b[i] <='Z') {
                continue;
            }
            if (b[i] >= 'a' && b[i] <='z') {
                continue;
            }
            // A '=' may appear only as padding at the very end, either as "==" or as a single
            // final '='. A '=' anywhere earlier rejects the whole input.
            if ('=' == b[i]) {
                if (i >= b.length - 2) {
                    // on the 2nd to last, only == is valid;
                    // on the last, a single = is valid
                    return (i == b.length - 2) ? b[i+1]=='=': true;
                }
                return false;
            }
            return false;
        }
        return true;
    }
    /** Decodes one base64 character to its 6-bit value. */
    private static int fromb64(int i) {
        if (i == '+') {
            return 62;
        }
        if (i == '/') {
            return 63;
        }
        // The order of the checks matters. '+' and '/' are handled first, then digits, then upper
        // case, and everything else is treated as lower case. Input must already have passed
        // isBase64EncodedGuess.
        if (i <= '9') {
            return i-'0'+52; // - '0' gives a value between 0 and 9, digits come after the letters
        }
        if (i <= 'Z') {
            return i-'A'; // - 'A'  gives a value between 0 and 25
        }
        return i-'a'+26;  // - 'a' gives a value between 0 and 25, 26 gets us to after the caps
    }
    
    protected static RawValue guessToUnbase64(RawValue raw) {
        byte[] b64 = raw.getByteValue();
        // Only bytes that pass both the RawValue flag and the shape check are decoded; anything
        // else is returned as the same object, undecoded.
        if (!raw.couldBeB64Encoded() || !isBase64EncodedGuess(b64)) {
            return raw;
        }
        // these are the b64 encoded bytes, need to decode them to binary bytes.
        int blocks = b64.length/4;
        // Each 4-character block yields 3 bytes, less one per trailing '='. For example, "QUI=" is
        // one block giving 3 bytes minus 1, so 2 bytes.
        int len = blocks*3;
        if (b64[b64.length-1]=='=') {len--;}
        if (b64[b64.length-2]=='=') {len--;}
        
        byte bytes[] = new byte[len];
        for (int i=0; i<blocks; i++) {
            int b1 = fromb64(b64[i*4]);
            int b2 = fromb64(b64[i*4+1]);
            int b3 = fromb64(b64[i*4+2]);
            int b4 = fromb64(b64[i*4+3]);
            
            // The first byte is the 6 bits of b1 followed by the top 2 bits of b2. A '=' in the
            // padding decodes through fromb64 to a value the bounds checks below never store.
            bytes[i*3] = (byte) ((b1<<2)|(b2>>4));
            // The last block of padded input has fewer output bytes, so the 2nd and 3rd bytes are
            // written only while they fit inside the shortened array.
            if (i*3+1<bytes.length) {
                bytes[i*3+1] = (byte) ((b2<<4)|(b3>>2));
            }
            if (i*3+2<bytes.length) {
                bytes[i*3+2] = (byte) ((b3<<6)|(b4));
            }
        }
        return new RawValue(bytes);
    }
    
    /** Translate the list of field option flags sent from the client.
     *   
     *  Items that are not Short values are skipped.
     * @param fieldsList list of the OptionFlag Objects.    
     * @return list of the translated Field Options VO object, or null if the list is null or empty
     */
    private List<UserRecord.FieldOptionsVO> translateFieldsOptions(Collection<?> fieldsList) {
        ArrayList<UserRecord.FieldOptionsVO> fieldOptions = null;
	    
	    // Returns null rather than an empty list for null or empty input. Skipped non-Short items
	    // shift later options out of line with the field indices used by makeUserRecord.
	    if(fieldsList != null && !fieldsList.isEmpty()){
	        // create list
	        fieldOptions = new ArrayList<UserRecord.FieldOptionsVO>(fieldsList.size());
	        // scroll the client list and create the server List
	        Iterator<?> iter = fieldsList.iterator();
	        while(iter.hasNext()){
	        	Object item = iter.next();
	        	if (item instanceof Short) {
		        	// unknown flags map to an option of type 0
                    switch ((Short)item) {
                    case 5:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 5));
                        }
                        break;
                        
                    case 1:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 1));
                        }
                        break;
                        
                    case 2:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 2));
                        }
                        break;
                        
                    case 4:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 4));
                        }
                        break;
                        
                    case 6:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 6));
                        }
                        break;
                        
                    default:
                        {
                            fieldOptions.add(new UserRecord.FieldOptionsVO((short) 0));
                        }
                    }
	        	} 
	            
	        }
	    }
	    return fieldOptions;
	} 
    protected UserRecord makeUserRecord(TSSAccountID account, SyncObj so, DeviceRecordID drid,
            FieldID type, FieldID folder, TSSDate timeSyncInDevice,
            TSSDate modTimeInGud, GUDRecordID folderGudId, DeviceRecordID folderDrid) {
        
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1669, 0,
                "AccountID=" + account, "GUID=" + (null == so ? "null" : so.getGUID()),
                "ActionType="
                        + (null == so ? "null" : SyncObj.getActionTypeString(so.getActionType())),
                "DevRecId=" + drid, "FieldType=" + type, "FolderFolder=" + folder,
                "timeSyncInDevice=" + timeSyncInDevice, "modTimeInGud=" + modTimeInGud,
                "FolderGudRedId=" + folderGudId, "FolderDevRecId=" + folderDrid);
        
        // Returns null instead of throwing, so callers must check the result.
        if (null == so) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1675, 0,
                        "SyncObj should never be null here.  Check the caller.",
                        new Exception("NULL SyncObj - check the caller") );
            return null;
        }
        
        ActionDataObj ado = so.getData();
        List<Object> names = ado.getFieldNamesList();
        List<Object> values = ado.getFieldValuesList();
        
        GUDRecordID gudId = new GUDRecordID(so.getLGUID());
        
        try {
            TSSDate modTimeInDevice = toTSSDate(so.getTimestamp());
            // The record is marked deleted only for action type 4, matching
            // generateDeleteSyncObject.
            boolean deleted = (so.getActionType() == 4);
            
            UserRecord ur = new UserRecord(gudId, modTimeInDevice, modTimeInGud, deleted,
                    timeSyncInDevice, drid, null, folder, type, account, folderGudId, folderDrid);
            
            // Only for these two type codes is the folder taken from the parent folder name on the
            // SyncObj, instead of from the folder argument.
            if (ValuePair.gudFieldIDToSCAIDforType(type) == -27 ||
                ValuePair.gudFieldIDToSCAIDforType(type) == -26) {
                ur.setFolder(so.getParentFolderName());
            }
            
            List<Object> charset = ado.getCharsetEncodingFieldList();
            
            List<UserRecord.FieldOptionsVO> options = translateFieldsOptions(ado.getFieldOptionsList());
            
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1699, 0,
                    "names size=" + names.size() + ", charset size=" + charset.size()
                            + ", and Field Options from CAF=" + options);
            
            // The names, values, options and charset lists are matched by index. The options and
            // charset lists may be shorter than names, and any missing entries are simply skipped.
            for (int i = 0; i < names.size(); i++) {
                Object o = names.get(i);
                
                // -265 is the UID field, whose value may arrive base64 encoded
                if (o instanceof Integer && ((Integer)o).intValue() == -265) {
                    
                        RawValue uidValue = (RawValue)values.get(i); 
                        // An empty UID value is logged and dropped, so the record ends up with no
                        // UID pair.
                        if(uidValue.getByteValue().length == 0){
                            if (XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1709, 0, "empty UID field value");
                        }else{   
                                
                            if (XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1713, 0, "FIELD_UID_ID: " + values.get(i).toString());
                            // A failure here loses only the UID field. Other fields still go into
                            // the record, while the outer catch would drop the whole record.
                            try {
                                ValuePair pair = new ValuePair(guessToUnbase64((RawValue)(RawValue)values.get(i)),
                                                     TSSDate.TSSDATE0,
                                                     getFieldID(ActionConversion.newToOldFieldID(-265)),
                                                     new DeviceID(0L), 
                                                     (byte) 0 
                                                    );
                                ur.addValuePairs(pair);
                                
        			            if(options != null && i < options.size()){
        					            // When flag 5 is set and serverSends is true, an empty
        					            // value is added for the same field after the real one.
        					            // The option and charset are then attached to that empty
        					            // pair.
        					            if((options.get(i)).getOptionFlag() == 5 && serverSends){
                                            if (XLog.isLoggable(XLog.FINEST))
                                                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1725, 0, 
                                                        "Empty the field " + pair.getGUDFieldID().getValue() + " because of the Option flag.");
        						            				
                                            pair = new ValuePair(new RawValue(""),
                                                         TSSDate.TSSDATE0,
                                                         getFieldID(ActionConversion.newToOldFieldID(-265)),
                                                         new DeviceID(0L), 
                                                         (byte) 0);
                                            ur.addValuePairs(pair);
        					           
        					            }
                                        // The option must be attached before
                                        // makeCharsetAndEncoding runs, because that method fetches
                                        // the field option from the record by this field ID.
                                        ur.addFieldOption(pair.getGUDFieldID(),options.get(i));
        			            }
        			            if(i < charset.size()){
        			            	makeCharsetAndEncoding(ur, pair.getGUDFieldID(), ((String)charset.get(i)));
        			            }
                            } catch (Exception e) {
                                if (XLog.isLoggable(XLog.SEVERE))
                                    XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1742, 0,
                                        "an error occur while decoding from base64. The UID value will not be set", e);
                                
                            } 
                            }
                        
                } else {
                    ValuePair pair = new ValuePair((RawValue)values.get(i),
                                         TSSDate.TSSDATE0,
                                         (o instanceof Integer) ? getFieldID(ActionConversion.newToOldFieldID(((Integer)o).intValue())) : getFieldID((String)o),
                                         new DeviceID(0L), 
                                         (byte) 0 
                                         );
                    
                    ur.addValuePairs(pair);                    
                    
                    if(options != null && i < options.size()){                        
                        // The same flag-5 emptying rule applies here as for the UID field above.
                        if((options.get(i)).getOptionFlag() == 5 && serverSends){
                            if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1756, 0, 
                                    "Empty the field " + pair.getGUDFieldID().getValue() + " because of the Option flag");
                            
                            pair = new ValuePair(new RawValue(""),
                                         TSSDate.TSSDATE0,
                                         (o instanceof Integer) ? getFieldID(ActionConversion.newToOldFieldID(((Integer)o).intValue())) : getFieldID((String)o),
                                         new DeviceID(0L), 
                                         (byte) 0 );
                            ur.addValuePairs(pair);                                                    
                        }
                        ur.addFieldOption(pair.getGUDFieldID(),options.get(i));
                    }
                    if(i < charset.size()){
                    	makeCharsetAndEncoding(ur, pair.getGUDFieldID(), ((String)charset.get(i)));
                    }
                }
            }
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "makeUserRecord", 1771, 0, ur);
            return ur;
        } catch (Exception e) {
            // Any exception while building the record is passed to Assertion.except, and the
            // method then returns null.
            Assertion.except(e);
            return null;
        }
    }
    /**
     * The string is split at the first '/' into charset and encoding. For example, "UTF-8/base64"
     * gives the charset "UTF-8" and the encoding "base64". Without a '/', both are set to empty
     * strings.
     */
    private void makeCharsetAndEncoding(UserRecord userRecord, FieldID fieldID, String str){
    	int slashIndex = str.indexOf('/');
    	
    	if (slashIndex > -1) {
    		userRecord.getFieldOption(fieldID).setCharset(str.substring(0, slashIndex));
    		userRecord.getFieldOption(fieldID).setEncoding(str.substring(slashIndex+1));
        } else {
        	userRecord.getFieldOption(fieldID).setCharset("");
        	userRecord.getFieldOption(fieldID).setEncoding("");
        }
    }
}
