/*
 * Maps ICMPv6 type numbers to constants. valueOf scans all constants and falls back to UNKNOW, so
 * parsing a type byte never fails.
 */
package de.eq3.cbcs.protocol.hmip.icmp;

/**
 * The ICMPv6 message types. Any other number is <code>UNKNOW</code>.
 */
public enum ICMPType {
    DESTINATION_UNREACHABLE(1), PACKET_TOO_BIG(2), TIME_EXCEEDED(3), PARAMETER_PROBLEM(4), ECHO_REQUEST(128), ECHO_REPLY(129),
    ROUTER_SOLICITATION(133), ROUTER_ADVERTISEMENT(134), NEIGHBOR_SOLICITATION(135), NEIGHBOR_ADVERTISEMENT(136),
    REDIRECT_MESSAGE(137), UNKNOW(-1);

    private final int number;

    ICMPType(final int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static ICMPType valueOf(final int number) {
        for (ICMPType type : values()) {
            if (type.number == number) {
                return type;
            }
        }
        // UNKNOW carries -1, which a masked byte value from 0 to 255 never equals, so for parsed
        // frames it is reached only through this fallback.
        return UNKNOW;
    }
}
