/*
 * Reports free disk space on the Domino data directory as RED or YELLOW status objects, comparing
 * it against configured percentage and gigabyte thresholds. It does the same for the log
 * directory, but only when that directory is configured to a non-default location. One shared
 * instance serves every caller, and getDelay asks for an hour between polls. For each directory
 * the percentage check and the gigabyte check run independently, so one directory can yield up to
 * two objects. A static test level, when set, replaces all disk checks with a fixed result.
 */
package com.pelrara.sync.admin.status.provider;

import com.pelrara.sync.admin.status.StatusID;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Status provider for available space on data and logging directories.
 * It's assumed that there are no subdirectories mounted across disks.
 */
public final class DiskSpaceStatus extends AbstractStatusProvider {
	/**
	 * Built once, eagerly; the private constructor means getInstance always hands back this
	 * object.
	 */
	private static final DiskSpaceStatus instance = new DiskSpaceStatus();
	//set this to non-null to have junit work properly
	private static StatusLevel junitLevel = null;
	
	/**
	 * No instantiations.
	 */
	private DiskSpaceStatus() {
		//Intentionally blank.
	}
	
	
	/**
	 * Returns the instance for the singleton.
	 */
    public static DiskSpaceStatus getInstance() {
		return instance;
    } //getInstance()
    
	
	/* (non-Javadoc)
	 * @see com.pelrara.sync.admin.status.provider.StatusProvider#getStatus()
	 */
	@Override
	public List<StatusObject> getStatus(boolean ignoreFilters) {
	    // Stays empty, never null, when no threshold is crossed, when every threshold is zero or
	    // when the test level is GREEN.
	    List<StatusObject> statusList = new ArrayList<StatusObject>();
	    
	    // A null test level selects the real disk checks; because the field is static,
	    // setJunitLevel changes this for every caller.
	    if (null == junitLevel) {
	        // A threshold of zero turns its check off, since free percentage and free gigabytes
	        // are never negative and so never fall below zero.
	        int redThresholdPct = Configuration.NTS_STATUS_DATA_DIR_FREE_PERCENTAGE_RED.getInt();
	        int yellowThresholdPct = Configuration.NTS_STATUS_DATA_DIR_FREE_PERCENTAGE_YELLOW.getInt();
	        int redThresholdMem = Configuration.NTS_STATUS_DATA_DIR_FREE_GIGABYTES_RED.getInt();
	        int yellowThresholdMem = Configuration.NTS_STATUS_DATA_DIR_FREE_GIGABYTES_YELLOW.getInt();
			// Holds the data directory only if it was actually measured; the log check below reads
			// it to skip a log directory that sits inside it.
			File dataDir = null;
	
			//check the Domino data directory
			if ((redThresholdPct > 0) ||
				(yellowThresholdPct > 0) ||
				(redThresholdMem > 0) ||
				(yellowThresholdMem > 0)) {
				boolean filtered = false;
				dataDir =  new File(Configuration.NTS_DIR_DOMINO_DATA.getString());
				if (dataDir.exists()) {
					long freeSpace = dataDir.getFreeSpace();
					// Three divisions by 1024 turn bytes into whole gibibytes, truncating: 10.9
					// GiB free gives 10.
					long freeGigSpace = freeSpace / 1024 / 1024 / 1024;
					long totalSpace = dataDir.getTotalSpace();
					// Multiplying by 100 before dividing keeps the integer result from dropping to
					// zero; 50 GiB free of 200 GiB total gives 25.
					int percentFree = (int)((freeSpace * 100) / totalSpace);
					// RED is tested first, so a directory below both percentage limits gets only
					// the RED object; with red 10 and yellow 20, 25 percent adds nothing and 15
					// percent adds YELLOW.
					if (percentFree < redThresholdPct) {
						String msgParms[] = {dataDir.getAbsolutePath(), Integer.toString(percentFree), Long.toString(redThresholdPct)};
						// The key joins the status ID with the absolute path, so the data and log
						// directories produce separate entries under the same ID.
						statusList.add(new StatusObject(StatusID.NTS_STATUS_DRIVE_CAPACITY_PCT, StatusLevel.RED, false, getClass().getName(), StatusID.NTS_STATUS_DRIVE_CAPACITY_PCT+dataDir.getAbsolutePath(), msgParms));
					} else if (percentFree < yellowThresholdPct) {
						String msgParms[] = {dataDir.getAbsolutePath(), Integer.toString(percentFree), Long.toString(yellowThresholdPct)};
						statusList.add(new StatusObject(StatusID.NTS_STATUS_DRIVE_CAPACITY_PCT, StatusLevel.YELLOW, false, getClass().getName(), StatusID.NTS_STATUS_DRIVE_CAPACITY_PCT+dataDir.getAbsolutePath(), msgParms));
					}
					// Independent of the percentage result above; 50 free GiB against a yellow
					// limit of 100 adds a YELLOW object even when the percentage check passed.
					if (freeGigSpace < redThresholdMem) {
						String msgParms[] = {dataDir.getAbsolutePath(), Long.toString(freeGigSpace), Long.toString(redThresholdMem)};
						statusList.add(new StatusObject(StatusID.NTS_STATUS_DRIVE_CAPACITY_GIG, StatusLevel.RED, false, getClass().getName(), StatusID.NTS_STATUS_DRIVE_CAPACITY_GIG+dataDir.getAbsolutePath(), msgParms));
					} else if (freeGigSpace < yellowThresholdMem) {
						String msgParms[] = {dataDir.getAbsolutePath(), Long.toString(freeGigSpace), Long.toString(yellowThresholdMem)};
						statusList.add(new StatusObject(StatusID.NTS_STATUS_DRIVE_CAPACITY_GIG, StatusLevel.YELLOW, false, getClass().getName(), StatusID.NTS_STATUS_DRIVE_CAPACITY_GIG+dataDir.getAbsolutePath(), msgParms));
					}
				}
				else {
					//missing data directory was not checked
					dataDir = null;
				}
			}
			
        	//check the log directory (if it were on a different disk)
        	if (!Configuration.LOGFILE_DIR.isDefaultValue()) {
        		// Reuses the threshold variables with the log directory's own settings, so the
        		// data thresholds no longer apply from here on.
        		redThresholdPct = Configuration.NTS_STATUS_LOG_DIR_FREE_PERCENTAGE_RED.getInt();
    	        yellowThresholdPct = Configuration.NTS_STATUS_LOG_DIR_FREE_PERCENTAGE_YELLOW.getInt();
    	        redThresholdMem = Configuration.NTS_STATUS_LOG_DIR_FREE_GIGABYTES_RED.getInt();
    	        yellowThresholdMem = Configuration.NTS_STATUS_LOG_DIR_FREE_GIGABYTES_YELLOW.getInt();
				if ((redThresholdPct > 0) ||
					(yellowThresholdPct > 0) ||
					(redThresholdMem > 0) ||
					(yellowThresholdMem > 0)) {
					boolean filtered = false;
					File logDir = new File(Configuration.LOGFILE_DIR.getString());
					// A missing log directory is only logged at FINEST and adds no status.
					if (!logDir.exists()) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.admin.status.provider", "DiskSpaceStatus", "getStatus", 135, 0, logDir.getAbsolutePath()+" does not exist.  Can't check for free space.");
						}
					} else if ((null != dataDir) && logDir.getAbsolutePath().startsWith(dataDir.getAbsolutePath())) {
						//already covered by the data directory check, just skip this one
						if (XLog.isLoggable(XLog.FINEST)) {
							// Reached when the log path begins with the measured data directory's
							// path; that disk was already reported above, so no second set of
							// objects is added.
							XLog.zIMPLfinest("com.pelrara.sync.admin.status.provider", "DiskSpaceStatus", "getStatus", 189, 0, logDir.getAbsolutePath()+" is a subdirectory in the data directory, skipping free space check.");
						}
					}
					else {
						// Same arithmetic and RED-before-YELLOW order as the data directory, keyed
						// by the log directory's path.
						long freeSpace = logDir.getFreeSpace();
						long freeGigSpace = freeSpace / 1024 / 1024 / 1024;
						long totalSpace = logDir.getTotalSpace();
						int percentFree = (int)((freeSpace * 100) / totalSpace);
						if (percentFree < redThresholdPct) {
							String msgParms[] = {logDir.getAbsolutePath(), Integer.toString(percentFree), Long.toString(redThresholdPct)};
							statusList.add(new StatusObject(StatusID.NTS_STATUS_DRIVE_CAPACITY_PCT, StatusLevel.RED, false, getClass().getName(), StatusID.NTS_STATUS_DRIVE_CAPACITY_PCT+logDir.getAbsolutePath(), msgParms));
						} else if (percentFree < yellowThresholdPct) {
							String msgParms[] = {logDir.getAbsolutePath(), Integer.toString(percentFree), Long.toString(yellowThresholdPct)};
							statusList.add(new StatusObject(StatusID.NTS_STATUS_DRIVE_CAPACITY_PCT, StatusLevel.YELLOW, false, getClass().getName(), StatusID.NTS_STATUS_DRIVE_CAPACITY_PCT+logDir.getAbsolutePath(), msgParms));
						}
						if (freeGigSpace < redThresholdMem) {
							String msgParms[] = {logDir.getAbsolutePath(), Long.toString(freeGigSpace), Long.toString(redThresholdMem)};
							statusList.add(new StatusObject(StatusID.NTS_STATUS_DRIVE_CAPACITY_GIG, StatusLevel.RED, false, getClass().getName(), StatusID.NTS_STATUS_DRIVE_CAPACITY_GIG+logDir.getAbsolutePath(), msgParms));
						} else if (freeGigSpace < yellowThresholdMem) {
							String msgParms[] = {logDir.getAbsolutePath(), Long.toString(freeGigSpace), Long.toString(yellowThresholdMem)};
							statusList.add(new StatusObject(StatusID.NTS_STATUS_DRIVE_CAPACITY_GIG, StatusLevel.YELLOW, false, getClass().getName(), StatusID.NTS_STATUS_DRIVE_CAPACITY_GIG+logDir.getAbsolutePath(), msgParms));
						}
					}
				}
        	}
        } else {
		    //junit testing, just cook up something to return
        	if (!StatusLevel.GREEN.equals(junitLevel)) {
				// Any non-GREEN test level yields exactly this one object with fixed parameters,
				// while GREEN yields an empty list.
				String msgParms[] = {"*** JUnit testing ****", Integer.toString(88)};
				StatusObject status = new StatusObject(StatusID.NTS_STATUS_DRIVE_CAPACITY_PCT, junitLevel, false, getClass().getName(), "*** JUnit testing ****", msgParms);
				statusList.add(status);
        	}
		}
	    return statusList;
	}	


	/* (non-Javadoc)
	 * @see com.pelrara.sync.admin.status.provider.StatusProvider#getDelay()
	 */
	@Override
	public long getDelay() {
		// Asks the status manager for an hour between polls.
		return StatusProvider.DELAY_ONE_HOUR;
	}


	/**
	 * Sets the junitLevel for testing.
	 * @param level
	 */
	public static void setJunitLevel(StatusLevel level) {
		// Applies to the shared instance for every caller; passing null sends getStatus back to
		// the real disk checks.
		junitLevel = level;
	}
}
