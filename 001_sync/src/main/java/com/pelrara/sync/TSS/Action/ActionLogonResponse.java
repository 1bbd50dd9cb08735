package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.logging.XLog;

/**
 * Response to an ActionLogon. 
 */
public final class ActionLogonResponse extends ActionView {
    
    private static final long serialVersionUID = 1L;
	private static final String SUCCESS = Boolean.toString(true);
	public static final String LOGIN_ERROR = "loginError"; 
	public static final int RESPONSE_SUCCESS = 12;
	public static final int RESPONSE_BADUSER = 13;
	public static final int RESPONSE_SERVER_FAILED = 14;
	
    /**
     * constructor for devices
     *
     */
    public ActionLogonResponse(
        TSSDate lastLoginTime,
        TSSDate lastSyncTime,
        int success,
        String sid,
        int queueSize,
        int exceptionSize,
        String ticket) { 
        super(
            ActionConstants.ACTION_LOGON_RESPONSE,
            new DeviceRecordID(String.valueOf(lastLoginTime.getTime())),
            lastSyncTime);
		
		// Each addFirstElement is followed by its addSecondElement so label and value stay at the
		// same index.
		addFirstElement(-70)		;
		
		// Success is stored as the text "true"; any other code is stored as a number, which
		// isLoginSuccessful then treats as a failure.
		if ( success == RESPONSE_SUCCESS )
			addSecondElement(SUCCESS);
		else
			addSecondElement(success);			

		addFirstElement(-72);
		addSecondElement(sid);
		addFirstElement(-73);
		addSecondElement(queueSize);
		addFirstElement(-75);
		addSecondElement(exceptionSize);
        addFirstElement(-80);
        addSecondElement(ticket);
        addFirstElement(-76);
        // These values are fixed: 50000000 under -76 and 512 under -97, sent as strings.
        addSecondElement( Integer.toString(50000000));		
        addFirstElement(-97);
        addSecondElement( Integer.toString(512));	
        
		if (XLog.isLoggable(XLog.FINEST)) {
			// Only whether the sid holds a '*' is logged, never the sid itself.
			XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "ActionLogonResponse", "<init>", 110, 0, "ActionLogonResponse.<init> queueSize=" + queueSize + ";exceptionSize=" + exceptionSize + ";success=" + success + (sid.lastIndexOf('*') >= 0 ? ";realsid present" : ";no realsid")  /*not an NLS string*/);
		}

	
    }

       
    // attached constructor from ao object
    public ActionLogonResponse(ActionObject ao) {
        super(ao);
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_LOGON_RESPONSE);
    }

    
	public void addDevicesInSync(String deviceName, String deviceID) {
		addFirstElement(-79);
		addSecondElement(deviceName);
		// The third column is filled out first so the device id lands on the same index as its -79
		// label.
		ensureThirdColumnFilled();
		addThirdElement(deviceID);
	}
	
	private int firstIntAtOrZero(int index) {
		try {
			// String labels such as "!sync_direction" read as 0 here, so they never match a
			// negative int label.
			return firstIntAt(index);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
    /**
    * get the last time server logs on
    */
    public TSSDate getLastLoginTime() {
    	// The login time travels as text in the device record id; the constructor writes getTime()
    	// there and parseInt reads it back, failing if it is outside int range.
    	return new TSSDate(Integer.parseInt(getDeviceRecordID().toString()));
    };   

    /**
    * get the last time server made any changes
    */
    public TSSDate getLastSyncTime() { 
    	return getModTime();
    }

    /**
     * 
     * @return true if the login succeeded
     */
	public boolean isLoginSuccessful() {

		int valuePairCount = getBothCount();
		if (valuePairCount == 0) { 
			return false;
		}
		
		for (int i = 0; i < valuePairCount; i++) {
			if (firstIntAtOrZero(i) == -70)
				return secondStringAt(i).equals (SUCCESS);
		}
		
		return false;    	
    }
    
    public String getTicket() {
		int valuePairCount = getBothCount();
		if (valuePairCount == 0) { 
			return null;
		}
				
		for (int i = 0; i < valuePairCount; i++) {
			if (firstIntAtOrZero(i) == -80)
				return secondStringAt(i);
		}
		
		return null;    
    }

	/**
	 * Gets the sync direction from the action.
	 * @return the sync direction, or an empty string if it is not set
	 */
	public String getDeviceSyncDirection() {
		int valuePairCount = getBothCount();
		if (valuePairCount == 0) { 
			return "";
		}
				
		for (int i = 0; i < valuePairCount; i++) {
			if (firstStringAt(i).equals("!sync_direction"))		//not a NLS string
				return secondStringAt(i);
		}
		
		return "";   
	}

	/**
	 * Sets the sync direction in the action.    
	 * @param sync_Direction
	 */
	public void setDeviceSyncDirection(String sync_Direction) {
		addFirstElement("!sync_direction");		//not a NLS string
		addSecondElement(sync_Direction);
	}
	
	/**
		 * Sets the sync conflict setting in the action.    
		 * @param sync_Conflict
		 */
		public void setDeviceSyncConflict(String sync_Conflict) {
			addFirstElement("!sync_conflict");		//not a NLS string
			addSecondElement(sync_Conflict);
		}
		

	/**
	 * This method is used to send the folder Mappings.
	 * @param folderMappings
	 */
	public void setFolderMappings(String folderMappings) {
		addFirstElement("!sync_folderMappings");
		addSecondElement(folderMappings);
	}

	/**
	 * Sets the error message when login fails
	 * @param loginError
	 */
	public void setLoginError (String loginError) {
		addFirstElement(LOGIN_ERROR);
		addSecondElement(loginError);
	}
	
	public String getLoginError() {
		for (int i = 0; i < getBothCount(); i ++ ) {
			if (firstStringAt(i).equals(LOGIN_ERROR))
				return secondStringAt(i);
		}
		return null;
	}

	/**
	 * Sets a quantity limit under the given label
	 * @param preferenceLabel the full label of the limit
	 * @param limit the quantity limit
	 */
	public void setQuantityLimit (String preferenceLabel, int limit) {
		addFirstElement(preferenceLabel);
		addSecondElement(limit);
	}
	
	/**
	 * Gets the quantity limit for a type
	 * @param type
	 * @return the limit, or Integer.MAX_VALUE if none is set
	 */
	public int getQuantityLimit(String type) {
		// Matches labels set by setQuantityLimit only when the caller passes the full
		// "!sync_SyncQuantity" plus type label.
		String fielLabel = "!sync_SyncQuantity" + type;
		for (int i = 0; i < getBothCount(); i ++ ) {
			if (firstStringAt(i).equals(fielLabel))
				return secondIntAt(i);
		}
		return Integer.MAX_VALUE;
	}
}
