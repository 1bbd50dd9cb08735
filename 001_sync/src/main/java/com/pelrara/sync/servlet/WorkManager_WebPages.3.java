package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.access.ShimmerIdProfileInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import java.text.DateFormat;
import java.util.Date;

public class WorkManager_WebPages {

    protected void handleGetManageId(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo, boolean bIsValidUser) {
        StringBuilder sb = new StringBuilder();
        ShimmerIdProfileInfo sipi;
        boolean hasID;
        String statusMsg;
        String statusMsgColor;

        // Set before any branch, so the early error responses get the same protection as the full
        // page.
        protectAgainstXFSAttacks(sRes);

        //  exit early if the user isn't valid
        if (!bIsValidUser) {
            sb.append(MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale));
            WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "User is invalid");
            sRes.status = 400;
            return;
        }

        //  does the user have an id file?
        sipi = null;
        try {
            sipi = ShimmerIdProfileInfo.getInfo(dbInfo);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageId", 893, 0, e);
            }
        }
        // A failed lookup leaves sipi null and is handled as "no ID file", so the page still
        // renders with the upload action instead of failing.
        hasID = (null != sipi) && sipi.hasIdFile();

        //  determine what the status of the ID file is if any
        if (Configuration.NTS_SERVLET_ALLOW_MANAGE_NOTES_ID.getBoolean()) {
            // If the user has no ID file, the vault check decides the status: a result of 0 is
            // shown in green as vaulted, any other result in red as no ID.
            if (hasID && (null != sipi)) {
                statusMsg = MsgResource.getDeviceMessage("ESM_WEB_031", sReq.userLocale, sipi.getUpdatedBy(), DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(sipi.getLastModified())));
                statusMsgColor = "color-green";
            } else {
                int status = Dispatch.getNativeAccess().isUserVaultedUser(dbInfo);
                if (0 == status) {
                    statusMsg = MsgResource.getDeviceMessage("ESM_WEB_031_V", sReq.userLocale);
                    statusMsgColor = "color-green";
                } else {
                    statusMsg = MsgResource.getDeviceMessage("ESM_WEB_032", sReq.userLocale);
                    statusMsgColor = "color-red";
                }
            }
        } else {
            statusMsg = MsgResource.getDeviceMessage("ESM_WEB_036", sReq.userLocale);
            statusMsgColor = "color-red";
        }

        //  build message
        appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT", sReq.userLocale), "");
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_FOR_USER", sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)), MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_DESCRIPTION", sReq.userLocale)));
        sb.append("<hr/>");
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS", sReq.userLocale), statusMsgColor, statusMsg));
        if (Configuration.NTS_SERVLET_ALLOW_MANAGE_NOTES_ID.getBoolean()) {
            // Every action link and form target is built from this URI rather than from the raw
            // request URI.
            final String safeRequestURI = getSafeRequestURI(sReq, sReq.requestURI);
            if (hasID) {
                //  an id file exists
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_030_ACTION", safeRequestURI, "setIdPassword", MsgResource.getDeviceMessage("ESM_WEB_STR_CHANGE_THE_NOTES_ID_PASSWORD", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_CHANGE_PASSWORD_DESCRIPTION", sReq.userLocale)));
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_030_ACTION", safeRequestURI, "setIdFile", MsgResource.getDeviceMessage("ESM_WEB_STR_UPLOAD_THE_NOTES_ID", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_UPLOAD_DESCRIPTION", sReq.userLocale)));
                if (Configuration.NTS_SERVLET_ALLOW_DELETE_IDFILE.getBoolean()) {
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_030_ACTION", safeRequestURI, "deleteIdFile", MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_THE_NOTES_ID", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_THE_NOTES_ID_DESCRIPTION", sReq.userLocale)));
                }
            } else {
                //  no id file
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_030_ACTION", safeRequestURI, "setIdFile", MsgResource.getDeviceMessage("ESM_WEB_STR_UPLOAD_THE_NOTES_ID", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_UPLOAD_DESCRIPTION", sReq.userLocale)));
            }
        }
        appendGenericPost(sb, sReq, "getManageId");
        WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
        // Called after the body is written, so the check sees the final response.
        checkForMissingBody(sReq, sRes);
    }

    protected void handleManageId(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) {
        StringBuilder sb = new StringBuilder(2048);
        Status domStatus = new Status();

        protectAgainstXFSAttacks(sRes);

        //  is this feature enabled?
        if (!Configuration.NTS_SERVLET_ALLOW_MANAGE_NOTES_ID.getBoolean()
                || !((524288L == sReq.requestAction) || (1048576L == sReq.requestAction) || (2097152L == sReq.requestAction))
                || ((2097152L == sReq.requestAction) && !Configuration.NTS_SERVLET_ALLOW_DELETE_IDFILE.getBoolean())) { //  explicit check for action + ENV
            sb.append(MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale));
            WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "encryption disabled, unknown action, or delete ID when prohibited");
            sRes.status = 400;
            return;
        }

        //  are we using ssl?
        if (!sReq.isSecure && Configuration.NTS_ENCRYPTION_REQUIRES_SSL.getBoolean()) {
            appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_SSL_REQUIRED", sReq.userLocale), "");
            sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_035_SSL_REQUIRED", MsgResource.getDeviceMessage("ESM_WEB_STR_SSL_REQUIRED", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_SSL_IS_REQUIRED_FOR_NOTES_ID_MANAGEMENT_OPERATIONS", sReq.userLocale)));
            appendGenericPost(sb, sReq, "getManageId");
            WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "SSL required");
            sRes.status = 403;
            return;
        }

        //  build header
        if (524288L == sReq.requestAction) {
            appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_UPLOAD_THE_NOTES_ID", sReq.userLocale), "");
        } else if (1048576L == sReq.requestAction) {
            appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_CHANGE_THE_NOTES_ID_PASSWORD", sReq.userLocale), "");
        } else if (2097152L == sReq.requestAction) {
            appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_DELETE_THE_NOTES_ID", sReq.userLocale), "");
        }

        //  is this a post?
        domStatus.setType((short) (1));
        // A non-empty command means the form was submitted. Without one, only the form for the
        // action is shown and nothing is changed.
        if ((null != sReq.command) && !sReq.command.isEmpty()) {
            //  validate the submitted form values
            if (((sReq.requestAction == 524288L) && ((null == sReq.fileName) || sReq.fileName.isEmpty() || (null == sReq.body) || (1 > sReq.body.length)))) {
                //  no file
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_NO_FILE", sReq.userLocale)));
            } else if (((sReq.requestAction == 524288L) && ((null == sReq.password) || (1 > sReq.password.length())))) {
                //  no password
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_NO_PWD", sReq.userLocale)));
            } else if (((sReq.requestAction == 1048576L) && ((null == sReq.passwordNew1) || (1 > sReq.passwordNew1.length()) || (null == sReq.passwordNew2) || (1 > sReq.passwordNew2.length()) || (null == sReq.passwordOld) || (1 > sReq.passwordOld.length())))) {
                //  some form value is missing
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_NO_PWD", sReq.userLocale)));
            } else if (((sReq.requestAction == 1048576L) && (!sReq.passwordNew1.equals(sReq.passwordNew2)))) {
                //  new passwords don't match
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_PWD_NOT_MATCH", sReq.userLocale)));
            } else {
                //  perform the requested operation
                if (524288L == sReq.requestAction) {
                    domStatus = Dispatch.getNativeAccess().attachIdFile(dbInfo, sReq.body, sReq.password);
                } else if (1048576L == sReq.requestAction) {
                    domStatus = Dispatch.getNativeAccess().setIdFilePassword(dbInfo, sReq.passwordOld, sReq.passwordNew1);
                } else if (2097152L == sReq.requestAction) {
                    domStatus = Dispatch.getNativeAccess().deleteShimmerProfile(dbInfo);
                }

                //  what was the outcome?
                if (((short) 1) == domStatus.getType()) {
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-green", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_OK", sReq.userLocale)));
                } else if (((short) 8) == domStatus.getErrorCode()) {
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_PWD_INVALID", sReq.userLocale)));
                } else if (((short) 33) == domStatus.getErrorCode()) {
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_NO_ID_IN_DB", sReq.userLocale)));
                } else {
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_UNKNOWN_ERROR", sReq.userLocale, Integer.toHexString(domStatus.getErrorCode()), domStatus.getErrorDesc())));
                }
            }
            sb.append("<hr/>");
        }

        //  show the form for the requested action
        String safeRequestURI = getSafeRequestURI(sReq, sReq.requestURI);
        if (524288L == sReq.requestAction) {
            sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_033_UPLOAD", MsgResource.getDeviceMessage("ESM_WEB_STR_UPLOAD_THE_NOTES_ID_FOR_USER", sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)), safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_FILE", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_PASSWORD", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_UPLOAD_THE_NOTES_ID", sReq.userLocale)));
        } else if (1048576L == sReq.requestAction) {
            sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_033_PASSWORD", MsgResource.getDeviceMessage("ESM_WEB_STR_CHANGE_THE_NOTES_ID_PASSWORD_FOR_USER", sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)), safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_OLD_PASSWORD", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_NEW_PASSWORD", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_NEW_PASSWORD_CONFIRMATION", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_CHANGE_THE_NOTES_ID_PASSWORD", sReq.userLocale)));
        } else if (2097152L == sReq.requestAction) {
            // A successful delete shows no form, since there is no ID left to delete. Only then is
            // the last five characters, the "<hr/>" added after the command result, cut off so the
            // page does not end in a stray rule; five is the length of "<hr/>". Any other delete
            // outcome, or a plain GET, shows the confirmation form.
            if ((null != sReq.command) && !sReq.command.isEmpty() && ((short) 1 == domStatus.getType())) {
                sb.setLength((5 < sb.length()) ? (sb.length() - 5) : (sb.length())); //  remove the trailing <hr/>
            } else {
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_033_DELETE", MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_THE_NOTES_ID_FOR_USER", sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)), "<b>" + MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_THE_NOTES_ID_WARNING_DESCRIPTION", sReq.userLocale) + "</b>", safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_THE_NOTES_ID", sReq.userLocale)));
            }
        }

        //  build post
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_033_POST", MsgResource.getDeviceMessage("ESM_WEB_STR_LAST_UPDATED_WITH_DATE", sReq.userLocale, DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date())), getFooterServerInfo(true, sReq, true, true, true), safeRequestURI, Actions.getActionsString(sReq.requestAction), MsgResource.getDeviceMessage("ESM_WEB_STR_REFRESH", sReq.userLocale), safeRequestURI, "getManageId", MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT", sReq.userLocale), safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale)));
        WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
        checkForMissingBody(sReq, sRes);
    }
}
