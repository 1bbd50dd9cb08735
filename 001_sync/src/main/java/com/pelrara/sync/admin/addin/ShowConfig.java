/*
 * Console command Config that prints configuration settings, each through its toString(). With no
 * arguments every Configuration value is shown; otherwise each argument is a regular expression
 * passed to Configuration.getEnumSet, the matches of all arguments are combined, and a bare "*" is
 * turned into ".*". Output is sorted with Configuration.comparator, and an empty result prints a
 * no-matches message.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;

import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

public class ShowConfig extends AbstractAddinCommand {

	public ShowConfig() {
		super("Config", "NTS_HELP_SHOWCONFIG");
	}


	@Override
	public int process() {
		EnumSet<Configuration> parametersOfInterest;
		
        // Starts empty when patterns are given, so only the matches are shown.
        if (hasMoreParameters())
        {
        	parametersOfInterest = EnumSet.noneOf(Configuration.class);
        }
        else
        {
        	parametersOfInterest = EnumSet.allOf(Configuration.class);
        }
        
        while (hasMoreParameters()) {
        	String regex = nextParameter();
        	
        	if ("*".equals(regex)) {
        		regex = ".*";
        	}
        	parametersOfInterest.addAll(Configuration.getEnumSet(regex));
        }
        
        if (parametersOfInterest.isEmpty()) {
        	printMessage(MsgResource.getMessage("NTS_SHOWCONFIG_NO_MATCHES"));
        } else {
        	Set<Configuration> sortedParms = new TreeSet<Configuration>(Configuration.comparator);
        	sortedParms.addAll(parametersOfInterest);
        	for (Configuration parm : sortedParms) {
        		printMessage(parm.toString());
        	}
        }
        
        // Always returns 0, even when nothing matched.
        return 0;
	}

    @Override
    protected AbstractAddinCommand.Remoteability getRemoteability() {
        return AbstractAddinCommand.Remoteability.Any;
    }
    
}
