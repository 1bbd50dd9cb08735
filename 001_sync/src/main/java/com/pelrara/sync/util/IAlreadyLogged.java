package com.pelrara.sync.util;

/**
 * Indicates that some object implements this interface
 * indicating that it is an object that was already logged
 * vs. that which is not logged
 *
 */
public  interface IAlreadyLogged {
	/**
	 * Lets callers mark an object as logged so it is not logged again.
	 */
	void setAlreadyLogged( boolean alreadyLogged );
	boolean isAlreadyLogged();
}
