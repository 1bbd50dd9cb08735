/*
 * Stand-in for the installer host's system registry service (values under keys such as
 * HKEY_LOCAL_MACHINE\...\Uninstall\<product>).
 */
package com.zerog.ia.api.pub;

public interface SimpleRegistryManager {

    boolean setRegistryKeyValue(String key, String name, Object value);

    /** The value, or null when the key or the value does not exist. */
    Object getRegistryKeyValue(String key, String name);

    boolean deleteRegistryKey(String key);
}
