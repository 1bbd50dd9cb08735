/*
 * Shows an installer panel, only when PartitionManager reports at most one partition, that asks
 * with a single checkbox whether the Linux server is partitioned. The answer is stored in the
 * installer variable $LINUX_PARTITIONED_SERVER$ as "true" or "false". setupUI builds the screen
 * and saves the proxy, and okToContinue uses that saved proxy to write the variable, always
 * letting the user move on. The checkbox is held in a field across calls, so a later visit keeps
 * its earlier state.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class LinuxPartitionedServerPanel extends CustomCodePanel
{
	private static final long serialVersionUID = 7155226427553374901L;
	/**
	 * Set in setupUI only after the partition check passes; okToContinue writes the variable
	 * through it.
	 */
	private CustomCodePanelProxy proxy = null;


	/**
	 * Created once and reused whenever setupUI runs again, so its selection survives the panel
	 * being rebuilt.
	 */
	private javax.swing.JCheckBox partitionedServerCheckbox = null;

	public LinuxPartitionedServerPanel()
	{
	}	

	public boolean setupUI(CustomCodePanelProxy panelProxy)
	{
		int numberPartitions = PartitionManager.getPartitionCount();
		
		// Returning false keeps the panel from showing, so with two or more partitions the
		// question is never asked.
		if (numberPartitions > 1) {
			// display this screen only if at most one partition was found
			InstallLogger.trace("LinuxPartitionedServerPanel", panelProxy.getValue("trace.panelDisplayed"), panelProxy);
			InstallLogger.trace("numberPartitions", String.valueOf(numberPartitions), panelProxy);
			return false;
		}
		
		InstallLogger.trace("LinuxPartitionedServerPanel", panelProxy.getValue("trace.panelDisplayed"), panelProxy);

		// Drops components from any earlier setupUI call before rebuilding, so widgets are not
		// added twice.
		removeAll();
		proxy = panelProxy;

		GUIAccess gui = (GUIAccess)panelProxy.getService(GUIAccess.class);
		// Exit and Previous are turned off here, so Next is the only way forward from this panel.
		gui.setExitButtonEnabled(false);
		gui.setNextButtonEnabled(true);
		gui.setPreviousButtonEnabled(false);

		setLayout(new java.awt.BorderLayout());
		java.awt.Font f = getFont();
		java.awt.Color c = getBackground();

		JPanel introppanel = new JPanel();
		introppanel.setLayout(null);
		introppanel.setBackground(c);
		// Tracks the vertical offset in the null-layout panel: title at 0, description at 80 + 20
		// = 100, checkbox and its text at 170 + 20 = 190.
		int y = 0;

		JTextArea ta = new javax.swing.JTextArea();
		ta.setSize(360,40);
		ta.setLocation(0,y);
		y += 80;
		ta.setFont(f.deriveFont(Font.BOLD));
		ta.setBackground(c);
		ta.setEditable(false);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.append(panelProxy.substitute(panelProxy.getValue("LinuxPartitionedServerPanel.title")));
		introppanel.add(ta);

		ta = new javax.swing.JTextArea(panelProxy.substitute(panelProxy.getValue("LinuxPartitionedServerPanel.description")));
		ta.setSize(360,90);
		ta.setFont(f);
		ta.setBackground(c);
		ta.setEditable(false);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.setLocation(0,y+20);
		y += 90;
		introppanel.add(ta);
		
		// Setup Partioning checkbox
		if (partitionedServerCheckbox == null)
		{
			partitionedServerCheckbox = new javax.swing.JCheckBox();
			partitionedServerCheckbox.setSelected(false);
			partitionedServerCheckbox.setBackground(c);
			partitionedServerCheckbox.setSize(20,20);
		}
		partitionedServerCheckbox.setLocation(5,y+20);
		introppanel.add(partitionedServerCheckbox);
		
		JTextArea clntdwnldText = new javax.swing.JTextArea(panelProxy.getValue("LinuxPartitionedServerPanel.checkboxTitle"));
		clntdwnldText.setSize(335,40);
		clntdwnldText.setFont(f.deriveFont(Font.BOLD));
		clntdwnldText.setBackground(c);
		clntdwnldText.setEditable(false);
		clntdwnldText.setLineWrap(true);
		clntdwnldText.setWrapStyleWord(true);
		// x = 5 + checkbox width 20 + 10 = 35, which puts the text just right of the checkbox and
		// at the same height.
		clntdwnldText.setLocation(5+partitionedServerCheckbox.getWidth()+10,y+20);
		y += 60;
		introppanel.add(clntdwnldText);

		add(introppanel, java.awt.BorderLayout.CENTER);

		return(true);
	}

	public boolean okToContinue()
	{

		try 
		{
			// A null checkbox counts as unselected, so the variable becomes "false".
			if ((partitionedServerCheckbox != null) && partitionedServerCheckbox.isSelected())
			{
				proxy.setVariable("$LINUX_PARTITIONED_SERVER$", "true");
			}
			else
			{
				proxy.setVariable("$LINUX_PARTITIONED_SERVER$", "false");
			}
			
			// Logs the value read back through substitute, showing what the installer actually
			// stored.
			InstallLogger.trace("LINUX_PARTITIONED_SERVER", proxy.substitute("$LINUX_PARTITIONED_SERVER$"), proxy);
		}
		catch(Exception e)
		{
			// An exception is only logged; the method still returns true, so this panel never
			// blocks the install.
			InstallLogger.logError(proxy.getValue("trace.exceptionCaught"),e,proxy);
		}

		return true;
	}
 
}
