/*
 * Builds the installer's summary page from installer variables and the partition list. It covers
 * the install type, program directory, valid data directories, the website and external URL
 * choices and, off Windows, the user and group. setupUI first publishes the build level, then
 * fills one read-only text area inside a scroll pane on a null-layout panel, and finally traces
 * the whole text to the install log before returning true so the panel is shown.
 */
package com.pelrara.sync.install;

import com.pelrara.sync.util.Version;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CustomSummaryPanel extends CustomCodePanel {

	private static final long serialVersionUID = 7155226427553686758L;

	public CustomSummaryPanel() {
		super();
	}

	public boolean setupUI(CustomCodePanelProxy proxy) {
		InstallLogger.trace("CustomSummaryPanel", proxy.getValue("trace.panelDisplayed"), proxy);
		String os = System.getProperty("os.name");

		// Set before any message below is substituted, so text that refers to this variable sees
		// the current build level.
		proxy.setVariable("$NTS_BUILD_NUMBER$", Version.getBuildLevel());

		// Clears components from an earlier setupUI call so repeated visits do not stack a second
		// panel.
		removeAll();
		GUIAccess gui = (GUIAccess) proxy.getService(GUIAccess.class);
		gui.setExitButtonEnabled(true);
		gui.setNextButtonEnabled(true);
		gui.setPreviousButtonEnabled(true);

		setLayout(new BorderLayout());

		Font font = this.getFont();
		Color color = this.getBackground();

		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBackground(color);

		String websiteHome = proxy.substitute("$NTS_WEBSITE_HOME$");
		String serverInstallType = proxy.substitute("$SERVER_INSTALL_TYPE$");

		JTextArea textArea = new JTextArea();
		textArea.setSize(375, 280);
		textArea.setFont(font);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.append(proxy.getValue("SummaryPanel.review"));
		textArea.append("\n\n");
		// The install type is matched case-insensitively; any other value, including an unset one,
		// adds no type line at all.
		if ("new".equalsIgnoreCase(serverInstallType)) {
			textArea.append(proxy.substitute(proxy.getValue("SummaryPanel.install")));
			textArea.append("\n\n");
		} else if ("overinstall".equalsIgnoreCase(serverInstallType)) {
			textArea.append(proxy.substitute(proxy.getValue("SummaryPanel.reinstall")));
			textArea.append("\n\n");
		} else if ("upgrade".equalsIgnoreCase(serverInstallType)) {
			textArea.append(proxy.substitute(proxy.getValue("SummaryPanel.upgrade")));
			textArea.append("\n\n");
		} else if ("backrev".equalsIgnoreCase(serverInstallType)) {
			textArea.append(proxy.substitute(proxy.getValue("SummaryPanel.backrev")));
			textArea.append("\n\n");
		}
		textArea.append(proxy.substitute(proxy.getValue("SummaryPanel.DominoVersion")));
		textArea.append("\n\n");
		textArea.append(proxy.getValue("SummaryPanel.programDir"));
		textArea.append("\n  " + proxy.substitute("$USER_MAGIC_FOLDER_1$"));
		textArea.append("\n\n");
		// The heading is chosen by the total partition count, but the loop below prints only valid
		// partitions; for example, two partitions with one valid give the plural heading and a
		// single path.
		if (PartitionManager.getPartitionCount() > 1) {
			textArea.append(proxy.getValue("SummaryPanel.dataDirs"));
		} else {
			textArea.append(proxy.getValue("SummaryPanel.dataDir"));
		}

		Iterator<Partition> partitions = PartitionManager.getPartitionsByValue();
		while (partitions.hasNext()) {
			Partition currentPartition = partitions.next();

			if (currentPartition.isValid()) {
				textArea.append("\n  " + currentPartition.dataDirectory);
			}
		}
		textArea.append("\n\n");

		// The website section appears only when the option is "1"; inside it, a home value of "1"
		// prints yes and anything else prints no.
		if ("1".equals(proxy.substitute("$WEBSITE_OPTION$"))) {
			textArea.append(proxy.getValue("SummaryPanel.websiteHome"));
			textArea.append("\n  ");
			if ("1".equals(websiteHome)) {
				textArea.append(proxy.getValue("General.yes"));
			} else {
				textArea.append(proxy.getValue("General.no"));
			}
			textArea.append("\n\n");
		}

		// The external URL is listed only when the component count is "0", the set flag is not "0"
		// and the substituted URL is non-empty.
		if (("0".equals(proxy.substitute("$SERVER_COMPONENT_COUNT$")))
				&& (!"0".equals(proxy.substitute("$SET_EXTERNAL_URL$")))
				&& (proxy.substitute("$EXTERNAL_URL$") != null)
				&& (proxy.substitute("$EXTERNAL_URL$").length() > 0)) {
			textArea.append(proxy.getValue("SummaryPanel.externalUrl"));
			textArea.append("\n  " + proxy.substitute("$EXTERNAL_URL$"));
			textArea.append("\n\n");
		}

		// Any os.name without "Win" gets the user and group lines.
		if (!os.contains("Win")) {
			textArea.append(proxy.substitute(proxy.getValue("LinuxUsernamePanel.validUser")));
			textArea.append("\n\n");

			textArea.append(proxy.substitute(proxy.getValue("LinuxUsernamePanel.validGroup")));
		}

		JScrollPane scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setLocation(0, 0);
		scrollPane.setSize(375, 280);
		panel.add(scrollPane);

		add(panel, BorderLayout.CENTER);

		// reset scrollbar to the top
		scrollPane.getVerticalScrollBar().setValue(0);

		InstallLogger.trace("CustomSummaryPanel", textArea.getText(), proxy);

		return true;
	}

}
