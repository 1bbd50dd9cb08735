/*
 * Installer panel for a fix-pack install whose server prerequisite is not met. It shows a bold
 * error plus description and resolution text, then disables Next. setupUI's return value tells the
 * framework whether to show the panel. panelIsDisplayed then uses the GUIAccess service that
 * setupUI stored in gui.
 */
package com.pelrara.sync.install;

import com.pelrara.sync.util.Version;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class FixpackPrereqPanel extends CustomCodePanel {

   private static final long serialVersionUID = 7155226427343759302L;

   /**
    * Set only in the branch of setupUI that returns true.
    */
   private GUIAccess gui;

   @Override
public boolean setupUI(CustomCodePanelProxy proxy) {
      // Clears components left by an earlier setupUI call, so repeated setups do not stack text
      // areas.
      removeAll();

      String serverInstallType = proxy.substitute("$SERVER_INSTALL_TYPE$");
      String minInstallVersion = proxy.substitute("$MINIMUM_TRAVELER_VERSION$");
      String serverInstalledVersion = proxy.substitute("$SERVER_COMPONENT_VERSION$");

      boolean prereqPassed = true;
      // The prerequisite fails for a "new" install type (any case), or when Version.versionCompare
      // of installed against minimum is below zero.
      if ("new".equalsIgnoreCase(serverInstallType) || (Version.versionCompare(serverInstalledVersion, minInstallVersion) < 0)) {
    	 prereqPassed = false;
      }
      // The panel appears only when $FIXPACK_INSTALLER$ is "true" (any case) and the check failed;
      // in every other case setupUI traces and returns false.
      if ("true".equalsIgnoreCase(proxy.substitute("$FIXPACK_INSTALLER$")) && !prereqPassed) {
          InstallLogger.trace("FixpackPrereqPanel", proxy.getValue("trace.panelDisplayed"), proxy);
    	  gui = (GUIAccess)proxy.getService(GUIAccess.class);
    	  setLayout(new BorderLayout());
    	  
    	  Font font = getFont();
    	  Color color = getBackground();
    	  JPanel panel = new JPanel();
    	  // Null layout: the areas are placed by absolute size and position, both 375 wide. The
    	  // 220-high body starts at y=60, right below the 60-high heading.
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
    	  
    	  // Each text is looked up by key and then passed through substitute, so installer
    	  // variables inside it are expanded.
    	  textArea.append(proxy.substitute(proxy.getValue("FixpackPrereq.error")));
    	  textArea2.append(proxy.substitute(proxy.getValue("FixpackPrereq.description")));
    	  textArea2.append("\n\n");
    	  textArea2.append(proxy.substitute(proxy.getValue("FixpackPrereq.resolution")));
    	  
    	  panel.add(textArea);
    	  panel.add(textArea2);
    	  
    	  add(panel, BorderLayout.CENTER);
    	  return true;
      }
      InstallLogger.trace("FixpackPrereqPanel", proxy.getValue("trace.panelNotDisplayed"), proxy);
      return false;
   }
   
   @Override
   public void panelIsDisplayed(){
      // Disabling Next keeps the user from moving past an unmet prerequisite.
      gui.setNextButtonEnabled(false); 
   }
}
