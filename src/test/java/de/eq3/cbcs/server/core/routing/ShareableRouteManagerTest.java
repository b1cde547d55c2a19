/*
 * Drives a ShareableRouteManager through route updates and multicast checks, building frames from
 * hex in the layout content type, hop limit, MAC destination, MAC source, IP destination, IP
 * source, frame type, payload. JUnit creates a new instance for each test, so the two tests share
 * no manager state.
 */
package de.eq3.cbcs.server.core.routing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import org.junit.jupiter.api.Test;

class ShareableRouteManagerTest {

    private final ShareableRouteManager routeManager = new ShareableRouteManager(true, false);

    private static IHomeMaticIPFrame frame(final String hopLimit, final String ipDestination, final String payload) throws Exception {
        // Fixed parts: content type 01, MAC destination 000A01, MAC source 00B001, and IP source
        // 00B001 followed by frame type 01.
        return HomeMaticIPFrameFactory.parseFrameData(ByteArrayUtils.getByteArray("01" + hopLimit + "000A0100B001" + ipDestination + "00B00101" + payload));
    }

    private static BackboneRouteEntry entry(final String address, final String nextHop, final int distance) {
        BackboneRouteEntry entry = new BackboneRouteEntry(ByteArrayUtils.getByteArray(address));
        entry.setNextHopEntry(new BackboneRouteEntry(ByteArrayUtils.getByteArray(nextHop)));
        entry.setDistance((byte) distance);
        return entry;
    }

    @Test
    void keepsTheShortestRouteAndReportsChanges() throws Exception {
        // Distance 2 is stored. A longer distance 3 through another hop is refused unless the
        // second argument is true, in which case it replaces the route.
        assertTrue(routeManager.updateDirectReachableEntry(entry("00B002", "00B001", 2), false));
        assertFalse(routeManager.updateDirectReachableEntry(entry("00B002", "00B003", 3), false));
        assertTrue(routeManager.updateDirectReachableEntry(entry("00B002", "00B003", 3), true));
        // With the stored distance 3, hop limit 03 reaches the destination and 02 does not.
        assertTrue(routeManager.isDestinationReachable(frame("03", "00B002", "")));
        assertFalse(routeManager.isDestinationReachable(frame("02", "00B002", "")));

        // A shorter distance reports a change; the identical entry passed again reports none.
        assertTrue(routeManager.updateDirectReachableEntry(entry("00B002", "00B003", 2), false));
        assertFalse(routeManager.updateDirectReachableEntry(entry("00B002", "00B003", 2), false));
    }

    @Test
    void recognisesTheLast64Multicasts() throws Exception {
        // Frames to 00B002 are never reported as duplicates, even when repeated, while frames to
        // F00001 are.
        assertFalse(routeManager.isDuplicatedMulticast(frame("07", "00B002", "01")));
        assertFalse(routeManager.isDuplicatedMulticast(frame("07", "00B002", "01")));

        assertFalse(routeManager.isDuplicatedMulticast(frame("07", "F00001", "01")));
        assertTrue(routeManager.isDuplicatedMulticast(frame("07", "F00001", "01")));
        // %04X yields 64 distinct two-byte payloads, 0000 to 003F, none equal to 01; after them
        // the first multicast counts as new again.
        for (int i = 0; i < 64; i++) {
            assertFalse(routeManager.isDuplicatedMulticast(frame("07", "F00001", String.format("%04X", i))));
        }
        assertFalse(routeManager.isDuplicatedMulticast(frame("07", "F00001", "01")));
    }
}
