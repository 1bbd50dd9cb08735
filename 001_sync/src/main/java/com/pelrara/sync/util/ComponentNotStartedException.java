package com.pelrara.sync.util;

import com.pelrara.sync.db.PersistenceException;

/**
 * This exception is thrown when a component is not started enough to deliver
 * the service it is being asked to deliver.<br/><br/>
 */
public class ComponentNotStartedException extends SyncException {
	private static final long serialVersionUID = -1304844108940041547L;
	
	/**
	 * Defaults to false for constructors that do not take a logging flag.
	 */
	private boolean m_logError;
	
	public ComponentNotStartedException() {
		super();
	}
	
	public ComponentNotStartedException(String s) {
		super(s);
	}

	/**
	 * @param s detailed message about the failure
	 * @param logError boolean flag - true if the exception should be logged, false otherwise
	 */
	public ComponentNotStartedException(String s, boolean logError) {
		super(s);
		
		m_logError = logError;
	}

	public ComponentNotStartedException(String s, Throwable t) {
		super(s, t);
	}
	
	/**
	 * @param s detailed message about the failure
	 * @param t the root cause of the failure
	 * @param logError boolean flag - true if the exception should be logged, false otherwise
	 */
	public ComponentNotStartedException(String s, Throwable t, boolean logError) {
		super(s, t);
		
		m_logError = logError;
	}
	
	/**
	 * @param cause the cause of this exception
	 * @param logError boolean flag - true if the exception should be logged, false otherwise
	 */
	public ComponentNotStartedException(PersistenceException cause, boolean logError) {
		// These two overloads pass an empty message, so callers depend on the cause for detail.
		super("", cause);
		
		m_logError = logError;
	}
	
	/**
	 * @param cause the cause of this exception
	 * @param logError boolean flag - true if the exception should be logged, false otherwise
	 */
	public ComponentNotStartedException(DBConnectionsAllUsedException cause, boolean logError) {
		super("", cause);
		
		m_logError = logError;
	}

	/**
	 * @return true if the exception should be logged
	 */
	public boolean shouldLogError() {
		return m_logError;
	}
}
