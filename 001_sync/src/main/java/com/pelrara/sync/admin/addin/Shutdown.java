/*
 * Console command Shutdown that stops the server's external interfaces and then queues the server
 * to quit, optionally running one other console command in between. The first argument names that
 * command and the rest of the input line is passed to it; an unknown name prints usage and returns
 * 1 before anything is stopped. The command reports LocalOnly remoteability.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.util.ArrayList;
import java.util.List;

public class Shutdown extends AbstractAddinCommand {

	public Shutdown() {
		super("Shutdown", "NTS_HELP_920");
	}

	@Override
	public int process() {
		int rc = 0;

		String msg = null;

		try {

			AbstractAddinCommand optionalCommand = null;
			StringBuilder optionalCommandBuffer = null;

			// Check if there is an optionalCommand param...
			if (hasMoreParameters()) {
				String token = nextParameter();
				// Drops "shutdown" and one separator character from the input line, so "shutdown
				// restart now" leaves "restart now" for the follow-up command.
				optionalCommandBuffer = new StringBuilder(getInputCommand().substring("shutdown".length()+1));
				// run this command after the shutdown...
				optionalCommand = CommandList.findCommand(token);
				if (optionalCommand == null) {
					msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
					printMessage(msg);
					usage();
					rc = 1;
					return rc;
				}
			}

			MainTask server = MainTask.getInstance();
            // Writes a shutdown notice carrying the process id to the server console.
            server.consoleMessage(MsgResource.getMessage("NTS_ADMN_012",
					Long.valueOf(Stats.getStat("PID").getLongValue())));
            List<String> listComponentShutdownTooLong = new ArrayList<String>();
			// The configured wait time is in seconds and is converted to milliseconds, so a value
			// of 30 gives 30000.
			server.shutdownExternalInterfaces(Configuration.NTS_MAINTASK_SHUTDOWN_WAIT_TIME.getInt() * 1000L, true, listComponentShutdownTooLong);			

			if (optionalCommand != null) {
				// We don't want to record shutdown, rather what is after in
				// audit.
				optionalCommand.disableAudit();
				// Runs with text output on this command's stream and locale, after the interfaces
				// are stopped but before the quit is queued.
				optionalCommand.execute(optionalCommandBuffer, locale,
						getOutputStream(), "text");
			}

			// The quit is queued only after the follow-up command's execute call has returned.
			server.enqueueServerQuit();

		} catch (Exception ex) {
			rc = printException(ex);
		}

		return rc;
	}

    @Override
    protected AbstractAddinCommand.Remoteability getRemoteability() {
        return AbstractAddinCommand.Remoteability.LocalOnly;
    }
}
