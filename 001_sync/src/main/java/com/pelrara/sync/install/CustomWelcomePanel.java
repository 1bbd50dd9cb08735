/*
 * Builds the installer's first panel: a bold statement, advisory text, and a button that opens the
 * readme. setupUI builds these components only on its first call; later calls log and return true,
 * keeping them as they are. The button's handler copies the readme named by $PRODUCT_README$ from
 * $SOURCE$/docs into the user's working directory, then launches that copy with LaunchFileAction.
 * panelIsDisplayed stores the panel's background color and a plain font in public static fields
 * that other code can read.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * CustomWelcomePanel - display information message and links.
 */
public class CustomWelcomePanel extends CustomCodePanel implements ActionListener {
    private static final long serialVersionUID = 7155226427553684216L;
    private JButton viewDocButton;
    private CustomCodePanelProxy proxy;
    /**
     * Set on the first setupUI call so that returning to the panel does not add a second set of
     * components.
     */
    private boolean viewed = false;
    /**
     * Both stay null until panelIsDisplayed has run once.
     */
    public static Color COLOR;
    public static Font FONT;

    @Override
    public boolean setupUI(CustomCodePanelProxy proxy) {
    	// The trace runs on every call, before the viewed check.
    	InstallLogger.trace("CustomWelcomPanel", proxy.getValue("trace.panelDisplayed"), proxy);
    	
        if (this.viewed)
            return true;

        this.viewed = true;

        // Display information message and links.
        this.proxy = proxy;
        GUIAccess gui = (GUIAccess) proxy.getService(GUIAccess.class);
        gui.setExitButtonEnabled(true);
        gui.setNextButtonEnabled(true);
        gui.setPreviousButtonEnabled(false);

        setLayout(new BorderLayout());
        Font font = getFont();
        Color color = getBackground();
        JPanel panel = new JPanel();
        panel.setLayout(null);
        panel.setBackground(color);
        JTextArea textArea = new JTextArea();
        textArea.setSize(375, 40);
        textArea.setLocation(0, 0);
        textArea.setFont(font.deriveFont(Font.BOLD));
        textArea.setBackground(color);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.append(proxy.substitute(proxy.getValue("WelcomePanel.statement")));
        panel.add(textArea);

        JTextArea textArea2 = new JTextArea();
        textArea2.setSize(375, 160);
        // Starts at y = 40, directly under the first text area, which is 40 high.
        textArea2.setLocation(0, 40);
        textArea2.setFont(font);
        textArea2.setBackground(color);
        textArea2.setEditable(false);
        textArea2.setLineWrap(true);
        textArea2.setWrapStyleWord(true);
        textArea2.append(proxy.getValue("WelcomePanel.advisory"));
        textArea2.append("\n\n");
        textArea2.append(proxy.getValue("WelcomePanel.next"));
        textArea2.append("\n\n");
        textArea2.append(proxy.getValue("WelcomePanel.cancel"));
        textArea2.append("\n\n");
        textArea2.append(proxy.getValue("WelcomePanel.readme"));
        panel.add(textArea2);

        this.viewDocButton = new JButton(proxy.getValue("WelcomePanel.readmeButton"));
        this.viewDocButton.setFont(font);
        // y = 220 leaves a 20-pixel gap under the second area, which spans 40 to 200.
        this.viewDocButton.setLocation(30, 220);
        this.viewDocButton.setSize(300, 25);
        this.viewDocButton.addActionListener(this);
        panel.add(this.viewDocButton);
        add(panel, BorderLayout.CENTER);
        return true;
    }

    public void actionPerformed(ActionEvent e) {
        Object action = e.getSource();
        if (action.equals(this.viewDocButton))
            try {
                // Copy README file from the install source to the current directory,
                // then launch with operating system default viewer.
                String readmeFile = this.proxy.substitute("$prop.user.dir$" + "$/$" + "$PRODUCT_README$");
                // Opening the output this way creates or overwrites the file before the source
                // resource is opened.
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(readmeFile));
                URL readmeURL = this.proxy.getResource("$SOURCE$/docs/" + this.proxy.substitute("$PRODUCT_README$"));
                BufferedInputStream in = new BufferedInputStream(readmeURL.openStream());
                // Copies one byte at a time through the buffered streams until read returns -1 at
                // end of stream.
                for (int b = in.read(); b != -1; b = in.read())
                    out.write(b);

                // Closing the output flushes its buffer, so the file on disk is complete before it
                // is launched.
                out.close();
                in.close();

                InstallLogger.trace(proxy.getValue("trace.launchFile"), readmeFile, this.proxy);
                LaunchFileAction.launchFile(readmeFile);
            } catch (Exception ex) {
                // Failures are only logged; the user gets no message and the panel stays as it is.
                InstallLogger.logError(proxy.getValue("trace.exceptionCaught"), ex, this.proxy);
            }
    }

    public void panelIsDisplayed() {
        // Copies the background into a new Color built from its packed ARGB value.
        COLOR = new Color(getBackground().getRGB());
        FONT = getFont().deriveFont(Font.PLAIN);
    }

}
