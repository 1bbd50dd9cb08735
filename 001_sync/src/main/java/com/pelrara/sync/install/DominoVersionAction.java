package com.pelrara.sync.install;

import com.pelrara.sync.util.Version;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * DominoVersionAction - read the Domino version from the version file and store it in an install variable.
 */
public class DominoVersionAction extends CustomCodeAction {

	/**
	 * Default constructor. Creates an instance of the DominoVersionAction class.
	 */
	public DominoVersionAction() {

	}

	/**
	 * Run InstallAnywhere commands on install
	 */
	public void install(InstallerProxy ip) throws InstallException {
		InstallLogger.trace("DominoVersionAction", ip.getValue("trace.executeAction"), ip);

		try {
			// Set this variable to a non-existent Domino
			// version, then wait a second before reading
			// the detected version from the version file.
			ip.setVariable("$DOMINO_VERSION$", "0");

			// Gives the earlier step that writes the version file time to finish before the file
			// is read.
			Thread.sleep(1000);
			BufferedReader reader = new BufferedReader(new FileReader(new File(ip.substitute("$DOMINO_VERSION_FILE$"))));
			// Only the first line is used; an empty file yields null, which is handed on to the
			// parser.
			String dominoVersion = reader.readLine();
			reader.close();
			InstallLogger.trace("DominoVersionAction", "Domino returned version string: " + dominoVersion, ip);
			ip.setVariable("$DOMINO_VERSION$", Version.parseDominoVersionString(dominoVersion, false));
			InstallLogger.trace("DominoVersionAction", "Domino version detected: " + ip.substitute("$DOMINO_VERSION$"), ip);
		} catch (Exception e) {
			InstallLogger.logError("DominoVersionAction:install", ip.getValue("DominoVersion.undetermined"), ip);
			InstallLogger.logError("DominoVersionAction:install", e, ip);
			// Dump non-sensitive InstallAnywhere token variables to catch possible errors
			InstallLogger.trace("VersionLookup_STDOUT_1", ip.substitute("$EXECUTE_STDOUT_1$"), ip);
			InstallLogger.trace("VersionLookup_STDERR_1", ip.substitute("$EXECUTE_STDERR_1$"), ip);
			InstallLogger.trace("VersionLookup_STDEXITCODE_1", ip.substitute("$EXECUTE_EXITCODE_1$"), ip);
			InstallLogger.trace("VersionLookup_STDOUT_2", ip.substitute("$EXECUTE_STDOUT_2$"), ip);
			InstallLogger.trace("VersionLookup_STDERR_2", ip.substitute("$EXECUTE_STDERR_2$"), ip);
			InstallLogger.trace("VersionLookup_STDEXITCODE_2", ip.substitute("$EXECUTE_EXITCODE_2$"), ip);
		}

		return;
	} // install

	public void uninstall(UninstallerProxy up) throws InstallException {

	}

	public String getInstallStatusMessage() {
		return "";
	}

	public String getUninstallStatusMessage() {
		return "";
	}
} // DominoVersionAction
