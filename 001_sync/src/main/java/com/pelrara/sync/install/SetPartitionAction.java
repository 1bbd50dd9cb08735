package com.pelrara.sync.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.StringTokenizer;

/*
 * This class sets the partition to put the code into if there are multiple
 * partitions for this machine.
 */
public class SetPartitionAction extends CustomCodeAction
{
	// this will only be true for the first time install is run
	private static boolean firstTime = true;
	
    public SetPartitionAction() { }

    /*
     * This method will set a new partition to install into
     */
    public void install(InstallerProxy ip) throws InstallException
    {
    	InstallLogger.trace("SetPartitionAction",ip.getValue("trace.executeAction"),ip);
    	
    	// Reset first, so it reads NO_PARTITION when the list is empty or an error occurs.
    	ip.setVariable("$PARTITION_NUMBER$", "NO_PARTITION");
    	
    	try
    	{	
    		String partitionList = "";
    		if (firstTime)
    		{
    			firstTime = false;
    			
    			// A 64-bit install takes precedence over 32-bit. If neither is detected, the list
    			// stays empty.
    			if ("true".equalsIgnoreCase(ip.substitute("$DOMINO_W64_EXISTS$")) || "true".equalsIgnoreCase(ip.substitute("$DOMINO_W64_EXISTS_LEGACY$")))
        		{
    				partitionList = ip.substitute("$DOMINO_W64_PARTITIONS$");
        		}
        		else if ("true".equalsIgnoreCase(ip.substitute("$DOMINO_W32_EXISTS_LEGACY$")))
        		{
        			partitionList = ip.substitute("$DOMINO_W32_PARTITIONS$");
        		}
    			
    			if ("true".equalsIgnoreCase(ip.substitute("$DOMINO_PATH_EXISTS$")))
    				PartitionManager.dominoProgramDirectory = ip.substitute("$DOMINO_PATH$");
    			else
    			{
    				PartitionManager.dominoProgramDirectory = ip.substitute("$DEFAULT_DOMINO_DIRECTORY$");
    				File programDirectory = new File(PartitionManager.dominoProgramDirectory);
    				// if the default doesn't exist try the shared one
    				if (!programDirectory.exists() || !programDirectory.isDirectory())
    				{
    					programDirectory = new File(ip.substitute("$DEFAULT_DOMINO_DIRECTORY_LEGACY$"));
    					if (programDirectory.exists() && programDirectory.isDirectory())
    						PartitionManager.dominoProgramDirectory = ip.substitute("$DEFAULT_DOMINO_DIRECTORY_LEGACY$");
    				}
    			}
    		}
    		else
    			partitionList = ip.substitute("$PARTITION_LIST$");
		
    		StringTokenizer token = new StringTokenizer(partitionList,",");
    		// Takes just the first partition.
    		while (token.hasMoreTokens())
    		{
    			ip.setVariable("$PARTITION_NUMBER$", token.nextToken());
    			break;
    		}
    		
 		// get rid of first partition in a temp string
    		partitionList = "";
    		// The rest are saved with a trailing comma, for example "a,b,c" sets "a" and leaves
    		// "b,c,". The tokenizer skips the empty last token.
    		while (token.hasMoreTokens())
    			partitionList += token.nextToken() + ",";
    		
    		/*
    		 * Save the remaining partitions for the next run
    		 */
    		ip.setVariable("$PARTITION_LIST$",partitionList);
    	}
    	
    	catch(Exception ex)
    	{
			InstallLogger.logError(ip.getValue("trace.exceptionCaught"),ex,ip);
    	}
    	
    }
    
    public void uninstall(UninstallerProxy up) throws InstallException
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
