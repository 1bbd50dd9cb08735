package com.pelrara.sync.admin.rest.api;

/**
 * 
 * RestRequestThreadLocal class stores the request context we get in the REST api.
 * Later that information can be used.
 * 
 */

public class RestRequestThreadLocal {

	/**
	 * Each thread lazily gets its own default context on first get, so getTravelerRestContext
	 * never returns null unless null was stored with set.
	 */
	private static final ThreadLocal<TravelerRestContext> travelerThreadLocal = new ThreadLocal<TravelerRestContext>() {
		@Override
		protected TravelerRestContext initialValue(){
			return new TravelerRestContext();
		}
	};
	
	/** Get the request context data from the stored thread local */
	public static TravelerRestContext getTravelerRestContext() {
		return travelerThreadLocal.get();
	}

	/** set the request context data in the thread local */
	public static void setTravelerRestContext(TravelerRestContext travelerRestCxt) {
		// Clears any context left over from an earlier request on this pooled thread before
		// storing the new one.
		travelerThreadLocal.remove();
		travelerThreadLocal.set(travelerRestCxt);
	}

	/** Destroy the thread local */
	public static void destroy() {
		// Must run at the end of each request; otherwise the next request on the same pooled
		// thread sees this context.
		travelerThreadLocal.remove();
	}
}
