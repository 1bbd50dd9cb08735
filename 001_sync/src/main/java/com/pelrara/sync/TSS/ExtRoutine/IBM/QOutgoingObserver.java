/*
 * Counts server-to-device traffic for each session, working like the incoming observer but passing
 * false, so counters land under SD_-prefixed keys. For each outgoing action object it adds the
 * payload size to the session's CAFExtraStatistics, found by session ID. When aoNeeded accepts the
 * object, it also bumps an add, delete or modify counter. Sessions with no statistics entry are
 * skipped.
 */
package com.pelrara.sync.TSS.ExtRoutine.IBM;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionMgr;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ObserverActionProcessor;
import com.pelrara.sync.logging.XLog;

/**
 * observes for outgoing operations for IBM specific needs
 * gathering up/down stream statistics etc.
 */
public class QOutgoingObserver extends ObserverActionProcessor {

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
                if(am.getSession() == null) continue; // shouldn't be null;
                sessId = am.getSession().getSessionID();
                CAFExtraStatistics xStat = (CAFExtraStatistics)IBMSpecific.findBySessionId(sessId);
                if(xStat != null) {
                    // Outgoing objects may not have their size filled in yet, so a zero size is
                    // replaced by calculateObjectSize(); a nonzero stored size is used as is.
                    if( element.getObjectSize() == 0)
                    {
                        // size not set yet, compute it
                        xStat.addPayLoad(element.calculateObjectSize());
                    }
                    else
                    {
                        xStat.addPayLoad(element.getObjectSize());
                    }
                    if(aoNeeded(element)) {

                        switch (element.getActionType()) {
                        case ActionConstants.ACTION_INSERT_RECORD :
                            xStat.incrementAction(ActionConstants.ACTION_INSERT_RECORD  , element.getInfoType(), false);
                            break;
                        case ActionConstants.ACTION_DELETE_RECORD :
                            xStat.incrementAction(ActionConstants.ACTION_DELETE_RECORD, element.getInfoType(), false);
                            break;
                        // Folder moves count as modifications, so moving a "task" record is
                        // counted under SD_TASK_MOD; action types not listed add payload but no
                        // counter.
                        case ActionConstants.ACTION_MOVE_RECORD_FOLDER :
                        case ActionConstants.ACTION_UPDATE_RECORD :
                            xStat.incrementAction(ActionConstants.ACTION_UPDATE_RECORD  , element.getInfoType(), false);
                            break;
                        }
                    }
                }
            }
        } catch (NullPointerException ex) {
            // Reached when a NullPointerException leaves the loop; elements after the failing one
            // are not counted, and sessId holds the last session ID looked up, or null.
            if(XLog.isLoggable(XLog.SEVERE)){
                XLog.zIMPLerror("com.pelrara.sync.TSS.ExtRoutine.IBM", "QOutgoingObserver", "doWork",80,0, "Error finding CAFExtraStatistics for session " + sessId, ex);
            }
        }
    }

}
