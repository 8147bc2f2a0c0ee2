/*
 * Sets up one shared runtime in startServices and tests presences and flows against it.
 * startServices runs once before all tests: it starts the thread pool and services, wires the
 * liaison with the supreme and services flows, registers every presence class the tests address,
 * and connects one mediator client. Most tests send a request through that client and check the
 * response or the error code it carries. Others call managers or presence instances directly. The
 * nested classes are fixtures built to trigger one behaviour each, such as a failing constructor,
 * a slow constructor or a commit that fails.
 */
package com.syravio.brillien.core.component;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravio.brillien.core.component.db.DataSource;
import com.syravio.brillien.core.component.db.DataSourceManager;
import com.syravio.brillien.core.component.server.Liaison;
import com.syravio.brillien.core.component.spi.AbstractState;
import com.syravio.brillien.core.component.spi.states.DefaultExitState;
import com.syravio.brillien.core.component.spi.states.DefaultInitState;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.FlowServices;
import com.syravio.brillien.core.management.persistence.FlowBoard;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.Activate;
import com.syravio.brillien.kernel.annotations.Indispensable;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Consonant;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.axiom.atomic.Flow;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.brillien.kernel.axiom.component.State;
import com.syravio.brillien.kernel.axiom.scheduling.CronPattern;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.structures.collections.InnerMap;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Messages reach a presence through a Liaison set up as BrillienServices.startServices does, over
 * the in-JVM mediator.
 */
class AbstractPresenceTest {

    /**
     * Connected once in startServices and shared by every test that sends requests, so all those
     * requests come from the same mediator.
     */
    static BrillienMediator client;

    @PresenceService(logLevel = "FINE")
    public static class Greeter<R> extends SuperPresence<R> {

        public String greet(@P(name = "name") String name) {
            return "Hello " + name;
        }

        public String fail() throws BrillienException {
            // The test expects this code and message to reach the client unchanged.
            throw new BrillienException(-32001, "Failed on purpose.");
        }
    }

    @PresenceService
    public static class Group<R> extends SuperUnit<Presence, R> {
    }

    /**
     * A single shared instance, so it can serve as the key into a presence's stateNotifyQueue.
     */
    static final State WORKING = new AbstractState("Working", false, false, false) {
    };

    public static class Worker extends AbstractPresence<Object> {

        @Override
        protected void buildStateStructure() {
            // Adding WORKING here is what lets changeState move a Worker into it.
            states.add(WORKING);
        }
    }

    /** A flow that ends with its activation, well within its timeout. */
    @PresenceService(logLevel = "FINE")
    public static class Errand<R> extends SuperFlow<Presence, R> {

        /**
         * Static, so it counts calls from every Errand instance and is never reset. The test
         * expects it to stay at zero.
         */
        static final AtomicInteger timeouts = new AtomicInteger();

        /**
         * The test waits 500 ms after the response, five times this timeout, so a timer that fired
         * even though the flow had ended would be counted.
         */
        @Activate(timeout = 100)
        public String run() {
            return "Done";
        }

        @Override
        public void aspirationTimeIsUp() {
            timeouts.incrementAndGet();
        }
    }

    /** One per flow, and slow to create. */
    @PresenceService(logLevel = "FINE")
    @Consonant
    public static class Tally<R> extends SuperPresence<R> {

        public Tally() throws InterruptedException {
            // The delay makes two concurrent getInstance calls overlap, so the test shows whether
            // creation happens once per flow.
            Thread.sleep(300);
        }
    }

    @PresenceService(logLevel = "FINE")
    @Resident
    public static class Broken<R> extends SuperPresence<R> {

        public Broken() {
            // Every construction fails, so getInstance can never produce a Broken.
            throw new IllegalStateException("Cannot start.");
        }
    }

    @PresenceService(logLevel = "FINE")
    @Resident
    public static class Pool<R> extends DataSource<R> {
        {
            // Set in an instance initializer, which runs on each construction of Pool.
            driverClassName = "org.h2.Driver";
            url = "jdbc:h2:mem:pool";
        }
    }

    /** A flow that takes a connection of Pool, kept until the retriever passivates the flow. */
    @PresenceService(logLevel = "FINE")
    public static class Lease<R> extends SuperFlow<Presence, R> {

        @Activate
        public String take() throws BrillienException {
            // The returned connection is not kept in a variable. The flow still holds it after
            // take returns.
            getConnection("Pool", false);
            return getFlowID();
        }
    }

    /** A connection whose commit fails; seen is set once the named method has been called. */
    static Connection connectionWhoseCommitFails(String watched, AtomicBoolean seen) {
        // Every Connection method call goes to this handler. No real database is behind it.
        return (Connection) Proxy.newProxyInstance(AbstractPresenceTest.class.getClassLoader(), new Class[] { Connection.class }, (proxy, method, args) -> {
            if (method.getName().equals("commit"))
                throw new SQLException("Commit failed.");
            // Once the watched method is called, seen stays true, because the old value is ORed
            // in. For example, with "close" watched, calls to setAutoCommit and then close move
            // seen from false to true. commit throws before this line, so watching "commit" would
            // never set seen.
            seen.set(method.getName().equals(watched) || seen.get());
            // A proxy must return a boolean for getAutoCommit, so false is given. Every other
            // method answers null.
            return method.getName().equals("getAutoCommit") ? false : null;
        });
    }

    /** Hands out connections whose commit fails, and notes their rollback. */
    @PresenceService(logLevel = "FINE")
    @Resident
    public static class FailingPool<R> extends DataSource<R> {

        /**
         * Static and never reset, so a rollback by any FailingPool connection in the run sets it.
         */
        static final AtomicBoolean rolledBack = new AtomicBoolean();

        @Override
        public synchronized Connection getConnection() {
            // Each call returns a new proxy that reports its rollback into the shared rolledBack
            // flag.
            return connectionWhoseCommitFails("rollback", rolledBack);
        }
    }

    /** A flow that takes a connection of FailingPool and ends with its activation. */
    @PresenceService(logLevel = "FINE")
    @Indispensable
    public static class Purchase<R> extends SuperFlow<Presence, R> {

        @Activate
        public String buy() throws BrillienException {
            // The test checks that this connection's rollback has been called once the flow's
            // passivation has failed.
            getConnection("FailingPool", false);
            return getFlowID();
        }
    }

    @BeforeAll
    static void startServices() throws Exception {
        ThreadServices.init(BrillienContext.THREAD_POOL_SIZE);
        BrillienServices.initServices();
        FlowBoard.timeToRelax();

        Liaison liaison = new Liaison();
        BrillienServices.liaison = liaison;
        // The liaison needs a flow ID, built from its own name plus the next sequence value,
        // before activateAll runs.
        liaison.setFlowID(liaison.getName() + BrillienServices.nextFlowID());
        liaison.activateAll();

        // SUPREME_FLOW is given no parent, while SERVICES_FLOW is made its child just below.
        BrillienServices.SUPREME_FLOW = new SuperFlow(BrillienContext.SUPREME_FLOW_ID);
        BrillienServices.SUPREME_FLOW.setName(BrillienContext.SUPREME_FLOW_ID);
        liaison.setFlow(BrillienServices.SUPREME_FLOW);
        BrillienServices.SERVICES_FLOW = new SuperFlow(BrillienContext.SERVICES_FLOW_ID);
        BrillienServices.SERVICES_FLOW.setName(BrillienContext.SERVICES_FLOW_ID);
        BrillienServices.SERVICES_FLOW.setFlow(BrillienServices.SUPREME_FLOW);
        // Registering both lets FlowServices.getFlow find them in memory.
        // FlowServices.passivateInactiveFlows skips these two by equality.
        FlowServices.registerFlow(BrillienServices.SUPREME_FLOW);
        FlowServices.registerFlow(BrillienServices.SERVICES_FLOW);

        // Every class a test looks up by name, as with getPresenceManagerOf("Group"), must be
        // registered here first.
        liaison.registerPresence(SuperPresenceManager.class);
        liaison.registerPresence(SuperUnitManager.class);
        liaison.registerPresence(Greeter.class);
        liaison.registerPresence(Group.class);
        liaison.registerPresence(SuperFlowManager.class);
        liaison.registerPresence(DataSourceManager.class);
        liaison.registerPresence(Errand.class);
        liaison.registerPresence(Tally.class);
        liaison.registerPresence(Broken.class);
        liaison.registerPresence(Pool.class);
        liaison.registerPresence(FailingPool.class);
        liaison.registerPresence(Purchase.class);
        liaison.registerPresence(Lease.class);

        // The same name is registered below as a state-change subscriber in
        // stateChangeIsSubscribedAndMadeWithEqualStates.
        client = BrillienContext.newMediator("GreeterClient", "GreeterClient");
        client.connect();
    }

    @Test
    void getIsAnsweredWithTheResultOfTheNamedMethod() throws BrillienException {
        assertEquals("Hello World", client.sendGet(null, 5000, "Greeter", null, "greet", new InnerMap("name", "World")).acquireResponse(String.class));
    }

    @Test
    void subjectNamingNoMethodIsAnsweredWithAnError() {
        // "shout" is not a method of Greeter, so the request fails with code -32600 instead of
        // reaching the presence.
        BrillienException e = assertThrows(BrillienException.class, () -> client.sendGet(null, 5000, "Greeter", null, "shout", null));
        assertEquals(-32600, e.getErrorCode());
    }

    @Test
    void exceptionOfTheMethodIsAnsweredAsAnError() {
        BrillienException e = assertThrows(BrillienException.class, () -> client.sendGet(null, 5000, "Greeter", null, "fail", null));
        assertEquals(-32001, e.getErrorCode());
        assertEquals("Failed on purpose.", e.getMessage());
    }

    /** A state is named by an equal state, not only by the presence's own object. */
    @Test
    void stateChangeIsSubscribedAndMadeWithEqualStates() throws BrillienException {
        Greeter<?> greeter = BrillienServices.getPresenceByName(BrillienServices.SERVICES_FLOW, "Greeter");
        // Subscription, transition and check each use a new DefaultInitState object, so the test
        // passes only if states are matched by equality.
        greeter.registerStateChangeNotification(new DefaultInitState("CallableInit"), "GreeterClient", null);
        greeter.changeState(new DefaultExitState("CallableExit"), new DefaultInitState("CallableInit"));
        assertTrue(greeter.isInState(new DefaultInitState("CallableInit")));
    }

    @Test
    void customStateIsEnteredAndUnsubscribedAsTheCallerAsks() throws BrillienException {
        Worker w = new Worker();
        // A division that accepts every pair of states, so the transition into WORKING is allowed.
        w.setStateDivision((from, to) -> true);
        w.registerStateChangeNotification(WORKING, "Watcher", null);
        w.unregisterStateChangeNotification(WORKING, "Watcher", null);
        // After unregistering, the entry for WORKING still exists but is empty, so get returns a
        // list rather than null.
        assertTrue(w.stateNotifyQueue.get(WORKING).isEmpty());
        w.changeState(w.getDefaultState(), WORKING);
        assertTrue(w.isInState(WORKING));
    }

    @Test
    void callableRunsAgainAfterPassivationAndACronTaskRunsOnce() throws Exception {
        Worker periodic = new Worker();
        periodic.setAspirationPeriodical(true);
        periodic.setAspirationTimeMeasure(60000);
        periodic.activateCallable();
        // Passivating and then activating again must leave the worker active. The final passivate
        // stops it so it does not outlive the test.
        periodic.passivateCallable();
        periodic.activateCallable();
        assertTrue(periodic.hasActivity());
        periodic.passivateCallable();

        Worker once = new Worker();
        once.setAspirationTimeMeasure(-1);
        once.setAspirationPattern(new CronPattern("* * * * *"));
        once.activateCallable();
        // Polls at most 50 times with a 100 ms pause, about 5 s in all, and stops early once no
        // activity remains.
        for (int i = 0; i < 50 && once.hasActivity(); i++) Thread.sleep(100);
        assertFalse(once.hasActivity());
    }

    @Test
    void complementAndSubsetKeepTheMembersTheyAccept() throws BrillienException {
        SuperUnit<Presence, Object> a = (SuperUnit) BrillienServices.liaison.getPresenceManagerOf("Group").getInstance(BrillienServices.SERVICES_FLOW);
        SuperUnit<Presence, Object> b = (SuperUnit) BrillienServices.liaison.getPresenceManagerOf("Group").getInstance(BrillienServices.SERVICES_FLOW);
        Greeter kept = new Greeter();
        Greeter shared = new Greeter();
        a.addPresences(List.of(kept, shared));
        b.addPresence(shared);
        // With a = {kept, shared} and b = {shared}, the complement is {kept}. The symmetric
        // difference is also {kept}, because b has nothing outside a. subset keeps the members
        // whose check does not throw, so it keeps kept and drops shared. List.copyOf gives lists
        // that can be compared with equals.
        assertEquals(List.of(kept), List.copyOf(a.complement(b).getPresences()));
        assertEquals(List.of(kept), List.copyOf(a.symmetricDifference(b).getPresences()));
        assertEquals(List.of(kept), List.copyOf(a.subset(p -> {
            if (p != kept) throw new BrillienException("Rejected.");
        }).getPresences()));
    }

    @Test
    void flowEndedWithinItsTimeoutIsNotTimedOut() throws Exception {
        assertEquals("Done", client.sendGet(null, 5000, "Errand", null, "run", null).acquireResponse(String.class));
        Thread.sleep(500);
        assertEquals(0, Errand.timeouts.get());
    }

    @Test
    void flowWithoutParentCountsAnAsyncAnswer() {
        // SUPREME_FLOW has no parent, so this report goes through the path for a flow without one.
        assertDoesNotThrow(() -> BrillienServices.SUPREME_FLOW.report(BrillienServices.SUPREME_FLOW, "CAC"));
    }

    @Test
    void flowRequestedByNameIsFoundByThatName() throws BrillienException {
        PresenceManager manager = BrillienServices.liaison.getPresenceManagerOf("Errand");
        Flow flow = (Flow) manager.getInstance(BrillienServices.SERVICES_FLOW, "Named");
        // The instance was created under SERVICES_FLOW, but asking by the new flow's own ID with
        // the same name must return that same object.
        assertSame(flow, manager.getInstance(flow.getFlowID(), "Named"));
    }

    @Test
    void flowWhoseCommitFailsIsRolledBackAndFailsItsPassivation() throws BrillienException {
        // buy returns its flow ID, which lets the test fetch the flow through
        // FlowServices.getFlow.
        String flowID = client.sendGet(null, 5000, "Purchase", null, "buy", null).acquireResponse(String.class);
        Flow flow = FlowServices.getFlow(flowID);
        assertThrows(BrillienException.class, flow::passivateUnitAll);
        assertTrue(FailingPool.rolledBack.get());
    }

    /** More flows than commons-dbcp's default of eight active connections, all within one retriever cycle. */
    @Test
    void flowsTakeTheirConnectionsWithoutWaitingForTheRetriever() throws BrillienException {
        // Ten is two more than eight, so at least two requests need a connection while eight are
        // still held, and each waits at most 2000 ms.
        for (int i = 0; i < 10; i++)
            assertNotNull(client.sendGet(null, 2000, "Lease", null, "take", null).acquireResponse(String.class));
    }

    @Test
    void presenceThatCannotBeCreatedIsAnError() throws BrillienException {
        PresenceManager manager = BrillienServices.liaison.getPresenceManagerOf("Broken");
        // The flow is given by its ID string here, not by the flow object.
        assertThrows(BrillienException.class, () -> manager.getInstance(BrillienContext.SERVICES_FLOW_ID));
    }

    @Test
    void concurrentRequestsOfOneFlowShareItsConsonant() throws Exception {
        AbstractPresenceManager manager = (AbstractPresenceManager) BrillienServices.liaison.getPresenceManagerOf("Tally");
        ExecutorService threads = Executors.newFixedThreadPool(2);
        Future<Object> first = threads.submit(() -> manager.getInstance(BrillienServices.SERVICES_FLOW));
        Future<Object> second = threads.submit(() -> manager.getInstance(BrillienServices.SERVICES_FLOW));
        // Both threads must get the very same instance, and the manager must hold exactly one.
        assertSame(first.get(), second.get());
        threads.shutdown();
        assertEquals(1, manager.getPresences().size());
    }

    @Test
    void connectionWhoseCommitFailsIsStillReturned() throws BrillienException {
        AtomicBoolean closed = new AtomicBoolean();
        SuperPresence greeter = BrillienServices.getPresence(BrillienServices.SERVICES_FLOW, "Greeter");
        // The proxy's commit throws, so BrillienException is expected. The connection must still
        // be closed.
        assertThrows(BrillienException.class, () -> greeter.retrieveConnection("Pool", connectionWhoseCommitFails("close", closed)));
        assertTrue(closed.get());
    }
}
