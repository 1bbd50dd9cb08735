/*
 * Sends push message bytes to a device over a TCP SocketChannel, and answers ping messages on a
 * bare channel. The constructor sets the connection type, allocates one reusable 2048-byte direct
 * buffer, increments the connected-devices counter and builds the toStr label from the current
 * time and the peer address. sendMessage copies a response body into that buffer, writes it, then
 * registers the connection with ConnectionManager; a write failure that is not caused by a
 * shutdown already under way shuts the connection down. sendMessagePingResponse is static and
 * needs no connection object: it reads a sequence number from the ping and writes a ping response
 * carrying the same number.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.push.messaging.Message;
import com.pelrara.sync.push.messaging.MessageBuilder;
import com.pelrara.sync.util.Stats;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConnectionTCP extends Connection {
	/**
	 * Reused by every sendMessage call and cleared before each fill, so it only ever holds the
	 * most recent body.
	 */
	final ByteBuffer buf;
	
	public ConnectionTCP(SocketChannel _channel) {
		super(_channel);
		this.type = 2;
		
		this.buf = ByteBuffer.allocateDirect(2048);
		
		/* statistics */
		this.connectionStatName = "Push.Devices.TCP.Connected"; //$NON-NLS-1$
		Stats.inc(this.connectionStatName);
		
		SimpleDateFormat sdf = new SimpleDateFormat(toStrDateFormat, Locale.getDefault());
		StringBuilder sb = new StringBuilder(256);
		sb.append("TCP{"); //$NON-NLS-1$
		sb.append(sdf.format(new Date()));
		// The address part is optional: with no channel or socket, the label is just the prefix
		// and the date.
		if (null != this.channel && null != this.channel.socket()) {
			sb.append(", "); //$NON-NLS-1$
			sb.append(this.channel.socket().getInetAddress());
			sb.append(':');
			sb.append(this.channel.socket().getPort());
		}
		
		this.toStr = sb.toString();
	}
	
	
	@Override
	public boolean sendMessage(NTSServletResponseSerializable sResponse) {
		XLog.setLoggingContext(this.userID, this.deviceID);
		
		if (null == sResponse || null == sResponse.body) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessage", 72, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"Message is empty, so nothing to send"); //$NON-NLS-1$
			}
			return false;
		}
		
		// This is checked before the channel, so a connection that is already shut down returns
		// false without calling shutdown again.
		if (this.bShutdown) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessage", 78, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"Connection is shutdown, so the message can't be sent: " //$NON-NLS-1$
						+ Message.getLoggingStringFromMessageBytes(sResponse.pushMsgType, sResponse.body));	
			}
			return false;
		}
		
		/* If the channel is closed, don't attempt to send the message */
		if (null == this.channel) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessage", 85, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"channel is closed, so the message can't be sent: " //$NON-NLS-1$
						+ Message.getLoggingStringFromMessageBytes(sResponse.pushMsgType, sResponse.body));
			}
			if (!this.bShutdown) this.shutdown(true);
			return false;
		}
		
	
		try {
			// Clear, put, flip: reset the position to 0, copy the body in, then set the limit to
			// the body length so that write sends only those bytes.
			this.buf.clear();
			this.buf.put(sResponse.body);
			this.buf.flip();
			
			this.channel.write(this.buf);
		} catch (IOException e) {
			// If a shutdown is already under way, the failure is expected and only logged at
			// FINEST; otherwise the failure ends the connection.
			if (this.bShutdown) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessage", 107, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"shutting down caused send to fail", e); //$NON-NLS-1$
				}
			}
			else {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessage", 111, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"send failed (" + this + ") (but this probably means the client disconnected) with exception: " + e); //$NON-NLS-1$ //$NON-NLS-2$
				}		
				this.shutdown(true);
			}
			return false;
		}
		
		/* Register the connection; shut it down if that fails */
		if (!ConnectionManager.getInstance().registerConnection(this)){
			this.shutdown(true);
		}
		
		// Returns true once the write succeeded, even when registration failed and the connection
		// was shut down just above.
		return true;
	}


	@Override
	@Deprecated
	public boolean sendMessage(NTSServletHttpResponseSerializable ntssHttpRes) {
		if (XLog.isLoggable(XLog.SEVERE)) {
			XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessage", 139, 0, //$NON-NLS-1$ //$NON-NLS-2$
					"This function should not be used.  Check the caller.", new Exception("check the caller")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return false;
	}
	

	/**
	 * Answers a ping from the channel alone; if either argument is null it returns without sending
	 * a reply.
	 */
	public static void sendMessagePingResponse(final byte[] data, final SocketChannel sChannel) {
		if (null == data || null == sChannel) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessagePingResponse", 156, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"Error: data (" + data + ") or sChannel (" + sChannel + ") was null and should not be"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}
		
		if (XLog.isLoggable(XLog.FINER)) {
			XLog.zIMPLfiner("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessagePingResponse", 161, 0, //$NON-NLS-1$ //$NON-NLS-2$
					"message received: " + Message.getLoggingStringFromMessageBytes((byte) 2, data)); //$NON-NLS-1$
		}

		/* statistics */
		Stats.inc("Push.Received.TCP"); //$NON-NLS-1$

		// Byte 0 is skipped and the sequence number comes from bytes 1 and 2. For a 3-byte ping,
		// dataIndexMax - dataIndex is 2, so the number is read; a 2-byte ping gives 1 and falls
		// back to sequence 0.
		int dataIndex = 1;
		int dataIndexMax = data.length;
		
		int messageSequenceNumber = 0;
		try {
			if (2 > (dataIndexMax - dataIndex)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessagePingResponse", 175, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"Message Sequence Number not complete, so sequence number 0 will be used"); //$NON-NLS-1$
				}
			} else {
				messageSequenceNumber = (int) Utilities.read2byteInt(data[dataIndex], data[dataIndex +1]);
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessagePingResponse", 185, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"Error parsing the ping message, so sequence number 0 will be used", e); //$NON-NLS-1$
			}
		}

		Message pingRespMsg = MessageBuilder.buildMsgPingResponse(messageSequenceNumber);
		byte[] pingRespData = pingRespMsg.getDataBytes();
		
		try {
			// The buffer is sized exactly to the response, so the put fills it and flip limits the
			// write to those bytes.
			ByteBuffer pingBuf = ByteBuffer.allocate(pingRespData.length);
			pingBuf.clear();
			pingBuf.put(pingRespData);
			pingBuf.flip();

			sChannel.write(pingBuf);
			
			/* statistics */
			Stats.inc("Push.Sent.TCP"); //$NON-NLS-1$

			if (XLog.isLoggable(XLog.FINER)) {
				XLog.zIMPLfiner("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessagePingResponse", 204, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"message sent: " + Message.getLoggingStringFromMessage(pingRespMsg)); //$NON-NLS-1$
			}

		} catch (IOException e) {
			// A failed ping write is logged but not thrown to the caller, and the channel is not
			// closed here.
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessagePingResponse", 208, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"send failed (but this probably means the client disconnected) with exception: " + e); //$NON-NLS-1$
			}			
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionTCP", "sendMessagePingResponse", 209, 0, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}


}
