package com.pelrara.sync.dca.dispatch;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadNamer;
import com.pelrara.sync.util.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.domino.Name;
import lotus.domino.NotesException;

/**
 * Static holder of the native access and of the per-thread dispatch data.
 */

public final class Dispatch {

	private static NativeAccess nativeAccess = null;
	private static Object nativeAcessUpdateSync = new Object();
	
	private static Integer groupSyncRunCount = 0;
	private static Integer checkNullFolderSyncRunCount = 0;

	// Standard component name.
	private static final String COMPONENT_NAME = "Dispatch";

	private final static Properties fqdnToDominoMap = new Properties();
	private final static Properties dominoToFqdnMap = new Properties();
	
	private static boolean binHTTP = false;

	private static Integer constantUNIDsMigrationCount = 0;
	
	/**
	 * HashMap of obtained DispatchThreadData objects
	 * 
	 * o-- the key is the Thread object
	 * o-- the value is the DispatchThreadData object
	 */
	private static final Map<Thread, DispatchThreadData> threadToDispatchThreadDataMap = new HashMap<Thread, DispatchThreadData>();
	
	/**
	 * Not instantiable; all members are static
	 */
	private Dispatch() {
	}

	/**
	 * Report and drop the data of threads that did not release it before shutdown,
	 * then close the native DLL
	 */
	public static void shutdown() {
		try {
			synchronized ( threadToDispatchThreadDataMap ) {
				if( threadToDispatchThreadDataMap.isEmpty() ) {
						// do nothing, everyone is gone
				} else {
					Iterator<Thread> itThreads = threadToDispatchThreadDataMap.keySet().iterator();
					while( itThreads.hasNext() ) {
						Thread t = itThreads.next();
						String threadName = t.getName();
						DispatchThreadData dtData = null;
						try {
							// Threads whose names start with these prefixes are left in the map
							// and only noted at FINEST; every other thread is removed through the
							// iterator and reported as an error with its stack.
							if( true == threadName.startsWith( "LogNsf" ) ||
									true == threadName.startsWith( "AuditNsf" ) ||
									true == threadName.startsWith( "UsageNsf" ) ||
									true == threadName.startsWith( "FC-Dumper-Thread" ) ) {
								if( XLog.isLoggable( XLog.FINEST ) ) {
									XLog.zIMPLfinest( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "shutdown", 89, 0, "Thread " + threadName + " was not shutdown yet, but it should be after this check");
								}
							} else {
								dtData = threadToDispatchThreadDataMap.get( t );
								// Removal goes through the iterator so the keySet walk can go on
								// without a ConcurrentModificationException; the map lock is held
								// for the whole walk.
								itThreads.remove();

								if( XLog.isLoggable( XLog.SEVERE ) ) {
									XLog.zIMPLerror( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "shutdown", 98, 0, "Thread " + threadName + " was not shutdown properly by calling destroyData().  DispatchThreadData: " + dtData + ".  Thread details:\n" + ThreadPool.getThreadStack( threadName ) );
								}
							}
						} catch( Exception e ) {
							if( XLog.isLoggable( XLog.SEVERE ) ) {
								XLog.zIMPLerror( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "shutdown", 106, 0, "Exception trying to check thread " + threadName + " with DispatchThreadData (" + dtData + ") for having not been shutdown properly", e );
							}
						}
					}
				}
			}
		} catch( Exception e ) {
			if( XLog.isLoggable( XLog.SEVERE ) ) {
				XLog.zIMPLerror( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "shutdown", 118, 0, "Exception trying to check threads for having not been shutdown properly", e );
			}
		}
		
		// The native DLL is closed only after the thread map is swept, and only when native access
		// was started; with no native access, shutdown only sweeps the map.
		if( null != getNativeAccess() ) {
			getNativeAccess().closeDll();
		}
	}

	/**
	 * Find out what the canonical form of a server name is.
	 *
	 * @param server	Server name to fix
	 */
	public static String fixServerName( String server ) {
		
		if( null == server || server.isEmpty() ) {
			return "";
		} else {
			String retval = server;
			
			// Names already in canonical "CN=" form are returned unchanged without touching the
			// caches.
			if ( !server.startsWith( "CN=" ) ) {
				String s = fqdnToDominoMap.getProperty( server );
				if ( s == null ) {
					// A name without '/' is treated as a host name and resolved through native
					// access; both maps are filled so later lookups in either direction skip the
					// native call.
					if( server.indexOf( '/' ) == -1 ) {
						if( null != Dispatch.nativeAccess ) {
							s = Dispatch.nativeAccess.getServerName( server );
							if( s != null && !s.isEmpty() ) {
								fqdnToDominoMap.setProperty( server, s );
								dominoToFqdnMap.setProperty( s, server );
							}
						}
					} else {
						try {
							DispatchThreadData dtData = Dispatch.getDispatchThreadData();
							// A name containing '/' is canonicalized through a Notes Name object;
							// only the forward map is filled here.
							Name n = dtData.getNotesSessionEither().createName( retval );
							if ( n != null ) {
								s = n.getCanonical();
								if( s != null ) {
									fqdnToDominoMap.setProperty( server, s );
								}
								// The Name object is recycled once its canonical form is read, to
								// release the native handle behind it.
								ContentStore.recycleDominoObject( n );
							}
						} catch ( NotesException e ) {
							if ( XLog.isLoggable( XLog.SEVERE ) ) {
								XLog.zIMPLerror( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "fixServerName", 180, 0, e );
							}
						}
					}
				}
				// When nothing resolves, the input is returned as given rather than "".
				if ( s != null ) {
					retval = s;
				}
			}
			
			return retval;
		}
	}

	/**
	 * Function to get the internet (DNS) form of a server name, or a fake one
	 * built from the name parts when no address is known
	 */
	public static final String fixServerNameToDNS(String server) {
		
		// Unlike fixServerName, empty or null input yields null here, and every failure path also
		// returns null.
		if( null == server || server.isEmpty() ) {
			return null;
		} else {
			// by default, return null as the name
			String ret = null;

			String serverCanonical = null;

			try {
				DispatchThreadData dtData = Dispatch.getDispatchThreadData();
				
				// Convert the name to its canonical form unless it already is
				if(!server.startsWith("CN=")) {
					// Retrieve a full canonical notes name
					Name serverN = dtData.getNotesSessionEither().createName(server);
					serverCanonical = serverN.getCanonical();
					ContentStore.recycleDominoObject( serverN );
					serverN = null;
					if( null == serverCanonical || serverCanonical.isEmpty() ) {
						if( XLog.isLoggable( XLog.FINE ) ) {
							XLog.zIMPLfine( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "fixServerNameToDNS", 216, 0, "Could not find a canonical name for server name " + server );
						}
						return ret;
					} else {
						// From here on the canonical name is both the reverse-map key and the name
						// handed to native access.
						server = serverCanonical;
					}
				}
				
				ret = Dispatch.dominoToFqdnMap.getProperty(server);
				if (ret == null) {
					// getNativeAccess() is not checked for null here; a failure anywhere in this
					// try is logged and null is returned.
					ret = getNativeAccess().getServerIPAddress( server, true );
					// if the native access could not get the IP address, then fake a domain name
					if( null == ret || ret.isEmpty() ) {
						// When no address is known a made-up dotted name is used, and it is cached
						// in both maps like a real address so later calls return it without
						// another native lookup.
						ret = Dispatch.generateFakeIPName(server);
					}

					if( null != ret && !ret.isEmpty() ) {
						dominoToFqdnMap.setProperty(server, ret);
						fqdnToDominoMap.setProperty(ret, server);
					}
				}
			} catch ( Exception e) {
				if ( XLog.isLoggable( XLog.SEVERE ) ) {
					XLog.zIMPLerror( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "fixServerNameToDNS", 243, 0, "Error trying to fix " + server, e );
				}
			}
			return ret;
		}
	}
	
	/**
	 *  if the ip address could not be found from the domino directory, then fake the
	 *   ip address by joining the name parts with dots.  Falls back to "A.B.C.D"
	 *
	 * @param serverName Server name to translate to a canonical, maybe FQDN, versions
	 * @return the generated internet-style server name
	 */
	public static String generateFakeIPName( String serverName ) throws NotesException {
		
		String retStr = null;
		StringBuilder full  = null;
		
		DispatchThreadData dtData = Dispatch.getDispatchThreadData();
		// Each non-empty name part is appended, joined by dots; for example common "mail1", OU1
		// "east" and O "acme" give "mail1.east.acme".
		Name nm = dtData.getNotesSessionEither().createName( serverName );
		if( null != nm ) {

			full = new StringBuilder( "" );
			String temp = nm.getCommon(); 
			// Empty parts are skipped, so missing org units add no empty dot segments.
			full = full.append( "".equals( temp ) ? "" : temp );
							
			temp = nm.getOrgUnit1();
			full = full.append( "".equals( temp ) ? "" : "." + temp );
								
			temp = nm.getOrgUnit2();
			full = full.append( "".equals( temp ) ? "" : "." + temp );
								
			temp = nm.getOrgUnit3();
			full = full.append( "".equals( temp ) ? "" : "." + temp );
								
			temp = nm.getOrgUnit4();
			full = full.append( "".equals( temp ) ? "" : "." + temp );
							
			temp = nm.getOrganization();
			full = full.append( "".equals( temp ) ? "" : "." + temp );
			
			retStr = full.toString();
			full = null;

			ContentStore.recycleDominoObject( nm );
			nm = null;

		} else {
			// Used only when createName returns null; slashes in the normalized name become dots,
			// and if normalization also fails the fixed "A.B.C.D" is returned.
			String normalizedName = StringUtil.normalizeCanonicalAddress( serverName );
			if( null != normalizedName ) {
				retStr = normalizedName.replace( '/', '.' );
			} else {
				retStr = "A.B.C.D";
			}
		}
		
		if( XLog.isLoggable( XLog.FINEST ) ) {
			XLog.zIMPLfinest( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "generateFakeIPName", 287, 0, "generated server name (internet format) is " + retStr );
		}

		return retStr;
	}
	
	/**
	 * Get the DispatchThreadData object owned by this thread.  If the object has already been created, 
	 * 	all calls after the creation will return the existing object
	 * 
	 * @return the DispatchThreadData object owned by this thread
	 */
	public static DispatchThreadData getDispatchThreadData() {
		Thread currThread = Thread.currentThread();
		DispatchThreadData dtData = null;
		boolean isDtDataNew = false;
		
		synchronized ( threadToDispatchThreadDataMap ) {
			dtData = threadToDispatchThreadDataMap.get( currThread );

			// Creation happens under the map lock, so two calls from the same thread never create
			// two objects and a thread's first call always gets the object it stored.
			if( null == dtData ) {
				isDtDataNew = true;
				dtData = new DispatchThreadData();
				threadToDispatchThreadDataMap.put( currThread, dtData );
			}
		}
		
		// check to see if this thread is prohibited from getting dispatch thread data
		if( true == isDtDataNew && !"".equals( Configuration.NTS_DISPATCH_THREADS_PROHIBITED_REGEX.getString() ) ) {
			Pattern threadsProhibitedPattern = ConfigurationPatternCache.getInstance().getPattern( Configuration.NTS_DISPATCH_THREADS_PROHIBITED_REGEX, true );
			if( null != threadsProhibitedPattern ) {
				String threadName = currThread.getName();
				if( null != threadName && !threadName.isEmpty() ) {
					Matcher m = threadsProhibitedPattern.matcher( threadName );
					// find() is used, so the regex matches anywhere in the thread name unless it
					// is anchored.
					if( m.find() ) {
						if( XLog.isLoggable( XLog.SEVERE ) ) {
							XLog.zIMPLerror( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "getDispatchThreadData", 335, 0, "Thread " + threadName + " should never be calling getDispatchThreadData() based on the regular expression " + threadsProhibitedPattern + " from " + Configuration.NTS_DISPATCH_THREADS_PROHIBITED_REGEX.getNotesIniName() + ".  This will most likely cause an error on shutdown indicating that Dispatch was not cleaned up properly.  You need to open a PMR for this issue.", new Exception( "check the caller" ) );
						}
					}
				}
			}
		}
		
		return dtData;
	}
	
	/**
	 * look up the DispatchThreadData of the current thread without creating it
	 * 
	 * @return null if thread data not found
	 */
	public static DispatchThreadData lookupDispatchThreadData() {
		Thread currThread = Thread.currentThread();
		DispatchThreadData dtData = null;
		
		synchronized ( threadToDispatchThreadDataMap ) {
			dtData = threadToDispatchThreadDataMap.get( currThread );
		}
		
		return dtData;
	}
	
	/**
	 * Get the list of DispatchThreadData objects owned by this thread id.
	 * 
	 * @param threadId the thread identifier to match
	 * @return the DispatchThreadData objects owned by the given thread id
	 */
	public static List<DispatchThreadData> getDispatchThreadData( long threadId ) {
		// The id is turned into a 4-digit hex string because ThreadPool matches threads by that
		// form; several map entries may match, so a list is returned, empty when none do.
		String tid = ThreadNamer.getHexThreadId( threadId, 4 );
		
		List<DispatchThreadData> dtList = new ArrayList<DispatchThreadData>();
		
		synchronized ( threadToDispatchThreadDataMap ) {
			Iterator<Thread> itThreads = threadToDispatchThreadDataMap.keySet().iterator();
			while ( itThreads.hasNext() ) {
				Thread t = itThreads.next();
				if ( ThreadPool.getInstance().isMatchingThreadId( t, tid ) ) {
					dtList.add( threadToDispatchThreadDataMap.get( t ) );
				}
			}
		}
		
		return dtList;
	}
	
	/**
	 * destroy the data associated with the executing thread
	 * 
	 */
	public static void destroyDispatchThreadData() {
		Thread currThread = Thread.currentThread();
		DispatchThreadData dtData = null;
		
		synchronized ( threadToDispatchThreadDataMap ) {
			// The entry is removed before destroyData() runs, so code called during destruction
			// that asks for data gets a fresh object, which the loop below then removes and
			// destroys.
			dtData = threadToDispatchThreadDataMap.remove( currThread );
		}
		
		if( null == dtData ) {
			if( XLog.isLoggable( XLog.FINEST ) ) {
				XLog.zIMPLfinest( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "destroyDispatchThreadData", 399, 0, "No Dispatch Thread Data to destroy for thread " + currThread );
			}
		} else {
			// destroying may recreate the data, so repeat a few times
			int count = 0;
			// The loop runs destroyData() at most three times (count 1, 2, 3); if the data is
			// still recreated after that, the last removed object is dropped without being
			// destroyed.
			while( null != dtData && ++count < 4 ) {
				dtData.destroyData();
				synchronized ( threadToDispatchThreadDataMap ) {
					dtData = threadToDispatchThreadDataMap.remove( currThread );
				}
			}
		}
	}
	
	/**
	 * output status data
	 * 
	 * @param tellCmd the command from which to output the formated string
	 */
	public static void printStatus( AbstractAddinCommand tellCmd ) {
		tellCmd.printMessage( "########## Dispatch (" + new Date() + ") ##########" );
		
		tellCmd.printMessage( "Description: List of the data stored on each thread.  This is used for internal processing by Level 3." );
		tellCmd.flushOutputStream();
		
		List<String> sortedSet = new ArrayList<String>();
		long timeStart = System.currentTimeMillis();
		
		// Only the status strings are built under the lock; sorting and printing happen after it
		// is released so slow output does not block other threads getting their data.
		synchronized ( threadToDispatchThreadDataMap ) {
			tellCmd.printMessage( "--- Dispatch Thread Data Details (" + new Date() + ") ---" );
			tellCmd.flushOutputStream();

			timeStart = System.currentTimeMillis();

			Iterator<Thread> itThreads = threadToDispatchThreadDataMap.keySet().iterator();
			while ( itThreads.hasNext() ) {
				Thread t = itThreads.next();
				DispatchThreadData dtd = threadToDispatchThreadDataMap.get( t );
				if( null != dtd ) {
					sortedSet.add( dtd.getStatusString( t ) );
				}
			}
		}

		long timeElapsed = System.currentTimeMillis() - timeStart;
		timeStart = System.currentTimeMillis();
		if( XLog.isLoggable( XLog.FINEST ) ) {
			XLog.zIMPLfinest( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "printStatus", 452, 0, "Took " + timeElapsed + "ms to build the list of thread status strings" );
		}
		
		String msg = "";
		try {
			// A failed sort is reported and the list is printed in its current order.
			Collections.sort( sortedSet );
		} catch( Exception e ) {
			msg = "Exception sorting the output, so the output will be unsorted";
			if( XLog.isLoggable( XLog.FINE ) ) {
				XLog.zIMPLfine( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "printStatus", 462, 0, msg, e );
			}
			tellCmd.printMessage( "Exception sorting the output, so the output will be unsorted" );
		}
		timeElapsed = System.currentTimeMillis() - timeStart;
		timeStart = System.currentTimeMillis();
		if( XLog.isLoggable( XLog.FINEST ) ) {
			XLog.zIMPLfinest( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "printStatus", 467, 0, "Took " + timeElapsed + "ms to sort the list of thread status strings" );
		}

		Iterator<String> iterStrings = sortedSet.iterator();
		while( iterStrings.hasNext() ) {
			tellCmd.printMessage( iterStrings.next() );
		}
		
		timeElapsed = System.currentTimeMillis() - timeStart;
		if( XLog.isLoggable( XLog.FINEST ) ) {
			XLog.zIMPLfinest( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "printStatus", 476, 0, "Took " + timeElapsed + "ms to output the sorted set of thread status strings" );
		}

		tellCmd.printMessage( "" );
		tellCmd.printMessage( "--- Dispatch Thread Data FQDN to Domino Name Map (" + new Date() + ") ---" );
		tellCmd.flushOutputStream();		
		// The FQDN maps are Properties, which are synchronized tables, so they are read here
		// without the thread map lock.
		Set<Object> keys = fqdnToDominoMap.keySet();
		for ( Object key : keys ) {
			tellCmd.printMessage( "\t" + key + "=" + fqdnToDominoMap.get( key ) );
		}
		
		tellCmd.printMessage( "" );
		tellCmd.printMessage( "--- Dispatch Thread Data Domino Name to FQDN Map (" + new Date() + ") ---" );
		tellCmd.flushOutputStream();
		keys = dominoToFqdnMap.keySet();
		for ( Object key : keys ) {
			tellCmd.printMessage( "\t" + key + "=" + dominoToFqdnMap.get( key ) );
		}
	}
	
	/**
	 * @return the reference to native access, or null if it is not started
	 */
	public static NativeAccess getNativeAccess() {
		return Dispatch.nativeAccess;
	}
	
	/**
	 * 
	 * @return true if the running agent is in HTTP 
	 */
	public static boolean isInHTTP() {
		return Dispatch.binHTTP;
	}

	/**
	 * to tell if the native access is crashing
	 * 
	 * @return true if the native access has reported a crash
	 */
	public static boolean isCrashing() {
		if( null != Dispatch.nativeAccess && Dispatch.nativeAccess.isCrashing() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * is the process agent trying to quit?  this is the call to make when the
	 * 	Dispatch class needs to find out if other threads are trying to shutdown
	 * 
	 * @return true if the native access says that the process should quit
	 */
	public static boolean isQuitRequested() {
		if( null != Dispatch.nativeAccess && Dispatch.nativeAccess.processShouldQuit( true ) ) {
			return true;
		} else {
			return false;
		}		
	}

	/**
	 * is the process trying to quit?
	 * 
	 * @param isForceUpdate true forces a new search to be done against the Notes process object for a quit request flag condition (expensive call), false allows for faster tests
	 * @return true if the native access says that the process should quit
	 */
	public static boolean isQuitRequested( boolean isForceUpdate ) {
		if( null != Dispatch.nativeAccess && Dispatch.nativeAccess.processShouldQuit( isForceUpdate ) ) {
			return true;
		} else {
			return false;
		}		
	}

	/**
	 * set the inside HTTP flag
	 * 
	 * @param inHTTP
	 */
	public static void setInHttp( boolean inHTTP ) {
		Dispatch.binHTTP = inHTTP;
	}
	
	/**
	 * assign the native access object (should only be used in a JUnit test)
	 * 
	 * @param na the desired instance of native access
	 */
	public static void setNativeAccessJUnit( NativeAccess na ) {
		// Writes to nativeAccess go through this lock, but reads elsewhere do not take it.
		synchronized ( Dispatch.nativeAcessUpdateSync ) {
			Dispatch.nativeAccess = na;
		}
	}
	
	/**
	 * Shuts down the native access, releasing this thread's data before and after.
	 * The wait time is only logged.
	 */
	public static void shutdownNativeAccess( final long msTimeToWait ) {
		if( XLog.isLoggable( XLog.FINEST ) ) {
			XLog.zIMPLentering( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "shutdownNativeAccess", 554, 0, "Wait up to " + msTimeToWait + "ms" );
		}
		
		long timeStart = System.currentTimeMillis();

		if( null != Dispatch.nativeAccess ) {
			// This thread's data is released both before and after the native shutdown, since the
			// shutdown itself may create new thread data for the calling thread.
			Dispatch.destroyDispatchThreadData();

			Dispatch.nativeAccess.shutdown();
			
			Dispatch.destroyDispatchThreadData();
		}

		if( XLog.isLoggable( XLog.FINEST ) ) {
			XLog.zIMPLexiting( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "shutdownNativeAccess", 566, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms" );
		}
	}

	/**
	 * Starts the native access
	 */
	public static void startupNativeAccess( boolean inHttpServer ) throws CAFException {
		if( XLog.isLoggable( XLog.FINEST ) ) {
			XLog.zIMPLentering( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "startupNativeAccess", 581, 0, "inHttpServer=" + inHttpServer );
		}
		
		try {
			if( false == inHttpServer ) {
				MainTaskUtil.setInitializationStatusMessage( null, true );
			}
			
				// ensure that the getInstance() call does not get used by any other thread
			synchronized( nativeAcessUpdateSync ) {
				// The instance is created once under the lock; startup below runs outside it, so
				// concurrent callers may both see it uninitialized and call startup.
				if( null == nativeAccess ) {
					nativeAccess = NativeAccess.getInstance();
				}
			}
			
			if( false == nativeAccess.isInitialized() ) {
				nativeAccess.startup( inHttpServer );
			}
			
			// Re-checked after startup: a failed start clears nativeAccess under the lock so the
			// next call obtains a fresh instance, and a CAFException is thrown carrying the
			// startup status code.
			if( false == nativeAccess.isInitialized() ) {
				int startupNotesErrorCode = nativeAccess.getStartupNotesErrorCode();
				if( XLog.isLoggable( XLog.SEVERE ) ) {
					XLog.zIMPLerror( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "startupNativeAccess", 624, 0, "ESM_DCA_601", startupNotesErrorCode );
				}
				CAFException cafEx = new CAFException( "startup::Init DLL Error RC="
						+ nativeAccess.getStartupStatusCode() );
				cafEx.setComponentName( Dispatch.COMPONENT_NAME );
				
				synchronized( nativeAcessUpdateSync ) {
					nativeAccess = null;
				}
				throw cafEx;
			} else {
				if( XLog.isLoggable( XLog.FINEST ) ) {
					XLog.zIMPLfinest( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "startupNativeAccess", 617, 0, "Successful Init DLL" );
				}
			} // if error
		} catch ( CAFException cafEx ) {
			// CAFException is rethrown as is so the wrapping below applies only to other
			// exceptions.
			throw cafEx;
		} catch ( Exception ex ) {
			String msg = MsgResource.getMessage( "ESM_DCA_601", ex.toString() );

			if( XLog.isLoggable( XLog.SEVERE ) ) {
				XLog.zIMPLerror( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "startupNativeAccess", 649, 0, msg, ex );
			}
			CAFException cafEx = new CAFException( "startup::Init DLL Exception", ex );
			cafEx.setComponentName( Dispatch.COMPONENT_NAME );
			throw cafEx; 
		} finally {
			if( XLog.isLoggable( XLog.FINEST ) ) {
				XLog.zIMPLexiting( "com.pelrara.sync.dca.dispatch", Dispatch.COMPONENT_NAME, "startupNativeAccess", 658, 0 );
			}
		}
	}
	
	/**
	 * Admits a caller only while the running count is below the configured limit; each true result
	 * must be paired with one decGroupCount() or the slot stays taken.
	 */
	public static boolean incGroupCount() {
		boolean bWasIncremented = false;
		
		synchronized ( Dispatch.class ) {
			// A limit of 0 or less admits no caller at all.
			if( Configuration.NTS_GROUPS_MIGRATION_COUNT.getInt() > Dispatch.groupSyncRunCount.intValue() ) {
				bWasIncremented = true;
				Dispatch.groupSyncRunCount++;
				Stats.inc("DCA.Groups.Run.Count");
			}
		}
		
		return bWasIncremented;
	}
	
	/**
	 * Decrements without checking, so a call not paired with a successful incGroupCount() can push
	 * the count below zero and raise the effective limit.
	 */
	public static void decGroupCount() {
		synchronized ( Dispatch.class ) {
			Stats.dec("DCA.Groups.Run.Count");
			Dispatch.groupSyncRunCount--;
		}
	}
	
	/**
	 * Same limit-and-pair rule as incGroupCount, for the null-folder check count and its
	 * statistic.
	 */
	public static boolean incCheckNullFolders() {
		boolean bWasIncremented = false;
		
		synchronized ( Dispatch.class ) {
			if( Configuration.NTS_FOLDER_NULL_PROCESS_COUNT.getInt() > Dispatch.checkNullFolderSyncRunCount.intValue() ) {
				bWasIncremented = true;
				Dispatch.checkNullFolderSyncRunCount++;
				Stats.inc("DB.Folders.Check.Repair.User.Current");
			}
		}
		
		return bWasIncremented;
	}
	
	public static void decCheckNullFolders() {
		synchronized ( Dispatch.class ) {
			Stats.dec("DB.Folders.Check.Repair.User.Current");
			Dispatch.checkNullFolderSyncRunCount--;
		}
	}

	/**
	 * Same limit-and-pair rule, but no statistic is kept for this count.
	 */
	public static boolean incConstantUNIDsMigrationCount() {
		synchronized ( Dispatch.class ) {
			if( Configuration.NTS_FOLDER_MIGRATE_TO_CONSTANT_UNIDS.getInt() > Dispatch.constantUNIDsMigrationCount.intValue() ) {
				Dispatch.constantUNIDsMigrationCount++;
				return true;
			} else {
				return false;
			}
		}
	}

	public static void decConstantUNIDsMigrationCount() {
		synchronized ( Dispatch.class ) {
			Dispatch.constantUNIDsMigrationCount--;
		}
	}
}
