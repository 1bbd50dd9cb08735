/*
 * Turns the field values of a contact update into vCard properties, with newInstance choosing a
 * device-specific subclass. The constructor registers one handler object per kind of field, under
 * numeric field ids and, for fields addressed by name, in an ordered list; process routes each
 * incoming field and value to one of them. Simple handlers build their property at once through
 * makeProperty, while composite ones (name, addresses, organization, phones, e-mails, sound names)
 * gather parts across several calls and register a postProcess that emits a single property later.
 * Optional properties and parameters are emitted only when the device capabilities in ctcap list
 * them, and getPref decides whether TYPE values are written in lower case for version 4 output.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.Parameter;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.util.DevProfileConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must call the protected three-argument constructor, which sets the inherited
 * contactObject, maker and ctcap fields and then registers every base handler; subclass
 * constructors run after that and can add or remove handlers.
 */
public abstract class ActionToVCardFields extends AbstractXToYFields {
    /**
     * Contract for one field converter: set turns a value into vCard output and reports whether it
     * handled it, and getIDs names the numeric field ids addHandler registers it under; a null
     * array means the handler is reached by name only.
     */
    protected interface IActionFieldHandler {
        public boolean set(Object field, RawValue value, String charset, String encoding);
        public int[] getIDs();
    }

    /**
     * Adds routing by name: process offers a String field to each such handler in list order and
     * calls set on the first one whose matches returns true.
     */
    protected interface IStringFieldHandler extends IActionFieldHandler {
        public boolean matches(String fieldName);
    }

    /**
     * Factory method for obtaining correct ActionToVCardField handling class
     */
    public static ActionToVCardFields newInstance(UpdateContact _contactObject, VCardMaker _maker, Map<String, String> _ctcap, DeviceType deviceType)
    {
        // The first two device checks share one variant, and that variant is the only one handed
        // the device type.
        if(deviceType.isSymbianDevice() || deviceType.isAppleSyncMLDevice()){
            return new NokiaActionToVCardFields(_contactObject, _maker, _ctcap, deviceType);
        }
        else if(deviceType.isAndroidSyncMLDevice()){
            return new AndroidActionToVCardFields(_contactObject, _maker, _ctcap);
        }
        else {
            // Every device type not caught by the checks above, including unrecognised ones, gets
            // this variant.
            return new WMActionToVCardFields(_contactObject, _maker, _ctcap);
        }
    }

    /**------------------------------------------------------------------
     * Protected Data Members
     *------------------------------------------------------------------*/

    protected List<IActionFieldHandler> stringPropertyHandlers = new ArrayList<IActionFieldHandler>(15);

    /**------------------------------------------------------------------
     * Protected Methods
     *------------------------------------------------------------------*/

    protected Property makeProperty(String name, String value, String charset, String encoding)
    {
        // maker.makeProperty creates the property by name; a null value becomes an empty string,
        // so the property is still produced with no content.
        Property prop = maker.makeProperty(name);
        if (value == null) {
            prop.setValue("");
        } else {
            prop.setValue(value);
        }
        // CHARSET and ENCODING are added only for non-empty arguments, so callers pass "" or null
        // to leave one out, as Photo does for CHARSET.
        if (charset != null && !"".equals(charset)) {
            prop.setParameter(new Parameter("CHARSET", charset));
        }
        if (encoding != null && !"".equals(encoding)) {
            prop.setParameter(new Parameter("ENCODING", encoding));
        }
        return prop;
    }

    /**
     * Returns null without creating anything when getCTCAPValue has no entry for the property
     * name; callers must handle that null, and handlers such as Account turn it into a false
     * return.
     */
    protected final Property makeOptionalProperty(String name, String value, String charset, String encoding)
    {
        return (getCTCAPValue(name) == null) ? null : makeProperty(name, value, charset, encoding);
    }

    /**
     * A null array still yields the property, with an empty value; otherwise maker.makeStructured
     * combines the parts, in array order, into one value.
     */
    protected Property makeStructuredProperty(String name, String[] values, String charset, String encoding)
    {
        return values == null
            ? makeProperty(name, "", charset, encoding)
            : makeProperty(name, maker.makeStructured(values), charset, encoding);
    }

    /**
     * Same capability gate as makeOptionalProperty, applied to a structured value; YomiName uses
     * it.
     */
    protected Property makeOptionalStructuredProperty(String name, String[] values, String charset, String encoding)
    {
        return (getCTCAPValue(name) == null) ? null : makeStructuredProperty(name, values, charset, encoding);
    }

    /**
     * Accepts null so the result of an optional maker can be passed straight in; the telephone
     * types call it twice on one property, for example CELL then HOME.
     */
    protected void setPropertyType(Property prop, String type)
    {
        if (prop != null)
            prop.addParameter(new Parameter("TYPE", type));
    }

    /**
     * Routing entry point for one field value. It returns false for a null value, for a field no
     * handler claims, or when the chosen handler declines.
     */
    public boolean process(Object field, RawValue value, String charset, String encoding)
    {
        if (value == null)
            return false;
        // removeHandler(Object) takes the entry for this field out of propertyHandlers as it reads
        // it, so a second value for the same numeric id finds nothing here; the handler's other
        // ids stay registered.
        IActionFieldHandler fh = removeHandler(field);
        if (fh != null)
        {
            return fh.set(field, value, charset, encoding);
        }
        // Only String field names reach the list, so a numeric field with no registered entry ends
        // in false.
        if (field instanceof String)
        {
            Iterator<IActionFieldHandler> i = stringPropertyHandlers.iterator();
            while (i.hasNext())
            {
                // The cast holds because addHandler puts only IStringFieldHandler instances into
                // this list.
                IStringFieldHandler sh = (IStringFieldHandler) i.next();
                // The first match wins. matches must run right before set on the same handler,
                // because SoundText records which name part to fill as a side effect of matches.
                if (sh.matches((String) field))
                {
                    return sh.set(field, value, charset, encoding);
                }
            }
        }
        return false;
    }

    /**
     * Registers a handler under every id from getIDs and, if it can also match by name, in the
     * string list; a handler can be in both, as Telephone, Email and Title are.
     */
    protected final void addHandler(IActionFieldHandler handler)
    {
        int[] ids = handler.getIDs();
        if (null != ids)
        {
            for (int i = 0; i < ids.length; i++)
            {
                propertyHandlers.put(ids[i], handler);
            }
        }
        if (handler instanceof IStringFieldHandler)
        {
            // Inserting at index 0 reverses registration order. After the base constructor the
            // list reads PublicKey, SoundText, Title, Label, Timezone, Email, Telephone, so a name
            // claimed by two handlers goes to the one registered later.
            stringPropertyHandlers.add(0, handler);
        }
    }

    /**
     * Reverse of addHandler: drops every id returned by getIDs and, for name handlers, the list
     * entry.
     */
    protected final void removeHandler(IActionFieldHandler handler)
    {
        int[] ids = handler.getIDs();
        if (null != ids)
        {
            for (int i = 0; i < ids.length; i++)
            {
                propertyHandlers.remove(Integer.valueOf(ids[i]));
            }
        }
        if (handler instanceof IStringFieldHandler)
        {
            stringPropertyHandlers.remove(handler);
        }
    }

    /**
     * Overload keyed by the field itself; returns the handler stored under it, or null, and
     * removes that entry in the same step.
     */
    protected IActionFieldHandler removeHandler(Object handler)
    {
        return (IActionFieldHandler) propertyHandlers.remove(handler);
    }

    /**
     * Private, so no subclass can skip the constructor that sets contactObject, maker and ctcap.
     */
    private ActionToVCardFields() {}

    /**
     * Base for handlers that need per-parameter capability checks; as an inner class its helpers
     * call the enclosing instance's getCTCAPValue.
     */
    protected abstract class ActionFieldHandler implements IActionFieldHandler
    {
        /**
         * Consulted by isSupported and isSupportedTypeVal before they query the capabilities;
         * entries are keyed by parameter name alone, not by property.
         */
        protected Map<String, Object> supportedParmsMap = Collections.synchronizedMap(new HashMap<String, Object>(10));

        /* Helper to see if a parameter is supported */
        protected boolean isSupported(String prop, String parm)
        {
          Boolean support;
          // A cached Boolean short-circuits the lookup; otherwise support means the capability
          // path property, ParamName, parameter exists, for example TEL, ParamName, X-SYNCMLREF.
          if ((support = (Boolean) supportedParmsMap.get(parm)) == null)
          {
              support = Boolean.valueOf(null != getCTCAPValue(new String[] {prop, "ParamName", parm}));
          }
          return support.booleanValue();
        }

        /**
         * Checks whether a value appears among the property's TYPE values, rather than as a
         * parameter name.
         */
        protected boolean isSupportedTypeVal(String prop, String parm)
        {
          Boolean support;
          if ((support = (Boolean) supportedParmsMap.get(parm)) == null)
          {
              // The TYPE ValEnum entry may be a Set of allowed values or a single String. Either
              // is compared with parm, and any other kind, a missing entry or a null parm counts
              // as unsupported.
              Object val = getCTCAPValue(new String[] {prop, "ParamName", "TYPE", "ValEnum"});
              if(val != null && parm != null){
                if(val instanceof Set)
                    return ((Set)val).contains(parm);
                else if (val instanceof String)
                    return (parm.equals(val));
                else
                    return false;
              }
              else{
                  return false;
              }
          }
          return support.booleanValue();
        }

        /**
         * Adds TYPE only when the device lists the type name as a parameter of this property; prop
         * must not be null, since its name is read first.
         */
        protected void setOptionalPropertyType(Property prop, String type)
        {
            if (isSupported(prop.getName(), type))
                prop.addParameter(new Parameter("TYPE", type));
        }
        /**
         * Variant for types the device lists as TYPE values; TelephoneSCA uses it for the radio
         * type.
         */
        protected void setOptionalPropertyTypeVal(Property prop, String type)
        {
            if (isSupportedTypeVal(prop.getName(), type))
                prop.addParameter(new Parameter("TYPE", type));
        }

        /**
         * X-SYNCMLREF is preferred, the second reference parameter is used only when the device
         * lacks the first, and with neither the number is dropped. Example: number 2 on a TEL
         * supporting only the second parameter gives that parameter the value "2".
         */
        protected void setOptionalReferenceNum(Property prop, int number)
        {
            if (isSupported(prop.getName(), "X-SYNCMLREF"))
                prop.setParameter(new Parameter("X-SYNCMLREF", Integer.toString(number)));
            else if (isSupported(prop.getName(), "X-STARFISH-ENUM"))
                prop.setParameter(new Parameter("X-STARFISH-ENUM", Integer.toString(number)));
        }
    }


    /**
     * Field -213 becomes FN; like the other plain handlers it reports success without checking the
     * device capabilities.
     */
    protected final class FileAsName implements IActionFieldHandler
    {
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            makeProperty("FN", value.toString(), charset, encoding);
            return true;
        }
        public int[] getIDs() { return new int[]{-213}; }
    }

    /**
     * Collects the five name parts from separate field values and emits one N property in
     * postProcess, so parts arriving in any order land in fixed positions.
     */
    protected class Name implements IActionFieldHandler, PostProcessor
    {
        public static final int FIELD_ID = -1;
        public static final int FIELD_ID_2 = -2;
        public static final int FIELD_ID_3 = -3;
        public static final int FIELD_ID_4 = -11;
        public static final int FIELD_ID_5 = -166;

        /**
         * Parts start as empty strings, so postProcess leaves empty positions for parts never
         * received.
         */
        protected String last_name = "";
        protected String first_name = "";
        protected String middle_name = "";
        protected String title = "";
        protected String suffix = "";
        protected String charset = null;
        protected String encoding = null;

        /**
         * field is cast to Integer, so this handler is only reached through its numeric ids; an
         * unknown id stores nothing but still schedules postProcess.
         */
        public boolean set(Object field, RawValue value, String _charset, String _encoding)
        {
            String strValue = value.toString();
            // A null string leaves the stored parts untouched and reports false.
            if (strValue == null)
                return false;

            // update field
            switch (((Integer) field).intValue())
            {
                case FIELD_ID:
                    last_name = strValue;
                    break;
                case FIELD_ID_2:
                    first_name = strValue;
                    break;
                case FIELD_ID_3:
                    middle_name = strValue;
                    break;
                case FIELD_ID_4:
                    title = strValue;
                    break;
                case FIELD_ID_5:
                    suffix = strValue;
                    break;
                default:
            }
            // handle _charset and make sure no one else has set it
            if ((charset == null || charset.equals("")))
                charset = _charset;
            // handle encoding and make sure no one has set it
            if ((encoding == null || encoding.equals("")))
                encoding = _encoding;
            // add postProcess, if it's not already there
            addPostProcess(this);
            // The charset and encoding kept are the first non-empty ones received. Example: last
            // name in UTF-8, then first name with no charset, gives UTF-8 for the whole N.
            return true;
        }

        /**
         * Field order is last, first, middle, title, suffix. A contact with only -2 set to Ann
         * yields parts "", "Ann", "", "", "".
         */
        public void postProcess()
        {
            makeStructuredProperty("N", new String[] { last_name, first_name, middle_name, title, suffix }, charset, encoding);
        }

        /**
         * All five ids point to this one instance, so every part accumulates in the same fields.
         */
        public int[] getIDs()
        {
            return new int[]
            { FIELD_ID, FIELD_ID_2, FIELD_ID_3, FIELD_ID_4, FIELD_ID_5 };
        }
    }

    protected final class Birthday implements IActionFieldHandler
    {
        /**
         * Field -32 becomes BDAY; the value text is passed on unchanged.
         */
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            makeProperty("BDAY", value.toString(), charset, encoding);
            return true;
        }

        public int[] getIDs() { return new int[]{-32}; }
    }

    protected final class Photo implements IActionFieldHandler
    {
        public static final String PROP_NAME = "PHOTO";

        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // The bytes are turned into a String with the platform default charset and only
            // labelled BASE64, with no CHARSET; no encoding happens here.
            byte[] ba = value.getByteValue();
            Property prop = makeOptionalProperty(PROP_NAME, new String(ba), "", "BASE64");
            // TYPE=JPEG only for a non-empty photo; setPropertyType ignores the null returned when
            // the device has no PHOTO.
            if (ba.length > 0)
                setPropertyType(prop, "JPEG");
            // False when the device capabilities lack PHOTO.
            return null != prop;
        }
        public int[] getIDs() { return new int[]{-55}; }
    }

    /**
     * Base for ADR handlers: the ids array maps position to part, so subclasses only swap ids and
     * the TYPE added in postProcess.
     */
    protected class Address implements IActionFieldHandler, PostProcessor
    {
        public static final int FIELD_ID = -103;
        public static final int FIELD_ID_2 = -102;
        public static final int FIELD_ID_3 = -101;
        public static final int FIELD_ID_4 = -104;
        public static final int FIELD_ID_5 = -105;
        public static final int FIELD_ID_6 = -106;
        public static final int FIELD_ID_7 = -107;

        /**
         * Per-instance so subclass constructors can replace it. Base ids: -103 po_box, -102
         * street, -101 address, -104 city, -105 state, -106 postal_code, -107 country.
         */
        protected int[] ids = { FIELD_ID, FIELD_ID_2, FIELD_ID_3, FIELD_ID_4, FIELD_ID_5, FIELD_ID_6, FIELD_ID_7 };
        
        protected String po_box = "";
        protected String street = "";
        protected String address = "";
        protected String city = "";
        protected String state = "";
        protected String postal_code = "";
        protected String country = "";
        protected String parm = null;
        protected String charset = null;
        protected String encoding = null;

        public boolean set(Object field, RawValue value, String _charset, String _encoding)
        {
            String strValue = value.toString();
            if (strValue == null)
                return false;
            
            // update field
            int id = ((Integer) field).intValue();
            // Ids are compared against the array, not constants, so a WorkAddress value for -13,
            // which is ids[1], fills street; an id not in the array stores nothing but still
            // schedules postProcess and returns true.
            if (id == ids[0])
                po_box = strValue;
            else if (id == ids[1])
                street = strValue;
            else if (id == ids[2])
                address = strValue;
            else if (id == ids[3])
                city = strValue;
            else if (id == ids[4])
                state = strValue;
            else if (id == ids[5])
                postal_code = strValue;
            else if (id == ids[6])
                country = strValue;
            
            // handle _charset and make sure no one else has set it
            if ((charset == null || charset.equals("")))
                charset = _charset;
            // handle encoding and make sure no one has set it
            if ((encoding == null || encoding.equals("")))
                encoding = _encoding;
            // add postProcess, if it's not already there
            addPostProcess(this);
            return true;
        }

        public void postProcess()
        {
            // The base Address emits ADR with no TYPE parameter.
            makeStructuredProperty("ADR", new String[] { po_box, street, address, city, state, postal_code, country },
                            charset, encoding);
        }

        public int[] getIDs() { return ids; }
    }

    protected final class WorkAddress extends Address
    {
        /**
         * super() first runs the Address field initialiser and the ids are then replaced;
         * addHandler reads getIDs only after construction, so just these ids are registered for
         * WorkAddress.
         */
        public WorkAddress() { super(); 
        ids = new int[] { -14, -13, 
        		-12, -15,
        		-16, -17, 
        		-18 }; 
        }

        public void postProcess()
        {
            Property prop = makeStructuredProperty("ADR", new String[] { po_box, street, address, city, state, postal_code, country },
                            charset, encoding);
        	// Lower-case types are used only when the maker reports version 4 and getPref returns
        	// "1"; otherwise the upper-case form is added.
        	String pref = getPref(Dispatch.getDispatchThreadData());
        	if (maker.getVersion() == 4 && "1".equals(pref)) {
				setPropertyType(prop, "WORK".toLowerCase(Locale.ENGLISH));
			} else {
				setPropertyType(prop, "WORK");
			}
        }
        
        /**
         * Returns the same array as Address.getIDs.
         */
        public int[] getIDs() { return ids; }
    }

    protected final class HomeAddress extends Address
    {
        /**
         * Home ids replace the base ones in the same order: po_box, street, address, city, state,
         * postal_code, country.
         */
        public HomeAddress() { super();
        ids = new int[] { -21, -20, 
        		-19, -22,
        		-23, -24, 
        		-25 }; 
        }

        public void postProcess()
        {
            Property prop = makeStructuredProperty("ADR", new String[] { po_box, street, address, city, state, postal_code, country },
                            charset, encoding);
        	// Same version-4 preference rule as WorkAddress, with HOME as the type.
        	String pref = getPref(Dispatch.getDispatchThreadData());
        	if (maker.getVersion() == 4 && "1".equals(pref)) {
				setPropertyType(prop, "HOME".toLowerCase(Locale.ENGLISH));
			} else {
				setPropertyType(prop, "HOME");
			}
        }
        
        public int[] getIDs() { return ids; }
    }

    protected final class MailingAddress extends Address
    {
        public MailingAddress() {super();
        // Mailing ids, again in the part order po_box through country.
        ids = new int[] { -112, -111, 
        		-110, -113,
        		-114, -115, 
        		-116 }; }

        public void postProcess()
        {
            Property prop = makeStructuredProperty("ADR", new String[] { po_box, street, address, city, state, postal_code, country },
                            charset, encoding);
        	// POSTAL is the type for the mailing address, lowered under the same version-4 rule.
        	String pref = getPref(Dispatch.getDispatchThreadData());
        	if (maker.getVersion() == 4 && "1".equals(pref)) {
        		setPropertyType(prop, "POSTAL".toLowerCase(Locale.ENGLISH));
			} else {
				setPropertyType(prop, "POSTAL");
			}
        }
        
        public int[] getIDs() { return ids; }
    }

    /**
     * Base for handlers whose fields carry a reference number: set files each value into parallel
     * lists at slot ref - 1, and postProcess later emits them in slot order through postSet.
     */
    protected abstract class SyncMLReference extends ActionFieldHandler implements PostProcessor
    {
        /**
         * The four lists stay the same length and are indexed together; a null in fields marks an
         * empty slot.
         */
        protected List<Object> fields = new ArrayList<Object>(10);
        protected List<RawValue> values = new ArrayList<RawValue>(10);
        protected List<String> charsets = new ArrayList<String>(10);
        protected List<String> encodings = new ArrayList<String>(10);

        protected SyncMLReference() { }

        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // References count from 1, so pos is zero-based; getRef must return 1 or more for the
            // padding and slot search below to work.
            int pos = getRef(field, getType(field)) - 1;
            int i;
            // Add elements to the end so that the pos is a valid index
            for (i = pos - fields.size(); i > 0; i--)
            {
                fields.add(null);
            }
            for (i = pos - values.size(); i > 0; i--)
            {
                values.add(null);
            }
            for (i = pos - charsets.size(); i > 0; i--)
            {
                charsets.add(null);
            }
            for (i = pos - encodings.size(); i > 0; i--)
            {
                encodings.add(null);
            }
            // Find the first free slot at or after pos, appending one if none is left
            for (i = pos; i < fields.size(); i++)
            {
                // Stops at the first empty slot from pos on, so an occupied slot pushes the value
                // to a later one.
                if (null == fields.get(i))
                    break;
            }
            // No empty slot from pos on, so one slot is appended to every list. Example: empty
            // lists and ref 3 pad to size 2 and append slot 2; a second ref 3 finds slot 2 taken
            // and appends slot 3; a later ref 1 fills slot 0.
            if (i == fields.size())
            {
                fields.add(null);
                values.add(null);
                charsets.add(null);
                encodings.add(null);
            }
            // Set these values at the found slot
            fields.set(i, field);
            values.set(i, value);
            charsets.set(i, charset);
            encodings.set(i, encoding);
            // Make sure there is a postProcess to handle these fields
            addPostProcess(this);
            // Always true; the properties themselves appear only in postProcess.
            return true;
        }

        public void postProcess()
        {
            // Skips padding slots; output follows slot index, not arrival order, and postSet
            // recomputes type and reference from the stored field.
            for (int i = 0; i < fields.size(); i++)
            {
                if (null == fields.get(i))
                    continue;                
                postSet(fields.get(i), values.get(i), charsets.get(i), encodings.get(i));
            }
        }

        /**
         * Subclasses map a field to a type code and a reference number; set passes the result of
         * getType to getRef.
         */
        protected abstract int getType(Object field);
        protected abstract int getRef(Object field, int type);
        protected abstract Property postSet(Object field, RawValue value, String charset, String encoding);
    }

    /**
     * Numeric phone fields: TEL_SCA_TO_TYPEREF gives each id a pair whose index 0 is the type code
     * for setType and index 1 the reference number.
     */
    protected abstract class TelephoneSCA extends SyncMLReference
    {
        public static final String PROP_NAME = "TEL";

        protected TelephoneSCA() { super(); }

        public Property postSet(Object field, RawValue value, String charset, String encoding)
        {
            Property prop = makeProperty(PROP_NAME, value.toString(), charset, encoding);
            int type = getType(field);
            setType(prop, type);
            // The reference comes from the field, not from the slot the value landed in, so two
            // values with the same reference carry the same number.
            setOptionalReferenceNum(prop, getRef(field, type));
            return prop;
        }
        protected int getRef(Object field, int type)
        {
            // Only ids from getIDs arrive here for numeric fields, and getIDs lists exactly this
            // map's keys.
            int[] typeref = Constants.TEL_SCA_TO_TYPEREF.get(field);
            return typeref[1];
        }
        protected int getType(Object field)
        {
            int[] typeref = Constants.TEL_SCA_TO_TYPEREF.get(field);
            return typeref[0];
        }

        /**
         * Type codes 0 to 15 each add fixed TYPE values and other codes add none. Codes 1 to 11
         * are lowered when the maker is version 4 and the preference is "1"; code 0 never is, and
         * codes 12 to 15 are added only if the device lists them.
         */
        protected void setType(Property prop, int type) {
        	String pref = getPref(Dispatch.getDispatchThreadData());
            switch (type)
            {
                case 0:
                    // Plain voice number: VOICE only, never lowered.
                    setPropertyType(prop, "VOICE");
                    break;
                // Work voice number: WORK always, VOICE only if the device lists it; codes 2, 3
                // and 7 follow the same pattern with HOME, CELL and CAR.
                case 1:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "WORK".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "WORK");
					}
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setOptionalPropertyType(prop, "VOICE".toLowerCase(Locale.ENGLISH));
					} else {
						setOptionalPropertyType(prop, "VOICE");
					}
                    break;
                case 2:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "HOME".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "HOME");
					}
                    if (maker.getVersion() == 4 && "1".equals(pref)) {
						setOptionalPropertyType(prop, "VOICE".toLowerCase(Locale.ENGLISH));
					} else {
						setOptionalPropertyType(prop, "VOICE");
					}
                    break;
                case 3:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "CELL".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "CELL");
					}
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setOptionalPropertyType(prop, "VOICE".toLowerCase(Locale.ENGLISH));
					} else {
						setOptionalPropertyType(prop, "VOICE");
					}
                    break;
                // Codes 4 and 5 pair CELL with HOME or WORK, and codes 8 and 9 pair FAX with WORK
                // or HOME; both values are added without a support check.
                case 4:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "CELL".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "CELL");
					}
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "HOME".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "HOME");
					}
                	break;
                case 5:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "CELL".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "CELL");
					}
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "WORK".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "WORK");
					}
                	break;
                case 6:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "PAGER".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "PAGER");
					}
                	break;
                case 7:
                    if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "CAR".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "CAR");
					}
                    if (maker.getVersion() == 4 && "1".equals(pref)) {
						setOptionalPropertyType(prop, "VOICE".toLowerCase(Locale.ENGLISH));
					} else {
						setOptionalPropertyType(prop, "VOICE");
					}
                    break;
                case 8:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "FAX".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "FAX");
					}
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "WORK".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "WORK");
					}
                	break;
                case 9:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "FAX".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "FAX");
					}
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "HOME".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "HOME");
					}
                	break;
                case 10:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "ISDN".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "ISDN");
					}
                	break;
                case 11:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "FAX".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "FAX");
					}
                	break;
                // Radio is checked against the TYPE value list through setOptionalPropertyTypeVal;
                // telex, TTY-TTD and video below use the parameter-name check.
                case 12:
                    setOptionalPropertyTypeVal(prop, "X-STARFISH-RADIO");
                    break;
                case 13:
                    setOptionalPropertyType(prop, "X-STARFISH-TELEX");
                    break;
                case 14:
                    setOptionalPropertyType(prop, "X-STARFISH-TTY-TTD");
                    break;
                case 15:
                    setOptionalPropertyType(prop, "VIDEO");
                    break;
                default: break;
            }
        }
        /**
         * Lists every key of TEL_SCA_TO_TYPEREF, in that map's iteration order, so all numeric
         * phone ids route to this one handler.
         */
        public int[] getIDs()
        {
            int[] ids = new int[Constants.TEL_SCA_TO_TYPEREF.keySet().size()];
            Iterator<Integer> it = Constants.TEL_SCA_TO_TYPEREF.keySet().iterator();
            int i = 0;
            while(it.hasNext())
            {
                ids[i] = (it.next()).intValue();
                i++;
            }
            return ids;
        }
    }

    /**
     * Extends phone handling to named fields: a name is its type's prefix, a one- or two-character
     * reference, then its type's suffix, all taken from TEL_TYPE_TO_STR.
     */
    protected class Telephone extends TelephoneSCA implements IStringFieldHandler
    {
        protected Telephone() { super(); }

        protected int getRef(Object field, int type)
        {
            if (!(field instanceof String))
                return super.getRef(field, type);
            else
            {
                String strField = (String)field;
                // The characters between prefix and suffix are parsed as the reference. Example:
                // with a 6-character prefix and a 1-character suffix, a 9-character name gives
                // substring(6, 8), two digits.
                int ref = Integer.parseInt(strField.substring(Constants.TEL_TYPE_TO_STR[type][0].length(), strField.length() - Constants.TEL_TYPE_TO_STR[type][1].length()));
                return ref;
            }
        }
        protected int getType(Object field)
        {
            if (!(field instanceof String))
                return super.getType(field);
            else
            {
                String fieldName = (String) field;
                // Tries types in table order and returns the first whose prefix and suffix fit
                // with one or two characters between them; -1 means the name is not a phone field,
                // which makes matches false.
                for (int i = 0; i < Constants.TEL_TYPE_TO_STR.length; i++)
                {
                    int lengthOf1DigitStr = Constants.TEL_TYPE_TO_STR[i][0].length() + 
                        Constants.TEL_TYPE_TO_STR[i][1].length() + 1;
                    int lengthOf2DigitStr = lengthOf1DigitStr + 1;  // add one for more digit
                    // Example: prefix length 6 and suffix length 1 give lengthOf1DigitStr 8 and
                    // lengthOf2DigitStr 9, so only names of 8 or 9 characters can match that type.
                    if ( (fieldName.length() >= lengthOf1DigitStr)
                        && (fieldName.length() <= lengthOf2DigitStr)
                        && fieldName.startsWith(Constants.TEL_TYPE_TO_STR[i][0])
                        && fieldName.endsWith(Constants.TEL_TYPE_TO_STR[i][1]))
                    {
                        return i;
                    }
                }
                return -1;
            }
        }
        public boolean matches(String fieldName)
        {
            // The same parsing runs again inside set through getType and getRef.
            return getType(fieldName) >= 0;
        }
    }

    /**
     * Numeric e-mail fields, mapped through EMAIL_SCA_TO_TYPEREF to a type code and reference
     * exactly as phones are.
     */
    protected abstract class EmailSCA extends SyncMLReference
    {
        public static final String PROP_NAME = "EMAIL";

        protected EmailSCA() { super(); }

        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // String values lose any display name through StringUtil.removeDisplayName before
            // storage, so only the bare address is emitted; other values pass through unchanged.
            if (value != null && value.isString())
            {
                RawValue newValue = new RawValue(StringUtil.removeDisplayName(value.toString()));
                return super.set(field, newValue, charset, encoding);
            }
            return super.set(field, value, charset, encoding);
        }

        protected int getRef(Object field, int type)
        {
            int[] typeref = Constants.EMAIL_SCA_TO_TYPEREF.get(field);
            return typeref[1];
        }
        protected int getType(Object field)
        {
            int[] typeref = Constants.EMAIL_SCA_TO_TYPEREF.get(field);
            return typeref[0];
        }

        protected Property postSet(Object field, RawValue value, String charset, String encoding)
        {
            Property prop = makeProperty(PROP_NAME, value.toString(), charset, encoding);
            int type = getType(field);
            setType(prop, type);
            setOptionalReferenceNum(prop, getRef(field, type));
            return prop;
        }
        /**
         * Codes 0 to 4 give INTERNET (only if the device lists it), WORK, HOME, CELL and PREF,
         * each lowered under the version-4 preference; other codes add none.
         */
        protected void setType(Property prop, int type)
        {
        	String pref = getPref(Dispatch.getDispatchThreadData());
            switch (type)
            {
                case 0:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setOptionalPropertyType(prop, "INTERNET".toLowerCase(Locale.ENGLISH));
					} else {
						setOptionalPropertyType(prop, "INTERNET");
					}
                	break;
                case 1:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "WORK".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "WORK");
					}
                	break;
                case 2:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "HOME".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "HOME");
					}
                	break;
                case 3:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "CELL".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "CELL");
					}
                	break;
                case 4:
                	if (maker.getVersion() == 4 && "1".equals(pref)) {
						setPropertyType(prop, "PREF".toLowerCase(Locale.ENGLISH));
					} else {
						setPropertyType(prop, "PREF");
					}
                	break;
                default: break;
            }
        }
        public int[] getIDs()
        {
            // Lists every key of EMAIL_SCA_TO_TYPEREF, so all numeric e-mail ids route to this one
            // handler.
            int[] ids = new int[Constants.EMAIL_SCA_TO_TYPEREF.keySet().size()];
            Iterator<Integer> it = Constants.EMAIL_SCA_TO_TYPEREF.keySet().iterator();
            int i = 0;
            while(it.hasNext())
            {
                ids[i] = ((it.next())).intValue();
                i++;
            }
            return ids;
        }
    }

    /**
     * Adds named e-mail fields, parsed like Telephone but from EMAIL_TYPE_TO_STR, and treats field
     * -118 separately.
     */
    protected class Email extends EmailSCA implements IStringFieldHandler
    {
        /**
         * Set only from field -118: the raw value, the same value without its display name, and
         * the charset and encoding it arrived with.
         */
        protected String prefEmail = null;
        protected String prefNoDisp = null;
        protected String prefEmailCharSet;
        protected String prefEmailEncoding;
        protected Property emptyProp = null;
        protected Email() { super(); }

        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // Field -118 is kept in the pref fields instead of a slot; it still schedules
            // postProcess, yet set reports false for it.
            if ((field instanceof Integer) && (((Integer)field).intValue() == -118))
            {
                prefEmail = value.toString();
                prefNoDisp = StringUtil.removeDisplayName(value.toString());
                prefEmailCharSet = charset;
                prefEmailEncoding = encoding;
                addPostProcess(this);
                return false;
            }
            else
            {
                return super.set(field, value, charset, encoding);
            }
        }

        protected int getRef(Object field, int type)
        {
            if (!(field instanceof String))
                return super.getRef(field, type);
            else
            {
                String strField = (String)field;
                // Same reference parsing as Telephone.getRef, using the e-mail prefix and suffix
                // of the type already found.
                int ref = Integer.parseInt(strField.substring(Constants.EMAIL_TYPE_TO_STR[type][0].length(), strField.length() - Constants.EMAIL_TYPE_TO_STR[type][1].length()));
                return ref;
            }
        }
        protected int getType(Object field)
        {
            if (!(field instanceof String))
                return super.getType(field);
            else
            {
                String fieldName = (String) field;
                // Returns the first e-mail type whose prefix and suffix fit with one or two
                // characters between them, or -1.
                for (int i = 0; i < Constants.EMAIL_TYPE_TO_STR.length; i++)
                {
                    int lengthOf1DigitStr = Constants.EMAIL_TYPE_TO_STR[i][0].length() + 
                        Constants.EMAIL_TYPE_TO_STR[i][1].length() + 1;
                    int lengthOf2DigitStr = lengthOf1DigitStr + 1;  // add one for two digit string
                    if ( (fieldName.length() >= lengthOf1DigitStr)
                        && (fieldName.length() <= lengthOf2DigitStr)
                        && fieldName.startsWith(Constants.EMAIL_TYPE_TO_STR[i][0])
                        && fieldName.endsWith(Constants.EMAIL_TYPE_TO_STR[i][1]))
                    {
                        return i;
                    }
                }
                return -1;
            }
        }
        public boolean matches(String fieldName)
        {
            return getType(fieldName) >= 0;
        }
    }

    /**
     * Matches only the name TZ; getIDs returns null, so it is reached solely through the string
     * list.
     */
    protected final class Timezone implements IStringFieldHandler
    {
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            makeProperty("TZ", value.toString(), charset, encoding);
            return true;
        }
        public int[] getIDs()
        {
            return null;
        }
        public boolean matches(String fieldName)
        {
            return "TZ".equals(fieldName);
        }
    }

    protected final class Label implements IStringFieldHandler
    {
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            String fieldName = (String) field;
            Property prop = makeProperty("LABEL", value.toString(), charset, encoding);
            // Work Label and Home Label add a TYPE; Other Label is emitted without one.
            if ("Work Label".equals(fieldName))
                setPropertyType(prop, "WORK");
            else if ("Home Label".equals(fieldName))
                setPropertyType(prop, "HOME");
            return true;
        }
        public int[] getIDs()
        {
            return null;
        }
        public boolean matches(String fieldName)
        {
            return "Work Label".equals(fieldName)
                || "Home Label".equals(fieldName)
                || "Other Label".equals(fieldName);
        }
    }

    /**
     * Numeric field -47 becomes TITLE with reference number 1.
     */
    protected abstract class TitleSCA extends ActionFieldHandler
    {
        public static final String PROP_NAME = "TITLE";

        protected TitleSCA() { super(); }

        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            Property prop = makeProperty(PROP_NAME, value.toString(), charset, encoding);
            setOptionalReferenceNum(prop, 1);
            return true;
        }
        public int[] getIDs() { return new int[]{-47}; }
    }

    protected final class Title extends TitleSCA implements IStringFieldHandler
    {
        protected Title() { super(); }

        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            if (!(field instanceof String))
                return super.set(field, value, charset, encoding);
            else
            {
                Property prop = makeProperty(PROP_NAME, value.toString(), charset, encoding);
                // The reference follows the 10-character prefix "Job Title "; example: "Job Title
                // 2" gives reference 2.
                int ref = Integer.parseInt(((String)field).substring("Job Title ".length()));
                setOptionalReferenceNum(prop, ref);
                return true;
            }
        }
        public boolean matches(String fieldName)
        {
            // The prefix is 10 characters, so only names of 11 or 12 characters, one or two after
            // the prefix, match.
            return (fieldName.length() >= "Job Title ".length() + 1)
                && (fieldName.length() <= "Job Title ".length() + 2)
                && fieldName.startsWith("Job Title ");
        }
    }

    /**
     * Collects company, department and office from separate fields and emits one ORG in
     * postProcess, keeping the first non-empty charset and encoding.
     */
    protected class Organization implements IActionFieldHandler, PostProcessor
    {
        public static final String PROP_NAME = "ORG";
        public static final int FIELD_ID = -4;
        public static final int FIELD_ID_2 = -135;
        public static final int FIELD_ID_3 = -158;

        protected String company = "";
        protected String department = "";
        protected String office = "";
        protected String charset = null;
        protected String encoding = null;

        public boolean set(Object field, RawValue value, String _charset, String _encoding)
        {
            String strValue = value.toString();
            if (strValue == null)
                return false;
            
            // update field
            switch (((Integer) field).intValue())
            {
                // Ids -158 office, -135 department and -4 company; any other id stores nothing.
                case FIELD_ID_3:
                    office = strValue;
                    break;
                case FIELD_ID_2:
                    department = strValue;
                    break;
                case FIELD_ID:
                    company = strValue;
                    break;
                default:
            }
            // handle _charset and make sure no one else has set it
            if ((charset == null || charset.equals("")))
                charset = _charset;
            // handle encoding and make sure no one has set it
            if ((encoding == null || encoding.equals("")))
                encoding = _encoding;
            // add postProcess, if it's not already there
            addPostProcess(this);
            return true;
        }

        public void postProcess()
        {
            // Part order is company, department, office; parts never received stay empty.
            makeStructuredProperty(PROP_NAME, new String[] { company, department, office }, charset, encoding);
        }

        public int[] getIDs()
        {
            return new int[]
            { FIELD_ID, FIELD_ID_2, FIELD_ID_3 };
        }
    }

    protected class Category implements IActionFieldHandler
    {
        public static final String PROP_NAME = "CATEGORIES";
        public static final String PROP_NAME_2 = "X-STARFISH-CATEGORIES";
            
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // version2() selects the X-STARFISH-CATEGORIES name instead of CATEGORIES; the value
            // is passed through unchanged.
            if (maker.version2())
            {
                makeProperty(PROP_NAME_2, value.toString(), charset, encoding);
            }
            else
            {
                makeProperty(PROP_NAME, value.toString(), charset, encoding);
            }
            return true;
        }

        public int[] getIDs() { return new int[]{-46}; }
    }

    protected final class Notes implements IActionFieldHandler
    {
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // Field -45 becomes NOTE with the value text unchanged.
            makeProperty("NOTE", value.toString(), charset, encoding);
            return true;
        }
        public int[] getIDs() { return new int[]{-45}; }
    }

    protected final class SoundAudio implements IActionFieldHandler
    {
        public static final String PROP_NAME = "SOUND";

        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // The bytes are base64-encoded here, unlike Photo, but no ENCODING parameter is added
            // unless the caller passed one; false when the device lacks SOUND.
            return null != makeOptionalProperty(PROP_NAME, Property.Encodings.base64Encode(value.getByteValue()),
                            charset, encoding);
        }
        public int[] getIDs() { return new int[]{-126}; }
    }

    /**
     * Builds a SOUND property holding a five-part name from the named fields SOUND_X-IRMC-N_LAST,
     * _FIRST, _MIDDLE, _TITLE and _SUFFIX; it has no numeric ids.
     */
    protected final class SoundText extends ActionFieldHandler implements IStringFieldHandler, PostProcessor
    {
        private String last_name = "";
        private String first_name = "";
        private String middle_name = "";
        private String title = "";
        private String suffix = "";
        private String charset = null;
        private String encoding = null;
            
        public static final int TYPE_LAST_NAME = 0;
        public static final int TYPE_FIRST_NAME = 1;
        public static final int TYPE_MIDDLE_NAME = 2;
        public static final int TYPE_TITLE = 3;
        public static final int TYPE_SUFFIX = 4;
            
        /**
         * Written by matches and read by set, so set must follow a successful matches on the same
         * name, as process does; while it is -1, set stores nothing.
         */
        private int type = -1;
        
        public static final String PROP_NAME = "SOUND";
        public static final String PARM_NAME = "X-IRMC-N";

        protected SoundText() { super(); }

        public boolean set(Object field, RawValue value, String _charset, String _encoding)
        {
            // Nothing is stored unless the device lists X-IRMC-N as a SOUND parameter.
            if(!isSupported(PROP_NAME, PARM_NAME)) return false;
            
            if (value == null)
                return false;

            String strValue = value.toString();
            if (strValue == null)
                return false;
            
            // update field
            switch (type)
            {
                case TYPE_LAST_NAME:
                    last_name = strValue;
                    break;
                case TYPE_FIRST_NAME:
                    first_name = strValue;
                    break;
                case TYPE_MIDDLE_NAME:
                    middle_name = strValue;
                    break;
                case TYPE_TITLE:
                    title = strValue;
                    break;
                case TYPE_SUFFIX:
                    suffix = strValue;
                    break;
                default:
            }
            // handle _charset and make sure no one else has set it
            if ((charset == null || charset.equals("")))
                charset = _charset;
            // handle encoding and make sure no one has set it
            if ((encoding == null || encoding.equals("")))
                encoding = _encoding;
            // add postProcess, if it's not already there
            addPostProcess(this);
            return true;
        }

        public void postProcess()
        {
            Property prop = makeStructuredProperty(PROP_NAME, new String[] { last_name, first_name, middle_name, title, suffix }, charset, encoding);
            // TYPE=X-IRMC-N is added without a further check; support was already tested in set.
            setPropertyType(prop, "X-IRMC-N");
        }

        public int[] getIDs()
        {
            return null;
        }
            
        /**
         * Besides answering, records the part for the following set; a name that does not match
         * leaves type as it was.
         */
        public boolean matches(String fieldName)
        {
            if (fieldName.equals("SOUND_X-IRMC-N_LAST"))
            {
                type = TYPE_LAST_NAME;
                return true;
            }
            else if (fieldName.equals("SOUND_X-IRMC-N_FIRST"))
            {
                type = TYPE_FIRST_NAME;
                return true;
            }
            else if (fieldName.equals("SOUND_X-IRMC-N_MIDDLE"))
            {
                type = TYPE_MIDDLE_NAME;
                return true;
            }
            else if (fieldName.equals("SOUND_X-IRMC-N_TITLE"))
            {
                type = TYPE_TITLE;
                return true;
            }
            else if (fieldName.equals("SOUND_X-IRMC-N_SUFFIX"))
            {
                type = TYPE_SUFFIX;
                return true;
            }
            return false;
        }
    }

    protected final class WebPage implements IActionFieldHandler
    {
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            Property prop = makeProperty("URL", value.toString(), charset, encoding);
            // WEB_HOME and WEB_WORK add a TYPE; WEB_OTHER gives a URL without one.
            if (Constants.WEB_HOME == ((Integer) field).intValue())
                setPropertyType(prop, "HOME");
            else if (Constants.WEB_WORK == ((Integer) field).intValue())
                setPropertyType(prop, "WORK");
            return true;
        }
        public int[] getIDs() { return new int[]{Constants.WEB_OTHER, Constants.WEB_HOME, Constants.WEB_WORK}; }
    }

    protected final class PublicKey implements IStringFieldHandler
    {
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            makeProperty("KEY", value.toString(), charset, encoding);
            return true;
        }
        public int[] getIDs()
        {
            return null;
        }
        public boolean matches(String fieldName)
        {
            // Only the exact name Public Key matches; the value becomes KEY unchanged.
            return "Public Key".equals(fieldName);
        }
    }

    protected final class User extends ActionFieldHandler
    {
        public static final String PROP_NAME = "X-STARFISH-USER";

        protected User() { super(); }

        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // Nothing is emitted or recorded when the device lacks X-STARFISH-USER.
            Property prop = makeOptionalProperty(PROP_NAME, value.toString(), charset, encoding);
            if (prop == null)
                return false;
            // USER_SCA_TO_REF maps each user field id to its reference number, which becomes one
            // of the two reference parameters.
            int ref = (Constants.USER_SCA_TO_REF.get(field)).intValue();
            setOptionalReferenceNum(prop, ref);
            return true;
        }
        public int[] getIDs()
        {
            // Lists every key of USER_SCA_TO_REF, so all user field ids route here.
            int[] ids = new int[Constants.USER_SCA_TO_REF.keySet().size()];
            Iterator<Integer> it = Constants.USER_SCA_TO_REF.keySet().iterator();
            int i = 0;
            while(it.hasNext())
            {
                ids[i] = (it.next()).intValue();
                i++;
            }
            return ids;
        }
    }

    protected final class Account implements IActionFieldHandler
    {
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // Field -134; false when the device does not list the account property.
            return null != makeOptionalProperty("X-STARFISH-ACCOUNT", value.toString(), charset, encoding);
        }
        public int[] getIDs()
        {
            return new int[]{-134};
        }
    }

    protected final class CallbackPhone implements IActionFieldHandler
    {
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // Field -132; false when the device does not list the callback-number property.
            return null != makeOptionalProperty("X-STARFISH-CALLBACKNUM", value.toString(), charset, encoding);
        }
        public int[] getIDs() { return new int[]{-132}; }
    }

    protected final class Profession implements IActionFieldHandler
    {
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // Field -160 becomes ROLE without any capability check.
            makeProperty("ROLE", value.toString(), charset, encoding);
            return true;
        }
        public int[] getIDs() { return new int[]{-160}; }
    }

    protected final class YomiCompanyName implements IActionFieldHandler
    {
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            // Field -183; false when the device does not list the property.
            return null != makeOptionalProperty("X-STARFISH-YOMIORG", value.toString(), charset, encoding);
        }
        public int[] getIDs() { return new int[]{-183}; }
    }

    protected class YomiName implements IActionFieldHandler, PostProcessor
    {
        protected String last_name = "";
        protected String first_name = "";
        protected String charset = null;
        protected String encoding = null;

        public boolean set(Object field, RawValue value, String _charset, String _encoding)
        {
            String strValue = value.toString();
            if (strValue == null)
                return false;
            // -185 fills the last name; any other id, which through getIDs can only be -184, fills
            // the first name.
            if (-185 == ((Integer) field).intValue())
                last_name = strValue;
            else
                first_name = strValue;
            // handle _charset and make sure no one else has set it
            if ((charset == null || charset.equals("")))
                charset = _charset;
            // handle encoding and make sure no one has set it
            if ((encoding == null || encoding.equals("")))
                encoding = _encoding;
            // add postProcess, if it's not already there
            addPostProcess(this);
            return true;
        }

        public int[] getIDs()
        {
            return new int[]
            { -185, -184 };
        }

        public void postProcess()
        {
            // Emitted only if the device lists X-STARFISH-YOMIN; part order is last then first.
            makeOptionalStructuredProperty("X-STARFISH-YOMIN", new String[] { last_name, first_name }, charset, encoding);
        }
    }

    /**
     * Maps the contact's unique id (field -265) to the UID property.
     */
    protected final class UID implements IActionFieldHandler
    {
        public boolean set(Object field, RawValue value, String charset, String encoding)
        {
            makeProperty("UID", value.toString(), charset, encoding);
            return true;
        }

        public int[] getIDs() { return new int[]{-265}; }
    }

    protected ActionToVCardFields(UpdateContact _contactObject, VCardMaker _maker, Map<String, String> _ctcap)
    {
        // The inherited fields are set before any handler is registered, because handlers use
        // maker and ctcap through this instance.
        contactObject = _contactObject;
        maker = _maker;
        ctcap = _ctcap;

        // Text cells
        addHandler(new FileAsName());
        addHandler(new Name());
        addHandler(new Birthday());

        // Audiovisual cells
        addHandler(new Photo());

        // Address cells
        addHandler(new Address());
        addHandler(new WorkAddress());
        addHandler(new HomeAddress());
        addHandler(new MailingAddress());

        // Telephone and e-mail cells
        addHandler(new Telephone());
        // Email is registered after Telephone, so in the string list it is tried before Telephone.
        addHandler(new Email());
        addHandler(new Timezone());
        addHandler(new Label());

        // Free-for-all text cells
        addHandler(new Title());
        addHandler(new Organization());
        addHandler(new Category());
        addHandler(new Notes());

        // Sound cells
        addHandler(new SoundAudio());
        // SoundText is a name handler only; SoundAudio above covers the numeric SOUND field.
        addHandler(new SoundText());

        // Misc
        addHandler(new WebPage());
        addHandler(new PublicKey());
        addHandler(new User());
        addHandler(new Account());
        addHandler(new CallbackPhone());
        addHandler(new Profession());
        addHandler(new YomiCompanyName());
        addHandler(new YomiName());
        
        // Registered last; its single id -265 does not appear among the other handlers' fixed ids.
        addHandler(new UID());
    }

    /**
     * Used by the address, phone and e-mail handlers to choose lower-case TYPE values for version
     * 4 output.
     */
    public static String getPref(DispatchThreadData dtData) {
		/* Reads the vCard 4 format device preference; falls back to "0" when it cannot be read. */
		CAFSession caf = dtData.getCAFSession();
		String pref = null;
		// dtData.getCAFSession() runs before the try, so a null dtData still throws; only a
		// NullPointerException inside the try, such as from a null session, becomes "0".
		try {
			pref = caf
					.getDevicePreference(DevProfileConstants.VCard4Format[0]);
		} catch (NullPointerException e) {
			pref = "0";
		}
		// Callers compare with "1".equals(pref), so a null result is treated the same as "0".
		return pref;
	}
            
}
