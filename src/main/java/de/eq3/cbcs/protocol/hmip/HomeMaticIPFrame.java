/*
 * Holds a frame as the header, frame type and payload passed to the constructor. The getters
 * return those same objects without copying, so a change to the payload array or to the header's
 * destination is seen by every holder of the frame.
 */
package de.eq3.cbcs.protocol.hmip;

/**
 * A parsed frame.
 */
public class HomeMaticIPFrame implements IHomeMaticIPFrame {

    private final HomeMaticIPHeader header;

    private final HomeMaticIPFrameType frameType;

    private final byte[] payload;

    public HomeMaticIPFrame(final HomeMaticIPHeader header, final HomeMaticIPFrameType frameType, final byte[] payload) {
        this.header = header;
        this.frameType = frameType;
        this.payload = payload;
    }

    @Override
    public HomeMaticIPHeader getHeader() {
        return header;
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return frameType;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }
}
