package com.pelrara.sync.admin;

import com.pelrara.sync.TSS.CoreEngine.CreateDefaultUser;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.NSFtoEnterpriseMigration;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.ListenerSelectListenersForServer;
import com.pelrara.sync.db.queries.SelectSystemDefaultSettingsObj;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.UserLoggingContext;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.ThreadPool;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public abstract class UpdateTravelerDB {

	// general notes database field names
	public static final String TRAVELER_DB_NAME = "LotusTraveler.nsf";	

	public static final String FORM = "Form";	
	
	
	public static final String ACCOUNT_ID = "accountID";
	// user document field names
	public static final String USERNAME_FIELD = "username";
	public static final String ORGANIZATION_FIELD = "orgID";
	public static final String FORM_USER = "User";

	public static final String USER_STATE_FIELD = "ustate";
	public static final String USER_MAIL_SERVER_FIELD = "fmailserver";
	public static final String USER_MAIL_DATABASE_FIELD = "fmailfile";
	
	// Device document field names
	public static final String FORM_DEVICE = "Device";

	public static final String DEVICE_ID_FIELD = "deviceid";
	public static final String DEVICE_APP_FLAGS_FIELD = "appFlags";
	public static final String DEVICE_APP_FLAGS_FAILED_FLD = "appFlagsFailed";
	public static final String DEVICE_REASONCODE_FIELD = "failedReasonCode";
	public static final String DEVICE_WIPE_REQ_FIELD = "wipeRequested";
	public static final String DEVICE_WIPE_CONFIRMED_FIELD = "wipeConfirmed";
	public static final String DEVICE_SMSADDRESS_FIELD = "smsAddress";
	public static final String DEVICE_LAST_SYNCTIME = "lastSyncTime";
	public static final String DEVICE_CONN_STATE_FIELD = "device_conn";	
	public static final String DEVICE_CONN_TIME_FIELD = "device_conn_time";	
	public static final String DESCRIPTION_PROVIDER = "device_provider";
	public static final String DESCRIPTION_TYPE = "device_type";
	public static final String DESCRIPTION_LEVEL = "device_level";
	public static final String SECURITY_CLIENT = "secPolicyLevel";
	public static final String NOTIFICATION_TYPE = "notificationType";
	public static final String WIPE_SUPPORT="wipeSupported";
	public static final String EXT_EMAIL_SUPPORT="extEmailSupported";
	public static final String BAN_DEVICE_NOT_SECURE = "banned";
	public static final String DELETION_STATE = "deletion_state";
	protected static final String FORM_XPADMIN = "xpadmin";
	public static final String DEVICE_APPROVAL_FLAG = "approvalFlag";
	public static final String DEVICE_APPROVAL_DATE = "approvalDate";
	public static final String DEVICE_APPROVER_ID = "approverID";
	
	public static final String FORM_DEFAULT_SETTINGS = "PolicyTraveler";	
	protected static String default_settings_NoteID = null;
	
	public static String SECURITY_RECORD_DELETE = "deleteRecord";
	public static String SECURITY_PRE_APPROVE = "preApproveDevice";
	
	public static final String DO_NOT_UPDATE = "-1";  	//Used to indicate that the input values should not be changed for a method

	protected boolean stopping = false;						// flag specifying that shutdown started
	protected boolean running = false;						// administrator database installed
	/**
	 * The thread count is limited to the range 1 to 1000. Every queue and runnable array below has
	 * this length.
	 */
	final int numberOfQueues = Configuration.NTS_THREADS_ADMINQ.getIntRange(1, 1000);
	private final LinkedBlockingQueue<TravelerDBRecord>[] AdminDBQueue = new LinkedBlockingQueue[numberOfQueues];
	private final TravelerDBRunnable[] runnables = new TravelerDBRunnable[numberOfQueues];
	
	private int queueErrCount=0;							// Handle unexpected errors on the UpdateTravelerDB Queue.
	protected Map<String, Long> userTable = Collections.synchronizedMap(new HashMap<String, Long>());
	protected static UpdateTravelerDB instance = null;
	public static final int QUEUELENGTH_DEFAULT = 40000;

	protected abstract class TravelerDBRunnable implements Runnable {
		protected DispatchThreadData dtData = null;
		final LinkedBlockingQueue<TravelerDBRecord> m_queue;
		Thread runningThread = null;
		boolean isRunnableRunning = false;
		boolean exitReceived = false;
		long requestsServiced = 0;
		final Object shutdownWaitObj = new Object();
		
		public TravelerDBRunnable(LinkedBlockingQueue<TravelerDBRecord> q) {
			m_queue = q;
		}
		
		@Override
		public void run()	{
			TravelerDBRecord record = null;
			try {
				runningThread = Thread.currentThread();
				isRunnableRunning = true;
				Thread.currentThread().setName(runningThread.getName() + "[TravelerDBThread]"); //$NON-NLS-1$
				dtData = Dispatch.getDispatchThreadData();
	
				getDB();
				
				// Exceptions from a single request are logged and the loop goes on, so one bad
				// record does not stop the queue.
				while(running && !exitReceived)	{
					
					try {
						pollAndServiceRequest(record);
					} 
					catch (Exception ex) {
						if (XLog.isLoggable(XLog.SEVERE))	{
							XLog.zIMPLerror("com.pelrara.sync.admin", 
									"UpdateTravelerDB$TravelerDBRunnable", "run", 175, 0, ex); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					finally {
						XLog.clearLoggingContext();
					}
				}
			}
			finally {
				// Reaching here while not stopping means the loop ended without shutdown, so it is
				// logged as unexpected. The shutdownWaitObj notify below is always sent, so
				// shutdown is released on either path.
				if (stopping == false)	{
					if (XLog.isLoggable(XLog.SEVERE))	{
						XLog.zIMPLerror("com.pelrara.sync.admin", 
								"UpdateTravelerDB$TravelerDBRunnable", "run", 187, 0, "Thread stopped unexpectedly"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				isRunnableRunning = false;
				synchronized (shutdownWaitObj) {
					shutdownWaitObj.notifyAll();
				}
			}
		}
		
		protected void delegateRequest(TravelerDBRecord record) throws Exception {
			try {
				// When the user ID is empty, the logging context uses the client type and version
				// instead of the user and device.
				if ("".equals(record.getUserID())){
					XLog.setLoggingContext(Integer.toString(record.getClientType()), 
							(null == record.getClientVersion() || record.getClientVersion().isEmpty()) ? null : record.getClientVersion()); 
				}
				else {
					XLog.setLoggingContext(record.getUserID(), 
							(null == record.getDeviceID() || record.getDeviceID().isEmpty())  ? null : record.getDeviceID());
				}
				
				// The numbers here must match the request codes set by the public queueing
				// methods. Code 0 is the exit record that shutdown adds and it ends only this
				// worker's loop, so other queues keep draining. Code 12 and unknown codes
				// are ignored.
				switch (record.request) {
				case TravelerDBRecord.STOP:
					exitReceived = true;
					break;
				case TravelerDBRecord.UPDATE_USER_STATE:
					updateUserState(record);
					break;
				case TravelerDBRecord.UPDATE_USER_DBINFO:
					updateUserDBInfo(record);
					break;
				case TravelerDBRecord.DELETE_USER:
					deleteUser(record);
					XLogAuditRecord.auditUserDeleted(record.getUserID());
					break;
				case TravelerDBRecord.UPDATE_SECURITY:
					updateSecurityInfo(record);
					break;
				case TravelerDBRecord.ADD_USER:
					addUser(record);
					XLogAuditRecord.auditUserAdded(record.getUserID());
					break;
				case TravelerDBRecord.ADD_DEVICE:
					addDevice(record);
					XLogAuditRecord.auditDeviceAdded(record.getDeviceID(), record.getUserID());
					break;
				case TravelerDBRecord.DELETE_DEVICE:
					deleteDevice(record);
					XLogAuditRecord.auditDeviceDeleted(record.getDeviceID(), record.getUserID());
					break;
				case TravelerDBRecord.UPDATE_LAST_SYNCTIME:
					updateLastSyncTime(record);
					break;
				case TravelerDBRecord.UPDATE_SECURITY_POLICY:
					updatePolicySettings(record);
					break;
				case TravelerDBRecord.UPDATE_SECURITY_POLICY_COMPLIANCE:
					updatePolicyCompliance(record);
					break;
				case TravelerDBRecord.UPDATE_DEVICE_DESCRIPTION:
					updateDevDescription(record);
					break;
				case TravelerDBRecord.SET_NOTIFICATION_TYPE:
					setNotificatonType(record);
					break;
				case TravelerDBRecord.CLEAR_SECURITY:
					clearSecurityInfo(record);
					break;
				case TravelerDBRecord.SET_ADMINDB_DATA:
					setAdminDBData(record);
					break;
				case TravelerDBRecord.ADD_CLIENTVERSION:
					addClientVersion(record);
					break;
				case TravelerDBRecord.DELETE_CLIENTVERSION:
					deleteClientVersion(record);
					break;
				case TravelerDBRecord.UPDATE_CLIENTVERSION:
					updateClientVersion(record);
					break;
				case TravelerDBRecord.RENAME_USER:
					renameUser(record);
					break;
				case TravelerDBRecord.UPDATE_USER_EMAIL:
					updateUserEmail(record);
					break;
				case TravelerDBRecord.COPY_DEVICE:
					copyDevice(record);
					XLogAuditRecord.auditDeviceRenamed(record.getDeviceID(), record.getDestinationDeviceID(), record.getUserID());
					break;
				case TravelerDBRecord.GET_REGISTRATION_TIME:
					getRegistrationTime(record);
					break;
				case TravelerDBRecord.GET_DEVICE_DOC_NOTEID:
					getDeviceDocNoteID(record);
					break;
				case TravelerDBRecord.HAS_ADMIN_DATA:
					hasAdminData(record);
					break;
				}
			} finally {
				//Don't notify when running in HADR mode.  Unnecessary calling thread doesn't wait for response.
				if(!HADRUtil.isHADR()){
					// Only records that carry a return value get a notify. Fire-and-forget
					// requests skip it, and in HADR mode no thread waits on the record.
					synchronized (record) {
						if (record.isRetValSet())
							record.notifyAll();
					}
				}
			}
		}
		
		protected abstract long requestsServiced();
		protected abstract void pollAndServiceRequest(TravelerDBRecord record) throws Exception;
		protected abstract void updateUserState(TravelerDBRecord record);
		protected abstract void updateLastSyncTime(TravelerDBRecord record);
		protected abstract void updateUserDBInfo(TravelerDBRecord record);
		protected abstract void updateUserEmail(TravelerDBRecord record);
		protected abstract void deleteUser(TravelerDBRecord record);
		protected abstract TravelerDBRecord updateSecurityInfo(TravelerDBRecord record);
		protected abstract void addUser(TravelerDBRecord record);
		protected abstract void renameUser(TravelerDBRecord record);
		protected abstract void addDevice(TravelerDBRecord record);
		protected abstract void deleteDevice(TravelerDBRecord record);
		protected abstract void copyDevice(TravelerDBRecord record);
		protected abstract void updateDevDescription(TravelerDBRecord record);
		protected abstract void updatePolicyCompliance(TravelerDBRecord record);
		protected abstract void updatePolicySettings(TravelerDBRecord record);
		protected abstract void setNotificatonType(TravelerDBRecord record);
		protected abstract void clearSecurityInfo(TravelerDBRecord record);	
		protected abstract void setAdminDBData(TravelerDBRecord record) throws PersistenceException;
		protected abstract void getDB();
		protected abstract void addClientVersion(TravelerDBRecord record);
		protected abstract void updateClientVersion(TravelerDBRecord record);
		protected abstract void deleteClientVersion(TravelerDBRecord record);
		protected abstract void getRegistrationTime(TravelerDBRecord record);
		protected abstract void getDeviceDocNoteID(TravelerDBRecord record);
		protected abstract void hasAdminData(TravelerDBRecord record);
	}
	
	public UpdateTravelerDB() {
	}
	
	/**
	 * This getter is not synchronized, so two threads calling it at the same time may each create
	 * an instance. Which subclass is built depends on HADR mode when it is first called.
	 */
	public static UpdateTravelerDB getInstance(){
		if (null != instance){
			return instance;
		}
		
		if (!HADRUtil.isHADR()){
			instance = new UpdateTravelerNSF();
		}
		else{
			instance = new UpdateTravelerDB2();
		}
		
		return instance;
	}
  	
	/**
	 * Start up the UpdateTravelerDB queues and their threads
	 * 
	 */
	public void startUp() {
		final long timeStart = System.currentTimeMillis();
		
		//Don't start up and don't create queues if in HADR mode.
		if (HADRUtil.isHADR()){
			//Treat HADR as a single queue environment
			runnables[0] = newTravelerDBThread(new LinkedBlockingQueue<TravelerDBRecord>());
			running = true;
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB", "startUp", 404, 0, "UpdateTravelerDB started in HADR mode"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		else {
			
			//Start up the queues
			int queueLength = Configuration.NTS_BACKENDMANAGER_APPL_QUEUE_SIZE.getInt();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB", "startUp", 409, 0, "Queue length = " + queueLength, "Number of queues:" + numberOfQueues); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (0 == queueLength) {
				for (int i = 0; i < numberOfQueues; i++) {
					AdminDBQueue[i] = new LinkedBlockingQueue<TravelerDBRecord>();
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB", "startUp", 418, 0, "Queue length is unlimited."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			else {
				// A configured length of 0 means unbounded queues. Otherwise the length is raised
				// to the listener count plus 20 when that is larger.
				int qLength = calculateQueueSize(queueLength);

				// fall back to the default length when the calculated one is not positive
				if (1 > qLength) {
					qLength = QUEUELENGTH_DEFAULT;
				}
				for (int i = 0; i < numberOfQueues; i++) {
					AdminDBQueue[i] = new LinkedBlockingQueue<TravelerDBRecord>(	qLength);
				}
			}
			//Start up the runnables
			for (int i = 0; i < numberOfQueues; i++) {
				runnables[i] = newTravelerDBThread(AdminDBQueue[i]); 
				ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, null, null, 
						"UpdateTravelerDB_" + (i+1) + "_of_" + numberOfQueues, null, false, runnables[i], null, null); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		}
		
		// This waits in 500 ms steps until a worker sets running or shutdown starts, and there is
		// no upper limit. After about 30 seconds (60 polls) a note is logged at every further
		// poll, but the wait continues.
		int count = 1;
		while (!running && !stopping) {
			try {
				Thread.sleep(500);
				if (++count > 60) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin", 
								"UpdateTravelerDB", "startUp", 454, 0, "UpdateTravelerDB instance not starting"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			} catch (InterruptedException e) {}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerDB", "startUp", 464, 0, "running=" + running, "stopping=" + stopping, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
		}		
	}
	
	protected abstract TravelerDBRunnable newTravelerDBThread(LinkedBlockingQueue<TravelerDBRecord> queue);
	
	/**
	 * Shutdown the UpdateTravelerDB
	 * Add exit records to queue and let the thread finish
	 * processing the queue until it gets to the exit record
	 * or wait a while to see if it stops on its own
	 * 
	 * @param msTimeToWait Max time in ms to wait for the thread to shutdown
	 */
	public void shutdown(long msTimeToWait) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB", "shutdown", 476, 0, "Wait up to " + msTimeToWait + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		final long timeStart = System.currentTimeMillis();
		long timeRemaining = msTimeToWait;
		// Clearing instance makes the next getInstance call build a new object. This one keeps
		// draining its queues until it reaches its exit records.
		stopping = true;
		instance = null;
		
		//Only cleanup queues if not in HADR mode
		if (!HADRUtil.isHADR()){
			TravelerDBRecord record;		
			if (null != AdminDBQueue) {
				for (LinkedBlockingQueue<TravelerDBRecord> q : AdminDBQueue)	{
					if (null != q) {
						record = new TravelerDBRecord();
						record.request = TravelerDBRecord.STOP;
						synchronized (q) { 
							// The exit record goes to the tail of the queue, so requests already
							// queued are processed before the worker stops. If a bounded queue is
							// full, add throws here.
							q.add(record);
						}
					}
				}
			}	

			if (null != runnables) {
				for (int i=0; i<runnables.length; i++ ) {
					timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
					if (null != runnables[i] && null != runnables[i].runningThread) {
						// A thread never waits on itself. The flag is checked again under the lock
						// so a notify sent between the two checks is not missed.
						if (runnables[i].isRunnableRunning == true && runnables[i].runningThread != Thread.currentThread()) {
							synchronized (runnables[i].shutdownWaitObj) {
								if (runnables[i].isRunnableRunning == true) {
									try {
										// The remaining time is split evenly over the runnables
										// not yet waited for, with at least 1 second each. For
										// example, with 9000 ms left and 3 runnables to go, each
										// waits 3000 ms. Because of that 1 second minimum, the
										// total wait can be longer than msTimeToWait.
										runnables[i].shutdownWaitObj.wait(Math.max(1000, (timeRemaining / (runnables.length - i))));
									}
									catch (Exception e) {}
								}
							}		
						}
						runnables[i].runningThread = null;
					}
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerDB", "shutdown", 541, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public long requestsServicedTotal() {
		long totalRequestsServiced = 0;
		if (null != runnables){
			for (int i=0; i<runnables.length; i++ ) {
				if (null != runnables[i])
						totalRequestsServiced += runnables[i].requestsServiced();
			}
		}
		return totalRequestsServiced;
	}
	
	/**
	 * Initialize implementation specific data.
	 */
	public abstract void initialize();
	
	public void migrateTemplate(DispatchThreadData _dtData) {
		if (MainTaskUtil.runningJunit)
			return;
		try {
			int replaceDesign = Configuration.NTS_TEMPLATE_INSTALL.getInt();
			String travelerAdminDbTemplateRelative;
			
			//The following does a template replace only.  The design file was not replaced.
			if (replaceDesign != 0) {
				travelerAdminDbTemplateRelative = Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString() + "/" + UpdateTravelerDB.TRAVELER_DB_NAME.replace(".nsf", ".ntf");
				try {
					String dirData = Configuration.NTS_DIR_DOMINO_DATA.getString();
					String dirDataTravelerMap = Configuration.NTS_DIR_TRAVELER_DATA_MAP.getString();					
					// When the traveler data directory lies under the Domino data directory, the
					// template path is made relative by removing the data prefix and its
					// separator. For example, data "/d" with map "/d/traveler" gives
					// "traveler/LotusTraveler.ntf".
					if (dirDataTravelerMap.length() > dirData.length()) {
						travelerAdminDbTemplateRelative = dirDataTravelerMap.substring(dirData.length() + 1) + "/" + UpdateTravelerDB.TRAVELER_DB_NAME.replace(".nsf", ".ntf");
					}
					
					int error = Dispatch.getNativeAccess().replaceDesign(travelerAdminDbTemplateRelative, UpdateTravelerDB.TRAVELER_DB_NAME);           			
					if (error == 0) {
						// The install flag is cleared only after a successful replace, so a failed
						// replace is tried again at the next start.
						Configuration.NTS_TEMPLATE_INSTALL.setValue(0, true);
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.admin", 
									"UpdateTravelerDB", "migrateTemplate", 608, 0, "NTS DB Appl template replaced."); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}	
					else {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.admin",
									"UpdateTravelerDB", "migrateTemplate", 612, 0, "Unable to replace design of " + UpdateTravelerDB.TRAVELER_DB_NAME + " with template " + travelerAdminDbTemplateRelative); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}									
				}
				catch (Exception errReplace){
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin", 
								"UpdateTravelerDB", "migrateTemplate", 618, 0, //$NON-NLS-1$ //$NON-NLS-2$
								"Unable to replace design of " + UpdateTravelerDB.TRAVELER_DB_NAME + " with template " + travelerAdminDbTemplateRelative, errReplace);   //$NON-NLS-1$ //$NON-NLS-2$
					}							
				}
			}

			//In HADR mode make sure an xpadmin document exists; otherwise remove any xpadmin documents
			Database ltDB = _dtData.getDatabaseNoFailover("", UpdateTravelerDB.TRAVELER_DB_NAME, true);
			if (null != ltDB) {
				boolean isHA = this instanceof UpdateTravelerDB2;				
				DocumentCollection dc = NsfUtils.search(ltDB, UpdateTravelerDB.FORM + " = \"" + UpdateTravelerDB.FORM_XPADMIN + "\"");
				// HADR instances keep exactly one xpadmin document, created only if none exists.
				// Non-HADR instances delete every xpadmin document, and the count check there is
				// always true.
				if (isHA && 0==dc.getCount()) {
					Document HAhelp = ltDB.createDocument();
					ContentStore.addDominoObject(HAhelp);
					ContentStore.recycleDominoObject(HAhelp.replaceItemValue(UpdateTravelerDB.FORM, UpdateTravelerDB.FORM_XPADMIN));
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin", "UpdateTravelerDB","migrateTemplate", 633, 0,
									"creating " + UpdateTravelerDB.FORM_XPADMIN + " obsolete document"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					HAhelp.computeWithForm (false, false);
					HAhelp.save();
					ContentStore.recycleDominoObject(HAhelp);
				}
				else if (!isHA && dc.getCount() >= 0){		
					dc.removeAll(true);
				}
				dc.recycle();
			}
		}
		catch (Exception err){
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", 
						"UpdateTravelerDB", "migrateTemplate", 647, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"Error migrating " + UpdateTravelerDB.TRAVELER_DB_NAME + " views", err); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		finally {
			// The database handle is released even when migration fails.
			_dtData.recycleDatabase("", UpdateTravelerDB.TRAVELER_DB_NAME);
		}
	}
	
	public boolean migrateSettingsFromNSF(){
		boolean migrated = false;
		NSFtoEnterpriseMigration migrationNSF = new NSFtoEnterpriseMigration();
		
		try{
			if (!isTravelerDefaultsAvailableInHA() && migrationNSF.nsfSettingsAvailable()){
				//We haven't migrated the nsf settings to the HA database.
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB", "migrateSettingsFromNSF", 668, 0,
					"Migrating default settings");
				}
				// This result is overwritten. Once MigrateDefaultSettings returns without
				// throwing, the method reports true.
				migrated = migrationNSF.MigrateDefaultSettings();
				migrationNSF.cleanup(true); //closes DB connections
				migrated = true;
			}
		}
		catch (Exception err){
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", 
						"UpdateTravelerDB", "migrateSettingsFromNSF", 676, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"Error migrating default settings from " + UpdateTravelerDB.TRAVELER_DB_NAME, err); //$NON-NLS-1$
			}
		}
		return migrated;
	}
	
	public boolean isTravelerDefaultsAvailableInHA() throws PersistenceException{
		boolean result = false;
		// The defaults count as present in HA only when a row is found for the key "0".
		SelectSystemDefaultSettingsObj.ResultRow rr = SelectSystemDefaultSettingsObj.getOneRow("0");
		if (null != rr){
			//Traveler default settings has been found in the HA env
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin", 
						"UpdateTravelerDB", "isTravelerDefaultsAvailableInHA", 693, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"Traveler default settings available in HA env");
			}
			result = true;
		}
		return result;
	}
	
	public void migrateApprovedApplications(){
			boolean migrationNeeded = Configuration.NTS_APPROVED_APPS_MIGRATION_NEEDED.getBoolean();
			if (migrationNeeded){
				try{
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerDB", "migrateApprovedApplications", 710, 0,
						"Migrating remaining approved applications");
					}
					NSFtoEnterpriseMigration migrationNSF = new NSFtoEnterpriseMigration();
					migrationNSF.MigrateApprovedApplications();
					migrationNSF.cleanup(true); //closes DB connections
				}
				catch(DBConnectionsAllUsedException e){
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB", 
								"migrateApprovedApplications", 717, 0, e);
					}
				}
			}
	}
	
	/**
	 * Queues an update of the user state.
	 * 
	 * @param userId user that we need to update
	 * @param state user state
	 */
	public void updateUserState(String userId, byte state){
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.UPDATE_USER_STATE;
			record.setUserID(userId);
			record.setUserState(state);
			queueRequest(record);			
		}	
	}
	
	
	/**
	 * Queues an update of the device's last sync time.
	 * 
	 * @param userId
	 * @param devId
	 * @param synctime sync time in seconds
	 */
	public void updateLastSyncTime(String userId,String devId,long synctime){
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.UPDATE_LAST_SYNCTIME;
			record.setUserID(userId);
			record.setDeviceID(devId);
			// The sync time arrives in seconds and is stored in milliseconds. For example, 1000
			// becomes 1000000.
			record.setLastSyncTime(synctime * 1000L);
			queueRequest(record);	
		}
	}

	
	/**
	 * Queues an update of the device's notification type.
	 * 
	 * @param userId
	 * @param devId
	 * @param type notification type
	 * 
	 */
	public void setNotificatonType(String userId, String devId, byte type) {
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.SET_NOTIFICATION_TYPE;
			record.setUserID(userId);
			record.setDeviceID(devId);
			record.setNotificationType(type);
			queueRequest(record);	
		}
	}	

	
	/**
	 * Queues an update of the user's mail server and mail database.
	 * 
	 * @param userId user that we need to update
	 * @param server Name of the Server.
	 * @param database Mail database of the user.
	 * 
	 */
	public void updateUserDBInfo(String userId, String server, String database) {
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.UPDATE_USER_DBINFO;
			record.setUserID(userId);
			record.setUserServer(server);
			record.setUserDatabase(database);
			queueRequest(record);	
		}
	}

	
	/**
	 * Queues an update of the user's email address.
	 * 
	 * @param userId user that we need to update
	 * @param internetAddress The user's email (SMTP address)
	 */
	public void updateUserEmail(String userId, String internetAddress){
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.UPDATE_USER_EMAIL;
			record.setUserID(userId);
			record.setUserEmail(internetAddress);
			queueRequest(record);	
		}
	}

	
	/**
	 * Queues the creation of a user document.
	 * 
	 * @param accountid The new account id.
	 * @param userId The userid of the user who is having an account created for them.
	 */
	 
	public void addUser(long accountid, String userId){
		 // Requests for the user ID "admin" are never queued.
		 if (running && !stopping && !"admin".equals(userId)) {
				TravelerDBRecord record = new TravelerDBRecord();
				record.request = TravelerDBRecord.ADD_USER;
				record.setAccountID(accountid);
				record.setUserID(userId);
				queueRequest(record);	
		}
	}
	

	
	/**
	 * Queues a rename of the user.
	 * 
	 * @param accountid The account id of the user
	 * @param oldUserId The old user ID
	 * @param newUserId The new user ID
	 */
	public void renameUser(long accountid, String oldUserId, String newUserId){
		// Unlike the other queueing methods, this one queues even when the instance is not running
		// or is stopping.
		TravelerDBRecord record = new TravelerDBRecord();
		record.request = TravelerDBRecord.RENAME_USER;
		record.setAccountID(accountid);
		record.setUserID(newUserId);
		record.setOldUserID(oldUserId);
		queueRequest(record);
	}
	
	
	/**
	 * Queues the creation of a device document.
	 * 
	 * @param accountid The account id of the user
	 * @param deviceID The device ID
	 * @param userId The userid that this device is for.
	 */
	public void addDevice(long accountid, String deviceID, String userId){
		// The device IDs "primesync" and "Intera" never get a device document.
		if (running && !stopping &&
				(!"primesync".equals(deviceID) && 
						!"Intera".equals(deviceID)))
		{
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.ADD_DEVICE;
			record.setAccountID(accountid);
			record.setDeviceID(deviceID);
			record.setUserID(userId);
			queueRequest(record);
		}
	}
	

	
	/**
	 * Queues the addition of a client version.
	 * 
	 * @param clientType - The client type
	 * @param version - The default version string
	 * @param assignmentList - The list of assigned versions
	 * @param defaultState - The default state
	 */
	public void addClientVersion(int clientType, String version, String assignmentList, int defaultState){
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.ADD_CLIENTVERSION;
			record.setClientType(clientType);
			record.setClientVersion(version);
			record.setAssignmentList(assignmentList);
			record.setDefaultState(defaultState);
			queueRequest(record);
		}
	}
	

	/**
	 * Queues the deletion of a user.
	 * 
	 * @param userID The name of the user to be deleted
	 */
	public void deleteUser(String userID) {
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.DELETE_USER;
			record.setUserID(userID);
			queueRequest(record);
		}
	}
	
	
	/**
	 * Queues the deletion of a client version.
	 * 
	 * @param clientType - The client type
	 * @param version - The default version string
	 */
	public void deleteClientVersion(int clientType, String version){
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.DELETE_CLIENTVERSION;
			record.setClientType(clientType);
			record.setClientVersion(version);
			queueRequest(record);
		}
	}
	

	/**
	 * Queues an update of the device security information.
	 * 
	 * @param secRecord The security record
	 * @return the queued record, or null when not running
	 */
	public TravelerDBRecord updateSecurityInfo(SecurityRecord secRecord){
		TravelerDBRecord record = null;
		if (running && !stopping) {
			record = new TravelerDBRecord();
			record.request = TravelerDBRecord.UPDATE_SECURITY;
			record.setUserID(secRecord.getUserID());
			record.setDeviceID(secRecord.getDeviceName());
			record.setSecurityRecord(secRecord);
			queueRequest(record);
		}
		return record;
	}

	
	/**
	 * Queues an update of the assignment list of a client version.
	 * 
	 * @param assignmentList - The list of assigned versions
	 * @param clientType - The client type
	 * @param version - The default version string
	 */
	public void updateClientVersion(String assignmentList, int clientType, String version){
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.UPDATE_CLIENTVERSION;
			record.setClientType(clientType);
			record.setClientVersion(version);
			record.setAssignmentList(assignmentList);
			// A default state of -1 means the default state is left unchanged. In the other
			// overload, a null assignment list means the list is left unchanged.
			record.setDefaultState(-1);  //do not change the default state
			queueRequest(record);
		}
	}
	
	
	/**
	 * Queues an update of the default state of a client version.
	 * 
	 * @param defaultState - The default state
	 * @param clientType - The client type
	 * @param version - The default version string
	 */
	public void updateClientVersion(int defaultState, int clientType, String version){
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.UPDATE_CLIENTVERSION;
			record.setClientType(clientType);
			record.setClientVersion(version);
			record.setAssignmentList(null);  //do not change the assignment list
			record.setDefaultState(defaultState);
			queueRequest(record);
		}
	}	
	
	
	/**
	 * Queues an update of the admin data of a device.
	 * 
	 * @param userId The user to update
	 * @param devId The device to update
	 * @param valuePairs Device security info in
	 * name1=value1#_name2=value2 format
	 */
	public void setAdminDBData(String userId, String devId, String valuePairs) {
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.SET_ADMINDB_DATA;
			record.setUserID(userId);

			record.setDeviceID(devId);
			record.setValuePairs(valuePairs);
			queueRequest(record);
		}
	}
	
	
	/**
	 * Queues clearing the security information of a device.
	 * 
	 * @param userId The user to update
	 * @param devId The device to update
	 */
	public void clearSecurityInfo(String userId, String devId) {
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.CLEAR_SECURITY;
			record.setUserID(userId);
			record.setDeviceID(devId);
			queueRequest(record);
		}
	}

	
	/**
	 * Queues the deletion of a device.
	 * 
	 * @param userId The user to delete the device for
	 * @param deviceId The deviceID of the device to delete
	 */
	public void deleteDevice(String userId, String deviceId) {
		deleteDevice(userId, deviceId, false);
	}


	/**
	 * Queues copying the admin data of a device to another device ID.
	 * 
	 * @param accountId associated with the user
	 * @param userName user name.
	 * @param srcDeviceId The deviceID of the source device.
	 * @param destDeviceId The deviceID of the destination device.
	 */
	public void copyDevice(long accountId, String userName,  String srcDeviceId, String destDeviceId){
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.COPY_DEVICE;
			record.setAccountID(accountId);
			record.setDeviceID(srcDeviceId);
			record.setDestinationDeviceID(destDeviceId);
			record.setUserID(userName);
			queueRequest(record);			
		}
	}

	
	/**
	 * Queues the deletion of a device.
	 * 
	 * @param userId The user to delete the device for
	 * @param deviceId The deviceID of the device to delete
	 * @param forceDelete true - the admin data is removed. 
	 */
	public void deleteDevice(String userId, String deviceId, boolean forceDelete) {
		if (running && !stopping) {
			if (forceDelete && XLog.isLoggable(XLog.INFO)){
				XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerDB", "deleteDevice",  1068, 0, 
						"forcing delete of adminstration data for " + deviceId + " and " + userId);
			}
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.DELETE_DEVICE;
			record.setUserID(userId);
			record.setDeviceID(deviceId);
			record.setForceDelete(forceDelete);
			queueRequest(record);
		}
	}


	/**
	 * Queues an update of the device description.
	 * 
	 * @param userId The user to update
	 * @param deviceId The device to update
	 * @param deviceDescription A string with the following format: <Provider>:<Type>:<Build level>
	 */
	public void updateDevDescription(String userId, String deviceId, String deviceDescription){
		updateDevDescription(userId, deviceId, deviceDescription, DO_NOT_UPDATE, DO_NOT_UPDATE,DO_NOT_UPDATE);
		
	}

	/**
	 * Queues an update of the device description.
	 * 
	 * @param userId The user to update
	 * @param deviceId The device to update
	 * @param deviceDescription A string with the following format: <Provider>:<Type>:<Build level>
	 * @param wipeSupport wipe support value
	 * @param extEmailSupport external email support value
	 * @param applPwSupport application level password support value
	 */
	public void updateDevDescription(String userId, String deviceId, String deviceDescription, String wipeSupport, String extEmailSupport,String applPwSupport){
		if (running && !stopping) {
			if(XLog.isLoggable(XLog.FINEST)){
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB", "updateDevDescription",
            			1109, 0,"userId=" + userId,"deviceId=" + deviceId,"deviceDescription=" + deviceDescription, "wipeSupport=" + wipeSupport, "extEmailSupport=" + extEmailSupport, "applPwSupport=" + applPwSupport);
			}
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.UPDATE_DEVICE_DESCRIPTION;
			record.setUserID(userId);
			record.setDeviceID(deviceId);
			record.setDevDescription(deviceDescription);
			record.setDevWipeSupport(wipeSupport);
			record.setDevExtEmailSupport(extEmailSupport);
			record.setDevApplLevelPwSupport(applPwSupport);			
			queueRequest(record);
		}
	}


	/**
	 * Queues an update of the policy compliance of a device.
	 * 
	 * @param userId The user to update
	 * @param deviceId The device to update
	 * @param policyStatus Policy compliance status for the device.
	 *  
	 */
	public void updatePolicyCompliance(String userId, String deviceId, Map<String,String[]> policyStatus){
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.UPDATE_SECURITY_POLICY_COMPLIANCE;
			record.setUserID(userId);
			record.setDeviceID(deviceId);
			record.setSecurityCompliance(policyStatus);
			queueRequest(record);
		}
	}
	
	/**
	 * Queues an update of the policy settings of a device.
	 * 
	 * @param userId The user to update
	 * @param deviceId The device to update
	 * @param settings Policy settings for the device.
	 */
	public void updatePolicySettings(String userId, String deviceId, Properties settings){
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.UPDATE_SECURITY_POLICY;
			record.setUserID(userId);
			record.setDeviceID(deviceId);
			record.setSecPolicySettings(settings);
			queueRequest(record);
		}
	}
	
	
	/**
	 * Takes device description string and returns array with parsed components.
	 * The array index holds the following values <br>
	 * 0 - Device Provider <br>
	 * 1 - Device Type <br>
	 * 2 - Client level <br>
	 * @param fullDevDescription Full device description.
	 * @return array with parsed description
	 */
	public String[] devDescriptionParts(String fullDevDescription){
		//this array holds the device descriptions
		String[] description = {"", "", ""};
		
		String[] temp;
		String[] clientLevel;
		if (null != fullDevDescription && fullDevDescription.isEmpty() == false) {
			// the description is the client provided string in the following
			// format: <Provider>:<Type>:<Build level>
			temp= fullDevDescription.split(":");
			if (null != temp && temp.length > 0) {

				description[0] = temp[0]; // device provider
				if (temp.length > 1){
					description[1] = temp[1]; // device type
					if (temp.length > 2) {
						clientLevel = temp[2].split("/");
						if (clientLevel.length == 2 ) {
							description[2] = clientLevel[1];		// Client level
						} else
							description[2] = temp[2]; 

					}
				}
			}
		}
		
		// truncate description parts that are too long
		for (int i=0; i<description.length; i++) {
			// Every part is cut to at most 100 characters.
			if (description[i].length() > 100) {
				description[i] = description[i].substring(0, 100);
			}
		}
		
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerDB", "devDescriptionParts",
        			1209, 0,"full=" + fullDevDescription,"part0="+description[0],"part1="+description[1],"part2="+description[2]);
		}		
	
		return description;
	  }
	
	/**
	 * Determines the security level supported for the specified device.
	 * 
	 * @param description parsed device description
	 * @return "1" if the client supports security policies, "0" otherwise
	 */
	public String securityLevelClient(String[] description){
		String securityPolicyClient = "0";
		try {
			int combinedVersion = getClientLevel(description);
				// See what level of security support is provided
				if (combinedVersion >= 851) {
					securityPolicyClient = "1";
				}
				else if ((description[1].startsWith("SmartPhone") || description[1].startsWith("PocketPC")) && combinedVersion >= 850) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{
					securityPolicyClient = "1";
				}
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.FINE))	{
					XLog.zIMPLfine("com.pelrara.sync.admin", 
							"UpdateTravelerDB", "securityLevelClient", 1241, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"Exception processing input value. Exception is " + ex); //$NON-NLS-1$
				}
			}
		
		return securityPolicyClient;
	}
	
	/**
	 * This code takes in a descriptors array from the security HeartBeat and returns the version number.
	 * @param description
	 * @return the combined version value.
	 */
	
	public int getClientLevel(String[] description){
		int rc = -1;
		
		try {			
		    String[] version = description[2].split("\\."); 
			if (version.length >= 3){
				// The first three dotted parts are joined as text before parsing, not added
				// together. For example, "8.5.1" gives 851, but "8.5.10" gives 8510. A missing
				// description or fewer than three parts gives -1.
				rc = Integer.parseInt(version[0] + version[1] + version[2]);
			}
		} catch (NumberFormatException numEx) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", 
						"UpdateTravelerDB", "getClientLevel", 1267, 0, "Invalid build level (" + description[2] + ")");}}
		return rc;
	}
	
	/**
	 * Checks whether an Android client is at build level 11.0.10 or higher.
	 * @param description parsed device description
	 * @return true if the Android client level is at least 11.0.10
	 */
	public boolean isAndroid10SecurityLevel(String[] description){
		
		try {	
			// The check needs exactly three parts, with "Android" in the type. Parsing only looks
			// at the first three dotted numbers.
			if (!((description.length == 3) && (null != description[1]) && description[1].contains("Android") && (null != description[2]))) {				
				return false;
			} 
		    String[] version = description[2].split("\\."); 
			if (version.length < 3){
				return false;
			}
			int major = Integer.parseInt(version[0]);
			if (major > 11){
				return true;
			}
			else if (major == 11) {
				int minor = Integer.parseInt(version[1]);
				int level = Integer.parseInt(version[2]);
				// Inside major version 11, a minor version above 0 qualifies whatever the level
				// is. For example, 11.1.0 qualifies, 11.0.9 does not, and 11.0.10 does.
				if ((minor > 0) ||  (level >= 10)){
					return true;
				}
				
			}
		} catch (NumberFormatException numEx) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", 
						"UpdateTravelerDB", "isAndroid10SecurityLevel", 1309, 0, "Invalid build level (" + description + ")");}}
		return false;		
	}
	
	public abstract String getDefaultSettingsNoteID();
	
	
	  /**
	 * Determines which queue it should be added to
	 * @param record the request to queue
	 * @return index of the queue
	 */
	private int queueHash(TravelerDBRecord record){
		// Requests for the same user always hash to the same queue, so one worker thread handles
		// them in the order they were queued. Records with no user ID are spread by client
		// version, and records with neither go to queue 0.
		if (numberOfQueues <= 1)
			return 0;
		if (null == record.getUserID()) {
			if (null == record.getClientVersion())
				return 0;
			else
				return java.lang.Math.abs(record.getClientVersion().hashCode()) % numberOfQueues;
		}
		else
			return java.lang.Math.abs(record.getUserID().hashCode()) % numberOfQueues;
	}
	

	/**
	 * Add an admin request to one of the queues
	 * 
	 * @param record The request to add to the queue
	 */
	private void queueRequest(TravelerDBRecord record) {
		// In HADR mode no worker threads are started, so runnables[0] processes the request at
		// once on the calling thread. The caller's logging context is saved first, because
		// delegateRequest replaces it.
		if(HADRUtil.isHADR()){
			if(XLog.isLoggable(XLog.FINEST)){
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB", "queueRequest",
            			1356, 0, record);
			}
			//When in HADR mode, do the processing synchronously.  This method only gets called by the calling thread.
			UserLoggingContext loggingContext = XLog.getLoggingContextCopy();
			try{
				runnables[0].delegateRequest(record);
			}
			catch(Exception e){
				if (XLog.isLoggable(XLog.SEVERE)) {
		    		XLog.zIMPLerror("com.pelrara.sync.admin", 
		    				"UpdateTravelerDB", "queueRequest", 1368, 0, "Failed to delegate request for "+ record);
		    	}
			}
			finally{
				// The request is counted even when delegateRequest throws, so the total counts
				// attempts, not successes.
				runnables[0].requestsServiced++;
				XLog.restoreLoggingContext(loggingContext);
			}
		}
		else {
			int queueIndex = queueHash(record);
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB", "queueRequest", 1379, 0, record, "queueIndex=" + queueIndex);
			}
			try{
				// The queue is locked while adding so that isRequestQueued and printStatus, which
				// lock the same queue, see a consistent state. A bounded queue that is full makes
				// add throw, so the record is dropped and only the error path below runs.
				synchronized (AdminDBQueue[queueIndex]){
					AdminDBQueue[queueIndex].add(record); // can generate NPE
				}
				// A successful add resets the counter, so after a run of failures the next failure
				// is logged again.
				queueErrCount = 0; 	// if no exception occurs, reset counter
			}
			catch (Exception failed){
				// Only the first two failures in a row are logged, which keeps a full queue from
				// flooding the log. Every later failure still drops its record without logging.
				if (queueErrCount < 2){
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin", 
								"UpdateTravelerDB", "queueRequest", 1394, 0, "Error adding record to DBQueue", failed);
					}
					++queueErrCount; // log at most twice in a row
				}
			}
		}
	}
	
	/**
	 * Calling thread will wait for trigger on the TravelerDBRecord object.  The calling
	 * thread will get the return value from the TravelerDBRecord.getRetVal method
	 * @param record
	 */
	private void waitForQueuedResponse(TravelerDBRecord record) {
		// In HADR mode the request has already been processed on this thread before this call, so
		// waiting would only stall it.
		if (HADRUtil.isHADR()){
			//This is called only from the calling thread.  We don't want it to wait when queued requests get processed 
			//on the same thread.
			return;
		}
		else{
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerDB", "waitForQueuedResponse", 1418, 0, record);
			}
			synchronized (record) {
				// The flag is checked under the record's lock, the same lock the worker takes
				// before notifyAll, so a result set before this point is not missed. The wait
				// lasts at most 50 seconds. After a timeout the caller sees isRetValSet() still
				// false and returns its default value.
				if (!record.isRetValSet()) {
					try{
						record.wait(50000);
					}
					catch (InterruptedException e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.admin", 
									"UpdateTravelerDB", "waitForQueuedResponse", 1430, 0, "Unable to get a response within 50 seconds for " + record, e);			
						}
					}
				}
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "UpdateTravelerDB", "waitForQueuedResponse", 1434, 0, record);
			}
		}
	}

	
	public void printStatus(PrintStream out) {
		if (!HADRUtil.isHADR()){
			// In HADR mode there are no queue arrays to report, and indexing them would fail, so
			// only a single line is printed.
			out.append("UpdateTravelerDB (" + new Date() + "): ").append(Integer.toString(numberOfQueues)).append(" active queues.").append(ISyncConstants.CRLF); //$NON-NLS-1$ //$NON-NLS-2$
			out.append("Queue Error Count:").append( Integer.toString(queueErrCount)).append(ISyncConstants.CRLF); //$NON-NLS-1$
			for (int i = 0; i < numberOfQueues; ++i) {
				LinkedBlockingQueue<TravelerDBRecord> queue = AdminDBQueue[i];
				synchronized (queue) {
					out.append("Queue #" + i + " length: ").append(Integer.toString(queue.size())).append(ISyncConstants.CRLF); //$NON-NLS-1$ //$NON-NLS-2$
					if (queue.size() > 0) {
						out.append(queue.toString()).append(ISyncConstants.CRLF);
					}
				}
			}
		}
		else
			out.append("AdminDB queues are not used in HADR mode.");
	}


	
	  /**
	   *Dynamically calculate the size of the queue : If the listener count plus 20
	   *is more than the value set in Config file, it uses the larger one.
	   * @param qLength queue length defined in Config file
	   * @return queue size
	   */
	 protected int calculateQueueSize(int qLength){
		 int listenerCount=0;
		try{
			List<ListenerSelectListenersForServer.ResultRow> rrs = ListenerSelectListenersForServer.getArrayList(Heartbeat.getInstance().getServerLid());
			
			if (null != rrs){	
				// The listener count is the number of rows plus 20. If the lookup fails or returns
				// null it stays 0, and the configured length is used.
				listenerCount = rrs.size() + 20;	
			}
		}catch(Exception queueEx){	if(XLog.isLoggable(XLog.SEVERE)){XLog.zIMPLerror("com.pelrara.sync.admin", 
				"UpdateTravelerDB", "calculateQueueSize", 1491, 0,"Error getting listener count", queueEx);}}
		
		if(listenerCount > qLength)
			{qLength = listenerCount;}
		
    	if(XLog.isLoggable(XLog.FINE)){XLog.zIMPLfine("com.pelrara.sync.admin", 
				"UpdateTravelerDB", "calculateQueueSize", 1499, 0,"Queue length = " + qLength + ", Listener count = " + listenerCount);}
    
    	return qLength;  
	}
	
	 
	 /*
	  *Determine OrgID for user
	  */
	 protected long getOrgId(String username){
		 	long orgid=0;
		 		// An org ID is looked up only on LotusLive installs without the notes debug
		 		// override. Every other case, including a missing or non-numeric customer ID,
		 		// gives 0.
		 		if(Configuration.isInstallLotusLive() && !Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean())
		 		{
		 		 	String customerId = DominoUtil.getSAASCustomerId(username);
					if(null !=customerId && !customerId.isEmpty()){
						try{
			 					 orgid = Long.parseLong(customerId);
			 				}catch (NumberFormatException e){
			 					if(!Configuration.NTS_DEBUG_SKIP_API_USER_VALIDATION.getBoolean()){			 					
				 					if(XLog.isLoggable(XLog.WARNING)){ XLog.zIMPLwarning("com.pelrara.sync.admin", 
				 							"UpdateTravelerDB", "getOrgId", 1528, 0,"Unexpected Error: Setting orgid to 0 for user " + username+". It must only have numbers.");}
			 					}
			 					orgid=0;
			 				}			
					}else{
						if(!Configuration.NTS_DEBUG_SKIP_API_USER_VALIDATION.getBoolean()){			 					
			 					if(XLog.isLoggable(XLog.WARNING)){ XLog.zIMPLwarning("com.pelrara.sync.admin","UpdateTravelerDB", "getOrgId",1539, 0,"setting orgid to 0 for smartcloud user " +username);}}
						orgid=0;
					}
					
				}
				else
				{			
					if(!Configuration.NTS_DEBUG_SKIP_API_USER_VALIDATION.getBoolean()){					
		 					if(XLog.isLoggable(XLog.FINEST)){ XLog.zIMPLfinest("com.pelrara.sync.admin",
		 							"UpdateTravelerDB", "getOrgId",1549 , 0,"setting orgid to 0 for on premises user " +username);}}
					orgid=0;
				}
		 return orgid;
	 }
	 
	 /*
	  *Get the OrgID for a particular user from the user table
	  */
	 protected long getOrgIdForDevice(String username)
	 {
		 long orgid=0;
		if(Configuration.isInstallLotusLive()){				
			// A cached value of 0 counts as a miss and a new lookup is done. The result of that
			// lookup is not stored in the cache here.
			if(userTable.containsKey(username) && (userTable.get(username).longValue()) != 0L){
				orgid=userTable.get(username).longValue();
			}
			else{
				if(XLog.isLoggable(XLog.FINEST)){ XLog.zIMPLfinest("com.pelrara.sync.admin", 
						"UpdateTravelerDB", "getOrgIdForDevice", 1572, 0,"usertable unable to return orgid for user "+username+". doing a saas lookup");}
					orgid=getOrgId(username);
			}
		}
		else
			orgid = 0;
		 return orgid;
	 }
	 
	 
	 /*
	  *Add a proper mapping to the user table for the user and orgid
	  */
	 
	 protected void populateUserCache(String username, long orgId){
		 if(Configuration.isInstallLotusLive()){				
			 userTable.put(username, orgId);
		 }
	 }
	 
	public abstract void onStartupSetUserDocumentID(final Listener _listener, final Database _ltAdminDB);

	public abstract void onStartupSetDeviceDocumentID(final Listener listener, final Database ltAdminDB, final byte state);
	
	public abstract int cleanupDB(AbstractAddinCommand command, long accountId, boolean correctnessDebug);
	
	/**
	 * Determine the device's registration time
	 * 
	 * @param userId
	 * @param deviceId
	 * @return registration time, or 0 if not available
	 */
	public long getRegistrationTime(String userId, String deviceId) {
		long result = 0;
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.GET_REGISTRATION_TIME;
			record.setUserID(userId);
			record.setDeviceID(deviceId);
			queueRequest(record);
			waitForQueuedResponse(record);
			if (record.isRetValSet()){
				result = record.getRetVal_long();
			}
		}
		return result;
	}
	

	/**
	 * Determine the note ID of the device document
	 * 
	 * @param accountId
	 * @param deviceId
	 * @return note ID of the device document, or an empty string if not available
	 */
	public String getDeviceDocNoteID(long accountId, String deviceId) {
		String result = "";
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.GET_DEVICE_DOC_NOTEID;
			record.setAccountID(accountId);
			record.setDeviceID(deviceId);
			queueRequest(record);
			waitForQueuedResponse(record);
			if (record.isRetValSet()){
				result = record.getRetVal_String();
			}
		}
		return result;
	}
	
	public boolean hasAdminData(String userId, String deviceId) {
		boolean result = false;
		if (running && !stopping) {
			TravelerDBRecord record = new TravelerDBRecord();
			record.request = TravelerDBRecord.HAS_ADMIN_DATA;
			record.setUserID(userId);
			record.setDeviceID(deviceId);
			queueRequest(record);
			waitForQueuedResponse(record);
			if (record.isRetValSet()){
				result = record.getRetVal_boolean();
			}
		}
		return result;
	}
	
	public boolean isRequestQueued(TravelerDBRecord adminRecord){
		boolean isQueued = false;
		
		if (null != adminRecord && !HADRUtil.isHADR()){
			int queueHash = queueHash(adminRecord);
			
			//Monitor the queue to make sure that another thread isn't freeing it at the same time
			synchronized (AdminDBQueue[queueHash]){
				// The queue is locked while searching so the result agrees with concurrent adds.
				// In HADR mode nothing is ever queued, so the result is false.
				isQueued = AdminDBQueue[queueHash].contains(adminRecord);
			}
		}
		return isQueued;
	}
	
	protected long getAccountId(String user) throws PersistenceException {
		long accId = UserCacheManager.getInstance().getAccountId(user);
		// no usable account id found, create a lazy default account
		if (accId == 0L || accId == -1L)
			accId = CreateDefaultUser.createDefaultLazyAccount(user);
		
		return accId;
	}
	
	/**
	 * Creates a user document.
	 * @param userid
	 * @param server
	 * @return the user document
	 */
	protected abstract Document createUserDoc(String userid, String server);

	public String determineAndroid10PWDefault(Document settingsDoc) throws NotesException {
		String android10pwTemp = "1"; // Default setting
		
		// The default "1" is replaced only when index 3 has passwords enabled and its strength is
		// not "1". Then a minimum length of 5 or more gives "5" and anything shorter gives "4".
		if ("1".equals(settingsDoc.getItemValueString(DevProfileConstants.EnablePW_Keys[3])) && !"1".equals(settingsDoc.getItemValueString(DevProfileConstants.PWStrength_Keys[3]))) 
		{			
			// Use "5" when the min length is at least 5, otherwise "4"
			int pwLength = settingsDoc.getItemValueInteger(DevProfileConstants.PWLength_Keys[3]);
			if(pwLength >= 5)
				android10pwTemp = "5";
			else
				android10pwTemp = "4";
		}
		return android10pwTemp;
	}
}
