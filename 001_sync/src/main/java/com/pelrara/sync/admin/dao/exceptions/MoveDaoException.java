package com.pelrara.sync.admin.dao.exceptions;

/**
 * DAO failure type for moves; unlike its siblings it can also carry an error code, stored through
 * DaoException.
 */
public class MoveDaoException extends DaoException{

	private static final long serialVersionUID = -5878996528263299473L;

	/**
	 * Constructor for MoveDaoException.
	 * @param msg
	 */
	public MoveDaoException(String msg){
		super(msg);
	}
	
	/**
     * Constructor for MoveDaoException.
     * @param msg
     * @param errorCode
     */
    public MoveDaoException(String msg, int errorCode) {
        super(msg);
        // The code is kept in the base class, so it is read back through DaoException rather than
        // a field here.
        super.setErrCode(errorCode);
    }

	/**
	 * Constructor for MoveDaoException.
	 * @param nested
	 */
	public MoveDaoException(Throwable nested){
		super(nested);
	}

	/**
	 * Constructor for MoveDaoException.
	 * @param msg
	 * @param nested
	 */
	public MoveDaoException(String msg, Throwable nested){
		super(msg, nested);
	}

}
