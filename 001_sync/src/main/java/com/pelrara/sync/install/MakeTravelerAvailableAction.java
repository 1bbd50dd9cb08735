/*
 * Copies the traveler.jar bundled with the installer at $SOURCE$/build/server/dist/jar into the
 * directory named by the user.dir system property, replacing any file of that name. Any failure is
 * logged and reported as a new InstallException, which fails the action.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.net.URL;

public class MakeTravelerAvailableAction extends CustomCodeAction
{
	public MakeTravelerAvailableAction()
	{
	}

	public void install(com.zerog.ia.api.pub.InstallerProxy ip) throws InstallException
	{
		InstallLogger.trace("MakeTravelerAvailableAction", ip.getValue("trace.executeAction"), ip);
		try {
			// $/$ supplies the platform path separator between the directory and the file name.
			String outFile = ip.substitute("$prop.user.dir$$/$traveler.jar");
			BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));
			
			URL inURL = ip.getResource("$SOURCE$/build/server/dist/jar/traveler.jar");
			BufferedInputStream inStream = new BufferedInputStream(inURL.openStream());
			
			// Copies one byte at a time until read returns -1 at end of stream. Any failure is
			// logged and rethrown.
			int b = inStream.read();
			while (b != -1) {
				outStream.write(b);
				b = inStream.read();
			}
			outStream.close();
			inStream.close();
		} catch (Exception ex) {
			InstallLogger.logError(ip.getValue("trace.exceptionCaught"), ex, ip);
			// The caught exception appears only in the log; the thrown InstallException carries no
			// cause.
			throw new InstallException();
		}
	}

	public void uninstall(com.zerog.ia.api.pub.UninstallerProxy up) throws InstallException { }

	public java.lang.String getInstallStatusMessage() { return ""; }

	public java.lang.String getUninstallStatusMessage() { return ""; }
}
