/*
 * Bridges JSON-RPC calls to a Brillien mediator that it creates and connects in init. A send call
 * records the client entity of an asynchronous communication under the communication's id,
 * replaces the sender with the mediator's entity, and returns whatever the mediator's send gives
 * back. The mediator's listener later matches each answer's original id against that record and
 * queues the answer under the recorded client, and a poll call hands a client everything queued
 * for it. The senders and queues maps are the state shared between request threads and the
 * listener, and both are concurrent maps.
 */
package com.syravio.brillien.services.web;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.ignition.transport.jsonrpc.JsonRpcCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.kernel.axiom.transport.CommunicationListener;
import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.json.JsonRpcResponse;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.web.DispatcherServlet;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.ServletException;

/**
 * The server side of the JSON-RPC transport (JsonRpcMediator, JsonRpcPoller): "BrillienJsonRpcTransport:send"
 * delivers its one parameter, a communication, and gives the answer of a request (type 1); the answer of
 * an asynchronous request (type 2) is queued for its sender, and "BrillienJsonRpcTransport:poll" gives and
 * empties the queue of the entity named.
 */
public class BrillienJsonRpcTransport extends DispatcherServlet {

    /**
     * The instance that ServiceLoader mounts; init and destroy run on it.
     */
    protected static BrillienJsonRpcTransport servletInstance = new BrillienJsonRpcTransport();

    public static BrillienJsonRpcTransport getServletInstance() {
        return servletInstance;
    }

    protected BrillienMediator mediator;
    protected JsonRpcListener listener;
    /** The client entity of each asynchronous request sent on, by request id. */
    protected ConcurrentHashMap<String, String> senders = new ConcurrentHashMap<String, String>();
    /**
     * Answers waiting to be polled, keyed by client entity name.
     */
    protected ConcurrentHashMap<String, LinkedBlockingQueue<BrillienCommunication>> queues = new ConcurrentHashMap<String, LinkedBlockingQueue<BrillienCommunication>>();

    @Override
    public void init() throws ServletException {
        super.init();
        try {
            // The mediator signs in as "dispatcherBrillienJsonRpcTransport" with password
            // "dispatcher"; the listener is added before connect.
            mediator = BrillienContext.newMediator("dispatcher" + getClass().getSimpleName(), "dispatcher");
            mediator.addCommunicationListener(new CommunicationListener<BrillienCommunication>() {
                @Override
                public void received(BrillienCommunication answer) {
                    // remove both reads the client and forgets it, so each recorded request queues
                    // at most one answer. Answers with no original id, or with an id that was
                    // never recorded, such as those of synchronous requests, are not queued.
                    String sender = answer.getOriginalId() == null ? null : senders.remove(answer.getOriginalId());
                    if (sender != null) {
                        // computeIfAbsent creates a client's queue on its first answer, and
                        // creates only one queue when two answers arrive at once.
                        queues.computeIfAbsent(sender, name -> new LinkedBlockingQueue<BrillienCommunication>()).add(answer);
                    }
                }
            });
            mediator.connect();
        } catch (BrillienException e) {
            throw new ServletException(e);
        }
        listener = new JsonRpcListener(false, logger) {
            protected List<String> getParameterNames(String sessionId, String methodname) throws StreamLineException {
                // Named parameters are refused; both methods take positional parameters only.
                throw new StreamLineException(-32602, "Parameters are positional.", null);
            }

            protected Map<String, Class> getParameterMap(String sessionId, String methodname) throws StreamLineException {
                throw new StreamLineException(-32602, "Parameters are positional.", null);
            }

            // These types tell the listener how to parse each positional parameter: send takes one
            // communication and poll takes one entity name. Any other method name is rejected.
            protected List<Class> getParameterTypes(String sessionId, String methodname) throws StreamLineException {
                if (methodname.equals("BrillienJsonRpcTransport:send")) {
                    return List.of(JsonRpcCommunication.class);
                }
                if (methodname.equals("BrillienJsonRpcTransport:poll")) {
                    return List.of(String.class);
                }
                throw new StreamLineException(-32601, "Method " + methodname + " cannot be recognised!", null);
            }

            protected JsonRpcResponse call(String sessionId, JsonRpcRequest request) throws StreamLineException {
                if (request.getMethod().equals("BrillienJsonRpcTransport:poll")) {
                    List<BrillienCommunication> queued = new LinkedList<BrillienCommunication>();
                    // An unknown name reads from a throwaway empty queue, which gives an empty
                    // list without creating an entry. drainTo moves everything queued so far, so a
                    // second poll returns only the answers that arrived after the first.
                    queues.getOrDefault(((List) request.getParams()).get(0), new LinkedBlockingQueue<BrillienCommunication>()).drainTo(queued);
                    return JsonRpcResponse.createResponse(request, queued);
                }
                try {
                    BrillienCommunication comm = JsonRpcCommunication.wrap(request);
                    // The client is recorded before setSender below overwrites it; in the other
                    // order the answer would be queued under the mediator's own entity. A
                    // communication without a message type is not recorded.
                    if (comm.getMessageType() != null && comm.getMessageType() == Communication.TYPE_AGET) {
                        senders.put(comm.getId(), comm.getSender());
                    }
                    comm.setSender(mediator.mediatorEntity());
                    return JsonRpcResponse.createResponse(request, mediator.sendCommunication(comm));
                } catch (BrillienException e) {
                    // The Brillien error code, message and value are kept in the JSON-RPC error.
                    throw new StreamLineException(e.getErrorCode(), e.getMessage(), e.getValue());
                }
            }
        };
    }

    @Override
    public JsonRpcListener getJsonRpcListener(String ssoRequired) throws ServletException {
        // The same listener serves every call, whatever SSO setting is asked for.
        return listener;
    }

    @Override
    public void destroy() {
        try {
            // The mediator is null when init failed before creating it; a failing disconnect is
            // ignored, so destroy returns normally.
            if (mediator != null) {
                mediator.disconnect();
            }
        } catch (BrillienException e) {
            // ignore
        }
    }
}
