package com.pelrara.sync.servlet;

/**
 * The internet (X.509) certificate of one user, filled in by the native lookup of the user's
 * Person document (NativeAccess.getUserCertificates).
 */
public class InternetCertificate {

	/** The address the certificate is looked up for. */
	private final String address;

	/** The DER bytes of the certificate; null until the native lookup found one. */
	private byte[] certificate = null;

	/**
	 * The address never changes after construction, so each lookup needs an instance of its own.
	 */
	public InternetCertificate(final String address) {
		this.address = address;
	}

	/**
	 * Read by the native code, which picks the certificate issued to this address when the
	 * Person document holds several.
	 */
	public String getAddress() {
		return address;
	}

	public byte[] getCertificate() {
		// Returns the stored array itself, not a copy; null means the native lookup found no
		// certificate.
		return certificate;
	}

	/**
	 * Called by the native code with the certificate it read.
	 */
	public void setCertificate(final byte[] certificate) {
		this.certificate = certificate;
	}
}
