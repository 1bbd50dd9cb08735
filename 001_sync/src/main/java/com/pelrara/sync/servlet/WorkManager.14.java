package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.ClientManager;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.DumpUser;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.tprm.TPR;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class WorkManager {

	private static final TimeZone tzGMT = TimeZone.getTimeZone( "GMT");

	/**
	 * Handles an uploaded TPR chunk: builds the file name, checks the client's
	 * start byte, appends the chunk received, and, on the last chunk, merges the
	 * pieces into the final TPR archive and records the upload statistics.
	 */
	protected static void handleUpload( NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes) {
		try {
			 
			File d = new File( XLogManager.logDirectory, "tprs");
			if ( !d.exists())
				d.mkdirs();
			String uploadDir = d.getAbsolutePath();
			StringBuilder fn = new StringBuilder( 64);
			StringBuilder efn = new StringBuilder( 64);
			String internetAddress = null;
			String customerId = null;

			DominoDBInfo dbInfo = new DominoDBInfo();			
			int lookupRC = Dispatch.getNativeAccess().lookupUser( sReq.userId, true, dbInfo, true, false, false, "Upload");
			if ( 0 == lookupRC && dbInfo.isSet()) {
				internetAddress = dbInfo.getMailOwnerInternetAddress();
				customerId = dbInfo.getSaaSCustomerId();
			}
			if ( null != customerId && 0 < customerId.length()) {
				fn.append( customerId);
				fn.append( '_');
			}					
			fn.append( FileUtils.extractCommonName( sReq.userId));
			fn.append( '_');
			if (sReq.deviceType.isAndroidSyncMLDevice()) {
				fn.append("Android_");
			} else if (sReq.deviceType.isOutlookSyncMLDevice()) {
				fn.append("Outlook_");
			} else if (sReq.deviceType.isAppleSyncMLDevice()) {
				fn.append("IBM_IOS_");
			} else if (sReq.deviceType.isSymbianDevice()) {
				fn.append("Nokia_");
			} else if(sReq.deviceType.isWMDevice()) {
				fn.append("WM_");
			} else if(sReq.deviceType.isWPDevice()) {
				fn.append("WP_");
			} else if (sReq.deviceType.isWindowsMailDevice()) {
				fn.append( "WindowsMail_");
			}
			fn.append( sReq.fileName);
			FileUtils.removeIllegalChars( fn, efn);
			String filename = efn.toString();
			int startbyte = sReq.startByte == null ? 0 : Integer.parseInt( sReq.startByte);
			// Last message if (1) there is only one message because no start byte was sent,
			// or (2) we are on the last message because we have a startByte and end equals "1"
			sRes.lastMessage = sReq.startByte == null || "1".equals( sReq.end); 
			File f = new File( uploadDir, filename + ".tmp");
			
			// The length of the ".tmp" file is the resume point: each chunk must start exactly
			// where the bytes already on disk end, or the client gets 409 with the expected
			// offset. A fresh upload therefore needs no ".tmp" left over from an earlier attempt.
			int currentFileLength = (int)f.length();
			if (currentFileLength != startbyte) {
				String msg = "Client tried to start with byte "
					+ startbyte + " when it should have started with byte "
					+ currentFileLength;
				if ( XLog.isLoggable( XLog.FINEST))
					XLog.zIMPLfinest( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11000, 0, msg);
				sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
				sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "Wrong start byte");
				sRes.status = 409;
				sRes.setHeader("expectedStartByte",
					Integer.toString(currentFileLength));
				return;
			}
			
			ZipOutputStream zout = null;
			File zoutFile = null;
			
			try {
				
				/*
				 * this block of code assembles the .zip of server information
				 * on the first message; the client's .zip is added on the last
				 */
				File fileDumpUser = null;
				// A missing ".stmp" means the server zip was never built for this upload, so this
				// chunk is treated as the first message and the server information is assembled
				// now.
				if (!sReq.firstMessage) {
					if (!new File( uploadDir, filename + ".stmp").exists())
						sReq.firstMessage = true;			
				}
				if ( XLog.isLoggable( XLog.FINEST))
					XLog.zIMPLfinest( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11026, 0,
						"firstMessage = " + sReq.firstMessage + ", lastMessage = "+ sRes.lastMessage);	
				// On the first message the server zip is written straight to the final name when
				// this is also the last message, and to ".stmp" otherwise. It is finished and
				// closed at once so a later chunk can reopen and copy it.
				if (sReq.firstMessage) {
					String fileNameDumpUser = null;
					ByteArrayOutputStream baosDumpUser = new ByteArrayOutputStream();
					try {
						fn.delete( 0, fn.length());	
						efn.delete( 0, efn.length());
						fn.append( FileUtils.extractCommonName( sReq.userId));
						fn.append( "_DumpUser_NonDB.txt");
						FileUtils.removeIllegalChars( fn, efn);
						fileNameDumpUser = efn.toString();
						PrintStream printSDumpUser = new PrintStream( baosDumpUser);
						SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
						sdf.setTimeZone( tzGMT);
						printSDumpUser.println( "############### Traveler user dump for " + sReq.userId + " (" + new Date() + ") ###############");
						printSDumpUser.println( "Traveler Version: " + Version.getVersion());
						printSDumpUser.println( "Domino Version: " + Version.getDominoVersion());
						printSDumpUser.println( "Domino Platform: " + Version.getDominoPlatform(Locale.ENGLISH, true));
						printSDumpUser.println( "Domino Install Type: " + Version.getDominoInstallType());
						printSDumpUser.println( "Domino Server Name: " + DominoConfig.getServerName());
						printSDumpUser.println( "Database Connection URL: " + PersistentStore.getCurrentURL());
						printSDumpUser.println( "Current Time (Local): " + new Date());
						printSDumpUser.println( "Current Time (GMT): " + sdf.format( new Date()));
						printSDumpUser.println( "Traveler Started: " + new Date( MainTaskUtil.getStartTime()) +
								" (running for " + MainTaskUtil.getDaysRunModulo() + " days, " +
								MainTaskUtil.getHoursRunModulo() + " hours, " +
								MainTaskUtil.getMinutesRunModulo() + " minutes, and " +
								MainTaskUtil.getSecondsRunModulo() + " seconds)");
						if ( Configuration.NTS_TPR_ADD_USER_DUMP.getBoolean()) {
							Connection connectionSaved = null;
							try {
								connectionSaved = ConnectionManager.getInstance().getConnection( sRes.action, sRes.userId,
									((null != sRes.connectionKey && !sRes.connectionKey.isEmpty()) ? sRes.connectionKey
											: ConnectionManager.calculateConnectionKey(sRes.userId, sRes.deviceId, sReq.deviceType,
											sRes.action, sRes.command, sRes.collectionId, sRes.clientId)));
								(new DumpUser()).dumpNonDBData( printSDumpUser, sReq.userId, dbInfo);
							} catch ( Exception e) {
								printSDumpUser.println( "Exception trying to execute: " + e);
								if ( XLog.isLoggable( XLog.SEVERE)) {
									XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11086,
											0, "Exception trying to execute DumpUser", e);
								}
							} finally{
								try {
									PushServer.getInstance().reapUserWithNoDevices( sReq.userId, true, false, "Reap.User.TPR", false);
								} finally {
									if ( null != connectionSaved && !ConnectionManager.getInstance().registerConnection( connectionSaved))
										connectionSaved.shutdown( true);
								}
							}
						} else {
							printSDumpUser.println( "");
							printSDumpUser.println( "User dump disabled via " + Configuration.NTS_TPR_ADD_USER_DUMP.getNotesIniName() + ".");
						}
						printSDumpUser.close();
					} catch ( Throwable t) {
						if ( XLog.isLoggable( XLog.SEVERE)) {
							XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11124,
									0, t);
						}
					}					
					if ( sRes.lastMessage) {
						zoutFile = new File( uploadDir, filename);
					} else {
						zoutFile = new File( uploadDir, filename + ".stmp");
					}
					int retryCountJUnit = 6;
					// Retries happen only under JUnit (six of them). In production retryCount is
					// 0, so the loop runs once and any IOException is rethrown.
					int retryCount = (MainTaskUtil.runningJunit ? retryCountJUnit : 0);
					IOException ioe = null;
					do {
						/**
						 * there is a rare condition that the directory we just created doesn't actually exist yet 
						 */
						if (!d.exists()) {
							d.mkdirs();
						}

						ioe = null;
						try {
							/**
							 * On retries under JUnit, write to a timestamped file name so that
							 * concurrently running tests don't collide on the same zip file.
							 */
							if ( 0!=retryCount && retryCountJUnit > retryCount) {
								File fTemp = new File ( zoutFile.getParent(),  StringUtil.getCurrentTimeString( true) + "_" + retryCount + "_" +zoutFile.getName());
								zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream( fTemp)));
								filename = fTemp.getName();
							}						 
							else {						 
								zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zoutFile)));	
								filename = zoutFile.getName();
							}						 
						} catch ( IOException e) {
							ioe = e;
							if (0 < retryCount) {
								if ( XLog.isLoggable( XLog.FINEST))
									XLog.zIMPLfinest( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11201,
										0, "Failed to create " + zoutFile + " but " + retryCount + " retries remain, so delete the file, wait 500ms and try again", e);
								zoutFile.delete();
								Thread.sleep( 500);
							}
						}
					} while (null != ioe && retryCount-- > 0);

					if ( null != ioe) {
						throw ioe;
					}

					if (null == zout) {
						throw new IOException( "ZipOutputStream is null for file " + zoutFile);
					}
					
					// fileNameDumpUser stays null only if building the dump text threw. In that
					// case no dump entry is added, but the zip is still created.
					if ( null != fileNameDumpUser) {
						fileDumpUser = new File( uploadDir, fileNameDumpUser);
						ZipEntry entry = new ZipEntry( fileDumpUser.getName());
						long timeDumpUser = fileDumpUser.lastModified();
						// The dump is only in memory and normally no file of that name exists, so
						// lastModified returns 0 and the current time is used as the entry time.
						if ( 0 == timeDumpUser)
							timeDumpUser = System.currentTimeMillis();
						entry.setTime( timeDumpUser);
						zout.putNextEntry( entry);
						// baosDumpUser wants to be written to zout here..
						zout.write( baosDumpUser.toByteArray());
						zout.closeEntry();
					}

					if ( ! sRes.lastMessage) {
						zout.finish();
						zout.flush();
						try {
							zout.close();
						} catch ( ZipException ze) {
							if ( XLog.isLoggable( XLog.SEVERE))
								XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload",
										11253, 0, ze);
						}
						zout = null;
					}
				}
				
				// no matter what, append the incoming byte array to f, then...
				// check if this is the last message, and if so iterate the ZipInputStream and ZipOutputStream to build a completed file 

				FileOutputStream out = new FileOutputStream( f, f.exists());
				out.write( sReq.body, 0, sReq.body.length);
				out.flush();
				out.close();

				if ( sRes.lastMessage) {
					ZipEntry entry = null;
					int bytesRead = 0, BUFFER_SIZE = 1024 * 1024;
					byte[] data = new byte[BUFFER_SIZE];
					if ( XLog.isLoggable( XLog.FINEST))
						XLog.zIMPLfinest( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11272,
								0, "TPR " + filename + " has been completely received from the client, so build the final file by adding the client contents to the server information.");
					// When the server zip was closed into ".stmp" on an earlier chunk, its entries
					// are copied first into the final zip under the final name, and ".stmp" is
					// removed afterwards.
					if ( !sReq.firstMessage) {	
						zoutFile = new File(uploadDir, filename);
						zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zoutFile)));
						File fileSTMP = new File( uploadDir, filename + ".stmp");
						ZipInputStream zin = new ZipInputStream(
								new BufferedInputStream(new FileInputStream(fileSTMP), BUFFER_SIZE));
						BufferedInputStream bis = new BufferedInputStream( zin, BUFFER_SIZE);
						while ((entry = zin.getNextEntry()) !=null){
							zout.putNextEntry( entry);
							// bis wraps zin, and zin reports end of stream at the end of each
							// entry, so this loop copies exactly one entry's data. bis must not
							// hold bytes past an entry boundary for this to stay correct.
							while ((bytesRead = bis.read( data, 0, BUFFER_SIZE)) != -1) 
								zout.write( data, 0, bytesRead);
							zout.closeEntry();
							zin.closeEntry();
						}
						bis.close();
						zin.close();
						fileSTMP.delete();
					}
					// The client's ".tmp" is itself read as a zip, and its entries are appended
					// after the server entries.
					if ( null != zout) {
						ZipInputStream zin = null;
						String entryNameStr = null;
						try {
							bytesRead = 0;
							zin = new ZipInputStream(
									new BufferedInputStream(new FileInputStream( f), BUFFER_SIZE));
							BufferedInputStream bis = new BufferedInputStream( zin, BUFFER_SIZE);
							while ((entry = zin.getNextEntry()) !=null){
								// A client entry with the same name as the server's dump file,
								// compared ignoring case, is renamed with a "client_" prefix.
								// Without this, putNextEntry would fail with a duplicate-entry
								// ZipException. Fields are copied only when the source actually
								// holds them.
								if ( null != fileDumpUser && fileDumpUser.getName().equalsIgnoreCase( entry.getName())) {
									ZipEntry _entry = new ZipEntry( "client_" + entry.getName());
									_entry.setTime( entry.getTime());
									if ( -1 != entry.getCrc())
										_entry.setCrc( entry.getCrc());
									if ( -1 != entry.getSize())
										_entry.setSize( entry.getSize());
									if ( -1 != entry.getCompressedSize())
										_entry.setCompressedSize( entry.getCompressedSize());
									if ( -1 != entry.getMethod())
										_entry.setMethod( entry.getMethod());
									if ( null != entry.getExtra())
										_entry.setExtra( entry.getExtra());
									if ( null != entry.getComment())
										_entry.setComment( entry.getComment());
									entry = _entry;
								}
								entryNameStr = entry.getName();
								zout.putNextEntry( entry);
								while ((bytesRead = bis.read( data, 0, BUFFER_SIZE)) != -1) 
									zout.write( data, 0, bytesRead);
								zout.closeEntry();
								zin.closeEntry();
							}
							bis.close();
							zin.close();
							zin = null;
							zout.finish();
							zout.flush();
							// The ".tmp" is deleted only after a full copy. If the merge throws,
							// it stays on disk and the error is only logged, so the response still
							// reports success.
							f.delete();
						} catch ( Exception e) {
							if ( XLog.isLoggable( XLog.SEVERE))
								XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11372,
										0, "f is " + f + ", zoutFile is " + zoutFile + " and entryNameStr is " + entryNameStr, e);
						} finally {
							if ( null != zin) {
								try {
									zin.close();
								} catch ( IOException e) {
									if ( XLog.isLoggable( XLog.SEVERE))
										XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11385,
												0, e);
								}
							}
						}
					}
					// clean up
					if ( null != zout) {
						try {
							zout.close();
						} catch ( ZipException ze) {
							if ( XLog.isLoggable( XLog.SEVERE))
								XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11403,
										0, ze);
						} finally {
							zout = null;
							zoutFile = null;
						}
					}
					File tprFile = new File( uploadDir, filename);
					//for Android devices - determine if this TPR was auto-generated (processing is intensive, so only do this on devices we have to)
					boolean isTPRAuto = false;
					if ( sReq.deviceType.isAndroidSyncMLDevice()) {
						if ( XLog.isLoggable( XLog.FINEST))
							XLog.zIMPLfinest( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11421,
									0, "This TPR is for an Android device, so process the TPR to determine if it was auto-generated or not");
						TPR tpr = new TPR( tprFile, sReq.deviceType);
						if ( tpr.isAuto()) {
							isTPRAuto = true;
							File newTprFile = new File( uploadDir, filename.replace( "_Android_", "_Android_AUTO_"));
							if ( tprFile.renameTo( newTprFile))
								tprFile = newTprFile;
						}
					}
					String clientVersionDevice = null;
					String clientVersionServer = null;
					Listener listener = ListenerStore.getInstance().getRecord( sReq.userId, sReq.deviceId);
					if ( null != listener) {
						clientVersionDevice = listener.getVersionClient();
						clientVersionServer = listener.getVersionServer();
						// When the listener has no stored server version, one is looked up from
						// ClientManager before the two versions are compared.
						if ( null == clientVersionServer || clientVersionServer.isEmpty())
							clientVersionServer = ClientManager.getInstance().getClientVersion( sReq.deviceType, "Lotus Traveler",
									sReq.userId, sReq.userLocale, true);
						// When the device and server client versions differ, serviceability flag 8
						// is pushed and the stored server version is cleared. Both updateFlags
						// calls are kept with their differing flag arguments.
						if ( null != clientVersionDevice && !clientVersionDevice.isEmpty() && 
								null != clientVersionServer && !clientVersionServer.isEmpty() && !clientVersionDevice.equals( clientVersionServer)) {
							ChangeFlags deltaChangeFlags = new ChangeFlags();
							deltaChangeFlags.serviceability = 8;
							listener.setVersionServer( null);
							PushServer.getInstance().updateFlags( listener, deltaChangeFlags, false, false, true);
							PushServer.getInstance().updateFlags( listener, deltaChangeFlags, true, true, true);
						}
					}
					Stats.inc( "TPR.Upload.Total");
					// "TPR.Upload.Total" is counted before this null check, so it grows even when
					// no per-device Auto or Manual counter does.
					if (sReq.deviceType != null) {
						if (isTPRAuto) {
							Stats.inc( "TPR.Upload." + sReq.deviceType.getStatSuffix() + ".Auto");
						} else {
							Stats.inc( "TPR.Upload." + sReq.deviceType.getStatSuffix() + ".Manual");
						}
					}
					XLog.tpr( sReq.userId, internetAddress, sReq.deviceId, sReq.deviceType, clientVersionDevice, clientVersionServer, tprFile, null);
				}
			} catch (IOException e) {
				if ( XLog.isLoggable( XLog.SEVERE))
					XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11485, 0, e);			
				sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "IOException encountered on the server");
				sRes.status = 412;
			} finally {
				// This closes a zip left open by an exception part way through. On the normal path
				// zout has already been set to null.
				if ( null != zout) {
					try {
						zout.close();
					} catch ( ZipException ze) {
						if ( XLog.isLoggable( XLog.SEVERE))
							XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11504, 0, ze);
					}
				}
			}
		} catch (Exception e) {
			if ( XLog.isLoggable( XLog.SEVERE))
				XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11512, 0, e);
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Exception encountered on the server");
			sRes.status = 500;
			sRes.isAllowedXIgnoreFailover = false;
		}
	}

}
