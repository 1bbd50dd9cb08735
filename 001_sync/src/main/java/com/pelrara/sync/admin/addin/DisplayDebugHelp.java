/*
 * Prints the full help list including debug commands, because this command marks itself as a debug
 * command and passes that flag on as showDebug. Any failure is logged at SEVERE, printed, and
 * gives rc 5.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

public class DisplayDebugHelp extends AbstractAddinCommand {

  public DisplayDebugHelp() {
    super("DebugHelp", "NTS_HELP_901"); //$NON-NLS-1$ //$NON-NLS-2$
    setDebugCommand(true);
  }

  @Override
  public int process() {
    int rc = 0;

    try {
      // isDebugCommand() is true from the constructor, so debug-only commands are listed too.
      DisplayHelp.displayHelp(isDebugCommand(), this.getOutputStream());
    } catch (Exception ex) {
      String msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(), ex); //$NON-NLS-1$
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DisplayDebugHelp", "process", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            35, 0, msg, ex);
      }
      printMessage(msg);
      rc = 5;
    }
    return rc;
  }

  @Override
  protected Remoteability getRemoteability() {
    return Remoteability.LocalOnly;
  }

}
