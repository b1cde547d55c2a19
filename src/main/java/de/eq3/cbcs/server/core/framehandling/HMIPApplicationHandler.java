package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.server.core.devicemanagement.HMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;

/**
 * Static handler for application frames received through an access point.
 */
public class HMIPApplicationHandler {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationHandler.class);

	/**
	 * Keeps the channel status of the sending device and publishes it to
	 * <code>hmip.channel.status</code>: status events when notifyChannelStatusAtomic is set,
	 * status responses when notifyChannelStatusTransaction is set, an unchanged status only when
	 * notifyUnchangedStatus is set. Frames of unknown senders and OTAU update data are only logged.
	 */
	public static void handleApplicationFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, byte[] data, Long timeStamp, Vertx vertx,
			boolean notifyUnchangedStatus, Integer rssiDevice, boolean notifyChannelStatusAtomic, boolean notifyChannelStatusTransaction) {

		String deviceAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpSource());
		HMIPDevice device = accessPoint.getDevice(deviceAddress);

		if (device == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Application frame {} from unknown device {}", accessPoint.getID(), frame.getFrameType(), deviceAddress);
			}
			return;
		}
		if (frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DATA) {
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: OTAU update data from {}", accessPoint.getID(), deviceAddress);
			}
			return;
		}

		byte[] channelStatus = frame.getPayload();
		boolean changed = !Arrays.equals(channelStatus, device.getChannelStatus());
		device.setChannelStatus(channelStatus);

		boolean notify = (frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_STATUS_EVENT && notifyChannelStatusAtomic)
				|| (frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_STATUS_RESPONSE && notifyChannelStatusTransaction);

		if (notify && (changed || notifyUnchangedStatus)) {
			vertx.eventBus().publish("hmip.channel.status", new JsonObject().put("accesspoint.id", accessPoint.getID())
					.put("device.address", deviceAddress).put("channel.status", ByteArrayUtils.getHexString(channelStatus))
					.put("rssi", rssiDevice).put("timestamp", timeStamp));
		}
	}
}
