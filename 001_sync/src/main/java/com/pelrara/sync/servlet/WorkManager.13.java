package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.admin.ClientManager;
import com.pelrara.sync.admin.addin.InvalidUserException;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import java.util.Locale;

public class WorkManager
{
  /*
   * Builds an '&'-separated summary of the request (action and the parameters
   * that matter for it) for usage logging.
   */
  public static String getSyncDBForUsage(NTSServletRequestSerializable sRequest,
                                         NTSServletResponseSerializable sResponse, String additionalText)
  {
    StringBuilder sb = new StringBuilder(256);
    sb.append("action").append('=').append(Actions.getActionsString(sRequest.requestAction));
    sb.append('&');

    // The command is logged only when non-empty and the action is not one of the four excluded
    // codes; the 8589934592 branch below appends "cmd" on its own, so that action can log the
    // command twice.
    if ((null != sRequest.command) && (0 < sRequest.command.length()) &&
          ((32768L != sRequest.requestAction) &&
           (65536L != sRequest.requestAction) &&
           (256L != sRequest.requestAction) &&
           (16777216L != sRequest.requestAction)))
    {
      sb.append("cmd").append('=').append(sRequest.command);
      sb.append('&');
    }

    if (64L == sRequest.requestAction)
    {
      if ((null != sRequest.collectionId) && (!sRequest.collectionId.isEmpty()))
      {
        sb.append("CollectionId").append('=').append(TravelerServletUtil.getMoreString(sRequest.collectionId));
        sb.append('&');
      }

      if ((null != sRequest.syncKey) && (!sRequest.syncKey.isEmpty()))
      {
        sb.append("SyncKey").append('=').append(TravelerServletUtil.getMoreString(sRequest.syncKey));
        sb.append('&');
      }
    }
    else if ((32768L != sRequest.requestAction) &&
             (65536L != sRequest.requestAction))
    {
      if (256L == sRequest.requestAction)
      {
        if (null != sResponse.policyKey)
        {
          sb.append("PolicyKey").append('=').append(sResponse.policyKey);
          sb.append('&');
        }
      }
      else if ((16384L == sRequest.requestAction) ||
               (8192L == sRequest.requestAction))
      {
        if (null != sRequest.parameters)
        {
          sb.append("parameters").append('=').append(sRequest.parameters);
          sb.append('&');
        }

        if (null != sRequest.cmdUserId)
        {
          sb.append("userId").append('=').append(sRequest.cmdUserId);
          sb.append('&');
        }
      }
      else if ((524288L == sRequest.requestAction) ||
               (1048576L == sRequest.requestAction) ||
               (2097152L == sRequest.requestAction))
      {
        sb.append("isSecure").append('=').append(sRequest.isSecure);
        sb.append('&');
      }
      else if (2147483648L == sRequest.requestAction)
      {
        if (null != sRequest.flags)
        {
          sb.append("flags").append('=').append(sRequest.flags);
          sb.append('&');
        }

        if (null != sRequest.formSubmitCancel)
        {
          sb.append("formSubmitCancel").append("=true&");
        }

        if (null != sRequest.formSubmitOK)
        {
          sb.append("formSubmitOK").append("=true&");
        }
      }
      else if (33554432L == sRequest.requestAction)
      {
        if (null != sRequest.user)
        {
          sb.append("HTTPAuthUser").append('=').append(sRequest.user);
          sb.append('&');
        }

        if (null != sRequest.cmdUserId)
        {
          sb.append("userId").append('=').append(sRequest.cmdUserId);
          sb.append('&');
        }

        if (null != sRequest.address)
        {
          sb.append("address").append('=').append(sRequest.address);
          sb.append('&');
        }
      }
      else if (4294967296L == sRequest.requestAction)
      {
        if (null != sRequest.cmdUserId)
        {
          sb.append("userId").append('=').append(sRequest.cmdUserId);
          sb.append('&');
        }

        if (null != sRequest.appName)
        {
          sb.append("appName").append('=').append(sRequest.appName);
          sb.append('&');
        }
      }
      else if (1024L == sRequest.requestAction)
      {
        if (null != sRequest.fileName)
        {
          sb.append("filename").append('=').append(sRequest.fileName);
          sb.append('&');
        }

        if (null != sRequest.startByte)
        {
          sb.append("startbyte").append('=').append(sRequest.startByte);
          sb.append('&');
        }

        if (null != sRequest.end)
        {
          sb.append("end").append('=').append(sRequest.end);
          sb.append('&');
        }
      }
      else if (1073741824L == sRequest.requestAction)
      {
        // cmdDeviceType is dereferenced without a null check, so this action requires it to be
        // set; a specific type of 0 means none was given on the command and the request's device
        // type is used instead.
        DeviceType devType = (0 == sRequest.cmdDeviceType.getSpecificDeviceType()) ? sRequest.deviceType :
                                                                                                sRequest.cmdDeviceType;

        if (null != devType)
        {
          sb.append("deviceType").append('=').append(devType);
          sb.append('&');
        }

        // When the request names no application, the usage line records the default name, but the
        // server version lookup below is still passed the raw, possibly null, appName.
        sb.append("appName").append('=').append((null == sRequest.appName) ? "Lotus Traveler" :
                                                                                                    sRequest.appName);
        sb.append('&');

        if (null != sRequest.version)
        {
          sb.append("version").append("Client=").append(sRequest.version);
          sb.append('&');
        }

        // This lookup runs while building the log line, so producing the usage text for this
        // action costs a client-manager query.
        String strClientVersionInstalledOnServer = ClientManager.getInstance().getClientVersion(devType,
                                                                                                              sRequest.appName,
                                                                                                              sRequest.userId,
                                                                                                              sRequest.userLocale,
                                                                                                              true);

        if (null != strClientVersionInstalledOnServer)
        {
          sb.append("version").append("Server=").append(strClientVersionInstalledOnServer);
          sb.append('&');
        }

        // needsUpdate is a plain string comparison, so any difference between the two version
        // strings, including formatting, reports true.
        if ((null != sRequest.version) && (null != strClientVersionInstalledOnServer))
        {
          sb.append("needsUpdate").append('=').append(!sRequest.version.equals(strClientVersionInstalledOnServer));
          sb.append('&');
        }
      }
      else if (8589934592L == sRequest.requestAction)
      {
        if (null != sRequest.command)
        {
          sb.append("cmd").append('=').append(sRequest.command);
          sb.append('&');
        }

        if (null != sRequest.flags)
        {
          sb.append("flags").append('=').append(sRequest.flags);
          sb.append('&');
        }
      }
      else if (34359738368L == sRequest.requestAction)
      {
        if (null != sRequest.oldDeviceId)
        {
          sb.append("oldDeviceId").append('=').append(sRequest.oldDeviceId);
          sb.append('&');
        }

        if (null != sRequest.newDeviceId)
        {
          sb.append("newDeviceId").append('=').append(sRequest.newDeviceId);
          sb.append('&');
        }
      }
    }
    else
    {
      if (null != sRequest.nameLookupQuery)
      {
        sb.append("nameLookupQuery").append('=').append(sRequest.nameLookupQuery);
        sb.append('&');
      }

      if (null != sResponse.headers)
      {
        if (sResponse.headers.containsKey("X-IBM-LOOKUP-STATUS"))
        {
          // The header value is translated to readable text by NameLookup before logging, and is
          // only looked at when the response has headers at all.
          sb.append("X-IBM-LOOKUP-STATUS").append('=').append(NameLookup.statusString(sResponse.headers.get("X-IBM-LOOKUP-STATUS")));
          sb.append('&');
        }
      }
    }

    if (null != additionalText)
    {
      sb.append("Comment").append('=').append('(').append(additionalText).append(')').append('&');
    }

    // Every appended field ends in '&' and "action=...&" is always written first, so the buffer is
    // never empty here and exactly one trailing separator is removed.
    sb.setLength(sb.length() - 1); // chop off the last '&'

    return sb.toString();
  }

  /**
   * Returns true only when the lookup succeeds with a populated dbinfo and either the caller is an
   * admin command or the validation message check passes; on failure the response body carries the
   * localized reason.
   */
  public static boolean isValidUser(NTSServletRequestSerializable sRequest, NTSServletResponseSerializable sResponse,
                                    DominoDBInfo dbinfo, boolean isAdminCommand)
  {
    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager", "isValidUser", 10712, 0, sRequest.userId);
    long timeStart = System.currentTimeMillis();

    boolean isValid = false;
    int rc = Dispatch.getNativeAccess().lookupUser(sRequest.userId, true, dbinfo, true, true, true, "ValidUser");
    // A zero return code alone is not enough; dbinfo must also have been filled in, otherwise this
    // is treated as a lookup failure.
    if ((rc == 0) && dbinfo.isSet())
    {
      if (!isAdminCommand)
      {
        try
        {
          // A validation exception is only logged here; the outcome comes from the failure-message
          // check that follows, which reads the state this call leaves in dbinfo.
          dbinfo.validate(sRequest.userLocale);
        }
        catch (InvalidUserException invalidUserEx)
        {
          if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager", "isValidUser", 10758,
                                                         0, "User Validation failed ErrorCode(" +
                                                            invalidUserEx.getErrorType() + ")=" +
                                                            invalidUserEx.getLocalizedMessage());
        }

        StringBuilder failureMsg = new StringBuilder();
        isValid = NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbinfo, failureMsg, sRequest.userLocale);

        if (!isValid)
        {
          getBytesSafe(sResponse, failureMsg.toString(), "text/plain; charset=UTF-8", "text/plain");
        }
      }
      else
      {
        // Admin commands skip per-user validation once the lookup itself has succeeded.
        isValid = true;
      }

      if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager", "isValidUser", 10774, 0, isValid, (System.currentTimeMillis() - timeStart) + "ms");
      return isValid;
    }
    else
    {
      String msg = "LookupUser returned an error for " + sRequest.userId + " : (" + rc + ") " + Dispatch.getNativeAccess().lookupReturnCodeToString(rc) + " " + dbinfo;
      if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager", "isValidUser", 10723, 0, msg);

      StringBuilder failureMsg = new StringBuilder();
      NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbinfo, failureMsg, sRequest.userLocale);
      String msg2 = failureMsg.toString();

      getBytesSafe(sResponse, msg2, "text/plain; charset=UTF-8", "text/plain");
      // Only return code 36 adds the error headers and a 403; other failing codes leave the status
      // unchanged but still write the localized body.
      if (rc == 36)
      {
        // The header message is rebuilt in English for non-English users, while the body keeps the
        // user's locale.
        if (!Locale.ENGLISH.equals(sRequest.userLocale))
        {
          StringBuilder failureMsgEnglish = new StringBuilder();
          NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbinfo, failureMsgEnglish, Locale.ENGLISH);
          msg2 = failureMsgEnglish.toString();
        }

        sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg + ".  " + msg2);

        /* English only */
        sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "LookupUser returned error " + rc);

        sResponse.status = 403;
      }
      isValid = false;
    }

    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager", "isValidUser", 10745, 0, isValid, (System.currentTimeMillis() - timeStart) + "ms");
    return isValid;
  }

  /**
   * Checks the LookupUser return code to determine whether the user has
   * access rights to the Traveler feature.
   *
   * @return true if the user has Traveler access rights, false if the user
   * does not have access rights or if the LookupUser operation failed.
   */
  public static boolean checkTravelerAccessRights(NTSServletRequestSerializable sRequest,
                                                  NTSServletResponseSerializable sResponse) throws InvalidUserException
  {
    // Starts as false so that any path not explicitly granting access also forces the user offline
    // below.
    boolean hasAccess = false;

    DominoDBInfo dbInfo = new DominoDBInfo();
    int rc = Dispatch.getNativeAccess().lookupUser(sRequest.userId, true, dbInfo, true, true, true, "TravelerAccess");
    if (0 == rc)
    {
      // An access-rights value of 36 is treated as a denial even though the lookup itself
      // succeeded.
      if (36 == dbInfo.getTravelerAccessRights("TravelerAccess"))
      {
        hasAccess = false;
        // sResponse may be null; the caller then gets only the boolean and no body, header or
        // status is written.
        if (null != sResponse)
        {
          // The localized body is skipped without a locale, but the header and 403 are still set.
          if (null != sRequest.userLocale)
          {
            getBytesSafe(sResponse,
                         MsgResource.getDeviceMessage("ESM_WEB_028", sRequest.userLocale, sRequest.userId),
                         "text/plain; charset=UTF-8", "text/plain");
          }
          sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "User does not have Traveler access rights");
          sResponse.status = 403;
        }
      }
      else // everything is good to go
      {
        hasAccess = true;
      }
    }
    else
    {
      String msg = "LookupUser returned an error for " + sRequest.userId + " : (" + rc + ") " + Dispatch.getNativeAccess().lookupReturnCodeToString(rc) + ". " + dbInfo;
      if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager", "checkTravelerAccessRights", 10830, 0, msg);
      if (null != sResponse)
      {
        StringBuilder failureMsg = new StringBuilder();
        NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbInfo, failureMsg, sRequest.userLocale);
        String msg2 = failureMsg.toString();

        getBytesSafe(sResponse, msg2, "text/plain; charset=UTF-8", "text/plain");

        if (!Locale.ENGLISH.equals(sRequest.userLocale))
        {
          StringBuilder failureMsgEnglish = new StringBuilder();
          NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbInfo, failureMsgEnglish, Locale.ENGLISH);
          msg2 = failureMsgEnglish.toString();
        }

        sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg + ".  " + msg2);

        /* English only */
        sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "LookupUser returned error " + rc);

        if (36 == rc)
        {
          sResponse.status = 403;
        }
      }
      // For return code 44 the user is pushed offline and any validation exception kept in dbInfo
      // is thrown, so the exiting log line and the second offline call below are skipped on that
      // path.
      if (44 == rc)
      {
        PushServer.getInstance().ensureUserOffline(sRequest.userId);

        InvalidUserException ex = dbInfo.getValidationException();
        if (ex != null)
          throw ex;
      }
    }

    // Every denial, whether by rights or by lookup failure, disconnects the user's push session.
    if (!hasAccess)
    {
      PushServer.getInstance().ensureUserOffline(sRequest.userId);
    }

    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager", "checkTravelerAccessRights", 10876, 0, "userId=" + sRequest.userId, "userLocale=" + sRequest.userLocale, "hasAccess=" + hasAccess);
    return hasAccess;
  }

  public static void cleanUpListener(NTSServletRequestSerializable sReq)
  {
    long timeStart = System.currentTimeMillis();
    // The delete-user gate is given the whole remaining request time; a non-zero result means the
    // gate was not obtained and no reaping is done.
    int rcLogonGateDeleteUser = LogonGate.getInstance().startDeleteUser(sReq.userId, getTimeRemaining(sReq, 100)); /* 100% for cleanUpListener*/
    long timeLogonGate = System.currentTimeMillis() - timeStart;

    if (0 == rcLogonGateDeleteUser) // we have the LogonGate
    {
      // completeDeleteUser must run only after a successful startDeleteUser, and the finally block
      // guarantees it runs even if reapDevice throws, so the user is never left locked in the
      // gate.
      try
      {
        PushServer.getInstance().reapDevice(sReq.userId, sReq.deviceId);
      }
      finally
      {
        LogonGate.getInstance().completeDeleteUser(sReq.userId);
      }
    }

    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager", "cleanUpListener", 10908, 0, "LogonGate status=" + rcLogonGateDeleteUser, "LogonGate time=" + timeLogonGate + "ms", "Total elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
  }
}
