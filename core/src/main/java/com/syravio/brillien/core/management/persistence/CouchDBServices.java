/*
 * Keeps cluster state for flows in one CouchDB database. timeToRelax connects, optionally drops
 * the database, recreates it and installs design documents, and every other method then works
 * through the database field it sets. heartBeat refreshes this node's presence document and
 * collects the other nodes that reported recently, and getDelegationNode picks one of them at
 * random for each new flow. flowStarted writes a flow document under the flow ID, the report
 * methods rewrite its status and state, and getLostFlows returns flows past their deadline. The
 * report methods log and return false instead of throwing.
 */
package com.syravio.brillien.core.management.persistence;

import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.core.management.db.couchdbDocument.NodePresence;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.BrillienStatics;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.streamline.services.MathServices;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.jcouchdb.db.Database;
import org.jcouchdb.db.Options;
import org.jcouchdb.db.ServerImpl;
import org.jcouchdb.document.DesignDocument;
import org.jcouchdb.document.ValueRow;
import org.jcouchdb.document.ViewResult;
import org.jcouchdb.exception.NotFoundException;
import org.jcouchdb.exception.UpdateConflictException;
import org.jcouchdb.util.AbstractCouchDBUpdater;
import org.jcouchdb.util.CouchDBUpdater;
import org.jcouchdb.util.JarBasedCouchDBUpdater;

/**
 * FlowStorage backed by CouchDB. Node presences and flow states are kept as documents in
 * COUCHDB_DBNAME.
 */
public class CouchDBServices implements FlowStorage{
	private ServerImpl server;
	private Database database;
	/**
	 * Milliseconds of this node's last presence update, written by heartBeat.
	 */
	private long lastReport;
	/**
	 * Other nodes alive at the last heartbeat. Guarded by this object's lock, which heartBeat and
	 * getDelegationNode share.
	 */
	private List<NodePresence> nodes = new LinkedList<NodePresence>();
	
	
	/**
	 * Must run before any other method, because it sets database. A failed delete is only logged,
	 * so startup continues.
	 */
	@Override
	public boolean timeToRelax() {
		server = new ServerImpl(BrillienContext.COUCHDB_HOST,BrillienContext.COUCHDB_PORT);
		// When set, all presence and flow documents are dropped along with the database.
		if(BrillienContext.CLEAN_AT_STARTUP){
			BrillienContext.systemLog(Level.FINE," Cleaning CouchDB...");
			try{
				server.deleteDatabase(BrillienContext.COUCHDB_DBNAME);
			}
			catch(Exception e){BrillienContext.systemLog(Level.FINE," Unsuccessful DB cleaning...");}
		}
		
		BrillienContext.systemLog(Level.FINE," Creating Database:"+BrillienContext.COUCHDB_DBNAME);
		server.createDatabase(BrillienContext.COUCHDB_DBNAME);
		database = new Database(server, BrillienContext.COUCHDB_DBNAME);
		
		BrillienContext.systemLog(Level.FINE," Updating design documents...");
		try {
			// read design documents from the directory in the working folder, else from the core
			// jar (or classes folder) that ships them
			File dir = new File(BrillienStatics.COUCH_DESIGN_DIR);
			// Jar or classes folder this class was loaded from; toURI may throw
			// URISyntaxException, which makes the method return false.
			File core = new File(CouchDBServices.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			AbstractCouchDBUpdater updater;
			// A design directory in the working folder wins; otherwise a classes folder is
			// searched for the same directory; otherwise core is read as a jar at COUCH_DESIGN_DIR
			// plus "/".
			if (dir.isDirectory() || core.isDirectory()) {
				updater = new CouchDBUpdater();
				((CouchDBUpdater) updater).setDesignDocumentDir(dir.isDirectory() ? dir : new File(core, BrillienStatics.COUCH_DESIGN_DIR));
			} else {
				updater = new JarBasedCouchDBUpdater();
				((JarBasedCouchDBUpdater) updater).setJarFile(core);
				((JarBasedCouchDBUpdater) updater).setPathInsideJar(BrillienStatics.COUCH_DESIGN_DIR + "/");
			}
			updater.setDatabase(database);
			// Views are queried as COUCHDB_DBNAME + "/view", so the design documents must define
			// them under that name: the shipped ones are stored under it too.
			List<DesignDocument> docs = updater.updateDesignDocuments();
			
		    for (DesignDocument dd : docs) {
		        // extendId gives the design document id for the name COUCHDB_DBNAME, which the
		        // view paths in this class start with.
		        String id = DesignDocument.extendId(BrillienContext.COUCHDB_DBNAME);
		        // Documents from the working folder are kept as given; documents from the core
		        // location are rewritten under that id unless they already use it.
		        if (!dir.isDirectory() && !dd.getId().equals(id)) {
		            dd.setId(id);
		            try {
		                // Overwriting an existing design document needs its current revision;
		                // NotFoundException means none exists yet, so the revision is cleared.
		                dd.setRevision(database.getDesignDocument(id).getRevision());
		            } catch (NotFoundException e) {
		                dd.setRevision(null);
		            }
		            database.createOrUpdateDocument(dd);
		        }
		    }
		} catch (IOException | URISyntaxException e) {BrillienContext.exceptionLog(CouchDBServices.class.getName(), "timeToRelax", e);return false;}
		
		return true;
	}

	/**
	 * Nothing is released; server and database stay set.
	 */
	@Override
	public void closeBoard() {	}
	
	/**
	 * Called when heartBeat finds no document for this server. No id is set here.
	 */
	private boolean addNewNodePresence() {
		NodePresence nodePresence = new NodePresence();
		nodePresence.setServerName(BrillienContext.SERVER_NAME);
		nodePresence.setServerVersion(BrillienContext.SERVER_VERSION);
		nodePresence.setJmxServicePort(BrillienContext.JMX_SERVICE_PORT);
		nodePresence.setJmxServiceOn(BrillienContext.JMX_SERVICE_ON);
		// Last report is now, so other nodes treat this one as alive from its first heartbeat.
		nodePresence.setLastReport(System.currentTimeMillis());
		database.createOrUpdateDocument(nodePresence);
		return true;
	}

	@Override
	public synchronized boolean heartBeat() {
		ViewResult<NodePresence> view = database.queryView(BrillienContext.COUCHDB_DBNAME+"/node_presence", NodePresence.class, null, null);
		boolean found=false;
		nodes.clear();
		// Example with HEARTBEAT_PATIENCE 30000: a node that reported 20000 ms ago is kept, one
		// that reported 40000 ms ago is left out.
		for (ValueRow<NodePresence> vr:view.getRows()) {
			// Matched by server name; if several documents carry this name, each is updated.
			if(vr.getValue().getServerName().equals(BrillienContext.SERVER_NAME)) {
				found=true;
				// Also records the time locally in lastReport.
				vr.getValue().setLastReport(lastReport=System.currentTimeMillis());
				database.updateDocument(vr.getValue());
			}
			else{
				// only nodes that reported recently are kept as delegation targets
				if(System.currentTimeMillis()-vr.getValue().getLastReport()<BrillienContext.HEARTBEAT_PATIENCE) nodes.add(vr.getValue());
			}
		}
		if(!found)addNewNodePresence();
		
		return true;
	}
	
	@Override
	public IndispensableFlow getSuspendedFlowStateSpaceByID(String flowID) {
		// Queries by key flowID and returns the first row's value, or null when no row matches.
		ViewResult<IndispensableFlow> view = database.queryView(BrillienContext.COUCHDB_DBNAME+"/collect_suspended_flows", IndispensableFlow.class, new Options().key(flowID), null);
		Iterator iterator=view.getRows().iterator();
		if(iterator.hasNext()){
			ValueRow<IndispensableFlow> vr=(ValueRow<IndispensableFlow>)iterator.next();
			return vr.getValue();
		}
		return null;
	}
	
	@Override
	public boolean refreshIndispensableFlow(IndispensableFlow ifd) {
		// Exceptions from updateDocument propagate here, unlike in the report methods.
		database.updateDocument(ifd);
		return true;
	}
	
	@Override
	public List<IndispensableFlow> getLostFlows() {
		List<IndispensableFlow> flows = new LinkedList<IndispensableFlow>();
		// The view is keyed by server name, so only flows filed under this node are checked.
		ViewResult<IndispensableFlow> view = database.queryView(BrillienContext.COUCHDB_DBNAME+"/collect_unfinished_flows", IndispensableFlow.class, new Options().key(BrillienContext.SERVER_NAME), null);
		for (ValueRow<IndispensableFlow> vr:view.getRows()) {
			IndispensableFlow idf = vr.getValue();
			// Example: start 1000, timeout 5000 and FLOW_PATIENCE 2000 make the flow lost once the
			// clock passes 8000.
			if(idf.getStartDate()+idf.getTimeout()+BrillienContext.FLOW_PATIENCE<System.currentTimeMillis()) flows.add(vr.getValue());
		}
		return flows;
	}
	
	@Override
	public boolean reportChangedState(String flowID, HashMap<String, Object> state) {
		try{
			// Each report method reads the stored document first, so the update carries its
			// current revision, then changes only its own fields.
			IndispensableFlow ifd=database.getDocument(IndispensableFlow.class, flowID);
			ifd.setFlowStateSpace(state);
			database.updateDocument(ifd);}catch(Exception e){BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportChangedState", e);return false;}
		return true;
	}
	
	@Override
	public boolean reportFlowSuspense(String flowID, HashMap<String, Object> state) {
		try{
			IndispensableFlow ifd=database.getDocument(IndispensableFlow.class, flowID);
			ifd.setFlowStateSpace(state);
			ifd.setStatus("Suspended");
			database.updateDocument(ifd);}catch(Exception e){BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowSuspense", e);return false;}
		return true;
	}

	@Override
	public boolean reportFlowReactivation(String flowID) {
		try{
			IndispensableFlow ifd=database.getDocument(IndispensableFlow.class, flowID);
			ifd.setStatus("Started");
			database.updateDocument(ifd);}catch(Exception e){BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowReactivation", e);return false;}
		return true;
	}
	
	@Override
	public boolean reportFlowFailure(String flowID, String message) {
		try{
			IndispensableFlow ifd=database.getDocument(IndispensableFlow.class, flowID);
			ifd.setStatus("Failed");
			ifd.setFailureMessage(message);
			database.updateDocument(ifd);}catch(Exception e){BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowTermination", e);return false;}
		return true;
	}
	
	@Override
	public boolean reportFlowTermination(String flowID) {
		try{
		IndispensableFlow ifd=database.getDocument(IndispensableFlow.class, flowID);
		ifd.setStatus("Finished");
		database.updateDocument(ifd);}catch(Exception e){BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowTermination", e);return false;}
		return true;
	}

	@Override
	public synchronized String getDelegationNode() {
		// Index is floor(r times size) with r in [0,1): with 3 nodes, r 0.7 gives index 2. With no
		// live nodes, this server keeps the flow.
		return nodes.size()==0?BrillienContext.SERVER_NAME:nodes.get((int)(MathServices.random.nextDouble()*nodes.size())).getServerName();
	}

	@Override
	public boolean flowStarted(String flowID,String name, HashMap<String, Object> state, long timeout,BrillienCommunication message) throws IOException {
		IndispensableFlow ifd=new IndispensableFlow();
		ifd.setId(flowID);
		ifd.setFlowName(name);
		ifd.setFlowStateSpace(state);
		ifd.setStatus("Started");
		ifd.setStartDate(System.currentTimeMillis());
		ifd.setTimeout(timeout);
		ifd.setActivationMessage(message);
		ifd.setStartedBy(BrillienContext.SERVER_NAME);
		// Uses the node list from the last heartBeat.
		ifd.setDelegatedTo(getDelegationNode());
		try {
			// Fails with UpdateConflictException when a document with this flow ID already exists.
			database.createDocument(ifd);
		} catch (UpdateConflictException replayed) {
			// A replayed flow keeps the lost flow's ID and takes over its document.
			ifd.setRevision(database.getDocument(IndispensableFlow.class, flowID).getRevision());
			database.updateDocument(ifd);
		}
		return true;
	}

	
}
