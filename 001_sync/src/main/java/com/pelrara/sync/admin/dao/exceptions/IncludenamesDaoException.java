package com.pelrara.sync.admin.dao.exceptions;

/**
 * DAO failure type for include names; it only forwards message and cause to DaoException and keeps
 * no state of its own.
 */
public class IncludenamesDaoException extends DaoException{

	private static final long serialVersionUID = -931952223011809784L;

	/**
	 * Constructor for IncludenamesDaoException.
	 * @param msg
	 */
	public IncludenamesDaoException(String msg){
		super(msg);
	}

	/**
	 * Constructor for IncludenamesDaoException.
	 * @param nested
	 */
	public IncludenamesDaoException(Throwable nested){
		super(nested);
	}

	/**
	 * Constructor for IncludenamesDaoException.
	 * @param msg
	 * @param nested
	 */
	public IncludenamesDaoException(String msg, Throwable nested){
		super(msg, nested);
	}

}
