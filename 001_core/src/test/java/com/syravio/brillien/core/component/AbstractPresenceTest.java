package com.syravio.brillien.core.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravio.brillien.core.component.server.Liaison;
import com.syravio.brillien.core.component.spi.states.DefaultExitState;
import com.syravio.brillien.core.component.spi.states.DefaultInitState;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.FlowServices;
import com.syravio.brillien.core.management.persistence.FlowBoard;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.structures.collections.InnerMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Messages reach a presence through a Liaison set up as BrillienServices.startServices does, over
 * the in-JVM mediator.
 */
class AbstractPresenceTest {

    static BrillienMediator client;

    @PresenceService(logLevel = "FINE")
    public static class Greeter<R> extends SuperPresence<R> {

        public String greet(@P(name = "name") String name) {
            return "Hello " + name;
        }

        public String fail() throws BrillienException {
            throw new BrillienException(-32001, "Failed on purpose.");
        }
    }

    @BeforeAll
    static void startServices() throws Exception {
        ThreadServices.init(BrillienContext.THREAD_POOL_SIZE);
        BrillienServices.initServices();
        FlowBoard.timeToRelax();

        Liaison liaison = new Liaison();
        BrillienServices.liaison = liaison;
        liaison.setFlowID(liaison.getName() + BrillienServices.nextFlowID());
        liaison.activateAll();

        BrillienServices.SUPREME_FLOW = new SuperFlow(BrillienContext.SUPREME_FLOW_ID);
        BrillienServices.SUPREME_FLOW.setName(BrillienContext.SUPREME_FLOW_ID);
        liaison.setFlow(BrillienServices.SUPREME_FLOW);
        BrillienServices.SERVICES_FLOW = new SuperFlow(BrillienContext.SERVICES_FLOW_ID);
        BrillienServices.SERVICES_FLOW.setName(BrillienContext.SERVICES_FLOW_ID);
        BrillienServices.SERVICES_FLOW.setFlow(BrillienServices.SUPREME_FLOW);
        FlowServices.registerFlow(BrillienServices.SUPREME_FLOW);
        FlowServices.registerFlow(BrillienServices.SERVICES_FLOW);

        liaison.registerPresence(SuperPresenceManager.class);
        liaison.registerPresence(Greeter.class);

        client = BrillienContext.newMediator("GreeterClient", "GreeterClient");
        client.connect();
    }

    @Test
    void getIsAnsweredWithTheResultOfTheNamedMethod() throws BrillienException {
        assertEquals("Hello World", client.sendGet(null, 5000, "Greeter", null, "greet", new InnerMap("name", "World")).acquireResponse(String.class));
    }

    @Test
    void subjectNamingNoMethodIsAnsweredWithAnError() {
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
        greeter.registerStateChangeNotification(new DefaultInitState("CallableInit"), "GreeterClient", null);
        greeter.changeState(new DefaultExitState("CallableExit"), new DefaultInitState("CallableInit"));
        assertTrue(greeter.isInState(new DefaultInitState("CallableInit")));
    }
}
