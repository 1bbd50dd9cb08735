/*
 * Collects the Linux user and group names for the install in two text fields prefilled from
 * $LINUX_USER_NAME$ and $LINUX_GROUP_NAME$. On Next, both names are written back into those
 * variables and then checked against /etc/passwd and /etc/group through
 * LinuxValidateUserAndGroupAction. setupUI must run first, because it creates the fields and saves
 * the proxy and GUI service that okToContinue uses. If either name is not found, an error dialog
 * lists which one failed and the panel stays; if the check itself throws, the error is logged and
 * the user may continue.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class LinuxUsernamePanel extends CustomCodePanel {
	/**
	 * Recreated on every setupUI call; okToContinue reads its text.
	 */
	private JTextField linuxUserField = null;
	private JTextField linuxGroupField = null;
	private CustomCodePanelProxy proxy;
	/**
	 * Kept so okToContinue can use its frame as the parent of the error dialog.
	 */
	private GUIAccess gui;
	private static final long serialVersionUID = 7183076427343689871L;

	
	public LinuxUsernamePanel() {}

	public boolean setupUI(CustomCodePanelProxy panelProxy) {
		InstallLogger.trace("LinuxUserPanel",panelProxy.getValue("trace.panelDisplayed"), panelProxy);

		// Clears widgets from an earlier visit so rebuilding does not duplicate them.
		removeAll();

		//Now we need to set the next button state
		gui = (GUIAccess)panelProxy.getService(GUIAccess.class);
		gui.setExitButtonEnabled(true);
		gui.setNextButtonEnabled(true);
		gui.setPreviousButtonEnabled(true);

		setLayout(new java.awt.BorderLayout());
		java.awt.Font f = getFont();
		java.awt.Color c = getBackground();

		JPanel stuffPanel = new JPanel();
		stuffPanel.setLayout(null);
		stuffPanel.setBackground(c);

		JTextArea ta = new javax.swing.JTextArea();
		ta.setSize(375,20);
		ta.setLocation(0,0);
		ta.setFont(f.deriveFont(java.awt.Font.BOLD));
		ta.setBackground(c);
		ta.setEditable(false);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.append(panelProxy.getValue("LinuxUsernamePanel.title"));
		stuffPanel.add(ta);

		// description goes below the title
		int descY = ta.getHeight() + 10;
		// The description starts at descY = 20 + 10 = 30, just under the 20-pixel-high title.
		ta = new javax.swing.JTextArea();
		ta.setSize(375,80);
		ta.setLocation(0,descY);
		ta.setFont(f);
		ta.setBackground(c);
		ta.setEditable(false);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.append(panelProxy.getValue("LinuxUsernamePanel.description"));
		stuffPanel.add(ta);
		
		JLabel lbl = new javax.swing.JLabel();
		lbl.setText(panelProxy.getValue("LinuxUsernamePanel.userLabel"));
		lbl.setSize(300,20);
		// Each following component sits 10 pixels below the bottom of the one before: user label
		// at 30 + 80 + 10 = 120, user field at 150, group label at 180, group field at 210.
		lbl.setLocation(0,ta.getY() + ta.getHeight() + 10);
		lbl.setFont(f.deriveFont(java.awt.Font.BOLD));
		lbl.setFocusable(true);
		lbl.setVisible(true);
		stuffPanel.add(lbl);
		
		// substitute fills the field with the variable's current value, so whatever an earlier
		// step stored is shown for editing.
		linuxUserField = new javax.swing.JTextField(panelProxy.substitute("$LINUX_USER_NAME$"));
		linuxUserField.setSize(200,20);
		linuxUserField.setLocation(0,lbl.getY() + lbl.getHeight() + 10);
		linuxUserField.setVisible(true);
		linuxUserField.setEditable(true);
		stuffPanel.add(linuxUserField);

		lbl = new javax.swing.JLabel();
		lbl.setText(panelProxy.getValue("LinuxUsernamePanel.groupLabel"));
		lbl.setSize(300,20);
		lbl.setLocation(0, linuxUserField.getY() + linuxUserField.getHeight() + 10);
		lbl.setFont(f.deriveFont(java.awt.Font.BOLD));
		lbl.setFocusable(true);
		lbl.setVisible(true);
		stuffPanel.add(lbl);
		
		linuxGroupField = new javax.swing.JTextField(panelProxy.substitute("$LINUX_GROUP_NAME$"));
		linuxGroupField.setSize(200,20);
		linuxGroupField.setLocation(0,lbl.getY() + lbl.getHeight() + 10);
		linuxGroupField.setVisible(true);
		linuxGroupField.setEditable(true);
		stuffPanel.add(linuxGroupField);

		add(stuffPanel, java.awt.BorderLayout.CENTER);

		proxy = panelProxy;

		return true;
	}

	public boolean okToContinue() {
		
		String username = linuxUserField.getText();
		String groupname = linuxGroupField.getText();
	
		// The names are stored before validation, so they stay in the variables even when the
		// check below rejects them.
		proxy.setVariable("$LINUX_USER_NAME$",username);	
		InstallLogger.trace("Linux User:", proxy.substitute("$LINUX_USER_NAME$"), proxy);

		proxy.setVariable("$LINUX_GROUP_NAME$",groupname);	
		InstallLogger.trace("Linux Group:", proxy.substitute("$LINUX_GROUP_NAME$"), proxy);

		try {
			boolean userFound = LinuxValidateUserAndGroupAction.validateUser(username);
			boolean groupFound = LinuxValidateUserAndGroupAction.validateGroup(groupname);
			
			if (userFound && groupFound) {
				return true;
			} else {
				// user and/or group not found, warn and allow them to try again
				CustomMessageDialog dlg = null;
				String buttons[] = { proxy.getValue("General.ok") };
				InstallLogger.trace("LinuxUsernamePanel", proxy.getValue("LinuxUsernamePanel.error"), proxy);
				InstallLogger.trace("username: ", username, proxy);
				InstallLogger.trace("groupname: ", groupname, proxy);
				
				// The message starts with two newlines and adds one paragraph for each name not
				// found; for example, a valid user with a bad group gives "\n\n" + validGroup text
				// + "\n\n", then two more newlines and the remedy text.
				StringBuilder message = new StringBuilder("\n\n");
				
				if (!userFound) {
					message.append(proxy.substitute(proxy.getValue("LinuxUsernamePanel.validUser")));
					message.append("\n\n");
				}
				
				if (!groupFound) {
					message.append(proxy.substitute(proxy.getValue("LinuxUsernamePanel.validGroup")));
					message.append("\n\n");
				}
				
				// The dialog has a single OK button, uses the panel's colour and font, and is
				// sized 425 by 350.
				dlg = new CustomMessageDialog
				(
						gui.getFrame(),
						proxy.getValue("LinuxUsernamePanel.error"),
						message.toString() + "\n\n" + proxy.getValue("LinuxUsernamePanel.remedy"),
						1,
						buttons,
						getBackground(),
						getFont(),
						new Dimension(425,350),
						proxy.getResource("$IA_PROJECT_DIR$/images/error.gif")
				);
				
				dlg.setVisible(true);

				// Returning false keeps the user on this panel to correct the names.
				return false;
			}

		} catch (Exception ex) {
			// A failure while reading the system files, for example, ends here; it is logged and
			// control falls through to return true, so the install is not blocked.
			InstallLogger.logError("LinuxUsernamePanel", proxy.getValue("LinuxUsernamePanel.error"), proxy);
			InstallLogger.logError(proxy.getValue("trace.exceptionCaught"),ex,proxy);
		}		
		
		// error - allow continue to next panel
		return true;
	
	}
  

}
