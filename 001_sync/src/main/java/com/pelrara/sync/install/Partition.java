package com.pelrara.sync.install;

import com.pelrara.sync.util.PropertyFileUtility;

import java.io.File;

/**
 * A server partition described by its data and notes.ini directories; validate() records whether
 * httpd.cnf and notes.ini were found.
 */
public class Partition {

	public Integer partitionNumber;
	public String dataDirectory = "";
	public String notesINIDirectory =""; 
	
	public boolean serverInstalled = false;
	public boolean httpdFound = false;
	public boolean notesINIFound = false;
	public boolean uninstallServer;
	
	/**
	 * Creates default Partition with
	 * <ul><li>PartitionNumber = 0
	 * 	   <li>DataDirectory = ""
	 * 	   <li>NotesINIDirectory = ""
	 * 	   <li>ServerInstalled = false
	 * </ul>
	 */
	protected Partition()
	{
		this(0, "", "", false);
		// validate() above took the first free number; 0 lets it read notes.ini's PartitionNumber
		// once the directories are set.
		partitionNumber = 0;
	}

	protected Partition(Integer PartitionNumber, String DataDirectory, boolean ServerInstalled)
	{
		this(PartitionNumber, DataDirectory, DataDirectory, ServerInstalled);
	}
	
	protected Partition(Integer PartitionNumber, String DataDirectory, String NotesINIDirectory, boolean ServerInstalled)
	{
		partitionNumber = PartitionNumber;
		dataDirectory = DataDirectory;
		notesINIDirectory = NotesINIDirectory;
		serverInstalled = ServerInstalled;
		uninstallServer = false;
		// validate() runs in the constructor, so the found flags reflect the file system at the
		// time the object is created.
		validate();
	}
	
	/**
	 * Valid only when both httpd.cnf and notes.ini were found.
	 */
	protected boolean isValid()
	{
		return httpdFound && notesINIFound;
	}
	
	protected boolean onlyNotesINImissing() {
		return httpdFound && !notesINIFound;
	}
	
	protected final boolean validate()
	{
		File httpdFile = new File(dataDirectory, "httpd.cnf");
		File notesINI = new File(notesINIDirectory, "notes.ini");
		
		if (httpdFile.exists() && httpdFile.isFile()) {
			httpdFound = true;
		}
		
		if (notesINI.exists() && notesINI.isFile()) {
			notesINIFound = true;
		} else {
			// Notes.ini might not be in the configured location.  Check in the data directory to see if it's there.
			File tempINI = new File(dataDirectory, "notes.ini");
			if (tempINI.exists() && tempINI.isFile()) {
				notesINIFound = true;
				notesINIDirectory = dataDirectory;
			}
		}		
		
		// Numbers of 0 or below are replaced by notes.ini's PartitionNumber when it is above 0, else
		// by the lowest number from 1 upward that is not yet a key in PartitionManager.
		if(partitionNumber<=0)
		{
		
			try
			{
				if(notesINIFound)
					partitionNumber = Integer.valueOf(PropertyFileUtility.getNotesINIProperty(notesINIDirectory + "/notes.ini", "PartitionNumber"));
			}
			catch(Exception e)
			{
			}
			finally
			{
				if(partitionNumber<=0)
				{
					int partNum = 1;
					while (PartitionManager.hasKey(partNum)) partNum++;
					partitionNumber = partNum;
				}
			}
			
		}
		return httpdFound & notesINIFound; 
	}	
	
	
	public String toString()
	{
		String LS = System.getProperty("line.separator");
		return "PartitionNumber="+partitionNumber+LS
			   +"DataDirectory="+dataDirectory+LS
			   +"NotesINIDirectory="+notesINIDirectory+LS
			   +"ServerInstalled="+serverInstalled+LS
			   +"httpdFound="+httpdFound+LS
			   +"notesINIFound="+notesINIFound;	
	}
}
