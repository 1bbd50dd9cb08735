package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import lotus.domino.Session;

import org.eclipse.osgi.framework.internal.core.BundleURLConnection;

public final class Version implements Serializable {

    private static final long serialVersionUID = 2345531971317903186L;

    private static final List<String> Install_Type_Description = new ArrayList<String>();

    // Version
    private static final String majorVersion = "14";
    private static final String minorVersion = "0";
    private static final String revisionVersion = "0";
    private static final String maintVersion = "2";
    private static final String minTravelerVersion = "9.0.1";

    private static final List<String> validDominoVersions = new ArrayList<String>();
    private static final String defaultDominoVersion = "14.0.0";
    private static final String defaultSCNDominoVersion = "2.0.1";

    // Version can be updated for JUnit test purposes only
    private static String majorVersionOverride = null;
    private static String minorVersionOverride = null;
    private static String revisionVersionOverride = null;
    private static String maintVersionOverride = null;

    // UTC time of form "yyyyMMddHHmm"
    private static String buildLevel = "202502121820";

    private static String expectedDominoVersion = defaultDominoVersion;

    private static String detectedTravelerInstanceVersion = "Unknown";

    private static String dominoVersion = "Unknown";
    private static String dominoOS = "Unknown";
    private static String numberProcessor = "";
    private static String dominoInstallType = "Unknown";
    // strings for identifying different VM environments
    private static final String VMWare = "vmware";
    private static final String VMToolsD = "vmtoolsd";
    private static final String Xen = "xen";
    private static final String XenBus = "xenbus";
    private static final String Amazon = "amazon";
    private static Thread threadCalculateIsRunningOnVM = null;
    public static final String THREAD_NAME_VERSION_IS_RUNNING_ON_VM = "VersionCalcIsVM";
    static boolean isRunningOnVMSet = false;
    static boolean isRunningOnVM = false;
    public static final int ON_VM_TBD = -1;
    public static final int ON_VM_FALSE = 0;
    public static final int ON_VM_TRUE = 1;
    public static final String BUILD_UNKNOWN = "????????????";
    // Runtime build information that is private, candidate build or development build
    private static String BUILD_PRIVATE_DATE;
    private static String BUILD_PRIVATE_BY;
    private static String BUILD_TYPE;

    static {
        Install_Type_Description.add("Designer License");
        Install_Type_Description.add("Administration License");
        Install_Type_Description.add("Designer and Administration License");
        Install_Type_Description.add("Domino Mail Server License");
        Install_Type_Description.add("Domino Enterprise Server License");
        Install_Type_Description.add("Domino Application Server License");
        Install_Type_Description.add("Notes Client License");
        Install_Type_Description.add("Notes lite License");
        validDominoVersions.add("9.0.1");
        validDominoVersions.add("10.0.0");
        validDominoVersions.add("10.0.1");
        validDominoVersions.add("11.0.0");
        validDominoVersions.add("11.0.1");
        validDominoVersions.add("12.0.0");
        validDominoVersions.add("12.0.1");
        validDominoVersions.add("12.0.2");
        validDominoVersions.add("14.0.0");
        validDominoVersions.add("2.0.1");
        try {
            // Reads Built-Date, Built-By and Build-Type from the manifest of the jar that holds
            // this class. It tries a plain jar URL first, then an Equinox bundle URL, then a newer
            // Eclipse bundle URL. If none works, the three fields stay null and getBuildLevel
            // leaves them out.
            URL res = Version.class.getResource(Version.class.getSimpleName() + ".class");
            Attributes attributes = null;
            try {
                // this will only work on a jar file
                JarURLConnection conn = (JarURLConnection) res.openConnection();
                Manifest manifest = conn.getManifest();
                attributes = manifest.getMainAttributes();
            } catch (Exception e1) {
                // try to get attributes for Equinox OSGi jar file
                try {
                    BundleURLConnection bconn = (BundleURLConnection) res.openConnection();
                    URL res2 = bconn.getLocalURL();

                    JarURLConnection conn = (JarURLConnection) res2.openConnection();
                    Manifest manifest = conn.getManifest();
                    attributes = manifest.getMainAttributes();
                } catch (NoClassDefFoundError | Exception e2) {
                    // this will only work on a jar file with a reference to a bundle for Equinox OSGi jar file
                }
                // try to get attributes for the newer Eclipse platform OSGi bundle
                if (null == attributes) {
                    try {
                        org.eclipse.osgi.storage.url.BundleURLConnection bconn = (org.eclipse.osgi.storage.url.BundleURLConnection) res
                                .openConnection();
                        URL res2 = bconn.getLocalURL();

                        JarURLConnection conn = (JarURLConnection) res2.openConnection();
                        Manifest manifest = conn.getManifest();
                        attributes = manifest.getMainAttributes();
                    } catch (NoClassDefFoundError | Exception e2) {
                        // this will only work on a jar file with a reference to a bundle for the newer Eclipse platform
                    }
                }
            }
            if (null != attributes) {
                // Runtime build information that is private, candidate build or development build
                String builtDate = attributes.getValue("Built-Date");
                // An empty manifest value is stored as null, so later code only has to check one
                // "absent" case.
                if (null != builtDate && !builtDate.isEmpty()) {
                    BUILD_PRIVATE_DATE = builtDate;
                } else {
                    BUILD_PRIVATE_DATE = null;
                }
                String builtBy = attributes.getValue("Built-By");
                if (null != builtBy && !builtBy.isEmpty()) {
                    BUILD_PRIVATE_BY = builtBy;
                } else {
                    BUILD_PRIVATE_BY = null;
                }
                String buildType = attributes.getValue("Build-Type");
                if (null != buildType && !buildType.isEmpty()) {
                    BUILD_TYPE = buildType;
                } else {
                    BUILD_TYPE = null;
                }
            }
        } catch (Exception ex2) {
            BUILD_PRIVATE_DATE = null;
            BUILD_PRIVATE_BY = null;
            BUILD_TYPE = null;
        }
    }

    private Version() {
        // not instantiable
    }

    public static void initialize(final Session notesSession, final File fNotesIni) {
        // Domino version (from NotesSession object or notes.ini)
        String osName = System.getProperty("os.name", "Win");
        // Starts the VM check in the background first, so that it can run while the other lookups
        // happen. getDominoPlatform may then wait for it.
        calculateIsRunningOnVM(osName);
        try {
            if (null != notesSession) {
                dominoVersion = notesSession.getNotesVersion();
            } else if (null != fNotesIni) {
                dominoVersion = PropertyFileUtility.getNotesINIProperty(fNotesIni, "FaultRecovery_Build");
            }
            // The lookups may return null, and the trim is skipped in that case. dominoVersion may
            // then stay null rather than "Unknown".
            if (null != dominoVersion) {
                dominoVersion = dominoVersion.trim();
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "Version", "initialize", 270, 0,
                        "Exception trying to get the Domino version", ex);
            }
        }

        // Expected Domino version
        try {
            // Uses the system property when it is set, otherwise falls back to the default.
            expectedDominoVersion = System.getProperty("domino.expected.version", defaultDominoVersion);
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.util", "Version", "initialize", 280, 0,
                        "Exception trying to get the Expected Domino version", ex);
            }
        }

        // Get detected Traveler instance version only if running on an iSeries.
        try {
            if (osName.contains("OS/400")) {
                if (null != notesSession) {
                    detectedTravelerInstanceVersion = notesSession.getEnvironmentString("NTS_BUILD", true);
                } else if (null != fNotesIni) {
                    detectedTravelerInstanceVersion = PropertyFileUtility.getNotesINIProperty(fNotesIni, "NTS_BUILD");
                }
                if (null != detectedTravelerInstanceVersion && !detectedTravelerInstanceVersion.isEmpty()) {
                    // Keeps the text after "for Domino" plus one separator character. If the
                    // marker is missing, indexOf returns -1 and the cut starts at index "for
                    // Domino".length(), which is 10.
                    detectedTravelerInstanceVersion = detectedTravelerInstanceVersion.substring(
                            detectedTravelerInstanceVersion.indexOf("for Domino") + "for Domino".length() + 1);
                    detectedTravelerInstanceVersion = detectedTravelerInstanceVersion.trim();
                }
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.util", "Version", "initialize", 307, 0,
                        "Exception trying to get the Detected Traveler instance version", ex);
            }
        }

        // Number of Processors
        try {
            Runtime runtime = Runtime.getRuntime();
            numberProcessor = Integer.toString(runtime.availableProcessors());
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", "Version", "initialize", 316, 0,
                        "Exception trying to get the number of processors", ex);
            }
        }

        // Domino operating system information - OS name/version (sample, "Windows XP (x86)"
        try {
            dominoOS = (null == notesSession) ? (osName + "/" + System.getProperty("os.arch", "Unknown"))
                    : notesSession.getPlatform().trim();
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", "Version", "initialize", 326, 0,
                        "Exception trying to get the Domino operating system information", ex);
            }
        }

        // Domino install type description
        try {
            String installTypeStr = null;
            if (null != notesSession) {
                // get environment string 'InstallType'
                installTypeStr = notesSession.getEnvironmentString("InstallType", true);
            } else if (null != fNotesIni) {
                installTypeStr = PropertyFileUtility.getNotesINIProperty(fNotesIni, "InstallType");
            }

            if (null != installTypeStr && !installTypeStr.isEmpty()) {
                try {
                    Integer installType = Integer.parseInt(installTypeStr);
                    StringBuilder sbInstallType = new StringBuilder();
                    // Only indexes 0 to 7 map to a description. Any other number gives "Unknown
                    // (n)". Example: "4" gives "Domino Enterprise Server License (4)".
                    if (null != installType && 0 <= installType && installType < Install_Type_Description.size()) {
                        sbInstallType.append(Install_Type_Description.get(installType));
                    } else {
                        sbInstallType.append("Unknown");
                    }
                    sbInstallType.append(" (").append(installType).append(')');
                    dominoInstallType = sbInstallType.toString();
                } catch (Exception e1) {
                    // not a number, use the raw value
                    dominoInstallType = installTypeStr;
                }
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", "Version", "initialize", 369, 0,
                        "Exception trying to get environment value InstallType", ex);
            }
        }
    }

    // Only used for unit testing
    public static void setVersion_JUnitOnly(String _majorVersion, String _minorVersion, String _revisionVersion,
            String _maintVersion) {
        majorVersionOverride = _majorVersion;
        minorVersionOverride = _minorVersion;
        revisionVersionOverride = _revisionVersion;
        maintVersionOverride = _maintVersion;
        // Also pins the build level to a fixed numeric value, so that tests get predictable build
        // output.
        buildLevel = "201406131647";
    }

    // Only used for unit testing
    public static void setDominoVersion_JUnitOnly(String version) {
        dominoVersion = version;
    }

    // Only used for unit testing
    public static void setExpectedDominoVersion_JUnitOnly(String version) {
        expectedDominoVersion = version;
    }

    // Only used for unit testing
    public static void reset_JUnitOnly() {
        majorVersionOverride = null;
        minorVersionOverride = null;
        revisionVersionOverride = null;
        maintVersionOverride = null;
        buildLevel = "202502121820";

        expectedDominoVersion = defaultDominoVersion;
        detectedTravelerInstanceVersion = "Unknown";

        dominoVersion = "Unknown";
        dominoOS = "Unknown";
        numberProcessor = "";
        dominoInstallType = "Unknown";

        // Clears the VM state, but does not stop a check thread that is still running. That thread
        // can still set the flags afterwards.
        threadCalculateIsRunningOnVM = null;
        isRunningOnVMSet = false;
        isRunningOnVM = false;
    }

    public static String getMajorVersion() {
        if (null != majorVersionOverride) {
            return majorVersionOverride;
        }
        return majorVersion;
    }

    public static String getMinorVersion() {
        if (null != minorVersionOverride) {
            return minorVersionOverride;
        }
        return minorVersion;
    }

    public static String getRevisionLevel() {
        if (null != revisionVersionOverride) {
            return revisionVersionOverride;
        }
        return revisionVersion;
    }

    public static String getMaintenanceLevel() {
        if (null != maintVersionOverride) {
            return maintVersionOverride;
        }
        return maintVersion;
    }

    public static String getBuildLevel() {
        // check if buildLevel has a value that can be a valid Long (UTC time of
        // form "yyyyMMddHHmm")
        StringBuilder sb = new StringBuilder(128);
        boolean isPrivate = false;
        try {
            Long.valueOf(buildLevel);
        } catch (NumberFormatException nfe) {
            isPrivate = true;
        }
        if (!isPrivate) {
            sb.append(buildLevel);
        } else {
            if (null != BUILD_PRIVATE_DATE && !BUILD_PRIVATE_DATE.isEmpty()) {
                sb.append(BUILD_UNKNOWN);
                sb.append('-').append(BUILD_PRIVATE_DATE);
            } else {
                sb.append(BUILD_UNKNOWN);
            }
        }
        if (null != BUILD_TYPE && !BUILD_TYPE.isEmpty()) {
            sb.append('_').append(BUILD_TYPE);
        }
        if (isPrivate && null != BUILD_PRIVATE_BY && !BUILD_PRIVATE_BY.isEmpty()) {
            sb.append('_').append(BUILD_PRIVATE_BY);
        }
        return sb.toString();
    }

    // Returns the version followed by " Build " and the build level
    public static String getVersion() {
        return getMajorVersion() + '.' + getMinorVersion() + '.' + getRevisionLevel() + '.' + getMaintenanceLevel()
                + " Build " + getBuildLevel();
    }

    // Returns the version without the build level
    public static String getVersionWithoutBuild() {
        return getMajorVersion() + '.' + getMinorVersion() + '.' + getRevisionLevel() + '.' + getMaintenanceLevel();
    }

    // Returns the version with the build level appended, e.g. "14.0.0.2.202502121820"
    public static String getVersionWithBuild() {
        return getMajorVersion() + '.' + getMinorVersion() + '.' + getRevisionLevel() + '.' + getMaintenanceLevel()
                + '.' + getBuildLevel();
    }

    // Domino version
    public static String getDominoVersion() {
        return dominoVersion;
    }

    /**
     * Returns the Domino version string parsed using the {@link Version#parseDominoVersionString} method.
     *
     * @return The parsed Domino version string.
     */
    public static String getParsedDominoVersion(boolean includeFixpack) {
        return parseDominoVersionString(dominoVersion, includeFixpack);
    }

    // Domino platform
    public static String getDominoPlatform(Locale locale, boolean isWaitForVMCheck) {
        int isVM = isRunningOnVM(isWaitForVMCheck);
        // Without a processor count, the platform text shows only the OS, with a VM note when the
        // VM state is unknown or true. With a count, the processors message variants are used.
        if (null == numberProcessor || numberProcessor.isEmpty()) {
            // no processor count available, display without it
            // display with virtual machine if known
            if (ON_VM_TBD == isVM) {
                return MsgResource.getDeviceMessage("ESM_WEB_STR_DOMINO_PLATFORM_WITH_OS_VMTBD", locale, dominoOS);
            } else if (ON_VM_TRUE == isVM) {
                return MsgResource.getDeviceMessage("ESM_WEB_STR_DOMINO_PLATFORM_WITH_OS_VM", locale, dominoOS);
            }
            return dominoOS;
        }
        // display with virtual machine if known
        if (ON_VM_TBD == isVM) {
            return MsgResource.getDeviceMessage("ESM_WEB_STR_DOMINO_PLATFORM_WITH_OS_VMTBD_PROCESSORS", locale,
                    dominoOS, numberProcessor);
        } else if (ON_VM_TRUE == isVM) {
            return MsgResource.getDeviceMessage("ESM_WEB_STR_DOMINO_PLATFORM_WITH_OS_VM_PROCESSORS", locale, dominoOS,
                    numberProcessor);
        }
        return MsgResource.getDeviceMessage("ESM_WEB_STR_DOMINO_PLATFORM_WITH_OS_PROCESSORS", locale, dominoOS,
                numberProcessor);
    }

    private static void calculateIsRunningOnVM(final String osName) {
        if (null != osName && !osName.contains("OS/400")) {
            // Runs on its own thread because "systeminfo" or "ps -e" can be slow. isRunningOnVMSet
            // is set in finally, so waiters are released even when the command fails. The flags
            // are plain static fields shared between threads.
            threadCalculateIsRunningOnVM = new Thread() {
                @Override
                public void run() {
                    try {
                        if (osName.contains("Win")) {
                            Process p = Runtime.getRuntime().exec("systeminfo");
                            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                            String line;
                            while (null != (line = input.readLine())) {
                                line = line.toLowerCase(Locale.ENGLISH);
                                if (line.contains("system manufacturer:")) {
                                    // On Windows, only the "System Manufacturer:" line of
                                    // systeminfo is checked. The output is lower-cased first, so
                                    // these matches do not depend on case.
                                    if (line.contains(VMWare) || line.contains(Xen) || line.contains(Amazon)) {
                                        isRunningOnVM = true;
                                        break;
                                    }
                                }
                            }
                            input.close();
                        } else if (!osName.contains("OS/400")) {
                            Process p = Runtime.getRuntime().exec("ps -e");
                            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                            String line;
                            while (null != (line = input.readLine())) {
                                line = line.toLowerCase(Locale.ENGLISH);
                                // On other systems, any process line that names VMware tools or
                                // the Xen bus marks the machine as a VM.
                                if (line.contains(VMWare) || line.contains(VMToolsD) || line.contains(XenBus)) {
                                    isRunningOnVM = true;
                                    break;
                                }
                            }
                            input.close();
                        }
                    } catch (Exception ex) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.util", "Version", "run", 691, 0,
                                    "Exception trying to determine if the machine is a VM or not", ex);
                        }
                    } finally {
                        // done with this logic
                        isRunningOnVMSet = true;
                    }
                }
            };
            threadCalculateIsRunningOnVM.setName(THREAD_NAME_VERSION_IS_RUNNING_ON_VM);
            threadCalculateIsRunningOnVM.start();
        } else {
            // done, don't have to check
            isRunningOnVMSet = true;
        }
    }

    /**
     * Returns if running on a VM.
     * <p>
     * True means running on a VM.
     * <p>
     * False means not running on a VM.
     * <p>
     * TBD means the answer is still being calculated and is unknown at this time.
     *
     * @param isWaitForVMCheck
     *            whether to wait for the VM check to finish
     * @return A ON_VM_TBD. ON_VM_FALSE, or ON_VM_TRUE value for if running on a VM or not
     */
    public static int isRunningOnVM(boolean isWaitForVMCheck) {
        // Waits only if asked, the result is not ready yet, and a check thread exists. The wait
        // polls every 100 ms for at most 300 tries, which is about 30 seconds. An interrupt stops
        // the wait early.
        if (isWaitForVMCheck && !isRunningOnVMSet && null != threadCalculateIsRunningOnVM) {
            // wait at most 30 seconds (if something stuck or hanging)
            int retryCount = 300;
            while (!isRunningOnVMSet && 0 < retryCount--) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    break;
                }
            }
        }
        // Still not done means ON_VM_TBD. The timeout is logged only when the caller actually
        // waited for the thread.
        if (!isRunningOnVMSet) {
            if (isWaitForVMCheck && null != threadCalculateIsRunningOnVM && XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "Version", "isRunningOnVM", 734, 0,
                        "Timed out calculating if running on a VM or not");
            }
            return ON_VM_TBD;
        }
        return isRunningOnVM ? ON_VM_TRUE : ON_VM_FALSE;
    }

    public static String getNumberOfProcessors() {
        return numberProcessor;
    }

    // Domino operating system information - OS name/version (sample, "Windows XP (x86)"
    public static String getDominoOS() {
        return dominoOS;
    }

    // Domino install type description
    public static String getDominoInstallType() {
        return dominoInstallType;
    }

    public static String getMinTravelerVersion() {
        return minTravelerVersion;
    }

    /**
     * Returns the supported Domino version list.
     *
     * @return The supported Domino version list.
     */
    public static String getSupportedDominoVersions() {
        // Works on a copy, so removing "2.0.1" outside a LotusLive install never changes
        // validDominoVersions.
        List<String> supportedDominoVersions = new ArrayList<String>();
        supportedDominoVersions.addAll(validDominoVersions);
        if (!Configuration.isInstallLotusLive()) {
            // If not Lotus Live offering, then remove Domino versions for Lotus Live
            supportedDominoVersions.remove("2.0.1");
        }
        // Returns the list's toString form, such as "[9.0.1, 10.0.0, ...]". Callers test
        // membership with String.contains, so a version that is a substring of a listed one also
        // matches.
        return supportedDominoVersions.toString();
    }

    public static String getDefaultDominoVersion() {
        return defaultDominoVersion;
    }

    public static String getDefaultSCNDominoVersion() {
        return defaultSCNDominoVersion;
    }

    public static String getExpectedDominoVersion() {
        return expectedDominoVersion;
    }

    /**
     * Determines if version string is an expected Domino version.
     *
     * @param version
     *            The Domino version to check.
     * @return true if version is an expected Domino version, false otherwise.
     */
    public static boolean isExpectedDominoVersion(final String version) {
        if (null == version || version.isEmpty()) {
            return false;
        }

        String firstDigitsOfVersion = null;
        try {
            // Only the first three sections are compared. For example, "14.0.0FP1" matches when
            // the expected version is "14.0.0".
            firstDigitsOfVersion = getFirstDigitsOfVersion(version, 3);

            return (0 == versionCompare(expectedDominoVersion, firstDigitsOfVersion));
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "Version", "isExpectedDominoVersion", 847, 0,
                        "Exception trying to determine if " + version + " is an expected Domino version ("
                                + expectedDominoVersion + ") based on the first digits (" + firstDigitsOfVersion + ")",
                        ex);
            }
        }
        return false;
    }

    /**
     * Determines if a des release is a valid Domino version (compatible with Traveler's supported list).
     *
     * @param dominoVersionString
     *            The Domino version string.
     *
     * @return true if the des release is a valid Domino version.
     */
    public static boolean isValidDominoRelease(final String dominoVersionString) {

        try {
            String domVersion = getFirstDigitsOfVersion(dominoVersionString, 3);
            if (null == domVersion) {
                return false;
            }
            // Null input or a null result from getFirstDigitsOfVersion returns false.
            return (getSupportedDominoVersions().contains(domVersion));
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "Version", "isValidDominoRelease", 873, 0,
                        "Exception trying to determine if " + dominoVersionString + " is a valid Domino release ("
                                + validDominoVersions + ")",
                        ex);
            }
            return false;
        }
    }

    /**
     * Gets the detected Traveler instance version.
     *
     * @return The detected Traveler instance version.
     */
    public static String getDetectedTravelerInstanceVersion() {
        return detectedTravelerInstanceVersion;
    }

    /**
     * Determines if the detected Traveler instance version matches the expected version. Does NOT check for system platform.
     *
     * @return true if the detected Traveler instance version matches the expected version.
     */
    public static boolean isDetectedTravelerInstanceVersionMatched() {
        // This throws NullPointerException if either version is null, because versionCompare
        // cannot handle null.
        return (0 == versionCompare(getExpectedDominoVersion(), getDetectedTravelerInstanceVersion()));
    }

    /**
     * Gets the first digits, up to the specified number of version sections, of the entire version string.
     *
     * @param inputVersion
     *            The entire version string, ex. "8.5.1.x.y.x.whatever"
     * @param countOfDigits
     *            The number of version digits to retrieve. ex. 2 = "8.5"
     * @return The first section of digits, up to the specified number of version sections, of the version string.
     */
    public static String getFirstDigitsOfVersion(final String inputVersion, final int countOfDigits) {
        // Returns null for a null or empty version or a count below 1. Callers such as
        // isValidDominoRelease check for null.
        if (null == inputVersion || inputVersion.isEmpty() || 1 > countOfDigits) {
            return null;
        }

        int indexDot = 0;
        int nextIndexDot = 0;
        StringBuilder outputVersion = new StringBuilder("");

        // Takes one dot-separated section per pass. The first section is taken from index 0 with
        // no leading dot, and later ones include their leading dot. Once the input runs out
        // (indexDot == -1), each remaining section is padded with ".0". Example: ("9.0", 3) gives
        // "9.0.0", and ("8.5.1.x", 2) gives "8.5".
        for (int dotCount = 0; dotCount < countOfDigits; dotCount++) {
            if (indexDot == -1) {
                // Pad with zeros.
                outputVersion.append(".0");
            } else if ((nextIndexDot = inputVersion.indexOf('.', indexDot + 1)) == -1) {
                // Append rest.
                outputVersion.append(inputVersion.substring(indexDot));
                indexDot = -1;
            } else {
                outputVersion.append(inputVersion.substring(indexDot, nextIndexDot));
                indexDot = nextIndexDot;
            }
        }
        return outputVersion.toString();
    }

    /**
     * Compare two version strings Output: -1 = version1 is less, 0 = the same, 1 = version1 is greater
     *
     * Converts integers AND hexadecimal values that are the values of A, B, C, D, E, F outside of 0 to 9 (upper case only,
     * in version1)
     *
     * @param version1
     *            The first version.
     * @param version2
     *            The second version.
     * @return -1 if version1 is less, 0 if equal, 1 if version1 is greater than version2
     */
    public static int versionCompare(final String version1, final String version2)
            throws NumberFormatException, NullPointerException {
        /*
         * Tokenize version strings into digit tokens Example: "4.17" --> V1: "4", "17" and V2: "4.17" --> V1: "4", "17" then
         * loop through tokens. If tokens are equal, continue. If V1 number is greater than V2 number, return 1. If V1 number is
         * less than V2 number, return -1. At this point, if loop has completed the same, then return 0.
         */

        int value1 = 0;
        int value2 = 0;
        String sToken;
        // A null argument makes StringTokenizer throw NullPointerException. An empty string gives
        // no tokens, so it compares equal to "0" or to another empty string.
        StringTokenizer tok1 = new StringTokenizer(version1, ".");
        StringTokenizer tok2 = new StringTokenizer(version2, ".");

        // Walks version1's tokens. Each one is compared with the matching token of version2, and a
        // token with no partner is compared with 0. This makes trailing zero sections not matter,
        // so "4.17" and "4.17.0" compare equal.
        while (tok1.hasMoreTokens()) {
            sToken = tok1.nextToken();

            // handle case of hexadecimal fix pack value of A, B, C, D, E,
            // or F outside of 0 to 9
            if (sToken.compareTo("A") == 0 || sToken.compareTo("B") == 0 || sToken.compareTo("C") == 0
                    || sToken.compareTo("D") == 0 || sToken.compareTo("E") == 0 || sToken.compareTo("F") == 0) {
                value1 = Integer.parseInt(sToken, 16);
            } else {
                value1 = Integer.parseInt(sToken);
            }

            if (tok2.hasMoreTokens()) {
                value2 = Integer.parseInt(tok2.nextToken());

                if (value1 < value2) {
                    return -1;
                } else if (value1 > value2) {
                    return 1;
                }
            } else {
                if (value1 < 0) {
                    return -1;
                } else if (value1 > 0) {
                    return 1;
                }
            }
        }

        // version1 has run out, so each remaining version2 token is compared with 0. A positive
        // token makes version1 the lesser one, for example 4.17 < 4.17.2. The signs here are the
        // reverse of the loop above because version2 is the side with the value.
        while (tok2.hasMoreElements()) {
            // V2 is longer, and remaining tokens are non-negative:
            // V2 is greater than V1 (4.17 < 4.17.2)
            value2 = Integer.parseInt(tok2.nextToken());

            // check negative
            if (value2 < 0) {
                return 1;
            } else if (value2 > 0) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Compare two version strings Output: -1 = version1 is less, 0 = the same, 1 = version1 is greater
     *
     * If the versions are the same and the builds differ, the numeric build strings (ignoring anything from the first "_")
     * are compared to see if version1 is less, equal, or greater than version2.
     *
     * If either build starts with "????????????" (an unknown or private build), the builds are treated as equal.
     *
     * @param version1
     *            The first version.
     * @param version2
     *            The second version.
     * @param build1
     *            The first version build.
     * @param build2
     *            The second version build.
     * @return -1 if version 1 is less, 0 if equal, 1 if version1 is greater than version2
     * @exception NumberFormatException
     *                Number can not be parsed as a long or number can not be parsed as an integer
     * @exception NullPointerException
     *                Either version is null or build is null
     */
    public static int versionCompareExtended(final String version1, final String build1, final String version2,
            final String build2) throws NumberFormatException, NullPointerException {

        int vc = Version.versionCompare(version1, version2);
        if (0 == vc) {
            // versions are same, compare builds
            if (build1.equals(build2)) {
                // build are same
                return vc;
            } else if (build1.startsWith(BUILD_UNKNOWN) || build2.startsWith(BUILD_UNKNOWN)) {
                // one or both are unknown development builds, assume equal
                return vc;
            } else {
                // both builds are longs as strings, compare
                // builds have an optional extra "_" with additional build identifier
                int indexUnderscoreBuild1 = build1.indexOf('_');
                String _build1;
                if (-1 != indexUnderscoreBuild1) {
                    // has additional identifier to ignore
                    _build1 = build1.substring(0, indexUnderscoreBuild1);
                } else {
                    _build1 = build1;
                }
                int indexUnderscoreBuild2 = build2.indexOf('_');
                String _build2;
                if (-1 != indexUnderscoreBuild2) {
                    // has additional identifier to ignore
                    _build2 = build2.substring(0, indexUnderscoreBuild2);
                } else {
                    _build2 = build2;
                }
                Long buildNumber1 = Long.valueOf(_build1);
                Long buildNumber2 = Long.valueOf(_build2);
                return buildNumber1.compareTo(buildNumber2);
            }
        }

        return vc;
    }

    /**
     * Parses the Domino version string to a minimum string version that can be compared. Examples of what may be parsed:
     * "4.6.2", "8.0.1FP4_192", "8.5.3_SCN2_12", "8.5.3 (ElmRefresh)".
     *
     * @param versionString
     *            The Domino version string.
     * @param includeFixpack
     *            Whether a fix pack number ("FP") is included as a further version section.
     * @return The Domino version string in the format X.Y.Z (major.minor.build).
     */
    public static String parseDominoVersionString(final String versionString, boolean includeFixpack) {
        // Null or empty input gives an empty string, never null, so callers can compare the result
        // without a null check.
        if (versionString == null || "".equals(versionString)) {
            // no version string available
            return "";
        }

        char[] fullVersion = versionString.toCharArray();

        // Get the substring to SCN
        int indexSCN = versionString.indexOf("SCN");
        if (indexSCN != -1) {
            int index = versionString.indexOf('_', indexSCN);
            if (index != -1) {
                fullVersion = versionString.substring(index).toCharArray();
            }
        }

        StringBuilder version = new StringBuilder("");
        boolean numberFound = false;
        boolean fixpackFound = false;
        char lastChar = 0;
        for (int i = 0; i < fullVersion.length; i++) {
            char ch = fullVersion[i];
            if (!numberFound) {
                if (Character.isDigit(ch)) {
                    version.append(ch);
                    numberFound = true;
                }
            } else {
                if (Character.isDigit(ch)) {
                    // Condition one: keep a leading "1" joined to the next digit, so a two-digit
                    // major release like "12" is not split into "1.2". Condition two: keep the
                    // digits of a fix pack number together.
                    if (lastChar != '.' && ! (lastChar == '1' && version.length() == 1)
                            && ! (fixpackFound && Character.isDigit(lastChar))) {
                        version.append('.');
                    }
                    version.append(ch);
                } else if (ch == '.') {
                    version.append(ch);
                } else if (includeFixpack && (ch == 'F' && fullVersion.length > i + 1 && fullVersion[i + 1] == 'P')) {
                    // skip the "FP" marker, the fix pack number follows as a new section
                    fixpackFound = true;
                    i++;
                } else {
                    // The first character that is not a digit, not a dot and not a taken "FP" ends
                    // the parse. For example, " (ElmRefresh)" or "_192" is dropped.
                    break;
                }
            }
            lastChar = ch;
        }
        return version.toString();
    }

    /**
     * Return the DB2 version as a string.
     *
     * @param db2ProductVersionString
     *            the DB2 product version string
     * @param dbMajorVersion
     *            the major version of the db2
     * @param dbMinorVersion
     *            the minor version of the db2
     * @return the DB2 version as a string.
     */
    public static String getDB2VersionString(String db2ProductVersionString, int dbMajorVersion, int dbMinorVersion) {
        // Default
        String dbVersion = "0.0";
        if (db2ProductVersionString != null) {
            // An 8-character product string is cut into characters 3 to 4, 5 to 6 and 7. Example:
            // "SQL11058" gives "11.05.8". Any other length, or null, falls back to "major.minor".
            if (db2ProductVersionString.length() == 8) {
                dbVersion = db2ProductVersionString.substring(3, 5) + "." + db2ProductVersionString.substring(5, 7) + "."
                        + db2ProductVersionString.substring(7);
            } else {
                dbVersion = dbMajorVersion + "." + dbMinorVersion;
            }
        } else {
            dbVersion = dbMajorVersion + "." + dbMinorVersion;
        }
        return dbVersion;
    }

}
