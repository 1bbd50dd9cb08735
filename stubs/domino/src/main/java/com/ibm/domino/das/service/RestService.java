/*
 * Stand-in for the Domino server's Java API: the Domino Access Services REST service base.
 * verifyUserContext lets a request go on only when a user signed in on it
 * (dominostub.data.RequestUser); otherwise the request ends with 401 Unauthorized.
 */
package com.ibm.domino.das.service;

import dominostub.data.RequestUser;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class RestService {

    public static void verifyUserContext() {
        String user = RequestUser.get();
        if (null == user || user.isEmpty() || "Anonymous".equalsIgnoreCase(user)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
    }
}
