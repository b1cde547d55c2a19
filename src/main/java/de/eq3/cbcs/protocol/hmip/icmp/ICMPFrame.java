package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * A compressed ICMP frame; its header is an <code>ICMPHeader</code>.
 */
public class ICMPFrame extends HomeMaticIPFrame {

    public ICMPFrame(final ICMPHeader header, final HomeMaticIPFrameType frameType, final byte[] payload) {
        super(header, frameType, payload);
    }
}
