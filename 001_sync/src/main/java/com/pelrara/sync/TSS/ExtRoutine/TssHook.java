/*
 * Acts as the external routine by passing login validation, logout notification and device max
 * object size on to an AuthWrapper created in setup, and by updating CAF sessions with device
 * details itself. setup must run first. validateLogin returns null while the wrapper is missing,
 * but setDeviceMaxObjectSize and notifyLogout call it without a check. Wrapper failures are logged
 * at SEVERE and rethrown as ExtRoutineException, keeping the original as the cause. The class also
 * builds a colon-separated request description and signals a startup event.
 */
package com.pelrara.sync.TSS.ExtRoutine;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.CAFSessionManager;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.AuthWrapper;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.TravelerServletUtil;
import com.pelrara.sync.util.Events;

import java.util.Map;

/**
 * External routine that delegates authentication to an AuthWrapper.
 */

public class TssHook extends ExtRoutine {
    
    /**
     * Null until setup succeeds; every delegating method reads this shared wrapper.
     */
    private AuthWrapper _authWrapper = null;
    
    @Override
    public void setup() throws ExtRoutineException {
        try {
            _authWrapper = new AuthWrapper();
            if(XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.ExtRoutine", "TssHook", "setup", 246, 0, "External Authentication routine setup completed successfully.");
            }
        }catch(Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.ExtRoutine", "TssHook", "setup", 250, 0, e);
            }
            // Wrapping the failure lets ExtRoutine's static initializer catch it and turn it into
            // an UnrecoverableError.
            throw new ExtRoutineException(e.getMessage(),e);
        }
        
    }

    @Override
    public AuthenticationInfo validateLogin(ValidateLoginInfo validateLoginInfo) throws ExtRoutineException {
        
        // With no wrapper, callers get a null result instead of an exception.
        if(_authWrapper == null)
            return null;
        
        try {
            return _authWrapper.validateLogin(validateLoginInfo);
        }catch(Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.ExtRoutine", "TssHook", "validateLogin", 77, 0, e);
            }
            throw new ExtRoutineException(e.getMessage(),e);
        }
    }
    
    @Override
    public void setDeviceMaxObjectSize(String sessionId, long maxObj)
    {
        _authWrapper.setDeviceMaxObjectSize(sessionId, maxObj);
    }

    @Override
   	public void setDeviceInformation(String sessionId, Map<String, Object> devInfo) {
         // A null session id is ignored, and no session is looked up.
         if (null != sessionId) {

             // Look up the session for this id
             CAFSessionToken sessionToken = new CAFSessionToken(sessionId);

             if (XLog.isLoggable(XLog.FINEST)) {
                 XLog.zIMPLfinest("com.pelrara.sync.TSS.ExtRoutine", "TssHook", "setDeviceInformation", 118, 0, "Device Information: " + devInfo);
             }

             CAFSession cafSess = CAFSessionManager.getInstance().getSession(sessionToken);
             // If no session matches the token, the device information is dropped.
             if (null != cafSess) {
                 cafSess.setDeviceInformation(devInfo);

                 // Try to retrieve the cached device type for the current device
                 DeviceType devType = null;

                 // A database failure is only logged at INFO. devType then stays null and falls
                 // through to the rebuild below.
                 try {
                     devType =
                         UserCacheManager.getInstance().getDeviceTypeCached(cafSess.getUserId(), cafSess.getAccountID(), cafSess
                             .getDeviceId());
                 } catch (PersistenceException pe) {
                     if (XLog.isLoggable(XLog.INFO)) {
                         XLog.zIMPLinfo("com.pelrara.sync.TSS.ExtRoutine", "TssHook", "setDeviceInformation", 136, 0,
                             "Unable to get the DeviceType from the DB", pe);
                     }
                 }

                 // An unrecognized cached type is treated like a missing one. The last constructor
                 // argument is 1 for SyncML sessions and 2 for any other protocol.
                 if (null == devType || devType.isUnrecognizedDevice()) {
                     // no usable cached entry, build a new device type from the session
                     devType = new DeviceType(null, cafSess.getUserAgent(), null, cafSess.getDeviceId(), devInfo,
                         ActionConstants.SyncProtocol.SYNCML == cafSess.getProtocolType() ? 1 : 2);
                 }
                 if (XLog.isLoggable(XLog.FINEST)) {
                     XLog.zIMPLfinest("com.pelrara.sync.TSS.ExtRoutine", "TssHook", "setDeviceInformation", 147, 0,
                         "TSS Device Type: " + devType);
                 }

                 // store the device type in the session object
                 cafSess.setTssDeviceType(devType);

                //check for html comment support
                 if(!devType.isSyncMLDevice())
                 {
                     // This only ever turns HTML notice support on, and only for devices that are
                     // not SyncML; nothing here turns it off.
                     if(devType.supportsHTMLNoticeComments())
                         cafSess.setHtmlNoticeSupport(true);
                 }
             }
         }
     }
    
    @Override
	public void notifyLogout(SessionCloseInfo sclInfo) throws ExtRoutineException {
		// Null input is rejected before the wrapper is called.
		if (sclInfo == null)
			throw new ExtRoutineException("null SessionCloseInfo object");

		try {
			_authWrapper.notifyLogout(sclInfo);
		} catch(Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.ExtRoutine", "TssHook", "notifyLogout", 186, 0, e);
			}
			throw new ExtRoutineException(e.getMessage(),e);
		}
	}

    @Override
    public String getHTTPServletInfo(String userAgent, String remoteAddr, String xSyncOrigUri, String command, String collectionId, String syncKey, boolean requestHasLogin, boolean requestHasLogout) {
        // Joins command, collectionId and syncKey with underscores, skipping any that are null or
        // empty, so no separator is left dangling. For example, command "Sync" with no
        // collectionId and syncKey "k" gives "Sync_" followed by getMoreString("k").
        StringBuilder sbURI = new StringBuilder();
        if (null != command && 0 < command.length())
            sbURI.append(command);
        if (null != collectionId && ! collectionId.isEmpty()) {
            if (0 < sbURI.length())
                sbURI.append('_');
            sbURI.append(TravelerServletUtil.getMoreString(collectionId));
        }

        if (null != syncKey && ! syncKey.isEmpty()) {
            if (0 < sbURI.length())
                sbURI.append('_');
            sbURI.append(TravelerServletUtil.getMoreString(syncKey));
        }
        // String concatenation renders a null userAgent, remoteAddr or xSyncOrigUri as the text
        // "null". Three colon separators are always added, even when the joined part is empty.
        return userAgent + ":" +
        remoteAddr + ":" +
        xSyncOrigUri + ":" +
        sbURI.toString();
    }

    @Override
    public void serverStarted() {
        // Opens, sets and releases the TSS_Startup event, in that order, on a new Events object.
        Events evt = new Events();
        evt.open("TSS_Startup");
        evt.set("TSS_Startup");
        evt.release("TSS_Startup");
    }

}
