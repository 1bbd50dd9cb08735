/*
 * Finds device rows whose ACCOUNT_ID has no match in account, and returns each distinct account
 * and device pair as a ResultRow with a long and a String. Each static helper creates an instance,
 * calls the inherited executeStatement with the auto-commit setting and true, and reads through
 * getResults() or the lazy nextRow(). The EnterpriseMigration variants swap the thread's default
 * executor around the run and restore it in finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectOrphanedDevices extends AbstractListSelectStatement<SelectOrphanedDevices.ResultRow>
{
    /**
     * DISTINCT applies to the pair, so rows (7,"a"), (7,"a") and (7,"b") give two rows, and
     * account ID 7 appears in both.
     */
    private static final String s_SQL = "SELECT DISTINCT ACCOUNT_ID,DEVICEID FROM device WHERE ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DISTINCT ACCOUNT_ID,DEVICEID from @tab(DEVICE)where ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");

    public String getSqlString()
    {
        return s_SQL;
    }

    private Iterator<ResultRow> s_it;

    /**
     * copy() is shallow: ACCOUNTID is copied, and deviceid refers to the same String.
     */
    public static final class ResultRow implements Cloneable
    {
        public long ACCOUNTID;
        public String deviceid;

        public String toString()
        {
            // A newline separates the fields, so the text spans two lines.
            return (new StringBuffer()).append("ACCOUNTID=").append(ACCOUNTID).append("\ndeviceid=").append(deviceid).toString();
        }

        public ResultRow copy()
        {
            try
            {
                return (ResultRow)clone();
            }
            catch(CloneNotSupportedException _ex)
            {
                return null;
            }
        }

        public ResultRow()
        {
        }
    }


    protected void setParameters(PreparedStatement preparedstatement)
        throws SQLException
    {
    }

    protected ResultRow buildResultRowObject(ResultSet resultset)
        throws SQLException
    {
        ResultRow resultrow = new ResultRow();
        // A null result set returns null, and the row built above is discarded.
        if(null == resultset)
            return null;
        resultrow.ACCOUNTID = resultset.getLong(1);
        // getString returns null for an SQL NULL DEVICEID, while getLong above gives 0.
        resultrow.deviceid = resultset.getString(2);
        return resultrow;
    }

    public static ResultRow getOneRow()
        throws PersistenceException
    {
        SelectOrphanedDevices selectorphaneddevices = new SelectOrphanedDevices();
        selectorphaneddevices.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // Returns the first pair only, or null when no device is orphaned.
        return selectorphaneddevices.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
        // Installed before construction and removed in finally, so a failing execute does not
        // leave this thread's later statements on the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedDevices selectorphaneddevices = new SelectOrphanedDevices();
        try
        {
            selectorphaneddevices.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return selectorphaneddevices.nextRow();
    }

    public static ResultRow[] getArray()
        throws PersistenceException
    {
        // Goes through getArrayList, so no migration executor is involved.
        List<ResultRow> list = getArrayList();
        return list.toArray(new ResultRow[list.size()]);
    }

    public static List<ResultRow> getArrayList()
        throws PersistenceException
    {
        SelectOrphanedDevices selectorphaneddevices = new SelectOrphanedDevices();
        selectorphaneddevices.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return selectorphaneddevices.getResults();
    }

    public void execute()
        throws PersistenceException
    {
        // Lets a kept instance be executed and then drained by nextRow.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectOrphanedDevices selectorphaneddevices = new SelectOrphanedDevices();
        try
        {
            selectorphaneddevices.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return selectorphaneddevices.getResults();
    }

    public SelectOrphanedDevices()
    {
        s_it = null;
    }

    public ResultRow nextRow()
    {
        // Created once; each later call advances the same iterator and returns null after the last
        // pair.
        if(s_it == null)
            s_it = getResults().iterator();
        if(!s_it.hasNext())
            return null;
        else
            return s_it.next();
    }



}
