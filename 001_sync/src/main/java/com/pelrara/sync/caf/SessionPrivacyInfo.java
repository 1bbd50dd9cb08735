package com.pelrara.sync.caf;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class stores settings that determine what data does (or does not) get
 * shared with the canonical store.
 *
 */
public class SessionPrivacyInfo implements Serializable {

    /**
     * For serialization.
     */
    private static final long serialVersionUID = -8666375995921043476L;

    /**
     * Placeholder text for removed data, followed by its length. Not localized.
     */
    public static final String PRIVATE_DATA_TEXT_LEN = "@@@ Sensitive Data Removed @@@ Length: "; //$NON-NLS-1$

    /**
     * Placeholder text for removed data. Not localized.
     */
    public static final String PRIVATE_DATA_TEXT = "@@@ Sensitive Data Removed @@@"; //$NON-NLS-1$

    //------------------------------------------------------------------------
    //  Define the show flags
    //------------------------------------------------------------------------
    /**
     * Show all available fields in the backend.
     */
    public static final int SHOW_ALL = 0x8000;
    
    /**
     * Show none of the fields available.
     */
    public static final int SHOW_NONE = 0x4000;
    
    /**
     * Show the message body.
     */
    public static final int SHOW_BODY_MASK = 0x01;
    
    /**
     * Show the subject.
     */
    public static final int SHOW_SUBJECT_MASK = 0x02;
    
    /**
     * Show the event location.
     */
    public static final int SHOW_LOCATION_MASK = 0x04;    
    
    /**
     * Show fields with address information.
     */
    public static final int SHOW_ADDRESS_MASK = 0x08;
    
    /**
     * Show fields with phone information.
     */
    public static final int SHOW_PHONE_MASK = 0x10;
    
    /**
     * Show custom user extended fields.
     */
    public static final int SHOW_CUSTOM_USER_EXTENDED_MASK = 0x40;
    
    /**
     * Show file attachments.
     */
    public static final int SHOW_FILE_ATTACHMENTS = 0x80;
    
    /**
     * Show other fields.
     */
    public static final int SHOW_OTHER_FIELDS = 0x100;
    
    /**
     * The default privacy settings.
     */
    public static final int DEFAULT_PRIVACY_MASK = 0;

    private int[]                   privateFields;              // array of the private fields

    // capacity of the private field array
    private static final int        MAX_PRIVATE_FIELDS = 81;

    /**
     * These are the privacy settings passed in which will
     * dictate which data will be shared.
     */
    private int                     privacyMask;
    
    /**
     * True if all fields will be hidden (along with file attachments).
     * For this to be true, SHOW_NONE is specified and SHOW_ALL is not.
     */
    private boolean hideAllFields;
    
    /**
     * Show flags added to the defaults by the no-argument constructor.
     */
    private static final int INTERNAL_TRACE_MASK = SHOW_SUBJECT_MASK | SHOW_LOCATION_MASK | SHOW_ADDRESS_MASK | SHOW_PHONE_MASK;
    
    /**
     * Constructs the object using the defaults.
     * 
     * @see #SessionPrivacyInfo(int)
     */
    public SessionPrivacyInfo() {
        // The default adds subject, location, address and phone, leaving body and attachments
        // hidden. Because address is set, custom extended fields are shown too.
        init(DEFAULT_PRIVACY_MASK | INTERNAL_TRACE_MASK);
    }

    /**
     * Takes the privacy settings and populates the array with field id's that cannot be traversed.
     * 
     * @param privSettings the privacy settings
     */
    public SessionPrivacyInfo(final int privSettings) {
        init(privSettings);
    }
    
    /**
     * Takes the privacy settings and populates the array with field id's that cannot be traversed.
     * 
     * @param privSettings the privacy settings
     */
    private void init(final int privSettings) {
        // Fixed at 81 slots, and the largest set used is 2+3+6+1+17+23+15+1 = 68 ids. Unused slots
        // stay 0 and sort to the end, after the negative ids.
        privateFields = new int[MAX_PRIVATE_FIELDS];
        int index = 0;

        hideAllFields = false;
        
        privacyMask = privSettings;
        
        // Showing address fields also shows custom user extended fields.
        if ((privacyMask & SHOW_ADDRESS_MASK) != 0) {            
          privacyMask |= SHOW_CUSTOM_USER_EXTENDED_MASK;
        }                

        // These two ids are always private, whatever flags are set, including SHOW_ALL.
        privateFields[index++] = -236;
        privateFields[index++] = -55;
        
        // If "show-none" was specified, then we don't go and optimize the field list
        // of non-traversable fields. Instead we set a field to indicate all fields will
        // be skipped.
        if ((privacyMask & SHOW_NONE) != 0) {
            // SHOW_ALL takes precedence over SHOW_NONE. With both set, nothing beyond the two
            // fixed ids is hidden.
            if ((privacyMask & SHOW_ALL) == 0) {
                hideAllFields = true;
            }
        } else {
            // Is show everything is set we skip all the code that
            // handles hiding of specific types
            if ((privacyMask & SHOW_ALL) == 0) {
                if ((privacyMask & SHOW_SUBJECT_MASK) == 0) {
                    privateFields[index++] = -242;
                    privateFields[index++] = -256;
                    privateFields[index++] = -63;
                }
                if ((privacyMask & SHOW_BODY_MASK) == 0) {
                    privateFields[index++] = -306;
                    privateFields[index++] = -45;
                    privateFields[index++] = -64;
                    privateFields[index++] = -243;
                    privateFields[index++] = -276;
                    privateFields[index++] = -260;
                }
                if ((privacyMask & SHOW_LOCATION_MASK) == 0) {
            	    privateFields[index++] = -261;
                }                
                if ((privacyMask & SHOW_ADDRESS_MASK) == 0) {
            	    privateFields[index++] = -12;
            	    privateFields[index++] = -17;
            	    privateFields[index++] = -14;
            	    privateFields[index++] = -16;
            	    privateFields[index++] = -13;
            	    privateFields[index++] = -15;
            	    privateFields[index++] = -24;
            	    privateFields[index++] = -21;
            	    privateFields[index++] = -23;
            	    privateFields[index++] = -19;
            	    privateFields[index++] = -22;
            	    privateFields[index++] = -101;
            	    privateFields[index++] = -106;
            	    privateFields[index++] = -103;
            	    privateFields[index++] = -105;
            	    privateFields[index++] = -102;
            	    privateFields[index++] = -104;
                }                
                if ((privacyMask & SHOW_PHONE_MASK) == 0) {
            	    privateFields[index++] = -130;
            	    privateFields[index++] = -35;
            	    privateFields[index++] = -40;
            	    privateFields[index++] = -132;
            	    privateFields[index++] = -9;
            	    privateFields[index++] = -56;
            	    privateFields[index++] = -8;
            	    privateFields[index++] = -6;
            	    privateFields[index++] = -7;
            	    privateFields[index++] = -36;
            	    privateFields[index++] = -41;
            	    privateFields[index++] = -109;
            	    privateFields[index++] = -120;
            	    privateFields[index++] = -124;
            	    privateFields[index++] = -26;
            	    privateFields[index++] = -50;
            	    privateFields[index++] = -27;
            	    privateFields[index++] = -28;
            	    privateFields[index++] = -108;
            	    privateFields[index++] = -119;
            	    privateFields[index++] = -123;
            	    privateFields[index++] = -10;
            	    privateFields[index++] = -161;
                }                
                
                if ((privacyMask & SHOW_CUSTOM_USER_EXTENDED_MASK) == 0) {
                	privateFields[index++] = -137;
                	privateFields[index++] = -138;
                	privateFields[index++] = -139;
                	privateFields[index++] = -170;
                	privateFields[index++] = -171;
                	privateFields[index++] = -172;
                    privateFields[index++] = -173;
                    privateFields[index++] = -174;
                    privateFields[index++] = -175;
                    privateFields[index++] = -176;
                    privateFields[index++] = -177;
                    privateFields[index++] = -178;
                    privateFields[index++] = -179;
                    privateFields[index++] = -180;
                    privateFields[index++] = -181;
                }
                
                if ((privacyMask & SHOW_FILE_ATTACHMENTS) == 0) {
                	// -236 can appear twice in the list; binary search still finds it.
                	privateFields[index++] = -236;
                }                                
            }
        }
                
        // binarySearch in isPrivate needs this sort, so any id added must come before it.
        Arrays.sort(privateFields);
    }

    /**
     * Returns true if the field id falls within the set of private fields.
     * 
     * @param fieldId Id of the field to query
     * @param frameworkDataEncrypted True if framework layer finds something encrypted 
     * @return True if the field is meant to stay on the back-end server
     */
    public boolean isPrivate(int fieldId, boolean frameworkDataEncrypted) {
        // Encrypted content in these body fields is always private;
        // otherwise fall back to the generic check below.
        if (frameworkDataEncrypted && 
            (fieldId == -306 || 
             fieldId == -276 || 
             fieldId == -243)) {
            return true;
        }
        return isPrivate(fieldId);
    }
    
    /**
     * Returns true if the field id falls within the set of private fields.
     * 
     * @param fieldId Id of the field to query
     * @return True if the field is meant to stay on the back-end server
     */
    public boolean isPrivate(int fieldId) {
        // Unused array slots hold zero, so field id zero is never private,
        // even if show-none is set.
        if (fieldId == 0) {
            // Unused slots hold zero, so this check stops id zero from matching them; it runs
            // before hideAllFields.
            return false;
        }
        if (hideAllFields) {
            return true;
        }
        // binarySearch returns a negative value when the id is not found, so any index of zero or
        // more means the id is private.
        return Arrays.binarySearch(privateFields, fieldId) > -1;
    }

    /**
     * Returns true if all fields have been set to not be shared.
     * @return True if all fields should be hidden, and hence shouldn't be written
     * to the outputted transfer object at all.
     */
    public boolean hideAllFields() {
        return hideAllFields;
    }
    
    /**
     * Returns true is no privacy has been specified. In this scenario, no code
     * execution is needed on the end points that perform the hiding. The end
     * points can all by-pass constructing the array of fields to hide as well
     * as all looking-up whether a field is not to be shared.
     * 
     * @return True if all data should be shared with the Domino server.
     */
    public boolean isNoPrivacyEnabled() {
        // && binds tighter than ||, so this is "all five flags" or SHOW_ALL. The custom and
        // attachment flags are not checked.
        return (privacyMask & SHOW_BODY_MASK) != 0 &&
               (privacyMask & SHOW_SUBJECT_MASK) != 0 &&
               (privacyMask & SHOW_LOCATION_MASK) != 0 &&
               (privacyMask & SHOW_ADDRESS_MASK) != 0 &&
               (privacyMask & SHOW_PHONE_MASK) != 0 ||
               (privacyMask & SHOW_ALL) != 0;
    }
    
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(64);
        buffer.append("0x" + Long.toHexString(privacyMask) + ", " + //$NON-NLS-1$
                      "Show Field Flags - "); //$NON-NLS-1$

        // SHOW_ALL is listed ahead of SHOW_NONE, which matches how init gives it precedence. The
        // attachment and other-field flags are not printed.
        if ((privacyMask & SessionPrivacyInfo.SHOW_ALL) != 0) {
            buffer.append("SHOW_ALL"); //$NON-NLS-1$
        } else if ((privacyMask & SessionPrivacyInfo.SHOW_NONE) != 0) {
            buffer.append("SHOW_NONE"); //$NON-NLS-1$
        } else {
            if ((privacyMask & SessionPrivacyInfo.SHOW_BODY_MASK) != 0) {
                buffer.append("SHOW_BODY ");  //$NON-NLS-1$
            }
            if ((privacyMask & SessionPrivacyInfo.SHOW_SUBJECT_MASK) != 0) {
                buffer.append("SHOW_SUBJECT ");  //$NON-NLS-1$
            }
            if ((privacyMask & SessionPrivacyInfo.SHOW_LOCATION_MASK) != 0) {
                buffer.append("SHOW_LOCATION ");  //$NON-NLS-1$
            }
            if ((privacyMask & SessionPrivacyInfo.SHOW_ADDRESS_MASK) != 0) {
                buffer.append("SHOW_ADDRESS "); //$NON-NLS-1$
            }
            if ((privacyMask & SessionPrivacyInfo.SHOW_PHONE_MASK) != 0) {
                buffer.append("SHOW_PHONE "); //$NON-NLS-1$
            }
            if ((privacyMask & SessionPrivacyInfo.SHOW_CUSTOM_USER_EXTENDED_MASK) != 0) {
                buffer.append("SHOW_CUSTOM_USER_EXTENDED "); //$NON-NLS-1$
            }
        }
        
        return buffer.toString();
    }            
    
    /**
     * Returns the privacy settings.
     * 
     * @return integer containing current privacy settings
     */
    public int getPrivacyMask() {
        return privacyMask;
    }
} // SessionPrivacyInfo
