package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;

import java.util.Iterator;

/**
 * Lists Q Replication target subscriptions whose STATE is anything other than 'A'; an empty result
 * means every subscription is in state 'A'.
 */
public final class GetQREPStateInfo extends AbstractListSelectStatement<GetQREPStateInfo.ResultRow>{

// This is the SQL string that will be executed on the database. 
// Be sure to use ?'s to mark parameter locations if parameters are used.
private static final String s_SQL = "SELECT SUBNAME,STATE FROM ASN.IBMQREP_TARGETS WHERE STATE<>'A'";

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

private static final String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select subname,state from @schema(ASN)ibmqrep_targets where state<>'A'");


// A class which holds a single row of results.

public static final class ResultRow implements Cloneable {

// These are the members of the class.  They are loaded via JDBC getter methods
// in the buildResultRowObject method.
public String subName;
public String state;

@Override
public java.lang.String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("subName=");
	sb.append(subName);
	sb.append("\nstate=");
	sb.append(state);
	return sb.toString();
}

public ResultRow copy() {
	try {
		return (ResultRow)clone();
	} catch (CloneNotSupportedException e) {
		// Unreachable in practice because ResultRow implements Cloneable; the copy is shallow.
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
	// Both columns are read as strings; a NULL value stays null.
	rrow.subName = rs.getString(1);
	rrow.state = rs.getString(2);
	return rrow;
}

/**
 * Returns the first listed subscription or null when there is none, so a null result means no
 * subscription outside state 'A'.
 */
public static ResultRow getOneRow() throws com.pelrara.sync.db.PersistenceException {
        GetQREPStateInfo q= new GetQREPStateInfo();
	q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.nextRow();
}

public static ResultRow getOneRowEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
		// The migration executor is set as the thread default for the statement and reset in
		// finally, whether or not execution throws.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
			
                GetQREPStateInfo q= new GetQREPStateInfo();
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
	GetQREPStateInfo q = new GetQREPStateInfo();
	q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	return q.getResults();
}

public void execute() throws com.pelrara.sync.db.PersistenceException {
	executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
}

public static java.util.List<ResultRow> getArrayListEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
	com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		
        GetQREPStateInfo q= new GetQREPStateInfo();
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
 * Builds the iterator from the results on the first call and returns null once the rows run out;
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
