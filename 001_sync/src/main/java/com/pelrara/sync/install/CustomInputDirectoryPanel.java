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

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * This class retrieves the location of the Domino program directory and, for a server with
 * at most one partition, the Domino data directory from the user.
 * <p>
 * On continue it checks that the server and HTTP executables exist in the program directory
 * and, for a single partition, that httpd.cnf was found in the data directory.
 * <p>
 * If a check fails, a message lists the missing files:
 * <li> Click OK to stay on this panel and re-enter the directories.
 * <li> Click Cancel (or close the message) to abort the installation.
 */
@SuppressWarnings("serial")
public class CustomInputDirectoryPanel extends CustomCodePanel implements ActionListener
{
	private JButton                    progDirButton = null;
	private JTextField                 programDirField = null;
	private JButton                    dataDirButton  = null;
	private JTextField                 dataDirField  = null;
	private CustomCodePanelProxy       proxy;
	private GUIAccess                  gui;
	// true when the server has at most one partition, so the data directory is asked for too;
	// false for a partitioned server, where only the program directory is asked for
	private boolean                    singlePartition = true;

	private static final long serialVersionUID = 7155226427343689871L;    
	private String dataDir = "";
	private String programDir = "";
	private boolean viewed = false;
	
	private final String fileSeparator = System.getProperty("file.separator");
	
	public boolean setupUI(CustomCodePanelProxy proxy)
	{
		// The defaults are worked out on the first visit only; after okToContinue sets viewed, a
		// revisit keeps what the user entered.
		if (!viewed) {
			
			// Domino program directory found earlier
			programDir = PartitionManager.dominoProgramDirectory;
			
			/*
			 * If only one partition is known, use its data directory by default. 
			 */
			int count = PartitionManager.getPartitionCount();
			
			// A Linux partitioned server counts as partitioned even when at most one partition is
			// known.
			if (count <= 1 && !"true".equals(proxy.substitute("$LINUX_PARTITIONED_SERVER$")) ) {
				if (count == 1) {
					Partition part = PartitionManager.getPartitionsByValue().next();				
					dataDir = part.dataDirectory; // the one and only
				} else {
					// No partition known yet: fall back to the default data directory
					dataDir = proxy.substitute("$DEFAULT_DOMINO_DATA_DIRECTORY$");
					// With no partition known, one is registered for the default data directory so
					// later lookups by data directory find it.
					Partition p = new Partition(1, dataDir, programDir, false);
					PartitionManager.setPartition(p);
				}
			}	else {
				singlePartition = false;
			}
			
		}

		InstallLogger.trace("CustomInputDirectoryPanel", proxy.getValue("trace.panelDisplayed"), proxy);
		InstallLogger.trace("singlePartition", String.valueOf(singlePartition), proxy);
		
		// Clears components left from an earlier visit before the layout is rebuilt.
		removeAll();

		gui = (com.zerog.ia.api.pub.GUIAccess)proxy.getService( com.zerog.ia.api.pub.GUIAccess.class );
		gui.setExitButtonEnabled(true);
		gui.setNextButtonEnabled(true);
		gui.setPreviousButtonEnabled(true);

		setLayout(new BorderLayout());
		
		Font font = this.getFont();    
		Color color = this.getBackground(); 

		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBackground(color);

		JTextArea headerNote = new JTextArea();
		headerNote.setSize(375, 50);
		headerNote.setLocation(0, 0);
		headerNote.setFont(font.deriveFont(Font.BOLD));
		headerNote.setBackground(color);
		headerNote.setEditable(false);
		headerNote.setLineWrap(true);
		headerNote.setWrapStyleWord(true);
		if(singlePartition){
			headerNote.append(proxy.getValue("InstallDirChooserPanel.headerProgDataDirInputNote"));
		}
		else{			
			headerNote.append(proxy.getValue("InstallDirChooserPanel.headerProgDirInputNote"));
		}
		panel.add(headerNote);

		// Program Directory

		JLabel progDirLabel = new JLabel(proxy.getValue("InstallDirChooserPanel.progDirInputLabel"));
		progDirLabel.setSize(300, 20);
		// Positions chain off the component above, so moving or resizing one shifts everything
		// below it.
		progDirLabel.setLocation(0,headerNote.getHeight() + 10); 
		progDirLabel.setFont(font.deriveFont(Font.BOLD));
		progDirLabel.setFocusable(true);
		progDirLabel.setVisible(true);
		panel.add(progDirLabel);

		programDirField = new JTextField(programDir);
		programDirField.setSize(270, 20);
		programDirField.setLocation(0, progDirLabel.getY() + progDirLabel.getHeight() + 10); 
		programDirField.setVisible(true);
		programDirField.setEditable(true);
		panel.add(programDirField);

		progDirButton = new JButton(proxy.getValue("General.browse"));
		progDirButton.setSize(100, 25);
		progDirButton.setLocation(programDirField.getWidth() + 5, programDirField.getY() - 5);
		progDirButton.addActionListener(this);
		panel.add(progDirButton);

		// Data Directory

		JLabel dataDirLabel = new JLabel(proxy.getValue("InstallDirChooserPanel.dataDirInputLabel"));
		dataDirLabel.setSize(300, 20);
		// The data directory widgets are always built so their positions stay consistent, but they
		// are added only for a single partition.
		dataDirLabel.setLocation(0,progDirButton.getY() + progDirButton.getHeight() + 20); 
		dataDirLabel.setFont(font.deriveFont(Font.BOLD));
		dataDirLabel.setFocusable(true);
		dataDirLabel.setVisible(true);
		if(singlePartition){
			panel.add(dataDirLabel);	
		}

		dataDirField = new JTextField(dataDir);
		dataDirField.setSize(270, 20);
		dataDirField.setLocation(0, dataDirLabel.getY() + dataDirLabel.getHeight() + 10); 
		dataDirField.setVisible(true);
		dataDirField.setEditable(true);		
		if(singlePartition){
			panel.add(dataDirField);	
		}

		dataDirButton = new JButton(proxy.getValue("General.browse"));
		dataDirButton.setSize(100, 25);
		dataDirButton.setLocation(dataDirField.getWidth() + 5, dataDirField.getY() - 5);
		dataDirButton.addActionListener(this);
		if(singlePartition){
			panel.add(dataDirButton);	
		}


		add( panel, BorderLayout.CENTER );

		// proxy is stored only at the end, so actionPerformed and okToContinue rely on setupUI
		// having finished first.
		this.proxy = proxy;

		return(true);
	}

	public void actionPerformed(ActionEvent e)
	{	
		Object action = e.getSource(); 

		try
		{
			if (action.equals(progDirButton))
			{
				JFileChooser progDirChooser = new JFileChooser();		
				progDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				progDirChooser.setCurrentDirectory(new File(programDir));

				int returnVal2 = progDirChooser.showOpenDialog(this);
				// showOpenDialog is modal and has already returned here; the directory fields
				// change only on approve.
				progDirChooser.setVisible(true);

				if(returnVal2 == JFileChooser.APPROVE_OPTION) {
					programDir = progDirChooser.getSelectedFile().getAbsolutePath();		   			
					programDirField.setText(programDir);
				}  	
			}

			if (action.equals(dataDirButton))
			{
				JFileChooser dataDirChooser = new JFileChooser();		
				dataDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				dataDirChooser.setCurrentDirectory(new File(dataDir));

				int returnVal2 = dataDirChooser.showOpenDialog(this);
				dataDirChooser.setVisible(true);

				if(returnVal2 == JFileChooser.APPROVE_OPTION) {
					dataDir = dataDirChooser.getSelectedFile().getAbsolutePath();		   			
					dataDirField.setText(dataDir);
				}  	
			}
		}
		catch(Exception ex)
		{
			InstallLogger.logError(proxy.getValue("trace.exceptionCaught"), ex, proxy);
		}
	}


	public boolean okToContinue()
	{

		// Set before validation so that going back to this panel later keeps the user's entries
		// rather than the defaults.
		viewed = true;
		
		try
		{		
			// Defaults to BUTTON_TWO, the Cancel choice, and is overwritten only when the dialog
			// is shown.
			int choice = CustomMessageDialog.BUTTON_TWO;

			String[] options = { proxy.getValue("General.ok"), proxy.getValue("General.cancel")};

			// Typed text takes precedence over an earlier Browse choice.
			programDir = programDirField.getText();

			// Move on only if dominoApp and httpApp files found 

			StringBuilder message = new StringBuilder( proxy.getValue("DominoValidation.files") );
			boolean validationFailed = false;
			
			File nserver = new File(programDir, proxy.substitute("$DOMINO_APP_NAME$"));
			File nhttp = new File(programDir, proxy.substitute("$HTTP_APP_NAME$"));

			// nserver
			if (!nserver.exists() || !nserver.isFile()) {
				message.append("\n  ").append(nserver.getAbsolutePath());
				validationFailed = true;
			}
			
			// nhttp 
			if (!nhttp.exists() || !nhttp.isFile()) {
				message.append("\n  ").append(nhttp.getAbsolutePath());
				validationFailed = true;
			}
			
			if( singlePartition ){
				InstallLogger.trace("CustomInputDirectoryPanel", "singlePartition", proxy);
				dataDir = dataDirField.getText();				
				// If the entered data directory is not known yet, replace any
				// existing partitions with a new one for it
				if (!PartitionManager.hasValue(dataDir)){
					PartitionManager.removeAll();
					Partition p = new Partition();
					p.dataDirectory = dataDir;
					p.notesINIDirectory = programDir;
					PartitionManager.setPartition(p);
				}				

				// check for httpd.cnf
				Partition p = PartitionManager.getPartition(dataDir);
				if ( ! p.httpdFound ){
					message.append("\n  ").append(p.dataDirectory).append ( fileSeparator ).append("httpd.cnf");
					validationFailed = true;
				}
				
				// Set the notes.ini directory variable
				proxy.setVariable("$NOTES_INI_DIR$", p.notesINIDirectory );
				
			}

			if (validationFailed){

				InstallLogger.trace(proxy.getValue("DominoValidation.failed"), message.toString(), proxy);

				CustomMessageDialog d = 
					new CustomMessageDialog(	gui.getFrame(), 
											proxy.getValue("DominoValidation.failed"), 
											  message.toString() +
											  "\n\n" + proxy.substitute( proxy.getValue("DominoValidation.statement") ) + 
											  "\n\n" + proxy.getValue("DominoValidation.selectOK") + 
											  "\n\n" + proxy.getValue("DominoValidation.selectCancel"), 
											2, options, this.getBackground(), this.getFont(), new Dimension(500, 350), 
											proxy.getResource("$IA_PROJECT_DIR$/images/error.gif"));

				d.setVisible(true);

				choice = d.buttonSelected;

				// BUTTON_ONE (OK) keeps the user on this panel; Cancel or closing the dialog
				// aborts the install.
				if (choice != CustomMessageDialog.BUTTON_TWO 
						&& choice != CustomMessageDialog.DIALOG_CLOSED)
				{
					return false;
				}
				else
				{
					InstallLogger.logError("CustomInputDirectoryPanel::DominoValidation:", message.toString(), proxy);
					// After the abort request, execution carries on below and the method still
					// returns true.
					proxy.abortInstallation(0);
				}
			}

			/*
			 * Continue with updating the variables
			 */
			
			InstallLogger.trace( proxy.getValue("trace.dominoValidationSuccessful"), "", proxy);
			InstallLogger.trace("dataDir", dataDir, proxy);
			InstallLogger.trace("programDir", programDir, proxy);
			InstallLogger.trace("Partition:", PartitionManager.dumpPartitions(), proxy);
			
			proxy.setVariable("$USER_MAGIC_FOLDER_1$", programDir);
			PartitionManager.dominoProgramDirectory = programDir;
			
			// _HCL_Traveler_installation
			proxy.setVariable("$USER_MAGIC_FOLDER_3$", proxy.substitute("$USER_MAGIC_FOLDER_1$$/$_HCL_Traveler_installation") );
			
			// Traveler Application installation location		
			proxy.setVariable("$USER_INSTALL_DIR$", proxy.substitute( "$USER_MAGIC_FOLDER_1$$/$Traveler") );
			           
			if(singlePartition){
				// Single partition: the data directory and the log location under it
				proxy.setVariable("$USER_MAGIC_FOLDER_2$", dataDir);
				proxy.setVariable("$INSTALL_LOG_DESTINATION$", proxy.substitute("$USER_MAGIC_FOLDER_2$$/$IBM_TECHNICAL_SUPPORT$/$traveler$/$logs") );
			}
						
			// A missing os.name defaults to "Win" and is treated as Windows, so the startup
			// directory is not set.
			String os = System.getProperty("os.name", "Win");
			boolean isWindows = os.contains("Win");

			if (!isWindows)
			{
				proxy.setVariable("$USER_MAGIC_FOLDER_13$", PartitionManager.getStartupDirectory(programDir) );
			}
		}
		catch(Exception ex)
		{
			InstallLogger.logError(proxy.getValue("trace.exceptionCaught"), ex, proxy);
		}

		return(true);
	}


}
