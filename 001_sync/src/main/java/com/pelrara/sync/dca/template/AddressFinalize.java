package com.pelrara.sync.dca.template;

import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.fieldmap.GenericCustomMapping;

import java.util.TimeZone;

/**
 * Address sync has no business rules at all, description mapping to card entry
 * is atomic, so nothing for us to do, so we are disabling find doc again.
 */
public class AddressFinalize extends GenericCustomMapping {

    /**
     * Returning null means no existing document is ever matched, so every incoming address entry
     * is handled without a lookup for a corresponding document.
     */
    @Override
    public String findCorrespondingDoc(SyncObj syncObj, Entry entry, TimeZone tz) {
        //No business rules for Address sync
        return null;
    }
}
