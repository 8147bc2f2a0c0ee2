/*
 * WebSocket client that sends communications as JSON text and, for TYPE_GET messages, blocks the
 * caller until the matching answer arrives. Before sending a TYPE_GET, the caller registers a
 * one-slot queue in responseQueues under the communication id. onMessage parses each incoming
 * frame and drops results and errors into the queue registered under their original id. The caller
 * polls that queue for up to timeout milliseconds, turns an error answer into a BrillienException,
 * converts a result to the requested type, and removes the registration whatever the outcome.
 * Incoming messages of other types are only printed as events.
 */
package com.syravio.brillien.services.websocket.applications.purity;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.websocket.WebSocketClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.svenson.matcher.PathMatcher;

public class PuritySocketClient extends WebSocketClient {

    protected boolean compress;

    public PuritySocketClient(String wsUrl) throws StreamLineException {
        super(wsUrl);
    }

    public PuritySocketClient(String wsUrl, String keystoreFile, String keystorePassword, String keystoreType)
            throws StreamLineException {
        super(wsUrl, keystoreFile, keystorePassword, keystoreType);
    }

    public PuritySocketClient(String wsUrl, String keystoreFile, String keystorePassword, String keystoreType,
                              String truststoreFile, String truststorePassword, String truststoreType)
            throws StreamLineException {
        super(wsUrl, keystoreFile, keystorePassword, keystoreType, truststoreFile, truststorePassword, truststoreType);
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    /**
     * Wait for an answer, in milliseconds, 2000 by default; it is passed to queue.poll, so zero or
     * less makes a TYPE_GET fail at once unless its answer is already queued.
     */
    protected long timeout = 2000;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    protected void logMessage(BrillienCommunication message) {
        System.out.println("Message RECEIVED:: " + message);
    }

    protected void logErrorMessage(BrillienCommunication message) {
        System.err.println("ERROR RECEIVED:: " + message);
    }

    /**
     * Pending TYPE_GET calls, keyed by communication id; calling threads write it and onMessage
     * reads it, so it must tolerate concurrent access.
     */
    protected ConcurrentHashMap<String, LinkedBlockingQueue<BrillienCommunication>> responseQueues = new ConcurrentHashMap<String, LinkedBlockingQueue<BrillienCommunication>>();

    public void onMessage(String request) {
        try {
            BrillienCommunication msg = JsonServices.parseJSON(request, BrillienCommunication.class);
            logMessage(msg);
            // results and errors are answers to a pending call, anything else is treated as an event
            switch (msg.getMessageType()) {
                case Communication.TYPE_RESULT:
                case Communication.TYPE_ERROR:
                    // An answer whose original id has no queue, for example one arriving after its
                    // caller timed out, is logged and then dropped.
                    if (responseQueues.containsKey(msg.getOriginalId())) {
                        try {
                            LinkedBlockingQueue<BrillienCommunication> queue = responseQueues.get(msg.getOriginalId());
                            // offer is used rather than put: with a capacity of one, a duplicate
                            // answer for the same id is discarded instead of blocking the
                            // receiving thread.
                            queue.offer(msg);
                        } catch (Exception e) {
                        }
                    }
                    break;
                default:
                    System.out.println("EVENT:::" + msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binary frames are taken as gzip-compressed JSON text; a frame that fails to decompress is
     * printed and dropped.
     */
    public void onMessage(byte[] bytes) {
        try {
            String request = IOServices.gzipDecompress(bytes);
            onMessage(request);
        } catch (StreamLineException e) {
            e.printStackTrace();
        }
    }

    protected <T> T sendMessage(BrillienCommunication comm, Map<PathMatcher, Class> typehints, Class<T> responseType) throws BrillienException, StreamLineException {
        LinkedBlockingQueue<BrillienCommunication> queue = new LinkedBlockingQueue<BrillienCommunication>(1);
        // a TYPE_GET call waits for an answer
        if (comm.getMessageType() == Communication.TYPE_GET) {
            // The queue is registered before sending; an answer arriving before registration would
            // find no queue, be dropped, and the call would time out.
            responseQueues.put(comm.getId(), queue);
        }
        getSocket().sendTextMessage(JsonServices.toJSON(comm));

        // Messages other than TYPE_GET are sent without waiting, and the method returns null.
        if (comm.getMessageType() == Communication.TYPE_GET) {
            try {
                // Blocks for up to timeout milliseconds; null means no answer arrived in that
                // time.
                BrillienCommunication response = queue.poll(timeout, TimeUnit.MILLISECONDS);
                if (response == null) {
                    throw new BrillienException("No response from server for communication: " + comm);
                }
                // TYPE_ERROR is an error answer; its response text becomes the exception message.
                if (response.getMessageType() == Communication.TYPE_ERROR) {
                    logErrorMessage(response);
                    // The error answer's response payload, cast to String, becomes the exception
                    // message.
                    throw new BrillienException((String) response.getResponse());
                }
                // Null typehints selects plain conversion to responseType; otherwise the
                // path-matcher hints guide the conversion.
                return typehints == null ?
                        response.acquireResponse(responseType) :
                        response.acquireResponse(typehints, responseType);
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new BrillienException(-32005, "Cannot get an answer from the server.");
            } finally {
                // Runs on success, timeout, error and interruption alike, so later answers for
                // this id are dropped and the map keeps no finished calls.
                responseQueues.remove(comm.getId());
            }
        }
        // Reached only for non-GET messages, which are sent without waiting.
        return null;
    }

    /**
     * Same flow as the other sendMessage, but type hints are keyed by String and responseType may
     * be null.
     */
    protected <T> T sendMessage(BrillienCommunication comm, Class<T> responseType, Map<String, Class> typehints) throws BrillienException, StreamLineException {
        LinkedBlockingQueue<BrillienCommunication> queue = new LinkedBlockingQueue<BrillienCommunication>(1);
        // a TYPE_GET call waits for an answer
        if (comm.getMessageType() == Communication.TYPE_GET) {
            responseQueues.put(comm.getId(), queue);
        }
        getSocket().sendTextMessage(JsonServices.toJSON(comm));

        if (comm.getMessageType() == Communication.TYPE_GET) {
            try {
                BrillienCommunication response = queue.poll(timeout, TimeUnit.MILLISECONDS);
                if (response == null) {
                    throw new BrillienException("No response from server for communication: " + comm);
                }
                if (response.getMessageType() == Communication.TYPE_ERROR) {
                    logErrorMessage(response);
                    throw new BrillienException((String) response.getResponse());
                }
                // Conversion choice: a null responseType uses the hints alone; otherwise null
                // hints gives plain conversion, and both present combine them. For example,
                // (String.class, null) takes the middle branch.
                return responseType == null ?
                        response.acquireResponse(typehints) :
                            typehints == null ? response.acquireResponse(responseType)
                            : response.acquireResponse(responseType, typehints);
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new BrillienException(-32005, "Cannot get an answer from the server.");
            } finally {
                responseQueues.remove(comm.getId());
            }
        }
        return null;
    }

    protected <T> T sendMessage(BrillienCommunication comm, Class<T> responseType) throws BrillienException, StreamLineException {
        return sendMessage(comm, responseType, null);
    }

    /**
     * Passes a null responseType, which selects the hints-only conversion.
     */
    protected <T> T sendMessage(BrillienCommunication comm, Map<String, Class> typehints) throws BrillienException, StreamLineException {
        return sendMessage(comm, null, typehints);
    }
}
