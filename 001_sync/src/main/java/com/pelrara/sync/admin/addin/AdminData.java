/*
 * Bulk-creates, updates or deletes numbered test users and their devices in the sync database from
 * an admin console command. process parses an operation word, then a start index and count (or
 * "all", which derives the range from existing user names), then option flags, folding all of them
 * into the operation bit field. It then calls performOperation once per index, with user and
 * device names built as prefix plus number. A delete instead removes one named device, or "*", for
 * one named user. The operation byte and updateDB are instance state read by every helper and
 * cleared in process's finally block.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.CoreEngine.CreateDefaultUser;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectUserWithUserNameLike;
import com.pelrara.sync.db.queries.UpdateDeviceWithOrgID;
import com.pelrara.sync.db.queries.UpdateUserWithOrgID;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.Reaper;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.util.Configuration;

import java.security.InvalidParameterException;
import java.util.List;

public class AdminData extends AbstractAddinCommand {

    private static final byte USER_ONLINE = (byte) 80;  // 'P' character
    /**
     * Flag bits OR-ed into operation: the low bits pick add, update or delete and the higher bits
     * are modifiers, so add with -v and -usersOnly gives 0x01|0x20|0x40 = 0x61.
     */
    private static final byte ADD_DATA = 0x01;
    private static final byte UPDATE_DATA = 0x02;
    private static final byte DELETE_DATA = 0x04;
    private static final byte ALL_DATA = 0x10;
    private static final byte VERBOSE = 0x20;
    private static final byte USERS_ONLY = 0x40;
    /**
     * 0x80 exceeds the byte maximum of 127, hence the cast; the stored byte is negative, but the
     * same bit masking still isolates it.
     */
    private static final byte DEVICES_ONLY = (byte) 0x80;

    /**
     * Built up while parsing and read by performOperation, reap and printIfVerbose; process zeroes
     * it when it finishes so the next invocation starts with no flags.
     */
    private byte operation = 0x00;

    private UpdateTravelerDB updateDB;

    public AdminData() {
        super("AdminData", "NTS_HELP_ADMIN_DATA");
        setDebugCommand(true);
    }

    @Override
    protected Remoteability getRemoteability() {
        return Remoteability.LocalOnly;
    }


    /**
     * Returns 0 on success, 1 for bad parameters (after printing usage), 2 when the delete user
     * name cannot be resolved, 9 on an abort request, a nonzero device-id validation code as is,
     * or whatever printException returns.
     */
    @Override
    int process() {
        int rc = 0;
        try {
            updateDB = UpdateTravelerDB.getInstance();
            if (null == updateDB) {
                throw new Exception("Unable to obtain an instance of UpdateTravelerDB");
            }
            String param,
                    userPrefix = "user",
                    devicePrefix = "device";
            // -1 means no organization ID was given, so -o rejects an explicit -1 as well.
            Long orgid = -1L;
            int numUsers = 0, firstUser = 0;
            boolean isDelete = false;
            param = "";

            param = nextParameter();
            if (null == param) {
                throw new InvalidParameterException("Expected Type of Operation");
            }
            if ("add".equalsIgnoreCase(param)) {
                operation = ADD_DATA;
                if (!Configuration.NTS_DEBUG_SKIP_API_USER_VALIDATION.getBoolean()) {
                    printMessage("NTS_DEBUG_SKIP_API_USER_VALIDATION is not enabled, "
                            + "records created here will not be able to be seen by api calls");
                }
            } else if ("update".equalsIgnoreCase(param)) {
                operation = UPDATE_DATA;
            } else if ("delete".equalsIgnoreCase(param)) {
                operation = DELETE_DATA;
                isDelete = true;
            } else {
                throw new InvalidParameterException("Unrecognized Operation: " + param);
            }

            param = nextParameter();
            if (null == param) {
                throw new InvalidParameterException("Expected First User Number");
            }
            // A non-numeric value leaves firstUser at -1; only "all" also sets ALL_DATA, and any
            // other word, such as a device id for delete, is handled below.
            try {
                firstUser = Integer.parseInt(param);
            } catch (NumberFormatException e) {
                firstUser = -1;
                if ("all".equalsIgnoreCase(param)) {
                    operation |= ALL_DATA;
                }
            }
            // For delete the second parameter is a device id or "*" rather than a number, and
            // everything after it is the user name, so a name with spaces needs no quoting.
            if (isDelete) {
                try {
                    devicePrefix = param;
                    int rcDeviceIdValidation = isDeviceIdValid(devicePrefix);
                    if (0 == rcDeviceIdValidation) {
                        userPrefix = getAllRemainingParameters();   // after the device id

                        if (null != userPrefix && !userPrefix.isEmpty()) {
                            // normalizeUser fills dbInfo with the resolved user, whose stored name
                            // replaces the raw input before the lookup; a name it cannot resolve
                            // throws NTSBadUserException, which yields rc 2.
                            normalizeUser(userPrefix, devicePrefix, dbInfo, false, true);
                            userPrefix = dbInfo.getTravelerUser();
                            if (updateDB.hasAdminData(userPrefix, devicePrefix)) {
                                updateDB.deleteDevice(userPrefix, devicePrefix, true);
                            } else {
                                if ("*".equalsIgnoreCase(devicePrefix)) {
                                    printMessage("No devices found for user " + userPrefix);
                                } else {
                                    printMessage("Device " + devicePrefix + " not found for user " + userPrefix);
                                }
                            }
                        } else {
                            throw new InvalidParameterException("Expected Username");
                        }
                    } else {
                        return rcDeviceIdValidation;
                    }
                } catch (NTSBadUserException e) {
                    rc = 2;
                }
            } else {
                // A numeric first index must be followed by a count: "add 5 10" processes indexes
                // 5 through 14.
                if (-1 != firstUser) {
                    param = nextParameter();
                    if (null == param) {
                        throw new InvalidParameterException("Expected Number of Users");
                    }
                    try {
                        numUsers = Integer.parseInt(param);
                    } catch (NumberFormatException e) { numUsers = -1; }
                    if (-1 == numUsers) {
                        throw new InvalidParameterException("Expected Number of Users");
                    }
                } else if (ALL_DATA != (operation & ALL_DATA)) {
                    throw new InvalidParameterException("Expected First User");
                }

                // Options may come in any order; each one that takes a value consumes the next
                // parameter.
                while (hasMoreParameters()) {
                    param = nextParameter();
                    if ("-u".equalsIgnoreCase(param)) {
                        // Because devicePrefix starts as "device", -u normally consumes the whole
                        // rest of the line, so a CN-format name with spaces stays whole and
                        // anything after it becomes part of the name.
                        if (devicePrefix.isEmpty()) {
                            param = nextParameter();
                        } else {
                            param = getAllRemainingParameters();
                        }
                        if (null == param) {
                            throw new InvalidParameterException("Expected User Prefix or full username in CN format");
                        }
                        userPrefix = param;
                    } else if ("-d".equalsIgnoreCase(param)) {
                        param = nextParameter();
                        if (null == param) {
                            throw new InvalidParameterException("Expected Device Prefix");
                        }
                        devicePrefix = param;

                        int rcDeviceIdValidation = isDeviceIdValid(devicePrefix);
                        if (0 != rcDeviceIdValidation) {
                            return rc;
                        }
                    } else if ("-o".equalsIgnoreCase(param)) {
                        param = nextParameter();
                        if (null == param) {
                            throw new InvalidParameterException("Expected Organization ID");
                        }
                        try {
                            orgid = Long.parseLong(param);
                        } catch (NumberFormatException e) { orgid = -1L; }
                        if (-1L == orgid) {
                            throw new InvalidParameterException("Expected Organization ID");
                        }
                    } else if ("-usersOnly".equalsIgnoreCase(param)) {
                        operation |= USERS_ONLY;
                    } else if ("-devicesOnly".equalsIgnoreCase(param)) {
                        operation |= DEVICES_ONLY;
                    } else if ("-f".equalsIgnoreCase(param)) {
                        // On top of add, -f also sets the update bit, so existing records are
                        // refreshed while missing ones are created.
                        operation |= UPDATE_DATA;
                    } else if ("-v".equalsIgnoreCase(param)) {
                        operation |= VERBOSE;
                    } else {
                        throw new InvalidParameterException("Unrecognized Parameter: " + param);
                    }
                }
                // In the cloud install, add and update both need -o.
                if (-1L == orgid && Configuration.isInstallLotusLive() && 0 != (operation & (UPDATE_DATA | ADD_DATA))) {
                    throw new InvalidParameterException("ORG_ID must be specified for the cloud environment");
                }

                long startTime = System.currentTimeMillis();
                // With "all", the range comes from existing user names that start with the prefix;
                // the firstUser and numUsers parsed above are replaced.
                if (ALL_DATA == (ALL_DATA & operation)) {
                    String userSearch = userPrefix + "%";
                    List<SelectUserWithUserNameLike.ResultRow> users = SelectUserWithUserNameLike.getArrayList(userSearch);
                    int num = Integer.MAX_VALUE, lastUser = Integer.MIN_VALUE;
                    firstUser = num;
                    for (SelectUserWithUserNameLike.ResultRow user : users) {
                        try {
                            // The index is whatever follows the prefix: with prefix "user", the
                            // name "user42" gives 42, while a remainder that is not an integer is
                            // reported and skipped.
                            num = Integer.parseInt(user.user_name.substring(userPrefix.length()));
                            if (num < firstUser) {
                                firstUser = num;
                            }
                            if (num > lastUser) {
                                lastUser = num;
                            }
                        } catch (NumberFormatException e) {
                            printIfVerbose("User " + user.user_name + " seemed to match the prefix but no index was found");
                        }
                    }
                    // If both sentinels are unchanged, no name yielded an index; otherwise gaps
                    // are included, so users 3 and 7 give firstUser 3 and numUsers 5.
                    if (Integer.MAX_VALUE > firstUser && Integer.MIN_VALUE < lastUser) {
                         numUsers = 1 + lastUser - firstUser;
                    } else {
                         numUsers = 0;
                         firstUser = 0;
                         printMessage("Error finding all users");
                    }
                }

                printMessage("Processing " + numUsers + " users starting with "
                        + userPrefix + firstUser + " and device " + devicePrefix + firstUser);

                for (int i = firstUser ; i < numUsers + firstUser; i++) {
                    // Progress is printed every 100 indexes, including "Finished 0/N" before the
                    // first one.
                    if ( 0 == (i - firstUser) % 100) printMessage("Finished " + (i - firstUser) + "/" + numUsers);
                    String userid = userPrefix + i;
                    String deviceid = devicePrefix + i;
                    performOperation(userid, deviceid, orgid);
                    // The abort request is checked after each pair, so the pair in progress always
                    // completes before rc 9 is returned.
                    if ( needToAbort() ) {
                        throw new InterruptedException("Exiting early, as requested");
                    }
                }
                printMessage("Finished Processing " + numUsers + " in " + (System.currentTimeMillis() - startTime)/1000 + " seconds.");
            }
        } catch(InvalidParameterException badParam) {
            printMessage(badParam.getMessage());
            usage();
            rc = 1;
        } catch (NumberFormatException invalidNumber) {
            printMessage("Expected Number");
            usage();
            rc = 1;
        } catch (InterruptedException earlyQuit) {
            printMessage(earlyQuit.getMessage());
            rc = 9;
        } catch (Exception e) {
            rc = printException(e);
        } finally {
            // Instance state is cleared even on failure so a later run does not inherit flags or
            // the database handle.
            updateDB = null;
            operation = 0;
        }
        return rc;
    }

    /**
     * A user counts as existing when the cache returns an account id other than -1, and a device
     * when its registration time is nonzero. Existing records are rewritten only when the update
     * bit is set. Missing ones are created only with the add bit, and newly created ones are then
     * always filled in.
     */
    private void performOperation(String userid, String deviceid, Long orgid) throws PersistenceException {
        Long accountid = com.pelrara.sync.caf.UserCacheManager.getInstance().getAccountId(userid);
        boolean validUser = -1L != accountid.longValue();
        boolean validDevice = 0L != updateDB.getRegistrationTime(userid, deviceid);
        if (DELETE_DATA == (DELETE_DATA & operation)) {
            // delete the existing data
            if (validUser) {
                reap(userid, deviceid);
            } else {
                printIfVerbose(userid + " not found");
            }
        } else {
            // Without the update bit, a known user is only reported as skipped.
            boolean doUpdate = (UPDATE_DATA == (UPDATE_DATA & operation)) && validUser;
            if (DEVICES_ONLY != (DEVICES_ONLY & operation)) {
                if (validUser) {
                    printIfVerbose((doUpdate ? "Updating" : "Skipping") + " user " + userid);
                } else {
                    if (ADD_DATA == (ADD_DATA & operation)) {
                        printIfVerbose("Adding user " + userid);
                        // The new account's id replaces -1 so the device added below is attached
                        // to it.
                        TSSAccountID accountID = new TSSAccountID(CreateDefaultUser.createAccount(userid));
                        accountid = accountID.getValue();
                        doUpdate = true;
                    } else {
                        printIfVerbose(userid + " not found");
                    }
                }
                if (doUpdate) {
                    // update the user
                    updateDB.updateUserEmail(userid, userid + "@fakecompany.com");
                    updateDB.updateUserState(userid, USER_ONLINE);
                    if (Configuration.isInstallLotusLive() && HADRUtil.isHADR()) {
                        UpdateUserWithOrgID.execute(orgid, userid);
                    }
                }
            }
            // Recomputed for the device, independent of what happened to the user.
            doUpdate = (UPDATE_DATA == (UPDATE_DATA & operation)) && validDevice;
            if (USERS_ONLY != (USERS_ONLY & operation)) {
                if (validDevice) {
                    printIfVerbose((doUpdate ? "Updating" : "Skipping") + " device " + deviceid);
                } else {
                    if (ADD_DATA == (ADD_DATA & operation)) {
                        // With -devicesOnly the user block above is skipped, so an unknown user
                        // has no account id to attach a device to, and this pair is abandoned.
                        if (!validUser && DEVICES_ONLY == (DEVICES_ONLY & operation)) {
                            printMessage(userid + " not found to add device to");
                            return;
                        }
                        printIfVerbose("Adding device " + deviceid);
                        updateDB.addDevice(accountid, deviceid, userid);
                        doUpdate = true;
                    } else {
                        printIfVerbose(deviceid + " not found");
                    }
                }
                if (doUpdate) {
                    // update the device
                    updateDB.updateDevDescription(userid, deviceid, "iPhone 6:Apple-iPhone7C2/1208.143 (OS 8):", "5", "-1", "-1");
                    updateDB.setNotificatonType(userid, deviceid, (byte) 0x08);
                    SecurityRecord devSec = new SecurityRecord(userid, deviceid, "", "");
                    devSec.setApprovalFlag((byte) 0x10);
                    updateDB.updateSecurityInfo(devSec);
                    updateDB.updateUserEmail(userid, userid + "@fakecompany.com");
                    updateDB.updateLastSyncTime(userid, deviceid, System.currentTimeMillis()/1000);
                    // The organization ID is written only when both the cloud install and HADR
                    // checks hold.
                    if (Configuration.isInstallLotusLive() && HADRUtil.isHADR()) {
                        UpdateDeviceWithOrgID.execute(orgid, userid, deviceid);
                    }
                }
            }
        }

    }


    /**
     * Deletes only the device when -devicesOnly is set and otherwise the whole user, always
     * between startDeleteUser and completeDeleteUser on the logon gate.
     */
    private void reap(String userid, String deviceid) {
        // make sure the user is not currently logged on
        int ready;
        // startDeleteUser is retried with a 5000 ms argument until it returns 0, so this blocks
        // without limit until the gate allows the delete.
        do {
            ready = LogonGate.getInstance().startDeleteUser(userid, 5000L);
        } while (0 != ready);
        boolean reaped;
        if (DEVICES_ONLY == (DEVICES_ONLY & operation)) {
            reaped = Reaper.getInstance().reapDevice(userid, deviceid, true, "Reap.Device.AdminData");
        } else {
            reaped = PushServer.getInstance().reapUser(userid, true, false, "Reap.User.AdminData");
            // Dropping the cached entry stops later account id lookups from returning the deleted
            // user's id.
            com.pelrara.sync.caf.UserCacheManager.getInstance().clear(userid);
        }
        LogonGate.getInstance().completeDeleteUser(userid);
        printIfVerbose((DEVICES_ONLY == (DEVICES_ONLY & operation))? deviceid : userid + (reaped? " deleted" : " could not be deleted"));
    }

    /**
     * The verbose bit comes from -v, and this is the only place it is read.
     */
    private void printIfVerbose(String message) {
        if (VERBOSE == (operation & VERBOSE)) {
            printMessage(message);
        }
    }

}
