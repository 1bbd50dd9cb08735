/*
 * Debug tell command, usable only locally, that passes all remaining parameters to the native
 * layer's causeCrash call and returns 0 if that call returns normally.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

public class Crash extends AbstractAddinCommand {
    
    /**
     * Shared instance alongside the public constructor; CommandList registers a separate instance
     * of its own.
     */
    private static final Crash instance = new Crash();
    
    public static final Crash getInstance() {
        return instance;
    }
    
    String userId;
    
    public Crash() {
        super("Crash","NTS_HELP_CRASH");
        this.setDebugCommand(true);
    }
    
    @Override
    protected Remoteability getRemoteability () {
        return Remoteability.LocalOnly;
    }
    
    @Override
    int process() {
        int rc = 0;
        String msg = null;
        
        try {
            // Any exception becomes the NTS_ADMN_500 message. The message is logged at SEVERE,
            // printed to the command's output stream, and the command returns code 5.
            Dispatch.getNativeAccess().causeCrash(getAllRemainingParameters());
        } catch(final Exception ex) {
            msg = MsgResource.getMessage("NTS_ADMN_500", this.getInputCommand(), ex);
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Crash", "process", 65,
                        0, msg, ex);
            }
            this.getOutputStream().println(msg);
            rc = 5;
        }
        return rc;
    }

}
