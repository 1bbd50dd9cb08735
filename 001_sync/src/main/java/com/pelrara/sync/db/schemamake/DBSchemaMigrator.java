/*
 * Brings the shared database schema, and separately its data, up to the level this build expects,
 * while coordinating with other servers that use the same database. migrateDBSchema reads the
 * version row, which holds a min and a max version, and then does one of three things: accepts the
 * schema as it is, refuses to start, or runs performPreSteps. performPreSteps is a chain of
 * version-keyed blocks that applies DDL through the filter from getStandardIgnoreFilter and
 * records each new max version with updateMaxDBVersion as it goes. performPostSteps advances the
 * min version with updateDBVersion and drops old columns, indexes and tables;
 * checkIfAllServersUpgraded calls it only when areAllServersUpgraded agrees and a configuration
 * flag allows it. performDBDataMigrationsIfNecessary follows the same gating for the dataversion
 * field, filling account login-name hashes and copying old default settings into the admin
 * settings store.
 */
package com.pelrara.sync.db.schemamake;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.dao.db2.Db2DefaultSettingsDaoImpl;
import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.db.AS400DB2AdminCMD;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.UpdateSqlRunner;
import com.pelrara.sync.db.queries.ApprovedAppsVersionStateAdd;
import com.pelrara.sync.db.queries.ApprovedAppsVersionUpdate;
import com.pelrara.sync.db.queries.CountAccountsWithNullOrZeroHash;
import com.pelrara.sync.db.queries.DeleteAllAndroidDomainNames;
import com.pelrara.sync.db.queries.DeleteAllApprovalNotifyNames;
import com.pelrara.sync.db.queries.DeleteAllExcludeNames;
import com.pelrara.sync.db.queries.DeleteAllIncludeNames;
import com.pelrara.sync.db.queries.DeleteOldDefaultSettings;
import com.pelrara.sync.db.queries.DeleteOldSecurityRecord;
import com.pelrara.sync.db.queries.InsertVersion;
import com.pelrara.sync.db.queries.SelectAccountByNullOrZeroHash;
import com.pelrara.sync.db.queries.SelectDataVersion;
import com.pelrara.sync.db.queries.SelectDefaultSettings;
import com.pelrara.sync.db.queries.SelectDuplicateSecurityRecords;
import com.pelrara.sync.db.queries.SelectHeartbeats;
import com.pelrara.sync.db.queries.SelectSecurityRecordsForUserDevice;
import com.pelrara.sync.db.queries.SelectVersion;
import com.pelrara.sync.db.queries.UpdateAccountHash;
import com.pelrara.sync.db.queries.UpdateDataVersion;
import com.pelrara.sync.db.queries.UpdateMaxVersion;
import com.pelrara.sync.db.queries.UpdateTsGlobalDBVersion;
import com.pelrara.sync.db.queries.UpdateVersion;
import com.pelrara.sync.db.schema.AccountAddFlags;
import com.pelrara.sync.db.schema.AccountAddLoginNameHash;
import com.pelrara.sync.db.schema.AccountAddReplicaId;
import com.pelrara.sync.db.schema.AccountAlterLoginName514;
import com.pelrara.sync.db.schema.AccountCreateIDXSql3;
import com.pelrara.sync.db.schema.AccountCreateLoginIndex;
import com.pelrara.sync.db.schema.AccountDropIDXSql2;
import com.pelrara.sync.db.schema.AdaptiveFilterSyncCreateSql;
import com.pelrara.sync.db.schema.AdaptiveFilterSyncIDXSql1;
import com.pelrara.sync.db.schema.AdaptiveFilterSyncPK;
import com.pelrara.sync.db.schema.AddASLIMITEDDefaultConstraintSQLServerOnly;
import com.pelrara.sync.db.schema.AddDeviceProviderDefaultConstraintSQLServerOnly;
import com.pelrara.sync.db.schema.AddDeviceTypeGeneric;
import com.pelrara.sync.db.schema.AddDeviceTypeSpecific;
import com.pelrara.sync.db.schema.AddInternetAddress;
import com.pelrara.sync.db.schema.AddModTime;
import com.pelrara.sync.db.schema.AddNotNullAdminID2;
import com.pelrara.sync.db.schema.AddNotNullAdminOrgid;
import com.pelrara.sync.db.schema.AddNotNullToDeviceIdInSecRecords;
import com.pelrara.sync.db.schema.AddNotNullToUserIdInSecRecords;
import com.pelrara.sync.db.schema.AddOrgIdToDevice;
import com.pelrara.sync.db.schema.AddOrgIdToUser;
import com.pelrara.sync.db.schema.AddRowIDDBMaint;
import com.pelrara.sync.db.schema.AddRowIDSchemaVersion;
import com.pelrara.sync.db.schema.AddSyncProtocolVersion;
import com.pelrara.sync.db.schema.AdminDefaultCalFLIMIT;
import com.pelrara.sync.db.schema.AdminDefaultCalPLIMIT;
import com.pelrara.sync.db.schema.AdminDefaultELIMIT;
import com.pelrara.sync.db.schema.AdminDefaultJLIMIT;
import com.pelrara.sync.db.schema.AdminDefaultSettings1;
import com.pelrara.sync.db.schema.AdminDefaultSettings10;
import com.pelrara.sync.db.schema.AdminDefaultSettings11;
import com.pelrara.sync.db.schema.AdminDefaultSettings12;
import com.pelrara.sync.db.schema.AdminDefaultSettings13;
import com.pelrara.sync.db.schema.AdminDefaultSettings14;
import com.pelrara.sync.db.schema.AdminDefaultSettings15;
import com.pelrara.sync.db.schema.AdminDefaultSettings16;
import com.pelrara.sync.db.schema.AdminDefaultSettings17;
import com.pelrara.sync.db.schema.AdminDefaultSettings18;
import com.pelrara.sync.db.schema.AdminDefaultSettings19;
import com.pelrara.sync.db.schema.AdminDefaultSettings2;
import com.pelrara.sync.db.schema.AdminDefaultSettings20;
import com.pelrara.sync.db.schema.AdminDefaultSettings21;
import com.pelrara.sync.db.schema.AdminDefaultSettings22;
import com.pelrara.sync.db.schema.AdminDefaultSettings23;
import com.pelrara.sync.db.schema.AdminDefaultSettings24;
import com.pelrara.sync.db.schema.AdminDefaultSettings25;
import com.pelrara.sync.db.schema.AdminDefaultSettings26;
import com.pelrara.sync.db.schema.AdminDefaultSettings27;
import com.pelrara.sync.db.schema.AdminDefaultSettings28;
import com.pelrara.sync.db.schema.AdminDefaultSettings29;
import com.pelrara.sync.db.schema.AdminDefaultSettings3;
import com.pelrara.sync.db.schema.AdminDefaultSettings30;
import com.pelrara.sync.db.schema.AdminDefaultSettings31;
import com.pelrara.sync.db.schema.AdminDefaultSettings32;
import com.pelrara.sync.db.schema.AdminDefaultSettings33;
import com.pelrara.sync.db.schema.AdminDefaultSettings34;
import com.pelrara.sync.db.schema.AdminDefaultSettings35;
import com.pelrara.sync.db.schema.AdminDefaultSettings36;
import com.pelrara.sync.db.schema.AdminDefaultSettings37;
import com.pelrara.sync.db.schema.AdminDefaultSettings38;
import com.pelrara.sync.db.schema.AdminDefaultSettings4;
import com.pelrara.sync.db.schema.AdminDefaultSettings5;
import com.pelrara.sync.db.schema.AdminDefaultSettings6;
import com.pelrara.sync.db.schema.AdminDefaultSettings7;
import com.pelrara.sync.db.schema.AdminDefaultSettings8;
import com.pelrara.sync.db.schema.AdminDefaultSettings9;
import com.pelrara.sync.db.schema.AdminDevice1;
import com.pelrara.sync.db.schema.AdminDevice10;
import com.pelrara.sync.db.schema.AdminDevice11;
import com.pelrara.sync.db.schema.AdminDevice12;
import com.pelrara.sync.db.schema.AdminDevice13;
import com.pelrara.sync.db.schema.AdminDevice14;
import com.pelrara.sync.db.schema.AdminDevice15;
import com.pelrara.sync.db.schema.AdminDevice16;
import com.pelrara.sync.db.schema.AdminDevice17;
import com.pelrara.sync.db.schema.AdminDevice18;
import com.pelrara.sync.db.schema.AdminDevice2;
import com.pelrara.sync.db.schema.AdminDevice3;
import com.pelrara.sync.db.schema.AdminDevice4;
import com.pelrara.sync.db.schema.AdminDevice5;
import com.pelrara.sync.db.schema.AdminDevice6;
import com.pelrara.sync.db.schema.AdminDevice7;
import com.pelrara.sync.db.schema.AdminDevice8;
import com.pelrara.sync.db.schema.AdminDevice9;
import com.pelrara.sync.db.schema.AdminDeviceDeletionState;
import com.pelrara.sync.db.schema.AdminNoAttachments;
import com.pelrara.sync.db.schema.AdminSettingsCreateSql;
import com.pelrara.sync.db.schema.AdminWPDefaultSettings1;
import com.pelrara.sync.db.schema.AdminWPDefaultSettings10;
import com.pelrara.sync.db.schema.AdminWPDefaultSettings11;
import com.pelrara.sync.db.schema.AdminWPDefaultSettings2;
import com.pelrara.sync.db.schema.AdminWPDefaultSettings3;
import com.pelrara.sync.db.schema.AdminWPDefaultSettings4;
import com.pelrara.sync.db.schema.AdminWPDefaultSettings5;
import com.pelrara.sync.db.schema.AdminWPDefaultSettings6;
import com.pelrara.sync.db.schema.AdminWPDefaultSettings7;
import com.pelrara.sync.db.schema.AdminWPDefaultSettings8;
import com.pelrara.sync.db.schema.AdminWPDefaultSettings9;
import com.pelrara.sync.db.schema.AlterASLIMITEDLength;
import com.pelrara.sync.db.schema.AlterDeviceApproverIDDataTypeSQLServerOnly;
import com.pelrara.sync.db.schema.AlterDeviceInternetDataTypeSQLServerOnly;
import com.pelrara.sync.db.schema.AlterDeviceProviderDataTypeSQLServerOnly;
import com.pelrara.sync.db.schema.AlterPushManufacturerAddress4096;
import com.pelrara.sync.db.schema.AlterTableDropDEVPALLOWUSEOFSMS;
import com.pelrara.sync.db.schema.ApprovedApplicationCreateConstraintSql;
import com.pelrara.sync.db.schema.ApprovedApplicationCreateSql;
import com.pelrara.sync.db.schema.BannedDocConstraintSql;
import com.pelrara.sync.db.schema.BannedDocCreateSql;
import com.pelrara.sync.db.schema.BindDeleteNonMonitorDevices;
import com.pelrara.sync.db.schema.CalInstanceMapAddRRule;
import com.pelrara.sync.db.schema.CalInstanceMapAddStartDate;
import com.pelrara.sync.db.schema.CalInstanceMapCreateConstraintSql;
import com.pelrara.sync.db.schema.CalInstanceMapCreateSql;
import com.pelrara.sync.db.schema.ChangeHistoryCreateSql;
import com.pelrara.sync.db.schema.ChangeHistoryIdxSql1;
import com.pelrara.sync.db.schema.ChangeHistorySqlPK;
import com.pelrara.sync.db.schema.ClientVersionsCreateSql;
import com.pelrara.sync.db.schema.DBMaintenanceCreateSql;
import com.pelrara.sync.db.schema.DBMaintenanceInsertSingleRow;
import com.pelrara.sync.db.schema.DeleteDuplicateSecRecords;
import com.pelrara.sync.db.schema.DeviceAlterUsernameLength;
import com.pelrara.sync.db.schema.DeviceCreateConstraintSql;
import com.pelrara.sync.db.schema.DropASLIMITEDDefaultConstraintSQLServerOnly;
import com.pelrara.sync.db.schema.DropApprovalNotifyNamesTable;
import com.pelrara.sync.db.schema.DropChangeHistorySqlFK;
import com.pelrara.sync.db.schema.DropChangeHistoryTable;
import com.pelrara.sync.db.schema.DropDefaultSettingsTable;
import com.pelrara.sync.db.schema.DropDeviceCreateConstraintSql;
import com.pelrara.sync.db.schema.DropDeviceProviderDefaultConstraintSQLServerOnly;
import com.pelrara.sync.db.schema.DropDominoChangeHistroy;
import com.pelrara.sync.db.schema.DropExcludeDomainNamesTable;
import com.pelrara.sync.db.schema.DropExcludeNamesTable;
import com.pelrara.sync.db.schema.DropIncludeNamesTable;
import com.pelrara.sync.db.schema.DropIndexOnSecRecords;
import com.pelrara.sync.db.schema.DropIndexOnSecRecords2;
import com.pelrara.sync.db.schema.DropMailServersTable;
import com.pelrara.sync.db.schema.DropSecRecordsPK;
import com.pelrara.sync.db.schema.DropSecurityPKConstraint;
import com.pelrara.sync.db.schema.DropUserPKConstraint;
import com.pelrara.sync.db.schema.GraduatedSyncCreateSql;
import com.pelrara.sync.db.schema.GraduatedSyncIDXSql1;
import com.pelrara.sync.db.schema.GraduatedSyncPK;
import com.pelrara.sync.db.schema.InviteeStatusCreateSql;
import com.pelrara.sync.db.schema.InviteeStatusSqlPK;
import com.pelrara.sync.db.schema.LogSettingsCreatePrimaryKey;
import com.pelrara.sync.db.schema.LogSettingsIncreaseNameLength;
import com.pelrara.sync.db.schema.LogSettingsIncreaseValueLength;
import com.pelrara.sync.db.schema.MoveUserConstraintSql;
import com.pelrara.sync.db.schema.MoveUserCreateSql;
import com.pelrara.sync.db.schema.PushAddClientUUID;
import com.pelrara.sync.db.schema.PushAddFirstRunsColumn;
import com.pelrara.sync.db.schema.PushAddManufacturerAddress;
import com.pelrara.sync.db.schema.PushAddManufacturerProviderId;
import com.pelrara.sync.db.schema.PushAddProtocolVersion;
import com.pelrara.sync.db.schema.ReplicasCreateACIdx;
import com.pelrara.sync.db.schema.ReplicasCreateMSIdx;
import com.pelrara.sync.db.schema.ReplicasCreateSql;
import com.pelrara.sync.db.schema.SchemaVersionAddDataVersion;
import com.pelrara.sync.db.schema.SecurityAlterUsernameLength;
import com.pelrara.sync.db.schema.SecurityCreateConstraintSql;
import com.pelrara.sync.db.schema.SendMailCreateSql;
import com.pelrara.sync.db.schema.SendMailSqlPK;
import com.pelrara.sync.db.schema.TSGlobalAddNumDevices;
import com.pelrara.sync.db.schema.TSGlobalAlterServletPortColumnSql;
import com.pelrara.sync.db.schema.TravelerReplicasCreateSql;
import com.pelrara.sync.db.schema.TravelerReplicasIDXSql1;
import com.pelrara.sync.db.schema.TravelerReplicasPK;
import com.pelrara.sync.db.schema.TsGlobalAddSite;
import com.pelrara.sync.db.schema.TsGlobalIDCreateSql;
import com.pelrara.sync.db.schema.TsGlobalIDIndex1;
import com.pelrara.sync.db.schema.TsGlobalIDOffset;
import com.pelrara.sync.db.schema.TsGlobalIDPK;
import com.pelrara.sync.db.schema.TsSyncTstmpCreateIDXSql4;
import com.pelrara.sync.db.schema.UserAlterUsernameLength;
import com.pelrara.sync.db.schema.UserCreateConstraintSql;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DefaultSettingDBObj;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.Murmur2;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to migrate the database schema if needed
 */
public abstract class DBSchemaMigrator extends LegacyDBSchemaMigrator {

	/**
	 * Migrates DBSchema if necessary.
	 * 
	 * @throws ComponentNotStartedException
	 *             if server is not up to date with schema
	 * @throws PersistenceException
	 *             error executing a sql statement or reading database
	 */
	protected static void migrateDBSchema() throws ComponentNotStartedException, PersistenceException {

		// The FINEST entry trace shows CURRENTVERSION and MINIMUMVERSION, the newest and oldest
		// schema versions this build handles. Every version decision below is made relative to
		// these two constants.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDBSchema",64,0,
					 "Max Schema Version="
							+ CURRENTVERSION.toString() + " Min Schema Version=" + MINIMUMVERSION.toString());
		}
		// The start time feeds only the FINEST exit message at the end of the method. The early
		// returns for a current, acceptable or unknown schema skip that message.
		long timeStarted = System.currentTimeMillis();
		// The legacy path is considered only when isCloudscape holds. legacyMigrateDBSchema runs
		// either when the stored max version is blank or when anything in this try block throws.
		// It runs before the main read below, so that read sees whatever the legacy pass wrote.
		if (TransactionManager.isCloudscape()) {
			try {
				SelectVersion.ResultRow schemaVersion = SelectVersion.getOneRow();
				// On a successful read, a blank maxversion is the only value that sends control
				// down the legacy path. Any non-blank value, even one this build does not know,
				// goes on to the checks below.
				if( StringUtil.isBasicallyEmpty(schemaVersion.maxversion)) {
					// no version specified
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDBSchema",79,0,
								"Running legacy schema migration");
					}
					
					legacyMigrateDBSchema();
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDBSchema",86,0,
							"Running legacy schema migration");
				}
				
				legacyMigrateDBSchema();
			}
		}
		// The row is read again after any legacy pass. In this row, version is the schema min
		// version and maxversion is the max version, as the INFO line labels them. rr is not read
		// again later, so the post-steps reached from this method see the min version as it stands
		// at this point.
		SelectVersion.ResultRow rr = SelectVersion.getOneRow();
		if (XLog.isLoggable(XLog.INFO)) {
			XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDBSchema",93,0,
					 "DB MaxVersion = " + rr.maxversion
					+ " DB MinVersion=" + rr.version);
		}
		
		// The checks run in a fixed order: a current max version, then an acceptable min/max pair,
		// then a min version this build does not know, and only then the upgrade chain. Example: a
		// max version equal to CURRENTVERSION with a min version that lags returns from this
		// branch. It records the server version and possibly runs post-steps, but no pre-step DDL
		// runs.
		if (DBSchemaConstants.DatabaseVersion.isCurrentVersion(rr.maxversion)) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDBSchema",97,0,
						 "DB Schema is at current level: " + rr.maxversion);
			}
			// Two normal exits skip this call: the unknown-min-version warning and the
			// unknown-max-version warning. Every other normal exit ends by recording this server's
			// version here. On the upgrade path the same call happens at the end of
			// performPreSteps.
			updateTSGlobal();
			// Post-steps are considered only while isMinimumVersion rejects the stored min
			// version. Once it accepts the min version, the server-upgrade check is skipped
			// entirely.
			if (!DBSchemaConstants.DatabaseVersion.isMinimumVersion(rr.version))
				checkIfAllServersUpgraded(rr);

			return;
		}

		// Here the max version is not current, but isAcceptableVersion accepts the min/max pair.
		// The server starts on the schema as it is: no DDL runs and neither version field changes,
		// and only updateTSGlobal writes anything.
		if (DBSchemaConstants.DatabaseVersion.isAcceptableVersion(rr.version, rr.maxversion)) {
			updateTSGlobal();
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDBSchema",116,0,
						 "DB Schema is at acceptable level, using current version: "
								+ CURRENTVERSION.toString());
			}
			return;
		}
		// A min version this build cannot identify is reported as newer than the build.
		// NTS_START_WITH_UNKNOWN_DB_SCHEMA chooses between two outcomes: start anyway with a
		// warning, or refuse to start by throwing ComponentNotStartedException.
		if (!DBSchemaConstants.DatabaseVersion.isKnownVersion(rr.version)) {
			if (Configuration.NTS_START_WITH_UNKNOWN_DB_SCHEMA.getBoolean()) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDBSchema",126,0,
							 "Database Schema MinVersion " + rr.version
							+ " is newer than current version " + CURRENTVERSION
							+ ", upgrade this server as soon as possible.");
				}
				// Starting on an unknown min version returns before any pre-step, post-step or
				// updateTSGlobal call. This server therefore writes nothing to the schema, the
				// version row or its own version record.
				return;

			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDBSchema",132,0,
							 "Database Schema MinVersion " + rr.version
							+ " is newer than current version " + CURRENTVERSION
							+ ", you must upgrade this server.");
				}
				// The exception message carries no version values; only the SEVERE log line above
				// shows the stored min version and CURRENTVERSION.
				throw new ComponentNotStartedException("Database "+
						"Schema MinVersion is newer than current version");
			}
		}

		// The upgrade chain runs only for a max version this build recognises. An unrecognised max
		// version, which the warning reports as newer than this build, only logs that warning.
		// Startup then continues with no schema changes, no post-steps and no updateTSGlobal call.
		if (DBSchemaConstants.DatabaseVersion.isKnownVersion(rr.maxversion)) {
			// Pre-steps raise the max version first. checkIfAllServersUpgraded then decides
			// whether post-steps may raise the min version. The rr passed on still carries the min
			// version read above, which pre-steps leave untouched.
			performPreSteps(rr);
			checkIfAllServersUpgraded(rr);
		} else {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDBSchema",148,0,
						"Database schema MaxVersion " + rr.maxversion + " is newer than current version "
								+ CURRENTVERSION + ", please upgrade this Traveler server to a matching version as soon as possible.");
			}

		}

		// This is reached only after the upgrade branch or the unknown-max-version warning. It
		// reports the milliseconds elapsed since timeStarted, including any legacy pass.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDBSchema",152,0,
					 "Time elapsed: " +
					(System.currentTimeMillis() - timeStarted) + "ms");
		}
	}

	/**
	 * Post-steps need two conditions: areAllServersUpgraded returns true and
	 * NTS_DB_SCHEMA_POST_STEPS_ENABLED is set. If every server is upgraded but the flag is off, an
	 * INFO line names the flag instead. If any server lags, only the FINEST exit trace is written
	 * and the min version stays where it is.
	 */
	private static void checkIfAllServersUpgraded(SelectVersion.ResultRow rr) throws PersistenceException {
		boolean allUpgraded = DBSchemaMigrator.areAllServersUpgraded(rr);
		if (allUpgraded) {
			if (Configuration.NTS_DB_SCHEMA_POST_STEPS_ENABLED.getBoolean()) {
				DBSchemaMigrator.performPostSteps(rr);
			} else if (XLog.isLoggable(XLog.INFO)) {
				// The %S conversion prints the configuration name in upper case.
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","checkIfAllServersUpgraded",174,0,
						String.format("DB Schema Upgrade Post-Steps not attempted because %S=false",
								Configuration.NTS_DB_SCHEMA_POST_STEPS_ENABLED.name()));
			} 
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake","DBSchemaMigrator","checkIfAllServersUpgraded",179,0,
					allUpgraded);
		}
	}

	/**
	 * Determines if all of the Traveler server in a cluster are upgraded. It
	 * does this by comparing the Server_Heartbeat table and make sure that each
	 * server has updated its heartbeat with the current version
	 * 
	 * @param rr
	 *            you probably have an instance of this from doing
	 *            SelectVersion.getOneRow();
	 * @return true if all cluster servers upgraded, false otherwise
	 */
	public static boolean areAllServersUpgraded(SelectVersion.ResultRow rr) {
		// Passes the schema row's min version (version) and max version (maxversion) to the string
		// overload.
		return areAllServersUpgraded(rr.version, rr.maxversion);
	}

	/**
	 * Runs the same check for the data-version row. Only its version and maxversion fields are
	 * passed, so the dataversion field plays no part in the answer.
	 */
	public static boolean areAllServersUpgraded(SelectDataVersion.ResultRow rr) {
		return areAllServersUpgraded(rr.version, rr.maxversion);
	}

	/**
	 * Determines if all of the Traveler server in a cluster are upgraded. In an
	 * HADR environment it checks the server heartbeats and makes sure that each
	 * server has updated its heartbeat with the current version; otherwise it
	 * returns true.
	 * 
	 * @param minVersion
	 *            the db schema min version
	 * @param maxVersion
	 *            the db schema max version
	 * @return true if all cluster servers upgraded, false otherwise
	 */
	public static boolean areAllServersUpgraded(String minVersion, String maxVersion) {

		long versionLong = DatabaseVersion.longVersionFor(minVersion);
		long maxversionLong = DatabaseVersion.longVersionFor(maxVersion);
		
		// The heartbeat comparison below uses the long form of this build's CURRENTVERSION. A
		// heartbeat counts as upgraded when its numeric version is at least this value.
		long currentVersion = CURRENTVERSION.getLongVersion();
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db.schemamake","DBSchemaMigrator","areAllServersUpgraded",198,0,
					 versionLong, maxversionLong, currentVersion);
		}
		
		// Outside HADR no table is read and the answer is true. In that case post-steps and
		// data-version moves depend only on this server's own view of the version row.
		if (HADRUtil.isHADR()) {
			boolean allUpgraded = true;
			try {
				// Each heartbeat row exposes a hostname and a numeric version, and that version is
				// compared directly with currentVersion.
				SelectHeartbeats.ResultRow[] rrs = SelectHeartbeats.getArray();

				for (SelectHeartbeats.ResultRow rr: rrs) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLentering("com.pelrara.sync.db.schemamake","DBSchemaMigrator","areAllServersUpgraded",208,0,
								 rr.hostname, rr.version);
					}
										
					// The first heartbeat below currentVersion ends the loop with false. Example:
					// with currentVersion 100, heartbeats 100 and 99 give false at the second row,
					// while 100 and 101 give true. An empty heartbeat result leaves allUpgraded
					// true.
					if (rr.version < currentVersion) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","areAllServersUpgraded",211,0,
									 "Server is not upgraded" + rr);
						}
						allUpgraded = false;
						break;
					}
					
				}

			} catch (DBConnectionsAllUsedException e) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","areAllServersUpgraded",219,0,e);
				}
				return false;
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db.schemamake","DBSchemaMigrator","areAllServersUpgraded",224,0,e);
				}
				return false;
			}

			return allUpgraded;
		}
		return true;

	}

	/**
	 * Each if-block below matches one stored max version and applies that step's DDL. It then
	 * writes the next version with updateMaxDBVersion and advances dbMaxVersion so the following
	 * block matches in the same pass. Every step persists its target before the next begins. An
	 * exception that escapes mid-chain therefore leaves the stored max version at the last
	 * finished step, and the next run resumes there. New steps belong after the VERSION_43 block,
	 * ahead of the debug override and updateTSGlobal.
	 */
	private static void performPreSteps(SelectVersion.ResultRow rr) throws PersistenceException {
		// All DDL calls in the chain share one filter. It decides, by error code and database
		// type, which SQLExceptions a statement may pass over instead of failing.
		ISQLExceptionFilter ignore = getStandardIgnoreFilter();

		DatabaseVersion dbMaxVersion = DatabaseVersion.determineVersion(rr.maxversion);
		// A stored VERSION80 is treated as VERSION853_UP1_ALPHA1, the start of the chain, for this
		// pass only. The stored value is corrected when the first block calls updateMaxDBVersion.
		if (dbMaxVersion == DatabaseVersion.VERSION80) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performPreSteps",251,0,"Unknown version:"+rr.maxversion);
			}
			dbMaxVersion = DatabaseVersion.VERSION853_UP1_ALPHA1;
		}
		// The console message shows the version after any VERSION80 remap, not the raw stored
		// string.
		if (dbMaxVersion != CURRENTVERSION) {
			consoleMessage("Upgrading Traveler Database schema from version "+dbMaxVersion.toString()+" to version "+CURRENTVERSION.toString());
		}
		

		// In this first step the replica, push-column and client-version statements run on every
		// database type. The AdminDefaultSettings and limit statements run only when isCloudscape
		// is false.
		if (dbMaxVersion == DatabaseVersion.VERSION853_UP1_ALPHA1) {
			ReplicasCreateSql.execute(ignore);
			ReplicasCreateACIdx.execute(ignore);
			ReplicasCreateMSIdx.execute(ignore);
			PushAddFirstRunsColumn.execute(ignore);
			ClientVersionsCreateSql.execute(ignore);

			// Many steps wrap their DDL in this isCloudscape test but advance the max version
			// outside it. On that database the version moves forward even though the statements
			// were skipped.
			if (!TransactionManager.isCloudscape()) {
				AdminDefaultSettings1.execute(ignore);
				AdminDefaultSettings2.execute(ignore);
				AdminDefaultSettings3.execute(ignore);
				AdminDefaultSettings4.execute(ignore);
				AdminDefaultSettings5.execute(ignore);
				AdminDefaultSettings6.execute(ignore);
				AdminDefaultSettings7.execute(ignore);
				AdminDefaultSettings8.execute(ignore);
				AdminDefaultSettings9.execute(ignore);
				AdminDefaultSettings10.execute(ignore);
				AdminDefaultSettings11.execute(ignore);
				AdminDefaultSettings12.execute(ignore);
				AdminDefaultSettings13.execute(ignore);
				AdminDefaultSettings14.execute(ignore);
				AdminDefaultSettings15.execute(ignore);
				AdminDefaultSettings16.execute(ignore);
				AdminDefaultSettings17.execute(ignore);
				AdminDefaultSettings18.execute(ignore);
				AdminDefaultSettings19.execute(ignore);
				AdminDefaultELIMIT.execute(ignore);
				AdminDefaultCalPLIMIT.execute(ignore);
				AdminDefaultCalFLIMIT.execute(ignore);
				AdminDefaultJLIMIT.execute(ignore);
			}
			// Persisting the next version before testing the next block lets an interrupted
			// upgrade resume. A later run reads VERSION853_UP1_BETA1 and skips this block.
			updateMaxDBVersion(DatabaseVersion.VERSION853_UP1_BETA1.toString());
			dbMaxVersion = DatabaseVersion.VERSION853_UP1_BETA1;
		}

		// Every following block repeats the same pattern: statements, then updateMaxDBVersion with
		// the next version, then dbMaxVersion updated in memory so the next if matches.
		if (dbMaxVersion == DatabaseVersion.VERSION853_UP1_BETA1) {
			if (!TransactionManager.isCloudscape()) {
				AdminDefaultSettings20.execute(ignore);
				AdminDefaultSettings21.execute(ignore);
				AdminDefaultSettings22.execute(ignore);
				AdminDefaultSettings23.execute(ignore);
				AdminDefaultSettings24.execute(ignore);
				AdminDefaultSettings25.execute(ignore);
				AdminDefaultSettings26.execute(ignore);
				AdminDefaultSettings27.execute(ignore);
				AdminDefaultSettings28.execute(ignore);
				AdminDefaultSettings29.execute(ignore);
				AdminDefaultSettings30.execute(ignore);
				AdminDefaultSettings31.execute(ignore);
				AdminDefaultSettings32.execute(ignore);
				AdminDefaultSettings33.execute(ignore);
				AdminDefaultSettings34.execute(ignore);
				AdminDefaultSettings35.execute(ignore);
				AdminDefaultSettings36.execute(ignore);
				AdminDefaultSettings37.execute(ignore);
				AdminDefaultSettings38.execute(ignore);
			}
			updateMaxDBVersion(DatabaseVersion.VERSION853_UP1_BETA2.toString());
			dbMaxVersion = DatabaseVersion.VERSION853_UP1_BETA2;
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION853_UP1_BETA2) {
			if (!TransactionManager.isCloudscape()) {
				AdminDevice1.execute(ignore);
				AdminDevice2.execute(ignore);
				AdminDevice3.execute(ignore);
				AdminDevice4.execute(ignore);
				AdminDevice5.execute(ignore);
				AdminDevice6.execute(ignore);
				AdminDevice7.execute(ignore);
				AdminDevice8.execute(ignore);
				AdminDevice9.execute(ignore);
			}
			updateMaxDBVersion(DatabaseVersion.VERSION853_UP1_BETA2_1.toString());
			dbMaxVersion = DatabaseVersion.VERSION853_UP1_BETA2_1;
		}

		if (dbMaxVersion == DatabaseVersion.VERSION853_UP1_BETA2_1) {
			if (!TransactionManager.isCloudscape()) {
				AdminDevice10.execute(ignore);
				AdminDevice11.execute(ignore);
				AdminDevice12.execute(ignore);
			}
			updateMaxDBVersion(DatabaseVersion.VERSION853_UP1_BETA2_2.toString());
			dbMaxVersion = DatabaseVersion.VERSION853_UP1_BETA2_2;
			
			// Only this step also changes configuration: it sets NTS_USER_LIMITS_MIGRATE to true.
			// It does so only in the pass that actually runs the VERSION853_UP1_BETA2_1 step.
			Configuration.NTS_USER_LIMITS_MIGRATE.setValue(Boolean.valueOf(true), false);
		}
		
		// The flag records whether AddOrgIdToDevice and AddOrgIdToUser have already been covered,
		// so the VERSION854_BETA1 step runs them only when the chain started there. Example: a
		// stored VERSION853_UP1_BETA2_2 runs them in the next block, sets the flag and passes GA7,
		// so the BETA1 step skips them. A stored VERSION854_BETA1 leaves the flag false, so that
		// step runs them.
		boolean is853ga7applied = false;
		
		if (dbMaxVersion == DatabaseVersion.VERSION853_UP1_BETA2_2) {
			if (!TransactionManager.isCloudscape()) {
				AddOrgIdToDevice.execute(ignore);
				AddOrgIdToUser.execute(ignore);
			}
			is853ga7applied = true;
			updateMaxDBVersion(DatabaseVersion.VERSION853_UP1_GA7.toString());
			dbMaxVersion = DatabaseVersion.VERSION853_UP1_GA7;
		}
		
		// The GA7 block sets the flag without running AddOrgId itself. In this method the only
		// write of GA7 comes right after the BETA2_2 block, which already ran those statements.
		if (dbMaxVersion == DatabaseVersion.VERSION853_UP1_GA7) {
			PushAddManufacturerAddress.execute(ignore);
			is853ga7applied = true;
			updateMaxDBVersion(DatabaseVersion.VERSION854_BETA1.toString());
			dbMaxVersion = DatabaseVersion.VERSION854_BETA1;
		}
		
		// The blocks set the chain order, not the version names. VERSION854_BETA1 leads to
		// VERSION853_UP2 and then to VERSION854_BETA2.
		if (dbMaxVersion == DatabaseVersion.VERSION854_BETA1) {
			if (!is853ga7applied) {
				if (!TransactionManager.isCloudscape()) {
					AddOrgIdToDevice.execute(ignore);
					AddOrgIdToUser.execute(ignore);
				}
			}
			if (!TransactionManager.isCloudscape()) {
				AdminWPDefaultSettings1.execute(ignore);
				AdminWPDefaultSettings2.execute(ignore);
				AdminWPDefaultSettings3.execute(ignore);
				AdminWPDefaultSettings4.execute(ignore);
				AdminWPDefaultSettings5.execute(ignore);
				AdminWPDefaultSettings6.execute(ignore);
				AdminWPDefaultSettings7.execute(ignore);
				AdminWPDefaultSettings8.execute(ignore);
				AdminWPDefaultSettings9.execute(ignore);
				AdminWPDefaultSettings10.execute(ignore);
				AdminWPDefaultSettings11.execute(ignore);
				AdminDeviceDeletionState.execute(ignore);
			}
			updateMaxDBVersion(DatabaseVersion.VERSION853_UP2.toString());
			dbMaxVersion = DatabaseVersion.VERSION853_UP2;
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION853_UP2) {
			if (!TransactionManager.isCloudscape()) {
				AdminNoAttachments.execute(ignore);
			}
			updateMaxDBVersion(DatabaseVersion.VERSION854_BETA2.toString());
			dbMaxVersion = DatabaseVersion.VERSION854_BETA2;
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION854_BETA2) {
			if (!TransactionManager.isCloudscape()) {
				AdminSettingsCreateSql.execute(ignore);
			}
			// The sec_records changes are wrapped so that a PersistenceException from any of them,
			// including a failed reorg, is logged at SEVERE. The step still advances to VERSION9.
			// The VERSION9_FP1_3 step later removes duplicates and recreates the security
			// constraint.
			try {
				// When isSqlServer is true, an index on sec_records is dropped before the not-null
				// changes. Other databases go straight to those changes.
				if (TransactionManager.isSqlServer()) {
					DropIndexOnSecRecords.execute(ignore);
				}
				AddNotNullToUserIdInSecRecords.execute(ignore);
				AddNotNullToDeviceIdInSecRecords.execute(ignore);
				
				// The DB2 reorg sits between the not-null changes and the constraint. Only a
				// DBConnectionsAllUsedException is absorbed here. Any other PersistenceException
				// from the reorg jumps to the outer catch and skips SecurityCreateConstraintSql.
				if (TransactionManager.isDB2()) {
					try {
						UpdateSqlRunner.execute("CALL SYSPROC.ADMIN_CMD('reorg table sec_records allow read access')");
					} catch (DBConnectionsAllUsedException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performPreSteps",438,0,"Unable to reorganize DB, there are no DB connections available."+e);
						}
					}
				}
				
				
				SecurityCreateConstraintSql.execute(ignore);
			} catch (PersistenceException pe) {
				// log failure but not fail traveler as we will cleanup the records in DBSchemaMigrator 901_3
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performPreSteps",446,0,
							"Failed to update schema for sec_records", pe);
				}
				
			}
			updateMaxDBVersion(DatabaseVersion.VERSION9.toString());
			dbMaxVersion = DatabaseVersion.VERSION9;			

		}
		
		// This step runs on every database type: it creates the calendar instance map table and
		// then its constraint.
		if (dbMaxVersion == DatabaseVersion.VERSION9) {
			CalInstanceMapCreateSql.execute(ignore); 
			CalInstanceMapCreateConstraintSql.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION9_FP1_1.toString());
			dbMaxVersion = DatabaseVersion.VERSION9_FP1_1;			

		} 
		
		if (dbMaxVersion == DatabaseVersion.VERSION9_FP1_1) {
			if (!TransactionManager.isCloudscape()) {
				ApprovedApplicationCreateSql.execute(ignore);
				// On DB2 the approvedapps table is reorganised between its creation and its
				// constraint. When isAS400 holds this goes through AS400DB2AdminCMD.ReorgTable;
				// otherwise it goes through SYSPROC.ADMIN_CMD. A PersistenceException from the
				// SYSPROC call is logged at INFO and the constraint is still attempted.
				if (TransactionManager.isDB2()) {
					if (TransactionManager.isAS400()) {
						AS400DB2AdminCMD.ReorgTable("APPROVEDAPPS");						
						
					} else {
						try {
							UpdateSqlRunner.execute("CALL SYSPROC.ADMIN_CMD('reorg table approvedapps allow read access')");
						} catch (PersistenceException e) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performPreSteps",482,0,"Unable to reorganize DB, there are no DB connections available."+e);
							}
					
						}
					}
				}
				ApprovedApplicationCreateConstraintSql.execute(ignore);
			}
			updateMaxDBVersion(DatabaseVersion.VERSION9_FP1_2.toString());
			dbMaxVersion = DatabaseVersion.VERSION9_FP1_2;			
		} 
		
		if (dbMaxVersion == DatabaseVersion.VERSION9_FP1_2) {
			if (!TransactionManager.isCloudscape()) {
				ApprovedAppsVersionUpdate.execute(ignore);
				ApprovedAppsVersionStateAdd.execute(ignore);
			}
			updateMaxDBVersion(DatabaseVersion.VERSION9_FP1_3.toString());
			dbMaxVersion = DatabaseVersion.VERSION9_FP1_3;			
		} 

		// Duplicate user/device security rows are removed first. Only then is the primary key
		// dropped, the index dropped and the security constraint recreated. The boolean from
		// cleanUpDuplicateSecurityRecords is not checked, so the step advances whatever the
		// cleanup reports.
		if (dbMaxVersion == DatabaseVersion.VERSION9_FP1_3) {
			TravelerReplicasCreateSql.execute(ignore);
			TravelerReplicasPK.execute(ignore);
			TravelerReplicasIDXSql1.execute(ignore);
			AccountAddReplicaId.execute(ignore);
			
			cleanUpDuplicateSecurityRecords();
			DropSecRecordsPK.execute(ignore);
			DropIndexOnSecRecords2.execute(ignore);
			
			// Need to add not null constraint back
			if (TransactionManager.isSqlServer()) {
				AddNotNullToUserIdInSecRecords.execute(ignore);
				AddNotNullToDeviceIdInSecRecords.execute(ignore);
			}
			
			SecurityCreateConstraintSql.execute(ignore);	
			updateMaxDBVersion(DatabaseVersion.VERSION901_1.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_1;			
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION901_1) {
			TSGlobalAlterServletPortColumnSql.execute(ignore);
			updateMaxDBVersion(DatabaseVersion.VERSION901_2.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_2;			
		}

		
		if (dbMaxVersion == DatabaseVersion.VERSION901_2) {
			GraduatedSyncCreateSql.execute(ignore);
			GraduatedSyncPK.execute(ignore);
			GraduatedSyncIDXSql1.execute(ignore);
			updateMaxDBVersion(DatabaseVersion.VERSION901_3.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_3;			
		}

		if (dbMaxVersion == DatabaseVersion.VERSION901_3) {
			CalInstanceMapAddRRule.execute(ignore);
			CalInstanceMapAddStartDate.execute(ignore);
			updateMaxDBVersion(DatabaseVersion.VERSION901_4.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_4;			
		}

		// This step adds the login-name hash column. The 901_4 data migration in
		// performDataMigrations fills it for existing accounts through addAndFixAccountHashes.
		// SchemaVersionAddDataVersion runs last in this step.
		if (dbMaxVersion == DatabaseVersion.VERSION901_4) {
			AccountAlterLoginName514.execute(ignore);
			AccountAddLoginNameHash.execute(ignore);
			AccountAddFlags.execute(ignore);

			AccountCreateIDXSql3.execute(ignore);
			SchemaVersionAddDataVersion.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION901_5.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_5;			
		}

		if (dbMaxVersion == DatabaseVersion.VERSION901_5) {
			TSGlobalAddNumDevices.execute(ignore);
			updateMaxDBVersion(DatabaseVersion.VERSION901_6.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_6;			
		}

		if (dbMaxVersion == DatabaseVersion.VERSION901_6) {
			SendMailCreateSql.execute(ignore);
			SendMailSqlPK.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION901_7.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_7;			
		}

		if (dbMaxVersion == DatabaseVersion.VERSION901_7) {
			AlterPushManufacturerAddress4096.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION901_8.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_8;			
		}

		
		if (dbMaxVersion == DatabaseVersion.VERSION901_8) {
			// no schema changes for this version
			updateMaxDBVersion(DatabaseVersion.VERSION901_9.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_9;			
		}

		if (dbMaxVersion == DatabaseVersion.VERSION901_9) {
			ChangeHistoryCreateSql.execute(ignore);
			ChangeHistorySqlPK.execute(ignore);
			ChangeHistoryIdxSql1.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION901_10.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_10;			
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION901_10) {
			InviteeStatusCreateSql.execute(ignore);
			InviteeStatusSqlPK.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION901_11.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_11;			
		}
		
		// Outside Cloudscape, the device, user and security tables each go through the same three
		// statements in order: drop the key constraint, alter the username length, recreate the
		// constraint.
		if (dbMaxVersion == DatabaseVersion.VERSION901_11) {
			if (!TransactionManager.isCloudscape()) {
				DropDeviceCreateConstraintSql.execute(ignore);
				DeviceAlterUsernameLength.execute(ignore);
				DeviceCreateConstraintSql.execute(ignore);

				DropUserPKConstraint.execute(ignore);
				UserAlterUsernameLength.execute(ignore);
				UserCreateConstraintSql.execute(ignore);

				DropSecurityPKConstraint.execute(ignore);
				SecurityAlterUsernameLength.execute(ignore);
				SecurityCreateConstraintSql.execute(ignore);			
			}

			updateMaxDBVersion(DatabaseVersion.VERSION901_12.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_12;	
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION901_12) {
			if (!TransactionManager.isCloudscape()) {				
				AdminDevice13.execute(ignore);
				AdminDevice14.execute(ignore);
				AdminDevice15.execute(ignore);
				AdminDevice16.execute(ignore);
				AdminDevice17.execute(ignore);
			}

			updateMaxDBVersion(DatabaseVersion.VERSION901_13.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_13;	
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION901_13) {
			
			PushAddManufacturerProviderId.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION901_14.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_14;	
		}
		
		// AdminDevice13 to 17 above are skipped on Cloudscape, but AdminDevice18 runs on every
		// database type.
		if (dbMaxVersion == DatabaseVersion.VERSION901_14) {
			
			AdminDevice18.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION901_15.toString());
			dbMaxVersion = DatabaseVersion.VERSION901_15;	
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION901_15) {
		
			// drop FK 
			DropChangeHistorySqlFK.execute(ignore);

			// After VERSION901_15 the chain moves to numbered versions, starting at VERSION_28.
			updateMaxDBVersion(DatabaseVersion.VERSION_28.toString());
			dbMaxVersion = DatabaseVersion.VERSION_28;	
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION_28) {		
			BannedDocCreateSql.execute(ignore);

			BannedDocConstraintSql.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION_29.toString());
			dbMaxVersion = DatabaseVersion.VERSION_29;	
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION_29) {
			if (!TransactionManager.isCloudscape()) {
				AddModTime.execute(ignore);
				AddInternetAddress.execute(ignore);
			}
			updateMaxDBVersion(DatabaseVersion.VERSION_30.toString());
			dbMaxVersion = DatabaseVersion.VERSION_30;	
		}
		
		// No statement runs at VERSION_30; the step only records VERSION_31.
		if (dbMaxVersion == DatabaseVersion.VERSION_30) {
			updateMaxDBVersion(DatabaseVersion.VERSION_31.toString());
			dbMaxVersion = DatabaseVersion.VERSION_31;	
		}
		
		// The maintenance table is created first and then given its single row. The insert relies
		// on the table existing, whether just created or already there.
		if (dbMaxVersion == DatabaseVersion.VERSION_31) {		
			DBMaintenanceCreateSql.execute(ignore);

			DBMaintenanceInsertSingleRow.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION_32.toString());
			dbMaxVersion = DatabaseVersion.VERSION_32;	
		}
		
		// Unlike the other steps, this one catches and logs at SEVERE any exception from creating
		// the login index. The step therefore advances to VERSION_33 even when the index could not
		// be built.
		if (dbMaxVersion == DatabaseVersion.VERSION_32) {		
			
			try {
				AccountCreateLoginIndex.execute(ignore);
			} catch (Exception se) {
				if (XLog.isLoggable(XLog.SEVERE)) {					
					XLog.zIMPLerror("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performPreSteps",718,0,se);
				}
			}

			updateMaxDBVersion(DatabaseVersion.VERSION_33.toString());
			dbMaxVersion = DatabaseVersion.VERSION_33;	
		}
		
		// Steps from VERSION_33 through VERSION_39 apply their statements on every database type.
		// The only database-specific part among them is the reorg in the VERSION_39 step.
		if (dbMaxVersion == DatabaseVersion.VERSION_33) {		
			MoveUserCreateSql.execute(ignore);

			MoveUserConstraintSql.execute(ignore);	
		
			updateMaxDBVersion(DatabaseVersion.VERSION_34.toString());
			dbMaxVersion = DatabaseVersion.VERSION_34;	
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION_34) {		
			AdaptiveFilterSyncCreateSql.execute(ignore);
		
			AdaptiveFilterSyncPK.execute(ignore);
			AdaptiveFilterSyncIDXSql1.execute(ignore);
			updateMaxDBVersion(DatabaseVersion.VERSION_35.toString());
			dbMaxVersion = DatabaseVersion.VERSION_35;	
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION_35) {		
			AddDeviceTypeGeneric.execute(ignore);

			AddDeviceTypeSpecific.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION_36.toString());
			dbMaxVersion = DatabaseVersion.VERSION_36;	
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION_36) {		
			LogSettingsIncreaseNameLength.execute(ignore);

			LogSettingsIncreaseValueLength.execute(ignore);

			LogSettingsCreatePrimaryKey.execute(ignore);

			updateMaxDBVersion(DatabaseVersion.VERSION_37.toString());
			dbMaxVersion = DatabaseVersion.VERSION_37;	
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION_37) {		
			TsSyncTstmpCreateIDXSql4.execute(ignore);
			updateMaxDBVersion(DatabaseVersion.VERSION_38.toString());
			dbMaxVersion = DatabaseVersion.VERSION_38;	
		}
		
		// The TsGlobalID statements run in the order table, primary key, offset, index.
		// TsGlobalAddSite follows them within the same step.
		if (dbMaxVersion == DatabaseVersion.VERSION_38) {		
			TsGlobalIDCreateSql.execute(ignore);
			TsGlobalIDPK.execute(ignore);
			TsGlobalIDOffset.execute(ignore);
			TsGlobalIDIndex1.execute(ignore);
			
			TsGlobalAddSite.execute(ignore);
			
			updateMaxDBVersion(DatabaseVersion.VERSION_39.toString());
			dbMaxVersion = DatabaseVersion.VERSION_39;	
		}
		
		// After the not-null and row-id changes, DB2 reorganises adminsettings. It uses
		// AS400DB2AdminCMD when isAS400 holds and SYSPROC.ADMIN_CMD otherwise. Any exception is
		// logged only at WARNING, and the step still advances to VERSION_40.
		if (dbMaxVersion == DatabaseVersion.VERSION_39) {
			AddRowIDSchemaVersion.execute(ignore);
			AddNotNullAdminID2.execute(ignore);
			AddNotNullAdminOrgid.execute(ignore);
			AddRowIDDBMaint.execute(ignore);			
			if (TransactionManager.isDB2()) {
				try {
					if (TransactionManager.isAS400()) {				
						AS400DB2AdminCMD.ReorgTable("ADMINSETTINGS");
					} else {
						UpdateSqlRunner.execute("CALL SYSPROC.ADMIN_CMD('reorg table adminsettings allow read access')");
					}
				} catch (Exception e) {
					// if there is something wrong with executing reorg log just log the error
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performPreSteps",803,0,"REORG of ADMINSETTINGS table failed, manual REORG may be necessary if experience sql access violation exceptions.", e);						
					}
				}
			}
			updateMaxDBVersion(DatabaseVersion.VERSION_40.toString());
			dbMaxVersion = DatabaseVersion.VERSION_40;			
		}
		
		// Only SQL Server changes anything in this step. The provider default constraint is
		// dropped, three device columns change type, and the default is added back. Every other
		// database just records VERSION_41.
		if (dbMaxVersion == DatabaseVersion.VERSION_40) {		
			if (TransactionManager.isSqlServer()) {
				DropDeviceProviderDefaultConstraintSQLServerOnly.execute(ignore);
				AlterDeviceProviderDataTypeSQLServerOnly.execute(ignore);
				AlterDeviceApproverIDDataTypeSQLServerOnly.execute(ignore);
				AlterDeviceInternetDataTypeSQLServerOnly.execute(ignore);
				AddDeviceProviderDefaultConstraintSQLServerOnly.execute(ignore);
			}
			updateMaxDBVersion(DatabaseVersion.VERSION_41.toString());
			dbMaxVersion = DatabaseVersion.VERSION_41;
		}
		
		// The ASLIMITED column follows the same drop, alter, re-add pattern. The default
		// constraint is handled only on SQL Server, while the length change runs on every database
		// except Cloudscape.
		if (dbMaxVersion == DatabaseVersion.VERSION_41) {		
			if (TransactionManager.isSqlServer()) {
				DropASLIMITEDDefaultConstraintSQLServerOnly.execute(ignore);
			}
			if (!TransactionManager.isCloudscape()) {
				AlterASLIMITEDLength.execute(ignore);
			}
			if (TransactionManager.isSqlServer()) {
				AddASLIMITEDDefaultConstraintSQLServerOnly.execute(ignore);
			}
			updateMaxDBVersion(DatabaseVersion.VERSION_42.toString());
			dbMaxVersion = DatabaseVersion.VERSION_42;
		}
		
		// VERSION_44 is the highest version this chain writes, apart from the debug value below.
		if (dbMaxVersion == DatabaseVersion.VERSION_42) {		
			AddSyncProtocolVersion.execute(ignore);
			updateMaxDBVersion(DatabaseVersion.VERSION_43.toString());
			dbMaxVersion = DatabaseVersion.VERSION_43;
		}
		
		if (dbMaxVersion == DatabaseVersion.VERSION_43) {		
			PushAddClientUUID.execute(ignore);
			PushAddProtocolVersion.execute(ignore);
			updateMaxDBVersion(DatabaseVersion.VERSION_44.toString());
			dbMaxVersion = DatabaseVersion.VERSION_44;
		}
		
		// With NTS_DEBUG_FUTURE_VERSION set, the stored max version is overwritten with
		// FAKE_FUTURE_VERSION after the whole chain has run. The normal step versions are written
		// first and then replaced.
		if (Configuration.NTS_DEBUG_FUTURE_VERSION.getBoolean()) {
			updateMaxDBVersion(DatabaseVersion.FAKE_FUTURE_VERSION.toString());
		}

		// Pre-steps end by recording this server's version. The current and acceptable branches of
		// migrateDBSchema make the same call.
		updateTSGlobal();
	}

	/**
	 * Writes the long form of CURRENTVERSION for this server through UpdateTsGlobalDBVersion. The
	 * row is keyed by the configured server name, or by the full host name when the server name is
	 * empty.
	 */
	public static void updateTSGlobal() throws PersistenceException {
		String serverHostname = DominoConfig.getFullHostname();
		String serverName = DominoConfig.getServerName().isEmpty() ? serverHostname : DominoConfig.getServerName();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.db.schemamake","DBSchemaMigrator","updateTSGlobal",883,0,"updating ts_global table for server " + serverName + " with current version " + CURRENTVERSION.getLongVersion());
		}
		UpdateTsGlobalDBVersion.execute(CURRENTVERSION.getLongVersion(), serverName);
	}

	/**
	 * Mirrors the pre-step chain over the min version (rr.version), writing each step with
	 * updateDBVersion. Most steps only advance the version; the few that run SQL drop columns,
	 * indexes and tables. checkIfAllServersUpgraded calls this only after areAllServersUpgraded
	 * returns true and the post-step flag is set.
	 */
	public static void performPostSteps(SelectVersion.ResultRow rr) throws PersistenceException {
		ISQLExceptionFilter ignore = getStandardIgnoreFilter();

		DatabaseVersion dbVersion = DatabaseVersion.determineVersion(rr.version);

		// Unlike performPreSteps, this method replaces a stored VERSION80 in the database at once,
		// before any step runs.
		if (dbVersion == DatabaseVersion.VERSION80) {
			dbVersion = DatabaseVersion.VERSION853_UP1_ALPHA1;
			updateDBVersion(dbVersion.toString());
		} 
		
		// Outside Cloudscape the first post-step drops the DEVPALLOWUSEOFSMS column and, on DB2,
		// reorganises defaultsettings. A PersistenceException from the reorg is logged at INFO and
		// the step still advances.
		if (dbVersion == DatabaseVersion.VERSION853_UP1_ALPHA1) {
			if (!TransactionManager.isCloudscape()) {
				AlterTableDropDEVPALLOWUSEOFSMS.execute(ignore);
				if (TransactionManager.isDB2()) {
					try { 
						UpdateSqlRunner.execute("CALL SYSPROC.ADMIN_CMD('reorg table defaultsettings allow read access')");
					} catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performPostSteps",914,0,"Unable to reorganize DB, there are no DB connections available.");
						}
					}
				}
			}
			// Each post-step advance is written immediately, so an interrupted pass resumes from
			// the last min version written.
			dbVersion = DatabaseVersion.VERSION853_UP1_BETA1;
			updateDBVersion(dbVersion.toString());
		}
		
		// The steps from VERSION853_UP1_BETA1 to VERSION901_3 run no SQL; they only advance the
		// min version one version at a time.
		if (dbVersion == DatabaseVersion.VERSION853_UP1_BETA1) {
			dbVersion = DatabaseVersion.VERSION853_UP1_BETA2;
			updateDBVersion(dbVersion.toString());
		}
		
		if (dbVersion == DatabaseVersion.VERSION853_UP1_BETA2) {
			dbVersion = DatabaseVersion.VERSION853_UP1_BETA2_1;
			updateDBVersion(dbVersion.toString());
		}
		
		if (dbVersion == DatabaseVersion.VERSION853_UP1_BETA2_1) {
			dbVersion = DatabaseVersion.VERSION853_UP1_BETA2_2;
			updateDBVersion(dbVersion.toString());
		}
		
		if (dbVersion == DatabaseVersion.VERSION853_UP1_BETA2_2) {
			dbVersion = DatabaseVersion.VERSION854_BETA1;
			updateDBVersion(dbVersion.toString());
		}
		
		if (dbVersion == DatabaseVersion.VERSION853_UP1_BETA2_2) {
			dbVersion = DatabaseVersion.VERSION853_UP1_GA7;
			updateDBVersion(dbVersion.toString());
		}
		
		// A min version of GA7 continues to VERSION854_BETA1, matching the pre-step order.
		if (dbVersion == DatabaseVersion.VERSION853_UP1_GA7) {
			dbVersion = DatabaseVersion.VERSION854_BETA1;
			updateDBVersion(dbVersion.toString());
		}
		
		if (dbVersion == DatabaseVersion.VERSION854_BETA1) {
			dbVersion = DatabaseVersion.VERSION853_UP2;
			updateDBVersion(dbVersion.toString());
		}
		
		if (dbVersion == DatabaseVersion.VERSION853_UP2) {
			dbVersion = DatabaseVersion.VERSION854_BETA2;
			updateDBVersion(dbVersion.toString());
		}

		if (dbVersion == DatabaseVersion.VERSION854_BETA2) {
			dbVersion = DatabaseVersion.VERSION9;
			updateDBVersion(dbVersion.toString());
		}
		
		if (dbVersion == DatabaseVersion.VERSION9) {
			dbVersion = DatabaseVersion.VERSION9_FP1_1;
			updateDBVersion(dbVersion.toString());
		}
				
		if (dbVersion == DatabaseVersion.VERSION9_FP1_1) {
			dbVersion = DatabaseVersion.VERSION9_FP1_2;
			updateDBVersion(dbVersion.toString());
		}
		
		if (dbVersion == DatabaseVersion.VERSION9_FP1_2) {
			dbVersion = DatabaseVersion.VERSION9_FP1_3;
			updateDBVersion(dbVersion.toString());
		}

		if (dbVersion == DatabaseVersion.VERSION9_FP1_3) {
			dbVersion = DatabaseVersion.VERSION901_1;
			updateDBVersion(dbVersion.toString());
		}
		
		if (dbVersion == DatabaseVersion.VERSION901_1) {
			dbVersion = DatabaseVersion.VERSION901_2;
			updateDBVersion(dbVersion.toString());
		}
		
		if (dbVersion == DatabaseVersion.VERSION901_2) {
			dbVersion = DatabaseVersion.VERSION901_3;
			updateDBVersion(dbVersion.toString());
		}
	
		if (dbVersion == DatabaseVersion.VERSION901_3) {
			dbVersion = DatabaseVersion.VERSION901_4;
			updateDBVersion(dbVersion.toString());
		}
		
		// At 901_4 the post-step drops the index handled by AccountDropIDXSql2. The pre-step at
		// the same version created AccountCreateIDXSql3.
		if (dbVersion == DatabaseVersion.VERSION901_4) {
			AccountDropIDXSql2.execute(ignore);

			dbVersion = DatabaseVersion.VERSION901_5;
			updateDBVersion(dbVersion.toString());
		}
		
		// BindDeleteNonMonitorDevices runs once the min version reaches 901_5; the min version
		// then moves to 901_6.
		if (dbVersion == DatabaseVersion.VERSION901_5) {			
			BindDeleteNonMonitorDevices.execute(ignore);

			dbVersion = DatabaseVersion.VERSION901_6;
			updateDBVersion(dbVersion.toString());
		}
		
		// Four stored versions share one step: any min version from 901_6 to 901_9 runs
		// DropDominoChangeHistroy and jumps straight to 901_10.
		if (dbVersion == DatabaseVersion.VERSION901_6
				|| dbVersion == DatabaseVersion.VERSION901_7
				|| dbVersion == DatabaseVersion.VERSION901_8
				|| dbVersion == DatabaseVersion.VERSION901_9
				) {
			DropDominoChangeHistroy.execute(ignore);

			dbVersion = DatabaseVersion.VERSION901_10;
			updateDBVersion(dbVersion.toString());
		}
		
		// Drops seven tables, ChangeHistory among them, recreates ChangeHistory, and then jumps
		// the min version to VERSION_30. Example: a stored 901_6 passes the shared block above to
		// 901_10, then this block to VERSION_30, all in one call.
		if (dbVersion == DatabaseVersion.VERSION901_10) {
			DropMailServersTable.execute(ignore);
			DropDefaultSettingsTable.execute(ignore);
			DropIncludeNamesTable.execute(ignore);
			DropExcludeNamesTable.execute(ignore);
			DropApprovalNotifyNamesTable.execute(ignore);
			DropExcludeDomainNamesTable.execute(ignore);
			DropChangeHistoryTable.execute(ignore);
			
			ChangeHistoryCreateSql.execute(ignore);
		
			dbVersion = DatabaseVersion.VERSION_30;
			updateDBVersion(dbVersion.toString());
		}

		// The debug flag replaces the stored min version with FAKE_FUTURE_VERSION after all steps
		// have run.
		if (Configuration.NTS_DEBUG_FUTURE_VERSION.getBoolean()) {
			dbVersion = DatabaseVersion.FAKE_FUTURE_VERSION;
			updateDBVersion(dbVersion.toString());
		}

	}

	/**
	 * Creates a basic set of exception filters that will cover the errors that will
	 * be ignored when migrating a database schema
	 */
	public static ISQLExceptionFilter getStandardIgnoreFilter() {
		// Returns one of three filters, chosen by database type at call time. Each filter compares
		// SQLException.getErrorCode against a fixed set of codes. It returns true for a listed
		// code and false for any other.
		ISQLExceptionFilter ignore;
		if (TransactionManager.isCloudscape()) {
			ignore = new ISQLExceptionFilter() {
				public boolean ignoreException(SQLException e) {
					// On Cloudscape a single error code is passed over.
					return e.getErrorCode() == 20000;
				}
			};
		} else if (TransactionManager.isDB2()) {
			ignore = new ISQLExceptionFilter() {
				public boolean ignoreException(SQLException e) {
					// The error code is traced at FINEST before the decision.
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLentering("com.pelrara.sync.db.schemamake","DBSchemaMigrator","ignoreException",1091,0,e.getErrorCode());
					}
					// The DB2 list holds negative codes that must match exactly, so a positive
					// code never matches.
					return e.getErrorCode() == -624
							|| e.getErrorCode() == -803
							|| e.getErrorCode() == -539
							|| e.getErrorCode() == -612
							|| e.getErrorCode() == -601
							|| e.getErrorCode() == -205
							|| e.getErrorCode() == -204
							;
				}
			};
		} else {
			// This list applies to every database that is neither Cloudscape nor DB2, SQL Server
			// included.
			ignore = new ISQLExceptionFilter() {
				public boolean ignoreException(SQLException e) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLentering("com.pelrara.sync.db.schemamake","DBSchemaMigrator","ignoreException",1109,0,e.getErrorCode());
					}
					return e.getErrorCode() == 2714
							|| e.getErrorCode() == 2627
							|| e.getErrorCode() == 1913
							|| e.getErrorCode() == 2705
							|| e.getErrorCode() == 3728
							|| e.getErrorCode() == 3701
							|| e.getErrorCode() == 1779
							;

				}
			};
		}
		return ignore;
	}

	/**
	 * Updates the db schema min version in the db
	 * 
	 * @param newVersion
	 * @throws DBConnectionsAllUsedException
	 *             if no one connection is available
	 * @throws PersistenceException
	 *             error executing a sql statement or reading database
	 */
	private static void updateDBVersion(String newVersion) throws PersistenceException {
		// Updates the min version in place. If no row changed because no version row exists, a
		// full row is inserted instead. InsertVersion takes the min, max and data versions in that
		// order, as its three callers here show. Example: with no row and newVersion VERSION9, the
		// inserted row is VERSION9, CURRENTVERSION, CURRENTVERSION.
		if (0 == UpdateVersion.execute(newVersion)) {
			InsertVersion.execute(newVersion, CURRENTVERSION.toString(), CURRENTVERSION.toString());
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.db.schemamake","DBSchemaMigrator","updateDBVersion",1135,0,"DB Schema Min version updated to " + newVersion);
		}
	}

	/**
	 * updates the max version field of the sql.
	 * 
	 * @param newVersion
	 * @throws DBConnectionsAllUsedException
	 * @throws PersistenceException
	 */
	private static void updateMaxDBVersion(String newVersion) throws PersistenceException {
		// Uses the same update-or-insert pattern for the max version. A missing row is created
		// with MINIMUMVERSION, newVersion and CURRENTVERSION for min, max and data. Every pre-step
		// calls this, so on an empty version table the first step creates the row.
		if (0 == UpdateMaxVersion.execute(newVersion)) {
			InsertVersion.execute(MINIMUMVERSION.toString(), newVersion, CURRENTVERSION.toString());
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.db.schemamake","DBSchemaMigrator","updateMaxDBVersion",1150,0,"DB Schema MAX version updated to " + newVersion);
		}
	}

	/**
	 * updates the data version field of the sql.
	 * 
	 * @param newVersion
	 * @throws DBConnectionsAllUsedException
	 * @throws PersistenceException
	 */
	private static void updateDataDBVersion(String newVersion) throws PersistenceException {
		// Uses the same update-or-insert pattern for the data version. A missing row is created
		// with MINIMUMVERSION, CURRENTVERSION and newVersion for min, max and data.
		if (0 == UpdateDataVersion.execute(newVersion)) {
			InsertVersion.execute(MINIMUMVERSION.toString(),CURRENTVERSION.toString(), newVersion);
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.db.schemamake","DBSchemaMigrator","updateDataDBVersion",1165,0,"DB Data version updated to " + newVersion);
		}
	}

	/**
	 * Removes duplicate security records for each user and device, keeping the newest. It returns
	 * false if any part failed and true otherwise. PersistenceExceptions are logged and absorbed
	 * here, not rethrown.
	 */
	protected static boolean cleanUpDuplicateSecurityRecords() throws PersistenceException {
		boolean securityCleanUpSucceed = true;
		try {
			// Only isCloudscape or isAS400 select the per-pair loop. Every other database uses one
			// DeleteDuplicateSecRecords call.
			if (TransactionManager.isCloudscape() || TransactionManager.isAS400()) { 
				// clean up row by row instead of using the single delete statement
				SelectDuplicateSecurityRecords.ResultRow[] dupeSecRecs = SelectDuplicateSecurityRecords.getArray();
				for (SelectDuplicateSecurityRecords.ResultRow dupeSecRec:  dupeSecRecs) {
					// recentCreationTime holds the newest creation time seen so far for this pair;
					// 0 means no row has been seen yet.
					long recentCreationTime = 0;
					String userId = dupeSecRec.userId;
					String deviceId = dupeSecRec.deviceId;
					
					try {
						SelectSecurityRecordsForUserDevice.ResultRow[] rrs = 
								SelectSecurityRecordsForUserDevice.getArray(userId, deviceId);
						// we will have many entries here for user/device, need to find the most recent of it.
						if (rrs.length > 1) {
							if (XLog.isLoggable(XLog.INFO)) {
								XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","cleanUpDuplicateSecurityRecords",1206,0,
										rrs.length + " Security Records exist for user " 
										+ userId + " and device " + deviceId +
										". Attempting to cleanup. ");
							}
							for (SelectSecurityRecordsForUserDevice.ResultRow rr: rrs) {
								int deleted = -1;
								
								// Each row either becomes the newest, deleting the previous
								// newest, or is itself deleted. Example: for times 10, 30 and 20
								// in that order, 10 becomes newest and nothing is deleted. Then 30
								// deletes the row at 10, and 20 is not newer than 30 so it is
								// deleted, leaving the row at 30. A row with timeCreated 0 is
								// never newer than the start value, so it is deleted.
								if (rr.timeCreated > recentCreationTime) {
									if (0 != recentCreationTime) { 
										// not the first element, delete the row with the last recent creation time
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.db.schemamake","DBSchemaMigrator","cleanUpDuplicateSecurityRecords",1218,0,
													 "Removing old security record:" + rr.toString());
										}
										// The delete targets recentCreationTime, the previous
										// newest, not the current row's time, along with this
										// row's user and device.
										deleted = DeleteOldSecurityRecord.
												execute(recentCreationTime, rr.userId, rr.deviceId);				
									}
									recentCreationTime = rr.timeCreated;	
								} else {
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.db.schemamake","DBSchemaMigrator","cleanUpDuplicateSecurityRecords",1225,0,
												 "Removing old security record:" + rr.toString());
									}
									deleted = DeleteOldSecurityRecord.
											execute(rr.timeCreated, rr.userId,rr.deviceId);
								}

								// deleted stays -1 when no delete was issued, so only a delete
								// that matched zero rows is reported.
								if ((0 == deleted) && (XLog.isLoggable(XLog.SEVERE))) {
									XLog.zIMPLerror("com.pelrara.sync.db.schemamake","DBSchemaMigrator","cleanUpDuplicateSecurityRecords",1230,0,
											String.format("Unable to delete duplicate "+
											"row for user %s and device %s with creation time %d", userId, deviceId,rr.timeCreated));

								}
							}
						}
					} catch (PersistenceException pe) {
						// log failure but not fail traveler
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.db.schemamake","DBSchemaMigrator","cleanUpDuplicateSecurityRecords",1242,0,
									"Failed to cleanup security record for user " + userId + " and device " + deviceId, pe);
						}

						// A failure for one pair sets the result false, and the loop still moves
						// on to the remaining pairs.
						securityCleanUpSucceed = false;
					}
				}
			} else {
				// Other databases remove all duplicates in one statement; the count is logged only
				// when it is positive.
				int dupesDeleted = DeleteDuplicateSecRecords.execute();
				if ( dupesDeleted > 0 ) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","cleanUpDuplicateSecurityRecords",1187,0,String.format("Deleted %d duplicate security records", dupesDeleted));
					}
				
				}
			}
		} catch (PersistenceException pe) {
			// log failure but not fail traveler
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db.schemamake","DBSchemaMigrator","cleanUpDuplicateSecurityRecords",1252,0,"Failed to cleanup security records", pe);
			}
			// A failure to read the duplicate list, or of the single delete statement, also yields
			// false.
			securityCleanUpSucceed = false;
		}
		return securityCleanUpSucceed;
	}
	
	/**
	 * Checks dataversion and performs data migrations if necessary.
	 * 
	 * @throws PersistenceException
	 */
	protected static void performDBDataMigrationsIfNecessary() throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performDBDataMigrationsIfNecessary",1261,0);
		}
		long timeStarted = System.currentTimeMillis();
		// The data-version row carries dataversion beside the schema min and max versions. The
		// decisions below read dataversion; version and maxversion go only to the all-servers
		// checks.
		SelectDataVersion.ResultRow rr = SelectDataVersion.getOneRow();
		
		// The checks run in this order. A current dataversion ends here. A non-null dataversion
		// this build does not know is treated as coming from a newer build. Anything else,
		// including null unless isCurrentVersion accepts it, goes to performDataMigrations.
		if (DBSchemaConstants.DatabaseVersion.isCurrentVersion(rr.dataversion)) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performDBDataMigrationsIfNecessary",1268,0,
						"DB Data Version is at current level: " + rr.dataversion);
			}
			return;
		}

		if (null != rr.dataversion && !DBSchemaConstants.DatabaseVersion.isKnownVersion(rr.dataversion)) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performDBDataMigrationsIfNecessary",1277,0,
						"Data version is set to a value in the future " + rr.dataversion +
						". Traveler will startup using current dataversion " + CURRENTVERSION.toString());
			}

			// A dataversion from a newer build is lowered to CURRENTVERSION only when every server
			// reports the current version. Otherwise it is left as stored. No migration runs on
			// this path either way.
			if (DBSchemaMigrator.areAllServersUpgraded(rr)) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performDBDataMigrationsIfNecessary",1283,0,
							"All servers running " + CURRENTVERSION.toString() +
							". Setting this as the current dataversion.");
				}
				updateDataDBVersion(CURRENTVERSION.toString());
			}
			return;
		}

		// Reached for a known, or null, dataversion that is not current.
		performDataMigrations(rr);
 
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performDBDataMigrationsIfNecessary",1295,0,
					"Time elapsed: " + (System.currentTimeMillis() - timeStarted) + "ms");
		}
	}

	/**
	 * Performs data migration
	 * 
	 * The data migration map points out the next data version for each data migration.
	 * 
	 * @param rr
	 *            The data version row
	 *            
	 * @throws PersistenceException error executing a sql statement or reading database
	 */
	static void performDataMigrations(SelectDataVersion.ResultRow rr)  throws PersistenceException  {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performDataMigrations",1308,0,
					 "DataVersion=" + rr.dataversion
					+ " Min Version=" + rr.version
					+ "Max Version=" + rr.maxversion);
		}
		// Steps are keyed by dataversion and use DATA_MIGRATION_MAP to find the next version. The
		// map and the if-blocks below must therefore name the same versions.
		DatabaseVersion dbDataVersion = DatabaseVersion.determineVersion(rr.dataversion);

		// If we are dealing with the earliest released versions of the dataversion field
		// then reset to the earliest dataversion so all migrations below are executed.
		if (DatabaseVersion.isEarlyDataVersion(rr.dataversion)) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performDataMigrations",1316,0,
						 "Early data version detected " + dbDataVersion.toString()
								+ ". Setting to " + DATA_MIGRATION_MAP.firstKey().toString());
			}
			// The reset is written to the database before any step runs, so an interrupted pass
			// also restarts from the map's first key.
			dbDataVersion = DATA_MIGRATION_MAP.firstKey();
			updateDataDBVersion(dbDataVersion.toString());
		}

		// The 901_4 step fills missing login-name hashes and migrates old default settings. It
		// advances the dataversion only if every server is upgraded; otherwise dataversion stays
		// at 901_4 and the step runs again on the next call. On a repeat, the hash pass selects
		// only rows still lacking a hash. migrateDefaultSettings also returns early once admin
		// settings hold data.
		if (dbDataVersion == DatabaseVersion.VERSION901_4) {
			// add account hashes
			int countWithoutValidHashes = CountAccountsWithNullOrZeroHash.getOneRow().count;
			
			// The count only gates the INFO message and the hash pass; a count of zero skips both.
			if (countWithoutValidHashes > 0) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performDataMigrations",1327,0,
							 String.format("Adding/fixing hashes to %d accounts", countWithoutValidHashes));
				}
				addAndFixAccountHashes();
			}
			// Default-settings migration is skipped while MainTaskUtil.runningJunit is set.
			if (!MainTaskUtil.runningJunit)
				migrateDefaultSettings();
			
			if (DBSchemaMigrator.areAllServersUpgraded(rr)) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performDataMigrations",1341,0,
							"All servers upgrade, safe to move dataversion past version 901_4 now");
				}

				// DATA_MIGRATION_MAP supplies the version after 901_4. When that version is 901_5,
				// the next block also runs in this pass.
				dbDataVersion = DATA_MIGRATION_MAP.get(DatabaseVersion.VERSION901_4);
				updateDataDBVersion(dbDataVersion.toString());
			} 
		}
		
		
		// 901_5 has no work; it only advances to the version the map gives.
		if (dbDataVersion == DatabaseVersion.VERSION901_5) {
				dbDataVersion = DATA_MIGRATION_MAP.get(DatabaseVersion.VERSION901_5);
				updateDataDBVersion(dbDataVersion.toString());
		}
	

		// Whatever version the steps above reached, the dataversion becomes CURRENTVERSION when
		// areAllServersUpgraded returns true. Otherwise it stays at the last step written.
		if (DBSchemaMigrator.areAllServersUpgraded(rr)) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","performDataMigrations",1370,0,
						"All servers running " + CURRENTVERSION.toString() +
						".  Setting as the dataversion.");
			}
			updateDataDBVersion(CURRENTVERSION.toString());
		} 
	}

	/**
	 * Goes thru all the accounts whose loginNameHash is null or zero and sets
	 * their loginNameHash.
	 * @throws PersistenceException
	 */
	public static void addAndFixAccountHashes() throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db.schemamake","DBSchemaMigrator","addAndFixAccountHashes",1388,0);
		}
		long startTime = System.currentTimeMillis();
		// Each account whose login-name hash is null or zero gets Murmur2.hash64 of its login
		// name, with one UpdateAccountHash call per account. An exception part-way leaves earlier
		// accounts updated and later ones for a following run.
		List<SelectAccountByNullOrZeroHash.ResultRow> accounts = SelectAccountByNullOrZeroHash.getArrayList();
		for (SelectAccountByNullOrZeroHash.ResultRow account: accounts) {
			UpdateAccountHash.execute(Murmur2.hash64(account.loginName), account.accountId);
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake","DBSchemaMigrator","addAndFixAccountHashes",1397,0,"count="+accounts.size(), 
					"elapsed time: " + (System.currentTimeMillis()-startTime) + "ms");
		}
	}
	
	/**
	 * Copies the old default-settings row and its name lists into one admin-settings map, stores
	 * the map through DefaultSettingDBObj, and then deletes the old rows. It writes nothing in
	 * three cases: admin settings already hold system defaults, the old row cannot be read, or the
	 * old row is absent.
	 */
	public static void migrateDefaultSettings () throws PersistenceException {
		// The name lists stay null unless they are read successfully below; null lists become
		// empty arrays in the map.
		String [] includeNames = null;
		String [] excludeNames = null;
		String [] domainNames = null;
		String [] approvalNames = null;
		Map<String, Object> adminSettings = null;
		SelectDefaultSettings.ResultRow rr = null;
		try {
			DefaultSettingDBObj defaultSettingsObj = new DefaultSettingDBObj();
			adminSettings = defaultSettingsObj.getSystemDefaultSettings();
			
			//if there is data in AdminSettings table, the Default Settings migration is not required. 
			if (!adminSettings.isEmpty()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDefaultSettings",1422,0,"System defaults available in AdminSettings. Default Settings migration is not required.");
				}
				return;
			}
			
		} catch (DefaultsettingsDaoException e1) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDefaultSettings",1428,0,"System defaults cannot be retrieved from AdminSetings table, will attempt to migrate");
			}
			// A DefaultsettingsDaoException while reading current defaults is not fatal: migration
			// goes ahead with a new empty map.
			adminSettings = new HashMap<String, Object>();
		}

		try {
			rr = SelectDefaultSettings.getOneRow(); 
		} catch (PersistenceException e2) {
			//return as the defaultsettings table is not available or has no data.
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDefaultSettings",1437,0,"Unable to get the default settings from the table DEFAULTSETTINGS");	
			}
			return;
		}


		// A null row also ends the method with nothing written and nothing deleted.
		if (null != rr) {

			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDefaultSettings",1443,0,"Migrate defaultsettings data to java obj in adminsettings table.");	
			}
			// The four name lists are read in order. An exception stops the reads at that point,
			// keeping the lists already read and leaving the rest null. Example: a failure on
			// exclude names keeps the include names and empties the other three lists in the map.
			Db2DefaultSettingsDaoImpl dfSettings = new Db2DefaultSettingsDaoImpl();
			try {
				includeNames = dfSettings.getOldAllIncludeNames();
				excludeNames = dfSettings.getOldAllExcludeNames();
				approvalNames = dfSettings.getOldAllApprovalNotifyNames();
				domainNames = dfSettings.getOldAllAndroidDomainNames();
			}catch (Exception e) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDefaultSettings",1455,0,"unable to retrieve names list from default settings",e);	
				}
			}
			
			// A separate DefaultSettingDBObj is used only for the final insert.
			DefaultSettingDBObj settingObj = new DefaultSettingDBObj();

			//android default 
			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[3], (rr == null || rr.devPandroidbanUnsecure == null) ? "0" : rr.devPandroidbanUnsecure);
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[3], (rr == null || rr.devPandroidbanUnsecureAction == null) ? "3" : rr.devPandroidbanUnsecureAction);
			adminSettings.put(DevProfileConstants.Inactivity_Keys[3], (rr == null) ? 30 : rr.devPandroidinactivity);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[3], (rr == null || rr.devPandroidpwAction == null) ? "1" : rr.devPandroidpwAction);			
			adminSettings.put(DevProfileConstants.EnablePW_Keys[3], (rr == null || rr.devPandroidpwEnable == null) ? "0" : rr.devPandroidpwEnable);
			adminSettings.put(DevProfileConstants.PWLength_Keys[3], (rr == null) ? 4 : rr.devPandroidpwLength);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[3], (rr == null || rr.devPandroidpwReqAlphanumeric == null) ? "0" : rr.devPandroidpwReqAlphanumeric);
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[3], (rr == null || rr.devPandroidwipeEnable == null) ? "0" : rr.devPandroidwipeEnable);
			adminSettings.put(DevProfileConstants.WipeCount_Keys[3], (rr == null) ? 7 : rr.devPandroidwipeLocal);
			adminSettings.put(DevProfileConstants.ExtDomain_Keys[3], (rr == null || rr.devpandroidextdomain == null) ? "0" : rr.devpandroidextdomain);
			adminSettings.put(DevProfileConstants.ExtDomainMsg_Keys[3], (rr == null || rr.devpandroidextdomainmessage == null) ? null : rr.devpandroidextdomainmessage);
			adminSettings.put(DevProfileConstants.ExtDomainValidation_Keys[3], (rr == null || rr.devPandroidextDomainvalidation == null) ? null : rr.devPandroidextDomainvalidation);
			//apple ios default
			adminSettings.put(DevProfileConstants.BanCamera_Keys[2], (rr == null || rr.devPapplbanCamera == null) ? "0" : rr.devPapplbanCamera);
			adminSettings.put(DevProfileConstants.BanCameraAction_Keys[2], (rr == null || rr.devPapplbanCameraAction == null) ? "3" : rr.devPapplbanCameraAction);
			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[2], (rr == null || rr.devPapplbanUnsecure == null) ? "0" : rr.devPapplbanUnsecure);
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[2], (rr == null || rr.devPapplbanUnsecureAction == null) ? "3" : rr.devPapplbanUnsecureAction);
			adminSettings.put(DevProfileConstants.EncryptDevice_Keys[2], (rr == null || rr.devPapplEncryption == null) ? "0" : rr.devPapplEncryption);
			adminSettings.put(DevProfileConstants.Inactivity_Keys[2], (rr == null) ? 30 : rr.devPapplinactivity);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[2], (rr == null || rr.devPapplpwAction == null) ? "3" : rr.devPapplpwAction);
			adminSettings.put(DevProfileConstants.PWComplex_Keys[2], (rr == null || rr.devPapplpwComplex == null) ? "0" : rr.devPapplpwComplex);
			adminSettings.put(DevProfileConstants.PWComplexCount_Keys[2], (rr == null) ? 0 : rr.devPapplpwComplexNum);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[2], (rr == null || rr.devPapplpwEnable == null) ? "0" : rr.devPapplpwEnable);
			adminSettings.put(DevProfileConstants.PWExpire_Keys[2], (rr == null) ? 90 : rr.devPapplpwExpiration);
			adminSettings.put(DevProfileConstants.PWHistory_Keys[2], (rr == null) ? 0 : rr.devPapplpwHistory);
			adminSettings.put(DevProfileConstants.PWLength_Keys[2], (rr == null) ? 4 : rr.devPapplpwLength);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[2], (rr == null || rr.devPapplpwReqAlphanumeric == null) ? "0" : rr.devPapplpwReqAlphanumeric);
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[2], (rr == null || rr.devPapplwipeEnable == null) ? "0" : rr.devPapplwipeEnable);
			adminSettings.put(DevProfileConstants.WipeCount_Keys[2], (rr == null) ? 7 : rr.devPapplwipeLocal);
			//s60

			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[1], (rr == null || rr.devPs60banUnsecure == null) ? "0" : rr.devPs60banUnsecure);
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[1], (rr == null || rr.devPs60banUnsecureAction == null) ? "3" : rr.devPs60banUnsecureAction);
			adminSettings.put(DevProfileConstants.Inactivity_Keys[1], (rr == null) ? 30 : rr.devPs60inactivity);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[1], (rr == null || rr.devPs60pwAction == null) ? "1" : rr.devPs60pwAction);
			adminSettings.put(DevProfileConstants.PWConsec_Keys[1], (rr == null || rr.devPs60pwConsecNum == null) ? "0" : rr.devPs60pwConsecNum);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[1], (rr == null || rr.devPs60pwEnable == null) ? "0" : rr.devPs60pwEnable);
			adminSettings.put(DevProfileConstants.PWExpire_Keys[1], (rr == null) ? 0 : rr.devPs60pwExpiration);
			adminSettings.put(DevProfileConstants.PWHistory_Keys[1], (rr == null) ? 0 : rr.devPs60pwHistory);
			adminSettings.put(DevProfileConstants.PWLength_Keys[1], (rr == null) ? 4 : rr.devPs60pwLength);
			adminSettings.put(DevProfileConstants.PWRepeatChar_Keys[1], (rr == null) ? 0 : rr.devPs60pwMaxRepeatedChar);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[1], (rr == null || rr.devPs60pwReqAlphanumeric == null) ? "0" : rr.devPs60pwReqAlphanumeric);
			adminSettings.put(DevProfileConstants.PWUpperLower_Keys[1], (rr == null || rr.devPs60pwReqUpperLower == null) ? "0" : rr.devPs60pwReqUpperLower);
			adminSettings.put(DevProfileConstants.SCEAction_Keys[1], (rr == null || rr.devPs60SCEAction == null) ? "1" : rr.devPs60SCEAction);
			adminSettings.put(DevProfileConstants.SCE_Keys[1], (rr == null || rr.devPs60SCEncrypt == null) ? "0" : rr.devPs60SCEncrypt);
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[1], (rr == null || rr.devPs60wipeEnable == null) ? "0" : rr.devPs60wipeEnable);
			adminSettings.put(DevProfileConstants.WipeCount_Keys[1], (rr == null) ? 7 : rr.devPs60wipeLocal);
			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[1], (rr == null || rr.devPs60Encryption == null) ? "0" : rr.devPs60Encryption);

			//wi default
			adminSettings.put(DevProfileConstants.ApplsToSync[0], (rr == null || rr.devPappls == null) ? "1:2:3:4:5" : rr.devPappls);
			adminSettings.put(DevProfileConstants.EnableAttachments[0], (rr == null || rr.devPattach == null) ? "1" : rr.devPattach);
			adminSettings.put(DevProfileConstants.DeviceAttachSize[0], (rr == null) ? 500 : rr.devPattachS);
			adminSettings.put(DevProfileConstants.BanUnsecure_Keys[0], (rr == null || rr.devPbanUnsecure == null) ? "0" : rr.devPbanUnsecure);
			adminSettings.put(DevProfileConstants.BanUnsecureAction_Keys[0], (rr == null || rr.devPbanUnsecureAction == null) ? "3" : rr.devPbanUnsecureAction);
			// A stored truncation size of 5000 is replaced by 100000, and any other stored value
			// is kept. Example: 5000 stores 100000, while 20000 stores 20000.
			int truncSize = 100000;
			if (null != rr && rr.devPbTrunc != 5000) {
				truncSize = rr.devPbTrunc;
			}
			else {//Only use the stored truncation size if it is not 5000. Otherwise use the default value. 
				truncSize = 100000;
			}
			adminSettings.put(DevProfileConstants.TruncationSize[0], truncSize);
			adminSettings.put(DevProfileConstants.EnableTrunc[0], (rr == null || rr.devPbTruncEnable == null) ? "0" : rr.devPbTruncEnable);
			adminSettings.put(DevProfileConstants.CalFilterFutureDays[0], (rr == null) ? 90 : rr.devPcalF);
			adminSettings.put(DevProfileConstants.EnableCalFuture[0], (rr == null || rr.devPcalFEnable == null) ? "1" : rr.devPcalFEnable);
			adminSettings.put(DevProfileConstants.EmailFilter[0], (rr == null) ? 5 : rr.devPEmailF);
			adminSettings.put(DevProfileConstants.CalFilterPrevDays[0], (rr == null) ? 7 : rr.devPcalP);
			adminSettings.put(DevProfileConstants.EnableCalPrevious[0], (rr == null || rr.devPcalPEnable == null) ? "1" : rr.devPcalPEnable);
			adminSettings.put(DevProfileConstants.EnableEmailFilter[0], (rr == null || rr.devPEmailFEnable == null) ? "1" : rr.devPEmailFEnable);
			adminSettings.put(DevProfileConstants.EmailPriorityFilter[0], (rr == null || rr.devPimportance == null) ? "1" : rr.devPimportance);
			adminSettings.put(DevProfileConstants.Inactivity_Keys[0], (rr == null) ? 30 : rr.devPinactivity);
			adminSettings.put(DevProfileConstants.NotesFilter[0], (rr == null) ? 7 : rr.devPJournF);
			adminSettings.put(DevProfileConstants.EnableNotesFilter[0], (rr == null || rr.devPJournFEnable == null) ? "1" : rr.devPJournFEnable);
			adminSettings.put(DevProfileConstants.DeviceLoggingLevel[0], (rr == null || rr.devPlogL == null) ? "1" : rr.devPlogL);
			adminSettings.put(DevProfileConstants.DeviceLogFileSize[0], (rr == null) ? 2000 : rr.devPlogS);
			adminSettings.put(DevProfileConstants.MaxAttachSize[0], (rr == null) ? 4000 : rr.devPmaxAtt);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[0], (rr == null || rr.devPpwAction == null) ? "1" : rr.devPpwAction);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[0], (rr == null || rr.devPpwEnable == null) ? "0" : rr.devPpwEnable);
			adminSettings.put(DevProfileConstants.MaxInactivityToAction[0], (rr == null || rr.devPpwInAction == null) ? "1" : rr.devPpwInAction);
			// EncryptOtherDevice slot 4 is filled from devPpwSAction in this section rather than
			// in the WP section below.
			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[4], (rr == null || rr.devPpwSAction == null) ? "0" : rr.devPpwSAction);
			// Some keys here are literal strings rather than DevProfileConstants entries. One
			// fallback is read from Configuration instead of being a literal.
			adminSettings.put("devPpwStren", (rr == null || rr.devPpwStren == null) ? "2" : rr.devPpwStren);
			adminSettings.put("FullName", (rr == null || rr.FullName == null) ? "Default" : rr.FullName);
			adminSettings.put("PlcyDescr", (rr == null || rr.PlcyDescr == null) ? "Traveler Device Settings" : rr.PlcyDescr);
			adminSettings.put("nokiaSecurity", (rr == null || rr.nokiaSecurity == null) ? Configuration.NTS_NOKIA_SECURITY.getString() : rr.nokiaSecurity);
			adminSettings.put(DevProfileConstants.PasswordStrengthAction[0], (rr == null || rr.devPpwTaction == null) ? "1" : rr.devPpwTaction);
			adminSettings.put(DevProfileConstants.PWStrength_Keys[0], (rr == null || rr.devPpwType == null) ? "1" : rr.devPpwType);
			adminSettings.put(DevProfileConstants.SCEAction_Keys[0], (rr == null || rr.devPSCEAction == null) ? "1" : rr.devPSCEAction);
			adminSettings.put(DevProfileConstants.SCE_Keys[0], (rr == null || rr.devPSCEncrypt == null) ? "0" : rr.devPSCEncrypt);
			adminSettings.put(DevProfileConstants.TasksFilter[0], (rr == null || rr.devPToDoF == null) ? "2" : rr.devPToDoF);
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[0], (rr == null || rr.devPwipeEnable == null) ? "0" : rr.devPwipeEnable);
			adminSettings.put(DevProfileConstants.WipeCount_Keys[0], (rr == null) ? 7 : rr.devPwipeLocal);
			adminSettings.put(DevProfileConstants.APPROVALNUMBER[0], (rr == null) ? 1 : rr.devPApprovalNumber);
			adminSettings.put(DevProfileConstants.APPROVALENABLED[0], (rr == null || rr.devPApprovalEnable == null) ? "0" : rr.devPApprovalEnable);
			adminSettings.put(DevProfileConstants.PEAKSCHEDULE[0], (rr == null) ? 1 : rr.devPPeakOperationType);
			adminSettings.put(DevProfileConstants.OFFPEAKSCHEDULE[0], (rr == null) ? 1 : rr.devPOffPeakOperationType);
			adminSettings.put(DevProfileConstants.PEAKDAYS[0], (rr == null) ? 31 : rr.devPPeakDays);
			adminSettings.put(DevProfileConstants.PEAKENDTIME[0], (rr == null) ? 1020 : rr.devPPeakEndTime);
			adminSettings.put(DevProfileConstants.PEAKSTARTTIME[0], (rr == null) ? 480 : rr.devPPeakStartTime);
			adminSettings.put(DevProfileConstants.ROAMING[0], (rr == null) ? 0 : rr.devPAllowRoaming);
			adminSettings.put(DevProfileConstants.LOWBATTERYDISABLE[0], (rr == null) ? 1 : rr.devPDisableSyncWhenLowBattery);
			
			//wi h/a
			adminSettings.put("applsHA", (rr == null || rr.applsHA == null) ? "0" : rr.applsHA);
			adminSettings.put("PeakOperationTypeHA", (rr == null || rr.PeakOperationTypeHA == null) ? "0" : rr.PeakOperationTypeHA);
			adminSettings.put("OffPeakOperationTypeHA", (rr == null || rr.OffPeakOperationTypeHA == null) ? "0" : rr.OffPeakOperationTypeHA);
			adminSettings.put("PeakDaysHA", (rr == null || rr.PeakDaysHA == null) ? "0" : rr.PeakDaysHA);
			adminSettings.put("PeakStartTimeHA", (rr == null || rr.PeakStartTimeHA == null) ? "0" : rr.PeakStartTimeHA);
			adminSettings.put("PeakEndTimeHA", (rr == null || rr.PeakEndTimeHA == null) ? "0" : rr.PeakEndTimeHA);
			adminSettings.put("DisableSyncWhenLowBatteryHA", (rr == null || rr.DisableSyncWhenLowBatteryHA == null) ? "0" : rr.DisableSyncWhenLowBatteryHA);
			adminSettings.put("AllowRoamingHA", (rr == null || rr.AllowRoamingHA == null) ? "0" : rr.AllowRoamingHA);
			adminSettings.put("bTruncEnableHA", (rr == null || rr.bTruncEnableHA == null) ? "0" : rr.bTruncEnableHA);
			adminSettings.put("attachHA", (rr == null || rr.attachHA == null) ? "0" : rr.attachHA );
			adminSettings.put("attachSHA", (rr == null || rr.attachSHA == null) ? "0" : rr.attachSHA);
			adminSettings.put("EmailFEnableHA", (rr == null || rr.EmailFEnableHA == null) ? "0" : rr.EmailFEnableHA );
			adminSettings.put("importanceHA", (rr == null || rr.importanceHA == null) ? "0" : rr.importanceHA);
			adminSettings.put("calPEnableHA", (rr == null || rr.calPEnableHA == null) ? "0" : rr.calPEnableHA );
			adminSettings.put("calFEnableHA", (rr == null || rr.calFEnableHA == null) ? "0" : rr.calFEnableHA);
			adminSettings.put("JournFEnableHA", (rr == null || rr.JournFEnableHA == null) ? "0" : rr.JournFEnableHA );
			adminSettings.put("ToDoFHA", (rr == null || rr.ToDoFHA == null) ? "0" : rr.ToDoFHA);
			adminSettings.put("logLHA", (rr == null || rr.logLHA == null) ? "0" : rr.logLHA);
			adminSettings.put("logSHA", (rr == null || rr.logSHA == null) ? "0" : rr.logSHA);
			
			adminSettings.put("devPcalFLimit", (rr == null || rr.devPcalFLimit == null) ? "0" : rr.devPcalFLimit);
			adminSettings.put("devPcalPLimit", (rr == null || rr.devPcalPLimit == null) ? "0" : rr.devPcalPLimit);
			adminSettings.put("devPEmailFLimit", (rr == null || rr.devPEmailFLimit == null) ? "0" : rr.devPEmailFLimit);
			adminSettings.put("devPJournalLimit", (rr == null || rr.devPJournalLimit == null) ? "0" : rr.devPJournalLimit);
			//default android 
			adminSettings.put(DevProfileConstants.ApplLevelPW_Keys[3], (rr == null || rr.devPandroidAppPw == null) ? "0" : rr.devPandroidAppPw);
			adminSettings.put(DevProfileConstants.ApplLevelPWTO_Keys[3], (rr == null) ? 30 : rr.devPandroidAppPwTO);
			adminSettings.put(DevProfileConstants.ApplWipeCount_Keys[3], (rr == null) ? 7 : rr.devPandroidappPwWipeCount);
			adminSettings.put(DevProfileConstants.PwMinLetters_Keys[3], (rr == null) ? 0 : rr.devPandroidpwMinLetters);
			adminSettings.put(DevProfileConstants.PWMinLowerC_Keys[3], (rr == null) ? 0 : rr.devPandroidpwMinLCase);
			adminSettings.put(DevProfileConstants.PwMinNonLetter_Keys[3], (rr == null) ? 0 : rr.devPandroidpwNonLetters);
			adminSettings.put(DevProfileConstants.PwMinNumeric_Keys[3], (rr == null) ? 0 : rr.devPandroidpwMinNumeric);
			adminSettings.put(DevProfileConstants.PwMinSymbols_Keys[3], (rr == null) ? 0 : rr.devPandroidpwMinSymbols);
			adminSettings.put(DevProfileConstants.PWMinUpperC_Keys[3], (rr == null) ? 0 : rr.devPandroidpwMinUCase);
			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[3], (rr == null || rr.devPandroidencryption == null) ? "0" : rr.devPandroidencryption);
			adminSettings.put(DevProfileConstants.DeviceEncryptAction_Keys[3], (rr == null || rr.devPandroidEncryptAction == null) ? "3" : rr.devPandroidEncryptAction);
			adminSettings.put(DevProfileConstants.PWStrength_Keys[3], (rr == null || rr.devPandroidpwType == null) ? "1" : rr.devPandroidpwType);
			adminSettings.put(DevProfileConstants.PWHistory_Keys[3], (rr == null) ? 0 : rr.devPandroidpwHistory);				
			adminSettings.put(DevProfileConstants.PWExpire_Keys[3], (rr == null) ? 0 : rr.devPandroidpwExpiration);
			adminSettings.put(DevProfileConstants.BanCamera_Keys[3], (rr == null || rr.devPandroidbanCamera == null) ? "0" : rr.devPandroidbanCamera);
			adminSettings.put(DevProfileConstants.PwLocalStore_Keys[3], (rr == null || rr.devPandroidLocalPwStorage == null) ? "0" : rr.devPandroidLocalPwStorage);
			adminSettings.put(DevProfileConstants.CopyToClipboard_Keys[3], (rr == null || rr.devPandroidClipboard == null) ? "0" : rr.devPandroidClipboard);
			adminSettings.put(DevProfileConstants.ExportAttachments_Keys[3], (rr == null || rr.devPandroidExportAttachments == null) ? "0" : rr.devPandroidExportAttachments);
			adminSettings.put(DevProfileConstants.ApplWipe_Keys[3], (rr == null || rr.devPandroidappWipeEnable == null) ? "0" : rr.devPandroidappWipeEnable);
			// These three android entries ignore the old row and are set to fixed values.
			adminSettings.put(DevProfileConstants.LoadRemoteImages_Keys[3], "0");
			adminSettings.put(DevProfileConstants.MamRequired_Keys[3], "0");
			adminSettings.put(DevProfileConstants.MamSignature_Keys[3],"");
			// WP default	
			adminSettings.put(DevProfileConstants.Inactivity_Keys[4], (rr == null) ? 30 : rr.devPwpinactivity);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[4], (rr == null || rr.devPwppwAction == null) ? "3" : rr.devPwppwAction);
			adminSettings.put(DevProfileConstants.PWComplex_Keys[4], (rr == null || rr.devPwppwComplex == null) ? "0" : rr.devPwppwComplex);
			adminSettings.put(DevProfileConstants.PWComplexCount_Keys[4], (rr == null) ? 2 : rr.devPwppwComplexNum);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[4], (rr == null || rr.devPwppwEnable == null) ? "0" : rr.devPwppwEnable);
			adminSettings.put(DevProfileConstants.PWExpire_Keys[4], (rr == null) ? 90 : rr.devPwppwExpiration);
			adminSettings.put(DevProfileConstants.PWHistory_Keys[4], (rr == null) ? 0 : rr.devPwppwHistory);
			adminSettings.put(DevProfileConstants.PWLength_Keys[4], (rr == null) ? 4 : rr.devPwppwLength);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[4], (rr == null || rr.devPwppwReqAlphanumeric == null) ? "0" : rr.devPwppwReqAlphanumeric);
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[4], (rr == null || rr.devPwpwipeEnable == null) ? "0" : rr.devPwpwipeEnable);
			adminSettings.put(DevProfileConstants.WipeCount_Keys[4], (rr == null) ? 7 : rr.devPwpwipeLocal);

			// Slot 5 entries are fixed defaults; nothing is read from the row for this slot.
			adminSettings.put(DevProfileConstants.Inactivity_Keys[5], 30);
			adminSettings.put(DevProfileConstants.EnablePWAction_Keys[5], "3");
			adminSettings.put(DevProfileConstants.PWComplex_Keys[5], "0");
			adminSettings.put(DevProfileConstants.PWComplexCount_Keys[5], 2);
			adminSettings.put(DevProfileConstants.EnablePW_Keys[5], "0");
			adminSettings.put(DevProfileConstants.PWExpire_Keys[5], 90);
			adminSettings.put(DevProfileConstants.PWHistory_Keys[5], 0);
			adminSettings.put(DevProfileConstants.PWLength_Keys[5], 4);
			adminSettings.put(DevProfileConstants.PWAlphanumeric_Keys[5], "0");
			adminSettings.put(DevProfileConstants.EnableWipe_Keys[5], "0");
			adminSettings.put(DevProfileConstants.WipeCount_Keys[5], 7);
			adminSettings.put(DevProfileConstants.EncryptOtherDevice_Keys[5], "0");
			adminSettings.put(DevProfileConstants.ManualRoaming_Keys[5], "0");
 
			// NoAttachments for slots 0 to 4 all come from the single stored devPNoAttachments
			// value, passed through checkBoxMask with the slot index. Slot 5 is fixed.
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[0], (rr == null) ? "0" : DevProfileConstants.checkBoxMask(rr.devPNoAttachments, 0));
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[1], (rr == null) ? "0" : DevProfileConstants.checkBoxMask(rr.devPNoAttachments, 1));
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[2], (rr == null) ? "0" : DevProfileConstants.checkBoxMask(rr.devPNoAttachments, 2));
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[3], (rr == null) ? "0" : DevProfileConstants.checkBoxMask(rr.devPNoAttachments, 3));
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[4], (rr == null) ? "0" : DevProfileConstants.checkBoxMask(rr.devPNoAttachments, 4));
			adminSettings.put(DevProfileConstants.NoAttachments_Keys[5], "0");

			//names and domain
			adminSettings.put("includenames", (rr == null || includeNames == null) ? new String [0]: includeNames);
			adminSettings.put("excludenames", (rr == null || excludeNames == null) ? new String [0]: excludeNames);
			adminSettings.put(DevProfileConstants.APPROVALNOTIFY[0], (rr == null || approvalNames == null) ? new String [0]: approvalNames);
			adminSettings.put(DevProfileConstants.ExtDomainExclude_Keys[3], (rr == null || domainNames == null) ? new String [0] : domainNames);

			// The calendar and contacts export entries for slot 3 are fixed values, not read from
			// the row.
			adminSettings.put(DevProfileConstants.BanExportCalendar_Keys[3], "1");
			adminSettings.put(DevProfileConstants.BanExportContacts_Keys[3], "0");
			
			// The insert runs first, and the old rows are deleted only after it returns. A
			// DefaultsettingsDaoException from the insert leaves the old data in place for a later
			// attempt; it is logged at SEVERE and not rethrown. A PersistenceException from the
			// deletes is not caught here.
			try {
				settingObj.insertSystemDefaultSettings(adminSettings);
				DeleteOldDefaultSettings.execute();
				DeleteAllIncludeNames.execute();
				DeleteAllExcludeNames.execute();
				DeleteAllApprovalNotifyNames.execute();
				DeleteAllAndroidDomainNames.execute();
			} catch (DefaultsettingsDaoException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db.schemamake","DBSchemaMigrator","migrateDefaultSettings",1747,0,"Error Migrating system default settings to AdminSettings",e);	
				}
			}
		}
	}
}
