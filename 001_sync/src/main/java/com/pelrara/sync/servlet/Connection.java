/*
 * Holds the state shared by HTTP and TCP connections (socket channel, user, device, action bits
 * and keys) and the shutdown logic common to both, while subclasses supply sendMessage. The first
 * shutdown call closes any channel, unregisters from ConnectionManager when registered and not
 * already unregistered, and decrements the connection stat; later calls just log. When the
 * response action bits hold 0x800 or 0x1000, or 0x40 with a positive syncWait, shutdown flags post
 * processing, which marks the device's listener disconnected and notifies the push server and, for
 * non-SMS listeners, the state controller. A caller passing false to shutdown must call
 * shutdownPostProcessing itself afterward.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.StateController;
import com.pelrara.sync.util.Stats;

import java.nio.channels.SocketChannel;

/**
 * The base representation of a connection (HTTP or TCP)
 */
public abstract class Connection {

	public static final int TYPE_ALL = 0;
	public static final int TYPE_HTTP = 1;
	public static final int TYPE_TCP = 2;
	
	protected SocketChannel channel = null;
	/**
	 * Defaults to TYPE_HTTP; toString reports channel state only when the type differs from this.
	 */
	protected int type = TYPE_HTTP;
	protected String connectionStatName = null;	//stat that counts this connection
	protected String userID = null;
	protected String deviceID = null;
	protected long reqAction = 1L;
	/**
	 * Bit mask of response actions that shutdown and shutdownPostProcessing test to decide whether
	 * post processing is needed.
	 */
	protected long resActions = 1L;
	protected String originatorID = null;

	protected String connectionKey = "";
	public String httpKey = null;
	protected String operationKey = "";
	/**
	 * Only matters when resActions has bit 0x40; a positive value then requires post processing.
	 */
	protected int syncWait = 0;
	protected boolean bShutdown = false;
	protected boolean bConnectionRegistered = false;
	protected boolean bConnectionUnregistered = false;
	protected boolean bRequiresShutdownPostProcessing = false;
	
	protected String toStr = "";
	protected String toStrDateFormat = "MM/dd HH:mm:ss.SSS";

	
	/**
	 * Basic connection constructor
	 * 
	 * @param _channel for TCP connections, or null for HTTP
	 */
	public Connection(SocketChannel _channel) {
		channel = _channel;
	}
	
	/**
	 * Send a message on this connection
	 * @param response The response
	 * @return True if successful, false otherwise
	 */
	public abstract boolean sendMessage(NTSServletResponseSerializable response);
	
	/**
	 * Send a message on this connection
	 * @param httpResponse The http response
	 * @return True if successful, false otherwise
	 */
	public abstract boolean sendMessage(NTSServletHttpResponseSerializable httpResponse);

	/**
	 * Shutdown this connection
	 */
	public void shutdown(boolean bCallShutdownPostProcessing) {
		
		// Captured before the lock only so the exit log reports the flags as they were on entry.
		boolean bConnectionRegisteredStartVal = bConnectionRegistered;
		boolean bConnectionUnregisteredStartVal = bConnectionUnregistered;
		// Test-and-set of bShutdown under the lock lets only the first caller continue; concurrent
		// or repeated calls log and return.
		synchronized(this) {
			if (bShutdown) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "Connection", "shutdown", 94, 0,
						this, userID, deviceID, ("registered? " + bConnectionRegisteredStartVal), 
						("unregistered? " + bConnectionUnregisteredStartVal),
						("requires post processing? " + bRequiresShutdownPostProcessing),
						("called post processing? " + false), ("already shutdown"));
				}
				return;
			}
			bShutdown = true;
		}
		if ((null != channel) && (channel.isOpen())) {
			try {
				channel.close();
			}
			catch (Exception e) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "Connection", "shutdown", 112, 0, 
							"Exception while closing channel", e);
				}
			}
		}
		// Cleared even if close failed, so toString shows Channel=Null afterward for non-HTTP
		// types.
		channel = null;
		
		if (bConnectionRegistered) {
			if (!bConnectionUnregistered) {
				// Skipped when bConnectionUnregistered shows the connection was already removed.
				ConnectionManager.getInstance().unregisterConnection(this, userID, connectionKey, false, 1, false);
			}
			bConnectionRegistered = false;
			// For example resActions 0x41 with syncWait 30 qualifies through the 0x40 test, while
			// 0x41 with syncWait 0 does not.
			if ((0x800L == (0x800L & resActions)) 
					|| (0x1000L == (0x1000L & resActions))
					|| ((0x40L == (0x40L & resActions)) && (0 < syncWait))) {
				bRequiresShutdownPostProcessing = true;
				if (bCallShutdownPostProcessing) {
					shutdownPostProcessing();
				}
			}
		}
		if (null != connectionStatName) {
			Stats.dec(connectionStatName);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "Connection", "shutdown", 147, 0, 
				this, userID, deviceID, ("syncWait=" + syncWait), 
				("registered? " + bConnectionRegisteredStartVal), ("unregistered? " + bConnectionUnregisteredStartVal),
				("requires post processing? " + bRequiresShutdownPostProcessing), 
				("called post processing? " + (bConnectionRegisteredStartVal && bRequiresShutdownPostProcessing && bCallShutdownPostProcessing)),
				("stat(" + connectionStatName + ") decremented? " + (null != connectionStatName)));
		}
	}
	
	/**
	 * Handle additional shutdown processing. 
	 */
	public void shutdownPostProcessing() {
		try {
			// Returns early unless shutdown set the flag; the finally block still logs the exit.
			if (!bRequiresShutdownPostProcessing) {
				return;
			}
			if ((0x800L == (0x800L & resActions)) 
					|| (0x1000L == (0x1000L & resActions))
					|| ((0x40L == (0x40L & resActions)) && (0 < syncWait))) {
	
				Listener listener = ListenerStore.getInstance().getRecord(userID, deviceID);
				if (null != listener) {
					// Dirty bits are read before setDisconnected so setListener is told whether
					// that call changed them.
					int existingDirtyBits = listener.getDirtyBits();
					listener.setDisconnected();
					PushServer.getInstance().setListener(listener, "connection shutdown", 
							(existingDirtyBits != listener.getDirtyBits()));
					//Unless the lowest notification type bit is set, tell the state controller
					if (PushConstants.TYPE_SMS != (PushConstants.TYPE_SMS & listener.getNotificationType())) {
						StateController.getInstance().processSymbol(userID, listener.getAccountID(), deviceID, StateController.DEVICE_DISCONNECTED);
					}
				}
			}
		}
		finally {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "Connection", "shutdownPostProcessing", 192, 0, 
					this, userID, deviceID, ("syncWait=" + syncWait), 
					("bRequiresShutdownPostProcessing=" + bRequiresShutdownPostProcessing));
			}
		}
	}

	public String toString () {
		StringBuilder sb = new StringBuilder(toStr.length()+256);
		sb.append(toStr);
		// Equal keys print once, as Conn&Op Key; connection key "a" with operation key "b" gives
		// ", Conn Key=a, Op Key=b".
		if ((null != connectionKey) && !connectionKey.isEmpty()) {
			if ((null != operationKey) && !operationKey.isEmpty()) {
				if (connectionKey.equals(operationKey)) {
					sb.append(", Conn&Op Key=").append(connectionKey);
				}
				else {
					sb.append(", Conn Key=").append(connectionKey).append(", Op Key=").append(operationKey);
				}
			}
			else {
				sb.append(", Conn Key=").append(connectionKey);
			}
		}
		else if ((null != operationKey) && !operationKey.isEmpty()) {
			sb.append(", Op Key=").append(operationKey);
		}
		// An open channel adds nothing; only a null or closed channel is reported.
		if (TYPE_HTTP != type) {
			if (null == channel) {
				sb.append(", Channel=Null");
			}
			else if (!channel.isOpen()) {
				sb.append (", Channel=Closed");
			}
		}
		sb.append('}');
		return sb.toString();
	}
}
