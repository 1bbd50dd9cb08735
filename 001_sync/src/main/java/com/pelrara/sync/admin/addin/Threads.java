package com.pelrara.sync.admin.addin;

import com.pelrara.sync.util.ThreadPool;

/**
 * This class issues a status of thread pool
 * Useful for debugging as it shows what threads are currently running and what they're running
 */
public class Threads extends AbstractAddinCommand {

    public Threads() {
        super("Threads", "NTS_HELP_THREADS");
    }

    @Override
    public int process() {
        int rc = 0;

        // Only the first parameter is read; "verbose" in any case turns on detail, and any other
        // value, or no value, gives the short form.
        boolean doVerbose = "Verbose".equalsIgnoreCase(nextParameter());
        try {
            ThreadPool.getInstance().printStatus(this, false, doVerbose);
        }
        catch( Exception ex) {
            // Any failure while printing the pool status becomes the return code instead of being
            // passed on to the caller.
            rc = printException(ex);
        }

        return rc;
    }

    @Override
    protected Remoteability getRemoteability() {
        return Remoteability.Any;
    }
}
