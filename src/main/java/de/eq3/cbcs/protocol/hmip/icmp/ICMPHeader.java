/*
 * Header of a compressed ICMP frame. It fixes the content type to COMPRESSED_ICMP and adds the
 * ICMP type, which HomeMaticIPFrameFactory writes as one extra byte after the frame type.
 */
package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPHeader;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;

/**
 * The header of a compressed ICMP frame: adds the ICMP type.
 */
public class ICMPHeader extends HomeMaticIPHeader {

    private final ICMPType frameType;

    public ICMPHeader(final int localHopLimit, final byte[] destination, final byte[] source, final byte[] ipDestination,
            final byte[] ipSource, final ICMPType frameType) {
        super(FrameContentType.COMPRESSED_ICMP, localHopLimit, destination, source, ipDestination, ipSource);
        this.frameType = frameType;
    }

    public ICMPType getFrameType() {
        return frameType;
    }
}
