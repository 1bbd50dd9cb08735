package com.pelrara.sync.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class abstracts how the statements of SELECT are executed when using
 * a PreparedStatement.
 */
public abstract class AbstractSelectStatement extends AbstractSqlStatement
{

   /**
    * Executes the query and hands the result set to processResultSet(),
    * closing the result set afterwards.
    * @param preparedStmt the {@link PreparedStatement} to be used in data reading.
    * @return the number of results found.
    * @throws SQLException on error
    */
   @Override
   int doExecute(PreparedStatement preparedStmt) throws SQLException {
      // The result set is closed even if processing throws; the statement itself is left to the
      // caller.
      ResultSet resultSet = preparedStmt.executeQuery();
      try {
         // The count reported is whatever the subclass returns from processing, not a count taken
         // from the database.
         return this.processResultSet(resultSet);
      } finally {
         resultSet.close();
      }
   }
   
   /**
    * This method is called after the SQL statment has been executed.
    * This method is to handle the processing of what was returned from the database.
    * @param resultSet the {@link ResultSet} after a statement has been executed.
    * @return the number of results found.
    * @throws SQLException on error
    */
   protected abstract int processResultSet(ResultSet resultSet) throws SQLException;
   
   /**
    * Constructor.
    * @param statementExecuter the PersistentStore to be used for executing the sql statement
    */
   public AbstractSelectStatement(StatementExecuter statementExecuter)
   {
      super(statementExecuter);
   }

   /**
    * Constructor.
    */
   public AbstractSelectStatement()
   {
      super();
   }
   
   
   
}
