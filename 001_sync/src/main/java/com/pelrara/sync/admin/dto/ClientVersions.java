package com.pelrara.sync.admin.dto;

import java.io.Serializable;
import java.util.Arrays;

/**
 * POJO representing ClientVersions parameters
 */
public class ClientVersions implements Serializable {

	private static final long serialVersionUID = 2362199329790853144L;
	protected int clienttype;
	protected String version;
	protected String[] assignmentlist;
	protected short defaultstate;
	
	
	/**
	 * @return value of clienttype property.
	 */
	public int getclienttype() {
		return clienttype;
	}

	/**
	 * @param value - set the ClientVersions clienttype property value.
	 */
	public void setclienttype(int value) {
		this.clienttype = value;
	}

	/**
	 * @return value of version property or empty string if its null.
	 */
	public String getversion() {
		// Null is reported as an empty string, but equals, hashCode and toString still see the raw
		// null.
		return (version == null ? "" : version);
	}

	/**
	 * @param value - set the ClientVersions version property value.
	 */
	public void setversion(String value) {
		this.version = value;
	}

	/**
	 * @return value of assignmentlist property.
	 */
	public String[] getassignmentlist() {
		// The stored array is returned as is, so changes by the caller alter this object.
		return assignmentlist;
	}

	/**
	 * @param value - set the ClientVersions assignmentlist property value.
	 */
	public void setassignmentlist( final String[] value ) {
		this.assignmentlist = value;
	}
	
	/**
	 * @return value of defaultstate property.
	 */
	public short getdefaultstate() {
		return defaultstate;
	}
	
	/**
	 * @param defaultstate - set the ClientVersions defaultstate property value.
	 */
	public void setdefaultstate(final short defaultstate) {
		this.defaultstate = defaultstate;
	}
	 
	/**
	 * Uses the array's contents, not its identity, to stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + defaultstate;
		result = prime * result + clienttype;
		result = prime * result + Arrays.hashCode(assignmentlist);
		result = prime * result
				+ ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ClientVersions)) {
			return false;
		}
		ClientVersions other = (ClientVersions) obj;
		if (defaultstate != other.defaultstate) {
			return false;
		}
		if (clienttype != other.clienttype) {
			return false;
		}
		// Compares element by element; two null arrays are equal.
		if (!Arrays.equals(assignmentlist, other.assignmentlist)) {
			return false;
		}
		if (version == null) {
			if (other.version != null) {
				return false;
			}
		} else if (!version.equals(other.version)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(512);
		builder.append("ClientVersions [clienttype=").append(clienttype)
				.append(", version=").append(version).append(
						", assignmentlist=").append(
						Arrays.toString(assignmentlist));
		builder.append(", defaultstate=").append(defaultstate);
		builder.append(']');
		return builder.toString();
	}
}
