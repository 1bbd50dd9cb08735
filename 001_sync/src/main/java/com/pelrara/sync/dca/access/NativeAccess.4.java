package com.pelrara.sync.dca.access;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.addin.InvalidUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.push.TravelerReplicasStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoUserMailServer;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TravelerServerInfo;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lotus.domino.Database;
import lotus.domino.Name;
import lotus.domino.NotesException;

/**
 * Resolves a user's mail database through native lookups and keeps the per-thread DominoDBInfo in
 * step with the result. bRunningHttp is false here and never reassigned in this class, so the
 * active-server, push-monitor and access-right steps below run unless it is set elsewhere.
 */
public class NativeAccess implements IDominoConstants {
	private String defaultAuthServerJUnit = null;
	private static boolean bRunningHttp = false;
	

	
	/**
	 * Looks up the mail database information of a user (optionally from the user cache),
	 * fills dbInfo with it and returns the lookup return code.
	 */
	public int lookupUser( // TODO Lots of complex logic, cleanup
			String authenticatedUser,String customerId ,DominoDBInfo dbInfo, 
			boolean useCache, boolean checkAccessRights, boolean bStoreResultInCache, String statLookupOriginator) {
		// 4 is returned when the preconditions fail.
		int retcode = 4;
		
		if ( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
					2380, 0, 
					authenticatedUser, "useCache="+useCache, "checkAccessRights="+checkAccessRights, 
					"bStoreResultInCache="+bStoreResultInCache , "StatName=" +statLookupOriginator);
		}

		DispatchThreadData dtData = Dispatch.getDispatchThreadData();
		dtData.ensureJNIThreadInited();
		
		// Preconditions
		if ( ! isInitialized() || null == dbInfo || null == authenticatedUser ) {
			
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
						2388, 0, 
						4, 
						"userName=" + authenticatedUser	, "dbInfo=" + dbInfo, "isInitialized=" +isInitialized() );
			}
			
			return 4;
		}

		if ( useCache ) {
			DominoDBInfo cachehit = UserCacheManager.getInstance().getDBInfo(authenticatedUser);
			if ( null != cachehit ) {
				// If required check whether the cache entry has read access ticked
				// In case no read access return immediately
				if ( checkAccessRights ) {
					// A cached entry whose access rights are 36 ends the call at once with 36,
					// without a fresh lookup. The code is also written back to the cache entry, so
					// later cache hits carry it.
					if (36 == cachehit.getTravelerAccessRights(statLookupOriginator )) {
						cachehit.setLookupReturnCode(36);
						dbInfo.setLookupReturnCode(36);
						if ( XLog.isLoggable(XLog.FINEST) ) {
							XLog.zIMPLexiting("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
									2423, 0, 
									authenticatedUser, "cache rc="+dbInfo.getLookupReturnCode() , dbInfo,
									(null!=customerId) ? ("CustomerId="+customerId) : "" 
									);
						}
						return dbInfo.getLookupReturnCode();
					}
				}

				DominoDBInfo threadDbInfo = dtData.getDbInfo();
				// The cache hit is copied into the caller's object, not shared. The thread's
				// DbInfo is set to it only if the thread has none set yet, so an earlier lookup on
				// this thread keeps priority.
				dbInfo.copy(cachehit);
				if ( null != threadDbInfo && threadDbInfo.isSet()) {
					if ( XLog.isLoggable(XLog.FINEST) ) {
						XLog.zIMPLexiting("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
								2415, 0, 
								authenticatedUser, "cache");
					}
				} else {
					dtData.setDbInfo(dbInfo);
					if ( XLog.isLoggable(XLog.FINEST) ) {
						XLog.zIMPLexiting("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
								2411, 0, 
								authenticatedUser, "cache", dbInfo,
								(null!=customerId) ? ("CustomerId="+customerId) : ""
								);
					}
				}
				return dbInfo.getLookupReturnCode();
			}
		}

		String[] names = DominoDBInfo.getDelegateAndOwnerNames(authenticatedUser);
		String loginUserCN = null;
		String mailOwnerCN = null;
		String loginUserInternetAddress = null;
		String mailOwnerInternetAddress = null;
		String loginUserMailDomain = null;
		String mailOwnerMailDomain = null;
		long sTime = System.currentTimeMillis();
		long deltaTimeMSec;
		// A single name means no delegation. Two or more names mean names[0] is the login user and
		// names[1] is the mail owner, and the owner is resolved by a second lookup into the same
		// dbInfo.
		if (1 == names.length) {
			// No mailfile delegation, so retrieve all DB info
			dbInfo.clear();
			retcode = this.jniLookupUser(authenticatedUser, customerId, defaultAuthServerJUnit, 0, dbInfo, checkAccessRights);
			deltaTimeMSec = System.currentTimeMillis() - sTime; 
			Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count");
			Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));

			loginUserCN = dbInfo.getLoginUserCN();
			if (0 == retcode && ! dbInfo.isSet() && 
					!authenticatedUser.equalsIgnoreCase(loginUserCN) && 
					null != loginUserCN ) {
				// Try again with CN
				dbInfo.clear();
				sTime = System.currentTimeMillis();
				// This retry runs only when the first lookup returned 0, found no database and
				// reported a CN that is not null and differs from the given name. That rule keeps
				// it to one retry with a new name.
				retcode = jniLookupUser(loginUserCN, customerId, defaultAuthServerJUnit, 0, dbInfo, checkAccessRights);
				deltaTimeMSec = System.currentTimeMillis() - sTime; 
				Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count.Retry");
				Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES, Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
				loginUserCN = dbInfo.getLoginUserCN();
			} else if (0 == retcode && Configuration.isInstallLotusLive() && !dbInfo.isSaaSSubscriberStateActive()) {
				// The lookup failed because the user isn't an active subscriber. First try again with license-free users.
				dbInfo.clear();
				// This retry passes 256 instead of 0 as the fourth argument. sTime is not reset
				// here, so deltaTimeMSec also includes the first lookup.
				retcode = jniLookupUser(authenticatedUser, customerId, defaultAuthServerJUnit,
						256, dbInfo, checkAccessRights);
				deltaTimeMSec = System.currentTimeMillis() - sTime; 
				Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count.Retry");
				Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
				loginUserCN = dbInfo.getLoginUserCN();
			}

			loginUserInternetAddress = mailOwnerInternetAddress = dbInfo.getLoginUserInternetAddress();
			loginUserMailDomain = mailOwnerMailDomain = dbInfo.getLoginUserMailDomain();
		} else {
			// Mailfile delegation, two-step process
			dbInfo.clear();
			loginUserCN = names[0];
			mailOwnerCN = names[1];
			
			// trick jniLookupUser in getting all DB info for the username instead of the mailOwner
			retcode = jniLookupUser(loginUserCN, customerId, defaultAuthServerJUnit, 0, dbInfo, checkAccessRights);
			deltaTimeMSec = System.currentTimeMillis() - sTime;
			Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count");
			Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
			if (0 == retcode) {
				loginUserCN = dbInfo.getLoginUserCN();
				loginUserInternetAddress = dbInfo.getLoginUserInternetAddress();
				loginUserMailDomain = dbInfo.getLoginUserMailDomain();
				// Save away the login user names
				List<String> loginUserShortNames = dbInfo.getLoginUserShortNames();
				List<String> loginUserFullNames = dbInfo.getLoginUserFullNames();
				// Clear the settings for the second call
				dbInfo.setLoginUserShortNames(null);
				dbInfo.setLoginUserInternetAddress(null);
				dbInfo.setLoginUserMailDomain(null);
				dbInfo.setLoginUserFullNames(null);
				dbInfo.removeActiveServer();
				dbInfo.removeMailServers();
				dbInfo.setUser(null, null);
				sTime = System.currentTimeMillis();
				retcode = jniLookupUser(mailOwnerCN, customerId, defaultAuthServerJUnit, 0, dbInfo, checkAccessRights);
				deltaTimeMSec = System.currentTimeMillis() - sTime;
				Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count");
				Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES, Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
				mailOwnerCN = dbInfo.getLoginUserCN();
				if (0 == retcode && ! dbInfo.isSet() && 
						!authenticatedUser.equalsIgnoreCase(mailOwnerCN) &&
						null != mailOwnerCN ) {
					// Try again with CN
					dbInfo.removeActiveServer();
					dbInfo.setUser(null, null);
					sTime = System.currentTimeMillis();
					retcode = jniLookupUser(mailOwnerCN, customerId, defaultAuthServerJUnit, 0, dbInfo, checkAccessRights);
					deltaTimeMSec = System.currentTimeMillis() - sTime;
					Stats.inc("NameLookup.Source." + statLookupOriginator + ".Count");
					Stats.addToHistogram("NameLookup.Time.Histogram." +retcode + ".", Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES, Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
					mailOwnerCN = dbInfo.getLoginUserCN();
				}
				mailOwnerInternetAddress = dbInfo.getLoginUserInternetAddress();
				mailOwnerMailDomain = dbInfo.getLoginUserMailDomain();
				dbInfo.setMailOwnerShortNames(dbInfo.getLoginUserShortNames());
				dbInfo.setLoginUserShortNames(loginUserShortNames);
				dbInfo.setMailOwnerFullNames(dbInfo.getLoginUserFullNames());
				dbInfo.setLoginUserFullNames(loginUserFullNames);
			}
		}

		// On this install type, a successful lookup for a user who is not an active subscriber
		// becomes 40. This applies even after the license-free retry.
		if (0 == retcode && Configuration.isInstallLotusLive()) {
			// If retcode is still zero at this point and the user isn't an active subscriber, give up.
			if (!dbInfo.isSaaSSubscriberStateActive()) {
				retcode = 40;
			}
		}
		
		// Names gathered from both lookups are written back last because the lookups above clear
		// and overwrite the login-user fields of dbInfo.
		dbInfo.setUser(loginUserCN, mailOwnerCN);
		dbInfo.setLoginUserInternetAddress(loginUserInternetAddress);
		dbInfo.setLoginUserMailDomain(loginUserMailDomain);
		dbInfo.setMailOwnerInternetAddress(mailOwnerInternetAddress);
		dbInfo.setMailOwnerMailDomain(mailOwnerMailDomain);
		dbInfo.setLookupReturnCode(retcode);
		DominoDBInfo threadDbInfo = dtData.getDbInfo();
		if ( null == threadDbInfo || ! threadDbInfo.isSet() ) {
			dtData.setDbInfo(dbInfo);
		}
		// Determine active mail server
		if ( null != dbInfo.getServer() && null != dbInfo.getPath() && !bRunningHttp ) {
			
			// -1 means no account id was found. The local-replica search and the matching-server
			// search below run only for a known account.
			long accountId = -1;
			
			try { 
				accountId = UserCacheManager.getInstance().getAccountId(dbInfo.getTravelerUser());
			} catch (PersistenceException persistenceEx) {
				if ( XLog.isLoggable(XLog.SEVERE) ) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 2588, 0, persistenceEx);
				}
			}
			if ( Configuration.isMailServersAlgorithmRequiresLocal() || Configuration.isMailServersAlgorithmPrefersLocal() ) {
				try {
					if ( Configuration.isInstallLotusLive() ) {
						
						if ( -1 != accountId ) {
							// Use the mail server entry that matches this server
							try {
								List<DominoUserMailServer> mailServers = dbInfo.getMailServers();
								Name serverNameName = dtData.getNotesSessionEither().createName(DominoConfig.getServerName());
								try {
									for ( DominoUserMailServer mailServer : mailServers ) {
										Name mailServerNameName = dtData.getNotesSessionEither().createName( mailServer.getServerName() );
										try {
											if ( ! serverNameName.getAbbreviated().equalsIgnoreCase( mailServerNameName.getAbbreviated() ) ) {
												continue;
											} else {
												dbInfo.setActiveServer(mailServer.getServerName(), mailServer.getPath());
											}
										} finally {
											ContentStore.recycleDominoObject(mailServerNameName);
										}
										// The break is reached only after a matching server has
										// been set. Any non-matching entry leaves the loop by
										// continue before it, and each Name is recycled in finally
										// either way.
										break;
									}
								} finally{
									ContentStore.recycleDominoObject(serverNameName);
								}
							} catch ( Exception ex ) {
								if ( XLog.isLoggable(XLog.SEVERE) ) {
									XLog.zIMPLerror("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 2732, 0, ex);
								}
							}
						}
					} else {
						if ( -1 != accountId ) {
							// Look for local replica 
							List<TravelerReplicaInfo> trInfos = TravelerReplicasStore.getInstance().getTravelerReplicaInfoForUser(dbInfo);
							Set<String> setTriedReplicaIds = new HashSet<String>();
							for ( TravelerReplicaInfo trInfo : trInfos ) {
								String trInfoReplicaId = trInfo.getReplicaId();
								// Null, invalid and already tried replica ids are skipped, so each
								// replica is opened at most once. The active server is set to the
								// local server before the open, so a failed open must reset it to
								// the primary server.
								if ( null != trInfoReplicaId && 
										! TravelerReplicaInfo.INVALID_REPLICA_ID.equals(trInfoReplicaId) &&
										! setTriedReplicaIds.contains(trInfoReplicaId) ) {
									setTriedReplicaIds.add(trInfoReplicaId);
									dbInfo.setActiveServer(TravelerServerInfo.getLocalServerInfo().getName(),dbInfo.getPath());
									Database db = Dispatch.getDispatchThreadData().getDatabaseByReplicaNoFailover("", trInfoReplicaId); 
									if ( null == db ) {
										dbInfo.setActiveServer(dbInfo.getPrimaryServer(), dbInfo.getPath());
										// Setting the usable time to 0 records in the user cache
										// that the local copy could not be opened. A later replica
										// in the list can still succeed and overwrite the active
										// server.
										UserCacheManager.getInstance().setDBUsableTime(dbInfo.getTravelerUser(), 0);
									} else {
										try {
											dbInfo.setActiveServer(db.getServer(), db.getFilePath());
											// only the first usable replica is used
											break;
										} catch ( NotesException notesEx ) {
											if ( XLog.isLoggable(XLog.FINE) ) {
												XLog.zIMPLfine("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
														2688, 0 ,
														"Could not open the local user mail file for user "+dbInfo+" trInfo="+trInfo, 
														notesEx);
											}
											// A failure to read the server or path also ends the
											// search, so later replicas are not tried after one
											// that opened but could not be read.
											break;
										}
									} 
								}
							}
						} else {
							
							// TODO cleanup
							dbInfo.setActiveServer(TravelerServerInfo.getLocalServerInfo().getName(),dbInfo.getPath());
							Database db = Dispatch.getDispatchThreadData().getDatabaseNoFailover("", dbInfo.getPath(), false, useUserSession( dbInfo.getLoginUserCN() ) );
							if ( null == db ) {
								dbInfo.setActiveServer(dbInfo.getPrimaryServer(), dbInfo.getPath());
								UserCacheManager.getInstance().setDBUsableTime(dbInfo.getTravelerUser(), 0);
							} else {
								try {
									dbInfo.setActiveServer(db.getServer(), db.getFilePath());
								} catch ( NotesException notesEx ) {
									if ( XLog.isLoggable(XLog.FINE) ) {
										XLog.zIMPLfine("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
												2631, 0 ,
												"Could not open the local user mail file for user "+dbInfo, 
												notesEx);
									}
								}
							} 							
						}
						
					}
				} catch ( DBConnectionsAllUsedException e ) {
					if ( XLog.isLoggable(XLog.INFO) ) {
						XLog.zIMPLinfo("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
								2738, 0 ,
								e);
					}
				} catch ( PersistenceException e ) {
					if ( XLog.isLoggable(XLog.SEVERE) ) {
						XLog.zIMPLerror("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
								2742, 0 ,
								e);
					}
				}
			} else if ( Configuration.isMailServersAlgorithmRequiresLocal() ) {
				if ( Configuration.isSaasMailServer() ) {
					List<DominoUserMailServer> mailServers = dbInfo.getMailServers();
					for ( DominoUserMailServer mailServer : mailServers ) {
						if ( ContentStore.isMailServerLocal(mailServer.getServerName()) ) {
							dbInfo.setActiveServer(mailServer.getServerName(), mailServer.getPath());
							break;
						}
					}
				}
			}
		}
		
		// A lookup that reports success but leaves dbInfo unset is turned into 32, so callers
		// never see 0 without a database.
		if ( 0 == retcode && ! dbInfo.isSet() ) {
			retcode = 32;
			dbInfo.setLookupReturnCode(retcode);
		} 
		
		if ( retcode == 0 ) {
			if ( ! bRunningHttp ) {
				// The server the push monitor is currently using for this user takes precedence
				// over the active server chosen above.
				DominoDBInfo monitorDBInfo = PushServer.getInstance().getUserCurrentDominoDBInfo(dbInfo.getTravelerUser());
				if ( null != monitorDBInfo ) {
					dbInfo.setActiveServer(monitorDBInfo.getServer(), monitorDBInfo.getPath());
				}
			}
			
			// A fresh lookup that will be cached first drops the old cache entry for the user.
			if ( ! useCache && bStoreResultInCache ) {
				UserCacheManager.getInstance().clear(dbInfo.getTravelerUser());
			} 
			
			if ( checkAccessRights && ! bRunningHttp ) {
				// Validate access rights and return if negative
				boolean dbValid = false;
				try {
					dbValid  = dbInfo.validate(Locale.ENGLISH);
					if ( ! dbValid ) {
						retcode = 36;
					}
				} catch ( InvalidUserException invalidUserEx ) {
					// Error type 108 means the database is being compacted and maps to 44. Every
					// other validation failure maps to 40.
					if ( 108 == invalidUserEx.getErrorType() ) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 2813, 0 ,"User's database is being compacted" );
						}
						retcode = 44;
					} else {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 2818, 0 ,"Exception validate user, " + invalidUserEx.toString() );
						}
						retcode = 40;
					}
				}
			} 
			
			dbInfo.setLookupReturnCode(retcode);
			
			// Only successful results are cached, and they are stored as a separate copy so that
			// later changes to the caller's dbInfo do not alter the cache.
			if ( bStoreResultInCache && 0 == dbInfo.getLookupReturnCode() ) {
				DominoDBInfo dbinfoCache = new DominoDBInfo();
				dbinfoCache.copy(dbInfo);
				UserCacheManager.getInstance().setDBInfo(dbinfoCache.getTravelerUser(), dbinfoCache);
			}
			
		}
		
		if ( 0 == dbInfo.getLookupReturnCode() ) {
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
						2842, 0 ,
						authenticatedUser, "rc="+dbInfo.getLookupReturnCode() , dbInfo, 
						(null!=customerId) ? ("CustomerId="+customerId) : ""
						);
			}
		} else {
			if ( XLog.isLoggable(XLog.INFO) ) {
				XLog.zIMPLinfo("com.pelrara.sync.dca.access","NativeAccess","lookupUser", 
						2847, 0 ,
						"Lookup failure for "+
						authenticatedUser+" with rc("+dbInfo.getLookupReturnCode() +")='"+lookupReturnCodeToString( dbInfo.getLookupReturnCode())+"\', statLookupOriginator='"+statLookupOriginator+"\'" +
						" dbInfo=" + dbInfo + ((null!=customerId) ? (", CustomerId="+customerId) : "" )
						);
			}
		}
		
		return dbInfo.getLookupReturnCode();
	}
	
	/**
	 * Method for JUnit to override default auth server
	 */
	public void setDefaultAuthServerJUnit(String defaultAuthServerJUnit) {
		this.defaultAuthServerJUnit = defaultAuthServerJUnit;
	}
	
	public int validateUser(DominoDBInfo dbInfo,StringBuilder commandInError,StringBuilder errorMsg) {
		// 413 is returned when the native layer is not initialized or the native call throws. Any
		// exception is only logged.
		int status = 413;
		if (isInitialized()) {
			String uniqueToken = getUniqueToken();
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			try {
				// dbInfo must not be null. Its server, path and login CN are passed unchecked, and
				// the StringBuilders receive error details from the native call.
				status = jniValidateUser(uniqueToken,dbInfo.getServer(), dbInfo.getPath(), dbInfo.getLoginUserCN(), commandInError, errorMsg);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access","NativeAccess","validateUser", 
							2896, 0 ,
							e);
				}			
			}
		}
		return status;
	}
	protected native  int jniValidateUser(String uniqueToken,String server,String path,String username,StringBuilder commandInError,StringBuilder errorMsg);
}
