/*
 * Turns a servlet-level response into a flat, serializable HTTP response snapshot. The constructor
 * copies headers, body, content type, error details, locale, redirect URL and status from the
 * source response. It also flags streamed bodies as chunked, marks aborted work through type, and
 * builds key from a timestamp-plus-UUID id extended with user and device ids. compressData is a
 * separate static step that runs on an already built instance and may swap the body for gzip or
 * deflate output. toString renders the non-default fields for logging, showing the body only as a
 * byte count and the type through getTypeString.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

public class NTSServletHttpResponseSerializable extends NTSServletSerializableBase {
    private static final long serialVersionUID = -7524610119466342651L;
    private static final String TO_STRING_CLASS_NAME = "NTSServletHttpResponseSerializable ";
    
    /**
     * Values for the type field; getTypeString gives each one a label, and any other number prints
     * as Unknown.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ABORTED = 1;							// the worker received an abort notification
    public static final int TYPE_TRAVELER_UNAVAILABLE = 2;
    public static final int TYPE_TRAVELER_QUIT = 3;

    /**
     * FORMAT: <Month(2-digit)><Day(2-digit)><Hour(2-digit)><Minute(2-digit)><Second(2-digit)><Milliseconds(3-digit)>_<UUID>[_<userId>[_<deviceId>]]
     */
    public String key = NTSServletHttpRequestSerializable.getUniId();
    /**
     * Key of the request this response answers, taken from the constructor argument; it stays null
     * when the no-argument constructor is used.
     */
    public String keyRequest = null;
    public long time = System.currentTimeMillis();
    public int type = TYPE_NORMAL;
    
    // members that will hold the response data 
    public boolean isBodyChunked = false;
    public boolean isChunk = false;
    public boolean isLastChunk = false;
    public int chunkId = 0;
    public byte[] body = null;
    /**
     * A value of -1 means unset here and for contentLength and errorCode, and toString leaves out
     * any of the three that is still -1.
     */
    public int bufferSize = -1;
    public String characterEncoding = null;
    public int contentLength = -1;
    public String contentType = null;
    public final Map<String,String> mapHeaders = new HashMap<String,String>();
    /**
     * Set only when the source response carries a non-empty error message, and then it takes the
     * source status, for example 404; otherwise it stays -1.
     */
    public int errorCode = -1;
    public String errorMsg = null;
    public Locale locale = null;
    public String redirectURL = null;
    /**
     * Defaults to 200 until the constructor copies the source status or compressData sets 500
     * after a failure.
     */
    public int status = HttpServletResponse.SC_OK;
    
    
    // constructor for internal use
    public NTSServletHttpResponseSerializable() {
        // Leaves every field at its default; key still gets a fresh timestamp-UUID id from the
        // field initializer.
        super();
    }
    
    // constructor to take the response and create the serializable
    public NTSServletHttpResponseSerializable(final NTSServletResponseSerializable sRes, final String _keyRequest) {
        super();
        
        // init some of the members
        this.keyRequest = _keyRequest;
        
        // A non-empty list of streamed data info means the body is sent in chunks; on this object
        // only isBodyChunked is raised and both chunk flags are cleared.
        if ((null != sRes.bodyStreamedDataInfo) && (!sRes.bodyStreamedDataInfo.isEmpty())) {
            // the body is streamed, so it will be sent in chunks
            this.isBodyChunked = true;
            this.isChunk = false;
            this.isLastChunk = false;
        }
        
        // headers
        if ((null != sRes.headers) && (!sRes.headers.isEmpty())) {
            // The entries are copied into this object's own map, so a Content-Encoding header
            // added later by compressData does not change sRes.headers.
            this.mapHeaders.putAll(sRes.headers);
        }
        
        // body
        this.body = sRes.body;
        // contentLength is filled only for a non-streamed body, for example 1500 bytes gives 1500;
        // a streamed or null body leaves it at -1.
        if ((null == sRes.bodyStreamedDataInfo) || sRes.bodyStreamedDataInfo.isEmpty()) {
            if (null != this.body) {
                this.contentLength = this.body.length;
            }
        }
        
        // content type
        this.contentType = sRes.contentType;
        
        // set the error code and message only when there is an error message
        if ((null != sRes.errorMessage) && (!sRes.errorMessage.isEmpty())) {
            this.errorCode = sRes.status;			// status/error code
            this.errorMsg = sRes.errorMessage;		// error message
        }
        
        // locale
        this.locale = sRes.userLocale;
        
        // redirect URL
        this.redirectURL = sRes.redirectURL;
        
        // response status
        this.status = sRes.status;
        
        // update the key to include the userId and the deviceId if they exist
        if ((null != sRes.userId) && (!sRes.userId.isEmpty())) {
            // The device id is appended only when a user id exists, for example key_u1_d1; a
            // device id without a user id is ignored.
            this.key += '_' + sRes.userId;
            if ((null != sRes.deviceId) && (!sRes.deviceId.isEmpty())) {
                this.key += '_' + sRes.deviceId;
            }
        }
        
        // check if NTS worker received an abort notification
        if (sRes.isAborted) {
            // Only the abort case is mapped here; every other source leaves type at TYPE_NORMAL.
            this.type = TYPE_ABORTED;
        }
        
    } // end of constructor
    
    /**
     * A null argument is logged with a stack trace and the method returns without changes.
     * Compression runs only when the status is 200, the body is non-empty and sRes.useCompression
     * is set. The compressed bytes are kept only if they are smaller, and the Content-Encoding
     * header and contentLength are updated only when isAllowedToModifyHeaders is true.
     */
    public static void compressData(final NTSServletHttpResponseSerializable ntssHttpRes, final NTSServletResponseSerializable sRes, final boolean isAllowedToModifyHeaders) {
        if (null == ntssHttpRes) {
            if (XLog.isLoggable(XLog.SEVERE)) {
    	        XLog.zIMPLerror("com.pelrara.sync.servlet",
	                            "NTSServletHttpResponseSerializable", "compressData",
	                            129, 0, 
	                            "ntssHttpRes is null and cannot be - check the caller",
	                            (new Exception("check the caller")));
            }
            return;
    	}
        if (null == sRes) {
            if (XLog.isLoggable(XLog.SEVERE)) {
    	        XLog.zIMPLerror("com.pelrara.sync.servlet",
	                            "NTSServletHttpResponseSerializable", "compressData",
	                            135, 0, 
	                            "sRes is null and cannot be - check the caller",
	                            (new Exception("check the caller")));
            }
            return;
    	}
        
        String compressionMethod = null;
        try {
	        if ( (HttpServletResponse.SC_OK == sRes.status)
	                && (null != ntssHttpRes.body)
	                && (0 < ntssHttpRes.body.length)
	                && (sRes.useCompression) ) {
	            final int origLength = ntssHttpRes.body.length;
	            // The original length is used only as the initial capacity of the buffer; the
	            // buffer grows if needed.
	            final ByteArrayOutputStream baos = new ByteArrayOutputStream(ntssHttpRes.body.length);
	            OutputStream os = null;
	            
	            // The .* on both sides makes this a case-sensitive substring test, and gzip is
	            // checked first, so "gzip, deflate" selects gzip; with neither present os stays
	            // null and nothing is compressed.
	            if ((null != sRes.acceptEncoding) && sRes.acceptEncoding.matches(".*gzip.*")) {
	                compressionMethod = "gzip";
	                os = new GZIPOutputStream(baos);
	            }
	            else if ((null != sRes.acceptEncoding) && sRes.acceptEncoding.matches(".*deflate.*")) {
	                compressionMethod = "deflate";
	                os = new DeflaterOutputStream(baos);
	            }
	            
	            // compress only if a supported compression method was accepted
	            if ( (null != compressionMethod) && (null != os) ) {
		            os.write(ntssHttpRes.body);
		            // Closing finishes the compressed stream and writes its final block into baos,
		            // so the size checked next and the bytes copied are complete.
		            os.close();
		            // For example, 10000 bytes compressed to 2500 are kept and logged as a
		            // reduction of (10000 - 2500) * 100 / 10000 = 75%, using integer division;
		            // 10000 bytes that grow to 10020 are discarded.
		            if (origLength > baos.size()) {
			            // store the compressed data in the body
		                ntssHttpRes.body = baos.toByteArray();
		                if (isAllowedToModifyHeaders) {
			                // update the relevant headers
			                ntssHttpRes.mapHeaders.put("Content-Encoding", compressionMethod);
			                ntssHttpRes.contentLength = ntssHttpRes.body.length;
		                }
		                
		                // print log about compression
		                if (XLog.isLoggable(XLog.FINEST)) {
		                    XLog.zIMPLfinest("com.pelrara.sync.servlet",
                                             "NTSServletHttpResponseSerializable", "compressData",
                                             187, 0,
                                             "Compressing output using " + compressionMethod +  " reduced the size from "
                                             + origLength + " to " + ntssHttpRes.body.length + " which is a reduction of "
                                             + ((origLength - ntssHttpRes.body.length) * 100 / origLength) + "%"
                                             );
		                }
		            }
		            else {
		                // print log about compression that did not help
		                if (XLog.isLoggable(XLog.FINEST)) {
		                    XLog.zIMPLfinest("com.pelrara.sync.servlet",
                                             "NTSServletHttpResponseSerializable", "compressData",
                                             193, 0,
                                             "Compressing output using " + compressionMethod
                                             + " did not reduce the size of the data (original: "
                                             + origLength + ", compressed: " + baos.size()
                                             + "), so the data will be sent uncompressed"
                                             );
		                }
		            }
	            }
	        }
        }
		catch (final Exception e) {
            // catch the exception, but report an error
            if (XLog.isLoggable(XLog.SEVERE)) {
	            XLog.zIMPLerror("com.pelrara.sync.servlet",
	                            "NTSServletHttpResponseSerializable", "compressData",
	                            202, 0, 
	                            "Error compressing output using " + compressionMethod, e); 
            }
            // An exception from write or close happens before the body is replaced, so the
            // original body stays and only the status changes to 500.
            ntssHttpRes.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;	// set the response status to fail now
        }
    }
    
    
    /**
     * Builds a label with the number in parentheses, for example 1 gives "Aborted (1)" and 7 gives
     * "Unknown (7)".
     */
    public static String getTypeString(final int type) {
        switch (type) {
            case TYPE_NORMAL :
                return "Normal (" + type + ')';
            case TYPE_ABORTED :
                return "Aborted (" + type + ')';
            case TYPE_TRAVELER_UNAVAILABLE :
                return "Traveler Unavailable (" + type + ')';
            case TYPE_TRAVELER_QUIT :
                return "Traveler Quit (" + type + ')';
            default :
                return "Unknown (" + type + ')';
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(2048);
        sb.append(TO_STRING_CLASS_NAME);
        // Stores the prefix length in the inherited field before any field text is appended.
        this.baseLength = sb.length();
        
        // Only the size of the body is written, so the log never contains the response content.
        if (null == this.body) {
            sb.append("body=null");
        }
        else {
            sb.append("body=").append(this.body.length).append(" bytes");
        }
        if (-1 != this.bufferSize) {
            addToStringField(sb, "bufferSize", this.bufferSize, false);
        }
        addToStringField(sb, "characterEncoding", this.characterEncoding, false);
        if (0 != this.chunkId) {
            addToStringField(sb, "chunkId", this.chunkId, false);
        }
        if (-1 != this.contentLength) {
            addToStringField(sb, "contentLength", this.contentLength, false);
        }
        addToStringField(sb, "contentType", this.contentType, false);
        if (-1 != this.errorCode) {
            addToStringField(sb, "errorCode", this.errorCode, false);
        }
        addToStringField(sb, "errorMsg", this.errorMsg, false);
        
        if (!this.mapHeaders.isEmpty()) {
            addToStringField(sb, "headers", this.mapHeaders, false);
        }
        if (this.isBodyChunked) {
            addToStringField(sb, "isBodyChunked", this.isBodyChunked, false);
        }
        if (this.isChunk) {
            addToStringField(sb, "isChunk", this.isChunk, false);
        }
        if (this.isLastChunk) {
            addToStringField(sb, "isLastChunk", this.isLastChunk, false);
        }
        
        addToStringField(sb, "key", this.key, false);
        addToStringField(sb, "keyRequest", this.keyRequest, false);
        addToStringField(sb, "locale", this.locale, false);
        addToStringField(sb, "redirectURL", this.redirectURL, false);
        addToStringField(sb, "refId_RecipientOfSender", this.refId_RecipientOfSender, false);
        addToStringField(sb, "refId_SenderOfRecipient", this.refId_SenderOfRecipient, false);
        addToStringField(sb, "status", this.status, false);
        
        // time in string format
        sb.append(", time=").append(System.currentTimeMillis() - this.time).append(' ').append(getTimeString(this.time));
        
        // NTS servlet type
        addToStringField(sb, "type", getTypeString(this.type), false);
        
        return sb.toString();
    }
    
} // end of class NTSServletHttpResponseSerializable
