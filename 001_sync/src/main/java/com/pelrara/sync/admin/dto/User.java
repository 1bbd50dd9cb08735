package com.pelrara.sync.admin.dto;

import java.io.Serializable;

/**
 * A user of the server as the admin API lists it. The bean names are the internal (database
 * column) names; UserAPI exposes them under the REST names.
 */
public class User implements Serializable {

	/**
	 * Instances serialized with another value cannot be read back, so keep it as long as stored or
	 * transferred users of this layout must be read.
	 */
	private static final long serialVersionUID = -3385094614733560821L;

	private String username;
	/**
	 * accountid reads 0 when never set.
	 */
	private long accountid;
	private String fullname;
	/**
	 * The user state as stored in the ustate column or item.
	 */
	private int ustate;
	private String fmailserver;
	private String fmailfile;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public long getAccountid() {
		return accountid;
	}
	public void setAccountid(long accountid) {
		this.accountid = accountid;
	}

	public String getFullname() {
		return fullname;
	}
	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public int getUstate() {
		return ustate;
	}
	public void setUstate(int ustate) {
		this.ustate = ustate;
	}

	public String getFmailserver() {
		return fmailserver;
	}
	public void setFmailserver(String fmailserver) {
		this.fmailserver = fmailserver;
	}

	public String getFmailfile() {
		return fmailfile;
	}
	public void setFmailfile(String fmailfile) {
		this.fmailfile = fmailfile;
	}

	@Override
	public String toString() {
		// Null strings print as the text null, while accountid and ustate print as decimals.
		StringBuilder builder = new StringBuilder(256);
		builder.append("User [username="); //$NON-NLS-1$
		builder.append(username);
		builder.append(", accountid="); //$NON-NLS-1$
		builder.append(accountid);
		builder.append(", fullname="); //$NON-NLS-1$
		builder.append(fullname);
		builder.append(", ustate="); //$NON-NLS-1$
		builder.append(ustate);
		builder.append(", fmailserver="); //$NON-NLS-1$
		builder.append(fmailserver);
		builder.append(", fmailfile="); //$NON-NLS-1$
		builder.append(fmailfile);
		builder.append(']');
		return builder.toString();
	}
}
