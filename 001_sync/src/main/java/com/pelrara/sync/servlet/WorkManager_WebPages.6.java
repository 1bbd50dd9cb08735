package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceRecordByDeviceID;
import com.pelrara.sync.db.queries.SelecttsAccountIDFromName;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.security.GenerateDeviceConfig;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class WorkManager_WebPages {

    protected void handleGenerateDeviceConfig(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) {
        protectAgainstXFSAttacks(sRes);
        String userId = sReq.userId;
        if (null != sReq.cmdUserId && !sReq.cmdUserId.isEmpty() && verifyAdminRights(dbInfo)) {
            userId = StringEscapeUtils.unescapeHtml(sReq.cmdUserId);
        } 
        int rc = GenerateDeviceConfig.sendDeviceConfigMail(dbInfo, userId, sReq.appName, sReq.userLocale);
        if (0 == rc) {
            WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_SUCCESS", sReq.userLocale, MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_APP_NAME_TO_DO", sReq.userLocale), userId), "text/plain; charset=UTF-8", "text/plain");
            sRes.setHeader("X-IBM-GENERATEDEVICECONFIG", "0");
        } else {
            WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_FAILURE", sReq.userLocale, MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_APP_NAME_TO_DO", sReq.userLocale), userId), "text/plain; charset=UTF-8", "text/plain");
            sRes.setHeader("X-IBM-GENERATEDEVICECONFIG", "1");
        }
    }

    protected void handleGetCommand(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) throws PersistenceException {
        protectAgainstXFSAttacks(sRes);
        boolean hasAdminRights = verifyAdminRights(dbInfo);
        String cmdMessage = null;
        if ((Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS.getBoolean() || hasAdminRights) && null != sReq.command && !sReq.command.isEmpty()) {
            String userId = sReq.userId;
            if (null != sReq.cmdUserId && !sReq.cmdUserId.isEmpty()) {
                //running commands for another user needs admin rights; the response builder reports the error
                if (!hasAdminRights) {
                    handleGetCommand_BuildResponse(sReq, sRes, dbInfo, cmdMessage, hasAdminRights);
                    return;
                }
                userId = StringEscapeUtils.unescapeHtml(sReq.cmdUserId);
            } else if (!Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS.getBoolean() && !hasAdminRights) { //sReq.cmdUserId is missing
                //user lacks the rights to run commands, so the command is not run
                handleGetCommand_BuildResponse(sReq, sRes, dbInfo, cmdMessage, hasAdminRights);
                return;
            }
            Connection connectionSaved = null;
            //for Reset or Delete, find and save the current connection
            if ("Reset".equalsIgnoreCase(sReq.command) || "Delete".equalsIgnoreCase(sReq.command)) {
                connectionSaved = ConnectionManager.getInstance().getConnection(sRes.action, sRes.userId, (null != sRes.connectionKey && !sRes.connectionKey.isEmpty() ? sRes.connectionKey : ConnectionManager.calculateConnectionKey(sRes.userId, sRes.deviceId, sRes.deviceType, sRes.action, sRes.command, sRes.collectionId, sRes.clientId)));
            }
            //collects the tell command output
            StringBuilder returnBuffer = new StringBuilder();
            //execute web tell command
            executeTellCommand(sReq, sRes, userId, hasAdminRights, returnBuffer);
            cmdMessage = returnBuffer.toString();
            //register the saved connection again, shutting it down if that fails
            if (null != connectionSaved) {
                if (!ConnectionManager.getInstance().registerConnection(connectionSaved)) {
                    connectionSaved.shutdown(true);
                }
            }
        } else if (null != sReq.command && !sReq.command.isEmpty()) {
            cmdMessage = "Invalid command (" + sReq.command + ").";
        } else {
            cmdMessage = "Not authorized to run the command " + sReq.command + ".";
        }
        //build response with tell command output return
        handleGetCommand_BuildResponse(sReq, sRes, dbInfo, cmdMessage, hasAdminRights);
    }

    protected void handleGetCommand_BuildResponse(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo, String cmdMessage, boolean hasAdminRights) throws PersistenceException {
        if (sReq.isFormatXML()) {
            WorkManager.getBytesSafe(sRes, cmdMessage, "text/xml; charset=UTF-8", "text/xml");
        } else {
            StringBuilder sb = new StringBuilder();
            appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE_COMMAND", sReq.userLocale), "");
            if (null != sReq.command && !sReq.command.isEmpty()) {
                //use command message for success or failure and append 
                if (null != sReq.cmdUserId && !sReq.cmdUserId.isEmpty() && !hasAdminRights) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetCommand_BuildResponse", 2214, 0, "User does not have admin rights necessary to run commands for other users (" + StringEscapeUtils.unescapeHtml(sReq.cmdUserId) + ")");
                    }
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_019", sReq.userLocale, sReq.userId)));
                } else if (!Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS.getBoolean() && !hasAdminRights) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetCommand_BuildResponse", 2223, 0, "Users are not allowed to run tell commands without admin authority, and this user does not have admin authority");
                    }
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_026", sReq.userLocale, sReq.userId)));
                } else if (null != cmdMessage) {
                    //commands have \r\n as new line and not <br>, but web is html so have to do this since apending the commands "output" result to html
                    String normalizedCmdMessage = StringEscapeUtils.escapeHtml(cmdMessage);
                    normalizedCmdMessage = normalizedCmdMessage.replaceAll("\r\n", "<br role=\"presentation\"/>");
                    normalizedCmdMessage = normalizedCmdMessage.replaceAll("\t\n", "<br role=\"presentation\"/>");
                    normalizedCmdMessage = normalizedCmdMessage.replaceAll("\n", "<br role=\"presentation\"/>");
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), normalizedCmdMessage));
                } else {
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_034_RESPONSE_OK", sReq.userLocale, getTranslatedCommand(sReq.userLocale,sReq.command))));
                }
                sb.append("<hr/>");
            }
            String safeRequestURI = getSafeRequestURI(sReq, sReq.requestURI);
            //add core web tell commands
            if (Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS.getBoolean() || hasAdminRights) {
                //add user specific web tell commands
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_034_COMMANDS_USER",
                        MsgResource.getDeviceMessage("ESM_WEB_STR_USER_COMMANDS_FOR_USER", sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)),
                        safeRequestURI, "User", MsgResource.getDeviceMessage("ESM_WEB_STR_SHOW", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_SHOW_DESCRIPTION", sReq.userLocale),
                        safeRequestURI, "Dump", MsgResource.getDeviceMessage("ESM_WEB_STR_DUMP", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_DUMP_DESCRIPTION", sReq.userLocale)));

                Set<String> devIdSet = PushServer.getInstance().getDevices(dbInfo.getTravelerUser());
                if (null != devIdSet && !devIdSet.isEmpty()) {
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_034_COMMANDS_DEVICE", MsgResource.getDeviceMessage("ESM_WEB_STR_DEVICE_COMMANDS", sReq.userLocale)));
                    //look up the account id to get per device descriptions; without it the device id is used as description
                    SelecttsAccountIDFromName.ResultRow rr = SelecttsAccountIDFromName.getOneRow(dbInfo.getTravelerUser());
                    TSSAccountID tssAccountId = null;
                    if (rr != null) {
                        tssAccountId = new TSSAccountID(rr.tsAccountID);
                    }
                    //add web tell commands for each of the user's devices
                    Iterator<String> i = devIdSet.iterator();
                    while (i.hasNext()) {
                        String devId = i.next();
                        String devDescription = devId;
                        if (null != tssAccountId) {
                            SelectDeviceRecordByDeviceID.ResultRow r = SelectDeviceRecordByDeviceID.getOneRow(tssAccountId.getValue(), devId);
                            if (null != r) {
                                devDescription = r.deviceDescription.split(":")[0];
                            }
                        }
                        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_034_COMMANDS_DEVICE_PER_DEVICE",
                                MsgResource.getDeviceMessage("ESM_WEB_STR_DEVICE_WITH_COLON_WITH_DESCRIPTION_WITH_DEVICE_ID", sReq.userLocale, devDescription, devId),
                                safeRequestURI, "StopSync", devId, MsgResource.getDeviceMessage("ESM_WEB_STR_STOP_SYNC", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_STOP_SYNC_DESCRIPTION", sReq.userLocale),
                                safeRequestURI, "ClearAnchors", devId, MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_ANCHORS", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_ANCHORS_DESCRIPTION", sReq.userLocale),
                                safeRequestURI, "Reset", devId, MsgResource.getDeviceMessage("ESM_WEB_STR_RESET", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_RESET_DESCRIPTION", sReq.userLocale),
                                safeRequestURI, "Delete", devId, MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_DESCRIPTION", sReq.userLocale)));
                        sb.append("<br role=\"presentation\"/>");
                    }
                    //drop the trailing line break
                    if ("<br role=\"presentation\"/>".length() < sb.length()) {
                        sb.setLength((sb.length() - "<br role=\"presentation\"/>".length()));
                    }
                }
            }
            if ((Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS.getBoolean() || hasAdminRights) && null != sReq.command && !sReq.command.isEmpty()) {
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_034_POST_COMMAND",
                        MsgResource.getDeviceMessage("ESM_WEB_STR_LAST_UPDATED_WITH_DATE", sReq.userLocale, DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date())),
                        getFooterServerInfo(true, sReq, true, true, true),
                        safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_REFRESH_WITHOUT_EXECUTING_THE_COMMAND_AGAIN", sReq.userLocale),
                        safeRequestURI, getTranslatedCommand(sReq.userLocale, sReq.command), sReq.deviceId, MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE_THE_COMMAND_AGAIN", sReq.userLocale),
                        safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale)));
            } else {
                appendGenericPost(sb, sReq, "getCommand");
            }
            WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
            checkForMissingBody(sReq, sRes);
        }
    }

    /*
    Admin Rights Required: Yes, the user calling this page must be a server admin
    */
    protected void handleCommand(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) {
        protectAgainstXFSAttacks(sRes);
        boolean hasAdminRights = verifyAdminRights(dbInfo);
        if (!hasAdminRights) {
            String msg= "User does not have admin rights";
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleCommand", 2362, 0, msg);
            }
            WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_019", sReq.userLocale, sReq.userId), "text/plain; charset=UTF-8", "text/plain");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", msg);
            sRes.status = 403;
            return;
        }
        StringBuilder sb = new StringBuilder();
        //append command response
        String cmdMessage = null;
        String userId = sReq.userId;
        if (null != sReq.cmdUserId && !sReq.cmdUserId.isEmpty()) {
            userId = StringEscapeUtils.unescapeHtml(sReq.cmdUserId);
        }
        appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_REMOTE_COMMAND_CONSOLE", sReq.userLocale), "");
        //rc stays 0 when no command is run
        int rc = 0;
        if (null != sReq.command && !sReq.command.isEmpty()) {
            //collects the tell command output
            StringBuilder outputStringBuilder = new StringBuilder();
            //execute web tell command and capture rc for web response mods
            rc = executeTellCommand(sReq, sRes, userId, hasAdminRights, outputStringBuilder);
            cmdMessage = outputStringBuilder.toString();
            if (null != cmdMessage) {
                //commands have \r\n as new line and not <br>, but web is html so have to do this since apending the commands "output" result to html
                String normalizedCmdMessage = StringEscapeUtils.escapeHtml(cmdMessage);
                normalizedCmdMessage = normalizedCmdMessage.replaceAll("\r\n", "<br role=\"presentation\"/>");
                normalizedCmdMessage = normalizedCmdMessage.replaceAll("\t\n", "<br role=\"presentation\"/>");
                normalizedCmdMessage = normalizedCmdMessage.replaceAll("\n", "<br role=\"presentation\"/>");
                //apend the web message to the html
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), normalizedCmdMessage));
                sb.append("<hr/>");
            }
        }
        //append rest of web page which is commands and server stats
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_016_COMMANDS",
                getSafeRequestURI(sReq, sReq.requestURI), MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE_COMMAND", sReq.userLocale),
                "Reset", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_910")),
                "Delete", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_903")),
                "DeleteProfile", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_904")),
                "RemoveDeleteStubs", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_REMOVE_DELETE_STUBS")),
                "SecurityDelete", StringEscapeUtils.escapeHtml("Security" + MsgResource.getMessage("NTS_HELP_1102")),
                "PolicySet", StringEscapeUtils.escapeHtml("PolicySet"),
                "Active", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_911")),
                "User", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_913")),
                "Users", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_927")),
                "Dump", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_905")),
                "PushStatus", StringEscapeUtils.escapeHtml("Push" + MsgResource.getMessage("NTS_HELP_982")),
                "StatClear", StringEscapeUtils.escapeHtml("Stat" + MsgResource.getMessage("NTS_HELP_972")),
                "StatShow", StringEscapeUtils.escapeHtml("Stat" + MsgResource.getMessage("NTS_HELP_971")),
                "StopSync", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_922")),
                MsgResource.getDeviceMessage("ESM_WEB_STR_DEVICE_ID", sReq.userLocale), (null == sReq.deviceId ? "" : (sReq.deviceId.startsWith("RaNd") ? "" : StringEscapeUtils.escapeHtml(sReq.deviceId))),
                MsgResource.getDeviceMessage("ESM_WEB_STR_USER_ID", sReq.userLocale), StringEscapeUtils.escapeHtml(userId),
                MsgResource.getDeviceMessage("ESM_WEB_STR_OTHER_PARAMETERS", sReq.userLocale), (null == sReq.parameters ? "" : StringEscapeUtils.escapeHtml(sReq.parameters)),
                MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE", sReq.userLocale)));
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_016_SERVER_STATUS",
                MsgResource.getDeviceMessage("ESM_WEB_STR_SERVER_STATUS", sReq.userLocale), getFooterServerInfo(false, sReq, true, true, false),
                MsgResource.getDeviceMessage("ESM_WEB_STR_CURRENT_TIME_ON_THE_SERVER_WITH_TIME", sReq.userLocale, DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date())),
                MsgResource.getDeviceMessage("ESM_WEB_STR_TIME_RUNNING_WITH_TIMES", sReq.userLocale, MainTaskUtil.getDaysRunModulo(), MainTaskUtil.getHoursRunModulo(), MainTaskUtil.getMinutesRunModulo(), MainTaskUtil.getSecondsRunModulo())));
        appendGenericPost(sb, sReq, "command");
        WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
        //set an error status when the page has no body or the command failed
        if (null == sRes.body || 0 != rc) {
            if (3 == rc) {
                sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "No Devices");
                sRes.status = 412;
            } else {
                sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Failed for a reason other than No Devices: " + rc);
                sRes.status = 500;
                TravelerServletUtil.addXIgnoreFailover(sRes, true);
            }
        }
    }


}
