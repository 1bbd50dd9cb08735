/*
 * Decides at startup whether the sync database schema exists, and then creates it, migrates it or
 * waits for it. The public entry point filters a connection warning, points AS400 sessions at the
 * configured schema, and probes a table through TestTableExistence. If the probe fails, a private
 * overload either polls until someone else builds the schema or prepares platform storage and runs
 * the creation queries and a version row insert inside createDBSchema. Migration and data
 * migrations then run when the caller allows them. A parallel enterprise-migration path does the
 * same work through EnterpriseMigrationTransactionManager and the runners' EnterpriseMigration
 * methods, and reports whether the schema is usable.
 */
package com.pelrara.sync.db.schemamake;

import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.db.EnterpriseMigrationTransactionManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.db.SelectSqlRunner;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.UpdateSqlRunner;
import com.pelrara.sync.db.cloudscape.CloudscapeTools;
import com.pelrara.sync.db.queries.AS400SelectSchemas;
import com.pelrara.sync.db.queries.Create8KLargeBufferPool;
import com.pelrara.sync.db.queries.Create8KLargeTableSpace;
import com.pelrara.sync.db.queries.CreateAdminBufferPool;
import com.pelrara.sync.db.queries.CreateAdminTableSpace;
import com.pelrara.sync.db.queries.CreateBufferPool;
import com.pelrara.sync.db.queries.CreateTableSpace;
import com.pelrara.sync.db.queries.DB2SelectBufferPools;
import com.pelrara.sync.db.queries.DB2SelectTableSpaces;
import com.pelrara.sync.db.queries.InsertVersion;
import com.pelrara.sync.db.queries.SelectVersion;
import com.pelrara.sync.db.queries.TestTableExistence;
import com.pelrara.sync.db.schema.CloudscapeDbObjQueryCaller;
import com.pelrara.sync.db.schema.CreateQueryCaller;
import com.pelrara.sync.db.schema.VolatileQueryCaller;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.MsgResource;

import java.sql.SQLWarning;
import java.util.List;

/**
 * Utility class with only static members; the private constructor below stops instantiation.
 * MINIMUMVERSION, CURRENTVERSION, migrateDBSchema, performDBDataMigrationsIfNecessary and
 * consoleMessage are not declared here, so they come from DBSchemaMigrator.
 */
public final class DBSchemaCreator extends DBSchemaMigrator {
	private DBSchemaCreator() {
	}

	/**
	 * Builds a fresh schema in two phases: platform-specific storage first, then the table
	 * creation queries and the version row. It runs only after the caller has judged the schema
	 * missing. A PersistenceException propagates so the caller can map DB2, SQL Server and MySQL
	 * error codes to access messages.
	 */
	private static void createDBSchema() throws ComponentNotStartedException, PersistenceException {
		if (XLog.isLoggable(XLog.INFO)) {
			XLog.zIMPLinfo("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createDBSchema", 69, 0, "Database does not exist; Creating schema with MINVERSION=" + MINIMUMVERSION + " MAXVERSION=" + CURRENTVERSION); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Storage preparation runs before, and outside, the transaction opened further down.
		// Cloudscape gets its properties configured, AS400 gets its schema created and selected,
		// and DB2 gets its buffer pools and tablespaces. Any other platform skips straight to the
		// table queries.
		if (TransactionManager.isCloudscape()) {
			CloudscapeTools.configCloudscapeProps();
		} else if (TransactionManager.isAS400()) {
		    createAS400SchemaIfNeeded();
		} else if (TransactionManager.isDB2()) {
			createTableSpaceIfNeeded();
		}

		// The Cloudscape branch opens no transaction here. It runs the shared creation queries,
		// then the Cloudscape-only object queries, then records the version row.
		if (TransactionManager.isCloudscape()) {
			CreateQueryCaller.executeQueries(false);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createDBSchema", 88, 0, "Finished executing queries to create the database schema tables."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			CloudscapeDbObjQueryCaller.executeQueries();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createDBSchema", 91, 0, "This is a Cloudscape system.  We needed a Cloudscape-only compatible Index."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// MINIMUMVERSION is passed first and CURRENTVERSION twice, so a new schema starts with
			// its version and maximum version both at the current level. pollOnDbSchema later
			// reads that shape as "running at the current version".
			InsertVersion.execute(MINIMUMVERSION.toString(), CURRENTVERSION.toString(), CURRENTVERSION.toString());
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createDBSchema", 94, 0, "DB Schema created MINVERSION=" + MINIMUMVERSION + " MAXVERSION=" + CURRENTVERSION);//$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (!TransactionManager.isCloudscape()) {
			// Table creation, the DB2 volatile queries and the version insert share one
			// transaction, so a failure part way leaves no version row to claim the schema is
			// complete.
			try {
				TransactionManager.startTransaction();
				CreateQueryCaller.executeQueries(false);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createDBSchema", 104, 0, "Finished executing queries to create the database schema tables."); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (TransactionManager.isDB2()) {
					// Only DB2 runs the volatile queries, inside the same transaction as the
					// tables they alter.
					VolatileQueryCaller.executeQueries(false);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createDBSchema", 109, 0, "This is a DB2 system make some tables volatile"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				InsertVersion.execute(MINIMUMVERSION.toString(), CURRENTVERSION.toString(), CURRENTVERSION.toString());
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createDBSchema", 113, 0, "DB Schema created MINVERSION=" + MINIMUMVERSION + " MAXVERSION=" + CURRENTVERSION);//$NON-NLS-1$ //$NON-NLS-2$
				}
				TransactionManager.commitTransaction();
			} finally {
				// The rollback in finally runs on both the success and the failure path. When any
				// step before commitTransaction throws, the uncommitted work is rolled back and
				// the exception still reaches the caller.
				TransactionManager.rollbackTransaction();
			}
		}
	}

	/**
	 * Same two-phase creation as createDBSchema, routed through
	 * EnterpriseMigrationTransactionManager and the EnterpriseMigration variants of each query.
	 * There is no Cloudscape branch, and the INFO log comes after creation rather than before it.
	 */
	private static void createEnterpriseMigrationDBSchema() throws ComponentNotStartedException, PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createEnterpriseMigrationDBSchema", 135, 0, "Database does not exist; Creating schema with MINVERSION=" + MINIMUMVERSION //$NON-NLS-1$ //$NON-NLS-2$
					+ " MAXVERSION=" + CURRENTVERSION); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (EnterpriseMigrationTransactionManager.isAS400()) {
			createEnterpriseMigrationAS400SchemaIfNeeded();
		} else if (EnterpriseMigrationTransactionManager.isDB2()) {
			createEnterpriseMigrationTableSpaceIfNeeded();
		}

		// Every platform on this path uses an explicit transaction, with the same
		// commit-then-finally-rollback pattern as the non-Cloudscape branch of createDBSchema.
		try {
			EnterpriseMigrationTransactionManager.startTransaction();
			CreateQueryCaller.executeQueries(true);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createEnterpriseMigrationDBSchema", 152, 0, "Finished executing queries to create the database schema tables."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (EnterpriseMigrationTransactionManager.isDB2()) {
				VolatileQueryCaller.executeQueries(true);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createEnterpriseMigrationDBSchema", 157, 0, "This is a DB2 system make some tables volatile"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			InsertVersion.executeEnterpriseMigration(MINIMUMVERSION.toString(), CURRENTVERSION.toString(), CURRENTVERSION.toString());
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createEnterpriseMigrationDBSchema", 162, 0, "DB Schema created MINVERSION=" + MINIMUMVERSION + " MAXVERSION=" + CURRENTVERSION);//$NON-NLS-1$ //$NON-NLS-2$
			}
			EnterpriseMigrationTransactionManager.commitTransaction();
		} finally {
			EnterpriseMigrationTransactionManager.rollbackTransaction();
		}
	}

    /**
     * Creates the configured AS400 schema only when the catalogue lacks it. It then always issues
     * SET SCHEMA and SET PATH, so the unqualified creation queries that follow land in that
     * schema.
     */
    private static void createAS400SchemaIfNeeded() throws PersistenceException {
        String schema = PersistentStore.getDB2SchemaName();
        
        if (!doesAS400SchemaExist(schema)) {
    		// The schema name from PersistentStore is concatenated straight into the SQL text, so
    		// it must already be a valid identifier.
    		UpdateSqlRunner.execute("CREATE SCHEMA " + schema); //$NON-NLS-1$
        }
		UpdateSqlRunner.execute("SET SCHEMA " + schema); //$NON-NLS-1$
        UpdateSqlRunner.execute("SET PATH " + schema); //$NON-NLS-1$

    }

	private static void createEnterpriseMigrationAS400SchemaIfNeeded() throws PersistenceException {
		String schema = PersistentStore.getDB2SchemaName();

		if (!doesEnterpriseMigrationAS400SchemaExist(schema)) {
			UpdateSqlRunner.executeEnterpriseMigration("CREATE SCHEMA " + schema); //$NON-NLS-1$
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "createEnterpriseMigrationAS400SchemaIfNeeded", 189, 0, "OS400 Creating schema: " + schema); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		UpdateSqlRunner.executeEnterpriseMigration("SET SCHEMA " + schema); //$NON-NLS-1$
		UpdateSqlRunner.executeEnterpriseMigration("SET PATH " + schema); //$NON-NLS-1$
	}

    /**
     * Scans every schema row from AS400SelectSchemas and matches the name ignoring case, so "sync"
     * finds a catalogue entry "SYNC". An empty result gives false, and createAS400SchemaIfNeeded
     * then issues CREATE SCHEMA.
     */
    private static boolean doesAS400SchemaExist(String schema) throws PersistenceException {
    	AS400SelectSchemas.ResultRow rrs[] = AS400SelectSchemas.getArray();
		for (AS400SelectSchemas.ResultRow rr : rrs) {
		    if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesAS400SchemaExist", 208, 0, rr.schemaName); //$NON-NLS-1$
            }
			if (schema.equalsIgnoreCase(rr.schemaName)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesAS400SchemaExist", 211, 0, true); //$NON-NLS-1$
                }
                return true;
			}
		}
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesAS400SchemaExist", 215, 0, false); //$NON-NLS-1$
        }
        return false;
    }

	/**
	 * Same case-insensitive scan as doesAS400SchemaExist, but over the list returned through the
	 * enterprise-migration connection.
	 */
	private static boolean doesEnterpriseMigrationAS400SchemaExist(String schema) throws PersistenceException {
		List<AS400SelectSchemas.ResultRow> rrs = AS400SelectSchemas.getArrayListEnterpriseMigration();
		for (AS400SelectSchemas.ResultRow rr : rrs) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationAS400SchemaExist", 232, 0, "OS400 schema :" + rr.schemaName); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (schema.equalsIgnoreCase(rr.schemaName)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationAS400SchemaExist", 235, 0, true); //$NON-NLS-1$
				}
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationAS400SchemaExist", 239, 0, false); //$NON-NLS-1$
		}
		return false;
	}

    
	/**
	 * Handles three buffer pool and tablespace pairs: default, admin and 8K large. Within each
	 * pair the pool is checked and created before the tablespace. Each object is created only when
	 * its own existence check misses, so a rerun after a partial failure adds only what is absent.
	 * Every check runs a fresh catalogue query, so an object created earlier in this method is
	 * visible to later checks.
	 */
	private static void createTableSpaceIfNeeded() throws PersistenceException {
	    if (!doesBufferPoolExist()) {
	        CreateBufferPool.execute();
	    }

	    if (!doesTableSpaceExist()) {
	        CreateTableSpace.execute();
	    }
	    
		if (!doesAdminBufferPoolExist()) {
			CreateAdminBufferPool.execute();
		}

		if (!doesAdminTableSpaceExist()) {
			CreateAdminTableSpace.execute();
		}
		
		if (!does8KLargeBufferPoolExist()) {
			Create8KLargeBufferPool.execute();
		}

		if (!does8KLargeTableSpaceExist()) {
			Create8KLargeTableSpace.execute();
		}
	}

	/**
	 * Mirrors createTableSpaceIfNeeded in the same order, with the checks and CREATE statements
	 * sent through the enterprise-migration connection.
	 */
	private static void createEnterpriseMigrationTableSpaceIfNeeded() throws PersistenceException {
	    if (!doesEnterpriseMigrationBufferPoolExist()) {
	    	CreateBufferPool.executeEnterpriseMigration();
	    }

	    if (!doesEnterpriseMigrationTableSpaceExist()) {
	        CreateTableSpace.executeEnterpriseMigration();
	    }
	    
		if (!doesEnterpriseMigrationAdminBufferPoolExist()) {
			CreateAdminBufferPool.executeEnterpriseMigration();
		}

		if (!doesEnterpriseMigrationAdminTableSpaceExist()) {
			CreateAdminTableSpace.executeEnterpriseMigration();
		}
		
		if (!doesEnterpriseMigration8KLargeBufferPoolExist()) {
			Create8KLargeBufferPool.executeEnterpriseMigration();
		}

		if (!doesEnterpriseMigration8KLargeTableSpaceExist()) {
			Create8KLargeTableSpace.executeEnterpriseMigration();
		}
	}

	
	/**
	 * True when any catalogue tablespace name equals NTS_DB2_TABLESPACE, ignoring case. It returns
	 * on the first match, and an empty catalogue result gives false.
	 */
	private static boolean doesTableSpaceExist() throws PersistenceException {
		DB2SelectTableSpaces.ResultRow rrs[] = DB2SelectTableSpaces.getArray();
		for (DB2SelectTableSpaces.ResultRow rr : rrs) {
		    if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesTableSpaceExist", 338, 0, rr.tbSpace); //$NON-NLS-1$
            }
			// The configured value is reread on every row. A configuration change between rows
			// would therefore be seen mid-scan.
			if (Configuration.NTS_DB2_TABLESPACE.getString().equalsIgnoreCase(rr.tbSpace)) {
			    if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesTableSpaceExist", 341, 0, true); //$NON-NLS-1$
			    }
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
		    XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesTableSpaceExist", 345, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Enterprise-migration copy of doesTableSpaceExist, reading the catalogue as a list and
	 * logging each name at FINEST instead of FINE.
	 */
	private static boolean doesEnterpriseMigrationTableSpaceExist() throws PersistenceException {
		List<DB2SelectTableSpaces.ResultRow> rrs = DB2SelectTableSpaces.getArrayListEnterpriseMigration();
		for (DB2SelectTableSpaces.ResultRow rr : rrs) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationTableSpaceExist", 360, 0, rr.tbSpace); //$NON-NLS-1$
			}
			if (Configuration.NTS_DB2_TABLESPACE.getString().equalsIgnoreCase(rr.tbSpace)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationTableSpaceExist", 363, 0, true); //$NON-NLS-1$
				}
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationTableSpaceExist", 367, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Same scan as doesTableSpaceExist, matched against NTS_DB2_ADMINTABLESPACE instead.
	 */
	private static boolean doesAdminTableSpaceExist() throws PersistenceException {
		DB2SelectTableSpaces.ResultRow rrs[] = DB2SelectTableSpaces.getArray();
		for (DB2SelectTableSpaces.ResultRow rr : rrs) {
		    if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesAdminTableSpaceExist", 382, 0, rr.tbSpace); //$NON-NLS-1$
            }
			if (Configuration.NTS_DB2_ADMINTABLESPACE.getString().equalsIgnoreCase(rr.tbSpace)) {
			    if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesAdminTableSpaceExist", 385, 0, true); //$NON-NLS-1$
			    }
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
		    XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesAdminTableSpaceExist", 389, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Enterprise-migration copy of doesAdminTableSpaceExist.
	 */
	private static boolean doesEnterpriseMigrationAdminTableSpaceExist() throws PersistenceException {
		List<DB2SelectTableSpaces.ResultRow> rrs = DB2SelectTableSpaces.getArrayListEnterpriseMigration();
		for (DB2SelectTableSpaces.ResultRow rr : rrs) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationAdminTableSpaceExist", 404, 0, rr.tbSpace); //$NON-NLS-1$
			}
			if (Configuration.NTS_DB2_ADMINTABLESPACE.getString().equalsIgnoreCase(rr.tbSpace)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationAdminTableSpaceExist", 407, 0, true); //$NON-NLS-1$
				}
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationAdminTableSpaceExist", 411, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Same scan, matched against NTS_DB2_8KLARGETABLESPACE. A match on the name alone counts as
	 * existing; the page size is not compared.
	 */
	private static boolean does8KLargeTableSpaceExist() throws PersistenceException {
		DB2SelectTableSpaces.ResultRow rrs[] = DB2SelectTableSpaces.getArray();
		for (DB2SelectTableSpaces.ResultRow rr : rrs) {
		    if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "does8KLargeTableSpaceExist", 426, 0, rr.tbSpace); //$NON-NLS-1$
            }
			if (Configuration.NTS_DB2_8KLARGETABLESPACE.getString().equalsIgnoreCase(rr.tbSpace)) {
			    if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "does8KLargeTableSpaceExist", 429, 0, true); //$NON-NLS-1$
			    }
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
		    XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "does8KLargeTableSpaceExist", 433, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Enterprise-migration copy of does8KLargeTableSpaceExist.
	 */
	private static boolean doesEnterpriseMigration8KLargeTableSpaceExist() throws PersistenceException {
		List<DB2SelectTableSpaces.ResultRow> rrs = DB2SelectTableSpaces.getArrayListEnterpriseMigration();
		for (DB2SelectTableSpaces.ResultRow rr : rrs) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigration8KLargeTableSpaceExist", 448, 0, rr.tbSpace); //$NON-NLS-1$
			}
			if (Configuration.NTS_DB2_8KLARGETABLESPACE.getString().equalsIgnoreCase(rr.tbSpace)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigration8KLargeTableSpaceExist", 451, 0, true); //$NON-NLS-1$
				}
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigration8KLargeTableSpaceExist", 455, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * True when any buffer pool name matches NTS_DB2_BUFFERPOOL, ignoring case. The page size is
	 * only logged, never compared, so a same-named pool of any page size counts as present.
	 */
	private static boolean doesBufferPoolExist() throws PersistenceException {
		DB2SelectBufferPools.ResultRow rrs[] = DB2SelectBufferPools.getArray();
		for (DB2SelectBufferPools.ResultRow rr : rrs) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesBufferPoolExist", 470, 0, rr.bpName + " : " + rr.pageSize); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (Configuration.NTS_DB2_BUFFERPOOL.getString().equalsIgnoreCase(rr.bpName)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesBufferPoolExist", 473, 0, true); //$NON-NLS-1$
				}
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesBufferPoolExist", 477, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Enterprise-migration copy of doesBufferPoolExist.
	 */
	private static boolean doesEnterpriseMigrationBufferPoolExist() throws PersistenceException {
		List<DB2SelectBufferPools.ResultRow> rrs = DB2SelectBufferPools.getArrayListEnterpriseMigration();
		for (DB2SelectBufferPools.ResultRow rr : rrs) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationBufferPoolExist", 492, 0, rr.bpName + " : " + rr.pageSize); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (Configuration.NTS_DB2_BUFFERPOOL.getString().equalsIgnoreCase(rr.bpName)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationBufferPoolExist", 495, 0, true); //$NON-NLS-1$
				}
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationBufferPoolExist", 499, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Same buffer pool scan, matched against NTS_DB2_ADMINBUFFERPOOL.
	 */
	private static boolean doesAdminBufferPoolExist() throws PersistenceException {
		DB2SelectBufferPools.ResultRow rrs[] = DB2SelectBufferPools.getArray();
		for (DB2SelectBufferPools.ResultRow rr : rrs) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesAdminBufferPoolExist", 514, 0, rr.bpName + " : " + rr.pageSize); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (Configuration.NTS_DB2_ADMINBUFFERPOOL.getString().equalsIgnoreCase(rr.bpName)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesAdminBufferPoolExist", 517, 0, true); //$NON-NLS-1$
				}
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesAdminBufferPoolExist", 521, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Enterprise-migration copy of doesAdminBufferPoolExist.
	 */
	private static boolean doesEnterpriseMigrationAdminBufferPoolExist() throws PersistenceException {
		List<DB2SelectBufferPools.ResultRow> rrs = DB2SelectBufferPools.getArrayListEnterpriseMigration();
		for (DB2SelectBufferPools.ResultRow rr : rrs) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationAdminBufferPoolExist", 536, 0, rr.bpName + " : " + rr.pageSize); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (Configuration.NTS_DB2_ADMINBUFFERPOOL.getString().equalsIgnoreCase(rr.bpName)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationAdminBufferPoolExist", 539, 0, true); //$NON-NLS-1$
				}
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationAdminBufferPoolExist", 543, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Same buffer pool scan, matched against NTS_DB2_8KLARGEBUFFERPOOL; here too only the name
	 * decides.
	 */
	private static boolean does8KLargeBufferPoolExist() throws PersistenceException {
		DB2SelectBufferPools.ResultRow rrs[] = DB2SelectBufferPools.getArray();
		for (DB2SelectBufferPools.ResultRow rr : rrs) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "does8KLargeBufferPoolExist", 558, 0, rr.bpName + " : " + rr.pageSize); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (Configuration.NTS_DB2_8KLARGEBUFFERPOOL.getString().equalsIgnoreCase(rr.bpName)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "does8KLargeBufferPoolExist", 561, 0, true); //$NON-NLS-1$
				}
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "does8KLargeBufferPoolExist", 565, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Enterprise-migration copy of does8KLargeBufferPoolExist.
	 */
	private static boolean doesEnterpriseMigration8KLargeBufferPoolExist() throws PersistenceException {
		List<DB2SelectBufferPools.ResultRow> rrs = DB2SelectBufferPools.getArrayListEnterpriseMigration();
		for (DB2SelectBufferPools.ResultRow rr : rrs) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigration8KLargeBufferPoolExist", 580, 0, rr.bpName + " : " + rr.pageSize); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (Configuration.NTS_DB2_8KLARGEBUFFERPOOL.getString().equalsIgnoreCase(rr.bpName)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigration8KLargeBufferPoolExist", 583, 0, true); //$NON-NLS-1$
				}
				return true;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigration8KLargeBufferPoolExist", 587, 0, false); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Main startup entry point. It logs the warning, probes the schema, creates or waits for it,
	 * migrates it, and then runs data migrations. Any failure that stops startup surfaces as
	 * ComponentNotStartedException or as the exceptions declared on the method.
	 */
	public static void checkNeedForDBSchemaAndCreateIt(SQLWarning warn, boolean runningFromServlet, boolean isMigratePossible) throws InterruptedException, ComponentNotStartedException,
			PersistenceException {
		if (XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 605, 0,  //$NON-NLS-1$
					"runningFromServlet = " + runningFromServlet + ", isMigratePossible = " + isMigratePossible); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The warning is only logged; it never stops initialisation. It is skipped when it is null
		// or has code 0, when it is code 10000 on Cloudscape, or when it is code -99999 on AS400.
		// For example, code 10000 on DB2 is still logged.
		if (warn != null
				&& warn.getErrorCode() != 0
				&& !(TransactionManager.isCloudscape() && 10000 == warn.getErrorCode())
				&& (!TransactionManager.isAS400() || -99999 != warn.getErrorCode())) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 622, 0,  //$NON-NLS-1$
						"SQL Warning encountered establishing a database connection but attempting to continue database initialization.", warn); //$NON-NLS-1$
			}
		}

		// The session schema must be set before the probe, or the probe's unqualified table
		// reference would resolve against the connection's default schema.
		if (TransactionManager.isAS400()) {
	        String schema = PersistentStore.getDB2SchemaName();
			UpdateSqlRunner.execute("SET SCHEMA " + schema); //$NON-NLS-1$
	        UpdateSqlRunner.execute("SET PATH " + schema); //$NON-NLS-1$
		}		
		
		try {
			// Any PersistenceException from the probe sends control to the private overload, which
			// waits for, creates or migrates the schema. Its boolean result is ignored here, and
			// its ComponentNotStartedException escapes this method.
			TestTableExistence.getOneRow();
		} catch (PersistenceException pe) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 641, 0, "Database schema not found, will attempt to create schema.", pe); //$NON-NLS-1$ //$NON-NLS-2$
			}
			checkNeedForDBSchemaAndCreateIt(pe, runningFromServlet, isMigratePossible);
		}

		// Because && binds tighter than ||, this reads: Cloudscape, or (NTS_AUTO_DBSCHEMA or
		// isInstallLotusLive) and not from a servlet. So Cloudscape always migrates, even from a
		// servlet. A DB2 run with auto schema on but called from a servlet falls to the else
		// branch and polls instead.
		if (TransactionManager.isCloudscape() || (Configuration.NTS_AUTO_DBSCHEMA.getBoolean() || Configuration.isInstallLotusLive()) && !runningFromServlet) {
			if (isMigratePossible) {
				try {
					// After a failed probe this can be the second migrateDBSchema call, since the
					// private overload may already have migrated.
					migrateDBSchema();
				} catch (PersistenceException pe) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 660, 0, "Error migrating database schema, shutting down Traveler server."); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 661, 0, pe); //$NON-NLS-1$
					}
					// A migration failure stops startup and keeps the original exception as the
					// cause.
					throw new ComponentNotStartedException("Error migrating database schema", pe); //$NON-NLS-1$
				}
			}
		}

		else {
			// Without automatic schema management, startup blocks here until a usable version row
			// appears, PersistentStore stops, or a quit request arrives.
			pollOnDbSchema(runningFromServlet);
		}

		if (isMigratePossible) {
			// Data migrations run whichever branch was taken, as long as the caller allows
			// migration.
			performDBDataMigrationsIfNecessary();
		}
	}

	/**
	 * Returns true when the schema already exists on the enterprise-migration connection, or when
	 * it was just created. Returns false when it is missing and automatic creation is off, or when
	 * creation failed with an error that is not mapped.
	 */
	public static boolean checkNeedForEnterpriseMigrationDBSchemaAndCreateIt(SQLWarning warn) throws InterruptedException, ComponentNotStartedException,
			PersistenceException {

		if (warn != null
				&& warn.getErrorCode() != 0
				&& !(EnterpriseMigrationTransactionManager.isCloudscape() && 10000 == warn.getErrorCode())
				&& (!EnterpriseMigrationTransactionManager.isAS400() || -99999 != warn.getErrorCode())) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 702, 0,  //$NON-NLS-1$
						"SQL Warning encountered establishing a database connection but attempting to continue database initialization.", warn); //$NON-NLS-1$
			}
		}

		if (EnterpriseMigrationTransactionManager.isAS400()) {
			String schema = PersistentStore.getDB2SchemaName();
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 710, 0, "Detected OS400, setting schema and path"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			UpdateSqlRunner.executeEnterpriseMigration("SET SCHEMA " + schema); //$NON-NLS-1$
			UpdateSqlRunner.executeEnterpriseMigration("SET PATH " + schema); //$NON-NLS-1$
		}

		// A successful probe returns true at once, with no migration step on this path.
		try {
			TestTableExistence.getOneRowEnterpriseMigration();
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 718, 0, "Schema already exists, continuing migration."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return true;
		} catch (PersistenceException pe) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 724, 0, pe); //$NON-NLS-1$
			}
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 725, 0, "Database schema not found."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// With NTS_AUTO_DBSCHEMA off there is no polling on this path. The method logs how to
			// proceed and reports false so the caller can stop.
			if (Configuration.NTS_AUTO_DBSCHEMA.getBoolean()) {
				return checkNeedForEnterpriseMigrationDBSchemaAndCreateIt(pe);
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 731, 0, "NTS_AUTO_DBSCHEMA is set to: "
							+ Configuration.NTS_AUTO_DBSCHEMA.getValueAsString()
							+ ". Please either manually create the schema using the DDL files or set NTS_AUTO_DBSCHEMA to true."); //$NON-NLS-1$
				}
				return false;
			}
		}
	}

	/**
	 * Decides what to do after a failed probe, given the exception it raised. It returns true only
	 * when createDBSchema completed. Every PersistenceException that escapes is wrapped in
	 * ComponentNotStartedException with false as the second argument.
	 */
	private static boolean checkNeedForDBSchemaAndCreateIt(PersistenceException pe, boolean runningFromServlet, boolean isMigratePossible) throws InterruptedException, ComponentNotStartedException {
		boolean created = false;
		try {
			// Waits instead of creating when the database is not Cloudscape and either automatic
			// schema management is off or the call comes from a servlet. Example: DB2 with
			// NTS_AUTO_DBSCHEMA false and isInstallLotusLive false polls; Cloudscape never polls
			// here.
			if (!TransactionManager.isCloudscape() && ((!Configuration.NTS_AUTO_DBSCHEMA.getBoolean() && !Configuration.isInstallLotusLive()) || runningFromServlet)) {
				pollOnDbSchema(runningFromServlet);
			} else if (!checkForDBSchema(pe)) {
				try {
					consoleMessage("Creating database schema at version " + CURRENTVERSION.toString()); //$NON-NLS-1$
					createDBSchema();
					created = true;
				} catch (PersistenceException e) {
					// On DB2, error code -551 during creation gets a dedicated message instead of
					// the generic log, and startup stops.
					if (TransactionManager.isDB2() && e.getErrorCode() == -551) {
						// The LNT-schema message is chosen only when NTS_DB2_SCHEMA was left at
						// its default and LNT.guidnext can be queried. Otherwise the
						// access-control message is used.
						if (Configuration.NTS_DB2_SCHEMA.isDefaultValue() && doesTableExist("LNT.guidnext")) { //$NON-NLS-1$
							// the default LNT schema is getting used, so explain that
							String msg = MsgResource.getMessage("NTS_DB_USE_LNT_SCHEMA"); //$NON-NLS-1$
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 782, 0, msg, e); //$NON-NLS-1$
							}
							throw new ComponentNotStartedException(e, false);
						} else {
							// assume they don't have access controls
							String msg = MsgResource.getMessage("NTS_DB_NO_ACCESS_CONTROL", e.getMessage()); //$NON-NLS-1$
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 787, 0, msg, e); //$NON-NLS-1$
							}
							throw new ComponentNotStartedException(e, false);
						}
					} else if (TransactionManager.isSqlServer() && e.getErrorCode() == 262) {
						String msg = MsgResource.getMessage("NTS_DB_NO_ACCESS_CONTROL", e.getMessage()); //$NON-NLS-1$
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 793, 0, msg, e); //$NON-NLS-1$
						}
						throw new ComponentNotStartedException(e, false);
					} else if (TransactionManager.isMySQL() && (e.getErrorCode() == 1045 || e.getErrorCode() == 1044)) { // 1045 is bad login, 1044 is not permitted
						String msg = MsgResource.getMessage("NTS_DB_NO_ACCESS_CONTROL", e.getMessage()); //$NON-NLS-1$
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 799, 0, msg, e); //$NON-NLS-1$
						}
						throw new ComponentNotStartedException(e, false);
					} else {
						// Any other creation failure is logged but not rethrown. If migration is
						// allowed, the schema is then migrated, and created stays false.
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 803, 0, e); //$NON-NLS-1$
						}
						if (isMigratePossible) {
							migrateDBSchema();
						}
					}
				}
			} else {
				// The schema was judged present despite the failed probe, so it is brought up to
				// date rather than recreated.
				if (isMigratePossible) {
					migrateDBSchema();
				}
			}
		} catch (DBConnectionsAllUsedException e) {
			// Running out of pooled connections is logged at INFO rather than SEVERE, but it still
			// stops startup.
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 819, 0, e); //$NON-NLS-1$
			}
			throw new ComponentNotStartedException(e, false);
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForDBSchemaAndCreateIt", 824, 0, e); //$NON-NLS-1$
			}
			throw new ComponentNotStartedException(e, false);
		}
		// Only the successful createDBSchema path sets this to true; the polling and migrating
		// paths return false.
		return created;
	}

	/**
	 * Enterprise-migration counterpart of the private overload above. It never polls and never
	 * migrates. If checkForEnterpriseMigrationDBSchema judges the schema present, it returns false
	 * without trying to create it.
	 */
	private static boolean checkNeedForEnterpriseMigrationDBSchemaAndCreateIt(PersistenceException pe) throws InterruptedException, ComponentNotStartedException {
		boolean created = false;

		if (!checkForEnterpriseMigrationDBSchema(pe)) {
			try {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 851, 0, "Creating database schema at version " + CURRENTVERSION.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				createEnterpriseMigrationDBSchema();
				created = true;
			} catch (PersistenceException e) {
				// Maps the same DB2, SQL Server and MySQL error codes as the startup path to the
				// same messages, but tests the database type through
				// EnterpriseMigrationTransactionManager.
				if (EnterpriseMigrationTransactionManager.isDB2() && e.getErrorCode() == -551) {
					if (Configuration.NTS_DB2_SCHEMA.isDefaultValue() && doesEnterpriseMigrationTableExist("LNT.guidnext")) { //$NON-NLS-1$
						// the default LNT schema is getting used, so explain that
						String msg = MsgResource.getMessage("NTS_DB_USE_LNT_SCHEMA"); //$NON-NLS-1$
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 865, 0, msg, e); //$NON-NLS-1$
						}
						throw new ComponentNotStartedException(e, false);
					} else {
						// assume they don't have access controls
						String msg = MsgResource.getMessage("NTS_DB_NO_ACCESS_CONTROL", e.getMessage()); //$NON-NLS-1$
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 870, 0, msg, e); //$NON-NLS-1$
						}
						throw new ComponentNotStartedException(e, false);
					}
				} else if (EnterpriseMigrationTransactionManager.isSqlServer() && e.getErrorCode() == 262) {
					String msg = MsgResource.getMessage("NTS_DB_NO_ACCESS_CONTROL", e.getMessage()); //$NON-NLS-1$
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 876, 0, msg, e); //$NON-NLS-1$
					}
					throw new ComponentNotStartedException(e, false);
				} else if (EnterpriseMigrationTransactionManager.isMySQL() && (e.getErrorCode() == 1045 || e.getErrorCode() == 1044)) { // 1045 is bad login, 1044 is not permitted
					String msg = MsgResource.getMessage("NTS_DB_NO_ACCESS_CONTROL", e.getMessage()); //$NON-NLS-1$
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 883, 0, msg, e); //$NON-NLS-1$
					}
					throw new ComponentNotStartedException(e, false);
				} else {
					// An error that is not mapped is only logged. created stays false, so the
					// public caller returns false instead of throwing.
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkNeedForEnterpriseMigrationDBSchemaAndCreateIt", 886, 0, e); //$NON-NLS-1$
					}
				}
			}
		}
		return created;
	}

	/**
	 * Tests readability by running a count over the named table. Any exception, including missing
	 * rights as well as a missing table, yields false. The name is placed directly into the SQL
	 * text.
	 */
	private static boolean doesTableExist(String tablename) {
		try {
			SelectSqlRunner.execute("select count(*) from " + tablename); //$NON-NLS-1$
			return true;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesTableExist", 908, 0, e); //$NON-NLS-1$
			}
			return false;
		}
	}

	/**
	 * Same test as doesTableExist, run over the enterprise-migration connection, with failures
	 * logged at FINEST.
	 */
	private static boolean doesEnterpriseMigrationTableExist(String tablename) {
		try {
			SelectSqlRunner.executeEnterpriseMigration("select count(*) from " + tablename); //$NON-NLS-1$
			return true;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "doesEnterpriseMigrationTableExist", 929, 0, e); //$NON-NLS-1$
			}
			return false;
		}
	}

	/**
	 * Blocks until the version table holds an acceptable version or PersistentStore stops running.
	 * It rechecks about every 60 seconds and prints the reason for each wait to the console. It
	 * throws ComponentNotStartedException when a quit is requested outside a servlet.
	 */
	@SuppressWarnings("deprecation")
	private static void pollOnDbSchema(boolean runningFromServlet) throws InterruptedException, ComponentNotStartedException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "pollOnDbSchema", 946, 0); //$NON-NLS-1$
		}
		// If PersistentStore is not running, the loop ends and the method returns normally.
		// Callers continue startup even though no version was confirmed.
		while (PersistentStore.isRunning()) {
			try {
				SelectVersion.ResultRow rr[] = SelectVersion.getArray();
				if (rr.length > 0) {
					if (XLog.isLoggable(XLog.FINER)) {
						XLog.zIMPLfiner("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "pollOnDbSchema", 955, 0, rr[0].toString()); //$NON-NLS-1$
					}
					// With more than one version row, only the first is used and a warning is
					// logged.
					if (rr.length > 1) {
						if (XLog.isLoggable(XLog.WARNING)) {
							XLog.zIMPLwarning("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "pollOnDbSchema", 958, 0, "Multiple rows exist in " + getSchemaName() + "; using first row." + rr); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}

					// The checks run in order: version equal to current starts at once, and the
					// message depends on whether maxversion equals version. Failing that, a
					// maxversion equal to current starts. Failing that, a pair that
					// isAcceptableVersion approves starts. Any other pair prints both values and
					// waits for the next poll.
					if (DBSchemaConstants.DatabaseVersion.isCurrentVersion(rr[0].version)) {
						if (rr[0].version.equals(rr[0].maxversion)) {
							// Installation was Initialized it is running at the Current Version of the software
							consoleMessage("Traveler server starting using database schema version " + CURRENTVERSION.toString()); //$NON-NLS-1$
						} else {
							consoleMessage("Traveler server starting using minimum database schema version " + CURRENTVERSION.toString()); //$NON-NLS-1$
						}
						return;
					} else if (DBSchemaConstants.DatabaseVersion.isCurrentVersion(rr[0].maxversion)) {
						// Installation was Initialized and migrated
						consoleMessage("Traveler server starting using maximum database schema version " + CURRENTVERSION.toString()); //$NON-NLS-1$
						return;
					} else if (DBSchemaConstants.DatabaseVersion.isAcceptableVersion(rr[0].version, rr[0].maxversion)) {
						// Installation was Initialized and migrated some instances are on CURRENT and others are upgraded
						consoleMessage("Traveler server starting using intermediate schema version: " + CURRENTVERSION.toString()); //$NON-NLS-1$
						return;
					}
					// Not a valid current running version
					consoleMessage("Database Schema Version " + CURRENTVERSION.toString() //$NON-NLS-1$
							+ " is not valid with current database configuration.");
					consoleMessage("Database is configured with minimum schema version " + rr[0].version //$NON-NLS-1$
							+ " and maximum schema version " + rr[0].maxversion); //$NON-NLS-1$
					consoleMessage("Waiting for valid minumum or maximum database schema before starting.");
				} else {
					// No rows means the table exists but the version row has not been written yet,
					// so the loop keeps waiting.
					consoleMessage("Database Schema has not been manually created yet. Awaiting " + getSchemaName() + ":" + CURRENTVERSION.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (PersistenceException se) {
				// Error codes 42501, 229 and 1044 get a message naming the configured database
				// user. Any other error is reported as tables missing or unreachable.
				if (se.getErrorCode() == 42501 || se.getErrorCode() == 229 || se.getErrorCode() == 1044) {
					// Insufficient user access for the operation
					consoleMessage("Database User: (" + Configuration.NTS_DBUSER.getString() + ") is not granted sufficient access to query database."); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					consoleMessage("Database tables do not exist or are unable to be accessed: Awaiting " + getSchemaName() + ":" + CURRENTVERSION.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "pollOnDbSchema", 1016, 0, se.toString()); //$NON-NLS-1$
				}
			}
			// wait about a minute before polling again, checking for a quit request every second
			for (int i = 0; i < 60; ++i) {
				Thread.sleep(1000);
				if (!runningFromServlet && MainTask.getInstance().shouldTerm()) {
					throw new ComponentNotStartedException("Quit called while waiting for Database Schema."); //$NON-NLS-1$
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "pollOnDbSchema", 1032, 0, PersistentStore.isRunning()); //$NON-NLS-1$
		}
	}

	/**
	 * Builds the version table name shown in console messages. On DB2 it is qualified by the
	 * configured schema, or by NTS_DBUSER when no schema name is set, for example
	 * "SYNC.SCHEMAVERSION". Other platforms use the bare name.
	 */
	private static String getSchemaName() {
		if (TransactionManager.isDB2()) {
			String schemaName = PersistentStore.getDB2SchemaName();
			if (schemaName == null) {
				return Configuration.NTS_DBUSER.getString() + ".SCHEMAVERSION"; //$NON-NLS-1$
			} else {
				return schemaName + ".SCHEMAVERSION"; //$NON-NLS-1$
			}
		}
		return "SCHEMAVERSION"; //$NON-NLS-1$
	}

	/**
	 * Maps a probe failure to "schema missing" (false) or "assume present" (true). The codes
	 * treated as missing are Cloudscape 30000, DB2 -204 and MySQL 1146. SQL Server is treated as
	 * missing for any code. Every other case is logged as unknown and returns true, so startup
	 * goes on to migration.
	 */
	private static boolean checkForDBSchema(PersistenceException pe) {
		if (TransactionManager.isCloudscape() && pe.getErrorCode() == 30000) {
			return false;
		} else if (TransactionManager.isDB2() && pe.getErrorCode() == -204) {
			return false;
		} else if (TransactionManager.isMySQL() && pe.getErrorCode() == 1146) {
			return false;
		} else if (TransactionManager.isSqlServer()) {
			return false;
		} else {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db.schemamake", "DBSchemaCreator", "checkForDBSchema", 1076, 0, //$NON-NLS-1$
						"Unknown Database exception thrown at startup, attempting startup anyways.", pe); //$NON-NLS-1$
			}
		}
		return true;
	}

	/**
	 * Enterprise-migration version of checkForDBSchema, with no Cloudscape case and no logging. An
	 * unrecognised error returns true silently, which makes the caller skip creation and report
	 * false.
	 */
	private static boolean checkForEnterpriseMigrationDBSchema(PersistenceException pe) {
		if (EnterpriseMigrationTransactionManager.isDB2() && pe.getErrorCode() == -204) {
			return false;
		} else if (EnterpriseMigrationTransactionManager.isMySQL() && pe.getErrorCode() == 1146) {
			return false;
		} else if (EnterpriseMigrationTransactionManager.isSqlServer()) {
			return false;
		} else {
			return true;
		}
	} //checkForEnterpriseMigrationDBSchema

}
