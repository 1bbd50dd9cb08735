package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides a static interface for a semaphore like (or Microsoft Win32 API Event)
 * functionality.  Please note that a global map (hash map) that is STATIC is
 * used in this implementation and so is NOT persistent across server reboots.  It
 * is therefore a concious decision that we don't serialize this global map.
 *
 */
public class Events implements Serializable, Cloneable {
	/* 
	 * Private Data Members
	 */
	private static final long serialVersionUID = -6648653789758794844L;
	/**
	 * Signal states are 0 and 1; waitSignal treats only SIGNALED as done, and nothing here resets
	 * a signaled event back to non-signaled.
	 */
	private static final int NON_SIGNALED = 0;
	private static final int SIGNALED = 1;
	private static final int INFINITE_TIMEOUT = -1;
	protected static     final String LS = System.getProperty( "line.separator" );
	/**
	 * Static, so every Events instance shares one map; compound steps lock on this map so
	 * check-then-act sequences stay atomic.
	 */
	private static		 final Map<String, SignalValues> events = Collections.synchronizedMap( 
								new HashMap<String, SignalValues>() );
	
	/* 
	 * Method Name:  clone
	 * Description: Ensure thread safety during cloning
	 *
	 * @return Object
	 */
	@Override
	public Object clone() {
		Events s = null;
		try {
			// The map is static, so a clone shares it with the original; the lock only orders the
			// clone with map updates.
			synchronized( events ) {
				s = (Events) super.clone();
			}
		}
		catch( CloneNotSupportedException e ) {
			if ( XLog.isLoggable( XLog.SEVERE ) )
				XLog.zIMPLerror( "com.pelrara.sync.util", "Events", "clone", 89, 0, e );
		}
		// Returns null if cloning fails after the error is logged.
		return s;
	}
	/* 
	 * Method Name:  anyActiveSignals
	 * Description: Returns whether any event objects currently exist
	 *
	 * @return boolean
	 */
	public boolean anyActiveSignals() {
		boolean anyActive;
		synchronized( events ){
			anyActive = !events.isEmpty();
		}
		return( anyActive );
	}
	/* 
	 * Method Name:  create
	 * Description:  Creates an event object of purpose and purpose only.  The
	 * signal count is set to one as the current thread will be using it.  The
	 * signal state is set to non-signaled.  If the record already exists, it is
	 * opened instead (incrementing its signal count) and that object is returned.
	 */
	public SignalValues create( String eventName ) {
		SignalValues sigVal = null;
		synchronized( events ) {
			// that event already exists
			if( events.containsKey( eventName ) ) 
				sigVal = open( eventName );
			else {
				// A new entry starts with count 1 for the calling thread and is non-signaled.
				sigVal = new SignalValues();
				sigVal.setSignalCount( 1 );
				sigVal.setSignalState( NON_SIGNALED );
				events.put( eventName, sigVal );
			}
		}
		return( sigVal );
	}
	/* 
	 * Method Name:  open
	 * Description:  Opens an existing event object.  Opening an event will increment 
	 * a signal counter (one-up) so that when calling release, the current use count
	 * will be decremented (one-down).  Note that if the object does not exist when
	 * the open is called, then the create method will be called.  
	 *
	 * @param - String eventName
	 * @return - SignalValues sigVal
	 */
	public SignalValues open( String eventName ) {
		// open and create call each other, but each only calls the other on the branch the other
		// does not take, so the recursion stops after one step.
		SignalValues sigVal = null;
		synchronized( events ) {
			// A missing name creates the entry with count 1 rather than returning null.
			if( events.containsKey( eventName ) ) {
				sigVal = events.get( eventName );
				if( null != sigVal ) {
					// increment the current signal count
					sigVal.setSignalCount( sigVal.getSignalCount() + 1 );
					events.put( eventName, sigVal );
				}
			}
			// about to create it
			else
				sigVal = create( eventName );
		}
		return( sigVal );
	}
	/* 
	 * Method Name:  release
	 * Description:  Release is used to decrement the current signal count indicating
	 * that the object is no longer used by this thread.  When the event object's
	 * count goes to zero, the object should be removed.
	 *
	 * @param - String eventName
	 */
	public void release( String eventName ) {
		SignalValues sigVal = null;
		synchronized( events ) {
			// An unknown name is ignored; a count of 1 removes the entry, so the next create
			// starts fresh and non-signaled.
			if( events.containsKey( eventName ) ) {
				sigVal = events.get( eventName );
				if( null != sigVal ) {
					// decrement only if it is GT 1
					if( 1 < sigVal.getSignalCount() ) {
						sigVal.setSignalCount( sigVal.getSignalCount() - 1 );
						events.put( eventName, sigVal );
					}
					// make sure that it was actually the only signal count remaining
					else if( 1 == sigVal.getSignalCount() )
						events.remove( eventName );
				}
			}
		}
	}
	/*
	 * Method Name:  set
	 * Description:  Sets the signaled state of the event object.
	 *
	 * @param - String eventName
	 */
	public void set( String eventName ) {
		// Like the other mutators, this runs under the map lock so the check and get see
		// the same map state.
		synchronized( events ) {
		if( events.containsKey( eventName ) ) {
			// check to see if the object exists
			SignalValues sigVal = events.get( eventName );
			// Setting a name that does not exist yet does nothing, so a waiter on that name keeps
			// waiting for create.
			if( null != sigVal ) {
				sigVal.setSignalState( SIGNALED );
				events.put( eventName, sigVal );
			}
		}
		}
	}
	/* 
	 * Method Name:  waitSignal
	 * Description:  Returns false if the map does not contain the object or
	 * returns when the event is signaled.  Note that if the timeout is set 
	 * infinite (-1) and the event is not signaled this function could wait forever.
	 *
	 * @param - String eventName, int timeout, int timeInterval
	 * @return - boolean blSignaled
	 */
	public boolean waitSignal( String eventName, int timeout, int timeInterval ) {
		boolean blSignaled = false;
		// With an infinite timeout, timeLeft stays 1000 and is never reduced, so only a signal or
		// removal ends the loop.
		int timeLeft = 1000;
		// reset our real timeout
		if( INFINITE_TIMEOUT != timeout )
			timeLeft = timeout;
		// The loop ends when the event is released, when the time left drops below zero, or when
		// it is signaled.
		while( events.containsKey( eventName ) ) {
			// Strictly below zero, so one more check runs after the time is used up: timeout 100
			// with interval 50 checks at 0, 50 and 100 ms.
			if ( timeLeft < 0 )
				break;
			SignalValues sigVal = events.get( eventName );
			if( null == sigVal )
				break;
			if( SIGNALED == sigVal.getSignalState() ) {
				blSignaled = true;
				break;
			}
			try {
				// An interrupt is swallowed and the loop continues; the time still counts down.
				Thread.sleep( timeInterval );
			}
			catch( Exception e ) {}
			// preserve infinite timeouts
			if( INFINITE_TIMEOUT != timeout )
				timeLeft -= timeInterval;
		}
		return( blSignaled );
	}
	/* 
	 * Method Name:  getCopyOfEvents
	 * Description:  Returns a shallow copy of the current map
	 *
	 * @return - Map<String, SignalValues>
	 */
	public Map<String, SignalValues> getCopyOfEvents() {
		synchronized( events ) {
			// Copy is made under the lock so iteration in printAll cannot hit a concurrent change;
			// the SignalValues objects are shared, not copied.
			return( new HashMap<String, SignalValues>( events ) );
		}
	}
	/* 
	 * Method Name:  printAll
	 * Description:  Prints out all of the currently active event objects
	 *
	 * @return - String
	 */
	public String printAll() {
		StringBuilder myContents = new StringBuilder( 64 );
		if( anyActiveSignals() ) {
	        // Works on a copy, so entries released after the emptiness check are still printed, or
	        // the list may come out empty.
	        Map<String, SignalValues> eventsCopy = getCopyOfEvents();
	        Set<Map.Entry<String, SignalValues>> mapEntries = eventsCopy.entrySet();
	        Iterator<Map.Entry<String, SignalValues>> setIt = mapEntries.iterator();
	        while( setIt.hasNext() ) {
		        Map.Entry<String, SignalValues> mapEntry = setIt.next();
		        String strKey = mapEntry.getKey();
		        SignalValues sigVal = mapEntry.getValue();
		        myContents.append( "The Event Name  = " + strKey + LS );
		        myContents.append( "The Event State = " + sigVal.getSignalState() + LS );
		        myContents.append( "The Event Count = " + sigVal.getSignalCount() + LS + LS );
	       }
		}
		else
			myContents.append( "There are no active Events available." + LS );
		return( myContents.toString() );
	}
    
}
