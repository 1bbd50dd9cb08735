package com.pelrara.sync.admin.dao.exceptions;

/**
 * Base type of the admin DAO failures. Besides the message and cause it carries an error code,
 * which the REST resources return to the client (for example 102 for a bad parameter, 2 for an
 * unknown user, 500 for a server error). Zero means no code was set.
 */
public class DaoException extends Exception {

	private static final long serialVersionUID = -2154388046524787219L;

	/**
	 * Set by setErrCode, or by subclasses such as MoveDaoException through their constructors.
	 */
	private int errCode = 0;

	/**
	 * Constructor for DaoException.
	 * @param msg
	 */
	public DaoException(String msg) {
		super(msg);
	}

	/**
	 * Constructor for DaoException.
	 * @param nested
	 */
	public DaoException(Throwable nested) {
		super(nested);
	}

	/**
	 * Constructor for DaoException.
	 * @param msg
	 * @param nested
	 */
	public DaoException(String msg, Throwable nested) {
		super(msg, nested);
	}

	/**
	 * @param errCode the errCode to set
	 */
	public void setErrCode(int errCode) {
		// The value is not checked and any int is kept. Setting 0 makes it read back as no code
		// set.
		this.errCode = errCode;
	}

	/**
	 * @return the errCode
	 */
	public int getErrCode() {
		// Returns 0 unless setErrCode or a subclass constructor set a code. Callers that send it
		// as the REST error code should treat 0 as unset.
		return errCode;
	}
}
