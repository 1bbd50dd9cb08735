/*
 * Stand-in for the installer host's view given to custom actions while uninstalling: installer
 * variables saved by the install, the project's texts and the services.
 */
package com.zerog.ia.api.pub;

public interface UninstallerProxy {

    String getValue(String key);

    String substitute(String text);

    void setVariable(String name, Object value);

    Object getService(Class<?> service);
}
