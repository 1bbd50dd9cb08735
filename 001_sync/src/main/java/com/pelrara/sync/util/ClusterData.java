package com.pelrara.sync.util;

import com.pelrara.sync.TSS.CoreEngine.CreateDefaultUser;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.CountByAccountIDAndMailserver;
import com.pelrara.sync.db.queries.ReplicasDelete;
import com.pelrara.sync.db.queries.ReplicasInsert;
import com.pelrara.sync.db.queries.ReplicasSelectAccountIDAndFMailServer;
import com.pelrara.sync.db.queries.ReplicasSelectAll;
import com.pelrara.sync.db.queries.ReplicasSelectByAccountID;
import com.pelrara.sync.db.queries.SelectSyncTimestampFolder;
import com.pelrara.sync.db.queries.UpdateSyncTimestampFolder;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.MailServerInfo;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.AbstractMonitorRunnable;
import com.pelrara.sync.push.MailServerStore;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.push.TravelerReplicasStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.View;

/**
 * Utility for determining the replicas of a user mail file from the cluster.
 * This class will get the cluster information from three sources:
 * <ol>
 * <li>Traveler database</li>
 * <li>User's primary mail server</li>
 * <li>User's Domino session (cldbdir.nsf)</li>
 * </ol>
 * <br>
 * Once the cluster information is retrieved, it will cache the
 * results in the Traveler database for future calls.
 */
public final class ClusterData 
{
	public final static String DOMINO_CLUSTERS_DBDIR_NAME = "cldbdir.nsf";
	private final static long FIVE_MINUTES_MILLISECONDS = 5 * 60000L; // that many minutes in milliseconds
	
	/**
	 * Empty private constructor so this class cannot be instantiated.
	 */
	private ClusterData()
	{
		
	}
	
	private static Set<ClusterDataEntry> getClusterDataEntry( DominoDBInfo dbInfo,
			String clusterServer,
			String clusterDb )
	{
		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLentering("com.pelrara.sync.util", "ClusterData", "getClusterDataEntry"
					, 88, 0, "dbInfo=" + dbInfo, "clusterServer=" + clusterServer, "clusterDb=" + clusterDb );
		}
		long sTime = System.currentTimeMillis();
		
		Set< ClusterDataEntry > clusterDataSet = null;
		
		String userServerName = dbInfo.getPrimaryServer();
		String userPath = dbInfo.getPrimaryPath();
		
		if( (null == userServerName) || userServerName.isEmpty() || (null == userPath) || userPath.isEmpty() )
		{
			if( XLog.isLoggable( XLog.SEVERE ))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "getClusterDataEntry"
						, 96, 0, "Invalid Parameter userServerName=" + userServerName + " userPath=" + userPath
						, new Exception( "Check the caller. DbInfo=" + dbInfo ));
			}
			// Returns null rather than an empty set, so callers can tell invalid input apart from
			// "nothing found".
			return clusterDataSet;
		}
		String normalizedPath = DominoDBInfo.fixDatabasePath( userPath );
		String mailFile = normalizedPath;
		// Only the file name after the last '/' is used as the view key. For example,
		// "mail/jdoe.nsf" becomes "jdoe.nsf".
		int indexStart = mailFile.lastIndexOf( '/' );
		mailFile = mailFile.substring( indexStart + 1 );
		Database db = null;
		View pathView = null;
		try
		{
			try
			{
				db = Dispatch.getDispatchThreadData().getDatabaseNoFailover( clusterServer, clusterDb, true, NativeAccess.useUserSession(dbInfo.getLoginUserCN()) );
			}
			catch (Exception e)
			{
				// db stays null and is reported below
			}

			if( (null != db) && db.isOpen() )
			{
				// Once the cluster database opens, the result becomes a non-null set, even if the
				// view or the key finds nothing.
				clusterDataSet = new HashSet< ClusterDataEntry >();

				pathView = db.getView( "Databases by Filename" );
				if( null != pathView )
				{											
					DocumentCollection docCol = pathView.getAllDocumentsByKey( mailFile );
					if( null != docCol )
					{
						Document doc = docCol.getFirstDocument();
						
						// Due to symbolic links, creating links for A, B, C for the database
						// directories where mail files live, we may miss some mate servers 
						// if we only looked for "ServerPath" matches. 
						List< DateTime > replicaStamps = new ArrayList<DateTime>();
						
						while( null != doc )
						{
							String currentServer = doc.getItemValueString("Server");
							String currentPath = DominoDBInfo.fixDatabasePath( doc.getItemValueString("Pathname") );
							
							// remember the replica id of the primary server and path
							if( userServerName.equalsIgnoreCase(currentServer)
									&& normalizedPath.equalsIgnoreCase(currentPath))
							{
								Vector<?> replicaIds = doc.getItemValue("ReplicaID");
                                // Only the first ReplicaID value is used. The code assumes a
                                // matching document always carries one.
                                DateTime replicaDT = (DateTime) replicaIds.firstElement();
                                replicaStamps.add(replicaDT);
							}
							
							Document tempDoc = doc;
							// The next document is fetched before the current one is recycled.
							// Reversing these steps would break the collection's iteration.
							doc = docCol.getNextDocument( tempDoc );
							tempDoc.recycle();
							tempDoc = null;
						}
						
						doc = docCol.getFirstDocument();
						while( null != doc )
						{
							String currentServer = doc.getItemValueString("Server");
							String currentPath = DominoDBInfo.fixDatabasePath( doc.getItemValueString("Pathname") );
							
							boolean needToAdd = false;
							if( userServerName.equalsIgnoreCase(currentServer) && normalizedPath.equalsIgnoreCase(currentPath))
							{
								needToAdd = true;
							}
							else
							{
								// pairwise compare the current document ReplicaID to all the replicaStamps.
								for (int i = 0; i < replicaStamps.size(); i++)
								{
									DateTime replicaDT = replicaStamps.get(i);
									// Replica IDs are compared as Java dates, so two entries match
									// only when their timestamps are exactly equal.
									Date javaReplicaDT = replicaDT.toJavaDate();
									
									List<?> replicaIds = doc.getItemValue("ReplicaID");
									if (null != replicaIds && !replicaIds.isEmpty())
									{
										DateTime currentReplicaId = (DateTime) replicaIds.get(0);
										Date javaCurrentReplicaId = currentReplicaId.toJavaDate();
										if (0 == javaReplicaDT.compareTo( javaCurrentReplicaId ))
										{
											needToAdd = true;
										}
										// The DateTime is recycled after each comparison because
										// Domino objects hold native memory that the garbage
										// collector does not free.
										ContentStore.recycleDominoObject(currentReplicaId);
									}
								}
							}
						
							if (needToAdd)
							{
								ClusterDataEntry clusterDataEntry = new ClusterDataEntry( dbInfo.getTravelerUser(), doc.getItemValueString("Server"), doc.getItemValueString("Pathname") );
								clusterDataSet.add( clusterDataEntry );
							}
						
							// get the next document and recycle the current document
							Document tempDoc = doc;
							doc = docCol.getNextDocument( tempDoc );
							tempDoc.recycle();
							tempDoc = null;
						}

						// recycle the date times...
						for( int i=0; i < replicaStamps.size(); i++ )
						{
							ContentStore.recycleDominoObject(replicaStamps.get(i));
						}
						replicaStamps.clear();
						
						ContentStore.recycleDominoObject( docCol );
					}
				}
			}
			else
			{
				if( XLog.isLoggable( XLog.FINEST ))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ClusterData", "getClusterDataEntry"
							, 222, 0, "Could not open DB=" + clusterDb + " on " + clusterServer );
				}
			}
		}
		catch( NotesException notesEx )
		{		  
			if( XLog.isLoggable( XLog.SEVERE ))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "getClusterDataEntry"
						, 227, 0, "Exception encountered with clusterServer=" + clusterServer
						+ ", clusterDb=" + clusterDb + ", userServerName=" + userServerName + ", and userPath="
						+ userPath, notesEx );
			}
		}
		finally
		{
			if( null != pathView )
			{
				try
				{
					pathView.recycle(); 
				}
				catch( Exception viewException )
				{
				}
			}
			
			if( null != db )
			{
				// The database is released through the dispatch cache that opened it, not by
				// recycling it directly.
				Dispatch.getDispatchThreadData().recycleDatabase( clusterServer, clusterDb );
			}
		}
		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLexiting("com.pelrara.sync.util", "ClusterData", "getClusterDataEntry"
					, 251, 0, "clusterServer=" + clusterServer, "clusterDb=" + clusterDb
					, "DeltaTime=" + (System.currentTimeMillis() - sTime) + "ms"
					, "clusterDataSet(" + ((null==clusterDataSet) ? 0 : clusterDataSet.size()) + ")="
					+ clusterDataSet ); 
		}
		return clusterDataSet;
	}
	
	/**
	 * Look up the replica information for this user mail file. This method will look
	 * at the Traveler database first and if it does not find valid replica information
	 * there, it will then look it up in Domino. It will then cache the replication
	 * information in the Traveler database for subsequent calls.
	 * @param dbInfo
	 * @return
	 */
	public static List<ClusterDataEntry> getReplicas( DominoDBInfo dbInfo )
	{
		return getReplicas( dbInfo, true );
	}
	
	/**
	 * Gets the list of replicas for a user, either from the Traveler database,
	 * or from Domino if no information could be found in the Traveler database.
	 * 
	 * @param dbInfo
	 * @param searchDomino true if this method should go to a DB session and look for cluster information
	 * @return	List of replicas for the user
	 */
	public static List<ClusterDataEntry> getReplicas( DominoDBInfo dbInfo, boolean searchDomino )
	{
		// If incoming parameters are obviously wrong, then return
		// no data.
		List<ClusterDataEntry> clusterData = new ArrayList<ClusterDataEntry>();
		if ((null != dbInfo) && dbInfo.isSet())
		{
			// In this install mode the mail servers from the user directory are used directly, and
			// the Traveler database is neither read nor written.
			if( Configuration.isInstallLotusLive() )
			{
				clusterData.clear();
				List<DominoUserMailServer> mailServers = dbInfo.getMailServers();	// user mail server list available in user directory
				for( DominoUserMailServer mailServer : mailServers ) 
				{
					clusterData.add( new ClusterDataEntry( dbInfo.getTravelerUser(), mailServer.getServerName(), mailServer.getPath() ));
				}
			}
			else
			{
				String userName = dbInfo.getTravelerUser();
				try
				{
					long accountId = UserCacheManager.getInstance().getAccountId( userName );
					// An account ID of -1 means the user is unknown. In that case nothing is read
					// and Domino is never queried.
					if( UserCacheManager.INVALID_ACCOUNT_ID != accountId )
					{
						ReplicasSelectByAccountID.ResultRow[] replicas = ReplicasSelectByAccountID.getArray( accountId ); 
						if( replicas.length > 0 )
						{
							for( int i=0; i < replicas.length; i++ )
							{
								clusterData.add( new ClusterDataEntry( userName, replicas[i].fmailserver, replicas[i].fmailfile ) ); // String userName, String serverName, String path
							}
						}
						
						// If we have no local entries for user replicas, we need to query
						// Domino to get the replicas, if we are allowed to do so
						if (searchDomino && clusterData.isEmpty())
						{
							if( XLog.isLoggable( XLog.FINEST ))
							{
								XLog.zIMPLfinest("com.pelrara.sync.util", "ClusterData", "getReplicas"
										, 323, 0, "No replica information exists in the Traveler database for "
										+ dbInfo.getTravelerUser() + ", so we will get it from Domino");
							}
							
							Set<ClusterDataEntry> replicasFromDomino = getReplicaInfoFromDomino( dbInfo );
							if( null != replicasFromDomino )
							{
								clusterData.addAll( replicasFromDomino );

								// Add any replicas we found to the replica table
								// and update the global list of users/replicas
								if (!clusterData.isEmpty())
								{
									// The Domino result is cached only when it is non-empty. A
									// later call therefore retries Domino instead of caching a
									// miss.
									insertClusterData( dbInfo, clusterData );
									TravelerReplicasStore.getInstance().refreshTravelerReplicaInfoForUser( dbInfo.getTravelerUser() );
								}
							}
							else
							{
								if( XLog.isLoggable( XLog.INFO ))
								{
									XLog.zIMPLinfo("com.pelrara.sync.util", "ClusterData", "getReplicas"
											, 340, 0, MsgResource.getMessage("NTS_ADDIN_LOCAL_PROCESSING", userName, dbInfo.getPrimaryServer()));
								}
							}
						}
					}
				}
				catch( DBConnectionsAllUsedException e )
				{
					if( XLog.isLoggable( XLog.INFO ))
					{
						XLog.zIMPLinfo("com.pelrara.sync.util", "ClusterData", "getReplicas"
								, 348, 0, e );
					}
				}
				catch( PersistenceException pe )
				{
					if( XLog.isLoggable( XLog.SEVERE ))
					{
						XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "getReplicas"
								, 352, 0, pe );
					}
				}
			}
		
			if( !clusterData.isEmpty() )
			{
				for( ClusterDataEntry cde : clusterData )
				{
					// Reachability is refreshed before sorting, because the ordering depends on
					// each server's isReachable result.
					cde.refreshMailSeverInfo();
				}
				clusterData = sortClusterMates( clusterData, dbInfo );
			}
			if( XLog.isLoggable( XLog.FINEST ))
			{
				XLog.zIMPLexiting("com.pelrara.sync.util", "ClusterData", "getReplicas"
						, 368, 0, "searchDomino=" + searchDomino, "ClusterData(" + clusterData.size() + ")="
						+ clusterData );
			}
		}
		return clusterData;
	}
	
	/**
	 * <br>takes current cluster information and sorts it based from which cluster mate is "Reachable" and based on the configuration
	 * <br>setting "NTS_MAIL_SERVERS_ALGORITHM."
	 * 				<br><table>
	 * 				<tr><td valign=top>option – PRIMARY</td>
	 * 				<td>means we list the primary server and then the remaining alternate servers.</td></tr>
	 * 				<tr><td valign=top>option – REQUIRES_LOCAL</td>
	 * 				<td>means we list the local mail servers followed by the alternates</td></tr>
	 * 				<tr><td valign=top>option – PREFERS_LOCAL</td>
	 * 				<td>means we list the local mail servers first followed by the primary server
	 * 				<br>followed by alternates.)</td></tr>
	 * 				<tr><td valign=top>option – TIME_BASED</td>
	 * 				<td>means we list the servers ordered by network ping times.
	 * 				<br>If ping times are not available, we list them the order available.</td></tr><table>
	 * 
	 * @param mailServers A list of the Cluster Data
	 * 
	 * @param dbInfo  The DB Information of the server the replica resides on
	 * 
	 * @return Sorted list of ClusterDataEntries
	 */
	public static List<ClusterDataEntry> sortClusterMates( List<ClusterDataEntry> mailServers, DominoDBInfo dbInfo )
	{
		List<ClusterDataEntry> sortedClusterMates = new ArrayList<ClusterDataEntry>();
		int sizeOfSorted = 0;
		
		boolean bIsPrimary = Configuration.isMailServersAlgorithmPrimary();				// NTS_MAIL_SERVERS_ALGORITHM is PRIMARY
		boolean bIsLocalOnly = Configuration.isMailServersAlgorithmRequiresLocal();		// NTS_MAIL_SERVERS_ALGORITHM is REQUIRES_LOCAL
		boolean bIsLocalPrefer = Configuration.isMailServersAlgorithmPrefersLocal();    // NTS_MAIL_SERVERS_ALGORITHM is PREFERS_LOCAL
		boolean bIsPingTime = Configuration.isMailServersAlgorithmTimeBased();			// NTS_MAIL_SERVERS_ALGORITHM is TIME_BASED 

		String thisServerName = TravelerServerInfo.getLocalServerInfo().getName();
		if( null != thisServerName )
		{
			thisServerName = StringUtil.normalizeCanonicalAddress(thisServerName);
		}
		ClusterDataEntry cdeFirst = null;
		ClusterDataEntry cdeSecond = null;
		
		boolean bAdded = false;
		
		// for PRIMARY or REQUIRES_LOCAL or PRIFERS_LOCAL choices, get the ClusterDataEntries
		// associated with the primary or local now and set the place. We'll handle adding subsequent entries later.
		for( ClusterDataEntry mailServer : mailServers )
		{
			// Under TIME_BASED no server is pinned to a fixed place, and every entry goes through
			// the ping-time insertion.
			if( !bIsPingTime )
			{
				if( mailServer.isReachable() && (null != dbInfo) && dbInfo.isSet() 
					&& (null != dbInfo.getPrimaryServer())
					&& StringUtil.normalizeCanonicalAddress(dbInfo.getPrimaryServer()).equalsIgnoreCase(StringUtil.normalizeCanonicalAddress(mailServer.getServerName())))
				{
					if( bIsPrimary )
					{
						cdeFirst = mailServer;
						// The pinned entry is left out of the sorted body here and prepended at
						// the end. Any later match on the same role overwrites it, and the earlier
						// one is lost.
						continue;
					}
					else if( bIsLocalOnly || bIsLocalPrefer )
					{
						cdeSecond = mailServer;
						continue;
					}
				}
				else if( (null != thisServerName) && thisServerName.equalsIgnoreCase(StringUtil.normalizeCanonicalAddress(mailServer.getServerName())) )
				{
					if( bIsLocalOnly || bIsLocalPrefer )
					{
						cdeFirst = mailServer;
						continue;
					}
					else if( bIsPrimary )
					{
						cdeSecond = mailServer;
						continue;
					}
				}
			}
			
			bAdded = false;		// Need to reset the added flag so we don't drop entries afterwards.
			
			if( mailServer.isReachable() )				// If the mail server is reachable then we need to place it in the list.
			{
				sizeOfSorted = sortedClusterMates.size();	// get the current size each time as it will change when we add an entry.
				// This is an insertion sort: a reachable server goes in before the first entry
				// with a longer ping time. Unreachable servers and ties are appended, so they keep
				// their input order.
				for( int index = 0; index < sizeOfSorted; index++ )
				{
					// now, we need to compare the ping times to figure out the order!
					int compare = mailServer.comparePingTimes( sortedClusterMates.get( index ));
					if( 0 > compare )
					{
						sortedClusterMates.add( index, mailServer );
						bAdded = true;
						break;
					}
				}
			}
			
			if( !bAdded )
			{
				sortedClusterMates.add(mailServer);
			}
		}
		
		// Add the entry we have remembered to the front of the list.
		// Note: this is done in the REVERSE order of what we want in the returned list to ensure we have
		//       entries in the order/priority we want.
		
		// first, add the one KNOWN to be second
		if( null != cdeSecond )
		{
			// The second entry is inserted at 0 first so that inserting the first entry at 0
			// afterwards leaves the order as first, then second.
			sortedClusterMates.add( 0, cdeSecond );
		}
		
		// next, add the one KNOWN to go first
		if( null != cdeFirst )
		{
			sortedClusterMates.add( 0, cdeFirst );
		}
		
		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLfinest("com.pelrara.sync.util", "ClusterData", "sortClusterMates"
					, 483, 0, "Sorted ClusterMates(" + sortedClusterMates.size() + " of " + mailServers.size()
					+ ")=" + sortedClusterMates );
		}
		return sortedClusterMates;
	}
	
	/**
	 * Insert an array of cluster data (list of any replicas on
	 * other cluster servers) for this user.
	 * 
	 * @param dbInfo		The currently active DominoDBInfo to get log-in user
	 * @param clusterData	List of cluster replicas not mapped to this server
	 * @return				Number of rows inserted
	 */
	protected static int insertClusterData( DominoDBInfo dbInfo, List<ClusterDataEntry> clusterData )
	{
		int replicaInfoRows = 0;
		
		String userName = dbInfo.getTravelerUser();
		try
		{
			long acctId = UserCacheManager.getInstance().getAccountId( dbInfo.getTravelerUser() );
			// If the user has no account yet, a lazy account is created so replica rows have an
			// account ID to attach to. If creation fails the ID stays -1 and nothing is inserted.
			if( UserCacheManager.INVALID_ACCOUNT_ID == acctId )
			{
				try
				{
					acctId = CreateDefaultUser.createDefaultLazyAccount( dbInfo.getTravelerUser() );
				}
				catch( PersistenceException pe )
				{
					if( XLog.isLoggable( XLog.FINE ))
					{
						XLog.zIMPLfine("com.pelrara.sync.util", "ClusterData", "insertClusterData"
								, 510, 0, "Ignore Exception on creation: " + pe.toString() );
					}
				}
			}
			
			if( UserCacheManager.INVALID_ACCOUNT_ID != acctId )
			{
				for( Iterator<ClusterDataEntry> clusterIter = clusterData.iterator(); clusterIter.hasNext();)
				{
					ClusterDataEntry clusterDataEntry = clusterIter.next();
					try
					{
						CountByAccountIDAndMailserver.ResultRow result = CountByAccountIDAndMailserver.getOneRow( acctId, clusterDataEntry.getServerName() );
						// A row is added only when none exists yet for this account and server.
						// Existing entries are never duplicated or updated, even if their path
						// differs.
						if( 1 > result.count )
						{
							replicaInfoRows += ReplicasInsert.execute( acctId, clusterDataEntry.getServerName(), clusterDataEntry.getDbPath() );
						}
					}
					catch( PersistenceException presistenceEx )
					{
						if( XLog.isLoggable( XLog.FINER ))
						{
							XLog.zIMPLfiner("com.pelrara.sync.util", "ClusterData", "insertClusterData"
									, 533, 0, "PersistenceException.errorCode=" + presistenceEx.getErrorCode()
									+ ", clusterData=" + clusterData + " and current database values=" + getReplicas( dbInfo, false ));
						}
					}
				}
				
				if( XLog.isLoggable( XLog.FINER ))
				{
					XLog.zIMPLfiner("com.pelrara.sync.util", "ClusterData", "insertClusterData"
							, 538, 0, "Added " + replicaInfoRows + " cluster replica rows for user " + userName );
				}
			}
			else
			{
				if( XLog.isLoggable( XLog.INFO ))
				{
					XLog.zIMPLinfo("com.pelrara.sync.util", "ClusterData", "insertClusterData"
							, 543, 0, "Invalid account id for user " + dbInfo.getTravelerUser() );
				}
			}
		}
		catch( DBConnectionsAllUsedException e )
		{
			if( XLog.isLoggable( XLog.INFO ))
			{
				XLog.zIMPLinfo("com.pelrara.sync.util", "ClusterData", "insertClusterData"
						, 548, 0, e );
			}
		}
		catch( PersistenceException pe )
		{
			if( XLog.isLoggable( XLog.SEVERE ))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "insertClusterData"
						, 552, 0, pe );
			}
		}
		
		return replicaInfoRows;
	}
	
	/**
	 *	Get the replica information from Domino. Iterate through all the servers
	 *	the user is allowed to access mail on (that the installation knows about)
	 *	to try looking up the cluster information if we can't get it from the
	 *	primary mail server.
	 * 
	 * @param dbInfo	the DB information
	 * @return Set<ClusterDataEntry> the representation of the replica information for the user
	 */
	public static Set<ClusterDataEntry> getReplicaInfoFromDomino( DominoDBInfo dbInfo )
	{
		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLentering("com.pelrara.sync.util", "ClusterData", "getReplicaInfoFromDomino"
					, 566, 0 );
		}
		
		// Lookup order: the primary server, then other known replica servers, then the local
		// cluster directory, then servers that share users with the primary. The first non-empty
		// result stops the search.
		Set<ClusterDataEntry> dominoReplicaInfo = getReplicaInfoFromServer( dbInfo, dbInfo.getPrimaryServer() );
		if( null == dominoReplicaInfo || dominoReplicaInfo.isEmpty() )
		{
			//For mail fail over scenario the user's primary server may be down.
			List<ClusterDataEntry> currentReplicas = getReplicas(dbInfo, false);

			for(ClusterDataEntry cde : currentReplicas)
			{
				String serverName = cde.getServerName();
				if(!serverName.equalsIgnoreCase( dbInfo.getPrimaryServer() ) )
				{
					dominoReplicaInfo = getReplicaInfoFromServer( dbInfo, serverName );
					if(null != dominoReplicaInfo && !dominoReplicaInfo.isEmpty())
						break;
				}
			}
		}
		
		// fall back to the cluster directory of the local server
		if(null == dominoReplicaInfo || dominoReplicaInfo.isEmpty())
		{
			// An empty server name opens the cluster directory on the local server.
			dominoReplicaInfo = getClusterDataEntry( dbInfo, "", DOMINO_CLUSTERS_DBDIR_NAME );
		}
		
		// Servers that serve some of the same users as the primary server are likely
		// to belong to the same cluster, so try their cluster directories as well.
		if(null == dominoReplicaInfo || dominoReplicaInfo.isEmpty())	
		{
			// The similar-users search is skipped under REQUIRES_LOCAL, since in that mode only
			// local servers may serve the mail file.
			if (!Configuration.isMailServersAlgorithmRequiresLocal())
			{
				Set<String> setServersFromSimilarUsers = findServersFromSimilarUsers( dbInfo.getPrimaryServer() );
				if(!setServersFromSimilarUsers.isEmpty())
				{
					for(String mailServer : setServersFromSimilarUsers)
					{
						dominoReplicaInfo = getReplicaInfoFromServer( dbInfo, mailServer );
						if(null != dominoReplicaInfo && !dominoReplicaInfo.isEmpty())
						{
							break;
						}
					}
				}
			}
		}
		if(null == dominoReplicaInfo || dominoReplicaInfo.isEmpty())
		{
			MailServerInfo mailServerInfo = MailServerStore.getInstance().getServerInfo( dbInfo.getPrimaryServer() );
			boolean bIsAvail = ((null != mailServerInfo) && mailServerInfo.isReachable()); 
			if(bIsAvail)
			{
				if( XLog.isLoggable( XLog.FINEST ))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ClusterData", "getReplicaInfoFromDomino"
							, 627, 0, "No cluster information was found on the primary mail server but the"
							+ " primary mail server is up, so setting the cluster information to be the primary"
							+ " mail server and mail file");
				}
				if(null == dominoReplicaInfo)
				{
					dominoReplicaInfo = new HashSet<ClusterDataEntry>();
				}
				// As a last resort a reachable primary is recorded as the only replica, so a
				// working user never ends up with an empty list.
				dominoReplicaInfo.add( new ClusterDataEntry( dbInfo.getTravelerUser(), dbInfo.getPrimaryServer(), dbInfo.getPrimaryPath() ));
			}
		}
		
		
		// Local and extra configured servers are added even when a cluster lookup succeeded. The
		// result may still be null if every source found nothing.
		Set<ClusterDataEntry> dominoReplicaInfoTemp = ClusterData.getOtherClusterDataEntries( dbInfo, dominoReplicaInfo );
		if (null != dominoReplicaInfoTemp && !dominoReplicaInfoTemp.isEmpty())
		{
			if (null == dominoReplicaInfo)
			{
				dominoReplicaInfo = dominoReplicaInfoTemp;
			}
			else
			{
				dominoReplicaInfo.addAll(dominoReplicaInfoTemp);
			}
		}
		
		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLexiting("com.pelrara.sync.util", "ClusterData", "getReplicaInfoFromDomino"
					, 663, 0, "dominoReplicaInfo(" + ((null==dominoReplicaInfo) ? 0 : dominoReplicaInfo.size())
					+ ")=" + dominoReplicaInfo );
		}
		return dominoReplicaInfo;
	}
	
	/**
	 * Look up the replicas for this user in the cluster directory of the given server
	 * 
	 * @param dbInfo	the DB info
	 * @param mailServer the name of the mail server
	 * @return the set of Cluster data entries for the servers that serve the user's replicas
	 */
	private static Set<ClusterDataEntry> getReplicaInfoFromServer( DominoDBInfo dbInfo, String mailServer )
	{
		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLentering("com.pelrara.sync.util", "ClusterData", "getReplicaInfoFromServer"
					, 679, 0, "mailServer=" + mailServer );
		}
		Set<ClusterDataEntry> clusterInfo = null;
		
		MailServerInfo mailServerInfo = MailServerStore.getInstance().getServerInfo( mailServer );
		// The cluster directory is queried only on a server the mail server store reports as
		// reachable. Otherwise the result is null.
		boolean bIsAvail = ((null != mailServerInfo) && mailServerInfo.isReachable()); 
		if( bIsAvail )
		{
			clusterInfo = getClusterDataEntry( dbInfo, mailServer, DOMINO_CLUSTERS_DBDIR_NAME );
		}

		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLexiting("com.pelrara.sync.util", "ClusterData", "getReplicaInfoFromServer"
					, 688, 0, "mailServer=" + mailServer, "bIsAvail=" + bIsAvail
					, "size=" + ((null==clusterInfo) ? 0 : clusterInfo.size()), clusterInfo );
		}
	    return clusterInfo;
	}
	
	/**
	 * Get cluster data entries for the local servers (PREFERS_LOCAL / REQUIRES_LOCAL) and the
	 * additionally configured replica servers that are not already known
	 * 
	 * @param dbInfo the DB Information
	 * @param knownClusterDataEntries The list of CDEs we already know about
	 * 
	 * @return the set of Cluster Data entries
	 */
	private static Set< ClusterDataEntry > getOtherClusterDataEntries( DominoDBInfo dbInfo, Set< ClusterDataEntry > knownClusterDataEntries )
	{		
		Set< ClusterDataEntry > setCDE = new HashSet< ClusterDataEntry >();
		Set< String > serverNames = new HashSet< String >();
		
		if( Configuration.isMailServersAlgorithmPrefersLocal() || Configuration.isMailServersAlgorithmRequiresLocal() )
		{
			// NTS_MAIL_SERVERS_ALGORITHM is either PREFERS_LOCAL or REQUIRES_LOCAL, so get all the local servers
            
			 // In HADR without REQUIRES_LOCAL, look at all the servers in the pool
            if (HADRUtil.isHADR() && !Configuration.isMailServersAlgorithmRequiresLocal())
            {
                for( TravelerServerInfo tsi : TravelerServerInfo.getServers() )
                {
                	serverNames.add( tsi.getName() );
                }
            }
            else
            {
                serverNames.add( TravelerServerInfo.getLocalServerInfo().getName() );
            }
		}
		
		if( !Configuration.isMailServersAlgorithmRequiresLocal() )
		{
			// The configured extra replica servers come from a comma-separated list. Names are
			// trimmed and blank items are skipped, so "a, ,b" gives {"a","b"}.
			String[] arrServerNames = Configuration.NTS_MAIL_SERVERS_ADDITIONAL_REPLICAS_EXT.getString().split( "," );
			for( String serverName : arrServerNames )
			{
				String serverNameTrimmed = serverName.trim();
				if( !serverNameTrimmed.isEmpty() )
					serverNames.add( serverNameTrimmed );
			}
		}
		
		// If the list of servers needing lookup is not empty, we need to go through the list of 
		// known replicas to avoid duplicate searches.
		
		if( !( serverNames.isEmpty() || (null == knownClusterDataEntries) || knownClusterDataEntries.isEmpty() ))
		{	
			
			for( ClusterDataEntry cde : knownClusterDataEntries )
			{
				String cdeNormalized = StringUtil.normalizeCanonicalAddress( cde.getServerName() );
								
				
				for( Iterator< String > iterSN = serverNames.iterator(); iterSN.hasNext(); )
				{
					if( StringUtil.normalizeCanonicalAddress( iterSN.next() ).equalsIgnoreCase( cdeNormalized ))
					{
						if( XLog.isLoggable( XLog.FINEST ))
						{
							XLog.zIMPLfinest("com.pelrara.sync.util", "ClusterData", "getOtherClusterDataEntries"
									, 755, 0, "Server " + cde.getServerName() + " is already known to have a"
									+ " local replica, so we don't need to check it again");
						}
						// Servers already present in the known entries are pruned, so each
						// remaining server is probed only once.
						iterSN.remove();
						break;
					}
				}
			}
		}
		
		// Once we have pruned the list of "already checked servers", we may have servers to check.
		// But first, make sure there is anything in list to go through, that is, it isn't empty.
				
		if( !serverNames.isEmpty() )
		{
			for( String serverName : serverNames )
			{
				addOtherClusterDataEntry( setCDE, dbInfo, serverName );
			}
		}
		
		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLexiting("com.pelrara.sync.util", "ClusterData", "getOtherClusterDataEntries"
					, 772, 0, "Found(" + setCDE.size() + ")=" + setCDE, "Servers(" + serverNames.size()
					+ ")=" + serverNames );
		}
		return setCDE;
	}
	
	/**
	 * Try to add the new server to the list
	 * 
	 * @param setCDE Set of CDE to add to
	 * @param dbInfo The dbInfo to create the new cluster data entry for
	 * @param serverName The name of the server to fail over to
	 * 
	 * @return true if the database information was added to the list
	 */
	private static boolean addOtherClusterDataEntry( Set< ClusterDataEntry > setCDE, DominoDBInfo dbInfo, String serverName )
	{
		// Returns false and adds nothing when the set is null, dbInfo is null, or the server name
		// is null or empty.
		if( ( null == setCDE ) || ( null == dbInfo ) || ( null == serverName ) || serverName.isEmpty() )
		{
			return false;
		}
		
		if( !setCDE.isEmpty() )
		{
			String serverNameNormalized = StringUtil.normalizeCanonicalAddress( serverName );
			for( ClusterDataEntry cde : setCDE )
			{
				if( serverNameNormalized.equalsIgnoreCase( StringUtil.normalizeCanonicalAddress( cde.getServerName() )) )
				{
					if( XLog.isLoggable( XLog.FINEST ))
					{
						XLog.zIMPLfinest("com.pelrara.sync.util", "ClusterData", "addOtherClusterDataEntry"
								, 799, 0, cde.getServerName() + " is already in the set" );
					}
					return false;
				}
			}
		}
		
		boolean isAdded = false;
		
		// Probes the user's own mail path on that server directly, without the cluster directory.
		// A failure or out-of-service result invalidates the user's DB usable time.
		Database db = Dispatch.getDispatchThreadData().getDatabaseNoFailover(serverName, dbInfo.getPath(), true, NativeAccess.useUserSession(dbInfo.getLoginUserCN()) ); 
		if( null == db )
		{
			//Invalidate the user's DB usable time if the database could not be opened.
			UserCacheManager.getInstance().setDBUsableTime( dbInfo.getTravelerUser(), 0);
		}
		else
		{
			try
			{
				if( db.isInService() )
				{
					// The entry uses the server name as the opened database reports it, not the
					// name that was configured.
					ClusterDataEntry cde = new ClusterDataEntry( dbInfo.getTravelerUser(), db.getServer(), dbInfo.getPath() );
					isAdded = setCDE.add( cde );
					if( isAdded )
					{
						if( XLog.isLoggable( XLog.FINEST ))
						{
							XLog.zIMPLfinest("com.pelrara.sync.util", "ClusterData", "addOtherClusterDataEntry"
									, 828, 0, "Replica was found on " + db.getServer() + " without using"
									+ " the cluster DB information, so it was added");
						}
					}
				}
				else
				{
					//Invalidate the user's DB usable time if NOT-InService.
					UserCacheManager.getInstance().setDBUsableTime( dbInfo.getTravelerUser(), 0);
				}
				Dispatch.getDispatchThreadData().recycleDatabase(serverName, dbInfo.getPath());
			}
			catch( NotesException notesEx )
			{
				if( XLog.isLoggable( XLog.SEVERE ))
				{
					XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "addOtherClusterDataEntry"
							, 844, 0, "Error trying to open mail file on " + serverName + ": " + dbInfo, notesEx );
				}
			}
		}
		return isAdded;
	}
	
	/**
	 * For the given server, try to find other servers that serve some
	 * of the same users as the given server.
	 * @param serverName Server to look for "similar user" servers
	 * @return Set of servers that serve some of the same users as the given server 
	 */
	static Set<String> findServersFromSimilarUsers( String serverName )
	{
		Set<String> serverNames = new HashSet<String>();
		try
		{
			Map<Long,Set<String>> mapAcct2Server = new HashMap<Long,Set<String>>();
			ReplicasSelectAccountIDAndFMailServer.ResultRow[] replicasResults = ReplicasSelectAccountIDAndFMailServer.getArray();
			
			for( int i = 0; i < replicasResults.length; i++ )
			{
				long acctId = replicasResults[i].accountId;
				Long acctIdLong = acctId;
				Set<String> s = mapAcct2Server.get( acctIdLong );
				if( null == s )
				{
					s = new HashSet<String>();
					mapAcct2Server.put( acctIdLong, s );
				}
				s.add( replicasResults[i].fmailserver );
			}
			
			for( Set<String> s : mapAcct2Server.values() )
			{
				// Server names are matched exactly as stored, including case, and so is the final
				// removal of the input server.
				if( s.contains( serverName ) )
				{
					serverNames.addAll( s );
				}
			}
		}
		catch( DBConnectionsAllUsedException e )
		{
			if( XLog.isLoggable( XLog.INFO ))
			{
				XLog.zIMPLinfo("com.pelrara.sync.util", "ClusterData", "findServersFromSimilarUsers"
						, 893, 0, e );
			}
		}
		catch( PersistenceException pe )
		{
			if( XLog.isLoggable( XLog.SEVERE ))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "findServersFromSimilarUsers"
						, 897, 0, pe );
			}
		}
		
		// Remove the one we came in with so we don't "find" ourselves in the next phase
		serverNames.remove( serverName );
		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLexiting("com.pelrara.sync.util", "ClusterData", "findServersFromSimilarUsers"
					, 903, 0, "serverName=" + serverName, "serverNames(" + serverNames.size() + ")="
					+ serverNames );
		}
		return serverNames;
	}

	
	/**
	 * Validate the Traveler replica information and refresh it from Domino if it
	 * is wrong.
     *
     * PERFORMANCE: This method can impact login performance for users.
     *              If any changes are made here for correctness or features,
     *              ensure that this impact is taken into account and we
     *              don't adversely affect logins.
     *
	 * @param validateDbinfo	the Domino database info for a user
	 * @return					true if the returned ClusterData information was
	 * 							inconsistent with the Traveler database
	 */
	public static boolean validate(DominoDBInfo validateDbinfo)
	{
		boolean bWasRefreshed = false;
		if ((null != validateDbinfo) && validateDbinfo.isSet())
		{
			if (Configuration.isInstallLotusLive())
			{
				// no need to validate replica info if we're configured for LotusLive
				return bWasRefreshed;
			}

			// This reads only the Traveler database, so validation never writes rows as a side
			// effect of the lookup.
			List<ClusterDataEntry> travelerReplicaInfo = getReplicas( validateDbinfo, false );  // false: to be fetched from Traveler DB and NOT Domino
			if (null == travelerReplicaInfo)
			{
				return bWasRefreshed;
			}
			Set<ClusterDataEntry> dominoReplicaInfo = getReplicaInfoFromDomino( validateDbinfo );
			if (null == dominoReplicaInfo)
			{
				return bWasRefreshed;
			}
			List<ClusterDataEntry> dominoReplicaInfoList = new ArrayList<ClusterDataEntry>();
			dominoReplicaInfoList.addAll( dominoReplicaInfo );
			
			boolean bAreClusterInfoEqual = areClusterInfoEqual( travelerReplicaInfo, dominoReplicaInfoList );
			
			boolean bIsActiveServerValid = false;
			try
			{
				String currentServerName = Dispatch.getDispatchThreadData().getNotesSessionEither().getServerName();		
				bIsActiveServerValid = validateDbinfo.getServer().equalsIgnoreCase( currentServerName );
			}
			catch( NotesException notesEx )
			{
				if( XLog.isLoggable( XLog.SEVERE ))
				{
					XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "validate"
							, 950, 0, "NotesException: " + notesEx, notesEx );
				}
			}
				
			// The active server also counts as valid when it appears among the Domino replicas,
			// even if the session is running on a different server.
			if(!bIsActiveServerValid)
			{
				for(ClusterDataEntry cde : dominoReplicaInfoList)
				{
					if(validateDbinfo.getServer().equalsIgnoreCase( cde.getServerName() ))
					{
						bIsActiveServerValid = true;
						break;
					}
				}
			}
			
			if (!bAreClusterInfoEqual || !bIsActiveServerValid)
			{
				bWasRefreshed = true;

				try
				{
					// our cluster data information must have changed (e.g. a user's mail file was moved)
					// so we need to delete the old info in the database and replace it with the
					// new information
					if( !bAreClusterInfoEqual )
					{
						// The delete and the re-insert share one transaction, so a failure between
						// them cannot leave the user with no replica rows.
						TransactionManager.startTransaction();
						delete( validateDbinfo.getTravelerUser() );
						insertClusterData( validateDbinfo, dominoReplicaInfoList );
						TransactionManager.commitTransaction();
						TravelerReplicasStore.getInstance().refreshTravelerReplicaInfoForUser( validateDbinfo.getTravelerUser() );
					}
					if (!bIsActiveServerValid)
					{
						// Roll back the sync times for this user by the user cache lifetime plus five minutes
						// in hope of re-sync'ing any changes made before we switched to a different server
						long cacheLifetime = Configuration.NTS_USERCACHE_LIFETIME.getInt() * 60000L;  // this is in minutes so must convert to milliseconds
						long accountId = UserCacheManager.getInstance().getAccountId( validateDbinfo.getTravelerUser() );
						if( UserCacheManager.INVALID_ACCOUNT_ID != accountId )
						{
							List<FieldID> fieldIdList = new ArrayList<FieldID>();
							fieldIdList.add( OreDB.fieldNameToFieldID( "Folder" ));
							fieldIdList.add( OreDB.fieldNameToFieldID( "Contact" ));
							fieldIdList.add( OreDB.fieldNameToFieldID( "EMail" ));
							fieldIdList.add( OreDB.fieldNameToFieldID( "Event" ));
							fieldIdList.add( OreDB.fieldNameToFieldID( "Note" ));
							fieldIdList.add( OreDB.fieldNameToFieldID( "Task" ));
							TransactionManager.startTransaction();
							for( FieldID fieldId : fieldIdList )
							{
								if (null != fieldId)
								{
									SelectSyncTimestampFolder.ResultRow syncTimeResults = SelectSyncTimestampFolder.getOneRow( accountId, fieldId.getValue() );
									if (null != syncTimeResults && 0 < syncTimeResults.tsLastSyncTime)
									{
										// Rolls each folder's last sync time back by the user
										// cache lifetime plus five minutes, clamped at zero.
										// Example: a lifetime of 30 minutes gives 1,800,000 +
										// 300,000 = 2,100,000 ms, so a stamp of 5,000,000 becomes
										// 2,900,000, and a stamp of 1,000,000 becomes 0.
										long newAnchor = Math.max(syncTimeResults.tsLastSyncTime - (cacheLifetime + FIVE_MINUTES_MILLISECONDS), 0);
										if (newAnchor != syncTimeResults.tsLastSyncTime)
										{
											// The second value passed is the new anchor divided by
											// 2^24 (16,777,216). For example, 33,554,432 becomes
											// 2. Rows are written only when the clamp actually
											// changed the stamp.
											UpdateSyncTimestampFolder.execute( newAnchor, newAnchor / 16777216L, accountId, fieldId.getValue() );
										}
									}
								}
							}
							TransactionManager.commitTransaction();
						}
					}
				}
				catch (PersistenceException e)
				{
					if( XLog.isLoggable( XLog.INFO ))
					{
						XLog.zIMPLinfo("com.pelrara.sync.util", "ClusterData", "validate"
								, 1023, 0, e );
					}
				}
				finally
				{
					// This runs on every path, including after a commit. Only a transaction that
					// did not reach its commit, because a PersistenceException was thrown partway
					// through, has anything left to undo here.
					TransactionManager.rollbackTransaction();
				}
				AbstractMonitorRunnable monitorRunnable = MasterMonitor.getInstance().getUserMonitorRunnable( validateDbinfo.getTravelerUser() );
				// The user's monitor is restarted only when it watches a server other than the
				// primary. This moves push monitoring onto the new mail server.
				if( (monitorRunnable != null) && !monitorRunnable.getMonitorServerName().equalsIgnoreCase( validateDbinfo.getPrimaryServer() ))
				{
					// Reset up the user monitor against the route of new mail server
					MasterMonitor.getInstance().disable( validateDbinfo.getTravelerUser(), false, false );
					MasterMonitor.getInstance().enable( validateDbinfo.getTravelerUser() );
				}
			}
		}

		return bWasRefreshed;
	}
	
	/**
	 * Check if all cluster information is identical. Since the user cluster replica information includes
	 * all mail replicas even if we just failed-over, we should only see the extra 1 here. 
	 * @param travelerReplicaInfo
	 * @param dominoReplicaInfo
	 * @return
	 */
	public static boolean areClusterInfoEqual( List<ClusterDataEntry> travelerReplicaInfo, List<ClusterDataEntry> dominoReplicaInfo )
	{
		boolean bEqual = true;

		// Clone the incoming lists to avoid changing them.  Implement this as array lists vs some other list
		// type to avoid the long execution time nature of linked lists (if passed in as Linked List).
		
		// Note that we assume that the incoming lists have no duplicates when we do our comparisons on object
		// equality.  So we remove any duplicates before proceeding.
		
		List<ClusterDataEntry> workingTrvlReplicaInfo = new ArrayList<ClusterDataEntry>();
        // Working copies are made so the callers' lists are never modified by the duplicate
        // removal or the matching below.
        workingTrvlReplicaInfo.addAll( travelerReplicaInfo );
        
        List<ClusterDataEntry> workingDominoReplicaInfo = new ArrayList<ClusterDataEntry>();
        workingDominoReplicaInfo.addAll( dominoReplicaInfo );

        // Our cluster data info should be unique in store entries so we don't get
        // into problems with equals later.  So ensure that there are no entries
        // with the same server name (this would catch two database entries
        // [for example, by using the one on the C drive and the A drive]
        
        // First, remove any cluster data entries from the Traveler replica list
        // that are a duplicate on server name to what is already added.
        
        Iterator<ClusterDataEntry> clusterIterTraveler = workingTrvlReplicaInfo.iterator();
        // Duplicates are found by exact, case-sensitive server name. Only the first entry for each
        // name is kept and later ones are dropped.
        Set<String> setServerNamesTraveler = new HashSet<String>();
        while (clusterIterTraveler.hasNext())
        {
	        ClusterDataEntry cde = clusterIterTraveler.next();
	        if (setServerNamesTraveler.contains(cde.getServerName()))
	        {
	        	// server name was already used
	        	if( XLog.isLoggable( XLog.FINER ))
	        	{
	        		XLog.zIMPLfiner("com.pelrara.sync.util", "ClusterData", "areClusterInfoEqual"
	        				, 1079, 0, "Server " + cde.getServerName() + " already has an entry in the"
	        				+ " Traveler list (possibly a symoblic link), so skipping " + cde );
	        	}
	        	clusterIterTraveler.remove();
	        }
	        else
	        {
	        	// add the server name to the set of ones already handled
	        	setServerNamesTraveler.add(cde.getServerName());
	        }
        }
        
        // Next, remove any cluster data entries from the Domino replica list
        // that are a duplicate on server name to what is already added.
        
        Iterator<ClusterDataEntry> clusterIterDomino = workingDominoReplicaInfo.iterator();
        Set<String> setServerNamesDomino = new HashSet<String>();
        while (clusterIterDomino.hasNext())
        {
	        ClusterDataEntry cde = clusterIterDomino.next();
	        if (setServerNamesDomino.contains(cde.getServerName()))
	        {
	        	// server name was already used
	        	if( XLog.isLoggable( XLog.FINER ))
	        	{
	        		XLog.zIMPLfiner("com.pelrara.sync.util", "ClusterData", "areClusterInfoEqual"
	        				, 1095, 0, "Server " + cde.getServerName() + " already has an entry in the"
	        				+ " Domino list (possibly a symoblic link), so skipping " + cde );
	        	}
	        	clusterIterDomino.remove();
	        }
	        else
	        {
	        	// add the server name to the set of ones already handled
	        	setServerNamesDomino.add(cde.getServerName());
	        }
        }

        boolean bSizeOk = (workingDominoReplicaInfo.size() == workingTrvlReplicaInfo.size());
        // The Traveler list may hold exactly one more server than Domino reports, and the lists
        // still count as equal if that extra entry is this server. Any other size difference makes
        // them unequal.
        if (workingTrvlReplicaInfo.size() == (1 + workingDominoReplicaInfo.size()))
        {
        	// there is one and only one difference between the numbers of servers in the two sets
        	List<ClusterDataEntry> extraReplicaInfo = new ArrayList<ClusterDataEntry>();
            extraReplicaInfo.addAll(workingTrvlReplicaInfo );			
            extraReplicaInfo.removeAll( workingDominoReplicaInfo );
            if (1 == extraReplicaInfo.size())
            {
            	// there is one and only one object in workingTrvlReplicaInfo that isn't in workingDominoReplicaInfo
            	// now let's make sure that this left over entry is to our local server, otherwise we have to return false;
            	
            	ClusterDataEntry cde = extraReplicaInfo.get( 0 );
            	try
            	{
	    			String serverName =	Dispatch.getDispatchThreadData().getNotesSessionEither().getServerName();
	    			bEqual = serverName.equalsIgnoreCase( cde.getServerName() );
	    			if (bEqual)
	    			{
	    				// the extra cluster data entry was for this server, so remove it from the list and then compare the rest
	    				workingTrvlReplicaInfo.remove( cde );
	    			}
            	}
	        	catch (NotesException notesEx)
				{
				   	if( XLog.isLoggable( XLog.SEVERE ))
				   	{
				   		XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "areClusterInfoEqual"
				   				, 1126, 0, "NotesException: " + notesEx, notesEx );
				   	}
				}
            }
            else
            {
            	bEqual = false;
            }
            // In the one-extra case the equality verdict replaces the size check. When the extra
            // entry was this server, it has already been removed, so the loop below compares lists
            // of equal size.
            bSizeOk = bEqual;
        }

        if (bSizeOk)
        {
        	// a match in sizes or sizes differing by the local server - now make
        	// sure there are no differences elsewhere.
	        Iterator<ClusterDataEntry> travelerReplicaIter = workingTrvlReplicaInfo.iterator();
	        while (travelerReplicaIter.hasNext())
	        {
	            ClusterDataEntry cdeTraveler = travelerReplicaIter.next();
	
	            // Compare the current Traveler replica info cluster data entry in the list
	            // to each of the ones stored in the Domino replica info list.
	
	            boolean bFound = false;
	            Iterator<ClusterDataEntry> dominoReplicaIter = workingDominoReplicaInfo.iterator();
	            ClusterDataEntry cde = null;
	            while (dominoReplicaIter.hasNext() && !bFound)
	            {
	            	cde = dominoReplicaIter.next();
	            	bFound = cdeTraveler.equals( cde );
	            }
	            
	            if (bFound)
	            {
	            	// we found the Traveler cluster data in the Domino list, so remove it
	            	// from the list of Domino cluster data so it is not matched again
	            	workingDominoReplicaInfo.remove( cde );
	            }
	            else
	            {
	            	// we didn't find the Traveler cluster data in the Domino list, so
	            	// the lists don't match
	            	bEqual = false;
	            }
	        }
        }
        else
        {
        	// lists of different sizes indicate something is differents about the cluster servers 
        	bEqual = false;
        }
        
        if( !bEqual )
		{
			if( XLog.isLoggable( XLog.FINEST ))
			{
				XLog.zIMPLfinest("com.pelrara.sync.util", "ClusterData", "areClusterInfoEqual"
						, 1167, 0, "Replica Info are not Equal \n"
						+ "workingTrvlReplicaInfo(" + workingTrvlReplicaInfo.size() + ")="
						+ workingTrvlReplicaInfo + "\n"
						+ "workingDominoReplicaInfo(" + workingDominoReplicaInfo.size() + ")="
						+ workingDominoReplicaInfo );
			}
		}
		return bEqual;
	}
	
	/**
	 * Delete replica information for a user
	 * @param userName Name of user to delete cluster info for 
	 * @return Number of rows deleted
	 */
	public static int delete( String userName )
	{
		int rowsDeleted = 0;
		
		try
		{
			// look up the account id for this user
			// and delete all rows for that user
			long accountId = UserCacheManager.getInstance().getAccountId( userName );
			if( UserCacheManager.INVALID_ACCOUNT_ID != accountId )
			{
				if( XLog.isLoggable( XLog.FINEST ))
				{
					XLog.zIMPLfinest("com.pelrara.sync.util", "ClusterData", "delete"
							, 1189, 0, "Account id for user=" + userName + " with acctId=" + accountId );
				}
				rowsDeleted = ReplicasDelete.execute( accountId );
			}
			else
			{
				if( XLog.isLoggable( XLog.FINE ))
				{
					XLog.zIMPLfine("com.pelrara.sync.util", "ClusterData", "delete"
							, 1195, 0, "User (" + userName + ") could not be found, so no replicas were deleted." );
				}
			}
		}
		catch( DBConnectionsAllUsedException e )
		{
			if( XLog.isLoggable( XLog.INFO ))
			{
				XLog.zIMPLinfo("com.pelrara.sync.util", "ClusterData", "delete"
						, 1200, 0, e );
			}
		}
		catch( PersistenceException pe )
		{
			if( XLog.isLoggable( XLog.SEVERE ))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "delete"
						, 1204, 0, pe );
			}
		}
		if( XLog.isLoggable( XLog.FINER ))
		{
			XLog.zIMPLfiner("com.pelrara.sync.util", "ClusterData", "delete"
					, 1207, 0, "Deleted " + rowsDeleted + " cluster replica information for " + userName );
		}
		return rowsDeleted;
	}
	
	/**
	 * Updates the Traveler database for all replica information of a user from
	 * the server specified as parameter
	 * @param dbInfo	the DB information for the user
	 * @param mailServerOverride	The server to read replica information from - if
	 * 								null, this method will look the information up in Domino
	 * @return	Number of replicas added
	 */
	public static int updateReplicaInfoFromServer( DominoDBInfo dbInfo, String mailServerOverride )
	{
		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLentering("com.pelrara.sync.util", "ClusterData", "updateReplicaInfoFromServer"
					, 1213, 0, "mailServerOverride=" + mailServerOverride );
		}

		int replicasAdded = 0;
		Set<ClusterDataEntry> replicasFromServer;
		if (null == mailServerOverride)
		{
			replicasFromServer = getReplicaInfoFromDomino( dbInfo );
		}
		else
		{
			replicasFromServer = getReplicaInfoFromServer( dbInfo, mailServerOverride );
		}
	
		// Update the database replica information with what came from the server(s)
		
		if (null != replicasFromServer && !replicasFromServer.isEmpty())
		{
			try
			{
				TransactionManager.startTransaction();
				
				// convert replicas to list before inserting
				List<ClusterDataEntry> clusterData = new ArrayList<ClusterDataEntry>();
				clusterData.addAll( replicasFromServer );
				
				delete(dbInfo.getTravelerUser());	// delete ALL replica information of the user from Traveler DB
				replicasAdded = insertClusterData( dbInfo, clusterData );
				TransactionManager.commitTransaction();
				
				TravelerReplicasStore.getInstance().refreshTravelerReplicaInfoForUser( dbInfo.getTravelerUser() );
			}
			catch( PersistenceException pe )
			{
				// Just report the error, but don't do anything.
				if( XLog.isLoggable( XLog.INFO ))
				{
					XLog.zIMPLinfo("com.pelrara.sync.util", "ClusterData", "updateReplicaInfoFromServer"
							, 1244, 0, pe );
				}
			}
			finally
			{
				TransactionManager.rollbackTransaction();
			}
		}
			
		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLexiting("com.pelrara.sync.util", "ClusterData", "updateReplicaInfoFromServer"
					, 1252, 0, "mailServerOverride=" + mailServerOverride, "replicasAdded="
					+ replicasAdded );
		}
		return replicasAdded;
	}
	
	/**
	 * Prints the status of all known database replicas for all users to the TELL client
	 * @param tellCmd Pointer to TELL command object so we can output information to the client
	 */
	public static void printStatus( AbstractAddinCommand tellCmd )
	{
		// The TreeSet sorts by ClusterDataEntry's natural order, so the output below relies on
		// entries for one user being adjacent. Entries that compare equal are collapsed.
		Set<ClusterDataEntry> replicas = new TreeSet<ClusterDataEntry>(); // tree set does automatic ordering
		replicas.addAll( ClusterData.getAllReplicas() ); 
		if( !replicas.isEmpty())
		{
			Iterator<ClusterDataEntry> cdeIter = replicas.iterator();
			StringBuilder sbUserReplicas = new StringBuilder();
			// The empty initial user forces the first entry to start a new group.
			String currentUser = "";
			while( cdeIter.hasNext() )
			{
				ClusterDataEntry cde = cdeIter.next();
				if( (null == currentUser) || !currentUser.equals( cde.getUserName() ))
				{
					// new user so we need to do a couple things:
					//
					// (a) output the current user replicas if there are any
					// (b) clear out the buffer (by setting the length to zero)
					// (c) reset currentUser to the user of the current record
					
					if( 0 < sbUserReplicas.length())
					{
						sbUserReplicas.append( '}' );
						tellCmd.printMessage( sbUserReplicas.toString() );
						sbUserReplicas.setLength( 0 );
					}
					currentUser = cde.getUserName();
				}
				
				// If the account lookup throws, the buffer stays empty and the next entry retries
				// the header. A group can therefore lose its opening part.
				if( 0 == sbUserReplicas.length() )
				{
					try
					{
						sbUserReplicas.append( cde.getUserName() )
							.append( " (acctId=" )
							.append( UserCacheManager.getInstance().getAccountId( cde.getUserName() ));
						sbUserReplicas.append( ") = {" );
					}
					catch( DBConnectionsAllUsedException e )
					{
						if( XLog.isLoggable( XLog.INFO ))
						{
							XLog.zIMPLinfo("com.pelrara.sync.util", "ClusterData", "printStatus"
									, 1295, 0, e );
						}
					}
					catch( PersistenceException pe )
					{
						if( XLog.isLoggable( XLog.SEVERE ))
						{
							XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "printStatus"
									, 1299, 0, pe );
						}
					}
				}
				else
				{
					sbUserReplicas.append( ", " );
				}
				sbUserReplicas.append( '[' ).append( cde.getServerName()).append( ", " );
				sbUserReplicas.append( cde.getDbPath()).append( ']' );
			}
			if( 0 < sbUserReplicas.length() )
			{
				sbUserReplicas.append( '}' );
				tellCmd.printMessage( sbUserReplicas.toString() );
				sbUserReplicas.setLength( 0 );
			}
		}
		else
		{
			tellCmd.printMessage( "No mail replica information available" );
		}
	}
	
	/***
	 * @return List<ClusterDataEntry> list of all mail replica information in the database
	 */
	public static List<ClusterDataEntry> getAllReplicas()
	{
		Map<Long,String> acct2UserMap = new HashMap<Long,String>();
		List<ClusterDataEntry> replicas =  new ArrayList<ClusterDataEntry>();
		try
		{
			ReplicasSelectAll.ResultRow[] replicasResults = ReplicasSelectAll.getArray();							
			for( int i = 0; i < replicasResults.length; i++ )
			{
				long acctId = replicasResults[i].accountId;
				Long acctIdLong = acctId;
				// User names are cached per account for this call only, so each account is looked
				// up at most once. Null results are looked up again.
				String userName = acct2UserMap.get( acctIdLong );
				if( null == userName )
				{
					userName = UserCacheManager.getInstance().getUserName( acctId );
					acct2UserMap.put( acctIdLong, userName );
				}
				// Rows whose account no longer maps to a user are deleted while the list is built,
				// so printing the status also prunes stale rows.
				if( (null == userName) || userName.isEmpty() )
				{
					if( XLog.isLoggable( XLog.FINE ))
					{
						XLog.zIMPLfine("com.pelrara.sync.util", "ClusterData", "getAllReplicas"
								, 1349, 0, "Account Id " + acctId + " does not have a valid user name"
								+ " (" + userName + "), so replicas associated with that Account Id will be cleaned up now." );
					}
					try
					{
						int count = ReplicasDelete.execute( acctId );
						if( XLog.isLoggable( XLog.FINER ) && (1 > count) )
						{
							XLog.zIMPLfiner("com.pelrara.sync.util", "ClusterData", "getAllReplicas"
									, 1356, 0, "Failed to cleanup replicas for Account Id " + acctId );
						}
					}
					catch( PersistenceException pe )
					{
						if( XLog.isLoggable( XLog.FINER ))
						{
							XLog.zIMPLfiner("com.pelrara.sync.util", "ClusterData", "getAllReplicas"
									, 1361, 0, "Failed to cleanup replicas for Account Id " + acctId
									, pe );						
						}
					}
				}
				else
				{
					replicas.add( new ClusterDataEntry( userName, replicasResults[i].fmailserver
						, replicasResults[i].fmailfile )); // String userName, String serverName, String path
				}
			}
		}
		catch( DBConnectionsAllUsedException e )
		{
			if( XLog.isLoggable( XLog.INFO ))
			{
				XLog.zIMPLinfo("com.pelrara.sync.util", "ClusterData", "getAllReplicas"
						, 1373, 0, e );
			}
		}
		catch( PersistenceException pe )
		{
			if( XLog.isLoggable( XLog.SEVERE ))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "getAllReplicas"
						, 1377, 0, pe );
			}
		}
		return replicas;
	}
	
	/**
	 * Get the replica id of the mail file
	 * 
	 * @param dbInfo The database information object to process
	 * @param isTryEvenIfInfoMatches If true, try look to get the replica id
	 * even if the database info looks like the primary database.
	 * 
	 * @return The string representation of the replica id
	 */
	public static String getReplicaId( DominoDBInfo dbInfo, boolean isTryEvenIfInfoMatches )
	{
		String replicaId = TravelerReplicaInfo.INVALID_REPLICA_ID;
		
		try
		{
			// only proceed if the lookup for the user succeeded
			if( 0 == dbInfo.getLookupReturnCode() )
			{
				replicaId = UserCacheManager.getInstance().getReplicaId( dbInfo.getTravelerUser() );
				if( TravelerReplicaInfo.INVALID_REPLICA_ID.equals( replicaId ))
				{
					// if the original DB info is different from the primary, try again
					// to get the replica ID from Domino
					if( Configuration.isMailServersAlgorithmRequiresLocal() || isTryEvenIfInfoMatches 
						|| (null == dbInfo.getServer()) || !dbInfo.getServer().equals( dbInfo.getPrimaryServer() )
						|| (null == dbInfo.getPath()) || !dbInfo.getPath().equals( dbInfo.getPrimaryPath() ))
					{
						// in "REQUIRES_LOCAL" mode the primary path is opened on the local server
						Database db = Dispatch.getDispatchThreadData().getDatabaseNoFailover( Configuration.isMailServersAlgorithmRequiresLocal() ? "" : dbInfo.getPrimaryServer()
								, dbInfo.getPrimaryPath(), true, NativeAccess.useUserSession(dbInfo.getLoginUserCN()) );
						
						if( null == db )
						{
							//Invalidate the user's DB usable time if the database could not be opened.
							UserCacheManager.getInstance().setDBUsableTime( dbInfo.getTravelerUser(), 0);
						}
						else
						{
							try
							{
								if( !db.isInService() )
								{
									//Invalidate the user's DB usable time if NOT-InService.
									UserCacheManager.getInstance().setDBUsableTime( dbInfo.getTravelerUser(), 0);
								}
							}
							catch( NotesException notesEx )
							{
								if( XLog.isLoggable( XLog.SEVERE ))
								{
									XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "getReplicaId"
											, 1430, 0, "Exception checking isInService for dbInfo=" + dbInfo
											, notesEx );
								}
							}
							try
							{
								// The replica ID is read and cached even when the database is out
								// of service. Only the usable time is invalidated in that case.
								replicaId = db.getReplicaID();
								UserCacheManager.getInstance().setReplicaId( dbInfo.getTravelerUser(), replicaId );
							}
							catch( NotesException notesEx )
							{
								if( XLog.isLoggable( XLog.SEVERE ))
								{
									XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "getReplicaId"
											, 1440, 0, "Exception trying to get replica Id for " + dbInfo.getPrimaryPath()
											+ " on server " + dbInfo.getPrimaryServer()
											+ " as the replica ID in the user cache was invalid", notesEx );
								}
							}
						}
					}
				}
			}
		}
		catch( Exception e )
		{
			if( XLog.isLoggable( XLog.SEVERE ))
			{
				XLog.zIMPLerror("com.pelrara.sync.util", "ClusterData", "getReplicaId"
						, 1451, 0, "Exception trying to get replica Id for " + dbInfo.getPrimaryPath()
						+ " on server " + dbInfo.getPrimaryServer() + "." , e );
			}
		}
		if( XLog.isLoggable( XLog.FINEST ))
		{
			XLog.zIMPLexiting("com.pelrara.sync.util", "ClusterData", "getReplicaId"
					, 1455, 0, "ReplicaId=" + replicaId );
		}
		return replicaId;
	}
}
