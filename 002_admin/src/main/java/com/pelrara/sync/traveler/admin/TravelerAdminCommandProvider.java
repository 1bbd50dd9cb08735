/*
 * Provides two OSGi console commands. The framework calls the methods whose names start with an
 * underscore and passes a CommandInterpreter, from which arguments are read in order.
 * "saasServersMap refresh" reloads the SaaS server map singleton. "approvalSettings migrate <org>"
 * runs the device-access DAO migration for the given organisation, but only while the gatekeeper
 * feature is enabled. getHelp returns the usage text listed in help_msg.
 */
package com.pelrara.sync.traveler.admin;

import com.pelrara.sync.admin.dao.scn.ScnDaoFactory;
import com.pelrara.sync.admin.dao.scn.ScnDeviceAcessDao;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.SaaSTravelerServersMap;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;

/**
 * TravelerAdminCommandProvider provides the OSGi console commands for traveler.
 * 
 */
public class TravelerAdminCommandProvider implements CommandProvider {
    private static final String help_msg = "\n\tsaasServersMap refresh - Refresh list of saas servers.\n"
            + "\n\tapprovalSettings migrate - Migrate traveler approval policy settings.\n";
    private static final String err_msg = "Invalid command option.";

    @Override
    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("---Traveler Commands---\n");
        sb.append(help_msg);
        return sb.toString();
    }

    public void _saasServersMap(CommandInterpreter ci) {
        String saas_serversmap = ci.nextArgument();
        // The match ignores case, so "REFRESH" also works; a missing or different argument prints
        // the error.
        if (saas_serversmap != null && "refresh".equalsIgnoreCase(saas_serversmap)) {
            try {
                SaaSTravelerServersMap.getInstance().refreshSaaSTravelerServersMap();
                ci.println("Saas Traveler Servers Map refreshed.");
            } catch (Exception e) {
                ci.println("Unable to refresh the servers list. Please check the logs.");
            }
        }
        else {
            ci.println(err_msg + " Valid option is 'refresh'");
        }
    }

    public void _approvalSettings(CommandInterpreter ci) {
        // The feature flag is checked before any argument is read, so with it off the arguments
        // are never consumed.
        if (Gatekeeper.MDMAPI_DEVICEACCESS_MIGRATE.isFeatureEnabled()) {
            String cmd = ci.nextArgument();
            // The organisation is read before the command is validated. If it is omitted it is
            // null and is passed to migrate unchanged.
            String org = ci.nextArgument();
            if (null != cmd && "migrate".equalsIgnoreCase(cmd)) {
                // The cast throws ClassCastException if the factory returns a DAO of another type.
                ScnDeviceAcessDao scnDeviceAccessDAO = (ScnDeviceAcessDao)ScnDaoFactory.getInstance().getDeviceAccessDao();
                scnDeviceAccessDAO.migrate(org);
            }
            else {
                ci.println(err_msg + " Valid option is 'migrate'");
            }
        }
        else {
            ci.println("Cannot migrate Traveler approval settings. Gatekeeper " + Gatekeeper.MDMAPI_DEVICEACCESS_MIGRATE.getSaaSName() + " is not enabled");
        }
    }

}
