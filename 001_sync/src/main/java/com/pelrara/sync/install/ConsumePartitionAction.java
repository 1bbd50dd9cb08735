/*
 * When $DATA_PATH_EXISTS$ is "true", this action builds a Partition from $DATA_PATH$ and passes it
 * to PartitionManager.setPartition. The notes.ini directory is chosen by whether notes.ini exists
 * in PartitionManager.dominoProgramDirectory. Any exception is logged, not thrown, so the install
 * goes on.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/**
 * <code>ConsumePartitionAction</code> records an existing data directory as the
 * Domino partition. The notes.ini directory is the Domino program directory when
 * a notes.ini is found there, otherwise the data directory.
 */
public class ConsumePartitionAction extends CustomCodeAction {

	public ConsumePartitionAction() {
	}

	public void install(final InstallerProxy ip) throws InstallException {

		InstallLogger.trace("ConsumePartitionAction", ip.getValue("trace.executeAction"), ip);
		try {
			// The comparison ignores case, so "TRUE" also counts. Any other text skips the whole
			// action and records no partition.
			if ("true".equalsIgnoreCase(ip.substitute("$DATA_PATH_EXISTS$"))) {

				Partition p = new Partition();
				p.dataDirectory = ip.substitute("$DATA_PATH$");
				// Only whether notes.ini is present is tested. For example, with no notes.ini
				// there, both partition directories end up equal to $DATA_PATH$.
				File notesIni = new File(PartitionManager.dominoProgramDirectory, "notes.ini");
				if (notesIni.exists()) {
					p.notesINIDirectory = PartitionManager.dominoProgramDirectory;
				} else {
					p.notesINIDirectory = p.dataDirectory;
				}
				PartitionManager.setPartition(p);

				InstallLogger.trace(ip.getValue("trace.displayPartition"), p.toString(), ip);
			}
		} catch (Exception e) {
			InstallLogger.logError(ip.getValue("trace.exceptionCaught"), e, ip);
		}

	}

	/**
	 * Uninstall does nothing, and both status messages are empty strings.
	 */
	public void uninstall(UninstallerProxy up) throws InstallException {
	}

	public String getInstallStatusMessage() {
		return "";
	}

	public String getUninstallStatusMessage() {
		return "";
	}

}
