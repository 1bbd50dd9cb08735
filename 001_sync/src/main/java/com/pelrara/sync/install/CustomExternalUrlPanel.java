/*
 * Asks for the external URL and stores it in $EXTERNAL_URL$ after checks done by
 * SilentInstallAction. setupUI shows the panel only when $SERVER_COMPONENT_COUNT$ is "0" and the
 * choice in $SET_EXTERNAL_URL$ is not "0", and it prefills the text field. okToContinue runs
 * isExternalUrlValid, isExternalUrlForTraveler and isExternalUrlHttps in that order, showing a
 * CustomMessageDialog for each failure. The URL is stored only when every check passes or each
 * warning is accepted with OK. An invalid URL always keeps the user on the panel.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class CustomExternalUrlPanel extends CustomCodePanel {

	private static final long serialVersionUID = -3177233300691279012L;

	/**
	 * Package-visible names of the installer variables this panel reads and writes; the first two
	 * are also used literally by CustomExternalUrlChoicePanel.
	 */
	static final String SELECTED_VARIABLE_NAME = "$SET_EXTERNAL_URL$";

	static final String EXTERNAL_URL_VARIABLE_NAME = "$EXTERNAL_URL$";

	static final String LOCAL_URL_VARIABLE_NAME = "$LOCAL_SERVER_URL$";

	private CustomCodePanelProxy proxy;

	/**
	 * Kept from setupUI so that okToContinue can give its dialogs the installer frame.
	 */
	private GUIAccess gui;

	/**
	 * Created anew on each setupUI call; okToContinue reads the URL from it.
	 */
	private JTextField externalUrlField;

	public boolean setupUI(final CustomCodePanelProxy proxy) {
		boolean isVisible = false;
		String serverCount = proxy.substitute("$SERVER_COMPONENT_COUNT$");
		String selected = proxy.substitute(SELECTED_VARIABLE_NAME);
		// For example, count "0" with choice "1" or "2" shows the panel. Choice "0" or any other
		// count hides it, and the variables are left as they were.
		if ("0".equals(serverCount) && !"0".equals(selected)) {
			isVisible = true;
		}
		if (!isVisible) {
			InstallLogger.trace("CustomExternalUrlPanel", proxy.getValue("trace.panelNotDisplayed"), proxy);
			return false;
		} else {
			InstallLogger.trace("CustomExternalUrlPanel", proxy.getValue("trace.panelDisplayed"), proxy);
			this.removeAll();

			this.proxy = proxy;

			// Used only as the fallback prefill when the choice is "1".
			String localServerUrl = proxy.substitute(LOCAL_URL_VARIABLE_NAME);

			gui = (GUIAccess) proxy.getService(GUIAccess.class);
			gui.setExitButtonEnabled(false);
			gui.setNextButtonEnabled(true);
			gui.setPreviousButtonEnabled(false);

			this.setLayout(new BorderLayout());

			final Font f = getFont();
			final Color c = getBackground();

			JTextArea ta;

			JPanel contentPanel = new JPanel(new GridBagLayout());
			contentPanel.setBackground(c);

			ta = new JTextArea(proxy.substitute(proxy.getValue("ExternalUrlPanel.title")));
			ta.setFont(f);
			ta.setBackground(c);
			ta.setEditable(false);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			ta.setFont(f.deriveFont(Font.BOLD));
			ta.setAlignmentX(Component.LEFT_ALIGNMENT);

			int gridy = 0;

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = gridy++;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			contentPanel.add(ta, gbc);

			ta = new JTextArea(proxy.substitute(proxy.getValue("ExternalUrlPanel.description")));
			ta.setFont(f);
			ta.setBackground(c);
			ta.setEditable(false);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			ta.setAlignmentX(Component.LEFT_ALIGNMENT);
			// The example URLs are appended to the description, each on its own line and indented
			// by three spaces.
			ta.append("\n\n");
			ta.append(proxy.getValue("ExternalUrlPanel.urlForExample"));
			ta.append("\n   ");
			ta.append(proxy.getValue("ExternalUrlPanel.urlExampleHttps1"));
			ta.append("\n   ");
			ta.append(proxy.getValue("ExternalUrlPanel.urlExampleHttps2"));

			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = gridy++;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			contentPanel.add(ta, gbc);

			externalUrlField = new JTextField();

			externalUrlField.setVisible(true);
			externalUrlField.setEditable(true);
			externalUrlField.setEnabled(true);

			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = gridy++;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			gbc.weighty = .25;
			// The 15-pixel top inset separates the entry field from the text above it.
			gbc.insets = new Insets(15, 0, 0, 0);
			contentPanel.add(externalUrlField, gbc);

			// A URL already stored takes priority. Otherwise choice "1" prefills
			// $LOCAL_SERVER_URL$ and choice "2" leaves the field empty. For example, after a click
			// in the choice panel clears $EXTERNAL_URL$, choice "1" shows the local URL again.
			String prePop = proxy.substitute(EXTERNAL_URL_VARIABLE_NAME);
			if (prePop != null && prePop.length() > 0) {
				externalUrlField.setText(prePop);
			} else if ("1".equals(selected)) {
				externalUrlField.setText(localServerUrl);
			}

			this.add(contentPanel, BorderLayout.CENTER);

			return true;
		}
	}

	public boolean okToContinue() {
		boolean isOkay = true;

		String[] options = { proxy.getValue("General.ok"), proxy.getValue("General.cancel") };
		int rc = 0;

		StringBuilder sb = null;
		String title;

		try {
			String externalUrl = this.externalUrlField.getText();
			if (SilentInstallAction.isExternalUrlValid(externalUrl)) {
				boolean couldMatch = SilentInstallAction.isExternalUrlForTraveler(externalUrl);
				// A URL that fails isExternalUrlForTraveler is only a warning. The message is
				// traced before the OK and Cancel instructions are appended, and then the user's
				// button decides.
				if (!couldMatch) {
					title = proxy.getValue("ExternalUrlPanel.validationTitle");
					sb = new StringBuilder(proxy.getValue("ExternalUrlPanel.validationStatement1"));
					sb.append('\n').append(externalUrl).append("\n\n").append(proxy.getValue("ExternalUrlPanel.validationStatement2"));
					InstallLogger.trace(title, sb.toString(), proxy);
					sb.append("\n\n").append(proxy.getValue("ExternalUrlPanel.selectOk")).append("\n\n")
							.append(proxy.getValue("ExternalUrlPanel.selectCancel"));
					CustomMessageDialog errDlog = new CustomMessageDialog(gui.getFrame(), title, sb.toString(),
							2, options, this.getBackground(), this.getFont(),
							new Dimension(500, 350), proxy.getResource("$IA_PROJECT_DIR$/images/error.gif"));
					errDlog.setVisible(true);
					// rc is read after setVisible returns. Any value but 1, such as Cancel's 2,
					// rejects the URL.
					rc = errDlog.buttonSelected;
					// Only the OK button (1) keeps the URL
					isOkay = rc == 1;
				}
				// The HTTPS check runs only if the first warning was accepted or never raised, so
				// the user sees at most one rejection per attempt.
				if (isOkay) { //Yay, we made it past the first hurdle!
					boolean isHttps = SilentInstallAction.isExternalUrlHttps(externalUrl);
					if (!isHttps) {
						title = proxy.getValue("ExternalUrlPanel.validationNotHttpsTitle");
						sb = new StringBuilder(proxy.getValue("ExternalUrlPanel.validationNotHttpsStatement1"));
						sb.append('\n').append(externalUrl).append("\n\n").append(proxy.getValue("ExternalUrlPanel.validationNotHttpsStatement2"));
						InstallLogger.trace(title, sb.toString(), proxy);
						sb.append("\n\n").append(proxy.getValue("ExternalUrlPanel.selectOk")).append("\n\n")
								.append(proxy.getValue("ExternalUrlPanel.selectCancel"));
						CustomMessageDialog errDlog = new CustomMessageDialog(gui.getFrame(), title, sb.toString(),
								2, options, this.getBackground(), this.getFont(),
								new Dimension(500, 350), proxy.getResource("$IA_PROJECT_DIR$/images/error.gif"));
						errDlog.setVisible(true);
						rc = errDlog.buttonSelected;
						// The same rule applies: OK keeps a non-HTTPS URL, and any other button
						// keeps the user on the panel.
						isOkay = rc == 1;
					}
				}
			} else { //Bad URL
				title = proxy.getValue("ExternalUrlPanel.urlErrorTitle");
				sb = new StringBuilder(proxy.getValue("ExternalUrlPanel.urlErrorStatement1"));
				sb.append('\n').append(externalUrl).append("\n\n").append(proxy.getValue("ExternalUrlPanel.validationStatement2")).append("\n\n")
						.append(proxy.getValue("ExternalUrlPanel.urlErrorStatement2"));
				InstallLogger.trace(title, sb.toString(), proxy);
				sb.append("\n\n").append(proxy.getValue("ExternalUrlPanel.selectOk"));
				// Built with 1 where the warnings pass 2, and its message names only OK. isOkay is
				// already false whatever is pressed, so the user stays here.
				CustomMessageDialog errDlog = new CustomMessageDialog(gui.getFrame(), title, sb.toString(), 1, options,
						this.getBackground(), this.getFont(), new Dimension(500, 350), proxy.getResource("$IA_PROJECT_DIR$/images/error.gif"));
				isOkay = false;
				errDlog.setVisible(true);
			}
			// On rejection $EXTERNAL_URL$ keeps its earlier value, and returning false leaves the
			// field open for editing.
			if (isOkay) { //Store the external URL
				proxy.setVariable(EXTERNAL_URL_VARIABLE_NAME, externalUrl);
			}

			InstallLogger.trace(SELECTED_VARIABLE_NAME, proxy.substitute(SELECTED_VARIABLE_NAME), proxy);
			InstallLogger.trace(EXTERNAL_URL_VARIABLE_NAME, proxy.substitute(EXTERNAL_URL_VARIABLE_NAME), proxy);
		} catch (Exception e) {
			// An exception is logged, not rethrown, and isOkay is returned as it stood when the
			// exception occurred.
			InstallLogger.logError(proxy.getValue("trace.exceptionCaught"), e, proxy);
		}
		return isOkay;

	}

}
