package de.eq3.cbcs.protocol.hmip.networkmanagement;

/**
 * How a device listens for frames; the ordinal is the code that a device announces.
 */
public enum ListenerMode {
    PERMANENT_LISTENER, PERMANENT_LISTENER_WIRED, SINGLE_BURST_LISTENER, TRIPLE_BURST_LISTENER
}
