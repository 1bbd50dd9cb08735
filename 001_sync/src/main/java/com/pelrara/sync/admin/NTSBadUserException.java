/*
 * Exception for a user problem that can carry the set of ambiguous user names behind it; a null
 * set means no list was given, which hasAmbigousUsersList reports and toString leaves out.
 */
package com.pelrara.sync.admin;

import java.util.Set;

public class NTSBadUserException extends Exception {

	Set<String> ambigousUsers = null;
	private static final long serialVersionUID = 13726477634L; 
	
	public NTSBadUserException() {
		super();
	}

	public NTSBadUserException(String message) {
		super(message);
	}
	
	public NTSBadUserException(String message, Set<String> newAmbigousUsers) {
		super(message);
		// The caller's set is stored by reference, so later changes to it show in getAmbigousUsers
		// and toString.
		this.ambigousUsers = newAmbigousUsers;
	}
	
	public boolean hasAmbigousUsersList() {
		return ambigousUsers != null;
	}
	
	public Set<String> getAmbigousUsers() {
		return ambigousUsers;
	}
	
	public void setAmbigousUsers(Set<String> newAmbigousUsers) {
		this.ambigousUsers = newAmbigousUsers;
	}
	
	@Override
	public String toString() {
		return super.toString() + (
					(ambigousUsers != null) ? " List Ambigous users=" + ambigousUsers.toString() : ""
				);
	}
}
