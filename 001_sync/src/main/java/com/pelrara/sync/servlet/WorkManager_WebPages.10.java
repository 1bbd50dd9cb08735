package com.pelrara.sync.servlet;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class WorkManager_WebPages {

    /**
     * Matching ignores case; any other command, including an unknown one, is returned as given.
     */
    public static String getTranslatedCommand(Locale locale,String commandString) {
    	if ("Dump".equalsIgnoreCase(commandString)) return MsgResource.getDeviceMessage("ESM_WEB_STR_DUMP", locale);
    	else if ("User".equalsIgnoreCase(commandString)) return MsgResource.getDeviceMessage("ESM_WEB_STR_SHOW", locale);
    	else if ("Reset".equalsIgnoreCase(commandString)) return MsgResource.getDeviceMessage("ESM_WEB_STR_RESET", locale);
    	else if ("Delete".equalsIgnoreCase(commandString)) return MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE", locale);
    	else if ("StopSync".equalsIgnoreCase(commandString)) return MsgResource.getDeviceMessage("ESM_WEB_STR_STOP_SYNC", locale);
        else return commandString;
    }

	/**
	 * Works out the URI for the page that the embedded devices will return the user to.
	 * <ul>
	 *  <li>If an external server URL is configured and it has a non-empty path, that path is returned.</li>
	 *  <li>Otherwise the safe form of <tt>reqURI</tt> is returned.</li>
	 * </ul>
	 * 
	 * @param sReq The NTS Serializable request object.
	 * @param reqURI The request URI to fall back on.
	 * @return the path of the external server URL, or the safe value of the request URI.
	 * @see DominoConfig#getSafeURLValue(String)
	 */
	String getSafeRequestURI(NTSServletRequestSerializable sReq, String reqURI) {
        // getting server url with schema (i.e., http or https) and host and port if provided.
        String externalURL = DominoConfig.getExternalURL(sReq);
        if (null != externalURL && !externalURL.isEmpty()) {
            // use the path of the external server url if it has one.
            try {
                URL externalServerURL = new URL(externalURL);
                String subStrHostPath = externalServerURL.getPath();
                if (null != subStrHostPath && !subStrHostPath.isEmpty()) {
                    return subStrHostPath;
                }
            } catch (MalformedURLException ex) {
                // A malformed external URL is not an error to the caller; it is logged and the
                // request URI is used.
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "getSafeRequestURI", 4011, 0, "External Server URL (" + externalURL + ") is malformed, so the request URI will be used instead", ex);
                }
            }
        }
        return DominoConfig.getSafeURLValue(reqURI);
	}
    
	public String getSafeHTMLRoot() {
		String externalHTMLRoot = Configuration.NTS_EXTERNAL_HTML_ROOT_URL.getString();
		if(null != externalHTMLRoot && 1 <= externalHTMLRoot.length()) {
			if(externalHTMLRoot.endsWith("/")) {
				return externalHTMLRoot.substring(0, externalHTMLRoot.length() - 1);
			} else {
				return externalHTMLRoot;
			}
		} else {
			// An unset or empty root gives an empty string, never null, so callers can prefix
			// paths with it directly.
			return "";
		}
	}   
}
