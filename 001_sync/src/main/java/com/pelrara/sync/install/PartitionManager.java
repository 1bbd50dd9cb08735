package com.pelrara.sync.install;

import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.Version;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A simple static Collection manager for the various Partitions in a
 * multi-Domino server environment. Allows storage and retrieval of Domino
 * Partition instances and persists them to the installer's registry.
 * 
 */
public final class PartitionManager {

	private static final String REGKEY ="Lotus.IBMLotusNotesTraveler";
	private static final String PARTITIONS = "Partitions";
	private static final String DATA_PATH = "DataPath";
	private static final String PROGRAM_PATH = "ProgramPath";
	private static final String INI_PATH = "NotesINIDir";
	private static final String SERVER_INSTALLED = "Server";
	private static final String SERVER_VERSION = "Server.Version";
	private static final String SERVER_BUILD = "Server.Build";
	/**
	 * This value is written to the registry as ProgramPath and is the fallback result of
	 * getStartupDirectory.
	 */
	public static String dominoProgramDirectory = "";

	// Hash map to hold the Partition objects keyed by partition number
	private static final Map<Integer, Partition> partitions = new HashMap<Integer, Partition>();

	// Static utility class, not instantiable
	private PartitionManager() {
	}

	/**
	 * Determine if the Partition Manager already has a reference to this
	 * Partition
	 * 
	 * @param number
	 *            - A Partition number
	 * @return TRUE if the Partition has already been stored in this Partition
	 *         Manager
	 */
	public static boolean hasKey(final Integer number) {
		return partitions.containsKey(number);
	}

	/**
	 * Determines if this data directory is already found in the list of
	 * partitions.
	 * 
	 * @param dataDirectory
	 *            - A data directory path String
	 * @return TRUE if a Partition already contains the specified value for a
	 *         Partitions data directory.
	 */
	public static boolean hasValue(final String dataDirectory) {
		return null != getPartition(dataDirectory);
	}

	/**
	 * Removes all the Partitions in this Partition Manager
	 */
	public static void removeAll() {
		partitions.clear();
	}

	/**
	 * @return the total number of Partitions stored in this Partition Manager
	 */
	public static int getPartitionCount() {
		return partitions.size();
	}

	/**
	 * @return the total number of Partitions with the server selected.
	 */
	public static int getPartitionServerCount() {
		int count = 0;
		Iterator<Partition> ps = getPartitionsByValue();
		while (ps.hasNext()) {
			Partition p = ps.next();
			if (p.serverInstalled)
				count++;
		}
		return count;
	}

	/**
	 * Retrieves a Partition via is ID
	 * 
	 * @param number
	 *            - An Integer Key for the Partition to retrieve
	 * @return Partition - if the key matches one in this Partition Manager
	 */
	public static Partition getPartition(final Integer number) {
		return partitions.get(number);
	}

	/**
	 * The idea behind this is to allow for accessing the Partitions by the data
	 * base directory because it will be unique.
	 * 
	 * @param dataDir
	 *            -A Partition Data directory
	 * @return Partition - The Partition with the datadirectory specified or
	 *         null if not found.
	 */
	public static Partition getPartition(final String dataDir) {
		Partition temp = null;
		// Get a collection of Partitions to search.
		Collection<Partition> valueCollection = partitions.values();
		Iterator<Partition> values = valueCollection.iterator();

		while (values.hasNext()) {
			temp = values.next();
			// The match ignores case, so "C:\Data" and "c:\data" find the same Partition. When
			// more than one matches, the first one in the map's iteration order wins.
			if (dataDir.equalsIgnoreCase(temp.dataDirectory))
				return temp;
		}
		// if not found return null.
		return null;
	}

	/**
	 * Stores a Partition within the Partition Manager
	 * 
	 * @param partition
	 *            - The Partition to store
	 */
	public static void setPartition(final Partition partition) {
		// Validation runs before the put, so a Partition that fails it never enters the map; a
		// Partition with the same number replaces the one already stored.
		partition.validate();
		partitions.put(partition.partitionNumber, partition);
	}

	/**
	 * Appends the specified map of Partitions to the already stored Partitions
	 * 
	 * @param map
	 *            - A Map of partitions
	 */
	public static void setPartitions(final HashMap<Integer, Partition> map) {
		// Entries go in without validate(), unlike setPartition, and any Partition already held
		// under the same number is replaced by the one from the map.
		partitions.putAll(map);
	}

	/**
	 * Sets the Partition uninstall flags for the Partitions passed in.
	 * 
	 * @param list
	 *            - An array of data directory Strings representing each
	 *            Partition to be uninstalled
	 */
	public static void setPartitionUninstallServerFlags(final Object[] list) {

		int size = list.length;
		for (int i = 0; i < size; i++) {

			// Each entry is cast to String and looked up by data directory, using the same
			// case-insensitive match as getPartition(String).
			Partition p = getPartition((String) list[i]);
			p.uninstallServer = true;

			setPartition(p);
		}
	}

	/**
	 * Sets the Partition Server uninstall flags to TRUE for all Partitions
	 * that have the server installed
	 */
	public static void setAllPartitionUninstallServerFlags() {
		Iterator<Partition> list = getPartitionsByValue();

		while (list.hasNext()) {
			Partition p = list.next();
			// Only partitions with the server installed are marked; all the others keep their
			// current flag.
			if (p.serverInstalled) {
				p.uninstallServer = true;
				setPartition(p);
			}
		}

	}

	/**
	 * Clears the Partition Server uninstall flags for all Partitions.
	 */
	public static void clearUninstallFlags() {
		Iterator<Partition> ps = getPartitionsByValue();
		while (ps.hasNext()) {
			Partition p = ps.next();
			// Flags are changed in place without going through setPartition, so no validation
			// runs.
			p.uninstallServer = false;
		}
	}

	/**
	 * @return the number of Partitions with the server installed that are not
	 *         marked for uninstall
	 */
	public static int remainingServerPartitions() {
		int count = 0;
		Iterator<Partition> list = getPartitionsByValue();

		while (list.hasNext()) {
			Partition p = list.next();
			// A partition counts only if its server is installed and it is not marked for
			// uninstall. This gives the number of server partitions left after the pending
			// uninstalls.
			if (p.serverInstalled && !p.uninstallServer)
				count++;
		}

		return count;
	}

	/**
	 * Removes the specified Partition
	 * 
	 * @param partition
	 *            - The Partition to remove
	 */
	public static void removePartition(final Partition partition) {
		removePartition(partition.partitionNumber);
	}

	/**
	 * Removes the specified Partition
	 * 
	 * @param number
	 *            - The Partition Number (Integer) to remove
	 */
	public static void removePartition(final Integer number) {
		partitions.remove(number);
	}

	/**
	 * Removes a Partition by database directory path
	 * 
	 * @param dataDir
	 */
	public static void removePartition(final String dataDir) {

		Partition p = getPartition(dataDir);

		removePartition(p.partitionNumber);
	}

	/**
	 * Gets an Iterator over the partition numbers
	 * 
	 * @return An iterator
	 */
	public static Iterator<Integer> getPartitionsByKey() {
		return partitions.keySet().iterator();
	}

	/**
	 * Gets an Iterator over the stored Partitions
	 * 
	 * @return An iterator
	 */
	public static Iterator<Partition> getPartitionsByValue() {
		return partitions.values().iterator();
	}

	// ***********************************************************************
	// **
	// ** Static methods to write/ read from persistence
	// **
	// ***********************************************************************

	/**
	 * Loads the partitions into the inventory.
	 * 
	 * @param logger
	 *            - Error logger
	 */
	private static void loadTravelerPartitions(CustomError logger) {
		try {
			InstallLogger.trace(
					"PartitionManager:loadTravelerPartitions:",
					"Entering function", logger);
			// if the registry key does not exist there is nothing to do
			if (RegistryManager.regKeyExists(REGKEY + "." + PARTITIONS, logger)) {
				String partitionList = RegistryManager.getPropertyKeyValue(
						REGKEY, PARTITIONS, logger);
				InstallLogger
						.trace(
								"PartitionManager:loadTravelerPartitions - Partition list:",
								partitionList, logger);
				// if the partition value does not exist there is nothing to load
				if (partitionList != null) {
					StringTokenizer list = new StringTokenizer(partitionList,
							",");

					while (list.hasMoreTokens()) {
						Partition partition = new Partition();
						// Each partition's values live under
						// "Lotus.IBMLotusNotesTraveler.<number>.<name>". For example, partition
						// 3's data path is read from Lotus.IBMLotusNotesTraveler.3.DataPath.
						partition.partitionNumber = Integer.valueOf(list
								.nextToken());
						partition.dataDirectory = RegistryManager
								.getPropertyKeyValue(REGKEY + "."
										+ partition.partitionNumber, DATA_PATH,
										logger);
						partition.notesINIDirectory = RegistryManager
								.getPropertyKeyValue(REGKEY + "."
										+ partition.partitionNumber, INI_PATH,
										logger);
						// Only the exact string "1" counts as installed; a missing value or any
						// other string loads as false.
						partition.serverInstalled = "1".equals(RegistryManager
								.getPropertyKeyValue(REGKEY + "."
										+ partition.partitionNumber,
										SERVER_INSTALLED, logger));

						// This goes through validate(), so an entry that fails validation throws
						// into the catch below. Partitions loaded before it stay in memory, and
						// the rest are skipped.
						setPartition(partition);
						InstallLogger.trace(
								"PartitionManager:loadTravelerPartitions - Partition loaded:",
								partition.toString(), logger);
					}
				}
			}
		} catch (Exception ex) {
			InstallLogger.logError("PartitionManager:loadTravelerPartitions",
					ex, logger);
		}
		InstallLogger.trace("PartitionManager:loadTravelerPartitions:",
				"Exiting function", logger);
	}

	/**
	 * This is the main method that writes the key List and individual key
	 * values
	 * 
	 * @param logger
	 *            - logs the behavior
	 */
	private static void storePartitions(CustomError logger, String versionNumber) {
		try {
			InstallLogger.trace("Partition Count: ",
					String.valueOf(getPartitionCount()), logger);

			// only overwrite if there are Domino instances found
			if (getPartitionCount() > 0) {

				// The list is built from two sources: registry entries that are not held in memory
				// come first, each followed by a comma, and then the in-memory numbers. For
				// example, registry "1,2,5" with memory {2, 3} gives "1,5," followed by the
				// in-memory numbers.
				StringBuilder newList = new StringBuilder(); // partition number list

				// keep any existing partitions that are not held in memory
				if (RegistryManager.regKeyExists(REGKEY + "." + PARTITIONS,
						logger)) {
					String partitionList = RegistryManager.getPropertyKeyValue(
							REGKEY, PARTITIONS, logger);

					if (partitionList != null) {
						StringTokenizer list = new StringTokenizer(
								partitionList, ",");

						while (list.hasMoreTokens()) {
							String token = list.nextToken();
							// A number already held in memory is skipped here and written later
							// from the in-memory copy, so it appears in the list only once.
							if (!hasKey(Integer.valueOf(token))) {
								newList.append(token).append(',');
							}
						}
					}
				}

				// Get my list to register
				Set<Integer> keySet = partitions.keySet();
				Iterator<Integer> keys = keySet.iterator();

				Properties props = RegistryManager.loadProperties(logger);
				InstallLogger.trace("Registry values read in: ",
						props.toString(), logger);

				// Enumerate through the partitions and add or update key entries
				while (keys.hasNext()) {

					Integer key = keys.next();
					String regKey = REGKEY + "." + key.toString();
					Partition partition = partitions.get(key);
					InstallLogger.trace("Registry partition number: ",
							key.toString(), logger);

					// only positive partition numbers are stored
					if (key > 0) {
						props.setProperty(regKey + "." + DATA_PATH,
								partition.dataDirectory);
						props.setProperty(regKey + "." + INI_PATH,
								partition.notesINIDirectory);
						props.setProperty(regKey + "." + SERVER_INSTALLED,
								partition.serverInstalled ? "1" : "0");

						// The single shared Server.Version is rewritten whenever any stored
						// partition has the server installed, and it takes the version passed in
						// by the caller.
						if (partition.serverInstalled) {
							props.setProperty(REGKEY + "." + SERVER_VERSION,
									versionNumber);
						}

						// if Website key exists then remove it
						if (props.containsKey(regKey + ".Website")) {
							props.remove(regKey + ".Website");
						}
						if (props.containsKey(REGKEY + ".Website.Version")) {
							props.remove(REGKEY + ".Website.Version");
						}

						// append the partition number to the partition list
						newList.append(key);
						if (keys.hasNext()) {
							newList.append(',');
						}
					}
				}
				// Build level and ProgramPath are written on every store, whatever the partitions
				// contain. ProgramPath takes the current value of dominoProgramDirectory.
				props.setProperty(REGKEY + "." + PARTITIONS,
						newList.toString());
				props.setProperty(REGKEY + "." + SERVER_BUILD,
						Version.getBuildLevel());
				props.setProperty(REGKEY + "." + PROGRAM_PATH,
						dominoProgramDirectory);
				// Nothing reaches the registry until this single store, so an exception thrown
				// earlier leaves the stored values as they were.
				RegistryManager.storeProperties(props, logger);
				InstallLogger.trace("Registry stored values: ",
						props.toString(), logger);
			}
		} catch (Exception ex) {
			InstallLogger.logError("PartitionManager:storePartitions", ex,
					logger);
		}
	}

	/**
	 * Deletes the entry associated with this partition.
	 * 
	 * @param partition
	 * @param logger
	 *            - logs the behavior
	 */
	private static void deletePartitionEntry(
			Partition partition,
			CustomError logger) {
		try {
			// Delete the partition if it exists
			RegistryManager.deleteRegistryStartingWithKey(REGKEY + "."
					+ partition.partitionNumber.toString(), logger);

			String partitionList = RegistryManager.getPropertyKeyValue(REGKEY,
					PARTITIONS, logger);
			StringTokenizer list = new StringTokenizer(partitionList, ",");
			StringBuilder newList = new StringBuilder();

			// keep every partition number except the deleted one
			while (list.hasMoreTokens()) {
				String token = list.nextToken();
				if (!token.equals(partition.partitionNumber.toString())) {
					newList.append(token);
					if (list.hasMoreTokens())
						newList.append(',');
				}
			}

			// if nothing is left then don't store the list and delete the key
			if (newList.length() == 0) {
				RegistryManager.deleteRegistryKey(REGKEY, logger);
				RegistryManager.deleteRegistryKey(REGKEY + "." + PARTITIONS,
						logger);
			} else {
				RegistryManager.setPropertyKeyValue(REGKEY, PARTITIONS,
						newList.toString(), logger);
			}

		} catch (Exception ex) {
			InstallLogger.logError("PartitionManager:deletePartitions", ex,
					logger);
		}
	}

	/**
	 * Get the ProgramPath registry key so that it can be set as a variable on
	 * the install panel.
	 * 
	 * @return
	 */
	public static String getProgramRegistryKey() {
		// The key is built from the same prefix and name that storePartitions uses to write
		// ProgramPath.
		return REGKEY + '.' + PROGRAM_PATH;
	}

	/**
	 * Get the ProgramPath registry value
	 * 
	 * @param logger
	 * @return
	 */
	public static String getProgramPath(CustomError logger) {
		String path = RegistryManager.getPropertyKeyValue(REGKEY, PROGRAM_PATH,
				logger);
		// An absent value comes back as "" rather than null, and getServerVersion and
		// getServerBuildNumber do the same.
		return (path != null) ? path : "";
	}

	// Walks up from the given directory until one containing a "bin"
	// directory is found
	public static String getStartupDirectory(String parentDirectory) {
		if ((parentDirectory == null) || (parentDirectory.isEmpty()))
			return dominoProgramDirectory;
		File dir = new File(parentDirectory);
		// A path that does not exist, or is not a directory, also ends the walk with
		// dominoProgramDirectory.
		if ((dir == null) || (!dir.exists()) || (!dir.isDirectory()))
			return dominoProgramDirectory;
		File binDir = new File(parentDirectory, "bin");
		if ((binDir == null) || (!binDir.exists()) || (!binDir.isDirectory()))
			return getStartupDirectory(dir.getParent());
		return binDir.getAbsolutePath();
	}

	/**
	 * Get the Server version value
	 * 
	 * @param logger
	 * @return
	 */
	public static String getServerVersion(CustomError logger) {
		String version = RegistryManager.getPropertyKeyValue(REGKEY,
				SERVER_VERSION, logger);
		return (version != null) ? version : "";
	}

	/**
	 * Get the Server build number
	 * 
	 * @param logger
	 * @return
	 */
	public static String getServerBuildNumber(CustomError logger) {
		String build = RegistryManager.getPropertyKeyValue(REGKEY,
				SERVER_BUILD, logger);
		return (build != null) ? build : "";
	}

	/**
	 * Describes all the partitions held in memory, one per line.
	 * 
	 * @return the partition descriptions
	 */
	public static String dumpPartitions() {

		StringBuilder buf = new StringBuilder();
		Iterator<Partition> list = getPartitionsByValue();

		while (list.hasNext()) {
			Partition p = list.next();
			// Each Partition is followed by ISyncConstants.LS, so the result also ends with one.
			buf.append(p.toString()).append(ISyncConstants.LS);
		}

		return buf.toString();
	}

	// Convenience methods for the three installer types.
	public static void loadTravelerPartitions(final InstallerProxy proxy) {
		// The registry file location must be set before loading, because the load reads through
		// RegistryManager.
		RegistryManager.setRegFileLocation(proxy
				.substitute("$REGISTRY_LOCATION$"), proxy
				.substitute("$NTS_INSTALL_INSTANCE$"), false,
				(CustomError) proxy.getService(CustomError.class));
		loadTravelerPartitions((CustomError) proxy.getService(CustomError.class));
	}

	public static void loadTravelerPartitions(final UninstallerProxy proxy) {

		RegistryManager.setRegFileLocation(proxy
				.substitute("$REGISTRY_LOCATION$"), proxy
				.substitute("$NTS_INSTALL_INSTANCE$"), false,
				(CustomError) proxy.getService(CustomError.class));

		loadTravelerPartitions((CustomError) proxy.getService(CustomError.class));
	}

	public static void loadTravelerPartitions(CustomCodePanelProxy proxy) {
		RegistryManager.setRegFileLocation(proxy
				.substitute("$REGISTRY_LOCATION$"), proxy
				.substitute("$NTS_INSTALL_INSTANCE$"), false,
				(CustomError) proxy.getService(CustomError.class));

		loadTravelerPartitions((CustomError) proxy.getService(CustomError.class));
	}

	public static void storePartitions(final InstallerProxy proxy) {

		// A true flag selects the registry file for writing, while loading and deleting pass
		// false. The instance name returned here is copied back into the installer variable only
		// when it is non-empty.
		String instance = RegistryManager.setRegFileLocation(proxy
				.substitute("$REGISTRY_LOCATION$"), proxy
				.substitute("$NTS_INSTALL_INSTANCE$"), true,
				(CustomError) proxy.getService(CustomError.class));
		storePartitions((CustomError) proxy.getService(CustomError.class), proxy
				.substitute("$PRODUCT_VERSION_NUMBER$"));
		if (!instance.isEmpty())
			proxy.setVariable("$NTS_INSTALL_INSTANCE$", instance);
	}

	public static void storePartitions(final UninstallerProxy proxy) {

		String instance = RegistryManager.setRegFileLocation(proxy
				.substitute("$REGISTRY_LOCATION$"), proxy
				.substitute("$NTS_INSTALL_INSTANCE$"), true,
				(CustomError) proxy.getService(CustomError.class));
		storePartitions((CustomError) proxy.getService(CustomError.class), proxy
				.substitute("$PRODUCT_VERSION_NUMBER$"));
		if (!instance.isEmpty())
			proxy.setVariable("$NTS_INSTALL_INSTANCE$", instance);
	}

	public static void storePartitions(final CustomCodePanelProxy proxy) {

		String instance = RegistryManager.setRegFileLocation(proxy
				.substitute("$REGISTRY_LOCATION$"), proxy
				.substitute("$NTS_INSTALL_INSTANCE$"), true,
				(CustomError) proxy.getService(CustomError.class));
		storePartitions((CustomError) proxy.getService(CustomError.class), proxy
				.substitute("$PRODUCT_VERSION_NUMBER$"));
		if (!instance.isEmpty())
			proxy.setVariable("$NTS_INSTALL_INSTANCE$", instance);
	}

	/**
	 * Delete the partition entry in registry.
	 * 
	 * @param partition
	 *            - object containing the partition data
	 * @param proxy
	 *            - installer proxy
	 */
	public static void deletePartitionEntry(Partition partition,
			InstallerProxy proxy) {

		RegistryManager.setRegFileLocation(proxy
				.substitute("$REGISTRY_LOCATION$"), proxy
				.substitute("$NTS_INSTALL_INSTANCE$"), false,
				(CustomError) proxy.getService(CustomError.class));
		deletePartitionEntry(partition, (CustomError) proxy.getService(CustomError.class));
	}

	/**
	 * Delete the partition entry in registry.
	 * 
	 * @param partition
	 *            - object containing the partition data
	 * @param proxy
	 *            - uninstall proxy
	 */
	public static void deletePartitionEntry(Partition partition,
			UninstallerProxy proxy) {

		RegistryManager.setRegFileLocation(proxy
				.substitute("$REGISTRY_LOCATION$"), proxy
				.substitute("$NTS_INSTALL_INSTANCE$"), false,
				(CustomError) proxy.getService(CustomError.class));
		deletePartitionEntry(partition, (CustomError) proxy.getService(CustomError.class));
	}

	/**
	 * Delete the partition entry in registry.
	 * 
	 * @param partition
	 *            - object containing the partition data
	 * @param proxy
	 *            - codepanel proxy
	 */
	public static void deletePartitionEntry(Partition partition,
			CustomCodePanelProxy proxy) {

		RegistryManager.setRegFileLocation(proxy
				.substitute("$REGISTRY_LOCATION$"), proxy
				.substitute("$NTS_INSTALL_INSTANCE$"), false,
				(CustomError) proxy.getService(CustomError.class));
		deletePartitionEntry(partition, (CustomError) proxy.getService(CustomError.class));
	}

}
