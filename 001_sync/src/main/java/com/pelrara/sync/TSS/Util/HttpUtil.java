package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.logging.XLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reusable Stream handling utility methods.
 */
public final class HttpUtil {
	// supported content encoding values
	private static final String COMPRESSION_DEFLATE = "deflate";
	private static final String COMPRESSION_GZIP = "gzip";
	
	private HttpUtil() {
		
	}

	/**
	 * getStreamDataAsString -- get the stream data coming across the InputStream
	 * it will return a String, as data is encoded as UTF-8 (see getStreamDataAsString)
	 * 
	 * @param inputStream
	 * @param contentEncoding to handle the unzipping of data
	 * 
	 * @return the result to return
	 * @see getStreamDataAsString
	 */
	public static String getStreamDataAsString(InputStream inputStream, String contentEncoding) {
		if (null == inputStream) {
			return null;
		}
		// No encoding means the bytes are read as is; the match on deflate and gzip ignores case.
		if (null == contentEncoding || contentEncoding.isEmpty()) {
			return getStreamDataAsString(new BufferedInputStream(inputStream));
		} else {
			try {			
				if (COMPRESSION_DEFLATE.equalsIgnoreCase(contentEncoding)) {
					// InflaterInputStream expects zlib-wrapped deflate data; raw deflate data
					// fails with an IOException here.
					return getStreamDataAsString (
						new BufferedInputStream(new InflaterInputStream(inputStream)));
				} else if (COMPRESSION_GZIP.equalsIgnoreCase(contentEncoding)) {
					return getStreamDataAsString (
							new BufferedInputStream(new GZIPInputStream(inputStream)));				
				} else {
					
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.Util", 
							"HttpUtil", "getStreamDataAsString",
							53, 0,
							"Unknown content-encoding: " + contentEncoding);
					}
					// Error text is returned in place of content, so callers cannot tell it apart
					// from real data without checking.
					return "Unknown content-encoding: " + contentEncoding;
				}
			} catch (IOException ie) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.Util", 
						"HttpUtil", "getStreamDataAsString",
						58, 0,
						"IOException trying to use content-encoding " + contentEncoding,
						ie);
				}
				return "IOException trying to use content-encoding " + contentEncoding;
			}
		}
	}
	
	/**
	 * getStreamDataAsString -- get the stream data coming across the InputStream
	 * it will return a String, as data is encoded as UTF-8
	 * 
	 * @param inputStream
	 * 
	 * @return the result to return, or null if no data was read
	 */
	public static String getStreamDataAsString(InputStream inputStream) {
		if (null == inputStream) 
			return null;
		
		// collect all bytes first so multi-byte characters are not split between reads
		ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
		try {
			int bytesRead = 0;
			byte[] read = new byte[1024];
			while (-1 != bytesRead) {
				// read blocks until data arrives or the stream ends; -1 ends the loop.
				bytesRead = inputStream.read(read);
				if (0 < bytesRead) 
					data.write(read, 0, bytesRead);
			}
		} catch (Exception ee) {
			// Read errors are logged and no partial data is returned.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.Util",
					"HttpUtil", "getStreamDataAsString", 87, 0, 
					"error getting the stream data", ee);
			}
			return null;
		} finally {
			try {
				// Closes the stream passed in, and through the wrappers the caller's original
				// stream too.
				inputStream.close();
			} catch (Exception eee) {
				// no-op -- already closed probably
			}
		}
		if ( 0 < data.size()) {
			return new String(data.toByteArray(), StandardCharsets.UTF_8);
		}
		// Empty content gives null, not an empty string.
		return null;
	}

}
