/*
 * Gives presences two services: log output and database connections. Logging goes to the main
 * logger presence when one exists, otherwise to the system log, at the manager's level or the
 * default one, and is skipped when the manager's log type is 0. Connections come from the
 * enclosing flow when the manager's management type is 1, otherwise from a DataSource presence
 * looked up by name. retrieveConnection commits and returns only connections of the second kind.
 */
package com.syravio.brillien.core.component;

import com.syravio.brillien.core.component.db.DataSource;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.structures.collections.InnerList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class SuperPresence<R> extends AbstractPresence<R> {

	protected void nativeLog(String message, List parameters) {
		// The logged array is the message, then the log level, then the parameters, with the level
		// defaulting when there is no manager.
		BrillienServices.mainLoggerPresence.presenceLog(getFullName(), getFlowID(), new InnerList(message,
			(getPresenceManager() == null ? BrillienContext.DEFAULT_LEVEL : getPresenceManager().getLogLevel()))
			.add(parameters).asArray());
	}

	@Override
	protected void log(String message, List parameters) {
		super.log(message, parameters);
		if (needToLog) {
			// A presence without a manager always logs; one whose manager has log type 0 logs
			// nothing here.
			if (getPresenceManager() == null || getPresenceManager().getLogType() != 0) {
				if (BrillienServices.mainLoggerPresence != null)
					nativeLog(message, parameters);
				else
					BrillienContext
						.systemLog((getPresenceManager() == null ? BrillienContext.DEFAULT_LEVEL
							: getPresenceManager().getLogLevel()), message, new Object[] { parameters });
			}
		}
	}

	@Override
	protected void systemlog(String message, List parameters) {
		super.systemlog(message, parameters);
		if (needToSystemLog) {
			if (getPresenceManager() == null || getPresenceManager().getLogType() != 0) {
				if (BrillienServices.mainLoggerPresence != null)
					nativeLog(message, new InnerList(parameters));
				else
					BrillienContext
						.systemLog(getPresenceManager() == null ? BrillienContext.DEFAULT_LEVEL
							: getPresenceManager().getLogLevel(), message, new Object[] { parameters });
			}
		}
	}

	@Override
	protected String getToStringPrefix() {
		// Uses the superclass's simple name as the prefix, not this class's own name.
		return this.getClass().getSuperclass().getSimpleName();
	}

	protected Connection getConnection(String dataSourceName) throws BrillienException {
		// Falls back to the context's default autocommit and isolation settings.
		return getConnection(dataSourceName, BrillienContext.DEFAULT_AUTOCOMMIT, BrillienContext.DEFAULT_ISOLATION);
	}

	protected Connection getConnection(String dataSourceName, boolean autocommit) throws BrillienException {
		return getConnection(dataSourceName, autocommit, BrillienContext.DEFAULT_ISOLATION);
	}

	protected Connection getConnection(String dataSourceName, boolean autocommit, int isolation)
		throws BrillienException {

		Connection c = null;
		// Management type 1 takes the connection from the enclosing flow, which must then be a
		// SuperFlow.
		if (getPresenceManager().getManagementType() == 1)
			c = ((SuperFlow) flow).getConnection(dataSourceName, autocommit, isolation);
		else {
			DataSource ds = BrillienServices.getPresence(this, dataSourceName);
			c = ds.getConnection(autocommit, isolation);
		}
		return c;
	}

	protected void retrieveConnection(String dataSourceName, Connection c) throws BrillienException {
		try {
			// Does nothing for a null name or connection, and leaves flow-managed connections
			// (type 1) untouched.
			if (dataSourceName != null && c != null)
				if (getPresenceManager().getManagementType() != 1) {
					DataSource ds = BrillienServices.getPresence(this, dataSourceName);
					try {
						// The connection goes back to the data source in the finally block even
						// when the commit fails.
						c.commit();
					} finally {
						ds.retrieveConnection(c);
					}
				}

		} catch (SQLException se) {
			// A failed commit surfaces as a BrillienException wrapping the SQLException.
			throw new BrillienException(se);
		}
	}

}
