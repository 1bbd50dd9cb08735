/*
 * Console command Users, with ShowUsers kept as an alias, that reports the user ids found in the
 * push listener records. An optional argument, Disabled or Enabled in any letter case, narrows the
 * report; any other argument, or none, reports every user. Ids are normalized and sorted, then
 * printed as text with a count line, or added as User elements under a Users element for XML
 * output.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.util.MsgResource;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ShowUsers extends AbstractAddinCommand {
    String serverName = null;

    public ShowUsers() {
        super("Users", "NTS_HELP_927");
        
        // Keep the old command name as an alias.
        setAliasName("ShowUsers");
    }

	@Override
	public int process() {
		int rc = 0;

		String msg = null;

		try {
			// Get list of registered users...
			TreeSet<String> sortedUsers = new TreeSet<String>();
			boolean getOnlyEnabledUsers = false;
			boolean getOnlyDisabledUsers = false;
			if (hasMoreParameters()) {
				String subCommand = nextParameter();
				if ("Disabled".equalsIgnoreCase(subCommand)) {
					getOnlyDisabledUsers = true;
				} else if ("Enabled".equalsIgnoreCase(subCommand)) {
					getOnlyEnabledUsers = true;
				}
			}
			Set<Listener> allListeners = ListenerStore.getInstance()
					.getRecords(); // XXX not sure about the efficiency of this.
			Set<String> disabledUsers = new HashSet<String>();
			Set<String> enabledUsers = new HashSet<String>();
			Set<String> allUsers = new HashSet<String>();
			long now = System.currentTimeMillis();
			// A user counts as enabled if any of their listeners is enabled, and as disabled only
			// if none is; the remove and contains checks keep this true whatever order the
			// listeners come in.
			for (Listener listener : allListeners) {
				allUsers.add(listener.getUserID());
				long offlineTime = listener.getOfflineTime();
				// An offline time of 0, or one not yet reached, means enabled: with now = 1000,
				// values 0 and 1500 are enabled and 999 is disabled.
				if (offlineTime == 0 || offlineTime >= now) {
					// enabled!
					enabledUsers.add(listener.getUserID());
					disabledUsers.remove(listener.getUserID());
				} else {
					if (!enabledUsers.contains(listener.getUserID())) {
						disabledUsers.add(listener.getUserID());
					}
				}
			}
			Set<String> reportUsers;
			String messageId;
			if (getOnlyDisabledUsers) {
				reportUsers = disabledUsers;
				messageId = "NTS_ADMN_109_DISABLED";
			} else if (getOnlyEnabledUsers) {
				reportUsers = enabledUsers;
				messageId = "NTS_ADMN_109_ENABLED";
			} else {
				reportUsers = allUsers;
				messageId = "NTS_ADMN_109";
			}

			for (String user : reportUsers) {
				// Normalizing before adding to the TreeSet sorts the output and merges ids that
				// normalize to the same address, so the printed count is taken after merging.
				sortedUsers.add(StringUtil.normalizeCanonicalAddress(user));
			}

			if (isFormatText()) {
				msg = MsgResource.getMessage(messageId, Integer
						.toString(sortedUsers.size()));
				printMessage(msg);
				for (String user : sortedUsers) {
					printMessage(user);
				}
				// The count line is repeated after the list only when the list is not empty.
				if (!sortedUsers.isEmpty()) {
					printMessage(msg);
				}
			} else {
				// For XML output, an empty result adds no Users element.
				if (!sortedUsers.isEmpty()) {
					Element eltUsers = null;
					eltUsers = getXMLBuilder().createElement(null,
							"Users");

					for (String user : sortedUsers) {
						Node eltMsg = getXMLBuilder().createElement(
								eltUsers, "User");
						getXMLBuilder().createText(eltMsg, user);
					}

				}
			}
		} catch (Exception ex) {
			rc = printException(ex);
		}

		return rc;
	}

    @Override
    protected AbstractAddinCommand.Remoteability getRemoteability() {
        return AbstractAddinCommand.Remoteability.Any;
    }
}
