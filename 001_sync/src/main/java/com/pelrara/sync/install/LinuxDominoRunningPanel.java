/*
 * Panel whose setupUI always returns false, so it shows no panel itself. Instead it opens an
 * OK/Cancel message dialog about files in use and how to resolve them. If Cancel is the selected
 * button, it logs an error and aborts the installation; any other result lets the installer go on.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Dimension;

import javax.swing.JOptionPane;

public class LinuxDominoRunningPanel extends CustomCodePanel {

   private static final long serialVersionUID = 7155226421234561212L;

   public boolean setupUI(CustomCodePanelProxy proxy) {
	      // Labels come from localized values in OK, Cancel order, matching OK_CANCEL_OPTION.
	      final String[] options = { proxy.getValue("General.ok"),
	              proxy.getValue("General.cancel") };
	      InstallLogger.trace(proxy.getValue("LinuxDominoRunning"),
	              proxy.getValue("LinuxFilesInUse.title"), proxy);

	      // show dialog and wait for response
	      CustomMessageDialog d = new CustomMessageDialog(
	              ((GUIAccess) proxy.getService(GUIAccess.class)).getFrame(),
	              proxy.getValue("LinuxFilesInUse.title"),
	              proxy.getValue("LinuxFilesInUse.remedy") + "\n\n"
	                      + proxy.getValue("ValidateNTS.ok") + "\n\n"
	                      + proxy.getValue("General.cancelMessage"),
	              JOptionPane.OK_CANCEL_OPTION, options,
	              CustomWelcomePanel.COLOR, CustomWelcomePanel.FONT,
	              new Dimension(550, 450), new Dimension(10, 10),
	              proxy.getResource("$IA_PROJECT_DIR$/images/error.gif"));
	      d.setVisible(true);
	      // get response
	      if (d.buttonSelected == JOptionPane.CANCEL_OPTION) {
	          // The error entry uses the files-in-use title as its message.
	          InstallLogger.logError("LinuxDominoRunningPanel",
	                  proxy.getValue("LinuxFilesInUse.title"), proxy);
	          // Passes 0 as the exit code of the aborted installation.
	          proxy.abortInstallation(0);
	      }
	      return false;
   } 
}
