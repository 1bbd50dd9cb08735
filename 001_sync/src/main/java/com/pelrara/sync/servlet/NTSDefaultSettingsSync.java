/*
 * Carries default device settings between servers. On the remote server, process fills a map keyed
 * by organization ID. When orgId is set, the map holds only that organization's device access
 * settings, which stay empty if none are available. Otherwise key "0" holds the system defaults,
 * with the include and exclude names joined into comma-separated strings, and the map is then
 * passed to getAllDeviceAccessSettings. The reply is a copy of the request that shares this map.
 * On the requesting server, responseReceived stores each entry, and commandComplete refreshes the
 * server cache only when every server answered and every store succeeded.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.admin.ConsoleOutputStream;
import com.pelrara.sync.admin.addin.AdminDBNsf;
import com.pelrara.sync.admin.dao.db2.DB2DefaultSettingsImplUtil;
import com.pelrara.sync.admin.dao.nsf.NSFDefaultSettingsImplUtil;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DefaultSettings;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class NTSDefaultSettingsSync extends NTSServerToServerDefaultListener {

	private static final long serialVersionUID = -7751851651621989377L;
	/**
	 * Filled by process on the remote server and shared, not copied, by the reply built from this
	 * request; read back in responseReceived.
	 */
	private Map<String, Properties> settingsMap;
	private String orgId = "";
	/**
	 * Set to false by any failed per-organization update in responseReceived, and checked in
	 * commandComplete.
	 */
	private boolean updateDBSuccess = true;

	public NTSDefaultSettingsSync() {
		super();
	}

	/**
	 * Requests one organization's settings; a null or empty orgId makes process send the system
	 * defaults instead.
	 */
	public NTSDefaultSettingsSync(String orgId) {
		this.orgId = orgId;
	}

	public NTSDefaultSettingsSync(NTSDefaultSettingsSync request) {
		super(request);
		settingsMap = request.settingsMap;
	}

	@Override
	public long getTimeout() {
		// Five seconds, in milliseconds, before the request counts as failed.
		return 5000L;
	}

	@Override
	public void process() {

		settingsMap = new ConcurrentHashMap<String, Properties>();
		DefaultSettings settings = DefaultSettings.getInstance();
		Properties defaultDeviceSettings = new Properties();

		if (null != orgId && !"".equals(orgId)) {
			if (settings.isMDMDeviceAccessSettingAvailable(orgId)) { 
				settings.getDeviceAccessSettings(defaultDeviceSettings, orgId);
			} else {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "NTSDefaultSettingsSync", "process", 147, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"No organization settings available for " + orgId);
				}
			}
			// Stored even when empty, so the requester still receives an entry for that
			// organization.
			settingsMap.put(orgId, defaultDeviceSettings);
		} else {
			Collection<String> includeList = new ArrayList<String>();
			Collection<String> excludeList = new ArrayList<String>();
			StringBuilder includeNameBuffer, excludeNameBuffer;
			Iterator<String> namesIterator;

			settings.getDefaultSettings(defaultDeviceSettings, includeList, excludeList);

			/* add default names include list and exclude list */
			if (includeList.isEmpty()) {
				defaultDeviceSettings.put("includeNames", ""); //$NON-NLS-1$
			} else {
				namesIterator = includeList.iterator();
				includeNameBuffer = new StringBuilder();
				while (namesIterator.hasNext()) {
					// Join example: [a, b, c] becomes "a,b,c". The first name goes in without a
					// leading comma because the buffer is still empty at that point.
					if (includeNameBuffer.toString().isEmpty()) {
						includeNameBuffer = includeNameBuffer.append(namesIterator.next());
					} else
						includeNameBuffer.append(',').append(namesIterator.next());
				}
				defaultDeviceSettings.put("includeNames", includeNameBuffer.toString()); //$NON-NLS-1$
			}
			if (excludeList.isEmpty()) {
				defaultDeviceSettings.put("excludeNames", ""); //$NON-NLS-1$
			} else {
				namesIterator = excludeList.iterator();
				excludeNameBuffer = new StringBuilder();
				while (namesIterator.hasNext()) {
					if (excludeNameBuffer.toString().isEmpty()) {
						excludeNameBuffer.append(namesIterator.next());
					} else
						excludeNameBuffer.append(',').append(namesIterator.next());
				}
				defaultDeviceSettings.put("excludeNames", excludeNameBuffer.toString()); //$NON-NLS-1$
			}
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.servlet", "NTSDefaultSettingsSync", "process", 132, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"system default settings :" + defaultDeviceSettings);
			}
			// System defaults go under key "0" before the map is passed on for the
			// per-organization entries.
			settingsMap.put("0", defaultDeviceSettings); //$NON-NLS-1$
			settings.getAllDeviceAccessSettings(settingsMap);
		}

		// The copy constructor shares settingsMap, so the reply carries everything gathered above.
		NTSDefaultSettingsSync response = new NTSDefaultSettingsSync(this);
		InterServerTransport.respondToSender(this, response);
	}

	@Override
	public void responseReceived(ServerCommandTracker tracker, TravelerServerInfo tsi, NTSServerToServerSerializable response) {

		PrintStream out = new PrintStream(new ConsoleOutputStream());
		NTSDefaultSettingsSync settingsResponse = (NTSDefaultSettingsSync) response;

		out.println("Received default Settings from server: " + tsi.getHostname());
		if (settingsResponse.settingsMap.isEmpty()) {
			out.println("No default settings received. Check the remote server logs");
		}

		for (String orgid : settingsResponse.settingsMap.keySet()) {
			try {
				Properties settings = settingsResponse.settingsMap.get(orgid);
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "NTSDefaultSettingsSync", "responseReceived", 181, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"Orgid = " + orgid + " , Settings = " + settings);
				}
				// HADR servers keep settings in DB2; all others update the settings document.
				if (HADRUtil.isHADR()) {
					DB2DefaultSettingsImplUtil.updateDefaultSettings(settings, orgid, false);
				} else {
					NSFDefaultSettingsImplUtil.updateSettingsDocument(null, settings, orgid, false);
				}	
				out.println("Updated settings for orgid " + orgid); //$NON-NLS-1$
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "NTSDefaultSettingsSync", "responseReceived", 196, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"Settings update failed for organization " + orgid, e); //$NON-NLS-1$
				}
				// A failure for one organization is logged and recorded, and the loop goes on with
				// the remaining organizations.
				updateDBSuccess = false;
			}
		}

		out.close();
	}

	@Override
	public void commandComplete(ServerCommandTracker tracker) {
		PrintStream out = new PrintStream(new ConsoleOutputStream());

		// The cache refresh needs all three conditions: no server still pending, no server failed
		// and no store failed. With servers still outstanding and no failures, nothing is printed.
		if (!tracker.hasOutstanding() && !tracker.hasFailures() && updateDBSuccess) {
			out.println("Default settings sync request complete. Now Refreshing Server cache.");
			AdminDBNsf adminNsf = new AdminDBNsf();
			adminNsf.updateServerCache();
		} else if (tracker.hasFailures()) {
			out.println("Default settings sync request has failures");
		} else if (!updateDBSuccess) {
			out.println("Default settings database update failed.");
		}

		out.close();

	}

}
