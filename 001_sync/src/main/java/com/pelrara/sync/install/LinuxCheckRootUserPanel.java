/*
 * Installer panel that warns when the installer is not running as root, judged from whoami output
 * held in installer variables. When neither the stdout nor the stderr variable reads "root",
 * setupUI logs a warning and returns true. The panel then shows a bold notice and text on what
 * Next and Cancel do. Otherwise it traces and returns false, so the panel is skipped.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class LinuxCheckRootUserPanel extends CustomCodePanel {

	private static final long serialVersionUID = 7155123427343759302L;

public boolean setupUI(CustomCodePanelProxy proxy) {
      // Clears components from any earlier call before the panel is rebuilt.
      removeAll();
	  
      // Both captured streams are trimmed and compared case-insensitively; either one reading root
      // is enough to skip the panel.
      if (!"root".equalsIgnoreCase(proxy.substitute("$EXECUTE_STDOUT_WHOAMI$").trim()) && !"root".equalsIgnoreCase(proxy.substitute("$EXECUTE_STDERR_WHOAMI$").trim())) {
    	  // Logged as a warning rather than an error.
    	  InstallLogger.logWarning("LinuxCheckRootUserPanel", proxy.getValue("LinuxCheckRootUserPanel.notRootUser"), proxy);
    	  setLayout(new BorderLayout());
    	  
    	  Font font = getFont();
    	  Color color = getBackground();
    	  JPanel panel = new JPanel();
    	  // Absolute layout: both areas are 375 wide, with the 60-high notice at the top and the
    	  // 220-high body starting at y=60.
    	  panel.setLayout(null);
    	  panel.setBackground(color);
    	  
    	  final JTextArea textArea = new JTextArea();
    	  textArea.setSize(375, 60);
    	  textArea.setLocation(0, 0);
    	  textArea.setFont(font.deriveFont(Font.BOLD));
    	  textArea.setBackground(color);
    	  textArea.setEditable(false);
    	  textArea.setLineWrap(true);
    	  textArea.setWrapStyleWord(true);
    	  
    	  final JTextArea textArea2 = new JTextArea();
    	  textArea2.setSize(375, 220);
    	  textArea2.setLocation(0, 60);
    	  textArea2.setFont(font);
    	  textArea2.setBackground(color);
    	  textArea2.setEditable(false);
    	  textArea2.setLineWrap(true);
    	  textArea2.setWrapStyleWord(true);
    	  
    	  textArea.append(proxy.substitute(proxy.getValue("LinuxCheckRootUserPanel.notRootUser")));
    	  textArea2.append(proxy.substitute(proxy.getValue("LinuxCheckRootUserPanel.next")));
    	  textArea2.append("\n\n");
    	  textArea2.append(proxy.substitute(proxy.getValue("LinuxCheckRootUserPanel.cancel")));
    	  
    	  panel.add(textArea);
    	  panel.add(textArea2);
    	  
    	  add(panel, BorderLayout.CENTER);
    	  return true;
      }
      InstallLogger.trace("LinuxCheckRootUserPanel", proxy.getValue("LinuxCheckRootUserPanel.rootUser"), proxy);
      return false;
   } 
}
