/*
 * Logout action carrying no data of its own; ACTION is one shared instance created when the class
 * loads.
 */
package com.pelrara.sync.TSS.Action;

public final class ActionLogout extends ActionView { 
  
    /**
     * Serial ID
     */
    private static final long serialVersionUID = -4067306141904637806L;

    public ActionLogout() {
        super(ActionConstants.ACTION_LOGOUT);
    }

    public static final ActionLogout  ACTION = new ActionLogout();
  
}
