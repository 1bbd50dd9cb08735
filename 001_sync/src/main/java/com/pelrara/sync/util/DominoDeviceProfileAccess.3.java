package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;

public class DominoDeviceProfileAccess implements IESMComponentTypes {
	// The ContentStore object is created only once and reused
	private final ContentStore cs = new ContentStore();

	private DeviceType deviceType = DominoDeviceProfileAccess.DEVICE_TYPE_DEFAULT;
	private int deviceTypeOffset = -1;
	private final DominoDBInfo dbInfo;
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);

	protected boolean[] policyUpdateCheck(Document deviceProfileDoc,
			Document settingsDoc, Map<String, String[]> fromDevice,
			String userId, String deviceId, ActionConstants.SyncProtocol protocol,
			ProfileAccessor profileAccessor, Set<String> deviceIds)
			throws NotesException, CAException {
		// Check for doc updates
		boolean changeAppliesToAS = false;
		boolean ret = false;
		boolean onlyClient = false;
		boolean rc[] = { ret, onlyClient, changeAppliesToAS };
		boolean modified = false;
		boolean securityKeyModified = false;

		Properties activeSettings = new Properties();
		getActiveSettings(settingsDoc, deviceId, false, activeSettings,
				profileAccessor, deviceIds);

		fixupEnableAttach(activeSettings);

		// Upgrade the profile version and fill in the built-in defaults
		// of the settings added since version 1
		Item versionItem = deviceProfileDoc
				.getFirstItem("devPver");
		String version = versionItem.getValueString();

		if (Integer.parseInt("2") > Integer
				.parseInt(version)) {
			deviceProfileDoc.replaceItemValue("devPver",
					"2");
			if (!DevProfileConstants.v1TOv2Index.isEmpty()) {
				getBuiltInDefaults(deviceProfileDoc, activeSettings,
						DevProfileConstants.v1TOv2Index);
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util",
						"DominoDeviceProfileAccess", "policyUpdateCheck", 1001,
						0, "Profile updated: profile version change");
			}
			modified = true;
		}

		// Correct the stored wipe support value: "3" is changed, and "5" is
		// changed to "4" for newer Apple ActiveSync devices.
		if (deviceTypeOffset == 2
				&& deviceProfileDoc
						.hasItem("devPwipeSupport")
				&& ("3".equals(deviceProfileDoc
						.getItemValueString("devPwipeSupport")) || ("5"
						.equals(deviceProfileDoc
								.getItemValueString("devPwipeSupport")) && (null != deviceType
						&& deviceType.isAppleActiveSyncDevice() && 445 <= deviceType
						.getSpecificDeviceType())))) {
			modified = true;
			if (null != deviceType && deviceType.isAppleActiveSyncDevice()
					&& 445 <= deviceType.getSpecificDeviceType()) {
				Item recycleThis = deviceProfileDoc
						.replaceItemValue(
								"devPwipeSupport",
								"4");
				ContentStore.recycleDominoObject(recycleThis);
				UpdateTravelerDB.getInstance().updateDevDescription(
						dbInfo.getTravelerUser(),
						deviceId,
						deviceProfileDoc
								.getItemValueString("devPinfo"),
						"4", "-1", "-1");
			} else {
				Item recycleThis = deviceProfileDoc
						.replaceItemValue(
								"devPwipeSupport",
								"5");
				ContentStore.recycleDominoObject(recycleThis);
				UpdateTravelerDB.getInstance().updateDevDescription(
						dbInfo.getTravelerUser(),
						deviceId,
						deviceProfileDoc
								.getItemValueString("devPinfo"),
						"5", "-1", "-1");

			}
		}

		Vector<String> mailAliases = getMailAliases(dbInfo);
		if (!deviceProfileDoc
				.hasItem("devPmailAddressList")) {
			ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(
					"devPmailAddressList", mailAliases));
			modified = true;
			ret = true;
		}

		// check for the migration scenario where peak/offpeak items do not exist
		if (!deviceProfileDoc.hasItem(DevProfileConstants.PEAKSCHEDULE[0])
				&& activeSettings
						.containsKey(DevProfileConstants.PEAKSCHEDULE[0])) {
			boolean skip = false;
			// carry over an existing autosync value to the peak/offpeak
			// schedules if present
			if (deviceProfileDoc
					.hasItem(DevProfileConstants.DeviceAutoSync[0])) {
				Item existingAutosync = deviceProfileDoc
						.getFirstItem(DevProfileConstants.DeviceAutoSync[0]);
				String existingValue = getValue(existingAutosync);
				ContentStore.recycleDominoObject(existingAutosync);
				// only the autosync values "0" and "1" are carried over
				if ("0".equals(existingValue) || "1".equals(existingValue)) {
					// create new peak/offpeak
					Item recycleThis = deviceProfileDoc.replaceItemValue(
							DevProfileConstants.PEAKSCHEDULE[0],
							Integer.parseInt(existingValue));
					ContentStore.recycleDominoObject(recycleThis);
					recycleThis = deviceProfileDoc.replaceItemValue(
							DevProfileConstants.OFFPEAKSCHEDULE[0],
							Integer.parseInt(existingValue));
					ContentStore.recycleDominoObject(recycleThis);

					skip = true;
				}
			}
			if (!skip) {
				addMigratedSetting(deviceProfileDoc, activeSettings,
						DevProfileConstants.PEAKSCHEDULE[0]);
				addMigratedSetting(deviceProfileDoc, activeSettings,
						DevProfileConstants.OFFPEAKSCHEDULE[0]);
			}
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.ROAMING[0]);
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.PEAKENDTIME[0]);
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.PEAKSTARTTIME[0]);
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.ALLOWSMS[0]);
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.LOWBATTERYDISABLE[0]);
			addMigratedSetting(deviceProfileDoc, activeSettings,
					DevProfileConstants.PEAKDAYS[0]);
			modified = true;
			// And since we need to update the client with these keys
			ret = true;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util",
						"DominoDeviceProfileAccess", "policyUpdateCheck", 1084,
						0, "Added Peak/Offpeak schedule settings to profile");
			}
		}

		// Current locked list from the device profile
		Item currentLocked = deviceProfileDoc
				.getFirstItem(DevProfileConstants.LockedSettings[0]);
		Vector<String> currentLockedFields = new Vector<String>();
		if (null != currentLocked) {
			currentLockedFields = currentLocked.getValues();
			if (currentLockedFields == null)
				currentLockedFields = new Vector<String>();
		}

		// Add up any "Always Locked" properties so that data is not
		// modified on the client side that shouldn't be.
		currentLockedFields.addAll(DevProfileConstants.alwaysLocked);

		// Get newly locked list from the active config doc
		Vector<String> lockedFields = new Vector<String>();
		String policyLocked = activeSettings
				.getProperty(DevProfileConstants.LockedSettings[0]);
		if (null != policyLocked && !policyLocked.isEmpty()) {
			lockedFields = getTextList(policyLocked);
			// Add locked fields with ones they rely on.
			addRelatedLockedProperties(lockedFields);

			if (null == lockedFields)
				lockedFields = new Vector<String>();
		}

		lockedFields.addAll(DevProfileConstants.alwaysLocked);

		if (lockedFields.contains(DevProfileConstants.ApplsToSync[0])) {
			fixupAppls(activeSettings);
		}

		Vector<String> devPlockedFields = new Vector<String>();
		boolean deviceIsManaged;
		if ((fromDevice != null)
				&& fromDevice
						.containsKey("devPisManaged")) {
			String[] isManagedProperty = fromDevice
					.get("devPisManaged");
			deviceIsManaged = (isManagedProperty != null)
					&& isManagedProperty.length > 0
					&& "1".equals(isManagedProperty[0]);
		} else {
			deviceIsManaged = "1".equals(deviceProfileDoc
					.getItemValueString("devPisManaged"));
		}

		for (int i = 0; i < lockedFields.size(); i++) {
			String fieldName = lockedFields.get(i);
			// the key as it is named for the current device type
			String fieldNameByDeviceType = DevProfileConstants
					.deviceSpecificKey(fieldName, deviceTypeOffset);
			String profileValue = "";
			boolean docHasItem = false;
			if (!"".equals(fieldNameByDeviceType)) {
				String policyValue;
				if ("devPmailAddressList"
						.equalsIgnoreCase(fieldName)) {
					policyValue = getTextListAsString(mailAliases);
				} else {
					if (activeSettings.containsKey(fieldNameByDeviceType)) {
						policyValue = activeSettings
								.getProperty(fieldNameByDeviceType);
					} else {
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.util",
									"DominoDeviceProfileAccess",
									"policyUpdateCheck", 1167, 0,
									"Locked field key " + fieldName
											+ " not found in active settings, field skipped.");
						}
						continue;
					}
				}
				// size values are validated before they are used
				if (DevProfileConstants.MaxAttachSize[0]
						.equalsIgnoreCase(fieldName)
						|| DevProfileConstants.DeviceLogFileSize[0]
								.equals(fieldName)) {
					policyValue = validateValue(policyValue);
				}
				if (deviceProfileDoc.hasItem(fieldName)) {
					docHasItem = true;
					Item item = deviceProfileDoc.getFirstItem(fieldName);
					profileValue = getValue(item);
					ContentStore.recycleDominoObject(item);
				}

				// Device settings
				if (fieldName.startsWith("devP")) {
					if (DevProfileConstants.noSave.indexOf(fieldName) == -1) {
						devPlockedFields.addElement(fieldName);
					}

					if (fieldName
							.equalsIgnoreCase(DevProfileConstants.DevPasswordAction[0])
							&& (deviceTypeOffset == 0 || deviceTypeOffset == 1)) {
						if (fixUpOldActions(deviceProfileDoc, policyValue)) {
							modified = true;
							ret = true;
						}
					}

					// Check if key is newly locked, or locked but changed or
					// not present in profile
					if (!currentLockedFields.contains(fieldName)
							|| (currentLockedFields.contains(fieldName) && (!compareValues(
									fieldName, profileValue, policyValue) || !docHasItem))) {

						// Properties that shouldn't be up-versioned....
						if (DevProfileConstants.MaxAttachSize[0]
								.equalsIgnoreCase(fieldName)
								|| DevProfileConstants.DeviceLogFileSize[0]
										.equals(fieldName)
								|| "devPmailAddressList"
										.equalsIgnoreCase(fieldName)
								|| "devPlookupMinLen"
										.equalsIgnoreCase(fieldName)
								|| DevProfileConstants.MamSignature[0]
										.equalsIgnoreCase(fieldName)) {

							// Just thump new value any time into the device
							// profile.
							if ("devPmailAddressList"
									.equalsIgnoreCase(fieldName)) {
								ContentStore.recycleDominoObject(deviceProfileDoc
										.replaceItemValue(fieldName,
												mailAliases));
								Vector<String> oldMailAliases = getTextList(profileValue);
								String userInetAddress = mailAliases
										.lastElement();
								// Check if user's primary internet address
								// has been modified to proactively fix this in
								// UpdateTravelerDB
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest(
											"com.pelrara.sync.util",
											"DominoDeviceProfileAccess",
											"policyUpdateCheck",
											1222,
											0,
											"Verifying that user internet address has not changed.  Old address="
													+ oldMailAliases
															.lastElement()
													+ ", current address="
													+ userInetAddress);
								}
								if (!userInetAddress
										.equalsIgnoreCase(oldMailAliases
												.lastElement())
										&& AddressCacheManager
												.isInternetAddress(userInetAddress)) {
									// Only update the user email if the new
									// address is an internet address
									UpdateTravelerDB
											.getInstance()
											.updateUserEmail(
													userId,
													AddressCacheManager
															.encodeInternetAddressForIDN(
																	userInetAddress,
																	false));
								}
							} else if (DevProfileConstants.MamSignature[0]
									.equalsIgnoreCase(fieldName)) {
								Item tmpCS = deviceProfileDoc
										.replaceItemValue(fieldName,
												policyValue);
								ContentStore.recycleDominoObject(tmpCS);
							} else {
								Item tmpCS = deviceProfileDoc
										.replaceItemValue(fieldName,
												Integer.parseInt(policyValue));
								ContentStore.recycleDominoObject(tmpCS);
							}
							modified = true;
							ret = true;

							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.util",
										"DominoDeviceProfileAccess",
										"policyUpdateCheck",
										1244,
										0,
										"Profile updated: "
												+ fieldName
												+ " value changed from "
												+ profileValue
												+ " to "
												+ policyValue
												+ ". Is newly locked="
												+ !currentLockedFields
														.contains(fieldName));
							}
							XLogAuditRecord.auditProfileUpdatedByServer(
									fieldName, profileValue, policyValue,
									userId, deviceId);
						} else {
							if (activeSettings
									.containsKey(fieldNameByDeviceType)) {
								// Don't thump user-modified or locked
								// settings
								// on the device side if it is managed.
								if (!deviceIsManaged) {
									int index = DevProfileConstants
											.getIndex(fieldName);
									if (index != -1) {

										Item recycleThis = deviceProfileDoc
												.replaceItemValue(
														fieldName,
														getPropertyByType(
																activeSettings
																		.getProperty(fieldNameByDeviceType),
																DevProfileConstants
																		.getXMLValue(
																				index,
																				2),
																DevProfileConstants
																		.getXMLValue(
																				index,
																				3)));
										ContentStore
												.recycleDominoObject(recycleThis);

										modified = true;
										ret = true;
										boolean isSettingChangeAppliesToEAS = false;

										// prevent settings going back to
										// the default value from applying
										// to EAS.
										if ("1"
												.equals(DevProfileConstants
														.getXMLValue(
																index,
																5))
												&& (deviceTypeOffset == 2
														|| deviceTypeOffset == 5 || deviceTypeOffset == 4)
												&& (!"".equals(profileValue)
														|| (!"0"
																.equals(policyValue) && !"".equals(policyValue)))
												&& (!"0"
														.equals(profileValue) || (!"0"
														.equals(policyValue) && !"".equals(policyValue)))) {

											changeAppliesToAS = true;
											isSettingChangeAppliesToEAS = true;

										}

										String fieldNameAndDeviceType = fieldName
												+ "("
												+ fieldNameByDeviceType
												+ ")";

										if (XLog.isLoggable(XLog.FINE)) {
											XLog.zIMPLfine(
													"com.pelrara.sync.util",
													"DominoDeviceProfileAccess",
													"policyUpdateCheck",
													1277,
													0,
													"Profile updated: "
															+ fieldNameAndDeviceType
															+ " value changed from "
															+ profileValue
															+ " to "
															+ policyValue
															+ ". Is newly locked="
															+ !currentLockedFields
																	.contains(fieldName)
															+ ".  Applies to EAS="
															+ isSettingChangeAppliesToEAS);
										}

										XLogAuditRecord
												.auditProfileUpdatedByServer(
														fieldNameAndDeviceType,
														profileValue,
														policyValue, userId,
														deviceId);

										if (!securityKeyModified
												&& DevProfileConstants
														.isSecurityStronger(
																index,
																policyValue,
																profileValue)) {
											securityKeyModified = true;
										}
									} else {
										if (XLog.isLoggable(XLog.FINE)) {
											XLog.zIMPLfine(
													"com.pelrara.sync.util",
													"DominoDeviceProfileAccess",
													"policyUpdateCheck",
													1291,
													0,
													fieldName
															+ " not found in policyTable");
										}
									}
								}
							}
						}
					}
				}
			}
		}

		boolean isProfileChangeFlagSet = updateProfileWithServerCapabilities(
				deviceProfileDoc, activeSettings);
		if (isProfileChangeFlagSet == true) {

			modified = true;
			onlyClient = true;
		}

		// Update the policy settings when something changed or the device
		// type always needs them.
		if (ret || 2 == deviceTypeOffset
				|| 4 == deviceTypeOffset
				|| 5 == deviceTypeOffset) {
			boolean android10sec = false;
			if (3 == deviceTypeOffset) {
				String description = cs.getFieldAsString(deviceProfileDoc,
						"devPinfo");
				String[] descriptionParts = UpdateTravelerDB.getInstance()
						.devDescriptionParts(description);
				android10sec = DominoUtil.isAndroid10SecurityLevel(
						descriptionParts[1],
						descriptionParts[2]);
			}
			updatePolicySettings(activeSettings, deviceId, android10sec);
		}

		// Check for new or changed Locked list.
		currentLockedFields.removeAll(DevProfileConstants.alwaysLocked);
		if (!deviceIsManaged
				&& (!currentLockedFields.containsAll(devPlockedFields)
				|| !devPlockedFields.containsAll(currentLockedFields))) {
			Item recycleThis = deviceProfileDoc.replaceItemValue(
					DevProfileConstants.LockedSettings[0],
					devPlockedFields);
			ContentStore.recycleDominoObject(recycleThis);
			modified = true;
			ret = true;

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest(
						"com.pelrara.sync.util",
						"DominoDeviceProfileAccess",
						"policyUpdateCheck",
						1333,
						0,
						"Profile updated: locked list updated from "
								+ currentLockedFields + " to "
								+ devPlockedFields);
			}
		}
		currentLockedFields = devPlockedFields; // just so check later below
												// still works.

		if (fromDevice != null) {
			boolean migrateSchedule = false;
			String deviceValue = "";
			String currentValue = "";
			Iterator<String> keys = fromDevice.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!DevProfileConstants.noSave.contains(key)) {
					deviceValue = fromDevice.get(key)[0];
					if (!deviceIsManaged
							&& currentLockedFields.contains(key)) {

						if (deviceProfileDoc.hasItem(key)) {
							Item item = deviceProfileDoc.getFirstItem(key);
							currentValue = getValue(item);
							ContentStore.recycleDominoObject(item);
						} else {
							currentValue = deviceValue;
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util",
										"DominoDeviceProfileAccess",
										"policyUpdateCheck", 1489, 0, "Field "
												+ key
												+ " locked but field not present in profile.");
							}
						}

						if (null != deviceValue
								&& !compareValues(key, deviceValue, currentValue)
								&& !ActionConstants.SyncProtocol.ACTIVESYNC.equals(protocol)) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util",
										"DominoDeviceProfileAccess",
										"policyUpdateCheck", 1494, 0,
										"Device trying to update locked field "
												+ key + ". Device value="
												+ deviceValue
												+ ", current value="
												+ currentValue);
							}
							ret = true;
						}

						continue; // Skip this field locked from being updated
						// by client.
					}

					if (null != deviceValue) {
						if (deviceProfileDoc.hasItem(key)) {
							Item item = deviceProfileDoc.getFirstItem(key);
							currentValue = getValue(item);
							if (!compareValues(key, deviceValue, currentValue)) {
								modified = true;
								int type = item.getType();
								Item recycleThis = deviceProfileDoc
										.replaceItemValue(
												key,
												getPropertyByType(
														fromDevice.get(key)[0],
														"", fromDevice.get(key)[1]));
								ContentStore.recycleDominoObject(recycleThis);
								if (XLog.isLoggable(Level.FINEST)) {
									// date/time items also log the values as dates
									if (1024 == type) {
										try {
											long timeOld = Long
													.parseLong(currentValue);
											long timeNew = Long
													.parseLong(deviceValue);
											StringBuilder sbOld = new StringBuilder(
													currentValue.length() + 30);
											StringBuilder sbNew = new StringBuilder(
													deviceValue.length() + 30);
											if (timeOld > 31536000000L) {
												sbOld.append(currentValue);
												sbOld.append(" (");
												sbOld.append(dateFormatter
														.format(new Date(
																timeOld)));
												sbOld.append(')');
											} else {
												sbOld.append(currentValue);
											}
											if (timeNew > 31536000000L) {
												sbNew.append(deviceValue);
												sbNew.append(" (");
												sbNew.append(dateFormatter
														.format(new Date(
																timeNew)));
												sbNew.append(')');
											} else {
												sbNew.append(deviceValue);
											}
											if (XLog.isLoggable(XLog.FINEST)) {
												XLog.zIMPLfinest(
														"com.pelrara.sync.util",
														"DominoDeviceProfileAccess",
														"policyUpdateCheck",
														1404,
														0,
														"Profile updated by device: "
																+ key
																+ " value changed from "
																+ sbOld.toString()
																+ " to "
																+ sbNew.toString());
											}
										} catch (Exception e) {
											if (XLog.isLoggable(XLog.FINEST)) {
												XLog.zIMPLfinest(
														"com.pelrara.sync.util",
														"DominoDeviceProfileAccess",
														"policyUpdateCheck",
														1409,
														0,
														"Profile updated by device: "
																+ key
																+ " value changed from "
																+ currentValue
																+ " to "
																+ deviceValue);
											}
										}
									} else {
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest(
													"com.pelrara.sync.util",
													"DominoDeviceProfileAccess",
													"policyUpdateCheck",
													1415,
													0,
													"Profile updated by device: "
															+ key
															+ " value changed from "
															+ currentValue
															+ " to "
															+ deviceValue);
										}
									}
								}

								XLogAuditRecord.auditProfileUpdatedByDevice(
										key, currentValue, deviceValue, userId,
										deviceId);

								if (DevProfileConstants.DeviceAutoSync[0]
										.equals(key)) {
									migrateSchedule = true;
								}
							}
							ContentStore.recycleDominoObject(item);
						} else {
							modified = true;
							Item recycleThis = deviceProfileDoc
									.replaceItemValue(
											key,
											getPropertyByType(
													fromDevice.get(key)[0],
													"", fromDevice.get(key)[1]));
							ContentStore.recycleDominoObject(recycleThis);
							if (XLog.isLoggable(Level.FINEST)) {
								try {
									long timeNew = Long.parseLong(deviceValue);
									StringBuilder sbNew = new StringBuilder(
											deviceValue.length() + 30);
									if (timeNew > 31536000000L) {
										sbNew.append(deviceValue);
										sbNew.append(" (");
										sbNew.append(dateFormatter
												.format(new Date(timeNew)));
										sbNew.append(')');
									} else {
										sbNew.append(deviceValue);
									}
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest(
												"com.pelrara.sync.util",
												"DominoDeviceProfileAccess",
												"policyUpdateCheck",
												1460,
												0,
												"Profile updated by device: "
														+ key
														+ " added with value "
														+ sbNew.toString());
									}
								} catch (Exception e) {
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest(
												"com.pelrara.sync.util",
												"DominoDeviceProfileAccess",
												"policyUpdateCheck",
												1465,
												0,
												"Profile updated by device: "
														+ key
														+ " added with value "
														+ deviceValue);
									}
								}
							}

							XLogAuditRecord.auditProfileUpdatedByDevice(key,
									null, deviceValue, userId, deviceId);

						}
					}
				}
			}

			// Remove non-profile (policy) driven lock list on the device if
			// the device is managed.
			if (deviceIsManaged) {
				Item profileLocked = deviceProfileDoc
						.getFirstItem(DevProfileConstants.LockedSettings[0]);
				if (profileLocked != null) {
					Vector<String> values = profileLocked.getValues();
					if ((values != null) && !values.isEmpty()) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest(
									"com.pelrara.sync.util",
									"DominoDeviceProfileAccess",
									"policyUpdateCheck",
									1514,
									0,
									"Device isManaged and locked policy settings were detected.  Removing locked polices");
						}
						// clear the locked settings list
						Item recycleThis = deviceProfileDoc
								.replaceItemValue(
										DevProfileConstants.LockedSettings[0],
										new Vector<String>());
						ContentStore.recycleDominoObject(recycleThis);
						modified = true;
						ret = true;
					}
					ContentStore.recycleDominoObject(profileLocked);
				}
			}
			// An autosync value changed by an older client is copied to the
			// peak and offpeak schedules
			if (migrateSchedule) {
				Item recycleThis = deviceProfileDoc.replaceItemValue(
						DevProfileConstants.PEAKSCHEDULE[0],
						getPropertyByType(
								fromDevice.get(DevProfileConstants.DeviceAutoSync[0])[0],
								"1", "N"));
				ContentStore.recycleDominoObject(recycleThis);
				recycleThis = deviceProfileDoc
						.replaceItemValue(
								DevProfileConstants.OFFPEAKSCHEDULE[0],
								getPropertyByType(
										fromDevice.get(DevProfileConstants.DeviceAutoSync[0])[0],
										"1", "N"));
				ContentStore.recycleDominoObject(recycleThis);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							"policyUpdateCheck",
							1536,
							0,
							"Profile updated by device: "
									+ DevProfileConstants.PEAKSCHEDULE[0]
									+ " and "
									+ DevProfileConstants.OFFPEAKSCHEDULE[0]
									+ " updated because pre-8.5.2 client updated value of key "
									+ DevProfileConstants.DeviceAutoSync[0]);
				}
				ret = true;
			}
		}
		if (deviceSupportsSecurity(deviceProfileDoc, deviceId))
		{
			modified = true;
			if (2 == deviceTypeOffset) {

				changeAppliesToAS = true;
			}
		}

		// If a security setting has become stronger, record the pending
		// compliance in the profile.
		if (securityKeyModified) {
			updatePendingCompliance(deviceProfileDoc, deviceId);
		}

		ContentStore.recycleDominoObject(currentLocked);
		if (modified) {
			deviceProfileDoc.save();
		}

		rc[0] = ret;
		rc[1] = onlyClient;
		rc[2] = changeAppliesToAS;
		return rc;
	}

}
