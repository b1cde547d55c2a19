package de.eq3.cbcs.protocol.hmip;

/**
 * A frame of the radio network: its header, its frame type and its payload.
 */
public interface IHomeMaticIPFrame {

    HomeMaticIPHeader getHeader();

    HomeMaticIPFrameType getFrameType();

    byte[] getPayload();
}
