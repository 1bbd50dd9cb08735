package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.hook.AttachmentHookHolder;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.Connection;
import com.pelrara.sync.servlet.NTSServletHttpResponseSerializable;
import com.pelrara.sync.servlet.NTSServletResponseSerializable;
import com.pelrara.sync.servlet.StreamedDataInfo;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility object passed via JNI to native code for streaming an attachment
 * (or reading its meta data).
 *
 * AttachmentStreamConnector asc = new AttachmentStreamConnector(outstream,
 * sRes, sdi, connectionHeaders, httpResponseHeaders);
 *
 * asc.setFileSize(long); // Or 0 if no size is known before streaming... size =
 * asc.getFileSize(); Java -> asc.streamAttachment()
 */
public class AttachmentStreamConnector
{

	public static final int ACTION_STREAM = 0;
	public static final int ACTION_META_DATA = 1;
	/**
	 * ACTION_VALUES and ACTION_NAMES must be kept in step with the ACTION_* constants. toString
	 * looks up the name by the action value.
	 */
	private static final Set<Integer> ACTION_VALUES = new HashSet<Integer>();
	private static final List<String> ACTION_NAMES = new ArrayList<String>();

	static
	{
		ACTION_VALUES.add(ACTION_STREAM);
		ACTION_VALUES.add(ACTION_META_DATA);

		ACTION_NAMES.add("Stream");
		ACTION_NAMES.add("Meta Data");
	}

	private int action = ACTION_STREAM;
	private String database = "";
	private String server = "";
	protected String refId = "";

	private String hookId = null;

	private long     file_sz = -1;
	private String  file_name = null;
	private String  contentType = null;

	/**
	 * For hooking access to the Attachment
	 */
	private String userCN = "";
	/**
	 * For hooking access to the Attachment
	 */
	private String deviceId = "";
	private String notesPassword="";

	/**
	 * A stream connected to the live socket, or a cached version of the
	 * messages to the device.
	 */
	private OutputStream os = null;

	private Connection connectionHeaders = null;

	/** Time stamp of when we first began streaming the attachment via <code>write</code> */
	private Long startStreamTime = null;
	/** Bytes streamed via <code>write</code>. */
	private long streamedBytes = 0;

	/** Response Headers to be sent just before the first write.*/
	private NTSServletHttpResponseSerializable ntssHttpResHeaders = null;

	/**
	 * Creates a connector that streams the attachment to the given output stream.
	 */
	public AttachmentStreamConnector(OutputStream _os, NTSServletResponseSerializable sRes, StreamedDataInfo sdi,
	        Connection _connectionHeaders, NTSServletHttpResponseSerializable _ntssHttpResHeaders) throws IOException
	{
		os = _os;
		connectionHeaders = _connectionHeaders;
		ntssHttpResHeaders = _ntssHttpResHeaders;

		action = ACTION_STREAM;
		// With a null response the method returns before init. refId, server and database stay
		// empty, but the object is still built for streaming.
		if (null == sRes) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "<init>", 96, 0, "sRes cannot be null", new Exception("check the caller"));
			}
			return;
		}

		deviceId = sRes.deviceId;
		notesPassword = sRes.password;

		DominoDBInfo dbInfo = lookupUser(sRes.userId);

		// init throws RuntimeException when lookupUser returned null, that is, when the native
		// lookup gave a non-zero code.
		init(dbInfo, sdi.getRefId());
	}

	public AttachmentStreamConnector(DominoDBInfo dbInfo, String reqRefId)
	{
		action = ACTION_META_DATA;
		init(dbInfo, reqRefId);
	}

	private void init(DominoDBInfo dbInfo, String reqRefId)
	{
		// Both constructors go through here, so a connector never exists without a resolved
		// database. A missing or unset dbInfo is fatal.
		if (null == dbInfo || !dbInfo.isSet())
		{
			throw new RuntimeException("Not Found: " + " DbInfo: " + dbInfo);
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "init", 123,0,dbInfo.toString());
		}

		// The hook id is read when the connector is built. setFileSize later checks whether that
		// same hook is enabled.
		hookId = AttachmentHookHolder.getInstance().getDefaultHookId();
		database = dbInfo.getPath();
		userCN = dbInfo.getTravelerUser();
		server = dbInfo.getServer();
		refId = reqRefId;
	}

	/**
	 * This is necessary in case we need to grab the location of the mail
	 * database.
	 *
	 * @param userId
	 * @return the user's database info, or null if the lookup failed
	 */
	private final DominoDBInfo lookupUser(String userId)
	{

		DominoDBInfo dbInfo = new DominoDBInfo();
		NativeAccess na = Dispatch.getNativeAccess();

		if (0 != na.lookupUser(userId, false, dbInfo, true, false, true, "AttachmentStreaming"))
		{
			dbInfo = null;
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "lookupUser", 156,0, "LookupUser='" + userId + "'", (null == dbInfo ? "dbInfo=null" : dbInfo.toString()));
		}

		return dbInfo;
	}

	/**
	 * Get the server
	 *
	 * @return
	 *
	 */
	public String getServer()
	{
		return server;
	}

	/**
	 * Get the database path
	 *
	 * @return
	 */
	public String getDatabase()
	{
		return database;
	}

	public int streamAttachment()
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "streamAttachment", 177, 0, "refId="+refId);
		}

		// Nonzero means failure. It is cleared to 0 only when icon data was found or the native
		// stream call returns 0. If native access is unavailable, the failure code is returned.
		int rc = 0x00000404;  // failure
		String workingFileName = AttachmentObj.getReferenceFileName(refId);
		String unid = AttachmentObj.getReferenceUnid(refId);
		boolean isDocMarkedAsProcessingInDB = false;
		try{
			//mark document as processing in DB
			isDocMarkedAsProcessingInDB = BannedDocManager.getInstance().startProcesingDoc(unid,
					ActionConstants.FIELD_TYPE_EMAIL_ID,
					Dispatch.getDispatchThreadData().getCAFSession());
			if (AttachmentObj.isIcon(refId)){
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "streamAttachment", 189,0, "Streaming icon, workingFileName="+workingFileName);
				}

				byte [] data = null;
				try{
					data = IconStore.getInstance().getIcon(workingFileName);
				}catch(Exception e){
					if(XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "streamAttachment", 197, 0, "Unable to retrieve icon for refId="+refId+". Attempting to use "+"unknown.gif");
					}
					try{
						// A missing or failing icon falls back to the generic one. If that fails
						// too, data stays null and rc remains the failure code.
						data = IconStore.getInstance().getIcon("unknown.gif");
					}catch(Exception e1){
						if(XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "streamAttachment", 205, 0, "Unable to retrieve unknown.gif. No data written for icon.");
						}
					}
				}

				if (data != null){
					file_sz = data.length;
					contentType = "image/gif";
					// For a metadata request, size and content type are still filled in, but
					// nothing is written.
					if (ACTION_STREAM == action) {
						try{
							write(data, 0, data.length);
							flush();
						}catch(IOException e){
							if(XLog.isLoggable(XLog.WARNING)) {
								XLog.zIMPLwarning("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "streamAttachment", 221, 0, "Error streaming data for icon.", e);
							}
						}
					}
					// Success is reported even when writing the icon threw IOException. Only the
					// fact that icon data was found counts.
					rc = 0;
				}

			}else{
				NativeAccess na = Dispatch.getNativeAccess();
				if (na != null){
					rc = na.streamAttachment(this);
				}
			}
		}finally{
			if (isDocMarkedAsProcessingInDB){
				try{
					BannedDocManager.getInstance().endProcessingDoc(unid, Dispatch.getDispatchThreadData().getCAFSession());
				}catch (DBConnectionsAllUsedException dbc){
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.dca.access", "AttachmentStreamConnector","streamAttachment",246,0,"Database Connections All Used Error marking the document processing of " + this + " as completed",dbc);
					}
				}
				catch (PersistenceException dbc){
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.access", "AttachmentStreamConnector","streamAttachment",252,0,"Persistence Error marking the document processing of " + this + " as completed",dbc);
					}
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "streamAttachment", 256, 0, "FileName=" + workingFileName, "refid=" + refId, "rc=" + Integer.toHexString(rc),
					"DataLen=" + file_sz, "ContentType=" + contentType);
		}

		return rc;
	}

	public long getFileSize()
	{
		return file_sz;
	}

	/**
	 *
	 * @param l
	 *
	 */
	public void setFileSize(long l)
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "setFileSize", 278, 0, l);
		}
		file_sz = l;

		// Each call with the hook enabled wraps os once more. Calling this more than once stacks
		// the wrappers, and file_name must already be set because the wrapper captures it here.
		if (AttachmentHookHolder.getInstance().isEnabled(hookId)){
			enableHook();
		}
	}

	/**
	 *
	 * @param fileName
	 *
	 */
	public void setFileName(String fileName)
	{
		file_name = fileName;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public int getAction()
	{
		return action;
	}

	/**
	 *
	 * @param i
	 *
	 */
	public void setAction(int i)
	{
		action = i;
	}

	/**
	 *
	 * @throws IOException
	 *
	 */
	public void flush() throws IOException {
		os.flush();
	}


	/**
	 * Close the stream
	 */
	public void close() throws IOException {
		// Flush runs before the statistics. Timing and size checks run only if at least one write
		// happened, since startStreamTime is set by write.
		os.flush();

		if (null != startStreamTime) {
			long streamTime = System.currentTimeMillis() - startStreamTime;

			// A mismatch is counted only when a size was known in advance (file_sz > 0). A size of
			// 0 or -1 means unknown, so it never counts as a mismatch.
			if (0<file_sz && streamedBytes != file_sz) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "close", 338, 0, "FileSize mismatch streamed " + streamedBytes
							+ " bytes not equal to expected file size " + file_sz + " bytes. " + this.toString());
			}
				Stats.inc("DCA.Stream.Att.SizeMismatch.Count");
			}

			if (0 < streamedBytes) {
				// After streaming, file_sz is overwritten with the byte count actually written, so
				// later reads of getFileSize give the streamed size.
				file_sz = streamedBytes;

				double kbps = 0;
				if (0<streamTime) {
					// Bytes per millisecond, which is roughly KB per second. For example, 500000
					// bytes over 250 ms gives 2000.
					kbps = streamedBytes / (streamTime * 1.0);
				} else {
					// A transfer of 0 ms would divide by zero, so it is put one above the top
					// histogram boundary and lands in the last bucket.
					kbps = Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES[Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES.length-1] + 1;
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "close", 357, 0, "KBPS " + kbps + " for " + streamedBytes
						+ " bytes over " + streamTime + "ms " + this.toString());
				}

				Stats.addToHistogram("DCA.Stream.Att.KBPS.Counts.", Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES, Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES_NAMES, (int)kbps);
			}
		}
	}

	/**
	 *
	 * @param b
	 * @param off
	 * @param len
	 * @throws IOException
	 *
	 */
	public void write(byte[] b, int off, int len) throws IOException {

		if(null == startStreamTime) {
			// Time the transfer.
			startStreamTime = System.currentTimeMillis();
		}

		/*
		 * If the response headers for the attachment retrieval have not been
		 * sent yet, send them now via the <code>Connection</code> object
		 * before the first data is written.
		 */
		if (null != connectionHeaders && null != ntssHttpResHeaders) {
			// The headers are sent once and then both references are cleared, so later writes skip
			// this block. If either one was null at construction, no headers are sent from here.
			connectionHeaders.sendMessage(ntssHttpResHeaders);

			connectionHeaders = null;
			ntssHttpResHeaders = null;
		}

		os.write(b, off, len);
		streamedBytes += len;
	}

	/**
	 *
	 * @return the URL-decoded refId, or the refId as-is if it cannot be decoded
	 *
	 */
	public String getReferenceId()
	{
		String retRefId = refId;

		try{
			// A refId that cannot be decoded is logged and returned unchanged instead of failing
			// the caller.
			retRefId = URLDecoder.decode(refId, "UTF-8");
		}catch(Exception ex){
			if(XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "getReferenceId", 425, 0, "Could not URLDecode refId " + refId + ", so it will be used as-is", ex);
			}
			retRefId = refId;
		}
		return retRefId;
	}

	public String getReferenceUnid()
	{
		return AttachmentObj.getReferenceUnid(getReferenceId());
	}

	public int getReferenceObjectId()
	{

		return AttachmentObj.getReferenceObjectId(getReferenceId());
	}

	/**
	 * Return the file name referenced by the refId, or the file name that was
	 * set if the refId holds none.
	 *
	 * @return the referenced file name.
	 */
	public String getReferenceFileName()
	{
		String refFileName = AttachmentObj.getReferenceFileName(refId);
		// The name parsed from the refId wins. file_name is used only when the refId holds no file
		// name.
		if(null == refFileName) {
			refFileName = file_name;
		}
		return refFileName;
	}

	public void enableHook(){
		os = new AttachmentHookStream(os, hookId, userCN, deviceId, file_name, refId, null);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access","AttachmentStreamConnector","enableHook",480,0,hookId);
		}
	}

	/**
	 * @return the User's CN the stream was created for.
	 */
	public String getUserCN() {
		return userCN;
	}

	public String getNotesPassword()
	{
		return notesPassword;
	}

	/**
	 *
	 * @param newOS
	 */
	public void setOutputStream(OutputStream newOS) {

		// Replacing a live stream is logged as severe, and the old stream is flushed and closed
		// first. A close failure is logged and the new stream is still installed.
		if (null != os) {
			// A Problem.
			Exception ex = new Exception("Exception: Overwriting output stream " + os + " for " + this);
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "setOutputStream", 503, 0, ex.toString(), ex);
			}

			// Be nice and flush and close
			try {
				os.flush();
				os.close();
			} catch (IOException ioEx) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "AttachmentStreamConnector", "setOutputStream", 511, 0, "Exception: " + ioEx, ioEx);
				}
			}
		}

		os = newOS;
	}

	/**
	 * Determine if this request refers to the attachment we're streaming...
	 *
	 * @param fileName
	 * @param objectId
	 * @return
	 */
	public boolean compareRefId(String fileName, int objectId)
	{
		boolean bEqual = false;
		String compareRefId = AttachmentObj.generateRefId(fileName, objectId, getReferenceUnid(),
					Gatekeeper.MIME_DOCUMENT_PROCESSING.isFeatureEnabled(userCN));
		// The refId is first rebuilt from the offered name and object id with the user's current
		// MIME processing setting. If that does not match, it is rebuilt with the opposite
		// setting, so a refId made under either setting still matches.
		bEqual = refId.equals(compareRefId);

		if(!bEqual) {
			// Also compare against the refId generated with the opposite MIME document processing setting
			compareRefId = AttachmentObj.generateRefId(fileName, objectId, getReferenceUnid(),
					!Gatekeeper.MIME_DOCUMENT_PROCESSING.isFeatureEnabled(userCN));
			bEqual = refId.equals(compareRefId);
		}

		// If we haven't matched to the attachment we're currently streaming...
		// Then allow a file of similar name to match us (to account for files
		// with the same name having unique attachment names, but being inline
		// images)
		if(!bEqual && null != fileName) {
			String refFileName = getReferenceFileName();

			// Does the expected filename end with a file extension?
			if(null != refFileName && (refFileName.endsWith(".gif")

					|| (refFileName.endsWith(".jpg") && refFileName.length() > fileName.length())))
			{
				// Compare the left hand side of the expected name, without its extension, to the file name
				bEqual = refFileName.substring(0, Math.min(fileName.length(),refFileName.length()-4)).equals(fileName);

				if (!bEqual) {
					String strippedFileName = DCADocument.stripBrackets(fileName);

					bEqual = refFileName.substring(0, Math.min(fileName.length(),refFileName.length()-4)).equals(strippedFileName);

					if (!bEqual) {

						// What about Inline files without a file extension?
						if (refFileName.length() > 4 && refFileName.indexOf('>') == refFileName.length() - 5) {
							// Only tried when the name has more than four chars and its '>' sits
							// fifth from the end; the last five chars are dropped and the rest is
							// compared with the bracket-stripped name.
							bEqual = refFileName.substring(0, Math.min(fileName.length(),refFileName.length()-5)).equals(strippedFileName);
						}
					}
				}
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access","AttachmentStreamConnector","compareRefId",566,0,"SameRefId=" + bEqual, "fileName=" + fileName, "ObjectId=" + objectId, "RequestedFileName=" + this.getReferenceFileName(),"RequestedRefId=" + refId, "compareRefId=" + compareRefId);
		}
		return bEqual;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(256);

		// ACTION_NAMES is indexed by the action value, so its order must follow the constants (0 =
		// Stream, 1 = Meta Data). A value set through setAction outside 0..1 makes this line throw
		// IndexOutOfBoundsException.
		sb.append("Action(").append(action).append(")=").append(ACTION_NAMES.get(action));
		sb.append(", userCN=").append(userCN);
		sb.append(", deviceId=").append(deviceId);
		sb.append(", database=").append(database);
		sb.append(", server=").append(server);
		sb.append(", file_sz=").append(file_sz);
		sb.append(", fileName=").append(AttachmentObj.getReferenceFileName(refId));
		sb.append(", refId=").append(refId);
		sb.append(", hookId=").append(hookId);
		sb.append(", file_name=").append(file_name);
		sb.append(", contentType=").append(contentType);

		return sb.toString();
	}
}
