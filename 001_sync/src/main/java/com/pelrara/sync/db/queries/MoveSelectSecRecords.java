/*
 * Fetches every security record of one user from the sec_records table, thirteen columns per row,
 * into ResultRow objects. The user id is given at construction, kept in a final field and bound as
 * the only query parameter in setParameters, so each statement instance serves exactly one user.
 * Static helpers create the statement, execute it and return the list, an array or the first row.
 * Their MoveManager and EnterpriseMigration variants wrap that work in setting and resetting the
 * thread default statement executer. nextRow then steps through the collected records one call at
 * a time.
 */
package com.pelrara.sync.db.queries;

import java.util.Iterator;

public final class MoveSelectSecRecords extends com.pelrara.sync.db.AbstractListSelectStatement<MoveSelectSecRecords.ResultRow> {
    /**
     * Numeric fields are primitives, so a SQL NULL in those columns arrives as 0, because JDBC
     * getShort and getLong return 0 for NULL. String fields hold null instead. Callers therefore
     * cannot tell a stored 0 from a missing value.
     */
    public static final class ResultRow implements Cloneable {
        public String deviceId;
        public String smsAddress;
        public String nonce;
        public short securityAppFlag;
        public long creationTime;
        public long requestTime;
        public long executionTime;
        public short securityAppFailed;
        public short securityReason;
        public String requester;
        public short approvalFlag;
        public String approver;
        public long approvalTime;

        /**
         * Prints one field per line, labelled with the field names of this class rather than the
         * column names.
         */
        public String toString() {
            return "deviceId=" + deviceId +
                   "\nsmsAddress=" + smsAddress +
                   "\nnonce=" + nonce +
                   "\nsecurityAppFlag=" + securityAppFlag +
                   "\ncreationTime=" + creationTime +
                   "\nrequestTime=" + requestTime +
                   "\nexecutionTime=" + executionTime +
                   "\nsecurityAppFailed=" + securityAppFailed +
                   "\nsecurityReason=" + securityReason +
                   "\nrequester=" + requester +
                   "\napprovalFlag=" + approvalFlag +
                   "\napprover=" + approver +
                   "\napprovalTime=" + approvalTime;
        }

        /**
         * A shallow clone through Object.clone; the strings are shared, which is harmless because
         * String is immutable. The null return could only follow a CloneNotSupportedException,
         * which implementing Cloneable prevents.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) this.clone();
            } catch (CloneNotSupportedException e) {
            }

            return null;
        }
    }

    /**
     * The order of this select list fixes the indexes read in buildResultRowObject, so adding,
     * removing or reordering a column means renumbering every getter after it. The single
     * placeholder takes the user id.
     */
    private static final String s_SQL = "SELECT DEVICE_ID,SMS_ADDRESS,NONCE,SECURITY_APP_FLAG,CREATION_TIME,REQUEST_TIME,EXECUTION_TIME,SECURITY_APP_FLAG_FAILED,SECURITY_REASON_CODE,REQUESTER_ID,APPROVAL_FLAG,APPROVER_ID,APPROVAL_TIME FROM sec_records WHERE USER_ID=?";

    protected String getSqlString() {
        return s_SQL;
    }

    /**
     * Set once in the constructor and bound unchanged on every execution of this instance.
     */
    private final String m_userId;

    public MoveSelectSecRecords(String p_userId) {
        m_userId = p_userId;
    }

    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        // Index 1 matches the only placeholder in the SQL text.
        statement.setString(1, m_userId);
    }

    protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
        ResultRow rrow = new ResultRow();

        // As in the other row builders, a null result set gives null and the freshly made row is
        // discarded.
        if (null == rs) {
            return null;
        }

        rrow.deviceId = rs.getString(1);
        rrow.smsAddress = rs.getString(2);
        rrow.nonce = rs.getString(3);
        rrow.securityAppFlag = rs.getShort(4);
        rrow.creationTime = rs.getLong(5);
        rrow.requestTime = rs.getLong(6);
        rrow.executionTime = rs.getLong(7);
        // Field names differ from column names from here on: SECURITY_APP_FLAG_FAILED feeds
        // securityAppFailed and SECURITY_REASON_CODE feeds securityReason.
        rrow.securityAppFailed = rs.getShort(8);
        rrow.securityReason = rs.getShort(9);
        // REQUESTER_ID and APPROVER_ID land in requester and approver as strings.
        rrow.requester = rs.getString(10);
        rrow.approvalFlag = rs.getShort(11);
        rrow.approver = rs.getString(12);
        rrow.approvalTime = rs.getLong(13);

        return rrow;
    }

    /**
     * Returns the first record only, or null if the user has none; the other records of a user
     * with several are lost, so getArrayList is the call when all are needed.
     */
    public static ResultRow getOneRow(String p_userId) throws com.pelrara.sync.db.PersistenceException {
        MoveSelectSecRecords ps = new MoveSelectSecRecords(p_userId);

        ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return ps.nextRow();
    }

    public static ResultRow[] getArray(String p_userId) throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v = getArrayList(p_userId);

        // Sized from the list, so 4 records for the user give a 4-element array.
        return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayList(String p_userId) throws com.pelrara.sync.db.PersistenceException {
        MoveSelectSecRecords ps = new MoveSelectSecRecords(p_userId);

        ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return ps.getResults();
    }


    public void execute() throws com.pelrara.sync.db.PersistenceException {
        // Uses the configured auto-commit flag, while executeMoveManager and
        // executeEnterpriseMigration pass true as the first argument regardless of configuration.
        executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public void executeMoveManager() throws com.pelrara.sync.db.PersistenceException {
        try {
            // The executer is set inside the try, so the finally reset also runs if
            // executeStatement throws.
            com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(com.pelrara.sync.db.MoveManagerStatementExecuter.getExecuter());
            executeStatement(true, false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static ResultRow[] getArrayMoveManager(String p_userId) throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v;

        try {
            // getArrayList runs under the MoveManager executer only because it is called between
            // the set and the reset.
            com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(com.pelrara.sync.db.MoveManagerStatementExecuter.getExecuter());

            v = getArrayList(p_userId);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayListMoveManager(String p_userId) throws com.pelrara.sync.db.PersistenceException {
        // Unlike getArrayMoveManager, the default is set before the try and the statement is built
        // outside it; getResults is read after the reset.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(com.pelrara.sync.db.MoveManagerStatementExecuter.getExecuter());
        MoveSelectSecRecords ps = new MoveSelectSecRecords(p_userId);

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.getResults();
    }

    public static ResultRow getOneRowMoveManager(String p_userId) throws com.pelrara.sync.db.PersistenceException {
        // Pairs the executer set and reset in the same way as getArrayListMoveManager, but returns
        // only the first record, or null.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(com.pelrara.sync.db.MoveManagerStatementExecuter.getExecuter());
        MoveSelectSecRecords ps = new MoveSelectSecRecords(p_userId);

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.nextRow();
    }

    public void executeEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
        try {
            // Each call builds a new EnterpriseMigrationStatementExecutor, whereas the MoveManager
            // form obtains its executer through getExecuter.
            com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
            executeStatement(true, false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static ResultRow[] getArrayEnterpriseMigration(String p_userId) throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v;

        try {
            com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());

            // Delegates to getArrayList, so the user id is bound exactly as in the plain path;
            // only the executer differs.
            v = getArrayList(p_userId);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration(String p_userId) throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        MoveSelectSecRecords ps = new MoveSelectSecRecords(p_userId);

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.getResults();
    }

    public static ResultRow getOneRowEnterpriseMigration(String p_userId) throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        MoveSelectSecRecords ps = new MoveSelectSecRecords(p_userId);

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.nextRow();
    }

    private Iterator<ResultRow> s_it = null;

    /**
     * Acts as a cursor over the results: the first call makes the iterator, and each later call
     * yields the next record. With 2 records the calls return record 1, record 2, null, null.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}
