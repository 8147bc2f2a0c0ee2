/*
 * Keeps one transaction and one cache of connections per flow id in static maps, so every
 * connection a flow opens joins that flow's transaction. getConnection registers the flow on first
 * use and opens and enlists one connection per data source name, reusing it afterwards. closeFlow
 * commits and rollbackFlow rolls back, and both then drop the flow's transaction and cached
 * connections.
 */
package com.syravio.brillien.core.management.db;

import com.syravio.brillien.core.component.SuperFlow;
import com.syravio.brillien.core.component.db.DataSource;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.services.db.transaction.BrillienTransaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import org.apache.commons.dbcp.managed.DataSourceXAConnectionFactory;

public class TransactionServices {

	private static BrillienTransactionManager transactionManager = new BrillienTransactionManager();
	/**
	 * Flow id to a raw map of data source name to Connection, hence the cast when reading it back.
	 */
	private static ConcurrentHashMap<String, HashMap> dataSources = new ConcurrentHashMap();
	private static ConcurrentHashMap<String, BrillienTransaction> transactions = new ConcurrentHashMap<String, BrillienTransaction>();
	/**
	 * Read only when enlisting a connection from an XA-capable data source.
	 */
	private static ConcurrentHashMap<DataSource, DataSourceXAConnectionFactory> connectionFactories = new ConcurrentHashMap<DataSource, DataSourceXAConnectionFactory>();

	public static void registerConnectionFactory(DataSource ds,
			DataSourceXAConnectionFactory xaFactory) {
		connectionFactories.put(ds, xaFactory);
	}

	public static void unregisterConnectionFactory(DataSource ds) {
		connectionFactories.remove(ds);
	}

	public static void registerFlow(SuperFlow flow) {
		String flowID = flow.getFlowID();
		// An already registered flow keeps its transaction and connections, so calling this on
		// every connection request creates nothing new.
		if (!transactions.containsKey(flowID)) {
			BrillienContext.systemLog(Level.FINE, "Registering transaction::"
					+ flowID);
			transactions.put(flowID, transactionManager.getTransaction(flow));
			dataSources.put(flowID, new HashMap());
		}
	}

	public static Connection getConnection(SuperFlow flow,
			String dataSourceName, boolean autocommit, int isolation)
			throws BrillienException {
		String flowID = flow.getFlowID();
		registerFlow(flow);
		// One connection per data source name per flow. A later call with the same name returns
		// the cached connection and ignores its autocommit and isolation arguments.
		if (!dataSources.get(flowID).containsKey(dataSourceName)) {
			try {
				DataSource ds = BrillienServices
						.getPresenceByName(flow, dataSourceName);
				Connection c = ds.getConnection();
				try {
					c.setAutoCommit(autocommit);
					c.setTransactionIsolation(isolation);
					// registerConnectionFactory must already have run for ds, since its factory
					// supplies the XA resource.
					if (ds.isXaCapable()) {
						transactions
								.get(flowID)
								.enlistResource(
										connectionFactories.get(ds)
												.getTransactionRegistry()
												.getXAResource(c));
					} else {
						transactions.get(flowID).enlistConnection(c);
					}
				} catch (Exception e) {
					// a connection that is not cached goes back to its pool
					ds.retrieveConnection(c);
					// Nothing was cached, so a later call for this name opens a fresh connection.
					throw e;
				}
				dataSources.get(flowID).put(dataSourceName, c);
				BrillienContext.systemLog(Level.FINE,
						"Connection created for Flow " + flowID + " by "
								+ dataSourceName);
			} catch (SQLException e) {
				throw new BrillienException(e);
			} catch (SystemException e) {
				throw new BrillienException(e);
			} catch (RollbackException e) {
				throw new BrillienException(e);
			}
		}
		return (Connection) dataSources.get(flowID).get(dataSourceName);
	}

	/**
	 * A failed commit is rolled back and thrown. The flow's entries are removed either way, and an
	 * unknown flow id does nothing.
	 */
	public static void closeFlow(SuperFlow flow) throws BrillienException {
		String flowID = flow.getFlowID();
		BrillienContext.systemLog(Level.FINE, "Flow commiting::" + flowID);
		if (transactions.containsKey(flowID)) {
			try {
				transactions.get(flowID).commit();
			} catch (Exception e) {
				// rollbackFlow removes the flow's entries before the exception is thrown.
				rollbackFlow(flow);
				throw new BrillienException(e);
			}
			// The same flow id can be registered again later, which starts a new transaction.
			transactions.remove(flowID);
			dataSources.remove(flowID);
		}
	}

	public static void rollbackFlow(SuperFlow flow) {
		String flowID = flow.getFlowID();
		BrillienContext.systemLog(Level.FINE, "Flow rolling back::" + flowID);
		if (transactions.containsKey(flowID)) {
			try {
				transactions.get(flowID).rollback();
			} catch (Exception e) {
				// Rollback failures are only logged, so the entries below are still removed and
				// closeFlow still throws its own exception.
				BrillienContext.exceptionLog("FlowServices",
						"rollbackFlow rollback", e);
			}
			transactions.remove(flowID);
			dataSources.remove(flowID);
		}
	}
}
