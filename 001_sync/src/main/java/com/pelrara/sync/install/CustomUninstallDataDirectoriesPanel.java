/*
 * An uninstaller panel lets the user pick which installed server partitions to remove, each shown
 * by its data directory. On its first display, setupUI loads the partitions through
 * PartitionManager and sets the feature uninstall list to "Server". With one partition or none, it
 * flags every partition for server uninstall and returns false, so the panel is skipped. Otherwise
 * it builds a list preselected from each partition's uninstallServer flag, adds a select-all
 * button handled by actionPerformed, and keeps the proxy. okToContinue then rewrites the flags
 * from the current selection and refuses to continue when nothing is selected.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

public class CustomUninstallDataDirectoriesPanel extends CustomCodePanel implements ActionListener {

	/**
	 * Assigned only at the end of the path that builds the panel; okToContinue reads its message
	 * strings through it.
	 */
	private CustomCodePanelProxy proxy;

	private static final long serialVersionUID = 7155228957343627971L;
	private CustomError errorLogger;
	private JButton selectAllButton = null;
	private GUIAccess gui;
	private JList list = null;
	private DefaultListModel listModel = null;
	/**
	 * Guards the one-time partition load and the setting of the uninstall list, so a later visit
	 * to the panel repeats neither.
	 */
	private boolean viewed = false;

	@Override
	public boolean setupUI(CustomCodePanelProxy proxy) {

		if (!this.viewed) {
			PartitionManager.loadTravelerPartitions(proxy);
			// CustomUninstallSummaryPanel.okToContinue may later empty this variable again when
			// server partitions will remain.
			proxy.setVariable("$FEATURE_UNINSTALL_LIST$", "Server");
		}
		this.viewed = true;

		// Do not display this panel if only one Traveler partition found.
		// Set flags as if the panel exists and returns 'OK'.
		if (PartitionManager.getPartitionCount() <= 1) {
			PartitionManager.setAllPartitionUninstallServerFlags();
			return false;
		}

		// Set panel contents ...
		removeAll();
		// errorLogger is used only by the exception path in okToContinue.
		this.errorLogger = (CustomError) proxy.getService(CustomError.class);
		this.gui = (GUIAccess) proxy.getService(GUIAccess.class);
		this.gui.setExitButtonEnabled(true);
		this.gui.setNextButtonEnabled(true);
		this.gui.setPreviousButtonEnabled(true);

		setLayout(new BorderLayout());
		Font font = getFont();
		Color color = getBackground();
		JPanel panel = new JPanel();
		// With no layout manager, every component needs an explicit size and location; each y
		// below is derived from the component above it.
		panel.setLayout(null);
		panel.setBackground(color);

		JTextArea dataDirLabel = new JTextArea(
				proxy.getValue("UninstallPartitionedDominoDirPanel.lblMsgSelectMultPathToUninstall"));
		dataDirLabel.setSize(375, 40);
		dataDirLabel.setFont(font.deriveFont(Font.BOLD));
		dataDirLabel.setLocation(0, 0);
		dataDirLabel.setBackground(color);
		dataDirLabel.setEditable(false);
		dataDirLabel.setLineWrap(true);
		dataDirLabel.setWrapStyleWord(true);
		panel.add(dataDirLabel);

		// Setup Scrollable List of server partitions to uninstall
		// using a listModel that can be dynamically updated.
		this.listModel = new DefaultListModel();
		this.list = new JList(this.listModel);
		this.list.setFont(font.deriveFont(Font.PLAIN));
		this.list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.list.setVisibleRowCount(5);
		JScrollPane scrollPane = new JScrollPane(this.list);
		scrollPane.setSize(375, 200);
		// Places the list 5 pixels under the label: 0 + 40 + 5 = 45.
		scrollPane.setLocation(0, dataDirLabel.getY() + dataDirLabel.getHeight() + 5);
		panel.add(scrollPane);

		// Select all button
		this.selectAllButton = new JButton(proxy.getValue("UninstallPartitionedDominoDirPanel.selectAllButton"));
		this.selectAllButton.setSize(150, 20);
		this.selectAllButton.addActionListener(this);
		this.selectAllButton.setEnabled(true);
		// Places the button 10 pixels under the list: 45 + 200 + 10 = 255.
		this.selectAllButton.setLocation(0, scrollPane.getY() + scrollPane.getHeight() + 10);
		panel.add(this.selectAllButton);

		// Fill the list with the data directories of installed server partitions.
		// Build list of indexes to 'selected' items, so they appear selected.
		ArrayList<Integer> selectedItems = new ArrayList<Integer>();
		Iterator<Partition> partitions = PartitionManager.getPartitionsByValue();
		// i counts only rows added to the model, so it is a list index, not a position in the
		// iterator. Partitions A (installed, flagged), B (not installed) and C (installed,
		// flagged) give indices 0 and 1.
		int i = 0;
		while (partitions.hasNext()) {
			Partition partition = partitions.next();
			if (partition.serverInstalled) {
				this.listModel.addElement(partition.dataDirectory);
				if (partition.uninstallServer) {
					selectedItems.add(i);
				}
				i++;
			}
		}
		// setSelectedIndices needs an int array, so the boxed indices are copied across one by
		// one.
		int[] selected = new int[selectedItems.size()];
		for (int n = 0; selectedItems.size() > n; n++) {
			selected[n] = selectedItems.get(n);
		}
		this.list.setSelectedIndices(selected);

		add(panel, BorderLayout.CENTER);

		this.proxy = proxy;
		return true;
	}

	/**
	 * For select-all, builds every index from 0 to size minus 1. An empty model gives an empty
	 * array, which selects nothing.
	 */
	public void actionPerformed(ActionEvent e) {

		Object action = e.getSource();

		// Select all partitions
		if (action.equals(this.selectAllButton)) {
			int[] selectedToUninstall = new int[this.listModel.size()];
			for (int i = 0; this.listModel.size() > i; i++) {
				selectedToUninstall[i] = i;
			}
			this.list.setSelectedIndices(selectedToUninstall);
		}

		repaint();
	}

	@Override
	public boolean okToContinue() {
		try {
			String[] options = { this.proxy.getValue("General.ok"), this.proxy.getValue("General.cancel") };
			Object[] selected = this.list.getSelectedValues();

			// Flags are cleared first so that partitions the user deselected lose their flag. The
			// values passed are the data directory strings held in the model.
			PartitionManager.clearUninstallFlags();
			PartitionManager.setPartitionUninstallServerFlags(selected);
			if (selected.length >= 1) {
				return true;
			}
			// The flags are already cleared at this point; the dialog reports the empty selection,
			// and returning false keeps the user on this panel.
			CustomMessageDialog d = new CustomMessageDialog(this.gui.getFrame(),
					this.proxy.getValue("InstallUninstallDataDirPanel.emptyDataDirTitle"),
					this.proxy.getValue("InstallUninstallDataDirPanel.emptyDataDirList"), 1,
					options, getBackground(), getFont(), new Dimension(450, 350),
					this.proxy.getResource("$IA_PROJECT_DIR$/images/error.gif"));
			d.setVisible(true);
			return false;
		} catch (Exception e) {
			// Any exception is logged and falls through to return true, so the installer moves on
			// with whatever flags were set.
			InstallLogger.logError("CustomUninstallDataDirectoriesPanel:okToContinue", e, this.errorLogger);
		}
		return true;
	}
}
