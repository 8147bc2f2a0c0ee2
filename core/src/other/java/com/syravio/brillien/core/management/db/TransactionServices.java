/*
 * Ties database connections to flows. Each flow ID gets one transaction from the transaction
 * manager and a cache of connections keyed by data source name. getConnection opens and enlists
 * connections lazily; closeFlow commits and rollbackFlow rolls back, and both then drop the flow's
 * entries. An XA-capable data source needs its connection factory registered here first, because
 * enlistment looks the factory up by data source.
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
	private static ConcurrentHashMap<String, HashMap> dataSources = new ConcurrentHashMap<String, HashMap>();
	private static ConcurrentHashMap<String, BrillienTransaction> transactions = new ConcurrentHashMap<String, BrillienTransaction>();
	/**
	 * Filled by registerConnectionFactory and read only for XA-capable data sources in
	 * getConnection.
	 */
	private static ConcurrentHashMap<DataSource, DataSourceXAConnectionFactory> connectionFactories = new ConcurrentHashMap<DataSource, DataSourceXAConnectionFactory>();
	
	public static void registerConnectionFactory(DataSource ds, DataSourceXAConnectionFactory xaFactory){
		connectionFactories.put(ds, xaFactory);
	}
	
	public static void unregisterConnectionFactory(DataSource ds){
		connectionFactories.remove(ds);
	}
	
	/**
	 * Skipped when the flow ID already has a transaction, so repeated calls keep the first
	 * transaction and its connection cache.
	 */
	public static void registerFlow(SuperFlow flow){
		String flowID = flow.getFlowID();
		if(!transactions.containsKey(flowID)){
			BrillienContext.systemLog(Level.FINE, "Registering transaction::" + flowID, new Object[0]);
			transactions.put(flowID, (BrillienTransaction)transactionManager.getTransaction(flow));
			dataSources.put(flowID, new HashMap());
		}
	}
	
	/**
	 * Opens at most one connection per flow and data source name. The first call sets autocommit
	 * and isolation and enlists the connection, either as an XA resource or directly. Later calls
	 * return the cached connection and ignore those arguments: a second call for flow f1 and "db"
	 * with another isolation gets the first connection unchanged. SQL and transaction errors are
	 * wrapped in BrillienException.
	 */
	public static Connection getConnection(SuperFlow flow, String dataSourceName, boolean autocommit, int isolation) throws BrillienException{
		String flowID = flow.getFlowID();
		registerFlow(flow);
		if(!dataSources.get(flowID).containsKey(dataSourceName)){
			try{
				DataSource ds = (DataSource)BrillienServices.getPresence(flow, dataSourceName);  
				Connection c = ds.getConnection();
				try{
					c.setAutoCommit(autocommit);
					c.setTransactionIsolation(isolation);
					if(ds.isXaCapable()){
						transactions.get(flowID).enlistResource(connectionFactories.get(ds).getTransactionRegistry().getXAResource(c));
					}else{
						transactions.get(flowID).enlistConnection(c);
					}
				}catch(Exception e){
					// a connection that is not cached goes back to its pool
					ds.retrieveConnection(c);
					throw e;
				}
				// Cached only after enlistment succeeds, so a failed attempt leaves no entry and
				// the next call tries again.
				dataSources.get(flowID).put(dataSourceName, c);
				BrillienContext.systemLog(Level.FINE,  "Connection created for Flow " + flowID + " by " + dataSourceName, new Object[0]);
			} catch (SQLException e) {
				throw new BrillienException(e);
			} catch (SystemException e) {
				throw new BrillienException(e);
			} catch (RollbackException e) {
				throw new BrillienException(e);
			}
		}
		return (Connection)dataSources.get(flowID).get(dataSourceName);
	}
	
	public static void closeFlow(SuperFlow flow){
		String flowID = flow.getFlowID();
		BrillienContext.systemLog(Level.FINE,  "Flow commiting::" + flowID, new Object[0]);
		// Does nothing for a flow that never got a connection. A failed commit is logged and rolled
		// back, and the entries are removed anyway, so the next getConnection starts a fresh transaction.
		if(transactions.containsKey(flowID)){
			try {
				transactions.get(flowID).commit();
			} catch (Exception e) {
				BrillienContext.exceptionLog("FlowServices", "rollbackFlow rollback", e);
				rollbackFlow(flow);
			}
			transactions.remove(flowID);
			dataSources.remove(flowID);
		}
	}
	
	/**
	 * Rollback errors are logged, not thrown, and the flow's entries are removed either way.
	 */
	public static void rollbackFlow(SuperFlow flow){
		String flowID = flow.getFlowID();
		BrillienContext.systemLog(Level.FINE, "Flow rolling back::" + flowID, new Object[0]);
		if(transactions.containsKey(flowID)){
			try {
				transactions.get(flowID).rollback();
			} catch (Exception e) {
				BrillienContext.exceptionLog("FlowServices", "rollbackFlow rollback", e);
			}
			transactions.remove(flowID);
			dataSources.remove(flowID);
		}
	}
}
