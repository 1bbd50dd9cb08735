package com.pelrara.sync.admin.addin;

import com.pelrara.sync.util.MemoryUsage;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.TravelerCpuUtilization;

////////////////////////////////////////////////////////////////////////////////
/**
 * The TellCommands Memory implementation. This class displays information
 * about memory utilization and other reporting information. The command has
 * two subcommands (default: Show).
 *
 * <dl>
 *  <dt>Show</dt><dd>Dumps the contents of the CPU utilization cache and the memory usage.</dd>
 *  <dt>Verbose</dt><dd>Same as Show, with verbose memory usage details.</dd>
 * </dl>
 */
public class Memory extends AbstractAddinCommand {
    /**
     * Constructor specifying name of the command as "Memory" with help string
     * bundle name of "NTS_HELP_MEM".
     */
    public Memory() {
        super("Memory", "NTS_HELP_MEM", "NTS_USAGE_MEM");
    }

    /**
     * Execute the command.
     * @return return code to caller of the status of the command - 0 means success,
     *                  or whether the process was given a bad command and show usage
     */
    @Override
    public int process() {
        int rc = 0;
        // Show is used when no subcommand is given.
        String subCommand = "Show";

        // Get subcommand (Show is default)
        if (hasMoreParameters()) {
            subCommand = nextParameter();
        }

        if ("Show".equalsIgnoreCase(subCommand)
            || "Verbose".equalsIgnoreCase(subCommand)) {

            boolean verboseDetails = false;

            if ("Verbose".equalsIgnoreCase(subCommand)) {
                verboseDetails = true;
            }

            // The CPU cache dump is printed as its own message before the memory summary.
            String strMemDump = TravelerCpuUtilization.getInstance().dumpCache();
            printMessage(strMemDump);

            // Verbose only adds detail to the memory part; the CPU dump is the same for both
            // subcommands.
            String memoryUsage = MemoryUsage.getMemoryUsage(verboseDetails);

            String msg = MsgResource.getMessage("NTS_ADDIN_MEM_SHOW", memoryUsage);
            printMessage(msg);
        }
        else {
            // bad subcommand => show usage
            usage();
            // An unknown subcommand returns 1 after printing usage.
            rc = 1;
        }

        return rc;
    }

//////////////////////////////////////////////////////////////////////////////
/*
 * (non-Javadoc)
 * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#getRemoteability()
 */
@Override
protected Remoteability getRemoteability() {
    // View of Memory and CPU utilization is meaningful from any server (not necessarily local sync server).
    return Remoteability.Any;
}

}
