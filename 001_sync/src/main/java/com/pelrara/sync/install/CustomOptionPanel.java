/*
 * Shows an option panel with a single checkbox and explanatory text, but only when
 * $SERVER_COMPONENT_COUNT$ resolves to "0". setupUI sets $WEBSITE_OPTION$ to "1", turns off the
 * Exit and Previous buttons and lays out the widgets with absolute positions. okToContinue turns
 * the checkbox state into $NTS_WEBSITE_HOME$, so setupUI must have displayed the panel first.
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

public class CustomOptionPanel extends CustomCodePanel {

    private static final long serialVersionUID = 7155226427553689811L;
    private CustomCodePanelProxy proxy = null;
    /**
     * Created once and kept across visits, so a selection made earlier stays checked when the
     * panel is rebuilt.
     */
    private JCheckBox setClientDwnldCheckbox = null;

    public CustomOptionPanel() {
        super();
    }

    public boolean setupUI(CustomCodePanelProxy proxy) {
    	String serverCount = proxy.substitute("$SERVER_COMPONENT_COUNT$");
    	// Any count other than the exact string "0", including an unresolved variable, hides the
    	// panel.
    	if (!"0".equals(serverCount)) {
		// If server components are being installed do not display this panel
		InstallLogger.trace("CustomOptionPanel",
		    proxy.getValue("trace.panelNotDisplayed"), proxy);
	    return false;
	}
    		
        InstallLogger.trace("CustomOptionPanel",
            proxy.getValue("trace.panelDisplayed"), proxy);

        //	Set default website option
	proxy.setVariable("$WEBSITE_OPTION$", "1");
	
        // Clears the previous visit's components; the kept checkbox is added again below.
        removeAll();
	this.proxy = proxy;
	
        GUIAccess gui = (GUIAccess) proxy.getService(GUIAccess.class);
        // disable the exit button
        gui.setExitButtonEnabled(false);
        // you may also need to enable next and/or previous buttons if they have
        // been disabled by other components
        gui.setNextButtonEnabled(true);
        gui.setPreviousButtonEnabled(false);

        setLayout(new BorderLayout());

        Font font = this.getFont();
        Color color = this.getBackground();
	// offset is the running y coordinate for stacking the widgets vertically.
	int offset = 0;
        JPanel panel = new JPanel();
        panel.setLayout(null);
        panel.setBackground(color);

        if (setClientDwnldCheckbox == null) {
				setClientDwnldCheckbox = new JCheckBox();
				setClientDwnldCheckbox.setSelected(false);
			setClientDwnldCheckbox.setBackground(color);
				setClientDwnldCheckbox.setSize(20,20);
			}
			setClientDwnldCheckbox.setLocation(5,offset);
			panel.add(setClientDwnldCheckbox);
        
        JTextArea clntdwnldText = new JTextArea(proxy.getValue("InstallOptionPanel.setClientDwnldCheckbox"));
        clntdwnldText.setSize(335,50);
        clntdwnldText.setFont(font.deriveFont(Font.BOLD));
        clntdwnldText.setBackground(color);
        clntdwnldText.setEditable(false);
        clntdwnldText.setLineWrap(true);
        clntdwnldText.setWrapStyleWord(true);
        // The text starts at x = 5 + 20 + 10 = 35, to the right of the 20-pixel checkbox, on the
        // same row.
        clntdwnldText.setLocation(5+setClientDwnldCheckbox.getWidth()+10,offset);
               
	offset+=50;

        panel.add(clntdwnldText);

        JTextArea textArea = new JTextArea();
        textArea.setSize(360, 100);
        // The offset is now 50, so this area spans y = 50 to 150.
        textArea.setLocation(0,offset);
	offset+=100;
        textArea.setFont(font);
        textArea.setBackground(color);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        panel.add(textArea);
        
        textArea.append(proxy.substitute(proxy.getValue("InstallOptionPanel.selectStartupOption")));
        	        
	JTextArea noteArea = new JTextArea(proxy.substitute(proxy.getValue("InstallOptionPanel.noteClientDwnldOption")));
        noteArea.setSize(360,90);
        noteArea.setFont(font);
        noteArea.setBackground(color);
        noteArea.setEditable(false);
        noteArea.setLineWrap(true);
        noteArea.setWrapStyleWord(true);
        // With the offset at 150, the note starts at y = 170, leaving a 20-pixel gap.
        noteArea.setLocation(0,offset+20);
	offset+=90;
        panel.add(noteArea);

        add(panel, BorderLayout.CENTER);
	return true;
    }

    public boolean okToContinue() {
	try {
		// The null check sends "0" if the checkbox was never built, so the variable is set on
		// every call unless an exception occurs.
		if (setClientDwnldCheckbox != null && setClientDwnldCheckbox.isSelected()) {
			proxy.setVariable("$NTS_WEBSITE_HOME$","1");	
		} else {
			proxy.setVariable("$NTS_WEBSITE_HOME$","0");
		}
		InstallLogger.trace("NTS_WEBSITE_HOME", proxy.substitute("$NTS_WEBSITE_HOME$"), proxy);

    	} catch(Exception e) {
	    InstallLogger.logError(proxy.getValue("trace.exceptionCaught"), e, proxy);	
	}

	// Always returns true, so this panel never blocks the wizard from moving on.
	return true;
    }
}
