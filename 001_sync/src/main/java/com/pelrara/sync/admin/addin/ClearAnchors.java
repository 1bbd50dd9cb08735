/*
 * Clears sync anchors for a user's devices: for one named device, or for every device when the
 * device parameter is "*". The first parameter is the device id and the rest form the user name,
 * which normalizeUser resolves into dbInfo before the account is looked up. Return codes are 0 on
 * success, 1 for usage, 2 for a bad user, 3 when the account or device is not found, otherwise the
 * device-id check's code or printException's result.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.DBInt.AccountInfo;
import com.pelrara.sync.TSS.DBInt.AdminDB;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.db.queries.DeleteGudRecordExById;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.DeleteRecordMappingByGUDRecordID;
import com.pelrara.sync.db.queries.SelectDevInfGudRecordId;
import com.pelrara.sync.db.queries.SelectDevicesByAccountID;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

import java.util.List;

public class ClearAnchors extends AbstractAddinCommand {
	public ClearAnchors () {
		super("ClearAnchors", "NTS_HELP_929", "NTS_HELP_966");
	}

	@Override
	public int process() {
		int rc = 0;
		String msg;
		String remoteUser = null;

		try {
			String deviceId;
			if (!hasMoreParameters()) {
				rc = 1;
				msg = getUsageMsg();
				printMessage(msg);
				return rc;
			} else {
				deviceId = nextParameter();
			}

			int rcN = isDeviceIdValid(deviceId);

			// The help check runs after isDeviceIdValid, so "Help" or "?" prints usage whatever
			// rcN was.
			if(("Help".equalsIgnoreCase(deviceId)) || ("?".equals(deviceId))) {
				rc = 1;
				msg = getUsageMsg();
				printMessage(msg);
				return rc;
			}


			// Only a device id that passes validation (rcN 0) is processed; otherwise rcN becomes
			// the return code.
			if (rcN == 0) {
				if (hasMoreParameters()) {
					// Everything after the device id is taken as the user name, so names
					// containing spaces survive.
					remoteUser = getAllRemainingParameters();
					if (!"*".equals(deviceId)) {
						// user and device
						normalizeUser(remoteUser, deviceId, dbInfo, false, false);
						XLog.setLoggingContext(dbInfo.getTravelerUser());

						// validate the account
						AccountInfo ai = AdminDB.validateAccountByName(dbInfo.getTravelerUser());
						if (null == ai) {
							msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_006", locale, remoteUser);
							printMessage(msg);
							return 3;
						}

						// From here on the resolved Traveler name replaces the typed one, so the
						// messages show the normalized name.
						remoteUser = dbInfo.getTravelerUser();

						boolean isDeviceFound = false;
						List<SelectDevicesByAccountID.ResultRow> devices = SelectDevicesByAccountID.getArrayList(ai.accountId);
						// Devices are matched by exact, case-sensitive name, and only the first
						// match is cleared.
						for (SelectDevicesByAccountID.ResultRow device : devices) {
							if (deviceId.equals(device.deviceName)) {
								OreDB.clearAnchorsForUserDevice(ai.accountId, device.deviceId);
								isDeviceFound = true;
								break;
							}
						}

						if (!isDeviceFound) {
							msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_007_WITH_USER", locale, deviceId, remoteUser);
							printMessage(msg);
							return 3;
						}

						if (remoteUser != null) {
							msg = MsgResource.getDeviceMessage("NTS_ADMN_108", locale, getInputCommand(), deviceId, remoteUser);
						} else {
							msg = MsgResource.getMessage("NTS_ADMN_004", getInputCommand());
						}
					} else {
						// all devices of the user
						normalizeUser(remoteUser, null, dbInfo, false, false);
						XLog.setLoggingContext(dbInfo.getTravelerUser());

						AccountInfo ai = AdminDB.validateAccountByName(dbInfo.getTravelerUser());
						if (null == ai) {
							msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_006", locale, remoteUser);
							printMessage(msg);
							return 3;
						}

						remoteUser = dbInfo.getTravelerUser();
						// Each device meta-info record of the account has its record mapping,
						// timestamp and record deleted by its GUD record id.
						List<SelectDevInfGudRecordId.ResultRow> rrList = SelectDevInfGudRecordId.getArrayList(ai.accountId, OreDB.getFieldID("Devicemetainfo").getValue());
						if (!rrList.isEmpty()) {
							for (SelectDevInfGudRecordId.ResultRow rr: rrList) {
								DeleteRecordMappingByGUDRecordID.execute(ai.accountId, rr.tsGudRecordId);
								DeleteGudTimestampByID.execute(ai.accountId, rr.tsGudRecordId);
								DeleteGudRecordExById.execute(ai.accountId, rr.tsGudRecordId);
							}
						}
						if (remoteUser != null) {
							msg = MsgResource.getMessage("NTS_ADMN_103", getInputCommand(), remoteUser);
						} else {
							msg = MsgResource.getMessage("NTS_ADMN_004", getInputCommand());
						}
					}
				} else {
					// wrong number of arguments passed
					rc = 1;
					// A device id given with no user name falls through to usage with rc 1.
					msg = getUsageMsg();
				}

				printMessage(msg);
				return rc;
			}

			rc = rcN;
		} catch (NTSBadUserException bux) {
			// A bad user yields 2 without printing a message here.
			rc = 2;
		} catch (Exception ex) {
			rc = printException(ex);
		}

		return rc;
	}

	@Override
	protected Remoteability getRemoteability() {
		return Remoteability.IndividualServer;
	}
}
