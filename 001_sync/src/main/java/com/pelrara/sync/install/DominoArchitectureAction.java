package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * DominoArchitectureAction - determine the Domino architecture from the output of a previous step.
 */
public class DominoArchitectureAction extends CustomCodeAction {

	/**
	 * Default constructor. Creates an instance of the DominoArchitectureAction class.
	 */
	public DominoArchitectureAction() {

	}

	/**
	 * Run InstallAnywhere commands on install
	 */
	public void install(InstallerProxy ip) throws InstallException {

		// InstallAnywhere token holding the STDERR of a previous execute step
		String versionString = ip.substitute("$EXECUTE_STDERR_DOM_ARCH$");
		// Only output containing "x86-32" counts as 32-bit; any other output, including empty
		// output, is treated as 64-bit.
		if (versionString.contains("x86-32")) {
			// The two variables are always set as opposites.
			ip.setVariable("$LINUX32$", "true");
			ip.setVariable("$DOMINO_W64_EXISTS$", "false");
			InstallLogger.trace("DominoArchitectureAction", "x32", ip);
		} else {
			ip.setVariable("$LINUX32$", "false");
			ip.setVariable("$DOMINO_W64_EXISTS$", "true");
			InstallLogger.trace("DominoArchitectureAction", "x64", ip);
		}
		InstallLogger.trace("EXECUTE_STDERR_DOM_ARCH=", ip.substitute("$EXECUTE_STDERR_DOM_ARCH$"), ip);
		return;
	}

	public void uninstall(UninstallerProxy up) throws InstallException {

	}

	public String getInstallStatusMessage() {
		return "";
	}

	public String getUninstallStatusMessage() {
		return "";
	}
}
