package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

/**
 * A device of the radio network.
 */
public interface IDevice {

    ListenerMode getListenerMode();
}
