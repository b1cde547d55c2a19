/*
 * Sends each access point's frames one at a time. queueTransaction appends to a per-access-point
 * deque kept in a Vert.x local shared map and, if nothing is in flight, schedules sendNext on the
 * context. sendNext takes the head of the deque, sends it as an event-bus request to rf.out.hmip
 * and calls itself again from the reply handler, so each access point has at most one request
 * outstanding. The deque and its inFlight flag are the shared state, and both are read and written
 * only while holding the deque's monitor. processTaskResponse removes waiting transactions by IP
 * destination, so it cannot reach the one already sent.
 */
package de.eq3.cbcs.server.core.transaction;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.server.core.task.targetinterface.AddressUnreachTaskResponse;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Queues the transactions of each access point and sends them one at a time as a request to
 * <code>rf.out.hmip</code>; the next one is sent when the access point replies.
 */
public class TransactionManagement {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionManagement.class);

    /**
     * The queued transactions of one access point, and whether one of them is in flight.
     */
    private static class TransactionQueue extends ArrayDeque<HmipTransaction> implements Shareable {

        private static final long serialVersionUID = 1L;

        /**
         * Set when a send chain is scheduled and cleared only when sendNext polls an empty deque,
         * so a queueTransaction call in between does not start a second chain.
         */
        private boolean inFlight;
    }

    private static TransactionQueue getQueue(final Vertx vertx, final String accessPointId) {
        // Implementing Shareable is what lets the mutable deque be stored in a LocalMap;
        // computeIfAbsent gives every caller for one id the same instance.
        LocalMap<String, TransactionQueue> queues = vertx.sharedData().getLocalMap("transaction.management.queues");
        return queues.computeIfAbsent(accessPointId, id -> new TransactionQueue());
    }

    /**
     * Appends the transaction to the queue of its access point. It is never sent within this
     * call.
     */
    public static void queueTransaction(final Vertx vertx, final HmipTransaction transaction) {
        TransactionQueue queue = getQueue(vertx, transaction.getAccessPointId());
        // Appending, testing and setting inFlight under one lock keeps two concurrent callers from
        // both seeing false and both scheduling sendNext.
        synchronized (queue) {
            queue.addLast(transaction);
            if (queue.inFlight) {
                return;
            }
            queue.inFlight = true;
        }
        vertx.runOnContext(v -> sendNext(vertx, queue));
    }

    private static void sendNext(final Vertx vertx, final TransactionQueue queue) {
        HmipTransaction transaction;
        synchronized (queue) {
            transaction = queue.pollFirst();
            // Example: with one transaction queued, it is polled and inFlight stays true; after
            // its reply the poll yields null, inFlight turns false, and the next queueTransaction
            // starts a new chain.
            queue.inFlight = transaction != null;
        }
        if (transaction == null) {
            return;
        }
        JsonObject request = new JsonObject().put("accesspoint.id", transaction.getAccessPointId())
                .put("transaction.name", transaction.getName())
                .put("frame.data", ByteArrayUtils.getHexString(HomeMaticIPFrameFactory.getFrameData(transaction.getFrame())))
                .put("listener.mode", transaction.getListenerMode().name())
                .put("transaction.internal", transaction.isInternal())
                .put("target.interface", transaction.getTargetInterface().name());
        // The routing fields are added only for routed frames, and getSourceInterface is called
        // only in that case.
        if (transaction.getRoutingRequestId() != null) {
            request.put("routing.request.id", transaction.getRoutingRequestId()).put("source.interface", transaction.getSourceInterface().name());
        }
        // The next transaction is sent from the reply handler whether the request succeeded or
        // failed, so a failure is logged but not retried, and a link that never replies holds the
        // queue until the request fails.
        vertx.eventBus().request("rf.out.hmip", request).onComplete(reply -> {
            if (reply.failed()) {
                logger.warn("AP {}: Transaction {} failed", transaction.getAccessPointId(), transaction.getName(), reply.cause());
            }
            sendNext(vertx, queue);
        });
    }

    /**
     * Drops the queued transactions of the access point whose IP destination is the unreachable
     * address.
     */
    public static void processTaskResponse(final Vertx vertx, final String accessPointId, final AddressUnreachTaskResponse response) {
        TransactionQueue queue = getQueue(vertx, accessPointId);
        synchronized (queue) {
            Iterator<HmipTransaction> transactions = queue.iterator();
            while (transactions.hasNext()) {
                HmipTransaction transaction = transactions.next();
                // Byte-wise comparison with the frame's IP destination; the transaction already
                // polled by sendNext is no longer in the deque and keeps waiting for its reply.
                if (Arrays.equals(transaction.getFrame().getHeader().getIpDestination(), response.getAddress())) {
                    transactions.remove();
                    if (logger.isDebugEnabled()) {
                        logger.debug("AP {}: Transaction {} dropped, {} is unreachable", accessPointId, transaction.getName(),
                                ByteArrayUtils.getHexString(response.getAddress()));
                    }
                }
            }
        }
    }
}
