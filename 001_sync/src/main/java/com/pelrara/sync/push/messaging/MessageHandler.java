/*
 * Turns messages that devices send on the push channel into updates of each device's Listener
 * record, its DiscoveryQueueElement in the discovery delay queue, and replies sent through
 * MessageSender. handleMessageActiveSync parses an XML Ping body, while handleMessage sends binary
 * HTTP heartbeats to handleMessageHTTP and TCP frames to handleMessageTCP, which picks a per-frame
 * handler from the first body byte. Most paths follow one order: look up or create the listener,
 * record contact through messageReceived, take the listener's queue element out of the delay
 * queue, work out its next interval, enqueue it again and save through callSetListener. Saves are
 * told whether the listener's dirty bits changed since a snapshot taken earlier in the same
 * method, and a failed save is answered with an error reply to the device. handleMessageHTTP and
 * handleLogin also hold back MessageManager pushes around ensureUpToDate, and clearChangeFlags is
 * shared by the HTTP and TCP Clear Action paths.
 */
package com.pelrara.sync.push.messaging;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.ClientManager;
import com.pelrara.sync.admin.addin.InvalidUserException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.DelayQueue;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.push.alerts.AlertConstants;
import com.pelrara.sync.security.DeviceApproval;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.servlet.ActiveSyncWorker;
import com.pelrara.sync.servlet.MessageManager;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.servlet.NTSServletResponseSerializable;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Constrained;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains methods to handle received messages.
 * 
 */
public final class MessageHandler
{
	/** Singleton instance */
	private static final MessageHandler instance = new MessageHandler();

	/**
	 * Private, so the eagerly built static instance is the only one this class creates; callers
	 * reach it through getInstance, and the handler keeps no per-request fields, so all request
	 * state lives in locals, listeners and the stores.
	 */
	private MessageHandler()
	{
	}

	/**
	 * Returns the singleton instance for this class.
	 * 
	 * @return Singleton instance
	 */
	public static MessageHandler getInstance()
	{
		return instance;
	}

	/**
	 * Called at task startup.
	 *
	 */
	public void startup()
	{
		// startup holds no state of its own and only writes FINEST trace records on entry and
		// exit, so the handlers below do not depend on it having run.
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.push.messaging", "MessageHandler", "startup", 86, 0);

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "MessageHandler", "startup", 87, 0);
	}

	/**
	 * Called at task shutdown.
	 * This method does nothing currently.
	 * 
	 * @param msTimeToWait Maximum number of milliseconds to wait up for some tasks to complete.
	 */
	public void shutdown(long msTimeToWait)
	{
		// msTimeToWait is used only in the trace text, and the exit record always reports an
		// elapsed time of 0ms because nothing is waited for.
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.push.messaging", "MessageHandler", "shutdown", 99, 0, "Wait up to " + msTimeToWait + "ms");

		// Do nothing for now

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "MessageHandler", "shutdown", 100, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: 0ms");
	}

	/**
	 * Tells the push server that an ActiveSync message has been received.
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 *
	 * @return true if the message was handled properly, or false if a serious error was encountered.
	 */
	public boolean handleMessageActiveSync(NTSServletRequestSerializable sReq)
	{
		// A null request is rejected before any lookup, and no reply can be sent because there is
		// no user or device to address it to.
		if (null == sReq)
		{
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 115, 0, "sReq is null, so doing nothing");
			return false;
		}

		// The sender is fetched once and reused for every reply in this method; if it is missing,
		// false is returned before the listener store is read or changed.
		MessageSender messageSender = MessageSender.getInstance();
		if (null == messageSender)
		{
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 122, 0, "MessageSender instance is null");
			return false;
		}

		//
		// Handle notification type and listener
		//

		Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);

		// If needed, set and save the listener
		if ((null != listener) && (PushConstants.TYPE_ACTIVE_SYNC != (PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType())))
		{
			// The condition above holds when the ActiveSync bit is not set in the stored mask, and
			// setNotificationType then replaces the whole mask with that single type. This
			// snapshot lets callSetListener learn whether the change touched anything that must be
			// persisted.
			int existingDirtyBits = listener.getDirtyBits();

			// Per-device-type statistics are taken out under the old type and put back under the
			// new one, so decStatTypes must run before setNotificationType and incStatTypes after
			// it to keep the counts balanced.
			listener.decStatTypes(sReq.deviceType);
			listener.setNotificationType(PushConstants.TYPE_ACTIVE_SYNC);
			listener.incStatTypes(sReq.deviceType);
			// When the save fails, processing stops and the method returns whether the code 8
			// reply could be sent, instead of true or false from its own checks.
			if (!callSetListener(listener, "update the notification type to 8", existingDirtyBits != listener.getDirtyBits()))
				return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
		}

		// Passing false means messageReceived only adjusts the discovery delay queue timing and
		// never saves; with a null listener it reads the store itself and returns false when
		// nothing is stored, and that result is not used here.
		messageReceived(sReq, listener, false);

		// For a listener that did not exist yet the snapshot is 0, so at every later save any
		// nonzero dirty bits on the newly created record count as a change.
		int existingDirtyBits = (null == listener) ? 0 : listener.getDirtyBits();
		if (null == listener)
		{
			// Create and save listener
			if (PushServer.getInstance().ensureListenerExists(sReq, true))
			{
				// After ensureListenerExists reports success the record is read back from the
				// store and used without a null check, so that call is relied on to have stored
				// it.
				listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
				listener.setNotificationType(PushConstants.TYPE_ACTIVE_SYNC);
				listener.incStatTypes(sReq.deviceType);
			}
			else
			{
				// When no listener could be created, a throwaway Listener is built only to address
				// the code 8 reply; it is never passed to callSetListener.
				listener = new Listener(sReq.userId, sReq.deviceId, false, false);
				listener.setNotificationType(PushConstants.TYPE_ACTIVE_SYNC, false);
				return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
			}
		}

		// Connection state and receive time are set before the body is parsed, and every return
		// path below calls callSetListener first, so these two values are saved whichever way the
		// message ends.
		listener.setConnected();
		listener.setLastMsgReceived(Utilities.getSysTime());

		//
		// Handle body
		//

		if (null == sReq.bodyDoc)
		{
			// An empty message body: ask the device for any information the listener is still missing
			if ( (null == listener.getAppsToSync()) || (1 > listener.getAppsToSync().length()) ||
			     (null == listener.getAppFoldersInHumanText(Locale.ENGLISH)) || (null == listener.getDiscoveryQueueElement()) )
			{
				// An empty body means the device is reusing earlier Ping parameters, so apps,
				// folders and a queue element must already be stored. If any is missing the
				// listener is saved and the device gets code 3; if all are present, control falls
				// through to the final save and pending-flag push, and the queue element is
				// neither removed nor enqueued again.
				if (!callSetListener(listener, "listener created or updated but missing some information which must be asked for", existingDirtyBits != listener.getDirtyBits()))
					return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 186, 0, "Request message body is empty and we are missing the required values (apps to sync = " + listener.getAppsToSync() + ", app folders to sync = " + listener.getAppFoldersInHumanText(Locale.ENGLISH) + ", and dqe = " + listener.getDiscoveryQueueElement() + "), so ask for them");
				// The code 3 reply goes out after the save above succeeded; a failed save would
				// already have returned with code 8.
				return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 3, 0));
			}
		}
		else
		{
			// We are in control of the interval
			listener.setHbAlgorithmUsage((byte) 3);

			// Remove the element from the DQ (but keep it to avoid creating a null)
			DiscoveryQueueElement dqe = listener.getAndRemoveDiscoveryQueueElement();
			// The delay queue may be absent; then the removal below is skipped and the element is
			// not enqueued again at the end, though it is still kept on the listener.
			DelayQueue discDelQ = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
			if ( (null != dqe) && (null != discDelQ) )
			{
				// A failed removal is only logged at FINE, since the element may be between
				// leaving the queue and being put back. Every return between here and the enqueue
				// near the end leaves the element out of the delay queue.
				if (!discDelQ.remove(dqe))
				{
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 204, 0, "DiscoveryQueueElement " + dqe + " could not be removed from the DiscoveryDelayQueue, but it may have already been removed from the queue and not re-enqueued again yet.");
				}
			}

			// The first child of the document is taken as the command root; only a root named Ping
			// continues, any other name gets code 4.
			Node node = sReq.bodyDoc.getFirstChild();

			if (!"Ping".equals(node.getNodeName()))
			{
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 212, 0, "command (" + sReq.command + ") and root node (" + node.getNodeName() + ") do not match");

				// Whether or not this save succeeds, the reply carries code 4, so the device sees
				// the same answer in both cases.
				if (!callSetListener(listener, "listener created or updated but incoming message is malformed at the root node", existingDirtyBits != listener.getDirtyBits()))
					return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 4, 0));
				return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 4, 0));
			}

			// -1 marks that no interval is known. It is replaced first by the removed element's
			// current interval, then by a HeartbeatInterval tag if one appears; if it is still -1
			// after parsing, the device is asked with code 3 to send one.
			int hbInterval = -1;

			// Used to track the previous interval so we can set the last good interval
			if (null != dqe)   { hbInterval = dqe.getCurrentInterval(); }

			// Folder ids are grouped by their Class value; after parsing, each list replaces the
			// listener's folders for one app code (1 email, 2 calendar, 4 contacts) and an empty
			// list clears that app.
			List<String> listFoldersMail = new ArrayList<String>();
			List<String> listFoldersCalendar = new ArrayList<String>();
			List<String> listFoldersContacts = new ArrayList<String>();

			// A Ping element with no children gives an empty list here, so the loop is skipped and
			// both tag flags stay false.
			NodeList nodeChildrenPing = node.getChildNodes();
			if (null == nodeChildrenPing)
			{
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 239, 0, "XML node Ping is missing the expected children nodes");

				if (!callSetListener(listener, "listener created or updated but incoming message is malformed (the Ping node has no children)", existingDirtyBits != listener.getDirtyBits()))
					return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
				return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 4, 0));
			}

			// These flags record which parts the device actually sent; they decide whether the
			// interval is clamped and stored and whether the apps and folders are replaced or the
			// stored ones are reused.
			boolean tagHBIntervalIncluded = false;
			boolean tagFolderIncluded = false;

			// Only children named HeartbeatInterval or Folders are accepted; any other node name,
			// including the #text name DOM gives to text nodes, ends the request with code 4, so
			// the body is expected to have no text between elements.
			for (int i = 0; i < nodeChildrenPing.getLength(); i++)
			{
				Node childPing = nodeChildrenPing.item(i);
				if ("HeartbeatInterval".equals( childPing.getNodeName() ))
				{
					try
					{
						// parseInt throws on non-digits, an empty string or a value outside int
						// range, and the catch below saves and answers with code 4. If the tag
						// appears more than once, the last value wins.
						hbInterval = Integer.parseInt(childPing.getTextContent());
						tagHBIntervalIncluded = true;
					}
					catch (Exception e)
					{
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 269, 0, "HeartbeatInterval value was not a number", e);

						if (!callSetListener(listener, "listener created or updated but the heartbeat interval is not a number", existingDirtyBits != listener.getDirtyBits()))
							return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
						return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 4, 0));
					}
				}
				else if ("Folders".equals( childPing.getNodeName() ))
				{
					// The Folders element must hold only Folder children; any other child ends the
					// request with code 4 at the else branch further down.
					NodeList nodeChildrenFolders = childPing.getChildNodes();
					if (null == nodeChildrenFolders)
					{
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 292, 0, "XML node Folders is missing the expected children nodes");

						if (!callSetListener(listener, "listener created or updated but incoming message is malformed (the Folders node has no children)", existingDirtyBits != listener.getDirtyBits()))
							return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
						return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 4, 0));
					}

					// Folder elements are read in document order, and each id is added to its
					// class list, so repeated ids are kept as repeats.
					for (int j = 0; j < nodeChildrenFolders.getLength(); j++)
					{
						Node childFolders = nodeChildrenFolders.item(j);
						if ("Folder".equals( childFolders.getNodeName() ))
						{
							// Each Folder needs both a Class and an Id child; other children of
							// Folder are ignored without an error.
							NodeList nodeChildrenFolder = childFolders.getChildNodes();
							if (null == nodeChildrenFolder)
							{
								if (XLog.isLoggable(XLog.SEVERE))
									XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 315, 0, "XML node Folder is missing the expected children nodes");

								if (!callSetListener(listener, "listener created or updated but incoming message is malformed (the Folder node has no children)", existingDirtyBits != listener.getDirtyBits()))
									return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
								return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 4, 0));
							}

							// Both values start as null so that a Folder missing either child can
							// be detected after the scan.
							String folderId = null;
							String classId = null;
							// If Class or Id appears more than once inside one Folder, the last
							// value wins.
							for (int k = 0; k < nodeChildrenFolder.getLength(); k++)
							{
								Node childFolder = nodeChildrenFolder.item(k);
								if ("Class".equals( childFolder.getNodeName() )) { classId = childFolder.getTextContent(); }
								else if ("Id".equals( childFolder.getNodeName() )) { folderId = childFolder.getTextContent(); }
							}

							// A Folder without Id or Class is treated as malformed and answered
							// with code 4 after the save.
							if ((null == folderId) || (null == classId))
							{
								if (XLog.isLoggable(XLog.SEVERE))
									XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 347, 0, "XML node Folder is missing the expected children nodes");

								if (!callSetListener(listener, "listener created or updated but incoming message is malformed (the Folder node has no children)", existingDirtyBits != listener.getDirtyBits()))
									return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
								return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 4, 0));
							}

							// Set only once a complete Folder has been read, so an empty Folders
							// element leaves the stored apps and folders untouched.
							tagFolderIncluded = true;
							// Class values other than Email, Calendar and Contacts are accepted
							// and ignored, yet they still set tagFolderIncluded; a body listing
							// only such classes clears all three app folder lists below.
							if ("Email".equals( classId ))
							{
								listFoldersMail.add(folderId);
							}
							else if ("Calendar".equals( classId ))
							{
								listFoldersCalendar.add(folderId);
							}
							else if ("Contacts".equals( classId ))
							{
								listFoldersContacts.add(folderId);
							}
						}
						else
						{
							// Any child of Folders other than Folder ends the request with code 4.
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 380, 0, "XML node Folders had an unexpected " + childFolders.getNodeName() + "child node");

							if (!callSetListener(listener, "listener created or updated but incoming message is malformed (the Folders node has an unexpected child)", existingDirtyBits != listener.getDirtyBits()))
								return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
							return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 4, 0));
						}
					}
				}
				else
				{
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 399, 0, "XML node Ping had an unexpected " + childPing.getNodeName() + "child node");

					if (!callSetListener(listener, "listener created or updated but incoming message is malformed (the Ping node has an unexpected child)", existingDirtyBits != listener.getDirtyBits()))
						return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
					return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 4, 0));
				}
			}

			// Process heartbeat interval value
			boolean bHBRangeError = false;		// Set to true if interval is outside allowed range
			// The requested value is kept for the range-error log, because hbInterval itself is
			// clamped below.
			int hbErrorInterval = hbInterval;
			// The interval is clamped only when the device sent one. For example, if the
			// configured range were 60 to 1800, a request of 30 becomes 60 and one of 3600 becomes
			// 1800, and in both cases bHBRangeError sets up the code 5 reply with the accepted
			// value.
			if (tagHBIntervalIncluded)
			{
				if (hbInterval < Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt())
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 424, 0, "Heartbeat Interval (" + hbInterval + ") is less than the minimum (" + Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt() + ")");

					bHBRangeError = true;
					hbInterval = Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt();
				}
				if (hbInterval > Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt())
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 433, 0, "Heartbeat Interval (" + hbInterval + ") is greater than the maximum (" + Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt() + ")");

					bHBRangeError = true;
					hbInterval = Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt();
				}

				// A Ping that brings an interval but has no stored element, for example the first
				// Ping after the listener was created, gets a fresh element.
				if (null == dqe)
					dqe = new DiscoveryQueueElement(listener.getUserID(), listener.getDeviceName());

				// The element's interval is kept 5 seconds shorter than the device's, so its delay
				// queue expiry comes before the device's own interval ends: 480 is stored as 475,
				// while 5 or less is stored unchanged.
				if (5 < hbInterval)
					dqe.setCurrentInterval(hbInterval - 5);
				else
					dqe.setCurrentInterval(hbInterval);
				// The element is set on the listener here so that the saves in the early returns
				// below persist the new interval.
				listener.setDiscoveryQueueElement(dqe);
			}

			if (tagFolderIncluded)
			{
				// Builds the apps-to-sync value as the app codes present, in the fixed order 1, 2,
				// 4 and separated by colons; for example Email and Contacts folders give "1:4".
				StringBuilder sbAppsToSync = new StringBuilder();

				// Capture state before setting apps and folders to sync
				String existingFoldersAllStr = (null == listener.getAppFoldersAll()) ? "null" : listener.getAppFoldersAll().toString();

				// Each app is cleared with null when no folder of its class was sent, so the
				// listener's folders always mirror the latest Folders element.
				if (listFoldersMail.isEmpty())
				{
					listener.setAppFolders((byte) 1, null);
				}
				else
				{
					if (0 < sbAppsToSync.length())   { sbAppsToSync.append(':'); }
					sbAppsToSync.append('1');
					listener.setAppFolders((byte) 1, listFoldersMail);
				}

				if (listFoldersCalendar.isEmpty())
				{
					listener.setAppFolders((byte) 2, null);
				}
				else
				{
					if (0 < sbAppsToSync.length())   { sbAppsToSync.append(':'); }
					sbAppsToSync.append('2');
					listener.setAppFolders((byte) 2, listFoldersCalendar);
				}

				if (listFoldersContacts.isEmpty())
				{
					listener.setAppFolders((byte) 4, null);
				}
				else
				{
					if (0 < sbAppsToSync.length())   { sbAppsToSync.append(':'); }
					sbAppsToSync.append('4');
					listener.setAppFolders((byte) 4, listFoldersContacts);
				}

				// Capture new state after setting apps and folders to sync
				String newFoldersAllStr = (null == listener.getAppFoldersAll()) ? "null" : listener.getAppFoldersAll().toString();

				// Records whether the apps branch below has already saved the listener.
				boolean isListenerSaved = false;

				// When at least one app has folders, a changed apps string is stored, saved and
				// written to the device profile; if the apps string is unchanged, nothing is saved
				// here and any folder change is left to the final save.
				if (0 < sbAppsToSync.length())
				{
					String exitingAppsToSync = listener.getAppsToSync();
					String newAppsToSync = sbAppsToSync.toString();

					// A null stored value counts as a change, so the first folder list a device
					// sends is always saved.
					if ( (null == exitingAppsToSync) || (!exitingAppsToSync.equals(newAppsToSync)) )
					{
						// The case-insensitive comparison of the folder strings captured before
						// and after only chooses the log text and the save reason.
						boolean isFoldersAlsoChanged = !existingFoldersAllStr.equalsIgnoreCase(newFoldersAllStr);
						if (isFoldersAlsoChanged)
						{
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 528, 0, "updating the apps to sync from " + exitingAppsToSync + " to " + newAppsToSync + " and folders to sync from " + existingFoldersAllStr + " to " + newFoldersAllStr);
						}
						else
						{
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 533, 0, "updating the apps to sync from " + exitingAppsToSync + " to " + newAppsToSync);
						}

						listener.setAppsToSync(newAppsToSync);

						if (!callSetListener(listener,
						                     (isFoldersAlsoChanged) ? "updating apps and folders to sync" : "updating apps to sync",
						                     (existingDirtyBits != listener.getDirtyBits())))
							return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
						isListenerSaved = true;

						// The database info comes from the current dispatch thread; a negative
						// result from the profile update and a missing dbInfo are only logged, and
						// processing continues with the listener already saved.
						DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
						if (null != dbInfo)
						{
							if (0 <= ActiveSyncWorker.updateActiveSyncDeviceProfile(sReq, dbInfo, newAppsToSync))
							{
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 555, 0, "updated device profile");
							}
							else if (XLog.isLoggable(XLog.WARNING))
							{
								XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 559, 0, "failed to update device profile");
							}
						}
						else
						{
							if (XLog.isLoggable(XLog.SEVERE))
								XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 564, 0, "No user info found for user " + sReq.userId + ". Request=" + sReq);
						}
					}
				}
				else if (!isListenerSaved)
				{
					// Reached when every folder the device listed had an unhandled class, so all
					// three app folder lists were cleared; only then is a changed folder set saved
					// on its own.
					if (!existingFoldersAllStr.equalsIgnoreCase(newFoldersAllStr))
					{
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 570, 0, "apps to sync did not change, but updating the folders to sync from " + existingFoldersAllStr + " to " + newFoldersAllStr);

						if (!callSetListener(listener, "updating folders to sync", (existingDirtyBits != listener.getDirtyBits())))
							return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
					}
				}
			}

			// Still -1 means no HeartbeatInterval tag arrived and no queue element supplied a
			// previous interval, so the device is asked with code 3 for its parameters.
			if (-1 == hbInterval)
			{
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 588, 0, "Heartbeat Interval is not specified and a previous value is not available");

				if (!callSetListener(listener, "listener created or updated but the heartbeat interval was not specified and a previous value is not available", existingDirtyBits != listener.getDirtyBits()))
					return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
				return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 3, 0));
			}
			else if (bHBRangeError)
			{
				// The code 5 reply carries the clamped interval, not the one the device asked for,
				// so the device learns the value the server will use.
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 606, 0, "Heartbeat Interval " + hbErrorInterval + " is outside the allowed range [" + Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt() + ", " + Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt() + "] and has been changed to " + hbInterval);

				if (!callSetListener(listener, "listener created or updated but the heartbeat interval is outside the allowed range", existingDirtyBits != listener.getDirtyBits()))
					return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
				return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 5, hbInterval));
			}
			else if (!tagFolderIncluded)
			{
				// Without a Folders element the stored apps and folders are reused; if none are
				// stored, the device gets code 3 to supply them.
				if ( (null == listener.getAppsToSync()) || (1 > listener.getAppsToSync().length()) || (null == listener.getAppFoldersInHumanText(Locale.ENGLISH)) )
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 627, 0, "Folders are not specified and previous values are not available (apps to sync = " + listener.getAppsToSync() + " and app folders to sync = " + listener.getAppFoldersInHumanText(Locale.ENGLISH) + ")");

					if (!callSetListener(listener, "listener created or updated but the folders are not specified and a previous value is not available", existingDirtyBits != listener.getDirtyBits()))
						return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
					return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 3, 0));
				}
			}

			// Reached only after a fully valid Ping; the element taken out of the queue earlier,
			// or the one created above, is set back on the listener and enqueued again.
			if (null != dqe)
			{
				listener.setDiscoveryQueueElement(dqe);
				// Add to DQ for discovery
				if (null != discDelQ)
				{
					// The enqueue time is set first so that a failed enqueue can reset it to 0,
					// the value the HTTP path reads as not in the delay queue.
					dqe.setTimeEnqueued(Utilities.getSysTime());
					// The delay in milliseconds subtracts the time already spent since the request
					// arrived: an interval of 475 seconds with 300 ms elapsed gives 474700 ms.
					if (!discDelQ.enqueue(((dqe.getCurrentInterval() * 1000L) - (Utilities.getSysTime() - sReq.time)), dqe))		// Calc expire time
					{
						if (XLog.isLoggable(XLog.WARNING))
							XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 656, 0, "DiscoveryQueueElement " + dqe + " was not enqueued with listener: " + listener.toString(true));
						dqe.setTimeEnqueued(0L);
					}
				}
			}
		}

		// Every path that reaches this point saves here, whatever changed in the steps above.
		if (!callSetListener(listener, "listener created or updated", existingDirtyBits != listener.getDirtyBits()))
			return messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));

		boolean isPendingChangesSent = false;

		// Push any already pending change flags, ignoring the apps that are not sent over ActiveSync
		ChangeFlags flags = listener.getChangeFlags();
		// Apps 32, 64, 8 and 16 are removed on the object getChangeFlags returns before checking
		// whether anything is left.
		flags.clearApp((byte) 32, false);
		flags.clearApp((byte) 64, false);
		flags.clearApp((byte) 8, false);
		flags.clearApp((byte) 16, false);
		if (!flags.isClear())
		{
			// The remaining flags are narrowed to the listener's apps and folders, notification
			// type and device type; the four apps are cleared again on the result so that nothing
			// outside the ActiveSync set can bring it back.
			ChangeFlags maybeSendChangeFlags = flags.withRespectToAppsAndFoldersToSync(listener.getAppsToSync(), listener.getAppFoldersAll(), false, listener.getNotificationType(), sReq.deviceType);
			maybeSendChangeFlags.clearApp((byte) 32, false);
			maybeSendChangeFlags.clearApp((byte) 64, false);
			maybeSendChangeFlags.clearApp((byte) 8, false);
			maybeSendChangeFlags.clearApp((byte) 16, false);
			if (!maybeSendChangeFlags.isClear())
			{
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 693, 0, "pushing already pending changes: " + maybeSendChangeFlags);

				isPendingChangesSent = true;
				// A nonzero folder field selects code 7, otherwise code 2; neither send result is
				// checked, and the method still returns true.
				if (0 != maybeSendChangeFlags.folder)
					messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 7, 0));
				else
					messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 2, 0));
			}
		}

		// Only when no pending change was sent, the install check passes and the listener holds
		// one of the two cookie headers, a code 1 reply is sent at once so those headers reach the
		// device.
		if ( (!isPendingChangesSent) && (Configuration.isInstallLotusLive()) && (null != listener.headers) && ( (listener.headers.containsKey("Set-Cookie-Failover")) || (listener.headers.containsKey("Set-Cookie-Traveler")) ) )   {

			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageActiveSync", 713, 0, "Push message received from device, there are no sendable change flags that are set (" + flags + ") but the " + "Set-Cookie-Failover" + " or " + "Set-Cookie-Traveler" + " response header is set, so we need to respond now (with no push changes) to send the headers to the device.");
			messageSender.sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 1, 0));
		}

		// True means the request was processed; it does not reflect whether the replies sent above
		// were delivered.
		return true;
	}

	/**
	 * Tells the push server that a message has been received.
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 *
	 * @return true if the message was handled properly, or false if a serious error was encountered.
	 */
	public boolean handleMessage(NTSServletRequestSerializable sReq)
	{
		// These null checks guard only this entry point; handleMessageHTTP and handleMessageTCP
		// are public and do not repeat them, and each fetches MessageSender again itself.
		if (null == sReq)
		{
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessage", 728, 0, "sReq is null, so doing nothing");
			return false;
		}

		// The sender is checked here but not passed on, so it is only a precondition for the two
		// handlers below.
		MessageSender messageSender = MessageSender.getInstance();
		if (null == messageSender)
		{
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessage", 735, 0, "MessageSender instance is null");
			return false;
		}

		// TCP push message type
		if (PushConstants.TYPE_TCP == sReq.pushMsgType)
			return handleMessageTCP(sReq);

		// Assume an HTTP push message otherwise
		return handleMessageHTTP(sReq);
	}

	/**
	 * Tells the push server that a HTTP message has been received.
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 *
	 * @return true if the message was handled properly, or false if a serious error was encountered.
	 */
	public boolean handleMessageHTTP(NTSServletRequestSerializable sReq)
	{
		// Tracks whether MessageManager.block was called for this request. Every exit after the
		// block passes the flag through ensurePushMessagesUnblocked and stores its false result,
		// so unblock runs at most once per request.
		boolean bPushMessagesBlocked;

		// Bodies shorter than 5 bytes are rejected before parsing with HTTP error type 2 and the
		// ESM_WEB_040 text; no listener state is read or changed.
		if ((null == sReq.body) || (5 > sReq.body.length))
		{
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 759, 0, "not enough data, so sending an error message.  " + Message.getLoggingStringFromRawBytes(sReq.body));
			// A throwaway listener with the HTTP type only addresses the error reply; it is never
			// saved.
			Listener listener = new Listener(sReq.userId, sReq.deviceId, false, false);
			listener.setNotificationType(PushConstants.TYPE_HTTP, false);
			MessageSender.getInstance().sendMessage(listener,
			                                        MessageBuilder.buildMsgHTTP(listener, (byte) 2,
			                                                                    MsgResource.getDeviceMessage("ESM_WEB_040", sReq.userLocale)), false);
			return false;
		}

		// Parsing failures show up as an Error property on the Message rather than as an
		// exception, so that property is checked before any other field.
		Message msg = new Message((byte) 4, sReq.body);

		String msgErr = msg.getProperty("Error");
		if (null != msgErr)
		{
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 780, 0, "the message is malformed (error: " + msgErr + "), so sending an error message.  " + Message.getLoggingStringFromRawBytes(sReq.body));
			Listener listener = new Listener(sReq.userId, sReq.deviceId, false, false);
			listener.setNotificationType(PushConstants.TYPE_HTTP, false);
			MessageSender.getInstance().sendMessage(listener,
			                                        MessageBuilder.buildMsgHTTP(listener, (byte) 2,
			                                                                    MsgResource.getDeviceMessage("ESM_WEB_040", sReq.userLocale)), false);
			return false;
		}

		// HBType is required because it picks the whole path below; checking presence first keeps
		// getPropertyByte from reading a missing property.
		if (null == msg.getProperty("HBType"))
		{
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 793, 0, "heartbeat type is missing, so sending an error message.  " + Message.getLoggingStringFromRawBytes(sReq.body));
			Listener listener = new Listener(sReq.userId, sReq.deviceId, false, false);
			listener.setNotificationType(PushConstants.TYPE_HTTP, false);
			MessageSender.getInstance().sendMessage(listener,
			                                        MessageBuilder.buildMsgHTTP(listener, (byte) 2,
			                                                                    MsgResource.getDeviceMessage("ESM_WEB_040", sReq.userLocale)), false);
			return false;
		}

		if (XLog.isLoggable(XLog.FINER))
			XLog.zIMPLfiner("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 803, 0, "message received: " + Message.getLoggingStringFromMessage(msg));

		// Types 1 and 3 take the reset or missed-interval path, type 2 continues the current
		// interval, and any other value is rejected further down with ESM_WEB_040.
		byte hbType = msg.getPropertyByte("HBType");
		bPushMessagesBlocked = false;

		// Tell MessageManager to block push messages for heartbeat type 1
		if (1 == hbType)
		{
			// Type 1 blocks MessageManager pushes to this device before any listener work, and
			// they stay blocked until the unblock that follows ensureUpToDate or an early exit.
			bPushMessagesBlocked = true;
			MessageManager.getInstance().block(sReq);
		}


		//
		// Handle notification type and listener
		//

		boolean bUpdateProfileWithPushType = false;
		// The stored listener, or null for a device not seen before; the null case is handled
		// after messageReceived.
		Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);

		// If needed, set and save the listener
		if ( (null != listener) && (PushConstants.TYPE_HTTP != (PushConstants.TYPE_HTTP & listener.getNotificationType())) )
		{
			// The notification type is rewritten when the HTTP bit is missing: manufacturer
			// listeners get type 20, others plain HTTP. bUpdateProfileWithPushType then makes the
			// type 1 and 3 paths write the push type into the device profile.
			int existingDirtyBits = listener.getDirtyBits();
			bUpdateProfileWithPushType = true;
			listener.decStatTypes(sReq.deviceType);
			if (listener.isManufacturerListener())   { listener.setNotificationType((byte) 20); }
			else                                     { listener.setNotificationType(PushConstants.TYPE_HTTP); }
			listener.incStatTypes(sReq.deviceType);
			// A failed save unblocks pushes and answers with error type 1 and ESM_WEB_039 before
			// returning false.
			if (!callSetListener(listener, "update the notification type for an existing listener to 4", existingDirtyBits != listener.getDirtyBits()))
			{
				// Check for HTTP push messages being blocked
				bPushMessagesBlocked = ensurePushMessagesUnblocked(bPushMessagesBlocked, sReq);

				MessageSender.getInstance().sendMessage(listener,
				                                        MessageBuilder.buildMsgHTTP(listener, (byte) 1,
				                                                                    MsgResource.getDeviceMessage("ESM_WEB_039", sReq.userLocale)), false);
				return false;
			}
		}

		// Log some useful information about the old DQE information for debugging purposes
		boolean oldDQEExisted = false;
		// The old element's values are captured only when FINE logging is on and before
		// messageReceived and the later removal change them; they feed nothing but the type 3
		// diagnostics.
		long oldDQETimeEnqueued = 0L;
		int oldDQECurrentInterval = 0;
		String oldDQEString = null;
		boolean oldDQEInDiscDelQ = false;
		if ( (null != listener) && (XLog.isLoggable(XLog.FINE)) )
		{
			try
			{
				// Any exception while reading the old element is only logged, so diagnostics can
				// never stop the request.
				DiscoveryQueueElement dqe = listener.getDiscoveryQueueElement();
				if (null != dqe)
				{
					oldDQEExisted = true;
					oldDQETimeEnqueued = dqe.getTimeEnqueued();
					oldDQECurrentInterval = dqe.getCurrentInterval();
					oldDQEString = dqe.toString();
					DelayQueue dq = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
					// contains tells the diagnostics whether the element was still waiting in the
					// delay queue when the message arrived.
					if (null != dq)   { oldDQEInDiscDelQ = dq.contains(dqe); }
				}
			}
			catch (Exception e)
			{
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 884, 0, "Error getting the old DiscoveryQueueElement information", e);
			}
		}

		// Update our records of when we last heard from the device
		messageReceived(sReq, listener, false);

		// Captured before a new listener is created, because ensureUpToDate below is told whether
		// this device was new.
		boolean bExistingListener = (null != listener);

		// If needed, create and save the listener
		if (null == listener)
		{
			// A new listener starts with the HTTP type and empty change flags and is saved at once
			// with the changed flag forced true; the device type is written to the database only
			// after that save succeeds.
			listener = new Listener(sReq.userId, sReq.deviceId, true, true);
			bUpdateProfileWithPushType = true;
			listener.setNotificationType(PushConstants.TYPE_HTTP);
			listener.incStatTypes(sReq.deviceType);
			listener.setChangeFlags(new ChangeFlags(), "adding a listener from an HTTP push message");

			if (!callSetListener(listener, "update the notification type for a new listener to 4", true))
			{
				// Check for HTTP push messages being blocked
				bPushMessagesBlocked = ensurePushMessagesUnblocked(bPushMessagesBlocked, sReq);

				MessageSender.getInstance().sendMessage(listener,
				                                        MessageBuilder.buildMsgHTTP(listener, (byte) 1,
				                                                                    MsgResource.getDeviceMessage("ESM_WEB_039", sReq.userLocale)), false);
				return false;
			}
			sReq.deviceType.updateDeviceTypeInDB(sReq.userId, sReq.deviceId);
		}

		// Snapshot after any creation or type change, so later saves compare against the state
		// that is already stored.
		int existingDirtyBits = listener.getDirtyBits();

		//
		// Handle listener
		//

		listener.setHbAlgorithmUsage((byte) 2);

		// Store the encoding to use for sending messages
		listener.setMsgEncoding(sReq.body[0]);

		// Used to localize messages back to the client
		listener.setUserLocale(sReq.userLocale);

		// Client state indicator
		listener.setConnected();

		// The first body byte is kept as the message encoding just above, which relies on the
		// length check at the top.
		listener.setLastMsgReceived(Utilities.getSysTime());

		// A missing ProtocolVersion is treated as version 1, which also clears the client UUID
		// below.
		short protocolVersion;
		String value = msg.getProperty("ProtocolVersion");
		if (null == value)   { protocolVersion = 1; }
		else                 { protocolVersion = msg.getPropertyShort("ProtocolVersion"); }
		listener.setProtocolVersion(protocolVersion);

		// Client UUID
		if ( (1 < Configuration.NTS_PUSH_PROTOCOL_VERSION_MAX.getShort()) && (1 < protocolVersion) )
		{
			// The UUID is read only when both the server maximum and the client's version exceed
			// 1; a blank value is stored as an empty string and a missing one leaves the stored
			// UUID unchanged.
			value = msg.getProperty("ClientUUID");
			if (null != value)
			{
				if (StringUtil.isBasicallyEmpty(value))   { listener.setClientUUID(""); }
				else                                      { listener.setClientUUID(value); }
			}
		}
		else
		{
			listener.setClientUUID("");
		}

		// SMS address
		String smsAddr = msg.getProperty("SMSAddress");
		// A missing or empty SMS address clears it on the listener; a non-empty one is also copied
		// into the device's security record when such a record exists.
		if ( (null == smsAddr) || (smsAddr.isEmpty()) )
		{
			listener.setSmsAddress(null);
		}
		else
		{
			listener.setSmsAddress(smsAddr);
			// The security record is changed and saved here without an audit record, unlike the
			// SMS update in handleLogin.
			SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(listener.getUserID(), listener.getDeviceName());
			if (null != secRecord)
			{
				secRecord.setSmsAddress(smsAddr);
				SecurityRecordStore.getInstance().saveRecord(secRecord);
			}
		}

		// Manufacturer Address
		listener.decStatTypes(sReq.deviceType);
		// A missing address keeps the manufacturer bit only for a listener that is already a
		// manufacturer listener; an empty string always drops it. For example, a type of HTTP plus
		// manufacturer with an empty address keeps only HTTP, and a type of manufacturer alone
		// falls back to HTTP instead of none.
		String manufacturerAddr = msg.getProperty("ManufacturerAddress");
		if (   ( (null == manufacturerAddr) && (!listener.isManufacturerListener()) )
				|| ( (null != manufacturerAddr) && (manufacturerAddr.isEmpty()) ) )
		{
			byte newNotificationType = (byte)(listener.getNotificationType() & (~PushConstants.TYPE_MANUFACTURER));
			if (PushConstants.TYPE_NONE == newNotificationType)   { newNotificationType = PushConstants.TYPE_HTTP; }
			listener.setNotificationType(newNotificationType);
			listener.setManufacturerAddress(null);
		}
		else
		{
			listener.setNotificationType((byte)(listener.getNotificationType() | PushConstants.TYPE_MANUFACTURER));
			listener.setManufacturerAddress(manufacturerAddr);
		}
		// Statistics were taken out before the type change above and are put back here under the
		// new type, keeping the per-type counts balanced.
		listener.incStatTypes(sReq.deviceType);

		// Manufacturer Provider ID
		if (sReq.deviceType.isAndroidSyncMLDevice())   { listener.setManufacturerProviderId(AlertConstants.PROVIDER_ID_FCM); }

		// Clear/Act on Incoming Change Flags
		if (!clearChangeFlags(listener, msg.getChangeFlags(), msg.getChangeFlagsFailed(), msg))
		{
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1046, 0, "clearChangeFlags() failed");

			// Check for HTTP push messages being blocked
			bPushMessagesBlocked = ensurePushMessagesUnblocked(bPushMessagesBlocked, sReq);

			MessageSender.getInstance().sendMessage(listener,
			                                        MessageBuilder.buildMsgHTTP(listener, (byte) 1,
			                                                                    MsgResource.getDeviceMessage("ESM_WEB_039", sReq.userLocale)), false);
			return false;
		}

		// Update Version information
		ChangeFlags cf = msg.getChangeFlags();
		// The client's version is recorded only when its incoming flags include the software
		// update bit in serviceability.
		if ( (null != cf) && (PushConstants.APP_FLAG_SOFTWARE_UPDATE == (cf.serviceability & PushConstants.APP_FLAG_SOFTWARE_UPDATE)) )   { listener.setVersionClient(msg.getProperty("Version")); }

		// Only send the push software update when a different client version is needed
		boolean bPushSoftwareUpdateFlag = true;
		// Without a Version property the update flag is left as it stands and
		// bPushSoftwareUpdateFlag stays true, so the serviceability bit is not stripped from this
		// message's reply.
		String clientVersion = msg.getProperty("Version");
		if (null != clientVersion) {
			bPushSoftwareUpdateFlag = false;
			// The command's device type is used unless its specific type is 0, in which case the
			// request's device type decides which client the server offers.
			DeviceType devType = (0 == sReq.cmdDeviceType.getSpecificDeviceType()) ? sReq.deviceType : sReq.cmdDeviceType;
			String clientVersionInstalledOnServer = ClientManager.getInstance().getClientVersion(devType, "Lotus Traveler", sReq.userId, sReq.userLocale, true);
			boolean isClientVersionAssigned = ClientManager.getInstance().isClientVersionAssigned(devType, "Lotus Traveler", sReq.userId, sReq.userLocale);
			// Both versions are converted to server format before comparing; a positive result
			// means the client is newer, a negative one older.
			int compareResult = ClientManager.getInstance().compareVersions(ClientManager.convertClientVersionToServerVersion(clientVersion), ClientManager.convertClientVersionToServerVersion(clientVersionInstalledOnServer));

			// A newer or older client is tolerated only when no version is explicitly assigned to
			// the user and the matching configuration switch is on.
			boolean bClientNewerAndAllowed = (!isClientVersionAssigned) && (Configuration.NTS_CLIENT_INSTALL_ALLOW_NEWER.getBoolean()) && (compareResult>0);
			boolean bClientOlderAndAllowed = (!isClientVersionAssigned) && (Configuration.NTS_CLIENT_INSTALL_ALLOW_OLDER.getBoolean()) && (compareResult<0);

			// A missing server version is replaced by VERSION_NOT_AVAILABLE so the equals checks
			// below have a non-null value.
			if (null == clientVersionInstalledOnServer)   { clientVersionInstalledOnServer = Listener.VERSION_NOT_AVAILABLE; }
			ChangeFlags cf1 = listener.getChangeFlags();
			ChangeFlags deltaChangeFlags = new ChangeFlags();
			deltaChangeFlags.serviceability = PushConstants.APP_FLAG_SOFTWARE_UPDATE;
			// The update flag is added only for a version mismatch that is not tolerated and whose
			// client and server pair differs from the pair recorded last time. For example, client
			// 9.0 against server 9.1 already recorded as 9.0 and 9.1 adds nothing, and
			// bPushSoftwareUpdateFlag stays false.
			if ( (!bClientNewerAndAllowed) && (!bClientOlderAndAllowed) && (!clientVersion.equals(clientVersionInstalledOnServer)) &&
			     ( (!clientVersion.equals(listener.getVersionClient())) || (!clientVersionInstalledOnServer.equals(listener.getVersionServer())) ) )
			{
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1095, 0, "Client version installed (" + clientVersion + ") does not match the client that the server has available for installation (" + clientVersionInstalledOnServer + "), and these versions (client: " + listener.getVersionClient() + ", server: " + listener.getVersionServer() + ") have not been pushed previously, so the push flag will be set to tell the client to update the client's build");
				listener.addChangeFlags(deltaChangeFlags, "Client version installed (" + clientVersion + ") does not match the client that the server has available for installation (" + clientVersionInstalledOnServer + ")");
				bPushSoftwareUpdateFlag = true;
			}
			else if ( (bClientNewerAndAllowed) || (bClientOlderAndAllowed) || (clientVersion.equals(clientVersionInstalledOnServer)) )
			{
				listener.setVersionClient(clientVersion);
				if (PushConstants.APP_FLAG_SOFTWARE_UPDATE == (cf1.serviceability & PushConstants.APP_FLAG_SOFTWARE_UPDATE))
				{
					if (bClientNewerAndAllowed) {
						if (XLog.isLoggable(XLog.FINE))
							XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1122, 0, "Client version (" + clientVersion + ") is newer than the server version (" + clientVersionInstalledOnServer + ") but a newer client version is allowed, so clear the push flag requesting the client to update the client's build");
						listener.removeChangeFlags(deltaChangeFlags, "Client version (" + clientVersion + ") is newer than the server version (" + clientVersionInstalledOnServer + ") but a newer client version is allowed");
					}
					else if (bClientOlderAndAllowed) {
						if (XLog.isLoggable(XLog.FINE))
							XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1131, 0, "Client version (" + clientVersion + ") is older than the server version (" + clientVersionInstalledOnServer + ") but an older client version is allowed, so clear the push flag requesting the client to update the client's build");
						listener.removeChangeFlags(deltaChangeFlags, "Client version (" + clientVersion + ") is older than the server version (" + clientVersionInstalledOnServer + ") but an older client version is allowed");
					}
					else {
						if (XLog.isLoggable(XLog.FINE))
							XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1140, 0, "Client version (" + clientVersion + ") matches the server version, so clear the push flag requesting the client to update the client's build");
						listener.removeChangeFlags(deltaChangeFlags, "Client version (" + clientVersion + ") matches the server version");
					}
				}
			}
			// The server version is recorded whenever the client sent a Version, so the pair check
			// above sees it on the next message.
			listener.setVersionServer(clientVersionInstalledOnServer);
		}


		DiscoveryQueueElement dqe = null;
		// Type 2, the continue heartbeat, is handled here; types 1 and 3 go to the else branch,
		// and anything else is rejected.
		if ( (1 != hbType) && (3 != hbType) )
		{
			// An unknown type is answered with error type 2; the listener may already have been
			// created and saved above.
			if (2 != hbType)
			{
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1308, 0, "Heartbeat type (" + hbType + ") from client is unknown");
				// Check for HTTP push messages being blocked
				bPushMessagesBlocked = ensurePushMessagesUnblocked(bPushMessagesBlocked, sReq);

				MessageSender.getInstance().sendMessage(listener,
				                                        MessageBuilder.buildMsgHTTP(listener, (byte) 2,
				                                                                    MsgResource.getDeviceMessage("ESM_WEB_040", sReq.userLocale)), false);
				return false;
			}

			// Insurance that there is never a null dqe value
			dqe = listener.getDiscoveryQueueElement();
			if (null == dqe)
			{
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1289, 0, "The DiscoveryQueueElement in the Listener is null, so create a new DiscoveryQueueElement now.  This could happen if the server was restarted and the client send this Continue heartbeat message.");
				int interval = 0;

				// Use the last heartbeat interval the device reported, if any
				if (null != msg.getProperty("HBInitOrGood"))
					interval = msg.getPropertyInt("HBInitOrGood");

				// With no HBInitOrGood property the new element is given 0; how the constructor
				// treats that value is its own concern.
				dqe = new DiscoveryQueueElement(listener.getUserID(), listener.getDeviceName(), interval);
			}
			else
			{
				// Keep the listener's existing dqe as it is
				dqe = null;
			}
		}
		else
		{
			// Remove the element from the DQ (but keep it to avoid creating a null)
			dqe = listener.getAndRemoveDiscoveryQueueElement();
			// For types 1 and 3 the element is taken off the listener and out of the queue, and it
			// is enqueued again below with a new interval.
			DelayQueue discDelQ = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
			if ( (null != dqe) && (null != discDelQ) )
			{
				if (!discDelQ.remove(dqe))
				{
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1162, 0, "DiscoveryQueueElement " + dqe + " could not be removed from the DiscoveryDelayQueue, but it may have already been removed from the queue and not re-enqueued again yet.");
				}
			}

			// A fresh DominoDBInfo and response object are passed to the user check; on failure
			// the response body carries the text sent to the device as error type 3, and on
			// success the same dbInfo is passed on to the profile update.
			DominoDBInfo dbInfo = new DominoDBInfo();
			NTSServletResponseSerializable sRes = new NTSServletResponseSerializable(sReq);
			if (!WorkManager.isValidUser(sReq, sRes, dbInfo, false))
			{
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1171, 0, "User ID does not have Traveler access rights, there is an ACL issue, or the mail database is not accessible");

				// Check for HTTP push messages being blocked
				bPushMessagesBlocked = ensurePushMessagesUnblocked(bPushMessagesBlocked, sReq);

				MessageSender.getInstance().sendMessage(listener,
				                                        MessageBuilder.buildMsgHTTP(listener, (byte) 3, StringUtil.safeGetUTF8String(sRes.body)), false);
				return false;
			}

			// The listener is saved before the profile update, as the save reason states, so the
			// listener the profile code finds is this one rather than a new one.
			if (bUpdateProfileWithPushType)
			{
				if (!callSetListener(listener, "saving listener before updating the device profile which ensures a listener exists and we want to have this listener and not a new one", (existingDirtyBits != listener.getDirtyBits())))
				{
					// Check for HTTP push messages being blocked
					bPushMessagesBlocked = ensurePushMessagesUnblocked(bPushMessagesBlocked, sReq);

					MessageSender.getInstance().sendMessage(listener,
					                                        MessageBuilder.buildMsgHTTP(listener, (byte) 1,
					                                                                    MsgResource.getDeviceMessage("ESM_WEB_039", sReq.userLocale)), false);
					return false;
				}

				// Snapshot again, since the save above made the current dirty bits the stored
				// state.
				existingDirtyBits = listener.getDirtyBits();

				// Update Device Profile with push type 4 (HTTP)
				Map<String, String[]> propDevice = new HashMap<String, String[]>();
				// The push type entry is a two-value array, the type 4 as text followed by the
				// marker "S", stored under the ServerPushType key.
				String[] entryPushType = new String[2];
				entryPushType[0] = String.valueOf(4);
				entryPushType[1] = "S";
				propDevice.put(DevProfileConstants.ServerPushType[0], entryPushType);
				DominoDeviceProfileAccess profileReq = new DominoDeviceProfileAccess(dbInfo);
				// A negative result means the profile update failed; it is only logged at FINEST
				// and does not change the reply.
				if (0 > profileReq.updateFromDevice(sReq.deviceId, propDevice, sReq.deviceType, ActionConstants.SyncProtocol.SYNCML, sReq.userLocale))
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1216, 0, "Failed to update push type to HTTP in the device profile.");
				}
			}

			// Diagnostics for a missed heartbeat compare the present time with the old element's
			// due time. For example, enqueued at T with a 600-second interval gives a due time of
			// T plus 600000 ms, and a present time before that means the server's own timer had
			// not yet expired.
			if ( (3 == hbType) && (XLog.isLoggable(XLog.FINE)) )
			{
				long dateLastMsgReceived = listener.getLastMsgReceived();
				String strDateLastMsgReceived = (dateLastMsgReceived > 0L) ? (new Date(dateLastMsgReceived)).toString() : "never";

				long dateLastMsgSent = listener.getLastMsgSent();
				String strDateLastMsgSent = (dateLastMsgSent > 0L) ? (new Date(dateLastMsgSent)).toString() : "never";

				if (!oldDQEExisted)
				{
					if (XLog.isLoggable(XLog.FINER))
						XLog.zIMPLfiner("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1236, 0, "Client missed a heartbeat message and the DiscoveryQueueElement on the server is null.  The last message sent was at " + strDateLastMsgSent + ", and the last message received was at " + strDateLastMsgReceived + ".  Message is " + Message.getLoggingStringFromMessage(msg));
				}
				else if (0L == oldDQETimeEnqueued)
				{
					if (XLog.isLoggable(XLog.FINER))
						XLog.zIMPLfiner("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1243, 0, "Client missed a heartbeat message and there is a DiscoveryQueueElement on the server but the enqueued time is zero which means it is not in the DelayQueue.  The last message sent was at " + strDateLastMsgSent + ", and the last message received was at " + strDateLastMsgReceived + ".  DiscoveryQueueElement was " + oldDQEString + ".  DiscoveryQueueElement was in the Discovery DelayQueue? " + oldDQEInDiscDelQ + ".  Message is " + Message.getLoggingStringFromMessage(msg));
				}
				else
				{
					long timeCurrent = Utilities.getSysTime();
					long timeInterval = oldDQETimeEnqueued + (oldDQECurrentInterval * 1000L);
					if (timeCurrent < timeInterval)
					{
						if (XLog.isLoggable(XLog.FINER))
							XLog.zIMPLfiner("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1257, 0, "Client missed a heartbeat message, but the server did not think it needed to send the message until " + (new Date(timeInterval)) + " which is " + (timeInterval - timeCurrent) + "ms from now.  The last message sent was at " + strDateLastMsgSent + ", and the last message received was at " + strDateLastMsgReceived + ".  DiscoveryQueueElement was " + oldDQEString + ".  DiscoveryQueueElement was in the Discovery DelayQueue? " + oldDQEInDiscDelQ + ".  Message is " + Message.getLoggingStringFromMessage(msg));
					}
					else
					{
						if (XLog.isLoggable(XLog.FINER))
							XLog.zIMPLfiner("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1268, 0, "Client missed a heartbeat message, but the server should have sent the message at " + (new Date(timeInterval)) + " which was " + (timeCurrent - timeInterval) + "ms ago.  The last message sent was at " + strDateLastMsgSent + ", and the last message received was at " + strDateLastMsgReceived + ".  DiscoveryQueueElement was " + oldDQEString + ".  DiscoveryQueueElement was in the Discovery DelayQueue? " + oldDQEInDiscDelQ + ".  Message is " + Message.getLoggingStringFromMessage(msg));
					}
				}
			}

			// Insurance that there is no null dqe value
			if (null == dqe)
				dqe = new DiscoveryQueueElement(listener.getUserID(), listener.getDeviceName());
		}

		// Runs for types 1 and 3 always and for type 2 only when a new element was built.
		if (null != dqe)
		{
			if (1 == hbType)
			{
				// Type 1 restarts discovery from the configured initial interval.
				dqe.reset(Configuration.NTS_PUSH_HB_DYNAMIC_INIT.getInt());

				// Manufacturer and SMS listeners are not brought up to date here
				if ( (!listener.isManufacturerListener()) && (!listener.isSmsListener()) )
				{
					// Saved first, as the reason says, so that ensureUpToDate works on this
					// listener and not on one it creates.
					if (!callSetListener(listener, "saving listener before ensuring up to date because we want to have this listener and not a new one", (existingDirtyBits != listener.getDirtyBits())))
					{
						// Check for HTTP push messages being blocked
						bPushMessagesBlocked = ensurePushMessagesUnblocked(bPushMessagesBlocked, sReq);

						MessageSender.getInstance().sendMessage(listener,
						                                        MessageBuilder.buildMsgHTTP(listener, (byte) 1,
						                                                                    MsgResource.getDeviceMessage("ESM_WEB_039", sReq.userLocale)), false);
						return false;
					}

					existingDirtyBits = listener.getDirtyBits();

					long ensureTime = Utilities.getSysTime();
					// The configured timeout is in seconds and is converted to milliseconds; the
					// last argument is true when this request created the listener.
					int ensureRetCode = PushServer.getInstance().ensureUpToDate(listener.getUserID(), listener.getDeviceName(),
					                              (((long)Configuration.NTS_PUSH_LOGINENSUREUPTODATETIMEOUT.getInt()) * 1000L),
					                              !bExistingListener);

					// Check for HTTP push messages being blocked
					bPushMessagesBlocked = ensurePushMessagesUnblocked(bPushMessagesBlocked, sReq);

					// A nonzero result ends the request: 5 sends ESM_WEB_024, 6 the not-approved
					// text, 1 ESM_WEB_041_ERROR, 2 ESM_WEB_041_TIMEOUT and 3 ESM_WEB_042_ERROR,
					// all as type 4, while any other code sends ESM_WEB_042_TIMEOUT as type 5. The
					// element is not enqueued and the listener is not saved again.
					if (0 != ensureRetCode)
					{
						if (5 == ensureRetCode)
						{
							if (XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1371, 0, "Could not ensure the change flags are up to date because the device is locked for security reasons.  Elapsed time: " + (Utilities.getSysTime() - ensureTime) + "ms.");
							MessageSender.getInstance().sendMessage(listener,
							                                        MessageBuilder.buildMsgHTTP(listener, (byte) 4,
							                                                                    MsgResource.getDeviceMessage("ESM_WEB_024", sReq.userLocale, sReq.deviceId, sReq.userId)), false);
						}
						else if (6 == ensureRetCode)
						{
							if (XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1381, 0, "Could not ensure the change flags are up to date because the device is not approved.  Elapsed time: " + (Utilities.getSysTime() - ensureTime) + "ms.");
							MessageSender.getInstance().sendMessage(listener,
							                                        MessageBuilder.buildMsgHTTP(listener, (byte) 4,
							                                                                    MsgResource.getDeviceMessage("ESM_WEB_024_NOT_APPROVED", sReq.userLocale, sReq.deviceId, sReq.userId)), false);
						}
						else if (1 == ensureRetCode)
						{
							if (XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1392, 0, "Could not ensure the change flags are up to date because a prime sync could not be completed within " + Configuration.NTS_PUSH_LOGINENSUREUPTODATETIMEOUT.getInt() + " seconds.  The prime sync could not be completed because of an error in Monitor.  Elapsed time: " + (Utilities.getSysTime() - ensureTime) + "ms.");
							MessageSender.getInstance().sendMessage(listener,
							                                        MessageBuilder.buildMsgHTTP(listener, (byte) 4,
							                                                                    MsgResource.getDeviceMessage("ESM_WEB_041_ERROR", sReq.userLocale)), false);
						}
						else if (2 == ensureRetCode)
						{
							if (XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1404, 0, "Could not ensure the change flags are up to date because a prime sync could not be completed within " + Configuration.NTS_PUSH_LOGINENSUREUPTODATETIMEOUT.getInt() + " seconds.  The prime sync could not be completed because of a timeout in Monitor.  Elapsed time: " + (Utilities.getSysTime() - ensureTime) + "ms.");
							MessageSender.getInstance().sendMessage(listener,
							                                        MessageBuilder.buildMsgHTTP(listener, (byte) 4,
							                                                                    MsgResource.getDeviceMessage("ESM_WEB_041_TIMEOUT", sReq.userLocale)), false);
						}
						else if (3 == ensureRetCode)
						{
							if (XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1416, 0, "Could not ensure the change flags are up to date because a prime sync could not be completed within " + Configuration.NTS_PUSH_LOGINENSUREUPTODATETIMEOUT.getInt() + " seconds.  The prime sync could not be completed because of an error in the prime sync.  Elapsed time: " + (Utilities.getSysTime() - ensureTime) + "ms.");
							MessageSender.getInstance().sendMessage(listener,
							                                        MessageBuilder.buildMsgHTTP(listener, (byte) 4,
							                                                                    MsgResource.getDeviceMessage("ESM_WEB_042_ERROR", sReq.userLocale)), false);
						}
						else		// Timeout
						{
							if (XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1428, 0, "Could not ensure the change flags are up to date because a prime sync could not be completed within " + Configuration.NTS_PUSH_LOGINENSUREUPTODATETIMEOUT.getInt() + " seconds.  The prime sync could not be completed because of a timeout in the prime sync.  Elapsed time: " + (Utilities.getSysTime() - ensureTime) + "ms.");
							MessageSender.getInstance().sendMessage(listener,
							                                        MessageBuilder.buildMsgHTTP(listener, (byte) 5,
							                                                                    MsgResource.getDeviceMessage("ESM_WEB_042_TIMEOUT", sReq.userLocale)), false);
						}
						return false;
					}
				}
			}
			else if (3 == hbType)
			{
				// Type 3 reports the interval that was missed and the last one that worked; both
				// are read without a presence check.
				int intervalMissed = msg.getPropertyInt("HBMissed");
				int intervalLastGood = msg.getPropertyInt("HBInitOrGood");

				// A missed interval below the last good one is inconsistent, so the last good
				// value is reset to 0. For example, missed 300 with last good 600 starts the next
				// calculation from 0.
				if (intervalMissed < intervalLastGood)
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1450, 0, "Missed Interval (" + intervalMissed + ") less than or equal to Last Good Interval (" + intervalLastGood + "), so Last Good Interval will be reset to 0 to calculate the next interval");
					intervalLastGood = 0;
				}

				// The next interval is calculated from the last good one; the result of
				// getNextInterval is not used here, and the enqueue below reads the element's
				// current interval instead.
				dqe.setCurrentInterval(intervalLastGood);
				dqe.getNextInterval(listener, intervalMissed);
			}

			// The element is set on the listener before enqueueing, so the final save persists it
			// even when the enqueue fails.
			listener.setDiscoveryQueueElement(dqe);

			// Add to DQ for discovery
			DelayQueue discDelQ = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
			if (null != discDelQ)
			{
				// The enqueue time is set first so that a failed enqueue can reset it to 0, which
				// the type 3 diagnostics read as not in the delay queue.
				dqe.setTimeEnqueued(Utilities.getSysTime());
				// The delay subtracts the time already spent on this request, which can be large
				// after ensureUpToDate: a 600-second interval with 12 seconds elapsed gives 588000
				// ms.
				if (!discDelQ.enqueue(((dqe.getCurrentInterval() * 1000L) - (Utilities.getSysTime() - sReq.time)), dqe))		// Calc expire time
				{
					if (XLog.isLoggable(XLog.WARNING))
						XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1468, 0, "DiscoveryQueueElement " + dqe + " was not enqueued with listener: " + listener.toString(true));
					dqe.setTimeEnqueued(0L);
				}
			}
		}

		// Check for HTTP push messages being blocked
		bPushMessagesBlocked = ensurePushMessagesUnblocked(bPushMessagesBlocked, sReq);


		// Save the listener
		if (!callSetListener(listener, "listener created or updated", (existingDirtyBits != listener.getDirtyBits())))
		{
			// Pushes were already unblocked just above, so a failed final save only sends the
			// error reply.
			MessageSender.getInstance().sendMessage(listener,
			                                        MessageBuilder.buildMsgHTTP(listener, (byte) 1,
			                                                                    MsgResource.getDeviceMessage("ESM_WEB_039", sReq.userLocale)), false);
			return false;
		}

		// The security record is only read here; approval is checked after the save, so an
		// unapproved device's listener state is still stored.
		SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(listener.getUserID(), listener.getDeviceName());  // For reading only
		if (!DeviceApproval.isApproved(secRecord, sReq))
		{
			String lockMsg;
			// A record blocked because MAM is required gets its own message; every other
			// unapproved case, including a missing record, gets the not-approved text.
			if (secRecord != null && secRecord.isBlockedByMamRequired()) {
				lockMsg = "ESM_WEB_024_NOT_MAM_CAPABLE";
			} else {
				lockMsg = "ESM_WEB_024_NOT_APPROVED";
			}
			MessageSender.getInstance().sendMessage(listener,
			                                        MessageBuilder.buildMsgHTTP(listener, (byte) 1,
			                                                                    MsgResource.getDeviceMessage(lockMsg, sReq.userLocale, listener.getDeviceName(), listener.getUserID())), false);
		}
		else if ( (1 != hbType) && (3 != hbType) )
		{
			// Only type 2 heartbeats may return pending change flags; types 1 and 3 get an empty
			// reply in the last branch.
			boolean isPendingChangesSent = false;
			// The sendable flags are a separate set, so the bits stripped below are removed only
			// from this reply and stay pending on the listener.
			ChangeFlags flags = listener.getSendableChangeFlags(true);
			if ( (null != flags) && (!flags.isClear()) )
			{
				// Security change flags cannot be sent to the device, so remove these bits (but not from the real set of change flags)
				if (0 != (flags.security & PushConstants.APP_FLAG_LOCK))     { flags.security ^= (flags.security & PushConstants.APP_FLAG_LOCK); }
				// Masking and then XOR clears exactly the masked bits: a security value of 0b0110
				// with a mask of 0b0100 becomes 0b0010.
				if (0 != (flags.security & PushConstants.APP_FLAG_BANNED))   { flags.security ^= (flags.security & PushConstants.APP_FLAG_BANNED); }

				// Remove the Serviceability change flag unless a client software update is needed
				if (!bPushSoftwareUpdateFlag)
				if (0 != (flags.serviceability & PushConstants.APP_FLAG_SOFTWARE_UPDATE))     { flags.serviceability ^= (flags.serviceability & PushConstants.APP_FLAG_SOFTWARE_UPDATE); }

				// Ignore all data sync change flags while the system is constrained
				if ( (!flags.isClear()) && (Constrained.STATE_CONSTRAIN_DS_THREADS == (Constrained.getInstance().getConstrainedLevel() & Constrained.STATE_CONSTRAIN_DS_THREADS)) )
				{
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1551, 0, "Push message received from device and there are still sendable change flags that are set (" + flags + ").  The system is currently constrained, so ignoring all data sync change flags to avoid telling the device to device sync when it will not be allowed to sync because of the constrained state.  The change flags will get sent on the next push message.");

					// Clears apps -128, 1, 2, 4, 8 and 16, leaving other bits such as
					// serviceability, which can still trigger a reply below.
					flags.clearApp((byte) -128, false);
					flags.clearApp((byte) 1, false);
					flags.clearApp((byte) 2, false);
					flags.clearApp((byte) 4, false);
					flags.clearApp((byte) 8, false);
					flags.clearApp((byte) 16, false);
				}

				// Verify there are still change flags left after removing the flags that can not be sent to the device
				if (!flags.isClear())
				{
					// Only call ensure up to date if time remains within 20 seconds of receiving the request
					long timeout = 20000L - (Utilities.getSysTime() - sReq.time);
					// The reply budget is 20 seconds from the request's arrival: a request
					// received 4500 ms ago allows 15500 ms for ensureUpToDate, and past 20 seconds
					// the call is skipped. The reply is sent whatever ensureUpToDate returns.
					if (0L < timeout)
					{
						int upToDate = PushServer.getInstance().ensureUpToDate(sReq.userId, sReq.deviceId, timeout, false);
						if (0 != upToDate)
						{
							if (XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1582, 0, "Push message received from device and there are still sendable change flags that are set (" + flags + ").  Ensure up to date failed (rc=" + upToDate + ") to complete, so resending the existing app flags now.");
						}
						else
						{
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1589, 0, "Push message received from device and there are still sendable change flags that are set (" + flags + ").  Ensure up to date succeeded, so resending the updated app flags now.");
						}
					}
					else
					{
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1596, 0, "Push message received from device and there are still sendable change flags that are set (" + flags + ").  There is no time left to call ensure up to date, so resending the existing app flags now.");
					}

					isPendingChangesSent = true;
					// The empty type 0 reply makes the device fetch its pending changes; the true
					// argument differs from the false used in the error replies.
					MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHTTP(listener, (byte) 0, null), true);
				}
			}

			// As on the ActiveSync path, a reply with no changes is sent only so that the failover
			// or session cookie headers reach the device.
			if ( (!isPendingChangesSent) && (Configuration.isInstallLotusLive()) && (null != listener.headers) && ( (listener.headers.containsKey("Set-Cookie-Failover")) || (listener.headers.containsKey("Set-Cookie-Traveler")) ) )   {

				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageHTTP", 1612, 0, "Push message received from device, there are no sendable change flags that are set (" + flags + ") but the " + "Set-Cookie-Failover" + " or " + "Set-Cookie-Traveler" + " response header is set, so we need to respond now (with no push changes) to send the headers to the device.");
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHTTP(listener, (byte) 0, null), true);
			}
		}
		else
		{
			// Types 1 and 3 always get an immediate empty reply here, since their errors already
			// returned above.
			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHTTP(listener, (byte) 0, null), false);
		}

		return true;
	}

	/**
	 * Unblocks MessageManager only when this request blocked it. The result is always false, and
	 * callers store it back into their flag, so a later call for the same request does not unblock
	 * a second time.
	 */
	private boolean ensurePushMessagesUnblocked(boolean bPushMessagesBlocked, NTSServletRequestSerializable sReq)
	{
		if (bPushMessagesBlocked)
		{
			// Get MessageManager to unblock the message that it blocked
			MessageManager.getInstance().unblock(sReq);
		}
		return false;
	}

	/**
	 * Tells the push server that a TCP message has been received.
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 *
	 * @return true if the message was handled properly, or false if a serious error was encountered.
	 */
	public boolean handleMessageTCP(NTSServletRequestSerializable sReq)
	{
		// Uses the same 5-byte minimum as the HTTP path, but answers with a TCP reset instead of
		// an error text.
		if ((null == sReq.body) || (5 > sReq.body.length))
		{
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageTCP", 1658, 0, "not enough data, so sending a reset message");
			Listener listener = new Listener(sReq.userId, sReq.deviceId, false, false);
			listener.setNotificationType(PushConstants.TYPE_TCP, false);
			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
			return false;
		}

		// The body is parsed with type byte 2; a parse problem appears as the Error property
		// checked next.
		Message msg = new Message((byte) 2, sReq.body);

		// A malformed frame gets a reset with no log record, unlike the short-body case above.
		if (null != msg.getProperty("Error"))
		{
			Listener listener = new Listener(sReq.userId, sReq.deviceId, false, false);
			listener.setNotificationType(PushConstants.TYPE_TCP, false);
			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
			return false;
		}

		// messageReceived below runs with true, so every valid frame stamps and saves the receive
		// time before dispatch; for an unknown device it finds no listener and returns false,
		// which is not checked.
		if (XLog.isLoggable(XLog.FINER))
			XLog.zIMPLfiner("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageTCP", 1678, 0, "message received: " + Message.getLoggingStringFromMessage(msg));


		// Update our records of when we last heard from the device
		messageReceived(sReq, null, true);


		// Switch on frame type
		switch(sReq.body[0])
		{
			// The frame type is the first body byte, and only odd values from 1 to 25 are
			// dispatched; the first byte is also what the HTTP path stores as the encoding.
			case 1:
				handleLogin(sReq, msg);
				break;

			case 3:
				handleResetResponse();
				break;

			case 5:
				handleActionResponse(sReq, msg);
				break;

			case 7:
				handleRequestAction(sReq, msg);
				break;

			case 9:
				handleHeartbeat(sReq, msg);
				break;

			case 11:
				handleHeartbeatDiscoveryIntervalResponse();
				break;

			case 13:
				handleHeartbeatDiscoveryIntervalMissed(sReq, msg);
				break;

			case 15:
				handleOptimalHeartbeatIntervalResponse();
				break;

			case 17:
				handleRestartHeartbeatDiscoveryInterval(sReq, msg);
				break;

			case 19:
				handleSMSAlertResponse();
				break;

			case 21:
				handlePing(sReq, msg);
				break;

			case 23:
				handleClearAction(sReq, msg);
				break;

			case 25:
				handleSMSNonceResponse();
				break;

			// An unknown frame type gets a reset addressed through a throwaway TCP listener, and
			// false is returned.
			default:
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleMessageTCP", 1723, 0, "unknown message type " + sReq.body[0] + " so sending a reset message");
				Listener listener = new Listener(sReq.userId, sReq.deviceId, false, false);
				listener.setNotificationType(PushConstants.TYPE_TCP, false);
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
				return false;
		}

		// True even when a handler ended by sending a reset, because the handlers return nothing.
		return true;
	}

	/**
	 * Method to handle messages that have a message type of "Login".
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 * @param msg Message that has information about the
	 *             received message.
	 */
	protected void handleLogin(NTSServletRequestSerializable sReq, Message msg)
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1748, 0, Message.getLoggingStringFromMessage(msg));


		// The response fields start from the request: the sequence number is echoed, and the
		// return code starts as the device's own RC value and is replaced on each exit path. The
		// listener starts as a new record and is swapped for the stored one when it exists.
		MessageSender messageSender = MessageSender.getInstance();
		Listener listener = new Listener(sReq.userId, sReq.deviceId, true, true);
		int loginResponseMessageSequenceNumber = msg.getPropertyInt("SeqNumber");
		byte loginResponseReturnCode = msg.getPropertyByte("RC");
		int loginResponseHeartbeatInterval = 0;

		boolean hasAccessRights = false;
		// An InvalidUserException counts as lacking access, and the login is answered with return
		// code 18 and heartbeat interval 0.
		try { hasAccessRights = WorkManager.checkTravelerAccessRights(sReq, null); }
		catch (InvalidUserException ex) { hasAccessRights = false; }

		if (!hasAccessRights)
		{
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1774, 0, "User ID does not have Traveler access rights");

			loginResponseReturnCode = 18;
			messageSender.sendMessage(listener, 
			                          MessageBuilder.buildMsgLoginResponse(listener,
			                          loginResponseMessageSequenceNumber,
			                          loginResponseReturnCode,
			                          loginResponseHeartbeatInterval));
			return;
		}

		try
		{
			// The requested type is accepted when it is 0 or contains bit 1, 2 or 4. For example,
			// 8 is rejected with return code 9 while 3 passes; the empty if body marks the
			// accepted case.
			byte notificationType = msg.getPropertyByte("NotificationType");
			if ( (0 == notificationType) ||
			     (1 == (1 & notificationType)) ||
			     (2 == (2 & notificationType)) ||
			     (4 == (4 & notificationType)) )
			{
			}
			else
			{
				// Unknown notificationType combination
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1795, 0, "Notification Type unknown - " + notificationType);
				listener.setNotificationType(notificationType, false);
				loginResponseReturnCode = 9;
				messageSender.sendMessage(listener, 
				                          MessageBuilder.buildMsgLoginResponse(listener,
				                          loginResponseMessageSequenceNumber,
				                          loginResponseReturnCode,
				                          loginResponseHeartbeatInterval));
				return;
			}

			// A nonzero request is refused when none of its bits is enabled in the configuration.
			// For example, 2 with TCP disabled gets return code 9, but 6 with TCP disabled and
			// HTTP enabled passes.
			if ( (0 != notificationType) &&
			     ( ((1 & notificationType) != 1) || (!Configuration.NTS_PUSH_ENABLE_SMS.getBoolean()) ) &&
			     ( ((2 & notificationType) != 2) || (!Configuration.NTS_PUSH_ENABLE_TCP.getBoolean()) ) &&
			     ( ((4 & notificationType) != 4) || (!Configuration.NTS_PUSH_ENABLE_HTTP.getBoolean()) ) )
			{
				// None of the requested notification types are enabled
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1810, 0, "Notification Type not enabled - " + notificationType);
				listener.setNotificationType(notificationType, false);
				loginResponseReturnCode = 9;
				messageSender.sendMessage(listener, 
				                          MessageBuilder.buildMsgLoginResponse(listener,
				                          loginResponseMessageSequenceNumber,
				                          loginResponseReturnCode,
				                          loginResponseHeartbeatInterval));
				return;
			}

			// A stored listener is reused: its sequence number restarts at 0 and its statistics
			// are taken out here and put back after the type update.
			Listener existingListener = ListenerStore.getInstance().getRecord(listener.getUserID(), listener.getDeviceName());
			if (null != existingListener)
			{
				// Listener record exists, so prepare to set some fields in it
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1827, 0, "Previous listener for this user+device exists, so reuse it");
				existingListener.setMsgSeqNumber(0);
				existingListener.decStatTypes(sReq.deviceType);
				listener = existingListener;
			}
			else if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1839, 0, "No previous listener for this user+device");


			// The type changes only when some requested bit is missing from the stored mask, and
			// then the request replaces the whole mask. For example, stored 6 with request 2 stays
			// 6, and stored 2 with request 4 becomes 4.
			if ((notificationType & listener.getNotificationType()) != notificationType)
				listener.setNotificationType(notificationType);
			listener.incStatTypes(sReq.deviceType);

			// A new listener starts with empty change flags
			if (null == existingListener)   { listener.setChangeFlags(new ChangeFlags(), "adding a listener from a TCP push message"); }

			listener.setConnected();
			listener.setLastMsgReceived(Utilities.getSysTime());

			// An SMS length of -1 keeps the stored address, 0 clears it, and any other value takes
			// SMSAddress and marks it new so the security record is updated after the save.
			byte smsAddrLen = msg.getPropertyByte("SMSAddressLength");
			boolean smsAddrIsNew = false;
			if (-1 == smsAddrLen)
			{
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1868, 0, "Keeping previous SMS address of " + listener.getSmsAddress());
			}
			else if (0 == smsAddrLen)
				listener.setSmsAddress(null);
			else
			{
				smsAddrIsNew = true;
				listener.setSmsAddress(msg.getProperty("SMSAddress"));
			}

			// HBAlgorithm -1 asks to reuse the previous heartbeat state. With a stored element its
			// current interval is returned and the element is enqueued again at the end; without
			// one, the listener's algorithm is taken and a fresh calculation starts from 0.
			byte heartbeatAlgorithmUsage = msg.getPropertyByte("HBAlgorithm");
			int initialOrLastGoodHeartbeatInterval = 0;
			int missedHeartbeatInterval = 0;

			// Remove the element from the DQ (but keep it to avoid creating a null)
			DiscoveryQueueElement dqe = listener.getAndRemoveDiscoveryQueueElement();
			DelayQueue discDelQ = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
			if ( (null != dqe) && (null != discDelQ) )
			{
				if (!discDelQ.remove(dqe))
				{
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1893, 0, "DiscoveryQueueElement " + dqe + " could not be removed from the DiscoveryDelayQueue, but it may have already been removed from the queue and not re-enqueued again yet.");
				}
			}

			if (-1 == heartbeatAlgorithmUsage)
			{
				// Reuse the previous heartbeat information if there is any
				if (null == dqe)
				{
					if (XLog.isLoggable(XLog.FINER))
						XLog.zIMPLfiner("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1902, 0, "Previous heartbeat information does not exist because DiscoveryQueueElement is null, so start anew");
					heartbeatAlgorithmUsage = listener.getHbAlgorithmUsage();
				}
				else
				{
					loginResponseHeartbeatInterval = dqe.getCurrentInterval();
				}
			}
			else
			{
				// Handle the values from client in our dqe and listener fields
				initialOrLastGoodHeartbeatInterval = msg.getPropertyInt("HBInitOrGood");
				// HBMissed is optional; when it is absent the missed interval stays 0, which
				// selects the initial-interval branch below.
				String missedHeartbeatIntervalStr = msg.getProperty("HBMissed");
				
				if (null != missedHeartbeatIntervalStr)
					missedHeartbeatInterval = msg.getPropertyInt("HBMissed");
			}

			if (-1 != heartbeatAlgorithmUsage)
			{
				// The device's algorithm is capped at the configured maximum, so a device cannot
				// pick a higher one than the server allows.
				if (heartbeatAlgorithmUsage > (byte)Configuration.NTS_PUSH_HB_ALGORITHM.getInt())
					heartbeatAlgorithmUsage = (byte)Configuration.NTS_PUSH_HB_ALGORITHM.getInt();

				// With no missed interval this is a plain login. Without TCP or HTTP requested,
				// algorithm 2 is stored, interval 0 is returned and any removed element is still
				// enqueued again later; otherwise a new element is built and the interval it
				// settles on is returned.
				if (0 == missedHeartbeatInterval)
				{
					if ( ((2 & notificationType) != 2) && ((4 & notificationType) != 4) )
					{
						listener.setHbAlgorithmUsage((byte) 2);
						loginResponseHeartbeatInterval = 0;
					}
					else
					{
						// Handle TCP and HTTP with the same algorithm
						listener.setHbAlgorithmUsage(heartbeatAlgorithmUsage);
						dqe = new DiscoveryQueueElement(listener.getUserID(), listener.getDeviceName(), initialOrLastGoodHeartbeatInterval);
						initialOrLastGoodHeartbeatInterval = dqe.getCurrentInterval();
						loginResponseHeartbeatInterval = initialOrLastGoodHeartbeatInterval;
					}
				}
				else
				{
					// A missed interval needs the delay queue; without it the message is treated
					// as invalid and answered with return code 12 before the listener is saved.
					listener.setHbAlgorithmUsage(heartbeatAlgorithmUsage);

					if (null == discDelQ)
					{
						if (XLog.isLoggable(XLog.WARNING))
							XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1979, 0, "Discovery queue does not exist, so this message must be invalid");
						loginResponseReturnCode = 12;
						messageSender.sendMessage(listener, 
						                          MessageBuilder.buildMsgLoginResponse(listener,
						                          loginResponseMessageSequenceNumber,
						                          loginResponseReturnCode,
						                          loginResponseHeartbeatInterval));
						return;
					}

					// Insurance that the dqe exists
					if (null == dqe)
					{
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1989, 0, "DiscoveryQueueElement is missing, but this could be caused by a task restart so create a new one");
						dqe = new DiscoveryQueueElement(listener.getUserID(), listener.getDeviceName(), initialOrLastGoodHeartbeatInterval);
					}

					// The same reset rule as the HTTP path: missed 300 with last good 600 restarts
					// the calculation from 0.
					if (missedHeartbeatInterval < initialOrLastGoodHeartbeatInterval)
					{
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 1998, 0, "Missed Interval (" + missedHeartbeatInterval + ") less than or equal to Last Good Interval (" + initialOrLastGoodHeartbeatInterval + "), so Last Good Interval will be reset to 0 to calculate the next interval");
						initialOrLastGoodHeartbeatInterval = 0;
					}

					dqe.setCurrentInterval(initialOrLastGoodHeartbeatInterval);
					// A result below 1 means no further interval is proposed, so the element's
					// current interval is returned; otherwise the proposed interval is returned.
					int nextInterval = dqe.getNextInterval(listener, missedHeartbeatInterval);
					if (1 > nextInterval)
					{
						initialOrLastGoodHeartbeatInterval = dqe.getCurrentInterval();
						loginResponseHeartbeatInterval = initialOrLastGoodHeartbeatInterval;
					}
					else
						loginResponseHeartbeatInterval = nextInterval;
				}
			}


			// Save the listener
			if (!callSetListener(listener, "saving listener before ensuring up to date because we want to have this listener and not a new one", true))
			{
				loginResponseReturnCode = 15;
				messageSender.sendMessage(listener, 
				                          MessageBuilder.buildMsgLoginResponse(listener,
				                          loginResponseMessageSequenceNumber,
				                          loginResponseReturnCode,
				                          loginResponseHeartbeatInterval));
				return;
			}

			// The device type is written to the database only for new listeners and only after a
			// successful save.
			if (null == existingListener)
				sReq.deviceType.updateDeviceTypeInDB(sReq.userId, sReq.deviceId);

			// The security record is cloned before the change so the audit record can show both
			// the old and the new SMS address.
			if (smsAddrIsNew)
			{
				SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(listener.getUserID(), listener.getDeviceName());
				if (null != secRecord)
				{
					SecurityRecord oldSecRecord = secRecord.clone();
					secRecord.setSmsAddress(listener.getSmsAddress());
					SecurityRecordStore.getInstance().saveRecord(secRecord);
					XLogAuditRecord.auditDeviceSecurityChanged(oldSecRecord, secRecord);
				}
			}


			// Make sure the change flags are up to date before responding to the login
			long ensureTime = Utilities.getSysTime();
			
			// Turn off push messages by the message manager while ensuring up to date
			MessageManager.getInstance().block(sReq);
			
			// MessageManager pushes were blocked just above so that none goes out while the flags
			// are brought up to date; the last argument is true for a listener created by this
			// login.
			int ensureRetCode = PushServer.getInstance().ensureUpToDate(listener.getUserID(), listener.getDeviceName(),
			                              (((long)Configuration.NTS_PUSH_LOGINENSUREUPTODATETIMEOUT.getInt()) * 1000L),
			                              (null==existingListener));
			// Pushes are unblocked before the result is mapped: 5 becomes return code 19, 6
			// becomes 20, 1 becomes 16 and any other nonzero code becomes 17. The element is not
			// enqueued in these cases.
			if (0 != ensureRetCode)
			{
				// Turn on push messages by the message manager now that we are finished
				MessageManager.getInstance().unblock(sReq);
				
				if (5 == ensureRetCode)
				{
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 2073, 0, "Could not ensure the change flags are up to date because the device is locked for security reasons.  Elapsed time: " + (Utilities.getSysTime() - ensureTime) + "ms.");
					loginResponseReturnCode = 19;
				}
				else if (6 == ensureRetCode)
				{
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 2080, 0, "Could not ensure the change flags are up to date because the device is not approved.  Elapsed time: " + (Utilities.getSysTime() - ensureTime) + "ms.");
					loginResponseReturnCode = 20;
				}
				else if (1 == ensureRetCode)
				{
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 2087, 0, "Could not ensure the change flags are up to date because a prime sync could not be completed within " + Configuration.NTS_PUSH_LOGINENSUREUPTODATETIMEOUT.getInt() + " seconds.  The prime sync could not be completed because of an error or timeout in Monitor.  Elapsed time: " + (Utilities.getSysTime() - ensureTime) + "ms.");
					loginResponseReturnCode = 16;
				}
				else
				{
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 2096, 0, "Could not ensure the change flags are up to date because a prime sync could not be completed within " + Configuration.NTS_PUSH_LOGINENSUREUPTODATETIMEOUT.getInt() + " seconds.  The prime sync could not be completed because of an error or timeout in the prime sync.  Elapsed time: " + (Utilities.getSysTime() - ensureTime) + "ms.");
					loginResponseReturnCode = 17;
				}
				messageSender.sendMessage(listener, 
				                          MessageBuilder.buildMsgLoginResponse(listener,
				                          loginResponseMessageSequenceNumber,
				                          loginResponseReturnCode,
				                          loginResponseHeartbeatInterval));
				return;
			}

			// Turn on push messages by the message manager now that we are finished
			MessageManager.getInstance().unblock(sReq);

			// Enqueue the dqe and save it with the listener
			if (null != dqe)
			{
				// The element is set on the listener even if the enqueue below fails, so the save
				// that follows persists the interval.
				listener.setDiscoveryQueueElement(dqe);

				// Add to DQ for discovery
				if (null != discDelQ)
				{
					// Same expiry calculation as the other paths: the interval in seconds times
					// 1000, minus the milliseconds spent since the request arrived, which here
					// includes the ensureUpToDate wait.
					dqe.setTimeEnqueued(Utilities.getSysTime());
					if (!discDelQ.enqueue(((dqe.getCurrentInterval() * 1000L) - (Utilities.getSysTime() - sReq.time)), dqe))		// Calc expire time
					{
						if (XLog.isLoggable(XLog.WARNING))
							XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 2118, 0, "DiscoveryQueueElement " + dqe + " was not enqueued with listener: " + listener.toString(true));
						dqe.setTimeEnqueued(0L);
					}
				}

				// A second forced save stores the element; a failure is answered with return code
				// 15 even though the element may already be in the queue.
				if (!callSetListener(listener, "updating heartbeat information", true))
				{
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 2127, 0, "Could not register listener to update DiscoveryQueueElement " + dqe);
					loginResponseReturnCode = 15;
					messageSender.sendMessage(listener, 
					                          MessageBuilder.buildMsgLoginResponse(listener,
					                          loginResponseMessageSequenceNumber,
					                          loginResponseReturnCode,
					                          loginResponseHeartbeatInterval));
					return;
				}
			}

			// 0 is the success code sent with the interval chosen above.
			loginResponseReturnCode = 0;

			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 2138, 0, "-----LOGIN-----\n" + listener);
			messageSender.sendMessage(listener, 
			                          MessageBuilder.buildMsgLoginResponse(listener,
			                          loginResponseMessageSequenceNumber,
			                          loginResponseReturnCode,
			                          loginResponseHeartbeatInterval));
		}
		catch (Exception e)
		{
			// Any exception inside the try sends a login response with whatever return code and
			// interval were set when it was thrown, which can still be the device's own RC value.
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "handleLogin", 2145, 0, "Error handling the login message", e);
			messageSender.sendMessage(listener, 
			                          MessageBuilder.buildMsgLoginResponse(listener,
			                          loginResponseMessageSequenceNumber,
			                          loginResponseReturnCode,
			                          loginResponseHeartbeatInterval));
		}
	}

	/**
	 * Method to handle messages that have a message type of "Reset Response".
	 *
	 */
	protected void handleResetResponse()
	{

	}

	/**
	 * Method to handle messages that have a message type of "Action Response".
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 * @param msg Message that has information about the
	 *             received message.
	 */
	protected void handleActionResponse(NTSServletRequestSerializable sReq, Message msg)
	{
		// ActionResponse(ReturnCode)

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleActionResponse", 2170, 0, Message.getLoggingStringFromMessage(msg));

		// Get listener
		Listener listener = this.getListenerInfo(sReq.userId, sReq.deviceId);
		// getListenerInfo has already sent a reset when the device is unknown, so the handler only
		// needs to stop.
		if (null == listener)
			return;

		// Handle message
		if (1 != msg.getPropertyByte("RC"))
		{
			// An RC other than 1 is only logged; no listener state or flag changes.
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleActionResponse", 2181, 0, "Device had an error processing the Action message");
		}
	}

	/**
	 * Method to handle messages that have a message type of "Request Action".
	 * Sends a Request Action Response back to the device.
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 * @param msg Message that has information about the
	 *             received message.
	 */
	protected void handleRequestAction(NTSServletRequestSerializable sReq, Message msg)
	{
		// RequestAction(None)

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleRequestAction", 2206, 0, Message.getLoggingStringFromMessage(msg));

		// Get listener
		Listener listener = this.getListenerInfo(sReq.userId, sReq.deviceId);
		// Unknown devices were already sent a reset by getListenerInfo.
		if (null == listener)
			return;

		// Devices that lose access get a reset instead of the response; InvalidUserException
		// counts as no access.
		boolean hasAccessRights = false;
		try { hasAccessRights = WorkManager.checkTravelerAccessRights(sReq, null); }
		catch (InvalidUserException ex) { hasAccessRights = false; }

		if (!hasAccessRights)
		{
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.push.messaging", "MessageHandler", "handleRequestAction", 2227, 0, "User ID does not have Traveler access rights");

			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
			return;
		}

		// Send response
		int seq = msg.getPropertyInt("SeqNumber");
		// The response echoes the device's sequence number so it can match the reply to its
		// request.
		MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgRequestActionResponse(listener, seq));
	}

	/**
	 * Method to handle messages that have a message type of "Heartbeat".
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 * @param msg Message that has information about the
	 *             received message.
	 */
	protected void handleHeartbeat(NTSServletRequestSerializable sReq, Message msg)
	{
		// Heartbeat()

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleHeartbeat", 2256, 0, Message.getLoggingStringFromMessage(msg));

		// Get listener
		Listener listener = this.getListenerInfo(sReq.userId, sReq.deviceId);
		if (null == listener)
			return;

		// The sendable flags are a separate set, so clearing the lock and banned bits affects only
		// this check; an Action message goes out only if other bits remain.
		ChangeFlags flags = listener.getSendableChangeFlags(true);
		if ( (null != flags) && (!flags.isClear()) )
		{
			// Security change flags cannot be sent to the device, so remove these bits (but not from the real set of change flags)
			if (0 != (flags.security & PushConstants.APP_FLAG_LOCK))     { flags.security ^= (flags.security & PushConstants.APP_FLAG_LOCK); }
			if (0 != (flags.security & PushConstants.APP_FLAG_BANNED))   { flags.security ^= (flags.security & PushConstants.APP_FLAG_BANNED); }


			if (!flags.isClear())
			{
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleHeartbeat", 2294, 0, "Push message received from device and there are still sendable change flags that are set (" + flags + "), so resending the app flags now");
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgAction(listener));
			}
		}
	}

	/**
	 * Method to handle messages that have a message type of "Heartbeat Discovery Interval Response".
	 *
	 */
	protected void handleHeartbeatDiscoveryIntervalResponse()
	{

	}

	/**
	 * Method to handle messages that have a message type of "Heartbeat Discovery Interval Missed".
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 * @param msg Message that has information about the
	 *             received message.
	 */
	protected void handleHeartbeatDiscoveryIntervalMissed(NTSServletRequestSerializable sReq, Message msg)
	{
		// HeartbeatDiscoveryIntervalMissed(ReturnCode, MissedInterval, LastGoodInterval)

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleHeartbeatDiscoveryIntervalMissed", 2321, 0, Message.getLoggingStringFromMessage(msg));

		// Get listener
		Listener listener = this.getListenerInfo(sReq.userId, sReq.deviceId);
		if (null == listener)
			return;

		boolean hasAccessRights = false;
		try { hasAccessRights = WorkManager.checkTravelerAccessRights(sReq, null); }
		catch (InvalidUserException ex) { hasAccessRights = false; }

		if (!hasAccessRights)
		{
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.push.messaging", "MessageHandler", "handleHeartbeatDiscoveryIntervalMissed", 2342, 0, "User ID does not have Traveler access rights");

			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
			return;
		}

		// Without the delay queue the interval cannot be scheduled, so the device gets a reset and
		// its stored element is left untouched.
		DelayQueue discDelQ = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
		if (null == discDelQ)
		{
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleHeartbeatDiscoveryIntervalMissed", 2351, 0, "Discovery queue does not exist, so this message must be invalid");
			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
			return;
		}

		// The element is taken off the listener; a missing one is replaced by a fresh element, and
		// an existing one is also taken out of the queue.
		DiscoveryQueueElement dqe = listener.getAndRemoveDiscoveryQueueElement();
		if (null == dqe)
			dqe = new DiscoveryQueueElement(listener.getUserID(), listener.getDeviceName());
		else
		{
			if (!discDelQ.remove(dqe))
			{
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleHeartbeatDiscoveryIntervalMissed", 2368, 0, "DiscoveryQueueElement could not be removed from the DiscoveryDelayQueue, but it may have already been removed from the queue and not re-enqueued again yet.");
			}
		}

		int interval;
		int intervalLastGood;
		int intervalMissed;
		// Starts true and becomes false only when getNextInterval proposes a new interval.
		boolean optimal = true;		// Assume the optimal interval has been found
		
		intervalMissed = msg.getPropertyInt("HBMissed");
		intervalLastGood = msg.getPropertyInt("HBInitOrGood");

		// Missed 300 with last good 600 resets last good to 0, so the next interval is calculated
		// from scratch.
		if (intervalMissed < intervalLastGood)
		{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleHeartbeatDiscoveryIntervalMissed", 2379, 0, "Missed Interval (" + intervalMissed + ") less than or equal to Last Good Interval (" + intervalLastGood + "), so Last Good Interval will be reset to 0 to calculate the next interval");
			intervalLastGood = 0;
		}

		dqe.setCurrentInterval(intervalLastGood);
		// A result below 1 reports the current interval as optimal, and the element is neither set
		// back on the listener nor enqueued; otherwise the proposed interval is used and the
		// element goes back on the listener.
		int nextInterval = dqe.getNextInterval(listener, intervalMissed);
		if (1 > nextInterval)
			interval = dqe.getCurrentInterval();
		else
		{
			optimal = false;
			interval = nextInterval;
			listener.setDiscoveryQueueElement(dqe);
		}

		// Send response
		if (optimal)
			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgOptimalHeartbeatInterval(listener, interval));
		else
		{
			// Add to DQ for discovery
			dqe.setTimeEnqueued(Utilities.getSysTime());
			// The expiry is the proposed interval in milliseconds minus the time spent since the
			// request arrived, so 300 seconds with 200 ms elapsed gives 299800 ms.
			if (!discDelQ.enqueue(((interval * 1000L) - (Utilities.getSysTime() - sReq.time)), dqe))		// Calc expire time
			{
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleHeartbeatDiscoveryIntervalMissed", 2413, 0, "DiscoveryQueueElement " + dqe + " was not enqueued with listener: " + listener.toString(true));
				dqe.setTimeEnqueued(0L);
			}

			// The device is sent the interval to try next, matching the element just enqueued.
			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHeartbeatDiscoveryInterval(listener, interval));
		}

		// Pending flags are checked after the interval reply, so a separate Action message may
		// follow it.
		ChangeFlags flags = listener.getSendableChangeFlags(true);
		if ( (null != flags) && (!flags.isClear()) )
		{
			// Security change flags cannot be sent to the device, so remove these bits (but not from the real set of change flags)
			if (0 != (flags.security & PushConstants.APP_FLAG_LOCK))     { flags.security ^= (flags.security & PushConstants.APP_FLAG_LOCK); }
			if (0 != (flags.security & PushConstants.APP_FLAG_BANNED))   { flags.security ^= (flags.security & PushConstants.APP_FLAG_BANNED); }


			if (!flags.isClear())
			{
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleHeartbeatDiscoveryIntervalMissed", 2449, 0, "Push message received from device and there are still sendable change flags that are set (" + flags + "), so resending the app flags now");
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgAction(listener));
			}
		}
	}

	/**
	 * Method to handle messages that have a message type of "Optimal Interval Response".
	 *
	 */
	protected void handleOptimalHeartbeatIntervalResponse()
	{

	}

	/**
	 * Method to handle messages that have a message type of "Restart Heartbeat Discovery Interval".
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 * @param msg Message that has information about the
	 *             received message.
	 */
	protected void handleRestartHeartbeatDiscoveryInterval(NTSServletRequestSerializable sReq, Message msg)
	{
		// RestartHeartbeatDiscoveryInterval(LastGoodInterval)

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleRestartHeartbeatDiscoveryInterval", 2476, 0, Message.getLoggingStringFromMessage(msg));

		// Get listener
		Listener listener = this.getListenerInfo(sReq.userId, sReq.deviceId);
		if (null == listener)
			return;


		// Without the delay queue the device gets a reset before its stored element is touched.
		DelayQueue dq = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
		if (null == dq)
		{
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleRestartHeartbeatDiscoveryInterval", 2490, 0, "Discovery queue does not exist, so this message must be invalid");
			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
			return;
		}


		// The old element is taken out of the queue and off the listener; only its interval may be
		// reused below.
		DiscoveryQueueElement dqe = listener.getAndRemoveDiscoveryQueueElement();
		if (null != dqe)
		{
			if (!dq.remove(dqe))
			{
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "handleRestartHeartbeatDiscoveryInterval", 2500, 0, "DiscoveryQueueElement could not be removed from the DiscoveryDelayQueue, but it may have already been removed from the queue and not re-enqueued again yet.");
			}
		}

		// Interval precedence: HBInitOrGood from the message, then the old element's current
		// interval, then the configured initial interval.
		int interval = 0;
		if (null != msg.getProperty("HBInitOrGood"))
		{
			interval = msg.getPropertyInt("HBInitOrGood");
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleRestartHeartbeatDiscoveryInterval", 2509, 0, "Interval was specified (" + interval + "), so it will be used");
		}
		else if (null != dqe)
		{
			interval = dqe.getCurrentInterval();
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleRestartHeartbeatDiscoveryInterval", 2515, 0, "Interval was not specified, so the current interval (" + interval + ") will be used");
		}
		else
		{
			interval = Configuration.NTS_PUSH_HB_DYNAMIC_INIT.getInt();
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleRestartHeartbeatDiscoveryInterval", 2521, 0, "Interval was not specified, so the initial interval (" + interval + ") will be used");
		}

		if (null == dqe)
			dqe = new DiscoveryQueueElement(listener.getUserID(), listener.getDeviceName());
		// reset(0) is called before the interval is set, so the restart starts from cleared
		// element state.
		dqe.reset(0);

		// Start one below the interval so the next interval calculation begins from it
		dqe.setCurrentInterval(interval - 1);

		boolean optimal = true;        // Assume the optimal interval has been found
		// Called with 0 for the missed interval. A result below 1 reports the element's current
		// interval as optimal without enqueueing it; otherwise the element is set back on the
		// listener and enqueued.
		interval = dqe.getNextInterval(listener, 0);
		if (1 > interval)
			interval = dqe.getCurrentInterval();
		else
		{
			optimal = false;
			listener.setDiscoveryQueueElement(dqe);
		}


		// Optimal sends the final interval; otherwise the element is enqueued and the device is
		// told the interval it should try next.
		if (optimal)
			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgOptimalHeartbeatInterval(listener, interval));
		else
		{
			dqe.setTimeEnqueued(Utilities.getSysTime());
			if (!dq.enqueue(((interval * 1000L) - (Utilities.getSysTime() - sReq.time)), dqe))
			{
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.push.messaging", "MessageHandler", "handleRestartHeartbeatDiscoveryInterval", 2559, 0, "DiscoveryQueueElement " + dqe + " was not enqueued with listener: " + listener.toString(true));
				dqe.setTimeEnqueued(0L);
			}

			// Send response
			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHeartbeatDiscoveryInterval(listener, interval));
		}

		// Same pending-flag check as the other TCP handlers: lock and banned bits are removed only
		// from this sendable set before deciding on an Action message.
		ChangeFlags flags = listener.getSendableChangeFlags(true);
		if ( (null != flags) && (!flags.isClear()) )
		{
			// Security change flags cannot be sent to the device, so remove these bits (but not from the real set of change flags)
			if (0 != (flags.security & PushConstants.APP_FLAG_LOCK))     { flags.security ^= (flags.security & PushConstants.APP_FLAG_LOCK); }
			if (0 != (flags.security & PushConstants.APP_FLAG_BANNED))   { flags.security ^= (flags.security & PushConstants.APP_FLAG_BANNED); }


			if (!flags.isClear())
			{
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleRestartHeartbeatDiscoveryInterval", 2595, 0, "Push message received from device and there are still sendable change flags that are set (" + flags + "), so resending the app flags now");
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgAction(listener));
			}
		}
	}

	/**
	 * Method to handle messages that have a message type of "Do SMS Alert Response".
	 *
	 */
	protected void handleSMSAlertResponse()
	{

	}

	/**
	 * Method to handle messages that have a message type of "Ping".
	 * Sends Ping Response back to the device.
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 * @param msg Message that has information about the
	 *             received message.
	 */
	protected void handlePing(NTSServletRequestSerializable sReq, Message msg)
	{
		// Ping(SeqNumber)

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handlePing", 2621, 0, Message.getLoggingStringFromMessage(msg));

		// Get listener (faked)
		Listener listener = new Listener(sReq.userId, sReq.deviceId, false, false);

		// Send response
		int messageSequenceNumber = msg.getPropertyInt("SeqNumber");
		// The response needs only the sequence number, so pings are answered without a listener
		// lookup, even for devices the store does not know.
		MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgPingResponse(messageSequenceNumber));
	}

	/**
	 * Method to handle messages that have a message type of "Clear Action".
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 * @param msg Message that has information about the
	 *             received message.
	 */
	protected void handleClearAction(NTSServletRequestSerializable sReq, Message msg)
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.push.messaging", "MessageHandler", "handleClearAction", 2643, 0, Message.getLoggingStringFromMessage(msg));

		// Get listener
		Listener listener = this.getListenerInfo(sReq.userId, sReq.deviceId);
		if (null == listener)
			return;


		// The result is not checked; the listener is non-null here, and the response always
		// carries status 0.
		clearChangeFlags(listener, msg.getChangeFlags(), msg.getChangeFlagsFailed(), msg);


		// Send response
		int messageSequenceNumber = msg.getPropertyInt("SeqNumber");
		// The sequence number is echoed so the device can match this response to its Clear Action.
		MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgClearActionResponse(listener, messageSequenceNumber, (byte) 0));
	}

	/**
	 * Method to handle messages that have a message type of "Clear SMS Alert Response".
	 *
	 */
	protected void handleSMSNonceResponse()
	{

	}

	/**
	 * Gets the listener information for the specified user and device.
	 * Sends a reset message if the listener is unknown.
	 *
	 * @param userID User name on whose behalf the message was received.
	 *
	 * @param deviceID Device name from where the message was received.
	 *
	 * @return Listener object, or null if not found.
	 */
	private Listener getListenerInfo(String userID, String deviceID)
	{
		// Null ids return null without a reset, because there is nobody to address one to.
		if ( (null == userID) || (null == deviceID) )   { return null; }

		Listener listener = ListenerStore.getInstance().getRecord(userID, deviceID);
		if (null == listener)
		{
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "getListenerInfo", 2702, 0, "Unknown listener (" + userID + ":" + deviceID + "), so sending a reset message");

			// The reset is addressed through a throwaway listener typed as TCP, since this helper
			// is used only by the TCP frame handlers.
			listener = new Listener(userID, deviceID, false, false);
			listener.setNotificationType(PushConstants.TYPE_TCP, false);
			MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
			return null;
		}
		return listener;
	}

	/**
	 * Updates our records of when we last heard from the device.
	 * If passed a null listener object, then the listener is read from the ListenerStore.
	 *
	 * @param sReq Serialized request object containing information about the
	 *             received message.
	 * @param listener Listener from the ListenerStore or null.
	 * @param bUpdateListenerLastMsgReceivedTime true - update Listener time,
	 *                                           false - do not update Listener time
	 *
	 * @return true if method was handled properly, false if not.
	 */
	public boolean messageReceived(NTSServletRequestSerializable sReq, Listener listener, boolean bUpdateListenerLastMsgReceivedTime)
	{
		// A null request returns false without touching the store or the queue.
		if (null == sReq)   { return false; }

		// The given listener is used as is; only a null argument causes a store lookup, and an
		// unknown device returns false.
		Listener _listener = (null == listener) ? ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId) : listener;
		if (null == _listener)   { return false; }

		// The delay queue is told how long this request has waited since its arrival time, in
		// milliseconds, for this user and device.
		DiscoveryQueue.getInstance().updateDiscoveryDelayQueue(sReq.userId, sReq.deviceId, (Utilities.getSysTime() - sReq.time));

		// Only the TCP path passes true, so only there is the receive time saved here; the HTTP
		// and ActiveSync paths set and save it themselves.
		if (bUpdateListenerLastMsgReceivedTime)
		{
			int existingDirtyBits = _listener.getDirtyBits();
			_listener.setLastMsgReceived(Utilities.getSysTime());

			// On a failed save the error reply matches the request's push type: code 8 for
			// ActiveSync, a reset for TCP, ESM_WEB_039 for HTTP; any other type gets no reply.
			if (!callSetListener(_listener, "message received", (existingDirtyBits != _listener.getDirtyBits())))
			{
				// Respond according to the push message type (8 ActiveSync, 2 TCP, 4 HTTP)
				if (PushConstants.TYPE_ACTIVE_SYNC == sReq.pushMsgType)
					MessageSender.getInstance().sendMessage(_listener, MessageBuilder.buildMsgActiveSync(_listener, 8, 0));
				else if (PushConstants.TYPE_TCP == sReq.pushMsgType)
					MessageSender.getInstance().sendMessage(_listener, MessageBuilder.buildMsgReset(_listener));
				else if (PushConstants.TYPE_HTTP == sReq.pushMsgType)
					MessageSender.getInstance().sendMessage(_listener,
					                                        MessageBuilder.buildMsgHTTP(_listener, (byte) 1,
					                                                                    MsgResource.getDeviceMessage("ESM_WEB_039", sReq.userLocale)));
				return false;
			}
		}

		return true;
	}

	/**
	 * Utility method to set the listener information and return false if it can't be saved.
	 *
	 * @param listener Listener to set.
	 *
	 * @param reason reason listener is being saved.
	 *
	 * @param isDirtyBitsChanged true if dirty bits have changed since last set.
	 *
	 * @return true if the listener was set or false if it was not.
	 */
	private boolean callSetListener(Listener listener, String reason, boolean isDirtyBitsChanged)
	{
		// A null listener or missing PushServer counts as a failed save, which makes every caller
		// send its error reply.
		if (null == listener)   { return false; }
		PushServer ps = PushServer.getInstance();
		if (null == ps)
		{
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.push.messaging", "MessageHandler", "callSetListener", 2806, 0, "PushServer instance is null");
			return false;
		}
		// The dirty-bit flag is passed through unchanged; how it affects the save is up to
		// PushServer.setListener.
		return ps.setListener(listener, reason, isDirtyBitsChanged);
	}

	/**
	 * Clears the successful and failed change flags reported by the device and
	 * updates the security record when security flags are involved.
	 *
	 * @param listener Listener that is reporting the clear.
	 *
	 * @param cf Successful change flags to clear.
	 *
	 * @param cfFailed Failed change flags to clear.
	 *
	 * @param msg Message that has information about the
	 *             received message.
	 *
	 * @return false if the listener is null, true otherwise.
	 */
	public static boolean clearChangeFlags(Listener listener, ChangeFlags cf, ChangeFlags cfFailed, Message msg)
	{
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.push.messaging", "MessageHandler", "clearChangeFlags", 2832, 0, ((null == listener) ? "null" : listener.toString(true)));

		if (null == listener)
		{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.push.messaging", "MessageHandler", "clearChangeFlags", 2835, 0, "null");
			return false;
		}

		// Returns success early when both sets are null or the message reports a CFCount below 1,
		// so a count of 0 skips even non-null flags; with a null msg only the null checks apply.
		if ( ((null == cf) && (null == cfFailed)) || ((null != msg) && (1 > msg.getPropertyInt("CFCount"))) )
		{
			// Return success if no success or failed change flags were specified
			return true;
		}

		SecurityRecord secRecord = null;
		SecurityRecord oldSecRecord = null;

		// Successful flags are applied through updateFlags. When security bits are among them, the
		// security record is fetched so the save at the end stamps its execution time.
		if ( (null != cf) && (!cf.isClear()) )
		{
			PushServer.getInstance().updateFlags(listener, cf, false, true, true);

			if ( (0 != cf.security) )
			{
				secRecord = SecurityRecordStore.getInstance().getRecord(listener.getUserID(), listener.getDeviceName());
				if (null != secRecord)
				{
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.push.messaging", "MessageHandler", "clearChangeFlags", 2860, 0, "Security flag was cleared through push: " + cf);
				}
			}
		}

		if ( (null != cfFailed) && (!cfFailed.isClear()) )
		{
			// Failed flags go through the same updateFlags call as the successful ones.
			PushServer.getInstance().updateFlags(listener, cfFailed, false, true, true);
			
			if ( (0 != cfFailed.security) )
			{
				// The record may already have been fetched by the success branch, so it is read
				// only once.
				if (null == secRecord)
					secRecord = SecurityRecordStore.getInstance().getRecord(listener.getUserID(), listener.getDeviceName());

				if (null != secRecord)
				{
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.push.messaging", "MessageHandler", "clearChangeFlags", 2880, 0, "Security flag was failed: " + cfFailed);
					// Cloned before setAppFlagsFailed and setReasonCode so the audit record
					// compares the state before and after.
					oldSecRecord = secRecord.clone();
					secRecord.setAppFlagsFailed(cfFailed.security);
					if (null != msg)
					{
						// The failure bytes are scanned from index 0, stepping three bytes at a
						// time; when a byte equals 64, the byte two positions later is taken as
						// the reason code. For example, in a,b,c,64,x,r the match is at index 3
						// and the reason is r at index 5; a match too close to the end sets no
						// reason.
						byte[] failedReasonBytes = msg.getClearActionFailedBytes();
						if (null != failedReasonBytes)
							for (int i = 0; i < failedReasonBytes.length; i += 2, i++)
							{
								if (64 == failedReasonBytes[i])
								{
									i += 2;
									if (i < failedReasonBytes.length)
										secRecord.setReasonCode(failedReasonBytes[i]);
									break;
								}
							}
					}
				}
			}
		}

		// The record is saved with the current time when either branch fetched it; an audit record
		// is written only when the failed branch cloned it.
		if (null != secRecord)
		{
			secRecord.setTimeExecuted(Utilities.getSysTime());
			SecurityRecordStore.getInstance().saveRecord(secRecord);
			if (null != oldSecRecord)
			{
				XLogAuditRecord.auditDeviceSecurityChanged(oldSecRecord, secRecord);
			}
		}

		// True whenever the listener is non-null; neither the updateFlags results nor the security
		// record save affect the result.
		return true;
	}
}
