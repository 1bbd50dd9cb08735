package com.pelrara.sync.push.messaging;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.servlet.TravelerServletUtil;
import com.pelrara.sync.util.Base64;

import java.util.Locale;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Message {
    public static final String KEY_CHANGE_FLAGS_COUNT = "CFCount";
    public static final String KEY_CHANGE_FLAGS_FAILED_COUNT = "CFFailedCount";
    public static final String KEY_CLIENT_UUID = "ClientUUID";
    public static final String KEY_CLIENT_UUID_LENGTH = "ClientUUIDLength";
    public static final String KEY_CREDENTIALS = "Credentials";
    public static final String KEY_DEVICE_ID = "DeviceID";
    public static final String KEY_ENCODING = "Encoding";
    public static final String KEY_ERROR = "Error";
    public static final String KEY_HB_ALGORITHM = "HBAlgorithm";
    public static final String KEY_HB_INTERVAL_INIT_OR_GOOD = "HBInitOrGood";
    public static final String KEY_HB_INTERVAL_MISSED = "HBMissed";
    public static final String KEY_HB_TYPE = "HBType";
    public static final String KEY_MANUFACTURER_ADDRESS = "ManufacturerAddress";
    public static final String KEY_MANUFACTURER_ADDRESS_LENGTH = "ManufacturerAddressLength";
    public static final String KEY_MESSAGE = "Message";
    public static final String KEY_NONCE = "Nonce";
    public static final String KEY_NOTIFICATION_TYPE = "NotificationType";
    public static final String KEY_PROTOCOL_VERSION = "ProtocolVersion";
    public static final String KEY_PROTOCOL_VERSION_LENGTH = "ProtocolVersionLength";
    public static final String KEY_RETURN_CODE = "RC";
    public static final String KEY_SECURITY_FLAG_STR = "SecFlagStr";
    public static final String KEY_SEQUENCE_NUMBER = "SeqNumber";
    public static final String KEY_SMS_ADDRESS = "SMSAddress";
    public static final String KEY_SMS_ADDRESS_LENGTH = "SMSAddressLength";
    public static final String KEY_STATUS = "Status";
    public static final String KEY_USER_ID = "UserID";
    public static final String KEY_VERSION = "Version";
    private static final String RC_NOT_COMPLETE = "Return Code not complete";
    private static final String SEQ_NUM_NOT_COMPLETE = "Sequence Number not complete";
    private ChangeFlags cf;
    private ChangeFlags cfFailed;
    private byte[] clearActionFailedBytes;
    private byte[] data;
    private final Properties resource;
    private byte[] otherMessageBytes = null;
    private byte otherMessageType = 2;
    private final byte type;

    public Message(byte type, byte[] data) {
        this.resource = new Properties();
        this.data = null;
        this.cf = null;
        this.cfFailed = null;
        this.clearActionFailedBytes = null;
        this.type = type;
        this.data = data;
        parse();
    }

    public byte getType() {
        return this.type;
    }

    public byte[] getDataBytes() {
        return this.data;
    }

    private void setProperty(String key, String value) {
        this.resource.setProperty(key, value);
    }

    public boolean removeProperty(String key, byte removeFieldID) {
        if (4 != this.type) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "removeProperty", 113, 0, "removeProperty() is only implemented for HTTP messages");
            }
            return false;
        }
        String property = (String) this.resource.remove(key);
        if (null == property || 1 > property.length()) {
            return false;
        }
        if (null == this.data || 1 > this.data.length) {
            return false;
        }
        try {
            byte[] messageBytes = this.data;
            int dataIndex = 0;
            int dataIndexMax = messageBytes.length;
            if (1 > dataIndexMax - dataIndex) {
                if (!XLog.isLoggable(XLog.FINEST)) {
                    return false;
                }
                XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "removeProperty", 139, 0, "Encoding is not specified.  dataIndexMax=" + dataIndexMax + " and dataIndex=" + dataIndex);
                return false;
            }
            setProperty(KEY_ENCODING, Byte.toString(messageBytes[dataIndex]));
            if (0 == messageBytes[dataIndex]) {
                dataIndex++;
            } else {
                if (1 != messageBytes[dataIndex]) {
                    if (!XLog.isLoggable(XLog.FINEST)) {
                        return false;
                    }
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "removeProperty", 156, 0, "Encoding " + messageBytes[dataIndex] + " is not recognized.  dataIndexMax=" + dataIndexMax + " and dataIndex=" + dataIndex);
                    return false;
                }
                messageBytes = Base64.decode(new String(this.data, 1, this.data.length - 1, "UTF-8"));
                dataIndexMax = messageBytes.length;
            }
            int startIndex;
            byte fieldID;
            // Walk the fields until the one to remove has been passed
            do {
                if (0 >= dataIndexMax - dataIndex) {
                    return false;
                }
                if (3 > dataIndexMax - dataIndex) {
                    if (!XLog.isLoggable(XLog.FINEST)) {
                        return false;
                    }
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "removeProperty", 166, 0, "Field type and length are not complete.  dataIndexMax=" + dataIndexMax + " and dataIndex=" + dataIndex);
                    return false;
                }
                startIndex = dataIndex;
                fieldID = messageBytes[dataIndex];
                dataIndex++;
                int fieldLength = (int) Utilities.read2byteInt(messageBytes[dataIndex], messageBytes[dataIndex + 1]);
                dataIndex += 2;
                if (fieldLength < 1 || fieldLength > dataIndexMax - dataIndex) {
                    if (!XLog.isLoggable(XLog.FINEST)) {
                        return false;
                    }
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "removeProperty", 179, 0, "Field (" + fieldID + ") not complete.  fieldLength=" + fieldLength + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                    return false;
                }
                dataIndex += fieldLength;
            } while (removeFieldID != fieldID);
            byte[] newData = new byte[messageBytes.length - (dataIndex - startIndex)];
            System.arraycopy(messageBytes, 0, newData, 0, startIndex);
            System.arraycopy(messageBytes, dataIndex, newData, startIndex, messageBytes.length - dataIndex);
            if (messageBytes != this.data) {
                byte[] encoded = Base64.encode(newData).getBytes("UTF-8");
                newData = new byte[encoded.length + 1];
                newData[0] = 1;
                System.arraycopy(encoded, 0, newData, 1, encoded.length);
            }
            this.data = newData;
            return true;
        } catch (Exception e) {
            if (!XLog.isLoggable(XLog.SEVERE)) {
                return false;
            }
            XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "removeProperty", 198, 0, "Error parsing the message " + getLoggingStringFromRawBytes(this.data) + ".", e);
            return false;
        }
    }

    public String getProperty(String key) {
        return this.resource.getProperty(key);
    }

    public boolean getPropertyBoolean(String key) {
        return Boolean.parseBoolean(this.resource.getProperty(key));
    }

    public short getPropertyShort(String key) {
        try {
            return Short.parseShort(this.resource.getProperty(key));
        } catch (NumberFormatException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "getPropertyShort", 222, 0, "key=" + key, e);
            }
            return (short) -1;
        }
    }

    public int getPropertyInt(String key) {
        try {
            return Integer.parseInt(this.resource.getProperty(key));
        } catch (NumberFormatException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "getPropertyInt", 235, 0, "key=" + key, e);
            }
            return -1;
        }
    }

    public long getPropertyLong(String key) {
        try {
            return Long.parseLong(this.resource.getProperty(key));
        } catch (NumberFormatException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "getPropertyLong", 248, 0, "key=" + key, e);
            }
            return -1L;
        }
    }

    public byte getPropertyByte(String key) {
        try {
            return Byte.parseByte(this.resource.getProperty(key));
        } catch (NumberFormatException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "getPropertyByte", 261, 0, "key=" + key, e);
            }
            return (byte) -1;
        }
    }

    public ChangeFlags getChangeFlags() {
        return this.cf;
    }

    public ChangeFlags getChangeFlagsFailed() {
        return this.cfFailed;
    }

    public byte[] getClearActionFailedBytes() {
        return this.clearActionFailedBytes;
    }

    public byte getOtherMessageType() {
        return this.otherMessageType;
    }

    public byte[] getOtherMessageBytes() {
        return this.otherMessageBytes;
    }

    private void parse() {
        this.resource.clear();
        byte[] bytes = this.data;
        if (null == bytes || 1 > bytes.length) {
            setProperty("Error", "Message is not long enough");
            return;
        }
        if (2 == this.type) {
            switch (bytes[0]) {
                case 1:
                    parseLogin();
                    break;
                case 2:
                    parseLoginResponse();
                    break;
                case 4:
                    parseReset();
                    break;
                case 5:
                    parseActionResponse();
                    break;
                case 6:
                    parseAction();
                    break;
                case 7:
                    parseRequestAction();
                    break;
                case 8:
                    parseRequestActionResponse();
                    break;
                case 9:
                    parseHeartbeat();
                    break;
                case 12:
                    parseHeartbeatDiscoveryInterval();
                    break;
                case 13:
                    parseHeartbeatDiscoveryIntervalMissed();
                    break;
                case 16:
                    parseOptimalHeartbeatInterval();
                    break;
                case 17:
                    parseRestartHeartbeatDiscoveryInterval();
                    break;
                case 20:
                    parseSMSAlert();
                    break;
                case 21:
                    parsePing();
                    break;
                case 22:
                    parsePingResponse();
                    break;
                case 23:
                    parseClearAction();
                    break;
                case 24:
                    parseClearActionResponse();
                    break;
                case 26:
                    parseSMSNonce();
                    break;
                default:
                    break;
            }
        } else if (4 == this.type) {
            parseHTTPMessage();
        } else if (16 == this.type) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parse", 447, 0, "Push Message to APNS or FCM");
            }
        } else if (8 != this.type && 1 != this.type && XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parse", 451, 0, "unknown type: " + this.type, new Exception("check the caller"));
        }
    }

    private void parseLogin() {
        setProperty(KEY_RETURN_CODE, Byte.toString((byte) 0));
        try {
            int len = 0;
            int dataIndex = 1;
            // the last two bytes of the message are not parsed
            int dataIndexMax = this.data.length - 2;
            if (1 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 529, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Version Number not complete");
                return;
            }
            if (2 < this.data[dataIndex]) {
                setProperty("Error", "Version Number not supported: " + (this.data[dataIndex] & 255));
                setProperty(KEY_RETURN_CODE, Byte.toString((byte) 3));
                return;
            }
            setProperty(KEY_VERSION, Byte.toString(this.data[dataIndex]));
            dataIndex++;
            if (2 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 545, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[dataIndex], this.data[dataIndex + 1])));
            dataIndex += 2;
            if (6 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 556, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "IP Address and Port not complete");
                return;
            }
            // IP address and port are skipped
            dataIndex += 6;
            if (1 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 565, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "User ID Length not complete");
                return;
            }
            len = this.data[dataIndex] & 255;
            dataIndex++;
            if (len < 1 || len > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 573, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "User ID not complete");
                setProperty(KEY_RETURN_CODE, Byte.toString((byte) 5));
                return;
            }
            setProperty(KEY_USER_ID, new String(this.data, dataIndex, len, "UTF-8").trim());
            dataIndex += len;
            if (1 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 584, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Device ID Length not complete");
                return;
            }
            len = this.data[dataIndex] & 255;
            dataIndex++;
            if (len < 1 || len > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 592, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Device ID not complete");
                setProperty(KEY_RETURN_CODE, Byte.toString((byte) 6));
                return;
            }
            setProperty(KEY_DEVICE_ID, new String(this.data, dataIndex, len, "UTF-8"));
            dataIndex += len;
            if (1 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 603, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Credentials Length not complete");
                return;
            }
            len = this.data[dataIndex] & 255;
            dataIndex++;
            if (len > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 611, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Credentials not complete");
                setProperty(KEY_RETURN_CODE, Byte.toString((byte) 7));
                return;
            }
            setProperty(KEY_CREDENTIALS, new String(this.data, dataIndex, len, "UTF-8"));
            dataIndex += len;
            if (1 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 622, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Connection Type not complete");
                return;
            }
            // connection type is skipped
            dataIndex++;
            if (1 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 631, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Notification Type not complete");
                return;
            }
            setProperty(KEY_NOTIFICATION_TYPE, Byte.toString(this.data[dataIndex]));
            dataIndex++;
            if (1 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 641, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "SMS Length not complete");
                return;
            }
            len = this.data[dataIndex] & 255;
            setProperty(KEY_SMS_ADDRESS_LENGTH, Integer.toString(len));
            dataIndex++;
            if (0 != len && -1 != len) {
                if (len > dataIndexMax - dataIndex) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 653, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                    }
                    setProperty("Error", "SMS not complete");
                    setProperty(KEY_RETURN_CODE, Byte.toString((byte) 10));
                    return;
                }
                setProperty(KEY_SMS_ADDRESS, new String(this.data, dataIndex, len, "UTF-8"));
                dataIndex += len;
            }
            if (1 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 665, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Heartbeat Algorithm Usage not complete");
                setProperty(KEY_RETURN_CODE, Byte.toString((byte) 11));
                return;
            }
            setProperty(KEY_HB_ALGORITHM, Byte.toString(this.data[dataIndex]));
            byte heartbeatAlgorithmUsage = this.data[dataIndex];
            dataIndex++;
            if (-1 == heartbeatAlgorithmUsage) {
                setProperty(KEY_HB_INTERVAL_INIT_OR_GOOD, Integer.toString(-1));
                setProperty(KEY_HB_INTERVAL_MISSED, Integer.toString(-1));
                return;
            }
            if (2 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 687, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Heartbeat Interval (initial or last good) not complete");
                setProperty(KEY_RETURN_CODE, Byte.toString((byte) 12));
                return;
            }
            setProperty(KEY_HB_INTERVAL_INIT_OR_GOOD, Integer.toString((int) Utilities.read2byteInt(this.data[dataIndex], this.data[dataIndex + 1])));
            dataIndex += 2;
            if (1 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 699, 0, "Misc not used - bytes omitted");
                }
                return;
            }
            len = this.data[dataIndex] & 255;
            dataIndex++;
            if (0 == len) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 710, 0, "Misc not used - zero length");
                }
                return;
            }
            if (len <= dataIndexMax - dataIndex) {
                setProperty(KEY_HB_INTERVAL_MISSED, Integer.toString((int) Utilities.read2byteInt(this.data[dataIndex], this.data[dataIndex + 1])));
                dataIndex += 2;
                return;
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLogin", 718, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
            }
            setProperty("Error", "Heartbeat Interval (missed) not complete");
            setProperty(KEY_RETURN_CODE, Byte.toString((byte) 12));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the login message");
            setProperty(KEY_RETURN_CODE, Byte.toString((byte) 1));
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseLogin", 734, 0, "Error parsing the login message", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseLogin", 741, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseLoginResponse() {
        try {
            int cnt = 1;
            int max = this.data.length - 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLoginResponse", 843, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            cnt += 2;
            if (1 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLoginResponse", 854, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", RC_NOT_COMPLETE);
                return;
            }
            byte returnCode = this.data[cnt];
            setProperty(KEY_RETURN_CODE, Byte.toString(this.data[cnt]));
            cnt++;
            if (0 != returnCode) {
                return;
            }
            if (3 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseLoginResponse", 871, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", "Heartbeat Algorithm Usage and Interval not complete");
                return;
            }
            setProperty(KEY_HB_ALGORITHM, Byte.toString(this.data[cnt]));
            cnt++;
            setProperty(KEY_HB_INTERVAL_INIT_OR_GOOD, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            cnt += 2;
            parseChangeFlagBytes(max, cnt);
        } catch (Exception e) {
            setProperty("Error", "Error parsing the login response message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseLoginResponse", 886, 0, "Error parsing the login response message", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseLoginResponse", 893, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseReset() {
        try {
            int i = 1;
            int dataIndexMax = this.data.length - 2;
            if (2 > dataIndexMax - i) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseReset", 930, 0, "dataIndexMax=" + dataIndexMax + " and dataIndex=" + i);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[1], this.data[2])));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the reset message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseReset", 941, 0, "Error parsing the reset message", e);
            }
        } finally {
            String errorMsg = getProperty("Error");
            if (null != errorMsg && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseReset", 948, 0, errorMsg + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseActionResponse() {
        try {
            int cnt = 1;
            int max = this.data.length - 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseActionResponse", 987, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            cnt += 2;
            if (1 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseActionResponse", 998, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", RC_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_RETURN_CODE, Byte.toString(this.data[cnt]));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the action response message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseActionResponse", 1008, 0, "Error parsing the action response message", e);
            }
        } finally {
            String errorMsg = getProperty("Error");
            if (null != errorMsg && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseActionResponse", 1015, 0, errorMsg + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseAction() {
        try {
            int cnt = 1;
            int max = this.data.length - 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseAction", 1089, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            parseChangeFlagBytes(max, cnt + 2);
        } catch (Exception e) {
            setProperty("Error", "Error parsing the action message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseAction", 1102, 0, "Error parsing the action message", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseAction", 1109, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseRequestAction() {
        try {
            int cnt = 1;
            int max = this.data.length - 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseRequestAction", 1163, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            cnt += 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseRequestAction", 1174, 0, "User ID and Device ID not specified");
                }
                return;
            }
            if (1 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseRequestAction", 1181, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", "User ID Length not complete");
                return;
            }
            int len = this.data[cnt] & 255;
            cnt++;
            if (len < 1 || len > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseRequestAction", 1189, 0, "len=" + len + ", dataIndexMax=" + max + ", and dataIndex=" + cnt);
                }
                setProperty("Error", "User ID not complete");
                return;
            }
            setProperty(KEY_USER_ID, new String(this.data, cnt, len, "UTF-8").trim());
            cnt += len;
            if (1 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseRequestAction", 1199, 0, "len=" + len + ", dataIndexMax=" + max + ", and dataIndex=" + cnt);
                }
                setProperty("Error", "Device ID Length not complete");
                return;
            }
            len = this.data[cnt] & 255;
            cnt++;
            if (len < 1 || len > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseRequestAction", 1207, 0, "len=" + len + ", dataIndexMax=" + max + ", and dataIndex=" + cnt);
                }
                setProperty("Error", "Device ID not complete");
                return;
            }
            setProperty(KEY_DEVICE_ID, new String(this.data, cnt, len, "UTF-8"));
            cnt += len;
        } catch (Exception e) {
            setProperty("Error", "Error parsing the request action message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseRequestAction", 1217, 0, "Error parsing the request action message", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseRequestAction", 1224, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseRequestActionResponse() {
        try {
            int cnt = 1;
            int max = this.data.length - 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseRequestActionResponse", 1296, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            parseChangeFlagBytes(max, cnt + 2);
        } catch (Exception e) {
            setProperty("Error", "Error parsing the request action response message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseRequestActionResponse", 1309, 0, "Error parsing the request action response message", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseRequestActionResponse", 1316, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseHeartbeat() {
        try {
            int i = 1;
            int dataIndexMax = this.data.length - 2;
            if (2 > dataIndexMax - i) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeat", 1349, 0, "dataIndexMax=" + dataIndexMax + " and dataIndex=" + i);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[1], this.data[2])));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the heartbeat message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseHeartbeat", 1360, 0, "Error parsing the heartbeat message", e);
            }
        } finally {
            String errorMsg = getProperty("Error");
            if (null != errorMsg && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseHeartbeat", 1367, 0, errorMsg + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseHeartbeatDiscoveryInterval() {
        try {
            int cnt = 1;
            int max = this.data.length - 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryInterval", 1410, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            cnt += 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryInterval", 1421, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", "Heartbeat Interval not complete");
                return;
            }
            setProperty(KEY_HB_INTERVAL_INIT_OR_GOOD, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the heartbeat discovery interval message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryInterval", 1432, 0, "Error parsing the heartbeat discovery interval message", e);
            }
        } finally {
            String errorMsg = getProperty("Error");
            if (null != errorMsg && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryInterval", 1439, 0, errorMsg + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseHeartbeatDiscoveryIntervalMissed() {
        try {
            int cnt = 1;
            int max = this.data.length - 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1501, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            cnt += 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1512, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", "Heartbeat Interval (missed) not complete");
                return;
            }
            setProperty(KEY_HB_INTERVAL_MISSED, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            cnt += 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1523, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", "Heartbeat Interval (last good) not complete");
                return;
            }
            setProperty(KEY_HB_INTERVAL_INIT_OR_GOOD, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            cnt += 2;
            if (3 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1534, 0, "User ID, Device ID, and Credentials not specified");
                }
                return;
            }
            if (1 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1541, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", "User ID Length not complete");
                return;
            }
            int len = this.data[cnt] & 255;
            cnt++;
            if (len < 1 || len > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1549, 0, "len=" + len + ", dataIndexMax=" + max + ", and dataIndex=" + cnt);
                }
                setProperty("Error", "User ID not complete");
                return;
            }
            setProperty(KEY_USER_ID, new String(this.data, cnt, len, "UTF-8").trim());
            cnt += len;
            if (1 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1559, 0, "len=" + len + ", dataIndexMax=" + max + ", and dataIndex=" + cnt);
                }
                setProperty("Error", "Device ID Length not complete");
                return;
            }
            len = this.data[cnt] & 255;
            cnt++;
            if (len < 1 || len > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1567, 0, "len=" + len + ", dataIndexMax=" + max + ", and dataIndex=" + cnt);
                }
                setProperty("Error", "Device ID not complete");
                return;
            }
            setProperty(KEY_DEVICE_ID, new String(this.data, cnt, len, "UTF-8"));
            cnt += len;
            if (1 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1577, 0, "len=" + len + ", dataIndexMax=" + max + ", and dataIndex=" + cnt);
                }
                setProperty("Error", "Credentials Length not complete");
                return;
            }
            len = this.data[cnt] & 255;
            cnt++;
            if (len > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1585, 0, "len=" + len + ", dataIndexMax=" + max + ", and dataIndex=" + cnt);
                }
                setProperty("Error", "Credentials not complete");
                return;
            }
            setProperty(KEY_CREDENTIALS, new String(this.data, cnt, len, "UTF-8"));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the heartbeat discovery interval missed message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1595, 0, "Error parsing the heartbeat discovery interval missed message", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseHeartbeatDiscoveryIntervalMissed", 1602, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseOptimalHeartbeatInterval() {
        try {
            int cnt = 1;
            int max = this.data.length - 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseOptimalHeartbeatInterval", 1641, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            cnt += 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseOptimalHeartbeatInterval", 1652, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", "Heartbeat Interval not complete");
                return;
            }
            setProperty(KEY_HB_INTERVAL_INIT_OR_GOOD, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the optimal heartbeat interval message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseOptimalHeartbeatInterval", 1663, 0, "Error parsing the optimal heartbeat interval message", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseOptimalHeartbeatInterval", 1670, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseRestartHeartbeatDiscoveryInterval() {
        try {
            int cnt = 1;
            int max = this.data.length - 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseRestartHeartbeatDiscoveryInterval", 1708, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            cnt += 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseRestartHeartbeatDiscoveryInterval", 1719, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseRestartHeartbeatDiscoveryInterval", 1720, 0, "Heartbeat Interval not specified");
                }
                return;
            }
            setProperty(KEY_HB_INTERVAL_INIT_OR_GOOD, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the restart heartbeat discovery interval message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseRestartHeartbeatDiscoveryInterval", 1730, 0, "Error parsing the restart heartbeat discovery interval message", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseRestartHeartbeatDiscoveryInterval", 1737, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseSMSAlert() {
        try {
            int i = 1;
            int dataIndexMax = this.data.length - 2;
            if (2 > dataIndexMax - i) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseSMSAlert", 1777, 0, "dataIndexMax=" + dataIndexMax + " and dataIndex=" + i);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[1], this.data[2])));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the SMS alert message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseSMSAlert", 1788, 0, "Error parsing the SMS alert message", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseSMSAlert", 1795, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parsePing() {
        try {
            int i = 1;
            int dataIndexMax = this.data.length - 2;
            if (2 > dataIndexMax - i) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parsePing", 1830, 0, "dataIndexMax=" + dataIndexMax + " and dataIndex=" + i);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[1], this.data[2])));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the ping message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parsePing", 1841, 0, "Error parsing the ping message", e);
            }
        } finally {
            String errorMsg = getProperty("Error");
            if (null != errorMsg && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parsePing", 1848, 0, errorMsg + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parsePingResponse() {
        try {
            int i = 1;
            int dataIndexMax = this.data.length - 2;
            if (2 > dataIndexMax - i) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parsePingResponse", 1881, 0, "dataIndexMax=" + dataIndexMax + " and dataIndex=" + i);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[1], this.data[2])));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the ping response message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parsePingResponse", 1892, 0, "Error parsing the ping response message", e);
            }
        } finally {
            String errorMsg = getProperty("Error");
            if (null != errorMsg && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parsePingResponse", 1899, 0, errorMsg + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseClearAction() {
        try {
            int cnt = 1;
            int max = this.data.length - 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseClearAction", 2024, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            parseChangeFlagBytes(max, cnt + 2);
        } catch (Exception e) {
            setProperty("Error", "Error parsing the clear action message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseClearAction", 2037, 0, "Error parsing the clear action message", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseClearAction", 2044, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseClearActionResponse() {
        try {
            int cnt = 1;
            int max = this.data.length - 2;
            if (2 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseClearActionResponse", 2083, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[cnt], this.data[cnt + 1])));
            cnt += 2;
            if (1 > max - cnt) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseClearActionResponse", 2094, 0, "dataIndexMax=" + max + " and dataIndex=" + cnt);
                }
                setProperty("Error", RC_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_RETURN_CODE, Byte.toString(this.data[cnt]));
        } catch (Exception e) {
            setProperty("Error", "Error parsing the clear action response message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseClearActionResponse", 2104, 0, "Error parsing the clear action response message", e);
            }
        } finally {
            String errorMsg = getProperty("Error");
            if (null != errorMsg && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseClearActionResponse", 2111, 0, errorMsg + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseSMSNonce() {
        try {
            int dataIndex = 1;
            int dataIndexMax = this.data.length - 2;
            if (2 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseSMSNonce", 2154, 0, "dataIndexMax=" + dataIndexMax + " and dataIndex=" + dataIndex);
                }
                setProperty("Error", SEQ_NUM_NOT_COMPLETE);
                return;
            }
            setProperty(KEY_SEQUENCE_NUMBER, Integer.toString((int) Utilities.read2byteInt(this.data[dataIndex], this.data[dataIndex + 1])));
            dataIndex += 2;
            if (1 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseSMSNonce", 2165, 0, "dataIndexMax=" + dataIndexMax + " and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Nonce Length not complete");
                return;
            }
            int len = this.data[dataIndex] & 255;
            dataIndex++;
            if (len < 1 || len > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseSMSNonce", 2175, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Nonce not complete");
                return;
            }
            setProperty(KEY_NONCE, new String(this.data, dataIndex, len, "UTF-8"));
            dataIndex += len;
            if (1 > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseSMSNonce", 2185, 0, "dataIndexMax=" + dataIndexMax + " and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Embedded Message Length not complete");
                return;
            }
            len = this.data[dataIndex] & 255;
            dataIndex++;
            if (len < 1 || len > dataIndexMax - dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseSMSNonce", 2195, 0, "len=" + len + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + dataIndex);
                }
                setProperty("Error", "Embedded Message not complete");
                return;
            }
            this.otherMessageBytes = new byte[len];
            System.arraycopy(this.data, dataIndex, this.otherMessageBytes, 0, len);
            dataIndex += len;
            // an embedded Action message is a binary message, anything else an HTTP message
            if (this.otherMessageBytes[0] == 6) {
                this.otherMessageType = (byte) 2;
            } else {
                this.otherMessageType = (byte) 4;
            }
        } catch (Exception e) {
            setProperty("Error", "Error parsing the SMS nonce message");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseSMSNonce", 2218, 0, "Error parsing the SMS nonce message", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseSMSNonce", 2225, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseHTTPMessage() {
        boolean isLogKeyError = true;
        try {
            byte[] messageBytes = this.data;
            int i = 0;
            int dataIndexMax = messageBytes.length;
            if (1 > dataIndexMax - i) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHTTPMessage", 2262, 0, "Encoding is not specified.  dataIndexMax=" + dataIndexMax + " and dataIndex=" + i);
                }
                setProperty("Error", "Encoding is not specified.");
                return;
            }
            setProperty(KEY_ENCODING, Byte.toString(messageBytes[i]));
            if (0 == messageBytes[i]) {
                i++;
            } else {
                if (1 != messageBytes[i]) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHTTPMessage", 2280, 0, "Encoding " + messageBytes[i] + " is not recognized.  This may not be a push message.  dataIndexMax=" + dataIndexMax + " and dataIndex=" + i);
                    }
                    isLogKeyError = false;
                    setProperty("Error", "Encoding " + messageBytes[i] + " is not recognized.");
                    return;
                }
                messageBytes = Base64.decode(new String(this.data, 1, this.data.length - 1, "UTF-8"));
                dataIndexMax = messageBytes.length;
            }
            int length;
            for (; null == getProperty("Error") && 0 < dataIndexMax - i; i += length) {
                if (3 > dataIndexMax - i) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHTTPMessage", 2293, 0, "dataIndexMax=" + dataIndexMax + " and dataIndex=" + i);
                    }
                    setProperty("Error", "Field type and length are not complete.");
                    return;
                }
                byte fieldType = messageBytes[i];
                i++;
                length = (int) Utilities.read2byteInt(messageBytes[i], messageBytes[i + 1]);
                i += 2;
                // fields 4, 8 and 9 may be empty
                if ((length < 1 && 4 != fieldType && 8 != fieldType && 9 != fieldType) || length > dataIndexMax - i) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseHTTPMessage", 2307, 0, "fieldLength=" + length + ", dataIndexMax=" + dataIndexMax + ", and dataIndex=" + i);
                    }
                    setProperty("Error", "Field (" + fieldType + ") not complete.");
                    return;
                }
                switch (fieldType) {
                    case 1:
                        setProperty(KEY_STATUS, Byte.toString(messageBytes[i]));
                        break;
                    case 2:
                        setProperty(KEY_MESSAGE, new String(messageBytes, i, length, "UTF-8"));
                        break;
                    case 3:
                        if (2 == length) {
                            setProperty(KEY_HB_INTERVAL_INIT_OR_GOOD, Integer.toString((int) Utilities.read2byteInt(messageBytes[i], messageBytes[i + 1])));
                            break;
                        }
                        setProperty(KEY_HB_TYPE, Byte.toString(messageBytes[i]));
                        switch (messageBytes[i]) {
                            case 1:
                                break;
                            case 2:
                                setProperty(KEY_HB_INTERVAL_INIT_OR_GOOD, Integer.toString((int) Utilities.read2byteInt(messageBytes[i + 1], messageBytes[i + 2])));
                                break;
                            case 3:
                                setProperty(KEY_HB_INTERVAL_INIT_OR_GOOD, Integer.toString((int) Utilities.read2byteInt(messageBytes[i + 1], messageBytes[i + 2])));
                                setProperty(KEY_HB_INTERVAL_MISSED, Integer.toString((int) Utilities.read2byteInt(messageBytes[i + 3], messageBytes[i + 4])));
                                break;
                            default:
                                setProperty("Error", "Unknown Heartbeat Type (" + messageBytes[i] + ").");
                                break;
                        }
                        break;
                    case 4:
                        if (1 <= length && (1 != length || !"\u0000".equals(new String(messageBytes, i, length, "UTF-8")))) {
                            setProperty(KEY_SMS_ADDRESS, new String(messageBytes, i, length, "UTF-8"));
                            setProperty(KEY_SMS_ADDRESS_LENGTH, Integer.toString(length));
                            break;
                        }
                        setProperty(KEY_SMS_ADDRESS, "");
                        setProperty(KEY_SMS_ADDRESS_LENGTH, "0");
                        break;
                    case 5: {
                        byte[] rawData = this.data;
                        this.data = messageBytes;
                        try {
                            parseChangeFlagBytes(dataIndexMax, i);
                        } finally {
                            this.data = rawData;
                        }
                        break;
                    }
                    case 6:
                        setProperty(KEY_VERSION, new String(messageBytes, i, length, "UTF-8"));
                        break;
                    case 7:
                        setProperty(KEY_NONCE, new String(messageBytes, i, length, "UTF-8"));
                        break;
                    case 8:
                        if (1 <= length && (1 != length || !"\u0000".equals(new String(messageBytes, i, length, "UTF-8")))) {
                            setProperty(KEY_MANUFACTURER_ADDRESS, new String(messageBytes, i, length, "UTF-8"));
                            setProperty(KEY_MANUFACTURER_ADDRESS_LENGTH, Integer.toString(length));
                            break;
                        }
                        setProperty(KEY_MANUFACTURER_ADDRESS, "");
                        setProperty(KEY_MANUFACTURER_ADDRESS_LENGTH, "0");
                        break;
                    case 9:
                        if (1 <= length && (1 != length || !"\u0000".equals(new String(messageBytes, i, length, "UTF-8")))) {
                            setProperty(KEY_CLIENT_UUID, new String(messageBytes, i, length, "UTF-8"));
                            setProperty(KEY_CLIENT_UUID_LENGTH, Integer.toString(length));
                            break;
                        }
                        setProperty(KEY_CLIENT_UUID, "");
                        setProperty(KEY_CLIENT_UUID_LENGTH, "0");
                        break;
                    case 10:
                        setProperty(KEY_PROTOCOL_VERSION, Byte.toString(messageBytes[i]));
                        setProperty(KEY_PROTOCOL_VERSION_LENGTH, Integer.toString(length));
                        break;
                    default:
                        setProperty("Error", "Unknown field (" + fieldType + ").");
                        break;
                }
            }
        } catch (Exception e) {
            setProperty("Error", "Error parsing the message.");
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.messaging", "Message", "parseHTTPMessage", 2434, 0, "Error parsing the message " + getLoggingStringFromRawBytes(this.data) + ".", e);
            }
        } finally {
            String errorMessage = getProperty("Error");
            if (isLogKeyError && null != errorMessage && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "parseHTTPMessage", 2441, 0, errorMessage + " " + getLoggingStringFromRawBytes(this.data));
            }
        }
    }

    private void parseChangeFlagBytes(int dataIndexMax, int dataIndex) {
        int _dataIndex = dataIndex;
        if (1 > dataIndexMax - _dataIndex) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseChangeFlagBytes", 2464, 0, "dataIndexMax=" + dataIndexMax + " and _dataIndex=" + _dataIndex);
            }
            setProperty("Error", "Count not complete");
            return;
        }
        int cfCount = this.data[_dataIndex] & 255;
        setProperty(KEY_CHANGE_FLAGS_COUNT, Integer.toString(cfCount));
        _dataIndex++;
        if (0 < cfCount) {
            if (2 * cfCount > dataIndexMax - _dataIndex) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseChangeFlagBytes", 2477, 0, "dataIndexMax=" + dataIndexMax + " and _dataIndex=" + _dataIndex);
                }
                setProperty("Error", "Application and Flags not complete");
                return;
            }
            int cfBytesIndex = 0;
            byte[] byteArrayCompressed = new byte[2 * cfCount];
            for (int x = 0; x < 2 * cfCount; x += 2) {
                if (2 > dataIndexMax - _dataIndex) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseChangeFlagBytes", 2487, 0, "dataIndexMax=" + dataIndexMax + " and _dataIndex=" + _dataIndex);
                    }
                    setProperty("Error", "Application and Flags not complete");
                    return;
                }
                byte app = this.data[_dataIndex];
                _dataIndex++;
                if (-64 != app) {
                    byteArrayCompressed[cfBytesIndex++] = app;
                    byteArrayCompressed[cfBytesIndex++] = this.data[_dataIndex];
                    _dataIndex++;
                } else {
                    // application -64 introduces the list of failed change flags
                    int cfFailedCount = this.data[_dataIndex] & 255;
                    setProperty(KEY_CHANGE_FLAGS_FAILED_COUNT, Integer.toString(cfFailedCount));
                    _dataIndex++;
                    if (3 * cfFailedCount > dataIndexMax - _dataIndex) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "parseChangeFlagBytes", 2508, 0, "dataIndexMax=" + dataIndexMax + " and _dataIndex=" + _dataIndex);
                        }
                        setProperty("Error", "Application, Flags, and Reason Codes not complete");
                        return;
                    }
                    int cfFailedBytesIndex = 0;
                    byte[] cfFailedBytes = new byte[2 * cfFailedCount];
                    int failActionBytesIndex = 0;
                    this.clearActionFailedBytes = new byte[3 * cfFailedCount];
                    for (int k = 0; k < cfFailedCount; k++) {
                        byte appFailed = this.data[_dataIndex];
                        cfFailedBytes[cfFailedBytesIndex++] = appFailed;
                        this.clearActionFailedBytes[failActionBytesIndex++] = appFailed;
                        _dataIndex++;
                        byte appFlagFailed = this.data[_dataIndex];
                        cfFailedBytes[cfFailedBytesIndex++] = appFlagFailed;
                        this.clearActionFailedBytes[failActionBytesIndex++] = appFlagFailed;
                        _dataIndex++;
                        byte appReasonFailed = this.data[_dataIndex];
                        this.clearActionFailedBytes[failActionBytesIndex++] = appReasonFailed;
                        _dataIndex++;
                    }
                    if (1 < cfFailedBytesIndex) {
                        this.cfFailed = ChangeFlags.fromByteArray(cfFailedBytes, 0, cfFailedBytesIndex);
                    }
                }
            }
            if (1 < cfBytesIndex) {
                this.cf = ChangeFlags.fromByteArray(byteArrayCompressed, 0, cfBytesIndex);
            }
        }
    }

    public static String getLoggingStringFromRawBytes(byte[] bytes) {
        if (null == bytes || 1 > bytes.length) {
            return "0 bytes []";
        }
        StringBuilder msg = new StringBuilder(40 + 4 * bytes.length);
        msg.append(bytes.length);
        msg.append(" bytes [");
        msg.append(bytes[0] & 255);
        for (int i = 1; i < bytes.length; i++) {
            msg.append(',');
            msg.append(bytes[i] & 255);
        }
        msg.append("] ");
        return msg.toString();
    }

    public static String getLoggingStringFromMessageBytes(byte type, byte[] data) {
        return getLoggingStringFromMessage(new Message(type, data));
    }

    public static String getLoggingStringFromMessage(Message msg) {
        if (null == msg) {
            return "0 bytes []";
        }
        byte[] data = msg.getDataBytes();
        if (null == data || 1 > data.length) {
            return "0 bytes []";
        }
        StringBuilder msgSB = new StringBuilder(40 + 4 * data.length);
        msgSB.append(data.length);
        msgSB.append(" bytes [");
        if (8 == msg.getType()) {
            String msgDetails = "";
            try {
                Document doc = ActiveSyncDTD.WBXMLAS.decode(data);
                msgDetails = XML.encode(doc);
            } catch (Exception se) {
                StringBuilder msgDetailsSB = new StringBuilder();
                msgDetailsSB.append("Error decoding the message for logging: ");
                msgDetailsSB.append(data[0] & 255);
                for (int i = 1; i < data.length; i++) {
                    msgDetailsSB.append(',');
                    msgDetailsSB.append(data[i] & 255);
                }
                msgDetails = msgDetailsSB.toString();
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "Message", "getLoggingStringFromMessage", 2633, 0, msgDetails, se);
                }
            }
            msgSB.append(msgDetails);
            msgSB.append(']');
        } else if (16 == msg.getType()) {
            msgSB.append(StringUtil.safeGetUTF8String(data));
            msgSB.append("] ");
            msgSB.append(getMessageTypeString(msg.getType(), data, msg));
        } else {
            msgSB.append(data[0] & 255);
            for (int i2 = 1; i2 < data.length; i2++) {
                msgSB.append(',');
                msgSB.append(data[i2] & 255);
            }
            msgSB.append("] ");
            msgSB.append(getMessageTypeString(msg.getType(), data, msg));
            String detailsStr = getMessageDetailsString(msg);
            if (null != detailsStr && 0 < detailsStr.length()) {
                msgSB.append(" (");
                msgSB.append(detailsStr);
                msgSB.append(')');
            }
        }
        return msgSB.toString();
    }

    public static String getMessageTypeString(byte type, byte[] data, Message msg) {
        if (null == data || 1 > data.length) {
            if ((type & 8) == 8) {
                return "Continuation";
            }
            return "";
        } else if (2 == type) {
            switch (data[0]) {
                case 1:
                    return "Login";
                case 2:
                    return "Login Response";
                case 3:
                    return "Reset Response";
                case 4:
                    return "Reset";
                case 5:
                    return "Action Response";
                case 6:
                    return "Action";
                case 7:
                    return "Request Action";
                case 8:
                    return "Request Action Response";
                case 9:
                    return "Heartbeat";
                case 10:
                    return "Heartbeat Response";
                case 11:
                    return "Heartbeat Discovery Interval Response";
                case 12:
                    return "Heartbeat Discovery Interval";
                case 13:
                    return "Heartbeat Discovery Interval Missed";
                case 14:
                    return "Heartbeat Discovery Interval Missed Response";
                case 15:
                    return "Optimal Heartbeat Interval Response";
                case 16:
                    return "Optimal Heartbeat Interval";
                case 17:
                    return "Restart Heartbeat Discovery Interval";
                case 18:
                    return "Restart Heartbeat Discovery Interval Response";
                case 19:
                    return "SMS Alert Response";
                case 20:
                    return "SMS Alert";
                case 21:
                    return "Ping";
                case 22:
                    return "Ping Response";
                case 23:
                    return "Clear Action";
                case 24:
                    return "Clear Action Response";
                case 25:
                    return "SMS Nonce Response";
                case 26:
                    return "SMS Nonce";
                default:
                    break;
            }
        } else if (4 == type) {
            Message _msg = msg;
            if (null == _msg) {
                _msg = new Message(type, data);
            }
            String err = _msg.getProperty("Error");
            if (null != err) {
                return "Malformed Message";
            }
            String status = _msg.getProperty(KEY_STATUS);
            if (null != status) {
                byte statusByte = Byte.parseByte(status);
                if (0 != statusByte) {
                    return getStatusString(statusByte);
                }
                if (null != _msg.getChangeFlags() && !_msg.getChangeFlags().isClear()) {
                    return "Change Flags";
                }
                return "Heartbeat";
            } else if (null == _msg.getProperty(KEY_HB_TYPE)) {
                return "";
            }
            byte hbType = _msg.getPropertyByte(KEY_HB_TYPE);
            if (1 == hbType) {
                return "Initial";
            }
            if (2 == hbType) {
                return "Continue";
            }
            if (3 == hbType) {
                return "Missed";
            }
            return "Unknown Heartbeat Type " + hbType;
        } else if (1 == type) {
            return "";
        } else {
            if (8 == type) {
                String status2 = null;
                boolean hasHB = false;
                boolean hasFolders = false;
                try {
                    Document doc = ActiveSyncDTD.WBXMLAS.decode(data);
                    NodeList nodeList = doc.getFirstChild().getChildNodes();
                    if (null != nodeList) {
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node n = nodeList.item(i);
                            if ("Status".equals(n.getNodeName())) {
                                status2 = n.getTextContent();
                                break;
                            }
                            if ("HeartbeatInterval".equals(n.getNodeName())) {
                                hasHB = true;
                            } else if ("Folders".equals(n.getNodeName())) {
                                hasFolders = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "getMessageTypeString", 2906, 0, "Malformed Message", e);
                    }
                    return "Malformed Message";
                }
                if (null == status2) {
                    if (hasFolders) {
                        if (hasHB) {
                            return "Folders and Heartbeat";
                        }
                        return "Folders";
                    }
                    return "Heartbeat";
                }
                int iStatus = Integer.parseInt(status2);
                if (1 == iStatus) {
                    return "No Changes";
                }
                if (2 == iStatus) {
                    return "Changes";
                }
                if (3 == iStatus) {
                    return "Required Data is Missing";
                }
                if (4 == iStatus) {
                    return "Syntax Error";
                }
                if (5 == iStatus) {
                    return "Heartbeat Out of Range";
                }
                if (6 == iStatus) {
                    return "Too Many Folders";
                }
                if (7 == iStatus) {
                    return "Folder Hierarchy Mismatch";
                }
                if (8 == iStatus) {
                    return "Server Error";
                }
                return "Unknown Status (" + status2 + ")";
            } else if (16 == type) {
                return "Manufacturer Message";
            }
        }
        return "unknown message type";
    }

    public static String getMessageDetailsString(byte type, byte[] data, Message msg, Locale userLocale) {
        if (null == data || 1 > data.length) {
            return "";
        } else if (2 == type) {
            return "";
        } else {
            if (4 == type) {
                Message _msg = msg;
                if (null == _msg) {
                    _msg = new Message(type, data);
                }
                String err = _msg.getProperty("Error");
                if (null != err) {
                    return "";
                }
                String status = _msg.getProperty(KEY_STATUS);
                if (null != status) {
                    byte statusByte = Byte.parseByte(status);
                    if (0 != statusByte) {
                        return "";
                    }
                    String hb2 = _msg.getProperty(KEY_HB_INTERVAL_INIT_OR_GOOD);
                    ChangeFlags cf = _msg.getChangeFlags();
                    if (null == cf || cf.isClear()) {
                        if (null == hb2 || 1 > hb2.length()) {
                            return "";
                        }
                        return hb2;
                    } else if (null == hb2 || 1 > hb2.length()) {
                        return cf.toString(false, userLocale);
                    } else {
                        return "HB: " + hb2 + " and Change Flags: " + cf.toString(false, userLocale);
                    }
                } else if (null == _msg.getProperty(KEY_HB_TYPE)) {
                    return "";
                } else {
                    byte hbType = _msg.getPropertyByte(KEY_HB_TYPE);
                    if (1 == hbType) {
                        return "";
                    }
                    if (2 == hbType) {
                        return _msg.getProperty(KEY_HB_INTERVAL_INIT_OR_GOOD);
                    }
                    if (3 == hbType) {
                        return "Good HB: " + _msg.getProperty(KEY_HB_INTERVAL_INIT_OR_GOOD) + " and Missed HB: " + _msg.getProperty(KEY_HB_INTERVAL_MISSED);
                    }
                    return "";
                }
            } else if (1 == type) {
                return "";
            } else {
                if ((type & 8) != 8) {
                    return "unknown message type " + type;
                }
                String hb3 = null;
                StringBuilder sbFolders = new StringBuilder();
                try {
                    Document doc = ActiveSyncDTD.WBXMLAS.decode(data);
                    NodeList nodeListOutside = doc.getFirstChild().getChildNodes();
                    if (null != nodeListOutside) {
                        for (int i = 0; i < nodeListOutside.getLength(); i++) {
                            Node nodeOutside = nodeListOutside.item(i);
                            if ("HeartbeatInterval".equals(nodeOutside.getNodeName())) {
                                hb3 = nodeOutside.getTextContent();
                            } else if ("Folders".equals(nodeOutside.getNodeName())) {
                                NodeList nodeListFolders = nodeOutside.getChildNodes();
                                if (null != nodeListFolders) {
                                    for (int j = 0; j < nodeListFolders.getLength(); j++) {
                                        Node nodeFolders = nodeListFolders.item(j);
                                        if ("Folder".equals(nodeFolders.getNodeName())) {
                                            NodeList nodeListFolder = nodeFolders.getChildNodes();
                                            if (null == nodeListFolder || 1 >= nodeListFolder.getLength()) {
                                                if (0 < sbFolders.length()) {
                                                    sbFolders.append("-");
                                                }
                                                sbFolders.append(nodeFolders.getTextContent());
                                            } else {
                                                for (int k = 0; k < nodeListFolder.getLength(); k++) {
                                                    Node nodeFolder = nodeListFolder.item(k);
                                                    if ("Id".equals(nodeFolder.getNodeName())) {
                                                        if (0 < sbFolders.length()) {
                                                            sbFolders.append("-");
                                                        }
                                                        sbFolders.append(nodeFolder.getTextContent());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    return "";
                }
                if (0 < sbFolders.length()) {
                    if (null != hb3) {
                        return TravelerServletUtil.getMoreString(sbFolders.toString()) + " and " + hb3;
                    }
                    return TravelerServletUtil.getMoreString(sbFolders.toString());
                } else if (null != hb3) {
                    return hb3;
                } else {
                    return "";
                }
            }
        }
    }

    private static String getMessageDetailsString(Message msg) {
        byte[] data = msg.getDataBytes();
        byte myType = msg.getType();
        if (null == data || 1 > data.length) {
            return "";
        }
        if (2 == myType) {
            switch (data[0]) {
                case 3:
                case 4:
                case 7:
                case 9:
                case 10:
                case 11:
                case 14:
                case 15:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 25:
                    return "";
                default:
                    if (null != msg.getProperty("Error")) {
                        return "Error parsing the message";
                    }
                    switch (data[0]) {
                        case 1:
                            return "Notification Type: " + Listener.getNotificationTypeString(msg.getPropertyByte(KEY_NOTIFICATION_TYPE)) + ", Init/Good HB: " + msg.getProperty(KEY_HB_INTERVAL_INIT_OR_GOOD) + ", and Missed HB: " + msg.getProperty(KEY_HB_INTERVAL_MISSED);
                        case 2:
                            return "Return Code: " + msg.getProperty(KEY_RETURN_CODE) + ", Use HB Algorithm: " + "1".equals(msg.getProperty(KEY_HB_ALGORITHM)) + ", HB Interval: " + msg.getProperty(KEY_HB_INTERVAL_INIT_OR_GOOD) + ", and Change Flags: " + msg.getChangeFlags();
                        case 5:
                        case 24:
                            return "Return Code: " + msg.getProperty(KEY_RETURN_CODE);
                        case 6:
                        case 8:
                            return "Change Flags: " + msg.getChangeFlags();
                        case 12:
                        case 16:
                        case 17:
                            return "HB: " + msg.getProperty(KEY_HB_INTERVAL_INIT_OR_GOOD);
                        case 13:
                            return "Good HB: " + msg.getProperty(KEY_HB_INTERVAL_INIT_OR_GOOD) + " and Missed HB: " + msg.getProperty(KEY_HB_INTERVAL_MISSED);
                        case 23:
                            return "Change Flags (Success): " + msg.getChangeFlags() + " and Change Flags (Failure): " + msg.getChangeFlagsFailed();
                        case 26: {
                            Message otherMsg = new Message(msg.getOtherMessageType(), msg.getOtherMessageBytes());
                            if (null != otherMsg.getProperty("Error")) {
                                return "Error parsing the other message";
                            }
                            return "Other Message: " + getLoggingStringFromMessage(otherMsg);
                        }
                        default:
                            break;
                    }
                    break;
            }
        } else if (4 == myType) {
            StringBuilder sb = new StringBuilder();
            String keyVal = msg.getProperty(KEY_STATUS);
            if (null != keyVal) {
                sb.append("Status: ");
                sb.append(getStatusString(Byte.parseByte(keyVal)));
            }
            String keyVal2 = msg.getProperty(KEY_PROTOCOL_VERSION);
            if (null != keyVal2) {
                if (0 < sb.length()) {
                    sb.append(", ");
                }
                sb.append("Protocol Version: ");
                sb.append(keyVal2);
            }
            String keyVal3 = msg.getProperty(KEY_MESSAGE);
            if (null != keyVal3) {
                if (0 < sb.length()) {
                    sb.append(", ");
                }
                sb.append("Message: ");
                sb.append(keyVal3);
            }
            String keyVal4 = msg.getProperty(KEY_VERSION);
            if (null != keyVal4) {
                if (0 < sb.length()) {
                    sb.append(", ");
                }
                sb.append("Version: ");
                sb.append(keyVal4);
            }
            String keyVal5 = msg.getProperty(KEY_SMS_ADDRESS);
            if (null != keyVal5 && !keyVal5.isEmpty()) {
                if (0 < sb.length()) {
                    sb.append(", ");
                }
                sb.append("SMS Address: ");
                sb.append(keyVal5);
            }
            String keyVal6 = msg.getProperty(KEY_MANUFACTURER_ADDRESS);
            if (null != keyVal6 && !keyVal6.isEmpty()) {
                if (0 < sb.length()) {
                    sb.append(", ");
                }
                sb.append("Manufacturer Address: ");
                sb.append(keyVal6);
            }
            String keyVal7 = msg.getProperty(KEY_CLIENT_UUID);
            if (null != keyVal7 && !keyVal7.isEmpty()) {
                if (0 < sb.length()) {
                    sb.append(", ");
                }
                sb.append("Client UUID: ");
                sb.append(keyVal7);
            }
            if (null == keyVal) {
                if (null != msg.getProperty(KEY_HB_TYPE)) {
                    if (2 == msg.getPropertyByte(KEY_HB_TYPE)) {
                        if (0 < sb.length()) {
                            sb.append(", ");
                        }
                        sb.append("HB: ");
                        sb.append(msg.getProperty(KEY_HB_INTERVAL_INIT_OR_GOOD));
                    } else if (3 == msg.getPropertyByte(KEY_HB_TYPE)) {
                        if (0 < sb.length()) {
                            sb.append(", ");
                        }
                        sb.append("Good HB: ");
                        sb.append(msg.getProperty(KEY_HB_INTERVAL_INIT_OR_GOOD));
                        sb.append(" and Missed HB: ");
                        sb.append(msg.getProperty(KEY_HB_INTERVAL_MISSED));
                    }
                }
            } else {
                if (0 < sb.length()) {
                    sb.append(", ");
                }
                sb.append("HB: ");
                sb.append(msg.getProperty(KEY_HB_INTERVAL_INIT_OR_GOOD));
            }
            ChangeFlags cf = msg.getChangeFlags();
            ChangeFlags cfFailed = msg.getChangeFlagsFailed();
            if (null != cf && !cf.isClear()) {
                if (0 < sb.length()) {
                    sb.append(", ");
                }
                if (null != cfFailed && !cfFailed.isClear()) {
                    sb.append("Change Flags (Success): ");
                    sb.append(cf);
                    sb.append(" and Change Flags (Failure): ");
                    sb.append(cfFailed);
                } else {
                    sb.append("Change Flags: ");
                    sb.append(cf);
                }
            } else if (null != cfFailed && !cfFailed.isClear()) {
                if (0 < sb.length()) {
                    sb.append(", ");
                }
                sb.append("Change Flags (Failure): ");
                sb.append(cfFailed);
            }
            if (1 > sb.length()) {
                return "";
            }
            return sb.toString();
        } else if (1 == myType) {
            return "";
        } else {
            if (16 == myType) {
                return "";
            }
        }
        if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "getMessageDetailsString", 3452, 0, "unknown message type " + myType);
        }
        return "unknown message type " + myType;
    }

    private static String getStatusString(byte statusByte) {
        if (0 == statusByte) {
            return "None";
        }
        if (1 == statusByte) {
            return "Unknown Error";
        }
        if (2 == statusByte) {
            return "Malformed Message";
        }
        if (3 == statusByte) {
            return "Config Error";
        }
        if (4 == statusByte) {
            return "Ensure Up To Date Error";
        }
        if (5 == statusByte) {
            return "Warning";
        }
        if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "Message", "getStatusString", 3490, 0, "unknown status byte " + statusByte);
        }
        return "unknown status byte " + statusByte;
    }
}
