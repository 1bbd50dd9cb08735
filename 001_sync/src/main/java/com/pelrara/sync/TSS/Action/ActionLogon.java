package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.logging.XLog;

import java.util.Locale;

public class ActionLogon extends ActionView {
    
	private static final long serialVersionUID = 8102321374788097064L;
	private static final String FIELD_OTHER_SESSION_ID = "other session id";

	/**
	 * Parameters are label and value pairs in the first two columns; negative int labels name the
	 * standard fields.
	 */
	public ActionLogon(
        String userName,
        String deviceName,
        String operationKey) {
        super(
            ActionConstants.ACTION_LOGON,
            new DeviceRecordID(),
            new TSSDate());
        addParameter(-67, userName);	   //username
        addParameter(-69, deviceName); //device being used to sync
        addParameter(-317, operationKey);  //operation key of the user
	}
	
	public ActionLogon (String userName, String deviceName, String operationKey, int deviceType, Locale userLocale, String externalServerURL) {
		this (userName, deviceName, operationKey);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "ActionLogon", "<init>", 53, 0, "adding device type: " + deviceType + ", user locale: " + userLocale + ", and external server URL: " + externalServerURL);
		}
		// Device type and locale are wrapped in RawValue, so they must be read back with the
		// matching int and locale getters.
		addParameter (-267, new RawValue(deviceType));
		addParameter (-279, new RawValue(userLocale));  
		addParameter (-280, externalServerURL);
	}
   
   /**
    * Adds a parameter identified by a string label.
    */
   public final void addParameter (String field, String value) {
   	  // String labels sit in the same column as int labels; the int lookups skip them by catching
   	  // NumberFormatException.
   	  addFirstElement(field);
   	  addSecondElement(value);
   }
   /**
    * Adds a parameter identified by an int label.
    */
   public final void addParameter (int field, String value) {
      addFirstElement(field);
      addSecondElement(value);
   }
   
   public final void addParameter (String field, RawValue value) {
	   addFirstElement(field);
	   addSecondElement(value);
   }
   
   public final void addParameter (int field, RawValue value) {
	   addFirstElement(field);
	   addSecondElement(value);   
   }
   
   public final void addParameter (int field, int val) {
	   addFirstElement(field);
	   addSecondElement(val);	   
   }
   // attached constructor from ao object
   public ActionLogon(ActionObject actionObject) {
        super(actionObject);
        Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_LOGON);
    }
    
    public final String getUserName() {
        return getStringParameter(-67);
    }
    
    public final String getPassword() {
        return getStringParameter(-68);
    }
    
    public final String getDeviceName() {
        return getStringParameter(-69);
    }
    
    public final String getURI() {
        return getStringParameter(-98);
    }    

    public final int getMaxBufferSize() {
        return getIntParameter (-76);
    }
     
    /**
     * Returns the device name corresponding to the given index. Assuming index is valid (starts with 0)
     * @param index
     * @return the device name, or null if not found
     */
    public final String getDevicesInSync (int index) {
    	// Only rows labelled -79 count; index 1 returns the second such device, and an index past
    	// the end returns null.
    	int valuePairCount = getBothCount();

    	int counter = 0;
		for (int i = 0; i < valuePairCount; i++) {
	    	try
	    	{
				if (firstIntAt(i) == -79) {
					if (counter++ == index) {
						return secondStringAt(i);
					}
				}
	    	}
	    	catch (NumberFormatException e) {
	    		// label is not numeric; skip it
	    	}
		}	
    	
    	//not found
    	return null;
    }
    
	/**
	 * Sets the external token; a null token is ignored.
	 */
	public final void setExternalToken(String token)
	{
		if (token == null)
			return;
		
		// Nothing is added for a null token, so getExternalToken then returns null.
		addParameter (-260, token);		
	}
	
	public final void setOtherSessionId(String otherSessionId) {
		addParameter(FIELD_OTHER_SESSION_ID, otherSessionId);
	}
    
	public final String getExternalToken()
	{
		return getStringParameter(-260);		
	}
	
	public final String getOtherSessionId() {
		return getStringParameter(FIELD_OTHER_SESSION_ID);
	}
	
	public final int getDeviceType () {
		return getIntParameter (-267);
	}
	
	public final Locale getUserLocale () {
		return getLocaleParameter (-279);
	}
	
	public final String getExternalServerURL () {
		return getStringParameter (-280);
	}
	
    public ActionConstants.SyncProtocol getDeviceSyncProtocol() {
		// 1 means SyncML and 2 ActiveSync; an unset value reads as 0 and gives null.
		int iProtocol = getIntParameter(-89);
		
		if(iProtocol == 1){
			return ActionConstants.SyncProtocol.SYNCML;
		}
		else if(iProtocol == 2){
			return ActionConstants.SyncProtocol.ACTIVESYNC;
		}
		else
			return null;				
    }
	
	public void setDeviceSyncProtocol(ActionConstants.SyncProtocol syncProtocol) {
		int iProtocol;
		
		// Any value other than SYNCML, null included, is stored as 2, which reads back as
		// ACTIVESYNC.
		if(syncProtocol == ActionConstants.SyncProtocol.SYNCML)
		{
			iProtocol = 1;
		}
		else
		{
			iProtocol = 2;
		}
		
		addParameter(-89, iProtocol);
	}
	
    /**
     * @return the sync protocol version used by the client
     */
    public String getDeviceSyncProtocolVersion() {
    	return getStringParameter(-96);
    }
    
    /**
     * @param s the sync protocol version used by the client
     */
    public void setDeviceSyncProtocolVersion(String s) {
    	addParameter(-96, s);
    }
    
	/**
	 * Gets the operation key 
	 * 
	 * @return the operation key
	 */
	public final String getOperationKey() {
		return getStringParameter(-317);
	}

    /*
     * We do not support multiple values for the same label for both string and in formats. 
     */
    
    private final String getStringParameter(int label) {
        
        int valuePairCount = getBothCount();
        
        
		// The first matching label wins; a label added twice keeps its first value.
		for (int i = 0; i < valuePairCount; i++) {
	    	try
	    	{
				if (firstIntAt(i) == label)
					return secondStringAt(i);
	    	}
	    	catch (NumberFormatException e) {
	    		// label is not numeric; skip it
	    	}
		}	
    	//not found
    	return null;
    	
    }
    
    private final String getStringParameter(String label) {
        
        int valuePairCount = getBothCount();
        
        
		for (int i = 0; i < valuePairCount; i++) {
			// Int labels are compared as their string form, so a string label never matches them
			// by accident unless the text is equal.
			if (firstStringAt(i).equals(label))
				return secondStringAt(i);
		}	
    	
    	//not found
    	return null;
    	
    }
    private final int getIntParameter(int label) {
        
        // An absent label returns 0, which callers cannot tell apart from a stored 0.
        int valuePairCount = getBothCount();

		for (int i = 0; i < valuePairCount; i++) {
	    	try
	    	{
				if (firstIntAt(i) == label)
					return secondIntAt(i);
	    	}
	    	catch (NumberFormatException e) {
	    		// label is not numeric; skip it
	    	}
		}	
    	//not found
    	return 0;
    	
    }
    
	private final Locale getLocaleParameter(int label) {
		int valuePairCount = getBothCount();
				for (int i = 0; i < valuePairCount; i++) {
			    	try
			    	{
						if (firstIntAt(i) == label)
							return secondLocaleAt(i);
			    	}
			    	catch (NumberFormatException e) {
			    		// label is not numeric; skip it
			    	}
				}	
	    	return null;
	}
    
}
