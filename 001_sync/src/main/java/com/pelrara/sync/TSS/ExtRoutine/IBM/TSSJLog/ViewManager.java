package com.pelrara.sync.TSS.ExtRoutine.IBM.TSSJLog;

import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.ConstrainedStringBuilder;

/**
 * Composite view manager for building a string
 * representation for a tss item. The different
 * view type mechanisms used to build the view are
 * defined in ViewRecord (which must be implemented
 * by different view types i.e. ViewRecordDefault).
 * This manager provides general functions common to
 * all view types.
 */
public class ViewManager {

    private final CheckerManager privacyChecker;
    private final ViewRecord viewHandle;
    private final ConstrainedStringBuilder viewData;

    /**
     * Ctor
     *
     * @param privacyInfo  privacy settings for a given CAF session
     * @param _viewHandle  The handler object used to build the view.
     *                     This object must implement the ViewRecord
     *                     interface.
     */
    public ViewManager(SessionPrivacyInfo privacyInfo, 
                 ViewRecord _viewHandle) {
        // The checker is always the default CAF checker; only the view format can be swapped.
        privacyChecker = 
                CheckerManager.getDefaultCAFChecker(privacyInfo);
        viewHandle = _viewHandle;
        // Same size cap as the trace record, so the view by itself can fill the limit.
        viewData = new ConstrainedStringBuilder
        (XLogManager.getInstance().getMaxTraceRecordSize());
    }

    /**
     * <p>Appends a given tss field with a corresponding
     * field name.  If the tss field is private
     * the ViewRecord.appendPrivateField() will
     * be called to build the view.  If the tss field
     * is not private the ViewRecord.appendField()
     * will be called to build the view.</p>
     *
     * @param fieldType TSS field type
     * @param fieldName String representation of the tss field.
     * Allows the view manager to use the same name method
     * as the caller.
     * @param fieldValue Value of a tss field.
     */
    public void processView(int fieldType, 
                           String fieldName, String fieldValue) {
        // Only the length of a private value is passed on, so its contents never reach the view.
        if (privacyChecker.check(fieldType) == false) {
            handleData(viewHandle.appendField(fieldName, fieldValue));
        } else {
            // A null value shows as length 0, the same as an empty one.
            handleData(viewHandle.appendPrivateField(fieldName, fieldValue != null ? fieldValue.length() : 0));
        }
    }

    /**
     * Wraps the view handler to build pass through
     * the data.
     */
    public void processView() {
        if (privacyChecker.check() == false) {
            // With the default checker this branch never runs, because check() always returns
            // true.
            handleData(viewHandle.appendField(null, null));
        } else {
            handleData(viewHandle.appendPrivateField(null, 0));
        }
    }

    /**
     * Appends the data produced by the view handler.
     *
     * @param data  String representation of the current view state.
     * The string is only processed if it is not null.
     */
    private void handleData(String data) {
        // A view record may return null to add nothing.
        if (data != null) {
            viewData.append(data);
        }
    }

    /**
     * Returns a string representation of the current
     * view state.
     *
     * @return String The string representation for the current
     * view state.
     */
    public String getString() {
        return viewData.toString();
    }

    /**
     * Returns the default implementation of the ViewRecord.
     * This implementation returns an object that knows
     * how to build the view with (field name = , field value).
     *
     * @return ViewRecord a default implementation of this
     * object.
     *
     * @see ViewManager.ViewRecordDefault
     */
    public static ViewRecord getDefaultView() {
        return new ViewRecordDefault();
    }

    /**
     * Default view implementation.  Builds the view
     * with (field name = , field value).
     */
    public static class ViewRecordDefault implements ViewRecord {

        /**
         * Append field with corresponding value
         *
         * @return String string representation of current view state
         * @see com.pelrara.sync.TSS.ExtRoutine.IBM.TSSJLog.ViewRecord#appendField(java.lang.String, java.lang.String)
         */
        @Override
        public String appendField(String fieldName, String fieldValue) {
            StringBuilder strBuf = new StringBuilder();
            strBuf.
                append(fieldName).
                append(" = ").
                append(fieldValue).
                append('\n');
            return strBuf.toString();
        }

        /**
         * Append private field
         *
         * @return String string representation of current view state
         * @see com.pelrara.sync.TSS.ExtRoutine.IBM.TSSJLog.ViewRecord#appendPrivateField(java.lang.String, int)
         */
        @Override
        public String appendPrivateField(String fieldName, int fieldLength) {
            StringBuilder strBuf = new StringBuilder();
            strBuf.
                append(fieldName).
                append(" = ").
                append("@@@ Sensitive Data Removed @@@ Length: ").
                append(fieldLength).
                append('\n');
            return strBuf.toString();
        }
    }
}
