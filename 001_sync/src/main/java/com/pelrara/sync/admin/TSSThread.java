/*
 * Runs the sync servlet's lifecycle. run creates a TSSServlet and calls its startup, logging any
 * exception at SEVERE instead of rethrowing it. shutdownTSS later calls shutdown on whatever
 * servlet run stored.
 */
package com.pelrara.sync.admin;

import com.pelrara.sync.TSS.SyncMLServer.tss.TSSServlet;
import com.pelrara.sync.logging.XLog;

public class TSSThread extends Thread {
    
    /** The TrueSync Server servlet */
    protected TSSServlet           tss              = null;

    /**
     * Constructor
     */
    public TSSThread() {}
    /**
     * Run the synchronization server.
     */
    @Override
    public void run() 
    {
        if ( XLog.isLoggable(XLog.FINEST))  {
            XLog.zIMPLentering("com.pelrara.sync.admin", "TSSThread", "run", 33, 0);
        }
        
        try  {
            // If the constructor throws, tss stays null and shutdownTSS does nothing. If only
            // startup throws, tss is already set, so shutdownTSS still calls shutdown on it.
            tss = new TSSServlet();       
            tss.startup();
        }
        catch (Exception e)  {
            Object[] objectArray = { "TrueSyncServer", e.toString() }; //$NON-NLS-1$
            if ( XLog.isLoggable( XLog.SEVERE ) ) {
                XLog.zIMPLerror( "com.pelrara.sync.admin", "TSSThread", "run", 63, 0, "ESM_ADMN_009", objectArray, e );
            }
        }
        finally  {
            if ( XLog.isLoggable(XLog.FINEST))  {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "TSSThread", "run", 67, 0);
            }
        }
    }
    public void shutdownTSS()
    {
        if( tss != null )  {
            tss.shutdown();
        }
    }
}
