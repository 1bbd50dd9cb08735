/*
 * During install, points $REGISTRY_LOCATION$ at the path in $REGISTRY_FILE_DIRECTORY$, but only
 * when that path names an existing directory. Otherwise the variable is left untouched. Uninstall
 * does nothing, and both status messages are empty.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class SilentInstallCustomRegistryAction extends CustomCodeAction
{
  public void install (InstallerProxy ip)
    throws InstallException
  {
    String regDir = ip.substitute("$REGISTRY_FILE_DIRECTORY$");
    if ( regDir != null && !regDir.isEmpty() )
    {
        File regDirFile = new File( regDir );
        // A path that does not exist, or that names a file, is ignored without logging.
        if (regDirFile.exists() && regDirFile.isDirectory())
        {
            InstallLogger.trace("SilentInstallCustomRegistryAction", "Custom registry location specified: " + regDirFile, ip );            
            ip.setVariable("$REGISTRY_LOCATION$", regDir);
        }
    }
  }
  
  @Override
  public void uninstall (UninstallerProxy up)
    throws InstallException
  {
  }
  
  public String getInstallStatusMessage()
  {
    return "";
  }
  public String getUninstallStatusMessage()
  {
    return "";
  }
}
