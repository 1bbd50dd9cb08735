/*
 * Warns when certificates in the configured SSL key store expire within a configured number of
 * days, and checks a separate trust store the same way. getStatus loads the red and yellow day
 * counts into fields, then hands each store to checkSSLStore. checkSSLStore opens the store as JKS
 * and passes either every alias or only the configured one to checkCert. checkCert reads the day
 * counts that getStatus stored, so it must run after they are loaded. getDelay asks for a week
 * between polls.
 */
package com.pelrara.sync.admin.status.provider;

import com.pelrara.sync.admin.status.StatusID;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Status provider for monitoring when SSL certificates are about to expire.
 */
public final class SSLCertificateStatus extends AbstractStatusProvider {
	private static final SSLCertificateStatus instance = new SSLCertificateStatus();
	
	//days before an expiration to start warning the admin
	int redDelta;
	/**
	 * Day counts, reloaded from configuration on every getStatus call; zero turns off that level's
	 * check.
	 */
	int yellowDelta;
	
	/**
	 * No instantiations.
	 */
	private SSLCertificateStatus() {
		//Intentionally blank.
	}

	/**
	 * Returns the instance for the singleton.
	 */
    public static SSLCertificateStatus getInstance() {
		return instance;
    } //getInstance()

	/* (non-Javadoc)
	 * @see com.pelrara.sync.admin.status.provider.StatusProvider#getStatus()
	 */
	@Override
	public List<StatusObject> getStatus(boolean ignoreFilters) {

		redDelta = Configuration.NTS_STATUS_SSL_CERT_EXPIRATION_RED.getInt();
		yellowDelta = Configuration.NTS_STATUS_SSL_CERT_EXPIRATION_YELLOW.getInt();

		//no SSL means no status
		if (Configuration.NTS_SSL.isDefaultValue() ||
			((yellowDelta == 0) && (redDelta == 0))) {
			// Returns null rather than an empty list when SSL is left at its default or both day
			// counts are zero.
			return null;
		}

		List<StatusObject> statusList = new ArrayList<StatusObject>();
		
		String keyStoreFilename = Configuration.NTS_SSL_KEYSTORE.getString();
		String keyStorePassword = Configuration.NTS_SSL_KEYSTORE_PASSWORD.getString();
		String trustStoreFilename = Configuration.NTS_SSL_TRUSTSTORE.getString();
		String trustStorePassword = Configuration.NTS_SSL_TRUSTSTORE_PASSWORD.getString();
		boolean filtered = false;
		// filtered is false at this point, so the key store is checked whether or not
		// ignoreFilters is set.
		if (ignoreFilters || !filtered) {
			checkSSLStore(statusList, filtered, keyStoreFilename, keyStorePassword);
		}

		//also check the trust store when it is a separate file
		if (!trustStoreFilename.isEmpty()) {
			// A trust store naming the same file as the key store is skipped, so its certificates
			// are not reported twice.
			if (!trustStoreFilename.equals(keyStoreFilename)) {
				filtered = false;
				if (ignoreFilters || !filtered) {
					checkSSLStore(statusList, filtered, trustStoreFilename, trustStorePassword);
				}
			}
		}

		return statusList;
	}

	private void checkSSLStore(List<StatusObject> statusList, boolean filtered, String storeFilename, String storePassword) {
		KeyStore store = null;
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(storeFilename);
			store = KeyStore.getInstance("jks");
			store.load(fis, null == storePassword ? null : storePassword.toCharArray());
			String alias = Configuration.NTS_SSL_KEY_ALIAS.getString();
			// An empty alias setting means every entry in the store is checked; otherwise only the
			// configured alias is.
			if (alias.isEmpty()) {
				Enumeration<String> aliases = store.aliases();
				while (aliases.hasMoreElements()) {
					alias = aliases.nextElement();
					Certificate cert = store.getCertificate(alias);
					checkCert(statusList, filtered, storeFilename, alias, cert);
				}
			} else {
				// An alias missing from the store makes getCertificate return null, which fails
				// the instanceof test in checkCert and adds nothing.
				Certificate cert = store.getCertificate(alias);
				checkCert(statusList, filtered, storeFilename, alias, cert);
			}
		} catch (IOException ioe) {
			// A load or read failure is logged at WARNING and adds no status; objects already
			// added for earlier aliases stay in the list.
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.admin.status.provider", "SSLCertificateStatus", "checkSSLStore", 122, 0, "SSL password incorrect or unable to load certificate store file "+storeFilename, ioe);
			}
		} catch (GeneralSecurityException gse) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.admin.status.provider", "SSLCertificateStatus", "checkSSLStore", 126, 0, "Password incorrect for SSL certificate store file "+storeFilename, gse);
			}
		} finally {
			// Closes the stream whether loading succeeded or failed; a failed close is only
			// logged.
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException ioe) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin.status.provider", "SSLCertificateStatus", "checkSSLStore", 138, 0, ioe);
					}
				}
			}
		}
	}

	private void checkCert(List<StatusObject> statusList, boolean filtered, String storeFileName, String alias, Certificate cert) {

		// Certificates that are not X.509 are passed over without a status.
		if (cert instanceof X509Certificate) {
			X509Certificate x509cert = (X509Certificate)cert;
			// The level is set before each check, so the catch blocks report the level of
			// whichever check threw.
			StatusLevel level = StatusLevel.RED;

			try {
				if (redDelta != 0) {
					// The long literal keeps the product in long arithmetic. For example, a red
					// count of 30 adds 30 × 86,400,000 = 2,592,000,000 ms to now, and
					// checkValidity throws if the certificate is not valid at that future moment.
					long expireMS = System.currentTimeMillis() + (redDelta * 86400000l);
					Date redExpiration = new Date(expireMS);
					x509cert.checkValidity(redExpiration);
				}
				// Reached only when the red check passed or is off, so a certificate that fails
				// both checks is reported RED, never YELLOW.
				if (yellowDelta != 0) {
					//throws the appropriate exception if it would have expired before the expire date
					level = StatusLevel.YELLOW;
					long expireMS = System.currentTimeMillis() + (yellowDelta * 86400000l);
					Date yellowExpiration = new Date(expireMS);
					x509cert.checkValidity(yellowExpiration);
				}
			} catch (CertificateExpiredException cee) {
				// Message parameters are the alias, the store file and the certificate's end date.
				Object msgParms[] = {alias, storeFileName, x509cert.getNotAfter()};
				statusList.add(new StatusObject(StatusID.NTS_STATUS_SSL_CERT_EXPIRED, level, filtered, getClass().getName(), storeFileName, msgParms));
			} catch (CertificateNotYetValidException cnyve) {
				Object msgParms[] = {alias, storeFileName, x509cert.getNotAfter()};
				statusList.add(new StatusObject(StatusID.NTS_STATUS_SSL_CERT_NOT_YET_VALID, level, filtered, getClass().getName(), storeFileName, msgParms));
			}
		}
	}

	@Override
	public long getDelay() {
		// Asks the status manager for a week between polls.
		return StatusProvider.DELAY_ONE_WEEK;
	}

}
