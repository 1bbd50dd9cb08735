package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;

import java.util.Iterator;

/**
 * Reads the newest end-to-end latency sample per receive queue from the Q Replication apply
 * monitor table; the query takes no parameters.
 */
public final class GetQREPEndToEndLatency extends AbstractListSelectStatement<GetQREPEndToEndLatency.ResultRow>{

// This is the SQL string that will be executed on the database. 
// Be sure to use ?'s to mark parameter locations if parameters are used.
private static final String s_SQL = "SELECT MONITOR_TIME,RECVQ,END2END_LATENCY FROM ASN.IBMQREP_APPLYMON C1 WHERE MONITOR_TIME=(SELECT MAX(MONITOR_TIME)FROM ASN.IBMQREP_APPLYMON C2 WHERE C2.RECVQ=C1.RECVQ)";

/**
 * @return Returns the sql string to be executed on the db.
 */
@Override
public java.lang.String getSqlString() {
	return s_SQL;
}


// The table name isn't fully qualified in the SQL statement.
// Often there's a SCHEMA that needs to be specified as well.  For databases that don't
// fully qualify their table names, there needs to be a way we can figure out the table name.

private static final String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select MONITOR_TIME,RECVQ,END2END_LATENCY from @schema(ASN)ibmqrep_applymon where MONITOR_TIME in(select MAX(MONITOR_TIME)from @schema(ASN)ibmqrep_applymon c2 group by RECVQ)");


// A class which holds a single row of results.

public static final class ResultRow implements Cloneable {

// These are the members of the class.  They are loaded via JDBC getter methods
// in the buildResultRowObject method.
public java.sql.Timestamp monitorTime;
public String recvQ;
public int latency;

@Override
public java.lang.String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("monitorTime=");
	sb.append(monitorTime);
	sb.append("\nrecvQ=");
	sb.append(recvQ);
	sb.append("\nlatency=");
	sb.append(latency);
	return sb.toString();
}

public ResultRow copy() {
	try {
		return (ResultRow)clone();
	} catch (CloneNotSupportedException e) {
		// Unreachable in practice because ResultRow implements Cloneable; the clone is shallow and
		// shares the Timestamp object.
		return null;
	}
}
}
/**
 * This is where the row of results from the JDBC ResultSet object is inserted into a ResultRow object.
 */
@Override
protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
	ResultRow rrow = new ResultRow();
	if (null == rs) {
		return null;
	}
	// The timestamp is read with the calendar for this table's name, so its time zone matches how
	// the table stores times rather than the JVM default.
	rrow.monitorTime = rs.getTimestamp(1,com.pelrara.sync.db.SqlCalendarUtils.getCalendarInstanceForTable(tableName));
	rrow.recvQ = rs.getString(2);
	// An SQL NULL latency comes back as 0.
	rrow.latency = rs.getInt(3);
	return rrow;
}

/**
 * Returns only the first row, and the SQL has no ORDER BY, so which queue it belongs to is not
 * fixed; null when the table is empty.
 */
public static ResultRow getOneRow() throws com.pelrara.sync.db.PersistenceException {
        GetQREPEndToEndLatency q= new GetQREPEndToEndLatency();
	q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.nextRow();
}

public static ResultRow getOneRowEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
		// The migration executor applies only while this thread runs the statement; the finally
		// block resets it on every path, including exceptions.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
			
                GetQREPEndToEndLatency q= new GetQREPEndToEndLatency();
		try {
			q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	    
		return q.nextRow();
	
}

public static ResultRow[] getArray() throws com.pelrara.sync.db.PersistenceException {
	java.util.List<ResultRow> v = getArrayList();
	// An empty result gives a zero-length array, never null.
	return v.toArray(new ResultRow[v.size()]);
}

public static java.util.List<ResultRow> getArrayList() throws com.pelrara.sync.db.PersistenceException {
	GetQREPEndToEndLatency q = new GetQREPEndToEndLatency();
	q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.getResults();
}

public void execute() throws com.pelrara.sync.db.PersistenceException {
	executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
}

public static java.util.List<ResultRow> getArrayListEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
	com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		
        GetQREPEndToEndLatency q= new GetQREPEndToEndLatency();
	try {
		q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	} finally {
		com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
	}
        
	return q.getResults();

}


// Iterator over the results, created on the first call to nextRow.
	
private Iterator<ResultRow> s_it = null;


/**
 * This query has no parameters, so nothing is set on the prepared statement.
 */
@Override
protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
{ }

}


/**
 * Lazily builds the iterator over the results on the first call and returns null once exhausted;
 * not safe for concurrent callers on one instance.
 */
public ResultRow nextRow(){
    if (s_it==null){
    	java.util.List<ResultRow> v = getResults();
    	s_it = v.iterator();
    }
    if (!s_it.hasNext())
    	return null;
    else
    	 return s_it.next();
}
}
