/*
 * Each test uses the Vertx injected by VertxExtension. It registers consumers that collect
 * messages on rf.out.hmip, on the backbone route management address and on the channel status
 * address into blocking queues, then starts the server and feeds frames in through receive.
 * Assertions take the next collected message with a timeout, so order matters within each queue,
 * while queues are independent of one another. The test decides when to reply to rf.out.hmip, and
 * a frame left without a reply keeps that access point's next frame waiting, which the last test
 * relies on.
 */
package de.eq3.cbcs.server.core.vertx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.server.core.HMIPServer;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.routing.ShareableRoutingResponseManager;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.junit5.VertxExtension;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Starts the server with the shipped access points and sends frames to <code>rf.in.hmip</code>
 * as the radio access point (address 000A01) receives them. A frame is given as its hex parts:
 * content type, hop limit, MAC destination, MAC source, IP destination, IP source, frame type,
 * payload.
 */
@ExtendWith(VertxExtension.class)
class IncomingHMIPFrameHandlerTest {

    /**
     * Id of the access point that the server registers with address 000A01; receive without an id
     * sends as this one.
     */
    private static final String RADIO = "AP-RADIO-1";

    private static final String AP = "000A01";

    private Vertx vertx;

    /**
     * Whole messages are kept, not just bodies, so a test can decide when to reply.
     */
    private final BlockingQueue<Message<JsonObject>> sent = new LinkedBlockingQueue<>();

    private final BlockingQueue<JsonObject> routes = new LinkedBlockingQueue<>();

    private final BlockingQueue<JsonObject> status = new LinkedBlockingQueue<>();

    @BeforeEach
    void startServer(final Vertx vertx) throws Exception {
        this.vertx = vertx;
        vertx.eventBus().<JsonObject>consumer("rf.out.hmip", sent::add);
        vertx.eventBus().<JsonObject>consumer("out.hmip.backbone.route.management", message -> routes.add(message.body()));
        vertx.eventBus().<JsonObject>consumer("hmip.channel.status", message -> status.add(message.body()));
        // Waits up to 10 seconds for start to finish; a timeout fails the test through
        // TimeoutException.
        HMIPServer.start(vertx, "accesspoints.json").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    private void receive(final String accessPointId, final boolean backbone, final String... frame) {
        // RSSI 65 and timestamp 1000 are the same for every frame; the channel status test expects
        // the RSSI back as -65.
        vertx.eventBus().send("rf.in.hmip", new JsonObject().put("accesspoint.id", accessPointId).put("frame.data", String.join("", frame))
                .put("rssi", 65).put("timestamp", 1000L).put("backbone", backbone));
    }

    private void receive(final String... frame) {
        receive(RADIO, false, frame);
    }

    /**
     * The next frame sent to an access point, replied to as the link does.
     */
    private String nextSent(final String key) throws InterruptedException {
        Message<JsonObject> message = sent.poll(5, TimeUnit.SECONDS);
        assertNotNull(message, "nothing sent");
        // Replying as the link does lets the next queued frame of that access point go out.
        message.reply(null);
        return message.body().getString(key);
    }

    private void assertNothingSent() throws InterruptedException {
        // Covers only a 300 ms window, so it shows that nothing arrived by then.
        assertNull(sent.poll(300, TimeUnit.MILLISECONDS));
    }

    private static JsonObject next(final BlockingQueue<JsonObject> queue) throws InterruptedException {
        JsonObject message = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(message, "nothing received");
        return message;
    }

    private List<?> nextRoutes() throws InterruptedException {
        return next(routes).getJsonArray("list.device.addresses").getList();
    }

    @Test
    void startRegistersTheAccessPointsAndTakesFrames() throws Exception {
        LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        LocalMap<String, ShareableRouteManager> routeManagers = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.route.management");
        assertEquals(AP, accessPoints.get(RADIO).getAddress());
        assertEquals("000A02", accessPoints.get("AP-WIRED-1").getAddress());
        assertTrue(routeManagers.get(RADIO).isLocalAdapterRadio());
        assertTrue(routeManagers.get("AP-WIRED-1").isLocalAdapterWired());

        // A new sender, 00B001, leads to a route message listing its address.
        receive("01", "07", AP, "00B001", AP, "00B001", "01", "0102");
        assertEquals(List.of("00B001"), nextRoutes());
    }

    @Test
    void dropsFramesOfUnknownAccessPointsAndMalformedFrames() throws Exception {
        // The unknown access point, a frame cut off after the IP source, content type 07 and frame
        // type 07 are each dropped; since the first route message names 00B002, none of these four
        // produced one.
        receive("AP-UNKNOWN", false, "01", "07", AP, "00B001", AP, "00B001", "01", "0102");
        receive("01", "07", AP, "00B001", AP, "00B001");
        receive("07", "07", AP, "00B001", AP, "00B001", "01", "0102");
        receive("01", "07", AP, "00B001", AP, "00B001", "07", "0102");
        receive("01", "07", AP, "00B002", AP, "00B002", "01", "0102");
        assertEquals(List.of("00B002"), nextRoutes());
    }

    @Test
    void sendsTheAddressesOfANewSenderOnce() throws Exception {
        // MAC source 00B001 differs from IP source 00B002, and both arrive in one message;
        // repeating the frame sends nothing, because the next message is for 00B003.
        receive("01", "06", AP, "00B001", AP, "00B002", "01", "0102");
        assertEquals(List.of("00B001", "00B002"), nextRoutes());
        receive("01", "06", AP, "00B001", AP, "00B002", "01", "0102");
        receive("01", "07", AP, "00B003", AP, "00B003", "01", "0102");
        assertEquals(List.of("00B003"), nextRoutes());
    }

    @Test
    void forwardsAMulticastOnceToTheOtherInterface() throws Exception {
        String[] burstMulticast = { "01", "07", "F00082", "00B001", "F00082", "00B001", "01", "0102" };
        receive(RADIO, true, burstMulticast);
        Message<JsonObject> forwarded = sent.poll(5, TimeUnit.SECONDS);
        forwarded.reply(null);
        assertEquals(String.join("", burstMulticast), forwarded.body().getString("frame.data"));
        assertEquals("ADAPTER", forwarded.body().getString("target.interface"));
        assertEquals("SINGLE_BURST_LISTENER", forwarded.body().getString("listener.mode"));

        // The repeated multicast is not forwarded again: the next frame sent is the adapter's OTAU
        // frame, and nothing follows it.
        receive(RADIO, true, burstMulticast);
        // OTAU update data from the adapter goes to the backbone only.
        receive("01", "07", "F00001", "00B001", "F00001", "00B001", "03", "01");
        assertEquals("BACKBONE", nextSent("target.interface"));
        assertNothingSent();
    }

    @Test
    void routesUnicastsThroughTheAccessPoint() throws Exception {
        // Teaches routes: 00C001 heard with hop limit 07, and 00C003 relayed by 00C002 with hop
        // limit 05.
        receive("01", "07", AP, "00C001", AP, "00C001", "01", "01");
        receive("01", "05", AP, "00C002", AP, "00C003", "01", "01");

        // known route
        receive("01", "07", AP, "00C004", "00C001", "00C004", "01", "01");
        // The forwarded frame data is the received frame unchanged.
        assertEquals("0107000A0100C00400C00100C0040101", nextSent("frame.data"));
        // known route, 3 hops away, beyond the hop limit 3: destination unreachable back to the source
        receive("01", "03", AP, "00C004", "00C003", "00C004", "01", "01");
        assertEquals("000700C004000A0100C00400C0030001", nextSent("frame.data"));
        // unknown: flooding with the MAC destination set to the target
        receive("01", "07", AP, "00C004", "00C0FF", "00C004", "01", "01");
        assertEquals("010700C0FF00C00400C0FF00C0040101", nextSent("frame.data"));
        // unknown, hop limit 1: destination unreachable
        receive("01", "01", AP, "00C004", "00C0FF", "00C004", "01", "01");
        assertEquals("000700C004000A0100C00400C0FF0001", nextSent("frame.data"));
    }

    @Test
    void neitherSendsNorHandlesADirectCommunication() throws Exception {
        receive("02", "07", AP, "00D001", AP, "00D001", "04", "00");
        // Addressed to 00D002, not the access point: no frame is sent, and its payload 0101 never
        // shows up as a status, since the first status is 0102.
        receive("01", "07", "00D002", "00D001", "00D002", "00D001", "01", "0101");
        receive("01", "07", AP, "00D001", AP, "00D001", "01", "0102");
        assertEquals("0102", next(status).getString("channel.status"));
        assertNothingSent();
    }

    @Test
    void answersNeighbourSolicitationsAndRemovesUnreachableRoutes() throws Exception {
        // Content type 00, frame type 00, payload 87 from 00E001; the answer is sent back, and
        // 00E001 is also reported as a route.
        receive("00", "07", AP, "00E001", AP, "00E001", "00", "87");
        assertEquals("000700E001000A0100E001000A010088C001", nextSent("frame.data"));

        receive("01", "07", AP, "00E002", AP, "00E002", "01", "01");
        assertEquals(List.of("00E001"), nextRoutes());
        assertEquals(List.of("00E002"), nextRoutes());
        // destination unreachable for 00E002, reported by the access point
        receive("00", "07", AP, AP, AP, "00E002", "00", "01");
        assertEquals(List.of("00E002"), nextRoutes());
        // the route is gone: the next frame of 00E002 makes it new again
        receive("01", "07", AP, "00E002", AP, "00E002", "01", "01");
        assertEquals(List.of("00E002"), nextRoutes());
    }

    @Test
    void publishesTheChannelStatusAsTheNotifyPropertiesSay() throws Exception {
        // After the content type 02 frame of 00F001, frame type 01 with payloads 0102 and 0104
        // twice gives three events, and the frame type 02 frame with 0103 gives none.
        receive("02", "07", AP, "00F001", AP, "00F001", "04", "00");
        receive("01", "07", AP, "00F001", AP, "00F001", "01", "0102");
        receive("01", "07", AP, "00F001", AP, "00F001", "02", "0103");
        receive("01", "07", AP, "00F001", AP, "00F001", "01", "0104");
        receive("01", "07", AP, "00F001", AP, "00F001", "01", "0104");

        JsonObject event = next(status);
        assertEquals("0102", event.getString("channel.status"));
        // The published RSSI is the received value 65, negated.
        assertEquals(-65, event.getInteger("rssi"));
        assertEquals("0104", next(status).getString("channel.status"));
        assertEquals("0104", next(status).getString("channel.status"));
    }

    @Test
    void routesToADeviceWithItsAnnouncedListenerMode() throws Exception {
        // 00F101 first sends a content type 02, frame type 04 frame with payload 03; the frame
        // then routed through it goes out as TRIPLE_BURST_LISTENER.
        receive("02", "07", AP, "00F101", AP, "00F101", "04", "03");
        receive("01", "07", AP, "00F102", "00F101", "00F102", "01", "01");
        assertEquals("TRIPLE_BURST_LISTENER", nextSent("listener.mode"));
    }

    @Test
    void learnsNeighbourRoutesAndEndsAnsweredRoutingRequests() throws Exception {
        // Content type 03, frame type 05 from 00A101 with payload 00A102 00A103: 00A101 is
        // reported first, then both payload addresses in one message.
        receive("03", "07", AP, "00A101", AP, "00A101", "05", "00A10200A103");
        assertEquals(List.of("00A101"), nextRoutes());
        assertEquals(List.of("00A102", "00A103"), nextRoutes());

        receive("01", "07", AP, "00A104", "00A102", "00A104", "01", "01");
        assertEquals("0107000A0100A10400A10200A1040101", nextSent("frame.data"));
        // the answer, heard on its way back through 00A101
        String answer = "030700A10100A10200A10400A10205";
        receive(answer);
        // A second frame to 00A102 after the answer is still sent, and it is replied to so the
        // queue drains.
        receive("01", "07", AP, "00A104", "00A102", "00A104", "01", "02");
        nextSent("frame.data");

        ShareableRoutingResponseManager routingResponseManager = vertx.sharedData()
                .<String, ShareableRoutingResponseManager>getLocalMap("devicemanagement.hmip.accesspoints.routint.response.management").get(RADIO);
        // The answer frame is parsed again and passed to the radio access point's routing response
        // manager, from which the test expects a list of one entry.
        assertEquals(1, routingResponseManager.stopWaitForResponse(HomeMaticIPFrameFactory.parseFrameData(ByteArrayUtils.getByteArray(answer))).size());
    }

    @Test
    void sendsOneTransactionAtATimeAndDropsThoseToUnreachableAddresses() throws Exception {
        // Teaches 00B103 and 00B101, then queues three frames of 00B102 by IP destination:
        // payloads 01 and 03 to 00B101, and 02 to 00B103.
        receive("01", "07", AP, "00B103", AP, "00B101", "01", "01");
        receive("01", "07", AP, "00B102", "00B101", "00B102", "01", "01");
        receive("01", "07", AP, "00B102", "00B103", "00B102", "01", "02");
        receive("01", "07", AP, "00B102", "00B101", "00B102", "01", "03");

        // Held without a reply, so the other two stay queued.
        Message<JsonObject> first = sent.poll(5, TimeUnit.SECONDS);
        assertEquals("0107000A0100B10200B10100B1020101", first.body().getString("frame.data"));
        assertNothingSent();

        // Destination unreachable for 00B101 arrives while payload 03 is still waiting.
        receive("00", "07", AP, AP, AP, "00B101", "00", "01");
        while (!nextRoutes().equals(List.of("00B101"))) {
            // the routes learned before the destination unreachable
        }
        // Only now is the first frame replied to; the next one out is payload 02, and nothing
        // follows because payload 03 was dropped.
        first.reply(null);
        assertEquals("0107000A0100B10200B10300B1020102", nextSent("frame.data"));
        assertNothingSent();
    }
}
