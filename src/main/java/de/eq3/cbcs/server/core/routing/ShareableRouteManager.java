package de.eq3.cbcs.server.core.routing;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The routing table of an access point: the route to each known address, by hex address. Also
 * remembers the last multicasts seen, to filter duplicates.
 */
public class ShareableRouteManager implements Shareable {

    private static final int MULTICAST_HISTORY_SIZE = 64;

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ShareableRouteManager.class);

    private final boolean localAdapterRadio;

    private final boolean localAdapterWired;

    private final Map<String, BackboneRouteEntry> routingTable = new HashMap<>();

    private final Deque<String> lastMulticasts = new ArrayDeque<>();

    public ShareableRouteManager(final boolean localAdapterRadio, final boolean localAdapterWired) {
        this.localAdapterRadio = localAdapterRadio;
        this.localAdapterWired = localAdapterWired;
    }

    public boolean isLocalAdapterRadio() {
        return localAdapterRadio;
    }

    public boolean isLocalAdapterWired() {
        return localAdapterWired;
    }

    /**
     * Stores the entry when its address is new or its distance is not above the stored one.
     *
     * @return true when the address was new, its next hop or its distance changed, or when forced
     */
    public synchronized boolean updateDirectReachableEntry(final BackboneRouteEntry entry, final boolean force) {
        String address = ByteArrayUtils.getHexString(entry.getAddress());
        BackboneRouteEntry stored = routingTable.get(address);
        if (stored != null && entry.getDistance() > stored.getDistance()) {
            return force;
        }
        routingTable.put(address, entry);
        return force || stored == null || stored.getDistance() != entry.getDistance()
                || !nextHopAddress(stored).equals(nextHopAddress(entry));
    }

    private static String nextHopAddress(final BackboneRouteEntry entry) {
        return entry.getNextHopEntry() == null ? "" : ByteArrayUtils.getHexString(entry.getNextHopEntry().getAddress());
    }

    public void updateRoutingTableDestinationUnreach(final byte[] address, final Vertx vertx, final String accessPointId) {
        updateRoutingTableDestinationUnreach(address, vertx, accessPointId, true);
    }

    /**
     * Removes the route to the address. When one was removed and <code>notify</code> is set, the
     * address is sent to <code>out.hmip.backbone.route.management</code>.
     */
    public void updateRoutingTableDestinationUnreach(final byte[] address, final Vertx vertx, final String accessPointId, final boolean notify) {
        String hexAddress = ByteArrayUtils.getHexString(address);
        BackboneRouteEntry removed;
        synchronized (this) {
            removed = routingTable.remove(hexAddress);
        }
        if (removed != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("AP {}: Route to {} removed", accessPointId, hexAddress);
            }
            if (notify) {
                vertx.eventBus().send("out.hmip.backbone.route.management", new JsonObject().put("accesspoint.id", accessPointId)
                        .put("list.device.addresses", new JsonArray().add(hexAddress)));
            }
        }
    }

    /**
     * @return true when a route to the IP destination of the frame exists
     */
    public synchronized boolean isRouteKnown(final IHomeMaticIPFrame frame) {
        return routingTable.containsKey(ByteArrayUtils.getHexString(frame.getHeader().getIpDestination()));
    }

    /**
     * @return true when the route to the IP destination is shorter than the local hop limit of
     *         the frame
     */
    public synchronized boolean isDestinationReachable(final IHomeMaticIPFrame frame) {
        BackboneRouteEntry entry = routingTable.get(ByteArrayUtils.getHexString(frame.getHeader().getIpDestination()));
        return entry != null && entry.getDistance() < frame.getHeader().getLocalHopLimit();
    }

    public boolean isFloodingAllowed(final IHomeMaticIPFrame frame) {
        return frame.getHeader().getLocalHopLimit() > 1;
    }

    /**
     * A multicast is forwarded only to the other interface (backbone or local adapter) and only
     * while its local hop limit is above 1.
     */
    public boolean isMulticastDestinationReachable(final IHomeMaticIPFrame frame, final boolean fromBackbone, final boolean toBackbone) {
        return fromBackbone != toBackbone && frame.getHeader().getLocalHopLimit() > 1;
    }

    /**
     * @return false for a unicast; true when the same multicast (IP source, IP destination, frame
     *         type and payload) is among the last ones seen, else it is recorded
     */
    public synchronized boolean isDuplicatedMulticast(final IHomeMaticIPFrame frame) {
        String destination = ByteArrayUtils.getHexString(frame.getHeader().getIpDestination());
        if (!destination.startsWith("E") && !destination.startsWith("F")) {
            return false;
        }
        String multicast = ByteArrayUtils.getHexString(frame.getHeader().getIpSource()) + destination + frame.getFrameType()
                + ByteArrayUtils.getHexString(frame.getPayload());
        if (lastMulticasts.contains(multicast)) {
            return true;
        }
        lastMulticasts.addLast(multicast);
        if (lastMulticasts.size() > MULTICAST_HISTORY_SIZE) {
            lastMulticasts.removeFirst();
        }
        return false;
    }
}
