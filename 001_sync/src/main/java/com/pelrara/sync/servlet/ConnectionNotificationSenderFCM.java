package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.SyncMLLogger;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.push.messaging.MessageSender;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.json.JSONObject;

/**
 * The ConnectionNotificationSenderFCM sends push messages to Android devices through the Firebase
 * Cloud Messaging (FCM) HTTP v1 endpoint named by NTS_PUSH_FCM_SERVER_URL. It signs in with the
 * service account of the FCM project (a JSON file holding the project ID, the account's e-mail, its
 * private key and the token endpoint): a signed JWT is exchanged there for an OAuth2 access token,
 * which is kept until shortly before it expires.
 */
public final class ConnectionNotificationSenderFCM {

	public static final String THREAD_NAME_SEND = "PushSendFCM"; //$NON-NLS-1$

	private static final String PUSH_FCM_SERVICE_ACCOUNT_INFO_FILENAME = "PushFCMServiceAccountInfo.json"; //$NON-NLS-1$
	private static final String FCM_SCOPE = "https://www.googleapis.com/auth/firebase.messaging"; //$NON-NLS-1$
	private static final String FCM_PROJECT_ID_PLACEHOLDER = "YOUR_FCM_PROJECT_ID"; //$NON-NLS-1$
	/** A token is renewed this long before it expires, so no request goes out with a stale one. */
	private static final long ACCESS_TOKEN_RENEW_MARGIN_MS = 60000L;

	/**
	 * The parts of the service account file that are used.
	 */
	static final class ServiceAccountInfo {
		String projectId;
		String clientEmail;
		String privateKeyId;
		PrivateKey privateKey;
		String tokenUri;
	}

	// ******************************************
	// ********** Instance Data Begin ***********
	// ******************************************

	// Notification messages wait in this queue until a thread sends them
	NotificationDelayQueueRunnable notificationMessageDelayQueueRunnable = null;

	// Child threads to wait on during shutdown are stored in this List.
	final List<Thread> listChildThreads = new ArrayList<Thread>();

	// Limits the connections to the FCM server open at the same time (NTS_PUSH_FCM_MAX_CONNECTIONS)
	private Semaphore semaphoreConnections = new Semaphore(Math.max(1, Configuration.NTS_PUSH_FCM_MAX_CONNECTIONS.getInt()));

	private final Object lockAccessToken = new Object();
	private String accessToken = null;
	private long accessTokenExpiration = 0L;

	private long countSent = 0L;
	private long countFailed = 0L;

	// ******************************************
	// *********** Instance Data End ************
	// ******************************************

	private static final ConnectionNotificationSenderFCM instance = new ConnectionNotificationSenderFCM();

	private ConnectionNotificationSenderFCM() { }

	public static ConnectionNotificationSenderFCM getInstance() {
		return instance;
	}

	// ********************************************
	// ********** Startup/Shutdown Begin **********
	// ********************************************

	public void startup() {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "startup", 118, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (null != notificationMessageDelayQueueRunnable)
			notificationMessageDelayQueueRunnable.shutdown(10000L);
		semaphoreConnections = new Semaphore(Math.max(1, Configuration.NTS_PUSH_FCM_MAX_CONNECTIONS.getInt()));
		notificationMessageDelayQueueRunnable = new NotificationDelayQueueRunnable();
		notificationMessageDelayQueueRunnable.startup();
		ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DELQ, null, null, "FCM", null, false, notificationMessageDelayQueueRunnable, null, null); //$NON-NLS-1$
	}

	/**
	 * Shuts down the sender and waits for its child threads.
	 * @param msTimeToWait how many milliseconds to wait for shutdown
	 */
	public void shutdown(final long msTimeToWait) {
		final long timeStart = System.currentTimeMillis();
		if (null != notificationMessageDelayQueueRunnable) {
			notificationMessageDelayQueueRunnable.shutdown(msTimeToWait / 2);
			notificationMessageDelayQueueRunnable = null;
		}
		List<Thread> listThreadToWaitOn = new ArrayList<Thread>();
		synchronized (listChildThreads) {
			listThreadToWaitOn.addAll(listChildThreads);
		}
		for (final Thread t : listThreadToWaitOn) {
			final long timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
			try {
				t.join(Math.max(1000, timeRemaining / 2));
			} catch (InterruptedException e) {
				break;
			}
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "shutdown", 146, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	// ********************************************
	// *********** Startup/Shutdown End ***********
	// ********************************************

	/**
	 * @return false if the sender has not been started
	 */
	public boolean sendMessage(final NTSServletResponseSerializable sRes) {
		if (null == notificationMessageDelayQueueRunnable)
			return false;
		return notificationMessageDelayQueueRunnable.enqueueObject(0L, sRes);
	}

	/**
	 * Checks at server start that FCM can work: the service account file can be read and, when
	 * NTS_DEBUG_PUSH_FCM_STARTUP_TEST is set, that an access token can be had from the token
	 * endpoint. Problems are logged; nothing is thrown.
	 */
	public void testClassesAndConnectivity() {
		if (!Gatekeeper.GOOGLE_MESSAGING_FCM.isFeatureEnabled()) {
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "testClassesAndConnectivity", 176, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"FCM is disabled via " + Configuration.NTS_PUSH_ENABLE_FCM.getNotesIniName() + ", so it is not tested"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			final ServiceAccountInfo sai = loadServiceAccountInfo();
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "testClassesAndConnectivity", 183, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"FCM service account " + sai.clientEmail + " of project " + sai.projectId + " read from " + getServiceAccountInfoFileName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (Configuration.NTS_DEBUG_PUSH_FCM_STARTUP_TEST.getBoolean()) {
				getAccessToken(true);
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "testClassesAndConnectivity", 188, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"FCM access token received from " + sai.tokenUri, (Throwable) null); //$NON-NLS-1$
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "testClassesAndConnectivity", 193, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"FCM is enabled, but it cannot be used with the service account file " + getServiceAccountInfoFileName() + " and server " + Configuration.NTS_PUSH_FCM_SERVER_URL.getString(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	// ********************************************
	// ************ Service Account Begin *********
	// ********************************************

	static String getServiceAccountInfoFileName() {
		final String fileName = Configuration.NTS_PUSH_FCM_SERVICE_ACCOUNT_INFO_FILE_OVERRIDE.getString();
		if (!fileName.isEmpty())
			return fileName;
		return Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + PUSH_FCM_SERVICE_ACCOUNT_INFO_FILENAME; //$NON-NLS-1$
	}

	static ServiceAccountInfo loadServiceAccountInfo() throws Exception {
		final String fileName = getServiceAccountInfoFileName();
		final JSONObject jo = new JSONObject(new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8));
		final ServiceAccountInfo sai = new ServiceAccountInfo();
		sai.projectId = jo.getString("project_id"); //$NON-NLS-1$
		sai.clientEmail = jo.getString("client_email"); //$NON-NLS-1$
		sai.privateKeyId = jo.has("private_key_id") ? jo.getString("private_key_id") : null; //$NON-NLS-1$ //$NON-NLS-2$
		sai.tokenUri = jo.getString("token_uri"); //$NON-NLS-1$
		// The key is a PEM-wrapped PKCS#8 RSA key.
		final String pem = jo.getString("private_key") //$NON-NLS-1$
				.replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", "").replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		sai.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))); //$NON-NLS-1$
		return sai;
	}

	/**
	 * @param isForceRefresh true to get a new token even if the kept one is still valid, as after
	 *        the FCM server refused it
	 * @return an OAuth2 access token for the FCM scope
	 */
	String getAccessToken(final boolean isForceRefresh) throws Exception {
		synchronized (lockAccessToken) {
			if (!isForceRefresh && null != accessToken && System.currentTimeMillis() < accessTokenExpiration - ACCESS_TOKEN_RENEW_MARGIN_MS)
				return accessToken;

			final ServiceAccountInfo sai = loadServiceAccountInfo();
			final long now = System.currentTimeMillis() / 1000L;
			final JSONObject header = new JSONObject();
			header.put("alg", "RS256"); //$NON-NLS-1$ //$NON-NLS-2$
			header.put("typ", "JWT"); //$NON-NLS-1$ //$NON-NLS-2$
			if (null != sai.privateKeyId)
				header.put("kid", sai.privateKeyId); //$NON-NLS-1$
			final JSONObject claims = new JSONObject();
			claims.put("iss", sai.clientEmail); //$NON-NLS-1$
			claims.put("scope", FCM_SCOPE); //$NON-NLS-1$
			claims.put("aud", sai.tokenUri); //$NON-NLS-1$
			claims.put("iat", now); //$NON-NLS-1$
			claims.put("exp", now + 3600L); //$NON-NLS-1$
			final Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
			final String unsigned = b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "." //$NON-NLS-1$
					+ b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
			final Signature signature = Signature.getInstance("SHA256withRSA"); //$NON-NLS-1$
			signature.initSign(sai.privateKey);
			signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
			final String assertion = unsigned + "." + b64.encodeToString(signature.sign()); //$NON-NLS-1$

			final String form = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", "UTF-8") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "&assertion=" + URLEncoder.encode(assertion, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			final HttpResult result = post(sai.tokenUri, "application/x-www-form-urlencoded", null, form); //$NON-NLS-1$
			if (200 != result.status)
				throw new IOException("The token endpoint " + sai.tokenUri + " answered HTTP " + result.status + ": " + result.body); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			final JSONObject jo = new JSONObject(result.body);
			accessToken = jo.getString("access_token"); //$NON-NLS-1$
			accessTokenExpiration = System.currentTimeMillis() + 1000L * (jo.has("expires_in") ? jo.getLong("expires_in") : 3600L); //$NON-NLS-1$ //$NON-NLS-2$
			if (Configuration.NTS_DEBUG_PUSH_FCM_ACCESS_TOKEN.getBoolean() && XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "getAccessToken", 268, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"New FCM access token " + accessToken + " valid until " + new Date(accessTokenExpiration)); //$NON-NLS-1$ //$NON-NLS-2$
			return accessToken;
		}
	}

	// ********************************************
	// ************* Service Account End **********
	// ********************************************

	// ********************************************
	// **************** Sending Begin *************
	// ********************************************

	/**
	 * The FCM v1 message for a response: the device token, high priority for anything the device
	 * should act on at once, a notification for a visible alert (pushMsgType 16 with title or
	 * body) and the custom fields as data. The body of any other message is a binary push message
	 * and travels base64-encoded as the data field PAYLOAD.
	 */
	static String buildPayload(final NTSServletResponseSerializable sRes, final String token) throws Exception {
		final JSONObject data = new JSONObject();
		if (null != sRes.manufacturerCustomFields) {
			synchronized (sRes.manufacturerCustomFields) {
				for (final Map.Entry<String, String> entry : sRes.manufacturerCustomFields.entrySet())
					data.put(entry.getKey(), entry.getValue());
			}
		}
		JSONObject notification = null;
		if (PushConstants.TYPE_MANUFACTURER == sRes.pushMsgType) {
			String body = (null != sRes.body && 0 < sRes.body.length) ? new String(sRes.body, StandardCharsets.UTF_8) : null;
			// Truncation counts chars, as for APNS; FCM refuses messages over 4 KB.
			if (null != body && body.length() > Configuration.NTS_PUSH_ALERTS_TRUNCATION_FCM.getInt())
				body = body.substring(0, Configuration.NTS_PUSH_ALERTS_TRUNCATION_FCM.getInt());
			if (!sRes.manufacturerContentAvailable && (null != body || (null != sRes.manufacturerTitle && !sRes.manufacturerTitle.isEmpty()))) {
				notification = new JSONObject();
				if (null != sRes.manufacturerTitle && !sRes.manufacturerTitle.isEmpty())
					notification.put("title", sRes.manufacturerTitle); //$NON-NLS-1$
				if (null != body)
					notification.put("body", body); //$NON-NLS-1$
			}
			if (null != sRes.manufacturerSubtitle && !sRes.manufacturerSubtitle.isEmpty())
				data.put("SUBTITLE", sRes.manufacturerSubtitle); //$NON-NLS-1$
			if (sRes.manufacturerContentAvailable)
				data.put("CONTENTAVAILABLE", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (null != sRes.body && 0 < sRes.body.length) {
			data.put("PAYLOAD", Base64.getEncoder().encodeToString(sRes.body)); //$NON-NLS-1$
		}

		final JSONObject android = new JSONObject();
		android.put("priority", sRes.manufacturerContentAvailable ? "normal" : "high"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final JSONObject message = new JSONObject();
		message.put("token", token); //$NON-NLS-1$
		message.put("android", android); //$NON-NLS-1$
		if (!data.isEmpty())
			message.put("data", data); //$NON-NLS-1$
		if (null != notification)
			message.put("notification", notification); //$NON-NLS-1$
		final JSONObject payload = new JSONObject();
		payload.put("message", message); //$NON-NLS-1$
		return payload.toString();
	}

	/**
	 * Posts one message to the FCM server, renewing the access token once if the server refuses
	 * it.
	 * @return the HTTP status and body of the FCM server's answer
	 */
	HttpResult postMessage(final NTSServletResponseSerializable sRes, final String token) throws Exception {
		final String payload = buildPayload(sRes, token);
		String url = Configuration.NTS_PUSH_FCM_SERVER_URL.getString();
		if (url.contains(FCM_PROJECT_ID_PLACEHOLDER))
			url = url.replace(FCM_PROJECT_ID_PLACEHOLDER, loadServiceAccountInfo().projectId);
		HttpResult result = post(url, "application/json; charset=UTF-8", getAccessToken(false), payload); //$NON-NLS-1$
		if (401 == result.status)
			result = post(url, "application/json; charset=UTF-8", getAccessToken(true), payload); //$NON-NLS-1$
		return result;
	}

	static final class HttpResult {
		final int status;
		final String body;

		HttpResult(final int status, final String body) {
			this.status = status;
			this.body = body;
		}

		@Override
		public String toString() {
			return "HTTP " + status + ": " + body; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * One POST over java.net with the configured timeouts and proxy, holding one of the
	 * NTS_PUSH_FCM_MAX_CONNECTIONS permits while it runs.
	 */
	HttpResult post(final String url, final String contentType, final String bearerToken, final String content) throws Exception {
		final Semaphore semaphore = semaphoreConnections;
		if (!semaphore.tryAcquire(Configuration.NTS_PUSH_FCM_CONNECTION_REQUEST_TIMEOUT.getInt(), TimeUnit.MILLISECONDS))
			throw new IOException("No FCM connection became free within " + Configuration.NTS_PUSH_FCM_CONNECTION_REQUEST_TIMEOUT.getInt() + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
		HttpURLConnection conn = null;
		try {
			final Proxy proxy = getProxy();
			conn = (HttpURLConnection) (null == proxy ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
			final String proxyUser = Configuration.NTS_PUSH_FCM_PROXY_USER.getString();
			if (null != proxy && !proxyUser.isEmpty() && "Basic".equalsIgnoreCase(Configuration.NTS_PUSH_FCM_PROXY_AUTHENTICATION_SCHEME.getString())) { //$NON-NLS-1$
				final PasswordAuthentication pa = new PasswordAuthentication(proxyUser, Configuration.NTS_PUSH_FCM_PROXY_PASSWORD.getString().toCharArray());
				conn.setAuthenticator(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return (RequestorType.PROXY == getRequestorType()) ? pa : null;
					}
				});
			}
			if (conn instanceof HttpsURLConnection && Configuration.NTS_DEBUG_PUSH_FCM_USE_ALL_TRUSTING_HOST_NAME_VERIFIER.getBoolean())
				((HttpsURLConnection) conn).setHostnameVerifier((hostname, session) -> true);
			conn.setConnectTimeout(Configuration.NTS_PUSH_FCM_CONNECT_TIMEOUT.getInt());
			conn.setReadTimeout(Configuration.NTS_PUSH_FCM_SOCKET_TIMEOUT.getInt());
			conn.setRequestMethod("POST"); //$NON-NLS-1$
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType); //$NON-NLS-1$
			if (null != bearerToken)
				conn.setRequestProperty("Authorization", "Bearer " + bearerToken); //$NON-NLS-1$ //$NON-NLS-2$
			final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
			conn.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(bytes);
			}
			final int status = conn.getResponseCode();
			final InputStream is = (400 <= status) ? conn.getErrorStream() : conn.getInputStream();
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (null != is) {
				try (InputStream in = is) {
					final byte[] buf = new byte[4096];
					for (int n = in.read(buf); -1 != n; n = in.read(buf))
						baos.write(buf, 0, n);
				}
			}
			return new HttpResult(status, new String(baos.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			if (null != conn)
				conn.disconnect();
			semaphore.release();
		}
	}

	/**
	 * @return the configured proxy, or null when no proxy server and port are set
	 */
	static Proxy getProxy() {
		final String proxyServer = Configuration.NTS_PUSH_FCM_PROXY_SERVER.getString();
		final int proxyPort = Configuration.NTS_PUSH_FCM_PROXY_PORT.getInt();
		if (proxyServer.isEmpty() || 0 >= proxyPort)
			return null;
		final Proxy.Type type = "SOCKS".equalsIgnoreCase(Configuration.NTS_PUSH_FCM_PROXY_TYPE.getString()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP; //$NON-NLS-1$
		return new Proxy(type, new InetSocketAddress(proxyServer, proxyPort));
	}

	/**
	 * Sends one message, retrying up to NTS_PUSH_FCM_MAX_RETRIES times on failures the FCM server
	 * reports as temporary (HTTP 429 and 5xx) or on I/O errors. A token the server no longer knows
	 * (HTTP 404 or UNREGISTERED) is removed from the listener.
	 */
	void sendMessageImpl(final NTSServletResponseSerializable sRes, final Listener listener) {
		final String token = listener.getManufacturerAddress();
		if (null == token || token.isEmpty()) {
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "sendMessageImpl", 455, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"No FCM token exists in the listener for user " + sRes.userId + " and device " + sRes.deviceId + ", so no FCM push message will be sent"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		final int maxRetries = Math.max(0, Configuration.NTS_PUSH_FCM_MAX_RETRIES.getInt());
		for (int attempt = 0; attempt <= maxRetries; attempt++) {
			HttpResult result = null;
			Exception exception = null;
			try {
				result = postMessage(sRes, token);
			} catch (Exception e) {
				exception = e;
			}
			if (null != result && 200 == result.status) {
				synchronized (this) {
					countSent++;
				}
				MessageSender.getInstance().messageSent(sRes);
				Stats.inc(Stats.PUSH_SENT_MANUFACTURER_FCM);
				logMessage(sRes);
				if (XLog.isLoggable(XLog.FINER))
					XLog.zIMPLfiner("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "sendMessageImpl", 474, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"FCM message sent for user " + sRes.userId + " and device " + sRes.deviceId + ": " + result); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return;
			}
			if (null != result && (404 == result.status || result.body.contains("UNREGISTERED"))) { //$NON-NLS-1$
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "sendMessageImpl", 480, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"FCM token " + token + " is no longer registered, so it is removed from the listener: " + result); //$NON-NLS-1$ //$NON-NLS-2$
				ConnectionNotificationSenderAPNS.getInstance().listenerCleanup(listener, token);
				break;
			}
			final boolean isRetryable = (null == result) || (429 == result.status) || (500 <= result.status);
			if (!isRetryable || attempt == maxRetries) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "sendMessageImpl", 488, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"FCM message for user " + sRes.userId + " and device " + sRes.deviceId + " could not be sent to " + Configuration.NTS_PUSH_FCM_SERVER_URL.getString() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ " after " + (attempt + 1) + " attempt(s): " + (null == result ? "" : result.toString()), exception); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				break;
			}
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM", "sendMessageImpl", 494, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Error trying to send an FCM message, but this is attempt " + (attempt + 1) + " and retries remain, so we will retry now: " + result, exception); //$NON-NLS-1$ //$NON-NLS-2$
		}
		synchronized (this) {
			countFailed++;
		}
	}

	private void logMessage(final NTSServletResponseSerializable sRes) {
		if (SyncMLLogger.isLogging(sRes.userId) && !"Anonymous".equalsIgnoreCase(sRes.userId) && sRes.isDeviceIdSpecific) { //$NON-NLS-1$
			sRes.calculateValues();
			SyncMLLogger.log(sRes.userId, sRes.deviceId, sRes.logKey, "", false, SyncMLLogger.DOCUMENT_TYPE_SYNCML, null, null, sRes, true); //$NON-NLS-1$
		}
	}

	// ********************************************
	// ***************** Sending End **************
	// ********************************************

	public void printStatus(final AbstractAddinCommand tellCmd) {
		tellCmd.printMessage("########## Connection Notification Sender FCM (" + new Date() + ") ##########"); //$NON-NLS-1$ //$NON-NLS-2$
		tellCmd.printMessage("Description: Details about the connection to the Firebase Cloud Messaging (FCM) server."); //$NON-NLS-1$
		tellCmd.printMessage("             You can test it by sending a tell traveler push test message to a device registered with FCM (Manufacturer Provider ID 110)."); //$NON-NLS-1$
		tellCmd.printMessage(""); //$NON-NLS-1$
		tellCmd.printMessage("Server: " + Configuration.NTS_PUSH_FCM_SERVER_URL.getString()); //$NON-NLS-1$
		final Proxy proxy = getProxy();
		tellCmd.printMessage("Proxy: " + (null == proxy ? "none" : proxy.toString())); //$NON-NLS-1$ //$NON-NLS-2$
		final String fileName = getServiceAccountInfoFileName();
		tellCmd.printMessage("Service account file: " + fileName + (new File(fileName).exists() ? "" : " (does not exist)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		synchronized (lockAccessToken) {
			tellCmd.printMessage("Access token: " + (null == accessToken ? "none yet" : "valid until " + new Date(accessTokenExpiration))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		synchronized (this) {
			tellCmd.printMessage("Messages sent: " + countSent + ", failed: " + countFailed); //$NON-NLS-1$ //$NON-NLS-2$
		}
		tellCmd.printMessage("Connections in use: " + (Math.max(1, Configuration.NTS_PUSH_FCM_MAX_CONNECTIONS.getInt()) - semaphoreConnections.availablePermits())); //$NON-NLS-1$
		tellCmd.flushOutputStream();
		if (null != notificationMessageDelayQueueRunnable)
			notificationMessageDelayQueueRunnable.printStatus(tellCmd);
	}

	// ********************************************
	// ********* Useful Inner Classes Begin *******
	// ********************************************

	final class NotificationDelayQueueRunnable extends DelayQueueDequeueRunnable {

		public NotificationDelayQueueRunnable() {
			super("FCM-DelQ"); //$NON-NLS-1$
		}

		@Override
		public void run() {
			Thread.currentThread().setName(Thread.currentThread().getName() + "[FCM]"); //$NON-NLS-1$
			super.run();
		}

		@Override
		public void processDequeuedObject(final Object obj) {
			final NTSServletResponseSerializable sRes = (NTSServletResponseSerializable) obj;
			if (null == sRes) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM$NotificationDelayQueueRunnable", "processDequeuedObject", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							560, 0, "NTSServletResponseSerializable was null and never should be"); //$NON-NLS-1$
				return;
			}
			// Each message is sent on its own thread, so a slow FCM server does not hold up the
			// queue.
			ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_PUSH, sRes.userId, sRes.deviceId, "Send FCM message", null, false, new SendMessageRunnable(sRes), null, null); //$NON-NLS-1$
		}
	}

	protected class SendMessageRunnable implements Runnable {

		protected final NTSServletResponseSerializable sRes;

		public SendMessageRunnable(final NTSServletResponseSerializable sRes) {
			this.sRes = sRes;
		}

		@Override
		public void run() {
			if (Dispatch.isQuitRequested())
				return;
			final Listener listener = ListenerStore.getInstance().getRecord(sRes.userId, sRes.deviceId);
			if (null == listener) {
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM$SendMessageRunnable", "run", 588, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"No listener exists for user " + sRes.userId + " and device " + sRes.deviceId + ", so no FCM push message will be sent"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return;
			}
			if (!Gatekeeper.GOOGLE_MESSAGING_FCM.isFeatureEnabled(sRes.userId)) {
				if (XLog.isLoggable(XLog.FINER))
					XLog.zIMPLfiner("com.pelrara.sync.servlet", "ConnectionNotificationSenderFCM$SendMessageRunnable", "run", 594, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"FCM is disabled, so no FCM push message will be sent for user " + sRes.userId + " and device " + sRes.deviceId); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			// The HTTP exchange runs on a thread of its own, named so that it can be told apart
			// at shutdown, and is waited on for at most NTS_PUSH_THREAD_WAIT seconds.
			final Thread t = new Thread(() -> {
				try {
					XLog.setLoggingContext(sRes.userId, sRes.deviceId);
					sendMessageImpl(sRes, listener);
				} finally {
					synchronized (listChildThreads) {
						listChildThreads.remove(Thread.currentThread());
					}
				}
			}, THREAD_NAME_SEND + "_" + StringUtil.getCurrentTimeString(true) + "_" + Thread.currentThread().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			synchronized (listChildThreads) {
				listChildThreads.add(t);
			}
			t.start();
			try {
				t.join(Configuration.NTS_PUSH_THREAD_WAIT.getLong() * 1000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// ********************************************
	// ********** Useful Inner Classes End ********
	// ********************************************
}
