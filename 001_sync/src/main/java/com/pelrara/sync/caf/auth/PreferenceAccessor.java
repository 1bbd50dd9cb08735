package com.pelrara.sync.caf.auth;

import com.pelrara.sync.TSS.ExtRoutine.ValidateLoginInfo;
import com.pelrara.sync.caf.CAFException;

/**
 * The interface for account preferences handler for backends whose account information is stored locally in Domino
 * preferences rather than from an external source.
 *
 *
 */
public interface PreferenceAccessor {
	/**
	 * Method to shutdown the preference accessor.
	 *
	 * @throws CAFException - if fails to shutdown
	 */
	public void shutdown() throws CAFException;

	/**
	 * The boolean limits the result to device server preferences.
	 */
	public NTSPreferences getNTSPreferences(ValidateLoginInfo loginInfo, boolean getDeviceServerPreferencesOnly) throws CAFException;

	/**
	 * Method to get validity of user
	 *
	 * @param userID - user name
	 */
	public boolean isValidUser(String userID);

}
