package com.pelrara.sync.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.pelrara.sync.admin.dto.DeviceDBDetails;
import com.pelrara.sync.util.DeviceProfileCmds;

/**
 * The device security values the admin API and the admin database updaters derive from a device
 * record.
 */
class DominoUtilTest
{
    @Test
    void wipeRequestMovesFromRequestedToCompletedOrFailed()
    {
        DeviceDBDetails device = new DeviceDBDetails();
        device.setWipesupported("1");
        assertEquals(DominoUtil.ACCESS_ALLOWED, DominoUtil.getAccessStatus(device));
        assertEquals(DominoUtil.WIPE_STATUS_NONE, DominoUtil.getWipeStatus(device));
        assertEquals("", DominoUtil.getWipeOptions(device));

        // device wipe with the application wipe added automatically, and a storage card wipe
        device.setAppflags("7");
        // The automatic application wipe is what adds option 0 next to 1.
        device.setAutoAppWipe("1");
        device.setWiperequested("1700000000000");
        // Once a wipe is requested the device is denied access.
        assertEquals(DominoUtil.ACCESS_DENIED, DominoUtil.getAccessStatus(device));
        assertEquals("0,1", DominoUtil.getWipeOptions(device));
        assertEquals(DominoUtil.WIPE_STATUS_REQUESTED, DominoUtil.getWipeStatus(device));

        // A confirmation 60,000 ms after the request marks the wipe completed.
        device.setWipeconfirmed("1700000060000");
        assertEquals(DominoUtil.WIPE_STATUS_COMPLETED, DominoUtil.getWipeStatus(device));

        // A failed flag outranks the confirmation.
        device.setAppflagsfailed("4");
        assertEquals(DominoUtil.WIPE_STATUS_FAILED, DominoUtil.getWipeStatus(device));

        // a deny access request is no wipe, but it is the request the device details show
        device.setAppflags("8");
        // The failed flags go back to "0" so the earlier failure does not count against the new
        // request.
        device.setAppflagsfailed("0");
        assertEquals(DominoUtil.WIPE_STATUS_NONE, DominoUtil.getWipeStatus(device));
        assertEquals(DominoUtil.WIPE_STATUS_COMPLETED, DominoUtil.getWipeStatusForDetails(device));
    }

    @Test
    void policyComplianceFoldsWhatTheDeviceReported()
    {
        DeviceDBDetails device = new DeviceDBDetails();
        // no managed setting in the policy
        assertEquals(Integer.toString(DeviceProfileCmds.COMPLIANCE_COMPLIANT), DominoUtil.getSecurityPolicy(device));

        device.setDevppwenable("1");
        assertEquals(Integer.toString(DeviceProfileCmds.COMPLIANCE_UNKNOWN), DominoUtil.getSecurityPolicy(device));

        device.setDevcpwenable("1");
        device.setDevcpwstren("-1");
        assertEquals(Integer.toString(DeviceProfileCmds.COMPLIANCE_COMPLIANT_LIMITED), DominoUtil.getSecurityPolicy(device));

        // An inactivity value of "0" turns the limited result into not compliant.
        device.setDevcinactivity("0");
        assertEquals(Integer.toString(DeviceProfileCmds.COMPLIANCE_NOT_COMPLIANT), DominoUtil.getSecurityPolicy(device));

        // an ActiveSync 12.0 device cannot enforce the complex character count
        DeviceDBDetails activeSync = new DeviceDBDetails();
        activeSync.setDevppwenable("1");
        activeSync.setAslimited("120");
        assertEquals(Integer.toString(DeviceProfileCmds.COMPLIANCE_COMPLIANT_LIMITED), DominoUtil.getSecurityPolicy(activeSync));
        // The same 12.0 device is limited under the 120 check and compliant under the 25 check.
        assertEquals(Integer.toString(DeviceProfileCmds.COMPLIANCE_COMPLIANT_LIMITED), DominoUtil.getcomplexcout_limited120(activeSync));
        assertEquals(Integer.toString(DeviceProfileCmds.COMPLIANCE_COMPLIANT), DominoUtil.getcomplexcout_limited25(activeSync));
    }
}
