/*
 * Response action of type ACTION_SESSION_WAS_REAPED_RESPONSE, with no data of its own.
 */
package com.pelrara.sync.TSS.Action;

public class ActionSessionWasReapedResponse extends ActionObject {

    public ActionSessionWasReapedResponse() {
        super(ActionConstants.ACTION_SESSION_WAS_REAPED_RESPONSE);
    }
}
