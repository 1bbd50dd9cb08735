package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.addin.SystemDump;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogUsageRecord;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Constrained {
	/** State constant : STATE_NOT_CONSTRAINED - We are not in a constrained state. */
	public final static int STATE_NOT_CONSTRAINED = 0x0;
	/** State constant : STATE_CONSTRAIN_PS_THREADS - We are in a constrained state - Primesync threads. */
	public final static int STATE_CONSTRAIN_PS_THREADS = 0x1;
	/** State constant : STATE_CONSTRAIN_DS_THREADS - We are in a constrained state - DS threads. */
	public final static int STATE_CONSTRAIN_DS_THREADS = 0x2;	
	/** State constant : STATE_CONSTRAIN_DB - We are in a constrained state - Database Down. */
	public final static int STATE_CONSTRAIN_DB = 0x4;
	public final static String REASON_NOT_CONSTRAINED = "None";
	public final static String REASON_JAVA_MEMORY = "Java Memory";	
	public final static String REASON_DB_CONNECTIONS = "DB Connections";
	public final static String REASON_DB_CONNECTION_WAIT = "DB Connection Wait";
	public final static String REASON_DB_DOWN = "DB Down";
	public final static String REASON_DISK_BUSY = "Disk Busy";
	public final static String REASON_PS_QUEUE_LENGTH = "PS InQueue";
	public final static String REASON_THREADS_HIGH_USAGE_LONG_RUNNING = "Threads High Usage and Long Running";

	/** Gate - entering a constrained state. */
	private boolean   bIsConstrained = false;

	/** Gate - constrained state. */
	private int       constrainedState = STATE_NOT_CONSTRAINED;

	/** Reason(s) for being constrained */
	private final Set<String> reasons = new HashSet<String>();
	
	/** Did we log an error record when we were contrained for too long? */
	private boolean   bLoggedConstrainedError = false;
	
	/** When did we enter a constrained state? */
	private long      constrainedEnterTime = 0;

	/** Are we in a "disk busy" state? (used for histogram calculation) */
	private boolean   bIsDiskBusy = false;
	
	/** When did we enter a "disk busy" state? (used for histogram calculation) */
	private long      diskBusyEnterTime = 0;

	/** Should we constrain for a busy disk? */
	private boolean   bConstrainForBusyDisk = false;
	
	/** Do we enter a constrained state at Java Memory utilization? */
	private int       constraintMemoryJavaEnter = 100;
	/** Do we exit a constrained state at Java Memory utilization? */
	private int       constraintMemoryJavaExit = 100;

	/** How long can we be constrained? */
	private long      constraintErrorTimeLimitMSecs = 3600000;

	/** After what primesync thread usage are we constrained? */
	private int       constraintPSThreadCount = 100;
	
	/** After what DB active connection count are we constrained? */
	private int       constraintDBConnectionEntry = Configuration.NTS_CONSTRAINT_DB_CONNECTION_ENTRY.getInt();
	
	/** After what DB active connection count are we not constrained anymore ? */
	private int       constraintDBConnectionExit = Configuration.NTS_CONSTRAINT_DB_CONNECTION_EXIT.getInt();
	
	/** The last time we dumped the syncserver for a constrained state. */
	private long      lastDbConstrainedDumpTime = 0;
	
	/** When was our constrained state last changed. */
	private long      lastStateChange = 0;
	
	/** When was our constrained state last checked. */
	private long      lastChecked = 0;
	
	/** Use the main task to print out system dumps. */
	public boolean  bUseMainTask = true ;	
	
	private static final Constrained instanceSelf = new Constrained();
	
	/**
	 * A single shared instance; the thresholds keep their defaults until setConstraintThresholds
	 * is called.
	 */
	public static Constrained getInstance() {
		return instanceSelf;
	}
	
	/**
	 * The stats are zeroed at creation so that counters and the state exist before the first
	 * evaluation.
	 */
	protected Constrained() {
		Stats.setStat("Constrained.State",0);
		Stats.setStat("Constrained.Count",0);
		Stats.setStat("Constrained.Reason.JavaMemoryCount",0);
		Stats.setStat("Constrained.Reason.DbConnectionsCount",0);
		Stats.setStat("Constrained.Reason.DBConnectionWait",0);
		Stats.setStat("Constrained.Reason.DbDownCount",0);
		Stats.setStat("Constrained.Reason.PsQueueLengthCount",0);
		Stats.setStat("Constrained.Reason.DiskBusyCount",0);
		Stats.setStat("Constrained.Reason.ThreadsHighUsageLongRunning",0);
	}

	/**
	 * Are threads waiting for a connection to the database?
	 * @return waiting for a connection to the db?
	 */
	public boolean isDBConnectionWait() {
		return this.reasons.contains(REASON_DB_CONNECTION_WAIT);
	}
	
	/**
	 * Are we blocked out of logging in for an inability to connect to the database?
	 * @return blocked out as a result of an inability to talk to the database?
	 */
	public boolean isDBDown() {
		return this.reasons.contains(REASON_DB_DOWN);
	}

	/**
	 * Are we blocked out of logging in for too many busy threads with too much long running threads?
	 * @return blocked out as a result of too many busy threads with too much long running threads 
	 */
	public boolean isThreadsHighUsageLongRunning() {
		return this.reasons.contains(REASON_THREADS_HIGH_USAGE_LONG_RUNNING);
	}
	
	/**
	 * What condition(s) caused us to be constrained?
	 * @return set of condition(s) that cause the server to be constrained
	 */
	public Set<String> getConstrainedReasons() {
		// Returns the live set, which each evaluation clears and refills under its own lock.
		// Callers see changes as they happen.
		return this.reasons;
	}
	
	/**
	 * Force the constrained state to reevaluated next time
	 * {@link #getConstrainedLevel()}is called.
	 */
	public void forceConstrainedReevaluation() {
		// force the reevaluation
		this.lastChecked = 0;
	}
	
	/**
	 * Return the current level that we're constrained.
	 *
	 * @return	level of constraint (0 == not constrained)
	 */
	public int getConstrainedLevel() {
		// check every so often to see if the state changed
		final long now = System.currentTimeMillis();
		if (now >= (this.lastChecked + Configuration.NTS_CONSTRAINT_INTERVAL_MSEC.getLong())) {
			computeConstrainedState();
		}
		
		return this.constrainedState;
	}
	
	
	/**
	 * Re-evaluates every constraint signal and updates state, reasons and stats. The interval is
	 * rechecked under the lock so that callers racing past the unlocked check in
	 * getConstrainedLevel run the evaluation only once per interval.
	 */
	private void computeConstrainedState () {
		boolean isDBConnectionDump = false;
		synchronized (this.reasons) {
			if (System.currentTimeMillis() < (this.lastChecked + Configuration.NTS_CONSTRAINT_INTERVAL_MSEC
					.getLong())) {
				// delay on algorithm!
				return;
			}
			
			// Stamped at the start, so the slow-run debug log below measures this whole evaluation
			// against this time.
			this.lastChecked = System.currentTimeMillis();
			
			
			// remember what we were
			final int oldConstrainedState = this.constrainedState;
			
			// get the number of PS threads currently running
			final long psCountInQueue = Stats.getStat("PrimeSync.Count.InQueue").getLongValue();
			final boolean bIsPSThreadBacklogged = (psCountInQueue > this.constraintPSThreadCount)
				? true : false;
			
			boolean bEnteringMemoryConstraint = false;
			// Always false, so the exit-memory branch of setNewState is never taken from here.
			final boolean bExitingMemoryConstraint = false;
			
			final long dbActiveConnections = Stats.getStat("DB.Connections.Current").getLongValue();
			final boolean bIsDBConnectionOverLimit = dbActiveConnections > this.constraintDBConnectionEntry;

			long numThreadWaitingForDbConnection = Stats.getStat("DB.Connections.Threads.Waiting").getLongValue();
			// Hysteresis: entry needs the waiting count to reach the ENTRY value, but an active
			// wait reason holds until the count drops to the EXIT value or below. With entry 10
			// and exit 2, a count of 5 enters only if the reason was already set on the last pass.
			final boolean bDbConnectionsWaiting = numThreadWaitingForDbConnection >= Configuration.NTS_CONSTRAINT_DB_CONNECTION_WAIT_ENTRY.getInt() ||  (this.reasons.contains(REASON_DB_CONNECTION_WAIT) && (numThreadWaitingForDbConnection > Configuration.NTS_CONSTRAINT_DB_CONNECTION_WAIT_EXIT.getInt())); 
			
			final boolean bIsDBDown = Heartbeat.getInstance().isDatabaseActive() ? false : true;

			final boolean bThreadsHighUsageAndLongRunning = ThreadPool.getInstance().getThreadsHighUsageAndLongRunning() && Gatekeeper.CONSTRAINED_HIGH_USAGE_LONG_RUNNING_THREADS.isFeatureEnabled();

			// Handle disk busy below
			final boolean bIsDiskCurrentlyBusy = Dispatch.getNativeAccess().isDiskBusy();
			// Only transitions are handled; while busy, the constrain decision taken on entry is
			// kept even if the configuration changes.
			if (this.bIsDiskBusy != bIsDiskCurrentlyBusy) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", "Constrained", "computeConstrainedState", 201, 0,
							"Disk busy state changed from " + this.bIsDiskBusy + " to " + bIsDiskCurrentlyBusy);
				}
				if (!bIsDiskCurrentlyBusy) {
					// The busy duration in whole seconds is recorded on leaving busy, for example
					// 2500 ms gives 2.
					Stats.addToHistogram("Disk.Busy.Time.Histogram.",
							Stats.DISK_BUSY_TIME_HISTOGRAM_BOUNDARIES, Stats.DISK_BUSY_TIME_HISTOGRAM_BOUNDARIES_NAMES,
							(int) ((System.currentTimeMillis() - this.diskBusyEnterTime)/1000)); // Boundaries based on Seconds
					this.diskBusyEnterTime = 0;
					this.bIsDiskBusy = false;
					this.bConstrainForBusyDisk = false;
				} else {
					this.diskBusyEnterTime = System.currentTimeMillis();
					this.bIsDiskBusy = true;
					// Read once on entering busy, so the flag follows the configuration as it was
					// at that moment.
					this.bConstrainForBusyDisk = Configuration.NTS_CONSTRAINT_DISK_BUSY.getBoolean();
				}
			}

			
			// check if we're entering (or still) a java memory constraint
			final int javaUsedMemPct = MemoryUsage.percentUse2MaxMemory();
			final boolean bOverJavaEnteringThreshold = (javaUsedMemPct > this.constraintMemoryJavaEnter);

			// The exit tests use separate, lower exit thresholds and no memory-entry test, so
			// memory between the exit and entry percentages keeps an existing constraint without
			// starting a new one.
			if (this.bIsConstrained) {
				// see if we're exiting this bad state?
                final boolean bBelowJavaExitingThreshold = (javaUsedMemPct < this.constraintMemoryJavaExit); 
                final boolean bBelowDBContectionThreshold = dbActiveConnections <= this.constraintDBConnectionExit;

                // Every signal must be clear to exit; any one of them keeps the server
                // constrained.
                if ( bBelowJavaExitingThreshold && (bIsPSThreadBacklogged == false) && bBelowDBContectionThreshold && !bIsDBDown && !bDbConnectionsWaiting && !bConstrainForBusyDisk && !bThreadsHighUsageAndLongRunning) {
					// yes - we can clear!
					exitingConstrained();
				} else if ((this.bLoggedConstrainedError == false) && !bIsDBDown) {
					// no - have we reached our constrained time limit for this?
					final long timeInContraint = System.currentTimeMillis() - this.constrainedEnterTime;
					
					if (timeInContraint > this.constraintErrorTimeLimitMSecs) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.util", "Constrained", "computeConstrainedState", 253, 0, 
									MsgResource.getMessage("NTS_ADMN_016", timeInContraint)); 
						}
						
						if ( this.bUseMainTask ) {
							MainTask.getInstance().postMessage("SystemDump");
						}
							
						this.bLoggedConstrainedError = true;
					}
				}
			} else {
				if (bOverJavaEnteringThreshold)
					bEnteringMemoryConstraint = true;
				
				// not in constrained state - see if we're entering one!
				if (bEnteringMemoryConstraint || bIsPSThreadBacklogged || bIsDBConnectionOverLimit || bIsDBDown || bDbConnectionsWaiting || bConstrainForBusyDisk || bThreadsHighUsageAndLongRunning) {
					// yes - we're entering constrained
					setNewState(bEnteringMemoryConstraint, bExitingMemoryConstraint, 
								bIsPSThreadBacklogged, bIsDBConnectionOverLimit, bIsDBDown, bDbConnectionsWaiting, bConstrainForBusyDisk, bThreadsHighUsageAndLongRunning);
					
					//generate message
					Object[] messagePlugins = new Object[] { this.constrainedState, 
							MemoryUsage.getJavaCurrentMemory(), MemoryUsage.percentUse2MaxMemory(),
							this.constraintMemoryJavaEnter,
							psCountInQueue,
							this.constraintPSThreadCount,
							dbActiveConnections,
							this.constraintDBConnectionEntry,
							numThreadWaitingForDbConnection,
							Configuration.NTS_CONSTRAINT_DB_CONNECTION_WAIT_ENTRY.getInt(),
							!bIsDBDown, 
							this.bIsDiskBusy, this.bConstrainForBusyDisk, bThreadsHighUsageAndLongRunning } ;
					// These are set after setNewState, so the enter time and error flag start
					// fresh for each new constrained period.
					this.bIsConstrained = true;
					this.bLoggedConstrainedError = false;
					this.constrainedEnterTime = System.currentTimeMillis();

					String msg = MsgResource.getMessage("NTS_ADMN_014", messagePlugins);
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", "Constrained", "computeConstrainedState", 296, 0, msg); 
					}

					if (XLogManager.getInstance().isLoggingUsage()) {
						XLogUsageRecord xlr = new XLogUsageRecord(null, "*system", null, msg, "", 
										Configuration.NTS_HOST_IP_ADDR.getString(),
										new Date(), 0, "", "", "");
						XLog.usage(xlr);
					}
					
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.util", "Constrained", "computeConstrainedState", 305, 0,
								"Entering Constrained.  " + ThreadPool.getInstance().getBusyThreadSummary()
								+ " Primesync enqueue count=" + psCountInQueue
								+ ", DB is alive=" + !bIsDBDown
								+ ", Disk is " + (this.bIsDiskBusy ? "" : "not ") + "busy"
								+ ", Threads are at high usage and are long running=" + bThreadsHighUsageAndLongRunning);
					}
					
					Stats.inc("Constrained.Count");
				}
			}

			// The reasons are rebuilt on every pass while constrained, not only on a transition,
			// so they track the current signals. The per-reason counters grow only when the state
			// value changes.
			if ((oldConstrainedState != this.constrainedState) || this.bIsConstrained ) {
				// whenever the state changes or when we are actually constrained, reset the reasons for the 
				// constrained state.
				this.lastStateChange = System.currentTimeMillis();
				this.reasons.clear();
				if (this.constrainedState == STATE_NOT_CONSTRAINED) {
					Stats.setStat("Constrained.Reason", REASON_NOT_CONSTRAINED);
				} else {
					// The database-connection dump is requested here, but it runs after the lock
					// is released.
					if ((bIsDBConnectionOverLimit)) {
						this.reasons.add(REASON_DB_CONNECTIONS);
						if (oldConstrainedState != this.constrainedState) {
							Stats.inc("Constrained.Reason.DbConnectionsCount");
						}
						
						isDBConnectionDump = true;
					}
					
					if ((bDbConnectionsWaiting)) {
						this.reasons.add(REASON_DB_CONNECTION_WAIT);
						if (oldConstrainedState != this.constrainedState) {
							Stats.inc("Constrained.Reason.DBConnectionWait");
						}
					}
					
					if ((bOverJavaEnteringThreshold)) {
						this.reasons.add(REASON_JAVA_MEMORY);
						if (oldConstrainedState != this.constrainedState) {
							Stats.inc("Constrained.Reason.JavaMemoryCount");
						}
					}
					
					if ((bIsPSThreadBacklogged)) {
						this.reasons.add(REASON_PS_QUEUE_LENGTH);
						if (oldConstrainedState != this.constrainedState) {
							Stats.inc("Constrained.Reason.PsQueueLengthCount");
						}
					}

					if ((bIsDBDown)) {
						this.reasons.add(REASON_DB_DOWN);
						if (oldConstrainedState != this.constrainedState) {
							Stats.inc("Constrained.Reason.DbDownCount");
							// Throttling starts only on a state change with the database down;
							// nothing shown in this class turns it off.
							if (Gatekeeper.DB_CONNECTION_THROTTLING.isFeatureEnabled()){
								TransactionManager.throttleConnections(true);
							}
						}

					}
					
					if ((bConstrainForBusyDisk)) {
						this.reasons.add(REASON_DISK_BUSY);
						if (oldConstrainedState != this.constrainedState) {
							Stats.inc("Constrained.Reason.DiskBusyCount");
						}
					}
					
					if (bThreadsHighUsageAndLongRunning) {
						this.reasons.add(REASON_THREADS_HIGH_USAGE_LONG_RUNNING);
						if (oldConstrainedState != this.constrainedState) {
							Stats.inc("Constrained.Reason.ThreadsHighUsageLongRunning");
						}
					}
					
					Stats.setStat("Constrained.Reason", this.reasons.toString());
				}
			} 
			
			// debug - is this running long and are we debugging?
			if (0 != this.lastChecked &&
					(System.currentTimeMillis() > (this.lastChecked + Configuration.NTS_DEBUG_CONSTRAINT_INTERVAL_LOG
							.getLong())) && XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.util", "Constrained", "computeConstrainedState", 401, 0,
						"computeConstrainedState processing took " + (System.currentTimeMillis() - this.lastChecked) + "ms" +
								" while "+Configuration.NTS_CONSTRAINT_INTERVAL_MSEC.getNotesIniName()+"=" + Configuration.NTS_CONSTRAINT_INTERVAL_MSEC.getLong() +
								" and "+Configuration.NTS_DEBUG_CONSTRAINT_INTERVAL_LOG.getNotesIniName()+"=" + Configuration.NTS_DEBUG_CONSTRAINT_INTERVAL_LOG.getLong());
			}
		}
		
		// Should we take a system dump now?
		// This is done outside the synchronized block.
		if (isDBConnectionDump && Configuration.NTS_CONSTRAINT_DB_CONNECTION_DUMP.getBoolean()) {
			long now = System.currentTimeMillis();
			// The frequency limit is in minutes: with a limit of 30, another dump needs more than
			// 1,800,000 ms since the last one.
			if ((now-this.lastDbConstrainedDumpTime) > (Configuration.NTS_CONSTRAINT_DB_CONNECTION_DUMP_FREQ_LIMIT.getInt() * 60000L)) {
				this.lastDbConstrainedDumpTime = now;
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.util", "Constrained", "computeConstrainedState", 418, 0, 
						"Entering constrained state because of DB Connections, so taking a system dump now.");
				}

				SystemDump.createSystemDump(Configuration.NTS_CONSTRAINT_DB_CONNECTION_DUMP_COMMANDS_EXT);

			} else if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "Constrained", "computeConstrainedState", 423, 0,
					String.format("Not creating a new system dump for entering constrained state because of DB Connections because " +
						"one was already performed %d seconds ago and %s is set to %d minutes", this.lastDbConstrainedDumpTime/1000L,
						Configuration.NTS_CONSTRAINT_DB_CONNECTION_DUMP_FREQ_LIMIT.getNotesIniName(),
						Configuration.NTS_CONSTRAINT_DB_CONNECTION_DUMP_FREQ_LIMIT.getInt()));
			}
		}

	}
	
	/**
	 * Maps the signals to a state bitmask. Any signal except a queue backlog alone sets both
	 * thread bits (0x3), adding 0x4 when the database is down, to give 0x7. A backlog alone sets
	 * only the DS bit (0x2). With no signal the state is left unchanged.
	 */
	private void setNewState(boolean bEnteringMemoryConstraint,
							 boolean bExitingMemoryConstraint,
							 boolean bPSBackLogConstraint,
							 boolean bIsDBConnectionOverLimit,
							 boolean bDbIsDown,
							 boolean bDbConnectionsWaiting,
							 boolean bConstrainForDiskBusy,
							 boolean bThreadsHighUsageAndLongRunning) {
		int newState = this.constrainedState;
		
		if (bEnteringMemoryConstraint || bIsDBConnectionOverLimit || bDbIsDown || bDbConnectionsWaiting || bConstrainForDiskBusy || bThreadsHighUsageAndLongRunning) {
			// we've either entered or are still in memory constraint - turn that bit on
			newState = (STATE_CONSTRAIN_DS_THREADS | STATE_CONSTRAIN_PS_THREADS);
			if (bDbIsDown) {
				newState |= STATE_CONSTRAIN_DB;
			}
		} else if (bExitingMemoryConstraint) {
			// We are not entering or in constraint so turn off the bit.
			newState = STATE_NOT_CONSTRAINED;
		} else if (bPSBackLogConstraint) {
			// there's a problem - primesync is constrained
			newState = STATE_CONSTRAIN_DS_THREADS;
		}
		
		if (newState != this.constrainedState) {
			if (XLog.isLoggable(XLog.FINER)) {
				XLog.zIMPLfiner("com.pelrara.sync.util", "Constrained", "setNewState", 469, 0,
						"Constraint is changing from 0x" + Integer.toHexString(this.constrainedState) + 
						" to 0x" + Integer.toHexString(newState));
			}

			Stats.setStat("Constrained.State", newState);
		}

		// change our level
		this.constrainedState = newState;
	}
	
	/**
	 * Rounds the duration up for the message: 1001 ms reports as 2 seconds. The histogram
	 * truncates instead, so 1001 ms counts as 1.
	 */
	private void exitingConstrained() {
		// for state purposes, not constrained
		final long timeConstrainedSeconds = (System.currentTimeMillis() - this.constrainedEnterTime + 999)/1000;
		String msg = MsgResource.getMessage("NTS_ADMN_015", timeConstrainedSeconds); 
		if (XLog.isLoggable(XLog.INFO)) {
			XLog.zIMPLinfo("com.pelrara.sync.util", "Constrained", "exitingConstrained", 480, 0,
					msg);
		}

		if (XLogManager.getInstance().isLoggingUsage()) {

			XLogUsageRecord xlr = new XLogUsageRecord(null, "*system", null, msg, "", 
										Configuration.NTS_HOST_IP_ADDR.getString(),
										new Date(), timeConstrainedSeconds*1000, "", "", "");
			XLog.usage(xlr);
		}

		Stats.addToHistogram("Constrained.Histogram.",
				Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES,
				(int) ((System.currentTimeMillis() - this.constrainedEnterTime)/1000)); // Boundaries based on Seconds

		if (XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.util", "Constrained", "exitingConstrained", 493, 0,
					"Exiting Constrained.  " + ThreadPool.getInstance().getBusyThreadSummary());
		}

		this.bIsConstrained = false;
		this.bLoggedConstrainedError = false;
		this.constrainedEnterTime  = 0;
		this.constrainedState = STATE_NOT_CONSTRAINED;
		Stats.setStat("Constrained.State", this.constrainedState);
	}
	
	/**
	 * Setup all the thresholds used by the "constrained" checks.
	 */
	public void setConstraintThresholds() {
		
		this.constraintMemoryJavaEnter = Configuration.NTS_STATUS_MEMORY_JAVA_RED.getInt();

		// set up the exit constraint values for memory when we dip below a percentage
		this.constraintMemoryJavaExit = Configuration.NTS_STATUS_MEMORY_JAVA_RED.getInt() -
				Configuration.NTS_STATUS_MEMORY_EXIT_CONSTRAINT_DELTA.getInt();
		
		// Minutes are turned into milliseconds as a long to avoid int overflow; 60 minutes gives
		// 3,600,000.
		this.constraintErrorTimeLimitMSecs = Configuration.NTS_STATUS_CONSTRAINT_ERROR_INTERVAL_MINUTES.getInt()*60L * 1000L;
		
		final int maxPSThreads = ThreadPool.getInstance().getMaxThreads(ThreadPool.THREAD_TYPE_PS);
		final int psThreadMultiple = Configuration.NTS_THREADS_PRIMESYNC_CONSTRAINT_MULTIPLE.getInt();
		// The backlog limit scales with the pool size: a maximum of 20 threads with a multiple of
		// 5 gives a limit of 100 queued.
		this.constraintPSThreadCount = maxPSThreads * psThreadMultiple;
		
		this.constraintDBConnectionEntry = Configuration.NTS_CONSTRAINT_DB_CONNECTION_ENTRY.getInt();
		
		this.constraintDBConnectionExit = Configuration.NTS_CONSTRAINT_DB_CONNECTION_EXIT.getInt();

		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "Constrained", "setConstraintThresholds", 523, 0,
					"Memory Java Enter=" + this.constraintMemoryJavaEnter, "Memory Java Exit=" + this.constraintMemoryJavaExit,
					"Error Time Limit=" + this.constraintErrorTimeLimitMSecs + "ms",
					"PS Thread Backlog Limit=" + this.constraintPSThreadCount,
					"DB Connections Enter=" + this.constraintDBConnectionEntry,
					"DB Connections Exit=" + this.constraintDBConnectionExit);
		}
	}
	
	/**
	 * When did we consider ourselves in constrained mode?
	 *
	 * @return	timestamp - 0 = not constrained
	 */
	public long getConstrainedEnterTime() {
		// make sure that we know if we're constrained
		getConstrainedLevel();
		
		return this.constrainedEnterTime;
	}
	
	public int getConstraintPSThreadCount () {
		return this.constraintPSThreadCount;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		
		final StringBuilder sb = new StringBuilder(400);
				
		sb.append("IsConstrained=").append(this.bIsConstrained);
		if (this.bIsConstrained) {
			sb.append(", reasons=").append(this.reasons);
		}
		sb.append(", constrainedState=").append(this.constrainedState);
		sb.append(", lastStateChange=").append(new Date(this.lastStateChange));
		sb.append(", lastChecked=").append(new Date(this.lastChecked)).append('(').append(this.lastChecked).append(')');
		sb.append(", bLoggedConstrainedError=").append(this.bLoggedConstrainedError);
		sb.append(", constrainedEnterTime=").append(new Date(this.constrainedEnterTime));
		sb.append(", constraintMemoryJavaEnter=").append(this.constraintMemoryJavaEnter);
		sb.append(", constraintMemoryJavaExit=").append(this.constraintMemoryJavaExit);
		sb.append(", constraintErrorTimeLimitMSecs=").append(this.constraintErrorTimeLimitMSecs);
		sb.append(", constraintPSThreadCount=").append(this.constraintPSThreadCount);
		sb.append(", constraintDBConnectionEntry=").append(this.constraintDBConnectionEntry);
		sb.append(", constraintDBConnectionExit=").append(this.constraintDBConnectionExit);
		sb.append(", constraintDiskBusy=").append(this.bConstrainForBusyDisk);

		return sb.toString();
	}
}
