/*
 * Stand-in for the installer host's custom panel base class: a Swing panel the installer places
 * in its wizard window. setupUI builds the panel and says whether it is shown; okToContinue and
 * okToGoPrevious are asked before the installer moves on or back; panelIsDisplayed is called once
 * the panel is on screen.
 */
package com.zerog.ia.api.pub;

import javax.swing.JPanel;

public abstract class CustomCodePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public abstract boolean setupUI(CustomCodePanelProxy proxy);

    public boolean okToContinue() {
        return true;
    }

    public boolean okToGoPrevious() {
        return true;
    }

    public void panelIsDisplayed() {
    }
}
