package com.pelrara.sync.admin.dao.exceptions;

/**
 * DAO failure type for approved apps; it only forwards message and cause to DaoException and adds
 * no state of its own.
 */
public class ApprovedAppsDaoException  extends DaoException
{
	private static final long serialVersionUID = 8598030618196601700L;

	/**
	 * Constructor for ApprovedAppsDaoException.
	 * @param nested
	 */
	public ApprovedAppsDaoException(Throwable nested){
		super(nested);
	}

	/**
	 * Constructor for ApprovedAppsDaoException.
	 * @param msg
	 * @param nested
	 */
	public ApprovedAppsDaoException(String msg, Throwable nested){
		super(msg, nested);
	}

	/**
	 * Constructor for ApprovedAppsDaoException.
	 * @param msg
	 */
	public ApprovedAppsDaoException(String msg){
		super(msg);
	}

}
