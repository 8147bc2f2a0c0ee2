package com.syravio.brillien.core.component;

import com.syravio.brillien.core.management.BrillienError;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.persistence.MessageControlCenter;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.ignition.transport.TransportStatics;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.PresenceBoard;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.kernel.axiom.transport.MessageProcessor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * One board per presence name. It holds the presence manager of every published api version and
 * the mediator through which they communicate: incoming communications are handed to the manager
 * of the recipient api version.
 */
public class AbstractPresenceBoard<P extends Presence> extends SuperUnit<PresenceManager, Object> implements PresenceBoard<BrillienCommunication> {

	/**
	 * Managers by api version, in publishing order. A null api version is kept under the server's
	 * version (SERVER_VERSION): a version names a map key on the wire, where an empty name is
	 * refused.
	 */
	protected LinkedHashMap<String, PresenceManager> managers = new LinkedHashMap<String, PresenceManager>();

	protected BrillienMediator mediator;

	/**
	 * Outgoing asynchronous communications by the communication whose processing issued them.
	 */
	protected MessageControlCenter messageControlCenter = new MessageControlCenter();

	private static String versionKey(String apiVersion) {
		return apiVersion == null ? BrillienContext.SERVER_VERSION : apiVersion;
	}

	public AbstractPresenceBoard(String presenceName) {
		super();
		name = presenceName;
		messageControlCenter.timeToRelax();
	}

	/**
	 * Handles a single incoming communication. init must be called before run.
	 */
	public class PresenceBoardMessageProcessor implements MessageProcessor<BrillienCommunication> {

		private BrillienCommunication comm;

		@Override
		public void init(BrillienCommunication comm) {
			this.comm = comm;
		}

		/**
		 * An expiration of -1 turns the age check off. Result messages (type 5) are aged by
		 * response time and all others by request time.
		 */
		private boolean isExpired(PresenceManager manager) {
			long messageExpiration = manager instanceof AbstractPresenceManager ? ((AbstractPresenceManager) manager).getMessageExpiration() : -1;
			return messageExpiration != -1 && ((comm.getMessageType() == Communication.TYPE_RESULT && comm.getResponseTime() < System.currentTimeMillis() - messageExpiration)
			        || (comm.getMessageType() != Communication.TYPE_RESULT && comm.getRequestTime() < System.currentTimeMillis() - messageExpiration));
		}

		/**
		 * A result or error closing the last open asynchronous call issued while processing a
		 * communication answers that communication: a BrillienError as an error, anything else
		 * but null as a response. A set (type 3) gets no answer.
		 */
		private void closeOpenCommunication(Object o) throws BrillienException {
			BrillienCommunication source = messageControlCenter.deregisterSubThread(comm);
			if (source != null) {
				messageControlCenter.terminateSubThread(source);
				if (o != null && source.getMessageType() != Communication.TYPE_SET) {
					if (o instanceof BrillienError) {
						BrillienError be = (BrillienError) o;
						mediator.sendCommunication(source.prepareForError(be.getErrorCode(), be.getMessage(), be.getValue()));
					} else
						mediator.sendCommunication(source.prepareForResponse(o));
				}
			}
		}

		private void process() throws BrillienException {
			// Results and errors of synchronous calls (original type 1) were handed back to the
			// waiting caller; they are not passed to a presence.
			if ((comm.getMessageType() == Communication.TYPE_RESULT || comm.getMessageType() == Communication.TYPE_ERROR) && comm.getOriginalType() != null && comm.getOriginalType() == Communication.TYPE_GET)
				return;

			PresenceManager manager = getPresenceManager(comm.getRecipientApiVersion());
			if (manager == null)
				throw new BrillienException(-32602, "No such api version is published: " + getName() + " " + comm.getRecipientApiVersion());

			if (isExpired(manager))
				throw new BrillienException("Expired message: " + comm);

			// A null flow ID or the default flow ID ("Unknown") sends the message to the services flow.
			Presence p = manager.getInstance(comm.getFlowID() != null && !comm.getFlowID().equals(Communication.DEFAULT_FLOW_ID) ? comm.getFlowID() : BrillienContext.SERVICES_FLOW_ID);

			if (comm.getMessageType() == Communication.TYPE_ERROR)
				closeOpenCommunication(p.errorReceived(comm));
			else if (comm.getMessageType() == Communication.TYPE_RESULT)
				closeOpenCommunication(p.communicationReceived(comm));
			else
				// The presence answers requests itself.
				p.communicationReceived(comm);
		}

		/**
		 * A request that cannot reach its presence is answered at once with the failure, as a
		 * presence answers its own failures; results and errors are not answered.
		 */
		private void answerFailure(Throwable t) {
			if (comm.getMessageType() == null || comm.getMessageType() == Communication.TYPE_RESULT || comm.getMessageType() == Communication.TYPE_ERROR)
				return;
			try {
				BrillienException be = t instanceof BrillienException ? (BrillienException) t : new BrillienException(-32099, t.getMessage());
				mediator.sendCommunication(comm.prepareForError(be.getErrorCode(), be.getMessage(), be.getValue()));
			} catch (BrillienException e) {
				exceptionLog(this.getClass().getName(), "answerFailure", e);
			}
		}

		@Override
		public void run() {
			if (comm.getId() == null)
				comm.setId(TransportStatics.newMessageId());
			// The message is shared with the current thread while it is being processed.
			BrillienServices.SERVICES_FLOW.registerSharing(AbstractPresenceBoard.this, Thread.currentThread(), comm);

			log("Message received. Id: " + comm.getId() + " Sender: " + comm.getSender() + " Recipient:" + comm.getRecipient() + " Subject:" + comm.getSubject());
			try {
				process();
			} catch (Throwable t) {
				exceptionLog(this.getClass().getName(), "run", t);
				answerFailure(t);
			}
			BrillienServices.SERVICES_FLOW.removeSharing(AbstractPresenceBoard.this, Thread.currentThread());
		}
	}

	/**
	 * The mediator logs in with the presence name, so communications addressed to the presence
	 * arrive here.
	 */
	@Override
	public void activatePresenceBoard() throws BrillienException {
		mediator = BrillienContext.newMediator(getName(), getName());
		mediator.connect();
		mediator.addMessageProcessorType(PresenceBoardMessageProcessor.class, this);
	}

	/**
	 * A manager already published under the same api version is revoked first.
	 */
	@Override
	public void publishPresenceManager(String presenceName, PresenceManager manager, Class presenceClass, String apiVersion) throws BrillienException {
		manager.initPresenceManager(presenceName, presenceClass, apiVersion);
		manager.setPresenceBoard(this);
		if (getVersions().contains(versionKey(apiVersion)))
			revokePresenceManager(apiVersion);
		synchronized (managers) {
			managers.put(versionKey(apiVersion), manager);
		}
		addPresence(manager);
	}

	/**
	 * An exact api version gives its manager or null. A null api version gives the manager
	 * published without a version, or else the one published last.
	 */
	@Override
	public PresenceManager getPresenceManager(String apiVersion) throws BrillienException {
		synchronized (managers) {
			if (managers.containsKey(versionKey(apiVersion)))
				return managers.get(versionKey(apiVersion));
			if (apiVersion != null || managers.isEmpty())
				return null;
			return new LinkedList<PresenceManager>(managers.values()).getLast();
		}
	}

	/**
	 * A presence published without api version is listed under the server's version.
	 */
	@Override
	public Collection<String> getVersions() {
		synchronized (managers) {
			return new LinkedList<String>(managers.keySet());
		}
	}

	@Override
	public void revokePresenceManager(String apiVersion) throws BrillienException {
		PresenceManager manager;
		synchronized (managers) {
			manager = managers.remove(versionKey(apiVersion));
		}
		if (manager == null)
			throw new BrillienException(-32602, "No such api version is published: " + getName() + " " + apiVersion);
		// passivating the manager gives its pooled instances back
		manager.passivateCallable();
		removePresence(manager);
	}

	/**
	 * Asynchronous calls are recorded, so that their results can close the communication they were
	 * issued for. A synchronous call (type 1) is answered to its caller directly, and a call made
	 * outside the processing of a communication has no shared one.
	 */
	@Override
	public void markMessageToSend(BrillienCommunication shared, BrillienCommunication message) {
		if (shared != null && message.getMessageType() != Communication.TYPE_GET)
			messageControlCenter.registerSubThread(shared, message);
	}

	@Override
	public BrillienMediator getMediator() {
		return mediator;
	}

	@Override
	public void passivateUnitAll() throws BrillienException {
		super.passivateUnitAll();
		if (mediator != null)
			mediator.disconnect();
	}
}
