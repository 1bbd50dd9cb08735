/*
 * Shows what the uninstall will do and adjusts the feature list before the uninstall starts.
 * setupUI rebuilds a scrolling, read-only text each time: fixed review and uninstall messages,
 * then the data directory of every partition whose uninstallServer flag is set. okToContinue asks
 * PartitionManager how many server partitions will remain. If any will, it empties
 * $FEATURE_UNINSTALL_LIST$, so the shared server feature is not removed. The proxy saved in
 * setupUI is what okToContinue uses.
 */
package com.pelrara.sync.install;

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

public class CustomUninstallSummaryPanel extends CustomCodePanel {

	private static final long serialVersionUID = 7159375642753686758L;

	private CustomCodePanelProxy proxy;

	@Override
	public boolean setupUI(CustomCodePanelProxy proxy) {

		// Setup panel contents
		this.proxy = proxy;
		removeAll();
		GUIAccess gui = (GUIAccess) proxy.getService(GUIAccess.class);
		gui.setExitButtonEnabled(true);
		gui.setNextButtonEnabled(true);
		gui.setPreviousButtonEnabled(true);

		setLayout(new BorderLayout());
		Font font = getFont();
		Color color = getBackground();
		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBackground(color);

		JTextArea textArea = new JTextArea();
		textArea.setSize(375, 280);
		textArea.setFont(font);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);

		textArea.append(proxy.getValue("SummaryPanel.review"));
		textArea.append("\n\n");
		textArea.append(proxy.substitute(proxy.getValue("UninstallSummaryPanel.uninstall")));
		textArea.append("\n\n");
		textArea.append(proxy.substitute(proxy.getValue("UninstallSummaryPanel.partitionsToUninstall")));
		textArea.append("\n");

		// Checks every partition's flag rather than only installed ones; any flagged partition is
		// listed.
		Iterator<Partition> list = PartitionManager.getPartitionsByValue();
		while (list.hasNext()) {
			Partition aPartition = list.next();
			if (aPartition.uninstallServer) {
				textArea.append("  " + aPartition.dataDirectory);
				textArea.append("\n");
			}
		}
		textArea.append("\n");

		// Horizontal scrolling is turned off, so long paths wrap by word under the line-wrap
		// settings above.
		JScrollPane scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setLocation(0, 0);
		scrollPane.setSize(375, 280);
		panel.add(scrollPane);
		add(panel, BorderLayout.CENTER);
		// Resets the scroll position to the top so the review text is seen first.
		scrollPane.getVerticalScrollBar().setValue(0);

		return true;
	}

	@Override
	public boolean okToContinue() {
		// If server partitions remain on the machine after uninstall,
		// clear the feature uninstall list so the shared server
		// feature is kept.
		int servers = PartitionManager.remainingServerPartitions();
		if (servers > 0) {
			proxy.setVariable("$FEATURE_UNINSTALL_LIST$", "");
		}
		return true;
	}
}
