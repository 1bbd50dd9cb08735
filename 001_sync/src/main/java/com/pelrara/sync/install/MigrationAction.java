/*
 * Installer custom action that, for each server partition, removes leftover and superseded files
 * and, on an upgrade, carries settings from older configuration files into that partition's
 * notes.ini. install() drives the work: it reads installer variables once, then loops over the
 * partitions and derives each path from the partition's data and notes.ini directories.
 * Version-gated blocks test the installed version against fixed thresholds and call the private
 * helpers, which read servlets.properties init arguments, scan NTSConfig.xml line by line, rewrite
 * a vCard XSLT and copy legacy client packages. Inside the oldest-version block, each old file is
 * read before it is copied to an OBSOLETE_ name and deleted. Uninstall does nothing.
 */
package com.pelrara.sync.install;

import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.util.PropertyFileUtility;
import com.pelrara.sync.util.Version;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Runs as a single install step, with all work done in install(). The helper methods share no
 * instance state, so each result depends only on its arguments and the files on disk.
 */
public class MigrationAction extends CustomCodeAction {

	/**
	 * Markers for the line-based NTSConfig.xml scan in getXMLProperty. Each is matched with
	 * startsWith or contains on a trimmed line, so an element's name, type and value must sit on
	 * one line to be found.
	 */
	private static final String COMPONENT_START = "<COMPONENT";
	private static final String COMPONENT_END = "</COMPONENT>";
	private static final String COMPONENT_TYPE = "COMPONENT_TYPE=\"";
	private static final String PROPERTY_NAME = "NAME=\"";
	private static final String PROPERTY_START = "<PROPERTY";
	private static final String VALUE_START = "VALUE=\"";
	
	//Get the platform OS
	private static final String os = System.getProperty("os.name", "Win"); 

	/**
	 * Table used by migrateXMLSettings. Each row holds the property NAME in NTSConfig.xml, the
	 * COMPONENT_TYPE it sits under, the notes.ini key to write, and the default value. A value
	 * equal to the default, ignoring case, is not copied, so TRUE in the XML for a TRUE default
	 * leaves notes.ini untouched. To migrate another XML setting, add a row here.
	 */
	public static final String[][] ntsConfigSettings = {
		{"AS_PROTOCOL_VERSIONS", "TrueSyncServer", "NTS_AS_PROTOCOL_VERSIONS", "2.5,12.0,12.1"},
		{"SYNCML_NTSPORT", "TrueSyncServer", "NTS_PORT_TRAVELER", "50125"},
		{"SYNCML_SERVLETPORT", "TrueSyncServer", "NTS_PORT_SERVLET", "50126"},
		{"SMS_SENDER_ADDRESS", "TrueSyncServer", "NTS_SMS_SENDER_ADDRESS", ""},
		{"CLIENT_CONFIG_DEFAULT_LOGON_NAME", "TrueSyncServer", "NTS_CLIENT_CONFIG_DEFAULT_LOGON_NAME", "ILNT_Address_Internet"},
		{"CLIENT_CONFIG_DEFAULT_MAIL_ADDRESS", "TrueSyncServer", "NTS_CLIENT_CONFIG_DEFAULT_MAIL_ADDRESS", "ILNT_Address_Internet"},
		{"ALLOWED_USER_AGENT_REGEX", "TrueSyncServer", "NTS_USER_AGENT_ALLOWED_REGEX", ".*"},
		{"ALLOWED_USER_ID_REGEX", "TrueSyncServer", "NTS_USER_ID_ALLOWED_REGEX", ".*"},
		{"DENIED_USER_ID_REGEX", "TrueSyncServer", "NTS_USER_ID_DENIED_REGEX", ""},
		{"NAME_LOOKUP_MIN_LENGTH", "TrueSyncServer", "NTS_NAME_LOOKUP_MIN_LENGTH", "3"},
		{"NAME_LOOKUP_MAX_RECORDS", "TrueSyncServer", "NTS_NAME_LOOKUP_MAX_RECORDS", "30"},
		{"AS_ALLOW_INVITATIONS", "TrueSyncServer", "NTS_AS_ALLOW_INVITATIONS", "TRUE"},
		{"DCA_SAVE_RETURN_RECEIPT", "TrueSyncServer", "NTS_RETURN_RECEIPT_SAVE", "FALSE"},
		{"SEND_RETURN_RECEIPT", "TrueSyncServer", "NTS_RETURN_RECEIPT_SEND", "TRUE"},
		{"TSS_ADDRESSCACHE_ENABLED_AS_MAIL", "TrueSyncServer", "NTS_ADDRESSCACHE_ENABLED_AS_MAIL", "TRUE"},
		{"TSS_ADDRESSCACHE_ENABLED_AS_CALENDAR", "TrueSyncServer", "NTS_ADDRESSCACHE_ENABLED_AS_CALENDAR", "TRUE"},
		{"TSS_ADDRESSCACHE_ENABLED_AS_CONTACTS", "TrueSyncServer", "NTS_ADDRESSCACHE_ENABLED_AS_CONTACTS", "TRUE"},
		{"TSS_ADDRESSCACHE_ENABLED_SYM_MAIL", "TrueSyncServer", "NTS_ADDRESSCACHE_ENABLED_SYM_MAIL", "TRUE"},
		{"TSS_ADDRESSCACHE_ENABLED_WM_MAIL", "TrueSyncServer", "NTS_ADDRESSCACHE_ENABLED_WM_MAIL", "TRUE"},
		{"TSS_ADDRESSCACHE_ENABLED_ANDROID_MAIL", "TrueSyncServer", "NTS_ADDRESSCACHE_ENABLED_ANDROID_MAIL", "TRUE"},
		{"TSS_ADDRESSCACHE_ENCODING_ENABLED_AS", "TrueSyncServer", "NTS_ADDRESSCACHE_ENCODING_ENABLED_AS", "TRUE"},
		{"TSS_ADDRESSCACHE_LIFETIME", "TrueSyncServer", "NTS_ADDRESSCACHE_LIFETIME", "1440"},
		{"TSS_ADDRESSCACHE_EXPINTERVAL", "TrueSyncServer", "NTS_ADDRESSCACHE_EXPINTERVAL", "30"},
		{"TSS_ADDRESSCACHE_MAX_ENTRIES", "TrueSyncServer", "NTS_ADDRESSCACHE_MAX_ENTRIES", "3000"},
		{"TSS_FETCHCACHE_LIFETIME", "TrueSyncServer", "NTS_FETCHCACHE_LIFETIME", "90"},
		{"TSS_FETCHCACHE_EXPINTERVAL", "TrueSyncServer", "NTS_FETCHCACHE_EXPINTERVAL", "30"},
		{"TSS_FETCHCACHE_MAX_SIZE", "TrueSyncServer", "NTS_FETCHCACHE_MAX_SIZE", "50"},
		{"NTS_LOG_COLLECT_DATE_RANGE", "TrueSyncServer", "NTS_LOG_COLLECT_DATE_RANGE", "14"},
		{"SAAS_MONITOR_USERID", "TrueSyncServer", "NTS_SAAS_MONITOR_USERID", "QoS Probe"},
		{"USER_EMAIL_LIMIT", "TrueSyncServer", "NTS_USER_EMAIL_LIMIT", "0"},
		{"USER_EVENTS_LIMIT", "TrueSyncServer", "NTS_USER_EVENTS_LIMIT", "0"},
		{"USER_NOTES_LIMIT", "TrueSyncServer", "NTS_USER_NOTES_LIMIT", "0"},
		{"USER_EMAIL_ALTERNATE_LIMIT", "TrueSyncServer", "NTS_USER_EMAIL_ALTERNATE_LIMIT", "0"},
		{"USER_EVENTS_ALTERNATE_LIMIT", "TrueSyncServer", "NTS_USER_EVENTS_ALTERNATE_LIMIT", "0"},
		{"USER_NOTES_ALTERNATE_LIMIT", "TrueSyncServer", "NTS_USER_NOTES_ALTERNATE_LIMIT", "0"},
		{"USER_ALTERNATE_LIMIT_GROUP", "TrueSyncServer", "NTS_USER_ALTERNATE_LIMIT_GROUP", ""},
		{"RemoveContentWhenPreventCopying", "BackEndManager", "NTS_BACKENDMANAGER_REMOVECONTENTWHENPREVENTCOPYING", "1"},
		{"EnableInvitations", "BackEndManager", "NTS_BACKENDMANAGER_ENABLEINVITATIONS", "1"},
		{"AttachmentHook", "ContentManager", "NTS_ATTACHMENT_HOOK", ""},
		{"AdminMaxAttachment", "ContentManager", "NTS_ATTACHMENT_HOOK_ADMIN_MAX", ""}
	};
	
	/**
	 * Entry point called by the installer. Any exception is caught at the end and logged, so
	 * install never throws. A failure does stop the remaining steps for that partition and for
	 * every later partition.
	 */
	@Override
	public void install(InstallerProxy ip) throws InstallException {
		InstallLogger.trace("MigrationAction", ip.getValue("trace.executeAction"), ip);
		try {
			// These installer variables are read once and shared by all partitions.
			// installedVersion is the value that every versionCompare threshold below is tested
			// against.
			String serverInstallType = ip.substitute("$SERVER_INSTALL_TYPE$");
			// Backslashes become forward slashes so that the "/Traveler/lib/..." suffixes appended
			// below give a path with one separator style.
			String programDirectory = ip.substitute("$USER_MAGIC_FOLDER_1$").replace('\\', '/');
			String installedVersion = ip.substitute("$SERVER_COMPONENT_VERSION$");
			// SAAS_INSTALLER matters only when NTS_DBPATH is repointed. The value true, ignoring
			// case, strips _forward from the path that gets written.
			String saasInstaller = ip.substitute("$SAAS_INSTALLER$");
			
			// Iterate over every partition
			Iterator<Partition> partitions = PartitionManager.getPartitionsByValue();
			// Built once before the loop because the suffix depends only on the platform. .cmd is
			// appended when os.name contains Win or is unset; elsewhere the name stays bare.
			StringBuilder ntsOldUtilBuilder = new StringBuilder("/traveler/util/travelerOfflineUtil");
			if (System.getProperty("os.name", "Win").contains("Win")) {
				ntsOldUtilBuilder.append(".cmd");
			}
			
			// Each iteration handles one partition on its own. notes.ini comes from the
			// partition's notesINIDirectory, while every configuration file comes from its
			// dataDirectory.
			while (partitions.hasNext()) {
				Partition p = partitions.next();
				String notesINIFile = p.notesINIDirectory + "/notes.ini";
				String ntsConfigFile = p.dataDirectory + "/traveler/cfg/NTSConfig.xml";
				String ntsConfigFileObs = p.dataDirectory + "/traveler/cfg/OBSOLETE_NTSConfig.xml";
				String ntsConfigTemplate = p.dataDirectory + "/traveler/cfg/NTSConfigTemplate.xml";
				String ntsLoggingFile = p.dataDirectory + "/traveler/cfg/NTSLogging.properties";
				String ntsLoggingFileObs = p.dataDirectory + "/traveler/cfg/OBSOLETE_NTSLogging.properties";
				String ntsLoggingTemplate = p.dataDirectory + "/traveler/cfg/NTSLoggingTemplate.properties";
				String ntsServletLoggingFile = p.dataDirectory + "/traveler/cfg/NTSServletLogging.properties";
				String ntsServletLoggingFileObs = p.dataDirectory + "/traveler/cfg/OBSOLETE_NTSServletLogging.properties";
				String ntsServletLoggingTemplate = p.dataDirectory + "/traveler/cfg/NTSServletLoggingTemplate.properties";
				String servletPropFile = p.dataDirectory + "/servlets.properties";
				String ntsOldUtilScriptFile = p.dataDirectory + ntsOldUtilBuilder.toString();
				
				// Remove the leftover uninstaller class file
				FileUtility.deleteFile(new File(p.dataDirectory, "domino/servlet/com/pelrara/sync/servlet/TravelerServletUninstalled.class"), ip);
				// Remove the leftover uninstaller directory
				FileUtility.deleteDirectory(new File(p.dataDirectory, "_uninst/traveler"), ip);
				
				// Point NTS_DBPATH at the bundled library if the configured one no longer exists
				String dbPath = PropertyFileUtility.getNotesINIProperty(notesINIFile, "NTS_DBPATH");
				// NTS_DBPATH is rewritten only when it is non-empty, its file is gone, and a file
				// of the same name now exists under the program directory's Traveler/lib.
				// Otherwise the setting stays as it is. Example: /old/lib/driver.jar is missing
				// and <programDirectory>/Traveler/lib/driver.jar exists, so NTS_DBPATH becomes the
				// latter.
				if ((dbPath!=null) && (!dbPath.isEmpty())){
					File dbLibrary =  new File(dbPath);
					if (!dbLibrary.exists()) {
						// Look for a library of the same name in the program directory
						File newDBLibrary = new File(programDirectory +"/Traveler/lib/"+ dbLibrary.getName());
						if (newDBLibrary.exists()) {
							// For the SaaS installer the existence check uses the unchanged
							// program directory, but the written path drops every _forward.
							// Example: /opt/app_forward gives /opt/app/Traveler/lib/driver.jar.
							if("true".equalsIgnoreCase(saasInstaller))
								PropertyFileUtility.setProperty(notesINIFile, "NTS_DBPATH", programDirectory.replace("_forward","") +"/Traveler/lib/"+ dbLibrary.getName());
							else
								PropertyFileUtility.setProperty(notesINIFile, "NTS_DBPATH", programDirectory +"/Traveler/lib/"+ dbLibrary.getName());
						}
					}
				}
				// Remove obsolete templates and libraries
				FileUtility.deleteFile(new File(p.dataDirectory, "traveler/map/LotusTravelerUsage.ntf"), ip);
				// Each entry in this list is deleted unconditionally on every partition pass, with
				// no check on whether it exists or on the installed version. Program-directory
				// entries are therefore requested once per partition. To retire another library,
				// add a line here.
				FileUtility.deleteFile(new File(p.dataDirectory, "traveler/map/LotusTravelerAudit.ntf"), ip);	
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/lwpd.domino.napi.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/ical4j-1.0-beta4.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/org.apache.commons.codec_1.4.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/org.apache.commons.lang_2.2.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/org.apache.commons.logging_1.1.0.jar"), ip);	
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/lwpd.commons.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/jsoup-1.7.3.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "properties/version/IBM_Traveler-9.0.1.3.swtag"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/groovy-all-2.1.1.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/commons-httpclient-3.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/commons-codec-1.8.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/commons-logging-1.1.3.jar"), ip);	
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/slf4j-jdk14-1.7.28.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/pushy-0.13.9.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-all-4.1.37.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/slf4j-api-1.7.28.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/slf4j-jcl-1.7.28.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/mobile.apns.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/jackson-annotations-2.1.4.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/jackson-core-2.1.4.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/jackson-databind-2.1.4.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/fluent-hc-4.3.6.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/httpclient-cache-4.3.6.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/httpmime-4.3.6.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/pushy-0.13.10.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-all-4.1.43.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/slf4j-api-1.7.29.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/slf4j-jcl-1.7.29.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/gson-2.6.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/commons-codec-1.11.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/commons-net-2.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/httpcore-4.3.3.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-all-4.1.56.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-all-4.1.61.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/httpclient-4.3.6.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/pushy-0.14.2.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-all-4.1.63.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/slf4j-api-1.7.30.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/slf4j-jcl-1.7.30.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/gson-2.8.6.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/fast-uuid-0.1.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/gson-2.8.8.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/httpcore-4.4.14.jar"), ip);		
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-all-4.1.68.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/pushy-0.15.0.jar"), ip);	
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-buffer-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-dns-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http2-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-socks-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-common-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-proxy-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-dns-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-tcnative-boringssl-static-2.0.46.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-tcnative-classes-2.0.46.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-transport-4.1.72.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/gson-2.8.9.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/slf4j-api-1.7.32.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/slf4j-jcl-1.7.32.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/jsch-0.1.52.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/commons-net-3.8.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/gson-2.9.1.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/httpclient-4.5.13.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/httpcore-4.4.15.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-buffer-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-dns-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http2-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-socks-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-common-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-proxy-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-dns-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-tcnative-boringssl-static-2.0.54.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-tcnative-classes-2.0.54.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-transport-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-transport-native-unix-common-4.1.79.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/pushy-0.15.1.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/zstd-jni-1.5.2-3.jar"), ip);
				// Resolved against the partition data directory, like the two .ntf entries at the
				// top of the list, rather than against the program directory.
				FileUtility.deleteFile(new File(p.dataDirectory, "traveler/cfg/lnt_clients.js"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/commons-codec-1.15.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/brotli4j-1.8.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/native-windows-x86_64-1.8.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-buffer-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-dns-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http2-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-socks-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-common-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-proxy-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-jni-util-0.0.6.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-dns-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-tcnative-boringssl-static-2.0.56.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-tcnative-classes-2.0.56.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-transport-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-transport-native-unix-common-4.1.87.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/zstd-jni-1.5.2-5.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/jsoup-1.10.3.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/mobile.gcm.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/commons-codec-1.16.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/httpclient-4.5.14.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/httpcore-4.4.16.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/google-auth-library-credentials-1.24.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/google-auth-library-oauth2-http-1.24.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/google-http-client-1.44.2.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/google-http-client-gson-1.44.2.jar"), ip);				
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/brotli4j-1.12.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/brotli4j-service-1.12.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/jzlib-1.1.3.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-jni-util-0.0.9.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-tcnative-boringssl-static-2.0.61.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-tcnative-classes-2.0.61.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/zstd-jni-1.5.5-6.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-buffer-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-dns-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http2-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-socks-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-common-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-proxy-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-dns-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-transport-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-transport-native-unix-common-4.1.99.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/pushy-0.15.2.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/commons-codec-1.16.1.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/commons-net-3.9.0.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-buffer-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-dns-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http2-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-socks-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-common-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-proxy-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-dns-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-transport-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-transport-native-unix-common-4.1.114.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-buffer-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-dns-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-http2-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-codec-socks-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-common-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-handler-proxy-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-resolver-dns-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-transport-4.1.115.Final.jar"), ip);
				FileUtility.deleteFile(new File(programDirectory, "Traveler/lib/netty-transport-native-unix-common-4.1.115.Final.jar"), ip);
				
				// Everything below runs only on an upgrade; other install types get just the
				// cleanup above. The key removals right after this apply on every upgrade. Later
				// blocks are gated by Version.versionCompare returning -1 for installedVersion
				// against a threshold. Several of them can run in one pass, so a very old
				// installed version receives each older migration in turn.
				if ("upgrade".equalsIgnoreCase(serverInstallType)) {
					PropertyFileUtility.removeProperty(notesINIFile, "NTS_DEVP_EXPORT_CALENDAR_ANDROID");
					
					PropertyFileUtility.removeProperty(notesINIFile, "NTS_DISASTER_START");
					PropertyFileUtility.removeProperty(notesINIFile, "NTS_DISASTER_DURATION");
					
					PropertyFileUtility.removeProperty(notesINIFile, "NTS_MAX_HTTP_THREADS");
					PropertyFileUtility.removeProperty(notesINIFile, "NTS_LAST_DEFRAG");
						
					//Traveler 8.5.3.0 Migration
					if (Version.versionCompare(installedVersion, "8.5.3.0") == -1) {
						migrateVCARDXSLT(p.dataDirectory, ip);
					}
					
					// This is the largest block and runs below 8.5.3.100. It moves legacy clients,
					// rewrites notes.ini keys, removes the servlet from servlets.properties,
					// migrates log and XML settings, and then retires the old files. The order
					// matters because each old file must be read before it is renamed and deleted.
					if (Version.versionCompare(installedVersion, "8.5.3.100") == -1) {
						// migrateLegacyClients returns false both when VersionInfo.txt is missing
						// and when a copy throws. These warnings cover both cases, and the
						// migration carries on either way.
						if (!migrateLegacyClients(p.dataDirectory, ip)) {
							InstallLogger.logWarning("Migration Action", "Error occured migrating legacy WM and Nokia clients.",ip );
							InstallLogger.logWarning("Migration Action", "Legacy clients can be obtained on fix central.", ip);
						}
						// This directory is deleted only after migrateLegacyClients has copied
						// packages out of it. Swapping the two steps would lose the legacy client
						// files.
						FileUtility.deleteDirectory(new File(p.dataDirectory, "domino/html/traveler"), ip);
						// Strip "/servlet/" from the external URL and set the "migrate" flag
						String externalURL = PropertyFileUtility.getNotesINIProperty(notesINIFile, "NTS_EXTERNAL_URL");
						// replace removes every occurrence. Example: a path of /servlet/traveler
						// becomes /traveler; a URL without /servlet/ is left unchanged.
						if (externalURL != null) {
							if (externalURL.contains("/servlet/"))
								PropertyFileUtility.setProperty(notesINIFile, "NTS_EXTERNAL_URL", externalURL.replace("/servlet/", "/"));
						}
						// The migrate flag is set even when NTS_EXTERNAL_URL is absent or had no
						// /servlet/ part.
						PropertyFileUtility.setProperty(notesINIFile, "NTS_MIGRATE_EXTERNAL_URL", "true");
						
						// Program-directory files, deleted again for each partition that reaches
						// this block.
						FileUtility.deleteFile(new File(programDirectory, "traveler.exe"), ip);
						FileUtility.deleteFile(new File(programDirectory, "traveler.jar"), ip);
						FileUtility.deleteFile(new File(programDirectory, "derby.jar"), ip);
						 
						// On non-Windows platforms delete travelerca.res from the program directory
						// and remove the res/C directory if it is left empty
						if (!os.contains("Win")) {		
							// The directory is removed only if it is empty once travelerca.res is
							// gone, so any other resource in res/C keeps it. If list() returns
							// null, the directory is also kept.
							FileUtility.deleteFile(new File(programDirectory +"/res/C", "travelerca.res"), ip);
							File resCDir = new File(programDirectory +"/res/C");
							if(resCDir.exists() && resCDir.isDirectory()) {
								if(resCDir.list() != null && resCDir.list().length == 0) 
									FileUtility.deleteDirectory(resCDir,ip);
							}
						}
						// Remove the old uninstaller folder
						FileUtility.deleteDirectory(new File(p.dataDirectory, "/traveler/cfg/uninstall"), ip);
						
						// Reset NTS_WEBSITE_HOME and remove NTS_CLASSES
						if(PropertyFileUtility.getNotesINIProperty(notesINIFile, "NTS_WEBSITE_HOME") != null)
							PropertyFileUtility.setProperty(notesINIFile, "NTS_WEBSITE_HOME", "traveler");
						// Removes the NTS_CLASSES entry from the comma-separated
						// JavaUserClassesExt list first, then deletes the NTS_CLASSES key itself.
						PropertyFileUtility.removeValueFromList(notesINIFile, "JavaUserClassesExt", "NTS_CLASSES", ",", true);
						PropertyFileUtility.removeProperty(notesINIFile, "NTS_CLASSES");
						
						// Search servlets.properties for algorithm settings of the form
						// servlet.traveler.initArgs=com.pelrara.sync.servlet.administration.NameLookupMinLength\=3,
						// com.pelrara.sync.servlet.bootstrap.ntsport\=50125,
						// com.pelrara.sync.servlet.bootstrap.servletport\=50126,
						// com.pelrara.sync.servlet.bootstrap.ntsporthost\=server
						// These keys are the SyncML client configuration settings
						String initArgs = PropertyFileUtility.getProperty(servletPropFile, "servlet.traveler.initArgs");
						
						// All five lookups scan the same initArgs string. The name lookup length
						// and servlet port are written only when they differ from the defaults 3
						// and 50126; a missing key leaves its setting alone.
						if (null != initArgs && !initArgs.isEmpty() ) {
							String nameLookupLen = getServletsPropertiesInitArgsValue(initArgs, "namelookupminlength");
							String servletport = getServletsPropertiesInitArgsValue(initArgs, "servletport");
							String ntsport = getServletsPropertiesInitArgsValue(initArgs, "ntsport");
							String ntsporthost = getServletsPropertiesInitArgsValue(initArgs, "ntsporthost");
							String travelerServerList = getServletsPropertiesInitArgsValue(initArgs, "TravelerServerList");
							if (nameLookupLen!=null && !"3".equals(nameLookupLen))
								PropertyFileUtility.setProperty(notesINIFile, "NTS_NAME_LOOKUP_MIN_LENGTH", nameLookupLen);
							if (servletport != null && !"50126".equals(servletport))
									PropertyFileUtility.setProperty(notesINIFile, "NTS_SYNCML_SERVLETPORT", servletport);
							if(Version.versionCompare(installedVersion, "8.5.3.0") == -1) {
								if (ntsport != null && !"50125".equals(ntsport)) {
									PropertyFileUtility.setProperty(notesINIFile, "NTS_SYNCML_NTSPORT", ntsport);
									if (ntsporthost != null && !ntsporthost.isEmpty())
										PropertyFileUtility.setProperty(notesINIFile, "NTS_SYNCML_SERVER_PATH", ntsporthost + ":" + ntsport);
								} 
								else if (ntsporthost != null && !ntsporthost.isEmpty())
									PropertyFileUtility.setProperty(notesINIFile, "NTS_SYNCML_SERVER_PATH", ntsporthost + ":50125");
							}
							else {
								// Copied unchanged. An empty or absent list writes nothing.
								if (travelerServerList != null && !travelerServerList.isEmpty())
									PropertyFileUtility.setProperty(notesINIFile , "NTS_SYNCML_SERVER_PATH", travelerServerList);
							}
						}
						
						// Remove Traveler servlet bootstrapping from servlets.properties
						String startupList = PropertyFileUtility.getProperty(servletPropFile, "servlets.startup");
						// initArgs is read above, before this block removes the servlet.traveler
						// property group. The contains test is a substring check on the whole
						// startup list, while the removal works on space-separated entries.
						if (startupList != null && startupList.contains("traveler")) {
							PropertyFileUtility.removeValueFromList(servletPropFile, "servlets.startup", "traveler", " ", true);
							PropertyFileUtility.removePropertyGroup(servletPropFile, "servlet.traveler");
							// Disable Servlet Manager if needed
							startupList = PropertyFileUtility.getProperty(servletPropFile, "servlets.startup");
							// Reading the list again after the removal shows whether any servlet
							// still starts. A missing or blank list sets
							// NTS_DISABLE_SERVLET_MANAGER=true; any remaining entry leaves the
							// manager enabled.
							if (startupList == null || "".equals(startupList.trim()))
								PropertyFileUtility.setProperty(notesINIFile, "NTS_DISABLE_SERVLET_MANAGER", "true");
							
							//
							// Keep this at the bottom of 'if' :
							// Non-Windows guard : Reset owner/group for servlets.properties
							//
							if(!System.getProperty("os.name", "Win").contains("Win")) {
								String notesUser = ip.substitute("$LINUX_USER_NAME_" + p.partitionNumber + "$");
								String notesGroup = ip.substitute("$LINUX_GROUP_NAME_" + p.partitionNumber + "$");
								
								// A null or empty partition-specific value falls back to the
								// installer-wide user or group. A single-partition install can
								// therefore rely on the base variables alone.
								if (null == notesUser || notesUser.isEmpty() ) {
									// Fallback to base group and user
									notesUser = ip.substitute("$LINUX_USER_NAME$");
								}
								if (null == notesGroup || notesGroup.isEmpty() ) {
									// Fallback to base group and user
									notesGroup = ip.substitute("$LINUX_GROUP_NAME$");
								}
								// Runs after every write to servlets.properties in this block, so
								// the file ends up owned by the resolved account. Example: user
								// svc and group svcgrp give chown -R svc:svcgrp
								// <dataDirectory>/servlets.properties.
								LinuxFilePermissionsAction.execCommand("chown -R " + notesUser + ":"+ notesGroup + " " + p.dataDirectory + "/servlets.properties");
							} // (!System.getProperty("os.name", "Win").contains("Win"))
						}  
					
						/**
						 * Migrate traveler log settings from NTSLogging.properties
						 */					
						String logDir = PropertyFileUtility.getProperty(ntsLoggingFile, "LogDirectory");
						// If LogDirectory is absent, nothing is recorded and no logs move. Both
						// comparisons below are case-insensitive on forward-slash paths, so
						// D:\data\traveler\logs matches d:/data/traveler/logs.
						if (logDir != null) {
							logDir = logDir.replace('\\', '/');
							
							// Traveler 8.5.2 migration: move logs from the old default location
							// to the new default location under IBM_TECHNICAL_SUPPORT.
							if (Version.versionCompare(installedVersion, "8.5.2.0") == -1) {

								String defaultLogDir = (p.dataDirectory + "/traveler/logs").replace('\\', '/');
								if (logDir.equalsIgnoreCase(defaultLogDir) ){
									// Move the 'logs' folder from the previous installation into the new default location
									File fSrc = new File(p.dataDirectory + "/traveler/logs");
									File fDest = new File(p.dataDirectory + "/IBM_TECHNICAL_SUPPORT/traveler/logs");
									FileUtils.moveFiles(fSrc, fDest, null, true, 0L);		
								} else {
									PropertyFileUtility.setProperty(notesINIFile, "NTS_LOG_ROOT_DIR", logDir);
								}
							} else {
								String defaultLogDir = (p.dataDirectory + "/IBM_TECHNICAL_SUPPORT/traveler/logs").replace('\\', '/');
								// Keep a log directory that differs from the default path.
								if (!logDir.equalsIgnoreCase(defaultLogDir) ){
									PropertyFileUtility.setProperty(notesINIFile, "NTS_LOG_ROOT_DIR", logDir);
								}
							}
						}
						// Rename and delete NTSLogging.properties file
						FileUtility.copyFile(new File(ntsLoggingFile), new File(ntsLoggingFileObs), ip);
						// Each logging file is copied to its OBSOLETE_ name before the original
						// and its template are deleted, so the old content stays beside the new
						// configuration. This runs after LogDirectory has been read from the same
						// file.
						FileUtility.copyFile(new File(ntsServletLoggingFile), new File(ntsServletLoggingFileObs), ip);
						FileUtility.deleteFile(new File(ntsLoggingFile), ip);
						FileUtility.deleteFile(new File(ntsLoggingTemplate), ip);
						FileUtility.deleteFile(new File(ntsServletLoggingFile), ip);
						FileUtility.deleteFile(new File(ntsServletLoggingTemplate), ip);
						
						// Import XML settings into notes.ini
						migrateXMLSettings(ntsConfigFile, notesINIFile, ntsConfigSettings);
						
						// Rename and delete NTSConfig.xml file
						FileUtility.copyFile(new File(ntsConfigFile), new File(ntsConfigFileObs), ip);
						// NTSConfig.xml is removed only after migrateXMLSettings has read it and
						// its OBSOLETE_ copy has been made. An IOException from the migration
						// jumps to the outer catch before this point, leaving the file in place.
						FileUtility.deleteFile(new File(ntsConfigFile), ip);
						FileUtility.deleteFile(new File(ntsConfigTemplate), ip);

						// Delete the old offline utility script
						File scriptFile = new File(ntsOldUtilScriptFile);
						// The File object is used only for this trace line, which logs the
						// absolute path being removed.
						InstallLogger.trace("MigrationAction", "deleting " + scriptFile.getAbsolutePath(), ip);
						FileUtility.deleteFile(new File(ntsOldUtilScriptFile), ip);

					}
					// Traveler 8.5.3.200 Migration
					if (Version.versionCompare(installedVersion, "8.5.3.200") == -1) {
						PropertyFileUtility.setProperty(notesINIFile, "NTS_LOG_ADD_AUDIT_HANDLER", "true");
					}
					
					if (Version.versionCompare(installedVersion, "9.0.1.9") == -1) {
						PropertyFileUtility.removeProperty(notesINIFile, "NTS_DBMAXPOOLSIZE");		
						PropertyFileUtility.removeProperty(notesINIFile, "NTS_CONSTRAINT_DB_CONNECTION_ENTRY");
						PropertyFileUtility.removeProperty(notesINIFile, "NTS_CONSTRAINT_DB_CONNECTION_EXIT");
					}
					// This block runs on every upgrade where NTS_OUTLOOK_ONLY is true, ignoring
					// case. Only the two key removals inside depend on the version, below
					// 9.0.1.15.
					String outlookOnly = PropertyFileUtility.getNotesINIProperty(notesINIFile, "NTS_OUTLOOK_ONLY");
					if (null != outlookOnly && "true".equalsIgnoreCase(outlookOnly)) {
						if(Version.versionCompare(installedVersion, "9.0.1.15") == -1) {
							    PropertyFileUtility.removeProperty(notesINIFile, "NTS_SERVLET_ALLOW_CLIENT_INSTALL");
								PropertyFileUtility.removeProperty(notesINIFile, "NTS_FOLDER_JUNK_SYNC");
						}
						// Use LOCALONLY unless LOCALPREFER is already configured
						String mailServersAlgorithm = PropertyFileUtility.getNotesINIProperty(notesINIFile, "NTS_MAIL_SERVERS_ALGORITHM");
						// Any algorithm other than LOCALPREFER, including an absent key, is
						// replaced by LOCALONLY. Example: ALL becomes LOCALONLY, while localprefer
						// stays.
						if ( (null == mailServersAlgorithm) || !("LOCALPREFER".equalsIgnoreCase(mailServersAlgorithm)) ) {	
							PropertyFileUtility.setProperty(notesINIFile, "NTS_MAIL_SERVERS_ALGORITHM", "LOCALONLY");
						}
					}						
				} // end if ("upgrade".equalsIgnoreCase(serverInstallType)) {
				
			} // end while (partitions.hasNext()) {
			
		} 
		catch (Exception e) {
			// The error is logged, not rethrown, so the installer continues. Changes already made
			// to earlier partitions are kept.
			InstallLogger.logError("MigrationAction::install", e, ip);
		}
	}

	//utility method to get the key/value pair from the comma separated input string.
	private String getServletsPropertiesInitArgsValue(String inputStr, String key) {
		// Splits the init arguments on commas, then splits each pair on a backslash-escaped equals
		// sign, falling back to a plain '='. Returns the trimmed value of the first pair whose key
		// matches. Returns null when nothing matches or the input is null or empty.
		if( (null != inputStr) &&  (1 <= inputStr.length())){
			// value of servlet.traveler.initArgs property
			//com.pelrara.sync.servlet.administration.NameLookupMinLength\=3,com.pelrara.sync.servlet.bootstrap.ntsport\=50125,com.pelrara.sync.servlet.bootstrap.servletport\=50126,com.pelrara.sync.servlet.bootstrap.ntsporthost\=server
			String [] pairs = inputStr.split(",");
			
			for(int i = 0; i < pairs.length; i++){
				//  For example =  com.pelrara.sync.servlet.administration.NameLookupMinLength\=3
				String [] pair = pairs[i].split("\\\\=");
				// A pair with no escaped separator, or with more than one, is retried on a plain
				// '='. A pair that still does not split into exactly two parts, such as an empty
				// segment between two commas or a value holding '=', is skipped.
				if(2 != pair.length){
					pair = pairs[i].split("=");
				}
				
				// Keys match case-insensitively against the last dot-separated segment of the text
				// before the separator, after trimming. A key such as "ntsport" therefore matches
				// both "ntsport" and the fully qualified form
				// "com.pelrara.sync.servlet.bootstrap.ntsport", but not "ntsporthost".
				String name = pair[0].trim();
				// The loop returns on the first match, so a key listed twice yields its earlier
				// value.
				if ( (2 == pair.length) && (key.equalsIgnoreCase(name.substring(name.lastIndexOf('.') + 1))) ) {
					return pair[1].trim();
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * returns the value for the given property of the given component in NTSConfig.xml
	 * @param filename input file full path
	 * @param component xml component category
	 * @param property xml component property
	 * @return   value of given component parameter 
	 * @throws IOException if read operation fails
	 */
	private String getXMLProperty(String filename, String component,
			String property) throws IOException {
		
		String line;
		String retValue = null;
		boolean componentFound = false;
		File configFile = new File(filename);
		// A missing file yields null, which migrateXMLSettings treats as nothing to migrate.
		if (!configFile.exists()) 
			return retValue;
			
		// The file is reopened and scanned from the top on each call, which means once per row of
		// the settings table.
		BufferedReader input = new BufferedReader(new FileReader(configFile));
			
		try {
			while ((line = input.readLine()) != null) {
				String tempLine = line.trim();
								
				// Blank lines and lines that start with '#' after trimming are ignored.
				if (tempLine.length() > 0 && tempLine.charAt(0) != '#') {
					// The scan has two states. Before the component's opening line, only a
					// matching <COMPONENT line is sought. After it, properties are checked until
					// the first line starting with </COMPONENT>, which ends the scan, so a later
					// component of the same type is never read.
					if (componentFound) {
						if (tempLine.startsWith(COMPONENT_END)) {
							break;
						} 
						else if (tempLine.startsWith(PROPERTY_START) 
								&& tempLine.contains(PROPERTY_NAME + property + "\"")) {
							
							// Example: <PROPERTY NAME="NAME_LOOKUP_MIN_LENGTH" VALUE="5"/> yields
							// 5. A line without VALUE=" or without a closing quote is ignored. The
							// loop does not stop at a match, so a property repeated inside the
							// component returns its last value.
							int start = tempLine.indexOf(VALUE_START);
							if (start > 0) {
								start += VALUE_START.length();
								int end = tempLine.indexOf('\"', start);
								if (end > 0){
									retValue = tempLine.substring(start, end);
								}
							}
						}
					} 
					else if (tempLine.startsWith(COMPONENT_START) 
							&& tempLine.contains(COMPONENT_TYPE + component + "\"")) {
						// The type must appear exactly as COMPONENT_TYPE="name" with the closing
						// quote, so TrueSyncServer does not match a component typed
						// TrueSyncServerX.
						componentFound = true;
					}
				}
			}
		} finally {
			// Closed in finally so the reader is released even when readLine throws; the
			// IOException still reaches the caller.
			input.close();
		}
		return retValue;
	}

	/**
	 * Migrate NTSConfig.xml values into notes.ini
	 * @throws IOException
	 */
	private void migrateXMLSettings(String xmlFileName, String propertyFileName, String[][] settings) throws IOException{
		// Null or empty settings do nothing. Each row runs one getXMLProperty scan, and an
		// IOException aborts the remaining rows and propagates to install. Example:
		// NAME_LOOKUP_MIN_LENGTH of 5 in TrueSyncServer sets NTS_NAME_LOOKUP_MIN_LENGTH=5, while
		// 3, the default, is skipped. An empty value matching an empty default is skipped too.
		if (settings == null || settings.length == 0) 
			return;
		// Get the settings from the XML file
		for (int i = 0; i < settings.length; i++) {
			String value = getXMLProperty(xmlFileName, settings[i][1], settings[i][0]);
			// only migrate settings that are present and different to the default
			if (!(value == null || value.equalsIgnoreCase(settings[i][3])))
				PropertyFileUtility.setProperty(propertyFileName, settings[i][2], value);
		}
	}

	/**
	 * Adds the quoted-printable encoding parameter to the property lines of the first vCard
	 * template in nameLookup-VCARD.xslt. The rewritten text goes to a temporary file. That file
	 * replaces the original only when some line changed, and it is deleted at the end either way.
	 */
	private void migrateVCARDXSLT(String dataDirectory, InstallerProxy ip) throws IOException {

		final String BEGIN_VCARD = "BEGIN:VCARD";
		final String END_VCARD = "END:VCARD";
		final String QP_ENCODING = "ENCODING=QUOTED-PRINTABLE;";
		final String VCARD_XSLT_FILE = dataDirectory + "/traveler/cfg/namelookup/nameLookup-VCARD.xslt";
		
		File vcardFile = new File(VCARD_XSLT_FILE);
		// Skipped when the file is missing or not writable, since the result has to be copied back
		// over it.
		if(!vcardFile.exists() || !vcardFile.canWrite()) {
			InstallLogger.trace("MigrationAction", "VCARD xslt not found - migration not required", ip);
			return;
		}
		
		boolean updated = false;
		boolean beginVcard = false;
		boolean endVcard = false;
		// Created in the system temporary directory, using the XSLT file name as the prefix.
		File newVcardFile = File.createTempFile(vcardFile.getName(), null);
		String line;
		int index;
		
		PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(newVcardFile)));
		BufferedReader input = new BufferedReader(new FileReader(vcardFile));
		
		try {
			
			// Three phases. Lines up to and including BEGIN:VCARD are copied, lines after the
			// first END:VCARD are copied, and only lines in between may change. Both markers must
			// start the line, so an indented marker is not recognised.
			while ((line = input.readLine()) != null) {
				if(endVcard) {					
					output.println(line);				
				} else if(!beginVcard) {				
					if(line.startsWith(BEGIN_VCARD))
						beginVcard = true;
					output.println(line);
				} else if(line.startsWith(END_VCARD)) {					
					endVcard = true;
					output.println(line);
				} else if(!line.contains(QP_ENCODING) &&  (index = line.indexOf(';')) != -1) {
					// Insert the quoted-printable encoding after the first ';'
					output.print(line.substring(0, index + 1));
					// Example: N;CHARSET=UTF-8:x becomes
					// N;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:x. Lines without ';' and lines
					// that already hold the parameter are copied as they are, so a second run
					// changes nothing and traces that no migration was required.
					output.print(QP_ENCODING);
					output.println(line.substring(index + 1));
					updated = true;
				} else {
					output.println(line);					
				}
			}		
		} finally {
			// The writer is closed before the copy below so that its buffered output reaches the
			// temporary file.
			output.close();
			input.close();
		}
			
		// Only when a line was changed is the temporary file copied over the original XSLT.
		if(updated) {
			PropertyFileUtility.copyFile(newVcardFile, vcardFile);	
			InstallLogger.trace("MigrationAction", "VCARD xslt migrated", ip);
		} else {
			InstallLogger.trace("MigrationAction", "VCARD xslt migration not required", ip);
		}
		
		newVcardFile.delete();		
	}
	
	/**
	 * Copies legacy client installers and packages from domino/html/traveler into versioned
	 * folders under domino/html/travelerclients, using the versions recorded in
	 * traveler/cfg/client/VersionInfo.txt. Returns false when that file is absent or any step
	 * throws. Returns true once every present key has been handled and the file deleted.
	 */
	private boolean migrateLegacyClients(String dataDirectory, InstallerProxy ip) {
		final String versionInfo = dataDirectory + "/traveler/cfg/client/VersionInfo.txt";
		
		File versionInfoFile = new File(versionInfo);
		// The file is deleted on success, so a later run finds it missing, returns false, and
		// install logs its warnings.
		if(!versionInfoFile.exists())
		{
			return false;
		}		
		
		//These are the keys to the VersionInfo.txt file.
		final String NK_INSTALLER = "Lotus Installer.NokiaS60-3.0.version";
		final String WM_INSTALLER = "Lotus Installer.WM6Professional.version";
		final String NK_S603_CLIENT = "Lotus Traveler.NokiaS60-3.0.version";
		final String NK_S605_CLIENT = "Lotus Traveler.NokiaS60-5.0.version";
		final String NK_S3_CLIENT = "Lotus Traveler.NokiaS3.version";
		final String WM_PRO_CLIENT = "Lotus Traveler.WM6Professional.version";
		final String WM_STD_CLIENT = "Lotus Traveler.WM6Standard.version";
		
		try {
			// Each key is looked up on its own. An absent key skips its package, so only the
			// client kinds recorded in the file are copied.
			String NK_INSTALLER_VERSION = PropertyFileUtility.getProperty(versionInfo, NK_INSTALLER);
			String WM_INSTALLER_VERSION = PropertyFileUtility.getProperty(versionInfo, WM_INSTALLER);
			String NK_S603_CLIENT_VERSION = PropertyFileUtility.getProperty(versionInfo, NK_S603_CLIENT);
			String NK_S605_CLIENT_VERSION = PropertyFileUtility.getProperty(versionInfo, NK_S605_CLIENT);
			String NK_S3_CLIENT_VERSION = PropertyFileUtility.getProperty(versionInfo, NK_S3_CLIENT);
			String WM_PRO_CLIENT_VERSION = PropertyFileUtility.getProperty(versionInfo, WM_PRO_CLIENT);
			String WM_STD_CLIENT_VERSION = PropertyFileUtility.getProperty(versionInfo, WM_STD_CLIENT);
					
			String legacyClientDir = dataDirectory + "/domino/html/traveler/";
			String newClientDir = dataDirectory + "/domino/html/travelerclients/";
			
			// The version becomes a folder name: it is trimmed and each space turns into a dot.
			// Example: a recorded version of 8.5.1 20 gives the folder 8.5.1.20.
			if(null != NK_INSTALLER_VERSION){				
				FileUtility.copyFile(new File(legacyClientDir + "LotusInstaller/LotusInstaller.sisx"),
									 new File(newClientDir + "Installer/nokia/" + NK_INSTALLER_VERSION.trim().replaceAll(" ", ".") + "/LotusInstaller.sisx"), ip);	
			}
			
			if(null != WM_INSTALLER_VERSION){
				FileUtility.copyFile(new File(legacyClientDir + "LotusInstaller/LotusInstaller.cab"),
									 new File(newClientDir + "Installer/wm/" + WM_INSTALLER_VERSION.trim().replaceAll(" ", ".") + "/LotusInstaller.cab"), ip);	
			}
			
			if(null != NK_S603_CLIENT_VERSION){
				FileUtility.copyFile(new File(legacyClientDir + "LotusTraveler/s60/LotusTraveler_S60_3.0.sisx"),
									 new File(newClientDir + "Traveler/nokia/" + NK_S603_CLIENT_VERSION.trim().replaceAll(" ", ".") + "/LotusTraveler_S60_3.0.sisx"), ip);
			}			
			
			if(null != NK_S605_CLIENT_VERSION)
			{			
				FileUtility.copyFile(new File(legacyClientDir + "LotusTraveler/s60/LotusTraveler_S60_5.0.sisx"),
						 			new File(newClientDir + "Traveler/nokia/" + NK_S605_CLIENT_VERSION.trim().replaceAll(" ", ".") + "/LotusTraveler_S60_5.0.sisx"), ip);
			}	
			
			if(null != NK_S3_CLIENT_VERSION)
			{		
				FileUtility.copyFile(new File(legacyClientDir + "LotusTraveler/s60/LotusTraveler_S3.sisx"),
									 new File(newClientDir + "Traveler/nokia/" + NK_S3_CLIENT_VERSION.trim().replaceAll(" ", ".") + "/LotusTraveler_S3.sisx"), ip);
			}
			
			if(null != WM_PRO_CLIENT_VERSION)
			{			
				// These last two keys copy a whole package directory into the versioned folder
				// rather than a single file.
				FileUtility.directoryCopy(new File(legacyClientDir + "LotusTraveler/wm6ppc"), 
						                  new File(newClientDir + "Traveler/wm/" + WM_PRO_CLIENT_VERSION.trim().replaceAll(" ", ".")), false, ip);
			}
			
			if(null != WM_STD_CLIENT_VERSION)
			{			
				FileUtility.directoryCopy(new File(legacyClientDir + "LotusTraveler/wm6sp"),
										  new File(newClientDir + "Traveler/wm/" + WM_STD_CLIENT_VERSION.trim().replaceAll(" ", ".")), false, ip);
			}
			
			// Deleted only after every copy has succeeded. An exception earlier jumps to the catch
			// and leaves the file in place.
			versionInfoFile.delete();
		} catch (Exception ex) {
			// Errors are logged here and reported as false; install then adds its own warnings.
			InstallLogger.logError("Migration Action", ex, ip);
			return false;
		}
		return true;
	}
	
	/**
	 * Does nothing, so none of the deletions or setting changes made by install are reversed on
	 * uninstall.
	 */
	@Override
	public void uninstall(UninstallerProxy up) throws InstallException {
		// NOOP
	}

	/**
	 * Both status messages, this one and the uninstall one below, are empty strings.
	 */
	@Override
	public String getInstallStatusMessage() { return ""; }

	@Override
	public String getUninstallStatusMessage() { return ""; }

}
