/*
 * Configures TravelerNsfHandler for the usage log. Its thread name comes from UsageNsf, and
 * TravelerUsage.nsf is created from TravelerUsage.ntf, found under the directory given by
 * Configuration.NTS_DIR_TRAVELER_DATA_MAP, when it is missing; doVerbose returns true.
 */
package com.pelrara.sync.logging;

import com.pelrara.sync.util.Configuration;

public class UsageNsfHandler extends TravelerNsfHandler
{
    public static final String USAGE_NSF_THREAD_NAME = "UsageNsf";
    
    @Override
    protected String getThreadName()
    {
        return USAGE_NSF_THREAD_NAME;
    }
    
    @Override
    protected String getNtfName()
    {
        return Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + "TravelerUsage.ntf";
    }

    @Override
    protected String getDefaultNsfName()
    {
        return "TravelerUsage.nsf";
    }

    @Override
    protected boolean doVerbose()
    {
        return true;
    }
}
