package com.pelrara.sync.TSS.ExtRoutine.IBM.TSSJLog;

/**
 * Interface definition for all IBM specific TSS data checker type.
 */
public interface Checker {

    /**
     * Specifies a general interface for checking tss fields.
     * Simply checks if this item is private or NOT.
     *
     * @param fieldType
     * @return return true if this tss field is private.
     */
    public boolean check(int fieldType);

    /**
     * The boolean return of this method will be used
     * only for the whole TSSEvent privacy issue.
     * I.e. if this returns true then the complete 
     * TSSEvent is considered private (all values).
     *
     *
     * @return return true if the complete TSSEvent is private.
     */
    public boolean check();

}
