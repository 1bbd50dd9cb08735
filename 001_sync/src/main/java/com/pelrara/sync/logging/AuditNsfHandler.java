package com.pelrara.sync.logging;

import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;

/**
 * Sets the names used for audit logging: the thread name, the TravelerAudit template in the
 * Traveler data directory, and the TravelerAudit NSF. AuditFilter (its default filter setting)
 * lets only audit records through.
 */
public class AuditNsfHandler extends TravelerNsfHandler
{
    public static final String AUDIT_NSF_THREAD_NAME = "AuditNsf";

    @Override
    protected String getThreadName()
    {
        return AUDIT_NSF_THREAD_NAME;
    }

    @Override
    protected String getNtfName()
    {
        // The template path is the Traveler data directory joined with a forward slash.
        return Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + ISyncConstants.TRAVELER_AUDIT_DB_TEMPLATE_NAME;
    }

    @Override
    protected String getDefaultNsfName()
    {
        return ISyncConstants.TRAVELER_AUDIT_DB_NAME;
    }

    @Override
    protected boolean doVerbose()
    {
        // Always verbose, whatever the settings.
        return true;
    }
}
