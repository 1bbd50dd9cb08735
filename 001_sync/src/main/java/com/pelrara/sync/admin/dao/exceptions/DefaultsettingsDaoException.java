package com.pelrara.sync.admin.dao.exceptions;

/**
 * DAO failure type for default settings; it adds nothing beyond DaoException, so callers can catch
 * either the specific type or the base.
 */
public class DefaultsettingsDaoException extends DaoException{

	private static final long serialVersionUID = -4347978290764862217L;

	/**
	 * Constructor for DefaultsettingsDaoException.
	 * @param msg
	 */
	public DefaultsettingsDaoException(String msg){
		super(msg);
	}

	/**
	 * Constructor for DefaultsettingsDaoException.
	 * @param nested
	 */
	public DefaultsettingsDaoException(Throwable nested){
		super(nested);
	}

	/**
	 * Constructor for DefaultsettingsDaoException.
	 * @param msg
	 * @param nested
	 */
	public DefaultsettingsDaoException(String msg, Throwable nested){
		super(msg, nested);
	}

}
