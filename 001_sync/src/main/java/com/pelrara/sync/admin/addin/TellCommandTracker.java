package com.pelrara.sync.admin.addin;

/**
 * NTS Brand: Tell
 * Command: TellCommandTracker
 * <p/>
 *	Debug command with UI access (only) used to expose commands that are running and their associated status.
 */
public class TellCommandTracker extends AbstractAddinCommand {
    public TellCommandTracker() {
        super("TellCommandTracker", "NTS_HELP_TELLCOMMANDTRACKER");
        // This is a debug command, and it is marked as such so it is handled as one.
        setDebugCommand(true);
    }

    @Override
    protected Remoteability getRemoteability() {
        // The tracker runs only locally and prints this server's command results.
        return Remoteability.LocalOnly;
    }

    @Override
    int process() {
        int rc = 0;

        TellCommandResultsManager.getInstance().printStatus(this);

        return rc;
    }
}
