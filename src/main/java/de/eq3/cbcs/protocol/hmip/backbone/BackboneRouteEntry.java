package de.eq3.cbcs.protocol.hmip.backbone;

/**
 * A route to an address: the entry of its next hop, and its distance in hops (0 = heard
 * directly).
 */
public class BackboneRouteEntry {

    private final byte[] address;

    private int rssi;

    private BackboneRouteEntry nextHopEntry;

    private byte distance;

    public BackboneRouteEntry(final byte[] address) {
        this.address = address;
    }

    public byte[] getAddress() {
        return address;
    }

    public void setRssi(final int rssi) {
        this.rssi = rssi;
    }

    public BackboneRouteEntry getNextHopEntry() {
        return nextHopEntry;
    }

    public void setNextHopEntry(final BackboneRouteEntry nextHopEntry) {
        this.nextHopEntry = nextHopEntry;
    }

    public byte getDistance() {
        return distance;
    }

    public void setDistance(final byte distance) {
        this.distance = distance;
    }
}
