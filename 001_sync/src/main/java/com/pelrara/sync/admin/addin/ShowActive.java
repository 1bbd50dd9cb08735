/*
 * Console command Active, with ShowActive kept as an alias, that lists the sessions held by the
 * server's session manager. Each session id is looked up, and for each session found one line is
 * built from its id, account id, login name, device name and logon time, separated by two spaces.
 * The session count is printed before the list and, when there are any sessions, again after it.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShowActive extends AbstractAddinCommand {
    public ShowActive() {
        super("Active", "NTS_HELP_911");
        
        // They may only know about the old command.
        // restore it as an alias.
        setAliasName("ShowActive");
    }

	@Override
	public int process() {
		int rc = 0;

		String msg = null;

		try {

			// Get the list of session IDs...
			List<String> sessionIDs = SIServer.sessionMgr.getAllSessionIDs();
			List<String> sessionLines = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < sessionIDs.size(); i++) {
				String sessionID = sessionIDs.get(i);
				// Ids whose lookup returns null are skipped and left out of the count.
				SessionInfo s = SIServer.sessionMgr.lookupBySessionId(sessionID,
						false);
				if (s != null) {
					// The builder is reused for every session, so it is cleared before each line.
					sb.setLength(0);
					sb.append(sessionID).append("  ");
					sb.append(s.getAccountID().toString()).append("  ");
					sb.append(s.getLoginName()).append("  ");
					sb.append(s.getDeviceName()).append("  ");
					// getLogonTime() is multiplied by 1000 because Date takes milliseconds; a
					// value of 60 becomes 60000 ms.
					sb.append(new Date(s.getLogonTime() * 1000L));
					sessionLines.add(sb.toString());
				}
			}

			String msgTotal = MsgResource.getMessage("NTS_ADMN_105", Integer
					.toString(sessionLines.size()));
			printMessage(msgTotal);

			// The header and the closing count line are printed only when at least one session was
			// listed.
			if (!sessionLines.isEmpty()) {

				msg = MsgResource.getMessage("NTS_ADMN_106");
				printMessage(msg);
				for (int i = 0; i < sessionLines.size(); i++) {
					msg = sessionLines.get(i);
					printMessage(msg);
				}
				printMessage(msgTotal);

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
