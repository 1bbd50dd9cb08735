package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;

import java.io.File;

/*
 * When installing, this action determines the Domino program directory,
 * falling back to the legacy location if the default one does not exist.
 */
public class LinuxSetPartitionAction extends CustomCodeAction
{

	/**
	 * Sets PartitionManager.dominoProgramDirectory to the default path and switches to the legacy
	 * path only if that one exists as a directory.
	 */
	public void install (com.zerog.ia.api.pub.InstallerProxy ip) throws InstallException
	{
		PartitionManager.dominoProgramDirectory = ip.substitute("$DEFAULT_DOMINO_DIRECTORY$");
		File file = new File(PartitionManager.dominoProgramDirectory);
		// If neither directory exists, the unconfirmed default stays in place.
		if (file.exists() && file.isDirectory()) {
			// confirmed default value
		} else {
			// default not confirmed
			// try legacy known location
			file = new File(ip.substitute("$DEFAULT_DOMINO_DIRECTORY_LEGACY$"));
			if (file.exists() && file.isDirectory()) {
				// confirmed defaultlegacy value
				PartitionManager.dominoProgramDirectory = ip.substitute("$DEFAULT_DOMINO_DIRECTORY_LEGACY$");
			}
		}
		
	}

	public void uninstall(com.zerog.ia.api.pub.UninstallerProxy up) throws InstallException {}

	public java.lang.String getInstallStatusMessage() { return ""; }

	public java.lang.String getUninstallStatusMessage() { return ""; }
	
}
