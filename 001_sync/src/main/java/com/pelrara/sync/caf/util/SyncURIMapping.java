package com.pelrara.sync.caf.util;

import com.pelrara.sync.caf.BackEndRegistry;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.URI;

/**
 * Provides a way of overriding the fully qualified URI with a URI that arrives
 * in the SyncService request.
 */
public class SyncURIMapping {
	private Credential m_cred;
	private final URI m_fullyQualifiedURI;
	private boolean m_doLookup;
	

	/**
	 * Constructor for SyncURIMapping.
	 * 
	 * @param fqURI
	 *            The known good fully qualified URI to connect to
	 * @param username
	 *            The user name
	 * @param password
	 *            The password
	 */
	public SyncURIMapping(URI fqURI, String username, String password) {
		// The URI is stored after BackEndRegistry maps it to its full host name form. Equality and
		// hashing use that stored form.
		m_fullyQualifiedURI = BackEndRegistry.getFullHostNameURI(fqURI);
		// The new credential has no extra fields; setCredentials can replace it later.
		m_cred = new Credential(username, password, null, null, 39);
		m_doLookup = false;
	}

	/**
	 *
	 * @param fqURI
	 *            The known good fully qualified URI to connect to
	 * @param username
	 *            The user name
	 * @param password
	 *            The password
	 * @param doLookup
	 *            Tells whether or not to use the name in the URL to find the
	 *            mail server in case the submitted name is not the fully
	 *            qualified server name.
	 */
	public SyncURIMapping(URI fqURI, String username, String password, boolean doLookup) {
		this(fqURI, username, password);
		m_doLookup = doLookup;
	}

	/**
	 * Compare the two objects for equality. That is, that their fully
	 * qualified URIs, their passwords and their usernames are the same.
	 * 
	 * @param obj
	 * @return <code>boolean</code>, if their values are equal
	 */
	@Override
	public boolean equals(Object obj) {

		try {

			// Any failure, whether a different type, null obj, or a null password or user name,
			// counts as not equal rather than throwing.
			return ((SyncURIMapping) obj).getFullyQualifiedURI().equals(this.getFullyQualifiedURI())
					&& ((SyncURIMapping) obj).getPassword().equals(this.getPassword())
					&& ((SyncURIMapping) obj).getUsername().equals(this.getUsername());
		} catch (Exception e) {
			return false;
		}
	}	

	/**
	 * Getter method for the various fields of this class.
	 * 
	 * @return URI
	 */
	public URI getFullyQualifiedURI() {
		return m_fullyQualifiedURI;
	}

	/**
	 * Getter method for the various fields of this class.
	 * 
	 * @return String
	 */
	public String getPassword() {
		return m_cred.getPassword();
	}

	/**
	 * Getter method for the various fields of this class.
	 * 
	 * @return String
	 */
	public String getUsername() {
		return m_cred.getUsername();
	}
	
	public void setCredentials(Credential creds) {
		m_cred = creds;
	}
	

	/**
	 * The hashcode of this object is that of its URI.
	 * 
	 * @return <code>int</code>
	 */
	@Override
	public int hashCode() {
		// This hash uses only the URI, so it stays consistent with equals even after
		// setCredentials changes the user name or password.
		return m_fullyQualifiedURI.hashCode();
	}

	public boolean getDoLookup() {
		return m_doLookup;
	}

	/**
	 * The user name and password are left out, so the text carries no credential.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("URI: ").append(m_fullyQualifiedURI);

		buf.append(" LOOKUP: ").append(m_doLookup);
		return buf.toString();
	}
}
