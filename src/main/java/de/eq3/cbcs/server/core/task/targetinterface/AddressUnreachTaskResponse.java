package de.eq3.cbcs.server.core.task.targetinterface;

/**
 * Reports that an address cannot be reached.
 */
public class AddressUnreachTaskResponse {

    private final byte[] address;

    public AddressUnreachTaskResponse(final byte[] address) {
        this.address = address;
    }

    public byte[] getAddress() {
        return address;
    }
}
