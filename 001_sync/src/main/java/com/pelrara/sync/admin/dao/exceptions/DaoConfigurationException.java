package com.pelrara.sync.admin.dao.exceptions;

/**
 * Raised when the DAO configuration (the persistent store behind the DAO factory) cannot be
 * shut down. It is unchecked: the servlet guards every shutdown step of its destroy with it,
 * including steps that do not declare it.
 */
public class DaoConfigurationException extends RuntimeException {

	/**
	 * Changing this value stops earlier serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 1846270983475121304L;

	/**
	 * Constructor for DaoConfigurationException.
	 * @param msg
	 * @param nested
	 */
	public DaoConfigurationException(String msg, Throwable nested) {
		super(msg, nested);
	}

}
