/*
 * Generates SQL script files for several database type numbers from tables of query rows, where
 * each row holds a name, a description and SQL text with placeholders that SqlMangler.mangle
 * rewrites per type. buildDDLs drives everything: for each type it writes a create script, a
 * grants script and an index-verification script, adds clean/export or import scripts for certain
 * types, and writes fixup scripts from MigrationTableMake.s_Queries. Each generator opens a
 * PrintWriter on a path built from SqlMangler.typeToDir, writes the writeCopyRight header, emits
 * statements through writeComment, beautifySql and writeSemi, then flushes and closes. Per-type
 * branches choose statement terminators, connect, transaction and commit lines, and the database
 * preamble.
 */
package com.pelrara.sync.db.schemamake;

import com.pelrara.sync.db.queries.AbstractMaker;
import com.pelrara.sync.db.queries.SqlMangler;
import com.pelrara.sync.util.InvalidArgumentException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

public class DDLMake extends AbstractMaker
{
	/**
	 * Runs every generator for each type in dbs; files are opened with FileWriter in overwrite
	 * mode, so each run replaces scripts from a previous run, and a missing target directory makes
	 * the FileWriter constructor throw IOException, which stops all remaining types.
	 */
	public static void buildDDLs( Object[][] sQuery ) throws IOException,
			InvalidArgumentException
	{
		// Type numbers passed to SqlMangler and tested by every branch below; a new number added
		// here falls into the else cases of the writers (for example writeSqlServerCreate in
		// generateCreateDDL) unless matching branches are added.
		int[] dbs =
		{ 9, 10, 11, 13, 16 };
		for ( int db : dbs )
		{
			generateCreateDDL( sQuery, db );
			// Clean and export scripts are produced only for type 9; both generators also guard
			// their statement bodies on 9, so calling them for another type would write only the
			// header and instructions.
			if ( db == 9 )
			{
				generateCleanDDL( sQuery, db );
				generateExportDB2DDL( sQuery, db );
			}
			// The import script loads the .csv files that the type 9 export script writes; both
			// use isTableSkipped and the same '@TAB(' name extraction, so the table lists and file
			// names line up.
			if( db == 16 )
			{
				generateImportMySQLDDL( sQuery, db);
			}
            		generateAppGrantsDDL( sQuery, db );
			generateVerifyIndexesDDL( sQuery, db );
			// Type 13 gets no fixup scripts; every other type gets up to two fixup files per entry
			// of MigrationTableMake.s_Queries.
			if (db != 13)
			{
				for ( String[][][] msq : MigrationTableMake.s_Queries )
				{
					buildMigrationQueries( msq, db );
				}
			}
		}
	}

	/**
	 * Writes the index script: the rows picked by generateIndexQueries go through the same
	 * writeQueries path as the create script, after the session setup from writeSetupStatements.
	 */
	public static void generateVerifyIndexesDDL( Object[][] sQuery, int db ) throws IOException
	{
		Object[][] indexQuery = generateIndexQueries(sQuery, db);
		// Type 13 files carry an SC_ prefix; every other type uses the plain file name in its own
		// directory.
		File nf = new File( "." + File.separator + SqlMangler.typeToDir( db )
				                    + File.separator + 
									(db == 13 ? "SC_verifyIndexes.sql" : "verifyIndexes.sql"));
		PrintWriter w = new PrintWriter( new FileWriter( nf ));
		writeCopyRight( w );
        	writeIndexInstructions( w );
		writeSetupStatements( db, w );
		writeQueries( indexQuery, w, db );
		// Types 9, 11 and 13 end with an explicit COMMIT WORK; 9 and 13 also disconnect with
		// CONNECT RESET.
		if ( db == 11 )
			w.write( "\r\n\r\nCOMMIT WORK;\r\n" );
		else if ( db == 9 || db == 13)
		{
			w.write( "\r\n\r\nCOMMIT WORK;\r\n" );
			w.write( "CONNECT RESET;\r\n" );
		}

		w.flush();
		w.close();

		System.out.println( nf.getCanonicalPath() + " generated" );
	}
	
	/**
	 * Builds the rows for the index script: each CREATE ... INDEX or ALTER ... ADD ... CONSTRAINT
	 * row that passes the column-3 filter is copied, preceded by any replacement primary-key rows
	 * for the same name, and the drop rows from IndexCheckerMake.getDropArray are appended at the
	 * end.
	 */
	public static Object[][] generateIndexQueries( Object[][] query, int db )
	{
		// The result has the input's width; slots that are never filled stay null, and
		// writeQueries skips null rows, so unused trailing entries produce no output.
		Object[][] indexQuery = new Object[query.length][query[0].length];
		int j = 0;
		for (int i=0; i < query.length; i++)
		{
			String sql = (String)query[i][2];
			String sqlUpper = sql.toUpperCase(Locale.ENGLISH);
			// Both tests are substring checks on the upper-cased SQL: ' INDEX' must appear after
			// position 0, so 'CREATE UNIQUE INDEX X' matches, and 'ALTER TABLE T ADD CONSTRAINT C'
			// counts as a constraint.
			boolean isIndex = ( (sqlUpper.indexOf( "CREATE" ) >= 0) && (sqlUpper.indexOf( " INDEX" ) > 0) );
			boolean isConstraint = ( (sqlUpper.indexOf( "ALTER" ) >=0 ) && 
									 (sqlUpper.indexOf( "ADD" ) > 0) && (sqlUpper.indexOf( "CONSTRAINT" ) > 0) );
			if ( isIndex || isConstraint)
			{
				// equals(1) compares against the boxed Integer 1, so only an Integer 1 in the
				// fourth column excludes a row; type 10 keeps every such row regardless.
				if ( query[i].length <= 3 || !query[i][3].equals(1) || db == 10)
				{
					// Check for replacement constraints and add to list
					String[][] pkReplaceArray = IndexCheckerMake.getReplacementPKs();
					for (String[] pk : pkReplaceArray) 
					{
						// A row whose name matches pk[0] ignoring case is preceded by a synthetic
						// row named pk[2] with SQL pk[3], so the conflicting object is dropped
						// before the original statement runs; several matching entries add several
						// rows.
						if (((String)query[i][0]).equalsIgnoreCase(pk[0]))
						{
							indexQuery[j][0] = pk[2];
							indexQuery[j][1] = "Drops conflicting index " + pk[1] + " for ESS DBSchema.";
							indexQuery[j][2] = pk[3];
							j++;
						}
					}
					// Copies the original row into the next free slot, after any replacement rows
					// just added, column by column over the result's width.
					for (int k=0; k < indexQuery[j].length; k++)
					{
						indexQuery[j][k] = query[i][k];
					}
					j++;
				}
			}
		}
		
		// Add drop Constraint or Index query for each running database
		String[][] dropArray = IndexCheckerMake.getDropArray();
		for (String[] d : dropArray) 
		{
			// A drop row is kept unless its sixth entry is "2", and type 9 keeps all of them; d[2]
			// equal to "true" labels it a constraint rather than an index in the comment text.
			if ( d.length <= 5 || !d[5].equals("2") || db == 9 )
			{
				indexQuery[j][0] = d[0];
				indexQuery[j][1] = "Drop "+ ( d[2].equalsIgnoreCase("true") ? "Constraint " : "Index " ) + d[1] + " for ESS DBSchema.";
				indexQuery[j][2] = d[4];
				j++;
			}
		}
		
		return indexQuery;
	}

	/**
	 * @param sQuery
	 * @param db
	 */
	private static void generateAppGrantsDDL( Object[][] sQuery, int db ) throws IOException
	{
		// Writes the grants script: connect lines where the type uses them, one grant per CREATE
		// TABLE row, one per CREATE SEQUENCE row for types other than 10 and 16, then the commit
		// and, for type 13, monitor grants.
		File nf = new File( "." + File.separator + SqlMangler.typeToDir( db )
				                    + File.separator + (db == 13 ? "SC_appGrants.sql" : "appGrants.sql"));

		PrintWriter w = new PrintWriter( new FileWriter( nf ));
		// LNTUSER is the login created by writeSqlServerCreate and writeMySQLCreate; type 13
		// grants to db2trvlr instead, matching the DB2TRVLR schema created by
		// writeTableSpaceBufferPoolsSCN.
		String user = "LNTUSER";
		if(db == 13)
		{
			user = "db2trvlr";
		}
		writeCopyRight( w );
		
		// Type 11 gets neither the connect line nor the connect privilege; type 16 gets the
		// connect line only.
		if ( db != 11 )
		{
			w.write( SqlMangler.mangle( "@connect(traveler)", db ) );
			writeSemi( w, db );
			if ( db != 16 )
			{
				w.write( SqlMangler.mangle( "GRANT CONNECT @db2(ON DATABASE) TO @db2(USER) " + user, db ) );
				writeSemi( w, db );
			}
		}
		if(db == 13)
		{
			// Schema-level rights for type 13 are granted before the per-table grants that follow.
			w.write( "GRANT ALTERIN,CREATEIN,DROPIN ON SCHEMA DB2TRVLR TO USER db2trvlr;\r\n");
		}
		for ( Object[] q : sQuery )
		{
			// Only the first two space-separated tokens decide the statement kind, so a row with
			// fewer than two tokens makes nextToken throw NoSuchElementException; the text is
			// upper-cased first, so the comparisons below see upper case anyway.
			StringTokenizer stok = new StringTokenizer( ( (String) q[2] ).toUpperCase( Locale.ENGLISH ), " " );
			String first = stok.nextToken();
			String second = stok.nextToken();

            if ( "CREATE".equalsIgnoreCase( first ) && "TABLE".equalsIgnoreCase( second ))
            {
                // The third token is used as-is, including any placeholder, and the @db2notAS400
                // marker around the user is left for SqlMangler.mangle to resolve per type.
                String table = stok.nextToken();
				// Type 13 gets full privileges on each table; other types get only delete, insert,
				// select and update.
				if( db == 13)
				{
					w.write( SqlMangler.mangle( "GRANT ALL ON " + table + " TO " + "@db2notAS400(USER) " + user, db));
				}
				else 
				{
					w.write( SqlMangler
							.mangle( "GRANT DELETE,INSERT,SELECT,UPDATE ON "
									+ table + " TO " + "@db2notAS400(USER) "
									+ user, db ) );
				}
				writeSemi( w, db );
			} else if ( "CREATE".equalsIgnoreCase( first ) && "SEQUENCE".equalsIgnoreCase( second ) && db != 10 && db != 16)
			{
				// MS SQL and MySQL don't need this grant
				String table = stok.nextToken();
				w.write( SqlMangler.mangle( "GRANT USAGE,ALTER ON SEQUENCE " + table + " TO " + "@db2notAS400(USER) " + user, db) );
				writeSemi( w, db );
			}
		}
		// Types 10 and 16 end without COMMIT WORK; type 11 commits but does not disconnect; type
		// 13 also grants read-only monitoring functions to the trvlrro group and commits again
		// before disconnecting.
		if ( db != 10 && db != 16 )
		{
			w.write( "\r\n\r\nCOMMIT WORK;\r\n" );
			if (db == 13)
			{
				w.write( "\r\n\r\n-- SCN Monitor users --\r\n");
				w.write( "GRANT CONNECT ON DATABASE TO GROUP trvlrro;\r\n");
				w.write( "GRANT EXECUTE ON SPECIFIC FUNCTION SYSPROC.SNAP_GET_DB_V97 TO GROUP trvlrro;\r\n");
				w.write( "GRANT EXECUTE ON SPECIFIC FUNCTION SYSPROC.MON_GET_HADR TO GROUP trvlrro;\r\n");
				w.write( "GRANT EXECUTE ON SPECIFIC FUNCTION SYSPROC.MON_GET_TRANSACTION_LOG TO GROUP trvlrro;\r\n");
				w.write( "GRANT EXECUTE ON SPECIFIC FUNCTION SYSPROC.MON_GET_TABLESPACE TO GROUP trvlrro;\r\n\r\n");
				w.write( "COMMIT WORK;\r\n" );
			}
			if ( db != 11 )
				w.write( "CONNECT RESET;\r\n" );
		}

		w.flush();
		w.close();

		System.out.println( nf.getCanonicalPath() + " generated" );
	}

	/**
	 * @param sQuery
	 * @param db
	 */
	private static void generateCreateDDL( Object[][] sQuery, int db )
			throws IOException
	{
		// Writes the full create script: header, run instructions, a type-specific preamble that
		// creates the database or schema, every row of sQuery via writeQueries, then the initial
		// schemaversion row and the closing commit.
		File nf = new File( "." + File.separator + SqlMangler.typeToDir( db )
				+ File.separator + (db == 13 ? "SC_createDb.sql" : "createDb.sql"));

		PrintWriter w = new PrintWriter( new FileWriter( nf ));
		writeCopyRight( w );
		writeInstructions( w, db );
		// Any type other than 9, 11, 13 and 16 reaches the final else, so it receives the
		// writeSqlServerCreate preamble.
		if ( db == 11 )
			writeAS400SchemaCreate( w );
		else if ( db == 9 )
			writeTableSpaceBufferPools( w );
		else if ( db == 13)
			writeTableSpaceBufferPoolsSCN ( w );
		else if ( db == 16 )
			writeMySQLCreate( w );
		else
			writeSqlServerCreate( w );
		writeQueries( sQuery, w, db );

		// The insert comes after all table rows because it needs the schemaversion table they
		// create; MAXVERSION and DATAVERSION both start at CURRENTVERSION, and the fixup scripts
		// later raise MAXVERSION in the pre file and SCHEMAVERSION in the post file.
		writeComment( w, "Write the minimum and maximum schema version into the schemaversion table", false, db );

		w.write( SqlMangler
				.mangle( "INSERT INTO @tab(schemaversion) (SCHEMAVERSION, MAXVERSION, DATAVERSION)"
						+ "VALUES('"
						+ DBSchemaConstants.MINIMUMVERSION.toString()
						+ "','"
						+ DBSchemaConstants.CURRENTVERSION.toString()
						+ "','"
						+ DBSchemaConstants.CURRENTVERSION.toString() + "');",
						db ) );

		if ( db == 11 )
			w.write( "\r\n\r\nCOMMIT WORK;\r\n" );
		else if ( db == 9 || db == 13) 
		{
			w.write( "\r\n\r\nCOMMIT WORK;\r\n" );
			w.write( "CONNECT RESET;\r\n" );
		}

		w.flush();
		w.close();

		System.out.println( nf.getCanonicalPath() + " generated" );
	}

	/**
	 * @param w
	 */
	private static void writeAS400SchemaCreate( PrintWriter w )
	{
		// Creates schema LNT and makes it the current schema and path, so the unqualified names in
		// the statements that follow resolve into it; the DROP is written commented out so a rerun
		// must opt in.
		writeComment( w, "DDL Statements for schema LNT", true, 11 );

		writeComment( w, "Uncomment to Drop any exisiting schema, first ", false, 11 );
		w.write( "-- DROP SCHEMA LNT;\r\n" );

		writeComment( w, "If you alter this value; also specify your schema name in the notes.ini as: NTS_DB2_SCHEMA=<schemaname> ", false, 11 );
		w.write( "CREATE SCHEMA LNT;\r\n" );
		w.write( "SET SCHEMA LNT;\r\n" );
		w.write( "SET PATH   LNT;\r\n" );
	}

	/**
	 * @param w
	 */
	private static void writeInstructions( PrintWriter w, int db )
	{
		// Run instructions differ per type; the type 10 command passes filepath and password with
		// -v, which fill the $(filepath) and $(password) variables used in writeSqlServerCreate.
		w.write( "-- \r\n" );
		w.write( "-- By default, Traveler will use an 'autoschema' method, where traveler will automatically create and alter the schema.\r\n" );
		w.write( "-- If instead, you would like to manually handle the schemas via these DDLS, Add to notes.ini: NTS_AUTO_DBSCHEMA=false\r\n" );
		w.write( "-- Then execute these DDLS on the Database Server using the command:\r\n" );
		if ( db == 11 )
			w.write( "-- RUNSQLSTM SRCSTMF('$DDLPath') PROCESS(*RUN) NAMING(*SQL) USRPRF(*USER) or System i Navigator -> Databases -> Run SQL Scripts" );
		else if ( db == 9 || db == 13)
			w.write( "-- db2cmd -c -w -i db2 -tvf createDb.sql\r\n" );
		else if ( db == 16 )
		{
			w.write( "-- Start the MySQL Command Line Client and enter in the following command\r\n" );
			// The default password stated here matches the IDENTIFIED BY value in
			// writeMySQLCreate, so the two must change together.
			w.write( "-- mysql> source createDb.sql\r\n-- Default password is 'password' for LNTUSER\r\n" );
			w.write( "-- To change the password enter the following command\r\n" );
			w.write( "-- mysql> SET PASSWORD FOR 'LNTUSER'@'%' = 'new_password';\r\n" );
		}
		else
			w.write( "-- sqlcmd -U <admin_user> -P <admin_password> -i \"createDb.sql\" -v filepath=\"<path_to_db>\" password=\"<password to use for traveler db user>\"\r\n" );

		w.write( "-- \r\n" );
	}

	/**
	 * @param w
	 */
	private static void writeIndexInstructions( PrintWriter w )
	{
		// Fixed text explaining that verifyIndexes.sql is rerun after fixups and that create-index
		// failures are expected; it does not depend on the type.
		w.write( "-- \r\n" );
		w.write( "-- Future changes to indexes will no longer be maintained by the fixup DDL scripts. Instead, in order to\r\n" );
		w.write( "-- maintain Traveler indexes for all future schema changes this script \"verifyIndexes.sql\" must be\r\n" );
		w.write( "-- executed following the execution of any fixup/postfixup scripts. This script will attempt to create\r\n" );
		w.write( "-- all indexes used by the Traveler DB. It is expected that most indexes already exist and a create index\r\n" );
		w.write( "-- failure message will be seen on execution.\r\n" );
		w.write( "-- \r\n" );
	}

	/**
	 * @param w
	 */
	private static void writeSqlServerCreate( PrintWriter w )
	{
		// Each GO ends a batch for the client tool, so settings from one batch are in place before
		// the next runs; $(filepath) and $(password) are client-side variables filled from the -v
		// arguments, not SQL.
		w.write( "CREATE DATABASE TRAVELER\r\n" );
		w.write( "        ON PRIMARY\r\n" );
		w.write( "(NAME=N'TRAVELER_DATA1',FILENAME='$(filepath)\\TRAVELER_DATA1.mdf',SIZE=100MB,MAXSIZE=UNLIMITED,FILEGROWTH=20MB)\r\n" );
		w.write( "        LOG ON\r\n" );
		w.write( "(NAME=N'TRAVELER_LOG',FILENAME='$(filepath)\\TRAVELER_LOG',SIZE=5MB,MAXSIZE=UNLIMITED,FILEGROWTH=5MB)\r\n" );
		w.write( "COLLATE Latin1_General_BIN\r\n" );
		w.write( "GO\r\n\r\n" );

		// Put database into single user mode to attain control
		w.write( "USE TRAVELER\r\n" );
		// ROLLBACK IMMEDIATE ends other sessions so the snapshot settings that follow can be
		// applied, and MULTI_USER reopens access within the same batch.
		w.write( "ALTER DATABASE TRAVELER SET SINGLE_USER WITH ROLLBACK IMMEDIATE\r\n" );
		w.write( "ALTER DATABASE TRAVELER SET READ_COMMITTED_SNAPSHOT ON\r\n" );
		w.write( "ALTER DATABASE TRAVELER SET ALLOW_SNAPSHOT_ISOLATION ON\r\n" );
		w.write( "ALTER DATABASE TRAVELER SET MULTI_USER\r\n" );
		w.write( "GO\r\n\r\n" );

		w.write( "USE TRAVELER\r\n" );
		w.write( "ALTER DATABASE TRAVELER SET QUOTED_IDENTIFIER ON\r\n" );
		w.write( "ALTER DATABASE TRAVELER SET ANSI_NULL_DEFAULT OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET ANSI_NULLS OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET ANSI_PADDING OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET ANSI_WARNINGS OFF  \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET ARITHABORT OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET AUTO_CLOSE OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET AUTO_CREATE_STATISTICS ON\r\n" );
		w.write( "ALTER DATABASE TRAVELER SET AUTO_SHRINK OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET AUTO_UPDATE_STATISTICS ON\r\n" );
		w.write( "ALTER DATABASE TRAVELER SET CURSOR_CLOSE_ON_COMMIT OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET CURSOR_DEFAULT  LOCAL \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET CONCAT_NULL_YIELDS_NULL OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET NUMERIC_ROUNDABORT OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET RECURSIVE_TRIGGERS OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET ENABLE_BROKER \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET AUTO_UPDATE_STATISTICS_ASYNC OFF\r\n" );
		w.write( "ALTER DATABASE TRAVELER SET DATE_CORRELATION_OPTIMIZATION OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET TRUSTWORTHY OFF \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET PARAMETERIZATION SIMPLE\r\n" );
		w.write( "ALTER DATABASE TRAVELER SET READ_WRITE \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET RECOVERY FULL \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET PAGE_VERIFY CHECKSUM \r\n" );
		w.write( "ALTER DATABASE TRAVELER SET DB_CHAINING OFF \r\n" );
		w.write( "GO\r\n\r\n" );

		w.write( "USE TRAVELER\r\n" );

		w.write( "ALTER DATABASE TRAVELER ADD FILEGROUP TRAVELERTS\r\n" );
		// The file is added through EXECUTE with a string literal, so quotes inside it are doubled
		// ('') and the filegroup must already exist from the line above.
		w.write( "EXECUTE (\r\n" );
		w.write( "'ALTER DATABASE TRAVELER\r\n" );
		w.write( "ADD FILE \r\n" );
		w.write( "(\r\n" );
		w.write( "\tNAME = TRAVELERTS,\r\n" );
		w.write( "\tFILENAME = ''$(filepath)\\TRAVELERTS.ndf'',\r\n" );
		w.write( "\tSIZE = 4MB,\r\n" );
		w.write( "\tMAXSIZE = UNLIMITED,\r\n" );
		w.write( "\tFILEGROWTH = 2MB\r\n" );
		w.write( ")\r\n" );
		w.write( "TO FILEGROUP TRAVELERTS'\r\n" );
		w.write( ")\r\n" );
		w.write( "GO\r\n\r\n" );

		w.write( "ALTER DATABASE TRAVELER ADD FILEGROUP TRAVELERADMINTS\r\n" );
		w.write( "EXECUTE (\r\n" );
		w.write( "'ALTER DATABASE TRAVELER\r\n" );
		w.write( "ADD FILE \r\n" );
		w.write( "(\r\n" );
		w.write( "\tNAME = TRAVELERADMINTS,\r\n" );
		w.write( "\tFILENAME = ''$(filepath)\\TRAVELERADMINTS.ndf'',\r\n" );
		w.write( "\tSIZE = 8MB,\r\n" );
		w.write( "\tMAXSIZE = UNLIMITED,\r\n" );
		w.write( "\tFILEGROWTH = 4MB\r\n" );
		w.write( ")\r\n" );
		w.write( "TO FILEGROUP TRAVELERADMINTS'\r\n" );
		w.write( ")\r\n" );
		w.write( "GO\r\n\r\n" );

		w.write( "USE TRAVELER\r\n" );
		w.write( "GO\r\n" );
		// Schema LNT is created in its own batch before the user whose DEFAULT_SCHEMA names it.
		w.write( "CREATE SCHEMA LNT AUTHORIZATION dbo\r\n" );
		w.write( "GO\r\n\r\n" );

		w.write( "USE TRAVELER\r\n" );
		w.write( "CREATE ROLE TRAVELER_ROLE\r\n" );
		w.write( "CREATE LOGIN LNTUSER WITH PASSWORD = N'$(password)', DEFAULT_DATABASE = TRAVELER\r\n" );
		w.write( "CREATE USER LNTUSER FOR LOGIN LNTUSER WITH DEFAULT_SCHEMA = LNT\r\n" );
		w.write( "GO\r\n\r\n" );

		w.write( "USE TRAVELER\r\n" );
		w.write( "GO\r\n" );
		w.write( "SET QUOTED_IDENTIFIER ON\r\n" );
		w.write( "GO\r\n\r\n" );
	}

	/**
	 * @param w
	 */
	private static void writeMySQLCreate( PrintWriter w )
	{
		// sql_mode is set with GLOBAL, so it applies to new sessions on the whole server rather
		// than only this script's session; ANSI_QUOTES makes double-quoted text an identifier.
		w.write( "CREATE DATABASE TRAVELER;\r\n" );
		w.write( "ALTER DATABASE TRAVELER COLLATE utf8mb4_bin;\r\n" );
		w.write( "USE TRAVELER;\r\n" );
		w.write( "CREATE USER 'LNTUSER'@'%' IDENTIFIED BY 'password';\r\n" );
		w.write("SET GLOBAL sql_mode=\"ONLY_FULL_GROUP_BY,STRICT_TRANS_TABLES,NO_ZERO_IN_DATE,NO_ZERO_DATE,ERROR_FOR_DIVISION_BY_ZERO,NO_ENGINE_SUBSTITUTION,ANSI_QUOTES\";\r\n");
	}

	/**
	 * @param sQuery
	 * @param w
	 * @param db
	 */
	private static void writeQueries( Object[][] sQuery, PrintWriter w, int db )
	{
		// Writes each kept row as a comment from column 1 followed by its SQL, upper-cased,
		// mangled for the type, split into one column per line by beautifySql, and ended by
		// writeSemi.
		for ( Object[] q : sQuery )
		{
			// Null rows, including unused slots left by generateIndexQueries, and rows without SQL
			// are skipped.
			if ( null == q || null == q[2] )
				continue;

			// The whole statement is upper-cased before mangling, so any literal text inside the
			// SQL reaches the output upper-cased as well.
			String query = ( (String) q[2] ).toUpperCase( Locale.ENGLISH );
			boolean isTable = query.indexOf( "CREATE TABLE" ) >= 0;
			boolean isSeq = query.indexOf( "CREATE SEQUENCE" ) >= 0;
			boolean setVol = query.indexOf(" VOLATILE") >= 0;

			// Rows flagged with Integer 1 in the fourth column are written only for types 10 and
			// 16.
			if ( q.length <= 3 || !q[3].equals( 1 ) || db == 10 || db == 16 )
			{
				// Those two types never get CREATE SEQUENCE rows or rows containing ' VOLATILE';
				// generateAppGrantsDDL likewise writes no sequence grants for them.
				if ( db == 10 || db == 16 )
				{
					// skip sequences and volatile settings
					if (setVol || isSeq)
						continue;
				}

				// isTable makes the comment bold, so each table definition is framed by dash
				// lines.
				writeComment( w, (String) q[1], isTable, db);
				String mangled = SqlMangler.mangle( query, db );
				String bSql = beautifySql( mangled );
				w.write( bSql );
				writeSemi( w, db );
				w.write( "\r\n" );
				w.flush();
			}
		}
	}

	/**
	 * @param w
	 * @param db
	 */
	private static void writeSemi( PrintWriter w, int db )
	{
		// Type 10 ends each statement with a GO batch line; every other type uses a semicolon.
		if ( db == 10 )
			w.write( "\r\nGO\r\n" );
		else 
			w.write( ";\r\n" );
	}

	/**
	 * @param w
	 */
	private static void writeTableSpaceBufferPools( PrintWriter w )
	{
		// Buffer pools are created before the tablespaces because each tablespace names its pool
		// in the BUFFERPOOL clause; all use 8K pages so pool and tablespace page sizes agree.
		w.write( "CREATE DATABASE TRAVELER USING CODESET UTF-8 TERRITORY US;\r\n" );
		w.write( "CONNECT TO TRAVELER;\r\n" );
		writeComment( w, "DDL Statements for BUFFERPOOLS", true, 9 );

		w.write( "CREATE BUFFERPOOL \"TRAVELERBP\" SIZE AUTOMATIC PAGESIZE 8K;\r\n" );
		w.write( "CREATE BUFFERPOOL \"TRAVELERADMINBP\" SIZE AUTOMATIC PAGESIZE 8K;\r\n" );
		w.write( "CREATE BUFFERPOOL \"TRAVELER8KBP\" SIZE AUTOMATIC PAGESIZE 8K;\r\n" );

		writeComment( w, "DDL Statements for TABLESPACES", true, 9 );
		w.write( "CREATE REGULAR TABLESPACE TRAVELERTS PAGESIZE 8K BUFFERPOOL TRAVELERBP;\r\n" );
		w.write( "CREATE REGULAR TABLESPACE TRAVELERADMINTS PAGESIZE 8K BUFFERPOOL TRAVELERADMINBP;\r\n" );
		w.write( "CREATE LARGE TABLESPACE TRAVELER8KTS PAGESIZE 8K BUFFERPOOL TRAVELER8KBP NO FILE SYSTEM CACHING;\r\n" );

		writeComment( w, "DDL Statements for schema LNT", true, 9 );
		writeComment( w, "If you alter this value; also specify your schema name in the notes.ini as: NTS_DB2_SCHEMA=<schemaname> ", false,9 );
		w.write( "CREATE SCHEMA LNT;\r\n" );
	}

	/**
	 * @param w
	 */
	private static void writeTableSpaceBufferPoolsSCN( PrintWriter w )
	{
		// Same layout as writeTableSpaceBufferPools but with a lower-case database name and schema
		// DB2TRVLR, which the type 13 grants script gives rights on; writeComment receives 9 here,
		// which only changes output for 16.
		w.write( "CREATE DATABASE traveler USING CODESET UTF-8 TERRITORY US;\r\n" );
		w.write( "CONNECT TO traveler;\r\n" );
		writeComment( w, "DDL Statements for BUFFERPOOLS", true, 9 );

		w.write( "CREATE BUFFERPOOL \"TRAVELERBP\" SIZE AUTOMATIC PAGESIZE 8K;\r\n" );
		w.write( "CREATE BUFFERPOOL \"TRAVELERADMINBP\" SIZE AUTOMATIC PAGESIZE 8K;\r\n" );
		w.write( "CREATE BUFFERPOOL \"TRAVELER8KBP\" SIZE AUTOMATIC PAGESIZE 8K;\r\n" );

		writeComment( w, "DDL Statements for TABLESPACES", true, 9 );
		w.write( "CREATE REGULAR TABLESPACE TRAVELERTS PAGESIZE 8K BUFFERPOOL TRAVELERBP;\r\n" );
		w.write( "CREATE REGULAR TABLESPACE TRAVELERADMINTS PAGESIZE 8K BUFFERPOOL TRAVELERADMINBP;\r\n" );
		w.write( "CREATE LARGE TABLESPACE TRAVELER8KTS PAGESIZE 8K BUFFERPOOL TRAVELER8KBP NO FILE SYSTEM CACHING;\r\n" );

		writeComment( w, "DDL Statements for schema LNT", true, 9 );
		writeComment( w, "If you alter this value; also specify your schema name in the notes.ini as: NTS_DB2_SCHEMA=<schemaname> ", false,9 );
		w.write( "CREATE SCHEMA DB2TRVLR;\r\n" );
	}

	/**
	 * @param w
	 */
	private static void writeCopyRight( PrintWriter w )
	{
		// Header comment block written first in every generated file.
		w.write( "-- ***********************************************************************\r\n" );
		w.write( "-- Licensed Materials - Property of Northwind and/or Contoso\r\n" );
		w.write( "-- (c) Copyright Northwind Systems 2007, 2017. All Rights Reserved.\r\n" );
		w.write( "-- (c) Copyright Contoso Labs 2018" );

		// The current year is appended after the fixed year when they differ, so the header text
		// depends on the clock of the machine running the generator.
		int year = new GregorianCalendar().get( Calendar.YEAR );
		if ( 2018 != year )
		{
			w.write( ", " );
			w.write( Integer.toString( year ) );
		}

		w.write( ". All Rights Reserved.\r\n" );
		w.write( "-- \r\n" );
		w.write( "-- Note to U.S. Government Users Restricted Rights:\r\n" );
		w.write( "-- Use, duplication or disclosure restricted by GSA ADP Schedule\r\n" );
		w.write( "-- Contract with Northwind Systems.\r\n" );
		w.write( "-- ***********************************************************************\r\n" );
	}

	/**
	 * @param w
	 * @param s
	 * @param boldComment
	 * @param db
	 */
	private static void writeComment( PrintWriter w, String s, boolean boldComment, int db )
	{
		// Writes a blank line, then '-- s --'; when bold, dash lines of s.length()+6 characters
		// frame it, matching the middle line's length, e.g. s = "abc" gives nine dashes above and
		// below '-- abc --'.
		w.write( "\r\n" );

		if ( boldComment )
		{
			// For type 16 the dash line gets a '-- ' prefix because that client treats '--' as a
			// comment only when followed by whitespace; the framed line is then three characters
			// longer than the middle one.
			if (db == 16)
			{
				w.write("-- ");
			}
			for ( int i = 0; i < s.length() + 6; i++ )
				w.write( "-" );
			w.write( "\r\n" );
		}

		w.write( "-- " + s + " --\r\n" );

		if ( boldComment )
		{
			if (db == 16)
			{
				w.write("-- ");
			}
			for ( int i = 0; i < s.length() + 6; i++ )
				w.write( "-" );
			w.write( "\r\n" );
		}
	}

	/**
	 * Puts each comma-separated part on its own indented line: commas become ',\n\t', the text is
	 * split on newlines, and each later piece is trimmed and rejoined with '\r\n\t'. For 'CREATE
	 * TABLE T (A INT, B INT)' the result is 'CREATE TABLE T (A INT,' followed by a line '\tB
	 * INT)'. Commas inside literals or type arguments split too, and blank lines vanish because
	 * StringTokenizer skips empty tokens.
	 */
	private static String beautifySql( String s )
	{
		// Null or empty input is returned unchanged.
		if ( null == s || s.isEmpty() )
			return s;

		String newS = s.replaceAll( ",", ",\n\t" );

		StringBuilder sb = new StringBuilder(newS.length());
		StringTokenizer tok = new StringTokenizer( newS, "\n" );
		if ( tok.hasMoreTokens() )
		{
			// The first piece keeps its leading whitespace; only the following pieces are trimmed.
			sb.append( tok.nextToken() );
			while ( tok.hasMoreTokens() )
			{
				sb.append( "\r\n\t" );
				sb.append( tok.nextToken().trim() );
			}
		}

		return sb.toString();
	}

	/**
	 * Generates all DDL files from CreateTableMake.s_query
	 * 
	 * @param argv
	 */
	public static void main( String[] argv ) throws IOException,
			InvalidArgumentException
	{
		// Generates from CreateTableMake.s_query; all output lands under the working directory
		// because every path starts with '.'.
		buildDDLs( CreateTableMake.s_query );
	}

		/**
		 * Writes the fixup pair for one migration entry: msq[0] holds the version rows, msq[1] the
		 * pre statements and msq[2] the post statements; the pre file raises MAXVERSION and the
		 * post file raises SCHEMAVERSION to the version looked up by name.
		 */
		private static void buildMigrationQueries( String[][][] msq, int db )
				throws IOException, InvalidArgumentException
		{
			// version rows are: comments, db version name, pre-fixup file name, post-fixup file name
			String[][] version = msq[0];
			String comments = version[0][0];
			String dbVersionName = version[1][0];
			// An empty third or fourth version row means that file is not produced; only the first
			// entry of each row is read.
			String prefile = version[2].length > 0 ? toFileName( version[2][0], db ) : null;
			String postfile = version[3].length > 0 ? toFileName( version[3][0], db ) : null;

			String[][] pres = msq[1];
			String[][] post = msq[2];

			// Looked up before any file is opened, so an unknown version name throws
			// InvalidArgumentException without writing a partial pre or post file for this entry;
			// files written for earlier entries remain.
			String dbversion = getDBVersionFromName( dbVersionName );

			if ( prefile != null )
			{
				File nf = new File( prefile );
				PrintWriter w = new PrintWriter( new FileWriter( nf ) );

				writeCopyRight( w );
				writeComment( w, comments, true, db );
				// Usage comments are written only for types 10, 9 and 11; type 16 gets none.
				if ( db == 10 )
					writeComment( w, "Usage: sqlcmd -U <admin_user>-P <admin_password> -i 'fixup#.sql'", true, db );
				else if ( db == 9 )
				{
					writeComment( w, "Usage (Windows): db2cmd -c -w -i db2 -tvf fixup#.sql", true, db );
					writeComment( w, "Usage (Linux): db2 -tvf fixup#.sql", true, db );
				}
				else if ( db == 11 )
					writeComment( w, "Usage: RUNSQLSTM SRCSTMF('/QIBM/Proddata/lotus/traveler901/data/traveler/cfg/db/AS400/fixup#.sql') PROCESS(*RUN) NAMING(*SQL) USRPRF(*USER)", true, db );

				writeSetupStatements( db, w );
				generateStatements( w, pres, db );
				// The MAXVERSION update follows the pre statements and precedes the COMMIT from
				// writeFinishingStatements, so for types 10 and 16 it is part of the transaction
				// writeSetupStatements opened.
				w.write( SqlMangler.mangle( "UPDATE @tab(SCHEMAVERSION) SET MAXVERSION='"
						+ dbversion + "'", db )
						+ ";" );
				writeFinishingStatements( db, w );

				w.flush();
				w.close();
				System.out.println( prefile + " generated" );
			}

			if ( postfile != null )
			{
				File nf = new File( postfile );
				PrintWriter w = new PrintWriter( new FileWriter( nf ) );

				writeCopyRight( w );
				writeSetupStatements( db, w );
				generateStatements( w, post, db );
				// SCHEMAVERSION is raised only by the post file, so a database that has run only
				// the pre file shows a MAXVERSION above its SCHEMAVERSION.
				w.write( SqlMangler.mangle( "UPDATE @tab(SCHEMAVERSION) SET SCHEMAVERSION='"
						+ dbversion + "'", db )
						+ ";" );
				writeFinishingStatements( db, w );

				w.flush();
				w.close();
				System.out.println( postfile + " generated" );
			}
		}

		/**
		 * Matches the name against the enum constant names ignoring case and returns that
		 * constant's toString, which is the value written into the scripts; the first match wins.
		 */
		private static String getDBVersionFromName( String dbVersionName )
				throws InvalidArgumentException
		{
			// Lookup dbversion value by name in enumeration DatabaseVersion
			String dbversion = null;
			for ( DBSchemaConstants.DatabaseVersion v : DBSchemaConstants.DatabaseVersion.values() )
			{
				if ( v.name().equalsIgnoreCase( dbVersionName ) )
				{
					dbversion = v.toString();
					break;
				}
			}
			if ( dbversion == null )
				throw new InvalidArgumentException( dbVersionName + " is not defined in DBSchemaConstants.DatabaseVersion" );
			return dbversion;
		}

		/**
		 * Opens the session each script needs: type 11 sets schema and path, types 10 and 16
		 * select the database and start a serializable transaction, and every other type connects
		 * to TRAVELER.
		 */
		private static void writeSetupStatements( int db, PrintWriter w )
		{
			w.write( "\r\n" );
			if ( db == 11 )
			{
				w.write( "SET SCHEMA LNT;\r\n" );
				w.write( "SET PATH   LNT;\r\n" );
			}
			else if ( db == 10 )
			{
				w.write( "USE TRAVELER;\r\n" );
				w.write( "GO\r\n" );
				w.write( "SET TRANSACTION ISOLATION LEVEL SERIALIZABLE;\r\n" );
				w.write( "GO\r\n" );
				w.write( "BEGIN TRANSACTION;\r\n" );
				w.write( "GO\r\n" );
			}
			else if( db == 16 )
			{
				w.write( "USE TRAVELER;\r\n"
				        + "SET TRANSACTION ISOLATION LEVEL SERIALIZABLE;\r\n"
				        + "START TRANSACTION;\r\n" );
			}
			else
				w.write( "CONNECT TO TRAVELER;\r\n" );
		}

		/**
		 * Always commits; only type 9 disconnects afterwards.
		 */
		private static void writeFinishingStatements( int db, PrintWriter w )
		{
			w.write( "\r\n\r\nCOMMIT WORK;\r\n" );
			if ( db == 9 )
				w.write( "CONNECT RESET;\r\n" );
		}

		/**
		 * Builds '.', the typeToDir directory and name + '.sql' joined by the platform separator;
		 * e.g. name 'fixup5' becomes './<dir>/fixup5.sql' where <dir> is SqlMangler.typeToDir(db).
		 */
		private static String toFileName( String name, int db )
		{
			return "." + File.separator + SqlMangler.typeToDir( db ) + File.separator + name
					+ ".sql";
		}

		/**
		 * Writes migration statements; a row of length 1 is a name resolved through lookupQuery to
		 * the matching create row, so a migration can reuse a create statement without copying its
		 * text.
		 */
		private static void generateStatements( PrintWriter w, String[][] statements, int db )
				throws InvalidArgumentException
		{
			for ( String[] q : statements )
			{
				if ( q.length == 1 )
					q = lookupQuery( q[0] );
				// isTable tests the text as given, while the REORG test upper-cases first, so only
				// the REORG match ignores case.
				boolean isTable = q[2].indexOf( "CREATE TABLE" ) >= 0;
				boolean isReorg = q[2].toUpperCase( Locale.ENGLISH ).startsWith( "REORG TABLE" );
				boolean isIncludeIndex = q[2].indexOf( "INCLUDE (" ) >= 0;

				// REORG TABLE statements are written only for types 1, 9 and 11, and statements
				// containing 'INCLUDE (' only for types 1, 9, 7 and 10; other types drop them
				// without any comment.
				if ( ( !isReorg || db == 1 || db == 9 || db == 11 )
						&& ( !isIncludeIndex || db == 1 || db == 9 || db == 7 || db == 10 ) )
				{
					// Rows whose name contains 'SQLServerOnly' become only a note for every type
					// except 10.
					if( (db != 10 && q[0].contains( "SQLServerOnly" )))
					{
						writeComment( w, q[0] + " is a SQL Server only schema change, no action required for DB2 or MySQL.", false, db );
					}
					else
					{
						writeComment( w, q[1], isTable, db );
						String mangled = SqlMangler.mangle( q[2], db );
						String bSql = beautifySql( mangled );
						w.write( bSql );
						writeSemi( w, db );
						w.write( "\r\n" );
						w.flush();
					}
				}
			}
			w.flush();
		}

		/**
		 * Case-insensitive linear search of CreateTableMake.s_query by column 0; returns the first
		 * match's first three columns as a new array, and throws InvalidArgumentException carrying
		 * the name when nothing matches.
		 */
		private static String[] lookupQuery( String name )
				throws InvalidArgumentException
		{
			for ( Object[] q : CreateTableMake.s_query )
			{
				if ( name.equalsIgnoreCase( (String) q[0] ) )
				{
					String[] retval = new String[3];
					retval[0] = (String) q[0];
					retval[1] = (String) q[1];
					retval[2] = (String) q[2];
					return retval;
				}
			}

			throw new InvalidArgumentException( name );
		}

		/**
		 * @param sQuery
		 * @param db
		 */
		private static void generateCleanDDL( Object[][] sQuery, int db )
				throws IOException
		{
			// The clean script goes one level deeper than the others: under typeToDir(15), then
			// the type's directory; only type 9 gets statements, other types get header and
			// instructions only.
			File nf = new File( "." + File.separator + SqlMangler.typeToDir( 15 )
					+ File.separator + SqlMangler.typeToDir( db ) + File.separator
					+ "cleanDb.sql" );

			PrintWriter w = new PrintWriter( new FileWriter( nf ) );
			writeCopyRight( w );
			writeInstructionsClean( w, db );
			if ( db == 9 )
			{
				w.write( "CONNECT TO TRAVELER;\r\n" );
				writeQueriesClean( sQuery, w, db );
				w.write( "\r\n\r\nCOMMIT WORK;\r\n" );
				w.write( "CONNECT RESET;\r\n" );
			}

			w.flush();
			w.close();

			System.out.println( nf.getCanonicalPath() + " generated" );
		}

		/**
		 * @param sQuery
		 * @param db
		 */
		private static void generateExportDB2DDL( Object[][] sQuery, int db ) throws IOException
		{
			File nf = new File( "." + File.separator + SqlMangler.typeToDir( db ) + File.separator + "exportDB2.sql" );

			PrintWriter w = new PrintWriter( new FileWriter( nf ) );

			writeCopyRight( w );
			writeExportDB2Instructions( w, db );

			if ( db == 9 )
			{
				w.write( "CONNECT TO TRAVELER;\r\n" );
				writeQueriesExportDB2( sQuery, w );
				w.write( "\r\nCOMMIT WORK;\r\n" );
				w.write( "CONNECT RESET;\r\n" );
			}

			w.flush();
			w.close();
			System.out.println( nf.getCanonicalPath() + " generated" );
		}

		/**
		 * @param sQuery
		 * @param db
		 */
		private static void generateImportMySQLDDL( Object[][] sQuery, int db ) throws IOException
		{
			File nf = new File( "." + File.separator + SqlMangler.typeToDir( db ) + File.separator + "importMySQL.sql" );
			PrintWriter w = new PrintWriter( new FileWriter( nf ) );
			writeCopyRight( w );
			writeImportMySQLInstructions( w );

			if ( db == 16 )
			{
				writeQueriesImportMySQL( sQuery, w );
			}
			w.flush();
			w.close();

			System.out.println( nf.getCanonicalPath() + " generated" );
		}

		/**
		 * @param sQuery
		 * @param w
		 * @param db
		 */
		private static void writeQueriesClean( Object[][] sQuery, PrintWriter w, int db )
		{
			w.write( "\r\n" );

			// Tables are addressed in the fixed ADMINISTRATOR schema stated by
			// writeInstructionsClean, not the LNT schema the create script uses.
			String schemaName = "ADMINISTRATOR";
			for ( Object[] q : sQuery )
			{
				if ( null == q || null == q[2] )
					continue;

				String query = ( (String) q[2] ).toUpperCase( Locale.ENGLISH );

				boolean isCreateTable = query.indexOf( "CREATE TABLE" ) >= 0;
				boolean isSchemaVer = query.indexOf( "SCHEMAVERSION" ) >= 0;
				boolean isInsert = query.indexOf( "INSERT INTO" ) >= 0;

				// Table creates other than schemaversion become DELETE and REORG pairs; of the
				// remaining rows only INSERT INTO rows are kept, so the schemaversion insert is
				// rewritten while that table is never cleared.
				if ( !isCreateTable || isSchemaVer )
				{
					// Besides table creates, only insert statements are kept
					if ( !isInsert )
						continue;
				}

				// The table name is the text between '@TAB(' and the next ')'; e.g. 'CREATE TABLE
				// @TAB(FOO) (...)' gives FOO. Without the placeholder a marker line is written
				// into the script in place of the statement.
				int start = query.indexOf( "@TAB(" );
				if ( start < 0 )
				{
					w.println( "      // Error processing sql" );
					w.println();
					continue;
				}

				int end = query.indexOf( ")", start + 5 );
				if ( end < 0 )
				{
					w.println( "      // Error processing sql" );
					w.println();
					continue;
				}

				String tableName = query.substring( start + 5, end );
				if ( isCreateTable && !isSchemaVer )
				{
					w.write( "DELETE FROM " + schemaName + "." + tableName
							+ ";\r\n\r\n" );
					// The REORG line has no terminator of its own; the shared ';' written after
					// the branch ends it.
					w.write( "REORG TABLE " + schemaName + "." + tableName );
				}
				else
				{
					String mangled = SqlMangler.mangle( query, db );
					String bSql = beautifySql( mangled );
					// Insert text is mangled first, then the LNT or DB2TRVLR name is swapped for
					// ADMINISTRATOR unless the result already contains it.
					if ( bSql.indexOf( schemaName ) < 0)
					{
						bSql = (bSql.indexOf( "LNT." ) >= 0) ? bSql.replace("LNT", schemaName) : bSql;
						bSql = (bSql.indexOf( "DB2TRVLR." ) >= 0) ? bSql.replace("DB2TRVLR", schemaName) : bSql;
					}
					w.write( bSql );
				}
				w.write( ";\r\n" );
				w.write( "\r\n" );
				w.flush();
			}
		}

		/**
		 * Writes one ADMIN_CMD EXPORT call per created table not listed by isTableSkipped, reading
		 * from schema LNT and writing '<table>.csv' under a placeholder directory the user edits.
		 */
		private static void writeQueriesExportDB2( Object[][] sQuery, PrintWriter w )
		{
			w.write( "\r\n" );
			// schema the exported tables are read from
			String schemaName = "LNT";
			for ( Object[] q : sQuery )
			{
				if ( null == q || null == q[2] )
					continue;
				String query = ( (String) q[2] ).toUpperCase( Locale.ENGLISH );
				boolean isCreateTable = query.indexOf( "CREATE TABLE" ) >= 0;
				if ( isCreateTable )
				{
					int startTableName = query.indexOf( "@TAB(" );
					if ( startTableName < 0 )
					{
						w.println( "      // Error processing sql" );
						w.println();
						continue;
					}
					int endTableName = query.indexOf( ")", startTableName + 5 );
					// Column definitions start at the first '(' after the table placeholder's
					// closing parenthesis.
					int startColumns = query.indexOf( "(", endTableName + 1 );
					if ( endTableName < 0 )
					{
						w.println( "      // Error processing sql" );
						w.println();
						continue;
					}
					String tableName = query.substring( startTableName + 5, endTableName ).toLowerCase();
					StringBuilder exportQuery = new StringBuilder( );
					// Don't export data from these tables for use in MySQL
					if (!isTableSkipped(tableName)) {
						exportQuery.append( "CALL SYSPROC.ADMIN_CMD('EXPORT TO " + "<export directory>/" + tableName
								+ ".csv OF DEL MODIFIED BY codepage=1208 MESSAGES ON SERVER ");
						exportQuery.append( "select " );
						// Column names are the first word of each comma-separated part; for
						// 'CREATE TABLE @TAB(FOO) (ID INT NOT NULL, NAME VARCHAR(10))' the select
						// becomes 'select ID,NAME from LNT.foo', with the table name lower-cased
						// and the columns left as written.
						String queryAfterTableName = query.substring( startColumns + 1 );
						String[] column = queryAfterTableName.split( "," );
						for ( int i = 0; i < column.length; i++ )
						{
							String columnName = column[i].trim().split( " " )[0];
							// Export NULL in place of the ts_remember and ts_short_value columns
							if ( "ts_remember".equalsIgnoreCase( columnName )
									|| "ts_short_value".equalsIgnoreCase( columnName ) )
							{
								// Writing NULL keeps the column's position, so the .csv still has
								// the same field count for the import.
								columnName = "NULL";
								exportQuery.append( columnName );
							}
							else
							{
								exportQuery.append( columnName );
							}
							if ( i != column.length - 1 )
							{
								exportQuery.append( ',' );
							}
						}
						exportQuery.append( " from " ).append( schemaName ).append( '.' )
								.append( tableName ).append( "');\r\n\r\n" );
						w.write( exportQuery.toString() );
						w.flush();
					}
				}
			}
		}

		private static void writeQueriesImportMySQL( Object[][] sQuery, PrintWriter w )
		{
			w.write( "\r\n" );
			// change <MySQL Upload directory> to user directory
			for ( Object[] q : sQuery )
			{
				if ( null == q || null == q[2] )
					continue;

				String query = ( (String) q[2] ).toUpperCase( Locale.ENGLISH );

				boolean isCreateTable = query.indexOf( "CREATE TABLE" ) >= 0;

				if ( isCreateTable )
				{
					int startTableName = query.indexOf( "@TAB(" );
					if ( startTableName < 0 )
					{
						w.println( "      // Error processing sql" );
						w.println();
						continue;
					}
					int endTableName = query.indexOf( ")", startTableName + 5 );
					if ( endTableName < 0 )
					{
						w.println( "      // Error processing sql" );
						w.println();
						continue;
					}
					String tableName = query.substring( startTableName + 5, endTableName ).toLowerCase();
					StringBuilder exportQuery = new StringBuilder( 90 );
					// Don't export data from these tables for use in MySQL
					if (!isTableSkipped(tableName)) {

						// Comma fields, double-quote enclosure and \r\n line ends are fixed here;
						// the instructions written by writeImportMySQLInstructions tell the user
						// to adjust them to the actual files.
						exportQuery.append( "LOAD DATA INFILE '<MySQL Upload directory>/" ).append( tableName ).append( ".csv' INTO TABLE TRAVELER." ).append( tableName )
						.append( " FIELDS TERMINATED BY ',' \r\n ENCLOSED BY '\"'\r\n LINES TERMINATED BY '\\r\\n';\r\n\r\n" );
						w.write( exportQuery.toString() );
						w.flush();
					}
				}
			}
		}

		/**
		 * @param w
		 */
		private static void writeInstructionsClean( PrintWriter w, int db )
		{
			w.write( "-- \r\n" );
			// Instructions for the clean script; only type 9 gets a command line, others get
			// 'N/A'.
			w.write( "-- To delete data from all tables (except schemaversion), execute these DDLS on the Database Server using the command:\r\n" );
			if ( db == 9 )
				w.write( "-- db2cmd -c -w -i db2 -tvf cleanDb.sql\r\n" );
			else
				w.write( "-- N/A" );
			w.write( "-- \r\n" );

			w.write( "-- Note this script assumes schemaName for Q Rep: \"ADMINISTRATOR\"\r\n" );
			w.write( "-- \r\n" );
		}

		private static void writeExportDB2Instructions( PrintWriter w, int db )
		{
			w.write( "-- \r\n" );
			w.write( "-- For detailed instructions on using this file see the 'Contoso Traveler Documentation for DB2 to MySQL Migration'.\r\n" );
			w.write( "-- \r\n" );
			w.write( "-- Exports all data tables needed for the importMySQL.sql file, execute this .sql file on the Database Server using the command:\r\n" );
			if ( db == 9 )
				w.write( "-- db2cmd -c -w -i db2 -tvf exportDB2.sql\r\n" );
			else
				w.write( "-- N/A" );
			w.write( "-- \r\n" );
			w.write( "-- Please set <export directory> for the .csv files. <export directory> must exist.\r\n" );
			w.write( "-- Update the schemaName and database name to match your configuration.  The default LNT schemaName and TRAVELER database is used.\r\n" );
			w.write( "-- \r\n\r\n" );
		}

		// Check if the given table name matches one of the skipped ones as listed below.
		private static boolean isTableSkipped(String tableName) {
			// Case-insensitive match against a fixed list; export and import both call it, so a
			// table added here disappears from both scripts together.
			return ("guidnext".equalsIgnoreCase(tableName) ||
					"cal_instance_map".equalsIgnoreCase(tableName) ||
					"client_versions".equalsIgnoreCase(tableName) ||
					"adminsettings".equalsIgnoreCase(tableName) ||
					"invitee_status".equalsIgnoreCase(tableName) ||
					"dbmaintenance".equalsIgnoreCase(tableName) ||
					"ts_filters".equalsIgnoreCase(tableName) ||
					"ts_gud_record_ex".equalsIgnoreCase(tableName) ||
					"move_user".equalsIgnoreCase(tableName) ||
					"change_history".equalsIgnoreCase(tableName) ||
					"schemaversion".equalsIgnoreCase(tableName) ||                          
					"push".equalsIgnoreCase(tableName));
		}

		private static void writeImportMySQLInstructions( PrintWriter w ) {
			w.write( "-- \r\n" );
			w.write( "-- For detailed instructions on using this file see the 'Contoso Traveler Documentation for DB2 to MySQL Migration'.\r\n" );
			w.write( "-- \r\n" );
			// Fixed instructions; the database and upload directory named in the LOAD DATA lines
			// must be edited by hand before running.
			w.write( "-- Before running this script the database must already exist.\r\n" );
			w.write( "-- Please modify the <MySQL Upload directory> such that it correctly points to the .csv files.\r\n" );
			w.write( "-- Please modify the database name to fit the environment. The default TRAVELER database is used.\r\n" );
			w.write( "-- The export file is typically generated with \\r\\n as the LINES TERMINATED BY on windows and \\n on Linux.\r\n" );
			w.write( "-- Please verify what your files use and modify TERMINATED BY, LINES TERMINATED BY, and ENCLOSED BY to fit the format of the .csv files.\r\n" );
			w.write( "-- \r\n" );
			w.write( "-- Imports data previously exported from DB2 into MySQL, execute this .sql file on the Database Server using the command:\r\n" );
			w.write( "-- mysql> source importMySQL.sql\r\n\r\n" );
		}
	}
