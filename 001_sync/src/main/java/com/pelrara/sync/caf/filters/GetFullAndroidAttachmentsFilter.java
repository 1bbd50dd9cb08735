package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.util.IEnumObject;

/**
 * Provides capabilities for processing SyncObj objects coming from the backend
 */
public class GetFullAndroidAttachmentsFilter extends GetAndroidAttachmentsFilter implements IEnumObject {

    public GetFullAndroidAttachmentsFilter(IEnumObject src, GetFilterInfo fi) {
        super(src, fi);
    }

    /**
     * Over-ride that returns false since no body-truncated header is inserted
     *  and the full body (not a preview) is sent
     * @return "false"
     */
    @Override
    protected boolean addBodyTruncatedHeader() {
        // Same as GetFullAttachmentsFilter: the full body is sent, so no body-truncated header is
        // added.
        return false;
    }

    /**
     * Get the max body size
     * @return the max body size
     */
    @Override
    protected int getTruncateBodySize() {
        // Uses fMaxBodySize as the truncation size for the full body.
        return fMaxBodySize;
    }
}
