/*
 * Builds the URLs that the Companion application opens to fetch a mail item. The constructor
 * rejects an empty external URL, collection id or device id. It then works out the SSL flag,
 * strips the http or https scheme, prefixes the URL-encoded login name as "user@", and prepares an
 * optional policy suffix. The two getters fill a format string with these values and the item id
 * lguid.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * This class builds URLs that are used by Companion application
 * to retrieve mail bodies and attachments so that they can be displayed.<br/><br/>
 */
public class CompanionUrlBuilder {
	String collectionId;
	String deviceId;

	/** example: dominoencryptedemail://notesusername@mail.example/?ssl=true&filename=e07ac02a6b6a5427cb659c6e1d7cf1c7:54789498&deviceId=XXXX&encryptpw=1 */
	String companionEncryptedMailFormatString = "dominoencryptedemail://%s/?ssl=%s&filename=%s:%d&deviceId=%s&encryptpw=%s%s";
	/** example: dominoencryptedemail://notesusername@mail.example/?ssl=true&filename=e07ac02a6b6a5427cb659c6e1d7cf1c7:54789498&deviceId=XXXX&encryptpw=0 */
	String companionNormalMailFormatString = "dominoencryptedemail://%s/?ssl=%s&filename=%s:%d&deviceId=%s&encryptpw=0%s";

	String externalServerUrl;
	boolean useSSL = true;
	String untrustedCertPolicy;
	
	public CompanionUrlBuilder(String _loginName, String _collectionId, String _deviceId, String externalUrl)
	throws InvalidParameterException {
		this.collectionId = _collectionId;
		this.deviceId = _deviceId;
		this.externalServerUrl = externalUrl;
		
		// The checks run after the fields are assigned, and they throw InvalidParameterException
		// before the URL is parsed any further.
		if (StringUtil.isBasicallyEmpty(externalUrl))
			throw new InvalidParameterException("Invalid externalUrl: " + externalUrl);
		if (StringUtil.isBasicallyEmpty(collectionId))
			throw new InvalidParameterException("Invalid collectionId:" + collectionId);
		if (StringUtil.isBasicallyEmpty(deviceId))
			throw new InvalidParameterException("Invalid deviceId:" + deviceId);
		
		// if the configuration says to use SSL then we will regardless of what url says
		this.useSSL = Configuration.NTS_ENCRYPTION_REQUIRES_SSL.getBoolean() 
			|| externalUrl.toLowerCase(Locale.ENGLISH).startsWith("https");

		if (externalUrl.toLowerCase(Locale.ENGLISH).startsWith("https://")) {
			this.externalServerUrl = externalUrl.substring("https://".length());
		} else if (externalUrl.toLowerCase(Locale.ENGLISH).startsWith("http://")) {
			this.externalServerUrl = externalUrl.substring("http://".length());
		}
		
		// encode username if we are provided one.  We'll use it to connect
		if (_loginName != null && _loginName.length() > 0) {
	        try {
                this.externalServerUrl = URLEncoder.encode(_loginName, "UTF-8") + '@' + this.externalServerUrl;
            } catch (UnsupportedEncodingException e) {
        		if (XLog.isLoggable(XLog.SEVERE)) {
        			XLog.zIMPLerror("com.pelrara.sync.util", "CompanionUrlBuilder", "<init>", 83, 0, e);
        		}
            }
		}
		
		// set untrusted certificate policy setting
		untrustedCertPolicy = "";
		// This is a substring search of the policy string. When it matches,
		// "&policy=nountrustedcert" becomes the last query part of both URLs.
		if (Configuration.NTS_COMPANION_POLICY.getString().indexOf(Configuration.CompanionPolicy.nountrustedcert.name()) != -1) {
			untrustedCertPolicy = "&policy=" + Configuration.CompanionPolicy.nountrustedcert.name();
		}
	}
	
	public String getEncryptedMailUrl(long lguid) {
		// The %s for ssl prints "true" or "false". encryptpw is read from the configuration on
		// each call, so it follows the current setting rather than the one at construction.
		return String.format(this.companionEncryptedMailFormatString
			, this.externalServerUrl, this.useSSL, this.collectionId, lguid
			, this.deviceId, Configuration.NTS_ENCRYPTION_PASSWORD_REQUIRED.getBoolean()?"1":"0"
			, this.untrustedCertPolicy
		);
	}
	
	public String getNormalMailUrl(long lguid) {
		// Same layout as the encrypted URL, but with encryptpw fixed at 0.
		return String.format(this.companionNormalMailFormatString
				, this.externalServerUrl, this.useSSL, this.collectionId,lguid
				, this.deviceId, this.untrustedCertPolicy
		);
	}
}
