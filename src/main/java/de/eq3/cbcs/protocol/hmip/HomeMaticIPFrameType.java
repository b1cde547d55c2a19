package de.eq3.cbcs.protocol.hmip;

/**
 * The frame types; the ordinal is the code in the frame.
 */
public enum HomeMaticIPFrameType {
    HMIP_ICMP, HMIP_APP_STATUS_EVENT, HMIP_APP_STATUS_RESPONSE, HMIP_APP_OTAU_UPDATE_DATA, HMIP_NM_DEVICE_ANNOUNCE, HMIP_RM_NEIGHBOR_LIST
}
