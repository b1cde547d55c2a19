package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.shareddata.Shareable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An access point, shared between the verticles: its id, its address and its devices by hex
 * address.
 */
public class ShareableHMIPAccessPoint implements Shareable {

    private final String id;

    private final byte[] addressBytes;

    private final Map<String, HMIPDevice> devices = new ConcurrentHashMap<>();

    public ShareableHMIPAccessPoint(final String id, final byte[] addressBytes) {
        this.id = id;
        this.addressBytes = addressBytes;
    }

    public String getID() {
        return id;
    }

    public byte[] getAddressBytes() {
        return addressBytes;
    }

    /**
     * @return the address as upper-case hex string
     */
    public String getAddress() {
        return ByteArrayUtils.getHexString(addressBytes);
    }

    /**
     * @return the device with the given hex address, or null when it is unknown
     */
    public HMIPDevice getDevice(final String address) {
        return devices.get(address);
    }

    public void addDevice(final String address, final HMIPDevice device) {
        devices.put(address, device);
    }
}
