/*
 * Keeps one logged-in XMPP connection through the Smack library and uses it both to send
 * communications and to receive them. `connect` must run first: `createConnection` logs in, stores
 * the roster, account manager and roster exchange manager, and places the connection in a one-slot
 * queue. `startListening` then registers a message listener on that connection. Each incoming
 * message goes to every communication listener, and bodies with the RPC prefix are also handed to
 * message processors on a thread pool. Outgoing communications become RPC-prefixed messages, and
 * request types block until a reply arrives on the same thread id.
 */
package com.syravio.brillien.ignition.transport.xmpp;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.kernel.axiom.transport.CommunicationListener;
import com.syravio.brillien.kernel.axiom.transport.Manager;
import com.syravio.brillien.kernel.axiom.transport.MessageProcessor;
import com.syravio.streamline.services.ThreadServices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.filter.ThreadFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.RemoteRosterEntry;
import org.jivesoftware.smackx.RosterExchangeListener;
import org.jivesoftware.smackx.RosterExchangeManager;

public class XmppMediator extends BrillienMediator<Message> implements Manager<XmppMediator> {

	// attrs
	protected String host = "localhost";
	protected int port = 5222;
	protected String domain;
	/**
	 * Uses the runtime class, so a plain `XmppMediator` logs in as "liaisonXmppMediator" and each
	 * subclass gets its own default name.
	 */
	protected String username = "liaison" + getClass().getSimpleName();
	protected String password = "liaison";
	protected String resource = XmppServices.DEFAULT_RESOURCE_NAME;
	
	// un-tracked
	protected BlockingQueue<XMPPConnection> connQueue = new LinkedBlockingQueue<XMPPConnection>(1);
	protected Roster roster;
	protected AccountManager accountManager;
	protected RosterExchangeManager rosterExchangeManager;
	protected XmppConnectionListener listener = new XmppConnectionListener();

	// properties
	private Presence.Type presence;
	private Presence.Mode presenceMode;

	/** Class to listen for Roster exchange events */
	protected class XmppRosterExchangeListener implements RosterExchangeListener {
		/**
		 * Each remote entry is passed to `addContact`, which skips users already in the roster, so
		 * repeated exchanges do not create duplicates; a failure on one entry is printed and the
		 * rest are still processed.
		 */
		public void entriesReceived(String from, Iterator remoteRosterEntries) {
			BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "Roster exchanged evemt from: " + from);
			while (remoteRosterEntries.hasNext()) {
				try {
					RemoteRosterEntry remoteRosterEntry = (RemoteRosterEntry) remoteRosterEntries.next();
					BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "Exchanged remote entity:", remoteRosterEntry.getUser(), remoteRosterEntry.getName());
					addContact(remoteRosterEntry.getUser(), remoteRosterEntry.getName(), remoteRosterEntry.getGroupArrayNames());
				} catch (BrillienException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Class to listen for connection events. */
	protected class XmppConnectionListener implements ConnectionListener {
		public void connectionClosed() {
			BrillienContext.basicLog(Level.WARNING, mediatorEntity() + ":: " + "Connection closed to" + host + ":" + port + "@" + domain + "/" + username);
		}

		public void connectionClosedOnError(Exception e) {
			BrillienContext.basicLog(Level.WARNING, mediatorEntity() + ":: " + "Connection closed on Error" + host + ":" + port + "@" + domain + "/" + username, e.getMessage());
			// The broken connection is closed, so that it is not logged in again beside the new one,
			// and the new one gets the message listener.
			try {
				// Because the queue holds only one connection, the old one must be polled out here
				// before `createConnection` can offer the new one.
				disconnect();
				createConnection();
				startListening();
			} catch (BrillienException be) {
				BrillienContext.exceptionLog(XmppMediator.class.getName(), "connectionClosedOnError", be);
			}
		}

		public void reconnectingIn(int seconds) {
			BrillienContext.basicLog(Level.WARNING, mediatorEntity() + ":: " + "Reconnecting in " + seconds + " to " + host + ":" + port + "@" + domain + "/" + username);
		}

		public void reconnectionSuccessful() {
			// Resends the presence type and mode last given to `setPresence` on the connection
			// currently in the slot.
			setPresence(connQueue.peek(), presence, presenceMode);
			BrillienContext.basicLog(Level.WARNING, mediatorEntity() + ":: " + "Reconnection was Successful to" + host + ":" + port + "@" + domain + "/" + username);
		}

		public void reconnectionFailed(Exception e) {
			BrillienContext.basicLog(Level.WARNING, mediatorEntity() + ":: " + "Reconnection Failed to" + host + ":" + port + "@" + domain + "/" + username, e.getMessage());
		}
	}

	public XmppMediator() {
		super();
	}

	public XmppMediator(String host, int port, String domainName, String username, String password) {
		this(host, port, domainName, username, password, null);
	}

	public XmppMediator(String host, int port, String domain, String username, String password, String resource) {
		super();
		this.host = host;
		this.port = port;
		this.domain = domain;
		this.username = username;
		this.password = password;
		// A null resource falls back to the default resource name rather than letting the login
		// run without one.
		this.resource = resource == null ? XmppServices.DEFAULT_RESOURCE_NAME : resource;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	// helpers
	protected void createConnection() throws BrillienException {
		// Makes up to `RECONNECTION_ATTEMPT` attempts and waits `RECONNECTION_TIMEOUT`
		// milliseconds after each failed one; only `XMPPException` triggers a retry, and any other
		// exception leaves the method at once.
		for (int i = 0; i < BrillienContext.RECONNECTION_ATTEMPT; i++) {
			XMPPConnection conn = null;
			try {
				ConnectionConfiguration config;
				// Without a domain, the configuration takes its service name from the host alone.
				if (domain == null)
					config = new ConnectionConfiguration(host, port);
				else
					config = new ConnectionConfiguration(host, port, domain);
				config.setCompressionEnabled(true);
				config.setReconnectionAllowed(true);
				conn = new XMPPConnection(config);
				conn.connect();
				conn.login(username, password, resource);
				BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "Connected.");
				// The listener is attached only after a successful login, so failed attempts never
				// report close events.
				conn.addConnectionListener(listener);
				roster = conn.getRoster();
				BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "Getting roster...");
				for (RosterEntry entry : roster.getEntries()) {
					BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "Friend: " + entry);
				}
				// Incoming subscription requests are accepted automatically, so other entities can
				// add this one without confirmation.
				roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				rosterExchangeManager = new RosterExchangeManager(conn);
				rosterExchangeManager.addRosterListener(new XmppRosterExchangeListener());

				BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "Getting account manager...");
				accountManager = conn.getAccountManager();
				// Offered only after every field above is set, so any caller that gets the
				// connection from the queue also finds roster and managers ready.
				this.connQueue.offer(conn);
				return;
			} catch (XMPPException e) {
				// a connection whose login failed is closed before the next attempt
				if (conn != null)
					conn.disconnect();
				// wait before the next attempt
				CountDownLatch latch = new CountDownLatch(1);
				try {
					latch.await(BrillienContext.RECONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e1) {
					// Restores the interrupt flag before wrapping, so callers further up can still
					// see the interruption.
					Thread.currentThread().interrupt();
					throw new BrillienException(e1);
				}
			}
		}
		throw new BrillienException("Cannot get a connection");
	}

	protected XMPPConnection getConnection() throws BrillienException {
		XMPPConnection conn = null;
		try {
			// Polls up to `RECONNECTION_ATTEMPT` times, each waiting `RECONNECTION_TIMEOUT`
			// milliseconds; for example, 3 attempts of 1000 ms give up after about 3 seconds when
			// the slot stays empty.
			for (int i = 0; conn == null && i < BrillienContext.RECONNECTION_ATTEMPT; i++) {
				BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "Attempting to get a connection...", i);
				conn = connQueue.poll(BrillienContext.RECONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
			}
			if (conn == null) {
				throw new BrillienException("Cannot get a connection");
			}
			// The connection is put back at once, so callers share it rather than holding it; a
			// caller only waits while the slot is empty, for example during a reconnect.
			connQueue.offer(conn);
		} catch (InterruptedException e) {
			throw new BrillienException(e);
		}
		return conn;
	}

	public void setPresence(XMPPConnection conn, Presence.Type t, Presence.Mode mode) {

		BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + " presense has been set to " + t + " " + mode, t, mode);

		// Stored before sending so that a later reconnection can restore the same state.
		presence = t;
		Presence p = new Presence(t);
		presenceMode = mode;
		p.setMode(mode);

		conn.sendPacket(p);
	}

	public XmppMediator addRosterListener(RosterListener listener) {
		// Requires `connect` to have run, since the roster is only set by `createConnection`.
		roster.addRosterListener(listener);
		return this;
	}

	public <T extends Packet> XmppMediator addPacketListener(Class<T> packetType, PacketListener listener) throws BrillienException {
		// The type filter lets the listener see only packets of the given class, such as
		// `Message`.
		this.getConnection().addPacketListener(listener, new PacketTypeFilter(packetType));
		return this;
	}

	public void connect() throws BrillienException {
		BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "Connecting to: " + host + " " + port + " " + domain);
		createConnection();
		// Listening must follow `createConnection`, because `addPacketListener` attaches to the
		// connection found in the queue.
		startListening();
	}

	public void disconnect() throws BrillienException {
		// After this the slot is empty, so `getConnection` waits and then fails until a new
		// connection is created.
		XMPPConnection conn = connQueue.poll();
		if (conn != null)
			conn.disconnect();
		BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "Disconnected.");
	}

	public void startListening() throws BrillienException {
		try {
			BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + " started to listen...");
			this.addPacketListener(Message.class, new PacketListener() {
				public void processPacket(Packet packet) {
					try {
						BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "package received " + packet.toXML());
						Message m = (Message) packet;
						// Every communication listener sees every message; an exception from one
						// is logged and the remaining listeners still run.
						for (CommunicationListener<Message> listener : getCommunicationListeners()) {
							try {
								listener.received(m);
							} catch (BrillienException e) {
								BrillienContext.exceptionLog(getClass().getName(), "startListening", e);
							}
						}
						// deligate the call execution to a MessageProcessor thread...
						if (m.getBody() != null && m.getBody().trim().startsWith(XmppServices.MESSAGE_RPC_PREFIX)) {
							BrillienCommunication message = BrillienCommunication.wrap(m);
							for (MessageProcessor processor : getNewMessageProcessorInstances(message)) {
								ThreadServices.getStpe().execute(processor);
							}
						}
					} catch (Exception e) {
						// Catching every exception keeps failures inside this callback, so nothing
						// escapes to Smack's packet-reading thread.
						BrillienContext.exceptionLog(getClass().getName(), "startListening", e);
					}
				}
			});
		} catch (Exception e) {
			throw new BrillienException(e);
		}
	}

	protected String qualifyXmppRecipient(String to) {
		return to.contains("@") ? to : to + "@" + domain;
	}

	/*
	 * Send Communication module:
	 * send a comm,
	 * if req:rep send and block for the response
	 * otherwise return null
	 */
	@SuppressWarnings("unchecked")
	@Override
	public BrillienCommunication sendCommunication(long timeout, HashMap<String, Object> properties, BrillienCommunication comm) throws BrillienException {
		String message = getMessageToSend(comm);
		Message msg = new Message(this.qualifyXmppRecipient(comm.getRecipient()));
		msg.setBody(null);
		msg.setBody(XmppServices.MESSAGE_RPC_PREFIX + " " + message);
		// The packet id carries the communication id, and the thread carries the original id; the
		// reply is matched on that thread.
		msg.setPacketID(comm.getId());
		msg.setThread(comm.getOriginalId());
		PacketCollector collector = null;
		// The collector is created before the send, so a reply that arrives before `nextResult` is
		// called is still captured.
		if (comm.getMessageType().intValue() == Communication.TYPE_GET) {
			ThreadFilter filter = new ThreadFilter(msg.getThread());
			collector = getConnection().createPacketCollector(filter);
		}
		BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "sending packet " + msg.toXML());
		try {
			getConnection().sendPacket(msg);
		} catch (BrillienException | RuntimeException e) {
			// Cancelling on a failed send removes the collector from the connection instead of
			// leaving it registered.
			if (collector != null)
				collector.cancel();
			throw e;
		}
		if (comm.getMessageType().intValue() == Communication.TYPE_GET) {
			try {
				BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "waiting for response for " + comm);
				// Waits at most `timeout` milliseconds; a null result means nothing arrived on
				// that thread in time.
				Message result = (Message) collector.nextResult(timeout);
				collector.cancel();
				BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "response received " + (result == null ? "null" : result.toXML()) + " to " + comm);
				if (result == null) {
					throw new BrillienException("No response from server for communication: " + comm);
				} else if (result.getError() != null) {
					// An error reply is turned into an exception carrying the server's error code
					// and message.
					throw new BrillienException(result.getError().getCode(), result.getError().getMessage());
				} else {
					BrillienCommunication answer = BrillienCommunication.wrap(result);
					// The wrapped reply is returned through `answerTo` with the original
					// communication; a message that does not wrap into a communication gives null.
					return answer == null ? null : answerTo(comm, answer);
				}
			} catch (BrillienException e) {
				throw e;
			}
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.syravio.brillien.ignition.transport.BrillienMediator#mediatorEntity()
	 */
	@Override
	public String mediatorEntity() {
		// The username serves as the prefix on every log line of this mediator.
		return username;
	}

	public void addContact(String user) throws BrillienException {
		addContact(user, user);
	}

	public void addContact(String user, String name) throws BrillienException {
		addContact(user, name, null);
	}

	public void addContact(String user, String name, String[] groups) throws BrillienException {
		BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + "is adding a contact:: ", username, user, name);

		if (!user.contains("@")) {
			user = user + "@" + domain;
		}

		// Users already in the roster, and this mediator's own account (any JID starting with its
		// username and "@"), are skipped, so no entry is created twice and the mediator never adds
		// itself.
		if (roster.contains(user) || user.startsWith(this.username + "@")) {
			return;
		}
		try {
			roster.createEntry(user, name, groups);
		} catch (XMPPException e) {
			throw new BrillienException(e);
		}
		// After the entry is created, the whole roster is sent to the new contact through roster
		// exchange; on the receiving side `XmppRosterExchangeListener` adds those entries in turn.
		rosterExchangeManager.send(roster, user);
	}

	public void createUser(String user, String pass) throws BrillienException {
		if (!accountManager.supportsAccountCreation()) {
			throw new BrillienException("Account creation is not supported...");
		}
		BrillienContext.basicLog(Level.FINE, mediatorEntity() + ":: " + " is creating an entity: " + user);
		try {
			accountManager.createAccount(user, pass);
		} catch (XMPPException xe) {
			// 409: the account already exists
			if (xe.getXMPPError() == null || xe.getXMPPError().getCode() != 409) {
				throw new BrillienException(xe);
			}
		}
	}

	@Override
	public void createAccountFor(XmppMediator xmppMediator) throws BrillienException {
		// These locals shadow this mediator's own fields: the account is created on this
		// mediator's server with the other mediator's credentials and then added to this roster.
		String username = xmppMediator.getUsername();
		String password = xmppMediator.getPassword();
        createUser(username, password);
        addContact(username);
	}
}
