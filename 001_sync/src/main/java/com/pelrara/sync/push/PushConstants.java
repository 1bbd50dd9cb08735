/*
 * Defines the fixed values shared by the push protocol code: version numbers, message type codes,
 * login and status result codes, bit flags for notification types, applications and operations,
 * field identifiers used in message parsing, and an HTTP header name. Every member is a
 * compile-time constant, so callers read them directly, and no state or call order is involved.
 * Values typed as byte are meant to be compared against single bytes of a message, which is why
 * several are cast from values above 0x7F.
 */
package com.pelrara.sync.push;

/**
 * Declared final and given only a private constructor, so it can be neither subclassed nor
 * instantiated and serves only as a holder of static constants.
 */
public final class PushConstants {

    // Internal protocol version
    public static final byte VERSION = 0x02;

    // External protocol version
    public static final short PROTOCOL_VERSION_1 = 0x01;
    /**
     * The protocol versions are shorts, separate from the one-byte VERSION above, so the two kinds
     * of version are compared at different widths.
     */
    public static final short PROTOCOL_VERSION_2 = 0x02;

    // Variables
    public static final int MAX_MSG_SIZE = 2048;
    public static final int MIN_MSG_LENGTH = 0x05;
    public static final int DELIM_LENGTH = 0x02;
    public static final String ENCODING_UTF8 = "UTF-8"; // $NON-NLS-1$

    /**
     * Ping status codes are ints numbered 1 through 8 without gaps, unlike the byte-typed codes
     * elsewhere in the class.
     */
    public static final int AS_STATUS_PING_NO_CHANGES = 1;
    public static final int AS_STATUS_PING_CHANGES = 2;
    public static final int AS_STATUS_PING_REQ_PARAMS_MISSING = 3;
    public static final int AS_STATUS_PING_REQUEST_SYNTAX_ERROR = 4;
    public static final int AS_STATUS_PING_HB_OUT_OF_RANGE = 5;
    public static final int AS_STATUS_PING_TOO_MANY_FOLDERS = 6;
    public static final int AS_STATUS_PING_FOLDER_HIERARCHY_MISMATCH = 7;
    public static final int AS_STATUS_PING_SERVER_ERROR = 8;

    /**
     * Private and empty so the constants holder is never instantiated; nothing in the class calls
     * it.
     */
    private PushConstants() {
    }

    // Message Types
    public static final byte MESSAGE_TYPE_LOGIN = 1;
    /**
     * Message type codes run from 1 to 26 with no gaps or repeats, so each byte value names one
     * message type. A request and its response are adjacent, but their order varies between pairs:
     * LOGIN is 1 and its response is 2, while RESET is 4 and its response is 3.
     */
    public static final byte MESSAGE_TYPE_LOGIN_RESPONSE = 2;
    public static final byte MESSAGE_TYPE_RESET_RESPONSE = 3;
    public static final byte MESSAGE_TYPE_RESET = 4;
    public static final byte MESSAGE_TYPE_ACTION_RESPONSE = 5;
    public static final byte MESSAGE_TYPE_ACTION = 6;
    public static final byte MESSAGE_TYPE_REQUEST_ACTION = 7;
    public static final byte MESSAGE_TYPE_REQUEST_ACTION_RESPONSE = 8;
    public static final byte MESSAGE_TYPE_HEARTBEAT = 9;
    public static final byte MESSAGE_TYPE_HEARTBEAT_RESPONSE = 10;
    public static final byte MESSAGE_TYPE_HEARTBEAT_DISCOVERY_INTERVAL_RESPONSE = 11;
    public static final byte MESSAGE_TYPE_HEARTBEAT_DISCOVERY_INTERVAL = 12;
    public static final byte MESSAGE_TYPE_HEARTBEAT_DISCOVERY_INTERVAL_MISSED = 13;
    public static final byte MESSAGE_TYPE_HEARTBEAT_DISCOVERY_INTERVAL_MISSED_RESPONSE = 14;
    public static final byte MESSAGE_TYPE_OPTIMAL_HEARTBEAT_INTERVAL_RESPONSE = 15;
    public static final byte MESSAGE_TYPE_OPTIMAL_HEARTBEAT_INTERVAL = 16;
    public static final byte MESSAGE_TYPE_RESTART_HEARTBEAT_DISCOVERY_INTERVAL = 17;
    public static final byte MESSAGE_TYPE_RESTART_HEARTBEAT_DISCOVERY_INTERVAL_RESPONSE = 18;
    public static final byte MESSAGE_TYPE_SMS_ALERT_RESPONSE = 19;
    public static final byte MESSAGE_TYPE_SMS_ALERT = 20;
    public static final byte MESSAGE_TYPE_PING = 21;
    public static final byte MESSAGE_TYPE_PING_RESPONSE = 22;
    public static final byte MESSAGE_TYPE_CLEAR_ACTION = 23;
    public static final byte MESSAGE_TYPE_CLEAR_ACTION_RESPONSE = 24;
    public static final byte MESSAGE_TYPE_SMS_NONCE_RESPONSE = 25;
    public static final byte MESSAGE_TYPE_SMS_NONCE = 26;

    // Status Codes
    public static final byte RC_LOGIN_SUCCESS = 0x00;
    /**
     * Login result codes skip 0x04, so a received 0x04 matches none of these constants.
     */
    public static final byte RC_LOGIN_UNKNOWN_ERROR = 0x01;
    public static final byte RC_LOGIN_MESSAGE_INCOMPLETE = 0x02;
    public static final byte RC_LOGIN_VERSION_UNSUPPORTED = 0x03;
    public static final byte RC_LOGIN_USERID_ERROR = 0x05;
    public static final byte RC_LOGIN_DEVICEID_ERROR = 0x06;
    public static final byte RC_LOGIN_CREDENTIALS_ERROR = 0x07;
    public static final byte RC_LOGIN_CONNECTION_TYPE_ERROR = 0x08;
    public static final byte RC_LOGIN_NOTIFICATION_TYPE_ERROR = 0x09;
    public static final byte RC_LOGIN_SMS_ADDRESS_ERROR = 0x0a;
    public static final byte RC_LOGIN_HEARTBEAT_ALGORITHM_ERROR = 0x0b;
    public static final byte RC_LOGIN_HEARTBEAT_INTERVAL_ERROR = 0x0c;
    public static final byte RC_LOGIN_MISC_ERROR = 0x0d;
    public static final byte RC_LOGIN_NO_CONFIGURATION_ERROR = 0x0e;
    public static final byte RC_LOGIN_LISTENER_REGISTRATION_ERROR = 0x0f;
    public static final byte RC_LOGIN_ENSURE_UP_TO_DATE_MONITOR_ERROR = 0x10;
    public static final byte RC_LOGIN_ENSURE_UP_TO_DATE_PS_ERROR = 0x11;
    public static final byte RC_LOGIN_ACCESS_DENIED = 0x12;
    public static final byte RC_LOGIN_ENSURE_UP_TO_DATE_DEVICE_LOCKED_ERROR = 0x13;
    public static final byte RC_LOGIN_ENSURE_UP_TO_DATE_DEVICE_NOT_APPROVED_ERROR = 0x14;

    /**
     * Clear-action success has the same value 0x00 as RC_LOGIN_SUCCESS, so the message type being
     * answered decides which meaning applies.
     */
    public static final byte RC_CLEAR_ACTION_SUCCESS = 0x00;

    // Notification Types
    public static final byte TYPE_NONE = 0x00;
    /**
     * Notification types are single-bit values (1, 2, 4, 8, 16), so several can be OR'd into one
     * byte and tested with a mask. For example, TYPE_SMS | TYPE_HTTP gives 0x05, and TYPE_NONE
     * means no bit is set.
     */
    public static final byte TYPE_SMS = 0x01;
    public static final byte TYPE_TCP = 0x02;
    public static final byte TYPE_HTTP = 0x04;
    public static final byte TYPE_ACTIVE_SYNC = 0x08;
    public static final byte TYPE_MANUFACTURER = 0x10;

    // Application Types
    public static final byte APP_NONE = 0x00;
    public static final byte APP_MAIL = 0x01;
    public static final byte APP_CALENDAR = 0x02;
    public static final byte APP_CONTACTS = 0x04;
    public static final byte APP_JOURNAL = 0x08;
    public static final byte APP_TODOS = 0x10;
    public static final byte APP_SERVICEABILITY = 0x20;
    public static final byte APP_SECURITY = 0x40;
    /**
     * 0x80 does not fit in a signed byte, so the cast stores -128. A byte read from a message must
     * be compared with this constant, not with the int literal 0x80, because the byte widens to
     * -128.
     */
    public static final byte APP_FOLDER = (byte) 0x80;
    /**
     * 0xC0 equals APP_FOLDER | APP_SECURITY (0x80 | 0x40) and is stored as -64. APP_FAILED_GROUP
     * on the next line holds the same value, so the two cannot be told apart by value alone.
     */
    public static final byte APP_FOLDER_GROUP = (byte) 0xC0;
    public static final byte APP_FAILED_GROUP = (byte) 0xC0;

    // Application Operations
    public static final byte APP_FLAG_NONE = 0x00;
    /**
     * 0xFF cast to byte is -1, with every bit set, so masking it with any single operation flag
     * below yields that flag.
     */
    public static final byte APP_FLAG_ALL = (byte) 0xFF;
    /**
     * The operation flags reuse the same bit positions as the action and security action flags
     * below; ADD, CONFIG_GET and WIPE_DEVICE are all 0x01. A flag byte must therefore be read
     * against the set that matches its application type.
     */
    public static final byte APP_FLAG_ADD = 0x01;
    public static final byte APP_FLAG_UPDATE = 0x02;
    public static final byte APP_FLAG_DELETE = 0x04;
    public static final byte APP_FLAG_READ_UNREAD = 0x08;
    public static final byte APP_FLAG_MOVE = 0x10;

    // Action Types
    public static final byte APP_FLAG_CONFIG_GET = 0x01;
    public static final byte APP_FLAG_CONFIG_SET = 0x02;
    public static final byte APP_FLAG_UPLOAD_LOGS = 0x04;
    public static final byte APP_FLAG_SOFTWARE_UPDATE = 0x08;
    public static final byte APP_FLAG_CONFIG_GET_AS = 0x10;
    public static final byte APP_FLAG_CONFIG_SET_AS = 0x20;

    // Security Action Types
    public static final byte APP_FLAG_WIPE_DEVICE = 0x01;
    public static final byte APP_FLAG_WIPE_APPS = 0x02;
    public static final byte APP_FLAG_WIPE_STORAGE_CARD = 0x04;
    public static final byte APP_FLAG_LOCK = 0x08;
    public static final byte APP_FLAG_UNLOCK = 0x10;
    public static final byte APP_FLAG_BANNED = 0x20;

    // Heartbeat Algorithms
    public static final byte HB_ALGORITHM_INDEFINITE = 0x02;
    public static final byte HB_ALGORITHM_ACTIVE_SYNC = 0x03;

    // Action Failed Reason Codes
    public static final byte ACTION_FAILED_REASON_SECURITY_DEV_DOES_NOT_SUPPORT_WIPE_DEVICE = 0x01;
    public static final byte ACTION_FAILED_REASON_SECURITY_CODE_MISSING = 0x02;
    public static final byte ACTION_FAILED_REASON_SECURITY_STORAGE_CARD_NOT_PRESENT = 0x04;
    public static final byte ACTION_FAILED_REASON_SECURITY_STORAGE_CARD_PRESENT_BUT_FAILED = 0x08;

    // Special Byte Values
    // - time value will indicate to use the previous heartbeat time
    public static final byte USE_PREVIOUS = (byte) 0xFF;

    // Message parsing
    public static final byte MESSAGE_ENCODING_NONE = 0x00;
    public static final byte MESSAGE_ENCODING_BASE64 = 0x01;

    // Message parsing - General Field ID's
    public static final byte FIELD_ID_STATUS = 0x01;
    /**
     * These field IDs run from 0x01 to 0x08. IDs 0x09 and 0x0A are declared further down, after
     * the status and heartbeat values, so the full range is 0x01 to 0x0A.
     */
    public static final byte FIELD_ID_MESSAGE = 0x02;
    public static final byte FIELD_ID_HEARTBEAT = 0x03;
    public static final byte FIELD_ID_SMS_ADDRESS = 0x04;
    public static final byte FIELD_ID_APP_FLAGS = 0x05;
    public static final byte FIELD_ID_VERSION = 0x06;
    public static final byte FIELD_ID_NONCE = 0x07;
    public static final byte FIELD_ID_MANUFACTURER_ADDRESS = 0x08;

    // Message parsing - Field ID Status Values
    public static final byte STATUS_NONE = 0x00;
    /**
     * These status values share numbers with the login result codes above but form a separate set,
     * chosen by field rather than by message type.
     */
    public static final byte STATUS_UNKNOWN_ERROR = 0x01;
    public static final byte STATUS_MALFORMED_MESSAGE = 0x02;
    public static final byte STATUS_CONFIG_ERROR = 0x03;
    public static final byte STATUS_ENSURE_UP_TO_DATE_FAILURE = 0x04;
    public static final byte STATUS_WARNING = 0x05;

    // Message parsing - Field ID Heartbeat Values
    public static final byte HEARTBEAT_TYPE_INITIAL = 0x01;
    /**
     * Heartbeat types are 1 through 3; any other byte matches none of them.
     */
    public static final byte HEARTBEAT_TYPE_CONTINUE = 0x02;
    public static final byte HEARTBEAT_TYPE_MISSED = 0x03;

    public static final byte FIELD_ID_CLIENT_UUID = 0x09;

    public static final byte FIELD_ID_PROTOCOL_VERSION = 0x0A;
    
    /**
     * The header name is kept as a String so requests can set or look it up verbatim.
     */
    public static final String X_IBM_TRAVELER_PUSH_HTTP = "X-IBM-TRAVELER-PUSH-HTTP";

}
