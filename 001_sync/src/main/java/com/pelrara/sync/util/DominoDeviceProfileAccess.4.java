package com.pelrara.sync.util;

import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.logging.XLog;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;

public class DominoDeviceProfileAccess implements IESMComponentTypes {
	private final ContentStore	cs					= new ContentStore();
	private int					deviceTypeOffset	= -1;

	/**
	 * Updates the server-managed capability fields in a device profile.
	 * Returns false if no updates were needed.
	 */
	protected boolean updateProfileWithServerCapabilities(final Document deviceProfileDoc, final Properties policySettings) {
		boolean modified = false;

		try {
			if (!Version.getVersionWithBuild().equals(cs.getFieldAsString(deviceProfileDoc, "tsServerVer"))) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsServerVer", Version.getVersionWithBuild()));
				modified = true;
			}

			String oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsIsManaged");
			// A missing or empty field counts as "0", so an absent flag whose expected value is
			// "0" is left absent rather than written.
			String normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			String expectedProfileValue = "1";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIsManaged", expectedProfileValue));
				modified = true;
			}
			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsGenerateDeviceConfig");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_ACTION_GENERATEDEVICECONFIG.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsGenerateDeviceConfig", expectedProfileValue));
				modified = true;
			}
			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsActionPing");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_ACTION_PING.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsActionPing", expectedProfileValue));
				modified = true;
			}
			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsMailEncrypt");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_ENCRYPTION_ENABLED.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsMailEncrypt", expectedProfileValue));
				modified = true;
			}
			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsChangeDeviceId");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_ACTION_CHANGEDEVICEID.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsChangeDeviceId", expectedProfileValue));
				modified = true;
			}

			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "encryptpw");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_ENCRYPTION_PASSWORD_REQUIRED.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("encryptpw", expectedProfileValue));
				modified = true;
			}

			for (String serverCapability : DevProfileConstants.serverCapabilities) {
				// |= rather than || so every capability is checked and updated even after one has
				// already changed.
				modified |= Gatekeeper.didCapabilityChange(serverCapability, cs, deviceProfileDoc);
			}

			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsExternalURLEnforced");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			// This flag is only ever switched on here: when the setting is off, the expected value
			// is the stored one, so nothing is written and an existing "1" stays.
			expectedProfileValue = Configuration.NTS_EXTERNAL_URL_ENFORCED.getBoolean() ? "1" : normalizedOldProfileValue;
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsExternalURLEnforced", expectedProfileValue));
				modified = true;
			}

			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, DevProfileConstants.MamRequired[0]);
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			boolean mamPolicySupported = Gatekeeper.MAM_POLICIES.isFeatureEnabled();
			// With no device type (offset -1) or no policy entry, MAM is not required; getProperty
			// returns null and "1".equals(null) is false.
			String mamRequired = deviceTypeOffset > -1 ? policySettings.getProperty(DevProfileConstants.MamRequired_Keys[deviceTypeOffset]) : "0";
			expectedProfileValue = mamPolicySupported && "1".equals(mamRequired) ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.MamRequired[0], expectedProfileValue));
				modified = true;
			}

			oldProfileValue = cs.getFieldAsTextListString(deviceProfileDoc, "tsPushAlertsProviderIdsEnabled");
			// A missing list counts as empty, so an empty expected list causes no write.
			normalizedOldProfileValue = oldProfileValue == null ? "" : oldProfileValue;
			StringBuilder sbExpected = new StringBuilder();
			Vector<String> expectedVector = getPushAlertsProviderIdsEnabled(cs.getActingUserName());
			for (String s : expectedVector) {
				if (0 < sbExpected.length()) {
					sbExpected.append(';');
				}
				sbExpected.append(s);
			}
			expectedProfileValue = sbExpected.toString();
			// The lists are compared in their ';'-joined form, but the Vector is written so the
			// item stays a text list.
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsPushAlertsProviderIdsEnabled", expectedVector));
				modified = true;
			}

			oldProfileValue = cs.getFieldAsString(deviceProfileDoc, "tsCalendarRichTextToDevice");
			normalizedOldProfileValue = oldProfileValue == null || oldProfileValue.isEmpty() ? "0" : oldProfileValue;
			expectedProfileValue = Configuration.NTS_CALENDAR_RICHTEXT_TO_DEVICE.getBoolean() ? "1" : "0";
			if (!expectedProfileValue.equals(normalizedOldProfileValue)) {
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsCalendarRichTextToDevice", expectedProfileValue));
				modified = true;
			}
			// This runs after all the writes above, so it sees the item set as updated.
			if (removeUnknownServerCapabilties(deviceProfileDoc)) {
				modified = true;
			}
		}
		catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateProfileWithServerCapabilities", 1748, 0, ex);
			}
		}

		return modified;
	}

	/**
	 * remove any "ts" capability flags that are not known to this version of
	 * the server, unless their value is "0".
	 * 
	 * @return <code>true</code> if capabilities were removed from the
	 *         Profile
	 * @param document
	 *            the profile
	 * @throws NotesException
	 */
	public static boolean removeUnknownServerCapabilties(Document document) throws NotesException {
		// get document item
		Vector<Item> items = document.getItems();
		// get all fields

		Enumeration<Item> e = items.elements();
		// Names are collected first and removed after the loop, so the enumerated item Vector is
		// not changed while it is being walked.
		List<String> removedItems = new ArrayList<>();
		Item item = null;
		String itemName = null;
		while (e.hasMoreElements()) {
			item = e.nextElement();
			try {
				itemName = item.getName();
				if (itemName.startsWith("ts") && !DevProfileConstants.serverCapabilities.contains(itemName)) {
					boolean removeThisCapability = true;
					try {
						// If the value cannot be read, the item is still removed; only a readable
						// "0" keeps it.
						removeThisCapability = !"0".equals(item.getValueString());
					}
					catch (Exception e1) {
					}

					if (removeThisCapability) {
						removedItems.add(itemName);
					}
				}
				// Each item is recycled once inspected. If getName throws, this line is skipped.
				ContentStore.recycleDominoObject(item);
			}
			catch (NotesException err) {
				// Error 4376 is treated as a deleted item and skipped; any other NotesException
				// aborts the scan before anything is removed.
				if (err.id == 4376) {
					// The item may have been deleted since the call to
					// getItems() earlier; skip it.
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeUnknownServerCapabilties", 1811, 0, "Skipping a deleted item. Prior fieldName: " + itemName + ". UNID = " + document.getUniversalID());
					}
				}
				else {
					throw err;
				}
			}
		}
		for (String removedItemName : removedItems) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeUnknownServerCapabilties", 1823, 0, "Found item " + removedItemName + " which is not supported by this server level."
						+ "  Removing item from device profile.");
			}
			document.removeItem(removedItemName);
		}
		return !removedItems.isEmpty();
	}

	private void addMigratedSetting(final Document doc, final Properties activeSettings, final String key) throws NotesException {
		int index = DevProfileConstants.getIndex(key);
		// Keys unknown to DevProfileConstants are ignored.
		if (index != -1) {
			ContentStore.recycleDominoObject(doc.replaceItemValue(key, getPropertyByType(activeSettings.getProperty(key), DevProfileConstants.getXMLValue(index, 2), DevProfileConstants.getXMLValue(index, 3))));
		}
	}

	/**
	 * Compare values of two policy settings objects.
	 * Both values are passed as a String, but they can be of type string[] or
	 * String
	 * 
	 * @param key
	 *            the policy setting being compared.
	 * @param value1
	 *            the first value to compare
	 * @param value2
	 *            the second value to compare
	 * @return true if both values are identical
	 */
	private boolean compareValues(final String key, final String value1, final String value2) {
		boolean rc = false;

		// Both present: compare by content. Both null: equal. Exactly one null: not equal.
		if ((null != value1) && (null != value2)) {
			if (value1.equals(value2)) // optimize most common case.
				rc = true;

			else if ((key.equals(DevProfileConstants.ApplsToSync[0])) || (key.equals("devPmailAddressList"))) {
				// Text lists may hold the same entries in a different order.
				if (value1.length() == value2.length()) {
					// the old value gets parsed into a vector.
					Vector<String> vector1 = getTextList(value1);
					// The value from the profile document gets parsed into a
					// vector.
					Vector<String> vector2 = getTextList(value2);

					// make some easy comparisons first.
					if (vector1.size() == vector2.size()) {
						// for the mail address list the first and last
						// entries must match.
						if (!key.equals("devPmailAddressList") || vector1.isEmpty()
								|| ((vector1.firstElement().equals(vector2.firstElement())) && (vector1.lastElement().equals(vector2.lastElement())))) {
							// The items are not sorted, so each element of
							// vector1 is looked up and removed from vector2.
							for (String element : vector1) {
								// remove drops only the first match, so duplicates must occur
								// equally often on both sides. Example: "a;a;b" against "a;b;b"
								// has the same length and size but leaves "b" in vector2, so the
								// result is false.
								if (vector2.contains(element)) {
									vector2.remove(element);
								}
								else {
									// found a difference, get out here.
									break;
								}
							}
							// If get to the end and vector2 has no unmatched
							// elements
							if (vector2.isEmpty()) {
								// The sizes are equal and every vector1 element was matched, so an
								// empty vector2 means the lists hold the same entries. For
								// example, "a;b" against "b;a" is equal.
								rc = true;
							}
						}
					}
				}
			}
		}
		else if ((null == value1) && (null == value2)) {
			rc = true;
		}
		return rc;
	}

	private boolean fixUpOldActions(final Document profileDoc, final String pwAction) {
		boolean updated = false;

		try {
			String[] oldActionFields = { DevProfileConstants.PasswordStrengthAction[0], DevProfileConstants.MaxInactivityToAction[0] };
			for (int i = 0; i < oldActionFields.length; i++) {
				String profileValue = "";
				// A missing legacy field is read as "".
				if (profileDoc.hasItem(oldActionFields[i])) {
					Item item = profileDoc.getFirstItem(oldActionFields[i]);
					profileValue = getValue(item);
					ContentStore.recycleDominoObject(item);
				}
				// Both legacy action fields are rewritten whenever they differ from the password
				// action.
				if (!compareValues(oldActionFields[i], pwAction, profileValue)) {
					// keep the old action fields in sync with the password
					// action.
					ContentStore.recycleDominoObject(profileDoc.replaceItemValue(oldActionFields[i], pwAction));
					updated = true;
				}
			}
		}
		catch (Exception ab) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", "fixUpOldActions", 1955, 0, "Unable to update device profile.", ab);
			}
		}
		return updated;
	}

	/**
	 * If attachments are disabled for the device type, turn off and lock the
	 * enable attachments setting.
	 * 
	 * @param activeSettings
	 *            the settings to update
	 */
	private void fixupEnableAttach(Properties activeSettings) {
		// deviceTypeOffset must be a valid index here; the default -1 would throw
		// ArrayIndexOutOfBoundsException.
		if ("1".equals(activeSettings.getProperty(DevProfileConstants.NoAttachments_Keys[deviceTypeOffset]))) {
			activeSettings.put(DevProfileConstants.EnableAttachments[0], "0");
			StringBuilder lockedSettings = new StringBuilder(activeSettings.getProperty(DevProfileConstants.LockedSettings[0], ""));

			if (lockedSettings.length() == 0) {
				lockedSettings.append(DevProfileConstants.EnableAttachments[0]);
				activeSettings.put(DevProfileConstants.LockedSettings[0], lockedSettings.toString());
			}
			else if (-1 == lockedSettings.indexOf(DevProfileConstants.EnableAttachments[0])) {
				// Locked settings are a ':'-separated list. For example, "x" becomes "x:" followed
				// by the EnableAttachments key, and an empty list becomes just the key.
				lockedSettings.append(':').append(DevProfileConstants.EnableAttachments[0]);
				activeSettings.put(DevProfileConstants.LockedSettings[0], lockedSettings.toString());
			}
		}
	}
}
