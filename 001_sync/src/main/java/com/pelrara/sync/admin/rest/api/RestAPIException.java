/*
 * Checked exception carrying an integer error code beside the message and cause; the code stays 0
 * until setErrCode is called.
 */
package com.pelrara.sync.admin.rest.api;

public class RestAPIException extends Exception {

	private static final long serialVersionUID = -2897450052136483622L;
	private int errCode;

	public RestAPIException() {
		super();		
	}
	
	public RestAPIException(String errDesc){
		super(errDesc);
	}
	
	public RestAPIException(String errDesc, Throwable throwable){
		super(errDesc, throwable);
	}
	

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}
	
	public int getErrCode() {
		return errCode;
	}
}
