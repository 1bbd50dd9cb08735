package com.pelrara.sync.hadr;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.servlet.ConnectionHTTPSender;
import com.pelrara.sync.servlet.ConnectionManager;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.servlet.NTSServerAck;
import com.pelrara.sync.servlet.NTSServerPing;
import com.pelrara.sync.servlet.NTSServerToServerSerializable;
import com.pelrara.sync.servlet.NTSServletPing;
import com.pelrara.sync.servlet.NTSServletSerializableBase;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;
import com.pelrara.sync.util.Version;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Abstraction of transmission of immediate data objects between servers<br><br>
 * This class provides calls to send objects to the SyncLet on remote servers.
 * The local server is not updated if specified, because the local server is not 
 * executing the SyncLet and you can call local methods directly.
 * Objects are retransmitted if any failure occurs during transmission.
 */
public final class InterServerTransport {

	/**
	 * This is null until startup and set back to null by shutdown. It is replaced only under the
	 * class lock.
	 */
	private static ISTDelayQueueRunnable istDelayQueueRunnable = null;

	/**
	 * Restrict instantiation of this utility class
	 */
	private InterServerTransport() {
	}

	/**
	 * The Inter-Server Transport delay queue runnable.
	 * This is the inner class that manages received objects going
	 * into the delay queue and starts their processing from the delay de-queue.
	 * Each dequeued object is passed to another runnable to process.
	 */
	static final class ISTDelayQueueRunnable extends DelayQueueDequeueRunnable {
		/**
		 * Constructor: default
		 */
		public ISTDelayQueueRunnable() {
			super("IST-DelQ");
		}

		/**
		 * Run method
		 */
		@Override
        public void run() {
			// Add IST onto the end of the name so that thread stack output can find the IST threads easier
			Thread.currentThread().setName(Thread.currentThread().getName() + "[IST]");
			
			super.run();
		}

		/** (non-Javadoc)
		 * @see com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable#processDequeuedObject(java.lang.Object)
		 */
		@Override
        public void processDequeuedObject(Object obj) {
			if( null == obj ) {
				if( true == XLog.isLoggable(XLog.SEVERE) )
					XLog.zIMPLerror("com.pelrara.sync.hadr", "InterServerTransport$ISTDelayQueueRunnable", "processDequeuedObject", 94,
							0, "Dequeued object was null and never should be");
			} else if(true == (obj instanceof NTSServerToServerSerializable)) {
				NTSServerToServerSerializable s2sObj = (NTSServerToServerSerializable) obj;
				
				// Kick off a runnable to process the object
				S2SRunnable s2sr = new S2SRunnable(s2sObj);
				
				// This becomes the pool thread's description, for example "Req from: 3" for
				// sending server LID 3.
				StringBuilder sb = new StringBuilder("Req from: ");
				sb.append(s2sObj.getSendingServerLID());
				
				// Run the runnable in another thread
				ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_IST, null, "SYSADMIN",  
						sb.toString(), null, false, s2sr, null, null);
			} else {
				if( true == XLog.isLoggable(XLog.WARNING) )
					XLog.zIMPLwarning("com.pelrara.sync.hadr", "InterServerTransport$ISTDelayQueueRunnable", "processDequeuedObject", 108,
							0, obj + " is of an unknown object type: " + obj.getClass().getName());
			}
		}
	}
	
	/**
	 * Protected inner class that processes an object
	 *
	 */
	protected static class S2SRunnable implements Runnable {
		final NTSServerToServerSerializable s2sObj;
		
		public S2SRunnable(NTSServerToServerSerializable s2sObj) {
			this.s2sObj = s2sObj;
		}
		
		public void run() {
			// Pass the object to the ISTransport
			InterServerTransport.objectReceived(s2sObj);
		}
	}
	
	/**
	 * Start the I/O, especially interserver communication (persistent objects)
	 */
	public static void startup() {
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "startup", 137, 0 );

		synchronized(InterServerTransport.class) {
			MainTaskUtil.setInitializationStatusMessage(null, true);
			
			// On a repeated startup, the old runnable gets up to 10 seconds to stop before it is
			// replaced, so two dequeue threads never run from this field.
			if( null != istDelayQueueRunnable ) {
				istDelayQueueRunnable.shutdown(10000);
			}

			istDelayQueueRunnable = new ISTDelayQueueRunnable();
			
			// Start up related services and shutdown thread
			istDelayQueueRunnable.startup();
			
			// Now start everything 
			ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DELQ, 
					null, null, "InterServerTransport", null, false, 
					istDelayQueueRunnable, null, null);
			
			//note: it is up to the component using the IST to start whatever it needs
		}
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "startup", 150, 0 );
	}
	
	/**
	 * Stops the I/O and waits the specified amount of time for outgoing messages to be sent.
	 * @param msTimeToWait  Amount of time to wait, in milliseconds
	 */
	public static void shutdown(long msTimeToWait) {
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "shutdown", 162, 0, 
            		"Wait up to " + msTimeToWait + "ms");
        
		long timeStart = System.currentTimeMillis();

		// The class lock is held for the whole shutdown, so a concurrent startup cannot install a
		// new runnable until the worker threads have drained or the budget is spent. handleRequest
		// and printStatus read the field without this lock.
		synchronized(InterServerTransport.class) {
			long timeRemaining = msTimeToWait;
			

			// Close the dequeue thread so that it does not process any more objects
			if( null != istDelayQueueRunnable ) {
				// The dequeue thread gets half of the budget, and the IST worker threads get
				// whatever is left after that. For example, with 10000ms the dequeue thread may
				// take up to 5000ms, and if it takes 3000ms the worker wait starts with about
				// 7000ms.
				istDelayQueueRunnable.shutdown(timeRemaining/2);
				istDelayQueueRunnable = null;
			} 

			timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);

			int countIST = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_IST);
			
			// This loop polls every 100ms. An interrupt does not end the wait; only the
			// elapsed-time budget or all IST threads finishing does.
			while(0 < countIST) {
				if( 0 < timeRemaining ) {
					try {
						if( XLog.isLoggable( XLog.FINEST ) )
							XLog.zIMPLfinest("com.pelrara.sync.hadr", "InterServerTransport", "shutdown", 180, 
									0, countIST + " IST thread(s) still need to finish: " + 
									ThreadPool.getInstance().getThreadNamesByType(11));
						
						Thread.sleep(100L);
					} catch (InterruptedException e) {
					}
				} else break; // Waited too long already, time has expired

				// Recompute time remaining...each iteration
				countIST = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_IST);
				timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
			}

			// Outputs the stack traces of the IST threads that are still running
			countIST = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_IST);
			if( 0 < countIST ) {
				int[] threadTypesIST = {ThreadPool.THREAD_TYPE_IST};
				
				Map<String,String> mapName2StackIST = ThreadPool.getInstance().getThreadStacks(threadTypesIST, null);
				
				if( false == mapName2StackIST.isEmpty())
				{
					Iterator<Map.Entry<String,String>> iter = mapName2StackIST.entrySet().iterator();
					
					while(iter.hasNext()){
						Map.Entry<String,String> token = iter.next();
						if( XLog.isLoggable( XLog.INFO ) ) {
							XLog.zIMPLinfo("com.pelrara.sync.hadr", "InterServerTransport", "shutdown", 204, 
									0, "IST thread " + token.getKey() + " was not shutdown and has stack:" + "\n" + token.getValue());
						}
					}
				}
			}
		}

		if( XLog.isLoggable( XLog.FINEST ) )
			XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "shutdown", 209, 0, 
					"Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
	}
	
	/**
	 * Enqueue an object for asynchronous processing, by the SyncLet for inter-server messaging.
	 * Typically this is from a Listener thread that wishes to dispatch another thread to 
	 * perform other commands or work
	 * @param objectDelay Numbers or milliseconds between now and future processing
	 * @param obj   Object to be queued
	 * @return true if successful, false if failure occurs (for example: SyncLet is not running)
	 */
    public static boolean handleRequest(long objectDelay, Object obj) {
		boolean success = false;

		// This returns false before startup and after shutdown, because then there is no queue to
		// accept the object.
		if (null != istDelayQueueRunnable) {
			success = istDelayQueueRunnable.enqueueObject(objectDelay, obj);
		}

		return success;
	}

	/**
	 * This is called when a NTSServerToServerSerializable object is received
	 * @param s2sObj object that was received
	 */
	public static void objectReceived(NTSServerToServerSerializable s2sObj) {
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "objectReceived", 241, 0, 
            		s2sObj + " received from " + s2sObj.getRemoteAddr().getHostAddress(), "type=" + s2sObj.getType().name());
		
		// Objects that fail address verification are dropped without any reply or log.
		if( s2sObj.verifyAndSetRemoteAddr() ) {
			// Get the tracker
			ServerCommandTracker tracker = ServerCommandTracker.getTracker(s2sObj);
			
		    switch( s2sObj.getType() ) {
		        case RESPONSE:
		            // A null tracker means nothing locally is waiting on this command, so the
		            // object is ignored.
		            if( tracker != null )
		                tracker.responseReceived(s2sObj);
		            break;
		        case ACK:   
		            if( tracker != null )
		                tracker.ackReceived(s2sObj);
		            break;
		        case UPDATE:    
		            if( tracker != null )
		                tracker.updateReceived(s2sObj);
		            break;
		        case COMMAND:   
		            // Acknowledge the receiver
		            acknowledgeSender(s2sObj);
		            // Send the object to process
		            s2sObj.process();
		            break;
                default:
                    if( true == XLog.isLoggable( XLog.SEVERE ) )
                        XLog.zIMPLerror("com.pelrara.sync.hadr", "InterServerTransport", "objectReceived", 276, 0, 
                        		"Unknown type: " + s2sObj.getType());
		    } 
		}
	}
	
	/**
	 * Sends an object from one server running SyncLet to another
	 * @param remoteTSI Remote server obj information 
	 * @param s2sObj	Specific object to send to remote server
	 */
	public static boolean sendToServer(TravelerServerInfo remoteTSI, NTSServletSerializableBase s2sObj) {
		
		boolean sendSuccessful = false;
		final String threadName = Thread.currentThread().getName();
		
		try
		{
			
			if( null != remoteTSI ) {
				// The thread name carries the target for the duration of the send, for example
				// "worker[3_tv1:443]". The finally block restores it on every path, including
				// early returns and exceptions.
				Thread.currentThread().setName( threadName + "[" + remoteTSI.getLid() + "_" + remoteTSI.getHostname() + ":" + remoteTSI.getServerPort() + "]" );
			}
			
			if(null != remoteTSI 
				&& null != s2sObj
				&& false == Dispatch.isQuitRequested()) {
				
				// Check if S2S object is version appropriate (translation: compatible with other servers)
				if(!isServerVersionNewEnough(remoteTSI, s2sObj)) {
					// Returning here skips the reachability update below, so a version mismatch
					// never marks the server unreachable. The finally block still restores the
					// thread name.
					return false;
				}
				
				// We need to set the sender on every NTSRemoteTellCommand that is sent here and 
				// is received down there
				if( true == (s2sObj instanceof NTSRemoteTellCommand) ) {
					((NTSRemoteTellCommand) s2sObj).setRequesterServer(TravelerServerInfo.getLocalServerInfo().getName());
				}

				// A ping is sent even to a server thought to be down, because pings are how a down
				// server is found to be up again.
				if(true == remoteTSI.isAlive()
						|| true == (s2sObj instanceof NTSServerPing)) {
					// We don't know if the remote server is actually accessible, so retry on failure
					for(int i=0; i<1+Configuration.NTS_INTERSERVER_COMMUNICATION_RETRY_COUNT.getInt(); i++) { // everything is retried this many times
						// A quit request stops further attempts. The send then counts as failed
						// and the server is marked unreachable.
						if(true == Dispatch.isQuitRequested())
							break; // termination requested
						
						long timeStart = System.currentTimeMillis();

						// Use a sender per IP to make it distinct (by sending object, IP...we are not overriding port)
						ConnectionHTTPSender conn = ConnectionManager.getInstance().getConnectionHTTPSender(
								remoteTSI.getIp(), remoteTSI.getServerPort());
						
						sendSuccessful = conn.sendMessage(s2sObj, false); 

						if(true == sendSuccessful) {
							// Set that we hit this
							if(true == XLog.isLoggable(Level.FINEST)) {
								StringBuilder sb = new StringBuilder();
								sb.append("sendToServer: ");
								sb.append("success after ");
								sb.append(System.currentTimeMillis() - timeStart);
								sb.append("ms");
								sb.append(", sent to ");
								sb.append(remoteTSI.toString());
								sb.append(", obj=");
								sb.append(s2sObj.toString());

								if(true == XLog.isLoggable( XLog.FINEST ))
									XLog.zIMPLfinest("com.pelrara.sync.hadr", "InterServerTransport", "sendToServer", 334, 0, sb.toString());
							}

							// Counters are keyed per target, for example
							// "InterServer.Communication.Success.Server.3_tv1" for LID 3 and host
							// tv1.
							Stats.inc("InterServer.Communication.Success.Server." + remoteTSI.getLid() + "_" + remoteTSI.getHostname());

							break;
						} 
						else {
							// Set that we hit this
							if(true == XLog.isLoggable(Level.FINE)) {
								StringBuilder sb = new StringBuilder();
								sb.append("sendToServer: ");
								sb.append("failure");
								sb.append(" after ");
								sb.append(System.currentTimeMillis() - timeStart);
								sb.append("ms");
								sb.append(", sent to ");
								sb.append(remoteTSI.toString());
								sb.append(", obj=");
								sb.append(s2sObj.toString());
								if(true == XLog.isLoggable( XLog.FINE ))
									XLog.zIMPLfine("com.pelrara.sync.hadr", "InterServerTransport", "sendToServer", 347, 0, sb.toString());
							}

							Stats.inc("InterServer.Communication.Failure.Server." + remoteTSI.getLid() + "_" + remoteTSI.getHostname());
						}
					}
				} else {
					// Do not retry if the TSI is down, the admins know about, we track the last
					// status of the remote TSI and we will detect if it is up again eventually

					if(true == XLog.isLoggable(Level.FINEST)) {
						StringBuilder sb = new StringBuilder();
						sb.append("sendToServer: ");
						sb.append("not sent to offline server");
						sb.append(", ");
						sb.append(remoteTSI.toString());
						sb.append(", obj=");
						sb.append(s2sObj.toString());
						if(true == XLog.isLoggable( XLog.FINEST ))
							XLog.zIMPLfinest("com.pelrara.sync.hadr", "InterServerTransport", "sendToServer", 360, 0, sb.toString());
					}
				}
			}
	
			// Set the remote TSI as unreachable, we tried to send it
			if(false == sendSuccessful
					&& null != remoteTSI) { 
				remoteTSI.setServerReachable(false);
			}
		}
		catch(Exception e)
		{
			if( true == XLog.isLoggable(XLog.SEVERE) )
				XLog.zIMPLerror("com.pelrara.sync.hadr", "InterServerTransport", "sendToServer", 
						373, 0, "Failed to send "
						+ s2sObj + " to server " + remoteTSI, e);
		}
		finally
		{
			Thread.currentThread().setName( threadName );
		}
		
		return sendSuccessful;
	}
		
	/**
	 * Sends an object from the servlet to a specific server in the cluster.
	 * @param remoteTSI TravelerServerInfo object pertaining to the remoteServer
	 * @param s2sObj ServerToServerSerializable object being sent to the remote server
	 */
	public static boolean sendToServlet(TravelerServerInfo remoteTSI, NTSServletSerializableBase s2sObj) {
		
		boolean sendSuccessful = false;
		final String threadName = Thread.currentThread().getName();
		
		try
		{
			
			if( null != remoteTSI ) {
				Thread.currentThread().setName( threadName + "[" + remoteTSI.getLid() + "_" + remoteTSI.getHostname() + ":" + remoteTSI.getServletPort() + "]" );
			}
			
			// A servlet port of 0 means there is nothing to send to. The call returns false, and
			// the servlet is then marked unreachable below.
			if((null != remoteTSI 
					 && 0L != remoteTSI.getServletPort())
				&& null != s2sObj
				&& false == Dispatch.isQuitRequested()) {
				
				// Check if S2S object is version appropriate (translation: compatible with other servers)
				if(!isServerVersionNewEnough(remoteTSI, s2sObj)) {
					return false;
				}
				
				// We need to set the sender on every NTSRemoteTellCommand that is sent here and 
				// is received down there
				if( true == (s2sObj instanceof NTSRemoteTellCommand) ) {
					((NTSRemoteTellCommand) s2sObj).setRequesterServer(TravelerServerInfo.getLocalServerInfo().getName());
				}
				
				if( true == remoteTSI.isAlive()
						|| true == (s2sObj instanceof NTSServerPing)
						|| true == (s2sObj instanceof NTSServletPing)) {
					// We don't know if the remote server is actually accessible, so retry on failure
					for(int i=0; i<1+Configuration.NTS_INTERSERVER_COMMUNICATION_RETRY_COUNT.getInt(); i++) { // everything is retried this many times
						if(true == Dispatch.isQuitRequested())
							break; // termination requested
						
						long timeStart = System.currentTimeMillis();

						// Use a sender per IP to make it distinct (by sending object, IP...we are not overriding port)
						ConnectionHTTPSender conn = ConnectionManager.getInstance().getConnectionHTTPSender(
								remoteTSI.getIp(), remoteTSI.getServletPort());
						
						sendSuccessful = conn.sendMessage(s2sObj, false); 

						if(true == sendSuccessful) {
							// Set that we hit this
							if(true == XLog.isLoggable(Level.FINEST)) {
								StringBuilder sb = new StringBuilder();
								sb.append("sendToServlet: ");
								sb.append("success after ");
								sb.append(System.currentTimeMillis() - timeStart);
								sb.append("ms");
								sb.append(", sent to ");
								sb.append(remoteTSI.toString());
								sb.append(", obj=");
								sb.append(s2sObj.toString());

								if(true == XLog.isLoggable( XLog.FINEST ))
									XLog.zIMPLfinest("com.pelrara.sync.hadr", "InterServerTransport", "sendToServlet", 436, 0, sb.toString());
							}

							Stats.inc("InterServer.Communication.Success.Servlet." + remoteTSI.getLid() + "_" + remoteTSI.getHostname());

							break;
						} 
						else {
							// Set that we hit this
							if(true == XLog.isLoggable(Level.FINE)) {
								StringBuilder sb = new StringBuilder();
								sb.append("sendToServlet: ");
								sb.append("failure");
								sb.append(" after ");
								sb.append(System.currentTimeMillis() - timeStart);
								sb.append("ms");
								sb.append(", sent to ");
								sb.append(remoteTSI.toString());
								sb.append(", obj=");
								sb.append(s2sObj.toString());
								if(true == XLog.isLoggable( XLog.FINE ))
									XLog.zIMPLfine("com.pelrara.sync.hadr", "InterServerTransport", "sendToServlet", 449, 0, sb.toString());
							}

							Stats.inc("InterServer.Communication.Failure.Servlet." + remoteTSI.getLid() + "_" + remoteTSI.getHostname());
						}
					}
				} else {
					// Do not retry if the TSI is down, the admins know about, we track the last
					// status of the remote TSI and we will detect if it is up again eventually

					if(true == XLog.isLoggable(Level.FINEST)) {
						StringBuilder sb = new StringBuilder();
						sb.append("sendToServlet: ");
						sb.append("not sent to offline server");
						sb.append(", ");
						sb.append(remoteTSI.toString());
						sb.append(", obj=");
						sb.append(s2sObj.toString());
						if(true == XLog.isLoggable( XLog.FINEST ))
							XLog.zIMPLfinest("com.pelrara.sync.hadr", "InterServerTransport", "sendToServlet", 462, 0, sb.toString());
					}
				}
			}
	
			// Set the remote TSI servlet as unreachable, we tried to send it
			if(false == sendSuccessful
					&& null != remoteTSI) { 
				remoteTSI.setServletReachable(false);
			}
		}
		catch(Exception e)
		{
			if( true == XLog.isLoggable(XLog.SEVERE) )
				XLog.zIMPLerror("com.pelrara.sync.hadr", "InterServerTransport", "sendToServlet", 475, 0, 
						"Failed to send " + s2sObj + " to servlet " + remoteTSI, e);
		}
		finally
		{
			Thread.currentThread().setName( threadName );
		}
		
		return sendSuccessful;
	}

	private static boolean isServerVersionNewEnough(TravelerServerInfo remoteTSI, NTSServletSerializableBase s2sObj) {
		boolean isTSIVersionNewEnough = true;

		// Version of the other TSI will be found by looking at it's build level
		String buildLevelFourDigits = Version.getFirstDigitsOfVersion(remoteTSI.getBuildLevel(), 4);

		/*
		 * Some servers have empty build levels, 
		 * so we wont prevent them from receiving the updates.
		 */
		if (buildLevelFourDigits != null && !buildLevelFourDigits.isEmpty()) {
			// The send is allowed only when the remote build is at or above the version the object
			// was added in, comparing the first four version digits. A null or empty build level
			// always passes.
			isTSIVersionNewEnough = Version.versionCompare(s2sObj.getVersionAdded(), buildLevelFourDigits) <= 0;
		}

		if(!isTSIVersionNewEnough && XLog.isLoggable(XLog.FINEST)) {
			StringBuilder sb = new StringBuilder();
			sb.append("Server is not new enough (it must be at least ");
			sb.append(s2sObj.getVersionAdded());
			sb.append(") to support ");
			sb.append(s2sObj.getClass());
			sb.append(", so ");
			sb.append(s2sObj);
			sb.append(" will not be sent.  ");
			sb.append(remoteTSI);
			XLog.zIMPLfinest("com.pelrara.sync.hadr", "InterServerTransport", "isServerVersionNewEnough", 507, 0, sb.toString());
		}
		return isTSIVersionNewEnough;
	}
	
	/**
	 * Sends an object from one server running SyncLet to another
	 * @param remoteTSI Remote server obj information 
	 * @param tracker	Command tracker, as identified, indicated may be null
	 * @param command	Specific TransportSerializableNoReceiver command object. 
	 * 					May not be null.
	 */
	public static boolean sendCommandToServer(TravelerServerInfo remoteTSI, NTSServerToServerSerializable command, ServerCommandTracker tracker) {
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "sendCommandToServer", 527, 0,
            		remoteTSI.getName(), "command=" + command, "tracker=" + tracker );

        boolean success;
        
		if( null != tracker ) {
			// The tracker's monitor is held until every server has been recorded and allSent is
			// called. Threads that synchronize on the tracker, such as the waiter in
			// sendFromServlet and the blocking listener's notifyAll, therefore see a complete
			// server list.
			synchronized( tracker ) {
				success = sendToServer(remoteTSI, command);
				tracker.addServer(remoteTSI, success);
				tracker.allSent();
			}
		} else 
			success = sendToServer(remoteTSI, command);
        
        return success;
	}

	/**
	 * Sends an object from one server running SyncLet to them for delivery to another server
	 * @param remoteTSI Remote server obj information
	 * @param tracker	Command tracker, as identified, indicated may be null
	 * @param command	Specific TransportSerializableNoReceiver command object. 
	 * 					May not be null. 
	 */
	public static boolean sendCommandToServlet(TravelerServerInfo remoteTSI, 
			NTSServerToServerSerializable command, ServerCommandTracker tracker) {
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "sendCommandToServlet", 558, 0,
            		remoteTSI.getName(), "command=" + command, "tracker=" + tracker );

        boolean success;
        
		if( null != tracker ) {
			synchronized( tracker ) {
				success = sendToServlet(remoteTSI, command);
				tracker.addServer(remoteTSI, success);
				tracker.allSent();
			}
		} else 
			success = sendToServlet(remoteTSI, command);
        
        return success;
	}
	
	/**
	 * Sends an object from one server running SyncLet to all servers
	 * @param tracker	Command tracker, as identified, indicated may be null
	 * @param command	Specific TransportSerializableNoReceiver command object. 
	 * 					May not be null. 
	 */
	public static void sendToAllServers(NTSServerToServerSerializable command, ServerCommandTracker tracker) {
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "sendToAllServers", 586, 0, 
            		"command=" + command, "tracker=" + tracker );

		if( null != tracker ) {
			synchronized( tracker ) {
				//send to each server and update tracker
				for( TravelerServerInfo tsi : TravelerServerInfo.getServers()  )  {
					boolean success = sendToServer(tsi, command);
					tracker.addServer(tsi, success);
				}
				tracker.allSent();
			}
		} else 
			//do not obtain lock and just send to all servers
			for( TravelerServerInfo tsi : TravelerServerInfo.getServers()  )  {
				sendToServer(tsi, command);
			}
	}
	
	public static ServerCommandTracker sendToAllServers(NTSServerToServerSerializable command) {
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "sendToAllServers", 617, 0, 
            		"command=" + command );

        // A tracker is created only for commands. For anything else null is returned, and sends go
        // out without locking or tracking.
        ServerCommandTracker tracker = command.isCommand() ? new ServerCommandTracker( command ): null;
        
        sendToAllServers(command, tracker);
        
		return tracker;
	}

	/**
	 * Sends object to all other servers other than itself
	 * @param command	Specific TransportSerializableNoReceiver command object. 
	 * @param tracker	Command tracker, as identified, indicated may be null
	 */
	public static void sendToOtherServers(NTSServerToServerSerializable command, ServerCommandTracker tracker) {
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "sendToOtherServers", 634, 0, 
            		"command=" + command, "tracker=" + tracker );  

        long myLid = TravelerServerInfo.getLocalServerInfo().getLid();
		
		if( null != tracker ) {
			synchronized( tracker ) {
				//send to each server and update tracker
				for( TravelerServerInfo tsi : TravelerServerInfo.getServers()  )  {
					// The local server is never sent to. For a ping it is marked reachable
					// directly, so local health logic still counts it as available.
					if( myLid != tsi.getLid() ) { 
						boolean success = sendToServer(tsi, command);
						tracker.addServer(tsi, success);
					} else if( command instanceof NTSServerPing ) {
						// Make sure that this gets set to reachable so that the local health service task
						//  will mark this server as available
						tsi.setServerReachable(true);
					}
				}
				tracker.allSent();
			}
		} else 
			//do not obtain lock and just send to all servers
			for( TravelerServerInfo tsi : TravelerServerInfo.getServers()  )  {
				if( myLid != tsi.getLid() ) { 
					sendToServer(tsi, command);
				} else if( command instanceof NTSServerPing ) {
					// Make sure that this gets set to reachable so that the local health service task
					//  will mark this server as available
					tsi.setServerReachable(true);
				}
			}
	}
	

	/**
	 * Send object to all other servlets in the cluster.
	 * @param command	Specific TransportSerializableNoReceiver command object. 
	 * @param tracker	Command tracker, as identified, indicates may be null
	 */
	public static void sendToAllServlets(NTSServerToServerSerializable command, ServerCommandTracker tracker) {
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "sendToAllServlets", 682, 0, 
            		"command=" + command, "tracker=" + tracker );

		if( null != tracker ) {
			synchronized( tracker ) {
				//send to each server and update tracker
				for( TravelerServerInfo tsi : TravelerServerInfo.getServers()  )  {
					boolean success = sendToServlet(tsi, command);
					tracker.addServer(tsi, success);
				}
				tracker.allSent();
			}
		} else 
			//do not obtain lock and just send to all servers
			for( TravelerServerInfo tsi : TravelerServerInfo.getServers()  )  {
				sendToServlet(tsi, command);
			}
	}
	
	/**
	 * Sends a specific object to all servers other than the local one.
	 * @param command	Specific TransportSerializableNoReceiver command object. 
	 * 					May not be null.  
	 */
	public static ServerCommandTracker sendToOtherServers(NTSServerToServerSerializable command) {
        ServerCommandTracker tracker = command.isCommand() ? new ServerCommandTracker( command ): null;
		sendToOtherServers(command, tracker);
		return tracker;
	}
	

	/**
	 * Sends a specific object from one servlet to all other servlets in the cluster.
	 * @param command	Specific TransportSerializableNoReceiver command object. 
	 *                  May not be null.  
	 */
	public static ServerCommandTracker sendToAllServlets(NTSServerToServerSerializable command) {
        ServerCommandTracker tracker = command.isCommand() ? new ServerCommandTracker( command ): null;
		sendToAllServlets(command, tracker);
		return tracker;
	}

	/**
	 * This method is called from the servlet part of the application to send
	 * a remote tell command to the servers and to wait so long (configurable amount of time) for
	 * the command to be acknowledged that it is running
	 * via a blocking socket.
	 * @param remoteTell	REMOTE TELL command
	 * @return tracker		Command tracker (if null, then there was an error sending)
	 */
	public static ServerCommandTracker sendFromServlet(NTSRemoteTellCommand remoteTell)
	{
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "sendFromServlet", 741, 0, 
            		"remoteTell=" + remoteTell );
        
        ServerCommandTracker tracker = sendFromServlet( remoteTell, getBlockingCommandCompleteListener() );
        
        if( XLog.isLoggable( XLog.FINEST ) )
			XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "sendFromServlet", 743, 0, 
					"remoteTell=" + remoteTell, "tracker=" + tracker );
		return tracker;
	}

	/**
	 * This method is called from the servlet part of the application to send
	 * a remote tell command to the servers and to wait so long (configurable amount of time) for
	 * the command to be acknowledged that it is running.
	 * This method uses an executing thread performing the command to notify on another thread
	 * @param remoteTell	REMOTE TELL command
	 * @param ccListener	Listener for a command to complete
	 * @return tracker		Command tracker (if null, then there was an error sending)
	 */
	public static ServerCommandTracker sendFromServlet(NTSRemoteTellCommand remoteTell, CommandCompleteListener ccListener)
	{
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "sendFromServlet", 760, 0, 
            		"remoteTell=" + remoteTell );

        // The listener is attached before sending, so responses to this command can be routed back
        // to the servlet and completion can wake the waiter.
        remoteTell.setSentByServlet(ccListener);
        
		ServerCommandTracker tracker = null;
		
		if(false == Dispatch.isQuitRequested()) {
			// A servlet-originated command always goes to the local server first, through its
			// server port.
			TravelerServerInfo remoteTSI = TravelerServerInfo.getLocalServerInfo();
			tracker = new ServerCommandTracker(remoteTell);
			boolean sent = sendCommandToServer(remoteTSI, remoteTell, tracker);
			//now that we know how many servers were sent, wait till response received
			if (sent) {
				synchronized (tracker) {
					// wait may wake from commandComplete's notifyAll, from the timeout, or
					// spuriously. The loop re-checks isAllDone each time. In Java a timeout of 0
					// waits until notified.
					while (!Dispatch.isQuitRequested() && (!tracker.isAllDone()))
						//most likely this "wait" is being executed in the 
						//context of an admin or user / client servlet command request
						try {
							tracker.wait(remoteTell.getTimeout());
							if (Dispatch.isQuitRequested()) {
	                            if( XLog.isLoggable( XLog.FINE ) )
	                                XLog.zIMPLfine( "com.pelrara.sync.hadr", "InterServerTransport", "sendFromServlet", 783, 0, 
	                                		"Quit Requested. Traveler API Tracker for " + remoteTell + " will terminate" );
								// Marking the tracker as quitting makes getResponseCode and
								// getResponseCodes report service unavailable instead of a
								// timeout.
								tracker.setQuitting(true);
							}
						} catch (Exception e) {
						}
				}
			}
		}

        if( XLog.isLoggable( XLog.FINEST ) )
			XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "sendFromServlet", 796, 0, 
					"remoteTell=" + remoteTell, "tracker=" + tracker, "quit requested=" + Dispatch.isQuitRequested() );
		return tracker;
	}
	
	/**
	 * Delivers a response to the sender of the request object.
	 * 
	 * @param s2sReqObj  The object that requested the response (has info as to who sent the request)
	 * @param s2sRspObj  The object that is the response to the request
	 * @return true if the response was sent successfully
	 */
	public static boolean respondToSender(NTSServerToServerSerializable s2sReqObj, NTSServerToServerSerializable s2sRspObj) {
		if( true == XLog.isLoggable( XLog.FINEST ) )
			XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "respondToSender", 812, 
					0, s2sReqObj, s2sRspObj );
		
		boolean success = false;
		
		// Get sending server info
		TravelerServerInfo remoteTSI = s2sReqObj.getSendingServerInfo();

		// Send directly to the servlet if sent from the servlet
		if(true == s2sReqObj.isSentByServlet())
		{
			s2sRspObj.setSentByLocalServer();
			// Respond to client
			success = sendToServlet(remoteTSI, s2sRspObj);

		} else if ( true == remoteTSI.isLocalServer() ) {
			// Otherwise, send to the local server
			s2sRspObj.setSentByLocalServer();
			//Require the server processes it
			success = sendToServer(remoteTSI, s2sRspObj);
		}
		else {
			//Respond to server
			success = sendToServer(remoteTSI, s2sRspObj);
			
			//if we were unable to reach the server, check health
			if( false == remoteTSI.isAlive() ) {
				// Check the server's last accessible time in the database (the last time it got it's heartbeat)
				TravelerServerInfo.checkServerHealthFromDB(remoteTSI.getLid());
			}
		}

		if( true == XLog.isLoggable( XLog.FINEST ) )
			XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "respondToSender", 837, 
					0, success );
		
		return success;
	}
	
	/**
	 * Acknowledge the sender
	 * @param s2sReqObj S2S object that needs the response acknowledged
	 * @return boolean indicating successful send
	 */
	private static boolean acknowledgeSender(NTSServerToServerSerializable s2sReqObj) {
		// Send an ack back
		NTSServerAck ack = new NTSServerAck(s2sReqObj);
		// The ack takes the same routing as a response, so a servlet-originated command is
		// acknowledged at the servlet.
		return respondToSender(s2sReqObj, ack);
	}
	
	/**
	 * Returns the CommandCompleteListener that allows a blocking condition by simply
	 * having the "commandComplete" call notify all on the received tracker
	 * @return commandCompleteListener
	 */
	private static CommandCompleteListener getBlockingCommandCompleteListener() {
		
		// Only commandComplete acts. The response, update and ack callbacks are deliberately empty
		// because the waiter reads the results from the tracker itself.
		return new CommandCompleteListener() {
			@Override
			public void responseReceived(ServerCommandTracker tracker, 
					TravelerServerInfo tsi, NTSServerToServerSerializable response) {
			}

			@Override
			public void updateReceived(ServerCommandTracker tracker, 
					TravelerServerInfo tsi, NTSServerToServerSerializable update) {
			}

			@Override
			public void ackReceived(ServerCommandTracker tracker, 
					TravelerServerInfo tsi) {
			}

			@Override
			public void commandComplete(ServerCommandTracker tracker) {
		        if( XLog.isLoggable( XLog.FINEST ) )
		            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "commandComplete", 854, 
		            		0, "tracker=" + tracker );	

		        synchronized(tracker) {
					// notifyAll requires holding the tracker's monitor; without the synchronized
					// block it throws IllegalMonitorStateException. This wakes the wait loop in
					// sendFromServlet.
					tracker.notifyAll();
				}
			}
		};
	}

	/**
	 * Returns the hex response code based on the results in this tracker when
     *     called from a client interface.
	 * @param tracker The tracker for the command.  
	 * @param cmd     The command name.  Usually it is class.method.
	 * @return result    
	 *         result[0] will be
	 *             500    Internal Server Error
	 *             503    Service Unavailable
	 *             100    Command still running
	 *             101    Timeout
	 *         otherwise   Correct response code
	 *         result[1]
	 *             Readable message
	 */
	public static String[] getResponseCode(ServerCommandTracker tracker, String cmd)
	{
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCode", 893, 
            		0, "tracker=" + tracker, "cmd=" + cmd );

    	if( null == tracker )
    	{
            if( XLog.isLoggable( XLog.FINEST ) )
                XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCode", 896, 
                		0,  "cmd=" + cmd, "unexpected exception, tracker is null" );
    		return new String[] { Integer.toString(500), "Internal Server Error" };
    	}
    	
    	if (tracker.isQuitting())
    	{
            if( XLog.isLoggable( XLog.FINEST ) )
                XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCode", 902, 
                		0,  "cmd=" + tracker.getCommand(), "Service Unavailable" );
    		return new String[] { Integer.toString(AdminConstants.ERROR_SERVICE_UNAVAILABLE), "Service Unavailable" };
    	}
    	
    	int acks = tracker.getAckedServers().size();
    	int resp = tracker.getRespondedServers().size();
    	int ntfd = tracker.getNotifiedServers().size();
    	
    	//if it was notified to at least one server (it should have)...
    	// and none have responded or acknowledged, then timeout
    	if(ntfd > 0 && acks == 0 && resp == 0)
    	{
            if( XLog.isLoggable( XLog.FINEST ) )
                XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCode", 911, 
                		0,  tracker.getCommand() + " has timed out" );
    		return new String[] { Integer.toString(AdminConstants.ERROR_CMD_TIMEOUT), "Command timed out" };
    	}
    	
    	//If we didn't get a response, and we got and ack we are waiting on the server
    	if (resp == 0 && acks > 0)
    	{
            if( XLog.isLoggable( XLog.FINEST ) )
                XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCode", 917, 
                		0,  tracker.getCommand() + " is still running" );
    		return new String[] { Integer.toString(AdminConstants.ERROR_CMD_RUNNING), "Command still running on server" };
    	}
    	
    	//We must have at least one response, return the response of one of the servers
    	if (resp > 0)
    	{
    		// Only the first responded server in the set's iteration order is reported. Each
    		// response is cast to NTSRemoteTellCommand, so responses are expected to be of that
    		// type.
    		TravelerServerInfo server = tracker.getRespondedServers().iterator().next();
    		NTSRemoteTellCommand response = (NTSRemoteTellCommand) tracker.getServerResponse(server);
	    	int code = response.getRc();
			String message = "";
			// return code 13 keeps the response text unaltered
			if (AbstractAddinCommand.MESSAGE_BYTE_ARRAY_STRING == code) {
				message = response.getResponseText() != null ? response.getResponseText() : "";
			} else {
				// Every carriage return is removed, so "a\r\nb" becomes "a\nb". Text for the
				// byte-array-string code must stay intact character for character, so it is left
				// unchanged.
				message = response.getResponseText() != null ? response.getResponseText().replaceAll("(\r)","") : "";
			}
            if( XLog.isLoggable( XLog.FINEST ) )
                XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCode", 936, 
                		0,  "cmd=" + cmd, "code=" + response.getRc(), "message=" + message );		    	
	    	return new String[] { Integer.toString(code), message };
    	}
    	
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCode", 940, 
            		0,  "cmd=" + cmd, "unexpected exception" );
		return new String[] { Integer.toString(500), "Internal Server Error" };    	
	}
	


	/**
	 * Returns the hex response codes based on the results in this tracker when
     *     called from a client interface.
	 * @param tracker The tracker for the command.  
	 * @param cmd     The command name.  Usually it is class.method.
	 * @return result    
	 *         result[i][0] will be
	 *             500    Internal Server Error
	 *             503    Service Unavailable
	 *             100    Command still running
	 *             101    Timeout
	 *         otherwise   Correct response code
	 *         result[i][1]
	 *             Readable message
	 */
	public static String[][] getResponseCodes(ServerCommandTracker tracker, String cmd)
	{
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLentering( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCodes", 954, 
            		0, "tracker=" + tracker, "cmd=" + cmd );

    	// The early exits return a single row, unlike the per-server array built below.
    	if( null == tracker )
    	{
            if( XLog.isLoggable( XLog.FINEST ) )
                XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCodes", 957, 
                		0,  "cmd=" + cmd, "unexpected exception, tracker is null" );
    		return new String[][] {{ Integer.toString(500), "Internal Server Error" }};
    	}
    	
    	if (tracker.isQuitting())
    	{
            if( XLog.isLoggable( XLog.FINEST ) )
                XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCodes", 963, 
                		0,  "cmd=" + tracker.getCommand(), "Service Unavailable" );
    		return new String[][] {{ Integer.toString(AdminConstants.ERROR_SERVICE_UNAVAILABLE), "Service Unavailable" }};
    	}
    	
    	int acks = tracker.getAckedServers().size();
    	int resp = tracker.getRespondedServers().size();
    	int ntfd = tracker.getNotifiedServers().size();
    	
    	//if it was notified to at least one server (it should have)...
    	// and none have responded or acknowledged, then timeout
    	if(ntfd > 0 && acks == 0 && resp == 0)
    	{
            if( XLog.isLoggable( XLog.FINEST ) )
                XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCodes", 973, 
                		0,  tracker.getCommand() + " has timed out" );
    		return new String[][] {{ Integer.toString(AdminConstants.ERROR_CMD_TIMEOUT), "Command timed out" }};
    	}
    	
    	//If we didn't get a response, and we got and ack we are waiting on the server
    	if (resp == 0 && acks > 0)
    	{
            if( XLog.isLoggable( XLog.FINEST ) )
                XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCodes", 979, 
                		0,  tracker.getCommand() + " is still running" );
    		return new String[][] {{ Integer.toString(AdminConstants.ERROR_CMD_RUNNING), "Command still running on server" }};
    	}
    	
    	//We must have at least one response, return the responses of all the servers
    	if (resp > 0)
    	{
    		String message = "";
    		// There is one row per server in the tracker, but only servers that responded are
    		// filled, in iteration order. With 3 servers and 2 responses, the third row stays
    		// null.
    		String[][] returnCodes = new String[tracker.numbOfServers()][2];
    		int i = 0;
    		for (final Iterator<TravelerServerInfo> it = tracker.getRespondedServers().iterator(); it.hasNext();) {
    		
	    		TravelerServerInfo server = it.next();
	    		NTSRemoteTellCommand response = (NTSRemoteTellCommand) tracker.getServerResponse(server);
		    	int code = response.getRc();
				// return code 13 keeps the response text unaltered
				if (AbstractAddinCommand.MESSAGE_BYTE_ARRAY_STRING == code) {
					message = response.getResponseText() != null ? response.getResponseText() : "";
				} else {
					message = response.getResponseText() != null ? response.getResponseText().replaceAll("(\r)","") : "";
				}
				
				returnCodes[i][0] = Integer.toString(code);
				returnCodes[i][1] = message;
				i++;				
    		} //end for
    		
    		return returnCodes;
    	} // end if
    	
        if( XLog.isLoggable( XLog.FINEST ) )
            XLog.zIMPLexiting( "com.pelrara.sync.hadr", "InterServerTransport", "getResponseCodes", 1013, 
            		0,  "cmd=" + cmd, "unexpected exception" );
		return new String[][] {{ Integer.toString(500), "Internal Server Error" }};    	
	}

	
	/**
	 * Sends and API request from the client servlet and waits for the response
	 * @param command - the command to send
	 * @param dnName - optional dnName to indicate who is making the request
	 * @return returns code and message array (can be null)
	 * @throws DaoException 
	 */
	public static String[] sendRemoteTCFromServlet(String command, String dnName, AbstractAddinCommand addinCommand) throws DaoException {
		long timeWait = Configuration.NTS_TELL_COMMAND_WAIT_TIME.getLong();
		int code = AdminConstants.ERROR_CMD_RUNNING;
		String[] codeAndMessage = new String[2];
		
		NTSRemoteTellCommand remoteTellMove = new NTSRemoteTellCommand(
				addinCommand, command, dnName, RestUtil.getLocaleFromHttpHeader(), null);
		
		ServerCommandTracker tracker = sendFromServlet(remoteTellMove);
		
		// Polls happen once per second while budget remains. For example, a 5000ms wait polls with
		// 5000, 4000, 3000, 2000 and 1000ms left, then exits with 0. A budget of zero or less
		// polls nothing.
		while(timeWait > 0) {
			codeAndMessage = RestUtil.getResponseCode(tracker, "Client: AddinExecute");
			code = Integer.parseInt(codeAndMessage[0]);
			if (code != AdminConstants.ERROR_CMD_RUNNING)
				break; // we're not waiting anymore
			try {
				if( XLog.isLoggable( XLog.FINER ) )
					XLog.zIMPLfiner( "com.pelrara.sync.hadr", "InterServerTransport", "sendRemoteTCFromServlet", 1037, 
							0, "Waiting for " + timeWait + "ms for " + command );
				
				Thread.sleep(1000);
				timeWait -= 1000;			
			} catch (InterruptedException e) {}
			
			//quit requested, exit loop
			if( Dispatch.isQuitRequested() ) {
				break;
			}
		}
		
		// The command was still running after the whole wait time, so time it out
		if (timeWait <= 0) {
			throw new DaoException("Command timed out");
		}
		
		//all done, return code and message
		return codeAndMessage;
    }
	
	
	/**
	 * "Wait" for the tracker to have all of the servers respond.
	 * @param tracker - the tracker to wait for the read on
	 * @param waitInterval - time in milliseconds between checks of the tracker
	 * @return returns code and message array
	 */
	public static String[] trackerWaitForResponse(ServerCommandTracker tracker, long waitInterval) {
		long timeWait = Configuration.NTS_TELL_COMMAND_WAIT_TIME.getLong();
		int code = AdminConstants.ERROR_CMD_RUNNING;
		String[] codeAndMessage = new String[2];
		
		// The first pass always sleeps before the first poll, because code starts as "running". A
		// waitInterval of zero or less never drains the budget, so the loop then ends only on a
		// final code or a quit.
		while(timeWait > 0) {
			//Break out of loop if response is ready
			if (code != AdminConstants.ERROR_CMD_RUNNING)   
			{
				if (XLog.isLoggable( XLog.INFO ))
					XLog.zIMPLinfo("com.pelrara.sync.hadr", "InterServerTransport", "trackerWaitForResponse", 1088, 
							0, "Break code=" + code);
				
				break; // we're not waiting anymore
			}
			
			//We can get busy waiting...
			try {
				if( XLog.isLoggable( XLog.FINER ) )
					XLog.zIMPLfiner( "com.pelrara.sync.hadr", "InterServerTransport", "trackerWaitForResponse", 1077, 
							0, "Waiting for " + waitInterval + "ms" );
				
				Thread.sleep(waitInterval);
				timeWait -= waitInterval;			
			} catch (InterruptedException e) {}
			
			codeAndMessage = getResponseCode(tracker, "Client: AddinExecute");
			code = Integer.parseInt(codeAndMessage[0]);
			
			//quit requested, exit loop
			if( Dispatch.isQuitRequested() ) {
				break;
			}
		}
		
		//time out so return timeout code
		if (timeWait <= 0) { 
			codeAndMessage[0] = String.valueOf(AdminConstants.ERROR_CMD_TIMEOUT);
		}
		
		//all done, return code and message
		return codeAndMessage;
    }
	
	/**
	 * "Wait" for the tracker to have all of the servers respond.
	 * @param tracker - the tracker to wait for the read on
	 * @return returns code and message array for each server in tracker.
	 */
	public static String[][] trackersWaitForResponse(ServerCommandTracker tracker) {
		long timeWait = Configuration.NTS_TELL_COMMAND_WAIT_TIME.getLong();
		String[][] codesAndMessages = new String[tracker.numbOfServers()][2];

		boolean timeOut = false;
		while(!timeOut) {

			try {
				if( XLog.isLoggable( XLog.FINER ) )
					XLog.zIMPLfiner( "com.pelrara.sync.hadr", "InterServerTransport", "trackersWaitForResponse", 1117, 
							0, "Waiting for " + timeWait + "ms." );

				// Each pass sleeps 1000ms before checking, so even a tracker that is already
				// complete is read after at least one second.
				Thread.sleep(1000);
				timeWait = timeWait - 1000;		
			} catch (InterruptedException e) {}

			//quit requested, or response is ready
			boolean quit = Dispatch.isQuitRequested();
			// Every exit (quit, budget spent, or all servers responded) returns the result of
			// getResponseCodes for the tracker.
			if( quit || timeWait <= 0 || tracker.haveAllServersResponded() ) {
				if (!quit && timeWait <= 0)  //Has timed out
				{
					codesAndMessages[0][0] = String.valueOf(AdminConstants.ERROR_CMD_TIMEOUT);
				}
					
				return getResponseCodes(tracker, "Client: AddinExecute");
			}
		}

		return codesAndMessages;
	}
	
	public static Object responseToObject(String[] codeAndMessage) {
		ObjectInput in = null;
		
		try {   
			ByteArrayInputStream bis = 
				new ByteArrayInputStream(codeAndMessage[1].getBytes("ISO8859_1"));
			
			try {
			    in = new ObjectInputStream(bis);
			    
			    return in.readObject();
			} catch (Exception e) {
				 if ( true == XLog.isLoggable(XLog.SEVERE) )
					 XLog.zIMPLerror("com.pelrara.sync.hadr", "InterServerTransport", "responseToObject", 
							 1164, 0, e.getMessage());
			} finally {
			    try {
			      if (in != null) {
			        in.close();
			      }
			    } catch (IOException ex) {
			      // ignore close exception
			    }
			}
		 } catch (Exception e) {
			 if ( true == XLog.isLoggable(XLog.SEVERE) )
				 XLog.zIMPLerror("com.pelrara.sync.hadr", "InterServerTransport", "responseToObject", 
						 1183, 0, e.getMessage());
		 }
		
		// Any failure gives null. This includes a missing message element, a bad stream, or an
		// unknown class, and each is logged only at SEVERE.
		return null;
	}
	/** Output status to the command
	 * 
	 * @param tellCmd	The command receiving the status output
	 */
	public static void printStatus(AbstractAddinCommand tellCmd)
	{
		// This does nothing when the transport is not started.
		if( null != istDelayQueueRunnable )
			istDelayQueueRunnable.printStatus(tellCmd);
	}
}
