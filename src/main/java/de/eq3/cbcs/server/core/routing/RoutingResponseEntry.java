package de.eq3.cbcs.server.core.routing;

/**
 * A routed frame that waits for its response: the routing request id, and the IP source and
 * destination of the frame.
 */
public class RoutingResponseEntry {

    private final int id;

    private final byte[] source;

    private final byte[] destination;

    public RoutingResponseEntry(final int id, final byte[] source, final byte[] destination) {
        this.id = id;
        this.source = source;
        this.destination = destination;
    }

    public int getId() {
        return id;
    }

    public byte[] getSource() {
        return source;
    }

    public byte[] getDestination() {
        return destination;
    }
}
