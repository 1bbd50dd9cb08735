/*
 * Counts one organisation's devices whose username matches a LIKE pattern and whose chosen date
 * column lies in a time window. Part of the SQL text is built separately for each database type.
 * The static helpers create an instance with the bound values and call createDynamicSqlString to
 * fill d_SQL from the s_SQL template. Only then do they run it through TransactionManager, since
 * getSqlString returns d_SQL. buildResultRowObject turns each row into a ResultRow holding
 * COUNT(*), and nextRow walks the results afterwards.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class SelectDeviceCountByDateTime extends AbstractListSelectStatement<SelectDeviceCountByDateTime.ResultRow> {

    protected String getSqlString() {
        return d_SQL;
    }
    /**
     * Placeholders are filled by text replacement, not binding: {5} becomes the uppercased column,
     * {3} and {4} the >= and <= operators, and {1} and {2} the window start and end. Example on
     * MySQL with field last_sync_time, query 7, timeFactor DAY and no dates: LAST_SYNC_TIME >=
     * DATE_ADD(utc_timestamp(6),INTERVAL -7 DAY) AND LAST_SYNC_TIME <= utc_timestamp(6).
     */
    private static final String s_SQL = "SELECT COUNT(*) FROM device " + "WHERE UPPER(USERNAME) LIKE UPPER(?) AND "
                + "{5} {3} {1} AND " + "{5} {4} {2} AND "
                + "DELETION_STATE!=? AND ORGID=?";
    private String                                              d_SQL;

    public final static class ResultRow implements Cloneable {
        public long count;

        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return "count=" + count;
        }

        public ResultRow copy() {
            try {
                return (ResultRow) this.clone();
            }
            catch (CloneNotSupportedException x) {
                return null;
            }
        }
    } // ResultRow

    /**
     * COUNT(*) is the only column and is read by position; a null ResultSet yields null instead of
     * a row.
     */
    protected ResultRow buildResultRowObject(ResultSet rs)
                                             throws SQLException {
        ResultRow rrow = new ResultRow();

        if (null == rs) {
            return null;
        }

        rrow.count = rs.getLong(1);
        return rrow;
    }

    /**
     * COUNT(*) with no GROUP BY returns exactly one row, so this returns that row, or null only if
     * the result list is empty.
     */
    public static ResultRow getOneRow(String username, String query,
                                      String field, String timefactor,
                                      String fromdate, String todate,
                                      int deletion_state, long orgID)
                                                                     throws PersistenceException {

        SelectDeviceCountByDateTime q = new SelectDeviceCountByDateTime(
                                                                        username,
                                                                        deletion_state,
                                                                        orgID);
        q.createDynamicSqlString(query, field, timefactor, fromdate, todate);
        TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT
                    .getBoolean(), true);
        return q.nextRow();
    } // getOneRow

    public static ResultRow[] getArray(String username, String query,
                                       String field, String timefactor,
                                       String fromdate, String todate,
                                       int deletion_state, long orgID)
                                                                      throws PersistenceException {
        List<ResultRow> v = getArrayList(username, query, field, timefactor,
                                         fromdate, todate, deletion_state,
                                         orgID);
        return v.toArray(new ResultRow[v.size()]);
    } // getArray

    public static List<ResultRow> getArrayList(String username,
                                                         String query,
                                                         String field,
                                                         String timefactor,
                                                         String fromdate,
                                                         String todate,
                                                         int deletion_state,
                                                         long orgID)
                                                                     throws PersistenceException {
        SelectDeviceCountByDateTime q = new SelectDeviceCountByDateTime(
                                                                        username,
                                                                        deletion_state,
                                                                        orgID);
        q.createDynamicSqlString(query, field, timefactor, fromdate, todate);

        TransactionManager.execute(q, Configuration.NTS_DB_AUTO_COMMIT
                    .getBoolean(), true);
        return q.getResults();
    }

    /**
     * Uses the configured auto-commit flag. d_SQL must already be set, and only
     * createDynamicSqlString assigns it.
     */
    public void execute() throws PersistenceException {
        TransactionManager.execute(this, Configuration.NTS_DB_AUTO_COMMIT
                    .getBoolean(), true);
    } // execute

    //
    // instance methods and data members
    //
    private final String m_username;
    private final int    m_deletion_state;
    private final long   m_orgID;

    public SelectDeviceCountByDateTime(String username, int deletion_state,
                                       long orgID) {
        m_username = username;
        m_deletion_state = deletion_state;
        m_orgID = orgID;
    }

    protected void setParameters(PreparedStatement d_PreparedStatement)
                                                                       throws SQLException {

        // UPPER on both sides makes the LIKE match case-insensitive, and % or _ in username act as
        // wildcards. Indexes follow the ? order in s_SQL: username, then the excluded deletion
        // state, then the org id.
        d_PreparedStatement.setString(1, m_username);
        d_PreparedStatement.setInt(2, m_deletion_state);
        d_PreparedStatement.setLong(3, m_orgID);

    }

    /**
     * Created on the first nextRow call and then kept, so later calls step through the same result
     * list one row at a time and return null after the last.
     */
    private Iterator<ResultRow> s_it = null;

    public ResultRow nextRow() {
        if (null == s_it) {
            s_it = getResults().iterator();
        }

        if (false == s_it.hasNext()) {
            return null;
        }

        return s_it.next();
    } // nextRow

    /**
     * 
     * @param query - the time period in weeks, days, hours, min, ...
     * @param field - the column for date comparison - last_sync_time,
     *            modification_time, ....
     * @param timeFactor - week, day, hour ...
     * @param fromDate - from date value
     * @param endDate - end date value
     * @return the sql
     */
    private String createDynamicSqlString(String query, String field,
                                          String timeFactor, String fromDate,
                                          String endDate) {

        String operator1 = ">=";
        String operator2 = "<=";
        // set the endDate: if the endDate is not set, set current time to the
        // end date
        if ((null == endDate) || (endDate.isEmpty())) {
            if (TransactionManager.isSqlServer()) {
                endDate = "GETUTCDATE()";
            }
            else if (TransactionManager.isMySQL()) {
                endDate = "utc_timestamp(6)";
            }
            else {
                endDate = "CURRENT TIMESTAMP - CURRENT TIMEZONE";
            }
        }
        // A relative start is built only when fromDate is null and query is non-empty; an empty
        // but non-null fromDate is kept as is. query and timeFactor go into the SQL text
        // unchanged. If fromDate stays null, the later replace throws NullPointerException, so
        // callers must pass either a start date or a non-empty query.
        if ((null == fromDate) && (null != query) && (!query.isEmpty())) {

            if (TransactionManager.isSqlServer()) {
                fromDate = "DATEADD({1},-{2},GETUTCDATE())";
                fromDate = fromDate.replace("{1}", timeFactor).replace("{2}",
                                                                       query);
            }
            else if (TransactionManager.isMySQL()) {
                fromDate = "DATE_ADD(utc_timestamp(6),INTERVAL -{2} {1})";
                fromDate = fromDate.replace("{1}", timeFactor).replace("{2}",
                                                                       query);
            }
            else {
                // The fallback subtracts a labeled duration; for query 7 and timeFactor DAY it
                // gives CURRENT TIMESTAMP - CURRENT TIMEZONE-7 DAY.
                fromDate = "CURRENT TIMESTAMP - CURRENT TIMEZONE" + "-" + query + " " + timeFactor;
            }
        }

        // Locale.ENGLISH keeps the uppercased column name independent of the default locale, whose
        // rules, such as the Turkish dotted i, could change letters. field must not be null.
        d_SQL = s_SQL.replace("{1}", fromDate).replace("{2}", endDate).replace("{3}", operator1).replace("{4}", operator2)
                     .replace("{5}", field.toUpperCase(Locale.ENGLISH));
        return d_SQL;
    }

}
