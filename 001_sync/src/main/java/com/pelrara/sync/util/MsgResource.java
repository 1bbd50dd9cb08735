package com.pelrara.sync.util;

import com.pelrara.sync.admin.rest.api.APIMsgID;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.logging.XLog;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides a single location to obtain localized error, warning and informative text.
 */
public final class MsgResource {
    /**
     * Both bundles stay null if loading fails in the static block. The accessors below then return
     * the key itself in place of the message.
     */
    private static ResourceBundle msgBundle = null;

    private static ResourceBundle servletHTMLBundle = null;

    static {
        try {
            msgBundle = ResourceBundle.getBundle("NTSMessages");
        }
        catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "MsgResource", "<init>", 44, 0, "Failed to load message file NTSMessages", ex);
            }
        }

        try {
            servletHTMLBundle = ResourceBundle.getBundle("NTSServletHTMLMessages");
        }
        catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "MsgResource", "<init>", 53, 0,
                        "Failed to load message file NTSServletHTMLMessages", ex);
            }
        }
    }

    private MsgResource() {
    }

    /**
     * Provide a message that does not have substitutions
     * @param key message key
     * @return message text
     */
    public static String getMessage(String key) {
        if (msgBundle == null) {
            return key;
        }
        // Formatting still runs without arguments, so quoting rules apply, e.g. a doubled single
        // quote in the bundle text comes out as one quote. A missing key throws
        // MissingResourceException to the caller.
        return MessageFormat.format(msgBundle.getString(key), "");
    }
    
    /**
     * Provide a message that may or may not require substitutions
     * @param key message key
     * @param arguments substitution arguments, may be null
     * @return message text
     */
    public static String getMessage(String key, Object... arguments) {
        if (msgBundle == null) {
            return key;
        }
        // Unlike the localized helpers, a missing key here is not caught.
        return MessageFormat.format(msgBundle.getString(key), arguments);
    }

    /**
     * Provide a message from NTSServletHTMLMessages that does not have substitutions
     * @param key message key
     * @return message text
     */
    public static String getServletHTMLMessage(String key) {
        if (servletHTMLBundle == null) {
            return key;
        }
        return MessageFormat.format(servletHTMLBundle.getString(key), "");
    }    
    
    /**
     * Provide a message from NTSServletHTMLMessages that may or may not require substitutions
     * @param key message key
     * @param arguments substitution arguments, may be null
     * @return message text
     */
    public static String getServletHTMLMessage(String key, Object... arguments) {
        if (servletHTMLBundle == null) {
            return key;
        }
        return MessageFormat.format(servletHTMLBundle.getString(key), arguments);
    }    

	/**
	 * Helper method for the various locale specific message routines
	 */
	private static String getLocalizedMessage(String bundleName, String key, Locale locale, Object... arguments) {
		String resultString = null;
		ResourceBundle bundle = null;

		try {
			if(null == locale){
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLfinest("com.pelrara.sync.util", "MsgResource", "getLocalizedMessage", 138, 0,
							"Locale is null, so using the default locale");
				}
				bundle = ResourceBundle.getBundle(bundleName, SyncLocale.getDefault());
			}
			else{
				bundle = ResourceBundle.getBundle(bundleName, locale);
			}
			resultString = MessageFormat.format(bundle.getString(key), arguments);
		}
		catch(MissingResourceException e){
			 if (XLog.isLoggable(XLog.SEVERE)) {
			 	XLog.zIMPLerror("com.pelrara.sync.util", "MsgResource", "getLocalizedMessage", 149, 0, "Missing resource file or key", e);
		     }
		}
		catch(Exception e){
			if (XLog.isLoggable(XLog.SEVERE)) {
			 	XLog.zIMPLerror("com.pelrara.sync.util", "MsgResource", "getLocalizedMessage", 153, 0,
			 			"Unexpected error with key=" + key + ", locale=" + locale + " and bundle=" + bundle, e);
		     }
		}

		// Markers are chosen from the locale that was passed in, even when it is null and the
		// default locale was used instead.
		return addRightToLeftMarkers(locale, resultString);
	}

	/**
	 * Provide a message from NTSDeviceMessages that may or may not require substitutions
	 *
	 * @param key message key
	 * @param locale message locale, may be null
	 * @param arguments substitution arguments, may be null
	 * @return message text
	 */
	public static String getDeviceMessage(String key, Locale locale, Object... arguments) {
		return getLocalizedMessage("NTSDeviceMessages", key, locale, arguments);
	}

	/**
	 * Provide a message from NTSStatusMessages that may or may not require substitutions
	 *
	 * @param key message key
	 * @param locale message locale, may be null
	 * @param arguments substitution arguments, may be null
	 * @return message text
	 */
	public static String getStatusMessage(String key, Locale locale, Object... arguments) {
		return getLocalizedMessage("NTSStatusMessages", key, locale, arguments);
	}

	/**
	 * Provide a message from NTSApiMessages that may or may not require substitutions
	 *
	 * @param id	APIMsgID
	 * @param locale message locale, may be null
	 * @param arguments substitution arguments, may be null
	 * @return message text
	 */
	public static String getApiMessage(APIMsgID id, Locale locale, Object... arguments) {
		return getLocalizedMessage("NTSApiMessages", id.name(), locale, arguments);
	}

	/**
	 * Helper method to apply the RLE (\u202b) and PDF (\u202c) codepoints to support right to left rendering.
	 *
	 * @param locale locale used or attempted to be used
	 * @param inputStr string to format
	 * @return string formatted for possible display RTL characters
	 */
	private static String addRightToLeftMarkers(Locale locale, String inputStr){
		// A failed lookup stays null, so no markers are wrapped around nothing.
		if(null == inputStr){
			return null;
		}

		if(!SyncLocale.isLocaleRightToLeft(locale)){
			return inputStr;
		}

		// The 10 extra characters leave room for the two marker code points.
		StringBuilder sb = new StringBuilder(inputStr.length() + 10);
		// Right-to-Left Embedding
		sb.appendCodePoint('\u202b');
		// Complete bidi embedding
		sb.append(inputStr);
		// Pop directional formatting
		sb.appendCodePoint('\u202c');
		return sb.toString();
	}
}
