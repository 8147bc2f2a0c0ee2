/*
 * Periodically replays flows that FlowBoard reports as lost. For each one that kept its activation
 * message, it records this server as starter along with the delegation node and a fresh start
 * date, and persists that. It then points the flow presence at the lost flow's ID and hands the
 * activation message to the mediator of that flow's presence manager. Flows without an activation
 * message are left as they are, and a failure on one flow is logged without stopping the others.
 */
package com.syravio.brillien.core.component.server;

import com.syravio.brillien.core.component.AbstractPresenceManager;
import com.syravio.brillien.core.component.time.CyclicPresence;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.core.management.persistence.FlowBoard;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.axiom.atomic.Flow;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.streamline.structures.collections.InnerList;

import java.util.List;

@PresenceService(periodical = true,
logLevel = "FINER")
@Resident
public class Keeper<R> extends CyclicPresence<R> {

    @Override
    public void reset() {
        // After the superclass reset, the inherited waitingForInputData flag is set again.
        super.reset();
        waitingForInputData = true;
    }

    @Override
    protected R innerCall() throws BrillienException {

        List<IndispensableFlow> indispensableFlows = FlowBoard.getLostFlows();

        for (IndispensableFlow indispensableFlow : indispensableFlows) {

            try {
                if (indispensableFlow.getActivationMessage() != null) {                   

                    indispensableFlow.setStartedBy(BrillienContext.SERVER_NAME);
                    indispensableFlow.setDelegatedTo(FlowBoard.getDelegationNode());
                    // restarted now, so that the next cycles do not replay it again
                    indispensableFlow.setStartDate(System.currentTimeMillis());
                    // Persisted before delivery, so if delivery below throws, the new owner,
                    // delegation node and start date are already stored.
                    FlowBoard.refreshIndispensableFlow(indispensableFlow);
                    log("Retrieving lost flow's communicaiton.");

                    BrillienCommunication msg = indispensableFlow.getActivationMessage();
                    // The replay continues under the lost flow's ID, as FlowServices.getFlow revives
                    // a suspended flow, so that messages carrying the ID reach it.
                    ((Flow) BrillienServices.getPresence(BrillienServices.SERVICES_FLOW, indispensableFlow.getFlowName())).setFlowID(indispensableFlow.getId());
                    // The message carries the same ID as the flow presence, so both refer to the
                    // lost flow.
                    msg.setFlowID(indispensableFlow.getId());
                    log("Passing communication by:", new InnerList(msg));
                    // Looked up by the same flow name as the flow presence; the cast requires the
                    // manager to be an AbstractPresenceManager.
                    PresenceManager manager = BrillienServices.liaison.getPresenceManagerOf(indispensableFlow.getFlowName());
                    ((AbstractPresenceManager)manager).getMediator().receiveCommunication(msg);
                }
            } catch (Exception e) {
                exceptionLog(Keeper.class.getName(), "innerRun", e);
            }
        }

        return null;
    }
}
