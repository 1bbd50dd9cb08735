package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Cache of compiled regular expression Pattern objects.
 *
 * This class is used to avoid the overhead of regularly creating compiled
 * pattern objects.
 *
 */
public final class ConfigurationPatternCache implements ConfigurationListener {
	/**
	 * Only these keys are registered for change notification, so a key missing from this set keeps
	 * its compiled Pattern in the cache after its value changes, until clear() is called.
	 */
	private static final EnumSet<Configuration> patternConfigurations = EnumSet.of(
		Configuration.NTS_DEVICE_ID_ALLOWED_REGEX,
		Configuration.NTS_DEVICE_ID_VALIDATION_REGEX,
		Configuration.NTS_USER_AGENT_ALLOWED_REGEX,
		Configuration.NTS_USER_ID_ALLOWED_REGEX,
		Configuration.NTS_USER_ID_DENIED_REGEX,
		Configuration.NTS_AS_PROVISION_EXEMPT_USER_AGENT_REGEX,
		Configuration.NTS_STATS_PER_USER_REGEX,
		Configuration.NTS_REPORT_PROBLEM_FILES_ALLOWED_REGEX,
		Configuration.NTS_REQUEST_VALIDATION_ALLOWED_UNKNOWN_PARAMETERS_REGEX,
		Configuration.NTS_HTTP_REFERER_ALLOWED_REGEX,
		Configuration.NTS_TRAVELER_URI_REQUEST_ALLOWED_REGEX,
		Configuration.NTS_ATTACHMENT_DISPLAY_NAME_REGEX,
		Configuration.NTS_DISPATCH_THREADS_PROHIBITED_REGEX,
		Configuration.NTS_STATS_HEADERS_REQUEST_REGEX_EXT,
		Configuration.NTS_STATS_HEADERS_RESPONSE_REGEX_EXT,
		Configuration.NTS_MAIL_FILE_PATH_SECONDARY_REGEX_EXT,
		Configuration.NTS_PMRUPLOAD_VALIDATION_REGEX_EXT,
		Configuration.NTS_TPR_REPORT_FILTER_ANDROID_REGEX,
		Configuration.NTS_TPR_REPORT_FILTER_IBM_APPLE_REGEX,
		Configuration.NTS_DEBUG_DELAY_CONNECTIONMANAGER_REGISTER_DEVICE_ID_REGEX,
		Configuration.NTS_DEBUG_DELAY_CONNECTIONMANAGER_REGISTER_USER_ID_REGEX,
		Configuration.NTS_DEBUG_DELAY_CONTENTMANAGER_USER_ID_REGEX,
		Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_DEVICE_ID_REGEX,
		Configuration.NTS_DEBUG_DELAY_EVALUATEFILTER_USER_ID_REGEX,
		Configuration.NTS_DEBUG_DELAY_GETUPDATESFILTER_USER_ID_REGEX,
		Configuration.NTS_DEBUG_DELAY_REQUEST_DEVICE_ID_REGEX,
		Configuration.NTS_DEBUG_DELAY_REQUEST_USER_ID_REGEX,
		Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_DEVICE_ID_REGEX,
		Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_DS_USER_ID_REGEX,
		Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_DEVICE_ID_REGEX,
		Configuration.NTS_DEBUG_DELAY_TOLONGGUIDFILTER_PS_USER_ID_REGEX,
		Configuration.NTS_DEBUG_ENCRYPTION_API_CALLS_ERR_BAD_PASSWORDS_REGEX, 
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_ANDROID_PROTOCOL,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_ANDROID_SYNCML,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_APPLE,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_BB_2,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_BB_10,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_BB_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_BOXER_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_IBM_APPLE,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_IMSMO_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_15,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_16,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_MOBILE_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_S3,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_S60_3,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_S60_5,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_SECUREPIM_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_7,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_8,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_10,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPC_8,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPC_10,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPC_11,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPC_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINTABLET_RT_8,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINTABLET_RT_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WM_5,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WM_5_SP,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WM_6,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WM_6_SP,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WM_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WORXMAIL_GENERIC,
		Configuration.NTS_DEVICE_TYPE_DEVICE_ID_ANDROID_PROTOCOL,
		Configuration.NTS_DEVICE_TYPE_DEVICE_ID_ANDROID_SYNCML,
		Configuration.NTS_DEVICE_TYPE_DEVICE_ID_APPLE,
		Configuration.NTS_DEVICE_TYPE_DEVICE_ID_BB,
		Configuration.NTS_DEVICE_TYPE_DEVICE_ID_IBM_APPLE,
		Configuration.NTS_DEVICE_TYPE_DEVICE_ID_IBM_MAAS360_APPLE,
		Configuration.NTS_DEVICE_TYPE_DEVICE_ID_IBM_MAAS360_USER_AGENT,
		Configuration.NTS_DEVICE_TYPE_DEVICE_ID_IMSMO,
		Configuration.NTS_DEVICE_TYPE_DEVICE_ID_NOKIA,
		Configuration.NTS_DEVICE_TYPE_DEVICE_ID_SECUREPIM,
		Configuration.NTS_DEVICE_TYPE_DEVICE_ID_WORXMAIL,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_ANDROID_PROTOCOL,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_ANDROID_SYNCML,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_APPLE,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_APPLE_COMPANION,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_APPLE_TO_DO,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_BB_2,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_BB_10,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_BB_GENERIC,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_BOXER_GENERIC,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_IBM_APPLE,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_IMSMO_GENERIC,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_NOKIA_GENERIC,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_NOKIA_S3,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_NOKIA_S60_3,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_NOKIA_S60_5,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_15,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_16,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_GENERIC,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_MOBILE_GENERIC,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_SECUREPIM_GENERIC,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_7,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_8,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_10,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_GENERIC,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPC_8,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPC_10,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPC_11,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPC_GENERIC,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINTABLET_RT_8,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINTABLET_RT_GENERIC,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WM_GENERIC,
		Configuration.NTS_DEVICE_TYPE_USER_AGENT_WORXMAIL_GENERIC
	);

	/**
	 * Guarded by synchronizing on the map itself. A key is absent either because it was never
	 * requested or because its value changed since it was last compiled.
	 */
	private final Map<Configuration,Pattern> mapConfig2Pattern = 
		new HashMap<Configuration,Pattern>();

	/**
	 * Private constructor.
	 */
	private ConfigurationPatternCache() {
  	// Registers with a reference to this during construction. A notification arriving before
  	// construction finishes only removes entries from the map, which is initialized before this
  	// line runs.
  	Configuration.addListener( this, patternConfigurations );
  }

  // Single shared instance, created eagerly
  private static final ConfigurationPatternCache instance = 
  	new ConfigurationPatternCache();

  /**
   * Gets the instance of the cache.
   * @return the single instance of the cache
   */
	public static ConfigurationPatternCache getInstance() {
		// The instance is created eagerly during class initialization, so every caller shares one
		// cache and one listener registration.
		return instance;
	}

	/**
	 * Clear the cache.
	 */
	public void clear() {
		// Removes every compiled pattern. Each one is compiled again from the current
		// configuration value the next time it is requested with creation enabled.
		synchronized( mapConfig2Pattern ) {
			mapConfig2Pattern.clear();
		}
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sync.util.ConfigurationListener#configurationChanged(java.util.EnumSet)
	 */
	@Override
	public void configurationChanged(EnumSet<Configuration> changeSet) {
		// The guard keeps the change set from being turned into a string unless FINEST tracing is
		// enabled.
		if ( XLog.isLoggable( XLog.FINEST ) ) {
			XLog.zIMPLentering( "com.pelrara.sync.util", "ConfigurationPatternCache", "configurationChanged", 161, 0,
				"changeSet=" + changeSet );
		}

		// Remove the compile pattern objects from the map for all
		// of the configuration items that changed.  They will be
		// recompiled the next time they are needed.
		synchronized( mapConfig2Pattern ) {
			// Keys outside the registered set can appear here harmlessly, because remove on an
			// absent key does nothing.
			for ( Configuration config : changeSet ) {
				mapConfig2Pattern.remove( config );
			}
		}
  }    

	/**
	 * Gets the compiled regular expression Pattern object for the
	 * regular expression value of the specified configuration
	 * @param config the regular expression configuration object
	 * @param isCreateIfNeeded true if the Pattern object will be 
	 *   created if it does not already exist in the cache
	 * @return the pattern that is currently in the cache, or null
	 *   if the Pattern object is not in the cache and should not
	 *   be created if not found
	 */
	public Pattern getPattern( Configuration config, boolean isCreateIfNeeded ) {
		// The lock is not held while compiling, so two threads can both miss and both compile the
		// same key. The later put wins, and both results come from the same configuration value.
		Pattern pattern = null;
		synchronized( mapConfig2Pattern ) {
			pattern = mapConfig2Pattern.get( config );
		}
		// A cached null never exists, because only non-null patterns are stored. A miss with
		// creation disabled returns null.
		if ( null == pattern && isCreateIfNeeded ) {
			pattern = safeCompilePattern( config );
			// The null branch is defensive, since safeCompilePattern always returns a Pattern or
			// throws.
			if ( null == pattern ) {
				return null;
			} else {
				// A change notification can arrive between the compile and this put. In that case
				// a pattern built from the old value is cached until the next change or clear().
				synchronized( mapConfig2Pattern ) {
					mapConfig2Pattern.put( config, pattern );
    		}
				return pattern;
			}
		}
		return pattern;
	}

	/**
	 * Compile the regular expression for the specified configuration,
	 * and handle any exceptions that are caused by an invalid value.
	 * 
	 * If the configuration value is invalid, then use the default value.  
	 * If the default value is invalid, then use a regular expression 
	 * that will match any data.
	 * 
	 * @param config the regular expression configuration object
	 */
	protected Pattern safeCompilePattern( Configuration config ) {
		// Every candidate is compiled with the same flags, so matching ignores case, including
		// Unicode case, and uses canonical equivalence whether the configured value, the default,
		// or the fallback is used.
		try {
			return Pattern.compile( config.getString(), 
				Pattern.CASE_INSENSITIVE | Pattern.CANON_EQ | Pattern.UNICODE_CASE );
		} catch( Exception e ) {
			// Configuration is bad.  Use the default value.
		  if ( XLog.isLoggable( XLog.SEVERE ) ) {
		    // Catching Exception also covers a null value from getString(). The log line
		    // concatenates it as "null".
		    XLog.zIMPLerror( "com.pelrara.sync.util", "ConfigurationPatternCache", "safeCompilePattern", 219, 0,
		      "Regular expression " + config.getString() + " for " + config.getNotesIniName() + 
		      " is invalid.  The default value of " + config.getDefaultValue() + " will be used.",
		      e );
      }
		}

		try {
			// toString() on a null default would throw inside this try, and the catch sends it to
			// the match-anything fallback.
			return Pattern.compile( config.getDefaultValue().toString(), 
				Pattern.CASE_INSENSITIVE | Pattern.CANON_EQ | Pattern.UNICODE_CASE );
		} catch( Exception e ) {
			// Default configuration is bad.  Use a regular expression that 
			// will match any data.
		  if ( XLog.isLoggable( XLog.SEVERE ) ) {
	      XLog.zIMPLerror( "com.pelrara.sync.util", "ConfigurationPatternCache", "safeCompilePattern", 230, 0,
          "Regular expression " + config.getDefaultValue() + " which is the default value for " +
          config.getNotesIniName() + " is invalid.  .* will be used.",
	      e );
      }
			// The last resort matches any input. An allow-list key that falls back here therefore
			// admits everything, and a deny-list key denies everything.
			return Pattern.compile( ".*", 
				Pattern.CASE_INSENSITIVE | Pattern.CANON_EQ | Pattern.UNICODE_CASE );
		}
	}
}
