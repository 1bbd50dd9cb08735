/*
 * SQLCommand passes the raw parameter text to CloudscapeTools.sqlPassthru and prints a status
 * message followed by the result text. A null result counts as a failed query. In that case it
 * builds a status with error code 2, holding the query and a format hint, and returns 4. Otherwise
 * the status has code 1 and the command prints NTS_ADMN_004.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.db.cloudscape.CloudscapeTools;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

/**
 * Runs the SQL query given as the command's parameters.
 */
public class SQLCommand extends AbstractAddinCommand {

	public SQLCommand() {
		super("SQL", "NTS_HELP_919");
		this.setDebugCommand(true);
	}

	@Override
	public int process() {
		int rc = 0;
		String subCommand = getAllRemainingParameters();
		String message = null;
		String msg = null;

		try {
			com.pelrara.sync.caf.Status status;
			if ((message = CloudscapeTools.sqlPassthru(subCommand)) == null) {
				// Error executing query
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin.addin",
							"SQLCommand", "process", 40, 0, "Query sent "
									+ subCommand);
				}
				// The error code 2 set here makes the check below choose NTS_ADMN_005, which
				// includes this status text with the format hint.
				status = new com.pelrara.sync.caf.Status((short) 2, (short) 28, LS
						+ "QUERY: " + subCommand + LS
						+ "Please make sure to enter query in the correct format:"
						+ LS + "SQL \"<query>\" " + LS);
				rc = 4;

			} else {
				// Query executed -- status OK.
				status = new com.pelrara.sync.caf.Status((short) 1, (short) 1,
						LS + "QUERY: " + subCommand + LS + LS + message + LS);
			}
			// Only error code 1 counts as success. Every other code sets rc to 4.
			if (status.getErrorCode() == 1) {
				// 1 - status ok
				msg = MsgResource.getMessage("NTS_ADMN_004", subCommand);
			} else {
				msg = MsgResource.getMessage("NTS_ADMN_005", subCommand,
						status.getErrorCode(), status.toString());
				rc = 4;
			}
			// Send the result down to the client
			printMessage(msg);
			printMessage(message);
			
		} catch (Exception ex) {
			// On an exception, the return value of printException becomes the result.
			rc = printException(ex, false);
		}
		return rc;
	}

	@Override
	protected Remoteability getRemoteability() {
		return Remoteability.LocalOnly;
	}
}
