/*
 * Writes server settings for each Domino partition into that partition's notes.ini and workspace
 * config.ini during install, and strips them again during uninstall. install reads a few installer
 * variables once: the 64-bit flag, the SaaS flag, the install type and the program directory. It
 * then walks the partitions from PartitionManager and applies the same ordered series of
 * PropertyFileUtility reads and writes to each one. SaaS installs get a fixed block of locked-down
 * settings, and other installs get an optional external URL. Any exception in either loop is
 * logged rather than thrown, so the partitions after the failing one are not processed.
 */
package com.pelrara.sync.install;

import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.util.PropertyFileUtility;
import com.pelrara.sync.util.Version;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Iterator;

public class PropertyFileAction extends CustomCodeAction
{
	/**
	 * Written as NTS_WEBSITE_HOME only when both website installer variables are "1".
	 */
	public static final String websiteHomeAddress = "traveler";
	/**
	 * Defaults to "Win" when the property is absent, so an unknown system takes the Windows path
	 * and skips the non-Windows block at the end of install.
	 */
	private static final String os = System.getProperty("os.name", "Win");

    public void install(InstallerProxy ip) throws InstallException
    {
        InstallLogger.trace("PropertyFileAction", ip.getValue("trace.executeAction"),ip);
        try
        {
        	Iterator<Partition> partitions = PartitionManager.getPartitionsByValue();
        	
        	// The comparisons with "true" ignore case, so any other substituted value counts as
        	// false.
        	boolean domino64 = "true".equalsIgnoreCase(ip.substitute("$DOMINO_W64_EXISTS$"));
        	boolean saasInstaller = "true".equalsIgnoreCase(ip.substitute("$SAAS_INSTALLER$"));
        	String serverInstallType = ip.substitute("$SERVER_INSTALL_TYPE$");
        	String programDirectory = ip.substitute("$USER_MAGIC_FOLDER_1$");
        // Backslashes become forward slashes so the appended "/Traveler/lib/..." paths stay
        // consistent; for example, a SaaS value of "C:\Domino_forward" becomes "C:/Domino".
        programDirectory = programDirectory.replace('\\', '/');
        	if (saasInstaller)
        		programDirectory = programDirectory.replace("_forward", "");
	
        	while (partitions.hasNext())
        	{
        		Partition p = partitions.next();
    			
    			// notes.ini comes from the partition's notes.ini directory, while config.ini sits
    			// under its data directory, so the two can be in different trees.
    			File notesINIFile = new File(p.notesINIDirectory, "notes.ini");
    			File configINIFile = new File(p.dataDirectory + "/domino/workspace/.config" + "/config.ini");
    			
				InstallLogger.trace("PropertyFileAction", "config.ini = " + configINIFile, ip);				
				String override = PropertyFileUtility.getProperty(configINIFile.getAbsolutePath(), "NTS_JAR_OVERRIDE");

				// Setting NTS_JAR_OVERRIDE to true in any case leaves both jar entries alone;
				// otherwise NTS_JAR is always rewritten, and NTS_DB_JAR is added only when
				// missing, so an existing driver path is kept.
				if (null == override || !"true".equalsIgnoreCase(override))
				{
					InstallLogger.trace("PropertyFileAction", "setting classes", ip);
					PropertyFileUtility.setProperty(configINIFile, "NTS_JAR", programDirectory + "/Traveler/lib/traveler.jar");
					
					if (PropertyFileUtility.getProperty(configINIFile.getAbsolutePath(),"NTS_DB_JAR") == null)
						PropertyFileUtility.setProperty(configINIFile, "NTS_DB_JAR", programDirectory + "/Traveler/lib/db2jcc4.jar");
				}
				
				// Adds TRAVELER to the comma-separated ServerTasks list of this partition's
				// notes.ini.
				PropertyFileUtility.addValueToList(notesINIFile.getAbsolutePath(), "ServerTasks", "TRAVELER", ",", true);
				// add NTS_TEMPLATE_INSTALL to notes.ini
                PropertyFileUtility.setProperty(notesINIFile, "NTS_TEMPLATE_INSTALL", "1");
                
				// set NTS_CLIENT_UPDATE = FULL
                PropertyFileUtility.setProperty(notesINIFile, "NTS_CLIENT_UPDATE", "FULL");
                
                // NTS_AUTO_CONFIG defaults to true only when absent, and the SaaS block below
                // overrides it to false regardless.
                String nts_auto_config = PropertyFileUtility.getNotesINIProperty(notesINIFile,"NTS_AUTO_CONFIG");
                if (nts_auto_config == null)
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_AUTO_CONFIG","true");
                
				/*
				 * If the NTS_AUTOSTART_HTTP notes.ini parameter is not set,
				 * or is set to true then we disable the auto start of the HTTP task.
				 * If the notes.ini parameter is set to false then we don't disable the HTTP task
				 */
				String restartHTTP = PropertyFileUtility.getNotesINIProperty(notesINIFile, "NTS_AUTOSTART_HTTP");
				// SaaS installs never drop HTTP from ServerTasks, whatever NTS_AUTOSTART_HTTP
				// says.
				if ((restartHTTP == null || "true".equalsIgnoreCase(restartHTTP)) && !saasInstaller)
					PropertyFileUtility.removeValueFromList(p.notesINIDirectory + "/notes.ini", "ServerTasks", "HTTP", ",", true);
				
				// if connection URL not set, set to default
                if (PropertyFileUtility.getNotesINIProperty(notesINIFile,"NTS_DBCONNECTIONURL") == null
                		&& PropertyFileUtility.getNotesINIProperty(notesINIFile,"NTS_DBCONNECTIONURL_EXT") == null)
					PropertyFileUtility.setProperty(notesINIFile,"NTS_DBCONNECTIONURL","jdbc:derby:ntsdb;create=true");
				 
				// Store the website home address
				if ("1".equals(ip.substitute("$WEBSITE_OPTION$")) && "1".equals(ip.substitute("$NTS_WEBSITE_HOME$")))
					PropertyFileUtility.setProperty(notesINIFile,"NTS_WEBSITE_HOME", websiteHomeAddress);

                // Like NTS_AUTO_CONFIG, this is set only when absent, so an administrator's
                // existing value survives reinstall.
                if (PropertyFileUtility.getNotesINIProperty(notesINIFile, "NTS_SERVLET_ALLOW_CLIENT_INSTALL") == null)
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_SERVLET_ALLOW_CLIENT_INSTALL","true");
                
                // Set the 64 bit.
                if (domino64)
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_64_BIT","true");
                else
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_64_BIT","false");
                
                // Only an install type of "new" (any case) writes the flag; other types leave
                // whatever value notes.ini already holds.
                if ("new".equalsIgnoreCase(serverInstallType))
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_NEW_INSTALL","true");
                
                if (saasInstaller)
                {
                	// These writes are unconditional and run after the only-if-absent defaults
                	// above, so SaaS values always win on each run.
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_INSTALLATION_TYPE","LOTUS_LIVE_NOTES");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_SERVLET_ALLOW_USER_COMMANDS","false");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_SERVLET_ALLOW_MANAGE_NOTES_ID","false");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_ENCRYPTION_ENABLED","true");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_ENCRYPTION_PASSWORD_REQUIRED","false");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_SERVLET_ALLOW_USER_MANAGE_SECURITY","false");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_SERVLET_ALLOW_REPORT_PROBLEM","false");
                	PropertyFileUtility.setProperty(notesINIFile, "NTS_SERVLET_WEB_FOOTER_INCLUDES_SERVER_INFO","false");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_AUTO_CONFIG","false");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_DOMINO_LINK_SUPPORT","0");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_TRAVELER_AS_LOOKUP_SERVER","true");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_SAAS_MONITOR_USERID","QoS Probe");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_DB_RETRY_FAILED_INITIALIZATION","true");
                	PropertyFileUtility.setProperty(notesINIFile,"NTS_COMPANION_MINIMUM_VERSION","1.0");
                	
                	// Removes keys that SaaS does not use; removing a key that is absent
                	// presumably does nothing.
                	PropertyFileUtility.removeProperty(notesINIFile,"NTS_DISASTER_START");
                	PropertyFileUtility.removeProperty(notesINIFile,"NTS_DISASTER_DURATION");
                	PropertyFileUtility.removeProperty(notesINIFile,"NTS_MAX_HTTP_THREADS");
                	PropertyFileUtility.removeProperty(notesINIFile,"JavaUserClassesExt");
                	PropertyFileUtility.removeProperty(notesINIFile,"NTS_CLASSES");
                	
						// A null result means no SaaS jar was found, and NTS_CUSTOM_JAR in
						// config.ini is then left unchanged.
						File saasdirFile = FileUtils.getSaasDirJarFile(programDirectory);
						if (null != saasdirFile)
						{
							// found the saas directory jar file
							PropertyFileUtility.setProperty(configINIFile, "NTS_CUSTOM_JAR", saasdirFile.getAbsolutePath());
						}
                }
                else
                {
                	PropertyFileUtility.setProperty(notesINIFile, "NTS_INSTALLATION_TYPE", "ON_PREMISE");
                	// An explicit NTS_SET_EXTERNAL_URL variable takes precedence; otherwise
                	// EXTERNAL_URL is used unless SET_EXTERNAL_URL is "0". A value that is blank
                	// after trimming writes nothing and keeps any previous entry.
                	String url = ip.substitute("$NTS_SET_EXTERNAL_URL$").trim();
                	if (url != null && url.length() > 0)
                		PropertyFileUtility.setProperty(notesINIFile, "NTS_SET_EXTERNAL_URL", url);
                	else if (!"0".equals(ip.substitute("$SET_EXTERNAL_URL$")))
                	{
                   	    url = ip.substitute("$EXTERNAL_URL$").trim();
                    	if (url != null && url.length() > 0)
                    		PropertyFileUtility.setProperty(notesINIFile,"NTS_SET_EXTERNAL_URL", url);
                	}
                }
                
                // Rewritten from the installer locale on every run, like NTS_BUILD below.
                PropertyFileUtility.setProperty(notesINIFile, "NTS_SERVER_LANG", ip.substitute("$INSTALLER_LOCALE$"));

                // save the build version to the notes.ini
                PropertyFileUtility.setProperty(notesINIFile,"NTS_BUILD", Version.getVersion());

                // if not windows, need to look at uninstall file for jre location
                if (os.contains("Win") == false)
                {
                	// Written only on non-Windows systems, where several instances can share a
                	// machine (see RegistryManager).
                	PropertyFileUtility.setProperty(notesINIFile, "NTS_INSTALL_INSTANCE", ip.substitute("$NTS_INSTALL_INSTANCE$"));
                	
                	// look into uninstall file and convert "/jvm/jre/" to "/jvm/" if the current vm location doesn't exist
                	File uninstallPropertiesFile = new File(ip.substitute("$USER_MAGIC_FOLDER_3$"), "TravelerUninstall.lax");
        			// If the recorded VM path no longer exists, it is rewritten; for example,
        			// "/opt/x/jvm/jre/bin/java" becomes "/opt/x/jvm/bin/java". A path without
        			// "/jvm/jre/" is left as is.
        			String laxVM = PropertyFileUtility.getProperty(uninstallPropertiesFile.getAbsolutePath(), "lax.nl.current.vm");
        			File laxVMFile = new File(laxVM);
        			if (laxVMFile.exists() == false)
        			{
        				if (laxVM.contains("/jvm/jre/"))
        					PropertyFileUtility.setProperty(uninstallPropertiesFile,"lax.nl.current.vm",laxVM.replaceAll("/jvm/jre/", "/jvm/"));
        			}
                    
                }
        	}
        }
        catch (Exception ex)
        {
            // Catching here ends the partition loop at the first failure.
            InstallLogger.logError(ip.getValue("trace.exceptionCaught"), ex, ip);
        }
    }

    /**
     * Cleans up only the partitions whose uninstallServer flag is set and skips the rest.
     */
    public void uninstall(UninstallerProxy up) throws InstallException
    {
        try
        {
        	Iterator<Partition> ps = PartitionManager.getPartitionsByValue();
        	while (ps.hasNext())
        	{
        		Partition p = ps.next();
        		if (!p.uninstallServer)
        			continue;
        		
        		File notesINIFile = new File(p.notesINIDirectory, "notes.ini");
    	    	File configINIFile = new File(p.dataDirectory + "/domino/workspace/.config" + "/config.ini");
    	    	File rcpinstallPropertiesFile = new File(p.dataDirectory + "/domino/workspace/.config" + "/rcpinstall.properties");
    			
    	    	// Read before any removal, because the NTS_ group removal below would otherwise
    	    	// delete this flag itself.
    	    	String preserveProps = PropertyFileUtility.getNotesINIProperty(notesINIFile.getAbsolutePath(), "NTS_PRESERVE_PROPS");
    			
    			// TRAVELER leaves ServerTasks even when NTS_PRESERVE_PROPS is true; the flag only
    			// guards the NTS_ group removal in notes.ini.
    			PropertyFileUtility.removeValueFromList(notesINIFile.getAbsolutePath(), "ServerTasks", "TRAVELER", ",", true);
    			
    			// The existence and write checks skip a partition whose file is missing or
    			// read-only instead of raising an error.
    			if (notesINIFile.exists() && notesINIFile.canWrite())
    			{
    				if (preserveProps == null || !"true".equalsIgnoreCase(preserveProps))
    					PropertyFileUtility.removePropertyGroup(notesINIFile.getAbsolutePath(), "NTS_");
    			}
    			if (configINIFile.exists() && configINIFile.canWrite())
    			{
    				// config.ini loses its NTS_ entries even when notes.ini properties are
    				// preserved.
    				PropertyFileUtility.removePropertyGroup(configINIFile.getAbsolutePath(), "NTS_");
    			}
    			if (rcpinstallPropertiesFile.exists() && rcpinstallPropertiesFile.canWrite())
    			{
    				// Only this single servlet level key is removed from rcpinstall.properties;
    				// its other entries stay.
    				PropertyFileUtility.removeProperty(rcpinstallPropertiesFile.getAbsolutePath(), "com.pelrara.sync.servlet.level");
    			}
        	}
        }
        catch (Exception ex)
        {
            InstallLogger.logError(up.getValue("trace.exceptionCaught"), ex, up);
        }
    }

    /**
     * The installer gets an empty status message for both install and uninstall.
     */
    public String getInstallStatusMessage()
    {
        return "";
    }

    public String getUninstallStatusMessage()
    {
        return "";
    }
}
