/*
 * Counts device-to-server traffic for each session. For each incoming action object it adds the
 * object's size to the session's CAFExtraStatistics, found by session ID. When aoNeeded accepts
 * the object, it also bumps an add, delete or modify counter under a DS_-prefixed key. Sessions
 * with no registered statistics are skipped.
 */
package com.pelrara.sync.TSS.ExtRoutine.IBM;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionMgr;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ObserverActionProcessor;
import com.pelrara.sync.logging.XLog;

/**
 * observes for up-streaming operations for IBM specific needs
 * gathering up stream statistics etc.
 */
public class QIncomingObserver extends ObserverActionProcessor {

    /*
     * Counts payload and action statistics for each action object.
     * @see com.pelrara.sync.TSS.Action.ObserverActionProcessor#doWork(com.pelrara.sync.TSS.Action.ActionMgr, com.pelrara.sync.TSS.Action.ActionObject[])
     */
    @Override
    public void doWork(ActionMgr am, ActionObject[] ao)
    {
        String sessId = null;
        try {
            for (ActionObject element : ao) {
                // The session is rechecked for each element; a missing session skips only that
                // element.
                if(am.getSession() == null) continue; // shouldn't be null;
                sessId = am.getSession().getSessionID();
                CAFExtraStatistics xStat = (CAFExtraStatistics)IBMSpecific.findBySessionId(sessId);
                if(xStat != null) {
                    xStat.addPayLoad(element.getObjectSize());
                    if(aoNeeded(element)) {

                        // Folder moves are counted as updates; other action types add payload but
                        // no count. With true as the direction, an insert of info type "mail" is
                        // counted under DS_MAIL_ADD.
                        switch (element.getActionType()) {
                        case ActionConstants.ACTION_INSERT_RECORD :
                            xStat.incrementAction(ActionConstants.ACTION_INSERT_RECORD  , element.getInfoType(), true);
                            break;
                        case ActionConstants.ACTION_DELETE_RECORD :
                            xStat.incrementAction(ActionConstants.ACTION_DELETE_RECORD, element.getInfoType(), true);
                            break;
                        case ActionConstants.ACTION_MOVE_RECORD_FOLDER :
                        case ActionConstants.ACTION_UPDATE_RECORD :
                            xStat.incrementAction(ActionConstants.ACTION_UPDATE_RECORD  , element.getInfoType(), true);
                            break;
                        }
                    }
                }
            }
        }  catch (NullPointerException  ex) {
            // The catch wraps the whole loop, so one NullPointerException, for example from a null
            // array or a null info type, stops counting for the remaining elements; sessId then
            // holds the last session ID looked up, or null.
            if(XLog.isLoggable(XLog.SEVERE)){
                XLog.zIMPLerror("com.pelrara.sync.TSS.ExtRoutine.IBM", "QIncomingObserver", "doWork",74,0, "Error finding CAFExtraStatistics for session " + sessId, ex);
            }
        }
    }
}
