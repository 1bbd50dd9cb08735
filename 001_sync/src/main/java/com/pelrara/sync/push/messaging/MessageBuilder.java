package com.pelrara.sync.push.messaging;

import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.util.Configuration;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This utility class builds Messages to send to listeners
 */
public final class MessageBuilder
{
	private final static String MSG_LISTENER_NULL = "listener was null and shouldn't be, so no message can be built";

	private final static String MSG_BUILT_1 = "message built successfully (";
	private final static String MSG_BUILT_2 = ")";

	/**
	 * private constructor, this class is not instantiated
	 */
	private MessageBuilder()
	{
	}

	/**
	 * Build a {@link Message} containing a login response with a return code
	 * 
	 * @param listener The listener object for this device
	 * @param messageSequenceNumber The sequence number of the login message
	 * @param returnCode The return code for this login
	 * @param heartbeatInterval The heartbeat interval if it is being overridden, or a negative number if
	 *        it is not
	 * @return A {@link Message} containing the login response, or null on error
	 */
	public static Message buildMsgLoginResponse(Listener listener, final int messageSequenceNumber,
		final byte returnCode, final int heartbeatInterval)
	{
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgLoginResponse", 156, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_LISTENER_NULL);
			}

			return null;
		}

		byte[] flags = null;
		int flagsLen = 0;
		int dataLen = 6;

		// Change flags are only fetched on success, so an error response carries no flag bytes and
		// stays exactly 6 bytes long.
		if (0 == returnCode)
		{
			dataLen += 4;

			ChangeFlags cf = listener.getSendableChangeFlags(true);
			if (null != cf)
			{
				flags = cf.toByteArray(true);
				flagsLen = flags.length;

				dataLen += flagsLen;
			}
		}

		// Login response layout: type 2, two-byte sequence, return code, then on success a tag
		// byte plus two bytes of heartbeat, a one-byte count of change flag entries, the flags,
		// and CR LF. Base size 6 is type, sequence, return code and the separator; success adds 4
		// (heartbeat tag, two interval bytes, count byte). Example: success with 6 flag bytes
		// gives 6 + 4 + 6 = 16 bytes.
		byte[] data = new byte[dataLen];
		int dataIndex = 0;

		data[dataIndex] = 2;
		dataIndex++;

		// Only the low 16 bits of the sequence number are written, high byte first; 0x1234 becomes
		// 0x12, 0x34 and anything above 0xFFFF is silently truncated.
		data[dataIndex] = (byte) (messageSequenceNumber >> 8);
		data[dataIndex + 1] = (byte) messageSequenceNumber;
		dataIndex += 2;

		data[dataIndex] = returnCode;
		dataIndex++;

		// On error the array is 6 bytes, so after type, sequence and return code only the CR LF
		// separator fits; the heartbeat and flags must not be written here.
		if (0 != returnCode) // error
		{
			data[dataIndex] = 13;
			data[dataIndex + 1] = 10;

			// Every binary push message here is wrapped with type 2; only the HTTP, ActiveSync and
			// manufacturer builders use other wrapper types.
			Message msg = new Message((byte) 2, data);

			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgLoginResponse", 200, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
			}

			return msg;
		}

		// Zero counts as an override and is sent with tag 1; only a negative interval means no
		// override.
		if (0 <= heartbeatInterval)
		{
			data[dataIndex] = 1;
			dataIndex++;

			// The interval is truncated to 16 bits, high byte first; 300 seconds becomes 0x01,
			// 0x2C.
			data[dataIndex] = (byte) (heartbeatInterval >> 8);
			data[dataIndex + 1] = (byte) heartbeatInterval;
			dataIndex += 2;
		}
		else
		{
			// With no override the tag 0xFF plus two zero bytes still fill the same three slots,
			// so the length computed up front stays correct in both branches.
			data[dataIndex] = (byte) 0xFF;
			data[dataIndex + 1] = (byte) 0;
			data[dataIndex + 2] = (byte) 0;
			dataIndex += 3;
		}

		//number of two-byte change flag entries
		data[dataIndex] = (byte) (flagsLen / 2);
		// The count is the number of two-byte entries, so an odd flag length loses its last byte
		// from the count, and more than 510 flag bytes overflow the single count byte.
		dataIndex++;

		// When the flags were null the count above is 0 and nothing follows it but the separator.
		if (null != flags)
		{
			for (int i = 0; i < flagsLen; i++)
			{
				data[dataIndex + i] = flags[i];
			}
			dataIndex += flagsLen;
		}

		data[dataIndex] = 13;
		data[dataIndex + 1] = 10;

		Message msg = new Message((byte) 2, data);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgLoginResponse", 246, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build a {@link Message} containing a reset command
	 * 
	 * @param listener The listener object for this device
	 * @return A {@link Message} containing the reset command, or null on error
	 */
	public static Message buildMsgReset(Listener listener)
	{
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgReset", 281, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_LISTENER_NULL);
			}

			return null;
		}

		//		1 byte - message type
		//		2 bytes - message sequence number
		//		2 bytes - message separator
		byte data[] = new byte[]
		{
		4, 0, 0, 13, 10 //
		};
		// The literal holds type 4, a placeholder sequence and CR LF; only indexes 1 and 2 are
		// overwritten.
		int dataIndex = 1;

		// Each call consumes the listener's next sequence number, so building a message that is
		// then discarded still advances the counter.
		int msgSeqNum = listener.getNextMsgSeqNumber();
		data[dataIndex] = (byte) (msgSeqNum >> 8);
		data[dataIndex + 1] = (byte) msgSeqNum;
		dataIndex += 2;

		Message msg = new Message((byte) 2, data);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgReset", 295, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build a {@link Message} containing an action request
	 * 
	 * @param listener The listener object for this device
	 * @return A {@link Message} containing the action request or null on error
	 */
	public static Message buildMsgAction(Listener listener)
	{
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgAction", 367, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_LISTENER_NULL);
			}

			return null;
		}

		// An action message cannot be built without change flags, unlike the login response where
		// they are optional.
		ChangeFlags cf = listener.getSendableChangeFlags(true);
		if (null == cf)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgAction", 374, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					"Change flags was null and shouldn't be, so no message can be built"); //$NON-NLS-1$
			}

			return null;
		}

		byte[] flags = cf.toByteArray(true);
		final int flagsLen = flags.length;

		//1 byte - message type
		//2 bytes - message sequence
		//1 byte - length of change flags
		//n bytes - change flags
		//2 bytes - end of message separator
		final int dataLen = 4 + flagsLen + 2;
		byte[] data = new byte[dataLen];
		int dataIndex = 0;

		data[dataIndex] = 6;
		dataIndex++;

		int msgSeqNum = listener.getNextMsgSeqNumber();
		data[dataIndex] = (byte) (msgSeqNum >> 8);
		data[dataIndex + 1] = (byte) msgSeqNum;
		dataIndex += 2;

		//number of two-byte change flag entries
		data[dataIndex] = (byte) (flagsLen / 2);
		dataIndex++;

		for (int i = 0; i < flagsLen; i++)
		{
			data[dataIndex + i] = flags[i];
		}
		dataIndex += flagsLen;

		data[dataIndex] = 13;
		data[dataIndex + 1] = 10;

		Message msg = new Message((byte) 2, data);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgAction", 411, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build a Request Action Response message
	 * 
	 * @param listener The listener object for this device
	 * @param messageSequenceNumber The message sequence number of the message being responded to
	 * @return A {@link Message} containing the Request Action Response or null on error
	 */
	public static Message buildMsgRequestActionResponse(Listener listener, final int messageSequenceNumber)
	{
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgRequestActionResponse", 483, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_LISTENER_NULL);
			}

			return null;
		}

		// Same layout as the action message but with type 8, and the sequence echoes the request
		// instead of taking a new one from the listener.
		ChangeFlags cf = listener.getSendableChangeFlags(true);
		if (null == cf)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgRequestActionResponse", 490, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					"Change flags was null and shouldn't be, so no message can be built"); //$NON-NLS-1$
			}

			return null;
		}

		byte[] flags = cf.toByteArray(true);
		final int flagsLen = flags.length;

		//1 byte - message type
		//2 bytes - message sequence
		//1 byte - length of change flags
		//n bytes - change flags
		//2 bytes - end of message separator
		final int dataLen = 4 + flagsLen + 2;
		byte[] data = new byte[dataLen];
		int dataIndex = 0;

		final byte msgType = 8;
		data[dataIndex] = msgType;
		dataIndex++;

		data[dataIndex] = (byte) (messageSequenceNumber >> 8);
		data[dataIndex + 1] = (byte) messageSequenceNumber;
		dataIndex += 2;

		//number of two-byte change flag entries
		data[dataIndex] = (byte) (flagsLen / 2);
		dataIndex++;

		for (int i = 0; i < flagsLen; i++)
		{
			data[dataIndex + i] = flags[i];
		}
		dataIndex += flagsLen;

		data[dataIndex] = 13;
		data[dataIndex + 1] = 10;

		Message msg = new Message((byte) 2, data);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgRequestActionResponse", 526, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build a Heartbeat Discovery Interval message
	 * 
	 * @param listener The listener object for this device
	 * @param intervalInSeconds Heartbeat interval in seconds
	 * @return A {@link Message} containing the Heartbeat Discovery Interval or null on error
	 */
	public static Message buildMsgHeartbeatDiscoveryInterval(Listener listener, final int intervalInSeconds)
	{
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgHeartbeatDiscoveryInterval", 576, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_LISTENER_NULL);
			}

			return null;
		}

		//1 byte - message type
		//2 bytes - message sequence
		//2 bytes - interval
		//2 bytes - end of message separator
		byte[] data = new byte[1 + 2 + 2 + 2];
		int dataIndex = 0;

		data[dataIndex] = 12;
		dataIndex++;

		int msgSeqNum = listener.getNextMsgSeqNumber();
		data[dataIndex] = (byte) (msgSeqNum >> 8);
		data[dataIndex + 1] = (byte) msgSeqNum;
		dataIndex += 2;

		data[dataIndex] = (byte) (intervalInSeconds >> 8);
		data[dataIndex + 1] = (byte) intervalInSeconds;
		dataIndex += 2;

		data[dataIndex] = 13;
		data[dataIndex + 1] = 10;

		Message msg = new Message((byte) 2, data);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgHeartbeatDiscoveryInterval", 605, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build a {@link Message} containing an optimal heartbeat interval request
	 * 
	 * @param listener The listener object for this device
	 * @param intervalInSeconds Interval in seconds
	 * @return A {@link Message} containing the Optimal Heartbeat Interval Request or null on error
	 */
	public static Message buildMsgOptimalHeartbeatInterval(Listener listener, final int intervalInSeconds)
	{
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgOptimalHeartbeatInterval", 651, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_LISTENER_NULL);
			}

			return null;
		}

		// Same seven-byte layout as the heartbeat discovery message, with type 16.
		byte[] data = new byte[1 + 2 + 2 + 2];
		int dataIndex = 0;

		// The interval is written high byte first and truncated to 16 bits.
		data[dataIndex] = 16;
		dataIndex++;

		int msgSeqNum = listener.getNextMsgSeqNumber();
		data[dataIndex] = (byte) (msgSeqNum >> 8);
		data[dataIndex + 1] = (byte) msgSeqNum;
		dataIndex += 2;

		data[dataIndex] = (byte) (intervalInSeconds >> 8);
		data[dataIndex + 1] = (byte) intervalInSeconds;
		dataIndex += 2;

		data[dataIndex] = 13;
		data[dataIndex + 1] = 10;

		Message msg = new Message((byte) 2, data);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgOptimalHeartbeatInterval", 680, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build a {@link Message} containing an SMS alert
	 * 
	 * @param listener The listener object for this device
	 * @return A {@link Message} containing the SMS Alert or null on error
	 */
	public static Message buildMsgSMSAlert(Listener listener)
	{
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgSMSAlert", 725, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_LISTENER_NULL);
			}

			return null;
		}

		//		1 byte - message type
		//		2 bytes - message sequence number
		//		2 bytes - message separator
		byte data[] = new byte[]
		{
		20, 0, 0, 13, 10 //
		};
		// Same five-byte layout as the reset message, with type 20.
		int dataIndex = 1;

		int msgSeqNum = listener.getNextMsgSeqNumber();
		data[dataIndex] = (byte) (msgSeqNum >> 8);
		data[dataIndex + 1] = (byte) msgSeqNum;
		dataIndex += 2;

		Message msg = new Message((byte) 2, data);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgSMSAlert", 739, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build a Ping Response message
	 * 
	 * @param messageSequenceNumber The message sequence number
	 * @return A Message containing the Ping Response
	 */
	public static Message buildMsgPingResponse(final int messageSequenceNumber)
	{
		//		1 byte - message type
		//		2 bytes - message sequence number
		//		2 bytes - message separator
		byte data[] = new byte[]
		{
		22, 0, 0, 13, 10 //
		};
		int dataIndex = 1;

		data[dataIndex] = (byte) (messageSequenceNumber >> 8);
		data[dataIndex + 1] = (byte) messageSequenceNumber;
		dataIndex += 2;

		Message msg = new Message((byte) 2, data);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgPingResponse", 777, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build a Clear Action Response message
	 * 
	 * @param listener The listener object for this device
	 * @param messageSequenceNumber The message sequence Number
	 * @param returnCode The return code
	 * 
	 * @return A the response message or null
	 */
	public static Message buildMsgClearActionResponse(Listener listener, final int messageSequenceNumber, final byte returnCode)
	{
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgClearActionResponse", 815, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_LISTENER_NULL);
			}
			return null;
		}

		// Six bytes: type 24, echoed sequence, return code, CR LF.
		byte data[] = new byte[]
		{
		24, 0, 0, returnCode, 13, 10 //
		};
		int dataIndex = 1;

		data[dataIndex] = (byte) (messageSequenceNumber >> 8);
		data[dataIndex + 1] = (byte) messageSequenceNumber;
		dataIndex += 2;

		Message msg = new Message((byte) 2, data);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgClearActionResponse", 832, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build an SMS Nonce message
	 * 
	 * @param nonce The Nonce
	 * @param otherMsgType The message type of the embedded message, not used
	 * @param otherMsgBytes The bytes of the embedded message
	 * @return A Message containing the SMS Nonce message or null on error
	 */
	public static Message buildMsgSMSNonce(byte[] nonce, byte otherMsgType, byte[] otherMsgBytes)
	{
		if (null == nonce)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgSMSNonce", 877, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					"Nonce was null and shouldn't be, so no message can be built"); //$NON-NLS-1$
			}
			return null;
		}

		if (null == otherMsgBytes)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgSMSNonce", 883, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					"Embedded Message was null and shouldn't be, so no message can be built"); //$NON-NLS-1$
			}
			return null;
		}

		//1 byte - message type
		//2 bytes - message sequence
		//1 byte - length of nonce
		//n bytes - nonce
		//1 byte - length of other message
		//n bytes - other message
		//2 bytes - end of message separator
		final int nonceLen = nonce.length;
		// The nonce and the embedded message each get a one-byte length, so lengths over 255 are
		// truncated in the header while all their bytes are still copied. Example: a 16-byte nonce
		// and a 10-byte message give 4 + 16 + 1 + 10 + 2 = 33 bytes.
		final int otherMsgLen = otherMsgBytes.length;
		final int dataLen = 4 + nonceLen + 1 + otherMsgLen + 2;
		byte[] data = new byte[dataLen];
		int dataIndex = 0;

		// otherMsgType is not written anywhere; only the embedded bytes are carried.
		data[dataIndex] = 26;
		dataIndex++;

		//the msg seq num is always 0
		data[dataIndex] = 0;
		data[dataIndex + 1] = 0;
		dataIndex += 2;

		data[dataIndex] = (byte) nonceLen;
		dataIndex++;

		for (int i = 0; i < nonceLen; i++)
		{
			data[dataIndex + i] = nonce[i];
		}
		dataIndex += nonceLen;

		data[dataIndex] = (byte) otherMsgLen;
		dataIndex++;

		for (int i = 0; i < otherMsgLen; i++)
		{
			data[dataIndex + i] = otherMsgBytes[i];
		}
		dataIndex += otherMsgLen;

		data[dataIndex] = 13;
		data[dataIndex + 1] = 10;

		Message msg = new Message((byte) 2, data);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgSMSNonce", 930, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build an HTTP response message
	 * 
	 * @param listener The listener object for this device
	 * @param status The status code, 0 on success
	 * @param message An error message, written into the payload when the status is not 0
	 * @return A Message containing the HTTP response message or null on error
	 */
	public static Message buildMsgHTTP(Listener listener, byte status, String message)
	{
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgHTTP", 954, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_LISTENER_NULL);
			}

			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		//message encoding followed by two header bytes
		baos.write(listener.getMsgEncoding());
		baos.write(1);
		baos.write(0);

		baos.write(1); //response msg format version 1
		baos.write(status);

		try
		{
			// The UUID item is only sent when both the server's configured maximum and the
			// listener's protocol version are above 1, and only for a UUID that is not null or
			// basically empty.
			if (1 < Configuration.NTS_PUSH_PROTOCOL_VERSION_MAX.getShort() && 1 < listener.getProtocolVersion())
			{
				String clientUUID = listener.getClientUUID();
				if (null != clientUUID && !StringUtil.isBasicallyEmpty(clientUUID))
				{
					// The length is the UTF-8 byte count, not the character count, so multi-byte
					// characters are measured correctly; it is truncated to 16 bits.
					byte[] clientUUIDBytes = StringUtil.safeGetBytes(clientUUID, "UTF-8"); //$NON-NLS-1$
					//uuid tag
					baos.write(9);
					baos.write((byte) (clientUUIDBytes.length >> 8));
					baos.write((byte) clientUUIDBytes.length);
					baos.write(clientUUIDBytes);
				}
			}

			// On error only the message item is added, and only if a message was given; on success
			// the heartbeat item is always added instead.
			if (0 != status)
			{
				if (null != message)
				{
					byte[] msgBytes = StringUtil.safeGetBytes(message, "UTF-8"); //$NON-NLS-1$

					//message
					baos.write(2);
					baos.write((byte) (msgBytes.length >> 8));
					baos.write((byte) msgBytes.length);
					baos.write(msgBytes);
				}
			}
			else
			{
				DiscoveryQueueElement dqe = listener.getDiscoveryQueueElement();
				// The configured minimum dynamic heartbeat is the default; a discovery queue
				// element overrides it with its current interval.
				int hbInterval = Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt();
				if (null != dqe)
				{
					hbInterval = dqe.getCurrentInterval();
				}

				// hearbeat tag
				baos.write(0x03);
				// length is constant - 2 bytes for interval
				baos.write(0x00);
				baos.write(0x02);
				// the interval data itself
				baos.write((byte) (hbInterval >> 8));
				baos.write((byte) hbInterval);
			}

			ChangeFlags cf = listener.getSendableChangeFlags(true);
			// Unlike the binary builders, no flags item is written when the flags are null or
			// clear.
			if (null != cf && !cf.isClear())
			{
				byte[] flags = cf.toByteArray(true);
				int flagsLen = flags.length;

				//flags tag
				baos.write(5);

				//2 bytes for length of item data: the count byte plus the flags
				baos.write((byte) ((flagsLen + 1) >> 8));
				baos.write((byte) (flagsLen + 1));

				//1 byte for the number of two-byte change flag entries
				baos.write((byte) (flagsLen / 2));
				//the actual payload
				baos.write(flags);
			}
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgHTTP", 1032, 0, e); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
			}
			return null;
		}

		Message msg = new Message((byte) 4, baos.toByteArray());

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgHTTP", 1037, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build an ActiveSync response packet
	 * 
	 * @param listener The listener object for this device
	 * @param status The ActiveSync status code
	 * @param hbMaxMin The heartbeat interval to report, only used if the
	 *        status code is 5
	 * 
	 * @return A Message containing the response or null on error
	 */
	public static Message buildMsgActiveSync(Listener listener, int status, int hbMaxMin)
	{
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgActiveSync", 1061, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_LISTENER_NULL);
			}

			return null;
		}

		Document resDoc = ActiveSyncDTD.DTD.newDocument("Ping:", "Ping");

		if (2 == status)
		{
			// Passing false here, unlike the other builders, and the returned flags are then
			// changed in place, so the mask below affects that object.
			ChangeFlags cf = listener.getSendableChangeFlags(false);
			if (null != cf && 0 != cf.serviceability)
			{
				//keep only the 0x30 bits of the serviceability flag
				byte prevServiceabilityFlag = cf.serviceability;
				// Only the 0x30 bits survive; for example 0x3F becomes 0x30 and 0x0F becomes 0,
				// which can leave the flags clear and lead to status 8 below.
				cf.serviceability &= 0x30;
				if (prevServiceabilityFlag != cf.serviceability)
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgActiveSync", 1079, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
							"The Serviceability change flag was changed from " + prevServiceabilityFlag //$NON-NLS-1$
								+ " to " //$NON-NLS-1$
								+ cf.serviceability
								+ " resulting in change flags (" + cf + ")"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}

			// Null or clear flags with status 2 are answered with status 8 instead of an empty
			// folder list.
			if (null == cf || cf.isClear())
			{
				if (XLog.isLoggable(XLog.WARNING))
				{
					XLog
						.zIMPLwarning(
							"com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgActiveSync", 1086, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
							"Original change flags ("
								+ listener.getChangeFlags()
								+ ") resulted in sendable change flags (" + cf + ") that are null or clear when they shouldn't be, so sending back an error message.", new Exception(
								"Check the caller who passed in null or clear sendable change flags.  Original change flags (" + listener.getChangeFlags() + ") resulted in sendable change flags that are null or clear (" + cf + ") when they shouldn't be.")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				ActiveSyncDTD.DTD.makeSubelement(
					resDoc.getDocumentElement(), "Status", "Ping:",
					Integer.toString(8));
			}
			else if (0 != cf.security || 0 != cf.serviceability)
			{
				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgActiveSync", 1099, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						"Push is not allowed to return the 449 HTTP return code, so send back a push message to sync at least one application in an attempt to get the device to sync.  When the device syncs, then we can send the 449 HTTP return code."); //$NON-NLS-1$
				}

				//report a folder of one application so that the device syncs
				ActiveSyncDTD.DTD.makeSubelement(
					resDoc.getDocumentElement(), "Status", "Ping:",
					Integer.toString(2));

				Element elFolders =
					ActiveSyncDTD.DTD.makeSubelement(
						resDoc.getDocumentElement(), "Folders", "Ping:");

				//send back at least one folder
				boolean bFolderFound = false;

				String apps2Sync = listener.getAppsToSync();
				if (null != apps2Sync)
				{
					//mail is checked first
					if (-1 != apps2Sync.indexOf('1'))
					{
						List<String> listFoldersMail = listener.getAppFolders((byte) 1);
						// The first mail folder is sent only when the list is non-empty and does
						// not contain "4"; otherwise "4" itself is sent.
						if (null != listFoldersMail && !listFoldersMail.isEmpty() && !listFoldersMail.contains("4"))
						{
							ActiveSyncDTD.DTD.makeSubelement(
								elFolders, "Folder", "Ping:",
								listFoldersMail.get(0));
						}
						else
						{
							//otherwise fall back to folder 4
							ActiveSyncDTD.DTD.makeSubelement(
								elFolders, "Folder", "Ping:",
								"4");
						}

						bFolderFound = true;
					}

					//then calendar
					if (!bFolderFound && -1 != apps2Sync.indexOf('2'))
					{
						ActiveSyncDTD.DTD.makeSubelement(
							elFolders, "Folder", "Ping:",
							"3");

						bFolderFound = true;
					}

					//then contacts
					if (!bFolderFound && -1 != apps2Sync.indexOf('4'))
					{
						ActiveSyncDTD.DTD.makeSubelement(
							elFolders, "Folder", "Ping:",
							"2");

						bFolderFound = true;
					}
				}

				// With no apps string or no recognized application, all three folders 4, 3 and 2
				// are listed so at least one folder is always present.
				if (!bFolderFound)
				{
					//no known application to sync, so list the mail, calendar and contact folders
					ActiveSyncDTD.DTD.makeSubelement(
						elFolders, "Folder", "Ping:",
						"4");

					ActiveSyncDTD.DTD.makeSubelement(
						elFolders, "Folder", "Ping:",
						"3");

					ActiveSyncDTD.DTD.makeSubelement(
						elFolders, "Folder", "Ping:",
						"2");
				}
			}
			else
			{
				// An application with changes but no folder list at all is marked here; any such
				// mark turns the reply into status 3 instead of a folder list.
				ChangeFlags cfRemove = new ChangeFlags();
				if (0 != cf.mail)
				{
					List<String> listFoldersMail = listener.getAppFolders((byte) 1);
					// Only a null folder list counts as missing; an empty list does not trigger
					// the status 3 reply.
					if (null == listFoldersMail)
					{
						cfRemove.mail = -1;
					}
				}

				if (0 != cf.calendar)
				{
					List<String> listFoldersCal = listener.getAppFolders((byte) 2);
					if (null == listFoldersCal)
					{
						cfRemove.calendar = -1;
					}
				}

				if (0 != cf.contact)
				{
					List<String> listFoldersContact = listener.getAppFolders((byte) 4);
					if (null == listFoldersContact)
					{
						cfRemove.contact = -1;
					}
				}

				if (!cfRemove.isClear())
				{
					if (XLog.isLoggable(XLog.FINER))
					{
						XLog.zIMPLfiner("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgActiveSync", 1186, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
							"Listener does not have folder information for at least some applications (apps to sync = " //$NON-NLS-1$
								+ listener.getAppsToSync()
								+ ", app folders to sync = " + listener.getAppFoldersInHumanText(Locale.ENGLISH) //$NON-NLS-1$
								+ ", and dqe = " + listener.getDiscoveryQueueElement() + ") (delta change flags: " + cfRemove + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								") (this is most likely caused by the user's device being deleted off the server and the device not doing a full login to push again), so force a full login from the device."); //$NON-NLS-1$
					}

					ActiveSyncDTD.DTD.makeSubelement(
						resDoc.getDocumentElement(), "Status", "Ping:",
						Integer.toString(3));
				}
				else
				{
					//list the changed folders of each application
					ActiveSyncDTD.DTD.makeSubelement(
						resDoc.getDocumentElement(), "Status", "Ping:",
						Integer.toString(status));

					Element elFolders =
						ActiveSyncDTD.DTD.makeSubelement(
							resDoc.getDocumentElement(), "Folders", "Ping:");

					//list the folders
					Map<String, Byte> cfFolderMail = cf.perAppPerFolderFlags.get((byte) 1);
					if (null != cfFolderMail && !cfFolderMail.isEmpty())
					{
						for (Iterator<String> iterMail = cfFolderMail.keySet().iterator(); iterMail.hasNext();)
						{
							String folderID = iterMail.next();
							ActiveSyncDTD.DTD.makeSubelement(
								elFolders, "Folder", "Ping:", folderID);
						}
					}

					Map<String, Byte> cfFolderCalendar = cf.perAppPerFolderFlags.get((byte) 2);
					if (null != cfFolderCalendar && !cfFolderCalendar.isEmpty())
					{
						for (Iterator<String> iterMail = cfFolderCalendar.keySet().iterator(); iterMail.hasNext();)
						{
							ActiveSyncDTD.DTD.makeSubelement(
								elFolders, "Folder", "Ping:",
								iterMail.next());
						}
					}

					Map<String, Byte> cfFolderContacts = cf.perAppPerFolderFlags.get((byte) 4);
					if (null != cfFolderContacts && !cfFolderContacts.isEmpty())
					{
						for (Iterator<String> iterMail = cfFolderContacts.keySet().iterator(); iterMail.hasNext();)
						{
							ActiveSyncDTD.DTD.makeSubelement(
								elFolders, "Folder", "Ping:",
								iterMail.next());
						}
					}
				}
			}
		}
		else if (5 == status)
		{
			ActiveSyncDTD.DTD.makeSubelement(
				resDoc.getDocumentElement(), "Status", "Ping:",
				Integer.toString(status));

			// Status 5 is the only case that reports hbMaxMin.
			ActiveSyncDTD.DTD.makeSubelement(
				resDoc.getDocumentElement(), "HeartbeatInterval", "Ping:",
				Integer.toString(hbMaxMin));
		}
		else if (6 == status)
		{
			ActiveSyncDTD.DTD.makeSubelement(
				resDoc.getDocumentElement(), "Status", "Ping:",
				Integer.toString(status));

			// Status 6 always reports a fixed folder limit of 1000.
			ActiveSyncDTD.DTD.makeSubelement(
				resDoc.getDocumentElement(), "MaxFolders", "Ping:",
				"1000");
		}
		else
		{
			// Any other status is sent with only the Status element.
			ActiveSyncDTD.DTD.makeSubelement(
				resDoc.getDocumentElement(), "Status", "Ping:",
				Integer.toString(status));
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			List<String> preferredNameSpaces = new ArrayList<String>();
			// Ping is listed as the preferred namespace so the encoder can use it as the starting
			// code page.
			preferredNameSpaces.add("Ping:");

			ActiveSyncDTD.WBXMLAS.encode(resDoc, baos, (byte) 3, preferredNameSpaces);
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgActiveSync", 1266, 0, e); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
			}
			// An encoding failure returns null instead of sending a truncated document.
			return null;
		}

		// ActiveSync replies use wrapper type 8, distinct from the binary push (2) and HTTP (4)
		// formats.
		Message msg = new Message((byte) 8, baos.toByteArray());

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgActiveSync", 1271, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}

	/**
	 * Build a Manufacturer APNS message
	 * 
	 * @param listener The listener object for this device
	 * 
	 * @return A Message without payload, or null if the listener or its manufacturer address is invalid
	 */
	public static Message buildMsgManufacturerAPNS(Listener listener)
	{
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgManufacturerAPNS", 1291, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					MSG_LISTENER_NULL);
			}

			return null;
		}

		String manufacturerAddressStr = listener.getManufacturerAddress();
		// Addresses shorter than 32 characters are rejected; the length is the only check made
		// here.
		if (null == manufacturerAddressStr || 32 > manufacturerAddressStr.length())
		{
			if (XLog.isLoggable(XLog.FINER))
			{
				XLog.zIMPLfiner("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgManufacturerAPNS", 1302, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					"manufacturer address (" + manufacturerAddressStr + ") is invalid, so no message can be built"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			return null;
		}

		// The message has no payload; it signals the send through wrapper type 16 alone.
		Message msg = new Message((byte) 16, null);

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageBuilder", "buildMsgManufacturerAPNS", 1309, 0, //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				MSG_BUILT_1 + Message.getLoggingStringFromMessage(msg) + MSG_BUILT_2);
		}

		return msg;
	}
}
