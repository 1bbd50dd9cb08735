/*
 * Declares eleven package-private enum constants whose names read as device record fields.
 */
package com.pelrara.sync.admin.dao.db2;

enum DevicesV {
    username, 
    device_provider, 
    device_type, 
    device_level, 
    deviceid, 
    notificationtype, 
    lastsynctime, 
    registration_time, 
    mod_time,
    email_internet,
    deletion_state;
}
