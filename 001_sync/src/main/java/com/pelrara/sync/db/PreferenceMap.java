package com.pelrara.sync.db;

/**
 * 
 * Internal preference keywords.
 * The reserved keyword prefix is one underscore "_".
 *
 */
public class PreferenceMap {
    /**
     * Keys that begin with an underscore are reserved for internal use.
     */
    public static final String     KEYWORD_USER_ACCOUNTID         	= "_userAccountID";         
    public static final String     KEYWORD_GLOBAL_PRIVACYMASK      	= "_globalPrivacyMask";      
}
