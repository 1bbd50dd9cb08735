package com.pelrara.sync.caf.hook;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Stats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

/**
 * This holder supports the lifecycle and multiple instances of
 * TravelerAttachmentHook. It is a singleton.
 */
public final class AttachmentHookHolder {
	/**
	 * Keyed by hook id. Single calls lock the map itself, and setHookInstance holds the same lock
	 * so that removing and re-adding a hook looks atomic to other callers.
	 */
	private final Map<String, TravelerAttachmentHook> mapHooks = Collections.synchronizedMap(new HashMap<String, TravelerAttachmentHook>());
	/**
	 * Kept here but never read by any method of this class; reset() is the only code here that
	 * clears it.
	 */
	private String defaultHookId = null;

	/**
	 * Constructor is private. Use getter for singleton.
	 */
	private AttachmentHookHolder() {}
	private static final AttachmentHookHolder m_inst = new AttachmentHookHolder();

	/**
	 * Singleton accessor.
	 *
	 * @return instance of AttachmentHookHolder
	 */
	public static AttachmentHookHolder getInstance() {
		return m_inst;
	}

	/**
	 * Clear the map of configured attachment hooks.
	 *
	 */
	public void reset() {
		// Registered hooks are dropped without any shutdown call, so callers must register again
		// before isEnabled returns true.
		mapHooks.clear();
		defaultHookId = null;
	}

	/**
	 * The default hook id.
	 *
	 * @return the defaultHookId
	 */
	public String getDefaultHookId() {
		return defaultHookId;
	}

	/**
	 * Set the default hook id.
	 *
	 * @param _defaultHookId the defaultHookId to set
	 */
	public void setDefaultHookId(String _defaultHookId) {
		defaultHookId = _defaultHookId;
	}

	/**
	 * Instantiate the given class and register it under the hook id, replacing any
	 * hook already registered for that id.
	 * @param hookId The id of the hook. Cannot be null.
	 * @param className The full class name
	 * @throws IllegalArgumentException 
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 * @throws SecurityException 
	 * @throws NoSuchMethodException 
	 * @throws ClassNotFoundException 
	 */
	public void setHookInstance(String hookId, String className)  throws IllegalArgumentException, InstantiationException,
		IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, ClassNotFoundException {

		setHookInstance(hookId, className, null);
	}

	/**
	 * Create hook using the no-arg constructor, replacing any hook already
	 * registered for the hook id.
	 * @param hookId The id of the hook.
 	 * @param className The full class name
	 * @param adminMax The admin max size.
	 * @throws IllegalArgumentException 
	 * @throws SecurityException 
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 * @throws NoSuchMethodException 
	 * @throws ClassNotFoundException 
	 */
	public void setHookInstance(String hookId, String className, String adminMax) throws IllegalArgumentException, SecurityException,
		InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "setHookInstance", 117, 0, 
					hookId, className, adminMax);
		}
		if (!checkHookId(hookId)) {
			return;
		}
		if (null == className) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "setHookInstance", 126, 0,
						"className is not allowed to be null", new Exception("check the caller"));
			}
			return;
		}

		// The lock covers remove, construct and put together. If construction throws, the old hook
		// for this id is already gone and no new one is stored, so the id ends up unregistered.
		synchronized(mapHooks) {
			mapHooks.remove(hookId);

			//create the attachment hook
			@SuppressWarnings("unchecked")
			Class<TravelerAttachmentHook> cl = (Class<TravelerAttachmentHook>) Class.forName(className);
			// The class needs a public no-arg constructor, or NoSuchMethodException reaches the
			// caller. A class that is not a TravelerAttachmentHook passes the unchecked cast and
			// only fails later, at first use.
			Constructor<TravelerAttachmentHook> con = cl.getConstructor();
			TravelerAttachmentHook tah = con.newInstance();
			
			// Null keeps the hook's default limit. A value that does not parse is logged by the
			// hook and the previous limit stays.
			if (null != adminMax) {
				tah.setAdminMaxAttSize(adminMax);
			}
			mapHooks.put(hookId, tah);
		}
	}

	/**
	 * Validate the hookId.
	 * @param hookId
	 * @return Whether the hookId is valid
	 */
	private boolean checkHookId(String hookId) {
		if (null == hookId) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "checkHookId", 149, 0, 
						"hookId is not allowed to be null", new Exception("check the caller"));
			}
			return false;
		}
		return true;
	}

	/**
	 * Return the registered TravelerAttachmentHook for the hook id.
	 * @param hookId
	 * @return TravelerAttachmentHook or null if none is registered
	 */
	private TravelerAttachmentHook getTravelerAttachmentHook(String hookId) {

		if (!checkHookId(hookId)) {
			return null;
		}

		TravelerAttachmentHook tah = mapHooks.get(hookId);
		if (null == tah) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "getTravelerAttachmentHook", 167, 0, 
						"TravelerAttachmentHook could not be located for hookId " + hookId, new Exception("check the caller"));
			}
			return null;
		}
		return tah;
	}

	/**
	 * Whether a hook instance has been set for the given hook id.
	 *
	 * @param hookId
	 * @return Whether the hook id exists
	 */
	public boolean isEnabled(String hookId) {
		// Cheap early exit. An empty map also skips the null check, so a null id returns false
		// without an error log here.
		if (mapHooks.isEmpty()) {
			return false;
		}
		if (!checkHookId(hookId)) {
			return false;
		}

		boolean rv = mapHooks.containsKey(hookId);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "isEnabled", 192, 0, 
							"hookId=" + hookId, rv);
		}
		return rv;
	}

	/**
	 * Decrypt, scan, etc, the attachment,
	 * @param hookId
	 * @param attachment
	 * @param userId
	 * @param deviceId
	 * @param loc
	 * @param md
	 * @return TravelerAttachmentOutput
	 */
	public TravelerAttachmentOutput decode(String hookId, AttachmentObj attachment, String userId, String deviceId, Locale loc,
			ActionConstants.SyncProtocol md) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode",
					209, 0, hookId, userId, loc);
		}
		TravelerAttachmentHook tah = getTravelerAttachmentHook(hookId);
		TravelerAttachmentOutput tao = null;

		if (null == tah) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode",
						214, 0);
			}
			return null;
		}

		// A null return here, or when no hook is registered, tells the caller the attachment was
		// left untouched. This is different from a remove result.
		if (!tah.supportsAttachmentType(attachment,md)) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode", 220, 0, 
						"attachment type not supported: " + attachment.getMimeType());
			}
			return null;
		}

		try {
			TravelerAttachmentInput tai = new TravelerAttachmentInput(attachment, deviceId);
			tai.setLocale(loc);

			final String abbName = StringUtil.normalizeCanonicalAddress(userId);
			tao = decode(tah, tai, abbName);

			// replaces attachment with the message 
			if (tao.getRemoveAttachment() || tao.getKeepAsIs()) {
				return tao;
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode",
						235, 0, "available=" + tao.available());
			}

			int i = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Copies byte by byte while available() is positive. This relies on the output
			// reporting all remaining bytes through available(); a stream that reports 0 before
			// its end would be cut short.
			while (tao.available() > 0) {
				bos.write(tao.read());
				i++;
			}
			tao.close();
			byte [] bytes = bos.toByteArray();
			attachment.setData(bytes);
			// Size is reset to the decoded length so later size checks see the new data, not the
			// original.
			attachment.setSize(bytes.length);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode",
						247, 0, i);
			}	
			
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode", 
						252, 0, e);
			}
			// Any failure, including a null result from the hook, turns into a remove placeholder.
			// The attachment is never passed on half processed. Size is whatever the attachment
			// held at that moment.
			tao = TravelerAttachmentOutput.getRemove(hookId, attachment.getName(), attachment.getSize(), loc);
		}
		return tao;
	}
	
	/**
	 * Decode the attachment data and write the result to the output stream.
	 * @param hookId
	 * @param attBuffer
	 * @param syncingUser
	 * @param deviceId
	 * @param fileName
	 * @param refid
	 * @param out
	 * @param response
	 * @return true if nothing was written to the output stream
	 */
	public boolean decode(String hookId, byte [] attBuffer, String syncingUser, String deviceId, String fileName, String refid, OutputStream out, HttpServletResponse response) {
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode", 280, 0, 
					hookId, syncingUser, fileName, refid);
		}
		TravelerAttachmentHook tah = getTravelerAttachmentHook(hookId);

		if (null == tah) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode", 285, 0);
			}
			return true;
		}

		TravelerAttachmentOutput tao = null;
		try {
			TravelerAttachmentInput tai = new TravelerAttachmentInput(attBuffer, fileName, refid, deviceId);
			final String abbName = StringUtil.normalizeCanonicalAddress(syncingUser);
			tao = decode(tah, tai, abbName);

			// replace with msg
			if (tao.getRemoveAttachment()) {
				tao.close();
				return true;
			}

			if (tao.getKeepAsIs()) {
				// As is
				tao.close();
				// Keep-as-is writes the caller's original buffer rather than the hook output. Out
				// is closed on every path that returns false.
				out.write(attBuffer);
				out.flush();
				out.close();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode", 307, 0);
				}	
				return false;
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode", 311, 0, "available=" + tao.available());
			}

			while (tao.available() > 0) {
				out.write(tao.read());
			}
			tao.close();
			
			out.flush();
			out.close();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode", 319, 0);
			}	
			return false;

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode", 324, 0, e);
			}
			// If the failure happened partway through, out may already hold part of the data even
			// though true is returned.
			return true;
		}

	}

	/**
	 * Invoke the hook's decode and record the elapsed time.
	 *
	 * @param tah the registered hook
	 * @param tai
	 * @param syncingUser
	 * @returns TravelerAttachmentOutput
	 */
	private TravelerAttachmentOutput decode(TravelerAttachmentHook tah, TravelerAttachmentInput tai, String syncingUser) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "decode", 332, 0,syncingUser);
		}
		long sTime = System.currentTimeMillis();
		TravelerAttachmentOutput tao = tah.decodeAttachment(tai, syncingUser);

		// Record the decode time in seconds
		long deltaTimeMSec = System.currentTimeMillis() - sTime;
		// Timing covers only the hook call, not reading its output, and it is skipped if the hook
		// throws.
		Stats.addToHistogram("AttachmentHook.Histogram.", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES,
				(int) (deltaTimeMSec/1000));
		return tao;
	}

	public TravelerAttachmentOutput encode(String hookId, AttachmentObj attachment, String userId, String deviceId, SyncObj item, Locale loc,
			ActionConstants.SyncProtocol md) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 362, 0,	hookId, userId, loc);
		}
		TravelerAttachmentHook tah = getTravelerAttachmentHook(hookId);

		if (null == tah) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 367, 0);
			}
			return null;
		}

		if (!tah.supportsAttachmentType(attachment, md)) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 373, 0, 
						"attachment type not supported: " + attachment.getMimeType());
			}
			return null;
		}

		TravelerAttachmentOutput tao = null;
		try {
			// Build addressees list
			RawValue to = item.getData().getFieldValue(-237);
	        List<String> tos = splitAddresses(to);

	        RawValue cc = item.getData().getFieldValue(-238);
	        List<String> ccs = splitAddresses(cc);

	        RawValue bcc = item.getData().getFieldValue(-239);
	        List<String> bccs = splitAddresses(bcc);

	        // Invoke implementation
	        TravelerAttachmentInput tai = new TravelerAttachmentInput(attachment, deviceId);
			tai.setLocale(loc);
			final String abbName = StringUtil.normalizeCanonicalAddress(userId);
			tao = encode(tah, tai, abbName, tos, ccs, bccs);

			// replaces attachment with the message 
			if (tao.getRemoveAttachment() || tao.getKeepAsIs()) {
				return tao;
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 395, 0, "available=" + tao.available());
			}

			int i = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while (tao.available() > 0) {
				bos.write(tao.read());
				i++;
			}
			bos.flush();
			tao.close();
			// Unlike decode, the attachment size is not updated here, so it still shows the
			// pre-encode length.
			attachment.setData(bos.toByteArray());
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 406, 0, i);
			}	
			
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode",	411, 0, e);
			}
			tao = TravelerAttachmentOutput.getRemove(hookId, attachment.getName(), attachment.getSize(), loc);
		}
		return tao;
	}
	
	/**
	 * Results go into the caller's bos. tao is returned for its flags only, because the finally
	 * block has already closed it.
	 */
	public TravelerAttachmentOutput encode(String hookId, byte [] data, String fileName, String userId, String deviceId,
			ByteArrayOutputStream bos, Locale loc, SyncObj item) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 437, 0, hookId, userId, fileName, loc);
		}
		TravelerAttachmentHook tah = getTravelerAttachmentHook(hookId);

		if (null == tah) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 442, 0);
			}
			return null;
		}

		TravelerAttachmentOutput tao = null;
		try {
			TravelerAttachmentInput tai = new TravelerAttachmentInput(data, fileName, null, deviceId);
			tai.setLocale(loc);
			final String abbName = StringUtil.normalizeCanonicalAddress(userId);
			
			if (null != item) {
				// Build addressees list
				RawValue to = item.getData().getFieldValue(-237);
		        List<String> tos = splitAddresses(to);
		        RawValue cc = item.getData().getFieldValue(-238);
		        List<String> ccs = splitAddresses(cc);
		        RawValue bcc = item.getData().getFieldValue(-239);
		        List<String> bccs = splitAddresses(bcc);
		        tao = encode(tah, tai, abbName, tos, ccs, bccs);
			} else {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 464, 0, "SyncObject is null");
				}
				// Invoke implementation
				tao = encode(tah, tai, abbName, new LinkedList<String>(), new LinkedList<String>(), new LinkedList<String>());
			}
			
			// replaces attachment with the message 
			if (tao.getRemoveAttachment() || tao.getKeepAsIs()) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 471, 0, tao);
				}
				return tao;
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 475, 0, "available=" + tao.available());
			}

			int i = 0;
			while (tao.available() > 0) {
				bos.write(tao.read());
				i++;
			}
			bos.flush();

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 483, 0, i);
			}
			return tao;

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 488, 0, e);
			}
			// data.length is read here, so null data turns an error into a NullPointerException
			// thrown out of the catch block.
			return TravelerAttachmentOutput.getRemove(hookId, fileName, data.length, loc);
		} finally {
			// Close runs on every path, including the early remove/keep-as-is return, so callers
			// must not read from the returned output.
			if (null != tao) {
				try {
					tao.close();
				} catch (IOException e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 501, 0, "Error closing TravelerAttachmentOutput " + tao, e);
					}
				}
			}
		}
	}	

	/**
	 * 
	 * @param tah
	 * @param tai
	 * @param syncingUser
	 * @returns TravelerAttachmentOutput
	 */
	private TravelerAttachmentOutput encode(TravelerAttachmentHook tah, TravelerAttachmentInput tai,
			String syncingUser, List<String> tos, List<String> ccs, List<String> bccs) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "encode", 511, 0,syncingUser, tos, ccs, bccs);
		}
		return tah.encodeAttachment(tai, syncingUser, tos, ccs, bccs);
	}

	/**
	 * For oversized attachments, this is the content that will appear
	 * in place of the attachment itself.
	 * The length is the real length. The Locale, filename and
	 * extension are used as needed.
	 *
	 * @param hookId
	 * @param locale
	 * @param fileName
	 * @param length
	 * @return String
	 */
	public String getTruncationString(String hookId, Locale locale, String fileName, int length) {
		return getTruncationString(hookId, locale, fileName, Integer.toString(length));
	}

	/**
	 * For oversized attachments, this is the content that will appear
	 * in place of the attachment itself.
	 * The Locale, filename and extension are used as needed.
	 * 
	 * @param hookId
	 * @param locale
	 * @param filename
	 * @param filesize
	 * @return String
	 */
	public String getTruncationString(String hookId, Locale locale, String filename, String filesize) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "getTruncationString", 531, 0, hookId, filename, filesize);
		}
		TravelerAttachmentHook tah = getTravelerAttachmentHook(hookId);
		if (null == tah) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "getTruncationString", 535, 0);
			}
			return null;
		}
		return tah.getTruncationString(locale, filename, filesize);
	}


	/**
	 * Ask the hook whether an attachment without data should be removed.
	 *
	 * @param hookId
	 * @param name
	 * @param isEmbedded
	 * @return boolean, true if no hook is registered for the hook id
	 */
	public boolean removeAttachmentNoData(String hookId, String name, boolean isEmbedded) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "removeAttachmentNoData", 550, 0, 
					hookId, name, isEmbedded);
		}

		TravelerAttachmentHook tah = getTravelerAttachmentHook(hookId);
		if (null == tah) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "removeAttachmentNoData", 554, 0);
			}
			// With no hook registered, attachments without data are removed, which matches the
			// base class default.
			return true;
		}
		return tah.removeAttachmentNoData(name, isEmbedded);
	}

	/**
	 * Return the class name of the registered hook or null if none is registered.
	 * @param hookId The id of the hook.
	 * @return The fully qualified class name.
	 */
	public String getClassName(String hookId) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "getClassName", 568, 0, hookId);
		}
		String name = null;

		TravelerAttachmentHook tah = getTravelerAttachmentHook(hookId);
		if (null != tah) {
			name = tah.getClass().getName();
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "AttachmentHookHolder", "getClassName", 575, 0, name);
		}	
		return name;
	}

	/**
	 * Build the list of addresses.
	 * @param to
	 * @return A list of addresses, possibly empty.
	 */
	public static List<String> splitAddresses(RawValue to) {
		if (to == null) {
			return new LinkedList<String>();
		}
		return splitAddresses(to.toString());
	}

    protected static List<String> splitAddresses(String to) {
    	if(to == null) {
    		return new LinkedList<String>();
    	}
	
    	List<String> res = new LinkedList<String>();
    	// The input is encoded before splitting, presumably so that separators inside quoted names
    	// are protected from ',' and ';'. Each token is decoded after trimming. For example, "a,
    	// b;c" gives [a, b, c], and empty tokens are dropped.
    	StringTokenizer st = new StringTokenizer(ConvertTSSMime.simpleEncode(to), ",;", false);
        while (st.hasMoreTokens()) {
        	String _user =  st.nextToken().trim();
        	res.add(ConvertTSSMime.simpleDecode(_user));
        }

        return res;
    }

}
