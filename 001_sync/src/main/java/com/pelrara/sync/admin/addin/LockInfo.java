package com.pelrara.sync.admin.addin;

import com.pelrara.sync.db.LockingInformationQuery;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to get the table lock information from the database
 */
@SuppressWarnings("nls")
public class LockInfo extends AbstractAddinCommand {

    /**
     * Constructor
     */
    public LockInfo() {
        super("TableLock", "NTS_HELP_921"); //$NON-NLS-1$ //$NON-NLS-2$
        // Also reachable under this alias; it is a debug command, so it may be hidden from normal
        // help.
        setAliasName("ShowTableLock");
        setDebugCommand(true);
    }

    /**
     * LockInfo command usage
     */
    @Override
    public void usage() {
        List<String> usageMsgs = new ArrayList<String>();
        // Overridden to use multiple line help format
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_1000"));
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_1001"));
        usageMsgs.add(MsgResource.getMessage("NTS_HELP_1002"));
        printUsageMessages(usageMsgs);
    }
    
    /**
     * Process the LockInfo command
     * @return the return code
     */
    @Override
    public int process() {
        int rc = 0;
        try {
            // No sub-command or an unrecognised one shows table locks only; "WaitAndTableLock"
            // also shows waits.
            String subCommand = nextParameter();
            if("WaitAndTableLock".equalsIgnoreCase(subCommand)) {
                LockingInformationQuery.runLockTableStatement(true, getOutputStream());
            } else if("OnTable".equalsIgnoreCase(subCommand)) {
                // "OnTable" with no table names prints nothing.
                if(hasMoreParameters()) {
                    // In this case the user wants to see the lock information for specific tables
                    int index = 0;
                    // The array is sized from the remaining count before the loop, which fills
                    // exactly that many entries.
                    String tableNames[] = new String[getRemainingParameterCount()];
                    while(hasMoreParameters()) {
                        tableNames[index] = nextParameter();
                        index++;
                    }
                    LockingInformationQuery.runLockTableStatement(tableNames, getOutputStream());
                }
            } else if("Help".equalsIgnoreCase(subCommand) || "?".equalsIgnoreCase(subCommand)) {
                usage();
            } else {
                LockingInformationQuery.runLockTableStatement(false, getOutputStream());
            }
        } catch(Exception ex) {
            // Any failure prints the exception and then the usage text.
            rc = printException(ex);
            usage();
        }
        return rc;
    }
    
    /**
     * Indicates whether the command can be run remotely or not.
     *
     * @return AbstracAddinCommand.Remoteability.LocalOnly             - commands that can be run only locally
     *         AbstracAddinCommand.Remoteability.RemoteOnly            - commands that can be run only remotely
     *         AbstracAddinCommand.Remoteability.LocalAndRemote        - commands that can be run remotely and locally
     */
    @Override
    protected Remoteability getRemoteability() {
        return Remoteability.LocalOnly;
    }
    
}
