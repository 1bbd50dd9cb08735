/*
 * Declares nine package-private enum constants named like server fields, domname through
 * build_level.
 */
package com.pelrara.sync.admin.dao.db2;

enum ServersV {
    domname, 
    hostname,
    port, 
    ip, 
    heart_beat, 
    ai, 
    num_users, 
    alive,
    build_level;
}
