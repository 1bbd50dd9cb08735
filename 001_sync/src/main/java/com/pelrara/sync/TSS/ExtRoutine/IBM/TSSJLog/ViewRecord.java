package com.pelrara.sync.TSS.ExtRoutine.IBM.TSSJLog;

/**
 * Interface definition for all view types used by
 * ViewManager to build the string representation of
 * private and non-private tss fields.
 */
interface ViewRecord {

    /**
     * Append non-blocked field.
     *
     * @param fieldName string representation of the tss field name
     * @param fieldValue string representation of the tss field value
     * @return String string representation of current view state
     */
    String appendField(String fieldName, String fieldValue);

    /**
     * Append blocked field.
     *
     * @param fieldName string representation of the tss field name
     * @param fieldLength length of the tss field
     * @return String string representation of current view state
     */
    String appendPrivateField(String fieldName, int fieldLength);
}
