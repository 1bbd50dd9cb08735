package com.pelrara.sync.admin.dao.exceptions;

/**
 * DAO failure type for exclude names; it only forwards message and cause to DaoException and keeps
 * no state of its own.
 */
public class ExcludenamesDaoException extends DaoException{

	private static final long serialVersionUID = 588817893634161368L;

	/**
	 * Constructor for ExcludenamesDaoException.
	 * @param msg
	 */
	public ExcludenamesDaoException(String msg){
		super(msg);
	}

	/**
	 * Constructor for ExcludenamesDaoException.
	 * @param nested
	 */
	public ExcludenamesDaoException(Throwable nested){
		super(nested);
	}

	/**
	 * Constructor for ExcludenamesDaoException.
	 * @param msg
	 * @param nested
	 */
	public ExcludenamesDaoException(String msg, Throwable nested){
		super(msg, nested);
	}

}
