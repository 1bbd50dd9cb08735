/*
 * RemoveDeleteStubs is a debug command that resolves a user's mail database from the parameters
 * and has the native access layer remove its deletion stubs. It reports how many were removed and
 * how long it took. "Help" or "?" prints the usage text, and so does a missing parameter, after
 * NTS_ADMN_509; both return 1. Any exception prints NTS_ADMN_500 and returns 5.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

public class RemoveDeleteStubs extends AbstractAddinCommand {

	public RemoveDeleteStubs() {
		super("RemoveDeleteStubs", "NTS_HELP_REMOVE_DELETE_STUBS");
		this.setDebugCommand(true);
	}

	@Override
	public int process() {
		// The start time is taken on entry, so the reported time also covers resolving the user,
		// not only the removal.
		long sTime = System.currentTimeMillis();
		int rc = 0;
		String msg = null;
		try {
			if (hasMoreParameters()) {
				String params = getAllRemainingParameters();
				// "Help" is matched without regard to case, but "?" must match exactly. Anything
				// else is treated as a user name.
				if ("Help".equalsIgnoreCase(params) || "?".equals(params)) {
					usage();
					rc = 1;
				} else {
					normalizeUser(params, null, dbInfo, false, false);
					XLog.setLoggingContext(dbInfo.getTravelerUser());

					int count = Dispatch.getNativeAccess().removeDeleteStubs(
							dbInfo);

					msg = "Removal of " + count
							+ " delete stubs in " + dbInfo.getPath()
							+ " on mail server " + dbInfo.getServer() + " took "
							+ (System.currentTimeMillis() - sTime) + "ms.";

					printMessage(msg);
					msg = MsgResource
							.getMessage("NTS_ADMN_004", getInputCommand());
					printMessage(msg);
				}

			} else {
				printMessage(MsgResource.getMessage("NTS_ADMN_509",
						getInputCommand()));

				usage();
				rc = 1;
			}
		} catch (Exception ex) {
			msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(), ex);
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.addin",
						"RemoveDeleteStubs", "process", 64, 0, msg, ex);
			}
			getOutputStream().println(msg);

			rc = 5;
		}

		return rc;
	}

	@Override
	protected Remoteability getRemoteability() {
		return Remoteability.LocalOnly;
	}

}
