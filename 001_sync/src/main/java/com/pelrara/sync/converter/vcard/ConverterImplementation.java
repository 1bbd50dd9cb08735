/*
 * Maps contact fields between an UpdateContact and a vCard through the VCardMaker abstraction, so
 * the same code serves both vCard 3 and vCard 4. toVCard writes a REV property and feeds every
 * stored field through an ActionToVCardFields processor. When the NTS_VCARD_LOOKUP setting is on,
 * it also looks up the contact's e-mail addresses and name in the AddressCacheManager and adds
 * X-LOOKUP properties for matching results. fromVCard works in the other direction: it derives a
 * modification time and passes each vCard property in order to a VCardToActionFields processor.
 * Both directions call postprocess once after the last field.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.Parameter;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ConverterImplementation {
	public static final String X_LOOKUP_ALTFULLNAME = "X-LOOKUP-ALTFULLNAME";
	public static final String X_LOOKUP_CANONICAL = "X-LOOKUP-CANONICAL";
	public static final String X_LOOKUP_INTERNET = "X-LOOKUP-INTERNET";
	public static final String X_LOOKUP_MEMBER_ALTFULLNAME = "X-LOOKUP-MEMBER-ALTFULLNAME";
	public static final String X_LOOKUP_MEMBER_CANONICAL = "X-LOOKUP-MEMBER-CANONICAL";
	public static final String X_LOOKUP_MEMBER_INTERNET = "X-LOOKUP-MEMBER-INTERNET";
	
	public static final String CHARSET_UTF8 = "UTF-8";
	public static final String ENCODING_QP = "QUOTED-PRINTABLE";

	private ConverterImplementation() {}

	public static void toVCard(VCardMaker vcard, UpdateContact ao, Map<String, String> ctcap, DeviceType deviceType) {
		Property prop = vcard.makeProperty("REV");
		prop.setValue(Property.Dates.formatDateTime(ao.getModTime().getDate()));

		Set<Set<String>> setEmailAddressesSets = new HashSet<Set<String>>();
		Set<String> setEmailAddresses = new HashSet<String>();
		String nameFirst = null;
		String nameMiddle= null;
		String nameLast = null;
		boolean isGroup = false;
		
		// Holds the e-mail field ids from EMAIL_SCA_TO_TYPEREF. It is filled only when lookup is
		// enabled and is read only inside the lookup branch, so its zero entries otherwise never
		// matter.
		int[] ids = new int[Constants.EMAIL_SCA_TO_TYPEREF.keySet().size()];
		boolean isVCardLookup = Configuration.NTS_VCARD_LOOKUP.getBoolean();
		
		if (isVCardLookup){
			int i = 0;
			for (Integer val : Constants.EMAIL_SCA_TO_TYPEREF.keySet()){
			    ids[i] = val;
			    i++;
			}
		}
		ActionToVCardFields gf = ActionToVCardFields.newInstance(ao, vcard, ctcap, deviceType);

		// The columns are walked in step: column 0 gives the field, column 1 its value, column 5 a
		// charset and column 6 an encoding. Columns 5 and 6 may be shorter or hold nulls, which
		// leaves charset or encoding null. Column 1 is read with next() for every field.
		Iterator it = ao.getActionObject().getColumn(0).iterator();
		Iterator values = ao.getActionObject().getColumn(1).iterator();
		Iterator its5 = ao.getActionObject().getColumn(5).iterator();
		Iterator its6 = ao.getActionObject().getColumn(6).iterator();
		while (it.hasNext()) {
			RawValue field = (RawValue) it.next();
			RawValue value = (RawValue) values.next();
			String charset = null;
			if (its5.hasNext()) {
				RawValue raw = (RawValue) its5.next();
				if (raw != null) {
					charset = raw.toString();
				}
			}
			String encoding = null;
			if (its6.hasNext()) {
				RawValue raw = (RawValue) its6.next();
				if (raw != null) {
					encoding = raw.toString();
				}
			}
			// An integer field is used as its id directly. A string field is mapped with
			// oldToNewFieldID, and a result of 0 sends the field to the by-name process overload
			// instead.
			int id = 0;
			String strfield = null;
			if (field.isInteger())
				id = field.toInt();
			else {
				strfield = field.toString();
				id = ActionConversion.oldToNewFieldID(strfield);
			}
			if (id != 0) {
				gf.process(id, value, charset, encoding);
				if (isVCardLookup) {
					// The name parts are kept for the full-name lookup further down.
					if (-2 == id){
						nameFirst = value.toString();
					}
					else if (-3 == id){
						nameMiddle = value.toString();
					}
					else if (-1 == id) {
						nameLast = value.toString();
					}
					else if (-311 == id) {
						isGroup = true;
						 List<String> members = Arrays.asList(value.toString().split("\\s*;\\s*"));
						 for (String member : members) {
						 	Set<String> setAddresses = new HashSet<String>();
						 	setAddresses.add(member);
						 	setEmailAddressesSets.add(setAddresses);
						 }
					}
					// Any field whose id is one of the e-mail ids adds its non-empty value to the
					// contact's own address set, and the break stops at the first matching id.
					for (int i = 0; i < ids.length; i++){
						if (id == ids[i]){
							String val = value.toString();
							if (!val.isEmpty()){
								setEmailAddresses.add(val);
							}
							break;
						}
					}
				}
			} else {
				gf.process(strfield, value, charset, encoding);
			}
		}
		gf.postprocess();
		//do VCard Lookup if need it
		if (isVCardLookup) {
			// For a group, only the member sets are looked up, and the collected e-mail field
			// addresses are not used. A non-group contact contributes its addresses as one set.
			if (!isGroup) {
				setEmailAddressesSets.add(setEmailAddresses);
			}
			for (Set<String> setAddresses : setEmailAddressesSets) {
				if (setAddresses.isEmpty()) {
					continue;
				}
				Set<String> setAddressesAdditionalCanonical = new HashSet<String>();
				Set<String> setAddressesAdditionalInternet = new HashSet<String>();
				String nameMember = null;
				// Each address is resolved to a canonical name and then to an internet address,
				// and a pair is offered for output only when both lookups return non-empty
				// strings. nameMember ends as the last address visited, which for a group set is
				// its single member.
				for (String addr : setAddresses) {
					nameMember = addr;
					String canonical = AddressCacheManager.getInstance().getCanonicalName(addr,
							true, true, "VCARD");
					if (null != canonical && !canonical.isEmpty()) {
						String internet = AddressCacheManager.getInstance().getInternetAddress(addr,
								true, false, true, true, false, "VCARD");
						if (null != internet && !internet.isEmpty()){
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.converter.vcard", "ConverterImplementation", "toVCard", 221, 0, "From looking up address "+addr+", found canonical address"
										+ " of "+canonical+" and internet address of "+internet);
								}
							addAddressIfNewAndOtherFound(canonical, internet, setAddresses,
									setAddressesAdditionalCanonical, setAddressesAdditionalInternet);
						}
					}
				}
				//same thing but with the contact's full name
				if (!isGroup) {
					// Builds the full name from the non-empty parts joined by single spaces. For
					// example, first "Ann", no middle and last "Lee" give "Ann Lee". With no
					// parts, no name lookup is made.
					StringBuilder sb = new StringBuilder(128);
					if (null != nameFirst && !nameFirst.isEmpty()) {
						sb.append(nameFirst);
					}
					if (null != nameMiddle && !nameMiddle.isEmpty()){
						if (0 < sb.length()) {
							sb.append(' ');
						}
						sb.append(nameMiddle);
					}
					if (null != nameLast && !nameLast.isEmpty()){
						if (0 < sb.length()) {
							sb.append(' ');
						}
						sb.append(nameLast);
					}
					if (0 < sb.length()) {
						String inputAddr = sb.toString();
						String canonicalSearched = AddressCacheManager.getInstance().getCanonicalName(inputAddr,
								true, true, "VCARD");
						if (null != canonicalSearched && !canonicalSearched.isEmpty()) {
							String internetSearched = AddressCacheManager.getInstance().getInternetAddress(inputAddr,
									true, false, true, true, false, "VCARD");
							if (null != internetSearched && !internetSearched.isEmpty()) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.converter.vcard", "ConverterImplementation", "toVCard", 265, 0, "From looking up name "+inputAddr+", found canonical address"
											+ " of "+canonicalSearched+" and internet address of "+internetSearched);
								}
								addAddressIfNewAndOtherFound(canonicalSearched, internetSearched, setAddresses,
										setAddressesAdditionalCanonical, setAddressesAdditionalInternet);
							}
						}
					}
				}
				//add the additional addresses to the vcard output
				if (!setAddressesAdditionalCanonical.isEmpty() || !setAddressesAdditionalInternet.isEmpty()) {
					for (String addr : setAddressesAdditionalCanonical) {
						if (isGroup) {
							Property propCanonical = vcard.makeProperty(ConverterImplementation.X_LOOKUP_MEMBER_CANONICAL);
							propCanonical.setValue(nameMember + ';' + addr);
							propCanonical.setParameter(new Parameter("CHARSET", ConverterImplementation.CHARSET_UTF8));
							propCanonical.setParameter(new Parameter("ENCODING", ConverterImplementation.ENCODING_QP));
						}
						else {
							Property propCanonical = vcard.makeProperty(ConverterImplementation.X_LOOKUP_CANONICAL);
							propCanonical.setValue(addr);
							propCanonical.setParameter(new Parameter("CHARSET", ConverterImplementation.CHARSET_UTF8));
							propCanonical.setParameter(new Parameter("ENCODING", ConverterImplementation.ENCODING_QP));
						}
					}
					for (String addr : setAddressesAdditionalInternet) {
						if (isGroup) {
							Property propInternet = vcard.makeProperty(ConverterImplementation.X_LOOKUP_MEMBER_INTERNET);
							propInternet.setValue(nameMember + ';' + addr);
							propInternet.setParameter(new Parameter("CHARSET", ConverterImplementation.CHARSET_UTF8));
							propInternet.setParameter(new Parameter("ENCODING", ConverterImplementation.ENCODING_QP));
						}
						else {
							Property propInternet = vcard.makeProperty(ConverterImplementation.X_LOOKUP_INTERNET);
							propInternet.setValue(addr);
							propInternet.setParameter(new Parameter("CHARSET", ConverterImplementation.CHARSET_UTF8));
							propInternet.setParameter(new Parameter("ENCODING", ConverterImplementation.ENCODING_QP));
						}
					}
				}
			}
		}
	}

	/**
	 * Cross-checks one lookup result against the contact's own addresses. The canonical name is
	 * kept only if the found internet address equals one of them, either case-insensitively or
	 * after normalizeAddressForComparisons. The internet address is kept only if the found
	 * canonical name matches one of them. The contains checks and the breaks add each result at
	 * most once, even when several addresses match.
	 */
	private static void addAddressIfNewAndOtherFound(String newCanonical, String newInternet, Set<String> setAddresses,
			Set<String> setAddressesAdditionalCanonical, Set<String> setAddressesAdditionalInternet) {
		if (!setAddressesAdditionalCanonical.contains(newCanonical)) {
			for (String addr : setAddresses) {
				if (addr.equalsIgnoreCase(newInternet)
					|| StringUtil.normalizeAddressForComparisons(addr).equals(StringUtil.normalizeAddressForComparisons(newInternet))){
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.converter.vcard", "ConverterImplementation", "addAddressIfNewAndOtherFound", 353, 0, "Found internet address "+newInternet
								+ " matches contact internet address "+addr+", so the additional found canonical address of"
								+ " "+newCanonical+" may be used.");
					}
					setAddressesAdditionalCanonical.add(newCanonical);
					break;
				}
			}
		}
		if (!setAddressesAdditionalInternet.contains(newInternet)) {
			for (String addr : setAddresses) {
				if (addr.equalsIgnoreCase(newCanonical)
					|| StringUtil.normalizeAddressForComparisons(addr).equals(StringUtil.normalizeAddressForComparisons(newCanonical))){
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.converter.vcard", "ConverterImplementation", "addAddressIfNewAndOtherFound", 370, 0, "Found canonical address "+newCanonical
								+ " matches contact canonical address "+addr+", so the additional found internet address of"
								+ " "+newInternet+" may be used.");
					}
					setAddressesAdditionalInternet.add(newInternet);
					break;
				}
			}
		}
	}

	public static UpdateContact fromVCard(VCardMaker vcard, DeviceRecordID deviceRecordID, TSSDate recordModTime, String folder, Map<String, String> ctcap, DeviceType deviceType) {
		// When the caller passes no modification time, it is taken from the REV property. A
		// missing REV gives a default-constructed TSSDate. An unparsable REV is logged and also
		// falls back to a default TSSDate, so a bad REV never stops the conversion.
		if (recordModTime == null) {
			String rev = vcard.getSimpleProperty("REV");
			try {
				if (rev != null) {
					recordModTime = new TSSDate(Property.Dates.getDateValue(rev));
				} else {
					recordModTime = new TSSDate();
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.converter.vcard", "ConverterImplementation", "fromVCard", 424, 0, "Invalid REV value provided", e);
				}
				recordModTime = new TSSDate();
			}
		}
		UpdateContact ao = new UpdateContact(deviceRecordID, recordModTime, folder);

		Property[] props = vcard.getProperties();
		// Properties are processed in the order getProperties returns them, and postprocess runs
		// once after the last one, before the contact is returned.
		VCardToActionFields gf = VCardToActionFields.newInstance(ao, vcard, ctcap, deviceType);
		for (int i = 0; i < props.length; i++) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.converter.vcard", "ConverterImplementation", "fromVCard", 440, 0,(" PROP NAME " + i + " IS " + props[i].getName()));
				}
			gf.process(props[i]);
		}
		gf.postprocess();

		return ao;
	}
}
