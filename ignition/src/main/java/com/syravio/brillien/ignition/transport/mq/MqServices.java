package com.syravio.brillien.ignition.transport.mq;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.services.ThreadServices;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Routes published {@link MqCommunication} instances asynchronously to the
 * {@link MqMediator} registered under their recipient.
 */
public class MqServices {

    private static BlockingQueue<MqCommunication> queue;
    private static QueueProcessor processor;
    private static HashMap<String, MqMediator> mediators;

    static {
        queue = new LinkedBlockingQueue<MqCommunication>();
        processor = new QueueProcessor();
        mediators = new HashMap<String, MqMediator>();
    }

    /**
     * Single drain task: it runs while the queue has items and then exits, and a later publish
     * submits it again.
     */
    private static class QueueProcessor implements Runnable {

        private final AtomicBoolean working = new AtomicBoolean();

        @Override
        public void run() {
            // take() runs only after isEmpty() returned false, so it gets an item that is already
            // queued.
            while (!queue.isEmpty()) {
                try {
                    MqCommunication comm = queue.take();
                    // A communication with no mediator registered for its recipient is taken off
                    // the queue and dropped.
                    if (mediators.containsKey(comm.getRecipient())) {
                        try {
                            mediators.get(comm.getRecipient()).receiveCommunication(comm);
                        } catch (BrillienException e) {
                            // A failing mediator only prints the error, and the loop goes on with
                            // the next communication.
                            e.printStackTrace();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            working.set(false);
            // A publish that came after the loop's last look found working still set and submitted
            // nothing, so the queue is looked at once more.
            if (!queue.isEmpty()) {
                newMessageArrived();
            }
        }

        public void newMessageArrived() {
            // While a drain is submitted or running, no second task is submitted; the running one
            // picks up the new item.
            if (working.compareAndSet(false, true)) {
                ThreadServices.getStpe().submit(this);
            }
        }
    }


    /**
     * Registers a new {@code MqMediator} with the given {@code queue} as key; communications whose recipient
     * equals this key are delivered to it
     *
     * @param queue    the queue related to the {@code MqMediator}
     * @param mediator the {@code MqMediator} instance to be registered
     */
    public static void registerMediator(String queue, MqMediator mediator) {
        mediators.put(queue, mediator);
    }

    /**
     * Removes the {@code MqMediator} related to the given {@code queue}
     *
     * @param queue the queue which contains the {@code MqMediator} instance to be removed
     */
    public static void unregisterMediator(String queue) {
        mediators.remove(queue);
    }

    /**
     * Publishes a new communication to the queue of its recipient; if no mediator is
     * registered for the recipient, the communication is dropped.
     *
     * @param comm the {@code MqCommunication} instance to be published
     * @throws BrillienException if the queue does not accept the new message
     */
    public static void publish(MqCommunication comm) throws BrillienException {
        // offer() does not block; on false the message is rejected and no drain is triggered.
        boolean accepted = queue.offer(comm);
        if (!accepted) {
            throw new BrillienException("Queue is full, cannot deliver new messages!");
        }
        processor.newMessageArrived();
    }
}
