/*
 * Shows a back-level warning panel only when $SERVER_INSTALL_TYPE$ equals "backrev", ignoring
 * case. For any other value setupUI traces that the panel is skipped and returns false. Otherwise
 * it stacks a bold 60-pixel banner above a 140-pixel description in an absolutely positioned
 * panel. The description joins three property messages, separated by blank lines.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This panel is shown only when <code>$SERVER_INSTALL_TYPE$</code> is "backrev".
 * It displays the back-level warning and the next steps to the user.
 */
@SuppressWarnings("serial")
public class CustomNTSBackrevPanel extends CustomCodePanel 
{
  
  private static final long serialVersionUID = 7155226427343689871L;  
  
  public boolean setupUI(CustomCodePanelProxy proxy)
  {       	
    // Clears earlier components before the type check, so a skipped display leaves the panel
    // empty.
    removeAll(); 
    
    String serverInstallType = proxy.substitute("$SERVER_INSTALL_TYPE$");
    
    // Any other value, including an empty substitution, returns false, and no controls are built.
    if (!"backrev".equalsIgnoreCase(serverInstallType)) {
		InstallLogger.trace( "CustomNTSBackrevPanel", proxy.getValue("trace.panelNotDisplayed"), proxy);	
		return(false);
    }
	
	InstallLogger.trace( "CustomNTSBackrevPanel", proxy.getValue("trace.panelDisplayed"), proxy);
	    
    setLayout(new BorderLayout()); 
    
    Font font = this.getFont();    
    Color color = this.getBackground(); 

    JPanel panel = new JPanel();
    panel.setLayout(null);
    panel.setBackground(color);

    JTextArea bannerNote = new JTextArea();
    bannerNote.setSize(375, 60);
    bannerNote.setLocation(0, 0);
    bannerNote.setFont(font.deriveFont(Font.BOLD));
    bannerNote.setBackground(color);
    bannerNote.setEditable(false);
    bannerNote.setLineWrap(true);
    bannerNote.setWrapStyleWord(true);

	JTextArea description = new JTextArea();
	description.setSize(375, 140);
	// y = 60 starts the description right under the banner's 60-pixel height.
	description.setLocation(0, 60);
	description.setFont(font);
	description.setBackground(color);
	description.setEditable(false);
	description.setLineWrap(true);
	description.setWrapStyleWord(true);

	// The warning and steps go through substitute so they can contain installer variables; the
	// cancel message is appended as it is.
	bannerNote.append( proxy.substitute( proxy.getValue("ValidateNTS.backrevWarning") ) );
	description.append( proxy.substitute( proxy.getValue("ValidateNTS.backrev") ) );		
	description.append("\n\n");
	description.append( proxy.substitute( proxy.getValue("ValidateNTS.backrevNext") ) );
	description.append("\n\n");
	description.append( proxy.getValue("General.cancelMessage") );

    panel.add(bannerNote);
    panel.add(description);

	add( panel, BorderLayout.CENTER );
    
    return(true); 
  } 
  
}
