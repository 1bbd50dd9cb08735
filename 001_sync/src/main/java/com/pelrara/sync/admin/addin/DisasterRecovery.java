/*
 * Handles the DisasterRecovery command by dispatching on a case-insensitive subcommand to the
 * DisasterManager singleton: Status prints state, Start and Stop enable or disable it, and
 * Duration sets the default duration given in hours. Help or ? prints usage with rc 1. A missing
 * subcommand, an unknown one, or Duration without a value falls through to the NTS_ADMN_509 error,
 * usage and rc 1.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.DisasterManager;
import com.pelrara.sync.util.MsgResource;

public class DisasterRecovery extends AbstractAddinCommand {

  public DisasterRecovery() {
    super("DisasterRecovery", "NTS_HELP_DISASTER", "NTS_HELP_DISASTER_USAGE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    setDebugCommand(true);
  }

  @Override
  public int process() {
    int rc = 0;
    String msg = null;

    try {
      if (hasMoreParameters()) {
        String subCommand = nextParameter();
        if ("Status".equalsIgnoreCase(subCommand)) {
          DisasterManager.getInstance().printStatus(this);
          return rc;
        }
        if ("Start".equalsIgnoreCase(subCommand)) {
          DisasterManager.getInstance().enable();
          msg = MsgResource.getMessage("NTS_DISASTER_ENABLED");
          printMessage(msg);
          return rc;
        }
        if ("Stop".equalsIgnoreCase(subCommand)) {
          DisasterManager.getInstance().disable();
          msg = MsgResource.getMessage("NTS_DISASTER_DISABLED");
          printMessage(msg);
          return rc;
        }
        // Without a value, Duration does not return here and ends at the usage error below.
        if ("Duration".equalsIgnoreCase(subCommand)) {
          if (hasMoreParameters()) {
            String durationValue = nextParameter();
            // Hours to milliseconds: 2 becomes 2*60*60*1000 = 7,200,000. A non-numeric value makes
            // parseLong throw NumberFormatException.
            long durationMillis = Long.parseLong(durationValue) * 60L * 60L * 1000L; // Input is in hours
            if (DisasterManager.getInstance().setDefaultDuration(durationMillis)) {
              msg = MsgResource.getMessage("NTS_DISASTER_DURATION_OK", durationValue);
            }
            else {
              msg = MsgResource.getMessage("NTS_DISASTER_DURATION_FAILED", durationValue);
            }
            printMessage(msg);
            return rc;
          }
        }
        else if ("Help".equalsIgnoreCase(subCommand) || "?".equals(subCommand)) {
          usage();
          rc = 1;
          return rc;
        }
      }
      msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand()); //$NON-NLS-1$
      printMessage(msg);
      usage();
      rc = 1;
    }
    catch (IllegalArgumentException iaex) {
      msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand()); //$NON-NLS-1$
      rc = printException(msg, iaex);
    }
    catch (Exception ex) {
      rc = printException(ex);
    }
    return rc;
  }

  @Override
  protected Remoteability getRemoteability() {
    return Remoteability.Any;
  }

}
