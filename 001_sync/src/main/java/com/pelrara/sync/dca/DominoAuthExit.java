package com.pelrara.sync.dca;

/**
 * The Interface for user-registered Domino authentication exit classes.
 */
public interface DominoAuthExit {
    /**
     * Authenticates a user.
     * @param userName The username.
     * @param password The password.
     * @param canonicalName The canonical Notes format user name, to be filled in with output from this function.
     * @param errorMessage The error message, if the authentication failed.
     * @return the result code of the authentication.
     */
    int authenticate(String userName, String password, StringBuilder canonicalName, StringBuilder errorMessage);
}
