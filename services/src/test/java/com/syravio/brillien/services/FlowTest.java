/*
 * Exercises the example Order flow: a one-message flow that commits, a failing one that rolls
 * back, and one that is suspended and then revived by later messages. send and committed are
 * shared with BoardTest. committed waits until no Order flow is open, then reads rows from the
 * example's in-memory H2 database.
 */
package com.syravio.brillien.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravio.brillien.core.management.FlowServices;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.structures.collections.InnerMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The example application's flow Order on the in-memory board: its life and its transaction. */
class FlowTest {

    @BeforeAll
    static void start() throws Exception {
        // Short keeper cycles let the keeper run several times during the one-second sleeps, so a
        // wrong replay would show.
        Server.start("RETRIEVER_CYCLE_MEASURE=300", "KEEPER_CYCLE_MEASURE=100");
    }

    /** Sends a message to the flow of the given ID (null: a new flow) and returns the answer. */
    static String send(String flowID, String subject, Object... parameters) throws BrillienException {
        InnerMap<String, Object> map = new InnerMap<String, Object>();
        // Parameters alternate name and value, and names must be Strings. For example, ("item",
        // "tea", "count", 1) gives item=tea and count=1, while an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameters.length; i += 2)
            map.put((String) parameters[i], parameters[i + 1]);
        BrillienCommunication c = Server.client.prepareNewCommunication("Order", null, subject, Communication.TYPE_GET, map);
        // With a null ID a new flow starts, and the tests use its answer as the new flow's ID.
        c.setFlowID(flowID);
        // Waits at most 5000 for the answer, and an error reply surfaces as a BrillienException.
        return Server.client.sendCommunication(5000, c).acquireResponse(String.class);
    }

    /** Waits until no Order flow is open, then reads the committed items of the given flow or item. */
    static List<String> committed(String column, String value) throws Exception {
        // Waiting first lets the flow's transaction end before its rows are read.
        Server.waitFor(() -> FlowServices.getFlows().stream().noneMatch(f -> "Order".equals(f.getName())));
        List<String> items = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:hello", "sa", "");
             PreparedStatement select = c.prepareStatement("SELECT item FROM orders WHERE " + column + " = ? ORDER BY item")) {
            select.setString(1, value);
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next())
                    items.add(rs.getString(1));
            }
        }
        return items;
    }

    @Test
    void flowEndsWithItsActivationAndCommits() throws Exception {
        String flowID = send(null, "place", "item", "tea", "count", 1);
        assertEquals(List.of("tea"), committed("flow", flowID));
        // A second lets several keeper cycles pass, so a wrong replay of this flow would add a
        // second tea row.
        Thread.sleep(1000);
        assertEquals(List.of("tea"), committed("item", "tea"), "the Keeper replayed a flow that was not lost");
    }

    @Test
    void failingFlowRollsBackWithItsReason() throws Exception {
        // A count of 0 is refused with its reason, and no ink row may remain.
        assertEquals("The count must be positive.", assertThrows(BrillienException.class, () -> send(null, "place", "item", "ink", "count", 0)).getMessage());
        assertEquals(List.of(), committed("item", "ink"));
    }

    @Test
    void suspendedFlowIsRevivedByItsNextMessageAndClosed() throws Exception {
        String flowID = send(null, "open", "item", "pen");
        // The pause lets the flow be suspended before the next message revives it.
        Thread.sleep(1000);
        assertEquals("cup", send(flowID, "add", "item", "cup"));
        assertEquals("Closed", send(flowID, "close"));
        assertEquals(List.of("cup", "pen"), committed("flow", flowID));
        long sent = System.currentTimeMillis();
        assertTrue(assertThrows(BrillienException.class, () -> send(flowID, "add", "item", "ink")).getMessage().contains(flowID));
        // The error for the closed flow names its ID. Coming back within 2 s shows it was not a
        // wait for the 5000 timeout.
        assertTrue(System.currentTimeMillis() - sent < 2000);
    }
}
