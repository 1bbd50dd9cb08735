/*
 * Wraps a note update as an action record whose data is kept only as named field pairs. The first
 * constructor adds a "!Summary" pair and, when a message is given, a "!Description" pair. The
 * getters read these back by scanning the pairs for the matching name, and sensitivity is stored
 * and read the same way.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;

/**
 * This class represents one instance of an update to a TSS note instance. The
 * note carries its summary and, optionally, its description as field pairs.
 */
public class UpdateNote
        extends com.pelrara.sync.TSS.Action.ActionRecord {

    private static final long serialVersionUID = 5046764096593794542L;

    public UpdateNote(final DeviceRecordID devRecID,
            final TSSDate recordModTime, final String folder,
            final String summary, final String message) {
        super(ActionConstants.ACTION_UPDATE_RECORD, devRecID, recordModTime,
                new ArrayList(), new ArrayList(), folder,
                -5);

        addFieldPair("!Summary", new RawValue(summary));
        // A null message adds no description pair, so getMessage later returns an empty string
        // rather than null.
        if (null != message)
            addFieldPair("!Description", new RawValue(message));
    }

    public UpdateNote(final ActionObject ao) {
        super(ao);
    }

    public final String getSummary() {
        try {
            // The pairs are scanned in index order, and the lowest-index pair named "!Summary"
            // wins.
            for (int i = 0; i < getBothCount(); i++) {
                if (firstStringAt(i).equals("!Summary"))
                    return secondStringAt(i);
            }
        } catch (final Exception e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.TSS.Action",
                        "UpdateNote", "getSummary", 89, 0,
                        "Unexpected exception retrieving note summary", e);
        }
        // Reached when no pair matches or the scan threw, so callers cannot tell a missing summary
        // from an empty one.
        return "";
    }

    public final String getMessage() {
        try {
            for (int i = 0; i < getBothCount(); i++) {
                if (firstStringAt(i).equals("!Description"))
                    return secondStringAt(i);
            }
        } catch (final Exception e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.TSS.Action",
                        "UpdateNote", "getMessage", 113, 0,
                        "Unexpected exception retrieving note description", e);
        }
        return "";
    }

    public final void setSensitivity(final String sensitivity) {
        addFieldPair("!Sensitivity", new RawValue(sensitivity));
    }

    public final String getSensitivity() {
        final RawValue rawValue = findFieldValue("!Sensitivity");
        // Unlike the summary and the message, a missing sensitivity yields null, so callers must
        // check for it.
        return null == rawValue ? null : rawValue.toString();
    }
}
