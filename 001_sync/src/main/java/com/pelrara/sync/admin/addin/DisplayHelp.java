/*
 * Prints the help text for the add-in commands. The header messages come first, then one help
 * message per registered command in sorted order. Debug commands are left out unless showDebug is
 * set. process passes the command's own debug flag, and DisplayDebugHelp reuses the static
 * displayHelp.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.util.MsgResource;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.TreeSet;

public class DisplayHelp extends AbstractAddinCommand {

  public DisplayHelp() {
    super("Help", "NTS_HELP_901"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public int process() {
    int rc = 0;

    try {
      displayHelp(isDebugCommand(), getOutputStream());
    } catch (Exception ex) {
      rc = printException(ex);

    }
    return rc;
  }

  public static void displayHelp(boolean showDebug, PrintStream out) {

    // The TreeSet sorts the names in natural, case-sensitive order and drops duplicates.
    TreeSet<String> commands = new TreeSet<String>(CommandList.getAddinCommands());

    out.println(MsgResource.getMessage("NTS_HELP_901")); //$NON-NLS-1$

    if (HADRUtil.isHADR()) {
      out.println(MsgResource.getMessage("NTS_HELP_901_HADR")); //$NON-NLS-1$
    }

    out.println(MsgResource.getMessage("NTS_HELP_902")); //$NON-NLS-1$

    Iterator<String> iterUserCmds = commands.iterator();
    while (iterUserCmds.hasNext()) {
      String cmdName = iterUserCmds.next();

      // Help and DebugHelp both use NTS_HELP_901 as their help key, which is already printed as
      // the header, so listing them would repeat it.
      if ("Help".trim().equalsIgnoreCase(cmdName.trim()) || //$NON-NLS-1$ 
          "DebugHelp".trim().equalsIgnoreCase(cmdName.trim())) { //$NON-NLS-1$
        continue;
      }

      // The result is used without a null check, so every name from getAddinCommands must resolve
      // to a command.
      AbstractAddinCommand cmd = CommandList.findCommand(cmdName);
      if (cmd.isDebugCommand() && !showDebug) {
        continue;
      }

      out.println(MsgResource.getMessage(cmd.getHelp()));
    }
  }

  @Override
  protected Remoteability getRemoteability() {
    return Remoteability.LocalOnly;
  }

}
