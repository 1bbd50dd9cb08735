/*
 * Settles the Linux user and group for the install and checks that both exist in /etc/passwd and
 * /etc/group. In a silent install whose configured names both check out, nothing changes.
 * Otherwise the owner and group are taken from the $EXECUTE_STDOUT_LS$ text, stored in
 * $LINUX_USER_NAME$ and $LINUX_GROUP_NAME$, and validated again. A silent install that still fails
 * writes console messages and a fatal log, then aborts. The static validateUser and validateGroup
 * are also called by LinuxUsernamePanel.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

public class LinuxValidateUserAndGroupAction extends CustomCodeAction
{
	public void install(com.zerog.ia.api.pub.InstallerProxy ip) throws InstallException
	{
		InstallLogger.trace("LinuxValidateUserAndGroup", ip.getValue("trace.executeAction"),ip);

		try 
		{
			// Only the exact value "SILENT" can skip detection; any other UI type always takes the
			// detection path, even when the configured names are valid.
			String  installType = ip.substitute("$INSTALLER_UI$");
			String  username = ip.substitute("$LINUX_USER_NAME$");
			String  groupname = ip.substitute("$LINUX_GROUP_NAME$");
			
			// if silent install and user and group are both validated then there is nothing to do
			if ("SILENT".equals(installType) && validateUser(username) && validateGroup(ip.substitute(groupname)))
			{
				InstallLogger.trace("LinuxValidateUserAndGroupAction", "User and Group validated.",ip);
				InstallLogger.trace("username: ", username, ip);
				InstallLogger.trace("groupname: ", groupname, ip);
			}
			else
			{
				// The text is split on whitespace, and the third and fourth tokens are used as
				// owner and group; for a long listing such as "drwxr-xr-x 2 notes staff ...", the
				// first two are skipped and username becomes "notes" and groupname "staff".
				StringTokenizer tok = new StringTokenizer(ip.substitute("$EXECUTE_STDOUT_LS$"));
				
				// Four or more tokens are needed; with three or fewer, the configured names are
				// kept and are still written back and validated below.
				if (tok.countTokens() > 3)
				{
					tok.nextToken();
					tok.nextToken();
					
					username = tok.nextToken();
					groupname = tok.nextToken();
				}
				else
				{
					InstallLogger.trace("LinuxValidateUserAndGroupAction", "Unable to auto detect Linux User and Group",ip);
				}
				
				InstallLogger.trace("LinuxValidateUserAndGroupAction", "Auto detected values.",ip);

				InstallLogger.trace("Linux User:", username, ip);
				InstallLogger.trace("Linux Group:", groupname, ip);
		
				// Stored even when validation below fails, so later steps see the detected names.
				ip.setVariable("$LINUX_USER_NAME$", username);
				ip.setVariable("$LINUX_GROUP_NAME$", groupname);
				
				// validate user and group
				boolean userFound = validateUser(username);
				boolean groupFound = validateGroup(groupname);
				
				if (userFound && groupFound) {
					InstallLogger.trace("LinuxValidateUserAndGroupAction", "User and Group validated.",ip);
					InstallLogger.trace("username: ", username, ip);
					InstallLogger.trace("groupname: ", groupname, ip);
				} else {
					// only perform silent install failure processing
					if ("SILENT".equals(installType)) {
						SilentInstallAction.reportConsoleMessage("Error: Invalid username or group specified.");
						SilentInstallAction.reportConsoleMessage("");
						SilentInstallAction.reportConsoleMessage("See log file for details:  " + SilentInstallAction.errorLogFile);
						SilentInstallAction.reportConsoleMessage("");
						SilentInstallAction.reportConsoleMessage("Installation terminating");
						SilentInstallAction.logFatalError(ip.getValue("SilentInstall.error"));
						SilentInstallAction.logFatalError(ip.substitute(ip.getValue("LinuxUsernamePanel.error")));
						
						if (!userFound) {
							SilentInstallAction.logFatalError(ip.substitute(ip.getValue("LinuxUsernamePanel.validUser")));
						}
						
						if (!groupFound) {
							SilentInstallAction.logFatalError(ip.substitute(ip.getValue("LinuxUsernamePanel.validGroup")));
						}
						
						SilentInstallAction.dumpEnvironment(ip);
						
						// Ends the installation after the fatal messages and environment dump have
						// been written.
						ip.abortInstallation(-1);
					}
					
				}
				
						
			}
		}
		catch(Exception ex)
		{
			// Exceptions, such as a system file that cannot be read, are only logged, and the
			// action returns normally.
			InstallLogger.logError(ip.getValue("trace.exceptionCaught"),ex,ip);
		}
	}
	
	/**
	 * Returns true when some trimmed line of /etc/passwd begins with the name followed by a colon;
	 * for example, "notes" matches "notes:x:1000:..." but not "notesadm:x:...". Throws if the file
	 * cannot be opened or read.
	 */
	public static boolean validateUser(String username) throws Exception {
		boolean userFound = false;

		// check for username in /etc/passwd file
		BufferedReader ioReader = new BufferedReader(new FileReader(new File("/etc/passwd")));
		
		String line;
		
		while((line = ioReader.readLine()) != null) {
			 line = line.trim();
			 
			 if (line.startsWith(username + ":")) {
				 userFound = true;
				 break;
			 }
		}
		
		ioReader.close();

		return userFound;
	}

	/**
	 * Applies the same prefix test to /etc/group, so "staff" matches "staff:x:50:" but not
	 * "staffing:x:51:".
	 */
	public static boolean validateGroup(String groupname) throws Exception {
		boolean groupFound = false;
		
		// check for groupname in /etc/group file
		BufferedReader ioReader = new BufferedReader(new FileReader(new File("/etc/group")));
		
		String line;
		
		while((line = ioReader.readLine()) != null) {
			 line = line.trim();
			 
			 if (line.startsWith(groupname + ":")) {
				 groupFound = true;
				 break;
			 }
		}
		
		ioReader.close();
		
		return groupFound;
	}
	
	public void uninstall(com.zerog.ia.api.pub.UninstallerProxy up) throws InstallException { }

	public java.lang.String getInstallStatusMessage() { return ""; }

	public java.lang.String getUninstallStatusMessage() { return ""; }
}
