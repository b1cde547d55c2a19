/*
 * Handles route management frames in two separate ways. One ends the pending routing-response
 * waits that the frame answers. The other turns a neighbour list into distance-1 routes in the
 * access point's route manager and reports the changed addresses on the event bus. Both use the
 * access point only for its id.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.routing.ShareableRoutingResponseManager;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;

/**
 * Static handlers for route management frames received through an access point.
 */
public class HMIPRouteManagementHandler {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPRouteManagementHandler.class);

	/**
	 * Ends the waits for a routing response that the frame answers.
	 */
	public static void handleRouteManagementFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, Vertx vertx) {
		// The manager is looked up by access point id in a shared local map. When none is
		// registered, the frame is ignored. The list of ended entries is not used here.
		ShareableRoutingResponseManager routingResponseManager = vertx.sharedData()
				.<String, ShareableRoutingResponseManager>getLocalMap("devicemanagement.hmip.accesspoints.routint.response.management")
				.get(accessPoint.getID());
		if (routingResponseManager != null) {
			routingResponseManager.stopWaitForResponse(frame);
		}
	}

	/**
	 * Each address of a neighbour list becomes a route through the MAC source of the frame at
	 * distance 1. The changed routes are sent to <code>out.hmip.backbone.route.management</code>.
	 */
	public static void handleRouteManagementFrameInRouteManager(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, Vertx vertx,
			ShareableRouteManager routeManager) {

		if (frame.getFrameType() != HomeMaticIPFrameType.HMIP_RM_NEIGHBOR_LIST) {
			return;
		}
		// A single entry for the MAC source, the last hop, serves as the next hop of every listed
		// address.
		BackboneRouteEntry nextHopEntry = new BackboneRouteEntry(frame.getHeader().getSource());
		JsonArray addresses = new JsonArray();
		byte[] payload = frame.getPayload();

		// The payload is read as 3-byte addresses, and trailing bytes that do not fill an address
		// are skipped. So 7 bytes yield two addresses, and an empty payload yields none.
		for (int i = 0; i + 3 <= payload.length; i += 3) {
			BackboneRouteEntry routeEntry = new BackboneRouteEntry(Arrays.copyOfRange(payload, i, i + 3));
			routeEntry.setNextHopEntry(nextHopEntry);
			routeEntry.setDistance((byte) 1);
			// With force false, only addresses that are new or whose distance or next hop changed
			// are collected. A stored route at distance 0 is kept and not reported.
			if (routeManager.updateDirectReachableEntry(routeEntry, false)) {
				addresses.add(ByteArrayUtils.getHexString(routeEntry.getAddress()));
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("AP {}: Neighbour list from {}, changed routes {}", accessPoint.getID(),
					ByteArrayUtils.getHexString(frame.getHeader().getSource()), addresses);
		}
		// send delivers to a single consumer, and nothing is sent when no route changed.
		if (!addresses.isEmpty()) {
			vertx.eventBus().send("out.hmip.backbone.route.management",
					new JsonObject().put("accesspoint.id", accessPoint.getID()).put("list.device.addresses", addresses));
		}
	}
}
