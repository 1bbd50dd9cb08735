/*
 * Prints a plain-text summary of the chosen settings before files are copied in a silent install,
 * built from installer resource values and variables. It covers the install type, the version, the
 * program folder, the valid partition data directories from PartitionManager, the optional website
 * and external URL settings, and the service user and group on non-Windows systems. Uninstall only
 * prints a notice that files are being removed.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Iterator;

public class SilentInstallSummaryAction extends CustomCodeAction {

	@Override
	public void install(InstallerProxy ip) throws InstallException {
		
		String nts_website_home = ip.substitute("$NTS_WEBSITE_HOME$");
		String server_install_type = ip.substitute("$SERVER_INSTALL_TYPE$");
        String osName = System.getProperty("os.name");
        
        SilentInstallAction.reportConsoleMessage("");
        // Only these four install types, matched ignoring case, print a heading; any other value,
        // including null, prints nothing here.
        if ("new".equalsIgnoreCase(server_install_type)) {
        	SilentInstallAction.reportConsoleMessage(ip.substitute(ip.getValue("SummaryPanel.install")));
        } else if ("overinstall".equalsIgnoreCase(server_install_type)) {
        	SilentInstallAction.reportConsoleMessage(ip.substitute(ip.getValue("SummaryPanel.reinstall")));
        } else if ("upgrade".equalsIgnoreCase(server_install_type)) {
        	SilentInstallAction.reportConsoleMessage(ip.substitute(ip.getValue("SummaryPanel.upgrade")));
        } else if ("backrev".equalsIgnoreCase(server_install_type)) {
        	SilentInstallAction.reportConsoleMessage(ip.substitute(ip.getValue("SummaryPanel.backrev")));
        }
        
        SilentInstallAction.reportConsoleMessage("");       
		// substitute is applied after getValue so variables embedded in the resource text, such as
		// the version, are filled in.
		SilentInstallAction.reportConsoleMessage(ip.substitute(ip.getValue("SummaryPanel.DominoVersion")));
        SilentInstallAction.reportConsoleMessage("");       

        SilentInstallAction.reportConsoleMessage(ip.getValue("SummaryPanel.programDir"));
        SilentInstallAction.reportConsoleMessage("");       
        SilentInstallAction.reportConsoleMessage("  " + ip.substitute("$USER_MAGIC_FOLDER_1$"));
        SilentInstallAction.reportConsoleMessage("");

        // The plural heading is used only for more than one partition; a count of one or zero uses
        // the singular.
        if (PartitionManager.getPartitionCount() > 1) {
        	SilentInstallAction.reportConsoleMessage(ip.getValue("SummaryPanel.dataDirs"));
        } else {
        	SilentInstallAction.reportConsoleMessage(ip.getValue("SummaryPanel.dataDir"));
        }
        
        // Partitions are listed in the order the iterator returns them; each valid one is printed
        // after a blank line, indented two spaces.
        Iterator<Partition> it = PartitionManager.getPartitionsByValue();
        while (it.hasNext()) {
        	Partition currentPartition = it.next();
        	// Only present partitions with valid paths
            if (currentPartition.isValid()) {
            	SilentInstallAction.reportConsoleMessage("");
            	SilentInstallAction.reportConsoleMessage("  " + currentPartition.dataDirectory);
            }
        }

        SilentInstallAction.reportConsoleMessage("");
        
    	// The website section appears only when WEBSITE_OPTION is exactly "1"; inside it,
    	// NTS_WEBSITE_HOME "1" prints yes and any other value prints no.
    	if ("1".equals(ip.substitute("$WEBSITE_OPTION$"))) {
    		SilentInstallAction.reportConsoleMessage(ip.getValue("SummaryPanel.websiteHome"));
            SilentInstallAction.reportConsoleMessage("");       
	        if ("1".equals(nts_website_home)) {
	        	SilentInstallAction.reportConsoleMessage(ip.getValue("General.yes"));
	        } else {
	        	SilentInstallAction.reportConsoleMessage(ip.getValue("General.no"));
	        }
	        SilentInstallAction.reportConsoleMessage("");       
    	} 

    	// All four conditions must hold. For example, a component count of "0", SET_EXTERNAL_URL
    	// "1" and an empty EXTERNAL_URL print nothing. The null check comes before length() to
    	// avoid a NullPointerException, and EXTERNAL_URL is substituted separately for each check
    	// and for the output.
    	if (("0".equals(ip.substitute("$SERVER_COMPONENT_COUNT$"))) &&
    			(!"0".equals(ip.substitute("$SET_EXTERNAL_URL$"))) &&
    			(ip.substitute("$EXTERNAL_URL$") != null) &&
                (ip.substitute("$EXTERNAL_URL$").length() > 0)) {
    		SilentInstallAction.reportConsoleMessage(ip.getValue("SummaryPanel.externalUrl"));
            SilentInstallAction.reportConsoleMessage("");
            SilentInstallAction.reportConsoleMessage("  " + ip.substitute("$EXTERNAL_URL$"));
            SilentInstallAction.reportConsoleMessage("");
        }
        
        // Any os.name without the case-sensitive text "Win", for example "Linux", counts as
        // non-Windows and prints the user and group lines.
        if (osName.contains("Win") == false) {
            SilentInstallAction.reportConsoleMessage(ip.substitute(ip.getValue("LinuxUsernamePanel.validUser")));
            SilentInstallAction.reportConsoleMessage("");       
            SilentInstallAction.reportConsoleMessage(ip.substitute(ip.getValue("LinuxUsernamePanel.validGroup")));
        }
        

        SilentInstallAction.reportConsoleMessage("");
        // This line closes the summary and marks the start of the file copy stage on the console.
        SilentInstallAction.reportConsoleMessage("Installing files..");
        SilentInstallAction.reportConsoleMessage("");

		
	}

	@Override
	public void uninstall(UninstallerProxy up) throws InstallException {
        // The uninstall counterpart only announces file removal; it shows no summary.
        SilentInstallAction.reportConsoleMessage("");
        SilentInstallAction.reportConsoleMessage("Removing files..");
        SilentInstallAction.reportConsoleMessage("");
	}

	public String getInstallStatusMessage() {
		return "";
	}

	public String getUninstallStatusMessage() {
		return "";
	}

}
