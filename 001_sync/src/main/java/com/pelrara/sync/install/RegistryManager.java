/*
 * Keeps a small properties-file registry for the installer, and all of its state lives in the
 * static regFileName that every load, store and delete method reads. setRegFileLocation has to run
 * first to point regFileName at the right file: on Windows that is a fixed name under dir, and
 * elsewhere a numbered file per instance. Each accessor loads the whole file, changes one key or
 * key prefix and writes it back, with no caching between calls. storeProperties deletes the file
 * once it is empty and also removes the legacy unnumbered file recorded in oldRegFileName.
 */
package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

public final class RegistryManager
{
	private static final String os = System.getProperty("os.name","Win");
	/**
	 * This default stays in use until setRegFileLocation assigns a path.
	 */
	private static String regFileName = "C:\\Program Files\\Zero G Registry\\LotusNotesTravelerRegistry";
	/**
	 * Empty means no legacy unnumbered file was found; only the lookup branch of
	 * setRegFileLocation sets it.
	 */
	private static String oldRegFileName = "";
	private static final String regPathWin = "/LotusNotesTravelerRegistry";
	private static final String regPathLinux = "/.com.pelrara.traveler.registry";
	
	private RegistryManager() {}
	
	// On non-Windows systems need to figure out what to name the registry file 
	// since multiple instances are allowed per machine
	// logger may be null
	protected static String setRegFileLocation(String dir, String instance, boolean createInstance, CustomError logger)
	{
		// There are four cases: Windows uses the fixed name; create with no instance reuses a
		// matching file or picks a free number; a given instance builds the name directly;
		// otherwise an existing numbered file is adopted. Only the create case returns a non-empty
		// number.
		if (os.contains("Win"))
			regFileName = dir + regPathWin;
		else if (createInstance && (instance == null || instance.isEmpty())) // create called so count what we have
		{
			// The registry key whose stored value must equal
			// PartitionManager.dominoProgramDirectory for an existing file to count as this
			// program's.
			String programRegKey = PartitionManager.getProgramRegistryKey();
			
			File regDir = new File(dir);
			if (regDir.exists() && regDir.isDirectory())
			{
				// look for a registry file ".com.pelrara.traveler.registry(number)" that belongs to this Domino program directory
				File[] files = regDir.listFiles();
				for (int i=0; i<files.length; i++)
				{
					if (files[i].isFile() && files[i].getAbsolutePath().contains(regPathLinux))
					{
						regFileName = files[i].getAbsolutePath();
						// Each candidate is loaded by first pointing regFileName at it, because
						// loadProperties always reads from regFileName.
						Properties props = loadProperties(logger);
						if (props.containsKey(programRegKey) && PartitionManager.dominoProgramDirectory.equals(props.get(programRegKey)))
						{
							// Returns the numeric suffix, for example
							// ".com.pelrara.traveler.registry2" gives "2".
							return regFileName.substring(regFileName.indexOf(regPathLinux) + regPathLinux.length());
						}
					}
				}
			}
			
			// otherwise use the first instance number that has no registry file yet
			int i = 1;
			// For example, if registry1 and registry2 exist, the loop returns "3" and regFileName
			// ends in "registry3".
			while (true)
			{
				regFileName = dir + regPathLinux + i;
				File regFile = new File(regFileName);
				if (!regFile.exists())
				{
					return String.valueOf(i);
				}
				i++;
			}
		}
		else if (instance != null && instance.isEmpty() == false)
			regFileName = dir + regPathLinux + instance;
		else
		{
			File regDir = new File(dir);
			if (regDir.exists() && regDir.isDirectory())
			{
				// look for an existing registry file ".com.pelrara.traveler.registry(number)"
				File[] files = regDir.listFiles();
				for (int i=0; i<files.length; i++)
				{
					if (files[i].isFile() && files[i].getAbsolutePath().contains(regPathLinux))
					{
						regFileName = files[i].getAbsolutePath();
						// The unnumbered legacy file is only remembered, and the first numbered
						// match found becomes the active file.
						if ((dir + regPathLinux).equalsIgnoreCase(regFileName))
						{
							// remember the old unnumbered registry file
							oldRegFileName = regFileName;
							continue;
						}
						return "";
					}
				}
				
				// we found the old one!
				if (!oldRegFileName.isEmpty())
					return "";
			}
			
				// create default reg here
				regFileName = dir + regPathLinux + 1;
		}
		// The Windows, given-instance and default branches all return an empty string and only
		// change regFileName.
		return "";
	}
	
	protected static Properties loadProperties(CustomError logger)
    {
        // A missing file yields an empty Properties; a read error is logged when a logger is
        // given, and whatever was loaded is returned.
        Properties properties = new Properties();
        try
        {
        	File regFile = new File(regFileName);
        	if (regFile.exists())
        	{
	            FileInputStream fis = new FileInputStream(regFile);
	            properties.load(fis);
	            fis.close();
        	}
        }
        catch (Exception ex)
        {
        	// if the logger is null don't log the error
        	if (logger != null)
        		InstallLogger.logError("RegistryManager:loadProperties", ex, logger);
        }
        return properties;
    }

    protected static void storeProperties(Properties properties, CustomError logger)
    {
        try
        {
        	File regFile = new File(regFileName);
        	// Emptying the registry deletes the file, but empty properties with no existing file
        	// fall through and write an empty file.
        	if (properties.isEmpty() && regFile.exists())
        	{
        		// no properties then delete the registry entirely
        		regFile.delete();
        	}
        	else
        	{
	        	// Creates missing parent directories so the first store into a new directory does
	        	// not fail.
	        	File parent = regFile.getParentFile();
	        	 if (parent != null && (!parent.exists() || !parent.isDirectory()))
	        	 {
	        		 parent.mkdirs();
	        	 }
	        	FileOutputStream fos = new FileOutputStream(regFile);
	    		properties.store(fos , "Machine Generated - Do not Modify");
	    		fos.flush();
	    		fos.close();
        	}
        	// Every store also deletes the legacy unnumbered file once it has been migrated, unless
        	// it is the active file itself.
        	if (!oldRegFileName.isEmpty() && !oldRegFileName.equals(regFileName))
        	{
        		File oldRegFile = new File(oldRegFileName);
        		if (oldRegFile.exists() && oldRegFile.isFile())
        			oldRegFile.delete();
        	}
        }
        catch (Exception ex)
        {
        	InstallLogger.logError("RegistryManager:storeProperties", ex, logger);
        }
    }
    
    protected static void deleteRegistryFile(CustomError logger)
    {
    	try
    	{
    		File regFile = new File(regFileName);
    		regFile.delete();
    	}
    	catch(Exception ex)
    	{
    		InstallLogger.logError("RegistryManager:deleteRegistryFile", ex, logger);
    	}
    }
    
    protected static boolean regKeyExists(String key, CustomError logger)
    {
    	Properties properties = loadProperties(logger);
    	return properties.containsKey(key);
    }
    
    protected static void setPropertyKeyValue(String regKey, String propSubName, String value, CustomError logger)
    {
    	Properties properties = loadProperties(logger);
    	// The stored key joins the two parts with a dot; for example, "P1" and "dir" become
    	// "P1.dir".
    	String key = regKey+"."+propSubName;
    	properties.setProperty(key, value);
    	storeProperties(properties, logger); 
    }
    
    protected static String getPropertyKeyValue(String regKey, String propSubName, CustomError logger)
    {
    	Properties properties = loadProperties(logger);
    	String key = regKey+"."+propSubName;
    	if (properties.containsKey(key))
    	{
    		return properties.getProperty(key);
    	}
    	return null;
    }
    
    protected static boolean deleteRegistryKey(String regKey, CustomError logger)
    {
    	Properties properties = loadProperties(logger);
    	// This is an exact-key match, and the file is rewritten only when something was removed.
    	if (properties.containsKey(regKey))
    	{
    		properties.remove(regKey);
    		storeProperties(properties, logger);
    		return true;
    	}
    	return false;
    }
    
    protected static boolean deleteRegistryStartingWithKey(String partitionRegKey, CustomError logger)
    {
    	boolean hasDeletedSomething = false;
    	Properties properties = loadProperties(logger);
        Enumeration<Object> allKeys = properties.keys();
        while (allKeys.hasMoreElements())
        {
        	String keyString = allKeys.nextElement().toString();
            // Removes every key that begins with the given prefix and stores the result once, only
            // if at least one key matched.
            if (keyString.startsWith(partitionRegKey))
            {
            	properties.remove(keyString);
            	hasDeletedSomething = true;
            }
        }
        if (hasDeletedSomething)
        	RegistryManager.storeProperties(properties,logger);
        return hasDeletedSomething;
    }
}
