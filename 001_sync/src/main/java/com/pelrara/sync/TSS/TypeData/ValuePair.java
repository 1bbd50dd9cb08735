/*
 * Represents one field value of a record together with its source device ID, its device
 * modification time and a type byte. It keeps the field's identity in three forms: a GUD FieldID,
 * a numeric SCA field ID and a field name string. Each constructor takes one or two of these forms
 * and derives the rest through OreDB and ActionConversion. The stream constructor decodes one pair
 * for UserRecord's readers, and serializeA03 writes one pair for UserRecord.serializeForGUD.
 */
package com.pelrara.sync.TSS.TypeData;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.SCAUtil;
import com.pelrara.sync.logging.XLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ValuePair {

    private final FieldID m_GUDFieldID;
    private final int m_SCAFieldID;
    private final RawValue m_value;
    private final TSSDate m_modTimeInDevice;
    private final DeviceID m_deviceID;
    private final String m_SCAFieldValue;
    private final byte m_type;

    /**
     * Derives both the SCA ID and the field name from the GUD field ID.
     */
    public ValuePair(RawValue value, TSSDate modTimeInDevice, FieldID gudFieldID, DeviceID deviceID, byte type) {
        m_value = value;
        m_modTimeInDevice = modTimeInDevice;
        m_GUDFieldID = gudFieldID;
        m_SCAFieldID = ActionConversion.oldToNewFieldID(OreDB.fieldIDToFieldName(gudFieldID));
        m_SCAFieldValue = OreDB.fieldIDToFieldName(gudFieldID);
        m_deviceID = deviceID;
        m_type = type;
    }

    /**
     * Takes the SCA ID as given and derives the field name from it; the GUD field ID is also taken
     * as given, not looked up from that name, so the two are not checked against each other.
     */
    public ValuePair(RawValue value, TSSDate modTimeInDevice, FieldID gudFieldID, int sCAFieldID, DeviceID deviceID,
            byte type) {
        m_value = value;
        m_modTimeInDevice = modTimeInDevice;
        m_GUDFieldID = gudFieldID;
        m_SCAFieldID = sCAFieldID;
        m_SCAFieldValue = ActionConversion.newToOldFieldID(sCAFieldID);
        m_deviceID = deviceID;
        m_type = type;
    }

    /**
     * Derives the GUD field ID and the SCA ID from the field name.
     */
    public ValuePair(RawValue value, TSSDate modTimeInDevice, String sCAFieldValue, DeviceID deviceID, byte type) {
        m_value = value;
        m_modTimeInDevice = modTimeInDevice;
        m_GUDFieldID = OreDB.getFieldID(sCAFieldValue);
        m_SCAFieldID = ActionConversion.oldToNewFieldID(sCAFieldValue);
        m_SCAFieldValue = sCAFieldValue;
        m_deviceID = deviceID;
        m_type = type;
    }

    /**
     * Reads one pair from the stream. Version 2 and above start with the field name, and older
     * versions start with a long GUD field ID. Both then read a device ID long, the date, a type
     * byte and the value, whose format is chosen by version: 0x03 for newer pairs, 0x02 for older
     * ones.
     */
    public ValuePair(DataInputStream in, byte m_version) throws IOException {
        if (m_version >= 2) {
            m_SCAFieldValue = SCAUtil.readStringField(in);
            Assertion.t(m_SCAFieldValue != null, "ValuePair Field Value is null");
            m_SCAFieldID = ActionConversion.oldToNewFieldID(m_SCAFieldValue);
            m_GUDFieldID = OreDB.getFieldID(m_SCAFieldValue);
            m_deviceID = new DeviceID(in.readLong());
            m_modTimeInDevice = new TSSDate(in, m_version);
            m_type = in.readByte();
            m_value = new RawValue(in, (byte) 0x03);
        } else {
            // Every read of a pre-version-2 pair logs this warning when WARNING is enabled.
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.TSS.TypeData", "ValuePair", "<init>", 134, 0, "Unknown version number of user record", Byte.valueOf(m_version));
            }
            m_GUDFieldID = new FieldID(in.readLong());
            m_SCAFieldValue = OreDB.fieldIDToFieldName(m_GUDFieldID);
            m_SCAFieldID = ActionConversion.oldToNewFieldID(m_SCAFieldValue);
            m_deviceID = new DeviceID(in.readLong());
            m_modTimeInDevice = new TSSDate(in, m_version);
            m_type = in.readByte();
            m_value = new RawValue(in, (byte) 0x02);
            // For old-format pairs, a byte-array value is turned into a string unless the SCA ID
            // is -61 or -62 or the name is one listed here. A null name matches none of the listed
            // names, so a byte-array value whose field has no known name is converted too.
            if (m_value.isByteArray() && m_SCAFieldID != -61 && m_SCAFieldID != -62
                    && (m_SCAFieldValue == null || !m_SCAFieldValue.equals("Image")
                    && !m_SCAFieldValue.equals("!Security Matrix")
                    && !m_SCAFieldValue.equals("!Group")
                    && !m_SCAFieldValue.equals("!TimezoneID")
                    && !m_SCAFieldValue.equals("!AlarmType")
                    && !m_SCAFieldValue.equals("!DefaultView")
                    && !m_SCAFieldValue.equals("!DefaultTaskView")
                    && !m_SCAFieldValue.equals("!DefaultContactView")
                    && !m_SCAFieldValue.equals("!DefaultCalendarDateFormat")
                    && !m_SCAFieldValue.equals("!DefaultCalendarLocale")
                    && !m_SCAFieldValue.equals("!Email1")
                    && !m_SCAFieldValue.equals("!Email2")
                    && !m_SCAFieldValue.equals("!EmailUsageOption")
                    && !m_SCAFieldValue.equals("!pager")
                    && !m_SCAFieldValue.equals("!ContactDisplayNameFormatOption"))) {
                m_value.setByteArrayToString();

            }
        }
    }

    public TSSDate getModTimeInDevice() {
        return m_modTimeInDevice;
    }

    public DeviceID getDeviceID() {
        return m_deviceID;
    }

    public RawValue getValue() {
        return m_value;
    }

    public FieldID getGUDFieldID() {
        return m_GUDFieldID;
    }

    public int getSCAField() {
        return m_SCAFieldID;
    }

    public String getSCAFieldValue() {
        return m_SCAFieldValue;
    }

    /**
     * Returns 0 both when the GUD ID has no name and when the name maps to 0, so callers cannot
     * tell those two cases apart.
     */
    public static int gudFieldIDToSCAIDforField(FieldID m_GUDFieldID) {
        if (OreDB.fieldIDToFieldName(m_GUDFieldID) != null
                && ActionConversion.oldToNewFieldID(OreDB.fieldIDToFieldName(m_GUDFieldID)) != 0) {
            return ActionConversion.oldToNewFieldID(OreDB.fieldIDToFieldName(m_GUDFieldID));
        } else {
            return 0;
        }
    }

    public static int gudFieldIDToSCAIDforType(FieldID m_GUDFieldID) {
        if (OreDB.fieldIDToFieldName(m_GUDFieldID) != null
                && ActionConversion.oldToNewType(OreDB.fieldIDToFieldName(m_GUDFieldID)) != 0) {
            return ActionConversion.oldToNewType(OreDB.fieldIDToFieldName(m_GUDFieldID));
        } else {
            return 0;
        }
    }

    /**
     * Falls back to a FieldID of 0 when the SCA type has no matching GUD field ID, so the result
     * is never null.
     */
    public static FieldID scaIDtoFieldIDforType(int m_scaID) {
        if (OreDB.getFieldID(ActionConversion.newToOldType(m_scaID)) != null) {
            return OreDB.getFieldID(ActionConversion.newToOldType(m_scaID));
        } else {
            return new FieldID(0L);
        }
    }

    /**
     * Same fallback as above, but for field IDs: an unmatched SCA field ID gives a FieldID of 0.
     */
    public static FieldID scaIDtoFieldIDforField(int m_scaID) {
        if (OreDB.getFieldID(ActionConversion.newToOldFieldID(m_scaID)) != null) {
            return OreDB.getFieldID(ActionConversion.newToOldFieldID(m_scaID));
        } else {
            return new FieldID(0L);
        }
    }

    public String toString() {
        return m_value.debugOut() + "\n";
    }

    /**
     * Uses only the field name and the value, matching equals, so pairs that differ only in
     * device, time or type share a hash.
     */
    public int hashCode() {
        return (m_SCAFieldValue == null ? 0 : m_SCAFieldValue.hashCode()) + m_value.hashCode();
    }

    /**
     * Two pairs are equal when their field names are equal (two nulls count as equal) and their
     * values are equal; device ID, modification time, type and the numeric IDs are ignored.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ValuePair))
            return false;
        ValuePair that = (ValuePair) o;
        return (this.m_SCAFieldValue == null ? that.m_SCAFieldValue == null
                : this.m_SCAFieldValue.equals(that.m_SCAFieldValue)) && this.m_value.equals(that.m_value);
    }

    /**
     * Writes the numeric SCA ID when it is non-zero and the field name otherwise. The remaining
     * fields follow in the same order the stream constructor reads them: device ID, modification
     * time as a long, type byte, then the value.
     */
    protected void serializeA03(DataOutputStream out) throws IOException {
        if (m_SCAFieldID != 0) {
            SCAUtil.writeEncoded(m_SCAFieldID, out);
        } else {
            SCAUtil.writeEncoded(m_SCAFieldValue, out);
        }
        out.writeLong(getDeviceID().getValue());
        out.writeLong(getModTimeInDevice().getTime());
        out.writeByte(m_type);
        m_value.serialize(out);
    }
}
