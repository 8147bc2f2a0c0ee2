package com.syravio.brillien.core.component.db;

import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * A presence handing out pooled JDBC connections. The pool is configured by the presence
 * parameters of the component descriptor (driverClassName, url, username, password), which the
 * manager pushes into the public fields of the same name. The pool is built on the first request.
 */
@PresenceService(logLevel = "FINE")
@Resident
public class DataSource<R> extends SuperPresence<R> {

	public String driverClassName;
	public String url;
	public String username;
	public String password;

	protected BasicDataSource basicDataSource;

	/**
	 * Borrows a connection from the pool.
	 */
	public synchronized Connection getConnection() throws BrillienException {
		if (basicDataSource == null) {
			basicDataSource = new BasicDataSource();
			basicDataSource.setDriverClassName(driverClassName);
			basicDataSource.setUrl(url);
			basicDataSource.setUsername(username);
			basicDataSource.setPassword(password);
			// a flow keeps its connection until the retriever passivates it: no flow waits for one
			basicDataSource.setMaxActive(-1);
		}
		try {
			return basicDataSource.getConnection();
		} catch (SQLException e) {
			throw new BrillienException(e);
		}
	}

	public Connection getConnection(boolean autocommit, int isolation) throws BrillienException {
		Connection c = getConnection();
		try {
			c.setAutoCommit(autocommit);
			c.setTransactionIsolation(isolation);
		} catch (SQLException e) {
			retrieveConnection(c);
			throw new BrillienException(e);
		}
		return c;
	}

	/**
	 * Gives the connection back to the pool.
	 */
	public void retrieveConnection(Connection c) throws BrillienException {
		try {
			c.close();
		} catch (SQLException e) {
			throw new BrillienException(e);
		}
	}

	/**
	 * The pool hands out plain JDBC connections, so they are enlisted in a flow's transaction as
	 * connections, not as XA resources.
	 */
	public boolean isXaCapable() {
		return false;
	}
}
