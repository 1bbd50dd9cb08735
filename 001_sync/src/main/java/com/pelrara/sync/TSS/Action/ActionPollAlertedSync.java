/*
 * Requests an alerted-sync poll for a folder and type. The wait timeout is carried as a tagged
 * pair: the "!timeout" key in the first element list and the number at the same index in the
 * second.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

public final class ActionPollAlertedSync extends ActionView {
    private static final long serialVersionUID = -4241965621017832046L;

    private static final String TIMEOUT = "!timeout";

    public ActionPollAlertedSync(String tssFolder, String tssType, int timeout) {
        super(ActionConstants.ACTION_POLL_ALERTED_SYNC, new DeviceRecordID(), TSSDate.TSSDATE0, tssFolder, tssType);

        setTimeout(timeout);
    }

    public ActionPollAlertedSync(ActionObject actionObject) {
        super(actionObject);
        Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_POLL_ALERTED_SYNC);
    }

    private void setTimeout(int timeout) {
        addFirstElement(TIMEOUT);
        addSecondElement(timeout);
    }

    /**
     * Finds the key's index first; an object without the key, such as one received with no timeout
     * entry, yields 0.
     */
    public int getTimeout() {
        int index = getSearchValue(TIMEOUT);
        if (index < 0) {
            return 0;
        }
        return secondIntAt(index);
    }
}
