package com.pelrara.sync.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A select statement that collects its rows into a list.  This is the base class for implementing new classes
 *
 * @param <E> the type of object found in the list
 */
public abstract class AbstractListSelectStatement<E> extends AbstractSelectStatement
{
   private final List<E> results = new ArrayList<E>();
   
   @Override
   protected int processResultSet(ResultSet resultSet) throws SQLException
   {
      // Rows are appended to the existing list and it is never cleared, so executing again adds to
      // the earlier results.
      while (resultSet.next()) {
         results.add(this.buildResultRowObject(resultSet));
      }
      // The returned value is the total list size, which after more than one run is more than this
      // run's rows.
      return this.results.size();
   }
   
   /**
    * sub-classes implement this to build the resulting E object using the given
    * {@link ResultSet}.
    * @param resultSet the result set to use to build the E object.
    * @return an E object using the given {@link ResultSet}.
    * @throws SQLException on error
    */
   protected abstract E buildResultRowObject(ResultSet resultSet) throws SQLException;

   
   /**
    * @return get the results after this statement has been executed
    */
   public List<E> getResults() {
      // The live list is returned, and changes made by callers show up in later results.
      return results;
   }

   /**
    * Constructor.
    * @param statementExecuter the PersistentStore to be used for executing the sql statement
    */
   public AbstractListSelectStatement(StatementExecuter statementExecuter)
   {
      super(statementExecuter);
   }

   /**
    * Constructor.
    */
   public AbstractListSelectStatement()
   {
      super();
   }
   
}
