/*
 * Serves server listings for the admin API from the database: a paged and sorted list, a row
 * count, and a name lookup that always returns an empty list. getAllServers checks its query
 * parameters through Db2DaoImplUtil and runs AdminServersSelect. It then marks each server alive,
 * dead or unknown by comparing its heartbeat with the database clock minus the configured
 * heartbeat timeout. Liveness exists only after the query, so a sort on "alive" is done in memory:
 * the first sortServers overload reads direction and column from the query, and the second runs
 * the comparator sort. The exact field is instance state, written by getAllServers whenever query
 * parameters are present.
 */
package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.admin.dao.ServerDao;
import com.pelrara.sync.admin.dao.exceptions.DaoException;
import com.pelrara.sync.admin.dao.exceptions.ServerDaoException;
import com.pelrara.sync.admin.dto.Server;
import com.pelrara.sync.db.AdminServersSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectCheckPrimary;
import com.pelrara.sync.db.queries.SelectServersCount;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public class Db2ServerDaoImpl implements ServerDao
{
    /**
     * Holds the exact-match flag from the most recent call with query parameters. It is shared by
     * every call on this instance and is not reset by the null-queryParams branch, which passes
     * false directly.
     */
    private boolean exact = false;

    /**
     * Failures become ServerDaoException. PersistenceException and any other unexpected exception
     * get code 500, while a DaoException keeps its own message and error code.
     */
    @Override
    public List<Server> getAllServers(MultivaluedMap<String, String> queryParams) throws ServerDaoException
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "getAllServers", 50, 0);
        }

        List<Server> servers;

        // this is a special case in which we can't sort using the database but instead have to sort after fetching the list
        boolean sortByServerStatus = false;

        String serverHostNameColumnName = "domname";

        try
        {
            // With no parameters, the query uses the "%%" filter, default order, start and limit,
            // and exact=false. The liveness pass below is skipped, so alive keeps whatever
            // AdminServersSelect set.
            if (null == queryParams)
            {
                // Default sort values are still passed to the query
                servers = AdminServersSelect.getArray("%%", serverHostNameColumnName, Db2DaoImplUtil.validateSortOrder(null),
                        Db2DaoImplUtil.validateStartIndex(null), Db2DaoImplUtil.validateLimit(null), false);
            }
            else
            {
                String sortFields;
                if (null != queryParams.getFirst("sortFields") && !queryParams.getFirst("sortFields").isEmpty())
                {
                    sortFields = queryParams.getFirst("sortFields");
                    // special case: since we can't query the database to sort on the Server Status column, we'll have to sort after-the-fact
                    if ("alive".equalsIgnoreCase(sortFields))
                    {
                        sortByServerStatus = true;
                        sortFields = serverHostNameColumnName;
                    }
                }
                else
                {
                    sortFields = serverHostNameColumnName;
                }

                // Only the text "true", in any case, turns exact matching on; any other value or
                // an absent value means false.
                exact = "true".equalsIgnoreCase(queryParams.getFirst("exact"));

                servers = AdminServersSelect.getArray(null, Db2DaoImplUtil.validateServersVColName(sortFields),
                        Db2DaoImplUtil.validateSortOrder(queryParams.getFirst("sortOrder")), Db2DaoImplUtil.validateStartIndex(queryParams
                                .getFirst("start")), Db2DaoImplUtil.validateLimit(queryParams.getFirst("limit")), exact);

                // The configured timeout is scaled by 1000 to milliseconds to match
                // Timestamp.getTime(). Example: a value of 300 gives 300000 ms.
                int death = 1000 * Configuration.NTS_TSS_HEARTBEAT_TIMEOUT.getInt();
                for (Server server : servers)
                {
                    Timestamp databaseTime = null;
                    try
                    {
                        // The database clock, not the local clock, is the reference, and it is
                        // read again for each server in the page.
                        databaseTime = SelectCheckPrimary.getOneRow().date;
                    }
                    catch (PersistenceException e)
                    {
                        // -1 marks the status as unknown; databaseTime stays null, so the
                        // comparison below is skipped for this server.
                        server.setAlive(-1);
                    }
                    if (databaseTime != null)
                    {
                        // Example: database time 10:00:00 with a 300-second timeout gives a cutoff
                        // of 09:55:00. A heartbeat at 09:56:00 gives 1, while a heartbeat at
                        // exactly 09:55:00 is not after the cutoff and gives 0.
                        Timestamp deathTime = new Timestamp(databaseTime.getTime() - death);
                        if (server.retrieveHeart_beat().after(deathTime))
                        {
                            server.setAlive(1);
                        }
                        else
                        {
                            server.setAlive(0);
                        }
                    }
                }

                // Only the page already fetched is reordered, so the status order holds within
                // that page, not across the whole table.
                if (sortByServerStatus)
                    sortServers(queryParams, servers);
            }
        }
        catch (PersistenceException e)
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "getAllServers", 123, 0,
                        "SQL error occured while fetching servers from the database: ", e);
            }

            ServerDaoException ude = new ServerDaoException(e);
            ude.setErrCode(500);
            throw ude;

        }
        catch (DaoException e)
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "getAllServers", 130, 0,
                        "Syntax error occurred: ", e);
            }

            ServerDaoException ude = new ServerDaoException(e.getMessage(), e);
            ude.setErrCode(e.getErrCode());
            throw ude;

        }

        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "getAllServers", 137, 0,
                        "Error while preparing list of servers: ", e);
            }

            ServerDaoException dde = new ServerDaoException(e);
            dde.setErrCode(500);
            throw dde;
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "getAllServers", 142, 0);
        }

        return servers;
    }

    /**
     * Sorts a list of servers before returning them
     * @param queryParams contains the sorting information
     * @param servers list of servers that needs to be sorted
     */
    private void sortServers(MultivaluedMap<String, String> queryParams, List<Server> servers) throws Exception
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "sortServers", 149, 0);
        }

        // Defaults are ASC and domname, used when a key is absent. Only the exact uppercase values
        // ASC and DESC sort; any other value leaves the list in query order. DESC sorts ascending
        // and then reverses, which moves null entries from first to last.
        String sortOrder = "ASC";
        String columnName = "domname";

        if (null != queryParams)
        {
            if (queryParams.containsKey("sortOrder"))
            {
                sortOrder = queryParams.getFirst("sortOrder");
            }

            if (queryParams.containsKey("sortFields"))
            {
                columnName = queryParams.getFirst("sortFields");
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "sortServers", 166, 0,
                    "Sorting servers in " + sortOrder + " order by columname =  " + columnName);
        }

        if ("ASC".equals(sortOrder))
        {
            sortServers(columnName, servers);
        }
        else if ("DESC".equals(sortOrder))
        {
            sortServers(columnName, servers);
            Collections.reverse(servers);
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "sortServers", 177, 0);
        }
    }

    /**
     * Sorts the servers based on the columnName
     * @param columnName name of the db column based on which the servers needs to be sorted
     * @param servers list of servers that needs to be sorted
     */
    private void sortServers(final String columnName, List<Server> servers)
    {
        try
        {
            // Null servers sort before non-null ones. With column "alive", the status numbers are
            // compared as strings. A null column compares host names ignoring case, with null
            // names first. For any other non-null column, every non-null pair compares equal, so
            // the stable sort leaves the existing order. A sort exception is only logged at INFO.
            Collections.sort(servers, new Comparator<Server>()

            {
                @Override
                public int compare(Server f, Server s)
                {
                    if (null == f)
                    {
                        if (null == s)
                        {
                            return 0;
                        }
                        else
                        {
                            return -1;
                        }

                    }
                    else if (null == s)
                    {
                        return 1;
                    }

                    if (null != columnName)
                    {
                        if ("alive".equals(columnName))
                        {
                            // String comparison still orders the three status values numerically:
                            // "-1" < "0" < "1", because '-' sorts before the digits. Ascending
                            // order is therefore unknown, dead, alive.
                            return Integer.toString(f.getAlive()).compareTo(Integer.toString(s.getAlive()));
                        }
                    }
                    else
                    {
                        if (null == f.getDomName())
                        {
                            if (null == s.getDomName())
                            {
                                return 0;
                            }
                            else
                            {
                                return -1;
                            }

                        }
                        else if (null == s.getDomName())
                        {
                            return 1;
                        }
                        return f.getDomName().compareToIgnoreCase(s.getDomName());
                    }
                    return 0;
                } // compare
            });
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "sortServers", 236, 0,
                        "Exception sorting servers, so the servers will be left unsorted", e);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.admin.dao.ServerDao#getServersMaxRows()
     */
    @Override
    public long getServersMaxRows()
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "getServersMaxRows", 243, 0);
        }

        try
        {
            // Counts every row through the "%" filter; callers must treat a return of -1 as
            // failure, not as a count.
            return SelectServersCount.getOneRow("%").count;
        }
        catch (DBConnectionsAllUsedException e)
        {
            // Connection-pool exhaustion is logged at INFO, while other persistence errors are
            // logged at SEVERE; both return -1.
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "getServersMaxRows", 250, 0, e);
            }

            return -1;

        }
        catch (PersistenceException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "getServersMaxRows", 255, 0, e);
            }
            return -1;
        }
    }

    /* (non-Javadoc)
     * @see com.pelrara.sync.admin.dao.ServerDao#findWhereServernameEquals(java.lang.String)
     */
    @Override
    public List<Server> findWhereServernameEquals(String servername) throws ServerDaoException
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "findWhereServernameEquals", 264, 0);
        }

        // Always returns a new empty mutable list; servername is ignored and the lookup is only
        // noted at FINEST.
        List<Server> servers = new ArrayList<Server>();

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", Db2ServerDaoImpl.class.getSimpleName(), "findWhereServernameEquals", 265, 0,
                    "The method findWhereServernameEquals is not supported!");
        }

        return servers;
    }
}
