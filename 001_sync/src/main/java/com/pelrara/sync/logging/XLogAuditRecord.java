package com.pelrara.sync.logging;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.rest.api.RestRequestThreadLocal;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.security.DeviceApproval;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.servlet.NTSServletResponseSerializable;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Stats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Audit type usage record.
 * 
 */
public final class XLogAuditRecord extends XLogUsageRecord {
    /*
     * Audit Event Type values
     */
    public enum AuditType {
        Configuration, TellCommand, WebCommand,
        DefaultSettings, DeviceSecurity, DeviceApproval, Profile, Device, System,
        Debug
    }

    /*
     * Audit event data keys.
     */
    public static final String AUDIT_KEY_AUDIT_TYPE = "auditType";
    public static final String AUDIT_KEY_HOSTNAME = "hostName";
    public static final String AUDIT_KEY_NAME = "name"; // names specific changes
    public static final String AUDIT_KEY_OLD_VALUE = "oldValue";
    public static final String AUDIT_KEY_NEW_VALUE = "newValue";

    public static final String AUDIT_KEY_USER_ID = "userID";
    public static final String AUDIT_KEY_DEVICE_NAME = "deviceName";
    public static final String AUDIT_KEY_NEW_DEVICE_NAME = "newDeviceName";

    public static final String AUDIT_KEY_OLD_FLAGS = "oldFlags"; // used for ApproveFlags &
                                                                 // AppFlags
    public static final String AUDIT_KEY_NEW_FLAGS = "newFlags"; // used for ApproveFlags &
                                                                 // AppFlags
    public static final String AUDIT_KEY_OLD_FAIL_FLAGS = "oldFailFlags";
    public static final String AUDIT_KEY_NEW_FAIL_FLAGS = "newFailFlags";

    public static final String AUDIT_KEY_OLD_SMS_ADDRESS = "oldSmsAddress";
    public static final String AUDIT_KEY_NEW_SMS_ADDRESS = "newSmsAddress";
    public static final String AUDIT_KEY_TIME_CREATED = "timeCreated";
    public static final String AUDIT_KEY_TIME_REQUESTED = "timeRequested";
    public static final String AUDIT_KEY_TIME_EXECUTED = "timeExecuted";
    public static final String AUDIT_KEY_TIME_APPROVED = "timeApproved";

    public static final String AUDIT_KEY_ORGANIZATION_ID = "organizationID";
    public static final String AUDIT_KEY_COMMENT = "comment"; // optional

    /** Array of all audit event data keys */
    public static final String[] auditKeys = { AUDIT_KEY_AUDIT_TYPE, AUDIT_KEY_HOSTNAME,
            AUDIT_KEY_NAME, AUDIT_KEY_OLD_VALUE, AUDIT_KEY_NEW_VALUE,

            AUDIT_KEY_USER_ID, AUDIT_KEY_DEVICE_NAME, AUDIT_KEY_NEW_DEVICE_NAME,

            AUDIT_KEY_OLD_FLAGS, AUDIT_KEY_NEW_FLAGS, AUDIT_KEY_OLD_FAIL_FLAGS,
            AUDIT_KEY_NEW_FAIL_FLAGS,

            AUDIT_KEY_OLD_SMS_ADDRESS, AUDIT_KEY_NEW_SMS_ADDRESS, AUDIT_KEY_TIME_CREATED,
            AUDIT_KEY_TIME_REQUESTED, AUDIT_KEY_TIME_EXECUTED, AUDIT_KEY_TIME_APPROVED,

            AUDIT_KEY_ORGANIZATION_ID, AUDIT_KEY_COMMENT };

	private static final long serialVersionUID = -4219652779328772180L;

	/**
	 * Read once when the class loads, so the servlet-or-not choice in initialize is fixed for the
	 * life of the JVM.
	 */
	private static final boolean isServlet = XLogManager.getInstance().isServletEnv();

    /**
     * Common audit record initialization.
     * 
     * @param auditType the type of the audit event.
     */
    private void initialize(AuditType auditType) {
        // Every constructor ends with this call, so each record carries its type and the server
        // name before any caller adds its own attributes.
        setAttribute(AUDIT_KEY_AUDIT_TYPE, auditType);
        setAttribute(AUDIT_KEY_HOSTNAME, DominoConfig.getServerName());

        // Extra usage text collected on the current dispatch thread becomes the comment attribute;
        // a null or empty builder leaves the comment unset.
        StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false);
        if (null != sbAdditionalUsageText && 0 < sbAdditionalUsageText.length()) {
            setAttribute(AUDIT_KEY_COMMENT, sbAdditionalUsageText.toString());
        }

		// Set the organization id for SaaS.
		if (!isServlet) {
			DominoDBInfo dispDataDBInfo = Dispatch.getDispatchThreadData().getDbInfo();
			if (dispDataDBInfo != null) {
				String customerId = dispDataDBInfo.getSaaSCustomerId();
				if (customerId != null) {
					setAttribute(AUDIT_KEY_ORGANIZATION_ID, customerId);
				}
			}
		} else {
			setAttribute(AUDIT_KEY_ORGANIZATION_ID, RestRequestThreadLocal.getTravelerRestContext().getOrganizationId());
		}
    }

    /**
     * Convert the value object to a printable form.
     * 
     * @param value the value Object.
     * @param isDefault true if the value is the default.
     * @return printable form of the object.
     */
    private static String valueAsString(Object value, boolean isDefault) {
        StringBuilder sb = new StringBuilder();

        // String arrays are joined as "[a, b, c]"; an empty array prints "[]", and null elements
        // print as "null".
        if (value instanceof String[]) {
            sb.append('[');

            boolean first = true;
            for (String element : (String[]) value) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }

                sb.append(element);
            }

            sb.append(']');
        } else {
            // A null value that is not a String[] throws here, so callers must pass a non-null
            // value; auditProfileUpdated checks for null before calling.
            String valueStr = value.toString();
            sb.append(valueStr);

            // Every non-array value is tried as a long; parse failure is the normal path for
            // ordinary text and is swallowed, so the raw string already appended stays as the
            // whole output.
            try {
                long time = Long.parseLong(valueStr);

                // Any numeric string above one year's worth of milliseconds (31,536,000,000) is
                // read as epoch millis and gets a date suffix, so a value such as 1700000000000
                // prints as "1700000000000 (11/14/2023 ...)", with the exact date in the server's
                // zone; smaller numbers like port numbers or counts are left bare.
                if (time > 365L * 24L * 60L * 60L * 1000L) { // more than a year after the epoch
                    // A new formatter is built per call because SimpleDateFormat keeps mutable
                    // state and is not safe to share across threads.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",
                            Locale.ENGLISH);

                    sb.append(" (").append(dateFormatter.format(new Date(time))).append(')');
                }
            } catch (Exception e) {
                // not a number - leave the value as it is
            }
        }

        // The default marker comes after any date suffix, e.g. "30 (Default)" or "[x, y]
        // (Default)".
        if (isDefault) {
            sb.append(" (Default)");
        }
        return sb.toString();
    }

    /**
     * Records a non-default configuration setting.
     * 
     * @param parm the Configuration parameter that is not the default.
     */
    public static void auditConfigurationNonDefault(Configuration parm) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.Configuration, null,
                    "Non-default value");
            ar.setAttribute(AUDIT_KEY_NAME, parm.name());

            // Password parameters never have their values written; both sides are masked with a
            // fixed string, so the log does not show whether the value changed.
            if (parm.isPasswordParm()) {
                ar.setAttribute(AUDIT_KEY_OLD_VALUE, "********");
                ar.setAttribute(AUDIT_KEY_NEW_VALUE, "********");
            } else {
                // The default value is logged as the old value and marked "(Default)", and the
                // current value as the new one.
                ar.setAttribute(AUDIT_KEY_OLD_VALUE, valueAsString(parm.getDefaultValue(), true));
                ar.setAttribute(AUDIT_KEY_NEW_VALUE, valueAsString(parm.getValue(), false));
            }

            XLog.audit(ar);
        }
    }

    /**
     * Records a change or initialization of a configuration setting.
     * 
     * @param parm the configuration parameter changed;
     * @param oldValue the object represent the old value;
     * @param oldIsDefault true if the old value is the default;
     * @param newValue the object representing the new value;
     * @param newIsDefault true if the new value is the default;
     * @param areValuesRefreshed true if the notice is that there was a change or false if it is
     *            just initialization.
     */
    public static void auditConfigurationChanged(Configuration parm, Object oldValue,
            boolean oldIsDefault, Object newValue, boolean newIsDefault,
            boolean areValuesRefreshed) {
        // This method writes the record whether or not audit or usage logging is enabled, unlike
        // the other audit helpers.
        XLogAuditRecord ar = new XLogAuditRecord(AuditType.Configuration, null, areValuesRefreshed
                ? "Value changed"
                : "Value initialized");
        ar.setAttribute(AUDIT_KEY_NAME, parm.name());

        if (parm.isPasswordParm()) {
            ar.setAttribute(AUDIT_KEY_OLD_VALUE, "********");
            ar.setAttribute(AUDIT_KEY_NEW_VALUE, "********");
        } else {
            ar.setAttribute(AUDIT_KEY_OLD_VALUE, valueAsString(oldValue, oldIsDefault));
            ar.setAttribute(AUDIT_KEY_NEW_VALUE, valueAsString(newValue, newIsDefault));
        }

        XLog.audit(ar);
    }

    /**
     * Records a setting change to an entry in the default settings
     * 
     * @param loginName the name of the user making the change;
     * @param name the text name of the setting;
     * @param oldValue a string representation of the old setting value;
     * @param newValue a string representation of the new setting value.
     */
    public static void auditDefaultSettingChanged(String loginName, String name, String oldValue,
            String newValue) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.DefaultSettings, loginName,
                    "Setting changed");
            ar.setAttribute(AUDIT_KEY_NAME, name);
            ar.setAttribute(AUDIT_KEY_OLD_VALUE, oldValue);
            ar.setAttribute(AUDIT_KEY_NEW_VALUE, newValue);
            XLog.audit(ar);
        }
    }

    /**
     * Records a setting change to an entry in the default settings where the old value is an int.
     * Pass to the string version.
     * 
     * @param loginName the name of the user making the change.
     * @param name the text name of the setting.
     * @param oldValue an int containing the old value.
     * @param newValue a string representation of the new setting value.
     */
    public static void auditDefaultSettingChanged(String loginName, String name, int oldValue,
            String newValue) {
        // The int old value is converted to its decimal string and logged through the string
        // version.
        auditDefaultSettingChanged(loginName, name, Integer.toString(oldValue), newValue);
    }

    /**
     * Records a change to a device security record.
     * 
     * @param oldSR the original security record entry.
     * @param newSR the new (changed) security record entry.
     */
    public static void auditDeviceSecurityChanged(SecurityRecord oldSR, SecurityRecord newSR) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.DeviceSecurity,
                    addUserIDToLoginName(newSR.getRequesterID(), newSR.getUserID()),
                    "Device security changed");

            ar.setAttribute(AUDIT_KEY_USER_ID, newSR.getUserID());
            ar.setAttribute(AUDIT_KEY_DEVICE_NAME, newSR.getDeviceName());

            // Both records are read without null checks, so oldSR and newSR must be non-null.
            byte oldFlags = oldSR.getAppFlags();
            byte newFlags = newSR.getAppFlags();

            // Flag attributes are only added when the value actually changed, so their absence in
            // the log means no change, not an unknown value.
            if (oldFlags != newFlags) {
                String flagString = ChangeFlags.getFlagsInHumanText((byte) 64, oldFlags, Locale.ENGLISH);
                ar.setAttribute(AUDIT_KEY_OLD_FLAGS, flagString);

                flagString = ChangeFlags.getFlagsInHumanText((byte) 64, newFlags, Locale.ENGLISH);
                ar.setAttribute(AUDIT_KEY_NEW_FLAGS, flagString);
            }

            byte oldFailFlags = oldSR.getAppFlagsFailed();
            byte newFailFlags = newSR.getAppFlagsFailed();

            if (oldFailFlags != newFailFlags) {
                String flagString = ChangeFlags.getFlagsInHumanText((byte) 64, oldFailFlags,
                                Locale.ENGLISH);
                ar.setAttribute(AUDIT_KEY_OLD_FAIL_FLAGS, flagString);

                flagString = ChangeFlags.getFlagsInHumanText((byte) 64, newFailFlags,
                        Locale.ENGLISH);
                ar.setAttribute(AUDIT_KEY_NEW_FAIL_FLAGS, flagString);
            }

            // Null SMS addresses are treated as empty strings, so a change from null to "" is not
            // reported, and a reported side shows "" rather than null.
            String oldSMS = oldSR.getSmsAddress() == null ? "" : oldSR.getSmsAddress();
            String newSMS = newSR.getSmsAddress() == null ? "" : newSR.getSmsAddress();
            if (!oldSMS.equals(newSMS)) {
                ar.setAttribute(AUDIT_KEY_OLD_SMS_ADDRESS, oldSMS);
                ar.setAttribute(AUDIT_KEY_NEW_SMS_ADDRESS, newSMS);
            }

            // A zero timestamp means the time was never set and is left out of the record rather
            // than logged as the epoch.
            if (newSR.getTimeCreated() != 0) {
                ar.setAttribute(AUDIT_KEY_TIME_CREATED, new Date(newSR.getTimeCreated()));
            }

            if (newSR.getTimeRequested() != 0) {
                ar.setAttribute(AUDIT_KEY_TIME_REQUESTED, new Date(newSR.getTimeRequested()));
            }

            if (newSR.getTimeExecuted() != 0) {
                ar.setAttribute(AUDIT_KEY_TIME_EXECUTED, new Date(newSR.getTimeExecuted()));
            }

            XLog.audit(ar);
        }
    }

    /**
     * Records the addition of a device for a user.
     * 
     * @param deviceID the device ID, not the user key.
     * @param userID the user ID, not the user key.
     */
    public static void auditDeviceAdded(String deviceID, String userID) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            // Device lifecycle events are attributed to "*system" acting for the given user.
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.Device, addUserIDToLoginName(
                    "*system", userID), "Device added");

            ar.setAttribute(AUDIT_KEY_USER_ID, userID);
            ar.setAttribute(AUDIT_KEY_DEVICE_NAME, deviceID);

            XLog.audit(ar);
        }
    }

    /**
     * Records the deletion of a device for a user.
     * 
     * @param deviceID the device ID, not the user key.
     * @param userID the user ID, not the user key.
     */
    public static void auditDeviceDeleted(String deviceID, String userID) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.Device, addUserIDToLoginName(
                    "*system", userID), "Device deleted");

            ar.setAttribute(AUDIT_KEY_USER_ID, userID);
            ar.setAttribute(AUDIT_KEY_DEVICE_NAME, deviceID);

            XLog.audit(ar);
        }
    }

    /**
     * Records the rename of a device for a user.
     * 
     * @param oldDeviceID the original device ID.
     * @param newDeviceID the new device ID.
     * @param userID the owner of the devices' user ID.
     */
    public static void auditDeviceRenamed(String oldDeviceID, String newDeviceID, String userID) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.Device, addUserIDToLoginName(
                    "*system", userID), "Device renamed");

            ar.setAttribute(AUDIT_KEY_USER_ID, userID);
            ar.setAttribute(AUDIT_KEY_DEVICE_NAME, oldDeviceID);
            ar.setAttribute(AUDIT_KEY_NEW_DEVICE_NAME, newDeviceID);

            XLog.audit(ar);
        }
    }

    /**
     * Records the addition of a user.
     * 
     * @param userID the user ID, not the user key.
     */
    public static void auditUserAdded(String userID) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            // User additions and deletions are logged under the Device audit type, with only the
            // user id attribute set.
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.Device, addUserIDToLoginName(
                    "*system", userID), "User added");

            ar.setAttribute(AUDIT_KEY_USER_ID, userID);

            XLog.audit(ar);
        }
    }

    /**
     * Records the deletion of a user.
     * 
     * @param userID the user ID, not the user key.
     */
    public static void auditUserDeleted(String userID) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.Device, addUserIDToLoginName(
                    "*system", userID), "User deleted");

            ar.setAttribute(AUDIT_KEY_USER_ID, userID);

            XLog.audit(ar);
        }
    }

    /**
     * Records a change to a device approval flag.
     * 
     * @param oldSR the original security record entry.
     * @param newSR the new (changed) security record entry.
     */
    public static void auditDeviceApprovalChanged(SecurityRecord oldSR, SecurityRecord newSR) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.DeviceApproval,
                    addUserIDToLoginName(newSR.getApproverID(), newSR.getUserID()), "Device approval changed");

            ar.setAttribute(AUDIT_KEY_USER_ID, newSR.getUserID());
            ar.setAttribute(AUDIT_KEY_DEVICE_NAME, newSR.getDeviceName());

            // Unlike device security changes, the old and new approval states are always written,
            // even when they are equal.
            String flagString = DeviceApproval.getHumanReadableApprovalState(oldSR.getApprovalFlag());
            ar.setAttribute(AUDIT_KEY_OLD_FLAGS, flagString);

            flagString = DeviceApproval.getHumanReadableApprovalState(newSR.getApprovalFlag());
            ar.setAttribute(AUDIT_KEY_NEW_FLAGS, flagString);

            if (newSR.getApprovalTime() != 0) {
                ar.setAttribute(AUDIT_KEY_TIME_APPROVED, new Date(newSR.getApprovalTime()));
            }

            XLog.audit(ar);
        }
    }

    /**
     * Records a change to a profile made by the server.
     * 
     * @param name the name of the item being changed.
     * @param oldValue the string value it used to have.
     * @param newValue the string value it has now.
     * @param userID the user ID, not the user key.
     * @param deviceName the Device ID of the device whose profile was updated.
     */
    public static void auditProfileUpdatedByServer(String name, String oldValue, String newValue,
            String userID, String deviceName) {
        auditProfileUpdated(name, oldValue, newValue, userID, deviceName, "Profile updated by server");
    }

    /**
     * Records a change to a profile made by the device.
     * 
     * @param name the name of the item being changed.
     * @param oldValue the string value it used to have.
     * @param newValue the string value it has now.
     * @param userID the user ID, not the user key.
     * @param deviceName the Device ID of device that updated the profile.
     */
    public static void auditProfileUpdatedByDevice(String name, String oldValue, String newValue,
            String userID, String deviceName) {
        auditProfileUpdated(name, oldValue, newValue, userID, deviceName, "Profile updated by device");
    }

    /**
     * Records a change to a profile.
     * 
     * @param name the name of the item being changed.
     * @param oldValue the string value it used to have.
     * @param newValue the string value it has now.
     * @param userID the user ID, not the user key.
     * @param deviceName the Device ID of the device whose profile was updated.
     * @param logMsg a log message to describe the event.
     */
    private static void auditProfileUpdated(String name, String oldValue, String newValue,
            String userID, String deviceName, String logMsg) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            // A null user is logged as "*system", and each optional attribute below is set only
            // when its argument is non-null.
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.Profile, userID == null
                    ? "*system"
                    : userID, logMsg);

            ar.setAttribute(AUDIT_KEY_NAME, name);

            if (oldValue != null) {
                ar.setAttribute(AUDIT_KEY_OLD_VALUE, valueAsString(oldValue, false));
            }

            if (newValue != null) {
                ar.setAttribute(AUDIT_KEY_NEW_VALUE, valueAsString(newValue, false));
            }

            if (userID != null) {
                ar.setAttribute(AUDIT_KEY_USER_ID, userID);
            }

            if (deviceName != null) {
                ar.setAttribute(AUDIT_KEY_DEVICE_NAME, deviceName);
            }

            XLog.audit(ar);
        }
    }

    /**
     * Records the server being started.
     * 
     * @param version the current server version string.
     */
    public static void auditServerStarted(String version) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.System, "*system",
                    "Server started, version " + version);

            XLog.audit(ar);
        }
    }

    /**
     * Records the server being stopped.
     */
    public static void auditServerStopped() {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.System, "*system",
                    "Server stopped");

            XLog.audit(ar);
        }
    }

    /**
     * Records the server failed to start.
     * 
     * @param message -- additional information associated with the failure.
     */
    public static void auditServerStartFailed(String message) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.System, "*system",
                    "Server start failed: " + message);

            XLog.audit(ar);
        }
    }

    /**
     * Records the server database maintenance started.
     */
    public static void auditTravelerDBMaintenanceStarted() {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.System, "*system",
                    "Traveler Database Maintenance started");

            XLog.audit(ar);
        }
    }

    /**
     * Records the server database maintenance finished.
     */
    public static void auditTravelerDBMaintenanceFinished() {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.System, "*system",
                    "Traveler Database Maintenance finished");

            XLog.audit(ar);
        }
    }

    /**
     * Used to put debug messages in the audit log.
     * 
     * @param message the message to include.
     */
    public static void auditDebug(String message) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            XLogAuditRecord ar = new XLogAuditRecord(AuditType.Debug, "*system",
                    "***** DEBUG *****: " + message);

            XLog.audit(ar);
        }
    }

    /**
     * Records invocation of a web command.
     * 
     * @param requesterID the ID of the requester of the command.
     * @param userID user ID whose devices are affected by the command.
     * @param deviceID the device ID if the command applies to a device, may be empty.
     * @param command the command name.
     * @param rc the command status code.
     */
    public static void auditWebCommand(String requesterID, String userID, String deviceID,
            String command, int rc) {
        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            String logString = "tell traveler " + command;

            XLogAuditRecord ar = new XLogAuditRecord(AuditType.WebCommand, addUserIDToLoginName(
                    requesterID, userID), logString);

            // User and device attributes are skipped when null or empty, so only a real user or
            // device appears on the record.
            if (userID != null && !userID.isEmpty()) {
                ar.setAttribute(AUDIT_KEY_USER_ID, userID);
            }

            if (deviceID != null && !deviceID.isEmpty()) {
                ar.setAttribute(AUDIT_KEY_DEVICE_NAME, deviceID);
            }

            // The return code is stored under its own key, which is not one of the declared audit
            // keys.
            ar.setAttribute("sc_status", Integer.toString(rc));

            XLog.audit(ar);
        }
    }

    /**
     * Records invocation of a tell command.
     * 
     * @param requesterID the user ID used to start the command; *console if null or empty.
     * @param userID user ID whose devices are affected by the command.
     * @param deviceID the device ID if the command applies to a device, may be empty.
     * @param serverName the name of the host server, if the command was on a specific server.
     * @param command the command name.
     * @param parms additional command parameters exactly as entered.
     * @param timeStart when the command started (used to calculate the duration). The method calls
     *            System.currentTimeMillis() for the end time.
     * @param rcString the command status code.
     * 
     * @return the duration -- the number of milliseconds between the specified timeStart and the
     *         time of this call.
     */
    public static long auditTellCommand(String requesterID, String userID, String deviceID,
            String serverName, String command, String parms, long timeStart, String rcString) {
        // The duration is computed before the logging check so the caller gets it back even when
        // nothing is logged.
        long duration = System.currentTimeMillis() - timeStart;

        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            // A null or empty requester is shown as "*console"; a server name is appended as
            // "admin on srv1", and then the affected user as "admin on srv1 for jdoe".
            StringBuilder sb = new StringBuilder(requesterID != null && !requesterID.isEmpty()
                    ? requesterID
                    : "*console");

            if (serverName != null && !serverName.isEmpty()) {
                sb.append(" on ").append(serverName);
            }

            requesterID = addUserIDToLoginName(sb.toString(), userID);

            // The builder is reused for the command text, e.g. command "show" with parms "user x"
            // gives "tell traveler show user x".
            sb.setLength(0);
            sb.append("tell traveler ").append(command);

            if (parms != null && !parms.isEmpty()) {
                sb.append(' ').append(parms);
            }
            String cmdString = sb.toString();
            XLogAuditRecord auditRecord = new XLogAuditRecord(AuditType.TellCommand, requesterID,
                    cmdString, new Date(timeStart), duration, rcString, deviceID, "dm");

            if (userID != null && !userID.isEmpty()) {
                auditRecord.setAttribute(AUDIT_KEY_USER_ID, userID);
            }

            if (deviceID != null && !deviceID.isEmpty()) {
                auditRecord.setAttribute(AUDIT_KEY_DEVICE_NAME, deviceID);
            }
            // The per-command counter is bumped only when audit or usage logging is on.
            Stats.inc("TellCommand." + command);
            XLog.audit(auditRecord);
        }

        return duration;
    }

    /**
     * Appends a audit/usage log entry for work processed
     * 
     * @param auditType the type of audit record to write.
     * @param sRequest holds incoming request data used for logging
     * @param sResponse holds outgoing response data used for logging
     * @param syncDBText comment to add to log representing syncCommand type
     */
    public static void auditWorkManager(AuditType auditType, NTSServletRequestSerializable sRequest,
            NTSServletResponseSerializable sResponse, String syncDBText) {

        if (XLogManager.getInstance().isLoggingAudit() || XLogManager.getInstance().isLoggingUsage()) {
            // The duration is measured from the request's recorded time up to now, and the remote
            // address comes from the request rather than the host address.
            XLogAuditRecord auditRecord = new XLogAuditRecord(auditType, sRequest.userId,
                    syncDBText, sRequest.remoteAddr, new Date(sRequest.time), System
                            .currentTimeMillis()
                            - sRequest.time, Integer.toString(sResponse.status), sRequest.deviceId,
                    sRequest.syncOriginator);

            XLog.audit(auditRecord);
        }
    }

    /**
     * This audits the login name to include who is being acted upon.
     * 
     * @param loginName as provided.
     * @param userID if null or empty nothing added.
     * @return a string of {loginName} for {userID}.
     */
    private final static String addUserIDToLoginName(String loginName, String userID) {
        // A null or empty user id returns the login name unchanged; otherwise "*system" with
        // "jdoe" gives "*system for jdoe".
        if (null != userID && !userID.isEmpty()) {
            return loginName + " for " + userID;
        }

        return loginName;
    }

    /**
     * Constructs an audit record for customer data use.
     * 
     * @param auditType the audit event type;
     * @param loginName the requester ID;
     * @param logText the log description;
     * @param logTime the time the transaction was initiated;
     * @param duration the length of time for the transaction;
     * @param statusCode the status code;
     * @param deviceId the Device ID;
     * @param syncOrigin the sync origin.
     */
    private XLogAuditRecord(AuditType auditType, String loginName, String logText, Date logTime,
            long duration, String statusCode, String deviceId, String syncOrigin) {
        // The host IP address fills both the remote and local address slots, for records that have
        // no client connection.
        super(null, loginName, null, logText, Configuration.NTS_HOST_IP_ADDR.getString(),
                Configuration.NTS_HOST_IP_ADDR.getString(), logTime, duration, statusCode, deviceId,
                syncOrigin);

        initialize(auditType);
    }

    /**
     * Constructs an audit record for customer data use.
     * 
     * @param auditType the audit event type;
     * @param loginName the requester ID;
     * @param logText the log description;
     * @param remoteAddr the IP address for the connection;
     * @param logTime the time the transaction was initiated;
     * @param duration the length of time for the transaction;
     * @param statusCode the status code;
     * @param deviceId the Device ID;
     * @param syncOrigin the sync origin.
     */
    private XLogAuditRecord(AuditType auditType, String loginName, String logText,
            String remoteAddr, Date logTime, long duration, String statusCode, String deviceId,
            String syncOrigin) {
        super(null, loginName, null, logText, remoteAddr,
                Configuration.NTS_HOST_IP_ADDR.getString(), logTime, duration, statusCode, deviceId, syncOrigin);

        initialize(auditType);
    }

    /**
     * Constructs an audit record for internal use. This is for non-user knowable (or "serverish")
     * events.
     * 
     * @param auditType the audit event type.
     * @param userID the requester ID; *system if null.
     * @param logText log description text.
     */
    private XLogAuditRecord(AuditType auditType, String userID, String logText) {
        // Server-side events carry the current time, zero duration and empty address, status,
        // device and origin fields; a null user id becomes "*system".
        super(null, userID == null ? "*system" : userID, null, logText, "", "",
                new Date(), 0, "", "", "");

        initialize(auditType);
    }
}
