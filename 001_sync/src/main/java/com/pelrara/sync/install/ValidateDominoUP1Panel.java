package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Verify if Domino 8.5.3 and the required Domino UP1 files exist on the 
 * Domino server.  If the UP1 files are not present on 8.5.3, show a warning.
 */
public class ValidateDominoUP1Panel extends CustomCodePanel {

	private static final long serialVersionUID = 7155732217553689811L;

	@Override
	public boolean setupUI(CustomCodePanelProxy panel) {

		String dominoVersion = panel.substitute("$DOMINO_VERSION$");

        String location = null;
        
		// The panel is shown only for 8.5.3 with the upgrade pack missing; returning false skips
		// it entirely.
		if (dominoVersion.startsWith("8.5.3")
				&& !ValidateDominoUP1.featureLocated(panel.substitute("$USER_MAGIC_FOLDER_1$"))) {
				// important files not found, prompt user to install UP1
				InstallLogger.trace("ValidateDominoUP1Panel", panel.getValue("trace.panelDisplayed"), panel);

				//Get the GUI access object
				GUIAccess gui = (GUIAccess)panel.getService(GUIAccess.class);
				//Disable the exit and previous buttons
				gui.setExitButtonEnabled(false);
				// Only Next stays enabled, so the user can go on past the warning but cannot go
				// back or exit from this panel.
				gui.setNextButtonEnabled(true);
				gui.setPreviousButtonEnabled(false);

				//Set the layout of the main panel
				setLayout(new BorderLayout());

				// Pull the font and color of the background to make the presentation consistent with other panels
				Font font = this.getFont();
				Color c = this.getBackground();

				// Offset stacks the areas vertically: the title takes 0 to 80 and the body starts
				// at 80, so offset ends at 260.
				int offset = 0;


				//JPanel that all components will be arranged on
				JPanel textPanel = new JPanel();
				textPanel.setLayout(null);
				textPanel.setBackground(c);

				// UP1 missing title
				JTextArea ddmcWarn = new JTextArea(panel.substitute(panel.getValue("DominoUP1Panel.warning")));
				ddmcWarn.setSize(360,80);
				ddmcWarn.setFont(font.deriveFont(Font.BOLD));
				ddmcWarn.setBackground(c);
				ddmcWarn.setEditable(false);
				ddmcWarn.setLineWrap(true);
				ddmcWarn.setWrapStyleWord(true);
				ddmcWarn.setLocation(0,offset);				
				offset+=80;
				
				// Add it to the text panel
				textPanel.add(ddmcWarn);

				// UP1 missing body
				JTextArea ddmcWarnText = new JTextArea();
				ddmcWarnText.setSize(360,180);
				ddmcWarnText.setLocation(0,offset);
				offset+=180;
				ddmcWarnText.setFont(font);
				ddmcWarnText.setBackground(c);
				ddmcWarnText.setEditable(false);
				ddmcWarnText.setLineWrap(true);
				ddmcWarnText.setWrapStyleWord(true);

				location = panel.getValue("DominoUP1Panel.url");
				
				// add UP1 info
				ddmcWarnText.append(panel.substitute(location));  
				
				ddmcWarnText.append("\n\n");
				
				// Add the next and cancel instructions
				ddmcWarnText.append(panel.getValue("WelcomePanel.next"));
				ddmcWarnText.append("\n\n");
				ddmcWarnText.append(panel.getValue("WelcomePanel.cancel"));
		
				// add it to the text panel
				textPanel.add(ddmcWarnText);

				// add the whole text panel
				add(textPanel, BorderLayout.CENTER);				

				return true;
		}
		InstallLogger.trace("ValidateDominoUP1Panel", panel.getValue("trace.panelNotDisplayed"), panel);
		return false;
	}
	
    @Override
    public boolean okToContinue() {
        // Continuing is never blocked, so a missing upgrade pack is a warning only.
        return true;
    }

}
