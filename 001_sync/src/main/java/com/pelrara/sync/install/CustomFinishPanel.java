/*
 * Builds the installer's final panel from the $INSTALL_SUCCESS$ status and, on Next, can open the
 * product readme. setupUI stacks read-only text areas and a checkbox in an absolutely positioned
 * panel. A success status gets a message with next steps. Any other status gets a banner plus the
 * install log path and a note about it. setupUI stores the proxy, and okToContinue reads it
 * together with the checkbox, so setupUI must run first.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This class is called when the Installer has completed execution.
 * <p>
 * A custom variable <code>$INSTALL_SUCCESS$</code> determines the content.
 * We write a success message, or if an Error, Warning or Fatal occurred during the install,
 * then we write a non-success message.
 * <p>
 * Additionally, we display a checkbox that allows the user to open the readme
 * file in a default app.
 */
@SuppressWarnings("serial")
public class CustomFinishPanel extends CustomCodePanel
{
	private static final long serialVersionUID = 7187226433353684216L;
	private JCheckBox                 viewReadmeCheckBox = null;
	private CustomCodePanelProxy      proxy;

	@Override
	public boolean setupUI(CustomCodePanelProxy proxy)
	{
		InstallLogger.trace("CustomFinishPanel", proxy.getValue("trace.panelDisplayed"), proxy);
		// Kept for okToContinue, whose first statement uses it outside the try block.
		this.proxy = proxy;

		// Clears controls from an earlier display so showing the panel again does not stack a
		// second copy of every component.
		removeAll();

		GUIAccess gui = (com.zerog.ia.api.pub.GUIAccess)proxy.getService(com.zerog.ia.api.pub.GUIAccess.class);
		// Exit and Previous are disabled, so Next, which runs okToContinue, is the only way
		// forward from this panel.
		gui.setExitButtonEnabled(false);
		gui.setNextButtonEnabled(true);
		gui.setPreviousButtonEnabled(false);

		// offset is the running y coordinate: each control is placed at offset, then offset grows
		// by its height. On success the banner takes 0–40, the description 40–260 and the checkbox
		// 260. Otherwise the banner takes 0–40, the log path 40–90, the note 90–140 and the
		// checkbox 140.
		int offset = 0;
		int height;

		String installerStatus = proxy.substitute("$INSTALL_SUCCESS$");

		setLayout(new BorderLayout());

		Font font = this.getFont();
		Color color = this.getBackground();

		JPanel panel = new JPanel();
		// With a null layout nothing sizes children, so every component below needs an explicit
		// setSize and setLocation.
		panel.setLayout(null);
		panel.setBackground(color);

		// Banner Note

		JTextArea bannerNote = new JTextArea();
		bannerNote.setSize(375, 40);
		bannerNote.setLocation(0, offset);
		height = 40; offset += height;
		bannerNote.setFont(font.deriveFont(Font.BOLD));
		bannerNote.setBackground(color);
		bannerNote.setEditable(false);
		bannerNote.setLineWrap(true);
		bannerNote.setWrapStyleWord(true);
		panel.add(bannerNote);

		// handle successful installs
		if ("SUCCESS".equalsIgnoreCase(installerStatus)) // $INSTALL_SUCCESS$ "SUCCESS"
		{

			bannerNote.append(proxy.getValue("FinishPanel.success"));

			height = 0;

			JTextArea description = new JTextArea();
			description.setLocation(0, offset);
			description.setFont(font);
			description.setBackground(color);
			description.setEditable(false);
			description.setLineWrap(true);
			description.setWrapStyleWord(true);
			panel.add(description);

			description.append(proxy.substitute(proxy.getValue("FinishPanel.nextStep")));
			description.append("\n\n");
			description.append(proxy.substitute(proxy.getValue("FinishPanel.manualStart")));
			description.append("\n\n");
			description.append(proxy.getValue("FinishPanel.websiteLocation"));
			description.append("\n\n");
			description.append(proxy.substitute(proxy.getValue("FinishPanel.websiteNote")));
			// The size is fixed at 220 whatever the length of the appended text, and it is set
			// only after the text is added.
			height = 220; description.setSize(375, height); offset += height;
		}

		else  	 // $INSTALL_SUCCESS$ WARNING or NONFATAL_ERROR or FATAL_ERROR
		{

			// The status checks ignore case, and the branches are tested in order.
			if ("WARNING".equalsIgnoreCase(installerStatus))
			{
				bannerNote.append(proxy.getValue("FinishPanel.warning"));
			}
			else if ("NONFATAL_ERROR".equalsIgnoreCase(installerStatus))
			{
				bannerNote.append(proxy.getValue("FinishPanel.error"));
			}
			else if ("FATAL_ERROR".equalsIgnoreCase(installerStatus))
			{
				bannerNote.append(proxy.getValue("FinishPanel.fatal"));
			}
			else
			{
				// Any unrecognised status, including an empty substitution, gets the same generic
				// error banner as NONFATAL_ERROR.
				bannerNote.append(proxy.getValue("FinishPanel.error"));
			}

			// The log file sentence is added to the banner after two spaces, not placed in its own
			// area.
			bannerNote.append("  " + proxy.getValue("FinishPanel.logfile"));

			JTextArea logfileArea = new JTextArea();
			logfileArea.setSize(375, 50);
			logfileArea.setLocation(0, offset);
			height = 50; offset += height;
			logfileArea.setFont(font);
			logfileArea.setBackground(color);
			logfileArea.setEditable(false);
			logfileArea.setLineWrap(true);
			// Character wrapping lets a long path with no spaces still break across lines, where
			// word wrapping would not.
			logfileArea.setWrapStyleWord(false);
			panel.add(logfileArea);
			// Joins the log destination and log name with the $/$ separator variable.
			logfileArea.append(proxy.substitute("$INSTALL_LOG_DESTINATION$$/$$INSTALL_LOG_NAME$"));

			JTextArea descriptionArea = new JTextArea();
			descriptionArea.setSize(375, 50);
			descriptionArea.setLocation(0, offset);
			height = 50; offset += height;
			descriptionArea.setFont(font);
			descriptionArea.setBackground(color);
			descriptionArea.setEditable(false);
			descriptionArea.setLineWrap(true);
			descriptionArea.setWrapStyleWord(true);
			panel.add(descriptionArea);
			descriptionArea.append(proxy.getValue("FinishPanel.logfileNote"));
		}

		/*
		 *  Launch the README
		 */
		viewReadmeCheckBox = new JCheckBox(proxy.getValue("FinishPanel.readmeCheckbox"),true);
		viewReadmeCheckBox.setBackground(color);
		viewReadmeCheckBox.setIconTextGap(10);
		viewReadmeCheckBox.setFont(font);
		viewReadmeCheckBox.setSize(375, 20);
		// The checkbox is created already selected, so the readme opens unless the user clears it.
		viewReadmeCheckBox.setLocation(0, offset);
		height = 20; offset += height;
		panel.add(viewReadmeCheckBox);

		add( panel, BorderLayout.CENTER );

		return true;
	}

	@Override
	public boolean okToContinue()
	{
		// $USER_MAGIC_FOLDER_1$ holds the program directory that CustomInputDirectoryPanel sets in
		// its okToContinue.
		String programDir = proxy.substitute("$USER_MAGIC_FOLDER_1$");

		try
		{
			/*
			 * Launch ReadMe file in default app
			 */
			if (viewReadmeCheckBox != null)
				if (viewReadmeCheckBox.isSelected()) {

					// The readme path is the program directory followed by /Traveler/docs/ and the
					// substituted $PRODUCT_README$ name.
					String fileName = programDir + proxy.substitute("/Traveler/docs/$PRODUCT_README$");

					InstallLogger.trace(proxy.getValue("trace.launchFile"), fileName, proxy);
					LaunchFileAction.launchFile(fileName);
				}

		}
		catch(Exception ex)
		{
			// Any exception while building the path or launching the file is logged, not rethrown.
			InstallLogger.logError(proxy.getValue("trace.exceptionCaught"), ex, proxy);
		}

		// Returns true in every case, so the installer moves on whether or not the readme opened.
		return( true );

	}


}
