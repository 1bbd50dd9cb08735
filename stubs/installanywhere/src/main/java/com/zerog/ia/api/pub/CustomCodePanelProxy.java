/*
 * Stand-in for the installer host's view given to custom panels: installer variables, the
 * project's texts, resources, services (GUIAccess, CustomError) and ending the installation.
 */
package com.zerog.ia.api.pub;

import java.net.URL;

public interface CustomCodePanelProxy {

    String getValue(String key);

    String substitute(String text);

    /** The variable's value, or null when it is not set. */
    Object getVariable(String name);

    void setVariable(String name, Object value);

    URL getResource(String path);

    Object getService(Class<?> service);

    /** Ends the installation with the exit code; does not return to the caller. */
    void abortInstallation(int exitCode);
}
