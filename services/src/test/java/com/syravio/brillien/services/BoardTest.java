/*
 * Checks that the flow board in a CouchDB database records the example Order flow and this node's
 * presence, and that the keeper replays a flow whose starting node is gone. start makes sure
 * something answers on loopback port 5984, starts the Brillien server with board settings and
 * short cycle measures, then opens the board database. The tests drive flows through FlowTest.send
 * and poll the board documents through status inside Server.waitFor until the expected state
 * appears. Committed items are then read through FlowTest.committed.
 */
package com.syravio.brillien.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.core.management.db.couchdbDocument.NodePresence;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.structures.collections.InnerMap;

import java.io.File;
import java.net.Socket;
import java.util.List;

import org.jcouchdb.db.Database;
import org.jcouchdb.db.ServerImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The flow board on CouchDB: pouchdb-server in memory on loopback, as .ci/run starts it (started here
 * when it is not running). Indispensable flows, heart-beats, Keeper.
 */
class BoardTest {

    /**
     * Opened once in start and shared by both tests and by status, so start must have run before
     * any read.
     */
    static Database board;

    @BeforeAll
    static void start() throws Exception {
        // CouchDB has to answer first, because the server started next is configured to use the
        // board on 127.0.0.1.
        startCouch();
        // CLEAN_AT_STARTUP clears the board at start, and the small cycle measures keep retriever,
        // keeper and heart-beat rounds short enough for waitFor's limit.
        Server.start("MISSION_CONTROL_BOARD=true", "COUCHDB_HOST=127.0.0.1", "COUCHDB_DBNAME=orders_board", "CLEAN_AT_STARTUP=true",
            "RETRIEVER_CYCLE_MEASURE=300", "KEEPER_CYCLE_MEASURE=1000", "HEARTBEAT_CYCLE_MEASURE=500");
        // The name comes from BrillienContext.COUCHDB_DBNAME so the test reads the same database
        // the server writes.
        board = new Database(new ServerImpl("127.0.0.1", 5984), BrillienContext.COUCHDB_DBNAME);
    }

    static void startCouch() throws Exception {
        // pouchdb-server is started only when nothing accepts connections on 5984, so an instance
        // already running is reused.
        if (!couchAnswers()) {
            File dir = new File(System.getProperty("java.io.tmpdir"), "pouchdb");
            dir.mkdirs();
            ProcessBuilder couch = new ProcessBuilder("/opt/pouchdb-server/node_modules/.bin/pouchdb-server", "--in-memory", "--host", "127.0.0.1", "--port", "5984");
            // NODE_OPTIONS preloads a script from the .ci folder, found relative to the working
            // directory.
            couch.environment().put("NODE_OPTIONS", "--require " + new File("../../../.ci/pouchdb-couch.js").getAbsolutePath());
            // Output and errors both go to the log file in the temp folder, and the process is
            // neither waited on nor stopped here.
            couch.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
            // Blocks until the port accepts a connection, failing after Server.waitFor's limit.
            Server.waitFor(BoardTest::couchAnswers);
        }
    }

    static boolean couchAnswers() {
        // Only opening the socket counts, and any exception, a refusal included, means not
        // answering.
        try (Socket socket = new Socket("127.0.0.1", 5984)) {
            return true;
        } catch (Exception refused) {
            return false;
        }
    }

    static String status(String flowID) {
        // Reads the document afresh on each call, so waitFor loops see each status change.
        return board.getDocument(IndispensableFlow.class, flowID).getStatus();
    }

    @Test
    void indispensableFlowIsKeptOnTheBoardAndNodeReportsItself() throws Exception {
        String flowID = FlowTest.send(null, "open", "item", "pen");
        // An "open" message leaves the flow suspended on the board, with a timeout of 60000.
        Server.waitFor(() -> "Suspended".equals(status(flowID)));
        assertEquals(60000, board.getDocument(IndispensableFlow.class, flowID).getTimeout());
        FlowTest.send(flowID, "add", "item", "cup");
        FlowTest.send(flowID, "close");
        Server.waitFor(() -> "Finished".equals(status(flowID)));
        // committed sorts by item, hence cup before pen though pen came first.
        assertEquals(List.of("cup", "pen"), FlowTest.committed("flow", flowID));
        // The node_presence view must hold a row whose server name is this server's, which the
        // heart-beat reports.
        Server.waitFor(() -> board.queryView(BrillienContext.COUCHDB_DBNAME + "/node_presence", NodePresence.class, null, null)
            .getRows().stream().anyMatch(row -> row.getValue().getServerName().equals(BrillienContext.SERVER_NAME)));
    }

    @Test
    void keeperReplaysAFlowWhoseNodeIsGone() throws Exception {
        // A board document as if a node named "gone" had started it, delegated to this server. Its
        // start date lies two FLOW_PATIENCE back, so it is overdue.
        IndispensableFlow lost = new IndispensableFlow();
        lost.setId("Order#gone#1");
        lost.setFlowName("Order");
        lost.setStatus("Started");
        lost.setStartDate(System.currentTimeMillis() - 2 * BrillienContext.FLOW_PATIENCE);
        lost.setTimeout(-1);
        lost.setStartedBy("gone");
        lost.setDelegatedTo(BrillienContext.SERVER_NAME);
        // The keeper replays this activation message: place with item "lost" and count 1.
        lost.setActivationMessage(Server.client.prepareNewCommunication("Order", null, "place", Communication.TYPE_SET,
            new InnerMap<String, Object>("item", "lost", "count", 1)));
        board.createDocument(lost);
        Server.waitFor(() -> "Finished".equals(status("Order#gone#1")));
        // After the replay the document names this server as its starter.
        assertEquals(BrillienContext.SERVER_NAME, board.getDocument(IndispensableFlow.class, "Order#gone#1").getStartedBy());
        // Three keeper cycles give a second replay time to commit, so exactly one "lost" row
        // proves the flow ran once.
        Thread.sleep(3 * BrillienContext.KEEPER_CYCLE_MEASURE);
        assertEquals(List.of("lost"), FlowTest.committed("flow", "Order#gone#1"));
    }
}
