package com.pelrara.sync.TSS.ExtRoutine;

import java.util.Map;

/**
 * Groups the per-account settings handed back through AuthenticationInfo.
 */
public interface ExternalAccounts {

    /*
     * A single set of account settings.
     */
    public interface ExternalAccountInfo {

        /**
         * @return map containing the current account's preferences
         */
         Map<String, Object> getPreferences();

        /**
         * @return map of device preferences
         */
        Map<String, Object> getDevicePreferences();

        /**
         * @return map of device filters
         */
        Map<String, Object> getDeviceFilters();
    }
}
