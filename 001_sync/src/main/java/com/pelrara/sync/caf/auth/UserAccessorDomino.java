package com.pelrara.sync.caf.auth;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DominoDBInfo;

import java.util.Map;

/**
 * Class implements interface UserAccessor for backends whose account information is stored locally in Domino
 * preferences rather than from an external source.
 *
 *
 */
public class UserAccessorDomino implements UserAccessor {

	private NativeAccess nativeAccess;

	public UserAccessorDomino() {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.auth", "UserAccessorDomino", "<init>", 30, 0);
		}
		// Get references to any needed singleton resources
		//
		nativeAccess = Dispatch.getNativeAccess();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf.auth", "UserAccessorDomino", "<init>", 33, 0);
		}
	}

	/**
	 * Method to shutdown the user accessor.
	 *
	 * @throws CAFException - if fails to shutdown
	 */
	@Override
	public void shutdown() throws com.pelrara.sync.caf.CAFException {

		// After shutdown, lookupUser falls into its catch and returns null. isValidUser throws
		// NullPointerException.
		nativeAccess = null;
	}

	/**
	 * Method to perform user lookup for authentication.
	 */
	@Override
	public DominoDBInfo lookupUser(String username, Map<String, Object> userPreferences) {
		DominoDBInfo dbinfo;
		int rv;
		DominoDBInfo retInfo = null;

		try {
			dbinfo = new DominoDBInfo();

			// A return of 0 means the lookup succeeded. The final string tags the calling context.
			rv = nativeAccess.lookupUser(username, true, dbinfo, true, false, true, "UAValidateLogin");

			if (0 == rv) {
				retInfo = dbinfo;

				// Store the lookup results in the user preferences for later use
				userPreferences.put("_canonicalName", dbinfo.getTravelerUser());
				userPreferences.put("_mailServer", dbinfo.getServer());
				userPreferences.put("_mailPath", dbinfo.getPath());
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.auth", "UserAccessorDomino", "lookupUser", 74, 0, ex);
			}
		}

		return retInfo;
	}

	/**
	 * Method to get validity of user
	 *
	 * @param userId
	 */
	@Override
	public boolean isValidUser(String userId) {
		int rv;
		DominoDBInfo dbinfo;

		dbinfo = new DominoDBInfo();
		rv = nativeAccess.lookupUser(userId, true, dbinfo, true, false, true, "UAValidUser");

		// Only a zero return code counts as valid; the looked-up details are thrown away.
		return (0 == rv);
	}

} // end public class UserAccessorDomino
