package com.tmed.dto.db;

import com.lanbelor.translog.log.msg.STL;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * The database access of the DTO layer. Without an open transaction every statement runs on its own
 * auto-committed connection; after openTransaction all run on one connection until commit or rollback.
 */
public class DtoConnect {

	private final DataSource dataSource;
	private final STL stl;
	private Connection transaction;

	public DtoConnect(DataSource dataSource, STL stl) {
		this.dataSource = dataSource;
		this.stl = stl;
	}

	public synchronized void openTransaction() throws SQLException {
		if (transaction != null)
			throw new SQLException("a transaction is already open");
		transaction = dataSource.getConnection();
		transaction.setAutoCommit(false);
		stl.debug("DtoConnect: transaction opened");
	}

	/** The connection of the open transaction, else a new one that the caller closes with release. */
	public synchronized Connection connection() throws SQLException {
		return transaction != null ? transaction : dataSource.getConnection();
	}

	public synchronized void release(Connection con) throws SQLException {
		if (con != transaction)
			con.close();
	}

	public synchronized void commit() throws SQLException {
		end(true);
	}

	public synchronized void rollback() throws SQLException {
		end(false);
	}

	private void end(boolean commit) throws SQLException {
		if (transaction == null)
			return;
		try (Connection con = transaction) {
			transaction = null;
			if (commit)
				con.commit();
			else
				con.rollback();
			stl.debug("DtoConnect: transaction " + (commit ? "committed" : "rolled back"));
		}
	}
}
