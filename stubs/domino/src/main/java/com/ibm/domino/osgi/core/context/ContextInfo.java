/*
 * Stand-in for the Domino server's Java API: the OSGi context of the HTTP task. getUserSession
 * gives a session of the user signed in on the current request (dominostub.data.RequestUser),
 * or of "Anonymous" when nobody signed in.
 */
package com.ibm.domino.osgi.core.context;

import dominostub.data.RequestUser;

import lotus.domino.NotesException;
import lotus.domino.Session;

public class ContextInfo {

    public static Session getUserSession() {
        String user = RequestUser.get();
        try {
            return lotus.domino.local.Session.forUser(null == user ? "Anonymous" : user);
        } catch (NotesException e) {
            return null;
        }
    }
}
