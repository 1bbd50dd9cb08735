package com.pelrara.sync.admin.dao.exceptions;

/**
 * DAO failure type for devices; message and cause go straight to DaoException and no other state
 * is kept.
 */
public class DeviceDaoException extends DaoException {

	private static final long serialVersionUID = 7431933075797187787L;

	/**
	 * Constructor for DeviceDaoException.
	 * @param msg
	 */
	public DeviceDaoException(String msg){
		super(msg);
	}

	/**
	 * Constructor for DeviceDaoException.
	 * @param nested
	 */
	public DeviceDaoException(Throwable nested){
		super(nested);
	}

	/**
	 * Constructor for DeviceDaoException.
	 * @param msg
	 * @param nested
	 */
	public DeviceDaoException(String msg, Throwable nested){
		super(msg, nested);
	}
	
}
