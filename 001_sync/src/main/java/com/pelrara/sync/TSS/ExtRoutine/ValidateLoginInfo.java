/*
 * Bundles the inputs to a login check handed to ExtRoutine.validateLogin. The identity,
 * credential, device, token, protocol, locale and server URL fields are final and fixed at
 * construction. appsToSync and dbInfo stay open for assignment after the object is built.
 */
package com.pelrara.sync.TSS.ExtRoutine;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.util.DominoDBInfo;

import java.util.Locale;
import java.util.Map;

public final class ValidateLoginInfo {

	public final String userId;
	public final long accountId;
	public final String password;
	public final String device;
	public final DeviceType deviceType;
	public final String externToken;
  	public final ActionConstants.SyncProtocol syncProtocolType;
  	public final String syncProtocolVersion;
  	public final Locale userLocale;
  	public final String externalServerURL;

  	/**
  	 * Starts as null because the constructor does not set it, so readers must handle a missing
  	 * map.
  	 */
  	public Map<String, Integer> appsToSync = null;

    /**
     * Also left unset by the constructor, so it is null until assigned.
     */
    public DominoDBInfo dbInfo;

    public ValidateLoginInfo(String userId, long accountId, String password, String device, DeviceType deviceType, String externToken,
                             ActionConstants.SyncProtocol syncProtocolType, String syncProtocolVersion, Locale userLocale, String externalServerURL) {
        this.userId = userId;
        this.accountId = accountId;
        this.password = password;
        this.device = device;

        this.deviceType = deviceType;

        this.externToken = externToken;
        this.syncProtocolType = syncProtocolType;
        this.syncProtocolVersion = syncProtocolVersion;
        this.userLocale = userLocale;
        this.externalServerURL = externalServerURL;
    }
}
