package com.pelrara.sync.servlet;

import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.eatthepath.pushy.apns.DeliveryPriority;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.PushType;
import com.eatthepath.pushy.apns.proxy.HttpProxyHandlerFactory;
import com.eatthepath.pushy.apns.proxy.Socks4ProxyHandlerFactory;
import com.eatthepath.pushy.apns.proxy.Socks5ProxyHandlerFactory;
import com.eatthepath.pushy.apns.util.ApnsPayloadBuilder;
import com.eatthepath.pushy.apns.util.SimpleApnsPayloadBuilder;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.eatthepath.pushy.apns.util.TokenUtil;
import com.eatthepath.pushy.apns.util.concurrent.PushNotificationFuture;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.messaging.MessageSender;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;

import io.netty.handler.codec.http2.Http2FrameLogger;
import io.netty.handler.logging.LogLevel;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 *
 * This class provides methods to send push notifications to Apple devices
 * over the APNS HTTP/2 interface. It makes the connection with the Apple
 * servers and sends the push notification.
 *
 */
public final class ConnectionNotificationSenderAPNSHTTP2 extends ConnectionNotificationSenderAPNS
{

	/**
	 * Class to store the APNS client, its failure count and its bundle ID.
	 */
	private final class ClientObj
	{
		private ApnsClient client = null;
		private int failureCount = 0;
		private String bundleId = null;
		
		public ClientObj() { }

		public ApnsClient getClient() { return client; }
		public void setClient(final ApnsClient _client) { this.client = _client; }

		public int getFailureCount() { return failureCount; }
		public void setFailureCount(final int _failureCount) { this.failureCount = _failureCount; }

		public String getBundleId() { return bundleId; }
		public void setBundleId(final String _bundleId) { this.bundleId = _bundleId; }
	}
	
	/**
	 * This map stores the provider IDs and their client objects.
	 */
	final Map<Short, ClientObj> mapProviderId2Client = new HashMap<Short, ClientObj>();

	/**
	 * Creates a ClientObj holding an ApnsClient to interface with the Apple Push Notification Service.
	 * 
	 * @param _manufacturerProviderId
	 * 
	 */
	ClientObj createClient(final short _manufacturerProviderId)
	{
		// Check if client object could be found
		synchronized (mapProviderId2Client) {
			// Check our map for an existing client object.
			final ClientObj clientObjInMap = mapProviderId2Client.get(_manufacturerProviderId);
			// Only a client that is already stored is reused. The keystore and network work below
			// runs outside the lock, so a slow connect for one provider ID does not block lookups
			// for the others.
			if (null != clientObjInMap) {
				// A client object already existed in the map, so just return it.
				return clientObjInMap;
			}
		}

		// A client object in the map could not be found, so we need to create one.
		final ClientObj clientObj = new ClientObj();		
		try {
			final String p12FileName = getKeystore(_manufacturerProviderId);
			// An unusable keystore ends creation before any thread is started. The caller receives
			// null.
			if ( !isKeyStoreValid(_manufacturerProviderId, p12FileName, true))
			{
				return null;
			}

			// Get the password for the push key store.
			String certPassword = getKeystorePassword(_manufacturerProviderId);
			// A null or empty configured password falls back to the provider's default password.
			if (null == certPassword || certPassword.isEmpty()) {
				certPassword = getKeystorePasswordDefault(_manufacturerProviderId);
			}

			// Get the proxy information.
			String proxyHost = null;
			int proxyPort = 0;
			String proxyType = null;
			String proxyUser = null;
			String proxyPassword = null;
			// Each proxy setting is read only when the previous one is usable: a non-empty host,
			// then a port above zero, then a non-null type. Empty user and password values become
			// null, so the proxy handlers receive no credentials.
			try {
				proxyHost = getProxyServer(_manufacturerProviderId);
				if (null != proxyHost && !proxyHost.isEmpty()) {
					proxyPort = getProxyPort(_manufacturerProviderId);
					if (0 < proxyPort) {
						proxyType = getProxyTypeString(_manufacturerProviderId);
						if (null != proxyType) {
							proxyUser = getProxyUser(_manufacturerProviderId);
							if (null != proxyUser && proxyUser.isEmpty()) {
								proxyUser = null;
							}
							proxyPassword = getProxyPassword(_manufacturerProviderId);
							if (null != proxyPassword && proxyPassword.isEmpty()) {
								proxyPassword = null;
							}
						}
					}
				}
			} catch (final Exception e) {
				// A failure while reading the proxy settings is only logged, and client creation
				// goes on with whatever values were read. The creating thread uses a proxy only
				// when both the host and the type are non-empty.
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "createClient", 164, 0, "NTS_PUSH_APNS_PROXY_INVALID", e, new Object[]{proxyHost, Integer.valueOf(proxyPort), proxyType});
				}
			}

			// Get the number of server connections to the APNS server.
			final int serverConnections = getServerConnections(_manufacturerProviderId);

			// Do the actual creation of the Client object in a separate thread
			// so we can interrupt waiting for the creation to complete.
			final CreateClientAPNSThread ccapnst = new CreateClientAPNSThread(clientObj, _manufacturerProviderId, p12FileName, certPassword, serverConnections, proxyUser, proxyPassword, proxyHost, proxyPort, proxyType);
			// The thread is registered before start() so that the removal in its finally block
			// always finds the entry, even if it ends at once.
			synchronized (listChildThreads) {
				listChildThreads.add(ccapnst);
			}
			ccapnst.start();
			try {
				// Wait for the creation to complete or the connection timeout to occur.
				long joinTimeRemaining = Configuration.NTS_PUSH_THREAD_WAIT.getLong() * 1000;
				// The wait is polled in one-second joins, so it also stops when the thread records
				// an exception, the client appears, or a quit is requested. With
				// NTS_PUSH_THREAD_WAIT set to 30, this gives at most 30 joins of 1000 ms each.
				while (0 < joinTimeRemaining && null == ccapnst.getException() && null == clientObj.getClient() && !Dispatch.isQuitRequested()) {
					ccapnst.join(1000);
					joinTimeRemaining -= 1000;
				}
				if (null != ccapnst.getException()) {
					throw ccapnst.getException();
				}
				// The wait ran out, or a quit was requested, before the client was built. The
				// caller gets null and the creating thread keeps running on its own.
				if (null == clientObj.getClient()) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "createClient", 190, 0, "NTS_PUSH_APNS_CANNOT_CONNECT_TIMEOUT", getServer(_manufacturerProviderId), Integer.valueOf(getServerPort(_manufacturerProviderId)), getEnabledNotesIniParameterName(_manufacturerProviderId));
					}
					return null;
				}
			} catch (final Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "createClient", 197, 0, "NTS_PUSH_APNS_CANNOT_CONNECT", e, new Object[]{getServer(_manufacturerProviderId), Integer.valueOf(getServerPort(_manufacturerProviderId)), getEnabledNotesIniParameterName(_manufacturerProviderId)});
				}
				return null;
			}
		} catch (final Exception eCreateService) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "createClient", 197, 0, "NTS_PUSH_APNS_CANNOT_CONNECT", eCreateService, new Object[]{getServer(_manufacturerProviderId), Integer.valueOf(getServerPort(_manufacturerProviderId)), getEnabledNotesIniParameterName(_manufacturerProviderId)});
			}
			return null;
		}

		// Add the client object to the map if none exists yet. Otherwise, clean
		// up the created client.
		ClientObj clientObjReturn = null;
		// The losing client of a creation race is held here and closed only after the lock is
		// released.
		ClientObj clientObjStop = null;
		synchronized (mapProviderId2Client) {
			// Check whether the client object was created by some other thread
			// in parallel.
			final ClientObj clientObjInMap = mapProviderId2Client.get(_manufacturerProviderId);
			// Two threads can both miss the first lookup and each build a client. The first one
			// stored wins, and the later one is discarded so each provider ID maps to exactly one
			// client.
			if (null != clientObjInMap) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "createClient", 215, 0, "While creating the ServiceObj for providerId=" + _manufacturerProviderId + ", some other thread put a ServiceObj in the map, so we will discard the newly created ServiceObj and just use the one from the map instead");
				}
				clientObjStop = clientObj;
				clientObjReturn = clientObjInMap;
			} else if (null != clientObj.getClient()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "createClient", 223, 0, "Using the newly created ServiceObj for providerId=" + _manufacturerProviderId);
				}

				clientObjReturn = clientObj;
				mapProviderId2Client.put(_manufacturerProviderId, clientObj);
			}
		}

		// If the map already held a client object, then we made a client
		// object that isn't going to be used. So clean it up, calling close()
		// via reflection.
		try {
			if (null != clientObjStop && null != clientObjStop.getClient()) {
				// Closing the losing client releases its connections. Any failure to close is
				// logged at FINE only, because the caller already has a working client from the
				// map.
				ApnsClient.class.getMethod("close").invoke(clientObjStop.getClient());
			}
		} catch (final Exception eStop) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "createClient", 239, 0, "Exception cleaning up the ServiceObj for providerId=" + _manufacturerProviderId + " that we created but aren't going to use as another ServiceObj was created in parallel that is going to be used instead.", eStop);
			}
		}

		return clientObjReturn;
	}

	/**
	 * Removes the client for the provider ID from the map and closes it.
	 * 
	 * @param _manufacturerProviderId
	 */
	void destroyClient(final short _manufacturerProviderId)
	{
		synchronized (mapProviderId2Client)
		{
			// The entry is removed and closed under the map lock, so no other thread can fetch
			// this client from the map while it is being closed.
			final ClientObj clientObj = mapProviderId2Client.remove(Short.valueOf(_manufacturerProviderId));

			// Removing an absent or empty entry is a no-op, so calling this twice is harmless.
			if (null == clientObj || null == clientObj.getClient()) {
				// Nothing to do since the client was already not in the map.
				return;
			}

			// Close the client via reflection.
			try {
				ApnsClient.class.getMethod("close").invoke(clientObj.getClient());
			} catch (final Exception eStop) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "destroyClient", 261, 0, "Exception closing up the ClientObj for providerId=" + _manufacturerProviderId, eStop);
				}
			}
		}
	}

	/**
	 * Prints a short description of this class for the status command.
	 * 
	 * @param tellCmd
	 */
	@Override
	public void printStatusDescription(final AbstractAddinCommand tellCmd)
	{
		tellCmd.printMessage("Description: Details about the connections to the Apple Push Notification Service (APNS) servers using the HTTP/2 interface.");
		tellCmd.printMessage("             Most APNS issues are related to proxies or firewalls in the network.");
		tellCmd.printMessage("");
		tellCmd.printMessage("             You can test network connectivity including firewall settings by either");
		tellCmd.printMessage("             A) sending a tell traveler push test message to a device registered with APNS or");
		tellCmd.printMessage("             B) trying an HTTP request to https://" + Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SERVER.getString() + ":" + Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SERVER_PORT.getInt() + " in a web browser on " + (StringUtil.isBasicallyEmpty(Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_SERVER.getString()) ? "this server" : "proxy server " + Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_PROXY_SERVER.getString() ) + ".");
		tellCmd.printMessage("");
		tellCmd.printMessage("             A. Identify a user with a device registered with APNS and send a test message via a tell command.");
		tellCmd.printMessage("                1. If you don't already know a user with a device registered with APNS, find a user by:");
		tellCmd.printMessage("                   i) Issuing the \"tell traveler systemdump push\" command");
		tellCmd.printMessage("                   ii) opening the output file that systemdump created");
		tellCmd.printMessage("                   iii) searching in the Listener Store section for a user with the \"Manufacturer Address\" and \"Manufacturer Provider ID\" set as needed.");
		tellCmd.printMessage("                2. Confirm the user has the \"Manufacturer Address\" and \"Manufacturer Provider ID\" set as needed and get the device name by issuing the \"tell traveler push status <userName>\" command for the user name determined above.");
		tellCmd.printMessage("                3. For the device name and user name determined above, issue the \"tell traveler push test * <deviceName> <userName>\" command.");
		tellCmd.printMessage("");
		tellCmd.printMessage("             B. Trying https://" + Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SERVER.getString() + ":" + Configuration.NTS_PUSH_APNS_APPLE_VERSE_IBM_PRODUCTION_SERVER_PORT.getInt() + " in a web browser.");
		tellCmd.printMessage("                The request will be for the wrong method, so a \"successful\" result is an HTTP 405 (Method Not Allowed) response.");
	}

	/**
	 * Check to see if a specific provider ID is active for sending push messages.
	 * 
	 * @param _manufacturerProviderId the manufacturer provider ID to check.
	 * 
	 * @return true if the provider ID is active, or false if the provider ID is not active.
	 */
	@Override
	protected boolean isProviderIdActive(final short _manufacturerProviderId)
	{
		synchronized (mapProviderId2Client) {
			final ClientObj clientObj = mapProviderId2Client.get(_manufacturerProviderId);
			// A provider ID counts as active only while a built client is stored for it.
			return (null != clientObj && null != clientObj.getClient());
		}
    }

	/**
	 * Creates the connection objects if they are not available and sends
	 * the push notification to the Apple servers.
	 * 
	 * @param sRes
	 *            Push Notification Details
	 * @param _listener
	 *            device for which Push Notification is send
	 */
	@Override
	protected void sendMessageRunnableImpl(final NTSServletResponseSerializable sRes, final Listener _listener)
	{
		final long timeStart = System.currentTimeMillis();
		try {
			// Get the client object.
			ClientObj clientObj = null;
			synchronized (mapProviderId2Client) {
				// The provider ID is narrowed to a short to match the map key. Values outside the
				// short range wrap around and would look up a different key.
				clientObj = mapProviderId2Client.get(Short.valueOf((short)sRes.manufacturerProviderId));
			}
			// A missing client is created on demand. If creation also fails, the message is
			// dropped without retrying.
			if (null == clientObj || null == clientObj.getClient()) {
				clientObj = createClient((short)sRes.manufacturerProviderId);
			}
			if (null == clientObj || null == clientObj.getClient()) {
				return;
			}

			// Send the push notification.
			PushNotificationResponse<SimpleApnsPushNotification> pnr = null;
			String payloadStr = null;
			try {
				// create payload for the notification.
				final ApnsPayloadBuilder payload = new SimpleApnsPayloadBuilder();
				boolean payloadHasContent = false;

				if (null != sRes.manufacturerSound && !sRes.manufacturerSound.isEmpty()) {
					payloadHasContent = true;
					payload.setSound(sRes.manufacturerSound);
				}

				// A negative count means no badge. Zero is a valid badge value and is sent.
				if ( 0 <= sRes.manufacturerCount) {
					payloadHasContent = true;
					payload.setBadgeNumber(sRes.manufacturerCount);
				}

				if (null != sRes.manufacturerTitle && !sRes.manufacturerTitle.isEmpty()) {
					payloadHasContent = true;
					payload.setAlertTitle(sRes.manufacturerTitle);
				}

				if (null != sRes.manufacturerSubtitle && !sRes.manufacturerSubtitle.isEmpty()) {
					payloadHasContent = true;
					payload.setAlertSubtitle(sRes.manufacturerSubtitle);
				}

				if (null != sRes.body && 0 < sRes.body.length) {
					payloadHasContent = true;
					String body = new String(sRes.body, "UTF-8");					
					// Truncation counts UTF-16 chars, not bytes. For example, with a limit of 100,
					// a body of 150 chars keeps its first 100 chars.
					if (body.length() > Configuration.NTS_PUSH_ALERTS_TRUNCATION_APNS_BODY.getInt()) {
						body = body.substring(0, Configuration.NTS_PUSH_ALERTS_TRUNCATION_APNS_BODY.getInt());
					}
					
					payload.setAlertBody(body);
				}

				if (sRes.manufacturerContentAvailable) {
					payloadHasContent = true;
					payload.setContentAvailable(true);
				}

				if (null != sRes.manufacturerCustomFields && !sRes.manufacturerCustomFields.isEmpty()) {
					payloadHasContent = true;
					for (final Map.Entry<String, String> entry : sRes.manufacturerCustomFields.entrySet()) {
						payload.addCustomProperty(entry.getKey(), entry.getValue());
						// When enabled, a custom field named CLIENTUUID, matched in any case, also
						// becomes the thread ID that groups notifications on the device. The field
						// is still sent as a custom property too.
						if (Configuration.NTS_PUSH_ALERTS_THREAD_IDENTIFIER.getBoolean() && "CLIENTUUID".equalsIgnoreCase(entry.getKey())) {
							payload.setThreadId(entry.getValue());
						}
					}
				}

				// Mutable content is set only on alert-style payloads that carry content.
				// Background (content-available) payloads never get it.
				if (payloadHasContent && !sRes.manufacturerContentAvailable) {
					payload.setMutableContent(Configuration.NTS_PUSH_ALERTS_MUTABLE_CONTENT.getBoolean());
				}

				// A message with no sound, badge, title, subtitle, body, content-available flag or
				// custom fields is dropped before any network call.
				if ( !payloadHasContent) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 412, 0, "Nothing to be sent, so this message is being ignored");
					}
					return;
				}

				try {
					payloadStr = payload.build();
				} catch (final Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 422, 0, "NTS_PUSH_APNS_ERROR_BUILDING_PAYLOD", e, new Object[]{sRes});
					}
					return;
				}

				// Confirm this message should be sent.
				final String manufacturerAddress = _listener.getManufacturerAddress();
				if (null == manufacturerAddress) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 429, 0, "No APNS token exists in the listener for user " + sRes.userId + " and device " + sRes.deviceId + ", so no APNS push message will be sent");
					}
					return;
				}
				// Tokens with this prefix are placeholders. The message is treated as handled
				// without contacting APNS and goes no further.
				if (manufacturerAddress.startsWith("TEST_APNS_TOKEN_")) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 435, 0, "The test APNS token, " + manufacturerAddress + ", exists in the listener for user " + sRes.userId + " and device " + sRes.deviceId + ", so no APNS push message will be sent");
					}
					return;
				}

				// Send the push notification message via the APNS library.
				// Do the actual sending of the message in a separate thread so we can interrupt waiting for a response.
				final SendMessageAPNSThread smapnst = new SendMessageAPNSThread(Thread.currentThread().getName(), clientObj, sRes, manufacturerAddress, payloadStr);
				synchronized (listChildThreads) {
					listChildThreads.add(smapnst);
				}
				smapnst.start();
				// Wait for the sending of the push notification to complete or the push notification response to
				// timeout.
				long joinTimeRemaining = Configuration.NTS_PUSH_THREAD_WAIT.getLong() * 1000;
				// The same one-second polling as in createClient is used here. It ends once the
				// send thread has produced a future, has failed, or a quit is requested.
				while (0 < joinTimeRemaining && null == smapnst.getException() && null == smapnst.getPushNotificationFuture() && !Dispatch.isQuitRequested()) {
					smapnst.join(1000);
					joinTimeRemaining -= 1000;
				}
				if (null != smapnst.getException()) {
					throw smapnst.getException();
				}
				final PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> pnf = smapnst.getPushNotificationFuture();
				if (null != pnf && null != pnf.getPushNotification()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 465, 0, "Notification message sent successfully.  Waiting " + Configuration.NTS_PUSH_THREAD_WAIT.getLong() + " seconds for the asynchronous response...");
					}

					// Determine if the push notification was accepted or rejected.
					try {
						// A second wait of up to NTS_PUSH_THREAD_WAIT seconds covers the server's
						// asynchronous reply. Together with the send wait, a single attempt can
						// take about twice that setting.
						pnr = pnf.get(Configuration.NTS_PUSH_THREAD_WAIT.getLong(), TimeUnit.SECONDS);
						if (null == pnr) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 477, 0, "Push notification for provider ID " + sRes.manufacturerProviderId + " not responded to by APNS gateway for token = " + manufacturerAddress);
							}
						} else if (pnr.isAccepted()) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 484, 0, "Push notification for provider ID " + sRes.manufacturerProviderId + " accepted by APNS gateway: " + pnr);
							}
						} else {
							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 489, 0, "Push notification for provider ID " + sRes.manufacturerProviderId + " rejected by APNS gateway: " + pnr);
							}
							// Check to see if the token was rejected or is invalid and process it accordingly.
							if (null != _listener) {
								try {
									// Check to see if the token was rejected or is invalid.
									final Optional<String> rejectionReason = pnr.getRejectionReason();
									// The token is treated as dead when APNS gives an invalidation
									// timestamp, or when the rejection reason contains
									// "unregistered" or "baddevicetoken" in any case. In that case
									// the address and provider ID are removed from the listener so
									// that no further pushes are sent to it.
									if (null != pnr.getTokenInvalidationTimestamp() ||
											null != rejectionReason && rejectionReason.isPresent() && (rejectionReason.get().toLowerCase(Locale.ENGLISH).contains("unregistered") || rejectionReason.get().toLowerCase(Locale.ENGLISH).contains("baddevicetoken")) ) {
										// Remove the Manufacturer Address and Manufacturer Provider ID from the
										// Listener since they are no longer valid.
										listenerCleanup(_listener, manufacturerAddress);
									}
								} catch (final Exception eCheckIsInvalid) {
									if (XLog.isLoggable(XLog.SEVERE)) {
										XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 516, 0, "Unable to determine if the token is valid or invalid: " + pnr, eCheckIsInvalid);
									}
								}
							}
						}
					} catch (final Exception eGetPushNotificationResponse) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 524, 0, "Unable to get the PushNotificationResponse", eGetPushNotificationResponse);
						}
					}
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 530, 0, "Unable to get the PushNotificationFuture: " + pnf);
					}
				}
			} catch (final Exception e) {
				// Check to see if we should retry getting the connection and sending the notification.
				if (clientObj.getFailureCount() < getMaxRetries((short)sRes.manufacturerProviderId)) {
					clientObj.setFailureCount(clientObj.getFailureCount() + 1);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 538, 0, "Error trying to send an APNS message, but this is the " + clientObj.getFailureCount() + "th error and retries remain, so we will retry now.", e);
					}
					// The retry looks up the client again, so it runs on whatever client is in the
					// map at that point.
					sendMessageRunnableImpl(sRes, _listener);
					return;
				}

				// The retry count has been exhausted.
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 543, 0, "NTS_PUSH_APNS_RETRY_EXHAUSTED", e, new Object[]{getServer((short)sRes.manufacturerProviderId), Integer.valueOf(getServerPort((short)sRes.manufacturerProviderId)), Integer.valueOf(getMaxRetries((short)sRes.manufacturerProviderId)), payloadStr});
				}
				// Once retries are exhausted, the client is removed and closed. The next message
				// for this provider ID then builds a fresh connection.
				destroyClient((short)sRes.manufacturerProviderId);
				return;
			}

			// Record success.
			MessageSender.getInstance().messageSent(sRes);
			if (null != pnr && pnr.isAccepted()) {
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 553, 0, "Notification message sent and responded to successfully" +
							" (APNS ID=" + pnr.getApnsId() + ", Badge Count=" + sRes.manufacturerCount + ", Sound=" + sRes.manufacturerSound + ", Title=" + sRes.manufacturerTitle + ", Subtitle=" + sRes.manufacturerSubtitle + ", Alert Body=" + ((null != sRes.body && 0 < sRes.body.length) ? StringUtil.safeGetUTF8String(sRes.body) : "null") + ", Content Available=" + sRes.manufacturerContentAvailable + ", Token=" + _listener.getManufacturerAddress() + ", Payload=" + payloadStr + ")");
				}
			} else {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 565, 0, "Notification message NOT sent and responded to successfully" +
							" (Badge Count=" + sRes.manufacturerCount + ", Sound=" + sRes.manufacturerSound + ", Title=" + sRes.manufacturerTitle + ", Subtitle=" + sRes.manufacturerSubtitle + ", Alert Body=" + ((null != sRes.body && 0 < sRes.body.length) ? StringUtil.safeGetUTF8String(sRes.body) : "null") + ", Content Available=" + sRes.manufacturerContentAvailable + ", Token=" + _listener.getManufacturerAddress() + ", Payload=" + payloadStr + ")");
				}
			}
			final String statName = getStatName((short)sRes.manufacturerProviderId);
			if (null != statName && !statName.isEmpty()) {
    			Stats.inc(statName);
    		}

			// Log the push message if requested.
			sRes.body = StringUtil.safeGetBytes(payloadStr, "UTF-8");
			logMessage(sRes);

			// Reset the fail count in case we had to retry.
			clientObj.setFailureCount(0);
		} finally {
			if (XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "sendMessageRunnableImpl", 587, 0, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
			}
		}
	}

	/**
	 * A thread for sending a push message to the APNS service so it can be
	 * shutdown if necessary.
	 */
	protected class SendMessageAPNSThread extends Thread
	{
		private final String threadNameParent;
		private final ApnsClient client;
		private final String topic;
		private final NTSServletResponseSerializable sRes;
		private final String manufacturerAddress;
		private final String payloadStr;
		private final DeliveryPriority deliveryPriority;
		private final PushType pushType;
		private Exception exception = null;
		private PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> pushNotificationFuture = null;

		/**
		 * A constructor for the SendMessageAPNSThread class.
		 *
		 * @param _threadNameParent The parent thread name.
		 * @param clientObj The client object holding the client used to connect to the APNS server and the bundle ID.
		 * @param _sRes The push message response.
		 * @param _manufacturerAddress The device token.
		 * @param _payloadStr The push message payload.
		 */
		public SendMessageAPNSThread(final String _threadNameParent, final ClientObj clientObj, final NTSServletResponseSerializable _sRes, final String _manufacturerAddress, final String _payloadStr)
		{
			threadNameParent = _threadNameParent;
			client = clientObj.getClient();
			topic = clientObj.getBundleId();
			sRes = _sRes;
			manufacturerAddress = _manufacturerAddress;
			payloadStr = _payloadStr;

			// Determine the delivery priority of the push message.
			if ( !sRes.manufacturerContentAvailable && ((null != sRes.manufacturerSound && !sRes.manufacturerSound.isEmpty()) || 0 <= sRes.manufacturerCount || (null != sRes.body && 0 < sRes.body.length))) {
				deliveryPriority = DeliveryPriority.IMMEDIATE;
			} else {
				deliveryPriority = DeliveryPriority.CONSERVE_POWER;
			}

			// Determine the push type of the push message.
			if (sRes.manufacturerContentAvailable) {
				pushType = PushType.BACKGROUND;
			} else {
				pushType = PushType.ALERT;
			}
		}

		/**
		 * The APNS Exception encountered while sending the push message.
		 *
		 * @return The APNS Exception encountered while sending the push
		 *         message. Null otherwise.
		 */
		public Exception getException()
		{
			return exception;
		}

		/**
		 * The APNS Push Notification Future received after sending the message.
		 *
		 * @return The APNS Push Notification Future.
		 */
		public PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> getPushNotificationFuture()
		{
			return pushNotificationFuture;
		}

		/**
		 * Executes the thread to send a push message to the APNS service.
		 */
		@Override
		public void run()
		{
			// Set our own thread name.
			Thread.currentThread().setName("PushSendAPNSHTTP2_" + StringUtil.getCurrentTimeString(true) + "_" + threadNameParent);

			final long timeStart = System.currentTimeMillis();
			try {
				// Do the sending of the push message.
				XLog.setLoggingContext(sRes.userId, sRes.deviceId);
				// The expiry is the current time plus the library's default expiration period. The
				// token is sanitized before use, so a formatted token string can be passed in as
				// stored.
				pushNotificationFuture = client.sendNotification(new SimpleApnsPushNotification(TokenUtil.sanitizeTokenString(manufacturerAddress), topic, payloadStr, Instant.ofEpochMilli(System.currentTimeMillis() + (SimpleApnsPushNotification.DEFAULT_EXPIRATION_PERIOD.getSeconds() * 1000)), deliveryPriority, pushType));
			} catch (final Exception eSend) {
				// The exception is handed back through getException(). The waiting thread rethrows
				// it so that it goes through the retry logic.
				exception = eSend;
			} finally {
				// Remove ourselves from the list of threads.
				synchronized (listChildThreads)	{
					listChildThreads.remove(this);
				}

				if (XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2$SendMessageAPNSThread", "run", 683, 0, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
				}
			}
		}
	}

	/**
	 * A thread for creating the client so it can be shutdown if necessary.
	 */
	protected class CreateClientAPNSThread extends Thread
	{
		private final ClientObj clientObj;
		private final short providerId;
		private final String p12FileName;
		private final String certPassword;
		private final int serverConnections;
		private final String proxyUser;
		private final String proxyPassword;
		private final String proxyHost;
		private final int proxyPort;
		private final String proxyType;
		private Exception exception = null;

		/**
		 * A constructor for the CreateClientAPNSThread class.
		 *
		 * @param _clientObj The ClientObj to return the client creation information in.
		 * @param _providerId The provider ID to use to get the push configuration information.
		 * @param _p12FileName The APNS key store file to use to get the certificate information.
		 * @param _certPassword The certificate password to use to get the certificate information.
		 * @param _serverConnections The number of server connections to request.
		 * @param _proxyUser The proxy user.
		 * @param _proxyPassword The proxy password.
		 * @param _proxyHost The proxy host.
		 * @param _proxyPort The proxy port.
		 * @param _proxyType The proxy type.
		 */
		public CreateClientAPNSThread(final ClientObj _clientObj, final short _providerId, final String _p12FileName, final String _certPassword, final int _serverConnections, final String _proxyUser, final String _proxyPassword, final String _proxyHost, final int _proxyPort, final String _proxyType)
		{
			clientObj = _clientObj;
			providerId = _providerId;
			p12FileName = _p12FileName;
			certPassword = _certPassword;
			serverConnections = _serverConnections;
			proxyUser = _proxyUser;
			proxyPassword = _proxyPassword;
			proxyHost = _proxyHost;
			proxyPort = _proxyPort;
			proxyType = _proxyType;
		}

		public Exception getException() { return exception; }

		@Override
		public void run()
		{
			// Set our own thread name.
			Thread.currentThread().setName("PushCreateServiceAPNSHTTP2_" + providerId + "_" + StringUtil.getCurrentTimeString(true));

			final long timeStart = System.currentTimeMillis();
			try {
				final ApnsClientBuilder acb = new ApnsClientBuilder();
				acb.setClientCredentials(new File(p12FileName), certPassword);
				acb.setApnsServer(getServer(providerId), getServerPort(providerId));
				acb.setConnectionTimeout(Duration.ofMillis(getConnectionTimeout(providerId)));
				// The requested connection count is clamped to the range 1 to 15. For example, 20
				// becomes 15, and 0 or a negative value becomes 1.
				acb.setConcurrentConnections(serverConnections > 15 ? 15 : serverConnections < 1 ? 1 : serverConnections);
				acb.setHostnameVerificationEnabled(getHostnameVerification(providerId));
				if (null != proxyHost && !proxyHost.isEmpty() && null != proxyType && !proxyType.isEmpty()) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2$CreateClientAPNSThread", "run", 752, 0, "Creating APNS service with cert=" + p12FileName + ", server=" + getServer(providerId) + ", server port=" + getServerPort(providerId) + ", and server connections=" + serverConnections + " with a proxy with server=" + proxyHost + ", port=" + proxyPort + ", type " + proxyType + ", and user=" + proxyUser);
					}
					// The proxy type is matched without regard to case. A type other than HTTP,
					// SOCKS4 or SOCKS5 results in no proxy handler, so the connection goes direct.
					// SOCKS4 takes only a user, not a password.
					if ("HTTP".equalsIgnoreCase(proxyType)) {
						acb.setProxyHandlerFactory(new HttpProxyHandlerFactory(new InetSocketAddress(proxyHost, proxyPort), proxyUser, proxyPassword));
					} else if ("SOCKS4".equalsIgnoreCase(proxyType)) {
						acb.setProxyHandlerFactory(new Socks4ProxyHandlerFactory(new InetSocketAddress(proxyHost, proxyPort), proxyUser));
					} else if ("SOCKS5".equalsIgnoreCase(proxyType)) {
						acb.setProxyHandlerFactory(new Socks5ProxyHandlerFactory(new InetSocketAddress(proxyHost, proxyPort), proxyUser, proxyPassword));
					}
				} else {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2$CreateClientAPNSThread", "run", 746, 0, "Creating APNS service with cert=" + p12FileName + ", server=" + getServer(providerId) + ", server port=" + getServerPort(providerId) + ", and server connections=" + serverConnections + " without a proxy.");
					}
				}
				// Frame logging writes every HTTP/2 frame at DEBUG level, so it is switched on
				// only by the debug configuration flag.
				if (Configuration.NTS_DEBUG_PUSH_FRAME_LOGGER.getBoolean()) {
					// Use a frame logger to log HTTP/2 traffic.
					acb.setFrameLogger(new Http2FrameLogger(LogLevel.DEBUG));
				}
				// The client is set before the bundle ID. The waiting thread stops polling as soon
				// as it sees a non-null client.
				clientObj.setClient(acb.build());
				// The bundle ID is used later as the APNS topic for every notification sent
				// through this client.
				clientObj.setBundleId(getBundleId(providerId));
			} catch (final Exception eCreate) {
				exception = eCreate;
			} finally {
				// Remove ourselves from the list of threads.
				synchronized (listChildThreads)	{
					listChildThreads.remove(this);
				}

				if (XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2$CreateClientAPNSThread", "run", 792, 0, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
				}
			}
		}
	}

	/**
	 *
	 * Closes all APNS clients in the map.
	 *
	 */
	@Override
	protected void stopServicesImpl()
	{
		// Stop each client.
		synchronized (mapProviderId2Client) {
			// For each client...
			for (final ClientObj clientObj : mapProviderId2Client.values()) {
				// Every entry is closed while the map lock is held, which blocks creation and
				// lookups until all the clients have been closed.
				if (null == clientObj || null == clientObj.getClient()) {
					continue;
				}

				final ApnsClient apnsClient = clientObj.getClient();
				if (null == apnsClient) {
					continue;
 				}

				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "stopServicesImpl", 809, 0, "Stopping APNS client " + apnsClient + ".");
				}
				try {
					apnsClient.close();
				} catch (final Exception eStop) {
					// A failure to close one client is logged, and the loop goes on to close the
					// rest.
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderAPNSHTTP2", "stopServicesImpl", 816, 0, eStop);
					}
				}
			}
		}
	}
}
