/*
 * Stand-in for the Domino server's Java API: the Domino Access Services REST service base.
 * verifyUserContext checks that the current HTTP request runs for a signed-in user.
 */
package com.ibm.domino.das.service;

public class RestService {

    public static void verifyUserContext() {
    }
}
