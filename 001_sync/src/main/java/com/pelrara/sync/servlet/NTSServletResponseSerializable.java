package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.SyncMLLogRecord;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;

public class NTSServletResponseSerializable extends NTSServletSerializableBase
  implements Cloneable
{

  private static final long serialVersionUID = 7187226427553684216L;
  private static final String TO_STRING_CLASS_NAME = "NTSServletResponseSerializable ";

  /**
   * The accepted encoding copied from the request.
   */
  public String acceptEncoding = null;

  /**
   * Whether the client accepts a multipart response.
   */
  public boolean acceptMultiPart = false;

  /**
   * The request action.
   */
  public long action = 1L;

  /**
   * The size of the alternate body to send.
   */
  public long altBodySize = 0;

  /**
   * The app being used
   */
  public String app = "";

  /**
   * The app name copied from the request.
   */
  public String appName = null;

  /**
   * The response body.
   */
  public byte[] body = null;

  /**
   * Streamed data to send as the response body.
   */
  public List<StreamedDataInfo> bodyStreamedDataInfo = null;

  /**
   * Whether this is a server busy response.
   */
  public boolean busyResponse = false;
  
  /**
   * The chunk id, -1 when not set.
   */
  public int chunkId = -1;

  /**
   * Output stream for chunked output.
   */
  public transient OutputStream chunkedOutputStream = null;

  /**
   * The servlet response output stream used for chunked output.
   */
  public transient ServletHttpResponseOutputStream chunkedSHROS = null;

  public String clientId;

  /**
   * The collection id.
   */
  public String collectionId = "";

  /**
   * The command name copied from the request.
   */
  public String command = "";

  /**
   * The connection key.
   */
  public String connectionKey = null;

  /**
   * The response content type.
   */
  public String contentType = null;

  /**
   * The device id.
   */
  public String deviceId = null;

  /**
   * The device type.
   */
  public DeviceType deviceType = new DeviceType(0);

  /**
   * This is the error message
   */
  public String errorMessage = null;

  /**
   * The response headers. Created on the first setHeader call.
   */
  public Map<String, String> headers = null;

  /**
   * Did the response generation get aborted
   */
  public boolean isAborted = false;

  /**
   * Whether X-Ignore-Failover is allowed.
   */
  public boolean isAllowedXIgnoreFailover = true;

  /**
   * Whether the device id is specific.
   */
  public boolean isDeviceIdSpecific = false;

  /**
   * Is the request going to be requeued and processed asynchronously.
   */
  public boolean isRequeueRequest = false;

  /**
   * Whether the response is an SMS message.
   */
  public boolean isSMSMessage = false;

  /**
   * Whether this is the last message.
   */
  public boolean lastMessage = true;

  /**
   * The log key.
   */
  public String logKey = "";

  /**
   * The push notification address.
   */
  public String manufacturerAddress = null;

  /**
   * Whether the push notification has content available.
   */
  public boolean manufacturerContentAvailable = false;

  /**
   * The push notification count, -1 when not set.
   */
  public int manufacturerCount = -1;

  /**
   * The push notification custom fields.
   */
  public Map<String, String> manufacturerCustomFields = null;

  /**
   * The push notification provider id, -1 when not set.
   */
  public int manufacturerProviderId = -1;

  /**
   * The push notification sound.
   */
  public String manufacturerSound = null;

  /**
   * The push notification subtitle.
   */
  public String manufacturerSubtitle = null;

  /**
   * The push notification title.
   */
  public String manufacturerTitle = null;

  /**
   * The name lookup query.
   */
  public String nameLookupQuery = "";

  /**
   * The name lookup format.
   */
  public String nameLookupFormat = "";

  /**
   * The operation key. Calculated in calculateValues when empty.
   */
  public String operationKey = "";

  /**
   * This is the password used to authenticate the user.
   */
  public String password = null;

  /**
   * The policy key.
   */
  public String policyKey = null;

  /**
   * The protocol version.
   */
  public String protocolVersion = null;

  /**
   * The push message type.
   */
  public byte pushMsgType = PushConstants.TYPE_HTTP;

  /**
   * This is the query string (URL parameters) sent.
   */
  public String queryString = null;

  public String redirectURL = null;

  /**
   * The attachment name of the request.
   */
  public String requestAttachmentName = null;
  
  /**
   * hashCode of the body associated with request
   */
  public int requestBodyHash = 0;
  
  /**
   * hashCode of the RFC822 body associated with request
   */
  public int requestBodyHashRFC822 = 0;

  // SaaS failover cookie settings taken from the request headers.
  public String saasFailoverCookieDomain = null;
  public String saasFailoverCookieName = null;
  public String saasFailoverCookieValue = null;

  // SaaS Traveler cookie settings taken from the request headers.
  public String saasTravelerCookieDomain = null;
  public String saasTravelerCookieName = null;
  public String saasTravelerCookieValue = null;

  /**
   * The SMS address.
   */
  public String smsAddress = null;

  /**
   * The HTTP status.
   */
  public int status = 200;

  /**
   * The sync key.
   */
  public String syncKey = "";

  /**
   * The sync session id.
   */
  public String syncSessionId = null;

  /**
   * This is the time of the request, in milliseconds.
   */
  public long time = System.currentTimeMillis();

  /**
   * Whether to compress the response.
   */
  public boolean useCompression = Configuration.NTS_SYNCML_COMPRESS.getBoolean();

  /**
   * The requesting user's locale
   */
  public Locale userLocale = SyncLocale.getDefault();

  /**
   * The user id.
   */
  public String userId = null;

  /**
   * The delegate user id.
   */
  public String userIdDelegate = null;

  /**
   * The version.
   */
  public String version = null;

  /**
   * The WBXML version in the response.
   */
  public byte wbxmlVersion = 0;

  /**
   * The response body as a DOM document.
   */
  transient public Document bodyDoc = null;

  transient public SyncMLLogRecord logRecord = null;

  public NTSServletResponseSerializable() {
    this(null); // call the second constructor
  }

  public NTSServletResponseSerializable(NTSServletRequestSerializable sRequest) {
    if (null != sRequest) {
      this.acceptEncoding = sRequest.acceptEncoding;
      this.acceptMultiPart = sRequest.acceptMultiPart;
      this.action = sRequest.requestAction;
      this.app = sRequest.app;
      this.appName = sRequest.appName;
      this.clientId = sRequest.clientId;
      this.collectionId = sRequest.collectionId;
      this.command = sRequest.command;
      this.deviceId = sRequest.deviceId;
      this.deviceType = sRequest.deviceType;
      this.isDeviceIdSpecific = sRequest.isDeviceIdSpecific;
      this.logKey = sRequest.logKey;
      this.nameLookupQuery = sRequest.nameLookupQuery;
      this.nameLookupFormat = sRequest.nameLookupFormat;
      this.operationKey = sRequest.operationKey;
      this.password = sRequest.password;
      this.protocolVersion = sRequest.protocolVersion;
      this.pushMsgType = sRequest.pushMsgType;
      this.queryString = sRequest.queryString;
      // The request's sender-of-recipient ref id becomes the response's recipient-of-sender ref id
      this.refId_RecipientOfSender = sRequest.refId_SenderOfRecipient;
      this.requestAttachmentName = sRequest.attachmentName;
      this.requestBodyHash = sRequest.bodyHash;
      this.requestBodyHashRFC822 = sRequest.bodyHashRFC822;
      this.syncKey = sRequest.syncKey;
      this.syncSessionId = sRequest.syncSessionId;
      this.time = sRequest.time;

      this.userLocale = sRequest.userLocale;
      this.userId = sRequest.userId;
      this.userIdDelegate = sRequest.userIdDelegate;

      if (Configuration.isInstallLotusLive()) {
        // Copy the SaaS cookie settings from the request headers
        if (sRequest.headers.containsKey("X-SetFailoverCookie") ||
            sRequest.headers.containsKey("X-SetTravelerCookie")) {

          this.saasFailoverCookieName = sRequest.headers.get("X-SetFailoverCookieName");
          this.saasFailoverCookieValue = sRequest.headers.get("X-SetFailoverCookie");
          this.saasFailoverCookieDomain = sRequest.headers.get("X-SetFailoverCookieDomain");

          this.saasTravelerCookieName = sRequest.headers.get("X-SetTravelerCookieName");
          this.saasTravelerCookieValue = sRequest.headers.get("X-SetTravelerCookie");
          this.saasTravelerCookieDomain = sRequest.headers.get("X-SetTravelerCookieDomain");

          // The result is assigned back to headers, and headers is still null at this point, so it
          // stays null unless a SaaS cookie header was produced.
          this.headers = updateCloudSetCookieHeaders(this.headers, this.saasFailoverCookieName, this.saasFailoverCookieValue, this.saasFailoverCookieDomain,
                                                     this.saasTravelerCookieName, this.saasTravelerCookieValue, this.saasTravelerCookieDomain);
        }
      }
    }

    // This runs even when no request is given, so the no-argument constructor can also set
    // X-IBM-TRAVELER-HOST; any other config value adds no header.
    if (HADRUtil.isHADR()) {
      final String travelerHostConfig = Configuration.NTS_HTTP_HEADERS_RESPONSE_X_IBM_TRAVELER_HOST.getString();
      if ("IP".equalsIgnoreCase(travelerHostConfig)) {
        final String ipAddr = Configuration.NTS_HOST_IP_ADDR.getString();
        if (null != ipAddr && !ipAddr.isEmpty()) {
          this.setHeader("X-IBM-TRAVELER-HOST", ipAddr);
        }
      }
      else if ("Host".equalsIgnoreCase(travelerHostConfig)) {
        final TravelerServerInfo tsi = TravelerServerInfo.getLocalServerInfo();
        if (null != tsi) {
          final String hostName = tsi.getHostname();
          if (null != hostName && !hostName.isEmpty()) {
            this.setHeader("X-IBM-TRAVELER-HOST", hostName);
          }
        }
      }
      else if ("LID".equalsIgnoreCase(travelerHostConfig)) {
        final TravelerServerInfo tsi = TravelerServerInfo.getLocalServerInfo();
        if (null != tsi) {
          // Unlike the IP and Host modes, the LID value is never checked for being empty, because
          // a long always formats to at least one digit.
          this.setHeader("X-IBM-TRAVELER-HOST", Long.toString(tsi.getLid()));
        }
      }
    }
  }

  @Override
  public NTSServletResponseSerializable clone() throws CloneNotSupportedException {
    // shallow clone
    return (NTSServletResponseSerializable) super.clone();  
  }
  
    /**
     * Sets the error status and message.
     *
     * @param error HTTP error status code
     * @param errorMsg The error message.
     */
    public void sendError (int error, String errorMsg) {
      status = error;
      errorMessage = errorMsg;
    }
    
    /**
     * Remove any headers that might have been set.
     */
    public final void clearHeaders() {
      if (null != headers) {
        headers.clear();
      }
    }

    /**
     * Removes a header name/value pair with the specified name
     * @param headerName remove the header if it exists.
     */
    public final void clearHeader(String headerName) {
        if ((null != headerName) && (null != headers)) {
          headers.remove(headerName);
        }
    }

    /**
     * Sets the value of the specified header name.
     *
     * @param headerName String that holds the header name.
     * @param headerValue String that holds the header value.
     */
    public final void setHeader (String headerName, String headerValue) {
        if (null != headerName) {
          // The map is created lazily and wrapped in a synchronized map; appendHeader relies on
          // locking this same map object for its read-then-write step.
          if (null == headers) {
              final Map<String, String> hm = new HashMap<String, String>();
              headers = Collections.synchronizedMap(hm);
          }

          // Dispose of reserved characters since servers often allows these characters in headers
          headers.put(getSafeHttpHeader(headerName), getSafeHttpHeader(headerValue));
        }
    }
    
    /**
     * Appends a value to the specified header, separated by ". " from any existing value.
     *
     * @param headerName String that holds the header name.
     * @param headerValue String that holds the header value.
     */
    public final void appendHeader (String headerName, String headerValue) {
      // When no map exists yet, this falls through to setHeader, which ignores a null name in the
      // same way.
      if (null == headers) {
        setHeader(headerName, headerValue);
        return;
      }
        if (null != headerName) {
          final String safeHeaderName = getSafeHttpHeader(headerName);
          // The get and put run under the map's own lock so two appends cannot both read the old
          // value and lose one update; a map supplied by updateCloudSetCookieHeaders is a
          // ConcurrentHashMap and is locked on its own monitor instead.
          synchronized(headers) {
            final String existingVal = headers.get(safeHeaderName);
            if ((null != existingVal) && !existingVal.isEmpty()) {
              // Dispose of reserved characters since servers often allows these characters in headers
              headers.put(safeHeaderName, getSafeHttpHeader(existingVal + ". " + headerValue));
            }
            else {
              headers.put(safeHeaderName, getSafeHttpHeader(headerValue));
            }
          }
        }
    }
    
    /**
     * Sets the value of the specified field.
     *
     * @param name String that holds the field name.
     * @param value String that holds the field value.
     */
    public final void setManufacturerCustomField (String name, String value) {
        if (null != name) {
          // Like headers, the map is made on first use; a null value is stored as given, while a
          // null name is ignored.
          if (null == manufacturerCustomFields) {
            final Map<String, String> map = new HashMap<String, String>();
              manufacturerCustomFields = Collections.synchronizedMap(map);
          }

          manufacturerCustomFields.put(name, value);
        }
    }

    /**
     * Truncates the input to the configured maximum header length and removes CR and LF characters.
     *
     * @param input The header name or value.
     * @return The safe value, or the input if it is null or empty.
     */
    protected static String getSafeHttpHeader(String input) {
      if ((null != input) && !input.isEmpty()) {       
        // Truncation happens before CR and LF are removed, so the result can be shorter than the
        // limit when the kept part holds line breaks.
        if (input.length()  > Configuration.NTS_HTTP_HEADERS_MAX_LENGTH.getInt()) {
          return
              input.substring(0, Configuration.NTS_HTTP_HEADERS_MAX_LENGTH.getInt())
              .replaceAll("\r", "")
              .replaceAll("\n", "");
        }
        else {
          return
              input
              .replaceAll("\r", "")
              .replaceAll("\n", "");
        }
      }
      else {
        // Null and empty input are returned unchanged, so setHeader can store a null value.
        return input;
      }
    }
    
  /**
   * Recalculates isDeviceIdSpecific and logKey, and operationKey if it is not set.
   */
  public final void calculateValues() {
      // logKey is always recomputed, but operationKey is kept when it was already set, for example
      // when copied from the request.
      this.isDeviceIdSpecific = NTSServletRequestSerializable.isDeviceIdSpecific(deviceId, false);
      this.logKey = super.calculateLogKey(this.action, this.syncSessionId, this.command,
            this.collectionId, this.deviceType, this.requestBodyHashRFC822, 
            this.clientId, this.syncKey, this.nameLookupQuery, this.requestAttachmentName);
      if ((null == this.operationKey) || this.operationKey.isEmpty()) {
        this.operationKey = super.calculateOperationKey(this.userId, this.userIdDelegate, this.deviceId, this.deviceType,
            this.action, this.command, this.collectionId, this.requestBodyHashRFC822, this.clientId, this.requestAttachmentName);
      }
  }

  /**
   * This takes a value that looks like "a-b-c" and returns a string with the index value replaced with a new value.
   * For example, replacing index 1 on "a-b-c" with Boss would return "a-Boss-c". Passing in something like "a" with
   * and index of 0, would return "Boss".
   * @param str Something like "a-b-c". If something invalid or undefined is passed in, this value is returned.
   * @param index The index of the dash separated value to replace.
   * @param change Passing in Boss replaces the value between the dashes at the index with this value.
   * @return The new string value. If nothing is passed in or if index and size exceed the list, then str is returned
   */
  public static String replaceStringListValue(String str, int index, String change) {
    if ((null != str) && !str.isEmpty()) {
      // split drops trailing empty pieces, so "a-b-" has length 2 and index 2 leaves str
      // unchanged; a negative index throws ArrayIndexOutOfBoundsException.
      final String [] strArr = str.split("-");
      if (index < strArr.length) {
        // A single-piece input at index 0 returns change directly; every other case rebuilds the
        // string joined with "-".
        if ((0 != index) || (1 != strArr.length)) {
          strArr[index] = change;
          // Capacity is just a sizing guess; the builder grows if change is longer than that.
          final StringBuilder sbResult = new StringBuilder(2 * str.length());
          int i=0;
          for (; i < strArr.length-1; i++) {
            sbResult.append(strArr[i]);
            sbResult.append("-");
          }
          sbResult.append(strArr[i]); // let's add the last value
          return sbResult.toString();
        }
        else {
          return change;
        }
      }
    }
    return str;
  }
    
  /**
   * Updates the SaaS Set-Cookie headers from the cookie headers of the request.
   * @param headersInput This is the headers that might need to get one or more cookies added.
   * @param sReq The request holding the cookie headers.
   * @return The updated headers if they changed, otherwise null. Also null if this is not a LotusLive install.
   */
  public static Map<String, String> updateCloudSetCookieHeaders(Map<String, String> headersInput, NTSServletRequestSerializable sReq) {
  	// Unlike the private overload, this reads headers from sReq directly, so sReq and its header
  	// map must not be null on a LotusLive install.
  	if(!Configuration.isInstallLotusLive()){
  		return null;
  	}
  	
    return  updateCloudSetCookieHeaders(headersInput, 
                                        sReq.headers.get("X-SetFailoverCookieName"),
                                        sReq.headers.get("X-SetFailoverCookie"),
                                        sReq.headers.get("X-SetFailoverCookieDomain"),
                                        sReq.headers.get("X-SetTravelerCookieName"),
                                        sReq.headers.get("X-SetTravelerCookie"),
                                        sReq.headers.get("X-SetTravelerCookieDomain") );
  }

  private static Map<String, String> updateCloudSetCookieHeaders(Map<String, String> headersInput,
                                                                 String failoverCookieName,
                                                                 String failoverCookieValue,
                                                                 String failoverCookieDomain,
                                                                 String travelerCookieName,
                                                                 String travelerCookieValue,
                                                                 String travelerCookieDomain) {
  	// Each overload checks the install type itself, so this private form is a no-op when called
  	// from anywhere other than a LotusLive install.
  	if(!Configuration.isInstallLotusLive()){
  		return null;
  	}
  	
    // The caller's map is changed in place when it is not null; a new map is created only when a
    // cookie must be added and no map was passed in.
    Map<String, String> headersOutput = headersInput;
    boolean isListenerHeadersChanged = false;
    final String cookieFailover = getLLN2Cookie("LLN2Failover", failoverCookieName, failoverCookieValue, failoverCookieDomain);
    final String cookieTraveler = getLLN2Cookie("LLN2TravelerCookie", travelerCookieName, travelerCookieValue, travelerCookieDomain);

    if (null == cookieFailover) {
      if (null != headersOutput) {
        // Removing a cookie header counts as a change only if the header was actually present, so
        // a map that never held it yields a null result.
        isListenerHeadersChanged |= (null != headersOutput.remove("Set-Cookie-Failover"));
      }
    }
    else {
      if (null == headersOutput) {
        headersOutput = new ConcurrentHashMap<String, String>();
      }
      headersOutput.put(getSafeHttpHeader("Set-Cookie-Failover"), getSafeHttpHeader(cookieFailover));
      isListenerHeadersChanged = true;
    }
    if (null == cookieTraveler) {
      if (null != headersOutput) {
        isListenerHeadersChanged |= (null != headersOutput.remove("Set-Cookie-Traveler"));
      }
    }
    else {
      if (null == headersOutput) {
        headersOutput = new ConcurrentHashMap<String, String>();
      }
      headersOutput.put(getSafeHttpHeader("Set-Cookie-Traveler"), getSafeHttpHeader(cookieTraveler));
      isListenerHeadersChanged = true;
    }

    // See if Strict-Transport-Security should be set as well
    if (isListenerHeadersChanged && (null != headersOutput)) {
      if (headersOutput.containsKey("Set-Cookie-Failover") ||
          headersOutput.containsKey("Set-Cookie-Traveler")) {
        final String stsHeaderVal = Configuration.NTS_HTTP_HEADERS_RESPONSE_STRICT_TRANSPORT_SECURITY.getString();
        if ((null != stsHeaderVal) && !stsHeaderVal.isEmpty()) {
          // Dispose of reserved characters since servers often allows these characters in headers
          headersOutput.put(getSafeHttpHeader("Strict-Transport-Security"), getSafeHttpHeader(stsHeaderVal));
        }
        else {
          headersOutput.remove("Strict-Transport-Security");
        }
      }
      else {
        // no SaaS cookies left, so drop the header
        headersOutput.remove("Strict-Transport-Security");
      }
    }

    // A null return means "nothing changed", not "no headers"; callers that assign the result
    // straight back, as the constructor does, lose an existing map that saw no change.
    return isListenerHeadersChanged? headersOutput : null; 
  }

  private static String getLLN2Cookie(String defaultName,
                                      String name,
                                      String value,
                                      String domain){
  	if(!Configuration.isInstallLotusLive()){
  		return null;
  	}
  	
  // No cookie is built without a value; a missing or empty name falls back to defaultName.
  if ((null != value) && !value.isEmpty()) {

      final String _name = (null != name && !name.isEmpty()) ? name : defaultName;

        if (null != _name && !_name.isEmpty()) {
          final StringBuilder sbValue = new StringBuilder(256);
        sbValue.append(value);
        sbValue.append(";Path=/;Version=1");

        if (null != domain && !domain.isEmpty() ) {
          sbValue.append(";Domain=").append(domain);
        }
        // Secure and HttpOnly are always added, and Domain only when one is given, e.g. value "v"
        // with domain "d" gives "v;Path=/;Version=1;Domain=d;Secure;HttpOnly".
        sbValue.append(";Secure;HttpOnly"); // This lets the cookie be sent/received over SSL and not available via JavaScript

        // Dispose of reserved characters since servers often allows these characters in headers
        return getSafeHttpHeader(_name) + "=" + getSafeHttpHeader(new String(sbValue));
      }
    }
    return null;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(2048);
    appendToString(sb);
    return sb.toString();
  }
  
  public void appendToString(final StringBuilder sb) {
    sb.append(TO_STRING_CLASS_NAME);
    // baseLength marks where the fields start, so the check before body can tell whether a
    // separator is needed.
    baseLength = sb.length();
    addToStringField(sb, "acceptEncoding", this.acceptEncoding, false);
    if (this.acceptMultiPart) {
      addToStringField(sb, "acceptMultiPart", this.acceptMultiPart, false);
    }
    addToStringField(sb, "action", Actions.getActionsString(this.action), false);
    if (0L != this.altBodySize) {
      addToStringField(sb, "altBodySize", this.altBodySize, false);
    }
    addToStringField(sb, "app", TravelerServletUtil.getMoreString(this.app), false);
    addToStringField(sb, "appName", this.appName, false);
    // body is written by hand rather than through addToStringField, so this separator is added
    // only when an earlier field was written.
    if (baseLength < sb.length()) {
      sb.append(", ");
    }
    if (null == this.body) {
      sb.append("body=null");
    }
    else {
      sb.append("body=").append(this.body.length).append(" bytes");
    }
    if (null != this.bodyStreamedDataInfo && !this.bodyStreamedDataInfo.isEmpty()) {
      addToStringField(sb, "bodyStreamedDataInfo", this.bodyStreamedDataInfo, false);
    }
    if (this.busyResponse) {
      addToStringField(sb, "busyResponse", this.busyResponse, false);
    }
    if (-1 != this.chunkId) {
      addToStringField(sb, "chunkId", this.chunkId, false);
    }
    addToStringField(sb, "clientId", this.clientId, false);
    addToStringField(sb, "collectionId", TravelerServletUtil.getMoreString(this.collectionId), false);
    addToStringField(sb, "command", this.command, false);
    addToStringField(sb, "connectionKey", this.connectionKey, false);
    addToStringField(sb, "contentType", this.contentType, false);
    addToStringField(sb, "deviceId", this.deviceId, false);
    if ((null != this.deviceType) && (0 != this.deviceType.getSpecificDeviceType())) {
      addToStringField(sb, "deviceType", this.deviceType, false);
    }
    addToStringField(sb, "errorMessage", this.errorMessage, false);
    if ((null != this.headers) && !this.headers.isEmpty()) {
      addToStringField(sb, "headers", this.headers.toString(), false);
    }
    if (this.isAborted) {
      addToStringField(sb, "isAborted", this.isAborted, false);
    }
    if (this.isAllowedXIgnoreFailover) {
      addToStringField(sb, "isAllowedXIgnoreFailover", this.isAllowedXIgnoreFailover, false);
    }
    if (this.isDeviceIdSpecific) {
      addToStringField(sb, "isDeviceIdSpecific", this.isDeviceIdSpecific, false);
    }
    if (this.isRequeueRequest) {
      addToStringField(sb, "isRequeueRequest", this.isRequeueRequest, false);
    }
    if (this.isSMSMessage) {
      addToStringField(sb, "isSMSMessage", this.isSMSMessage, false);
    }
    // lastMessage and isAllowedXIgnoreFailover default to true, so they appear in the output
    // unless they have been cleared.
    if (this.lastMessage) {
      addToStringField(sb, "lastMessage", this.lastMessage, false);
    }
    addToStringField(sb, "logKey", this.logKey, false);
    addToStringField(sb, "manufacturerAddress", this.manufacturerAddress, false);
    if (this.manufacturerContentAvailable) {
      addToStringField(sb, "manufacturerContentAvailable", this.manufacturerContentAvailable, false);
    }
    if (-1 != this.manufacturerCount) {
      addToStringField(sb, "manufacturerCount", this.manufacturerCount, false);
    }
    if ((null != this.manufacturerCustomFields) && !this.manufacturerCustomFields.isEmpty()) {
      addToStringField(sb, "manufacturerCustomFields", this.manufacturerCustomFields.toString(), false);
    }
    if (-1 != this.manufacturerProviderId) {
      addToStringField(sb, "manufacturerProviderId", this.manufacturerProviderId, false);
    }
    addToStringField(sb, "manufacturerSound", this.manufacturerSound, false);
    addToStringField(sb, "manufacturerSubtitle", this.manufacturerSubtitle, false);
    addToStringField(sb, "manufacturerTitle", this.manufacturerTitle, false);
    addToStringField(sb, "nameLookupQuery", this.nameLookupQuery, false);
    addToStringField(sb, "operationKey", this.operationKey, false);
    // The password goes through the same helper as every other field, but with the last flag set,
    // unlike the rest.
    addToStringField(sb, "password", this.password, true);
    addToStringField(sb, "policyKey", this.policyKey, false);
    addToStringField(sb, "protocolVersion", this.protocolVersion, false);
    if (PushConstants.TYPE_NONE != this.pushMsgType) {
      addToStringField(sb, "pushMsgType", this.pushMsgType, false);
    }
    addToStringField(sb, "queryString", this.queryString, false);
    addToStringField(sb, "requestAttachmentName", this.requestAttachmentName, false);
    if (0 != this.requestBodyHash) {
      addToStringField(sb, "requestBodyHash", this.requestBodyHash, false);
    }
    if (0 != this.requestBodyHashRFC822) {
      addToStringField(sb, "requestBodyHashRFC822", this.requestBodyHashRFC822, false);
    }
    addToStringField(sb, "redirectURL", this.redirectURL, false);
    addToStringField(sb, "refId_RecipientOfSender", this.refId_RecipientOfSender, false);
    addToStringField(sb, "refId_SenderOfRecipient", this.refId_SenderOfRecipient, false);
    addToStringField(sb, "saasFailoverCookieDomain", this.saasFailoverCookieDomain, false);
    addToStringField(sb, "saasFailoverCookieName", this.saasFailoverCookieName, false);
    addToStringField(sb, "saasFailoverCookieValue", this.saasFailoverCookieValue, false);
    addToStringField(sb, "saasTravelerCookieDomain", this.saasTravelerCookieDomain, false);
    addToStringField(sb, "saasTravelerCookieName", this.saasTravelerCookieName, false);
    addToStringField(sb, "saasTravelerCookieValue", this.saasTravelerCookieValue, false);
    addToStringField(sb, "smsAddress", this.smsAddress, false);
    addToStringField(sb, "status", this.status, false);
    addToStringField(sb, "syncKey", TravelerServletUtil.getMoreString(syncKey), false);
    addToStringField(sb, "syncSessionId", this.syncSessionId, false);
    // The time field shows elapsed milliseconds since the request time followed by the formatted
    // time, so the same object gives a different string on each call.
    sb.append(", time=").append(System.currentTimeMillis()-this.time).append(' ').append(getTimeString(this.time));
    if (this.useCompression) {
      addToStringField(sb, "useCompression", this.useCompression, false);
    }
    addToStringField(sb, "userLocale", this.userLocale, false);
    addToStringField(sb, "userId", this.userId, false);
    addToStringField(sb, "userIdDelegate", this.userIdDelegate, false);
    addToStringField(sb, "version", this.version, false);
    if (0 != this.wbxmlVersion) {
      addToStringField(sb, "wbxmlVersion", this.wbxmlVersion, false);
    }
  }
}
