package com.pelrara.sync.db;

import java.sql.SQLException;

/**
 * The purpose of this interface is to define a method that can be
 * invoked within a transaction
 */
public interface IStatement
{
	/**
	 * Runs inside the given transaction and returns an int result.
	 */
	public int execute(Transaction txn) throws SQLException;
}
