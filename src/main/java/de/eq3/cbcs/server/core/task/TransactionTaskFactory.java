/*
 * Builds HmipTransaction objects for an access point. Routed frames are passed on unchanged, while
 * ICMP frames are assembled here with the access point's address as MAC source. Both ICMP entry
 * points go through createIcmpFrameTransaction. They differ in IP source, ICMP type, internal flag
 * and payload.
 */
package de.eq3.cbcs.server.core.task;

import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;

/**
 * Creates the transactions that an access point is asked to send.
 */
public class TransactionTaskFactory {

    /**
     * Local hop limit written into the header of every ICMP frame built here.
     */
    private static final int LOCAL_HOP_LIMIT = 7;

    /**
     * A transaction that forwards the frame as it is.
     */
    public static HmipTransaction createRoutedFrameTransaction(final ShareableHMIPAccessPoint accessPoint, final IHomeMaticIPFrame frame,
            final ListenerMode listenerMode, final boolean internal, final TargetInterfaceType targetInterface, final int routingRequestId,
            final TargetInterfaceType sourceInterface) {
        return new HmipTransaction(accessPoint.getID(), "ROUTED_FRAME", frame, listenerMode, internal, targetInterface, routingRequestId,
                sourceInterface);
    }

    /**
     * A transaction with an ICMP frame from the access point to the destination.
     */
    public static HmipTransaction createIcmpTransaction(final ShareableHMIPAccessPoint accessPoint, final byte[] destination,
            final ICMPType icmpType, final boolean internal, final String name, final byte... payload) {
        // The access point's own address is the IP source, so the frame appears to originate from
        // the access point.
        return createIcmpFrameTransaction(accessPoint, destination, accessPoint.getAddressBytes(), icmpType, internal, name, payload);
    }

    /**
     * A destination-unreachable ICMP frame to the destination; its IP source is the unreachable
     * address.
     */
    public static HmipTransaction createDestinationUnreachableIcmpTransaction(final ShareableHMIPAccessPoint accessPoint, final byte[] destination,
            final String name, final byte[] unreachableAddress) {
        // internal is always true here and the varargs payload is empty. The frame therefore
        // carries the ICMP type byte and no payload.
        return createIcmpFrameTransaction(accessPoint, destination, unreachableAddress, ICMPType.DESTINATION_UNREACHABLE, true, name);
    }

    private static HmipTransaction createIcmpFrameTransaction(final ShareableHMIPAccessPoint accessPoint, final byte[] destination, final byte[] ipSource,
            final ICMPType icmpType, final boolean internal, final String name, final byte... payload) {
        // The destination fills both the MAC destination and the IP destination, so the target is
        // addressed directly as next hop. The MAC source is always the access point, while the IP
        // source is the caller's.
        ICMPHeader header = new ICMPHeader(LOCAL_HOP_LIMIT, destination, accessPoint.getAddressBytes(), destination, ipSource, icmpType);
        ICMPFrame frame = new ICMPFrame(header, HomeMaticIPFrameType.HMIP_ICMP, payload);
        // ICMP transactions leave listener mode, routing request id and source interface null, and
        // target any interface.
        return new HmipTransaction(accessPoint.getID(), name, frame, null, internal, TargetInterfaceType.ANY, null, null);
    }
}
