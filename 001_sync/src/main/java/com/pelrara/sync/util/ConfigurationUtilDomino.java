/*
 * Finds the server's notes.ini file, renames obsolete parameters in it, and prints a configuration
 * report. getNotesINIPath searches a fixed list of directories and caches the first hit in a
 * static field, which both other public methods use. migrateNotesIniProperties reads the parameter
 * names from the file with getNotesIniPropertyNames. It then uses a server Notes session to copy
 * values from the old names in migrationMap to their new names and to warn about unknown NTS_
 * names. printStatus writes fixed help text, the Configuration dump and the raw notes.ini contents
 * to a stream.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * A collection of utility methods used to locate, migrate and dump the notes.ini
 * configuration of the Traveler server.
 */
public final class ConfigurationUtilDomino
{
    /**
     * Cached absolute path of the notes.ini found last time. The empty start value names no
     * existing file, so the first call to getNotesINIPath always runs discovery. Later calls reuse
     * the path only while that file still exists; if it disappears, discovery runs again.
     */
    private static String notesINIPath = "";

    /**
     * Maps each obsolete notes.ini name to the Configuration constant that replaces it. Lookups
     * use names upper-cased with Locale.ENGLISH, so every key must be written in upper case or it
     * will never match.
     */
    private static final Map<String, Configuration> migrationMap;

    static {
        migrationMap = new HashMap<String, Configuration>();
        migrationMap.put("DEBUG_NTS_EMMA_COVERAGE_FILE_TASK", Configuration.NTS_DEBUG_EMMA_COVERAGE_FILE_TASK);
        migrationMap.put("DEBUG_NTS_EMMA_COVERAGE_FILE_HTTP", Configuration.NTS_DEBUG_EMMA_COVERAGE_FILE_HTTP);
        migrationMap.put("NTS_ALLOWED_USER_AGENT_REGEX", Configuration.NTS_USER_AGENT_ALLOWED_REGEX);
        migrationMap.put("NTS_ALLOWED_USER_ID_REGEX", Configuration.NTS_USER_ID_ALLOWED_REGEX);
        migrationMap.put("NTS_BAN_DOC_DUMP", Configuration.NTS_BANNED_DOC_DUMP);
        migrationMap.put("NTS_BAN_DOC_LIMIT", Configuration.NTS_BANNED_DOC_LIMIT);
        migrationMap.put("NTS_BAN_DOC_SYNCS", Configuration.NTS_BANNED_DOC_SYNCS);
        migrationMap.put("NTS_DENIED_USER_ID_REGEX", Configuration.NTS_USER_ID_DENIED_REGEX);
        migrationMap.put("NTS_ENABLE_WEB_CLIENT_INSTALL", Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL);
        migrationMap.put("NTS_ENABLE_WEB_MANAGE_NOTES_ID", Configuration.NTS_SERVLET_ALLOW_MANAGE_NOTES_ID);
        migrationMap.put("NTS_ENABLE_WEB_REPORT_PROBLEM", Configuration.NTS_SERVLET_ALLOW_REPORT_PROBLEM);
        migrationMap.put("NTS_ENABLE_USER_COMMANDS", Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS);
        migrationMap.put("NTS_ENABLE_USER_MANAGE_SECURITY", Configuration.NTS_SERVLET_ALLOW_USER_MANAGE_SECURITY);
        migrationMap.put("NTS_ENCRYPTION_ALLOW_DELETE_IDFILE", Configuration.NTS_SERVLET_ALLOW_DELETE_IDFILE);
        migrationMap.put("NTS_MIN_BUILD_NUM_CHANGED_DB", Configuration.NTS_PUSH_CHANGEDDB_MINIMUM_BUILDNUMBER);
        migrationMap.put("NTS_SYNCML_NTSPORT", Configuration.NTS_PORT_TRAVELER);
        migrationMap.put("NTS_SYNCML_PUSHPORT", Configuration.NTS_PORT_PUSH_TCP);
        migrationMap.put("NTS_SYNCML_SERVLETPORT", Configuration.NTS_PORT_SERVLET);
        migrationMap.put("NTS_WEB_FOOTER_INCLUDES_SERVER_INFO", Configuration.NTS_SERVLET_WEB_FOOTER_INCLUDES_SERVER_INFO);
        migrationMap.put("NTS_LOG_LEVEL_SERVLET_REQUEST_RESPONSE", Configuration.NTS_CONSOLE_REQUEST_RESPONSE);
        migrationMap.put("NTS_SENDMAIL_ALLOW_SMIME", Configuration.NTS_SENDMAIL_ENCRYPTION);
        migrationMap.put("NTS_PUSH_ENABLE_APNS", Configuration.NTS_PUSH_ENABLE_APNS_APPLE_TODO_PRODUCTION);
        migrationMap.put("NTS_THREADS_WORKER", Configuration.NTS_THREADS_WORKER_DEVICE);
    }
    private ConfigurationUtilDomino()
    {
        // This is an all-static class that should never be instantiated.
    }

    /**
     * Returns the absolute notes.ini path, or "" when no candidate exists. Candidates are tried in
     * order, and the first that exists wins: NOTES_INI_DIR, USER_MAGIC_FOLDER_1 and
     * USER_MAGIC_FOLDER_2 from installvariables.properties (only if that file exists), then the
     * binary directory, the data directory and finally programDir. bAllowedToXLog set to false
     * suppresses every log call made here.
     */
    public static String getNotesINIPath(String programDir, boolean bAllowedToXLog)
    {
        try
        {
            // On a cache miss this File stays pointed at the missing cached path, so each "exists"
            // check below fails until a real candidate is assigned.
            File notesINIFile = new File(notesINIPath);

            //	Only try to discover the notes.ini path if we haven't already found it.
            if (!notesINIFile.exists())
            {
                //	An installvariables.properties file under the program directory may hold
                //	paths to notes.ini.
                String installProperties = programDir + "/_HCL_Traveler_installation/installvariables.properties";

                //	Only use the installvariables.properties file to get to notes.ini if the file exists.
                File installPropertiesFile = new File(installProperties);
                // If the property lookup yields null, File(String, String) treats the child alone
                // as the path, so notes.ini is resolved against the working directory.
                if (installPropertiesFile.exists())
                {
                    //	Try the NOTES_INI_DIR property entry.
                    notesINIFile = new File(PropertyFileUtility.getProperty(installProperties, "NOTES_INI_DIR"), "notes.ini");
                }

                // Try USER_MAGIC_FOLDER_1
                if (!notesINIFile.exists())
                {
                    // The properties-file check is repeated at each step because notesINIFile
                    // changes only inside these branches; without the file, control falls straight
                    // through to the directory candidates.
                    if (installPropertiesFile.exists())
                    {
                        notesINIFile = new File(PropertyFileUtility.getProperty(installProperties, "USER_MAGIC_FOLDER_1"), "notes.ini");
                    }

                    // Try USER_MAGIC_FOLDER_2
                    if (!notesINIFile.exists())
                    {
                        // The same pattern as above, for the last entry read from the properties
                        // file.
                        if (installPropertiesFile.exists())
                        {
                            notesINIFile = new File(PropertyFileUtility.getProperty(installProperties, "USER_MAGIC_FOLDER_2"), "notes.ini");
                        }

                        // Try Traveler binary directory
                        if (!notesINIFile.exists())
                        {
                            //  If we still don't have a valid path, try the Traveler binary directory.
                            notesINIFile = new File(Configuration.NTS_DIR_TRAVELER_BINARY.getString(), "notes.ini");

                            // Try Domino data directory
                            if (!notesINIFile.exists())
                            {
                                //	If that doesn't work, try the Domino data directory.
                                notesINIFile = new File(Configuration.NTS_DIR_DOMINO_DATA.getString(), "notes.ini");

                                // Try program directory
                                if (!notesINIFile.exists())
                                {
                                    //  As a last resort, try the program directory.
                                    notesINIFile = new File(programDir, "notes.ini");

                                    //  If we still haven't found the notes.ini file, give up.
                                    if (!notesINIFile.exists())
                                    {
                                        if (bAllowedToXLog && XLog.isLoggable(XLog.WARNING))
                                        {
                                            XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationUtilDomino", "getNotesINIPath", 146, 0, "NTS_ADMN_533");
                                        }
                                        // Returns "" without touching the cache, so the next call
                                        // searches again from the start.
                                        return "";
                                    }
                                }
                            }
                        }
                    }
                }
                // The cache is written only here, after an existing file is found. getAbsolutePath
                // turns a relative candidate such as programDir "." into a full path.
                notesINIPath = notesINIFile.getAbsolutePath();
            }
        }
        catch (Exception ex)
        {
            // Any exception, for example from PropertyFileUtility, ends the search. The method
            // then returns the cached value, which this call has not updated.
            if (bAllowedToXLog && XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationUtilDomino", "getNotesINIPath", 164, 0, ex);
            }
        }
        return notesINIPath;
    }

    /**
     * Returns the upper-cased name of every "name=value" line, in file order and with duplicates
     * kept. An unreadable file gives an empty list instead of an exception. Example: the line "
     * nts_port = 8080 " yields "NTS_PORT".
     */
    public static List<String> getNotesIniPropertyNames(File file)
        throws IOException {
        List<String> names = new ArrayList<String>();
        if (file.canRead()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    // '=' cannot be the first char in a parameter line.
                    if (!line.isEmpty() && ':' != line.charAt(0) && line.indexOf('=') > 0)
                    {
                        // Only parts[0] is used, so extra '=' characters in the value do not
                        // matter: "A=b=c" still gives "A".
                        String[] parts = line.split("=");
                        // Locale.ENGLISH keeps case conversion independent of the default locale,
                        // for example the Turkish dotted and dotless i.
                        names.add(parts[0].trim().toUpperCase(Locale.ENGLISH));
                    }
                }
            } finally {
                // Closing in finally releases the file even when readLine throws.
                reader.close();
            }
        }
        return names;
    }

    /**
     * Must run on a thread whose dispatch thread data holds a server Notes session. Every failure
     * is logged rather than thrown. Setting NTS_DEBUG_PREVENT_CONFIG_MIGRATION to "true" in
     * notes.ini turns off both the renaming and the unknown-name warnings.
     */
    public static void migrateNotesIniProperties() {
        String notesIniFilePath = getNotesINIPath(Configuration.NTS_DIR_TRAVELER_BINARY.getString(), true);
        // getNotesINIPath signals failure with ""; the null test guards the same case.
        if (notesIniFilePath == null || notesIniFilePath.isEmpty())
        {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationUtilDomino", "migrateNotesIniProperties", 329,
                    0, "Unable to find notes.ini to validate Traveler parameters.");
            }
            return;
        }

        final File notesIniFile = new File(notesIniFilePath);
        // The cached path can name a file that has been removed since the search.
        if (!notesIniFile.exists()) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationUtilDomino", "migrateNotesIniProperties", 324,
                    0, "Unable to find notes.ini (" + notesIniFilePath + ") to validate Traveler parameters.");
            }
            return;
        }

        try {
            List<String> propertyNames = getNotesIniPropertyNames(notesIniFile);
            // The session reads and writes notes.ini through the Domino environment API; the
            // "true" argument on each call selects system variables, which carry no "$" prefix.
            Session notesSession = Dispatch.getDispatchThreadData().getNotesSessionServer();

            // Defaults to false, so a failure to read the flag lets migration go ahead.
            boolean skip = false;
            try {
                skip = "true".equalsIgnoreCase(notesSession.getEnvironmentString(Configuration.NTS_DEBUG_PREVENT_CONFIG_MIGRATION.name(), true));
            } catch (NotesException e) {
                // Unable to load the value; keep going.
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationUtilDomino", "migrateNotesIniProperties", 227,
                        0, "Unable to check " + Configuration.NTS_DEBUG_PREVENT_CONFIG_MIGRATION.name(), e);
                }
            }

            if (skip) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.util", "ConfigurationUtilDomino", "migrateNotesIniProperties", 232,
                        0, "Skipping migration of notes.ini parameters.");
                }
                return;
            }

            // Get set of all EXT names that are listed in notes.ini.  We need this to avoid
            // reporting those on the misconfigured list.
            Set<String> extNames = new HashSet<String>();
            // Collects every name listed in the values of the EXT parameters that appear in
            // notes.ini. Values are comma-separated, so " foo ,bar," adds FOO and BAR and drops
            // the empty last piece. These names are excluded from the unrecognized-name warning
            // further down.
            for (Configuration extParm : Configuration.getExtParms()) {
                if (propertyNames.contains(extParm.name())) {
                    try {
                        String extValue = notesSession.getEnvironmentString(extParm.name(), true);
                        if (extValue != null && !extValue.isEmpty()) {
                            for (String value : extValue.split(",")) {
                                value = value.trim();
                                if (!value.isEmpty()) {
                                    extNames.add(value.toUpperCase(Locale.ENGLISH));
                                }
                            }
                        }
                    } catch (NotesException e) {
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationUtilDomino", "migrateNotesIniProperties", 259,
                                0, "Unable to check EXT parameter name " + extParm.name(), e);
                        }
                    }

                }
            }

            for (String name : propertyNames)
            {
                // Names from getNotesIniPropertyNames are already upper case, so this does not
                // change them; it keeps the map lookup case-insensitive.
                name = name.toUpperCase(Locale.ENGLISH);
                Configuration parm = migrationMap.get(name);
                if (parm != null) {
                    // Copy the old parameter's value to its new name, then clear the old one.
                    try {
                        String stringValue = notesSession.getEnvironmentString(name, true);
                        // migrateValue may return null. Then nothing is written under the new
                        // name, but the old name is still cleared on the next step.
                        String newValue = parm.migrateValue(stringValue);
                        if (newValue != null) {
                            // The new value is written before the old one is cleared. If this
                            // write throws NotesException, the clear is skipped and the old
                            // setting keeps its value.
                            notesSession.setEnvironmentVar(parm.getNotesIniName(), newValue, true);
                        }
                        // Sets the old name to an empty string so that it no longer carries a
                        // value.
                        notesSession.setEnvironmentVar(name, "", true);
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.util", "ConfigurationUtilDomino", "migrateNotesIniProperties", 281,
                                0, "Migrated notes.ini parameter name from " + name + " to " + parm.name());
                        }
                    } catch (NotesException e) {
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationUtilDomino", "migrateNotesIniProperties", 285,
                                0, "Unable to migrate notes.ini parameter name from " + name + " to " + parm.name(), e);
                        }
                    }
                } else {
                    // Names outside the migration map are checked only when they start with NTS_;
                    // all other notes.ini entries are ignored. Configuration.valueOf throws
                    // IllegalArgumentException for an unknown name, which leaves parm null and
                    // leads to a warning unless the name was listed by an EXT parameter.
                    if (name.startsWith("NTS_")) {
                        try {
                            parm = Configuration.valueOf(name);
                        } catch (IllegalArgumentException ex) {
                            // Unrecognized name. Keep going.
                        }
                        if (parm == null) {
                            if (!extNames.contains(name)) {
                                if (XLog.isLoggable(XLog.WARNING)) {
                                    XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationUtilDomino", "migrateNotesIniProperties", 305,
                                        0, "Unrecognized Traveler parameter in notes.ini: " + name);
                                }
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; both
            // branches log the same message.
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationUtilDomino", "migrateNotesIniProperties", 315,
                    0, "Unable to access notes.ini (" + notesIniFilePath + ") to validate Traveler parameters", e);
            }
        } catch (IOException e) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationUtilDomino", "migrateNotesIniProperties", 319,
                    0, "Unable to access notes.ini (" + notesIniFilePath + ") to validate Traveler parameters", e);
            }
        }
    }

    /**
     * Writes a report to out in a fixed order: a header stamped with the current time, fixed help
     * text, Configuration.configToString(), then every line of notes.ini. A failure while reading
     * notes.ini is reported in the output and the log, and the report still ends with its closing
     * blank line.
     */
    public static void printStatus(PrintStream out) {
        out.println("########## Configuration (" + new Date() + ") ##########");
        out.println("Description: List of the current configuration values in use by the Traveler server based on the Notes Traveler server document tab and any notes.ini overrides.");
        out.println("             The complete notes.ini file is also included.");
        out.println("");
        out.println("             Notes.ini values that do not start with NTS_ and may be of interest if present:");
        out.println("                HTTPDisableJVM            1 to disable the HTTP JVM. Traveler requires the JVM to be enabled.");
        out.println("                HTTPJVMMaxHeapSize        Size (for example, 32M).  If set too low, this setting could cause memory errors.");
        out.println("                HTTPJVMMaxHeapSizeSet     1 to prevent Domino server from resetting the manually entered HTTPJVMHeapSize");
        out.println("                HTTPDisableMethods        Comma separated list of disabled methods. Traveler requires GET, POST, OPTIONS, PUT, and DELETE to be enabled.");
        out.println("                                          Note: When Internet Sites are enabled, the settings on the Internet Site document take precedence over the HTTPDisableMethods setting in notes.ini.");
        out.println("                                          For more information, see https://support.hcltechsw.com/csm?id=kb_article&sysparm_article=KB0032789");
        out.println("                INOTESDISABLEXPAGECMD     1 to disable XPages. Traveler requires XPages to be enabled.");
        out.println("");
        out.println("             Device Type mappings (Device Types are used and stored as numbers in Configuration values; each device type will have a Generic value and, commonly, a Specific value too):");
        out.println("                Unrecognized                   Generic: 0       Specific: None.");
        out.println("                Primesync                      Generic: 50 (used internally for the Traveler prime sync process - not a real device)     Specific: None.");
        out.println("                Windows Mobile                 Generic: 100     Specific: 110 WM5, 111 WM5 SmartPhone, 120 WM6, 121 WM6 SmartPhone.  No longer supported.");
        out.println("                Nokia (Symbian OS)             Generic: 200     Specific: 310 3rd Edition, 220 5th Edition, 230 S3.  No longer supported.");
        out.println("                Java (Automation)              Generic: 300     Specific: None.");
        out.println("                Apple iOS                      Generic: 400     Specific: 405 OS 2, 410 iOS 3, 415 iOS 4, 420 iOS 5, 425 iOS 6, 430 iOS 7, 435 iOS 8, 440 iOS 9, 445 iOS 10, 450 iOS 11, 455 iOS 12, 460 iOS 13, 465 iOS 14 (assumed), 470 iOS 15 (assumed).");
        out.println("                Palm WebOS                     Generic: 500     Specific: None.  Never supported.");
        out.println("                Android Exchange ActiveSync    Generic: 600     Specific: None.  Never supported.");
        out.println("                Android Verse                  Generic: 700     Specific: None.");
        out.println("                Windows Phone                  Generic: 800     Specific: 810 Windows Phone 7, 820 Windows Phone 8, 830 Windows 10 Phone.");
        out.println("                Outlook Exchange ActiveSync    Generic: 900     Specific: None.  No longer supported.");
        out.println("                BlackBerry                     Generic: 1000    Specific: 1010 BlackBerry 2, 1020 BlackBerry 10.");
        out.println("                Windows PC (Tablets)           Generic: 1100    Specific: 1110 Windows 8, 1120 Windows 10.");
        out.println("                Windows RT                     Generic: 1200    Specific: 1210 Windows Tablet RT 8.");
        out.println("                IBM MaaS360 Android            Generic: 1300    Specific: None.");
        out.println("                IBM MaaS360 Apple iOS          Generic: 1400    Specific: None.");
        out.println("                IBM MaaS360 Windows Phone      Generic: 1500    Specific: None.");
        out.println("                iOS Verse                      Generic: 1600    Specific: None.");
        out.println("                IMSMO/HTMO (Outlook)           Generic: 1700    Specific: None.");
        out.println("                SecurePIM                      Generic: 1800    Specific: None.");
        out.println("                Boxer                          Generic: 1900    Specific: None.");
        out.println("                Citrix Secure Mail             Generic: 2000    Specific: None.");
        out.println("                Outlook on mobile (any OS)     Generic: 2100    Specific: None.");

        // The stream is flushed before and after the possibly large configuration dump, so earlier
        // text is written out before it starts.
        out.flush();
        out.println(Configuration.configToString());
        out.flush();

        //   Now dump the contents of notes.ini.
        out.println("--- notes.ini ---");
        // If no notes.ini is found, the path is "". Opening it then throws, and the catch below
        // prints an error with empty parentheses instead of the file contents.
        String notesIniFilePath = ConfigurationUtilDomino.getNotesINIPath(Configuration.NTS_DIR_TRAVELER_BINARY.getString(), true);
        try
        {
            File fileNotesINI = new File(notesIniFilePath);
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileNotesINI)));
            String str1;
            // Lines are copied exactly as read, including comment and blank lines, unlike
            // getNotesIniPropertyNames, which filters them.
            while ((str1 = br.readLine()) != null)
            {
                out.println(str1);
            }
            br.close();
        }
        catch (Exception e)
        {
            // The error text goes both into the report and, when severe logging is on, into the
            // log.
            out.println("Error trying to dump notes.ini (" + notesIniFilePath + "): " + e);
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationUtilDomino", "printStatus", 416, 0,
                    "Error trying to dump notes.ini (" + notesIniFilePath + ")", e);
            }
        }

        // A blank line at the end separates the notes.ini dump from whatever is printed next.
        out.println("");
    }
}
