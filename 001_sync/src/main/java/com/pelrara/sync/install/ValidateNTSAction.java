/*
 * Install action that works out how this server install relates to what is already present and
 * stores the result in $SERVER_INSTALL_TYPE$ as new, upgrade, overinstall, backrev or
 * not_installed. Partition data is loaded through PartitionManager once per action instance and
 * cached in installer variables. Each later call reads those variables back and compares them with
 * this build's version and build level.
 */
package com.pelrara.sync.install;

import com.pelrara.sync.util.Version;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class ValidateNTSAction extends CustomCodeAction {
    /**
     * Set after the first partition load so that later install calls reuse the cached variables
     * instead of loading again.
     */
    private boolean viewed = false;

    public ValidateNTSAction() {
    }

    public void install(InstallerProxy ip) throws InstallException {
        InstallLogger.trace("ValidateNTSAction", ip.getValue("trace.executeAction"), ip);

        // Reset on every call so that a result from an earlier run never carries over.
        ip.setVariable("$SERVER_INSTALL_TYPE$", "not_installed");
        ip.setVariable("$PRODUCT_BUILD_NUMBER$", Version.getBuildLevel());

        // Run this only once
        if (!viewed) {
            PartitionManager.loadTravelerPartitions(ip);
            ip.setVariable("$SERVER_COMPONENT_COUNT$",
                    String.valueOf(PartitionManager.getPartitionServerCount()));
            ip.setVariable("$SERVER_COMPONENT_VERSION$",
                    PartitionManager.getServerVersion((CustomError) ip
                            .getService(CustomError.class)));
            ip.setVariable("$SERVER_COMPONENT_BUILD$",
                    PartitionManager.getServerBuildNumber((CustomError) ip
                            .getService(CustomError.class)));

            viewed = true;
        }

        String serverCount = ip.substitute("$SERVER_COMPONENT_COUNT$");
        String serverVersion = ip.substitute("$SERVER_COMPONENT_VERSION$");
        String serverBuild = ip.substitute("$SERVER_COMPONENT_BUILD$");
        // -2 matches none of the branches below, so with a zero server count the type stays new.
        int serverInstallType = -2;

        if ("0".equals(serverCount)) {
            ip.setVariable("$SERVER_INSTALL_TYPE$", "new");
        }
        else {
            serverInstallType = Version.versionCompareExtended(serverVersion,
                    serverBuild, Version.getVersionWithoutBuild(), Version
                            .getBuildLevel());
        }

        // The result of comparing the installed version and build with this build maps -1 to
        // upgrade, 0 to overinstall and 1 to backrev; any other result leaves not_installed.
        if (serverInstallType == -1) {
            ip.setVariable("$SERVER_INSTALL_TYPE$", "upgrade");
        }
        else if (serverInstallType == 0) {
            ip.setVariable("$SERVER_INSTALL_TYPE$", "overinstall");
        }
        else if (serverInstallType == 1) {
            ip.setVariable("$SERVER_INSTALL_TYPE$", "backrev");
        }

        InstallLogger.trace(ip.getValue("trace.serverVersion"), serverVersion,
                ip);
        InstallLogger.trace("SERVER_INSTALL_TYPE", ip
                .substitute("$SERVER_INSTALL_TYPE$"), ip);
    }

    public void uninstall(UninstallerProxy up) throws InstallException {
        // uninstallation not supported
    }

    public String getInstallStatusMessage() {
        return "";
    }

    public String getUninstallStatusMessage() {
        return "";
    }
}
