/*
 * Takes an exclusive lock on a named table using the syntax of the database in use, and releases
 * MySQL table locks. Each statement runs through TransactionManager, and any PersistenceException
 * is logged at INFO rather than rethrown.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.logging.XLog;

import java.util.Locale;

public final class LockTable
{
	// Disallow instance creation
	private LockTable()
	{
		super();
	}

	/**
	 * Unlocks all tables on a MySQL database
	 */
	public static void unlock()
	{
		// Only MySQL gets an explicit release here; on other databases this method does nothing.
		if(TransactionManager.isMySQL())
		{
			String sql = "UNLOCK TABLES";
			try
			{
				TransactionManager.execute(new com.pelrara.sync.db.UpdateSqlRunner(sql), false, false);
			}
			catch(PersistenceException pe)
			{
				if (XLog.isLoggable(XLog.INFO))
				{
					XLog.zIMPLinfo("com.pelrara.sync.db", "LockTable",
											   "unlock", 37, 0, pe);
				}
			}
		}
	}

	public static void execute(String tablename)
	{
		String sql;
		// Lowercased with a fixed locale so the result does not depend on the default locale.
		String mangledName = tablename.toLowerCase(Locale.ENGLISH);
		if (TransactionManager.isSqlServer())
		{
			// SQL Server has no LOCK TABLE statement, so a SELECT with the TABLOCKX hint takes the
			// exclusive table lock instead.
			sql = "SELECT COUNT(*) FROM "+ mangledName +" WITH (TABLOCKX)";
			try
			{
				TransactionManager.execute(new SelectSqlRunner(sql), false, false);
			}
			catch(PersistenceException pe)
			{
				if (XLog.isLoggable(XLog.INFO))
				{
					XLog.zIMPLinfo("com.pelrara.sync.db", "LockTable",
											   "execute", 58, 0, pe);
				}
			}
		}
		else if(TransactionManager.isMySQL())
		{
			sql = "LOCK TABLES "+ mangledName +" WRITE";
			try
			{
				TransactionManager.execute(new com.pelrara.sync.db.UpdateSqlRunner(sql), false, false);
			}
			catch(PersistenceException pe)
			{
				if (XLog.isLoggable(XLog.INFO))
				{
					XLog.zIMPLinfo("com.pelrara.sync.db", "LockTable",
											   "execute", 70, 0, pe);
				}
			}
		}
		else 
		{
			// Any database that is neither SQL Server nor MySQL gets the LOCK TABLE ... IN
			// EXCLUSIVE MODE form.
			sql = "LOCK TABLE "+ mangledName +" IN EXCLUSIVE MODE"; 
			try
			{
				TransactionManager.execute(new com.pelrara.sync.db.UpdateSqlRunner(sql), false, false);
			}
			catch(PersistenceException pe)
			{
				if (XLog.isLoggable(XLog.INFO))
				{
					XLog.zIMPLinfo("com.pelrara.sync.db", "LockTable",
											   "execute", 82, 0, pe);
				}
			}			
		}
	}
	
}
