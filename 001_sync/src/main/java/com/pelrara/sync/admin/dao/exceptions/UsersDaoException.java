package com.pelrara.sync.admin.dao.exceptions;

/**
 * DAO failure type for users; message, cause and error code are kept by DaoException, so it adds
 * no state of its own.
 */
public class UsersDaoException extends DaoException {

	private static final long serialVersionUID = -6320870452381725519L;

	/**
	 * Constructor for UsersDaoException.
	 * @param msg
	 */
	public UsersDaoException(String msg) {
		// There is no cause-only constructor, so wrap a cause together with a message.
		super(msg);
	}

	/**
	 * Constructor for UsersDaoException.
	 * @param msg
	 * @param nested
	 */
	public UsersDaoException(String msg, Throwable nested) {
		super(msg, nested);
	}

}
