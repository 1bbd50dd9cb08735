/*
 * Deletes both the device profile and the security profile for one device of one user. process
 * reads a device id and then a user name, and resolves the user into dbInfo. In an HADR setup
 * where the command was not forwarded from another server, it looks up the user's server: if there
 * is none or it is local, the deletion runs here; otherwise an NTSRemoteTellCommand is sent there.
 * commandComplete later takes that server's reply and falls back to local deletion if no reply
 * came. The fields set in process are read again in commandComplete, so process must run first.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.servlet.WorkManager_WebPages;
import com.pelrara.sync.util.DeviceProfileCmds;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.TravelerServerInfo;

public class DeleteDeviceProfile extends AbstractAddinCommand {

  /**
   * Server chosen to handle the user; set only on the HADR path in process and read again in
   * commandComplete to find that server's reply and name it in the fallback message.
   */
  TravelerServerInfo monitorTSI;

  /**
   * User name as resolved through dbInfo, not the raw input; used for the logging context and the
   * forwarded command.
   */
  String userId;

  String devIdParam;

  public DeleteDeviceProfile() {
    super("DeleteProfile", "NTS_HELP_904"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    setDebugCommand(true);
  }

  @Override
  public int process() {
    int rc = 0;

    try {
      // At least two parameters are needed: the device id first, then the user name, which takes
      // every remaining parameter so a name made of several words stays whole.
      if (getRemainingParameterCount() >= 2) {
        devIdParam = nextParameter();

        // A non-zero validation code is returned as it is, before the user is resolved.
        int rcDeviceIdValidation = this.isDeviceIdValid(devIdParam);
        if (0 != rcDeviceIdValidation) {
          return rcDeviceIdValidation;
        }

        userId = getAllRemainingParameters();

        normalizeUser(userId, devIdParam, dbInfo, false, false);
        // Reread from dbInfo so that later steps and the forwarded command use the resolved name.
        userId = dbInfo.getTravelerUser();

        XLog.setLoggingContext(userId, devIdParam);

        // A command that arrived from another server is never forwarded again, so it cannot bounce
        // between servers.
        if (HADRUtil.isHADR() && !isRemotelyIssuedCommand()) {
          try {
            monitorTSI = getRemoteServerForUser(userId, true);

            if (monitorTSI == null || monitorTSI.isLocalServer()) {
              // The trace is written only with more than one server, where running locally is a
              // choice rather than the only option.
              if (TravelerServerInfo.getNumberServers() > 1) {
                if (XLog.isLoggable(XLog.FINEST)) {
                  XLog
                      .zIMPLfinest("com.pelrara.sync.admin.addin", "DeleteDeviceProfile", //$NON-NLS-1$ //$NON-NLS-2$
                          "process", 71, 0, //$NON-NLS-1$
                          "Monitor not found or is local server, processing command locally"); //$NON-NLS-1$
                }
              }
              rc = processLocally();
            } else {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DeleteDeviceProfile", //$NON-NLS-1$ //$NON-NLS-2$
                    "process", 61, 0, //$NON-NLS-1$
                    "Sending " + this.getName() + " to " + monitorTSI.getName()); //$NON-NLS-1$ //$NON-NLS-2$
              }

              NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
              cmd.setLogContextUser(userId);
              sendToServer(monitorTSI, cmd);

              // Holds the result of the forwarded command, which commandComplete sets through
              // setAsyncRC.
              rc = getAsyncRC();
            }
          } catch (UserPermBoundException ex) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DeleteDeviceProfile", //$NON-NLS-1$ //$NON-NLS-2$
                  "process", 78, 0, //$NON-NLS-1$
                  "Monitor is permanently bound, process locally"); //$NON-NLS-1$
            }
            rc = processLocally();
          }
        } else {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DeleteDeviceProfile", //$NON-NLS-1$ //$NON-NLS-2$
                "process", 84, 0, //$NON-NLS-1$ 
                "Processing " + this.getName() + " command locally"); //$NON-NLS-1$ //$NON-NLS-2$
          }
          rc = processLocally();
        }
      } else {
        // With fewer than two parameters, an error and the usage text are printed and 1 is
        // returned.
        String msg = MsgResource.getMessage("NTS_ADMN_509", getName()); //$NON-NLS-1$
        printMessage(msg);
        usage();
        rc = 1;
      }
    } catch (NTSBadUserException bux) {
      // A bad user gives return code 2 with no message printed here.
      rc = 2;
    } catch (Exception ex) {
      rc = printException(ex);
    }
    return rc;
  }

  @Override
  public void commandComplete(ServerCommandTracker tracker) {
    XLog.setLoggingContext(userId, devIdParam);

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.admin.addin", "DeleteDeviceProfile", "commandComplete", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          123, 0, tracker.getCommand().toString());
    }

    super.commandComplete(tracker);

    // A null reply from the chosen server means the send failed, so the deletion runs locally and
    // its code becomes the async result.
    NTSRemoteTellCommand remoteTell = (NTSRemoteTellCommand) tracker.getServerResponse(monitorTSI);
    if (remoteTell == null) {
      printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_SEND_FAILED_DO_LOCAL", //$NON-NLS-1$
          getInputCommand(), userId, monitorTSI.getName()));

      setAsyncRC(processLocally());
    } else {
      setAsyncRC(remoteTell.getRc());
    }
  }

  /**
   * Both deletions are always attempted, even if the first fails, and both must return "0" for
   * success. On failure the first non-"0" code is reported: cmdRC "0" and cmd2RC "3" shows "3",
   * and 4 is returned.
   */
  private int processLocally() {
    int rc = 0;
    XLog.setLoggingContext(dbInfo.getTravelerUser(), devIdParam);

    DeviceProfileCmds devCmd = new DeviceProfileCmds();
    String cmdRC = devCmd.deleteDevProfileCmd(dbInfo, devIdParam);
    String cmd2RC = devCmd.deleteSecurityProfile(dbInfo, devIdParam);

    if ("0".equals(cmdRC) && "0".equals(cmd2RC)) { //$NON-NLS-1$ //$NON-NLS-2$
      String msg = MsgResource.getDeviceMessage("NTS_ADMN_108", locale, //$NON-NLS-1$               
              WorkManager_WebPages.getTranslatedCommand(locale, getInputCommand().toString()),
          devIdParam, dbInfo.getTravelerUser());

      printMessage(msg);

    } else {
      // Display error message.
      printMessage(MsgResource.getMessage("NTS_ADMN_500", getInputCommand(), //$NON-NLS-1$
              ("0".equals(cmdRC) ? cmd2RC : cmdRC))); //$NON-NLS-1$

      rc = 4;
    }
    return rc;
  }

  @Override
  protected Remoteability getRemoteability() {
    return Remoteability.LocalOnly;
  }
}
