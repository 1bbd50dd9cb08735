package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.util.Configuration;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base for serializable request data; it builds log keys and operation keys and masks secrets in
 * debug output.
 */
public class NTSServletSerializableBase implements Serializable {
 
    private static final long serialVersionUID = -4929682159074637621L;
    private static final String OBFUSCATED_STRING = "****";
    
    /*
     * user info: reference strings that relate the recipient of the send
     * (from the sender's point of view) and the sender of the recipient
     * (from the recipient's point of view)
     */
    public String refId_RecipientOfSender = null;
    public String refId_SenderOfRecipient = null;
    
    /*
     * timing info:
     * 
     * timeSocketReceived: time that the request was received
     * timeWorkStartedWS: time that workS processing of this request was started
     * timeWorkStartedWDelQ: time that delegate (workD) queuing of this request was started
     * timeWorkStartedWD: time that delegate (workD) processing of this request was started
     */
    protected long timeSocketReceived = 0;
    protected long timeWorkStartedWDelQ = 0;
    protected long timeWorkStartedWS = 0;
    protected long timeWorkStartedWD = 0;

    /*
     * SimpleDateFormat is not thread-safe, so it is only used while
     * holding the lock on date
     */
    private Date date = new Date();
    private static final String format = "MM/dd HH:mm:ss.SSS";
    private SimpleDateFormat sdfDate = null; // Protected by date lock

    protected int baseLength = 0;
    protected String versionAdded = "8.0.0.0";
    
    /**
     * Package-private, so only classes in this package can create or subclass it.
     */
    NTSServletSerializableBase() {
        // Not allowed to be instantiated outside the package
    }
    
    public String getVersionAdded() {
        return versionAdded;
    }

    /**
     * Appends ", name=value", skipping null, empty String and empty StringBuilder values; the
     * comma is left out while sb is no longer than baseLength, so callers set baseLength to their
     * prefix length first.
     */
    protected void addToStringField(final StringBuilder sb, final String fieldName,
                                    final Object field, final boolean bObfuscate) {
        if (null == field) return;
        if ((field instanceof String) && (((String)field).isEmpty())) return;
        if ((field instanceof StringBuilder) && (1 > ((StringBuilder) field).length())) return;
        
        // The comparison uses sb's length, so a prefix longer than baseLength gets a leading ", "
        // before the first field.
        if (baseLength < sb.length()) {
            sb.append(", ");
        }
        
        sb.append(fieldName);
        sb.append('=');
        
        if (bObfuscate && (field instanceof String)) {
            sb.append(obfuscateString((String)field));
            
        } else if (bObfuscate && (field instanceof StringBuilder)) {
            sb.append(obfuscateString(field.toString()));
            
        } else {
            sb.append(field);
        }
    }
    
    protected String obfuscateString(final String inputStr) {
        // The value is returned unmasked only when NTS_BVT is on and NTS_DEBUG_PASSWORDS_MASKED is
        // off; every other setting masks it.
        if ((! Configuration.NTS_DEBUG_PASSWORDS_MASKED.getBoolean())
               && Configuration.NTS_BVT.getBoolean()) {
            return inputStr;
        }
        
        // Null and empty values are returned as they are, so an absent value never shows as
        // "****".
        if ((null == inputStr) || (inputStr.isEmpty()))
            return inputStr;
        
        return OBFUSCATED_STRING;
    }
    
    /**
     * Masks the values of password-like keys in a query string; for example "user=a&password=x"
     * becomes "user=a&password=****".
     */
    protected String obfuscateQueryString(final String inputStr) {
        if ((null == inputStr) || (inputStr.isEmpty()))
            return inputStr;
        
        // Parse the string, and mask the value of any password field:
        // password, passwordNew1, passwordNew2, passwordOld or penc
        
        final StringBuilder sb = new StringBuilder(inputStr.length());
        // A pair with no '=' is copied unchanged, and key matching ignores case.
        final String[] pairs = inputStr.split("&");
        
        for (int i = 0; i < pairs.length; i++) {
            final String pair = pairs[i];
            final int indexEquals = pair.indexOf('=');
        
            if (-1 == indexEquals) {
                sb.append(pair);
            } else {
                final String key = pair.substring(0, indexEquals);
                
                if ((("password".equalsIgnoreCase(key))
                        || ("passwordNew1".equalsIgnoreCase(key))
                        || ("passwordNew2".equalsIgnoreCase(key))
                        || ("passwordOld".equalsIgnoreCase(key))
                        || ("penc".equalsIgnoreCase(key))) &&
                        ((Configuration.NTS_DEBUG_PASSWORDS_MASKED.getBoolean())
                          || !Configuration.NTS_BVT.getBoolean() )) { // unmasked only for BVT without masking
                    // Only the value after the first '=' is masked, so the key stays visible in
                    // the output.
                    sb.append(pair.substring(0, indexEquals+1)); // With "="
                    sb.append(OBFUSCATED_STRING);
                } else {
                    sb.append(pair);
                }
            }
            
            // Every pair gets a trailing '&', and the last one is trimmed below; a trailing "&" in
            // the input is lost because split drops trailing empty strings.
            sb.append('&');
        }
        
        // Remove the trailing &
        if (0 < sb.length()) {
            sb.setLength(sb.length()-1);
        }
        
        return sb.toString();
    }
    
    /**
     * Formats a millisecond time as "MM/dd HH:mm:ss.SSS", for example 03/14 09:05:07.123 in the
     * default time zone.
     */
    protected String getTimeString(final long time) {
        // Allocate the Date only when required
        if (null == date) {
            synchronized (NTSServletSerializableBase.this) {
                date = new Date();
            }
        }

        // The shared Date and SimpleDateFormat are both mutated, so setTime and format must stay
        // inside the same lock.
        synchronized (date) {
            if (null == sdfDate) { // Allocated the first time it is needed
                sdfDate = new SimpleDateFormat(format, Locale.ENGLISH);
            }
            
            date.setTime(time);
            return sdfDate.format(date);
        }
    }
    
    /**
     * Calculate the log key from the request parameters
     * Format: MMdd-HHmm-ssSSS followed by the "_"-separated parts
     */
    protected final String calculateLogKey(final long action,
                                            final String syncSessionId,
                                            final String command,
                                            final String collectionId,
                                            final DeviceType deviceType,
                                            final int bodyHashRFC822,
                                            final String clientId,
                                            final String syncKey,
                                            final String nameLookupQuery,
                                            final String attachmentName) {
        final StringBuilder sb = new StringBuilder(1024); // NOPMD
        
        // A new formatter is made on each call, so this method needs no lock.
        final SimpleDateFormat sdf = new SimpleDateFormat("MMdd'-'HHmm'-'ssSSS", Locale.ENGLISH); 
        sb.append(sdf.format(new Date(System.currentTimeMillis())));

        // The action is not added for these actions
        if (   (64L != action)
            && (256L != action)
            && (65536L != action)
            && (4096L != action)) {
            sb.append('_');
            sb.append(Actions.getActionsString(action));
        }

        if ((null == syncSessionId) || (syncSessionId.isEmpty())) {
            //do not need separator or session id
        } else {
            sb.append('_');
            sb.append(syncSessionId);
        }

        if ((null == command) || (command.isEmpty())) {
            //do not need separator or command
        } else {
            sb.append('_');
            sb.append(command);
        }
        
        if ((null == collectionId) || (collectionId.isEmpty())) {
        } else {
            sb.append('_');
            sb.append(TravelerServletUtil.getMoreString(collectionId));
        }

        // Mail sends and action 268435456 add an identifier; Apple ActiveSync sends use a nonzero
        // body hash, but action 268435456 always uses the clientId.
        if ("SendMail".equals(command) || "SmartForward".equals(command)
                                       || "SmartReply".equals(command)
            || (268435456L == action)) {
            // Apple devices use the body hash instead of the clientId
            if ((0 != bodyHashRFC822) && (null != deviceType) &&
                (deviceType.isAppleActiveSyncDevice()) &&
                !(268435456L == action)) {
                sb.append('_');
                sb.append(bodyHashRFC822);
            } else {
                if ((null != clientId) && (!clientId.isEmpty())) {
                    sb.append('_');
                    sb.append(clientId);
                }
            }
        }

        if ((null == syncKey) || (syncKey.isEmpty())) {
        } else {
            sb.append('_');
            sb.append(TravelerServletUtil.getMoreString(syncKey));
        }

        if ((null == nameLookupQuery) || (nameLookupQuery.isEmpty())) {
        } else {
            sb.append('_');
            sb.append(nameLookupQuery);
        }

        // Add the (shortened) attachment name
        if ( (8388608L == action) &&
             (null != attachmentName) && (! attachmentName.isEmpty()) ) {
            sb.append('_');
            // Attachment names are shortened by StringUtil.removeMiddle with 8, and only for
            // action 8388608.
            sb.append(StringUtil.removeMiddle(attachmentName, 8));
        }

        // Limit the length to the configured maximum
        if (Configuration.NTS_LOG_FILE_NAME_MAX_LENGTH.getInt() < sb.length()) {
            sb.setLength(Configuration.NTS_LOG_FILE_NAME_MAX_LENGTH.getInt());
        }
        
        return sb.toString();
    }     

    /**
     * Calculate the operation key: user|delegate|device|action, further
     * qualified by the command, the collection id (for devices that sync in
     * parallel), the body hash or clientId (for mail sends) and the
     * attachment name (for attachment requests).
     */
    protected final String calculateOperationKey(final String userId,
                                                final String userIdDelegate,
                                                final String deviceId,
                                                final DeviceType deviceType,
                                                final long action,
                                                final String command, //SendMail, SmartForward, SmartReply
                                                final String collectionId,
                                                final int bodyHashRFC822,
                                                final String clientId,
                                                final String attachmentName) {
        final StringBuilder sb = new StringBuilder(1024); // NOPMD

        // A null userId is appended as the text "null".
        sb.append(userId);

        if ((null == userIdDelegate) || (userIdDelegate.isEmpty())) {
        } else {
            sb.append(userIdDelegate);
        }

        if ((null == deviceId) || (deviceId.isEmpty())) {
            //do not separate on an empty value
        } else {
            sb.append(deviceId);
        }

        sb.append(Actions.getActionsString(action));

        // Some actions don't have a command and/or collection id
        if ((null == command) || (command.isEmpty())) {
        } else {
            sb.append(command);
        }

        // The collection id is added only for devices that sync collections in parallel, so other
        // devices share one key for all their collections.
        if ((null == collectionId) || (collectionId.isEmpty())) {
        } else if ((null != deviceType) &&
                    (deviceType.isEASDeviceThatSyncsInParallel())) {
            sb.append(collectionId);
        }

        if ("SendMail".equals(command) || "SmartForward".equals(command)
                                       || "SmartReply".equals(command)
            || (268435456L == action)) {
            // This mirrors the body-hash and clientId choice in calculateLogKey, so the two keys
            // identify a send the same way.
            if ((0 != bodyHashRFC822) && (null != deviceType) &&
                (deviceType.isAppleActiveSyncDevice()) &&
                !(268435456L == action)) {
                // Apple devices use the body hash instead of the clientId
                sb.append(bodyHashRFC822);
            } else {
                if ((null == clientId) || (clientId.isEmpty())) {
                } else {
                    sb.append(clientId);
                }
            }
        }

        // Use the attachment name to serialize the requests
        if ((8388608L == action) &&
            (null != attachmentName) && (! attachmentName.isEmpty()) ) {
            sb.append(attachmentName);
        }

        return sb.toString();
    }
    
} // end class NTSServletSerializableBase
