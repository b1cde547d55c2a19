package de.eq3.cbcs.server.core.routing;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the routed frames of an access point that wait for a response, by routing request id.
 */
public class ShareableRoutingResponseManager implements Shareable {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ShareableRoutingResponseManager.class);

    private final String accessPointId;

    private final Map<Integer, RoutingResponseEntry> waitingEntries = new LinkedHashMap<>();

    public ShareableRoutingResponseManager(final String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public synchronized void startWaitForResponse(final RoutingResponseEntry entry) {
        waitingEntries.put(entry.getId(), entry);
    }

    /**
     * Ends the waits that the frame answers: those whose destination is the IP source of the
     * frame and whose source is its IP destination.
     *
     * @return the ended entries
     */
    public synchronized List<RoutingResponseEntry> stopWaitForResponse(final IHomeMaticIPFrame frame) {
        List<RoutingResponseEntry> ended = new ArrayList<>();
        Iterator<RoutingResponseEntry> entries = waitingEntries.values().iterator();
        while (entries.hasNext()) {
            RoutingResponseEntry entry = entries.next();
            if (Arrays.equals(entry.getDestination(), frame.getHeader().getIpSource())
                    && Arrays.equals(entry.getSource(), frame.getHeader().getIpDestination())) {
                entries.remove();
                ended.add(entry);
                if (logger.isDebugEnabled()) {
                    logger.debug("AP {}: Routing request {} answered", accessPointId, entry.getId());
                }
            }
        }
        return ended;
    }
}
