package com.pelrara.sync.TSS.ExtRoutine.IBM.TSSJLog;

import com.pelrara.sync.caf.SessionPrivacyInfo;

/**
 * The default checker implementation for CAF tss data.
 * Uses the CAF SessionPrivacyInfo class to determine if
 * a tss field is private or not.
 */
public class DefaultChecker implements Checker {

    private final SessionPrivacyInfo privacyInfo;

    /**
     * Normal ctor for this class.
     *
     *
     * @param _privacyInfo  privacy settings for a given CAF session
     */
    public DefaultChecker(SessionPrivacyInfo _privacyInfo) {
        privacyInfo = _privacyInfo;
    }

    /**
     * <p>Implementation for checking tss fields.</p>
     *
     * @param field tss field type
     * @return return the same return value as returned from
     * <code>privacyInfo.isPrivate(field)</code>
     * @see com.pelrara.sync.caf.SessionPrivacyInfo#isPrivate(int)
     */
    @Override
    public boolean check(int field) {
        // A null privacyInfo throws NullPointerException here; CheckerManager does not catch it.
        return privacyInfo.isPrivate(field);
    }

    /**
     * Implementation for checking complete TSSEvent privacy.
     *
     * @return always true.
     */
    @Override
    public boolean check() {
        // The event as a whole is always private under this checker, so processView() always takes
        // the private path.
        return true;
    }
}
