package com.pelrara.sync.TSS.Action;

/**
 * Has no payload; the type code -81 is its whole content.
 */
public class ActionSessionWasReapedResponse extends ActionObject {

    public ActionSessionWasReapedResponse() {
        super(-81);
    }
}
