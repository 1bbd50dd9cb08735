package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.AddinParameters;
import com.pelrara.sync.admin.addin.AdminData;
import com.pelrara.sync.admin.addin.BannedDoc;
import com.pelrara.sync.admin.addin.ClearAnchors;
import com.pelrara.sync.admin.addin.ClearCache;
import com.pelrara.sync.admin.addin.CommandList;
import com.pelrara.sync.admin.addin.DeleteDeviceProfile;
import com.pelrara.sync.admin.addin.DeleteUser;
import com.pelrara.sync.admin.addin.DumpUser;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.admin.addin.Policy;
import com.pelrara.sync.admin.addin.Push;
import com.pelrara.sync.admin.addin.RemoveDeleteStubs;
import com.pelrara.sync.admin.addin.ResetUser;
import com.pelrara.sync.admin.addin.Security;
import com.pelrara.sync.admin.addin.ShowActive;
import com.pelrara.sync.admin.addin.ShowUser;
import com.pelrara.sync.admin.addin.ShowUsers;
import com.pelrara.sync.admin.addin.Stat;
import com.pelrara.sync.admin.addin.StopSync;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import lotus.domino.NotesException;
import lotus.notes.addins.DominoServer;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Web-page entry point for admin add-in commands. Commands are routed by caller rights: admins
 * with an XML-format request may run DominoSet, DominoShow or any registered add-in, and everyone
 * else gets a fixed list in which the user id comes from userId, not from the request parameters.
 */
public class WorkManager_WebPages {

    /**
     * Runs a tell command sent through the web pages: picks the admin add-in for the command,
     * runs it with the caller's locale and parameters, and appends the captured output to returnBuffer.
     */
    private int executeTellCommand(final NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes,
            final String userId, final boolean hasAdminRights, StringBuilder returnBuffer) {
        // A return code of 4 marks an unknown or unauthorized command or a Notes failure. An
        // exception thrown by an add-in is only logged and leaves rc at 0, or at whatever the
        // add-in returned before it threw.
        int rc = 0;
        // All add-in output is captured here and only decoded as UTF-8 into returnBuffer once the
        // connection has been handed back in the finally block.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream printS = null;
        try {
            printS = new PrintStream(out, false, "UTF-8");
        } catch (final UnsupportedEncodingException uee) {
            //It should not happen, if it did, write the message with the default encoding.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3446, 0, uee);
            }
            printS = new PrintStream(out);
        }
        // Parameters arrive HTML-escaped from the web pages, so every parser below sees the
        // unescaped text. A null parameters value stays null, which lets branches tell "none sent"
        // apart from an empty string.
        String parametersUnescaped = null == sReq.parameters ? null : StringEscapeUtils.unescapeHtml(sReq.parameters);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3455, 0, "Executing command " + sReq.command + " for device " + sReq.deviceId + " and user " + userId + " with unescaped parameters '" + parametersUnescaped + "' and isFormatXML=" + sReq.isFormatXML());
        }
        Connection connectionSaved = null;
        try {
            // If the response carries no connection key, the key is rebuilt from the same fields
            // the response carries. The connection is either registered again or shut down in the
            // finally block, so every exit path has to run through that block.
            connectionSaved = ConnectionManager.getInstance().getConnection(sRes.action, sRes.userId,
                    null != sRes.connectionKey && !sRes.connectionKey.isEmpty() ? sRes.connectionKey :
                    ConnectionManager.calculateConnectionKey(sRes.userId, sRes.deviceId, sRes.deviceType, sRes.action,
                    sRes.command, sRes.collectionId, sRes.clientId));
            // Administrators get the console locale so the output matches the server console.
            // Other users get the locale of their own request.
            final Locale locale;
            if (hasAdminRights) {
                locale = CommandList.getConsoleLocale();
            } else {
                locale = sReq.userLocale;
            }
            // The XML admin path resolves any add-in by name. All other callers fall through to
            // the whitelist in the else branch, which also checks hasAdminRights again for
            // admin-only commands.
            if (hasAdminRights && sReq.isFormatXML()) {
                //clear the Dispatch thread data so that it gets rebuilt
                Dispatch.destroyDispatchThreadData();
                if ("DominoSet".equalsIgnoreCase(sReq.command) && null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                    try {
                        final DominoServer server = new DominoServer(null);
                        // The leading CRLF is part of the console command text. The SET runs
                        // before any parsing, so it is sent even when the key below cannot be
                        // resolved.
                        server.sendConsoleCommand(ISyncConstants.CRLF + "SET " + parametersUnescaped);
                        boolean isConfigurationRefreshedWithNewValue = false;
                        try {
                            // The Configuration key is found as the first " NTS_" after the start
                            // of the parameters, and the text up to the next '=' is that key. For
                            // example, "x NTS_FOO=5" gives key "NTS_FOO" and value "5". If no
                            // space precedes NTS_, nothing matches and the method only does the
                            // fixed wait.
                            final int indexSpace = parametersUnescaped.indexOf(" NTS_");
                            Configuration configObj = null;
                            String value = null;
                            if (-1 != indexSpace) {
                                // The search starts after the 5 characters of " NTS_", so an '='
                                // can only be found once the key prefix has been passed.
                                final int indexEquals = parametersUnescaped.indexOf('=', indexSpace + 5);
                                if (-1 != indexEquals) {
                                    final String key = parametersUnescaped.substring(indexSpace + 1, indexEquals).toUpperCase(Locale.ENGLISH);
                                    try {
                                        configObj = Configuration.valueOf(key);
                                        // If the '=' is the last character, value stays null. That
                                        // means the setting was cleared, and the loop below then
                                        // waits for the default value to be restored.
                                        if (indexEquals + 1 < parametersUnescaped.length()) {
                                            value = parametersUnescaped.substring(indexEquals + 1);
                                        }
                                    } catch (final IllegalArgumentException iae) {
                                        // Keys that contain _EXT_ are not Configuration constants.
                                        // They fall back to the fixed sleep and are only logged at
                                        // FINE level.
                                        if (key.contains("_EXT_")) {
                                            if (XLog.isLoggable(XLog.FINE)) {
                                                XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3518, 0,
                                                        "Exception trying to find the Configuration object associated with \"SET " + parametersUnescaped + "\", but this is expected when setting the children of EXT values.  We can't find the object for these _EXT_ values, so we will just have to wait for the full " + Configuration.NTS_DEBUG_DOMINO_SET_WAIT_TIME.getNotesIniName() + " time.");
                                            }
                                        } else if (XLog.isLoggable(XLog.SEVERE)) {
                                            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3525, 0, "Exception trying to find the Configuration object associated with \"SET " + parametersUnescaped + "\"", iae);
                                        }
                                    }
                                }
                            }
                            // When the key is unknown, the method waits the full configured time,
                            // because there is no value to poll for.
                            if (null == configObj) {
                                Thread.sleep(Configuration.NTS_DEBUG_DOMINO_SET_WAIT_TIME.getLong());
                            } else {
                                final long timeStart = System.currentTimeMillis();
                                // Polls every 200 ms until the refreshed value equals the value
                                // that was set (ignoring case), the wait time runs out, or a quit
                                // is requested. This means the reply normally reflects the new
                                // setting.
                                while (Configuration.NTS_DEBUG_DOMINO_SET_WAIT_TIME.getLong() > System.currentTimeMillis() - timeStart) {
                                    if (Dispatch.isQuitRequested(false)) {
                                        break;
                                    }
                                    Configuration.refresh(true);//get the new value
                                    if (null == value) {
                                        if (configObj.isDefaultValue()) {
                                            isConfigurationRefreshedWithNewValue = true;
                                            break;
                                        }
                                    } else {
                                        if (value.equalsIgnoreCase(configObj.getValue().toString())) {
                                            isConfigurationRefreshedWithNewValue = true;
                                            break;
                                        }
                                    }
                                    Thread.sleep(200L);//every 200 ms
                                }
                            }
                        } catch (final InterruptedException ie) {
                            //can ignore
                        } catch (final Exception e) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3571, 0, "Exception trying to \"SET " + parametersUnescaped + "\"", e);
                            }
                        }
                        // The "completed" message is printed even when resolving or polling
                        // failed. Only a NotesException from the console command sets rc to 4.
                        printS.print("\"SET " + parametersUnescaped + "\" completed.");
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3575, 0, "\"SET " + parametersUnescaped + "\" completed.");
                        }
                        // A timed-out or unresolved SET still gets one final refresh, so the
                        // configuration picks up whatever value has landed by now. This is skipped
                        // during shutdown.
                        if (!isConfigurationRefreshedWithNewValue && !Dispatch.isQuitRequested()) {
                            Configuration.refresh(true);//get the new value
                        }
                    } catch (final NotesException ex) {
                        rc = 4;
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3584, 0, "Error running DominoSet for " + parametersUnescaped, ex);
                        }
                    }
                } else if ("DominoShow".equalsIgnoreCase(sReq.command) && null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                    try {
                        final DominoServer server = new DominoServer(null);
                        server.sendConsoleCommand(ISyncConstants.CRLF + "SHOW " + parametersUnescaped);
                        try {
                            // SHOW has no value to poll for, so the method waits a fixed
                            // configured time to let the console output appear before reporting
                            // completion.
                            Thread.sleep(Configuration.NTS_DEBUG_DOMINO_SHOW_WAIT_TIME.getLong());
                        } catch (final InterruptedException ie) {
                            //can ignore
                        }
                        printS.print("\"SHOW " + parametersUnescaped + "\" completed.");
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3610, 0, "\"SHOW " + parametersUnescaped + "\" completed.");
                        }
                    } catch (final NotesException ex) {
                        rc = 4;
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3615, 0, "Error running DominoShow for " + parametersUnescaped, ex);
                        }
                    }
                } else {
                    AbstractAddinCommand addinCmd = CommandList.findCommand(sReq.command);
                    if (null == addinCmd) {
                        // If the full command name is not found, the last word is retried. For
                        // example, "Show Users" is looked up again as "Users".
                        final int indexLastSpace = sReq.command.lastIndexOf(' ');
                        if (-1 != indexLastSpace) {
                            addinCmd = CommandList.findCommand(sReq.command.substring(indexLastSpace).trim());
                        }
                    }
                    AbstractAddinCommand workingAddin = null;
                    if (null != addinCmd) {
                        try {
                            // A fresh instance is used for each request, so that the parameters,
                            // timeout and audit flag set below do not change the shared instance
                            // held in CommandList. If it cannot be created, the command is
                            // reported as invalid.
                            workingAddin = (AbstractAddinCommand) addinCmd.getClass().newInstance();
                        } catch (final IllegalAccessException illegalAccessEx) {
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3641, 0, illegalAccessEx);
                            }
                        } catch (final InstantiationException instantiationEx) {
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3645, 0, instantiationEx);
                            }
                        }
                    }
                    if (null != workingAddin) {
                        //commands run from the web pages are not written to the audit log
                        workingAddin.disableAudit();
                        if (sReq.busySignalTimeout > 0) {//busySignalTimeout is sent in seconds, setTimeoutInMillis is in milliseconds
                            // Converts seconds to milliseconds, for example 30 becomes 30000. The
                            // multiplication is done in long arithmetic, and a value of 0 or less
                            // keeps the add-in's default timeout.
                            workingAddin.setTimeoutInMillis(sReq.busySignalTimeout * 1000L);
                        }
                        final StringBuilder qBuffer = new StringBuilder();
                        // The add-in is given the command followed by a space and the parameters.
                        // When parameters is null, only the bare command is passed.
                        qBuffer.append(sReq.command);
                        if (null != parametersUnescaped) {
                            qBuffer.append(" ");
                            qBuffer.append(parametersUnescaped);
                        }
                        try {
                            workingAddin.setParameters(new AddinParameters(qBuffer.toString()));
                            rc = workingAddin.execute(qBuffer, locale, printS, sReq.format);
                        } catch (final Exception e) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3672, 0, e);
                            }
                        }
                    } else {
                        rc = 4;
                        printS.print("Invalid command (" + sReq.command + ") or not authorized to run the command.");
                    }
                }
            } else {
                AbstractAddinCommand workingAddin = null;
                // Each branch builds the full console syntax itself and appends the server-side
                // userId last, so a non-admin caller can never aim the command at another user.
                final StringBuilder sbCmd = new StringBuilder(sReq.command);
                try {
                    if ("Dump".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(userId);
                        DumpUser dumpUser = new DumpUser();
                        workingAddin = dumpUser;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        dumpUser.disableAudit();
                        // The user branch also accepts the ShowUser alias name. A new ShowUser
                        // instance is created for each check of the alias.
                        dumpUser.setShowServerNameInMsg(true);
                        rc = dumpUser.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("User".equalsIgnoreCase(sReq.command) || (null != new ShowUser().getAliasName() && new ShowUser().getAliasName().equalsIgnoreCase(sReq.command))) {
                        sbCmd.append(" ").append(userId);
                        final StringBuilder friendlyDeviceStatus = new StringBuilder(256);
                        ShowUser showUser = new ShowUser();
                        workingAddin = showUser;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        rc = showUser.executeForServlet(sbCmd, locale, printS, friendlyDeviceStatus, false, sReq.format);
                    } else if ("ClearCacheUser".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append("User");
                        sbCmd.append(" ").append(userId);
                        ClearCache clearCache = new ClearCache();
                        workingAddin = clearCache;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        clearCache.disableAudit();
                        rc = clearCache.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("ClearAnchors".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        ClearAnchors clearAnchors = new ClearAnchors();
                        workingAddin = clearAnchors;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        clearAnchors.disableAudit();
                        rc = clearAnchors.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("DeleteProfile".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(userId);
                        DeleteDeviceProfile deleteDeviceProfile = new DeleteDeviceProfile();
                        workingAddin = deleteDeviceProfile;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        deleteDeviceProfile.disableAudit();
                        rc = deleteDeviceProfile.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("Reset".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        ResetUser resetUser = new ResetUser();
                        workingAddin = resetUser;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        resetUser.disableAudit();
                        rc = resetUser.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("Delete".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        DeleteUser deleteUser = new DeleteUser();
                        workingAddin = deleteUser;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        deleteUser.disableAudit();
                        rc = deleteUser.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("StopSync".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        StopSync stopSync = new StopSync();
                        workingAddin = stopSync;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        stopSync.disableAudit();
                        rc = stopSync.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("AdminDataDelete".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append("Delete");
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        AdminData adminData = new AdminData();
                        workingAddin = adminData;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        adminData.disableAudit();
                        rc = adminData.execute(sbCmd, locale, printS, sReq.format);
                    } else if (sReq.command.length() > "Policy".length() + "Set".length() && "PolicySet".equalsIgnoreCase(sReq.command.substring(0, "Policy".length() + "Set".length()))) {
                        String cmdOptions = sReq.command.substring("Policy".length() + "Set".length());
                        int indexOfDelim = cmdOptions.indexOf(" ");
                        if (-1 < indexOfDelim) {
                            cmdOptions = cmdOptions.substring(0, indexOfDelim);
                        }
                        sbCmd.append(" ").append("Set");
                        sbCmd.append(" ").append(cmdOptions);
                        sbCmd.append(" ").append(userId);
                        Policy policy = new Policy();
                        workingAddin = policy;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        policy.disableAudit();
                        rc = policy.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("PushStatus".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append("Status");
                        sbCmd.append(" ").append(userId);
                        Push push = new Push();
                        workingAddin = push;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        push.disableAudit();
                        rc = push.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("RemoveDeleteStubs".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(userId);
                        RemoveDeleteStubs removeDeleteStubs = new RemoveDeleteStubs();
                        workingAddin = removeDeleteStubs;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        removeDeleteStubs.disableAudit();
                        rc = removeDeleteStubs.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("SecurityDelete".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append("Delete");
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        Security security = new Security();
                        workingAddin = security;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        security.disableAudit();
                        rc = security.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("Active".equalsIgnoreCase(sReq.command) && hasAdminRights) {
                        ShowActive showActive = new ShowActive();
                        workingAddin = showActive;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        showActive.disableAudit();
                        rc = showActive.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("Users".equalsIgnoreCase(sReq.command) && hasAdminRights) {
                        if (null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                            sbCmd.append(" ").append(parametersUnescaped);
                        }
                        ShowUsers showUsers = new ShowUsers();
                        workingAddin = showUsers;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        showUsers.disableAudit();
                        rc = showUsers.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("StatShow".equalsIgnoreCase(sReq.command) && hasAdminRights) {
                        sbCmd.append(" ").append("Show");
                        if (null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                            sbCmd.append(" ").append(parametersUnescaped);
                        }
                        Stat stat = new Stat();
                        workingAddin = stat;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        stat.disableAudit();
                        rc = stat.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("StatClear".equalsIgnoreCase(sReq.command) && hasAdminRights) {
                        sbCmd.append(" ").append("Clear");
                        if (null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                            sbCmd.append(" ").append(parametersUnescaped);
                        }
                        Stat stat = new Stat();
                        workingAddin = stat;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        stat.disableAudit();
                        rc = stat.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("Move".equalsIgnoreCase(sReq.command)) {//move BVT home either user or parameters
                        sbCmd.append(" ").append("BVT").append(" ").append("Home");
                        if (!hasAdminRights) {
                            sbCmd.append(" ").append(userId);
                        } else if (null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                            sbCmd.append(" ").append(parametersUnescaped);
                        }
                        MoveUser moveUser = new MoveUser();
                        workingAddin = moveUser;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        moveUser.disableAudit();
                        rc = moveUser.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("BannedDoc".equalsIgnoreCase(sReq.command) && hasAdminRights) {
                        if (null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                            sbCmd.append(" ").append(parametersUnescaped);
                        }
                        BannedDoc bannedDoc = new BannedDoc();
                        workingAddin = bannedDoc;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        bannedDoc.disableAudit();
                        rc = bannedDoc.execute(sbCmd, locale, printS, sReq.format);
                    } else {
                        rc = 4;
                        printS.print("Invalid command (" + sReq.command + ") or not authorized to run the command.");
                    }
                } catch (final Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3923, 0, e);
                    }
                }
            }
        } finally {
            if (null != connectionSaved) {
                // A connection the manager refuses to take back is shut down, so it is not leaked.
                if (!ConnectionManager.getInstance().registerConnection(connectionSaved)) {
                    connectionSaved.shutdown(true);
                }
            }
        }
        final byte[] statusBytes = out.toByteArray();
        // The text is decoded as UTF-8 to match the PrintStream encoding. If the default-encoding
        // fallback above was taken, the bytes may not be UTF-8.
        final String getCmdMsg = StringUtil.safeGetUTF8String(statusBytes);
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3939, 0, "Command " + sReq.command + " for device " + sReq.deviceId + " and user " + userId + " returning code " + rc + " and result:" + ISyncConstants.CRLF + getCmdMsg);
        }
        returnBuffer.append(getCmdMsg);
        return rc;
    }
}
