package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringEscapeUtils;

public class WorkManager_WebPages {
    /**
     * The format used for filenames of user-submitted problem reports
     */
    protected static final DateFormat dateFormatTPR = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    /**
     * Handle the "getReportProblem" command.
     * <p>
     * Displays an HTML page that provides a form to submit a report of a problem. The user provides a description,
     * and selects an optional extra file for upload.
     * </p>
     * <p>
     * When the page is submitted to the servlet, the user's description will be written to a file called tpr.txt
     * (or user_entered_text_tpr.txt if the extra file is itself named tpr.txt), and the additional data file will be
     * named based on the real filename provided, just without any path data. Both files will be stored in a zip file,
     * which is then uploaded. The uploaded zip file will be named based on the current date and time, using the tpr_
     * prefix and the .zip extension.
     * </p>
     * <p>
     * This request can be disabled by a server property.
     * </p>
     *
     * @param sReq the servlet request object, which has already been deserialized
     * @param sRes the servlet response object, which will be serialized to the response
     */
    protected void handleGetReportProblem(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes) {
        // The page is built in one buffer: the generic prefix, an optional status block, the input
        // form and the generic suffix, written once at the end.
        final StringBuilder sb = new StringBuilder(2048);

        //protect against clickjacking
        protectAgainstXFSAttacks(sRes);

        //Report a Problem can be disabled by server property
        if (!Configuration.NTS_SERVLET_ALLOW_REPORT_PROBLEM.getBoolean()) {
            sb.append(MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale));
            WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "getReportProblem is disabled");
            // A disabled feature returns only the message page, with status 400 and an explanatory
            // header, and skips the generic page wrapper.
            sRes.status = 400;
            return;
        }

        //this page uses the standard generic page
        appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_REPORT_A_PROBLEM", sReq.userLocale), "");

        //check for upload command
        if ("upload".equals(sReq.command)) {    //$NON-NLS-1$
            // Matching uses find(), so the configured expression only has to match part of the
            // file name unless it is anchored.
            final Pattern reportProblemFileAllowedPattern = ConfigurationPatternCache.getInstance().getPattern(
                    Configuration.NTS_REPORT_PROBLEM_FILES_ALLOWED_REGEX, true);

            //upload command will have a general description and name of a file added in an optional input,
            //this server will move the content to a new zip file named based on the current time
            //and then process that zip file for upload.
            //so if either exists, do the upload processing
            if (((null != sReq.problemText) && !sReq.problemText.isEmpty()) ||
                    (((null != sReq.fileName) && !sReq.fileName.isEmpty()) && (null != sReq.body) && (1 <= sReq.body.length))) {

                //if the fileName is present, and there is an allowed filename pattern, then check the filename against the pattern before doing the upload
                if ((null != sReq.fileName) && !sReq.fileName.isEmpty() &&
                        (null != reportProblemFileAllowedPattern) && //file allowed pattern was found
                        !".*".equals(reportProblemFileAllowedPattern.pattern()) &&//and not the default pattern to allow all files //$NON-NLS-1$
                        !reportProblemFileAllowedPattern.matcher(sReq.fileName).find()) {
                    //given filename is not allowed by server property

                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_037_RESPONSE", //$NON-NLS-1$
                            MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS_OF_REPORTING_THE_PROBLEM", sReq.userLocale), //$NON-NLS-1$
                            "color-red", //$NON-NLS-1$
                            MsgResource.getDeviceMessage("ESM_WEB_048_FILE_NAME_NOT_ALLOWED", sReq.userLocale, sReq.fileName))); //$NON-NLS-1$

                } else {
                    //given filename is allowed

                    try {
                        //adjust the optional filename down to just the filename, with illegal characters removed
                        //	from "\\\\c:\\path\\to\\folder/file.txt" to "file.txt"
                        String _fileName = sReq.fileName;
                        if (null != _fileName) {
                            // Both separators are stripped in turn, so paths from Windows and Unix
                            // clients both reduce to the last segment. For example,
                            // "c:\\dir/sub\\a/file.txt" becomes "file.txt".
                            final int indexBackSlashWin = _fileName.lastIndexOf('\\'); //got rid of anything to the left of \
                            if (-1 < indexBackSlashWin) {
                                _fileName = _fileName.substring(indexBackSlashWin + 1);
                            }
                            final int indexBackSlashLinux = _fileName.lastIndexOf('/'); //got rid of anything to the left of /
                            if (-1 < indexBackSlashLinux) {
                                _fileName = _fileName.substring(indexBackSlashLinux + 1);
                            }
                            // The name can become empty here, and an empty name means the body is
                            // not added to the zip.
                            _fileName = FileUtils.removeIllegalChars(_fileName);
                        }

                        //write the zip file to memory
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(baos));

                        //write problem text to file in zip if it was given
                        if ((null != sReq.problemText) && !sReq.problemText.isEmpty()) {
                            // If the uploaded file is itself named tpr.txt (in any case), the
                            // description gets a different entry name so the two entries don't
                            // clash in the zip.
                            ZipEntry entry = new ZipEntry(("tpr.txt".equalsIgnoreCase(_fileName)) ? //$NON-NLS-1$
                                    "user_entered_text_tpr.txt" : "tpr.txt"); //$NON-NLS-1$ //$NON-NLS-2$
                            entry.setTime(System.currentTimeMillis());
                            zout.putNextEntry(entry);

                            try {
                                //force UTF-8
                                zout.write(sReq.problemText.getBytes("UTF-8")); //$NON-NLS-1$
                            } catch (Exception e) {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetReportProblem", 1297, 0, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                }
                                // If UTF-8 encoding throws, the text is written with the platform
                                // default charset, so the entry is still produced.
                                zout.write(sReq.problemText.getBytes());
                            }

                            zout.closeEntry();
                        }

                        //write the data body to file in zip if it was given, with optional filename
                        if ((null != sReq.body) && (0 < sReq.body.length) && (null != _fileName) && !_fileName.isEmpty()) {
                            // This is reached only with a non-empty, stripped name. If only a body
                            // was sent and its name was reduced to nothing, the zip holds only the
                            // description, or is empty.
                            ZipEntry entry = new ZipEntry(_fileName);
                            entry.setTime(System.currentTimeMillis());
                            zout.putNextEntry(entry);
                            zout.write(sReq.body);
                            zout.closeEntry();
                        }

                        //finish up
                        zout.finish();
                        // finish, flush and close must all run before baos.toByteArray().
                        // Otherwise the central directory and any data still held by the
                        // BufferedOutputStream would be missing from the bytes.
                        zout.flush();
                        zout.close();

                        //we now have a zip file ready to upload
                        //so put the byte array in the original request body
                        sReq.body = baos.toByteArray();
                        // The request now carries the whole zip as its body. startByte "0" and end
                        // "1" are the values this path always passes to handleUpload.
                        sReq.startByte = "0"; //$NON-NLS-1$
                        sReq.end = "1"; //$NON-NLS-1$

                        //come up with a file name
                        synchronized (dateFormatTPR) {
                            dateFormatTPR.format(new Date());
                            sReq.fileName = "tpr_" + dateFormatTPR.format(new Date()) + ".zip"; //$NON-NLS-1$ //$NON-NLS-2$
                        }

                        //call upload command
                        WorkManager.handleUpload(sReq, sRes);

                        // The message names the generated tpr_ zip file, not the user's file name.
                        // Under HADR it also names the local server that received it.
                        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_037_RESPONSE", //$NON-NLS-1$
                                MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS_OF_REPORTING_THE_PROBLEM", sReq.userLocale), //$NON-NLS-1$
                                "color-green", //$NON-NLS-1$
                                HADRUtil.isHADR() ?
                                        MsgResource.getDeviceMessage("ESM_WEB_037_RESPONSE_OK_REMOTE", sReq.userLocale, sReq.fileName, TravelerServerInfo.getLocalServerInfo().getName()) : //$NON-NLS-1$
                                        MsgResource.getDeviceMessage("ESM_WEB_037_RESPONSE_OK", sReq.userLocale, sReq.fileName))); //$NON-NLS-1$
                    } catch (Exception e) {
                        // Any failure while building or uploading the zip becomes a red status
                        // block on the page. The finally below still sets status 200.
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetReportProblem", 1338, 0, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }

                        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_037_RESPONSE", //$NON-NLS-1$
                                MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS_OF_REPORTING_THE_PROBLEM", sReq.userLocale), //$NON-NLS-1$
                                "color-red", //$NON-NLS-1$
                                MsgResource.getDeviceMessage("ESM_WEB_037_RESPONSE_UNKNOWN_ERROR", sReq.userLocale, e.getMessage()))); //$NON-NLS-1$
                    } finally {
                        //the page is always returned with an OK status
                        sRes.status = 200;
                    }
                }
            } else {
                //missing data for upload: file name, file body, or problem text

                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_037_RESPONSE", //$NON-NLS-1$
                        MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS_OF_REPORTING_THE_PROBLEM", sReq.userLocale), //$NON-NLS-1$
                        "color-red", //$NON-NLS-1$
                        MsgResource.getDeviceMessage("ESM_WEB_037_RESPONSE_MISSING_DATA", sReq.userLocale))); //$NON-NLS-1$
            }

            // The rule separates the status block from the input form, and is added only when an
            // upload was attempted.
            sb.append("<hr/>"); //$NON-NLS-1$
        }

        //display the input fields that are submittable
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_037_INPUTS",//$NON-NLS-1$
                MsgResource.getDeviceMessage("ESM_WEB_STR_REPORT_A_PROBLEM_FOR_USER", sReq.userLocale, //$NON-NLS-1$
                        StringUtil.normalizeCanonicalAddress(sReq.userId)),
                "upload", //$NON-NLS-1$
                getSafeRequestURI(sReq, sReq.requestURI),
                MsgResource.getDeviceMessage("ESM_WEB_STR_DESCRIPTION_OF_THE_PROBLEM", sReq.userLocale), //$NON-NLS-1$
                MsgResource.getDeviceMessage("ESM_WEB_STR_OPTIONAL_FILE", sReq.userLocale), //$NON-NLS-1$
                MsgResource.getDeviceMessage("ESM_WEB_STR_REPORT", sReq.userLocale)));//$NON-NLS-1$

        //use the standard generic page
        appendGenericPost(sb, sReq, "getReportProblem"); //$NON-NLS-1$

        //set the response body
        WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$

        // This runs after the body is set, whichever path was taken above.
        checkForMissingBody(sReq, sRes);
    }

    /**
     * Get the client configuration file, include inserting the user information, for the given device type
     *
     * @param devType the device type to get the configuration for
     * @param sReq the servlet request object, which has already been deserialized
     * @param dbInfo information about the requested database
     * @param bAddASCookieEnablementDict if true, then allow enablement Apple ActiveSync cookies, if this config is for an Apple device and it does not yet have an apple active sync cookie enablement dict
     * @return the client configuration file as a complete string, or null if the device type is unknown or the file could not be read
     */
    private String getClientConfigFile(DeviceType devType, NTSServletRequestSerializable sReq, DominoDBInfo dbInfo, boolean bAddASCookieEnablementDict) {
        final StringBuilder sbFileContents = new StringBuilder(2048);
        String line = null;
        BufferedReader in = null;
        String inputFileName = null;
        //base the file name used off of the device type
        if (devType.isAppleActiveSyncDevice()) {
            // Only Apple ActiveSync devices have a profile template. It is read from
            // client/Apple.xml under the configured data directory.
            inputFileName = (new StringBuilder()).append(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString()).append("/").append("client/Apple.xml").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "getClientConfigFile", 1399, 0, "Unknown device type: " + devType); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }

            // Callers get null both for unsupported device types and for any read or processing
            // error.
            return null;
        }

        //read the file and process ILNT_ replacements
        try {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "getClientConfigFile", 1406, 0, "getting client configuration file data from file: " + inputFileName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            //read the whole file into one variable
            in = new BufferedReader(new InputStreamReader(new FileInputStream(inputFileName), "UTF-8")); //$NON-NLS-1$
            // readLine drops the line terminators, so ISyncConstants.LS is added after every line,
            // including the last.
            while ((line = in.readLine()) != null) {
                sbFileContents.append(line);
                sbFileContents.append(ISyncConstants.LS);
            }

            //********Collect the data needed to populate ILNT variables********
            //Get the Log On Name to use for the configuration
            String logonName = WorkManager.getLogonNameForClientConfig(sReq, dbInfo, true);

            //Get the Address to use for the configuration
            String mailAddress = WorkManager.getMailAddressForClientConfig(sReq, dbInfo, true);

            // The placeholders are substituted below with String.replaceAll, and the order
            // matters: ILNT_HostPortHTTPS is replaced before ILNT_HostPortHTTP because the second
            // name is a prefix of the first. Swapping them would turn every ILNT_HostPortHTTPS
            // into the HTTP port followed by a stray "S".
            String data = sbFileContents.toString();

            //Default the submitted data
            //basePortHTTP
            String subStrPortHTTP = (sReq.isSecure) ? "" : //$NON-NLS-1$
                    (80 == sReq.hostPort) ? "" : //$NON-NLS-1$
                            ":" + sReq.hostPort; //$NON-NLS-1$

            //basePortHTTPS
            String subStrPortHTTPS = (sReq.isSecure) ?
                    ((443 == sReq.hostPort) ? "" : //$NON-NLS-1$
                            ":" + sReq.hostPort) : //$NON-NLS-1$
                    ""; //$NON-NLS-1$

            //baseHostName
            String subStrHostName = sReq.hostName;

            //baseHostPath
            String subStrHostPath = sReq.hostPath;

            //baseHostProtocol
            String subStrHostProtocol = (sReq.isSecure) ? "<true/>" : "<false/>"; //$NON-NLS-1$ //$NON-NLS-2$

            //Override the request data with the External URL if it exists
            String externalURL = DominoConfig.getExternalURL(sReq);

            // A configured external URL replaces the host, path, scheme and port taken from the
            // request.
            if ((null != externalURL) && !externalURL.isEmpty()) {
                try {
                    // If the URL cannot be parsed, the values taken from the request stay
                    // unchanged.
                    URL externalServerURL = new URL(externalURL);

                    subStrHostName = externalServerURL.getHost();
                    subStrHostPath = externalServerURL.getPath();

                    if ("http".equalsIgnoreCase(externalServerURL.getProtocol())) { //$NON-NLS-1$
                        subStrHostProtocol = "<false/>"; //$NON-NLS-1$
                        // getPort() returns -1 when the URL has no explicit port, and then the
                        // port placeholder becomes empty.
                        subStrPortHTTP = (-1 == externalServerURL.getPort()) ? "" : //$NON-NLS-1$
                                ":" + externalServerURL.getPort(); //$NON-NLS-1$
                        subStrPortHTTPS = ""; //$NON-NLS-1$
                    } else { //assume https
                        subStrHostProtocol = "<true/>"; //$NON-NLS-1$
                        subStrPortHTTP = ""; //$NON-NLS-1$
                        subStrPortHTTPS = (-1 == externalServerURL.getPort()) ? "" : //$NON-NLS-1$
                                ":" + externalServerURL.getPort(); //$NON-NLS-1$
                    }
                } catch (MalformedURLException ex) {
                    //check for when the external URL is malformed
                    //in this situation just use the request data, no sub-string values have been updated
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "getClientConfigFile", 1460, 0, "External Server URL (" + externalURL + ") is malformed, so the request settings will be used instead", ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    }
                }
            }

            //********Add Apple ActiveSync cookie enablement dict if necessary********
            if (Configuration.NTS_CLIENT_CONFIG_INCLUDE_APPLE_COOKIE_DICT.getBoolean() && //check if enabled by server property
                    devType.isAppleActiveSyncDevice() &&  //only for Apple AS
                    bAddASCookieEnablementDict) {
                //check if there already is a EnableCookies cookie enablement dict in this profile by looking for the PayloadIdentifier value, case-insensitive
                //the data is lower cased so that a simple String.contains can be used
                String lcData = data.toLowerCase(Locale.ENGLISH);
                // The dict is added only when the identifier is missing, so a profile that already
                // carries it gets no duplicate. The check ignores case.
                if (!lcData.contains("com.apple.defaults.managed.easenablecookies")) { //cookie enablement is not already in the configuration //$NON-NLS-1$
                    //what we are looking for is the last </array> in the file (the closing PayloadContent section of the main profile plist),
                    //and the closing </dict> before that, after which the new dict can be inserted.
                    //this is a simple text search, trusting that the profile file keeps the expected layout

                    int lastIndexArray = lcData.lastIndexOf("</array>"); //$NON-NLS-1$
                    // If the file has no </array>, or no </dict> before it, the profile is
                    // returned without the cookie dict.
                    if (-1 != lastIndexArray) {
                        // The search runs backwards from the last </array>, so it finds the
                        // </dict> just before it, which closes the last payload dict in the
                        // PayloadContent array.
                        int lastIndexDict = lcData.lastIndexOf("</dict>", lastIndexArray); //$NON-NLS-1$
                        // lastIndexDict is found in lcData but used to cut data. This only lines
                        // up while lowercasing keeps every character at the same offset. The 7
                        // used in the splice is "</dict>".length(), so the new dict goes right
                        // after that closing tag.
                        if (-1 != lastIndexDict) {
                            //we have found the point in the main plist where adding the dict will allow correct XML

                            final StringBuilder sbCookieDict = new StringBuilder(1024);
                            sbCookieDict.append("\t\t\t<dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadDescription</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<string>Enables cookies for EAS. NOTE: Requires reboot.</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadDisplayName</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<string>EAS Enable Cookies</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadIdentifier</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<string>com.apple.defaults.managed.easenablecookies</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadOrganization</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<string>Apple, Inc</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadType</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<string>com.apple.defaults.managed</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadUUID</key>\n"); //$NON-NLS-1$
                            // The PayloadUUID holds ILNT_ placeholders, so this dict has to be
                            // inserted before the substitution step below. The UUID then takes on
                            // the host, port and user, and differs per server and user.
                            sbCookieDict.append("\t\t\t\t<string>7778CB79-7629-4A4C-8F7C-B341B5C9B73C-ILNT_HostNameILNT_HostPortHTTPILNT_HostPortHTTPS-ILNT_User</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadVersion</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<integer>1</integer>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadContent</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<array>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t<dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t<key>DefaultsDomainName</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t<string>com.apple.DataAccess.BehaviorOptions</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t<key>DefaultsData</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t<dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t\t<key>BehaviorOptions</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t\t<dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t\t\t<key>EnableCookies</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t\t\t<true/>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t\t</dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t</dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t</dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t</array>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t</dict>"); //$NON-NLS-1$

                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "getClientConfigFile", 1544, 0, "Apple device that may have HTTP cookie support disabled has been detected (User-Agent: " + sReq.userAgent + "), so the profile will be modified to enable the HTTP cookie support."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                            }

                            //insert the dict after the lastIndexDict + 7 ("</dict>".length()) and before the rest of the string after that
                            data = data.substring(0, lastIndexDict) + "</dict>\n\n" + sbCookieDict.toString() + data.substring(lastIndexDict + 7); //$NON-NLS-1$

                            //suggest a reboot, only if it is not already suggested in the profile
                            if (!lcData.contains("<key>payloadrebootsuggested</key>")) { //$NON-NLS-1$
                                final String configurationString = "<string>Configuration</string>"; //$NON-NLS-1$
                                final String lcConfigurationString = configurationString.toLowerCase(Locale.ENGLISH);

                                //search the modified data case-insensitively
                                final String lcData2 = data.toLowerCase(Locale.ENGLISH);

                                // The insertion above shifted all offsets, so the modified data is
                                // lowercased again here instead of reusing lcData. For example,
                                // "<string>Configuration</string>" is 30 characters, so the reboot
                                // key goes right after that closing tag.
                                final int lastIndexConfiguration = lcData2.lastIndexOf(lcConfigurationString);
                                if (-1 != lastIndexConfiguration) {
                                    //put the PayloadRebootSuggested after the string
                                    data = data.substring(0, lastIndexConfiguration + configurationString.length())
                                            + "\n\n\t\t<key>PayloadRebootSuggested</key>\n\t\t<true/>" //$NON-NLS-1$
                                            + data.substring(lastIndexConfiguration + configurationString.length());
                                }
                            }
                        }
                    }
                }
            }

            //********Substitute the data************
            //Substitute the User Address into the data
            data = data.replaceAll("ILNT_Address", StringUtil.literalizeRegEx(StringEscapeUtils.escapeXml(mailAddress))); //$NON-NLS-1$

            //Substitute the base host name into the data
            data = data.replaceAll("ILNT_HostName", StringUtil.literalizeRegEx(StringEscapeUtils.escapeXml(subStrHostName))); //$NON-NLS-1$

            //Substitute the HTTPS port into the data
            data = data.replaceAll("ILNT_HostPortHTTPS", subStrPortHTTPS);//$NON-NLS-1$

            //Substitute the HTTP port into the data
            data = data.replaceAll("ILNT_HostPortHTTP", subStrPortHTTP);//$NON-NLS-1$

            //Substitute the base path name into the data
            data = data.replaceAll("ILNT_HostPath", StringUtil.literalizeRegEx(StringEscapeUtils.escapeXml(subStrHostPath))); //$NON-NLS-1$

            //Substitute the use of HTTPS into the data
            data = data.replaceAll("ILNT_HostProtocol", subStrHostProtocol);//$NON-NLS-1$

            //Substitute the logon name into the data
            data = data.replaceAll("ILNT_User", StringUtil.literalizeRegEx(StringEscapeUtils.escapeXml(logonName)));//$NON-NLS-1$
            // All placeholders have been replaced at this point. Values taken from the user or the
            // host are XML-escaped and regex-literalized, so they can't break the plist or the
            // replacement string.
            return data;
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "getClientConfigFile", 1596, 0, "Error reading file " + inputFileName, ex);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }

            return null;
        } finally {
            // The reader is closed on every path, and a failure to close is ignored so it can't
            // replace the result.
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException ioex) {
            }
        }
    }
}
