/*
 * Connects to a RabbitMQ broker and declares one named queue as this mediator's address. Each
 * communication is sent by publishing its JSON bytes to the default exchange, with the recipient
 * name as routing key. A request first starts a daemon thread that consumes this queue. The caller
 * registers an answer slot in pendingAnswers under the communication's original id, publishes, and
 * blocks on that slot while the thread passes each incoming communication to receiveCommunication.
 * connect, disconnect and startListening are synchronized on the mediator, and publishing takes
 * the same lock, so publishes do not interleave with each other or with connecting.
 */
package com.syravio.brillien.ignition.transport.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.ignition.transport.TransportStatics;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.kernel.axiom.transport.CommunicationListener;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The AMQP mediator: its entity is its queue; a communication is published as JSON to the queue
 * named by its recipient, and the answer of a request comes back on this mediator's queue.
 * Connecting and listening happen on first use when not done before.
 */
public class AmqpMediator extends BrillienMediator<QueueingConsumer.Delivery> {

    protected String host;
    protected int port;
    protected String username;
    protected String password;
    protected String queuename;
    /**
     * Applies both to the declared queue and, through the delivery mode, to every published
     * message.
     */
    protected boolean durable;

    /**
     * Set by connect and startListening and reset to null by disconnect; a non-null channel is
     * what marks the mediator as connected.
     */
    protected Connection connection;
    protected Channel channel;
    protected QueueingConsumer consumer;
    /**
     * Volatile because the consumer thread reads it in its loop while disconnect clears it from
     * another thread.
     */
    protected volatile boolean listening;

    public AmqpMediator(String host, int port, String username, String password, String queuename, boolean durable) {
        super();
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.queuename = queuename;
        this.durable = durable;
    }

    @Override
    public synchronized void connect() throws BrillienException {
        // Already connected: later calls from startListening and sendCommunication reuse the one
        // connection.
        if (channel != null) {
            return;
        }
        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(host);
            factory.setPort(port);
            // Without a username the factory keeps its default credentials, and the password is
            // applied only together with a username.
            if (username != null) {
                factory.setUsername(username);
                factory.setPassword(password);
            }
            connection = factory.newConnection();
            channel = connection.createChannel();
            // Declared non-exclusive and not auto-deleted; the broker rejects the declaration if
            // the queue already exists with a different durability.
            channel.queueDeclare(queuename, durable, false, false, null);
        } catch (Exception e) {
            throw new BrillienException(e);
        }
    }

    @Override
    public synchronized void disconnect() throws BrillienException {
        // Cleared first so the loop thread stops; a blocked nextDelivery that then fails on the
        // closed connection is treated as a stop, because listening is already false.
        listening = false;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            throw new BrillienException(e);
        } finally {
            // The references are nulled even when close fails, so a later connect opens a fresh
            // connection instead of returning early on a stale channel.
            connection = null;
            channel = null;
            consumer = null;
        }
    }

    /**
     * Consumes this mediator's queue on its own thread: each delivery goes to the listeners, and
     * its communication completes a waiting request or goes to the message processors.
     */
    @Override
    public synchronized void startListening() throws BrillienException {
        // A non-null consumer means a loop thread is already running for this connection.
        if (consumer != null) {
            return;
        }
        connect();
        try {
            consumer = new QueueingConsumer(channel);
            // With autoAck true the broker drops each message on delivery, so a message whose
            // processing throws is not redelivered.
            channel.basicConsume(queuename, true, consumer);
        } catch (Exception e) {
            throw new BrillienException(e);
        }
        listening = true;
        // Held in a local so the thread keeps its own consumer after disconnect sets the field to
        // null.
        final QueueingConsumer source = consumer;
        Thread loop = new Thread(() -> {
            while (listening) {
                try {
                    // The one-second timeout makes an idle loop recheck listening at least once a
                    // second; a null delivery just loops again.
                    QueueingConsumer.Delivery delivery = source.nextDelivery(1000);
                    if (delivery == null) {
                        continue;
                    }
                    for (CommunicationListener<QueueingConsumer.Delivery> listener : getCommunicationListeners()) {
                        listener.received(delivery);
                    }
                    receiveCommunication(AmqpCommunication.wrap(delivery));
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    // An exception after disconnect is the expected shutdown and ends the thread
                    // without logging.
                    if (!listening) {
                        return;
                    }
                    BrillienContext.exceptionLog(getClass().getName(), "startListening", e);
                    // Other failures are logged and the loop goes on with the next delivery; a
                    // shutdown signal means the channel is gone, so the thread ends.
                    if (e instanceof com.rabbitmq.client.ShutdownSignalException) {
                        return;
                    }
                }
            }
        }, "amqp-" + queuename);
        // Daemon so a running loop does not keep the JVM alive.
        loop.setDaemon(true);
        loop.start();
    }

    @Override
    public String mediatorEntity() {
        return queuename;
    }

    @Override
    public void receiveCommunication(BrillienCommunication communication) throws BrillienException {
        // When completesRequest accepts the communication, it is not passed on to the inherited
        // handling.
        if (completesRequest(communication)) {
            return;
        }
        super.receiveCommunication(communication);
    }

    /**
     * Publishes the communication to its recipient's queue; for a request (type 1) waits up to
     * timeoutMillis for the answer, an error answer being thrown as BrillienException. Other types
     * give null.
     */
    @Override
    public BrillienCommunication sendCommunication(long timeoutMillis, HashMap<String, Object> httpHeaders, BrillienCommunication communication) throws BrillienException {
        // Only TYPE_GET waits for an answer; a null type counts as a one-way message.
        boolean request = communication.getMessageType() != null && communication.getMessageType() == Communication.TYPE_GET;
        if (request) {
            // A request needs the consumer running so its answer can arrive on this queue; other
            // messages only need the channel.
            startListening();
        } else {
            connect();
        }
        String key = communication.getOriginalId();
        BlockingQueue<BrillienCommunication> slot = new ArrayBlockingQueue<>(1);
        if (request) {
            // Registered before publishing so a fast answer already finds its slot; capacity 1
            // holds the single answer.
            pendingAnswers.put(key, slot);
        }
        try {
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .contentType(TransportStatics.TRANSPORT_MIME_TYPE)
                    .deliveryMode(durable ? TransportStatics.MESSAGE_DELIVERY_PERSISTENT : TransportStatics.MESSAGE_DELIVERY_NON_PERSISTENT)
                    .build();
            synchronized (this) {
                // The default exchange routes by queue name, so the recipient must match the queue
                // the target declared; the broker drops a message with no matching queue.
                channel.basicPublish("", communication.getRecipient(), properties, getMessageToSend(communication).getBytes(StandardCharsets.UTF_8));
            }
            if (!request) {
                return null;
            }
            // poll gives null when timeoutMillis passes without an answer, and answerTo receives
            // that null.
            BrillienCommunication answer = slot.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            return answerTo(communication, answer);
        } catch (BrillienException e) {
            throw e;
        } catch (InterruptedException e) {
            throw new BrillienException(-32005, "Cannot get an answer from the server.", e);
        } catch (Exception e) {
            throw new BrillienException(e);
        } finally {
            // Removed on every exit path, so an answer arriving after the timeout no longer
            // matches this call.
            if (request) {
                pendingAnswers.remove(key);
            }
        }
    }
}
