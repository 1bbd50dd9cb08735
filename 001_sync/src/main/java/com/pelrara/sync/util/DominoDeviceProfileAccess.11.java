package com.pelrara.sync.util;

import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;

/**
 * Decides whether a device may sync under its profile's security settings. It updates the
 * devPbanned item and the device's security record to match.
 */
public class DominoDeviceProfileAccess implements IESMComponentTypes {
	final private ContentStore cs = new ContentStore();
	/**
	 * -1 matches none of the device types, so such a device takes the generic description check.
	 */
	private int deviceTypeOffset = -1;
	final private DominoDBInfo dbInfo;
	private static final String[] BAN_PRINT_STRINGS = {
		"EncryptDevice", "ComplexPW", "PWExpiration", "PWHistory", "Camera", "PWComplexCount"
	};

	private boolean deviceSupportsSecurity(Document devProfile, String deviceID) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5429, 0, deviceID, this.deviceTypeOffset);
		}

		boolean updated = false;
		boolean secureDevice = true;
		StringBuilder as_unsupportedPrintStr = new StringBuilder("");
		boolean AS_complianceCheckOnly = false;

		try {
			Item unsecureBanSetting = devProfile.getFirstItem(DevProfileConstants.BanUnsecure[0]);
			// Device type 6 is never banned for being unsecure, whatever the profile says.
			final boolean banUnsecure = "1".equals(getValue(unsecureBanSetting)) && this.deviceTypeOffset != 6;
			ContentStore.recycleDominoObject(unsecureBanSetting);

			Item bannedSetting = devProfile.getFirstItem("devPbanned");
			String banned = getValue(bannedSetting);
			ContentStore.recycleDominoObject(bannedSetting);

			// With the ban off, a device left banned from an earlier run is unbanned here.
			if (!banUnsecure) {
				if ("1".equals(banned)) {
					ContentStore.recycleDominoObject(devProfile.replaceItemValue("devPbanned", "0"));
					updated = true;
					banned = "0";
				}

				// With the unsecure ban off, types 2, 4 and 5 still get a protocol compliance
				// check, but it only reports and never changes devPbanned.
				if (this.deviceTypeOffset == 2 ||
				    this.deviceTypeOffset == 4 ||
				    this.deviceTypeOffset == 5) {
					AS_complianceCheckOnly = true;
				}
			}


			if (true == banUnsecure || true == AS_complianceCheckOnly) {
				//ActiveSync devices: check compliance against the protocol version
				if (this.deviceTypeOffset == 2 ||
				    this.deviceTypeOffset == 4 ||
				    this.deviceTypeOffset == 5) {
					if (devProfile.hasItem("AS_ProtocolVersion")) {
						Item as_versionSetting = devProfile.getFirstItem("AS_ProtocolVersion");
						int as_Version = as_versionSetting.getValueInteger();
						// One flag per BAN_PRINT_STRINGS entry, in the same order; both arrays
						// must keep length 6. checkASCompliance only sets flags, so they must
						// start false.
						boolean[] unsupportedFlags = new boolean[] { false, false, false, false, false, false };
						DominoDeviceProfileAccess.checkASCompliance(unsupportedFlags, as_Version, devProfile);

						for (int i = 0; i < unsupportedFlags.length; i++) {
							if (unsupportedFlags[i]) {
								secureDevice = false;
								if (as_unsupportedPrintStr.length() == 0) {
									// Unsupported names are joined with ":", e.g.
									// "EncryptDevice:Camera".
									as_unsupportedPrintStr = as_unsupportedPrintStr.append(BAN_PRINT_STRINGS[i]);
								} else {
									as_unsupportedPrintStr = as_unsupportedPrintStr.append(":").append(BAN_PRINT_STRINGS[i]);
								}
							}
						}

						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5492, 0,
									"Secure device=" + secureDevice + " , ProtocolVersion=" + as_Version + (secureDevice ? "" : ", Unsupported settings=" + as_unsupportedPrintStr));
						}

						// asLimited carries "0" for a compliant device, or the protocol version
						// that falls short.
						Map<String, String[]> propDevice = new HashMap<String, String[]>();
						String[] entry = new String[2];
						entry[0] = "0";
						entry[1] = "S";

						if (!secureDevice) {
							entry[0] = String.valueOf(as_Version);
						}
						propDevice.put("asLimited", entry);
						UpdateTravelerDB.getInstance().updatePolicyCompliance(this.dbInfo.getTravelerUser(), deviceID, propDevice);
					} else {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5508, 0, "ActiveSync protocol level not present, skipping unsecure check.");
						}
					}

					if (true == banUnsecure && devProfile.hasItem("devPinfo")) {
						String devPinfo = devProfile.getItemValueString("devPinfo");
						//Special case for iOS ToDo app - check for valid security.
						if (devPinfo != null && devPinfo.startsWith("TravelerToDo")) {
							ProfileAccessor profileAccessor = null;
							Document secDoc = null;
							try {
								profileAccessor = new ProfileAccessor(this.dbInfo.getServer(), this.dbInfo.getPath());
								secDoc = profileAccessor.getProfileDocument("secprofile", deviceID);
								if (null != secDoc && secDoc.isValid()) {
									String securityPending = secDoc.getItemValueString("securityPending");
									// A missing or new security profile, or any securityPending
									// other than "0" (null included), makes the device unsecure.
									// updated and banned are set here so that the security record
									// step below marks the device as denied.
									if (secDoc.isNewNote() || !"0".equals(securityPending)) {
										secureDevice = false;
										updated = true;
										banned = "1";
										if (XLog.isLoggable(XLog.FINE)) {
											XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5537, 0,
													"Prohibit - iOS ToDo device security is not compliant.  Device must first configure EAS account on device before using the ToDo app.");
										}
									}
								}
							} catch (CAException ex) {
								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5544, 0, "Unable to check for security support due to exception: " + ex);
								}
							} finally {
								ContentStore.recycleDominoObject(secDoc);
							}
						}
					}
				} else {
					if (devProfile.hasItem("devPinfo")) {
						UpdateTravelerDB utDB = UpdateTravelerDB.getInstance();
						String pinfo = cs.getFieldAsString(devProfile, "devPinfo");
						String clientSupportsSecurity = utDB.securityLevelClient(utDB.devDescriptionParts(pinfo));
						
						Item wipeSupportSetting = devProfile.getFirstItem("devPwipeSupport");
						String wipeSupport = getValue(wipeSupportSetting);
						ContentStore.recycleDominoObject(wipeSupportSetting);
						
						// Only wipe support values 1, 3 and 5 count as hard reset support.
						boolean deviceSupportsHardReset = ("1".equals(wipeSupport) || "3".equals(wipeSupport) || "5".equals(wipeSupport));
						
						boolean extDomainSecure = true;
						boolean applLevelPw = true;
						boolean banUtrustedCertsSupported = true;
						
						if (this.deviceTypeOffset == 3) {
							
							//check for external domain access support.
							List<String> extDomSettings = new ArrayList<String>();
							extDomSettings.add(DevProfileConstants.ExtDomain[0]);
							extDomainSecure = this.isSupported(extDomSettings, DevProfileConstants.ExtDomainSupported[0], devProfile, devProfile, "1", false);
							
							//check whether any of these settings is enabled
							List<String> allowEnabledSettings = new ArrayList<String>();
							allowEnabledSettings.add(DevProfileConstants.ExportAttachments[0]);
							allowEnabledSettings.add(DevProfileConstants.CopyToClipboard[0]);
							allowEnabledSettings.add(DevProfileConstants.PwLocalStore[0]);
							allowEnabledSettings.add(DevProfileConstants.ApplLevelPW[0]);
							applLevelPw = this.isSupported(allowEnabledSettings, DevProfileConstants.ApplPwSupported[0], devProfile, devProfile, "1", false);
							
							//check untrusted certs support
							List<String> keys = new ArrayList<String>();
							keys.add(DevProfileConstants.BanUntrustedCerts[0]);
							banUtrustedCertsSupported = this.isSupported(keys, DevProfileConstants.BanUntrustedCertsSupported[0], devProfile, devProfile, "1", false);
						}
						
						//base secureDevice, after attempting to lookup client capability
						secureDevice = "1".equals(clientSupportsSecurity) && deviceSupportsHardReset &&
								extDomainSecure && applLevelPw && banUtrustedCertsSupported;

						//Further checks against the device's security profile document.
						if (secureDevice && (this.deviceTypeOffset == 1 ||
								this.deviceTypeOffset == 3)) {

							ProfileAccessor profileAccessor = null;
							Document secDoc = null;
							
							try {
								profileAccessor = new ProfileAccessor(this.dbInfo.getServer(), this.dbInfo.getPath());
								secDoc = profileAccessor.getProfileDocument("secprofile", deviceID);
								
								//the device must have reported its security settings (devCpwEnable) and no error code
								if (null != secDoc && secDoc.isValid()) {
									// Until the device has reported devCpwEnable, it stays
									// prohibited.
									if (secDoc.isNewNote() || !secDoc.hasItem("devCpwEnable")) {
										secureDevice = false;
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5608, 0, "Prohibit until initial setSecurity received.");
										}
									} else {
										String isRunningCRK = cs.getFieldAsString(secDoc, "devCerrCode");
										if ("1".equals(isRunningCRK)) {
											secureDevice = false;
											if (this.deviceTypeOffset == 3) {
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5621, 0, "Device OS does not support security.");
												}
											} else {
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5617, 0, "Security application not installed on device.");
												}
											}
										}
									}


									String deviceEncryption = cs.getFieldAsString(devProfile, DevProfileConstants.EncryptOtherDevice[0]);
									String pwEnabled = cs.getFieldAsString(devProfile, DevProfileConstants.EnableDevPassword[0]);
									// For type 1, requiring both encryption and a password needs a
									// client level of at least 853.
									if (secureDevice && "1".equals(deviceEncryption) && "1".equals(pwEnabled) &&
											this.deviceTypeOffset == 1 &&
											853 > utDB.getClientLevel(utDB.devDescriptionParts(pinfo))) {
										secureDevice = false;
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5635, 0, "Unsecure device due to downlevel client for device encryption");
										}
									}

									//Check for camera, complexPW, enforceDevEncryption support
									if (secureDevice && this.deviceTypeOffset == 3) {

										List<String> keys = new ArrayList<String>();

										//check if disable camera setting is set to violate security.
										keys.add(DevProfileConstants.BanCamera[0]);
										secureDevice = this.isSupported(keys, DevProfileConstants.BanCameraSupported[0], devProfile, secDoc, "1", false);

										//check for enforcing complex passwords.
										if (secureDevice && "1".equals(pwEnabled)) {
											keys.clear();
											keys.add(DevProfileConstants.PasswordStrength[0]);
											// Password strength counts as enabled only when it is
											// exactly "5".
											secureDevice = this.isSupported(keys, DevProfileConstants.ComplexPwSupported[0], devProfile, secDoc, "5", false);
										}

										//check if password history is set to violate security.
										if (secureDevice && "1".equals(pwEnabled)) {
											keys.clear();
											keys.add(DevProfileConstants.PWHistory[0]);
											keys.add(DevProfileConstants.PWExpireDays[0]);
											// History or expiry of 1 or more counts as enabled,
											// and non-numeric values are ignored. Both settings
											// are judged against the complex password support
											// flag.
											secureDevice = this.isSupported(keys, DevProfileConstants.ComplexPwSupported[0], devProfile, secDoc, "1", true);
										}

										//check if device encryption is set to violate security.
										if (secureDevice && "1".equals(pwEnabled)) {
											keys.clear();
											keys.add(DevProfileConstants.EncryptOtherDevice[0]);
											// Setting values come from devProfile, but support
											// flags come from the security profile.
											secureDevice = this.isSupported(keys, "devCdeviceEncryptionSupport", devProfile, secDoc, "1", false);
										}
									}
								}
							} catch (CAException e) {
								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5674, 0, "Unable to check for security support due to exception: " + e);
								}
							} finally {
								ContentStore.recycleDominoObject(secDoc);
							}
						}
						
						//
						//Output current state of security support
						//
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5681, 0, "Secure device=" + secureDevice + ", Description=" + pinfo + ", Wipe Support=" + wipeSupport);
						}
					} else {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5686, 0, "Device Description value not present, skipping unsecure check.");
						}
					}
				}
			
				// Only lock/unlock device if AS_complianceCheckOnly == false.
				if (false == AS_complianceCheckOnly) {
					//Update banned flag based on secure device results
					if (secureDevice && "1".equals(banned)) {
						ContentStore.recycleDominoObject(devProfile.replaceItemValue("devPbanned", "0"));
						updated = true;
						banned = "0";
					} else {
						if (!secureDevice && "1".equals(banned) == false) {
							ContentStore.recycleDominoObject(devProfile.replaceItemValue("devPbanned", "1"));
							updated = true;
							banned = "1";
						}
					}
				}
			}

			
			//
			//Update/Log security records
			//
			SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(this.dbInfo.getTravelerUser(), deviceID);
			
			if (updated) {
				if (null == secRecord) {
					secRecord = new SecurityRecord(this.dbInfo.getTravelerUser(), deviceID, null, null);
				}
				// Snapshot taken before any change so the audit record can compare old and new
				// states.
				SecurityRecord oldSecRecord = secRecord.clone();
				
				if ("1".equals(banned)) {
					secRecord.setAppFlags((byte)(secRecord.getAppFlags() | 0x20));
					
					// Keep the first time the device was denied; later denials do not move it.
					if (0 == secRecord.getTimeRequested()) {
						secRecord.setTimeRequested(System.currentTimeMillis());
					}
					SecurityRecordStore.getInstance().saveRecord(secRecord);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5726, 0, "Security record updated - unsecure device");
					}
				} else {
					// Clearing bit 0x20 this way leaves every other bit as it was, e.g. flags 0x21
					// become 0x01 and flags 0x20 become 0.
					byte secFlags = (byte)(secRecord.getAppFlags() ^ (secRecord.getAppFlags() & 0x20));
					secRecord.setAppFlags(secFlags);
					
					// The request time is reset only when no app flags remain, so other pending
					// flags keep their original time.
					if (0 == secFlags) {
						secRecord.setTimeRequested(0);
					}
					SecurityRecordStore.getInstance().saveRecord(secRecord);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5739, 0, "Security record updated - secure device.");
					}
				}
				
				XLogAuditRecord.auditDeviceSecurityChanged(oldSecRecord, secRecord);
			} else {
				// Nothing updated: clear a denied flag still set on a secure device.
				if (secureDevice && null != secRecord && 0x20 == (byte)(secRecord.getAppFlags() & 0x20)) {
					SecurityRecord oldSecRecord = secRecord.clone();
					byte secFlags = (byte)(secRecord.getAppFlags() ^ (secRecord.getAppFlags() & 0x20));
					secRecord.setAppFlags(secFlags);
					
					if (0 == secFlags) {
						secRecord.setTimeRequested(0);
					}
					SecurityRecordStore.getInstance().saveRecord(secRecord);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5757, 0, "Security record updated (force) - secure device.");
					}
					XLogAuditRecord.auditDeviceSecurityChanged(oldSecRecord, secRecord);
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5763, 0, "Error trying to determine device security support.", ex);
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess", "deviceSupportsSecurity", 5765, 0, updated, secureDevice, AS_complianceCheckOnly);
		}

		return updated;
	}

	//
	//Sets a flag in unsupportedFlags (indexed like BAN_PRINT_STRINGS) for each enabled
	//setting that the given ActiveSync protocol version cannot enforce.
	public static void checkASCompliance(boolean[] unsupportedFlags, int as_Version, Document devProfile) throws NotesException {
		// Protocol 25 cannot enforce password-related settings when a device password is required.
		// It also cannot enforce the camera ban.
		if (as_Version == 25) {
			Item pwEnabled = devProfile.getFirstItem(DevProfileConstants.EnableDevPassword[0]);
			if ("1".equals(getValue(pwEnabled))) {
				Item temp = devProfile.getFirstItem(DevProfileConstants.EncryptDevice[0]);
				unsupportedFlags[0] = "1".equals(getValue(temp));
				ContentStore.recycleDominoObject(temp);
				temp = devProfile.getFirstItem(DevProfileConstants.PWComplex[0]);
				unsupportedFlags[1] = "1".equals(getValue(temp));
				ContentStore.recycleDominoObject(temp);
				temp = devProfile.getFirstItem(DevProfileConstants.PWExpireDays[0]);
				String tempStr = getValue(temp);
				unsupportedFlags[2] = !(null == tempStr || "".equals(tempStr) ||
				                          "0".equals(tempStr));
				ContentStore.recycleDominoObject(temp);
				temp = devProfile.getFirstItem(DevProfileConstants.PWHistory[0]);
				tempStr = getValue(temp);
				unsupportedFlags[3] = !(null == tempStr || "".equals(tempStr) ||
				                          "0".equals(tempStr));
				ContentStore.recycleDominoObject(temp);
				temp = devProfile.getFirstItem(DevProfileConstants.PWComplexCount[0]);
				tempStr = getValue(temp);
				unsupportedFlags[5] = !(null == tempStr || "".equals(tempStr) ||
				                          "0".equals(tempStr));
				ContentStore.recycleDominoObject(temp);
			}
			
			Item temp = devProfile.getFirstItem(DevProfileConstants.BanCamera[0]);
			unsupportedFlags[4] = "1".equals(getValue(temp));
			ContentStore.recycleDominoObject(temp);
			
			ContentStore.recycleDominoObject(pwEnabled);
			
		} else if (as_Version == 0x78) {
			Item pwEnabled = devProfile.getFirstItem(DevProfileConstants.EnableDevPassword[0]);
			if ("1".equals(getValue(pwEnabled))) {
				Item temp = devProfile.getFirstItem(DevProfileConstants.EncryptDevice[0]);
				unsupportedFlags[0] = "1".equals(getValue(temp));
				temp = devProfile.getFirstItem(DevProfileConstants.PWComplexCount[0]);
				String tempStr = getValue(temp);
				unsupportedFlags[5] = !(null == tempStr || "".equals(tempStr) ||
				                          "0".equals(tempStr));
				ContentStore.recycleDominoObject(temp);
			}
			
			Item temp = devProfile.getFirstItem(DevProfileConstants.BanCamera[0]);
			unsupportedFlags[4] = "1".equals(getValue(temp));
			
			ContentStore.recycleDominoObject(temp);
			ContentStore.recycleDominoObject(pwEnabled);
			
		} else if (as_Version < 0x79) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", "checkASCompliance", 5838, 0, "Unexpected protocol version = " + as_Version);
			}
		}
	}
	
	/**
	 * Returns false only when some listed setting is enabled and the compliance item on
	 * supportedProfileDoc is not "1". Any invalid input returns true.
	 */
	private boolean isSupported(List<String> settingKeys, String complianceKey, Document keyProfileDoc, Document supportedProfileDoc, String enabledValue, boolean checkGreaterOrEqual) throws NotesException {
		boolean rc = true;
		boolean settingEnabled = false;
		String key = null;
		
		if (null == settingKeys || settingKeys.isEmpty() || null == complianceKey || null == keyProfileDoc || null == supportedProfileDoc || null == enabledValue) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "isSupported", 5873, 0, "Invalid input.");
			}
			return rc;
		}
		
		for (int i = 0; i < settingKeys.size(); i++) {
			key = settingKeys.get(i);
			// Null or empty keys are skipped rather than failing the check.
			if (null != key && !key.isEmpty()) {
				Item keyItem = keyProfileDoc.getFirstItem(key);
				String keyItemValue = getValue(keyItem);
				ContentStore.recycleDominoObject(keyItem);
				
				if (checkGreaterOrEqual) {
					try {
						int profileValueInt = Integer.parseInt(keyItemValue);
						int enabledValueInt = Integer.parseInt(enabledValue);
						if (profileValueInt >= enabledValueInt) {
							settingEnabled = true;
							// Stops at the first enabled key, so the log below names that key.
							break;
						}
					} catch (NumberFormatException e) {
						//NOOP - key item value is not an int
					}
				} else if (enabledValue.equals(keyItemValue)) {
					settingEnabled = true;
					break;
				}
			}
		}
		
		if (settingEnabled) {
			Item complianceItem = supportedProfileDoc.getFirstItem(complianceKey);
			String complianceItemValue = getValue(complianceItem);
			ContentStore.recycleDominoObject(complianceItem);
			
			if (!"1".equals(complianceItemValue)) {
				rc = false;
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "isSupported", 5918, 0, "Device does not support setting for key " + key);
				}
			}
		}
		
		return rc;
	}
}
