package com.pelrara.sync.tprm;

import java.io.File;

/**
 * All classes that implement this interface want to know when Problem Report
 * files have been received.
 * 
 */
public interface TPRHandlerExit {
	
	/**
	 * A problem report has been submitted.
	 * 
	 * @param submitter The submitter.
	 * @param deviceName The device type of the problem report 'Android' etc.
	 * @param reportClientVersion The reported client version for a problem report, null if not specified or not requested.
	 * @param reportCount The count of reports for this submitter.
	 * @param dateString The date string.
	 * @param reportContents contents of the problem report file
	 * @param reportFile File object for the received problem report
	 * @param reportFileName Name of the file of the problem report
	 */
	public void problemReportReceived(String submitter, String deviceName, String reportClientVersion, int reportCount, String dateString, String reportContents, File reportFile, String reportFileName );
}
