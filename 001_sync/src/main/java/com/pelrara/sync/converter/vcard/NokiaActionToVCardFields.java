/*
 * Turns the fields of an UpdateContact action into vCard properties for a family of phones by
 * registering field handlers with the EscapedActionToVCardFields base. The constructor picks the
 * handler set from the device's CTCAP map, the Apple SyncML flag and the VCardMaker version. Each
 * handler lists the field IDs it accepts in getIDs and builds properties through the enclosing
 * converter's makeProperty in set. The telephone and email handlers keep a held-back value across
 * calls: set or the base stores it, postSet tags a matching property PREF and clears it, and
 * postProcess emits whatever is still held as its own property.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.Parameter;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class NokiaActionToVCardFields extends EscapedActionToVCardFields {

    public NokiaActionToVCardFields(UpdateContact _contactObject, VCardMaker _maker, Map<String, String> _ctcap,
                                    DeviceType deviceType) {
        super(_contactObject, _maker, _ctcap);
        addHandler(new NokiaEmail());
        addHandler(new NokiaTelephone());
        // A DEPT entry in the CTCAP, or any Apple SyncML device, keeps the base Organization
        // handler; other devices get NokiaOrganization, which writes ORG from the company alone.
        if (getCTCAPValue("DEPT") != null || deviceType.isAppleSyncMLDevice()) {
            addHandler(new Organization());
        }
        else {
            addHandler(new NokiaOrganization());
        }
        addHandler(new NokiaNickname());
        // X-SIP properties are emitted only for maker version 2.
        if (_maker.getVersion() == 2) {
            addHandler(new NokiaSIP());
        }
        addHandler(new NokiaAnniversary());
        addHandler(new AssistantName());
        addHandler(new AssistantPhone());
        addHandler(new Spouse());
        addHandler(new Children());
        addHandler(new NokiaSpeedDial());
        // vCard 4.0 group support for iOS devices
        if (deviceType.isAppleSyncMLDevice() && _maker.getVersion() == 4) {
            addHandler(new Kind());
            addHandler(new Group());
            addHandler(new Group_Members());
            addHandler(new Description());
        }
    }

    /**
     * Emits the value of field -48 as X-ANNIVERSARY and reports whether makeProperty returned a
     * property; Spouse, Children, AssistantName and AssistantPhone below follow the same pattern
     * with their own IDs and names.
     */
    protected final class NokiaAnniversary implements IActionFieldHandler {
        public boolean set(Object field, RawValue value, String charset, String encoding) {
            return (null != makeProperty("X-ANNIVERSARY", value.toString(), charset, encoding));
        }

        public int[] getIDs() {
            return new int[] { -48 };
        }
    }

    protected final class Spouse implements IActionFieldHandler {
        public boolean set(Object field, RawValue value, String charset, String encoding) {
            return (null != makeProperty("X-SPOUSE", value.toString(), charset, encoding));
        }

        public int[] getIDs() {
            return new int[] { -31 };
        }
    }

    protected final class Children implements IActionFieldHandler {
        public boolean set(Object field, RawValue value, String charset, String encoding) {
            return (null != makeProperty("X-CHILDREN", value.toString(), charset, encoding));
        }

        public int[] getIDs() {
            return new int[] { -33 };
        }
    }

    protected final class AssistantName implements IActionFieldHandler {
        public boolean set(Object field, RawValue value, String charset, String encoding) {
            return (null != makeProperty("X-ASSISTANT", value.toString(), charset, encoding));
        }

        public int[] getIDs() {
            return new int[] { -128 };
        }
    }

    protected final class AssistantPhone implements IActionFieldHandler {
        public boolean set(Object field, RawValue value, String charset, String encoding) {
            return (null != makeProperty("X-ASSISTANT-TEL", value.toString(), charset, encoding));
        }

        public int[] getIDs() {
            return new int[] { -130 };
        }
    }

    /**
     * Holds back the value of field -26 until the phone numbers have been written, so it can be
     * marked PREF on a matching TEL or written as a TEL on its own.
     */
    public final class NokiaTelephone extends Telephone {

        /**
         * Held-back text from field -26; null when nothing is pending or after postSet has matched
         * it.
         */
        private String prefTelephone;

        private String prefTeleCharSet;

        private String prefTeleEncoding;

        public NokiaTelephone() {
            prefTelephone = null;
        }

        /**
         * Type 3 becomes CELL, lowercased to "cell" only when the maker is version 4 and the
         * dispatch thread's pref setting is "1"; every other type goes to Telephone.
         */
        protected void setType(Property prop, int type) {
            String pref = ActionToVCardFields.getPref(Dispatch.getDispatchThreadData());
            if (3 == type) {
                if (maker.getVersion() == 4 && "1".equals(pref)) {
                    setPropertyType(prop, "CELL".toLowerCase(Locale.ENGLISH));
                }
                else {
                    setPropertyType(prop, "CELL");
                }
            }
            else {
                super.setType(prop, type);
            }
        }

        public boolean set(Object field, RawValue value, String charset, String encoding) {
            // Field -26 produces no property here and returns false; its value and encoding are
            // kept for postSet or postProcess.
            if (field instanceof Integer && ((Integer) field).intValue() == -26) {
                prefTelephone = value.toString();
                prefTeleCharSet = charset;
                prefTeleEncoding = encoding;
                return false;
            }
            else {
                return super.set(field, value, charset, encoding);
            }
        }

        public int[] getIDs() {
            // The array is one slot longer than the map's key set: with 5 keys, slots 0 to 4 take
            // the keys in the map's iteration order and slot 5 takes -26.
            int[] ids = new int[Constants.TEL_SCA_TO_TYPEREF.keySet().size() + 1];
            Iterator<Integer> fieldIds = Constants.TEL_SCA_TO_TYPEREF.keySet().iterator();
            int i = 0;
            while (fieldIds.hasNext()) {
                ids[i++] = fieldIds.next().intValue();
            }
            ids[Constants.TEL_SCA_TO_TYPEREF.keySet().size()] = -26;
            return ids;
        }

        public Property postSet(Object field, RawValue value, String charset, String encoding) {
            Property retval = super.postSet(field, value, charset, encoding);
            // Comparison is exact string equality with the held text; clearing it after the first
            // match means only that one TEL gets PREF and postProcess writes no duplicate.
            if (value != null && value.toString().equals(prefTelephone)) {
                setPropertyType(retval, "PREF");
                prefTelephone = null;
            }
            return retval;
        }

        public void postProcess() {
            super.postProcess();
            // Reached when no written number equalled the held text, so it becomes a separate TEL
            // tagged PREF, using the charset and encoding stored with it.
            if (prefTelephone != null) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog
                        .zIMPLfinest("com.pelrara.sync.converter.vcard", "NokiaActionToVCardFields$NokiaTelephone",
                            "postProcess", 373, 0, "PrefTelephone still exists:" + prefTelephone);
                }
                Property prop = makeProperty("TEL", prefTelephone, prefTeleCharSet, prefTeleEncoding);
                setPropertyType(prop, "PREF");
            }
        }
    }

    /**
     * Relies on prefEmail, prefNoDisp and their charset and encoding fields kept by the inherited
     * Email handler.
     */
    public class NokiaEmail extends Email {
        public void postProcess() {
            super.postProcess();

            // A held email that matched no written address is emitted as a separate EMAIL tagged
            // WORK and PREF.
            if (prefEmail != null) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.converter.vcard", "NokiaActionToVCardFields$NokiaEmail",
                        "postProcess", 269, 0, "PrefEmail still exists:" + prefEmail);
                }
                Property prop = makeProperty("EMAIL", prefEmail, prefEmailCharSet, prefEmailEncoding);
                setPropertyType(prop, "WORK");
                setPropertyType(prop, "PREF");
            }

        }

        protected Property postSet(Object field, RawValue value, String charset, String encoding) {
            Object newField;

            // strip out display name if present
            value = new RawValue(StringUtil.removeDisplayName(value.toString()));

            // equals(-5) boxes the literal to an Integer, so only Integer field IDs -5, -39 and
            // -44 are renamed to the string labels; any other field reaches Email unchanged.
            if (field.equals(-5)) {
                newField = "Email Work 1";
            }
            else if (field.equals(-39)) {
                newField = "Email Home 2";
            }
            else if (field.equals(-44)) {
                newField = "Email Work 2";
            }
            else {
                newField = field;
            }

            Property prop = super.postSet(newField, value, charset, encoding);

            // Either held form can match; both are cleared so postProcess will not emit the
            // address a second time.
            if (value.toString().equals(prefEmail) || value.toString().equals(prefNoDisp)) {
                setPropertyType(prop, "PREF");
                prefEmail = null;
                prefNoDisp = null;
            }

            return prop;
        }

        public int[] getIDs() {
            // Same layout as the telephone IDs: every key of EMAIL_SCA_TO_TYPEREF, then -118 in
            // the last slot.
            int[] ids = new int[Constants.EMAIL_SCA_TO_TYPEREF.keySet().size() + 1];
            Iterator<Integer> fieldIds = Constants.EMAIL_SCA_TO_TYPEREF.keySet().iterator();
            int i = 0;
            while (fieldIds.hasNext()) {
                ids[i++] = fieldIds.next().intValue();
            }
            ids[Constants.EMAIL_SCA_TO_TYPEREF.keySet().size()] = -118;
            return ids;
        }

    }

    public final class NokiaOrganization extends Organization {
        /**
         * Writes ORG from the company, charset and encoding fields of Organization and does not
         * call super.postProcess.
         */
        public void postProcess() {
            makeProperty("ORG", company, charset, encoding);
        }
    }

    /**
     * Writes both nickname fields as X-EPOCSECONDNAME and tells them apart by an optional
     * reference number.
     */
    protected final class NokiaNickname extends ActionFieldHandler {

        public static final String PROP_NAME = "X-EPOCSECONDNAME";

        public static final int FIELD_ID = -53;

        public static final int FIELD_ID_2 = -58;

        protected NokiaNickname() {}

        public boolean set(Object field, RawValue value, String charset, String encoding) {
            Property prop = makeProperty(PROP_NAME, value.toString(), charset, encoding);
            // The field must be an Integer, or the cast throws; -58 gets reference 2 and any other
            // ID gets 1.
            int id = ((Integer) field).intValue();
            if (id == FIELD_ID_2) {
                setOptionalReferenceNum(prop, 2);
            }
            else {
                setOptionalReferenceNum(prop, 1);
            }
            return true;
        }

        public int[] getIDs() {
            return new int[] { FIELD_ID, FIELD_ID_2 };
        }
    }

    protected final class NokiaSIP extends ActionFieldHandler {

        public static final String PROP_NAME = "X-SIP";

        private static final String PUSH_TO_TALK_PARAM = "POC";

        private static final String SHAREVIEW_PARAM = "SWIS";

        private static final String VOIP_PARAM = "VOIP";

        protected NokiaSIP() {}

        /**
         * Each of the four IDs writes one X-SIP property: -187 adds POC, -132 adds SWIS, -148 adds
         * VOIP, each with an empty value, and -212 adds no parameter.
         */
        public boolean set(Object field, RawValue value, String charset, String encoding) {
            Property prop = makeProperty(PROP_NAME, value.toString(), charset, encoding);
            int id = ((Integer) field).intValue();
            if (id == -187) {
                prop.addParameter(new Parameter(PUSH_TO_TALK_PARAM, ""));
            }
            else if (id == -132) {
                prop.addParameter(new Parameter(SHAREVIEW_PARAM, ""));
            }
            else if (id == -148) {
                prop.addParameter(new Parameter(VOIP_PARAM, ""));
            }
            return true;
        }

        public int[] getIDs() {
            return new int[] { -132, -212, -148, -187 };
        }
    }

    /**
     * Splits each speed-dial value into the slot number and the phone, writing the phone as
     * X-IBM-SPEEDDIAL with the number in a NUM parameter.
     */
    protected final class NokiaSpeedDial implements IActionFieldHandler {
        public boolean set(Object field, RawValue value, String charset, String encoding) {
            // value has the form "number;phone"
            String v = value.toString();
            if (v != null) {
                int i = v.indexOf(';');
                // The separator must have text on both sides: "3;+123" gives NUM=3 and phone
                // "+123", while ";123" (i is 0), "3;" (i+1 equals the length) and "3" (i is -1)
                // are only logged.
                if (i > 0 && (i + 1) < v.length()) {
                    String phone = v.substring(i + 1);
                    String number = v.substring(0, i);
                    Property prop = makeProperty("X-IBM-SPEEDDIAL", phone, charset, encoding);
                    Parameter param = new Parameter("NUM", number);
                    prop.setParameter(param);
                }
                else if (XLog.isLoggable(XLog.FINER)) {
                    XLog.zIMPLfiner("com.pelrara.sync.converter.vcard", "NokiaActionToVCardFields$NokiaSpeedDial",
                        "set", 105, 0, "Invalid string within Speed Dial field:" + v);
                }
            }
            // Returns true even when the value was rejected and no property was made.
            return true;
        }

        public int[] getIDs() {
            return new int[] { -37, -42, -51 };
        }
    }

    /**
     * Writes KIND for vCard 4.0 contacts: "Person" maps to "individual", and any other value is
     * lowercased, so "Group" becomes "group".
     */
    public class Kind implements IActionFieldHandler {
        public boolean set(Object field, RawValue value, String charset, String encoding) {
            if ("Person".equals(value.toString())) {
                makeProperty("KIND", "individual", charset, encoding);
            }
            else {
                makeProperty("KIND", value.toString().toLowerCase(), charset, encoding);
            }
            return true;
        }

        public int[] getIDs() {
            return new int[] { -312 };
        }
    }

    /**
     * Uses makeOptionalProperty rather than makeProperty, and reports whether it returned a
     * property; Group_Members and Description below do the same for MEMBER and X-DESCRIPTION.
     */
    public class Group implements IActionFieldHandler {
        public boolean set(Object field, RawValue value, String charset, String encoding) {
            return (null != makeOptionalProperty("FN", value.toString(), charset, encoding));
        }

        public int[] getIDs() {
            return new int[] { -310 };
        }
    }

    public class Group_Members implements IActionFieldHandler {
        public boolean set(Object field, RawValue value, String charset, String encoding) {
            return (null != makeOptionalProperty("MEMBER", value.toString(), charset, encoding));
        }

        public int[] getIDs() {
            return new int[] { -311 };
        }
    }

    public class Description implements IActionFieldHandler {
        public boolean set(Object field, RawValue value, String charset, String encoding) {
            return (null != makeOptionalProperty("X-DESCRIPTION", value.toString(), charset, encoding));
        }

        public int[] getIDs() {
            return new int[] { -313 };
        }
    }
}
