/*
 * Stand-in for the installer host's view given to custom actions while installing: installer
 * variables ($NAME$), the project's localised texts, resources, services (CustomError,
 * SimpleRegistryManager) and ending the installation.
 */
package com.zerog.ia.api.pub;

import java.net.URL;

public interface InstallerProxy {

    /** Text of the project's locale resources for the key. */
    String getValue(String key);

    /** Replaces every $NAME$ in the text by the variable's value (unset variables by ""). */
    String substitute(String text);

    void setVariable(String name, Object value);

    URL getResource(String path);

    Object getService(Class<?> service);

    /** Ends the installation with the exit code; does not return to the caller. */
    void abortInstallation(int exitCode);
}
