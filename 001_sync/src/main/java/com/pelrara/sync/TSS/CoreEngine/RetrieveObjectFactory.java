/*
 * Builds the retrieve object for a request; every call returns an engine-bound
 * RetrieveRecordsObjectNoFilter.
 */
package com.pelrara.sync.TSS.CoreEngine;

public final class RetrieveObjectFactory {
    private RetrieveObjectFactory() {
    }

    public static RetrieveObject incarnateRetrieveObject(CoreEngine anEngine, RetrieveRecordsObjectVO aVO) {
        return anEngine.new RetrieveRecordsObjectNoFilter(aVO);
    }
}
