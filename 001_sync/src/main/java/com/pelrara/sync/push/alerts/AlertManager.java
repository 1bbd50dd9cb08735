package com.pelrara.sync.push.alerts;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectFolderFromLGUID;
import com.pelrara.sync.db.queries.SelectFolderGudRecIDAndRoleByGudRecID;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.messaging.MessageBuilder;
import com.pelrara.sync.servlet.ConnectionNotificationSenderAPNS;
import com.pelrara.sync.servlet.ConnectionNotificationSenderFCM;
import com.pelrara.sync.servlet.NTSServletResponseSerializable;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.MsgResource;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the push alert configuration each device registered (its devPalertsConfig: an "Alerts"
 * element holding "Alert" elements, see AlertObj) and turns the changes the sync engine reports
 * (AlertData) into manufacturer push messages (APNS or FCM) for the devices whose alerts match.
 * It also caches the names and roles of the mail folders the alerts are about.
 */
public final class AlertManager
{
	/**
	 * The name and role of a folder, as an alert reports them. The name is the folder's full name,
	 * which holds its whole hierarchy (for example "Projects\2024").
	 */
	public static final class FolderInfo
	{
		private final String name;
		private final int role;

		public FolderInfo(final String name, final int role)
		{
			this.name = name;
			this.role = role;
		}

		public String getName()
		{
			return this.name;
		}

		public int getRole()
		{
			return this.role;
		}

		@Override
		public String toString()
		{
			return "{name=" + this.name + ", role=" + this.role + " (" + ActionConversion.folderRoleIdtoFolderRoleString(this.role) + ")}";
		}
	}

	/**
	 * What is cached for one user: the alerts of each device (an empty list means the device has
	 * no alerts) and the folders looked up so far, by folder UNID.
	 */
	private static final class UserAlerts
	{
		final Map<String, List<AlertObj>> mapDevice2Alerts = new HashMap<String, List<AlertObj>>();
		final Map<String, FolderInfo> mapUnid2FolderInfo = new HashMap<String, FolderInfo>();
	}

	/**
	 * This is 86,400,000 ms, kept as a long so days * MS_PER_DAY cannot overflow int. For 30 days
	 * the product is 2,592,000,000, which is above Integer.MAX_VALUE.
	 */
	private static final long MS_PER_DAY = 24L * 60L * 60L * 1000L;

	/**
	 * Created when the class loads, so getInstance needs no lock.
	 */
	private static final AlertManager instance = new AlertManager();

	/** Guarded by itself. */
	private final Map<String, UserAlerts> mapUser2Alerts = new HashMap<String, UserAlerts>();

	private AlertManager()
	{
	}

	public static AlertManager getInstance()
	{
		return instance;
	}

	// ********************************************
	// ************ Configuration Begin ***********
	// ********************************************

	/**
	 * Replaces the alerts of a device with the ones of an alert configuration document.
	 * @param userId the user
	 * @param deviceId the device
	 * @param alertsConfig the parsed devPalertsConfig value, or null to remove every alert of the
	 *        device
	 */
	public void setAlerts(final String userId, final String deviceId, final Document alertsConfig)
	{
		// Parsed before the lock is taken, so a large document does not block lookups for other
		// users.
		final List<AlertObj> listAlerts = parseAlerts(alertsConfig);
		synchronized (this.mapUser2Alerts)
		{
			// put replaces the device's whole list; the user's cached folders are kept.
			getUserAlerts(userId).mapDevice2Alerts.put(deviceId, listAlerts);
		}
		if (XLog.isLoggable(XLog.FINER))
		{
			XLog.zIMPLfiner("com.pelrara.sync.push.alerts", "AlertManager", "setAlerts", 120, 0,
					"Alerts for user " + userId + " and device " + deviceId + " set to " + listAlerts);
		}
	}

	/**
	 * Each "Alert" child of the document element (or the document element itself when it is an
	 * "Alert") that parses becomes one AlertObj; others are logged by AlertObj and left out.
	 */
	static List<AlertObj> parseAlerts(final Document alertsConfig)
	{
		final List<AlertObj> listAlerts = new ArrayList<AlertObj>();
		// A null document gives an empty list, which is still cached. Passing null therefore
		// records the device as having no alerts rather than forgetting it.
		if (null == alertsConfig || null == alertsConfig.getDocumentElement())
		{
			return listAlerts;
		}
		final Element root = alertsConfig.getDocumentElement();
		// The root name is not checked: the Alert children of any root element are read, and a
		// lone Alert root is accepted too.
		if ("Alert".equals(root.getNodeName()))
		{
			final AlertObj ao = new AlertObj();
			if (ao.parse(root))
				listAlerts.add(ao);
			return listAlerts;
		}
		final NodeList nlChildren = root.getChildNodes();
		for (int i = 0; i < nlChildren.getLength(); i++)
		{
			final Node nChild = nlChildren.item(i);
			if ("Alert".equals(nChild.getNodeName()))
			{
				final AlertObj ao = new AlertObj();
				if (ao.parse((Element) nChild))
					listAlerts.add(ao);
			}
		}
		return listAlerts;
	}

	/**
	 * Must be called with mapUser2Alerts locked.
	 */
	private UserAlerts getUserAlerts(final String userId)
	{
		UserAlerts ua = this.mapUser2Alerts.get(userId);
		if (null == ua)
		{
			ua = new UserAlerts();
			this.mapUser2Alerts.put(userId, ua);
		}
		return ua;
	}

	/**
	 * @return the alerts of a device, loading them from the device's preferences when they are not
	 *         cached yet; never null
	 */
	List<AlertObj> getAlerts(final String userId, final String deviceId)
	{
		// containsKey tells a cached device, even one with an empty list, from one that was never
		// loaded.
		synchronized (this.mapUser2Alerts)
		{
			final UserAlerts ua = this.mapUser2Alerts.get(userId);
			if (null != ua && ua.mapDevice2Alerts.containsKey(deviceId))
			{
				return ua.mapDevice2Alerts.get(deviceId);
			}
		}

		// Not cached: read the device's alert configuration from its preferences. Loading the
		// preferences may itself call setAlerts for every device of the user, so no lock is held.
		String alertsConfig = null;
		final NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(userId, true, true);
		if (null != prefs)
		{
			final Map<String, Object> devPref = prefs.getDevicePreference(deviceId);
			if (null != devPref)
			{
				final Object val = devPref.get(DevProfileConstants.DeviceAlertsConfig[0]);
				if (null != val)
					alertsConfig = val.toString();
			}
		}
		Document doc = null;
		// A missing or empty config still goes through setAlerts with null, caching an empty list
		// so the preferences are not read again.
		if (null != alertsConfig && !alertsConfig.isEmpty())
		{
			try
			{
				// On a parse failure doc stays null, so a broken config is cached as no alerts
				// until the cache is cleared.
				doc = XML.decode(new ByteArrayInputStream(StringUtil.safeGetBytes(alertsConfig, "UTF-8")));
			}
			catch (Exception e)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.push.alerts", "AlertManager", "getAlerts", 214, 0,
							"Alerts config " + alertsConfig + " for device " + deviceId + " is invalid", e);
				}
			}
		}
		// Two threads may both miss and both load; the later setAlerts replaces the earlier list.
		setAlerts(userId, deviceId, doc);
		synchronized (this.mapUser2Alerts)
		{
			// The list is read back from the cache, so the caller gets the entry as it is stored
			// now.
			return getUserAlerts(userId).mapDevice2Alerts.get(deviceId);
		}
	}

	/**
	 * Clears the cache of every user.
	 */
	public void clear()
	{
		synchronized (this.mapUser2Alerts)
		{
			this.mapUser2Alerts.clear();
		}
	}

	/**
	 * Clears the cache of a user, or of one device of the user (its folders stay cached).
	 * @param deviceId the device, or null for all of the user's devices and folders
	 */
	public void clear(final String userId, final String deviceId)
	{
		synchronized (this.mapUser2Alerts)
		{
			if (null == deviceId)
			{
				// Removing the user also drops its folder cache.
				this.mapUser2Alerts.remove(userId);
			}
			else
			{
				final UserAlerts ua = this.mapUser2Alerts.get(userId);
				if (null != ua)
					ua.mapDevice2Alerts.remove(deviceId);
			}
		}
	}

	// ********************************************
	// ************* Configuration End ************
	// ********************************************

	// ********************************************
	// *************** Folders Begin **************
	// ********************************************

	/**
	 * @return the cached folder of the user with this UNID, or null when it was not looked up yet
	 */
	public FolderInfo getFolderInfoByUNID(final String userId, final String folderUnid)
	{
		if (null == folderUnid)
			return null;
		synchronized (this.mapUser2Alerts)
		{
			final UserAlerts ua = this.mapUser2Alerts.get(userId);
			return (null == ua) ? null : ua.mapUnid2FolderInfo.get(folderUnid);
		}
	}

	/**
	 * Looks a folder up in the database (its name from the GUID map, its role from its record) and
	 * caches it under its UNID.
	 * @return the folder, or null when the folder has no name stored
	 */
	public FolderInfo lookupFolderInfoByIDs(final long accountId, final String userId, final String folderUnid, final long folderLguid)
			throws PersistenceException
	{
		final SelectFolderFromLGUID.ResultRow rrName = SelectFolderFromLGUID.getOneRow(accountId, folderLguid);
		// An empty name counts as not found, and nothing is cached.
		if (null == rrName || null == rrName.folder || rrName.folder.isEmpty())
			return null;
		// For a folder record the role is kept in its first cache value.
		final SelectFolderGudRecIDAndRoleByGudRecID.ResultRow rrRole = SelectFolderGudRecIDAndRoleByGudRecID.getOneRow(accountId, folderLguid);
		// Without a role row the role is 0. The cast keeps only the low 32 bits of tsCache1.
		final FolderInfo fi = new FolderInfo(rrName.folder, null == rrRole ? 0 : (int) rrRole.tsCache1);
		// Without a UNID the folder is returned but not cached, because the cache is keyed by
		// UNID.
		if (null != folderUnid)
		{
			synchronized (this.mapUser2Alerts)
			{
				getUserAlerts(userId).mapUnid2FolderInfo.put(folderUnid, fi);
			}
		}
		return fi;
	}

	// ********************************************
	// **************** Folders End ***************
	// ********************************************

	// ********************************************
	// *************** Sending Begin **************
	// ********************************************

	/**
	 * @param devType the device type of the sync, which may be null; not needed to decide
	 * @return true if the device has at least one alert and a manufacturer address to send to
	 */
	public boolean isDeviceSendingAnyAlerts(final String userId, final String deviceId, final DeviceType devType)
	{
		// On an empty cache, getAlerts reads the preferences, so even this check can be costly.
		if (getAlerts(userId, deviceId).isEmpty())
			return false;
		final Listener listener = ListenerStore.getInstance().getRecord(userId, deviceId);
		return (null != listener && null != listener.getManufacturerAddress() && !listener.getManufacturerAddress().isEmpty());
	}

	/**
	 * Sends one push message for every alert of the device that a change matches.
	 * @param devType the device type of the sync; when null, the listener's is used
	 * @return true if at least one message was handed to a sender
	 */
	public boolean sendAlert(final String userId, final String deviceId, final DeviceType devType, final AlertData ad)
	{
		final List<AlertObj> listAlerts = getAlerts(userId, deviceId);
		if (listAlerts.isEmpty())
			return false;
		final Listener listener = ListenerStore.getInstance().getRecord(userId, deviceId);
		if (null == listener || null == listener.getManufacturerAddress() || listener.getManufacturerAddress().isEmpty())
		{
			if (XLog.isLoggable(XLog.FINE))
			{
				XLog.zIMPLfine("com.pelrara.sync.push.alerts", "AlertManager", "sendAlert", 350, 0,
						"No listener with a manufacturer address for user " + userId + " and device " + deviceId + ", so no alert is sent for " + ad);
			}
			return false;
		}

		boolean isSent = false;
		for (final AlertObj ao : listAlerts)
		{
			// An alert without a provider ID uses the one the device registered its address with.
			final short providerId = (0 == ao.getProviderId()) ? listener.getManufacturerProviderId() : (short) ao.getProviderId();
			// The address is registered with one provider, so an alert for any other provider
			// cannot reach it through that address.
			if (providerId != listener.getManufacturerProviderId())
			{
				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.push.alerts", "AlertManager", "sendAlert", 364, 0,
							"Alert " + ao + " is for provider ID " + providerId + ", but the device's address is registered with provider ID "
							+ listener.getManufacturerProviderId() + ", so it is skipped");
				}
				continue;
			}
			if (!isMatch(ao, ad))
				continue;

			// A new message is built for each matching alert, so the content of one alert never
			// carries into the next.
			final NTSServletResponseSerializable sRes = buildMessage(listener, devType, providerId);
			if (AlertConstants.ALERT_TYPE_CONTENT_AVAILABLE == ao.getType())
			{
				sRes.manufacturerContentAvailable = true;
			}
			else if (AlertConstants.ALERT_TYPE_VISIBLE == ao.getType())
			{
				addContent(sRes, ao.getContentFilter(), ad, listener);
			}
			else
			{
				if (XLog.isLoggable(XLog.WARNING))
				{
					XLog.zIMPLwarning("com.pelrara.sync.push.alerts", "AlertManager", "sendAlert", 380, 0,
							"Alert " + ao + " has an unknown type, so it is skipped");
				}
				continue;
			}
			// calculateValues runs only after every field is set, so it must stay after
			// addCustomFields.
			addCustomFields(sRes, ad);
			sRes.calculateValues();

			if (XLog.isLoggable(XLog.FINER))
			{
				XLog.zIMPLfiner("com.pelrara.sync.push.alerts", "AlertManager", "sendAlert", 384, 0,
						"Alert " + ao + " matches " + ad + ", so a message is sent to provider ID " + providerId);
			}
			// Each matching alert sends its own message, so two alerts matching one change give
			// the device two messages. A failed send does not stop the rest.
			if (send(sRes, 0L))
			{
				isSent = true;
			}
		}
		return isSent;
	}

	/**
	 * Sends a silent message telling the device that new content is available, so it syncs.
	 * @param listener the device; null sends nothing
	 * @param timeFromNow milliseconds to wait before the message is sent (APNS only)
	 * @return true if the message was handed to a sender
	 */
	public boolean sendAlert_ContentAvailable(final Listener listener, final long timeFromNow)
	{
		if (null == listener || null == listener.getManufacturerAddress() || listener.getManufacturerAddress().isEmpty())
			return false;
		final NTSServletResponseSerializable sRes = buildMessage(listener, null, listener.getManufacturerProviderId());
		// buildMessage was given the listener's provider, so this branch follows the device's
		// registration.
		if (AlertConstants.PROVIDER_ID_FCM == sRes.manufacturerProviderId)
		{
			// An FCM device is told through the same data message an HTTP push tickle carries.
			sRes.body = MessageBuilder.buildMsgHTTP(listener, (byte) 0, null).getDataBytes();
			sRes.pushMsgType = PushConstants.TYPE_HTTP;
		}
		else
		{
			sRes.manufacturerContentAvailable = true;
		}
		sRes.calculateValues();
		return send(sRes, timeFromNow);
	}

	/**
	 * The fields every manufacturer message of an alert has, as the push test command builds them.
	 */
	private NTSServletResponseSerializable buildMessage(final Listener listener, final DeviceType devType, final short providerId)
	{
		final NTSServletResponseSerializable sRes = new NTSServletResponseSerializable();
		sRes.userId = listener.getUserID();
		sRes.deviceId = listener.getDeviceName();
		// A null devType falls back to the type the user cache holds for the listener.
		sRes.deviceType = (null != devType) ? devType : listener.getDeviceTypeFromUserCacheManager();
		sRes.manufacturerAddress = listener.getManufacturerAddress();
		sRes.manufacturerProviderId = providerId;
		sRes.setManufacturerCustomField("TIMESTAMP", StringUtil.getCurrentTimeString(true));
		// The client UUID is sent only when both the server's maximum push protocol version and
		// the device's version are above 1.
		if (1 < Configuration.NTS_PUSH_PROTOCOL_VERSION_MAX.getShort() && 1 < listener.getProtocolVersion())
		{
			final String clientUUID = listener.getClientUUID();
			if (null != clientUUID && !clientUUID.isEmpty())
				sRes.setManufacturerCustomField("CLIENTUUID", clientUUID);
		}
		sRes.pushMsgType = PushConstants.TYPE_MANUFACTURER;
		sRes.userLocale = listener.getUserLocale();
		sRes.action = 2048L;
		sRes.lastMessage = false;
		sRes.contentType = "application/octet-stream";
		return sRes;
	}

	/**
	 * The visible part of an alert: the sender as title, the summary as subtitle and the abstract
	 * as body, each only as far as the content filter allows. Without any of them the body names
	 * the application, so the alert still shows.
	 */
	private void addContent(final NTSServletResponseSerializable sRes, final AlertContentFilter acf, final AlertData ad, final Listener listener)
	{
		if (null != acf)
		{
			// The sender is reduced to a display name; an empty sender is treated like none.
			if (acf.isSenderAllowed() && null != ad.getSender() && !ad.getSender().isEmpty())
				sRes.manufacturerTitle = StringUtil.getDisplayNameFromCanonicalAddress(ad.getSender(), true, true);
			if (acf.isSummaryAllowed() && null != ad.getSummary() && !ad.getSummary().isEmpty())
				sRes.manufacturerSubtitle = ad.getSummary();
			if (acf.isAbstractAllowed() && null != ad.getAbstract() && !ad.getAbstract().isEmpty())
				sRes.body = StringUtil.safeGetBytes(ad.getAbstract(), "UTF-8");
		}
		// This also covers a null content filter, which leaves all three parts unset.
		if (null == sRes.manufacturerTitle && null == sRes.manufacturerSubtitle && null == sRes.body)
		{
			sRes.body = StringUtil.safeGetBytes(MsgResource.getDeviceMessage(getApplicationMessageKey(ad.getApplicationId()), listener.getUserLocale()), "UTF-8");
		}
		sRes.manufacturerSound = "default";
	}

	private static String getApplicationMessageKey(final int applicationId)
	{
		// MAIL and any unknown ID fall through to the mail text; a mail calendar notice uses the
		// calendar text.
		switch (applicationId)
		{
		case AlertConstants.APPLICATION_ID_FOLDER:
			return ChangeFlags.MSG_KEY_APP_FOLDER;
		case AlertConstants.APPLICATION_ID_CALENDAR:
		case AlertConstants.APPLICATION_ID_MAIL_CALENDAR_NOTICE:
			return ChangeFlags.MSG_KEY_APP_CALENDAR;
		case AlertConstants.APPLICATION_ID_CONTACTS:
			return ChangeFlags.MSG_KEY_APP_CONTACT;
		case AlertConstants.APPLICATION_ID_TODO:
			return ChangeFlags.MSG_KEY_APP_TASK;
		case AlertConstants.APPLICATION_ID_JOURNAL:
			return ChangeFlags.MSG_KEY_APP_JOURNAL;
		default:
			return ChangeFlags.MSG_KEY_APP_MAIL;
		}
	}

	/**
	 * What the device needs to find the changed item: the application, the change, the item's
	 * UNID and device record ID, and for mail the folder role and read state.
	 */
	private void addCustomFields(final NTSServletResponseSerializable sRes, final AlertData ad)
	{
		sRes.setManufacturerCustomField("APPID", Integer.toString(ad.getApplicationId()));
		// Add wins over delete, and anything that is neither is reported as UPDATE, even a change
		// with no flag set.
		sRes.setManufacturerCustomField("CHANGE", ad.isChangeAdd() ? "ADD" : (ad.isChangeDelete() ? "DELETE" : "UPDATE"));
		if (null != ad.getUnid())
			sRes.setManufacturerCustomField("UNID", ad.getUnid());
		if (null != ad.getLguid())
			sRes.setManufacturerCustomField("LGUID", ad.getLguid());
		// The folder role and read state are sent only for mail and mail calendar notices.
		if (AlertConstants.APPLICATION_ID_MAIL == ad.getApplicationId() || AlertConstants.APPLICATION_ID_MAIL_CALENDAR_NOTICE == ad.getApplicationId())
		{
			sRes.setManufacturerCustomField("FOLDERROLE", Integer.toString(ad.getFolderRole()));
			sRes.setManufacturerCustomField("READ", ad.isRead() ? "1" : "0");
		}
	}

	/**
	 * Hands a message to the sender of its provider: FCM for 110, APNS for the others.
	 */
	private boolean send(final NTSServletResponseSerializable sRes, final long timeFromNow)
	{
		// Every other provider ID, known or not, goes to the APNS sender.
		if (AlertConstants.PROVIDER_ID_FCM == sRes.manufacturerProviderId)
			return ConnectionNotificationSenderFCM.getInstance().sendMessage(sRes);
		return ConnectionNotificationSenderAPNS.getInstance().sendMessage(timeFromNow, sRes);
	}

	/**
	 * @return true if any filter of the alert matches the change; an alert without filters
	 *         matches nothing
	 */
	static boolean isMatch(final AlertObj ao, final AlertData ad)
	{
		// Filters are ORed: the first one that matches ends the search.
		for (final AlertFilter af : ao.getListFilters())
		{
			if (isMatch(af, ad))
				return true;
		}
		return false;
	}

	/**
	 * A filter matches a change of its application when the kind of change, the read state, the
	 * completion, the importance, the folder, sender and conversation lists and the day range all
	 * allow it.
	 */
	static boolean isMatch(final AlertFilter af, final AlertData ad)
	{
		// The IDs are compared for equality, so a filter with a mask such as 6 matches no change.
		if (af.getApplicationId() != ad.getApplicationId())
			return false;
		// A change may carry several flags; it passes if the filter allows any one of them.
		if (!((ad.isChangeAdd() && af.isChangeAdd()) || (ad.isChangeUpdate() && af.isChangeUpdate()) || (ad.isChangeDelete() && af.isChangeDelete())))
			return false;
		// A read change needs the filter's read flag and an unread change its unread flag, so a
		// filter with neither flag matches nothing.
		if (ad.isRead() ? !af.isRead() : !af.isUnread())
			return false;
		// An incomplete change always passes; only a completed change needs the complete flag.
		if (ad.isComplete() && !af.isComplete())
			return false;
		switch (ad.getImportance())
		{
		case AlertConstants.IMPORTANCE_HIGH:
			if (!af.isImportanceHigh())
				return false;
			break;
		case AlertConstants.IMPORTANCE_LOW:
			if (!af.isImportanceLow())
				return false;
			break;
		default:
			if (!af.isImportanceNormal())
				return false;
			break;
		}
		// The folder, sender and conversation lists must each match; within one list, names and
		// patterns are ORed.
		if (!isListMatch(af.getListFolders(), af.getListFoldersRegEx(), ad.getFolderName()))
			return false;
		if (!isListMatch(af.getListSenders(), af.getListSendersRegEx(), ad.getSender()))
			return false;
		if (!isListMatch(af.getListConversations(), af.getListConversationsRegEx(), ad.getConversation()))
			return false;
		// The day range applies only to changes that carry a time.
		if (0L != ad.getTime())
		{
			final long now = System.currentTimeMillis();
			// -1 turns a bound off. With daysPast 7, a change older than now minus 604,800,000 ms
			// is rejected.
			if (-1 != af.getDaysPast() && ad.getTime() < now - af.getDaysPast() * MS_PER_DAY)
				return false;
			if (-1 != af.getDaysFuture() && ad.getTime() > now + af.getDaysFuture() * MS_PER_DAY)
				return false;
		}
		return true;
	}

	/**
	 * Empty lists allow any value. Otherwise the value must equal a name (ignoring case) or be
	 * found by one of the patterns.
	 */
	private static boolean isListMatch(final List<String> listNames, final List<Pattern> listPatterns, final String value)
	{
		// Once a list is set, a change that lacks the value never matches it.
		if (listNames.isEmpty() && listPatterns.isEmpty())
			return true;
		if (null == value)
			return false;
		for (final String name : listNames)
		{
			// A name must match the whole value, ignoring case. A pattern needs to match only
			// part, because find() is used, so "Proj" finds "Projects\2024".
			if (name.equalsIgnoreCase(value))
				return true;
		}
		for (final Pattern p : listPatterns)
		{
			if (p.matcher(value).find())
				return true;
		}
		return false;
	}

	// ********************************************
	// **************** Sending End ***************
	// ********************************************

	public void printStatus(final AbstractAddinCommand tellCmd)
	{
		tellCmd.printMessage("########## AlertManager (" + new Date() + ") ##########");
		final List<String> users;
		synchronized (this.mapUser2Alerts)
		{
			// The keys are copied under the lock and printed without it, so slow console output
			// does not block alert lookups.
			users = new ArrayList<String>(this.mapUser2Alerts.keySet());
		}
		Collections.sort(users);
		tellCmd.printMessage("-- Users with cached alerts (" + users.size() + " entries) --");
		for (final String userId : users)
		{
			printUserAlerts(tellCmd, userId);
		}
		tellCmd.flushOutputStream();
	}

	public void printUserStatus(final AbstractAddinCommand tellCmd, final String userId)
	{
		tellCmd.printMessage("----- Alerts for " + userId + " -----");
		printUserAlerts(tellCmd, userId);
		tellCmd.flushOutputStream();
	}

	private void printUserAlerts(final AbstractAddinCommand tellCmd, final String userId)
	{
		final List<String> lines = new ArrayList<String>();
		// The lines are built under the lock and printed after it is released.
		synchronized (this.mapUser2Alerts)
		{
			final UserAlerts ua = this.mapUser2Alerts.get(userId);
			if (null != ua)
			{
				for (final Map.Entry<String, List<AlertObj>> entry : ua.mapDevice2Alerts.entrySet())
				{
					lines.add("User " + userId + ", device " + entry.getKey() + ": " + entry.getValue().size() + " alert(s) " + entry.getValue());
				}
				if (!ua.mapUnid2FolderInfo.isEmpty())
				{
					lines.add("User " + userId + ": " + ua.mapUnid2FolderInfo.size() + " cached folder(s)");
				}
			}
		}
		if (lines.isEmpty())
		{
			tellCmd.printMessage("User " + userId + ": no cached alerts");
		}
		for (final String line : lines)
		{
			tellCmd.printMessage(line);
		}
	}
}
