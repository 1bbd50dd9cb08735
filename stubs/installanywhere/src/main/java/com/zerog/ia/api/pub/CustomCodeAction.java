/*
 * Stand-in for the installer host's custom action base class: install runs when the installer
 * reaches the action in its install sequence, uninstall when the uninstaller does.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {

    public abstract void install(InstallerProxy ip) throws InstallException;

    public abstract void uninstall(UninstallerProxy up) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
