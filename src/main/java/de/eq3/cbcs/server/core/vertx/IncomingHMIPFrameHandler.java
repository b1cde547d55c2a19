/*
 * Receives HomeMatic IP frames published on the event bus address "rf.in.hmip", looks up the
 * sending access point and its route manager in Vert.x shared local maps, and decides whether the
 * frame has to be relayed before it is handed to static handlers chosen by frame content type.
 * Routing learns direct and relayed routes from each non-backbone frame, forwards multicast and
 * anycast frames to the backbone and/or the local adapter, and forwards unicast frames that name
 * the access point as next hop, all as queued routed-frame transactions. Frames relayed as
 * unicast, or exchanged directly between other nodes, are not processed locally; all other frames,
 * forwarded multicasts included, reach the content-type dispatch. start() must run first, because
 * it fills the shared maps and reads the notification flags that handle() uses. A single counter
 * field supplies the request id of every routed transaction.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.CompressedICMPHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPNetworkManagementHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPRouteManagementHandler;
import de.eq3.cbcs.server.core.routing.RoutingResponseEntry;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.routing.ShareableRoutingResponseManager;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Arrays;

/**
 * This verticle receives incoming frames from an access point and hands them
 * over to the appropriate frame handlers.
 *
 */
@WaitForCondition(value = "persistent.data.loaded")
public class IncomingHMIPFrameHandler extends AbstractVerticle implements Handler<Message<JsonObject>> {

    /**
     * Compared with a frame's next-hop address: together with ALL_ROUTERS and the access point's
     * own address it makes a unicast frame eligible for forwarding.
     */
    public static final String ANY_ROUTER = "E00002";

    /**
     * Next-hop value that also makes a unicast frame eligible for forwarding; when it is the next
     * hop, the route manager is told about the destination through
     * updateRoutingTableDestinationUnreach before any routing decision.
     */
    public static final String ALL_ROUTERS = "F00002";

    /**
     * Target address that selects PERMANENT_LISTENER_WIRED on both the backbone and the local
     * adapter, and that is passed to the local adapter only if the route manager reports a wired
     * adapter.
     */
    private static final String ALL_WIRED_MULTICAST = "F00081";

    /**
     * Target address that selects SINGLE_BURST_LISTENER and that is passed to the local adapter
     * only if the route manager reports a radio adapter.
     */
    private static final String ALL_BURST_LISTENING_MULTICAST = "F00082";

    /**
     * Target address that selects TRIPLE_BURST_LISTENER and that is passed to the local adapter
     * only if the route manager reports a radio adapter.
     */
    private static final String ALL_TRIPLE_BURST_LISTENING_MULTICAST = "F00083";

    /**
     * Passed to the application frame handler; read from the service property
     * <code>Notify.Unchanged.Status</code>.
     */
    protected boolean notifyUnchangedStatus = true;

    /**
     * Passed to the application frame handler; read from the service property
     * <code>Notify.Channel.Status.Atomic</code>.
     */
    protected boolean notifyChannelStatusAtomic = true;

    /**
     * Passed to the application frame handler; read from the service property
     * <code>Notify.Channel.Status.Transaction</code>.
     */
    protected boolean notifyChannelStatusTransaction = false;

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(IncomingHMIPFrameHandler.class);

    /**
     * The global access point map. Contains references to
     * <code>ShareableHMIPAccessPoint</code> objects.
     */
    protected LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

    /**
     * Route managers keyed by access point ID; when an entry is missing, all routing is skipped
     * and the frame is only handled locally.
     */
    private LocalMap<String, ShareableRouteManager> routeManagerMap;

    /**
     * Routing response managers keyed by access point ID; handleRoutingOfFrames creates a missing
     * entry on first use.
     */
    private LocalMap<String, ShareableRoutingResponseManager> routingResponseManagerMap;

    /**
     * Request id source for every routed-frame transaction, post-incremented on each use; being a
     * plain int, it wraps to Integer.MIN_VALUE after Integer.MAX_VALUE.
     */
    private int routingRequestId = 42;

    /**
     * Handles a <code>IncomingFrameDTO</code> message.
     *
     * @see io.vertx.core.Handler#handle(java.lang.Object)
     */
    @Override
    public void handle(final Message<JsonObject> message) {

        // The message body is copied into a DTO that holds the access point ID, raw frame bytes,
        // RSSI, timestamp and backbone flag.
        IncomingFrameDTO incomingFrame = new IncomingFrameDTO();
        incomingFrame.init(message.body());
        // A frame from an access point missing from the shared map is logged as an error and
        // dropped without parsing.
        ShareableHMIPAccessPoint accessPoint = accessPointMap.get(incomingFrame.getAccessPointId());

        if (accessPoint != null) {
            handleIncomingFrame(incomingFrame, accessPoint);
        } else {
            logger.error("No AccessPoint found for SGTIN: " + incomingFrame.getAccessPointId());
        }
    }

    protected void handleIncomingFrame(final IncomingFrameDTO incomingFrame, final ShareableHMIPAccessPoint accessPoint) {

        // The same raw bytes are parsed again later for every multicast copy, so each forwarded
        // transaction gets its own frame object.
        byte[] data = incomingFrame.getFrameData();

        try {
            // Create the Frame from the rawData.
            IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData(data);

            // May be null; handleRoutingOfFrames then returns false, and the COMPRESSED_ICMP
            // handler receives the null route manager.
            ShareableRouteManager routeManager = routeManagerMap.get(accessPoint.getID());

            // Handle routing of frames
            boolean redirectOnly = handleRoutingOfFrames(incomingFrame, accessPoint, data, frame, routeManager);

            // Frames that were only forwarded are not processed any further
            if (!redirectOnly) {

                // The guard keeps the hex conversions from running when trace logging is off.
                if (logger.isTraceEnabled()) {
                    logger.trace("AP {}: HM /IP Frame received  Frametype: {} from {} ({})", accessPoint.getID(), frame.getFrameType(),
                            ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                            ByteArrayUtils.getHexString(frame.getHeader().getSource()));
                }

                // Handle different frame content types
                switch (frame.getHeader().getFrameContentType()) {

                // The cast assumes the factory returns an ICMPFrame for every compressed ICMP
                // frame; any ClassCastException lands in the generic catch below.
                case COMPRESSED_ICMP:
                    CompressedICMPHandler.handleCompressedICMPFrame(accessPoint, (ICMPFrame) frame, vertx, routeManager);
                    break;
                case HM_IP_APPLICATION:
                    // The DTO's RSSI is negated here only, for example 65 becomes -65, while the
                    // route table entry in handleRoutingOfFrames gets the raw value.
                    Integer rssiDevice = incomingFrame.getRssi() * -1;
                    HMIPApplicationHandler.handleApplicationFrame(accessPoint, frame, data, incomingFrame.getTimeStamp(), vertx, notifyUnchangedStatus, rssiDevice, notifyChannelStatusAtomic, notifyChannelStatusTransaction);
                    break;
                // Network management frames always arrive here, because every routing branch
                // excludes them and so never sets redirectOnly for them.
                case HM_IP_NETWORK_MANAGEMENT:
                    HMIPNetworkManagementHandler.handleNetworkManagementFrame(accessPoint, frame, vertx);
                    break;
                case HM_IP_ROUTE_MANAGEMENT:
                    // The generic route management handling always runs; the route manager update
                    // follows only when a route manager exists and the frame did not arrive over
                    // the backbone.
                    HMIPRouteManagementHandler.handleRouteManagementFrame(accessPoint, frame, vertx);
                    if (routeManager != null) {
                        if (!incomingFrame.isBackbone()) {
                            HMIPRouteManagementHandler.handleRouteManagementFrameInRouteManager(accessPoint, frame, vertx, routeManager);
                        }
                    }
                    break;
                // Any other content type is ignored after routing.
                default:
                    break;
                }
            }

        } catch (final InvalidEnumValueException e) {
            // Frames with bad enum values or field lengths are logged at trace level only, so
            // malformed radio traffic does not fill the warning log.
            logger.trace("The incoming frame has enumeration parameter with an invalid value", e);
        } catch (final InvalidParameterLengthException e) {
            logger.trace("The incoming frame has parameter with an invalid length", e);
        } catch (final Exception ex) {
            // This also catches failures inside handleRoutingOfFrames, so an error while routing
            // skips local processing of that frame too.
            logger.warn("AP " + accessPoint.getID() + ": Error during frame handling", ex);
        }

    }

    /**
     * Returns true only when the frame was forwarded as unicast or was recognised as direct
     * traffic between other nodes; the caller then skips local handling, while false leaves the
     * frame to the content-type dispatch.
     */
    private boolean handleRoutingOfFrames(final IncomingFrameDTO incomingFrame, final ShareableHMIPAccessPoint accessPoint, byte[] data,
            final IHomeMaticIPFrame frame, final ShareableRouteManager routeManager) throws InvalidParameterLengthException, InvalidEnumValueException {

        // The response manager is created lazily per access point even when no route manager
        // exists, and is shared through the local map.
        ShareableRoutingResponseManager routingResponseManager = routingResponseManagerMap.get(accessPoint.getID());

        if (routingResponseManager == null) {
            routingResponseManager = new ShareableRoutingResponseManager(accessPoint.getID());
            routingResponseManagerMap.put(accessPoint.getID(), routingResponseManager);
        }

        boolean redirectOnly = false;

        // The first check skips frames whose MAC or IP source is the access point itself, unless
        // they are OTAU update data, which is processed even when it came from the access point.
        if (routeManager != null) {
            // Skip frames sent by the access point itself, except OTAU update data
            if (!(Arrays.equals(frame.getHeader().getSource(), accessPoint.getAddressBytes())
                    || Arrays.equals(frame.getHeader().getIpSource(), accessPoint.getAddressBytes())) //
                    || frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DATA) {

                // Route learning uses only frames received on the local adapter, because the RSSI
                // and hop count of backbone frames do not describe the radio link.
                if (!incomingFrame.isBackbone()) {
                    // Update route table. To reach a direct reachable sender we need the
                    // rssi value from the incoming frame.
                    BackboneRouteEntry routeEntry = new BackboneRouteEntry(frame.getHeader().getSource());
                    // The MAC source is the neighbour heard directly, so the measured RSSI goes
                    // into its route entry.
                    routeEntry.setRssi(incomingFrame.getRssi());

                    // Update route table based on RSSI and known destination
                    boolean forceRoutingTableUpdate = routeManager.updateDirectReachableEntry(routeEntry, false);

                    // Collects the addresses whose routes may have changed; they are sent along
                    // with the push.
                    JsonArray addresses = new JsonArray();
                    addresses.add(ByteArrayUtils.getHexString(frame.getHeader().getSource()));

                    // A MAC source that differs from the IP source means the frame was relayed, so
                    // the originator is recorded with the heard neighbour as next hop.
                    if (!Arrays.equals(frame.getHeader().getSource(), frame.getHeader().getIpSource())) {
                        BackboneRouteEntry routedRouteEntry = new BackboneRouteEntry(frame.getHeader().getIpSource());
                        routedRouteEntry.setNextHopEntry(routeEntry);
                        // Distance is the number of hops already used: a local hop limit of 7
                        // gives 7 - 7 + 1 = 1, a limit of 5 gives 3.
                        int distance = 7 - frame.getHeader().getLocalHopLimit() + 1;
                        routedRouteEntry.setDistance((byte) distance);
                        forceRoutingTableUpdate |= routeManager.updateDirectReachableEntry(routedRouteEntry, false);
                        addresses.add(ByteArrayUtils.getHexString(frame.getHeader().getIpSource()));
                    }

                    if (forceRoutingTableUpdate) {
                        // The route has been changed --> update routing table on hm
                        // devices.
                        vertx.eventBus().send("out.hmip.backbone.route.management", //
                                new JsonObject().put("accesspoint.id", accessPoint.getID()) //
                                        .put("list.device.addresses", addresses));
                    }

                }

                // Target is the IP destination and next hop is the MAC destination, both as hex
                // strings, so they compare with the hex constants and with
                // accessPoint.getAddress().
                String targetAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpDestination());
                String nextHopAddress = ByteArrayUtils.getHexString(frame.getHeader().getDestination());

                // Filter already sent multicast frames
                if (routeManager.isDuplicatedMulticast(frame)) {

                    if (logger.isTraceEnabled()) {
                        logger.trace(
                                "AP {}: Don't Route Frame Frametype: {} from {} ({}) target {} ({}) duplicated multicast",
                                accessPoint.getID(), frame.getFrameType(),
                                ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                ByteArrayUtils.getHexString(frame.getHeader().getSource()),
                                targetAddress, nextHopAddress);
                    }
                } else {

                    // Addresses starting with E or F are handled as multicast or anycast; the
                    // frame is checked separately for backbone and local adapter reachability, and
                    // redirectOnly stays false so it is processed locally as well.
                    if (frame.getHeader().getFrameContentType() != FrameContentType.HM_IP_NETWORK_MANAGEMENT
                            && (targetAddress.startsWith("E") || targetAddress.startsWith("F"))) {
                        // Multicast/anycast frame: check whether it has to be forwarded to the
                        // backbone interface and/or the local adapter.

                        // Sending to backbone interface
                        if (routeManager.isMulticastDestinationReachable(frame, incomingFrame.isBackbone(), true)) {

                            if (logger.isTraceEnabled()) {
                                logger.trace(
                                        "AP {}: Route MC/AC Frame Frametype: {} from {} ({}) to target {} ({}) via backbone",
                                        accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()),
                                        targetAddress, nextHopAddress);
                            }

                            // A fresh parse gives the backbone transaction its own frame object,
                            // separate from the one that later reaches the local handlers.
                            IHomeMaticIPFrame backboneRoutedFrame = HomeMaticIPFrameFactory.parseFrameData(data);

                            // On the backbone only the wired multicast target changes the listener
                            // mode; every other target uses PERMANENT_LISTENER.
                            ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;

                            if (targetAddress.equals(ALL_WIRED_MULTICAST)) {
                                listenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
                            }

                            // The last argument records the interface the frame came in on:
                            // BACKBONE for backbone frames, ADAPTER otherwise.
                            HmipTransaction backboneRoutedFrameTransaction = TransactionTaskFactory.createRoutedFrameTransaction(accessPoint,
                                    backboneRoutedFrame, listenerMode, true, TargetInterfaceType.BACKBONE, routingRequestId++,
                                    incomingFrame.isBackbone() ? TargetInterfaceType.BACKBONE : TargetInterfaceType.ADAPTER);

                            TransactionManagement.queueTransaction(vertx, backboneRoutedFrameTransaction);

                        } else {
                            // No trace is written for frames with a local hop limit of 1.
                            if (logger.isTraceEnabled() && frame.getHeader().getLocalHopLimit() != 1) {
                                logger.trace(
                                        "AP {}: Don't Route Frame to backbone Frametype: {} from {} ({}) target {} ({}) destination unreachable",
                                        accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()),
                                        targetAddress, nextHopAddress);
                            }
                        }

                        // OTAU update data can go to the backbone but is never sent to the local
                        // adapter.
                        if (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DATA) {

                            // Sending to local adapter
                            if (routeManager.isMulticastDestinationReachable(frame, incomingFrame.isBackbone(), false)) {

                                boolean multicastWired = targetAddress.equals(ALL_WIRED_MULTICAST);
                                boolean multicastRadio = targetAddress.equals(ALL_BURST_LISTENING_MULTICAST)
                                        || targetAddress.equals(ALL_TRIPLE_BURST_LISTENING_MULTICAST);

                                // Any E or F target that is none of the three burst or wired
                                // constants, ANY_ROUTER or ALL_ROUTERS for example, passes the
                                // first test; F00082 with an adapter that is not radio fails all
                                // three tests and is not sent.
                                if ((!multicastRadio && !multicastWired) // Unicast
                                        || (multicastRadio && routeManager.isLocalAdapterRadio()) // Radio MC
                                        || (multicastWired && routeManager.isLocalAdapterWired()) // Wired MC
                                ) {

                                    if (logger.isTraceEnabled()) {
                                        logger.trace("AP {}: Route MC/AC Frame Frametype: {} from {} ({}) to target {} ({}) via local adapter",
                                                accessPoint.getID(), frame.getFrameType(),
                                                ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                                ByteArrayUtils.getHexString(frame.getHeader().getSource()),
                                                targetAddress, nextHopAddress);
                                    }

                                    IHomeMaticIPFrame localRoutedFrame = HomeMaticIPFrameFactory.parseFrameData(data);

                                    // Listener mode for the local copy: an adapter that is not
                                    // radio always gets wired mode; a radio adapter gets the mode
                                    // of the multicast target, for example F00083 gives
                                    // TRIPLE_BURST_LISTENER, and PERMANENT_LISTENER for other
                                    // targets.
                                    ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;

                                    // If local adapter is not a radio adapter then use the wired
                                    // listening mode
                                    if (!routeManager.isLocalAdapterRadio()) {
                                        listenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
                                    }
                                    // otherwise check the multicast address that we will send to.
                                    else if (targetAddress.equals(ALL_WIRED_MULTICAST)) {
                                        listenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
                                    } else if (targetAddress.equals(ALL_BURST_LISTENING_MULTICAST)) {
                                        listenerMode = ListenerMode.SINGLE_BURST_LISTENER;
                                    } else if (targetAddress.equals(ALL_TRIPLE_BURST_LISTENING_MULTICAST)) {
                                        listenerMode = ListenerMode.TRIPLE_BURST_LISTENER;
                                    }

                                    HmipTransaction localRoutedFrameTransaction = TransactionTaskFactory.createRoutedFrameTransaction(accessPoint,
                                            localRoutedFrame, listenerMode, true, TargetInterfaceType.ADAPTER, routingRequestId++,
                                            incomingFrame.isBackbone() ? TargetInterfaceType.BACKBONE : TargetInterfaceType.ADAPTER);

                                    TransactionManagement.queueTransaction(vertx, localRoutedFrameTransaction);

                                }

                            } else {
                                // As for the backbone, the trace is skipped for frames with a
                                // local hop limit of 1.
                                if (logger.isTraceEnabled() && frame.getHeader().getLocalHopLimit() != 1) {
                                    logger.trace("AP {}: Don't Route Frame to RF Frametype: {} from {} ({}) target {} ({}) destination unreachable",
                                            accessPoint.getID(), frame.getFrameType(),
                                            ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                            ByteArrayUtils.getHexString(frame.getHeader().getSource()),
                                            targetAddress, nextHopAddress);
                                }
                            }
                        }

                    } else if (frame.getHeader().getFrameContentType() != FrameContentType.HM_IP_NETWORK_MANAGEMENT
                            && !targetAddress.equals(accessPoint.getAddress())
                            && (nextHopAddress.equals(accessPoint.getAddress()) // Next hop is access point interface
                                    || nextHopAddress.equals(ALL_ROUTERS) // Next hop is all routers multicast
                                    || nextHopAddress.equals(ANY_ROUTER) //
                            )) {

                        // This branch takes unicast frames not meant for the access point whose
                        // next hop is the access point, ALL_ROUTERS or ANY_ROUTER; for the
                        // ALL_ROUTERS next hop, updateRoutingTableDestinationUnreach is called
                        // with the IP destination before routing.
                        if (nextHopAddress.equals(ALL_ROUTERS)) {
                            routeManager.updateRoutingTableDestinationUnreach(frame.getHeader().getIpDestination(), vertx, accessPoint.getID(), false);
                        }

                        // The local copy shadows the field, so the response entry and the
                        // transaction built below carry the same id.
                        int routingRequestId = this.routingRequestId++;

                        RoutingResponseEntry routingResponseEntry = new RoutingResponseEntry(//
                                routingRequestId, frame.getHeader().getIpSource(), frame.getHeader().getIpDestination());

                        // Set before the route checks, so the frame is not handled locally even
                        // when routing fails and only a destination unreachable is sent.
                        redirectOnly = true;

                        // Four outcomes: known and reachable route, forward and wait for a
                        // response; known but unreachable route, ICMP unreachable to the sender;
                        // unknown route with flooding allowed, flood; otherwise unreachable again.
                        if (routeManager.isRouteKnown(frame) && routeManager.isDestinationReachable(frame)) {

                            if (logger.isTraceEnabled()) {
                                logger.trace("AP {}: Route Frame Frametype: {} from {} ({}) target {} ({}) ", accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()),
                                        targetAddress, nextHopAddress);
                            }

                            ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;
                            // A target device known to this access point supplies its own listener
                            // mode; an unknown target falls back to PERMANENT_LISTENER.
                            IDevice device = accessPoint.getDevice(targetAddress);
                            if (device != null) {
                                listenerMode = device.getListenerMode();
                            }

                            // Unlike the multicast copies, the parsed frame itself is queued,
                            // which is possible because redirectOnly keeps it away from the local
                            // handlers.
                            HmipTransaction routedFrameTransaction = TransactionTaskFactory.createRoutedFrameTransaction(accessPoint,
                                    frame, listenerMode, true, TargetInterfaceType.ANY, routingRequestId,
                                    incomingFrame.isBackbone() ? TargetInterfaceType.BACKBONE : TargetInterfaceType.ADAPTER);

                            // Waiting starts before the transaction is queued, so a response
                            // cannot arrive before the entry is registered.
                            routingResponseManager.startWaitForResponse(routingResponseEntry);
                            TransactionManagement.queueTransaction(vertx, routedFrameTransaction);

                        } else if (routeManager.isRouteKnown(frame) && !routeManager.isDestinationReachable(frame)) {

                            if (logger.isTraceEnabled()) {
                                logger.trace("AP {}: Don't Route Frame Frametype: {} from {} ({}) target {} ({}) destination unreachable (hop limit)",
                                        accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()),
                                        targetAddress, nextHopAddress);
                            }

                            // The unreachable notice goes back to the IP source and names the IP
                            // destination that could not be reached.
                            CompressedICMPHandler.sendDestinationUnreachable(accessPoint, frame.getHeader().getIpSource(), frame.getHeader().getIpDestination(),
                                    vertx);

                        } else if (routeManager.isFloodingAllowed(frame)) {

                            if (logger.isTraceEnabled()) {
                                logger.trace("AP {}: Route Frame Frametype: {} from {} ({}) target {} ({}) with flooding",
                                        accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()),
                                        targetAddress, nextHopAddress);
                            }

                            ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;
                            IDevice device = accessPoint.getDevice(targetAddress);
                            if (device != null) {
                                listenerMode = device.getListenerMode();
                            }

                            // For flooding, the MAC destination is replaced with the final IP
                            // destination, because no next hop is known; this changes the header
                            // of the frame being queued.
                            frame.getHeader().setDestination(frame.getHeader().getIpDestination());

                            // Flooded frames are queued without registering a routing response
                            // entry, so no response is awaited for them.
                            HmipTransaction routedFrameTransaction = TransactionTaskFactory.createRoutedFrameTransaction(accessPoint,
                                    frame, listenerMode, true, TargetInterfaceType.ANY, routingRequestId,
                                    incomingFrame.isBackbone() ? TargetInterfaceType.BACKBONE : TargetInterfaceType.ADAPTER);

                            TransactionManagement.queueTransaction(vertx, routedFrameTransaction);

                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace("AP {}: Don't Route Frame Frametype: {} from {} ({}) target {} ({}) destination unreachable (flooding limit)",
                                        accessPoint.getID(), frame.getFrameType(),
                                        ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                        ByteArrayUtils.getHexString(frame.getHeader().getSource()),
                                        targetAddress, nextHopAddress);
                            }

                            // Sent when the route is unknown and flooding is not allowed, for
                            // example once the route manager's flooding limit is reached.
                            CompressedICMPHandler.sendDestinationUnreachable(accessPoint, frame.getHeader().getIpSource(), frame.getHeader().getIpDestination(),
                                    vertx);
                        }

                    } else if (frame.getHeader().getFrameContentType() != FrameContentType.HM_IP_NETWORK_MANAGEMENT
                            && !targetAddress.equals(accessPoint.getAddress())
                            && targetAddress.equals(nextHopAddress)) {

                        // Sender has a direct connection do nothing!
                        redirectOnly = true;

                        // A target equal to the next hop means the sender reaches the target
                        // directly; nothing is forwarded, and redirectOnly also keeps the frame
                        // from local processing.
                        if (logger.isTraceEnabled()) {
                            logger.trace("AP {}: Don't route Frame Frametype: {} from {} ({}) target {} ({}) because it's a direct communication",
                                    accessPoint.getID(),
                                    frame.getFrameType(), ByteArrayUtils.getHexString(frame.getHeader().getIpSource()),
                                    ByteArrayUtils.getHexString(frame.getHeader().getSource()),
                                    targetAddress, nextHopAddress);
                        }
                    }

                }

            }

        }

        // False for multicast, duplicates, network management, the access point's own frames and
        // frames without a route manager.
        return redirectOnly;
    }

    /**
     * Initialises the verticle by registering for messages and initialising the
     * maps.
     *
     * @see io.vertx.core.AbstractVerticle#start()
     */
    @Override
    public void start() throws Exception {

        // The consumer and map setup below must finish before handle() runs, since handle() reads
        // all three maps.
        super.start();
        // Start listening for incoming frames
        vertx.eventBus().consumer("rf.in.hmip", this);
        // All three maps come from Vert.x shared data, so every verticle instance that calls
        // getLocalMap with the same names uses the same managers.
        accessPointMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.accesspoints");
        routeManagerMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.accesspoints.route.management");
        routingResponseManagerMap = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.accesspoints.routint.response.management");

        // Boolean.parseBoolean returns true only for "true" ignoring case, so any other configured
        // value, a typo included, turns the flag off.
        this.notifyUnchangedStatus = Boolean.parseBoolean(ServiceProperties.get("Notify.Unchanged.Status", "true"));
        this.notifyChannelStatusAtomic = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
        this.notifyChannelStatusTransaction = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Transaction", "false"));
    }

}
