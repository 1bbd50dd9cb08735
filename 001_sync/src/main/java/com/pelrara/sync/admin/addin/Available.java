/*
 * Console command that turns the availability offset on or off with the subcommand "On" or "Off",
 * matched case-insensitively. process sets one message and return code, and its finally block
 * prints that message, adding usage when rc is 1. A SaaS mail server refuses the command with rc
 * 10.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.util.AvailabilityIndex;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;

public class Available extends AbstractAddinCommand {

    /**
     * Kept as fields so the finally block can print whatever message the try block set.
     */
    String msg;
    int rc = 0;

    public Available() {
        super("Available", "NTS_HELP_AVAILABLE","NTS_USAGE_AVAILABLE");
    }

    @Override
    public int process(){
        try {
            if (Configuration.isSaasMailServer())
            {
                msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(), MsgResource.getMessage("NTS_ADDIN_ERR_NOT_SUPPORTED"));
                rc = 10;
            } else
            {
                // A missing subcommand and an unknown subcommand both give rc 1 with the same
                // message.
                if ( hasMoreParameters() ){
                    String subCommand = nextParameter();
                    if ("On".equalsIgnoreCase(subCommand)){
                        AvailabilityIndex.getInstance().setAvailabilityOffset(true);
                        msg = MsgResource.getMessage("NTS_ADDIN_AVAILABLE_SUCCESS", "On");
                    } else if ("Off".equalsIgnoreCase(subCommand)){
                        AvailabilityIndex.getInstance().setAvailabilityOffset(false);
                        msg = MsgResource.getMessage("NTS_ADDIN_AVAILABLE_SUCCESS", "Off");
                    } else {
                        rc = 1;
                        msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
                    }
                } else {
                    rc = 1;
                    msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
                }
            }
        } catch (Exception e) {
            // If the exception comes before msg is set, the finally block prints nothing further.
            rc = printException( e );
        } finally {
            if ( null != msg ) {
                printMessage(msg);
                if (rc == 1) usage();
            }
        }
        return rc;
    }

    @Override
    protected Remoteability getRemoteability() {
        // Any remoteability allows this command to be issued remotely, whereas AdminData is
        // LocalOnly.
        return Remoteability.Any;
    }

}
