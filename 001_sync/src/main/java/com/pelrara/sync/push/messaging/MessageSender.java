package com.pelrara.sync.push.messaging;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.DelayQueue;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.push.alerts.AlertConstants;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.servlet.MessageManager;
import com.pelrara.sync.servlet.NTSServletResponseSerializable;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;

import java.util.Iterator;
import java.util.Map;

/**
 * This class sends client-bound messages
 */
public final class MessageSender
{
	//singleton
	private static final MessageSender instance = new MessageSender();

	private MessageSender() {
	    // Prevent instance
	}

	/**
	 * Return the singleton instance for this class
	 * @return The singleton instance for this class
	 */
	public static MessageSender getInstance()
	{
		return instance;
	}

	//Start up method for MessageSender
	public void startup()
	{
		if(XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.push.messaging", "MessageSender", "startup", 66, 0);
		}

		if(XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "MessageSender", "startup", 67, 0);
		}
	}

	//Shutdown method for MessageSender
	public void shutdown(long msTimeToWait)
	{
		if(XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.push.messaging", "MessageSender", "shutdown", 79, 0, "Wait up to "+msTimeToWait+"ms");
		}

		if(XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "MessageSender", "shutdown", 80, 0, "Wait up to "+msTimeToWait+"ms", "Elapsed time: 0ms");
		}
	}

	/**
	 * Send a message to the device of the given listener
	 * @param listener The listener to send the message to
	 * @param msg message to send
	 * @return true if sent message, false if not
	 */
	public boolean sendMessage(Listener listener, Message msg)
	{
		return sendMessage(listener, msg, false);
	}

	/**
	 * Send a message to the device of the given listener
	 * @param listener The listener to send the message to
	 * @param msg message to send
	 * @param bCanUseHttpBackups can use the httpBackup end-points
	 * @return true if sent message, false if not
	 */
	public boolean sendMessage(Listener listener, Message msg, boolean bCanUseHttpBackups)
	{
		String debugDataStr = null;

		if(XLog.isLoggable(XLog.FINEST) && null != listener)
		{
			debugDataStr = Message.getLoggingStringFromMessage(msg);
		}

		if(XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.push.messaging", "MessageSender", "sendMessage", 127, 0, debugDataStr);
		}

		if (null == listener)
		{
			if(XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageSender", "sendMessage", 131, 0, "listener is null");
			}

			if(XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "MessageSender", "sendMessage", 132, 0, debugDataStr, false);
			}

			return false;
		}

		// Only listeners with notification bit 0x10 or bit 8 may send a message with fewer than 5
		// data bytes; a null message is always refused.
		boolean bLongMessage =    null != msg
								&&
									(	(	(PushConstants.TYPE_MANUFACTURER & listener.getNotificationType()) == PushConstants.TYPE_MANUFACTURER)
									||
										(	(PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType()) == PushConstants.TYPE_ACTIVE_SYNC)
									||
										(	null != msg.getDataBytes()
										&&
											msg.getDataBytes().length >= 5
										)
									);
		if(!bLongMessage)
		{
			if(XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageSender", "sendMessage", 143, 0, "not enough data to send");
			}

			if(XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "MessageSender", "sendMessage", 144, 0, debugDataStr, false);
			}

			return false;
		}

		// Build the response object...

		NTSServletResponseSerializable sRes = new NTSServletResponseSerializable();
		sRes.userId = listener.getUserID();
		sRes.deviceId = listener.getDeviceName();
		try
		{
			sRes.deviceType = UserCacheManager.getInstance().getDeviceTypeCached(sRes.userId, listener.getAccountID(), sRes.deviceId);
		}
		catch(PersistenceException pe)
		{
			if(XLog.isLoggable(XLog.INFO))
			{
				XLog.zIMPLinfo("com.pelrara.sync.push.messaging", "MessageSender", "sendMessage", 160, 0, "Unable to get the DeviceType from the DB", pe);
			}
		}

		// A failed device-type lookup ends here too, because the exception above leaves deviceType
		// unset.
		if(null == sRes.deviceType || sRes.deviceType.isUnrecognizedDevice())
		{
			// Fall back to a generic device type, whose kind depends on the notification type
			sRes.deviceType = new DeviceType(null, null, null, sRes.deviceId, null, ((PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType()) == PushConstants.TYPE_ACTIVE_SYNC) ? 2 : 1);
		}

		sRes.manufacturerProviderId = listener.getManufacturerProviderId();
		sRes.manufacturerAddress = listener.getManufacturerAddress();

		// Set up the badge count and sound for these manufacturer providers
		if(	(PushConstants.TYPE_MANUFACTURER & listener.getNotificationType()) == PushConstants.TYPE_MANUFACTURER
		&&
			(	AlertConstants.PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION == sRes.manufacturerProviderId
			||
				AlertConstants.PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION_SANDBOX == sRes.manufacturerProviderId
			)
		)
		{
			sRes.manufacturerContentAvailable = false;
			sRes.manufacturerCount = this.getBadgeCountTasks(listener.getChangeFlags());
			sRes.manufacturerSound = "default";
		}

		sRes.smsAddress = listener.getSmsAddress();

		// msg cannot be null here, because the length check above already returned false for a
		// null message.
		sRes.pushMsgType = msg.getType();

		sRes.userLocale = listener.getUserLocale();

		// With notification bit 8, only message type 8 is sent as a final WBXML Ping; every other
		// message goes as an octet stream.
		if (    (PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType()) == PushConstants.TYPE_ACTIVE_SYNC
			&&
			    PushConstants.TYPE_ACTIVE_SYNC == sRes.pushMsgType
		   )
		{
			sRes.action = 4096L;
			sRes.command  = "Ping";
			sRes.lastMessage = true;
			sRes.contentType = "application/vnd.ms-sync.wbxml";
		}
		else
		{
			sRes.action = 2048L;
			sRes.lastMessage = false;
			sRes.contentType = "application/octet-stream";
		}

		// Copy any extra headers from the listener
		if (listener.headers != null)
		{
			Iterator<Map.Entry<String,String>> iter = listener.headers.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> entry = iter.next();
				sRes.setHeader(entry.getKey(), entry.getValue());
			}
		}

		// Runs after all fields and headers are set, so whatever it derives reflects the full
		// response.
		sRes.calculateValues();

		String debugSResBodyStr = null;
		byte[] data = msg.getDataBytes();

		Message sentMsg = msg;

		// SMS delivery: replace the data with an SMS Nonce or SMS Alert message
		if(	Configuration.NTS_PUSH_ENABLE_SMS.getBoolean()
		&&
			PushConstants.TYPE_SMS == (PushConstants.TYPE_SMS & listener.getNotificationType())
		&&
			null != data
		&&
			0 < data.length
		&&
			6 == data[0]
		)
		{
			ChangeFlags flags = listener.getSendableChangeFlags(true, sRes.deviceType);

			if(null != flags && 0 != flags.security)
			{
				SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(sRes.userId, sRes.deviceId);

				if(null == secRecord)
				{
					if(XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageSender", "sendMessage", 237, 0, "Security Record is missing, so the SMS Nonce message cannot be sent");
					}

					if(XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "MessageSender", "sendMessage", 238, 0, debugDataStr, false);
					}

					// Nothing is sent when security changes are pending but no nonce exists to go
					// with them.
					return false;
				}

				// Security changes are pending, so send the SMS Nonce together with the data

				sentMsg = MessageBuilder.buildMsgSMSNonce(StringUtil.safeGetBytes(secRecord.getNonce(), "UTF-8"), (byte) 2, data);

				if(XLog.isLoggable(XLog.FINEST))
				{
					debugSResBodyStr = Message.getLoggingStringFromMessage(sentMsg);
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageSender", "sendMessage", 246, 0, "Changing data (" + debugDataStr + ") to SMS Nonce message (" + debugSResBodyStr + ")");
				}
			}
			else
			{
				sentMsg = MessageBuilder.buildMsgSMSAlert(listener);

				if(XLog.isLoggable(XLog.FINEST))
				{
					debugSResBodyStr = Message.getLoggingStringFromMessage(sentMsg);
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageSender", "sendMessage", 253, 0, "Changing data (" + debugDataStr + ") to SMS Alert message (" + debugSResBodyStr + ")");
				}
			}
		}

		sRes.body = sentMsg.getDataBytes();

		// Notification bit 2 decides the second argument to the manager, independent of the SMS
		// rewrite above.
		MessageManager.getInstance().sendMessage(sRes, (PushConstants.TYPE_TCP & listener.getNotificationType()) == PushConstants.TYPE_TCP, bCanUseHttpBackups);

		// Only save the log details if we haven't already done so
		if(null == debugSResBodyStr && XLog.isLoggable(XLog.FINEST))
		{
			debugSResBodyStr = Message.getLoggingStringFromMessage(sentMsg);
		}

		if(XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "MessageSender", "sendMessage", 267, 0, debugSResBodyStr, true);
		}

		// True means the message was handed to MessageManager, not that the device received it.
		return true;
	}

	private int getBadgeCountTasks(ChangeFlags cf)
	{
		int badgeCount = 0;

		if (null != cf && (byte) 0 != cf.task)
		{
			Map<String, Integer> mapFolderCounts = null;

			// Task counts per folder under key 16 take precedence; otherwise each of the three low
			// task bits counts as one.
			if(null != cf.perAppPerFolderCounts && !cf.perAppPerFolderCounts.isEmpty()
			&&
				null != (mapFolderCounts = cf.perAppPerFolderCounts.get((byte) 16)) && !mapFolderCounts.isEmpty()
			)
			{
				Iterator<Map.Entry<String, Integer>> iter = mapFolderCounts.entrySet().iterator();
				while(iter.hasNext())
				{
					Map.Entry<String, Integer> entry = iter.next();
					badgeCount += entry.getValue();
				}
			}
			else
			{
				if ((cf.task & (byte) 0x01) == (byte) 0x01)		{badgeCount++;}
				if ((cf.task & (byte) 0x02) == (byte) 0x02)		{badgeCount++;}
				if ((cf.task & (byte) 0x04) == (byte) 0x04)		{badgeCount++;}
			}
		}

		return badgeCount;
	}

	/**
	 * Records that a message was sent and updates the discovery queue and the listener.
	 * @param sRes response that was sent
	 */
	public void messageSent(NTSServletResponseSerializable sRes)
	{
		if(null == sRes)
		{
			return;
		}

		Listener listener = ListenerStore.getInstance().getRecord(sRes.userId, sRes.deviceId);
		if(null == listener)
		{
			return;
		}
		int existingDirtyBits = listener.getDirtyBits();

		// A ping response, or a listener with notification bit 4, removes the pending discovery
		// entry; other messages re-arm it with time 0.
		if( 4096L == sRes.action	|| (PushConstants.TYPE_HTTP & listener.getNotificationType()) == PushConstants.TYPE_HTTP)
		{
			//Adjust the discovery queue if a message had a ping contained in it
			DiscoveryQueueElement dqe = listener.getDiscoveryQueueElement();

			if (null != dqe)
			{
				//Remove the old entry
				DelayQueue discDelQ = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
				if (null != discDelQ)
				{
					discDelQ.remove(dqe);
				}

				//Reset the time
				dqe.setTimeEnqueued(0L);
			}
		}
		else
		{
			//Set the time enqueued to 0 to force an entry for the next ping
			DiscoveryQueue.getInstance().updateDiscoveryDelayQueue(sRes.userId, sRes.deviceId, 0L);
		}

		// Save the time that this message was sent out
		listener.setLastMsgSent(Utilities.getSysTime());

		PushServer pushServer = PushServer.getInstance();
		if (null == pushServer)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageSender", "messageSent", 364, 0, "PushServer instance is null");
			}
		}
		else
		{
			// A follow-up message is sent only when setListener returns false; for bit 8 it is
			// skipped if the message type was 16.
			if (!pushServer.setListener(listener, "message sent requiring updates to heartbeat information and last message time", existingDirtyBits != listener.getDirtyBits()))
			{
				// If there hasn't been an update already, set one up now
				if( (PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType()) == PushConstants.TYPE_ACTIVE_SYNC)
				{
					// Not needed for this message type
					if(PushConstants.TYPE_MANUFACTURER != sRes.pushMsgType)
					{
						getInstance().sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0), false);
					}
				}
				else if( (PushConstants.TYPE_HTTP & listener.getNotificationType()) == PushConstants.TYPE_HTTP)
				{
					// Notify the device that it needs to login...
					// Use the user's language
					getInstance().sendMessage(listener, MessageBuilder.buildMsgHTTP(listener, (byte) 1, MsgResource.getDeviceMessage("ESM_WEB_039",sRes.userLocale)), false);
				}
				else
				{
					getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener), false);
				}
			}
		}
	}
}
