package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;

/**
 * The header of a frame. The MAC addresses name the next and the last hop, the IP addresses the
 * final target and the originator.
 */
public class HomeMaticIPHeader {

    private final FrameContentType frameContentType;

    private final int localHopLimit;

    private byte[] destination;

    private final byte[] source;

    private final byte[] ipDestination;

    private final byte[] ipSource;

    public HomeMaticIPHeader(final FrameContentType frameContentType, final int localHopLimit, final byte[] destination,
            final byte[] source, final byte[] ipDestination, final byte[] ipSource) {
        this.frameContentType = frameContentType;
        this.localHopLimit = localHopLimit;
        this.destination = destination;
        this.source = source;
        this.ipDestination = ipDestination;
        this.ipSource = ipSource;
    }

    public FrameContentType getFrameContentType() {
        return frameContentType;
    }

    public int getLocalHopLimit() {
        return localHopLimit;
    }

    /**
     * @return the MAC destination (next hop)
     */
    public byte[] getDestination() {
        return destination;
    }

    public void setDestination(final byte[] destination) {
        this.destination = destination;
    }

    /**
     * @return the MAC source (last hop)
     */
    public byte[] getSource() {
        return source;
    }

    public byte[] getIpDestination() {
        return ipDestination;
    }

    public byte[] getIpSource() {
        return ipSource;
    }
}
