/*
 * Checks a failover database over its own JDBC connection, opened directly from the given URL and
 * properties rather than through the transaction manager. It reads the schema version with the
 * SelectVersion query and, only when that equals DBSchemaConstants.CURRENTVERSION, runs
 * IndexChecker.checkIndexesAndConstraints on the same connection. Success is announced through
 * MainTask's console message; a version mismatch, a missing version row or an exception ends in a
 * logged validation failure instead. As a Runnable it does all its work in run and reports only
 * through logging and the console.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.db.queries.SelectVersion;
import com.pelrara.sync.db.schema.IndexChecker;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.logging.XLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

public class ValidateFailoverDatabase implements Runnable {

	private final String databaseURL;
	private final Properties connectionProps;

	public ValidateFailoverDatabase(String dbURL, Properties connProps) 
	{
		this.databaseURL = dbURL;
		this.connectionProps = connProps;
	}
	
	public void run() 
	{
		if (XLog.isLoggable(XLog.FINE)) 
		{
			XLog.zIMPLfine("com.pelrara.sync.db", "ValidateFailoverDatabase", "run", 50, 0, "Performing validation of failover database " + this.databaseURL);
		}

		// Set only after the version matches and the index check returns without throwing, so
		// every other path falls through to the failure log at the end.
		boolean databaseValidated = false;
		
		try 
		{
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet results = null;
			
			try 
			{
				connection = DriverManager.getConnection(this.databaseURL, this.connectionProps);
				SQLWarning sqlWarn = connection.getWarnings();
	
				// Warnings on the new connection are logged but do not stop validation.
				if (sqlWarn != null)
					if (XLog.isLoggable(XLog.WARNING)) 
					{
						XLog.zIMPLwarning("com.pelrara.sync.db", "ValidateFailoverDatabase", "run", 65, 0, "SQL Warning encountered verifying failover database " + this.databaseURL, sqlWarn);
					}
				
				// Auto-commit is on, so the read-only queries need no explicit commit.
				connection.setAutoCommit(true);
	
				statement = connection.prepareStatement(new SelectVersion().getSqlString());
				results = statement.executeQuery();
				
				// Only the first row's MAXVERSION is read; an empty result is treated as a missing
				// schema version.
				if (results.next()) 
				{
					String maxVersion = results.getString("MAXVERSION");
					if (DBSchemaConstants.CURRENTVERSION.toString().equals(maxVersion)) 
					{
						if (XLog.isLoggable(XLog.FINE)) 
						{
							XLog.zIMPLfine("com.pelrara.sync.db", "ValidateFailoverDatabase", "run", 77, 0, "Schema version is current for failover database " + this.databaseURL);
						}
						
						results.close();
						statement.close();
						
						// Nulled after closing so the finally block does not close them a second
						// time.
						results = null;
						statement = null;
						
						IndexChecker.checkIndexesAndConstraints(connection);
						
						databaseValidated = true;
						
					} 
					else 
					{
						if (XLog.isLoggable(XLog.SEVERE)) 
						{
							XLog.zIMPLerror("com.pelrara.sync.db", "ValidateFailoverDatabase", "run", 90, 0, "Failover database version " + maxVersion + " does not match current version " + DBSchemaConstants.CURRENTVERSION.toString() + "." + "  This may be expected during a schema upgrade.");
						}
					}
				} 
				else 
				{
					if (XLog.isLoggable(XLog.SEVERE)) 
					{
						XLog.zIMPLerror("com.pelrara.sync.db", "ValidateFailoverDatabase", "run", 97, 0, "Failover database is missing schema version, schema may be incomplete: " + this.databaseURL);
					}
				}
						
			} 
			catch (Exception ex) 
			{
				// Any failure while connecting, querying or checking indexes is logged here and
				// leaves the database unvalidated.
				if (XLog.isLoggable(XLog.SEVERE)) 
				{
					XLog.zIMPLerror("com.pelrara.sync.db", "ValidateFailoverDatabase", "run", 103, 0, ex);
				}
			}
			finally
			{
				if (results != null) { results.close(); }
				if (statement != null)  { statement.close(); }
				if (connection != null) { connection.close(); }
			}
		} 
		catch (SQLException se) 
		{
			// Catches SQLExceptions thrown while closing resources in the inner finally block.
			if (XLog.isLoggable(XLog.SEVERE)) 
			{
				XLog.zIMPLerror("com.pelrara.sync.db", "ValidateFailoverDatabase", "run", 123, 0, se);
			}
		}
		
		if (databaseValidated) 
		{
			 MainTask.getInstance().consoleMessage("Validation succeeded for failover database " + this.databaseURL);
		}
		else 
		{
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "ValidateFailoverDatabase", "run", 132, 0, "Validation failed for failover database " + this.databaseURL);
			}
		}
		
	}
}
