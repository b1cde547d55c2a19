package de.eq3.cbcs.transaction.hmip;

import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

/**
 * A frame that an access point is asked to send.
 */
public class HmipTransaction {

    private final String accessPointId;

    private final String name;

    private final IHomeMaticIPFrame frame;

    private final ListenerMode listenerMode;

    private final boolean internal;

    private final TargetInterfaceType targetInterface;

    private final Integer routingRequestId;

    private final TargetInterfaceType sourceInterface;

    /**
     * @param listenerMode the listener mode of the receiver, PERMANENT_LISTENER when null
     * @param internal true for a frame that the server itself sends, not a command of a client
     * @param routingRequestId the routing request id of a routed frame, else null
     * @param sourceInterface the interface that a routed frame came from, else null
     */
    public HmipTransaction(final String accessPointId, final String name, final IHomeMaticIPFrame frame, final ListenerMode listenerMode,
            final boolean internal, final TargetInterfaceType targetInterface, final Integer routingRequestId,
            final TargetInterfaceType sourceInterface) {
        this.accessPointId = accessPointId;
        this.name = name;
        this.frame = frame;
        this.listenerMode = listenerMode == null ? ListenerMode.PERMANENT_LISTENER : listenerMode;
        this.internal = internal;
        this.targetInterface = targetInterface;
        this.routingRequestId = routingRequestId;
        this.sourceInterface = sourceInterface;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public String getName() {
        return name;
    }

    public IHomeMaticIPFrame getFrame() {
        return frame;
    }

    public ListenerMode getListenerMode() {
        return listenerMode;
    }

    public boolean isInternal() {
        return internal;
    }

    public TargetInterfaceType getTargetInterface() {
        return targetInterface;
    }

    public Integer getRoutingRequestId() {
        return routingRequestId;
    }

    public TargetInterfaceType getSourceInterface() {
        return sourceInterface;
    }
}
