/*
 * Turns one problem report zip file into read-only details, and the constructor does all of the
 * work. It first takes the submitter and date from tokens of the file name. It then opens the zip,
 * picks a device name from the supplied DeviceType or from marker entries, and reads tpr.html or
 * tpr.txt into a string. For SyncML Android and Apple devices it also sets the automated and
 * filtered-out flags, and for Android it pulls a client version from android_appInfo.html.
 * Exceptions from zip handling are logged and mark the report corrupted rather than propagating,
 * so the getters return whatever was set before the failure.
 */
package com.pelrara.sync.tprm;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Represents the details of a given problem report file.
 * 
 */
public class TPR {

	/**
	 * Possible values of deviceName, returned by getDeviceName.
	 */
	public static final String DEVICE_ANDROID = "Android";
	public static final String DEVICE_APPLE = "Apple";
	public static final String DEVICE_WM = "Windows Mobile";
	public static final String DEVICE_WP = "Windows Phone";
    public static final String DEVICE_WINDOWS_MAIL = "Windows Mail";
	public static final String DEVICE_NOKIA = "Nokia";
	public static final String DEVICE_SERVER = "Server";

	/**
	 * Replaced by the text read from tpr.html or tpr.txt whenever either entry exists, even if
	 * that text is empty; kept only when neither entry exists or the zip cannot be opened.
	 */
	private String tprData = "No details provided."; // default for null
	/**
	 * Stays true only when tpr.html exists; it becomes false when the constructor falls back to
	 * tpr.txt, and also when that entry is missing too.
	 */
	private boolean tprDataIsHTML = true;
	/**
	 * Set when no marker entry or device flag matches, or when an exception escapes the zip
	 * handling.
	 */
	private boolean isCorrupted = false;
	private boolean isAuto = false;
	private boolean isFilteredOut = false;

	private final String submitter;
	private final File tprFile;
	private final String dateString;
	/**
	 * Starts as the server value, so it is still the server value if the zip cannot even be
	 * opened.
	 */
	private String deviceName = DEVICE_SERVER;
	/**
	 * Stays null unless the supplied DeviceType is an Android SyncML device and a version cell is
	 * found.
	 */
	private String clientVersion = null;

	/**
	 * Constructor
	 * 
	 * @param tpr the TPR file.
	 * @param deviceType the device type
	 */
	public TPR(File tpr, DeviceType deviceType) {

		this.tprFile = tpr;

		// Process the file name
		// Must be USERID_(xxDEVICETYPE_xxDEVICEID)_DATE
		// Or syncpropproblem_<userid>_[Outlook or Notes]_<locale>
		StringTokenizer st = new StringTokenizer(this.tprFile.getName(), "_.");
		int tokenCount = st.countTokens();

		// These calls are outside the try, so a name with fewer than two tokens makes the
		// constructor throw NoSuchElementException.
		this.submitter = st.nextToken();
		
		// Skips the device tokens between submitter and date. For example, "u_a_d.zip" gives 4
		// tokens, so "a" is skipped and the date is "d". With 5 or 6 tokens, two or three are
		// skipped. With any other count, the token right after the submitter becomes the date.
		if (4 == tokenCount) {
			st.nextToken();
		} 
		else if (5 == tokenCount) {
			st.nextToken();
			st.nextToken();
		} 
		else if (6 == tokenCount) {
			st.nextToken();
			st.nextToken();
			st.nextToken();
		}
		this.dateString = st.nextToken();

		ZipFile tprZip = null;
		try {
			tprZip = new ZipFile(this.tprFile.getPath());
			String htmlEncoding = "UTF-8";
			
			// Checks run in order and the first match wins, so a zip holding both logCat.txt and
			// log.html counts as Android. With a null DeviceType only the entry names decide.
			if (((null != deviceType) && deviceType.isAndroidSyncMLDevice())
						|| (null != tprZip.getEntry("logCat.txt"))
	                    || (null != tprZip.getEntry("android_appInfo.html"))
	                    || (null != tprZip.getEntry("android_logs.txt")) ) {
					this.deviceName = DEVICE_ANDROID;
			}
			else if (((null != deviceType) && deviceType.isSymbianDevice())
							|| (null != tprZip.getEntry("log.html"))){
					this.deviceName = DEVICE_NOKIA;
			}
			else if (((null != deviceType) && (deviceType.isAppleActiveSyncDevice() || deviceType.isAppleSyncMLDevice()))
							|| (null != tprZip.getEntry("ibm.log"))) {
					this.deviceName = DEVICE_APPLE;
			}
			else if (((null != deviceType) && deviceType.isWMDevice())
							|| (null != tprZip.getEntry("View_log.html"))) {
					this.deviceName = DEVICE_WM;
					// Only tpr.html is read with this encoding; tpr.txt is always read as UTF-8.
					htmlEncoding = "UTF-16LE"; // should this be the BE?
			}
			else if (((null != deviceType) && deviceType.isWPDevice())
						|| (null != tprZip.getEntry("wpCompanion.log"))) {
				this.deviceName = DEVICE_WP;
			}
            else if (((null != deviceType) && deviceType.isWindowsMailDevice())
                    || (null != tprZip.getEntry("wmCompanion.log"))) {
                this.deviceName = DEVICE_WINDOWS_MAIL;
            }
			else if (null != tprZip.getEntry("tpr.txt")) {
				this.deviceName = DEVICE_SERVER;
			} 
			else {
				// Invalid TPR File
				this.isCorrupted = true;
				// A report with no recognised marker is still read below; only the flag records
				// the problem.
				this.deviceName = TPR.DEVICE_SERVER; // TBD - how can we do better
			}

			// tpr.html is preferred over tpr.txt.
			ZipEntry tprEntry = tprZip.getEntry("tpr.html");
			if (null == tprEntry) {
				this.tprDataIsHTML = false;
				tprEntry = tprZip.getEntry("tpr.txt");
			}
			if (null != tprEntry){
				StringBuilder sb = new StringBuilder();
				BufferedReader br = null;
				try {
					String line;
					if (this.tprDataIsHTML) {
						br = new BufferedReader(new InputStreamReader(tprZip.getInputStream(tprEntry), htmlEncoding));
					}
					else {
						br = new BufferedReader(new InputStreamReader(tprZip.getInputStream(tprEntry), "UTF-8"));
					}
					// Lines are rejoined with CRLF between them and no trailing terminator,
					// because readLine drops whatever terminators the file used.
					int splitLineInt = 0;
					while ((line = br.readLine()) != null) {
						if (0 !=  splitLineInt) {
							sb.append("\r\n");
						}
						sb.append(line);
						splitLineInt ++; // non -zero if not the first line				    	
					}
				}
				catch (Exception e){
					// Ignore
					if (XLog.isLoggable(XLog.SEVERE)) {
						// A read failure is only logged. The lines read so far still become
						// tprData, and the report is not marked corrupted.
						XLog.zIMPLerror("com.pelrara.sync.tprm",
								"TPR",
								"<init>", 171, 0, "Error while reading in tpr.html or tpr.txt file", e);
					}
				}
				finally {
					if (null != br){
						try {
							br.close();
						}
						catch (IOException e) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.tprm",
										"TPR",
										"<init>", 183, 0, "Error while closing the input stream for reading in file", e);
								}
						}
					}
				}
				this.tprData = sb.toString();
				
				// auto check
				if (!this.tprData.isEmpty() && (null != deviceType)){
				    // The report is lowercased with the English locale so the markers match
				    // regardless of case, and any occurrence anywhere in the text counts.
				    if (deviceType.isAndroidSyncMLDevice() || deviceType.isAppleSyncMLDevice()){
                        String tprContentsLowerCase = this.tprData.toLowerCase(Locale.ENGLISH);
                        if ((-1 != tprContentsLowerCase.indexOf("description: <br/>automated:")   // Android auto TPR
                            || (-1 != tprContentsLowerCase.indexOf("description: <br/>lotusinstaller_automated")) // Android auto TPR
                            || (-1 != tprContentsLowerCase.indexOf("description: app crashed<br />")))) {    // IBM auto TPR
                            this.isAuto = true;
                        }
				    }
				}

				// Is this a filtered TPR in which we don't want to record its existence
				if (!this.tprData.isEmpty() && (null != deviceType)){
				    if (deviceType.isAndroidSyncMLDevice()){
                        // An empty configured regex turns filtering off. Otherwise find() tests
                        // for a match anywhere in the text, and a null pattern from the cache
                        // skips the test.
                        if (!"".equals(Configuration.NTS_TPR_REPORT_FILTER_ANDROID_REGEX.getString())) {
                            final Pattern filterAndroidRegExPattern =  ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_TPR_REPORT_FILTER_ANDROID_REGEX, true);
                            if (null != filterAndroidRegExPattern ) {
                                if (filterAndroidRegExPattern.matcher(this.tprData).find()) {
                                    // This is a filtered out Android TPR
                                    this.isFilteredOut = true;
                                }
                            }
                        }
				    }
                    else {
                        // Reached only for non-Android devices, so an Android report is tested
                        // against the Android pattern alone.
                        if (deviceType.isAppleSyncMLDevice()){
                            if (!"".equals(Configuration.NTS_TPR_REPORT_FILTER_IBM_APPLE_REGEX.getString())) {
                                final Pattern filterIBMAppleRegExPattern =  ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_TPR_REPORT_FILTER_IBM_APPLE_REGEX, true);
                                if (null != filterIBMAppleRegExPattern ) {
                                    if (filterIBMAppleRegExPattern.matcher(this.tprData).find()) {
                                        // This is a filtered out Apple IBM sync app TPR
                                        this.isFilteredOut = true;
                                    }
                                }
                            }
                        }         
                    }
				}
			}

			// Find the client version name if available for the case where this is an Android device report
			if ((null != deviceType) && deviceType.isAndroidSyncMLDevice()) {
				// Depends on the supplied DeviceType, not on detection from entry names, so a
				// report found Android only through its files gets no version.
				ZipEntry tprEntryAppInfo = tprZip.getEntry("android_appInfo.html");
				if (null != tprEntryAppInfo){
					StringBuilder sb = new StringBuilder();
					BufferedReader br = null;
					try {
						String line;
						// Here htmlEncoding is always UTF-8, because an Android DeviceType always
						// takes the first branch of the device checks.
						br = new BufferedReader(new InputStreamReader(tprZip.getInputStream(tprEntryAppInfo), htmlEncoding));
						int splitLineInt = 0;
						while ((line = br.readLine()) != null) {
							if (0 !=  splitLineInt) {
								sb.append("\r\n");
							}
							sb.append(line);
							splitLineInt ++; // non -zero if not the first line				    	
						}
					}
					catch (Exception e){
						// Ignore
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.tprm",
									"TPR",
									"<init>", 256, 0, "Error while reading in android_appInfo.html", e);
						}
					}
					finally {
						if (null != br){
							try {
								br.close();
							}
							catch (IOException e) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.tprm",
											"TPR",
											"<init>", 268, 0, "Error while closing the input stream for reading in file", e);
								}
							}
						}
					}
					String strAppInfo = sb.toString();
					try {
						// Processing of <td>Version Name</td><td>6.1.0.6</td> or <td>6.1.0.33</td> etc.
						int indexVersionName = strAppInfo.indexOf("Version Name"); // case sensitive
						if (-1 != indexVersionName) {
							int indexTDStart = strAppInfo.indexOf("<td>", indexVersionName); // case sensitive
							if (-1 != indexTDStart) {
								int indexTDFinish = strAppInfo.indexOf("</td>", indexTDStart); // case sensitive
								if (-1 != indexTDFinish) {
									this.clientVersion =  strAppInfo.substring(indexTDStart+4, indexTDFinish);
								}
							}
						}
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.tprm",
									"TPR",
									"<init>", 292, 0, "Error while trying to find the Version Name value in " + strAppInfo, e);
						}
					}
				}
			}

		} catch (Exception ex) {
			// Fields set before the failure, such as deviceName or partial tprData, keep their
			// values.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.tprm",
						"TPR",
						"<init>", 299, 0, "Error handling tprFile of " + this.tprFile, ex);
			}
			this.isCorrupted = true;
		} finally {
			// The zip is closed on every path, including after a failure to read an entry.
			if (null != tprZip){
				try{
					tprZip.close();
				}
				catch (IOException e){
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.tprm",
								"TPR",
								"<init>", 312, 0, "Error closing tprZip of " + tprZip, e);
					}
				}
			}
		}
	}

	/**
	 * Get the date when this report was received.
	 * 
	 * @return The date.
	 */
	public String getDate() {
		return this.dateString;
	}

	/**
	 * Rename this TPR.
	 * 
	 * @param newFile The new name.
	 * @return true if and only if the renaming succeeded; false otherwise
	 */
	public boolean rename(File newFile) {
		boolean isSuccess;
		// tprFile still points at the old path after a successful rename, so getFileName and
		// toString keep returning the old name.
		isSuccess = this.tprFile.renameTo(newFile);
		return isSuccess;
	}

	/**
	 * Get the submitter user name.
	 * 
	 * @return The user name.
	 */
	public String getSubmitter() {
		return this.submitter;
	}

	/**
	 * Get the contents of the report.
	 * 
	 * @return String contents.
	 */

	public String getContents() {
		return this.tprData;
	}
	
	public boolean isContentHTML() {
		// When false, the contents came from tpr.txt or were not found at all.
		return this.tprDataIsHTML;
	}

	public boolean isCorrupted() {
		return this.isCorrupted;
	}

	public boolean isAuto() {
		return this.isAuto;
	}

	public boolean isFilteredOut() {
		return this.isFilteredOut;
	}

	/**
	 * @return String representation of the TPR.
	 */
	@Override
	public String toString() {
		// Returns the same value as getFileName.
		return this.tprFile.getName();
	}

	public String getFileName() {
		return this.tprFile.getName();
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public String getClientVersion() {
		return this.clientVersion;
	}

}
