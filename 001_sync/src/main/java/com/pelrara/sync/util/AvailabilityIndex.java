/*
 * Computes a server availability index and a status level from several inputs: the
 * route-availability setting, the constraint state, CPU and database-connection utilization and a
 * debug offset. It packs them with the push user and device totals into an
 * AvailabilityIndexObject. A single shared instance serves all callers. On the first call made
 * after native access reports itself initialized, it also records the native memory usage at that
 * moment, which toString later prints. setAvailabilityOffset writes the availability flag that the
 * index calculation reads, so the next computation reflects it.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

public class AvailabilityIndex {

    /**
     * Base values for the three availability states; utilization and the debug offset are
     * subtracted from them, so with utilization alone the normal state yields 0 to 100,
     * constrained -100 to 0 and unavailable -200 to -100.
     */
    public static final int AI_BASE_NORMAL       = 100;
    public static final int AI_BASE_CONSTRAINED  = 0;
    public static final int AI_BASE_UNAVAILABLE = -100;

    /**
     * Stays 0 until native access is initialized, and also when that access returns no memory
     * figure.
     */
    private long initalNativeMemoryUsage = 0;
    
    /**
     * Static, so the capture happens at most once per class load; once true, later calls never
     * refresh the stored usage.
     */
    private static boolean bIsInitialized = false;
    
    private static final AvailabilityIndex instanceSelf = new AvailabilityIndex();
    
    protected AvailabilityIndex() {
        super();
    }
    
    public static AvailabilityIndex getInstance() {
        return instanceSelf;
    }
    
    public AvailabilityIndexObject getAvailabilityIndex() {
        
        final NativeAccess nAccess = Dispatch.getNativeAccess();
        // Each call retries the capture until native access exists and reports itself initialized.
        if( !bIsInitialized && null != nAccess && nAccess.isInitialized() ) {
            NativeMemory nativeMemory = nAccess.getCMemoryUsage();
            if( null == nativeMemory ) {
                initalNativeMemoryUsage = 0;
            } else {
                initalNativeMemoryUsage = nativeMemory.getMemUsage();
            }
            bIsInitialized = true;
        }
        
        int currentAI   = AI_BASE_UNAVAILABLE;
        StatusLevel newLevel  = StatusLevel.RED;
        long      numOfUser        = 0;
        long      numOfDevices     = 0;

        if( !Configuration.NTS_ROUTE_HADR_AVAILABLE.getBoolean() ) {
            currentAI   = AI_BASE_UNAVAILABLE;
            newLevel    = StatusLevel.RED;
        } else {
            final int constraintState = Constrained.getInstance().getConstrainedLevel();

            // Not-constrained must be an exact match, while the DB check tests a single bit, so
            // any other nonzero state without that bit falls to the yellow branch.
            if( Constrained.STATE_NOT_CONSTRAINED == constraintState ) {
                currentAI   = AI_BASE_NORMAL;
                newLevel    = StatusLevel.GREEN;
            } else if( Constrained.STATE_CONSTRAIN_DB == ( constraintState & Constrained.STATE_CONSTRAIN_DB ) ) {
                // constraint bit 4 marks the server as unavailable
                currentAI   = AI_BASE_UNAVAILABLE;
                newLevel    = StatusLevel.RED;
            } else {
                currentAI   = AI_BASE_CONSTRAINED;
                newLevel    = StatusLevel.YELLOW;
            }
        }

        final long cpuUtilization = Math.max( 0, Math.min(100, TravelerCpuUtilization.getInstance().getCurrentCpuUtilizationLong() ));

        // Current connections as a percentage of the configured limit, clamped to 0..100; for
        // example 12 of 50 gives 24. A limit of 0 makes the float ratio infinite (clamped to 100),
        // or NaN for 0/0, which casts to 0.
        final long dbConnectionsUtilization =
                Math.max( 0, Math.min(100, (long)(( (float) Stats.getStat( "DB.Connections.Current" ).getLongValue() /
                        Configuration.NTS_CONSTRAINT_DB_CONNECTION_ENTRY.getInt()  ) * 100 )));

        // Only the larger utilization counts: base 100 with CPU 30 and DB 24 gives 70.
        currentAI -= Math.max(cpuUtilization,dbConnectionsUtilization);

        // A positive offset lowers the index, a negative one raises it.
        currentAI -= Configuration.NTS_DEBUG_ROUTE_AI_OFFSET.getInt();

        StatValue statValue = Stats.getStat("Push.Users.Total");
        numOfUser = statValue.getLongValue();
        statValue = Stats.getStat("Push.Devices.Total");
        numOfDevices = statValue.getLongValue();

        // The stored severity is mapped back to a level; any value matching neither red nor yellow
        // counts as green.
        statValue = Stats.getStat("Status.State.Severity");
        StatusLevel currentLevel = StatusLevel.RED;
        if(StatusLevel.RED.getSeverity() == statValue.getLongValue()) {
            currentLevel = StatusLevel.RED;
        } else if(StatusLevel.YELLOW.getSeverity() == statValue.getLongValue()) {
            currentLevel = StatusLevel.YELLOW;
        } else {
            currentLevel = StatusLevel.GREEN;
        }

        // The more severe of the reported status and the computed level wins; on equal severity
        // the computed one is used.
        return new AvailabilityIndexObject(currentAI,
                ((currentLevel.getSeverity() > newLevel.getSeverity()) ? currentLevel : newLevel),
                numOfUser,
                numOfDevices);
    }

    public void setAvailabilityOffset(boolean bAvailable){
        // The flag is written before the heartbeat call, so anything that call reads sees the new
        // value.
        Configuration.NTS_ROUTE_HADR_AVAILABLE.setValue(Boolean.valueOf(bAvailable), true);
        Heartbeat.getInstance().process( false );
        // Guarded so the exit trace and its arguments are only built at the finest level.
        if( XLog.isLoggable( XLog.FINEST ) ) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "AvailabilityIndex","setAvailabilityOffset",188, 0,bAvailable,Configuration.NTS_ROUTE_HADR_AVAILABLE.getBoolean());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder( 200 );
        // Recomputes the index on every call, which can also trigger the one-time native memory
        // capture.
        AvailabilityIndexObject aiObj = getAvailabilityIndex();
        sb.append("\n\tAvailability Index: ").append(aiObj.getAvailabilityIndex() );
        sb.append("\n\tStatus: ").append(aiObj.getStatusLevel().getLabel());
        sb.append("\n\tInitial native memory usage: ").append(initalNativeMemoryUsage );
        return sb.toString();
    }

}
