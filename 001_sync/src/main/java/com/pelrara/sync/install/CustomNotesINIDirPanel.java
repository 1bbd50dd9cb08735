/*
 * Lets the user confirm or correct the notes.ini directory of the single known partition when that
 * file was not found, inside an InstallAnywhere custom panel. setupUI decides whether to show the
 * panel and, if so, builds an absolutely positioned form seeded with the partition's directory.
 * The Browse button's actionPerformed replaces the field text with a chosen directory.
 * okToContinue copies the field back into the partition, the $NOTES_INI_DIR$ variable and
 * PartitionManager, and then either returns to the previous panel or aborts, depending on the
 * warning dialog. setupUI must run and build the form before the other two methods, since they use
 * the proxy and field it sets.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class CustomNotesINIDirPanel extends CustomCodePanel implements
		ActionListener {

	private JButton locateNotesINIButton = null;
	private JTextField locateNotesINIField = null;

	private CustomCodePanelProxy proxy = null;
	private static final long serialVersionUID = 7155226459743689871L;
	/**
	 * Starts as the partition's stored directory, is replaced by a Browse choice, and is finally
	 * taken from whatever text is in the field when the user continues.
	 */
	private String notesINIDir = null;
	private Partition partition = null;
	/**
	 * viewed marks that setupUI has passed the partition check once; displayPanel records that
	 * notes.ini was missing on that first pass.
	 */
	private boolean viewed = false, displayPanel = false;
	private static String lineSeparator = System.getProperty("line.separator");
	private GUIAccess gui;

	public CustomNotesINIDirPanel() {
		super();
	}

	public boolean setupUI(CustomCodePanelProxy proxy) {
		// Check if there is only one partition in PartitionManager, if more
		// partitions are found just hide this panel.
		if (PartitionManager.getPartitionCount() != 1) {

			InstallLogger.trace("CustomNotesINIDirPanel",
					proxy.getValue("trace.panelNotDisplayed"), proxy);
			return false;
		}

		// Take the single partition and its notes.ini directory
		Iterator<Partition> itPartitionKeys = PartitionManager
				.getPartitionsByValue();
		partition = itPartitionKeys.next();
		notesINIDir = partition.notesINIDirectory;

		// Only the first visit can set displayPanel, and nothing clears it, so a panel shown once
		// keeps showing on later visits.
		if (!viewed && !partition.notesINIFound) {
			// First time viewing and not found
			displayPanel = true;
		}
		viewed = true;

		// The panel is skipped only when notes.ini is found and was not missing on the first
		// visit; a first visit with the file found followed by a later miss still shows it.
		if ((partition.notesINIFound == true) && !displayPanel) {
			InstallLogger.trace("CustomNotesINIDirPanel",
					proxy.getValue("trace.panelNotDisplayed"), proxy);
			return false;
		}

		InstallLogger.trace("CustomNotesINIDirPanel",
				proxy.getValue("trace.panelDisplayed"), proxy);

		// Clears the components of an earlier visit so that rebuilding does not stack a second
		// form on top.
		removeAll();

		gui = (GUIAccess) proxy.getService(GUIAccess.class);
		// enable the exit button
		gui.setExitButtonEnabled(true);
		// you may also need to enable next and/or previous buttons if they have
		// been disabled by other components
		gui.setNextButtonEnabled(true);
		gui.setPreviousButtonEnabled(true);

		setLayout(new BorderLayout());

		Font font = this.getFont();
		Color color = this.getBackground();

		JPanel panel = new JPanel();
		// With no layout manager every child needs an explicit size and location, worked out below
		// from the heights of the items above it.
		panel.setLayout(null);
		panel.setBackground(color);

		JTextArea notesININote = new JTextArea(proxy
				.getValue("NotesINIDirPanel.headerNotesININotFound")
				+ lineSeparator
				+ lineSeparator
				+ partition.notesINIDirectory
				+ lineSeparator
				+ lineSeparator
				+ proxy.getValue("NotesINIDirPanel.header2NotesININotFound"));
		notesININote.setSize(375, 140);
		notesININote.setLocation(0, 0);
		notesININote.setFont(font.deriveFont(Font.BOLD));
		notesININote.setBackground(color);
		notesININote.setEditable(false);
		notesININote.setLineWrap(true);
		notesININote.setWrapStyleWord(true);
		panel.add(notesININote);

		JLabel locateNotesINILabel = new JLabel(
				proxy.getValue("NotesINIDirPanel.labelLocationNotesINI"));
		locateNotesINILabel.setSize(300, 20);
		// The label sits 10 pixels under the 140-pixel note, at y = 150.
		locateNotesINILabel.setLocation(5, (notesININote.getHeight() + 10));
		locateNotesINILabel.setFont(font.deriveFont(Font.BOLD));
		locateNotesINILabel.setVisible(true);
		panel.add(locateNotesINILabel);

		locateNotesINIField = new JTextField(notesINIDir);
		locateNotesINIField.setSize(270, 20);
		// 150 + 20 + 10 puts the field at y = 180.
		locateNotesINIField.setLocation(5, (locateNotesINILabel.getY()
				+ locateNotesINILabel.getHeight() + 10));
		locateNotesINIField.setVisible(true);
		locateNotesINIField.setEditable(true);
		panel.add(locateNotesINIField);

		locateNotesINIButton = new JButton(proxy.getValue("General.browse"));
		locateNotesINIButton.setSize(100, 25);
		// The button starts at x = 270 + 5 = 275 and y = 175, so the 25-pixel button straddles the
		// 20-pixel field.
		locateNotesINIButton.setLocation(locateNotesINIField.getWidth() + 5,
				(locateNotesINIField.getY() - 5));
		locateNotesINIButton.addActionListener(this);
		panel.add(locateNotesINIButton);

		add(panel, BorderLayout.CENTER);

		// The proxy is stored only on the path that shows the panel, and actionPerformed and
		// okToContinue depend on it.
		this.proxy = proxy;

		return true;
	}

	public void actionPerformed(ActionEvent e) {
		Object action = e.getSource();
		if (action.equals(locateNotesINIButton)) {
			try {
				JFileChooser notesINIDirChooser = new JFileChooser();
				notesINIDirChooser
						.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				// The chooser opens in the current directory value, which may already be a
				// previous Browse choice.
				notesINIDirChooser.setCurrentDirectory(new File(notesINIDir));
				int returnVal = notesINIDirChooser.showOpenDialog(this);
				notesINIDirChooser.setVisible(true);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					notesINIDir = notesINIDirChooser.getSelectedFile()
							.getAbsolutePath();
					// If the user picked a file such as notes.ini itself, its parent directory is
					// used, so the field always holds a directory.
					File file = new File(notesINIDir);
					// get the parent of the file
					if (file.isFile())
						notesINIDir = file.getParent();
					locateNotesINIField.setText(notesINIDir);
				}
			} catch (Exception ex) {
				InstallLogger
						.logError("CustomNotesINIDirPanel::DirChooser:", ex,
								proxy);
			}
		}
	}

	public boolean okToContinue() {
		try {
			// Reads the field rather than the saved value, so a directly typed path counts as well
			// as a Browse choice.
			notesINIDir = locateNotesINIField.getText();
			partition.notesINIDirectory = notesINIDir;

			proxy.setVariable("$NOTES_INI_DIR$",
					partition.notesINIDirectory);
			PartitionManager.setPartition(partition);

			// The flag is not rechecked against the new path; any partition first marked as
			// missing raises the dialog.
			if (partition.notesINIFound == false) {
				String[] options = { proxy.getValue("General.ok"),
						proxy.getValue("General.cancel") };
				InstallLogger.trace(proxy
						.getValue("NotesININotFoundDialog.headmessage"),
						notesINIDir, proxy);

				CustomMessageDialog d = new CustomMessageDialog(
						gui.getFrame(),
						proxy.getValue("NotesININotFoundDialog.title"),
						proxy.getValue("NotesININotFoundDialog.headmessage")
								+ "\n\n" + notesINIDir + "\n\n"
								+ proxy.getValue("ConfirmDialogOption.OKmessage")
								+ "\n\n"
								+ proxy.getValue("ConfirmDialogOption.CancelMessage"),
						JOptionPane.OK_CANCEL_OPTION, options,
						this.getBackground(), this.getFont(), new Dimension(400,
								350), proxy
								.getResource("$IA_PROJECT_DIR$/images/error.gif"));
				d.setVisible(true);
				// Any button other than those reported as -1 or 2 sends the wizard back one panel;
				// those two values log a validation failure and abort.
				if (d.buttonSelected != -1 && d.buttonSelected != 2) {
					gui.goPrevious();
				} else {
					InstallLogger
							.logError(
									"CustomNotesINIDirPanel::DominoValidation:",
									proxy
											.getValue("DominoValidation.failed"),
									proxy);
					proxy.abortInstallation(0);
				}
			}
			InstallLogger.trace(proxy.getValue("trace.displayPartition"),
					partition.toString(), proxy);
		} catch (Exception ex) {
			InstallLogger.logError(proxy.getValue("trace.exceptionCaught"), ex,
					proxy);
		}

		// Always returns true, whether the dialog was shown or an exception was caught.
		return true;
	}

}
