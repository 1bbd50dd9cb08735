package com.pelrara.sync.util;

import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.OutOfOfficeObj;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.fieldmap.ConverterInfo;
import com.pelrara.sync.dca.fieldmap.ConverterRegistry;
import com.pelrara.sync.logging.XLog;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;

/**
 * Reads and writes Domino profile documents (userprofile, devprofile, calendarprofile) for the
 * user described by dbInfo. Failures are logged rather than thrown to the caller.
 */
public class DominoDeviceProfileAccess implements IESMComponentTypes {

	private final ContentStore cs = new ContentStore();

	private final DominoDBInfo dbInfo;

	/**
	 * Copies the user's to-do categories into the device profile. On the first call it seeds
	 * userprofile.userCategories from the calendar profile categories plus the translated Notes
	 * defaults. Errors are logged and the device profile item is left untouched.
	 */
	private void getToDoCategoryList(ProfileAccessor profileAccessor, Document deviceprofile,
			Locale userLocale) {
		final String METHODNAME = "getToDoCategoryList";
		Document userDoc = null; // Open the userprofile
		Document calendarProfileDoc = null;
		Collection<String> notesDefaultToDoCategoryList = new ArrayList<String>();
		try {
			userDoc = profileAccessor.getProfileDocument("userprofile",
					dbInfo.getTravelerUser());
			if (userDoc == null) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6380,
							0,
							"Error reading userprofile"
							);
				}
				return;
			}
			// Build the category list only if the userprofile has none yet
			Vector<String> userCategoriesVector = userDoc
					.getItemValue("userCategories");
			if (null == userCategoriesVector || userCategoriesVector.isEmpty()) {
				Vector<String> userPersonalCat = null;
				StringBuilder lang = null;
				// Read the device language from the device profile
				Vector<String> devProfileLang = deviceprofile
						.getItemValue(DevProfileConstants.DeviceLanguage[0]);
				if (null != devProfileLang) {
					lang = new StringBuilder(devProfileLang.get(0));
					// Fall back to the language of the user locale
					if (lang.length() < 1) {
						if (userLocale != null) {
							// For Chinese the whole locale string is kept, such as "zh_TW". For
							// other languages only the language code is used, such as "de".
							if ("zh".equalsIgnoreCase(userLocale.getLanguage()))
								lang.append(userLocale.toString());
							else
								lang.append(userLocale.getLanguage());
						} else // If the userLocale is null, then just default to English
							lang.append(Locale.US.getLanguage());
					}
				}
				ConverterInfo ci = ConverterRegistry.getConverterInfo(cs.getDesignTemplateName(),
						"Task");
				// When the device profile has no language item, lang stays null and no translated
				// defaults are added.
				if (null != ci && null != lang) {
					Map<String, String> catList = ci.getFieldValue("Categories", lang.toString()); // Translated
					// Set Notes default categories
					if (null != catList) {
						for (String value : catList.values()) {
							notesDefaultToDoCategoryList.add(value);
						}
					}
				}
				// Read Notes User's calendarprofile.userCategories
				calendarProfileDoc = profileAccessor.getProfileDocument("calendarprofile",
						null, false);
				if (null != calendarProfileDoc) {
					userPersonalCat = calendarProfileDoc
							.getItemValue("userCategories");
					if (userPersonalCat != null) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
									"com.pelrara.sync.util",
									"DominoDeviceProfileAccess",
									METHODNAME,
									6439,
									0,
									"Read userCategories list from Notes calendar profile: "
											+ userPersonalCat.toString());
						}
						// Append the Notes default categories to the calendar profile categories
						Iterator<String> iterator = notesDefaultToDoCategoryList.iterator();
						while (iterator.hasNext()) {
							String element = iterator.next();
							// The merge keeps the calendar profile order and appends only defaults
							// it lacks. For example, [A, B] merged with defaults [B, C] gives [A,
							// B, C].
							if (!userPersonalCat.contains(element))
								userPersonalCat.add(element);
						}
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
									"com.pelrara.sync.util",
									"DominoDeviceProfileAccess",
									METHODNAME,
									6450,
									0,
									"Save category list to userprofile: "
											+ userPersonalCat.toString());
						}
						userDoc.replaceItemValue("userCategories", userPersonalCat);
					}
				}
				// Fail safe
				if (null == userPersonalCat || null == calendarProfileDoc) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo(
								"com.pelrara.sync.util",
								"DominoDeviceProfileAccess",
								METHODNAME,
								6457,
								0,
								"Not able to access Notes calendar profile. Use Notes default category list - "
										+ notesDefaultToDoCategoryList.toString());
					}
					userDoc.replaceItemValue("userCategories",
							notesDefaultToDoCategoryList);
				}
				// The userprofile is saved only when the list was just built. The device profile
				// is never saved here; only its item is replaced.
				userDoc.save();
			}
			Vector<String> userCategoriesVectorUpdated = userDoc
					.getItemValue("userCategories");
			// URL-encode the categories and drop the empty-list placeholder
			for (int i = 0; i < userCategoriesVectorUpdated.size(); ++i) {
				// This marker is removed from the list sent to the device, not encoded. Every
				// other entry is URL-encoded as UTF-8 in place, so "Home & Work" becomes
				// "Home+%26+Work".
				final String dummy = "!zxEMPTY_LISTzx!";
				String currentList = userCategoriesVectorUpdated.elementAt(i);
				if (currentList.equals(dummy)) {
					userCategoriesVectorUpdated.removeElementAt(i);
					// The next element has moved to index i
					--i;
				} else {
					currentList = URLEncoder.encode(currentList, "UTF-8");
					userCategoriesVectorUpdated.set(i, currentList);
				}
			}
			deviceprofile.replaceItemValue(DevProfileConstants.DeviceToDoCategory[0],
					userCategoriesVectorUpdated);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest(
						"com.pelrara.sync.util",
						"DominoDeviceProfileAccess",
						METHODNAME,
						6481,
						0,
						"Send category list to device: " + userCategoriesVectorUpdated.toString());
			}
		} catch (CAException caEx) {
			// Error code 36 is logged at INFO and every other code at SEVERE; either way the
			// device profile is not updated.
			if (36 == caEx.getCaErrorCode()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6488, 0, caEx);
				}
				return;
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6492, 0, caEx);
				}
				return;
			}
		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6497, 0, ne);
			}
			return;
		} catch (UnsupportedEncodingException e) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6501, 0,
						"Error encoding category string", e);
			}
		} finally {
			// Runs on every exit, including the early return when the userprofile is missing.
			ContentStore.recycleDominoObject(userDoc);
			ContentStore.recycleDominoObject(calendarProfileDoc);
		}
	}

	/**
	 * Gets the Out Of Office Values for user and stores them on the deviceProfile
	 */
	private void getOutOfOfficeValues(Document deviceProfile, String userId) {
		final String METHODNAME = "getOutOfOfficeValues";
		try {
			// Make sure OutOfOffice capability is enabled
			if (!Gatekeeper.OUT_OF_OFFICE.isFeatureEnabled(userId)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6516,
							0,
							"Out of office functionality is currently disabled by this server's configuration.");
				}
				// Only the availability flag is reset. Other devPooo items keep whatever values
				// they held before.
				deviceProfile.replaceItemValue("devPoooAvailable", 0);
				return;
			}
			String homeMailServer = null;
			String homeMailFile = null;
			// With this gate off, server and mail file are passed as null to OutOfOfficeObj.
			if (Gatekeeper.OUT_OF_OFFICE_USE_MAIL_FILE.isFeatureEnabled()) {
				homeMailServer = dbInfo.getServer();
				homeMailFile = dbInfo.getPath();
			}
			OutOfOfficeObj oooo = new OutOfOfficeObj(dbInfo.getMailOwnerCN(), homeMailServer,
					homeMailFile);
			oooo.getOutOfOffice();
			deviceProfile.replaceItemValue("devPoooAvailable", 1);
			deviceProfile.replaceItemValue("devPoooState", oooo.getState());
			// Subject and body are stored as Base64 of their UTF-8 bytes rather than as raw text.
			deviceProfile
					.replaceItemValue("devPoooSubject", Base64.encode(oooo.getSubject().getBytes(
							"UTF-8")));
			deviceProfile.replaceItemValue("devPoooBody",
					Base64.encode(oooo.getBody().getBytes("UTF-8")));
			deviceProfile.replaceItemValue("devPoooExternal", oooo.getExternal());
			deviceProfile.replaceItemValue("devPoooStartTime", oooo.getStartTime());
			deviceProfile.replaceItemValue("devPoooEndTime", oooo.getEndTime());
			deviceProfile.replaceItemValue("devPoooIndefinite", oooo.getIndefinite());
			deviceProfile.appendItemValue("devPoooDisplayHours", oooo.getDisplayHours());
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6546, 0, ex);
			}
		}
	}

	/**
	 * Renames a profile document by copying its fields to the new profile and deleting the old one.
	 *
	 * @param server
	 * @param databasePath
	 * @param oldProfileName
	 * @param oldProfileUser
	 * @param newProfileName
	 * @param newProfileUser
	 */
	public static void renameProfile(String server, String databasePath, String oldProfileName,
			String oldProfileUser, String newProfileName, String newProfileUser) {
		final String METHODNAME = "renameProfile";
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6564, 0,
					"server=" + server, "databasePath=" + databasePath,
					"oldProfileName=" + oldProfileName, "oldProfileUser=" + oldProfileUser,
					"newProfileName=" + newProfileName, "newProfileUser=" + newProfileUser);
		}
		Document oldProfileDoc = null;
		Document newProfileDoc = null;
		try {
			ProfileAccessor pa = new ProfileAccessor(server, databasePath);
			oldProfileDoc = pa.getProfileDocument(oldProfileName, oldProfileUser);
			// If either profile cannot be obtained, nothing is copied or deleted.
			if (oldProfileDoc != null) {
				newProfileDoc = pa.getProfileDocument(newProfileName, newProfileUser);
				if (newProfileDoc != null) {
					List<Item> docItems = oldProfileDoc.getItems();
					for (Item field : docItems) {
						String fieldName = field.getName();
						try {
							// Don't replace system fields, except the lock field
							if (null != fieldName
									&& ('$' != fieldName.charAt(0) || "$DPLocked"
											.equalsIgnoreCase(fieldName))) {
								ContentStore.recycleDominoObject(newProfileDoc.replaceItemValue(
										fieldName, field));
							}
							ContentStore.recycleDominoObject(field);
						} catch (Exception loopEx) {
							if (XLog.isLoggable(XLog.FINER)) {
								XLog.zIMPLfiner(
										"com.pelrara.sync.util",
										"DominoDeviceProfileAccess",
										METHODNAME,
										6595,
										0,
										"Error copying a field '" + fieldName
												+ "' from a profile document.", loopEx);
							}
						}
					}
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest(
								"com.pelrara.sync.util",
								"DominoDeviceProfileAccess",
								METHODNAME,
								6599,
								0,
								"Saving profile " + newProfileName + newProfileUser
										+ ", getNameOfProfile=" + newProfileDoc.getNameOfProfile()
										+ ", noteId=" + newProfileDoc.getNoteID());
					}
					// The new profile is saved before the old one is deleted. If saving throws,
					// the old profile stays intact.
					newProfileDoc.save();
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest(
								"com.pelrara.sync.util",
								"DominoDeviceProfileAccess",
								METHODNAME,
								6603,
								0,
								"Deleting profile " + oldProfileName + oldProfileUser
										+ ", getNameOfProfile=" + oldProfileDoc.getNameOfProfile()
										+ ", noteId=" + oldProfileDoc.getNoteID());
					}
					oldProfileDoc.removePermanently(true);
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6611, 0, ex);
			}
		} finally {
			ContentStore.recycleDominoObject(oldProfileDoc);
			ContentStore.recycleDominoObject(newProfileDoc);
		}
	}

	/**
	 * Sets a value in the User's 'userprofile' profile on the traveler server.
	 *
	 * @param name
	 * @param value
	 */
	public void setUserProfileValue(String name, Object value) {
		long timeStart = System.currentTimeMillis();
		final String METHODNAME = "setUserProfileValue";
		Document userProfileDoc = null;
		try {
			// This is paired with closeGate in the finally block, which runs even if accessGate
			// throws.
			accessGate();
			ProfileAccessor profileAccessor = new ProfileAccessor(dbInfo.getServer(),
					dbInfo.getPath());
			userProfileDoc = profileAccessor
					.getProfileDocument("userprofile", dbInfo.getTravelerUser());
			ContentStore.addDominoObject(userProfileDoc);
			if (null == userProfileDoc || !userProfileDoc.isValid()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6648,
							0,
							"Error getting the userprofile profile (doc="
									+ userProfileDoc
									+ "), so the setting of "
									+ name
									+ " to "
									+ value
									+ " for "
									+ dbInfo
									+ " cannot be done."
					);
				}
				return;
			}
			// The Item returned by replaceItemValue is recycled at once so that it does not hold a
			// Domino handle.
			ContentStore.recycleDominoObject(userProfileDoc.replaceItemValue(name, value));
			userProfileDoc.save();
		} catch (CAException caEx) {
			if (36 == caEx.getCaErrorCode()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6660,
							0,
							"Exception setting " + name + " to " + value + " in the "
									+ "userprofile" + " profile for " + dbInfo, caEx);
				}
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6665,
							0,
							"Exception setting " + name + " to " + value + " in the "
									+ "userprofile" + " profile for " + dbInfo, caEx);
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6671, 0, "Exception setting "
						+ name + " to "
						+ value + " in the " + "userprofile" + " profile for " + dbInfo, ex);
			}
		} finally {
			ContentStore.recycleDominoObject(userProfileDoc);
			closeGate(dbInfo.getTravelerUser());
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6679, 0, "name="
						+ name, "value=" + value,
						"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
			}
		}
	}

	/**
	 * Sets a value in the device's 'devprofile' profile on the traveler server.
	 * @param deviceName the name of the device profile
	 * @param name
	 * @param value
	 */
	public void setDeviceProfileValue(String deviceName, String name, Object value) {
		long timeStart = System.currentTimeMillis();
		final String METHODNAME = "setDeviceProfileValue";
		Document deviceProfileDoc = null;
		try {
			accessGate();
			ProfileAccessor profileAccessor = new ProfileAccessor(dbInfo.getServer(),
					dbInfo.getPath());
			// Only the named device profile is read. When it is absent or invalid, the value is
			// not written.
			deviceProfileDoc = profileAccessor.getProfileDocument("devprofile", deviceName, false);
			ContentStore.addDominoObject(deviceProfileDoc);
			if (null == deviceProfileDoc || !deviceProfileDoc.isValid()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6714,
							0,
							"Error getting the devprofile profile (doc="
									+ deviceProfileDoc + ") for " + deviceName
									+ ", so the setting of " + name + " to " + value + " for "
									+ dbInfo
									+ " cannot be done.");
				}
				return;
			}
			ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(name, value));
			deviceProfileDoc.save();
		} catch (CAException caEx) {
			if (36 == caEx.getCaErrorCode()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6727,
							0,
							"Exception setting " + name + " to " + value + " in the "
									+ "devprofile" + " profile for " + dbInfo, caEx);
				}
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							METHODNAME,
							6732,
							0,
							"Exception setting " + name + " to " + value + " in the "
									+ "devprofile" + " profile for " + dbInfo, caEx);
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6738, 0, "Exception setting "
						+ name + " to "
						+ value + " in the " + "devprofile" + " profile for " + dbInfo, ex);
			}
		} finally {
			ContentStore.recycleDominoObject(deviceProfileDoc);
			// The gate is closed for the traveler user, as in setUserProfileValue.
			closeGate(dbInfo.getTravelerUser());
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess", METHODNAME, 6746, 0, "deviceName="
						+ deviceName, "name=" + name, "value=" + value,
						"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
			}
		}
	}

}
