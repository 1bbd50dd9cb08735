package com.pelrara.sync.admin.addin;

import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NameLookup;
import com.pelrara.sync.util.AddressCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//
//Lookup commands ...
//
////////////////////////////////////////////////////////////////////////////////
/**
* The TellCommands NameLookup implementation. This class is responsible for the fuctions
* that the NameLookup TellCommands provides
*/
public class NameLookup_TellCommand extends AbstractAddinCommand {

 /**
     * Constructor specifying name of the command as "NameLookup" with help string bundle name of "NTS_HELP_LOOKUP"
     * and an alias of "Lookup"
     */
    public NameLookup_TellCommand() {
        super("NameLookup", "NTS_HELP_LOOKUP");
        setAliasName("Lookup");
        setDebugCommand(true);
    }

    /*
     * Indicate that this type of tell command can only be used on a server that is running a NTS Server.
     */
    @Override
    protected Remoteability getRemoteability() {
        return Remoteability.LocalOnly;
    }


    /**
     * Maps lowercase abbreviations of the subcommands to their full names; it is built once when
     * the class loads.
     */
    static final Map<String, String> shortCuts; //initialized with a shortcut map of all of the sub commands
      static final List<String> subCmds = new ArrayList<String>();
    static {
        //add each subcommand that can be listed in the usage
        subCmds.add("Address");
        subCmds.add("Corporate");
        //build the shortcut map for all the sub commands
        shortCuts = CommandList.buildShortCuts(subCmds);
        // Logged once at class load so the resolved abbreviations can be checked.
        if (XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.admin.addin", "NameLookup_TellCommand", "<init>", 35, 0, "shortCuts="+shortCuts);
    }

    @Override
    int process() {
        int rc = 0;
        try{
            // Both a subcommand and a name are required; with fewer, only usage is printed.
            if (2 <= getParameterSize()){
                String type = nextParameter(); //get the subcommand
                String lookupName = getAllRemainingParameters(); //get the name we are looking for

                // An unknown abbreviation gives null, which matches no branch below and falls
                // through to usage.
                String option = (shortCuts.get(type.toLowerCase(Locale.ENGLISH))); // grab the canonical name for the sub command
                if ("Address".equalsIgnoreCase(option)){
                    //Look up the address of ...
                    NameLookup.DominoResultSet resultsSet = new NameLookup.DominoResultSet();
                    final int status = AddressCacheManager.getInstance().getAddressCacheLookupResults(lookupName, "NameLookupTellCommand", resultsSet);
                    // A status of 0 means success; any other value is printed in hex along with
                    // its native error text.
                    if(0==status){
                        resultsSet.dumpResultsToString(out);
                    }else{
                        out.println("Unexpected results status(0X" + Integer.toHexString(status) + ")=" +
                          Dispatch.getNativeAccess().getAPIErrorString(status) + " for request of " + getAllParameters());
                    }
                }else if("Corporate".equalsIgnoreCase(option)){
                    //Look up the corporate directory  of ...
                    NameLookup.lookupTellCommand(lookupName, out);
                }else{
                    // If they didn't type one of the subcommand(s) call the usage
                    usage();
                }
            }else{
                //If there was not a subcommand print the usage
                usage();
            }
        }catch (Exception ex){
            // Any failure, including in the lookups, becomes the return code chosen by
            // printException.
            rc = printException(ex);
        }
        return rc;
    }
}
