package com.pelrara.sync.servlet;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ThreadPool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * Snapshot of an HttpServletRequest copied into plain fields so it can be serialized and handled
 * away from the servlet container; a null request leaves every field at its default and the key
 * without a user suffix.
 */
public class NTSServletHttpRequestSerializable extends NTSServletSerializableBase {
    private static final long serialVersionUID = 7909764052710863207L;
    private static final String TO_STRING_CLASS_NAME = "NTSServletHttpRequestSerializable ";
    
    /**
     * FORMAT: <Month(2-digit)><Day(2-digit)><Hour(2-digit)><Minute(2-digit)><Second(2-digit)><Milliseconds(3-digit)>_<UUID>[_<remoteUser>]
     */
    public String key = getUniId();
    public long time = System.currentTimeMillis();
    public long timeCreated = time;
    public long timeCreationFinished = time;
    public long elapsedTime = 0;
    public String replyToIpAddress = null;
    public int replyToPortNumber = 0;
    
    // members that will hold the parsed data 
    public final Map<String, Object> mapAttributes = new HashMap<String,Object>();
    public String authType = null;
    public byte[] body = null;
    public String characterEncoding = null;
    public int contentLength = 0;
    public String contentType = null;
    public String contextPath = null;
    public final Map<String,String> mapHeaders = new HashMap<String,String>();
    public String headersStr = null;
    public String localAddr = null;
    public String localName = null;
    public int localPort = 0;
    public List<Locale> listLocales = new ArrayList<Locale>();
    public String method = null;
    public final Map<String,String> mapParameters = new HashMap<String,String>();
    public String pathInfo = null;
    public String pathTranslated = null;
    public String protocol = null;
    public String queryString = null;
    public String remoteAddr = null;
    public String remoteHost = null;
    public int remotePort = 0;
    public String remoteUser = null;
    public String requestedSessionId = null;
    public String requestURI = null;
    public StringBuffer requestURL = null;
    public String scheme = null;
    public String serverName = null;
    public int serverPort = 0;
    public String servletPath = null;
    
    
    // constructor to parse the request
    public NTSServletHttpRequestSerializable(final String _replyToIpAddress, final int _replyToPortNumber, final HttpServletRequest req) {
        // init some of the members
        this.replyToIpAddress = _replyToIpAddress;
        this.replyToPortNumber = _replyToPortNumber;
        
        if (null != req) { 
            // attributes
            final Enumeration<?> enumAttribNames = req.getAttributeNames();
            if (null != enumAttribNames) {
                while (enumAttribNames.hasMoreElements()) {
                    final String atrribName = (String) enumAttribNames.nextElement();
                    this.mapAttributes.put(atrribName, req.getAttribute(atrribName));
                }
            }
            
            // authentication type
            this.authType = req.getAuthType();
            
            // body content (blob), will not be available immediately, only when calling getInputStream
            
            // character encoding
            this.characterEncoding = req.getCharacterEncoding();
            
            // context path
            this.contextPath = req.getContextPath();
            
            // content length (headers.content-length)
            this.contentLength = req.getContentLength();
            
            // content type (headers.content-type)
            this.contentType = req.getContentType();
            
            // get full headers
            final Enumeration<?> enumHeaderNames = req.getHeaderNames();
            if (null != enumHeaderNames) {
                while (enumHeaderNames.hasMoreElements()) {
                    final String headerName = (String) enumHeaderNames.nextElement();
                    this.mapHeaders.put(headerName, req.getHeader(headerName));
                }
                // create a copy of the headers for the toString method only, so that passwords are not logged 
                final Set<String> setKeys = this.mapHeaders.keySet();
                if (null != setKeys) {
                    final Map<String, String> headersForToString = new HashMap<String, String>();
                    for (final String headerName : setKeys) {
                        String headerVal = this.mapHeaders.get(headerName);
                    	// Authorization is masked in the logged copy unless the
                    	// debug-passwords-masked flag is off and the BVT flag is on; mapHeaders
                    	// itself always keeps the real value.
                    	if ("Authorization".equalsIgnoreCase(headerName) && null != headerVal && (Configuration.NTS_DEBUG_PASSWORDS_MASKED.getBoolean() || !Configuration.NTS_BVT.getBoolean())) {
                            // seems like Authorization header might include the user name and password,
                            //		and we want to avoid adding the password to the logs, so mask it now
                    		// we may want to try decoding the value to get the user name out of it
                            // first, let's see if we recognize what type of authentication is used
                    		if (headerVal.startsWith("Basic ")) {
                    			// The mask is set before decoding, so if the Base64 decode throws,
                    			// the logged value is still fully hidden.
                    			try {
                    				// Skips the six characters of "Basic " to leave only the
                    				// encoded credentials.
                    				String user = headerVal.substring(6);
                        			headerVal = "********";
                            		user = new String(Base64.decode(user));
                            		final int indexColon = user.indexOf(':');
                            		// Only the part before the first colon is kept, so "Basic
                            		// dXNlcjpwdw==" decoding to "user:pw" logs as "Basic
                            		// user:********"; with no colon the whole value stays masked.
                            		if (-1 < indexColon) {
                                		user = user.substring(0, indexColon);
                                		user = user.trim();
                                		headerVal = "Basic " + user + ":********";
                            		}
                    			}
                    			catch (final Exception e) {
                    				if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.servlet",
                                                         "NTSServletHttpRequestSerializable", "<init>",
                                                         154, 0,
                                                         "Exception trying to get the user from the Authorization header",
                                                         e);
                    				}
                    			}
                    		}
                    		else {
                    			// we don't recognize the authentication type, hide the whole value
                    			headerVal = "********";								// hide password
                    		}
                    	}
                        headersForToString.put(headerName, headerVal);
                    }
                    // headersStr stays null when there are no headers, and toString only prints it
                    // when mapHeaders is not empty.
                    if (!headersForToString.isEmpty()) {
                        this.headersStr = headersForToString.toString();
                    }
                }
            }
            
            // explicit local address on which the request was received
            this.localAddr = req.getLocalAddr();
            
            // explicit local host name on which the request was received
            this.localName = req.getLocalName();
            
            // explicit local port on which the request was received
            this.localPort = req.getLocalPort();
            
            // get the locales
            final Enumeration<?> enumLocales = req.getLocales();
            if (null != enumLocales) {
                while (enumLocales.hasMoreElements()) {
                    this.listLocales.add((Locale) enumLocales.nextElement());
                }
            }
            
            // HTTP method
            this.method = req.getMethod();
            
            // get parameters
            // the call to getParameterNames will cause the body to be parsed into the parameters
            final Enumeration<?> enumParameterNames = req.getParameterNames();
            if (null != enumParameterNames) {
                while (enumParameterNames.hasMoreElements()) {
                    final String parameterName = (String) enumParameterNames.nextElement();
                    this.mapParameters.put(parameterName, req.getParameter(parameterName));
                }
            }
            
            // path info
            this.pathInfo = req.getPathInfo();
            
            // path translated
            this.pathTranslated = req.getPathTranslated();
            
            // protocol
            this.protocol = req.getProtocol();
            
            // query string
            this.queryString = req.getQueryString();
            
            // remote IP address
            this.remoteAddr = req.getRemoteAddr();
            
            // remote host name
            this.remoteHost = req.getRemoteHost();
            
            // remote user
            this.remoteUser = req.getRemoteUser();
            
            // requested session id
            this.requestedSessionId = req.getRequestedSessionId();
            
            // request URI
            this.requestURI = req.getRequestURI();
            
            // request URL
            this.requestURL = req.getRequestURL();
            
            // scheme
            this.scheme = req.getScheme();
            
            // server name
            this.serverName = req.getServerName();
            
            // server port
            this.serverPort = req.getServerPort();
            
            // servlet path
            this.servletPath = req.getServletPath();
            
            // update the key to include the remote user if such data exists
            if (null != this.remoteUser && !this.remoteUser.isEmpty()) {
                // The key gets the user suffix only after remoteUser is read; moving this earlier
                // would leave the key without it.
                this.key += '_' + this.remoteUser;
            }            
        }
    } // end of constructor
    
    /**
     * Builds MMddHHmmssSSS_<random UUID>, for example 0305091504007_<uuid> on 5 March at
     * 09:15:04.007; the time part is for reading only and the UUID is what keeps keys distinct.
     */
    protected static String getUniId() {
        final StringBuilder sb = new StringBuilder(64);
        
        // insert the current time data
        final Calendar now = Calendar.getInstance();
        // Calendar months start at 0, so 1 is added to give 01 to 12.
        int intVal = now.get(Calendar.MONTH) + 1;
        if (10 > intVal) {
            sb.append('0');
        }
        sb.append(intVal);
        intVal = now.get(Calendar.DAY_OF_MONTH);
        if (10 > intVal) {
            sb.append('0');
        }
        sb.append(intVal);
        intVal = now.get(Calendar.HOUR_OF_DAY);
        if (10 > intVal) {
            sb.append('0');
        }
        sb.append(intVal);
        intVal = now.get(Calendar.MINUTE);
        if (10 > intVal) {
            sb.append('0');
        }
        sb.append(intVal);
        intVal = now.get(Calendar.SECOND);
        if (10 > intVal) {
            sb.append('0');
        }
        sb.append(intVal);
        intVal = now.get(Calendar.MILLISECOND);
        // Milliseconds are padded to three digits: 7 becomes 007 and 42 becomes 042.
        if (10 > intVal) {
            sb.append("00");
        }
        else if (100 > intVal) {
            sb.append('0');
        }
        sb.append(intVal);
        
        // break between time and UUID
        sb.append('_');
        
        // insert a random GUID
        sb.append(UUID.randomUUID().toString());

        return sb.toString();
    }
    
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(2048);
        sb.append(TO_STRING_CLASS_NAME);
        // baseLength marks where the prefix ends, so the code can tell whether any field has been
        // appended after it.
        this.baseLength = sb.length();
        
        // add to string any maps/list that are not empty (i.e. you can call .isEmpty() on them)
        if (!this.mapAttributes.isEmpty()) {
            addToStringField(sb, "attributes", this.mapAttributes, false);
        }
        addToStringField(sb, "authType", this.authType, false);
        
        // if some fields were added, then we need to add the ',' separator to the next field
	    if (this.baseLength < sb.length()) {
	        sb.append(", ");
	    }
        if (null == this.body) {
            sb.append("body=null");
        }
        else {
            // only the size of the body is logged
            sb.append("body=").append(this.body.length).append(" bytes");
        }
        addToStringField(sb, "characterEncoding", this.characterEncoding, false);
        if (0 != this.contentLength) {
            addToStringField(sb, "contentLength", this.contentLength, false);
        }
        addToStringField(sb, "contentType", this.contentType, false);
        addToStringField(sb, "contextPath", this.contextPath, false);
        if (0 != this.elapsedTime) {
            addToStringField(sb, "elapsedTime", this.elapsedTime, false);
        }
        if (!this.mapHeaders.isEmpty()) {
            // Logs the masked copy rather than mapHeaders, so the Authorization credentials stay
            // out of the output.
            addToStringField(sb, "headers", this.headersStr, false);
        }
        addToStringField(sb, "key", this.key, false);
        addToStringField(sb, "localAddr", this.localAddr, false);
        addToStringField(sb, "localName", this.localName, false);
        if (0 != this.localPort) {
            addToStringField(sb, "localPort", this.localPort, false);
        }
        if (!this.listLocales.isEmpty()) {
            addToStringField(sb, "locales", this.listLocales, false);
        }
        addToStringField(sb, "method", this.method, false);
        if (!this.mapParameters.isEmpty()) {
            // the values of the password parameters that the query string masks are masked too
            final Map<String, String> parametersForToString = new HashMap<String, String>(this.mapParameters);
            for (final String parameterName : this.mapParameters.keySet()) {
                if (!obfuscateQueryString(parameterName + "=").equals(parameterName + "=")) {
                    parametersForToString.put(parameterName, obfuscateString(this.mapParameters.get(parameterName)));
                }
            }
            addToStringField(sb, "parameters", parametersForToString, false);
        }
        addToStringField(sb, "pathInfo", this.pathInfo, false);
        addToStringField(sb, "pathTranslated", this.pathTranslated, false);
        addToStringField(sb, "protocol", this.protocol, false);
        addToStringField(sb, "queryString", obfuscateQueryString(this.queryString), false);
        addToStringField(sb, "refId_RecipientOfSender", this.refId_RecipientOfSender, false);
        addToStringField(sb, "refId_SenderOfRecipient", this.refId_SenderOfRecipient, false);
        addToStringField(sb, "remoteAddr", this.remoteAddr, false);
        addToStringField(sb, "remoteHost", this.remoteHost, false);
        if (0 != this.remotePort) {
            addToStringField(sb, "remotePort", this.remotePort, false);
        }
        addToStringField(sb, "remoteUser", this.remoteUser, false);
        addToStringField(sb, "replyToIpAddress", this.replyToIpAddress, false);
        addToStringField(sb, "replyToPortNumber", this.replyToPortNumber, false);
        addToStringField(sb, "requestedSessionId", this.requestedSessionId, false);
        addToStringField(sb, "requestURI", this.requestURI, false);
        addToStringField(sb, "requestURL", this.requestURL, false);
        addToStringField(sb, "scheme", this.scheme, false);
        addToStringField(sb, "serverName", this.serverName, false);
        if (0 != this.serverPort) {
            addToStringField(sb, "serverPort", this.serverPort, false);
        }
        addToStringField(sb, "servletPath", this.servletPath, false);
        
        // the times below are logged as elapsed milliseconds relative to now
        final long currentTime = System.currentTimeMillis();
        
        // time in string format
        sb.append(", time=").append(currentTime - this.time).append(' ').append(getTimeString(this.time));
        
        // only add the time fields that are set, differ from now, and differ from the related time
        if ((0 != this.timeCreated)
                && (0 != currentTime - this. timeCreated)
                && (this.timeCreated != this.timeCreationFinished)) {
            sb.append(", timeCreated=").append(currentTime - this.timeCreated);
        }
        if ((0 != this.timeCreationFinished)
                && (0 != currentTime - this.timeCreationFinished)) {
            sb.append(", timeCreationFinished=").append(currentTime - this.timeCreationFinished);
        }
        if ((0 != this.timeSocketReceived)
                && (0 != currentTime - this.timeSocketReceived)
                && (this.timeSocketReceived != this.timeWorkStartedWDelQ)) {
            sb.append(", timeSocketReceived=").append(currentTime - this.timeSocketReceived);
        }
        if ((0 != this.timeWorkStartedWDelQ)
                && (0 != currentTime - this.timeWorkStartedWDelQ)) {
            sb.append(", timeWorkStartedWDelQ=").append(currentTime - this.timeWorkStartedWDelQ);
        }
        if ((0 != this.timeWorkStartedWS)
                && (0 != currentTime - this.timeWorkStartedWS)
                && (this.timeWorkStartedWS != this.timeWorkStartedWDelQ)) {
            sb.append(", timeWorkStartedWS=").append(currentTime - this.timeWorkStartedWS);
        }
        if ((0 != this.timeWorkStartedWD)
                && (0 != currentTime - this.timeWorkStartedWD)
                && (this.timeWorkStartedWD != this.timeWorkStartedWS)) {
            sb.append(", timeWorkStartedWD=").append(currentTime - this.timeWorkStartedWD);
        }
        // Only written when the thread pool reports a non-zero running time for the current
        // thread.
        final long timeCurrentThread = ThreadPool.getInstance().getCurrentTimeRunningSinceLastRunnable();
        if (0 != timeCurrentThread) {
            sb.append(", timeCurrentThread=").append(timeCurrentThread);
        }
        
	    return sb.toString();
    }
    
} // end of class NTSServletHttpRequestSerializable
