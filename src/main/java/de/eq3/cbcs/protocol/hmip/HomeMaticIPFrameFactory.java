/*
 * Turns raw frame bytes into header and frame objects, and back again. parseFrameData reads the
 * fixed fields by offset. It builds an ICMPFrame when the content type is compressed ICMP, and a
 * plain frame otherwise. getFrameData writes the same fields in the same order. getEnumValue maps
 * a code byte to an enumeration value by ordinal, both here and for the network management
 * handler.
 */
package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Converts between the raw data of a frame and the frame. Layout: content type code, local hop
 * limit, MAC destination, MAC source, IP destination, IP source (3 bytes each), frame type code,
 * for compressed ICMP the ICMP type number, then the payload.
 */
public class HomeMaticIPFrameFactory {

    /**
     * 1 content type + 1 hop limit + 4 addresses of 3 bytes + 1 frame type = 15. Shorter data is
     * rejected before any offset is read.
     */
    private static final int HEADER_LENGTH = 15;

    public static IHomeMaticIPFrame parseFrameData(final byte[] data) throws InvalidParameterLengthException, InvalidEnumValueException {
        if (data.length < HEADER_LENGTH) {
            throw new InvalidParameterLengthException("Frame too short: " + data.length + " bytes");
        }
        FrameContentType contentType = getEnumValue(FrameContentType.values(), data[0]);
        // The frame type sits at offset 14 even for ICMP frames; the ICMP type byte follows it at
        // offset 15.
        HomeMaticIPFrameType frameType = getEnumValue(HomeMaticIPFrameType.values(), data[14]);
        int localHopLimit = data[1] & 0xFF;
        byte[] destination = Arrays.copyOfRange(data, 2, 5);
        byte[] source = Arrays.copyOfRange(data, 5, 8);
        byte[] ipDestination = Arrays.copyOfRange(data, 8, 11);
        byte[] ipSource = Arrays.copyOfRange(data, 11, 14);

        if (contentType == FrameContentType.COMPRESSED_ICMP) {
            if (data.length < HEADER_LENGTH + 1) {
                throw new InvalidParameterLengthException("ICMP frame without ICMP type");
            }
            // An ICMP number outside the enumeration becomes UNKNOW rather than an error. For
            // example, byte 0x85 masks to 133, which gives ROUTER_SOLICITATION.
            ICMPHeader header = new ICMPHeader(localHopLimit, destination, source, ipDestination, ipSource, ICMPType.valueOf(data[15] & 0xFF));
            return new ICMPFrame(header, frameType, Arrays.copyOfRange(data, HEADER_LENGTH + 1, data.length));
        }
        HomeMaticIPHeader header = new HomeMaticIPHeader(contentType, localHopLimit, destination, source, ipDestination, ipSource);
        return new HomeMaticIPFrame(header, frameType, Arrays.copyOfRange(data, HEADER_LENGTH, data.length));
    }

    /**
     * The inverse of <code>parseFrameData</code>: the raw data of the frame.
     */
    public static byte[] getFrameData(final IHomeMaticIPFrame frame) {
        HomeMaticIPHeader header = frame.getHeader();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Codes are ordinals, so reordering FrameContentType or HomeMaticIPFrameType changes the
        // bytes produced. write keeps only the low 8 bits of each int, so a hop limit from 0 to
        // 255 survives a round trip.
        data.write(header.getFrameContentType().ordinal());
        data.write(header.getLocalHopLimit());
        data.writeBytes(header.getDestination());
        data.writeBytes(header.getSource());
        data.writeBytes(header.getIpDestination());
        data.writeBytes(header.getIpSource());
        data.write(frame.getFrameType().ordinal());
        if (header instanceof ICMPHeader) {
            data.write(((ICMPHeader) header).getFrameType().getNumber());
        }
        data.writeBytes(frame.getPayload());
        return data.toByteArray();
    }

    /**
     * Returns the enumeration value whose ordinal is the given code.
     */
    public static <E extends Enum<E>> E getEnumValue(final E[] values, final byte code) throws InvalidEnumValueException {
        // Masking makes the byte unsigned. Byte -1 becomes 255, which is past the four
        // FrameContentType values and so throws InvalidEnumValueException.
        int ordinal = code & 0xFF;
        if (ordinal >= values.length) {
            throw new InvalidEnumValueException("No " + values[0].getDeclaringClass().getSimpleName() + " with code " + ordinal);
        }
        return values[ordinal];
    }
}
