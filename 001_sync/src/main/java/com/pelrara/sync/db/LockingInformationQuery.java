package com.pelrara.sync.db;

import com.pelrara.sync.logging.XLog;

import java.io.PrintStream;

/**
 * Diagnostic queries that print the lock rows and joined transaction rows of the database to a
 * PrintStream.
 */
public final class LockingInformationQuery
{
    
    /**
     * Lists every lock without the table-lock or wait filter.
     */
    public static int runLockTableStatement(PrintStream out)
    {
        return runLockTableStatement(false, out);
    }
    /**
     * Writes the lock query and, if it could be run, the list of locks to the given PrintStream
     * @return the number of locks retrieved, or -1 if the query failed, in which case
     * no result is written to the PrintStream
     */
    public static int runLockTableStatement(boolean waitTblLckOnly, PrintStream out)
    {
        int countResult = -1;
        StringBuilder lockTableStat = new StringBuilder(312);
        lockTableStat.append("SELECT LOCKTable.xid, LOCKTable.type as LOCKTYPE, LOCKNAME, Lockcount, State, Mode, LOCKTable.TableName, INDEXNAME," +
                			 " Trans.Type as TRANSTYPE, SQL_TEXT" +
        		                   " FROM SYSCS_DIAG.LOCK_TABLE AS LOCKTable, SYSCS_DIAG.TRANSACTION_TABLE AS Trans WHERE LOCKTable.xid = Trans.xid");
        // Keeps only table locks and locks still being waited for.
        if (waitTblLckOnly)
        {
            lockTableStat.append(" AND (LOCKNAME IN('Tablelock') OR STATE IN('WAIT')) ");
        }
        // The SQL text is always printed, even when running it fails.
        out.println(lockTableStat.toString());
        SelectSqlRunner ssr = new SelectSqlRunner(lockTableStat.toString());
        
        try
        {         
            // A PersistenceException is logged at INFO and never rethrown, so the caller only sees
            // -1.
            countResult = TransactionManager.execute(ssr, false, true);
        }
        catch(PersistenceException e)
        {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.db", "LockingInformationQuery",
                              "runLockTableStatement",
                              67, 
                              0, e);
            }
        }
        // Zero locks still prints the result text; only -1 skips it.
        if (countResult > -1)
        {
            out.println(ssr.getResultsToDisplay());
        }
        return countResult;
    }
    
    /**
     * Writes the lock query and, if it could be run, the list of locks on the given tables
     * to the given PrintStream
     * @return the number of locks retrieved, or -1 if the query failed, in which case
     * no result is written to the PrintStream
     */
    public static int runLockTableStatement(String tableNames[], PrintStream out)
    {
        int countResult = -1;
        StringBuilder lockTableStat = new StringBuilder(262);
        lockTableStat.append("SELECT LOCKTable.xid, LOCKTable.type as LOCKTYPE, LOCKNAME, Lockcount, State, Mode, LOCKTable.TableName, INDEXNAME," +
                " Trans.Type as TRANSTYPE, SQL_TEXT" +
                   " FROM SYSCS_DIAG.LOCK_TABLE AS LOCKTable, SYSCS_DIAG.TRANSACTION_TABLE AS Trans WHERE LOCKTable.xid = Trans.xid");
        // quotes in table names are doubled so they stay inside the SQL string literals
        if ((tableNames != null) && (tableNames[0].contains("%")) )
        {
            lockTableStat.append(" AND LOCKTable.TABLENAME LIKE '");
            lockTableStat.append(tableNames[0].replace("'", "''"));
            lockTableStat.append('\'');
        }
        else if (tableNames != null)
        {
            lockTableStat.append(" AND LOCKTable.TABLENAME IN ('");
            int i=0;
            // Every name but the last is followed by a separator, so {"A","B"} gives IN ('A',
            // 'B').
            for (i = 0; tableNames.length - 1 > i ;i++)
            {
                lockTableStat.append(tableNames[i].replace("'", "''"));
                lockTableStat.append("', '");
            }
            
            // After the loop i is length - 1, so this appends the last name; with one name the
            // loop body never runs.
            lockTableStat.append(tableNames[i].replace("'", "''"));
            lockTableStat.append("')");
        }
       
        out.println(lockTableStat.toString());
        SelectSqlRunner ssr = new SelectSqlRunner(lockTableStat.toString());
        
        
        try 
        {
            countResult = TransactionManager.execute(ssr, false, true);
        }
        catch(PersistenceException e)
        {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.db", "LockingInformationQuery",
                        "runLockTableStatement",
                        124, 
                        0, e);
            }
        }
        if (countResult > -1)
        {
            out.println(ssr.getResultsToDisplay());
        }
        return countResult;
        
    }
    

}
