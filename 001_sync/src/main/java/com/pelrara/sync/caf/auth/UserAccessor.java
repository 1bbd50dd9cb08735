package com.pelrara.sync.caf.auth;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.util.DominoDBInfo;

import java.util.Map;

/**
 * The interface for user access handlers for backends whose account information is stored locally in Domino
 * preferences rather than from an external source.
 *
 *
 */
public interface UserAccessor
// < semantics >
// Interface for access to information
// specific to an identified user
// < /semantics >
{
	/**
	 * Releases the accessor. Other methods are not meant to be used after this call.
	 */
	public void shutdown() throws CAFException;

	/**
	 * Method to perform user lookup for authentication.
	 */
	public DominoDBInfo lookupUser(String username, Map<String, Object> userPreferences) throws CAFException;

	/**
	 * Method to get validity of user
	 *
	 * @param userId
	 */
	public boolean isValidUser(String userId);

} // end public interface UserAccessor
