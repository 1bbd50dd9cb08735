/*
 * Checks the installer's DOMINO_VERSION variable during a silent install. If the value is missing
 * or unsupported, it writes console and log messages and aborts the install. A valid version that
 * starts with 8.5.3 is then checked for the Upgrade Pack features under the program folder. If
 * they are absent, warnings are printed and logged but the install goes on. All output goes
 * through SilentInstallAction's static helpers, and the user is pointed to its shared errorLogFile
 * path.
 */
package com.pelrara.sync.install;

import com.pelrara.sync.util.Version;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Validate the Domino version for a silent install and abort the installer
 * if the version can't be determined or is unsupported.
 */
public class SilentInstallDominoVersionAction extends CustomCodeAction {

	@Override
	public void install(InstallerProxy ip) throws InstallException {

		InstallLogger.trace("SilentInstallDominoVersion", ip.getValue("trace.executeAction"), ip);
        
        String domVersion = ip.substitute("$DOMINO_VERSION$");
        // Null, empty and "0" all count as undetermined. For example, "0" gives the undetermined
        // message rather than the unsupported one, and the short-circuit below means
        // isValidDominoRelease only ever sees a non-empty value other than "0".
        boolean domVersionNotFound = (domVersion == null || domVersion.isEmpty() || "0".equals(domVersion));
        
        // Check Domino version
        if (domVersionNotFound || !Version.isValidDominoRelease(domVersion)) {     // error
        	// The generic silent-install error is logged first, then exactly one of the two
        	// specific causes, then the resolution text further down.
        	SilentInstallAction.logFatalError(ip.getValue("SilentInstall.error"));
        	if (domVersionNotFound) {
        		SilentInstallAction.reportConsoleMessage("Silent install failure, unable to determine Domino Version.");
        		SilentInstallAction.logFatalError(ip.getValue("DominoVersion.undetermined"));       		
        	} else {
        		SilentInstallAction.reportConsoleMessage("Silent install failure, unsupported Domino Version detected.");
        		SilentInstallAction.logFatalError(ip.getValue("DominoVersion.unsupported"));
        	}
            SilentInstallAction.reportConsoleMessage("");
            SilentInstallAction.reportConsoleMessage("Verify the settings in the install properties file.");
            SilentInstallAction.reportConsoleMessage("");
            SilentInstallAction.reportConsoleMessage("As a work around, in your install properties file set BYPASS_DOMINO_VERSION_CHECK=true and INSTALLED_DOMINO_VERSION=xxx to match your Domino installation and rerun the Traveler installer.");
            SilentInstallAction.reportConsoleMessage("");
            SilentInstallAction.reportConsoleMessage("See log file for details:  " + SilentInstallAction.errorLogFile);
            SilentInstallAction.reportConsoleMessage("");
            SilentInstallAction.reportConsoleMessage("");
            SilentInstallAction.logFatalError(ip.getValue("DominoVersion.resolution"));
            // The environment is dumped before aborting so the log records the variable values
            // that led to the failure; abortInstallation(-1) ends the installation with that code.
            SilentInstallAction.dumpEnvironment(ip);
            ip.abortInstallation(-1);
			
		} else {	// validate UP1
			
			// Check for Domino 8.5.3 UP1
			if (domVersion.startsWith("8.5.3")) {
				// USER_MAGIC_FOLDER_1 is passed as the program directory to search; a missing
				// Upgrade Pack only warns and does not abort.
				if (!ValidateDominoUP1.featureLocated(ip.substitute("$USER_MAGIC_FOLDER_1$"))) {
					SilentInstallAction.reportConsoleMessage("");
					SilentInstallAction.reportConsoleMessage("Missing required component Domino 8.5.3 Upgrade Pack 1.");
			        SilentInstallAction.reportConsoleMessage("");
			        SilentInstallAction.reportConsoleMessage("See this article for download and installation instructions for the Domino Upgrade Pack.");
					SilentInstallAction.reportConsoleMessage("http://www.pelrara.com/ldd/ddwiki.nsf/dx/Installing_the_upgrade_pack_on_a_Domino_server_ddxl853");
					SilentInstallAction.reportConsoleMessage("");

					// The warning and URL resource values are passed through substitute after
					// getValue, so installer variables inside the message text are resolved before
					// logging.
					InstallLogger.logWarning("SilentInstallAction", ip.substitute(ip.getValue("DominoUP1Panel.warning")) , ip);
					InstallLogger.logWarning("SilentInstallAction", ip.substitute(ip.getValue("DominoUP1Panel.url")) , ip);
				}				
	        }

		}
		
	}

	/**
	 * Nothing to undo on uninstall; the version check only applies to installation.
	 */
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
