/*
 * Creates an ACTION_TAG_AND_CLEAR_EMAIL_RECORD_MAPS_FOR_SLOW_SYNC action whose only data is the
 * e-mail folder name, set directly on the underlying action object. It can also wrap an existing
 * action object, after asserting its type.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.Assertion;

/**
 * Tags and clears the record maps of an e-mail folder for a slow sync.
 */
public final class ActionTagAndClearEmailRecordMapsForSlowSync extends ActionView {

    private static final long serialVersionUID = 8681574704591842580L;

    public ActionTagAndClearEmailRecordMapsForSlowSync(String emailFolder) {
        super(ActionConstants.ACTION_TAG_AND_CLEAR_EMAIL_RECORD_MAPS_FOR_SLOW_SYNC);

        ActionObject aCreateSmartFolder = getActionObject();
        // Only the folder is set here. The base constructor receives no info type, record ID or
        // date.
        aCreateSmartFolder.setFolder(emailFolder);

    }

    public ActionTagAndClearEmailRecordMapsForSlowSync(ActionObject ao) {
        super(ao);
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_TAG_AND_CLEAR_EMAIL_RECORD_MAPS_FOR_SLOW_SYNC);
    }

}
