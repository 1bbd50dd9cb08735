package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Lists the partition data directories under a valid branch and an invalid branch. Add, Remove and
 * Replace edit the tree and the PartitionManager entries together.
 */
public class CustomPartitionedDataDirectoryPanel extends CustomCodePanel implements ActionListener {

	private CustomCodePanelProxy proxy;

	/** Serial version UID. */
	private static final long serialVersionUID = 7155226427343689871L;

	private JButton removeButton = null;
	private JButton addButton = null;
	private JButton replaceButton = null;
	private GUIAccess gui;
	int numberOfPartitions = 0;

	protected DefaultMutableTreeNode rootNode;
	protected DefaultTreeModel treeModel;
	protected JTree tree;

	private final Toolkit toolkit = Toolkit.getDefaultToolkit();

	public CustomPartitionedDataDirectoryPanel() {
		super();
	}

	/**
	 *
	 * Overides super.setupUI() for Custom Panel.
	 * Executed from the ZeroG environment.
	 * 
	 */
	public boolean setupUI(CustomCodePanelProxy proxy) {
		// Clears earlier components so a repeated call rebuilds the panel instead of stacking a
		// second copy.
		removeAll();

		// if there's fewer than 2 partitions, don't display this panel
		if (PartitionManager.getPartitionCount() < 2 && !"true".equals(proxy.substitute("$LINUX_PARTITIONED_SERVER$"))) {
			InstallLogger.trace("CustomPartitionedDataDirectoryPanel", proxy.getValue("trace.panelNotDisplayed"), proxy);
			return false;
		}
		InstallLogger.trace("CustomPartitionedDataDirectoryPanel", proxy.getValue("trace.panelDisplayed"), proxy);
		gui = (GUIAccess) proxy.getService(GUIAccess.class);
		gui.setExitButtonEnabled(true);
		gui.setNextButtonEnabled(true);
		gui.setPreviousButtonEnabled(true);
		setLayout(new BorderLayout());
		Font font = this.getFont();
		Color color = this.getBackground();

		JPanel panel = new JPanel();
		// Absolute layout: every size and location below is in pixels, relative to this panel.
		panel.setLayout(null);
		panel.setBackground(color);

		// create data directory label
		JTextArea dataDirLabel = new JTextArea(proxy.getValue("InstallPartitionedDominoDirPanel.labelDirForPartEnv"));
		dataDirLabel.setSize(375, 20);
		dataDirLabel.setFont(font.deriveFont(Font.BOLD));
		dataDirLabel.setLocation(0, 0);
		dataDirLabel.setBackground(color);
		dataDirLabel.setEditable(false);
		dataDirLabel.setLineWrap(true);
		dataDirLabel.setWrapStyleWord(true);

		panel.add(dataDirLabel);

		rootNode = new DefaultMutableTreeNode("");
		treeModel = new DefaultTreeModel(rootNode);

		// The tree builds its own model over rootNode. The helpers below go through
		// tree.getModel(), not treeModel.
		tree = new JTree(rootNode);
		// The root holds an empty label and stays hidden, so the two branch nodes look like
		// top-level entries.
		tree.setRootVisible(false);

		tree.setEditable(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);

		// show the tree nodes without icons
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setOpenIcon(null);
		renderer.setClosedIcon(null);
		renderer.setLeafIcon(null);
		tree.setCellRenderer(renderer);

		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setSize(260, 200);
		// The list starts just below the label: 0 + 20 + 5 = y 25.
		scrollPane.setLocation(0, dataDirLabel.getY() + dataDirLabel.getHeight() + 5);
		panel.add(scrollPane);

		Iterator<Partition> listOfDataDirs = PartitionManager.getPartitionsByValue();

		// create valid data directory sub-root node
		validParent = new DefaultMutableTreeNode(proxy.getValue("InstallPartitionedDominoDirPanel.validPathList"));
		rootNode.add(validParent);

		// create invalid data directory sub-root node
		invalidParent = new DefaultMutableTreeNode(proxy.getValue("InstallPartitionedDominoDirPanel.invalidPathList"));
		while (listOfDataDirs.hasNext()) {
			Partition p = listOfDataDirs.next();

			// With httpd found and notes.ini in the data directory, the entry is a single valid
			// node. With notes.ini elsewhere, the valid node gets a child showing that directory.
			// Without notes.ini it goes to the invalid branch with a reason leaf. Without httpd it
			// goes to the invalid branch with one leaf per missing file.
			if (p.httpdFound) {

				// check if notesInIDirectory is same as DataDir
				if (p.notesINIFound && p.dataDirectory.equals(p.notesINIDirectory)) {

					// Add valid dataDir to validParent node
					addObject(validParent, p.dataDirectory);

					// check if notesIni exists for DataDir
				} else if (p.notesINIFound) {

					DefaultMutableTreeNode validNode = addObject(validParent, p.dataDirectory);
					addObject(validNode, p.notesINIDirectory).setAllowsChildren(false);

					// notes.ini not found
				} else {

					// Add invalidParent to the root of the tree if not already added
					if (!rootNode.isNodeChild(invalidParent)) {
						rootNode.add(invalidParent);
					}

					// Add InvalidDataDirectory to invalidParent
					DefaultMutableTreeNode invalidNode = addObject(invalidParent, p.dataDirectory);
					addObject(invalidNode, proxy.getValue("InstallPartitionedDominoDirPanel.notesiniNotFound")).setAllowsChildren(false);

				}

				// httpd.conf not found
			} else {

				// Add invalidParent to the root of the tree if not already added
				if (!rootNode.isNodeChild(invalidParent)) {
					rootNode.add(invalidParent);
				}

				// Add InvalidDataDirectory to invalidParent
				DefaultMutableTreeNode invalidNode = addObject(invalidParent, p.dataDirectory);

				// create leaf nodes for the missing files
				invalidNode.setAllowsChildren(true);

				if (!p.notesINIFound) {
					addObject(invalidNode, proxy.getValue("InstallPartitionedDominoDirPanel.notesiniNotFound2")).setAllowsChildren(false);
				}

				if (!p.httpdFound) {
					addObject(invalidNode, proxy.getValue("InstallPartitionedDominoDirPanel.httpdNotFound")).setAllowsChildren(false);
				}

			}

		}

		// Expands all rows so the reason leaves are visible without clicking.
		expandAll(tree);

		// add Add button
		addButton = new JButton(proxy.getValue("InstallPartitionedDominoDirPanel.AddButtonLabel"));
		addButton.setSize(110, 25);
		addButton.addActionListener(this);
		addButton.setEnabled(true);
		addButton.setMargin(new Insets(1, 1, 1, 1));
		// The buttons sit in a column right of the list: x = 260 + 5 = 265, first at y 25.
		addButton.setLocation(scrollPane.getWidth() + 5, dataDirLabel.getY() + dataDirLabel.getHeight() + 5);
		panel.add(addButton);

		// add Remove button
		removeButton = new JButton(proxy.getValue("InstallPartitionedDominoDirPanel.RemoveButtonLabel"));
		removeButton.setSize(110, 25);
		removeButton.addActionListener(this);
		addButton.setMargin(new Insets(1, 1, 1, 1));
		// Stacked below Add: y = 25 + 25 + 10 = 60. Replace then lands at 60 + 25 + 10 = 95.
		removeButton.setLocation(scrollPane.getWidth() + 5, addButton.getY() + addButton.getHeight() + 10);
		panel.add(removeButton);

		// add Replace button
		replaceButton = new JButton(proxy.getValue("InstallPartitionedDominoDirPanel.ReplaceButtonLabel"));
		replaceButton.setSize(110, 25);
		addButton.setMargin(new Insets(1, 1, 1, 1));
		replaceButton.addActionListener(this);
		replaceButton.setLocation(scrollPane.getWidth() + 5, removeButton.getY() + removeButton.getHeight() + 10);
		panel.add(replaceButton);

		// add warning label
		JTextArea warningInvalidDataDirOne = null;
		warningInvalidDataDirOne = new JTextArea(proxy.getValue("InstallPartitionedDominoDirPanel.warningInDataDirs1"));
		warningInvalidDataDirOne.setSize(375, 35);
		// The warning goes directly under the list: y = 25 + 200 = 225.
		warningInvalidDataDirOne.setLocation(0, scrollPane.getY() + scrollPane.getHeight());
		warningInvalidDataDirOne.setFont(font);
		warningInvalidDataDirOne.setBackground(color);
		warningInvalidDataDirOne.setEditable(false);
		warningInvalidDataDirOne.setLineWrap(true);
		warningInvalidDataDirOne.setWrapStyleWord(true);
		warningInvalidDataDirOne.setVisible(true);
		panel.add(warningInvalidDataDirOne);

		add(panel, BorderLayout.CENTER);

		// actionPerformed and okToContinue read this field, so they depend on setupUI having run
		// to this point.
		this.proxy = proxy;

		return true;
	}

	/**
	 * Handler method for actions.
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object action = e.getSource();
		try {
			if (action.equals(addButton)) {

				JFileChooser dataDirChooser = new JFileChooser();

				dataDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = dataDirChooser.showOpenDialog(addButton);
				dataDirChooser.setVisible(true);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String dataDir = dataDirChooser.getSelectedFile().getAbsolutePath();

					// A directory already registered, compared by absolute path, is left as it is.
					if (PartitionManager.hasValue(dataDir)) {
						// If dataDir is already added to the partitionMap Do not change anything.
					} else {
						// A new entry first assumes notes.ini is in the data directory itself. The
						// found flags are read only after setPartition, so the tree reflects them
						// as they stand after that call.
						Partition p = new Partition();
						p.dataDirectory = dataDir;
						p.notesINIDirectory = dataDir;
						PartitionManager.setPartition(p);

						if (p.httpdFound) {

							int size = tree.getComponentCount();
							if (size > 0) {
								replaceButton.setEnabled(true);
								removeButton.setEnabled(true);
							}
							if (p.notesINIFound) {
								// Add validParent to the root of the tree if not already added
								if (!rootNode.isNodeChild(validParent)) {
									rootNode.add(validParent);
								}
								// Add Data Directory path to validParent node
								DefaultMutableTreeNode validNode = addObject(validParent, dataDir);
								validNode.setAllowsChildren(false);

							} else {
								// Add invalidParent to the root of the tree if not already added
								if (!rootNode.isNodeChild(invalidParent)) {
									rootNode.add(invalidParent);
								}
								// Add Data Directory path to invalidParent node
								DefaultMutableTreeNode invalidNode = addObject(invalidParent, dataDir);

								// create leaf node with notesIniNotFOund message
								addObject(invalidNode, proxy.getValue("InstallPartitionedDominoDirPanel.notesiniNotFound")).setAllowsChildren(false);
							}

						} else {

							int size = tree.getComponentCount();
							if (size > 0) {
								replaceButton.setEnabled(true);
								removeButton.setEnabled(true);
							}

							// Add invalidParent to the root of the tree if not already added
							if (!rootNode.isNodeChild(invalidParent)) {
								rootNode.add(invalidParent);
							}
							// Add InvalidDataDirectory to invalidParent
							DefaultMutableTreeNode invalidNode = addObject(invalidParent, dataDir);

							// create leaf node if notes.ini or httpd.conf not found
							invalidNode.setAllowsChildren(true);
							if (!p.notesINIFound) {

								addObject(invalidNode, proxy.getValue("InstallPartitionedDominoDirPanel.notesiniNotFound2")).setAllowsChildren(false);

							}
							if (!p.httpdFound) {
								addObject(invalidNode, proxy.getValue("InstallPartitionedDominoDirPanel.httpdNotFound")).setAllowsChildren(false);

							}
						}
					}

				}

			}

			if (action.equals(removeButton)) {

				// get the selected path
				DefaultMutableTreeNode selectedNode = getSelectedPath();
				String data = selectedNode.getUserObject().toString();

				// If not Data Directory Node return and do nothing else remove
				// directory.

				if (selectedNode.getLevel() == 1 || selectedNode.getLevel() == 3) {
					// Do Nothing
					return;
				}

				// The partition is dropped from the manager before the node, keyed by the node's
				// text.
				if (data != null && PartitionManager.hasValue(data)) {
					PartitionManager.removePartition(data);
				}

				// remove currentNode will also check if the parentPath should be
				// removed.
				removeCurrentNode();
				int size = tree.getComponentCount();
				if (size == 0) {
					replaceButton.setEnabled(false);
					removeButton.setEnabled(false);
				}

			}

			if (action.equals(replaceButton)) {

				DefaultMutableTreeNode selectedNode = getSelectedPath();
				// Replace acts only on a leaf labelled with the notesiniNotFound text. Entries
				// missing httpd carry the notesiniNotFound2 text instead and are not offered here.
				if (selectedNode != null && selectedNode.getUserObject().toString().equals(proxy.getValue("InstallPartitionedDominoDirPanel.notesiniNotFound"))) {

					JFileChooser dataDirChooser = new JFileChooser();
					dataDirChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					dataDirChooser.setCurrentDirectory(new File(getSelectedPath().toString()));
					int returnVal = dataDirChooser.showOpenDialog(replaceButton);
					dataDirChooser.setVisible(true);

					if (returnVal == JFileChooser.APPROVE_OPTION) {
						String notesIniDir = null;

						// checks whether the selected path is directory or a file
						if (dataDirChooser.getSelectedFile().isFile()) {
							notesIniDir = dataDirChooser.getSelectedFile().getParentFile().getAbsolutePath();
						} else {
							notesIniDir = dataDirChooser.getSelectedFile().getAbsolutePath();
						}

						DefaultMutableTreeNode selectedParentNode = (DefaultMutableTreeNode) selectedNode.getParent();

						// The reason leaf's parent text is the data directory path, which is also
						// the partition key.
						String notesIni_dataDirPath = selectedParentNode.getUserObject().toString();
						Partition p = PartitionManager.getPartition(notesIni_dataDirPath);

						// Choosing the same directory again changes nothing.
						if (!p.notesINIDirectory.equals(notesIniDir)) {

							p.notesINIDirectory = notesIniDir;
							PartitionManager.setPartition(p);

							if (p.notesINIFound) {

								// The entry moves from the invalid branch to the valid one, with
								// the chosen notes.ini directory as its child.
								removeCurrentNode(selectedParentNode);

								// Add validParent to the root of the tree if not already added
								if (!rootNode.isNodeChild(validParent)) {
									rootNode.add(validParent);
								}

								DefaultMutableTreeNode validDataDirNode = addObject(validParent, notesIni_dataDirPath);

								validDataDirNode.setAllowsChildren(true);

								addObject(validDataDirNode, notesIniDir).setAllowsChildren(false);

							} else {
								// Still not found, so the selected leaf keeps the not-found label.
								replaceCurrentNode(proxy.getValue("InstallPartitionedDominoDirPanel.notesiniNotFound")).setAllowsChildren(false);
							}

						}

					}

				}

			}

			expandAll(tree);

		} catch (Exception ex) {
			InstallLogger.logError(proxy.getValue("trace.exceptionCaught"), ex, proxy);
		}

	}

	/**
	 * Checks that at least one data directory is valid before continuing.
	 * 
	 */
	public boolean okToContinue() {
		try {
			String[] options = new String[] { proxy.getValue("General.ok"), proxy.getValue("General.cancel") };

			Iterator<Partition> partitions = PartitionManager.getPartitionsByValue();
			Partition firstValidPartition = null;

			// find the first valid partition
			while (partitions.hasNext()) {
				Partition p = partitions.next();

				// Iteration order decides which valid partition is first. Only that one feeds the
				// installer variables.
				if (p.isValid()) {
					// found one, break out
					InstallLogger.trace(proxy.getValue("trace.firstValidPatition"), p.toString(), proxy);
					firstValidPartition = p;
					break;
				}
			}

			if (firstValidPartition == null) {
				InstallLogger.trace(proxy.getValue("InstallPartitionedDominoDirPanel.emptyDataDirTitle"), "", proxy);

				CustomMessageDialog d = new CustomMessageDialog(gui.getFrame(), proxy.getValue("InstallPartitionedDominoDirPanel.emptyDataDirTitle"),
						proxy.getValue("InstallPartitionedDominoDirPanel.emptyDataDirList"), 1, options, this.getBackground(),
						this.getFont(), new Dimension(450, 350), proxy.getResource("$IA_PROJECT_DIR$/images/error.gif"));

				d.setVisible(true);

				return false;
			}

			InstallLogger.trace(proxy.getValue("trace.listPartitions"), PartitionManager.dumpPartitions(), proxy);

			proxy.setVariable("$USER_MAGIC_FOLDER_2$", firstValidPartition.dataDirectory);
			proxy.setVariable("$NOTES_INI_DIR$", firstValidPartition.notesINIDirectory);
			// The log location is derived from the chosen data directory: $USER_MAGIC_FOLDER_2$
			// followed by the support/traveler/logs path.
			proxy.setVariable("$INSTALL_LOG_DESTINATION$", proxy.substitute("$USER_MAGIC_FOLDER_2$$/$IBM_TECHNICAL_SUPPORT$/$traveler$/$logs"));
			return true;

		} catch (Exception ex) {
			InstallLogger.logError(proxy.getValue("trace.exceptionCaught"), ex, proxy);
		}

		// Reached only after an exception, which is logged and does not block moving on.
		return true;

	}

	public void clear() {
		rootNode.removeAllChildren();
		treeModel.reload();
	}

	// expand the imported tree - nodes set to leaf will be ignored
	private void expandAll(JTree t) {
		// getRowCount grows as rows expand, so the loop also reaches rows uncovered by earlier
		// expansions.
		int row = 0;
		while (row < t.getRowCount()) {
			t.expandRow(row);
			row++;
		}

	}

	protected DefaultMutableTreeNode getSelectedPath() {
		TreePath currentSelection = tree.getSelectionPath();

		if (currentSelection != null) {
			DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) (currentSelection.getLastPathComponent());
			return currentNode;
		}

		return null;
	}

	/**
	 * Relabels the selected node in place and returns it, or returns null with no selection.
	 */
	public DefaultMutableTreeNode replaceCurrentNode(Object childObject) {
		TreePath currentSelection = tree.getSelectionPath();

		if (currentSelection != null) {
			DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) (currentSelection.getLastPathComponent());
			// set the users_object to new data value
			currentNode.setUserObject(childObject);
			((DefaultTreeModel) tree.getModel()).reload();

			return currentNode;

		}

		return null;

	}

	/*
	 * Remove the currently selected node.
	 */
	public void removeCurrentNode() {
		TreePath currentSelection = tree.getSelectionPath();
		if (currentSelection != null) {
			DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) (currentSelection.getLastPathComponent());
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) (currentNode.getParent());
			if (parent != null) {
				currentNode.removeAllChildren();
				currentNode.removeFromParent();

				// Remove the parent node too if it is not the root and has no children left
				if (!parent.isRoot() && parent.isLeaf()) {
					parent.removeFromParent();
				}

				((DefaultTreeModel) tree.getModel()).reload();
				return;

			}
		}

		// Either there was no selection, or the root was
		// selected.
		toolkit.beep();

	}

	/*
	 * Remove the given node.
	 */
	public void removeCurrentNode(DefaultMutableTreeNode node) {
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) (node.getParent());
		if (parent != null) {
			node.removeAllChildren();
			node.removeFromParent();

			// Remove the parent node too if it is not the root and has no children left
			if (!parent.isRoot() && parent.isLeaf()) {
				parent.removeFromParent();
			}

			((DefaultTreeModel) tree.getModel()).reload();
			return;

		}

	}

	/*
	 * Add an object to the current selection
	 */
	public DefaultMutableTreeNode addObject(Object child) {
		DefaultMutableTreeNode parentNode = null;
		TreePath parentPath = tree.getSelectionPath();

		if (parentPath == null) {
			parentNode = rootNode;
		} else {
			parentNode = (DefaultMutableTreeNode) (parentPath.getLastPathComponent());
		}

		return addObject(parentNode, child);
	}

	/*
	 * Add an object under the given parent node, or under the root if none is given
	 */
	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child) {
		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);

		if (parent == null) {
			parent = rootNode;
		}

		((DefaultTreeModel) tree.getModel()).insertNodeInto(childNode, parent, parent.getChildCount());

		((DefaultTreeModel) tree.getModel()).reload();

		return childNode;
	}

	DefaultMutableTreeNode validParent = null;
	DefaultMutableTreeNode invalidParent = null;
}
