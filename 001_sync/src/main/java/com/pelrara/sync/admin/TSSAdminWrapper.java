/*
 * Starts and stops the sync server component. startTSS builds a TSSThread, runs its startup and
 * keeps it in threadTSS, so shutdownTSS can later shut it down and drop it. Every wrapper that is
 * constructed is also added to a shared static list, and finalize removes it from that list.
 */
package com.pelrara.sync.admin;

import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TSSAdminWrapper
{
    private TSSThread               threadTSS           = null;
    /**
     * Shared by all instances. getAllInstances returns this list itself, not a copy, so callers
     * see registrations and removals as they happen.
     */
    private static final List<TSSAdminWrapper> registeredInstances = new ArrayList<TSSAdminWrapper>(16);

    public TSSAdminWrapper()
    {
        super();
        registeredInstances.add(this);
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Matches by identity rather than equals, and removes only the first entry for this
        // object.
        for (Iterator<TSSAdminWrapper> it=registeredInstances.iterator(); it.hasNext(); ) {
            if (this == it.next()) {
                it.remove();
                break;
            }
        }
        super.finalize();
    }

    public static List<TSSAdminWrapper> getAllInstances() {
        return registeredInstances;
    }

    public void shutdownTSS()
    {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin", "TSSAdminWrapper", "shutdownTSS", 85, 0);
        }
        if( threadTSS != null )  {
            threadTSS.shutdownTSS();

            if ( XLog.isLoggable(XLog.FINE) )  {
                  XLog.zIMPLfine("com.pelrara.sync.admin", "TSSAdminWrapper", "shutdownTSS", 90, 0, "The component TrueSync Server shutdown successfully");
            }
            // Clearing the reference makes a repeated call do nothing until startTSS runs again.
            threadTSS = null;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.admin", "TSSAdminWrapper", "shutdownTSS", 94, 0);
        }
    }
    public void startTSS()
    {
        if ( XLog.isLoggable(XLog.FINEST) )  {
            XLog.zIMPLentering("com.pelrara.sync.admin", "TSSAdminWrapper", "startTSS", 102, 0);
        }

        MainTaskUtil.setInitializationStatusMessage(null, true);
        
        // Create a new thread
        threadTSS = new TSSThread();
        // Run the TrueSync Server
        threadTSS.run();
       
        // This line is reached only after threadTSS.run() returns, because run() is called
        // directly on this thread rather than through start(). Startup failures are logged inside
        // TSSThread.run and do not reach here.
        if ( XLog.isLoggable(XLog.FINEST) )  {
            XLog.zIMPLexiting("com.pelrara.sync.admin", "TSSAdminWrapper", "startTSS", 111, 0, "TrueSync Server component started successfully");
        }
    }

}
