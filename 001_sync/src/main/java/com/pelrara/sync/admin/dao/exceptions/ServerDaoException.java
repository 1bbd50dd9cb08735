package com.pelrara.sync.admin.dao.exceptions;

/**
 * DAO failure type for servers; message, cause and error code are kept by DaoException, so it adds
 * no state of its own.
 */
public class ServerDaoException extends DaoException {

	private static final long serialVersionUID = 3407512893675139002L;

	/**
	 * Constructor for ServerDaoException.
	 * @param msg
	 */
	public ServerDaoException(String msg) {
		// None of these constructors sets an error code, so getErrCode() returns 0 until
		// setErrCode is called.
		super(msg);
	}

	/**
	 * Constructor for ServerDaoException.
	 * @param nested
	 */
	public ServerDaoException(Throwable nested) {
		super(nested);
	}

	/**
	 * Constructor for ServerDaoException.
	 * @param msg
	 * @param nested
	 */
	public ServerDaoException(String msg, Throwable nested) {
		super(msg, nested);
	}

}
