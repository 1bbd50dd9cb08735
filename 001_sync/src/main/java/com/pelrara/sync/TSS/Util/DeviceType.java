/*
 * Classifies a connecting sync client into two integer codes, a specific code and a generic family
 * code, and answers capability, statistics, timeout and protocol questions from that pair. The
 * constructors pass whatever the request offers (device ID, description, user agent, user agent
 * OS, a device-information map) to calculateSpecificDeviceType. That method tries those inputs in
 * a fixed order of configured regular expressions and literal tests, and
 * calculateGenericDeviceType then folds the specific code into its family. Both codes start at -1,
 * which the lookup treats as "not yet decided", and a lookup that finds nothing ends at 0. The
 * many is* predicates and the Configuration-driven isDeviceThat read only these two fields.
 * updateDeviceTypeInDB pushes a newly recognised pair to the database, the user cache and the
 * listener statistics.
 */
package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestInfo;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.UpdateSyncTimestampDeviceType;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.Version;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

//this class combines both types of device information - SyncML and AS
public class DeviceType implements Serializable {
	private static final long serialVersionUID = -4167179433795382454L;
	
	/**
	 * The three request strings are filled only by the RequestInfo constructor, by the
	 * six-argument constructor (userAgent only) or by their setters. verProto and userAgent are
	 * read later by supportsMultiplePackage2Messages.
	 */
	private String requestCharset = null;
	private String userAgent = null;
	private String verProto = null;
    
    //fields/methods pertaining to SyncML devices --policies, etc.
	private Map<?,?> devinf = null;
	
    //fields pertaining to multiple types of devices, specific and generic
    private int devTypeSpecific = -1;
    /**
     * Both codes start at -1 because every stage of calculateSpecificDeviceType runs only while
     * devTypeSpecific is still -1, so a lookup has effect only on a fresh object. The lookup's
     * last step substitutes the default, so -1 never survives it. The family code is derived from
     * the specific code everywhere except the two-argument constructor, which takes both as given.
     */
    private int devTypeGeneric = -1;
    
	
	/**
	 * Builds a type from a known specific code. 0 pins both codes to 0, -1 leaves both at -1, and
	 * any other value derives the family through calculateGenericDeviceType: 1130 gives family
	 * 1100, and a code with no case in that switch, such as 300, gives family 0.
	 */
	public DeviceType(int _specificDeviceID) {
		devTypeSpecific = _specificDeviceID;
		
		//set the generic device type...
		if (0 == devTypeSpecific) {
			devTypeGeneric = 0;
		}
		else if (-1 != devTypeSpecific) {
			calculateGenericDeviceType(devTypeSpecific, 0);
		}
    	// The exit trace is written only for nonzero codes, so the 0/0 placeholder built in
    	// updateDeviceTypeInDB logs nothing.
    	if((0 != _specificDeviceID) && XLog.isLoggable(XLog.FINEST)){
            XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "DeviceType", "<init>", 80, 0, "Generic: " + devTypeGeneric + ", Specific: " + devTypeSpecific);
    	}
	}
	

	/**
	 * Takes both codes as given, with no lookup and no check that they agree. For this reason
	 * several predicates test loose specific codes as well as the family code.
	 */
	public DeviceType(int _genericDeviceID, int _specificDeviceID) {
		devTypeGeneric = _genericDeviceID;
		devTypeSpecific = _specificDeviceID;
	}
	
	
    //note that the parameters of this constructor are for SyncML devices only
    public DeviceType(RequestInfo requestInfo, Map<?,?> _devinf) {
        // The map is stored before classification because the lookup reads it from the argument
        // now, and vCalUseLocalTimeHack and supportsTagForEmail read the field later.
        devinf = _devinf;
        
        // Request strings are copied only when a RequestInfo is present. With none they stay null,
        // and supportsMultiplePackage2Messages then returns true unless one of its configuration
        // flags decides first.
        if (null != requestInfo) {
        	setRequestCharset(requestInfo.getRequestCharset());
        	setUserAgent(requestInfo.getUserAgent());
        	setVerProto(requestInfo.getVerProto());
        }
        
        // A device-information map takes priority over the request strings. It is classified with
        // every string argument null, so only the map stage and the default can fire, and the
        // request's user agent plays no part. Protocol 1 is passed, so map entries that hit the
        // protocol-dependent branch resolve to 700, never 600.
        if (null != devinf) {
        	calculateSpecificDeviceType(null, null, null, null, devinf, 1, 0);
        	calculateGenericDeviceType(devTypeSpecific, 0);
        }
        else if (null != requestInfo) {
        	calculateSpecificDeviceType(null, requestInfo.getUserAgent(), requestInfo.getUserAgentOS(), requestInfo.getDeviceID(), devinf, 1, 0);
        	calculateGenericDeviceType(devTypeSpecific, 0);
        }
        else {
        	// With neither input the type is explicitly unrecognised (0/0). isUnrecognizedDevice
        	// reports this, and updateDeviceTypeInDB refuses to store it.
        	devTypeSpecific = 0;
        	devTypeGeneric = 0;
        }

    	if(XLog.isLoggable(XLog.FINEST) ){
            XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "DeviceType", "<init>", 132, 0, "Generic: " + devTypeGeneric + ", Specific: " + devTypeSpecific);
    	}
    }
    
    //note that the parameters of this constructor are for AS devices only
	public DeviceType(String description, String userAgent, String userAgentOS, String deviceID, Map<?,?> _devinf, int protocol) {
        // All five inputs go straight to the lookup together with the caller's protocol value. A
        // protocol of 2 is what turns the protocol-dependent matches in every stage into 600
        // instead of 700.
        devinf = _devinf;
        setUserAgent(userAgent);//kept so that callers can check for the Starfish user agent
        calculateSpecificDeviceType(description, userAgent, userAgentOS, deviceID, devinf, protocol, 0);
		calculateGenericDeviceType(devTypeSpecific, 0);
    	if(XLog.isLoggable(XLog.FINEST) ){
            XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "DeviceType", "<init>", 155, 0, "Generic: " + devTypeGeneric + ", Specific: " + devTypeSpecific);
    	}
	}
	
	public int getGenericDeviceType() {
		return devTypeGeneric;
	}
	
	public int getSpecificDeviceType() {
		return devTypeSpecific;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is DeviceType; Object-typed callers such as collections still compare by
	 * identity. Two types are equal when both codes match: (400, 474) equals (400, 474) but not
	 * (400, 472).
	 */
	public boolean equals(DeviceType dt) {
		if (null == dt) return false;
		if (devTypeGeneric != dt.devTypeGeneric) return false;
		if (devTypeSpecific != dt.devTypeSpecific) return false;
		else return true;
	}

	
	/**
	 * Decides devTypeSpecific in six stages, each entered only while the code is still -1. The
	 * stages are client device-ID patterns, then the description, then the user agent, then a
	 * second set of device-ID patterns, then the device-information map, and finally
	 * defaultDeviceType. Within a stage the first matching branch wins, so the order of the
	 * else-if tests sets priority between overlapping patterns. Each pattern comes from
	 * ConfigurationPatternCache; a null pattern just skips its branch, and find() accepts a match
	 * anywhere in the string.
	 */
	private void calculateSpecificDeviceType(String _description, String _userAgent, String _userAgentOS, String _deviceID, Map<?,?> _devinf, int protocol, int defaultDeviceType) {
		// p only holds the most recently fetched pattern and carries no result from one branch to
		// the next.
		Pattern p = null;
		
		// The first device-ID pass runs before any other input, so an ID matching here overrides a
		// description or user agent that would point elsewhere. The exact value primesync gives 50
		// before any pattern is fetched.
		if (null != _deviceID && !_deviceID.isEmpty()) {
			if (_deviceID.equals("primesync")) devTypeSpecific = 50;
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_ANDROID_SYNCML, true)) && p.matcher(_deviceID).find()) {
				devTypeSpecific = 700;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_IBM_APPLE, true)) && p.matcher(_deviceID).find()) {
				devTypeSpecific = 1600;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_IBM_MAAS360_APPLE, true)) && p.matcher(_deviceID).find()) {
				devTypeSpecific = 1400;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_IBM_MAAS360_ANDROID, true)) && p.matcher(_deviceID).find()) {
				devTypeSpecific = 1300;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_IBM_MAAS360_USER_AGENT, true)) && p.matcher(_deviceID).find()) {
				// When the device ID only identifies this client family, the user agent picks the
				// platform: the two configured user-agent patterns first, then fixed prefixes. A
				// null or unrecognised user agent lands on 1300; a user agent beginning with Win
				// gives 1500.
				if (null != _userAgent) {
					if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_IBM_MAAS360_ANDROID, true)) && p.matcher(_userAgent).find()) {
						devTypeSpecific = 1300;
					}
					else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_IBM_MAAS360_APPLE, true)) && p.matcher(_userAgent).find()) {
						devTypeSpecific = 1400;
					}
					else if (_userAgent.startsWith("Apple") || _userAgent.startsWith("TravelerCompanion")) {
						devTypeSpecific = 1400;
					}
					else if (_userAgent.startsWith("Android")) {
						devTypeSpecific = 1300;
					}
					else if (_userAgent.startsWith("Win")) {
						devTypeSpecific = 1500;
					}
					else {
						//unknown so default to Android
						devTypeSpecific = 1300;
					}
				}
				else {//default
					devTypeSpecific = 1300;
				}
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_IMSMO, true)) && p.matcher(_deviceID).find()) {
				devTypeSpecific = 1700;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_SECUREPIM, true)) && p.matcher(_deviceID).find()) {
				devTypeSpecific = 1800;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_WORXMAIL, true)) && p.matcher(_deviceID).find()) {
				devTypeSpecific = 2000;
			}
		}
		
		// The description stage is reached only when the device ID gave nothing. Version-specific
		// patterns precede the generic pattern of the same family (830, 820 and 810 before 800;
		// 1130, 1120 and 1110 before 1100), so a description matching both gets the versioned
		// code.
		if (devTypeSpecific == -1 && null != _description && !_description.isEmpty()) {
			if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_ANDROID_SYNCML, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 700;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_IBM_APPLE, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1600;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_APPLE, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 410;
				// A match sets 410 first and then tries to refine it from the number after the
				// first slash. If the description has no usable number, 410 stays.
				calculateSpecificDeviceTypeForAppleiOS(_description);
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_ANDROID_PROTOCOL, true)) && p.matcher(_description).find()) {
				// The same pattern yields 600 for protocol 2 and 700 for any other protocol value.
				// The user-agent, device-ID and map stages repeat this split.
				if (2 == protocol) {
					devTypeSpecific = 600;
				}
				else {
					devTypeSpecific = 700;
				}
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_10, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 830;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_8, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 820;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_7, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 810;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPHONE_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 800;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINTABLET_RT_8, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1210;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINTABLET_RT_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1200;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPC_11, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1130;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPC_10, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1120;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPC_8, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1110;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WINPC_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1100;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_15, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 910;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_16, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 920;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 900;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_OUTLOOK_MOBILE_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 2100;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_BB_10, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1020;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_BB_2, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1010;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_BB_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1000;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_IMSMO_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1700;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WM_6, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 120;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WM_6_SP, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 121;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WM_5, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 110;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WM_5_SP, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 111;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WM_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 100;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_S3, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 230;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_S60_3, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 210;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_S60_5, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 220;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_NOKIA_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 200;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_SECUREPIM_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1800;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_BOXER_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 1900;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DESCRIPTION_WORXMAIL_GENERIC, true)) && p.matcher(_description).find()) {
				devTypeSpecific = 2000;
			}
		}
	

		// User-agent stage. Most branches are single pattern tests. The long branch guarded by the
		// CE string tests has its own inner pattern list, and a miss there leaves -1 for the later
		// stages.
		if (devTypeSpecific == -1 && null != _userAgent && !_userAgent.isEmpty()) {
			if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WM_GENERIC, true)) && p.matcher(_userAgent).find()) {
				devTypeSpecific = 100;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_NOKIA_GENERIC, true)) && p.matcher(_userAgent).find()) {
				devTypeSpecific = 200;
			}
			else if ("IBM Java SyncML Client".equals(_userAgent)) {
				devTypeSpecific = 300;
			}
			//the Android SyncML client is checked before the Apple user agent checks
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_ANDROID_SYNCML, true)) && p.matcher(_userAgent).find()) {
				devTypeSpecific = 700;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_IBM_APPLE, true)) && p.matcher(_userAgent).find()) {
				devTypeSpecific = 1600;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_IBM_MAAS360_ANDROID, true)) && p.matcher(_userAgent).find()) {
				devTypeSpecific = 1300;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_IBM_MAAS360_APPLE, true)) && p.matcher(_userAgent).find()) {
				devTypeSpecific = 1400;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_APPLE, true)) && p.matcher(_userAgent).find()) {
				// Within the general pattern match, plain substring tests on the token OS N_ pick
				// the code. An agent containing OS 14_2 gives 465, and one with OS 3_1 gives 410.
				if(_userAgent.contains("OS 20_")) {
					devTypeSpecific = 480;
				}
				else if(_userAgent.contains("OS 19_")) {
					devTypeSpecific = 478;
				}
				else if(_userAgent.contains("OS 18_")) {
					devTypeSpecific = 476;
				}
				else if(_userAgent.contains("OS 17_")) {
					devTypeSpecific = 474;
				}
				else if(_userAgent.contains("OS 16_")) {
					devTypeSpecific = 472;
				}
				else if(_userAgent.contains("OS 15_")) {
					devTypeSpecific = 470;
				}
				else if(_userAgent.contains("OS 14_")) {
					devTypeSpecific = 465;
				}
				else if(_userAgent.contains("OS 13_")) {
					devTypeSpecific = 460;
				}
				else if(_userAgent.contains("OS 12_")) {
					devTypeSpecific = 455;
				}
				else if(_userAgent.contains("OS 11_")) {
					devTypeSpecific = 450;
				}
				else if(_userAgent.contains("OS 10_")) {
					devTypeSpecific = 445;
				}
				else if(_userAgent.contains("OS 9_")) {
					devTypeSpecific = 440;
				}
				else if(_userAgent.contains("OS 8_")) {
					devTypeSpecific = 435;
				}
				else if(_userAgent.contains("OS 7_")) {
					devTypeSpecific = 430;
				}
				else if(_userAgent.contains("OS 6_")) {
					devTypeSpecific = 425;
				}
				else if(_userAgent.contains("OS 5_")) {
					devTypeSpecific = 420;
				}
				else if(_userAgent.contains("OS 4_")) {
					devTypeSpecific = 415;
				}
				else if(_userAgent.contains("OS 3_")) {
					devTypeSpecific = 410;
				}
				else if(_userAgent.contains("OS 2_")) {
					devTypeSpecific = 405;
				}
				else {
					// No version token matched, so 410 is the fallback. Only agents with the
					// checked prefix go on to calculateSpecificDeviceTypeForAppleiOS, which may
					// replace it from the number after the first slash; for any other agent 410
					// stays.
					devTypeSpecific = 410;
					if (_userAgent.startsWith("Apple")) {
						calculateSpecificDeviceTypeForAppleiOS(_userAgent);
					}
				}
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_APPLE_COMPANION, true)) && p.matcher(_userAgent).find()) {
				devTypeSpecific = 400;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_APPLE_TO_DO, true)) && p.matcher(_userAgent).find()) {
				devTypeSpecific = 400;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_NOKIA_S3, true)) && p.matcher(_userAgent).find()) {
				devTypeSpecific = 230;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_NOKIA_S60_3, true)) && p.matcher(_userAgent).find()) {
				devTypeSpecific = 210;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_NOKIA_S60_5, true)) && p.matcher(_userAgent).find()) {
				devTypeSpecific = 220;
			}
			else if (!_userAgent.contains("Windows CE") && (null == _userAgentOS || !_userAgentOS.startsWith("Windows CE"))) {
				
				//ActiveSync device types are discovered here from the user agent
				if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_ANDROID_PROTOCOL, true)) && p.matcher(_userAgent).find()) {
					// Protocol 2 gives 600 and anything else 700, as in the description stage.
					if (2 == protocol) {
						devTypeSpecific = 600;
					}
					else {
						devTypeSpecific = 700;
					}
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_10, true)) && p.matcher(_userAgent).find()) {
					// The inner list follows the same version-before-generic order as the
					// description stage, and it only runs when neither the agent nor its OS string
					// carries the CE marker.
					devTypeSpecific = 830;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_8, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 820;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_7, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 810;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPHONE_GENERIC, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 800;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINTABLET_RT_8, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1210;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINTABLET_RT_GENERIC, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1200;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPC_11, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1130;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPC_10, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1120;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPC_8, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1110;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WINPC_GENERIC, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1100;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_15, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 910;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_16, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 920;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_GENERIC, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 900;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_OUTLOOK_MOBILE_GENERIC, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 2100;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_BB_10, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1020;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_BB_2, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1010;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_BB_GENERIC, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1000;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_IMSMO_GENERIC, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1700;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_SECUREPIM_GENERIC, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1800;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_BOXER_GENERIC, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 1900;
				}
				else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_USER_AGENT_WORXMAIL_GENERIC, true)) && p.matcher(_userAgent).find()) {
					devTypeSpecific = 2000;
				}
			}
			else if (!_userAgent.contains("IEMobile") && _userAgent.contains("Smartphone")) {
				devTypeSpecific = 111;
			}
			else if (!_userAgent.contains("IEMobile") && _userAgent.contains("PPC")) {
				devTypeSpecific = 110;
			}
			else if (((!_userAgent.contains("IEMobile") && !_userAgent.contains("MSIE ")) || (null == _userAgentOS || !_userAgentOS.startsWith("Windows CE (Smartphone)")))
					&& ((!_userAgent.contains("IEMobile") && !_userAgent.contains("MSIE ")) || (null == _userAgentOS || !_userAgentOS.startsWith("Windows CE (Pocket PC)")))) {
				// The condition guarding this assignment is false only when the agent contains one
				// of its two browser tokens and the OS string starts with one of its two tested
				// prefixes. That combination alone reaches the last two branches: the first prefix
				// gives 121 and the second 120. Every other agent here gets 100.
				devTypeSpecific = 100;
			}
			else if (null != _userAgentOS && _userAgentOS.startsWith("Windows CE (Smartphone)")) {
				devTypeSpecific = 121;
			}
			else {
				devTypeSpecific = 120;
			}
		}
		
		
		// Second device-ID pass, run only when the description and user agent gave nothing, so
		// these broader ID patterns never override them. The two fixed prefixes give 600
		// regardless of protocol.
		if (devTypeSpecific == -1 && null != _deviceID && !_deviceID.isEmpty()) {
			if (_deviceID.equals("primesync")) devTypeSpecific = 50;
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_APPLE, true)) && p.matcher(_deviceID).find()) {
				devTypeSpecific = 400;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_ANDROID_PROTOCOL, true)) && p.matcher(_deviceID).find()) {
				if (2 == protocol) {
					devTypeSpecific = 600;
				}
				else {
					devTypeSpecific = 700;
				}
			}
			else if (_deviceID.startsWith("Moto") || _deviceID.startsWith("droid")) {
				devTypeSpecific = 600;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_NOKIA, true)) && p.matcher(_deviceID).find()) {
				devTypeSpecific = 200;
			}
			else if (null != (p = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_TYPE_DEVICE_ID_BB, true)) && p.matcher(_deviceID).find()) {
				devTypeSpecific = 1020;
			}
		}
		
		
		// Map stage. Each attribute is read under the DevInf/ key first and the bare key second,
		// and the value is cast to String. Every test below requires -1, so the first match in
		// source order wins.
		if (devTypeSpecific == -1 && null != _devinf) {
			if(XLog.isLoggable(XLog.FINEST)){
                XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "DeviceType", "calculateSpecificDeviceType", 900, 0, "DEVINF = " + _devinf);
			}

			String man = (String)_devinf.get("DevInf/Man");
			if (man == null) man = (String)_devinf.get("Man");
			String mod = (String)_devinf.get("DevInf/Mod");
			if (mod == null) mod = (String)_devinf.get("Mod");
			String oem = (String)_devinf.get("DevInf/OEM");
			if (oem == null) oem = (String)_devinf.get("OEM");
        	
			if(XLog.isLoggable(XLog.FINEST)){
                XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "DeviceType", "calculateSpecificDeviceType", 917, 0, "MAN=" + man + ", MOD=" + mod + ", and OEM=" + oem);
			}

			// equals and equalsIgnoreCase on a literal receiver accept a null argument, so a
			// missing key simply fails each test.
			if ("NOKIA".equalsIgnoreCase(man)) {
				devTypeSpecific = 200;
			}
			if (devTypeSpecific == -1 && "Android".equals(oem) )
				if (2 == protocol) {
					devTypeSpecific = 600;
				}
				else {
					devTypeSpecific = 700;
				}
			if (devTypeSpecific == -1 && ("Apple".equals(man) || "Apple".equals(oem) )) {
				devTypeSpecific = 400;
			}
			if (devTypeSpecific == -1 && ("BlackBerry".equalsIgnoreCase(man) || "BB10".equalsIgnoreCase(man) || "RIM".equalsIgnoreCase(man) ||
																			 "BlackBerry".equalsIgnoreCase(oem) || "BB10".equalsIgnoreCase(oem) || "RIM".equalsIgnoreCase(oem))) {
				devTypeSpecific = 1000;
			}
			// One manufacturer literal is tested twice: with model 2.0.0 it gives 300, and with
			// any other model the following branch gives 100.
			if (devTypeSpecific == -1 && "IBM".equals(man) && "2.0.0".equals(mod)) {
				devTypeSpecific = 300;
			}
			else if (devTypeSpecific == -1 &&  "IBM".equals(man)) {
				devTypeSpecific = 100;
			}
			if (devTypeSpecific == -1 && ("Symbian".equals(man) || "Symbian".equals(oem) )) {
				devTypeSpecific = 200;
			}
			if (devTypeSpecific == -1 &&  "WM".equals(man)) {
				devTypeSpecific = 100;
			}
		}

		// Every caller passes 0 as the default, so input that no stage recognised becomes 0
		// (unrecognised) rather than staying -1.
		if (devTypeSpecific == -1) {
			devTypeSpecific = defaultDeviceType;
		}
	}
	
	
	/**
	 * Refines a preset 410 from the integer between the first slash and the next dot. Text 1402.1
	 * after the slash parses to 1402, which falls in the under-1501 bucket and gives 445. Values
	 * below 500 also give 410, because the first test fails and the under-801 test succeeds.
	 * Values of 2501 or more leave the code unchanged.
	 */
	private void calculateSpecificDeviceTypeForAppleiOS(String _userAgent) {
		if (null == _userAgent || _userAgent.isEmpty()) {
			return;
		}
		int slash = _userAgent.indexOf('/');
		if (slash > -1) {
			int dot = _userAgent.indexOf('.', slash);
			if (dot > -1) {
				String firmware = _userAgent.substring((slash+1), dot);
				// An empty or non-numeric segment makes parseInt throw, for example a slash
				// directly followed by a dot. The catch logs at FINE and keeps the preset code.
				try {
					int fwInt = Integer.parseInt(firmware);
					if (500 <= fwInt && fwInt < 701) devTypeSpecific = 405;
					else if (fwInt < 801) devTypeSpecific = 410;
					else if (fwInt < 901) devTypeSpecific = 415;
					else if (fwInt < 1001) devTypeSpecific = 420;
					else if (fwInt < 1101) devTypeSpecific = 425;
					else if (fwInt < 1201) devTypeSpecific = 430;
					else if (fwInt < 1301) devTypeSpecific = 435;
					else if (fwInt < 1401) devTypeSpecific = 440;
					else if (fwInt < 1501) devTypeSpecific = 445;
					else if (fwInt < 1601) devTypeSpecific = 450;
					else if (fwInt < 1701) devTypeSpecific = 455;
					else if (fwInt < 1801) devTypeSpecific = 460;
					else if (fwInt < 1901) devTypeSpecific = 465;
					else if (fwInt < 2001) devTypeSpecific = 470;
					else if (fwInt < 2101) devTypeSpecific = 472;
					else if (fwInt < 2201) devTypeSpecific = 474;
					else if (fwInt < 2301) devTypeSpecific = 476;
					else if (fwInt < 2401) devTypeSpecific = 478;
					else if (fwInt < 2501) devTypeSpecific = 480;
				}
				catch (Exception ex) {
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "DeviceType", "calculateSpecificDeviceTypeForAppleiOS", 1084, 0, "WARNING - could not parse the Apple device User-Agent to determine the OS level, User-Agent=" + _userAgent);
				}
			}
			else {
				try {
					// With no dot after the slash, only the leading characters are tested: 12
					// through 15 map to 435 through 450, and anything else keeps the preset.
					// substring(slash+1) cannot exceed the length, so even a trailing slash yields
					// an empty string.
					String firmware = _userAgent.substring((slash+1));
					if (firmware.startsWith("12")) devTypeSpecific = 435;
					else if (firmware.startsWith("13")) devTypeSpecific = 440;
					else if (firmware.startsWith("14")) devTypeSpecific = 445;
					else if (firmware.startsWith("15")) devTypeSpecific = 450;
				}
				catch (Exception ex) {
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "DeviceType", "calculateSpecificDeviceTypeForAppleiOS", 1113, 0, "WARNING - could not parse the Apple device User-Agent to determine the OS level, User-Agent=" + _userAgent);
				}
			}
		}
	}
	
	
	/**
	 * Folds a specific code into its family by listing each member under a shared case. The family
	 * value is the lowest member: 474 and 405 both give 400, and 1130 gives 1100. Codes not
	 * listed, such as 0, 300 or -1, keep defaultDeviceType, which every caller passes as 0.
	 */
	private void calculateGenericDeviceType(int type, int defaultDeviceType) {
		// The default is written before the switch, so an unlisted code cannot keep a family left
		// from an earlier assignment.
		devTypeGeneric = defaultDeviceType;
		switch (type) {
			case 100:
			case 110:
			case 111:	
			case 120:
			case 121:
				devTypeGeneric = 100;
				break;
			case 200:
			case 210:
			case 220:
			case 230:
				devTypeGeneric = 200;
				break;
            case 400:
        	case 405:
        	case 410:
        	case 415:
        	case 420:
        	case 425:
        	case 430:
        	case 435:
        	case 440:
        	case 445:
        	case 450:
        	case 455:
        	case 460:
            case 465:
            case 470:
            case 472:
            case 474:
            case 476:
            case 478:
            case 480:
            		devTypeGeneric = 400;
                break;
            case 700:
            	devTypeGeneric = 700;
            	break;
            case 600:
            	devTypeGeneric = 600;
            	break;
            case 900:
           	case 910:
           	case 920:
           		devTypeGeneric = 900;
           		break;
            case 2100:
           		devTypeGeneric = 2100;
           		break;
           	case 1000:
            case 1010:
            case 1020:
        		devTypeGeneric = 1000;
        		break;
            case 1200:
            case 1210:
        		devTypeGeneric = 1200;
        		break;
            case 800:
            case 810:
            case 820:
            case 830:
                devTypeGeneric = 800;
        		break;
            case 1100:
            case 1110:
            case 1120:
            case 1130:
        		devTypeGeneric = 1100;
        		break;
            case 1300:
            	devTypeGeneric = 1300;
            	break;
            case 1400:
            	devTypeGeneric = 1400;
            	break;
            case 1500:
            	devTypeGeneric = 1500;
            	break;
            case 1600:
            	devTypeGeneric = 1600;
            	break;
            case 1700:
            	devTypeGeneric = 1700;
            	break;
            case 1800:
            	devTypeGeneric = 1800;
            	break;
            case 1900:
            	devTypeGeneric = 1900;
            	break;
            case 2000:
            	devTypeGeneric = 2000;
            	break;
            case 50:
            	devTypeGeneric = 50;
            	break;            	
            default:
            	//all other device types keep the default generic device type
            	break;
		}
	}
	
	
    public boolean isDeviceGeneric(int deviceType) {
    	return deviceType == devTypeGeneric;
    }
	
    public boolean isDeviceSpecific(int deviceType) {
    	// Both comparisons test one field exactly. getDeviceTimeOutLimit uses
    	// isDeviceSpecific(405) to single out that one code inside its family.
    	return deviceType == devTypeSpecific;
    }
	
	
    @Override
	public String toString() {
    	// Only the specific code and its name appear; the family code is not part of the text.
    	return "DeviceType: " + DeviceTypeConstants.deviceIdToName(devTypeSpecific) + " (" + devTypeSpecific + ")";
    }

    /**
     * Picks a statistics suffix from the family code. Families with no case here, such as 600, 50
     * and the unrecognised 0, all share the OTHER suffix.
     */
    public String getStatSuffix() {
    	String suffix = Stats.DEVICE_CLIENT_SUFFIX_OTHER;

    	switch(devTypeGeneric) {
		case 100:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_WINMOBILE;
			break;
		case 200:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SYMBIAN;
			break;
		case 400:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_IOS_APPLE;
			break;
		case 1600:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_IOS_IBM;
			break;
        case 1700:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_HTMO;
        	break;
        case 1000:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_BLACKBERRY;
			break;
        case 700:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_ANDROID;
			break;
        case 900:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_OUTLOOK;
			break;
        case 2100:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_OUTLOOK_MOBILE;
			break;
        case 1200:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_WINRT;
			break;
        case 800:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_WINPHONE;
			break;
        case 1100:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_WINPRO;
			break;
        case 1300:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_MAAS360_ANDROID;
        	break;
        case 1400:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_MAAS360_APPLE;
        	break;
        case 1500:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_MAAS360_WINPHONE;
        	break;
        case 1800:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_SECUREPIM;
        	break;
        case 1900:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_BOXER;
        	break;
        case 2000:
        	suffix = Stats.DEVICE_CLIENT_SUFFIX_WORXMAIL;
        	break;
		default:
			break;
    	}
    	return suffix;
    }
    
    
    /**
     * Keyed on the specific code, so only versioned codes get their own suffix. A family base code
     * such as 400, 800 or 1100 gets SPECIFIC_OTHER.
     */
    public String getStatSuffixSpecific() {
    	String suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_OTHER;

    	switch(devTypeSpecific) {
        case 405:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_2;
			break;
		case 410:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_3;
			break;
		case 415:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_4;
			break;
		case 420:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_5;
			break;
		case 425:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_6;
			break;
		case 430:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_7;
			break;
		case 435:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_8;
			break;
		case 440:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_9;
			break;
		case 445:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_10;
			break;
		case 450:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_11;
			break;
		case 455:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_12;
			break;
		case 460:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_13;
			break;
        case 465:
            suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_14;
            break;
        case 470:
            suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_15;
            break;
        case 472:
            suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_16;
            break;
        case 474:
            suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_17;
            break;
        case 476:
            suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_18;
            break;
        case 478:
            suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_19;
            break;
        case 480:
            suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_IOS_20;
            break;
		case 810:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPHONE_7;
			break;
		case 820:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPHONE_8;
			break;
		case 830:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPHONE_10;
			break;
		case 1130:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPRO_11;
			break;
		case 1120:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPRO_10;
			break;
		case 1110:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_WINPRO_8;
			break;
		case 910:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_OUTLOOK_2013;
			break;
		case 920:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_OUTLOOK_365;
			break;
		case 1010:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_BLACKBERRY_2;
			break;
		case 1020:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_BLACKBERRY_10;
			break;
		case 1210:
			suffix = Stats.DEVICE_CLIENT_SUFFIX_SPECIFIC_WINRT_8;
			break;
		default:
			break;
    	}

    	return suffix; 
    	
	}


	/**
	 * @return the devinf
	 */
	public Map<?,?> getDevInfMap() {
		return devinf;
	}


	/**
	 * @param _devinf the devinf to set
	 */
	public void setDevInf(Map<?,?> _devinf) {
		// Replaces only the map. Codes computed from the previous map are not recalculated.
		devinf = _devinf;
	}


	/**
	 * @return the requestCharset
	 */
	public String getRequestCharset() {
		return requestCharset;
	}


	/**
	 * @param requestCharset the requestCharset to set
	 */
	public void setRequestCharset(String requestCharset) {
		this.requestCharset = requestCharset;
	}


	/**
	 * @return the userAgent
	 */
	public String getUserAgent() {
		return userAgent;
	}


	/**
	 * @param userAgent the userAgent to set
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}


	/**
	 * @return the verProto
	 */
	public String getVerProto() {
		return verProto;
	}


	/**
	 * @param verProto the verProto to set
	 */
	public void setVerProto(String verProto) {
		this.verProto = verProto;
	}



	/**
	 * The checks run in a fixed priority: the unconditional flag, then the SyncML/1.0 restriction
	 * when its flag is set, then the user agent. With only the restriction flag on, a client
	 * reporting SyncML/1.0 gets false even with a null user agent; otherwise only the one exact
	 * user agent string in the last test gets false.
	 */
	public boolean supportsMultiplePackage2Messages() {
		// Defaulting everything but starfish to support multiple package messages
		if(Configuration.NTS_SYNCML_ALERT_SYNC_UNCONDITIONALLY.getBoolean())
			return true;

		if((Configuration.NTS_SYNCML_ALERT_SYNC_DISABLED_FOR_SYNCML10.getBoolean()) && ("SyncML/1.0".equals(verProto))) {
			return false;
		}
		
		if(null == userAgent)
			return true;
		
		return !"Starfish SyncML Client".equals(userAgent);
		

	}

	public boolean vCalXEpocAgendaEntryHack () {
		// True only for family 200, which calculateGenericDeviceType gives to 200, 210, 220 and
		// 230.
		return getGenericDeviceType() == 200;
	}


	/**
	 * With a map present, the result is false when the map holds a Boolean true UTC flag, and
	 * otherwise true unless a TZ key is present.
	 */
	public boolean vCalUseLocalTimeHack() {
		if(devinf == null) {
			return true;  // If we don't know any better, just go with it.
		}

        // If the device supports the UTC flag, try it.
        Object utc = devinf.get("UTC");
        // The bare key is tried first; the prefixed key is tried only when the bare value is
        // missing or not a Boolean. A String value such as "true" never counts.
        if(!(utc instanceof Boolean)){
            utc=devinf.get("DevInf/UTC");
            if(!(utc instanceof Boolean)){
                utc = null;
            }
        }

        if(utc != null && ((Boolean) utc).booleanValue()){
            return false; // if the UTC flag says true, then leave UTC times alone
        }

		// Only the presence of the bare TZ key is checked, not its value or a prefixed form.
		return !devinf.keySet().contains("TZ");  // If we don't see a TimeZone element, then assume we need to work around the bug
	}

	/**
	 * Returns the Boolean stored under tag in the first data store whose Rx list declares one of
	 * three email-related content types. A qualifying store without the tag is skipped and the
	 * search continues, and no hit at all gives false. When several stores qualify, the map's
	 * iteration order decides which answers.
	 */
	public boolean supportsTagForEmail(String tag) {
		// If the item is email and the tag is present and 'true' then true, else false
		if((tag == null) || (tag.length() == 0)) {
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "DeviceType", "supportsTagForEmail", 1572, 0, "Tag is null");
			}
			return false;
		}
		if(devinf == null){
			if(XLog.isLoggable(XLog.FINEST) ){
				XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "DeviceType", "supportsTagForEmail", 1577, 0, "Devinf is null");
			}
			return false;
			 
		}
        // DataStore is found case-insensitively, and its value is taken as a map of store entries.
        // Each entry is itself a map holding Rx and the per-tag flags.
        Map<?,?> dataStore = (Map<?,?>) getItemIgnoreCase(devinf, "DataStore");
		if (dataStore == null) {
            if(XLog.isLoggable(XLog.FINEST) ){
                XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "DeviceType", "supportsTagForEmail", 1583, 0, "Datastore not found in DevINF");
			}
			return false;
		}
		Iterator<?> i = dataStore.keySet().iterator();
		Object keyItem;
		while (i.hasNext()) {
            Map<?,?> dataStoreItem;
			keyItem = i.next();
			dataStoreItem = (Map<?,?>) dataStore.get(keyItem);
			if (dataStoreItem != null) {
	            // Rx is taken as a set of maps carrying CTType. Missing or empty CTType values are
	            // dropped before the type test, and a store without Rx is skipped.
	            Set<Map<String,String> > rx = (Set<Map<String,String> >) getItemIgnoreCase(dataStoreItem, "Rx");
	            if (null == rx) continue;
                Set<String> rxCTTypes = new HashSet<String>();
                for (Map<String,String> rxMap : rx) {
                    String rxCTType = rxMap.get("CTType");
                    if ((null != rxCTType) && !rxCTType.isEmpty()) {
                        rxCTTypes.add(rxCTType);
                    }
                }
                // Any one of the three content types is enough for the store to qualify.
                if (rxCTTypes.contains("message/rfc822") || rxCTTypes.contains("application/vnd.omads-folder+xml") || rxCTTypes.contains("application/vnd.omads-email+xml")) {
					// The tag lookup is exact and case-sensitive, unlike the DataStore and Rx
					// lookups.
					Boolean b = (Boolean) dataStoreItem.get(tag);
					if (b != null){
						if(XLog.isLoggable(XLog.FINEST) ){
							XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "DeviceType", "supportsTagForEmail", 1612, 0, "SupportTag: " + tag + " is " + b.booleanValue());
						}
						return b.booleanValue();
					}
				}
			} else {
				if(XLog.isLoggable(XLog.FINEST) )
	                XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "DeviceType", "supportsTagForEmail", 1619, 0, "No datastore in devinf." );
			}

		}
		if(XLog.isLoggable(XLog.FINEST) )
			XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "DeviceType", "supportsTagForEmail", 1622, 0, "SupportTag: " + tag + " is false" + dataStore.toString() );
		return false;
	}
	
	/**
	 * Linear scan returning the value of the first String key equal to key ignoring case.
	 * Non-String keys are skipped. A miss gives null, which callers cannot tell apart from a
	 * stored null.
	 */
	private Object getItemIgnoreCase(Map<?,?> map, String key) {
		Iterator<?> i = map.keySet().iterator();
		Object keyItem;
		while (i.hasNext()) {
			keyItem = i.next();
			if (keyItem instanceof String) {
				if (((String) keyItem).equalsIgnoreCase(key)) {
					return map.get(keyItem);
				}
			}
		}
		return null;
	}

	

	public boolean isAndroidActiveSyncDevice() {
		// Family 600 is set only when the protocol argument was 2, or by the two fixed device-ID
		// prefixes in the second pass.
		return devTypeGeneric == 600;
	}

	public boolean isAndroidSyncMLDevice() {
		// Family 700 comes from the protocol-dependent matches with any protocol other than 2, or
		// from the SyncML-specific patterns.
		return devTypeGeneric == 700;
	}

	public boolean isAppleActiveSyncDevice() {
		// Once calculateGenericDeviceType has run, family 400 already covers every listed specific
		// code. The explicit list also catches pairs from the two-argument constructor whose
		// family was not derived.
		return devTypeGeneric == 400 ||
				devTypeSpecific == 405 ||
				devTypeSpecific == 410 ||
				devTypeSpecific == 415 ||
				devTypeSpecific == 420 ||
				devTypeSpecific == 425 ||
				devTypeSpecific == 430 ||
				devTypeSpecific == 435 ||
				devTypeSpecific == 440 ||
				devTypeSpecific == 445 ||
				devTypeSpecific == 450 ||
				devTypeSpecific == 455 ||
				devTypeSpecific == 460 ||
               devTypeSpecific == 465 ||
               devTypeSpecific == 470 ||
               devTypeSpecific == 472 ||
               devTypeSpecific == 474 ||
               devTypeSpecific == 476 ||
               devTypeSpecific == 478 ||
               devTypeSpecific == 480;
	}

	public boolean isAppleSyncMLDevice() {
		return devTypeGeneric == 1600;
	}


	public boolean isAppleDevice() {
		// Either family 1600 or the 400 family with its loose specific codes.
		return isAppleSyncMLDevice() || isAppleActiveSyncDevice();
	}

	public boolean isSecurePIMDevice() {
		return devTypeGeneric == 1800;
	}

	public boolean isBoxerDevice() {
		return devTypeGeneric == 1900;
	}
	
	public boolean isWorxMailDevice() {
		return devTypeGeneric == 2000;
	}

	public boolean isSymbianDevice() {
		// As in isAppleActiveSyncDevice, the specific-code list covers pairs whose family was not
		// derived; the same holds for the checks that follow.
		return devTypeGeneric == 200 ||
				devTypeSpecific == 210 ||
				devTypeSpecific == 220 ||
				devTypeSpecific == 230;
	}

	public boolean isWMDevice() {
		return devTypeGeneric == 100 ||
				devTypeSpecific == 111 ||
				devTypeSpecific == 121 ||
				devTypeSpecific == 110 ||
				devTypeSpecific == 120;
	}
	
	public boolean isWPDevice(){
		return devTypeGeneric == 800 ||
				devTypeSpecific == 810 ||
				devTypeSpecific == 820 ||
				devTypeSpecific == 830;
	}
	
	public boolean isWP7Device() {
		return devTypeSpecific == 810;
	}
	
	public boolean isWP8Device() {
		return devTypeSpecific == 820;
	}
	
	public boolean isWP10Device() {
		return devTypeSpecific == 830;
	}
	
	public boolean isWindowsPCDevice(){
		return devTypeGeneric == 1100 ||
				devTypeSpecific == 1110 ||
				devTypeSpecific == 1130 ||
				devTypeSpecific == 1120;
	}
	
	public boolean isWindowsTabletRTDevice() {
		return devTypeGeneric == 1200 ||
				devTypeSpecific == 1210;
	}

	public boolean isWindows8ActiveSyncDevice() {
		// Combines one phone code, the whole tablet family (1200 or 1210) and the PC code 1110.
		return isWP8Device() || isWindowsTabletRTDevice() ||
				devTypeSpecific == 1110;
	}

	public boolean isWindows10ActiveSyncDevice() {
		return isWP10Device() ||
				devTypeSpecific == 1120;
	}
	
	public boolean isWindows11ActiveSyncDevice() {
		return devTypeSpecific == 1130;
	}

	public boolean isWindowsActiveSyncDevice() {
		// Union of the phone, PC and tablet families, each including its loose specific codes.
		return isWPDevice() || isWindowsPCDevice() || isWindowsTabletRTDevice();
	}
	
	public boolean isWindowsMailDevice() {
		return isWindowsPCDevice() || isWindowsTabletRTDevice();
	}

	public boolean isOutlookEASDevice_Desktop() {
		return devTypeGeneric == 900 || 
				devTypeSpecific == 910 ||
				devTypeSpecific == 920;
	}
	
	public boolean isOutlookEASDevice_Mobile() {
		return devTypeGeneric == 2100;
	}
	
	public boolean isOutlookEASDevice() {
		return isOutlookEASDevice_Desktop() || isOutlookEASDevice_Mobile();
	}
	
	public boolean isOutlookSyncMLDevice() {
		return devTypeGeneric == 1700;
	}
	
	
	public boolean isOutlookDevice() {
		// Includes the SyncML family 1700 as well as the desktop and mobile AS families.
		return isOutlookEASDevice() || isOutlookSyncMLDevice();
	}
	
	public boolean isBBDevice() {
		return devTypeGeneric == 1000 ||
				devTypeSpecific == 1010 ||
				devTypeSpecific == 1020;
	}
	
	public boolean isMaaS360AndroidDevice() {
		return devTypeGeneric == 1300;
	}
	
	public boolean isMaaS360AppleDevice() {
		return devTypeGeneric == 1400;
	}
	
	public boolean isMaaS360WinPhoneDevice() {
		return devTypeGeneric == 1500;
	}
	
	public boolean isMaaS360Device() {
		// Union of the 1300, 1400 and 1500 families, which the first device-ID pass assigns from
		// one pattern plus the user agent.
		return isMaaS360AndroidDevice() || isMaaS360AppleDevice() || isMaaS360WinPhoneDevice();
	}
	
	public boolean isActiveSyncDevice() {
		// A device counts as AS when any family predicate holds. Codes 0, 50 and 300 match neither
		// this nor isSyncMLDevice.
		return	isAndroidActiveSyncDevice()	|| isAppleActiveSyncDevice() || isWindowsActiveSyncDevice() || isOutlookEASDevice() || isBBDevice() || isMaaS360Device() || isSecurePIMDevice() || isBoxerDevice() || isWorxMailDevice();
	}
	
	public boolean isSyncMLDevice() {
		return isSymbianDevice() || isWMDevice() || isAndroidSyncMLDevice() || isAppleSyncMLDevice() || isOutlookSyncMLDevice();
	}
	
	public boolean isSyncMLDeviceNotWMAndNotSymbian() {
		// isSyncMLDevice without the 100 and 200 families, leaving 700, 1600 and 1700.
		return isAndroidSyncMLDevice() || isAppleSyncMLDevice() || isOutlookSyncMLDevice();
	}
	public boolean isSyncMLDeviceAndroidOrApple() {
		return isAndroidSyncMLDevice() || isAppleSyncMLDevice();
	}

	public boolean isVerseDevice() {
		// Same test as isSyncMLDeviceAndroidOrApple: family 700 or 1600.
		return isAppleSyncMLDevice() || isAndroidSyncMLDevice();
	}

	public boolean isPrimeSyncDevice() {
		// Either field may carry 50, since the two-argument constructor can set one without the
		// other.
		return devTypeGeneric == 50 ||
				devTypeSpecific == 50;
	}

	public boolean isUnrecognizedDevice(){
		// Either field being 0 is enough, so a pair with a real specific code but family 0, such
		// as the 300 case, counts as unrecognised.
		return devTypeGeneric == 0 ||
				devTypeSpecific == 0;
	}

	public boolean supportsHTMLNoticeComments(){
		// SyncML devices outside the 200 family, plus the three 1300 to 1500 families.
		return (isSyncMLDevice() && !isSymbianDevice()) || isMaaS360Device();
	}

	/**
	 * Returns a time limit in milliseconds from configuration values read as seconds. Each int is
	 * widened to long before multiplying by 1000, so large settings do not overflow int.
	 * deviceType must not be null, since its predicates are called unguarded.
	 */
	public static long getDeviceTimeOutLimit(DeviceType deviceType, ActionConstants.SyncProtocol syncProtocol) {
		long time = 0L;

		if( deviceType.isSyncMLDevice() || (deviceType.isActiveSyncDevice() && (ActionConstants.SyncProtocol.SYNCML == syncProtocol))) {
			// SyncML devices, and AS-classified devices arriving over the SyncML protocol, get the
			// smaller of the request limit and the session expiration: 300 and 600 give 300000 ms.
			time = (long) Math.min(Configuration.NTS_SYNCML_REQUEST_TIME_LIMIT.getInt(), Configuration.NTS_SYNCML_SESSION_EXPIRATION.getInt()) * 1000L;
		} else if(deviceType.isActiveSyncDevice()) {
			// Active Sync
			if(deviceType.isAppleActiveSyncDevice()) {
				if(deviceType.isDeviceSpecific(405)) { //IOS 2.X devices
					time = (long) Configuration.NTS_AS_REQUEST_TIME_LIMIT_APPLE_2X.getInt() * 1000L;
                } else{
                    time = (long) Configuration.NTS_AS_REQUEST_TIME_LIMIT_APPLE_DEFAULT.getInt() * 1000L;
                }
			} else if(deviceType.isBBDevice()) {
				// Branch order sets priority when a device passes several predicates. An AS device
				// matched by none of them, such as one in the 600 family, gets the default limit.
				time = (long) Configuration.NTS_AS_REQUEST_TIME_LIMIT_BB_DEFAULT.getInt() * 1000L;
			} else if(deviceType.isWindowsActiveSyncDevice()) {
				time = (long) Configuration.NTS_AS_REQUEST_TIME_LIMIT_WINDOWS_DEFAULT.getInt() * 1000L;
			} else if(deviceType.isOutlookDevice()){
				time = (long) Configuration.NTS_AS_REQUEST_TIME_LIMIT_OUTLOOK_DEFAULT.getInt() * 1000L;
			} else if(deviceType.isMaaS360Device()){
				time = (long) Configuration.NTS_AS_REQUEST_TIME_LIMIT_IBM_MAAS360_DEFAULT.getInt() * 1000L;
			}else{
				time = (long) Configuration.NTS_AS_REQUEST_TIME_LIMIT_DEFAULT.getInt() * 1000L;
			}
		} else {
			// Devices that are neither SyncML nor AS, including unrecognised ones, also get the
			// default AS limit.
			time = (long) Configuration.NTS_AS_REQUEST_TIME_LIMIT_DEFAULT.getInt() * 1000L;
		}

		return time;
	}



	/**
	 * returns the device name for the specific device type
	 * @return String - Device Name
	 */
	public String getDeviceNameFromId() {
		return DeviceTypeConstants.deviceIdToName(devTypeSpecific);
	}

    public ActionConstants.SyncProtocol determineProtocol() {
        // Any device not classified as AS, including unrecognised ones, is treated as SyncML.
        if (isActiveSyncDevice()) {
            return ActionConstants.SyncProtocol.ACTIVESYNC;
        }

        return ActionConstants.SyncProtocol.SYNCML;
    }
    
    
    public boolean isEASDeviceThatSyncsInParallel() {
    	// Each capability check here passes a configured list of codes to isDeviceThat, so which
    	// devices qualify is set in configuration rather than in these methods.
    	return isDeviceThat(Configuration.NTS_AS_PARALLEL_SYNCS_ALLOWED_DEVICE_TYPES);
    }
    
    
    public boolean isEASFetchCacheApplicable() {
    	return isDeviceThat(Configuration.NTS_FETCHCACHE_ALLOWED_DEVICE_TYPES);
    }
    
    
	public boolean isEASDeviceThatSyncsDrafts() {
		return isDeviceThat(Configuration.NTS_AS_DRAFTS_SYNC_DEVICE_TYPES);
	}
    
    
	public boolean isDeviceThatSupportsJournal() {
		return isDeviceThat(Configuration.NTS_PUSH_SUPPORTS_JOURNAL_DEVICE_TYPES);
	}
    
    
	public boolean isDeviceThatSupportsTasks() {
		return isDeviceThat(Configuration.NTS_PUSH_SUPPORTS_TASKS_DEVICE_TYPES);
	}


	public boolean isDeviceThatSupportsSMIME() {
		return isDeviceThat(Configuration.NTS_SMIME_DEVICE_TYPES);
	}

	public boolean isDeviceThatSupportsFullStreamMIME() {
		return isDeviceThat(Configuration.NTS_MIME_STREAM_DEVICE_TYPES);
	}        
	

	//SHOULD BE ONLY for ACTIVE SYNC
	public String getAllowedEASProtocolVersions() {
		// Starts from the configured comma-separated version list and cuts it just before the
		// first ,16.0 entry unless the device is allowed 16.0. 12.1,14.0,14.1,16.0 becomes
		// 12.1,14.0,14.1, and any entries after ,16.0 are dropped too.
		String easProtocols = Configuration.NTS_AS_PROTOCOL_VERSIONS.getString();
		// A list without the ,16.0 entry is returned unchanged for every device.
		if (!easProtocols.contains(",16.0")) {
			return easProtocols;
		}
		if (Configuration.isInstallLotusLive()) {
			// In this install mode, 16.0 is kept only for the three families whose Gatekeeper
			// feature flag is enabled.
			if (  (isAppleActiveSyncDevice() && Gatekeeper.ACTIVESYNC_16_ALLOWED_DEVICES_APPLE.isFeatureEnabled())   ||
                    (isMaaS360Device() && Gatekeeper.ACTIVESYNC_16_ALLOWED_DEVICES_MAAS360.isFeatureEnabled())  ||
                    (isSecurePIMDevice()  && Gatekeeper.ACTIVESYNC_16_ALLOWED_DEVICES_SECUREPIM.isFeatureEnabled())   ) {
				return easProtocols;
			}
			else {
				return easProtocols.substring(0,easProtocols.indexOf(",16.0"));
			}
		}
		else {
			// Otherwise 16.0 requires both a configured device-type match and a parsed server
			// version of at least 9.0 according to Version.versionCompare.
			if (isDeviceThat(Configuration.NTS_AS_PROTOCOL_16_ALLOWED_DEVICE_TYPES) &&
					(Version.versionCompare(Version.getParsedDominoVersion(false), "9.0") >= 0) ) {
				return easProtocols;
			}
			else {
				return easProtocols.substring(0,easProtocols.indexOf(",16.0"));
			}			

		}
	}


    /**
     * Matches when any configured integer equals either code. Listing a family code such as 400
     * enables every member of that family, while listing 474 enables that one code only. A null
     * array means no device qualifies.
     */
    private boolean isDeviceThat(Configuration c) {
    	int[] deviceTypesSupporting = c.getIntArray();
    	if (null != deviceTypesSupporting) {
    		for (int i=0; i<deviceTypesSupporting.length; i++) {
    			if (devTypeGeneric == deviceTypesSupporting[i] || devTypeSpecific == deviceTypesSupporting[i]) return true;
    		}
    	}
    	return false;
    }
    

	/**
	 * Stores this type for the user's device and returns true only after the database row, the
	 * user cache and the listener statistics have been updated. It returns false for an
	 * unrecognised type, for a stored type that is recognised and equal, for a stored type of the
	 * same family with a higher specific code, for a non-positive account or device ID, and when
	 * PersistenceException is thrown. Other exceptions propagate.
	 */
	public boolean updateDeviceTypeInDB( String userId, String deviceName) {

		if (isUnrecognizedDevice()) return false;
		try {
			//first check if the DB needs to be updated...
			DeviceType deviceTypeDB = UserCacheManager.getInstance().getDeviceTypeCached(userId, -1L, deviceName);
			// The stored type comes from the user cache. A stored type that is unrecognised is
			// always overwritten, even when it equals this one.
			if (null != deviceTypeDB && !deviceTypeDB.isUnrecognizedDevice() && equals(deviceTypeDB)) {
				return false;
			}
			// Same family with a higher stored specific code: a stored 474 against a request
			// yielding 400 keeps 474, so a less detailed request never downgrades the record. A
			// stored 400 against 474 falls through and is upgraded.
			if (null != deviceTypeDB && deviceTypeDB.getGenericDeviceType() == this.getGenericDeviceType() && deviceTypeDB.getSpecificDeviceType() > this.getSpecificDeviceType()) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.Util", "DeviceType", "updateDeviceTypeInDB", 2126, 0, "DeviceType in the DB, " + deviceTypeDB + ", is more specific that the DeviceType of the request, " + this + ", so the DB will be left unchanged");
				return false;
			}
			long accountId = UserCacheManager.getInstance().getAccountId(userId);
			// Non-positive IDs are treated as missing, and nothing is written.
			if (0L >= accountId) return false;
			long deviceId = UserCacheManager.getInstance().getDeviceIdCached(userId, accountId, deviceName);
			if (0L >= deviceId) return false;

			// The database is written before the cache, so the cache changes only if execute
			// returns without throwing.
			UpdateSyncTimestampDeviceType.execute(this.getGenericDeviceType(),this.getSpecificDeviceType(),accountId, deviceId);
			//update the user cache
			UserCacheManager.getInstance().updateDeviceTypeCached( userId, deviceName, this);
			//update the listener store
			Listener listener = ListenerStore.getInstance().getRecord(userId, deviceName);
			if (null != listener) {
				// Statistics move from the old type to this one. With no stored type, a 0/0
				// placeholder is decremented so that every increment is paired with a decrement.
				listener.decStatTypes(null == deviceTypeDB ? new DeviceType(0) : deviceTypeDB);
				listener.incStatTypes(this);
			}
			
			return true;
		}
		catch (PersistenceException pe) {
			//best effort update of the device type, so fail silently here
			if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.TSS.Util", "DeviceType", "updateDeviceTypeInDB", 2162, 0, "Unable to check and update if needed the DeviceType in the DB", pe);
			return false;
		}
	}

}
