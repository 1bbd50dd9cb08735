/*
 * Handles files that are in use during a silent install by stopping instead of waiting for an
 * interactive choice. It resolves the shared error log path, tells the console where to look,
 * writes four fatal log lines, dumps the environment and aborts with code -1.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Files that are in use cause the installer to drop to a GUI for selection of
 * OverwriteAll, SkipExisting or Cancel.  For silent install this is not acceptable.
 */
public class SilentInstallInUseAction extends CustomCodeAction {

	@Override
	public void install(InstallerProxy ip) throws InstallException {

		InstallLogger.trace("SilentInstallInUseAction", ip.getValue("trace.executeAction"), ip);
        
        // Variables in the shared static errorLogFile are resolved and written back, so this and
        // any later reader of the field print a real path.
        SilentInstallAction.errorLogFile = ip.substitute(SilentInstallAction.errorLogFile);
        
        SilentInstallAction.reportConsoleMessage("Error: required files in use.");
        SilentInstallAction.reportConsoleMessage("");
        SilentInstallAction.reportConsoleMessage("See log file for details:  " + SilentInstallAction.errorLogFile);
        SilentInstallAction.reportConsoleMessage("");
        SilentInstallAction.reportConsoleMessage("Installation terminating");
        SilentInstallAction.logFatalError(ip.getValue("SilentInstall.DominoRunning1"));
        SilentInstallAction.logFatalError(ip.getValue("SilentInstall.DominoRunning2"));
        SilentInstallAction.logFatalError(ip.getValue("SilentInstall.DominoRunning3"));
        SilentInstallAction.logFatalError(ip.getValue("SilentInstall.DominoRunning4"));
        // The environment is dumped before the abort so the log keeps the installer state at the
        // point of failure.
        SilentInstallAction.dumpEnvironment(ip);
        ip.abortInstallation(-1);

	}

	@Override
	public void uninstall(UninstallerProxy up) throws InstallException {
	}

	public String getInstallStatusMessage() {
		return "";
	}

	public String getUninstallStatusMessage() {
		return "";
	}

}
