/*
 * Installer panel that checks the detected Domino version. It shows a warning only when the
 * version is unset, zero or rejected by Version.isValidDominoRelease, and the warning lists the
 * supported versions with the continue and cancel choices. setupUI decides whether the panel
 * appears and keeps the proxy. okToContinue, reached once the panel has been shown, replaces the
 * detected version with the default one so that later steps use it.
 */
package com.pelrara.sync.install;

import com.pelrara.sync.util.Version;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class ValidateDominoVersionPanel extends CustomCodePanel {
	private static final long serialVersionUID = 7155226427343231678L;
	private CustomCodePanelProxy proxy;

	public ValidateDominoVersionPanel() {
		super();
	}

	/**
	 * We only display the panel if the Domino version is unknown or not
	 * supported.
	 */
	public boolean setupUI(CustomCodePanelProxy ccpp) {
		// Clears components left by an earlier setupUI call so that showing the panel again does
		// not stack a second copy of the messages.
		removeAll();
		if (Version.isValidDominoRelease(ccpp.substitute("$DOMINO_VERSION$"))) {
			// If this is a supported domino version, don't display the panel.
			InstallLogger.trace("ValidateDominoVersionPanel",
					ccpp.getValue("trace.panelNotDisplayed"), ccpp);
			// Returning false tells the installer to skip the panel, and proxy is not stored on
			// this path.
			return false;
		}

		InstallLogger.trace("ValidateDominoVersionPanel",
				ccpp.getValue("trace.panelDisplayed"), ccpp);

		setLayout(new BorderLayout());
		Font font = getFont();
		Color bg = getBackground();

		JPanel panel = new JPanel();
		// With a null layout each text area is placed only by its explicit size and location: the
		// top one at y 0 and 120 high, the bottom one at y 140, leaving a 20-pixel gap.
		panel.setLayout(null);
		panel.setBackground(bg);

		JTextArea dateUnsupportedTA = new JTextArea();
		dateUnsupportedTA.setSize(375, 120);
		dateUnsupportedTA.setLocation(0, 0);
		dateUnsupportedTA.setFont(font.deriveFont(Font.BOLD));
		dateUnsupportedTA.setBackground(bg);
		dateUnsupportedTA.setEditable(false);
		dateUnsupportedTA.setLineWrap(true);
		dateUnsupportedTA.setWrapStyleWord(true);

		// Add the message displayed at the top
		ccpp.setVariable("$SUPPORTED_DOMINO_VERSION$", Version
				.getSupportedDominoVersions());
		// A version of "0" or an empty string is treated as not detected and gets the undetermined
		// message; any other invalid value gets the unsupported one. Substitution runs twice so
		// that variable references produced by the first pass are also resolved.
		if ("0".equals(ccpp.substitute("$DOMINO_VERSION$"))
				|| "".equals(ccpp.substitute("$DOMINO_VERSION$"))) {
			dateUnsupportedTA.append(ccpp.substitute(ccpp
					.substitute(ccpp.getValue("DominoVersion.undetermined"))));
			InstallLogger.logWarning("ValidateDominoVersionPanel", ccpp
					.substitute(ccpp.getValue("DominoVersion.undetermined")),
					ccpp);
		} else {
			dateUnsupportedTA.append(ccpp.substitute(ccpp
					.substitute(ccpp.getValue("DominoVersion.unsupported"))));
			InstallLogger.logWarning("ValidateDominoVersionPanel", ccpp
					.substitute(ccpp.getValue("DominoVersion.unsupported")),
					ccpp);
		}
		dateUnsupportedTA.append("\n\n");
		dateUnsupportedTA.append(ccpp.substitute(ccpp
				.substitute(ccpp.getValue("DominoVersion.supported"))));

		JTextArea choicesTA = new JTextArea();
		choicesTA.setSize(375, 120);
		choicesTA.setLocation(0, 140);
		choicesTA.setFont(font);
		choicesTA.setBackground(bg);
		choicesTA.setEditable(false);
		choicesTA.setLineWrap(true);
		choicesTA.setWrapStyleWord(true);

		// Add the message displayed at the bottom
		ccpp.setVariable("$DEFAULT_DOMINO_VERSION$", Version
				.getDefaultDominoVersion());
		choicesTA.append(ccpp.getValue("DominoVersion.continue"));
		choicesTA.append("\n\n");
		choicesTA.append(ccpp.getValue("DominoVersion.cancel"));

		panel.add(dateUnsupportedTA);
		panel.add(choicesTA);

		add(panel, "Center");

		// okToContinue reads this field, so it depends on setupUI having reached this point.
		proxy = ccpp;
		return true;
	}

	public boolean okToContinue() {
		proxy.setVariable("$DOMINO_VERSION$", Version.getDefaultDominoVersion());
		InstallLogger.trace("ValidateDominoVersionPanel", proxy
				.substitute(proxy.getValue("DominoVersion.usingDefault")),
				proxy);
		return true;
	}
}
