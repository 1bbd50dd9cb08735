/*
 * Declares fourteen package-private enum constants for device security fields, mixing snake_case
 * and camelCase names.
 */
package com.pelrara.sync.admin.dao.db2;

enum SecurityV {
    username, 
    registration_time, 
    deviceid, 
    device_provider, 
    approvalFlag, 
    policy_compliance, 
    access_status, 
    device_wipe_options, 
    wipe_request_status, 
    wipeRequested,
    smsAddress,
    wipeSupported,
    approvaldate, 
    approverid;
}
