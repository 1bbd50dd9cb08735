/*
 * Turns a contact's field values into ActiveSync contact XML, one field per call, under the
 * changes element passed to the factory. The constructor registers a handler under each integer
 * field ID that handler reports. process takes out the handler for the given field and calls its
 * set method, which writes one or more subelements. Most writes go through makeOptionalElement,
 * which skips names that isSupportedNode rejects and also skips null or empty values. The Email
 * handler keeps state across calls so that a primary address and the numbered addresses end up in
 * the right slots.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ActionToASContact extends AbstractXToElement {

	/**
	 * Set once in the constructor from the device type. The Email handler's ids initializer reads
	 * it when that handler is built, and it decides which of fields -5 and -39 fills
	 * Email1Address.
	 */
	boolean windowsAS = false;		// Is this a windows device that supports Windows ActiveSync
	final DeviceType devType;

	/**
	 * devType is final, so this otherwise empty constructor still has to assign it, and it leaves
	 * it null.
	 */
	private ActionToASContact() {
		devType = null;
	}
	
	/**
	 * Public entry point, since both constructors are private; it only forwards its arguments.
	 */
	public static ActionToASContact newInstance(UpdateContact _contactObject,
			Element changes, Map<String,String> _ctcap, int activeSyncVersion, DeviceType devType) 
	{
		return new ActionToASContact(_contactObject, changes, _ctcap, activeSyncVersion, devType);
	}

	private ActionToASContact(UpdateContact _contactObject,
			Element changes, Map<String,String> _ctcap, int _activeSyncVersion, DeviceType _devType) 
	{
		contactObject = _contactObject;
		xmlElements = changes;
		// The capability map is copied into a new HashMap, so later changes to the caller's map
		// are not seen here; a null map fails in the HashMap constructor.
		ctcap = new HashMap<String,String>(_ctcap);
		activeSyncVersion = _activeSyncVersion;
		devType = _devType;
		// This has to run before addHandler(new Email()) further down, because Email's ids array
		// is filled from windowsAS when that handler is constructed; moving it later would build
		// the Email ids with windowsAS still false. A null device type throws here.
		windowsAS = _devType.isWindowsActiveSyncDevice();
		
		// Each handler is stored once for every ID it returns from getIDs, so several keys can
		// share one handler instance and its state. If two handlers ever reported the same ID, the
		// later registration would replace the earlier one.
		addHandler(new FileAsName());
		addHandler(new Name());
		addHandler(new Birthday());
		addHandler(new Photo());
		addHandler(new OtherAddress());
		addHandler(new WorkAddress());
		addHandler(new HomeAddress());
		addHandler(new Telephones());
		addHandler(new Email());
		addHandler(new Title());
		addHandler(new Organization());
		addHandler(new Category());
		addHandler(new Notes());
		addHandler(new WebPage());
		addHandler(new Anniversary());
		addHandler(new Spouse());
		addHandler(new Children());
		addHandler(new Account());
		addHandler(new AssistantName());
		addHandler(new CustomerID());
		addHandler(new GovernmentID());
		addHandler(new ManagerName());
		addHandler(new YomiCompanyName());
		addHandler(new YomiName());
		addHandler(new IMAddress());
	}
	
	/**
	 * Returns null for a null or empty value without touching the document. Handlers return that
	 * null check as their result, so an empty field reports false.
	 */
	protected Element makeElement(String name, String value, String currentNameSpace) {
		if (null == value || value.equals("")) {
			return null;
		}
		Element el = ActiveSyncDTD.DTD.makeSubelement(xmlElements, name, currentNameSpace, value);
		return el;
	}
	
	/**
	 * Unlike makeElement, this adds the element whatever the content, so callers use it for
	 * parents that get children afterwards.
	 */
	protected Element makeContainer(String name, String currentNameSpace) {
		Element el = ActiveSyncDTD.DTD.makeSubelement(xmlElements, name, currentNameSpace);
		return el;
	}
	
	/**
	 * Same empty-value rule as above, but the child goes under the given container instead of
	 * under xmlElements.
	 */
	protected Element makeElement(Element container, String name, String value, String currentNameSpace) {
		if (null == value || value.equals("")) {
			return null;
		}
		Element el = ActiveSyncDTD.DTD.makeSubelement(container, name, currentNameSpace, value);
		return el;
	}
	
	/**
	 * Fields the device does not support come back as null just like empty values, so a handler's
	 * false can mean either case.
	 */
	protected final Element makeOptionalElement(String name, String value, String currentNameSpace) {
		if (!isSupportedNode(name)) {
			return null;
		}
		return makeElement(name, value, currentNameSpace);
	}
	
	protected final Element makeOptionalContainer(String name, String currentNameSpace) {
		if (!isSupportedNode(name)) {
			return null;
		}
		return makeContainer(name, currentNameSpace);
	}
	
	/**
	 * Returns false for a null value, for a field with no registered handler, or when the handler
	 * reports nothing written.
	 */
	public boolean process(Object field, RawValue value, String charset,
			String encoding) {
		if (null == value) {
			return false;
		}
		// The handler is removed under this one key rather than looked up, so each field ID is
		// handled at most once per instance; a second call for the same field returns false. Its
		// other IDs stay registered.
		final IActionFieldHandler fh = removeHandler(field);
		if (null != fh) {
			return fh.set(field, value, charset, encoding);
		}
		return false;
	}
	
	/**
	 * The int keys are boxed on insert, so process only finds a handler when the field it gets is
	 * an Integer, which is also what every handler casts field to.
	 */
	protected final void addHandler(IActionFieldHandler handler) {
		int[] keys = handler.getIDs();
		if (null != keys) {
			for(int i=0; i<keys.length;i++) {
				propertyHandlers.put(keys[i], handler);
			}
		}
	}

	/**
	 * Removes every key the handler reports; Integer.valueOf gives the same boxed key that
	 * addHandler stored.
	 */
	protected final void removeHandler(IActionFieldHandler handler) {
		int[] keys = handler.getIDs();
		if (null != keys) {
			for(int i=0; i<keys.length;i++) {
				propertyHandlers.remove(Integer.valueOf(keys[i]));
			}
		}
	}

	/**
	 * Java picks this overload whenever the argument's static type is Object, as in process, so
	 * only the one key is removed.
	 */
	protected IActionFieldHandler removeHandler(Object field) {
		return (IActionFieldHandler) propertyHandlers.remove(field);
	}

	
	/**
	 * Writes Anniversary from a compact date value.
	 */
	protected final class Anniversary implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			if (null == value) {
				return false;
			}
		
			String date = value.toString();
			// Shorter values cannot hold year, month and day, so they are rejected before any
			// substring call could throw.
			if (null == date || 8 > date.length()) {
				return false;
			}
			// Only the first eight characters are used: "19850412" and "19850412T120000" both
			// become "1985-04-12T00:00:00.000Z".
			date = date.substring(0,4) + "-" + date.substring(4,6) + "-" + date.substring(6,8) +
				"T00:00:00.000Z";  //$NON-NLS-1$//$NON-NLS-2$
			final Element el = makeOptionalElement("Anniversary", date, "Contacts:");
			return null != el;
		}
		
		public int[] getIDs() {
			final int [] list = { -48 };
			return list;
		}
	}
	
	/**
	 * Same date conversion as Anniversary, written as Birthday.
	 */
	protected final class Birthday implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			if (null == value) {
				return false;
			}
		
			String date = value.toString();
			if (null == date || 8 > date.length()) {
				return false;
			}
			date = date.substring(0,4) + "-" + date.substring(4,6) + "-" + date.substring(6,8) +
				"T00:00:00.000Z";
			final Element el = makeOptionalElement("Birthday", date, "Contacts:");
			return null != el;
		}
		
		public int[] getIDs() {
			final int [] list = { -32 };
			return list;
		}
	}

	
	/**
	 * Each position in ids matches one branch in set, so the array order and the branches must
	 * change together. getIDs returns this same array.
	 */
	protected class Telephones implements IActionFieldHandler {
		
		protected int ids [] = {
				-6, -35, -50, 
				-27, -7, -36, 
				-28, -56, -9, -10, 
				-130, -161
			};
		
		public boolean set(Object field, RawValue value,
				String _charset, String _encoding) {
			// No null check here, because process has already returned false for a null value.
			final String strValue = value.toString();
			final int id = ((Integer) field).intValue();

			if (id==ids[0]) { // Business Phone
				final Element el = makeOptionalElement("BusinessPhoneNumber", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[1]) { // Business Phone 2 
				final Element el = makeOptionalElement("Business2PhoneNumber", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[2]) { // Company Main Phone
				final Element el = makeOptionalElement("CompanyMainPhone", strValue, "Contacts2:");
				return null != el;		
			}
			
			else if (id==ids[3]) { // Business Fax
				final Element el = makeOptionalElement("BusinessFaxNumber", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[4]) { // Home Phone 
				final Element el = makeOptionalElement("HomePhoneNumber", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[5]) { // Home Phone 2
				final Element el = makeOptionalElement("Home2PhoneNumber", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[6]) { // Home Fax
				final Element el = makeOptionalElement("HomeFaxNumber", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[7]) { // Mobile Phone
				final Element el = makeOptionalElement("MobilePhoneNumber", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[8]) { // Car Phone
				final Element el = makeOptionalElement("CarPhoneNumber", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[9]) { // Pager
				final Element el = makeOptionalElement("PagerNumber", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[10]) { // Assistant Phone Number
				final Element el = makeOptionalElement("AssistnamePhoneNumber", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[11]) { // Radio Phone Number
				final Element el = makeOptionalElement("RadioPhoneNumber", strValue, "Contacts:");
				return null != el;		
			}
			
			// Not reached for the registered IDs, since each ID in ids has its own branch above.
			return false;
		}
		
		public int[] getIDs() {
			return ids;
		}
	}

	/**
	 * Maps the five business address fields to their Contacts elements by their position in ids.
	 */
	protected class WorkAddress implements IActionFieldHandler {
		
		protected int ids [] = {
			-12, -15, -16, -17, 
			-18
		};

		public boolean set(Object field, RawValue value, String _charset, String _encoding) {
			final String strValue = value.toString();
			final int id = ((Integer) field).intValue();
			
			if (id==ids[0]) { // Business Street
				final Element el = makeOptionalElement("BusinessStreet", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[1]) { // Business City
				final Element el = makeOptionalElement("BusinessCity", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[2]) { // Business Province
				final Element el = makeOptionalElement("BusinessState", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[3]) { // Business Zip Code
				final Element el = makeOptionalElement("BusinessPostalCode", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[4]) { // Business Country
				final Element el = makeOptionalElement("BusinessCountry", strValue, "Contacts:");
				return null != el;		
			} 
			
			return false;
		}
		
		public int[] getIDs() {
			return ids;
		}
	}
	
	/**
	 * Same pattern as WorkAddress for the home address fields.
	 */
	protected class HomeAddress implements IActionFieldHandler {
		
		protected int ids [] = {
			-19, -22, -23, -24, 
			-25
		};

		public boolean set(Object field, RawValue value, String _charset, String _encoding) {
			final String strValue = value.toString();
			final int id = ((Integer) field).intValue();
			
			if (id==ids[0]) { // Home Street
				final Element el = makeOptionalElement("HomeStreet", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[1]) { // Home City
				final Element el = makeOptionalElement("HomeCity", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[2]) { // Home Province
				final Element el = makeOptionalElement("HomeState", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[3]) { // Home Zip Code
				final Element el = makeOptionalElement("HomePostalCode", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[4]) { // Home Country
				final Element el = makeOptionalElement("HomeCountry", strValue, "Contacts:");
				return null != el;		
			} 
			
			return false;
		}

		public int[] getIDs() {
			return ids;
		}

	}
	
	/**
	 * Returns true even when FileAs was skipped as empty or unsupported, so process reports
	 * success for this field either way.
	 */
	protected final class FileAsName implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			final String strValue = value.toString();
			makeOptionalElement("FileAs", strValue, "Contacts:");
			return true;
		}
		
		public int[] getIDs() {
			int [] ids = { -213 };
			return ids;
		}
	}
	
	/**
	 * The switch on these constants covers every ID getIDs reports. Nickname goes to the Contacts2
	 * namespace and the rest to Contacts.
	 */
	protected class Name implements IActionFieldHandler {
		public final static int FIELD_ID =  -1;
		public final static int FIELD_ID_2 = -2;
		public final static int FIELD_ID_3 = -3;
		public final static int FIELD_ID_4 = -11;
		public final static int FIELD_ID_5 = -166;
		public final static int FIELD_ID_6 = -53;
		
		public boolean set(Object field, RawValue value, String _charset,
				String _encoding) {
			final String strValue = value.toString();
			Element el = null;
			final int id = ((Integer) field).intValue();

			switch(id) {
				case FIELD_ID:  // Lastname
					el = makeOptionalElement("LastName", strValue, "Contacts:");
					return null != el;		
				case FIELD_ID_2:  // Firstname
					el = makeOptionalElement("FirstName", strValue, "Contacts:");
					return null != el;		
				case FIELD_ID_3:  // Middle Name
					el = makeOptionalElement("MiddleName", strValue, "Contacts:");
					return null != el;		
				case FIELD_ID_4:  // Title
					el = makeOptionalElement("Title", strValue, "Contacts:");
					return null != el;		
				case FIELD_ID_5:  // Suffix
					el = makeOptionalElement("Suffix", strValue, "Contacts:");
					return null != el;		
				case FIELD_ID_6:  // NickName
					el = makeOptionalElement("NickName", strValue, "Contacts2:");
					return null != el;		
			}
			
			// Reached only for an ID outside the six constants.
			return false;
		}
		
		public int[] getIDs() {
			final int[] list = { FIELD_ID, FIELD_ID_2, FIELD_ID_3, FIELD_ID_4, FIELD_ID_5, FIELD_ID_6 };
			return list;
		}
	}

	/**
	 * Field -47 becomes JobTitle. Field -11, handled by Name, writes Title.
	 */
	protected final class Title implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			final String strValue = value.toString();
			final Element el = makeOptionalElement("JobTitle", strValue, "Contacts:");
			return null != el;	
		}
		
		public int[] getIDs() {
			final int [] list = { -47 };
			return list;
		}
	}
	
	/**
	 * Writes the picture value after removing one trailing line break.
	 */
	protected final class Photo implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			String val = value.toString();
			if (null == val || val.isEmpty()) {
				return false;
			}
			
			// Only a single final CRLF is removed: "abc\r\n" becomes "abc", and "abc\r\n\r\n"
			// becomes "abc\r\n".
			if (val.endsWith("\r\n")) {
				val = val.substring(0,val.length()-2);
			}
			
			final Element el = makeOptionalElement("Picture", val, "Contacts:");
			return null != el;	
		}
		
		public int[] getIDs() {
			final int [] list = { -55 };
			return list;
		}
	}
	
	/**
	 * Maps the five other-address fields to Contacts elements, using the constants in the same
	 * order as the branches.
	 */
	protected class OtherAddress implements IActionFieldHandler {

		public final static int FIELD_ID_1 = -101;
		public final static int FIELD_ID_2 = -104;
		public final static int FIELD_ID_3 = -105;
		public final static int FIELD_ID_4 = -106;
		public final static int FIELD_ID_5 = -107;
		
		protected int ids [] = {
				FIELD_ID_1, FIELD_ID_2, FIELD_ID_3, FIELD_ID_4, FIELD_ID_5,
			};
		
		public boolean set(Object field, RawValue value, String _charset, String _encoding) {
			final String strValue = value.toString();
			final int id = ((Integer) field).intValue();
			
			if (id==ids[0]) { // Other Street
				final Element el = makeOptionalElement("OtherStreet", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[1]) { // Other City
				final Element el = makeOptionalElement("OtherCity", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[2]) { // Other State
				final Element el = makeOptionalElement("OtherState", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[3]) { // Other Postal Code
				final Element el = makeOptionalElement("OtherPostalCode", strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id==ids[4]) { // Other Country
				final Element el = makeOptionalElement("OtherCountry", strValue, "Contacts:");
				return null != el;		
			} 
			
			return false;
		}
		
		public int[] getIDs() {
			return ids;
		}
	}
	

	/**
	 * Single-field handler: field -31 becomes Spouse.
	 */
	protected final class Spouse implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			final String strValue = value.toString();
			final Element el = makeOptionalElement("Spouse", strValue, "Contacts:");
			return null != el;	
		}
		
		public int[] getIDs() {
			final int [] list = { -31 };
			return list;
		}
	}

	
	/**
	 * Both -30 and -49 are written as WebPage, and each ID is its own key, so a contact with both
	 * can produce two WebPage elements.
	 */
	protected final class WebPage implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			final String strValue = value.toString();
			final Element el = makeOptionalElement("WebPage", strValue, "Contacts:");
			return null != el;	
		}
		
		public int[] getIDs() {
			final int [] list = { -30, -49 };
			return list;
		}
	}
	
	/**
	 * Single-field handler: field -183 becomes YomiCompanyName.
	 */
	protected final class YomiCompanyName implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			final String strValue = value.toString();
			final Element el = makeOptionalElement("YomiCompanyName", strValue, "Contacts:");
			return null != el;	
		}
		
		public int[] getIDs() {
			final int [] list = { -183 };
			return list;
		}
	}
	
	/**
	 * Any ID other than -185 is written as YomiFirstName; only -184 is registered for that branch.
	 */
	protected class YomiName implements IActionFieldHandler {
		
		public boolean set(Object field, RawValue value, String _charset,
				String _encoding) {
			final String strValue = value.toString();
			final int id = ((Integer) field).intValue();
			
			if (id==-185) { // Yomi Last Name
				final Element el = makeOptionalElement("YomiLastName", strValue, "Contacts:");
				return null != el;		
			} else {
				final Element el = makeOptionalElement("YomiFirstName", strValue, "Contacts:");
				return null != el;		
			}
		}
		
		public int[] getIDs() {
			final int[] list = { -185, -184 };
			return list;
		}
	}

	/**
	 * Account, CustomerID, GovernmentID and ManagerName each map one field to an element in the
	 * Contacts2 namespace.
	 */
	protected final class Account implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			final String strValue = value.toString();
			final Element el = makeOptionalElement("AccountName", strValue, "Contacts2:");
			return null != el;	
		}
		
		public int[] getIDs() {
			final int [] list = { -134 };
			return list;
		}
	}

	/**
	 * Field -141 becomes CustomerId in the Contacts2 namespace.
	 */
	protected class CustomerID implements IActionFieldHandler {
		
		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			final String strValue = value.toString();
			final Element el = makeOptionalElement("CustomerId", strValue, "Contacts2:");
			return null != el;	
		}
		
		public int[] getIDs() {
			final int [] list = { -141 };
			return list;
		}
	}

	/**
	 * Field -143 becomes GovernmentId in the Contacts2 namespace.
	 */
	protected final class GovernmentID implements IActionFieldHandler {
		
		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			final String strValue = value.toString();
			final Element el = makeOptionalElement("GovernmentId", strValue, "Contacts2:");
			return null != el;	
		}
		
		public int[] getIDs() {
			final int [] list = { -143 };
			return list;
		}
	}
	
	/**
	 * Field -154 becomes ManagerName in the Contacts2 namespace.
	 */
	protected class ManagerName implements IActionFieldHandler {
		
		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			final String strValue = value.toString();
			final Element el = makeOptionalElement("ManagerName", strValue, "Contacts2:");
			return null != el;	
		}
		
		public int[] getIDs() {
			final int [] list = { -154 };
			return list;
		}
	}

	/**
	 * Writes the notes text in a layout that depends on the protocol version.
	 */
	protected final class Notes implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			// An empty text returns false before the support check, so no empty Body container is
			// ever built.
			if (null == value || 1 > value.toString().length()) {
				return false;
			}
			if (!isSupportedNode("Body")) {
				return false;
			}
			
			Element elBody = null;
			
			// At version 120 and above the text goes into an AirSyncBase Body container with Type
			// "1" and a Data child. Below 120 it is a plain Contacts Body element. Either way the
			// method returns true.
			if (120<=activeSyncVersion) {
				elBody = ActiveSyncDTD.DTD.makeSubelement(xmlElements, "Body", "AirSyncBase:");
				ActiveSyncDTD.DTD.makeSubelement(elBody, "Type", "AirSyncBase:", "1");
				ActiveSyncDTD.DTD.makeSubelement(elBody, "Data", "AirSyncBase:", value.toString());
			} else {
				makeOptionalElement("Body", value.toString(), "Contacts:");
			}
			return true;	
		}
		
		public int[] getIDs() {
			final int [] list = { -45 };
			return list;
		}
	}
	
	/**
	 * Single-field handler: field -128 becomes AssistantName.
	 */
	protected final class AssistantName implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			final String strValue = value.toString();
			final Element el = makeOptionalElement("AssistantName", strValue, "Contacts:");
			return null != el;	
		}
		
		public int[] getIDs() {
			final int [] list = { -128 };
			return list;
		}
	}
	
	/**
	 * Returns true in every path, including when nothing is written.
	 */
	protected class Category implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			String [] categories = null;
			final String strValue = value.toString();
			// Categories are written only when activeSyncVersion is above 121; an empty value or
			// an older version returns without writing anything.
			if (null == strValue || strValue.length()<=0 || 121>=activeSyncVersion) {
				return true;
			}

			// A value "a,,b" splits into "a", "", "b". makeElement skips the empty middle piece,
			// so only two Category children are written.
			categories = value.toString().split(",");
			final Element container = makeOptionalContainer("Categories", "Contacts:");
			if (null == container) {
				return true;
			}
			for(int i=0; i<categories.length; i++) {
				makeElement(container, "Category", categories[i], "Contacts:");
			}
			return true;
		}
		
		public int[] getIDs() {
			final int [] list = { -46 };
			return list;
		}
	}
	
	/**
	 * Same comma splitting as Category but with no version limit; each non-empty name becomes a
	 * Child under Children.
	 */
	protected final class Children implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String charset,
				String encoding) {
			String [] children = null;
			final String strValue = value.toString();
			if (null == strValue || strValue.length()<=0) {
				return true;
			}
			
			children = value.toString().split(",");
			// A null container means the device does not support Children, and that still counts
			// as handled.
			final Element container = makeOptionalContainer("Children", "Contacts:");
			if (null == container) {
				return true;
			}
			
			for(int i=0; i<children.length; i++) {
				makeElement(container, "Child", children[i], "Contacts:");
			}
			return true;	
		}
		
		public int[] getIDs() {
			final int [] list = { -33 };
			return list;
		}
	}
	
	/**
	 * Company, department and office each go to their own Contacts element, chosen by the switch
	 * below.
	 */
	protected class Organization implements IActionFieldHandler {
		public static final int FIELD_ID = -4;
		public static final int FIELD_ID_2 = -135;
		public static final int FIELD_ID_3 = -158;
		
		public boolean set(Object field, RawValue value, String _charset,
				String _encoding) {
			Element el = null;
			final String strValue = value.toString();
			final int id = ((Integer) field).intValue();
			switch(id) {
				case FIELD_ID:  // Company
					el = makeOptionalElement("CompanyName", strValue, "Contacts:");
					return null != el;
					
					
				case FIELD_ID_2:  // Department
					el = makeOptionalElement("Department", strValue, "Contacts:");
					return null != el;		
				
				case FIELD_ID_3: // Office
					el = makeOptionalElement("OfficeLocation", strValue, "Contacts:");
					return null != el;		
			}	
			
			// Unlike most handlers, an ID that matches no case reports true here.
			return true;
		}
		
		public int[] getIDs() {
			final int[] list = { FIELD_ID, FIELD_ID_2, FIELD_ID_3 };
			return list;
		}	
	}
	
	/**
	 * Combines up to three numbered address fields and a primary-address field (ids[3]) into
	 * Email1Address to Email3Address. It keeps state across calls because the fields can arrive in
	 * any order.
	 */
	protected class Email implements IActionFieldHandler {

		/**
		 * Built when this handler is constructed, so it uses windowsAS as the constructor set it.
		 * With windowsAS true, -39 fills Email1Address and -5 fills Email2Address; otherwise it is
		 * the reverse.
		 */
		protected int ids [] = { 
				(!windowsAS ? -5 : -39), 
				(!windowsAS ? -39 : -5), 
				-44, 
				-118
			};
		
		/**
		 * The numbered addresses seen so far, by slot, so that a primary value arriving later can
		 * be skipped if it matches one of them.
		 */
		private final String [] values = { null, null, null };
		/**
		 * Set once the ids[0] address arrives; after that the primary field is ignored, because
		 * Email1Address is already taken.
		 */
		private boolean firstEmail = false;
		// the primary value written as Email1Address before the address fields came, and its element
		private String primaryValue = null;
		private Element primary = null;
		
		/**
		 * Takes back the primary written as Email1Address when the first address comes after it,
		 * or another address with the same value does.
		 */
		private void dropPrimary(boolean firstAddress, String address) {
			// Example: the primary "a@x" is written first as Email1Address. If ids[1] then brings
			// "a@x", the primary element is removed so the address appears only as Email2Address.
			// If ids[0] arrives with any value, the primary element is removed whatever its value.
			if (null != primary && (firstAddress || primaryValue.equals(address))) {
				xmlElements.removeChild(primary);
				primary = null;
			}
		}
		
		
		public boolean set(Object field, RawValue value, String _charset,
				String _encoding) {
			final String strValue = value.toString();
			final int id = ((Integer) field).intValue();
			// Both settings are read on every call, so a change takes effect from the next field
			// processed.
			final boolean bAddressCacheEnabled = Configuration.NTS_ADDRESSCACHE_ENABLED_AS_CONTACTS.getBoolean(); 
			final boolean bAddressEncodingEnabled = Configuration.NTS_ADDRESSCACHE_ENCODING_ENABLED_AS.getBoolean();

			// ids[0] sets firstEmail, which stops the ids[3] primary value from being written
			// later. A primary written before it is taken back, so the first address alone fills
			// Email1Address, whichever of the two ids is processed first.
			if (id == ids[0]) { // Internet Address #1
				firstEmail = true;
				values[0] = strValue;
				dropPrimary(true, strValue);
				//encode addresses?
				final Element el = makeOptionalElement("Email1Address", bAddressCacheEnabled ? AddressCacheManager.getInstance().getInternetAddress(strValue, false, false, false, bAddressEncodingEnabled, "AddressConversionContactsS2D"): bAddressEncodingEnabled ? AddressCacheManager.encodeILNTMailSubstitution(strValue, true, false): strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id == ids[1]) { // Internet Address #2
				values[1] = strValue;
				dropPrimary(false, strValue);
				//encode addresses?
				final Element el = makeOptionalElement("Email2Address", bAddressCacheEnabled ? AddressCacheManager.getInstance().getInternetAddress(strValue, false, false, false, bAddressEncodingEnabled, "AddressConversionContactsS2D"): bAddressEncodingEnabled ? AddressCacheManager.encodeILNTMailSubstitution(strValue, true, false): strValue, "Contacts:");
				return null != el;		
			}
			
			else if (id == ids[2]) { // Internet Address #3
				values[2] = strValue;
				dropPrimary(false, strValue);
				//encode?
				final Element el = makeOptionalElement("Email3Address", bAddressCacheEnabled ? AddressCacheManager.getInstance().getInternetAddress(strValue, false, false, false, bAddressEncodingEnabled, "AddressConversionContactsS2D"): bAddressEncodingEnabled ? AddressCacheManager.encodeILNTMailSubstitution(strValue, true, false): strValue, "Contacts:");
				return null != el;		
			}
			
			else if(!firstEmail && id == ids[3]){		
				if (strValue != null) {
					// Compares against each slot in turn; null slots never equal a non-null value,
					// so only addresses that have actually arrived can block the primary.
					for (String compare : values) {
						if (strValue.equals(compare)) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
										"ActionToASContact$Email", "set", 724, 
										0, "Primary already exists in seperate field", strValue, values);
							}
							return true; //primary already in another field
						}
					}
				}
			
				//since another email is not getting populated, go ahead and use primary
				//encode addresses?
				primaryValue = strValue;
				// The element is kept so that dropPrimary can remove it if a matching or first
				// address arrives later. primaryValue holds the raw value for that comparison, not
				// the encoded one.
				primary = makeOptionalElement("Email1Address", bAddressCacheEnabled ? AddressCacheManager.getInstance().getInternetAddress(strValue, false, false, false, bAddressEncodingEnabled, "AddressConversionContactsS2D"): bAddressEncodingEnabled ? AddressCacheManager.encodeILNTMailSubstitution(strValue, true, false): strValue, "Contacts:");
				return null != primary;	
			}
			
			// Also reached for the primary field after firstEmail is set, so a skipped primary
			// still reports true.
			return true;
		}
		
		public int[] getIDs() {
			return ids;
		}
	}
	
	/**
	 * Maps the three IM fields and the MMS field to Contacts2 elements; note that -43 goes to
	 * IMAddress3 and -38 to IMAddress2.
	 */
	protected class IMAddress implements IActionFieldHandler {

		public boolean set(Object field, RawValue value, String _charset,
				String _encoding) {
			final String strValue = value.toString();
			final int id = ((Integer) field).intValue();
			
			if (-29==id) {
				final Element el = makeOptionalElement("IMAddress", strValue,"Contacts2:");
				return null != el;		
			}
			
			if (-43==id) {
				final Element el = makeOptionalElement("IMAddress3", strValue,"Contacts2:");
				return null != el;		
			}
			
			if (-38==id) {
				final Element el = makeOptionalElement("IMAddress2", strValue,"Contacts2:");
				return null != el;		
			}
			
			if (-170 == id) {
				final Element el = makeOptionalElement("MMS", strValue,"Contacts2:");
				return null != el;		
			}
			
			// Not reached for the four registered IDs.
			return false;
		}
		
		public int[] getIDs() {
			final int [] list = { -29, -43, -38, -170 };
			return list;
		}
	}
	
	/**
	 * set receives the field key exactly as process got it, and handlers cast it to Integer.
	 * getIDs supplies every key the handler is registered under.
	 */
	protected interface IActionFieldHandler {
		public boolean set(Object field, RawValue value, String charset, String encoding);
		public int[] getIDs();
	}
}
