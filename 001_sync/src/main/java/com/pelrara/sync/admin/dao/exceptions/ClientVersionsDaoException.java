package com.pelrara.sync.admin.dao.exceptions;

/**
 * DAO failure type for client versions; all three constructors forward to DaoException unchanged,
 * so it carries no extra fields.
 */
public class ClientVersionsDaoException extends DaoException
{
	
	private static final long serialVersionUID = 760299282006031812L;

	/**
	 * Constructor for ClientVersionsDaoException.
	 * @param msg
	 */
	public ClientVersionsDaoException(String msg)
	{
		super(msg);
	}


	/**
	 * Constructor for ClientVersionsDaoException.
	 * @param nested
	 */
	public ClientVersionsDaoException(Throwable nested)
	{
		super(nested);
	}
	/**
	 * Constructor for ClientVersionsDaoException.
	 * @param msg
	 * @param nested
	 */
	public ClientVersionsDaoException(String msg, Throwable nested){
		super(msg, nested);
	}
}
