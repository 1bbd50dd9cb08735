package com.pelrara.sync.caf;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

/**
 * URI
 *
 * The address of a back-end database, such as http://mailserver.example.com/mail/user.nsf:
 * scheme, optional user information, host and port, a path naming the database, and an optional
 * query and fragment. URIs key the session's token table and URI mapping, so two URIs are equal
 * when their parts are (scheme and host ignoring case).
 *
 * The path is held decoded: percent escapes (and '+', as URLEncoder writes a blank) in a parsed
 * path are decoded, so a path encoded to form a valid URI gives back the database path.
 */
public class URI implements Serializable {

	private static final long serialVersionUID = 7046826101215434474L;

	private String m_scheme		= null;
	private String m_userinfo	= null;
	private String m_host		= null;
	private int    m_port		= -1;
	/**
	 * The path is never null: "" here, and setPath maps null to "". equals and hashCode rely on
	 * that.
	 */
	private String m_path		= "";		//$NON-NLS-1$
	private String m_queryString	= null;
	private String m_fragment	= null;

	/**
	 * An empty URI, to be filled by initialize or the setters.
	 */
	public URI() {
	}

	/**
	 * A copy of the given URI; changing the copy leaves the original as it is.
	 */
	public URI(URI other) {
		initialize(other);
	}

	/**
	 * Parses an absolute URI specification.
	 *
	 * @param uriSpec the URI text, for example "http://server/mail/user.nsf"
	 * @exception MalformedURIException if the text has no scheme or a bad port
	 */
	public URI(String uriSpec) throws MalformedURIException {
		initialize(null, uriSpec);
	}

	/**
	 * Copies every part of the given URI into this one; a null URI leaves this one unchanged.
	 */
	protected void initialize(URI other) {
		if (other == null)
			return;
		m_scheme = other.m_scheme;
		m_userinfo = other.m_userinfo;
		m_host = other.m_host;
		m_port = other.m_port;
		m_path = other.m_path;
		m_queryString = other.m_queryString;
		m_fragment = other.m_fragment;
	}

	/**
	 * Sets this URI from a specification, resolved against the base when the specification has no
	 * scheme of its own: a specification starting with '/' replaces the base's path, any other
	 * relative one replaces the base path's last segment.
	 *
	 * @param base the URI a relative specification is resolved against, or null
	 * @param uriSpec the URI text
	 * @exception MalformedURIException if the specification is empty, is relative without a base,
	 *            or has a bad port
	 */
	protected void initialize(URI base, String uriSpec) throws MalformedURIException {
		// An empty specification is allowed with a base; it copies the base and clears its query
		// and fragment.
		String spec = (uriSpec == null) ? "" : uriSpec.trim();		//$NON-NLS-1$
		if (spec.length() == 0 && base == null)
			throw new MalformedURIException("Cannot initialize URI with empty parameters."); //$NON-NLS-1$

		// fragment and query come off the end first
		int index = spec.indexOf('#');
		String fragment = null;
		if (index >= 0) {
			fragment = spec.substring(index + 1);
			spec = spec.substring(0, index);
		}
		index = spec.indexOf('?');
		String query = null;
		if (index >= 0) {
			query = spec.substring(index + 1);
			spec = spec.substring(0, index);
		}

		int colon = spec.indexOf(':');
		int slash = spec.indexOf('/');
		// The colon must come before the first slash and follow a valid scheme name. "mail/a:b"
		// and ":x" are therefore relative.
		boolean hasScheme = colon > 0 && (slash < 0 || colon < slash) && isScheme(spec.substring(0, colon));

		if (!hasScheme) {
			if (base == null)
				throw new MalformedURIException("No scheme found in URI: " + uriSpec); //$NON-NLS-1$
			initialize(base);
			// A relative specification keeps the base's scheme, user, host and port, but never the
			// base's query or fragment.
			m_queryString = query;
			m_fragment = fragment;
			if (spec.length() == 0)
				return;
			if (spec.startsWith("/")) //$NON-NLS-1$
				m_path = decodePath(spec);
			else {
				int last = m_path.lastIndexOf('/');
				// Base path "/mail/user.nsf" with "other.nsf" gives "/mail/other.nsf". A base path
				// without a '/' gives "/other.nsf".
				m_path = (last < 0 ? "/" : m_path.substring(0, last + 1)) + decodePath(spec); //$NON-NLS-1$
			}
			return;
		}

		m_scheme = spec.substring(0, colon);
		String rest = spec.substring(colon + 1);
		// Reset because initialize can run on a URI that already holds values. A scheme without
		// "//" leaves no host.
		m_userinfo = null;
		m_host = null;
		m_port = -1;
		if (rest.startsWith("//")) { //$NON-NLS-1$
			rest = rest.substring(2);
			int end = rest.indexOf('/');
			String authority = (end < 0) ? rest : rest.substring(0, end);
			rest = (end < 0) ? "" : rest.substring(end); //$NON-NLS-1$
			// The last '@' splits, so an '@' inside the user information stays there.
			int at = authority.lastIndexOf('@');
			if (at >= 0) {
				m_userinfo = authority.substring(0, at);
				authority = authority.substring(at + 1);
			}
			// a port follows the last ':' unless the host is a bracketed IPv6 reference
			int portColon = authority.lastIndexOf(':');
			// "[::1]:80" gives port 80. In "[::1]", the last ':' comes before ']', so there is no
			// port.
			if (portColon >= 0 && portColon > authority.lastIndexOf(']')) {
				String port = authority.substring(portColon + 1);
				authority = authority.substring(0, portColon);
				// An empty port, as in "host:", leaves the port at -1.
				if (port.length() > 0) {
					try {
						m_port = Integer.parseInt(port);
					} catch (NumberFormatException e) {
						throw new MalformedURIException("Port contains invalid digits: " + uriSpec); //$NON-NLS-1$
					}
					if (m_port < 0 || m_port > 65535)
						throw new MalformedURIException("Port out of range: " + uriSpec); //$NON-NLS-1$
				}
			}
			m_host = authority;
		}
		m_path = decodePath(rest);
		m_queryString = query;
		m_fragment = fragment;
	}

	private static boolean isScheme(String scheme) {
		// charAt(0) is safe because the caller passes a scheme only when the colon index is above
		// 0.
		if (!Character.isLetter(scheme.charAt(0)))
			return false;
		for (int i = 1; i < scheme.length(); i++) {
			char c = scheme.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
				return false;
		}
		return true;
	}

	/**
	 * Decodes percent escapes and '+' in a path. A path whose escapes are malformed is kept as
	 * written.
	 */
	private static String decodePath(String path) {
		if (path.indexOf('%') < 0 && path.indexOf('+') < 0)
			return path;
		try {
			// '+' becomes a blank and "%2F" becomes '/', so the decoded path can hold more
			// segments than the text showed.
			return URLDecoder.decode(path, "UTF-8"); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			return path;
		} catch (UnsupportedEncodingException e) {
			return path;
		}
	}

	public String getScheme() {
		return m_scheme;
	}

	public String getUserinfo() {
		return m_userinfo;
	}

	public String getHost() {
		return m_host;
	}

	public void setHost(String host) {
		m_host = host;
	}

	/**
	 * @return the port, or -1 when none is given
	 */
	public int getPort() {
		return m_port;
	}

	/**
	 * @return the decoded path, "" when there is none
	 */
	public String getPath() {
		return m_path;
	}

	/**
	 * Sets the path as it is (not encoded); null clears it.
	 */
	public void setPath(String path) {
		m_path = (path == null) ? "" : path; //$NON-NLS-1$
	}

	public String getQueryString() {
		return m_queryString;
	}

	public String getFragment() {
		return m_fragment;
	}

	/**
	 * Tells whether a host name or IPv4 address is well formed. An IPv4 address has four decimal
	 * parts of 0-255; a host name is one or more labels of letters, digits and '-' (not first or
	 * last in a label) separated by dots, with a last label that starts with a letter, and is at
	 * most 255 characters long. A bracketed IPv6 reference ("[::1]") is accepted when it holds
	 * only hex digits, ':' and '.'.
	 *
	 * @param address the host name or address to check
	 * @return true if the address is well formed
	 */
	public static boolean isWellFormedAddress(String address) {
		if (address == null)
			return false;
		String addr = address.trim();
		int len = addr.length();
		if (len == 0 || len > 255)
			return false;

		if (addr.startsWith("[")) { //$NON-NLS-1$
			if (!addr.endsWith("]") || len < 4) //$NON-NLS-1$
				return false;
			for (int i = 1; i < len - 1; i++) {
				char c = addr.charAt(i);
				if (Character.digit(c, 16) < 0 && c != ':' && c != '.')
					return false;
			}
			// Position 0 is '[', so any ':' inside passes. "[12]" has none and is rejected.
			return addr.indexOf(':') > 0;
		}

		// a fully qualified name may end in a dot
		if (addr.endsWith(".")) //$NON-NLS-1$
			addr = addr.substring(0, addr.length() - 1);
		// The limit -1 keeps empty labels. "a..b", and "a.." after one dot is stripped, yield an
		// empty label and fail.
		String[] labels = addr.split("\\.", -1); //$NON-NLS-1$
		String last = labels[labels.length - 1];
		if (last.length() == 0)
			return false;

		// An address whose last part starts with a digit is read as an IPv4 address.
		if (Character.isDigit(last.charAt(0))) {
			if (labels.length != 4)
				return false;
			for (int i = 0; i < labels.length; i++) {
				String part = labels[i];
				if (part.length() == 0 || part.length() > 3)
					return false;
				for (int j = 0; j < part.length(); j++) {
					if (!Character.isDigit(part.charAt(j)))
						return false;
				}
				// Parts are at most three digits here, so parseInt cannot overflow.
				if (Integer.parseInt(part) > 255)
					return false;
			}
			return true;
		}

		if (!Character.isLetter(last.charAt(0)))
			return false;
		for (int i = 0; i < labels.length; i++) {
			String label = labels[i];
			if (label.length() == 0 || label.startsWith("-") || label.endsWith("-")) //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			for (int j = 0; j < label.length(); j++) {
				char c = label.charAt(j);
				// The check c < 128 admits only ASCII letters and digits.
				if (c != '-' && !(c < 128 && Character.isLetterOrDigit(c)))
					return false;
			}
		}
		return true;
	}

	/**
	 * Looks for a key of the table along the path of the given URI: its path is cut back one
	 * segment at a time ("/mail/user.nsf/Inbox", "/mail/user.nsf", "/mail", "") until the table
	 * holds a URI equal to what is left.
	 *
	 * @param uri the URI whose path is searched
	 * @param table the table whose keys are looked for
	 * @return the key found, or null when no key lies on the path
	 */
	public static URI findInPath(URI uri, Map<URI, ?> table) {
		if (uri == null || table == null)
			return null;
		// Works on a copy, so the caller's URI is untouched. Query and fragment are dropped, so
		// only scheme through path must match a key.
		URI candidate = new URI(uri);
		candidate.m_queryString = null;
		candidate.m_fragment = null;
		String path = candidate.m_path;
		while (true) {
			candidate.m_path = path;
			// Returns the copy, which equals the table's key but is not the same object.
			if (table.containsKey(candidate))
				return candidate;
			if (path.length() == 0)
				return null;
			int slash = path.lastIndexOf('/');
			// "/mail/user.nsf" gives "/mail", then "". "" is tried once, then the search stops
			// with null.
			path = (slash < 0) ? "" : path.substring(0, slash); //$NON-NLS-1$
		}
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (!(object instanceof URI))
			return false;
		URI other = (URI) object;
		return equalsIgnoreCase(m_scheme, other.m_scheme)
			&& equal(m_userinfo, other.m_userinfo)
			&& equalsIgnoreCase(m_host, other.m_host)
			&& m_port == other.m_port
			&& equal(m_path, other.m_path)
			&& equal(m_queryString, other.m_queryString)
			&& equal(m_fragment, other.m_fragment);
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	private static boolean equalsIgnoreCase(String a, String b) {
		return (a == null) ? (b == null) : a.equalsIgnoreCase(b);
	}

	@Override
	public int hashCode() {
		// Scheme and host are lowercased to match equalsIgnoreCase in equals. User information,
		// query and fragment are left out, which still gives equal URIs equal hashes.
		int hash = (m_scheme == null) ? 0 : m_scheme.toLowerCase(Locale.ENGLISH).hashCode();
		hash = 31 * hash + ((m_host == null) ? 0 : m_host.toLowerCase(Locale.ENGLISH).hashCode());
		hash = 31 * hash + m_port;
		hash = 31 * hash + m_path.hashCode();
		return hash;
	}

	/**
	 * @return scheme:[//[userinfo@]host[:port]]path[?query][#fragment]
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(64);
		if (m_scheme != null)
			buffer.append(m_scheme).append(':');
		if (m_host != null) {
			buffer.append("//"); //$NON-NLS-1$
			if (m_userinfo != null)
				buffer.append(m_userinfo).append('@');
			buffer.append(m_host);
			if (m_port != -1)
				buffer.append(':').append(m_port);
		}
		buffer.append(m_path);
		if (m_queryString != null)
			buffer.append('?').append(m_queryString);
		if (m_fragment != null)
			buffer.append('#').append(m_fragment);
		return buffer.toString();
	}

	/**
	 * The URI for log messages; MappedURI adds its folder and type.
	 */
	public String toStringDebug() {
		return "URI(" + toString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
