package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.HMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;

/**
 * Static handler for network management frames received through an access point.
 */
public class HMIPNetworkManagementHandler {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPNetworkManagementHandler.class);

	/**
	 * A device announcement makes its IP source a device of the access point with the announced
	 * listener mode, or updates the mode of a known device.
	 */
	public static void handleNetworkManagementFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, Vertx vertx) throws InvalidEnumValueException {

		if (frame.getFrameType() == HomeMaticIPFrameType.HMIP_NM_DEVICE_ANNOUNCE) {
			String deviceAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpSource());
			ListenerMode listenerMode = HomeMaticIPFrameFactory.getEnumValue(ListenerMode.values(), frame.getPayload()[0]);

			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Device {} announced with {}", accessPoint.getID(), deviceAddress, listenerMode);
			}

			HMIPDevice device = accessPoint.getDevice(deviceAddress);
			if (device == null) {
				accessPoint.addDevice(deviceAddress, new HMIPDevice(listenerMode));
			} else {
				device.setListenerMode(listenerMode);
			}
		}
	}
}
