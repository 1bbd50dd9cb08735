package com.pelrara.sync.install;

import com.pelrara.sync.util.PropertyFileUtility;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

public class PartitionManagerAction extends CustomCodeAction
{
	public static final String OFFLINE_UTIL_FILE = "/traveler/util/travelerUtil";

	private static final String[] OFFLINE_UTIL_CONTENT_WIN =
		{
				"@echo off\n",
				"pushd \"$USER_MAGIC_FOLDER_11$\"\n",
				"setlocal\n",
				"set PATH=$USER_MAGIC_FOLDER_10$;$USER_MAGIC_FOLDER_12$;%PATH%\n",
				"\"$USER_MAGIC_FOLDER_10$\\jvm\\bin\\java.exe\" " +
					"-javaagent:\"$USER_MAGIC_FOLDER_10$\\Traveler\\lib\\traveler.jar\" " +
					"-cp \"$USER_MAGIC_FOLDER_10$\\Traveler\\lib\\*;$USER_MAGIC_FOLDER_10$\\ndext\\*\" " +
					"-Ddomino.data.dir=\"$USER_MAGIC_FOLDER_11$\" " +
					"com.pelrara.sync.util.OfflineUtilities \"$USER_MAGIC_FOLDER_10$\" \"$USER_MAGIC_FOLDER_11$\" \"$USER_MAGIC_FOLDER_12$\\notes.ini\" %*\n",
				"endlocal\n",
				"popd\n"
		};

	private static final String[] OFFLINE_UTIL_CONTENT_LINUX =
		{	"cd $USER_MAGIC_FOLDER_11$\n",
			"su -m -c " +
			"\"export LD_LIBRARY_PATH=$USER_MAGIC_FOLDER_10$ && " +
			"\\\"$USER_MAGIC_FOLDER_10$/jvm/bin/java\\\" " +
			"-javaagent:\\\"$USER_MAGIC_FOLDER_10$/Traveler/lib/traveler.jar\\\" " +
			"-cp \\\"$USER_MAGIC_FOLDER_10$/Traveler/lib/*:$USER_MAGIC_FOLDER_10$/ndext/*\\\" " +
			"-Djava.library.path=\\\"$USER_MAGIC_FOLDER_10$\\\" " +
			"-Ddomino.data.dir=\\\"$USER_MAGIC_FOLDER_11$\\\" " +
			"com.pelrara.sync.util.OfflineUtilities \\\"$USER_MAGIC_FOLDER_10$\\\" \\\"$USER_MAGIC_FOLDER_11$\\\" " +
					"\\\"$USER_MAGIC_FOLDER_12$/notes.ini\\\" $DOLLAR$*\" $LINUX_USER_NAME$\n",
			"cd $USER_MAGIC_FOLDER_11$/traveler/util\n" };

    private static final String[] OFFLINE_UTIL_CONTENT_AIX =
	{	"cd $USER_MAGIC_FOLDER_11$\n",
		"su $LINUX_USER_NAME$ -m -c " +
		"\"export LIBPATH=$USER_MAGIC_FOLDER_10$ && " +
		"\\\"$USER_MAGIC_FOLDER_13$/java\\\" " +
		"-javaagent:\\\"$USER_MAGIC_FOLDER_10$/Traveler/lib/traveler.jar\\\" " +
		"-cp \\\"$USER_MAGIC_FOLDER_10$/Traveler/lib/*:$USER_MAGIC_FOLDER_10$/ndext/*\\\" " +
		"-Djava.library.path=\\\"$USER_MAGIC_FOLDER_10$\\\" " +
		"-Ddomino.data.dir=\\\"$USER_MAGIC_FOLDER_11$\\\" " +
		"com.pelrara.sync.util.OfflineUtilities \\\"$USER_MAGIC_FOLDER_10$\\\" \\\"$USER_MAGIC_FOLDER_11$\\\" " +
				"\\\"$USER_MAGIC_FOLDER_12$/notes.ini\\\" $DOLLAR$*\"\n",
		"cd $USER_MAGIC_FOLDER_11$/traveler/util\n" };
	// end constant declarations

	public void install(InstallerProxy ip) throws InstallException
	{
		InstallLogger.trace("PartitionManagerAction", ip.getValue("trace.executeAction"), ip);

		try
		{
			// Look up the partition of the first selected data directory
			Partition firstValidPartition = PartitionManager.getPartition(ip.substitute("$USER_MAGIC_FOLDER_2$"));
			String saasInstaller = ip.substitute("$SAAS_INSTALLER$");
			String installerLocale = ip.substitute("$INSTALLER_LOCALE$");

			Iterator<Partition> partitions = PartitionManager.getPartitionsByValue();
			// The partitions are copied into vp first because removePartition() may change the
			// collection behind the iterator while the loop runs.
			Vector<Partition> vp = new Vector<Partition>();
			while (partitions.hasNext())
			{
				vp.add(partitions.next());
			}

			for (int i = 0; i < vp.size(); i++)
			{
				Partition p = vp.elementAt(i);

				if (p.httpdFound && p.notesINIFound)
				{
					// Only partitions other than the first selected data directory receive copies
					// of its Traveler maps, cfg files, client files, admin jar and
					// deviceConfig.dtd; the first partition is the source and is never copied onto
					// itself.
					if (firstValidPartition != null && !p.dataDirectory.equals(firstValidPartition.dataDirectory))
					{
						//copy existing traveler mail templates
						FileUtility.directoryCopy(firstValidPartition.dataDirectory + "/traveler/map", p.dataDirectory + "/traveler/map", ip);
						//copy existing traveler properties files
						File cfgdir = new File(firstValidPartition.dataDirectory + "/traveler/cfg");
						File files[] = cfgdir.listFiles();
						// listFiles() returns null when the cfg directory is missing or
						// unreadable, so the null check lets the loop simply copy nothing.
						for(int j=0; files != null && j < files.length; j++)
						{
							File f = files[j];
							String fname = f.getName();
							// Subdirectories are copied recursively and plain files one by one;
							// entries that do not exist or cannot be read are skipped.
							if(f.exists() && f.canRead() && f.isDirectory())
							{
								FileUtility.directoryCopy(f.getAbsolutePath(), p.dataDirectory + "/traveler/cfg/" + fname, ip);
							}
							else if(f.exists() && f.canRead())
							{
								FileUtility.copyFile(f, new File(p.dataDirectory + "/traveler/cfg/" + fname), ip);
							}
						}

						//copy existing travelerclients files
						FileUtility.directoryCopy(firstValidPartition.dataDirectory + "/domino/html/travelerclients", p.dataDirectory + "/domino/html/travelerclients",ip);
						FileUtility.copyFile(new File(firstValidPartition.dataDirectory + "/domino/workspace/applications/eclipse/plugins/com.pelrara.sync.traveler.admin.jar"),
								new File(p.dataDirectory + "/domino/workspace/applications/eclipse/plugins/com.pelrara.sync.traveler.admin.jar"),ip);
						FileUtility.copyFile(new File(firstValidPartition.dataDirectory + "/deviceConfig.dtd"),
								new File(p.dataDirectory,"deviceConfig.dtd"),ip);
					}
					p.serverInstalled = true;

					//create a travelerUtil[.cmd] file
					boolean isWindows = System.getProperty("os.name", "Win").contains("Win");
					boolean isAIX = System.getProperty("os.name", "Win").contains("AIX");
					String[] lines;
					if(isWindows)
						lines = OFFLINE_UTIL_CONTENT_WIN;
					else if(isAIX)
						lines = OFFLINE_UTIL_CONTENT_AIX;
					else
						lines = OFFLINE_UTIL_CONTENT_LINUX;
					// Folders 10, 11 and 12 are set per partition before the template lines are
					// substituted, so each partition's script carries its own data and notes.ini
					// directories; the order of these two steps must not be swapped.
					if("true".equalsIgnoreCase(saasInstaller))
					{
						//SaaS install: strip "_forward" from the paths to get the real ones
						ip.setVariable("$USER_MAGIC_FOLDER_10$", ip.substitute("$USER_MAGIC_FOLDER_1$").replace("_forward", ""));
						ip.setVariable("$USER_MAGIC_FOLDER_11$", p.dataDirectory.replace("_forward", ""));
						ip.setVariable("$USER_MAGIC_FOLDER_12$", p.notesINIDirectory.replace("_forward", ""));
					}
					else
					{
						//We are running in a traditional Linux/AIX/Windows Traveler environment
						ip.setVariable("$USER_MAGIC_FOLDER_10$", ip.substitute("$USER_MAGIC_FOLDER_1$"));
						ip.setVariable("$USER_MAGIC_FOLDER_11$", p.dataDirectory);
						ip.setVariable("$USER_MAGIC_FOLDER_12$", p.notesINIDirectory);
					}
					StringBuilder offlineUtilContent = new StringBuilder();
					// A line naming $LINUX_USER_NAME$ is pointed at this partition's own
					// $LINUX_USER_NAME_<n>$ variable only when that variable substitutes to a
					// non-empty value; otherwise the generic variable is left for substitute() to
					// resolve.
					for(String line : lines) {
						if(line.contains("$LINUX_USER_NAME$") && (null != ip.substitute("$LINUX_USER_NAME_"+p.partitionNumber+"$")) && !ip.substitute("$LINUX_USER_NAME_"+p.partitionNumber+"$").isEmpty() ){
							line = line.replace("$LINUX_USER_NAME$", "$LINUX_USER_NAME_"+p.partitionNumber+"$");
						}
						line = ip.substitute(line);
						offlineUtilContent.append(line);
					}
					// Only the Windows script gets the .cmd extension; the Linux and AIX scripts
					// use the bare file name.
					String utilFileName = isWindows ? p.dataDirectory + OFFLINE_UTIL_FILE + ".cmd" : p.dataDirectory + OFFLINE_UTIL_FILE;
					File utilFile = new File(utilFileName);
					FileUtility.writeFile(utilFile, offlineUtilContent.toString(), false, ip);

					//non-english language packs only get "LotusTraveler_xx.ntf" - it
					//should be copied as "LotusTraveler.ntf" and then the original deleted
					if(! "en".equalsIgnoreCase(installerLocale))
					{
						File template = new File(p.dataDirectory + "/traveler/map/LotusTraveler_" + installerLocale + ".ntf");
						if(template.exists() && template.isFile())
						{
							FileUtility.copyFile(template, new File(p.dataDirectory + "/traveler/map/LotusTraveler.ntf"), ip);
							FileUtility.deleteFile(template, ip);
						}
					}
				}
				else
				{
					// Unable to use this partition option
					PartitionManager.removePartition(p);
				}
			}

			InstallLogger.trace(ip.getValue("trace.validPartitions"), PartitionManager.dumpPartitions(), ip);
			PartitionManager.storePartitions(ip);
		}
		catch (Exception ex)
		{
			InstallLogger.logError(ip.getValue("trace.exceptionCaught"), ex, ip);
		}
	} // end install


	public void uninstall(UninstallerProxy up) throws InstallException
	{
		try
		{
			Iterator<Partition> partitions = PartitionManager.getPartitionsByValue();

			// Beware of deleting objects from iterators!
			// Thus, the partitions are first copied into vp
			Vector<Partition> vp = new Vector<Partition>();
			while (partitions.hasNext())
			{
				vp.add(partitions.next());
			}

			// Now process through the vector, and remove any partitions where uninstallServer is true
			for (int i = 0; i < vp.size(); i++)
			{
				Partition p = vp.elementAt(i);

				// Only partitions marked uninstallServer are cleared. Their files and
				// subdirectories are removed before the parent traveler directory, and their
				// stored entry and table entry are deleted last.
				if (p.uninstallServer)
				{
					FileUtility.deleteFile(new File(p.dataDirectory, "ntsclcache.nsf"), up);
					FileUtility.deleteFile(new File(p.dataDirectory, "ntsclcache.ntf"), up);
					FileUtility.deleteFile(new File(p.dataDirectory, "LotusTraveler.nsf"), up);
					FileUtility.deleteFile(new File(p.dataDirectory,"deviceConfig.dtd"),up);
					FileUtility.deleteDirectory(new File(p.dataDirectory, "traveler/ntsdb"), up);
					FileUtility.deleteDirectory(new File(p.dataDirectory, "traveler/cfg"), up);
					FileUtility.deleteDirectory(new File(p.dataDirectory, "traveler/map"), up);
					FileUtility.deleteDirectory(new File(p.dataDirectory, "domino/html/travelerclients"), up);
					FileUtility.deleteDirectory(new File(p.dataDirectory, "IBM_TECHNICAL_SUPPORT/traveler"), up);
					FileUtility.deleteFile(new File(p.dataDirectory, "domino/workspace/applications/eclipse/plugins/com.pelrara.sync.traveler.admin.jar"), up);
					//delete the remaining directories
					FileUtility.deleteDirectory(new File(p.dataDirectory, "traveler"), up);
					FileUtility.deleteDirectory(new File(p.dataDirectory, "domino/html/traveler/images"),up);
					// Remove the stored entry of this partition
					PartitionManager.deletePartitionEntry(p, up);
					// Also remove the entry from the partition table
					PartitionManager.removePartition(p);
				}
			}
			// Once done, if there are no partitions left, delete the
			// Traveler program files under the USER_MAGIC_FOLDER_1 directory,
			// otherwise store the remaining partitions
			if (PartitionManager.getPartitionCount() == 0)
			{
				String programDirectory = up.substitute("$USER_MAGIC_FOLDER_1$");

				FileUtility.deleteDirectory(new File(programDirectory, "Traveler"), up);
				FileUtility.deleteFile(new File(programDirectory, "traveler.jar"), up);
				FileUtility.deleteFile(new File(programDirectory, "ntraveler.exe"), up);
				FileUtility.deleteFile(new File(programDirectory, "traveler"), up);
				FileUtility.deleteFile(new File(programDirectory, "ntraveler.sym"), up);
				FileUtility.deleteFile(new File(programDirectory, "travelerca.dll"), up);
				FileUtility.deleteFile(new File(programDirectory, "libtravelerca.so"), up);
				FileUtility.deleteFile(new File(programDirectory, "travelerca.sym"), up);
				FileUtility.deleteFile(new File(programDirectory, "derby.jar"), up);
				FileUtility.deleteFile(new File(programDirectory,"deviceConfig.dtd"),up);

				RegistryManager.deleteRegistryFile((CustomError) up.getService(CustomError.class));

				//Remove this product's entry from the installer registry file
				scrubRegistry(up);

			}
			else
			{
				PartitionManager.storePartitions(up);
			}
		}
		catch (Exception ex)
		{
			InstallLogger.logError(up.getValue("trace.exceptionCaught"), ex, up);
		}
	} // end uninstall

	public String getInstallStatusMessage()
	{
		return "";
	} // end getInstallStatusMessage

	public String getUninstallStatusMessage()
	{
		return "";
	} // end getUninstallStatusMessage

	
	/**
	 * Rewrites the installer registry without this product's product element. Lines are copied to
	 * a temporary file, and from the line containing id="<PRODUCT_ID>" through the next line that
	 * trims to </product> (case-insensitive) nothing is copied. The match is by line, so the
	 * opening tag and the closing tag must each sit on their own line.
	 */
	public static void scrubRegistry(UninstallerProxy up)
	{
		boolean updated = false;
		try
		{
			String regLocation = up.substitute("$REGISTRY_LOCATION$");
			File regFile = new File(regLocation,".com.zerog.registry.xml");
			//if we don't have a registry
			if (! (regFile.exists() && regFile.isFile()))
				return;

			//create temporary file in the default temporary directory
			File newFile = File.createTempFile(regFile.getName(),null);

			//all output is to this file
		    PrintWriter output = new PrintWriter(new BufferedWriter
		    	(new FileWriter(newFile)));

		    //all input from original unaltered file
		    BufferedReader input = new BufferedReader(new FileReader(regFile)); 
		    
			String productID = up.substitute("$PRODUCT_ID$");
			boolean productTag = false;
			
			String line;
			while((line = input.readLine()) != null)
			{
				//we're copying everything except this product's "product" tag
				
				//if we are in the "product" tag, check for ending "product" tag
				if(productTag)
				{
					if("</product>".equalsIgnoreCase(line.trim()))
						productTag = false;
					//not copying anything in "product" tag
					continue;
				}
				
				//if this is the opening "product" tag, don't copy
				if(line.indexOf("id=\"" + productID + "\"") != -1)
				{
					productTag = true;
					updated = true;
					continue;
				}
			
				//all other lines not in the "product" tag is copied to new file
				output.println(line);				
			}
		
			//close the readers
			output.close();
			input.close();
		
			// The original file is overwritten only when the product element was found, so a
			// registry without it is left byte-for-byte unchanged.
			if(updated)
			{
				//copy temp file over registry file
				PropertyFileUtility.copyFile(newFile,regFile);				
			}
			// The temporary file is deleted whether or not it was copied over the registry.
			newFile.delete();
		
		}
		catch(Exception ex)
		{
			InstallLogger.logError("FileUtility:scrubRegistry", ex, (CustomError)up.getService(CustomError.class));
		}						
	}

} // end PartitionManagerAction class
