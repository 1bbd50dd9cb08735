/*
 * Hands out a byte-array body in consecutive chunks, tracking how many bytes have been given out
 * so far, and carries the server, database, document and user it belongs to.
 */
package com.pelrara.sync.dca.access;

import com.pelrara.sync.logging.XLog;

import java.util.Arrays;

/**
 * MIME stream utility that hands out a direct byte buffer in chunks.
 */
public class MIMEStreamUtil {

	private final byte[] body;
	private final int expectedSize;
	private final String server;
	private final String database;
	private final String unid;
	private final String userId;
	private int blockCount = 0;
	private int bytesWritten = 0;
	
	public MIMEStreamUtil(String server, String database, String unid, String userId, byte[] body) {
		this.server = server;
		this.database = database;
		this.unid = unid;
		this.userId = userId;
		this.body = body;
		
		// A null body counts as size 0, so getNextChunk returns null from the first call.
		if (null == body)
			this.expectedSize = 0;
		else
			this.expectedSize = body.length;
	}
	
	/**
	 * Returns a copy of the next chunkSize bytes, or of the remainder for the last block, and null
	 * once every byte has been handed out; a 10-byte body read with chunkSize 4 yields 4, 4 and 2
	 * bytes, then null.
	 */
	public byte[] getNextChunk(final int chunkSize)
	{
		byte[] retval = null;
		
		if (this.bytesWritten < this.expectedSize) {
			
			this.blockCount += 1;
			
			 // The test is strictly greater, so a remainder exactly equal to chunkSize is handled
			 // as the last block.
			 if ((this.expectedSize - this.bytesWritten) > chunkSize) {
				retval = Arrays.copyOfRange(this.body, this.bytesWritten, this.bytesWritten + chunkSize);
				bytesWritten += chunkSize;
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.access",
							"MIMEStreamUtil", "getNextChunk",
							91, 0, "Block: " + blockCount + " wrote " + chunkSize + " bytes; " +
									"written " + bytesWritten + " bytes so far, out of " + expectedSize);
				
			} else { //this is the last block
				retval = Arrays.copyOfRange(this.body, this.bytesWritten, this.expectedSize);
				final int currentBlockSize = this.expectedSize - this.bytesWritten;
				bytesWritten += currentBlockSize;
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.access",
							"MIMEStreamUtil", "getNextChunk",
							99, 0, "Block: " + blockCount + " wrote " + currentBlockSize + " bytes; " +
									"written " + bytesWritten + " bytes.  DONE!");
			}
		}
		
		return retval;
	}

	/**
	 * Total byte count of the body returned via getNextChunk
	 */
	public int getExpectedSize() {
		return this.expectedSize;
	}
	
	public String getServer() {
		return this.server;
	}

	public String getDatabase() {
		return this.database;
	}
	
	public String getUnid() {
		return this.unid;
	}
	
	public String getUserId() {
		return this.userId;
	}
}
