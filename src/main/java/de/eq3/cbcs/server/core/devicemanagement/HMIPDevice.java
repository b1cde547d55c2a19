/*
 * Mutable record of a device's announced listener mode and last channel status, updated by the
 * frame handlers. Both fields are volatile, so a value written on one thread is visible to readers
 * on other threads.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

/**
 * A device known to an access point: its announced listener mode and its last channel status.
 */
public class HMIPDevice implements IDevice {

    private volatile ListenerMode listenerMode;

    /**
     * Null until the first status arrives, so HMIPApplicationHandler treats the first status as
     * changed.
     */
    private volatile byte[] channelStatus;

    public HMIPDevice(final ListenerMode listenerMode) {
        this.listenerMode = listenerMode;
    }

    @Override
    public ListenerMode getListenerMode() {
        return listenerMode;
    }

    public void setListenerMode(final ListenerMode listenerMode) {
        this.listenerMode = listenerMode;
    }

    public byte[] getChannelStatus() {
        return channelStatus;
    }

    public void setChannelStatus(final byte[] channelStatus) {
        this.channelStatus = channelStatus;
    }
}
