/*
 * Runs as a periodical resident presence that picks up flows the CouchDB services report as lost
 * and replays them. Each lost flow that still has an activation message is claimed for this server
 * and the delegation node, and that claim is saved. The flow's communication is then rebuilt from
 * the stored message and passed to the mediator of the presence manager registered under the
 * flow's name. A failure on one flow is logged and the loop moves on to the next.
 */
package com.syravio.brillien.core.component.server;

import com.syravio.brillien.core.component.AbstractPresenceManager;
import com.syravio.brillien.core.component.time.CyclicPresence;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.CouchDBServices;
import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMessage;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;

import java.util.List;

@PresenceService(logLevel = "CONFIG", periodical = true)
@Resident
public class Keeper<R> extends CyclicPresence<R> {

    public Keeper() {
        waitingForInputData = true;
    }

    @Override
    protected R innerCall() throws BrillienException {
        List<IndispensableFlow> indispensableFlows = CouchDBServices.getLostFlows();
        for (IndispensableFlow indispensableFlow : indispensableFlows) {
            try {
                // Flows with no activation message are skipped, since there is nothing to replay.
                if (indispensableFlow.getActivationMessage() != null) {
                    indispensableFlow.setStartedBy(BrillienContext.SERVER_NAME);
                    indispensableFlow.setDelegatedTo(CouchDBServices.getDelegationNode());
                    // The claim is saved before the replay, so the stored record names this server
                    // even if delivery below throws.
                    CouchDBServices.refreshIndispensableFlow(indispensableFlow);

                    log("Retrieving lost flow's communicaiton.");
                    BrillienMessage msg = indispensableFlow.getActivationMessage();
                    // A new communication from this presence's own mediator is filled from the
                    // stored message representation.
                    BrillienCommunication comm = getPresenceManager().getMediator().prepareNewCommunication();
                    comm.processRepresentation(msg);
                    log("Passing communication by:", comm.toString());
                    // A manager that is not an AbstractPresenceManager raises ClassCastException,
                    // which the catch below logs.
                    PresenceManager manager = BrillienServices.liaison.
                            getPresenceManagerOf(indispensableFlow.getFlowName());
                    ((AbstractPresenceManager) manager).
                            getMediator().
                            receiveCommunication(comm);
                }
            } catch (Exception e) {
                // Logged under the method name "innerRun"; the loop then goes on with the
                // remaining flows.
                exceptionLog(Keeper.class.getName(), "innerRun", e);
            }
        }
        // The result is always null; the work is done only through side effects.
        return null;
    }
}
