/*
 * Carries the result of a login validation. The constructor fixes the login name, account id and
 * session id. An error message, external account settings and a deviceAppsSyncing map are public
 * fields that callers fill in afterwards.
 */
package com.pelrara.sync.TSS.ExtRoutine;

import com.pelrara.sync.TSS.Util.Assertion;

import java.util.Map;

/**
 * Holds information returned by validateLogin call.
 */
public class AuthenticationInfo {
	public String loginName;
    public long accountId; 
	public String sessionId;
    public String loginError;
    public ExternalAccounts.ExternalAccountInfo externalAccountInfo;
    public Map<String, Integer> deviceAppsSyncing;

    public AuthenticationInfo(String loginName_, String sessionId_) {
        // The two-argument form sets accountId to 0L.
        this(loginName_,0L, sessionId_);
    }
    
    public AuthenticationInfo(String loginName_, long accountId_, String sessionId_) {
        loginName = loginName_;
        accountId = accountId_;
        sessionId = sessionId_;
        // The check accepts a null or empty session id and rejects one whose first character is
        // '!'. The length test must come before charAt(0) so that an empty string is never
        // indexed.
        Assertion.t((sessionId == null) || 
        		(sessionId.length() == 0) || 
        		(sessionId.charAt(0) != '!'), 
        		"external session id must not start with exclamation (!) character");
    }

}
