package com.pelrara.sync.admin.dto;

import java.util.HashMap;
import java.util.Map;

// Exposes device security data under its API ("friendly") names
// and maps between those names and the internal field names.
public class DeviceSecurityAPI extends DeviceAPI
{
    /**
     * Field names used by the public API. Each one is mapped to an internal name in the static
     * block below.
     */
    public static final String APPROVAL_POLICY  = "approval_policy";
    public static final String APPROVAL_DATE    = "approval_date";
    public static final String APPROVER_ID      = "approver_id";
    public static final String POLICY_COMPLIANCE= "policy_compliance";
    public static final String ACCESS_STATUS    = "access_status";
    public static final String REQUESTED_WIPE_OPTIONS = "requested_wipe_options";
	public static final String WIPE_REQUEST_STATUS = "wipe_request_status";
	public static final String ACTION_DATE = "action_date";
	public static final String WIPE_ACTION_DATE = "wipe_action_date";
	public static final String SMS_ADDRESS = "sms_address";
	public static final String WIPE_TYPES_SUPPORTED = "wipe_types_supported";


    /**
     * The same object passed to the superclass, kept here with its narrower type so the security
     * getters can be reached.
     */
    private final DeviceSecurity devSecurity; 
    
    // Mapping of names defined in the API -> internal names, and the reverse
    private static Map<String,String> publicAPItoInternalKey  = new HashMap<String, String>();
    private static Map<String,String> internalKeytoFriendlyKey = new HashMap<String, String>();
    static {
        // The device id has the same name in the API and internally.
        publicAPItoInternalKey.put(DeviceAPI.DEVICE_ID, DeviceAPI.DEVICE_ID);
        publicAPItoInternalKey.put(APPROVAL_POLICY,"approvalFlag");
        publicAPItoInternalKey.put(APPROVAL_DATE,"approvalDate");
        publicAPItoInternalKey.put(APPROVER_ID,"approverID");
        publicAPItoInternalKey.put(POLICY_COMPLIANCE,"policy_compliance");
        publicAPItoInternalKey.put(ACCESS_STATUS,"access_status");
        publicAPItoInternalKey.put(REQUESTED_WIPE_OPTIONS,"device_wipe_options");
        publicAPItoInternalKey.put(WIPE_REQUEST_STATUS, "wipe_request_status");
        // Two API names share one internal key, so both read the same wipe-request value.
        publicAPItoInternalKey.put(WIPE_ACTION_DATE, "wiperequested");
        publicAPItoInternalKey.put(ACTION_DATE, "wiperequested");
        publicAPItoInternalKey.put(SMS_ADDRESS, "smsaddress");
        publicAPItoInternalKey.put(WIPE_TYPES_SUPPORTED, "wipesupported");
        
        // The reverse of the map above, used only to test whether a key is internal.
        internalKeytoFriendlyKey.put(DeviceAPI.DEVICE_ID, DeviceAPI.DEVICE_ID);
        internalKeytoFriendlyKey.put("approvalFlag",APPROVAL_POLICY);
        internalKeytoFriendlyKey.put("approvalDate",APPROVAL_DATE);
        internalKeytoFriendlyKey.put("approverID",APPROVER_ID);
        internalKeytoFriendlyKey.put("policy_compliance", POLICY_COMPLIANCE);
        internalKeytoFriendlyKey.put("access_status", ACCESS_STATUS);
        internalKeytoFriendlyKey.put("device_wipe_options", REQUESTED_WIPE_OPTIONS);
        internalKeytoFriendlyKey.put("wipe_request_status", WIPE_REQUEST_STATUS);
        internalKeytoFriendlyKey.put("wiperequested", WIPE_ACTION_DATE);
        // This second put with the same key replaces the entry just above it, so "wiperequested"
        // maps back to ACTION_DATE. The key is still present, which is all isInternalKey checks.
        internalKeytoFriendlyKey.put("wiperequested", ACTION_DATE);
        internalKeytoFriendlyKey.put("smsaddress", SMS_ADDRESS);
        internalKeytoFriendlyKey.put("wipesupported", WIPE_TYPES_SUPPORTED);

    }
    
    
    /**
     * The argument must not be null. Every getter below calls straight through to it.
     */
    public DeviceSecurityAPI(DeviceSecurity devSecurity)
    {
        super(devSecurity);
        this.devSecurity = devSecurity;
    }

    public String getApproval_date()
    {
        return devSecurity.getApprovalDate();
    }

    public String getApprover_id()
    {
        return devSecurity.getApproverID();
    }

    public String getApproval_policy()
    {
        return devSecurity.getApprovalFlag();
    }

    public String getPolicy_compliance()
    {
        return devSecurity.getPolicy_compliance();
    }

    public String getAccess_status()
    {
        return devSecurity.getAccess_status();
    }

    public String getRequested_wipe_options()
    {
        return devSecurity.getDevice_wipe_options();
    }

    public String getWipe_request_status()
    {
        return devSecurity.getWipe_request_status();
    }

    /**
     * Returns the same value as getAction_date. Both API names read the one wipe-request value.
     */
    public String getWipe_action_date()
    {
        return devSecurity.getWipeRequested();
    }
    
    public String getAction_date()
    {
        return devSecurity.getWipeRequested();
    }

    public String getSms_address() {
    	return devSecurity.getSmsAddress();
    }
    
    public String getWipe_types_supported() {
    	return devSecurity.getWipeSupported();
    }

    /**
     * Looks up the given API field name and returns the internal key mapped to it.
     * If no mapping exists, the key itself is returned unchanged.
     * 
     * @param key - the API defined field name (eg approver_id) or any other key
     * @return the internal java name (eg approverID), or the key itself if not mapped
     */
    public static String findMappedKey(String key) {
        // A name with no mapping is returned unchanged. Internal names and unknown keys therefore
        // pass through as they are.
        if(publicAPItoInternalKey.containsKey(key))
            return publicAPItoInternalKey.get(key);
        return key; 
    }
    
    /**
     * Checks whether the given key is a known internal field name
     * @param key
     * @return true if the key has a mapping to an API defined field name
     */
    public static boolean isInternalKey(String key) {
        // Tests only the internal names listed above. An API name such as approver_id gives false
        // unless it is spelled the same internally.
        return internalKeytoFriendlyKey.containsKey(key);
    }

}
