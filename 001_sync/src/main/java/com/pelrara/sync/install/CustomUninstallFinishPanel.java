/*
 * Shows the closing uninstaller screen: one read-only, word-wrapped bold text area holding the
 * success message after the proxy substitutes its variables. Only Next stays enabled, so the user
 * can neither go back nor exit from here.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class CustomUninstallFinishPanel extends CustomCodePanel {

	private static final long serialVersionUID = 7187226433353689999L;

	@Override
	public boolean setupUI(CustomCodePanelProxy proxy) {

		// Clearing first keeps repeated calls from stacking duplicate text areas.
		removeAll();
		GUIAccess gui = (GUIAccess) proxy.getService(GUIAccess.class);
		gui.setExitButtonEnabled(false);
		gui.setNextButtonEnabled(true);
		gui.setPreviousButtonEnabled(false);

		setLayout(new BorderLayout());
		Font font = getFont();
		Color color = getBackground();
		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBackground(color);

		JTextArea textArea = new JTextArea();
		textArea.setSize(375, 80);
		textArea.setLocation(0, 0);
		textArea.setFont(font.deriveFont(Font.BOLD));
		textArea.setBackground(color);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		panel.add(textArea);
		textArea.append(proxy.substitute(proxy.getValue("UninstallFinish.success")));

		add(panel, BorderLayout.CENTER);
		return true;
	}

}
