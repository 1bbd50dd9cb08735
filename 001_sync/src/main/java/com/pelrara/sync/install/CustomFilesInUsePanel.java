/*
 * Checks $DOMINO_APP_INUSE$ and $DOMINO_SRVC_INUSE$. If either is non-empty, it shows a
 * CustomMessageDialog listing them with OK and Cancel, and Cancel aborts the installation.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Dimension;

/**
 * <code>CustomFilesInUsePanel</code> informs the user of files in use so they can be closed before continuing.
 * The panel itself is never displayed.
 */
public class CustomFilesInUsePanel extends CustomCodePanel {

	private static final long serialVersionUID = 7155226427343681212L;

	public boolean setupUI(CustomCodePanelProxy proxy) {

		String dominoExe = proxy.substitute("$DOMINO_APP_INUSE$");
		String dominoService = proxy.substitute("$DOMINO_SRVC_INUSE$");
		StringBuilder files = new StringBuilder(proxy.getValue("ValidateNTS.listFiles"));
		boolean isInUse = false;
		// Each non-empty value adds an indented line under the ValidateNTS.listFiles heading. When
		// both are null or empty, no dialog appears.
		if (dominoExe != null && !"".equals(dominoExe)) {
			files.append("\n  ").append(dominoExe);
			isInUse = true;
		}
		if (dominoService != null && !"".equals(dominoService)) {
			files.append("\n  ").append(dominoService);
			isInUse = true;
		}
		if (isInUse) {
			String[] options = { proxy.getValue("General.ok"), proxy.getValue("General.cancel") };
			InstallLogger.trace("CustomFilesInUsePanel", proxy.getValue("LinuxFilesInUse.title"), proxy);
	
			GUIAccess gui = (GUIAccess) proxy.getService(GUIAccess.class);
			// Unlike the URL panels, this dialog takes its colour and font from CustomWelcomePanel
			// and passes a second Dimension of 10 by 10.
			CustomMessageDialog dialog = new CustomMessageDialog(gui.getFrame(), proxy.getValue("LinuxFilesInUse.title"), proxy
					.getValue("ValidateNTS.filesInuse")
					+ "\n\n" + files + "\n\n" + proxy.getValue("LinuxFilesInUse.remedy") + "\n\n"
					+ proxy.getValue("ValidateNTS.ok") + "\n\n" + proxy.getValue("General.cancelMessage"), 2, options, 
					CustomWelcomePanel.COLOR, CustomWelcomePanel.FONT, new Dimension(550, 450), new Dimension(10, 10), 
					proxy.getResource("$IA_PROJECT_DIR$/images/error.gif"));
			dialog.setVisible(true);
	
			// Cancel (button 2) aborts the installation
			if (dialog.buttonSelected == 2) {
				InstallLogger.logError("CustomFilesInUsePanel", proxy.getValue("LinuxFilesInUse.title"), proxy);
				// Only button 2 aborts; OK or any other result lets the installer move on.
				proxy.abortInstallation(0);
			}
		}
		// Always returns false, so the installer never displays the panel itself and the dialog is
		// its only visible part.
		return false;
	}
}
