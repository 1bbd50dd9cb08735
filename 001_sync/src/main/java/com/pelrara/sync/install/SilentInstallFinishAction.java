/*
 * Prints the final result of a silent install to the console, chosen from the INSTALL_SUCCESS
 * variable. A SUCCESS status prints one message. Any other status prints its own message, followed
 * by the label and full path of the install log. Uninstall only prints a completion notice.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class SilentInstallFinishAction extends CustomCodeAction {

	@Override
	public void install(InstallerProxy ip) throws InstallException {
		
        String status = ip.substitute("$INSTALL_SUCCESS$");

        SilentInstallAction.reportConsoleMessage("");
        // Matching ignores case and is called on the constant, so a null status falls through
        // safely to the final else.
        if ("SUCCESS".equalsIgnoreCase(status)) {
            SilentInstallAction.reportConsoleMessage(ip.getValue("FinishPanel.success"));
        } else {
            if ("WARNING".equalsIgnoreCase(status)) {
                SilentInstallAction.reportConsoleMessage(ip.getValue("FinishPanel.warning"));
            } else if ("NONFATAL_ERROR".equalsIgnoreCase(status)) {
                SilentInstallAction.reportConsoleMessage(ip.getValue("FinishPanel.error"));
            } else if ("FATAL_ERROR".equalsIgnoreCase(status)) {
                SilentInstallAction.reportConsoleMessage(ip.getValue("FinishPanel.fatal"));
            } else {
                // Any unrecognised or null status reuses the non-fatal error message.
                SilentInstallAction.reportConsoleMessage(ip.getValue("FinishPanel.error"));
            }
            SilentInstallAction.reportConsoleMessage("");
            SilentInstallAction.reportConsoleMessage("  " + ip.getValue("FinishPanel.logfile"));
            // The log path is built by joining the destination and log name variables with the $/$
            // separator variable, then resolved in a single substitute call.
            SilentInstallAction.reportConsoleMessage(ip.substitute("$INSTALL_LOG_DESTINATION$" + "$/$" + "$INSTALL_LOG_NAME$"));
        }
	}

	@Override
	public void uninstall(UninstallerProxy up) throws InstallException {
		SilentInstallAction.reportConsoleMessage("");
		SilentInstallAction.reportConsoleMessage("Uninstall complete.");
		SilentInstallAction.reportConsoleMessage("");
	}

	public String getInstallStatusMessage() {
		return "";
	}

	public String getUninstallStatusMessage() {
		return "";
	}

}
