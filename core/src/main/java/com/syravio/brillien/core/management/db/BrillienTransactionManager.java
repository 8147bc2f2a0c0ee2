/*
 * Creates the BrillienTransaction for a SuperFlow and writes the same FXID onto the flow. The
 * transaction and the flow then carry one shared identifier.
 */
package com.syravio.brillien.core.management.db;

import com.syravio.brillien.core.component.SuperFlow;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.streamline.services.db.SimpleTransactionManager;
import com.syravio.streamline.services.db.transaction.BrillienTransaction;
import com.syravio.streamline.services.db.transaction.FXID;

public class BrillienTransactionManager extends SimpleTransactionManager {

	public BrillienTransaction getTransaction(SuperFlow f){
		// The first FXID part joins the server name and this flow's id with "::", so flow "f1" on
		// server "s" gives "s::f1". The second part is the id of f.getFlow().
		FXID fxId = FXID.fill(BrillienContext.SERVER_NAME+"::"+f.getFlowID(),f.getFlow().getFlowID());
		BrillienTransaction transaction = new BrillienTransaction(fxId);
		f.setFXid(fxId);
		return transaction;
	}
}
