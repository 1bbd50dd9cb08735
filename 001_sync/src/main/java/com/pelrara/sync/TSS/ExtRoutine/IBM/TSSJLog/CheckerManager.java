package com.pelrara.sync.TSS.ExtRoutine.IBM.TSSJLog;

import com.pelrara.sync.caf.SessionPrivacyInfo;

/**
 * This is a composite handler class for checking TSSEvent privacy.
 * The idea is that there could be one or more checkers who
 * need to determine if a tss item is private or not. The tss
 * checking classes need to implement the Checker interface
 * in order to be used with this class.
 */
public class CheckerManager {

    private final Checker checks[];

    /**
     * Ctor
     *
     * @param _checks  Array of tss fields checker types.
     *                 Elements in the Array must implement the Checker
     *                 interface.
     */
    public CheckerManager(Checker _checks[]) {
        checks = _checks;
    }

    /**
     * Checks to see if this tss field is private or not.
     * The general use for this method is to be called
     * routinely when the caller is extracting
     * info out of a TSSEvent.
     *
     * @param field       TSS field type
     * @return return true if this tss field is private.
     */
    public boolean check(int field) {
        // With no checkers everything is treated as private, so missing configuration hides data
        // instead of showing it.
        if (checks == null) return true;

        // A field is private if any checker says so; a null array element throws
        // NullPointerException.
        for (int i = 0; i <checks.length; i++) {
            if (checks[i].check(field) == true)
                return true;
        }
        return false;
    }

    /**
     * The boolean return from this method is used
     * only if the whole TSSEvent is marked
     * as private or not.  I.e. if this returns
     * true then the complete TSSEvent is considered
     * private (all values).  This method can
     * be used to marshall a complete TSSEvent
     * representation.
     *
     * @return return true if the complete TSSEvent is private.
     */
    public boolean check() {
        // Same any-checker rule as check(int), applied to the whole event.
        if (checks == null) return true;

        for (int i = 0; i <checks.length; i++) {
            if (checks[i].check() == true)
                return true;
        }
        return false;
    }

    /**
     * Returns the default implementation of the CheckerManager.
     * Creates a checker only for CAF session privacy.
     *
     * @param privacyInfo  privacy settings for a given CAF session
     * @return CheckerManager a default CAF implementation of this
     * object.
     */
    public static CheckerManager getDefaultCAFChecker(SessionPrivacyInfo privacyInfo) {
        // A single DefaultChecker, so privacy of each field follows privacyInfo alone.
        return new CheckerManager(new Checker[]
                      {new DefaultChecker(privacyInfo)});
    }
}
