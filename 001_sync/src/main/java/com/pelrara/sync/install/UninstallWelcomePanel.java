package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class UninstallWelcomePanel extends CustomCodePanel {

	private static final long serialVersionUID = 7155226427551290876L;

	public boolean setupUI(CustomCodePanelProxy panel) {

		// Clearing prior components keeps repeated setupUI calls from stacking duplicate text
		// areas.
		this.removeAll();

		//Set the layout of the main panel
		setLayout(new BorderLayout());

		// Pull the font and color of the background to make the presentation consistent with other panels
		Font font = this.getFont();
		Color c = this.getBackground();

		JPanel textPanel = new JPanel();
		// Null layout means the text areas are placed by the fixed sizes and locations set below.
		textPanel.setLayout(null);
		textPanel.setBackground(c);

		//About Panel title
		JTextArea aboutTitle = new JTextArea();
		// The title spans 0 to 40 pixels high, and the body starts at y=40 so the two do not
		// overlap.
		aboutTitle.setSize(375,40);		
		aboutTitle.setLocation(0, 0);
		aboutTitle.setFont(font.deriveFont(Font.BOLD));
		aboutTitle.setBackground(c);
		aboutTitle.setEditable(false);
		aboutTitle.setLineWrap(true);
		aboutTitle.setWrapStyleWord(true);
		aboutTitle.append(panel.substitute(panel.getValue("UninstallPanel.welcome")));

		// Add it to the text panel
		textPanel.add(aboutTitle);

		// About Panel text area
		JTextArea aboutPanel = new JTextArea();
		aboutPanel.setSize(375,180);
		aboutPanel.setLocation(0, 40);
		aboutPanel.setFont(font);
		aboutPanel.setBackground(c);
		aboutPanel.setEditable(false);
		aboutPanel.setLineWrap(true);
		aboutPanel.setWrapStyleWord(true);

		// add advisory currently part of a text bundle
		aboutPanel.append(panel.substitute(panel.getValue("UninstallPanel.advisory")));

		// Together with the next append this leaves three blank lines between the advisory and the
		// instructions.
		aboutPanel.append("\n\n");

		// Add the next and cancel instructions
		aboutPanel.append("\n\n");
		aboutPanel.append(panel.getValue("UninstallPanel.next"));
		aboutPanel.append("\n\n");

		aboutPanel.append(panel.getValue("UninstallPanel.cancel"));


		// add it to the text panel
		textPanel.add(aboutPanel);

		// add the whole text panel
		add(textPanel, BorderLayout.CENTER);

		// success
		return true;

	}

}
