/*
 * Offers a three-way radio choice, stored in $SET_EXTERNAL_URL$ as "1", "2" or "0", and shows it
 * only when $SERVER_COMPONENT_COUNT$ is "0". setupUI reads the stored value to preselect a button.
 * actionPerformed records each click in selectedRB and clears $EXTERNAL_URL$. okToContinue or
 * okToGoPrevious writes selectedRB back to the variable. The proxy that these later methods use is
 * saved only when setupUI actually shows the panel.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class CustomExternalUrlChoicePanel extends CustomCodePanel implements ActionListener {

	private static final long serialVersionUID = -6050457252022913339L;

	/**
	 * Saved by setupUI when the panel is shown; the click listener and the navigation methods all
	 * go through it.
	 */
	private CustomCodePanelProxy proxy;

	/**
	 * Action command of the chosen button. It starts as the stored $SET_EXTERNAL_URL$ value and is
	 * written back only on navigation.
	 */
	private String selectedRB;

	public boolean setupUI(final CustomCodePanelProxy proxy) {
		boolean isVisible = false;
		String serverCount = proxy.substitute("$SERVER_COMPONENT_COUNT$");
		// Any count other than the exact text "0" hides the panel; for example, "1" and "00" both
		// do.
		if ("0".equals(serverCount)) {
			isVisible = true;
		}
		if (!isVisible) {
			InstallLogger.trace("CustomExternalUrlChoicePanel", proxy.getValue("trace.panelNotDisplayed"), proxy);
			// Hiding the panel forces the choice to "0". That also keeps CustomExternalUrlPanel
			// hidden, since that panel needs a value other than "0".
			proxy.setVariable("$SET_EXTERNAL_URL$", "0");
			return false;
		} else {
			InstallLogger.trace("CustomExternalUrlChoicePanel", proxy.getValue("trace.panelDisplayed"), proxy);
			// Clears components from an earlier visit so that re-entering the panel does not add a
			// second copy.
			this.removeAll();

			this.proxy = proxy;
			GUIAccess gui = (GUIAccess) proxy.getService(GUIAccess.class);
			// While this panel is shown, Exit and Previous are disabled and only Next stays
			// active.
			gui.setExitButtonEnabled(false);
			gui.setNextButtonEnabled(true);
			gui.setPreviousButtonEnabled(false);

			this.setLayout(new BorderLayout());

			final Font f = getFont();
			final Color c = getBackground();

			JTextArea ta;

			JPanel contentPanel = new JPanel(new GridBagLayout());
			contentPanel.setBackground(c);

			ta = new JTextArea(proxy.substitute(proxy.getValue("ExternalUrlPanelChoice.title")));
			ta.setFont(f);
			ta.setBackground(c);
			ta.setEditable(false);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			ta.setFont(f.deriveFont(Font.BOLD));

			// gridy counts rows of contentPanel: the title is at 0, the description at 1 and the
			// radio block at 2.
			int gridy = 0;

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = gridy++;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			contentPanel.add(ta, gbc);

			ta = new JTextArea(proxy.substitute(proxy.getValue("ExternalUrlPanelChoice.description")));
			ta.setPreferredSize(new Dimension(360, 120));
			ta.setFont(f);
			ta.setBackground(c);
			ta.setEditable(false);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);

			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = gridy++;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			contentPanel.add(ta, gbc);

			// Each button below is preselected only if this value equals its action command. A
			// value outside "1", "2" and "0" leaves none selected.
			selectedRB = (String) proxy.getVariable("$SET_EXTERNAL_URL$");

			ButtonGroup group = new ButtonGroup();

			JPanel inner_panel = new JPanel(new GridBagLayout());
			inner_panel.setBackground(c);

			JRadioButton rb = new JRadioButton();
			rb.setSelected("1".equals(selectedRB));
			rb.setHorizontalAlignment(SwingConstants.LEFT);
			rb.setActionCommand("1");
			rb.addActionListener(this);
			rb.setFont(f);
			rb.setBackground(c);
			rb.setAlignmentX(Component.LEFT_ALIGNMENT);
			// In inner_panel each row holds a button in column 0 and its label in column 1.
			// buttongridy advances only after the label, so both share a row.
			int buttongridy = 0;
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = buttongridy;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			inner_panel.add(rb, gbc);
			// The shared ButtonGroup keeps at most one of the three buttons selected.
			group.add(rb);

			ta = new JTextArea(proxy.getValue("ExternalUrlPanelChoice.directURL"));
			ta.setFont(f);
			ta.setBackground(c);
			ta.setEditable(false);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			gbc = new GridBagConstraints();
			gbc.gridx = 1;
			gbc.gridy = buttongridy++;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			inner_panel.add(ta, gbc);

			rb = new JRadioButton();
			rb.setSelected("2".equals(selectedRB));
			rb.setHorizontalAlignment(SwingConstants.LEFT);
			rb.setActionCommand("2");
			rb.addActionListener(this);
			rb.setFont(f);
			rb.setBackground(c);
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = buttongridy;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			inner_panel.add(rb, gbc);
			group.add(rb);

			ta = new JTextArea(proxy.getValue("ExternalUrlPanelChoice.proxyURL"));
			ta.setFont(f);
			ta.setBackground(c);
			ta.setEditable(false);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			gbc = new GridBagConstraints();
			gbc.gridx = 1;
			gbc.gridy = buttongridy++;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			inner_panel.add(ta, gbc);

			rb = new JRadioButton();
			rb.setSelected("0".equals(selectedRB));
			rb.setHorizontalAlignment(SwingConstants.LEFT);
			rb.setActionCommand("0");
			rb.addActionListener(this);
			rb.setFont(f);
			rb.setBackground(c);
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = buttongridy;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			inner_panel.add(rb, gbc);
			group.add(rb);

			ta = new JTextArea(proxy.getValue("ExternalUrlPanelChoice.unknownURL"));
			ta.setFont(f);
			ta.setBackground(c);
			ta.setEditable(false);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			gbc = new GridBagConstraints();
			gbc.gridx = 1;
			gbc.gridy = buttongridy++;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			inner_panel.add(ta, gbc);

			inner_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = gridy++;
			gbc.anchor = GridBagConstraints.FIRST_LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .5;
			// Only this row has a vertical weight, so any extra height in contentPanel goes to the
			// radio block.
			gbc.weighty = .25;
			contentPanel.add(inner_panel, gbc);

			this.add(contentPanel, BorderLayout.CENTER);

			return true;
		}
	}

	/**
	 * The command is "1", "2" or "0" according to the button. Any click empties $EXTERNAL_URL$, so
	 * a URL stored earlier is not carried into CustomExternalUrlPanel's field after the choice
	 * changes.
	 */
	public void actionPerformed(ActionEvent ae) {
		selectedRB = ae.getActionCommand();
		proxy.setVariable("$EXTERNAL_URL$", "");
	}

	/**
	 * Always accepts. The choice reaches $SET_EXTERNAL_URL$ only here or in okToGoPrevious, so a
	 * click alone does not change the variable.
	 */
	public boolean okToContinue() {
		proxy.setVariable("$SET_EXTERNAL_URL$", selectedRB);

		InstallLogger.trace("$SET_EXTERNAL_URL$", proxy.substitute("$SET_EXTERNAL_URL$"), proxy);
		return true;
	}

	/**
	 * Going back saves the choice the same way, so it is kept when the user returns to this panel.
	 */
	public boolean okToGoPrevious() {
		proxy.setVariable("$SET_EXTERNAL_URL$", selectedRB);

		InstallLogger.trace("$SET_EXTERNAL_URL$", proxy.substitute("$SET_EXTERNAL_URL$"), proxy);
		return true;
	}

}
