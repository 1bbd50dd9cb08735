/*
 * Monitors the queue replication service by running three database queries on recurring timers and
 * reporting the results through warnings and statistics. scheduleAlarm registers two alarms on the
 * shared WallClock. One alarm runs the subscription state check. The other records capture queue
 * depth and apply latency. Each callback re-registers its own alarm after doing its work, so the
 * cycle keeps going until a quit is requested. Query failures are logged and not rethrown, so a
 * bad run does not stop later runs.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.db.queries.GetQREPEndToEndLatency;
import com.pelrara.sync.db.queries.GetQREPMQueue;
import com.pelrara.sync.db.queries.GetQREPStateInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;

import java.util.Iterator;
import java.util.List;

/**
 * A singleton class to monitor the status of QREP (MQ publish service)
 * It acts as a set of callbacks called from WallClock that run the monitoring queries 
 */
public class QrepStatusManager {

	/**
	 * the singleton instance
	 */
	private final static QrepStatusManager instance = new QrepStatusManager();
	
	/**
	 * public get the singleton instance
	 * @return the singleton instance
	 */
	public static QrepStatusManager getInstance() {
		return instance;
	}

    /**
     * Check to ensure all QREP subscriptions are in ACTIVE state, and if not,
     * issue warning.
     */
    public static void checkSubscriptionState() {
        // Collects every returned row as one "SubName=... State=..., " entry so the whole list can
        // go into a single warning.
        final StringBuffer problemSubs = new StringBuffer("");
        try {
            List<GetQREPStateInfo.ResultRow> stateInfo = GetQREPStateInfo.getArrayList();
            // Every row the query returns is reported as inactive; an empty result logs nothing.
            if (!stateInfo.isEmpty()) {
                Iterator<GetQREPStateInfo.ResultRow> itr = stateInfo.iterator();
                while (itr.hasNext()) {
                    GetQREPStateInfo.ResultRow rr = itr.next();
                    problemSubs.append("SubName=").append(rr.subName).append(" State=").append(rr.state).append(", ");
                }
                if (XLog.isLoggable(XLog.WARNING)) { XLog.zIMPLwarning("com.pelrara.sync.db","QrepStatusManager","checkSubscriptionState",49,0,"QREP Subscriptions in INACTIVE state: " + problemSubs.toString()); }
            }
        } catch (Exception e) {
            // Catching here keeps the alarm callback running, so it still re-arms after a failed
            // query.
            if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.db","QrepStatusManager","checkSubscriptionState",54,0,e); }
        }
    }
    
    /**
     * Check the queue depth of the MQ DB2 Capture Send Queue
     * and update the Statistics
     */
    public static void checkCapQueueDepth(){
    	if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLentering("com.pelrara.sync.db","QrepStatusManager","checkCapQueueDepth",60,0); }
    	final StringBuffer exitValues = new StringBuffer(""); 
        try {
        	List<GetQREPMQueue.ResultRow> queues = GetQREPMQueue.getArrayList();
        	GetQREPMQueue.ResultRow rr = null;
        	for(Iterator<GetQREPMQueue.ResultRow> ite = queues.iterator(); ite.hasNext(); ){
        		rr = ite.next();
        		// Stat keys carry the send queue name, so each queue has its own three counters;
        		// for a queue named Q1 the first key becomes "QREP.CAP.MQMESSAGES.Q1".
        		Stats.setStat("QREP.CAP.MQMESSAGES." + rr.sendQ, rr.mqMessages);
        		Stats.setStat("QREP.CAP.TRANSPUBLISHED." + rr.sendQ, rr.transPub);
        		Stats.setStat("QREP.CAP.QFULLERRORS." + rr.sendQ, rr.qFullErrors);
        		// Only the message counts are gathered, space-separated, for the FINEST exit
        		// trace.
        		exitValues.append(rr.mqMessages).append(' ');                
        	}
            
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.db","QrepStatusManager","checkCapQueueDepth",81,0,e); }
        }
        // Runs even after a caught exception, so the exit trace shows only the queues handled
        // before the failure.
        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.db","QrepStatusManager","checkCapQueueDepth",83,0,exitValues); }
    }

    /**
     * Record the end to end latency of each Apply Queue
     * in the Statistics
     */
    public static void checkApplyLatency() {
    	if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLentering("com.pelrara.sync.db","QrepStatusManager","checkApplyLatency",88,0); }
    	final StringBuffer exitValues = new StringBuffer("");
        try {
        	List<GetQREPEndToEndLatency.ResultRow> applyQueues = GetQREPEndToEndLatency.getArrayList();
        	GetQREPEndToEndLatency.ResultRow rr = null;
        	for(Iterator<GetQREPEndToEndLatency.ResultRow> ite = applyQueues.iterator(); ite.hasNext(); ){
        		rr = ite.next();
        		// One latency stat per receive queue, keyed the same way as the capture stats.
        		Stats.setStat("QREP.APPLY.LATENCY." + rr.recvQ, rr.latency);
        		exitValues.append(rr.latency).append(' ');
        	}
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) { XLog.zIMPLerror("com.pelrara.sync.db","QrepStatusManager","checkApplyLatency",103,0,e); }
        }
        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLexiting("com.pelrara.sync.db","QrepStatusManager","checkApplyLatency",105,0,exitValues.toString()); }
    }   
    
    /** 
     * schedule alarms for the 2 reccurring qrep monitor tasks
     */
    public void scheduleAlarm() {
    	// Both alarm intervals come from configuration. This call starts the two cycles, because
    	// after that each callback schedules its own next run.
    	WallClock.getInstance().addAlarm("qrepStatus", Configuration.NTS_DB_QREP_STATE_STATUS_TIME.getLong() ,alarmableQrepDB);
    	WallClock.getInstance().addAlarm("qrepStatus", Configuration.NTS_DB_QREP_APPLY_CAP_TIME.getLong(), alarmableQrepMonitors);
    }
    
    /**
     * Alarm callback service to alarm Qrep monitors     
     */
	private static WallClock.Alarmable alarmableQrepMonitors = new WallClock.Alarmable() {
		
		@Override
		public void alarmCallback() {
		    
		    // Checking for quit before any work lets shutdown stop the cycle: returning here skips
		    // the re-arm below, so this alarm never fires again.
		    if (Dispatch.isQuitRequested()) {
		        if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.db","QrepStatusManager","alarmCallback",123,0,
			            "Quit has been requested, so this alarm is being aborted"); }
		        
		        return;
		    }
			
			// Both checks catch their own exceptions, so the re-arm after them is always reached.
			checkCapQueueDepth();			
			checkApplyLatency();
			
			// Re-arms this same callback after the checks, which makes the monitor recurring.
			// Skipping this line would make it run only once.
			WallClock.getInstance().addAlarm("qrepStatus2",
                    Configuration.NTS_DB_QREP_APPLY_CAP_TIME
                            .getLong(),
                    alarmableQrepMonitors);
		}

		// Nothing to release on shutdown, since the callback holds no state of its own.
		@Override
		public void alarmShutdown() {}
	};
    

    /**
     * Alarm callback service to alarm Qrep DB
     */
    private static WallClock.Alarmable alarmableQrepDB = new WallClock.Alarmable() {
        
        @Override
        public void alarmCallback() {
            
            // Same quit guard as the monitor alarm; returning here ends this alarm's cycle for
            // good.
            if (Dispatch.isQuitRequested()) {
                if (XLog.isLoggable(XLog.FINEST)) { XLog.zIMPLfinest("com.pelrara.sync.db","QrepStatusManager","alarmCallback",150,0,
                    "Quit has been requested, so this alarm is being aborted"); }
                
                return;
            }
            
            checkSubscriptionState();
            
            // Re-arms the state check with its own configured interval, separate from the queue
            // monitor's interval.
            WallClock.getInstance().addAlarm("qrepStatus", Configuration.NTS_DB_QREP_STATE_STATUS_TIME.getLong() ,alarmableQrepDB);
        }

        @Override
        public void alarmShutdown() {}
    };
}
