/*
 * Routes compressed ICMP frames arriving at an access point by the ICMP type in their header. A
 * destination-unreachable frame first updates the route manager's table, if one is given, and then
 * feeds a task response with the frame's IP source address into transaction management. A neighbor
 * solicitation is answered by queueing a neighbor-advertisement transaction back to the sender.
 * Every other type is only logged at debug level. A public helper lets other code queue an
 * outgoing destination-unreachable message through the same transaction queue.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.task.targetinterface.AddressUnreachTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;

public class CompressedICMPHandler {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CompressedICMPHandler.class);
	
	/**
	 * Reads the type from the header cast to ICMPHeader, so a header of any other class throws
	 * ClassCastException. accessPoint and frame must be non-null, but routeManager may be null.
	 */
	public static void handleCompressedICMPFrame(ShareableHMIPAccessPoint accessPoint, ICMPFrame frame, Vertx vertx, ShareableRouteManager routeManager) {
		
		ICMPType frameType = ((ICMPHeader)frame.getHeader()).getFrameType();
		
		switch (frameType) {
		case DESTINATION_UNREACHABLE:
			//Make sure we update our routing table to tell it is unreachable.
			routingHandlingOfDestinationUnreachable(accessPoint, frame, routeManager, vertx);
			
			//Report the unreachable address as a task response.
			handleDestinationUnreachable(accessPoint, frame, vertx);
			break;
		case ECHO_REPLY:
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Received ICMP ECHO_REPLY", accessPoint.getID());
			}
			break;
		case ECHO_REQUEST:
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Received ICMP ECHO_REQUEST", accessPoint.getID());
			}
			break;
		case NEIGHBOR_ADVERTISEMENT:
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Received ICMP NEIGHBOR_ADVERTISEMENT from {}", accessPoint.getID(), ByteArrayUtils.getHexString(frame.getHeader().getSource()));
			}
			break;
		case NEIGHBOR_SOLICITATION:
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Received ICMP NEIGHBOR_SOLICITATION from {}", accessPoint.getID(), ByteArrayUtils.getHexString(frame.getHeader().getSource()));
			}
			// The reply is queued whatever the log level, since only the log call is guarded.
			handleNeighborSolicitation(accessPoint, frame, vertx);
			break;
		case PACKET_TOO_BIG:
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Received ICMP PACKET_TOO_BIG", accessPoint.getID());
			}
			break;
		case PARAMETER_PROBLEM:
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Received ICMP PARAMETER_PROBLEM", accessPoint.getID());
			}
			break;
		case REDIRECT_MESSAGE:
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Received ICMP REDIRECT_MESSAGE", accessPoint.getID());
			}
			break;
		case ROUTER_ADVERTISEMENT:
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Received ICMP ROUTER_ADVERTISEMENT", accessPoint.getID());
			}
			break;
		case ROUTER_SOLICITATION:
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Received ICMP ROUTER_SOLICITATION", accessPoint.getID());
			}
			break;
		case TIME_EXCEEDED:
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Received ICMP TIME_EXCEEDED", accessPoint.getID());
			}
			break;
		case UNKNOW:
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Received ICMP UNKNOW", accessPoint.getID());
			}
			break;
		// Reached only by enum constants not listed above; such frames are dropped without any
		// log.
		default:
			break;
		}
	}
	
	private static void routingHandlingOfDestinationUnreachable(ShareableHMIPAccessPoint accessPoint, ICMPFrame frame, ShareableRouteManager routeManager, Vertx vertx) {
		// With no route manager the table update is skipped, but the caller still runs
		// handleDestinationUnreachable, so the task response is produced either way.
		if (routeManager != null) {
			// The IP-level source of the ICMP message is treated as the unreachable address, the
			// same value handleDestinationUnreachable reports. Neighbor handling uses the
			// link-level getSource instead.
			byte[] unreachableAddress = frame.getHeader().getIpSource();
			routeManager.updateRoutingTableDestinationUnreach(unreachableAddress, vertx, accessPoint.getID());
		}
	}

	public static void sendDestinationUnreachable(ShareableHMIPAccessPoint accessPoint, byte[] destinationAddress, byte[] unreachableAddress, Vertx vertx) {
		// Queueing runs asynchronously through the Vertx instance, so nothing is sent before this
		// method returns.
		HmipTransaction transaction = TransactionTaskFactory.createDestinationUnreachableIcmpTransaction(accessPoint, destinationAddress, "ICMP_DESTINATION_UNREACHABLE", unreachableAddress);	
		TransactionManagement.queueTransaction(vertx, transaction);
	}
	
	private static void handleDestinationUnreachable(ShareableHMIPAccessPoint accessPoint, ICMPFrame frame, Vertx vertx) {
		byte[] unreachableAddress = frame.getHeader().getIpSource();
		// The response is keyed by the access point's ID, so it is matched against transactions
		// tracked for that access point.
		TransactionManagement.processTaskResponse(vertx, accessPoint.getID(), new AddressUnreachTaskResponse(unreachableAddress));
	}

	private static void handleNeighborSolicitation(ShareableHMIPAccessPoint accessPoint, ICMPFrame frame, Vertx vertx) {
		
		// The operation mode and the trailing byte 1 are fixed for every advertisement. The reply
		// goes to the solicitor's link-level source address from the header.
		byte operationMode = (byte)0xc0;
		HmipTransaction transaction = TransactionTaskFactory.createIcmpTransaction(accessPoint, frame.getHeader().getSource(), ICMPType.NEIGHBOR_ADVERTISEMENT, true, "ICMP_NEIGHBOR_ADVERTISEMENT", operationMode, (byte)1);
		TransactionManagement.queueTransaction(vertx, transaction);
	}
}
