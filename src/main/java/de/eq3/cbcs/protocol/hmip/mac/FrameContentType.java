package de.eq3.cbcs.protocol.hmip.mac;

/**
 * The content types of a frame; the ordinal is the code in the frame.
 */
public enum FrameContentType {
    COMPRESSED_ICMP, HM_IP_APPLICATION, HM_IP_NETWORK_MANAGEMENT, HM_IP_ROUTE_MANAGEMENT
}
