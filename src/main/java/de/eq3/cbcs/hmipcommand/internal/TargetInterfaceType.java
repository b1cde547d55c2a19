package de.eq3.cbcs.hmipcommand.internal;

/**
 * The interface of an access point that a frame is sent on, or came from.
 */
public enum TargetInterfaceType {
    ADAPTER, BACKBONE, ANY
}
