package com.pelrara.sync.util;

import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.InternetCertificate;
import com.pelrara.sync.servlet.NameLookup;

import java.io.PrintStream;
import java.net.IDN;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.mail.internet.InternetAddress;

import org.apache.commons.codec.binary.Base32;

/**
 * Process-wide singleton cache of address lookups, keyed three ways so that a canonical name, an
 * internet address or the original lookup string all reach the same shared record list. It also
 * acts as a WallClock alarm target that expires entries by age. All reads and writes of the map
 * happen while holding a lock on the map itself.
 */
public class AddressCacheManager implements WallClock.Alarmable {

	// used by encode/decodeILNTMailSubstitution
	public static final String ILNT_ADDRESS_SUBSTITUTION_NON_INTERNET_BASE64 = "@lnt.noninternet.sub";
	/**
	 * The marker is compared in lower case in decodeILNTMailSubstitution, so it must stay all
	 * lower case. If it had an upper case letter, no encoded address would ever be recognized and
	 * decoded.
	 */
	public static final String ILNT_ADDRESS_SUBSTITUTION_NON_INTERNET_BASE32 = "@lnt32.noninternet.sub";

	// used by the address cache name lookup
	private String[] lookupNamespaces = null;
	/**
	 * The '(' here is 0x28, the same value reset() assigns before it reads the configured flags.
	 */
	private char lookupFlags = '('; // used by the address cache name lookup
	private String[] lookupItems = null; // used by the address cache name lookup
	private String[] lookupItemsCanonical = null; // used by doLookup
	private String[] lookupItemsInternet = null; // used by doLookup
	private String[] lookupItemsUnique = null; // used by the address cache name lookup

	// counters shown by printStatus
	private long countRemovedEntriesByCount = 0;
	private long countRemovedEntriesByTime = 0;

	private static final String ALARM_NAME = "ExpireAddressCache";

	/**
	 * The cache itself. Access to it is synchronized on the map.<br>
	 * <br>
	 * The Map key is one of the following:<br>
	 * (1) the normalized lookup string<br>
	 * (2) the normalized canonical name, if found<br>
	 * (3) the internet address (from the return information of the lookup)
	 */
	private final Map<String,List<CacheRecord>> cache = new HashMap<String,List<CacheRecord>>();
	
	/**
	 * Built eagerly when the class loads. The constructor calls reset(), so configuration is read
	 * and the expiry alarm is registered at class load time.
	 */
	private static final AddressCacheManager instance = new AddressCacheManager();

	private AddressCacheManager() {
		reset();
	}

	public static AddressCacheManager getInstance() {
		return instance;
	}
	
	/**
	 * Reloads every lookup setting from configuration, empties the cache, zeroes the removal
	 * counters and registers the expiry alarm again. Callers can use it to apply configuration
	 * changes at runtime.
	 */
	public void reset() {	
		this.lookupNamespaces = null;
		this.lookupFlags = 0x28;
		this.lookupItems = null;
		this.lookupItemsCanonical = null;
		this.lookupItemsInternet = null;
		this.lookupItemsUnique = null;

		this.countRemovedEntriesByCount = 0;
		this.countRemovedEntriesByTime = 0;

		// Fields outside the map are assigned without the lock. Only the map is guarded by the
		// lock on the map.
		synchronized (this.cache) {
			this.cache.clear();
		}

		Stats.setStat("AddressCache.Count", 0);
		
		// set up namespaces and flags
		final String s = Configuration.NTS_ADDRESSCACHE_LOOKUP_NAMESPACE.getString();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.util", "AddressCacheManager",
					"reset", 240, 0, Configuration.NTS_ADDRESSCACHE_LOOKUP_NAMESPACE.name() + " from config = " + s);
		}

		// split apart the namespaces at the commas
		StringTokenizer st = new StringTokenizer( s, "," );
		// Tokens that are blank after trimming, and repeats, are dropped. For "a, b,,a" the result
		// is {"a","b"}, and the first occurrence keeps its position.
		List<String> namespaceList = new ArrayList<String>();
		
		// add each one to an ArrayList but don't duplicate (order is important)
		while ( st.hasMoreTokens() )
		{
			String field = st.nextToken().trim();
			if ( !field.isEmpty() && !namespaceList.contains( field ) )
			{
				namespaceList.add( field );
			}
		}

		// This value is used as the namespace order for every nameLookup made by
		// getAddressCacheLookupResults.
		this.lookupNamespaces = namespaceList.toArray(new String[0]);

		// The integer is narrowed to a char, so only its low 16 bits are kept before it is passed
		// as lookup flags.
		this.lookupFlags = (char)Configuration.NTS_ADDRESSCACHE_LOOKUP_FLAGS.getInt();
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.util", "AddressCacheManager",
					"reset", 255, 0, Configuration.NTS_ADDRESSCACHE_LOOKUP_FLAGS.name() + " from config = " + (int)this.lookupFlags);
		}
		
		// set up items to return for each resultset (and remove duplicates)
		// first, do the canonical names
		final String s2 = Configuration.NTS_ADDRESSCACHE_LOOKUP_ITEMS_CANONICAL.getString();
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.util", "AddressCacheManager",
					"reset", 258, 0, Configuration.NTS_ADDRESSCACHE_LOOKUP_ITEMS_CANONICAL.name() + " from config = " + s2);
		}

		// split apart the items at the commas
		st = new StringTokenizer( s2, "," );
		List<String> itemsListCanonical = new ArrayList<String>();
		
		// add each one to an ArrayList but don't duplicate
		while ( st.hasMoreTokens() )
		{
			String field = st.nextToken().trim();
			if ( !field.isEmpty() && !itemsListCanonical.contains( field ) )
			{
				itemsListCanonical.add( field );
			}
		}
		
		// doLookup walks this array in order and keeps the first well-formed CN it finds, so
		// earlier items take priority.
		this.lookupItemsCanonical = itemsListCanonical.toArray(new String[0]);
		
		// do the internet emails
		final String s3 = Configuration.NTS_ADDRESSCACHE_LOOKUP_ITEMS_INTERNET.getString();
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.util", "AddressCacheManager",
					"reset", 275, 0, Configuration.NTS_ADDRESSCACHE_LOOKUP_ITEMS_INTERNET.name() + " from config = " + s3);
		}

		// split apart the items at the commas
		st = new StringTokenizer( s3, "," );
		List<String> itemsListInternet = new ArrayList<String>();
		
		// add each one to an ArrayList but don't duplicate
		while ( st.hasMoreTokens() )
		{
			String field = st.nextToken().trim();
			if ( !field.isEmpty() && !itemsListInternet.contains( field ) )
			{
				itemsListInternet.add( field );
			}
		}
		
		// doLookup keeps the first non-empty value from these items, in this order.
		this.lookupItemsInternet = itemsListInternet.toArray(new String[0]);
		
		// do the unique items
		final String s4 = Configuration.NTS_ADDRESSCACHE_LOOKUP_UNIQUEITEMS.getString();
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.util", "AddressCacheManager",
					"reset", 292, 0, Configuration.NTS_ADDRESSCACHE_LOOKUP_UNIQUEITEMS.name() + " from config = " + s4);
		}

		// split apart the items at the commas
		st = new StringTokenizer( s4, "," );
		List<String> itemsListUnique = new ArrayList<String>();
		
		// add each one to an ArrayList but don't duplicate
		while ( st.hasMoreTokens() )
		{
			String field = st.nextToken().trim();
			if ( !field.isEmpty() && !itemsListUnique.contains( field ) )
			{
				itemsListUnique.add( field );
			}
		}
		
		// These items go to nameLookup as the unique-items argument, separate from the full item
		// list.
		this.lookupItemsUnique = itemsListUnique.toArray(new String[0]);
		
		// Add all the fields together
		// Note that some of the items may appear twice.
		itemsListCanonical.addAll(itemsListInternet);
		// The same item can appear more than once in lookupItems when it is listed in more than
		// one setting. No deduplication is done after merging.
		itemsListCanonical.addAll(itemsListUnique);

		// Add the database name item
		itemsListCanonical.add( "$$DBName" );

		// Add the full name item
		itemsListCanonical.add( "FullName" );

		// Add the alternate full name item
		itemsListCanonical.add( "AltFullName" );
		
		// Add the mail domain item
		itemsListCanonical.add( "MailDomain" );
		
		// doLookup depends on the four fixed items added above: MailDomain, $$DBName and
		// AltFullName are read from every result by those names.
		this.lookupItems = itemsListCanonical.toArray(new String[0]);

		// let the WallClock alarm registered to remove enteries at the configured interval.
		WallClock.getInstance().addAlarm(ALARM_NAME,
				60 * Configuration.NTS_ADDRESSCACHE_EXPINTERVAL.getInt(),
				this);

		if (XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.util", "AddressCacheManager",
					"reset", 317, 0,
					"Address Cache Manager is enabled.  Objects expire after "
							+ Configuration.NTS_ADDRESSCACHE_LIFETIME.getInt()
							+ " minutes.  Expiration checks at "
							+ Configuration.NTS_ADDRESSCACHE_EXPINTERVAL.getInt()
							+ " minute intervals.  Maximum entries in the cache is set to "
							+ Configuration.NTS_ADDRESSCACHE_MAX_ENTRIES.getInt());
		}
	}
	
	public String getCanonicalName( String inputAddr, boolean bReturnEmptyOnFailure, String statLookupOriginator ) {
		return getCanonicalName( inputAddr, false, bReturnEmptyOnFailure, statLookupOriginator );
	}
	
	/**
	 * This method will take in an address and return the canonical address.
	 * It will first check the cache to see if the result is cached and 
	 * return the cached data from the address cache. If the address does not exist in the cache 
	 * then it will perform a lookup. <br>
	 * 
	 * @param inputAddr
	 * @param bReturnEmptyOnFailure if true, return an empty string instead of the <tt>inputAddr</tt> if <tt>getCanonicalName</tt> failed to find the answer
	 * @param bLookupAlreadyCanonical if true, act as if the inputAddr is not canonical
	 */
	public String getCanonicalName( String inputAddr, boolean bLookupAlreadyCanonical, boolean bReturnEmptyOnFailure, String statLookupOriginator ) {
		// Used only to time the FINEST exit logs.
		long startTime = System.currentTimeMillis();
		
		// Do not bother parsing null, empty, or blank strings
		if ( null == inputAddr || inputAddr.isEmpty() || inputAddr.trim().isEmpty() )
		{
			// When the flag is false, null input returns null.
			return bReturnEmptyOnFailure ? "" : inputAddr;
		}
		else if ( isDominoCanonicalAddress( inputAddr ) && !bLookupAlreadyCanonical )
		{
			// Just return canonical addresses. There is no point in parsing information if they already in the needed format.
			
			if ( XLog.isLoggable( XLog.FINEST ) )
			{
				XLog.zIMPLexiting( "com.pelrara.sync.util", "AddressCacheManager",
						"getCanonicalName", 373, 0, "input address=" + inputAddr, "bReturnEmptyOnFailure=" + bReturnEmptyOnFailure, "rv=" + inputAddr, "found in cache? N/A", "lookup rc=N/A", System.currentTimeMillis() - startTime + "ms" );
			}
			
			return inputAddr;
		}
		
		// Process the address to look up the optimal canonical name
		String workingAddr = inputAddr.trim();

		// If it is an internet address, get just the email part
		if ( isInternetAddress( workingAddr ) )
		{
			try
			{
				InternetAddress inetAddr = new InternetAddress( inputAddr, false );
				workingAddr = inetAddr.getAddress();
			}
			catch ( Exception e )
			{
				// this is an invalid internet address, so return whatever is needed
				final String rv = bReturnEmptyOnFailure ? "" : workingAddr;
				
				if ( XLog.isLoggable( XLog.FINEST ) )
				{
					XLog.zIMPLexiting( "com.pelrara.sync.util", "AddressCacheManager",
							"getCanonicalName", 392, 0, "input address=" + inputAddr, "bReturnEmptyOnFailure=" + bReturnEmptyOnFailure, "rv=" + workingAddr, "found in cache? N/A", "lookup rc=N/A", System.currentTimeMillis() - startTime + "ms" );
				}
				
				return rv;
			}
		}
		else
		{
			// if address contains "@", treat the address before "@" as a Domino name
			final int indexOfAt = workingAddr.indexOf( (int)'@' );
			if ( 0 <= indexOfAt )
			{
				// Only the first '@' counts here. For "Jane Doe/Org@Domain" the lookup string
				// becomes "Jane Doe/Org".
				workingAddr = workingAddr.substring( 0, indexOfAt );
			}
			
			// if the address appears to be in the form "CN=..." without the server in the CN,
			// remove the CN
			if ( 3 < workingAddr.length() && workingAddr.toLowerCase( Locale.ENGLISH ).startsWith( "cn=" ) && -1 == workingAddr.indexOf( (int)'/', 3 ) )
			{
				workingAddr = workingAddr.substring( 3 );
			}
		}
		
		// Input such as "@Domain" leaves an empty lookup string after the cut above, so it is
		// treated as a failure.
		if ( null == workingAddr || workingAddr.isEmpty() || workingAddr.trim().isEmpty() )
		{
			if ( XLog.isLoggable( XLog.FINEST ) )
			{
				XLog.zIMPLexiting( "com.pelrara.sync.util", "AddressCacheManager",
						"getCanonicalName", 418, 0, "input address=" + inputAddr, "working address=" + workingAddr, "bReturnEmptyOnFailure=" + bReturnEmptyOnFailure, "rv=" + (bReturnEmptyOnFailure ? "" : inputAddr), "found in cache? N/A", "lookup rc=N/A", System.currentTimeMillis() - startTime + "ms" );
			}
			
			return bReturnEmptyOnFailure ? "" : inputAddr;
		}
			
		// doLookup handles all the cache 
		// retrieval/updating/error handling
		final LookupResult lr = doLookup( workingAddr, statLookupOriginator, "AddressCache.Hit.Canonical", "AddressCache.Missed.Canonical" );
		final String retAddr;
		
		// Handle the return value
		if ( null == lr.record.canonicalName )
		{
			retAddr = bReturnEmptyOnFailure ? "" : inputAddr;
		}
		else
		{
			// If a different domain is part of the canonical name, it will be added
			if ( null != lr.record.domain && !lr.record.domain.isEmpty() && Configuration.NTS_ADDRESSCACHE_CN_WITH_DOMAIN.getBoolean() )
			{
				retAddr = lr.record.canonicalName + "@" + lr.record.domain; 
			}
			else
			{
				retAddr = lr.record.canonicalName;
			}
		}
		
		if ( XLog.isLoggable( XLog.FINEST ) )
		{
			XLog.zIMPLexiting( "com.pelrara.sync.util", "AddressCacheManager",
					"getCanonicalName", 454, 0, "input address=" + inputAddr, "lookup string=" + workingAddr, "bReturnEmptyOnFailure=" + bReturnEmptyOnFailure, "rv=" + retAddr, "found in cache? " + lr.foundInCache, "lookup rc=" + (lr.foundInCache ? "N/A" : lr.rc), System.currentTimeMillis() - startTime + "ms" );
		}
		
		return retAddr;
	}
	
	/**
	 * Takes a comma or semicolon separated list of addresses, converts each one with
	 * getInternetAddress and returns them joined by ", ".<br>
	 */
	public String getInternetAddresses( String users, boolean bAddDisplayName, boolean bRemoveExistingDisplayName, boolean bReturnEmptyOnFailure, boolean bEncodeNonInternetAddress, String statLookupOriginator ) {
		if ( null != users && !users.isEmpty() )
		{
			StringBuilder sbNewVal = new StringBuilder( users.length() );
			// simpleEncode runs before the tokenizer splits on ',' and ';', and simpleDecode runs
			// on each piece afterwards. This is presumably done so separators inside a single
			// address survive the split, so the encode/decode pairing must stay intact.
			StringTokenizer st = new StringTokenizer( ConvertTSSMime.simpleEncode( users ), ",;", false );
			while ( st.hasMoreTokens() )
			{
				final String _user = st.nextToken();
				
				final String normalizedUser = getInternetAddress(
						 _user,
						 bAddDisplayName,
						 bRemoveExistingDisplayName,
						 bReturnEmptyOnFailure,
						 bEncodeNonInternetAddress,
						 statLookupOriginator );
				// A null result from getInternetAddress (for example when the token is null-like)
				// falls back to the original token.
				if ( null == normalizedUser )
				{
					sbNewVal.append( ConvertTSSMime.simpleDecode( _user ) );
				}
				else
				{
					sbNewVal.append( ConvertTSSMime.simpleDecode( normalizedUser ) );
				}
				sbNewVal.append( ", " );
			}

			// remove trailing comma and space
			if ( 1 < sbNewVal.length() )
			{
				sbNewVal.setLength( sbNewVal.length() - 2 );
			}
			
			// The builder is empty when every token was a separator (for example ",;"). In that
			// case the input is returned as it was.
			if ( 0 < sbNewVal.length() )
			{
				return sbNewVal.toString();
			}
			else
			{
				return users;
			}
		}
		else
		{
			// The caller's null or empty value is returned as given unless empty was requested.
			return bReturnEmptyOnFailure ? "" : users;
		}
	}

	public String getInternetAddress( String inputAddr, boolean bAddDisplayName, boolean bRemoveExistingDisplayName, boolean bReturnEmptyOnFailure, boolean bEncodeNonInternetAddress, String statLookupOriginator ) {
		return getInternetAddress( inputAddr, false, bAddDisplayName, bRemoveExistingDisplayName, bReturnEmptyOnFailure, bEncodeNonInternetAddress, statLookupOriginator );
		
	}
	
	/**
	 * This method will take in an address and return the Internet email address. <br>
	 *
	 * @param inputAddr
	 * @param bAddDisplayName
	 * @param bRemoveExistingDisplayName
	 * @param bReturnEmptyOnFailure
	 * @param bEncodeNonInternetAddress if true, an address without an internet address is encoded into a temporary internet address
	 * @param bLookupAlreadyInternet if true, act as if the inputAddr is not internet
	 */
	public String getInternetAddress( String inputAddr, boolean bLookupAlreadyInternet, boolean bAddDisplayName, boolean bRemoveExistingDisplayName, boolean bReturnEmptyOnFailure, boolean bEncodeNonInternetAddress, String statLookupOriginator ) {
		// Used only to time the FINEST exit logs.
		long startTime = System.currentTimeMillis();
		
		// Do not bother parsing null, empty, or blank strings
		if ( null == inputAddr || inputAddr.isEmpty() || inputAddr.trim().isEmpty() )
		{
			return bReturnEmptyOnFailure ? "" : inputAddr;
		}
		else
		{
			final boolean isInputAddrInternetAddress = isInternetAddress( inputAddr ); 
			// An address that is already internet style skips the cache completely. Only IDN
			// domain encoding and optional display name removal are applied.
			if ( isInputAddrInternetAddress && !bLookupAlreadyInternet )
			{
				// Just return internet addresses. There is no point in parsing information if they already in the needed format.
				// Accept the inputAddr as is and return it
				
				// may need to encode the internet address for domains that have unicode characters
				String rv = encodeInternetAddressForIDN( inputAddr, false );

				// IF the address has changed based on the above encoding
				final boolean isEncoded = !inputAddr.equals(rv);

				// remove the display name if requested
				if ( bRemoveExistingDisplayName )
				{
					rv = StringUtil.removeDisplayName( rv );
				}
				
				if ( XLog.isLoggable( XLog.FINEST ) )
				{
					XLog.zIMPLexiting( "com.pelrara.sync.util", "AddressCacheManager",
							"getInternetAddress", 600, 0, isEncoded ? "internet input address encoded" : "internet input address", "rv=" + rv, System.currentTimeMillis() - startTime + "ms" );
				}
				
				return rv;
			}
			
			// trim the input address and start getting the email
			String workingAddr = inputAddr.trim();
			
			// If the internet address is valid, just get the email address
			if ( !isInputAddrInternetAddress )
			{
				// Don't parse Internet addresses, just the Domino ones
				int indexLastAt = workingAddr.lastIndexOf( '@' );
				
				while ( 0 <= indexLastAt )
				{
					// Every pass shortens the string, so the loop always ends. "a@b@c" tries
					// "a@b", then "a", and then stops because no '@' is left.
					workingAddr = workingAddr.substring( 0, indexLastAt );

					// either the substring of what is found before the last "@" is not an internet address, so look again at the last "@"
					if ( !isInternetAddress( workingAddr ) )
					{
						indexLastAt = workingAddr.lastIndexOf( '@' );
					}
					// or it is and no work needs to be done, so return it and don't look anything up
					else if ( !bLookupAlreadyInternet )
					{
						// may need to encode the internet address for domains that have unicode characters
						String rv = encodeInternetAddressForIDN( workingAddr, false );
						
						if ( bRemoveExistingDisplayName )
						{
							rv = StringUtil.removeDisplayName( rv );
						}
						
						if ( XLog.isLoggable( XLog.FINEST ) )
						{
							XLog.zIMPLexiting( "com.pelrara.sync.util", "AddressCacheManager",
									"getInternetAddress", 633, 0, "input address=" + inputAddr, "rv=" + rv, System.currentTimeMillis() - startTime + "ms" );
						}
						
						return rv;
					}
					else
					{
						// A lookup was forced, so the loop stops with the internet address as the
						// lookup string instead of returning it.
						break;
					}
				}

				// if the address appears to be in the form "CN=..." without the server in the CN,
				// remove the CN
				if ( 3 < workingAddr.length() && workingAddr.toLowerCase( Locale.ENGLISH ).startsWith( "cn=" ) && -1 == workingAddr.indexOf( (int)'/', 3 ) )
				{
					workingAddr = workingAddr.substring( 3 );
				}
			}
			// Since at this point it's an internet address and the record is being forced to be looked up,
			// remove the display name for the working address
			else
			{
				// Reached only when a lookup was forced on an address that is already internet
				// style. The cache keys use the bare address, so the display name is removed
				// first.
				workingAddr = StringUtil.removeDisplayName( workingAddr );
			}
			
			// An input that is only "@..." segments ends up empty here and is treated as a failed
			// lookup.
			if ( null == workingAddr || workingAddr.isEmpty() || workingAddr.trim().isEmpty() )
			{
				if ( XLog.isLoggable( XLog.FINEST ) )
				{
					XLog.zIMPLexiting( "com.pelrara.sync.util", "AddressCacheManager",
							"getInternetAddress", 651, 0, "input address=" + inputAddr, "working address=" + workingAddr, "bReturnEmptyOnFailure=" + bReturnEmptyOnFailure, "rv=" + (bReturnEmptyOnFailure ? "" : inputAddr), "found in cache? N/A", "lookup rc=N/A", System.currentTimeMillis() - startTime + "ms" );
				}
				
				return bReturnEmptyOnFailure ? "" : inputAddr;
			}
			
			// doLookup handles all the cache 
			// retrieval/updating/error handling
			final LookupResult lr = doLookup( workingAddr, statLookupOriginator, "AddressCache.Hit.Internet", "AddressCache.Missed.Internet" );
			final String retAddr;
			
			// Handle the return value
			if ( null == lr.record.internetAddr )
			{
				if ( bReturnEmptyOnFailure ) {
					retAddr = "";
				} else if ( bEncodeNonInternetAddress ) {
					retAddr = encodeILNTMailSubstitution( inputAddr, false, bAddDisplayName );
				} else {
					retAddr = inputAddr;
				}
			}
			else if ( bAddDisplayName && null != lr.record.displayName )
			{
				// The display name goes inside quotes without escaping. normalizeDisplayName
				// already removed quotes and angle brackets when the record was built in doLookup.
				retAddr = "\"" + lr.record.displayName + "\" <" + lr.record.internetAddr + ">"; 
			}
			else
			{
				retAddr = lr.record.internetAddr;
			}
			
			if ( XLog.isLoggable( XLog.FINEST ) )
			{
				XLog.zIMPLexiting( "com.pelrara.sync.util", "AddressCacheManager",
						"getInternetAddress", 696, 0, "input address=" + inputAddr, "lookup string=" + (inputAddr.equalsIgnoreCase(workingAddr) ? "input" : workingAddr), "add display name? " + bAddDisplayName, "remove display name? " + bRemoveExistingDisplayName, "bReturnEmptyOnFailure=" + bReturnEmptyOnFailure, "bEncodeNonInternetAddress=" + bEncodeNonInternetAddress, "rv=" + retAddr, "found in cache? " + lr.foundInCache,  "lookup rc=" + (lr.foundInCache ? "N/A" : lr.rc), System.currentTimeMillis() - startTime + "ms" );
			}

			return retAddr;
		}
	}
	
	/**
	 * Attaches an internet address to cached records for a Domino name that do not have one yet.
	 * It returns the IDN-encoded address that was stored, or null when nothing was stored.
	 */
	public String addInternetAddressToCache( String cnNameAddr, String internetAddr, String statLookupOriginator ) {
		if ( XLog.isLoggable( XLog.FINEST ) )
		{
			XLog.zIMPLentering( "com.pelrara.sync.util", "AddressCacheManager",
					"addInternetAddressToCache", 721, 0, "canonical=" + cnNameAddr, "internet="+ internetAddr, "statLookupOriginator="+ statLookupOriginator );
		}
		
		String rc = null;
		// Gives up unless both names are present and internetAddr passes isInternetAddress.
		if ( !(null == cnNameAddr || cnNameAddr.isEmpty() || null == internetAddr || internetAddr.isEmpty())
		     && isInternetAddress(internetAddr))
		{
			// The lookup asks for an empty string on failure, so "" here means the name resolved
			// to no internet address. That is the only case that fills the cache. This call can
			// itself add the record through doLookup.
			final String addr = getInternetAddress( cnNameAddr, false, true, true, false, statLookupOriginator );

			if("".equals(addr)) {
				final int indexOfAt = cnNameAddr.indexOf( (int)'@' );
				String key;
				// The test is 0 < index here, while getCanonicalName uses 0 <=. A leading '@' is
				// therefore left in the key instead of producing an empty key.
				if ( 0 < indexOfAt ) {
					// if address contains "@", treat the address before "@" as a Domino name
					key = StringUtil.normalizeCanonicalAddress( cnNameAddr.substring( 0, indexOfAt ));
				} else {
					key = StringUtil.normalizeCanonicalAddress( cnNameAddr );
				}
				

				if ( XLog.isLoggable( XLog.FINEST ) )
				{
					XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager",
							"addInternetAddressToCache", 747, 0, "key=" + key );
				}
				
				List<CacheRecord> resultsList = null;
				synchronized ( this.cache ) {
					resultsList = this.cache.get( key );

					if ( null != resultsList ) {
						// Every record in the list that has no address gets one, not only the
						// first. The records are shared objects, so the canonical and internet
						// keys see the change too.
						for ( CacheRecord record : resultsList ) {
							if ( null == record.internetAddr ) {
								// we found the CacheRecord that needs the internet address
								// add the internet address
								try {
									// The raw value is set before parsing, so if parsing fails the
									// record still keeps the unparsed input.
									record.internetAddr = internetAddr;

									final InternetAddress inetAddr = new InternetAddress( internetAddr, false );
									final String displayName = inetAddr.getPersonal();

									if ( null != displayName && !displayName.isEmpty() ) {
										record.displayName = displayName;
										// When a display name is present, the record stores only
										// the bare address part and the name goes into
										// displayName.
										record.internetAddr = inetAddr.getAddress();
									}

									rc = encodeInternetAddressForIDN( record.internetAddr, false );

									if ( XLog.isLoggable( XLog.FINEST ) ) {
										XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager",
												"addInternetAddressToCache", 769, 0, "added internet address(displayName)=" + record.internetAddr + "(" + record.displayName + ") for user(key) " + cnNameAddr + "(" + key + ")" );
									}
								}
								catch ( Exception e ) {
									if ( XLog.isLoggable( XLog.WARNING ) ) {
										XLog.zIMPLwarning( "com.pelrara.sync.util", "AddressCacheManager",
												"addInternetAddressToCache", 774, 0, "Adding internet address for " + cnNameAddr + " resulted in internet address " + internetAddr + " which is invalid", e );
									}
								}
							}
						}
					}
				}
			}

		}

		return rc;
	}

	/*
	   Builds an internet address for the mail owner from the configured user name options
	   and the configured (or the mail owner's) mail domain
	 */
	public static String getFakeInternetAddress( DominoDBInfo dbInfo )
	{
		if ( null == dbInfo || !dbInfo.isSet() )
		{
			return null;
		}
		
		final String userNameOrderStr = Configuration.NTS_ADDRESSCACHE_FAKE_INTERNET_ADDRESS_USERNAME_ORDER.getString();
		if ( userNameOrderStr.isEmpty() )
		{
			return null;
		}
		
		// No trimming is done before split, so "FullName, ShortName" still matches because each
		// option is trimmed below. Unknown options are logged at INFO level. Blank ones are
		// skipped silently.
		final String[] userNameOrderArr = userNameOrderStr.split( "," );
		String userName = null;
		for ( int i = 0; i < userNameOrderArr.length; i++ )
		{
			final String option = userNameOrderArr[i].trim();
			
			if ( "CompactFullName".equalsIgnoreCase( option ) )
			{
				userName = removeInvalidInternetAddressCharacters( normalizeDisplayName( dbInfo.getMailOwnerCN(), true ) );
			}
			else if ( "FullName".equalsIgnoreCase( option ) )
			{
				userName = removeInvalidInternetAddressCharacters( normalizeDisplayName( dbInfo.getMailOwnerCN(), false ) );
			}
			else if ( "ShortName".equalsIgnoreCase( option ) )
			{
				List<String> listShortNames = dbInfo.getMailOwnerShortNames();
				if ( null != listShortNames )
				{
					// the first usable shortname in the list is used
					
					for ( String shortName : listShortNames )
					{
						// If the last short name cleans down to nothing, userName is left empty
						// here, and the outer loop moves on to the next option.
						userName = removeInvalidInternetAddressCharacters( shortName );
						
						if ( null != userName && !userName.isEmpty() )
						{
							break;
						}
					}
				}
			}
			else if ( !option.isEmpty() && XLog.isLoggable( XLog.INFO ) )
			{
				XLog.zIMPLinfo( "com.pelrara.sync.util", "AddressCacheManager",
						"getFakeInternetAddress", 841, 0, option + " is not a valid option for " + Configuration.NTS_ADDRESSCACHE_FAKE_INTERNET_ADDRESS_USERNAME_ORDER.getNotesIniName() );
			}
			
			if ( null != userName && !userName.isEmpty() )
			{
				// we have found a valid user name to user, no need to search any more
				break;
			}
		}
		
		if ( null != userName && !userName.isEmpty() )
		{
			// The domain override wins when it is non-empty after cleaning. Otherwise the owner's
			// mail domain is used.
			String domain = removeInvalidInternetAddressCharacters( Configuration.NTS_ADDRESSCACHE_FAKE_INTERNET_ADDRESS_DOMAIN_OVERRIDE.getString() );
			
			if ( null == domain || domain.isEmpty() )
			{
				domain = removeInvalidInternetAddressCharacters( dbInfo.getMailOwnerMailDomain() );
			}
			
			if ( null != domain && !domain.isEmpty() )
			{
				return userName + "@" + domain;
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Spaces become '_' and every character outside the allowed set is dropped. "Jane Doe!"
	 * becomes "Jane_Doe!".
	 */
	private static String removeInvalidInternetAddressCharacters( String inputAddr )
	{
		if ( null == inputAddr || inputAddr.isEmpty() )
		{
			return inputAddr;
		}
		else
		{
			// Remove spaces and replace them with "_", just in case
			
			return inputAddr
				.trim()
				.replaceAll( " ", "_" )
				.replaceAll( "[^a-zA-Z0-9!#\\$%&'\\*\\+-/=\\?\\^_`\\{\\|\\}~]", "" );
		}
	}

	/**
	 * Returns the Base64 certificate for the address, "4" for a failed, ambiguous or multi-match
	 * lookup, "7" when no certificate was found, and "" for blank or unparsable input. The result
	 * is stored in the shared cache record, so later calls return the stored value without
	 * contacting the server.
	 */
	public String getCertificate( String inputAddr, String statLookupOriginator )
	{
		long startTime = System.currentTimeMillis();
		
		// Do not bother parsing null, empty, or blank strings
		if ( null == inputAddr || inputAddr.isEmpty() || inputAddr.trim().isEmpty() )
		{
			return "";
		}
		else
		{
			// Process the address to look up the optimal canonical name
			String workingAddr = inputAddr.trim();

			// If it is an internet address, get just the email part
			if ( isInternetAddress( workingAddr ) )
			{
				try
				{
					InternetAddress inetAddr = new InternetAddress( inputAddr, false );
					workingAddr = inetAddr.getAddress();
				}
				catch ( Exception e )
				{
					// this is an invalid internet address, so return an empty string
					final String rv = "";
					
					if ( XLog.isLoggable( XLog.FINEST ) )
					{
						XLog.zIMPLexiting( "com.pelrara.sync.util", "AddressCacheManager",
								"getCertificate", 931, 0, "input address=" + inputAddr, "rv=" + workingAddr, "found in cache? N/A", "lookup rc=N/A", System.currentTimeMillis() - startTime + "ms" );
					}
					
					return rv;
				}
			}
			else
			{
				// if address contains "@", treat the address before "@" as a Domino name
				final int indexOfAt = workingAddr.indexOf( (int)'@' );
				if ( 0 <= indexOfAt )
				{
					workingAddr = workingAddr.substring( 0, indexOfAt );
				}
				
				// if the address appears to be in the form "CN=..." without the server in the CN,
				// remove the CN
				if ( 3 < workingAddr.length() && workingAddr.toLowerCase( Locale.ENGLISH ).startsWith( "cn=" ) && -1 == workingAddr.indexOf( (int)'/', 3 ) )
				{
					workingAddr = workingAddr.substring( 3 );
				}
			}
			
			if ( null == workingAddr || workingAddr.isEmpty() || workingAddr.trim().isEmpty() )
			{
				if ( XLog.isLoggable( XLog.FINEST ) )
				{
					XLog.zIMPLexiting( "com.pelrara.sync.util", "AddressCacheManager",
							"getCertificate", 956, 0, "input address=" + inputAddr, "working address=" + workingAddr, "rv=", "found in cache? N/A", "lookup rc=N/A", System.currentTimeMillis() - startTime + "ms" );
				}
				
				return "";
			}
				
			// doLookup handles all the cache 
			// retrieval/updating/error handling
			final LookupResult lr = doLookup( workingAddr, statLookupOriginator, "AddressCache.Hit.Certificate", "AddressCache.Missed.Certificate" );
			final String retAddr;

			// Handle the return value ("4" for an ambiguous or failed lookup, "7" for no certificate)
			if ( lr.record.isAmbiguous )
			{
				return "4";
			}
			// The "4" and "7" results are cached the same way as a real certificate, so a failed
			// lookup is not retried until the record expires.
			if ( null != lr.record.inetCert && !lr.record.inetCert.isEmpty() && ("4".equals( lr.record.inetCert ) || "7".equals( lr.record.inetCert )) )
			{
				retAddr = lr.record.inetCert;
			}
			else if ( null != lr.record.inetCert && !lr.record.inetCert.isEmpty() )
			{
				retAddr = lr.record.inetCert;
			}
			else
			{
				// Perform the additional name lookup
				final String[] itemsCert = new String[] {
						"$$NoteID",
						"$$DBName"
				};
				// this is needed because we don't want multiple values of the internaldbname
				final String[] uniqueItemsServer = new String[] {
						"$$DBName"
				};

				String serverName = null;
				// A null server name means the lookup runs locally. The user's home server is used
				// only when the setting is off and the thread has database info.
				if ( !Configuration.NTS_TRAVELER_AS_LOOKUP_SERVER.getBoolean()) {
					// if we disable the Traveler AS server name lookup
					DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
					if ( null != dbInfo ) {
						serverName = dbInfo.getServer(); // use the user's home server
					}
				}
				
				// Cert Resolver
				// Perform the initial name lookup for $$NoteID
				final int nameLookupFlags;
				
				nameLookupFlags = Configuration.NTS_ADDRESSCACHE_LOOKUP_CERT_FLAGS.getInt();
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "AddressCacheManager",
							"getCertificate", 1012, 0, Configuration.NTS_ADDRESSCACHE_LOOKUP_CERT_FLAGS.name() + " from config = " + nameLookupFlags);
				}

				final String s = Configuration.NTS_ADDRESSCACHE_LOOKUP_CERT_NAMESPACE.getString();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", "AddressCacheManager",
							"getCertificate", 1015, 0,
							Configuration.NTS_ADDRESSCACHE_LOOKUP_CERT_NAMESPACE.name() + " from config = " + s);
				}

				// split apart the namespaces at the commas
				StringTokenizer st = new StringTokenizer( s, "," );
				List<String> namespaceList = new ArrayList<String>();
				
				// add each one to an ArrayList (order is important)
				while ( st.hasMoreTokens() ) {
					String field = st.nextToken();
					namespaceList.add( field.trim() );
				}

				final String[] nameLookupNamespaces = namespaceList.toArray(new String[0]);

				final String[] names = new String[] { workingAddr };
				
				final Map<String,List<Map<String,List<String>>>> results = new HashMap<String,List<Map<String,List<String>>>>();

				// Only $$NoteID and $$DBName are requested, with $$DBName as unique, and no upper
				// limit on matches.
				final int rCode = Dispatch.getNativeAccess().nameLookup(
						serverName,
						true, // bReturnNameInputByNameInfo
						nameLookupFlags,
						nameLookupNamespaces,
						names,
						itemsCert,
						uniqueItemsServer,
						0,
						Integer.MAX_VALUE,
						results,
						statLookupOriginator );

				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "AddressCacheManager",
							"getCertificate", 1032, 0, "Searched for " + workingAddr + " on server " + (null == serverName ? "local" : serverName) + " and got return code=" + rCode + " (0x" + Integer.toHexString(rCode) + ") with " + results.size() + " results = " + results);
				}

				String personNoteID = "";
				String dBName = "";

				// Make sure the result code is 0, which is success
				if ( rCode != 0 )
				{
					lr.record.inetCert = "4";
					return "4";
				}
				else
				{
					Iterator<String> iterServer = results.keySet().iterator();

					// Iterate through each server
					while ( iterServer.hasNext() )
					{
						String key = iterServer.next();
						List<Map<String,List<String>>> matchFields = results.get( key );

						// if there is more than one matchup, stop since the
						// lookup was ambiguous as not exactly one match was
						// found
						if ( 1 != matchFields.size() )
						{
							lr.record.inetCert = "4";
							return "4";
						}
						else
						{
							Iterator<Map<String,List<String>>> fieldIterator = matchFields.iterator();

							// Iterate through each set of results
							while ( fieldIterator.hasNext() )
							{
								Map<String,List<String>> resultsMap = fieldIterator.next();

								if ( null != resultsMap )
								{
									// Step 1: Get the NoteId so we can find the user
									List<String> returnValuesListName = resultsMap.get( "$$NoteID" );
									// When there are several server keys, a later server's values
									// overwrite earlier ones.
									if ( null != returnValuesListName && !returnValuesListName.isEmpty() )
									{
										personNoteID = returnValuesListName.get( 0 );
									}
									
									// Step 2: Get Database name so we can send
									// in the server
									// name to be used in combination with the
									// note id
									List<String> returnValuesFullName = resultsMap.get( "$$DBName" );
									if ( null != returnValuesFullName && !returnValuesFullName.isEmpty() )
									{
										dBName = returnValuesFullName.get( 0 );
									}
								}
							}

						}
					}
				}
				
				if ( personNoteID.isEmpty() || dBName.isEmpty() )
				{
					lr.record.inetCert = "4";
					return "4";
				}
				
				// Now that we have the userNoteId and database information we
				// can use the native code to get
				// the certificates
				int noteId = Integer.parseInt(personNoteID);
				// Keeps what follows the first "ldap::/". The rest of the string must be in
				// "server!!database" form.
				if(dBName.contains("ldap::/")) {
					int ldapServerStart = "ldap::/".length();
					String ldapSubstring = dBName.substring(ldapServerStart);
					dBName = ldapSubstring;
				}
				String server = dBName.split("!!")[0];
				// Throws ArrayIndexOutOfBoundsException when "!!" is missing.
				String database = dBName.split("!!")[1];
				String keyEncoded = "";
				InternetCertificate cert = new InternetCertificate(workingAddr);
				
				// Now call the native code
				int getCert = Dispatch.getNativeAccess().getUserCertificates(noteId, server, database, cert);
				
				if ( 0 == getCert && cert.getCertificate() != null ) {
					keyEncoded = Base64.encode(cert.getCertificate());
				}
				
				if ( null != keyEncoded && !keyEncoded.isEmpty() )
				{
					retAddr = keyEncoded;
					lr.record.inetCert = keyEncoded;
				}
				else
				{
					// A nonzero native result or an empty certificate is stored as "7".
					lr.record.inetCert = "7";
					return "7";
				}
				
			}
			
			return retAddr;
		}

	}
	
	/**
	 * Looks up the given user, first in the cache and then through a name lookup,
	 * and adds a new result to the cache.
	 * 
	 * Returns a LookupResult object whose record is never null.
	 * 
	 * @param user
	 */
	private LookupResult doLookup( String user, String statLookupOriginator, String statHit, String statMiss ) {
		LookupResult lr = new LookupResult();
		lr.rc = 0;
		
		List<CacheRecord> resultsList = null;
		
		// Every lookup string is normalized into a single key. Records stored under the same key
		// can come from different servers or customers, so the list is filtered below.
		final String key = StringUtil.normalizeCanonicalAddress( user );

		// see if the lookup is in the cache
		synchronized ( this.cache ) {
			// The list is walked below while holding the lock again, because other threads may
			// add to it under the lock.
			resultsList = this.cache.get( key );
		}
		
		final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
		String customerId = null;
		if ( null != dbInfo ) {
			customerId = dbInfo.getSaaSCustomerId();
		}
		
		String serverName = null;
		if ( !Configuration.NTS_TRAVELER_AS_LOOKUP_SERVER.getBoolean()) {
			// if we disable the Traveler AS server name lookup
			if ( null != dbInfo ) {
				serverName = dbInfo.getServer(); // use the user's home server
			}
		}
		
		// The first record that fits the server and customer filters wins. A null server accepts
		// any record. A null customerId accepts any customer.
		synchronized ( this.cache ) {
		if ( null != resultsList ) {
			for ( CacheRecord record : resultsList ) {
				// if this result isn't from the requested server, skip it
				if ( (null != serverName && (null == record.servers || !record.servers.contains(serverName.toLowerCase( Locale.ENGLISH ))))
					// If the result is from the same SaaS customerId
					|| null != customerId && !customerId.equals( record.saasCustomerId ) ) {
					continue;
				}
				
				// we found a cached, and valid, code lookup without doing a lookup, so return the record found
				lr.foundInCache = true;
				lr.record = record;
				
				Stats.inc(statHit);

				return lr;
			}
		}
		
		}
		// not found in the cache, do the lookup
		lr.foundInCache = false;
		
		Stats.inc(statMiss);

		// Perform the actual name lookup and return the resultSet, which is a
		// Map<key, List<Map<key, List<value>>>>
		final NameLookup.DominoResultSet resultsSet = new NameLookup.DominoResultSet();		
		// The cache lock is not held during the remote lookup, so two threads may look up the same
		// key at once. The second check under the lock below resolves this.
		lr.rc = getAddressCacheLookupResults( user, statLookupOriginator, resultsSet );
		final Map<String,List<Map<String,List<String>>>> results = resultsSet.getResults();
		
		// These variables are used for the return.
		String foundCN = null;
		String foundAltFullName = null;
		String foundInternetAddress = null;
		String foundDomain = null;
		boolean isAmbiguous = false;
		
		// if there are multiple hits for the given name,
		// then the results are marked as ambiguous
		if ( 0 == lr.rc ) {
			// With neither list configured, nothing is pulled from the results. A record is still
			// cached, holding only the display name.
			if ( 0 < this.lookupItemsCanonical.length || 0 < this.lookupItemsInternet.length ) {
				Iterator<String> iterServer = results.keySet().iterator();
	
				// Assign values using the results from the user specified
				// items in notes.ini to retrieve
				// in the config file NTS_ADDRESSCACHE_LOOKUP_ITEMS_CANONICAL
				// and NTS_ADDRESSCACHE_LOOKUP_ITEMS_INTERNET
				while ( iterServer.hasNext() && (null == foundCN || null == foundInternetAddress) ) {
					String keyIter = iterServer.next();
					
					List<Map<String,List<String>>> matchFields = results.get( keyIter );
	
					// if there is more than one matchup, the
					// lookup was ambiguous
					if ( 1 != matchFields.size() ) {
						isAmbiguous = true;
						continue;
					}
					
					Iterator<Map<String,List<String>>> fieldIterator = matchFields.iterator();
					
					// Through through each set of results
					while ( fieldIterator.hasNext() && (null == foundCN || null == foundInternetAddress) ) {
						Map<String,List<String>> resultsMap = fieldIterator.next();
	
						if ( null != resultsMap ) {
							// Step 1: Get the Mail Domain name from the lookup
							// so we can send it back
							List<String> mailDomainList = resultsMap.get( "MailDomain" );
							if ( null != mailDomainList && !mailDomainList.isEmpty() && !mailDomainList.get( 0 ).isEmpty() ) {
								foundDomain = mailDomainList.get( 0 );
							}

							// Step 2: get the Domino DB Name, so that if the CN needs to be checked, it can be
							String dbName = null;
							List<String> dbNameList = resultsMap.get( "$$DBName" );
							if ( null != dbNameList && !dbNameList.isEmpty() && !dbNameList.get( 0 ).isEmpty() ) {
								dbName = dbNameList.get( 0 );
							}
							
							// Step 3: get the AltFullName
							List<String> altFullNameList = resultsMap.get( "AltFullName" );
							if ( null != altFullNameList && !altFullNameList.isEmpty() && !altFullNameList.get( 0 ).isEmpty() ) {
								foundAltFullName = altFullNameList.get( 0 );
							}

							// Step 4:, get the CN
							// this processes the data from the specific fields
							// that are needed to find the user

							// if the dbName and NTS_ADDRESSCACHE_CN_FROM_LDAP is setup to not
							// do lookups from LDAP, then don't look up the CN
							if ( null == dbName || Configuration.NTS_ADDRESSCACHE_CN_FROM_LDAP.getBoolean() || !dbName.isEmpty() && !dbName.toLowerCase( Locale.ENGLISH ).startsWith( "ldap" ) ) {
								for ( int i = 0; i < this.lookupItemsCanonical.length && null == foundCN; i++ ) {
									final String keyCanonical = this.lookupItemsCanonical[i];
									List<String> resultValuesList = resultsMap.get( keyCanonical );
									if ( null != resultValuesList && !resultValuesList.isEmpty() ) {
										Iterator<String> iterCN = resultValuesList.iterator();
										while ( null == foundCN && iterCN.hasNext() ) {
											// Invalid values are cleared to null, so the loop goes
											// on to the next value and then the next item.
											foundCN = iterCN.next();
											
											if ( null != foundCN ) {
												// CN is invalid if it doesn't start with "cn="
												if ( !foundCN.toLowerCase( Locale.ENGLISH ).startsWith( "cn=" ) ) {
													foundCN = null;
												} else {
													// CN also must have at least one forward
													// slash not in the first or last
													// position, so that it is formatted
													// properly
													final int indexSlash = foundCN.indexOf( '/' );
													// A valid CN needs a slash after the "cn=" prefix
													// and not as the last character. "CN=Jane/Org"
													// passes and "CN=Jane/" fails. An index of 0 cannot
													// occur after "cn=", so only the "missing" (-1) case
													// fails at that end.
													if ( 1 > indexSlash || indexSlash >= foundCN.length() - 1 ) {
														foundCN = null;
													}
												}
											}
										}
									}
								}
							}

							// do the internet ones
							for ( int i = 0; i < this.lookupItemsInternet.length && (null == foundInternetAddress || foundInternetAddress.isEmpty()); i++ ) {
								List<String> resultValuesList = resultsMap.get( this.lookupItemsInternet[i] );
								if ( null != resultValuesList && !resultValuesList.isEmpty() ) {
									foundInternetAddress = resultValuesList.get( 0 );
									if ( null != foundInternetAddress ) {
										foundInternetAddress = foundInternetAddress.trim();
									}
								}
							}
						}
					}
				}
			}
			
			// display some messages as to what happened to the CN and Internet Address lookups
			if ( isAmbiguous )
			{
				// don't even check canonical or internet address when the lookup was ambiguous
				
				if ( XLog.isLoggable( XLog.FINEST ) )
				{
					XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager",
							"doLookup", 1321, 0, "Lookup of " + user + " on server " + (null == serverName ? "local" : serverName) + " was ambiguous as not exactly one match was found. Results were " + results );
				}
			}
			else
			{
				if ( (null == foundCN || foundCN.isEmpty()) && XLog.isLoggable( XLog.FINEST ) )
				{
					XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager",
							"doLookup", 1328, 0, "Lookup of " + user + " on server " + (null == serverName ? "local" : serverName) + " was successful, but the canonical name, " + foundCN + ", is empty, not properly formatted (start with CN= and have a slash in the middle), or from a source that isn't allowed (LDAP)." );
				}
				
				if ( (null == foundInternetAddress || foundInternetAddress.isEmpty()) && XLog.isLoggable( XLog.FINEST ) )
				{
					XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager",
							"doLookup", 1334, 0, "Lookup of " + user + " on server " + (null == serverName ? "local" : serverName) + " was successful, but the internet address is empty." );
				}
			}
		}

		int cacheCount = -1;
		try {
			// check the cache again and if it is still not in the cache,
			// then try to expire records and finally add the result to the cache
			synchronized ( this.cache ) {
				resultsList = this.cache.get( key );
				
				if ( null != resultsList )
				{
					for ( CacheRecord record : resultsList ) {
						// If the result is from the requested server
						if ( (null == serverName || (null != record.servers && record.servers.contains(serverName.toLowerCase( Locale.ENGLISH )))) 
								// If the result is from the user's customerId
								&& (null == customerId || customerId.equals( record.saasCustomerId ) ) ) {
							// we found a cached, and valid, code lookup without doing a lookup, so return the record found
							lr.foundInCache = true;
							lr.record = record;
							
							if (XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.util", "AddressCacheManager",
										"doLookup", 1363, 0, key + " on server " + (null == serverName ? "local" : serverName) + " was not found in the cache at first, but now " + key + " on server " + (null == serverName ? "local" : serverName) + " is in the cache.  " + lr.record);
							}

							return lr;
						}
					}
				}
				
				// The ambiguous boolean is added to the cached lookup
				lr.record = new CacheRecord();

				// the customerId that was read earlier in this function
				lr.record.saasCustomerId = customerId;
				
				lr.record.isAmbiguous = isAmbiguous;
				
				// The CN is kept only when an internet address was also found. A lookup that finds
				// only a CN caches a record with a null canonical name.
				if ( null != foundInternetAddress && !foundInternetAddress.isEmpty() && !foundInternetAddress.trim().isEmpty() )
				{
					if ( null != foundCN && !foundCN.isEmpty() && !foundCN.trim().isEmpty() )
					{
						lr.record.canonicalName = foundCN;
					}
					
					try {
						// Non-ASCII domains are stored in ASCII (punycode) form, so later
						// internet-address keys and returned values use that form.
						lr.record.internetAddr = encodeInternetAddressForIDN( foundInternetAddress, true );
					}
					catch ( Exception e ) {
						if ( XLog.isLoggable( XLog.WARNING ) ) {
							XLog.zIMPLwarning( "com.pelrara.sync.util", "AddressCacheManager",
									"doLookup", 1391, 0, "Looking up " + user + " on server " + (null == serverName ? "local" : serverName) + " resulted in internet address " + foundInternetAddress + " which is invalid", e );
						}
						lr.record.internetAddr = foundInternetAddress;
					}
					
					lr.record.domain = foundDomain;
					
					try {
						// The raw found value is parsed, not the IDN-encoded one, so in this
						// branch the stored address loses its IDN encoding.
						InternetAddress inetAddr = new InternetAddress( foundInternetAddress, false );
						String displayName = inetAddr.getPersonal();
						
						if ( null != displayName && !displayName.isEmpty() )
						{
							lr.record.displayName = displayName;
							lr.record.internetAddr = inetAddr.getAddress();
						}
					}
					catch ( Exception e ) {
						if ( XLog.isLoggable( XLog.WARNING ) ) {
							XLog.zIMPLwarning( "com.pelrara.sync.util", "AddressCacheManager",
									"doLookup", 1416, 0, "Looking up " + user + " on server " + (null == serverName ? "local" : serverName) + " resulted in internet address " + foundInternetAddress + " which is invalid", e );
						}
					}

					// handle the display name
					if ( (null == lr.record.displayName || lr.record.displayName.isEmpty())
							&& Configuration.NTS_ADDRESSCACHE_DISPLAY_NAME_USE_ALTFULLNAME.getBoolean()
							&& null != foundAltFullName && !foundAltFullName.isEmpty() )
					{
						lr.record.displayName = foundAltFullName;
					}
					
					if ( null == lr.record.displayName || lr.record.displayName.isEmpty() )
					{
						// Falls back to the CN (which may be null), then to the lookup string
						// below. normalizeDisplayName turns a CN into a readable name.
						lr.record.displayName = lr.record.canonicalName;
					}
				}

				// this tries to handle the display name when foundInternetAddress wasn't found
				if ( (null == lr.record.displayName || lr.record.displayName.isEmpty()) && Configuration.NTS_ADDRESSCACHE_DISPLAY_NAME_USE_ALTFULLNAME.getBoolean()
						&& null != foundAltFullName && !foundAltFullName.isEmpty() )
				{
					lr.record.displayName = foundAltFullName;
				}

				if ( null == lr.record.displayName || lr.record.displayName.isEmpty() )
				{
					// Every cached record ends up with a non-null display name. When nothing else
					// is found, it is the lookup string.
					lr.record.displayName = user;
				}

				// the above may set the display name as the canonical name. The display name which is being used should be put through the StringUtil.getDisplayNameFromCanonicalAddress() method
				if ( null != lr.record.displayName )
				{
					lr.record.displayName = normalizeDisplayName( lr.record.displayName, Configuration.NTS_ADDRESSCACHE_DISPLAY_NAME_COMPACT.getBoolean() );
				}

				// finally, add the result to the cache
				
				// must make sure we don't write too many entries to the cache, so if the record isn't in the cache, but there is no room for it, try to expire some records
				final int maxEntries = Configuration.NTS_ADDRESSCACHE_MAX_ENTRIES.getInt();

				// if the max is so low that we can't cache anything, return the result without caching it
				if ( 1 > maxEntries )
				{
					// A max below 1 turns caching off. Anything already cached is dropped, and the
					// result is returned without being stored.
					if ( !this.cache.isEmpty() ) {
						cacheCount = 0;
						this.cache.clear();
					}

					return lr;
				}
				
				// At least 3 keys of headroom are cleared. For example, 10% of 1000 entries gives
				// 100, and 10% of 20 gives 2, which is raised to 3. The size counts keys, and one
				// record can use up to three keys.
				final int clearance = Math.max( 3, (int)((double)Configuration.NTS_ADDRESSCACHE_EXPPERCENTAGE.getInt() / 100 * maxEntries) );
				if ( this.cache.size() + clearance > maxEntries )
				{
					expireCacheCount( clearance );
				}
				
				// With a local lookup, the new list replaces whatever was stored under each of its
				// keys, including records from other servers.
				if ( null == serverName ) {
					if ( XLog.isLoggable( XLog.FINEST ) ) {
						XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager",
								"doLookup", 1480, 0, key + " on server local was not found in the cache, so adding the new result.  " + lr.record );
					}

					final List<CacheRecord> newResultList = new ArrayList<CacheRecord>();
					newResultList.add( lr.record );
					
					this.cache.put( key, newResultList );
					
					if ( null != lr.record.canonicalName && !lr.record.canonicalName.isEmpty() && !lr.record.canonicalName.equalsIgnoreCase( key ) )
					{
						// The canonical name was compared with the key ignoring case before it is
						// normalized, so the same key may be written twice. This is harmless
						// because put replaces the value.
						this.cache.put( StringUtil.normalizeCanonicalAddress( lr.record.canonicalName ), newResultList );
					}

					if ( null != lr.record.internetAddr && !lr.record.internetAddr.isEmpty() )
					{
						// The internet address key is used as stored, without normalization.
						this.cache.put( lr.record.internetAddr, newResultList );
					}
				}
				else {
					// The set removes keys that coincide, so a list is never given the same record
					// twice.
					final Set<String> setKeys = new HashSet<String>();
					
					setKeys.add( key );
					
					if ( null != lr.record.canonicalName && !lr.record.canonicalName.isEmpty() && !lr.record.canonicalName.equalsIgnoreCase( key ) )
					{
						setKeys.add( StringUtil.normalizeCanonicalAddress( lr.record.canonicalName ) );
					}

					if ( null != lr.record.internetAddr && !lr.record.internetAddr.isEmpty() )
					{
						setKeys.add( lr.record.internetAddr );
					}
					
					final List<CacheRecord> newResultList = new ArrayList<CacheRecord>();
					newResultList.add( lr.record );
					
					// add the server information to the cache record
					lr.record.servers = new HashSet<String>();
					lr.record.servers.add( serverName.toLowerCase( Locale.ENGLISH ) );

					for ( String _key : setKeys ) {
						final List<CacheRecord> _resultsList = this.cache.get( _key );
						if ( null == _resultsList ) {
							if ( XLog.isLoggable( XLog.FINEST ) ) {
								XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager",
										"doLookup", 1520, 0, _key + " on server " + serverName + " was not found in the cache, so adding the new result.  " + lr.record );
							}
							
							// Every new key shares one list object, so a record added later under
							// one key is seen under the others.
							this.cache.put( _key, newResultList );
						}
						else {
							boolean isMatchExisting = false;

							// if the _resultsList matches the newResultList, then the data doesn't need to be added, but the server needs to be added
							for ( final CacheRecord record : _resultsList ) {
								// Equivalence compares only the canonical name, address and
								// display name. A matching record from another customer or server
								// is reused, and only this server is added to it.
								if ( lr.record.isEquivalent( record ) ) {
									isMatchExisting = true;
									
									// add the server in, but give it a new birth
									if ( null == record.servers ) {
										record.servers = new HashSet<String>();
									}
									record.servers.add( serverName.toLowerCase( Locale.ENGLISH ) );
									// Resetting birth keeps the shared record alive as long as
									// servers keep confirming it.
									record.birth = System.currentTimeMillis();

									if ( XLog.isLoggable( XLog.FINEST ) ) {
										XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager",
												"doLookup", 1540, 0, _key + " on server " + serverName + " was found in the cache, this result is the same as a previous result, and server " + serverName + " will be added to the current server list.  " + record );
									}
									
									break;
								}
							}

							if ( !isMatchExisting ) {
								if ( XLog.isLoggable( XLog.FINEST ) ) {
									XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager",
											"doLookup", 1550, 0, _key + " on server " + serverName + " was found in the cache, this result is different than the previous result(s), and this result will be added as a new list.  " + lr.record );
								}

								// Adds to an existing list that other keys may share. The other
								// keys then see this record too.
								_resultsList.add( lr.record );
							}
						}
					}
				}
				
				cacheCount = this.cache.size();
			}
		}
		finally {
			// The count stat is updated outside the lock, and only when the map was actually
			// changed.
			if ( -1 != cacheCount ) {
				Stats.setStat( "AddressCache.Count", cacheCount );
			}
		}
		
		return lr;
	}
	
	/**
	 * Pulls a readable name out of a quoted string or a canonical name, then removes all quotes
	 * and angle brackets. This keeps it safe to wrap in "\"...\" <...>".
	 */
	public static String normalizeDisplayName( String displayName, boolean isDisplayNameCompact )
	{
		if ( null == displayName || displayName.isEmpty() )
		{
			return displayName;
		}
		
		String _displayName = displayName;
		
		// if quotes already start around the display name, then only get what is between the first set of quotes, remove the last
		if ( _displayName.startsWith( "\"" ) )
		{
			final int indexSecondQuotes = _displayName.indexOf( (int)'"', 1 );
			if ( -1 != indexSecondQuotes )
			{
				_displayName = _displayName.substring( 1, indexSecondQuotes );
			}
		}
		
		_displayName = StringUtil.getDisplayNameFromCanonicalAddress( _displayName, true, isDisplayNameCompact );
			
		// remove any quotes and angle brackets, just in case
		_displayName = _displayName.replaceAll( "\"", "" );
		_displayName = _displayName.replaceAll( "<", "" );
		_displayName = _displayName.replaceAll( ">", "" );
		
		return _displayName;
	}
	
	/**
	 * Takes in a valid internet address and tries to encode for Internationalized Domain Name Support
	 * 
	 * @param inputAddress
	 * @param bCheckIfInternetAddressFirst 
	 */
	public static String encodeInternetAddressForIDN( String inputAddress, boolean bCheckIfInternetAddressFirst )
	{
		// With the flag false, any text that InternetAddress can parse is handled. Anything that
		// fails to parse is returned unchanged.
		if ( null == inputAddress || inputAddress.isEmpty() || (bCheckIfInternetAddressFirst && !isInternetAddress( inputAddress ) ) )
		{
			return inputAddress;
		}
		else
		{
			try
			{
				final InternetAddress inetAddr = new InternetAddress( inputAddress, false );
				final String addr = inetAddr.getAddress();
				
				final int indexOfAt = addr.indexOf( (int)'@' );
				if ( 0 < indexOfAt ) // it should always succeed, but make sure
				{
					// if the enail address part is ascii only, then nothing needs to be changed
					try {
						// Only the domain part, from '@' on, is checked. An ASCII domain leaves
						// the input untouched, even if the local part is not ASCII.
						if ( Charset.forName( "US-ASCII" ).newEncoder().canEncode( addr.substring( indexOfAt ) ) )
						{
							return inputAddress;
						}
					}
					catch( Exception e )
					{
						// it isn't ASCII only, so continue
					}
				}
				else
				{
					return inputAddress;
				}
				
				// at this point the address source needs to be found
				final int indexOfLastAt = inputAddress.lastIndexOf( (int)'@' );
				if ( 0 < indexOfLastAt )
				{
					// make sure there is a dot after the last at sign, so that it is a valid address like user@example.com and not user@mail
					int indexOfDot = inputAddress.indexOf( (int)'.', indexOfLastAt );
					// Needs a dot somewhere after the last '@'. "user@mail" is returned unchanged.
					if ( 0 < indexOfDot )
					{
						// see if the Internet Address terminates with >, like "Display Name" <user@example.com>
						int indexEndOfDomain = inputAddress.indexOf( (int)'>', indexOfLastAt );
						if ( -1 == indexEndOfDomain )
						{
							// no, so go to the end of the line
							indexEndOfDomain = inputAddress.length();
						}

						return inputAddress.substring( 0, indexOfLastAt + 1 ) + IDN.toASCII( inputAddress.substring( indexOfLastAt + 1, indexEndOfDomain ) ) + inputAddress.substring( indexEndOfDomain );
					}
					else
					{
						return inputAddress;
					}
				}
				else
				{
					return inputAddress;
				}
			}
			catch ( Exception e )
			{
				return inputAddress; // this isn't an internet address, so return the input
			}
		}
	}
	
	/**
	 * Takes in a valid internet address that is encoded in ASCII for Internationalized Domain Name Support and returns the Unicode version
	 * 
	 * @param inputAddress
	 * @param bCheckIfInternetAddressFirst 
	 */
	public static String decodeInternetAddressForIDN( String inputAddress, boolean bCheckIfInternetAddressFirst )
	{
		if ( null == inputAddress || inputAddress.isEmpty() || (bCheckIfInternetAddressFirst && !isInternetAddress( inputAddress ) ) )
		{
			return inputAddress;
		}
		else
		{
			try
			{
				final InternetAddress inetAddr = new InternetAddress( inputAddress, false );
				final String addr = inetAddr.getAddress();

				final int indexOfAt = addr.indexOf( (int)'@' );
				if ( 0 >= indexOfAt ) // it should always succeed, but make sure
				{
					return inputAddress;
				}
				
				// at this point the address source needs to be found
				final int indexOfLastAt = inputAddress.lastIndexOf( (int)'@' );
				if ( 0 >= indexOfLastAt )
				{
					return inputAddress;
				}
				else
				{
					// make sure there is a dot after the last at sign, so that it is a valid address like user@example.com and not user@mail
					int indexOfDot = inputAddress.indexOf( (int)'.', indexOfLastAt );
					if ( 0 < indexOfDot )
					{
						// see if the Internet Address terminates with >, like "Display Name" <user@example.com>
						int indexEndOfDomain = inputAddress.indexOf( (int)'>', indexOfLastAt );
						if ( -1 == indexEndOfDomain )
						{
							// no, so go to the end of the line
							indexEndOfDomain = inputAddress.length();
						}

						// The reverse of the encoding step: only the ASCII domain part is
						// converted back to Unicode.
						return inputAddress.substring( 0, indexOfLastAt + 1 ) + IDN.toUnicode( inputAddress.substring( indexOfLastAt + 1, indexEndOfDomain ) ) + inputAddress.substring( indexEndOfDomain );
					}
					else
					{
						return inputAddress;
					}
				}
			}
			catch ( Exception e )
			{
				return inputAddress; // this isn't an internet address, so return the input
			}
		}
	}
	
	/**
	 * Same split, encode and join steps as getInternetAddresses, applied to each token with
	 * encodeILNTMailSubstitution.
	 */
	public static String encodeILNTMailSubstitutions( String inputAddresses, boolean bCheckIfInternetAddressFirst, boolean bAddDisplayName )
	{
		if ( null == inputAddresses )
		{
			return inputAddresses;
		}
		
		StringBuilder sbNewVal = new StringBuilder( inputAddresses.length() );
		StringTokenizer st = new StringTokenizer( ConvertTSSMime.simpleEncode( inputAddresses ), ",;", false );
		while ( st.hasMoreTokens() )
		{
			final String addr = st.nextToken();

			final String normalizedAddr = encodeILNTMailSubstitution( addr,
					 bCheckIfInternetAddressFirst,
					 bAddDisplayName );
			if ( null == normalizedAddr )
			{
				sbNewVal.append( ConvertTSSMime.simpleDecode( addr ) );
			}
			else
			{
				sbNewVal.append( ConvertTSSMime.simpleDecode( normalizedAddr ) );
			}
			sbNewVal.append( ", " );
		}

		// remove trailing comma and space
		if ( 1 < sbNewVal.length() )
		{
			sbNewVal.setLength( sbNewVal.length() - 2 );
		}
		
		if ( 0 < sbNewVal.length() )
		{
			return sbNewVal.toString();
		}
		else
		{
			return inputAddresses;
		}
	}

	/**
	 * Turns any text into a fake internet address: the UTF-8 bytes are encoded and followed by a
	 * marker domain. decodeILNTMailSubstitution reverses it.
	 */
	public static String encodeILNTMailSubstitution( String inputAddress, boolean bCheckIfInternetAddressFirst, boolean bAddDisplayName )
	{
		if ( null == inputAddress || inputAddress.isEmpty() )
		{
			return inputAddress;
		}
		else if ( bCheckIfInternetAddressFirst && isInternetAddress( inputAddress ) )
		{
			return encodeInternetAddressForIDN( inputAddress, false );
		}
		else
		{
			byte[] bytes = null;

			try
			{
				bytes = inputAddress.getBytes( "UTF-8" );
			}
			catch ( Exception e )
			{
				if ( XLog.isLoggable( XLog.SEVERE ) )
				{
					XLog.zIMPLerror( "com.pelrara.sync.util", "AddressCacheManager", "encodeILNTMailSubstitution", 1846, 0, "Error getting UTF-8 bytes for " + inputAddress, e );
				}
				
				return inputAddress;
			}
			
			try
			{
				String encodedAddress = null;
				
				// Version 1 of the encoding returns a Base64 address
				if ( 1 == Configuration.NTS_ADDRESSCACHE_ENCODING_VERSION.getInt() )
				{
					encodedAddress = Base64.encode(bytes) + ILNT_ADDRESS_SUBSTITUTION_NON_INTERNET_BASE64;
				}
				// Other versions of the encoding return a Base32 address
				else
				{
					Base32 b32 = new Base32(0);
					encodedAddress = new String( b32.encode( bytes ), "UTF-8" ) + ILNT_ADDRESS_SUBSTITUTION_NON_INTERNET_BASE32;
				}

				if ( bAddDisplayName )
				{
					// The display name is built from the original text. For example "CN=Jane/Org"
					// might read "Jane", depending on the compact setting.
					encodedAddress = "\"" + normalizeDisplayName( inputAddress, Configuration.NTS_ADDRESSCACHE_ENCODING_DISPLAY_NAME_COMPACT.getBoolean() ) + "\" <" + encodedAddress + ">";
				}
				
				if ( XLog.isLoggable( XLog.FINEST ) )
				{
					XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager",
							"encodeILNTMailSubstitution", 1870, 0, "Address (" + inputAddress + ") is not an internet address, so it has been converted into a temporary, internet address (" + encodedAddress + ")." );
				}

				return encodedAddress;
			}
			catch ( Exception e )
			{
				return inputAddress;
			}
		}
	}
	
	/**
	 * Returns the original text when the input contains a known marker after its encoded part.
	 * Otherwise, or on any parse or decode error, the input is returned unchanged.
	 */
	public static String decodeILNTMailSubstitution( String inputAddress )
	{
		if ( null == inputAddress || inputAddress.isEmpty() )
		{
			return inputAddress;
		}
		
		// The marker search ignores case, so encoded addresses that mail systems have lower-cased
		// are still found.
		final int indexMarker64 = inputAddress.toLowerCase( Locale.ENGLISH ).indexOf( ILNT_ADDRESS_SUBSTITUTION_NON_INTERNET_BASE64 );
		final int indexMarker32 = inputAddress.toLowerCase( Locale.ENGLISH ).indexOf( ILNT_ADDRESS_SUBSTITUTION_NON_INTERNET_BASE32 );
		if ( -1 == indexMarker64 && -1 == indexMarker32 )
		{
			// not a substituted address, so just return the input address
			return inputAddress;
		}
		
		try
		{
			final InternetAddress inetAddr = new InternetAddress( inputAddress, false );
			final String addr = inetAddr.getAddress();
			
			if ( null == addr )
			{
				return inputAddress;
			}

			String decodedAddress = null;

			// Base64 is tried first when both markers appear.
			if ( -1 != indexMarker64 )
			{
				final int indexMarker = addr.toLowerCase( Locale.ENGLISH ).indexOf( ILNT_ADDRESS_SUBSTITUTION_NON_INTERNET_BASE64 ); 
				// The marker must come after at least one character. An address that is only the
				// marker is returned as it is.
				if ( 0 < indexMarker )
				{
					decodedAddress = new String( Base64.decode( addr.substring( 0, indexMarker ) ), "UTF-8" );

					if ( XLog.isLoggable( XLog.FINEST ) )
					{
						XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager", "decodeILNTMailSubstitution", 1912, 0, "Temporary, all ASCII formatted internet address (" + inputAddress + ") was converted back to address (" + decodedAddress + ")." );
					}
					
					return decodedAddress;
				}
				else
				{
					return inputAddress;
				}
			}
			else if ( -1 != indexMarker32 )
			{	
				final int indexMarker = addr.toLowerCase( Locale.ENGLISH ).indexOf( ILNT_ADDRESS_SUBSTITUTION_NON_INTERNET_BASE32 ); 
				if ( 0 < indexMarker )
				{
					final Base32 b32 = new Base32(0);
					// Upper-casing is needed because the address may have been lower-cased in
					// transit, and Base32 decoding expects the upper case alphabet.
					decodedAddress = new String( b32.decode( addr.substring( 0, indexMarker ).toUpperCase( Locale.ENGLISH ) ), "UTF-8" );

					if ( XLog.isLoggable( XLog.FINEST ) )
					{
						XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager", "decodeILNTMailSubstitution", 1926, 0, "Temporary, all ASCII formatted internet address (" + inputAddress + ") was converted back to address (" + decodedAddress + ")." );
					}
					
					return decodedAddress;
				}
				else
				{
					return inputAddress;
				}
			}
			else
			{
				return inputAddress;
			}
		}
		catch ( Exception e )
		{
			return inputAddress; // this isn't an internet address, so return the input
		}
	}
	
	/**
	 * True only when the parsed address has a non-empty ASCII local part, an '@', a '.' somewhere
	 * after it, and a domain that IDN can convert. "jane@mail" and "CN=Jane/Org" are false.
	 */
	public static boolean isInternetAddress( String inputAddr ) {
		if ( null != inputAddr && !inputAddr.isEmpty() )
		{
			boolean bIsInternet = false;
			
			try
			{
				InternetAddress inetAddr = new InternetAddress( inputAddr, false );
				String addr = inetAddr.getAddress();
				
				// Check that the internet address of the input address contains @ sign and a period after it
				final int indexOfAt = addr.indexOf( (int)'@' );
				if ( 0 < indexOfAt )
				{
					// make sure there is a dot after the at sign, so that it is a valid address like user@example.com and not user@mail
					int indexOfDot = addr.indexOf( (int)'.', indexOfAt );
					if ( 0 < indexOfDot )
					{
						// IDN.toASCII throws on bad labels, and the catch below turns that into
						// false.
						if ( Charset.forName( "US-ASCII" ).newEncoder().canEncode( addr.substring( 0, indexOfAt ) ) && null != IDN.toASCII( addr.substring( indexOfAt + 1 ) ) )
						{
							bIsInternet = true;
						}
					}
				}
			}
			catch ( Exception e )
			{
				bIsInternet = false;
			}
			
			return bIsInternet;
		}
		else
		{
			return false;
		}
	}
	
	public static boolean isDominoCanonicalAddress( String addr )
	{
		if ( null != addr && !addr.isEmpty() )
		{
			// A slash anywhere counts, even directly after "cn=".
			return addr.toLowerCase( Locale.ENGLISH ).startsWith( "cn=" ) && -1 != addr.indexOf( (int)'/' ) && !isInternetAddress( addr );
		}
		else
		{
			return false;
		}
	}

	public int size() {
		synchronized ( this.cache ) {
			return this.cache.size();
		}
	}
	
	public void clear()
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.util", "AddressCacheManager", "clear", 2030, 0);
		}

		synchronized ( this.cache ) {
			this.cache.clear();
		}
		
		Stats.setStat("AddressCache.Count", 0);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "AddressCacheManager", "clear", 2037, 0 );
		}
	}
	
	/**
	 * Removes records older than expireTime milliseconds, drops keys whose lists are now empty,
	 * and reports the oldest remaining birth. Must be called with the cache lock held or from the
	 * alarm thread. The lock is taken again here, which Java permits.
	 */
	private ExpireByTimeResult expireCacheTime( long expireTime ) {
		long startTime = System.currentTimeMillis();
		
		ExpireByTimeResult ebtr = new ExpireByTimeResult();
		
		int cacheCount = -1;
		try {
			synchronized ( this.cache ) {
				Iterator<Map.Entry<String,List<CacheRecord>>> it = this.cache.entrySet().iterator();
				while ( it.hasNext() ) {
					Map.Entry<String,List<CacheRecord>> entry = it.next();
					List<CacheRecord> listRecords = entry.getValue();
					Iterator<CacheRecord> itRecords = listRecords.iterator();
					while ( itRecords.hasNext() )
					{
						CacheRecord cr = itRecords.next();
						
						// A list shared by several keys is seen once per key. Records removed on
						// the first visit are already gone on later visits.
						if ( cr.isExpired( expireTime ) ) {
							itRecords.remove();
						}
						else if ( cr.birth < ebtr.timeOldest ) {
							ebtr.timeOldest = cr.birth;
						}
					}
					
					// The only way that a key can be removed from the cache is
					// when all of its records have expired
					if ( listRecords.isEmpty() )
					{
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.util", "AddressCacheManager",
									"expireCacheTime", 2079, 0, "Expiring " + entry.getKey() );
						}

						it.remove();

						// The count is of keys removed, not records.
						ebtr.count++;
					}
				}
				
				if ( 0 < ebtr.count )
				{
					cacheCount = this.cache.size();
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "AddressCacheManager",
						"expireCacheTime", 2093, 0, e);
			}
		}
		
		if ( -1 != cacheCount )
		{
			Stats.setStat("AddressCache.Count", cacheCount);
		}
		
		if ( 0 < ebtr.count )
		{
			Stats.addToStat("AddressCache.Removed.Time", ebtr.count);
			this.countRemovedEntriesByTime += ebtr.count;
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "AddressCacheManager",
					"expireCacheTime", 2108, 0, "cacheLifetime=" + (60 * 1000 * (long)Configuration.NTS_ADDRESSCACHE_LIFETIME.getInt()), "expireTime=" + expireTime, "count=" + ebtr.count, "timeOldest=" + ebtr.timeOldest + "ms (" + new Date( ebtr.timeOldest ) + ")", System.currentTimeMillis() - startTime + "ms" );
		}

		return ebtr;
	}

	/**
	 * Expires entries, oldest first, until clearance more keys fit under the max. Each pass uses a
	 * shorter age limit. Once the limit drops below 1 ms, the cache is cleared.
	 */
	public void expireCacheCount( int clearance )
	{
		long startTime = System.currentTimeMillis();

		int count = 0;
		int countCallsToExpireCacheTime = 0;
		
		int cacheMaxEntries = Configuration.NTS_ADDRESSCACHE_MAX_ENTRIES.getInt();
		
		int cacheCount = -1;
		
		synchronized ( this.cache ) {
			// If the maximum is zero or not larger than the clearance, clear the whole cache
			if ( 1 > cacheMaxEntries || clearance >= cacheMaxEntries )
			{
				count += this.cache.size();
				this.countRemovedEntriesByCount += count;
				this.cache.clear();

				cacheCount = 0;
			}
			else
			{
				// don't purge if we can have the next clearance number of entries without purging
				// On each pass the expireTime decreases, so that newer entries get expired as well.
				long expireTime = Math.min(MainTaskUtil.getMinutesRun() + 1L, Configuration.NTS_ADDRESSCACHE_LIFETIME.getInt()) * 60L * 1000L;

				while ( this.cache.size() + clearance > cacheMaxEntries && !this.cache.isEmpty() )
				{
					if ( 1 > expireTime )
					{
						final int localCount = this.cache.size();
						count += localCount;
						this.countRemovedEntriesByCount += localCount;
						this.cache.clear();
					}
					else
					{
						ExpireByTimeResult ebtr = expireCacheTime( expireTime );
						count += ebtr.count;
						
						countCallsToExpireCacheTime++;

						// When nothing remaining is as old as the limit, the limit is jumped down
						// to the age of the oldest entry. The decrement below then brings it under
						// that age, so the next pass removes at least the oldest entry.
						if ( expireTime > System.currentTimeMillis() - ebtr.timeOldest )
						{
							if ( XLog.isLoggable( XLog.FINEST ) ) {
								XLog.zIMPLfinest( "com.pelrara.sync.util", "AddressCacheManager",
										"expireCacheCount", 2172, 0, "expireTime being changed from " + expireTime + " (" + new Date( System.currentTimeMillis() - expireTime ) + ") to " + (System.currentTimeMillis() - ebtr.timeOldest) + " (" + new Date( System.currentTimeMillis() - (System.currentTimeMillis() - ebtr.timeOldest) ) + ")" );
							}

							// move it to the next one by setting it to the current one and let the loop decrement it
							expireTime = System.currentTimeMillis() - ebtr.timeOldest;
						}
					}
					
					// decrease the expire time by the configured increment for the next pass
					expireTime -= (Configuration.NTS_ADDRESSCACHE_EXPINCREMENT.getInt() * 60L * 1000L);
				}
				
				if ( 0 < count )
				{
					cacheCount = this.cache.size();
				}
			}
		}
		
		if ( -1 != cacheCount )
		{
			Stats.setStat("AddressCache.Count", cacheCount);
		}
		
		if ( 0 < count )
		{
			Stats.addToStat("AddressCache.Removed.Count", count);
		}
		
		if ( XLog.isLoggable( XLog.FINEST ) ) {
			XLog.zIMPLexiting("com.pelrara.sync.util", "AddressCacheManager",
					"expireCacheCount", 2203, 0, "clearance=" + clearance, "maxEntries=" + cacheMaxEntries, "count=" + count, "countCallsToExpireCacheTime=" + countCallsToExpireCacheTime, System.currentTimeMillis() - startTime + "ms" );
		}
	}
	
	/**
	 * Alarm handler. It expires entries older than the configured lifetime and registers itself
	 * again. Once quit has been requested, it does not register again.
	 */
	@Override
	public void alarmCallback() {
		// check if Traveler is about to be shut down
		if (Dispatch.isQuitRequested()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.util", "AddressCacheManager",
						"alarmCallback", 2213, 0, "Quit has been requested, so this alarm is being aborted");
			}

			return;
		}

		try {
			expireCacheTime( 60 * 1000 * (long)Configuration.NTS_ADDRESSCACHE_LIFETIME.getInt() );
		} finally {
			// this will now resched the alarm at configured interval.
			WallClock.getInstance().addAlarm(ALARM_NAME,
					60 * Configuration.NTS_ADDRESSCACHE_EXPINTERVAL.getInt(),
						this);
		}
	}

	@Override
	public void alarmShutdown() {
		clear();
	}
	
	public void printStatus( PrintStream out ) {
		// Holds the cache lock during all output, so slow output delays every lookup.
		synchronized ( this.cache ) {
			out.println( "AddressCacheManager (" + new Date() + "): " + this.cache.size() + " entries in the cache out of a maximum of " + Configuration.NTS_ADDRESSCACHE_MAX_ENTRIES.getInt() + " entries.  " + this.countRemovedEntriesByTime + " entries have been removed from the cache because they expired.  " + this.countRemovedEntriesByCount + " entries have been removed from the cache because the maximum entries limit was reached." );
			out.flush();
			
			List<String> listKeys = new ArrayList<String>();
			listKeys.addAll( this.cache.keySet() );
			
			try {
				Collections.sort( listKeys );
			}
			catch ( Exception e ) {
				final String msg = "Exception sorting the keys, so the output will be unsorted"; 
				if ( XLog.isLoggable( XLog.FINE ) ) {
					XLog.zIMPLfine("com.pelrara.sync.util", "AddressCacheManager",
							"printStatus", 2260, 0, msg, e );
				}
				
				out.println( msg );
			}
			
			for ( String key : listKeys ) {
				out.println( key + " " + this.cache.get( key ) );
			}
		}
	}
	
	/**
	 * Test helper that adds a record with no customer id or certificate. birthTimeInMillis is how
	 * old the record should appear.
	 */
	public void junitAddRecord( String user, String canonical, String internet, String server,
			String domain, long birthTimeInMillis )
	{
		junitAddRecord(user, canonical, internet, server, null, domain, birthTimeInMillis, null);
	}

	/**
	 * Test helper. Keys are stored as given, without normalization. When the user key already
	 * exists, only the server is added to the first record.
	 */
	public void junitAddRecord( String user, String canonical, String internet, String server, String customerId,
			String domain, long birthTimeInMillis, String cert )
	{
		synchronized ( this.cache ) {
			List<CacheRecord> record = this.cache.get( user );
			if ( null == record )
			{
				CacheRecord cr = new CacheRecord();
				cr.saasCustomerId = customerId;
				cr.canonicalName = canonical;
				cr.internetAddr = internet;
				cr.domain = domain;
				cr.birth = System.currentTimeMillis() - birthTimeInMillis;
				cr.inetCert = cert;
				cr.isAmbiguous = false;
				final List<CacheRecord> newResultList = new ArrayList<CacheRecord>();
				if ( null != server && !server.isEmpty() )
				{
					cr.servers = new HashSet<String>();
					cr.servers.add( server.toLowerCase( Locale.ENGLISH ) );
				}
				
				newResultList.add( cr );

				this.cache.put( user, newResultList );
				
				if ( null != canonical )
				{
					this.cache.put( canonical, newResultList );
				}

				if ( null != internet )
				{
					this.cache.put( internet, newResultList );
				}
			}
			else if ( null != server  && !server.isEmpty() )
			{
				// always set the servers in the first record
				CacheRecord cr = record.get(0);
				if ( null == cr.servers )
				{
					cr.servers = new HashSet<String>();
				}
				cr.servers.add( server.toLowerCase( Locale.ENGLISH ) );
			}
			Stats.setStat("AddressCache.Count", this.cache.size());
		}
	}
	
	/**
	 * Returns the live map without copying it. Callers must lock on it themselves.
	 */
	public Map<String,List<CacheRecord>> junitGetCache()
	{
		return this.cache;
	}
	
	/**
	 * This method actually does the address cache lookup from the server.
	 * 
	 * It fills the given DominoResultSet and returns the lookup status.
	 * 
	 * @param user
	 * @param resultsSet
	 */
	public int getAddressCacheLookupResults(String user, String statLookupOriginator, NameLookup.DominoResultSet resultsSet) {
		int status = 0; 
		boolean bUseCustomerId = true; // default
		String[] names={user};
		
		String serverName = null;
		if ( !Configuration.NTS_TRAVELER_AS_LOOKUP_SERVER.getBoolean() ) {
			// if we disable the Traveler AS server name lookup
			DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
			if ( null != dbInfo ) {
				serverName = dbInfo.getServer(); // use the user's home server
			}			
		}
		
		status = Dispatch.getNativeAccess().nameLookup(serverName,
				                                       true, // bReturnNameInputByNameInfo
				                                       this.lookupFlags,
				                                       this.lookupNamespaces,
				                                       names,
				                                       this.lookupItems,
				                                       this.lookupItemsUnique,
				                                       0,
				                                       2,
				                                       resultsSet.getResults(),
				                                       statLookupOriginator);
		
		if (XLog.isLoggable(XLog.FINER))
		{
			XLog.zIMPLfiner("com.pelrara.sync.util", "AddressCacheManager",
					"getAddressCacheLookupResults", 2378, 0, "Searched for " + user + " on server " + (null == serverName ? "local" : serverName) + " and got return code=" + status + " (0x" + Integer.toHexString(status) + ") with " + resultsSet.getResultsSize() + " results = " + resultsSet.getResults());
		}
		
		return status;
	}
	
	/**
	 * One lookup result, possibly shared by up to three cache keys. Its fields are changed after
	 * creation under the cache lock by doLookup and addInternetAddressToCache. getCertificate sets
	 * inetCert without the lock.
	 */
	class CacheRecord {
		String canonicalName = null;
		String internetAddr = null;
		String displayName = null;
		String domain = null;
		Set<String> servers = new HashSet<String>(); // multiple servers are possible
		long birth = System.currentTimeMillis();
		/**
		 * Defaults to true, so a record built without a successful lookup counts as ambiguous.
		 * doLookup always sets this value explicitly.
		 */
		boolean isAmbiguous = true; // if the result was ambiguous or not
		String inetCert = null;
		String saasCustomerId = null; // the SaaS customer id of the user the record was looked up for
		
		/**
		 * The duration is in milliseconds. A record born at time T with duration D expires once
		 * the current time is past T+D.
		 */
		public boolean isExpired( long duration ) {
			return (this.birth + duration) < System.currentTimeMillis(); 
		}
		
		/**
		 * Compares only the canonical name, internet address and display name, case sensitively.
		 * Domain, servers, customer id and certificate are ignored.
		 */
		public boolean isEquivalent( CacheRecord cr ) {
			if ( null == cr ) {
				return false;
			}
			
			if ( null == this.canonicalName ) {
				if ( null != cr.canonicalName ) {
					return false;
				}
			}
			else if ( !this.canonicalName.equals( cr.canonicalName ) ) {
				return false;
			}
			
			if ( null == this.internetAddr ) {
				if ( null != cr.internetAddr ) {
					return false;
				}
			}
			else if ( !this.internetAddr.equals( cr.internetAddr ) ) {
				return false;
			}
			
			if ( null == this.displayName ) {
				if ( null != cr.displayName ) {
					return false;
				}
			}
			else if ( !this.displayName.equals( cr.displayName ) ) {
				return false;
			}
			
			return true;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder( 100 );
			sb.append( "Canonical Name: " ).append( this.canonicalName );
			sb.append( ", Domain: " ).append( this.domain );
			sb.append( ", Internet Address: " ).append( this.internetAddr );
			sb.append( ", Display Name: " ).append( this.displayName );
			if (null != this.saasCustomerId) {
				sb.append( ", SaaS CustomerId: " ).append( this.saasCustomerId );
			}
			sb.append( ", Servers: " ).append( this.servers );

			return sb.toString();
		}
	}
	
	class LookupResult {
		int rc = 0;
		boolean foundInCache = false; // true if this result was found in the cache
		CacheRecord record = null;
	}
	
	class ExpireByTimeResult {
		int count = 0;
		/**
		 * Starts at the current time, so with nothing left or all entries expired, the oldest age
		 * reported is zero.
		 */
		long timeOldest = System.currentTimeMillis();
	}
}
