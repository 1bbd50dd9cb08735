package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.SimpleRegistryManager;
import com.zerog.ia.api.pub.UninstallerProxy;

public class UninstallRegistryAction extends CustomCodeAction {

	// Older uninstall keys to remove and the current uninstall key
	private static final String olderUninstKey32 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Lotus Notes Traveler";
	private static final String oldUninstKey32 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Notes Traveler";
	private static final String lessOldUninstKey32 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\IBM Traveler";
	private static final String ibmUninstKey64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\IBM Traveler";
	private static final String uninstKey64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\HCL Traveler";

	@Override
	public void install(InstallerProxy ip) throws InstallException {

		// The registry service comes from the installer proxy; the keys below are under
		// HKEY_LOCAL_MACHINE.
		SimpleRegistryManager reg = (SimpleRegistryManager)ip.getService(SimpleRegistryManager.class);

    	//windows add/remove programs support
        //DisplayName
        reg.setRegistryKeyValue(uninstKey64, "DisplayName", ip.substitute("$INSTALLER_TITLE$"));
        //DisplayVersion
        reg.setRegistryKeyValue(uninstKey64, "DisplayVersion", ip.substitute("$PRODUCT_VERSION_NUMBER$"));
        //Publisher
        reg.setRegistryKeyValue(uninstKey64, "Publisher", "HCL Software");
        //URLInfoAbout
        reg.setRegistryKeyValue(uninstKey64, "URLInfoAbout", "http://www.hcl.com");
        //HelpLink
        reg.setRegistryKeyValue(uninstKey64, "HelpLink", "https://support.hcltechsw.com/");
        //Version
        reg.setRegistryKeyValue(uninstKey64, "Version", ip.substitute("$PRODUCT_VERSION_NUMBER$"));
        
        // remove older registry keys if they exist
        
        // Remove old traveler ones
        try {
            // An exception here is taken to mean the key is absent and is ignored.
            if (null != reg.getRegistryKeyValue(oldUninstKey32,"DisplayName")) {
                reg.deleteRegistryKey(oldUninstKey32);
            }
        } catch (Exception e) {
            //do nothing, key not present;
        }

        // Remove older traveler ones
        try {
            if (null != reg.getRegistryKeyValue(olderUninstKey32,"DisplayName")) {
                reg.deleteRegistryKey(olderUninstKey32);
            }
        } catch (Exception e) {
            //do nothing, key not present;
        }

        // Remove less old traveler ones
        try {
            if (null != reg.getRegistryKeyValue(lessOldUninstKey32,"DisplayName")) {
                reg.deleteRegistryKey(lessOldUninstKey32);
            }
        } catch (Exception e) {
            //do nothing, key not present;
        }
        // Remove old 64 bit traveler ones
        try {
            // The 64-bit IBM key is cleared too, so only the current HCL entry remains after
            // install.
            if (null != reg.getRegistryKeyValue(ibmUninstKey64,"DisplayName")) {
                reg.deleteRegistryKey(ibmUninstKey64);
            }
        } catch (Exception e) {
            //do nothing, key not present;
        }
        		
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
