/*
 * Checked exception carrying an optional integer error code, extending Exception directly rather
 * than DaoException. Only the message-and-code constructor and setErrCode change the code.
 */
package com.pelrara.sync.admin.dao.exceptions;

public class PushStatusException extends Exception
{
	private static final long serialVersionUID = 6577626523094715472L;
	
	/**
	 * Stays 0 unless set by the (String, int) constructor or setErrCode.
	 */
	private int errCode = 0;

	public PushStatusException(String msg)
	{
		super(msg);
	}

	public PushStatusException(Throwable nested)
	{
		super(nested);
	}

	public PushStatusException(String msg, Throwable nested)
	{
		super(msg, nested);
	}
	
	public PushStatusException(String msg, int errCode){
	    super(msg);
	    this.errCode = errCode;
	}

	/**
     * @param errCode the errCode to set
     */
    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

	/**
     * @return the errCode
     */
    public int getErrCode() {
        return errCode;
    }

}
