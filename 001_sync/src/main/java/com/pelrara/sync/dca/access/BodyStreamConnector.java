/*
 * Streams one message body to an output stream for a user whose mail database is looked up during
 * construction, sending the response headers once, just before the first body bytes.
 * streamAttachment marks the document as being processed, passes this connector to the native MIME
 * reader, and clears that mark in a finally block if it was set. write counts bytes and, after
 * byteCountWritePause bytes, flushes and then blocks until releaseWritePause, stop or flush
 * releases it or a quit is requested. flush records the final status and logs throughput
 * statistics.
 */
package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.Connection;
import com.pelrara.sync.servlet.NTSServletHttpResponseSerializable;
import com.pelrara.sync.servlet.StreamedDataInfo;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Stats;

import java.io.IOException;
import java.io.OutputStream;

public class BodyStreamConnector {
	public static final Object THREAD_DATA_KEY = "BSC";
	private final OutputStream os;
	/**
	 * Byte count after which write flushes and pauses; the test is >=, so a value of 0 or less
	 * pauses after every write.
	 */
	private final long byteCountWritePause;
	private String database = "";
	private String server = "";
	private final String userId;
	private final String type;
	private final String deviceId; //Used by toString()
	private final String unid;
	//The following will be nulled out after headers are sent...
	private Connection connectionHeaders = null; //this is the connection to which the headers are written back to
	/**
	 * Total bytes passed to write; unlike streamedBytesSinceWritePause it is never reset, and
	 * flush uses it for throughput.
	 */
	private long streamedBytes = 0;
	private long streamedBytesSinceWritePause = 0;
	private boolean isPaused = false;
	private boolean isDone = false;
	private NTSServletHttpResponseSerializable ntssHttpResHeaders = null;
	/**
	 * Set by the first write; flush skips its statistics while this is still 0.
	 */
	private long startStreamTime = 0;
	private int streamRC = 0;
	private final String threadNameCreate;
	private String threadNameRun = null;
	/**
	 * Guards the pause counter and isPaused, and is the monitor the paused writer waits on and
	 * releaseWritePause notifies.
	 */
	private final Object LOCK_WRITE_PAUSE = new Object();
	public static final int ACTION_STREAM = 0;

	public BodyStreamConnector(OutputStream _os, long _byteCountWritePause, StreamedDataInfo sdi,
			Connection _connectionHeaders,
			NTSServletHttpResponseSerializable _ntssHttpResHeaders) {
		this.os = _os;
		this.byteCountWritePause = _byteCountWritePause;
		this.connectionHeaders = _connectionHeaders;
		this.ntssHttpResHeaders = _ntssHttpResHeaders;
		this.unid = sdi.getUnid();
		this.userId = sdi.getUserId();
		this.deviceId = sdi.getDeviceId();
		this.type = sdi.getType();
		threadNameCreate = Thread.currentThread().getName();
		init(lookupUser()); //init() will throw a RT exception if the user is not found
	}

	/**
	 * Copies the path and server from the lookup; a null or unset lookup makes construction fail,
	 * so getDatabase and getServer always come from a set lookup.
	 */
	private void init(final DominoDBInfo dbInfo) {
		if (null == dbInfo || (!dbInfo.isSet())) {
			//If still not found, ignore this request as the user is not known to Domino
			throw new RuntimeException("Not Found:  DbInfo: " + dbInfo);
		} else {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "BodyStreamConnector", "init",
						80, 0, dbInfo.toString());
			database = dbInfo.getPath();
			server = dbInfo.getServer();
		}
	}

	private final DominoDBInfo lookupUser() {
		DominoDBInfo dbInfo = new DominoDBInfo(); //server, userid, path
		NativeAccess na = Dispatch.getNativeAccess();
		// Any nonzero return from the native lookup counts as failure and yields null, which init
		// then rejects.
		if (0 != na.lookupUser(userId,
				false,
				dbInfo, true, false, true, "BodyStreaming")) {
			dbInfo = null;
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.dca.access", "BodyStreamConnector", "lookupUser",
					103, 0, null == dbInfo ? "dbInfo=null" : dbInfo.toString());
		return dbInfo;
	}

	public int streamAttachment() {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "BodyStreamConnector",
					"streamAttachment", 109, 0,
					"unid=" + unid, "threadNameCreate=" + threadNameCreate);
		}
		threadNameRun = Thread.currentThread().getName();
		// Preset so getStreamRC reports this code while the native read runs; the read's return
		// value then replaces it, including any status flush stored in the meantime.
		streamRC = 1028;
		boolean isDocMarkedAsProcessingInDB = false;
		try {
			// The flag decides whether the finally block ends processing, so a mark that was not
			// set is never cleared.
			isDocMarkedAsProcessingInDB = BannedDocManager.getInstance().startProcesingDoc(unid, ActionConstants.FIELD_TYPE_EMAIL_ID,
					Dispatch.getDispatchThreadData().getCAFSession());
			streamRC = Dispatch.getNativeAccess().mimeStreamRead(this);
			try {
				this.os.flush();
			} catch (IOException ioException) {
				//a failing flush here is ignored
			}
		} finally {
			// Set even when the read throws, so a writer waiting in write leaves its loop at its
			// next one-second check.
			isDone = true;
			if (isDocMarkedAsProcessingInDB) {
			  try {
				  BannedDocManager.getInstance().endProcessingDoc(unid, Dispatch.getDispatchThreadData().getCAFSession());
			  } catch (DBConnectionsAllUsedException dbc) {
		  		  if(XLog.isLoggable(XLog.INFO)) {
				          XLog.zIMPLinfo("com.pelrara.sync.dca.access", "BodyStreamConnector",
				                     "streamAttachment", 143, 0, "Database Connections All Used Error marking the document processing of " + this + " as completed", dbc);
			          }
			   } catch (PersistenceException p) {
		  		  if(XLog.isLoggable(XLog.SEVERE)) {
			  	          XLog.zIMPLerror("com.pelrara.sync.dca.access", "BodyStreamConnector",
			            	         "streamAttachment", 149, 0, "Persistence Error marking the document processing of " + this + " as completed", p);
			          }
			   }
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "BodyStreamConnector",
					"streamAttachment", 154, 0,
					"Message UNID=" + unid,
					"streamRC=" + Integer.toHexString(streamRC),
					"streamedBytes=" + streamedBytes);
		}
		return streamRC;
	}

	public void write(byte[] b, int off, int len) throws java.io.IOException {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "BodyStreamConnector", "write",
					161, 0, b, off, len);
		if (0 == this.startStreamTime)
			this.startStreamTime = System.currentTimeMillis();
		if (null != this.connectionHeaders && null != this.ntssHttpResHeaders) {
			this.connectionHeaders.sendMessage(this.ntssHttpResHeaders);
			//null these out so subsequent sends of body chunks are incremental
			// and we only ever send the headers out once
			this.connectionHeaders = null;
			this.ntssHttpResHeaders = null;
		}
		// The chunk is written before the pause check, so the chunk that crosses the threshold is
		// sent before the writer blocks.
		this.os.write(b, off, len); //write the data chunk to the output stream
		this.streamedBytes += len;
		final boolean pause;
		synchronized (LOCK_WRITE_PAUSE) {
			this.streamedBytesSinceWritePause += len;
			// With a threshold of 65536 and 40000-byte writes, the first write leaves the count at
			// 40000 with no pause, and the second raises it to 80000 and pauses.
			pause = this.streamedBytesSinceWritePause >= this.byteCountWritePause;
			if (pause)
				this.isPaused = true;
		}
		if (pause) {
			// Flushing before waiting pushes the buffered bytes out while the writer is blocked.
			this.os.flush();
			synchronized (LOCK_WRITE_PAUSE) {
				try {
					final boolean checkQuit = false;
					// wait until released, stopped or a quit is requested
					for (int i = 0; i < 10000 && this.isPaused && !this.isDone;
							i++) {
						// At most 10000 one-second waits, about 2.8 hours in total;
						// releaseWritePause clears isPaused and notifies, while stop and flush set
						// isDone.
						LOCK_WRITE_PAUSE.wait(1000);
						if (!this.isDone && Dispatch.isQuitRequested(checkQuit))
							this.isDone = true;
					}
				} catch (InterruptedException ie) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.dca.access", "BodyStreamConnector",
								"write", 206, 0, ie);
					// An interrupt ends the pause and marks the stream done; because the wait loop
					// requires !isDone, later writes still send data but never wait.
					this.streamedBytesSinceWritePause = 0;
					this.isPaused = false;
					this.isDone = true;
				}
			}
		}
	}

	/**
	 * isDone is set before the writer is woken, so the woken writer sees it and does not wait
	 * again.
	 */
	public void stop() {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "BodyStreamConnector", "stop",
					217, 0, "isPaused=" + this.isPaused, "isDone=" + this.isDone,
					"threadNameCreate=" + this.threadNameCreate, "threadNameRun=" + this.threadNameRun);
		this.isDone = true;
		releaseWritePause();
	}

	/**
	 * Resetting the counter lets the writer send another byteCountWritePause bytes before it
	 * pauses again.
	 */
	public void releaseWritePause() {
		synchronized (LOCK_WRITE_PAUSE) {
			this.streamedBytesSinceWritePause = 0;
			this.isPaused = false;
			LOCK_WRITE_PAUSE.notifyAll();
		}
	}

	/**
	 * Stores the final status, ends any pause and flushes; statistics are recorded only after at
	 * least one write and when the status is not 413, and a nonzero status is also logged as a
	 * failure.
	 */
	public void flush(int streamStatus) throws IOException {
		this.streamRC = streamStatus;
		this.isDone = true;
		releaseWritePause();
		this.os.flush();
		//protect against calling before write has been called
		if (0 != this.startStreamTime
				//413 is a 'special' return code and is not reported here
				&& 413 != streamStatus) {
			final long streamTime = System.currentTimeMillis() - this.startStreamTime;
			if (0 != streamStatus && XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "BodyStreamConnector", "flush",
						259, 0, "Full stream of MIME body failed - bytes streamed = " + this.streamedBytes + ". " + toString());
			if (streamedBytes > 0) {
				double kbps = 0.0;
				// Bytes per millisecond, roughly KB per second: 2,000,000 bytes over 1000 ms gives
				// 2000.0, which is recorded as 2000.
				if (streamTime > 0) {
					// Calculate KB/sec for streaming
					kbps = streamedBytes / (streamTime * 1.0);
				} else {
					// A zero elapsed time would divide by zero, so one more than the largest
					// histogram boundary is used instead.
					kbps = Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES[Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES.length-1] + 1;
				}
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "BodyStreamConnector", "flush",
							274, 0, "KBPS " + kbps + " for " + streamedBytes + " bytes over " + 
							streamTime + "ms " + toString());
				Stats.addToHistogram("DCA.Stream.Body.KBPS.Counts.",
						Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES,
						Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES_NAMES,
						(int) kbps);
			}
		}
	}

	public String getDatabase() {
		return database;
	}

	public String getServer() {
		return server;
	}

	public String getUserId() {
		return userId;
	}

	public String getUnid() {
		return unid;
	}

	public int getStreamRC() {
		return streamRC;
	}

	public OutputStream getOutputStream() {
		return this.os;
	}

	public long getStreamedBytes() {
		return streamedBytes;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public boolean isDone() {
		return isDone;
	}

	/**
	 * Used in log messages; it is the only reader of deviceId.
	 */
	public String toString() {
		final StringBuilder sb = new StringBuilder(256);
		sb.append("unid=")
				.append(unid);
		sb.append(", userId=")
				.append(userId);
		sb.append(", deviceId=")
				.append(deviceId);
		sb.append(", database=")
				.append(database);
		sb.append(", server=")
				.append(server);
		sb.append(", type=")
				.append(type);
		sb.append(", isDone=")
				.append(isDone);
		sb.append(", isPaused=")
				.append(isPaused);
		return sb.toString();
	}
}
