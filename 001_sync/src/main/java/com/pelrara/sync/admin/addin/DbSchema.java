/*
 * Administers the database schema version: Show prints the minimum and maximum schema versions,
 * and runPostSteps finishes a migration by running its post steps. process dispatches on the first
 * parameter. Both actions read the single version row through SelectVersion and report database
 * failures as printed messages, so process still returns 0 for them.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectVersion;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.db.schemamake.DBSchemaMigrator;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.MsgResource;

public class DbSchema extends AbstractAddinCommand
{
    public DbSchema()
    {
        super("DbSchema", "NTS_HELP_DBSCHEMA", "NTS_HELP_DBSCHEMA_USAGE"); //NON-NLS-1
        super.setDebugCommand(true);
    }

    @Override
    public int process()
    {
        int rc = 0;
        String msg = null;

        try
        {
            // No parameter, or one other than Help, ?, Show or runPostSteps (matched ignoring
            // case), falls through to the NTS_ADMN_509 usage error with return code 1.
            if ( hasMoreParameters() )
            {
                String subCommand = null;

                subCommand = nextParameter();

                if ( "Help".equalsIgnoreCase(subCommand) || "?".equals(subCommand) )
                {
                    usage();
                    return rc;
                }
                else if ( "Show".equalsIgnoreCase(subCommand) )
                {
                    show();
                    return rc;
                }
                else if ( "runPostSteps".equalsIgnoreCase(subCommand) )
                {
                    runPostSteps();
                    return rc;
                }
            }

            msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
            printMessage(msg);
            usage();
            rc = 1;
        }
        catch(IllegalArgumentException iaex)
        {
            msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
            rc = printException(msg, iaex);
        }
        catch (Exception ex)
        {
            rc = printException(ex);
        }

        return rc;
    }

    /**
     * Post steps run only when the maximum schema version passes isCurrentVersion, the minimum
     * version does not pass isMinimumVersion, and areAllServersUpgraded accepts the version row.
     * The row is then read again, so the printed minimum reflects what performPostSteps changed.
     */
    private void runPostSteps()
    {
        try
        {
            // Run the post steps
            SelectVersion.ResultRow schemaInfo = SelectVersion.getOneRow();
            if (DBSchemaConstants.DatabaseVersion.isCurrentVersion(schemaInfo.maxversion) && !DBSchemaConstants.DatabaseVersion.isMinimumVersion(schemaInfo.version))
            {
                boolean allServersUpgraded = DBSchemaMigrator.areAllServersUpgraded(schemaInfo);
                if (allServersUpgraded)
                {
                    DBSchemaMigrator.performPostSteps(schemaInfo);

                    schemaInfo = SelectVersion.getOneRow();
                    printMessage(String.format("Database min schema is now version %s", schemaInfo.version));
                }
                else
                {
                    printMessage("Post steps can not be run as all servers in the HA pool have not been upgraded to the current Traveler version");
                }
            }
            else
            {
                printMessage(String.format("Post steps can not be run, minimum schema version %s, max schema version %s", schemaInfo.version, schemaInfo.maxversion));
            }
        }
        catch (DBConnectionsAllUsedException e)
        {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "DbSchema", "runPostSteps", 122, 0, e); //NON-NLS-1
            }
            printMessage("Unable to execute command due to a DBConnectionsAllUsedException.");
        }
        catch (PersistenceException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DbSchema", "runPostSteps", 127, 0, e); //NON-NLS-1
            }
            printMessage("Unable to execute command due to a PersistenceException.");
        }
    }

    /**
     * Prints maxversion, then version (reported as the minimum), from the single version row.
     */
    private void show()
    {
        try
        {
            SelectVersion.ResultRow schemaInfo = SelectVersion.getOneRow();

            String version = schemaInfo.version;
            String maxVersion = schemaInfo.maxversion;

            printMessage(String.format("Database max schema version: %s", maxVersion));
            printMessage(String.format("Database min schema version: %s", version));
        }
        catch (DBConnectionsAllUsedException e)
        {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "DbSchema", "show", 145, 0, e); //NON-NLS-1
            }
            printMessage("Unable to execute command due to a DBConnectionsAllUsedException.");
        }
        catch (PersistenceException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DbSchema", "show", 150, 0, e); //NON-NLS-1
            }
            printMessage("Unable to execute command due to a PersistenceException.");
        }
    }

    @Override
    protected Remoteability getRemoteability()
    {
        return Remoteability.Any;
    }
}
