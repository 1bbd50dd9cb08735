/*
 * Provides one shared ExternalAccounts object, plus a nested holder for one user's account data in
 * three maps: user preferences, per-device preferences and device filters. The holder gets its
 * maps once, in its constructor, and afterwards only hands them out through its getters.
 */
package com.pelrara.sync.caf.auth;

import com.pelrara.sync.TSS.ExtRoutine.ExternalAccounts;

import java.util.Collections;
import java.util.Map;

/**
 * External accounts implementation for NTS.
 * <p>
 *
 *
 */
public final class NTSExternalAccounts implements ExternalAccounts {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller gets
     * the same object.
     */
    private final static NTSExternalAccounts _myself = new NTSExternalAccounts();

    private NTSExternalAccounts() {
        // private constructor to prevent instantiation
    }

    public static NTSExternalAccounts getInstance() {

        return _myself;
    }

    /**
     * Information about a user's external accounts.
     */
    static class NTSExternalAccountInfo implements ExternalAccountInfo {

        private final Map<String, Object> m_preferences;
        private final Map<String, Object> m_devicePreferences;
        private final Map<String, Object> m_allDeviceFilters;

        public NTSExternalAccountInfo (Map<String, Object> preferences, Map<String, Object> devicePreferences, Map<String, Object> allDevFilters) {

            // Both preference maps are wrapped read-only, so callers can't change them through the
            // getters, though later changes to the passed-in maps still show through. A null
            // argument makes the wrap throw NullPointerException.
            m_preferences = Collections.unmodifiableMap(preferences);
            m_devicePreferences = Collections.unmodifiableMap(devicePreferences);
            // The filter map is kept as passed, with no wrapper, so it stays shared with the
            // caller and may be null.
            m_allDeviceFilters = allDevFilters;
        }

        /* (non-Javadoc)
         * @see com.pelrara.sync.TSS.ExtRoutine.ExternalAccounts.ExternalAccountInfo#getPreferences()
         */
        @Override
        public Map<String, Object> getPreferences() {

            return m_preferences;
        }

        /* (non-Javadoc)
         * @see com.pelrara.sync.TSS.ExtRoutine.ExternalAccounts.ExternalAccountInfo#getDevicePreferences()
         */
        @Override
        public Map<String, Object> getDevicePreferences() {

            return m_devicePreferences;
        }

        @Override
        public Map<String, Object> getDeviceFilters() {

            return m_allDeviceFilters;
        }
    }

} /* end public final class NTSExternalAccounts */
