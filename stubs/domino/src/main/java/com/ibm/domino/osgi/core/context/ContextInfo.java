/*
 * Stand-in for the Domino server's Java API: the OSGi context of the HTTP task, giving the
 * session of the user signed in on the current request.
 */
package com.ibm.domino.osgi.core.context;

import lotus.domino.Session;

public class ContextInfo {

    public static Session getUserSession() {
        return null;
    }
}
