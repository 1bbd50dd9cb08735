package com.pelrara.sync.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Abstract database statement executer
 * <p>
 * NOTE: Derived classes MUST call setParameter index values starting
 * at one (1) since that is the starting index for the parameters
 * in the prepared statement.
 */
public abstract class AbstractUpdateStatement extends AbstractSqlStatement
{
	/**
	 * The result is the row count from executeUpdate, which is what execute returns.
	 */
	@Override
	int doExecute(PreparedStatement preparedStatement) throws SQLException
	{
		return preparedStatement.executeUpdate();
	}

	/**
	 * Constructor for a statement that updates the database. When this 
	 * statement is executed the update count represents the
	 * number of rows updated (if any). 
	 */
	public AbstractUpdateStatement() {
		super();
	}
	
	public AbstractUpdateStatement(StatementExecuter executer)
	{
	    super(executer);
	}
}
