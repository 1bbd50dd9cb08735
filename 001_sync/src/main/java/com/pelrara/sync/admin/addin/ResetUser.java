package com.pelrara.sync.admin.addin;

/**
 * The Reset command, handled by DeleteUser.
 */
public class ResetUser extends DeleteUser {

	public ResetUser() {
		super("Reset", "NTS_HELP_910");
	}

}
